package com.galletro.utils;

import com.yw.aodiheng.App;
import com.yw.aodiheng.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as the server and the screens write them: "yyyy/MM/dd HH:mm:ss". The server's times are
 * in UTC; the history service answers in the zone the request names, so those are local already.
 */
public class TimeUtil {

    /**
     * Parsing and formatting both use it, so input in any other shape counts as unreadable.
     */
    private static final String TIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

    /**
     * A new formatter per call, since a SimpleDateFormat must not be shared between threads.
     */
    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        // Locale.US keeps the digits ASCII whatever the phone's language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format;
    }

    /** Now in the phone's zone, stored as a refresh stamp. */
    public static String getCurrentTime() {
        return format(TIME_PATTERN, TimeZone.getDefault()).format(new Date());
    }

    /** Today in the phone's zone, "yyyy/MM/dd". */
    public static String getToday() {
        return format("yyyy/MM/dd", TimeZone.getDefault()).format(new Date());
    }

    /** A server (UTC) time in the phone's zone, in the same pattern; unreadable input comes back as is. */
    public static String toLocalTime(String utc) {
        try {
            // Read as UTC and written in the phone's zone: in UTC+8, 16:00:00 becomes 00:00:00 of
            // the next day.
            Date date = format(TIME_PATTERN, TimeZone.getTimeZone("UTC")).parse(utc);
            return format(TIME_PATTERN, TimeZone.getDefault()).format(date);
        } catch (ParseException e) {
            return utc;
        }
    }

    /** The label of a server (UTC) time: the time in the phone's zone. */
    public static String formatTime(String time) {
        return toLocalTime(time);
    }

    /** A local time in the given pattern ("" = "yyyy/MM/dd HH:mm:ss"); unreadable input comes back as is. */
    public static String formatDate(String time, String pattern) {
        return reformat(time, pattern, TIME_PATTERN);
    }

    /** The label of a stored refresh stamp in the given pattern ("" = "yyyy/MM/dd HH:mm"). */
    public static String formatRefreshTime(String stamp, String pattern) {
        return reformat(stamp, pattern, "yyyy/MM/dd HH:mm");
    }

    /** A local time as "yyyy/MM/dd HH:mm:ss" (date, a space, then the time). */
    public static String formatDateTime(String time) {
        return reformat(time, "", TIME_PATTERN);
    }

    private static String reformat(String time, String pattern, String defaultPattern) {
        try {
            // Read in the phone's zone with the full pattern; a value without seconds is
            // unreadable and comes back unchanged.
            Date date = format(TIME_PATTERN, TimeZone.getDefault()).parse(time);
            return format(pattern == null || pattern.isEmpty() ? defaultPattern : pattern,
                    TimeZone.getDefault()).format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    /** Milliseconds from one local time to a later one; 0 if either is unreadable. */
    public static long timeDifference(String later, String earlier) {
        try {
            SimpleDateFormat format = format(TIME_PATTERN, TimeZone.getDefault());
            // Negative when later is actually earlier.
            return format.parse(later).getTime() - format.parse(earlier).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A local time as milliseconds since the epoch; 0 if unreadable. */
    public static long toMillis(String time) {
        try {
            return format(TIME_PATTERN, TimeZone.getDefault()).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A stop or offline time given in minutes, e.g. "1d0h5min" or "45min" (as HistoryTrack writes stop times). */
    public static String formatDuration(double minutes) {
        // Fractions of a minute are dropped. 1445 minutes give 1 day, 0 hours, 5 minutes; 60 give
        // 1 hour, 0 minutes.
        long total = (long) minutes;
        long day = total / (60 * 24);
        long hour = total % (60 * 24) / 60;
        long minute = total % 60;
        App app = App.getInstance();
        return (day > 0 ? day + app.getString(R.string.day) : "")
                + (hour <= 0 && day <= 0 ? "" : hour + app.getString(R.string.hours))
                + minute + app.getString(R.string.minute);
    }
}
