/*
 * Gates entry to the app behind a four-digit PIN, with an optional fingerprint unlock. onCreate
 * reads the stored PIN and, when none exists, goes straight to the next screen. Otherwise the ten
 * digit buttons share one listener that builds enteredPin and lights one box per digit. A full
 * match goes through openMainScreen. A mismatch sets inputLocked, and LockDelayTask clears the
 * board later. setupFingerprint decides fingerprintActive, and the lifecycle callbacks and help
 * messages consult that flag. Back and the exit button both leave to the home screen.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import com.zenrelix.call.recorder.callsbox.DebugFlags;

public class PinEntryDialog extends FragmentActivity implements FingerprintHelper.FingerprintCallback{

    Context context;
    TextView titleView;
    TextView pinView0;
    TextView pinView1;
    TextView pinView2;
    TextView pinView3;
    /**
     * The four boxes indexed by digit position, so box i is lit exactly when enteredPin has more
     * than i characters.
     */
    TextView[] pinViews;
    TextView statusView;
    LinearLayout deleteButton;
    LinearLayout exitButton;
    String enteredPin;
    /**
     * Null means no PIN is set, and onCreate then skips the lock screen entirely.
     */
    String storedPin = null;
    final int maxPinLength = 4;
    /**
     * Set after a wrong four-digit entry and cleared only by LockDelayTask.onPostExecute; while it
     * is true the digit and delete buttons ignore presses.
     */
    boolean inputLocked = false;

    /**
     * Stays false unless setupFingerprint found the feature enabled and the helper able to listen;
     * onPause, onResume and onHelpMessage act on fingerprints only when it is true.
     */
    private boolean fingerprintActive = false;

    LinearLayout pinBoxHolder;
    Button button0;
    Button button1;
    Button button2;
    Button button3;
    Button button4;
    Button button5;
    Button button6;
    Button button7;
    Button button8;
    Button button9;

    private class LockDelayTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected String doInBackground(String... params) {
            // Two 800 ms sleeps on a background thread give the wrong-PIN delay. An interrupted
            // sleep is only logged and the loop moves on, so the wait can end early.
            for(int i = 0; i < 2; ++i){
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    Log.e("PinEntryDialog", "Lock key failed", e);
                }
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){
            // onPostExecute runs on the UI thread, so it can touch the views. It turns off all
            // four boxes, empties the entry and unlocks input in one step.
            statusView.setText("");
            pinViews[0].setBackgroundResource(R.drawable.counter_off);
            pinViews[1].setBackgroundResource(R.drawable.counter_off);
            pinViews[2].setBackgroundResource(R.drawable.counter_off);
            pinViews[3].setBackgroundResource(R.drawable.counter_off);
            enteredPin = "";
            inputLocked = false;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Shared by a correct PIN and a successful fingerprint. It records the unlock with
     * PinLockManager, then launches the next screen with the extras that started this activity.
     * Finishing afterwards keeps this screen out of the back stack.
     */
    private void openMainScreen(){
        PinLockManager.markUnlocked();
        PinLockManager.setExpiryPending(true);

        StartActivity.launchNextScreen(this, getIntent().getExtras());
        finish();

    }

    private void exitToHome(){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            // A failure to start the home activity is logged and reported, but finish still runs,
            // so this screen closes either way.
            try {
                context.startActivity(intent);

            } catch (Exception ex) {
                Log.e("PinEntryDialog", "exitApp err", ex);
                CrashReporter.recordException(ex);
            }
            finish();
    }

    /**
     * Set up fingerprint scanner
     */
    private void setupFingerprint(boolean newUnlockAttempt) {
        // Fingerprint support is only attempted on API 23 and later; older devices always use the
        // PIN alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!AppSettings.get(this).isFingerprintEnabled()) {
                fingerprintActive = false;
                return;
            }

            ImageView fingerprintIcon = (ImageView) findViewById(R.id.fingerprint_icon);
            // When the layout has no fingerprint icon, fingerprintActive keeps its previous value,
            // which is false on a fresh activity.
            if (fingerprintIcon != null) {
                if (FingerprintHelper.getInstance().canListen()) {
                    fingerprintActive = true;
                    fingerprintIcon.setImageResource(R.drawable.baseline_fingerprint_white_48);
                    fingerprintIcon.setVisibility(View.VISIBLE);
                    // newUnlockAttempt comes from onCreate and is true only on a fresh creation,
                    // not on recreation from saved state.
                    FingerprintHelper.getInstance().init(fingerprintIcon, newUnlockAttempt, 500, this);
                }
                else {
                    // When the helper cannot listen, the icon is hidden and the setting is
                    // switched off and stored, so later launches skip fingerprint setup at the
                    // first check.
                    fingerprintActive = false;
                    fingerprintIcon.setVisibility(View.GONE);
                    AppSettings.get(this).setFingerprintEnabled(false);
                }
            }
        }
        else {
            fingerprintActive = false;
        }
    }

    @Override
    public void onHelpMessage(CharSequence message, boolean withRetry) {
        // A help message that follows a failed attempt while the fingerprint path is active
        // leaves the app instead of showing the message.
        if (withRetry) {
            if (fingerprintActive) {
                exitToHome();
            }
        }
        else if (fingerprintActive) {
            // Help without a retry is shown as a long toast prefixed with the fingerprint label,
            // and only while the fingerprint path is active.
            Toast.makeText(this, getString(R.string.fingerprint) + ": " + message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthSucceeded() {
        openMainScreen();
    }

    static void onPinCorrect(PinEntryDialog dlg){
        dlg.openMainScreen();
    }

    static void onExitClicked(PinEntryDialog dlg){
        dlg.exitToHome();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        enteredPin = "";

        try {
            setContentView(R.layout.pin_entry_layout);
        }catch (Exception ex){
            Log.e("PinEntryDialog", "onCreate err", ex);
            CrashReporter.recordException(ex);
            finish();
            return;
        }
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        storedPin = PinLockManager.getPin(getApplicationContext());
        // Returning here leaves every view field unassigned, which is fine because the activity is
        // already finishing.
        if(storedPin == null){
            openMainScreen();
            return;
        }

        exitButton = (LinearLayout) findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onExitClicked(PinEntryDialog.this);
            }
        });

         deleteButton = (LinearLayout)findViewById(R.id.buttonDeleteBack);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inputLocked)
                    return;
                // Removing the last digit turns off the box at the new length. For example "123"
                // becomes "12" and box 2 turns off.
                if(enteredPin.length() > 0){
                    enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                    pinViews[enteredPin.length()].setBackgroundResource(R.drawable.counter_off);
                }
            }
        });

        titleView = (TextView)findViewById(R.id.titleBox);

        pinView0 = (TextView) findViewById(R.id.pinBox0);
        pinView1 = (TextView) findViewById(R.id.pinBox1);
        pinView2 = (TextView) findViewById(R.id.pinBox2);
        pinView3 = (TextView) findViewById(R.id.pinBox3);
        pinViews = new TextView[maxPinLength];
        pinViews[0] = pinView0;
        pinViews[1] = pinView1;
        pinViews[2] = pinView2;
        pinViews[3] = pinView3;

        statusView = (TextView)findViewById(R.id.statusMessage);

        View.OnClickListener pinButonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inputLocked)
                    return;

                Button clickedButton = (Button)v;
                // Below four digits the pressed button's text is appended and the box at the new
                // length minus one lights. For example, pressing 3 on "12" gives "123" and lights
                // box 2. Reaching length 4 triggers the comparison with storedPin.
                if(enteredPin.length() < maxPinLength){
                    // append mode
                    enteredPin += clickedButton.getText();
                    if (DebugFlags.DEBUG) {
                        Log.d("PinEntryDialog", "User entered digits=" + enteredPin.length());
                    }
                    pinViews[enteredPin.length() - 1].setBackgroundResource(R.drawable.counter_on);

                    if(enteredPin.length() == maxPinLength){
                        if(enteredPin.equals(storedPin)){
                            //open main screen
                            if (DebugFlags.DEBUG) {
                                Log.d("PinEntryDialog", "Correct PIN");
                            }
                            onPinCorrect(PinEntryDialog.this);
                        }
                        else{
                            // wrong pin entered
                            inputLocked = true;
                            // The listener reads pinBoxHolder only at click time, after onCreate
                            // has assigned it further down.
                            YoYo.with(Techniques.RubberBand)
                                    .duration(250)
                                    .interpolate(new AccelerateInterpolator())
                                    .playOn(pinBoxHolder);
                            if (DebugFlags.DEBUG) {
                                Log.d("PinEntryDialog", "Wrong PIN");
                            }
                            // reset the board after 1.6 seconds
                            new LockDelayTask().execute("");
                        }
                    }
                }
                else{ //PIN entry full
                    // reset and enter new pin
                    pinViews[0].setBackgroundResource(R.drawable.counter_off);
                    pinViews[1].setBackgroundResource(R.drawable.counter_off);
                    pinViews[2].setBackgroundResource(R.drawable.counter_off);
                    pinViews[3].setBackgroundResource(R.drawable.counter_off);
                    enteredPin = "";
                    statusView.setText("");
                    // The pressed digit starts a fresh entry, so only box 0 ends up lit.
                    enteredPin = enteredPin + clickedButton.getText();
                    if (DebugFlags.DEBUG) {
                        Log.d("PinEntryDialog", "User entered digits=" + enteredPin.length());
                    }
                    pinViews[enteredPin.length() - 1].setBackgroundResource(R.drawable.counter_on);
                }
            }
        };

        button0 = (Button)findViewById(R.id.button0);
        button0.setOnClickListener(pinButonClickListener);
        button1 = (Button)findViewById(R.id.button1);
        button1.setOnClickListener(pinButonClickListener);
        button2 = (Button)findViewById(R.id.button2);
        button2.setOnClickListener(pinButonClickListener);
        button3 = (Button)findViewById(R.id.button3);
        button3.setOnClickListener(pinButonClickListener);
        button4 = (Button)findViewById(R.id.button4);
        button4.setOnClickListener(pinButonClickListener);
        button5 = (Button)findViewById(R.id.button5);
        button5.setOnClickListener(pinButonClickListener);
        button6 = (Button)findViewById(R.id.button6);
        button6.setOnClickListener(pinButonClickListener);
        button7 = (Button)findViewById(R.id.button7);
        button7.setOnClickListener(pinButonClickListener);
        button8 = (Button)findViewById(R.id.button8);
        button8.setOnClickListener(pinButonClickListener);
        button9 = (Button)findViewById(R.id.button9);
        button9.setOnClickListener(pinButonClickListener);

        pinBoxHolder = (LinearLayout) findViewById(R.id.pinbox_holder);
        deleteButton = (LinearLayout) findViewById(R.id.buttonDeleteBack);

        // A null savedInstanceState marks a fresh launch rather than a recreation, and is passed
        // on as a new unlock attempt.
        setupFingerprint(savedInstanceState == null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the previous activity; it leaves to the home screen the same way
        // the exit button does.
        exitToHome();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fingerprintActive) {
                // Listening is stopped while the screen is not in front and restarted in onResume,
                // but only when setupFingerprint activated it.
                FingerprintHelper.getInstance().stopListening();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fingerprintActive) {
                FingerprintHelper.getInstance().startListening();
            }
        }
    }
}
