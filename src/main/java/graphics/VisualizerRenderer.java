/*
 * Turns Visualizer FFT captures into per-bar levels on the caller's thread and draws them on the
 * GL thread as white scissored clears over the background color. update writes levels under the
 * object lock and then asks for a frame. onDrawFrame reads levels under the same lock, so a frame
 * never sees an array that is half written or swapped by setBarCount. The constructor registers
 * the renderer and selects render-on-request mode, so frames follow only update calls and surface
 * events. Until onSurfaceChanged has stored a width, frames show just the background.
 */
package graphics;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws FFT magnitudes as vertical bars on a GLSurfaceView. Each bar is a scissored clear, so no
 * shaders are needed. The renderer attaches itself to the view and draws when new data arrives.
 */
public class VisualizerRenderer implements GLSurfaceView.Renderer {
    private final GLSurfaceView surface;
    private final float bgRed;
    private final float bgGreen;
    private final float bgBlue;
    private final int barGap;
    private final int minBarHeight;
    private int barCount = 32;
    private float[] levels = new float[barCount];
    private int width;
    private int height;

    /**
     * @param samplingRate the capture rate in milliHertz, as the Visualizer reports it; the bars
     *                     span the whole captured spectrum, so it is not needed for drawing
     * @param barGap pixels left empty between two bars
     * @param minBarHeight height in pixels of a silent bar
     */
    public VisualizerRenderer(GLSurfaceView surface, int bgColor, int samplingRate, int barGap, int minBarHeight) {
        this.surface = surface;
        this.bgRed = Color.red(bgColor) / 255f;
        this.bgGreen = Color.green(bgColor) / 255f;
        this.bgBlue = Color.blue(bgColor) / 255f;
        this.barGap = barGap;
        this.minBarHeight = minBarHeight;
        surface.setEGLContextClientVersion(2);
        surface.setRenderer(this);
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public synchronized void setBarCount(int count) {
        barCount = count;
        levels = new float[count];
    }

    /**
     * Takes a Visualizer FFT capture: bytes 0 and 1 are the DC and Nyquist parts, then a real and
     * imaginary byte per bin. Each bar shows the loudest bin of its share of the spectrum, 0..1.
     */
    public void update(byte[] fft) {
        int bins = fft.length / 2;
        synchronized (this) {
            for (int i = 0; i < barCount; i++) {
                // Bin 0 holds the DC and Nyquist bytes, so bins 1..bins-1 are split evenly. For a
                // 1024-byte capture (512 bins) and 32 bars, bar 0 takes bins 1..15 and bar 31
                // takes bins 496..511.
                int first = 1 + i * (bins - 1) / barCount;
                int last = 1 + (i + 1) * (bins - 1) / barCount;
                float max = 0;
                // The k == first clause makes each bar read at least one bin, even when there are
                // more bars than bins and first equals last.
                for (int k = first; k < last || k == first; k++) {
                    // Bytes are signed, -128..127, so a magnitude can reach about 181.
                    float magnitude = (float) Math.hypot(fft[2 * k], fft[2 * k + 1]);
                    if (magnitude > max) {
                        max = magnitude;
                    }
                }
                // A full swing in one part gives about 1; anything louder is clipped to 1.
                levels[i] = Math.min(1f, max / 128f);
            }
        }
        // In render-on-request mode nothing is drawn without this call. It runs outside the lock
        // so the GL thread can take the lock at once.
        surface.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
        GLES20.glViewport(0, 0, w, h);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // Scissoring is still on from the last frame's bars, so it is turned off first and this
        // clear covers the whole surface.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glClearColor(bgRed, bgGreen, bgBlue, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (barCount == 0 || width == 0) {
            return;
        }
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glClearColor(1f, 1f, 1f, 0.8f);
        // For example, width 1080 and 32 bars give 33.75 pixels per bar, so bar 1 starts at x =
        // 33.
        float barWidth = (float) width / barCount;
        for (int i = 0; i < barCount; i++) {
            int x = (int) (i * barWidth);
            // The minimum of 1 keeps a bar visible when the gap is as wide as the bar.
            int w = Math.max(1, (int) barWidth - barGap);
            // The scissor box starts at the bottom left of the surface, so bars grow upward. A
            // level of 0.5 with height 400 gives 200 pixels, and a silent bar keeps minBarHeight.
            int h = Math.max(minBarHeight, (int) (levels[i] * height));
            GLES20.glScissor(x, 0, w, h);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }
}
