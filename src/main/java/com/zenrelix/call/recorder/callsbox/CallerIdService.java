/*
 * Runs a foreground service that receives call events and either starts or refuses a recording for
 * each one. A static weak reference to the live instance lets static helpers check whether it
 * runs, stop the current session, or route a call to it. Those helpers bind briefly, take the
 * instance from the binder, act, and then unbind. Below API 26 the service puts itself in the
 * foreground from onCreate and onStartCommand; from 26 startService binds first and then calls
 * promoteToForeground. Calls arriving while no instance is alive are queued as work.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import logging.AppLogger;

public class CallerIdService extends Service {

    /**
     * Weak, so the static holder does not keep the service alive; it is cleared in onDestroy,
     * after which isRunning reports false.
     */
    private static WeakReference<CallerIdService> instance = null;
    /**
     * Set by handleCall when recording is allowed, and released and nulled by stopRecording.
     */
    private RecordingManager recordingSession = null;
    private final CallerIdBinder binder = new CallerIdBinder();

    public static void startService(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, new Intent(context, CallerIdService.class));
        } else {
            // Bind to the service and let it promote itself to the foreground
            bindAndStartForeground(context);
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE so the service is created if needed, promotes it once connected,
     * then unbinds straight away.
     */
    public static void bindAndStartForeground(Context context) {
        final Context appContext = context.getApplicationContext();
        appContext.bindService(new Intent(context, CallerIdService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof CallerIdBinder) {
                    CallerIdService cService = ((CallerIdBinder) service).getService();
                    if (cService != null) {
                        cService.promoteToForeground();
                    }
                }
                // This drops the binding just made; the service keeps running afterwards only if
                // promoteToForeground managed to start it.
                appContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { }
        }, BIND_AUTO_CREATE);
    }

    /**
     * True only while an instance exists and has not been cleared; any exception while checking
     * yields false.
     */
    public static boolean isRunning() {
        boolean running = false;
        try {
            if (instance != null) {
                CallerIdService service = instance.get();
                if (service != null) {
                    running = service.isActive();
                }
            }
        } catch (Throwable err) { }

        return running;
    }

    private boolean isActive() {
        return true;
    }

    /**
     * Sets up the recording channel, then runs the service in the foreground with an ongoing,
     * low-priority notification that opens NotificationDummyActivity when tapped.
     */
    private void showForegroundNotification() {
        Intent intent = new Intent(this, NotificationDummyActivity.class);
        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationChannelHelper.create(this).setupRecordingChannel();

        Notification notification = new NotificationCompat.Builder(this, "channel_01")
                .setContentTitle(getText(R.string.in_app_name))
                .setContentText(getText(R.string.caller_id_service_description))
                .setSmallIcon(R.drawable.baseline_radio_button_checked_white_24)
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();

        // A fixed id means repeated calls update the same notification rather than adding new
        // ones.
        startForeground(121412, notification);
    }

    /**
     * With no live instance, the recording is queued as work with this intent's number and call
     * type. Binding uses flags 0, so the service is not created here.
     */
    public static void forwardCallIntent(Context context, final Intent intent) {
        if (!CallerIdService.isRunning()) {
            RecordingWork.enqueueRecording(context, intent);
            return;
        }

        final Context appContext = context.getApplicationContext();
        appContext.bindService(new Intent(context, CallerIdService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof CallerIdBinder) {
                    CallerIdService cService = ((CallerIdBinder) service).getService();
                    if (cService != null) {
                        cService.handleCall(intent);
                    } else {
                        // A binder without a service falls back to queuing, the same as when no
                        // instance is alive.
                        RecordingWork.enqueueRecording(context, intent);
                    }
                }
                appContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { }
        }, 0);
    }

    /**
     * Releases and clears the live instance's session, if there is one; errors are logged and
     * swallowed, so callers never see them.
     */
    public static void stopRecording() {
        try {
            if (instance != null) {
                CallerIdService service = instance.get();
                if (service != null && service.recordingSession != null) {
                    service.recordingSession.release();
                    service.recordingSession = null;
                }
            }
        } catch (Throwable err) {
            Log.e("CallerIdService", "", err);
        }
    }

    /**
     * Acts only on API 26 and above. There it starts the service as a foreground service and posts
     * the notification; any failure is ignored.
     */
    public void promoteToForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ContextCompat.startForegroundService(this, new Intent(this, CallerIdService.class));
                showForegroundNotification();
            } catch (Throwable err) {
                // ignore
            }
        }
    }

    /**
     * When SdkCheck.isBelowSdk returns true, a new RecordingManager is created, initialised with
     * this service and started with the call intent. Otherwise the call is logged and counted as
     * rejected.
     */
    public void handleCall(Intent intent) {
        boolean rejected = !SdkCheck.isBelowSdk(Build.VERSION.SDK_INT, Build.MODEL, Build.MANUFACTURER);
        if (!rejected) {
            recordingSession = new RecordingManager();
            recordingSession.init(this);
            recordingSession.startRecording(intent);
            return;
        } else {
            // Recording is not started on this device: log it, create the
            // output entry without audio and count the rejected call
            AppLogger.log("Record call rejected!");
            new RecordingFileManager(this).createOutputFile(null);
            int count = AppSettings.getInstance().getRejectedCount();
            AppSettings.getInstance().setRejectedCount(++count);
            CallRecorder.isLoading = true;
            return;
        }
    }

    /**
     * Points the shared binder at this service before returning it, which is how the static
     * helpers reach the instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        binder.setService(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored here, so isRunning turns true as soon as the service exists, even before any
        // foreground promotion.
        instance = new WeakReference<>(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showForegroundNotification();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later clients.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance != null) {
            instance.clear();
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; below API 26 each
     * start also reposts the foreground notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showForegroundNotification();
        }
        return START_STICKY;
    }
}
