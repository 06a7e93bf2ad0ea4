/*
 * A one-time migration, started only on API 29, that moves files from the old default and
 * favourites folders to their new locations, rewrites each moved file's stored path, clears the
 * old root folder, then marks the migration done and broadcasts a sync. startMigration guards with
 * a static flag and binds to the service. On connection the service starts itself in the
 * foreground and unbinds, and the resulting onStartCommand runs moveFiles on a new thread. Every
 * exit from moveFiles clears the flag and stops the service.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Notification;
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

import java.io.File;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UpgradeMoveFilesService extends Service {
    /**
     * Set by startMigration and cleared by each exit of moveFiles or by a failed bind; it stops a
     * second call from starting another run while one is pending.
     */
    private static boolean migrationRunning = false;
    /**
     * Handed out by onBind so that bindAndRun can reach this instance.
     */
    private final ServiceBinder binder = new ServiceBinder();
    /**
     * Binds through the application context and unbinds inside the callback. On API 26 and up,
     * startForegroundMigration has already made this a started service, so the service outlives
     * the binding.
     */
    public static void bindAndRun(Context context, Intent workIntent) {
        Context appContext = context.getApplicationContext();
        ServiceConnection conn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof ServiceBinder) {
                    final UpgradeMoveFilesService svc = ((ServiceBinder) service).getService();
                    if (!(svc == null)) {
                        svc.startForegroundMigration();
                    }
                }
                appContext.unbindService(this);
            }
            @Override public void onServiceDisconnected(ComponentName name) {}
        };
        appContext.bindService(new Intent(context, UpgradeMoveFilesService.class), conn, Context.BIND_AUTO_CREATE);
    }
    /**
     * Runs on the worker thread. The settings flag makes it a no-op once the migration has
     * finished. Files are moved with renameTo, so a file that cannot be renamed stays where it
     * was. The default folder is handled first, then favourites, then the root.
     */
    private void moveFiles(Context context) {
        try {
            boolean done = AppSettings.getInstanceWithContext(context).isUpgradeMoveFile();
            if (!done) {
                File oldLocationFolder = new File(AppSettings.getInstanceWithContext(context).getDefaultLocation());
                String defaultStorageLocationNew = AppSettings.getInstanceWithContext(context).getDefaultLocationOrDefault();
                // Stops without marking the migration done, so a later startMigration call tries
                // again.
                if (defaultStorageLocationNew == null) {
                    CrashReporter.recordException(new NullPointerException("defaultStorageLocationNew is null"));
                    migrationRunning = false;
                    stopSelf();
                    return;
                }
                File newLocationFolder = new File(defaultStorageLocationNew);
                if (!newLocationFolder.exists()) {
                    newLocationFolder.mkdirs();
                }
                if (oldLocationFolder.exists()) {
                    File[] files = oldLocationFolder.listFiles();
                    if (files != null) {
                        for (File oldFile : files) {
                            String fileName = oldFile.getName();
                            // Files keep their names, and each file's database path is rewritten
                            // right after its rename. A file that cannot be moved, or whose name
                            // is taken in the new folder, keeps its place and its path.
                            File newFile = new File(defaultStorageLocationNew + "/" + fileName);
                            if (!newFile.exists() && oldFile.renameTo(newFile)) {
                                CallBoxManager.getInstance().updateFilePath(context, oldFile.getAbsolutePath(), newFile.getAbsolutePath(), false, null);
                            }
                        }
                    }
                    // File.delete removes only an empty directory, so the old folder remains if
                    // any file was left behind.
                    oldLocationFolder.delete();
                }
                oldLocationFolder = new File(AppSettings.getInstanceWithContext(context).getFavoritesLocation());
                String favoritesStorageLocationNew = AppSettings.getInstanceWithContext(context).getFavoritesLocationOrDefault();
                if (favoritesStorageLocationNew == null) {
                    CrashReporter.recordException(new NullPointerException("favoritesStorageLocationNew is null"));
                    migrationRunning = false;
                    stopSelf();
                    return;
                }
                newLocationFolder = new File(favoritesStorageLocationNew);
                if (!newLocationFolder.exists()) {
                    newLocationFolder.mkdirs();
                }
                if (oldLocationFolder.exists()) {
                    File[] files = oldLocationFolder.listFiles();
                    if (files != null) {
                        for (File oldFile : files) {
                            String fileName = oldFile.getName();
                            File newFile = new File(favoritesStorageLocationNew + "/" + fileName);
                            if (!newFile.exists() && oldFile.renameTo(newFile)) {
                                CallBoxManager.getInstance().updateFilePath(context, oldFile.getAbsolutePath(), newFile.getAbsolutePath(), false, null);
                            }
                        }
                    }
                    oldLocationFolder.delete();
                }
                // delete root dir
                File rootFolder = new File(AppSettings.getInstanceWithContext(context).getRootLocation());
                if (rootFolder.exists()) {
                    File[] files = rootFolder.listFiles();
                    if (files != null) {
                        for (File fileRoot : files) {
                            fileRoot.delete();
                        }
                    }
                    rootFolder.delete();
                }

                // Marked done only after both folders were processed, so later runs skip the work.
                AppSettings.getInstanceWithContext(context).markUpgradeMoveFileDone();
                sendSyncBroadcast(context);
            }
            migrationRunning = false;
            stopSelf();
        } catch (Exception e) {
            migrationRunning = false;
            stopSelf();
            Log.e("UpgradeMoveFilesService", "onStartCommand err", e);
            CrashReporter.recordException(e);
        }
    }
    /**
     * Only API 29 runs the migration. The flag is set before binding, so a call that arrives
     * during the bind is rejected.
     */
    public static void startMigration(Context context) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            return;
        }
        if (migrationRunning) {
            Log.i("UpgradeMoveFilesService", "alreadyRunning is true, abandoning....");
            return;
        }
        migrationRunning = true;
        try {
            UpgradeMoveFilesService.bindAndRun(context, null);
        } catch (Exception err) {
            migrationRunning = false;
            Log.e("UpgradeMoveFilesService", "runThisService err", err);
            CrashReporter.recordException(err);
        }
    }
    private void sendSyncBroadcast(final Context context) {
        // Sets CallRecorder.isLoading before a local broadcast reports the updated sync status;
        // only receivers in this process get it.
        CallRecorder.isLoading = true;
        final Intent intent = new Intent(AppConstants.ACTION_SYNC_STATUS);
        intent.putExtra("sync_status", AppConstants.syncStatusUpdated);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    private void startForegroundNotification(Context context) {
        if (DebugFlags.DEBUG) {
            Log.d("UpgradeMoveFilesService", "startForeground");
        }
        NotificationChannelHelper.create(context).setupMigrationChannel();

        // The notification uses channel "channel_05" after setupMigrationChannel is called, and it
        // is shown under notification id 444.
        Notification notification
                = new NotificationCompat.Builder(context, "channel_05")
                .setContentTitle(context.getString(R.string.data_migration))
                .setContentText(context.getString(R.string.migrating))
                .setSmallIcon(R.drawable.icon)
                .build();

        this.startForeground(444, notification);
    }

    /**
     * On API 26 and up the service starts itself with startForegroundService and then calls
     * startForeground straight away. Below 26 nothing happens here, and onStartCommand makes the
     * foreground call instead.
     */
    public void startForegroundMigration() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, new Intent(this, UpgradeMoveFilesService.class));
            startForegroundNotification(this);
        }
    }

    /**
     * Stores this instance in the binder before returning it, which bindAndRun needs in
     * onServiceConnected.
     */
    @Override
    public IBinder onBind(Intent intent) {
        binder.setService(this);
        return binder;
    }
    /**
     * Every start command spawns a new thread that runs moveFiles; START_STICKY asks the system to
     * recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (DebugFlags.DEBUG) {
            Log.d("UpgradeMoveFilesService", "onStartCommand");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForegroundNotification(this);
        }
        final Context context = this;
        Thread t = new Thread(() -> {
            moveFiles(context);
        });
        t.start();

        return START_STICKY;
    }

    /**
     * Returning false means onRebind is never called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Intent intent) {}

}
