/*
 * Tests EditorActivity's background effects, glitter brush, overlays and saving. Each test starts
 * an editor with a 100x100 cutout. Where a background is needed, chooseBackground taps ivChangeBg,
 * puts a bitmap in the static EditorActivity.backgroundBitmap and delivers RESULT_OK as if
 * BackgroundActivity had returned. click() first idles 1.1 s so that the editor's one-second
 * repeat-tap guard never swallows a tap. Glitter checks render the lineDraw layer into a bitmap
 * and count its non-transparent pixels; list checks read the chosen position from the list's tag
 * and each row's iv3 marker.
 */
package com.ixtavik.cutpasteerasebgchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Random;

/** Editor jobs 19-22 (effects, glitter, overlays, save) on a background handed back by BackgroundActivity. */
@RunWith(RobolectricTestRunner.class)
public class EditorEffectsTest {
    /**
     * Built fresh for each test by startEditor.
     */
    private EditorActivity editor;

    @Before
    public void startEditor() throws Exception {
        new PhotoEditorUtils(RuntimeEnvironment.getApplication());
        TestSupport.installPhotosPack();
        // Set to false before each test; glitterPaintsStamps expects the instructions dialog on
        // the first glitter tap.
        PhotoEditorUtils.setGlitterInstruction(false);
        // withoutBackgroundToolsAndSaveAreRefused relies on starting with no background, so the
        // static is cleared.
        EditorActivity.backgroundBitmap = null;
        TestSupport.useExternalStorage();
        Bitmap cutout = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A default Paint fills with opaque black, so the cutout is transparent except for a black
        // 20x20 square at its centre. savingWritesPngAndOpensPreview expects that black in the
        // middle of the saved image.
        new Canvas(cutout).drawRect(40, 40, 60, 60, new android.graphics.Paint());
        EditorActivity.cutoutBitmap = cutout;
        editor = Robolectric.buildActivity(EditorActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T view(int id) {
        return editor.findViewById(id);
    }

    private void click(int id) {
        // Advances the main looper by 1100 ms, past the one-second guard that follows the previous
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Bitmap chooseBackground() {
        click(R.id.ivChangeBg);
        // Robolectric records a start for result in both shadow queues. Draining the plain queue
        // as well keeps savingWritesPngAndOpensPreview from mistaking this start for the preview.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).getNextStartedActivity();
        assertEquals(BackgroundActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        // A 120x160 gradient with seeded noise gives the filters varied colour to work on, and
        // seed 3 makes the pixels the same on every run. The channel ranges are red 60..198, green
        // 60..159 and blue 100..139.
        Bitmap bg = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Random random = new Random(3);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 120; x++) {
                int n = random.nextInt(40);
                bg.setPixel(x, y, Color.rgb(60 + x * 100 / 120 + n, 60 + y * 100 / 160, 100 + n));
            }
        }
        EditorActivity.backgroundBitmap = bg;
        // Delivers the result for the request-code-1 start captured above, which makes the editor
        // read the static background.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        return bg;
    }

    private View item(int listId, int position, int childId) {
        RecyclerView list = view(listId);
        // Lays the list out at 1000x200 so that the wanted rows are bound and have view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 200);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(childId);
    }

    private void pick(int listId, int position) {
        item(listId, position, R.id.iv2).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertChecked(int listId, int position, int other) {
        // The list keeps the checked position as a string in its tag; after row 8 is picked, for
        // example, the tag is "8".
        assertEquals("" + position, view(listId).getTag());
        assertEquals(View.VISIBLE, item(listId, position, R.id.iv3).getVisibility());
        assertEquals(View.GONE, item(listId, other, R.id.iv3).getVisibility());
    }

    private static Bitmap shown(View v) {
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    private Bitmap draw(int id) {
        View v = view(id);
        // Renders the view at its current size; Bitmap.createBitmap throws on a zero size, so the
        // view must already be laid out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private void stroke() {
        // One stroke: down at (20, 40), then move and up at (120, 40), all stamped with the same
        // time.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            view(R.id.lineDraw).dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], i == 0 ? 20 : 120, 40, 0));
        }
    }

    /** Counts the painted pixels of the glitter layer; [1] is their highest alpha. */
    private int[] painted() {
        Bitmap layer = draw(R.id.lineDraw);
        int[] px = new int[layer.getWidth() * layer.getHeight()];
        layer.getPixels(px, 0, layer.getWidth(), 0, 0, layer.getWidth(), layer.getHeight());
        int[] result = new int[2];
        for (int c : px) {
            // c >>> 24 gives the alpha byte as an unsigned value, and a pixel counts as painted
            // when that value is above 0.
            result[0] += c >>> 24 > 0 ? 1 : 0;
            result[1] = Math.max(result[1], c >>> 24);
        }
        return result;
    }

    /** 13 distinct previews built off the UI thread; a pick filters the background, NONE restores it. */
    @Test
    public void effectsFilterTheBackground() throws Exception {
        Bitmap bg = chooseBackground();
        // The previews are built off the UI thread; the spinner shows until they are done, and
        // then the list replaces it.
        assertEquals(View.VISIBLE, view(R.id.pbEffect).getVisibility());
        TestSupport.waitFor(() -> view(R.id.rcEffect).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.pbEffect).getVisibility());
        click(R.id.ivEffect);
        assertEquals(View.VISIBLE, view(R.id.llEffect).getVisibility());
        // There are thirteen rows, and the nested loop below checks all 78 pairs of previews for
        // differing pixels.
        assertEquals(13, ((RecyclerView) view(R.id.rcEffect)).getAdapter().getItemCount());
        List<?> previews = editor.effectBitmaps;
        for (int i = 0; i < 13; i++) {
            for (int j = i + 1; j < 13; j++) {
                assertFalse(i + "=" + j, ((Bitmap) previews.get(i)).sameAs((Bitmap) previews.get(j)));
            }
        }
        assertChecked(R.id.rcEffect, 0, 8);
        // Row 8 is expected to turn the pixel at (10, 10) grey, with equal red, green and blue,
        // and different from the source pixel.
        pick(R.id.rcEffect, 8);
        int p = shown(view(R.id.ivBg)).getPixel(10, 10);
        assertNotEquals(bg.getPixel(10, 10), p);
        assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
        assertChecked(R.id.rcEffect, 8, 0);
        pick(R.id.rcEffect, 0);
        // Row 0 is NONE, and it must put back a bitmap with exactly the original pixels.
        assertTrue(bg.sameAs(shown(view(R.id.ivBg))));
        assertChecked(R.id.rcEffect, 0, 8);
    }

    /** Instructions once; strokes stamp the picked brush at the bars' size and alpha; reset clears. */
    @Test
    public void glitterPaintsStamps() throws Exception {
        click(R.id.ivGlitter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // freecrop_ok closes the instructions, after which the glitter panel and the reset button
        // are shown.
        dialog.findViewById(R.id.freecrop_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, view(R.id.llGlitter).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ivGlitterReset).getVisibility());
        stroke();
        int[] first = painted();
        // The first stroke is drawn at full alpha, and its start point is gold: red above 200 and
        // blue below 60.
        assertEquals(255, first[1]);
        int gold = draw(R.id.lineDraw).getPixel(20, 40);
        assertTrue(Color.red(gold) > 200 && Color.blue(gold) < 60);

        ((SeekBar) view(R.id.sbGlitterSize)).setProgress(0);
        ((SeekBar) view(R.id.sbGlitterAlpha)).setProgress(100);
        // The size and alpha bars are moved before the reset, and the reset must leave no painted
        // pixel.
        click(R.id.ivGlitterReset);
        assertEquals(0, painted()[0]);
        stroke();
        int[] second = painted();
        assertTrue(second[0] > 0);
        // A different size changes how many pixels the same stroke covers. The alpha bar at 100
        // gives stamps of alpha 100, read at (16, 40), four pixels left of the stroke start.
        assertNotEquals(first[0], second[0]);
        assertEquals(100, Color.alpha(draw(R.id.lineDraw).getPixel(16, 40)));

        assertChecked(R.id.rcGlitter, 0, 1);
        pick(R.id.rcGlitter, 1);
        assertChecked(R.id.rcGlitter, 1, 0);
        click(R.id.ivGlitterReset);
        stroke();
        // OR-ing in 0xff000000 compares colours with alpha ignored, so the second brush must
        // differ in colour and not just in opacity.
        assertNotEquals(gold | 0xff000000, draw(R.id.lineDraw).getPixel(20, 40) | 0xff000000);

        click(R.id.ivGlitter);
        assertEquals(View.GONE, view(R.id.llGlitter).getVisibility());
        // The glitter button toggles its panel, and reopening does not show the instructions
        // again, so the dialog count stays at 1.
        click(R.id.ivGlitter);
        assertEquals(View.VISIBLE, view(R.id.llGlitter).getVisibility());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** No overlay is checked at first; a picked one, row 0 too, shows over the background at the opacity bar's alpha. */
    @Test
    public void overlayShowsAtChosenOpacity() throws Exception {
        chooseBackground();
        click(R.id.ivOverlay);
        assertEquals(View.VISIBLE, view(R.id.llOverlay).getVisibility());
        // No row is marked before a pick, unlike the effect list, where row 0 starts checked.
        assertEquals(View.GONE, item(R.id.rcOverlay, 0, R.id.iv3).getVisibility());
        pick(R.id.rcOverlay, 0);
        ImageView overlay = view(R.id.ivBgOverlay);
        assertTrue(BitmapFactory.decodeFile(PhotoEditorUtils.photosDir + "/overlay/o1.png").sameAs(shown(overlay)));
        // A new overlay appears at alpha 0.35, and moving the opacity bar to 100 doubles that to
        // 0.7.
        assertEquals(0.35f, overlay.getAlpha(), 0.001f);
        assertChecked(R.id.rcOverlay, 0, 1);
        pick(R.id.rcOverlay, 1);
        assertTrue(BitmapFactory.decodeFile(PhotoEditorUtils.photosDir + "/overlay/o2.png").sameAs(shown(overlay)));
        assertChecked(R.id.rcOverlay, 1, 0);
        ((SeekBar) view(R.id.sbOverlayOpacity)).setProgress(100);
        assertEquals(0.7f, overlay.getAlpha(), 0.001f);
    }

    /** Done writes the canvas, glitter included, to a PNG in the media folder and opens its preview. */
    @Test
    public void savingWritesPngAndOpensPreview() throws Exception {
        chooseBackground();
        click(R.id.ivGlitter);
        stroke();
        // The canvas is captured before done, because done closes the glitter tool and the editor
        // then finishes. The saved PNG must match this capture pixel for pixel.
        Bitmap canvas = draw(R.id.flTop);
        click(R.id.ivDone);
        assertEquals(View.GONE, view(R.id.llGlitter).getVisibility());
        // The preview start is not queued at once, so the test polls until it appears.
        TestSupport.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        File png = new File(preview.getStringExtra("photo"));
        // The PNG goes to a folder named after the app in the first external media directory, and
        // its path reaches PhotoPreviewActivity as the photo extra.
        assertEquals(new File(editor.getExternalMediaDirs()[0], editor.getString(R.string.app_name)), png.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertTrue(saved.sameAs(canvas));
        int glitter = saved.getPixel(20, 40);
        assertTrue(Color.red(glitter) > 200 && Color.blue(glitter) < 60);
        assertEquals(Color.BLACK, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        assertTrue(editor.isFinishing());
        // Finishing after a save also clears the static background.
        assertNull(EditorActivity.backgroundBitmap);
    }

    /** Rule: without a background, effects, overlays and saving are refused with a toast; done closes the open tool first. */
    @Test
    public void withoutBackgroundToolsAndSaveAreRefused() throws Exception {
        click(R.id.ivEffect);
        assertEquals("Please add background.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.llEffect).getVisibility());
        ShadowToast.reset();
        click(R.id.ivOverlay);
        assertEquals("Please add background.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.llOverlay).getVisibility());
        ShadowToast.reset();
        click(R.id.ivGlitter);
        // Glitter opens without a background; done then closes it and refuses to save.
        click(R.id.ivDone);
        assertEquals("Please add background.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.llGlitter).getVisibility());
        // Two seconds of main-looper time let any queued save run before the checks that nothing
        // was started or written.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertFalse(editor.isFinishing());
        assertEquals(0, new File(editor.getExternalMediaDirs()[0], editor.getString(R.string.app_name)).list().length);
    }
}
