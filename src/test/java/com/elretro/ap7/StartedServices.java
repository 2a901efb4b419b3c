package com.elretro.ap7;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * For the runner (robolectric.properties): Android runs a started service's onStartCommand on the main thread before it
 * connects a binding made after the start, also when both calls come from a background thread; this posts the start's
 * delivery to AppRunner's services in that order.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class StartedServices extends ShadowContextImpl {

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		ComponentName name = super.startService(service);
		if (AppRunner.hosts(service)) {
			new Handler(Looper.getMainLooper()).post(AppRunner::deliverStartedServices);
		}
		return name;
	}
}
