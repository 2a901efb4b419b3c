/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into a system
 * notification that opens the Init activity. onMessageReceived passes the title, body and data map
 * to showNotification, which builds the launch intent, wraps it in a one-shot PendingIntent,
 * creates the channel on Android 8.0 and later, then posts.
 */
package com.elretro.ap7.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elretro.ap7.Init;
import com.elretro.ap7.R;
import com.elretro.ap7.dal.DBSetup;
import com.elretro.ap7.dto.dtoDownloadItem;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private void showNotification(String title, String message, Map<String, String> data){
        Intent intent = new Intent(this, Init.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Two data values become intent extras under keys produced by decode; a key absent from
        // the map puts a null extra.
        if(data != null){
            intent.putExtra(dtoDownloadItem.decode(""), data.get(DBSetup.decode("")));
            intent.putExtra(dtoDownloadItem.decode(""), data.get(DBSetup.decode("")));
        }

        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT);

        String channel_id =dtoDownloadItem.decode("");
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel_id).
                setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pi);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0; creating an existing channel again just updates
        // it, so repeating this per message is allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(channel_id,dtoDownloadItem.decode(""), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed id 0 makes each new notification replace the one showing instead of stacking.
        notificationManager.notify(0,notificationBuilder.build());

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages have no notification part and show nothing.
        if(remoteMessage.getNotification() != null){
            showNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody(), remoteMessage.getData());
        }
    }
}
