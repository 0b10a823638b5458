/*
 * Lets the user cut a subject out of the static source bitmap, automatically or by drawing
 * freehand, and passes the result to EraseActivity through its static sourceBitmap. On first
 * layout the source is centered on a transparent bitmap the size of the top layout, so view
 * captures, crop bounds and the image share one pixel space. Auto mode first tries on-device body
 * segmentation and falls back to a multipart upload whose response image becomes the crop.
 * Freehand mode masks a capture of the main layout with the paths held in CropState and cuts out
 * the stored bounds. cropMode decides which bitmap the done button sends, and a successful
 * EraseActivity result finishes this screen too.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationAnalyzer;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import crop.CropState;
import crop.CropOverlayView;

public class FreeCropActivity extends AppCompatActivity {
    /**
     * Read as the incoming image on first layout, so it must be non-null by then. After that it
     * holds the view-sized, centered copy that freehand mode shows and that the done button sends
     * in mode 0.
     */
    public static Bitmap sourceBitmap = null;
    /**
     * Set in onCreate to the most recently created instance; onActivityResult finishes the screen
     * through it.
     */
    public static Activity activeActivity = null;
    ImageView backButton, doneButton;
    LinearLayout autoCropButton, freeHandButton;

    ImageView cropImageView;
    RelativeLayout topLayout, mainLayout;
    CropOverlayView cropOverlay;
    ImageView overlayImageView, zoomView;
    File tempImageFile;

    MLImageSegmentationAnalyzer segmentationAnalyzer;
    ProgressDialog progressDialog;
    /**
     * Written by both the segmentation success path and AutoCropTask, so it holds whichever result
     * arrived last; ForegroundApplyRunnable reads it.
     */
    Bitmap foregroundBitmap;
    /**
     * Cached auto result. Once it is non-null, going back to auto mode shows it again instead of
     * running segmentation, and done in mode 1 sends it.
     */
    Bitmap autoCroppedBitmap;

    Drawable cropDrawable;
    /**
     * viewWidth and viewHeight are the top layout's size at first layout; captureView sizes every
     * capture with them, and createBitmap throws on a zero size.
     */
    int viewWidth, viewHeight, scaledWidth, scaledHeight;
    private float zoomScale = 0.8f;
    private Matrix zoomMatrix = new Matrix();
    int imageWidth = 0, imageHeight = 0;
    /**
     * 0 until a mode button is pressed, 1 for auto and 2 for freehand; the done button branches on
     * it.
     */
    int cropMode = 0;

    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Limits the global layout setup to one run; AutoCropTask clears it, so the next layout pass
     * repeats the setup.
     */
    boolean layoutReady = false;
    /**
     * Per-instance flags that keep a help dialog from showing twice on this screen; the counters
     * from PhotoEditorUtils add a cap of three.
     */
    boolean freeHandInstructionShown = false, autoInstructionShown = false;

    /**
     * Looked up with the same id as mainLayout, so both fields name one view and removing the
     * overlay from either one detaches it.
     */
    RelativeLayout rootLayout;


    //----popup help layout---//
    private void showPoorNetworkDialog() {
        final Dialog dialog = new Dialog(FreeCropActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_autocropalert);

        ImageView close_popup = dialog.findViewById(R.id.btn_close);
        TextView inst_text = dialog.findViewById(R.id.inst_text);
        inst_text.setText("Your network connection is poor, please try with better network connection to crop photo.");
        close_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Darkens the activity behind the transparent dialog; 0 would mean no dimming and 1 fully
        // dark.
        layoutParams.dimAmount = 0.7f;

        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }


    /**
     * Converts the display width from pixels to density-independent units, as the adaptive banner
     * size expects; for example, 1080 px at density 2.75 gives 392 dp after the int cast.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * True only if a network of type WIFI or MOBILE reports connected; other network types are not
     * counted.
     */
    private boolean hasInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();

        boolean hasWifi = false;
        boolean hasData = false;

        for (NetworkInfo ni : info) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    hasWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    hasData = true;
        }

        return hasWifi || hasData;
    }

    /**
     * onCreate sets the unit id before calling this, and the size is set here just before loading,
     * so the ad view has both when loadAd runs.
     */
    private void loadBannerAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdSize(getAdSize());
        adView.loadAd(adRequest);


    }

    /**
     * The listener dispatches on which view was clicked and keeps no state of its own, so the
     * separate instances made in onCreate behave alike.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (v == backButton) {
                    onBackPressed();
                } else if (v == doneButton) {
                    // Modes 0 and 1 send an existing bitmap as is; only freehand needs the path
                    // cut done in finishCrop.
                    if (cropMode != 2) {
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            ProgressDialog dialog;

                            protected void onPreExecute() {
                                super.onPreExecute();
                                dialog = new ProgressDialog(FreeCropActivity.this);
                                dialog.setMessage("Please wait");
                                dialog.setCancelable(false);
                                dialog.show();
                            }

                            // Only picks the bitmap to send; no pixel work happens on this thread.
                            protected Void doInBackground(Void... voids) {
                                if (cropMode == 1) {
                                    EraseActivity.sourceBitmap = autoCroppedBitmap;
                                } else {
                                    EraseActivity.sourceBitmap = sourceBitmap;
                                }
                                return null;
                            }

                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                dialog.dismiss();
                                // A fresh bitmap of the same size and config is fully transparent.
                                // sameAs is true only if every pixel of the result is zero, so
                                // nothing was cut and the user stays here. A failed auto crop
                                // leaves no result at all, which is no cut either.
                                Bitmap emptyBitmap = EraseActivity.sourceBitmap == null ? null : Bitmap.createBitmap(EraseActivity.sourceBitmap.getWidth(), EraseActivity.sourceBitmap.getHeight(),
                                        EraseActivity.sourceBitmap.getConfig());

                                if (emptyBitmap == null || EraseActivity.sourceBitmap.sameAs(emptyBitmap)) {
                                    Toast.makeText(FreeCropActivity.this, "Empty Image, crop again", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Trimming comes after the emptiness check. The intent carries
                                    // no extras; the image travels in the static
                                    // EraseActivity.sourceBitmap.
                                    EraseActivity.sourceBitmap = PhotoEditorUtils.convertBitmapToTrimmed(EraseActivity.sourceBitmap);
                                    Intent intent = new Intent(FreeCropActivity.this, EraseActivity.class);
                                    // Request code 1 is the one onActivityResult matches before it
                                    // finishes this screen.
                                    startActivityForResult(intent, 1);

                                }
                            }
                        };
                        task.execute();
                    } else {
                        finishCrop();
                    }

                } else if (v == autoCropButton) {
                    // Pressing the mode that is already active does nothing.
                    if (cropMode == 1) {
                        return;
                    }

                    if (hasInternetConnection()) {
                        // The first press on this screen, while fewer than three instructions have
                        // been counted, only opens the help dialog; its OK button then enters auto
                        // mode, and later presses skip the dialog.
                        if ((autoInstructionShown == false) && (PhotoEditorUtils.getAutoInstructionCount() < 3)) {
                            PhotoEditorUtils.setAutoInstructionCount(PhotoEditorUtils.getAutoInstructionCount() + 1);
                            autoInstructionShown = true;
                            showAutoCropInstruction();
                            return;
                        }
                        cropMode = 1;
                        autoCropButton.setBackgroundResource(R.drawable.btn2);
                        freeHandButton.setBackgroundResource(R.drawable.btn);
                        // Auto mode shows a finished bitmap, so the freehand overlay is taken off
                        // the layout.
                        mainLayout.removeView(cropOverlay);
                        // The first entry runs segmentation; later entries reuse the cached
                        // result.
                        if (autoCroppedBitmap == null) {
                            new SegmentationTask().execute();
                            return;
                        }
                        cropImageView.setImageBitmap(autoCroppedBitmap);
                    } else {
                        Toast.makeText(FreeCropActivity.this, "Turn on internet to auto crop photo", Toast.LENGTH_SHORT).show();

                    }
                } else if (v == freeHandButton) {
                    if (cropMode == 2) {
                        return;
                    }
                    if (freeHandInstructionShown == false) {
                        freeHandInstructionShown = true;
                        // Unlike auto mode, the freehand help dialog does not stop the mode switch
                        // below, which runs at once.
                        if (PhotoEditorUtils.getInstructionCount() < 3) {
                            PhotoEditorUtils.setInstructionCount(PhotoEditorUtils.getInstructionCount() + 1);
                            showFreeCropInstruction();
                        }
                    }
                    cropMode = 2;
                    // With right and left both 0, finishCrop sees a width of 0 unless new bounds
                    // are drawn, and it falls back to the whole source.
                    CropState.right = 0;
                    CropState.left = 0;
                    autoCropButton.setBackgroundResource(R.drawable.btn);
                    freeHandButton.setBackgroundResource(R.drawable.btn2);
                    // Freehand always starts from the uncut source, even when an auto result is
                    // cached.
                    cropImageView.setImageBitmap(sourceBitmap);
                    // Builds the overlay from a fresh capture of mainLayout, which now shows the
                    // source.
                    setupCropOverlay();
                }
            }
        };
    }

    /**
     * Blocking network call, so it runs on AutoCropTask's worker thread. It returns null after a
     * toast on an HTTP error, an empty body or an IOException, and null when decodeStream cannot
     * decode the bytes. A null file throws, which AutoCropTask catches and treats as no result.
     */
    private Bitmap requestAutoCrop(File imageFile) {
        Bitmap bitmap = null;
        if (imageFile == null) {
            throw new RuntimeException("File not found");
        } else {
            try {
                OkHttpClient client = new OkHttpClient();
                // The image goes up as the multipart part named file, next to a fixed form field;
                // ProgressRequestBody wraps the whole form to count the bytes sent.
                Request request = new Request.Builder()
                        .url(getString(R.string.autocrop_url)).post(new ProgressRequestBody(new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", imageFile.getName(), RequestBody.create(imageFile, MediaType.get("image/*; charset=utf-8")))
                                .addFormDataPart("a", "0")
                                .build()))
                        .build();

                // try-with-resources closes the response, so the image must be fully decoded
                // inside this block.
                try (Response response = client.newCall(request).execute()) {
                    ResponseBody responseBody = response.body();

                    if (response.isSuccessful() && responseBody != null) {
                        InputStream inputStream = responseBody.byteStream();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } else {
                        // Toasts need the UI thread, so they are posted from this worker thread.
                        runOnUiThread(() -> Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show());
                    }
                }
            } catch (IOException e) {
                runOnUiThread(() -> Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show());
            }
        }
        return bitmap;
    }

    /**
     * Server fallback for auto mode. In this code it is started from the segmentation paths after
     * SegmentationTask has created progressDialog, which onPostExecute closes whatever the
     * outcome.
     */
    public class AutoCropTask extends AsyncTask<Void, Void, Bitmap> {
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            try {
                // The result is also stored in foregroundBitmap, so that field holds the server
                // image afterwards.
                foregroundBitmap = requestAutoCrop(tempImageFile);
                bitmap = foregroundBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the flag makes the next global layout pass redo the first-layout setup,
            // which rescales sourceBitmap and resets the CropState bounds.
            layoutReady = false;
        }

        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result gets one of two messages, chosen by whether a network is connected
            // when the task finishes.
            if (bitmap == null) {
                if (hasInternetConnection()) {
                    Toast.makeText(FreeCropActivity.this, "Failed to auto crop photo", Toast.LENGTH_SHORT).show();
                    showPoorNetworkDialog();
                } else {
                    Toast.makeText(FreeCropActivity.this, "Turn on internet to auto crop photo", Toast.LENGTH_SHORT).show();
                }

            } else {
                cropImageView.setImageBitmap(bitmap);
                autoCroppedBitmap = bitmap;
            }
            progressDialog.dismiss();
        }
    }


    /**
     * Not cancelable, so the only way out is OK, which does the same switch into auto mode that
     * the click handler returned before doing.
     */
    public void showAutoCropInstruction() {
        final Dialog dialog = new Dialog(FreeCropActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_autocropinst);

        ImageView close_popup = dialog.findViewById(R.id.autocrop_ok);
        close_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cropMode = 1;
                autoCropButton.setBackgroundResource(R.drawable.btn2);
                freeHandButton.setBackgroundResource(R.drawable.btn);
                mainLayout.removeView(cropOverlay);
                if (autoCroppedBitmap == null) {
                    new SegmentationTask().execute();
                    return;
                }
                cropImageView.setImageBitmap(autoCroppedBitmap);
            }
        });

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.7f;

        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }

    /**
     * Only informative: show() returns at once, so the freehand switch has already happened by the
     * time OK is pressed.
     */
    public void showFreeCropInstruction() {
        final Dialog dialog = new Dialog(FreeCropActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_freecropinst);

        ImageView close_popup = dialog.findViewById(R.id.freecrop_ok);
        close_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.7f;

        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }

    public void disableImageAndSetupCrop() {
        findViewById(R.id.bitimageview).setEnabled(false);
        setupCropOverlay();
    }

    /**
     * doInBackground returns before segmentation finishes, because the result arrives through the
     * success listener; a failure falls back to AutoCropTask. The progress dialog stays up until
     * ForegroundApplyRunnable or AutoCropTask dismisses it, or doInBackground does when it is
     * offline or the analysis cannot start.
     */
    class SegmentationTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each run replaces the shared field, so only the newest dialog can be closed through it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FreeCropActivity.this);
            progressDialog.setMessage("Erasing background....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Called from the analyzer's success listener. A null result just closes the dialog and
         * does not fall back to the server.
         */
        private void onSegmentationResult(MLImageSegmentation segmentation) {
            if (segmentation != null) {
                foregroundBitmap = segmentation.getForeground();
                // Moves onto the UI thread, where ForegroundApplyRunnable can update views and
                // start an AsyncTask, which must be executed from that thread.
                runOnUiThread(new ForegroundApplyRunnable(FreeCropActivity.this));
                return;
            }
            progressDialog.dismiss();
        }

        protected Void doInBackground(Void... voids) {
            if (!hasInternetConnection()) {
                progressDialog.dismiss();
                return null;
            }
            if (autoCroppedBitmap != null) {
                progressDialog.dismiss();
                cropImageView.setImageBitmap(autoCroppedBitmap);
                return null;
            }
            try {
                // The source is written out as a PNG in the cache directory. The file stays in
                // tempImageFile for a possible server upload, and the decoded copy is what the
                // analyzer reads.
                tempImageFile = saveBitmapToCache(sourceBitmap);
                Bitmap orgBitmap = BitmapFactory.decodeFile(tempImageFile.getAbsolutePath());

                // Body segmentation is requested; the analyzer is kept in a field so onDestroy can
                // stop it.
                MLImageSegmentationSetting options = new MLImageSegmentationSetting.Factory()
                        .setExact(true)
                        .setAnalyzerType(MLImageSegmentationSetting.BODY_SEG)
                        .setScene(2)
                        .create();

                segmentationAnalyzer = MLAnalyzerFactory.getInstance()
                        .getImageSegmentationAnalyzer(options);

                MLFrame frame = new MLFrame.Creator()
                        .setBitmap(orgBitmap)
                        .create();

                segmentationAnalyzer.asyncAnalyseFrame(frame)
                        .addOnSuccessListener(segmentation -> {
                            onSegmentationResult(segmentation);
                        })
                        .addOnFailureListener(e -> new AutoCropTask().execute());
            } catch (Exception e) {
                // An error while saving, decoding or creating the analyzer closes the dialog, with
                // no fallback and no message to the user.
                e.printStackTrace();
                progressDialog.dismiss();
            }
            return null;
        }
    }

    /**
     * Writes to the same cache file name every time, so each call overwrites the last image. PNG
     * is lossless and keeps transparency, and its quality value is ignored. The whole image is
     * buffered in memory, then written in one call.
     */
    public File saveBitmapToCache(Bitmap bmp) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        File file = new File(getCacheDir() + "/processimg" + ".png");
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(bytes.toByteArray());
        fos.close();

        return file;
    }

    /**
     * Captures mainLayout into cropDrawable, then fits the capture's aspect ratio into the image
     * view's measured size.
     */
    public void setupCropOverlay() {

        imageHeight = cropImageView.getHeight();
        imageWidth = cropImageView.getWidth();

        cropDrawable = new BitmapDrawable(getResources(), captureView(mainLayout));

        if (cropDrawable.getIntrinsicHeight() > cropDrawable.getIntrinsicWidth()) {
            // Multiplying before dividing keeps integer precision. For a 1080x1500 view and a
            // 1080x1600 capture the capture is taller than wide, so imageWidth = 1500*1080/1600 =
            // 1012 and scaledHeight = 1500.
            imageWidth = imageHeight * cropDrawable.getIntrinsicWidth() / cropDrawable.getIntrinsicHeight();
            scaledWidth = imageHeight * cropDrawable.getIntrinsicWidth() / cropDrawable.getIntrinsicHeight();
            scaledHeight = imageHeight;
        } else {
            imageHeight = imageWidth * cropDrawable.getIntrinsicHeight() / cropDrawable.getIntrinsicWidth();
            scaledWidth = imageWidth;
            scaledHeight = imageWidth * cropDrawable.getIntrinsicHeight() / cropDrawable.getIntrinsicWidth();
        }

        // With MATRIX the view draws the bitmap through its image matrix, unscaled at the top left
        // by default, so view pixels and bitmap pixels line up.
        cropImageView.setScaleType(ImageView.ScaleType.MATRIX);

        rootLayout = findViewById(R.id.rlMain);
        overlayImageView = findViewById(R.id.bitimageview);

        cropOverlay = new CropOverlayView(getApplicationContext(), -1, -1);
        cropOverlay.setIb(overlayImageView);
        cropOverlay.setZoom(zoomView);
        cropOverlay.setMain(mainLayout);

        rootLayout.removeView(cropOverlay);
        rootLayout.addView(cropOverlay);
    }

    /**
     * Freehand done. It masks a capture of mainLayout with the CropState paths, cuts the stored
     * bounds out and passes the result to EraseActivity; in either outcome it then rebuilds the
     * overlay after 500 ms.
     */
    public void finishCrop() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            Bitmap bitmap;
            Matrix matrix = new Matrix();
            ProgressDialog dialog;

            protected void onPreExecute() {
                dialog = new ProgressDialog(FreeCropActivity.this);
                dialog.setMessage("Please wait");
                dialog.setCancelable(false);
                dialog.show();
                // The overlay is a child of mainLayout and is drawn into the capture, so its
                // shared paint is made transparent before doInBackground captures.
                CropOverlayView.paint.setColor(Color.TRANSPARENT);
                cropOverlay.invalidate();
                super.onPreExecute();
            }

            protected Void doInBackground(Void... voids) {
                // The capture is viewWidth by viewHeight, the same size as the centered source
                // bitmap.
                Bitmap src = captureView(mainLayout);
                // Paths are filled first with an opaque default paint. SRC_IN then keeps captured
                // pixels only where a path was filled, so everything outside them stays
                // transparent.
                this.bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
                Canvas canvas = new Canvas(this.bitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // Each entry is a Pair whose first element is the Path; the second element is not
                // read here.
                Iterator it = CropState.paths.iterator();
                while (it.hasNext()) {
                    canvas.drawPath((Path) ((Pair) it.next()).first, paint);
                }
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(src, 0.0f, 0.0f, paint);
                // postScale(1, 1) leaves the matrix as identity, so the cut below is not resized.
                this.matrix.postScale(1.0f, 1.0f);
                // Clamp the drawn bounds to the captured bitmap
                if (CropState.left < 0) {
                    CropState.left = 0;
                }
                if (CropState.top < 0) {
                    CropState.top = 0;
                }
                if (CropState.bottom > this.bitmap.getHeight()) {
                    CropState.bottom = this.bitmap.getHeight();
                }
                if (CropState.right > this.bitmap.getWidth()) {
                    CropState.right = this.bitmap.getWidth();
                }
                // A width of 5 pixels or less counts as no drawn region. After the freehand button
                // zeroes the bounds, 0 - 0 = 0, so the whole source is used; left 100 and right
                // 620 would instead cut a strip 520 wide.
                if (CropState.right - CropState.left > 5) {
                    CropOverlayView.paint.setColor(Color.TRANSPARENT);
                    Bitmap croppedBitmap = Bitmap.createBitmap(this.bitmap, CropState.left, CropState.top, CropState.right - CropState.left, CropState.bottom - CropState.top, this.matrix, true);
                    this.bitmap = croppedBitmap;
                    CropState.croppedBitmap = croppedBitmap;
                    CropState.outputBitmap = croppedBitmap;
                } else {
                    CropState.outputBitmap = sourceBitmap;
                }
                if (cropMode == 1) {
                    EraseActivity.sourceBitmap = autoCroppedBitmap;
                } else {
                    EraseActivity.sourceBitmap = CropState.outputBitmap;
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // A new bitmap of the same size and config is fully transparent, so sameAs is true
                // only when nothing survived the mask.
                Bitmap emptyBitmap = Bitmap.createBitmap(EraseActivity.sourceBitmap.getWidth(), EraseActivity.sourceBitmap.getHeight(),
                        EraseActivity.sourceBitmap.getConfig());

                if (EraseActivity.sourceBitmap.sameAs(emptyBitmap)) {
                    Toast.makeText(FreeCropActivity.this, "Empty Image, crop again", Toast.LENGTH_SHORT).show();
                    // Both outcomes reset the horizontal bounds and replace the overlay with a new
                    // one 500 ms later, so a retry or a return from EraseActivity starts from
                    // fresh bounds.
                    CropState.right = 0;
                    CropState.left = 0;
                    rootLayout.removeView(cropOverlay);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupCropOverlay();
                        }
                    }, 500);

                } else {
                    EraseActivity.sourceBitmap = PhotoEditorUtils.convertBitmapToTrimmed(EraseActivity.sourceBitmap);
                    Intent intent = new Intent(FreeCropActivity.this, EraseActivity.class);
                    // startActivityForResult returns at once, so the reset below still runs on
                    // this screen.
                    startActivityForResult(intent, 1);
                    CropState.right = 0;
                    CropState.left = 0;
                    rootLayout.removeView(cropOverlay);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupCropOverlay();
                        }
                    }, 500);

                }
                dialog.dismiss();
            }
        };
        task.execute();
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of viewWidth by viewHeight rather than the
     * view's own size, so first layout must have set those fields. Anything beyond them is
     * clipped.
     */
    public Bitmap captureView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Passes RESULT_OK on to this screen's caller and finishes activeActivity, the most recently
     * created instance.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EraseActivity succeeding ends this screen as well.
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
            setResult(RESULT_OK);
            activeActivity.finish();
        }
    }

    /**
     * Stops the analyzer only if segmentation ever created one; an IOException from stop is only
     * logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (segmentationAnalyzer != null) {
            try {
                segmentationAnalyzer.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Back does not call super, so leaving always asks first; the top bar's back button routes
     * here too.
     */
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to go back without crop image?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Sets up the ad and buttons right away, but all sizing waits for the first global layout,
     * because views have no size before then.
     */
    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_crop);

        adContainer = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.shining_banner_ads));

        adContainer.addView(adView);
        loadBannerAd();
        Log.e("Tag", "Activity Show ....... ");


        activeActivity = this;
        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);
        autoCropButton = findViewById(R.id.ivAutoCrop);
        freeHandButton = findViewById(R.id.ivFreeHand);

        backButton.setOnClickListener(this.createClickListener());
        doneButton.setOnClickListener(this.createClickListener());
        autoCropButton.setOnClickListener(this.createClickListener());
        freeHandButton.setOnClickListener(this.createClickListener());

        topLayout = findViewById(R.id.rlTop);
        mainLayout = findViewById(R.id.rlMain);
        cropImageView = findViewById(R.id.ivCrop);
        zoomView = findViewById(R.id.ivZoomView);
        // The listener stays registered and fires on every layout pass; layoutReady limits the
        // work to the first pass, or to the next one after AutoCropTask clears it.
        topLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (layoutReady) {
                    return;
                }
                layoutReady = true;
                try {

                    viewWidth = topLayout.getWidth();
                    viewHeight = topLayout.getHeight();

                    // Scales the incoming image to fit the top layout, then centers it on a
                    // transparent bitmap of exactly that size; a 1080x810 result in a 1080x1600
                    // area is drawn at x 0, y 800 - 405 = 395.
                    sourceBitmap = PhotoEditorUtils.createBitmapDependMaxWH(sourceBitmap, topLayout.getWidth(), topLayout.getHeight());
                    Bitmap copyBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                    sourceBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(sourceBitmap);
                    canvas.drawBitmap(copyBitmap, viewWidth / 2.0f - copyBitmap.getWidth() / 2.0f, viewHeight / 2.0f - copyBitmap.getHeight() / 2.0f, null);

                    // mainLayout takes the same size, so its captures match sourceBitmap pixel for
                    // pixel.
                    mainLayout.getLayoutParams().width = viewWidth;
                    mainLayout.getLayoutParams().height = viewHeight;
                    cropImageView.setImageBitmap(sourceBitmap);

                    zoomMatrix.postScale(zoomScale, zoomScale);

                    // All four bounds start at zero, so a done press before any drawing takes the
                    // whole-source branch in finishCrop.
                    CropState.right = 0;
                    CropState.left = 0;
                    CropState.bottom = 0;
                    CropState.top = 0;
                    new RestartHandler(FreeCropActivity.this);
                    Handler handler = new Handler();
                    // After 100 ms the overlay is built from a capture, with sizes now known, and
                    // then removed at once, so the screen opens with no overlay until freehand
                    // mode is chosen.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disableImageAndSetupCrop();
                            mainLayout.removeView(cropOverlay);
                        }
                    }, 100);
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * On a message whose what is 3, it starts a new FreeCropActivity and finishes the current one.
     */
    private class RestartHandler extends Handler {
        WeakReference activityRef;

        RestartHandler(FreeCropActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 3) {
                startActivity(new Intent(FreeCropActivity.this, FreeCropActivity.class));
                finish();
            }
        }
    }

    /**
     * Passes content type, length and bytes through to the wrapped body, and counts the bytes as
     * they are written.
     */
    public class ProgressRequestBody extends RequestBody {
        protected RequestBody delegateBody;
        protected CountingSink countingSink;

        public ProgressRequestBody(RequestBody body) {
            delegateBody = body;
        }

        protected final class CountingSink extends ForwardingSink {
            private long bytesWritten = 0L;

            public CountingSink(Sink delegate) {
                super(delegate);
            }

            /**
             * The count grows only after the delegate write returns, so bytes from a write that
             * throws are not added.
             */
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
            }
        }

        @Override
        public MediaType contentType() {
            return delegateBody.contentType();
        }

        /**
         * The wrapped body's contentLength can throw; -1 tells OkHttp the length is unknown.
         */
        @Override
        public long contentLength() {
            try {
                return delegateBody.contentLength();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // A new CountingSink on each writeTo call restarts the count at zero if OkHttp writes
            // the body again.
            countingSink = new CountingSink(sink);
            BufferedSink bufferedSink = Okio.buffer(countingSink);
            delegateBody.writeTo(bufferedSink);
            // Okio.buffer holds data until it is flushed, so without this flush the tail of the
            // body would never reach the request sink or the counter.
            bufferedSink.flush();
        }
    }
}
