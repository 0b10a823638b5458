/*
 * Shows the app's saved PNG photos in a two-column grid and lets the user select several and
 * delete them. onStart calls loadPhotos, which rebuilds the path list and a parallel list of
 * boolean selected flags off the UI thread, then attaches a fresh adapter. The selection bar's
 * visibility acts as the mode switch: each bound cell copies it onto its check and overlay, and
 * the back, Select, Select-all and Delete buttons change it through onButtonClick. selectedCount
 * is kept beside the flags and drives updateSelectionState. Deleting removes each selected file
 * and its media store row, leaves selection mode and reloads the grid.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class MyPhotosActivity extends AppCompatActivity {
    ImageView backButton;
    ImageView selectAllButton;
    ImageView selectButton;
    ImageView deleteButton;
    LinearLayout selectionBar;
    RecyclerView photoList;
    /**
     * Absolute file paths, newest first; index i here belongs to the same photo as index i in
     * selectedFlags, so both lists must be changed together.
     */
    ArrayList photoPaths;
    ArrayList selectedFlags;
    TextView emptyView;
    /**
     * Count of true flags as kept by the click handlers; updateSelectionState compares it with
     * selectedFlags.size() to decide whether everything is selected.
     */
    int selectedCount = 0;

    private FrameLayout adContainer;
    private AdView bannerAd;
    /**
     * Converts the screen width from pixels to dp by dividing by density, e.g. 1080 px at density
     * 3.0 gives 360 dp, and requests an anchored adaptive banner of that width for the current
     * orientation.
     */
    private AdSize getAdSize() {
// Here can change size of banner
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds both lists from the app's folder under the first external media dir, then swaps them
     * in with a new adapter on the UI thread, so the adapter still attached keeps reading the lists
     * it was made for. It runs again from onStart, so returning from the preview picks up
     * deletions.
     */
    private void loadPhotos() {
        // onPreExecute shows a blocking dialog, doInBackground fills the task's own lists, and
        // onPostExecute publishes them, so the activity's fields are only replaced on the UI
        // thread.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog dialog;
            ArrayList loadedPaths = new ArrayList();
            ArrayList loadedFlags = new ArrayList();

            @Override
            protected Void doInBackground(Void... voidArr) {
                File folder = new File(MyPhotosActivity.this.getExternalMediaDirs()[0] + "/" + MyPhotosActivity.this.getResources().getString(R.string.app_name) + "/");
                // A missing folder leaves both lists empty, which makes onPostExecute show the
                // empty view.
                if (!folder.exists()) {
                    return null;
                }
                for (File photoFile : folder.listFiles()) {
                    // Only names ending in the lower-case ".png" suffix are listed, and each one
                    // starts unselected.
                    if (photoFile.getName().endsWith(".png")) {
                        loadedPaths.add(photoFile.getAbsolutePath());
                        loadedFlags.add(false);
                    }
                }
                // Only the path list is sorted. This keeps the lists aligned only because every flag
                // is false at this point. Sorting oldest first and then reversing leaves the
                // newest photo at index 0.
                Collections.sort(loadedPaths, (path1, path2) -> compareModified((String) path1, (String) path2));
                Collections.reverse(loadedPaths);
                return null;
            }

            // Returns the sign of the difference instead of casting the long difference to int, so
            // a large gap in timestamps cannot overflow into the wrong sign; e.g. a file saved
            // 5000 ms later compares as 1.
            private int compareModified(String path1, String path2) {
                long difference = new File(path1).lastModified() - new File(path2).lastModified();
                if (difference > 0) {
                    return 1;
                }
                return difference == 0 ? 0 : -1;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ProgressDialog progressDialog = new ProgressDialog(MyPhotosActivity.this);
                this.dialog = progressDialog;
                // Non-cancelable, so the user cannot act on the grid until the lists are in place.
                progressDialog.setCancelable(false);
                this.dialog.setMessage("Please wait");
                this.dialog.show();
            }

            @Override
            protected void onPostExecute(Void voidR) {
                super.onPostExecute(voidR);
                this.dialog.dismiss();
                // The fields are swapped before setAdapter, so the new adapter's size and bind
                // calls read the freshly loaded lists.
                MyPhotosActivity.this.photoPaths = loadedPaths;
                MyPhotosActivity.this.selectedFlags = loadedFlags;
                MyPhotosActivity.this.photoList.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public int getItemCount() {
                        return MyPhotosActivity.this.photoPaths.size();
                    }

                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                        return new PhotoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_my_photo, viewGroup, false));
                    }
                    @Override
                    public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int i) {
                        bindPhoto((PhotoViewHolder) viewHolder, i);
                    }

                    public void bindPhoto(PhotoViewHolder holder, int i) {
                        com.bumptech.glide.Glide.with(MyPhotosActivity.this).load((String) MyPhotosActivity.this.photoPaths.get(i)).into(holder.photoImage);
                        // The selection bar is either VISIBLE or GONE, and that value is copied to
                        // the check and overlay, so cells show checkboxes only in selection mode;
                        // mode changes call notifyDataSetChanged to rebind every cell.
                        holder.checkButton.setVisibility(MyPhotosActivity.this.selectionBar.getVisibility());
                        holder.overlayImage.setVisibility(MyPhotosActivity.this.selectionBar.getVisibility());
                        holder.checkButton.setImageResource(((boolean) MyPhotosActivity.this.selectedFlags.get(i)) ? R.drawable.ic_selection : R.drawable.ic_selection_withoutcheck);
                        // Both listeners capture the position from this bind, which stays correct
                        // because any change to the lists is followed by a full rebind.
                        holder.itemClickArea.setOnClickListener(view -> onThumbnailClick(holder, i, view));
                        holder.checkButton.setOnClickListener(view -> onCheckClick(i, view));
                    }

                    private void onThumbnailClick(PhotoViewHolder holder, int i, View view) {
                        // In selection mode, a tap on the photo toggles its
                        // check instead of opening the preview.
                        if (holder.checkButton.getVisibility() == View.VISIBLE) {
                            holder.checkButton.callOnClick();
                            return;
                        }
                        Intent intent = new Intent(MyPhotosActivity.this, PhotoPreviewActivity.class);
                        intent.putExtra("photo",(String) photoPaths.get(i));
                        MyPhotosActivity.this.startActivity(intent);
                    }

                    private void onCheckClick(int i, View view) {
                        // Flips the flag, then moves selectedCount by one in the same direction,
                        // refreshes the select-all icon and Delete visibility, and rebinds every
                        // cell to redraw the checks.
                        MyPhotosActivity.this.selectedFlags.set(i, !(boolean) MyPhotosActivity.this.selectedFlags.get(i));
                        if ((boolean) MyPhotosActivity.this.selectedFlags.get(i)) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        updateSelectionState();
                        notifyDataSetChanged();
                    }

                    private class PhotoViewHolder extends RecyclerView.ViewHolder {
                        ImageView checkButton;
                        ImageView itemClickArea;
                        ImageView photoImage;
                        ImageView overlayImage;

                        public PhotoViewHolder(View view) {
                            super(view);
                            photoImage = view.findViewById(R.id.iv1);
                            itemClickArea = view.findViewById(R.id.iv2);
                            overlayImage = view.findViewById(R.id.iv3);
                            checkButton = view.findViewById(R.id.iv4);
                            float halfWidth = getResources().getDisplayMetrics().widthPixels / 2.0f;
                            // The cell height is half the screen width minus 8 dp, scaled by the
                            // imgH to imgW ratio; the multiply comes before the integer divide, so
                            // less precision is lost to truncation.
                            photoImage.getLayoutParams().height = (((int) halfWidth - PhotoEditorUtils.dpToPx(8)) * PhotoEditorUtils.imgH) / PhotoEditorUtils.imgW;
                        }
                    }
                });
                if (MyPhotosActivity.this.photoPaths.size() > 0) {
                    // The Select button is offered only when
                    // there is something to select.
                    MyPhotosActivity.this.emptyView.setVisibility(View.GONE);
                    MyPhotosActivity.this.selectButton.setVisibility(View.VISIBLE);
                    MyPhotosActivity.this.photoList.setVisibility(View.VISIBLE);
                    return;
                }
                // With no photos the grid and the Select button are hidden, so selection mode
                // cannot be entered on an empty list.
                MyPhotosActivity.this.photoList.setVisibility(View.GONE);
                MyPhotosActivity.this.selectButton.setVisibility(View.GONE);
                MyPhotosActivity.this.emptyView.setVisibility(View.VISIBLE);
            }
        };
        asyncTask.execute();
    }

    /**
     * For each flagged index it deletes the file and then removes the media store row whose DATA
     * column equals the canonical path (falling back to the absolute path if canonicalising
     * throws). If no row was removed and the absolute path differs, it tries again with the
     * absolute path.
     */
    private void deleteSelected(DialogInterface dialog, int which) {
        for (int i = 0; i < this.selectedFlags.size(); i++) {
            if ((boolean) this.selectedFlags.get(i)) {
                File file = new File((String) photoPaths.get(i));
                if (file.exists()) {
                    //Delete image
                    file.delete();

                    // delete from gallery
                    ContentResolver contentResolver = getContentResolver();
                    String filePath;
                    try {
                        filePath = file.getCanonicalPath();
                    } catch (IOException e) {
                        filePath = file.getAbsolutePath();
                    }
                    Uri uri = MediaStore.Files.getContentUri("external");
                    int result = contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[] {
                            filePath
                    });
                    if (result == 0) {
                        String absolutePath = file.getAbsolutePath();
                        if (!absolutePath.equals(filePath)) {
                            contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[] {
                                    absolutePath
                            });
                        }
                    }
                }
            }
        }
        // Clearing both lists and notifying empties the grid at once, while the loadPhotos call
        // below rebuilds it from disk.
        photoPaths.clear();
        selectedFlags.clear();

        photoList.getAdapter().notifyDataSetChanged();
        selectButton.setVisibility(View.GONE);
        // When the selection bar is visible, this runs the back branch that leaves selection mode;
        // its flag-reset loop does nothing because the flags were just cleared.
        backButton.callOnClick();

        toast("Deleted");
        loadPhotos();

    }

    private void onButtonClick(View view) {
        if (view == backButton) {
            // In selection mode, back leaves the mode: it hides the bar and Delete, restores
            // Select and clears every flag. selectedCount is not reset here; the Select branch
            // zeroes it on the next entry. Outside selection mode this is a normal back press.
            if (this.selectionBar.getVisibility() == View.VISIBLE) {
                this.selectionBar.setVisibility(View.GONE);
                this.selectButton.setVisibility(View.VISIBLE);
                this.deleteButton.setVisibility(View.GONE);
                for (int i = 0; i < this.selectedFlags.size(); i++) {
                    this.selectedFlags.set(i, false);
                }
                this.photoList.getAdapter().notifyDataSetChanged();
                return;
            }
            onBackPressed();
        } else if (view == this.selectButton) {
            this.selectButton.setVisibility(View.GONE);
            this.selectionBar.setVisibility(View.VISIBLE);
            this.deleteButton.setVisibility(View.GONE);
            this.selectedCount = 0;
            updateSelectionState();
            this.photoList.getAdapter().notifyDataSetChanged();
        } else if (view == this.selectAllButton) {

            // Tag "0" means not everything is selected, so a tap selects every photo; tag "1"
            // clears them all. For example, with 3 photos and tag "0", the count becomes 3 and all
            // flags become true, and updateSelectionState then sees 3 == 3 and sets the tag to
            // "1".
            if (selectAllButton.getTag().toString().equals("0")) {
                selectedCount = photoPaths.size();
            } else {
                selectedCount = 0;
            }

            for (int i = 0; i < this.selectedFlags.size(); i++) {
                this.selectedFlags.set(i, selectAllButton.getTag().toString().equals("0"));
            }

            updateSelectionState();


            this.photoList.getAdapter().notifyDataSetChanged();
        } else if (view == this.deleteButton) {
            showDeleteConfirm();
        }
    }

    private void showDeleteConfirm() {

        // Checks the flags themselves rather than selectedCount; with nothing selected it shows a
        // toast and opens no dialog.
        boolean noneSelected = true;

        for (int i = 0; i < selectedFlags.size(); i++) {
            if ((boolean) selectedFlags.get(i)) {
                noneSelected = false;
            }
        }

        if (noneSelected) {
            toast("Please select a photo");
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyPhotosActivity.this);
        alertDialogBuilder.setCancelable(false);
        // The wording is plural only when selectedCount is above one.
        alertDialogBuilder.setMessage("Are you sure you want to delete " + ((selectedCount > 1) ? "all selected photos?" : "photo?"));
        // Only "Yes" deletes; "No" has no listener and just closes the dialog.
        alertDialogBuilder.setPositiveButton("Yes", (dialog, which) -> deleteSelected(dialog, which));
        alertDialogBuilder.setNegativeButton("No", null);
        alertDialogBuilder.show();

    }

    private void updateSelectionState() {
        // Also true when both are zero, so an empty list shows the select-all icon as checked.
        if (selectedCount == selectedFlags.size()) {
            selectAllButton.setTag("1");
            selectAllButton.setImageResource(R.drawable.ic_selection);
        } else {
            selectAllButton.setTag("0");
            selectAllButton.setImageResource(R.drawable.ic_selection_withoutcheck);
        }

        // Delete is offered only while at least one photo is counted as selected.
        if (selectedCount > 0) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    private void toast(String message) {
        Toast.makeText(MyPhotosActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // In selection mode the system back leaves the mode through the back button's handler
        // instead of closing the screen.
        if (selectionBar.getVisibility() == View.VISIBLE) {
            backButton.callOnClick();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_my_photos);

        adContainer = findViewById(R.id.ad_view_container);


        // The banner view is created in code with its unit id from resources and added to the
        // container before loadBanner sets its size and requests an ad.
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.shining_banner_ads));
        adContainer.addView(bannerAd);
        loadBanner();

        backButton = findViewById(R.id.ivBack);
        selectButton = findViewById(R.id.ivSl);
        selectionBar = findViewById(R.id.llSl);
        selectAllButton = findViewById(R.id.ivSl2);
        deleteButton = findViewById(R.id.ivDel);
        photoList = findViewById(R.id.rcMyPhotos);
        // Two columns, which matches the half-screen-width cell size set in PhotoViewHolder.
        photoList.setLayoutManager(new GridLayoutManager(this, 2));
        emptyView = findViewById(R.id.tvEmpty);

        // Each button gets its own listener instance, and all of them lead to onButtonClick, which
        // tells the buttons apart by identity.
        backButton.setOnClickListener(createClickListener());
        selectButton.setOnClickListener(createClickListener());
        selectAllButton.setOnClickListener(createClickListener());
        deleteButton.setOnClickListener(createClickListener());

    }

    private void loadBanner() {
        AdRequest adRequest =
                new AdRequest.Builder().build();

        // Set the adaptive ad size on the ad view.
        AdSize adSize = getAdSize();
        bannerAd.setAdSize(adSize);


        // Start loading the ad in the background.
        bannerAd.loadAd(adRequest);
    }

    private View.OnClickListener createClickListener() {
        return view -> onButtonClick(view);
    }

    /**
     * Reloading on every start picks up files added or deleted while another screen was in front.
     */
    @Override protected void onStart() {
        super.onStart();
        loadPhotos();
    }
}
