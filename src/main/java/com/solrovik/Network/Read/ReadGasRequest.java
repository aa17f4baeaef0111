/*
 * Loads one gas request by uuid from the server, converts the reply into a GasRequest and stores
 * it in the local database before returning it. The URL is fixed in the constructor.
 * loadDataFromNetwork issues a GET with the shared headers, takes the "GasRequest" entry of the
 * reply and saves a found object with createOrUpdate on the gas request DAO. createCacheKey
 * prefixes that URL, so requests for the same uuid share a key.
 */
package com.solrovik.Network.Read;

import com.solrovik.SolroVik;
import com.solrovik.Network.Holders.RequestList;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.GasRequest;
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

public class ReadGasRequest extends SpringAndroidSpiceRequest<GasRequest> {
    public static String GAS_REQUEST_PATH = "/rest/gasrequests/";
    private String url;

    public ReadGasRequest(String gasRequestUuid) {
        super(GasRequest.class);
        // For a uuid abc the URL is the server base followed by /rest/gasrequests/abc, with the
        // uuid appended unencoded.
        url = EnvironmentManager.getInstance().server() + GAS_REQUEST_PATH + gasRequestUuid;
        setRetryPolicy(null);
    }

    @Override
    public GasRequest loadDataFromNetwork() throws Exception {
        HttpHeaders headers = SolroVik.getHttpHeaders();
        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<Object>(headers), Object.class);
        Object result = response.getBody();

        DatabaseHelper helper = SolroVik.getDatabaseHelper();
        Dao<GasRequest, String> requestDao = helper.getGasRequestDao();

        GasRequest gasRequest = null;

        // Any body that is not a map, or a map without a "GasRequest" key, produces a null result
        // and no database write.
        if (result instanceof LinkedHashMap) {
            Object gasRequestResult = ((LinkedHashMap) result).get("GasRequest");

            if (gasRequestResult != null) {
                ObjectMapper mapper = new ObjectMapper();
                // The entry may be an array or one object. From an array only the first element is
                // used, and an empty array means null is returned.
                if (gasRequestResult instanceof ArrayList) {
                    RequestList requestList = mapper.convertValue(gasRequestResult, new TypeReference<RequestList>() {
                    });
                    if (requestList.size() > 0) {
                        gasRequest = requestList.get(0);
                    }
                } else {
                    gasRequest = mapper.convertValue(gasRequestResult, GasRequest.class);
                }
            }
        }

        // A parsed object is inserted, or the stored row with its id is replaced.
        if (gasRequest != null) {
            requestDao.createOrUpdate(gasRequest);
        }
        return gasRequest;
    }

    public String createCacheKey() {
        return "getGasRequest." + url;
    }

}
