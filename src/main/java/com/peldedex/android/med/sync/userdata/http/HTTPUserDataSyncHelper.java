/*
 * Uploads locally stored records to the Firebase Realtime Database under the signed-in user's uid,
 * with one child node per category (tags, services, reports, subscriptions, users, targets, trxs)
 * and each record keyed by its own identifier. AbstractUserDataSyncHelper.sync calls syncImpl and
 * notifies content observers only when it returns true. The key given at construction picks the
 * categories: an empty key uploads every category with ts of 0, while a category name uploads that
 * category plus transactions, filtered by a timestamp read for that key. Reports, users and
 * targets are uploaded only when their PrefUtils updated flag is set.
 */
package com.peldedex.android.med.sync.userdata.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.peldedex.android.med.io.model.Report;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Subscription;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.io.model.Target;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.io.model.User;
import com.peldedex.android.med.sync.DatabaseHandler;
import com.peldedex.android.med.sync.userdata.AbstractUserDataSyncHelper;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.ReportsHelper;
import com.peldedex.android.med.util.ServicesHelper;
import com.peldedex.android.med.util.SubscriptionsHelper;
import com.peldedex.android.med.util.TagsHelper;
import com.peldedex.android.med.util.TargetsHelper;
import com.peldedex.android.med.util.TrxsHelper;
import com.peldedex.android.med.util.UsersHelper;

import java.util.List;

/**
 * A {@link AbstractUserDataSyncHelper} which uploads user data to the Firebase database.
 */
public class HTTPUserDataSyncHelper extends AbstractUserDataSyncHelper {

    private static final String TAG = LogUtils.makeLogTag(HTTPUserDataSyncHelper.class);
    /**
     * Category name that selects what syncImpl uploads; null or empty means every category. It is
     * also the lookup key for the starting timestamp.
     */
    private String mKey;

    /**
     * Root reference of the default database; every write goes to <uid>/<category>/<record id>
     * below it.
     */
    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;

    /**
     * The Firebase instances are fetched here, but the signed-in user is read only later, when
     * syncImpl runs.
     */
    public HTTPUserDataSyncHelper(Context context, String account, String key) {
        super(context, account);
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mKey = key;
    }

    @Override
    protected boolean syncImpl() {
        long ts;

        FirebaseUser firebaseUser = mAuth.getCurrentUser();
        // With no signed-in user there is no uid to write under, so syncImpl returns false and
        // sync sends no change notifications.
        if (firebaseUser == null) {
            LogUtils.LOGD(TAG, "No user found.");
            return false;
        }
        String userId = firebaseUser.getUid();

        LogUtils.LOGD(TAG, "Now syncing user data for " + userId + ", key " + mKey);
        try {
            // an empty key syncs everything from the beginning
            ts = 0;
            // For a named key such as "tags", ts comes from DatabaseHandler.getDataTimestamp and
            // goes to the tag, service, subscription and transaction getters; the reports, users
            // and targets getters take no timestamp.
            if (!TextUtils.isEmpty(mKey)) {
                ts = DatabaseHandler.getDataTimestamp(mContext, mKey);
            }

            // Tags have no updated flag, so they are uploaded whenever the key allows.
            if (TextUtils.isEmpty(mKey) || "tags".equals(mKey)) {
                TagsHelper tagsHelper = new TagsHelper(mContext);
                List<Tag> tags = tagsHelper.getTagsIo(null, ts);
                LogUtils.LOGD(TAG, "tags : " + tags.size());
                for (Tag tag : tags) {
                    // setValue replaces whatever is stored at the path, so a record whose tag
                    // matches an earlier one overwrites it instead of adding a child.
                    mDatabase.child(userId).child("tags").child(tag.tag).setValue(tag);
                }
            }

            if (TextUtils.isEmpty(mKey) || "services".equals(mKey)) {
                ServicesHelper servicesHelper = new ServicesHelper(mContext);
                List<Service> services = servicesHelper.getServicesIo(null, ts);
                LogUtils.LOGD(TAG, "services : " + services.size());
                for (Service service : services) {
                    mDatabase.child(userId).child("services").child(service.tag).setValue(service);
                }
                // The services flag is cleared after upload even though this block never reads it.
                PrefUtils.setServicesUpdated(mContext, false);
            }

            // The flag is checked first, so while it is unset reports are skipped even when mKey
            // is "reports".
            if (PrefUtils.isReportsUpdated(mContext) && (TextUtils.isEmpty(mKey) || "reports".equals(mKey))) {
                ReportsHelper reportsHelper = new ReportsHelper(mContext);
                List<Report> reports = reportsHelper.getReports();
                LogUtils.LOGD(TAG, "reports : " + reports.size());
                for (Report report : reports) {
                    mDatabase.child(userId).child("reports").child(report.report).setValue(report);
                }
                PrefUtils.setReportsUpdated(mContext, false);
            }

            if (TextUtils.isEmpty(mKey) || "subscriptions".equals(mKey)) {
                SubscriptionsHelper subscriptionsHelper = new SubscriptionsHelper(mContext);
                List<Subscription> subs = subscriptionsHelper.getSubs(null, ts);
                LogUtils.LOGD(TAG, "subscriptions : " + subs.size());
                for (Subscription subscription : subs) {
                    mDatabase.child(userId).child("subscriptions").child(subscription.id).setValue(subscription);
                }
                PrefUtils.setSubscriptionsUpdated(mContext, false);
            }

            if (PrefUtils.isUsersUpdated(mContext) && (TextUtils.isEmpty(mKey) || "users".equals(mKey))) {
                UsersHelper usersHelper = new UsersHelper(mContext);
                List<User> users = usersHelper.getUsers();
                LogUtils.LOGD(TAG, "users : " + users.size());
                for (User user : users) {
                    mDatabase.child(userId).child("users").child(user.id).setValue(user);
                }
                PrefUtils.setUsersUpdated(mContext, false);
            }

            if (PrefUtils.isTargetsUpdated(mContext) && (TextUtils.isEmpty(mKey) || "targets".equals(mKey))) {
                TargetsHelper targetsHelper = new TargetsHelper(mContext);
                List<Target> targets = targetsHelper.getTargets();
                for (Target target : targets) {
                    mDatabase.child(userId).child("targets").child(target.id).setValue(target);
                }
                PrefUtils.setTargetsUpdated(mContext, false);
            }

            // transactions are synced for every key
            TrxsHelper trxsHelper = new TrxsHelper(mContext);
            // This runs for every key, including one that names no category: with mKey "foo", only
            // transactions are fetched, using the timestamp stored for "foo".
            List<Trx> trxs = trxsHelper.getTrxs(ts);
            LogUtils.LOGD(TAG, "trxs : " + trxs.size());
            for (Trx trx : trxs) {
                mDatabase.child(userId).child("trxs").child(trx.id).setValue(trx);
            }

            // Firebase setValue is asynchronous, so true means every write was issued, not that
            // the server has stored them.
            return true;
        } catch (Exception ex) {
            // Any exception ends the run with false, but the categories uploaded earlier in this
            // call keep their writes and their cleared flags.
            handleException(ex);
        }
        return false;
    }

    /**
     * Logs an exception received while syncing.
     *
     * @param ex exception received while syncing
     */
    private void handleException(Exception ex) {
        Log.e(TAG, "Could not sync SwiftPay", ex);
    }
}
