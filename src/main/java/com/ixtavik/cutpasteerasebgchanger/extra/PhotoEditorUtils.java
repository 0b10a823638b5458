/*
 * Gathers static helpers for the photo editor: a SharedPreferences store of flags and counters,
 * runtime-permission and settings prompts, network and keyboard helpers, and bitmap operations for
 * decoding, EXIF rotation, scaling, flipping, trimming empty borders and reading GL pixels.
 * Constructing an instance sets up the shared state: it sets photosDir, opens the preferences and
 * their editor, and schedules a daily 9:00 broadcast, so it must run before any preference
 * accessor. The bitmap helpers stand alone, except that rotateImageIfRequired relies on rotate.
 * getBackgroundList maps a category name to a fixed JSON string of image addresses.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtavik.cutpasteerasebgchanger.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class PhotoEditorUtils {
    public static final String photoKey  = "YOUR_PHOTO_KEY";
    // instruction helpers
    public static void setInstructionCount(int cnt) {
        editor.putInt("setInstructionCount", cnt);
        editor.commit();
    }
    /**
     * Returns 0 when the key has never been written; getAutoInstructionCount and getRateLaterCount
     * use the same default.
     */
    public static int getInstructionCount() {
        return prefs.getInt("setInstructionCount", 0);
    }
    public static void setAutoInstructionCount(int cnt) {
        editor.putInt("setAutoInstructionCount", cnt);
        editor.commit();
    }
    public static int getAutoInstructionCount() {
        return prefs.getInt("setAutoInstructionCount", 0);
    }
    /**
     * Takes a boxed Boolean, so passing null fails when putBoolean unboxes it.
     */
    public static void setGlitterInstruction(Boolean shown) {
        editor.putBoolean("setGlitterInstruction", shown);
        editor.commit();
    }
    public static Boolean getGlitterInstruction() {
        return prefs.getBoolean("setGlitterInstruction",false);
    }

    public static void setCamFileName(String fileName) {
        editor.putString("setCamFileName", fileName);
        editor.commit();
    }
    /**
     * Falls back to "temp" until setCamFileName has stored a name.
     */
    public static String getCamFileName() {
        return prefs.getString("setCamFileName","temp");
    }

    /**
     * The rate-later counter is stored under the bare key "cnt", so anything else writing "cnt" to
     * these preferences shares the value.
     */
    public static void setRateLaterCount(int cnt) {
        editor.putInt("cnt", cnt);
        editor.commit();
    }
    public static int getRateLaterCount() {
        return prefs.getInt("cnt", 0);
    }
    public static void setPhotoLoad(boolean check) {
        editor.putBoolean("photoLoad", check);
        editor.commit();
    }
    public static boolean isPhotoLoad() {
        return prefs.getBoolean("photoLoad", false);
    }
    public static void setNotification(boolean check) {
        editor.putBoolean("notification", check);
        editor.commit();
    }
    public static boolean getNotification() {
        return prefs.getBoolean("notification", false);
    }
    public static void setRateUsFinished(boolean check) {
        editor.putBoolean("set_RateUsFinish", check);
        editor.commit();
    }
    public static boolean isRateUsFinished() {
        return prefs.getBoolean("set_RateUsFinish", false);
    }

    /**
     * Shared by every accessor above and assigned only by the constructor; each new instance
     * replaces both with objects for the same private file, named after the app_name string.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor editor;

    public static final int imgW = 720;
    public static final int imgH = 950;
    /**
     * Points at a "photos" folder in the app's internal files directory; the constructor only
     * builds the File object and does not create the folder.
     */
    public static File photosDir;

    public static  boolean isLater = false;

    /**
     * Construction has side effects beyond setup: it forces the notification flag to true,
     * overwriting a stored false, and schedules the daily reminder alarm again.
     */
    public PhotoEditorUtils(Context context){
        photosDir = new File(context.getFilesDir(),"photos");
        prefs = context.getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE);
        editor = prefs.edit();
        setNotification(true);

        // Daily reminder at 9:00
        Calendar calendar = Calendar.getInstance();
        // Example: constructed at 08:30, the trigger is 09:00 today; at exactly 09:00:00 or at
        // 14:00, the <= test moves it to 09:00 tomorrow, so the first trigger never lies in the
        // past. Milliseconds are not cleared, so the trigger keeps the current millisecond part.
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The broadcast goes to PhotoNotification. Request code 0 and the same explicit intent
        // give an equal PendingIntent on each construction, and setRepeating cancels any alarm
        // already set for an equal PendingIntent, so repeated construction keeps a single alarm
        // rather than stacking them.
        Intent myIntent = new Intent(context, PhotoNotification.class);

        PendingIntent pendingIntent = null;
        // From Android 12 a PendingIntent must declare FLAG_IMMUTABLE or FLAG_MUTABLE, or creating
        // it throws; older releases take FLAG_UPDATE_CURRENT alone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // RTC_WAKEUP counts wall-clock time and wakes the device; from KitKat on, setRepeating
        // alarms are inexact, so delivery may drift from 9:00.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // If 9:00 has already passed today, the first trigger is 9:00 tomorrow; later ones follow
        // at INTERVAL_DAY steps.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Below Android M permissions are granted at install, so true is returned without checking. On
     * the first missing permission the whole array is requested and false is returned; the answer
     * arrives in the Activity's onRequestPermissionsResult with reqCode. context must be an Activity
     * because of the cast.
     */
    public static boolean checkPermission(Context context, String[] permission, int reqCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The first ungranted entry ends the loop; later entries are not checked here but are
            // still part of the request.
            for (String aPermission : permission) {
                if (ContextCompat.checkSelfPermission(context.getApplicationContext(), aPermission) != PackageManager.PERMISSION_GRANTED) {
                    // if not allowed permission
                    ActivityCompat.requestPermissions((Activity) context, permission, reqCode);
                    return false;
                }
            }

        }
        return true;
    }


    /**
     * Shows a light-themed dialog whose OK button opens the system app-details screen for this
     * package, addressed with a package: URI from Uri.fromParts. Tapping outside just dismisses
     * it, and nothing reports the outcome to the caller.
     */
    public static void openPermissionSettingDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage("You have disabled the permissions,\nTo enable the permissions please go to Settings -> Permissions and enable the required Permissions,\npressing OK you will be navigated to Settings screen."
        ).setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> {
            final Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
            dialog.cancel();
        }).show().setCanceledOnTouchOutside(true);

    }
    /**
     * show=true adds a short toast when there is no connection, so callers can test silently with
     * false. getActiveNetworkInfo is read twice, and a null result counts as not connected.
     */
    public static boolean isNetworkConnected(Context context, boolean show) {

        ConnectivityManager conMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected =conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isConnected();

        // No network connection
        if (!connected && show) {
            Toast.makeText(context,"Please check your network connection or try again later.", Toast.LENGTH_SHORT).show();
        }
        return connected;

    }

    /**
     * The view only supplies a window token, so it must be attached to a window for the keyboard
     * of that window to be hidden.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    public static void showKeyboard(Context context, View view) {
        // Focus is requested first because showSoftInput acts on the view receiving input;
        // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may
        // decline it.
        view.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Uses the system display density rather than a context's, and the cast truncates: 16 dp at
     * density 2.75 gives 44.0, so 44, and 15 dp gives 41.25, so 41.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Bitmap loadBitmapFromView(View v) {
        // Sizes the bitmap from the layout params, not the measured size, so both must be explicit
        // pixel values; MATCH_PARENT and WRAP_CONTENT are negative, and createBitmap rejects a
        // width or height of 0 or less.
        Bitmap bitmap = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // layout() is given the view's current edges, so its size and position stay the same; the
        // view then draws itself from its own top-left into the bitmap.
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(canvas);
        return bitmap;
    }
    /**
     * Decodes straight from the resolver stream with the caller's options. decodeStream returns
     * null when the data can't be decoded, and with inJustDecodeBounds set it fills only the size
     * fields of options and returns null. Failures opening the stream are thrown to the caller.
     */
    public static Bitmap getBitmap(ContentResolver contentResolver, Uri fileUri,BitmapFactory.Options options)
            throws Exception {
        InputStream stream = null;
        stream = contentResolver.openInputStream(fileUri);
        android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        return bitmap;
    }

    /**
     * Turns img to match the EXIF orientation tag of the image at selectedImage. Only the three
     * pure rotations are handled, so a mirrored or transposed tag, a missing tag (read as
     * ORIENTATION_NORMAL) and a normal tag all return img itself.
     */
    public static Bitmap rotateImageIfRequired(Context context,Bitmap img, Uri selectedImage) throws IOException {

        int orientation;
        try (InputStream input = context.getContentResolver().openInputStream(selectedImage)) {
            ExifInterface ei;
            // The InputStream constructor of ExifInterface exists only from API 24, hence the > M
            // test; older releases read the file at the URI's path, which names a real file only
            // for file-style URIs. The stream is opened in both branches and closed by the try
            // block.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                ei = new ExifInterface(input);
            else
                ei = new ExifInterface(selectedImage.getPath());
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }

        // Example: a photo tagged ORIENTATION_ROTATE_90 comes back as a new bitmap turned 90
        // degrees clockwise, with width and height swapped.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(img, 270);
            default:
                return img;
        }
    }

    /**
     * Fits source inside maxWidth by maxHeight, keeping its aspect ratio; the side with the larger
     * ratio to its limit is set to that limit. Example: 1440x950 into 720x950 gives ratios 2.0 and
     * 1.0, so width becomes 720 and height (720/1440)*950 = 475. A smaller source is scaled up the
     * same way, so 360x475 becomes 720x950. Fractional sizes are truncated.
     */
    public static Bitmap createBitmapDependMaxWH(Bitmap source,int maxWidth,int maxHeight){
        Bitmap target;

        float widthRatio = (float) source.getWidth() / (float) maxWidth;
        float heightRatio = (float) source.getHeight() / (float) maxHeight;
        int targetWidth, targetHeight;


        if (widthRatio >= heightRatio) {
            targetWidth = maxWidth;
            targetHeight = (int) (((float) maxWidth / (float) source.getWidth()) * (float) source.getHeight());
        }
        else {
            targetHeight = maxHeight;
            targetWidth = (int) (((float) maxHeight / (float) source.getHeight()) * (float) source.getWidth());
        }

        target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        // Create the matrix to scale the input bitmap
        float scaleX = (float) targetWidth / source.getWidth();
        float scaleY = (float) targetHeight / source.getHeight();

        float pivotX = (float) targetWidth / 2;
        float pivotY = (float) targetHeight / 2;

        Matrix matrix = new Matrix();
        // The source is placed centred on the target's middle point and then scaled about that
        // same point, so its left edge pivotX - w/2 lands at pivotX - targetWidth/2 = 0 and the
        // image fills the target. With an odd source width, the integer division shifts the
        // placement by half a source pixel.
        matrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(target);
        canvas.setMatrix(matrix);

        // Paint flag that enables bitmap filtering
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        canvas.drawBitmap(source, pivotX - (source.getWidth() / 2), pivotY - (source.getHeight() / 2), paint);


        return target;
    }

    /**
     * Stretches source to exactly width by height, with separate x and y scales about the origin,
     * so the aspect ratio is not kept: 100x50 into 200x200 uses xScale 2 and yScale 4.
     */
    public static Bitmap getResizedBitmap(Bitmap source, int width, int height) {
        Bitmap resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float xScale = (float) width / source.getWidth();
        float yScale = (float) height / source.getHeight();
        Matrix scaleTransformation = new Matrix();
        scaleTransformation.setScale(xScale, yScale, 0, 0);
        Canvas canvas = new Canvas(resized);
        canvas.setMatrix(scaleTransformation);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);
        return resized;
    }

    /**
     * Mirrors with a -1 scale on each chosen axis; createBitmap applies the matrix and shifts the
     * result back to start at 0,0, so the output keeps the source's width and height.
     */
    public static Bitmap flip(Bitmap src, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        float scaleX = horizontal ? -1 : 1;
        float scaleY = vertical ? -1 : 1;
        matrix.preScale(scaleX, scaleY);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Returns the text after the last '/'. With no slash, lastIndexOf gives -1, so the whole
     * string comes back; a path ending in '/' yields an empty string.
     */
    public static String getNameFromPath(String filePath) {
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    /**
     * Deletes only the direct entries of a directory: the directory itself stays, File.delete
     * returns false without throwing for a non-empty subfolder, and a path that is a plain file is
     * left untouched.
     */
    public static void deleteFileFolder(File path) {
        if (!path.exists())
            return;
        if (path.isDirectory()) {
            String[] list = path.list();
            for (int i = 0; i < list.length; i++) {
                File f = new File(path, list[i]);
                f.delete();
            }
        }
    }
    /**
     * Reads the MediaStore DATA column; returns null when the resolver gives no cursor, no row or
     * no such column.
     */
    public static String getFilePathFromUri(Context context, Uri photoUri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // try-with-resources closes the cursor on both return paths and skips the close when query
        // returned null.
        try (Cursor cursor = context.getContentResolver().query(photoUri, filePathColumn, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(filePathColumn[0]);
                return index == -1 ? null : cursor.getString(index);
            }
        }
        return null;
    }
    /**
     * Fits origW by origH inside maxWidth by maxHeight, keeping the aspect ratio, and returns the
     * result under keys "w" and "h". If the box is relatively wider than the image, height is
     * pinned, otherwise width. Example: 1440x960 (ratio 1.5) into 720x950 (ratio about 0.76) pins
     * width, so w = 720 and h = 720 / 1.5 = 480. Results are truncated, not rounded.
     */
    public static HashMap<String, Integer> getSizeDependMaxWH(int origW, int origH,int maxWidth,int maxHeight){
        float ratio = (float) origW / origH;
        HashMap<String, Integer> size = new HashMap<>();
        int w,h;



        if ((float) maxWidth / maxHeight > ratio) {
            h = maxHeight;
            w = (int) (h * ratio);
        } else {
            w = maxWidth;
            h = (int) (w / ratio);
        }

        size.put("w", w);
        size.put("h", h);
        return size;
    }
    /**
     * Crops bmp to the bounding box of pixels whose ARGB int is not exactly 0, so a fully
     * transparent pixel with colour bits set still counts as content. Four scans find the first
     * and last such column and row. Example: a 10x10 bitmap with content only at (3,4) and (6,7)
     * gives minX 3, maxX 6, minY 4, maxY 7 and a 4x4 result. A bitmap of all zeros leaves every
     * bound at 0 and returns the single pixel at 0,0.
     */
    public static Bitmap trimBitmap(Bitmap bmp)
    {
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        boolean foundPixel = false;

        // Find first pixel
        for(int x = 0; x < bmp.getWidth(); x++)
        {
            // The inner break only ends the current column, so this check is what stops the outer
            // loop after the first hit.
            if(foundPixel)
                break;
            for(int y = 0; y < bmp.getHeight(); y++)
            {
                if(bmp.getPixel(x,y) != 0)
                {
                    minX = x;
                    foundPixel = true;
                    break;
                }
            }
        }
        // Find last pixel
        foundPixel = false;
        // Scanning from the right edge, the first column with any content is the rightmost one.
        for(int x = bmp.getWidth() -1 ; x >= 0; x--)
        {
            if(foundPixel)
                break;
            for(int y = 0; y < bmp.getHeight(); y++)
            {
                if(bmp.getPixel(x,y) != 0)
                {
                    maxX = x;

                    foundPixel = true;
                    break;
                }
            }
        }
        // Find first pixel
        foundPixel = false;
        for(int y = 0; y < bmp.getHeight(); y++)
        {
            if(foundPixel)
                break;
            for(int x = 0; x < bmp.getWidth(); x++)
            {

                if(bmp.getPixel(x,y) != 0)
                {
                    minY = y;
                    foundPixel = true;
                    break;
                }
            }
        }
        // Find last pixel
        foundPixel = false;
        for(int y = bmp.getHeight() -1  ; y >= 0; y--)
        {
            if(foundPixel)
                break;
            for(int x = 0; x < bmp.getWidth(); x++)
            {

                if(bmp.getPixel(x,y) != 0)
                {
                    maxY = y;
                    foundPixel = true;
                    break;
                }
            }
        }
        // The bounds are inclusive, hence the + 1: bounds 3 and 6 span four columns.
        return Bitmap.createBitmap(bmp, minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    public static Bitmap rotate(Bitmap source, float angle) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(angle);
        return android.graphics.Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Must run on the GL thread with the surface's context current, such as inside onDrawFrame,
     * because gl calls act on the current context. Two int arrays of width*height each are
     * allocated, which is where OutOfMemoryError can arise; a GLException during the read returns
     * null.
     */
    public static Bitmap createBitmapFromGLSurface(GLSurfaceView glSurfaceView, GL10 gl) throws OutOfMemoryError {
        int bitmapBuffer[] = new int[glSurfaceView.getWidth() * glSurfaceView.getHeight()];
        int bitmapSource[] = new int[glSurfaceView.getWidth() * glSurfaceView.getHeight()];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        try {
            int offset = 0;
            // Reads the whole surface from GL's bottom-left origin as RGBA bytes into bitmapBuffer
            // through intBuffer, which sits at position 0 so filling starts at the first element.
            gl.glReadPixels(0, offset, glSurfaceView.getWidth(), glSurfaceView.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset2;
            // Flip rows vertically and swap the red and blue channels
            for (int i = 0; i < glSurfaceView.getHeight(); i++) {
                offset1 = i * glSurfaceView.getWidth();
                offset2 = (glSurfaceView.getHeight() - i - 1) * glSurfaceView.getWidth();
                for (int j = 0; j < glSurfaceView.getWidth(); j++) {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            return null;
        }

        // The array is read as ARGB_8888 colours, one int per pixel, row by row from the top.
        return Bitmap.createBitmap(bitmapSource, glSurfaceView.getWidth(), glSurfaceView.getHeight(), Bitmap.Config.ARGB_8888);
    }
    /**
     * Same bounding-box crop as trimBitmap with the same rule that only a pixel value of 0 is
     * empty.
     */
    public static Bitmap convertBitmapToTrimmed(Bitmap source)
    {

        Bitmap resultBitmap;

        int startColumn = 0;
        int endColumn = 0;
        int startRow = 0;
        int endRow = 0;
        int color = 0;

        int found = 0;

        // found serves as a 0/1 flag like foundPixel; in the row scans further down, i is the row
        // and j the column, as getPixel(j, i) shows.
        for (int i = 0; i < source.getWidth(); ++i) {
            if(found!=0){
                break;
            }
            for (int j = 0; j < source.getHeight(); ++j) {
                color = source.getPixel(i, j);
                if(color!=0){
                    found = 1;
                    startColumn = i;
                    break;
                }
            }
        }
        found = 0;
        for (int i = source.getWidth()-1; i >=0 ; --i) {
            if(found!=0){
                break;
            }
            for (int j = 0; j < source.getHeight(); ++j) {
                color = source.getPixel(i, j);
                if(color!=0){
                    found = 1;
                    endColumn = i;
                    break;
                }
            }
        }
        found = 0;
        for (int i = 0; i < source.getHeight(); ++i) {
            if(found!=0){
                break;
            }
            for (int j = 0; j < source.getWidth(); ++j) {
                color = source.getPixel(j,i);
                if(color!=0){
                    found = 1;
                    startRow = i;
                    break;
                }
            }
        }
        found = 0;
        for (int i = source.getHeight()-1; i >=0 ; --i) {
            if(found!=0){
                break;
            }
            for (int j = 0; j < source.getWidth(); ++j) {
                color = source.getPixel(j,i);
                if(color!=0){
                    found = 1;
                    endRow = i;
                    break;
                }
            }
        }

        // An all-zero source leaves all four bounds at 0 and yields the 1x1 corner pixel.
        resultBitmap = Bitmap.createBitmap(source, startColumn, startRow, endColumn - startColumn + 1, endRow - startRow + 1);
        return resultBitmap;
    }

    /**
     * Maps number on a 0..max scale linearly onto v1..v2, dividing in float first. Example: max
     * 100, number 25, v1 -10, v2 10 gives 0.25 * 20 = 5, then 5 + -10 = -5. A max of 0 gives
     * Infinity or NaN rather than an exception, because the division is in float.
     */
    public static float getSeekBarProgress(int max, int number, float v1, float v2){
        float calculateValue = (float) number / max * (v2 - v1);

        return calculateValue + v1;

    }

    /**
     * Returns a JSON string whose "data" array lists image addresses for the named category, or
     * null for any name other than the eleven keys. Lookup is exact and case-sensitive, and the
     * map is rebuilt on each call. "Famous Places" lists sixteen images numbered 05 to 20; each
     * other category lists six, 05 to 10. The slashes are escaped as \/, which a JSON parser turns
     * back into plain slashes.
     */
    public static String getBackgroundList(String item){
        HashMap<String, String> list = new HashMap<>();
        list.put("Beach", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Beach\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Beach\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Beach\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Beach\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Beach\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Beach\\/10.webp\"]}");
        list.put("Car", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Car\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Car\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Car\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Car\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Car\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Car\\/10.webp\"]}");
        list.put("Famous Places", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/10.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/11.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/12.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/13.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/14.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/15.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/16.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/17.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/18.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/19.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Famous Places\\/20.webp\"]}");
        list.put("Garden", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Garden\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Garden\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Garden\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Garden\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Garden\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Garden\\/10.webp\"]}");
        list.put("Happy Birthday", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Happy Birthday\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Happy Birthday\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Happy Birthday\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Happy Birthday\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Happy Birthday\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Happy Birthday\\/10.webp\"]}");
        list.put("House", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/House\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/House\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/House\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/House\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/House\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/House\\/10.webp\"]}" );
        list.put("Love", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Love\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Love\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Love\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Love\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Love\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Love\\/10.webp\"]}");
        list.put("Nature", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Nature\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Nature\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Nature\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Nature\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Nature\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Nature\\/10.webp\"]}");
        list.put("Paris", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Paris\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Paris\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Paris\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Paris\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Paris\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Paris\\/10.webp\"]}");
        list.put("Street", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Street\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Street\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Street\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Street\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Street\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Street\\/10.webp\"]}");
        list.put("Sunset", "{\"data\":[\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Sunset\\/05.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Sunset\\/06.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Sunset\\/07.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Sunset\\/08.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Sunset\\/09.webp\",\"http:\\/\\/media.example\\/cutpastephotobgchanger\\/bg\\/Sunset\\/10.webp\"]}");

        return list.get(item);

    }


}
