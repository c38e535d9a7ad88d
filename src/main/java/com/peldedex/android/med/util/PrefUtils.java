/*
 * Reads and writes the app's flags, counters, timestamps and display settings in the default
 * SharedPreferences of the given Context. Every method looks that store up again instead of
 * caching it, and every write goes through apply(). Apply updates the in-memory values at once and
 * saves them to disk in the background. Data freshness is tracked with one general
 * "pref_data_updated" flag plus one flag per data type, and a type string passed to getDataCount,
 * setDataCount or setDataUpdated picks which flag key to use. The mark*Updated methods raise the
 * general flag first and then the type's own flag. Listener registration at the end lets callers
 * observe any of these keys changing.
 */
package com.peldedex.android.med.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peldedex.android.med.Config;

import java.util.TimeZone;

/**
 * Various utilities to handle shared preferences.
 */
public class PrefUtils {
    private static final String TAG = LogUtils.makeLogTag("PrefUtils");

    /**
     * Gets the timezone to use to display Med times. Unless the user has chosen local
     * times, this function will return {@link Config#TIMEZONE}. Otherwise, it will return
     * the user's current timezone.
     *
     * @param context The Context.
     * @return The TimeZone that should be used to adjust times for display.
     */
    public static TimeZone getDisplayTimeZone(Context context) {
        // Local time is used only when both checks pass: the user has enabled "pref_local_times"
        // and a default zone is available. With the preference off, the result is Config.TIMEZONE
        // whatever zone the device is set to.
        TimeZone tz = TimeZone.getDefault();
        // A null context makes isUsingLocalTime return false, so this also falls back to
        // Config.TIMEZONE instead of failing on the preferences lookup.
        return (!isUsingLocalTime(context) || tz == null) ? Config.TIMEZONE : tz;
    }

    /**
     * Indicates whether the user has chosen to see times in local time (or, otherwise,
     * in {@link Config#TIMEZONE}).
     *
     * @param context The context to use.
     * @return Whether local time should be used.
     */
    public static boolean isUsingLocalTime(Context context) {
        // A null context is answered as "not using local time", the same answer as an absent
        // preference.
        if (context == null) {
            return false;
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // OFF by default
            return sp.getBoolean("pref_local_times", false);
        }
    }

    /**
     * Reads false until setDataLoaded(context, true) or markDataLoaded has been called, so a fresh
     * install reports no data loaded.
     */
    public static boolean isDataLoaded(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("pref_data_loaded", false);
    }

    /**
     * Shorthand for setDataLoaded with true; both write the same "pref_data_loaded" key.
     */
    public static void markDataLoaded(Context context) {
        setDataLoaded(context, true);
    }

    public static void setDataLoaded(Context context, boolean loaded) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_data_loaded", loaded).apply();
    }

    /**
     * Writes the same key as setDataBootstrapDone(context, true); isDataBootstrapDone reads it
     * back, defaulting to false.
     */
    public static void markDataBootstrapDone(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_data_bootstrap_done_35", true).apply();
    }

    public static void setDataBootstrapDone(Context context, boolean done) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_data_bootstrap_done_35", done).apply();
    }

    public static boolean isDataBootstrapDone(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("pref_data_bootstrap_done_35", false);
    }

    /**
     * Maps a type name to its freshness key and reads the counter stored under that key plus
     * "_count". For example, "tags" reads "pref_tags_updated_count". A null or unrecognised type
     * falls back to "pref_data_updated_count". Calling equals on the literal keeps a null type
     * from throwing.
     */
    public static int getDataCount(Context context, String type) {
        String key = "pref_data_updated";

        if ("tags".equals(type)) {
            key = "pref_tags_updated";
        } else if ("services".equals(type)) {
            key = "pref_services_updated";
        } else if ("subscriptions".equals(type)) {
            key = "pref_subscriptions_updated";
        } else if ("mobilemoney".equals(type)) {
            key = "pref_mobilemoney_updated";
        } else if ("reports".equals(type)) {
            key = "pref_reports_updated";
        } else if ("users".equals(type)) {
            key = "pref_users_updated";
        } else if ("targets".equals(type)) {
            key = "pref_targets_updated";
        }

        // A counter that has never been stored reads as 0.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(key + "_count", 0);
    }

    /**
     * Uses the same type-to-key table as getDataCount. The two tables must stay identical, or a
     * count written here is stored under a key the getter never reads.
     */
    public static void setDataCount(Context context, String type, int count) {
        String key = "pref_data_updated";

        if ("tags".equals(type)) {
            key = "pref_tags_updated";
        } else if ("services".equals(type)) {
            key = "pref_services_updated";
        } else if ("subscriptions".equals(type)) {
            key = "pref_subscriptions_updated";
        } else if ("mobilemoney".equals(type)) {
            key = "pref_mobilemoney_updated";
        } else if ("reports".equals(type)) {
            key = "pref_reports_updated";
        } else if ("users".equals(type)) {
            key = "pref_users_updated";
        } else if ("targets".equals(type)) {
            key = "pref_targets_updated";
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The value is stored as an int, which is what getDataCount reads it back as.
        sp.edit().putInt(key + "_count", count).apply();
    }

    /**
     * Raises only the general flag; the per-type flags keep their current values.
     */
    public static void markDataUpdated(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_data_updated", true).apply();
    }

    /**
     * Sets the general flag and all seven per-type flags to the same value. Passing false clears
     * the general flag together with the tags, services, targets, users, reports, subscriptions
     * and mobilemoney flags.
     */
    public static void setDataUpdated(Context context, boolean updated) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_data_updated", updated).apply();

        // Each key is written through its own editor and apply call, so the eight writes land one
        // at a time rather than as a single edit.
        sp.edit().putBoolean("pref_tags_updated", updated).apply();
        sp.edit().putBoolean("pref_services_updated", updated).apply();
        sp.edit().putBoolean("pref_targets_updated", updated).apply();
        sp.edit().putBoolean("pref_users_updated", updated).apply();
        sp.edit().putBoolean("pref_reports_updated", updated).apply();
        sp.edit().putBoolean("pref_subscriptions_updated", updated).apply();
        sp.edit().putBoolean("pref_mobilemoney_updated", updated).apply();
    }

    /**
     * Updates one flag chosen by type, using the same table as getDataCount. A null or unknown
     * type changes only the general "pref_data_updated" flag. Unlike the one-argument overload, a
     * known type leaves the general flag untouched.
     */
    public static void setDataUpdated(Context context, String type, boolean updated) {
        String key = "pref_data_updated";

        if ("tags".equals(type)) {
            key = "pref_tags_updated";
        } else if ("services".equals(type)) {
            key = "pref_services_updated";
        } else if ("subscriptions".equals(type)) {
            key = "pref_subscriptions_updated";
        } else if ("mobilemoney".equals(type)) {
            key = "pref_mobilemoney_updated";
        } else if ("reports".equals(type)) {
            key = "pref_reports_updated";
        } else if ("users".equals(type)) {
            key = "pref_users_updated";

        } else if ("targets".equals(type)) {
            key = "pref_targets_updated";
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(key, updated).apply();
    }

    /**
     * Two separate writes: markDataUpdated raises the general flag first, then the
     * "pref_tags_updated" flag is set.
     */
    public static void markTagsUpdated(Context context) {
        markDataUpdated(context);
        setTagsUpdated(context, true);
    }

    public static void setTagsUpdated(Context context, boolean updated) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_tags_updated", updated).apply();
    }

    /**
     * Same two-step pattern as markTagsUpdated, applied to the services flag.
     */
    public static void markServicesUpdated(Context context) {
        markDataUpdated(context);
        setServicesUpdated(context, true);
    }

    public static void setServicesUpdated(Context context, boolean updated) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_services_updated", updated).apply();
    }

    /**
     * Writes the key that setDataUpdated uses for the "targets" type, so either path can clear or
     * set it.
     */
    public static void setTargetsUpdated(Context context, boolean updated) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_targets_updated", updated).apply();
    }

    /**
     * Defaults to true, unlike most flags here. Until targets have been marked not updated, a
     * missing key is read as "updated".
     */
    public static boolean isTargetsUpdated(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("pref_targets_updated", true);
    }

    /**
     * Raises the general flag, then the reports flag, as markTagsUpdated does for tags.
     */
    public static void markReportsUpdated(Context context) {
        markDataUpdated(context);
        setReportsUpdated(context, true);
    }

    public static void setReportsUpdated(Context context, boolean updated) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_reports_updated", updated).apply();
    }

    /**
     * Also defaults to true when the key has never been written.
     */
    public static boolean isReportsUpdated(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("pref_reports_updated", true);
    }

    /**
     * Raises the general flag, then "pref_subscriptions_updated", the same key setDataUpdated uses
     * for "subscriptions".
     */
    public static void markSubscriptionsUpdated(Context context) {
        markDataUpdated(context);
        setSubscriptionsUpdated(context, true);
    }

    public static void setSubscriptionsUpdated(Context context, boolean updated) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_subscriptions_updated", updated).apply();
    }

    /**
     * Raises the general flag, then the users flag.
     */
    public static void markUsersUpdated(Context context) {
        markDataUpdated(context);
        setUsersUpdated(context, true);
    }

    public static void setUsersUpdated(Context context, boolean updated) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_users_updated", updated).apply();
    }

    /**
     * Defaults to true when the key has never been written, matching isTargetsUpdated and
     * isReportsUpdated.
     */
    public static boolean isUsersUpdated(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("pref_users_updated", true);
    }

    public static void setUserSeenIntro(Context context, boolean seenIntro) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_user_seen_intro", seenIntro).apply();
    }

    /**
     * Shorthand for setUserSeenFeature with true; hasUserSeenFeature reads the same key,
     * defaulting to false.
     */
    public static void markUserSeenFeature(Context context) {
        setUserSeenFeature(context, true);
    }

    public static void setUserSeenFeature(Context context, boolean seenFeature) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_user_seen_feature", seenFeature).apply();
    }

    public static boolean hasUserSeenFeature(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("pref_user_seen_feature", false);
    }

    /**
     * Despite the mark prefix, this stores whatever value is passed, so it can also clear the
     * refusal.
     */
    public static void markUserRefusedSignIn(Context context, boolean refused) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_user_refused_sign_in", refused).apply();
    }

    /**
     * Delegates to the two-argument overload with true.
     */
    public static void markRegistrationCompleted(Context context) {
        markRegistrationCompleted(context, true);
    }

    public static void markRegistrationCompleted(Context context, boolean registered) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_registration_completed", registered).apply();
    }

    /**
     * Defaults to false, so terms count as not accepted until markTosAccepted has run.
     */
    public static boolean isTosAccepted(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("pref_tos_accepted", false);
    }

    public static void markTosAccepted(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_tos_accepted", true).apply();
    }

    /**
     * When no sort has been stored, the caller's defaultSort is returned unchanged; this method
     * holds no default of its own.
     */
    public static String getSortSelected(Context context, String defaultSort) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("pref_sort", defaultSort);
    }

    public static void setSortSelected(Context context, String sort) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("pref_sort", sort).apply();
    }

    /**
     * Defaults to false until markWelcomeDone writes true.
     */
    public static boolean isWelcomeDone(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("pref_welcome_done", false);
    }

    public static void markWelcomeDone(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_welcome_done", true).apply();
    }

    /**
     * Shorthand for setFCMRegistered with true; both write "pref_fcm_registered_2016".
     */
    public static void markFCMRegistered(Context context) {
        setFCMRegistered(context, true);
    }

    public static void setFCMRegistered(Context context, boolean registered) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_fcm_registered_2016", registered).apply();
    }

    /**
     * Returns 0 when no attempt has been recorded. The value comes from UIUtils.getCurrentTime, so
     * it is in whatever unit that method returns.
     */
    public static long getLastSyncAttemptedTime(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong("pref_last_sync_attempted", 0L);
    }

    /**
     * Stores the current time from UIUtils.getCurrentTime under the "attempted" key. Reading it
     * back through getLastSyncAttemptedTime gives the time of the most recent attempt.
     */
    public static void markSyncAttemptedNow(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong("pref_last_sync_attempted", UIUtils.getCurrentTime(context)).apply();
    }

    /**
     * Writes to a separate key from the attempt time, so an attempt that never reaches this call
     * leaves the last success time where it was.
     */
    public static void markSyncSucceededNow(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong("pref_last_sync_succeeded", UIUtils.getCurrentTime(context)).apply();
    }

    /**
     * Returns whether to use analytics. If not set, defaults to true.
     *
     * @param context {@link Context}
     * @return True if analytics is enabled.
     */
    public static boolean isAnalyticsEnabled(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("pref_analytics_enabled", true);
    }

    /**
     * Indicates whether to show service notifications.
     *
     * @param context The context to use.
     * @return Whether to show service notifications.
     */
    public static boolean shouldShowServiceNotifications(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // ON by default
        return sp.getBoolean("pref_show_service_notifications", true);
    }

    /**
     * Indicates whether to show service feedback reminders.
     *
     * @param context The context to use.
     * @return Whether to show service feedback reminders.
     */
    public static boolean shouldShowServiceFeedbackReminders(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // ON by default
        return sp.getBoolean("pref_show_service_feedback_reminders", true);
    }

    /**
     * Indicates whether to show user
     *
     * @param context The context to use
     * @return Whether to show the user
     */
    public static boolean shouldShowUser(Context context) {
        // A null context returns false, even though an absent preference with a real context reads
        // as true.
        if (context == null) {
            return false;
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // ON by default
            return sp.getBoolean("pref_show_trx_user", true);
        }
    }

    /**
     * Indicates whether to show calendar
     *
     * @param context The context to use
     * @return Whether to show the calendar
     */
    public static boolean shouldShowCalendar(Context context) {
        // Reads "pref_show_calendar_edit" with false as the default when the key is absent.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // OFF by default
        return sp.getBoolean("pref_show_calendar_edit", false);
    }

    /**
     * Indicates whether to show balance mode
     *
     * @param context The context to use
     * @return Whether to force balance mode
     */
    public static boolean shouldShowBalance(Context context) {
        // Both a null context and an absent preference give false.
        if (context == null) {
            return false;
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // OFF by default
            return sp.getBoolean("pref_force_balance_mode", false);
        }
    }


    /**
     * Gets the dashboard mode
     *
     * @param context The context to use
     * @return The dashboard mode
     */
    public static int getDashboardMode(Context context) {
        // Any int may be stored through setDashboardMode; this getter does no range check and
        // returns 1 when nothing is stored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // 1 by default
        return sp.getInt("pref_dash_mode", 1);
    }

    /**
     * Sets the dashboard mode
     *
     * @param context The context to use
     * @param mode The dashboard mode
     */
    public static void setDashboardMode(Context context, int mode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Stored as an int, matching the getInt read in getDashboardMode.
        sp.edit().putInt("pref_dash_mode", mode).apply();
    }

    /**
     * Gets the day/night mode
     *
     * @param context The context to use
     * @return The day/night mode
     */
    public static int getDayNightMode(Context context) {
        // As with the dashboard mode, the value is returned unchecked, with 1 when nothing is
        // stored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // 1 by default
        return sp.getInt("pref_daynight_mode", 1);
    }

    /**
     * Sets the day/night mode
     *
     * @param context The context to use
     * @param mode The day/night mode
     */
    public static void setDayNightMode(Context context, int mode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Stored as an int, matching the getInt read in getDayNightMode.
        sp.edit().putInt("pref_daynight_mode", mode).apply();
    }

    /**
     * Gets the most-recently chosen sync interval.
     *
     * @param context {@link Context}
     * @return The sync interval, presumably set by user choice.
     */
    public static long getCurSyncInterval(Context context) {
        // Returns 0 when no interval has been stored; the unit is whatever setCurSyncInterval was
        // given.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong("pref_cur_sync_interval", 0L);
    }

    /**
     * Sets the sync interval (presumably by user choice).
     *
     * @param context The {@link Context}
     * @param lastSyncInterval The sync interval, set by user {@link #getCurSyncInterval(Context)}
     */
    public static void setCurSyncInterval(Context context, long lastSyncInterval) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a long, so it must be read back with getLong, as getCurSyncInterval does.
        sp.edit().putLong("pref_cur_sync_interval", lastSyncInterval).apply();
    }

    /**
     * Returns 2 when no interval has been stored.
     */
    public static int getCalendarInterval(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("pref_cal_interval", 2);
    }

    public static void setCalendarInterval(Context context, int lastCalendarInterval) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as an int, matching the getInt read in getCalendarInterval.
        sp.edit().putInt("pref_cal_interval", lastCalendarInterval).apply();
    }

    /**
     * Gets the user latitude
     *
     * @param context The {@link Context}
     */
    public static float getLatitude(Context context) {
        // Returns 0 when nothing is stored, so an unset latitude cannot be told apart from a
        // stored value of 0.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getFloat("pref_lat", 0);
    }

    /**
     * Sets the user latitude
     *
     * @param context The {@link Context}
     * @param latitude Signed float
     */
    public static void setLatitude(Context context, float latitude) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a float; getLatitude reads the same "pref_lat" key.
        sp.edit().putFloat("pref_lat", latitude).apply();
    }

    /**
     * Gets the user longitude
     *
     * @param context The {@link Context}
     */
    public static float getLongitude(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when nothing is stored, so an unset location reads as (0, 0).
        return sp.getFloat("pref_lng", 0);
    }

    /**
     * Sets the user longitude
     *
     * @param context The {@link Context}
     * @param longitude Signed float
     */
    public static void setLongitude(Context context, float longitude) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a float under "pref_lng", the key getLongitude reads.
        sp.edit().putFloat("pref_lng", longitude).apply();
    }

    /**
     * Registers on the default preferences, so the listener fires for every key this class writes.
     * SharedPreferences does not keep a strong reference to the listener, so the caller must hold
     * one for as long as callbacks are wanted.
     */
    public static void registerOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Pass the same listener instance that was registered; a different instance is not matched and
     * stays registered.
     */
    public static void unregisterOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
