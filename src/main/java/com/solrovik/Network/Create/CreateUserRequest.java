/*
 * Creates a user account by posting a URL-encoded form to the users path. It returns the new
 * user's id, taken from the last path segment of the Location URI in the reply. All inputs are
 * captured in the constructor, along with the device's short time zone name. They become form
 * fields only when the request runs.
 */
package com.solrovik.Network.Create;

import android.util.Log;

import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.net.URI;
import java.util.TimeZone;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class CreateUserRequest extends SpringAndroidSpiceRequest<String> {
	
	public static String CREATE_PATH 	= "/rest/users";
	
	private String email;
	private String socialId;
	private String firstname;
	private String lastname;
	private String password;
	private String phone;
	private String companyName;
	private String code;
	private String timezone;
	
	public CreateUserRequest(String email, String socialId, String firstname, String lastname,
			String password, String phone, String companyName, String code ) {
		super(String.class);
		this.email = email;
		this.socialId = socialId;
		this.firstname = firstname;
		this.lastname = lastname;
		this.password = password;
		this.phone = phone;
		this.companyName = companyName;
		this.code = code;
		TimeZone tz = TimeZone.getDefault();
		// This is the short, standard-time name of the default zone, for example "PST" on a device
		// set to America/Los_Angeles. It is read once, when the request is built, not when it
		// runs.
		timezone =  tz.getDisplayName(false, TimeZone.SHORT);
		setRetryPolicy(null);
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		String server = EnvironmentManager.getInstance().server();
		String url = server + CREATE_PATH;
		
		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		parameters.add("email", email);
		// socialId, code and companyName are sent only when non-null. The other fields are always
		// added.
		if( socialId != null )
			parameters.add("socialId", socialId);
		parameters.add("firstname", firstname);
		parameters.add("lastname", lastname);
		parameters.add("password", password);
		parameters.add("phonenumber", phone);
		if( code != null )
			parameters.add("code", code);
		if( companyName != null )
			parameters.add("companyName", companyName);
		parameters.add("timeZone", timezone);
		
		HttpHeaders headers = SolroVik.getHttpHeaders();
		headers.setContentType( MediaType.APPLICATION_FORM_URLENCODED );
		RestTemplate restTemplate = getRestTemplate();
		restTemplate = CheckMessageConverters.setMessageConverters(restTemplate);
		
		HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<MultiValueMap<String, String>>(parameters, headers);
		// parameters hold the password, so they are not logged
		Log.i("SolroVik", HttpMethod.POST + " " + url );
		
		// postForLocation returns the Location header, and the parsing below depends on it being
		// present.
		URI uri = restTemplate.postForLocation(url, entity, String.class);
		// split drops trailing empty strings, so both "/rest/users/42" and "/rest/users/42/" give
		// "42" as the last element.
		String[] split = uri.getPath().split("/");
		String uuid = split[split.length-1];
		Log.i("SolroVik", HttpMethod.POST + "(" + 200 + ") " + url + " -> " + uuid );

		return uuid;
	}

	public String createCacheKey() {
		// Sign-ups with the same email share a cache key.
		return "createUser." + email;
	}
	

}
