/*
 * Gives tests one shared instance of each service and routes both bindings and started intents to
 * it. The constructor creates each bound service and registers its binder. deliver() then empties
 * the application's queue of started-service intents into the same instances. Every path goes
 * through the lazily filled services map, so a screen's binding, a delivered intent and a test's
 * own service(...) call all reach one object. After any step that may start a service or post
 * main-thread work, tests must call deliver(); until then, the started intents stay queued.
 */
package com.selreria.wannaone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part in a test: it binds the app's services, hands each started service its intent
 * (an IntentService on this thread, as its worker would), and plays media for two seconds each.
 */
final class Host {

	/**
	 * The Robolectric application that all bindings are registered on and all started intents are
	 * read from.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class. It lives as long as this Host, so state set by one call is
	 * seen by the next.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();

	Host() {
		TestData.newBroadcastManager();
		// Every media source reports a duration of 2000 ms and no preparation delay, which a
		// screen shows as a total time of "0:02".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		bindable(AudioService.class, AudioService.ACTION_START);
		bindable(AudioService.class, AudioService.ACTION_PLAY);
		bindable(AudioCacheService.class, null);
	}

	/** Binding the intents the screens bind with. */
	private void bindable(Class<? extends Service> type, String action) {
		// The service's binder is fetched once here through onBind(null), so every bind to this
		// intent gets the same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
				new ComponentName(app, type), service(type).onBind(null));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// Builds and creates the service only on first request. The unchecked cast holds because
		// each entry is stored under its own class.
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Delivers the started services' intents until none is left, and runs the main looper. */
	void deliver() {
		// Runs pending main-thread work first, since that work may be what starts the next
		// service.
		idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<?> type = Class.forName(started.getComponent().getClassName());
				Service service = service(type.asSubclass(Service.class));
				// An IntentService's onHandleIntent is called directly on this thread. A
				// FileDownloader's ACTION_CANCEL instead goes through onStartCommand, like every
				// other service's intent, with flags 0 and start id 1.
				if (service instanceof IntentService && !(service instanceof FileDownloader && FileDownloader.ACTION_CANCEL.equals(started.getAction()))) {
					Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, started);
				} else {
					service.onStartCommand(started, 0, 1);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// Idling after each intent lets broadcasts and callbacks run, and these can queue
			// further intents that the loop then picks up.
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a view of the activity. */
	static String text(Activity activity, int id) {
		// Assumes the view with this id exists and is a TextView.
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}
