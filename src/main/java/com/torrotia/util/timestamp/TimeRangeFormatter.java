package com.torrotia.util.timestamp;

import android.content.Context;
import android.text.format.DateUtils;

import com.torrotia.R;

import java.util.Calendar;

/**
 * Formats a timestamp (in seconds) by the range it falls in: just now, today, yesterday, this
 * year or older. Each range has its own form; nextBoundary tells when the form may change.
 */
public final class TimeRangeFormatter {

    private static final long JUST_NOW_MILLIS = DateUtils.MINUTE_IN_MILLIS;

    private final Context mContext;
    private final boolean mJustNow;
    private final int mTodayFormat;
    private final int mYesterdayFormat;
    private final int mOlderFormat;
    private final boolean mAlwaysShowYear;

    private TimeRangeFormatter(Context context, boolean justNow, int todayFormat, int yesterdayFormat,
            int olderFormat, boolean alwaysShowYear) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mJustNow = justNow;
        mTodayFormat = todayFormat;
        mYesterdayFormat = yesterdayFormat;
        mOlderFormat = olderFormat;
        mAlwaysShowYear = alwaysShowYear;
    }

    /** Lists and notifications: "Just now", the time, "Yesterday", then the date only. */
    public static TimeRangeFormatter getShortRangesFormatter(Context context) {
        return new TimeRangeFormatter(context, true, R.string.timestamp_today_short,
                R.string.timestamp_yesterday_short, R.string.timestamp_older_short, false);
    }

    /** Chat bubbles: the time, "Yesterday, time", then the date and time. */
    public static TimeRangeFormatter getChatBubbleHeaderRangesFormatter(Context context) {
        return new TimeRangeFormatter(context, false, R.string.timestamp_today_short,
                R.string.timestamp_yesterday_time, R.string.timestamp_older_time, false);
    }

    /** Updates: "Just now", "Today at time", "Yesterday at time", then the date at the time. */
    public static TimeRangeFormatter getVerboseRangesFormatter(Context context) {
        return new TimeRangeFormatter(context, true, R.string.timestamp_today_verbose,
                R.string.timestamp_yesterday_verbose, R.string.timestamp_older_verbose, false);
    }

    /** Invitations: as verbose, but older dates always show their year. */
    public static TimeRangeFormatter getGroupVerboseRangesFormatter(Context context) {
        return new TimeRangeFormatter(context, true, R.string.timestamp_today_verbose,
                R.string.timestamp_yesterday_verbose, R.string.timestamp_older_verbose, true);
    }

    /**
     * @param timestamp seconds since the epoch
     * @param now the current time in milliseconds
     */
    public String format(long timestamp, long now) {
        long millis = timestamp * 1000L;
        String time = DateUtils.formatDateTime(mContext, millis, DateUtils.FORMAT_SHOW_TIME);
        long today = startOfDay(now, 0);
        if (millis >= today) {
            if (mJustNow && now - millis < JUST_NOW_MILLIS) {
                return mContext.getString(R.string.timestamp_just_now);
            }
            return mContext.getString(mTodayFormat, time);
        }
        if (millis >= startOfDay(now, -1)) {
            return mContext.getString(mYesterdayFormat, time);
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        flags |= (mAlwaysShowYear || !sameYear(millis, now)) ? DateUtils.FORMAT_SHOW_YEAR
                : DateUtils.FORMAT_NO_YEAR;
        return mContext.getString(mOlderFormat, DateUtils.formatDateTime(mContext, millis, flags), time);
    }

    /**
     * @return the time in milliseconds at which format may give another form, after now
     */
    public long nextBoundary(long timestamp, long now) {
        long millis = timestamp * 1000L;
        if (mJustNow && now - millis < JUST_NOW_MILLIS) {
            return millis + JUST_NOW_MILLIS;
        }
        long tomorrow = startOfDay(now, 1);
        if (millis >= startOfDay(now, -1) || sameYear(millis, now)) {
            return tomorrow;
        }
        return Long.MAX_VALUE;
    }

    private static long startOfDay(long now, int dayOffset) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, dayOffset);
        return cal.getTimeInMillis();
    }

    private static boolean sameYear(long millis, long now) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(millis);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(now);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }
}
