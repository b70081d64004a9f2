/*
 * Robolectric tests that post transfer notifications through TransferNotifier, open the complete
 * screen from the intent a tap on the notification sends, and check its title and two text lines.
 * Id 303 carries the sending result and 301 the receiving one. The hide button is checked to
 * remove only the notification that opened the screen, and to finish the screen.
 */
package com.almero.app.smartbeam;

import static com.almero.app.smartbeam.Host.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The complete screen as its notifications open it. */
@RunWith(RobolectricTestRunner.class)
public class CompleteScreenTest {

    /**
     * The notification must be posted first, since the screen is built from the saved intent of
     * its content PendingIntent; setup runs create through resume.
     */
    private SmartBeamCompleteActivity open(int notificationId) {
        return Robolectric.buildActivity(SmartBeamCompleteActivity.class, tap(notification(notificationId).contentIntent))
                .setup().get();
    }

    private static String text(SmartBeamCompleteActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsWhatWasSent() {
        TransferNotifier notifier = new TransferNotifier(app());
        notifier.setFilename("/sdcard/DCIM/a.jpg");
        notifier.showTransferComplete(true, 1);
        // One file sent: the file name is cut to its last path segment, and the state line says
        // the send completed.
        SmartBeamCompleteActivity one = open(303);
        assertEquals(app().getString(R.string.title_send_complete), one.getTitle().toString());
        assertEquals("a.jpg", text(one, R.id.complete_activity_file_name));
        assertEquals(app().getString(R.string.file_send_complete), text(one, R.id.complete_activity_state));

        // All five counted as done while the transfer was cancelled: the last is taken as failed.
        new TransferNotifier(app()).showTransferCancelled(true, true, 5, 5);
        SmartBeamCompleteActivity several = open(303);
        assertEquals(app().getString(R.string.title_send_canceled), several.getTitle().toString());
        // Each line is a count, a space, then the unit string: 4 done and 1 failed of the 5.
        assertEquals("4 " + app().getString(R.string.complete_unit_send), text(several, R.id.complete_activity_file_name));
        assertEquals("1 " + app().getString(R.string.failed_unit_send), text(several, R.id.complete_activity_state));

        // A receive notification is posted so the hide click below can be seen to clear only 303,
        // the one this screen came from.
        new TransferNotifier(app()).showTransferCancelled(false, false, 0, 1);
        several.findViewById(R.id.hide).performClick();
        assertNull(notification(303));
        assertNotNull(notification(301));
        assertTrue(several.isFinishing());
    }

    @Test
    public void showsWhatWasNotReceived() {
        TransferNotifier notifier = new TransferNotifier(app());
        notifier.setFilename("/sdcard/SmartBeam/b.txt");
        notifier.showTransferCancelled(false, false, 0, 1);
        // A single cancelled receive shows the file name without its directory, and the state
        // reads as failed.
        SmartBeamCompleteActivity one = open(301);
        assertEquals(app().getString(R.string.title_receive_canceled), one.getTitle().toString());
        assertEquals("b.txt", text(one, R.id.complete_activity_file_name));
        assertEquals(app().getString(R.string.file_receive_failed), text(one, R.id.complete_activity_state));

        // With the first flag set and 3 files, the screen shows counts instead of a name: 0
        // complete and 3 failed, and the state line stays visible.
        new TransferNotifier(app()).showTransferCancelled(true, false, 0, 3);
        SmartBeamCompleteActivity several = open(301);
        assertEquals("0 " + app().getString(R.string.complete_unit_received), text(several, R.id.complete_activity_file_name));
        assertEquals("3 " + app().getString(R.string.failed_unit_received), text(several, R.id.complete_activity_state));
        assertEquals(View.VISIBLE, several.findViewById(R.id.complete_activity_state).getVisibility());

        several.findViewById(R.id.hide).performClick();
        assertNull(notification(301));
    }
}
