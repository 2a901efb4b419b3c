/*
 * Posts each incoming cloud push message as a system notification. When a message arrives,
 * onMessageReceived checks that the user allows notifications for the app and that the message has
 * an "alert" text, then hands that text to ShowNotification. ShowNotification builds a
 * notification titled with the app name that opens the Init activity when tapped. Every message is
 * posted under notification id 0, so a newer message replaces the one still showing.
 */
package com.elretro.ap7.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.elretro.ap7.Init;
import com.elretro.ap7.R;

public class ServiceGcm extends GcmListenerService
{

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 *             For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {

		Log.i("Notification", "Receive");

        // Nothing is built when the user has turned notifications off for the app.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled() == false) {
            return;
        }

		// Messages without an "alert" key are dropped silently.
		String msg = data.getString("alert");
		if (msg != null) {
            ShowNotification(this, msg);
		}
	}

	// Creates notification based on title and body received
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void ShowNotification(Context context, String msg) {

		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = msg;

		Intent notificationIntent = new Intent(context,
				Init.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing Init instance to the front rather than
		// stacking a new copy on the back stack.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		Notification.Builder n = new Notification.Builder(context);
		n.setAutoCancel(false);
		n.setWhen(when);
		n.setContentTitle(contentTitle);
		n.setContentText(contentText);
		Log.i("Notification", contentText.toString());
		n.setSmallIcon(R.drawable.icon_main);
		n.setContentIntent(contentIntent);
		n.setOngoing(true);
		n.build();

		Notification noti = n.getNotification();

		// The auto-cancel flag and the sound and vibration defaults are set on the built
		// Notification object, so they are in effect when it is posted.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
		// The fixed id 0 makes each new message overwrite the previous notification instead of
		// adding another.
		notificationManager.notify(0, noti);

	}

	private String GetString(int id) {
		return this.getResources().getString(id);
	}

}
