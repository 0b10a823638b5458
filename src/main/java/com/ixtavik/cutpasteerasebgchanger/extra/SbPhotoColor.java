/*
 * colorAt is the single mapping from position to colour: it splits 0..MAX into eight segments of
 * 255 steps and blends the two neighbouring entries of COLORS linearly. Drawing, touch and
 * setColor all go through it, and the gradient set in onSizeChanged is laid out to match.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal colour bar: black, white, then the hue circle from red back to red. Positions run
 * 0..MAX with one channel changing by 1 per step, so every position is a distinct colour.
 */
public class SbPhotoColor extends View {
    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    /**
     * 9 colours give 8 segments, so MAX is 8 * 255 = 2040.
     */
    private static final int MAX = (COLORS.length - 1) * 255;

    private OnColorChangeListener listener;
    private int position;
    private float pad;
    private final float dp;
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG), thumb = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SbPhotoColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb to the bar colour nearest to color and reports color itself. */
    public void setColor(int color) {
        long best = Long.MAX_VALUE;
        // Scans all 2041 positions; with the strict comparison the lowest of equally close
        // positions wins. Alpha plays no part in the match but is passed on.
        for (int p = 0; p <= MAX; p++) {
            int barColor = colorAt(p);
            int dr = Color.red(barColor) - Color.red(color), dg = Color.green(barColor) - Color.green(color), db = Color.blue(barColor) - Color.blue(color);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < best) {
                best = distance;
                position = p;
            }
        }
        invalidate();
        listener.onColorChangeListener(position, Color.alpha(color), color);
    }

    private static int colorAt(int pos) {
        // The cap keeps pos = MAX in the last segment at step 255 rather than past the array.
        // Example: 600 gives segment 2 (red to yellow), step 90, so rgb(255, 90, 0).
        int seg = Math.min(pos / 255, COLORS.length - 2), step = pos - seg * 255;
        int from = COLORS[seg], to = COLORS[seg + 1];
        return Color.rgb(mix(Color.red(from), Color.red(to), step), mix(Color.green(from), Color.green(to), step),
                mix(Color.blue(from), Color.blue(to), step));
    }

    private static int mix(int from, int to, int step) {
        // Integer division; step 255 gives exactly to, so the segment ends join.
        return from + (to - from) * step / 255;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize((int) (32 * dp), heightSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Padding of half the height leaves room for the thumb circle at both ends.
        pad = h / 2f;
        // Evenly spaced stops match the 255 positions per segment of colorAt.
        bar.setShader(new LinearGradient(pad, 0, w - pad, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f, half = getHeight() / 6f;
        canvas.drawRoundRect(pad, cy - half, getWidth() - pad, cy + half, half, half, bar);
        // Example: width 400 and pad 16 put position 1020 at x = 16 + 1020 * 368 / 2040 = 200.
        float x = pad + position * (getWidth() - 2 * pad) / MAX;
        thumb.setColor(Color.WHITE);
        canvas.drawCircle(x, cy, pad - dp, thumb);
        thumb.setColor(colorAt(position));
        canvas.drawCircle(x, cy, pad - 4 * dp, thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float fraction = (e.getX() - pad) / (getWidth() - 2 * pad);
        // Every action moves the thumb, DOWN and UP included; a touch past either end sticks at 0
        // or MAX.
        position = Math.round(Math.max(0, Math.min(1, fraction)) * MAX);
        invalidate();
        int color = colorAt(position);
        // Bar colours are built by Color.rgb, so the alpha reported here is always 255.
        listener.onColorChangeListener(position, Color.alpha(color), color);
        return true;
    }
}
