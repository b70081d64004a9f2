/*
 * Robolectric tests of the received-files list screen and of the File_Play path, both reading rows
 * from the received-file provider. Setup writes two files under SmartBeam on external storage,
 * records them with sizes and times, registers MediaHost as the media authority, and scans both so
 * their paths map to content ids: new.jpg is 1 and old.mp3 is 2. The tests check list order and
 * labels, opening a tapped file by its media URI, and dropping the row of a missing file. They
 * also check that OK, dismissing the result notification, or File_Play clears the rows and the
 * counters.
 */
package com.almero.app.smartbeam;

import static com.almero.app.smartbeam.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The received-files list and the File_Play broadcast, over what earlier receives recorded. */
@RunWith(RobolectricTestRunner.class)
public class ResultListTest {

    private String older;
    private String newer;
    private long twoDaysAgo;

    /** Two received files, as the service records them, known to the media store after their scan. */
    @Before
    public void received() throws Exception {
        // MediaHost takes the media authority, and its onCreate empties the path list, so ids
        // start at 1 in each test.
        Robolectric.setupContentProvider(MediaHost.class, "media");
        File dir = new File(external(), "SmartBeam");
        dir.mkdirs();
        older = new File(dir, "old.mp3").getPath();
        twoDaysAgo = System.currentTimeMillis() - 2 * android.text.format.DateUtils.DAY_IN_MILLIS;
        newer = new File(dir, "new.jpg").getPath();
        // Sizes 2048 and 100 give the list labels "2.0 kB" and "100 B".
        record(older, 2048, twoDaysAgo);
        record(newer, 100, System.currentTimeMillis());
        // Two successes are counted, and new.jpg is stored as the last received file; it is
        // scanned first, so its media id is 1, and old.mp3 scans second to get id 2.
        SmartBeamUtil.putIntPref(app(), "pref_noti_success", 2);
        SmartBeamUtil.putStringPref(app(), "received_file_uri", MediaHost.scan(newer).toString());
        MediaHost.scan(older);
    }

    /**
     * Writes size zero bytes to the path and inserts its row; the extension is the text after the
     * last dot, mp3 or jpg here.
     */
    private static void record(String path, int size, long time) throws Exception {
        java.nio.file.Files.write(new File(path).toPath(), new byte[size]);
        ContentValues values = new ContentValues();
        values.put("filename", path);
        values.put("extension", path.substring(path.lastIndexOf('.') + 1));
        values.put("size", size);
        values.put("time", time);
        app().getContentResolver().insert(SmartBeamResultProvider.contentUri, values);
    }

    private static int rows() {
        Cursor cursor = app().getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void listsNewestFirstOpensATappedFileAndClearsOnOk() {
        SmartBeamTransferResultActivity screen = Robolectric.buildActivity(SmartBeamTransferResultActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        // new.jpg sits first though it was inserted last, so the list runs newest-first.
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals("new.jpg", ((TextView) first.findViewById(R.id.transfer_title)).getText().toString());
        assertEquals("100 B " + app().getString(R.string.receive_complete),
                ((TextView) first.findViewById(R.id.complete_text)).getText().toString());
        View second = adapter.getView(1, null, list);
        assertEquals("2.0 kB " + app().getString(R.string.receive_complete),
                ((TextView) second.findViewById(R.id.complete_text)).getText().toString());
        assertEquals(android.text.format.DateFormat.getDateFormat(app()).format(new java.util.Date(twoDaysAgo)),
                ((TextView) second.findViewById(R.id.complete_date)).getText().toString());

        // Tapping old.mp3 opens its media id 2 under the audio collection, with the MIME type for
        // mp3.
        list.performItemClick(second, 1, adapter.getItemId(1));
        Intent viewer = shadowOf(app()).getNextStartedActivity();
        assertEquals("audio/mpeg", viewer.getType());
        assertEquals("content://media/external/audio/media/2", viewer.getDataString());

        // With new.jpg gone from disk, its tap shows one file-not-found toast, starts no viewer,
        // and removes its row.
        new File(newer).delete();
        list.performItemClick(first, 0, adapter.getItemId(0));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.file_not_found)));
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The row of the missing file is dropped from the list.
        assertEquals(1, rows());
        assertEquals(1, list.getAdapter().getCount());

        // OK finishes the screen, deletes all rows and resets the success count to 0.
        screen.findViewById(R.id.result_ok).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, rows());
        assertEquals(0, SmartBeamUtil.getIntPref(app(), "pref_noti_success"));
    }

    @Test
    public void closesAndClearsWhenTheResultNotificationIsDismissed() throws Exception {
        // The tap intent of the result notification for two received files opens this screen; its
        // delete intent, sent as on a swipe, must close it.
        new TransferNotifier(app()).showTransferComplete(false, 2);
        SmartBeamTransferResultActivity screen = Robolectric
                .buildActivity(SmartBeamTransferResultActivity.class, tap(notification(301).contentIntent)).setup().get();
        notification(301).deleteIntent.send();
        // Work that the delete intent queues on the main looper is run here, before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(0, rows());
        assertEquals(0, SmartBeamUtil.getIntPref(app(), "pref_noti_fail"));
    }

    @Test
    public void filePlayOpensTheLastReceivedFileAndClears() throws Exception {
        // One file received: tapping its notification broadcasts File_Play.
        app().getContentResolver().delete(SmartBeamResultProvider.contentUri, "filename = ?", new String[] {older});
        // Only the newer row is left, matching the single file this notification reports.
        new TransferNotifier(app()).showTransferComplete(false, 1);
        notification(301).contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The stored file URI's id 1 is carried into the images collection for the jpg, and the
        // rows and the success count are cleared.
        assertEquals("content://media/external/images/media/1", viewer.getDataString());
        assertEquals(0, rows());
        assertEquals(0, SmartBeamUtil.getIntPref(app(), "pref_noti_success"));
    }
}
