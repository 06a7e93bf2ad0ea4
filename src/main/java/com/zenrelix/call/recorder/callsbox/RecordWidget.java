/*
 * Shows a draggable floating record button over other apps during a call, kept as one shared
 * instance. showWidget inflates the view on a background thread via createWidgetView, then on the
 * UI thread adds it to the WindowManager only if a call is still active, at the stored position or
 * a default one. The touch listener moves the window while dragging and stores the last position
 * on release. The click listener starts or stops recording through the phone listener and swaps
 * the icon. widgetLayout, windowManager and layoutParams are shared across these steps; hideWidget
 * removes the view.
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

public class RecordWidget
{
    RelativeLayout widgetLayout;
    private ImageButton recordButton;
    /**
     * Created in showWidget's onPostExecute and changed by the drag handler; null until the first
     * widget is added.
     */
    WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    // remember the very last X and Y
    private int lastX=0, lastY=0;

    private static RecordWidget instance = null;

    /**
     * The icon is switched after start or stop returns, so it keeps the old state if that call
     * throws; exceptions are only printed.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int id = view.getId();
            try {
                Context context = view.getContext();
                // Without a phone listener the click does nothing; otherwise
                // CallStateListener.recordingStarted decides whether this press stops or starts
                // recording.
                if(CallBroadcastReceiver.getPhoneListener(context)!=null){
                    CallBroadcastReceiver.getPhoneListener(context);
                    if (CallStateListener.recordingStarted)
                    {
                        CallBroadcastReceiver.getPhoneListener(context).stopRecording();
                        recordButton.setImageResource(R.drawable.rec_button);
                    }
                    else
                    {
                        CallBroadcastReceiver.getPhoneListener(context).startRecording();
                        recordButton.setImageResource(R.drawable.stop);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Builds a fresh widget view, first removing any widget still shown so only one exists. It
     * sets the initial icon from CallStateListener.recordingStarted, using the record icon when
     * there is no phone listener, and attaches the click and drag handlers. It returns null after
     * reporting any exception, in which case showWidget adds nothing.
     */
    private View createWidgetView(Context context)
    {
        try
        {
            if (widgetLayout != null)
            {
                hideWidget();
            }
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            widgetLayout = (RelativeLayout) View.inflate(context, R.layout.rec_widget, null);
            recordButton = widgetLayout.findViewById(R.id.widgetbutton);
            recordButton.setOnClickListener(buttonClickListener);


            if(CallBroadcastReceiver.getPhoneListener(context)!=null){
                CallBroadcastReceiver.getPhoneListener(context);
                if (CallStateListener.recordingStarted)
                {
                    recordButton.setImageResource(R.drawable.stop);
                }
                else
                {
                    recordButton.setImageResource(R.drawable.rec_button);
                }
            }
            else
            {
                recordButton.setImageResource(R.drawable.rec_button);
            }


            widgetLayout.setOnTouchListener(new View.OnTouchListener() {

                private int initialX, initialY;
                private float initialTouchX, initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Dragging uses raw screen coordinates because the view itself moves;
                    // coordinates relative to the view would shift under the finger.
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // remember the initial position.
                            initialX = layoutParams.x;
                            initialY = layoutParams.y;

                            // get the touch location
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // Only a drag that moved the window since the last save writes to
                            // AppSettings; a tap without movement leaves lastX and lastY at 0 and
                            // saves nothing.
                            if (lastX != 0 || lastY != 0)
                            {
                                AppSettings.getInstance().setWidgetLastX(lastX);
                                AppSettings.getInstance().setWidgetLastY(lastY);
                                // reset so we can save again
                                lastX = 0;
                                lastY = 0;
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // The finger's offset from where it went down is added to the window's
                            // start position. For example, a window at x 200 with the touch moving
                            // from 500 to 530 ends at x 230.
                            int Xdiff = (int) (event.getRawX() - initialTouchX);
                            int Ydiff = (int) (event.getRawY() - initialTouchY);

                            // Calculate the X and Y coordinates of the view.
                            layoutParams.x = initialX + Xdiff;
                            layoutParams.y = initialY + Ydiff;

                            // Update the layout with new X & Y coordinates
                            try
                            {
                                // A failed layout update is only printed; the new coordinates are
                                // still recorded for saving.
                                windowManager.updateViewLayout(widgetLayout, layoutParams);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            lastX = layoutParams.x;
                            lastY = layoutParams.y;
                            return true;
                    }
                    return false;
                }
            });

            return widgetLayout;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }

        return null;
    }

    /**
     * Creates the single instance on the first call and returns the same object afterwards, so
     * widget state carries over between calls.
     */
    public static RecordWidget getInstance()
    {
        if (instance == null)
        {
            instance = new RecordWidget();
        }
        return instance;
    }

    /**
     * pendingResult is finished in the finally block whether view creation succeeds or throws,
     * before the view is added in onPostExecute. A call that ended meanwhile gets no widget.
     */
    public void showWidget(final Context context, final BroadcastReceiver.PendingResult pendingResult)
    {
        new AsyncTask<String, Integer, View>() {
            @Override
            protected View doInBackground(String... params) {

                try
                {
                    return createWidgetView(context);
                }
                finally
                {
                    if (pendingResult != null)
                    {
                        pendingResult.finish();
                    }
                }

            }

            @Override
            protected void onPostExecute(View view) {


                if (view != null && CallStateListener.inCall)
                {
                    try {
                        // Picks the overlay window type by SDK level: TYPE_APPLICATION_OVERLAY
                        // from API 26, TYPE_PHONE on 25 and TYPE_TOAST below that.
                        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath.
                        int widgetType = WindowManager.LayoutParams.TYPE_TOAST;
                        if (Build.VERSION.SDK_INT >= 26) {
                            widgetType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        } else if (Build.VERSION.SDK_INT == 25) {
                            widgetType = WindowManager.LayoutParams.TYPE_PHONE;
                        }
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                widgetType,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);

                        int coordX = AppSettings.getInstance().getWidgetX();
                        int coordY = AppSettings.getInstance().getWidgetY();
                        // A stored X of 0 counts as no saved position, so the widget opens at
                        // (200, 400) even if a Y value was stored.
                        if (coordX != 0)
                        {
                            layoutParams.gravity = Gravity.NO_GRAVITY;
                            layoutParams.x = coordX;
                            layoutParams.y = coordY;
                        }
                        else
                        {
                            layoutParams.gravity = Gravity.NO_GRAVITY;
                            layoutParams.x = 200;
                            layoutParams.y = 400;
                        }

                        windowManager.addView(widgetLayout, layoutParams);


                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                    }

                }

            }
        }.execute();
    }

    /**
     * Removes the shown widget. The reference is cleared only if removal succeeds and any
     * exception is swallowed, so a later call retries with the same view.
     */
    public void hideWidget()
    {
        if (widgetLayout != null)
        {
            try {
                windowManager.removeView(widgetLayout);
                widgetLayout = null;
            } catch (Exception e) {
            }
        }
    }

}
