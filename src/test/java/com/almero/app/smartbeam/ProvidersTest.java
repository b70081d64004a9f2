/*
 * Robolectric tests of the two content providers through the ContentResolver. One is the
 * service-state provider, whose rows are keyed by an info name and hold an int data value; the
 * other is the received-file provider, whose rows hold a file name, extension, size and time. The
 * tests check insert, query by row URI, update with and without a matching selection, the delete
 * rules, and that an unknown path throws IllegalArgumentException.
 */
package com.almero.app.smartbeam;

import static com.almero.app.smartbeam.Host.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both content providers through their URIs, as the app's components use them. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Reads the data column of the first row whose info matches; it fails when no row matches, so
     * it also proves the row exists.
     */
    private static int data(Uri uri, String info) {
        Cursor cursor = app().getContentResolver().query(uri, null, "info = ?", new String[] {info}, null);
        assertTrue(cursor.moveToFirst());
        int value = cursor.getInt(cursor.getColumnIndexOrThrow("data"));
        cursor.close();
        return value;
    }

    @Test
    public void serviceStateRows() {
        ContentResolver resolver = app().getContentResolver();
        Uri uri = SmartBeamProvider.CONTENT_URI;
        // A fresh provider already has an is_progress row holding 0.
        assertEquals(0, data(uri, "is_progress"));

        ContentValues on = new ContentValues();
        on.put("data", 1);
        // Update returns the count of changed rows: 1 for the single is_progress row.
        assertEquals(1, resolver.update(uri, on, "info='is_progress'", null));
        assertEquals(1, data(uri, "is_progress"));

        ContentValues row = new ContentValues();
        row.put("info", "extra");
        row.put("data", 1);
        // Insert returns a row URI, and querying it gives exactly that one row.
        Uri added = resolver.insert(uri, row);
        Cursor one = resolver.query(added, null, null, null, null);
        assertEquals(1, one.getCount());
        one.close();
        ContentValues off = new ContentValues();
        off.put("data", 0);
        // On a row URI the selection still applies: info 'other' does not match the new row, so 0
        // rows change, while 'extra' changes 1.
        assertEquals(0, resolver.update(added, off, "info='other'", null));
        assertEquals(1, resolver.update(added, off, "info='extra'", null));

        // Rows are never deleted; an unknown URI is refused.
        assertEquals(0, resolver.delete(uri, null, null));
        // A row URI reports the single-item MIME type.
        assertEquals("vnd.android.cursor.item/vnd.almero.smartbeam", resolver.getType(added));
        try {
            resolver.update(Uri.parse("content://com.almero.provider.smartbeam/other"), off, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void receivedFileRows() {
        ContentResolver resolver = app().getContentResolver();
        Uri uri = SmartBeamResultProvider.contentUri;
        ContentValues row = new ContentValues();
        row.put("filename", "/sdcard/SmartBeam/a.jpg");
        row.put("extension", "jpg");
        row.put("size", 10);
        row.put("time", 5L);
        Uri first = resolver.insert(uri, row);
        row.put("filename", "/sdcard/SmartBeam/b.jpg");
        Uri second = resolver.insert(uri, row);
        // On an empty table the first insert comes back as contentUri with id 1.
        assertEquals(ContentUris.withAppendedId(uri, 1), first);

        Cursor byId = resolver.query(second, null, null, null, null);
        assertTrue(byId.moveToFirst());
        // Column 1 of a row is the file name.
        assertEquals("/sdcard/SmartBeam/b.jpg", byId.getString(1));
        byId.close();

        ContentValues bigger = new ContentValues();
        bigger.put("size", 20);
        // Updating through a row URI changes just that one row.
        assertEquals(1, resolver.update(second, bigger, null, null));
        // Only the whole-table URI deletes.
        assertEquals(0, resolver.delete(second, null, null));
        // The whole-table delete returns 2, one per inserted row.
        assertEquals(2, resolver.delete(uri, null, null));
        try {
            resolver.update(Uri.parse("content://com.almero.provider.smartbeam_result/other"), bigger, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
