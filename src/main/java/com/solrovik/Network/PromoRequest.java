/*
 * Looks up promo codes for a code string and stores what comes back in the local database.
 * loadDataFromNetwork sends a GET with the code as a query parameter and reads the body as a
 * generic object. It pulls out the "PromoCode" entry, as either a list or a single object, and
 * saves every parsed code through the PromoCode DAO in one batch before returning the list.
 */
package com.solrovik.Network;

import com.solrovik.SolroVik;
import com.solrovik.Network.Holders.PromoList;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.PromoCode;
import com.j256.ormlite.dao.Dao;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.net.URI;
import java.net.URLEncoder;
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

public class PromoRequest extends
        SpringAndroidSpiceRequest<PromoList> {

    public static String PROMO_CODES_PATH = "/rest/promocodes";
    private String code;

    public PromoRequest(String code) {
        super(PromoList.class);
        this.code = code;
        setRetryPolicy(null);
    }

    @Override
    public PromoList loadDataFromNetwork() throws Exception {

        String server = EnvironmentManager.getInstance().server();
        // The code is URL-encoded as UTF-8 before it is appended, so "SAVE 10" is sent as
        // "code=SAVE+10".
        URI url = new URI(server + PROMO_CODES_PATH + "?code=" + URLEncoder.encode(code, "UTF-8"));

        HttpHeaders requestHeaders = SolroVik.getHttpHeaders();

        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.GET,
                new HttpEntity<Object>(requestHeaders), Object.class);

        Object promoCode = response.getBody();

        DatabaseHelper databaseHelper = SolroVik.getDatabaseHelper();
        final Dao<PromoCode, String> promoCodeDao = databaseHelper.getPromoCodeDao();
        PromoList promos = new PromoList();
        if (promoCode instanceof LinkedHashMap) {

            LinkedHashMap<String, Object> jsonMap = (LinkedHashMap<String, Object>) promoCode;
            Object promoCodeJson = jsonMap.get("PromoCode");
            if (null != promoCodeJson) {
                ObjectMapper mapper = new ObjectMapper();
                // An array converts straight into a PromoList. A single object converts to one
                // PromoCode, which is added to the empty list, so both shapes return a list.
                if (promoCodeJson instanceof ArrayList) {

                    promos = mapper.convertValue(promoCodeJson, new TypeReference<PromoList>() {
                    });

                } else {
                    PromoCode parsed = mapper.convertValue(promoCodeJson, PromoCode.class);
                    promos.add(parsed);
                }
            }
        }

        // If the body was not a map or had no "PromoCode" entry, the list is empty and the batch
        // saves nothing. Codes already stored are never removed.
        final List<PromoCode> promosToSave = promos;
        // createOrUpdate inserts new codes and overwrites stored ones with the same id, and
        // callBatchTasks runs the whole loop as one batch on the DAO.
        promoCodeDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (PromoCode promoCode : promosToSave) {
                    promoCodeDao.createOrUpdate(promoCode);
                }
                return null;
            }
        });

        return promos;
    }

    public String createCacheKey() {
        return "promoRequests." + code;
    }
}
