/*
 * Runs the launch path under Robolectric with native graphics. StartActivity is built from a
 * launcher intent, and the activity it asked to start is then run to visible. That screen's window
 * is laid out at 720×1280, its visible non-empty texts are printed depth-first, and a drawn PNG is
 * saved. The PNG goes to the path in the launch.png system property, or to target/launch.png when
 * the property is unset.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program the way the launcher does (README: "Start"): StartActivity, then the screen it
 * opens. Prints that screen's name and visible texts and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent shape a home screen sends, so
        // StartActivity sees the same input as on a device.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zenrelix.call.recorder.callsbox", StartActivity.class.getName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // Returns null if StartActivity started nothing during setup, in which case the next line
        // fails the test.
        Intent next = Shadows.shadowOf(start).getNextStartedActivity();
        // The target class is loaded by the name in the intent's component, so whichever screen
        // StartActivity picks is the one shown.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The same intent is handed on, so the screen receives any extras StartActivity put on it.
        Activity activity = Robolectric.buildActivity(screen, next).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the window to 720×1280, matching the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Screen: " + screen.getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is made absolute so the printed location does not depend on the working
        // directory.
        File png = new File(System.getProperty("launch.png", "target/launch.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
    }

    /**
     * Depth-first in child order. A view that is not VISIBLE ends the walk for its whole subtree,
     * because none of its children appear on screen either.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
