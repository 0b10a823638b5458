/*
 * Broadcast receiver that posts a reminder notification opening MainActivity, unless the
 * notification flag stored through PhotoEditorUtils is set. When the flag is set, the receiver
 * only clears it, so that broadcast is skipped and the one after it posts. On Android O and later
 * it registers the "default" channel before the builder posts into it.
 */
package com.ixtavik.cutpasteerasebgchanger.extra;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.ixtavik.cutpasteerasebgchanger.MainActivity;
import com.ixtavik.cutpasteerasebgchanger.R;

public class PhotoNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the preferences are opened: the constructor would set the flag again (and re-arm the alarm).
        PhotoEditorUtils.prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // These static fields on PhotoEditorUtils are overwritten with handles built from this
        // receiver's context, before the flag is read and written below.
        PhotoEditorUtils.editor = PhotoEditorUtils.prefs.edit();
        if (PhotoEditorUtils.getNotification()) {
            // The flag is set, so it is cleared and nothing is posted this time.
            PhotoEditorUtils.setNotification(false);
        } else {
            try {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent notificationIntent = new Intent(context, MainActivity.class);
                // If MainActivity is already in the task, tapping the notification closes the
                // activities above it.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent contentIntent = null;

                // From Android 12 (S), a PendingIntent needs an explicit mutability flag, so
                // IMMUTABLE is added there. Request code 0 with UPDATE_CURRENT reuses one
                // PendingIntent and refreshes its intent.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Channels exist only from O onward and must be registered before posting.
                // Registering the same id on every broadcast does not reset the importance the
                // user picked.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", importance);
                    notificationChannel.setDescription("Channel description");
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    final androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, "default");
                    // The fixed id 101 makes each post replace the previous reminder instead of
                    // stacking. Auto-cancel removes it once tapped.
                    mNotificationManager.notify(101, builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setContentText("Create amazing photo using " + context.getResources().getString(R.string.app_name) + " app")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).build());
                } else {
                    final androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, "default");
                    mNotificationManager.notify(101, builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setContentText("Create amazing photo using " + context.getResources().getString(R.string.app_name) + " app")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).build());
                }
            } catch (Exception e) {
                // Any failure, such as a missing resource, is only logged. The broadcast then ends
                // with no notification posted.
                e.printStackTrace();
            }

        }

    }
}
