/*
 * Creates and migrates the SQLite file med.db that backs WalletProvider. SQLiteOpenHelper calls
 * onCreate on a file with no schema, and calls onUpgrade when the version stored in the file is
 * below DATABASE_VERSION. onCreate builds the entity tables, their join tables keyed by text ids,
 * the feedback, search and suggestion tables, and AFTER DELETE triggers that remove dependent
 * rows. onUpgrade first cancels pending syncs for the sync account, then runs each step method
 * whose threshold the old version is below, and finally resets stored data timestamps and
 * preference flags. Table names come from the private Tables interface, and most column names come
 * from WalletContract.
 */
package com.peldedex.android.med.provider;

import android.accounts.Account;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.peldedex.android.med.sync.DataHandler;
import com.peldedex.android.med.sync.DatabaseHandler;
import com.peldedex.android.med.util.AccountUtils;
import com.peldedex.android.med.util.LogUtils;
import com.peldedex.android.med.util.PrefUtils;

/**
 * Helper for managing {@link SQLiteDatabase} that stores data for
 * {@link WalletProvider}.
 */
public class WalletDatabase extends SQLiteOpenHelper {
    /**
     * Log tag derived from this class, used by every LogUtils call in onUpgrade.
     */
    private static final String TAG = LogUtils.makeLogTag(WalletDatabase.class);
    /**
     * Kept only for onUpgrade, which needs it to look up the sync account, reset the handlers'
     * data timestamps and write preference flags; onCreate and the step methods never touch it.
     */
    private final Context mContext;

    /**
     * Current database version. Always increment when changing the schema. If
     * this value is increment, remember to create a range in the
     * {@link #onUpgrade(SQLiteDatabase, int, int)} to apply the proper upgrade.
     */
    private static final int DATABASE_VERSION = 144;

    /**
     * SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
     * getWritableDatabase call, and that is when onCreate or onUpgrade runs. The file name here
     * must match the literal in deleteDatabase, or that method would remove a different file.
     */
    public WalletDatabase(Context context) {
        // The null argument selects the default cursor factory. DATABASE_VERSION is the number
        // compared with the version stored in the file to choose between onCreate, onUpgrade or
        // neither.
        super(context, "med.db", null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so an exception from any statement rolls
     * back the whole schema and the file keeps no version. The layout built here must stay the
     * same as the one the upgrade steps rebuild, because a device reaches the current version by
     * either path.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Tags are keyed by TAG_ID. The UNIQUE ... ON CONFLICT REPLACE clause makes an insert with
        // an existing tag id delete the old row and insert the new one, so a re-sent tag
        // overwrites its row instead of failing. The replacement row gets a fresh _id. Amount and
        // value default to 0 when an insert omits them, but created, id, category, name and color
        // must be supplied.
        db.execSQL("CREATE TABLE " + Tables.TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.TagsColumns.TAG_ORIGINAL_ID + " TEXT,"
                + WalletContract.TagsColumns.TAG_ID + " TEXT NOT NULL,"
                + WalletContract.TagsColumns.TAG_CATEGORY + " TEXT NOT NULL,"
                + WalletContract.TagsColumns.TAG_NAME + " TEXT NOT NULL,"
                + WalletContract.TagsColumns.TAG_ORDER_IN_CATEGORY + " INTEGER,"
                + WalletContract.TagsColumns.TAG_GROUPING_ORDER + " INTEGER,"
                + WalletContract.TagsColumns.TAG_COLOR + " TEXT NOT NULL,"
                + WalletContract.TagsColumns.TAG_ABSTRACT + " TEXT,"
                + WalletContract.TagsColumns.TAG_AMOUNT + " INTEGER NOT NULL DEFAULT 0,"
                + WalletContract.TagsColumns.TAG_VALUE + " INTEGER NOT NULL DEFAULT 0,"
                + WalletContract.TagsColumns.TAG_ICON + " TEXT,"
                + WalletContract.TagsColumns.TAG_LOGO + " TEXT,"
                + WalletContract.TagsColumns.TAG_TAGS + " TEXT,"
                + WalletContract.TagsColumns.TAG_CREATED + " INTEGER NOT NULL,"
                + WalletContract.TagsColumns.TAG_UPDATED + " INTEGER,"
                + "UNIQUE (" + WalletContract.TagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");

        // Links one tag to another through text ids. The unique pair (TAG_TAG_ID, TAG_ID) means
        // inserting the same pair twice leaves a single row.
        db.execSQL("CREATE TABLE " + Tables.TAGS_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.TagsColumns.TAG_TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "("
                + WalletContract.TagsColumns.TAG_ID + "),"
                + WalletContract.TagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "("
                + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.TagsColumns.TAG_TAG_ID + ',' + WalletContract.TagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");


        // Services are unique by SERVICE_ID with replace on conflict, and every row must carry an
        // ACCOUNT_NAME. Counter defaults to 0 and the numeric fields after it also default to 0
        // when omitted.
        db.execSQL("CREATE TABLE " + Tables.SERVICES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.ServicesColumns.SERVICE_ORIGINAL_ID + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_ID + " TEXT NOT NULL,"
                + WalletContract.ServicesColumns.SERVICE_CATEGORY + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_NAME + " TEXT NOT NULL,"
                + WalletContract.ServicesColumns.SERVICE_ORDER_IN_CATEGORY + " INTEGER,"
                + WalletContract.ServicesColumns.SERVICE_COLOR + " TEXT NOT NULL,"
                + WalletContract.ServicesColumns.SERVICE_ABSTRACT + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_COUNTER + " INTEGER NOT NULL DEFAULT 0,"
                + WalletContract.ServicesColumns.SERVICE_NUMBER + " INTEGER DEFAULT 0,"
                + WalletContract.ServicesColumns.SERVICE_DISCOUNT + " INTEGER DEFAULT 0,"
                + WalletContract.ServicesColumns.SERVICE_DISTANCE + " INTEGER DEFAULT 0,"
                + WalletContract.ServicesColumns.SERVICE_VAT + " INTEGER DEFAULT 0,"
                + WalletContract.ServicesColumns.SERVICE_TAGS + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_LOGO + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_ICON + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_CREATED + " INTEGER NOT NULL,"
                + WalletContract.ServicesColumns.SERVICE_UPDATED + " INTEGER,"
                + WalletContract.ServicesColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + "UNIQUE (" + WalletContract.ServicesColumns.SERVICE_ID + ") ON CONFLICT REPLACE)");

        // Join table between services and tags keyed by the text ids, with one row per (service,
        // tag) pair.
        db.execSQL("CREATE TABLE " + Tables.SERVICES_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.ServicesTagsColumns.SERVICE_ID + " TEXT NOT NULL REFERENCES " + Tables.SERVICES + "(" + WalletContract.ServicesColumns.SERVICE_ID + "),"
                + WalletContract.ServicesTagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "(" + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.ServicesTagsColumns.SERVICE_ID + ',' + WalletContract.ServicesTagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");


        // Per-account rows whose SERVICE_ID column is declared against trxs.TRX_ID rather than
        // services. The unique (SERVICE_ID, ACCOUNT_NAME) pair allows one row per id per account.
        // New rows start with dirty = 1 and IN_SERVICES = 1 unless the insert sets them.
        db.execSQL("CREATE TABLE " + Tables.MYSERVICES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.MyServicesColumns.SERVICE_ID + " TEXT NOT NULL REFERENCES " + Tables.TRANSACTIONS + "(" + WalletContract.TransactionsColumns.TRX_ID + "),"
                + WalletContract.MyServicesColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + WalletContract.MyServicesColumns.SERVICE_TIME_IN + " INTEGER NOT NULL,"
                + WalletContract.MyServicesColumns.SERVICE_TIME_OUT + " INTEGER,"
                + "dirty INTEGER NOT NULL DEFAULT 1,"
                + WalletContract.MyServicesColumns.IN_SERVICES + " INTEGER NOT NULL DEFAULT 1,"
                + "UNIQUE (" + WalletContract.MyServicesColumns.SERVICE_ID + ',' + WalletContract.MyServicesColumns.ACCOUNT_NAME + ") ON CONFLICT REPLACE)");

        // Carts are unique by CART_ID, and re-inserting an id replaces the row.
        db.execSQL("CREATE TABLE " + Tables.CARTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.CartsColumns.CART_ID + " TEXT NOT NULL,"
                + WalletContract.CartsColumns.CART_NAME + " TEXT,"
                + WalletContract.CartsColumns.CART_CREATED + " INTEGER NOT NULL,"
                + WalletContract.CartsColumns.SERVICE_GROUPING_ORDER + " INTEGER,"
                + "UNIQUE (" + WalletContract.CartsColumns.CART_ID + ") ON CONFLICT REPLACE)");

        // Items of a cart: one row per (cart, service) pair, so adding the same service to a cart
        // again replaces the earlier row, including its AMOUNT, rather than adding a second line.
        // MODES has no default and must be supplied.
        db.execSQL("CREATE TABLE " + Tables.CARTS_SERVICE + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.CartsServiceColumns.CART_ID + " TEXT NOT NULL,"
                + WalletContract.CartsServiceColumns.SERVICE_ID + " TEXT NOT NULL REFERENCES " + Tables.SERVICES + "(" + WalletContract.ServicesColumns.SERVICE_ID + "),"
                + WalletContract.CartsServiceColumns.AMOUNT + " INTEGER NOT NULL DEFAULT 0,"
                + WalletContract.CartsServiceColumns.MODES + " TEXT NOT NULL,"
                + "UNIQUE (" + WalletContract.CartsServiceColumns.CART_ID + ',' + WalletContract.CartsServiceColumns.SERVICE_ID + ") ON CONFLICT REPLACE)");

        // Countries are keyed by COUNTRY_ID, which trxs.COUNTRY_ID is declared to reference; name
        // and floor are optional.
        db.execSQL("CREATE TABLE " + Tables.COUNTRIES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.CountriesColumns.COUNTRY_ID + " TEXT NOT NULL,"
                + WalletContract.CountriesColumns.COUNTRY_NAME + " TEXT,"
                + WalletContract.CountriesColumns.COUNTRY_FLOOR + " TEXT,"
                + "UNIQUE (" + WalletContract.CountriesColumns.COUNTRY_ID + ") ON CONFLICT REPLACE)");

        // Transactions are unique by TRX_ID. TRX_ID is the key that the feedback, trxs_tags,
        // myservices and search tables point at, and that the delete triggers match on. The NOT
        // NULL columns without a default (updated, id, ref, created, account name) must be in
        // every insert. The import hash column has a default, so inserts that omit it still
        // succeed.
        db.execSQL("CREATE TABLE " + Tables.TRANSACTIONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.TransactionsColumns.UPDATED + " INTEGER NOT NULL,"
                + WalletContract.TransactionsColumns.TRX_ID + " TEXT NOT NULL,"
                + WalletContract.TransactionsColumns.TRX_REF + " TEXT NOT NULL,"
                + WalletContract.TransactionsColumns.TRX_GROUP_ID + " TEXT,"
                + WalletContract.TransactionsColumns.COUNTRY_ID + " TEXT REFERENCES " + Tables.COUNTRIES + "(" + WalletContract.CountriesColumns.COUNTRY_ID + "),"
                + WalletContract.TransactionsColumns.TRX_CREATED + " INTEGER NOT NULL,"
                + WalletContract.TransactionsColumns.TRX_UPDATED + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_AMOUNT + " INTEGER NOT NULL DEFAULT 0,"
                + WalletContract.TransactionsColumns.TRX_DISCOUNT + " INTEGER DEFAULT 0,"
                + WalletContract.TransactionsColumns.TRX_COST + " INTEGER DEFAULT 0,"
                + WalletContract.TransactionsColumns.TRX_TITLE + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_ABSTRACT + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_URL + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_NOTES_URL + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_TAGS + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_GROUPING_ORDER + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_IMPORT_HASHCODE + " TEXT NOT NULL DEFAULT '',"
                + WalletContract.TransactionsColumns.TRX_MAIN_TAG + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_COLOR + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_COUNTER + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_LAT + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_LNG + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_CURRENCY + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_PHOTO_URL + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_POSTEDBY + " TEXT,"
                + WalletContract.TransactionsColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + "UNIQUE (" + WalletContract.TransactionsColumns.TRX_ID + ") ON CONFLICT REPLACE)");

        // Join rows between transactions and tags, one per (transaction, tag) pair.
        db.execSQL("CREATE TABLE " + Tables.TRANSACTIONS_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.TransactionsTagsColumns.TRX_ID + " TEXT NOT NULL REFERENCES " + Tables.TRANSACTIONS + "(" + WalletContract.TransactionsColumns.TRX_ID + "),"
                + WalletContract.TransactionsTagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "(" + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.TransactionsTagsColumns.TRX_ID + ',' + WalletContract.TransactionsTagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");

        // Targets are unique by TARGET_ID. A start time is required, the end time is optional, and
        // the amount defaults to 0.
        db.execSQL("CREATE TABLE " + Tables.TARGETS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.TargetsColumns.UPDATED + " INTEGER NOT NULL,"
                + WalletContract.TargetsColumns.TARGET_ID + " TEXT NOT NULL,"
                + WalletContract.TargetsColumns.TARGET_START + " INTEGER NOT NULL,"
                + WalletContract.TargetsColumns.TARGET_END + " INTEGER,"
                + WalletContract.TargetsColumns.TARGET_AMOUNT + " INTEGER NOT NULL DEFAULT 0,"
                + WalletContract.TargetsColumns.TARGET_TAGS + " TEXT,"
                + "UNIQUE (" + WalletContract.TargetsColumns.TARGET_ID + ") ON CONFLICT REPLACE)");

        // Join rows between targets and tags, one per (target, tag) pair.
        db.execSQL("CREATE TABLE " + Tables.TARGETS_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.TargetsTagsColumns.TARGET_ID + " TEXT NOT NULL REFERENCES " + Tables.TARGETS + "(" + WalletContract.TargetsColumns.TARGET_ID + "),"
                + WalletContract.TargetsTagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "(" + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.TargetsTagsColumns.TARGET_ID + ',' + WalletContract.TargetsTagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");

        // Notifications are unique by NOTIFICATION_ID. A date is required, and the read column is
        // nullable with no default.
        db.execSQL("CREATE TABLE " + Tables.NOTIFICATIONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.NotificationsColumns.NOTIFICATION_ID + " TEXT NOT NULL,"
                + WalletContract.NotificationsColumns.NOTIFICATION_NAME + " TEXT NOT NULL,"
                + WalletContract.NotificationsColumns.NOTIFICATION_DESCRIPTION + " TEXT,"
                + WalletContract.NotificationsColumns.NOTIFICATION_IMAGE + " TEXT,"
                + WalletContract.NotificationsColumns.NOTIFICATION_TAGS + " TEXT,"
                + WalletContract.NotificationsColumns.NOTIFICATION_ACTION + " TEXT,"
                + WalletContract.NotificationsColumns.NOTIFICATION_DATE + " INTEGER NOT NULL,"
                + WalletContract.NotificationsColumns.NOTIFICATION_READ + " INTEGER,"
                + "UNIQUE (" + WalletContract.NotificationsColumns.NOTIFICATION_ID + ") ON CONFLICT REPLACE)");

        // Join rows between notifications and tags, one per (notification, tag) pair.
        db.execSQL("CREATE TABLE " + Tables.NOTIFICATIONS_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.NotificationsTagsColumns.NOTIFICATION_ID + " TEXT NOT NULL REFERENCES " + Tables.NOTIFICATIONS + "(" + WalletContract.NotificationsColumns.NOTIFICATION_ID + "),"
                + WalletContract.NotificationsTagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "(" + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.NotificationsTagsColumns.NOTIFICATION_ID + ',' + WalletContract.NotificationsTagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");

        // Users are unique by USER_ID, and a phone value is required while both name parts are
        // optional.
        db.execSQL("CREATE TABLE " + Tables.USERS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.UsersColumns.USER_ID + " TEXT NOT NULL,"
                + WalletContract.UsersColumns.USER_FIRST_NAME + " TEXT,"
                + WalletContract.UsersColumns.USER_LAST_NAME + " TEXT,"
                + WalletContract.UsersColumns.USER_PHONE + " TEXT NOT NULL,"
                + WalletContract.UsersColumns.USER_ICON + " TEXT,"
                + WalletContract.UsersColumns.USER_TAGS + " TEXT,"
                + "UNIQUE (" + WalletContract.UsersColumns.USER_ID + ") ON CONFLICT REPLACE)");

        // Join rows between users and tags, one per (user, tag) pair.
        db.execSQL("CREATE TABLE " + Tables.USERS_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.UsersTagsColumns.USER_ID + " TEXT NOT NULL REFERENCES " + Tables.USERS + "(" + WalletContract.UsersColumns.USER_ID + "),"
                + WalletContract.UsersTagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "(" + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.UsersTagsColumns.USER_ID + ',' + WalletContract.UsersTagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");

        // Widgets are unique by WIDGET_ID. Category, name, background color and text color are all
        // required.
        db.execSQL("CREATE TABLE " + Tables.WIDGETS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.WidgetsColumns.WIDGET_ID + " TEXT NOT NULL,"
                + WalletContract.WidgetsColumns.WIDGET_CATEGORY + " TEXT NOT NULL,"
                + WalletContract.WidgetsColumns.WIDGET_NAME + " TEXT NOT NULL,"
                + WalletContract.WidgetsColumns.WIDGET_ORDER_IN_CATEGORY + " INTEGER,"
                + WalletContract.WidgetsColumns.WIDGET_COLOR + " TEXT NOT NULL,"
                + WalletContract.WidgetsColumns.WIDGET_TEXT_COLOR + " TEXT NOT NULL,"
                + WalletContract.WidgetsColumns.WIDGET_ABSTRACT + " TEXT,"
                + WalletContract.WidgetsColumns.WIDGET_ICON + " TEXT,"
                + "UNIQUE (" + WalletContract.WidgetsColumns.WIDGET_ID + ") ON CONFLICT REPLACE)");

        // Per-account report rows tied to a widget: the unique (WIDGET_ID, ACCOUNT_NAME) pair
        // gives one row per widget per account. The literal columns dirty and in_widget both start
        // at 1. The interval column defaults to 2 when omitted.
        db.execSQL("CREATE TABLE " + Tables.REPORTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.ReportsColumns.WIDGET_ID + " TEXT NOT NULL REFERENCES " + Tables.WIDGETS + "(" + WalletContract.WidgetsColumns.WIDGET_ID + "),"
                + WalletContract.ReportsColumns.WIDGET_NAME + " TEXT NOT NULL,"
                + WalletContract.ReportsColumns.WIDGET_TAGS + " TEXT,"
                + WalletContract.ReportsColumns.WIDGET_ORDER + " INTEGER,"
                + WalletContract.ReportsColumns.WIDGET_INTERVAL + " INTEGER INTEGER NOT NULL DEFAULT 2,"
                + WalletContract.ReportsColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + "dirty INTEGER NOT NULL DEFAULT 1,"
                + "in_widget INTEGER NOT NULL DEFAULT 1,"
                + "UNIQUE (" + WalletContract.ReportsColumns.WIDGET_ID + ',' + WalletContract.ReportsColumns.ACCOUNT_NAME + ") ON CONFLICT REPLACE)");

        // The WIDGET_ID column here is declared against widgets, but rows are removed by the
        // trigger on reports, which matches this column to the deleted report's WIDGET_ID.
        db.execSQL("CREATE TABLE " + Tables.REPORTS_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.ReportsTagsColumns.WIDGET_ID + " TEXT NOT NULL REFERENCES " + Tables.WIDGETS + "(" + WalletContract.WidgetsColumns.WIDGET_ID + "),"
                + WalletContract.ReportsTagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "(" + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.ReportsTagsColumns.WIDGET_ID + ',' + WalletContract.ReportsTagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");

        // Uniqueness here is on (SUBSCRIPTION_ACCOUNT, SUBSCRIPTION_TAGS), not on SUBSCRIPTION_ID.
        // Example: inserting id S2 with account A and tags "x" when id S1 already holds account A
        // and tags "x" deletes S1's row and keeps S2. Last defaults to 0 and interval to 2.
        db.execSQL("CREATE TABLE " + Tables.SUBSCRIPTIONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ID + " TEXT NOT NULL REFERENCES " + Tables.SUBSCRIPTIONS + "(" + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ID + "),"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_NAME + " TEXT NOT NULL,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ACCOUNT + " TEXT NOT NULL,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ICON + " TEXT,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_TAGS + " TEXT,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ORDER + " INTEGER,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_INTERVAL + " INTEGER INTEGER NOT NULL DEFAULT 2,"
                + WalletContract.SubscriptionsColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_CREATED + " INTEGER NOT NULL,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_UPDATED + " INTEGER,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_DUE + " INTEGER,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_LAST + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ACCOUNT + ", " + WalletContract.SubscriptionsColumns.SUBSCRIPTION_TAGS + ") ON CONFLICT REPLACE)");

        // Join rows between subscriptions and tags, one per (subscription, tag) pair.
        db.execSQL("CREATE TABLE " + Tables.SUBSCRIPTIONS_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.SubscriptionsTagsColumns.SUBSCRIPTION_ID + " TEXT NOT NULL REFERENCES " + Tables.SUBSCRIPTIONS + "(" + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ID + "),"
                + WalletContract.SubscriptionsTagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "(" + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.SubscriptionsTagsColumns.SUBSCRIPTION_ID + ',' + WalletContract.SubscriptionsTagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");

        // Like subscriptions, rows are unique on (account, tags) rather than on MOBILEMONEY_ID, so
        // a new id with the same account and tags replaces the earlier row. The interval defaults
        // to 2, and a create date is required.
        db.execSQL("CREATE TABLE " + Tables.MOBILE_MONEY + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_ID + " TEXT NOT NULL REFERENCES " + Tables.MOBILE_MONEY + "(" + WalletContract.MobileMoneyColumns.MOBILEMONEY_ID + "),"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_NAME + " TEXT NOT NULL,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_ACCOUNT + " TEXT NOT NULL,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_ICON + " TEXT,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_TAGS + " TEXT,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_ORDER + " INTEGER,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_INTERVAL + " INTEGER INTEGER NOT NULL DEFAULT 2,"
                + WalletContract.MobileMoneyColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_CREATE_DATE + " INTEGER NOT NULL,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_UPDATE_DATE + " INTEGER,"
                + "UNIQUE (" + WalletContract.MobileMoneyColumns.MOBILEMONEY_ACCOUNT + ", " + WalletContract.MobileMoneyColumns.MOBILEMONEY_TAGS + ") ON CONFLICT REPLACE)");

        // Join rows between mobile-money entries and tags, one per (entry, tag) pair.
        db.execSQL("CREATE TABLE " + Tables.MOBILE_MONEY_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.MobileMoneyTagsColumns.MOBILEMONEY_ID + " TEXT NOT NULL REFERENCES " + Tables.MOBILE_MONEY + "(" + WalletContract.MobileMoneyColumns.MOBILEMONEY_ID + "),"
                + WalletContract.MobileMoneyTagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "(" + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.MobileMoneyTagsColumns.MOBILEMONEY_ID + ',' + WalletContract.MobileMoneyTagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");
        // Feedback rows have no unique key, so each insert adds a row. updated, trx_id and synced
        // are written as literal names, and trx_id is the column the trxs feedback trigger matches
        // on. trx_id may be null, which no trigger will ever match. The rating and the three
        // answers are required, and synced starts at 0.
        db.execSQL("CREATE TABLE " + Tables.FEEDBACK + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "updated INTEGER NOT NULL,"
                + "trx_id TEXT REFERENCES " + Tables.TRANSACTIONS + "(" + WalletContract.TransactionsColumns.TRX_ID + "),"
                + WalletContract.FeedbackColumns.FEEDBACK_TRX_RATING + " INTEGER NOT NULL,"
                + WalletContract.FeedbackColumns.FEEDBACK_ANSWER_Q1 + " INTEGER NOT NULL,"
                + WalletContract.FeedbackColumns.FEEDBACK_ANSWER_Q2 + " INTEGER NOT NULL,"
                + WalletContract.FeedbackColumns.FEEDBACK_ANSWER_Q3 + " INTEGER NOT NULL,"
                + WalletContract.FeedbackColumns.FEEDBACK_COMMENTS + " TEXT,"
                + "synced INTEGER NOT NULL DEFAULT 0)");

        // Deleting a transaction removes its feedback. Example: deleting the trxs row with TRX_ID
        // "T1" deletes every feedback row whose trx_id is "T1".
        db.execSQL("CREATE TRIGGER " + Tables.TRANSACTIONS + "_feedback_delete AFTER DELETE ON " +
                Tables.TRANSACTIONS + " BEGIN DELETE FROM " + Tables.FEEDBACK + "  WHERE "
                + Tables.FEEDBACK + ".trx_id"
                + "=old." + WalletContract.TransactionsColumns.TRX_ID
                + "; END;");

         /* Create table for transaction text search */
        db.execSQL("CREATE VIRTUAL TABLE " + Tables.SEARCH_TRX + " USING"
                + " fts3(" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TransactionsSearchColumns.BODY + " TEXT NOT NULL,"
                + TransactionsSearchColumns.TRX_ID + " TEXT NOT NULL REFERENCES "
                + Tables.TRANSACTIONS + "(" + WalletContract.TransactionsColumns.TRX_ID + "),"
                + "UNIQUE (" + TransactionsSearchColumns.TRX_ID + ") ON CONFLICT REPLACE,"
                + "tokenize=porter)");

        // The only data column takes its name from SearchManager.SUGGEST_COLUMN_TEXT_1, the column
        // the platform search framework reads as the suggestion's first line of text.
        db.execSQL("CREATE TABLE " + Tables.SEARCH_SUGGEST + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT NOT NULL)");

        // Removes a deleted transaction's tag links, matching trxs_tags.TRX_ID to the old TRX_ID.
        db.execSQL("CREATE TRIGGER " + Tables.TRANSACTIONS + "_tags_delete AFTER DELETE ON " +
                Tables.TRANSACTIONS + " BEGIN DELETE FROM " + Tables.TRANSACTIONS_TAGS + "  WHERE "
                + Tables.TRANSACTIONS_TAGS + "." + WalletContract.TransactionsTagsColumns.TRX_ID
                + "=old." + WalletContract.TransactionsColumns.TRX_ID
                + "; END;");
        // Named from the join table but attached to tags. Deleting a tag removes tag_tags rows
        // whose TAG_TAG_ID equals its TAG_ID; rows that hold it only in the TAG_ID column are
        // left.
        db.execSQL("CREATE TRIGGER " + Tables.TAGS_TAGS + "_delete AFTER DELETE ON " +
                Tables.TAGS + " BEGIN DELETE FROM " + Tables.TAGS_TAGS + "  WHERE "
                + Tables.TAGS_TAGS + "." + WalletContract.TagsColumns.TAG_TAG_ID
                + "=old." + WalletContract.TagsColumns.TAG_ID
                + "; END;");
        // Deleting a service removes its rows from service_tags, matched on SERVICE_ID.
        db.execSQL("CREATE TRIGGER " + Tables.SERVICES_TAGS + "_delete AFTER DELETE ON " +
                Tables.SERVICES + " BEGIN DELETE FROM " + Tables.SERVICES_TAGS + "  WHERE "
                + Tables.SERVICES_TAGS + "." + WalletContract.ServicesTagsColumns.SERVICE_ID
                + "=old." + WalletContract.ServicesColumns.SERVICE_ID
                + "; END;");
        // Deleting a cart removes its items from carts_service, matched on CART_ID.
        db.execSQL("CREATE TRIGGER cart_service_delete AFTER DELETE ON " +
                Tables.CARTS + " BEGIN DELETE FROM " + Tables.CARTS_SERVICE + "  WHERE "
                + Tables.CARTS_SERVICE + "." + WalletContract.CartsServiceColumns.CART_ID
                + "=old." + WalletContract.CartsColumns.CART_ID
                + "; END;");
        // Deleting a target removes its targets_tags rows.
        db.execSQL("CREATE TRIGGER " + Tables.TARGETS + "_tags_delete AFTER DELETE ON " +
                Tables.TARGETS + " BEGIN DELETE FROM " + Tables.TARGETS_TAGS + "  WHERE "
                + Tables.TARGETS_TAGS + "." + WalletContract.TargetsTagsColumns.TARGET_ID
                + "=old." + WalletContract.TargetsColumns.TARGET_ID
                + "; END;");
        // Deleting a notification removes its notifications_tags rows.
        db.execSQL("CREATE TRIGGER " + Tables.NOTIFICATIONS + "_tags_delete AFTER DELETE ON " +
                Tables.NOTIFICATIONS + " BEGIN DELETE FROM " + Tables.NOTIFICATIONS_TAGS + "  WHERE "
                + Tables.NOTIFICATIONS_TAGS + "." + WalletContract.NotificationsTagsColumns.NOTIFICATION_ID
                + "=old." + WalletContract.NotificationsColumns.NOTIFICATION_ID
                + "; END;");
        // Deleting a user removes its users_tags rows.
        db.execSQL("CREATE TRIGGER " + Tables.USERS + "_tags_delete AFTER DELETE ON " +
                Tables.USERS + " BEGIN DELETE FROM " + Tables.USERS_TAGS + "  WHERE "
                + Tables.USERS_TAGS + "." + WalletContract.UsersTagsColumns.USER_ID
                + "=old." + WalletContract.UsersColumns.USER_ID
                + "; END;");
        // Deleting a widget removes every reports row with that widget id, for all accounts. Each
        // of those deletes fires the reports trigger below in turn, so the widget's reports_tags
        // rows go too.
        db.execSQL("CREATE TRIGGER " + Tables.WIDGETS + "_report_delete AFTER DELETE ON " +
                Tables.WIDGETS + " BEGIN DELETE FROM " + Tables.REPORTS + "  WHERE "
                + Tables.REPORTS + "." + WalletContract.ReportsColumns.WIDGET_ID
                + "=old." + WalletContract.WidgetsColumns.WIDGET_ID
                + "; END;");
        // Named after services and myservices but attached to trxs: deleting transaction "T1"
        // removes the myservices rows whose SERVICE_ID is "T1", for every account.
        db.execSQL("CREATE TRIGGER " + Tables.SERVICES + "_" + Tables.MYSERVICES + "_delete AFTER DELETE ON " +
                Tables.TRANSACTIONS + " BEGIN DELETE FROM " + Tables.MYSERVICES + "  WHERE "
                + Tables.MYSERVICES + "." + WalletContract.MyServicesColumns.SERVICE_ID
                + "=old." + WalletContract.TransactionsColumns.TRX_ID
                + "; END;");
        // Deleting a report removes the reports_tags rows sharing its WIDGET_ID. If two accounts
        // hold reports for the same widget, deleting either one clears the tag rows for both.
        db.execSQL("CREATE TRIGGER " + Tables.REPORTS + "_tags_delete AFTER DELETE ON " +
                Tables.REPORTS + " BEGIN DELETE FROM " + Tables.REPORTS_TAGS + "  WHERE "
                + Tables.REPORTS_TAGS + "." + WalletContract.ReportsTagsColumns.WIDGET_ID
                + "=old." + WalletContract.ReportsColumns.WIDGET_ID
                + "; END;");
        // Deleting a subscription removes its subscriptions_tags rows, matched on SUBSCRIPTION_ID.
        db.execSQL("CREATE TRIGGER subs_tags_delete AFTER DELETE ON " +
                Tables.SUBSCRIPTIONS + " BEGIN DELETE FROM " + Tables.SUBSCRIPTIONS_TAGS + "  WHERE "
                + Tables.SUBSCRIPTIONS_TAGS + "." + WalletContract.SubscriptionsTagsColumns.SUBSCRIPTION_ID
                + "=old." + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ID
                + "; END;");
        // Deleting a mobile-money entry removes its mobilemoney_tags rows, matched on
        // MOBILEMONEY_ID.
        db.execSQL("CREATE TRIGGER " + Tables.MOBILE_MONEY + "_tags_delete AFTER DELETE ON " +
                Tables.MOBILE_MONEY + " BEGIN DELETE FROM " + Tables.MOBILE_MONEY_TAGS + "  WHERE "
                + Tables.MOBILE_MONEY_TAGS + "." + WalletContract.MobileMoneyTagsColumns.MOBILEMONEY_ID
                + "=old." + WalletContract.MobileMoneyColumns.MOBILEMONEY_ID
                + "; END;");
    }

    /**
     * Rebuilds the transaction text index from scratch. Each trxs row yields one search row that
     * holds its id and its title as the searchable body. It takes the database as a parameter and
     * is static, so a caller with an open handle can run it without an instance.
     */
    static void updateTrxSearchIndex(SQLiteDatabase db) {
        // Clearing first makes the index match trxs as it is now, so entries of deleted
        // transactions do not linger. When trxs is empty, the index ends up empty.
        db.execSQL("DELETE FROM " + Tables.SEARCH_TRX);
        // Copies in a single INSERT ... SELECT. Only the title feeds the body, so text in other
        // transaction columns is not searchable.
        db.execSQL("INSERT INTO " + Tables.SEARCH_TRX + "("
                + TransactionsSearchColumns.TRX_ID + ","
                + TransactionsSearchColumns.BODY + ")"
                + " SELECT " + WalletContract.TransactionsColumns.TRX_ID
                + "," + WalletContract.TransactionsColumns.TRX_TITLE + " FROM " + Tables.TRANSACTIONS);
    }

    /**
     * Runs when the stored version is below DATABASE_VERSION, inside the helper's transaction. The
     * step methods mostly drop and recreate tables, so the rows those tables held are discarded,
     * not migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs both versions, which helps tell which steps below ran.
        LogUtils.LOGD(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // Pending syncs would work against the schema that is being replaced.
        Account account = AccountUtils.getSyncAccount(mContext);
        // With no sync account there is nothing to cancel, and the upgrade goes on the same way.
        if (account != null) {
            LogUtils.LOGI(TAG, "Cancelling any pending syncs for account");
            // Cancels sync requests for that account and the app's authority, so a queued sync
            // does not run against tables that are being replaced.
            ContentResolver.cancelSync(account, "com.peldedex.android.med");
        }

        LogUtils.LOGD(TAG, "After upgrade logic, at version " + oldVersion);
        // Every upgrade step from the old version onward is applied, in order.
        if (oldVersion < 88) {
            // The checks below are independent ifs, not else-ifs, so an old database passes
            // through every later step in order. Example: oldVersion 87 runs upgradeAtoB,
            // upgradeBtoC and upgradeCtoD; oldVersion 88 skips only the first step.
            LogUtils.LOGD(TAG, "Upgrading database from 2016 release A to 2016 release B.");
            // Must run before the later steps, which assume the tags and reports tables it builds.
            upgradeAtoB(db);
        }
        // Reached for any version up to 88, either directly or after the step above.
        if (oldVersion < 89) {
            LogUtils.LOGD(TAG, "Upgrading database from 2016 release B to 2017 release C.");
            // Rebuilds notifications_tags and myservices.
            upgradeBtoC(db);
        }
        // Every version below the current one ends here. Example: oldVersion 120 skips both
        // earlier steps and runs only upgradeCtoD.
        if (oldVersion < DATABASE_VERSION) {
            LogUtils.LOGD(TAG, "Upgrading database from 2016 release C to 2017 release D.");
            // Bringing any old file to version 144 ends with this step.
            upgradeCtoD(db);
        } else if (oldVersion != DATABASE_VERSION) {
            // Reached only when oldVersion is not below DATABASE_VERSION and differs from it,
            // meaning a stored version above 144. In that case the schema is rebuilt from nothing
            // instead of migrated.
            LogUtils.LOGW(TAG, "Upgrade unsuccessful -- destroying old data during upgrade");

            // Triggers on trxs are dropped by name, built from the same Tables concatenations
            // onCreate uses, so the names must stay in step with onCreate.
            db.execSQL("DROP TRIGGER IF EXISTS " + Tables.TRANSACTIONS + "_tags_delete");
            db.execSQL("DROP TRIGGER IF EXISTS " + Tables.TRANSACTIONS + "_feedback_delete");
            // This is the services_myservices_delete trigger, which is attached to trxs.
            db.execSQL("DROP TRIGGER IF EXISTS " + Tables.SERVICES + "_" + Tables.MYSERVICES + "_delete");

            // IF EXISTS keeps a drop from failing when that table is absent in the old file. Only
            // the tables listed here are dropped before onCreate recreates the schema.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.COUNTRIES);
            // Dropping a table in SQLite also drops the triggers attached to it.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TAGS);
            // Dropping the services table also drops its service_tags trigger.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SERVICES);
            // Any trxs triggers that remain are removed with the table.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TRANSACTIONS);
            // Drops myservices, whose rows were tied to transaction ids.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.MYSERVICES);
            // Drops the transaction-to-tag join rows.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TRANSACTIONS_TAGS);
            // Drops the tag-to-tag join rows.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TAGS_TAGS);
            // Drops the service-to-tag join rows.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SERVICES_TAGS);
            // Dropping carts also drops its cart_service_delete trigger.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CARTS);
            // Drops the cart items.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CARTS_SERVICE);
            // Dropping targets also drops its tag-cleanup trigger.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TARGETS);
            // Drops the target-to-tag join rows.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TARGETS_TAGS);
            // Dropping notifications also drops its tag-cleanup trigger.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATIONS);
            // Drops the notification-to-tag join rows.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATIONS_TAGS);
            // Dropping users also drops its tag-cleanup trigger.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
            // Drops the user-to-tag join rows.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS_TAGS);
            // Dropping widgets also drops its report-cleanup trigger.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.WIDGETS);
            // Dropping reports also drops its tag-cleanup trigger.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.REPORTS);
            // Drops the report-to-tag join rows.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.REPORTS_TAGS);
            // Dropping subscriptions also drops its subs_tags_delete trigger.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SUBSCRIPTIONS);
            // Drops the subscription-to-tag join rows.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SUBSCRIPTIONS_TAGS);
            // Drops feedback, whose rows pointed at transaction ids.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.FEEDBACK);
            // The FTS3 virtual table is dropped with the same statement as an ordinary table.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SEARCH_TRX);
            // Drops the suggestion table.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SEARCH_SUGGEST);

            // Recreates the schema with the same statements a fresh install uses, still inside the
            // upgrade transaction.
            onCreate(db);
        }

        // Runs after every path above. Because upgraded tables were emptied, stored sync state is
        // reset to match.
        LogUtils.LOGD(TAG, "Data invalidated; resetting our data createTimestamp.");
        // Resets the DataHandler timestamp, and the next line does the same for DatabaseHandler.
        DataHandler.resetDataTimestamp(mContext);
        DatabaseHandler.resetDataTimestamp(mContext);
        // Records that data is not loaded, so the preference flag matches the emptied tables.
        PrefUtils.setDataLoaded(mContext, false);
        // The bootstrap flag is set to true here, not false.
        PrefUtils.setDataBootstrapDone(mContext, true);
    }

    /**
     * Replaces the tags, reports and reports_tags tables with the current layout and recreates the
     * triggers that are attached to the replaced tables. Existing rows in those three tables are
     * lost.
     */
    private void upgradeAtoB(SQLiteDatabase db) {
        // Create tags table
        db.execSQL("DROP TABLE IF EXISTS " + Tables.TAGS);
        // Same definition as in onCreate. Dropping the old tags table also removed the
        // tag_tags_delete trigger attached to it, which is why it is created again below.
        db.execSQL("CREATE TABLE " + Tables.TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.TagsColumns.TAG_ORIGINAL_ID + " TEXT,"
                + WalletContract.TagsColumns.TAG_ID + " TEXT NOT NULL,"
                + WalletContract.TagsColumns.TAG_CATEGORY + " TEXT NOT NULL,"
                + WalletContract.TagsColumns.TAG_NAME + " TEXT NOT NULL,"
                + WalletContract.TagsColumns.TAG_ORDER_IN_CATEGORY + " INTEGER,"
                + WalletContract.TagsColumns.TAG_GROUPING_ORDER + " INTEGER,"
                + WalletContract.TagsColumns.TAG_COLOR + " TEXT NOT NULL,"
                + WalletContract.TagsColumns.TAG_ABSTRACT + " TEXT,"
                + WalletContract.TagsColumns.TAG_AMOUNT + " INTEGER NOT NULL DEFAULT 0,"
                + WalletContract.TagsColumns.TAG_VALUE + " INTEGER NOT NULL DEFAULT 0,"
                + WalletContract.TagsColumns.TAG_ICON + " TEXT,"
                + WalletContract.TagsColumns.TAG_LOGO + " TEXT,"
                + WalletContract.TagsColumns.TAG_TAGS + " TEXT,"
                + WalletContract.TagsColumns.TAG_CREATED + " INTEGER NOT NULL,"
                + WalletContract.TagsColumns.TAG_UPDATED + " INTEGER,"
                + "UNIQUE (" + WalletContract.TagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");

        // Dropping reports removes its reports_tags cleanup trigger along with it.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.REPORTS);
        // Same layout as in onCreate: one row per widget per account, with dirty and in_widget
        // starting at 1.
        db.execSQL("CREATE TABLE " + Tables.REPORTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.ReportsColumns.WIDGET_ID + " TEXT NOT NULL REFERENCES " + Tables.WIDGETS + "(" + WalletContract.WidgetsColumns.WIDGET_ID + "),"
                + WalletContract.ReportsColumns.WIDGET_NAME + " TEXT NOT NULL,"
                + WalletContract.ReportsColumns.WIDGET_TAGS + " TEXT,"
                + WalletContract.ReportsColumns.WIDGET_ORDER + " INTEGER,"
                + WalletContract.ReportsColumns.WIDGET_INTERVAL + " INTEGER INTEGER NOT NULL DEFAULT 2,"
                + WalletContract.ReportsColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + "dirty INTEGER NOT NULL DEFAULT 1,"
                + "in_widget INTEGER NOT NULL DEFAULT 1,"
                + "UNIQUE (" + WalletContract.ReportsColumns.WIDGET_ID + ',' + WalletContract.ReportsColumns.ACCOUNT_NAME + ") ON CONFLICT REPLACE)");

        // reports_tags is rebuilt empty, which fits the reports table above being emptied as well.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.REPORTS_TAGS);
        // Same definition as in onCreate.
        db.execSQL("CREATE TABLE " + Tables.REPORTS_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.ReportsTagsColumns.WIDGET_ID + " TEXT NOT NULL REFERENCES " + Tables.WIDGETS + "(" + WalletContract.WidgetsColumns.WIDGET_ID + "),"
                + WalletContract.ReportsTagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "(" + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.ReportsTagsColumns.WIDGET_ID + ',' + WalletContract.ReportsTagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");

        // Recreated because the DROP of tags removed it. If the tags table had not existed before,
        // this adds it fresh.
        db.execSQL("CREATE TRIGGER " + Tables.TAGS_TAGS + "_delete AFTER DELETE ON " +
                Tables.TAGS + " BEGIN DELETE FROM " + Tables.TAGS_TAGS + "  WHERE "
                + Tables.TAGS_TAGS + "." + WalletContract.TagsColumns.TAG_TAG_ID
                + "=old." + WalletContract.TagsColumns.TAG_ID
                + "; END;");
        // Recreated because the DROP of reports removed it, so report deletes keep clearing their
        // tag rows.
        db.execSQL("CREATE TRIGGER " + Tables.REPORTS + "_tags_delete AFTER DELETE ON " +
                Tables.REPORTS + " BEGIN DELETE FROM " + Tables.REPORTS_TAGS + "  WHERE "
                + Tables.REPORTS_TAGS + "." + WalletContract.ReportsTagsColumns.WIDGET_ID
                + "=old." + WalletContract.ReportsColumns.WIDGET_ID
                + "; END;");
    }

    /**
     * Replaces notifications_tags and myservices with the current layout; rows in both are
     * discarded. No triggers are attached to either table, so none need recreating, while the
     * triggers on notifications and trxs that delete from them survive.
     */
    private void upgradeBtoC(SQLiteDatabase db) {
        // The notifications trigger that deletes from this table lives on notifications, so it
        // outlives this drop.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATIONS_TAGS);
        // Same definition as in onCreate.
        db.execSQL("CREATE TABLE " + Tables.NOTIFICATIONS_TAGS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.NotificationsTagsColumns.NOTIFICATION_ID + " TEXT NOT NULL REFERENCES " + Tables.NOTIFICATIONS + "(" + WalletContract.NotificationsColumns.NOTIFICATION_ID + "),"
                + WalletContract.NotificationsTagsColumns.TAG_ID + " TEXT NOT NULL REFERENCES " + Tables.TAGS + "(" + WalletContract.TagsColumns.TAG_ID + "),"
                + "UNIQUE (" + WalletContract.NotificationsTagsColumns.NOTIFICATION_ID + ',' + WalletContract.NotificationsTagsColumns.TAG_ID + ") ON CONFLICT REPLACE)");

        // The trxs trigger that deletes from myservices survives this drop, since it is attached
        // to trxs.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.MYSERVICES);
        // Same definition as in onCreate, with the unique (SERVICE_ID, ACCOUNT_NAME) pair and
        // dirty and IN_SERVICES starting at 1.
        db.execSQL("CREATE TABLE " + Tables.MYSERVICES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.MyServicesColumns.SERVICE_ID + " TEXT NOT NULL REFERENCES " + Tables.TRANSACTIONS + "(" + WalletContract.TransactionsColumns.TRX_ID + "),"
                + WalletContract.MyServicesColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + WalletContract.MyServicesColumns.SERVICE_TIME_IN + " INTEGER NOT NULL,"
                + WalletContract.MyServicesColumns.SERVICE_TIME_OUT + " INTEGER,"
                + "dirty INTEGER NOT NULL DEFAULT 1,"
                + WalletContract.MyServicesColumns.IN_SERVICES + " INTEGER NOT NULL DEFAULT 1,"
                + "UNIQUE (" + WalletContract.MyServicesColumns.SERVICE_ID + ',' + WalletContract.MyServicesColumns.ACCOUNT_NAME + ") ON CONFLICT REPLACE)");

    }

    /**
     * Replaces services, trxs, notifications, subscriptions, mobilemoney and users, then recreates
     * every trigger that was attached to those tables, because each DROP took its triggers with
     * it. Data in the replaced tables is lost. Their join tables and feedback are kept, but their
     * rows may refer to ids that no longer exist.
     */
    private void upgradeCtoD(SQLiteDatabase db) {
        // Dropping services also removes the service_tags_delete trigger, which is recreated at
        // the end of this method.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SERVICES);
        // Same definition as in onCreate, including the required ACCOUNT_NAME.
        db.execSQL("CREATE TABLE " + Tables.SERVICES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.ServicesColumns.SERVICE_ORIGINAL_ID + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_ID + " TEXT NOT NULL,"
                + WalletContract.ServicesColumns.SERVICE_CATEGORY + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_NAME + " TEXT NOT NULL,"
                + WalletContract.ServicesColumns.SERVICE_ORDER_IN_CATEGORY + " INTEGER,"
                + WalletContract.ServicesColumns.SERVICE_COLOR + " TEXT NOT NULL,"
                + WalletContract.ServicesColumns.SERVICE_ABSTRACT + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_COUNTER + " INTEGER NOT NULL DEFAULT 0,"
                + WalletContract.ServicesColumns.SERVICE_NUMBER + " INTEGER DEFAULT 0,"
                + WalletContract.ServicesColumns.SERVICE_DISCOUNT + " INTEGER DEFAULT 0,"
                + WalletContract.ServicesColumns.SERVICE_DISTANCE + " INTEGER DEFAULT 0,"
                + WalletContract.ServicesColumns.SERVICE_VAT + " INTEGER DEFAULT 0,"
                + WalletContract.ServicesColumns.SERVICE_TAGS + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_LOGO + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_ICON + " TEXT,"
                + WalletContract.ServicesColumns.SERVICE_CREATED + " INTEGER NOT NULL,"
                + WalletContract.ServicesColumns.SERVICE_UPDATED + " INTEGER,"
                + WalletContract.ServicesColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + "UNIQUE (" + WalletContract.ServicesColumns.SERVICE_ID + ") ON CONFLICT REPLACE)");

        // Dropping trxs removes three triggers: feedback cleanup, tag cleanup and myservices
        // cleanup. All three are recreated below.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.TRANSACTIONS);
        // Must match the onCreate definition column for column, since both paths have to produce
        // the same current schema.
        db.execSQL("CREATE TABLE " + Tables.TRANSACTIONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.TransactionsColumns.UPDATED + " INTEGER NOT NULL,"
                + WalletContract.TransactionsColumns.TRX_ID + " TEXT NOT NULL,"
                + WalletContract.TransactionsColumns.TRX_REF + " TEXT NOT NULL,"
                + WalletContract.TransactionsColumns.TRX_GROUP_ID + " TEXT,"
                + WalletContract.TransactionsColumns.COUNTRY_ID + " TEXT REFERENCES " + Tables.COUNTRIES + "(" + WalletContract.CountriesColumns.COUNTRY_ID + "),"
                + WalletContract.TransactionsColumns.TRX_CREATED + " INTEGER NOT NULL,"
                + WalletContract.TransactionsColumns.TRX_UPDATED + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_AMOUNT + " INTEGER NOT NULL DEFAULT 0,"
                + WalletContract.TransactionsColumns.TRX_DISCOUNT + " INTEGER DEFAULT 0,"
                + WalletContract.TransactionsColumns.TRX_COST + " INTEGER DEFAULT 0,"
                + WalletContract.TransactionsColumns.TRX_TITLE + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_ABSTRACT + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_URL + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_NOTES_URL + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_TAGS + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_GROUPING_ORDER + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_IMPORT_HASHCODE + " TEXT NOT NULL DEFAULT '',"
                + WalletContract.TransactionsColumns.TRX_MAIN_TAG + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_COLOR + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_COUNTER + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_LAT + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_LNG + " INTEGER,"
                + WalletContract.TransactionsColumns.TRX_CURRENCY + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_PHOTO_URL + " TEXT,"
                + WalletContract.TransactionsColumns.TRX_POSTEDBY + " TEXT,"
                + WalletContract.TransactionsColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + "UNIQUE (" + WalletContract.TransactionsColumns.TRX_ID + ") ON CONFLICT REPLACE)");

        // Dropping notifications removes its tag-cleanup trigger, which is recreated below.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATIONS);
        // Same definition as in onCreate.
        db.execSQL("CREATE TABLE " + Tables.NOTIFICATIONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.NotificationsColumns.NOTIFICATION_ID + " TEXT NOT NULL,"
                + WalletContract.NotificationsColumns.NOTIFICATION_NAME + " TEXT NOT NULL,"
                + WalletContract.NotificationsColumns.NOTIFICATION_DESCRIPTION + " TEXT,"
                + WalletContract.NotificationsColumns.NOTIFICATION_IMAGE + " TEXT,"
                + WalletContract.NotificationsColumns.NOTIFICATION_TAGS + " TEXT,"
                + WalletContract.NotificationsColumns.NOTIFICATION_ACTION + " TEXT,"
                + WalletContract.NotificationsColumns.NOTIFICATION_DATE + " INTEGER NOT NULL,"
                + WalletContract.NotificationsColumns.NOTIFICATION_READ + " INTEGER,"
                + "UNIQUE (" + WalletContract.NotificationsColumns.NOTIFICATION_ID + ") ON CONFLICT REPLACE)");

        // Dropping subscriptions removes subs_tags_delete, which is recreated below.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SUBSCRIPTIONS);
        // Same definition as in onCreate, unique on (account, tags).
        db.execSQL("CREATE TABLE " + Tables.SUBSCRIPTIONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ID + " TEXT NOT NULL REFERENCES " + Tables.SUBSCRIPTIONS + "(" + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ID + "),"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_NAME + " TEXT NOT NULL,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ACCOUNT + " TEXT NOT NULL,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ICON + " TEXT,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_TAGS + " TEXT,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ORDER + " INTEGER,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_INTERVAL + " INTEGER INTEGER NOT NULL DEFAULT 2,"
                + WalletContract.SubscriptionsColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_CREATED + " INTEGER NOT NULL,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_UPDATED + " INTEGER,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_DUE + " INTEGER,"
                + WalletContract.SubscriptionsColumns.SUBSCRIPTION_LAST + " INTEGER DEFAULT 0,"
                + "UNIQUE (" + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ACCOUNT + ", " + WalletContract.SubscriptionsColumns.SUBSCRIPTION_TAGS + ") ON CONFLICT REPLACE)");

        // Dropping mobilemoney removes its tag-cleanup trigger, which is recreated below.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.MOBILE_MONEY);
        // Same definition as in onCreate, unique on (account, tags).
        db.execSQL("CREATE TABLE " + Tables.MOBILE_MONEY + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_ID + " TEXT NOT NULL REFERENCES " + Tables.MOBILE_MONEY + "(" + WalletContract.MobileMoneyColumns.MOBILEMONEY_ID + "),"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_NAME + " TEXT NOT NULL,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_ACCOUNT + " TEXT NOT NULL,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_ICON + " TEXT,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_TAGS + " TEXT,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_ORDER + " INTEGER,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_INTERVAL + " INTEGER INTEGER NOT NULL DEFAULT 2,"
                + WalletContract.MobileMoneyColumns.ACCOUNT_NAME + " TEXT NOT NULL ,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_CREATE_DATE + " INTEGER NOT NULL,"
                + WalletContract.MobileMoneyColumns.MOBILEMONEY_UPDATE_DATE + " INTEGER,"
                + "UNIQUE (" + WalletContract.MobileMoneyColumns.MOBILEMONEY_ACCOUNT + ", " + WalletContract.MobileMoneyColumns.MOBILEMONEY_TAGS + ") ON CONFLICT REPLACE)");

        // Dropping users removes its tag-cleanup trigger, which is recreated below.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
        // Same definition as in onCreate, with the phone value required.
        db.execSQL("CREATE TABLE " + Tables.USERS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WalletContract.UsersColumns.USER_ID + " TEXT NOT NULL,"
                + WalletContract.UsersColumns.USER_FIRST_NAME + " TEXT,"
                + WalletContract.UsersColumns.USER_LAST_NAME + " TEXT,"
                + WalletContract.UsersColumns.USER_PHONE + " TEXT NOT NULL,"
                + WalletContract.UsersColumns.USER_ICON + " TEXT,"
                + WalletContract.UsersColumns.USER_TAGS + " TEXT,"
                + "UNIQUE (" + WalletContract.UsersColumns.USER_ID + ") ON CONFLICT REPLACE)");

        // Restores feedback cleanup on the new trxs table. The statement is the same one onCreate
        // uses.
        db.execSQL("CREATE TRIGGER " + Tables.TRANSACTIONS + "_feedback_delete AFTER DELETE ON " +
                Tables.TRANSACTIONS + " BEGIN DELETE FROM " + Tables.FEEDBACK + "  WHERE "
                + Tables.FEEDBACK + ".trx_id"
                + "=old." + WalletContract.TransactionsColumns.TRX_ID
                + "; END;");
        // Restores transaction-to-tag cleanup on the new trxs table.
        db.execSQL("CREATE TRIGGER " + Tables.TRANSACTIONS + "_tags_delete AFTER DELETE ON " +
                Tables.TRANSACTIONS + " BEGIN DELETE FROM " + Tables.TRANSACTIONS_TAGS + "  WHERE "
                + Tables.TRANSACTIONS_TAGS + "." + WalletContract.TransactionsTagsColumns.TRX_ID
                + "=old." + WalletContract.TransactionsColumns.TRX_ID
                + "; END;");
        // Restores service-to-tag cleanup on the new services table.
        db.execSQL("CREATE TRIGGER " + Tables.SERVICES_TAGS + "_delete AFTER DELETE ON " +
                Tables.SERVICES + " BEGIN DELETE FROM " + Tables.SERVICES_TAGS + "  WHERE "
                + Tables.SERVICES_TAGS + "." + WalletContract.ServicesTagsColumns.SERVICE_ID
                + "=old." + WalletContract.ServicesColumns.SERVICE_ID
                + "; END;");
        // Restores notification-to-tag cleanup on the new notifications table.
        db.execSQL("CREATE TRIGGER " + Tables.NOTIFICATIONS + "_tags_delete AFTER DELETE ON " +
                Tables.NOTIFICATIONS + " BEGIN DELETE FROM " + Tables.NOTIFICATIONS_TAGS + "  WHERE "
                + Tables.NOTIFICATIONS_TAGS + "." + WalletContract.NotificationsTagsColumns.NOTIFICATION_ID
                + "=old." + WalletContract.NotificationsColumns.NOTIFICATION_ID
                + "; END;");
        // Restores user-to-tag cleanup on the new users table.
        db.execSQL("CREATE TRIGGER " + Tables.USERS + "_tags_delete AFTER DELETE ON " +
                Tables.USERS + " BEGIN DELETE FROM " + Tables.USERS_TAGS + "  WHERE "
                + Tables.USERS_TAGS + "." + WalletContract.UsersTagsColumns.USER_ID
                + "=old." + WalletContract.UsersColumns.USER_ID
                + "; END;");
        // Restores the trxs trigger that removes myservices rows sharing the deleted TRX_ID.
        db.execSQL("CREATE TRIGGER " + Tables.SERVICES + "_" + Tables.MYSERVICES + "_delete AFTER DELETE ON " +
                Tables.TRANSACTIONS + " BEGIN DELETE FROM " + Tables.MYSERVICES + "  WHERE "
                + Tables.MYSERVICES + "." + WalletContract.MyServicesColumns.SERVICE_ID
                + "=old." + WalletContract.TransactionsColumns.TRX_ID
                + "; END;");
        // Restores subscription-to-tag cleanup on the new subscriptions table.
        db.execSQL("CREATE TRIGGER subs_tags_delete AFTER DELETE ON " +
                Tables.SUBSCRIPTIONS + " BEGIN DELETE FROM " + Tables.SUBSCRIPTIONS_TAGS + "  WHERE "
                + Tables.SUBSCRIPTIONS_TAGS + "." + WalletContract.SubscriptionsTagsColumns.SUBSCRIPTION_ID
                + "=old." + WalletContract.SubscriptionsColumns.SUBSCRIPTION_ID
                + "; END;");
        // Restores mobile-money-to-tag cleanup on the new mobilemoney table.
        db.execSQL("CREATE TRIGGER " + Tables.MOBILE_MONEY + "_tags_delete AFTER DELETE ON " +
                Tables.MOBILE_MONEY + " BEGIN DELETE FROM " + Tables.MOBILE_MONEY_TAGS + "  WHERE "
                + Tables.MOBILE_MONEY_TAGS + "." + WalletContract.MobileMoneyTagsColumns.MOBILEMONEY_ID
                + "=old." + WalletContract.MobileMoneyColumns.MOBILEMONEY_ID
                + "; END;");
    }

    /**
     * Simple shortcut for calling {@link Context#deleteDatabase(String)}.
     */
    public static void deleteDatabase(Context context) {
        // The file name must match the one passed to SQLiteOpenHelper in the constructor. After
        // deletion, the next open sees no schema and runs onCreate.
        context.deleteDatabase("med.db");
    }

    /**
     * Table names used in every statement in this class. Trigger names are also built from them,
     * so renaming a constant changes both the table and its trigger names, and the DROP TRIGGER
     * statements in onUpgrade follow automatically.
     */
    private interface Tables {
        /**
         * Tags, keyed by TAG_ID and referenced by every *_tags join table.
         */
        String TAGS = "tags";
        /**
         * Tag-to-tag links, cleaned up by the trigger on tags.
         */
        String TAGS_TAGS = "tag_tags";
        /**
         * Countries, referenced by trxs.COUNTRY_ID.
         */
        String COUNTRIES = "countries";
        /**
         * Services, referenced by service_tags and carts_service.
         */
        String SERVICES = "services";
        /**
         * The transactions table is named "trxs", so its derived trigger names read as
         * "trxs_tags_delete" and "trxs_feedback_delete".
         */
        String TRANSACTIONS = "trxs";
        /**
         * Also prefixes the trigger name "service_tags_delete", even though that trigger is
         * attached to services.
         */
        String SERVICES_TAGS = "service_tags";
        /**
         * Combined with SERVICES to name the trigger "services_myservices_delete" on trxs.
         */
        String MYSERVICES = "myservices";
        /**
         * Carts, whose deletion clears carts_service through cart_service_delete.
         */
        String CARTS = "carts";
        /**
         * Cart items, one row per (cart, service) pair.
         */
        String CARTS_SERVICE = "carts_service";
        /**
         * Targets, with a tag-cleanup trigger.
         */
        String TARGETS = "targets";
        /**
         * Target-to-tag links.
         */
        String TARGETS_TAGS = "targets_tags";
        /**
         * Notifications, with a tag-cleanup trigger.
         */
        String NOTIFICATIONS = "notifications";
        /**
         * Notification-to-tag links.
         */
        String NOTIFICATIONS_TAGS = "notifications_tags";
        /**
         * Users, with a tag-cleanup trigger.
         */
        String USERS = "users";
        /**
         * User-to-tag links.
         */
        String USERS_TAGS = "users_tags";

        /**
         * Widgets, whose deletion cascades to reports and then reports_tags.
         */
        String WIDGETS = "widgets";
        /**
         * Reports, one row per widget per account.
         */
        String REPORTS = "reports";
        /**
         * Report tag rows, matched by widget id.
         */
        String REPORTS_TAGS = "reports_tags";
        /**
         * Subscriptions, unique by account and tags.
         */
        String SUBSCRIPTIONS = "subscriptions";
        /**
         * Subscription-to-tag links, cleaned up by subs_tags_delete.
         */
        String SUBSCRIPTIONS_TAGS = "subscriptions_tags";
        /**
         * Mobile-money entries, unique by account and tags.
         */
        String MOBILE_MONEY = "mobilemoney";
        /**
         * Mobile-money-to-tag links.
         */
        String MOBILE_MONEY_TAGS = "mobilemoney_tags";

        /**
         * Feedback rows, linked to transactions through the literal trx_id column.
         */
        String FEEDBACK = "feedback";
        /**
         * Transaction-to-tag links, cleaned up by the trxs tag trigger.
         */
        String TRANSACTIONS_TAGS = "trxs_tags";


        // Tables used for searching; trxs_search is an FTS3 virtual table
        String SEARCH_TRX = "trxs_search";
        /**
         * Rows in this table carry only a suggestion text column.
         */
        String SEARCH_SUGGEST = "search_suggest";
    }

    /**
     * Column names for the FTS3 table trxs_search. updateTrxSearchIndex fills BODY from the
     * transaction title and TRX_ID from the transaction id.
     */
    private interface TransactionsSearchColumns {
        /**
         * Transaction text used for searching.
         */
        String BODY = "body";
        /**
         * Transaction ID ({@link WalletContract.TransactionsColumns#TRX_ID})
         * brought in here for indexing purposes.
         */
        String TRX_ID = "trx_id";
    }
}
