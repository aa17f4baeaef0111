/*
 * Creates a gas request on the server from a location, address details and a car uuid, then starts
 * a read of the new record. loadDataFromNetwork builds a URL-encoded form and posts it. It takes
 * the new uuid from the Location header, hands a ReadGasRequest for that uuid to the shared
 * SpiceManager and returns the uuid. Retries are disabled.
 */
package com.solrovik.Network.Create;

import android.util.Log;

import com.solrovik.SolroVik;
import com.solrovik.Network.Read.ReadGasRequest;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class CreateGasRequest extends
        SpringAndroidSpiceRequest<String> {

    public static String CREATE_PATH = "/rest/gasrequests";

    private Double latitude;
    private Double longitude;
    private String friendlyAddress;
    private String zip;
    private String notes;
    private String carUuid;
    private String city;
    private String neighborhood;
    private String county;
    private String state;
    private Double elevation;
    private Integer hours;

    public CreateGasRequest(Double latitude, Double longitude, String friendlyAddress, String zip,
                            String notes, String carUuid, String city, String state,
                            String county, String neighborhood, Double elevation, int hours) {
        super(String.class);
        this.latitude = latitude;
        this.longitude = longitude;
        this.friendlyAddress = friendlyAddress;
        this.zip = zip;
        this.notes = notes;
        this.carUuid = carUuid;
        this.city = city;
        this.neighborhood = neighborhood;
        this.county = county;
        this.state = state;
        this.elevation = elevation;
        this.hours = hours;

        setRetryPolicy(null);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        String server = EnvironmentManager.getInstance().server();
        String url = server + CREATE_PATH;

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("latitude",  latitude.toString());
        map.add("longitude",  longitude.toString());
        map.add("friendlyAddress",  friendlyAddress);
        map.add("zip",  zip);
        // notes, city, state, county, neighborhood and elevation are left out of the form when
        // null, while latitude, longitude, address, zip, car uuid and hours are always added.
        if (notes != null) {
            map.add("notes", notes);
        }
        map.add("carUuid",  carUuid);
        map.add("hours", hours.toString());
        if (city != null) {
            map.add("city", city);
        }
        if (state != null) {
            map.add("state", state);
        }
        if (county != null) {
            map.add("county", county);
        }
        if (neighborhood != null) {
            map.add("neighborhood", neighborhood);
        }
        if (elevation != null) {
            map.add("elevation", elevation.toString());
        }


        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        HttpHeaders headers = SolroVik.getHttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        Log.i("SolroVik", HttpMethod.POST + " " + url + " -> " + map.toString());
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(map, headers);
        ResponseEntity<String> rsp = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);

        // The new request's uuid is the last segment of the Location header.
        URI uri = rsp.getHeaders().getLocation();
        // A Location path of "/rest/gasrequests/9f3c" splits into "", "rest", "gasrequests",
        // "9f3c", giving "9f3c". String.split drops a trailing empty segment, so
        // "/rest/gasrequests/9f3c/" gives the same result.
        String uuid = uri.getPath().split("/")[uri.getPath().split("/").length - 1];

        ReadGasRequest readGasRequest = new ReadGasRequest(uuid);
        // ALWAYS_EXPIRED makes the SpiceManager skip any cached copy under that key and go to the
        // network. With a null listener nothing here receives the result, and this method returns
        // the uuid without waiting.
        SolroVik.getSpiceManager().execute(readGasRequest, readGasRequest.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, null);
        return uuid;
    }


    public String createCacheKey() {
        // Zip "12345" with car "c1" gives "createGasRequest.12345.c1", so two requests for the
        // same zip and car share a key.
        return "createGasRequest." + zip +"." + carUuid;
    }
}
