/*
 * Logs the current user out. It posts an empty, header-only request to the server's logout path,
 * then clears the stored credentials and related keys from the obscured preferences and posts a
 * LOGOUT event on the shared event bus. Local data is cleared only after exchange returns, so if
 * the network call throws, the saved credentials stay.
 */
package com.solrovik.Network.Create;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solrovik.Events.Event;
import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.Date;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class CreateLogoutRequest extends SpringAndroidSpiceRequest<Void> {
	public static String LOGOUT_PATH = "/rest/logout";	
	
	private Context context;
	
	public CreateLogoutRequest( Context context ) {
		super(Void.class);
		this.context = context;
		// A null retry policy keeps the spice service from retrying a failed logout.
		setRetryPolicy(null);
	}

	@Override
	public Void loadDataFromNetwork() throws Exception {
		String server = EnvironmentManager.getInstance().server();
		String url = server + LOGOUT_PATH;
		
		RestTemplate restTemplate = getRestTemplate();
		restTemplate = CheckMessageConverters.setMessageConverters(restTemplate);
		
		HttpHeaders headers = SolroVik.getHttpHeaders();
		
		HttpEntity<?> entity = new HttpEntity<Object>(headers);
		Log.i("SolroVik", HttpMethod.POST + " " + url );
		
		ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
		
		Log.i("SolroVik", HttpMethod.POST + "(" + response.getStatusCode() + ") " + url + " -> " + response.getBody());
		
		// The five keys are removed through one editor and written with commit, which is
		// synchronous, so they are gone before the event below is posted.
		SharedPreferences.Editor editor = SolroVik.getObscuredSharedPreferences().edit();
		editor.remove(SolroVik.USER_KEY);
		editor.remove(SolroVik.PASSWORD_KEY);
		editor.remove(SolroVik.UUID_KEY);
		editor.remove(SolroVik.AUTH_KEY);
		editor.remove(SolroVik.HELP_KEY);
		editor.commit();
		
		SolroVik.getEventBus().post(new Event(Event.EventType.LOGOUT, context));
		
		return null;
	}

	public String createCacheKey() {
		// Date's text changes every second, so repeated logouts rarely share a cache key.
		return "logout." + new Date();
	}
	

}
