/*
 * Stand-in for Android running the app's services: Robolectric only records the startService /
 * startForegroundService / stopService calls, so this creates each started service once, hands it
 * every start intent in order, destroys it on stopService, and runs the main looper in between.
 * The services the app binds, Robolectric binds for real once this sets robolectric.bindRealServices:
 * it creates each at its first bind and hands the connection the binder that its onBind returns.
 * Used by tests and the start.
 */
package com.lanratra.ibraceletplus.smartwristband3.stub;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Keeps one controller per service class name and drops them all when the Robolectric application
 * changes between tests.
 */
public class StartedServices {
	private static Application application;
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private static int startId = 0;

	static {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	/** Delivers the pending service starts and stops and runs the main looper, until none are left. */
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != application) {
			application = app;
			running.clear();
		}
		ShadowApplication shadow = shadowOf(app);
		for (int round = 0; round < 10000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadow.getNextStartedService();
			if (started != null) {
				start(started);
				continue;
			}
			Intent stopped = shadow.getNextStoppedService();
			if (stopped != null) {
				ServiceController<? extends Service> controller = running.remove(stopped.getComponent().getClassName());
				if (controller != null) {
					controller.destroy();
				}
				continue;
			}
			return;
		}
		throw new IllegalStateException("the app keeps starting services");
	}

	/** The running instance of a service, or null. */
	public static <T extends Service> T get(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type.getName());
		return controller == null ? null : type.cast(controller.get());
	}

	private static void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(name, controller);
		}
		// Unlike Android, where start ids count up per service, this id is one counter shared by
		// all services and never reset.
		controller.withIntent(intent).startCommand(0, ++startId);
	}
}
