/*
 * Compresses a bitmap to JPEG and uploads it as the "file" part of a multipart form POST to the
 * photos path. It returns the Location URI the server sends back as a string, or null when the
 * reply has no Location. The bitmap is held from construction and is only compressed when the
 * request runs.
 */
package com.solrovik.Network.Create;

import android.graphics.Bitmap;
import android.util.Log;

import com.solrovik.SolroVik;
import com.solrovik.Utils.CheckMessageConverters;
import com.solrovik.Utils.EnvironmentManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class CreatePhotoRequest extends SpringAndroidSpiceRequest<String> {
	
	public static String CREATE_PATH 	= "/rest/photos";
	
	private Bitmap bitmap;
	
	public CreatePhotoRequest( Bitmap bitmap ) {
		super(String.class);
		this.bitmap = bitmap;
		// With a null retry policy, a failed upload is not sent again by the spice service.
		setRetryPolicy(null);
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		String url = EnvironmentManager.getInstance().server();
		url += CREATE_PATH;

		RestTemplate restTemplate = getRestTemplate();
		restTemplate = CheckMessageConverters.setMessageConverters(restTemplate);
		
		MultiValueMap<String, Object> parameters = new LinkedMultiValueMap<String, Object>();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 80 of 100 balances file size against detail, and the whole JPEG is held in
		// memory as a byte array before it is sent.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		byte[] data= stream.toByteArray();
	    parameters.add("file", data);
		HttpHeaders headers = SolroVik.getHttpHeaders();
		// The multipart content type makes the form converter write "file" as a binary part
		// instead of URL-encoding it.
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);		
		HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<MultiValueMap<String, Object>>(parameters, headers);
		Log.i("SolroVik", HttpMethod.POST + " " + url + " -> " + parameters.toString() );
		
		URI uri = restTemplate.postForLocation(url, entity, String.class);
		// postForLocation yields the response's Location header, and a reply without one becomes
		// null here.
		String uuid =( uri == null ? null : uri.toString() );
		Log.i("SolroVik", HttpMethod.POST + "(" + 200 + ") " + url + " -> " + uuid );

		return uuid;
	}

	public String createCacheKey() {
		// The key comes from this bitmap object's hashCode.
		return "createPhoto." + bitmap.hashCode();
	}
	
}
