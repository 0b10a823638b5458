/*
 * Robolectric tests drive MainActivity through its overflow menu, gallery and camera buttons, an
 * incoming share intent, permission answers, click debouncing and back presses. They check the
 * intents the activity starts, and the bitmap it leaves in the static
 * FreeCropActivity.sourceBitmap before it launches the crop screen. Static state survives between
 * tests in one JVM, so reset() puts it back before each test. Helpers build the activity and make
 * fixed test images. Other helpers verify a rotation or a crop launch, feed back a permission
 * answer, or serve a PNG through the Images provider.
 */
package com.ixtavik.cutpasteerasebgchanger;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.ixtavik.cutpasteerasebgchanger.extra.ImageRotationHelper;
import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.*;
import java.time.Duration;

/** Home screen (MainActivity): menu, gallery, camera and shared images to the crop screen, permissions, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The authority "test.images" is the one share() registers Images under, so the resolver
     * routes this Uri to that provider.
     */
    private static final Uri SHARED = Uri.parse("content://test.images/1");
    private final Application app = RuntimeEnvironment.getApplication();

    /** A sharing app's provider: one PNG under a chosen display name. */
    public static class Images extends ContentProvider {
        /**
         * These are static because Robolectric creates the provider instance itself, so share()
         * sets them before the activity reads the shared image.
         */
        static String name;
        static File file;

        /**
         * query ignores the projection and selection and always returns a single DISPLAY_NAME
         * column. A null name leaves the cursor empty, and sharedFileNames shows the activity then
         * falls back to "temp_file.png".
         */
        @Override public boolean onCreate() { return true; }        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            if (name != null) c.addRow(new Object[]{name});
            return c;
        }
        @Override public String getType(Uri u) { return "image/png"; }
        /**
         * The mode is ignored and the file is always opened read-only, which is enough because the
         * activity only copies from it.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The rate flags, MainActivity.exiting, FreeCropActivity.sourceBitmap and
     * AppOpenManager.isShowingAd are static. Without this reset, a test that rates, exits or crops
     * would change what the next test sees. PhotoEditorUtils is constructed with the application
     * before its static setters run.
     */
    @Before
    public void reset() {
        new PhotoEditorUtils(app);
        PhotoEditorUtils.setRateUsFinished(false);
        PhotoEditorUtils.setRateLaterCount(0);
        MainActivity.exiting = false;
        FreeCropActivity.sourceBitmap = null;
        AppOpenManager.isShowingAd = false;
    }

    private static MainActivity home(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void click(View v) {
        // Advancing two seconds keeps the activity's 1000 ms debounce (see clickDebounce) from
        // dropping a helper click that follows an earlier one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        v.performClick();
    }

    /** 40x20: top-left 20x10 red, the rest blue. */
    private static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Canvas c = new Canvas(b);
        // Clipping to 20x10 makes drawColor paint only the top-left quarter, so the red covers x
        // 0–19 and y 0–9 while everything else stays blue.
        c.clipRect(0, 0, 20, 10);
        c.drawColor(Color.RED);
        return b;
    }

    private static File save(File f, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 100 matters only for JPEG. PNG output is lossless, so sameAs can compare
            // exact pixels, while JPEG output needs the thresholds in turned().
            picture().compress(format, 100, out);
        }
        return f;
    }

    private static File jpeg(File f, int orientation) throws IOException {
        // The file is first written as a plain JPEG, and then only its EXIF orientation tag
        // changes. The pixels stay unrotated, so any turn must come from the code under test.
        ExifInterface exif = new ExifInterface(save(f, Bitmap.CompressFormat.JPEG).getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f;
    }

    /** The red corner moved to (x, y), the width became w, and (5, 5) is blue. */
    private static void turned(Bitmap b, int w, int x, int y) {
        assertEquals(w, b.getWidth());
        // Width plus height is 60 in every orientation of a 40x20 image, so a width of 20 means a
        // quarter turn and 40 means no turn or a half turn.
        assertEquals(60 - w, b.getHeight());
        // The loose bounds (red above 200, blue below 60) tolerate the colour drift of JPEG
        // compression.
        assertTrue(Color.red(b.getPixel(x, y)) > 200 && Color.blue(b.getPixel(x, y)) < 60);
        assertTrue(Color.blue(b.getPixel(5, 5)) > 200 && Color.red(b.getPixel(5, 5)) < 60);
    }

    private static void cropStarted(MainActivity a, boolean delayed) {
        // On the gallery and camera paths the crop launch is posted rather than started at once.
        // Nothing may have started yet, and idling the main looper 200 ms releases it.
        if (delayed) {
            assertNull(shadowOf(a).peekNextStartedActivityForResult());
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FreeCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Request code 3 is the crop screen, as against 1 for the gallery pick and 2 for the
        // camera.
        assertEquals(3, crop.requestCode);
    }

    private static void menuItem(MainActivity a, int i) {
        click(a.findViewById(R.id.ivOption));
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is invoked directly with the item at index i. homeMenu shows 0 is rate, 1
        // is share and 2 is the privacy policy.
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().getItem(i));
    }

    /**
     * Without grants, a gallery click makes the activity request permissions. Robolectric records
     * the request and starts it as an activity, so the answer comes back through receiveResult
     * with the platform's extra names. The results array is ordered notifications, then media.
     */
    private static AlertDialog answer(MainActivity a, int notifications, int media) {
        click(a.findViewById(R.id.ivGallery));
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{notifications, media}));
        // This is the latest dialog overall, so it can be one shown earlier.
        // deniedPermissionOffersSettings relies on that to prove that no new dialog appeared.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private MainActivity share(String name) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Images.name = name;
        Images.file = save(new File(app.getCacheDir(), "src.png"), Bitmap.CompressFormat.PNG);
        // Registering Images under SHARED's authority lets the activity's content resolver open
        // the shared Uri.
        Robolectric.setupContentProvider(Images.class, SHARED.getAuthority());
        // ACTION_SEND with EXTRA_STREAM is the shape another app's share produces, and it is
        // delivered as the launch intent.
        return home(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, SHARED));
    }

    /** The home menu rates (store page, only "Rate" shown), shares (chooser), opens the privacy policy. */
    @Test
    public void homeMenu() {
        MainActivity a = home(null);
        String store = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        menuItem(a, 0);
        Dialog rate = ShadowDialog.getLatestDialog();
        // flL being GONE means the dialog offers only "Rate", not "Later".
        assertEquals(View.GONE, rate.findViewById(R.id.flL).getVisibility());
        rate.findViewById(R.id.ivR).performClick();
        assertFalse(rate.isShowing());
        Intent view = shadowOf(a).getNextStartedActivity();
        // Joining action and data checks both in one assert: ACTION_VIEW on the store page for
        // this package.
        assertEquals(Intent.ACTION_VIEW + store, view.getAction() + view.getDataString());

        menuItem(a, 1);
        // Share goes through a chooser, and the real SEND intent sits inside it as EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));

        menuItem(a, 2);
        // The privacy screen is built from the intent the menu started, so it receives exactly
        // what MainActivity sent.
        PrivacyPolicyActivity p = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.privacy_policy),
                ((TextView) p.findViewById(R.id.tvPolicy)).getText().toString());
        p.findViewById(R.id.ivBack).performClick();
        assertTrue(p.isFinishing());
    }

    /** All granted: no system request, gallery pick (code 1), the PNG to the crop screen. */
    @Test
    @Config(shadows = TestSupport.RealMedia.class)
    public void galleryPickOpensCrop() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, READ_MEDIA_IMAGES);
        MainActivity a = home(null);
        click(a.findViewById(R.id.ivGallery));
        // With both permissions already granted, the click goes straight to the picker and no
        // permission request is recorded.
        assertNull(shadowOf(a).getLastRequestedPermission());
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        File png = save(new File(app.getCacheDir(), "pick.png"), Bitmap.CompressFormat.PNG);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // sameAs needs identical pixels, which the lossless PNG round trip preserves.
        assertTrue(picture().sameAs(FreeCropActivity.sourceBitmap));
        cropStarted(a, true);
    }

    /** Camera (code 2, FileProvider output) → the EXIF-6 photo upright on the crop screen, temp file gone. */
    @Test
    public void cameraPhotoOpensCropUpright() throws Exception {
        TestSupport.useExternalStorage();
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, READ_MEDIA_IMAGES);
        MainActivity a = home(null);
        click(a.findViewById(R.id.ivCamera));
        IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        assertEquals(2, cam.requestCode);
        // This rebuilds the path the activity gives the camera, under external Pictures with
        // PhotoEditorUtils.getCamFileName(), so the test can write the "photo" there.
        File temp = new File(Environment.getExternalStorageDirectory(), "Pictures/temp" + PhotoEditorUtils.getCamFileName() + ".jpg");
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri is a FileProvider Uri with authority package name plus ".provider", and
        // its path ends in the temp file's name.
        assertEquals(app.getPackageName() + ".provider", out.getAuthority());
        assertTrue(out.getPath().endsWith("/" + temp.getName()));
        // The capture is written with EXIF orientation 6 before the result arrives, as a camera
        // app would leave it.
        jpeg(temp, 6);
        // The result carries no data, so the activity must read the file it chose itself.
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        assertFalse(temp.exists());
        // Orientation 6 turns the 40x20 image a quarter turn clockwise to 20x40. The red block
        // moves to the top right (x 10–19, y 0–19), so (15, 5) is red.
        turned(FreeCropActivity.sourceBitmap, 20, 15, 5);
        cropStarted(a, true);
    }

    /** Rule: EXIF orientations 3 and 8 turn the photo by 180° and 270° (6 is in the camera test). */
    @Test
    public void exifRotation() throws Exception {
        File f = jpeg(new File(app.getCacheDir(), "r.jpg"), 3);
        // Orientation 3 is a half turn, so the image stays 40x20 and the red block moves to the
        // bottom right (x 20–39, y 10–19), sampled at (35, 15).
        turned(ImageRotationHelper.adjustImageOrientation(f, BitmapFactory.decodeFile(f.getPath())), 40, 35, 15);
        jpeg(f, 8);
        // Orientation 8 turns the image to 20x40 with the red block at the bottom left (x 0–9, y
        // 20–39), sampled at (5, 35).
        turned(ImageRotationHelper.adjustImageOrientation(f, BitmapFactory.decodeFile(f.getPath())), 20, 5, 35);
    }

    /** A shared image (ACTION_SEND, content Uri) is copied into the external cache and cropped. */
    @Test
    public void sharedImageOpensCrop() throws Exception {
        MainActivity a = share("shot");
        // The copy and decode finish asynchronously, so the test polls instead of asserting at
        // once.
        TestSupport.waitFor(() -> FreeCropActivity.sourceBitmap != null);
        assertTrue(picture().sameAs(FreeCropActivity.sourceBitmap));
        // The display name "shot" arrives as the file "shot.png" in the external cache,
        // pixel-identical to the source.
        assertTrue(picture().sameAs(BitmapFactory.decodeFile(new File(a.getExternalCacheDir(), "shot.png").getPath())));
        cropStarted(a, false);
    }

    /** Rule: shared file names: ".." is rejected ("Invalid image"), "../x" stays in the cache, names and types. */
    @Test
    public void sharedFileNames() throws Exception {
        MainActivity a = share("..");
        // The rejection is also asynchronous, so the test waits for the toast.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        Images.name = "../x";
        // Canonical paths are compared, so "../x" must resolve to "x" directly inside the external
        // cache and not to its parent.
        assertEquals(new File(a.getExternalCacheDir(), "x").getCanonicalFile(),
                a.copyUriToCacheFile(SHARED).getCanonicalFile());
        Images.name = "a.jpg";
        assertEquals("a.jpg", a.getFileName(SHARED));
        Images.name = null;
        // When the provider returns no row, getFileName falls back to "temp_file.png".
        assertEquals("temp_file.png", a.getFileName(SHARED));
    }

    /** A denial offers the app's settings ("Later" does nothing); with a rationale due, only a toast. */
    @Test
    public void deniedPermissionOffersSettings() {
        MainActivity a = home(null);
        // With both permissions denied and no rationale due, the activity explains itself in a
        // dialog.
        AlertDialog d = answer(a, PERMISSION_DENIED, PERMISSION_DENIED);
        assertEquals("Please allow the permission or you can't use this application",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens this app's details page in system settings, with
        // package:<name> as the data.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + "package:" + app.getPackageName(),
                settings.getAction() + settings.getDataString());

        d = answer(a, PERMISSION_DENIED, PERMISSION_DENIED);
        // The negative button only dismisses the dialog, and no activity is started.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
        // Once a rationale is due for notifications, no new dialog appears (the latest is still d)
        // and only a toast is shown.
        assertSame(d, answer(a, PERMISSION_DENIED, PERMISSION_DENIED));
        assertEquals("Please allow the permission", ShadowToast.getTextOfLatestToast());
    }

    /** Rule: a POST_NOTIFICATIONS denial is answered before READ_MEDIA_IMAGES; a later grant opens the picker. */
    @Test
    public void permissionSplit() {
        // A rationale is set for media only, so whichever denial is handled first decides whether
        // a toast appears.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_MEDIA_IMAGES, true);
        MainActivity a = home(null);
        // Both denied gives a dialog and no toast, so the notifications denial, which has no
        // rationale, is answered first.
        assertNotNull(answer(a, PERMISSION_DENIED, PERMISSION_DENIED));
        assertNull(ShadowToast.getTextOfLatestToast());
        // With notifications granted, the media denial with its rationale gives the toast.
        answer(a, PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals("Please allow the permission", ShadowToast.getTextOfLatestToast());
        answer(a, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(1, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    /** Rule: the very first click passes; another within 1000 ms is dropped, one at 1000 ms passes. */
    @Test
    public void clickDebounce() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, READ_MEDIA_IMAGES);
        MainActivity a = home(null);
        // The clock is still below 1000 ms here, so the first click passing shows it is not
        // measured against a last-click time of zero.
        assertTrue(SystemClock.elapsedRealtime() < 1000);
        a.findViewById(R.id.ivGallery).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        a.findViewById(R.id.ivCamera).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // Exactly 1000 ms after the first accepted click passes. The click dropped at 999 ms
        // therefore did not restart the window, or this one would need another 999 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        a.findViewById(R.id.ivGallery).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /** The first back asks for a rating ("Later" counts), the next exits; once rated, back exits at once. */
    @Test
    public void backAsksRatingThenExits() {
        MainActivity a = home(null);
        a.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.ivL).performClick();
        // "Later" is counted and neither closes the screen nor marks it exiting.
        assertEquals(1, PhotoEditorUtils.getRateLaterCount());
        assertFalse(rate.isShowing() || a.isFinishing() || MainActivity.exiting);
        a.onBackPressed();
        assertTrue(a.isFinishing() && MainActivity.exiting);

        // The flag is cleared so the next activity starts as a fresh, non-exiting home.
        MainActivity.exiting = false;
        MainActivity b = home(null);
        b.onBackPressed();
        rate = ShadowDialog.getLatestDialog();
        // "Rate" records the rating as finished and opens the store page.
        rate.findViewById(R.id.ivR).performClick();
        assertTrue(PhotoEditorUtils.isRateUsFinished());
        assertEquals(Intent.ACTION_VIEW, shadowOf(b).getNextStartedActivity().getAction());

        MainActivity c = home(null);
        c.onBackPressed();
        // The latest dialog is still the old one, so once rated, back shows no prompt and exits at
        // once.
        assertSame(rate, ShadowDialog.getLatestDialog());
        assertTrue(c.isFinishing() && MainActivity.exiting);
    }
}
