package com.elretro.ap7;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as the system delivers them: the ordered broadcast com.google.android.c2dm.intent.RECEIVE, which
 * reaches the manifest's GCM receiver (GcmMessageHandler) and Firebase's (MyFirebaseMessagingService); each message is
 * shown once, its tap opening Init.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Before
	public void setUp() {
		AppRunner.reset();
		AppRunner.startComponents();
	}

	@After
	public void tearDown() {
		AppRunner.stopServices();
	}

	/** A GCM message's alert is shown by GcmMessageHandler, which releases the receiver's wake lock; one without shows nothing. */
	@Test
	public void gcmMessageShowsItsAlertOpeningInit() {
		push(new Intent().putExtra("from", "1234").putExtra("alert", "Anna sent you a message"));
		AppRunner.waitUntil("the notification", 5000, () -> notifications.size() > 0);
		AppRunner.settle(500);
		assertEquals(1, notifications.size());
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("Anna sent you a message", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
		assertOpensInit(shown);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertFalse(lock.isHeld());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		push(new Intent().putExtra("from", "1234").putExtra("badge", "3"));
		AppRunner.settle(1000);
		assertEquals(0, notifications.size());
	}

	/** A Firebase notification message (parsed by the real Firebase library) shows its title and body. */
	@Test
	public void firebaseNotificationMessageShowsTitleAndBodyOpeningInit() {
		push(new Intent().putExtra("from", "1234").putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "New fantasy")
				.putExtra("gcm.n.body", "A new story is in the market").putExtra("fantasy", "42"));
		AppRunner.waitUntil("the notification", 5000, () -> notifications.size() > 0);
		AppRunner.settle(500);
		assertEquals(1, notifications.size());
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("New fantasy", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new story is in the market", shown.extras.getString(Notification.EXTRA_TEXT));
		assertOpensInit(shown);
	}

	/** Sends the push as the system does: ordered, to the package, its category the package, with GCM's permission. */
	private void push(Intent message) {
		Intent push = message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName());
		app.sendOrderedBroadcast(push, "com.google.android.c2dm.permission.SEND");
	}

	private void assertOpensInit(Notification shown) {
		Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(Init.class.getName(), opened.getComponent().getClassName());
		assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
	}
}
