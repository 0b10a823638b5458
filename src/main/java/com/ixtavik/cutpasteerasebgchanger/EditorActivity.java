/*
 * Runs the editing screen of a cut-and-paste photo editor. A cutout bitmap handed in through a
 * static field becomes the first movable photo sticker on a canvas that is sized to the image at
 * first layout, over a background picked in another activity. Toolbar buttons open one tool panel
 * per group, and onBackPressed is the one routine that closes whichever panel is active, so the
 * other handlers call it to switch tools. New or replaced photos go through gallery or camera, the
 * crop, erase and background activities, and come back through static bitmaps and request codes 1
 * to 5. The currentSticker and currentText fields pick what the sliders, color bars and lists act
 * on. Done renders the canvas to a PNG on a background task and opens a preview.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixtavik.cutpasteerasebgchanger.extra.SbPhotoColor;
import com.ixtavik.cutpasteerasebgchanger.extra.StickerTouchListener;
import com.ixtavik.cutpasteerasebgchanger.extra.StickerView;
import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;
import com.ixtavik.cutpasteerasebgchanger.filter.ImageFilterView;
import com.ixtavik.cutpasteerasebgchanger.glitter.GlitterView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import imagefilter.FilterListener;
import imagefilter.FilterType;
import textsticker.TextStickerView;

/**
 * Activity that owns every editing tool. It registers itself as a click listener only so that some
 * panels swallow taps, and does its real click handling through createToolbarClickListener.
 */
public class EditorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Cutout photo that addInitialSticker places as the first sticker. It has to be set before
     * this activity reaches its first layout, because addInitialSticker reads its width and height
     * with no null check.
     */
    public static Bitmap cutoutBitmap;
    /**
     * Background image shared with BackgroundActivity. While it is null, Done, Effect and Overlay
     * refuse to run and show "Please add background." Leaving with Yes or a successful save sets
     * it back to null.
     */
    public static Bitmap backgroundBitmap;
    /**
     * Set once by the global layout listener, so the canvas sizing and the first sticker happen on
     * the first layout pass only, although the listener stays registered and fires on every pass.
     */
    boolean layoutReady = false;
    /**
     * Chooses what a picked photo does once the crop returns with request code 4: when true a new
     * sticker is added, and when false the bitmap of currentSticker is replaced.
     */
    boolean addingNewPhoto;
    int rotationXValue = 0;
    /**
     * When false, onProgressChanged skips the brightness, contrast and saturation branch. It is
     * cleared around programmatic setProgress calls so that syncing the bars to a sticker does not
     * rebuild its image.
     */
    boolean updatingSliders = true;
    boolean panelsVisible = true;
    /**
     * Time of the last accepted toolbar tap from SystemClock.elapsedRealtime, used by the
     * one-second debounce in the toolbar listener.
     */
    private long lastClickTime = 0;
    int rotationYValue = 0;
    /**
     * Millisecond stamp of the last camera request, also passed to PhotoEditorUtils.setCamFileName
     * so the capture file name can be built again when the result arrives.
     */
    String cameraFileStamp;
    String adLogTag = "Full_ads";
    /**
     * Loaded interstitial, or null when loading failed or has not finished. It is set only from
     * the load callback, so showInterstitialAd has to check it for null.
     */
    private InterstitialAd interstitialAd;
    /**
     * Empty completion callback passed to MobileAds.initialize; nothing waits for it, and the ad
     * load in onCreate starts right after initialize is called.
     */
    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }
    /**
     * Starts one asynchronous interstitial load with the ad unit id from resources. The result
     * arrives later in one of the two callbacks, which store the ad or null in the field.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.shining_full_ads), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(adLogTag, loadAdError.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The callback parameter shadows the field, so the qualified EditorActivity.this
                // is needed to store the loaded ad.
                EditorActivity.this.interstitialAd = interstitialAd;
                Log.i(adLogTag, "onAdLoaded");
            }
        });
    }
    /**
     * Builds the shared click handler for every toolbar and panel button. Each call returns a new
     * instance, but the debounce time and panelsVisible live in the activity, so all instances
     * share one debounce.
     */
    private View.OnClickListener createToolbarClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000 && panelsVisible) {
                    // A second tap within 1000 ms of the last accepted one is dropped. For
                    // example, taps at 5000 and 5600 ms count once, and a tap at 6100 ms passes
                    // again.
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                panelsVisible = true;
                // Buttons that act on the selected photo sticker (3D, edit, change, edit image)
                // must not go through deselectStickers, because it also clears currentSticker,
                // which those handlers read.
                if(view!=threeDButton) {
                    if(view!=editButton) {
                        if(view!=changeImageButton) {
                            if(view!=editImageButton) {

                                deselectStickers();
                            }
                        }
                    }
                }
                // Likewise, the text style, color, shadow, gradient and opacity buttons keep the
                // current text's controls shown. Any other tap hides the controls on all text
                // stickers.
                if(view!=styleButton) {
                    if(view!=txtColorButton) {
                        if(view!=txtShadowButton){
                            if(view!=txtGradientButton){
                                if(view!=txtOpacityButton) {

                                    deselectTexts();
                                }
                            }
                        }
                    }
                }
                if (view == EditorActivity.this.backButton) {
                    EditorActivity.this.onBackPressed();
                }
                else if (view == EditorActivity.this.doneButton) {
                    // onBackPressed closes only the first active panel in its own order, so one
                    // call here closes the one open panel before the bottom bars are reset and the
                    // canvas is saved.
                    if(threeDButton.isActivated()
                            ||editButton.isActivated()
                            ||stickerButton.isActivated()
                            ||effectButton.isActivated()
                            ||glitterButton.isActivated()
                            ||overlayButton.isActivated()
                            ||styleButton.isActivated()
                            ||txtColorButton.isActivated()
                            ||txtShadowButton.isActivated()
                            ||txtGradientButton.isActivated()
                            ||txtOpacityButton.isActivated()) {
                        onBackPressed();
                    }
                    // The main bottom bar is restored before the background check, so a refused
                    // save still leaves the sticker and text bars hidden.
                    bottomPanel.setVisibility(View.VISIBLE);
                    bottomStickerPanel.setVisibility(View.GONE);
                    bottomTextPanel.setVisibility(View.GONE);

                    if (backgroundBitmap == null) {
                        Toast.makeText(EditorActivity.this, "Please add background.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    saveEditedPhoto();

                }
                else if (view == addImageButton) {
                    // Only the sticker, effect, glitter and overlay panels are closed here, with
                    // one onBackPressed call, before the photo picker opens in add mode.
                    if (stickerButton.isActivated()
                            || effectButton.isActivated()
                            ||glitterButton.isActivated()
                            ||overlayButton.isActivated()) {
                        onBackPressed();
                    }
                    addingNewPhoto = true;
                    showImagePicker();
                }
                else if (view == changeBgButton) {
                    if (stickerButton.isActivated()
                            || effectButton.isActivated()
                            ||glitterButton.isActivated()
                            ||overlayButton.isActivated()) {
                        onBackPressed();
                    }
                    // Request code 1. On RESULT_OK, onActivityResult reads the static
                    // backgroundBitmap and rebuilds the effect previews from it.
                    startActivityForResult(new Intent(EditorActivity.this, BackgroundActivity.class), 1);
                }
                else if (view == threeDButton) {
                    // 3D and edit share the sticker bar, so an open edit panel is closed first.
                    // The next check then either closes 3D when it was open or opens it.
                    if(editButton.isActivated()) {
                        onBackPressed();
                    }
                    if (threeDButton.isActivated()) {
                        onBackPressed();
                    } else {
                        // The static StickerView.is3D flag is raised and the current sticker's
                        // controls are hidden. onBackPressed reverses both when 3D is closed.
                        StickerView.is3D = true;
                        currentSticker.hideAll();
                        threeDButton.setActivated(true);
                        threeDButton.setImageResource(R.drawable.three_d_press);
                        threeDPanel.setActivated(true);
                        threeDPanel.setVisibility(View.VISIBLE);
                    }
                }
                else if (view == editImageButton) {
                    if(threeDButton.isActivated()
                            ||editButton.isActivated()) {
                        onBackPressed();
                    }
                    addingNewPhoto = false;
                    // The static EraseActivity.sourceBitmap carries the sticker's bitmap to the
                    // erase screen. Request code 5 reads the same static field back as the edited
                    // result.
                    EraseActivity.sourceBitmap = currentSticker.bitmap;
                    Intent intent = new Intent(EditorActivity.this, EraseActivity.class);
                    startActivityForResult(intent, 5);
                }
                else if (view == changeImageButton) {
                    if(threeDButton.isActivated()||editButton.isActivated()) {
                        onBackPressed();
                    }
                    // Change mode, so the bitmap that comes back with request code 4 replaces
                    // currentSticker's bitmap instead of adding a sticker.
                    addingNewPhoto = false;
                    showImagePicker();
                }
                else if (view == editButton) {
                    if(threeDButton.isActivated()) {
                        onBackPressed();
                    }
                    if (editButton.isActivated()) {
                        onBackPressed();
                    } else {
                        editButton.setActivated(true);
                        editButton.setImageResource(R.drawable.edit_sticker_press);
                        editPanel.setActivated(true);
                        editPanel.setVisibility(View.VISIBLE);
                    }
                }
                else if (view == stickerButton) {
                    // Sticker, effect, glitter and overlay form one group. Any open sibling is
                    // closed before this button toggles its own panel, so at most one of the group
                    // stays open.
                    if (effectButton.isActivated()
                            || glitterButton.isActivated()
                            || overlayButton.isActivated()) {
                        onBackPressed();
                    }
                    if (stickerButton.isActivated()) {
                        onBackPressed();
                    } else {
                        stickerButton.setActivated(true);
                        stickerButton.setImageResource(R.drawable.sticker_press);
                        stickerPanel.setActivated(true);
                        stickerPanel.setVisibility(View.VISIBLE);
                    }
                } else if (view == textButton) {
                    if(stickerButton.isActivated()
                            || effectButton.isActivated()
                            ||glitterButton.isActivated()
                            ||overlayButton.isActivated()
                            ) {
                        onBackPressed();
                    }
                    // Opens the text dialog in create mode. The new TextStickerView is only made
                    // when the user confirms non-empty text.
                    showTextDialog(true);
                } else if (view == effectButton) {
                    if (stickerButton.isActivated()
                            || glitterButton.isActivated()
                            || overlayButton.isActivated()) {
                        onBackPressed();
                    }
                    if (effectButton.isActivated()) {
                        onBackPressed();
                    } else if (backgroundBitmap != null) {
                        effectButton.setActivated(true);
                        effectButton.setImageResource(R.drawable.effect_press);
                        effectPanel.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(EditorActivity.this, "Please add background.", Toast.LENGTH_SHORT).show();
                    }
                } else if (view == glitterButton) {
                    if (stickerButton.isActivated()
                            || effectButton.isActivated()
                            || overlayButton.isActivated()) {
                        onBackPressed();
                    }
                    if (glitterButton.isActivated()) {
                        onBackPressed();
                    } else {
                        // The glitter help dialog appears the first time only; the flag kept by
                        // PhotoEditorUtils is set right after showing it.
                        if(!PhotoEditorUtils.getGlitterInstruction())
                        {
                            showGlitterInstructions();
                            PhotoEditorUtils.setGlitterInstruction(true);
                        }
                        glitterButton.setActivated(true);
                        glitterButton.setImageResource(R.drawable.glitter_press);
                        // Drawing on the glitter view is enabled only while this panel is open.
                        // onBackPressed and onCreate disable it.
                        glitterView.setEnabled(true);
                        glitterPanel.setActivated(true);
                        glitterPanel.setVisibility(View.VISIBLE);
                        glitterResetButton.setVisibility(View.VISIBLE);
                    }
                } else if (view == glitterResetButton) {
                    // The reset button only clears the glitter drawing. It does not change the
                    // panel or the chosen brush.
                    glitterView.reset();
                } else if (view == overlayButton) {
                    if (stickerButton.isActivated()
                            || effectButton.isActivated()
                            || glitterButton.isActivated()) {
                        onBackPressed();
                    }
                    if (overlayButton.isActivated()) {
                        onBackPressed();
                    } else if (backgroundBitmap != null) {
                        overlayButton.setActivated(true);
                        overlayButton.setImageResource(R.drawable.overlay_press);
                        overlayPanel.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(EditorActivity.this, "Please add background.", Toast.LENGTH_SHORT).show();
                    }
                } else if (view == styleButton) {
                    // The five text tool panels form their own group with the same
                    // close-then-toggle pattern as the image tools.
                    if (txtColorButton.isActivated()
                            || txtShadowButton.isActivated()
                            || txtGradientButton.isActivated()
                            || txtOpacityButton.isActivated()) {
                        onBackPressed();
                    }
                    if (styleButton.isActivated()) {
                        onBackPressed();
                    } else {
                        styleButton.setActivated(true);
                        styleButton.setImageResource(R.drawable.txt_style_press);
                        stylePanel.setActivated(true);
                        stylePanel.setVisibility(View.VISIBLE);
                    }
                }
                else if (view == txtColorButton) {
                    if (styleButton.isActivated()
                            || txtShadowButton.isActivated()
                            || txtGradientButton.isActivated()
                            || txtOpacityButton.isActivated()) {
                        onBackPressed();
                    }
                    if (txtColorButton.isActivated()) {
                        onBackPressed();
                    } else {
                        txtColorButton.setActivated(true);
                        txtColorButton.setImageResource(R.drawable.txt_color_press);
                        txtColorPanel.setActivated(true);
                        txtColorPanel.setVisibility(View.VISIBLE);
                    }
                }
                else if (view == txtShadowButton) {
                    if (styleButton.isActivated()
                            || txtColorButton.isActivated()
                            || txtGradientButton.isActivated()
                            || txtOpacityButton.isActivated()) {
                        onBackPressed();
                    }
                    if (txtShadowButton.isActivated()) {
                        onBackPressed();
                    } else {
                        txtShadowButton.setActivated(true);
                        txtShadowButton.setImageResource(R.drawable.txt_shadow_press);
                        txtShadowPanel.setActivated(true);
                        txtShadowPanel.setVisibility(View.VISIBLE);
                    }
                }
                else if (view == txtGradientButton) {
                    if (styleButton.isActivated()
                            || txtColorButton.isActivated()
                            || txtShadowButton.isActivated()
                            || txtOpacityButton.isActivated()) {
                        onBackPressed();
                    }
                    if (txtGradientButton.isActivated()) {
                        onBackPressed();
                    } else {
                        txtGradientButton.setActivated(true);
                        txtGradientButton.setImageResource(R.drawable.txt_gradient_press);
                        txtGradientPanel.setActivated(true);
                        txtGradientPanel.setVisibility(View.VISIBLE);
                    }
                }
                else if (view == txtOpacityButton) {
                    if (styleButton.isActivated()
                            || txtColorButton.isActivated()
                            || txtShadowButton.isActivated()
                            || txtGradientButton.isActivated()) {
                        onBackPressed();
                    }
                    if (txtOpacityButton.isActivated()) {
                        onBackPressed();
                    } else {
                        txtOpacityButton.setActivated(true);
                        txtOpacityButton.setImageResource(R.drawable.txt_opacity_press);
                        txtOpacityPanel.setActivated(true);
                        txtOpacityPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    /**
     * View fields below are all bound in onCreate by findViewById. They are null until then, and
     * every listener assumes onCreate has run.
     */
    ImageView backButton;
    ImageView doneButton;
    RelativeLayout topLayout;
    FrameLayout canvasLayout;
    ImageView backgroundView;
    ImageView overlayView;
    ImageView addImageButton;
    ImageView changeBgButton;
    ImageView threeDButton;
    ImageView editImageButton;
    ImageView changeImageButton;
    LinearLayout threeDPanel;
    SeekBar rotationXBar;
    TextView rotationXLabel;
    SeekBar rotationYBar;
    TextView rotationYLabel;
    ImageView editButton;
    LinearLayout editPanel;
    SeekBar brightnessBar;
    SeekBar contrastBar;
    SeekBar saturationBar;
    ImageView textButton;
    LinearLayout bottomTextPanel;
    ImageView styleButton;
    LinearLayout stylePanel;
    RecyclerView styleList;
    ImageView txtColorButton;
    LinearLayout txtColorPanel;
    SbPhotoColor txtColorPicker;
    ImageView txtShadowButton;
    LinearLayout txtShadowPanel;
    SbPhotoColor shadowColorPicker;
    SeekBar shadowBlurBar;
    ImageView txtGradientButton;
    LinearLayout txtGradientPanel;
    RecyclerView gradientList;
    ImageView txtOpacityButton;
    LinearLayout txtOpacityPanel;
    SeekBar txtOpacityBar;
    ImageView stickerButton;
    LinearLayout stickerPanel;
    RecyclerView stickerList;
    ImageView effectButton;
    LinearLayout effectPanel;
    RecyclerView effectList;
    ProgressBar effectProgress;
    ImageView glitterButton;
    ImageView glitterResetButton;
    LinearLayout glitterPanel;
    SeekBar glitterSizeBar;
    SeekBar glitterAlphaBar;
    RecyclerView glitterList;
    ImageView overlayButton;
    LinearLayout overlayPanel;
    SeekBar overlayOpacityBar;
    RecyclerView overlayList;
    LinearLayout bottomPanel;
    LinearLayout bottomStickerPanel;
    ImageFilterView filterView;
    GlitterView glitterView;
    /**
     * Largest width or height of a photo sticker in pixels, 300 dp converted through
     * PhotoEditorUtils.dpToPx in onCreate.
     */
    int maxStickerSize;
    /**
     * Canvas size computed at the first global layout. It stays 0 until then, and sticker and text
     * margins are centered on these values.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Absolute paths of the files in each asset folder, sorted by name. Adapter positions and
     * stored font and gradient positions index these lists.
     */
    ArrayList stickerPaths;
    ArrayList fontPaths;
    ArrayList gradientPaths;
    /**
     * Photo or image sticker that the sliders and edit buttons act on. deselectStickers sets it to
     * null, so it is only valid right after a sticker is touched, added or picked.
     */
    StickerView currentSticker;
    /**
     * Text sticker that the text tools act on. deselectTexts only hides controls and leaves this
     * set, so the text tools keep addressing the last touched text.
     */
    TextStickerView currentText;
    /**
     * Filters to preview, built in addInitialSticker. effectBitmaps is filled in the same order,
     * so index i of both lists refers to one filter.
     */
    ArrayList filterTypes;
    ArrayList effectBitmaps;
    ArrayList glitterPaths;
    ArrayList overlayPaths;
    /**
     * Output folder for saved photos: the first external media directory plus the app name,
     * created in onCreate when missing.
     */
    String appDirPath;
    File appDir;
    /**
     * Shows the interstitial only if one finished loading. Otherwise it just logs, and nothing
     * here retries the load.
     */
    private void showInterstitialAd() {
        InterstitialAd interstitialAd = this.interstitialAd;
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }
    /**
     * Modal help dialog for glitter. It cannot be cancelled, so the OK button is the only way to
     * dismiss it.
     */
    public void showGlitterInstructions() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_glitterinst);

        ImageView okButton = dialog.findViewById(R.id.freecrop_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Dims the screen behind the dialog to 70 percent.
        layoutParams.dimAmount= 0.7f;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }

    /**
     * Local time as yyyyMMdd_HHmmss, for example 20240101_093005 for 9:30:05. Saves made within
     * the same second get the same name.
     */
    public String currentTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * Handles the five request codes: 1 background, 2 gallery, 3 camera, 4 crop result and 5 erase
     * result. Any result other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                backgroundView.setImageBitmap(backgroundBitmap);
                // The filter view gets the new background and is made visible while previews
                // render. effectBitmaps is replaced so previews of the old background are dropped.
                filterView.setSourceBitmap(backgroundBitmap);
                effectBitmaps = new ArrayList();
                effectProgress.setVisibility(View.VISIBLE);
                effectList.setVisibility(View.GONE);
                filterView.setVisibility(View.VISIBLE);
                // Starts the chained rendering of one preview per filter type. The effect list
                // stays hidden behind the progress bar until the last preview arrives.
                generateFilterPreviews(0);
            } else if (requestCode == 2) {
                Uri data = intent.getData();
                Bitmap bitmap;
                try {
                    // A full-size decode is tried first. Out-of-memory is caught as well as
                    // exceptions, so very large images fall through to the smaller decode.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data);
                } catch (Exception | OutOfMemoryError e) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Second try at one eighth of the width and height, for example 4000x3000
                        // decodes as 500x375.
                        options.inSampleSize = 8;
                        bitmap = PhotoEditorUtils.getBitmap(getContentResolver(), data, options);
                    } catch (Exception e2) {
                        bitmap = null;
                    }
                }
                // Orientation is corrected only when the URI resolves to a file path. An
                // IOException from that step keeps the unrotated bitmap.
                if (!(bitmap == null || PhotoEditorUtils.getFilePathFromUri(this, data) == null)) {
                    try {
                        bitmap = PhotoEditorUtils.rotateImageIfRequired(this, bitmap, data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap == null) {
                    Toast.makeText(this, "Invalid image", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A mutable copy is handed to the crop screen through its static field, so the
                // crop may draw on it.
                FreeCropActivity.sourceBitmap = bitmap.copy(bitmap.getConfig(), true);

                // On versions newer than Android 12 (S) the crop screen opens after a 200 ms
                // delay. The Runnable reposts itself every 200 ms for as long as
                // AppOpenManager.isShowingAd stays true, with no limit on how many times.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppOpenManager.isShowingAd) {
                                // If an ad is showing, wait
                                handler.postDelayed(this, 200);
                            } else {
                                // If no ad is showing, start the next activity
                                startActivityForResult(new Intent(EditorActivity.this, FreeCropActivity.class), 4);
                            }
                        }
                    }, 200);
                } else {
                    // Start the next activity immediately for older versions
                    startActivityForResult(new Intent(EditorActivity.this, FreeCropActivity.class), 4);
                }


            } else if (requestCode == 3) {
                // This file name must be built exactly as in showImagePicker: "temp" +
                // getCamFileName() + ".jpg" in the public Pictures folder. The file is deleted
                // after the copy, or when decoding fails, which shows "Invalid image".
                File file =new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" +PhotoEditorUtils.getCamFileName() + ".jpg");
                try {
                    // The capture is read back through a file URI, and the same URI is used for
                    // the orientation check.
                    Bitmap bitmap =PhotoEditorUtils.rotateImageIfRequired(this, MediaStore.Images.Media.getBitmap(getContentResolver(),Uri.fromFile(file.getAbsoluteFile())), Uri.fromFile(file.getAbsoluteFile()));
                    FreeCropActivity.sourceBitmap = bitmap.copy(bitmap.getConfig(), true);
                    // The temporary capture is deleted once its copy is made, so nothing stays in
                    // the public Pictures folder.
                    file.delete();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppOpenManager.isShowingAd) {
                                    // Same polling as the gallery path: this reposts itself until
                                    // the app-open ad is no longer showing.
                                    handler.postDelayed(this, 200);
                                } else {
                                    startActivityForResult(new Intent(EditorActivity.this, FreeCropActivity.class), 4);
                                }
                            }
                        }, 200);
                    } else {
                        startActivityForResult(new Intent(EditorActivity.this, FreeCropActivity.class), 4);
                    }
                } catch (Exception | OutOfMemoryError e) {file.delete(); Toast.makeText(this, "Invalid image", Toast.LENGTH_SHORT).show();}
            }
            else if (requestCode == 4){
                // The crop returns with code 4, and the image is read from the static
                // EraseActivity.sourceBitmap in both branches.
                if (addingNewPhoto) {
                    currentSticker = new StickerView(this, createStickerListener());
                    currentSticker.setOnTouchEvent(createCanvasTouchListener());
                    currentSticker.setImageBitmap(EraseActivity.sourceBitmap);
                    int eraseWidth = EraseActivity.sourceBitmap.getWidth();
                    int eraseHeight = EraseActivity.sourceBitmap.getHeight();
                    // The sticker size keeps the image's aspect ratio inside a maxStickerSize
                    // square; the helper returns the width and height under the keys "w" and "h".
                    HashMap sizeDependMaxWH = PhotoEditorUtils.getSizeDependMaxWH(eraseWidth,eraseHeight,maxStickerSize, maxStickerSize);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(((Integer) sizeDependMaxWH.get("w")).intValue(), ((Integer) sizeDependMaxWH.get("h")).intValue());
                    // Centres the sticker on the canvas. For example, a canvas 1000 wide and a
                    // sticker 600 wide give a left margin of 500 - 300 = 200.
                    layoutParams.leftMargin = (this.viewWidth / 2) - (layoutParams.width / 2);
                    layoutParams.topMargin = (this.viewHeight / 2) - (layoutParams.height / 2);
                    currentSticker.setLayoutParams(layoutParams);
                    canvasLayout.addView(currentSticker);
                    currentSticker.showAll();
                    currentSticker.bringToFront();
                    // Rotation bars hold rotation + 15, so a rotation of 0 is written as progress
                    // 15 and -15 as 0. onProgressChanged maps the progress back through
                    // getSeekBarProgress over -15 to 15.
                    rotationXBar.setProgress((int) (currentSticker.imgSticker.getRotationX() + 15));
                    rotationYBar.setProgress((int) (currentSticker.imgSticker.getRotationY() + 15));
                    rotationXLabel.setText("" + ((int) currentSticker.imgSticker.getRotationX()));
                    rotationYLabel.setText("" + ((int) currentSticker.imgSticker.getRotationY()));
                    // The three setProgress calls below trigger onProgressChanged. With the flag
                    // down they skip the image rebuild, which would otherwise run on the new
                    // sticker.
                    updatingSliders = false;
                    brightnessBar.setProgress(currentSticker.brightness);
                    contrastBar.setProgress(currentSticker.contrast);
                    saturationBar.setProgress(currentSticker.saturation);
                    updatingSliders = true;
                } else {
                    if (currentSticker != null) {
                        // A replaced photo starts from the neutral values 100, 100 and 50, with no
                        // tilt, because applyColorAdjustments with these values returns the image
                        // unchanged.
                        currentSticker.brightness = 100;
                        currentSticker.contrast = 100;
                        currentSticker.saturation = 50;
                        currentSticker.imgSticker.setRotationX(0);
                        currentSticker.imgSticker.setRotationY(0);
                        // Zero tilt is written as progress 15 on both rotation bars, and the
                        // labels show 0.
                        rotationXBar.setProgress((int) (currentSticker.imgSticker.getRotationX() + 15));
                        rotationYBar.setProgress((int) (currentSticker.imgSticker.getRotationY() + 15));
                        rotationXLabel.setText("" + ((int) currentSticker.imgSticker.getRotationX()));
                        rotationYLabel.setText("" + ((int) currentSticker.imgSticker.getRotationY()));
                        updatingSliders = false;
                        brightnessBar.setProgress(currentSticker.brightness);
                        contrastBar.setProgress(currentSticker.contrast);
                        saturationBar.setProgress(currentSticker.saturation);
                        updatingSliders = true;
                        // The bitmap is swapped last, after the sliders are reset, so the new
                        // image is not run through the old adjustments.
                        currentSticker.setImageBitmap(EraseActivity.sourceBitmap);
                    }
                }
            }
            else if (requestCode == 5) {
                // The erased image comes back with neutral adjustments. This branch reads
                // currentSticker without a null check, so it relies on the sticker selected when
                // editing began.
                currentSticker.brightness = 100;
                currentSticker.contrast = 100;
                currentSticker.saturation = 50;
                updatingSliders = false;
                brightnessBar.setProgress(100);
                contrastBar.setProgress(currentSticker.contrast);
                saturationBar.setProgress(currentSticker.saturation);
                updatingSliders = true;
                currentSticker.setImageBitmap(EraseActivity.sourceBitmap);
            }
        }
    }

    /**
     * Closes exactly one open panel per call, checked in a fixed order from sticker to text
     * opacity. The exit confirmation appears only when no panel is active, and many handlers call
     * this just to close a sibling panel.
     */
    @Override
    public void onBackPressed() {
        if (stickerButton.isActivated()) {
            stickerButton.setActivated(false);
            stickerButton.setImageResource(R.drawable.sticker_normal);
            stickerPanel.setActivated(false);
            stickerPanel.setVisibility(View.GONE);
        } else if (effectButton.isActivated()) {
            effectButton.setActivated(false);
            effectButton.setImageResource(R.drawable.effect_normal);
            effectPanel.setVisibility(View.GONE);
        } else if (glitterButton.isActivated()) {
            glitterButton.setActivated(false);
            glitterButton.setImageResource(R.drawable.glitter_normal);
            glitterView.setEnabled(false);
            glitterPanel.setActivated(false);
            glitterPanel.setVisibility(View.GONE);
            glitterResetButton.setVisibility(View.GONE);
        } else if (overlayButton.isActivated()) {
            overlayButton.setActivated(false);
            overlayButton.setImageResource(R.drawable.overlay_normal);
            overlayPanel.setVisibility(View.GONE);
        } else if (threeDButton.isActivated()) {
            // Leaving 3D mode clears the static flag and shows the current sticker's controls
            // again, which opening 3D had hidden.
            StickerView.is3D = false;
            if (currentSticker != null) {
                currentSticker.showAll();
            }
            threeDButton.setActivated(false);
            threeDButton.setImageResource(R.drawable.three_d_normal);
            threeDPanel.setActivated(false);
            threeDPanel.setVisibility(View.GONE);
        } else if (editButton.isActivated()) {
            editButton.setActivated(false);
            editButton.setImageResource(R.drawable.edit_sticker_normal);
            editPanel.setActivated(false);
            editPanel.setVisibility(View.GONE);
        } else if (styleButton.isActivated()) {
            styleButton.setActivated(false);
            styleButton.setImageResource(R.drawable.txt_style_normal);
            stylePanel.setActivated(false);
            stylePanel.setVisibility(View.GONE);
        } else if (txtColorButton.isActivated()) {
            txtColorButton.setActivated(false);
            txtColorButton.setImageResource(R.drawable.txt_color_normal);
            txtColorPanel.setActivated(false);
            txtColorPanel.setVisibility(View.GONE);
        } else if (txtShadowButton.isActivated()) {
            txtShadowButton.setActivated(false);
            txtShadowButton.setImageResource(R.drawable.txt_shadow_normal);
            txtShadowPanel.setActivated(false);
            txtShadowPanel.setVisibility(View.GONE);
        } else if (txtGradientButton.isActivated()) {
            txtGradientButton.setActivated(false);
            txtGradientButton.setImageResource(R.drawable.txt_gradient_normal);
            txtGradientPanel.setActivated(false);
            txtGradientPanel.setVisibility(View.GONE);
        } else if (txtOpacityButton.isActivated()) {
            txtOpacityButton.setActivated(false);
            txtOpacityButton.setImageResource(R.drawable.txt_opacity_normal);
            txtOpacityPanel.setActivated(false);
            txtOpacityPanel.setVisibility(View.GONE);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to go back without save?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Confirming clears the shared background and resets
                    // BackgroundActivity.startPage to 0 before closing, so the next session starts
                    // without the old background.
                    backgroundBitmap = null;
                    BackgroundActivity.startPage = 0;
                    finish();
                }
            });
            builder.setNegativeButton("No", null);
            builder.show();
        }
    }
    /**
     * Raw display size in pixels. screenWidth picks the size of new text stickers.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Binds the views and listeners, then loads the sorted asset lists. Canvas sizing and the
     * first sticker wait for the first global layout, because the top layout has no size until
     * then.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_editor);

        // Ads are initialized and an interstitial load starts at once; its result is only needed
        // when a save succeeds.
        MobileAds.initialize(this, initializationStatus -> onAdsInitialized(initializationStatus));
        loadInterstitialAd();
        // PhotoEditorUtils is constructed with this activity before its first static helper call
        // below, dpToPx.
        new PhotoEditorUtils(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);
        topLayout = findViewById(R.id.rlTop);
        canvasLayout = findViewById(R.id.flTop);
        backgroundView = findViewById(R.id.ivBg);
        overlayView = findViewById(R.id.ivBgOverlay);
        addImageButton = findViewById(R.id.ivAddImg);
        changeBgButton = findViewById(R.id.ivChangeBg);
        threeDButton = findViewById(R.id.iv3D);
        editImageButton = findViewById(R.id.ivEditImg);
        changeImageButton = findViewById(R.id.ivChangeImg);
        threeDPanel = findViewById(R.id.ll3D);
        // Registering the activity as click listener makes these panels clickable, so taps inside
        // them go to the empty onClick instead of the canvas behind.
        threeDPanel.setOnClickListener(this);
        rotationXBar = findViewById(R.id.sbX);
        rotationXLabel = findViewById(R.id.tvX);
        rotationYBar = findViewById(R.id.sbY);
        rotationYLabel = findViewById(R.id.tvY);
        editButton = findViewById(R.id.ivEdit);
        editPanel = findViewById(R.id.llEdit);
        editPanel.setOnClickListener(this);
        brightnessBar = findViewById(R.id.sbBrightness);
        contrastBar = findViewById(R.id.sbContrast);
        saturationBar = findViewById(R.id.sbSaturation);
        textButton = findViewById(R.id.ivTextSticker);
        bottomTextPanel = findViewById(R.id.llBottomTxtSticker);
        styleButton = findViewById(R.id.ivStyle);
        stylePanel = findViewById(R.id.llStyle);
        styleList = findViewById(R.id.rcStyle);
        styleList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        txtColorButton = findViewById(R.id.ivTxtColor);
        txtColorPanel = findViewById(R.id.llTxtColor);
        txtColorPicker = findViewById(R.id.sbTxtColor);
        txtShadowButton = findViewById(R.id.ivTxtShadow);
        txtShadowPanel = findViewById(R.id.llTxtShadow);
        txtShadowPanel.setOnClickListener(this);
        shadowColorPicker = findViewById(R.id.sbTxtShadowColor);
        shadowBlurBar = findViewById(R.id.sbTxtShadow);
        txtGradientButton = findViewById(R.id.ivTxtGradient);
        txtGradientPanel = findViewById(R.id.llTxtGradient);
        gradientList = findViewById(R.id.rcTxtGradient);
        gradientList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        txtOpacityButton = findViewById(R.id.ivTxtOpacity);
        txtOpacityPanel = findViewById(R.id.llTxtOpacity);
        txtOpacityPanel.setOnClickListener(this);
        txtOpacityBar = findViewById(R.id.sbTxtOpacity);
        stickerButton = findViewById(R.id.ivSticker);
        stickerPanel = findViewById(R.id.llSticker);
        stickerList = findViewById(R.id.rcSticker);
        effectButton = findViewById(R.id.ivEffect);
        effectPanel = findViewById(R.id.llEffect);
        effectList = findViewById(R.id.rcEffect);
        effectList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        effectProgress = findViewById(R.id.pbEffect);
        glitterButton = findViewById(R.id.ivGlitter);
        glitterResetButton = findViewById(R.id.ivGlitterReset);
        glitterPanel = findViewById(R.id.llGlitter);
        glitterSizeBar = findViewById(R.id.sbGlitterSize);
        glitterAlphaBar = findViewById(R.id.sbGlitterAlpha);
        glitterList = findViewById(R.id.rcGlitter);
        glitterList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        overlayButton = findViewById(R.id.ivOverlay);
        overlayPanel = findViewById(R.id.llOverlay);
        overlayOpacityBar = findViewById(R.id.sbOverlayOpacity);
        overlayList = findViewById(R.id.rcOverlay);
        overlayList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bottomPanel = findViewById(R.id.llBottom);
        bottomStickerPanel = findViewById(R.id.llBottomSticker);
        filterView = findViewById(R.id.imgFilter);
        glitterView = findViewById(R.id.lineDraw);
        maxStickerSize = PhotoEditorUtils.dpToPx(300);
        // The glitter view gets the same drag listener as stickers, so open panels hide while the
        // user draws and come back on release.
        glitterView.setOnTouchEvent(createCanvasTouchListener());
        // Touches on the top layout, outside any sticker, close tools and clear the selection.
        topLayout.setOnTouchListener(createTouchListener());
        backButton.setOnClickListener(createToolbarClickListener());
        doneButton.setOnClickListener(createToolbarClickListener());
        addImageButton.setOnClickListener(createToolbarClickListener());
        changeBgButton.setOnClickListener(createToolbarClickListener());
        editImageButton.setOnClickListener(createToolbarClickListener());
        changeImageButton.setOnClickListener(createToolbarClickListener());
        threeDButton.setOnClickListener(createToolbarClickListener());
        editButton.setOnClickListener(createToolbarClickListener());
        stickerButton.setOnClickListener(createToolbarClickListener());
        textButton.setOnClickListener(createToolbarClickListener());
        effectButton.setOnClickListener(createToolbarClickListener());
        glitterButton.setOnClickListener(createToolbarClickListener());
        glitterResetButton.setOnClickListener(createToolbarClickListener());
        overlayButton.setOnClickListener(createToolbarClickListener());
        styleButton.setOnClickListener(createToolbarClickListener());
        txtColorButton.setOnClickListener(createToolbarClickListener());
        txtShadowButton.setOnClickListener(createToolbarClickListener());
        txtGradientButton.setOnClickListener(createToolbarClickListener());
        txtOpacityButton.setOnClickListener(createToolbarClickListener());
        rotationXBar.setOnSeekBarChangeListener(createSeekBarListener());
        rotationYBar.setOnSeekBarChangeListener(createSeekBarListener());
        brightnessBar.setOnSeekBarChangeListener(createSeekBarListener());
        contrastBar.setOnSeekBarChangeListener(createSeekBarListener());
        saturationBar.setOnSeekBarChangeListener(createSeekBarListener());
        shadowBlurBar.setOnSeekBarChangeListener(createSeekBarListener());
        txtOpacityBar.setOnSeekBarChangeListener(createSeekBarListener());
        glitterSizeBar.setOnSeekBarChangeListener(createSeekBarListener());
        glitterAlphaBar.setOnSeekBarChangeListener(createSeekBarListener());
        overlayOpacityBar.setOnSeekBarChangeListener(createSeekBarListener());
        txtColorPicker.setOnColorChangeListener(createTxtColorListener());
        shadowColorPicker.setOnColorChangeListener(createShadowColorListener());
        // The canvas is resized to fit PhotoEditorUtils.imgW by imgH inside the top layout. For
        // example, a 2000x1000 image in a 1080x1500 area gives a 1080x540 canvas if the helper
        // scales by the smaller ratio.
        topLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (!layoutReady) {
                    layoutReady = true;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) canvasLayout.getLayoutParams();
                    // This helper fits a width and height into a bound and returns the result
                    // under the keys "w" and "h"; sticker sizing uses it the same way.
                    HashMap sizeDependMaxWH = PhotoEditorUtils.getSizeDependMaxWH(PhotoEditorUtils.imgW, PhotoEditorUtils.imgH, topLayout.getWidth(), topLayout.getHeight());
                    viewWidth = ((Integer) sizeDependMaxWH.get("w")).intValue();
                    viewHeight = ((Integer) sizeDependMaxWH.get("h")).intValue();
                    layoutParams.width = viewWidth;
                    layoutParams.height = viewHeight;
                    canvasLayout.setLayoutParams(layoutParams);
                    // The first sticker needs viewWidth and viewHeight for centering, so it is
                    // added only after they are set.
                    addInitialSticker();
                }
            }
        });
        stickerPaths = new ArrayList();
        // listFiles returns null for a missing or unreadable folder, and requireNonNull then stops
        // onCreate with a NullPointerException instead of leaving an empty list.
        for (File file : Objects.requireNonNull(new File(PhotoEditorUtils.photosDir, "sticker").listFiles())) {
            stickerPaths.add(file.getAbsolutePath());
        }
        // Paths are sorted with String.compareTo, so the order is case-sensitive: "B.png" comes
        // before "a.png". Since every path shares the folder prefix, only the file names decide
        // the order.
        Collections.sort(stickerPaths, new Comparator() {
            public int compareNames(String str1, String str2) {
                return str1.compareTo(str2);
            }

            @Override
            public int compare(Object str1, Object str2) {
                return compareNames((String) str1, (String) str2);
            }
        });
        stickerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerList.setAdapter(new StickerAdapter());
        fontPaths = new ArrayList();
        for (File file : Objects.requireNonNull(new File(PhotoEditorUtils.photosDir, "font").listFiles())) {
            fontPaths.add(file.getAbsolutePath());
        }
        Collections.sort(fontPaths, new Comparator() {
            public int compareNames(String str1, String str2) {
                return str1.compareTo(str2);
            }

            @Override
            public int compare(Object str1, Object str2) {
                return compareNames((String) str1, (String) str2);
            }
        });
        // Font positions stored in text stickers index this sorted list, so changing the sort
        // order changes which font a stored position selects.
        styleList.setAdapter(new FontAdapter());
        gradientPaths = new ArrayList();
        for (File file : Objects.requireNonNull(new File(PhotoEditorUtils.photosDir, "gradients").listFiles())) {
            gradientPaths.add(file.getAbsolutePath());
        }
        Collections.sort(gradientPaths, new Comparator() {
            public int compareNames(String str1, String str2) {
                return str1.compareTo(str2);
            }

            @Override
            public int compare(Object str1, Object str2) {
                return compareNames((String) str1, (String) str2);
            }
        });
        gradientList.setAdapter(new GradientAdapter());
        glitterPaths = new ArrayList();
        for (File file : Objects.requireNonNull(new File(PhotoEditorUtils.photosDir, "glitter").listFiles())) {
            glitterPaths.add(file.getAbsolutePath());
        }
        Collections.sort(glitterPaths, new Comparator() {
            public int compareNames(String str1, String str2) {
                return str1.compareTo(str2);
            }

            @Override
            public int compare(Object str1, Object str2) {
                return compareNames((String) str1, (String) str2);
            }
        });
        glitterList.setAdapter(new GlitterAdapter());
        ArrayList brushes = new ArrayList();
        // The default glitter brush is the first sorted glitter file, centred on a transparent
        // 150x150 tile. For example, a 100x60 image is drawn at (25, 45). An empty glitter folder
        // makes get(0) throw.
        Bitmap tile = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        Bitmap brushImage = BitmapFactory.decodeFile((String) glitterPaths.get(0));
        new Canvas(tile).drawBitmap(brushImage, (((float) tile.getWidth()) / 2.0f) - (((float) brushImage.getWidth()) / 2.0f), (((float) tile.getHeight()) / 2.0f) - (((float) brushImage.getHeight()) / 2.0f), null);
        brushes.add(tile);
        glitterView.setBitmapArray(brushes);
        // Drawing stays off until the glitter panel is opened.
        glitterView.setEnabled(false);
        overlayPaths = new ArrayList();
        for (File file : Objects.requireNonNull(new File(PhotoEditorUtils.photosDir, "overlay").listFiles())) {
            overlayPaths.add(file.getAbsolutePath());
        }
        Collections.sort(overlayPaths, new Comparator() {
            public int compareNames(String str1, String str2) {
                return str1.compareTo(str2);
            }

            @Override
            public int compare(Object str1, Object str2) {
                return compareNames((String) str1, (String) str2);
            }
        });
        overlayList.setAdapter(new OverlayAdapter());
        // mkdir creates only the last folder level, so the external media directory has to exist
        // already.
        appDirPath = getExternalMediaDirs()[0] + "/" + getResources().getString(R.string.app_name);
        appDir = new File(appDirPath);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
    }

    /**
     * Callbacks from photo and image stickers. They switch the selection and decide which bottom
     * bar is shown.
     */
    private StickerView.StickerListener createStickerListener() {
        return new StickerView.StickerListener() {
            @Override
            public void onChange(StickerView stickerView) {
                // The change control of a sticker makes it current and opens the picker in replace
                // mode.
                currentSticker = stickerView;
                addingNewPhoto = false;
                showImagePicker();
            }

            @Override
            public void onClose(StickerView stickerView) {
                // Removing the sticker also clears currentSticker, so the sliders have no target
                // until another sticker is selected.
                canvasLayout.removeView(stickerView);
                currentSticker = null;
                bottomPanel.setVisibility(View.VISIBLE);
                bottomStickerPanel.setVisibility(View.GONE);
                bottomTextPanel.setVisibility(View.GONE);
            }

            @Override
            public void onTouch(StickerView stickerView) {
                // Touching a sticker first closes any open text tool, then deselects everything,
                // so exactly the touched sticker shows its controls.
                if (styleButton.isActivated()
                        || txtColorButton.isActivated()
                        || txtShadowButton.isActivated()
                        || txtGradientButton.isActivated()
                        || txtOpacityButton.isActivated()) {
                    onBackPressed();
                }
                deselectStickers();
                deselectTexts();
                currentSticker = stickerView;
                currentSticker.showAll();
                currentSticker.bringToFront();
                // Image stickers from the sticker list keep the main bar and close the 3D or edit
                // panel. Photo stickers get the sticker bar with sliders synced to their stored
                // values.
                if (currentSticker.isImgSticker) {
                    if(threeDButton.isActivated()||editButton.isActivated()) {
                        onBackPressed();
                    }
                    bottomPanel.setVisibility(View.VISIBLE);
                    bottomStickerPanel.setVisibility(View.GONE);
                }
                else {
                    if (stickerButton.isActivated()
                            || effectButton.isActivated()
                            || glitterButton.isActivated()
                            || overlayButton.isActivated()) {
                        onBackPressed();
                    }
                    rotationXBar.setProgress((int) (currentSticker.imgSticker.getRotationX() + 15));
                    rotationYBar.setProgress((int) (currentSticker.imgSticker.getRotationY() + 15));
                    rotationXLabel.setText("" + ((int) currentSticker.imgSticker.getRotationX()));
                    rotationYLabel.setText("" + ((int) currentSticker.imgSticker.getRotationY()));
                    // The flag blocks rebuilds while the bars are set programmatically, the same
                    // guard as in onActivityResult.
                    updatingSliders = false;
                    brightnessBar.setProgress(currentSticker.brightness);
                    contrastBar.setProgress(currentSticker.contrast);
                    saturationBar.setProgress(currentSticker.saturation);
                    updatingSliders = true;
                    bottomPanel.setVisibility(View.GONE);
                    bottomStickerPanel.setVisibility(View.VISIBLE);
                }
                bottomTextPanel.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Callbacks from text stickers. Touching one selects it and syncs every text control to its
     * current values.
     */
    private TextStickerView.TextStickerListener createTextListener() {
        return new TextStickerView.TextStickerListener() {

            @Override
            public void onChange(TextStickerView textStickerView) {
                currentText = textStickerView;
                // The change control of a text reopens the text dialog in update mode on the same
                // sticker.
                showTextDialog(false);
            }

            @Override
            public void onClose(TextStickerView textStickerView) {
                if (styleButton.isActivated()
                        || txtColorButton.isActivated()
                        || txtShadowButton.isActivated()
                        || txtGradientButton.isActivated()
                        || txtOpacityButton.isActivated()) {
                    onBackPressed();
                }
                // Both deselect passes run before removal. They clear currentSticker but leave
                // currentText pointing at the removed view.
                deselectTexts();
                deselectStickers();
                canvasLayout.removeView(textStickerView);
                bottomPanel.setVisibility(View.VISIBLE);
                bottomStickerPanel.setVisibility(View.GONE);
                bottomTextPanel.setVisibility(View.GONE);
            }

            @Override
            public void onTouch(TextStickerView textStickerView) {

                // Any image tool that is open gets one onBackPressed before the text bar replaces
                // it.
                if (stickerButton.isActivated()
                        || effectButton.isActivated()
                        || glitterButton.isActivated()
                        || overlayButton.isActivated()
                        ||threeDButton.isActivated()
                        ||editButton.isActivated()){
                    onBackPressed();
                }
                deselectStickers();
                bottomPanel.setVisibility(View.GONE);
                bottomStickerPanel.setVisibility(View.GONE);
                bottomTextPanel.setVisibility(View.VISIBLE);
                deselectTexts();
                currentText = textStickerView;
                currentText.bringToFront();
                currentText.showControls();
                // The font and gradient lists are redrawn so their highlight follows this text's
                // stored positions, then scrolled to them.
                styleList.getAdapter().notifyDataSetChanged();
                styleList.scrollToPosition(currentText.getFontPos());
                // Tag "0" makes the color listener ignore the callback fired by the setColor
                // below, so showing a text's color does not clear its gradient.
                txtColorPicker.setTag("0");
                txtColorPicker.setColor(currentText.getColorText());

                shadowColorPicker.setColor(currentText.getShadowColor());
                shadowBlurBar.setProgress(currentText.getShadowBlur());
                gradientList.getAdapter().notifyDataSetChanged();
                gradientList.scrollToPosition(currentText.getGradientPos());
                txtOpacityBar.setProgress(currentText.getOpacity());
            }
        };
    }

    /**
     * Listener for touches on the area around the canvas.
     */
    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view == topLayout) {
                    if (threeDButton.isActivated()
                            || editButton.isActivated()
                            || styleButton.isActivated()
                            || txtColorButton.isActivated()
                            || txtShadowButton.isActivated()
                            || txtGradientButton.isActivated()
                            || txtOpacityButton.isActivated()) {
                        // Only the 3D, edit and text panels are closed here. An open sticker,
                        // effect, glitter or overlay panel stays open.
                        onBackPressed();
                    }
                    deselectStickers();
                    deselectTexts();
                    bottomPanel.setVisibility(View.VISIBLE);
                    bottomStickerPanel.setVisibility(View.GONE);
                    bottomTextPanel.setVisibility(View.GONE);

                }
                // Returning false leaves the touch unconsumed, so views that also handle it still
                // receive it.
                return false;
            }
        };
    }

    /**
     * Listener given to every sticker, text and the glitter view. While a finger is down,
     * activated panels are hidden so they do not cover the canvas.
     */
    private StickerTouchListener createCanvasTouchListener() {
        return new StickerTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Panels are chosen by their activated state, which the button handlers set
                // together with visibility. The effect and overlay panels are never activated in
                // this class, so they stay on screen during a drag.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {


                    if (glitterPanel.isActivated()) {
                        glitterPanel.setVisibility(View.GONE);
                    }
                    if (stylePanel.isActivated()) {
                        stylePanel.setVisibility(View.GONE);
                    }
                    if (txtColorPanel.isActivated()) {
                        txtColorPanel.setVisibility(View.GONE);
                    }
                    if (txtGradientPanel.isActivated()) {
                        txtGradientPanel.setVisibility(View.GONE);
                    }
                    if (txtShadowPanel.isActivated()) {
                        txtShadowPanel.setVisibility(View.GONE);
                    }
                    if (txtOpacityPanel.isActivated()) {
                        txtOpacityPanel.setVisibility(View.GONE);
                    }
                    if (threeDPanel.isActivated()) {
                        threeDPanel.setVisibility(View.GONE);

                    }
                    if (editPanel.isActivated()) {
                        editPanel.setVisibility(View.GONE);
                    }
                    if (stickerPanel.isActivated()) {
                        stickerPanel.setVisibility(View.GONE);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (glitterPanel.isActivated()) {
                        glitterPanel.setVisibility(View.VISIBLE);
                    }
                    if (stylePanel.isActivated()) {
                        stylePanel.setVisibility(View.VISIBLE);
                    }
                    if (txtColorPanel.isActivated()) {
                        txtColorPanel.setVisibility(View.VISIBLE);
                    }
                    if (txtGradientPanel.isActivated()) {
                        txtGradientPanel.setVisibility(View.VISIBLE);
                    }
                    if (txtShadowPanel.isActivated()) {
                        txtShadowPanel.setVisibility(View.VISIBLE);
                    }
                    if (txtOpacityPanel.isActivated()) {
                        txtOpacityPanel.setVisibility(View.VISIBLE);
                    }
                    if (threeDPanel.isActivated()) {
                        threeDPanel.setVisibility(View.VISIBLE);
                    }
                    if (editPanel.isActivated()) {
                        editPanel.setVisibility(View.VISIBLE);
                    }
                    if (stickerPanel.isActivated()) {
                        stickerPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    /**
     * One listener instance is created per seek bar, and each instance tells the bars apart by
     * reference.
     */
    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {

            // Also runs for programmatic setProgress calls, since fromUser is not checked. That is
            // why the updatingSliders guard exists.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == rotationXBar) {
                    rotationXValue = (int) PhotoEditorUtils.getSeekBarProgress(30, progress, -15.0f, 15.0f);
                    // Rotation bars act on the current photo sticker's inner image view. The Y
                    // branch below mirrors this one.
                    currentSticker.imgSticker.setRotationX(rotationXValue);
                    // The larger absolute tilt of X and Y, from 0 to 15, goes to
                    // getSeekBarProgress with the bounds 1.0 and 0.7, and the result is used as a
                    // uniform scale for the image view.
                    float scale = PhotoEditorUtils.getSeekBarProgress(15, Math.max(Math.abs((int) currentSticker.imgSticker.getRotationX()), Math.abs((int) currentSticker.imgSticker.getRotationY())), 1.0f, 0.7f);
                    currentSticker.imgSticker.setScaleX(scale);
                    currentSticker.imgSticker.setScaleY(scale);
                    rotationXLabel.setText("" + rotationXValue);
                } else if (seekBar == rotationYBar) {
                    rotationYValue = (int) PhotoEditorUtils.getSeekBarProgress(30, progress, -15.0f, 15.0f);
                    currentSticker.imgSticker.setRotationY(rotationYValue);
                    float scale = PhotoEditorUtils.getSeekBarProgress(15, Math.max(Math.abs((int) currentSticker.imgSticker.getRotationX()), Math.abs((int) currentSticker.imgSticker.getRotationY())), 1.0f, 0.7f);
                    currentSticker.imgSticker.setScaleX(scale);
                    currentSticker.imgSticker.setScaleY(scale);
                    rotationYLabel.setText("" + rotationYValue);
                } else if (seekBar == shadowBlurBar) {
                    if (currentText != null) {
                        currentText.setShadowBlur(shadowBlurBar.getProgress());
                    }
                } else if (seekBar == txtOpacityBar) {
                    if (currentText != null) {
                        currentText.setOpacity(txtOpacityBar.getProgress());
                    }
                } else if (seekBar == glitterSizeBar) {
                    // Brush size comes from getSeekBarProgress over the bar's 100 steps with the
                    // bounds 25 and 15.
                    glitterView.setBrushSize((int) PhotoEditorUtils.getSeekBarProgress(100, glitterSizeBar.getProgress(), 25.0f, 15.0f));
                } else if (seekBar == glitterAlphaBar) {
                    glitterView.setAlpha(glitterAlphaBar.getProgress());
                } else if (seekBar == overlayOpacityBar) {
                    // Overlay alpha uses the same mapping as OverlayAdapter, with bounds 0 and
                    // 0.7, so changing the overlay keeps the chosen opacity.
                    overlayView.setAlpha(PhotoEditorUtils.getSeekBarProgress(100, overlayOpacityBar.getProgress(), 0.0f, 0.7f));
                } else if (updatingSliders) {
                    // The new thread only posts the work back, so the adjustment itself runs on
                    // the UI thread through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Adjustments apply only to photo stickers. Stickers from the
                                    // sticker list are created with isImgSticker true and skip
                                    // this branch.
                                    if (currentSticker != null && !currentSticker.isImgSticker) {
                                        currentSticker.brightness = brightnessBar.getProgress();
                                        currentSticker.contrast = contrastBar.getProgress();
                                        currentSticker.saturation = saturationBar.getProgress();
                                        // The adjusted image is rebuilt each time from the
                                        // unadjusted sticker bitmap, so moving a bar does not
                                        // stack on earlier adjustments.
                                        currentSticker.imgSticker.setImageBitmap(applyColorAdjustments(currentSticker.bitmap));
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    /**
     * Reads the three bars directly rather than the sticker fields, so the bars must already show
     * the current sticker's values when this is called.
     */
    public Bitmap applyColorAdjustments(Bitmap bitmap) {

        // There are three passes. The brightness bar scales the channels, the contrast bar scales
        // them around mid-grey (128), and the saturation bar, doubled, goes to setSaturation. With
        // the stored defaults (brightness 100, contrast 100, saturation 50) every pass keeps the
        // source as it is.
        bitmap = applyScaleAndOffset(bitmap, ((float) brightnessBar.getProgress()) / 100.0f, 0.0f);
        // Contrast scales around 128. For example, progress 150 gives scale 1.5 and offset -64, so
        // 128 stays 128 and 200 becomes 236.
        float contrast = ((float) contrastBar.getProgress()) / 100.0f;
        bitmap = applyScaleAndOffset(bitmap, contrast, 128.0f * (1.0f - contrast));
        // Saturation receives an intermediate bitmap made here, never the caller's bitmap, which
        // matters because adjustSaturation recycles its input.
        bitmap = adjustSaturation(bitmap, saturationBar.getProgress() * 2);

        return bitmap;
    }

    /**
     * Draws the input through a saturation matrix into a new ARGB_8888 bitmap, then recycles the
     * input. Callers must not use the passed bitmap afterwards; percent 100 keeps colors, and 0
     * gives grayscale.
     */
    public static Bitmap adjustSaturation(Bitmap bitmap, int percent) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation((float) (percent / 100.0));
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        // The input is recycled here, so it must not be a bitmap that is still shown or stored
        // elsewhere.
        bitmap.recycle();
        return result;
    }

    /**
     * Runs once from the first global layout. It builds the filter list and places the cutout as
     * the first photo sticker at the center of the canvas.
     */
    private void addInitialSticker() {
        // Thirteen filters in a fixed order, with NONE first, so effect position 0 is the
        // unfiltered background. The list exists only after first layout, so previews cannot be
        // made before then.
        filterTypes = new ArrayList();
        filterTypes.add(FilterType.NONE);
        filterTypes.add(FilterType.AUTO_FIX);
        filterTypes.add(FilterType.BLACK_WHITE);
        filterTypes.add(FilterType.BRIGHTNESS);
        filterTypes.add(FilterType.CONTRAST);
        filterTypes.add(FilterType.CROSS_PROCESS);
        filterTypes.add(FilterType.FILL_LIGHT);
        filterTypes.add(FilterType.GRAIN);
        filterTypes.add(FilterType.GRAY_SCALE);
        filterTypes.add(FilterType.SATURATE);
        filterTypes.add(FilterType.SEPIA);
        filterTypes.add(FilterType.SHARPEN);
        filterTypes.add(FilterType.TEMPERATURE);
        currentSticker = new StickerView(this, createStickerListener());
        currentSticker.setOnTouchEvent(createCanvasTouchListener());
        currentSticker.setImageBitmap(cutoutBitmap);
        // isCloseVisible is cleared only for this first sticker; stickers added later keep the
        // StickerView default.
        currentSticker.isCloseVisible = false;
        int width = cutoutBitmap.getWidth();
        int height = cutoutBitmap.getHeight();
        HashMap sizeDependMaxWH = PhotoEditorUtils.getSizeDependMaxWH(width, height, maxStickerSize, maxStickerSize);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(((Integer) sizeDependMaxWH.get("w")).intValue(), ((Integer) sizeDependMaxWH.get("h")).intValue());
        layoutParams.leftMargin = (this.viewWidth / 2) - (layoutParams.width / 2);
        layoutParams.topMargin = (this.viewHeight / 2) - (layoutParams.height / 2);
        currentSticker.setLayoutParams(layoutParams);
        canvasLayout.addView(currentSticker);
        currentSticker.bringToFront();
        // Ends with every sticker's controls hidden and currentSticker null, so the screen opens
        // with nothing selected.
        deselectStickers();
    }

    /**
     * Dialog offering gallery or camera. Its title follows addingNewPhoto, and the choice leads to
     * request code 2 or 3.
     */
    private void showImagePicker() {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_image);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView textView = dialog.findViewById(R.id.tvTitle);
        if (addingNewPhoto) {
            textView.setText("Add Photo");
        } else {
            textView.setText("Change Photo");
        }
        ImageView cancelButton = dialog.findViewById(R.id.ivCancel);
        final ImageView galleryButton = dialog.findViewById(R.id.ivGallery);
        final ImageView cameraButton = dialog.findViewById(R.id.ivCamera);
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent;
                if (view == galleryButton) {
                    // Request code 2 reads the picked image's URI from the result intent.
                    intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                } else if (view == cameraButton) {

                    // The stamp is saved in both places so that onActivityResult can build the
                    // same temp file name.
                    cameraFileStamp = String.valueOf(System.currentTimeMillis());
                    PhotoEditorUtils.setCamFileName(cameraFileStamp);
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + PhotoEditorUtils.getCamFileName() + ".jpg");
                    try {
                        // An empty target file is created first. Without it the capture could not
                        // be read back, so a failure sends no camera intent.
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(EditorActivity.this, "Try again", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        return;
                    }
                    intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    // "output" is MediaStore.EXTRA_OUTPUT. The authority has to match the
                    // FileProvider declared for this package.
                    intent.putExtra("output", FileProvider.getUriForFile(EditorActivity.this, getPackageName() + ".provider", file));
                    // Grants the camera app read access to the content URI from FileProvider.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, 3);
                }
                // Reached by every button, including cancel, so any choice closes the dialog. A
                // camera file failure closes it earlier and returns.
                dialog.dismiss();
            }
        };
        cancelButton.setOnClickListener(clickListener);
        galleryButton.setOnClickListener(clickListener);
        cameraButton.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * Text entry dialog. With isNew it creates a text sticker; otherwise it edits currentText,
     * which must be set.
     */
    private void showTextDialog(final boolean isNew) {
        Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_text_sticker);
        final EditText input = dialog.findViewById(R.id.et1);
        // Update mode starts with the current text, cursor at the end, and a changed title.
        if (!isNew) {
            input.setText(currentText.getText());
            input.setSelection(input.getText().length());
            ((TextView) dialog.findViewById(R.id.tvTitle)).setText("Update Text");
        }
        input.requestFocus();
        // The keyboard opens together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.findViewById(R.id.ivOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input keeps the dialog open with an error and brings the keyboard back.
                if (TextUtils.isEmpty(input.getText())) {
                    input.setError("Please enter text");
                    input.requestFocus();
                    PhotoEditorUtils.showKeyboard(EditorActivity.this, input);
                    return;
                }
                PhotoEditorUtils.hideKeyboard(EditorActivity.this, input);
                if (isNew) {
                    currentText = new TextStickerView(EditorActivity.this, createTextListener());
                    currentText.setOnTouchEvent(createCanvasTouchListener());
                    // A new text takes the font at its own default position from the sorted font
                    // list.
                    currentText.setFont((String) fontPaths.get(currentText.getFontPos()));
                    // Fixed box size in pixels: 460x220 on screens wider than 720 px, otherwise
                    // 330x170.
                    FrameLayout.LayoutParams layoutParams = (screenWidth > 720) ? new FrameLayout.LayoutParams(460, 220) : new FrameLayout.LayoutParams(330, 170);
                    // Centred horizontally 20 px from the top. For example, a canvas 1000 wide and
                    // width 460 give a left margin of 270.
                    layoutParams.leftMargin = (viewWidth / 2) - (layoutParams.width / 2);
                    layoutParams.topMargin = 20;
                    currentText.setLayoutParams(layoutParams);
                    currentText.setText(input.getText().toString());
                    canvasLayout.addView(currentText);
                    currentText.showControls();
                    currentText.bringToFront();
                    bottomPanel.setVisibility(View.GONE);
                    bottomStickerPanel.setVisibility(View.GONE);
                    bottomTextPanel.setVisibility(View.VISIBLE);
                    styleList.getAdapter().notifyDataSetChanged();
                    styleList.scrollToPosition(currentText.getFontPos());
                    // Same sync as touching a text: the "0" tag keeps the setColor below from
                    // clearing the new text's gradient.
                    txtColorPicker.setTag("0");
                    txtColorPicker.setColor(currentText.getColorText());
                    shadowColorPicker.setColor(currentText.getShadowColor());
                    shadowBlurBar.setProgress(currentText.getShadowBlur());
                    gradientList.getAdapter().notifyDataSetChanged();
                    gradientList.scrollToPosition(currentText.getGradientPos());
                    txtOpacityBar.setProgress(currentText.getOpacity());
                } else {
                    currentText.setText(input.getText().toString());
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Receives clicks only from the four panels registered in onCreate, so that taps inside those
     * panels go no further.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Builds a 4x5 color matrix where each of R, G and B becomes scale * value + offset while
     * alpha stays as is. Results are clamped to 0 to 255. The input is not recycled.
     */
    public static Bitmap applyScaleAndOffset(Bitmap bitmap, float scale, float offset) {
        // For example, scale 0.5 with offset 0 turns a channel value of 200 into 100.
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{scale, 0.0f, 0.0f, 0.0f, offset, 0.0f, scale, 0.0f, 0.0f, offset, 0.0f, 0.0f, scale, 0.0f, offset, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        // The output keeps the source's config, unlike adjustSaturation, which always writes
        // ARGB_8888.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return result;
    }

    /**
     * Hides the controls of every StickerView on the canvas. Children of other types fail the cast
     * and are skipped through the catch, so text stickers and other views can share the canvas.
     */
    private void deselectStickers() {
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            try {
                ((StickerView) canvasLayout.getChildAt(i)).hideAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing currentSticker here is why handlers that select a sticker assign it after
        // calling this method.
        currentSticker = null;
    }

    /**
     * Hides text controls on every TextStickerView child, with other children skipped the same
     * way. currentText is left unchanged.
     */
    private void deselectTexts() {
        for (int i = 0; i < canvasLayout.getChildCount(); i++) {
            try {
                ((TextStickerView) canvasLayout.getChildAt(i)).hideControls();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders one filter preview, and its callback starts the next index. The previews are
     * therefore produced one at a time in filterTypes order, and effectBitmaps ends up parallel to
     * filterTypes.
     */
    private void generateFilterPreviews(final int index) {

        filterView.setFilterEffect((FilterType) filterTypes.get(index));
        filterView.applyFilter(new FilterListener() {
            @Override
            public void onResult(Bitmap bitmap) {
                effectBitmaps.add(bitmap);
                // With 13 filters, indexes 0 to 11 chain to the next, and index 12 finishes the
                // loop.
                if (index < filterTypes.size() - 1) {
                    generateFilterPreviews(index + 1);
                    return;
                }
                effectProgress.setVisibility(View.GONE);
                effectList.setVisibility(View.VISIBLE);
                filterView.setVisibility(View.GONE);
                // A new adapter is created after every full run, so a changed background replaces
                // the whole list.
                effectList.setAdapter(new EffectAdapter());
                // The tag holds the selected position as a string; "0" marks NONE, which matches
                // the background just set.
                effectList.setTag("0");
                effectList.scrollToPosition(0);

            }
        });

    }

    /**
     * Lists the rendered previews of the current background. The selected position is kept as a
     * string tag on the list itself.
     */
    private class EffectAdapter extends RecyclerView.Adapter {

        private EffectAdapter() {
        }

        @Override
        public int getItemCount() {
            return effectBitmaps.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindEffect((EffectViewHolder) viewHolder, position);
        }

        public void bindEffect(EffectViewHolder effectViewHolder, final int position) {
            Glide.with(EditorActivity.this).load((Bitmap) effectBitmaps.get(position)).into(effectViewHolder.thumbnail);

            // A check mark appears only on the position that matches the list's tag.
            effectViewHolder.checkMark.setVisibility(effectList.getTag().toString().equals("" + position) ? View.VISIBLE : View.GONE);
            effectViewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the selected item does nothing. Any other item becomes the
                    // background shown and redraws the list so the check moves.
                    if (!effectList.getTag().toString().equals("" + position)) {
                        effectList.setTag("" + position);
                        backgroundView.setImageBitmap((Bitmap) effectBitmaps.get(position));
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new EffectViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_effect, viewGroup, false));
        }

        private class EffectViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            ImageView selectButton;
            ImageView checkMark;

            public EffectViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.iv1);
                selectButton = view.findViewById(R.id.iv2);
                checkMark = view.findViewById(R.id.iv3);
            }
        }
    }

    /**
     * Lists overlay images. The selection is kept as a string tag on the overlay list, as in the
     * effect list.
     */
    private class OverlayAdapter extends RecyclerView.Adapter {

        private OverlayAdapter() {
        }

        @Override
        public int getItemCount() {
            return overlayPaths.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindOverlay((OverlayViewHolder) viewHolder, position);
        }

        public void bindOverlay(OverlayViewHolder overlayViewHolder, final int position) {
            Glide.with(EditorActivity.this).load((String) overlayPaths.get(position)).into(overlayViewHolder.thumbnail);
            overlayViewHolder.checkMark.setVisibility(overlayList.getTag().toString().equals("" + position) ? View.VISIBLE : View.GONE);
            overlayViewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!overlayList.getTag().toString().equals("" + position)) {
                        overlayList.setTag("" + position);
                        // The full file is decoded on each new selection and shown above the
                        // background.
                        overlayView.setImageBitmap(BitmapFactory.decodeFile((String) overlayPaths.get(position)));
                        overlayView.setAlpha(PhotoEditorUtils.getSeekBarProgress(100, overlayOpacityBar.getProgress(), 0.0f, 0.7f));
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public OverlayViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new OverlayViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_overlay, viewGroup, false));
        }

        private class OverlayViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            ImageView selectButton;
            ImageView checkMark;

            public OverlayViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.iv1);
                selectButton = view.findViewById(R.id.iv2);
                checkMark = view.findViewById(R.id.iv3);
            }
        }
    }

    /**
     * Lists glitter brushes. A selection builds a new single-tile brush list for the glitter view.
     */
    private class GlitterAdapter extends RecyclerView.Adapter {

        private GlitterAdapter() {
        }


        @Override
        public int getItemCount() {
            return glitterPaths.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindGlitter((GlitterViewHolder) viewHolder, position);
        }

        public void bindGlitter(GlitterViewHolder glitterViewHolder, final int position) {
            Glide.with(EditorActivity.this).load((String) glitterPaths.get(position)).into(glitterViewHolder.thumbnail);
            glitterViewHolder.checkMark.setVisibility(glitterList.getTag().toString().equals("" + position) ? View.VISIBLE : View.GONE);
            glitterViewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!glitterList.getTag().toString().equals("" + position)) {
                        glitterList.setTag("" + position);
                        ArrayList brushes = new ArrayList();
                        // Same tile construction as the default brush in onCreate: the image is
                        // centred on a transparent 150x150 bitmap.
                        Bitmap tile = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
                        Bitmap brushImage = BitmapFactory.decodeFile((String) glitterPaths.get(position));
                        new Canvas(tile).drawBitmap(brushImage, (((float) tile.getWidth()) / 2.0f) - (((float) brushImage.getWidth()) / 2.0f), (((float) tile.getHeight()) / 2.0f) - (((float) brushImage.getHeight()) / 2.0f), null);
                        brushes.add(tile);
                        glitterView.setBitmapArray(brushes);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public GlitterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new GlitterViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_glitter, viewGroup, false));
        }

        private class GlitterViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            ImageView selectButton;
            ImageView checkMark;

            public GlitterViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.iv1);
                selectButton = view.findViewById(R.id.iv2);
                checkMark = view.findViewById(R.id.iv3);
            }
        }
    }

    /**
     * Lists gradient textures for text. The selection is the current text's gradient position, not
     * a list tag, and -1 means no gradient.
     */
    private class GradientAdapter extends RecyclerView.Adapter {

        private GradientAdapter() {
        }

        @Override
        public int getItemCount() {
            return gradientPaths.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindGradient((GradientViewHolder) viewHolder, position);
        }

        public void bindGradient(GradientViewHolder gradientViewHolder, final int position) {
            Glide.with(EditorActivity.this).load((String) gradientPaths.get(position)).into(gradientViewHolder.thumbnail);

            // The check mark is updated only when a text is selected.
            if (currentText != null) {
                gradientViewHolder.checkMark.setVisibility(currentText.getGradientPos() == position ? View.VISIBLE : View.GONE);
            }
            gradientViewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picking a new gradient decodes the file and stores its position on the text,
                    // so the highlight follows the text when another one is touched.
                    if (currentText.getGradientPos() != position) {
                        currentText.setGradient(BitmapFactory.decodeFile((String) gradientPaths.get(position)));
                        currentText.setGradientPos(position);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public GradientViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new GradientViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_txt_gradient, viewGroup, false));
        }

        private class GradientViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            ImageView selectButton;
            ImageView checkMark;

            public GradientViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.iv1);
                selectButton = view.findViewById(R.id.iv2);
                checkMark = view.findViewById(R.id.iv3);
            }
        }
    }

    /**
     * Lists fonts, each label drawn in its own typeface. The selected font is the current text's
     * font position.
     */
    private class FontAdapter extends RecyclerView.Adapter {

        private FontAdapter() {
        }

        @Override
        public int getItemCount() {
            return fontPaths.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindFont((FontViewHolder) viewHolder, position);
        }

        public void bindFont(FontViewHolder fontViewHolder, final int position) {
            // The typeface is loaded from the file on every bind.
            fontViewHolder.label.setTypeface(Typeface.createFromFile((String) fontPaths.get(position)));

            // The selected font's frame uses the erase_pointer color and the others black.
            if (currentText != null) {
                fontViewHolder.frame.setBackgroundColor(getResources().getColor(currentText.getFontPos() == position ? R.color.erase_pointer : R.color.black));
            }
            fontViewHolder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Choosing a font stores its position first, and the font is then set from the
                    // list at that position.
                    if (currentText.getFontPos() != position) {
                        currentText.setFontPos(position);
                        currentText.setFont((String) fontPaths.get(currentText.getFontPos()));
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new FontViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_txt_style, viewGroup, false));
        }

        private class FontViewHolder extends RecyclerView.ViewHolder {

            FrameLayout frame;
            TextView label;

            public FontViewHolder(View view) {
                super(view);
                frame = view.findViewById(R.id.flFont);
                label = view.findViewById(R.id.tvFont);
            }
        }
    }

    /**
     * Lists sticker images. Tapping one adds a new image sticker at the center of the canvas.
     */
    private class StickerAdapter extends RecyclerView.Adapter {

        private StickerAdapter() {
        }

        @Override
        public int getItemCount() {
            return stickerPaths.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindSticker((StickerViewHolder) viewHolder, position);
        }

        public void bindSticker(StickerViewHolder stickerViewHolder, final int position) {
            Glide.with(EditorActivity.this).load((String) stickerPaths.get(position)).into(stickerViewHolder.thumbnail);

            stickerViewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Existing stickers are deselected, but the new sticker is not made current,
                    // so currentSticker stays null afterwards.
                    deselectStickers();
                    StickerView stickerView = new StickerView(EditorActivity.this, createStickerListener());
                    stickerView.setOnTouchEvent(createCanvasTouchListener());
                    // Marks it as an image sticker, which keeps it out of the photo-only paths: no
                    // slider adjustments and no sticker bar.
                    stickerView.isImgSticker = true;
                    int stickerSize = PhotoEditorUtils.dpToPx(150);
                    Bitmap stickerImage = BitmapFactory.decodeFile((String) stickerPaths.get(position));
                    // Image bounded by viewWidth in both directions, while the view box is a fixed
                    // 150 dp square centred on the canvas.
                    stickerView.setImageBitmap(PhotoEditorUtils.createBitmapDependMaxWH(stickerImage, viewWidth, viewWidth));
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(stickerSize, stickerSize);
                    layoutParams.leftMargin = (viewWidth / 2) - (layoutParams.width / 2);
                    layoutParams.topMargin = (viewHeight / 2) - (layoutParams.height / 2);
                    canvasLayout.addView(stickerView, layoutParams);
                    stickerView.showAll();
                    stickerView.bringToFront();
                }
            });
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new StickerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sticker, viewGroup, false));
        }

        private class StickerViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            ImageView selectButton;


            public StickerViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.iv1);
                selectButton = view.findViewById(R.id.iv2);
            }
        }
    }

    /**
     * Text color bar listener. A user color replaces any gradient on the current text.
     */
    private SbPhotoColor.OnColorChangeListener createTxtColorListener() {
        return new SbPhotoColor.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                // Swallows exactly one callback after a programmatic setColor, which set the tag
                // to "0". Later callbacks find "1" and apply.
                if (txtColorPicker.getTag().equals("0")) {
                    txtColorPicker.setTag("1");
                } else if (currentText != null) {
                    // Setting -1 clears the gradient selection, so no gradient shows a check after
                    // the list is redrawn.
                    currentText.setGradientPos(-1);
                    gradientList.getAdapter().notifyDataSetChanged();
                    gradientList.scrollToPosition(currentText.getGradientPos());
                    currentText.setColorText(color);
                }
            }
        };
    }

    /**
     * Saves the canvas as a PNG on a background task. The view is captured on the UI thread before
     * the task starts, and bitmap is set to null to report a failed write.
     */
    private void saveEditedPhoto() {
        new AsyncTask() {

            Bitmap bitmap;
            ProgressDialog progressDialog;
            File photoFile;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(EditorActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please wait");
                progressDialog.show();
                // The capture happens in onPreExecute, which runs on the UI thread, because
                // drawing views elsewhere is not allowed.
                bitmap = PhotoEditorUtils.loadBitmapFromView(canvasLayout);
            }

            protected Void saveBitmap(Void... voids) {
                // The file name is PHOTO- plus the timestamp, so two saves within one second write
                // the same file.
                photoFile = new File(appDir.getAbsolutePath() + "/PHOTO-" + currentTimestamp() + ".png");
                try (FileOutputStream fileOutputStream = new FileOutputStream(photoFile)) {
                    // PNG is lossless, so the quality argument 90 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                    fileOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed write sets bitmap to null, which the completion step reads as the
                    // failure signal.
                    bitmap = null;
                }
                return null;
            }

            protected void onSaveFinished(Void result) {
                super.onPostExecute(result);
                // The background page is reset whatever the outcome; the shared background is
                // cleared only on success.
                BackgroundActivity.startPage = 0;
                progressDialog.dismiss();
                if (this.bitmap != null) {
                    backgroundBitmap = null;
                    Intent intent = new Intent(EditorActivity.this, PhotoPreviewActivity.class);
                    intent.putExtra("photo", photoFile.getAbsolutePath());
                    intent.putExtra("flag", true);
                    startActivity(intent);
                    // The preview is started before the interstitial is shown, and this activity
                    // then finishes.
                    showInterstitialAd();
                    finish();
                    return;
                }
                // On failure the editor stays open with its state, so the user can try again.
                Toast.makeText(EditorActivity.this, "Try again", Toast.LENGTH_SHORT).show();
            }

            // AsyncTask is raw here, so these generic overrides only forward to the typed methods
            // above.
            @Override
            protected Object doInBackground(Object[] voids) {
                return saveBitmap((Void[]) voids);
            }

            @Override
            protected void onPostExecute(Object o) {
                onSaveFinished((Void) o);
            }
        }.execute(new Void[0]);
    }

    /**
     * Shadow color bar listener. Unlike the text color, it applies every callback, including the
     * one from a programmatic setColor.
     */
    private SbPhotoColor.OnColorChangeListener createShadowColorListener() {
        return new SbPhotoColor.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                if (currentText != null) {
                    currentText.setShadowColor(color);
                }
            }
        };
    }
}
