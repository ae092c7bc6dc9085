/*
 * Mirrors group calendars and their appointments into the Android calendar provider on behalf of
 * one account. Each group gets a calendar row whose _sync_id holds the group uri, and each
 * appointment becomes an event row whose _sync_id holds the appointment uri, optionally with an
 * alert reminder row keyed by the event id. The create and edit paths convert an appointment into
 * ContentValues (times, recurrence rule, exception dates, duration, availability and access level)
 * and write them through the resolver, falling back from update to insert. Calendar and event rows
 * are reached through sync-adapter uris built from the account given at construction.
 */
package com.torrotia.groups;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;
import android.util.Log;

import com.torrotia.Alaska;
import com.torrotia.providers.GroupsCalendarProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps group calendars and their appointments in the android calendar provider.
 */
public class GroupCalendarManager {
    /**
     * Handles every provider query and write, and also serves as the lock for the
     * update-then-insert blocks in the two edit methods.
     */
    private final ContentResolver mContentResolver;
    /**
     * The name and type are added as sync-adapter query parameters and stored as the owner columns
     * of each new calendar.
     */
    private final Account         mAccount;
    /**
     * Renders epoch values in the basic iCalendar UTC form, with a literal Z suffix, for UNTIL and
     * EXDATE.
     */
    private static final SimpleDateFormat sICalFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    static {
        // The zone is set once to UTC, so the printed clock time agrees with the literal Z suffix
        // in the pattern.
        sICalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public GroupCalendarManager(ContentResolver contentResolver, Account bbmAccount) {
        mContentResolver = contentResolver;
        mAccount = bbmAccount;
    }

    /**
     * Fills a GroupCalendar with the names and group uri only and inserts it. It returns the new
     * row's uri, or null if the provider rejects the insert; the caller reads the row id from that
     * uri.
     */
    private Uri createCalendar(String name, String displayName, String uri) {
        Uri calendarTableUri = getCalendarTableUri();
        GroupCalendar cal = new GroupCalendar();
        cal.calendarName = name;
        cal.displayName = displayName;
        cal.groupUri = uri;

        // insert calendar into android calendar table
        ContentValues cv = calendarContentValueForCalendar(cal, mAccount.name, mAccount.type);
        // Calendars can only be inserted by a sync adapter, which is why the sync-adapter table
        // uri is used.
        return mContentResolver.insert(calendarTableUri, cv);
    }

    /**
     * Delegates to the app-wide groups model; a null result is allowed, and
     * getOrCreateGroupCalendar falls back to the uri for the names.
     */
    public Group getGroupByUri(String groupUri) {
        return Alaska.getGroupsModel().getGroup(groupUri);
    }

    /**
     * Looks the calendar up by group uri first and creates one only on a miss. It returns null
     * only when the lookup misses and the insert also fails.
     */
    public GroupCalendar getOrCreateGroupCalendar(String groupUri) {
        // first, try to get the calendar
        GroupCalendar mbbmCalendar = getGroupCalendar(groupUri);
        if (mbbmCalendar == null) {

            // get group info
            Group associatedGroup = getGroupByUri(groupUri);
            String name = groupUri; // default to group uri
            String displayName = groupUri;
            if (associatedGroup != null) {
                name = associatedGroup.name;
                displayName = associatedGroup.name;
            }

            // create calendar in the android calendar database
            Log.d(TAG, "Unable to get GroupCalendar [ uri=" + groupUri + " ]. Creating Calendar...");
            Uri calUri = createCalendar(name, displayName, groupUri);

            if (calUri == null) {
                Log.e(TAG, "Failed to create calendar for groupUri = " + groupUri);
            } else {
                // build calendar and insert into table
                mbbmCalendar = new GroupCalendar(Long.valueOf(calUri.getLastPathSegment()), name, displayName, groupUri);
                Log.d(TAG, "Successfully created calendar for groupUri = " + groupUri);
            }
        }
        return mbbmCalendar;
    }

    /**
     * Appends caller_is_syncadapter=true and the account name and type to the Calendars uri, so
     * reads and writes act as this account's sync adapter.
     */
    private Uri getCalendarTableUri() {
        Uri calendarTableUri = Uri.parse(Calendars.CONTENT_URI.toString());
        return calendarTableUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type).build();

    }

    /**
     * Matches calendars whose _sync_id equals the group uri. It returns null when the cursor is
     * null or empty, and the first row when there are several.
     */
    public GroupCalendar getGroupCalendar(String groupUri) {

        GroupCalendar mbbmCalendar = null;
        Uri calendarUri = getCalendarTableUri();
        if (calendarUri == null) {
            Log.w(TAG, "Unable to get CalendarProvider uri for Calendars.");
        } else {

            String[] selectionArgs = { groupUri };
            Cursor c = mContentResolver.query(calendarUri, CalendarProjection.array, "_sync_id = ?",
                    selectionArgs, null);

            if (c == null) {
                Log.d(TAG, "Unable to find calendar for group with uri: " + groupUri);
            } else {
                // The count is checked after positioning, so an empty cursor never has its columns
                // read.
                c.moveToFirst();
                if (c.getCount() == 0) {
                    Log.d(TAG, "Unable to find calendar for group with uri: " + groupUri);
                } else {
                    if (c.getCount() > 1) {
                        Log.w(TAG, "More than one calendar found for group with uri: " + groupUri
                                + " - using first occurence");
                    }
                    // Column indexes come from enum ordinals, which works only while
                    // CalendarProjection's constant order matches its array order.
                    mbbmCalendar = new GroupCalendar(c.getLong(CalendarProjection.ID.ordinal()), c
                            .getString(CalendarProjection.NAME.ordinal()), c.getString(CalendarProjection.DISPLAY_NAME
                            .ordinal()), c.getString(CalendarProjection.URI.ordinal()));
                }
                c.close();
            }
        }
        return mbbmCalendar;
    }

    /**
     * Deletes every calendar row for the group uri and returns true if at least one row went.
     */
    public boolean removeGroupCalendar(String groupUri) {
        final Uri uri = getCalendarTableUri();
        String[] selectionArgs = { groupUri };
        int result = mContentResolver.delete(uri, "_sync_id = ?", selectionArgs);

        return result > 0;
    }

    /**
     * Returns false for null input, an unavailable calendar, an already existing event or a failed
     * insert. Otherwise it inserts the event, adds a reminder when one is set and, for all-day
     * events, runs the edit path.
     */
    public boolean createCalendarEvent(GroupsCalendarProvider.AugmentedGroupCalendarAppointment appointment) {

        boolean result = false;
        if (appointment == null || appointment.groupCalendarAppointment == null) {
            Log.d(TAG, "Received null GroupCalendarAppointment to synchronize. Aborting create...");
        } else {
            // get the model calendar associated with the group or create a new one
            GroupCalendar calendar = getOrCreateGroupCalendar(appointment.groupUri);

            if (calendar == null) {
                Log.w(TAG, "Unable to get or create calendar for group " + appointment.groupUri
                        + ". Aborting create event [" + appointment.groupCalendarAppointment.uri + "]...");
            } else {
                GroupCalendarAppointment event = appointment.groupCalendarAppointment;

                // The duplicate check on the appointment uri makes syncing the same appointment a
                // second time a no-op that returns false.
                if (calendarEventExists(event.uri)) {
                    Log.d(TAG, "Event for appointment with uri=" + event.uri + " already exists! Aborting create...");
                } else {
                    ContentValues cv = eventContentValueForAppointment(event, calendar.calendarId);

                    // create event in table
                    Uri evenUri = mContentResolver.insert(getEventTableUri(mAccount.name, mAccount.type), cv);
                    result = (evenUri != null);

                    // A reminder of -1 or less means none. The minutes come from the appointment,
                    // and the event id is parsed from the inserted row's uri.
                    if (result && event.reminder > -1) {
                        // save reminders for the event
                        final GroupCalendarAppointmentReminder reminder = new GroupCalendarAppointmentReminder(
                                Long.valueOf(evenUri.getLastPathSegment()), event.reminder, Reminders.METHOD_ALERT);
                        boolean reminderCreated = createCalendarEventReminder(reminder);
                        Log.d(TAG, (reminderCreated ? "Success" : "Fail") + " adding reminder to event for appointment with uri= "
                                + event.uri);
                    }

                    Log.d(TAG, (result ? "Successfully created event" : "Failed to create event")
                            + " for appointment with uri= " + event.uri);

                    // For all-day events the result becomes the edit's result, and that is true
                    // even when the edit is skipped because the event has no instances yet.
                    if (event.allDayEvent && result) {
                        result = editGroupCalendarEvent(appointment);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns false for a null reminder and treats any existing reminder for the event as success
     * without changing it. Otherwise it inserts through the plain Reminders uri.
     */
    public boolean createCalendarEventReminder(GroupCalendarAppointmentReminder reminder) {
        boolean result = true;
        if (reminder == null) {
            result = false;
        } else {
            final Cursor rem = fetchCalendarReminder(reminder.eventId);
            if (rem != null && rem.getCount() > 0) {
                Log.d(TAG, "createCalendarEventReminder: reminder already exists for event with eventID: "
                        + reminder.eventId + ". Returning success.");
            } else {
                final ContentValues cv = reminderContentValueForEvent(reminder);

                // create event reminder in table
                Uri evenUri = mContentResolver.insert(Reminders.CONTENT_URI, cv);
                result = (evenUri != null);

                Log.d(TAG, (result ? "Successfully created event reminder" : "Failed to create event reminder")
                        + " for event withId: " + reminder.eventId);
            }
            // The cursor is closed on both the exists and the insert branches, but only if the
            // query returned one.
            if (rem != null) {
                rem.close();
            }
        }
        return result;
    }

    /**
     * Removes every event row whose _sync_id matches. Because this is a sync-adapter call, the
     * provider deletes the rows outright instead of only flagging them as DELETED.
     */
    public boolean removeGroupCalendarEvent(String eventUri) {
        final Uri uri = getEventTableUri(mAccount.name, mAccount.type);
        String[] selectionArgs = { eventUri };
        int result = mContentResolver.delete(uri, "_sync_id = ?", selectionArgs);
        return result > 0;
    }

    /**
     * Rewrites an existing event only when its row is not flagged deleted and the provider has
     * instances for it. It updates by row id and inserts a fresh row if no row changed, then sets
     * or clears the reminder. The return value covers only the event write, and it is true when
     * the update is skipped.
     */
    public boolean editGroupCalendarEvent(GroupsCalendarProvider.AugmentedGroupCalendarAppointment appointment) {
        boolean result = true;

        // check if event was deleted
        GroupEventMetadata metadata = getCalendarEventMetadata(appointment.groupCalendarAppointment.uri);
        // When no row matches, the metadata carries id -1; no instance has that event_id, so
        // hasInstances is false and the update is skipped.
        if (!metadata.isDeleted && metadata.hasInstances) {

            long eventId = metadata.eventId;

            // update event
            GroupCalendar calendar = getOrCreateGroupCalendar(appointment.groupUri);
            GroupCalendarAppointment event = appointment.groupCalendarAppointment;
            ContentValues cv = eventContentValueForAppointment(appointment.groupCalendarAppointment, calendar.calendarId);

            result = false;
            // Locking the shared resolver keeps this update-or-insert pair from interleaving with
            // the reminder's update-or-insert pair, which locks the same object.
            synchronized (mContentResolver) {
                try {
                    // withAppendedId adds the row id to the path and keeps the sync-adapter query
                    // parameters.
                    result = mContentResolver.update(ContentUris.withAppendedId(getEventTableUri(mAccount.name, mAccount.type), eventId), cv, null, null) > 0;
                    if (!result) {
                        result = mContentResolver.insert(getEventTableUri(mAccount.name, mAccount.type), cv) != null;
                    }
                } catch (NullPointerException e) {
                    Log.w(TAG, "editGroupCalendarEvent: NullPointerExeception for appointment with uri=" + appointment.groupCalendarAppointment.uri + " [" + e.getMessage() + "]");
                }
            }
            boolean editedReminder = true;
            if (appointment.groupCalendarAppointment.reminder > -1) {
                editedReminder = editGroupCalendarEventReminder(new GroupCalendarAppointmentReminder(eventId,
                        appointment.groupCalendarAppointment.reminder, Reminders.METHOD_ALERT));
            } else {
                // A negative reminder value clears any reminder rows left for the event.
                removeCalendarEventReminder(eventId);
            }
            Log.d(TAG, (result && editedReminder ? "Successfully updated " : "Failed to update ") + "event for appointment with uri=" + event.uri);
        } else { // event exists but has been deleted from the calendar
            // don't update
            Log.w(TAG, "prvEditGroupCalendarEvent: event exists but has been deleted from the android calendar. Skipping update.");
        }
        return result;
    }

    /**
     * Updates every reminder row for the event id with the new minutes and method; if none
     * changed, it inserts one. It returns whether either write succeeded.
     */
    public boolean editGroupCalendarEventReminder(GroupCalendarAppointmentReminder reminder) {
        final ContentValues cv = reminderContentValueForEvent(reminder);
        final String[] selectionArgs = { String.valueOf(reminder.eventId) };
        boolean result = false;
        synchronized (mContentResolver) {
            try {
                result = mContentResolver.update(Reminders.CONTENT_URI, cv, ReminderProjection.EVENT_ID.key + " = ?",
                        selectionArgs) > 0;
                if (!result) {
                    result = mContentResolver.insert(Reminders.CONTENT_URI, cv) != null;
                }
            } catch (NullPointerException e) {
                Log.w(TAG, "EditGroupCalendarEventReminder: NullPointerExeception for when trying to edit event reminder with id="
                        + reminder.eventId + " [" + e.getMessage() + "]");
            }
        }

        Log.d(TAG, (result ? "Successfully updated " : "Failed to update ")
                + "eventReminder for appointment with eventId = " + reminder.eventId);
        return result;
    }

    // Calendar-related helper methods //
    //--------------------------------//
    private static ContentValues calendarContentValueForCalendar(GroupCalendar calendar, String username,
            String accountType) {
        // New calendars are owned by the account, synced, limited to one reminder per event and
        // set to the UTC zone.
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, username);
        cv.put(Calendars.ACCOUNT_TYPE, accountType);
        cv.put(Calendars.NAME, calendar.calendarName);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.displayName);
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        cv.put(Calendars.OWNER_ACCOUNT, username);
        cv.put(Calendars.SYNC_EVENTS, 1);
        cv.put(Calendars.MAX_REMINDERS, 1);
        cv.put(Calendars.CALENDAR_TIME_ZONE, "UTC");

        // pick a random color for the calendar
        Random rand = new Random();
        // Each channel is drawn from 0 to 255, so a recreated calendar usually gets a different
        // color.
        int color = Color.rgb(rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
        cv.put(Calendars.CALENDAR_COLOR, color);
        // The group uri is stored as _sync_id, which is the column the lookup and delete methods
        // match on.
        cv.put(Calendars._SYNC_ID, calendar.groupUri);
        return cv;
    }

    // Calendar Event helper methods //
    //-------------------------------//
    private static ContentValues eventContentValueForAppointment(GroupCalendarAppointment event, long calendarID) {

        // For all day events, the start and end time has to be set to 0:00:00
        // (midnight) and must be in UTC.
        final String tz = event.timezone;

        // The appointment's start and end are in seconds, so they are scaled to milliseconds for
        // Time.set, which reads them in the appointment's zone.
        final Time start = new Time(tz);
        final Time end = new Time(tz);
        start.set(event.start * 1000L);
        end.set(event.end * 1000L);

        final long startMillis;
        final long endMillis;
        final String timezone;
        // For all-day events the local date is kept but the time is set to midnight UTC. For
        // example, 01:00 local in a UTC+2 zone is 23:00 UTC the day before, yet it stays on its
        // local day; zeroing the clock and switching to UTC gives midnight UTC of that local day.
        if (event.allDayEvent) {
            timezone = "UTC";
            start.hour = 0;
            start.minute = 0;
            start.second = 0;
            start.timezone = timezone;
            // normalize(true) ignores the isDst field and returns the resulting milliseconds.
            startMillis = start.normalize(true);

            end.hour = 0;
            end.minute = 0;
            end.second = 0;

            end.timezone = timezone;
            endMillis = end.normalize(true);
        } else {
            timezone = tz;
            startMillis = start.toMillis(true);
            endMillis = end.toMillis(true);
        }

        ContentValues cv = new ContentValues();

        cv.put(Events.CALENDAR_ID, calendarID);
        String recurrenceRule = getRecurrenceRule(event.recurrence, event.timezone);
        // Without a rule the event is single: it gets DTEND and a null DURATION. With a rule it
        // gets DURATION, RRULE and optional EXDATE and no DTEND, because the provider expects
        // DURATION on recurring events.
        if ( recurrenceRule == null) {
            cv.putNull(Events.DURATION);
            cv.put(Events.DTEND, endMillis);
            // add the original sync id (i.e. the UID) to the array
            cv.put(Events.ORIGINAL_SYNC_ID, event.parentUri);
        } else {
            // The duration is the raw difference in seconds: start 3600 and end 9000 give PT5400S.
            // All-day events also use the unadjusted times here.
            cv.put(Events.DURATION, getDurationString(event.start, event.end));
            cv.put(Events.RRULE, recurrenceRule);
            String exDates = getExceptionDates(event.recurrence, event.timezone);
            if (exDates != null) {
                cv.put(Events.EXDATE, exDates);
            }
        }
        cv.put(Events._SYNC_ID, event.uri);
        cv.put(Events.TITLE, event.subject);
        cv.put(Events.DESCRIPTION, event.notes);
        cv.put(Events.DTSTART, startMillis);
        // This is UTC for all-day events and the appointment's own zone otherwise, matching how
        // startMillis was computed.
        cv.put(Events.EVENT_TIMEZONE, timezone);
        cv.put(Events.EVENT_LOCATION, event.location);
        cv.put(Events.ALL_DAY, event.allDayEvent);
        cv.put(Events.AVAILABILITY, availbilityForStatus(event.freeBusyStatus).value);
        cv.put(Events.ACCESS_LEVEL, accessLevelForSensitivity(event.sensitivity));
        return cv;
    }

    private static ContentValues reminderContentValueForEvent(GroupCalendarAppointmentReminder reminder) {
        final ContentValues cv = new ContentValues();
        cv.put(Reminders.MINUTES, reminder.minutes);
        cv.put(Reminders.EVENT_ID, reminder.eventId);
        cv.put(Reminders.METHOD, reminder.method);
        return cv;
    }

    /**
     * A case-insensitive "free" maps to Free; every other value maps to Busy, so Invalid is never
     * returned here.
     */
    private static Availability availbilityForStatus(final String status) {
        final Availability availability;
        if (status.equalsIgnoreCase("free")) {
            availability = Availability.Free;
        } else {
            availability = Availability.Busy;
        }
        return availability;
    }

    /**
     * Only the exact, case-sensitive string "private" gives private access; anything else is
     * public.
     */
    private static int accessLevelForSensitivity(final String sensitivity) {
        final int accessLevel;
        if (sensitivity.equals("private")) {
            accessLevel = Events.ACCESS_PRIVATE;
        } else {
            accessLevel = Events.ACCESS_PUBLIC;
        }
        return accessLevel;
    }

    /**
     * Builds RRULE text from the recurrence JSON and returns null when there is no recurrence or
     * no frequency key. For example, weekly with dayInWeek 34 (0x2|0x20), interval 2 and
     * numOccurrences 10 gives FREQ=WEEKLY;WKST=SU;BYDAY=MO,FR;INTERVAL=2;COUNT=10.
     */
    private static String getRecurrenceRule(JSONObject recurrence, String timezone) {
        String rule = null;
        if (recurrence != null && recurrence.has("frequency")) {
            // the frequency is mandatory so consider that it exists
            StringBuilder sb = new StringBuilder();
            String frequency = getStringValue(recurrence, "frequency");
            String freqStr;
            int intervalMultiplier = 1;
            // monthly-relative becomes FREQ=MONTHLY. yearly-relative also becomes FREQ=MONTHLY but
            // multiplies the interval by 12, so an interval of 1 is written as INTERVAL=12.
            if (frequency.equals("monthly-relative")) {
                freqStr = "FREQ=MONTHLY";
            } else if (frequency.equals("yearly-relative")) {
                freqStr = "FREQ=MONTHLY";
                intervalMultiplier = 12;
            } else {
                // Any other frequency is upper-cased as it stands, so weekly becomes FREQ=WEEKLY.
                freqStr = "FREQ=" + frequency.toUpperCase();
            }
            sb.append(freqStr);

            Integer weekInMonth = getIntValue(recurrence, "weekInMonth");
            // A week number of 5 is written as -1, which RRULE reads as the last week of the
            // month.
            if (weekInMonth != null && weekInMonth == 5) {
                // the android calendar uses -1 for the last week in month option
                weekInMonth = -1;
            }
            Integer dayOfWeek = getIntValue(recurrence, "dayInWeek");
            if (dayOfWeek != null) {
                // the WKST rule is added for every frequency, not only the weekly one
                sb.append(";WKST=SU;BYDAY=");
                String days = WeekDay.getWeekDays(dayOfWeek);
                // The week number prefixes every day. weekInMonth 2 with mask 0x14 gives TU,TH,
                // the replace turns that into TU,2TH, and the leading append gives 2TU,2TH.
                if (weekInMonth != null) {
                    sb.append(weekInMonth);
                    days = days.replace(",", "," + weekInMonth);
                }
                sb.append(days);
            }
            Integer monthInYear = getIntValue(recurrence, "monthInYear");
            if (monthInYear != null) {
                sb.append(";BYMONTH=").append(monthInYear);
            }
            Integer dayInMonth = getIntValue(recurrence, "dayInMonth");
            if (dayInMonth != null) {
                sb.append(";BYMONTHDAY=").append(dayInMonth);
            }
            Integer interval = getIntValue(recurrence, "interval");
            if (interval != null) {
                // the interval has to take into account the month interval multiplier
                sb.append(";INTERVAL=").append(interval * intervalMultiplier);
            }
            Long limit_until = getLongValue(recurrence, "until");
            Integer limitCount = getIntValue(recurrence, "numOccurrences");
            // UNTIL takes priority, and COUNT is written only when no end date is given, so the
            // rule never has both.
            if (limit_until != null) {
                sb.append(";UNTIL=").append(getICalDateTime(limit_until, timezone));
            } else if (limitCount != null) {
                sb.append(";COUNT=").append(limitCount);
            }

            rule = sb.toString();
        }
        return rule;
    }

    /**
     * These four accessors return null instead of throwing when the key is missing or its value
     * cannot be converted.
     */
    private static String getStringValue(JSONObject object, String key) {
        String result = null;
        try {
            result = object.getString(key);
        } catch (JSONException e) {
        }
        return result;
    }

    private static Integer getIntValue(JSONObject object, String key) {
        Integer result = null;
        try {
            result = object.getInt(key);
        } catch (JSONException e) {
        }
        return result;
    }

    private static Long getLongValue(JSONObject object, String key) {
        Long result = null;
        try {
            result = object.getLong(key);
        } catch (JSONException e) {
        }
        return result;
    }

    private static JSONArray getArrayValue(JSONObject object, String key) {
        JSONArray result = null;
        try {
            result = object.getJSONArray(key);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * time is in seconds since the epoch, like the appointment's start, and is written as UTC.
     */
    private static String getICalDateTime(long time, String timezone) {
        // Seconds are scaled to milliseconds in long arithmetic and formatted in UTC.
        return sICalFormat.format(new Date(time * 1000));
    }

    /**
     * Each day is a single bit: Sunday is bit 0 and Saturday is bit 6.
     */
    private enum WeekDay {
        SUNDAY(0x1), MONDAY(0x2), TUESDAY(0x4), WEDNESDAY(0x8), THURSDAY(0x10), FRIDAY(0x20), SATURDAY(0x40);

        private final int mask;

        WeekDay(int mask) {
            this.mask = mask;
        }

        /**
         * Lists the set days from Sunday to Saturday, whatever order the bits were set in, and
         * trims the trailing comma. For example, 0x41 gives SU,SA, and a mask with none of these
         * bits gives an empty string.
         */
        public static final String getWeekDays(int mask) {
            StringBuilder sb = new StringBuilder();
            if ((SUNDAY.mask & mask) != 0) {
                sb.append("SU,");
            }
            if ((MONDAY.mask & mask) != 0) {
                sb.append("MO,");
            }
            if ((TUESDAY.mask & mask) != 0) {
                sb.append("TU,");
            }
            if ((WEDNESDAY.mask & mask) != 0) {
                sb.append("WE,");
            }
            if ((THURSDAY.mask & mask) != 0) {
                sb.append("TH,");
            }
            if ((FRIDAY.mask & mask) != 0) {
                sb.append("FR,");
            }
            if ((SATURDAY.mask & mask) != 0) {
                sb.append("SA,");
            }
            String result = "";
            int len = sb.length();
            if (len > 0) {
                result = sb.deleteCharAt(len - 1).toString();
            }
            return result;
        }
    }

    private static String getDurationString(long start, long end) {
        return "PT" + (end - start) + "S";
    }

    /**
     * Joins each exception time, in seconds, as a UTC iCalendar stamp separated by commas. It
     * returns null when there is no exception key, or when an element cannot be read as a long,
     * because exDate is assigned only after the whole loop.
     */
    private static String getExceptionDates(JSONObject recurrence, String timezone) {
        String exDate = null;
        if (recurrence != null && recurrence.has("exception")) {
            StringBuilder sb = new StringBuilder();
            JSONArray exception_dates = getArrayValue(recurrence, "exception");
            try {

                for (int i = 0; i < exception_dates.length(); i++) {
                    long exception_date = exception_dates.getLong(i);
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(getICalDateTime(exception_date, timezone));

                }
                exDate = sb.toString();
            } catch (JSONException e) {
                Log.w(TAG,
                        "Unable to read exceptions for recurrence rule: " + e.getMessage() + " [exceptions: "
                                + exception_dates.toString() + "]");
            }

        }
        return exDate;
    }

    /**
     * The same sync-adapter parameters as the calendar uri, applied to the Events table.
     */
    private static Uri getEventTableUri(String accountName, String accountType) {
        Uri eventsUri = Uri.parse(Events.CONTENT_URI.toString());
        return eventsUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
    }

    /**
     * Passing begin Long.MIN_VALUE and end Long.MAX_VALUE in the path makes the Instances query
     * cover all time, so any expanded occurrence of the event matches.
     */
    private static Uri getInstancesTableUri() {
        Uri instancesUri = Uri.parse(Instances.CONTENT_URI.toString());
        Uri.Builder b = instancesUri.buildUpon();
        ContentUris.appendId(b, Long.MIN_VALUE);
        ContentUris.appendId(b, Long.MAX_VALUE);
        return b.build();
    }

    /**
     * Holds the lookup result for one event; eventId stays -1 when no row matched.
     */
    public class GroupEventMetadata {
        public long eventId;
        public boolean isDeleted;
        public boolean hasInstances;

        public GroupEventMetadata(long eventId, boolean isDeleted, boolean hasInstances) {
            this.eventId = eventId;
            this.isDeleted = isDeleted;
            this.hasInstances = hasInstances;
        }
    }

    /**
     * Returns null only when the query itself returns no cursor. Otherwise it reads the first
     * row's id and DELETED flag, logs when there are duplicates, and checks instances even when no
     * row matched.
     */
    public GroupEventMetadata getCalendarEventMetadata(String eventUri) {
        long result = -1;
        boolean isDeleted = false;

        final Cursor c = fetchCalendarEvent(eventUri);
        if (c == null) {
            Log.w(TAG, "getCalendarEventId(): Event not found for appointment with uri: " + eventUri);
            return null;
        } else {
            if (c.moveToFirst()) {
                if (c.getCount() > 1) {
                    Log.w(TAG, "More than one event found for uri: " + eventUri + " - using first occurence");
                }
                // As with the calendar lookup, these indexes rely on EventProjection's constant
                // order matching its array order.
                result = c.getLong(EventProjection.ID.ordinal());

                int deleted = c.getInt(EventProjection.DELETED.ordinal());
                if (deleted != 0) {
                    isDeleted = true;
                } else {
                    isDeleted = false;
                }
            } else {
                Log.w(TAG, "getCalendarEventId(): Event not found for appointment with uri: " + eventUri);
            }

            boolean hasInstances = eventHasInstances(result);
            GroupEventMetadata metadata = new GroupEventMetadata(result, isDeleted, hasInstances);

            c.close();
            return metadata;
        }
    }

    /**
     * Counts Instances rows for the event id across all time; a null cursor counts as none.
     */
    private boolean eventHasInstances(long eventId) {
        Uri queryUri = getInstancesTableUri();
        String[] projection = { "_id" };
        String[] selectionArgs = { String.valueOf(eventId) };
        String selection = "event_id = ?";

        Cursor result = mContentResolver.query(queryUri, projection, selection, selectionArgs, null);
        boolean hasInstances = result != null && result.getCount() > 0;
        if (result != null) {
            result.close();
        }
        return hasInstances;
    }

    /**
     * True when at least one event row carries the appointment uri as _sync_id, including rows
     * flagged as deleted.
     */
    public boolean calendarEventExists(String eventUri) {
        final Cursor c = fetchCalendarEvent(eventUri);
        boolean eventExists = false;
        if (c != null) {
            eventExists = (c.getCount() > 0);
            c.close();
        }
        return eventExists;
    }

    /**
     * The returned cursor, which may be null, must be closed by the caller.
     */
    private Cursor fetchCalendarEvent(String eventUri) {
        final Uri uri = getEventTableUri(mAccount.name, mAccount.type);
        final String[] selectionArgs = { eventUri };
        return mContentResolver.query(uri, EventProjection.array, EventProjection.URI.key + " = ?", selectionArgs, null);
    }

    /**
     * Queries the plain Reminders uri by event id; the caller closes the cursor.
     */
    private Cursor fetchCalendarReminder(long eventId) {
        final String[] selectionArgs = { String.valueOf(eventId) };
        return mContentResolver.query(Reminders.CONTENT_URI, ReminderProjection.array, ReminderProjection.EVENT_ID.key
                + " = ?", selectionArgs, null);
    }

    /**
     * Deletes all reminder rows for the event and returns true if any existed.
     */
    private boolean removeCalendarEventReminder(long eventId) {
        String[] selectionArgs = { String.valueOf(eventId) };
        int result = mContentResolver.delete(Reminders.CONTENT_URI, ReminderProjection.EVENT_ID.key + " = ?",
                selectionArgs);
        return result > 0;
    }

    private final static String TAG = "GroupCalendarManager";

    /**
     * The array lists the keys in constant order, so ordinal() is a valid column index into
     * cursors queried with this projection.
     */
    public enum CalendarProjection {
        ID("_id"), URI("_sync_id"), NAME(Calendars.NAME), DISPLAY_NAME(Calendars.CALENDAR_DISPLAY_NAME), ACCOUNT_TYPE(
                Calendars.ACCOUNT_TYPE), ACCOUNT_NAME(Calendars.ACCOUNT_NAME), OWNER_ACCOUNT(
                Calendars.OWNER_ACCOUNT);

        public static final String[] array = { ID.key, URI.key, NAME.key, DISPLAY_NAME.key, ACCOUNT_TYPE.key,
                ACCOUNT_NAME.key, OWNER_ACCOUNT.key };
        public final String key;

        CalendarProjection(final String key) {
            this.key = key;
        }
    }

    /**
     * DELETED is included so the metadata lookup can tell rows the user removed from live ones;
     * column indexes again follow the constant order.
     */
    public enum EventProjection {
        ID("_id"), CALENDAR_ID(Events.CALENDAR_ID), URI("_sync_id"), TITLE(Events.TITLE), DESCRIPTION(Events.DESCRIPTION), DTSTART(
                Events.DTSTART), DTEND(Events.DTEND), TIMEZONE(Events.EVENT_TIMEZONE), LOCATION(Events.EVENT_LOCATION), ALL_DAY(
                Events.ALL_DAY), AVAILABILITY(Events.AVAILABILITY), DELETED(Events.DELETED);

        public static final String[] array = { ID.key, CALENDAR_ID.key, URI.key, TITLE.key, DESCRIPTION.key,
                DTSTART.key, DTEND.key, TIMEZONE.key, LOCATION.key, ALL_DAY.key, AVAILABILITY.key, DELETED.key };
        public final String key;

        EventProjection(final String key) {
            this.key = key;
        }
    }

    /**
     * EVENT_ID.key serves as the selection column in the reminder lookup, update and delete.
     */
    public enum ReminderProjection {
        ID("_id"), EVENT_ID(Reminders.EVENT_ID), MINUTES(Reminders.MINUTES), METHOD(Reminders.METHOD);

        public static final String[] array = { ID.key, EVENT_ID.key, MINUTES.key, METHOD.key };
        public final String key;

        ReminderProjection(final String key) {
            this.key = key;
        }
    }

    /**
     * calendarId is the provider row id. The no-argument form leaves it at 0 and is used only to
     * carry the names into an insert.
     */
    public class GroupCalendar {
        public long calendarId;
        public String calendarName;
        public String displayName;
        public String groupUri;

        public GroupCalendar() {
        }

        public GroupCalendar(long calendarId, String calendarName, String displayName, String groupUri) {
            this.calendarId = calendarId;
            this.calendarName = calendarName;
            this.displayName = displayName;
            this.groupUri = groupUri;
        }
    }

    /**
     * minutes is how long before the start the alert fires, and method is a Reminders method
     * constant.
     */
    public class GroupCalendarAppointmentReminder {
        public final long eventId;
        public final long minutes;
        public final int method;

        public GroupCalendarAppointmentReminder(long eventId, long minutes, int method) {
            this.eventId = eventId;
            this.minutes = minutes;
            this.method = method;
        }
    }

    /**
     * value holds the provider's availability constant written into Events.AVAILABILITY.
     */
    private enum Availability {
        Busy(Events.AVAILABILITY_BUSY), Free(Events.AVAILABILITY_FREE), Invalid(-1);

        private final int value;

        Availability(int value) {
            this.value = value;
        }
    }
}
