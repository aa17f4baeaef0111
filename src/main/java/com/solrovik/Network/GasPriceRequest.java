/*
 * Fetches the gas prices for one zip code from the current environment's server and saves each one
 * in the local ORMLite database before returning the list. The body is read as a plain Object, so
 * the reply's "GasPrice" field can be either a single object or an array; both shapes become a
 * GasPriceList. The same list is then written in one batch and returned to the RoboSpice listener.
 */
package com.solrovik.Network;

import com.solrovik.SolroVik;
import com.solrovik.Network.Holders.GasPriceList;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.GasPrice;
import com.j256.ormlite.dao.Dao;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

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

public class GasPriceRequest extends SpringAndroidSpiceRequest<GasPriceList> {

  public static String GAS_PRICE_PATH = "/rest/gasprices";

  private String zip;

  public GasPriceRequest(String zip){
    super(GasPriceList.class);
    this.zip = zip;
    setRetryPolicy(null);
  }

  @Override
  public GasPriceList loadDataFromNetwork() throws Exception{
    final String server = EnvironmentManager.getInstance().server();
    String url = server +GAS_PRICE_PATH + "?zip=" + zip;
    HttpHeaders headers = SolroVik.getHttpHeaders();
    RestTemplate restTemplate = getRestTemplate();
    restTemplate = CheckMessageConverters.setMessageConverters(restTemplate);
    // Reading into Object lets Jackson build maps and lists, so the reply's shape can be checked
    // before converting.
    ResponseEntity<Object> responseEntity = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity(headers), Object.class);
    Object obj = responseEntity.getBody();
    final DatabaseHelper databaseHelper = SolroVik.getDatabaseHelper();
    final Dao<GasPrice, String> gasPriceDao = databaseHelper.getGasPriceDao();

    GasPriceList gasPrices = new GasPriceList();

    // If the body is not a map, or has no "GasPrice" entry, the list stays empty: nothing is
    // stored and an empty list is returned.
    if(obj instanceof LinkedHashMap){
      Object gasPriceJson = ((LinkedHashMap) obj).get("GasPrice");
      if(gasPriceJson  != null){
        ObjectMapper mapper = new ObjectMapper();
        // An array converts as a whole; any other value is taken as one price, so a reply with a
        // single object still yields a list of one.
        if(gasPriceJson instanceof ArrayList) {
          gasPrices = mapper.convertValue(gasPriceJson, new TypeReference<GasPriceList>() {});
        }
        else{
          GasPrice gasPrice = mapper.convertValue(gasPriceJson, GasPrice.class);
          gasPrices.add(gasPrice);
        }
      }
    }
    final List<GasPrice> prices = gasPrices;
    // callBatchTasks runs all the createOrUpdate calls as one batch; createOrUpdate inserts a new
    // row or updates the row with the same id.
    gasPriceDao.callBatchTasks(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        for (GasPrice g : prices)
          gasPriceDao.createOrUpdate(g);
        return null;
      }
    });
    return gasPrices ;
  }

  public String createCacheKey() {
    // One cache entry per zip, for example "gasprices.12345".
    return "gasprices." + this.zip;
  }

}
