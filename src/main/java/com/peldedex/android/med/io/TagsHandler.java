/*
 * Collects tag records from a JSON array or a Firebase snapshot into a map keyed by tag id, then
 * emits provider operations for the tags table and for each tag's links to other tags. Before its
 * loop, makeContentProviderOperations points mTagMap at the collected map, so computeTypeOrder can
 * look up every linked tag while each grouping order is worked out. Tags flagged deleted are
 * removed locally and from the signed-in user's Firebase node; the rest are inserted and get their
 * tag-to-tag mapping rows rebuilt.
 */
package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler class that uses GSON to parse the tag data.
 */
public class TagsHandler extends JSONHandler {
    private static final String TAG = LogUtils.makeLogTag(TagsHandler.class);

    private HashMap<String, Tag> mTags = new HashMap<>();
    /**
     * Null until makeContentProviderOperations runs; from then on it is the same map object as
     * mTags.
     */
    private HashMap<String, Tag> mTagMap = null;

    public TagsHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        Gson gson = new Gson();
        Tag[] tags = gson.fromJson(element, Tag[].class);
        for (Tag tag : tags) {
            // Records with this id are dropped from JSON input only; the snapshot path keeps them.
            if ("SUB_TOPIC_NONE".equals(tag.tag))
                continue;
            mTags.put(tag.tag, tag);
        }
        // The stored count is the size of the whole map, including entries from earlier calls.
        PrefUtils.setDataCount(mContext, "tags", mTags.size());
    }

    @Override
    public void process(DataSnapshot dataSnapshot) {
        for (DataSnapshot child: dataSnapshot.getChildren()) {
            // A child that fails to convert is logged and skipped, so one bad record does not stop
            // the rest of the snapshot.
            try {
                Tag tag = child.getValue(Tag.class);
                if (tag != null) {
                    if (!TextUtils.isEmpty(tag.tagsString)) {
                        tag.tags = StringsUtil.toList(tag.tagsString.split(","));
                    }
                    mTags.put(tag.tag, tag);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.toString());
            }
        }
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Tags.CONTENT_URI);

        long now = UIUtils.getCurrentTime(mContext);

        // Must come before the loop, because computeTypeOrder returns 0 while this field is null.
        mTagMap = mTags;

        for (Tag tag : mTags.values()) {
            if (tag.deleted == 1) {
                buildDeleteOperation(tag, list);
            } else {

                // Compute the grouping order, which is the lowest order of the 'type' tag.

                tag.groupingOrder = computeTypeOrder(tag);

                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("tag_original_id", tag.original_id);
                builder.withValue("tag_id", tag.tag);
                builder.withValue("tag_category", tag.category);
                builder.withValue("tag_name", tag.name);
                builder.withValue("tag_order_in_category", tag.order_in_category);
                builder.withValue("tag_grouping_order", tag.groupingOrder);
                builder.withValue("tag_abstract", tag._abstract);
                builder.withValue("tag_tags", tag.makeTagsList());
                builder.withValue("tag_amount", tag.amount);
                builder.withValue("tag_value", tag.value);
                // A missing color is stored as 0; otherwise Color.parseColor turns a string such
                // as "#FF0000" into its packed int value.
                builder.withValue("tag_color", tag.color == null ? 0 : Color.parseColor(tag.color));
                builder.withValue("tag_icon", tag.icon);
                builder.withValue("tag_logo", tag.logo);
                // A zero time means none was given, so the current time from UIUtils fills both
                // the created and updated columns.
                builder.withValue("tag_created", tag.createTime == 0L ? now : tag.createTime);
                builder.withValue("tag_updated", tag.updateTime == 0L ? now : tag.updateTime);

                list.add(builder.build());

                buildTagsMapping(tag, list);
            }
        }
    }

    /**
     * Returns the smallest order_in_category among the linked tags whose category is "TYPE". For
     * example, links to TYPE tags with orders 3 and 1 plus one non-TYPE tag give 1; with no TYPE
     * links, or tags null, the result stays Integer.MAX_VALUE.
     */
    private int computeTypeOrder(Tag tag) {
        if (mTagMap == null)
            return 0;
        int min = Integer.MAX_VALUE;
        if (tag.tags != null) {
            for (String tt : tag.tags) {
                // Linked ids that are not in the map are ignored.
                Tag mt = mTagMap.get(tt);
                if (mt != null) {
                    if ("TYPE".equals(mt.category)) {
                        if (mt.order_in_category < min) {
                            min = mt.order_in_category;
                        }
                    }
                }
            }
        }
        return min;
    }

    private void buildDeleteOperation(Tag tag, ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(
                WalletContract.Tags.buildTagUri(tag.tag));
        // The provider delete is only queued, while the Firebase removal below is issued at once;
        // with no signed-in user only the local delete happens.
        list.add(ContentProviderOperation.newDelete(uri).build());

        // Also remove the tag from the signed-in user's Firebase data.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(user.getUid()).child("tags");
            ref.child(tag.tag).removeValue();
        }
    }

    private void buildTagsMapping(Tag tag, ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Tags.buildTagsDirUri(tag.tag));

        // Wipe all exist mapping tags for the tag.
        list.add(ContentProviderOperation.newDelete(uri).build());

        // Each linked id becomes one row pairing it, as tag_tag_id, with this tag, as tag_id; with
        // tags null only the wipe above is queued.
        if (tag.tags != null) {
            for (String t : tag.tags) {
                list.add(ContentProviderOperation.newInsert(uri)
                        .withValue("tag_tag_id", t)
                        .withValue("tag_id", tag.tag)
                        .build());
            }
        }
    }

    /**
     * Returns mTags itself, which is filled as soon as a process call runs, unlike mTagMap.
     */
    public HashMap<String, Tag> getTagMap() {
        return mTags;
    }
}
