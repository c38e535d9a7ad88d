package com.peldedex.android.med.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.peldedex.android.med.Config;
import com.peldedex.android.med.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Utility methods for common operations on time-related data.
 */
public class TimeUtils {

    private static String[] MONTHS = new String[] {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    private static SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MMMM");

    private static final SimpleDateFormat[] ACCEPTED_TIMESTAMP_FORMATS = {
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.UK), // RFC 822, updated by RFC 1123
        new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.UK), // C ctime
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK),
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK), // ISO 8601
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.UK),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK)
    };

    private static final SimpleDateFormat VALID_IFMODIFIEDSINCE_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.UK); // RFC 1123

    /**
     * Given a timestamp string, returns a Date object, dealing with any variation
     * in the timestamp format.
     * @param timestampString The timestamp string to be parsed.
     * @return The parsed Date, or null if parsing failed.
     */
    public static Date parseTimestamp(String timestampString) {
        // Formats are tried in array order and the first that parses wins. parse(String) accepts a
        // matching prefix and ignores trailing text, so an earlier, shorter pattern can take a
        // string meant for a later one. Reordering the array changes results.
        for (SimpleDateFormat format : ACCEPTED_TIMESTAMP_FORMATS) {
            // The zone only affects patterns with no numeric offset (Z). It is set on shared
            // static instances and stays set until the next call changes it.
            format.setTimeZone(Config.TIMEZONE);
            try {
                Date date = format.parse(timestampString);
                return date;
            } catch (ParseException p) {
                // this simply means this format didn't match -- move on to the next
            }
        }
        // Returns null when no format matches. A null string throws from parse instead, which is
        // why timestampToMillis checks for empty input first.
        return null;
    }

    /**
     * Same as parseTimestamp(String), but strings without an offset are read in the user's display
     * time zone.
     */
    public static Date parseTimestamp(Context context, String timestampString) {
        for (SimpleDateFormat format : ACCEPTED_TIMESTAMP_FORMATS) {
            format.setTimeZone(PrefUtils.getDisplayTimeZone(context));
            try {
                Date date = format.parse(timestampString);
                return date;
            } catch (ParseException p) {
                // this simply means this format didn't match -- move on to the next
            }
        }
        return null;
    }

    /**
     * Returns a timestamp string as its equivalent value in milliseconds since the start of the
     * epoch.
     *
     * @param timestamp The timestamp to be converted.
     * @param defaultMillis The default value to return if parsing did not succeed.
     */
    public static long timestampToMillis(String timestamp, long defaultMillis) {
        if (TextUtils.isEmpty(timestamp)) {
            return defaultMillis;
        }

        // This uses Config.TIMEZONE, not the display zone, for strings without an offset.
        Date d = parseTimestamp(timestamp);
        if (d != null) {
            return d.getTime();
        } else {
            return defaultMillis;
        }
    }

    public static String formatShortDate(Context context, Date time) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        // Start and end are the same instant, so a single date is printed, abbreviated and without
        // a year, in the display zone. A null time throws.
        return DateUtils.formatDateRange(context, formatter, time.getTime(), time.getTime(),
                DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL,
                PrefUtils.getDisplayTimeZone(context).getID()).toString();
    }

    /**
     * Returns a formatted time as a string.
     *
     * @param context The context for formatting the date.
     * @param timeInMillis The timestamp to be formatted, as milliseconds since the start of the
     * epoch.
     * @param dateFormat The format string to use in formatting the time.
     */
    public static String formatTime(Context context, long timeInMillis, String dateFormat) {
        // Locale.UK fixes day and month names. The time zone is the device default.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.UK);
        Date date = new Date(timeInMillis);
        return formatter.format(date);
    }

    /**
     * Returns a human-friendly version of the timestamp.
     *
     * @param millis The timestamp as milliseconds since the start of the epoch.
     * The string will indicate the day as Today, Yesterday or Tomorrow, or else as a short date.
     */
    public static String formatHumanFriendlyShortDate(final Context context,
            long millis) {
        return formatHumanFriendlyShortDate(context, millis, true);
    }

    /**
     * Returns a human-friendly version of the timestamp.
     *
     * @param timestamp The timestamp as milliseconds since the start of the epoch.
     * @param showToday Whether to show Today, Yesterday or Tomorrow instead of the short date
     * when the argument represents one of those days.
     */
    public static String formatHumanFriendlyShortDate(final Context context,
            long timestamp, boolean showToday) {
        // A null context yields an empty string, not an exception.
        if (context == null) return "";

        long now = UIUtils.getCurrentTime(context);
        // Day numbers come from integer division of epoch millis shifted by the display zone's
        // offset, so days break at local midnight in the display time zone.
        long today = (now + PrefUtils.getDisplayTimeZone(context).getOffset(now))
                / DateUtils.DAY_IN_MILLIS;
        long date = (timestamp + PrefUtils.getDisplayTimeZone(context).getOffset(timestamp))
                / DateUtils.DAY_IN_MILLIS;

        final String dayString;

        if (date == today && showToday) {
            dayString = context.getString(R.string.date_today);
        } else if (date == today - 1 && showToday) {
            dayString = context.getString(R.string.date_yesterday);
        } else if (date == today + 1 && showToday) {
            dayString = context.getString(R.string.date_tomorrow);
        } else {
            // Formats into short date String
            dayString = formatShortDate(context, new Date(timestamp));
        }

        return dayString;
    }

    public static String getTimeofDay(long timeInMillis) {
        String timeOfDay = "";

        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        // HOUR_OF_DAY is always 0–23, so one of the buckets below always matches: [0,12) Morning,
        // [12,16) Afternoon, [16,21) Evening, [21,24) Night. The hour is taken in the device's
        // default zone.
        final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        if(hourOfDay>= 0 && hourOfDay< 12){
            timeOfDay= "Morning";
        }else if(hourOfDay>= 12&& hourOfDay< 16){
            timeOfDay= "Afternoon";
        }else if(hourOfDay>= 16&& hourOfDay< 21){
            timeOfDay= "Evening";
        }else if(hourOfDay>= 21&& hourOfDay< 24){
            timeOfDay= "Night";
        }

        return timeOfDay;
    }

    public static String getElapsedTimeFriendly(long elapsedTimeMillis) {
        // Joda's Duration.toPeriod() fills only hours and fields below them, so the days field
        // stays zero and never prints. For example, 90,061,000 ms prints "25h1m1s". Zero fields
        // are skipped, milliseconds are dropped, and 0 ms prints "0s".
        Duration duration = new Duration(elapsedTimeMillis);
        PeriodFormatter formatter = new PeriodFormatterBuilder()
            .appendDays()
            .appendSuffix("d")
            .appendHours()
            .appendSuffix("h")
            .appendMinutes()
            .appendSuffix("m")
            .appendSeconds()
            .appendSuffix("s")
            .toFormatter();

        return formatter.print(duration.toPeriod());
    }

    public static String getMonth(long millis) {
        // DateFormat.format accepts a Number as epoch millis. The full month name uses the default
        // locale captured when the class loaded.
        return MONTH_FORMAT.format(millis);
    }
}
