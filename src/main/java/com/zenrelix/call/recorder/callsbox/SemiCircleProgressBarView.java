/*
 * Draws a drawable as a square bitmap and shows only a pie wedge of it, which starts at the left
 * of centre and sweeps clockwise over the top as setClipping raises the percent. setProgressImage
 * must run first, because it creates the clip path and the bitmap that onDraw and setClipping use;
 * onDraw ignores any exception raised while drawing. The bitmap is sized and placed from a
 * screen-width grid of 32 units, so the view expects an Activity context.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class SemiCircleProgressBarView extends View {

    /**
     * Must be an Activity, because getScreenGridUnit casts it to reach the window manager.
     */
    private Context context;

    private Bitmap bitmap;
    /**
     * Size in dp of the square the drawable is first rendered into; it is converted to pixels in
     * loadDrawableBitmap.
     */
    private int bitmapSize = 300;
    private Path clipPath;
    private float bitmapX;
    private float bitmapY;

    public SemiCircleProgressBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private Bitmap loadDrawableBitmap(int drawableResId) {
        Drawable mDrawable = getResources().getDrawable(drawableResId);
        Canvas canvas = new Canvas();
        int wPX = (int) dpToPx(getContext(), bitmapSize);
        Bitmap mutableBitmap = Bitmap.createBitmap(wPX, wPX, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(mutableBitmap);
        mDrawable.setBounds(0, 0, wPX, wPX);
        mDrawable.draw(canvas);
        return mutableBitmap;
    }

    /**
     * One thirty-second of the screen width in pixels, using integer division: a 1080 px wide
     * screen gives 33, not 33.75.
     */
    private float getScreenGridUnit() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        return width / 32;
    }

    public void setProgressImage(int drawableId) {

        clipPath = new Path();

        // With a 1080 px screen the unit is 33, so the bitmap is scaled to 990 px square and drawn
        // at x = 33, ending at 1023.
        bitmapX = getScreenGridUnit();
        bitmapY = 0;

        Bitmap source =
                loadDrawableBitmap(drawableId);
        bitmap =
                Bitmap.createScaledBitmap(
                        source, (int) (30 * getScreenGridUnit()), (int) (30 * getScreenGridUnit()), false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            canvas.clipPath(clipPath);
            canvas.drawBitmap(bitmap, bitmapX, bitmapY, null);
        } catch (Exception e) {
            // NOOP
        }
    }

    /**
     * Builds a closed wedge: from the centre, along an arc starting at 180 degrees (the left edge)
     * and sweeping 180 * percent / 100 degrees clockwise, then back to the centre. At 50 the sweep
     * is 90 degrees and ends at the top; at 100 it covers the whole upper half.
     */
    public void setClipping(float percent) {
        clipPath.reset();
        RectF rect =
                new RectF(bitmapX, bitmapY, bitmapX + bitmap.getWidth(), bitmapY + bitmap.getHeight());
        clipPath.moveTo(rect.centerX(), rect.centerY());
        clipPath.addArc(rect, 180, 180 * percent / 100);
        clipPath.lineTo(rect.centerX(), rect.centerY());
        this.invalidate();
    }
}
