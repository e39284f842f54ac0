/*
 * Read-only provider exposing exactly one file, update.apk in the app cache directory, under the
 * ru.jalsalio.app.updates authority and the /update.apk path. Every entry point resolves its file
 * through getUpdateFile, so any other URI fails, and no writes are supported.
 */
package ru.jalsalio.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection,
                                 String selection, String[] args, String sort) {
        try {
            File file = getUpdateFile(uri);
            // With no projection the cursor offers display name and size; any other requested
            // column comes back null, in a single row.
            String[] columns = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // File.length() gives 0 when the file does not exist, so a missing download
                // reports size 0 rather than failing here.
                row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? "jalsalio-update.apk"
                        : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // Returning null instead of throwing tells the caller the URI matched nothing.
            return null;
        }
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only plain "r" is accepted; "rw" or "w" fail as if the file were absent.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        File file = getUpdateFile(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    private File getUpdateFile(Uri uri) throws FileNotFoundException {
        if (!"ru.jalsalio.app.updates".equals(uri.getAuthority())
                || !"/update.apk".equals(uri.getPath())) {
            throw new FileNotFoundException();
        }
        return new File(getContext().getCacheDir(), "update.apk");
    }
}
