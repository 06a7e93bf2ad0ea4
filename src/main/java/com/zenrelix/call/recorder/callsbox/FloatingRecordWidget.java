/*
 * Shows a draggable overlay button during a call that starts or stops recording through the phone
 * listener from CallBroadcastReceiver. showWidget inflates the layout on a background thread
 * through createWidgetView. Back on the main thread, it picks a window type by API level, places
 * the view at the saved or default position and adds it to the window manager. The touch listener
 * moves the window while dragging and writes the final position to AppSettings when the finger
 * lifts. All of these steps share widgetLayout, layoutParams and windowManager, and removeWidget
 * detaches the current view.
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

public class FloatingRecordWidget {
    /**
     * Created on first use by getInstance; every caller shares this one widget.
     */
    private static FloatingRecordWidget instance;
    /**
     * The currently inflated overlay, or null when none is attached or removal succeeded.
     */
    RelativeLayout widgetLayout;
    WindowManager.LayoutParams layoutParams;

    private WindowManager windowManager;
    private ImageButton recordButton;
    /**
     * Last dragged position. It is nonzero only after a move, and ACTION_UP saves it and then
     * resets both values to 0.
     */
    private int lastX = 0;
    private int lastY = 0;

    public static FloatingRecordWidget getInstance() {
        if (instance == null) {
            instance = new FloatingRecordWidget();
        }

        return instance;
    }

    /**
     * Builds the view in doInBackground and attaches it in onPostExecute on the main thread.
     * pendingResult is finished in the finally block whether or not building worked, so the
     * broadcast ends before the window is added. A call that ended meanwhile gets no widget.
     */
    public void showWidget(Context context, BroadcastReceiver.PendingResult pendingResult) {
        AsyncTask<String, Integer, View> asyncTask = new AsyncTask<String, Integer, View>() {

            @Override
            protected View doInBackground(String... params) {
                try {
                    return createWidgetView(context);
                }
                finally {
                    if( pendingResult != null){
                        pendingResult.finish();
                    }
                }
            }
            @Override
            protected void onPostExecute(View v) {
                // A null view means createWidgetView caught an exception, so nothing is attached.
                if(v != null && CallStateListener.inCall) {
                    try {
                        int widgetType;
                        // API 26 and later use TYPE_APPLICATION_OVERLAY, API 25 uses TYPE_PHONE,
                        // and older levels use TYPE_TOAST.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            widgetType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                            widgetType = WindowManager.LayoutParams.TYPE_PHONE;
                        } else {
                            widgetType = WindowManager.LayoutParams.TYPE_TOAST;
                        }
                        // FLAG_NOT_FOCUSABLE lets key input keep going to the window underneath,
                        // and TRANSLUCENT lets the layout's transparent areas show through.
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                widgetType,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);

                        int widgetLastX = AppSettings.getInstance().getWidgetX();
                        int widgetLastY = AppSettings.getInstance().getWidgetY();
                        // Only X decides whether a saved position exists, so a saved Y paired with
                        // an X of 0 falls back to the default of 200, 400.
                        if (widgetLastX != 0) { // use previously set location
                            layoutParams.gravity = Gravity.NO_GRAVITY;
                            layoutParams.x = widgetLastX;
                            layoutParams.y = widgetLastY;
                        } else {
                            layoutParams.gravity = Gravity.NO_GRAVITY;
                            layoutParams.x = 200;
                            layoutParams.y = 400;
                        }
                        // Uses the windowManager and widgetLayout that createWidgetView set on the
                        // worker thread.
                        windowManager.addView(widgetLayout, layoutParams);
                    } catch (Exception e) {
                        // A failing addView is reported and leaves the widget unattached, while
                        // widgetLayout still holds the view.
                        CrashReporter.recordException(e);
                    }
                }
            }
        };

        asyncTask.execute();
    }

    private View createWidgetView(Context context) {
        try {
            // An existing view is detached before the fields are replaced, so the old overlay is
            // not left on screen without a reference.
            if (widgetLayout != null) {
                removeWidget();
            }
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            widgetLayout = (RelativeLayout) View.inflate(context, R.layout.rec_widget, null);

            recordButton = widgetLayout.findViewById(R.id.widgetbutton);
            recordButton.setOnClickListener(recordClickListener);
            // The icon starts as stop when recording is already running, so the button matches the
            // recorder's state.
            if (CallBroadcastReceiver.getPhoneListener(context) != null &&
                    CallBroadcastReceiver.getPhoneListener(context).recordingStarted) {
                recordButton.setImageResource(R.drawable.stop);
            } else {
                recordButton.setImageResource(R.drawable.rec_button);
            }

            widgetLayout.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float touchX;
                private float touchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:    // Get current widget position
                            // The window and finger positions are captured at touch down, so each
                            // move is measured from the start of the drag rather than added step
                            // by step.
                            initialX = layoutParams.x;
                            initialY = layoutParams.y;
                            touchX = event.getRawX();
                            touchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:      // Save widget coordinates
                            // Saves only after a move. A tap without dragging leaves lastX and
                            // lastY at 0 and writes nothing.
                            if (lastX != 0 || lastY != 0) {
                                AppSettings.getInstance().setWidgetX(lastX);
                                AppSettings.getInstance().setWidgetY(lastY);
                                lastX = 0;
                                lastY = 0;
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:  // Move widget
                            // Example: a window at x=200, touched at raw x=500 and dragged to raw
                            // x=530, moves to x=230.
                            layoutParams.x = initialX + (int) (event.getRawX() - touchX);
                            layoutParams.y = initialY + (int) (event.getRawY() - touchY);
                            try {
                                // updateViewLayout throws if the view is not attached. The error
                                // is printed and the drag keeps tracking.
                                windowManager.updateViewLayout(widgetLayout, layoutParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            lastX = layoutParams.x;
                            lastY = layoutParams.y;

                            return true;
                        default:
                            return false;
                    }
                }
            });
            return widgetLayout;
        }
        catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
        // A null result tells onPostExecute to skip attaching.
        return null;
    }

    public void removeWidget() {
        if (widgetLayout != null) {
            try {
                // widgetLayout is cleared only when removeView succeeds. If removeView throws, the
                // field keeps the view.
                windowManager.removeView(widgetLayout);
                widgetLayout = null;
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Shared by every inflated button. It toggles recording and updates recordButton, which is the
     * button of the most recently inflated layout.
     */
    View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            try {
                Context context = v.getContext();
                // Without a phone listener the click does nothing. The icon is flipped after the
                // recording call, so a call that throws leaves it as it was.
                if (CallBroadcastReceiver.getPhoneListener(context) != null) {
                    if (CallBroadcastReceiver.getPhoneListener(context).recordingStarted) { // stop recording
                        CallBroadcastReceiver.getPhoneListener(context).stopRecording();
                        recordButton.setImageResource(R.drawable.rec_button);
                    } else { // start recording
                        CallBroadcastReceiver.getPhoneListener(context).startRecording();
                        recordButton.setImageResource(R.drawable.stop);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
