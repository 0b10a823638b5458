/*
 * Paints glitter strokes. A touch down stamps one brush bitmap at the finger, and each move stamps
 * more at even spacing along the straight segment from the last stamp, taking the brushes in turn.
 * Stamps go into an offscreen bitmap made in onSizeChanged, which onDraw copies onto the view.
 * Brushes must be set and the view laid out before the first touch, since stamping draws into that
 * bitmap.
 */
package com.ixtavik.cutpasteerasebgchanger.glitter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixtavik.cutpasteerasebgchanger.extra.StickerTouchListener;

import java.util.ArrayList;

/**
 * Transparent layer over the editor canvas. While enabled, the finger paints on it by stamping the
 * brush bitmaps (in turn) along its path; while disabled it takes no touches. The strokes are kept
 * in a bitmap of the view's size and drawn in onDraw, so capturing the canvas includes them.
 */
public class GlitterView extends View {

    /**
     * Holds the caller's own list, not a copy; stamp needs it to be non-empty.
     */
    private ArrayList<Bitmap> brushes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF stampRect = new RectF();
    private Bitmap layer;
    private Canvas layerCanvas;
    /** Side of a stamp in pixels. */
    private float size;
    /**
     * Index of the next brush; it is taken modulo the list size, so the brushes repeat in order.
     */
    private int nextBrush;
    /**
     * Position of the last stamp, not of the last touch event, so the part of a move shorter than
     * one step carries over to the next event.
     */
    private float lastX, lastY;
    private StickerTouchListener touchListener;

    public GlitterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBrushSize(20);
    }

    public void setBitmapArray(ArrayList<Bitmap> bitmaps) {
        brushes = bitmaps;
        nextBrush = 0;
    }

    /** Stamp side in dp, for the strokes painted from now on. */
    public void setBrushSize(int dp) {
        size = dp * getResources().getDisplayMetrics().density;
    }

    /** Alpha 0..255 of the stamps painted from now on (View.setAlpha(float) is the view's own). */
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void reset() {
        if (layer != null) {
            layer.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    public void setOnTouchEvent(StickerTouchListener stickerTouchListener) {
        this.touchListener = stickerTouchListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new empty bitmap is made on every size change, so strokes painted before a resize are
        // dropped.
        layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layer != null) {
            canvas.drawBitmap(layer, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
            stamp(x, y);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // one stamp every half brush along the straight line from the last stamp
            float step = Math.max(1f, size / 2);
            // Example: a 40 px size gives a step of 20. From the last stamp at (0,0) to a finger
            // at (50,0), d = 50 stamps at x 20. Then d = 30 moves (50-20)·20/30 = 20, to x 40.
            // Then d = 10 stops the loop and leaves 10 px for the next move. d is reduced instead
            // of recomputed because every stamp stays on the line to the finger.
            for (double d = Math.hypot(x - lastX, y - lastY); d >= step; d -= step) {
                lastX += (float) ((x - lastX) * step / d);
                lastY += (float) ((y - lastY) * step / d);
                stamp(lastX, lastY);
            }
        }
        // Returns true even when nothing is painted, so the view keeps receiving the rest of the
        // gesture after its down.
        return true;
    }

    private void stamp(float x, float y) {
        Bitmap brush = brushes.get(nextBrush++ % brushes.size());
        // The whole brush is scaled into a size-by-size square centred on the point, whatever the
        // brush's own shape.
        stampRect.set(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
        layerCanvas.drawBitmap(brush, null, stampRect, paint);
        invalidate();
    }
}
