/*
 * Drives Facebook sign-in on the splash screen by handing the screen's activity result a token and
 * a profile directly, as the Facebook login screen would return them. A profile with no account
 * linked to its id leads to the phone registration screen; one whose id is linked to an account
 * signs in with the token as password and opens the map. Dialog and screen checks come from
 * SignInTest, and the map screen with a car comes from MapTest.
 */
package com.solrovik;

import static com.solrovik.SignInTest.dialog;
import static com.solrovik.SignInTest.expectDialog;
import static com.solrovik.SignInTest.nextScreen;
import static com.solrovik.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solrovik.Network.Create.CreateCarRequest;
import com.solrovik.model.Car;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Facebook sign-in from the splash, for a new and a known Facebook user. */
public class FacebookTest extends AppTest {

	/** Taps the Facebook button; the Facebook login screen then returns this token and profile. */
	private static void facebookLogin(SplashActivity splash, String token, String email) throws Exception {
		// The tap itself only starts the login; the result below is what the splash screen acts
		// on.
		splash.findViewById(R.id.facebookButton).performClick();
		// Only the email varies between calls; id, names and display name are fixed.
		JSONObject profile = new JSONObject().put("id", "fb-100").put("first_name", "Fay").put("last_name", "Fox")
				.put("name", "Fay Fox");
		// Leaving the email out is how the refusal case is reached.
		if (email != null)
			profile.put("email", email);
		// The same request code is used in the cancel test; token and profile travel as string
		// extras, the profile as JSON text.
		splash.onActivityResult(64206, Activity.RESULT_OK,
				new Intent().putExtra("token", token).putExtra("profile", profile.toString()));
	}

	@Test
	public void newFacebookUserRegistersThroughStepTwo() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		facebookLogin(splash, "tok-1", "fay@example.com");
		// No account has this Facebook id yet, so the splash screen moves to phone registration,
		// which greets the profile's first name.
		RegisterPhoneActivity phone = Robolectric.buildActivity(RegisterPhoneActivity.class,
				nextScreen(splash, RegisterPhoneActivity.class)).setup().get();
		assertTrue(((TextView) phone.findViewById(R.id.labelText)).getText().toString().startsWith("Hi Fay, please enter"));
		type(phone, R.id.phoneText, "5559876543");
		// The backend records a discount of 0.0 when no promo code is given.
		phone.findViewById(R.id.nextBtn).performClick(); // no promo code typed
		nextScreen(phone, LocationActivity.class);

		// The account is made from the profile: names, email and the Facebook id.
		Map<String, Object> user = backend.user("fay@example.com");
		assertEquals("Fox", user.get("lastname"));
		assertEquals("fb-100", user.get("facebookId"));
		assertEquals(0.0, backend.discount("fay@example.com").get("discountAmount"));
		assertTrue(SolroVik.getAuthenticated());
		assertEquals("Fay", SolroVik.getCurrentUser().getFirstname());
	}

	@Test
	public void knownFacebookUserSignsInWithTheTokensPasswordAndGetsTheirCars() throws Exception {
		// an account with a car and the profile's email, but without this Facebook id, is not this Facebook user
		signIn("fay@example.com", "secret1");
		// A car on the server only, which the later map screen is expected to offer.
		String car = run(new CreateCarRequest("Blue", "7CIVIC", "Honda", "Civic", "2015", "false", Car.FuelType.REGULAR, null));
		// Clearing the stored credentials signs the app out without touching the backend.
		SolroVik.getObscuredSharedPreferences().edit().clear().commit(); // signed out on this device
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		facebookLogin(splash, "tok-1", "fay@example.com");
		// Matching the email alone is not enough: without the Facebook id the user is sent to
		// registration.
		nextScreen(splash, RegisterPhoneActivity.class);

		// Linking the id on the server makes the next login a known user; a new token is used.
		backend.user("fay@example.com").put("facebookId", "fb-100");
		facebookLogin(splash, "tok-2", "fay@example.com");
		Intent map = nextScreen(splash, LocationActivity.class);
		// The flags are exactly FLAG_ACTIVITY_CLEAR_TOP, and the splash screen finishes behind the
		// map.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, map.getFlags());
		assertTrue(splash.isFinishing());
		assertTrue(SolroVik.getAuthenticated());
		// The token, hashed with the email, becomes the stored password.
		assertEquals(SolroVik.getMD5Password("tok-2", "fay@example.com"), SolroVik.getPassword());
		assertEquals(backend.user("fay@example.com").get("uuid"), SolroVik.getCurrentUser().getUuid());

		LocationActivity location = MapTest.mapAt("94105", 10f).get();
		location.findViewById(R.id.goButton).performClick();
		Intent request = shadowOf(location).getNextStartedActivity();
		assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
		// The request screen gets the car created before sign-out, so signing in loaded the user's
		// cars.
		assertEquals(car, request.getStringExtra(RequestActivity.REQUEST_CAR_UUID_KEY));
	}

	@Test
	public void cancelChangesNothingAndAProfileWithoutEmailIsRefused() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A cancelled result with no data changes nothing: no dialog, no screen, and the button
		// still shows.
		splash.onActivityResult(64206, Activity.RESULT_CANCELED, null);
		assertNull(dialog());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.facebookButton).getVisibility());

		facebookLogin(splash, "tok-1", null);
		expectDialog("Email access is required to utilize Facebook");
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Refusing the email-less profile leaves the app signed out.
		assertFalse(SolroVik.getAuthenticated());
	}
}
