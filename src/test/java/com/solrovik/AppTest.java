/*
 * Runs each Robolectric test against a fresh BackendServer on port 8080 and clears the app's
 * signed-in user first, then after the test waits until the app's SpiceManager has no queued or
 * pending request before stopping the server. Subclasses create and load an account with signIn,
 * execute a SpiceRequest to completion from the test thread with run, and poll any condition with
 * waitFor. Requests run on RoboSpice's worker threads but their listeners are delivered through
 * the main looper, so every wait pumps that looper or no result would ever arrive.
 */
package com.solrovik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.solrovik.Network.UserRequest;
import com.solrovik.backend.BackendServer;
import com.solrovik.model.User;

import java.util.HashMap;
import java.util.Map;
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

	/**
	 * Replaced in every test by startBackend; signIn and the subclasses read and change the maps
	 * it stores directly to set up or check server-side state.
	 */
	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		// The port is fixed; CarsTest expects the uploaded photo URLs to carry it.
		backend = BackendServer.start(8080);
		// statics of the app outlive a test's application; a new process starts without them
		SolroVik.setCurrentUser(null);
	}

	@After
	public void stopBackend() {
		// a request still on its way when SolroVik's static SpiceManager stops stays counted in the next test
		waitFor(AppTest::idle);
		// Stopped only after idle holds, so no request of this test is still being answered when
		// the server goes away.
		backend.stop();
	}

	/**
	 * An account in the backend stand-in, signed in as the app does after a login (credentials
	 * stored, user loaded through UserRequest).
	 */
	protected User signIn(String email, String password) {
		// The same hash goes to the backend as the account's password and to setAuthenticated, so
		// the app's stored credentials match the account.
		String md5 = SolroVik.getMD5Password(password, email);
		Map<String, String> form = new HashMap<String, String>();
		form.put("email", email);
		form.put("password", md5);
		form.put("firstname", "Ann");
		form.put("lastname", "Lee");
		form.put("phonenumber", "555-123-4567");
		form.put("timeZone", "UTC");
		// addUser answers with the new account's uuid, which both the credentials and the
		// UserRequest below need.
		String uuid = backend.addUser(form);
		SolroVik.setAuthenticated(email, md5, uuid);
		// Goes through the app's own request, so the returned User is what the app reads back for
		// that uuid.
		return run(new UserRequest(uuid, SolroVik.getAppContext()));
	}

	/** Runs a request through the app's SpiceManager and returns its result. */
	@SuppressWarnings("unchecked")
	protected static <T> T run(SpiceRequest<T> request) {
		// Slot 0 holds the value and slot 1 the outcome: Boolean.TRUE on success or the
		// SpiceException. Waiting on slot 1 rather than slot 0 lets a request that succeeds with
		// null still end the wait.
		Object[] result = new Object[2];
		// The listener runs on the main looper, which waitFor idles on this same thread, so the
		// shared array needs no locking.
		SolroVik.getSpiceManager().execute(request, new RequestListener<T>() {
			@Override
			public void onRequestFailure(SpiceException e) {
				result[1] = e;
			}

			@Override
			public void onRequestSuccess(T value) {
				result[0] = value;
				result[1] = Boolean.TRUE;
			}
		});
		waitFor(() -> result[1] != null);
		if (result[1] instanceof SpiceException) {
			// A failed request fails the calling test at this point, with the SpiceException kept
			// as the cause.
			throw new AssertionError((SpiceException) result[1]);
		}
		return (T) result[0];
	}

	/** No request waits or runs (listeners run on the main looper before a request is dropped). */
	protected static boolean idle() {
		// Both counts must be zero: a request can have left the launch queue yet still be pending
		// until its listener has run.
		return SolroVik.getSpiceManager().getRequestToLaunchCount() == 0 && SolroVik.getSpiceManager().getPendingRequestCount() == 0;
	}

	/** Idles the main looper until done holds; fails after 20 s. */
	protected static void waitFor(BooleanSupplier done) {
		// Deadline of 20000 ms from now; with the 20 ms sleep below that is roughly a thousand
		// polls at most.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs every task queued on the main looper, which is where the worker threads'
			// results and listener calls land.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// Checked only after the condition, so a condition that turns true on the last poll
			// still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// Gives the worker threads time to progress before the looper is idled again.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
