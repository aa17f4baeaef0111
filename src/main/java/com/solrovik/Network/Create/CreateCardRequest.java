/*
 * Posts a token and a redacted account string as a URL-encoded form to the cards path. The
 * constructor stores both values and turns retries off. loadDataFromNetwork builds the form, adds
 * the shared headers with form encoding and posts it.
 */
package com.solrovik.Network.Create;

import android.util.Log;

import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class CreateCardRequest extends
        SpringAndroidSpiceRequest<Void> {

    public static String CREATE_PATH = "/rest/users/cards";
    private String token;
    private String redactedAccount;


    public CreateCardRequest(String token, String redactedAccount) {
        super(Void.class);
        this.token = token;
        this.redactedAccount = redactedAccount;

        setRetryPolicy(null);
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        String server = EnvironmentManager.getInstance().server();
        String url = server + CREATE_PATH;

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("token", token);
        // Only these two fields are sent, and the log line below prints the method and URL but not
        // the form.
        map.add("redactedAccount", redactedAccount);

        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        HttpHeaders headers = SolroVik.getHttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        Log.i("SolroVik", HttpMethod.POST + " " + url);
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(map, headers);
        // The location from postForLocation is discarded and the method yields null, so a caller
        // learns only that no exception was thrown.
        restTemplate.postForLocation(url, requestEntity, String.class);
        return null;
    }


    public String createCacheKey() {
        // Requests with the same token share this cache key.
        return "createCard." + token;
    }
}
