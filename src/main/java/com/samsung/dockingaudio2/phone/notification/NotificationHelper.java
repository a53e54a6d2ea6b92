/*
 * Posts and removes the one ongoing notification that names the connected device. Both methods use
 * the same tag and id pair, so sendNotification replaces an earlier notice instead of adding a
 * second one, and removeNotification clears whichever one is showing.
 */
package com.samsung.dockingaudio2.phone.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.activities.HomeActivity;

public class NotificationHelper {

    private static final String NOTIFICATION_TAG = "AuDock";

    private static final int NOTIFICATION_ID = 777;
    
    
    public static void sendNotification(Context context, String devName) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.indicator_icon_dockingaudio;      
        String sConnectedToPattern = context.getResources().getString(
                R.string.msg_connected_to);        
        // msg_connected_to is a format pattern that takes the device name, and the resulting text
        // serves as both the ticker and the body.
        CharSequence notifMessage = String.format(sConnectedToPattern,
        		devName);
        String header = context.getResources().getString(R.string.app_name);
        Intent notificationIntent = new Intent(context,
                HomeActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        // setOngoing keeps the notice from being swiped away, so it stays until removeNotification
        // runs; setWhen(0L) gives it a zero timestamp, and tapping it opens HomeActivity.
        Notification notification = new Notification.Builder(context).setSmallIcon(icon)
                .setTicker(notifMessage).setWhen(0L).setContentTitle(header).setContentText(notifMessage)
                .setOngoing(true).setContentIntent(contentIntent).build();

        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
    }

    public static void removeNotification(Context context) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);

    }

}
