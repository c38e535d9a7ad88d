/*
 * Keeps local content provider tables in step with the signed-in user's data in Firebase Realtime
 * Database, stored under that user's uid with one child per data key. sync reads each key once. A
 * non-empty snapshot is written into the provider through the key's JSONHandler via applyData; an
 * empty remote node with existing local records triggers a push of those records instead. sync
 * then stores a per-key timestamp and calls listen. listen attaches a ChildEventListener per key,
 * cached in a static map, to a query starting at that timestamp; each later addition, change or
 * removal goes through the matching helper class and is notified on that key's content path.
 * unlisten detaches the listeners.
 */
package com.peldedex.android.med.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.peldedex.android.med.io.AssetsHandler;
import com.peldedex.android.med.io.JSONHandler;
import com.peldedex.android.med.io.NotificationsHandler;
import com.peldedex.android.med.io.ReportsHandler;
import com.peldedex.android.med.io.SearchSuggestHandler;
import com.peldedex.android.med.io.ServicesHandler;
import com.peldedex.android.med.io.SubscriptionsHandler;
import com.peldedex.android.med.io.TagsHandler;
import com.peldedex.android.med.io.TargetsHandler;
import com.peldedex.android.med.io.TrxsHandler;
import com.peldedex.android.med.io.UsersHandler;
import com.peldedex.android.med.io.WidgetsHandler;
import com.peldedex.android.med.io.model.Report;
import com.peldedex.android.med.io.model.Service;
import com.peldedex.android.med.io.model.Subscription;
import com.peldedex.android.med.io.model.Tag;
import com.peldedex.android.med.io.model.Trx;
import com.peldedex.android.med.io.model.User;
import com.peldedex.android.med.provider.WalletContract;
import com.peldedex.android.med.sync.userdata.UserDataSyncHelperFactory;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.PrefUtils;
import com.peldedex.android.med.util.ReportsHelper;
import com.peldedex.android.med.util.ServicesHelper;
import com.peldedex.android.med.util.SubscriptionsHelper;
import com.peldedex.android.med.util.TagsHelper;
import com.peldedex.android.med.util.TimeUtils;
import com.peldedex.android.med.util.TrxsHelper;
import com.peldedex.android.med.util.UIUtils;
import com.peldedex.android.med.util.UsersHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

public class DatabaseHandler {
    /**
     * Messages are logged under SyncHelper's tag.
     */
    private static final String TAG = makeLogTag(SyncHelper.class);

    /**
     * Keys of the data sections that are synchronized with the remote database, in order.
     */
    private static String DATA_SYNC_KEYS_IN_ORDER[] = {
            "tags",
            "services",
            "subscriptions",
            "mobilemoney",
            "reports",
            "trxs",
            "users"
    };

    /**
     * Static, so one listener per key outlives instances and calls. listen adds an entry only when
     * the key is absent, and unlisten never removes entries, so the first listener made for a key,
     * with the Context it captured, is reused from then on.
     */
    private static HashMap<String, ChildEventListener> mChildEventListeners = new HashMap<>();

    private String DATA_KEYS_IN_ORDER[] = {
            "tags",
            "services",
            "subscriptions",
            "mobilemoney",
            "notifications",
            "trxs",
            "reports",
            "widgets",
            "assets",
            "targets",
            "users",
            "search_suggestions"
    };

    private Context mContext = null;

    /**
     * Only sync assigns these. applyData passes the tag handler's map, when one exists, to the
     * trxs, services and reports handlers.
     */
    private TagsHandler mTagsHandler = null;
    private TrxsHandler mTrxsHandler = null;
    private ServicesHandler mServicesHandler = null;
    private AssetsHandler mAssetsHandler = null;
    private TargetsHandler mTargetsHandler = null;
    private SubscriptionsHandler mSubscriptionsHandler = null;
    private NotificationsHandler mNotificationsHandler = null;
    private UsersHandler mUsersHandler = null;
    private WidgetsHandler mWidgetsHandler = null;
    private ReportsHandler mReportsHandler = null;
    private SearchSuggestHandler mSearchSuggestHandler = null;

    // Map of handlers for each type of data we might import
    HashMap<String, JSONHandler> mHandlerForKey = new HashMap<>();

    /**
     * Total operations applied by applyData on this instance, read through
     * getContentProviderOperationsDone.
     */
    private int mContentProviderOperationsDone = 0;

    public DatabaseHandler(Context context) {
        mContext = context;
    }

    /**
     * Populate the local table for the given key with the data in the snapshot.
     */
    private void applyData(final String key, JSONHandler handler, DataSnapshot dataSnapshot) throws IOException {

        LOGD(TAG, "Applying data");

        // No handler is registered for mobilemoney, so its snapshot returns here without writing;
        // sync's callback still stores its timestamp afterwards.
        if (handler == null) {
            return;
        }

        // check for a valid dataSnapshot
        try {
            // An empty snapshot writes nothing and skips the notification and timestamp below.
            if (!dataSnapshot.hasChildren()) {
                return;
            }

            LOGD(TAG, "dataSnapshot size: " + dataSnapshot.getChildrenCount());
            // The handler parses this key's whole snapshot before any operations are built.
            handler.process(dataSnapshot);

            // Each key's snapshot arrives in its own callback. The other handlers therefore get
            // whatever tag map the tags handler holds at the moment this key is applied.
            if (mTagsHandler != null) {

                // Set the tag map in all subjects so they know how to map tag IDs to tags
                if (mTrxsHandler != null)
                    mTrxsHandler.setTagMap(mTagsHandler.getTagMap());

                if (mServicesHandler != null)
                    mServicesHandler.setTagMap(mTagsHandler.getTagMap());

                if (mReportsHandler != null)
                    mReportsHandler.setTagMap(mTagsHandler.getTagMap());
            }

            {
                // Build the content provider operations for this type of data
                ArrayList<ContentProviderOperation> allOperations = new ArrayList<ContentProviderOperation>();
                LOGD(TAG, "Building content provider operations");
                // The batch holds only this key's operations; each key is applied in a separate
                // applyBatch call.
                handler.makeContentProviderOperations(allOperations);
                LOGD(TAG, "Content provider operations so far: " + allOperations.size());

                // Apply all content provider operations
                LOGD(TAG, "Total content provider operations: " + allOperations.size());
                LOGD(TAG, "Applying " + allOperations.size() + " content provider operations");
                try {
                    final int numOperations = allOperations.size();
                    // Zero operations skips applyBatch but still counts as success.
                    if (numOperations > 0) {
                        mContext.getContentResolver().applyBatch(
                                "com.peldedex.android.med", allOperations);
                    }
                    LOGD(TAG, "Successfully applied " + numOperations + " content provider operations");
                    mContentProviderOperationsDone += numOperations;
                } catch (RemoteException ex) {
                    LOGE(TAG, "RemoteException while applying content provider operations.");
                    // These unchecked wrappers are caught by the outer catch below and turned into
                    // an IOException.
                    throw new RuntimeException("Error executing content provider batch operation", ex);
                } catch (OperationApplicationException ex) {
                    LOGE(TAG, "OperationApplicationException while applying content provider operations.");
                    throw new RuntimeException("Error executing content provider batch operation", ex);
                }
            }

            // the transactions' search index is rebuilt from the rows just written
            mContext.getContentResolver().update(WalletContract.SearchIndex.CONTENT_URI, new ContentValues(), null, null);
            // notify the path for this key
            notifyPath(mContext, key);

            // Stores the current time from UIUtils for this key; the listener query in listen
            // starts at this stored value.
            setDataTimestamp(mContext, key, UIUtils.getCurrentTime(mContext));
            PrefUtils.markSyncAttemptedNow(mContext);

            LOGD(TAG, "Done applying data.");

        } catch (Exception e) {
            // Every failure in this method, including a provider failure, leaves as an
            // IOException. sync's callback logs it and starts the listener without storing a new
            // timestamp.
            LOGE(TAG, e.getMessage(), e);
            throw new IOException(e);
        }
    }

    public int getContentProviderOperationsDone() {
        return mContentProviderOperationsDone;
    }

    /**
     * Reads the per-key timestamp. When none is stored, the default is a fixed moment parsed from
     * the string, with 0L passed as TimeUtils' default.
     */
    public static long getDataTimestamp(Context context, final String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("data_timestamp_" + key, TimeUtils.timestampToMillis("Sat, 1 Jan 2017 00:00:00 GMT", 0L));
    }

    /**
     * Prefixing the preference with the key lets each data section track its own sync point apart
     * from the others.
     */
    public static void setDataTimestamp(Context context, final String key, long timestamp) {
        LOGD(TAG, "Setting data createTimestamp for " + key + " to: " + timestamp);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("data_timestamp_" + key, timestamp)
                .apply();
    }

    /**
     * Only the seven keys in DATA_SYNC_KEYS_IN_ORDER are cleared.
     */
    public static void resetDataTimestamp(Context context) {
        for (String key : DATA_SYNC_KEYS_IN_ORDER) {
            resetDataTimestamp(context, key);
        }
    }

    /**
     * With the entry removed, getDataTimestamp returns its default, so the next listen query
     * starts from that earlier point.
     */
    public static void resetDataTimestamp(Context context, final String key) {
        LOGD(TAG, "Resetting data createTimestamp for " + key + " to default (to invalidate our synced data)");
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("data_timestamp_" + key)
                .apply();
    }

    /**
     * A false flag runs a full one-time sync on a new instance, whose read callbacks then call
     * listen for their keys. A true flag only attaches listeners, each starting from its stored
     * timestamp.
     */
    public static void listen(Context context, boolean sync) {
        if (!sync) {
            DatabaseHandler handler = new DatabaseHandler(context);
            handler.sync();
        } else {

            for (String key : DATA_SYNC_KEYS_IN_ORDER) {
                listen(context, key);
            }
        }
    }

    /**
     * Does nothing when no user is signed in, because the query path is built from the current
     * uid.
     */
    private static void listen(final Context context, final String key) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            final String uid = user.getUid();
            // Read on every call, so each new query starts from the latest stored time even when
            // the listener object is older.
            final long dataTimestamp = getDataTimestamp(context, key);

            LOGD(TAG, "Fetching changes made by " + uid + " from " + dataTimestamp + " for " + key);

            // Created once per key; the key and context it uses are those of the first call.
            if (!mChildEventListeners.containsKey(key)) {
                mChildEventListeners.put(key, new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {

                        LOGD(TAG, "onChildAdded: " + key + " has new content "
                                + dataSnapshot.toString());
                        // Only the six keys with a helper are written. For mobilemoney no branch
                        // matches, yet the path is still notified and the timestamp advanced.
                        if ("tags".equals(key)) {
                            // insert/update tags
                            new TagsHelper(context).insertTag(dataSnapshot.getValue(Tag.class), false);
                        }

                        if ("services".equals(key)) {
                            // insert/update services
                            new ServicesHelper(context).insertService(dataSnapshot.getValue(Service.class), false);
                        }

                        if ("subscriptions".equals(key)) {
                            // insert/update subs
                            new SubscriptionsHelper(context).insertSub(dataSnapshot.getValue(Subscription.class), false, false);
                        }

                        if ("trxs".equals(key)) {
                            // insert/update trxs
                            new TrxsHelper(context).insertTrx(dataSnapshot.getValue(Trx.class), false, false);
                        }

                        if ("reports".equals(key)) {
                            // insert/update reports
                            new ReportsHelper(context).insertReport(dataSnapshot.getValue(Report.class), false, false);
                        }

                        if ("users".equals(key)) {
                            // insert/update users
                            new UsersHelper(context).insertUser(dataSnapshot.getValue(User.class), false, false);
                        }

                        // notify the path we know
                        notifyPath(context, key);
                        // Advancing the stored time means a query attached later starts from this
                        // point.
                        setDataTimestamp(context, key, UIUtils.getCurrentTime(context));

                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {

                        // Changes go through the same helper insert calls as additions, with the
                        // first boolean argument true instead of false.
                        if ("tags".equals(key)) {
                            // insert/update tags
                            new TagsHelper(context).insertTag(dataSnapshot.getValue(Tag.class), true);
                        }

                        if ("services".equals(key)) {
                            // insert/update services
                            new ServicesHelper(context).insertService(dataSnapshot.getValue(Service.class), true);
                        }

                        if ("subscriptions".equals(key)) {
                            // insert/update subs
                            new SubscriptionsHelper(context).insertSub(dataSnapshot.getValue(Subscription.class), true, false);
                        }

                        if ("trxs".equals(key)) {
                            // insert/update trxs
                            new TrxsHelper(context).insertTrx(dataSnapshot.getValue(Trx.class), true, false);
                        }

                        if ("reports".equals(key)) {
                            // insert/update reports
                            new ReportsHelper(context).insertReport(dataSnapshot.getValue(Report.class), true, false);
                        }

                        if ("users".equals(key)) {
                            // insert/update users
                            new UsersHelper(context).insertUser(dataSnapshot.getValue(User.class), true, false);
                        }

                        // notify the path we know
                        notifyPath(context, key);

                        setDataTimestamp(context, key,
                                UIUtils.getCurrentTime(context));

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        LOGD(TAG, "onChildRemoved: " + key + " has new content "
                                + dataSnapshot.toString());

                        // If getValue returns null, the resulting NullPointerException is only
                        // logged and the path is still notified. Unlike addition and change, a
                        // removal does not move the stored timestamp.
                        try {

                            // Reports are deleted by their report field, tags and services by tag,
                            // and the rest by id.
                            if ("tags".equals(key)) {
                                // delete tags
                                new TagsHelper(context).deleteTag(dataSnapshot.getValue(Tag.class).tag);
                            }

                            if ("services".equals(key)) {
                                // delete services
                                new ServicesHelper(context).deleteService(dataSnapshot.getValue(Service.class).tag);
                            }

                            if ("subscriptions".equals(key)) {
                                // delete subs
                                new SubscriptionsHelper(context).deleteSub(dataSnapshot.getValue(Subscription.class).id);
                            }

                            if ("trxs".equals(key)) {
                                // delete trxs
                                new TrxsHelper(context).deleteTrx(dataSnapshot.getValue(Trx.class).id);
                            }

                            if ("reports".equals(key)) {
                                // delete reports
                                new ReportsHelper(context).deleteReport(dataSnapshot.getValue(Report.class).report);
                            }

                            if ("users".equals(key)) {
                                // delete users
                                new UsersHelper(context).deleteUser(dataSnapshot.getValue(User.class).id);
                            }

                        } catch (NullPointerException e) {
                            LOGE(TAG, e.toString());
                        }


                        // notify the path we know
                        notifyPath(context, key);
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) {
                        // Moves are logged only; nothing is written locally.
                        LOGD(TAG, "onChildChanged: " + key + " has new content "
                                + dataSnapshot.toString());
                    }

                    // Cancellation is logged only; the listener stays in the map and is not
                    // attached again here.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Failed to read value
                        LOGE(TAG, "onCancelled: " + key + " error: " + databaseError.toString());
                    }
                });
            }

            // Children are sorted by updateTime, kept only from the stored timestamp onward, and
            // then cut to the last 100. For example, 250 matching children deliver only the 100
            // with the highest updateTime as additions. Each call registers the cached listener on
            // a new query.
            FirebaseDatabase.getInstance().getReference().child(uid).child(key)
                    .orderByChild("updateTime")
                    .startAt(dataTimestamp)
                    .limitToLast(100)
                    .addChildEventListener(mChildEventListeners.get(key));

        }
    }

    /**
     * Does nothing when no user is signed in, because the listener paths are built from the
     * current uid.
     */
    public static void unlisten() {

        // cleanup listeners
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String uid = user.getUid();
            for (String key : DATA_SYNC_KEYS_IN_ORDER) {
                if (mChildEventListeners.containsKey(key)) {
                    // The map entries are kept, so a later listen reuses the same listener
                    // objects.
                    FirebaseDatabase.getInstance().getReference().child(uid).child(key).removeEventListener(mChildEventListeners.get(key));
                }
            }
        }

    }

    /**
     * Handlers are created fresh on each call and kept in mHandlerForKey, where the asynchronous
     * read callbacks look them up by key.
     */
    public void sync() {

        LOGD(TAG, "sync for all data.");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {

            // Initialize the handlers
            mHandlerForKey.put("tags", mTagsHandler = new TagsHandler(mContext));
            // These puts replace any handler objects from an earlier sync on this instance.
            mHandlerForKey.put("services", mServicesHandler = new ServicesHandler(mContext));
            mHandlerForKey.put("reports", mReportsHandler = new ReportsHandler(mContext));
            mHandlerForKey.put("subscriptions", mSubscriptionsHandler = new SubscriptionsHandler(mContext));
            mHandlerForKey.put("trxs", mTrxsHandler = new TrxsHandler(mContext));
            mHandlerForKey.put("users", mUsersHandler = new UsersHandler(mContext));

            for (final String key : DATA_SYNC_KEYS_IN_ORDER) {

                // One single-value read per key. The callbacks are asynchronous, and each handles
                // only its own key.
                FirebaseDatabase.getInstance().getReference().child(user.getUid()).child(key)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                LOGD(TAG, key + " changed.");

                                // A non-empty snapshot is written locally. An empty one with local
                                // rows pushes those rows. An empty one with no local rows writes
                                // nothing but still stores the time and starts listening.
                                if (dataSnapshot.hasChildren()) {
                                    try {
                                        // A write failure reaches here as an IOException from
                                        // applyData.
                                        applyData(key, mHandlerForKey.get(key), dataSnapshot);
                                    } catch (IOException e) {
                                        LOGE(TAG, e.toString(), e);
                                        // The listener is still attached after a failure, so
                                        // changes keep arriving even though this snapshot was not
                                        // written.
                                        listen(mContext, key);
                                        return;
                                    }
                                } else if (PrefUtils.getDataCount(mContext, key) > 0) {

                                    // push local records to firebase
                                    LOGD(TAG, "No data found online. Pushing "
                                            + PrefUtils.getDataCount(mContext, key) + " local records of " + key + ".");
                                    // Clearing the timestamp and marking the key updated happen
                                    // before the push. The sync helper, built for the active
                                    // account and this key, runs with that state.
                                    resetDataTimestamp(mContext, key);
                                    PrefUtils.setDataUpdated(mContext, key, true);
                                    UserDataSyncHelperFactory.buildSyncHelper(mContext, AccountUtils.getActiveAccountName(mContext), key).sync();
                                }

                                // This runs on every branch except a failed apply, whose listener starts
                                // from the stored timestamp and so fetches the records again. After a
                                // push the stored timestamp is the current time, not the default.
                                setDataTimestamp(mContext, key, UIUtils.getCurrentTime(mContext));

                                // Listening starts only after this first read, so the query begins
                                // at the time just stored.
                                listen(mContext, key);

                            }

                            // A cancelled read is ignored: no timestamp is stored and no listener
                            // is attached for this key.
                            @Override
                            public void onCancelled(final DatabaseError error) {

                            }

                        });

            }
        }
    }

    /**
     * The data key itself is the path, so observers of BASE_CONTENT_URI plus that key are told to
     * reload.
     */
    private static void notifyPath(Context context, String path) {

        LOGD(TAG, "Notifying changes for " + path + " on Content Resolver.");

        context.getContentResolver().notifyChange(WalletContract.BASE_CONTENT_URI.buildUpon().appendPath(path).build(), null);

    }
}
