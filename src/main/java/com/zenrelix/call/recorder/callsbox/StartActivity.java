/*
 * A launch screen with no layout. It initialises the app, then either opens the PIN screen or
 * routes on through launchNextScreen, and it always finishes itself. launchNextScreen sends a
 * first-run user to the wizard and anyone else to CallRecorder as the root of a task, passing on
 * any extras.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import startup.AppInitializer;

public class StartActivity extends Activity {

    /**
     * Can be called from other activities; the bundle may be null and is only attached on the
     * CallRecorder path, so the wizard never gets extras.
     */
    public static void launchNextScreen(Activity activity, Bundle bundle) {
        if (AppSettings.getInstanceWithContext(activity).isFirstTime()) {
            //
            // Start wizard
            //
            Intent intent = new Intent(activity, WizardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        } else {
            //
            // Open main menu as the base activity.
            //
            Intent intent = new Intent(activity, CallRecorder.class);
            // When PinLockManager.isPinLocked is true, the new task is also kept out of the recents list.
            if (PinLockManager.isPinLocked(activity.getApplicationContext())) {
                // CLEAR_TOP with NEW_TASK brings the main screen up as the base of its task and
                // clears any activities above an existing instance.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            try {
                // A failed start is logged and recorded rather than thrown to the caller.
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every launch, before the PIN check and routing.
        AppInitializer.init(this);

        if (PinLockManager.shouldShowPin(getApplicationContext())) {
            final Intent unlockIntent = new Intent(this, PinEntryDialog.class);
            startActivity(unlockIntent);
        } else {
            launchNextScreen(this, null);
        }
        // Reached on both branches, so this screen never stays in the back stack.
        finish();
    }
}
