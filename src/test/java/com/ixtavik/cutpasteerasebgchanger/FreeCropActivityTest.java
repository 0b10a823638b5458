/*
 * Robolectric tests for the crop screen: each test puts a picture in the static
 * FreeCropActivity.sourceBitmap, builds the activity and drives it by clicks, touches on the last
 * child of rlMain, and faked network state. done() clicks Done and waits for either an
 * EraseActivity start for result or a toast, returning the bitmap handed on through
 * EraseActivity.sourceBitmap. setUp resets the shared statics before each test, so state left by
 * one test (instruction counts, a handed-on bitmap) does not leak into the next. Auto crop results
 * are read back from the ivCrop image before Done cuts them.
 */
package com.ixtavik.cutpasteerasebgchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import crop.CropOverlayView;

/** The crop screen: free-hand lasso and auto crop with its upload fallback. */
@RunWith(RobolectricTestRunner.class)
public class FreeCropActivityTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Builds PhotoEditorUtils on the application before its static counters are set. With
        // instruction count 0 the free-hand tool shows its dialog; with the auto count at 3 auto
        // crop goes straight to its progress dialog, while 0 shows an instruction with an OK
        // button.
        new PhotoEditorUtils(app);
        PhotoEditorUtils.setInstructionCount(0);
        PhotoEditorUtils.setAutoInstructionCount(3);
        // Cleared so a bitmap left by an earlier test cannot pass for this test's result.
        EraseActivity.sourceBitmap = null;
    }

    private void online(boolean connected) {
        // Sets both the Wi-Fi and mobile entries; only Wi-Fi is ever marked connected.
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean on = connected && type == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on);
            // The type name is written by reflection so getTypeName returns WIFI or MOBILE for
            // these fake entries.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            cm.setNetworkInfo(type, info);
        }
    }

    /**
     * The square covers the middle half on each axis: for 100x100 that is x and y 25..74.
     */
    private static Bitmap picture(int w, int h, int background, int square) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(background);
        for (int x = w / 4; x < w * 3 / 4; x++) {
            for (int y = h / 4; y < h * 3 / 4; y++) {
                b.setPixel(x, y, square);
            }
        }
        return b;
    }

    private static FreeCropActivity start(Bitmap picture) {
        FreeCropActivity.sourceBitmap = picture;
        FreeCropActivity a = Robolectric.buildActivity(FreeCropActivity.class).setup().visible().get();
        // Runs the main looper 100 ms ahead so delayed posts from creation have run.
        idle(100);
        return a;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static CropOverlayView overlay(Activity a) {
        ViewGroup main = a.findViewById(R.id.rlMain);
        // The crop overlay is the last child added to rlMain.
        return (CropOverlayView) main.getChildAt(main.getChildCount() - 1);
    }

    private static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ivCrop)).getDrawable()).getBitmap();
    }

    private static void lasso(View v, float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
        }
        // The up event returns to the first point, closing the lasso.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
    }

    /** Clicks Done; returns EraseActivity.sourceBitmap if EraseActivity was started for result, null if it only toasted. */
    private static Bitmap done(Activity a) throws Exception {
        // Cleared first, so a null return also covers a Done that only toasted.
        EraseActivity.sourceBitmap = null;
        a.findViewById(R.id.ivDone).performClick();
        // Waits for either outcome of Done, since the cut may finish off the main thread.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null || ShadowToast.shownToastCount() > 0);
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        if (next == null) {
            return null;
        }
        assertEquals(EraseActivity.class.getName(), next.intent.getComponent().getClassName());
        // EraseActivity is started with request code 1.
        assertEquals(1, next.requestCode);
        return EraseActivity.sourceBitmap;
    }

    /** A lasso drawn on the overlay hands just that part, outside transparent, on to EraseActivity. */
    @Test
    public void freeHandLassoCropsThatPart() throws Exception {
        FreeCropActivity a = start(picture(100, 100, Color.WHITE, Color.RED));
        a.findViewById(R.id.ivFreeHand).performClick();
        idle(0);
        // With the instruction count at 0, choosing free hand shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        CropOverlayView ov = overlay(a);
        float s = Math.min(ov.getWidth(), ov.getHeight()), cx = ov.getWidth() / 2f, cy = ov.getHeight() / 2f;
        // A right triangle whose legs are s/2 long: its box is s/2 square, the top-left corner
        // falls inside the red square, the far end of the top edge lies past the square on white,
        // and the lower-right corner of the box lies outside the triangle.
        lasso(ov, cx - s / 8, cy - s / 8, cx + 3 * s / 8, cy - s / 8, cx - s / 8, cy + 3 * s / 8);
        Bitmap out = done(a);
        int w = out.getWidth(), h = out.getHeight();
        assertEquals(s / 2, w, 3);
        assertEquals(s / 2, h, 3);
        assertEquals(Color.RED, out.getPixel(w / 10, h / 10));
        assertEquals(Color.WHITE, out.getPixel(w * 9 / 10, h / 20));
        assertEquals(0, out.getPixel(w * 8 / 10, h * 8 / 10));
    }

    /** Done rules: no mode or a box of 5 px gives the whole picture, a lasso past the edges is clamped, an empty cut toasts. */
    @Test
    public void cropBoxRules() throws Exception {
        FreeCropActivity a = start(picture(100, 50, Color.WHITE, Color.RED));
        // With no mode chosen, Done hands on the whole picture.
        assertWhole(done(a));
        a.findViewById(R.id.ivFreeHand).performClick();
        idle(0);
        // The lasso's box is only 5 px wide, so the whole picture is used instead.
        lasso(overlay(a), 100, 150, 105, 150, 105, 170);
        assertWhole(done(a));
        // Lets delayed work after Done run before the next lasso.
        idle(500);
        CropOverlayView ov = overlay(a);
        int w = ov.getWidth(), h = ov.getHeight();
        // A lasso 50 px past every edge is clamped to the picture, giving the whole picture again.
        lasso(ov, -50, -50, w + 50, -50, w + 50, h + 50, -50, h + 50);
        assertWhole(done(a));
        idle(500);
        // This lasso covers no opaque pixel, so Done toasts instead of starting the erase screen.
        lasso(overlay(a), 50, 10, 150, 10, 150, 40);
        assertNull(done(a));
        assertEquals("Empty Image, crop again", ShadowToast.getTextOfLatestToast());
    }

    private static void assertWhole(Bitmap out) {
        // The 100x50 picture arrives scaled to 320x160, within 2 px.
        assertEquals(320, out.getWidth(), 2);
        assertEquals(160, out.getHeight(), 2);
        assertEquals(Color.WHITE, out.getPixel(2, 2));
        assertEquals(Color.RED, out.getPixel(160, 80));
    }

    /** Auto crop (after the instruction's OK) of a red square on white gives a red square on transparent. */
    @Test
    public void autoCropKeepsForeground() throws Exception {
        online(true);
        // Count 0 makes auto crop show its instruction, which is accepted here before the work
        // starts.
        PhotoEditorUtils.setAutoInstructionCount(0);
        FreeCropActivity a = start(picture(100, 100, Color.WHITE, Color.RED));
        a.findViewById(R.id.ivAutoCrop).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.autocrop_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        TestSupport.waitFor(() -> !progress.isShowing());
        Bitmap shown = shown(a);
        int w = shown.getWidth(), h = shown.getHeight();
        // A point 3/8 of the smaller side above the centre is white background in the source and
        // must come out transparent, while the centre stays red.
        assertEquals(0, shown.getPixel(w / 2, h / 2 - Math.min(w, h) * 3 / 8));
        assertEquals(Color.RED, shown.getPixel(w / 2, h / 2));
        Bitmap out = done(a);
        // The kept red square is half the smaller side, within 3 px.
        assertEquals(Math.min(w, h) / 2f, out.getWidth(), 3);
        assertEquals(Color.RED, out.getPixel(out.getWidth() / 10, out.getHeight() / 10));
        assertEquals(Color.RED, out.getPixel(out.getWidth() * 9 / 10, out.getHeight() * 9 / 10));
    }

    /** Offline it only toasts; online a one-colour picture leaves segmentation nothing, so the upload's result shows; a failed upload leaves Done nothing to cut. */
    @Test
    public void autoCropOfflineAndUploadFallback() throws Exception {
        FreeCropActivity a = start(picture(100, 100, Color.BLUE, Color.BLUE));
        online(false);
        a.findViewById(R.id.ivAutoCrop).performClick();
        assertEquals("Turn on internet to auto crop photo", ShadowToast.getTextOfLatestToast());
        // Offline, auto crop shows no dialog and cropMode stays 0.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, a.cropMode);
        ShadowToast.reset();
        online(true);
        Bitmap before = shown(a);
        // Segmentation finds nothing in a one-colour picture, so the upload to the test server
        // supplies the result.
        try (AutoCloseable server = TestSupport.startServer()) {
            a.findViewById(R.id.ivAutoCrop).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            TestSupport.waitFor(() -> !progress.isShowing());
        }
        assertEquals(0, ShadowToast.shownToastCount());
        Bitmap shown = shown(a);
        assertTrue(shown != before);
        // The upload result is a new, fully transparent bitmap of the same size, so Done has
        // nothing to cut.
        assertTrue(shown.sameAs(Bitmap.createBitmap(before.getWidth(), before.getHeight(), Bitmap.Config.ARGB_8888)));
        assertNull(done(a));
        assertEquals("Empty Image, crop again", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Started after the server is closed while still online, so the upload fails and only a
        // toast shows.
        FreeCropActivity b = start(picture(100, 100, Color.BLUE, Color.BLUE));
        b.findViewById(R.id.ivAutoCrop).performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Failed to auto crop photo", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertNull(done(b));
        assertEquals("Empty Image, crop again", ShadowToast.getTextOfLatestToast());
    }

    /** Leaving: back asks (No stays, Yes finishes); RESULT_OK from the erase screen finishes with RESULT_OK. */
    @Test
    public void backConfirmationAndEraseResult() throws Exception {
        FreeCropActivity a = start(picture(100, 100, Color.WHITE, Color.RED));
        a.findViewById(R.id.ivBack).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(a.isFinishing());
        a.findViewById(R.id.ivBack).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(a.isFinishing());

        FreeCropActivity b = start(picture(100, 100, Color.WHITE, Color.RED));
        b.findViewById(R.id.ivDone).performClick();
        TestSupport.waitFor(() -> shadowOf(b).peekNextStartedActivityForResult() != null);
        // Feeds RESULT_OK back from the erase screen; the crop screen then finishes with RESULT_OK
        // as well.
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
    }
}
