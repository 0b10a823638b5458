/*
 * Robolectric tests that drive the erase screen on a picture whose colours are known pixel by
 * pixel and then read the edited result back. start() must run first: it puts the picture in the
 * static EraseActivity.sourceBitmap, builds the activity, and fills in the fields a, v, ox and oy
 * that every other helper uses. Touches are given in picture coordinates and shifted by ox/oy (and
 * by off for tool strokes) into the drawing view. stroke() waits for the view's background flags
 * and for the step snapshot on disk, so later undo/redo assertions see settled stacks.
 */
package com.ixtavik.cutpasteerasebgchanger;

import static com.ixtavik.cutpasteerasebgchanger.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The erase screen: its tools on a picture of known colours, undo/redo/reset, back and Done. */
@RunWith(RobolectricTestRunner.class)
public class EraseActivityTest {
    /**
     * A and B are opaque colours; RED20 and RED21 add 20 and 21 to the red channel (A's red goes
     * from 0x3C to 0x50 or 0x51 without carrying), so the patches sit just inside and just outside
     * the 20-per-channel range the clear tools are tested against.
     */
    private static final int A = 0xFF3C78B4, B = 0xFFC83C3C, RED20 = 0x140000, RED21 = 0x150000;
    private EraseActivity a;
    private View v;
    /**
     * ox, oy place the picture's top-left inside the view; off is how far below the tool point the
     * finger lands, 140 by default and 40 while the magic offset bar is at 20.
     */
    private int ox, oy, off = 140;

    /** 320x160 (the work area's width, so it is not rescaled): A left, B right, test patches. */
    private static Bitmap picture() {
        // Layout: columns 0..159 are A and 160..319 are B; an A+RED20 square covers 20..39, an
        // A+RED21 square covers x 60..79 over rows 20..39, a B+RED21 block covers 260..269 x
        // 76..85, and two single B+10 pixels sit at (240,83) and (240,110).
        Bitmap b = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
        fill(b, A, 0, 0, 160, 160);
        fill(b, B, 160, 0, 320, 160);
        fill(b, A + RED20, 20, 20, 40, 40);
        fill(b, A + RED21, 60, 20, 80, 40);
        fill(b, B + RED21, 260, 76, 270, 86);
        b.setPixel(240, 83, B + 10);
        b.setPixel(240, 110, B + 10);
        return b;
    }

    /**
     * Fills the half-open box [l,r) x [t,bottom), so fill(b, A, 0, 0, 160, 160) stops at column
     * 159.
     */
    private static void fill(Bitmap b, int color, int l, int t, int r, int bottom) {
        for (int x = l; x < r; x++) {
            for (int y = t; y < bottom; y++) {
                b.setPixel(x, y, color);
            }
        }
    }

    private void start(Bitmap pic) {
        EraseActivity.sourceBitmap = pic;
        // The static is set before the build so the activity is created with this picture.
        a = Robolectric.buildActivity(EraseActivity.class).setup().visible().get();
        // Runs posted work so the views have their laid-out sizes before the offsets are computed.
        ShadowLooper.idleMainLooper();
        FrameLayout top = a.findViewById(R.id.flTop);
        v = top.getChildAt(0);
        // Assumes the picture is drawn centred in flTop; for example, a 320x400 flTop with a
        // 320x160 picture gives ox=0, oy=120.
        ox = (top.getWidth() - EraseActivity.sourceBitmap.getWidth()) / 2;
        oy = (top.getHeight() - EraseActivity.sourceBitmap.getHeight()) / 2;
    }

    private int px(int x, int y) {
        // resultBitmap has the view's size, so picture point (x,y) is read at (ox+x, oy+y).
        return a.resultBitmap.getPixel(ox + x, oy + y);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A touch at picture point (x, y) as the tools see it: the finger is off px (twice the offset bar) below. */
    private void touch(int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ox + x, oy + y + off, 0));
    }

    /** Raw touch points (no tool offset), one or two fingers. */
    private void pinch(int action, float... xy) {
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = ox + xy[2 * i];
            c[i].y = oy + xy[2 * i + 1];
        }
        // Pointer ids always list two entries, but only c.length of them are used; the trailing
        // arguments are meta state 0, x/y precision 1, then device, edge flags, source and flags
        // all 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, c.length, new int[] {0, 1}, c, 0, 1, 1, 0, 0, 0, 0));
    }

    private Bitmap frame() {
        Bitmap f = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(f));
        return f;
    }

    /** A finger stroke along row y, a frame drawn while it moves, then up; waits for the step snapshot. */
    private void stroke(int y, int... xs) throws Exception {
        // The stack size before the stroke tells the wait below whether this stroke pushed a step.
        int n = a.undoStack.size();
        EraseActivity.EraseView ev = (EraseActivity.EraseView) v;
        touch(MotionEvent.ACTION_DOWN, xs[0], y);
        for (int x : xs) {
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        // The frame is drawn mid-stroke, so the magic tool's background work must finish first.
        waitFor(() -> !ev.magicBusy);
        frame();
        touch(MotionEvent.ACTION_UP, xs[xs.length - 1], y);
        // Waits until auto clear is idle and either no step was pushed or the newest step's file
        // (files/step/IMG_<top index>.png) decodes, meaning the snapshot is fully written.
        waitFor(() -> !ev.autoClearBusy && (a.undoStack.size() == n || BitmapFactory.decodeFile(
                new File(a.getFilesDir(), "step/IMG_" + (a.undoStack.size() - 1) + ".png").getPath()) != null));
    }

    private void tint(int id, int color) {
        // Undo and redo show their state as a SRC_IN tint of a colour resource; this compares the
        // whole filter object.
        assertEquals(new PorterDuffColorFilter(a.getColor(color), PorterDuff.Mode.SRC_IN),
                ((ImageView) a.findViewById(id)).getColorFilter());
    }

    private void answer(String message, int button) {
        // Checks the message text of the newest dialog, then presses the given button and runs
        // what it posts.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Each tool button selects its tool; erase, restore, undo/redo and reset change the picture; zoom pans and pinches it instead. */
    @Test
    public void toolsEditThePicture() throws Exception {
        start(picture());
        int[] ids = {R.id.ivZoom, R.id.ivErase, R.id.ivRestore, R.id.ivAutoClear, R.id.ivMagicClear};
        int[] press = {R.drawable.zoom_press, R.drawable.erase_press, R.drawable.repair_press,
                R.drawable.autoclear_press, R.drawable.magicclear_press};
        int[] normal = {R.drawable.zoom_normal, R.drawable.erase_normal, R.drawable.repair_normal,
                R.drawable.autoclear_normal, R.drawable.magicclear_normal};
        int[] panels = {0, R.id.llErase, R.id.llErase, R.id.llAutoClear, R.id.llMagicClear};
        // Zoom comes last so the pan and pinch steps below start in zoom mode. Only the chosen
        // tool shows its press icon, and a panel is visible exactly when it is the chosen tool's
        // panel: erase and restore share llErase, and zoom (panel 0) leaves every panel hidden.
        for (int i : new int[] {1, 2, 3, 4, 0}) {
            click(ids[i]);
            for (int j = 0; j < 5; j++) {
                ImageView tool = a.findViewById(ids[j]);
                assertEquals(i == j ? press[j] : normal[j], shadowOf(tool.getDrawable()).getCreatedFromResId());
                if (j > 0) {
                    assertEquals(panels[j] == panels[i], a.findViewById(panels[j]).getVisibility() == View.VISIBLE);
                }
            }
        }
        // Before any stroke there is nothing to undo.
        tint(R.id.ivUndo, R.color.disable);

        click(R.id.ivErase);
        // An erase along row 40 clears that row but not row 100, 60 px away.
        stroke(40, 180, 240, 300);
        assertEquals(0, px(240, 40));
        assertEquals(B, px(240, 100));
        tint(R.id.ivUndo, R.color.white);
        tint(R.id.ivRedo, R.color.disable);

        click(R.id.ivRestore);
        // Restoring along 230..260 brings back B on the stroke, while (265,40) stays erased.
        stroke(40, 230, 250, 260);
        assertEquals(B, px(240, 40));
        assertEquals(0, px(265, 40));

        click(R.id.ivUndo);
        // Undo and redo take effect asynchronously, so pixels are polled rather than read at once.
        waitFor(() -> px(240, 40) == 0);
        tint(R.id.ivRedo, R.color.white);
        click(R.id.ivRedo);
        waitFor(() -> px(240, 40) == B);
        tint(R.id.ivRedo, R.color.disable);

        click(R.id.ivZoom);
        Bitmap before = a.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // In zoom mode a one-finger stroke and a two-finger spread from 100 px to 200 px apart
        // leave resultBitmap untouched and only move what is drawn: the A/B boundary now falls
        // between view x 210 and 250.
        stroke(100, 100, 130);
        pinch(MotionEvent.ACTION_DOWN, 100, 100);
        pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        pinch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        pinch(MotionEvent.ACTION_UP, 100, 100);
        assertTrue(before.sameAs(a.resultBitmap));
        Bitmap shown = frame();
        assertEquals(A, shown.getPixel(ox + 210, oy + 100));
        assertEquals(B, shown.getPixel(ox + 250, oy + 100));
        click(R.id.ivErase);
        // After zooming, a view stroke at 230..310 lands on picture point 175 of row 100, but not
        // on row 120 or on column 200.
        stroke(100, 230, 270, 310);
        assertEquals(0, px(175, 100));
        assertEquals(B, px(175, 120));
        assertEquals(B, px(200, 100));

        click(R.id.ivReset);
        // Reset goes through a confirm dialog; Yes restores the original pixels and empties both
        // stacks.
        answer("Are you sure you want to reset?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(picture().sameAs(Bitmap.createBitmap(a.resultBitmap, ox, oy, 320, 160)));
        tint(R.id.ivUndo, R.color.disable);
        tint(R.id.ivRedo, R.color.disable);
    }

    /** Auto clear floods the touched colour within 20 per channel; magic clear keeps to its bars' radius and offset. */
    @Test
    public void autoAndMagicClearKeepTheirRanges() throws Exception {
        start(picture());
        click(R.id.ivAutoClear);
        // A single tap at (100,100) on A clears A and the A+RED20 patch, keeps A+RED21 and B, and
        // pushes one step.
        stroke(100, 100);
        assertEquals(0, px(5, 5));
        assertEquals(0, px(30, 30));
        assertEquals(A + RED21, px(70, 30));
        assertEquals(B, px(200, 40));
        assertEquals(1, a.undoStack.size());

        click(R.id.ivMagicClear);
        ((SeekBar) a.findViewById(R.id.sbMagicOffset)).setProgress(20);
        ((SeekBar) a.findViewById(R.id.sbMagicRadius)).setProgress(35);
        // Twice the offset bar's 20, matching how far below the tool point the finger is placed.
        off = 40;
        // Tapping (240,80) with radius 35 clears B at 35 below and the B+10 pixel at 83, but keeps
        // 45 below, the B+10 pixel at 110, the B+RED21 block and B 60 px to the left.
        stroke(80, 240);
        assertEquals(0, px(240, 115));
        assertEquals(0, px(240, 83));
        assertEquals(B, px(240, 125));
        assertEquals(B + 10, px(240, 110));
        assertEquals(B + RED21, px(265, 80));
        assertEquals(B, px(180, 80));
        assertEquals(2, a.undoStack.size());

        // Panned left, a tap past the picture's right edge clears from its last column.
        click(R.id.ivZoom);
        // In zoom mode this drag moves the view 100 px left and pushes no step.
        stroke(100, 200, 100);
        click(R.id.ivAutoClear);
        // Auto clear is tested here with the default 140 finger offset.
        off = 140;
        stroke(40, 319);
        assertEquals(0, px(300, 40));
        assertEquals(3, a.undoStack.size());
    }

    /** Undo/redo rules: a new stroke after undo drops redo, undo to empty shows the original and disables undo; back asks. */
    @Test
    public void undoRedoStacksAndBackConfirmation() throws Exception {
        start(picture());
        click(R.id.ivErase);
        // Two erase steps, on rows 40 and 120, make the stack two deep.
        stroke(40, 180, 240, 300);
        stroke(120, 180, 240, 300);
        click(R.id.ivUndo);
        waitFor(() -> px(240, 120) == B);
        tint(R.id.ivRedo, R.color.white);
        // A new stroke after an undo empties the redo stack.
        stroke(120, 180, 240, 300);
        tint(R.id.ivRedo, R.color.disable);
        click(R.id.ivUndo);
        waitFor(() -> px(240, 120) == B);
        click(R.id.ivUndo);
        // Read with no wait, so undoing back to an empty stack shows the original within the
        // click.
        assertEquals(B, px(240, 40));
        tint(R.id.ivUndo, R.color.disable);
        tint(R.id.ivRedo, R.color.white);

        click(R.id.ivBack);
        String back = "Are you sure you want to go back without erase image?";
        // No keeps the screen; Yes finishes it with RESULT_CANCELED.
        answer(back, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        click(R.id.ivBack);
        answer(back, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /** Done downloads the photos pack once (a failed download toasts and sets no flag), then hands on the trimmed result. */
    @Test
    public void doneDownloadsPackOnceThenHandsOnTrimmedResult() throws Exception {
        Bitmap pic = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
        // Transparent except a B box covering 40..279 x 30..129, so the trimmed result should be
        // 240x100 and start with B.
        fill(pic, B, 40, 30, 280, 130);
        start(pic);
        // Clearing the flag makes Done attempt the download; with no server running it fails.
        PhotoEditorUtils.setPhotoLoad(false);
        click(R.id.ivDone);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed, please check your connection", ShadowToast.getTextOfLatestToast());
        assertFalse(PhotoEditorUtils.isPhotoLoad());
        assertFalse(a.isFinishing());

        try (AutoCloseable server = TestSupport.startServer()) {
            click(R.id.ivDone);
            Dialog progress = ShadowDialog.getLatestDialog();
            // While the pack downloads, a progress dialog that cannot be cancelled is shown.
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            assertFalse(shadowOf(progress).isCancelable());
            waitFor(a::isFinishing);
        }
        for (String dir : new String[] {"sticker", "font", "bg/Nature"}) {
            // The pack is unpacked into these folders under photosDir.
            assertTrue(dir, new File(PhotoEditorUtils.photosDir, dir).list().length > 0);
        }
        assertTrue(PhotoEditorUtils.isPhotoLoad());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // On success the trimmed result replaces the static sourceBitmap.
        Bitmap out = EraseActivity.sourceBitmap;
        assertEquals(240, out.getWidth());
        assertEquals(100, out.getHeight());
        assertEquals(B, out.getPixel(0, 0));

        // With the flag now set and the server closed, Done finishes without downloading again.
        start(pic);
        click(R.id.ivDone);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
