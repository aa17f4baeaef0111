/*
 * Deletes an entity on the server with a header-only DELETE to a URL built from its uuid. It then
 * removes the same entity from the local database if it is a Car. The URL is fixed in the
 * constructor, so a later change to the entity's uuid does not affect it.
 */
package com.solrovik.Network.Delete;

import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.BaseEntity;
import com.solrovik.model.Car;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class DeleteRequest extends SpringAndroidSpiceRequest<Void> {
	public static String CARS_DELETE_PATH = "/rest/cars/";
	
	private String url;
	private BaseEntity entity;
	
	public DeleteRequest( BaseEntity entity ) {
		super(Void.class);
		url = EnvironmentManager.getInstance().server();
		// Only a Car adds the cars path. Any other entity type gives the server address followed
		// directly by the uuid.
		if( entity instanceof Car ) {
			url += CARS_DELETE_PATH;
		}
		url += entity.getUuid();
		this.entity = entity;
		setRetryPolicy(null);
	}

	@Override
	public Void loadDataFromNetwork() throws Exception {
		HttpHeaders headers = SolroVik.getHttpHeaders();		
		RestTemplate restTemplate = getRestTemplate();
		restTemplate = CheckMessageConverters.setMessageConverters(restTemplate);
		
		HttpEntity<?> entity = new HttpEntity<Object>(headers);
		// If exchange throws, the local delete below is skipped and the row stays in the database.
		restTemplate.exchange(url, HttpMethod.DELETE, entity, Void.class);
		
		DatabaseHelper databaseHelper = SolroVik.getDatabaseHelper();
		if( this.entity instanceof Car ) {
			databaseHelper.getCarDao().delete((Car)this.entity);
		}
		
		return null;
	}

	public String createCacheKey() {
		// Deletes of the same entity share a key, because the key is the full URL.
		return "delete." + url;
	}
	

}
