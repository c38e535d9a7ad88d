/*
 * Collects subscription records from a JSON array or a Firebase snapshot into one map keyed by id,
 * then turns them into content provider operations for the subscription tables. Both process
 * methods write into the same map, so a later record with the same id replaces an earlier one,
 * whichever path it came from. makeContentProviderOperations reads that map afterwards: a record
 * flagged deleted becomes a provider delete plus a removal from the signed-in user's Firebase
 * node, and any other record becomes an insert followed by a full rewrite of its tag mapping rows.
 */
package com.peldedex.android.med.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.peldedex.android.med.io.model.Subscription;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.StringsUtil;
import com.peldedex.android.med.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler class that uses GSON to parse the subscription data.
 */
public class SubscriptionsHandler extends JSONHandler {
    private static final String TAG = LogUtils.makeLogTag(SubscriptionsHandler.class);

    /**
     * Keyed by subscription id, so each id yields at most one set of operations, however many
     * times it was read.
     */
    private HashMap<String, Subscription> mSubscriptions = new HashMap<>();

    public SubscriptionsHandler(Context context) {
        super(context);
    }

    @Override
    public void process(JsonElement element) {
        Gson gson = new Gson();
        Subscription[] subscriptions = gson.fromJson(element, Subscription[].class);
        for (Subscription subscription : subscriptions) {
            mSubscriptions.put(subscription.id, subscription);
        }
        // Stores the size of the whole map, which also counts records from earlier process calls,
        // not only the ones in this array.
        PrefUtils.setDataCount(mContext, "subscriptions", mSubscriptions.size());
    }

    @Override
    public void process(DataSnapshot dataSnapshot) {
        for (DataSnapshot child:dataSnapshot.getChildren()) {
            Subscription subscription = child.getValue(Subscription.class);
            if (subscription != null) {
                // Only the snapshot path fills the tag list from the comma-separated string, so
                // "a,b" becomes a two-item list; records parsed from JSON keep whatever tags Gson
                // read.
                if (!TextUtils.isEmpty(subscription.tagsString)) {
                    subscription.tags = StringsUtil.toList(subscription.tagsString.split(","));
                }
                mSubscriptions.put(subscription.id, subscription);
            }
        }
    }

    @Override
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Subs.buildSubsUri(mContext));

        long now = UIUtils.getCurrentTime(mContext);

        for (Subscription subscription : mSubscriptions.values()) {
            // Only the exact value 1 counts as deleted; any other value leads to an insert.
            if (subscription.deleted == 1) {
                buildDeleteOperation(subscription, list);
            } else {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
                builder.withValue("subscription_id", subscription.id);
                builder.withValue("subscription_name", subscription.name);
                builder.withValue("subscription_account", subscription.account);
                builder.withValue("subscription_icon", subscription.icon);
                builder.withValue("subscription_tags", subscription.tagsString);
                // A zero time means the record carried none, so the current time from UIUtils is
                // used for both the created and updated columns.
                builder.withValue("subscription_created", subscription.createTime == 0L ? now : subscription.createTime);
                builder.withValue("subscription_updated", subscription.updateTime == 0L ? now : subscription.updateTime);

                builder.withValue("subscription_due", subscription.dueTime);
                builder.withValue("subscription_last", subscription.last);
                list.add(builder.build());

                // Queued after the insert, so the mapping rows follow their subscription in the
                // batch.
                buildTagsMapping(subscription, list);
            }
        }
    }

    private void buildTagsMapping(Subscription subscription, ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(WalletContract.Subs.buildTagsDirUri(subscription.id));

        // Wipe all exist mapping tags for the subscription.
        list.add(ContentProviderOperation.newDelete(uri).build());

        // With tags null only the wipe above is queued, leaving the subscription with no mapping
        // rows; otherwise each tag string, duplicates included, becomes one insert.
        if (subscription.tags != null) {
            for (String tag : subscription.tags) {
                list.add(ContentProviderOperation.newInsert(uri)
                        .withValue("subscription_id", subscription.id)
                        .withValue("tag_id", tag)
                        .build());
            }
        }
    }

    private void buildDeleteOperation(Subscription subscription, ArrayList<ContentProviderOperation> list) {
        Uri uri = WalletContract.addCallerIsSyncAdapterParameter(
                WalletContract.Subs.buildSubsUri(mContext, subscription.id, null));

        // The provider delete is only queued here, while the Firebase removal below is issued at
        // once, before the batch is ever applied.
        list.add(ContentProviderOperation.newDelete(uri).build());

        // Also remove the subscription from the signed-in user's Firebase data.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With nobody signed in, only the local delete is queued and the Firebase data is left as
        // it is.
        if (user != null) {
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(user.getUid()).child("subscriptions");
            ref.child(subscription.id).removeValue();
        }
    }
}
