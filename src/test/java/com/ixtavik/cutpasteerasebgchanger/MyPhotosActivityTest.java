package com.ixtavik.cutpasteerasebgchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyPhotosActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric has no external volume (so no getExternalMediaDirs) until one is added. */
    @Before
    public void setUp() throws Exception {
        TestSupport.useExternalStorage();
    }

    /**
     * The modification time, in milliseconds, is what orders the list, so each test picks distinct
     * times.
     */
    private File photo(String name, long modified) throws Exception {
        File f = new File(app.getExternalMediaDirs()[0], app.getString(R.string.app_name) + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        f.setLastModified(modified);
        return f;
    }

    /**
     * The confirmation is an AlertDialog whose positive button starts the delete. The wait for the
     * dialog to close lets the test check the outcome afterwards.
     */
    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A view holder exists only after the RecyclerView has laid out, so it is polled for first.
     */
    private static View cell(RecyclerView rv, int pos, int id) throws Exception {
        TestSupport.waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    /** Saved PNGs listed newest first, a tap previews, selection, select all and delete, then the empty view. */
    @Test
    public void listsPreviewsSelectsAndDeletesPhotos() throws Exception {
        // Robolectric has no MediaStore provider; this one records the gallery rows the app removes.
        List<String> unlisted = new ArrayList<>();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
            public int delete(Uri u, String s, String[] a) {
                unlisted.add(a[0]);
                return 1;
            }
        });
        // Times of 1, 2 and 3 million ms make c the newest and a the oldest, so the list order is
        // c, b, a.
        File a = photo("a.png", 1_000_000), b = photo("b.png", 2_000_000), c = photo("c.png", 3_000_000);
        // A non-PNG file in the same folder must not be listed, so the count stays 3.
        new File(a.getParentFile(), "note.txt").createNewFile();
        // visible() attaches the window so the grid actually lays out its cells.
        ActivityController<MyPhotosActivity> screen = Robolectric.buildActivity(MyPhotosActivity.class).setup().visible();
        MyPhotosActivity act = screen.get();
        // Loading shows a dialog, and the list is read only after it closes.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        RecyclerView rv = act.findViewById(R.id.rcMyPhotos);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Position 0 holds c, the newest, so its path is what the preview receives.
        cell(rv, 0, R.id.iv2).performClick();
        Intent preview = shadowOf(act).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(c.getAbsolutePath(), preview.getStringExtra("photo"));

        View all = act.findViewById(R.id.ivSl2), del = act.findViewById(R.id.ivDel);
        // Entering selection mode reveals the iv4 check marks on the cells.
        act.findViewById(R.id.ivSl).performClick();
        assertEquals(View.VISIBLE, cell(rv, 1, R.id.iv4).getVisibility());
        // In selection mode a tap selects instead of previewing. Tag "0" means not everything is
        // selected, and the delete button appears.
        cell(rv, 1, R.id.iv2).performClick();
        assertEquals("0", all.getTag());
        assertEquals(View.VISIBLE, del.getVisibility());
        // Select-all toggles the tag between "1" and "0". Turning it off deselects everything and
        // hides delete again.
        all.performClick();
        assertEquals("1", all.getTag());
        all.performClick();
        assertEquals("0", all.getTag());
        assertEquals(View.GONE, del.getVisibility());
        cell(rv, 1, R.id.iv4).performClick();
        del.performClick();
        confirm();
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists());
        assertEquals(Collections.singletonList(b.getCanonicalPath()), unlisted);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rv.getAdapter().getItemCount());
        // After a delete the selection bar closes and the list shrinks to 2.
        assertEquals(View.GONE, act.findViewById(R.id.llSl).getVisibility());

        act.findViewById(R.id.ivSl).performClick();
        all.performClick();
        del.performClick();
        confirm();
        // Deleting every photo swaps the grid for the empty-state view.
        assertFalse(a.exists() || c.exists());
        assertEquals(View.VISIBLE, act.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, rv.getVisibility());

        // A reload from onStart leaves the attached grid on its own list until the new one is swapped in.
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is queued here instead of run, so the test controls when the reload
        // executes.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        photo("d.png", 4_000_000);
        // Restarting passes through onStart, which starts the reload that will pick up d.png.
        screen.pause().stop().restart();
        background.forEach(Runnable::run);
        // The background step has run, but the result is handed over on the main thread, so the
        // grid still shows its old empty list until the looper runs.
        assertEquals(0, rv.getAdapter().getItemCount());
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    /** The preview shares the photo through the FileProvider and deletes it after confirmation. */
    @Test
    public void previewSharesAndDeletesPhoto() throws Exception {
        File f = photo("p.png", 1_000_000);
        // The "photo" extra carries the absolute path, as the list screen sends it.
        Intent start = new Intent(app, PhotoPreviewActivity.class).putExtra("photo", f.getAbsolutePath()).putExtra("flag", true);
        PhotoPreviewActivity p = Robolectric.buildActivity(PhotoPreviewActivity.class, start).setup().get();
        p.findViewById(R.id.ivShare).performClick();
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The shared Uri comes from the FileProvider with authority package name plus ".provider",
        // and its last segment is the file name.
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        assertEquals("p.png", uri.getLastPathSegment());
        // The read grant lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        p.findViewById(R.id.ivDelete).performClick();
        // The file survives the first tap because deletion waits for the confirmation dialog.
        assertTrue(f.exists());
        confirm();
        assertFalse(f.exists());
        assertTrue(p.isFinishing());
        // After deleting, the preview finishes and opens the photo list again.
        assertEquals(MyPhotosActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }
}
