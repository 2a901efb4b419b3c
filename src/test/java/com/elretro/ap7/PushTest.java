package com.elretro.ap7;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.elretro.ap7.service.GcmMessageHandler;
import com.elretro.ap7.service.MyFirebaseMessagingService;
import com.elretro.ap7.service.ServiceGcm;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: GCM (listener service, and receiver + handler) and Firebase, each notification opening Init. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Before
	public void setUp() {
		AppRunner.reset();
	}

	/** The GCM stand-in hands a message to ServiceGcm as a start intent; its alert is shown, and the tap opens Init. */
	@Test
	public void gcmMessageShowsNotificationOpeningInit() {
		Intent push = new Intent(app, ServiceGcm.class).putExtra("from", "1234").putExtra("alert", "Anna sent you a message");
		Robolectric.buildService(ServiceGcm.class, push).create().startCommand(0, 1);

		Notification shown = notifications.getNotification(0);
		assertNotNull(shown);
		assertEquals("Anna sent you a message", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
		assertOpensInit(shown);
	}

	/** A message without an alert (or with notifications turned off) shows nothing. */
	@Test
	public void gcmMessageWithoutAlertOrWhenNotificationsOffShowsNothing() {
		Intent push = new Intent(app, ServiceGcm.class).putExtra("from", "1234").putExtra("badge", "3");
		Robolectric.buildService(ServiceGcm.class, push).create().startCommand(0, 1);
		assertEquals(0, notifications.size());

		notifications.setNotificationsEnabled(false);
		Intent alert = new Intent(app, ServiceGcm.class).putExtra("alert", "hidden");
		Robolectric.buildService(ServiceGcm.class, alert).create().startCommand(0, 2);
		assertEquals(0, notifications.size());
	}

	/** The GCM broadcast reaches GcmBroadcastReceiver, which starts GcmMessageHandler holding a wake lock it then releases. */
	@Test
	public void gcmBroadcastIsHandedToTheMessageHandler() throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("alert", "hello");
		// The receiver that the manifest declares for the GCM broadcast gets it, as an ordered broadcast.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
		assertEquals(1, receivers.size());
		String permission = receivers.get(0).activityInfo.permission;
		app.registerReceiver((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance(),
				new IntentFilter(push.getAction()), permission, null);
		app.sendOrderedBroadcast(push, permission);
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(GcmMessageHandler.class.getName(), started.getComponent().getClassName());
		assertEquals("hello", started.getStringExtra("alert"));
		assertTrue(started.hasExtra("android.support.content.wakelockid"));

		GcmMessageHandler handler = Robolectric.buildService(GcmMessageHandler.class, started).create().get();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		handler.onStartCommand(started, 0, 1);
		AppRunner.waitUntil("the wake lock released", 5000, () -> !lock.isHeld());
	}

	/** A Firebase notification message (parsed by the real Firebase library) is shown; the tap opens Init. */
	@Test
	public void firebaseNotificationMessageShowsNotificationOpeningInit() {
		Bundle payload = new Bundle();
		payload.putString("gcm.n.e", "1");
		payload.putString("gcm.n.title", "New fantasy");
		payload.putString("gcm.n.body", "A new story is in the market");
		payload.putString("fantasy", "42");
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage(payload));

		Notification shown = notifications.getNotification(0);
		assertNotNull(shown);
		assertEquals("New fantasy", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new story is in the market", shown.extras.getString(Notification.EXTRA_TEXT));
		assertOpensInit(shown);

		// A data-only message has no notification part and shows nothing more.
		Bundle data = new Bundle();
		data.putString("fantasy", "43");
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		service.onMessageReceived(new RemoteMessage(data));
		assertEquals(0, notifications.size());
	}

	private void assertOpensInit(Notification shown) {
		Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(Init.class.getName(), opened.getComponent().getClassName());
		assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
	}
}
