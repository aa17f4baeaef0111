package com.solrovik;

/**
 * Shows each distinct model of the chosen year and make, from the local Automobile table. Picking
 * a model passes the year, make and model on to CarColorActivity.
 */
public class CarModelActivity extends AutomobileStepActivity {
    public static String CAR_MODEL_KEY = "carModelKey";

    public CarModelActivity() {
        super(R.layout.car_model, R.menu.car_model, "model", CAR_MODEL_KEY, CarColorActivity.class,
                new String[]{CarYearActivity.CAR_YEAR_KEY, CarMakeActivity.CAR_MAKE_KEY}, new String[]{"year", "make"});
    }
}
