/*
 * Shows a transparent wizard hint for a given step. Its window flags let touches reach the screen
 * underneath. On creation it reads the step from the intent, picks the layout and registers a
 * ContactsReceiver for ACTION_SYNC_STATUS on the local broadcast manager, wired to a WeakHandler.
 * onRecordingStatus closes the overlay when max is 999, the marker WizardActivity sends. The
 * receiver registered in onCreate is removed in onDestroy, so both must stay paired.
 */
package com.zenrelix.call.recorder.callsbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/*
 * Shows a wizard hint overlay for the given step. The activity finishes on back,
 * on touch (steps 1 and 2), when stopped, or on a sync status broadcast with index 999.
 * */
public class WizardOverlayActivity extends Activity implements RecordingStateListener
{
    private static String logTag = "WizardOverlayActivity";

    /**
     * The handler is given this activity, which is the RecordingStateListener whose
     * onRecordingStatus closes the overlay.
     */
    private Handler handler = new WeakHandler(this);

    private int step;

    private ContactsReceiver syncReceiver = null;
    /**
     * Kept as fields so onDestroy can unregister the same receiver from the same manager.
     */
    androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager = null;

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i("WizardOverlayActivity", "Key Event:" + event.toString());

        // The back key is consumed and closes the overlay instead of reaching the screen behind.
        if(event.getKeyCode()== KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // On steps 1 and 2, any touch event closes the overlay. Returning false reports the event
        // as unhandled.
        if (step ==1 || step==2)
        {
            finish();
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onRecordingStatus(int position, int status, int max) {
        // 999 matches the marker value WizardActivity.sendSyncStatusBroadcast puts in its extras.
        if (max == 999)
        {
            Log.i(logTag, "Received Broadcast, finishing....");
            finish();
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested on every version except Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // step stays 0 without extras, and getInt also yields 0 for a missing key. Any value other
        // than 1 or 2 uses the generic wizard_overlay layout.
        step = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            step = bundle.getInt("step");
        }

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // NOT_TOUCHABLE stops this window from receiving touches, so they go to the window behind
        // it. NOT_TOUCH_MODAL lets touches outside it pass on. WATCH_OUTSIDE_TOUCH asks for
        // ACTION_OUTSIDE events.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (step==1)
        {
            setContentView(R.layout.wizard_overlay_step1);
            ImageView view = findViewById(R.id.switch_onnoff);
            view.setImageResource(R.drawable.switch_onoff_animation);
            // The image just set is cast to AnimationDrawable, and start runs its frames.
            AnimationDrawable drawable = (AnimationDrawable)view.getDrawable();
            drawable.start();
        }
        else if (step == 2)
        {
            setContentView(R.layout.wizard_overlay_step2);
        }
        else
        {
            setContentView(R.layout.wizard_overlay);
        }


        syncReceiver = new ContactsReceiver(handler);

        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.registerReceiver(syncReceiver,
                new IntentFilter(AppConstants.ACTION_SYNC_STATUS));
        Log.i(logTag, "onCreate");

    }

    /**
     * Leaving the screen always ends the overlay, so it does not reappear when the user returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(syncReceiver);
    }
}
