package com.solrovik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrovik.backend.BackendServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the backend stand-in runs on loopback for each test, and waitFor idles
 * the (paused) main looper while requests run on RoboSpice's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start(8080);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Idles the main looper until done holds; fails after 20 s. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
