/*
 * Tests for RequestsActivity and RequestDetailActivity against the backend fake. gasRequest
 * creates a car and a gas request through the same network requests the app uses, then waits for
 * the request to reach the local table. The tests then change it on the server with finishRequest,
 * or remove it locally, and check what the list and detail screens show. The list rereads the
 * local table on resume and fetches from the server when it is empty or when refresh is chosen.
 * The detail screen reads the local row and checks with the server before cancelling.
 */
package com.solrovik;

import static com.solrovik.CarsTest.alert;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.solrovik.Network.Create.CreateCarRequest;
import com.solrovik.Network.Create.CreateGasRequest;
import com.solrovik.Network.PhotoManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.BaseEntity;
import com.solrovik.model.Car;
import com.solrovik.model.GasRequest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The user's gas requests: list (fetched when empty, refresh), detail with totals, cancel. */
public class RequestsTest extends AppTest {

	private static final String EMAIL = "ann@example.com";

	@Test
	public void emptyListIsFetchedAndARequestOpens() throws Exception {
		signIn(EMAIL, "secret1");
		String uuid = gasRequest();
		// Emptying the local table makes the list screen fetch from the server.
		requests().deleteBuilder().delete(); // nothing stored on this device
		RequestsActivity activity = Robolectric.buildActivity(RequestsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() == 1);
		long updated = ((Number) backend.gasRequest(uuid).get("updatedMillisecondsGMT")).longValue();
		// text1 of a row is prettyDate of the server's update time in milliseconds; text2 is the
		// status.
		assertEquals(BaseEntity.prettyDate(updated), rowText(list, 0, android.R.id.text1));
		assertEquals("CREATED", rowText(list, 0, android.R.id.text2));

		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		RequestDetailActivity detail = Robolectric.buildActivity(RequestDetailActivity.class, intent).setup().get();
		// A request that is not finished is titled by its status.
		assertEquals("CREATED", detail.getTitle());
		assertEquals(backend.gasRequest(uuid).get("updated_date"), text(detail, R.id.dateInfo));
		assertEquals("1 Market St, San Francisco", text(detail, R.id.locationInfo));
		// Car info reads "year model - plate".
		assertEquals("2013 Focus - ABC1", text(detail, R.id.carInfo));
		assertEquals(View.GONE, detail.findViewById(R.id.totalView).getVisibility());
		// Cancel is offered only while the request is still CREATED.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.cancelButton).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.imageView).getVisibility());
	}

	@Test
	public void createdRequestIsCancelled() throws Exception {
		signIn(EMAIL, "secret1");
		String uuid = gasRequest();
		ActivityController<RequestsActivity> list = Robolectric.buildActivity(RequestsActivity.class).setup();
		Activity detail = detail(uuid);
		detail.findViewById(R.id.cancelButton).performClick();
		waitFor(() -> "CANCELLED".equals(detail.getTitle()));
		assertEquals(View.GONE, detail.findViewById(R.id.cancelButton).getVisibility());
		assertEquals("CANCELLED", backend.gasRequest(uuid).get("status"));
		assertEquals(GasRequest.RequestStatus.CANCELLED, requests().queryForId(uuid).getStatus());
		// back on the list, the row shows the new status
		list.pause().resume();
		assertEquals("CANCELLED", rowText((ListView) list.get().findViewById(R.id.listView), 0, android.R.id.text2));
	}

	@Test
	public void cancelOfARequestFinishedMeanwhileIsRefused() throws Exception {
		signIn(EMAIL, "secret1");
		String uuid = gasRequest();
		// The server marks the request FINISHED behind the app's back, so the local row still says
		// CREATED.
		backend.finishRequest(uuid, 10, 3.89, 5.0, 0, 0.035);
		Activity detail = detail(uuid);
		detail.findViewById(R.id.cancelButton).performClick();
		// The server refuses the cancel. The screen shows the refusal and keeps its local status.
		assertEquals("This request can no longer be changed.", shadowOf(alert()).getMessage());
		assertEquals("CREATED", detail.getTitle());
		assertEquals("FINISHED", backend.gasRequest(uuid).get("status"));
		assertEquals(GasRequest.RequestStatus.CREATED, requests().queryForId(uuid).getStatus());
	}

	@Test
	public void refreshedFinishedRequestsShowTotalsDiscountServiceChargeOrFree() throws Exception {
		signIn(EMAIL, "secret1");
		String paid = gasRequest();
		String free = gasRequest();
		RequestsActivity activity = Robolectric.buildActivity(RequestsActivity.class).setup().get();
		backend.finishRequest(paid, 10, 3.89, 5.0, 2.0, 0.035);
		// A discount of 50 exceeds the 43.90 subtotal, so this request becomes free.
		backend.finishRequest(free, 10, 3.89, 5.0, 50.0, 0.035);
		// Refresh refetches both requests from the server.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		waitFor(() -> "FINISHED".equals(rowText(list, 0, android.R.id.text2)) && "FINISHED".equals(rowText(list, 1, android.R.id.text2)));

		// the delivery side left a photo of the delivery
		File dir = PhotoManager.getManager().direct;
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, paid + ".jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Activity detail = detail(paid);
		assertEquals("TX000001", detail.getTitle());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.totalView).getVisibility());
		// 10 × 3.89 = 38.90, plus 5.00 is 43.90, less the 2.00 discount is 41.90; 3.5% of 41.90 is
		// 1.4665, shown as 1.47; 41.90 + 1.47 = 43.37.
		assertEquals("$43.37 including a $2.00 discount", text(detail, R.id.totalInfo));
		assertEquals("10.0gallons @$3.89/gallon + $5.00 + $1.47 service charge(3.5%)", text(detail, R.id.totalNoteInfo));
		assertEquals(View.GONE, detail.findViewById(R.id.cancelButton).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imageView).getVisibility());

		detail = detail(free);
		assertEquals("TX000002", detail.getTitle());
		// When the credit covers the whole bill, the service charge is left out of the note.
		assertEquals("FREE after applying your credit", text(detail, R.id.totalInfo));
		assertEquals("10.0gallons @$3.89/gallon + $5.00", text(detail, R.id.totalNoteInfo));
	}

	// ---- helpers

	/** A gas request for a new car of the user, put in as the request screen sends it (and stored here). */
	private String gasRequest() throws Exception {
		// The car is created on the server first, because the gas request refers to it by uuid.
		String car = run(new CreateCarRequest("Red", "ABC1", "Ford", "Focus", "2013", "false", Car.FuelType.REGULAR, null));
		String uuid = run(new CreateGasRequest(37.79, -122.39, "1 Market St, San Francisco", "94105", null, car,
				"San Francisco", "CA", null, null, null, 2));
		// Create returns before the request is stored locally, so the helper waits until the row
		// exists.
		waitFor(() -> {
			try {
				return requests().queryForId(uuid) != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return uuid;
	}

	private static Dao<GasRequest, String> requests() throws Exception {
		return SolroVik.getDatabaseHelper().getGasRequestDao();
	}

	private static Activity detail(String uuid) {
		return Robolectric.buildActivity(RequestDetailActivity.class,
				new Intent().putExtra(RequestDetailActivity.REQUEST_UUID_KEY, uuid)).setup().get();
	}

	private static String rowText(ListView list, int position, int id) {
		// getView with a null convertView builds a fresh row from the adapter's current data.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
