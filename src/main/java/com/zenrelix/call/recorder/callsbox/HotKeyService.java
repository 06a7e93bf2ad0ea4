/*
 * Accessibility service that watches volume-key releases. Two volume-up releases in a row start
 * recording, and two volume-down releases stop it, but only while CallStateListener.inCall is
 * true. Each pair has to finish within 1000 ms of its first key. onStartCommand also takes start
 * and stop commands from an intent extra. hotKeysEnabled is loaded from settings in onCreate and
 * is checked on every key event.
 */
package com.zenrelix.call.recorder.callsbox;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class HotKeyService extends AccessibilityService {

    /**
     * Static, so it applies to every instance. When it is false, key events go straight to the
     * superclass.
     */
    public static boolean hotKeysEnabled = true;
    /**
     * Each sequence holds two keys. The matching index is the position of the next key expected.
     */
    private int[] upKeySequence = {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP};
    private int[] downKeySequence = {KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN};
    int upKeyIndex = 0;
    int downKeyIndex = 0;
    /**
     * Set when the first key of either sequence matches, and used by both sequences for the time
     * window.
     */
    long lastKeyTime = 0;

    /**
     * Below API 26 the service is started directly and the returned ComponentName is logged.
     * Otherwise the start goes through RecordService.bindAndStart.
     */
    private void startRecordService(Bundle extras) {
        Intent serviceIntent = new Intent(this, RecordService.class);
        if (extras != null) {
            serviceIntent.putExtras(extras);
        }
        if (Build.VERSION.SDK_INT < 26) {

            ComponentName cn = startService(serviceIntent);

            if (cn == null) {
                Log.e("HotKeyService", "startService for RecordService returned null ComponentName");
            } else {
                Log.i("HotKeyService", "startService returned " + cn.flattenToString());
            }

        } else {
            RecordService.bindAndStart(this, serviceIntent);
        }

    }

    /**
     * The overlay icon is refreshed after the recording call, so it reflects the new state.
     */
    private void startRecording() {
        CallBroadcastReceiver.getPhoneListener(this).startRecording();
        ChatHeadService.getInstance().updateToggleIcon(this);
    }

    private void stopRecording() {
        CallBroadcastReceiver.getPhoneListener(this).stopRecording();
        ChatHeadService.getInstance().updateToggleIcon(this);
    }

    /**
     * Only ACTION_UP events move the sequences forward. The superclass result is always returned,
     * so this code never consumes the key itself.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {

        if (!hotKeysEnabled) {
            return super.onKeyEvent(event);
        }

        int keyCode = 0;
        int action = event.getAction();

        keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_UP) {

            // reset if keys not pressed in a steady sequence
            long currentTime = System.currentTimeMillis();
            // The window counts from the first key. For example, up at t=0 sets index 1, and up at
            // t=800 completes the pair. A second up at t=1200 resets the sequence and counts as a
            // new first key.
            if (currentTime - lastKeyTime > 1000) {
                upKeyIndex = 0;
                downKeyIndex = 0;
            }

            // A key that is not the expected next one cancels that sequence's progress before the
            // key is matched again from index 0.
            if (upKeyIndex > 0 && keyCode != upKeySequence[upKeyIndex]) {
                upKeyIndex = 0;
            }
            if (downKeyIndex > 0 &&keyCode != downKeySequence[downKeyIndex]) {
                downKeyIndex = 0;
            }

            // Reaching the end of the sequence resets the index, so a third press in a row begins
            // a new pair.
            if (keyCode == upKeySequence[upKeyIndex]) {
                upKeyIndex++;
                if (upKeyIndex == 1) {
                    lastKeyTime = System.currentTimeMillis();
                } else if (upKeyIndex >= upKeySequence.length) {
                    upKeyIndex = 0;

                    // start recording
                    if (CallStateListener.inCall) {
                        Log.d("HotKeyService", "START RECORDING!");
                        startRecording();
                    } else {
                        Log.d("HotKeyService", "RECORDING NOT STARTED - NOT IN CALL!");
                    }
                }
            }
            // Counted in the same way as the up sequence, and sharing the same lastKeyTime.
            if (keyCode == downKeySequence[downKeyIndex]) {
                downKeyIndex++;
                if (downKeyIndex == 1) {
                    lastKeyTime = System.currentTimeMillis();
                } else if (downKeyIndex >= downKeySequence.length) {
                    downKeyIndex = 0;
                    Log.d("HotKeyService", "STOP RECORDING!");
                    // stop recording
                    if (CallStateListener.inCall) {
                        Log.d("HotKeyService", "STOP RECORDING!");
                        stopRecording();
                    } else {
                        Log.d("HotKeyService", "NOT STOPPED - NOT IN CALL!");
                    }
                }
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                Log.d("HotKeyService", "KeyUp");
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                Log.d("HotKeyService", "KeyDown");
            }
        }
        return super.onKeyEvent(event);
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Accessibility events are read but not acted on.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        event.getEventType();
    }

    /**
     * A null intent goes to the superclass. Command 100 forwards the intent's extras to
     * startRecordService, and command 200 stops recording. Any other value does nothing, and every
     * non-null intent returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        int command = intent.getIntExtra("command_key", 0);
        if (command == 100) {
            Bundle extras = intent.getExtras();
            startRecordService(extras);

        } else if (command == 200) {
            stopRecording();
        }
        return START_STICKY;
    }

    /**
     * Loads the hot-key setting once at creation into the static flag.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if(this != null) {
            hotKeysEnabled = AppSettings.getInstance(this).isHotKeysEnabled();
        } else {
            CrashReporter.recordException(new NullPointerException("Context is null"));
        }
    }
}
