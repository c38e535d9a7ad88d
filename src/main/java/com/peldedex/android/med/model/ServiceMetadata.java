/*
 * Loads service rows from the provider and indexes them in memory for lookups. createCursorLoader
 * builds a loader over ServicesQuery.PROJECTION, sorted by counter descending and then by order in
 * category. Its cursor goes to the constructor, which builds one Service per row and files it in
 * four shared structures: a list in cursor order, a map by id, and lists keyed by category and by
 * each tag. The getters read only these structures, so the data is a snapshot of the cursor taken
 * at construction time.
 */
package com.peldedex.android.med.model;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.StringsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Helper for loading service data stored in the database.
 */
public class ServiceMetadata {
    /**
     * The category and tag indexes hold the same Service objects as mServices and mServicesById,
     * so a setter called on a Service is visible through every lookup.
     */
    HashMap<String, ArrayList<Service>> mServicesInCategory = new HashMap<String, ArrayList<Service>>();
    HashMap<String, ArrayList<Service>> mServicesInTag = new HashMap<String, ArrayList<Service>>();
    HashMap<String, Service> mServicesById = new HashMap<String, Service>();
    List<Service> mServices = new ArrayList<Service>();

    /**
     * Consumes rows from the cursor's current position onward. Indices follow
     * ServicesQuery.PROJECTION; the constructor's icon, logo and color arguments take columns 9, 8
     * and 7, because the projection lists color, logo and icon in that order.
     */
    public ServiceMetadata(Cursor data) {
        while (data.moveToNext()) {
            Service service = new Service(data.getString(1),
                    data.getString(2),
                    data.getString(3),
                    data.getString(4),
                    data.getInt(5),
                    data.getString(6),
                    data.getString(9),
                    data.getString(8),
                    data.getInt(7),
                    data.getLong(10),
                    data.getLong(11),
                    data.getDouble(12),
                    data.getDouble(13),
                    data.getInt(14),
                    data.getString(15),
                    data.getLong(16),
                    data.getLong(17),
                    data.getInt(18) == 1);

            mServices.add(service);
            // A later row with the same service_id replaces the earlier one in this map, while
            // both stay in mServices and in the category and tag lists.
            mServicesById.put(service.getId(), service);
            // A list is created the first time a category is seen; a null category is used as a
            // HashMap key like any other.
            if (!mServicesInCategory.containsKey(service.getCategory())) {
                mServicesInCategory.put(service.getCategory(), new ArrayList<Service>());
            }
            mServicesInCategory.get(service.getCategory()).add(service);

            // Tag keys are the comma-separated pieces of service_tags as returned by getTags, and
            // a service with a null tag string is left out of the tag index.
            if (service.getTags() != null) {
                for (String tag : service.getTags()) {
                    if (!mServicesInTag.containsKey(tag)) {
                        mServicesInTag.put(tag, new ArrayList<Service>());
                    }
                    mServicesInTag.get(tag).add(service);
                }
            }
        }
    }

    /**
     * Services come back most-used first: highest service_counter first, then lower
     * service_order_in_category within equal counters.
     */
    public static CursorLoader createCursorLoader(Context context) {
        return new CursorLoader(context, WalletContract.Services.buildServiceUri(context, true),
                ServicesQuery.PROJECTION, null, null,
                "service_counter DESC, service_order_in_category");
    }

    /**
     * No null values are ever stored in the map, so an unknown id gives null and a known one gives
     * its Service.
     */
    public Service getService(String id) {
        return mServicesById.containsKey(id) ? mServicesById.get(id) : null;
    }

    /**
     * Converts the loaded service with the given id into an io model service, or returns null if
     * no such service is loaded.
     */
    public com.peldedex.android.med.io.model.Service getServiceIo(String id) {
        // The io model's tag field receives this service's id, and its tags list is rebuilt from
        // the stored comma-separated string.
        Service service = mServicesById.containsKey(id) ? mServicesById.get(id) : null;
        if (service != null) {
            com.peldedex.android.med.io.model.Service s = new com.peldedex.android.med.io.model.Service();
            s.tag = service.getId();
            s.name = service.getName();
            s.icon = service.getIcon();
            s.logo = service.getLogo();
            s._abstract = service.getAbstract();
            s.category = service.getCategory();
            s.tagsString = service.getTagsString();
            s.tags = service.getTags();

            s.order_in_category = service.getOrderInCategory();
            s.counter = service.getCounter();
            s.createTime = service.getCreated();
            s.updateTime = service.getUpdated();
            return s;
        } else {
            return null;
        }
    }

    /**
     * Returns the internal list in cursor order, not a copy, unlike the category and tag getters,
     * which wrap their lists as unmodifiable views.
     */
    public List<Service> getServices() {
        return mServices;
    }

    /**
     * Returns a read-only view of the services in one category, in cursor order, or null rather
     * than an empty list when the category was never seen.
     */
    public List<Service> getServicesInCategory(String category) {
        return mServicesInCategory.containsKey(category)
                ? Collections.unmodifiableList(mServicesInCategory.get(category)) : null;
    }

    // Return the Service that should jump into the user's face in case of a conflict.
    public Service getTrxGroupService(String[] tags) {
        return getTrxGroupService(tags, "SERVICE");}

    // Return the Service that should jump into the user's face in case of a conflict.
    public Service getTrxGroupService(String[] tags, String category) {
        // Among the given ids that resolve to loaded services, keeps the one with the lowest order
        // in category, and strict less-than means the first of equal orders wins. For ids a (order
        // 3), x (unknown) and b (order 1), b is returned; if none resolve, the result is null.
        Service earliestService = null;
        int earliestOrderInService = Integer.MAX_VALUE;
        for (String tagId : tags) {
            Service service = getService(tagId);
            if (service != null && service.getOrderInCategory() < earliestOrderInService) {
                earliestOrderInService = service.getOrderInCategory();
                earliestService = service;
            }
        }
        return earliestService;
    }

    /**
     * Looks up the given key among the tag lists built by the constructor and returns a read-only
     * view, or null when no service carries that tag.
     */
    public List<Service> getServicesByTag(String category) {
        return mServicesInTag.containsKey(category) ? Collections.unmodifiableList(mServicesInTag.get(category)) : null;
    }

    /**
     * Mutable service row whose natural order, from compareTo, is ascending order in category.
     */
    public static class Service implements Comparable<Service> {
        private String mOriginalId;
        private String mId;
        private String mName;
        private String mCategory;
        private int mOrderInCategory;
        private String mAbstract;
        private String mIcon;
        private String mLogo;
        private int mColor;
        private long mCounter;
        private long mNumber;
        private double mDiscount;
        private double mDistance;
        private int mVat;
        private String mTagsString;
        /**
         * Set only through setTags and read only by makeTagsList; it is independent of
         * mTagsString, which getTags parses.
         */
        private List<String> mTags;
        private long mCreated;
        private long mUpdated;
        private boolean mStarred;

        public Service(String originalId, String id, String name, String category, int orderInCategory,
                   String abstr, String icon, String logo, int color, long counter, long number,
                   double discount, double distance, int vat, String tags, long created, long updated, boolean starred) {
            mOriginalId = originalId;
            mId = id;
            mName = name;
            mCategory = category;
            mOrderInCategory = orderInCategory;
            mAbstract = abstr;
            mIcon = icon;
            mLogo = logo;
            mColor = color;
            mCounter = counter;
            mNumber = number;
            mDiscount = discount;
            mDistance = distance;
            mVat = vat;
            mTagsString = tags;
            mCreated = created;
            mUpdated = updated;
            mStarred = starred;
        }

        public String getOriginalId() {
            return mOriginalId;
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

        public void setOrderInCategory(int orderInCategory)
        {
            mOrderInCategory = orderInCategory;
        }

        public String getAbstract() {
            return mAbstract;
        }

        public String getLogo() {
            return mLogo;
        }

        public void setLogo(String logo) {
            mLogo = logo;
        }

        public String getIcon() {
            return mIcon;
        }

        public void setIcon(String icon) {
            mIcon = icon;
        }

        public void setColor(int color) {mColor = color;}

        public int getColor() {
            return mColor;
        }

        public long getCounter() {
            return mCounter;
        }

        public void setCounter(long counter) {mCounter = counter;}

        public long getNumber() {
            return mNumber;
        }

        public double getDiscount() {
            return mDiscount;
        }

        public double getDistance() {
            return mDistance;
        }

        public int getVat() {
            return mVat;
        }

        /**
         * Builds a new list on every call by splitting mTagsString on commas, so the result does
         * not reflect setTags.
         */
        public List<String> getTags() {
            return mTagsString == null? null : StringsUtil.toList(mTagsString.split(","));
        }

        public void setTags(List<String> tags) {
            mTags = tags;
        }

        public String getTagsString() {
            return mTagsString;
        }

        public void setTagsString(String tagsString) {
            mTagsString = tagsString;
        }

        /**
         * Joins the list from setTags with commas and no spaces, e.g. [a, b, c] gives "a,b,c"; a
         * null or empty list gives an empty string.
         */
        public String makeTagsList() {
            if (mTags == null || mTags.size() == 0) return "";
            StringBuilder sb = new StringBuilder();
            sb.append(mTags.get(0));
            for (int i = 1; i < mTags.size(); ++i) {
                sb.append(",");
                sb.append(mTags.get(i));
            }
            return sb.toString();
        }

        @Override
        public int compareTo(Service service) {
            // Negative when this service's order in category is lower, so sorting puts order 1
            // before order 4.
            return mOrderInCategory - service.mOrderInCategory;
        }

        public long getCreated() {
            return mCreated;
        }

        public void setUpdated(long updated) {
            mUpdated = updated;
        }

        public long getUpdated() {
            return mUpdated;
        }

        public boolean isStarred() {
            return mStarred;
        }

        public void setStarred(boolean starred) {
            mStarred = starred;
        }
    }

    public interface ServicesQuery {
        /**
         * The constructor relies on these index positions; column 18, in_services, becomes the
         * starred flag, true only for the value 1.
         */
        String[] PROJECTION = {
                "_id",//0
                "service_original_id",//1
                "service_id",//2
                "service_name",//3
                "service_category",//4
                "service_order_in_category",//5
                "service_abstract",//6
                "service_color",//7
                "service_logo",//8
                "service_icon",//9
                "service_counter",//10
                "service_number",//11
                "service_discount",//12
                "service_distance",//13
                "service_vat",//14
                "service_tags",//15
                "service_created",//16
                "service_updated",//17
                "in_services"//18
        };
    }
}
