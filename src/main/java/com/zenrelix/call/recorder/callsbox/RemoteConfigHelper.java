package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/*
    * The RemoteConfigHelper class is used to manage
*   the Firebase Remote Config service.
 *  It provides methods for initializing the remote config,
 * fetching remote config values, and applying those values to the app.
* */
public class RemoteConfigHelper
{
    /**
     * A single shared instance is created lazily in getInstance.
     */
    private FirebaseRemoteConfig remoteConfig;
    private static RemoteConfigHelper instance;
    private boolean valuesApplied = false;

    private void fetchRemoteConfig(Context context) {

        try
        {
            // 3600 seconds is the minimum cache age, so a fetch within an hour of the last one is
            // served from cache. The values are applied once the fetched ones are activated.
            remoteConfig.fetch(3600).onSuccessTask(fetched -> remoteConfig.activate())
                    .addOnCompleteListener(task -> applyRemoteConfig(context, task));
        }
        catch (Exception e)
        {
            CrashReporter.recordException(e);
        }
    }

    public static RemoteConfigHelper getInstance() {
        if (instance == null) {
            instance = new RemoteConfigHelper();
        }
        return instance;
    }

    /**
     * Only a successful fetch and activation is applied. Each stored setting is written only when
     * the remote value differs. wizard_type and default_gain_level are read as long and narrowed
     * to int.
     */
    private void applyRemoteConfig(Context context, Task task) {
        String TAG = "FirebaseHelper";
        if (task.isSuccessful()) {
            try
            {
                boolean oldPermissionsValue = AppSettings.getInstance(context).isUsePermissionsWarning();
                boolean firebasePermissionsValue = remoteConfig.getBoolean("use_permissions_warning");
                Log.d(TAG, "Firebase value: " + firebasePermissionsValue);
                if (oldPermissionsValue != firebasePermissionsValue) {
                    AppSettings.getInstance(context).setUsePermissionsWarning(firebasePermissionsValue);
                }

                boolean oldMainListAdsValue = AppSettings.getInstance(context).isMainListAds();
                boolean newMainListAdsValue = remoteConfig.getBoolean("main_list_ads");
                Log.d(TAG, "Main list Firebase value: " + newMainListAdsValue);
                if (oldMainListAdsValue != newMainListAdsValue) {
                    AppSettings.getInstance(context).setMainListAds(newMainListAdsValue);
                }

                long oldWizardOverlay = AppSettings.getInstance(context).getWizardOverlay();
                long newWizardOverlay = remoteConfig.getLong("wizard_overlay");
                if (newWizardOverlay != oldWizardOverlay)
                {
                    AppSettings.getInstance(context).setWizardOverlay(newWizardOverlay);
                }

                int oldWizardType = AppSettings.getInstance(context).getWizardType();
                long newWizardType = remoteConfig.getLong("wizard_type");
                if (oldWizardType != newWizardType)
                {
                    AppSettings.getInstance(context).setWizardType((int)newWizardType);
                }

                long newGainValue = remoteConfig.getLong("default_gain_level");
                if (newGainValue != AppSettings.getInstance(context).getDefaultGainLevel())
                {
                    AppSettings.getInstance(context).setDefaultGainLevel((int)newGainValue);
                }

                // Set only after every value is applied, so initRemoteConfig tries again on a
                // later call if a fetch or apply failed.
                valuesApplied = true;
            }
            catch (Exception e)
            {
                CrashReporter.recordException(e);
            }
        }
    }

    public static boolean shouldShowPermissionsWarning(Context context)
    {
        // True only on API 28 (P) or lower, and only when the overlay permission is missing.
        boolean isNotNewerAndroidVersion = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P; //API 28
        boolean hasNotOverlayPermission = !OverlayPermissionFragment.hasOverlayPermission(context);
        return hasNotOverlayPermission && isNotNewerAndroidVersion;
    }

    /**
     * Does nothing once values have been applied. getInstance throws IllegalStateException when
     * the default FirebaseApp has not been initialised, so the app is initialised and the call
     * retried. Defaults from XML are set before fetching so getters have values before a fetch
     * completes.
     */
    public void initRemoteConfig(Context context) {
        if (valuesApplied)
        {
            return;
        }
        try
        {
            try {
                remoteConfig = FirebaseRemoteConfig.getInstance();
            } catch (IllegalStateException e) {
                FirebaseApp.initializeApp(context);
                remoteConfig = FirebaseRemoteConfig.getInstance();
            }
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            fetchRemoteConfig(context);
        }
        catch (Exception e)
        {
            CrashReporter.recordException(e);
        }
    }

    /**
     * Reads the stored setting, which applyRemoteConfig updates. It does not read Remote Config
     * directly.
     */
    public static boolean isPermissionsWarningEnabled(Context context) {
        return AppSettings.getInstance(context).isUsePermissionsWarning();
    }
}
