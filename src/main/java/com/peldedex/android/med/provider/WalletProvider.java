/*
 * Serves the app's SQLite data to content resolvers by turning each request URI into an integer
 * code with the static matcher and switching on that code in every public method. Reads go through
 * buildExpandedSelection, which adds joins, grouping and per-account conditions, plus optional tag
 * filters taken from the URI's filter and categories parameters. Updates and deletes use the
 * single-table buildSimpleSelection instead, while inserts write straight into the named table.
 * Many paths scope rows to the account from getCurrentAccountName. Writes notify observers unless
 * the URI marks a sync-adapter caller, applyBatch runs a list of operations in one transaction,
 * and deleting the base URI closes, removes and re-creates the database through the shared
 * mOpenHelper.
 */
package com.peldedex.android.med.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.SelectionBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every public entry point consults the same static matcher, so a new path must be registered in
 * buildUriMatcher and handled in each switch that should accept it; an unmatched URI ends in
 * UnsupportedOperationException everywhere except the base-URI delete.
 */
public class WalletProvider extends ContentProvider {
    /**
     * Log tag shared by every LogUtils call and by the isLoggable check in query.
     */
    private static final String TAG = LogUtils.makeLogTag(WalletProvider.class);

    /**
     * Created in onCreate and replaced by deleteDatabase, so each method fetches its database from
     * this field at call time instead of holding one across calls.
     */
    private WalletDatabase mOpenHelper;

    /**
     * Built once when the class loads; the match codes declared below are compile-time constants,
     * so their values are already in place when buildUriMatcher runs.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Match codes returned by sUriMatcher. The numbers mean nothing beyond identity, but they must
     * stay distinct: a duplicate would either fail to compile in a switch holding both or make two
     * paths indistinguishable.
     */
    private static final int COUNTRIES = 300;
    private static final int COUNTRIES_ID = 301;
    private static final int COUNTRIES_ID_TRXS = 302;

    private static final int TRXS = 400;
    private static final int TRXS_SEARCH = 401;
    private static final int TRXS_AT = 402;
    private static final int TRXS_ID = 403;
    private static final int TRXS_ID_TAGS = 404;
    private static final int TRXS_FILTER_COUNTRY = 405;
    private static final int TRXS_COUNTER = 406;
    
    private static final int SERVICES = 1200;
    /**
     * Served only by query, which merges service tags with transaction search hits; insert has no
     * case for it and the other methods throw on it.
     */
    private static final int SEARCH_SERVICES_TRXS = 802;
    private static final int SERVICES_ID = 1201;
    private static final int SERVICES_ID_TAGS = 1202;
    /**
     * Code for the top-level my_services path; MY_SERVICES_ADDED belongs to the different
     * services/my_services path.
     */
    private static final int MY_SERVICES = 600;
    private static final int MY_SERVICES_ADDED = 1203;
    private static final int MY_SERVICES_NOT_ADDED = 1204;
    
    private static final int CARTS = 1300;
    private static final int CARTS_ID = 1301;
    private static final int CARTS_SERVICES = 1302;
    
    private static final int TAGS = 200;
    private static final int TAGS_ID = 201;
    private static final int TAGS_ID_TAGS = 202;
    
    private static final int SEARCH_SUGGEST = 800;
    private static final int SEARCH_INDEX = 801;

    private static final int FEEDBACK = 1002;
    private static final int FEEDBACK_ID = 1003;
    
    private static final int USERS = 1101;
    private static final int USERS_ID = 1102;
    private static final int USERS_ID_TAGS = 1107;
    
    private static final int TARGETS = 1400;
    private static final int TARGETS_ID = 1401;
    private static final int TARGETS_ID_TAGS = 1402;
    
    private static final int WIDGETS = 1500;
    private static final int WIDGETS_ID = 1501;
    
    private static final int REPORTS = 1600;
    private static final int REPORTS_ID = 1601;
    private static final int REPORTS_ID_TAGS = 1602;
    
    private static final int SUBSCRIPTIONS = 1700;
    private static final int SUBSCRIPTIONS_ID = 1701;
    private static final int SUBSCRIPTIONS_ID_TAGS = 1702;
    
    private static final int MOBILEMONEY = 1800;
    private static final int MOBILEMONEY_ID = 1801;
    private static final int MOBILEMONEY_ID_TAGS = 1802;
    
    private static final int NOTIFICATIONS = 1901;
    private static final int NOTIFICATIONS_ID = 1902;
    private static final int NOTIFICATIONS_ID_TAGS = 1907;

    /**
     * Registers every path pattern under one authority. A * segment matches any single segment,
     * and among sibling patterns the first registered one that fits wins, so literal segments are
     * added before a wildcard at the same position.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // URIs whose authority differs from this string match nothing and fall to the default
        // branches.
        final String authority = "com.peldedex.android.med";

//      tag related section
        matcher.addURI(authority, "tags", TAGS);
        // Example: tags/abc gives TAGS_ID and tags/abc/tags gives TAGS_ID_TAGS; the id is read
        // back from the path by the WalletContract helpers.
        matcher.addURI(authority, "tags/*", TAGS_ID); // tag id
        matcher.addURI(authority, "tags/*/tags", TAGS_ID_TAGS); // tag id

//      services related section
        matcher.addURI(authority, "services", SERVICES);
        matcher.addURI(authority, "services/my_services", MY_SERVICES_ADDED);
        matcher.addURI(authority, "services/unadded", MY_SERVICES_NOT_ADDED);
        matcher.addURI(authority, "services/*", SERVICES_ID); // service id
        matcher.addURI(authority, "services/*/tags", SERVICES_ID_TAGS); // service id
        
//        Cart related section
        matcher.addURI(authority, "carts", CARTS);
        matcher.addURI(authority, "carts/*", CARTS_ID); // cart id
        // The cart id is path segment 1, which buildSimpleSelection and buildExpandedSelection
        // read directly from getPathSegments for the cart codes.
        matcher.addURI(authority, "carts/*/service", CARTS_SERVICES); // cart id

//      country related section
        matcher.addURI(authority, "countries", COUNTRIES);
        matcher.addURI(authority, "countries/*", COUNTRIES_ID); // country id
        matcher.addURI(authority, "countries/*/trxs", COUNTRIES_ID_TRXS); // country id

//      Trx related section
        matcher.addURI(authority, "trxs", TRXS);
        matcher.addURI(authority, "trxs/search/*", TRXS_SEARCH); // query
        matcher.addURI(authority, "trxs/at/*", TRXS_AT); // time
        matcher.addURI(authority, "trxs/country/*/after/*", TRXS_FILTER_COUNTRY); // country + time
        matcher.addURI(authority, "trxs/counter", TRXS_COUNTER);
        matcher.addURI(authority, "trxs/*", TRXS_ID); // trxid
        matcher.addURI(authority, "trxs/*/tags", TRXS_ID_TAGS); // trxid

//      services navigation related section
        matcher.addURI(authority, "my_services", MY_SERVICES);
//        searchSuggestions
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Matched only by update, where it rebuilds the transaction search index; query, insert
        // and delete have no case for it.
        matcher.addURI(authority, "search_index", SEARCH_INDEX);

        matcher.addURI(authority, "search_services_trxs", SEARCH_SERVICES_TRXS);

//      feedback related section
        matcher.addURI(authority, "feedback/*", FEEDBACK_ID); // trxid
        matcher.addURI(authority, "feedback*",FEEDBACK);
        // The bare collection code serves reads and deletes; inserts go through feedback/<trx id>,
        // the only feedback code insert handles.
        matcher.addURI(authority, "feedback",FEEDBACK);
        
//      target related section
        matcher.addURI(authority, "targets", TARGETS);
        matcher.addURI(authority, "targets/*", TARGETS_ID); // id
        matcher.addURI(authority, "targets/*/tags", TARGETS_ID_TAGS); // id
        
//      notification related section
        matcher.addURI(authority, "notifications", NOTIFICATIONS);
        matcher.addURI(authority, "notifications/*", NOTIFICATIONS_ID); // id
        matcher.addURI(authority, "notifications/*/tags", NOTIFICATIONS_ID_TAGS); // id
        
//      user related section
        matcher.addURI(authority, "users", USERS);
        matcher.addURI(authority, "users/*", USERS_ID); // id
        matcher.addURI(authority, "users/*/tags", USERS_ID_TAGS); // id
        
//      widget related section
        matcher.addURI(authority, "widgets", WIDGETS);
        matcher.addURI(authority, "widgets/*", WIDGETS_ID); // id
        
//      report related section
        matcher.addURI(authority, "reports", REPORTS);
        matcher.addURI(authority, "reports/*", REPORTS_ID); // id
        matcher.addURI(authority, "reports/*/tags", REPORTS_ID_TAGS); // id
        
//      subscription related section
        matcher.addURI(authority, "subscriptions", SUBSCRIPTIONS);
        matcher.addURI(authority, "subscriptions/*", SUBSCRIPTIONS_ID); // id
        matcher.addURI(authority, "subscriptions/*/tags", SUBSCRIPTIONS_ID_TAGS); // id

//      mobilemoney related section
        matcher.addURI(authority, "mobilemoney", MOBILEMONEY);
        matcher.addURI(authority, "mobilemoney/*", MOBILEMONEY_ID); // id
        matcher.addURI(authority, "mobilemoney/*/tags", MOBILEMONEY_ID_TAGS); // id

        return matcher;
    }

    /**
     * Only constructs the helper and reports success; query and the write methods ask it for a
     * database on every call.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new WalletDatabase(getContext());
        return true;
    }

    /**
     * Deletes the SQLite database file from the app's private storage.
     */
    private void deleteDatabase() {
        // close the database
        mOpenHelper.close();
        // delete the database file
        WalletDatabase.deleteDatabase(getContext());
        // re-create the database
        mOpenHelper = new WalletDatabase(getContext());
    }

    /**
     * Returns a MIME type string chosen by match code. Codes without a case here, namely the three
     * search codes, the counter and the report codes, fall to the default and throw, as does any
     * unmatched URI.
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);

        switch (match) {

            case TAGS:
                return "vnd.android.cursor.dir/vnd.med.id";
            case TAGS_ID:
                return "vnd.android.cursor.dir/vnd.med.id";
            case TAGS_ID_TAGS:
                return "vnd.android.cursor.dir/vnd.med.id";

            case TRXS:
                return "vnd.android.cursor.dir/vnd.med.trx";
            case TRXS_SEARCH:
                return "vnd.android.cursor.dir/vnd.med.trx";
            case TRXS_AT:
                return "vnd.android.cursor.dir/vnd.med.trx";
            case TRXS_FILTER_COUNTRY:
                return "vnd.android.cursor.dir/vnd.med.trx";
            case TRXS_ID:
                return "vnd.android.cursor.item/vnd.med.trx";
            case TRXS_ID_TAGS:
                return "vnd.android.cursor.dir/vnd.med.id";

            case SERVICES:
                return "vnd.android.cursor.dir/vnd.med.services";
            case SERVICES_ID:
                return "vnd.android.cursor.item/vnd.med.services";
            case SERVICES_ID_TAGS:
                return "vnd.android.cursor.dir/vnd.med.id";
            case MY_SERVICES_ADDED:
                return "vnd.android.cursor.dir/vnd.med.services";
            case MY_SERVICES_NOT_ADDED:
                return "vnd.android.cursor.dir/vnd.med.services";
                
            case CARTS:
                return "vnd.android.cursor.dir/vnd.med.cart";
            case CARTS_ID:
                return "vnd.android.cursor.item/vnd.med.cart";
            case CARTS_SERVICES:
                return "vnd.android.cursor.dir/vnd.med.cart";

            case COUNTRIES:
                return "vnd.android.cursor.dir/vnd.med.country";
            case COUNTRIES_ID:
                return "vnd.android.cursor.item/vnd.med.country";
            case COUNTRIES_ID_TRXS:
                return "vnd.android.cursor.dir/vnd.med.trx";

            case MY_SERVICES :
                return "vnd.android.cursor.dir/vnd.med.myservices";

            case FEEDBACK :
                return "vnd.android.cursor.dir/vnd.med.trx_feedback";
            case FEEDBACK_ID :
                return "vnd.android.cursor.item/vnd.med.trx_feedback";
                
            case USERS :
                return "vnd.android.cursor.dir/vnd.med.user";
            case USERS_ID :
                return "vnd.android.cursor.dir/vnd.med.user";
            case USERS_ID_TAGS:
                return "vnd.android.cursor.dir/vnd.med.id";
                
            case WIDGETS :
                return "vnd.android.cursor.dir/vnd.med.widget";
            case WIDGETS_ID :
                return "vnd.android.cursor.item/vnd.med.widget";
                
            case TARGETS :
                return "vnd.android.cursor.dir/vnd.med.target";
            case TARGETS_ID :
                return "vnd.android.cursor.item/vnd.med.target";
            case TARGETS_ID_TAGS:
                return "vnd.android.cursor.dir/vnd.med.id";
                
            case SUBSCRIPTIONS : 
                return "vnd.android.cursor.dir/vnd.med.sub";
            case SUBSCRIPTIONS_ID : 
                return "vnd.android.cursor.item/vnd.med.sub";
            case SUBSCRIPTIONS_ID_TAGS : 
                return "vnd.android.cursor.item/vnd.med.id";

            case MOBILEMONEY : 
                return "vnd.android.cursor.dir/vnd.med.mobilemoney";
            case MOBILEMONEY_ID : 
                return "vnd.android.cursor.item/vnd.med.mobilemoney";
            case MOBILEMONEY_ID_TAGS : 
                return "vnd.android.cursor.item/vnd.med.id";

            case NOTIFICATIONS : 
                return "vnd.android.cursor.dir/vnd.med.notification";
            case NOTIFICATIONS_ID : 
                return "vnd.android.cursor.dir/vnd.med.notification";
            case NOTIFICATIONS_ID_TAGS : 
                return "vnd.android.cursor.dir/vnd.med.id";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);

        }
    }

    /**
     * Builds the placeholder list for an SQL IN clause: count 3 gives (?,?,?), count 1 gives (?),
     * and any count below 1 gives (). The number of ? marks must equal the number of arguments
     * bound with it.
     */
    private String makeQuestionMarkTuple(int count) {
        if (count < 1) {
            return "()";
        }

        StringBuilder builder = new StringBuilder();

        builder.append("(?");
        for (int i = 1; i < count; i++) {
            builder.append(",?");
        }
        builder.append(")");

        return builder.toString();
    }

    /**
     * Adds a tag filter when the request carries both filter and categories parameters. The tags
     * are bound as arguments; only the categories count, parsed to an int, is concatenated into
     * the HAVING text. The HAVING clause depends on the GROUP BY that buildExpandedSelection set
     * for the same match code, so COUNT tallies the matching joined rows per group.
     */
    private void addTagsFilter(SelectionBuilder selectionBuilder, String filterTags, String tagCategories, int match) {
        // split drops trailing empty strings, so only a value made entirely of commas, such as ,,,
        // yields zero tags; a,b yields two tags and a,,b yields three, one of them empty.
        String[] tags = filterTags.split(",");
        if (tags.length == 0) {
            return;
        }

        // A single tag needs no count threshold. The TAGS code filters on the tag_tag_id column,
        // while every other code filters on tag_id.
        if (tags.length == 1) {
            LogUtils.LOGD(TAG,"Match: "+match);
            switch (match) {
                case TAGS:
                    selectionBuilder.where("tag_tag_id=?", tags[0]);
                    break;
                default:
                    selectionBuilder.where("tag_id=?", tags[0]);
            }
            LogUtils.LOGD(TAG, "Selection: " + selectionBuilder.getSelection() + ", " + filterTags);
        } else {

            // minimum number of matched tags a row needs
            int categories = 1;

            // isDigitsOnly rejects signs and letters, so -1 or 2x keeps the default of 1; an
            // all-digit value too large for int, such as 99999999999, makes parseInt throw, is
            // logged, and also leaves 1.
            if (tagCategories != null && TextUtils.isDigitsOnly(tagCategories)) {
                try {
                    categories = Integer.parseInt(tagCategories);
                    LogUtils.LOGD(TAG, "Categories being used " + categories);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, "exception parsing categories ", e);
                }
            }

            // Example: filter a,b,c with categories 2 on the trx list gives tag_id IN (?,?,?)
            // bound to a, b and c and HAVING COUNT(trxs.trx_id) >= 2, so a trx joined to tags a
            // and c passes while one joined only to b does not.
            String placeHolder = makeQuestionMarkTuple(tags.length);
            switch (match) {
                case TAGS:
                    // For TAGS the groups are tags.tag_id, so the count is how many of the listed
                    // tag_tag_id values a tag is linked to.
                    selectionBuilder.where("tag_tag_id IN " + placeHolder, tags);
                    selectionBuilder.having("COUNT(tags.tag_id) >= " + categories);
                    break;
                default:
                    selectionBuilder.where("tag_id IN " + placeHolder, tags);
                    selectionBuilder.having("COUNT(trxs.trx_id) >= " + categories);
            }

        }
    }

    /**
     * Used when only filter is given: every listed tag must be present, since the threshold is the
     * number of tags rather than a categories value. Example: a,b,c requires COUNT(trxs.trx_id) >=
     * 3, so a trx with tags a and c is excluded here although the categories form with 2 would
     * keep it. A single tag always filters on tag_id, whatever the match code.
     */
    private void addTagsFilter(SelectionBuilder selectionBuilder, String filterTags) {
        String[] tags = filterTags.split(",");
        if (tags.length == 0) {
            LogUtils.LOGD(TAG, selectionBuilder.toString());
            return;
        }

        if (tags.length == 1) {
            selectionBuilder.where("tag_id=?", tags[0]);
        } else {
            String placeHolder = makeQuestionMarkTuple(tags.length);
            selectionBuilder.where("tag_id IN " + placeHolder, tags);
            // rows must carry every requested tag
            selectionBuilder.having("COUNT(trxs.trx_id) >= " + tags.length);
        }
    }

    /**
     * Three paths: SEARCH_SUGGEST and SEARCH_SERVICES_TRXS build their own cursors, and every
     * other code goes through buildExpandedSelection, the optional tag filters and the caller's
     * selection. In the default path an SQL error is logged and null is returned instead of
     * thrown; unknown codes still throw from buildExpandedSelection, which runs outside the try.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // filter is a comma-separated list compared against tag ids and categories an optional
        // minimum match count; both come from the URI query string, not from selection.
        final String filterTags = uri.getQueryParameter("filter");
        final String tagCategories = uri.getQueryParameter("categories");
        final int match = sUriMatcher.match(uri);

        // Guarded so the string concatenation only runs when verbose logging is enabled for TAG.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            LogUtils.LOGV(TAG, "uri=" + uri + " match=" + match + " proj=" + Arrays.toString(projection) +
                    " selection=" + selection + " args=" + Arrays.toString(selectionArgs) + ")");
        }

        switch (match) {

            // The caller's selectionArgs array is changed in place, and a null or empty array
            // makes this step throw before any query runs.
            case SEARCH_SUGGEST: {
                SelectionBuilder builder = new SelectionBuilder();

                // prefix match on the typed text
                selectionArgs[0] = selectionArgs[0] + "%";

                builder.table("search_suggest");
                builder.where(selection, selectionArgs);
                builder.map(SearchManager.SUGGEST_COLUMN_QUERY, SearchManager.SUGGEST_COLUMN_TEXT_1);

                String limit = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);

                // Results come out sorted case-insensitively by the text-1 column, limited by
                // whatever limit value the search framework placed in the URI.
                return builder.query(db, false,
                        new String[]{
                                BaseColumns._ID,
                                SearchManager.SUGGEST_COLUMN_TEXT_1,
                                SearchManager.SUGGEST_COLUMN_QUERY
                        },
                        SearchManager.SUGGEST_COLUMN_TEXT_1 + " COLLATE NOCASE ASC",
                        limit);
            }
            case SEARCH_SERVICES_TRXS: {
//                first element of the list argument should be of the query text
//                second element of the list argument should be of the service the trx belongs to

                Cursor trxsCursor = null;
                // With no arguments the result is an empty merged cursor with the standard
                // columns, never null.
                if (selectionArgs != null && selectionArgs.length != 0) {
                    // A null query text becomes empty here, but the transaction search below is
                    // skipped entirely when the first argument is null; an absent or null second
                    // argument becomes an empty service id.
                    final String queryText = selectionArgs[0] == null?"":selectionArgs[0];
                    final String serviceId = selectionArgs.length>1&&selectionArgs[1] != null?selectionArgs[1]:"";

                    // Re-enters this method with the tags URI to fetch the SERVICE-category tag
                    // rows for the given id; the projection must supply four columns in order,
                    // because createMergedSearchCursor reads a long at position 0 and strings at
                    // positions 1 to 3.
                    Cursor serviceCursor = query(WalletContract.Tags.CONTENT_URI,
                            WalletContract.SearchServicesTrxs.SERVICE_TAG_PROJECTION,
                            "tag_category= ? and tags.tag_id = ?",
                            new String[]{
                                    "SERVICE",
                                    serviceId
                            },
                            "tag_name ASC");

//                    build the trx match query
                    if (selectionArgs[0] != null) {
                        // Runs the full-text search through the trxs/search URI;
                        // createMergedSearchCursor reads positions 0 to 2 of its projection. Rows
                        // are ordered by grouping order, then newest first, with the trx id as the
                        // final tie-breaker.
                        trxsCursor = query(
                                WalletContract.Trxs.buildSearchUri(getContext(),queryText),
                                WalletContract.SearchServicesTrxs.SEARCH_TRXS_PROJECTION,
                                null, null, "trx_grouping_order ASC,trx_created DESC,trxs.trx_id DESC");
                    }

                    // The merged cursor holds copies of the values, so both source cursors can be
                    // closed before it is returned.
                    Cursor matchCursor = createMergedSearchCursor(serviceCursor, trxsCursor);
                    if (serviceCursor != null) {
                        serviceCursor.close();
                    }
                    if (trxsCursor != null) {
                        trxsCursor.close();
                    }
                    return matchCursor;
                } else {
                    return createMergedSearchCursor(null, null);
                }
            }
            default: {
                Cursor cursor = null;
                // Built before the filters so their WHERE and HAVING pieces combine with the joins
                // and grouping chosen for this code.
                SelectionBuilder builder = buildExpandedSelection(uri, match);

//                add some selection criteria
                if(!TextUtils.isEmpty(filterTags)&&!TextUtils.isEmpty(tagCategories)) {
                    // Both parameters present: threshold from categories. Filter alone: every tag
                    // required. No filter: no tag conditions, and a categories value on its own is
                    // ignored.
                    addTagsFilter(builder,filterTags, tagCategories, match);
                }else if(!TextUtils.isEmpty(filterTags)) {
                    addTagsFilter(builder,filterTags);
                }

                // Any non-empty distinct parameter turns DISTINCT on, so ?distinct=1 and
                // ?distinct=false both enable it.
                boolean distinct = !TextUtils.isEmpty(uri.getQueryParameter("distinct"));

                // The caller's selection is added last; an error in the built SQL or in that
                // selection is logged and leaves cursor null.
                try {
                    cursor = builder.where(selection, selectionArgs).query(db, distinct, projection, sortOrder, null);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e.getMessage(), e);
                }
                Context context = getContext();
                // Registering the request URI lets later notifyChange calls on it reach observers
                // of this cursor; a null cursor or absent context skips the step.
                if (null != context && null != cursor) {
                    cursor.setNotificationUri(context.getContentResolver(), uri);
                }
                return cursor;
            }
        }
    }

    /**
     * Copies service rows first, then transaction rows, into one MatrixCursor with the
     * DEFAULT_PROJECTION columns. Each row has five values, which must equal that projection's
     * column count or addRow throws, and the fourth value marks the source, 1 for a service and 0
     * for a transaction. Example: 2 service rows and 3 trx rows give capacity 5, services at
     * positions 0 and 1 and trxs at 2 to 4.
     */
    private Cursor createMergedSearchCursor(Cursor servicesCursor, Cursor trxsCursor) {
        final int capacity = (servicesCursor == null ? 0 : servicesCursor.getCount()) +
                (trxsCursor == null ? 0 : trxsCursor.getCount());
        MatrixCursor cursor = new MatrixCursor(WalletContract.SearchServicesTrxs.DEFAULT_PROJECTION, capacity);

        if (servicesCursor != null) {
            if (servicesCursor.moveToFirst()) {
                do {
                    // The service text is wrapped in braces, the same delimiters the trx search
                    // snippet places around matched text; a null text becomes {null} through
                    // string concatenation.
                    cursor.addRow(new Object[]{
                            servicesCursor.getLong(0),
                            servicesCursor.getString(1),
                            '{'+servicesCursor.getString(2)+'}',
                            1,
                            servicesCursor.getString(3)
                    });
                } while (servicesCursor.moveToNext());
            }
        }

        if (trxsCursor != null) {
            if (trxsCursor.moveToFirst()) {
                do {
                    // Trx rows carry no fifth value, so that column is null for them.
                    cursor.addRow(new Object[]{
                            trxsCursor.getLong(0),
                            trxsCursor.getString(1),
                            trxsCursor.getString(2),
                            0,
                            null
                    });
                } while (trxsCursor.moveToNext());
            }
        }

        return cursor;
    }
    
    /**
     * Each case writes one row with insertOrThrow, so a constraint violation reaches the caller as
     * an exception instead of a -1 row id, then notifies and returns a URI built from the id
     * column in values rather than from the SQLite row id. values must be non-null, since its
     * toString feeds the log line.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Unquoted name, used only for the log line.
        final String accountName = getCurrentAccountName(uri,false);
        LogUtils.LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString()
                + ", account=" + accountName + ")");

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        WalletContract.hasCallerIsSyncAdapterParameter(uri);

        switch (match) {
            case TAGS: {
                db.insertOrThrow("tags", null, values);
                notifyChange(uri);
                return WalletContract.Tags.buildTagUri(values.getAsString("tag_id"));
            }
            case TAGS_ID_TAGS: {
                db.insertOrThrow("tag_tags", null, values);
                notifyChange(uri);
                return WalletContract.Tags.buildTagUri(values.getAsString("tag_id"));
            }
            case COUNTRIES: {
                db.insertOrThrow("countries", null, values);
                notifyChange(uri);
                return WalletContract.Countries.buildCountryUri(values.getAsString("country_id"));
            }
            case TRXS: {
                // account_name is overwritten with the quoted current account, replacing any value
                // the caller supplied; MY_SERVICES, REPORTS, SUBSCRIPTIONS and MOBILEMONEY do the
                // same.
                values.put("account_name",getCurrentAccountName(uri,true));
                db.insertOrThrow("trxs", null, values);
                notifyChange(uri);
                return WalletContract.Trxs.buildTrxUri(getContext(),
                        values.getAsString("trx_id"));
            }
            case TRXS_ID_TAGS: {
                db.insertOrThrow("trxs_tags", null, values);
                notifyChange(uri);
                return WalletContract.Tags.buildTagUri(values.getAsString("tag_id"));
            }
            case MY_SERVICES: {
                values.put("account_name",getCurrentAccountName(uri,true));
                db.insertOrThrow("myservices", null, values);
                notifyChange(uri);
                return WalletContract.Services.buildServiceUri(getContext(),
                        values.getAsString("service_id"));
            }
            case SEARCH_SUGGEST: {
                db.insertOrThrow("search_suggest", null, values);
                notifyChange(uri);
                return WalletContract.SearchSuggest.CONTENT_URI;
            }
            // Feedback rows are inserted through the item path; the returned URI is built from the
            // trx_id in values, not from the path.
            case FEEDBACK_ID: {
                db.insertOrThrow("feedback", null, values);
                notifyChange(uri);
                return WalletContract.Feedback.buildFeedbackUri(values
                        .getAsString("trx_id"));
            }
            case USERS: {
                db.insertOrThrow("users", null, values);
                notifyChange(uri);
                return WalletContract.Users.buildUserUri(values
                        .getAsString("user_id"));
            }
            case USERS_ID_TAGS: {
                db.insertOrThrow("users_tags", null, values);
                notifyChange(uri);
                return WalletContract.Tags.buildTagUri(values.getAsString("tag_id"));
            }
            // Unlike the account-scoped tables above, services receives the unquoted account name.
            case SERVICES: {
                values.put("account_name",getCurrentAccountName(uri,false));
                db.insertOrThrow("services", null, values);
                notifyChange(uri);
                return WalletContract.Services.buildServiceUri(getContext(),
                        values.getAsString("service_id"));
            }
            case SERVICES_ID_TAGS: {
                db.insertOrThrow("service_tags", null, values);
                notifyChange(uri);
                return WalletContract.Tags.buildTagUri(values.getAsString("tag_id"));
            }
            case CARTS: {
                db.insertOrThrow("carts", null, values);
                notifyChange(uri);

                return WalletContract.Carts.buildCartUri(values.getAsString("cart_id"));
            }
            // Adds a link row between a cart and a service; the returned URI points at the
            // service, not the cart.
            case CARTS_SERVICES: {
                db.insertOrThrow("carts_service", null, values);
                notifyChange(uri);
                return WalletContract.Services.buildServiceUri(getContext(),
                        values.getAsString("service_id"));
            }
            case TARGETS: {
                db.insertOrThrow("targets", null, values);
                notifyChange(uri);
                return WalletContract.Targets.buildTargetUri(getContext(),
                        values.getAsString("target_id"));
            }
            case TARGETS_ID_TAGS: {
                db.insertOrThrow("targets_tags", null, values);
                notifyChange(uri);
                return WalletContract.Tags.buildTagUri(
                        values.getAsString("tag_id"));
            }
            case WIDGETS: {
                db.insertOrThrow("widgets", null, values);
                notifyChange(uri);
                return WalletContract.Widgets.buildWidgetUri(
                        values.getAsString("widget_id"));
            }
            case REPORTS: {
                values.put("account_name",getCurrentAccountName(uri,true));
                db.insertOrThrow("reports", null, values);
                notifyChange(uri);
                return WalletContract.Reports.buildReportsUri(getContext(),
                        values.getAsString("widget_id"));
            }
            case REPORTS_ID_TAGS: {
                db.insertOrThrow("reports_tags", null, values);
                notifyChange(uri);
                return WalletContract.Tags.buildTagUri(
                        values.getAsString("tag_id"));
            }
            case SUBSCRIPTIONS: {
                values.put("account_name",getCurrentAccountName(uri,true));
                db.insertOrThrow("subscriptions", null, values);
                notifyChange(uri);
                return WalletContract.Subs.buildSubsUri(getContext(),
                        values.getAsString("subscription_id"));
            }
            case SUBSCRIPTIONS_ID_TAGS: {
                db.insertOrThrow("subscriptions_tags", null, values);
                notifyChange(uri);
                return WalletContract.Tags.buildTagUri(
                        values.getAsString("tag_id"));
            }
            case MOBILEMONEY: {
                values.put("account_name",getCurrentAccountName(uri,true));
                db.insertOrThrow("mobilemoney", null, values);
                notifyChange(uri);
                return WalletContract.MobileMoney.buildMobileMoneyUri(getContext(),
                        values.getAsString("mobilemoney_id"));
            }
            case MOBILEMONEY_ID_TAGS: {
                db.insertOrThrow("mobilemoney_tags", null, values);
                notifyChange(uri);
                return WalletContract.Tags.buildTagUri(
                        values.getAsString("tag_id"));
            }
            case NOTIFICATIONS: {
                db.insertOrThrow("notifications", null, values);
                notifyChange(uri);
                return WalletContract.Notifications.buildNotificationUri(
                        values.getAsString("notification_id"));
            }
            case NOTIFICATIONS_ID_TAGS: {
                db.insertOrThrow("notifications_tags", null, values);
                notifyChange(uri);
                return WalletContract.Tags.buildTagUri(
                        values.getAsString("tag_id"));
            }
            // Codes with no insert case, including every *_ID item path except the feedback one,
            // are rejected here.
            default: {
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
            }
        }
    }
    
    /**
     * Apart from the search-index code, rows are chosen by buildSimpleSelection, which targets one
     * table, plus the caller's selection; the return value is the builder's affected-row count.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Quoted account name; it feeds the log and scopes the account-owned codes below.
        final String accountName = getCurrentAccountName(uri, true);

        LogUtils.LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString()
                + ", account=" + accountName + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        switch (match) {
            // Ignores values and selection, rebuilds the trx search index and reports 1 whatever
            // the rebuild did; no change notification is sent.
            case SEARCH_INDEX: {
                // update the search index
                WalletDatabase.updateTrxSearchIndex(db);
                return 1;
            }
            default: {
                // Throws for any code it does not list, for example TRXS_SEARCH or TRXS_COUNTER,
                // so those paths cannot be updated.
                SelectionBuilder builder = buildSimpleSelection(uri);

                switch (match) {
//                    These are limited to the current account.
                    case MY_SERVICES:
                    case REPORTS:
                    case TRXS:
                    case TRXS_ID: {
//                        the owning account may not be changed
                        values.remove("account_name");
                        // Together with the removal above, an update through these four codes only
                        // touches rows of the current account and never changes their owner.
                        builder.where("account_name=?", accountName);
                    }
                }

                int retVal = builder.where(selection, selectionArgs).update(db, values);
                // Observers are notified even when no row matched.
                notifyChange(uri);
                return retVal;
            }
        }
    }

    /**
     * Deleting the base URI wipes the whole database; any other URI goes through
     * buildSimpleSelection, which throws for codes it does not list, plus an account condition for
     * the account-owned codes. Returns the builder's deleted-row count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final String accountName = getCurrentAccountName(uri, true);

        LogUtils.LOGV(TAG, "delete(uri=" + uri + ", account=" + accountName + ")");

        // Checked before any selection is built, since buildSimpleSelection throws for a URI it
        // does not list; returns 1 as a fixed count.
        if (uri.equals(WalletContract.BASE_CONTENT_URI)) {
            // deleting the base uri wipes the whole database
            deleteDatabase();
            notifyChange(uri);
            return 1;
        }

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        final SelectionBuilder builder = buildSimpleSelection(uri);
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case MY_SERVICES :
            case REPORTS:
            case TRXS:
            case TRXS_ID: {
                builder.where("account_name=?", accountName);
            }
        }
        
        int retVal = builder.where(selection, selectionArgs).delete(db);
        notifyChange(uri);
        return retVal;
    }

    /**
     * Notifies the system that the given URI has changed, unless the caller is the sync adapter.
     */
    private void notifyChange(Uri uri) {
        // When the URI carries the sync-adapter marker no observers hear of the change; otherwise
        // every observer of the URI is notified, since the null observer argument excludes none.
        if (!WalletContract.hasCallerIsSyncAdapterParameter(uri)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Applies the given set of {@link ContentProviderOperation}, executing inside a
     * {@link SQLiteDatabase} transaction. All changes will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        // The provider methods each operation calls back into fetch their database from the same
        // helper, so their writes fall inside this transaction.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation receives the results collected so far, so it can back-reference
                // ids produced by earlier entries; an exception leaves the loop before
                // setTransactionSuccessful is reached.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is usually enough to support simple
     * <code>vnd.android.cursor.item</code> and
     * <code>vnd.android.cursor.dir</code> types.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        // Cases mirror buildExpandedSelection without joins, so each one names a single table that
        // update and delete can act on.
        switch (match) {
            case CARTS: {
                return builder.table("carts");
            }
            // carts/<id> acts on the carts_service link rows of that cart, the same rows
            // CARTS_SERVICES selects; the id is path segment 1, e.g. carts/42 gives 42.
            case CARTS_ID: {
                return builder.table("carts_service")
                        .where("cart_id=?", uri.getPathSegments().get(1));
            }
            case TAGS: {
                return builder.table("tags");
            }
            case TAGS_ID: {
                final String tagId = WalletContract.Tags.getTagId(uri);
                return builder.table("tags")
                        .where("tag_id=?", tagId);
            }
            case TAGS_ID_TAGS: {
                final String tagId = WalletContract.Tags.getTagId(uri);
                return builder.table("tag_tags")
                        .where("tag_id=?", tagId);
            }
            case COUNTRIES : {
                return builder.table("countries");
            }
            case COUNTRIES_ID : {
                final String countryId = WalletContract.Countries.getCountryId(uri);
                return builder.table("countries")
                        .where("country_id=?", countryId);
            }
            // Both trx codes are limited to the current account here, so writes through them
            // cannot reach another account's trx rows.
            case TRXS_ID : {
                final String trxId = WalletContract.Trxs.getTrxId(uri);
                return builder.table("trxs")
                        .where("trx_id=?", trxId)
                        .where("account_name=?", getCurrentAccountName(uri, true));
            }
            case TRXS : {
                return builder.table("trxs")
                        .where("account_name=?", getCurrentAccountName(uri,true));
            }
            case FEEDBACK : {
                return builder.table("feedback");
            }
            case FEEDBACK_ID : {
                String trxId = WalletContract.Feedback.getTrxId(uri);
                return builder.table("feedback").where("trx_id=?", trxId);
            }
            case USERS : {
                return builder.table("users");
            }
            case USERS_ID : {
                final String userId = WalletContract.Users.getUserId(uri);
                return builder.table("users")
                        .where("user_id=?", userId);
            }
            case USERS_ID_TAGS: {
                final String userId = WalletContract.Users.getUserId(uri);
                return builder.table("users_tags")
                        .where("user_id=?", userId);
            }
            // myservices rows are always scoped to the current account for writes.
            case MY_SERVICES : {
                return builder.table("myservices")
                        .where("account_name=?", getCurrentAccountName(uri,true));
            }
            case MY_SERVICES_ADDED : {
                final String serviceId = WalletContract.Services.getServiceId(uri);
                return builder.table("myservices")
                        .where("service_id=?", serviceId)
                        .where("account_name=?", getCurrentAccountName(uri,true));
            }
            case SERVICES_ID_TAGS : {
                final String serviceId = WalletContract.Services.getServiceId(uri);
                return builder.table("service_tags")
                        .where("service_id=?", serviceId);
            }
            case SERVICES : {
                return builder.table("services");
            }
            case SERVICES_ID : {
                final String serviceId = WalletContract.Services.getServiceId(uri);
                return builder.table("services")
                        .where("service_id=?", serviceId);
            }
            case TRXS_ID_TAGS: {
                final String trxId = WalletContract.Trxs.getTrxId(uri);
                return builder.table("trxs_tags")
                        .where("trx_id=?", trxId);
            }
            case SEARCH_SUGGEST: {
                return builder.table("search_suggest");
            }
            case CARTS_SERVICES : {
                return builder.table("carts_service")
                        .where("cart_id=?", uri.getPathSegments().get(1));
            }
            case TARGETS : {
                return builder.table("targets");
            }
            case TARGETS_ID : {
                final String targetId = WalletContract.Targets.getTargetId(uri);
                return builder.table("targets")
                        .where("target_id=?", targetId);
            }
            case TARGETS_ID_TAGS : {
                final String targetId = WalletContract.Targets.getTargetId(uri);
                return builder.table("targets_tags")
                        .where("target_id=?", targetId);
            }
            case WIDGETS : {
                return builder.table("widgets");
            }
            case WIDGETS_ID : {
                final String widgetId = WalletContract.Widgets.getWidgetId(uri);
                return builder.table("widgets")
                        .where("widget_id=?", widgetId);
            }
            case REPORTS : {
                return builder.table("reports")
                        .where("account_name=?",getCurrentAccountName(uri, true));
            }
            // Report ids are compared against the widget_id column, the same column insert uses to
            // build a report's URI.
            case REPORTS_ID : {
                final String reportId = WalletContract.Reports.getReportId(uri);
                return builder.table("reports")
                        .where("widget_id=?", reportId);
            }
            case REPORTS_ID_TAGS : {
                final String reportId = WalletContract.Reports.getReportId(uri);
                return builder.table("reports_tags")
                        .where("widget_id=?", reportId);
            }
            case SUBSCRIPTIONS : {
                return builder.table("subscriptions")
                        .where("account_name=?",getCurrentAccountName(uri, true));
            }
            case SUBSCRIPTIONS_ID : {
                final String subId = WalletContract.Subs.getSubId(uri);
                return builder.table("subscriptions")
                        .where("subscription_id=?", subId);
            }
            case SUBSCRIPTIONS_ID_TAGS : {
                final String subId = WalletContract.Subs.getSubId(uri);
                return builder.table("subscriptions_tags")
                        .where("subscription_id=?", subId);
            }
            case MOBILEMONEY : {
                return builder.table("mobilemoney")
                        .where("account_name=?",getCurrentAccountName(uri, true));
            }
            case MOBILEMONEY_ID : {
                final String mobileMoneyId = WalletContract.MobileMoney.getMobileMoneyId(uri);
                return builder.table("mobilemoney")
                        .where("mobilemoney_id=?", mobileMoneyId);
            }
            case MOBILEMONEY_ID_TAGS : {
                final String mobileMoneyId = WalletContract.MobileMoney.getMobileMoneyId(uri);
                return builder.table("mobilemoney_tags")
                        .where("mobilemoney_id=?", mobileMoneyId);
            }

            case NOTIFICATIONS : {
                return builder.table("notifications");
            }
            case NOTIFICATIONS_ID : {
                final String notificationId = WalletContract.Notifications.getNotificationId(uri);
                return builder.table("notifications")
                        .where("notification_id=?", notificationId);
            }
            case NOTIFICATIONS_ID_TAGS : {
                final String notificationId = WalletContract.Notifications.getNotificationId(uri);
                return builder.table("notifications_tags")
                        .where("notification_id=?", notificationId);
            }

            // Unmatched URIs and codes handled only elsewhere, such as SEARCH_INDEX or
            // TRXS_SEARCH, end here.
            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

    /**
     * Build an advanced {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is usually only used by {@link #query}, since it
     * performs table joins useful for {@link Cursor} data.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // The joined list codes CARTS, TAGS, TRXS, SERVICES, TARGETS and REPORTS group by their
        // main table's id, so each row appears once even when the outer join adds several tag or
        // link rows; that grouping is also what the HAVING counts in addTagsFilter count over.
        // mapToTable names the table a plain column such as _id is taken from in the join.
        final SelectionBuilder builder = new SelectionBuilder();

        switch (match) {
            case CARTS: {
                return builder.table("carts LEFT OUTER JOIN carts_service ON carts.cart_id=carts_service.cart_id")
                        .mapToTable("_id", "carts")
                        .mapToTable("cart_id", "carts").groupBy("carts.cart_id");
            }
            case CARTS_ID: {
                return builder.table("carts_service LEFT OUTER JOIN services ON carts_service.service_id=services.service_id")
                        .mapToTable("_id", "services")
                        .mapToTable("service_id", "services")
                        .where("carts_service.cart_id=?", uri.getPathSegments().get(1));
            }
           case TAGS: {
                return builder.table("tags LEFT OUTER JOIN tag_tags ON tags.tag_id=tag_tags.tag_id")
                        .mapToTable("_id","tags")
                        .mapToTable("tag_id","tags")
                        .groupBy("tags.tag_id");
            }
           case TAGS_ID: {
               final String tagId = WalletContract.Tags.getTagId(uri);
               return builder.table("tags")
                       .where("tag_id=?", tagId);
           }
           case TAGS_ID_TAGS: {
               final String tagId = WalletContract.Tags.getTagId(uri);
//                get all the tags connected to the tag id

               return builder.table("tag_tags LEFT OUTER JOIN tags ON tag_tags.tag_id=tags.tag_id")
                       .mapToTable("_id","tags")
                       .mapToTable("tag_id","tags")
                       .where("tag_tags.tag_id=?", tagId);
           }
           case COUNTRIES: {
                return builder.table("countries");
            }
            case COUNTRIES_ID: {
                final String countryId = WalletContract.Countries.getCountryId(uri);
                return builder.table("countries")
                        .where("country_id=?", countryId);
            }
            // Trxs of one country for the current account; the country join adds country columns
            // to each trx row.
            case COUNTRIES_ID_TRXS : {
                final String countryId = WalletContract.Countries.getCountryId(uri);
                return builder.table("trxs LEFT OUTER JOIN countries ON trxs.country_id=countries.country_id")
                        .mapToTable("_id", "trxs")
                        .mapToTable("country_id", "trxs")
                        .where("trxs.country_id=?", countryId)
                        .where("trxs.account_name=?", getCurrentAccountName(uri,true));
            }
            // trxs_tags is joined so the tag filter can test tag_id; without the GROUP BY a trx
            // with three tags would appear three times.
            case TRXS : {
                LogUtils.LOGD(TAG,"Account: "+getCurrentAccountName(uri,true));
                return builder.table("trxs LEFT OUTER JOIN countries ON trxs.country_id=countries.country_id"
                        + " LEFT OUTER JOIN trxs_tags ON trxs.trx_id=trxs_tags.trx_id")
                        .mapToTable("_id", "trxs")
                        .mapToTable("country_id", "trxs")
                        .mapToTable("trx_id", "trxs")
                        .where("trxs.account_name=?", getCurrentAccountName(uri,true))
                        .groupBy("trxs.trx_id");
            }
            // Single trx, still restricted to the current account, so another account's trx id
            // returns no row.
            case TRXS_ID: {
                final String trxId = WalletContract.Trxs.getTrxId(uri);
                return builder.table("trxs LEFT OUTER JOIN countries ON trxs.country_id=countries.country_id")
                        .mapToTable("_id", "trxs")
                        .mapToTable("country_id", "trxs")
                        .mapToTable("trx_id", "trxs")
                        .mapToTable("account_name", "trxs")
                        .where("trxs.account_name=?", getCurrentAccountName(uri, true))
                        .where("trxs.trx_id=?", trxId);
            }
            case TRXS_ID_TAGS:{
                final String trxId = WalletContract.Trxs.getTrxId(uri);
                return builder.table("trxs_tags LEFT OUTER JOIN tags ON trxs_tags.tag_id=tags.tag_id")
                        .mapToTable("_id", "tags")
                        .mapToTable("tag_id","tags")
                        .where("trxs_tags.trx_id=?", trxId);
            }
            // Full-text search: body MATCH binds the query text, and search_snippet comes from the
            // SQLite FTS snippet function with { and } around matched terms and an ellipsis where
            // text is cut.
            case TRXS_SEARCH : {
                final String query = WalletContract.Trxs.getSearchQuery(uri);
                return builder.table("trxs_search LEFT OUTER JOIN trxs ON trxs_search.trx_id=trxs.trx_id"
                        + " LEFT OUTER JOIN countries ON trxs.country_id=countries.country_id")
                        .map("search_snippet", "snippet(trxs_search,'{','}','\u2026')")
                        .mapToTable("_id", "trxs")
                        .mapToTable("trx_id", "trxs")
                        .mapToTable("country_id", "trxs")
                        .mapToTable("account_name","trxs")
                        .where("trxs.account_name=?", getCurrentAccountName(uri, true))
                        .where("body MATCH ?", query);
            }
            case TRXS_AT : {
                // The time is the third path segment: trxs/at/1500 gives 1500, and rows created at
                // or before it are returned.
                final String at = (String) uri.getPathSegments().get(2);
                return builder.table("trxs LEFT OUTER JOIN countries ON trxs.country_id=countries.country_id")
                        .mapToTable("_id", "trxs")
                        .mapToTable("country_id", "trxs")
                        .mapToTable("account_name","trxs")
                        .where("trxs.account_name=?", getCurrentAccountName(uri, true))
                        .where("trx_created<=?", at);
            }
            // Keeps trxs of one country that were created at or before the time and updated at or
            // after it, or created at or after it. Example with time 100: created 50 and updated
            // 120 passes, created 150 passes, created 50 and updated 80 is dropped.
            case TRXS_FILTER_COUNTRY : {
                final String country = WalletContract.Trxs.getCountry(uri);
                final String after = WalletContract.Trxs.getAfter(uri);
                return builder.table("trxs LEFT OUTER JOIN countries ON trxs.country_id=countries.country_id")
                        .mapToTable("_id", "trxs")
                        .mapToTable("country_id", "trxs")
                        .mapToTable("account_name", "trxs")
                        .where("trxs.account_name=?", getCurrentAccountName(uri, true))
                        .where("trxs.country_id=?", country)
                        .where("(trx_created<= ? AND trx_updated >= ?) OR (trx_created >= ?)", after, after, after);

            }
            // Returns one row per distinct (trx_created, trx_updated) pair with trx_counter
            // holding how many trxs share it; pairs (1,2), (1,2), (3,4) give two rows counting 2
            // and 1.
            case TRXS_COUNTER : {
                return builder.table("trxs")
                        .map("trx_counter", "count(1)")
                        .where("trxs.account_name=?", getCurrentAccountName(uri, true))
                        .groupBy("trx_created, trx_updated");
            }
            // The account is bound into the join's ON clause rather than WHERE, so the LEFT join
            // still keeps services with no myservices row for this account, with a null
            // in_services; WHERE in_services=1 then keeps only services this account has added.
            case MY_SERVICES_ADDED: {
                return builder.table("services LEFT OUTER JOIN myservices ON services.service_id=myservices.service_id"
                        + " AND myservices.account_name=? LEFT OUTER JOIN service_tags"
                        + " ON services.service_id=service_tags.service_id", getCurrentAccountName(uri, true))
                        .mapToTable("_id","services")
                        .mapToTable("service_id","services")
                        .map("service_in_my_services","IFNULL(in_services, 0)")
                        .mapToTable("account_name","services")
                        .where("in_services=1")
                        .groupBy("services.service_id");
            }
            // Same account-bound join, keeping rows whose in_services equals 0; the projected
            // in_services column is IFNULL(in_services, 0), so it reads 0 rather than null for
            // services without a row for this account.
            case MY_SERVICES_NOT_ADDED: {
                return builder.table("services LEFT OUTER JOIN myservices ON services.service_id=myservices.service_id"
                        + " AND myservices.account_name=? LEFT OUTER JOIN service_tags"
                        + " ON services.service_id=service_tags.service_id", getCurrentAccountName(uri, true))
                        .mapToTable("_id","services")
                        .mapToTable("service_id","services")
                        .map("in_services","IFNULL(in_services, 0)")
                        .where("in_services=0")
                        .groupBy("services.service_id");
            }
            case MY_SERVICES: {
                return builder.table("myservices")
                        .where("account_name=?", getCurrentAccountName(uri, true));
            }
            // Every service once, with service_in_my_services equal to this account's in_services
            // value, or 0 when the account has no myservices row for it.
            case SERVICES:{
                return builder.table("services LEFT OUTER JOIN myservices ON services.service_id=myservices.service_id"
                        + " AND myservices.account_name=? LEFT OUTER JOIN service_tags"
                        + " ON services.service_id=service_tags.service_id", getCurrentAccountName(uri, true))
                        .mapToTable("_id","services")
                        .mapToTable("service_id","services")
                        .map("service_in_my_services", "IFNULL(in_services, 0)")
                        .mapToTable("account_name","services")
                        .groupBy("services.service_id");
            }
            case SERVICES_ID:{
                final String serviceId = WalletContract.Services.getServiceId(uri);
                return builder.table("services LEFT OUTER JOIN myservices ON services.service_id=myservices.service_id"
                        + " AND myservices.account_name=? LEFT OUTER JOIN service_tags"
                        + " ON services.service_id=service_tags.service_id", getCurrentAccountName(uri, true))
                        .mapToTable("_id","services")
                        .mapToTable("service_id","services")
                        .map("service_in_my_services", "IFNULL(in_services, 0)")
                        .mapToTable("account_name","services")
                        .where("services.service_id=?",serviceId)
                        .groupBy("services.service_id");
            }
            case SERVICES_ID_TAGS: {
                final String serviceId = WalletContract.Services.getServiceId(uri);
                return builder.table("service_tags LEFT OUTER JOIN tags ON service_tags.tag_id=tags.tag_id")
                        .mapToTable("_id", "tags")
                        .mapToTable("tag_id", "tags")
                        .where("service_tags.service_id=?", serviceId);
            }
            case FEEDBACK : {
                return builder.table("feedback");
            }
            case FEEDBACK_ID : {
                String trxId = WalletContract.Feedback.getTrxId(uri);
                return builder.table("feedback").where("trx_id=?", trxId);
            }
            case USERS : {
                return builder.table("users");
            }
            case USERS_ID : {
                final String userId = WalletContract.Users.getUserId(uri);
                return builder.table("users")
                        .where("user_id=?", userId);
            }
            case USERS_ID_TAGS: {
                final String userId = WalletContract.Users.getUserId(uri);
                return builder.table("users_tags LEFT OUTER JOIN tags ON users_tags.tag_id=tags.tag_id")
                        .mapToTable("_id", "tags")
                        .mapToTable("tag_id", "tags")
                        .where("users_tags.user_id=?", userId);
            }
            case CARTS_SERVICES : {
                return builder.table("carts_service LEFT OUTER JOIN services ON carts_service.service_id=services.service_id")
                        .mapToTable("_id", "services")
                        .mapToTable("service_id", "services");
            }
            case TARGETS : {
                return builder.table("targets LEFT OUTER JOIN targets_tags ON targets.target_id=targets_tags.target_id")
                        .mapToTable("_id", "targets")
                        .mapToTable("target_id", "targets")
                        .groupBy("targets.target_id");
            }
            case TARGETS_ID : {
                final String targetId = WalletContract.Targets.getTargetId(uri);
                return builder.table("targets")
                        .mapToTable("_id", "targets")
                        .mapToTable("target_id", "targets")
                        .where("targets.target_id=?", targetId);
            }
            case TARGETS_ID_TAGS : {
                final String targetId = WalletContract.Targets.getTargetId(uri);
                return builder.table("targets_tags LEFT OUTER JOIN tags ON targets_tags.tag_id=tags.tag_id")
                        .mapToTable("_id", "tags")
                        .mapToTable("tag_id", "tags")
                        .where("targets_tags.target_id=?", targetId);
            }
            case WIDGETS : {
                return builder.table("widgets");
            }
            case WIDGETS_ID : {
                final String widgetId = WalletContract.Widgets.getWidgetId(uri);
                return builder.table("widgets")
                        .where("widget_id=?", widgetId);
            }
            // Reports of the current account, one row per widget_id, with widget columns from the
            // join; widget_name is taken from the reports table.
            case REPORTS : {
                return builder.table("reports LEFT OUTER JOIN widgets ON reports.widget_id=widgets.widget_id")
                        .mapToTable("_id", "reports")
                        .mapToTable("widget_id", "reports")
                        .mapToTable("widget_name","reports")
                        .where("reports.account_name=?", getCurrentAccountName(uri, true))
                        .groupBy("reports.widget_id");
            }
            case REPORTS_ID : {
                final String reportId = WalletContract.Reports.getReportId(uri);
                return builder.table("reports LEFT OUTER JOIN widgets ON reports.widget_id=widgets.widget_id")
                        .mapToTable("_id","reports")
                        .mapToTable("widget_id","reports")
                        .mapToTable("widget_name","reports")
                        .where("reports.widget_id=?", reportId)
                        .where("reports.account_name=?", getCurrentAccountName(uri,true))
                        .groupBy("reports.widget_id");
            }
            case REPORTS_ID_TAGS : {
                final String reportId = WalletContract.Reports.getReportId(uri);
                return builder.table("reports_tags LEFT OUTER JOIN tags ON reports_tags.tag_id=tags.tag_id")
                        .mapToTable("_id", "tags")
                        .mapToTable("tag_id", "tags")
                        .where("reports_tags.widget_id=?", reportId);
            }
            // Rows collapse to one per subscription_account value; the mobilemoney codes below
            // group the same way by mobilemoney_account.
            case SUBSCRIPTIONS : {
                return builder.table("subscriptions LEFT OUTER JOIN subscriptions_tags"
                        + " ON subscriptions.subscription_id=subscriptions_tags.subscription_id")
                        .mapToTable("_id", "subscriptions")
                        .mapToTable("subscription_id", "subscriptions")
                        .mapToTable("subscription_name","subscriptions")
                        .where("account_name=?",getCurrentAccountName(uri, true))
                        .groupBy("subscription_account");
            }
            case SUBSCRIPTIONS_ID : {
                final String subId = WalletContract.Subs.getSubId(uri);
                return builder.table("subscriptions LEFT OUTER JOIN subscriptions_tags"
                        + " ON subscriptions.subscription_id=subscriptions_tags.subscription_id")
                        .mapToTable("_id","subscriptions")
                        .mapToTable("subscription_id","subscriptions")
                        .mapToTable("subscription_name","subscriptions")
                        .where("subscriptions.subscription_id=?",subId)
                        .where("account_name=?",getCurrentAccountName(uri, true))
                        .groupBy("subscription_account");
            }
            case SUBSCRIPTIONS_ID_TAGS : {
                final String subId = WalletContract.Subs.getSubId(uri);
                return builder.table("subscriptions_tags LEFT OUTER JOIN tags ON subscriptions_tags.tag_id=tags.tag_id")
                .mapToTable("_id", "tags")
                .mapToTable("tag_id","tags")
                .where("subscription_id=?", subId);
            }
            case MOBILEMONEY : {
                return builder.table("mobilemoney LEFT OUTER JOIN mobilemoney_tags"
                        + " ON mobilemoney.mobilemoney_id=mobilemoney_tags.mobilemoney_id")
                        .mapToTable("_id", "mobilemoney")
                        .mapToTable("mobilemoney_id", "mobilemoney")
                        .mapToTable("mobilemoney_name","mobilemoney")
                        .where("account_name=?",getCurrentAccountName(uri, true))
                        .groupBy("mobilemoney_account");
            }
            case MOBILEMONEY_ID : {
                final String mobileMoneyId = WalletContract.MobileMoney.getMobileMoneyId(uri);
                return builder.table("mobilemoney LEFT OUTER JOIN mobilemoney_tags"
                        + " ON mobilemoney.mobilemoney_id=mobilemoney_tags.mobilemoney_id")
                        .mapToTable("_id","mobilemoney")
                        .mapToTable("mobilemoney_id","mobilemoney")
                        .mapToTable("mobilemoney_name","mobilemoney")
                        .where("mobilemoney.mobilemoney_id=?",mobileMoneyId)
                        .where("account_name=?",getCurrentAccountName(uri, true))
                        .groupBy("mobilemoney_account");
            }
            case MOBILEMONEY_ID_TAGS : {
                final String mobileMoneyId = WalletContract.MobileMoney.getMobileMoneyId(uri);
                return builder.table("mobilemoney_tags LEFT OUTER JOIN tags ON mobilemoney_tags.tag_id=tags.tag_id")
                        .mapToTable("_id", "tags")
                        .mapToTable("tag_id","tags")
                        .where("mobilemoney_id=?", mobileMoneyId);
            }

            case NOTIFICATIONS : {
                return builder.table("notifications");
            }
            case NOTIFICATIONS_ID : {
                final String notificationId = WalletContract.Notifications.getNotificationId(uri);
                return builder.table("notifications")
                        .where("notification_id=?", notificationId);
            }
            case NOTIFICATIONS_ID_TAGS : {
                final String notificationId = WalletContract.Notifications.getNotificationId(uri);
                return builder.table("notifications_tags LEFT OUTER JOIN tags ON notifications_tags.tag_id=tags.tag_id")
                        .mapToTable("_id", "tags")
                        .mapToTable("tag_id","tags")
                        .where("notifications_tags.notification_id=?", notificationId);
            }

            // Reached by unmatched URIs and by codes that only the writes or query's own branches
            // handle, such as SEARCH_INDEX.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }
    
    /**
     * Gets the current account name: the override account passed in the Uri if present,
     * otherwise the active account.
     *
     * @param quoted when true, single quotes are doubled and a missing account becomes "null"
     * @return String account name for current logged in account
     */
    private String getCurrentAccountName(Uri uri,boolean quoted) {
        // An account name carried in the URI takes precedence over the active account, so a caller
        // can aim reads and writes at a named account.
        String accountName = WalletContract.getOverrideAccountName(uri);
        if(accountName==null) {
            accountName = AccountUtils.getActiveAccountName(getContext());
        }
        // Example with quoting: a'b becomes a''b, and no account at all becomes the four-letter
        // string null rather than a Java null, so account conditions always receive a non-null
        // argument.
        if (quoted) {
            if (accountName != null) {
                accountName = accountName.replace("'","''");
            } else {
                accountName = "null";
            }
        }

        return accountName;
    }

    /**
     * No files are served: every call throws UnsupportedOperationException, whatever the URI
     * matches.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        sUriMatcher.match(uri);
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
}
