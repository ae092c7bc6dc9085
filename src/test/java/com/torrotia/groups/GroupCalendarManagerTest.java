/*
 * Checks what GroupCalendarManager writes to the device calendar provider when it turns a group
 * appointment into an event. setUp installs the calendar provider on the calendar authority and
 * builds the manager and a GroupsCalendarProvider on one account. Each test wraps an appointment
 * for group-1 in an AugmentedGroupCalendarAppointment and creates the event. It then reads the
 * single stored event through event(), which also checks that the event's calendar is the one with
 * sync id group-1. The cases are a weekly recurrence, a monthly-relative one with an end instant,
 * and an all-day event.
 */
package com.torrotia.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.torrotia.Alaska;
import com.torrotia.providers.GroupsCalendarProvider;

import device.calendar.CalendarProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A group appointment becomes an event of the device calendar: the values the manager writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Alaska.class)
public class GroupCalendarManagerTest {

    private ContentResolver mResolver;
    private GroupCalendarManager mManager;
    private GroupsCalendarProvider mProvider;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        final Account account = new Account("me", "com.torrotia");
        mManager = new GroupCalendarManager(mResolver, account);
        mProvider = new GroupsCalendarProvider(mResolver, account);
    }

    /** The one event of the device calendar, read after checking it is in group-1's calendar. */
    private Cursor event() {
        final Cursor calendar = mResolver.query(Calendars.CONTENT_URI, new String[] { Calendars._ID }, "_sync_id = ?",
                new String[] { "group-1" }, null);
        // moveToFirst fails if no calendar for group-1 was made, so a missing calendar shows up
        // here rather than as a mismatched calendar id.
        assertTrue(calendar.moveToFirst());
        final Cursor event = mResolver.query(Events.CONTENT_URI, null, null, null, null);
        // The query has no filter, so any extra row written fails here.
        assertEquals(1, event.getCount());
        assertTrue(event.moveToFirst());
        assertEquals(calendar.getLong(0), event.getLong(event.getColumnIndexOrThrow(Events.CALENDAR_ID)));
        return event;
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * start and end are in seconds, as the millisecond DTSTART values asserted below show.
     */
    private GroupCalendarAppointment appointment(long start, long end, String timezone) {
        final GroupCalendarAppointment appointment = new GroupCalendarAppointment();
        appointment.uri = "appointment-1";
        appointment.subject = "Hike";
        appointment.start = start;
        appointment.end = end;
        appointment.timezone = timezone;
        return appointment;
    }

    @Test
    public void weeklyAppointmentRecurs() throws Exception {
        // Tuesday 14 November 2023, 22:13:20 UTC, for an hour, five Tuesdays in a row
        final GroupCalendarAppointment appointment = appointment(1700000000L, 1700003600L, "UTC");
        // As asserted below, interval 1 carries over as INTERVAL=1 and numOccurrences 5 becomes
        // COUNT=5.
        appointment.recurrence = new JSONObject("{\"frequency\":\"weekly\",\"dayInWeek\":4,\"interval\":1,"
                + "\"numOccurrences\":5}");

        assertTrue(mManager.createCalendarEvent(mProvider.new AugmentedGroupCalendarAppointment(appointment, "group-1")));

        final Cursor event = event();
        // Seconds times 1000: 1700000000 s becomes 1700000000000 ms.
        assertEquals("1700000000000", string(event, Events.DTSTART));
        // A recurring event is stored with a duration of end minus start, 3600 s, written as
        // PT3600S.
        assertEquals("PT3600S", string(event, Events.DURATION));
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=TU;INTERVAL=1;COUNT=5", string(event, Events.RRULE));
        // DTEND stays null because the event recurs and carries a DURATION instead.
        assertNull(string(event, Events.DTEND));
    }

    @Test
    public void monthlyRelativeAppointmentRecursOnBothDaysUntilAUtcInstant() throws Exception {
        // 14 November 2023, 17:13:20 in New York, for an hour, the second Monday and Friday of
        // every month until 31 May 2024, 23:59:59 in New York (1 June, 03:59:59 UTC)
        final GroupCalendarAppointment appointment = appointment(1700000000L, 1700003600L, "America/New_York");
        // until 1717214399 is a UTC instant. The rule writes it as 20240601T035959Z with no shift
        // for the New York zone. weekInMonth 2 prefixes each day, giving 2MO and 2FR.
        appointment.recurrence = new JSONObject("{\"frequency\":\"monthly-relative\",\"dayInWeek\":34,"
                + "\"weekInMonth\":2,\"interval\":1,\"until\":1717214399}");

        assertTrue(mManager.createCalendarEvent(mProvider.new AugmentedGroupCalendarAppointment(appointment, "group-1")));

        assertEquals("FREQ=MONTHLY;WKST=SU;BYDAY=2MO,2FR;INTERVAL=1;UNTIL=20240601T035959Z",
                string(event(), Events.RRULE));
    }

    @Test
    public void allDayAppointmentStartsAtUtcMidnight() {
        // 14 November 2023, 17:13:20 in New York, to the next day
        final GroupCalendarAppointment appointment = appointment(1700000000L, 1700086400L, "America/New_York");
        appointment.allDayEvent = true;

        assertTrue(mManager.createCalendarEvent(mProvider.new AugmentedGroupCalendarAppointment(appointment, "group-1")));

        final Cursor event = event();
        // The start is cut to UTC midnight. 1700000000 s is 22:13:20 UTC on 14 November, so that
        // day begins 80000 s earlier, at 1699920000 s.
        assertEquals("1699920000000", string(event, Events.DTSTART));
        // One day after the new start: 1699920000 + 86400 = 1700006400 s.
        assertEquals("1700006400000", string(event, Events.DTEND));
        // The all-day event is stored in UTC, not in the appointment's New York zone.
        assertEquals("UTC", string(event, Events.EVENT_TIMEZONE));
        assertEquals("1", string(event, Events.ALL_DAY));
        assertNull(string(event, Events.RRULE));
    }
}
