/*
 * Runs the home screen, where four image buttons share one click handler. That handler asks for
 * runtime permissions and then opens the gallery picker, the camera or MyPhotosActivity. An image
 * shared in through EXTRA_STREAM is also accepted when the activity is created. Images from the
 * picker (request 1), the camera (request 2) or a share are decoded into a bitmap and copied into
 * the static FreeCropActivity.sourceBitmap, and then FreeCropActivity is started for request 3.
 * When request 3 returns OK, the static EraseActivity.sourceBitmap is handed on to EditorActivity.
 * For the camera, the timestamp name stored in PhotoEditorUtils before capture must still be there
 * when onActivityResult rebuilds the file path.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ixtavik.cutpasteerasebgchanger.extra.ImageRotationHelper;
import com.ixtavik.cutpasteerasebgchanger.extra.PermissionHelper;
import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity {
    /**
     * Static flag set to true each time a gallery or camera intent is started; within this class
     * it is only ever set, never read or cleared.
     */
    public static boolean pickerLaunched;
    /**
     * Set to true just before finish() on the back-press exit paths; it is static, so it stays
     * visible after this activity instance is gone.
     */
    public static boolean exiting;
    private FrameLayout adContainer;
    private AdView bannerAd;
    /**
     * Time in elapsedRealtime milliseconds of the last accepted click, used with hasClicked to
     * debounce the buttons.
     */
    private long lastClickTime = 0;
    private boolean hasClicked = false;

    /**
     * The AdView must have its size set before loadAd is called, so the adaptive size is computed
     * and applied first.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getBannerAdSize();
        bannerAd.setAdSize(adSize);
        this.bannerAd.loadAd(adRequest);
    }

    /**
     * Clicks that arrive within 1000 ms of the last accepted click are dropped. For example,
     * clicks at 5000 and 5600 ms: 600 < 1000, so the second is ignored; a click at 6100 gives 1100
     * and passes. hasClicked lets the very first click through even when elapsedRealtime is still
     * below 1000, because lastClickTime starts at 0.
     */
    private void handleOptionsClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000 && hasClicked) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        hasClicked = true;

        // Buttons are told apart by comparing the view's identity with the fields set in onCreate.
        if (view == optionButton) {
            showOptionsMenu();

        } else if (view == galleryButton) {

            // From API 33 the handler asks for notification and media-image permissions, and on
            // older versions for write storage; the picker opens only when every listed permission
            // is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionHelper.requestPermissions(MainActivity.this,
                        new String[]{
                                Manifest.permission.POST_NOTIFICATIONS,
                                Manifest.permission.READ_MEDIA_IMAGES
                        },
                        (allGranted, code, granted, denied) -> {
                            if (allGranted ) {
                                pickerLaunched = true;
                                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                pickPhoto.setType("image/*");
                                // Request code 1 routes the picked image to the gallery branch of
                                // onActivityResult.
                                startActivityForResult(pickPhoto, 1);
                            } else {
                                // Only one denial dialog is shown. Notifications are checked
                                // first, so if both permissions are denied, only the notification
                                // dialog appears.
                                if (denied.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                                    showPermissionDeniedDialog(Manifest.permission.POST_NOTIFICATIONS);
                                } else if (denied.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                                    showPermissionDeniedDialog(Manifest.permission.READ_MEDIA_IMAGES);
                                }
                            }
                        });
            } else {

                PermissionHelper.requestPermissions(MainActivity.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        (allGranted, code, granted, denied) -> {
                            if (allGranted ) {
                                pickerLaunched = true;
                                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                pickPhoto.setType("image/*");
                                startActivityForResult(pickPhoto, 1);
                            } else {
                                if (denied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    showPermissionDeniedDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }
                            }
                        });
            }

        } else if (view == cameraButton) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionHelper.requestPermissions(MainActivity.this,
                        new String[]{
                                Manifest.permission.POST_NOTIFICATIONS,
                                Manifest.permission.READ_MEDIA_IMAGES
                        },
                        (allGranted, code, granted, denied) -> {
                            if (allGranted ) {
                                pickerLaunched = true;
                                // The current time in milliseconds becomes the capture's file name
                                // and is stored in PhotoEditorUtils, so onActivityResult can
                                // rebuild the same "temp<time>.jpg" path in Pictures.
                                camFileName = String.valueOf(System.currentTimeMillis());
                                PhotoEditorUtils.setCamFileName(camFileName);
                                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + PhotoEditorUtils.getCamFileName() + ".jpg");
                                try {
                                    // Without the file the capture could not be read back, so a
                                    // failure here sends no capture intent.
                                    file.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(MainActivity.this, "Try again", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Intent openTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera app gets a FileProvider URI for the temp file under
                                // the authority "<package>.provider" and writes the capture there
                                // instead of returning it in the result intent.
                                openTakePicture.putExtra(MediaStore.EXTRA_OUTPUT, androidx.core.content.FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", file));
                                openTakePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // Request code 2 sends the result to the camera branch, which
                                // decodes the file rather than the result data.
                                startActivityForResult(openTakePicture, 2);
                            } else {
                                if (denied.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                                    showPermissionDeniedDialog(Manifest.permission.POST_NOTIFICATIONS);
                                } else if (denied.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                                    showPermissionDeniedDialog(Manifest.permission.READ_MEDIA_IMAGES);
                                }
                            }
                        });
            } else {
                PermissionHelper.requestPermissions(MainActivity.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        (allGranted, code, granted, denied) -> {
                            // Same capture sequence as the API 33 branch, gated on write storage
                            // instead.
                            if (allGranted ) {
                                pickerLaunched = true;
                                camFileName = String.valueOf(System.currentTimeMillis());
                                PhotoEditorUtils.setCamFileName(camFileName);
                                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + PhotoEditorUtils.getCamFileName() + ".jpg");
                                try {
                                    file.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(MainActivity.this, "Try again", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Intent openTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                openTakePicture.putExtra(MediaStore.EXTRA_OUTPUT, androidx.core.content.FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", file));
                                openTakePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivityForResult(openTakePicture, 2);
                            } else {
                                if (denied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    showPermissionDeniedDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }
                            }
                        });
            }

        } else if (view == myPhotosButton) {
            // MyPhotosActivity is started without a request code, so its return never reaches
            // onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionHelper.requestPermissions(this,
                        new String[]{
                                Manifest.permission.POST_NOTIFICATIONS,
                                Manifest.permission.READ_MEDIA_IMAGES
                        },
                        (allGranted, code, granted, denied) -> {
                            if (allGranted ) {
                                startActivity(new Intent(this, MyPhotosActivity.class));
                            } else {
                                if (denied.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                                    showPermissionDeniedDialog(Manifest.permission.POST_NOTIFICATIONS);
                                } else if (denied.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                                    showPermissionDeniedDialog(Manifest.permission.READ_MEDIA_IMAGES);
                                }
                            }
                        });
            } else {
                PermissionHelper.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        (allGranted, code, granted, denied) -> {
                            if (allGranted ) {
                                startActivity(new Intent(this, MyPhotosActivity.class));
                            } else {
                                if (denied.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    showPermissionDeniedDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Menu items are matched by their title strings, so a renamed title must be changed in both
     * places. Any item that is neither "Rate App" nor "Share App" opens the privacy policy. The
     * listener returns false.
     */
    private void showOptionsMenu() {
        PopupMenu popup = new PopupMenu(this, optionButton);
        popup.getMenu().add("Rate App");
        popup.getMenu().add("Share App");
        popup.getMenu().add("Privacy Policy");
        popup.setOnMenuItemClickListener(item -> {
            if (item.getTitle().equals("Rate App")) {
                Dialog rateUsPopUp = new Dialog(this);
                rateUsPopUp.setCanceledOnTouchOutside(true);
                rateUsPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
                rateUsPopUp.setContentView(R.layout.popup_rate_us);
                rateUsPopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ImageView ivYes = rateUsPopUp.findViewById(R.id.ivR);
                // The flL view of the shared popup_rate_us layout is hidden here, and only ivR is
                // wired. Unlike showRateDialog, this version records nothing in PhotoEditorUtils
                // and can be dismissed by touching outside it.
                rateUsPopUp.findViewById(R.id.flL).setVisibility(View.GONE);
                ivYes.setOnClickListener(v -> {
                    rateUsPopUp.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                });

                rateUsPopUp.show();
            } else if (item.getTitle().equals("Share App")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Try this awesome application " + getResources().getString(R.string.app_name) + ". click the link to download now http://play.google.com/store/apps/details?id=" + getPackageName());
                Intent shareIntent = Intent.createChooser(sendIntent, "Share using");
                startActivity(shareIntent);
            } else {
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
            }
            return false;
        });
        popup.show();
    }

    ImageView optionButton;
    ImageView galleryButton;
    ImageView cameraButton;
    ImageView myPhotosButton;

    /**
     * Converts the display width from pixels to dp for the adaptive banner. For example, 1080 px
     * at density 2.75 gives 392.7, which truncates to 392 dp.
     */
    private AdSize getBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Becomes true as soon as showRateDialog runs, whichever button is pressed, so the next back
     * press exits.
     */
    boolean rateDialogShown = false;
    String camFileName;

    /**
     * The first back press shows the rate dialog unless PhotoEditorUtils reports rating as
     * finished. Once the dialog has been shown, or if rating was already finished, back sets
     * exiting and closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!rateDialogShown) {
            if (!PhotoEditorUtils.isRateUsFinished()) {
                showRateDialog();
            } else {
                MainActivity.exiting = true;
                finish();
            }
        } else {
            MainActivity.exiting = true;
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result is ignored for every request code, including a cancelled crop and the
        // settings screen opened with 103.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1) {

            Uri selectedImageUri = data.getData();
            Bitmap bitmap = null;

            try {
                // The full-size decode is tried first. On an exception or OutOfMemoryError, it is
                // retried with inSampleSize 8, which decodes at an eighth of the width and height:
                // 4000x3000 becomes 500x375, a 64th of the pixels.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
            } catch (Exception | OutOfMemoryError e) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    bitmap = PhotoEditorUtils.getBitmap(getContentResolver(), selectedImageUri, options);
                } catch (Exception e1) {
                }
            }

            // Rotation is applied only when PhotoEditorUtils can resolve a file path for the URI;
            // otherwise the bitmap is kept as decoded.
            if (bitmap != null && PhotoEditorUtils.getFilePathFromUri(MainActivity.this, selectedImageUri) != null) {
                try {
                    bitmap = PhotoEditorUtils.rotateImageIfRequired(MainActivity.this, bitmap, selectedImageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            if (bitmap == null) {
                Toast.makeText(this, "Invalid image", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // FreeCropActivity reads its input from this static field, so a mutable copy is
                // stored there before the activity is started.
                FreeCropActivity.sourceBitmap = bitmap.copy(bitmap.getConfig(), true);
            }

            // Above API 31, the start of FreeCropActivity is delayed by 200 ms. It is then
            // rechecked every 200 ms for as long as AppOpenManager.isShowingAd is true, so the
            // crop screen is not opened while an app-open ad is up.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Check if an app open ad is displaying
                        if (AppOpenManager.isShowingAd) {
                            handler.postDelayed(this, 200);
                        } else {
                            startActivityForResult(new Intent(MainActivity.this, FreeCropActivity.class), 3);
                        }
                    }
                }, 200);
            } else {
                startActivityForResult(new Intent(MainActivity.this, FreeCropActivity.class), 3);
            }

        } else if (requestCode == 2) {

            // This path must match the one built before capture; it depends on PhotoEditorUtils
            // still holding the same camera file name.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + PhotoEditorUtils.getCamFileName() + ".jpg");
            Bitmap bitmap;
            try {
                // decodeFile returns null for a missing or undecodable file, and an
                // OutOfMemoryError is mapped to null too, so both lead to the "Invalid image"
                // path.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (OutOfMemoryError e) {
                bitmap = null;
            }
            if (bitmap == null) {
                file.delete();
                Toast.makeText(getApplicationContext(), "Invalid image", Toast.LENGTH_SHORT).show();
                return;
            }
            // The orientation is corrected using the capture file before that file is deleted
            // below.
            bitmap = ImageRotationHelper.adjustImageOrientation(file, bitmap);
            FreeCropActivity.sourceBitmap = bitmap.copy(bitmap.getConfig(), true);
            file.delete();

            // The scan runs on the path after the file has been deleted, and its completion
            // callback does nothing.
            MediaScannerConnection.scanFile(MainActivity.this, new String[]{file.getAbsolutePath()}, null, MainActivity::onScanCompleted);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Check if an app open ad is displaying
                        if (AppOpenManager.isShowingAd) {
                            handler.postDelayed(this, 200);
                        } else {
                            startActivityForResult(new Intent(MainActivity.this, FreeCropActivity.class), 3);
                        }
                    }
                }, 200);
            } else {
                startActivityForResult(new Intent(MainActivity.this, FreeCropActivity.class), 3);
            }

        } else if (requestCode == 3) {
            // Whatever the static EraseActivity.sourceBitmap holds when FreeCropActivity returns
            // OK is passed to EditorActivity through its static cutoutBitmap field.
            EditorActivity.cutoutBitmap = EraseActivity.sourceBitmap;
            Intent editorIntent = new Intent(MainActivity.this, EditorActivity.class);
            startActivity(editorIntent);
        }
    }

    private static void onScanCompleted(String path, Uri uri) {
    }
    private File sourceFile;

    /**
     * The back-press rate dialog cannot be dismissed by touching outside it. Both buttons share
     * one listener: "later" increments the stored later count, while "yes" marks rating as
     * finished and opens the store page. Either button then sets PhotoEditorUtils.isLater and
     * closes the dialog.
     */
    private void showRateDialog() {
        Dialog rateUsPopUp = new Dialog(MainActivity.this);
        rateUsPopUp.setCanceledOnTouchOutside(false);
        rateUsPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateUsPopUp.setContentView(R.layout.popup_rate_us);
        rateUsPopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ImageView ivLater = rateUsPopUp.findViewById(R.id.ivL);
        ImageView ivYes = rateUsPopUp.findViewById(R.id.ivR);
        rateDialogShown = true;
        View.OnClickListener listener = view -> {
            if (view == ivLater) {
                PhotoEditorUtils.setRateLaterCount(PhotoEditorUtils.getRateLaterCount() + 1);
            } else if (view == ivYes) {
                PhotoEditorUtils.setRateUsFinished(true);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            PhotoEditorUtils.isLater = true;
            rateUsPopUp.dismiss();
        };
        ivLater.setOnClickListener(listener);
        ivYes.setOnClickListener(listener);
        rateUsPopUp.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Installs a VM policy built with no detect calls, which replaces any VM policy set
        // earlier.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        adContainer = findViewById(R.id.ad_view_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.shining_banner_ads));
        adContainer.addView(bannerAd);
        loadBannerAd();
        // PhotoEditorUtils is constructed with this context before any of the static
        // PhotoEditorUtils calls made elsewhere in this class.
        new PhotoEditorUtils(this);
        // A launching intent with EXIT=true closes the activity; finish() only schedules that, so
        // the rest of onCreate still runs.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        optionButton = findViewById(R.id.ivOption);
        galleryButton = findViewById(R.id.ivGallery);
        cameraButton = findViewById(R.id.ivCamera);
        myPhotosButton = findViewById(R.id.ivMyPhotos);

        // One listener serves all four buttons, so the debounce window in handleOptionsClick is
        // shared among them.
        View.OnClickListener clickListener = this::handleOptionsClick;

        optionButton.setOnClickListener(clickListener);
        galleryButton.setOnClickListener(clickListener);
        cameraButton.setOnClickListener(clickListener);
        myPhotosButton.setOnClickListener(clickListener);

        // The launching intent is checked on every creation, so a share intent is handled when the
        // activity is created.
        loadSharedImage();

    }

    /**
     * Only intents that carry an EXTRA_STREAM URI are handled. Before any work,
     * PhotoEditorUtils.checkPermission is asked about write storage, with request code 13.
     */
    private void loadSharedImage() {
        Intent intent = getIntent();
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri == null) {
            return;
        }
        if (!PhotoEditorUtils.checkPermission(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13)) {
            return;
        }

        // Copying and decoding run off the main thread. The progress dialog, which cannot be
        // cancelled, is shown before the work starts and dismissed when it finishes.
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            Bitmap bitmap;
            Uri selectedImageUri = imageUri;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The shared content is copied into the external cache first and decoded from
                    // that path. It falls back to inSampleSize 8, an eighth of each dimension, on
                    // an exception or OutOfMemoryError.
                    sourceFile = copyUriToCacheFile(selectedImageUri);
                    bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                } catch (Exception | OutOfMemoryError e) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;
                        bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
                    } catch (Exception e1) {
                        bitmap = null;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                if (bitmap == null) {
                    Toast.makeText(MainActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
                } else {
                    // Unlike the gallery path, no rotation is applied here and there is no wait
                    // for an app-open ad before starting the crop screen.
                    FreeCropActivity.sourceBitmap = bitmap.copy(bitmap.getConfig(), true);
                    startActivityForResult(new Intent(MainActivity.this, FreeCropActivity.class), 3);
                }
            }
        }.execute();

    }

    /**
     * Every permission result is passed to PermissionHelper, the helper whose requestPermissions
     * calls receive the callbacks in handleOptionsClick.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * When the platform says a rationale should be shown, only a toast is displayed. Otherwise a
     * non-cancellable dialog offers to open the app's settings page or to wait until later.
     */
    public void showPermissionDeniedDialog(String permission) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission)) {

            Toast.makeText(MainActivity.this, "Please allow the permission", Toast.LENGTH_SHORT).show();

        } else {

            AlertDialog.Builder builder = new
                    AlertDialog.Builder(this)
                    .setMessage("Please allow the permission or you can't use this application")
                    .setPositiveButton("Open settings", this::openAppSettings)
                    .setNegativeButton("Later", MainActivity::ignoreClick);
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Opens this package's app details settings page; no branch in onActivityResult handles
     * request 103.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Uri uri = Uri.fromParts("package",
                getApplicationContext().getPackageName(), null);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 103);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    /**
     * The display name is reduced to its last path segment, so "../x.jpg" becomes "x.jpg". The
     * canonical parent must then equal the external cache directory, otherwise an IOException is
     * thrown. When getExternalCacheDir returns null, that check is skipped. A file that already
     * has the same name is overwritten, because FileOutputStream truncates it.
     */
    public File copyUriToCacheFile(Uri uri) throws IOException {
        String fileName = getFileName(uri);

        File cacheDir = getExternalCacheDir();
        File cacheFile = new File(cacheDir, new File(fileName).getName());
        if (cacheDir != null) {
            File parent = cacheFile.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(cacheDir.getCanonicalFile())) {
                throw new IOException("Invalid file name: " + fileName);
            }
        }
        cacheFile.createNewFile();
        try (OutputStream outputStream = new FileOutputStream(cacheFile);
             InputStream inputStream = getContentResolver().openInputStream(uri)) {
            copyStream(inputStream, outputStream);
            outputStream.flush();
        }
        return cacheFile;

    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at the end of the stream. Output is closed,
     * then input, even when a read or write throws.
     */
    public void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            try {
                output.close();
            } finally {
                input.close();
            }
        }
    }

    /**
     * Maps the MIME type reported by the content resolver to an extension, for example
     * "image/jpeg" to "jpg".
     */
    public String getFileExtension(Uri uri) {
        String mimeType = getContentResolver().getType(uri);
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * A name with no dot gets the MIME extension, so "photo" with type image/png becomes
     * "photo.png". With no display name at all and type image/jpeg, the result is "temp_file.jpg".
     */
    public String getFileName(Uri uri) {
        String fileName = getDisplayName(uri);
        if (fileName == null) {
            String fileExtension = getFileExtension(uri);
            fileName = "temp_file" + (fileExtension != null ? "." + fileExtension : "");
        } else if (!fileName.contains(".")) {
            String ext = getFileExtension(uri);
            // A name without a dot gets the extension derived from the MIME type, if it has one.
            // Names that already contain a dot are kept as they are.
            fileName = fileName + (ext != null ? "." + ext : "");
        }

        return fileName;
    }

    /**
     * Queries only the display-name column and returns null when the cursor is null, has no rows
     * or lacks that column.
     */
    public String getDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index != -1) {
                    return cursor.getString(index);
                }
            }
        }
        return null;
    }
}
