/*
 * Listens for Wi-Fi broadcasts and starts cloud uploads once a connection is reported. Both
 * handled actions lead to triggerAutoSync. It reads the link and auto-sync flags from default
 * shared preferences and starts Dropbox and/or Google Drive uploads for each provider that has
 * both flags set. A disconnection is only logged. Any exception in onReceive is printed and sent
 * to CrashReporter, so the receiver itself does not throw.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * A BroadcastReceiver that registers for events related to Wi-Fi connection changes and triggers auto-sync for cloud storage services when connected to a network.
 */
public class WifiBroadcastReceiver extends BroadcastReceiver
{
    /**
     * A provider syncs only when both its linked and auto-sync flags are true. Missing keys
     * default to false, so nothing starts until those preferences are written.
     */
    private void triggerAutoSync(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean dropboxLinked = preferences.getBoolean("PREF_DROPBOX_LINKED", false);
        boolean dropboxAutoSync = preferences.getBoolean("PREF_DROPBOX_AUTO_SYNC", false);
        boolean gdriveLinked = preferences.getBoolean("PREF_GDRIVE_LINKED", false);
        boolean gdriveAutoSync = preferences.getBoolean("PREF_GDRIVE_AUTO_SYNC", false);

        if (dropboxLinked && dropboxAutoSync) {
            DropboxService.startIfNotRunning(context);
        }

        if (gdriveLinked && gdriveAutoSync) {
            // Below Android 12 (S), the Google Drive upload service is started directly. From
            // Android 12 on, the upload is enqueued through GoogleDriveWorker instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                GoogleDriveService.startUploadService(context);
            } else {
                GoogleDriveWorker.enqueueUpload(context);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            String action = intent.getAction();
            // A null action would throw here and land in the catch below. Actions other than the
            // two checked are ignored.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Reads the NetworkInfo extra of NETWORK_STATE_CHANGED_ACTION. If it is absent,
                // the isConnected call throws and the catch block reports it.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                boolean connected = networkInfo.isConnected();

                if (connected) {
                    triggerAutoSync(context);
                }

                Log.i("lala", "WifiBroadcastReceiver::onReceive connected:" + connected);

            } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                // A missing extra defaults to false, which is treated as disconnected and only
                // logged.
                boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);

                if (connected) {
                    triggerAutoSync(context);
                    Log.i("lala", "WifiBroadcastReceiver::SUPPLICANT_CONNECTION_CHANGE_ACTION connected:true");
                } else {
                    Log.i("lala", "WifiBroadcastReceiver::SUPPLICANT_CONNECTION_CHANGE_ACTION connected:false");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }

    }
}
