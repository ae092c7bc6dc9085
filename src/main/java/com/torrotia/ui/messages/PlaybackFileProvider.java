package com.torrotia.ui.messages;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the copies in the playback folder, read-only, to an app that was granted the uri. The
 * copies themselves stay private to this app.
 */
public class PlaybackFileProvider extends ContentProvider {

    /**
     * The folder that PictureHolder copies a received file into, under the name the user sees.
     */
    static File getPlaybackDir(Context context) {
        return new File(context.getFilesDir() + "/tmp/playback");
    }

    /**
     * A content uri for a file of the playback folder, and a plain file uri for any other file.
     */
    static Uri getUriFor(Context context, File file) {
        if (!getPlaybackDir(context).equals(file.getParentFile())) {
            return Uri.fromFile(file);
        }
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".playback")
                .appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Only a name that stays inside the playback folder is served.
     */
    private File getFile(Uri uri) throws FileNotFoundException {
        final File dir = getPlaybackDir(getContext());
        final File file = new File(dir, String.valueOf(uri.getLastPathSegment()));
        try {
            if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                throw new FileNotFoundException("Not in the playback folder: " + uri);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                Files.getFileExtension(String.valueOf(uri.getLastPathSegment())));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final File file;
        try {
            file = getFile(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        final MatrixCursor cursor = new MatrixCursor(
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
