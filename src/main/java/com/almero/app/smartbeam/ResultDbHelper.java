/*
 * Creates the SQLite table that keeps one row per received file, holding its name, extension, size
 * and time.
 */
package com.almero.app.smartbeam;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ResultDbHelper extends SQLiteOpenHelper {

	public ResultDbHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

            String sql = "CREATE TABLE result_table (_id INTEGER PRIMARY KEY, filename TEXT NOT NULL, extension TEXT NOT NULL, size INTEGER, time INTEGER)";
            db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // An upgrade discards all stored results and rebuilds an empty table instead of
            // migrating rows.
            String sql = "DROP TABLE IF EXISTS result_table";
            db.execSQL(sql);

            onCreate(db);
    }

}
