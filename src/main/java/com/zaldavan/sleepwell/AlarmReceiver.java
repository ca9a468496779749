/*
 * Posts a reminder notification when the broadcast arrives, but only on platform versions above
 * Jelly Bean; tapping the notification opens Home.
 */
package com.zaldavan.sleepwell;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@SuppressLint("NewApi") public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // SDK_INT must be greater than JELLY_BEAN (16), so on 16 and below the broadcast is
        // received and nothing is shown.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Home.class), 0);
            Notification notification = new Notification.Builder(context)
                    .setContentTitle("SleepWell Session Reminder")
                    .setContentText("Click to open the app and start the SleepWell Session!").setSmallIcon(R.drawable.app_icon)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes a new reminder replace one still showing instead of stacking,
            // and auto-cancel removes it once tapped.
            manager.notify(0, notification);
        }
    }

}
