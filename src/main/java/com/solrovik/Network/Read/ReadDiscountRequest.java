/*
 * Fetches the discount of one user from the server, converts the reply into a Discount and saves
 * it locally before returning it. The constructor builds the URL from the user's uuid.
 * loadDataFromNetwork sends a GET with the shared headers, reads the "Discount" entry of the reply
 * and passes a found discount to createOrUpdate on the discount DAO. createCacheKey is derived
 * from that URL, so each user has one key.
 */
package com.solrovik.Network.Read;

import com.solrovik.SolroVik;
import com.solrovik.Network.Holders.DiscountList;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.Discount;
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

public class ReadDiscountRequest extends SpringAndroidSpiceRequest<Discount> {
    public static String DISCOUNT_PATH = "/rest/users/";
    private String url;

    public ReadDiscountRequest(String userUuid) {
        super(Discount.class);
        // For a user uuid abc the URL is the server base followed by /rest/users/abc/discount. It
        // is the users path with a fixed suffix.
        url = EnvironmentManager.getInstance().server() + DISCOUNT_PATH + userUuid + "/discount";
        setRetryPolicy(null);
    }

    @Override
    public Discount loadDataFromNetwork() throws Exception {
        HttpHeaders headers = SolroVik.getHttpHeaders();
        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<Object>(headers), Object.class);
        Object result = response.getBody();

        DatabaseHelper helper = SolroVik.getDatabaseHelper();
        Dao<Discount, String> discountDao = helper.getDiscountDao();

        Discount discount = null;

        // A body that is not a map, or a map lacking a "Discount" key, leaves discount null.
        if (result instanceof LinkedHashMap) {
            Object discountResult = ((LinkedHashMap) result).get("Discount");

            if (discountResult != null) {
                ObjectMapper mapper = new ObjectMapper();
                // The server may send either a list or a single object under "Discount". A list
                // contributes only its first element, and an empty list gives null.
                if (discountResult instanceof ArrayList) {
                    DiscountList discountList = mapper.convertValue(discountResult, new TypeReference<DiscountList>() {
                    });
                    if (discountList.size() > 0) {
                        discount = discountList.get(0);
                    }
                } else {
                    discount = mapper.convertValue(discountResult, Discount.class);
                }
            }
        }

        // Only a parsed discount is written. createOrUpdate inserts it or replaces the stored row
        // with the same id.
        if (discount != null) {
            discountDao.createOrUpdate(discount);

        }
        return discount;
    }

    public String createCacheKey() {
        return "getDiscount." + url;
    }

}
