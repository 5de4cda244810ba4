package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time arithmetic on hour/minute pairs and the date and time texts the screens show. Dates follow
 * the locale, times the device's 12/24-hour setting.
 */
public abstract class TimeFormatter {

    /**
     * Minutes from start to end on the same day. Zero or less means the end is not after the
     * start.
     */
    public static int durationMinutes(int startHour, int startMinute, int endHour, int endMinute) {
        return (endHour * 60 + endMinute) - (startHour * 60 + startMinute);
    }

    /**
     * {hour, minute} reached after the given minutes. Hours are not wrapped at midnight, so 23:30
     * plus 60 gives {24, 30}.
     */
    public static int[] endTime(int hour, int minute, int durationMinutes) {
        int end = hour * 60 + minute + durationMinutes;
        return new int[]{end / 60, end % 60};
    }

    /**
     * 90 gives "1 h 30 m", 60 gives "1 h", 45 gives "45 m", 0 gives "0 m"; the unit labels are
     * cva_h_10 and cva_m2_10.
     */
    public static String formatDuration(Context context, int minutes) {
        String text = "";
        if (minutes >= 60) {
            text = minutes / 60 + " " + context.getString(R.string.cva_h_10);
        }
        if (minutes < 60 || minutes % 60 > 0) {
            if (!text.isEmpty()) text += " ";
            text += (minutes >= 60 ? minutes % 60 : minutes) + " " + context.getString(R.string.cva_m2_10);
        }
        return text;
    }

    /**
     * Time of day for an hour and minute; an hour of 24 or more reads as the next day's time.
     */
    public static String formatTime(Context context, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return formatTime(context, cal);
    }

    public static String formatTime(Context context, Calendar cal) {
        return format(android.text.format.DateFormat.getTimeFormat(context), cal);
    }

    /**
     * The locale's numeric date with the full year, e.g. 5/17/2031 or 17.5.2031.
     */
    public static String formatDate(Context context, Calendar cal) {
        return format(new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMd"),
                Locale.getDefault()), cal);
    }

    public static String formatLongDate(Context context, Calendar cal) {
        return format(android.text.format.DateFormat.getLongDateFormat(context), cal);
    }

    public static String formatDateTime(Context context, Calendar cal) {
        return formatDate(context, cal) + " " + formatTime(context, cal);
    }

    /**
     * Weekday name in the default locale, e.g. "Monday".
     */
    public static String dayName(Context context, Calendar cal) {
        return String.format(Locale.getDefault(), "%tA", cal);
    }

    /**
     * Month name in the default locale, e.g. "March".
     */
    public static String formatMonth(Calendar cal) {
        return String.format(Locale.getDefault(), "%tB", cal);
    }

    private static String format(DateFormat format, Calendar cal) {
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }
}
