/*
 * Drives the payment card screen of a signed-in user: reaching it from the map menu, filling its
 * form, and checking what the backend and the app's current user hold afterwards. enter fills the
 * four form fields by position and taps Save; the dialog helpers message and press come from
 * MapTest, as does the account email. A card already on the account turns the menu item into a
 * confirmation dialog, so that case first writes the card into the backend and reloads the user.
 */
package com.solrovik;

import static com.solrovik.MapTest.EMAIL;
import static com.solrovik.MapTest.message;
import static com.solrovik.MapTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solrovik.Network.UserRequest;
import com.solrovik.model.User;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The payment card: entry, validation, a Stripe token, saved on the server; replacing asks first. */
public class CardTest extends AppTest {

	/**
	 * An expiry in MM/YY form two years past the current two-digit year: a year % 100 of 40 gives
	 * "12/42", so it never counts as past.
	 */
	private static final String FUTURE = "12/" + (Calendar.getInstance().get(Calendar.YEAR) % 100 + 2);

	@Test
	public void cardFromTheMapMenuIsTokenisedAndSaved() {
		signIn(EMAIL, "secret1");
		LocationActivity map = Robolectric.buildActivity(LocationActivity.class).setup().get();
		map.onOptionsItemSelected(new RoboMenuItem(R.id.card));
		// signIn leaves no card on the account, so the menu item starts CardActivity straight away
		// instead of asking.
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(CardActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the started intent so the screen sees the same extras a real launch would.
		CardActivity card = Robolectric.buildActivity(CardActivity.class, intent).setup().get();

		enter(card, "4242 4242 4242 4242", FUTURE, "123");
		// Waiting for the finish alone is not enough: requests may still be running, and the
		// backend record and the current user are read only once every request is done.
		waitFor(() -> card.isFinishing() && idle());
		assertEquals("Card Saved!", ShadowToast.getTextOfLatestToast());
		Map<String, Object> stored = backend.user(EMAIL);
		// The backend keeps the number only as the masked form with its last four digits, and the
		// reloaded current user shows the same.
		assertEquals("************4242", stored.get("redactedAccount"));
		assertEquals(false, stored.get("cardExpired"));
		// What is stored is a token with the prefix "tok_", never the typed number.
		assertTrue(((String) stored.get("cardId")).startsWith("tok_"));
		assertEquals("************4242", SolroVik.getCurrentUser().getRedactedAccount());
	}

	@Test
	public void badNumberPastExpiryOrShortCodeIsInvalid() {
		signIn(EMAIL, "secret1");
		CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
		// Each entry breaks exactly one field: a number changed in its last digit, the past expiry
		// "01/20", and a two-digit security code.
		String[][] entries = {{"4242424242424241", FUTURE, "123"}, {"4242424242424242", "01/20", "123"}, {"4242424242424242", FUTURE, "12"}};
		for (String[] entry : entries) {
			enter(card, entry[0], entry[1], entry[2]);
			assertEquals("Card is invalid", message());
			// Dismisses the error so the next entry's dialog is the latest one that message reads.
			press(AlertDialog.BUTTON_POSITIVE);
		}
		// After three refusals the screen is still open and no card has reached the account.
		assertFalse(card.isFinishing());
		assertNull(backend.user(EMAIL).get("redactedAccount"));
	}

	@Test
	public void storedCardIsReplacedOnlyAfterAsking() {
		User user = signIn(EMAIL, "secret1");
		// The card is written on the server side only; the UserRequest after it is what makes the
		// app see it.
		backend.user(EMAIL).put("redactedAccount", "************4242");
		run(new UserRequest(user.getUuid(), RuntimeEnvironment.getApplication()));
		LocationActivity map = Robolectric.buildActivity(LocationActivity.class).setup().get();

		map.onOptionsItemSelected(new RoboMenuItem(R.id.card));
		// With a card on the account, the menu item opens a dialog naming the masked number
		// instead of starting the card screen.
		assertEquals("Replace Card?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Would you like to replace card ************4242", message());
		// Declining starts nothing.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(map).getNextStartedActivity());

		map.onOptionsItemSelected(new RoboMenuItem(R.id.card));
		// Accepting the same dialog opens the card screen.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(CardActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	/** Types into the card form (number, expiry, security code, zip) and taps Save. */
	private static void enter(CardActivity card, String number, String expiry, String code) {
		// The fields are found by position in the first child of the layer view, in the order
		// number, expiry, security code, zip; reordering the layout changes which value lands
		// where.
		ViewGroup form = (ViewGroup) ((ViewGroup) card.findViewById(R.id.layer)).getChildAt(0);
		String[] values = {number, expiry, code, "94105"};
		for (int i = 0; i < values.length; i++) {
			((EditText) form.getChildAt(i)).setText(values[i]);
		}
		// Save then validates, and either shows "Card is invalid" or starts the save.
		card.findViewById(R.id.saveBtn).performClick();
	}
}
