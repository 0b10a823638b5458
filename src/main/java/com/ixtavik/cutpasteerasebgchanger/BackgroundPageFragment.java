/*
 * Shows a two-column grid of background images for one category folder and hands the picked one
 * back to the editor. Local files under photosDir/bg/<folderName> are listed first, then URLs from
 * the server's JSON list (or from PhotoEditorUtils.getBackgroundList) are added when no local copy
 * exists, and the merged list is sorted by name. A cell holding a URL shows a download indicator,
 * and tapping it downloads the image in an AsyncTask. The download replaces that list entry with
 * the local path and then selects it. Picking a local image decodes it into
 * EditorActivity.backgroundBitmap and finishes the activity with RESULT_OK.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixtavik.cutpasteerasebgchanger.extra.ApiClient;
import com.ixtavik.cutpasteerasebgchanger.extra.BackgroundApi;
import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class BackgroundPageFragment extends Fragment {

    /**
     * Set in onAttach and used for the network check, the layout manager, Glide and the progress
     * dialog.
     */
    Context context;
    String folderName;
    /**
     * Raw list of Strings mixing absolute local paths and remote URLs; an entry counts as
     * downloaded when it names an existing file, and a finished download replaces a URL here with
     * its path.
     */
    ArrayList thumbnails;
    private View rootView;
    private LinearLayout progressLayout;
    private RecyclerView recyclerView;
    int categoryId;
    /**
     * Shared by every cell's click listener, so the one-second throttle spans the whole grid
     * rather than each cell.
     */
    boolean throttleEnabled = true;
    long lastClickTime = 0;

    public BackgroundPageFragment() {
    }

    /**
     * folderName picks the subfolder of photosDir/bg and the server list; categoryId is stored in
     * BackgroundActivity.startPage when a background is picked.
     */
    public BackgroundPageFragment(String folderName, int categoryId) {
        this.folderName = folderName;
        this.categoryId = categoryId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_background, container, false);
        recyclerView = rootView.findViewById(R.id.rcBg);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        progressLayout = rootView.findViewById(R.id.llProgress);
        thumbnails = new ArrayList();
        // listFiles returns null when the folder is missing or is not a directory, so
        // requireNonNull throws instead of showing an empty grid; this also means the folder
        // exists when downloads later write into it.
        for (File file : Objects.requireNonNull(new File(PhotoEditorUtils.photosDir, "bg/" + folderName).listFiles())) {
            thumbnails.add(file.getAbsolutePath());
        }
        // Offline, a failed call and an empty body all fall back to the response from
        // PhotoEditorUtils.getBackgroundList, so the grid is always filled once.
        if (PhotoEditorUtils.isNetworkConnected(context, false)) {
            // The grid stays hidden behind the progress layout until showThumbnails runs from one
            // of the callbacks.
            progressLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            Retrofit retrofit = ApiClient.getClient();
            BackgroundApi client = retrofit.create(BackgroundApi.class);
            // The server answers with JSON text whose "data" array holds image URLs, as parsed in
            // showThumbnails.
            Call<String> call = client.getBg("getcutbg", folderName);
            call.enqueue(new Callback<String>() {

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    showThumbnails(PhotoEditorUtils.getBackgroundList(folderName));
                }

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() == null) {
                        showThumbnails(PhotoEditorUtils.getBackgroundList(folderName));
                    } else {
                        showThumbnails(response.body());
                    }
                }
            });
        } else {
            showThumbnails(PhotoEditorUtils.getBackgroundList(folderName));
        }

        return this.rootView;
    }

    /**
     * Adds the remote backgrounds that are not yet stored locally, sorts the list by file name
     * and shows it.
     */
    private void showThumbnails(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray data = jsonObject.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                String url = data.getString(i);
                // The file name is the text after the last slash, so a URL ending in /sky.jpg is
                // checked against bg/<folderName>/sky.jpg and skipped if that file is already
                // stored.
                String name = url.substring(url.lastIndexOf('/') + 1);
                File file = new File(PhotoEditorUtils.photosDir, "bg/" + folderName + "/" + name);
                if (!file.exists())
                    thumbnails.add(url);
            }
        } catch (Exception e) {
            // A parse error stops the loop, but URLs added before it stay in the list and local
            // files are still shown.
            e.printStackTrace();
        }
        // Local paths and URLs are compared only by name, so a downloaded file and
        // not-yet-downloaded URLs interleave in one alphabetical, case-sensitive order.
        Collections.sort(thumbnails, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = PhotoEditorUtils.getNameFromPath((String) o1);
                String s2 = PhotoEditorUtils.getNameFromPath((String) o2);
                return s1.compareTo(s2);
            }
        });
        // A fresh adapter is set each time, reading the shared thumbnails list directly.
        recyclerView.setAdapter(new BackgroundAdapter());
        progressLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    class BackgroundAdapter extends RecyclerView.Adapter {

        @Override
        public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BackgroundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bg, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((BackgroundViewHolder) holder, position);
        }

        public void bindViewHolder(final BackgroundViewHolder holder, final int position) {
            // Only the last cell gets a 10 dp bottom margin so the final row is not flush with the
            // bottom edge.
            if (position + 1 == thumbnails.size())
                ((RelativeLayout.LayoutParams) holder.frameLayout.getLayoutParams()).bottomMargin = PhotoEditorUtils.dpToPx(10);
            Glide.with(context).load((String) thumbnails.get(position)).into(holder.thumbnail);
            // URLs are never existing files, so the indicator is visible exactly for entries still
            // to be downloaded.
            holder.downloadIndicator.setVisibility(new File((String) thumbnails.get(position)).exists() ? View.GONE : View.VISIBLE);
            // The position is fixed at bind time; notifyItemChanged after a download rebinds the
            // cell with a new listener.
            holder.selectButton.setOnClickListener(new ThumbnailClickListener(this, holder, position));
        }

        @Override
        public int getItemCount() {
            return thumbnails.size();
        }

        class ThumbnailClickListener implements View.OnClickListener {
            final BackgroundAdapter adapter;
            final BackgroundViewHolder holder;
            final int position;

            ThumbnailClickListener(BackgroundAdapter bgAdapter, BackgroundViewHolder bgPickerViewHolder, int i) {
                this.adapter = bgAdapter;
                this.holder = bgPickerViewHolder;
                this.position = i;
            }

            @Override
            public void onClick(View view) {
                if (view == holder.selectButton) {
                    // With a click at 5000 ms and another at 5600 ms of elapsed time, the second
                    // is ignored; throttleEnabled is false only during the re-click made after a
                    // download.
                    if ((SystemClock.elapsedRealtime() - lastClickTime < 1000) && throttleEnabled) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    throttleEnabled = true;
                    // The indicator's visibility decides the branch: visible means download first,
                    // gone means the entry is a local path that can be decoded.
                    if (holder.downloadIndicator.getVisibility() == View.VISIBLE) {
                        if (PhotoEditorUtils.isNetworkConnected(context, true))
                            downloadThumbnail(position, new DownloadDoneListener(this));
                    } else {
                        // The chosen category and bitmap reach the other activities through static
                        // fields, not through the result Intent.
                        BackgroundActivity.startPage = categoryId;
                        EditorActivity.backgroundBitmap = BitmapFactory.decodeFile((String) thumbnails.get(position));
                        BackgroundPageFragment.this.getActivity().setResult(Activity.RESULT_OK);
                        BackgroundPageFragment.this.getActivity().finish();
                    }
                }
            }

            class DownloadDoneListener implements DownloadCallback {
                final ThumbnailClickListener listener;

                DownloadDoneListener(ThumbnailClickListener bgClickListener) {
                    this.listener = bgClickListener;
                }

                @Override
                public void onDownloaded() {
                    // Select the freshly downloaded background without the click throttle
                    throttleEnabled = false;
                    // Hiding the indicator is what sends the following simulated click into the
                    // selection branch instead of starting another download.
                    listener.holder.downloadIndicator.setVisibility(View.GONE);
                    // This re-enters onClick as a local pick; the throttle is off because
                    // lastClickTime was set when the download started.
                    listener.holder.selectButton.callOnClick();
                }
            }
        }

        class BackgroundViewHolder extends RecyclerView.ViewHolder {
            FrameLayout frameLayout;
            ImageView thumbnail;
            ImageView selectButton;
            ImageView downloadIndicator;

            public BackgroundViewHolder(View view) {
                super(view);
                frameLayout = view.findViewById(R.id.fl1);
                thumbnail = view.findViewById(R.id.iv1);
                selectButton = view.findViewById(R.id.iv2);
                downloadIndicator = view.findViewById(R.id.iv3);
                // Each cell is half the screen width minus 10 dp; on a 1080 px wide screen where
                // 10 dp is 30 px that gives 510 px. The height keeps the imgH:imgW ratio,
                // multiplying first so integer division loses little.
                int cellWidth = getResources().getDisplayMetrics().widthPixels / 2 - PhotoEditorUtils.dpToPx(10);
                thumbnail.getLayoutParams().height = cellWidth * PhotoEditorUtils.imgH / PhotoEditorUtils.imgW;
            }
        }
    }

    /**
     * Called from onPostExecute on the main thread, only when the downloaded file exists.
     */
    interface DownloadCallback {
        void onDownloaded();
    }

    /**
     * Downloads thumbnails[position] into the category folder under a blocking progress dialog,
     * then swaps the list entry to the local path and calls back.
     */
    final void downloadThumbnail(final int position, final DownloadCallback downloadCallback) {
        new AsyncTask<Void, Void, Void>() {
            File file;
            String url;
            ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... params) {
                // url and file were set in onPreExecute, which runs on the main thread before this
                // background method.
                try (InputStream in = new BufferedInputStream(new URL(url).openStream())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n = 0;
                    // The whole image is buffered in memory and written in one go; if reading
                    // fails, no file is created, and if writing fails, the part written is removed.
                    while (-1 != (n = in.read(buf))) {
                        out.write(buf, 0, n);
                    }
                    out.close();
                    byte[] response = out.toByteArray();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(response);
                    }
                } catch (Exception e) {
                    // Removes any partly written file so onPostExecute's exists check fails and
                    // the entry stays a URL.
                    file.delete();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(context);
                // Not cancelable, so the user cannot act on the grid while the download runs.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please wait, downloading.");
                progressDialog.show();
                url = (String) BackgroundPageFragment.this.thumbnails.get(position);
                // Uses getNameFromPath for the target name, so the saved file is found by the
                // name-based sort and by later listing of the folder.
                file = new File(PhotoEditorUtils.photosDir, "bg/" + BackgroundPageFragment.this.folderName + "/" + PhotoEditorUtils.getNameFromPath(url));
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // If the download failed, nothing changes and the indicator stays visible, so the
                // user can tap again.
                if (file.exists()) {
                    // The list must hold the local path before the callback, because the re-click
                    // decodes thumbnails[position] as a file.
                    BackgroundPageFragment.this.thumbnails.set(position, file.getAbsolutePath());
                    recyclerView.getAdapter().notifyItemChanged(position);
                    downloadCallback.onDownloaded();
                }
                // Dismissed on success and failure alike; on success this runs after the callback
                // has already finished the activity.
                progressDialog.dismiss();
            }
        }.execute();
    }
}
