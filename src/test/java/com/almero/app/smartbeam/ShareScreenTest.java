/*
 * Opens SmartBeamNFCHelpActivity the way a share sheet would, with ACTION_SEND or
 * ACTION_SEND_MULTIPLE intents. It then plays the part of Beam by asking the NFC adapter shadow's
 * push callback for the message a touch would send. The tests check the records built from links,
 * plain text, calendar files and contact vCards. They also check the files handed to
 * BeamHost.offered, the toasts shown when content cannot be sent, and how the action-bar switch
 * and the OK button behave. A share(...) call has to come before the touch() whose message it is
 * checked with.
 */
package com.almero.app.smartbeam;

import static com.almero.app.smartbeam.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.ParcelFileDescriptor;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

/** The share screen, as the share sheet opens it, and what it gives Beam when the phones touch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeamHost.class)
public class ShareScreenTest {

    /**
     * Declares NFC hardware present and the adapter enabled before any screen opens. BeamHost
     * keeps its state in static fields, so they are cleared here to keep one test's switch state
     * or offered files out of the next.
     */
    @Before
    public void nfcHardware() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(true);
        BeamHost.beamOn = false;
        BeamHost.offered = null;
    }

    /**
     * setup() takes the screen through create, start and resume, so a test can call touch() as
     * soon as this returns.
     */
    private static SmartBeamNFCHelpActivity share(Intent intent) {
        return Robolectric.buildActivity(SmartBeamNFCHelpActivity.class, intent).setup().get();
    }

    /** The message Beam asks the screen for when the phones touch. */
    private static NdefMessage touch() {
        // The adapter shadow holds the callback set last, so after several share(...) calls this
        // answers for the newest screen.
        return shadowOf(NfcAdapter.getDefaultAdapter(app())).getNdefPushMessageCallback().createNdefMessage(null);
    }

    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void beamsALinkTextAndACalendarEntry() throws Exception {
        // Text that parses as a web link comes back as a single URI record with the same address.
        share(text("https://example.org/page"));
        NdefRecord[] link = touch().getRecords();
        assertEquals(1, link.length);
        assertEquals(Uri.parse("https://example.org/page"), link[0].toUri());

        // Text that is not a link becomes two records. The first, of the notepad MIME type,
        // carries SAVE_AND_SHOW_NOTE and the second carries the text itself.
        share(text("buy milk"));
        NdefRecord[] note = touch().getRecords();
        assertEquals("application/com.almero.app.notepad", note[0].toMimeType());
        assertEquals("SAVE_AND_SHOW_NOTE", new String(note[0].getPayload()));
        assertEquals("buy milk", new String(note[1].getPayload()));

        // A calendar entry shared as a file URI is read from disk and sent as one text/calendar
        // record whose payload is the file's content.
        Uri event = Uri.fromFile(new File(newFile("event.ics", "BEGIN:VCALENDAR")));
        share(new Intent(Intent.ACTION_SEND).setType("text/calendar").putExtra(Intent.EXTRA_STREAM, event));
        NdefRecord calendar = touch().getRecords()[0];
        assertEquals("text/calendar", calendar.toMimeType());
        assertEquals("BEGIN:VCALENDAR", new String(calendar.getPayload()));
    }

    /** The contacts provider of the host: it serves each contact's vCard as a file. */
    public static class ContactsHost extends android.content.ContentProvider {
        /**
         * The test shares contacts/lookup/<key>/7, while this provider expects
         * contacts/as_vcard/<key>. So the screen asks for the as_vcard form with the trailing id
         * dropped. substring(1) removes the leading slash of the path.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            assertEquals("contacts/as_vcard/0r7-2C4A3E", uri.getPath().substring(1));
            try {
                // Serves the VCARD text from a fresh file. An IOException from writing or opening
                // it is rethrown as the FileNotFoundException that openFile declares.
                return ParcelFileDescriptor.open(new File(newFile("contact.vcf", VCARD)), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        /**
         * onCreate returns true so the provider comes up; the remaining overrides answer with null
         * or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nEND:VCARD\n";

    @Test
    public void beamsAContactAsItsVCard() {
        // Registers ContactsHost under the com.android.contacts authority so the content URI
        // shared below resolves to it.
        Robolectric.setupContentProvider(ContactsHost.class, "com.android.contacts");
        share(new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_TEXT, "content://com.android.contacts/contacts/lookup/0r7-2C4A3E/7"));
        NdefRecord[] contact = touch().getRecords();
        assertEquals(1, contact.length);
        // The record type is text/x-vCard with a capital C, unlike the shared MIME type
        // text/x-vcard, and the payload is the provider's vCard byte for byte.
        assertEquals("text/x-vCard", new String(contact[0].getType()));
        assertEquals(VCARD, new String(contact[0].getPayload()));
    }

    @Test
    public void offersFilesAndRefusesWhatIsNotAFile() throws Exception {
        // A file URI on disk is not put in a record but handed to Beam as a file, which
        // BeamHost.offered captures.
        Uri file = Uri.fromFile(new File(newFile("photo.jpg", "jpeg")));
        share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, file));
        assertArrayEquals(new Uri[] {file}, BeamHost.offered);

        // A content URI from another provider cannot be offered as a file. The screen toasts
        // cannot_transfer and leaves offered null.
        Uri notAFile = Uri.parse("content://com.example.notes/1");
        share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, notAFile));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.cannot_transfer)));
        assertNull(BeamHost.offered);
        // The toast that answers this touch is read only after the main looper has been run.
        touch();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.androidbeam_noti_transfer_x), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buildsNoMessageFromWhatItCannotRead() throws Exception {
        // An ACTION_SEND with no EXTRA_TEXT leaves nothing to build a message from, so the
        // callback returns null.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertNull(touch());

        // A calendar entry as the media store shares it: its content URI is no path to read from.
        Robolectric.setupContentProvider(MediaHost.class, "media");
        Uri entry = MediaHost.scan(newFile("event.ics", "BEGIN:VCALENDAR"));
        share(new Intent(Intent.ACTION_SEND).setType("text/calendar").putExtra(Intent.EXTRA_STREAM, entry));
        assertNull(touch());

        // A contact that the contacts provider cannot look up, shown while the phone turns.
        Uri contact = Uri.parse("content://com.android.contacts/contacts/lookup/0r1-ABC/1");
        // setup() completes despite the failed lookup, and configurationChange then delivers
        // landscape to the running screen. The OK button must still be found afterwards.
        ActivityController<SmartBeamNFCHelpActivity> screen = Robolectric.buildActivity(SmartBeamNFCHelpActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, contact)).setup();
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        assertNotNull(screen.get().findViewById(R.id.ok));
    }

    @Test
    public void opensOnAPhoneWithoutNfc() throws Exception {
        // With no NFC hardware the screen still opens, with its Beam switch disabled, and a
        // multiple share offers no files.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Uri file = Uri.fromFile(new File(newFile("photo.jpg", "jpeg")));
        SmartBeamNFCHelpActivity one = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, file));
        assertFalse(one.getActionBar().getCustomView().isEnabled());
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file, file))));
        assertNull(BeamHost.offered);
    }

    @Test
    public void switchTurnsBeamOnAndOffAndOkCloses() {
        SmartBeamNFCHelpActivity screen = share(text("hi"));
        Switch beam = (Switch) screen.getActionBar().getCustomView();
        assertFalse(beam.isChecked());

        // Checking the switch turns Beam on through BeamHost and toasts the on summary. Unchecking
        // turns it off and toasts the off message.
        beam.setChecked(true);
        assertTrue(BeamHost.beamOn);
        assertEquals(app().getString(R.string.android_beam_on_summary), ShadowToast.getTextOfLatestToast());

        beam.setChecked(false);
        assertFalse(BeamHost.beamOn);
        assertEquals(app().getString(R.string.android_beam_off_rwp2p_off), ShadowToast.getTextOfLatestToast());

        // OK finishes the screen.
        screen.findViewById(R.id.ok).performClick();
        assertTrue(screen.isFinishing());
    }
}
