/*
 * Shows the upgrade dialog with two buttons that share one listener: "not now" closes it, and
 * "buy" starts the purchase through the CallRecorder instance, then closes it. Like the other
 * screens, it checks on resume whether the PIN is required and marks the app unlocked on pause.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class UpgradeActivity extends Activity {
    /**
     * Buttons are told apart by view id. If startPurchase throws, the error is recorded and the
     * dialog stays open, because finish is skipped.
     */
    View.OnClickListener buttonListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.not_now_button) {
                        finish();
                    } else if (view.getId() == R.id.buy_button) {
                        try {
                            CallRecorder.getInstance().startPurchase();
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            CrashReporter.recordException(e);
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 26 exactly no orientation is requested; every other level is held in portrait.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) { // API 26 Android 8 Oreo
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.pay_dialog);
        // Lets the dialog window extend beyond the screen decor areas.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        Button btn;
        btn = findViewById(R.id.not_now_button);
        btn.setOnClickListener(buttonListener);
        btn = findViewById(R.id.buy_button);
        btn.setOnClickListener(buttonListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PinLockManager.markUnlocked();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the PIN is required, the PIN screen opens and this dialog is dropped.
        if (PinLockManager.shouldShowPin(getApplicationContext())) {
            final Intent unlockIntent = new Intent(this, PinEntryDialog.class);
            startActivity(unlockIntent);
            finish();
        }
    }
}
