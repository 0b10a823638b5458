/*
 * Tests the stickers that EditorActivity places on its flTop canvas and the tool panels that act
 * on the selected one. Each test opens the editor with a solid 200x160 cutout, which becomes the
 * first StickerView on the canvas. Photo stickers come back from FreeCropActivity and
 * EraseActivity through their static sourceBitmap fields, pack stickers come from the sticker
 * list, and text comes from the text dialog. Touches are dispatched straight to handle and image
 * views, and click() moves the clock 1001 ms ahead so the editor's one-second repeat-tap guard
 * lets each tap through. bars() reports which bottom bar shows, which reflects the kind of item
 * selected.
 */
package com.ixtavik.cutpasteerasebgchanger;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;
import com.ixtavik.cutpasteerasebgchanger.extra.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import textsticker.TextStickerView;

/** The editor's cutout, photo, pack and text stickers and their tools (EditorActivity). */
@RunWith(RobolectricTestRunner.class)
public class EditorStickerTest {
    private EditorActivity editor;

    @Before
    public void openEditor() throws Exception {
        new PhotoEditorUtils(RuntimeEnvironment.getApplication());
        TestSupport.installPhotosPack();
        TestSupport.useExternalStorage();
        // StickerView.is3D is static, so a 3D mode left on by another test is cleared here.
        StickerView.is3D = false;
        EditorActivity.backgroundBitmap = null;
        // An orange cutout, (200, 100, 50), whose exact pixels tiltAndColourEditPhotoSticker
        // checks after colour edits.
        EditorActivity.cutoutBitmap = solid(200, 160, Color.rgb(200, 100, 50));
        editor = Robolectric.buildActivity(EditorActivity.class).setup().visible().get();
        idle();
    }

    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static void idle() {
        // Runs 300 ms of main-looper time so that work posted by a tap or touch is done before the
        // next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private <T extends View> T v(int id) {
        return editor.findViewById(id);
    }

    private void click(int id) {
        // 1001 ms is just past the one-second guard. backClosesToolThenAsksBeforeLeaving taps once
        // without this step to show that the second tap is ignored.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        v(id).performClick();
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private <T extends View> List<T> onCanvas(Class<T> type) {
        FrameLayout canvas = v(R.id.flTop);
        List<T> found = new ArrayList<>();
        // Only direct children of the canvas are searched, in child order; the tests take index 0
        // as the cutout sticker and later indices as added items.
        for (int i = 0; i < canvas.getChildCount(); i++) {
            if (type.isInstance(canvas.getChildAt(i))) {
                found.add(type.cast(canvas.getChildAt(i)));
            }
        }
        return found;
    }

    /** V or G per view, e.g. "VGG". */
    private static String vis(View... views) {
        StringBuilder b = new StringBuilder();
        for (View view : views) {
            b.append(view.getVisibility() == View.VISIBLE ? 'V' : 'G');
        }
        return b.toString();
    }

    private String bars() {
        // The three letters stand for the main bar, the sticker bar and the text bar; "VGG" means
        // only the main bar shows.
        return vis(v(R.id.llBottom), v(R.id.llBottomSticker), v(R.id.llBottomTxtSticker));
    }

    private View row(int listId, int position, int viewId) {
        // No layout is forced here, so the row must already be bound by the visible editor's
        // layout.
        return ((RecyclerView) v(listId)).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    private static Bitmap shown(View sticker) {
        // Reads the bitmap the sticker displays, which differs from the sticker's bitmap field
        // once colour edits are applied.
        return ((BitmapDrawable) ((ImageView) sticker.findViewById(R.id.imgSticker)).getDrawable()).getBitmap();
    }

    /** The cutout sticker on the canvas moves, resizes, rotates and flips; it has no close handle. */
    @Test
    public void cutoutStickerMovesResizesRotatesAndFlips() {
        List<StickerView> stickers = onCanvas(StickerView.class);
        assertEquals(1, stickers.size());
        StickerView s = stickers.get(0);
        // The cutout is placed by reference, the same object as the static.
        assertSame(EditorActivity.cutoutBitmap, s.bitmap);
        assertEquals("G", vis(s.imgZoom));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) s.getLayoutParams();
        int left = lp.leftMargin, top = lp.topMargin;
        // A down and then a move by (40, 20) shift the margins by the same amounts. The drag also
        // selects the sticker, so the zoom and rotate handles appear.
        touch(s.imgSticker, ACTION_DOWN, 300, 300);
        touch(s.imgSticker, ACTION_MOVE, 340, 320);
        assertEquals(left + 40, lp.leftMargin);
        assertEquals(top + 20, lp.topMargin);
        assertEquals("VVG", vis(s.imgZoom, s.imgRotate, s.imgClose));

        int[] at = new int[2];
        v(R.id.flTop).getLocationOnScreen(at);
        // The sticker centre in screen coordinates: the canvas origin, plus the margins, plus half
        // the size.
        float cx = at[0] + lp.leftMargin + s.getWidth() / 2f, cy = at[1] + lp.topMargin + s.getHeight() / 2f;
        // The rotate handle is pressed 100 px right of the centre and moved to 100 px below it.
        // Because y grows downward, that is a quarter turn of 90 degrees.
        touch(s.imgRotate, ACTION_DOWN, cx + 100, cy);
        touch(s.imgRotate, ACTION_MOVE, cx, cy + 100);
        assertEquals(90f, s.getRotation(), 1f);
        s.setRotation(0);

        int width = s.getWidth(), height = s.getHeight();
        touch(s.imgZoom, ACTION_DOWN, 500, 500);
        // A 40 px drag of the zoom handle widens the sticker by 80 px and keeps its aspect ratio;
        // a 200x160 view, for example, would become 280x224.
        touch(s.imgZoom, ACTION_MOVE, 540, 500);
        assertEquals(width + 80, lp.width, 2);
        assertEquals(lp.width * height / (float) width, lp.height, 2);

        // Flip mirrors only the image view, through scaleX, and a second flip restores it.
        s.imgFlip.performClick();
        assertEquals(-1f, s.imgSticker.getScaleX(), 0f);
        s.imgFlip.performClick();
        assertEquals(1f, s.imgSticker.getScaleX(), 0f);
    }

    private Intent pickIn(String title, int button) {
        // Checks the chooser dialog's title, presses one of its source buttons and returns the
        // intent that button started.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        d.findViewById(button).performClick();
        return shadowOf(editor).getNextStartedActivity();
    }

    private static void writeShot(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a solid blue 120x90 JPEG as the photo to be picked or captured.
            solid(120, 90, Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Checks the picked photo reached the crop screen and answers with its result in EraseActivity.sourceBitmap. */
    private Bitmap cropReturns() {
        idle();
        Intent crop = shadowOf(editor).getNextStartedActivity();
        assertEquals(FreeCropActivity.class.getName(), crop.getComponent().getClassName());
        // The picked photo reaches the crop screen in the static FreeCropActivity.sourceBitmap,
        // which must be mutable.
        assertTrue(FreeCropActivity.sourceBitmap.isMutable());
        FreeCropActivity.sourceBitmap = null;
        // The crop result comes back in EraseActivity.sourceBitmap, so a red 80x80 bitmap is put
        // there before RESULT_OK is delivered.
        EraseActivity.sourceBitmap = solid(80, 80, Color.RED);
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, null);
        idle();
        return EraseActivity.sourceBitmap;
    }

    /** Add a photo from the gallery, change it from the camera (a missing shot is refused), edit it on the erase screen. */
    @Test
    public void addChangeAndEditPhoto() throws Exception {
        FreeCropActivity.sourceBitmap = null;
        click(R.id.ivAddImg);
        Intent pick = pickIn("Add Photo", R.id.ivGallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The file name comes from PhotoEditorUtils.getCamFileName(). The camera step below
        // rebuilds the path the same way, because the editor reads its shot from there and the
        // camera result carries no data.
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + PhotoEditorUtils.getCamFileName() + ".jpg");
        shot.getParentFile().mkdirs();
        writeShot(shot);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        Bitmap added = cropReturns();
        List<StickerView> stickers = onCanvas(StickerView.class);
        assertEquals(2, stickers.size());
        StickerView s = stickers.get(1);
        // The added sticker is the second child and shows the crop result by reference.
        assertSame(added, s.bitmap);

        // Touching the new sticker selects it, so Change Photo acts on it.
        touch(s.imgSticker, ACTION_DOWN, 10, 10);
        click(R.id.ivChangeImg);
        Intent camera = pickIn("Change Photo", R.id.ivCamera);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        shot = new File(shot.getParentFile(), "temp" + PhotoEditorUtils.getCamFileName() + ".jpg");
        shot.delete();
        // With the shot file missing, the editor shows "Invalid image" and starts nothing.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Invalid image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        writeShot(shot);
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        Bitmap changed = cropReturns();
        // Changing replaces the selected sticker's bitmap instead of adding a sticker, and the
        // temporary shot file is deleted afterwards.
        assertEquals(2, onCanvas(StickerView.class).size());
        assertSame(changed, s.bitmap);
        assertFalse(shot.exists());

        click(R.id.ivEditImg);
        Intent erase = shadowOf(editor).getNextStartedActivity();
        assertEquals(EraseActivity.class.getName(), erase.getComponent().getClassName());
        // Edit hands the sticker's current bitmap to EraseActivity, and the returned
        // EraseActivity.sourceBitmap becomes the sticker's bitmap.
        assertSame(changed, EraseActivity.sourceBitmap);
        EraseActivity.sourceBitmap = solid(50, 50, Color.GREEN);
        shadowOf(editor).receiveResult(erase, Activity.RESULT_OK, null);
        assertSame(EraseActivity.sourceBitmap, s.bitmap);
    }

    /** 3D tilt and colour edit of the selected photo sticker. */
    @Test
    public void tiltAndColourEditPhotoSticker() throws Exception {
        StickerView s = onCanvas(StickerView.class).get(0);
        touch(s.imgSticker, ACTION_DOWN, 10, 10);
        // 3D mode shows its panel and hides the zoom handle.
        click(R.id.iv3D);
        assertEquals("VG", vis(v(R.id.ll3D), s.imgZoom));
        ((SeekBar) v(R.id.sbX)).setProgress(25);
        ((SeekBar) v(R.id.sbY)).setProgress(0);
        // Both readings fit angle = progress - 15: progress 25 gives 10 degrees about X, shown in
        // tvX, and 0 gives -15 about Y. In 3D the image is also scaled to 0.7.
        assertEquals(10f, s.imgSticker.getRotationX(), 0f);
        assertEquals(-15f, s.imgSticker.getRotationY(), 0f);
        assertEquals("10", ((TextView) v(R.id.tvX)).getText().toString());
        assertEquals(0.7f, s.imgSticker.getScaleX(), 0.001f);

        click(R.id.ivEdit);
        // Edit mode swaps the 3D panel for the colour panel and brings the zoom handle back.
        assertEquals("GVV", vis(v(R.id.ll3D), v(R.id.llEdit), s.imgZoom));
        ((SeekBar) v(R.id.sbBrightness)).setProgress(50);
        // A colour edit lands after the bar moves, so the test polls the sticker's value before
        // reading the displayed picture. Brightness 50 halves each channel, (200, 100, 50)
        // becoming (100, 50, 25), and 100 leaves it unchanged.
        TestSupport.waitFor(() -> s.brightness == 50);
        assertEquals(Color.rgb(100, 50, 25), centre(s));
        ((SeekBar) v(R.id.sbBrightness)).setProgress(100);
        TestSupport.waitFor(() -> s.brightness == 100);
        assertEquals(Color.rgb(200, 100, 50), centre(s));
        ((SeekBar) v(R.id.sbContrast)).setProgress(0);
        TestSupport.waitFor(() -> s.contrast == 0);
        // Contrast 0 flattens every channel to mid grey, 128.
        assertEquals(Color.rgb(128, 128, 128), centre(s));
        ((SeekBar) v(R.id.sbContrast)).setProgress(100);
        ((SeekBar) v(R.id.sbSaturation)).setProgress(0);
        // Saturation 0 at full contrast gives a grey brighter than 100.
        TestSupport.waitFor(() -> s.saturation == 0 && s.contrast == 100);
        int c = centre(s);
        assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c) && Color.red(c) > 100);
        // The edits change only the displayed picture; the sticker's source bitmap keeps its
        // original colour.
        assertEquals(Color.rgb(200, 100, 50), s.bitmap.getPixel(5, 5));
    }

    private static int centre(StickerView s) {
        Bitmap b = shown(s);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The sticker list adds the chosen pack sticker, with the zoom handle only, and it can be closed. */
    @Test
    public void stickerListAddsStickerThatCanBeClosed() {
        // The pack holds three stickers, and row 1 adds the one from sticker/s2.png.
        click(R.id.ivSticker);
        assertEquals("V", vis(v(R.id.llSticker)));
        assertEquals(3, ((RecyclerView) v(R.id.rcSticker)).getAdapter().getItemCount());
        row(R.id.rcSticker, 1, R.id.iv2).performClick();
        List<StickerView> stickers = onCanvas(StickerView.class);
        assertEquals(2, stickers.size());
        StickerView s = stickers.get(1);
        Bitmap pack = BitmapFactory.decodeFile(new File(PhotoEditorUtils.photosDir, "sticker/s2.png").getPath());
        assertEquals(pack.getPixel(32, 32), s.bitmap.getPixel(s.bitmap.getWidth() / 2, s.bitmap.getHeight() / 2));
        // Pack stickers show the close and zoom handles but not the horizontal-scale handle.
        assertEquals("VVG", vis(s.imgClose, s.imgZoom, s.imgHScaleLeft));

        s.imgClose.performClick();
        assertEquals(1, onCanvas(StickerView.class).size());
        // Closing removes the sticker, and with nothing selected only the main bar shows.
        assertEquals("VGG", bars());
    }

    private TextStickerView addText(String text) {
        // Pressing OK while the input is empty sets an error on it and keeps the dialog open.
        click(R.id.ivTextSticker);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText input = d.findViewById(R.id.et1);
        d.findViewById(R.id.ivOk).performClick();
        assertEquals("Please enter text", input.getError().toString());
        assertTrue(d.isShowing());
        input.setText(text);
        d.findViewById(R.id.ivOk).performClick();
        idle();
        assertFalse(d.isShowing());
        List<TextStickerView> texts = onCanvas(TextStickerView.class);
        // The new text sticker is the last text child on the canvas.
        return texts.get(texts.size() - 1);
    }

    /** Opaque pixels of the text's picture in exactly that colour. */
    private static int pixels(TextStickerView t, int color) {
        Bitmap b = shown(t);
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                n += b.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    private void drag(int barId, boolean toEnd) {
        View bar = v(barId);
        // Pressing 50 px beyond one end of the bar takes the colour at that end; the left end of
        // sbTxtColor gives black.
        touch(bar, ACTION_DOWN, toEnd ? bar.getWidth() + 50 : -50, 5);
    }

    /** Text stickers: add (empty refused), font, colour, shadow, gradient, opacity, edit and close. */
    @Test
    public void textStickerToolsEditAndClose() {
        TextStickerView t = addText("Hi");
        assertEquals("Hi", t.getText());
        // A selected text sticker shows the text bar, and new text is drawn in white.
        assertEquals("GGV", bars());
        assertTrue(pixels(t, Color.WHITE) > 100);

        click(R.id.ivStyle);
        Bitmap before = shown(t);
        row(R.id.rcStyle, 1, R.id.tvFont).performClick();
        // Font row 1 re-renders the text, so the displayed bitmap changes.
        assertEquals(1, t.getFontPos());
        assertFalse(before.sameAs(shown(t)));

        click(R.id.ivTxtColor);
        // Opening the colour tool closes the style panel.
        assertEquals("GV", vis(v(R.id.llStyle), v(R.id.llTxtColor)));
        drag(R.id.sbTxtColor, false);
        assertEquals(0, pixels(t, Color.WHITE));
        assertTrue(pixels(t, Color.BLACK) > 100);

        click(R.id.ivTxtShadow);
        // Shadow radius 10 widens the picture by 40 px. The loop keeps the most opaque pixel of
        // column 19, and the mask 0xf0ffff drops alpha and the low half of red. The result
        // 0xf00000 therefore means red is at least 240, with no green or blue.
        int width = shown(t).getWidth();
        ((SeekBar) v(R.id.sbTxtShadow)).setProgress(10);
        drag(R.id.sbTxtShadowColor, true);
        Bitmap b = shown(t);
        assertEquals(width + 40, b.getWidth());
        int halo = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            halo = Color.alpha(b.getPixel(19, y)) > Color.alpha(halo) ? b.getPixel(19, y) : halo;
        }
        assertEquals(0xf00000, halo & 0xf0ffff);

        click(R.id.ivTxtGradient);
        row(R.id.rcTxtGradient, 0, R.id.iv2).performClick();
        // A gradient replaces the solid colour, so no black pixels remain; picking a colour again
        // drops the gradient, setting its position to -1.
        assertEquals(0, t.getGradientPos());
        assertEquals(0, pixels(t, Color.BLACK));
        click(R.id.ivTxtColor);
        drag(R.id.sbTxtColor, false);
        assertEquals(-1, t.getGradientPos());
        assertTrue(pixels(t, Color.BLACK) > 100);

        click(R.id.ivTxtOpacity);
        ((SeekBar) v(R.id.sbTxtOpacity)).setProgress(100);
        // The opacity bar sets the image alpha directly, 100 at progress 100.
        assertEquals(100, ((ImageView) t.findViewById(R.id.imgSticker)).getImageAlpha());

        // On a text sticker the flip handle opens the Update Text dialog, filled with the current
        // text.
        t.findViewById(R.id.imgFlip).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Update Text", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        EditText input = d.findViewById(R.id.et1);
        assertEquals("Hi", input.getText().toString());
        input.setText("Hello");
        d.findViewById(R.id.ivOk).performClick();
        assertEquals("Hello", t.getText());
        // The update edits the same view in place, which keeps its position on the canvas.
        assertEquals(t, onCanvas(TextStickerView.class).get(0));

        // Closing the text removes it and brings the main bar back.
        t.findViewById(R.id.imgClose).performClick();
        idle();
        assertEquals(0, onCanvas(TextStickerView.class).size());
        assertEquals("VGG", bars());
    }

    /** Rule: a touched sticker or text is selected alone, with its handles and its bottom bar; the empty canvas deselects all. */
    @Test
    public void touchSelectsOneItemAndItsBottomBar() {
        StickerView photo = onCanvas(StickerView.class).get(0);
        click(R.id.ivSticker);
        row(R.id.rcSticker, 0, R.id.iv2).performClick();
        StickerView pack = onCanvas(StickerView.class).get(1);
        TextStickerView t = addText("A");
        View text = t.findViewById(R.id.imgClose);
        // The newly added text is the selected item: the sticker list has closed, the pack
        // sticker's handles are hidden and the text's close handle shows.
        assertEquals("GGV", vis(v(R.id.llSticker), pack.imgZoom, text));

        touch(photo.imgSticker, ACTION_DOWN, 10, 10);
        // Each touch selects only the touched item. A photo sticker brings the sticker bar, a pack
        // sticker the main bar and a text sticker the text bar.
        assertEquals("VGG", vis(photo.imgZoom, pack.imgZoom, text));
        assertEquals("GVG", bars());
        touch(pack.imgSticker, ACTION_DOWN, 10, 10);
        assertEquals("GVG", vis(photo.imgZoom, pack.imgZoom, text));
        assertEquals("VGG", bars());
        touch(t.findViewById(R.id.imgSticker), ACTION_DOWN, 10, 10);
        assertEquals("GGV", vis(photo.imgZoom, pack.imgZoom, text));
        assertEquals("GGV", bars());

        click(R.id.ivStyle);
        assertEquals("V", vis(v(R.id.llStyle)));
        // Selecting another item closes the open style panel and deactivates its button.
        touch(photo.imgSticker, ACTION_DOWN, 10, 10);
        assertEquals("GG", vis(v(R.id.llStyle), text));
        assertFalse(v(R.id.ivStyle).isActivated());
        // Touching the empty rlTop area deselects everything and brings the main bar back.
        touch(v(R.id.rlTop), ACTION_DOWN, 1, 1);
        assertEquals("GGG", vis(photo.imgZoom, pack.imgZoom, text));
        assertEquals("VGG", bars());
    }

    /** Rule: back closes an open tool first; with none open it asks before leaving unsaved; a repeat tap within 1 s is ignored. */
    @Test
    public void backClosesToolThenAsksBeforeLeaving() {
        StickerView photo = onCanvas(StickerView.class).get(0);
        touch(photo.imgSticker, ACTION_DOWN, 10, 10);
        click(R.id.iv3D);
        // This second tap does not move the clock, so it falls inside the one-second guard and is
        // ignored, and 3D stays open.
        v(R.id.iv3D).performClick();
        assertEquals("VG", vis(v(R.id.ll3D), photo.imgZoom));
        // Back with a tool open closes 3D, turns StickerView.is3D off and shows no dialog.
        editor.onBackPressed();
        assertEquals("GV", vis(v(R.id.ll3D), photo.imgZoom));
        assertFalse(StickerView.is3D);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // A background is set before leaving, and back with no tool open then asks before the
        // editor closes.
        EditorActivity.backgroundBitmap = solid(4, 4, Color.BLUE);
        click(R.id.ivBack);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to go back without save?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // No keeps the editor open, while Yes (below) finishes it and clears the static
        // background.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(editor.isFinishing());
        // The system back reaches the same question as the ivBack button.
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertNull(EditorActivity.backgroundBitmap);
    }
}
