/*
 * Tests for ProfileActivity, PasswordActivity and the environment switch on SplashActivity, run
 * against the backend fake from AppTest. Profile edits are checked both on the fake server and in
 * the local user table. Password changes are checked through the stored credentials. The switch
 * tests depend on state that lives across screens: EnvironmentManager's singleton server choice,
 * SolroVik's authentication flags and the application's metadata. Flipping the switch on one
 * screen therefore changes what later screens and requests use.
 */
package com.solrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.solrovik.Network.UserRequest;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile, password, links, log out and the test build's environment switch. */
public class ProfileTest extends AppTest {

	private static final String EMAIL = "ann@mail.example";

	@Test
	public void editedProfileIsSavedOnServerAndLocallyAndShownWhenReopened() throws Exception {
		User opened = signIn(EMAIL, "secret1");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// The screen starts its own user request. When it lands, SolroVik's current user is
		// replaced by a different object, which the reference comparison detects.
		waitFor(() -> SolroVik.getCurrentUser() != opened); // the screen's own user request has landed
		assertEquals(EMAIL, profile.getTitle().toString());
		EditText first = profile.findViewById(R.id.firstText);
		assertEquals("Ann", first.getText().toString());
		assertEquals("555-123-4567", ((EditText) profile.findViewById(R.id.phoneText)).getText().toString());
		View save = profile.findViewById(R.id.saveButton);
		// Save stays hidden until a field differs from the loaded values.
		assertEquals(View.GONE, save.getVisibility());

		first.setText("Anna");
		((EditText) profile.findViewById(R.id.lastText)).setText("Berg");
		assertEquals(View.VISIBLE, save.getVisibility());
		save.performClick();
		// The server copy is checked first. The local row is then waited on separately, because it
		// is written after the server answers.
		waitFor(() -> "Berg".equals(backend.user(EMAIL).get("lastname")));
		assertEquals("Anna", backend.user(EMAIL).get("firstname"));
		waitFor(() -> "Anna".equals(localUser().getFirstname()));
		assertEquals("Berg", localUser().getLastname());

		// A new screen reads its fields from the stored user, so the saved names survive
		// reopening.
		ProfileActivity reopened = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertEquals("Anna", ((EditText) reopened.findViewById(R.id.firstText)).getText().toString());
		assertEquals("Berg", ((EditText) reopened.findViewById(R.id.lastText)).getText().toString());
	}

	/**
	 * Reads the local user row for the signed-in uuid, rethrowing database errors as
	 * AssertionError.
	 */
	private static User localUser() {
		try {
			return SolroVik.getDatabaseHelper().getUserDao().queryForId(SolroVik.getUuid());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void profileLinksOpenPasswordMailAndInfoPages() {
		signIn(EMAIL, "secret1");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// Tapping the password field opens PasswordActivity instead of editing in place.
		profile.findViewById(R.id.passwordText).performClick();
		assertEquals(PasswordActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

		// The menu handler is called directly with a fake item, so no menu has to be inflated.
		profile.onOptionsItemSelected(new RoboMenuItem(R.id.contact));
		Intent mail = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:support@service.example?subject=Support Request - Android"));

		profile.onOptionsItemSelected(new RoboMenuItem(R.id.more));
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		// The more dialog lists three entries. Entry 1 is the terms page, and clicking it starts a
		// view intent for that page.
		assertEquals(3, more.getListView().getAdapter().getCount());
		assertEquals("Terms of Use", more.getListView().getAdapter().getItem(1));
		shadowOf(more).clickOnItem(1);
		assertEquals("http://www.service.example/terms.html", shadowOf(profile).getNextStartedActivity().getDataString());
	}

	@Test
	public void passwordChangeChecksEntriesAndNewPasswordSignsIn() {
		signIn(EMAIL, "secret1");
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		EditText password = screen.findViewById(R.id.passwordText);
		EditText confirm = screen.findViewById(R.id.confirmText);
		View save = screen.findViewById(R.id.saveBtn);
		password.setText("abc");
		// One filled field is not enough; Save appears only once the confirm field has text as
		// well.
		assertEquals(View.GONE, save.getVisibility());
		confirm.setText("abd");
		assertEquals(View.VISIBLE, save.getVisibility());
		// The match check comes before the length check, so "abc" against "abd" reports the
		// mismatch first.
		save.performClick();
		assertEquals("Passwords do not match", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm.setText("abc");
		// Matching entries of 3 characters fail the minimum of 6.
		save.performClick();
		assertEquals("Please choose a password with at least 6 or more characters.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		password.setText("better2");
		confirm.setText("better2");
		save.performClick();
		// Waits for the screen to finish, which happens after the server accepts the change.
		waitFor(screen::isFinishing);
		String md5 = SolroVik.getMD5Password("better2", EMAIL);
		// The stored password equals getMD5Password applied to the new password and the account
		// email.
		assertEquals(md5, SolroVik.getPassword());
		// the app's next authenticated call signs in with the stored new password
		assertEquals(EMAIL, run(new UserRequest(SolroVik.getUuid(), screen)).getEmail());
	}

	@Test
	public void logOutAsksThenClearsCredentialsAndDataAndOpensSplash() throws Exception {
		signIn(EMAIL, "secret1");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.findViewById(R.id.logoutButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to log out?", shadowOf(ask).getTitle().toString());
		// Confirming runs the log-out, which ends by starting SplashActivity, so the test waits
		// for a started activity.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
		assertEquals(SplashActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertFalse(SolroVik.getAuthenticated());
		// Log-out also empties the local user table.
		assertEquals(0, SolroVik.getDatabaseHelper().getUserDao().countOf());
	}

	@Test
	public void environmentSwitchTogglesServerAndLogsOut() {
		// The test build starts on the test server.
		assertTrue(EnvironmentManager.getInstance().isTest());
		assertEquals("http://127.0.0.1:8080", EnvironmentManager.getInstance().server());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		((Switch) splash.findViewById(R.id.envSwitch)).performClick();
		assertEquals("http://localhost:8080", EnvironmentManager.getInstance().server());
		assertEquals("FuelMe", Robolectric.buildActivity(LocationActivity.class).setup().get().getTitle().toString());

		signIn(EMAIL, "secret1");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		Switch envSwitch = profile.findViewById(R.id.envSwitch);
		// The profile switch shows the server now in use, which is unchecked after the splash
		// flip.
		assertFalse(envSwitch.isChecked());
		// Flipping from the profile goes back to the test server and also logs out, ending on
		// SplashActivity.
		envSwitch.performClick();
		assertEquals("http://127.0.0.1:8080", EnvironmentManager.getInstance().server());
		waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
		assertEquals(SplashActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertFalse(SolroVik.getAuthenticated());
		// Clearing the current user before LocationActivity is built leaves none set for the new
		// screen, which shows the test title.
		SolroVik.setCurrentUser(null);
		assertEquals("(TEST)", Robolectric.buildActivity(LocationActivity.class).setup().get().getTitle().toString());
	}

	@Test
	public void afterTheSwitchTheUserIsLoadedFromTheChosenServer() {
		String uuid = signIn(EMAIL, "secret1").getUuid(); // from the test server
		// Clearing the obscured preferences removes the stored credentials, leaving the app signed
		// out.
		SolroVik.getObscuredSharedPreferences().edit().clear().commit(); // signed out
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		((Switch) splash.findViewById(R.id.envSwitch)).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		SignInTest.type(login, R.id.emailText, EMAIL);
		SignInTest.type(login, R.id.passwordText, "secret1");
		login.findViewById(R.id.loginBtn).performClick();
		SignInTest.nextScreen(login, LocationActivity.class);
		// backend.calls records each request as method and URL. After the switch, the login's user
		// lookup used the other server with the uuid from the first sign-in.
		assertTrue(backend.calls.contains("GET http://localhost:8080/rest/users/" + uuid));
	}

	@Test
	public void productionBuildHidesProfileEnvironmentSwitch() {
		signIn(EMAIL, "secret1");
		// Setting the TEST_APP_KEY metadata to false makes the app a production build. The server
		// then reports the non-test address and the profile hides its switch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.solrovik").applicationInfo.metaData
				.putBoolean(SolroVik.TEST_APP_KEY, false);
		assertEquals("http://localhost:8080", EnvironmentManager.getInstance().server());
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertEquals(View.GONE, profile.findViewById(R.id.envSwitch).getVisibility());
	}
}
