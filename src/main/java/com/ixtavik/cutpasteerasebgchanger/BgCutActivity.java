/*
 * Lets the user rotate, flip and crop the bitmap that the caller left in the static sharedBitmap.
 * When done, it writes the crop back to the same field and finishes with RESULT_OK for the caller
 * to read. The bitmap is first scaled against the screen's pixel size. It is then shown in a CutBg
 * view whose crop area is held to a fixed 1 : 1.3194444 ratio. Each rotate or flip replaces
 * sharedBitmap with the result, so edits build on each other.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtavik.cutpasteerasebgchanger.bgcut.CutBg;
import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BgCutActivity extends AppCompatActivity {

	private FrameLayout adContainer;
    private AdView bannerAd;

	private AdSize createAdSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public static Bitmap sharedBitmap;
    CutBg cutBgView;
    ImageView backButton, rotateButton, flipButton, doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg_cut);

        // Ads integration
        adContainer = findViewById(R.id.ad_view_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.shining_banner_ads));
        adContainer.addView(bannerAd);
        loadBannerAd();

        backButton = findViewById(R.id.ivBack);
        rotateButton = findViewById(R.id.ivRotate);
        flipButton = findViewById(R.id.ivFlip);
        doneButton = findViewById(R.id.ivDone);
        cutBgView = findViewById(R.id.cutBg);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The caller must set sharedBitmap before this screen starts. It is scaled with the
        // screen's pixel width and height as the limits before display.
        sharedBitmap = PhotoEditorUtils.createBitmapDependMaxWH(sharedBitmap, width, height);
        cutBgView.setImageBitmap(sharedBitmap);
        cutBgView.setAspectRatio(1, 1.3194444f);
        cutBgView.setFixedAspectRatio(true);
        // The ratio is applied again 10 ms later, from a handler post that runs after onCreate has
        // returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cutBgView.setAspectRatio(1,1.3194444f);
                cutBgView.setFixedAspectRatio(true);
            }
        }, 10);

        backButton.setOnClickListener(createClickListener());
        flipButton.setOnClickListener(createClickListener());
        rotateButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap newBitmap;
                if (v == backButton) {
                    // Back leaves without setting RESULT_OK, so the caller's request-code-3 branch
                    // doesn't run. sharedBitmap still holds any rotate or flip edits.
                    onBackPressed();
                } else if (v == flipButton) {
                    newBitmap = PhotoEditorUtils.flip(sharedBitmap, true, false);
                    sharedBitmap = newBitmap;
                    cutBgView.setImageBitmap(newBitmap);
                } else if (v == rotateButton) {
                    // Each tap turns the image another 90 degrees, so four taps return it to its
                    // starting orientation.
                    newBitmap = PhotoEditorUtils.rotate(sharedBitmap, 90.0f);
                    sharedBitmap = newBitmap;
                    cutBgView.setImageBitmap(newBitmap);
                } else if (v == doneButton) {
                    // The crop is scaled with PhotoEditorUtils.imgW and imgH before it is stored
                    // for the caller.
                    sharedBitmap = PhotoEditorUtils.createBitmapDependMaxWH(cutBgView.getCroppedImage(), PhotoEditorUtils.imgW, PhotoEditorUtils.imgH);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        this.bannerAd.setAdSize(createAdSize());

        this.bannerAd.loadAd(adRequest);
    }
}
