/*
 * Shows a draggable floating button over other apps that starts or stops call recording. show()
 * builds the view in an AsyncTask background step, then adds it to the window manager in
 * onPostExecute at a saved or default position. Dragging moves the window, and releasing saves the
 * final position to AppSettings. Tapping asks the phone listener to start or stop recording and
 * swaps the icon, and updateToggleIcon re-syncs the icon from CallStateListener.recordingStarted.
 * The fields headLayout, windowManager and layoutParams are shared by these steps, so the view has
 * to be added before a drag can update it.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class ChatHeadService {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ChatHeadService instance;
    /**
     * The overlay root currently attached or about to be attached. It is set to null only after
     * removeView succeeds.
     */
    RelativeLayout headLayout;
    private WindowManager windowManager;
    /**
     * Built in onPostExecute and then changed in place by the touch listener during drags.
     */
    WindowManager.LayoutParams layoutParams;
    private ImageButton toggleButton;
    /**
     * Together with lastY, holds the position reached by the latest drag. (0, 0) means there is
     * nothing to save when the finger is released.
     */
    private int lastX = 0;
    private int lastY = 0;

    public static ChatHeadService getInstance() {

        if (instance == null) {
            instance = new ChatHeadService();
        }

        return instance;
    }

        /**
         * pendingResult is finished in the background step's finally block, so it is finished
         * whether or not inflation succeeded, and before the view is added. When createHeadView
         * returns null, nothing is added.
         */
        public void show(final Context context, final BroadcastReceiver.PendingResult pendingResult)
        {

            AsyncTask<String, Integer, View> newShowTask =    new AsyncTask<String, Integer, View>() {
                @Override
                protected View doInBackground(String... params) {
                    try {
                        return createHeadView(context);
                    } finally {
                        if (pendingResult!= null) {
                            pendingResult.finish();
                        }
                    }
                }

                @Override protected void onPostExecute(View result) {
                    if (result != null) {
                        try {
                            int layoutType;
                            // API 26 and above use the overlay type, API 25 uses TYPE_PHONE, and
                            // anything lower uses TYPE_TOAST.
                            if (Build.VERSION.SDK_INT >= 26) {
                                layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            } else if (Build.VERSION.SDK_INT == 25) {
                                layoutType = WindowManager.LayoutParams.TYPE_PHONE;
                            } else {
                                layoutType = WindowManager.LayoutParams.TYPE_TOAST;
                            }
                            layoutParams = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    layoutType,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT);

                            int initialX;
                            int initialY = 0;
                            initialX = AppSettings.getInstance().getChatHeadX();
                            initialY = AppSettings.getInstance().getChatHeadY();
                            // use the saved position if there is one
                            if (initialX != 0) {
                                layoutParams.gravity = Gravity.NO_GRAVITY;
                                layoutParams.x = initialX;
                                layoutParams.y = initialY;
                            } else {
                                layoutParams.gravity = Gravity.NO_GRAVITY;
                                layoutParams.x = 200;
                                layoutParams.y = 400;
                            }

                            // headLayout is the same view that createHeadView returned as result.
                            windowManager.addView(headLayout, layoutParams);
                        } catch (Exception e) {
                            CrashReporter.recordException(e);
                        }
                    }
                }
            };
            newShowTask.execute();
        }

    /**
     * Any earlier overlay is removed first, and then a fresh one is inflated and wired up. On any
     * exception, the error is recorded and null is returned, so show() adds nothing.
     */
    private View createHeadView(final Context context) {
        try {
            if (headLayout != null) {
                removeHeadView();
            }

            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            headLayout = (RelativeLayout) View.inflate(context, R.layout.chat_head_layout, null);

            final View headViewForLogo = headLayout;
            toggleButton = headViewForLogo.findViewById(R.id.toggle);
            toggleButton.setOnClickListener(clickListener);

            // The start icon is shown only while a phone listener exists and recording has
            // started. Otherwise the stop icon is shown.
            if (CallBroadcastReceiver.getPhoneListener(context) != null) {
                CallBroadcastReceiver.getPhoneListener(context);
                if (CallStateListener.recordingStarted) {
                    toggleButton.setImageResource(R.drawable.ic_chat_head_start);
                } else {
                    toggleButton.setImageResource(R.drawable.ic_chat_head_stop);
                }
            } else {
                toggleButton.setImageResource(R.drawable.ic_chat_head_stop);
            }

            // ACTION_DOWN records the window origin and the raw touch point, and each MOVE applies
            // the finger's offset to that origin. For example, x 200 with a touch at raw 300 that
            // moves to 350 gives x 250.
            headViewForLogo.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            initialX = layoutParams.x;
                            initialY = layoutParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:

                            // A tap with no move leaves lastX and lastY at 0, so nothing is saved.
                            // The reset keeps a later tap from saving the previous drag again.
                            if (lastX != 0 || lastY != 0) {
                                AppSettings.getInstance().setChatHeadX(lastX);
                                AppSettings.getInstance().setChatHeadY(lastY);
                                lastX = 0;
                                lastY = 0;
                            }

                            return true;
                        case MotionEvent.ACTION_MOVE:

                            layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);


                            try {
                                // Change the position of headview with the new x,y value
                                windowManager.updateViewLayout(headLayout, layoutParams);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            lastX = layoutParams.x;
                            lastY = layoutParams.y;

                            return true;
                    }
                    // Any other action is left unhandled.
                    return false;
                }
            });

            return headLayout;
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
        return null;
    }

    /**
     * When removeView throws, the exception is swallowed and headLayout keeps its reference.
     */
    public void removeHeadView() {

        // Remove head View if it exists
        if (headLayout != null) {
            try {
                windowManager.removeView(headLayout);
                headLayout = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Works on the singleton's button, not on this object's. If the head was never shown, the
     * button is null, and the resulting exception is recorded.
     */
    public void updateToggleIcon(Context context) {
        if (instance != null) {
            try {
                if (CallBroadcastReceiver.getPhoneListener(context) != null) {
                    CallBroadcastReceiver.getPhoneListener(context);
                    if (CallStateListener.recordingStarted) {
                        instance.toggleButton.setImageResource(R.drawable.ic_chat_head_start);
                    } else {
                        instance.toggleButton.setImageResource(R.drawable.ic_chat_head_stop);
                    }
                } else {
                    instance.toggleButton.setImageResource(R.drawable.ic_chat_head_stop);
                }
            } catch (Exception ex) {
                CrashReporter.recordException(ex);
            }
        }
    }

    /**
     * Attached to the toggle button in createHeadView. It reads the recording state, calls the
     * opposite action, and then sets the matching icon.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            v.getId();

            // Toggle button click
            try {
                Context context = v.getContext();
                // Does nothing when there is no recording manager. The icon is switched after the
                // recording call, so a call that throws leaves it as it was.
                if (CallBroadcastReceiver.getPhoneListener(context) != null) {
                    CallBroadcastReceiver.getPhoneListener(context);
                    if (CallStateListener.recordingStarted) {
                        CallBroadcastReceiver.getPhoneListener(context).stopRecording();
                        toggleButton.setImageResource(R.drawable.ic_chat_head_stop);
                    } else {
                        CallBroadcastReceiver.getPhoneListener(context).startRecording();
                        toggleButton.setImageResource(R.drawable.ic_chat_head_start);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

}
