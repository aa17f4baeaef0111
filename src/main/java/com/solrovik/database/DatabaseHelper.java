/*
 * Manages the app's SQLite database through ORMLite. The constructor points the open helper at
 * solrovik.db, its schema version and the generated table config. Android then calls onCreate on a
 * database with no tables, or onUpgrade when the stored version is lower; onUpgrade drops tables
 * and rebuilds them through onCreate. Callers get DAOs from two parallel sets of getters, one
 * throwing checked SQLException and one wrapping failures as runtime exceptions, and each getter
 * caches its DAO in a field. close shuts the connection and nulls all sixteen cached fields, so
 * later calls build the DAOs again.
 */
package com.solrovik.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrovik.R;
import com.solrovik.model.Automobile;
import com.solrovik.model.Car;
import com.solrovik.model.Company;
import com.solrovik.model.Discount;
import com.solrovik.model.GasPrice;
import com.solrovik.model.GasRequest;
import com.solrovik.model.PromoCode;
import com.solrovik.model.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens solrovik.db through ORMLite and hands out one cached DAO per model class. Both DAO kinds
 * are created on first request and cleared again on close.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper{

    // name of the database file for the application
    private static final String DATABASE_NAME = "solrovik.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 23;

    /**
     * Checked-exception DAOs, one per model. Each stays null until its getter first runs and goes
     * back to null after close, so the next getter call fetches it again.
     */
    private Dao<Automobile, String> automobileDao = null;
    private Dao<Car, String> carDao = null;
    private Dao<Company, String> companyDao = null;
    private Dao<GasPrice, String> gasPriceDao = null;
    private Dao<GasRequest, String> gasRequestDao = null;
    private Dao<User, String> userDao = null;
    private Dao<Discount, String> discountDao = null;
    private Dao<PromoCode, String> promoCodeDao = null;

    /**
     * Wrappers that rethrow SQLException as RuntimeException, so callers need no try/catch. They
     * are cached and cleared by the same rules as the fields above.
     */
    private RuntimeExceptionDao<Automobile, String> simpleAutomobileDao = null;
    private RuntimeExceptionDao<Car, String> simpleCarDao = null;
    private RuntimeExceptionDao<Company, String> simpleCompanyDao = null;
    private RuntimeExceptionDao<GasPrice, String> simpleGasPriceDao = null;
    private RuntimeExceptionDao<GasRequest, String> simpleGasRequestDao = null;
    private RuntimeExceptionDao<User, String> simpleUserDao = null;
    private RuntimeExceptionDao<Discount, String> simpleDiscountDao = null;
    private RuntimeExceptionDao<PromoCode, String> simplePromoCodeDao = null;

    /**
     * The raw ormlite_config resource is the file DatabaseConfigUtil writes, and ORMLite reads it
     * to build DAOs without scanning annotations at runtime. Regenerate it whenever an entity's
     * persisted fields change. Raising DATABASE_VERSION above the value stored in an installed
     * database makes Android run onUpgrade on the next open.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION,  R.raw.ormlite_config);
    }

    /**
     * Runs when the database is first created and again at the end of onUpgrade. Because it uses
     * createTableIfNotExists, the second call skips any table that survived the drops.
     */
    @Override
    public void onCreate(SQLiteDatabase db,
                         ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            TableUtils.createTableIfNotExists(connectionSource, Automobile.class);
            TableUtils.createTableIfNotExists(connectionSource, Car.class);
            TableUtils.createTableIfNotExists(connectionSource, Company.class);
            TableUtils.createTableIfNotExists(connectionSource, GasPrice.class);
            TableUtils.createTableIfNotExists(connectionSource, GasRequest.class);
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, Discount.class);
            TableUtils.createTableIfNotExists(connectionSource, PromoCode.class);
            

        } catch (SQLException e) {
            // onCreate cannot declare SQLException, so the failure is logged and rethrown
            // unchecked, and opening the database fails with it.
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * oldVersion and newVersion are not consulted. Every upgrade, whatever its size, discards the
     * rows of the dropped tables and recreates them empty. The true flag makes dropTable ignore
     * errors, so a table that does not exist does not stop the upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db,
                          ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // Automobile is not in this list, so its table and rows remain, and onCreate's
            // createTableIfNotExists leaves that table as it is.
            TableUtils.dropTable(connectionSource, Car.class, true);
            TableUtils.dropTable(connectionSource, Company.class, true);
            TableUtils.dropTable(connectionSource, GasPrice.class, true);
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, GasRequest.class, true);
            TableUtils.dropTable(connectionSource, Discount.class, true);
            TableUtils.dropTable(connectionSource, PromoCode.class, true);
            
            // after we drop the old databases, we create the new ones
            onCreate(db, connectionSource);
            
        } catch (SQLException e) {
            // Only SQLExceptions from the drops arrive here. onCreate converts its own failures,
            // so those pass through as RuntimeException.
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the Database Access Object (DAO) for the Automobile class. It will
     * create it or just give the cached value.
     */

    public Dao<Automobile, String> getAutomobileDao() throws SQLException {
        if (automobileDao == null) {
            automobileDao = getDao(Automobile.class);
        }
        return automobileDao;
    }

    /**
     * Same lazy pattern as getAutomobileDao: the first call asks the base helper's getDao, and
     * later calls return the cached field until close resets it.
     */
    public Dao<Car, String> getCarDao() throws SQLException {
        if (carDao == null) {
        	carDao = getDao(Car.class);
        }
        return carDao;
    }

    public Dao<Company, String> getCompanyDao() throws SQLException {
        if (companyDao == null) {
        	companyDao = getDao(Company.class);
        }
        return companyDao;
    }

    public Dao<GasPrice, String> getGasPriceDao() throws SQLException {
        if (gasPriceDao == null) {
        	gasPriceDao = getDao(GasPrice.class);
        }
        return gasPriceDao;
    }

    public Dao<GasRequest, String> getGasRequestDao() throws SQLException {
        if (gasRequestDao == null) {
        	gasRequestDao = getDao(GasRequest.class);
        }
        return gasRequestDao;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        if (userDao == null) {
        	userDao = getDao(User.class);
        }
        return userDao;
    }

    public Dao<Discount, String> getDiscountDao() throws SQLException {
        if (discountDao == null) {
        	discountDao = getDao(Discount.class);
        }
        return discountDao;
    }
    /**
     * Same lazy pattern for PromoCode; its table is created in onCreate and dropped in onUpgrade
     * like the others.
     */
    public Dao<PromoCode, String> getPromoCodeDao() throws SQLException {
        if (promoCodeDao == null) {
        	promoCodeDao = getDao(PromoCode.class);
        }
        return promoCodeDao;
    }

    /**
     * Runtime-exception counterpart of getAutomobileDao. getRuntimeExceptionDao wraps a DAO so SQL
     * failures surface as RuntimeException, and this wrapper is a separate object from the one
     * cached in automobileDao.
     */
    public RuntimeExceptionDao<Automobile, String> getSimpleAutomobileDao() {
        if (simpleAutomobileDao == null) {
          simpleAutomobileDao = getRuntimeExceptionDao(Automobile.class);
        }
         return simpleAutomobileDao;
    }

    public RuntimeExceptionDao<Car, String> getSimpleCarDao() {
        if (simpleCarDao == null) {
          simpleCarDao = getRuntimeExceptionDao(Car.class);
        }
         return simpleCarDao;
    }

    public RuntimeExceptionDao<Company, String> getSimpleCompanyDao() {
        if (simpleCompanyDao == null) {
          simpleCompanyDao = getRuntimeExceptionDao(Company.class);
        }
         return simpleCompanyDao;
    }

    public RuntimeExceptionDao<GasPrice, String> getSimpleGasPriceDao() {
        if (simpleGasPriceDao == null) {
          simpleGasPriceDao = getRuntimeExceptionDao(GasPrice.class);
        }
         return simpleGasPriceDao;
    }

    public RuntimeExceptionDao<GasRequest, String> getSimpleGasRequestDao() {
        if (simpleGasRequestDao == null) {
          simpleGasRequestDao = getRuntimeExceptionDao(GasRequest.class);
        }
         return simpleGasRequestDao;
    }

    public RuntimeExceptionDao<User, String> getSimpleUserDao() {
        if (simpleUserDao == null) {
          simpleUserDao = getRuntimeExceptionDao(User.class);
        }
         return simpleUserDao;
    }

    public RuntimeExceptionDao<Discount, String> getSimpleDiscountDao() {
        if (simpleDiscountDao == null) {
          simpleDiscountDao = getRuntimeExceptionDao(Discount.class);
        }
         return simpleDiscountDao;
    }

    /**
     * Same wrapper pattern for PromoCode, cleared by close like the rest.
     */
    public RuntimeExceptionDao<PromoCode, String> getSimplePromoCodeDao() {
        if (simplePromoCodeDao == null) {
          simplePromoCodeDao = getRuntimeExceptionDao(PromoCode.class);
        }
         return simplePromoCodeDao;
    }
    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        // The connection source is closed first. Nulling the fields afterwards means no getter
        // returns a DAO bound to the closed source; the next call fetches a fresh one.
        super.close();
        automobileDao = null;
        carDao = null;
        companyDao = null;
        gasPriceDao = null;
        gasRequestDao = null;
        userDao = null;
        discountDao = null;
        promoCodeDao = null;
        
        simpleAutomobileDao = null;
        
        simpleCarDao = null;
        simpleCompanyDao = null;
        simpleGasPriceDao = null;
        simpleGasRequestDao = null;
        simpleUserDao = null;
        simpleDiscountDao = null;
        simplePromoCodeDao = null;
    }
}
