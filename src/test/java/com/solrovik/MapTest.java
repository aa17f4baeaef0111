/*
 * Robolectric tests that drive LocationActivity with simulated GPS fixes and canned geocoder
 * answers, then check the address line, the error view, the Go button's state and the intent or
 * dialog that Go produces. mapAt is the usual entry point. It builds the activity, has fixAt stub
 * the screen's geocoder before pushing the fix, and waits until the address text fills in. Cars
 * must be created and loaded with addCar before Go is pressed, because Go's branch depends on how
 * many cars the user has. signIn, run, waitFor, idle and the backend fake are inherited from
 * AppTest.
 */
package com.solrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.solrovik.Network.Create.CreateCarRequest;
import com.solrovik.Network.UserCarsRequest;
import com.solrovik.model.Car;
import com.solrovik.model.User;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The map screen: address and zip of the position, the zip's price record, Go. */
public class MapTest extends AppTest {

	static final String EMAIL = "ann@example.com";

	@Test
	public void openZipShowsAddressAndGoWithOneCarOpensRequest() {
		User user = signIn(EMAIL, "secret1");
		// addCar returns the uuid from the create request. With exactly one car, Go skips the
		// chooser and sends that uuid, which is checked below.
		String car = addCar(user, "Civic", Car.FuelType.REGULAR);
		// An accuracy of 10 counts as a good fix. The test further down uses 80 to get the
		// poor-fix prompt instead.
		LocationActivity map = mapAt("94105", 10f).get();
		assertEquals("1 Market St", text(map, R.id.address));
		assertEquals(View.GONE, map.findViewById(R.id.errorView).getVisibility());
		assertTrue(map.findViewById(R.id.goButton).isEnabled());

		// With a good fix, an address and a single car, the click starts RequestActivity directly
		// with no dialog, so the next started activity is read at once.
		map.findViewById(R.id.goButton).performClick();
		Intent request = shadowOf(map).getNextStartedActivity();
		assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("1 Market St", request.getStringExtra(RequestActivity.REQUEST_LOCATION_KEY));
		assertEquals("94105", request.getStringExtra(RequestActivity.REQUEST_ZIP_KEY));
		assertEquals(car, request.getStringExtra(RequestActivity.REQUEST_CAR_UUID_KEY));
		// 37.7936 is the latitude that mapAt passes to fixAt, compared within 1e-6.
		assertEquals(37.7936, request.getDoubleExtra(RequestActivity.REQUEST_LATITUDE_KEY, 0), 1e-6);
		// The city extra is the geocoder's locality, "San Francisco", in lower case.
		assertEquals("san francisco", request.getStringExtra(RequestActivity.REQUEST_CITY_KEY));
		// the zip's price record was fetched through GasPriceRequest into the local database
		assertEquals("94105", gasPriceZip(request.getStringExtra(RequestActivity.REQUEST_GAS_PRICE_UUID_KEY)));

		// Go waits while the position has no address, and while a new zip's price record is on its way
		View go = map.findViewById(R.id.goButton);
		// A null zip makes fixAt stub an empty geocoder result, so the new position has no address
		// and Go turns off.
		fixAt(map, null, 37.79, 10f);
		waitFor(() -> !go.isEnabled());
		// Back to a zip whose price record the screen already holds, so Go comes back on once the
		// address resolves.
		fixAt(map, "94105", 37.7936, 10f);
		waitFor(go::isEnabled);
		// The new zip's check runs while this thread holds the backend object's monitor, so any
		// backend answer that needs that monitor cannot land before Go is seen disabled.
		synchronized (backend) {
			fixAt(map, "10001", 37.80, 10f);
			waitFor(() -> !go.isEnabled());
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void goOnAShortMapKeepsAStripOfItsSnapshot() {
		User user = signIn(EMAIL, "secret1");
		addCar(user, "Civic", Car.FuelType.REGULAR);
		LocationActivity map = mapAt("94105", 10f).get();
		map.findViewById(R.id.goButton).performClick();
		// Idling the main looper lets the snapshot be written to a file before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		String image = shadowOf(map).getNextStartedActivity().getStringExtra(RequestActivity.REQUEST_BITMAP_KEY);
		// The file path in the bitmap extra decodes to an image 300 pixels high.
		assertEquals(300, BitmapFactory.decodeFile(image).getHeight());
	}

	@Test
	public void closedZipShowsItsMessageAndUnavailableZipSubscribesItsChannel() {
		signIn(EMAIL, "secret1");
		// The backend's price record for 94110 marks that zip closed, so the error view shows the
		// closed message and Go stays off.
		LocationActivity map = mapAt("94110", 10f).get();
		TextView error = map.findViewById(R.id.errorView);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Sorry, we're closed in your area until further notice.", error.getText().toString());
		assertFalse(map.findViewById(R.id.goButton).isEnabled());

		// the car moves to a zip the service does not cover
		fixAt(map, "10001", 37.80, 10f);
		// The wait needs both the new message and an idle backend, so the channel subscription has
		// finished before it is asserted.
		waitFor(() -> "Sorry, we're not available at your location.".equals(error.getText().toString()) && idle());
		assertFalse(map.findViewById(R.id.goButton).isEnabled());
		// The push channel name is "Z_" followed by the uncovered zip.
		assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("Z_10001"));
	}

	@Test
	public void goAsksToDragOnPoorFixThenForACarThenWhichCar() {
		User user = signIn(EMAIL, "secret1");
		// The controller is kept so the screen can be paused and resumed after cars are added
		// further down.
		ActivityController<LocationActivity> controller = mapAt("94105", 80f);
		LocationActivity map = controller.get();
		View go = map.findViewById(R.id.goButton);

		// An accuracy of 80 is a poor fix, so Go shows a warning dialog instead of moving on.
		go.performClick();
		assertTrue(message().startsWith("Unfortunately we are unable to accurately determine your location."));
		// The negative button closes the warning so the user can place the map by hand.
		press(AlertDialog.BUTTON_NEGATIVE);

		// the user drags the map to the car
		View wrapper = (View) map.getFragmentManager().findFragmentById(R.id.map).getView().getParent();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, 100 + action, 0));
		}
		// After the drag, the poor fix no longer blocks Go. With no cars yet, Go asks whether to
		// add one.
		go.performClick();
		assertEquals("Would you like to add a car?", message());
		// Dismissing with back and tapping Go again must bring up a fresh dialog that asks the
		// same question.
		backThenTap(go);
		assertEquals("Would you like to add a car?", message());
		// The positive button leads to CarsActivity.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(CarsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		// back from the cars screen with two cars
		addCar(user, "Civic", Car.FuelType.REGULAR);
		String second = addCar(user, "Accord", Car.FuelType.PREMIUM);
		// Pausing and resuming reloads the two cars that were just added, so the next Go shows a
		// chooser.
		controller.pause().resume();
		go.performClick();
		backThenTap(go);
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Chooser items read "year - make model", in the order the cars were added.
		assertEquals(Arrays.asList("2015 - Honda Civic", "2015 - Honda Accord"), Arrays.asList(choice.getItems()));
		// Item 1 is the second car, whose uuid goes into the request intent.
		choice.clickOnItem(1);
		Intent request = shadowOf(map).getNextStartedActivity();
		assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(second, request.getStringExtra(RequestActivity.REQUEST_CAR_UUID_KEY));
	}

	// ---- helpers, also used by GasRequestTest and CardTest

	/** A car added as the cars screen adds it, then the user's cars loaded as after a login; returns its uuid. */
	static String addCar(User user, String model, Car.FuelType fuel) {
		// The plate is "7" plus the upper-cased model, for example "7CIVIC". run executes the
		// request and returns the new car's uuid.
		String uuid = run(new CreateCarRequest("Blue", "7" + model.toUpperCase(), "Honda", model, "2015", "false", fuel, null));
		// Reloads the user's car list from the server into local storage, as a login would.
		run(new UserCarsRequest(user));
		return uuid;
	}

	/** The map screen after a device fix (of the given accuracy) at a position the geocoder places in zip. */
	static ActivityController<LocationActivity> mapAt(String zip, float accuracy) {
		// setup() takes the activity through create, start and resume, so it is listening for
		// location before the fix is sent.
		ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
		fixAt(controller.get(), zip, 37.7936, accuracy);
		TextView address = controller.get().findViewById(R.id.address);
		// Waits for a non-empty address and an idle backend, so any price fetch for the zip has
		// also finished.
		waitFor(() -> address.getText().length() > 0 && idle());
		return controller;
	}

	/** The host's part: a location fix, and the answer of the screen's geocoder for it (none for a null zip). */
	static void fixAt(LocationActivity map, String zip, double latitude, float accuracy) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1 Market St");
		address.setAddressLine(1, "San Francisco, CA " + zip);
		address.setLocality("San Francisco");
		address.setAdminArea("California");
		address.setPostalCode(zip);
		// The screen's private Geocoder is read by reflection and its shadow is set to answer
		// every lookup with this list. The list is empty when zip is null.
		shadowOf((Geocoder) ReflectionHelpers.getField(map, "mGeo")).setFromLocation(zip == null ? Arrays.asList() : Arrays.asList(address));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(-122.3958);
		fix.setAccuracy(accuracy);
		// The fix is stamped with the current wall-clock time.
		fix.setTime(System.currentTimeMillis());
		// The simulated fix is delivered through the app's LocationManager to the listeners the
		// screen registered.
		shadowOf(SolroVik.getLocationManager()).simulateLocation(fix);
	}

	/** Leaves the dialog on screen with back, then taps view, which must bring up a new dialog. */
	static void backThenTap(View view) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Back dismisses the dialog, and idling runs the resulting main-looper work before the
		// view is tapped.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		view.performClick();
		// Only a different latest dialog proves that the tap built a new one rather than leaving
		// the old one showing.
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Presses a button of the dialog on screen (its click arrives through the main looper). */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs the click handler that the button posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Looks up the stored price record by uuid and returns its zip. Checked database exceptions
	 * are rethrown as AssertionError so the test fails.
	 */
	private static String gasPriceZip(String uuid) {
		try {
			return SolroVik.getDatabaseHelper().getGasPriceDao().queryForId(uuid).getZip();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
