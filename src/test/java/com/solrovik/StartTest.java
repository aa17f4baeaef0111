/*
 * Checks app startup and the opening-hours rule. The first test polls until the background load of
 * the car data has filled the Automobile table and the SpiceManager has started. Only then does it
 * build the splash and check the signed-out choices. The second test changes the application's
 * metadata flag before the splash is created, because the splash reads that flag when deciding
 * whether to show the environment switch. The third test builds time windows around the current
 * clock and checks `GasPrice.isOpen` and `Company.isOpen` against them.
 */
package com.solrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.solrovik.model.Company;
import com.solrovik.model.GasPrice;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app starts, and the opening-hours rule the map and request screens rest on. */
public class StartTest extends AppTest {

	@Test
	public void startLoadsCarDataBindsServiceAndOffersChoices() throws Exception {
		// the car data of res/raw/automobile is loaded into the Automobile table in the background
		waitFor(() -> autoCount() > 0);
		waitFor(() -> SolroVik.getSpiceManager().isStarted());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.loginBtn).getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.registerBtn).getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.facebookButton).getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.envSwitch).getVisibility());
	}

	private static long autoCount() {
		try {
			// Returns 0 while the query fails, for example before the table exists, so `waitFor`
			// keeps polling instead of failing.
			return SolroVik.getDatabaseHelper().getAutomobileDao().countOf();
		} catch (Exception e) {
			return 0;
		}
	}

	@Test
	public void productionBuildHidesEnvironmentSwitch() {
		// The metadata is changed in Robolectric's package info before the splash is built, so the
		// activity sees the production value.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.solrovik").applicationInfo.metaData
				.putBoolean(SolroVik.TEST_APP_KEY, false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(View.GONE, splash.findViewById(R.id.envSwitch).getVisibility());
	}

	@Test
	public void priceRecordIsOpenOnlyWhileActiveOnAnOpenDayWithinHours() {
		Calendar now = Calendar.getInstance();
		// `DAY_OF_WEEK` runs from 1 (Sunday) to 7. `otherDays` is a list that never contains
		// today: "2,3" on a Sunday and "1" on any other day.
		String today = String.valueOf(now.get(Calendar.DAY_OF_WEEK));
		String otherDays = today.equals("1") ? "2,3" : "1";
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		String before = hm.format(new Date(now.getTimeInMillis() - 3600000L));
		String after = hm.format(new Date(now.getTimeInMillis() + 3600000L));
		// Near midnight the window wraps, for example 23:30 gives before "23:30" minus one hour,
		// "22:30", and after "00:30". The text comparison then puts before after after, so the
		// range checks are skipped.
		boolean aroundMidnight = before.compareTo(after) > 0;

		GasPrice price = new GasPrice();
		price.setOpeningTime("00:00");
		// "24:00" is used as a closing time, so the check must accept it as the end of the day.
		price.setClosingTime("24:00");
		price.setDaysOpen("1,2,3,4,5,6,7");
		assertTrue(price.isOpen());
		price.setActive(false);
		assertEquals(false, price.isOpen());
		price.setActive(true);
		price.setDaysOpen(otherDays);
		assertEquals(false, price.isOpen());
		if (!aroundMidnight) {
			assertTrue(Company.isOpen(before, after, today));
			assertEquals(false, Company.isOpen(after, "24:00", today));
			assertEquals(false, Company.isOpen("00:00", before, today));
		}
		// A missing opening time counts as closed.
		assertEquals(false, Company.isOpen(null, "24:00", today));
	}
}
