/*
 * Loads tag rows from the provider and indexes them for lookups by id and by category.
 * createCursorLoader supplies a cursor over TagsQuery.PROJECTION sorted by order in category. The
 * constructor turns each row into a Tag, stores it in a list and an id map, groups it by category,
 * and then sorts each category list. The group-tag methods pick, from a set of tag ids, the tag of
 * a given category with the lowest order.
 */
package com.peldedex.android.med.model;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.text.TextUtils;

import com.peldedex.android.med.Config;
import com.peldedex.android.med.provider.WalletContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Helper for loading tag data stored in the database.
 */
public class TagMetadata {
    /**
     * Sorts first by the rank that Config.Tags.CATEGORY_DISPLAY_ORDERS gives each category, then
     * by order in category, then by name. For example, two tags of one category with orders 2 and
     * 5 compare as -3, so the order-2 tag comes first.
     */
    public static Comparator<Tag> TAG_DISPLAY_ORDER_COMPARATOR = new Comparator<Tag>() {
        @Override
        public int compare(Tag lhs, Tag rhs) {
            if (!TextUtils.equals(lhs.getCategory(), rhs.getCategory())) {
                return (Config.Tags.CATEGORY_DISPLAY_ORDERS.get(lhs.getCategory())
                        - Config.Tags.CATEGORY_DISPLAY_ORDERS.get(rhs.getCategory()));
            } else if (lhs.getOrderInCategory() != rhs.getOrderInCategory()) {
                return lhs.getOrderInCategory() - rhs.getOrderInCategory();
            }
            // Names break the remaining ties, so two tags sharing both category and order need
            // non-null names.
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    HashMap<String, ArrayList<Tag>> mTagsInCategory = new HashMap<String, ArrayList<Tag>>();
    HashMap<String, Tag> mTagsById = new HashMap<String, Tag>();
    List<Tag> mTags = new ArrayList<Tag>();

    /**
     * Column indices match TagsQuery.PROJECTION; the constructor's icon, logo, tags and color
     * arguments take columns 8, 9, 10 and 7.
     */
    public TagMetadata(Cursor data) {
        while (data.moveToNext()) {
            Tag tag = new Tag(data.getString(1),
                    data.getString(2),
                    data.getString(3),
                    data.getString(4),
                    data.getInt(5),
                    data.getString(6),
                    data.getString(8),
                    data.getString(9),
                    data.getString(10),
                    data.getInt(7),
                    data.getDouble(11),
                    data.getDouble(12),
                    data.getLong(13),
                    data.getLong(14));

            mTags.add(tag);
            // A repeated tag_id replaces the earlier tag in this map, while both copies remain in
            // the list and in the category lists.
            mTagsById.put(tag.getId(), tag);
            if (!mTagsInCategory.containsKey(tag.getCategory())) {
                mTagsInCategory.put(tag.getCategory(), new ArrayList<Tag>());
            }
            mTagsInCategory.get(tag.getCategory()).add(tag);
        }
        // compareTo sorts by order in category, and Collections.sort is stable, so tags with equal
        // orders keep the cursor order.
        for (ArrayList<Tag> tags : mTagsInCategory.values()) {
            Collections.sort(tags);
        }
    }

    public static CursorLoader createCursorLoader(Context context) {
        return new CursorLoader(context, WalletContract.Tags.CONTENT_URI,
                TagsQuery.PROJECTION, null, null,
                "tag_order_in_category");
    }

    /**
     * No null values are ever stored in the map, so an unknown id gives null and a known one gives
     * its Tag.
     */
    public Tag getTag(String id) {
        return mTagsById.containsKey(id) ? mTagsById.get(id) : null;
    }

    /**
     * Gives a read-only view of the sorted category list, or null when the category has no tags.
     */
    public List<Tag> getTagsInCategory(String category) {
        return mTagsInCategory.containsKey(category)
                ? Collections.unmodifiableList(mTagsInCategory.get(category)) : null;
    }

    // Return the tag that should jump into the user's face in case of a conflict.
    public Tag getTrxGroupTag(String[] tags) {
        // Uses "TYPE" as the category whose tag is chosen.
        return getTrxGroupTag(tags, "TYPE");
    }

    // Return the tag that should jump into the user's face in case of a conflict.
    public Tag getTrxGroupTag(String[] tags, String category) {
        // Unknown ids and tags of other categories are skipped, and among the rest the lowest
        // order in category wins, with the first one kept on ties. For ids x (TYPE, order 4) and y
        // (TYPE, order 2), y is returned; with no match the result is null.
        Tag earliestTag = null;
        int earliestOrderInCategory = Integer.MAX_VALUE;
        for (String tagId : tags) {
            Tag tag = getTag(tagId);
            if (tag == null) continue;
            if (category.equals(tag.getCategory()) &&
                    tag.getOrderInCategory() < earliestOrderInCategory) {
                earliestOrderInCategory = tag.getOrderInCategory();
                earliestTag = tag;
            }
        }
        return earliestTag;
    }

    /**
     * Makes the same selection as getTrxGroupTag with an explicit category. category must be
     * non-null because equals is called on it, and ids that resolve to no tag are ignored.
     */
    public Tag getServiceGroupTag(String[] tags, String category) {
        Tag earliestTag = null;
        int earliestOrderInCategory = Integer.MAX_VALUE;
        for (String tagId : tags) {
            Tag tag = getTag(tagId);
            if (tag == null) continue;
            if (category.equals(tag.getCategory()) &&
                    tag.getOrderInCategory() < earliestOrderInCategory) {
                earliestOrderInCategory = tag.getOrderInCategory();
                earliestTag = tag;
            }
        }
        return earliestTag;
    }

    /**
     * Tag row whose natural order, used by the constructor's sort, is ascending order in category.
     */
    public static class Tag implements Comparable<Tag> {
        private String mOriginalId;
        private String mId;
        private String mName;
        private String mCategory;
        private int mOrderInCategory;
        private String mAbstract;
        private String mIcon;
        private String mLogo;
        private String mTags;
        private int mColor;
        private double mAmount;
        private double mValue;
        private long mCreated;
        private long mUpdated;

        public Tag(String originalId, String id, String name, String category,
                   int orderInCategory, String abstr, String icon, String logo, String tags,
                   int color, double amount, double value, long created, long updated) {
            mOriginalId = originalId;
            mId = id;
            mName = name;
            mCategory = category;
            mOrderInCategory = orderInCategory;
            mAbstract = abstr;
            mIcon = icon;
            mLogo = logo;
            mTags = tags;
            mColor = color;
            mAmount = amount;
            mValue = value;
            mCreated = created;
            mUpdated = updated;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getCategory() {
            return mCategory;
        }

        public int getOrderInCategory() {
            return mOrderInCategory;
        }

        public String getAbstract() {
            return mAbstract;
        }

        public String getIcon() {
            return mIcon;
        }

        public String getLogo() {
            return mLogo;
        }

        public String getTags() {
            return mTags;
        }

        public int getColor() {
            return mColor;
        }

        public double getAmount() {
            return mAmount;
        }

        public double getValue() {
            return mValue;
        }

        @Override
        public int compareTo(Tag tag) {
            return mOrderInCategory - tag.mOrderInCategory;
        }

        public long getCreated() {
            return mCreated;
        }

        public long getUpdated() {
            return mUpdated;
        }
    }

    public interface TagsQuery {
        /**
         * The constructor reads by these positions, so changing the array means updating every
         * index there.
         */
        String[] PROJECTION = {
                "_id",//0
                "tag_original_id",//1
                "tag_id",//2
                "tag_name",//3
                "tag_category",//4
                "tag_order_in_category",//5
                "tag_abstract",//6
                "tag_color",//7
                "tag_icon",//8
                "tag_logo",//9
                "tag_tags",//10
                "tag_amount",//11
                "tag_value",//12
                "tag_created",//13
                "tag_updated"};//14
    }
}
