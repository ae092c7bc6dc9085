/*
 * Formats timestamps as UI text. The observable methods hand the timestamp to the shared
 * TimestampScheduler with a range formatter chosen per screen. The absolute methods call the
 * platform DateUtils directly with fixed flag sets. Values that stand for calendar days (picker
 * dates, due dates, all-day events) are formatted in UTC, which matches getCurrentDay, since it
 * encodes today's local date as midnight GMT.
 */
package com.torrotia.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.torrotia.util.timestamp.TimeRangeFormatter;
import com.torrotia.util.timestamp.TimestampScheduler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A utility class for commonly used date related operations for the UI
 */
public class DateUtil {
    /*
     * Generic utilities
     */
    public static String observableShortTimestamp(Context context, long lastUpdate) {

        // The four observable methods differ only in the formatter they pass; the scheduler's
        // result is returned unchanged.
        return TimestampScheduler.getInstance().process(lastUpdate, TimeRangeFormatter.getShortRangesFormatter(context));
    }

    public static String observableChatBubbleHeaderTimestamp(Context context, long lastUpdate) {

        return TimestampScheduler.getInstance().process(lastUpdate, TimeRangeFormatter.getChatBubbleHeaderRangesFormatter(context));
    }

    public static String observableVerboseTimestamp(Context context, long lastUpdate) {

        return TimestampScheduler.getInstance().process(lastUpdate, TimeRangeFormatter.getVerboseRangesFormatter(context));
    }

    public static String observableGroupVerboseTimestamp(Context context, long lastUpdate) {
        return TimestampScheduler.getInstance().process(lastUpdate, TimeRangeFormatter.getGroupVerboseRangesFormatter(context));
    }

    public static String absoluteDateTimePickerDateNumerical(long dateInLong) {
        // 0x00002000 is DateUtils#FORMAT_UTC
        return DateUtils.formatDateTime(null, dateInLong, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | 0x00002000);
    }

    public static String absoluteDateTimePickerDateTimeNumerical(Context context, long dateInLong) {
        // No UTC flag here, unlike the date-only picker method, so this date and time are shown in
        // the device's zone.
        return DateUtils.formatDateTime(context, dateInLong, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
    }

    public static String absoluteDateTimePickerTime(Context context, long time) {
        // 0x00002000 is DateUtils#FORMAT_UTC
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | 0x00002000);
    }

    public static String absoluteGroupListItemDueDate(long dateInLong) {
        // 0x00002000 is DateUtils#FORMAT_UTC
        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | 0x00002000;

        return DateUtils.formatDateTime(null, dateInLong, flags);
    }

    /**
     * For all-day events the date is read in UTC: a value at midnight GMT on day 5 shows day 5
     * even in a zone west of GMT, where local time is still day 4. Timed events keep the local
     * zone.
     */
    public static String absoluteGroupEventDateTime(Context context, long dateInLong, boolean allDayEvent) {
        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY;
        if (allDayEvent) {
            flags = flags | 0x00002000; // DateUtils#FORMAT_UTC
        }

        return DateUtils.formatDateTime(context, dateInLong, flags);
    }

    public static String absoluteGroupEventDate(Context context, long dateInLong, boolean allDayEvent) {
        // Date with no year; the same all-day UTC rule as absoluteGroupEventDateTime applies.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        if (allDayEvent) {
            flags = flags | 0x00002000; // DateUtils#FORMAT_UTC
        }
        return DateUtils.formatDateTime(context, dateInLong, flags);
    }

    public static String absoluteGroupEventDateRange(Context context, long startDate, long endDate) {
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_ABBREV_MONTH;

        // Both ends are shown with their times and an abbreviated month, in the device's zone.
        return DateUtils.formatDateRange(context, startDate, endDate, flags);
    }

    public static String todaysMonthYearDate(final Context context) {
        // Reads the clock on every call and formats in the local zone.
        return DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Obtains the current local day as midnight of that date in GMT.
     */
    public static long getCurrentDay() {
        // Example: at 22:00 on day 3 in a zone five hours behind GMT, the local fields give day 3,
        // so the result is day 3 at 00:00 GMT, while a plain UTC reading would already be day 4.
        Calendar calLocalized = Calendar.getInstance();
        Calendar calUtc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Month is zero-based in both calendars, so it passes across with no offset.
        calUtc.set(calLocalized.get(Calendar.YEAR), calLocalized.get(Calendar.MONTH), calLocalized.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // The six-field set keeps the milliseconds from when calUtc was created, so they are
        // cleared to land exactly on midnight.
        calUtc.set(Calendar.MILLISECOND, 0);
        return calUtc.getTimeInMillis();
    }
}
