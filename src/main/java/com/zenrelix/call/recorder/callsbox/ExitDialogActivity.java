/*
 * Shows a confirmation screen for leaving the app, with a native ad when the user is not ad-free.
 * The OK button finishes with RESULT_OK; cancel, back, or an early exit leave RESULT_CANCELED for
 * the caller. On resume it redirects to PIN entry when PinLockManager requires it.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

public class ExitDialogActivity extends Activity {
    ImageView bannerView;
    private AdView adView = null;


    /**
     * Only displays an ad that has already finished loading; nothing is fetched here.
     */
    private void showAdBanner(Activity activity) {
        if (GoogleNativeExitAd.getInstance().isAdLoaded()) {
            RelativeLayout adHolder = findViewById(R.id.ad_holder);
            GoogleNativeExitAd.getInstance().showAd(this, getLayoutInflater(), adHolder);
        }
    }

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait orientation is locked on every version except Android 8.0 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Sets the default result so that any exit other than the OK button reports cancellation.
        setResult(RESULT_CANCELED);

        // If inflating the layout runs out of memory, the error is recorded and the activity
        // closes without showing a UI.
        try {
            setContentView(R.layout.exit_dialog_fixed);
        } catch (OutOfMemoryError err) {
            CrashReporter.recordException(err);
            finish();
            return;
        }


        bannerView = findViewById(R.id.banner_small);

        if (!AppSettings.getInstance().isAdFree()) {
            showAdBanner(this);
        }

        findViewById(R.id.cancel_button).setOnClickListener(cancelListener);
        findViewById(R.id.ok_button).setOnClickListener(okListener);

        ActivityTracker.showAd(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Called on each pause, before onResume asks shouldShowPin whether to replace this screen
        // with PIN entry.
        PinLockManager.markUnlocked();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a PIN is required, the PIN dialog is started and this activity finishes with its
        // default cancelled result.
        if (PinLockManager.shouldShowPin(getApplicationContext())) {
            startActivity(new Intent(this, PinEntryDialog.class));
            finish();
        }
    }

}
