/*
 * Robolectric's application for the tests. `onCreate` first routes http URLs through Android's
 * okhttp handler and registers the request service's binder. Only then does it call
 * `super.onCreate`, so the app's bind finds a live service. `onEvent` is declared again so the
 * Otto bus delivers SolroVik's events to this subclass. `afterTest` resets the static SpiceManager
 * and the OrmLite helper, so each test starts from a fresh app.
 */
package com.solrovik;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.solrovik.Events.Event;
import com.solrovik.service.FuelMeSpiceService;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Method;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

/**
 * Robolectric's application for the tests: does the host's part of binding the request service
 * (Robolectric answers bindService with no binder), then lets SolroVik start as it does on a device.
 */
public class TestSolroVik extends SolroVik implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		// A device opens http: URLs with its own stack, which hands a 401's body to the app; the JVM's
		// drops it on a POST. Set once per JVM.
		try {
			// The factory can be set only once per JVM. Later test applications get an Error here,
			// which is swallowed.
			URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
		} catch (Error alreadySet) {
		}
		// The binder comes from the service's own `onBind` and is registered before
		// `super.onCreate`, so a bind made during startup receives it.
		FuelMeSpiceService service = Robolectric.setupService(FuelMeSpiceService.class);
		Intent intent = new Intent(this, FuelMeSpiceService.class);
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(this, FuelMeSpiceService.class), service.onBind(intent));
		super.onCreate();
	}

	/** Otto finds only the subscribers a class declares itself, so SolroVik's is declared again here. */
	@Subscribe
	@Override
	public void onEvent(Event event) {
		super.onEvent(event);
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		// The SpiceManager is static: stop it so the next test's application starts it again.
		if (spiceManager.isStarted()) {
			spiceManager.shouldStop();
		}
		// So is OrmLite's helper for the activities: the next test's activities open the next database.
		OpenHelperManager.setHelper(null);
	}
}
