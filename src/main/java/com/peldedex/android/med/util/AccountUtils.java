/*
 * Keeps the user's account state in the app's default SharedPreferences: the active account name,
 * the sync account name, an auth token kept per active account, and profile fields such as names,
 * email, phone and level. Account objects are built when asked for, from a stored name plus the
 * account type string resource. The first time getSyncAccount runs, it also registers a device
 * account with AccountManager. Auth tokens are read under a prefix followed by the active account
 * name, so getAuthToken returns nothing until setActiveAccount has stored a name. logOut clears
 * the profile keys and the active account name but leaves the sync account stored.
 */
package com.peldedex.android.med.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.peldedex.android.med.R;

import static com.peldedex.android.med.util.LogUtils.LOGD;

/**
 * A utility class for dealing with accounts on the device.
 */
public class AccountUtils {
    private static final String TAG = LogUtils.makeLogTag(AccountUtils.class);

    /**
     * Holds the plain account name; every account-specific lookup in this class derives from it,
     * and a missing or empty value means no user is active.
     */
    private static final String PREF_ACTIVE_ACCOUNT = "active_account";
    private static final String PREF_SYNC_ACCOUNT = "sync_account";
    /**
     * Prefix only: the real key is this string followed by the active account name, joined by
     * makeAccountSpecificPrefKey.
     */
    private static final String PREF_AUTH_TOKEN = "auth_token_";

    /**
     * These profile keys are read, written and removed as exact keys, never joined with an account
     * name.
     */
    private static final String PREF_IMAGE_COVER_URL = "cover_url_";
    private static final String PREF_IMAGE_PROFILE_URL = "image_url_";

    private static final String PREF_USER_FIRST_NAME = "user_first_name_";
    private static final String PREF_USER_LAST_NAME = "user_last_name_";
    private static final String PREF_USER_EMAIL = "user_email_";
    private static final String PREF_USER_PHONE = "user_phone_";
    private static final String PREF_USER_LEVEL = "user_level";
    private static final String PREF_FACEBOOK_NAME = "facebook_name_";
    private static final String PREF_FACEBOOK_EMAIL = "facebook_email_";
    private static final String PREF_TWITTER_NAME = "twitter_name_";
    private static final String PREF_TWITTER_EMAIL = "twitter_email_";
    private static final String PREF_TWITTER_IMAGE_URL = "twitter_image_url_";
    private static final String PREF_TWITTER_COVER_URL = "twitter_cover_url_";
    private static final String PREF_NAME = "name_";

    private static final String PREF_PROFILE_ID = "profile_id_";



    /**
     * Scopes requested for the OAuth2 token; their order here sets their order in AUTH_TOKEN_TYPE.
     */
    public static final String[] AUTH_SCOPES = {
            "https://www.googleapis.com/auth/plus.login",
            "https://www.googleapis.com/auth/drive.appdata",
            "https://www.googleapis.com/auth/userinfo.phone"
    };


    /**
     * Built once at class load as "oauth2:" followed by each scope and a space, so the value ends
     * with a trailing space; for scopes A, B and C it is "oauth2:A B C ".
     */
    static final String AUTH_TOKEN_TYPE;
    static {
        StringBuilder sb = new StringBuilder();
        sb.append("oauth2:");
        for (String scope : AUTH_SCOPES) {
            sb.append(scope).append(" ");
        }
        AUTH_TOKEN_TYPE = sb.toString();
    }

    /**
     * Every key lives in the default preferences file, which other code using that file shares.
     */
    private static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * An empty stored name counts the same as a missing one.
     */
    public static boolean hasActiveAccount(Context ctx) {
        return !TextUtils.isEmpty(getActiveAccountName(ctx));
    }

    public static String getActiveAccountName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_ACTIVE_ACCOUNT, null);
    }

    /**
     * Returns null rather than an Account when no name is stored, so callers must check for null;
     * the account type comes from a string resource.
     */
    public static Account getActiveAccount(Context ctx) {
        String name = getActiveAccountName(ctx);
        return TextUtils.isEmpty(name) ? null : new Account(name, ctx.getString(R.string.my_wallet_account_type));
    }

    /**
     * Writes asynchronously with apply() and returns true even for a null or empty name; passing
     * null removes the key, so hasActiveAccount then returns false.
     */
    public static boolean setActiveAccount(Context ctx, String accountName) {
        LOGD(TAG, "Set active account to: " + accountName);

        getSharedPreferences(ctx)
            .edit().putString(PREF_ACTIVE_ACCOUNT, accountName).apply();
        return true;
    }

    public static String getSyncAccountName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_SYNC_ACCOUNT, null);
    }

    /**
     * Returns the stored sync account, or on first use tries to register one with AccountManager
     * and remember its name.
     */
    public static Account getSyncAccount(Context ctx) {
        String accountName = getSyncAccountName(ctx);
        if (accountName == null) {
            // no sync account stored yet: create one named from the string resource
            accountName = ctx.getString(R.string.sync_account_name);
            Account account = new Account(accountName, ctx.getString(R.string.my_wallet_account_type));
            // When addAccountExplicitly returns false, for example because the account already
            // exists, the name is not stored. The method then falls through and builds the same
            // Account object, so the next call tries to add it again.
            if (AccountManager.get(ctx).addAccountExplicitly(account, null, null)) {
                setSyncAccount(ctx, accountName);
                return account;
            }
        }

        return new Account(accountName, ctx.getString(R.string.my_wallet_account_type));
    }

    /**
     * Rejects a null or empty name with false and leaves the stored value unchanged, unlike
     * setActiveAccount.
     */
    public static boolean setSyncAccount(Context ctx, String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            return false;
        }
        LOGD(TAG, "Set sync account to: " + accountName);
        getSharedPreferences(ctx).edit().putString(PREF_SYNC_ACCOUNT, accountName).apply();
        return true;
    }

    /**
     * Returns null when no account is active; otherwise the key depends on which account is active
     * at the time of the call.
     */
    private static String makeAccountSpecificPrefKey(Context ctx, String prefix) {
        return hasActiveAccount(ctx) ? makeAccountSpecificPrefKey(getActiveAccountName(ctx), prefix) : null;
    }

    /**
     * Appends the name to the prefix: "auth_token_" and "acct1" give "auth_token_acct1".
     */
    private static String makeAccountSpecificPrefKey(String accountName, String prefix) {
        return prefix + accountName;
    }

    /**
     * Checks for an active account first, so the key passed to getString is never null; tokens
     * stored under other account names are not seen.
     */
    public static String getAuthToken(Context ctx) {
        final SharedPreferences sp = getSharedPreferences(ctx);
        return hasActiveAccount(ctx)
                ? sp.getString(makeAccountSpecificPrefKey(ctx, PREF_AUTH_TOKEN), null) : null;
    }
    public static String getImageUrl(Context ctx){
        final SharedPreferences sp = getSharedPreferences(ctx);
        return sp.getString(PREF_IMAGE_PROFILE_URL,null);
    }

    public static void setUserFirstName(Context ctx,String name){

        SharedPreferences prf = getSharedPreferences(ctx);
        prf.edit().putString(PREF_USER_FIRST_NAME,name).apply();
        prf.edit().apply();
    }
    public static void setUserLastName(Context ctx,String name){
        SharedPreferences prf = getSharedPreferences(ctx);
        prf.edit().putString(PREF_USER_LAST_NAME,name).apply();
        prf.edit().apply();
    }

    public static String getUserFirstName(Context ctx){
        final SharedPreferences sp = getSharedPreferences(ctx);
        return sp.getString(PREF_USER_FIRST_NAME,null);
    }
    public static String getUserLastName(Context ctx){
        final SharedPreferences sp = getSharedPreferences(ctx);
        return sp.getString(PREF_USER_LAST_NAME,null);
    }

    public static void setUserEmail(Context ctx,String email){
        SharedPreferences prf = getSharedPreferences(ctx);
        prf.edit().putString(PREF_USER_EMAIL,email).apply();
    }
    public static String getUserPhone(Context ctx){
        final SharedPreferences sp = getSharedPreferences(ctx);
        return sp.getString(PREF_USER_PHONE,null);
    }

    /**
     * Stored as an int under a fixed key; logOut removes it.
     */
    public static void setUserLevel(Context ctx,int level){
        SharedPreferences pref = getSharedPreferences(ctx);
        pref.edit().putInt(PREF_USER_LEVEL, level).apply();
        pref.edit().apply();
    }
    /**
     * Removes each key through its own editor and apply() call. The sync account and any
     * per-account auth token are left in place, so a later setActiveAccount with the same name
     * finds the old token again.
     */
    public static void logOut(Context ctx){
        SharedPreferences pref = getSharedPreferences(ctx);
        pref.edit().remove(PREF_USER_LAST_NAME).apply();
        pref.edit().remove(PREF_USER_FIRST_NAME).apply();
        pref.edit().remove(PREF_USER_EMAIL).apply();
        pref.edit().remove(PREF_USER_PHONE).apply();
        pref.edit().remove(PREF_USER_LEVEL).apply();
//Facebook
        pref.edit().remove(PREF_FACEBOOK_NAME).apply();
        pref.edit().remove(PREF_FACEBOOK_EMAIL).apply();

// Twitter
        pref.edit().remove(PREF_TWITTER_NAME).apply();
        pref.edit().remove(PREF_TWITTER_EMAIL).apply();
        pref.edit().remove(PREF_TWITTER_IMAGE_URL).apply();
        pref.edit().remove(PREF_TWITTER_COVER_URL).apply();
// Google
        pref.edit().remove(PREF_NAME).apply();
        pref.edit().remove(PREF_PROFILE_ID).apply();
        pref.edit().remove(PREF_IMAGE_COVER_URL).apply();
        pref.edit().remove(PREF_IMAGE_PROFILE_URL).apply();

        // Putting a null string removes the key, so hasActiveAccount returns false afterwards.
        pref.edit().putString(PREF_ACTIVE_ACCOUNT, null).apply();

        pref.edit().apply();
    }


}
