/*
 * Runs on the UI thread once on-device segmentation has stored a foreground. It trims that bitmap,
 * and only if the trimmed size is above 50 pixels in both directions does it show the untrimmed
 * foreground as the auto result; 40x300, for example, fails. Smaller results go to the server crop
 * task.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.graphics.Bitmap;

import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;

class ForegroundApplyRunnable implements Runnable {
    final FreeCropActivity activity;

    ForegroundApplyRunnable(FreeCropActivity activity) {
        this.activity = activity;
    }

    public void run() {
        try {
            Bitmap trimmedBitmap = PhotoEditorUtils.trimBitmap(activity.foregroundBitmap);
            if (trimmedBitmap.getWidth() > 50 && trimmedBitmap.getHeight() > 50) {
                activity.progressDialog.dismiss();
                activity.autoCroppedBitmap = activity.foregroundBitmap;
                activity.cropImageView.setImageBitmap(activity.foregroundBitmap);
                activity.progressDialog.dismiss();
            } else {
                activity.new AutoCropTask().execute();
            }
        } catch (Exception e) {
            activity.new AutoCropTask().execute();

        }
    }
}
