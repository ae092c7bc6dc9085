package com.torrotia.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.torrotia.Alaska;
import com.torrotia.providers.GroupsCalendarProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A group appointment becomes an event of the device calendar: the values the manager writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Alaska.class)
public class GroupCalendarManagerTest {

    /** Calendar provider holding the group's calendar and keeping the events inserted. */
    public static class CalendarStore extends ContentProvider {
        final List<ContentValues> mEvents = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            final MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/calendars")) {
                cursor.addRow(new Object[] { 7L, "group-1", "Hikers", "Hikers", "com.torrotia", "me", "me" });
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mEvents.add(values);
            return ContentUris.withAppendedId(uri, mEvents.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private CalendarStore mStore;
    private GroupCalendarManager mManager;
    private GroupsCalendarProvider mProvider;

    @Before
    public void setUp() {
        mStore = Robolectric.setupContentProvider(CalendarStore.class, CalendarContract.AUTHORITY);
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final Account account = new Account("me", "com.torrotia");
        mManager = new GroupCalendarManager(resolver, account);
        mProvider = new GroupsCalendarProvider(resolver, account);
    }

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
        appointment.recurrence = new JSONObject("{\"frequency\":\"weekly\",\"dayInWeek\":4,\"interval\":1,"
                + "\"numOccurrences\":5}");

        assertTrue(mManager.createCalendarEvent(mProvider.new AugmentedGroupCalendarAppointment(appointment, "group-1")));

        final ContentValues event = mStore.mEvents.get(0);
        assertEquals(Long.valueOf(1700000000000L), event.getAsLong(Events.DTSTART));
        assertEquals("PT3600S", event.getAsString(Events.DURATION));
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=TU;INTERVAL=1;COUNT=5", event.getAsString(Events.RRULE));
        assertFalse(event.containsKey(Events.DTEND));
        assertEquals(Long.valueOf(7L), event.getAsLong(Events.CALENDAR_ID));
    }

    @Test
    public void allDayAppointmentStartsAtUtcMidnight() {
        // 14 November 2023, 17:13:20 in New York, to the next day
        final GroupCalendarAppointment appointment = appointment(1700000000L, 1700086400L, "America/New_York");
        appointment.allDayEvent = true;

        assertTrue(mManager.createCalendarEvent(mProvider.new AugmentedGroupCalendarAppointment(appointment, "group-1")));

        final ContentValues event = mStore.mEvents.get(0);
        assertEquals(Long.valueOf(1699920000000L), event.getAsLong(Events.DTSTART));
        assertEquals(Long.valueOf(1700006400000L), event.getAsLong(Events.DTEND));
        assertEquals("UTC", event.getAsString(Events.EVENT_TIMEZONE));
        assertTrue(event.getAsBoolean(Events.ALL_DAY));
        assertNull(event.getAsString(Events.RRULE));
    }
}
