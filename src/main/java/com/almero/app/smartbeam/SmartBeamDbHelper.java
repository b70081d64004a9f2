/*
 * Creates and seeds a key-value table of service flags and addresses. Each row names its key in
 * info and keeps a 0 or 1 flag in data, or text in data_text.
 */
package com.almero.app.smartbeam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SmartBeamDbHelper extends SQLiteOpenHelper {

	public SmartBeamDbHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

            String sql = "CREATE TABLE smartbeam_table (_id INTEGER PRIMARY KEY, info TEXT NOT NULL, data INTEGER, data_text TEXT)";   // If you want boolean value, INTEGER 0 or 1
            db.execSQL(sql);
            
            initDefaultData(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // An upgrade drops every row, so the flags and addresses go back to their defaults
            // through onCreate.
            String sql = "DROP TABLE IF EXISTS smartbeam_table";
            db.execSQL(sql);

            onCreate(db);
    }
    
    /**
     * Inserts the five default rows only when the table has no rows, so a table with even one row
     * gets no defaults and no duplicates.
     */
    private void initDefaultData(SQLiteDatabase db){
    	
    	String selection = null;
    	String[] projection = null;
    	String[] selectionArgs = null;
    	String sortOrder = null;
    	// One ContentValues object is reused for every insert, so each put overwrites its key
    	// while earlier keys stay. As a result, the bt_address and wfd_address rows also carry
    	// data 0.
    	ContentValues initialValues = new ContentValues();
    	
    	Cursor cursor = db.query("smartbeam_table", projection, selection, selectionArgs, null, null, sortOrder);
    	
    	if (cursor.getCount() == 0) {
    		
    		/*
    		SmartBeam Sender Value
    		*/
    		initialValues.put("info", "is_sender");
    		// Flags start at 0; the service's getServiceState reads a flag as true only when its
    		// stored value is 1.
    		initialValues.put("data", 0);
    		db.insert("smartbeam_table", null, initialValues);
    		
    		/*
    		SmartBeam Progress(Send or Receive) Value
    		*/
    		initialValues.put("info", "is_progress");
    		initialValues.put("data", 0);
    		db.insert("smartbeam_table", null, initialValues);
    		
    		/*
    		SmartBeam Default Share Method
    		*/
    		initialValues.put("info", "share_method");
    		initialValues.put("data", 0);
    		db.insert("smartbeam_table", null, initialValues);
    		
    		/*
    		Bluetooth Address
    		Text Type Database
    		*/
    		initialValues.put("info", "bt_address");
    		initialValues.put("data_text", "blank");
    		db.insert("smartbeam_table", null, initialValues);
    		
    		/*
    		WiFi Direct Address
    		Text Type Database
    		*/
    		initialValues.put("info", "wfd_address");
    		initialValues.put("data_text", "blank");
    		db.insert("smartbeam_table", null, initialValues);
    		
    	}
    	
    	cursor.close();
    	
    }
}
