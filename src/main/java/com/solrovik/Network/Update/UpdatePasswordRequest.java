/*
 * Sends a new password to the server with a PUT as a URL-encoded form field named password. It
 * reuses the shared app headers with the content type switched to form encoding. Nothing is stored
 * locally and the request yields null.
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

public class UpdatePasswordRequest extends SpringAndroidSpiceRequest<Void> {
    public static String PASSWORD_UPDATE_PATH = "/rest/password";
    private String password;

    public UpdatePasswordRequest(String password) {
        super(Void.class);
        this.password = password;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        String url = EnvironmentManager.getInstance().server() + PASSWORD_UPDATE_PATH;

        MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
        formData.add("password", password);

        RestTemplate restTemplate = CheckMessageConverters.setMessageConverters(getRestTemplate());
        HttpHeaders headers = SolroVik.getHttpHeaders();
        // Form encoding is set on the headers from getHttpHeaders, so that formData is written as
        // a password=value body.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<MultiValueMap<String, String>>(formData, headers);
        // RestTemplate.put returns nothing, so any response body is ignored. An error status
        // surfaces as an exception from this call.
        restTemplate.put(url, entity);

        return null;
    }

    public String createCacheKey() {
        // The key is built from the password's hash, so the same password gives the same key. A
        // null password throws NullPointerException here.
        return "updatePassword." + password.hashCode();
    }
}
