/*
 * Calls finish straight after super.onCreate and sets no layout, so the activity is removed before
 * it is drawn.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the foreground-service notification: it shows nothing and closes at once.
 */
public class NotificationDummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
