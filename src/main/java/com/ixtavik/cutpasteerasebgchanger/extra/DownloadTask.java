/*
 * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a worker,
 * so the dialog exists before the download starts and is dismissed only after it ends. The zip is
 * read straight from the connection and each entry is written as it arrives; nothing is deleted on
 * failure, so files written before an error stay in the folder.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip pack from the app's server (ApiClient.BASE_URL + key + "/" + fileName) and
 * unpacks it into PhotoEditorUtils.photosDir, behind a progress dialog that cannot be cancelled.
 * complete() runs on the UI thread only when the whole pack is unpacked; a failure shows a toast.
 */
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    public interface DownloadListener {
        void complete();
    }

    private final Context context;
    private final String fileName;
    private final String key;
    private final DownloadListener listener;
    /**
     * Created in onPreExecute, which always runs before onPostExecute, so it is set by the time it
     * is dismissed.
     */
    private ProgressDialog progressDialog;

    public DownloadTask(Context context, String fileName, String key, DownloadListener listener) {
        this.context = context;
        this.fileName = fileName;
        this.key = key;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait, downloading.");
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try (ZipInputStream zin = new ZipInputStream(new URL(ApiClient.BASE_URL + key + "/" + fileName).openStream())) {
            // The canonical path resolves ".." and links, so the prefix check below compares real
            // locations.
            File root = PhotoEditorUtils.photosDir.getCanonicalFile();
            root.mkdirs();
            byte[] buf = new byte[8192];
            int entries = 0;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                entries++;
                // Entry names come from outside: one that resolves outside the folder
                // (e.g. "../x") fails the whole pack.
                File out = new File(root, entry.getName()).getCanonicalFile();
                // The appended separator stops a sibling folder whose name merely begins with this
                // folder's name from passing, and an entry that resolves to the folder itself
                // fails too.
                if (!out.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new IOException("Zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Entries may come without a directory entry before them, so the parent is created
                // for each file.
                out.getParentFile().mkdirs();
                // An existing file of the same name is overwritten.
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the current entry, so this copies exactly one
                    // entry.
                    while ((n = zin.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
            // A body that is not a zip reads as no entries at all.
            return entries > 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        progressDialog.dismiss();
        if (ok) {
            listener.complete();
        } else {
            Toast.makeText(context, "Download failed, please check your connection", Toast.LENGTH_SHORT).show();
        }
    }
}
