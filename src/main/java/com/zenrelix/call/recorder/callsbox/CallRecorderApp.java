/*
 * Application entry point that keeps itself in a static field for app-wide access and initialises
 * libraries when the process starts. LibraryInit.init runs before instance is set, so anything it
 * calls that reads getInstance gets null.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;

import appbase.ApplicationBase;
import appbase.LibraryInit;
import fingerprint.FingerprintSensor;
import startup.AppInitializer;

public class CallRecorderApp extends ApplicationBase {

    private static CallRecorderApp instance;

    public static CallRecorderApp getInstance() {
        return CallRecorderApp.instance;
    }

    public static Context getAppContext() {
        return CallRecorderApp.instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        LibraryInit.init(this);

        instance = this;

        FirebaseApp.initializeApp(this);
        FingerprintSensor.init(this);

        // Below API 33 channels are set up on every start; from 33 they are set up only until
        // settings record them as created.
        if (Build.VERSION.SDK_INT < 33
                || !AppSettings.getInstance(this).areChannelsCreated()) {
            NotificationChannelHelper.create(this).setupAllChannels();
        }

        DebugFlags.init(DebugFlags.config);
        AppInitializer.init();
    }
}
