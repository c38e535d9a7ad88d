/*
 * Reads and writes tag rows in the local content provider, removes deleted tags from the signed-in
 * user's Firebase node, and generates random translucent tag colors. The three readers share the
 * TagsQuery projection and its column indices, filter by an optional category and sort by
 * tag_order_in_category, differing only in the shape they return. Writes go through an
 * AsyncQueryHandler, after which each method either marks tags dirty and requests a user-data
 * sync, only notifies observers, or does neither.
 */
package com.peldedex.android.med.util;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.model.TagMetadata;
import com.peldedex.android.med.provider.WalletContract.Tags;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelper;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelperFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.peldedex.android.med.util.AccountUtils.getActiveAccountName;
import static com.peldedex.android.med.util.AccountUtils.getUserPhone;
import static com.peldedex.android.med.util.ColorUtils.getColorRGB;
import static com.peldedex.android.med.util.LogUtils.LOGD;

public class TagsHelper {
    private static final String TAG = LogUtils.makeLogTag(TagsHelper.class);


    private final Context mContext;

    /**
     * Used only by deleteTag.
     */
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;

    public TagsHelper(Context context) {
        mContext = context;

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Returns io-model Tags, optionally narrowed to one category and to rows updated after a
     * timestamp. Example: category "food" and updated 100 build "tag_category = ? and tag_updated
     * > 100" with argument "food", while a null category with updated 0 selects every row.
     */
    public List<Tag> getTagsIo(String category, long updated) {
        List<Tag> result = new ArrayList<>();

        Uri uri = Tags.buildTagsUri();
        //Category
        String selection = category==null ? null : "tag_category" + " = ?";
        String[] selectionArgs = category==null ? null : new String[]{category};
        //Update
        if(updated > 0){
            selection = (selection==null?"":(selection + " and ")) + "tag_updated" + " > " + updated;
        }
        Cursor cursor = mContext.getContentResolver().query(uri, TagsQuery.PROJECTION, selection, selectionArgs, "tag_order_in_category");
        if (cursor != null) {
            while (cursor.moveToNext()){
                String original_id = cursor.getString(1);
                String tag = cursor.getString(2);
                String name = cursor.getString(3);
                String category_ = cursor.getString(4);
                int order_in_category = cursor.getInt(5);
                String abstract_ = cursor.getString(6);
                // Indices follow TagsQuery.PROJECTION but are read out of order: 9 icon and 10
                // logo, then 7 tags and 8 color; index 0 (_ID) is never read.
                String icon = cursor.getString(9);
                String logo = cursor.getString(10);
                String tags = cursor.getString(7);
                int color = cursor.getInt(8);
                double amount = cursor.getDouble(11);
                double value = cursor.getDouble(12);
                long created = cursor.getLong(13);
                long updated_ = cursor.getLong(14);

                Tag t = new Tag();
                t.original_id = original_id;
                t.tag = tag;
                t.name = name;
                t.category = category_;
                t.order_in_category = order_in_category;
                t._abstract = abstract_;
                t.icon = icon;
                t.logo = logo;
                t.tagsString = tags;
                // The stored int color becomes the String that Tag carries; insertTag(Tag) turns
                // it back into an int with Color.parseColor.
                t.color = getColorRGB(color);
                t.amount = amount;
                t.value = value;
                t.createTime = created;
                t.updateTime = updated_;

                result.add(t);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Same query as getTagsIo without the update filter, returning TagMetadata.Tag objects that
     * keep the raw int color.
     */
    public List<TagMetadata.Tag> getTags(String category) {
        List<TagMetadata.Tag> result = new ArrayList<>();

        Uri uri = Tags.buildTagsUri();
        String selection = category==null ? null : "tag_category" + " = ?";
        String[] selectionArgs = category==null ? null : new String[]{category};
        Cursor cursor = mContext.getContentResolver().query(uri, TagsQuery.PROJECTION, selection, selectionArgs, "tag_order_in_category");
        if (cursor != null) {
            while (cursor.moveToNext()){
                String original_id = cursor.getString(1);
                String tag = cursor.getString(2);
                String name = cursor.getString(3);
                String category_ = cursor.getString(4);
                int order_in_category = cursor.getInt(5);
                String abstract_ = cursor.getString(6);
                String icon = cursor.getString(9);
                String logo = cursor.getString(10);
                String tags = cursor.getString(7);
                int color = cursor.getInt(8);
                double amount = cursor.getDouble(11);   //tag_amount
                double value = cursor.getDouble(12);    //tag_value
                long created = cursor.getLong(13);
                long updated_ = cursor.getLong(14);

                TagMetadata.Tag t =
                    new TagMetadata.Tag(original_id, tag, name, category_, order_in_category, abstract_, icon, logo, tags, color, amount, value, created, updated_);

                result.add(t);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Maps tag_id to tag_name. If two rows share a tag_id, the one later in order-in-category
     * order overwrites the earlier.
     */
    public Map<String, String> getTagNames(String category) {
        Map<String, String> tags = new HashMap<>();

        Uri uri = Tags.buildTagsUri();
        String selection = category==null ? null : "tag_category" + " = ?";
        String[] selectionArgs = category==null ? null : new String[]{category};
        Cursor cursor = mContext.getContentResolver().query(uri, TagsQuery.PROJECTION, selection, selectionArgs, "tag_order_in_category");
        if (cursor != null) {
            while (cursor.moveToNext()){
                String id = cursor.getString(2);
                String name = cursor.getString(3);

                tags.put(id, name);
            }
            cursor.close();
        }
        return tags;
    }

    /**
     * Writes every tag column except tag_original_id, matching on tag_id for updates, then marks
     * tags dirty and requests a sync of the tags data.
     */
    public void insertTag(TagMetadata.Tag item, boolean is_update) {
        LOGD(TAG, "insertTag  id=" + item.getId() +" update=" + is_update);

        Uri uri = Tags.buildTagsUri();
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        ContentValues cvs = new ContentValues();
        cvs.put("tag_id", item.getId());
        cvs.put("tag_name", item.getName());
        cvs.put("tag_abstract", item.getAbstract());
        cvs.put("tag_color", item.getColor());
        cvs.put("tag_category", item.getCategory());
        cvs.put("tag_icon", item.getIcon());
        cvs.put("tag_logo", item.getLogo());

        cvs.put("tag_amount", item.getAmount());
        cvs.put("tag_value", item.getValue());

        cvs.put("tag_tags", item.getTags());

        cvs.put("tag_created", item.getCreated());
        cvs.put("tag_updated", item.getUpdated());

        cvs.put("tag_order_in_category", item.getOrderInCategory());

        if(is_update) {
            handler.startUpdate(-1, null, uri, cvs, "tag_id" + "=?", new String[] { item.getId() });
        } else {
            handler.startInsert(-1, null, uri, cvs);
        }

        //Send analytics event
        AnalyticsHelper.sendEvent("Tag",is_update ? "update" : "add", getUserPhone(mContext) + " | " + item.getName(), 0L);

        //Mark tags dirty
        PrefUtils.markTagsUpdated(mContext);

        // Request user data sync
        UserDataSyncHelper helper =
            UserDataSyncHelperFactory.buildSyncHelper(mContext, getActiveAccountName(mContext), "tags");
        helper.sync();
    }

    /**
     * Variant for the io-model Tag: same columns, but the color string is parsed to an int, and
     * only a change notification follows, with no dirty mark or sync request.
     */
    public void insertTag(Tag tag, boolean is_update) {
        LOGD(TAG, "insertTag  id=" + tag.tag +" update=" + is_update);

        Uri uri = Tags.buildTagsUri();
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        ContentValues cvs = new ContentValues();
        cvs.put("tag_id", tag.tag);
        cvs.put("tag_name", tag.name);
        cvs.put("tag_abstract", tag._abstract);
        // A null color stores 0; a string Color.parseColor does not recognise throws
        // IllegalArgumentException before anything is queued.
        cvs.put("tag_color", tag.color==null ? 0 : Color.parseColor(tag.color));
        cvs.put("tag_category", tag.category);
        cvs.put("tag_icon", tag.icon);
        cvs.put("tag_logo", tag.logo);

        cvs.put("tag_amount", tag.amount);
        cvs.put("tag_value", tag.value);

        cvs.put("tag_tags", tag.tagsString);

        cvs.put("tag_created", tag.createTime);
        cvs.put("tag_updated", tag.updateTime);

        cvs.put("tag_order_in_category", tag.order_in_category);

        if(is_update) {
            handler.startUpdate(-1, null, uri, cvs, "tag_id" + "=?", new String[] { tag.tag });
        } else {
            handler.startInsert(-1, null, uri, cvs);
        }

        //Send analytics event
        AnalyticsHelper.sendEvent("Tag",is_update ? "update" : "add", getUserPhone(mContext) + " | " + tag.name, 0L);

        // Notify observers without syncing
        mContext.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Changes only the position within the category, addressing the row by both its item URI and a
     * tag_id selection. tag_updated is left as it was, yet tags are still marked dirty and synced.
     */
    public void updateTagOrder(String id, int order_in_category){
        LOGD(TAG, "updateTag  id=" + id);

        Uri uri = Tags.buildTagUri(id);
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        ContentValues cvs = new ContentValues();
        cvs.put("tag_id", id);
        cvs.put("tag_order_in_category", order_in_category);

        handler.startUpdate(-1, null, uri, cvs, "tag_id" + "=?", new String[] { id });

        //Send analytics event
        AnalyticsHelper.sendEvent("Tag","update", getUserPhone(mContext) + " | " + id + " | " + order_in_category, 0L);

        //Mark tags dirty
        PrefUtils.markTagsUpdated(mContext);

        // Request user data sync
        UserDataSyncHelper helper =
            UserDataSyncHelperFactory.buildSyncHelper(mContext, getActiveAccountName(mContext), "tags");
        helper.sync();
    }

    /**
     * Removes the local row and, when a user is signed in, <uid>/tags/<id> in Firebase. No dirty
     * mark or sync request follows.
     */
    public void deleteTag(String id) {
        LOGD(TAG, "deleteTag  id=" + id);

        Uri uri = Tags.buildTagUri(id);
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};
        handler.startDelete(-1, null, uri, null, null);

        //Delete from Firebase
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            mDatabase.child(user.getUid()).child("tags").child(id).removeValue();
        }

        //Send analytics event
        AnalyticsHelper.sendEvent("Tag","delete", getUserPhone(mContext) + " | " + id, 0L);
    }

    /**
     * Deletes every local tag row and marks tags dirty, without touching Firebase or requesting a
     * sync.
     */
    public void clearTags() {
        LOGD(TAG, "clearTags");

        Uri uri = Tags.buildTagsUri();
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};
        handler.startDelete(-1, null, uri, null, null);

        PrefUtils.markTagsUpdated(mContext);
    }

    /**
     * Column order defines the cursor indices used by all three readers.
     */
    private interface TagsQuery {
        String[] PROJECTION = {
                BaseColumns._ID,
                "tag_original_id",
                "tag_id",
                "tag_name",
                "tag_category",
                "tag_order_in_category",
                "tag_abstract",
                "tag_tags",
                "tag_color",
                "tag_icon",
                "tag_logo",
                "tag_amount",
                "tag_value",
                "tag_created",
                "tag_updated"
        };
    }

    /**
     * Random hue in [0,1) with saturation and brightness fixed at 0.75, so generated colors differ
     * only in hue.
     */
    public static int generateColor() {
        float H = new Random().nextFloat();
        float S = 0.75f;
        float V = 0.75f;
        return HSBtoColor(H, S, V);
    }

    // Converts hue, saturation and brightness to a color with alpha 0xB0
    private static int HSBtoColor(float hue, float saturation, float brightness) {
        // Scales the fractional hue to [0,6): the integer part picks one of six sectors and
        // fraction is the position inside it. Example: hue 0.5 gives h=3.0, sector 3 and fraction
        // 0, so p=0.1875 and q=0.75, and r, g, b become 0.1875, 0.75, 0.75.
        float h = (hue - (int) hue) * 6.0f;
        int sector = (int) h;
        float fraction = h - sector;
        float p = (1.0f - saturation) * brightness;
        float q = (1.0f - saturation * fraction) * brightness;
        float t = brightness * (1.0f - saturation * (1.0f - fraction));
        float r, g, b;
        switch (sector) {
            case 0:
                r = brightness; g = t; b = p;
                break;
            case 1:
                r = q; g = brightness; b = p;
                break;
            case 2:
                r = p; g = brightness; b = t;
                break;
            case 3:
                r = p; g = q; b = brightness;
                break;
            case 4:
                r = t; g = p; b = brightness;
                break;
            case 5:
                r = brightness; g = p; b = q;
                break;
            // Reached only when sector falls outside 0 to 5, e.g. for a negative hue, and yields
            // black.
            default:
                r = 0.0f; g = 0.0f; b = 0.0f;
                break;
        }

        // Channels are truncated to 0 to 255 and packed as ARGB; the example above becomes 47,
        // 191, 191, giving 0xB02FBFBF.
        return (int) (b * 255.0f) | (0xb0000000 | (int) (r * 255.0f) << 16 | (int) (g * 255.0f) << 8);
    }
}
