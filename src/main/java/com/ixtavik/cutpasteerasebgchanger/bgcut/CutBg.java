/*
 * The crop window lives in bitmap pixels, while fit() recomputes the bitmap-to-view transform
 * (scale, offX, offY) at the start of every draw and every touch, so a change of view size needs
 * no extra handling. Touches are mapped back into bitmap pixels; ACTION_DOWN decides what is
 * grabbed, and ACTION_MOVE either offsets the window, clamped to the picture, or calls resize().
 * setImageBitmap must be called before the view draws or is touched, since every path reads
 * bitmap.
 */
package com.ixtavik.cutpasteerasebgchanger.bgcut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rectangular crop view: the picture fitted and centred, with a crop window kept inside it.
 * Dragging inside the window moves it, dragging a corner resizes it (keeping the ratio when
 * fixed). The window is held in bitmap pixels, so getCroppedImage cuts it out directly.
 */
public class CutBg extends View {
    private Bitmap bitmap;
    private final RectF win = new RectF();
    private float ratio = 1f;
    private boolean fixed;
    /**
     * Recomputed by fit() before each use; a view x equals offX + bitmap x * scale.
     */
    private float scale, offX, offY;
    /** 0..3 = corner being dragged (TL, TR, BR, BL), 4 = moving the window, -1 = none. */
    private int grab = -1;
    private float lastX, lastY;
    private final float dp;
    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG), shade = new Paint(),
            frame = new Paint(Paint.ANTI_ALIAS_FLAG), handle = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CutBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        shade.setColor(0x99000000);
        frame.setColor(Color.WHITE);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(2 * dp);
        handle.setColor(Color.WHITE);
    }

    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        resetWindow();
    }

    /** The window's width:height becomes x:y. */
    public void setAspectRatio(int x, float y) {
        ratio = x / y;
        resetWindow();
    }

    public void setFixedAspectRatio(boolean fixed) {
        this.fixed = fixed;
    }

    public Bitmap getCroppedImage() {
        // Rounding can push the window a pixel past the picture, so width and height are cut to
        // what is left. Example: 1000 wide, left 799.6 and width 200.4 round to 800 and 200, and
        // 1000 - 800 keeps 200.
        int l = Math.round(win.left), t = Math.round(win.top);
        int w = Math.min(Math.round(win.width()), bitmap.getWidth() - l);
        int h = Math.min(Math.round(win.height()), bitmap.getHeight() - t);
        return Bitmap.createBitmap(bitmap, l, t, w, h);
    }

    /** The largest window of the ratio that fits the picture, centred. */
    private void resetWindow() {
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        // Example: a 1000x600 picture with ratio 16/9 gives w = min(1000, 1066.7) = 1000 and h =
        // 562.5, so top is 18.75.
        float w = Math.min(bw, bh * ratio), h = Math.min(bh, w / ratio);
        win.set((bw - w) / 2, (bh - h) / 2, (bw + w) / 2, (bh + h) / 2);
        invalidate();
    }

    /** Bitmap-to-view transform: the picture fitted and centred, with room for the handles. */
    private void fit() {
        float pad = 16 * dp;
        // Example: a 1080x1920 view at density 3 has pad 48; a 1000x600 picture gives scale
        // min(0.984, 3.04) = 0.984, offX 48 and offY 664.8.
        scale = Math.min((getWidth() - 2 * pad) / bitmap.getWidth(), (getHeight() - 2 * pad) / bitmap.getHeight());
        offX = (getWidth() - bitmap.getWidth() * scale) / 2;
        offY = (getHeight() - bitmap.getHeight() * scale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        fit();
        float pr = offX + bitmap.getWidth() * scale, pb = offY + bitmap.getHeight() * scale;
        float l = offX + win.left * scale, t = offY + win.top * scale;
        float r = offX + win.right * scale, b = offY + win.bottom * scale;
        canvas.save();
        canvas.translate(offX, offY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, bmpPaint);
        canvas.restore();
        // Dim the picture outside the window.
        canvas.drawRect(offX, offY, pr, t, shade);
        canvas.drawRect(offX, b, pr, pb, shade);
        canvas.drawRect(offX, t, l, b, shade);
        canvas.drawRect(r, t, pr, b, shade);
        canvas.drawRect(l, t, r, b, frame);
        for (float[] c : new float[][]{{l, t}, {r, t}, {r, b}, {l, b}}) {
            canvas.drawCircle(c[0], c[1], 6 * dp, handle);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        fit();
        float x = (e.getX() - offX) / scale, y = (e.getY() - offY) / scale;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearest corner within reach, else the inside of the window.
                float best = 24 * dp / scale;
                float[] cx = {win.left, win.right, win.right, win.left}, cy = {win.top, win.top, win.bottom, win.bottom};
                // The corner test runs after this, so a corner in reach wins over the inside; a
                // touch elsewhere leaves grab at -1.
                grab = win.contains(x, y) ? 4 : -1;
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(x - cx[i], y - cy[i]);
                    if (d < best) {
                        best = d;
                        grab = i;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (grab == 4) {
                    // Example: with left at 10, a drag of -30 is cut to -10, so the window stops
                    // at the picture's edge without changing size.
                    win.offset(clamp(x - lastX, -win.left, bitmap.getWidth() - win.right),
                            clamp(y - lastY, -win.top, bitmap.getHeight() - win.bottom));
                } else if (grab >= 0) {
                    resize(x, y);
                }
                invalidate();
                break;
        }
        lastX = x;
        lastY = y;
        // Returning false on a down outside the window and corners means this view receives no
        // more events of that gesture.
        return grab >= 0;
    }

    /** Moves the grabbed corner to (x, y); the opposite corner stays put. */
    private void resize(float x, float y) {
        // Direction signs: grab 0 gives (-1, -1), 1 gives (1, -1), 2 gives (1, 1) and 3 gives (-1,
        // 1), so the anchor is always the opposite corner.
        int sx = grab == 1 || grab == 2 ? 1 : -1, sy = grab >= 2 ? 1 : -1;
        float ax = sx > 0 ? win.left : win.right, ay = sy > 0 ? win.top : win.bottom;
        float maxW = sx > 0 ? bitmap.getWidth() - ax : ax, maxH = sy > 0 ? bitmap.getHeight() - ay : ay;
        float min = 40 * dp / scale;
        float w = clamp(sx * (x - ax), min, maxW), h = clamp(sy * (y - ay), min, maxH);
        if (fixed) {
            // Example: ratio 2, w 100, h 80, maxW 300, maxH 70: w = min(max(100, 160), min(300,
            // 140)) = 140, then h = 70.
            w = Math.min(Math.max(w, h * ratio), Math.min(maxW, maxH * ratio));
            h = w / ratio;
        }
        float l = sx > 0 ? ax : ax - w, t = sy > 0 ? ay : ay - h;
        win.set(l, t, l + w, t + h);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
