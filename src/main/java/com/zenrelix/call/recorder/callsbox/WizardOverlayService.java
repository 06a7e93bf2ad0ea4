/*
 * Draws a full-width overlay window, 114 dp high, at the bottom of the screen. It adds the step-2
 * wizard layout straight to WindowManager for as long as the service lives. The close button stops
 * the service, and onDestroy removes the view. Setup failures are printed and sent to
 * CrashReporter, and binding is not supported.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * A Service that displays an overlay at the bottom of the screen and allows the user to close it
 *
 */
public class WizardOverlayService extends Service
{
    /**
     * The height in dp, converted to pixels by dpToPx when the window is added.
     */
    private int overlayHeightDp = 114;
    RelativeLayout overlayView;
    private WindowManager windowManager;
    private ImageButton closeButton;

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            try
            {
                stopSelf();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try
        {
            windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            overlayView = (RelativeLayout) View.inflate(this, R.layout.wizard_overlay_step2, null);
            closeButton = overlayView.findViewById(R.id.close_button);
            closeButton.setOnClickListener(closeClickListener);

            // Before Android 8.0 (O) the window uses TYPE_TOAST. From O on, apps must use
            // TYPE_APPLICATION_OVERLAY, which requires the draw-over-other-apps permission.
            int windowType = WindowManager.LayoutParams.TYPE_TOAST;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            // NOT_FOCUSABLE leaves key input with the app underneath. WATCH_OUTSIDE_TOUCH delivers
            // ACTION_OUTSIDE for touches elsewhere on screen.
            WindowManager.LayoutParams  params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    dpToPx(overlayHeightDp),
                    windowType,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = Gravity.BOTTOM;

            windowManager.addView(overlayView,params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // overlayView can be set even if addView failed, so an exception from removeView is
        // swallowed.
        if (overlayView != null)
        {
            try
            {
                windowManager.removeView(overlayView);
            }
            catch (Exception e)
            {}
        }
    }

    /**
     * Binding is not supported, so the service is only used as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel. For example, 114 dp at density
     * 2.625 gives 299.25 + 0.5 = 299.75, which becomes 299 px.
     */
    private int dpToPx(float dp)
    {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
