/*
 * Keeps subscription records in the local content provider in step with their tag links, with the
 * remote user-data sync, and with per-user nodes in Firebase Realtime Database. Reads turn
 * provider rows into Subscription objects through the SubsQuery projection, whose column order
 * fixes the cursor indices. Most writes go through a throwaway AsyncQueryHandler, then either mark
 * subscriptions dirty and request a sync or just notify observers. sync() walks every stored
 * subscription, posts a balance request for each, stores the summed balance and due time via
 * updateSubLast, and raises a notification when payment is due within a week.
 */
package com.peldedex.android.med.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.peldedex.android.med.R;
import com.peldedex.android.med.io.model.Balance;
import com.peldedex.android.med.io.model.Subscription;
import com.peldedex.android.med.provider.WalletContract.Subs;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelper;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelperFactory;
import com.peldedex.android.med.ui.SubscriptionsActivity;
import com.turbomanage.httpclient.ParameterMap;

import java.util.ArrayList;
import java.util.List;

import static android.text.TextUtils.isEmpty;
import static com.peldedex.android.med.util.AccountUtils.getActiveAccountName;
import static com.peldedex.android.med.util.AccountUtils.getUserPhone;
import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;
import static com.peldedex.android.med.util.TimeUtils.timestampToMillis;
import static com.peldedex.android.med.util.UIUtils.getCurrentTime;

public class SubscriptionsHelper {
    private static final String TAG = makeLogTag(SubscriptionsHelper.class);


    private final Context mContext;

    /**
     * Firebase handles used only by deleteSub, to remove the signed-in user's remote copy.
     */
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;

    public SubscriptionsHelper(Context context) {
        mContext = context;

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Returns every subscription: the null category and the -1 stamp both take the unfiltered
     * branches of the overload.
     */
    public List<Subscription> getSubs() {
        return getSubs(null, -1);
    }

    /**
     * Filters by one category tag when category is non-empty and by update time when updated is
     * positive. Rows come sorted by due time ascending, then newest created first. The result is
     * an empty list when nothing matches or the provider returns a null cursor.
     */
    public List<Subscription> getSubs(String category, long updated) {
        List<Subscription> result = new ArrayList<>();

        // A given category narrows results through a tag-filter URI built on the base
        // subscriptions URI, with that category as its only tag.
        Uri uri = isEmpty(category) ? Subs.buildSubsUri(mContext) : Subs.buildCategoryTagFilterUri(Subs.buildSubsUri(mContext), new String[]{category}, 1);
        String selection = null;
        if (updated > 0) {
            // The stamp is concatenated into the SQL rather than bound; e.g. updated=1500 gives
            // "subscription_updated > 1500", keeping only rows changed after it.
            selection = "subscription_updated" + " > " + updated;
        }
        Cursor cursor = mContext.getContentResolver().query(uri, SubsQuery.PROJECTION, selection, null, "subscription_due" + ", " + "subscription_created" + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()){
                // Indices follow SubsQuery.PROJECTION: index 0 (_ID) is skipped and 1 to 9 are the
                // subscription columns in order.
                String id = cursor.getString(1);
                String name = cursor.getString(2);
                String account = cursor.getString(3);
                String icon = cursor.getString(4);
                long created = cursor.getLong(5);
                long updated_ = cursor.getLong(6);
                long due = cursor.getLong(7);
                String tags_string = cursor.getString(8);
                double last = cursor.getDouble(9);

                Subscription subscription = new Subscription();
                subscription.id = id;
                subscription.name = name;
                subscription.account = account;
                subscription.icon = icon;
                subscription.createTime = created;
                subscription.updateTime = updated_;
                subscription.dueTime = due;
                subscription.tagsString = tags_string;
                subscription.last = last;

                result.add(subscription);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Writes one subscription and rewrites its tag links. is_update picks an update keyed on
     * subscription_id over a plain insert. immediate_sync picks between a dirty mark plus sync
     * request and a bare change notification. A record flagged deleted goes to deleteSub instead,
     * and nothing else happens.
     */
    public void insertSub(Subscription subscription, boolean is_update, boolean immediate_sync) {
        LOGD(TAG, "insertSub  account=" + subscription.account);

        if(subscription.deleted == 1){
            deleteSub(subscription.id);
            return;
        }

        //Copy to Subs
        Uri uri = Subs.buildSubsUri(mContext);
        // Anonymous subclass with no callbacks: the queued provider calls run off the calling
        // thread, so this method returns before rows are written and their results are never seen.
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        ContentValues cvs = new ContentValues();
        cvs.put("subscription_id", subscription.id);
        cvs.put("subscription_name", subscription.name);
        cvs.put("subscription_account", subscription.account);
        cvs.put("subscription_icon", subscription.icon);
        cvs.put("subscription_created", subscription.createTime);
        cvs.put("subscription_updated", subscription.updateTime);
        cvs.put("subscription_due", subscription.dueTime);
        cvs.put("subscription_tags", subscription.tagsString);
        cvs.put("subscription_last", subscription.last);

        if(is_update) {
            handler.startUpdate(-1, null, uri, cvs, "subscription_id" + "=?", new String[] { subscription.id });
        } else {
            handler.startInsert(-1, null, uri, cvs);
        }

        //Update tags
        Uri tagsUri = Subs.buildTagsDirUri(subscription.id);
        // Existing links are cleared first so that tags dropped from tagsString don't linger; the
        // inserts below recreate the current set.
        handler.startDelete(-1, null, tagsUri, null, null);

        // E.g. tagsString "bank,phone" yields two link rows, tag_id "bank" and "phone". Tokens are
        // not trimmed, and a null string leaves no links.
        String[] subscription_tags = subscription.tagsString==null ? null : subscription.tagsString.split(",");
        if(subscription_tags != null) {
            for (String tag : subscription_tags) {
                cvs = new ContentValues();
                cvs.put("subscription_id", subscription.id);
                cvs.put("tag_id", tag);

                handler.startInsert(-1, null, tagsUri, cvs);
            }
        }

        //Send analytics event
        AnalyticsHelper.sendEvent("Subscription","insert", getUserPhone(mContext) + " | " + subscription.account, 0L);

        //Mark subscriptions dirty
        if(immediate_sync){
            PrefUtils.markSubscriptionsUpdated(mContext);

            // Request user data sync
            UserDataSyncHelper helper =
                UserDataSyncHelperFactory.buildSyncHelper(mContext, getActiveAccountName(mContext), "subscriptions");
            helper.sync();
        } else {
            // Notify observers without syncing
            mContext.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Sets one column, named by tag, to value for the given id, stamps subscription_updated with
     * the current time, and always marks subscriptions dirty and requests a sync. tag is used as a
     * column name exactly as passed.
     */
    public void update(String id, String tag, String value){
        LOGD(TAG, "updateSub  id=" + id);

        Uri uri = Subs.buildSubsUri(mContext, id, null);
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};

        ContentValues cvs = new ContentValues();
        cvs.put("subscription_id", id);
        cvs.put("subscription_updated", getCurrentTime(mContext));
        cvs.put(tag, value);

        handler.startUpdate(-1, null, uri, cvs, "subscription_id" + "=?", new String[] { id });
        AnalyticsHelper.sendEvent("Sub","update", getUserPhone(mContext) + " | " + id, 0L);

        //Mark subscriptions dirty
        PrefUtils.markSubscriptionsUpdated(mContext);
        // Request user data sync
        UserDataSyncHelper helper =
                UserDataSyncHelperFactory.buildSyncHelper(mContext, getActiveAccountName(mContext), "subscriptions");
        helper.sync();
    }

    /**
     * Removes the row and its tag links locally and, when a user is signed in, the node at
     * <uid>/subscriptions/<id> in Firebase. Unlike the write paths it neither marks subscriptions
     * dirty nor requests a sync.
     */
    public void deleteSub(String id) {
        LOGD(TAG, "deleteSub  id=" + id);

        //Delete from local database
        Uri uri = Subs.buildSubsUri(mContext, id, null);
        AsyncQueryHandler handler = new AsyncQueryHandler(mContext.getContentResolver()) {};
        handler.startDelete(-1, null, uri, null, null);

        uri = Subs.buildTagsDirUri(id);
        handler.startDelete(-1, null, uri, null, null);

        //Delete from Firebase
        FirebaseUser user = mAuth.getCurrentUser();
        // When signed out, only the local copy is removed.
        if (user != null) {
            mDatabase.child(user.getUid()).child("subscriptions").child(id).removeValue();
        }

        //Send analytics event
        AnalyticsHelper.sendEvent("Subscription", getUserPhone(mContext), "delete " + id, 0L);
    }

    /**
     * Package-private and called from sync(). Uses a blocking ContentResolver.update instead of
     * AsyncQueryHandler, so the new balance and due time are written by the time the sync is
     * requested.
     */
    void updateSubLast(String id, double last, long due) {
        LOGD(TAG, "updateSubLast  id=" + id + " last=" + last + " due=" + due);

        Uri uri = Subs.buildSubsUri(mContext, id, null);

        ContentValues cvs = new ContentValues();
        cvs.put("subscription_id", id);
        cvs.put("subscription_last", last);
        cvs.put("subscription_updated", getCurrentTime(mContext));
        cvs.put("subscription_due", due);

        mContext.getContentResolver().update(uri, cvs, "subscription_id" + "=?", new String[] { id });
        AnalyticsHelper.sendEvent("Sub","update", getUserPhone(mContext) + " | " + id, 0L);

        //Mark subscriptions dirty
        PrefUtils.markSubscriptionsUpdated(mContext);
        // Request user data sync
        UserDataSyncHelper helper =
                UserDataSyncHelperFactory.buildSyncHelper(mContext, getActiveAccountName(mContext), "subscriptions");
        helper.sync();
    }

    /**
     * Refreshes balances for each stored subscription, one after another on the calling thread.
     * Any failure, whether network, parsing, a null tagsString or a missing response field, is
     * logged and only skips that subscription.
     */
    public void sync() {
        LOGD("SyncHelper", "Sync subscriptions");

        //Get subscriptions
        List<Subscription> subscriptions = getSubs();

        for(Subscription subscription : subscriptions){
            //Sync subscription
            try {
                // The first comma-separated tag names the service; e.g. "bank,phone" sends
                // service=bank together with the account.
                String service = subscription.tagsString.split(",")[0];
                String url = "https://service.example/api/balance";
                ParameterMap params = new ParameterMap().add("service", service).add("account", subscription.account);

                LOGD(TAG, "request: " + url);

                String response = HttpUtil.doPost(url, params);

                LOGD(TAG, "response: " + response);

                Balance balance = new Gson().fromJson(response, Balance.class);

                // Sums every account in the response: balances 12.5 and 7.5 give last=20.0, and an
                // empty accounts list leaves 0.
                double last = 0;
                for(Balance.Response.Account account : balance.response.accounts){
                    last += account.balance;
                }

                long dueTime = timestampToMillis(balance.due, 0);

                //Update subscription
                updateSubLast(subscription.id, last, dueTime);

                //Show notification if due within a week
                if(dueTime <= (getCurrentTime(mContext) + DateUtils.WEEK_IN_MILLIS)){
                    // The check has no lower bound, so overdue subscriptions notify on each sync;
                    // a dueTime of 0 passes too and produces an empty message.
                    showDueNotification(subscription, dueTime);
                }

            } catch(Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    /**
     * Builds a notification that opens SubscriptionsActivity for the active account. Each call
     * posts under notification id 0 and request code 0 with FLAG_CANCEL_CURRENT, so a later due
     * subscription replaces the earlier notice and its pending intent.
     */
    private void showDueNotification(Subscription subscription, long dueTime) {
        LOGD(TAG, "showDueNotification  id=" + subscription.id + " last=" + subscription.last + " due=" + subscription.dueTime);

        String title = isEmpty(subscription.name) ? mContext.getString(R.string.subscription_default_name) : subscription.name;
        // A zero dueTime gives empty text, which also becomes the ticker.
        String text = dueTime == 0 ? "" : mContext.getString(R.string.notification_due_message, TimeUtils.formatHumanFriendlyShortDate(mContext, dueTime));
        String ticker = text;

        Intent resultIntent = new Intent(mContext, SubscriptionsActivity.class);
        resultIntent.putExtra("type", 0);
        Uri uri = Subs.buildSubsUri(mContext, getActiveAccountName(mContext));
        resultIntent.setData(uri);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setTicker(ticker)
            .setContentTitle(title)
            .setContentText(text)
            .setColor(ContextCompat.getColor(mContext, R.color.theme_primary))
            .setContentIntent(PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT))
            .setAutoCancel(true);

        long now = getCurrentTime(mContext);
        // Vibrates only when the due time lies within one day either side of now; the pattern
        // waits 0 ms, then vibrates for 1000 ms.
        if(dueTime >= now-DateUtils.DAY_IN_MILLIS && dueTime <= now+DateUtils.DAY_IN_MILLIS) {
            builder.setVibrate(new long[]{0, 1000});
        }

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, builder.build());
    }

    /**
     * Column order here defines the indices read in getSubs; inserting or reordering columns
     * shifts them.
     */
    private interface SubsQuery {
        String[] PROJECTION = {
                BaseColumns._ID,
                "subscription_id",
                "subscription_name",
                "subscription_account",
                "subscription_icon",
                "subscription_created",
                "subscription_updated",
                "subscription_due",
                "subscription_tags",
                "subscription_last",
        };
    }
}
