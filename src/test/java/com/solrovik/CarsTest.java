/*
 * Tests the car screens: adding a car through the year, make, model and colour pickers into the
 * detail screen, listing and refreshing cars, editing, deleting, picking and showing a photo, and
 * when Save and Delete show. Cars are made on the server with CreateCarRequest and reach the local
 * database only through ReadCarRequest or the app's own screens, so the tests compare the
 * backend's maps with rows read through the DatabaseHelper's car DAO. Screens are chained with
 * next, which consumes the started intent and builds the next activity from it, and pick waits for
 * a list to load before tapping a row.
 */
package com.solrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovik.Network.Create.CreateCarRequest;
import com.solrovik.Network.Create.CreatePhotoRequest;
import com.solrovik.Network.Delete.DeleteRequest;
import com.solrovik.Network.Read.ReadCarRequest;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.Car;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The user's cars: list, add through five screens, edit, delete, photo, refresh. */
public class CarsTest extends AppTest {

	/**
	 * One account per test; the backend is started anew for every test, so reusing the address
	 * never meets an account from another test.
	 */
	private static final String EMAIL = "ann@example.com";

	@Test
	public void addCarThroughYearMakeModelColourAndDetail() throws Exception {
		signIn(EMAIL, "secret1");
		CarsActivity cars = Robolectric.buildActivity(CarsActivity.class).setup().get();
		// no cars yet: the year picker opens
		Activity year = next(cars, CarYearActivity.class);
		// pick waits for the year list to load before it searches the rows for the text.
		pick(year, "2014");
		Activity make = next(year, CarMakeActivity.class);
		// Each picker's title carries the choices made so far: the year, then year and make.
		assertEquals("2014", make.getTitle());
		pick(make, "Honda");
		Activity model = next(make, CarModelActivity.class);
		assertEquals("2014 Honda", model.getTitle());
		pick(model, "Civic");
		Activity color = next(model, CarColorActivity.class);
		pick(color, "Blue");
		// The detail screen keeps the "year make" title and shows model and colour in its label.
		CarDetailActivity detail = (CarDetailActivity) next(color, CarDetailActivity.class);
		assertEquals("2014 Honda", detail.getTitle());
		assertEquals("Civic - Blue", text(detail, R.id.carLabel));

		((TextView) detail.findViewById(R.id.plateText)).setText("7ABC123");
		// The premium radio button is what the server later stores as the fuel type "PREMIUM".
		detail.findViewById(R.id.radioPremium).performClick();
		detail.findViewById(R.id.saveBtn).performClick();
		// peekNextStartedActivity leaves the intent in place for the getNextStartedActivity below;
		// the save has finished once the screen starts the car list.
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(CarsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		// The user's first and only car on the server; its uuid is also the key of the local row,
		// so the app stored the car under the server's uuid.
		Map<String, Object> stored = backend.carsOf(EMAIL).get(0);
		assertEquals("7ABC123", stored.get("license"));
		assertEquals("PREMIUM", stored.get("fuelType"));
		Car local = SolroVik.getDatabaseHelper().getCarDao().queryForId((String) stored.get("uuid"));
		assertEquals("Civic", local.getModel());
		assertEquals(Car.FuelType.PREMIUM, local.getFuelType());
	}

	@Test
	public void refreshListsServerCarsNewestFirstAndEditSavesPlateAndFuel() throws Exception {
		signIn(EMAIL, "secret1");
		// Made on the server only, in the argument order colour, plate, make, model, year, the
		// string "false", fuel type, photo URL; the uuid it answers with is used to check the
		// edit.
		String uuid = run(new CreateCarRequest("Red", "OLD1", "Ford", "Focus", "2013", "false", Car.FuelType.REGULAR, null));
		run(new CreateCarRequest("Gray", "NEW9", "Toyota", "Prius", "2015", "false", Car.FuelType.REGULAR, null));
		CarsActivity cars = Robolectric.buildActivity(CarsActivity.class).setup().get();
		// Consumes the year picker intent, since creating cars on the server leaves the local
		// store empty.
		shadowOf(cars).getNextStartedActivity(); // no cars stored here yet: the year picker opened
		ListView list = (ListView) cars.findViewById(R.id.listView);
		// The list shows only locally stored cars, so it starts empty despite the two server cars.
		assertEquals(0, list.getAdapter().getCount());
		// Refresh fetches the server's cars; waitFor then lets the requests and the list update
		// finish.
		shadowOf(cars).clickMenuItem(R.id.refresh);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Newest first: the car created second is row 0, shown as "year - make" with the model as
		// the second line.
		assertEquals("2015 - Toyota", rowText(list, 0, android.R.id.text1));
		assertEquals("2013 - Ford", rowText(list, 1, android.R.id.text1));
		assertEquals("Focus", rowText(list, 1, android.R.id.text2));
		// Row 1 is the Ford whose uuid was kept above.
		shadowOf(list).performItemClick(1);
		CarDetailActivity detail = (CarDetailActivity) next(cars, CarDetailActivity.class);
		assertEquals("OLD1", text(detail, R.id.plateText));

		((TextView) detail.findViewById(R.id.plateText)).setText("NEW2");
		detail.findViewById(R.id.radioPremium).performClick();
		detail.findViewById(R.id.saveBtn).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(CarsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// The edit reaches the server record and the local row alike.
		assertEquals("NEW2", backend.car(uuid).get("license"));
		assertEquals("PREMIUM", backend.car(uuid).get("fuelType"));
		Car local = SolroVik.getDatabaseHelper().getCarDao().queryForId(uuid);
		assertEquals("NEW2", local.getLicense());
		assertEquals(Car.FuelType.PREMIUM, local.getFuelType());
	}

	@Test
	public void newDieselCarIsSavedBehindTheNotice() throws Exception {
		signIn(EMAIL, "secret1");
		// A new car whose pickers have all been answered, as the colour screen leaves it.
		CarDetailActivity detail = newCarDetail();
		((TextView) detail.findViewById(R.id.plateText)).setText("D1");
		detail.findViewById(R.id.radioDiesel).performClick();
		detail.findViewById(R.id.saveBtn).performClick();
		// The notice appears only after the save, so the car is already stored on the server and
		// locally while it shows.
		AlertDialog notice = alert();
		assertEquals("Unfortunately we do not offer diesel fuel at this time.", shadowOf(notice).getMessage());
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
		Map<String, Object> stored = backend.carsOf(EMAIL).get(0);
		assertEquals("DIESEL", stored.get("fuelType"));
		assertEquals("D1", SolroVik.getDatabaseHelper().getCarDao().queryForId((String) stored.get("uuid")).getLicense());
		// Only dismissing the notice moves on to the car list.
		click(notice, AlertDialog.BUTTON_POSITIVE);
		assertEquals(CarsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deleteRemovesCarFromServerAndList() throws Exception {
		signIn(EMAIL, "secret1");
		// A stored car means the list screen opens without starting the year picker.
		String uuid = storedCar();
		CarsActivity cars = Robolectric.buildActivity(CarsActivity.class).setup().get();
		assertEquals(null, shadowOf(cars).getNextStartedActivity());
		shadowOf((ListView) cars.findViewById(R.id.listView)).performItemClick(0);
		CarDetailActivity detail = (CarDetailActivity) next(cars, CarDetailActivity.class);
		detail.findViewById(R.id.deleteBtn).performClick();
		// Delete finishes the screen once done; the car is then gone both from the server and from
		// the local table.
		waitFor(detail::isFinishing);
		assertEquals(null, backend.car(uuid));
		assertEquals(0, SolroVik.getDatabaseHelper().getCarDao().countOf());
	}

	@Test
	public void pickedPhotoShowsAndIsUploadedWithTheCar() throws Exception {
		signIn(EMAIL, "secret1");
		String uuid = storedCar();
		// Opening with CAR_UUID_KEY shows an existing car instead of a new one.
		CarDetailActivity detail = Robolectric.buildActivity(CarDetailActivity.class,
				new Intent().putExtra(CarDetailActivity.CAR_UUID_KEY, uuid)).setup().get();
		// The image button first asks through a dialog; accepting it shows a list of choices whose
		// last item is "SELECT PHOTO".
		detail.findViewById(R.id.carImageBtn).performClick();
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		ShadowAlertDialog choice = shadowOf(alert());
		assertEquals("SELECT PHOTO", choice.getItems()[choice.getItems().length - 1]);
		choice.clickOnItem(choice.getItems().length - 1);
		// Choosing that item starts an ACTION_PICK intent, consumed here so it can be answered
		// below.
		Intent pick = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// the picker answers with a photo's Uri, as the host's gallery would
		File photo = new File(detail.getCacheDir(), "car.jpg");
		// A 400 by 300 bitmap written as JPEG at quality 90 gives the picker a real image file to
		// return.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Delivers the picker's answer to the screen's activity result handling with the file's
		// Uri as the data.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// A new photo counts as a change: it shows in the button, Save appears and Delete hides.
		assertNotNull(((ImageButton) detail.findViewById(R.id.carImageBtn)).getDrawable());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.saveBtn).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.deleteBtn).getVisibility());

		detail.findViewById(R.id.saveBtn).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		// The photo is uploaded on save; the server car and the local row both hold the same URL.
		String url = (String) backend.car(uuid).get("photoUrl");
		// The backend may answer with either loopback host name.
		assertTrue(url, url.startsWith("http://127.0.0.1:8080/rest/photos/") || url.startsWith("http://localhost:8080/rest/photos/"));
		assertEquals(url, SolroVik.getDatabaseHelper().getCarDao().queryForId(uuid).getPhotoUrl());
		// Fetching the URL shows the backend serves the uploaded bytes.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void storedPhotoShowsWhenTheCarIsOpenedFromTheList() throws Exception {
		signIn(EMAIL, "secret1");
		// Uploads a bitmap and answers with the photo's URL, which the car is then created with.
		String photoUrl = run(new CreatePhotoRequest(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		String uuid = run(new CreateCarRequest("Red", "ABC1", "Ford", "Focus", "2013", "false", Car.FuelType.REGULAR, photoUrl));
		// Stores the server car locally, so the list shows it.
		run(new ReadCarRequest(uuid));
		CarsActivity cars = Robolectric.buildActivity(CarsActivity.class).setup().get();
		shadowOf((ListView) cars.findViewById(R.id.listView)).performItemClick(0);
		CarDetailActivity detail = (CarDetailActivity) next(cars, CarDetailActivity.class);

		// the system's download service serves the request the app enqueued to its destination
		ShadowDownloadManager downloads = shadowOf((DownloadManager) SolroVik.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE));
		// The shadowed DownloadManager only records what is enqueued and fetches nothing; the test
		// reads the app's request and writes the file to its destination itself.
		waitFor(() -> downloads.getRequestCount() == 1);
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertEquals(photoUrl, request.getUri().toString());
		File destination = new File(request.getDestination().getPath());
		// The destination's directory may not exist yet.
		destination.getParentFile().mkdirs();
		try (InputStream in = new URL(photoUrl).openStream()) {
			Files.copy(in, destination.toPath());
		}
		ImageButton image = detail.findViewById(R.id.carImageBtn);
		// The image shows only once the app finds the downloaded file, hence the wait.
		waitFor(() -> image.getDrawable() != null);
	}

	@Test
	public void saveShowsOnlyForAChangeWithAPlateAndDeleteOnlyForAStoredCar() throws Exception {
		signIn(EMAIL, "secret1");
		CarDetailActivity detail = newCarDetail();
		// A new car without a plate shows neither button.
		assertButtons(detail, View.GONE, View.GONE);
		((TextView) detail.findViewById(R.id.plateText)).setText("P1");
		// Typing a plate shows Save; Delete stays hidden for a car that is not stored.
		assertButtons(detail, View.VISIBLE, View.GONE);

		// From here the checks run on a stored car with plate "ABC1" and regular fuel.
		String uuid = storedCar();
		detail = Robolectric.buildActivity(CarDetailActivity.class,
				new Intent().putExtra(CarDetailActivity.CAR_UUID_KEY, uuid)).setup().get();
		TextView plate = (TextView) detail.findViewById(R.id.plateText);
		// Unchanged, a stored car offers Delete and not Save.
		assertButtons(detail, View.GONE, View.VISIBLE);
		plate.setText("CHANGED");
		assertButtons(detail, View.VISIBLE, View.GONE);
		plate.setText("ABC1");
		// Typing the stored plate back counts as no change.
		assertButtons(detail, View.GONE, View.VISIBLE);
		detail.findViewById(R.id.radioPremium).performClick();
		// Changing the fuel alone is also a change.
		assertButtons(detail, View.VISIBLE, View.GONE);
		plate.setText("");
		// With the plate emptied Save hides again even though the fuel still differs.
		assertButtons(detail, View.GONE, View.VISIBLE);
	}

	@Test
	public void deletingACarGoneFromTheServerShowsNotFoundAndKeepsIt() throws Exception {
		signIn(EMAIL, "secret1");
		String uuid = storedCar();
		// The server now treats the car as another user's, so the delete request is refused.
		backend.car(uuid).put("userUuid", "another user"); // no longer the user's on the server
		CarDetailActivity detail = Robolectric.buildActivity(CarDetailActivity.class,
				new Intent().putExtra(CarDetailActivity.CAR_UUID_KEY, uuid)).setup().get();
		detail.findViewById(R.id.deleteBtn).performClick();
		assertEquals("Not Found", shadowOf(alert()).getMessage());
		// After the refusal the local row is kept.
		assertEquals(1, SolroVik.getDatabaseHelper().getCarDao().countOf());
	}

	// ---- helpers

	/** The dialog showing once requests are done (not the spinner). */
	static AlertDialog alert() {
		// ProgressDialog is an AlertDialog too, so the spinner shown during requests would pass
		// the other checks; the wait also covers no dialog yet and a dismissed one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog == false
				&& ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click posted to the main looper, such as the next dialog or a started
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The detail screen for a new car, as the colour screen opens it. */
	private static CarDetailActivity newCarDetail() {
		// Carries year, make, model and colour but no CAR_UUID_KEY, so the detail screen treats it
		// as a new car.
		return Robolectric.buildActivity(CarDetailActivity.class, new Intent()
				.putExtra(CarYearActivity.CAR_YEAR_KEY, "2015").putExtra(CarMakeActivity.CAR_MAKE_KEY, "Toyota")
				.putExtra(CarModelActivity.CAR_MODEL_KEY, "Prius").putExtra(CarColorActivity.CAR_COLOR_KEY, "Gray")).setup().get();
	}

	private static String rowText(ListView list, int position, int id) {
		// Passing null as the convert view makes the adapter build a fresh row to read.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static void assertButtons(Activity detail, int save, int delete) {
		assertEquals(save, detail.findViewById(R.id.saveBtn).getVisibility());
		assertEquals(delete, detail.findViewById(R.id.deleteBtn).getVisibility());
	}

	/** A car made on the server and stored locally, as the app reads it back after adding it. */
	private String storedCar() {
		// Same arguments as the refresh test's first car, so plate "ABC1" and regular fuel; the
		// read request is what stores it locally.
		String uuid = run(new CreateCarRequest("Red", "ABC1", "Ford", "Focus", "2013", "false", Car.FuelType.REGULAR, null));
		run(new ReadCarRequest(uuid));
		return uuid;
	}

	/** The screen the activity started, checked to be cls, built as the system would. */
	private static Activity next(Activity from, Class<? extends Activity> cls) {
		// getNextStartedActivity consumes the intent, so each call checks the next screen started,
		// and fails with a null intent if none was.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the screen's list to show text, then taps that row. */
	private static void pick(Activity activity, String text) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// findIndexOfItemContainingText answers -1 when no row contains the text, which the
		// assertion turns into a named failure.
		int row = shadowOf(list).findIndexOfItemContainingText(text);
		assertTrue(text + " listed", row >= 0);
		shadowOf(list).performItemClick(row);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
