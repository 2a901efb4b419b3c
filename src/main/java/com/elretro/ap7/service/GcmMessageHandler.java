/*
 * Receives Google Cloud Messaging pushes on an IntentService worker thread and turns each regular
 * message that has an alert text into a notification that opens Init. The handler is created in
 * onCreate, which runs on the main thread, so posting to it builds the notification there; the
 * receiver's wake lock is released after every intent, shown or not.
 */
package com.elretro.ap7.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elretro.ap7.GcmBroadcastReceiver;
import com.elretro.ap7.Init;
import com.elretro.ap7.R;

public class GcmMessageHandler extends IntentService {

    String msg, title;
    private Handler handler;

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        String messageType = gcm.getMessageType(intent);
        // Missing extras give a null msg, and then nothing is posted.
        msg = extras == null ? null : extras.getString("alert");
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && msg != null) {
            // Copied into a final local for the Runnable, since the msg field can be overwritten
            // by the next intent before the post runs.
            final String message = msg;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    generateNotification(GcmMessageHandler.this, message);
                }
            });
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    private static void generateNotification(Context context, String message) {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appname = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, Init.class);
        // With these flags an Init already on top is reused, and activities above an existing Init
        // are cleared instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setWhen(when);
        notificationBuilder.setContentTitle(appname);
        notificationBuilder.setContentText(message);
        Log.i("Notification2", message);
        notificationBuilder.setSmallIcon(R.drawable.icon_main);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.build();
        Notification notification = notificationBuilder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // The id is always 0, so each new message replaces the previous notification.
        notificationManager.notify(0, notification);
    }
}
