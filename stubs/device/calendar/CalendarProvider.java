// A stand-in for the device's calendar provider (a part of the device, which the Robolectric host
// lacks), written from the app's callers (GroupCalendarManager, GroupsCalendarProvider). It keeps
// the calendars, events and reminders in an in-memory SQLite database: insert returns the row's
// uri with its id, query/update/delete take a selection (and a row id on the uri), deleting a
// calendar deletes its events and deleting an event its reminders. Instances are the events not
// marked deleted, one at each event's start, with no expansion of recurrence rules. The
// caller_is_syncadapter and account query parameters are accepted and need not be given.
// The start registers it under CalendarContract.AUTHORITY.
package device.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProvider extends ContentProvider {
    private static final String[] TABLES = { "Calendars", "Events", "Reminders", "Instances" };
    private static final int INSTANCES = 3;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < INSTANCES; i++) {
            sMatcher.addURI(CalendarContract.AUTHORITY, TABLES[i].toLowerCase(), i * 2);
            sMatcher.addURI(CalendarContract.AUTHORITY, TABLES[i].toLowerCase() + "/#", i * 2 + 1);
        }
        sMatcher.addURI(CalendarContract.AUTHORITY, "instances/when/*/*", INSTANCES * 2);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_id TEXT, account_name TEXT,"
                + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_access_level INTEGER,"
                + " ownerAccount TEXT, sync_events INTEGER, maxReminders INTEGER, calendar_timezone TEXT,"
                + " calendar_color INTEGER)");
        mDb.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, _sync_id TEXT,"
                + " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT,"
                + " eventLocation TEXT, allDay INTEGER, availability INTEGER, accessLevel INTEGER, rrule TEXT,"
                + " exdate TEXT, original_sync_id TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        mDb.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER)");
        mDb.execSQL("CREATE VIEW Instances AS SELECT _id, _id AS event_id, dtstart AS begin,"
                + " COALESCE(dtend, dtstart) AS \"end\" FROM Events WHERE deleted = 0");
        mDb.execSQL("CREATE TRIGGER calendar_delete DELETE ON Calendars BEGIN"
                + " DELETE FROM Events WHERE calendar_id = old._id; END");
        mDb.execSQL("CREATE TRIGGER event_delete DELETE ON Events BEGIN"
                + " DELETE FROM Reminders WHERE event_id = old._id; END");
        return true;
    }

    private static int match(Uri uri) {
        int code = sMatcher.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown calendar uri " + uri);
        }
        return code;
    }

    private static String where(Uri uri, String selection) {
        int code = match(uri);
        if (code == INSTANCES * 2) {
            selection = DatabaseUtils.concatenateWhere(selection, "begin <= CAST(? AS INTEGER) AND \"end\" >= CAST(? AS INTEGER)");
        }
        return code % 2 == 1 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        int code = match(uri);
        if (code == INSTANCES * 2) {
            // instances/when/<begin>/<end>: the instances overlapping that span
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getPathSegments().get(3), uri.getPathSegments().get(2) });
        }
        return code % 2 == 1 ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] { String.valueOf(ContentUris.parseId(uri)) }) : selectionArgs;
    }

    private static String table(Uri uri) {
        return TABLES[match(uri) / 2];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insertOrThrow(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
