/*
 * Content provider over result_table in result.db, addressed as info for the whole table or
 * info/<id> for one row. The database is opened writable once in onCreate and reused by every
 * operation. insert and update notify observers of the URI they changed. query registers its
 * cursor for notifications on the queried URI.
 */
package com.almero.app.smartbeam;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class SmartBeamResultProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;
    private SQLiteDatabase database;
    public static final Uri contentUri = Uri.parse("content://com.almero.provider.smartbeam_result/info");

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 1 matches the table URI and code 2 a single row; # matches digits only, so a code-2
        // id segment is always numeric.
        uriMatcher.addURI("com.almero.provider.smartbeam_result", "info", 1);
        uriMatcher.addURI("com.almero.provider.smartbeam_result", "info/#", 2);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        // Only the whole-table URI deletes, using the caller's selection. A single-row or
        // unmatched URI deletes nothing and returns 0, and no change notification is sent.
        switch (uriMatcher.match(uri)) {
        case 1:
            count = database.delete("result_table", selection, selectionArgs);
            break;
        default:
            break;
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is not matched here, so any URI inserts into result_table. SQLiteDatabase.insert
        // returns -1 on failure, so an id above 0 means a row was added.
        long id = database.insert("result_table", null, values);

        if (id > 0) {
            Uri insertUri = ContentUris.withAppendedId(contentUri, id);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        throw new SQLException("Failed inser row: " + uri);
    }

    @Override
    public boolean onCreate() {
        database = new ResultDbHelper(getContext(), "result.db", null, 1)
                .getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("result_table");
        switch (uriMatcher.match(uri)) {
        case 2:
            // Segment 1 of info/<id> is the id; for example info/5 adds _id=5, which is ANDed with
            // any caller selection. Any other URI, even an unmatched one, queries the whole table.
            builder.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            break;
        default:
            break;
        }
        
        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
        case 1:
            count = database.update("result_table", values, selection, selectionArgs);
            break;
        case 2:
            String id = uri.getPathSegments().get(1);
            // The row id and the caller's selection are joined with AND; an empty selection leaves
            // only the id test, e.g. "_id=5".
            count = database.update("result_table", values, "_id" + "=" + id
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("URI not found: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
