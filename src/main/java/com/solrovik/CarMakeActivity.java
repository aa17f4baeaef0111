package com.solrovik;

/**
 * Shows each distinct make of the year chosen in CarYearActivity, from the local Automobile table.
 * Picking a make passes the year and the make on to CarModelActivity.
 */
public class CarMakeActivity extends AutomobileStepActivity {
    public static String CAR_MAKE_KEY = "carMakeKey";

    public CarMakeActivity() {
        super(R.layout.car_make, R.menu.car_make, "make", CAR_MAKE_KEY, CarModelActivity.class,
                new String[]{CarYearActivity.CAR_YEAR_KEY}, new String[]{"year"});
    }
}
