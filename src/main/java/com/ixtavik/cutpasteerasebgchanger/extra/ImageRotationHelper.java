/*
 * Reads the EXIF orientation tag straight from the file, since a decoded Bitmap carries no EXIF,
 * and rotates by the matching angle.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageRotationHelper {

    /**
     * Turns a decoded photo upright using the EXIF orientation of the file it came from:
     * 6 → 90°, 3 → 180°, 8 → 270°. Any other value, or a file whose EXIF cannot be read, leaves
     * the bitmap as it is.
     */
    public static Bitmap adjustImageOrientation(File file, Bitmap bitmap) {
        int orientation;
        // try-with-resources closes the file stream before any rotation runs, on success and on
        // failure alike.
        try (InputStream in = new FileInputStream(file)) {
            // A missing tag defaults to NORMAL, which lands in the default branch and returns the
            // same bitmap object.
            orientation = ExifHelper.readExif(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return PhotoEditorUtils.rotate(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return PhotoEditorUtils.rotate(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return PhotoEditorUtils.rotate(bitmap, 270);
            default:
                return bitmap;
        }
    }
}
