/*
 * Logs in by POSTing to the login path with headers built from the email and password, reads the
 * session uuid from the reply's headers, and records the credentials and uuid through
 * SolroVik.setAuthenticated. The uuid is also the result handed to the RoboSpice listener.
 */
package com.solrovik.Network;

import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class LoginRequest extends SpringAndroidSpiceRequest<String> {

  public static String LOGIN_PATH = "/rest/login";
  private String email;
  private String password;


  public LoginRequest(String email, String password) {
    super(String.class);
    this.email = email;
    this.password = password;
    // A null policy turns off RoboSpice retries, so a rejected login is reported once.
    setRetryPolicy(null);
  }


  @Override
  public String loadDataFromNetwork() throws Exception{
    String server = EnvironmentManager.getInstance().server();
    String url = String.format(server + LOGIN_PATH);
    // The credentials travel in the headers; the request body is empty.
    HttpHeaders headers = SolroVik.getHttpHeaders(email, password);
    RestTemplate restTemplate = getRestTemplate();
    restTemplate = CheckMessageConverters.setMessageConverters(restTemplate);
    ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, new HttpEntity(headers), String.class);
    HttpHeaders responseHeaders = responseEntity.getHeaders();
    // getFirst keeps only the first value and matches the name in any case. If the header is
    // missing this is null, and null is still stored and returned.
    String uuid = responseHeaders.getFirst("uuid");
    // The session is recorded here, before the result reaches the listener, so a listener that
    // runs later sees it already stored.
    SolroVik.setAuthenticated(email, password, uuid);
    return uuid;
  }

  public String createCacheKey() {
    // The key holds the email, so different accounts get separate cache entries.
    return "login." + this.email;
  }
}
