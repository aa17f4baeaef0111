/*
 * Sends a changed Car, User or GasRequest to the server with a PUT and then writes the same object
 * into the local database. The constructor picks the REST path from the entity's runtime type and
 * appends its uuid. loadDataFromNetwork sends the whole entity as the request body with the shared
 * headers. Only after the PUT returns without an exception does it call createOrUpdate on the DAO
 * that matches the type.
 */
package com.solrovik.Network.Update;

import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.BaseEntity;
import com.solrovik.model.Car;
import com.solrovik.model.GasRequest;
import com.solrovik.model.User;
import com.j256.ormlite.dao.Dao;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class UpdateRequest extends SpringAndroidSpiceRequest<Void> {
    public static String USERS_UPDATE_PATH = "/rest/users/";
    public static String CARS_UPDATE_PATH = "/rest/cars/";
    public static String GAS_REQUESTS_UPDATE_PATH = "/rest/gasrequests/";

    private BaseEntity entity;
    private String url;

    public UpdateRequest(BaseEntity entity) {
        super(Void.class);
        this.entity = entity;

        url = EnvironmentManager.getInstance().server();

        // An entity of any other type gets no path, so its URL is the server base followed
        // directly by the uuid.
        if (entity instanceof Car) {
            url += CARS_UPDATE_PATH;
        } else if (entity instanceof User) {
            url += USERS_UPDATE_PATH;
        } else if (entity instanceof GasRequest) {
            url += GAS_REQUESTS_UPDATE_PATH;
        }

        // A null entity fails here with a NullPointerException, because the type checks above
        // simply fall through.
        url += this.entity.getUuid();
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        HttpHeaders headers = SolroVik.getHttpHeaders();
        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        // If the server call throws, the method exits before the local save below, so the database
        // keeps its old row.
        restTemplate.exchange(url, HttpMethod.PUT, new HttpEntity<Object>(entity, headers), Void.class);

        DatabaseHelper helper = SolroVik.getDatabaseHelper();

        // The same type order as in the constructor decides the DAO. An entity of another type is
        // sent but not saved locally.
        if (entity instanceof Car) {
            Car car = (Car) entity;
            Dao<Car, String> carDao = helper.getCarDao();
            carDao.createOrUpdate(car);
        } else if (entity instanceof User) {
            User user = (User) entity;
            Dao<User, String> userDao = helper.getUserDao();
            userDao.createOrUpdate(user);
        } else if (entity instanceof GasRequest) {
            GasRequest gasRequest = (GasRequest) entity;
            Dao<GasRequest, String> gasRequestDao = helper.getGasRequestDao();
            gasRequestDao.createOrUpdate(gasRequest);
        }
        return null;
    }

    public String createCacheKey() {
        return "update." + url;
    }
}
