/*
 * State is static: a counter hands out request codes and a map holds the callback for each request
 * still waiting on the system. requestPermissions either answers at once or parks the callback;
 * onRequestPermissionsResult removes it and answers.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for a set of runtime permissions and reports the outcome once. The host activity must
 * forward its onRequestPermissionsResult here.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onResult(boolean allGranted, int requestCode, List<String> granted, List<String> denied);
    }

    // Codes start high so they do not meet the activity's own request codes.
    private static int nextRequestCode = 1000;
    private static final Map<Integer, PermissionCallback> pending = new HashMap<>();

    /**
     * Answers at once when every permission is already held; otherwise asks the system and
     * answers from onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        // A code is used up even when the answer comes at once.
        int requestCode = nextRequestCode++;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            // Answered synchronously, before requestPermissions returns, and nothing is put in
            // pending.
            callback.onResult(true, requestCode, granted, denied);
            return;
        }
        pending.put(requestCode, callback);
        // All permissions are asked for, held ones included, so the answer lists every one.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Hands the system's answer to the callback waiting on that request code; codes this helper
     * did not issue are ignored. An empty answer (the request was interrupted) counts as denied.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing rather than reading makes each request answer at most once.
        PermissionCallback callback = pending.remove(requestCode);
        if (callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching result counts as denied. Example: [A, B] with results
            // [GRANTED] gives granted [A], denied [B] and allGranted false.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        callback.onResult(grantResults.length > 0 && denied.isEmpty(), requestCode, granted, denied);
    }
}
