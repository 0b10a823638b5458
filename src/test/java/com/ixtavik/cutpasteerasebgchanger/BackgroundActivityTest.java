/*
 * Exercises BackgroundActivity's category pager against the installed pack's local files and a
 * local HTTP server on port 8765. The lists fill only after background work, so page() polls until
 * a category's fragment has both its view and an adapter; item() then reads a row of that
 * fragment's list. The statics EditorActivity.backgroundBitmap and BackgroundActivity.startPage
 * carry the chosen bitmap and the last page between activities, so setUp resets them. The third
 * test follows the own-photo path: gallery pick, BgCutActivity for rotate, flip and crop, then the
 * cut result handed back as the background.
 */
package com.ixtavik.cutpasteerasebgchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RealMedia.class)
public class BackgroundActivityTest {
    @Before
    public void setUp() throws Exception {
        // Re-creates PhotoEditorUtils and installs the photos pack, so each test starts with the
        // same local files under PhotoEditorUtils.photosDir.
        new PhotoEditorUtils(RuntimeEnvironment.getApplication());
        TestSupport.installPhotosPack();
        // These statics outlive a single activity, so they are reset here.
        // downloadsRemoteBackgroundAndReturnsIt expects startPage to change from this 0 to 1.
        EditorActivity.backgroundBitmap = null;
        BackgroundActivity.startPage = 0;
    }

    private static BackgroundPageFragment page(BackgroundActivity a, String folder) throws Exception {
        // A one-element array lets the lambda hand out the found fragment; if several fragments
        // match, the last one seen wins.
        BackgroundPageFragment[] f = new BackgroundPageFragment[1];
        TestSupport.waitFor(() -> {
            // Every fragment in the manager is cast to BackgroundPageFragment, so this works only
            // while the activity hosts no other fragment type.
            for (Object o : a.getSupportFragmentManager().getFragments()) {
                BackgroundPageFragment p = (BackgroundPageFragment) o;
                // A fragment counts as ready only once its rcBg list has an adapter, that is, once
                // its thumbnails are loaded.
                if (folder.equals(p.folderName) && ((RecyclerView) p.getView().findViewById(R.id.rcBg)).getAdapter() != null) {
                    f[0] = p;
                }
            }
            return f[0] != null;
        });
        return f[0];
    }

    private static View item(BackgroundPageFragment p, int pos, int id) {
        RecyclerView rv = p.getView().findViewById(R.id.rcBg);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // works only for rows already on screen.
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    /** A tab opens its category; local files, then the server's not-yet-local ones, which download on click and are returned. */
    @Test
    public void downloadsRemoteBackgroundAndReturnsIt() throws Exception {
        File love = new File(PhotoEditorUtils.photosDir, "bg/Love");
        // Copying 05.png into the local Love folder makes it local, so the list below shows it
        // among the local files and not as a download.
        Files.copy(new File(TestSupport.CONTENT, "bg/Love/05.png").toPath(), new File(love, "05.png").toPath());
        // try-with-resources closes the server even when an assertion fails, which frees the port
        // for the next test.
        try (AutoCloseable server = TestSupport.startServer()) {
            BackgroundActivity a = Robolectric.buildActivity(BackgroundActivity.class).setup().visible().get();
            page(a, "Sunset");
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            RecyclerView tabs = a.findViewById(R.id.rcTab);
            // Tab row 1 is Love; tapping its image switches the pager to page 1.
            tabs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv1).performClick();
            assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
            BackgroundPageFragment p = page(a, "Love");
            // The expected order is the local files first (01 and the copied 05), then only those
            // server entries not already local, here 06 as a URL.
            assertEquals(Arrays.asList(new File(love, "01.png").getAbsolutePath(), new File(love, "05.png").getAbsolutePath(),
                    "http://localhost:8765/bg/Love/06.png"), p.thumbnails);
            // The iv3 marker is hidden on local row 1 and shown on remote row 2.
            assertEquals(View.GONE, item(p, 1, R.id.iv3).getVisibility());
            assertEquals(View.VISIBLE, item(p, 2, R.id.iv3).getVisibility());
            // Clicking the remote row is expected to download the file into the Love folder,
            // decode it into EditorActivity.backgroundBitmap and finish with RESULT_OK.
            item(p, 2, R.id.iv2).performClick();
            TestSupport.waitFor(() -> a.isFinishing());
            File got = new File(love, "06.png");
            assertTrue(got.exists());
            Bitmap expected = BitmapFactory.decodeFile(new File(TestSupport.CONTENT, "bg/Love/06.png").getPath());
            assertTrue(expected.sameAs(EditorActivity.backgroundBitmap));
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            // startPage records the page the background came from, 1 here.
            assertEquals(1, BackgroundActivity.startPage);
            // Exactly one dialog is expected to have been shown during the download.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        }
    }

    /** Rules: without the server the list falls back to PhotoEditorUtils.getBackgroundList; an answer that is not JSON keeps the local list. */
    @Test
    public void listFallsBackWithoutServerAndKeepsLocalOnBadJson() throws Exception {
        ProxySelector system = ProxySelector.getDefault();
        // Localhost goes direct and every other host goes through an HTTP proxy on the loopback
        // address. No server is started yet, so the activity must use its fallback list.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("localhost".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 9)));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        HttpServer bad = null;
        try {
            BackgroundActivity a = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
            // The fallback list is what PhotoEditorUtils.getBackgroundList returns for Sunset: a
            // JSON object whose data array is appended after the one local file, 01.png.
            JSONArray res = new JSONObject(PhotoEditorUtils.getBackgroundList("Sunset")).getJSONArray("data");
            List<Object> expected = new ArrayList<>(Collections.singletonList(new File(PhotoEditorUtils.photosDir, "bg/Sunset/01.png").getAbsolutePath()));
            for (int i = 0; i < res.length(); i++) {
                expected.add(res.getString(i));
            }
            assertEquals(expected, page(a, "Sunset").thumbnails);
            // Second phase: a server on the same port answers every path with status 200 and
            // invalid JSON.
            bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
            bad.createContext("/", ex -> {
                // The declared length 3 matches the three bytes written, so the body arrives
                // complete and the failure comes from parsing it.
                ex.sendResponseHeaders(200, 3);
                ex.getResponseBody().write("{x]".getBytes());
                ex.close();
            });
            bad.start();
            a = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
            // On unparsable JSON only the local entry remains, and the fallback entries are not
            // added.
            assertEquals(expected.subList(0, 1), page(a, "Sunset").thumbnails);
        } finally {
            if (bad != null) {
                bad.stop(0);
            }
            // Stopping the server and restoring the previous selector in finally keeps them from
            // affecting later tests.
            ProxySelector.setDefault(system);
        }
    }

    /** Own photo from the gallery goes through BgCutActivity (rotate, flip, crop to 720:950) and back as the background. */
    @Test
    public void ownPhotoIsRotatedFlippedAndCroppedToShape() throws Exception {
        // The 400x200 source is split into four 200x100 quadrants, with q % 2 picking the column
        // and q / 2 the row: red top-left, green top-right, blue bottom-left, yellow bottom-right.
        Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(src);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int q = 0; q < 4; q++) {
            Paint paint = new Paint();
            paint.setColor(colors[q]);
            c.drawRect(q % 2 * 200, q / 2 * 100, q % 2 * 200 + 200, q / 2 * 100 + 100, paint);
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "own.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BackgroundActivity a = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
        a.findViewById(R.id.ivAdd).performClick();
        // The add button opens a chooser dialog, and its gallery button starts an ACTION_PICK for
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.ivGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Running 200 ms of main-looper time handles the picked image, after which BgCutActivity
        // is expected to be started.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult cut = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BgCutActivity.class.getName(), cut.intent.getComponent().getClassName());
        // BgCutActivity is built from the exact intent the background screen sent, so it receives
        // the same extras.
        BgCutActivity b = Robolectric.buildActivity(BgCutActivity.class, cut.intent).setup().get();
        b.findViewById(R.id.ivRotate).performClick();
        b.findViewById(R.id.ivFlip).performClick();
        b.findViewById(R.id.ivDone).performClick();
        assertTrue(b.isFinishing());
        // The two activities are built separately, so the cut screen's result code is passed back
        // to the background screen by hand.
        shadowOf(a).receiveResult(cut.intent, shadowOf(b).getResultCode(), null);
        Bitmap bg = EditorActivity.backgroundBitmap;
        // Rotate plus flip transposes the image, so the 400x200 source turns portrait. The crop
        // then yields 720 wide and 950 high, within 2 px.
        assertEquals(720, bg.getWidth());
        assertEquals(950, bg.getHeight(), 2);
        // In the transposed picture red stays top-left and yellow bottom-right, while green and
        // blue swap to bottom-left and top-right. Sampling 100 px in from each edge stays clear of
        // the quadrant borders.
        assertEquals(Color.RED, bg.getPixel(100, 100));
        assertEquals(Color.BLUE, bg.getPixel(620, 100));
        assertEquals(Color.GREEN, bg.getPixel(100, 850));
        assertEquals(Color.YELLOW, bg.getPixel(620, 850));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

}
