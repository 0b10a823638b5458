/*
 * Callback through which a filter run hands back its output bitmap.
 */
package imagefilter;

import android.graphics.Bitmap;

/**
 * Receives the filtered bitmap on the UI thread.
 */
public interface FilterListener {
    void onResult(Bitmap bitmap);
}
