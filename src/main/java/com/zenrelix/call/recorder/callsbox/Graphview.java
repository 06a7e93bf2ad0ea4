/*
 * Draws a seven-day filled area chart of call counts from a list of CallEntry rows. Each day gets
 * a numbered circle and a date label, and touches on those circles become highlight and click
 * events. loadData starts a LoadListTask, and its onLoaded result replaces the list and clears the
 * cached scale and hit areas. The next onDraw then recomputes the vertical scale, rebuilds the hit
 * rectangles in points and draws. onTouchEvent reads those rectangles: a press highlights the
 * circle under the finger until release or for at most two seconds, and a short tap passes that
 * day's entry to the PointClickListener.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

public class Graphview extends View implements RecordingStateListener, LoadListTask.LoadCallback, View.OnTouchListener {
    Paint areaPaint;
    Paint strokePaint;

    Paint darkFillPaint;
    Paint lightFillPaint;

    Paint selectedTextPaint;
    Paint dateTextPaint;
    Paint whiteTextPaint;
    /**
     * These sizes are in dp and go through dpToPx at each use; cornerRadius also sets the side
     * margin that onDraw subtracts before computing columnWidth.
     */
    final int cornerRadius = 20;
    final int circleRadius = 14;
    final int smallOffset = 8;
    final int labelOffset = 10;
    final int pointRadius = 14;

    final int labelCornerRadius = 5;
    final int labelWidth = 30;
    final int labelHeight = 15;
    final int dayCount = 7;
    /**
     * Horizontal step between days in pixels, set in onDraw; loop index i (1 to 7) is drawn at x =
     * columnWidth * i.
     */
    int columnWidth = 1;
    /**
     * Whole pixels per unit of callCount. The tallest day maps to roughly the full view height.
     */
    int valueScale = 1;

    /**
     * Nothing in this class clears gradientReady, so the gradient and columnWidth keep the size
     * measured on the first draw; onLoaded clears scaleReady and initialized so each new list gets
     * a fresh scale and fresh hit areas.
     */
    boolean gradientReady = false;
    boolean scaleReady = false;
    boolean initialized = false;
    /**
     * onDraw reads indices 0 to 6, drawing index 0 in the rightmost column and index 6 in the
     * leftmost, so the list must hold at least dayCount entries.
     */
    ArrayList<CallEntry> data = null;
    /**
     * Hit areas in left-to-right order: points.get(k) belongs to data.get(dayCount - 1 - k).
     */
    ArrayList<WidgetLayoutInfo> points = null;
    Canvas canvas = null;
    /**
     * Position and time of the last ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag
     * or a long press.
     */
    float downX;
    float downY;
    long downTime;

    int width;
    int height;
    PointClickListener listener = null;
    Calendar calendar;

    public Graphview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onTouch below returns false, so every event still reaches onTouchEvent.
        setOnTouchListener(this);
        points = new ArrayList<WidgetLayoutInfo>();
        handler = new WeakHandler(this);
        areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) {
            {
                setStrokeWidth(12);
                setAntiAlias(true);
                setColor(getResources().getColor(R.color.white));
                setDither(true);
                setPathEffect(new CornerPathEffect(dpToPx(cornerRadius)));
            }
        };
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) {
            {
                setStrokeWidth(dpToPx(1));
                setStyle(Style.STROKE);
                setAntiAlias(true);
                setColor(getResources().getColor(R.color.graph_blue_calendar_stroke));
                setDither(true);
            }
        };

        darkFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) {
            {
                setStyle(Style.FILL);
                setAntiAlias(true);
                setColor(getResources().getColor(R.color.graph_blue_calendar_dark));
                setDither(true);
            }
        };
        lightFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) {
            {
                setStyle(Style.FILL);
                setAntiAlias(true);
                setColor(getResources().getColor(R.color.graph_blue_calendar_light));
                setDither(true);
            }
        };

        selectedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) {
            {
                setAntiAlias(true);
                setTextSize(dpToPx(14));
                setTextAlign(Align.CENTER);
                setColor(getResources().getColor(R.color.main_blue));
                setDither(true);
            }
        };
        dateTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) {
            {
                setAntiAlias(true);
                setTextSize(dpToPx(10));
                setTextAlign(Align.CENTER);
                setColor(getResources().getColor(R.color.gray_text_dot));
                setDither(true);
            }
        };
        whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) {
            {
                setAntiAlias(true);
                setTextSize(dpToPx(14));
                setTextAlign(Align.CENTER);
                setColor(getResources().getColor(R.color.white));
                setDither(true);
            }
        };

        calendar = Calendar.getInstance();
    }

    /**
     * Scales by screen density; for example 14 dp is 42 px at density 3.
     */
    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());

    }

    private float pxToDp(float px) {
        float density = getResources().getDisplayMetrics().density;
        return px / density;
    }


    /**
     * The circle shows entry.callCount as its text. Selection swaps colours to a white circle with
     * blue text.
     */
    public void drawPoint(Canvas canvas, CallEntry entry, int x, int y, boolean isSelected) {

        calendar.setTime(entry.callDate);
        String countText = "" + entry.callCount;

        if (isSelected) {
            canvas.drawCircle(x, y, dpToPx(pointRadius), whiteTextPaint);
            // The baseline sits 4 dp below the centre so the digits appear roughly centred in the
            // circle.
            canvas.drawText(countText, x, y + dpToPx(4), selectedTextPaint);
        } else {
            canvas.drawCircle(x, y, dpToPx(pointRadius), darkFillPaint);
            canvas.drawText(countText, x, y + dpToPx(4), whiteTextPaint);
        }

        drawLabel(canvas, entry, x, y);
    }

    /**
     * Formats entry.dayTime as a numeric month and day with no year. The box is 30 by 15 dp and
     * starts 14 dp left of x. That leaves it about centred on the point, 22 dp below it unless
     * moved by clampLabelY.
     */
    public void drawLabel(Canvas canvas, CallEntry entry, int x, int y) {
        String labelText = DateUtils.formatDateTime(getContext(), entry.dayTime, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);

        y += dpToPx(22);
        y = clampLabelY(y);
        RectF rect = new RectF();

        int left = (int) (x - dpToPx(14));
        int top = (int) (y - dpToPx(8));
        rect.set(left, top, left + dpToPx(labelWidth), top + dpToPx(labelHeight));
        canvas.drawRoundRect(rect, dpToPx(labelCornerRadius), dpToPx(labelCornerRadius), lightFillPaint);
        canvas.drawRoundRect(rect, dpToPx(labelCornerRadius), dpToPx(labelCornerRadius), strokePaint);
        canvas.drawText(labelText, x, y + dpToPx(3), dateTextPaint);
    }

    /**
     * The task is given this view as its callback, so its result arrives through onLoaded. A
     * RuntimeException from the first execute leads to one more attempt. Any failure after that,
     * including OutOfMemoryError, goes to CrashReporter instead of being thrown.
     */
    public void loadData(int periodCode) {
        try {
            LoadListTask loadListTask = new LoadListTask(this, periodCode);
            try
            {
                loadListTask.execute();
            }
            catch (RuntimeException th)
            {
                loadListTask.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        } catch (OutOfMemoryError ex) {
            CrashReporter.recordException(ex);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            this.canvas = canvas;
            width = getMeasuredWidth();
            height = getMeasuredHeight();

            if (!gradientReady) {
                // Example: width 1080 px at density 3 gives fullWidth 1080 - 120 = 960 and
                // columnWidth 137, so the seven points sit at x = 137, 274 and so on up to 959.
                int fullWidth = (int) (width - dpToPx(cornerRadius) * 2);
                areaPaint.setShader(new LinearGradient(0, 0, 0, height, getResources().getColor(R.color.graph_gradient_start), getResources().getColor(R.color.graph_gradient_end), Shader.TileMode.CLAMP));
                columnWidth = fullWidth / dayCount;
                gradientReady = true;
            }

            // With no data only the set-up above runs; nothing is drawn and no hit areas exist, so
            // touches find nothing.
            if (data == null || data.size() == 0) {
                return;
            }

            // find the max value to scale the graph
            if (!scaleReady) {
                int max = 0;
                for (int i = 0; i < dayCount; i++) {
                    int val = data.get(i).callCount;
                    if (val > max) {
                        max = val;
                    }
                }
                if (max > 0) {
                    // Integer division: height 300 and a maximum of 40 calls give 7 px per call,
                    // so the tallest day reaches y = 20. A week of zero calls gives scale 0,
                    // putting every point on the baseline before clamping.
                    valueScale = (int) (height / max);
                } else {
                    valueScale = 0;
                }
                scaleReady = true;
            }

            Path path = new Path();
            // The outline starts at the bottom-left corner and runs through the seven values left
            // to right. It ends just past the bottom-right corner and closes back to the start,
            // giving a filled area whose top edge the CornerPathEffect rounds.
            path.moveTo(0, height);
            for (int i = 1; i <= dayCount; i++) {

                int val = data.get(dayCount - i).callCount;
                val = val * valueScale;

                int x = columnWidth * i;
                int y = height - val;
                y = clampPathY(y);
                path.lineTo(x, y);
            }
            path.lineTo(width + dpToPx(10), height + dpToPx(2));
            path.lineTo(0, height);

            canvas.drawPath(path, areaPaint);

            for (int i = 1; i <= dayCount; i++) {
                CallEntry entry = data.get(dayCount - i);
                int x = columnWidth * i;
                int val = entry.callCount;
                val = val * valueScale;
                // Circles use clampPointY, which shifts by a full pointRadius near either edge.
                // The area's top edge uses the smaller 7 dp shift of clampPathY.
                int y = clampPointY(height - val);

                // Hit rectangles are built only on the first draw after a load. Later draws look
                // them up by i - 1, so the list order must match this loop.
                if (!initialized) {
                    RectF rect = new RectF();

                    // Each hit area is a square of side 2 * pointRadius dp centred on the circle,
                    // for example 84 px wide at density 3.
                    float shiftPx = dpToPx(pointRadius);
                    rect.set(x - shiftPx, y - shiftPx, x + shiftPx, y + shiftPx);

                    WidgetLayoutInfo info = new WidgetLayoutInfo();
                    info.bounds = rect;
                    info.owner = entry;
                    info.offsetX = x;
                    info.offsetY = y;
                    points.add(info);

                    drawPoint(canvas, entry, x, y, false);
                } else {
                    // A point whose enabled flag was set by a press is drawn highlighted.
                    WidgetLayoutInfo info = points.get(i - 1);
                    if (info.enabled) {
                        drawPoint(canvas, entry, x, y, true);
                    } else {
                        drawPoint(canvas, entry, x, y, false);
                    }
                }
            }
            // Set after the loop so the next draw reuses the hit areas instead of appending seven
            // more.
            initialized = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    /**
     * Returns the straight-line distance in dp, so the 15 dp tap threshold in onTouchEvent spans
     * the same physical distance on any screen; a 30 px move at density 3 gives 10 dp.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float xerr = x1 - x2;
        float yerr = y1 - y2;
        float squaresum = xerr * xerr + yerr * yerr;
        float errorPx = (float) Math.sqrt(squaresum);
        return pxToDp(errorPx);
    }

    @Override
    public void onRecordingStatus(final int newStatus, int playedSeconds, int totalSeconds) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Log.d("GraphView", "onTouch");
        return false;
    }


    /**
     * A y within 7 dp of the bottom moves up by 7 dp; otherwise one within 7 dp of the top moves
     * down by 7 dp. Example at density 3 with height 300: y = 295 is 5 px from the bottom, under
     * 21, so it becomes 274.
     */
    private int clampPathY(int y) {
        int diff = height - y;
        if (diff < dpToPx(7)) {
            y -= dpToPx(7);
        } else if (y < dpToPx(7)) {
            y += dpToPx(7);
        }

        return y;
    }

    /**
     * Both checks run in turn, so a point first lifted off the bottom can still be pushed down if
     * it then lies within 14 dp of the top. Example at density 3 with height 300: a zero count
     * gives y = 300, which becomes 258.
     */
    private int clampPointY(int y) {
        int diff = height - y;
        if (diff < dpToPx(14)) {
            y -= dpToPx(14);
        }

        if (y < dpToPx(14)) {
            y += dpToPx(14);

        }
        return y;
    }

    /**
     * 44 dp is twice the 22 dp offset added in drawLabel, so a label falling within 8 dp of the
     * bottom moves to 22 dp above its point. Example at density 3 with height 300 and the point at
     * y 258: label y 324 lies past the bottom, so it becomes 192.
     */
    private int clampLabelY(int y) {
        if (height - y < dpToPx(smallOffset)) {
            y -= dpToPx(22) * 2;
        }

        if (y < dpToPx(smallOffset)) {
            y += dpToPx(22) * 2;
        }

        return y;
    }

    private Handler handler;
    /**
     * Posted two seconds after a press to drop any highlight still set; it redraws only if
     * something changed.
     */
    final Runnable clearSelectionTask = new Runnable() {
        @Override
        public void run() {
            boolean changed = false;

            try {
                for (int i = 0; i < points.size(); i++) {
                    WidgetLayoutInfo info = points.get(i);
                    if (info.enabled) {
                        changed = true;
                        info.enabled = false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (changed) {
                invalidate();
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean invalidate = false;
        // Only the first hit area containing the press is highlighted, and the break keeps a
        // second timer from being posted.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
            downX = event.getX();
            downY = event.getY();

            for (int i = 0; i < points.size(); i++) {
                WidgetLayoutInfo info = points.get(i);
                if (info.bounds.contains(downX, downY)) {
                    info.enabled = true;
                    invalidate = true;
                    handler.postDelayed(clearSelectionTask, 2000);
                    break;
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            for (int i = 0; i < points.size(); i++) {
                WidgetLayoutInfo info = points.get(i);
                if (info.enabled) {
                    invalidate = true;
                    info.enabled = false;
                }
            }

            // A tap needs release within 1000 ms and under 15 dp between the press and release
            // positions. The point is then found from the press position, not the release
            // position.
            float time = System.currentTimeMillis() - downTime;
            if (time < 1000) {
                float movedX = event.getX();
                float movedY = event.getY();
                float distance = distance(downX, downY, movedX, movedY);

                if (distance < 15) {
                    for (int i = 0; i < points.size(); i++) {
                        WidgetLayoutInfo info = points.get(i);
                        if (info.bounds.contains(downX, downY)) {
                            Log.d("GraphView", "Click Detected, point:" + (i + 1));
                            // Without a listener a tap is only logged.
                            if (listener != null) {
                                listener.onPointClick(points.get(i).owner);
                            }
                            break;
                        }
                    }
                } else {
                    Log.d("GraphView", "Click NOT Detected");
                }
            } else {
                Log.d("GraphView", "Click NOT Detected");
            }
        }
        if (invalidate) {
            invalidate();
        }
        // Consuming every event, ACTION_DOWN included, is what lets the view receive the matching
        // ACTION_UP.
        return true;
    }

    @Override
    public void onLoaded(ArrayList<CallEntry> entryList) {
        // Replaces the list and resets scaleReady and initialized, so the next draw rebuilds the
        // scale and the hit areas from the new counts.
        data = entryList;
        scaleReady = false;
        initialized = false;
        // onDraw appends to points on the first draw after a load, so the old areas must go first
        // or the i - 1 lookup would return stale rectangles.
        points.clear();
        invalidate();
        refreshDrawableState();
    }

    public void setCallback(PointClickListener listener) {
        this.listener = listener;
    }

    public interface PointClickListener {
        void onPointClick(CallEntry item);
    }
}
