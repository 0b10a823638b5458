// Stand-in for Huawei ML Kit (cannot be had here): segmentation by a plain colour rule. The colour
// of the first opaque pixel from the top-left (the top-left corner of the picture's opaque area)
// counts as background; every pixel within RGB distance 40 of it is cleared, the rest is the
// foreground. stubs/server/StubServer.java applies the same rule to the auto-crop upload.
package com.huawei.hms.mlsdk.imgseg;

import android.graphics.Bitmap;

import java.io.IOException;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

public class MLImageSegmentationAnalyzer {
    private static final int DISTANCE = 40;

    /** A frame without a picture fails the task, as an analysis that cannot run does. */
    public Task<MLImageSegmentation> asyncAnalyseFrame(MLFrame frame) {
        Bitmap picture = frame.getPreviewBitmap();
        if (picture == null) {
            return new Task<>(null, new IllegalArgumentException("no picture in the frame"));
        }
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        Integer background = null;
        for (int p : pixels) {
            if (p >>> 24 == 255) {
                background = p;
                break;
            }
        }
        for (int i = 0; background != null && i < pixels.length; i++) {
            int dr = (pixels[i] >> 16 & 255) - (background >> 16 & 255);
            int dg = (pixels[i] >> 8 & 255) - (background >> 8 & 255);
            int db = (pixels[i] & 255) - (background & 255);
            if (dr * dr + dg * dg + db * db <= DISTANCE * DISTANCE) {
                pixels[i] = 0;
            }
        }
        Bitmap foreground = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        return new Task<>(new MLImageSegmentation(foreground));
    }

    /** The stand-in holds no native resources, so there is nothing to release. */
    public void stop() throws IOException {
    }
}
