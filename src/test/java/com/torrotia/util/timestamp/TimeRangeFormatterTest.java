/*
 * Formats times relative to a fixed noon on 15 June 2026 with the verbose formatter and checks
 * which form is chosen. Two hours earlier reads as today and 24 hours earlier as yesterday. 365
 * days earlier mentions 2025, and ten seconds earlier reads "Just now".
 */
package com.torrotia.util.timestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeRangeFormatterTest {

    @Test
    public void todayYesterdayAndLastYearGiveDifferentForms() {
        TimeRangeFormatter formatter =
                TimeRangeFormatter.getVerboseRangesFormatter(RuntimeEnvironment.getApplication());
        Calendar noon = Calendar.getInstance();
        // Calendar.set leaves the current milliseconds in place, which makes no difference to
        // these forms.
        noon.set(2026, Calendar.JUNE, 15, 12, 0, 0);
        long now = noon.getTimeInMillis();
        // The time formatted is in seconds and the reference is in milliseconds, so offsets are
        // counted in seconds from now / 1000.
        long hour = 3600L;

        String today = formatter.format(now / 1000 - 2 * hour, now);
        String yesterday = formatter.format(now / 1000 - 24 * hour, now);
        // 365 days back lands on 15 June 2025, since no 29 February lies between the two dates.
        String lastYear = formatter.format(now / 1000 - 365 * 24 * hour, now);

        assertTrue(today, today.startsWith("Today at "));
        assertTrue(yesterday, yesterday.startsWith("Yesterday at "));
        assertTrue(lastYear, lastYear.contains("2025"));
        assertNotEquals(today, lastYear);
        assertEquals("Just now", formatter.format(now / 1000 - 10, now));
    }
}
