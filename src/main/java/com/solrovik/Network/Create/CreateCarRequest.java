/*
 * Creates a car on the server by posting its fields as a URL-encoded form, and returns the uuid
 * the server assigns to it. The constructor captures the fields and turns the fuel type enum into
 * its name. RoboSpice then calls loadDataFromNetwork, which builds the form, posts it with the
 * shared headers and takes the uuid from the returned location. Retries are turned off, so a
 * failure is not sent again.
 */
package com.solrovik.Network.Create;

import android.util.Log;

import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.model.Car;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class CreateCarRequest extends
        SpringAndroidSpiceRequest<String> {

    public static String CREATE_PATH = "/rest/users/cars";
    private String color;
    private String license;
    private String make;
    private String model;
    private String year;
    private String favorite;
    private String fuelType;
    private String photoUrl;

    public CreateCarRequest(String color, String license, String make, String model,
                            String year, String favorite, Car.FuelType fuelType, String photoUrl) {
        super(String.class);
        this.color = color;
        this.license = license;
        this.make = make;
        this.model = model;
        this.year = year;
        this.favorite = favorite;
        // fuelType must be non-null because name() is called on it here, and the constant's name
        // is the value the form sends.
        this.fuelType = fuelType.name();
        this.photoUrl = photoUrl;
        setRetryPolicy(null);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        String server = EnvironmentManager.getInstance().server();
        String url = server + CREATE_PATH;

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("color", color);
        map.add("license", license);
        map.add("make", make);
        map.add("model", model);
        map.add("year", year);
        map.add("favorite", favorite);
        map.add("fuelType", fuelType);
        // photoUrl is optional: when it is null the field is left out of the form, not sent empty.
        if (photoUrl != null) {
            map.add("photoUrl", photoUrl);
        }


        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        HttpHeaders headers = SolroVik.getHttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        Log.i("SolroVik", HttpMethod.POST + " " + url + " -> " + map.toString());
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(map, headers);
        // postForLocation returns the response's Location header as a URI, and the response body
        // is not read.
        URI uri = restTemplate.postForLocation(url, requestEntity, String.class);
        // The new car's uuid is the last segment of the returned location.
        String uuid = uri.getPath().split("/")[uri.getPath().split("/").length - 1];

        // A location path of "/rest/users/cars/ab12" splits into "", "rest", "users", "cars",
        // "ab12", so "ab12" is returned.
        return uuid;
    }


    /**
     * The key uses only the license, so two create requests for the same license share one cache
     * key.
     */
    public String createCacheKey() {
        return "createCar." + license;
    }
}
