/*
 * Lets the user choose a background for the editor, either from ten category pages or from the
 * gallery or camera. A horizontal tab list and a ViewPager stay in step. Page changes store the
 * selected index as the tab list's tag and rebind the tabs, and tapping a tab moves the pager. A
 * picked or captured image goes into the static BgCutActivity.sharedBitmap, and BgCutActivity is
 * started to crop it. When that returns OK, the crop goes to EditorActivity.backgroundBitmap and
 * this activity finishes with RESULT_OK.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BackgroundActivity extends AppCompatActivity {
    private FrameLayout adContainer;
    private AdView bannerAd;

    /**
     * Converts the display width from pixels to density-independent units for the adaptive banner.
     * For example, 1080 px at density 2.75 gives 392.7, which is truncated to 392.
     */
    private AdSize createAdSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    ImageView backButton, addButton;
    /**
     * Page shown first; onCreate reads it once, so it must be set before launch.
     */
    public static int startPage;
    RecyclerView tabList;
    ViewPager pager;
    ArrayList categories;
    String captureStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background);

        // Ads integration
        adContainer = findViewById(R.id.ad_view_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.shining_banner_ads));
        adContainer.addView(bannerAd);
        // The AdView is added to its container before loading, and loadBannerAd sets its size
        // before calling loadAd.
        loadBannerAd();

        PhotoEditorUtils defaultEditUtils = new PhotoEditorUtils(this);
        backButton = findViewById(R.id.ivBack);
        addButton = findViewById(R.id.ivAdd);
        tabList = findViewById(R.id.rcTab);
        tabList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        pager = findViewById(R.id.viewPager);

        backButton.setOnClickListener(createClickListener());
        addButton.setOnClickListener(createClickListener());

        // The order of this list sets both the tab order and the page indexes. Each entry's text
        // is passed to its page fragment, so renaming one changes what that page receives.
        categories = new ArrayList();
        categories.add("Sunset");
        categories.add("Love");
        categories.add("Happy Birthday");
        categories.add("Nature");
        categories.add("Garden");
        categories.add("Beach");
        categories.add("Famous Places");
        categories.add("Street");
        categories.add("House");
        categories.add("Car");

        tabList.setAdapter(new TabAdapter());
        pager.setAdapter(new BackgroundPagerAdapter());
        pager.addOnPageChangeListener(createPageChangeListener());
        // The page-change listener is registered first, so a move to startPage also updates the
        // tab tag and highlight.
        pager.setCurrentItem(startPage);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);


    }

    private View.OnClickListener createClickListener() {
        return view -> handleClick(view);
    }

    /**
     * Back goes through onBackPressed. Add opens a title-less dialog with a transparent
     * background; outside touches don't cancel it, so it closes only through its own buttons.
     */
    private void handleClick(View v) {
            if (v == backButton) {
                onBackPressed();
            } else if (v == addButton) {
                Dialog dialog = new Dialog(BackgroundActivity.this);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_select_image);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ImageView ivCancel = dialog.findViewById(R.id.ivCancel);
                ImageView ivGallery = dialog.findViewById(R.id.ivGallery);
                ImageView ivCamera = dialog.findViewById(R.id.ivCamera);

                View.OnClickListener listener = (View clickedView) -> handleImageSourceChoice(ivGallery, ivCamera, dialog, clickedView);
                ivCancel.setOnClickListener(listener);
                ivGallery.setOnClickListener(listener);
                ivCamera.setOnClickListener(listener);

                dialog.show();
            }
            }

    /**
     * Gallery uses request code 1 and camera uses request code 2. Cancel and both source choices
     * all end by dismissing the dialog. If creating the temp file fails, the dialog is dismissed
     * early after a toast.
     */
    private void handleImageSourceChoice(ImageView ivGallery, ImageView ivCamera, Dialog dialog, View clickedView) {
        if (clickedView == ivGallery) {
            Intent photoPickerIntent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, 1);
        } else if (clickedView == ivCamera) {
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");

            // The timestamp is stored in PhotoEditorUtils so onActivityResult can rebuild the same
            // "temp" + millis + ".jpg" path.
            captureStamp = String.valueOf(System.currentTimeMillis());
            PhotoEditorUtils.setCamFileName(captureStamp);

            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + PhotoEditorUtils.getCamFileName() + ".jpg");
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return;
            }
            // The camera app writes into the file through a FileProvider content URI whose
            // authority is the package name + ".provider". The read grant lets it use that URI.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", f));
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(cameraIntent, 2);
        }
        dialog.dismiss();
    }

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // The tag holds the selected index as a decimal string, such as "3". bindTabView
                // compares it with each position, so every rebind moves the highlight.
                tabList.setTag("" + i);
                tabList.getAdapter().notifyDataSetChanged();
                tabList.scrollToPosition(i);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Uri selectedImageUri = data.getData();
                Bitmap bitmap = null;

                // Decoding falls back in two steps. The full-size decode runs first. On any
                // Exception or OutOfMemoryError it retries with inSampleSize 8, which reads every
                // eighth pixel in each direction, so 4000×3000 becomes 500×375. If the retry also
                // fails, the bitmap stays null.
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                } catch (Exception ex) {
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 8;
                        bitmap = PhotoEditorUtils.getBitmap(getContentResolver(), selectedImageUri, opts);
                    }
                    catch(Exception inner) {
                        bitmap = null;
                    }
                } catch (OutOfMemoryError e) {
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 8;
                        bitmap = PhotoEditorUtils.getBitmap(getContentResolver(), selectedImageUri, opts);
                    }
                    catch(Exception ex) {
                        bitmap = null;
                    }
                }

                // Orientation is corrected only when a file path resolves for the URI. An
                // IOException during rotation keeps the unrotated bitmap.
                if(bitmap != null && PhotoEditorUtils.getFilePathFromUri(this, selectedImageUri) != null) {
                    try {
                        bitmap = PhotoEditorUtils.rotateImageIfRequired(this, bitmap, selectedImageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if(bitmap == null) {
                    Toast.makeText(BackgroundActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
                }
                else {
                    // A mutable copy with the same config is passed through the static field that
                    // BgCutActivity reads in onCreate.
                    BgCutActivity.sharedBitmap = bitmap.copy(bitmap.getConfig(), true);
                    // On API levels above 31, starting BgCutActivity waits 200 ms and re-posts
                    // every 200 ms while an app-open ad is showing, so the crop screen opens only
                    // after the ad is gone.
                    if (Build.VERSION.SDK_INT > 31) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(AppOpenManager.isShowingAd) handler.postDelayed(this, 200);
                                else startActivityForResult(new Intent(BackgroundActivity.this, BgCutActivity.class), 3);
                            }
                        }, 200);
                    } else {
                        startActivityForResult(new Intent(this, BgCutActivity.class), 3);
                    }
                }
            }

            else if (requestCode == 2) {
                // Same path as at capture time, rebuilt from the stored timestamp. The temp file
                // is deleted after decoding, on both success and failure.
                File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp" + PhotoEditorUtils.getCamFileName() + ".jpg");
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(f.getAbsoluteFile()));
                    bitmap = PhotoEditorUtils.rotateImageIfRequired(this, bitmap, Uri.fromFile(f.getAbsoluteFile()));
                    BgCutActivity.sharedBitmap = bitmap.copy(bitmap.getConfig(), true);
                    f.delete();
                    if (Build.VERSION.SDK_INT > 31) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(AppOpenManager.isShowingAd) handler.postDelayed(this, 200);
                                else startActivityForResult(new Intent(BackgroundActivity.this, BgCutActivity.class), 3);
                            }
                        }, 200);
                    } else {
                        startActivityForResult(new Intent(this, BgCutActivity.class), 3);
                    }
                } catch (IOException | OutOfMemoryError ex) {
                    f.delete();
                    Toast.makeText(getApplicationContext(), "Invalid image", Toast.LENGTH_SHORT).show();
                }
            }
            else if(requestCode == 3){
                // BgCutActivity leaves its cropped result in sharedBitmap, which becomes the
                // editor's background here.
                EditorActivity.backgroundBitmap = BgCutActivity.sharedBitmap;
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private class TabAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TabViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bg_tab, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTabView((TabViewHolder) holder, position);
        }

        public void bindTabView(TabViewHolder holder, int position) {
            // "Happy Birthday" is shortened to "Birthday" on its tab; other names are shown as
            // stored.
            holder.label.setText(categories.get(position).equals("Happy Birthday") ? "Birthday" : (CharSequence) categories.get(position));
            if (tabList.getTag().toString().equals("" + position)) {
                // Selected tab: black text on rect_2. Others have no background and white text.
                holder.label.setBackgroundResource(R.drawable.rect_2);
                holder.label.setTextColor(Color.BLACK);
            } else {
                holder.label.setBackgroundResource(0);
                holder.label.setTextColor(Color.WHITE);
            }

            // Only the icon takes taps, and the listener captures this binding's position.
            holder.icon.setOnClickListener((View view) -> selectTab(position, view));
        }

        private void selectTab(int position, View view) {
            // Tapping the already-selected tab does nothing. Otherwise the pager moves, and its
            // listener updates the tag and highlight.
            if (tabList.getTag().toString().equals("" + position)) {
                return;
            } else {
                pager.setCurrentItem(position);
            }
        }

        private class TabViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            ImageView icon;

            public TabViewHolder(View v) {
                super(v);
                this.label = v.findViewById(R.id.tv1);
                this.icon = v.findViewById(R.id.iv1);
            }
        }
    }

    private class BackgroundPagerAdapter extends FragmentPagerAdapter {
        public BackgroundPagerAdapter() {
            // With this behavior only the current page fragment reaches the resumed state; the
            // others stay started.
            super(BackgroundActivity.this.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment built from its category name and index.
            return new BackgroundPageFragment((String) categories.get(position), position);
        }
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = createAdSize();
        this.bannerAd.setAdSize(adSize);

        this.bannerAd.loadAd(adRequest);
    }
}
