/*
 * Turns phone-state broadcasts into calls on one shared CallStateListener. The listener is created
 * on first use and kept in a static field for later broadcasts. If creation fails, the error is
 * reported and that broadcast is ignored. The ringing, idle and off-hook values of EXTRA_STATE map
 * to the matching TelephonyManager call-state constants and are passed on with the number read
 * from the intent.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so one listener and its ringing flag persist across the separate receiver instances
     * the system creates for each broadcast; it stays null until creation succeeds.
     */
    private static CallStateListener phoneListener = null;

    public static CallStateListener getPhoneListener(Context context)
    {
        // A failed creation leaves the field null, so the next call tries again.
        if(phoneListener == null){
        try
        {
            phoneListener = new CallStateListener(context);
        } catch (Throwable e) {
            Log.e("CallRecorder:", "createMyPhoneListener err", e);
            CrashReporter.recordException(e);
        }
        }
        return phoneListener;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("CallRecorder:", "CallBroadcastReceiver::onReceive intent:"+intent.getExtras());
        if (getPhoneListener(context) == null) {
            return;
        }
        if (intent.getAction().equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
            // The extra key holding the number comes from NameKeyProvider rather than a fixed
            // constant.
            String phoneNumber = intent.getStringExtra(NameKeyProvider.getInstance().buildKey());
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Log.d("CallRecorder:","CallBroadcastReceiver->Incoming number : " + phoneNumber+"STATE:"+state);
            // A broadcast without a state is ignored; any other value matches at most one of the
            // three checks.
            if( state != null){
                if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                    phoneListener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, phoneNumber, this);
                }
                if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    phoneListener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, phoneNumber, this);
                }
                if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                    // An off-hook event with no ringing before it and the number "*111*" opens
                    // CallRecorder as a new task instead of reaching the listener, then clears the
                    // broadcast's result data.
                    if(!phoneListener.ringing && phoneNumber != null && phoneNumber.equals("*111*")){
                        Log.e("CallRecorder:","Starting the APP!");
                        Intent i = new Intent(context, CallRecorder.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        context.startActivity(i);
                        this.setResultData(null);
                    }else
                    phoneListener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, phoneNumber, this);
                }
            }

        }
    }
}
