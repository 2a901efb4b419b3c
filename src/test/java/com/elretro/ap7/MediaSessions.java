package com.elretro.ap7;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * For the runner (robolectric.properties): Android hands a MediaController's transport controls to the callback of
 * its MediaSession, on the main thread; Robolectric drops them. These two shadows route them as Android does.
 */
public final class MediaSessions {

	private static final Map<MediaSession.Token, MediaSession.Callback> CALLBACKS = new WeakHashMap<>();

	private MediaSessions() {
	}

	/** Keeps each session's callback by its token. */
	@Implements(MediaSession.class)
	public static class Session extends ShadowMediaSession {
		@RealObject
		private MediaSession mSession;

		@Implementation
		protected void setCallback(MediaSession.Callback callback, Handler handler) {
			synchronized (CALLBACKS) {
				CALLBACKS.put(mSession.getSessionToken(), callback);
			}
		}
	}

	/** Posts play, pause, fast forward, rewind and stop to the controller's session callback. */
	@Implements(className = "android.media.session.MediaController$TransportControls")
	public static class Controls {
		@RealObject
		private Object mControls;

		private void post(String command) {
			MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
			MediaSession.Callback callback;
			synchronized (CALLBACKS) {
				callback = CALLBACKS.get(controller.getSessionToken());
			}
			if (callback != null) {
				new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(callback, command));
			}
		}

		@Implementation
		protected void play() {
			post("onPlay");
		}

		@Implementation
		protected void pause() {
			post("onPause");
		}

		@Implementation
		protected void fastForward() {
			post("onFastForward");
		}

		@Implementation
		protected void rewind() {
			post("onRewind");
		}

		@Implementation
		protected void stop() {
			post("onStop");
		}
	}
}
