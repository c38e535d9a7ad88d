/*
 * Tags are built once per class with makeLogTag and passed to each LOG call. The debug and verbose
 * calls ask Log.isLoggable for that exact tag, so the tag's length and prefix decide whether they
 * write. Info, warning and error calls write unconditionally.
 */
package com.peldedex.android.med.util;

import android.util.Log;

/**
 * Log helpers: every tag carries the app's prefix, and debug and verbose lines are written only
 * when that tag is loggable at their level.
 */
public class LogUtils {

    private static final String LOG_PREFIX = "med_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    public static String makeLogTag(String str) {
        // The prefix "med_" leaves 19 characters for the name. A 25-character simple name keeps
        // its first 18 characters, giving a 22-character tag. A 19-character name is kept whole,
        // giving a 23-character tag.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }
        return LOG_PREFIX + str;
    }

    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGD(final String tag, String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    public static void LOGV(final String tag, String message) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message);
        }
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
