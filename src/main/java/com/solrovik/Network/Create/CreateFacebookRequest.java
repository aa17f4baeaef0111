/*
 * Sends a token to the Facebook path as a URL-encoded form POST and hands back the HTTP status of
 * the response. The constructor keeps the token and turns retries off. loadDataFromNetwork builds
 * the form, the headers and the template, then uses exchange so that both the status and the body
 * are available.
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
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class CreateFacebookRequest extends SpringAndroidSpiceRequest<HttpStatus> {

    public static final String CREATE_FACEBOOK_PATH = "/rest/facebook";
    private String token;

    public CreateFacebookRequest(String token) {
        super(HttpStatus.class);
        this.token = token;
        setRetryPolicy(null);
    }

    @Override
    public HttpStatus loadDataFromNetwork() throws Exception {

        String server = EnvironmentManager.getInstance().server();
        String url = server + CREATE_FACEBOOK_PATH;

        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("token", token);

        // Setting the content type to form encoding makes the map be written as form fields.
        final HttpHeaders requestHeaders = SolroVik.getHttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(map,
                requestHeaders);
        Log.i("SolroVik", HttpMethod.POST + " " + url);
        // Unlike postForLocation, exchange returns the whole ResponseEntity, which is why the
        // status and body can be logged and the status returned.
        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);

        Log.i("SolroVik", HttpMethod.POST + "(" + response.getStatusCode() + ") " + url + " -> " + response.getBody());
        // The body is read as a String only for the log line, and callers receive just the status.
        return response.getStatusCode();
    }


    public String createCacheKey() {
        return "createFacebookRequest." + token;
    }
}
