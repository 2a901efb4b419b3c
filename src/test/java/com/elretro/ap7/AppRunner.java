package com.elretro.ap7;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app as Android's launcher would, for the start command and the tests. */
final class AppRunner {

	private static final Map<Field, Object> INITIAL_STATICS = new HashMap<>();
	private static final Map<String, Service> SERVICES = new HashMap<>();

	static {
		AndroidUrlConnections.install();
	}

	private AppRunner() {
	}

	/**
	 * Puts the app's static state (settings cache, database connection, lock state, ...), and that of the
	 * Firebase library in its process, back as it is when the process starts, since one JVM runs every test.
	 */
	static void reset() {
		if (INITIAL_STATICS.isEmpty()) {
			File root = new File(System.getProperty("user.dir"), "target/classes");
			for (String top : new String[] {"com/elretro/ap7", "elretro", "com/google/firebase"}) {
				snapshot(root, new File(root, top));
			}
		}
		SERVICES.clear();
		// A phone plays any audio file; Robolectric's MediaPlayer knows only the sources given to it: a 30 s sound each.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		for (Map.Entry<Field, Object> entry : INITIAL_STATICS.entrySet()) {
			try {
				entry.getKey().set(null, entry.getValue());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void snapshot(File root, File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				snapshot(root, child);
			}
			return;
		}
		String path = root.toURI().relativize(file.toURI()).getPath();
		if (!path.endsWith(".class")) {
			return;
		}
		try {
			Class<?> type = Class.forName(path.replace('/', '.').replaceAll("\\.class$", ""), true, AppRunner.class.getClassLoader());
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
					field.setAccessible(true);
					INITIAL_STATICS.put(field, field.get(null));
				}
			}
		} catch (Throwable e) {
			// a class that can't be loaded here holds no state the app uses
		}
	}

	/** Launches Init and follows the activities it starts to the first one that stays. */
	static Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), Init.class.getName());
		return follow(launcher);
	}

	/**
	 * Starts the activity of the intent and, while one finishes itself, the ones it started, in
	 * order; returns the top screen that stays.
	 */
	static Activity follow(Intent intent) {
		Activity top = null;
		List<Intent> queue = new ArrayList<>();
		queue.add(intent);
		while (!queue.isEmpty()) {
			Activity activity = start(queue.remove(0));
			if (activity.isFinishing()) {
				List<Intent> started = new ArrayList<>();
				for (Intent next; (next = nextStarted()) != null; ) {
					started.add(0, next);
				}
				queue.addAll(0, started);
			} else {
				top = activity;
			}
		}
		return top;
	}

	static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			settle(500);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Android creates the app's content providers when its process starts, registers the manifest's broadcast
	 * receivers, and creates its services when they are bound or started; Robolectric does none of it, so the runner
	 * creates each provider and service of the manifest, registers each receiver with its intent filters and
	 * permission, hands the services' binders to bindService, and delivers startService intents to them (see settle).
	 */
	static void startComponents() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo manifest = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA);
			for (ProviderInfo info : manifest.providers) {
				Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
			}
			for (ActivityInfo info : manifest.receivers) {
				BroadcastReceiver receiver = Class.forName(info.name).asSubclass(BroadcastReceiver.class).newInstance();
				for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new ComponentName(app, info.name))) {
					app.registerReceiver(receiver, filter, info.permission, null);
				}
			}
			for (ServiceInfo info : manifest.services) {
				Intent intent = new Intent().setClassName(app, info.name);
				Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
				SERVICES.put(info.name, service);
				IBinder binder = service.onBind(intent);
				if (binder != null) {
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
					// ChatConversationNew binds the chat service with its connect action
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(intent).setAction("elretro.servicechat.connect"), intent.getComponent(), binder);
					// a binding by action within the package (firebase-iid's receiver binds the messaging service so)
					for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(intent.getComponent())) {
						for (int i = 0; i < filter.countActions(); i++) {
							shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(filter.getAction(i)).setPackage(app.getPackageName()), intent.getComponent(), binder);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Destroys the services that startComponents made, at the end of a test, so that none of their workers goes on
	 * into the next one (a queued sign-in of the chat service would sign in as the next test's user).
	 */
	static void stopServices() {
		for (Service service : SERVICES.values()) {
			service.onDestroy();
		}
		SERVICES.clear();
	}

	/** Whether the runner hosts the service that the intent starts. */
	static boolean hosts(Intent intent) {
		return intent.getComponent() != null && SERVICES.containsKey(intent.getComponent().getClassName());
	}

	/** The instance of one of the app's services that startComponents made. */
	static <T extends Service> T service(Class<T> type) {
		return type.cast(SERVICES.get(type.getName()));
	}

	static void deliverStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Service service = intent.getComponent() == null ? null : SERVICES.get(intent.getComponent().getClassName());
			if (service != null) {
				service.onStartCommand(intent, 0, 1);
			}
		}
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets the main looper and the app's background tasks run for about the given time. */
	static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			deliverStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			deliverStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		}
	}

	/** The texts a person sees: the activity's shown text views, then those of a dialog on top. */
	static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
