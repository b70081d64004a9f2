package com.almero.app.smartbeam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The media scanner and media store of the host: scanning a file gives it a content URI, and the
 * store answers the path and id queries the app makes.
 */
public class MediaHost extends ContentProvider {

    static final List<String> paths = new ArrayList<>();

    /** Whether the scanner gives files no URI, as it does for what it will not index. */
    public static boolean indexesNothing;

    public static Uri scan(String path) {
        if (!paths.contains(path)) {
            paths.add(path);
        }
        return Uri.parse("content://media/external/file/" + (paths.indexOf(path) + 1));
    }

    @Override
    public boolean onCreate() {
        paths.clear();
        indexesNothing = false;
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (!indexesNothing) {
            out.putParcelable(Intent.EXTRA_STREAM, scan(arg));
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        for (int i = 0; i < paths.size(); i++) {
            String id = String.valueOf(i + 1);
            boolean match = args != null ? paths.get(i).equals(args[0]) : id.equals(uri.getLastPathSegment());
            if (match) {
                cursor.addRow(new Object[] {i + 1, paths.get(i)});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /** The static scan call, which Robolectric only records, answered by the same scanner. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener listener) {
            for (String path : paths) {
                listener.onScanCompleted(path, scan(path));
            }
        }
    }
}
