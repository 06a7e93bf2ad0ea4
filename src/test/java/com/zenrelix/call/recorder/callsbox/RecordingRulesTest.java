/*
 * Checks, one at a time, the rules the recording jobs depend on. These are which callers the
 * contact filter lets through, how output file names are built, and the WAV header written on
 * stop. They also cover encoders that are stopped at once still ending, a file that cannot be
 * opened being flagged as a recording with no audio, and a silent call leaving nothing behind. It
 * shares RecordingJobsTest's static helpers and its app field, which setUp fills before the reset.
 * Every test runs at API 30, and tearDown restores 35 and resets process state.
 */
package com.zenrelix.call.recorder.callsbox;

import static com.zenrelix.call.recorder.callsbox.RecordingJobsTest.afterCallScreen;
import static com.zenrelix.call.recorder.callsbox.RecordingJobsTest.app;
import static com.zenrelix.call.recorder.callsbox.RecordingJobsTest.call;
import static com.zenrelix.call.recorder.callsbox.RecordingJobsTest.mic;
import static com.zenrelix.call.recorder.callsbox.RecordingJobsTest.notification;
import static com.zenrelix.call.recorder.callsbox.RecordingJobsTest.onlyRecording;
import static com.zenrelix.call.recorder.callsbox.RecordingJobsTest.recordingsFolder;
import static com.zenrelix.call.recorder.callsbox.RecordingJobsTest.serve;
import static com.zenrelix.call.recorder.callsbox.RecordingJobsTest.stopped;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;

/** The rules the recording jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {

    /** The phone's contacts: +111 is contact 7, +222 is contact 8. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Takes the number from the URI's last path segment; any other number gives an empty
         * cursor, so +999 counts as an unknown caller.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID});
            String number = uri.getLastPathSegment();
            if (number.equals("+111")) c.addRow(new Object[] {"Ann", "7"});
            if (number.equals("+222")) c.addRow(new Object[] {"Bob", "8"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Set before the reset because the shared helpers read RecordingJobsTest.app.
        RecordingJobsTest.app = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
        RecordingJobsTest.sdk(30);
    }

    @After
    public void tearDown() {
        FreshProcess.reset();
        RecordingJobsTest.sdk(35);
    }

    @Test
    public void contactFilterModesDecideWhichCallsAreRecorded() throws Exception {
        // Registers the fake contacts under the contacts authority so that lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        CallAllowanceChecker checker = new CallAllowanceChecker(app);
        ContactSelectionStore store = ContactSelectionStore.getInstance(app);
        store.setRecordingType("2");
        assertTrue("filter off until the contacts are loaded", checker.isCallAllowed(null));
        AppSettings.getInstance().setContactsLoaded(true);
        // saveSelection takes the contact id, the mode index counted from 0, and 1 for ticked or 0
        // for unticked.
        store.saveSelection("7", 0, 0); // Ann unticked in mode 1
        store.saveSelection("7", 1, 0); // Ann unticked in mode 2
        store.saveSelection("7", 2, 1); // Ann ticked in mode 3
        // null is a hidden number, +999 is not in contacts, +111 is Ann and +222 is Bob.
        String[] callers = {null, "+999", "+111", "+222"};
        boolean[][] allowed = {
                {true, true, false, true},   // 1: all but unticked contacts
                {false, false, false, true}, // 2: only contacts not unticked
                {true, true, true, false}};  // 3: unknown numbers and ticked contacts
        for (int mode = 1; mode <= 3; mode++) {
            store.setRecordingType("" + mode);
            boolean[] got = new boolean[callers.length];
            for (int i = 0; i < callers.length; i++) got[i] = checker.isCallAllowed(callers[i]);
            assertArrayEquals("mode " + mode, allowed[mode - 1], got);
        }

        // Through the phone: mode 2 refuses an unknown caller; the after-call view is the placeholder.
        store.setRecordingType("2");
        // The widget is off, so nothing else can start a recording during the call.
        AppSettings.getInstance().setRecordingWidgetEnabled(false);
        call("+999", 10);
        // The folder may not exist at all; either way, no file is in it.
        assertFalse(recordingsFolder().exists() && recordingsFolder().list().length > 0);
        // With no recording made, the after-call view has no Play button.
        assertNull(afterCallScreen().get().findViewById(R.id.btn_play));
    }

    @Test
    public void fileNameIsBuiltFromTheNumberOrPrivate() {
        RecordingFileManager files = new RecordingFileManager(app);
        // Spaces and "*" are dropped and "+" becomes "p", so " +12*34 " gives p1234, while the row
        // keeps "+1234".
        File named = files.createOutputFile(" +12*34 ");
        // A null number names the file Private.
        File anonymous = files.createOutputFile(null);
        String date = "CALLBOX_\\d{1,2}-\\d{1,2}-\\d{4}_\\d{1,2}-\\d{1,2}-\\d{1,2}_";
        assertTrue(named.getName(), named.getName().matches(date + "p1234\\.mp3"));
        assertTrue(anonymous.getName(), anonymous.getName().matches(date + "Private\\.mp3"));
        assertEquals(recordingsFolder(), named.getParentFile());
        // Creating the file also inserts its row, which is found here by path.
        RecordingInfo row = CallDataManager.getInstance().findRecording(named.getAbsolutePath(), named);
        assertEquals("+1234", row.phone);
        assertEquals("MP3", row.format);
    }

    @Test
    public void wavHeaderCarriesTheRealSizesAfterStop() throws Exception {
        // Format 1 records WAV.
        AppSettings.getInstance().setAudioFormat(1);
        mic(true);
        ServiceController<RecordService> rs = serve(RecordService.class);
        call("+12345", 500);
        stopped(rs);
        File wav = onlyRecording();
        assertTrue(wav.getName().endsWith(".wav"));
        // The header fields are little-endian, so every multi-byte read is byte-reversed.
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            byte[] tag = new byte[4];
            f.readFully(tag);
            assertEquals("RIFF", new String(tag));
            // The RIFF size counts everything after the first 8 bytes.
            assertEquals(f.length() - 8, Integer.reverseBytes(f.readInt()));
            f.readFully(tag);
            assertEquals("WAVE", new String(tag));
            // Offset 20 holds the fmt fields in order: format tag, channels, sample rate, byte
            // rate, block align and bits.
            f.seek(20);
            assertEquals(1, Short.reverseBytes(f.readShort()));       // PCM
            assertEquals(1, Short.reverseBytes(f.readShort()));       // mono
            assertEquals(22050, Integer.reverseBytes(f.readInt()));   // default quality
            // 22050 samples × 1 channel × 2 bytes = 44100.
            assertEquals(44100, Integer.reverseBytes(f.readInt()));   // byte rate
            assertEquals(2, Short.reverseBytes(f.readShort()));       // block align
            assertEquals(16, Short.reverseBytes(f.readShort()));      // bits
            f.readFully(tag);
            assertEquals("data", new String(tag));
            int data = Integer.reverseBytes(f.readInt());
            assertTrue(data > 0);
            // Only data follows the 44-byte header, so the data size is length − 44; both sizes
            // are filled in at stop, once they are known.
            assertEquals(f.length() - 44, data);
        }
        assertEquals("WAV", CallDataManager.getInstance().findRecording(wav.getAbsolutePath(), wav).format);
    }

    @Test
    public void mp3EncodersStoppedRightAfterTheyStartEndAndCloseTheirFiles() throws Exception {
        Mp3EncoderThread thread = new Mp3EncoderThread();
        // Stopped straight after configuring; join(1000) below bounds the wait, and a thread still
        // alive after it fails the test.
        thread.onConfigure((short) 1, (short) 1, 8000, (short) 16, 1000000, 4096, new File(app.getCacheDir(), "a.mp3").getPath());
        thread.onStop();
        Mp3Encoder encoder = new Mp3Encoder();
        encoder.prepare((short) 1, (short) 1, 8000, (short) 16, 0, 4096, new File(app.getCacheDir(), "b.mp3").getPath());
        encoder.stopEncoding();
        thread.join(1000);
        encoder.join(1000);
        assertFalse(thread.isAlive());
        assertFalse(encoder.isAlive());
    }

    @Test
    public void aRecordingWhoseFileCannotBeOpenedEndsAsOneWithNoAudio() throws Exception {
        mic(true);
        for (int format = 0; format <= 1; format++) {
            AppSettings.getInstance().setAudioFormat(format);
            // The missing folder is never created, so the output file cannot be opened.
            String path = new File(app.getCacheDir(), "missing/call" + format).getPath();
            AudioIn in = new AudioIn(app);
            in.configure(path);
            in.start();
            in.join(3000);
            // Read before stopRecording, so the thread must have ended by itself within 3 s.
            boolean ended = !in.isAlive();
            in.stopRecording();
            assertTrue("format " + format, ended);
            // The path that failed is stored as the no-data file.
            assertEquals(path, AppSettings.getInstance().getNoDataRecordedFile());
        }
    }

    @Test
    public void aCallWithNoAudioLeavesNoFileAndNoNotice() throws Exception {
        // Every read returns no samples.
        mic(false);
        ServiceController<RecordService> rs = serve(RecordService.class);
        call("+12345", 300);
        stopped(rs);
        assertEquals(0, recordingsFolder().list().length);
        assertEquals(0, AppSettings.getInstance().getCallCounter());
        // A short pause, so that a notification posted late would still be caught.
        Thread.sleep(100);
        assertNull(notification(3));
    }
}
