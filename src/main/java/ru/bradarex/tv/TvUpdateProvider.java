/*
 * Serves cached update APKs read-only through content URIs. Every call resolves the URI through
 * file, which accepts only this authority and a single path segment shaped like a Release file
 * name, and maps that segment into the tv-updates folder of the cache directory. Inserts, deletes
 * and updates throw.
 */
package ru.bradarex.tv;

import android.content.ContentProvider;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class TvUpdateProvider extends ContentProvider {
    static final String AUTHORITY = "ru.bradarex.tv.update";
    static final String TYPE = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        // The name pattern allows no slash, so any accepted name stays directly inside tv-updates.
        if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1 || name == null || !name.matches("update-[1-9][0-9]{0,9}-[0-9a-f]{64}\\.apk")) {
            throw new IllegalArgumentException("Invalid update URI");
        }
        return new File(new File(getContext().getCacheDir(), "tv-updates"), name);
    }

    /**
     * Calls file only so that an invalid URI throws.
     */
    @Override public String getType(Uri uri) { file(uri); return TYPE; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is served; every other mode is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only update");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] values, String order) {
        File target = file(uri);
        // A null projection defaults to display name and size.
        if (projection == null) projection = new String[]{"_display_name", "_size"};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        // A missing file yields an empty cursor rather than an error.
        if (!target.isFile()) return cursor;
        MatrixCursor.RowBuilder row = cursor.newRow();
        // Unrequested or unknown columns get null, so the row keeps the requested projection's
        // shape.
        for (String column : projection) {
            if ("_display_name".equals(column)) row.add("BradaRex TV.apk");
            else if ("_size".equals(column)) row.add(target.length());
            else row.add(null);
        }
        return cursor;
    }
    @Override public Uri insert(Uri uri, android.content.ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] selectionValues) { throw new UnsupportedOperationException(); }
}
