/*
 * Static fields hold this state for the whole process, so a later screen sees the old values until
 * they are overwritten; the overlay clears paths when it is built.
 */
package crop;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the free crop screen and its overlay: the drawn strokes, the box around all
 * their points, and the crop results.
 */
public class CropState {
    public static int left, top, right, bottom;
    public static List<Pair<Path, ?>> paths = new ArrayList<>();
    public static Bitmap croppedBitmap;
    public static Bitmap outputBitmap;
}
