/*
 * Posts an email address as a URL-encoded form to the forgot path. loadDataFromNetwork logs the
 * form, posts it with exchange, logs the returned status and body, and yields null. Retries are
 * disabled in the constructor.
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
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class CreateForgotRequest extends
        SpringAndroidSpiceRequest<Void> {

    public static String FORGOT_PATH = "/rest/forgot";
    private String email;

    public CreateForgotRequest(String email) {
        super(Void.class);
        this.email = email;
        // With a null retry policy, RoboSpice reports a failed post once and does not send it
        // again.
        setRetryPolicy(null);
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        String server = EnvironmentManager.getInstance().server();
        String url = server + FORGOT_PATH;

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("email", email);

        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        HttpHeaders headers = SolroVik.getHttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(map,
                headers);
        Log.i("SolroVik", HttpMethod.POST + " " + url + " -> " + map.toString());
        // The response is kept only for the log on the next line, so its status and body never
        // reach the caller.
        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);

        Log.i("SolroVik", HttpMethod.POST + "(" + response.getStatusCode() + ") " + url + " -> " + response.getBody());
        return null;
    }


    public String createCacheKey() {
        // The key is the email prefixed with "forgot.", so repeated requests for one address share
        // it.
        return "forgot." + email;
    }
}
