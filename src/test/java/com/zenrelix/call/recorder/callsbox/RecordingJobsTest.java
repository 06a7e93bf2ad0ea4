/*
 * Drives the app end to end under Robolectric the way a phone would, then checks the files,
 * database rows, settings, notifications and screens that result. It sends PHONE_STATE broadcasts,
 * feeds a fake microphone, presses keys, shakes the accelerometer, taps views and fires boot. The
 * static helpers hold the shared machinery: sdk sets the API level the app reads, serve connects a
 * created service to bindService, phone and call deliver call states and idle the main looper, and
 * stopped plays the system's part once RecordService asks to stop. Every test starts and ends with
 * FreshProcess.reset, and tearDown puts the level back to 35 so a lowered level never reaches the
 * next test.
 */
package com.zenrelix.call.recorder.callsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.calldorado.AftercallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Call recording, manual control, the after-call view and boot driven as the phone drives them:
 * PHONE_STATE broadcasts, the microphone, boot, keys. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {
    /**
     * Static so that RecordingRulesTest, which imports these helpers, can set it in its own setUp;
     * every helper reads it.
     */
    static Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FreshProcess.reset();
    }

    @After
    public void tearDown() {
        FreshProcess.reset();
        sdk(35);
    }

    /** The API level the app's code sees (the framework under it stays at SDK 35). */
    static void sdk(int level) {
        // SDK_INT is a static final field that ReflectionHelpers writes anyway, so every
        // Build.VERSION.SDK_INT branch in the app code follows the value given here.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", level);
    }

    /** The phone's microphone: a tone, or nothing at all (a read that yields no samples). */
    static void mic(boolean sound) {
        // Every AudioRecord read after this call goes to this source until another provider is
        // set.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Paces reads at about one buffer per 20 ms, so a call held for a second
                    // yields a few dozen buffers rather than a tight loop.
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                // Returning 0 samples is the no-audio case that the silent-call test in
                // RecordingRulesTest relies on.
                if (!sound) return 0;
                // A sine of amplitude 8000 with a period of 2π·4, about 25 samples; the phase
                // starts over at every read because i counts from 0.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(i / 4.0));
                return size;
            }
        });
    }

    /** As the system does on bindService: the service is created and hands out its binder. */
    static <T extends Service> ServiceController<T> serve(Class<T> cls) {
        // create runs onCreate only; the binder comes from onBind on this same instance, so the
        // app's bind reaches the controller's service.
        ServiceController<T> c = Robolectric.buildService(cls).create();
        Intent i = new Intent(app, cls);
        // Without this mapping Robolectric has no service to connect a bindService for this intent
        // to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, cls),
                c.get().onBind(i));
        return c;
    }

    static void phone(String state, String number) {
        // Built like the telephony broadcast: the state goes under EXTRA_STATE and the number goes
        // under the key NameKeyProvider builds, which is where the app's receiver finds it.
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // Callers pass null for states that bring no number, and then no extra is added.
        if (number != null) i.putExtra(NameKeyProvider.getInstance().buildKey(), number);
        app.sendBroadcast(i);
        // Idling runs the receiver and whatever it posts to the main thread before the helper
        // returns, so each state is handled in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An incoming call answered, held for ms, hung up. */
    static void call(String number, long ms) throws InterruptedException {
        // RINGING before OFFHOOK makes the call incoming, so the row gets type "inc"; an OFFHOOK
        // with no RINGING gives "out", as the widget test shows.
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // A real sleep, because recording runs on other threads and the mic source delivers a
        // buffer every 20 ms.
        Thread.sleep(ms);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /** The system destroys RecordService once the app has asked it to stop. */
    static void stopped(ServiceController<RecordService> rs) {
        // Takes the next stop request off the queue and checks that it names RecordService;
        // Robolectric does not destroy the service by itself, so destroy is called here to end the
        // recording.
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(RecordService.class.getName(), stop.getComponent().getClassName());
        rs.destroy();
    }

    static File recordingsFolder() {
        return new File(AppSettings.getInstance().getRecordingsFolder());
    }

    static File onlyRecording() {
        // listFiles gives null when the folder is missing, which fails assertNotNull; exactly one
        // file must be present.
        File[] files = recordingsFolder().listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    /** Recordings of calls with this number (the main screen also adds its greeting recording). */
    static File[] callFiles(String number) {
        // The number must sit between an underscore and the extension dot, so "555" matches a name
        // ending in _555.mp3 but not one ending in _1555.mp3.
        File[] files = recordingsFolder().listFiles((dir, name) -> name.contains("_" + number + "."));
        // A missing folder gives an empty array, so callers can compare the length with 0.
        return files == null ? new File[0] : files;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, idling the main looper each round so work
        // posted by background threads also runs.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the last round, so a condition that never came true fails the
        // test here.
        assertTrue(done.getAsBoolean());
    }

    static Notification notification(int id) {
        // Null when no notification with that id is posted.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The user opens the main screen, having granted the permissions it asks for at first. */
    static CallRecorder mainScreen(Intent intent) {
        // Granted up front so the activity's first permission requests are already met.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        // setup drives create, start, post-create, resume and visible; a null intent gives the
        // plain launch.
        return Robolectric.buildActivity(CallRecorder.class, intent).setup().get();
    }

    static byte[] head(File f, int n) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[n];
            // read may return fewer bytes than asked, and a short read fails here because the test
            // needs the whole prefix.
            assertEquals(n, in.read(b));
            return b;
        }
    }

    @Test
    public void callIsRecordedToMp3ThroughRecordService() throws Exception {
        // API 30 keeps recording on the RecordService path; from API 31 nothing is recorded, as
        // the next test shows.
        sdk(30);
        mic(true);
        ServiceController<RecordService> rs = serve(RecordService.class);
        // Held 1100 ms so that the stored duration, in whole seconds, reaches at least 1.
        call("+12345", 1100);
        stopped(rs);

        File f = onlyRecording();
        // The name holds date and time fields and the number with "+" written as "p", so "+12345"
        // becomes p12345.
        assertTrue(f.getName(), f.getName().matches("CALLBOX_\\d+-\\d+-\\d{4}_\\d+-\\d+-\\d+_p12345\\.mp3"));
        byte[] frame = head(f, 2);
        // An MPEG audio frame header starts with eleven set bits, and masking the first two bytes
        // with 0xFFE0 keeps exactly those, so any valid frame gives 0xFFE0.
        assertEquals("MPEG frame sync", 0xFFE0, ((frame[0] & 0xFF) << 8 | frame[1] & 0xFF) & 0xFFE0);
        RecordingInfo row = CallDataManager.getInstance().findRecording(f.getAbsolutePath(), f);
        assertEquals("+12345", row.phone);
        assertEquals("inc", row.type);
        assertEquals("MP3", row.format);
        assertTrue(Long.parseLong(row.timestamp) <= System.currentTimeMillis());
        assertTrue(row.duration, Integer.parseInt(row.duration) >= 1);
        assertTrue(row.size > 0);
        // One recorded call raises the call counter to 1.
        assertEquals(1, AppSettings.getInstance().getCallCounter());
        // The after-record notification, id 3, is posted asynchronously, hence the wait.
        waitFor(() -> notification(3) != null);
        assertEquals("channel_02", notification(3).getChannelId());
    }

    @Test
    public void fromApi31TheCallerIdServiceTakesTheCallAndTheSdkCheckRejectsIt() throws Exception {
        // There is no sdk call here, so the app sees the default level 35 that tearDown also
        // restores.
        serve(CallerIdService.class);
        call("+12345", 100);
        // The code records nothing from API 31: an empty "Private" entry is kept and counted.
        File f = onlyRecording();
        assertTrue(f.getName(), f.getName().endsWith("_Private.mp3"));
        assertEquals(0, f.length());
        assertEquals(1, AppSettings.getInstance().getRejectedCount());
        // No after-record notification appears for the empty entry.
        assertNull(notification(3));
    }

    /** The in-call widget drawn over other apps, or null. */
    static View widget() {
        // The shadow lists every view added through WindowManager.addView; the widget is the one
        // holding widgetbutton.
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.widgetbutton) != null) return v;
        }
        return null;
    }

    @Test
    public void withAutoRecordOffTheInCallWidgetStartsAndStopsARecording() throws Exception {
        sdk(30);
        CallRecorder main = mainScreen(null);
        // The big button toggles auto record; it starts on, so one click turns it off.
        main.findViewById(R.id.big_button).performClick();
        assertFalse(AppSettings.getInstance().isAutoRecordEnabled());
        mic(true);
        ServiceController<RecordService> rs = serve(RecordService.class);
        // OFFHOOK with a number and no RINGING before it is an outgoing call, which later gets
        // type "out".
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "555");
        // The widget is created asynchronously, so the test polls for it.
        waitFor(() -> widget() != null);
        // With auto record off, nothing records until the widget is pressed.
        assertEquals(0, callFiles("555").length);
        View button = widget().findViewById(R.id.widgetbutton);
        button.performClick();
        // Idling lets the start reach the service, so the output file exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        File f = callFiles("555")[0];
        // The encoder gets 300 ms of tone so that the file is not empty when it stops.
        Thread.sleep(300);
        button.performClick();
        // The second press asks RecordService to stop; stopped then destroys the service, which
        // ends the recording.
        stopped(rs);
        // Dragged away from (200, 400), the widget comes back there in the next call.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, 50}}) {
            // Each row holds an action and the coordinate used for both x and y: down at (0, 0),
            // then move and up at (50, 50). The widget therefore shifts by 50 each way, from (200,
            // 400) to (250, 450).
            widget().dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[1], 0));
        }
        // IDLE ends the call and removes the widget.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(widget());
        assertEquals("out", CallDataManager.getInstance().findRecording(f.getAbsolutePath(), f).type);
        assertTrue(f.getName().endsWith(".mp3") && f.length() > 0);
        // The next call shows the widget again, at the position the drag saved.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "555");
        waitFor(() -> widget() != null);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) widget().getLayoutParams();
        // 200 + 50 for x and 400 + 50 for y.
        assertEquals(250, at.x);
        assertEquals(450, at.y);
    }

    @Test
    public void aCallEndedWhileTheWidgetIsStillBeingMadeLeavesNoWidget() throws Exception {
        sdk(30);
        // Recording is turned off, so the call goes down the widget path instead of starting a
        // recording.
        AppSettings.getInstance().setRecordingEnabled(false);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "555");
        // IDLE arrives straight after OFFHOOK, before any pending widget creation has run.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Sleeping and then idling lets any delayed or background widget work finish, so a widget
        // added late would be caught by the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(widget());
    }

    @Test
    public void volumeKeyPairsStartAndStopARecordingDuringACall() throws Exception {
        sdk(30);
        AppSettings.getInstance().setRecordingEnabled(false);
        AppSettings.getInstance().setVolumeOption(true);
        // The service is created but not bound; the test calls its onKeyEvent directly with built
        // key events.
        HotKeyService keys = Robolectric.buildService(HotKeyService.class).create().get();
        mic(true);
        ServiceController<RecordService> rs = serve(RecordService.class);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "555");
        // Two VOLUME_UP presses, each a down followed by an up, make up the start gesture.
        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP}) {
            keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Idling delivers the start to RecordService, so the file exists.
        shadowOf(Looper.getMainLooper()).idle();
        File f = onlyRecording();
        Thread.sleep(300);
        // Two VOLUME_DOWN key-ups with no key-down end the recording; stopped then checks that
        // RecordService was asked to stop.
        keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        stopped(rs);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(f.length() > 0);
    }

    @Test
    public void shakingDuringACallStartsARecordingOnceTheSidebarSwitchIsOn() throws Exception {
        sdk(30);
        AppSettings.getInstance().setRecordingEnabled(false);
        // Each reading below is (g, 0, 0), so its magnitude is g: 20 stays under 25 and 30 goes
        // over it.
        AppSettings.getInstance().setShakeThreshold(25);
        CallRecorder main = mainScreen(null);
        // The sidebar switch turns shake detection on.
        main.findViewById(R.id.ll_sidebar_shake_button).performClick();
        assertTrue(AppSettings.getInstance().isShakeEnabled());
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added to the shadow sensor manager so the app can find it and
        // register a listener on it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        mic(true);
        ServiceController<RecordService> rs = serve(RecordService.class);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "555");
        // Below the saved sensitivity (25 m/s2) nothing starts; above it the recording does.
        long t = 0;
        for (float g : new float[] {20f, 30f}) {
            // One reading every 20 ms for 600 ms gives 30 events per force. Timestamps are in
            // nanoseconds and carry over from the first round to the second, so time only moves
            // forward.
            for (long end = t + 600_000_000L; t < end; t += 20_000_000L) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[] {g, 0f, 0f}).setTimestamp(t).build());
            }
            shadowOf(Looper.getMainLooper()).idle();
            // No file exists after 20, and exactly one exists after 30.
            assertEquals(g > 25f ? 1 : 0, callFiles("555").length);
        }
        // Lets the recording take in 300 ms of tone before the call ends.
        Thread.sleep(300);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        stopped(rs);
        assertTrue(callFiles("555")[0].length() > 0);
    }

    /** A call recorded automatically; returns the after-call screen the caller-ID SDK opens. */
    static ActivityController<AftercallActivity> recordedCall(String number) throws InterruptedException {
        ServiceController<RecordService> rs = serve(RecordService.class);
        // A 300 ms call is long enough for a non-empty recording; its IDLE is what brings up the
        // after-call screen.
        call(number, 300);
        stopped(rs);
        return afterCallScreen();
    }

    static ActivityController<AftercallActivity> afterCallScreen() {
        // The after-call screen is the next activity started, and it is built from that same
        // intent.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AftercallActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(AftercallActivity.class, shown).setup();
    }

    static Intent click(Activity screen, int id) {
        // Clicks, lets posted work run, then returns the next started activity, or null if the
        // click started none.
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void afterRecordNotificationPlayOpensThePlayerOnTheRecording() throws Exception {
        sdk(30);
        mic(true);
        recordedCall("+12345");
        File f = onlyRecording();
        waitFor(() -> notification(3) != null);
        // The Play action's PendingIntent is unwrapped to read the intent it would send.
        Intent play = shadowOf(notification(3).actions[0].actionIntent).getSavedIntent();
        // an open main screen is made anew for it, so onCreate reads the extras
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_MULTIPLE, app.getPackageManager()
                .getActivityInfo(play.getComponent(), 0).launchMode);
        // The main screen is built from that intent, the same way the action would launch it.
        CallRecorder main = mainScreen(play);
        assertEquals(f.getAbsolutePath(), main.currentRecording.fullPath);
        assertEquals("+12345", main.currentRecording.phone);
    }

    @Test
    public void afterCallViewActsOnTheRecordingJustMade() throws Exception {
        sdk(30);
        AppSettings.getInstance().setFirstRun(false);
        mic(true);
        // Each recordedCall records a new call and opens a fresh after-call screen, whose buttons
        // act on that call's file.
        Activity screen = recordedCall("+12345").get();
        File f = onlyRecording();
        Intent note = click(screen, R.id.btn_new_note);
        assertEquals(NewNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(f.getAbsolutePath(), note.getStringExtra("file"));
        Intent contact = click(screen, R.id.btn_select_contact);
        assertEquals(SelectContactActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(f.getAbsolutePath(), contact.getStringExtra("file"));
        // Share passes the file through a content URI rather than a file path, and it finishes the
        // screen.
        Intent share = click(screen, R.id.btn_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(screen.isFinishing());

        Activity favourite = recordedCall("+12345").get();
        // The newest file is the recording just made.
        File g = newest(recordingsFolder());
        click(favourite, R.id.btn_favorites);
        // The favourite button moves the file, under the same name, into the scoped favourites
        // folder; its row follows and keeps type inc.
        File moved = new File(AppSettings.getInstance().getScopedFavoritesFolder(), g.getName());
        assertTrue(moved.exists() && !g.exists());
        assertEquals("inc", CallDataManager.getInstance().findRecording(moved.getAbsolutePath(), moved).type);

        Activity delete = recordedCall("+12345").get();
        File h = newest(recordingsFolder());
        // Delete removes the file at once, but the row goes later, hence the wait below.
        click(delete, R.id.btn_delete);
        assertFalse(h.exists());
        // With its row gone, the lookup falls back to what the file name tells (type "0").
        waitFor(() -> "0".equals(CallDataManager.getInstance().findRecording(h.getAbsolutePath(), h).type));

        // The Play button opens the main screen with the recording's path under "fullpath".
        Intent player = click(recordedCall("+12345").get(), R.id.btn_play);
        assertEquals(CallRecorder.class.getName(), player.getComponent().getClassName());
        assertEquals(newest(recordingsFolder()).getAbsolutePath(), player.getStringExtra("fullpath"));
    }

    @Test
    public void aFavouriteMoveThatFailsLeavesTheRecordingAndItsRow() throws Exception {
        sdk(30);
        AppSettings.getInstance().setFirstRun(false);
        mic(true);
        Activity screen = recordedCall("+12345").get();
        File f = onlyRecording();
        File favourites = new File(AppSettings.getInstance().getScopedFavoritesFolder());
        // delete succeeds only on an empty folder, so this holds when the folder is absent or
        // removable; once it is gone, the move has nowhere to go.
        assertTrue(!favourites.exists() || favourites.delete()); // the favourites folder is gone
        click(screen, R.id.btn_favorites);
        // The file stays where it was and its row keeps type inc.
        assertTrue(f.exists());
        assertEquals("inc", CallDataManager.getInstance().findRecording(f.getAbsolutePath(), f).type);
    }

    @Test
    public void afterAnUnrecordedCallTheViewOffersToTurnRecordingOn() throws Exception {
        sdk(30);
        // Automatic recording and the in-call widget are both off, so the call ends with no
        // recording.
        AppSettings.getInstance().setRecordingEnabled(false);
        AppSettings.getInstance().setRecordingWidgetEnabled(false);
        call("555", 10);
        CheckBox enable = afterCallScreen().get().findViewById(R.id.recording_check);
        enable.performClick();
        assertTrue(AppSettings.getInstance().isAutoRecordEnabled());
    }

    static File newest(File folder) {
        File newest = null;
        // The folder must exist, since listFiles would otherwise give null. Using >= makes the
        // last of several equal times win, which matters when files are written within the clock's
        // resolution.
        for (File f : folder.listFiles()) if (newest == null || f.lastModified() >= newest.lastModified()) newest = f;
        return newest;
    }

    @Test
    public void onApi29TheMainScreenMovesOldFoldersAndRewritesTheirPaths() throws Exception {
        // API 29 is the level at which the main screen starts the move out of the old folders.
        sdk(29);
        AppSettings settings = AppSettings.getInstance();
        // One file name is used in both the default and the favourites folder, and each copy gets
        // its own row.
        String name = "CALLBOX_1-2-2019_10-0-0_p111.mp3";
        for (String folder : new String[] {settings.getDefaultLocation(), settings.getFavoritesLocation()}) {
            File old = new File(folder, name);
            // mkdirs is true only when it creates the folder, so the folders must not exist yet.
            assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
            // fromFile builds the row from the file name; the type is set by hand so that a moved
            // row can be told apart from the name-based fallback, whose type is "0".
            RecordingInfo row = RecordingCleaner.fromFile(old);
            row.type = "inc";
            CallDataManager.getInstance().insertRecording(app, row);
        }
        // Served first, so the start that the main screen sends lands on this instance.
        ServiceController<UpgradeMoveFilesService> ms = serve(UpgradeMoveFilesService.class);
        mainScreen(null);
        Intent started;
        // The main screen may start other services too, so started intents are skipped until the
        // move service appears.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!UpgradeMoveFilesService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric only records startService calls; startCommand runs onStartCommand on the
        // served instance.
        ms.startCommand(0, 1);
        waitFor(settings::isMigrationDone);
        assertEquals(444, shadowOf(ms.get()).getLastForegroundNotificationId());
        // The old root folder is removed once it has been emptied.
        assertFalse(new File(settings.getRootLocation()).exists());
        for (String folder : new String[] {settings.getScopedFolderPath(), settings.getScopedFavoritesFolder()}) {
            File moved = new File(folder, name);
            assertTrue(moved.exists());
            // Each row now points at the moved path and still has its type.
            assertEquals("inc", CallDataManager.getInstance().findRecording(moved.getAbsolutePath(), moved).type);
        }
    }

    @Test
    public void aFileWhoseNameIsTakenInTheNewFolderKeepsItsPlaceAndPath() throws Exception {
        sdk(29);
        AppSettings settings = AppSettings.getInstance();
        File old = new File(settings.getDefaultLocation(), "CALLBOX_1-2-2019_10-0-0_p111.mp3");
        File taken = new File(settings.getScopedFolderPath(), old.getName());
        // Creates the old file and both parent folders; && stops at the first step that fails.
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile() && taken.getParentFile().mkdirs());
        try (FileOutputStream o = new FileOutputStream(taken)) {
            // Five bytes tell the taken file apart from the empty old one.
            o.write(new byte[5]);
        }
        RecordingInfo row = RecordingCleaner.fromFile(old);
        row.type = "inc";
        CallDataManager.getInstance().insertRecording(app, row);
        // The move is started directly here, without the main screen.
        serve(UpgradeMoveFilesService.class).startCommand(0, 1);
        waitFor(settings::isMigrationDone);
        // The taken file is not overwritten, and the old file and its row stay as they were.
        assertEquals(5, taken.length());
        assertTrue(old.exists());
        assertEquals("inc", CallDataManager.getInstance().findRecording(old.getAbsolutePath(), old).type);
    }

    @Test
    public void bootStartsTheCallerIdServiceInTheForeground() {
        ServiceController<CallerIdService> cs = serve(CallerIdService.class);
        // The boot broadcast reaches the app's boot receiver, which starts CallerIdService in the
        // foreground with the id checked below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(121412, shadowOf(cs.get()).getLastForegroundNotificationId());
        assertTrue(CallerIdService.isRunning());
    }
}
