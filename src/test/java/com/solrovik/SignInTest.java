/*
 * Drives the sign-in paths through Robolectric and checks what the app shows, which screen it
 * opens next, and what ends up in SolroVik's state, the local database and the `backend` server.
 * Robolectric records each started activity but does not create it, so a test reads the intent
 * with `nextScreen` and builds the next screen from it. Server state is arranged first, through
 * `signIn`, `addCar`, `addUser` or edits to `backend.user` maps, because the app only learns it
 * over HTTP. Dialogs and screen changes arrive asynchronously, so every check after a click polls
 * with `waitFor`.
 */
package com.solrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solrovik.Network.Create.CreateCarRequest;
import com.solrovik.Network.Holders.CompanyNameList;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.Car;
import com.solrovik.model.PromoCode;
import com.solrovik.model.User;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, forgot password, register, signed-in start, a 401 ends the session. */
public class SignInTest extends AppTest {

	/** The message of the dialog shown last, or null. */
	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message is a CharSequence; `String.valueOf` turns it into text that can be compared
		// with `equals`.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Waits until the dialog shown last says message. */
	static void expectDialog(String message) {
		try {
			// The latest dialog is re-read on every poll. A stale dialog from an earlier step
			// therefore satisfies the wait only if its text is the one expected.
			waitFor(() -> message.equals(dialog()));
		} catch (AssertionError e) {
			// Replaces the timeout error with one naming the dialog actually on screen, for
			// example "dialog: null" when none appeared.
			throw new AssertionError("dialog: " + dialog());
		}
	}

	/** Waits for the screen the activity opens next and returns its intent. */
	static Intent nextScreen(Activity activity, Class<?> screen) {
		// The lambda must store the intent it found, and a captured local must be effectively
		// final, so a one-element array holds it.
		Intent[] next = new Intent[1];
		try {
			// `getNextStartedActivity` removes the intent it returns, so the result is kept rather
			// than read a second time.
			waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		} catch (AssertionError e) {
			throw new AssertionError("no next screen; dialog: " + dialog());
		}
		// Fails if the activity opened some other screen first, even when the wanted one comes
		// later.
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/**
	 * The cast means an id that is not an EditText throws ClassCastException instead of being
	 * ignored.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static DatabaseHelper db() {
		return SolroVik.getDatabaseHelper();
	}

	@Test
	public void logInValidatesThenSignsInAndOpensMap() throws Exception {
		signIn("ann@example.com", "secret1");
		addCar();
		// The account and its car stay on the server; only the local session is cleared, so
		// logging in must fetch the car back.
		SolroVik.getObscuredSharedPreferences().edit().clear().commit(); // signed out

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// the keyboard comes up for the email once the window has focus
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE,
				login.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
		// Each row holds an email, a password and the expected dialog. The last row passes the
		// app's own checks and is refused by the server with its 401 text.
		String[][] cases = {
				{"", "secret1", "Please enter your email address."},
				{"ann@", "secret1", "Please enter a valid email address."},
				{"ann@example.com", "", "Please enter a password."},
				{"ann@example.com", "abc", "Your password needs to be at least 6 characters long."},
				{"ann@example.com", "wrong12", "Invalid email or password"}};
		// Consecutive rows expect different messages, so each `expectDialog` can only pass once
		// that row's own dialog has appeared.
		for (String[] c : cases) {
			type(login, R.id.emailText, c[0]);
			type(login, R.id.passwordText, c[1]);
			login.findViewById(R.id.loginBtn).performClick();
			expectDialog(c[2]);
		}
		// None of the refused attempts may leave the app marked as signed in.
		assertFalse(SolroVik.getAuthenticated());

		type(login, R.id.passwordText, "secret1");
		login.findViewById(R.id.loginBtn).performClick();
		nextScreen(login, LocationActivity.class);
		assertTrue(SolroVik.getAuthenticated());
		assertEquals("Ann", SolroVik.getCurrentUser().getFirstname());
		// the LOGIN event fetches the user's cars into the local database
		waitFor(() -> rows(Car.class) == 1);
		assertEquals("7ABC123", db().getCarDao().queryForAll().get(0).getLicense());
	}

	/** The signed-in user adds a car on the server. */
	private void addCar() {
		// The null listener means nothing in the app reacts to the reply, so the test polls the
		// server until the car is stored.
		SolroVik.getSpiceManager().execute(new CreateCarRequest("Blue", "7ABC123", "Honda", "Civic", "2014", "true",
				Car.FuelType.REGULAR, null), null);
		waitFor(() -> backend.carsOf("ann@example.com").size() == 1);
	}

	/** Rows of a local table. */
	static long rows(Class<?> table) {
		try {
			// `countOf` throws a checked SQLException. Wrapping it as an AssertionError lets
			// `waitFor` lambdas call this helper directly.
			return db().getDao(table).countOf();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void forgotPasswordNeedsAnEmail() {
		// The stored password must be exactly what the app sends: the MD5 form that
		// `getMD5Password` derives from the password and the email.
		backend.addUser(Map.of("email", "ann@example.com", "password", SolroVik.getMD5Password("secret1", "ann@example.com")));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The email field is still empty here, so the app refuses before any request is made.
		login.findViewById(R.id.forgotText).performClick();
		expectDialog("Please enter in an email address.");
		// Mixed case shows that the lookup ignores case; the server's `byEmail` compares with
		// `equalsIgnoreCase`.
		type(login, R.id.emailText, "Ann@Example.com");
		login.findViewById(R.id.forgotText).performClick();
		// The app shows its own wording here, not the text the server replies with.
		expectDialog("Password has been sent to your email address if valid.");
		assertEquals(true, backend.user("ann@example.com").get("resettingPassword"));
	}

	@Test
	public void registerValidatesCreatesAccountWithPromoCodeAndOpensMap() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.registerBtn).performClick();
		// The RegisterInfoActivity is built from the very intent the splash started, so any extras
		// the splash set are carried along.
		RegisterInfoActivity info = Robolectric.buildActivity(RegisterInfoActivity.class,
				nextScreen(splash, RegisterInfoActivity.class)).setup().get();
		// Each row holds first name, last name, email, password and the expected dialog. A blank "
		// " first name counts as missing. The email format is checked only after the password
		// rules. The null row is valid: it shows no dialog and moves on to the phone step.
		String[][] cases = {
				{" ", "Lee", "ann@example.com", "secret1", "Please enter your firstname."},
				{"Ann", "", "ann@example.com", "secret1", "Please enter your lastname."},
				{"Ann", "Lee", "", "secret1", "Please enter your email address."},
				{"Ann", "Lee", "ann@example.com", "", "Please enter a password."},
				{"Ann", "Lee", "ann@example.com", "abc", "Your password needs to be at least 6 characters long."},
				{"Ann", "Lee", "ann.example.com", "secret1", "Please enter a valid email address."},
				{"Ann", "Lee", "ann@example.com", "secret1", null}};
		for (String[] c : cases) {
			type(info, R.id.firstText, c[0]);
			type(info, R.id.lastText, c[1]);
			type(info, R.id.emailText, c[2]);
			type(info, R.id.passwordText, c[3]);
			info.findViewById(R.id.nextBtn).performClick();
			if (c[4] != null)
				expectDialog(c[4]);
		}

		// The phone screen receives the name, email and password as extras of the intent the info
		// screen started.
		RegisterPhoneActivity phone = Robolectric.buildActivity(RegisterPhoneActivity.class,
				nextScreen(info, RegisterPhoneActivity.class)).setup().get();
		assertTrue(((TextView) phone.findViewById(R.id.labelText)).getText().toString().startsWith("Hi Ann, please enter"));
		// Ten bare digits are typed; the server ends up with "555-123-4567", so the app formats
		// the number before sending it.
		type(phone, R.id.phoneText, "5551234567");
		type(phone, R.id.promoText, "WELCOME10");
		phone.findViewById(R.id.nextBtn).performClick();
		nextScreen(phone, LocationActivity.class);

		Map<String, Object> user = backend.user("ann@example.com");
		assertEquals("Lee", user.get("lastname"));
		assertEquals("555-123-4567", user.get("phoneNumber"));
		// The promo code entered at registration added 10.0 to the new account's discount record.
		assertEquals(10.0, backend.discount("ann@example.com").get("discountAmount"));
		assertTrue(SolroVik.getAuthenticated());
		// The local user row carries the same uuid that the server assigned.
		assertEquals(user.get("uuid"), db().getUserDao().queryForAll().get(0).getUuid());
		// step 2 fetched the company names into the request cache
		assertEquals("Harbor Logistics", SolroVik.getSpiceManager()
				.getDataFromCache(CompanyNameList.class, "companynames").get().get(0));
	}

	@Test
	public void registeringATakenEmailShowsTheServersRefusal() {
		backend.addUser(Map.of("email", "ann@example.com", "password", "x"));
		// Builds the phone step's intent by hand with the extras step 1 would pass, so the test
		// starts at the request that creates the account.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterPhoneActivity.class)
				.putExtra(RegisterInfoActivity.FIRST_NAME_KEY, "Ann").putExtra(RegisterInfoActivity.LAST_NAME_KEY, "Lee")
				.putExtra(RegisterInfoActivity.EMAIL_KEY, "ann@example.com").putExtra(RegisterInfoActivity.PASSWORD_KEY, "secret1");
		RegisterPhoneActivity phone = Robolectric.buildActivity(RegisterPhoneActivity.class, intent).setup().get();
		type(phone, R.id.phoneText, "5551234567");
		phone.findViewById(R.id.nextBtn).performClick();
		// The server's 409 text for an existing email is shown to the user unchanged.
		expectDialog("An account with this email already exists.");
		assertFalse(SolroVik.getAuthenticated());
	}

	@Test
	public void registerCompanyOpensAndCancelsToSplash() {
		RegisterCompanyActivity company = Robolectric.buildActivity(RegisterCompanyActivity.class).setup().get();
		assertTrue(company.findViewById(R.id.companyText) instanceof EditText);
		// `onCreateOptionsMenu` fills the RoboMenu, and only after that can `findItem` find the
		// cancel item.
		RoboMenu menu = new RoboMenu(company);
		company.onCreateOptionsMenu(menu);
		company.onOptionsItemSelected(menu.findItem(R.id.cancel));
		nextScreen(company, SplashActivity.class);
	}

	/**
	 * Fixed coordinates with the current time, so the fix is never rejected as old; only the
	 * accuracy varies between calls.
	 */
	private static Location fix(float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.79);
		location.setLongitude(-122.39);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static void deviceFix(float accuracy) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(accuracy));
		// The fix is delivered through the main looper, so idling it runs the app's listener
		// before the test goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void signedInStartLoadsUserOnGoodFixOrAfterTimerAndFetchesCarsAndPromo() throws Exception {
		signIn("ann@example.com", "secret1");
		addCar();
		// Edits the live server record, so the splash's user fetch returns this promo code and it
		// is stored as a local PromoCode row.
		backend.user("ann@example.com").putAll(Map.of("promoCode", "FREEFEE", "promoCodePresent", true));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.loginBtn).getVisibility());
		// A fix 20 m coarser than `MIN_METERS` must not end the wait, even after 300 ms and a
		// looper idle.
		deviceFix(LocationActivity.MIN_METERS + 20);
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(splash).getNextStartedActivity());
		// A fix of exactly `MIN_METERS` is accepted, so the bound is inclusive.
		deviceFix(LocationActivity.MIN_METERS);
		nextScreen(splash, LocationActivity.class);
		assertTrue(splash.isFinishing());
		waitFor(() -> rows(Car.class) == 1);
		waitFor(() -> rows(PromoCode.class) == 1);
		assertEquals("FREEFEE", db().getPromoCodeDao().queryForAll().get(0).getCode());

		// no good fix: the 15 s timer loads the user; a splash left before then loads nothing
		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity waiting = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// This splash is destroyed before its timer fires; the assertion below shows it opened
		// nothing afterwards.
		left.pause().stop().destroy();
		nextScreen(waiting, LocationActivity.class);
		waitFor(AppTest::idle);
		// the screens either splash opens are recorded for the app: none came after the first
		assertNull(shadowOf(waiting).getNextStartedActivity());
	}

	@Test
	public void a401WhileSignedInLogsOutToSplash() throws Exception {
		signIn("ann@example.com", "secret1");
		// the password was changed on another device: the server refuses the stored one
		SolroVik.setPassword(SolroVik.getMD5Password("old-one", "ann@example.com"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		deviceFix(5);
		Intent next = nextScreen(splash, SplashActivity.class);
		// Only the CLEAR_TOP bit is checked; any other flags may be set as well.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertFalse(SolroVik.getAuthenticated());
		assertNull(SolroVik.getUserName());
		assertEquals(0, rows(User.class));
		// The forced logout goes straight to the splash without showing a dialog.
		assertNull(dialog());
	}
}
