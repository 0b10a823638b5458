package com.ixtavik.cutpasteerasebgchanger;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.function.UnaryOperator;

/** Rules of PhotoEditorUtils' bitmap helpers that cutting, pasting and the editor rest on. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorUtilsTest {

    private static void assertSize(int w, int h, Bitmap b) {
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    /** Both trims crop to exactly the box of non-empty pixels, keeping every edge row and column. */
    @Test
    public void trimKeepsTheOpaqueBoxExactly() {
        Bitmap src = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.TRANSPARENT);
        for (int x = 2; x <= 5; x++) {
            for (int y = 3; y <= 6; y++) {
                src.setPixel(x, y, x == 5 || y == 6 ? Color.BLUE : Color.RED);
            }
        }
        for (UnaryOperator<Bitmap> trim : java.util.List.<UnaryOperator<Bitmap>>of(
                PhotoEditorUtils::trimBitmap, PhotoEditorUtils::convertBitmapToTrimmed)) {
            Bitmap out = trim.apply(src);
            assertSize(4, 4, out);
            assertEquals(Color.RED, out.getPixel(0, 0));
            assertEquals(Color.BLUE, out.getPixel(3, 3));
        }
    }

    /** Fitting into max W x H: the wider side is pinned (landscape, portrait), small images scale up, the picture fills the target. */
    @Test
    public void sizeFittingKeepsAspectAndFillsTarget() {
        Bitmap landscape = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        landscape.eraseColor(Color.RED);
        Bitmap fitted = PhotoEditorUtils.createBitmapDependMaxWH(landscape, 720, 950);
        assertSize(720, 360, fitted);
        assertEquals(Color.RED, fitted.getPixel(0, 0));
        assertEquals(Color.RED, fitted.getPixel(719, 359));
        assertSize(475, 950, PhotoEditorUtils.createBitmapDependMaxWH(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888), 720, 950));
        assertSize(720, 950, PhotoEditorUtils.createBitmapDependMaxWH(Bitmap.createBitmap(360, 475, Bitmap.Config.ARGB_8888), 720, 950));

        Map<String, Integer> land = PhotoEditorUtils.getSizeDependMaxWH(1000, 500, 720, 950);
        Map<String, Integer> port = PhotoEditorUtils.getSizeDependMaxWH(500, 1000, 720, 950);
        Map<String, Integer> small = PhotoEditorUtils.getSizeDependMaxWH(100, 100, 720, 950);
        assertEquals("720x360 475x950 720x720", land.get("w") + "x" + land.get("h") + " " + port.get("w") + "x"
                + port.get("h") + " " + small.get("w") + "x" + small.get("h"));
    }

    /** flip mirrors the chosen axis, rotate turns clockwise, and seek-bar progress maps linearly (also onto a falling range). */
    @Test
    public void flipRotateAndSeekBarMapping() {
        Bitmap src = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.RED);
        src.setPixel(1, 0, Color.GREEN);
        src.setPixel(0, 1, Color.BLUE);
        src.setPixel(1, 1, Color.WHITE);
        assertEquals(Color.GREEN, PhotoEditorUtils.flip(src, true, false).getPixel(0, 0));
        assertEquals(Color.BLUE, PhotoEditorUtils.flip(src, false, true).getPixel(0, 0));
        assertEquals(Color.WHITE, PhotoEditorUtils.flip(src, true, true).getPixel(0, 0));
        Bitmap turned = PhotoEditorUtils.rotate(Bitmap.createBitmap(src, 0, 0, 2, 1), 90);
        assertSize(1, 2, turned);
        assertEquals(Color.RED, turned.getPixel(0, 0));
        assertEquals(Color.GREEN, turned.getPixel(0, 1));

        assertEquals(0.5f, PhotoEditorUtils.getSeekBarProgress(100, 25, 0f, 2f), 1e-6);
        assertEquals(-15f, PhotoEditorUtils.getSeekBarProgress(30, 0, -15f, 15f), 1e-6);
        assertEquals(15f, PhotoEditorUtils.getSeekBarProgress(100, 100, 25f, 15f), 1e-6);
    }
}
