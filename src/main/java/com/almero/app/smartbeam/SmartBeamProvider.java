/*
 * Keeps small state rows in one SQLite table and serves them at the info URI for query and update.
 * The database is opened writable once in onCreate and shared by every call. The info URI works on
 * the whole table through the caller's selection, while info/<id> narrows the call to that row's
 * _id. Insert and update notify observers of the changed URI.
 */
package com.almero.app.smartbeam;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class SmartBeamProvider extends ContentProvider {
	private SQLiteDatabase db;
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.almero.provider.smartbeam/info");

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.almero.provider.smartbeam", "info", 1);
		uriMatcher.addURI("com.almero.provider.smartbeam", "info/#", 2);
	}

	/**
	 * Deletion is not supported: nothing is removed, and 0 is returned for any URI.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String mimeType = null;

		switch (uriMatcher.match(uri)) {
		case 1:
			mimeType = "vnd.android.cursor.dir/vnd.almero.smartbeam";
			break;
		case 2:
			mimeType = "vnd.android.cursor.item/vnd.almero.smartbeam";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A row id above 0 means the insert succeeded; otherwise SQLException is thrown.
		long id = db.insert("smartbeam_table", null, values);
		if (id > 0) {
			Uri _uri = ContentUris.withAppendedId(CONTENT_URI, id);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}

		throw new SQLException("Failed inser row: " + uri);
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		SmartBeamDbHelper dbHelper = new SmartBeamDbHelper(context,
		                                                   "smartbeam.db",
		                                                   null, 1);
		// The helper is built with database version 1; onCreate reports success only when a
		// database was opened.
		db = dbHelper.getWritableDatabase();

		return db != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables("smartbeam_table");

		// An unmatched URI is not rejected here and queries the whole table, unlike getType and
		// update, which throw.
		switch (uriMatcher.match(uri)) {
		case 1:
			break;
		case 2:
			// Path segment 1 is the id of info/#, so info/5 adds _id=5.
			sqLiteQueryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		default:
			break;
		}
		
		Cursor cursor = sqLiteQueryBuilder.query(db, 
				                                 projection, 
				                                 selection,
				                                 selectionArgs, 
				                                 null, 
				                                 null, 
				                                 sortOrder);

		// The returned cursor is tied to the queried URI, so notifyChange calls from insert or
		// update reach its observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case 1:
			count = db.update("smartbeam_table", values, selection,
					selectionArgs);
			break;
		case 2:
			String id = uri.getPathSegments().get(1);
			// For info/#, the id is combined with any caller selection; for example, info/5 with
			// data=1 becomes _id=5 AND (data=1).
			count = db.update("smartbeam_table", values, "_id="
					+ id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("URI not found: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
