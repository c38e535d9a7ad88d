/*
 * Defines the URI layout and column names that the app and its content provider share. Each nested
 * entity class builds its CONTENT_URI by appending one path segment to BASE_CONTENT_URI. Its
 * static builders then add ids, a trailing tags segment, search segments or filter query
 * parameters, and its getters read values back by path-segment position. Several builders also
 * stamp the active account from AccountUtils into the overrideAccount query parameter, which
 * getOverrideAccountName reads back. The column interfaces only hold the column-name strings that
 * cursors and projections use.
 */
package com.peldedex.android.med.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.peldedex.android.med.util.AccountUtils;

import java.util.List;

/**
 * Contract between the app and the content provider at com.peldedex.android.med. It defines the URI
 * paths, the query parameters, and helpers that build and parse those URIs.
 */
public class WalletContract {

    /**
     * Every CONTENT_URI below is this URI plus one path segment, so changing it moves all of them.
     * The segment indexes used by the getters count from the first segment after the authority:
     * index 0 is the entity path, such as trxs.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://com.peldedex.android.med");

    /**
     * Its single column appears in SearchServicesTrxs.DEFAULT_PROJECTION.
     */
    protected interface TrxsColumns {
        //ID or tag id
        String RELATED_ID = "tag_or_trx_id";
    }

    /**
     * Key written by addOverrideAccountName and read by getOverrideAccountName. Most account-aware
     * builders below put the active account name here.
     */
    private static final String QUERY_PARAM_OVERRIDE_ACCOUNT = "overrideAccount";

    /**
     * A query parameter key used to indicate to the content provider that this update is
     * coming from the sync adapter.
     */
    private static final String QUERY_PARAM_CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * The paths of top-level directories.
     */
    public static final String[] TOP_LEVEL_PATHS = {
        UriPaths.TAGS,
        UriPaths.SERVICES,
        UriPaths.MY_SERVICES,
        UriPaths.CARTS,
        UriPaths.AFTER,
        UriPaths.COUNTRIES,
        UriPaths.TRXS,
        UriPaths.TARGETS,
        UriPaths.FEEDBACK,
        UriPaths.UNADDED,
        UriPaths.REPORTS,
        UriPaths.MOBILEMONEY,
        UriPaths.SUBSCRIPTIONS,
        UriPaths.NOTIFICATIONS,
        UriPaths.USERS,
        UriPaths.WIDGETS,
        UriPaths.ANNOUNCEMENTS
    };

    /**
     * Every entry here also appears in TOP_LEVEL_PATHS, so this is a subset of eight of those
     * seventeen paths.
     */
    public static final String[] USER_DATA_RELATED_PATHS = {
        UriPaths.TRXS,
        UriPaths.SERVICES,
        UriPaths.MY_SERVICES,
        UriPaths.CARTS,
        UriPaths.TARGETS,
        UriPaths.MOBILEMONEY,
        UriPaths.SUBSCRIPTIONS,
        UriPaths.WIDGETS
    };

    /* URL path segments */
    static interface UriPaths {
        /**
         * SEARCH is not a top-level path. It is only appended after trxs by Trxs.buildSearchUri,
         * and Trxs.isSearchUri checks for it at segment index 1.
         */
        public static final String SEARCH = "search";
        public static final String TARGETS = "targets";
        public static final String TAGS = "tags";
        public static final String SERVICES = "services";
        public static final String MY_SERVICES = "my_services";
        public static final String TRXS = "trxs";
        public static final String COUNTRIES = "countries";
        public static final String MOBILEMONEY = "mobilemoney";
        public static final String USERS = "users";
        public static final String FEEDBACK = "feedback";
        /**
         * UNADDED is listed in TOP_LEVEL_PATHS, and Services.buildServiceUri(Context, boolean)
         * also uses it as a second segment under services.
         */
        public static final String UNADDED = "unadded";
        public static final String AFTER = "after";
        public static final String CARTS = "carts";
        public static final String REPORTS = "reports";
        public static final String NOTIFICATIONS = "notifications";
        public static final String ANNOUNCEMENTS = "announcements";
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String WIDGETS = "widgets";

    }

    /**
     * buildUpon keeps the existing path and parameters. appendQueryParameter adds an entry rather
     * than replacing one, so calling this twice leaves two caller_is_syncadapter entries.
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(QUERY_PARAM_CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * TextUtils.equals accepts null, so a URI without the parameter returns false instead of
     * throwing. Only the exact lowercase value "true" counts, and getQueryParameter reads the
     * first entry when the key repeats.
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        return TextUtils.equals("true", uri.getQueryParameter(QUERY_PARAM_CALLER_IS_SYNCADAPTER));
    }
    /**
     * The account name is URI-encoded as a query value. The parameter is appended, so a URI that
     * already carries an overrideAccount gets a second one, and getOverrideAccountName sees only
     * the first.
     */
    public static Uri addOverrideAccountName(Uri uri, String overrideAccountName) {
        return uri.buildUpon().appendQueryParameter(QUERY_PARAM_OVERRIDE_ACCOUNT, overrideAccountName).build();
    }

    /**
     * Returns the decoded value of the first overrideAccount entry, or null when the URI has none.
     */
    public static String getOverrideAccountName(Uri uri) {
        return uri.getQueryParameter(QUERY_PARAM_OVERRIDE_ACCOUNT);
    }

    /**
     * Column names for transaction rows. TRX_ID also appears in
     * SearchServicesTrxs.SEARCH_TRXS_PROJECTION, and ACCOUNT_NAME has the same string value as the
     * ACCOUNT_NAME in the services, my-services, reports, subscriptions and mobile-money column
     * sets.
     */
    interface TransactionsColumns {
        String UPDATED = "updated";
        String TRX_ID = "trx_id";
        String TRX_REF = "trx_ref";
        String TRX_GROUP_ID = "trx_group_id";
        String COUNTRY_ID = "country_id";
        String TRX_CREATED = "trx_created";
        String TRX_UPDATED = "trx_updated";
        String TRX_AMOUNT = "trx_amount";
        String TRX_DISCOUNT = "trx_discount";
        String TRX_COST = "trx_cost";
        String TRX_TITLE = "trx_title";
        String TRX_ABSTRACT = "trx_abstract";
        String TRX_URL = "trx_url";
        String TRX_NOTES_URL = "trx_notes_url";
        String TRX_TAGS = "trx_tags";
        String TRX_GROUPING_ORDER = "trx_grouping_order";
        String TRX_IMPORT_HASHCODE = "trx_import_hashcode";
        String TRX_MAIN_TAG = "trx_main_tag";
        String TRX_COLOR = "trx_color";
        String TRX_COUNTER = "trx_counter";
        String TRX_LAT = "trx_lat";
        String TRX_LNG = "trx_lng";
        String TRX_CURRENCY = "trx_currency";
        String TRX_PHOTO_URL = "trx_photo_url";
        String TRX_POSTEDBY = "trx_postedby";
        String ACCOUNT_NAME = "account_name";
    }

    /**
     * Link rows that pair one transaction id with one tag id. The other *TagsColumns interfaces
     * follow the same two-column shape for their own entities.
     */
    interface TransactionsTagsColumns {
        String TRX_ID = "trx_id";
        String TAG_ID = "tag_id";
    }

    interface CountriesColumns {
        String COUNTRY_ID = "country_id";
        String COUNTRY_NAME = "country_name";
        String COUNTRY_FLOOR = "country_floor";
    }

    /**
     * SERVICE_ID has the same string value as MyServicesColumns.SERVICE_ID and
     * CartsServiceColumns.SERVICE_ID, so a cursor column named service_id matches all three
     * constants.
     */
    interface ServicesColumns {
        String SERVICE_ORIGINAL_ID = "service_original_id";
        String SERVICE_ID = "service_id";
        String SERVICE_CATEGORY = "service_category";
        String SERVICE_NAME = "service_name";
        String SERVICE_ORDER_IN_CATEGORY = "service_order_in_category";
        String SERVICE_COLOR = "service_color";
        String SERVICE_ABSTRACT = "service_abstract";
        String SERVICE_COUNTER = "service_counter";
        String SERVICE_NUMBER = "service_number";
        String SERVICE_DISCOUNT = "service_discount";
        String SERVICE_DISTANCE = "service_distance";
        String SERVICE_VAT = "service_vat";
        String SERVICE_TAGS = "service_tags";
        String SERVICE_LOGO = "service_logo";
        String SERVICE_ICON = "service_icon";
        String SERVICE_CREATED = "service_created";
        String SERVICE_UPDATED = "service_updated";
        String ACCOUNT_NAME = "account_name";
    }

    interface ServicesTagsColumns {
        String SERVICE_ID = "service_id";
        String TAG_ID = "tag_id";
    }

    interface MyServicesColumns {
        String SERVICE_ID = "service_id";
        String ACCOUNT_NAME = "account_name";
        String SERVICE_TIME_IN = "service_time_in";
        String SERVICE_TIME_OUT = "service_time_out";
        String IN_SERVICES = "in_services";
    }

    /**
     * SERVICE_GROUPING_ORDER sits in the cart column set even though its name starts with service.
     */
    interface CartsColumns {
        String CART_ID = "cart_id";
        String CART_NAME = "cart_name";
        String CART_CREATED = "cart_created";
        String SERVICE_GROUPING_ORDER = "service_grouping_order";
    }

    /**
     * Each row links a cart_id to a service_id and carries the amount and modes values for that
     * pairing.
     */
    interface CartsServiceColumns {
        String CART_ID = "cart_id";
        String SERVICE_ID = "service_id";
        String AMOUNT = "amount";
        String MODES = "modes";
    }

    interface TargetsColumns {
        String UPDATED = "updated";
        String TARGET_ID = "target_id";
        String TARGET_START = "target_start";
        String TARGET_END = "target_end";
        String TARGET_AMOUNT = "target_amount";
        String TARGET_TAGS = "target_tags";
    }

    interface TargetsTagsColumns {
        String TARGET_ID = "target_id";
        String TAG_ID = "tag_id";
    }

    interface NotificationsColumns {
        String NOTIFICATION_ID = "notification_id";
        String NOTIFICATION_NAME = "notification_name";
        String NOTIFICATION_DESCRIPTION = "notification_description";
        String NOTIFICATION_IMAGE = "notification_image";
        String NOTIFICATION_TAGS = "notification_tags";
        String NOTIFICATION_ACTION = "notification_action";
        String NOTIFICATION_DATE = "notification_date";
        String NOTIFICATION_READ = "notification_read";
    }

    interface NotificationsTagsColumns {
        String NOTIFICATION_ID = "notification_id";
        String TAG_ID = "tag_id";
    }

    interface UsersColumns {
        String USER_ID = "user_id";
        String USER_FIRST_NAME = "user_first_name";
        String USER_LAST_NAME = "user_last_name";
        String USER_PHONE = "user_phone";
        String USER_ICON = "user_icon";
        String USER_TAGS = "user_tags";
    }

    interface UsersTagsColumns {
        String USER_ID = "user_id";
        String TAG_ID = "tag_id";
    }

    interface WidgetsColumns {
        String WIDGET_ID = "widget_id";
        String WIDGET_CATEGORY = "widget_category";
        String WIDGET_NAME = "widget_name";
        String WIDGET_ORDER_IN_CATEGORY = "widget_order_in_category";
        String WIDGET_COLOR = "widget_color";
        String WIDGET_TEXT_COLOR = "widget_text_color";
        String WIDGET_ABSTRACT = "widget_abstract";
        String WIDGET_ICON = "widget_icon";
    }

    /**
     * These report columns reuse the widget_id and widget_name strings that WidgetsColumns also
     * defines, so both sets produce identical column keys.
     */
    interface ReportsColumns {
        String WIDGET_ID = "widget_id";
        String WIDGET_NAME = "widget_name";
        String WIDGET_TAGS = "widget_tags";
        String WIDGET_ORDER = "widget_order";
        String WIDGET_INTERVAL = "widget_interval";
        String ACCOUNT_NAME = "account_name";
    }

    interface ReportsTagsColumns {
        String WIDGET_ID = "widget_id";
        String TAG_ID = "tag_id";
    }

    interface SubscriptionsColumns {
        String SUBSCRIPTION_ID = "subscription_id";
        String SUBSCRIPTION_NAME = "subscription_name";
        String SUBSCRIPTION_ACCOUNT = "subscription_account";
        String SUBSCRIPTION_ICON = "subscription_icon";
        String SUBSCRIPTION_TAGS = "subscription_tags";
        String SUBSCRIPTION_ORDER = "subscription_order";
        String SUBSCRIPTION_INTERVAL = "subscription_interval";
        String ACCOUNT_NAME = "account_name";
        String SUBSCRIPTION_CREATED = "subscription_created";
        String SUBSCRIPTION_UPDATED = "subscription_updated";
        String SUBSCRIPTION_DUE = "subscription_due";
        String SUBSCRIPTION_LAST = "subscription_last";
    }

    interface SubscriptionsTagsColumns {
        String SUBSCRIPTION_ID = "subscription_id";
        String TAG_ID = "tag_id";
    }

    interface MobileMoneyColumns {
        String MOBILEMONEY_ID = "mobilemoney_id";
        String MOBILEMONEY_NAME = "mobilemoney_name";
        String MOBILEMONEY_ACCOUNT = "mobilemoney_account";
        String MOBILEMONEY_ICON = "mobilemoney_icon";
        String MOBILEMONEY_TAGS = "mobilemoney_tags";
        String MOBILEMONEY_ORDER = "mobilemoney_order";
        String MOBILEMONEY_INTERVAL = "mobilemoney_interval";
        String ACCOUNT_NAME = "account_name";
        String MOBILEMONEY_CREATE_DATE = "mobilemoney_create_date";
        String MOBILEMONEY_UPDATE_DATE = "mobilemoney_update_date";
    }

    interface MobileMoneyTagsColumns {
        String MOBILEMONEY_ID = "mobilemoney_id";
        String TAG_ID = "tag_id";
    }

    interface FeedbackColumns {
        String FEEDBACK_TRX_RATING = "feedback_trx_rating";
        String FEEDBACK_ANSWER_Q1 = "feedback_answer_q1";
        String FEEDBACK_ANSWER_Q2 = "feedback_answer_q2";
        String FEEDBACK_ANSWER_Q3 = "feedback_answer_q3";
        String FEEDBACK_COMMENTS = "feedback_comments";
    }

    /**
     * Transaction URIs live under trxs. The two private filter keys below are also read by the
     * filter builders in Services, Subs and Tags, which the shared outer class allows.
     */
    public static class Trxs implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.TRXS).build();
        private static final String QUERY_PARAM_TAG_TITLES_FILTER = "filter";
        private static final String QUERY_PARAM_CATEGORIES_FILTER = "categories";

        /**
         * Produces trxs?overrideAccount=<active account>, which ties a directory request to the
         * signed-in account.
         */
        public static Uri buildTrxUri(Context context) {
            return addOverrideAccountName(CONTENT_URI, AccountUtils.getActiveAccountName(context));
        }

        /**
         * For trxId "42" this gives trxs/42?overrideAccount=<active account>. Its path segments
         * are [trxs, 42], so getTrxId reads back "42".
         */
        public static Uri buildTrxUri(Context context, String trxId) {
            return addOverrideAccountName(CONTENT_URI.buildUpon().appendPath(trxId).build(),
                    AccountUtils.getActiveAccountName(context));
        }


        /**
         * Appends the last segment of Tags.CONTENT_URI, which is tags, giving trxs/{trxId}/tags.
         * Unlike buildTrxUri, this adds no account parameter.
         */
        public static Uri buildTagsDirUri(String trxId) {
            return CONTENT_URI.buildUpon().appendPath(trxId).appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }

        /**
         * Gives trxs/tags with no id and no account parameter.
         */
        public static Uri buildTagsDirUri() {
            return CONTENT_URI.buildUpon().appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }

        /**
         * A null query is treated as empty and becomes "*". Each run of spaces becomes " *" and a
         * trailing "*" is added, so "coffee  shop" becomes "coffee *shop*". appendPath encodes the
         * whole string as one segment after search. The overrideAccount parameter from buildTrxUri
         * stays in place, because the path and the query are kept apart by the builder.
         */
        public static Uri buildSearchUri(Context context, String query) {
            if (query == null) {
                query = "";
            }
            query = query.replaceAll(" +", " *") + "*";
            return buildTrxUri(context).buildUpon().appendPath(UriPaths.SEARCH).appendPath(query).build();
        }

        /**
         * Only the segment at index 1 is compared. Any URI whose second segment is search matches,
         * even one with no query segment after it, such as trxs/search.
         */
        public static boolean isSearchUri(Uri uri) {
            List<String> pathSegments = uri.getPathSegments();
            return (pathSegments.size() >= 2 && UriPaths.SEARCH.equals(pathSegments.get(1)));
        }

        /**
         * Accepts only a three-segment path whose last segment holds two longs joined by a dash.
         * For example, a last segment of 100-200 gives {100, 200}.
         */
        public static long[] getInterval(Uri trxsByCountryUri) {
            if (trxsByCountryUri == null) {
                return null;
            }

            List<String> pathSegments = trxsByCountryUri.getPathSegments();
            // A URI with two or four segments is rejected here, so the interval must be exactly
            // the third segment.
            if (pathSegments.size() != 3) {
                return null;
            }

            String location = pathSegments.get(2);
            // indexOf must be above 0, so a segment starting with a dash, such as -5-10, returns
            // null. This also means a negative start value can never be parsed.
            if(location.indexOf('-') <= 0) {
                return null;
            }

            // String.split drops trailing empty strings, so "100-" yields one piece and returns
            // null below. "100-200-300" yields three pieces, and only the first two are used.
            String[] location_interval = location.split("-");
            if (location_interval.length < 2) {
                return null;
            }
            long[] result = new long[2];
            // Pieces that are not plain longs return null instead of propagating the exception.
            // Examples are "1-abc", or "100--200", whose middle piece is empty.
            try {
                result[0] = Long.parseLong(location_interval[0]);
                result[1] = Long.parseLong(location_interval[1]);
            } catch (NumberFormatException e) {
                return null;
            }

            return result;
        }

        /**
         * Reads segment index 2 without a size check, so a URI with fewer than three segments
         * throws IndexOutOfBoundsException.
         */
        public static String getCountry(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Needs at least five path segments. With fewer, the index 4 lookup throws.
         */
        public static String getAfter(Uri uri) {
            return uri.getPathSegments().get(4);
        }

        /**
         * Returns whatever sits at index 1. For a search URI built by buildSearchUri that is the
         * word search, not an id.
         */
        public static String getTrxId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * getPathSegments returns decoded segments, so this returns the same pattern that
         * buildSearchUri produced, for example "coffee *shop*". It returns null when the path has
         * two segments or fewer.
         */
        public static String getSearchQuery(Uri uri) {
            List<String> pathSegments = uri.getPathSegments();
            if (2 < pathSegments.size()) {
                return pathSegments.get(2);
            }
            return null;
        }

        /**
         * Builds the filter on the plain CONTENT_URI, so the result carries no overrideAccount
         * parameter.
         */
        public static Uri buildTagFilterUri(String[] tags) {
            return buildTagFilterUri(CONTENT_URI, tags);
        }

        /**
         * Joins the non-empty tags, trimmed, with commas into the filter parameter. For example,
         * {" food ", "", null, "rent"} gives filter=food,rent. A null array, or one with no usable
         * tag, returns trxsUri itself without a filter parameter.
         */
        public static Uri buildTagFilterUri(Uri trxsUri, String[] tags) {
            StringBuilder filterParam = new StringBuilder();
            if (tags != null) {
                for (String tag : tags) {
                    // TextUtils.isEmpty skips nulls and empty strings but not whitespace-only
                    // strings. Those are trimmed to "" and appended: {"a", "  "} gives "a,", while
                    // {"  "} alone leaves the builder empty.
                    if (!TextUtils.isEmpty(tag)) {
                        if (filterParam.length() > 0) {
                            filterParam.append(",");
                        }
                        filterParam.append(tag.trim());
                    }
                }
            }

            if (filterParam.length() == 0) {
                return trxsUri;
            }
            Uri.Builder builder = trxsUri.buildUpon();
            builder.appendQueryParameter(Trxs.QUERY_PARAM_TAG_TITLES_FILTER, filterParam.toString());
            return builder.build();
        }

        /**
         * Uses the same joining as buildTagFilterUri and also adds the categories parameter with
         * the integer as text. The categories value is sent only when at least one tag survives.
         * The tags array is iterated without a null check, so null throws NullPointerException.
         */
        public static Uri buildCategoryTagFilterUri(Uri trxsUri, String[] tags, int categories) {
            StringBuilder categoriesParam = new StringBuilder();
            for (String tag : tags) {
                if (!TextUtils.isEmpty(tag)) {
                    if (categoriesParam.length() > 0) {
                        categoriesParam.append(",");
                    }
                    categoriesParam.append(tag.trim());
                }
            }

            if (categoriesParam.length() == 0) {
                return trxsUri;
            }
            Uri.Builder builder = trxsUri.buildUpon();
            builder.appendQueryParameter(Trxs.QUERY_PARAM_TAG_TITLES_FILTER, categoriesParam.toString());
            builder.appendQueryParameter(Trxs.QUERY_PARAM_CATEGORIES_FILTER, String.valueOf(categories));
            return builder.build();
        }
    }

    /**
     * CONTENT_MY_SERVICES_URI is services/my_services, which is a different path from
     * MyServices.CONTENT_URI, the top-level my_services.
     */
    public static class Services implements BaseColumns{
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.SERVICES).build();
        public static final Uri CONTENT_MY_SERVICES_URI = Services.CONTENT_URI.buildUpon().appendPath(UriPaths.MY_SERVICES).build();

        /**
         * Gives services?overrideAccount=<active account>.
         */
        public static Uri buildServiceUri(Context context) {
            return addOverrideAccountName(CONTENT_URI, AccountUtils.getActiveAccountName(context));
        }

        /**
         * Gives services/{serviceId}?overrideAccount=<active account>, and getServiceId reads the
         * id back from index 1.
         */
        public static Uri buildServiceUri(Context context, String serviceId) {
            return addOverrideAccountName(CONTENT_URI.buildUpon().appendPath(serviceId).build(),
                                                AccountUtils.getActiveAccountName(context));
        }

        /**
         * Gives services/{serviceId}/tags without an account parameter, unlike the buildServiceUri
         * overloads.
         */
        public static Uri buildTagsDirUri(String serviceId) {
            return CONTENT_URI.buildUpon().appendPath(serviceId).appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }

        public static Uri buildTagsDirUri() {
            return CONTENT_URI.buildUpon().appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }

        /**
         * For the URIs built by buildServiceUri(Context, boolean), index 1 holds my_services or
         * unadded rather than an id.
         */
        public static String getServiceId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Gives services/my_services when myServices is true and services/unadded otherwise. The
         * overrideAccount parameter from the one-argument builder is kept.
         */
        public static Uri buildServiceUri(Context context, boolean myServices) {
            return buildServiceUri(context).buildUpon().appendPath(myServices ? UriPaths.MY_SERVICES : UriPaths.UNADDED).build();
        }

        /**
         * Follows the same steps as Trxs.buildCategoryTagFilterUri and uses the same filter and
         * categories keys, with the integer sent as the categories value. A null category array
         * throws.
         */
        public static Uri buildCategoryTagFilterUri(Uri contentUri, String[] serviceCategories, int mServiceTitleColumn) {
            StringBuilder filterParam = new StringBuilder();
            for (String serviceCategory : serviceCategories) {
                if (!TextUtils.isEmpty(serviceCategory)) {
                    if (filterParam.length() > 0) {
                        filterParam.append(",");
                    }
                    filterParam.append(serviceCategory.trim());
                }
            }

            if (filterParam.length() == 0) {
                return contentUri;
            }
            Uri.Builder builder = contentUri.buildUpon();
            builder.appendQueryParameter(Trxs.QUERY_PARAM_TAG_TITLES_FILTER, filterParam.toString());
            builder.appendQueryParameter(Trxs.QUERY_PARAM_CATEGORIES_FILTER, String.valueOf(mServiceTitleColumn));
            return builder.build();
        }
    }

    /**
     * Cart URIs carry no account parameter. buildCartUri simply appends the id, as in
     * carts/{cartId}.
     */
    public static class Carts implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.CARTS).build();
        public static Uri buildCartUri(String cartId) {
            return CONTENT_URI.buildUpon().appendPath(cartId).build();
        }
    }

    /**
     * Notification URIs carry no account parameter. Ids sit at index 1, and the tags directory is
     * notifications/{id}/tags.
     */
    public static class Notifications implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.NOTIFICATIONS).build();

        public static Uri buildNotificationUri(String notificationId) {
            return CONTENT_URI.buildUpon().appendPath(notificationId).build();
        }
        public static Uri buildTagsDirUri(String notificationId) {
            return CONTENT_URI.buildUpon().appendPath(notificationId).appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }
        public static String getNotificationId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Subscription URIs live under subscriptions. A null account name makes each builder fall back
     * to the active account.
     */
    public static class Subs implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.SUBSCRIPTIONS).build();

        /**
         * Passing null selects the active account inside the two-argument overload.
         */
        public static Uri buildSubsUri(Context context) {
            return buildSubsUri(context, null);
        }

        /**
         * An explicit account name wins over the active account. Either way the result is
         * subscriptions?overrideAccount=<name>.
         */
        public static Uri buildSubsUri(Context context, String accountName) {
            String currentAccountName = accountName == null ? AccountUtils.getActiveAccountName(context): accountName;
            return addOverrideAccountName(CONTENT_URI, currentAccountName);
        }

        /**
         * Gives subscriptions/{subId}?overrideAccount=<name>, and getSubId reads subId back from
         * index 1.
         */
        public static Uri buildSubsUri(Context context, String subId, String accountName) {
            String currentAccountName = accountName == null ? AccountUtils.getActiveAccountName(context): accountName;
            return addOverrideAccountName(CONTENT_URI.buildUpon().appendPath(subId).build(), currentAccountName);
        }
        /**
         * Gives subscriptions/{subId}/tags without an account parameter.
         */
        public static Uri buildTagsDirUri(String subId) {
            return CONTENT_URI.buildUpon().appendPath(subId).appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }

        public static String getSubId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
        /**
         * Follows the same steps as Trxs.buildCategoryTagFilterUri: a comma-joined filter
         * parameter plus a categories parameter holding subTitleColumnNo. The URI is returned
         * unchanged when no category survives.
         */
        public static Uri buildCategoryTagFilterUri(Uri contentUrli, String[] subCcategories, int subTitleColumnNo) {
            StringBuilder categoriesParam = new StringBuilder();
            for (String tag : subCcategories) {
                if (!TextUtils.isEmpty(tag)) {
                    if (categoriesParam.length() > 0) {
                        categoriesParam.append(",");
                    }
                    categoriesParam.append(tag.trim());
                }
            }

            if (categoriesParam.length() == 0) {
                return contentUrli;
            }
            Uri.Builder builder = contentUrli.buildUpon();
            builder.appendQueryParameter(Trxs.QUERY_PARAM_TAG_TITLES_FILTER, categoriesParam.toString());
            builder.appendQueryParameter(Trxs.QUERY_PARAM_CATEGORIES_FILTER, String.valueOf(subTitleColumnNo));
            return builder.build();
        }
    }

    /**
     * Top-level my_services directory, always stamped with an account name. It uses the active
     * account when none is given.
     */
    public static class MyServices implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.MY_SERVICES).build();

        public static Uri buildMyServicesUri(Context context) {
            return buildMyServicesUri(context, null);
        }

        public static Uri buildMyServicesUri(Context context, String accountName) {
            String currentAccountName = accountName == null ? AccountUtils.getActiveAccountName(context): accountName;
            return addOverrideAccountName(CONTENT_URI, currentAccountName);
        }
    }

    /**
     * Report URIs follow the Subs pattern: a null account name falls back to the active account,
     * and ids sit at index 1.
     */
    public static class Reports implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.REPORTS).build();

        public static Uri buildReportsUri(Context context) {
            return buildReportsUri(context, null);
        }

        public static Uri buildReportsUri(Context context, String accountName) {
            String currentAccountName = accountName == null ? AccountUtils.getActiveAccountName(context): accountName;
            return addOverrideAccountName(CONTENT_URI, currentAccountName);
        }

        /**
         * Gives reports/{id}?overrideAccount=<name>.
         */
        public static Uri buildReportsUri(Context context, String id, String accountName) {
            String currentAccountName = accountName == null ? AccountUtils.getActiveAccountName(context): accountName;
            return addOverrideAccountName(CONTENT_URI.buildUpon().appendPath(id).build(), currentAccountName);
        }

        /**
         * Both tags-directory builders skip the account parameter, giving reports/{id}/tags and
         * reports/tags.
         */
        public static Uri buildTagsDirUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }

        public static Uri buildTagsDirUri() {
            return CONTENT_URI.buildUpon().appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }

        public static String getReportId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Feedback rows are addressed by transaction id, as in feedback/{trxId}. getTrxId reads that
     * id back from index 1.
     */
    public static class Feedback implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.FEEDBACK).build();

        public static Uri buildFeedbackUri(String trxId) {
            return CONTENT_URI.buildUpon().appendPath(trxId).build();
        }
        public static String getTrxId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Gives countries/{countryId}, and getCountryId reads index 1 without a size check.
     */
    public static class Countries implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.COUNTRIES).build();
        public static Uri buildCountryUri(String countryId) {
            return CONTENT_URI.buildUpon().appendPath(countryId).build();
        }

        public static String getCountryId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * buildWidgetsUri returns the CONTENT_URI constant itself. buildWidgetUri appends the id, as
     * in widgets/{widgetId}.
     */
    public static class Widgets implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.WIDGETS).build();
        public static Uri buildWidgetsUri() {
            return CONTENT_URI;
        }
        public static Uri buildWidgetUri(String widgetId) {
            return CONTENT_URI.buildUpon().appendPath(widgetId).build();
        }

        public static String getWidgetId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Target URIs follow the Trxs pattern. Item and directory builders add the active account, and
     * the tags directory does not.
     */
    public static class Targets implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.TARGETS).build();

        public static Uri buildTargetUri(Context context) {
            return addOverrideAccountName(CONTENT_URI, AccountUtils.getActiveAccountName(context));
        }

        public static Uri buildTargetUri(Context context, String targetId) {
            return addOverrideAccountName(CONTENT_URI.buildUpon().appendPath(targetId).build(),
                                                AccountUtils.getActiveAccountName(context));
        }

        public static Uri buildTagsDirUri(String targetId) {
            return CONTENT_URI.buildUpon().appendPath(targetId).appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }

        public static String getTargetId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * User URIs carry no account parameter. buildUsersUri returns CONTENT_URI itself.
     */
    public static class Users implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.USERS).build();
        public static Uri buildUsersUri() {
            return CONTENT_URI;
        }
        public static Uri buildUserUri(String userId) {
            return CONTENT_URI.buildUpon().appendPath(userId).build();
        }
        public static Uri buildTagsDirUri(String userId) {
            return CONTENT_URI.buildUpon().appendPath(userId).appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }

        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class MobileMoney implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.MOBILEMONEY).build();

        /**
         * Returns mobilemoney with overrideAccount set to the second argument, or to the active
         * account name when that argument is null. Nothing is appended to the path.
         */
        public static Uri buildMobileMoneyUri(Context context, String id) {
            String currentAccountName = id == null ? AccountUtils.getActiveAccountName(context): id;
            return addOverrideAccountName(CONTENT_URI, currentAccountName);
        }
        /**
         * Reads index 1 without a size check, so a URI that is only mobilemoney throws.
         */
        public static String getMobileMoneyId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * The last segment of this CONTENT_URI, tags, is what every other buildTagsDirUri appends.
     */
    public static class Tags implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(UriPaths.TAGS).build();
        public static Uri buildTagsUri() {
            return CONTENT_URI;
        }
        public static Uri buildTagUri(String tagId) {
            return CONTENT_URI.buildUpon().appendPath(tagId).build();
        }

        public static String getTagId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Gives tags/{tagId}/tags, a tags directory nested under a single tag.
         */
        public static Uri buildTagsDirUri(String tagId) {
            return CONTENT_URI.buildUpon().appendPath(tagId).appendPath(Tags.CONTENT_URI.getLastPathSegment()).build();
        }

        /**
         * Follows the same steps as Trxs.buildCategoryTagFilterUri, using the filter and
         * categories keys declared in Trxs. A null array throws, and with no usable tag the input
         * URI comes back unchanged.
         */
        public static Uri buildCategoryTagFilterUri(Uri uri, String[] tags, int category) {
            StringBuilder filterParam = new StringBuilder();
            for (String tag : tags) {
                if (!TextUtils.isEmpty(tag)) {
                    if (filterParam.length() > 0) {
                        filterParam.append(",");
                    }
                    filterParam.append(tag.trim());
                }
            }

            if (filterParam.length() == 0) {
                return uri;
            }
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter(Trxs.QUERY_PARAM_TAG_TITLES_FILTER, filterParam.toString());
            builder.appendQueryParameter(Trxs.QUERY_PARAM_CATEGORIES_FILTER, String.valueOf(category));
            return builder.build();
        }
    }

    /**
     * The search_index path is not in UriPaths or TOP_LEVEL_PATHS.
     */
    public static class SearchIndex {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("search_index").build();
    }

    /**
     * The search_suggest_query path is not in UriPaths or TOP_LEVEL_PATHS.
     */
    public static class SearchSuggest {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("search_suggest_query").build();
    }

    /**
     * Results under search_services_trxs can be read with one of the three projections below.
     * search_snippet and is_service_tag are literal column names with no constants in the column
     * interfaces.
     */
    public static class SearchServicesTrxs {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("search_services_trxs").build();
        /**
         * Columns for service tag rows, read through TagsColumns.
         */
        public static final String [] SERVICE_TAG_PROJECTION = new String[] {
                BaseColumns._ID,
                TagsColumns.TAG_ID,
                TagsColumns.TAG_NAME,
                TagsColumns.TAG_TAGS
        };
        /**
         * Returns rows keyed by trx_id, with a snippet column alongside the row _id.
         */
        public static final String [] SEARCH_TRXS_PROJECTION = new String[] {
                BaseColumns._ID,
                TransactionsColumns.TRX_ID,
                "search_snippet"
        };
        /**
         * tag_or_trx_id comes from TrxsColumns.RELATED_ID. The service_tags literal has the same
         * value as ServicesColumns.SERVICE_TAGS.
         */
        public static final String [] DEFAULT_PROJECTION = new String[] {
                BaseColumns._ID,
                TrxsColumns.RELATED_ID,
                "search_snippet",
                "is_service_tag",
                "service_tags"
        };
    }

    /**
     * SERVICE_TAG_PROJECTION above refers to this interface before its declaration, which Java
     * allows for member types. TAG_ID has the same value as the tag_id columns in the *TagsColumns
     * link interfaces.
     */
    interface TagsColumns {
        String TAG_ORIGINAL_ID = "tag_original_id";
        String TAG_ID = "tag_id";
        String TAG_CATEGORY = "tag_category";
        String TAG_NAME = "tag_name";
        String TAG_ORDER_IN_CATEGORY = "tag_order_in_category";
        String TAG_GROUPING_ORDER = "tag_grouping_order";
        String TAG_COLOR = "tag_color";
        String TAG_ABSTRACT = "tag_abstract";
        String TAG_AMOUNT = "tag_amount";
        String TAG_VALUE = "tag_value";
        String TAG_ICON = "tag_icon";
        String TAG_LOGO = "tag_logo";
        String TAG_TAGS = "tag_tags";
        String TAG_CREATED = "tag_created";
        String TAG_UPDATED = "tag_updated";
        String TAG_TAG_ID = "tag_tag_id";
    }

}
