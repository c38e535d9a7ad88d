/*
 * Collects target records from a JSON array or a Firebase snapshot into a map keyed by id, then
 * replaces the whole local target table with them. makeContentProviderOperations first queues a
 * delete of every target, then an insert and a rewrite of the tag mapping rows for each record.
 * The batch order matters, because the wipe has to run before the inserts. Unlike subscriptions
 * and tags, there is no deleted flag and nothing is written to Firebase.
 */
package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Target;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler class that uses GSON to parse the target data.
 */
public class TargetsHandler extends JSONHandler {
    private static final String TAG = LogUtils.makeLogTag(TargetsHandler.class);

    private HashMap<String, Target> mTargets = new HashMap<>();

    public TargetsHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        Gson gson = new Gson();
        Target[] targets = gson.fromJson(element, Target[].class);
        for (Target target : targets) {
            mTargets.put(target.id, target);
        }
        PrefUtils.setDataCount(mContext, "targets", mTargets.size());
    }

    @Override
    public void process(DataSnapshot dataSnapshot) {
        for (DataSnapshot child:dataSnapshot.getChildren()) {
            Target target = child.getValue(Target.class);
            if (target != null) {
                mTargets.put(target.id, target);
            }
        }
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Targets.buildTargetUri(mContext));

        // Any failure while the operations are built is logged with its stack trace and then
        // rethrown unchanged, so the caller still sees the original exception.
        try {
            LogUtils.LOGD(TAG, "Remove all targets.");
            list.add(ContentProviderOperation.newDelete(uri).build());
            // Map iteration order is unspecified, but each target's insert always comes before its
            // own mapping rows.
            for (Target t : mTargets.values()) {
                buildTarget(t, list);
                buildTagsMapping(t, list);
            }
            LogUtils.LOGD(TAG, "Targets: " + mTargets.size());

        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
            throw e;
        }
    }

    private void buildTarget(Target t, ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Targets.buildTargetUri(mContext));
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
        // The updated column takes the device clock directly, while start and end are converted
        // from the record's timestamps, with 0L passed as the fallback value.
        builder.withValue("updated", System.currentTimeMillis())
               .withValue("target_id", t.id)
               .withValue("target_amount", t.amount)
               .withValue("target_start", TimeUtils.timestampToMillis(t.startTimestamp, 0L))
               .withValue("target_end", TimeUtils.timestampToMillis(t.endTimestamp, 0L))
               .withValue("target_tags", t.makeTagsList());

        // Queue the insert operation.
        list.add(builder.build());
    }

    private void buildTagsMapping(Target target, ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Targets.buildTagsDirUri(target.id));

        // Wipe all exist mapping tags for the target.
        list.add(ContentProviderOperation.newDelete(uri).build());

        // The comma-separated string is used only when no tag array is set, so "x,y" gives two
        // mapping rows; the split result is kept on the record.
        if (target.tags == null && !TextUtils.isEmpty(target.tagsString)) {
            target.tags = target.tagsString.split(",");
        }

        // With neither an array nor a string, the target ends up with no mapping rows after the
        // wipe above.
        if (target.tags != null) {
            for (String tag : target.tags) {
                list.add(ContentProviderOperation.newInsert(uri)
                        .withValue("target_id", target.id)
                        .withValue("tag_id", tag)
                        .build());
            }
        }
    }
}
