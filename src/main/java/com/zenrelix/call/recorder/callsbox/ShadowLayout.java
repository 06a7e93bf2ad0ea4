/*
 * A FrameLayout that pads its children by the shadow size and paints its background as a bitmap of
 * one anti-aliased rounded rectangle carrying a shadow layer. The attributes are read once in the
 * constructor. The bitmap is rebuilt in onSizeChanged when there is no background yet or a rebuild
 * is requested, and in onLayout only when needsShadowRebuild is set. In the layout editor a flat
 * shadow-coloured background is used instead of the bitmap.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a rounded shadow as its background.
 */
public class ShadowLayout extends FrameLayout {

    /**
     * True by default, so every non-zero resize rebuilds the shadow bitmap.
     */
    private boolean invalidateOnSizeChanged = true;
    /**
     * One-shot request flag; onLayout and onSizeChanged both clear it before they rebuild.
     */
    private boolean needsShadowRebuild = false;
    private float cornerRadius;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;
    private float insetTop;
    private float insetBottom;

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShadow(context, attrs);
    }

    /**
     * A fully opaque shadow colour has its alpha set to 254, and lower alphas are left as they
     * are. Because the colour is then never opaque, setShadowLayer takes the shadow's alpha from
     * this colour rather than from the paint, whose fill colour is transparent.
     */
    private void ensureOpaqueShadowColor() {
        int a = Color.alpha(shadowColor);
        if (a >= 255) {
            int opaque = Color.argb(254, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
            shadowColor = opaque;
        }
    }

    /**
     * The rectangle is inset by shadowRadius on every side, plus the top and bottom insets, then
     * shrunk by |dy| at top and bottom and by |dx| at both sides, whatever the sign, so the offset
     * shadow still fits in the bitmap. For example, 200 x 100 with radius 10, dy 4 and dx 0 gives
     * (10, 14, 190, 86). Returns null if the bitmap cannot be allocated.
     */
    private Bitmap createShadowBitmap(
            int width,
            int height,
            float cornerRadius,
            float shadowRadius,
            float dx,
            float dy,
            int shadowColor,
            int fillColor,
            float insetTop,
            float insetBottom) {
        Bitmap output;
        try {
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        } catch (OutOfMemoryError e) {
            return null;
        }

        Canvas canvas = new Canvas(output);

        RectF shadowRect =
                new RectF(
                        shadowRadius,
                        insetTop + shadowRadius,
                        width - shadowRadius,
                        height - shadowRadius - insetBottom);

        if (dy > 0) {
            shadowRect.top += dy;
            shadowRect.bottom -= dy;
        } else if (dy < 0) {
            shadowRect.top += Math.abs(dy);
            shadowRect.bottom -= Math.abs(dy);
        }

        if (dx > 0) {
            shadowRect.left += dx;
            shadowRect.right -= dx;
        } else if (dx < 0) {
            shadowRect.left += Math.abs(dx);
            shadowRect.right -= Math.abs(dx);
        }

        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(fillColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        // The layout editor gets no shadow layer.
        if (!isInEditMode()) {
            shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        }

        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);
        return output;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Missing attributes fall back to the default dimension and colour resources; dx, dy and
        // both insets default to 0.
        TypedArray attr = obtainAttributes(context, attrs, R.styleable.ShadowLayout);
        if (attr == null) {
            return;
        }

        try {
            // The indices are the R.styleable.ShadowLayout positions of each attribute.
            cornerRadius =
                    attr.getDimension(
                            R.styleable.ShadowLayout_shadowCornerRadius, getResources().getDimension(R.dimen.default_corner_radius));
            shadowRadius =
                    attr.getDimension(R.styleable.ShadowLayout_shadowRadius, getResources().getDimension(R.dimen.default_shadow_radius));
            shadowDx = attr.getDimension(R.styleable.ShadowLayout_shadowDx, 0);
            shadowDy = attr.getDimension(R.styleable.ShadowLayout_shadowDy, 0);
            shadowColor =
                    attr.getColor(R.styleable.ShadowLayout_shadowLayerColor, getResources().getColor(R.color.default_shadow_color));
            insetTop = attr.getDimension(R.styleable.ShadowLayout_shadowTopInset, 0);
            insetBottom = attr.getDimension(R.styleable.ShadowLayout_shadowBottomInset, 0);
        } finally {
            attr.recycle();
        }
    }

    private void initShadow(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        ensureOpaqueShadowColor();
        // Horizontal padding is radius plus |dx| and vertical padding is radius plus |dy|,
        // truncated: radius 8.5 with dx 2 gives 10 px on the left and right, which keeps children
        // inside the shadow area.
        int shadowRadiusInt = (int) (shadowRadius + Math.abs(shadowDx));
        int shadowRadiusInt2 = (int) (shadowRadius + Math.abs(shadowDy));
        setPadding(shadowRadiusInt, shadowRadiusInt2, shadowRadiusInt, shadowRadiusInt2);
    }

    private void updateBackground(int width, int height) {
        // The editor shows a solid shadow-coloured rectangle. Outside it, a null bitmap leaves the
        // previous background in place.
        if (isInEditMode()) {
            setBackgroundColor(shadowColor);
        } else {
            Bitmap bitmap =
                    createShadowBitmap(
                            width,
                            height,
                            cornerRadius,
                            shadowRadius,
                            shadowDx,
                            shadowDy,
                            shadowColor,
                            0,
                            insetTop,
                            insetBottom);

            if (bitmap != null) {
                setBackground(new BitmapDrawable(getResources(), bitmap));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (needsShadowRebuild) {
            needsShadowRebuild = false;
            // Uses the new bounds from this layout pass as the bitmap size.
            int w = right - left;
            int h = bottom - top;
            updateBackground(w, h);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height is skipped, because Bitmap.createBitmap rejects non-positive
        // sizes.
        if (w > 0 && h > 0) {
            Drawable bgDrawable = getBackground();
            if (bgDrawable == null || invalidateOnSizeChanged || needsShadowRebuild) {
                needsShadowRebuild = false;
                updateBackground(w, h);
            }
        }
    }

    private TypedArray obtainAttributes(Context context, AttributeSet attrs, int[] attrIds) {
        return context.obtainStyledAttributes(attrs, attrIds, 0, 0);
    }

    /**
     * Returning 0 here and in getSuggestedMinimumWidth stops the background bitmap's size from
     * becoming the view's minimum size.
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        return 0;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return 0;
    }

    /**
     * When called with true, the shadow background is rebuilt immediately during
     * the next onSizeChanged event. Otherwise the previous shadow is stretched.
     *
     * @param invalidate Set to true to invalidate the shadow on size changed.
     */
    public void setInvalidateShadowOnSizeChanged(boolean invalidate) {
        invalidateOnSizeChanged = invalidate;
    }

}
