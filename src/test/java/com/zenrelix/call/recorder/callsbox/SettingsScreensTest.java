/*
 * Drives the settings screens reached from the main screen's drawer. It checks that each control
 * writes the preference that the recorder, cleaner, player or shake detector reads, and that a
 * reopened screen shows what was stored. openMainScreen resets the process, skips the first run,
 * grants permissions, allows overlays and launches CallRecorder. open clicks a drawer button and
 * returns the fragment shown in main_holder, while click and view act on the main screen's views.
 * The memory tests either run AsyncTask work inline or queue it by hand through
 * ShadowPausedAsyncTask, and the shake tests feed a shadow accelerometer.
 */
package com.zenrelix.call.recorder.callsbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences, read directly to check keys by name.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final AppSettings settings = AppSettings.getInstance(app);
    org.robolectric.android.controller.ActivityController<CallRecorder> screen;
    CallRecorder main;

    /**
     * Runs everything posted to the main looper, so clicks and fragment changes are finished
     * before the assertions.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void openMainScreen() throws Exception {
        // Reset first, so state from an earlier test does not reach the new screen.
        FreshProcess.reset();
        settings.setFirstRun(false);
        shadowOf(app).grantPermissions(WizardPinTest.PERMS);
        // Drawing over other apps is reported as allowed.
        ShadowSettings.setCanDrawOverlays(true);
        screen = Robolectric.buildActivity(CallRecorder.class, WizardPinTest.startApp()).setup();
        main = screen.get();
        idle();
    }

    Fragment open(int drawerButton) {
        main.findViewById(drawerButton).performClick();
        idle();
        // The drawer screens are fragments shown in main_holder.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_holder);
    }

    void click(int id) { main.findViewById(id).performClick(); idle(); }

    <T extends View> T view(int id) { return main.findViewById(id); }

    @Test
    public void recordSettingsWriteWhatTheRecorderReads() throws Exception {
        openMainScreen();
        assertTrue(open(R.id.button_settings) instanceof RecordSettingsFragment);
        click(R.id.recording_check);
        assertFalse(settings.isAutoRecordEnabled());
        click(R.id.volume_check);
        assertTrue(settings.isHotKeysEnabled());
        click(R.id.gain_check);
        assertTrue(settings.isAmplifyEnabled());
        this.<SeekBar>view(R.id.seekbar_gain_level).setProgress(30);
        assertEquals(30, settings.getAudioGainLevel());
        this.<SeekBar>view(R.id.seek_audio_quality).setProgress(3);
        assertEquals(3, settings.getSampleRateType());
        // Home and back take the activity through pause, stop, restart, start and resume, and the
        // spinners must still save after that.
        screen.pause().stop().restart().start().resume();   // Home, then back
        idle();
        this.<Spinner>view(R.id.audio_source_spinner).setSelection(3, false);   // as a phone reports a pick
        idle();
        // The stored value is the entry of audio_source_values at that position, not the position
        // itself.
        assertEquals(main.getResources().getIntArray(R.array.audio_source_values)[3], prefs.getInt("PREF_AUDIO_SOURCE", -1));
        this.<Spinner>view(R.id.audio_format_spinner).setSelection(1, false);
        idle();
        assertEquals(1, settings.getAudioFormat());
        click(R.id.button_home);
        open(R.id.button_settings);   // the reopened screen shows what is stored
        assertTrue(this.<android.widget.CheckBox>view(R.id.volume_check).isChecked());
        assertEquals(3, this.<Spinner>view(R.id.audio_source_spinner).getSelectedItemPosition());
        assertEquals(1, this.<Spinner>view(R.id.audio_format_spinner).getSelectedItemPosition());
    }

    /** Recordings of the given sizes (MiB), each a day older than the one before. */
    static File[] recordings(String folder, int... mib) throws Exception {
        // Creates the folder if needed; the result of mkdirs is not checked.
        new File(folder).mkdirs();
        File[] files = new File[mib.length];
        long now = System.currentTimeMillis();
        for (int i = 0; i < mib.length; i++) {
            // Names carry only the index, so a second call with the same folder reuses and resizes
            // the same files.
            files[i] = new File(folder, "CALLBOX_" + i + "_in_p1555000" + i + ".mp3");
            try (RandomAccessFile f = new RandomAccessFile(files[i], "rw")) { f.setLength(mib[i] * 1024L * 1024L); }
            // Each index is one day (86 400 000 ms) older, so files[0] is the newest.
            files[i].setLastModified(now - i * 86400000L);
        }
        return files;
    }

    int listed() {
        int n = 0;
        // Counts the real rows on the list's first page, skipping headers and null slots.
        for (RecordingInfo r : main.pagerAdapter.getPageFragment(main.pager, 0).adapter.getItems()) {
            if (r != null && !r.isHeader) n++;
        }
        return n;
    }

    @Test
    public void memoryScreenShowsUsageSetsCountLimitAndCleansUp() throws Exception {
        // Twelve empty files, from files[0] as the newest to files[11] at 11 days old.
        File[] files = recordings(settings.getScopedRecordingFolder(), new int[12]);
        // AsyncTasks run on the calling thread, so loading and cleanup are done before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        openMainScreen();
        assertEquals(12, listed());
        assertTrue(open(R.id.button_memory_settings) instanceof MemorySettingsFragment);
        assertEquals("12", this.<TextView>view(R.id.files_occupied).getText().toString());
        // These three steps set USE_MEMORY_LIMIT, MEMORY_LIMIT_TYPE 1 and FILE_NUMBER_LIMIT_OPTION
        // 0; the cleanup below shows that this keeps 10 files.
        click(R.id.memory_limit_check);
        click(R.id.ib1);
        this.<SeekBar>view(R.id.seekbar).setProgress(0);
        assertTrue(prefs.getBoolean("USE_MEMORY_LIMIT", false));
        assertEquals(1, prefs.getInt("MEMORY_LIMIT_TYPE", 0));
        assertEquals(0, prefs.getInt("FILE_NUMBER_LIMIT_OPTION", -1));
        click(R.id.btn_cleanup);
        assertEquals("10", this.<TextView>view(R.id.files_occupied).getText().toString());
        // The two oldest files go and the newest ten stay.
        assertFalse(files[10].exists() || files[11].exists());
        assertTrue(files[9].exists());
        assertEquals(10, listed());

        for (int i = 5; i < 10; i++) files[i].delete();   // gone meanwhile: the reload shows 5
        java.util.List<Runnable> running = new java.util.ArrayList<>();
        // From here on, tasks are queued rather than run, so the test decides when the cleanup and
        // the reload happen.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        click(R.id.btn_cleanup);
        click(R.id.button_home);   // left before the cleanup ends: the list still reloads
        // Nothing has run yet, so the list still shows the earlier 10.
        assertEquals(10, listed());
        while (!running.isEmpty()) {   // the cleanup, then the list's reload
            running.remove(0).run();
            idle();
        }
        assertEquals(5, listed());
    }

    @Test
    public void cleanerKeepsTheNewestWithinSizeOrAgeLimitAndNothingWhenOff() throws Exception {
        String dir = app.getFilesDir() + "/size";
        File[] f = recordings(dir, 3, 3, 3);
        prefs.edit().putInt("MEMORY_LIMIT_TYPE", 2).putInt("FILE_SIZE_LIMIT_OPTION", 0).commit();   // 5 MB
        // USE_MEMORY_LIMIT is still unset, so no file is removed.
        new RecordingCleaner(dir, app, 0).enforceLimits();
        assertTrue(f[2].exists());   // limit off
        prefs.edit().putBoolean("USE_MEMORY_LIMIT", true).commit();
        new RecordingCleaner(dir, app, 0).enforceLimits();
        // The newest two stay and the oldest goes.
        assertTrue(f[0].exists() && f[1].exists());
        assertFalse(f[2].exists());
        // The same three names, each resized to 1000 MiB; only the newest is kept.
        f = recordings(dir, 1000, 1000, 1000);   // together over 2 GiB (sparse files)
        new RecordingCleaner(dir, app, 0).enforceLimits();
        assertTrue(f[0].exists());
        assertFalse(f[1].exists() || f[2].exists());

        dir = app.getFilesDir() + "/age";
        f = recordings(dir, new int[10]);   // 0 to 9 days old
        prefs.edit().putInt("MEMORY_LIMIT_TYPE", 3).putInt("FILE_DATE_LIMIT_OPTION", 0).commit();  // 7 days
        new RecordingCleaner(dir, app, 0).enforceLimits();
        // A file 7 days old is kept, while those 8 and 9 days old are removed.
        assertTrue(f[7].exists());
        assertFalse(f[8].exists() || f[9].exists());
    }

    @Test
    public void notificationScreenWritesWhatRecorderAndPlayerReadAndPreviewsSound() throws Exception {
        openMainScreen();
        // Every media source reports 1000 ms, so MediaPlayer can prepare the raw notification
        // sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));   // the raw sounds
        NotificationFragment screen = (NotificationFragment) open(R.id.button_notification_settings);
        // The first four checkboxes start checked and are turned off; play_sound starts unchecked
        // and is turned on, as the assertions below show.
        click(R.id.notification_bar_check);
        click(R.id.after_call_notification_check);
        click(R.id.recording_widget_check);
        click(R.id.visualizer_check);
        click(R.id.play_sound_check);
        assertFalse(settings.isNotificationBarEnabled() || settings.isRecordNotificationEnabled()
                || settings.isRecordWidgetEnabled() || settings.isUseVisualizer());
        assertTrue(prefs.getBoolean("PREF_NOTIFY_SOUND", false));
        // Picking a sound stores its index and plays it as a preview.
        this.<Spinner>view(R.id.sound_type_spinner).setSelection(2);
        idle();
        assertEquals(2, prefs.getInt("PREF_NOTIFY_SOUND_TYPE", 0));
        assertTrue(screen.mediaPlayer.isPlaying());   // the preview
        this.<SeekBar>view(R.id.seekBarVolume).setProgress(80);
        assertEquals(80, prefs.getInt("PREF_NOTIFY_SOUND_VOLUME", 0));
    }

    static void shake(ShadowSensorManager sensors, Sensor accel, float force) {
        // Seven readings 50 ms apart, from 0 to 300 ms, with timestamps in nanoseconds and a
        // magnitude equal to force.
        for (long t = 0; t <= 300; t += 50) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(new float[] {force, 0, 0}).setTimestamp(t * 1000000L).build());
        }
        idle();
    }

    @Test
    public void shakeScreenSavesSwitchAndSensitivityThatTheCallDetectorUses() throws Exception {
        SensorManager manager = app.getSystemService(SensorManager.class);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
        openMainScreen();
        assertTrue(open(R.id.button_shake_settings) instanceof ShakeSettingsFragment);
        click(R.id.shake_check);
        assertTrue(settings.isShakeEnabled());
        TextView test = view(R.id.button_shake_me);
        shake(sensors, accel, 20);
        // At the default sensitivity, a shake of 20 counts.
        assertEquals(main.getString(R.string.shake_detected), test.getText().toString());
        // Tapping the button resets the test text.
        click(R.id.button_shake_me);
        assertEquals(main.getString(R.string.shake_me), test.getText().toString());
        this.<SeekBar>view(R.id.seekBar1).setProgress(20);   // threshold 30: a light shake is not one
        shake(sensors, accel, 20);
        assertEquals(main.getString(R.string.shake_me), test.getText().toString());
        androidx.fragment.app.FragmentManager fm = main.getSupportFragmentManager();
        // Replacing the shake screen with a back stack entry destroys its view, and its sensor
        // listener has to go with it.
        fm.beginTransaction().replace(R.id.main_holder, new Fragment()).addToBackStack(null).commit();
        idle();
        assertTrue(sensors.getListeners().isEmpty());   // the view is gone, the fragment is kept
        // Going back restores the view, and exactly one listener is registered again.
        fm.popBackStack();
        idle();
        assertEquals(1, sensors.getListeners().size());
        click(R.id.button_home);   // leaving the screen saves the sensitivity
        // Progress 20 is stored as a threshold of 30.
        assertEquals(30, settings.getShakeThreshold());
        assertTrue(sensors.getListeners().isEmpty());
        open(R.id.button_shake_settings);   // reopened: the test uses the saved sensitivity
        shake(sensors, accel, 20);
        assertEquals(main.getString(R.string.shake_me), this.<TextView>view(R.id.button_shake_me).getText().toString());
        click(R.id.button_home);

        settings.setRecordingEnabled(false);   // manual mode, where a shake starts the recording
        settings.setRecordingWidgetEnabled(false);
        // Built directly and told OFFHOOK for 555 while recording and the widget are off; in that
        // state it registers one shake listener.
        CallStateListener call = new CallStateListener(app);
        call.onCallStateChanged(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK, "555", null);
        assertEquals(1, sensors.getListeners().size());
        shake(sensors, accel, 20);
        // inCall is a static field, so it is cleared here by hand.
        CallStateListener.inCall = false;
        assertFalse(call.shakeRecording);   // below the saved sensitivity
    }
}
