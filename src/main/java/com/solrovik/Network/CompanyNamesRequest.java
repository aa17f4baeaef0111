/*
 * Fetches the list of company names from the server picked by EnvironmentManager and returns the
 * body as a CompanyNameList. It is a RoboSpice request, so the spice manager runs
 * loadDataFromNetwork off the main thread and caches the result under createCacheKey.
 */
package com.solrovik.Network;

import com.solrovik.SolroVik;
import com.solrovik.Network.Holders.CompanyNameList;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class CompanyNamesRequest extends SpringAndroidSpiceRequest<CompanyNameList> {

  public static String COMPANY_NAMES_PATH = "/rest/companynames";

  public CompanyNamesRequest(){
    super(CompanyNameList.class);
    // A null retry policy means RoboSpice does not retry, so a failed call goes straight to the
    // listener.
    setRetryPolicy(null);
  }

  @Override
  public CompanyNameList loadDataFromNetwork() throws Exception{
    String server = EnvironmentManager.getInstance().server();
    String url = String.format(server +COMPANY_NAMES_PATH );
    HttpHeaders headers = SolroVik.getHttpHeaders();
    RestTemplate restTemplate = getRestTemplate();
    restTemplate = CheckMessageConverters.setMessageConverters(restTemplate);
    // A GET carrying the app's shared headers and no body.
    ResponseEntity<CompanyNameList> responseEntity = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity(headers), CompanyNameList.class);
    return responseEntity.getBody();

  }

  /**
   * The key is fixed, so every instance shares one cached entry.
   */
  public String createCacheKey() {
    return "companynames";
  }

}
