/*
 * Tests for PromoActivity, ShareActivity and the push receiver against the backend fake. Promo
 * tests apply codes through the screen, then check the fake server's user and discount records and
 * the local user row. A code is only replaced after a confirmation dialog, and credit codes add to
 * the discount without becoming the user's code. Share tests check the text that each share route
 * builds from the user's referral code. The push test sends a Parse push broadcast and follows it
 * to the notification screen.
 */
package com.solrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrovik.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Promo code, share and push messages. */
public class PromoShareTest extends AppTest {

	private static final String EMAIL = "ann@mail.example";

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Waits past the given dialog and the request spinner for the next dialog. */
	private static AlertDialog dialogAfter(AlertDialog previous) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void appliedPromotionBecomesUsersCodeAndShows() throws Exception {
		signIn(EMAIL, "secret1");
		PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
		TextView text = promo.findViewById(R.id.promoText);
		assertEquals(View.GONE, text.getVisibility());
		((EditText) promo.findViewById(R.id.promoCodeEdit)).setText("FREEFEE");
		promo.findViewById(R.id.applyBtn).performClick();
		// The promo text appears only after the server answers with the promotion.
		waitFor(() -> text.getVisibility() == View.VISIBLE);
		assertEquals("Hi Ann, your delivery fee is waived while this promotion lasts.", text.getText().toString());
		assertEquals("FREEFEE", backend.user(EMAIL).get("promoCode"));
		User stored = SolroVik.getDatabaseHelper().getUserDao().queryForId(SolroVik.getUuid());
		assertEquals("FREEFEE", stored.getPromoCode());
		// The stored user keeps the new code and marks it valid.
		assertTrue(stored.isPromoCodeValid());
	}

	@Test
	public void promoCodeChecksWarnsBeforeReplacingAndCreditsCreditCode() {
		User user = signIn(EMAIL, "secret1");
		// The existing code is set on both the fake server and the in-memory user, so the screen
		// sees a present code when it opens.
		backend.user(EMAIL).put("promoCode", "FREEFEE");
		user.setPromoCode("FREEFEE");
		user.setPromoCodePresent(true);
		// the promotion is not in the local table yet: it is fetched
		PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
		TextView text = promo.findViewById(R.id.promoText);
		waitFor(() -> text.getVisibility() == View.VISIBLE);
		assertEquals("Hi Ann, your delivery fee is waived while this promotion lasts.", text.getText().toString());

		View apply = promo.findViewById(R.id.applyBtn);
		// Apply with an empty field only prompts for a code.
		apply.performClick();
		assertEquals("Please enter a promo code.", message());

		EditText code = promo.findViewById(R.id.promoCodeEdit);
		code.setText("WELCOME10");
		// Because a code is already present, any new code first asks for confirmation before
		// replacing it.
		apply.performClick();
		assertEquals("Do you want to replace your current promo code with WELCOME10?\n\n"
				+ "Note: Once a promo code is replaced it cannot be reused.", message());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Congratulations", shadowOf(dialogAfter(warning)).getTitle().toString());
		// WELCOME10 is a credit code. It adds $10.00 to the discount record and leaves the user's
		// code as FREEFEE.
		assertEquals("Ann, a $10.00 credit has been added to your account.", message());
		assertEquals(10.0, ((Number) backend.discount(EMAIL).get("discountAmount")).doubleValue(), 0.001);
		assertEquals("FREEFEE", backend.user(EMAIL).get("promoCode"));

		code.setText("NOSUCHCODE");
		apply.performClick();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		// An unknown code passes the same confirmation, and the server's "Not Found" is then shown
		// as the dialog message.
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Not Found", shadowOf(dialogAfter(second)).getMessage().toString());
	}

	@Test
	public void shareShowsCodeAndCreditAndStartsMessages() {
		User user = signIn(EMAIL, "secret1");
		// Seeded so that the share screen's credit line shows $5.00 and 2 free fees.
		backend.discount(EMAIL).put("discountAmount", 5.0);
		backend.discount(EMAIL).put("credits", 2);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		// The code line is the user's referral code, shown at once; the credit line waits for the
		// server.
		assertEquals(user.getReferralCode(), ((TextView) share.findViewById(R.id.promoText)).getText().toString());
		TextView free = share.findViewById(R.id.freeText);
		waitFor(() -> free.getVisibility() == View.VISIBLE);
		assertEquals("Ann, you currently have a $5.00 credit and your next 2 delivery fees are on us.", free.getText().toString());

		String offer = "Register using promo code, " + user.getReferralCode() + ", and your delivery fee is waived on your first fill.";
		share.findViewById(R.id.emailButton).performClick();
		Intent email = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Free delivery on your first fill", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body starts with the offer as a paragraph, and the plain body carries a
		// sign-off.
		assertTrue(email.getStringExtra(Intent.EXTRA_HTML_TEXT).startsWith("<p>" + offer + "</p>"));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Thanks,"));

		// The text handler is called directly with a null view.
		share.doText(null);
		Intent text = shadowOf(share).getNextStartedActivity();
		assertEquals("text/plain", text.getType());
		// The plain text is the offer followed by a pointer to the download instructions.
		assertEquals(offer + " Please visit http://www.gasdelivery.example for instructions on downloading the app",
				text.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookShareShowsTheReferralLink() {
		User user = signIn(EMAIL, "secret1");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		share.findViewById(R.id.facebookButton).performClick();
		ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The Facebook route shows a dialog whose message is the offer with a link on a new line.
		assertEquals("Get your first delivery free!", shown.getTitle().toString());
		assertEquals("Register using promo code, " + user.getReferralCode() + ", and your delivery fee is waived on your first fill."
				+ "\nhttp://www.gasdelivery.example", shown.getMessage().toString());
	}

	@Test
	public void pushMessageShowsThenScreenCloses() {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast uses the Parse receive action and is addressed to this app's package, so
		// only the app's own receiver gets it.
		Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName());
		app.sendBroadcast(push.putExtra("com.parse.Data", "{\"alert\": \"Your fuel is on its way\"}"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(NotifyPushRecievedActivity.class.getName(), shown.getComponent().getClassName());
		// The started intent is replayed into a built activity, which shows the alert text as a
		// toast and then finishes itself.
		NotifyPushRecievedActivity screen = Robolectric.buildActivity(NotifyPushRecievedActivity.class, shown).setup().get();
		assertEquals("Your fuel is on its way", ShadowToast.getTextOfLatestToast());
		waitFor(screen::isFinishing);

		// putExtra overwrites the data on the same intent. Text that is not JSON starts no screen,
		// even after the main looper idles.
		app.sendBroadcast(push.putExtra("com.parse.Data", "{not json"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
