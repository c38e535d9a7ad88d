/*
 * Turns one or more JSON documents into content provider writes. The convenience applyData
 * registers a handler for each top-level JSON key and hands off to the map-based applyData. That
 * overload parses every document with processDataBody, which passes each recognized key's value to
 * its handler. Only after all documents are parsed does it ask the handlers, in DATA_KEYS_IN_ORDER
 * order, to add their operations to a single batch. That batch is applied in one applyBatch call,
 * then the search index is rebuilt and every top-level wallet path is notified. The handler fields
 * and mHandlerForKey are instance state, so getHandler returns the handlers from the most recent
 * applyData.
 */
package com.peldedex.android.med.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.peldedex.android.med.io.AssetsHandler;
import com.peldedex.android.med.io.DiagnosisHandler;
import com.peldedex.android.med.io.DoctorsHandler;
import com.peldedex.android.med.io.JSONHandler;
import com.peldedex.android.med.io.NotificationsHandler;
import com.peldedex.android.med.io.NutritionsHandler;
import com.peldedex.android.med.io.ReportsHandler;
import com.peldedex.android.med.io.SearchSuggestHandler;
import com.peldedex.android.med.io.ServicesHandler;
import com.peldedex.android.med.io.SymptomsHandler;
import com.peldedex.android.med.io.TagsHandler;
import com.peldedex.android.med.io.TargetsHandler;
import com.peldedex.android.med.io.TrxsHandler;
import com.peldedex.android.med.io.UsersHandler;
import com.peldedex.android.med.io.WidgetsHandler;
import com.peldedex.android.med.provider.WalletContract;
import com.turbomanage.httpclient.ConsoleRequestLogger;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.RequestLogger;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.LOGW;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

public class DataHandler {
    /**
     * The tag is built from SyncHelper, so these messages appear under the same tag as the sync
     * code.
     */
    private static final String TAG = makeLogTag(SyncHelper.class);

    /**
     * Keys in the JSON that identify sections of data that should be synchronized,
     * in the order their content provider operations are built.
     */
    private String DATA_KEYS_IN_ORDER[] = {
            "tags",
            "widgets",
            "reports",
            "trxs",
            "services",
            "assets",
            "targets",
            "notifications",
            "users",
            "search_suggestions"
    };

    /**
     * Used for every handler constructor, for the content resolver and for default shared
     * preferences.
     */
    private Context mContext = null;

    /**
     * Only the String[] applyData sets these fields. The map-based overload reads mTagsHandler and
     * mTrxsHandler but never assigns them, so a caller passing its own map gets the tag-map step
     * only if an earlier call filled these fields.
     */
    TagsHandler mTagsHandler = null;
    TrxsHandler mTrxsHandler = null;
    ServicesHandler mServicesHandler = null;
    AssetsHandler mAssetsHandler = null;
    TargetsHandler mTargetsHandler = null;
    NotificationsHandler mNotificationsHandler = null;
    UsersHandler mUsersHandler = null;
    WidgetsHandler mWidgetsHandler = null;
    ReportsHandler mReportsHandler = null;
    SymptomsHandler mSymptomsHandler = null;
    DoctorsHandler mDoctorsHandler = null;
    DiagnosisHandler mDiagnosisHandler = null;
    NutritionsHandler mNutritionsHandler = null;
    SearchSuggestHandler mSearchSuggestHandler = null;

    // Map of handlers for each type of data we might import
    HashMap<String, JSONHandler> mHandlerForKey = new HashMap<>();

    /**
     * Running total of operations applied across applyData calls on this instance. It is never
     * reset, and an empty batch adds zero.
     */
    private int mContentProviderOperationsDone = 0;

    /**
     * Keeps the default key order, so only the ten keys in DATA_KEYS_IN_ORDER can produce content
     * provider operations.
     */
    public DataHandler(Context context) {
        mContext = context;
    }

    /**
     * Replaces the build order with the caller's array (the reference itself is stored). That
     * array decides which handlers produce operations and in what sequence; a key missing from it
     * still has its JSON processed but writes nothing.
     */
    public DataHandler(Context context, String[] supportedDataKeys) {
        mContext = context;
        DATA_KEYS_IN_ORDER = supportedDataKeys;
    }

    /**
     * Returns null for a key with no registered handler, which includes every key before the first
     * applyData call.
     */
    public JSONHandler getHandler(String key) {
        return mHandlerForKey.get(key);
    }

    /**
     * Populate all the local tables with data by collecting all the JSON objects and processing
     * them in the correct order.
     */
    public void applyData(String[] jsonData, String timestamp, boolean skipProvider) throws IOException {

        // Initialize the handlers
        mHandlerForKey.put("tags", mTagsHandler = new TagsHandler(mContext));
        // Each put fills the typed field and registers the same handler under its JSON key. A
        // repeated call replaces all handlers with fresh objects.
        mHandlerForKey.put("trxs", mTrxsHandler = new TrxsHandler(mContext));
        mHandlerForKey.put("services", mServicesHandler = new ServicesHandler(mContext));
        mHandlerForKey.put("assets", mAssetsHandler = new AssetsHandler(mContext));
        mHandlerForKey.put("targets", mTargetsHandler = new TargetsHandler(mContext));
        mHandlerForKey.put("notifications", mNotificationsHandler = new NotificationsHandler(mContext));
        mHandlerForKey.put("users", mUsersHandler = new UsersHandler(mContext));
        mHandlerForKey.put("widgets", mWidgetsHandler = new WidgetsHandler(mContext));
        mHandlerForKey.put("reports", mReportsHandler = new ReportsHandler(mContext));
        // The symptoms, doctors, diagnosis and nutritions values are parsed by their handlers.
        // None of these keys is in the default DATA_KEYS_IN_ORDER, so with the one-argument
        // constructor they produce no operations.
        mHandlerForKey.put("symptoms", mSymptomsHandler = new SymptomsHandler(mContext));
        mHandlerForKey.put("doctors", mDoctorsHandler = new DoctorsHandler(mContext));
        mHandlerForKey.put("diagnosis", mDiagnosisHandler = new DiagnosisHandler(mContext));
        mHandlerForKey.put("nutritions", mNutritionsHandler = new NutritionsHandler(mContext));
        mHandlerForKey.put("search_suggestions", mSearchSuggestHandler = new SearchSuggestHandler(mContext));

        applyData(mHandlerForKey, jsonData, timestamp, skipProvider);

    }

    /**
     * Populate all the local tables with data by collecting all the JSON objects and processing
     * them in the correct order.
     *
     * @param handlers      Handlers for each type of data we might import
     * @param jsonData      Array of strings, each containing JSON data
     * @param timestamp     Timestamp of the data, used for logging
     * @param skipProvider  If true, only process the JSON and do not write to the content provider
     */
    public void applyData(HashMap<String, JSONHandler> handlers,
                          String[] jsonData, String timestamp, boolean skipProvider)
            throws IOException {

        LOGD(TAG, "Applying data from " + jsonData.length + " files, createTimestamp " + timestamp);
        // Replacing the instance map means getHandler afterwards returns the handlers used in this
        // run.
        mHandlerForKey = handlers;

        // Process the JSON objects
        LOGD(TAG, "Processing " + jsonData.length + " JSON objects.");
        // Every document is processed before any operation is built. For example, two documents
        // that each carry "tags" are both passed to the same TagsHandler instance before it builds
        // its operations.
        for (int i = 0; i < jsonData.length; i++) {
            LOGD(TAG, "Processing json object #" + (i + 1) + " of " + jsonData.length);
            // A document the reader cannot parse lets the error escape applyData, so later
            // documents are not processed and nothing is written.
            processDataBody(handlers, jsonData[i]);
        }

        // Set the tag map in all subjects so they know how to map tag IDs to tags

        if (mTagsHandler != null) {
            // The transactions handler gets the tag map after every document is parsed and before
            // the build loop below, so it sees tags from all documents.
            mTrxsHandler.setTagMap(mTagsHandler.getTagMap());
        }

        // With skipProvider true the handlers keep their parsed state, but nothing is written, the
        // search index is untouched and no change is notified.
        if (!skipProvider) {
            // Build the content provider operations for each type of data supported
            ArrayList<ContentProviderOperation> allOperations = new ArrayList<ContentProviderOperation>();
            // Order matters because every operation goes into one batch. Tags come first, so their
            // operations run before those of later keys in the same batch.
            for (String key : DATA_KEYS_IN_ORDER) {
                LOGD(TAG, "Building content provider operations for: " + key);
                if (handlers.containsKey(key)) {
                    handlers.get(key).makeContentProviderOperations(allOperations);
                }
                LOGD(TAG, "Content provider operations so far: " + allOperations.size());
            }

            // Apply all content provider operations
            LOGD(TAG, "Total content provider operations: " + allOperations.size());
            LOGD(TAG, "Applying " + allOperations.size() + " content provider operations.");
            try {
                final int numOperations = allOperations.size();
                // An empty list skips applyBatch entirely, yet success is still logged and zero is
                // added to the total.
                if (numOperations > 0) {
                    mContext.getContentResolver().applyBatch(
                            "com.peldedex.android.med", allOperations);
                }
                LOGD(TAG, "Successfully applied " + numOperations + " content provider operations.");
                mContentProviderOperationsDone += numOperations;
            } catch (RemoteException ex) {
                LOGE(TAG, "RemoteException while applying content provider operations.");
                // Both provider failures are rethrown unchecked, so callers see a RuntimeException
                // rather than the declared IOException. The search-index update and notifications
                // below do not run.
                throw new RuntimeException("Error executing content provider batch operation", ex);
            } catch (OperationApplicationException ex) {
                LOGE(TAG, "OperationApplicationException while applying content provider operations.");
                throw new RuntimeException("Error executing content provider batch operation", ex);
            }

            // notify all top-level paths we know
            LOGD(TAG, "Notifying changes on all top-amount paths on Content Resolver.");
            ContentResolver resolver = mContext.getContentResolver();
            // the transactions' search index is rebuilt from the rows just written
            resolver.update(WalletContract.SearchIndex.CONTENT_URI, new ContentValues(), null, null);
            // One notification per top-level path tells observers of each content URI to reload,
            // since the batch may have touched any of them.
            for (String path : WalletContract.TOP_LEVEL_PATHS) {
                resolver.notifyChange(WalletContract.BASE_CONTENT_URI.buildUpon().appendPath(path).build(), null);
            }
            LOGD(TAG, "Done applying data.");
        }
    }

    /**
     * Use a JsonReader to parse the JSON and run each handler on its relevant subsection.
     */
    private void processDataBody(HashMap<String, JSONHandler> handlers, String jsonSnippet)
            throws IOException {
        // Lenient mode accepts JSON that strict parsing would reject. The top level must still be
        // an object, and each of its names selects a handler.
        JsonReader reader = new JsonReader(new StringReader(jsonSnippet));
        JsonParser parser = new JsonParser();
        try {
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (handlers.containsKey(key)) {
                    try {
                        // parser.parse(reader) consumes this key's whole value as one JsonElement.
                        // A failure while processing it is logged, and the loop goes on to the
                        // next name.
                        handlers.get(key).process(parser.parse(reader));
                    } catch (Exception e) {
                        LOGE(TAG, e.toString(), e);
                    }
                } else {
                    LOGW(TAG, "Skipping unknown key in data json: " + key);
                    // Unknown values must still be consumed; otherwise the next nextName call
                    // would land on a value instead of a name.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } finally {
            // Closing in finally releases the reader whether the loop ends normally or a parse
            // error escapes.
            reader.close();
        }
    }

    /**
     * Stores one global timestamp under data_timestamp. apply() updates memory at once and writes
     * to disk in the background.
     */
    public void setDataTimestamp(long timestamp) {
        LOGD(TAG, "Setting data createTimestamp to: " + timestamp);
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putLong("data_timestamp", timestamp)
                .apply();
    }

    /**
     * Removing the entry makes any later read of data_timestamp fall back to its default.
     */
    public static void resetDataTimestamp(Context context) {
        LOGD(TAG, "Resetting data createTimestamp to default (to invalidate our synced data)");
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("data_timestamp")
                .apply();
    }

    // Request logger that logs nothing
    private RequestLogger mQuietLogger = new ConsoleRequestLogger() {
        // Both overrides have empty bodies, so a client using this logger records neither requests
        // nor responses.
        @Override
        public void logRequest(HttpURLConnection uc, Object content) throws IOException {
        }

        @Override
        public void logResponse(HttpResponse res) {
        }
    };
}
