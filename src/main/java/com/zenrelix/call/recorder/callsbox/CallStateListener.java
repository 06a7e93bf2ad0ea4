/*
 * Tracks phone call state changes and drives call recording from them. onCallStateChanged handles
 * three states. Off-hook marks the call active, starts shake detection, and then either starts
 * recording (auto-record on and the number passes the allowance check) or shows the record widget.
 * Idle sets up the after-call view, removes shake detection, hides the widget and stops recording.
 * The static fields currentRecording, callerNumber, inCall and recordingStarted are shared by all
 * instances, while the instance flags idleHandled, ringing and shakeRecording absorb repeated
 * state events. startRecording chooses how to start the record service by API level, and
 * stopRecording undoes that start.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calldorado.Calldorado;

public class CallStateListener implements ShakeDetector.ShakeListener {

	/**
	 * Created by startRecording, given its duration at idle and passed to the after-call view,
	 * then reset to null.
	 */
	public static RecordingInfo currentRecording = null;
	private long callStartTime;
	
	/**
	 * Static guard so startRecording acts once per call and stopRecording acts only after a start;
	 * shared by every instance.
	 */
	static boolean recordingStarted = false;

	/**
	 * Set from the ringing or off-hook number only when that number is non-null, so a number seen
	 * at ringing survives an off-hook event that carries null; cleared at idle.
	 */
	public static String callerNumber = null;
	/**
	 * True from the first off-hook until idle; while set, repeated off-hook events return early,
	 * and onShake ignores shakes when it is false.
	 */
	public static boolean inCall = false;
	private ShakeDetector shakeDetector = null;
	/**
	 * Set by a ringing event and cleared at idle; startRecording uses it to tag the call "inc"
	 * instead of "out".
	 */
	public boolean ringing = false;
	private Context context;
	/**
	 * Lets the idle branch run only once; ringing and off-hook reset it so the next idle is
	 * processed.
	 */
	boolean idleHandled = false;
	/**
	 * Set after the first in-call shake so later shakes do not call startRecording again; cleared
	 * at idle.
	 */
	boolean shakeRecording = false;
	/**
	 * Read from PREF_SHAKE_TO_RECORD at each off-hook; onShake does nothing while it is false.
	 */
	boolean shakeEnabled;
	SharedPreferences prefs;
	private CallAllowanceChecker callFilter = null;
	
	public CallStateListener(Context context) {
		Log.e("MyPhoneListener", "MyPhoneListener constructor");
		this.context = context;
		this.callFilter = new CallAllowanceChecker(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The allowance checker makes the decision; the two branches differ only in what they log.
	 */
	private boolean shouldRecord(String callerPhone) {
		if (!callFilter.isCallAllowed(callerPhone)) {
			Log.w("MyPhoneListener", "RecordService::onStartCommand RESOLVER SAD FALSE, not recording");
			return false;
		}

        Log.w("MyPhoneListener", "RecordService::onStartCommand RESOLVER SAD TRUE, starting recording");
		return true;
	}

	/**
	 * Widget errors are printed and swallowed so the idle teardown still reaches stopRecording.
	 */
	private void hideWidget() {
		try {
			RecordWidget.getInstance().hideWidget();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When the preference is on, builds a detector with the app's shake threshold and registers it
	 * on the accelerometer, keeping it in shakeDetector so the idle branch can unregister it.
	 */
	private void startShakeDetection() {
		try {
			shakeEnabled = prefs.getBoolean("PREF_SHAKE_TO_RECORD", false);
			if (shakeEnabled) {
				Log.w("MyPhoneListener", "Shake to Record Enabled, starting detection!!!");
				shakeDetector = new ShakeDetector(this);
				shakeDetector.setThreshold(AppSettings.getInstance().getShakeThreshold());
				SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
				shakeDetector.register(sensorManager);
			} else {
				Log.w("MyPhoneListener", "Shake to Record Disabled, detection not active!!!");
			}
		}
		catch (Exception e) {
			Log.e("MyPhoneListener", "", e);
		}
	}

	/**
	 * goAsync keeps the broadcast pending beyond onReceive, and that pending result is handed to
	 * the widget.
	 */
	private void showWidget(CallBroadcastReceiver receiver) {
		if (AppSettings.getInstance().isRecordWidgetEnabled()) {
			Log.w("MyPhoneListener", "Showing Widget!");
			BroadcastReceiver.PendingResult result = receiver.goAsync();
			RecordWidget.getInstance().showWidget(context, result);
		}		
	}

	/**
	 * Starts a recording only during a call with shake enabled; shakeRecording is set even when
	 * startRecording throws, so further shakes do not retry a failed start.
	 */
	@Override
	public void onShake() {
		Log.i("MyPhoneListener", "Shake detected!!!");
		if (!inCall) {
			Log.e("MyPhoneListener", "hearShake received while not in call!");
			return;
		}

		if (!shakeEnabled) {
			Log.e("MyPhoneListener", "hearShake received but shake disabled!");
			return;
		}

		try {
			if (!shakeRecording) {
				Log.i("MyPhoneListener", "Shake detected starting service!");
				startRecording();
			} else {
				Log.i("MyPhoneListener", "Shake detected but already recording!");
			}
		}
		catch (Exception e) {
			Log.e("MyPhoneListener", "", e);
		}
		shakeRecording = true;
	}

	@Override
	public void onShakeStop() {

	}

	/**
	 * This method is responsible for starting the recording, and showWidget 
	 * calls.
	 */
	public void onCallStateChanged(int state, String incomingNumber, CallBroadcastReceiver receiver) {
		try {

			Log.i("MyPhoneListener", "MyPhoneListener::onCallStateChanged state:" + state + " incomingNumber:" + incomingNumber);

			switch (state) {
				// The after-call view is chosen before currentRecording is cleared, because the
				// view receives it. When no off-hook was seen (the call only rang), the view gets
				// null with the flag true and the method returns before stopRecording.
				case TelephonyManager.CALL_STATE_IDLE:
					Log.e("MyPhoneListener", "CALL_STATE_IDLE, stoping recording");
					if (idleHandled) {
						Log.e("MyPhoneListener", "CALL_STATE_IDLE, ALREADY CALLED");
						return;
					}
					idleHandled = true;
					ringing = false;
					callerNumber = null;

					try {
						Calldorado.setAftercallColors(context, context.getResources().getColor(R.color.white),
								context.getResources().getColor(R.color.after_call_green),
								context.getResources().getColor(R.color.after_call_green));
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!inCall) {
						Log.d("MyPhoneListener", "CALL_STATE_IDLE, NOT IN CALL");
						currentRecording = null;
						Calldorado.setAftercallCustomView(context, new AftercallCustomView(context, null, true));
						return;
					}

					if (currentRecording != null) {
						// The after-call view gets the record returned by withDuration, not the
						// bare one created in startRecording.
						currentRecording = RecordingFileManager.withDuration(currentRecording);
						Calldorado.setAftercallCustomView(context, new AftercallCustomView(context, currentRecording, false));
					}
					else {
						// With no recording, the no-recording-mode setting decides the third
						// constructor argument.
						if (!AppSettings.getInstance().isAftercallNoRecordingMode()) {
							Calldorado.setAftercallCustomView(context, new AftercallCustomView(context, null, false));
						}
						else {
							Calldorado.setAftercallCustomView(context, new AftercallCustomView(context, null, true));
						}
					}

					// Teardown order: call state is cleared, the detector is unregistered and
					// dropped so the next off-hook builds a fresh one, the widget is hidden, then
					// the recording is stopped.
					currentRecording = null;
					inCall = false;
					if (shakeDetector != null) {
						shakeDetector.unregister();
						shakeDetector = null;
					}
					shakeRecording = false;
					hideWidget();
					stopRecording();
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.d("MyPhoneListener", "CALL_STATE_RINGING, incoming number:" + incomingNumber);
					ringing = true;
					idleHandled = false;
					// A null number at ringing leaves any earlier callerNumber in place.
					if (incomingNumber != null) {
						callerNumber = incomingNumber;
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					idleHandled = false;
					// A second off-hook during the same call returns here, so shake detection and
					// recording start only once per call; idleHandled is still reset first.
					if (inCall) {
						Log.e("MyPhoneListener", "CALL_STATE_OFFHOOK, ALREADY CALLED");
						return;
					}
					inCall = true;
					if (incomingNumber != null) {
						callerNumber = incomingNumber;
					}
					Log.d("MyPhoneListener", "CALL_STATE_OFFHOOK starting recording, phone:" + callerNumber);
					startShakeDetection();
					callStartTime = System.currentTimeMillis();

					// Auto-recording needs both the setting and the allowance check; when either
					// fails, the record widget is shown instead.
					if (AppSettings.getInstance().isAutoRecordEnabled() && shouldRecord(getCallerNumber())) {
						startRecording();
					}
					else {
						showWidget(receiver);
					}
					break;
			}
		}
		catch (Exception e) {
			Log.e("MyPhoneListener", "", e);
		}
	}

	/**
	 * recordingStarted is set before the start is tried, so a start that throws still counts as
	 * started until stopRecording. The new RecordingInfo gets the same type and phone that go into
	 * the service intent.
	 */
	public void startRecording() {
		if (recordingStarted) {
			Log.i("MyPhoneListener", "Recording Already started, skipping...");
			return;
		}

		recordingStarted = true;
		currentRecording = new RecordingInfo();

        try {
            Intent serviceIntent = new Intent(context, RecordService.class);

            // The two branches differ only in the type. Example: a call whose ringing state came
            // before off-hook is tagged "inc"; a call with no ringing state is tagged "out".
            if (!ringing) {
            	serviceIntent.putExtra("phonenumber", getCallerNumber());
                serviceIntent.putExtra("calltype", "out");
                currentRecording.type = "out";
                currentRecording.phone = callerNumber;
                Log.d("MyPhoneListener", "call type:out, usind dialed phone from buffer:" + callerNumber);
            } else if (ringing) {
            	serviceIntent.putExtra("phonenumber", getCallerNumber());
                serviceIntent.putExtra("calltype", "inc");
                currentRecording.type = "inc";
                currentRecording.phone = callerNumber;
                Log.d("MyPhoneListener", "call type:inc, usind incoming phone from buffer:" + callerNumber);
            }


			// Start path by API level: below 26 (O) the service is started directly, 26 to 30 goes
			// through RecordService.bindAndStart, and 31 or higher forwards the intent to
			// CallerIdService.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				ComponentName cn = context.startService(serviceIntent);
				if (cn == null) {
					Log.e("MyPhoneListener", "startService for RecordService returned null ComponentName");
				} else {
					Log.i("MyPhoneListener", "startService returned " + cn.flattenToString());
				}
			} else if (Build.VERSION.SDK_INT < 31){
				RecordService.bindAndStart(context, serviceIntent);
			} else {
				CallerIdService.forwardCallIntent(context, serviceIntent);
			}
		}
		catch (Exception e) {
			Log.e("MyPhoneListener", "", e);
		}
	}

	/**
	 * Acts only after a start: clears the flag, stops RecordService, and on API 31 or higher also
	 * cancels the recording work and tells CallerIdService to stop, matching the start path.
	 */
	public void stopRecording() {
		if (recordingStarted) {
			recordingStarted = false;
			Intent serviceIntent = new Intent(context, RecordService.class);
			context.stopService(serviceIntent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				RecordingWork.cancelRecording(context);
				CallerIdService.stopRecording();
			}
		}
	}

	private String getCallerNumber() {
		return callerNumber;
	}
}
