/*
 * Registers this device's push token with the server. It sends the token value, the environment
 * and the GOOGLE type, plus a device id, as a URL-encoded form POST to the tokens path. The device
 * id is the Parse installation id when one is available, otherwise the Android ANDROID_ID. Once
 * exchange returns a response, the token value is stored under LAST_TOKEN_UPDATED in the obscured
 * preferences as the last token sent.
 */
package com.solrovik.Network.Create;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.parse.ParseInstallation;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class CreateTokenRequest extends SpringAndroidSpiceRequest<Void> {
	
	public static final String CREATE_PATH = "/rest/tokens";
	
	public static final String TOKEN_TYPE 	= "GOOGLE";
	public static final String TOKEN_PROD_ENV = "PROD";
	public static final String TOKEN_DEV_ENV = "DEV";
	
	private String value;
	private String environment;
	
	public CreateTokenRequest( String deviceToken ) {
		super(Void.class);
		this.value = deviceToken;
		// This constructor always sets the environment to PROD; TOKEN_DEV_ENV is not used in this
		// class.
		this.environment = TOKEN_PROD_ENV;
		setRetryPolicy(null);
	}

	@Override
	public Void loadDataFromNetwork() throws Exception {
		String server = EnvironmentManager.getInstance().server();
		String url = server + CREATE_PATH;
		
		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		parameters.add("value", this.value);
		parameters.add("environment", this.environment);
		parameters.add("type", TOKEN_TYPE);
		
		// ANDROID_ID is read first so it can act as the fallback id.
		String idUnico = Settings.Secure.getString(SolroVik.getAppContext().getContentResolver(), 
                Settings.Secure.ANDROID_ID);  
		String id = idUnico;
		// The id starts as ANDROID_ID. It is replaced by the Parse installation id when a current
		// installation exists, and restored to ANDROID_ID if that id is null. So deviceId is null
		// only when both ids are null.
		if(ParseInstallation.getCurrentInstallation() != null)
				id = ParseInstallation.getCurrentInstallation().getInstallationId(); 
		if( id == null) id = idUnico;
		
		parameters.add("deviceId", id);
		
		HttpHeaders headers = SolroVik.getHttpHeaders();
		headers.setContentType( MediaType.APPLICATION_FORM_URLENCODED );
		RestTemplate restTemplate = getRestTemplate();
		restTemplate = CheckMessageConverters.setMessageConverters(restTemplate);
		
		HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<MultiValueMap<String, String>>(parameters, headers);
		
		ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
		
		// This is reached only when exchange returned without throwing, so the value is recorded
		// only after the POST has gone through.
		if( response != null ) {
			SharedPreferences.Editor editor = 	SolroVik.getObscuredSharedPreferences().edit();
			editor.putString(SolroVik.LAST_TOKEN_UPDATED, this.value);
			editor.commit();
		}
		
		return null;
	}

	public String createCacheKey() {
		// Requests for the same token value share one cache key.
		return "createToken." + value;
	}
	

}
