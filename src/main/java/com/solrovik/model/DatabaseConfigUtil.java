/*
 * Run off the device: main writes ORMLite's table config for the listed model classes into the
 * app's raw resources. DatabaseHelper's constructor loads that file as R.raw.ormlite_config.
 */
package com.solrovik.model;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Only the classes named here get entries in the generated file. Rerun main after changing any
     * of their persisted fields.
     */
    private static final Class<?>[] classes = new Class[]  {
        com.solrovik.model.Automobile.class,
        com.solrovik.model.Car.class,
        com.solrovik.model.Company.class,
        com.solrovik.model.GasRequest.class,
        com.solrovik.model.GasPrice.class,
        com.solrovik.model.User.class,
        com.solrovik.model.Discount.class
    };

    public static void main(String[] args) throws Exception{
        writeConfigFile(new File("/Users/developer/MyProjects/FuelMeAndroid/SolroVik/src/main/res/raw/ormlite_config.txt"), classes);
    }

}
