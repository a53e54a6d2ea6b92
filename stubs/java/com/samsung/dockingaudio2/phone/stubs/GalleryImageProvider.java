// Stand-in for the gallery's image provider (the MediaStore images a picker hands back): a picked
// image's content URI names an image file on storage by its path. getType tells the file's MIME
// type from its name and a query gives the file's path in MediaStore.Images.Media.DATA, the two
// things SettingsActivity asks after a pick. Registered under AUTHORITY by the tests and the start.
package com.samsung.dockingaudio2.phone.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;

public class GalleryImageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.samsung.dockingaudio2.phone.stubs.gallery";

    /** The URI the gallery hands back when this file is picked. */
    public static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    /** One row for an existing file, its path in the DATA column; none for a missing file. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = new File(uri.getPath());
        if (file.isFile()) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (MediaStore.Images.Media.DATA.equals(projection[i])) row[i] = file.getAbsolutePath();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
