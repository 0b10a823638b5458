/*
 * Lets the user remove the background from sourceBitmap on a canvas they can zoom and pan. There
 * are four editing tools: a freehand eraser, a restore brush that paints the first composite back,
 * an auto clear that flood fills a colour region to transparent when the finger lifts, and a magic
 * clear that clears similar colours within a radius while the finger drags. The toolbar listener
 * marks one tool button and its option panel as activated, and EraseView reads those activated
 * flags on every draw and touch to decide what a gesture does. Edits land in resultBitmap through
 * maskCanvas, and each finished edit is pushed onto undoStack and written out as a PNG snapshot.
 * Undo and redo reload the snapshot for the new top of the stack. Done trims resultBitmap into the
 * static sourceBitmap and finishes with RESULT_OK, and the snapshot folder is deleted when the
 * activity is destroyed.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixtavik.cutpasteerasebgchanger.extra.DownloadTask;
import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import model.EraseStep;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Nothing in this class sets sourceBitmap before onGlobalLayout reads it, so it must hold the
 * input image when the activity starts. applyErase writes the edited result back into that same
 * static field for whoever reads it next.
 */
public class EraseActivity extends AppCompatActivity {

    private AdView adView;
    /**
     * The activated state of these buttons is the only record of the current tool. onDraw and
     * onTouchEvent test it directly rather than a separate mode field, so every tool click must
     * leave exactly one of them activated.
     */
    ImageView backButton, doneButton, zoomButton, eraseButton, restoreButton, autoClearButton, magicClearButton, undoButton, redoButton, resetButton;
    SeekBar sizeBar, eraseOffsetBar, autoClearOffsetBar, magicRadiusBar,magicOffsetBar;
    /**
     * A panel's activated flag marks it as belonging to the current tool. Its visibility is
     * toggled separately: a touch hides the activated panel on ACTION_DOWN and shows it again on
     * ACTION_UP.
     */
    LinearLayout eraseOptions,autoClearOptions,magicClearOptions;
    EraseView editView;
    /**
     * initialized makes the global layout listener run its setup only once, because that listener
     * is never removed and fires on every later layout pass.
     */
    boolean eraseMode = true, initialized = false;
    private FrameLayout adContainer;
    public static Bitmap sourceBitmap;
    FrameLayout editFrame;
    /**
     * Both stacks hold EraseStep records, with the newest at the end. undoStack's size also
     * supplies the name of the next snapshot file. redoStack is cleared when a gesture starts in
     * an editing tool.
     */
    ArrayList undoStack = new ArrayList();
    ArrayList redoStack = new ArrayList();
    /**
     * The modal is shown only while an AutoClearTask runs, and it is hidden again when that task
     * or a MagicClearTask posts its result.
     */
    public FrameLayout loadingModal;
    /**
     * resultBitmap is the frame-sized image being edited. maskCanvas draws into it, and the
     * background tasks and snapshot loads replace it with a new bitmap and rebind maskCanvas to
     * match.
     */
    Bitmap resultBitmap;
    /**
     * The adaptive banner API takes a width in dp, so the pixel width is divided by density. For
     * example, 1080 px at density 2.625 gives 411 dp after truncation.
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
     * The ad size is set on the AdView before loadAd, because the banner needs a size before it
     * can load.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * One anonymous listener handles every toolbar button by comparing the clicked view against
     * each field. Each button gets its own instance, but the instances keep no state of their own;
     * all of them act on the activity's fields.
     */
    private View.OnClickListener createToolListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else if (view == doneButton) {
                    // If the photo flag is not yet set, the else branch downloads first and then
                    // re-runs this same click.
                    if(PhotoEditorUtils.isPhotoLoad())
                    {
                        // Switching to zoom first takes the view out of every editing tool, so
                        // onDraw stops drawing strokePath into maskCanvas while the result is
                        // handed over. The click does nothing if zoom is already active.
                        zoomButton.callOnClick();
                        applyErase();
                    }
                    else {
                        // When the download completes, the listener sets the photo flag and clicks
                        // Done again. The second click then takes the first branch and applies the
                        // erase.
                        DownloadTask downloadTask = new DownloadTask(EraseActivity.this, "photos.zip", "w6er6l4vygzbm3mbds3v6uqn05jn", new DownloadTask.DownloadListener() {
                            @Override
                            public void complete() {
                                PhotoEditorUtils.setPhotoLoad(true);
                                doneButton.callOnClick();
                            }
                        });
                            downloadTask.execute();
                    }
                } else if (view == zoomButton) {
                    // Each tool branch is guarded by the button's own activated flag, so clicking
                    // the current tool again changes nothing. setRestoreMode(false) only clears
                    // the flag and leaves the paint untouched; the erase button's resetEraser is
                    // what puts the CLEAR paint back.
                    if (!zoomButton.isActivated()) {
                        editView.setRestoreMode(false);
                        eraseMode = false;
                        editView.stopDrawing();
                        eraseOptions.setVisibility(View.GONE);
                        eraseOptions.setActivated(false);
                        autoClearOptions.setVisibility(View.GONE);
                        autoClearOptions.setActivated(false);
                        magicClearOptions.setVisibility(View.GONE);
                        magicClearOptions.setActivated(false);
                        zoomButton.setActivated(true);
                        zoomButton.setImageResource(R.drawable.zoom_press);
                        eraseButton.setActivated(false);
                        eraseButton.setImageResource(R.drawable.erase_normal);
                        restoreButton.setActivated(false);
                        restoreButton.setImageResource(R.drawable.repair_normal);
                        autoClearButton.setActivated(false);
                        autoClearButton.setImageResource(R.drawable.autoclear_normal);
                        magicClearButton.setActivated(false);
                        magicClearButton.setImageResource(R.drawable.magicclear_normal);
                    }
                } else if (view == eraseButton) {
                    if (!eraseButton.isActivated()) {
                        eraseMode = true;
                        eraseOptions.setVisibility(View.VISIBLE);
                        eraseOptions.setActivated(true);
                        autoClearOptions.setVisibility(View.GONE);
                        autoClearOptions.setActivated(false);
                        magicClearOptions.setVisibility(View.GONE);
                        magicClearOptions.setActivated(false);
                        eraseButton.setActivated(true);
                        eraseButton.setImageResource(R.drawable.erase_press);
                        zoomButton.setActivated(false);
                        zoomButton.setImageResource(R.drawable.zoom_normal);
                        restoreButton.setActivated(false);
                        restoreButton.setImageResource(R.drawable.repair_normal);
                        autoClearButton.setActivated(false);
                        autoClearButton.setImageResource(R.drawable.autoclear_normal);
                        magicClearButton.setActivated(false);
                        magicClearButton.setImageResource(R.drawable.magicclear_normal);
                        // resetEraser switches strokePaint back to the transparent CLEAR paint
                        // with no shader, undoing anything a previous restore session set.
                        editView.resetEraser();

                        // viewMatrix must be the inverse of the current imageMatrix so that
                        // strokes captured in view coordinates land on the right bitmap pixels
                        // after any zoom or pan. For example, with scale 2 and translate 100, view
                        // x 300 maps to bitmap x 100.
                        editView.imageMatrix.invert(editView.viewMatrix);
                    }
                } else if (view == restoreButton) {
                    if (!restoreButton.isActivated()) {
                        eraseOptions.setVisibility(View.VISIBLE);
                        eraseOptions.setActivated(true);
                        autoClearOptions.setVisibility(View.GONE);
                        autoClearOptions.setActivated(false);
                        magicClearOptions.setVisibility(View.GONE);
                        magicClearOptions.setActivated(false);
                        restoreButton.setActivated(true);
                        restoreButton.setImageResource(R.drawable.repair_press);
                        eraseButton.setActivated(false);
                        eraseButton.setImageResource(R.drawable.erase_normal);
                        zoomButton.setActivated(false);
                        zoomButton.setImageResource(R.drawable.zoom_normal);
                        autoClearButton.setActivated(false);
                        autoClearButton.setImageResource(R.drawable.autoclear_normal);
                        magicClearButton.setActivated(false);
                        magicClearButton.setImageResource(R.drawable.magicclear_normal);
                        // setRestoreMode builds its shader from imageMatrix as it is now, and the
                        // next line inverts that same matrix, so the shader and maskCanvas refer
                        // to the same zoom.
                        editView.setRestoreMode(true);
                        editView.invalidate();
                        editView.imageMatrix.invert(editView.viewMatrix);
                    }

                } else if (view == autoClearButton) {
                    // Auto clear and magic clear do not refresh viewMatrix, because they map touch
                    // points into bitmap coordinates by hand from imageMatrix in onTouchEvent.
                    if (!autoClearButton.isActivated()) {
                        autoClearOptions.setVisibility(View.VISIBLE);
                        autoClearOptions.setActivated(true);
                        eraseOptions.setVisibility(View.GONE);
                        eraseOptions.setActivated(false);
                        magicClearOptions.setVisibility(View.GONE);
                        magicClearOptions.setActivated(false);
                        autoClearButton.setActivated(true);
                        autoClearButton.setImageResource(R.drawable.autoclear_press);
                        eraseButton.setActivated(false);
                        eraseButton.setImageResource(R.drawable.erase_normal);
                        zoomButton.setActivated(false);
                        zoomButton.setImageResource(R.drawable.zoom_normal);
                        restoreButton.setActivated(false);
                        restoreButton.setImageResource(R.drawable.repair_normal);
                        magicClearButton.setActivated(false);
                        magicClearButton.setImageResource(R.drawable.magicclear_normal);
                        editView.invalidate();
                    }

                } else if (view == magicClearButton) {
                    if (!magicClearButton.isActivated()) {
                        magicClearOptions.setVisibility(View.VISIBLE);
                        magicClearOptions.setActivated(true);
                        autoClearOptions.setVisibility(View.GONE);
                        autoClearOptions.setActivated(false);
                        eraseOptions.setVisibility(View.GONE);
                        eraseOptions.setActivated(false);
                        magicClearButton.setActivated(true);
                        magicClearButton.setImageResource(R.drawable.magicclear_press);
                        eraseButton.setActivated(false);
                        eraseButton.setImageResource(R.drawable.erase_normal);
                        zoomButton.setActivated(false);
                        zoomButton.setImageResource(R.drawable.zoom_normal);
                        restoreButton.setActivated(false);
                        restoreButton.setImageResource(R.drawable.repair_normal);
                        autoClearButton.setActivated(false);
                        autoClearButton.setImageResource(R.drawable.autoclear_normal);
                        editView.invalidate();
                    }

                } else if (view == undoButton) {
                    // Undo and redo also refresh both buttons' enabled state and tint from the
                    // stack sizes.
                    editView.undo();
                } else if (view == redoButton) {
                    editView.redo();
                } else if (view == resetButton) {
                    // Reset is refused only when there is no history in either direction. A toast
                    // explains this instead of showing the dialog.
                    if (undoStack.isEmpty() && redoStack.isEmpty()) {
                        Toast.makeText(EraseActivity.this, "No more reset", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(EraseActivity.this);
                        builder.setMessage("Are you sure you want to reset?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // loadImage clears both stacks again itself. Clearing them here
                                // first means the button updates below see empty stacks whatever
                                // loadImage does.
                                undoStack.clear();
                                redoStack.clear();
                                // The source is drawn centred into a fresh frame-sized result.
                                // imageMatrix is left as it is, so the current zoom and pan
                                // survive the reset.
                                editView.loadImage(sourceBitmap);
                                // Both stacks are empty at this point, so these branches always
                                // disable and grey out undo and redo.
                                if (undoStack.isEmpty()) {
                                    undoButton.setEnabled(false);
                                } else {
                                    undoButton.setEnabled(true);
                                }
                                if (redoStack.isEmpty()) redoButton.setEnabled(false);
                                else redoButton.setEnabled(true);

                                undoButton.setColorFilter(
                                        getResources().getColor(undoStack.isEmpty() ? R.color.disable : R.color.white),
                                        PorterDuff.Mode.SRC_IN);

                                redoButton.setColorFilter(
                                        getResources().getColor(redoStack.isEmpty() ? R.color.disable : R.color.white),
                                        PorterDuff.Mode.SRC_IN);
                            }
                        });
                        builder.setNegativeButton("No", null);
                        builder.show();
                    }
                }
            }
        };
    }

    /**
     * Hands the edited image back to the caller. The trimming runs on a background thread behind a
     * modal, non-cancelable progress dialog, and the activity finishes afterwards.
     */
    private void applyErase()
    {
        new AsyncTask<Void,Void,Void>() {
            private ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(EraseActivity.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The assignment happens on the UI thread before doInBackground starts, so the
                // background work always reads the final result rather than the input image.
                sourceBitmap = resultBitmap;
                super.onPreExecute();

            }
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    // If trimming throws, the exception is swallowed and sourceBitmap keeps the
                    // untrimmed resultBitmap.
                    sourceBitmap = PhotoEditorUtils.convertBitmapToTrimmed(sourceBitmap);
                }
                catch (Exception e){}
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                // The result carries no data; the caller reads the image from the static
                // sourceBitmap.
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }

    /**
     * One listener serves all five seek bars, picking the bar by identity. Every change triggers a
     * redraw so the pointer preview tracks the new value immediately.
     */
    private SeekBar.OnSeekBarChangeListener createSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == sizeBar) {
                    // Values of 25 or below are ignored and keep the previous brush. Progress 60
                    // gives a stroke width of 60 and a brushRadius of 30, which onDraw uses for
                    // the preview circle.
                    if (progress > 25) {
                        editView.strokePaint.setStrokeWidth(progress);
                        editView.brushRadius = progress * 1f / 2;
                    }
                    editView.invalidate();
                } else if (seekBar == eraseOffsetBar) {
                    // The offsets lift the pointer above the finger by twice the bar's progress.
                    // Progress 70 gives 140, the same as the eraser's constructor default.
                    editView.eraseOffset = progress * 2;
                    editView.invalidate();
                } else if (seekBar == autoClearOffsetBar) {
                    editView.autoClearOffset = autoClearOffsetBar.getProgress() * 2;
                    editView.invalidate();
                } else if (seekBar == magicRadiusBar) {
                    // The added 5 keeps the magic radius above zero; progress 0 gives a 5-pixel
                    // radius on screen.
                    editView.magicRadius = magicRadiusBar.getProgress() + 5;
                    editView.invalidate();
                } else if (seekBar == magicOffsetBar) {
                    editView.magicOffset = magicOffsetBar.getProgress() * 2;
                    editView.invalidate();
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

    @Override
    public void onBackPressed() {
        // The activity only finishes if the user confirms. No result is set on this path, so the
        // caller receives RESULT_CANCELED.
        AlertDialog.Builder builder = new AlertDialog.Builder(EraseActivity.this);
        builder.setMessage("Are you sure you want to go back without erase image?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * loadStep uses this callback to hand back a decoded snapshot on the UI thread, or null when
     * the file is missing or cannot be read.
     */
    public interface BitmapCallback {
        void onResult(Bitmap bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erase);

        // The banner is created in code and placed into the layout's container, then loaded at the
        // adaptive width.
        adContainer = findViewById(R.id.ad_view_container);

        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.shining_banner_ads));

        adContainer.addView(adView);
        loadAd();

        new PhotoEditorUtils(this);

        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);
        eraseOptions = findViewById(R.id.llErase);
        sizeBar = findViewById(R.id.sbSize);
        eraseOffsetBar = findViewById(R.id.sbOffset);
        autoClearOptions = findViewById(R.id.llAutoClear);
        autoClearOffsetBar = findViewById(R.id.sbAutoClearOffset);
        magicClearOptions = findViewById(R.id.llMagicClear);
        magicRadiusBar = findViewById(R.id.sbMagicRadius);
        magicOffsetBar = findViewById(R.id.sbMagicOffset);
        zoomButton = findViewById(R.id.ivZoom);
        eraseButton = findViewById(R.id.ivErase);
        undoButton = findViewById(R.id.ivUndo);
        redoButton = findViewById(R.id.ivRedo);
        resetButton = findViewById(R.id.ivReset);
        restoreButton = findViewById(R.id.ivRestore);
        autoClearButton = findViewById(R.id.ivAutoClear);
        magicClearButton = findViewById(R.id.ivMagicClear);

        backButton.setOnClickListener(createToolListener());
        doneButton.setOnClickListener(createToolListener());
        zoomButton.setOnClickListener(createToolListener());
        eraseButton.setOnClickListener(createToolListener());
        undoButton.setOnClickListener(createToolListener());
        redoButton.setOnClickListener(createToolListener());
        // Both stacks start empty, so undo and redo start disabled and tinted with the disable
        // colour.
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        undoButton.setColorFilter(
                getResources().getColor(R.color.disable), PorterDuff.Mode.SRC_IN);

        redoButton.setColorFilter(
                getResources().getColor(R.color.disable), PorterDuff.Mode.SRC_IN);
        resetButton.setOnClickListener(createToolListener());
        restoreButton.setOnClickListener(createToolListener());
        autoClearButton.setOnClickListener(createToolListener());
        magicClearButton.setOnClickListener(createToolListener());

        // Only autoClearOffset, magicRadius and magicOffset are copied from their bars when the
        // view is built. Brush size and eraseOffset keep their constructor defaults until their
        // bars move.
        sizeBar.setOnSeekBarChangeListener(createSeekListener());
        eraseOffsetBar.setOnSeekBarChangeListener(createSeekListener());
        autoClearOffsetBar.setOnSeekBarChangeListener(createSeekListener());
        magicRadiusBar.setOnSeekBarChangeListener(createSeekListener());
        magicOffsetBar.setOnSeekBarChangeListener(createSeekListener());

        editFrame = findViewById(R.id.flTop);
        loadingModal = findViewById(R.id.loadingModal);
        // INVISIBLE rather than GONE keeps the modal's layout space while it is hidden.
        loadingModal.setVisibility(View.INVISIBLE);
        // editFrame has no size until it has been laid out, so the view is built in a layout
        // callback rather than directly in onCreate.
        editFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (initialized) return;
                initialized = true;
                // The source is scaled to fit within the frame's width and height. Because of
                // this, the centring in loadImage never gives a negative offset for a fitted
                // image.
                sourceBitmap = PhotoEditorUtils.createBitmapDependMaxWH(sourceBitmap, editFrame.getWidth(), editFrame.getHeight());
                editView = new EraseActivity.EraseView(EraseActivity.this, EraseActivity.this, sourceBitmap);
                editView.autoClearOffset = autoClearOffsetBar.getProgress() * 2;
                editView.magicRadius = magicRadiusBar.getProgress() + 5;
                editView.magicOffset = magicOffsetBar.getProgress() * 2;
                editFrame.addView(editView);
                // Clicking zoom programmatically starts the editor in pan and zoom mode with every
                // option panel hidden.
                zoomButton.callOnClick();
            }
        });
    }

    /**
     * Holds the editing state and turns touches into pan, zoom, strokes or fill tasks according to
     * the activated tool button. imageMatrix maps bitmap coordinates to the screen for display,
     * and viewMatrix is its inverse, applied to maskCanvas so that view-space paths edit the right
     * pixels.
     */
    class EraseView extends View {
        final EraseActivity activity;
        /**
         * workingBitmap holds the first composite that loadImage produced. It is the base that
         * redrawSteps rebuilds from and the picture the restore brush paints back.
         */
        Bitmap workingBitmap;
        Paint strokePaint, dotPaint;
        boolean restoreMode = false;
        private Bitmap originalBitmap;
        boolean drawing;
        Path strokePath;
        float deltaX = 0, deltaY = 0;
        private float brushRadius, lastPinchDistance, pointerX, pointerY, touchX, touchY,
                startDistance,
                lastX, lastY, thumbScale;

        /**
         * pixelSnapshot is taken on each magic clear ACTION_DOWN. During that drag every
         * MagicClearTask matches colours against it, so pixels already cleared still test with
         * their original colours.
         */
        int[] pixelSnapshot;
        /**
         * The busy flags are set on the UI thread in onPreExecute. While a task is running,
         * further auto clear lifts or magic drags are skipped rather than queued.
         */
        public boolean autoClearBusy = false;
        boolean magicBusy = false, floodBusy;
        private int
                eraseOffset, autoClearOffset, magicRadius, magicOffset, viewWidth, viewHeight;
        private Matrix viewMatrix, imageMatrix, thumbMatrix, savedMatrix;
        private Shader brushShader;
        private Bitmap thumbBitmap;
        float[] pinchTouches;
        Canvas maskCanvas;
        public Context context;
        /**
         * touchMode is 0 before any zoom gesture, 1 while dragging with one finger, and 2 while
         * pinching with two.
         */
        private int touchMode;
        PointF startPoint, midPoint;

        /**
         * Only the auto clear, magic radius and magic offset values are set from outside after
         * construction. eraseOffset and brushRadius start at 140 and 25 here.
         */
        public EraseView(EraseActivity activity, Context context, Bitmap sourceBitmap) {
            super(context);
            this.activity = activity;
            drawing = true;
            this.context = context;
            imageMatrix = new Matrix();
            savedMatrix = new Matrix();
            touchMode = 0;
            startPoint = new PointF();
            midPoint = new PointF();
            startDistance = 1f;
            pinchTouches = null;
            eraseOffset = 140;
            brushRadius = 25;
            this.originalBitmap = sourceBitmap;
            thumbScale = 0;
            // The initial touch point places the pointer preview somewhere on screen before the
            // first touch arrives.
            touchX = 60;
            touchY = 150;

            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(context.getResources().getColor(R.color.black));
            strokePaint.setDither(true);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeWidth(brushRadius * 2);
            // A CLEAR transfer mode makes every drawn path set the covered pixels to fully
            // transparent in resultBitmap.
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            // dotPaint is set up here but none of the shown drawing code uses it.
            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setStrokeWidth(5f);
            dotPaint.setColor(context.getResources().getColor(R.color.purple_500));

            strokePath = new Path();

            thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.erase_thumb);
            thumbMatrix = new Matrix();
        }

        /**
         * Averages the first two pointers; the pinch scales around this midpoint.
         */
        private void setMidpoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        /**
         * If the event has no second pointer, getX(1) throws. The catch then returns the last
         * distance that was measured successfully.
         */
        private float pinchDistance(MotionEvent event) {
            try {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                // The distance is cached so the catch branch has a value to fall back on.
                lastPinchDistance = (float) Math.sqrt(x * x + y * y);
                return (float) Math.sqrt(x * x + y * y);
            } catch (Exception e) {

            }
            return lastPinchDistance;
        }

        /**
         * Starts a new path at the lifted pointer position. lastX and lastY seed the smoothing in
         * extendStroke.
         */
        private void startStroke(float x, float y) {
            strokePath.reset();
            strokePath.moveTo(x, y);
            lastX = x;
            lastY = y;
        }

        /**
         * Moves of less than 4 px on both axes are dropped, which keeps the path from filling with
         * tiny segments.
         */
        private void extendStroke(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            if (dx >= 4 || dy >= 4) {
                // The curve uses the previous point as its control point and ends at the midpoint
                // between the previous and current points. This smooths corners; for example, from
                // (10,10) to (20,30) the segment ends at (15,20).
                strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
            }
        }

        /**
         * Finishes the path at the last point and draws it into the result, then records it as
         * a step. The step name is the undo stack size, so names run 0, 1, 2 and so on. After an
         * undo, the next step reuses a name and overwrites that snapshot file.
         */
        private void commitStroke() {
            // The closing lineTo reaches the last recorded point, which the quadTo chain only
            // approaches through midpoints.
            strokePath.lineTo(lastX, lastY);
            // onDraw has already drawn the growing path live. This draws the final path, closing
            // segment included, before the snapshot is taken.
            maskCanvas.drawPath(strokePath, strokePaint);
            EraseStep step = new EraseStep();
            step.setSavedToFile(true);
            step.setName(undoStack.size() + "");
            undoStack.add(step);
            // The snapshot copies resultBitmap now, so it includes the stroke just drawn.
            saveStep(step.getName());
            undoButton.setEnabled(!undoStack.isEmpty());
            redoButton.setEnabled(!redoStack.isEmpty());
            undoButton.setColorFilter(
                    getResources().getColor(undoStack.isEmpty() ? R.color.disable : R.color.white),
                    PorterDuff.Mode.SRC_IN);
            redoButton.setColorFilter(
                    getResources().getColor(redoStack.isEmpty() ? R.color.disable : R.color.white),
                    PorterDuff.Mode.SRC_IN);
            // Resetting the path stops onDraw from drawing the finished stroke into maskCanvas on
            // every later frame.
            strokePath.reset();
        }


        /**
         * The result bitmap takes the layout size and the image is drawn centred in it. A
         * 1080x1200 image in a 1080x1500 layout gets top 150. Both history stacks are cleared.
         * workingBitmap becomes an immutable copy of this composite, which is the base that
         * redrawSteps and restore mode use.
         */
        private void loadImage(Bitmap bitmap) {
            workingBitmap = bitmap;
            // The result takes the frame's size rather than the image's, so all later coordinates
            // and snapshots are frame-sized.
            resultBitmap = Bitmap.createBitmap(editFrame.getWidth(),editFrame.getHeight(),Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(resultBitmap);
            int left = (maskCanvas.getWidth() - workingBitmap.getWidth()) / 2;
            int top = (maskCanvas.getHeight() - workingBitmap.getHeight()) / 2;
            viewMatrix = new Matrix();
            // viewMatrix is recomputed from the current imageMatrix, so a reset under zoom keeps
            // strokes aligned.
            imageMatrix.invert(viewMatrix);
            maskCanvas.drawBitmap(bitmap, left, top, null);
            // brushShader is built from the input bitmap here, but setRestoreMode later rebuilds
            // it from workingBitmap before the restore brush uses it.
            brushShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            brushShader.setLocalMatrix(new Matrix(imageMatrix));
            activity.undoStack.clear();
            activity.redoStack.clear();
            // The copy is immutable and is taken after the first draw, so workingBitmap keeps the
            // unedited composite while resultBitmap changes.
            workingBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
            invalidate();
        }

        public void stopDrawing() {
            setDrawing(false);
        }

        /**
         * Called when the erase tool is chosen, to undo whatever setRestoreMode put on
         * strokePaint.
         */
        public void resetEraser() {
            restoreMode = false;
            setDrawing(true);
            // The colour is irrelevant under CLEAR; the transfer mode alone clears the pixels.
            strokePaint.setColor(Color.TRANSPARENT);
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            strokePaint.setShader(null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (resultBitmap != null) {
                // resultBitmap is drawn through imageMatrix, so zoom and pan change only the
                // display and never the pixels.
                canvas.drawBitmap(resultBitmap, imageMatrix, null);
                pointerX = touchX;
                // maskCanvas gets viewMatrix on every frame. Any view-space drawing into it,
                // including the live stroke below, then lands in bitmap coordinates.
                maskCanvas.setMatrix(viewMatrix);

                // The auto clear preview is a fixed 80-px ring with a 5-px dot at the lifted
                // point, plus a marker under the finger. The dot is where the fill will seed on
                // ACTION_UP.
                if (autoClearButton.isActivated()) {
                    pointerY = touchY - autoClearOffset;
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStrokeWidth(4f);
                    paint.setColor(getResources().getColor(R.color.erase_pointer));
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(pointerX, pointerY, 80, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(pointerX, pointerY, 5f, paint);
                    paint.setColor(getResources().getColor(R.color.purple_500));
                    canvas.drawCircle(touchX, touchY, 25, paint);
                } else if (magicClearButton.isActivated()) {
                    // The magic clear ring uses magicRadius in screen pixels; the task divides it
                    // by the zoom to get the bitmap radius.
                    pointerY = touchY - magicOffset;
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStrokeWidth(4f);
                    paint.setColor(getResources().getColor(R.color.erase_pointer));
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(pointerX, pointerY, magicRadius, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(pointerX, pointerY, 5f, paint);
                    paint.setColor(getResources().getColor(R.color.purple_500));
                    canvas.drawCircle(touchX, touchY, 25, paint);
                } else if (eraseButton.isActivated() || restoreButton.isActivated()) {
                    // The brush preview is drawn eraseOffset pixels above the finger, at the point
                    // where the stroke is actually drawn.
                    pointerY = touchY - eraseOffset;
                    // thumbScale sizes the thumb image to the brush diameter. For example, a 50-px
                    // brush and a 100-px thumb give 0.5.
                    thumbScale = brushRadius * 2 / (thumbBitmap.getWidth() * 1f);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4f);

                    thumbMatrix.setScale(thumbScale, thumbScale);
                    thumbMatrix.postTranslate(pointerX - brushRadius, pointerY - brushRadius);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(getResources().getColor(R.color.erase_pointer));
                    canvas.drawCircle(touchX, pointerY, brushRadius, paint);
                    paint.setColor(getResources().getColor(R.color.purple_500));
                    // The finger marker scales with the view; a 1080-px wide view gives a 27-px
                    // radius.
                    canvas.drawCircle(touchX, touchY, viewWidth / 40, paint);
                    // Drawing the in-progress path into maskCanvas on every frame is what makes
                    // erasing or restoring appear live while the finger moves.
                    maskCanvas.drawPath(strokePath, strokePaint);
                }
            } else {
                strokePaint.setTextSize(50);
                // With no result bitmap, strokePaint's colour and transfer mode decide how this
                // text looks.
                canvas.drawText("No image", viewWidth / 4, viewHeight / 2, strokePaint);
            }

        }

        /**
         * Every size change reloads originalBitmap through loadImage, which replaces resultBitmap
         * and clears both history stacks.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            viewWidth = w;
            viewHeight = h;
            loadImage(originalBitmap);

        }

        /**
         * Each event first records the finger position, then derives the tool point by lifting
         * touchY by the active tool's offset.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            pointerX = touchX = event.getX();
            pointerY = touchY = event.getY();
            pointerX = touchX;
            // eraseOffset is the default lift. The two tools below replace it with their own, so
            // for example touchY 600 with magicOffset 100 gives pointerY 500.
            pointerY = touchY - eraseOffset;

            if (autoClearButton.isActivated()) {
                pointerY = touchY - autoClearOffset;
            } else if (magicClearButton.isActivated()) {
                pointerY = touchY - magicOffset;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // In zoom mode, the matrix at touch-down is saved so every move rebuilds the
                    // transform from it rather than accumulating onto the last frame.
                    if (zoomButton.isActivated()) {
                        savedMatrix.set(imageMatrix);
                        startPoint.set(event.getX(), event.getY());
                        touchMode = 1;
                    } else {
                        // Starting any edit drops the redo history. The buttons are only refreshed
                        // later, when a step is recorded.
                        if (!redoStack.isEmpty()) {
                            redoStack.clear();
                        }
                        if (eraseButton.isActivated() || restoreButton.isActivated()) {
                            startStroke(pointerX, pointerY);
                        }
                        // The snapshot uses viewWidth as its stride and the view's size.
                        // MagicClearTask indexes it with the bitmap's width, so both sizes need to
                        // agree.
                        if (magicClearButton.isActivated()) {
                            pixelSnapshot = new int[viewWidth * viewHeight];
                            resultBitmap.getPixels(pixelSnapshot, 0, viewWidth, 0, 0, viewWidth, viewHeight);
                        }
                        // The panels are hidden only during the gesture; ACTION_UP brings back the
                        // activated one.
                        if (eraseOptions.isActivated()) {
                            eraseOptions.setVisibility(View.GONE);
                        }
                        if (autoClearOptions.isActivated()) {
                            autoClearOptions.setVisibility(View.GONE);
                        }
                        if (magicClearOptions.isActivated()) {
                            magicClearOptions.setVisibility(View.GONE);
                        }

                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (zoomButton.isActivated()) {
                        // Pinches starting with the fingers 10 px or less apart do not enter pinch
                        // mode, which avoids dividing by a near-zero start distance later.
                        startDistance = pinchDistance(event);
                        if (startDistance > 10f) {
                            savedMatrix.set(imageMatrix);
                            setMidpoint(midPoint, event);
                            touchMode = 2;
                        }
                        // Once set, pinchTouches makes pinch moves return before the pan code
                        // below runs.
                        pinchTouches = new float[4];
                        pinchTouches[0] = event.getX(0);
                        pinchTouches[1] = event.getX(1);
                        pinchTouches[2] = event.getY(0);
                        pinchTouches[3] = event.getY(1);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing the finger ends exactly one edit for the active tool. Erase and
                    // restore commit the stroke, auto clear starts its fill, and magic clear
                    // records the drag's result.
                    if (eraseButton.isActivated() || restoreButton.isActivated()) {
                        commitStroke();
                    } else if (autoClearButton.isActivated() && !autoClearBusy) {
                        // map the pointer from view coordinates into bitmap coordinates
                        float[] imageMatrixValues = new float[9];
                        imageMatrix.getValues(imageMatrixValues);

                        float left = imageMatrixValues[Matrix.MTRANS_X];
                        float top = imageMatrixValues[Matrix.MTRANS_Y];
                        float zoom = imageMatrixValues[Matrix.MSCALE_X];
                        float yZoom = imageMatrixValues[Matrix.MSCALE_Y];

                        // For example, with translate 100 and scale 2, touchX 500 gives offsetX
                        // 400 and bitmap x 200. The clamps keep a touch outside the image on its
                        // edge pixel.
                        int offsetX = (int) (touchX - left);
                        offsetX = Math.max(offsetX, 0);
                        offsetX = (int) (Math.min(offsetX, viewWidth * zoom));

                        int offsetY = (int) (pointerY - top);
                        offsetY = Math.max(offsetY, 0);
                        offsetY = (int) (Math.min(offsetY, viewHeight * yZoom));

                        // The upper clamp to viewWidth - 1 keeps the index inside the pixel array
                        // when the offset reaches the right or bottom edge.
                        int bitmapX = Math.min((int) (offsetX / zoom), viewWidth - 1);
                        int bitmapY = Math.min((int) (offsetY / yZoom), viewHeight - 1);

                        // The fill seeds from the lifted pointer. Its result, history step and
                        // snapshot all arrive later, in onPostExecute.
                        new AutoClearTask(this).execute(bitmapX, bitmapY);


                    } else if (magicClearButton.isActivated()) {
                        // Magic clear records one step per drag, on lift. The saved snapshot is
                        // resultBitmap as it stands at this moment.
                        EraseStep step = new EraseStep();
                        step.setSavedToFile(true);
                        step.setName(undoStack.size() + "");
                        undoStack.add(step);
                        saveStep(step.getName());
                        undoButton.setEnabled(!undoStack.isEmpty());
                        redoButton.setEnabled(!redoStack.isEmpty());
                        undoButton.setColorFilter(
                                getResources().getColor(undoStack.isEmpty() ? R.color.disable : R.color.white),
                                PorterDuff.Mode.SRC_IN);
                        redoButton.setColorFilter(
                                getResources().getColor(redoStack.isEmpty() ? R.color.disable : R.color.white),
                                PorterDuff.Mode.SRC_IN);
                    }

                    // This brings back the activated panel that ACTION_DOWN hid.
                    if (eraseOptions.isActivated()) {
                        eraseOptions.setVisibility(View.VISIBLE);
                    }
                    if (autoClearOptions.isActivated()) {
                        autoClearOptions.setVisibility(View.VISIBLE);
                    }
                    if (magicClearOptions.isActivated()) {
                        magicClearOptions.setVisibility(View.VISIBLE);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (zoomButton.isActivated()) {
                        // If one finger of a pinch lifts, the gesture turns into a drag starting
                        // from the current matrix and position. This stops the image from jumping.
                        if (touchMode == 2 && event.getPointerCount() == 1) {
                            savedMatrix.set(imageMatrix);
                            startPoint.set(event.getX(), event.getY());
                            touchMode = 1;
                        }
                        // Scale is measured from the pinch's start distance and applied to the
                        // saved matrix, so it does not compound. A start of 200 px and a current
                        // distance of 300 px give 1.5 around the midpoint.
                        if (touchMode == 2) {
                            float currentDistance = pinchDistance(event);
                            if (currentDistance > 10f) {
                                imageMatrix.set(savedMatrix);
                                float scale = currentDistance / startDistance;
                                imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            }
                            if (pinchTouches != null) {
                                invalidate();
                                return true;

                            }

                        }
                        // A pan is the saved matrix plus the finger's travel since the start.
                        // Starting at (100,100) and now at (130,80), the image moves by (30,-20).
                        imageMatrix.set(savedMatrix);
                        deltaX = event.getX() - startPoint.x;
                        deltaY = event.getY() - startPoint.y;
                        imageMatrix.postTranslate(deltaX, deltaY);
                    } else if (magicClearButton.isActivated() && !magicBusy) {
                        // map the pointer from view coordinates into bitmap coordinates
                        float[] imageMatrixValues = new float[9];
                        imageMatrix.getValues(imageMatrixValues);

                        float left = imageMatrixValues[Matrix.MTRANS_X];
                        float top = imageMatrixValues[Matrix.MTRANS_Y];
                        float zoom = imageMatrixValues[Matrix.MSCALE_X];
                        float yZoom = imageMatrixValues[Matrix.MSCALE_Y];

                        int offsetX = (int) (touchX - left);
                        offsetX = Math.max(offsetX, 0);
                        offsetX = (int) (Math.min(offsetX, viewWidth * zoom));

                        int offsetY = (int) (pointerY - top);
                        offsetY = Math.max(offsetY, 0);
                        offsetY = (int) (Math.min(offsetY, viewHeight * yZoom));

                        int bitmapX = Math.min((int) (offsetX / zoom), viewWidth - 1);
                        int bitmapY = Math.min((int) (offsetY / yZoom), viewHeight - 1);
                        // Each task copies the current resultBitmap, so clears from earlier moves
                        // in the same drag add up.
                        new EraseView.MagicClearTask().execute(bitmapX, bitmapY);


                    } else if (eraseButton.isActivated() || restoreButton.isActivated()) {
                        // Moves only grow the path; onDraw draws it into maskCanvas and
                        // commitStroke finalises it.
                        extendStroke(pointerX, pointerY);
                    }
                    break;
            }

            // Every touch redraws so the pointer preview follows the finger.
            invalidate();
            return true;
        }

        /**
         * Flood fills the colour region under the seed to transparent on a copy of resultBitmap,
         * off the UI thread. It then installs the copy as the new result and records it as a
         * history step.
         */
        private class AutoClearTask extends AsyncTask<Integer, Void, Bitmap> {
            int radiusSquared;

            Bitmap workingCopy;
            Point seeded;
            int minRed, maxRed, minGreen, maxGreen, minBlue, maxBlue;

            /**
             * The view argument is not stored; the task reads the enclosing view's fields
             * directly.
             */
            AutoClearTask(EraseView view) {
            }


            /**
             * Builds a per-channel range of plus or minus colorSearchDistance around the seed
             * colour, clamped to 0 to 255. Red and green bounds stay in their shifted bit
             * positions so masked pixel values compare without shifting back. For example, red 100
             * with distance 20 gives 80<<16 to 120<<16.
             */
            void setColorRange(int color, int colorSearchDistance) {
                int r = (color & 0xff0000) >> 16;
                int min = r - colorSearchDistance;
                if (min < 0) {

                    minRed = 0;

                } else {
                    minRed = min << 16;

                }

                int g = (color & 0xff00) >> 8;
                min = g - colorSearchDistance;
                if (min < 0) {

                    minGreen = 0;
                } else {
                    minGreen = min << 8;
                }

                // Blue is the lowest byte, so its bounds need no shift.
                int b = (color & 0xff);

                maxRed = (r + colorSearchDistance);
                if (maxRed > 255) {

                    maxRed = 0x00ff0000;
                } else {
                    maxRed = maxRed << 16;
                }

                maxGreen = (g + colorSearchDistance);
                if (maxGreen > 255) {

                    maxGreen = 0x0000ff00;
                } else {
                    maxGreen = maxGreen << 8;
                }

                minBlue = (b - colorSearchDistance);
                if (minBlue < 0) {

                    minBlue = 0;
                }

                maxBlue = (b + colorSearchDistance);
                if (maxBlue > 255) {

                    maxBlue = 255;
                }
            }

            @Override
            protected Bitmap doInBackground(Integer... params) {
                int x = params[0];
                int y = params[1];
                // x and y have already been clamped to the view's size in onTouchEvent. The pixel
                // comes from workingCopy, which has the frame's size.
                int pixel = workingCopy.getPixel(x, y);
                // A seed that is already transparent has nothing to fill, and the unchanged copy
                // is returned.
                if (pixel != Color.TRANSPARENT) {
                    try {
                        // The radius of 50 only reaches radiusSquared, which recolorPixel
                        // receives. The range test has no distance limit, so the fill follows the
                        // connected in-range colour as far as it goes.
                        floodFill(workingCopy, new Point(x, y), pixel, 50, 20);
                    } catch (Exception ex) {
                    }
                }
                return workingCopy;
            }

            /**
             * Returns 0 whatever the inputs are, so every filled pixel becomes fully transparent
             * black.
             */
            public int recolorPixel(int color, int diff, int maxDiff) {
                return 0;
            }

            // Scanline flood fill from the seed that clears every pixel whose color is in range.
            void floodFill(Bitmap bmp, Point pt, int targetColor, int radius, int colorSearchDistance) {
                try {
                    // The range and the seed must be set before the loop, because distanceIfMatch
                    // reads both for every pixel.
                    setColorRange(targetColor, colorSearchDistance);
                    seeded = new Point();
                    seeded.x = pt.x;
                    seeded.y = pt.y;
                    radiusSquared = radius * radius;
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    Queue<Point> q = new LinkedList<Point>();
                    int pixelCount = w * h;
                    boolean[] checkedPixels = new boolean[pixelCount];
                    for (int i = 0; i < pixelCount; i++) {
                        checkedPixels[i] = false;
                    }
                    // checkedPixels marks pixels once they have been queued, so no pixel is queued
                    // twice even when it is reached from both above and below.
                    checkedPixels[pt.y * w + pt.x] = true;
                    int[] bitmapColors = new int[pixelCount];
                    // The whole bitmap is read into one array and written back once at the end.
                    // The loop never touches the bitmap itself.
                    bmp.getPixels(bitmapColors, 0, w, 0, 0, w, h);

                    do {
                        int y = pt.y;
                        int x = pt.x;

                        // Each queued point first walks left to the start of its matching run,
                        // then the run is filled from left to right.
                        while (x > 0 && distanceIfMatch(bitmapColors[y * w + x - 1], x - 1, y) >= 0) {
                            x--;
                        }
                        int distance = distanceIfMatch(bitmapColors[y * w + x], x, y);
                        // As each run pixel is filled, the pixels directly above and below are
                        // checked and queued if they match. Those become the seeds of neighbouring
                        // runs.
                        while (x < w && distance >= 0) {
                            int center = y * w + x;
                            bitmapColors[center] = recolorPixel(bitmapColors[center], distance, radiusSquared);
                            int top = (y - 1) * w + x;
                            if (y > 0 && distanceIfMatch(bitmapColors[top], x, y - 1) >= 0 && !checkedPixels[top]) {
                                checkedPixels[top] = true;
                                q.add(new Point(x, y - 1));
                            }
                            int bottom = (y + 1) * w + x;
                            if (y < h - 1 && distanceIfMatch(bitmapColors[bottom], x, y + 1) >= 0 && !checkedPixels[bottom]) {
                                checkedPixels[bottom] = true;
                                q.add(new Point(x, y + 1));
                            }
                            x++;
                            if (x < w) {
                                distance = distanceIfMatch(bitmapColors[y * w + x], x, y);
                            }
                        }
                        // The loop ends when the queue is empty and poll returns null.
                        pt = q.poll();


                    } while (pt != null);

                    // If anything above throws, this write is skipped and the bitmap is left as it
                    // was.
                    bmp.setPixels(bitmapColors, 0, w, 0, 0, w, h);

                } catch (Exception e) {
                }
            }

            /**
             * Returns the squared distance from the seed when all three channels fall within the
             * range, and -1 otherwise. Alpha is never tested. For example, a pixel 3 right and 4
             * down from the seed returns 25 if its colour is in range.
             */
            int distanceIfMatch(int bitmapColor, int x, int y) {
                int dx = x - seeded.x;
                int dy = y - seeded.y;
                int distanceSquared = dx * dx + dy * dy;
                int r = bitmapColor & 0xff0000;
                int g = bitmapColor & 0xff00;
                int b = bitmapColor & 0xff;
                if (r >= minRed && r <= maxRed && g >= minGreen && g <= maxGreen && b >= minBlue && b <= maxBlue) {
                    return distanceSquared;
                }
                return -1;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The busy flag and the copy are set up on the UI thread before doInBackground.
                // This blocks a second auto clear and stops the fill from reading a bitmap that is
                // still being edited.
                autoClearBusy = true;
                loadingModal.setVisibility(View.VISIBLE);
                loadingModal.bringToFront();
                workingCopy = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(workingCopy).drawBitmap(resultBitmap, 0, 0, null);
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);
                // The filled copy becomes the result. maskCanvas is rebound so later strokes draw
                // into it and not into the old bitmap.
                resultBitmap = bmp;
                maskCanvas.setBitmap(resultBitmap);
                loadingModal.setVisibility(View.INVISIBLE);
                autoClearBusy = false;
                editView.invalidate();
                // The step is named from the stack size before the push. The snapshot is written
                // after the push and holds the filled result.
                EraseStep step = new EraseStep();
                step.setSavedToFile(true);
                step.setName(undoStack.size() + "");
                undoStack.add(step);
                undoButton.setEnabled(!undoStack.isEmpty());
                redoButton.setEnabled(!redoStack.isEmpty());
                undoButton.setColorFilter(
                        getResources().getColor(undoStack.isEmpty() ? R.color.disable : R.color.white),
                        PorterDuff.Mode.SRC_IN);
                redoButton.setColorFilter(
                        getResources().getColor(redoStack.isEmpty() ? R.color.disable : R.color.white),
                        PorterDuff.Mode.SRC_IN);
                saveStep(step.getName());
            }

        }

        /**
         * Clears pixels around the seed whose colour, read from pixelSnapshot, lies in a range
         * that narrows with distance, limited to a circle. It writes only transparency into a copy
         * of resultBitmap.
         */
        private class MagicClearTask extends AsyncTask<Integer, Void, Bitmap> {
            /**
             * scaleSteps is filled by setupTolerance. With a distance of 20 its entries are 20,
             * 10, 6, 5, 4, 3, 2, 2, 2, 2.
             */
            public int[] scaleSteps = new int[10];
            public int[] radiusSteps = new int[10];
            int radius;
            int radiusSquared;
            int colorSearchDistance;
            // how far each channel bound moves inward toward the edge of the radius
            int redLowTolerance, redHighTolerance, greenLowTolerance, greenHighTolerance, blueLowTolerance, blueHighTolerance;
            Bitmap workingCopy;
            Point seeded;
            int minRed, maxRed, minGreen, maxGreen, minBlue, maxBlue;


            /**
             * Sets the same clamped channel range as the auto clear task, and also how far each
             * bound may move inward. When a range is clipped at 0 or 255, the tolerance shrinks to
             * the room actually left. For example, blue 10 with distance 20 gives minBlue 0 and
             * blueLowTolerance 10; blue 250 gives maxBlue 255 and blueHighTolerance 5.
             */
            void setupTolerance(int color, int colorSearchDistance) {
                int r = (color & 0xff0000) >> 16;
                int min = r - colorSearchDistance;
                if (min <= 0) {

                    minRed = 0;
                    redLowTolerance = colorSearchDistance + min;
                } else {
                    minRed = min << 16;
                    redLowTolerance = colorSearchDistance;
                }

                int max = (r + colorSearchDistance);
                if (max > 255) {

                    maxRed = 0x00ff0000;
                    redHighTolerance = colorSearchDistance + (255 - max);
                } else {
                    maxRed = max << 16;
                    redHighTolerance = colorSearchDistance;
                }


                // green range
                int g = (color & 0xff00) >> 8;
                min = g - colorSearchDistance;
                if (min < 0) {

                    minGreen = 0;
                    greenLowTolerance = colorSearchDistance + min;
                } else {
                    minGreen = min << 8;
                    greenLowTolerance = colorSearchDistance;
                }

                max = (g + colorSearchDistance);
                if (max > 255) {

                    maxGreen = 0x0000ff00;
                    greenHighTolerance = colorSearchDistance + (255 - max);
                } else {
                    maxGreen = max << 8;
                    greenHighTolerance = colorSearchDistance;
                }

                // blue range
                int b = (color & 0xff);


                min = b - colorSearchDistance;
                if (min < 0) {
                    blueLowTolerance = colorSearchDistance + min;
                } else {
                    blueLowTolerance = colorSearchDistance;
                }
                max = b + colorSearchDistance;
                if (max > 255) {
                    blueHighTolerance = colorSearchDistance + (255 - max);
                } else {
                    blueHighTolerance = colorSearchDistance;
                }

                minBlue = (b - colorSearchDistance);
                if (minBlue < 0) {

                    minBlue = 0;
                }

                maxBlue = (b + colorSearchDistance);
                if (maxBlue > 255) {

                    maxBlue = 255;
                }

                for (int i = 1; i <= 10; i++) {
                    scaleSteps[i - 1] = (int) (colorSearchDistance / (float) i);
                    int d = (int) (radius * 0.1 * i);
                    radiusSteps[i - 1] = d * d;
                }
            }

            @Override
            protected Bitmap doInBackground(Integer... params) {
                try {
                    float[] imageMatrixValues = new float[9];
                    imageMatrix.getValues(imageMatrixValues);
                    float zoom = imageMatrixValues[Matrix.MSCALE_X];
                    floodFill(pixelSnapshot, workingCopy, new Point(params[0], params[1]), (int) (EraseView.this.magicRadius / zoom), 20);
                } catch (Exception ex) {

                }

                return workingCopy;
            }

            // Scanline flood fill over the snapshot that clears matching pixels in the bitmap.
            void floodFill(int[] bitmapColors, Bitmap bmp, Point pt, int radius, int colorSearchDistance) {
                // floodBusy stops a second fill while one is running.
                if (floodBusy)
                    return;
                floodBusy = true;
                try {
                    // The seed colour is read from the snapshot and not from the current result,
                    // so a drag keeps matching the colour that was under the finger when it
                    // started.
                    setupTolerance(bitmapColors[pt.y * viewWidth + pt.x], colorSearchDistance);
                    this.colorSearchDistance = colorSearchDistance;
                    seeded = new Point();
                    this.radius = radius;
                    seeded.x = pt.x;
                    seeded.y = pt.y;
                    radiusSquared = radius * radius;
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    Queue<Point> q = new LinkedList<Point>();
                    int pixelCount = w * h;
                    boolean[] checkedPixels = new boolean[pixelCount];
                    for (int i = 0; i < pixelCount; i++) {
                        checkedPixels[i] = false;
                    }
                    checkedPixels[pt.y * w + pt.x] = true;
                    // The colours to keep come from the current bitmap, while the matching reads
                    // the snapshot. Cleared pixels are written into this second array.
                    int[] clearedColors = new int[pixelCount];
                    bmp.getPixels(clearedColors, 0, w, 0, 0, w, h);

                    do {
                        int y = pt.y;
                        int x = pt.x;

                        // The same scanline scheme as the auto clear fill, but each test also
                        // requires the pixel to lie within the radius.
                        while (x > 0 && matches(bitmapColors[y * w + x - 1], x - 1, y)) {
                            x--;
                        }
                        boolean match = matches(bitmapColors[y * w + x], x, y);
                        while (x < w && match) {
                            int center = y * w + x;
                            // The pixel is set straight to transparent; there is no partial fade.
                            clearedColors[center] = Color.TRANSPARENT;
                            int top = (y - 1) * w + x;
                            if (y > 0 && matches(bitmapColors[top], x, y - 1) && !checkedPixels[top]) {
                                checkedPixels[top] = true;
                                q.add(new Point(x, y - 1));
                            }
                            int bottom = (y + 1) * w + x;
                            if (y < h - 1 && matches(bitmapColors[bottom], x, y + 1) && !checkedPixels[bottom]) {
                                checkedPixels[bottom] = true;
                                q.add(new Point(x, y + 1));
                            }
                            x++;
                            if (x < w) {
                                match = matches(bitmapColors[y * w + x], x, y);
                            }
                        }
                        pt = q.poll();


                    } while (pt != null);

                    bmp.setPixels(clearedColors, 0, w, 0, 0, w, h);

                } catch (Exception ignored) {

                }
                // Exceptions are swallowed above, so this line always runs and the next fill is
                // allowed.
                floodBusy = false;
            }

            // The color range narrows the farther the pixel is from the seed.
            boolean matches(int bitmapColor, int x, int y) {
                // Anything outside the radius circle fails before its colour is read.
                int dx = x - seeded.x;
                int dy = y - seeded.y;
                if (dx * dx + dy * dy > radiusSquared) {
                    return false;
                }
                int r = bitmapColor & 0xff0000;
                int g = bitmapColor & 0xff00;
                int b = bitmapColor & 0xff;

                // The larger of the absolute x and y offsets, divided by the radius, gives a value
                // from 0 at the seed to 1 at the edge. Each bound moves inward by that fraction of
                // its tolerance. For example, with radius 50 and an offset of (10,25), the
                // fraction is 0.5, so a blueLowTolerance of 20 raises the blue floor by 10.
                int maxDelta = Math.abs(dx);
                if (maxDelta <= Math.abs(dy)) {
                    maxDelta = Math.abs(dy);
                }
                float distance = maxDelta / (float) radius;
                int rLowDistance = (int) (redLowTolerance * distance);
                int gLowDistance = (int) (greenLowTolerance * distance);
                int bLowDistance = (int) (blueLowTolerance * distance);
                int rHighDistance = (int) (redHighTolerance * distance);
                int gHighDistance = (int) (greenHighTolerance * distance);
                int bHighDistance = (int) (distance * blueHighTolerance);

                return r >= minRed + rLowDistance && r <= maxRed - rHighDistance
                        && g >= minGreen + gLowDistance && g <= maxGreen - gHighDistance
                        && b >= minBlue + bLowDistance && b <= maxBlue - bHighDistance;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The flag is set on the UI thread right away, so moves that arrive while this
                // task runs are skipped in onTouchEvent.
                magicBusy = true;
                workingCopy = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(workingCopy).drawBitmap(resultBitmap, 0, 0, null);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // No history step is recorded here; magic clear records its single step on
                // ACTION_UP.
                resultBitmap = bitmap;
                maskCanvas.setBitmap(resultBitmap);
                loadingModal.setVisibility(View.INVISIBLE);
                editView.invalidate();
                magicBusy = false;
            }
        }

        /**
         * Decodes step/IMG_<id>.png from the app files directory on a new thread and delivers the
         * result through the callback on the UI thread. It delivers null when the file is missing
         * or an IOException occurs.
         */
        public void loadStep(String id, BitmapCallback callback) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String fileName = "IMG_" + id + ".png";
                    File stepFile = new File(getFilesDir(), "step/" + fileName);
                    if (stepFile.exists()) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // The bitmap is decoded as mutable because the caller hands it to
                        // maskCanvas.setBitmap, which only accepts a mutable bitmap.
                        opt.inMutable = true;
                        try (FileInputStream in = new FileInputStream(stepFile)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(bitmap);
                                }
                            });
                        } catch (IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(null);
                                }
                            });
                            e.printStackTrace();

                        }

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(null);
                            }
                        });
                    }
                }
            });
            thread.start();
        }

        /**
         * Brings resultBitmap in line with the top of undoStack. A saved step reloads its snapshot
         * asynchronously, so the old image stays on screen until the callback swaps it in.
         */
        public void redrawSteps() {
            if (undoStack.size() > 0 && ((EraseStep) undoStack.get(undoStack.size() - 1)).isSavedToFile()) {
                loadStep(((EraseStep) undoStack.get(undoStack.size() - 1)).getName(), new BitmapCallback() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        // A null result leaves the current bitmap in place.
                        if (bitmap != null) {
                            resultBitmap = bitmap;
                            maskCanvas.setBitmap(bitmap);
                            editView.invalidate();
                        }

                    }
                });
            } else {
                // This branch runs when the stack is empty or its top step was not saved to a
                // file. The canvas goes back to the identity matrix, is cleared, and is redrawn
                // from workingBitmap; then each unsaved step's path is replayed with its own
                // matrix and paint.
                maskCanvas.setMatrix(new Matrix());
                maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                maskCanvas.drawBitmap(workingBitmap, 0, 0, null);
                for (EraseStep step : (ArrayList<EraseStep>) undoStack) {
                    if (!step.isSavedToFile()) {
                        maskCanvas.setMatrix(step.getMatrix());
                        maskCanvas.drawPath(step.getPath(), step.getPaint());
                    }
                }
            }
        }

        /**
         * Moves the newest undone step back onto undoStack and redraws from it. The buttons are
         * refreshed even when there was nothing to redo.
         */
        public void redo() {
            if (!redoStack.isEmpty()) {
                EraseStep step = (EraseStep) redoStack.remove(redoStack.size() - 1);
                undoStack.add(step);
                redrawSteps();
                invalidate();
            }
            if (undoStack.isEmpty()) {
                undoButton.setEnabled(false);
            } else {
                undoButton.setEnabled(true);
            }
            if (redoStack.isEmpty()) redoButton.setEnabled(false);
            else redoButton.setEnabled(true);
            undoButton.setColorFilter(
                    getResources().getColor(undoStack.isEmpty() ? R.color.disable : R.color.white),
                    PorterDuff.Mode.SRC_IN);
            redoButton.setColorFilter(
                    getResources().getColor(redoStack.isEmpty() ? R.color.disable : R.color.white),
                    PorterDuff.Mode.SRC_IN);
        }

        /**
         * Copies resultBitmap as it is now, then writes the copy on its own thread as
         * step/IMG_<id>.png under the app files dir. Any existing file is replaced and failures
         * are ignored.
         */
        public void saveStep(String id) {
            // The copy is taken on the calling thread before the writer starts, so edits made
            // after this call never reach the file.
            Bitmap snapshot = resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    File stepFile = new File(getFilesDir(), "step");
                    if (!stepFile.exists()) {
                        // The step folder is created on the first save; onDestroy deletes it along
                        // with every snapshot in it.
                        stepFile.mkdir();
                    }
                    String fileName = "IMG_" + id + ".png";
                    stepFile = new File(stepFile, fileName);
                    if (stepFile.exists()) {
                        stepFile.delete();
                    }
                    try {
                        stepFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(stepFile);
                        snapshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {

                    }
                }
            });
            thread.start();
        }

        /**
         * With mode true, strokePaint paints pixels from workingBitmap through a shader. The
         * shader's local matrix is imageMatrix, and maskCanvas applies its inverse, so the two
         * cancel and each restored pixel comes from the same position in workingBitmap.
         */
        public void setRestoreMode(boolean mode) {
            restoreMode = mode;
            setDrawing(true);
            if (mode) {
                brushShader = new BitmapShader(workingBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                brushShader.setLocalMatrix(new Matrix(imageMatrix));
                strokePaint.setShader(brushShader);
                // With a shader set, the paint takes its colours from the shader and only the
                // colour's alpha, so opaque white keeps the restored pixels fully opaque.
                strokePaint.setColor(Color.WHITE);
                // Removing CLEAR makes the restore brush draw normally over the cleared areas.
                strokePaint.setXfermode(null);
            }
        }

        public void setDrawing(boolean drawing) {
            this.drawing = drawing;
            invalidate();
        }

        /**
         * Moves the newest step onto redoStack and redraws from whatever step is then on top.
         * Undoing the last step rebuilds from workingBitmap.
         */
        public void undo() {
            if (!undoStack.isEmpty()) {
                EraseStep step = (EraseStep) undoStack.remove(undoStack.size() - 1);
                redoStack.add(step);
                redrawSteps();
                invalidate();
            }
            if (undoStack.isEmpty()) {
                undoButton.setEnabled(false);
            } else {
                undoButton.setEnabled(true);
            }
            if (redoStack.isEmpty()) redoButton.setEnabled(false);
            else redoButton.setEnabled(true);
            undoButton.setColorFilter(
                    getResources().getColor(undoStack.isEmpty() ? R.color.disable : R.color.white),
                    PorterDuff.Mode.SRC_IN);
            redoButton.setColorFilter(
                    getResources().getColor(redoStack.isEmpty() ? R.color.disable : R.color.white),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deleting the folder keeps snapshots from one editing session from being loaded by a
        // later one, since the step names restart at 0.
        PhotoEditorUtils.deleteFileFolder(new File(getFilesDir(), "step"));
    }


}
