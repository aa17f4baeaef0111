/*
 * Fetches a user's cars and makes the local car table match the response. The URL is fixed in the
 * constructor from the user's uuid and also serves as the cache key. loadDataFromNetwork sends a
 * GET and takes the "Car" entry as a list or a single car. It then clears the car table, saves the
 * parsed cars in one batch and returns them.
 */
package com.solrovik.Network;

import com.solrovik.SolroVik;
import com.solrovik.Network.Holders.CarList;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.Car;
import com.solrovik.model.User;
import com.j256.ormlite.dao.Dao;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class UserCarsRequest extends SpringAndroidSpiceRequest<CarList> {

    public static String CARS_PATH = "/rest/users/%s/cars";
    private String url;

    public UserCarsRequest(User user) {
        super(CarList.class);
        String server = EnvironmentManager.getInstance().server();
        // The format is applied to the server string plus the path, so a uuid "u7" yields the
        // server string followed by "/rest/users/u7/cars". The server string is read once, here,
        // not on each load.
        url = String.format(server + CARS_PATH, user.getUuid());
        setRetryPolicy(null);
    }

    @Override
    public CarList loadDataFromNetwork() throws Exception {

        HttpHeaders requestHeaders = SolroVik.getHttpHeaders();

        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.GET,
                new HttpEntity<Object>(requestHeaders), Object.class);

        Object car = response.getBody();

        DatabaseHelper databaseHelper = SolroVik.getDatabaseHelper();
        final Dao<Car, String> carDao = databaseHelper.getCarDao();

        CarList cars = new CarList();
        if (car instanceof LinkedHashMap) {

            LinkedHashMap<String, Object> jsonMap = (LinkedHashMap<String, Object>) car;
            Object carJson = jsonMap.get("Car");
            if (null != carJson) {
                ObjectMapper mapper = new ObjectMapper();
                // A JSON array becomes a CarList directly, and a single object is wrapped into a
                // one-element list.
                if (carJson instanceof ArrayList) {

                    cars = mapper.convertValue(carJson, new TypeReference<CarList>() {
                    });
                } else {
                    Car foundCar = mapper.convertValue(carJson, Car.class);
                    cars.add(foundCar);
                }
            } else {
                jsonMap.toString(); // TODO: Handle Error Messages from server
            }
        }

        // Stored cars are replaced by the server's list.
        carDao.deleteBuilder().delete();
        // The delete runs even when the list is empty, so a response without a "Car" entry leaves
        // no cars stored. It also runs before the batch below, not inside it.
        final List<Car> carsToSave = cars;
        carDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Car car : carsToSave) {
                    carDao.createOrUpdate(car);
                }
                return null;
            }
        });
        return cars;
    }

    public String createCacheKey() {
        return url;
    }
}
