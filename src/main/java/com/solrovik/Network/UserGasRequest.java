/*
 * Fetches a user's gas requests, stores them locally and returns them. The URL is built once in
 * the constructor from the user's uuid and doubles as the cache key. loadDataFromNetwork sends a
 * GET, takes the "GasRequest" entry as a list or a single item, and upserts each item in one DAO
 * batch. Retries are disabled.
 */
package com.solrovik.Network;

import com.solrovik.SolroVik;
import com.solrovik.Network.Holders.RequestList;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.GasRequest;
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

public class UserGasRequest extends SpringAndroidSpiceRequest<RequestList> {

    public static String GAS_REQUESTS_PATH = "/rest/users/%s/gasrequests";
    private String url;

    public UserGasRequest(User user) {
        super(RequestList.class);
        String server = EnvironmentManager.getInstance().server();
        // With a uuid of "u7", the URL becomes the server string followed by
        // "/rest/users/u7/gasrequests".
        url = String.format(server + GAS_REQUESTS_PATH, user.getUuid());
        setRetryPolicy(null);
    }

    @Override
    public RequestList loadDataFromNetwork() throws Exception {

        HttpHeaders requestHeaders = SolroVik.getHttpHeaders();

        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.GET,
                new HttpEntity<Object>(requestHeaders), Object.class);

        Object gasRequest = response.getBody();

        DatabaseHelper databaseHelper = SolroVik.getDatabaseHelper();
        final Dao<GasRequest, String> gasRequestDao = databaseHelper.getGasRequestDao();

        RequestList gasRequests = new RequestList();
        // A body that is not a map, or a map without "GasRequest", yields an empty list rather
        // than an error.
        if (gasRequest instanceof LinkedHashMap) {

            LinkedHashMap<String, Object> jsonMap = (LinkedHashMap<String, Object>) gasRequest;
            Object gasRequestJson = jsonMap.get("GasRequest");
            if (null != gasRequestJson) {
                ObjectMapper mapper = new ObjectMapper();
                if (gasRequestJson instanceof ArrayList) {

                    // An array converts straight into a RequestList, and a single object is
                    // wrapped into a one-element list in the else branch.
                    gasRequests = mapper.convertValue(gasRequestJson, new TypeReference<RequestList>() {
                    });

                } else {
                    GasRequest foundGasRequest = mapper.convertValue(gasRequestJson, GasRequest.class);
                    gasRequests.add(foundGasRequest);
                }

            }
        }

        final List<GasRequest> requestsToSave = gasRequests;
        // Unlike the cars request, nothing is deleted first, so stored requests missing from this
        // response remain. Stored ones with the same id are overwritten by createOrUpdate.
        gasRequestDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (GasRequest gasRequest : requestsToSave) {

                    gasRequestDao.createOrUpdate(gasRequest);
                }
                return null;
            }
        });

        return gasRequests;
    }

    public String createCacheKey() {
        return url;
    }
}
