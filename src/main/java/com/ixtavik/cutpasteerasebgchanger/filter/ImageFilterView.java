/*
 * filter() picks one of three methods per effect: a 4x5 ColorMatrix drawn through a Paint onto a
 * new bitmap, 256-entry per-channel tables applied by curves(), or direct arithmetic on the pixel
 * array for grain and sharpening. Every effect but NONE builds a new ARGB_8888 bitmap of the
 * source's size and never writes to the source. applyFilter only moves this work to a thread and
 * the result back to the main looper.
 */
package com.ixtavik.cutpasteerasebgchanger.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

import imagefilter.FilterListener;
import imagefilter.FilterType;

/**
 * Shows the source picture and computes its filtered copies on the CPU (colour matrices, tone
 * curves and pixel arithmetic) on a worker thread, answering on the UI thread.
 */
public class ImageFilterView extends ImageView {

    private Bitmap source;
    private FilterType effect = FilterType.NONE;

    public ImageFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSourceBitmap(Bitmap bitmap) {
        source = bitmap;
        setImageBitmap(bitmap);
    }

    public void setFilterEffect(FilterType type) {
        effect = type;
    }

    /** Filters the source with the current effect off the UI thread; NONE answers the source itself. */
    public void applyFilter(FilterListener listener) {
        Bitmap src = source;
        // Copied on the calling thread, so a later setSourceBitmap or setFilterEffect does not
        // affect a job already running.
        FilterType type = effect;
        Handler main = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, so results of overlapping calls can arrive in either
        // order.
        new Thread(() -> {
            Bitmap result = filter(src, type);
            main.post(() -> listener.onResult(result));
        }).start();
    }

    /**
     * Package-private and static, so it needs no view. The default branch catches TEMPERATURE and
     * any type not listed above.
     */
    static Bitmap filter(Bitmap src, FilterType type) {
        switch (type) {
            case NONE:
                return src;
            case AUTO_FIX:
                return autoFix(src);
            case BLACK_WHITE: {
                // grey with doubled contrast around mid-grey
                float r = 0.598f, g = 1.174f, b = 0.228f;
                // The weights sum to 2, so mid-grey 128 gives 256 - 128 = 128 and stays put, while
                // 200 becomes 272 and clips to 255.
                return matrix(src, new float[]{r, g, b, 0, -128, r, g, b, 0, -128, r, g, b, 0, -128, 0, 0, 0, 1, 0});
            }
            case BRIGHTNESS:
                // 60 is added to each channel and ColorMatrix results clip at 255, so 200 becomes
                // 255.
                return matrix(src, scaleOffset(1f, 1f, 1f, 60));
            case CONTRAST:
                // 1.6v - 77 keeps mid-grey near 128, while 50 falls to 3 and 200 rises to 243.
                return matrix(src, scaleOffset(1.6f, 1.6f, 1.6f, -77));
            case CROSS_PROCESS: {
                // strong S-curve on red, milder on green, blue squeezed: blue shadows, yellow highlights
                int[] r = new int[256], g = new int[256], b = new int[256];
                for (int v = 0; v < 256; v++) {
                    r[v] = sCurve(v);
                    g[v] = (v + sCurve(v)) / 2;
                    b[v] = 50 + v * 155 / 255;
                }
                return curves(src, r, g, b);
            }
            case FILL_LIGHT: {
                // gamma 0.6 lifts the shadows and keeps black and white points
                int[] lut = new int[256];
                for (int v = 0; v < 256; v++) {
                    // Example: 64 becomes 111, while 0 and 255 map to themselves.
                    lut[v] = (int) Math.round(255 * Math.pow(v / 255.0, 0.6));
                }
                return curves(src, lut, lut, lut);
            }
            case GRAIN:
                return grain(src);
            case GRAY_SCALE: {
                ColorMatrix m = new ColorMatrix();
                // Saturation 0 maps each pixel to a weighted grey; the 2 in SATURATE pushes
                // colours twice as far from that grey.
                m.setSaturation(0);
                return matrix(src, m.getArray());
            }
            case SATURATE: {
                ColorMatrix m = new ColorMatrix();
                m.setSaturation(2);
                return matrix(src, m.getArray());
            }
            case SEPIA:
                return matrix(src, new float[]{0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0});
            case SHARPEN:
                return sharpen(src);
            default: // TEMPERATURE: warmer, more red and less blue
                // Example: red 200 becomes 1.2 * 200 + 10 = 250, green 200 becomes 210, blue 200
                // becomes 150.
                return matrix(src, new float[]{1.2f, 0, 0, 0, 10, 0, 1.05f, 0, 0, 0, 0, 0, 0.75f, 0, 0, 0, 0, 0, 1, 0});
        }
    }

    private static float[] scaleOffset(float r, float g, float b, float offset) {
        // Row-major 4x5 layout: each of the R, G, B and A rows holds four weights and an offset;
        // the A row passes alpha through.
        return new float[]{r, 0, 0, 0, offset, 0, g, 0, 0, offset, 0, 0, b, 0, offset, 0, 0, 0, 1, 0};
    }

    private static Bitmap matrix(Bitmap src, float[] m) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(m));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }

    private static int sCurve(int v) {
        // Half a cosine wave: 0 stays 0, 255 stays 255, 128 gives 128 and 64 gives 38.
        return (int) Math.round(127.5 * (1 - Math.cos(Math.PI * v / 255)));
    }

    private static int[] pixels(Bitmap src) {
        int[] px = new int[src.getWidth() * src.getHeight()];
        src.getPixels(px, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        return px;
    }

    private static Bitmap toBitmap(int[] px, Bitmap like) {
        return Bitmap.createBitmap(px, like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /** Maps each channel through its 256-entry table; alpha is kept. */
    private static Bitmap curves(Bitmap src, int[] r, int[] g, int[] b) {
        int[] px = pixels(src);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // The & 255 after each shift drops the sign bits that shifting a negative int drags
            // in.
            px[i] = (c & 0xff000000) | r[(c >> 16) & 255] << 16 | g[(c >> 8) & 255] << 8 | b[c & 255];
        }
        return toBitmap(px, src);
    }

    /** Half-strength histogram equalisation of each channel: spreads the tones and evens the colour cast. */
    private static Bitmap autoFix(Bitmap src) {
        int[] px = pixels(src);
        int[][] lut = new int[3][256];
        for (int ch = 0; ch < 3; ch++) {
            // Shifts 16, 8 and 0 pick red, green and blue, the order in which curves expects its
            // tables.
            int shift = 16 - ch * 8;
            int[] hist = new int[256];
            for (int c : px) {
                hist[(c >> shift) & 255]++;
            }
            long sum = 0;
            for (int v = 0; v < 256; v++) {
                sum += hist[v];
                // Example: if half the pixels are at or below 50, 255 * sum / length is 127 and
                // lut[50] = (50 + 127) / 2 = 88.
                lut[ch][v] = (int) ((v + 255 * sum / px.length) / 2);
            }
        }
        return curves(src, lut[0], lut[1], lut[2]);
    }

    /**
     * Adds seeded noise, the same to the three channels, in grains of about 1/200 of the picture's
     * smaller side so that it still shows on the small previews.
     */
    private static Bitmap grain(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        // Example: 1000x800 gives cell 4 and a 250x200 grid of noise values; below 200 pixels on a
        // side the cell is 1.
        int cell = Math.max(1, Math.min(w, h) / 200);
        int cols = (w + cell - 1) / cell;
        int[] noise = new int[cols * ((h + cell - 1) / cell)];
        // The fixed seed gives identical grain on every call for the same size.
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = random.nextInt(121) - 60;
        }
        int[] px = pixels(src);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int n = noise[(i / w / cell) * cols + (i % w) / cell];
            px[i] = (c & 0xff000000) | clamp(((c >> 16) & 255) + n) << 16 | clamp(((c >> 8) & 255) + n) << 8 | clamp((c & 255) + n);
        }
        return toBitmap(px, src);
    }

    /** 3x3 kernel: 9 times the pixel minus its 8 neighbours; the border pixels are kept. */
    private static Bitmap sharpen(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] in = pixels(src);
        // out starts as a copy so the border keeps its pixels, and the sums read only in, never
        // already-sharpened values.
        int[] out = in.clone();
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int result = in[i] & 0xff000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int sum = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            // The weights sum to 1, so flat 100 stays 100, while 120 among 100s
                            // becomes 1080 - 800 = 280 and clips to 255.
                            sum += ((in[i + dy * w + dx] >> shift) & 255) * (dx == 0 && dy == 0 ? 9 : -1);
                        }
                    }
                    result |= clamp(sum) << shift;
                }
                out[i] = result;
            }
        }
        return toBitmap(out, src);
    }
}
