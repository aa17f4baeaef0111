/*
 * Posts a promo code to the server as a URL-encoded form field named code. It uses the shared app
 * headers with the content type switched to form encoding. The reply is read as a String but
 * discarded, nothing is stored locally, and the request yields null.
 */
package com.solrovik.Network.Update;

import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class ApplyPromoRequest extends SpringAndroidSpiceRequest<Void> {
    public static String APPLY_PROMO_PATH = "/rest/users/applyPromoCode";

    private String code;

    public ApplyPromoRequest(String code) {
        super(Void.class);
        this.code = code;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        String url = EnvironmentManager.getInstance().server() + APPLY_PROMO_PATH;

        MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
        formData.add("code", code);

        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        HttpHeaders headers = SolroVik.getHttpHeaders();
        // Sets form encoding on the headers returned by getHttpHeaders, so that formData is
        // written as a code=value body instead of JSON.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<MultiValueMap<String, String>>(formData, headers);
        // An error status from the server is raised as an exception from here, before null is
        // returned.
        restTemplate.postForEntity(url, entity, String.class);

        return null;
    }

    public String createCacheKey() {
        // The key comes from the code's hash, so equal codes share a key. A null code throws
        // NullPointerException here.
        return "ApplyPromoRequest." + code.hashCode();
    }
}
