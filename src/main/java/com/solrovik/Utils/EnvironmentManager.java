package com.solrovik.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.solrovik.SolroVik;

/**
 * Chooses between the production and the test environment. The server addresses and Stripe keys
 * are read from the application's meta-data in the manifest; the choice is kept in the
 * "environment" preferences so it survives a restart. Until it is toggled, the test build starts
 * in the test environment and any other build in production.
 */
public class EnvironmentManager {
    public static final String SERVER_KEY = "com.solrovik.server";
    public static final String TEST_SERVER_KEY = "com.solrovik.testServer";
    public static final String STRIPE_KEY = "com.solrovik.stripeKey";
    public static final String TEST_STRIPE_KEY = "com.solrovik.testStripeKey";
    private static final String PREFS_NAME = "environment";
    private static final String IS_TEST_KEY = "isTest";

    private static EnvironmentManager instance;

    public static synchronized EnvironmentManager getInstance() {
        if (instance == null) {
            instance = new EnvironmentManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return SolroVik.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String setting(String key) {
        try {
            Context context = SolroVik.getAppContext();
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isTest() {
        return prefs().getBoolean(IS_TEST_KEY, SolroVik.isTestApp());
    }

    public synchronized void toggle() {
        prefs().edit().putBoolean(IS_TEST_KEY, !isTest()).commit();
    }

    public String server() {
        return setting(isTest() ? TEST_SERVER_KEY : SERVER_KEY);
    }

    public String stripeKey() {
        return setting(isTest() ? TEST_STRIPE_KEY : STRIPE_KEY);
    }
}
