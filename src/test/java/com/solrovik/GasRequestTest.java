/*
 * Tests the gas request screen reached from the map for the zip 94105: the prices it shows for the
 * car's fuel type, the garage-level and hours steppers, the order of the checks before a request
 * is sent, and what the server and local store hold after submitting. open builds the screen with
 * the extras the map screen passes, after looking up the zip's gas price uuid, and waits for its
 * requests; card writes a card state into the backend and reloads the user. Each screen is built
 * anew so it reads the backend's current data.
 */
package com.solrovik;

import static com.solrovik.MapTest.EMAIL;
import static com.solrovik.MapTest.addCar;
import static com.solrovik.MapTest.message;
import static com.solrovik.MapTest.press;
import static com.solrovik.MapTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.solrovik.Network.GasPriceRequest;
import com.solrovik.Network.PhotoManager;
import com.solrovik.Network.UserRequest;
import com.solrovik.model.Car;
import com.solrovik.model.User;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The gas request screen: prices for the car's fuel, the steppers, the checks, submit. */
public class GasRequestTest extends AppTest {

	@Test
	public void openZipThroughToASubmittedRequest() throws Exception {
		// The card is valid and the car uses premium fuel, so every check passes.
		User user = signIn(EMAIL, "secret1");
		card(user, false);
		String car = addCar(user, "Civic", Car.FuelType.PREMIUM);
		LocationActivity map = MapTest.mapAt("94105", 10f).get();
		map.findViewById(R.id.goButton).performClick();
		// Built from the map screen's intent, so it carries the address, zip, car and price extras
		// the map chose.
		RequestActivity request = Robolectric.buildActivity(RequestActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		// Waits for the screen's price and car requests to finish before reading its labels.
		waitFor(AppTest::idle);
		assertEquals("1 Market St", text(request, R.id.address));
		assertEquals("$4.19", text(request, R.id.fuelme_price));
		// The price shown is for the car's fuel type, named in the detail line.
		assertEquals("PER GALLON - PREMIUM", text(request, R.id.fuelme_price_detail));
		assertEquals("$4.35", text(request, R.id.average_price));
		assertEquals("12 STATIONS NEAR 94105", text(request, R.id.average_price_detail));

		// One tap each: garage "LEVEL 1" and hours 2, which the stored request shows as notes and
		// hours.
		request.findViewById(R.id.garagePlus).performClick();
		request.findViewById(R.id.hoursPlus).performClick();
		request.findViewById(R.id.requestBtn).performClick();
		// The reminder comes before anything is sent; only its positive button submits.
		assertEquals("Remember to unlock or crack the fuel door on your car!", message());
		// the server refuses it once; the button still sends it again
		backend.car(car).put("userUuid", "someone-else");
		// The server refuses the request for a car no longer the user's and the screen shows "Not
		// Found".
		press(AlertDialog.BUTTON_POSITIVE);
		SignInTest.expectDialog("Not Found");
		backend.car(car).put("userUuid", user.getUuid());
		// With ownership restored the same button sends the request again through the same
		// reminder.
		request.findViewById(R.id.requestBtn).performClick();
		assertEquals("Remember to unlock or crack the fuel door on your car!", message());
		press(AlertDialog.BUTTON_POSITIVE);
		// The screen finishes after the request is created; idle also waits for the read-back that
		// stores it.
		waitFor(() -> request.isFinishing() && idle());

		Map<String, Object> stored = backend.requestsOf(EMAIL).get(0);
		String uuid = (String) stored.get("uuid");
		assertEquals("CREATED", stored.get("status"));
		assertEquals(car, stored.get("carUuid"));
		assertEquals("2015", stored.get("carYear"));
		assertEquals("Civic", stored.get("carModel"));
		assertEquals("7CIVIC", stored.get("carLicense"));
		assertEquals("1 Market St", stored.get("friendlyAddress"));
		assertEquals("94105", stored.get("zip"));
		assertEquals("LEVEL 1", stored.get("notes"));
		assertEquals(2, stored.get("hours"));
		// the request read back from the server is stored, and the map snapshot is named after it
		waitFor(() -> local(uuid) != null);
		assertEquals("1 Market St", local(uuid).getFriendlyAddress());
		// The snapshot is written to the PhotoManager's directory under the request's uuid with
		// ".jpg".
		assertTrue(new File(PhotoManager.getManager().direct, uuid + ".jpg").exists());
	}

	@Test
	public void garageAndHoursSteppersKeepToTheirBounds() {
		User user = signIn(EMAIL, "secret1");
		RequestActivity request = open(addCar(user, "Civic", Car.FuelType.REGULAR)).get();
		View garagePlus = request.findViewById(R.id.garagePlus), garageMinus = request.findViewById(R.id.garageMinus);
		View hoursPlus = request.findViewById(R.id.hoursPlus), hoursMinus = request.findViewById(R.id.hoursMinus);
		// The garage starts at "N/A" with its minus button disabled.
		assertEquals("N/A", text(request, R.id.garage_value));
		assertFalse(garageMinus.isEnabled());
		// Six taps go from "N/A" through "LEVEL 1" to "LEVEL 5" and then "LEVEL 6+", where plus
		// disables.
		for (int i = 0; i < 6; i++) {
			garagePlus.performClick();
		}
		assertEquals("LEVEL 6+", text(request, R.id.garage_value));
		assertFalse(garagePlus.isEnabled());
		// One step down gives "LEVEL 5" and enables plus again.
		garageMinus.performClick();
		assertEquals("LEVEL 5", text(request, R.id.garage_value));
		assertTrue(garagePlus.isEnabled());

		assertFalse(hoursMinus.isEnabled());
		// The first tap shows "LESS THAN 2 HOURS" and minus stays disabled there.
		hoursPlus.performClick();
		assertEquals("LESS THAN 2 HOURS", text(request, R.id.hours_detail));
		assertFalse(hoursMinus.isEnabled());
		// Seven taps in all reach "MORE THAN 8 HOURS", where plus disables; one step back shows
		// "LESS THAN 7 HOURS".
		for (int i = 0; i < 6; i++) {
			hoursPlus.performClick();
		}
		assertEquals("MORE THAN 8 HOURS", text(request, R.id.hours_detail));
		assertFalse(hoursPlus.isEnabled());
		hoursMinus.performClick();
		assertEquals("LESS THAN 7 HOURS", text(request, R.id.hours_detail));
	}

	@Test
	public void requestChecksCardThenExpiryThenDieselThenPriceThenHours() {
		User user = signIn(EMAIL, "secret1");
		// Both cars exist before any screen opens; the diesel one is used until the card checks
		// pass.
		String diesel = addCar(user, "Jetta", Car.FuelType.DIESEL);
		String regular = addCar(user, "Civic", Car.FuelType.REGULAR);
		// The server's price record for the zip is changed in place; every later open reads it,
		// and the price fetched in open is a new read each time.
		Map<String, Object> price = backend.gasPrice("94105");
		price.put("regularPrice", 0.0);
		price.put("daysOpen", "");

		// No card is on the account yet, so the card check answers first.
		ActivityController<RequestActivity> controller = open(diesel);
		RequestActivity request = controller.get();
		View go = request.findViewById(R.id.requestBtn);
		go.performClick();
		assertEquals("Would you like to add a credit card?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(CardActivity.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
		// Pausing and resuming is what the screen goes through when coming back from the card
		// screen.
		controller.pause().resume();

		// An expired card is checked before the fuel type.
		card(user, true);
		go.performClick();
		assertEquals("Would you like to change your credit card?", message());
		// Declining leaves the screen as it is.
		press(AlertDialog.BUTTON_NEGATIVE);

		// A valid card lets the diesel check answer next.
		card(user, false);
		go.performClick();
		assertEquals("Unfortunately we do not off diesel fuel at this time.", message());
		press(AlertDialog.BUTTON_POSITIVE);

		// The regular car passes the fuel check, so the zero price answers next.
		open(regular).get().findViewById(R.id.requestBtn).performClick();
		assertEquals("Unfortunately we are unable to offer free gas. Please try again later.", message());

		// With a price set, the hours check is what still refuses.
		price.put("regularPrice", 3.89);
		open(regular).get().findViewById(R.id.requestBtn).performClick();
		assertEquals("Sorry, we're closed right now.", message());
		// None of the refused attempts reached the server.
		assertTrue(backend.requestsOf(EMAIL).isEmpty());

		// a car no longer stored: no price to show (the fetched one included) and no request button
		assertEquals(View.GONE, open("no-such-car").get().findViewById(R.id.requestBtn).getVisibility());
	}

	/** A card stored on the user in the backend as the card screen leaves it, then the user reloaded. */
	private void card(User user, boolean expired) {
		// The same masked card and expiry flag the card screen leaves on the account.
		Map<String, Object> stored = backend.user(EMAIL);
		stored.put("redactedAccount", "************4242");
		stored.put("cardExpired", expired);
		// Reloading the user is what makes the app see the card state just written.
		run(new UserRequest(user.getUuid(), RuntimeEnvironment.getApplication()));
	}

	/** The request screen for the car at the open zip, with the extras the map screen hands it. */
	private static ActivityController<RequestActivity> open(String car) {
		// The zip's first gas price record supplies the uuid the map screen would pass.
		String gasPrice = run(new GasPriceRequest("94105")).get(0).getUuid();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestActivity.class)
				.putExtra(RequestActivity.REQUEST_LOCATION_KEY, "1 Market St").putExtra(RequestActivity.REQUEST_ZIP_KEY, "94105")
				.putExtra(RequestActivity.REQUEST_CAR_UUID_KEY, car).putExtra(RequestActivity.REQUEST_GAS_PRICE_UUID_KEY, gasPrice);
		ActivityController<RequestActivity> controller = Robolectric.buildActivity(RequestActivity.class, intent).setup();
		// The screen's own requests finish before it is handed back.
		waitFor(AppTest::idle);
		return controller;
	}

	private static com.solrovik.model.GasRequest local(String uuid) {
		try {
			// The DAO call can throw a checked exception, which a BooleanSupplier passed to
			// waitFor cannot, so it is rethrown as an AssertionError.
			return SolroVik.getDatabaseHelper().getGasRequestDao().queryForId(uuid);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
