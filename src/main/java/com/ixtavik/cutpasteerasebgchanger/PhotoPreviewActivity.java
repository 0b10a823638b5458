/*
 * Shows one saved photo full size and lets the user share or delete it, with a banner ad and an
 * interstitial ad. onCreate loads both ads, wires the three buttons to onButtonClick, reads the
 * file path from the "photo" extra and decodes it into the preview. Share wraps the file in a
 * FileProvider content URI; delete asks for confirmation and then removes the file. Both back and
 * a finished delete check the boolean "flag" extra to decide whether to start MyPhotosActivity
 * before finishing.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.IOException;

public class PhotoPreviewActivity extends AppCompatActivity {
    ImageView backButton;
    ImageView deleteButton;
    ImageView previewImage;

    String photoPath;
    ImageView shareButton;

    /**
     * Divides the screen width in pixels by density to get dp, e.g. 1440 px at density 4.0 gives
     * 360 dp, for an anchored adaptive banner.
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
     * Tries a plain delete first, then the canonical file, and last Context.deleteFile with only
     * the file name, which looks in the app's private files directory. The toast reports whether
     * the file still exists at the end.
     */
    private void deletePhoto(DialogInterface dialogInterface, int i) {
        File file = new File(this.photoPath);
        file.delete();
        if (file.exists()) {
            try {
                file.getCanonicalFile().delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file.exists()) {
                getApplicationContext().deleteFile(file.getName());
            }
        }

        Toast.makeText(this, file.exists() ? "Failed to delete" : "Deleted", Toast.LENGTH_SHORT).show();
        // When the "flag" extra is true, a new MyPhotosActivity is opened; otherwise finishing
        // returns to whichever screen started this one.
        if (getIntent().getBooleanExtra("flag", false)) {
            startActivity(new Intent(this, MyPhotosActivity.class));
        }
        finish();
    }

    private void onButtonClick(View view) {
        if (view == this.backButton) {
            onBackPressed();
        } else if (view == this.shareButton) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            // The shared text names the app and adds a store listing address built from the
            // package name; the image itself goes in EXTRA_STREAM.
            intent.putExtra("android.intent.extra.TEXT", "I created photo using this amazing app " + getString(R.string.app_name) + ". Download it from here.\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
            intent.putExtra("android.intent.extra.STREAM", shareImage());
            intent.setType("image/*");
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PhotoPreviewActivity.this.startActivity(Intent.createChooser(intent, "Share using"));
        } else if (view == this.deleteButton) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage("Are you sure you want to delete?");
            alertDialogBuilder.setPositiveButton("Yes", (dialog, which) -> deletePhoto(dialog, which));
            alertDialogBuilder.setNegativeButton("No", null);
            alertDialogBuilder.show();
        }
    }

    private FrameLayout adContainer;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    String fullAdsTag = "Full_ads";

    private Uri shareImage() {
        // The authority is the package name plus ".provider", which must match a FileProvider
        // authority declared for the app, or getUriForFile throws.
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(this.photoPath));
    }

    private void loadBanner() {
        AdRequest adRequest =
                new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);
    }

    /**
     * Loading runs asynchronously; the field is set only when onAdLoaded runs and is cleared on
     * failure, so showInterstitialAd sees null until an ad is ready.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,getString(R.string.shining_full_ads), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(fullAdsTag, loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        PhotoPreviewActivity.this.interstitialAd = interstitialAd;
                        Log.i(fullAdsTag, "onAdLoaded");
                    }
                });
    }

    private void showInterstitialAd() {
        if (interstitialAd != null) {
            // Shows the ad only if it finished loading before back was pressed; otherwise it logs
            // and back goes on without it.
            interstitialAd.show(PhotoPreviewActivity.this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    private View.OnClickListener createClickListener() {
        return view -> onButtonClick(view);
    }

    @Override
    public void onBackPressed() {
        // The order is: start the photo list if requested, show any ready interstitial, then
        // finish this screen.
        if (getIntent().getBooleanExtra("flag", false)) {
            startActivity(new Intent(this, MyPhotosActivity.class));
        }
        showInterstitialAd();
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_photo_preview);

        loadInterstitialAd();

        adContainer = findViewById(R.id.ad_view_container);


        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.shining_banner_ads));
        adContainer.addView(bannerAd);
        loadBanner();

        // Replaces the process-wide VM policy with one built with no detections enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        backButton = findViewById(R.id.ivBack);
        shareButton = findViewById(R.id.ivShare);
        deleteButton = findViewById(R.id.ivDelete);
        previewImage = findViewById(R.id.ivPreview);

        backButton.setOnClickListener(createClickListener());
        shareButton.setOnClickListener(createClickListener());
        deleteButton.setOnClickListener(createClickListener());

        String stringExtra = getIntent().getStringExtra("photo");
        PhotoPreviewActivity.this.photoPath = stringExtra;
        // decodeFile returns null for a file it cannot decode, which leaves the preview empty.
        previewImage.setImageBitmap(BitmapFactory.decodeFile(stringExtra));
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before the superclass tears the activity down.
        bannerAd.destroy();
        super.onDestroy();
    }
}
