package com.peldedex.android.med.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import com.peldedex.android.med.R;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.regex.Pattern;

import static com.peldedex.android.med.util.LogUtils.LOGE;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Various utility functions used in UI code.
 */
public class UIUtils {

    private static final String TAG = makeLogTag(UIUtils.class);


    /**
     * Matches an ampersand, exactly one non-whitespace character, and a semicolon, for example
     * "&x;".
     */
    private static final Pattern REGEX_HTML_ESCAPE = Pattern.compile(".*&\\S;.*");

    private static SimpleDateFormat sDayOfWeekFormat = new SimpleDateFormat("E");

    private static DateFormat sShortTimeFormat =
            DateFormat.getTimeInstance(DateFormat.SHORT);

    private static final long sAppLoadTime = System.currentTimeMillis();

    private static final int[] RES_IDS_ACTION_BAR_SIZE = { R.attr.actionBarSize };

    /**
     * Format and return the given interval as abbreviated weekday and time, in the
     * display time zone.
     */
    @SuppressWarnings("deprecation")
    public static String formatIntervalTimeString(long startMillis, long endMillis,
            StringBuilder reusableStringBuilder, Context context) {

        // formatDateRange appends, so a reused builder must be emptied first.
        if (reusableStringBuilder == null) {
            reusableStringBuilder = new StringBuilder();
        } else {
            reusableStringBuilder.setLength(0);
        }
        String timeIntervalString = DateUtils.formatDateRange(context,
                new Formatter(reusableStringBuilder), startMillis, endMillis,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_WEEKDAY,
                PrefUtils.getDisplayTimeZone(context).getID()).toString();
        return timeIntervalString;
    }
    /**
     * Populates a {@link android.widget.TextView} with the given text, parsed with
     * {@link android.text.Html#fromHtml(String)} and made clickable when it looks like HTML.
     */
    public static void setTextMaybeHtml(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setText("");
            return;
        }
        // && binds tighter than ||, so HTML is assumed when the text has both '<' and '>', or
        // matches the escape pattern.
        if (text.contains("<") && text.contains(">") || REGEX_HTML_ESCAPE.matcher(text).find()) {
            view.setText(Html.fromHtml(text));
            view.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            view.setText(text);
        }
    }

    /**
     * Returns true if we are running on a tablet device.
     * @param context the context
     * @return if we are running on a tablet device.
     */
    public static boolean isTablet(Context context) {
        // A smallest width of 600dp or more counts as a tablet, whatever the orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * convert Dp to Pixel
     */
    public static int dip2px(int dpValue) {
        // Density comes from the system resources, not a context. Adding 0.5 rounds positive
        // results to the nearest pixel, for example 3dp at density 1.5 gives 4.5 + 0.5, which is
        // 5. Negative values truncate toward zero.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * convert Dp to Pixel
     */
    public static int dip2px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns whether a feedback notification was already fired for a service, and marks it
     * as fired.
     */
    public static boolean isFeedbackNotificationFiredForService(
            Context context, String feedbackUrl) {

        // This is a check-and-set: it returns the previous flag and always stores true. The first
        // call for a URL returns false and later calls return true. commit() writes synchronously.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = String.format("feedback_notification_fired_%s", feedbackUrl);
        boolean fired = sharedPreferences.getBoolean(key, false);

        sharedPreferences.edit().putBoolean(key, true).commit();
        return fired;
    }

    /**
     * The context is ignored, and the value is the wall clock.
     */
    public static long getCurrentTime(final Context context) {
        return System.currentTimeMillis();
    }

    /**
     * Enables or disables the app's activities according to the form factor named in their
     * meta-data.
     */
    public static void enableDisableActivitiesByFormFactor(Context context) {
        // Activities targeting the other form factor are disabled; all others are enabled.
        PackageManager pm = context.getPackageManager();
        boolean isTablet = UIUtils.isTablet(context);
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            if (info == null) {
                // not found
                LOGE(TAG, "No package info found for our own package.");
                return;
            }

            // An activity with no meta-data, or a value other than handset or tablet, is enabled.
            // A class that cannot be loaded ends the loop, leaving later activities unchanged.
            for (ActivityInfo activityInfo : info.activities) {
                String targetForm = null;
                if (activityInfo.metaData != null) {
                    targetForm = activityInfo.metaData.getString(
                            "com.peldedex.android.med.meta.TARGET_FORM_FACTOR");
                }

                boolean enable = !(("handset".equals(targetForm) && isTablet) ||
                        ("tablet".equals(targetForm) && !isTablet));
                String componentName = activityInfo.name;
                // DONT_KILL_APP keeps the running process alive while components are toggled.
                pm.setComponentEnabledSetting(
                        new ComponentName(context, Class.forName(componentName)),
                        enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOGE(TAG, "No package info found for our own package.", e);
        } catch (ClassNotFoundException e) {
            LOGE(TAG, "Activity not found within package.", e);
        }
    }

    /**
     * Calculates the Action Bar height in pixels.
     */
    public static int calculateActionBarSize(Context context) {
        if (context == null) {
            return 0;
        }

        Resources.Theme curTheme = context.getTheme();
        if (curTheme == null) {
            return 0;
        }

        TypedArray att = curTheme.obtainStyledAttributes(RES_IDS_ACTION_BAR_SIZE);
        if (att == null) {
            return 0;
        }

        // A missing attribute yields 0. The array is recycled before returning, and the size is
        // truncated to whole pixels.
        float size = att.getDimension(0, 0);
        att.recycle();

        return (int) size;
    }

    public static int setColorAlpha(int color, float alpha) {
        // Alpha is clamped to 0–255. For example, 0.5 gives 127, values above 1 give 255, and
        // negatives give 0.
        int alpha8bit = Math.min(Math.max((int) (alpha * 255), 0), 255);
        //noinspection ResourceType
        return Color.argb(
                alpha8bit,
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    /**
     * Channels are not clamped, so each scaled value must stay within 0–255 or it spills into
     * neighbouring bits. For example, red 200 at 0.75 gives 150.
     */
    public static int scaleColor(int color, float scaleFactor, boolean scaleAlpha) {
        //noinspection ResourceType
        return Color.argb(
                scaleAlpha ? Math.round(Color.alpha(color) * scaleFactor) : Color.alpha(color),
                Math.round(Color.red(color) * scaleFactor),
                Math.round(Color.green(color) * scaleFactor),
                Math.round(Color.blue(color) * scaleFactor));
    }

    // Creates a new color that is the representative Trx Color scaled to the default
    // trx image background brightness.
    public static int scaleTrxColorToDefaultBG(int color) {
        // Scaling by 0.75 darkens the RGB channels and keeps the original alpha.
        return UIUtils.scaleColor(color, 0.75f, false);
    }

    /**
     * Hide the view from the accessibility tree
     */
    public static void setAccessibilityIgnore(View view) {
        view.setClickable(false);
        view.setFocusable(false);
        view.setContentDescription("");

        // Below API 16 only the clickable, focusable and description changes apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        // Available in API Level 16+.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Calculates a 0...1 progress from {@code value} relative to {@code start} and
     * {@code end}.
     */
    public static float getProgress(int value, int start, int end) {
        // Equal bounds would divide by zero, so they throw. The result is not clamped, so values
        // outside the range give below 0 or above 1. For example, 15 in [10,20] gives 0.5.
        if (start == end) {
            throw new IllegalArgumentException("Max (" + end + ") cannot equal min (" + start +
                    ")");
        }
        return (float) (value - start) / (end - start);
    }

    /**
     * Create a color filter that darkens an image and tints it with 75% of the given color,
     * with full opacity.
     */
    public static ColorFilter makeTrxImageScrimColorFilter(int color) {
        // Each of the first three rows mixes the input RGB and adds 75% of the matching tint
        // channel as an offset. The last row ignores input alpha and outputs 255, so the result is
        // always fully opaque.
        return new ColorMatrixColorFilter(new float[] {
                0.0926f,    0.14299999f, 0.0144f,   0f,     0.75f  * Color.red(color),
                0.0426f,    0.19299999f, 0.0144f,   0f,     0.75f  * Color.green(color),
                0.0426f,    0.14299999f, 0.0644f,   0f,     0.75f  * Color.blue(color),
                0,          0,          0,          0,      255f
        });
    }
}
