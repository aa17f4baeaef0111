/*
 * Fetches one car by uuid from the server, turns the reply into a Car and saves it in the local
 * database before returning it. The constructor fixes the URL once. loadDataFromNetwork sends a
 * GET with the app's shared headers, unwraps the "Car" entry of the reply and calls createOrUpdate
 * on the car DAO when a car was found. createCacheKey reuses the same URL, so requests for the
 * same uuid get the same key.
 */
package com.solrovik.Network.Read;

import com.solrovik.SolroVik;
import com.solrovik.Network.Holders.CarList;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.Car;
import com.j256.ormlite.dao.Dao;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class ReadCarRequest extends SpringAndroidSpiceRequest<Car> {
    public static String CARS_PATH = "/rest/cars/";
    private String url;

    public ReadCarRequest(String carUuid) {
        super(Car.class);
        // For a uuid abc the URL is the server base followed by /rest/cars/abc. The uuid is
        // appended as given, with no encoding.
        url = EnvironmentManager.getInstance().server() + CARS_PATH + carUuid;
        setRetryPolicy(null);
    }

    @Override
    public Car loadDataFromNetwork() throws Exception {
        HttpHeaders headers = SolroVik.getHttpHeaders();
        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<Object>(headers), Object.class);
        Object result = response.getBody();

        DatabaseHelper helper = SolroVik.getDatabaseHelper();
        Dao<Car, String> carDao = helper.getCarDao();

        Car car = null;

        // Only a map-shaped body is read. Any other body, or a map without a "Car" key, leaves car
        // null.
        if (result instanceof LinkedHashMap) {
            Object carResult = ((LinkedHashMap) result).get("Car");

            if (carResult != null) {
                ObjectMapper mapper = new ObjectMapper();
                // The "Car" value may be a list or a single object. For a list only the first
                // element is kept, and an empty list yields null.
                if (carResult instanceof ArrayList) {
                    CarList carList = mapper.convertValue(carResult, new TypeReference<CarList>() {
                    });
                    if (carList.size() > 0) {
                        car = carList.get(0);
                    }
                } else {
                    car = mapper.convertValue(carResult, Car.class);
                }
            }
        }

        // When nothing was parsed the database is left untouched and null is returned.
        if (car != null) {
            carDao.createOrUpdate(car);
        }
        return car;
    }

    public String createCacheKey() {
        return "getCar." + url;
    }
}
