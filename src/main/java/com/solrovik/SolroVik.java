/*
 * Android application object that starts shared services once per process and hands them out
 * through static getters: the local database helper, a background request manager, an event bus,
 * the location manager and chosen provider, and a preferences store that holds login credentials.
 * onCreate must run before any getter is used, because every static getter returns a field that
 * onCreate assigns, and getAppContext needs mInstance. Login state is kept in the preferences
 * store under the *_KEY names; getAuthenticated and the HTTP header helpers read it from there.
 * The instance registers itself on the bus and reacts to login, environment-change and logout
 * events by sending requests, re-running push setup or wiping stored credentials and tables. The
 * bundled automobile list is copied into the database by a background task at startup.
 */
package com.solrovik;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.solrovik.Events.Event;
import com.solrovik.Network.Create.CreateLogoutRequest;
import com.solrovik.Network.Create.CreateTokenRequest;
import com.solrovik.Network.PromoRequest;
import com.solrovik.Network.UserCarsRequest;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.Automobile;
import com.solrovik.model.User;
import com.solrovik.service.FuelMeSpiceService;
import com.solrovik.service.ObscuredSharedPreferences;
import com.j256.ormlite.dao.Dao;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class SolroVik extends Application {
	public final static String TAG = "SolroVik";
	public static final String PASSWORD_KEY = "FuelMePassword";
	public static final String USER_KEY = "FuelMeUser";
	public static final String UUID_KEY = "FuelMeUuid";
	public static final String AUTH_KEY = "FuelMeAuthenticated";
	/**
	 * Holds the name of the automobile data set last copied into the database; setupAutos compares
	 * it with its own file name to decide whether to reload.
	 */
	public static final String AUTO_FILE_KEY = "AutoKey";
	public static final String HELP_KEY = "HelpKey";
	/**
	 * saveToken compares the current device token with the value under this key and sends a
	 * request only when they differ.
	 */
	public static final String LAST_TOKEN_UPDATED = "LAST_TOKEN_UPDATED";
	/**
	 * Manifest meta-data key that isTestApp reads as a boolean.
	 */
	public static final String TEST_APP_KEY="com.solrovik.isTest";
	
    /**
     * Created when the class loads, started in onCreate and stopped in onTerminate; every request
     * in this class is executed through it.
     */
    protected static SpiceManager spiceManager = new SpiceManager( FuelMeSpiceService.class );
    public static SolroVik mInstance = null;
    
    private static ObscuredSharedPreferences osp;
    /**
     * Set true at the end of setupAutos whether or not loading succeeded.
     */
    private static boolean autosLoaded = false;
    private static FuelLocationListener locationListener;
    private static LocationManager locationManager;
    private static String locationProvider;
    private static Bus eventBus;
    /**
     * Cached user; getCurrentUser fills it from the database on first use, and setCurrentUser
     * replaces it.
     */
    private static User currentUser;
    private static String versionName;
    
    private Typeface normalFont, boldFont;
    private static DatabaseHelper helper;
    
    //---------------------
    // DATABASE
    
    public static DatabaseHelper getDatabaseHelper() {
        return helper;
    }
    
    public static boolean areAutosLoaded(){
    	return autosLoaded;
    }
    
    public static SolroVik instance(){
    	return mInstance;
    }

	public static LocationManager getLocationManager() {
		return locationManager;
	}

	public static String getLocationProvider() {
		return locationProvider;
	}

	public static Bus getEventBus() {
		return eventBus;
	}

	public static String getVersionName() {
		return versionName;
	}

	public static SpiceManager getSpiceManager() {
		return spiceManager;
	}

    /**
     * Depends on mInstance, which is null until onCreate runs, so a call made earlier throws
     * NullPointerException.
     */
    public static Context getAppContext(){
    	return SolroVik.instance().getApplicationContext();
    }
    
	/**
	 * Uses the stored credentials; if either one is missing, the headers carry no Authorization.
	 */
	public static HttpHeaders getHttpHeaders() {
		return getHttpHeaders( getUserName(), getPassword() );
	}

    /**
     * Basic authentication is added only when both values are non-null, while the Accept types
     * (JSON, HTML) and the JSON content type are set on every call.
     */
    public static HttpHeaders getHttpHeaders( final String username, final String password ) {
        HttpHeaders requestHeaders = new HttpHeaders();
        if ( username != null && password != null ) {
            HttpAuthentication authHeader = new HttpBasicAuthentication( username, password );
            requestHeaders.setAuthorization( authHeader );
        }
        List<MediaType> mediaTypes = new ArrayList<MediaType>();
        mediaTypes.add( MediaType.APPLICATION_JSON );
        mediaTypes.add( MediaType.TEXT_HTML );
        requestHeaders.setAccept( mediaTypes );
        requestHeaders.setContentType( MediaType.APPLICATION_JSON );
        return requestHeaders;
    }
	
	public static ObscuredSharedPreferences getObscuredSharedPreferences(){
        return osp;
	}
	
    /**
     * Reloads only when the stored data set name differs from automobileFileName or the table is
     * empty; with a matching name and rows present, nothing is read.
     */
    private static void setupAutos(){
    	Date start = new Date();
    	final List< Automobile > autos = new ArrayList< Automobile >();
    	InputStream inputStream = null; 
    	String automobileFileName = "automobile2";
    	
    	try {
    		boolean load = true;

    		final Dao< Automobile, String > autoDao = helper.getAutomobileDao();
			String automobileVersion = getObscuredSharedPreferences().getString( AUTO_FILE_KEY, "" ); 
			if ( automobileVersion.equals( automobileFileName ) && autoDao.countOf() > 0 ) {
				load = false;
			} 			
			if ( load ) {
				// Load the car data
				autoDao.deleteBuilder().delete();
				inputStream = getAppContext().getResources().openRawResource( R.raw.automobile );
				int sizeOfJSONFile = inputStream.available();
				byte[] bytes = new byte[sizeOfJSONFile];
				inputStream.read( bytes );
				inputStream.close();

				// Every element needs string fields year, make and model; a missing one throws
				// into the catch below after the table was already cleared, and since the name is
				// not stored, the next start tries again.
				JSONArray json = new JSONArray( new String( bytes, "UTF-8" ) );
				for ( int c = 0; c < json.length(); c++ ){
					JSONObject jsonObject = json.getJSONObject( c );
					Automobile automobile = new Automobile();
					automobile.year = jsonObject.getString( "year" );
					automobile.make = jsonObject.getString( "make" );
					automobile.model = jsonObject.getString( "model" );
					autos.add( automobile );
				}
				// Inserts all rows in one batch rather than as separate writes.
				autoDao.callBatchTasks( new Callable< Void >() {
					@Override
					public Void call() throws Exception {
						for (Automobile automobile : autos) {
							autoDao.create( automobile );        
						}
						return null;
					}
				});
				// The data set name is written only after every insert succeeded, so a failed load
				// is retried on the next start.
				SharedPreferences.Editor editor = getObscuredSharedPreferences().edit(); 
				editor.putString( AUTO_FILE_KEY, automobileFileName );
				editor.commit();				
			}		
		} catch ( Exception e ) {
			Log.e( TAG, "Problems loading automobiles!" + e.getMessage() );
		} finally {
			if ( inputStream != null ){
				try {
					inputStream.close();
				} catch ( Exception e ){}
			}
		}
    	autosLoaded = true;
    	
    	long difference = new Date().getTime() - start.getTime();

    	Log.i( TAG, "Took " + difference + " milliseconds to load autos!");
    }
    
    /**
     * Called from onCreate and again on ENV_CHANGED. Once the subscribe attempt finishes, the
     * installation is saved and saveToken runs, whatever the subscribe result was.
     */
    private void setupParse(){
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

        Parse.setLogLevel( Parse.LOG_LEVEL_VERBOSE );
        
	    ParsePush.subscribeInBackground("", new SaveCallback() {
	      @Override
	      public void done(ParseException e) {
				ParseInstallation installation = ParseInstallation.getCurrentInstallation(); 
				installation.saveInBackground(new SaveCallback(){
					@Override
					public void done( ParseException e ){
						saveToken();
					}
				} );  
	        if ( e == null ) {	        	
	          Log.d( "com.parse.push", "successfully subscribed to the broadcast channel." );
	        } else {
	          Log.e( "com.parse.push", "failed to subscribe for push", e );
	        }
	      }
	    });  	
    }
    
    /**
     * Sends the device token only when a user is authenticated, the installation has a token and
     * that token differs from the one stored under LAST_TOKEN_UPDATED.
     */
    private void saveToken(){
    	if ( getAuthenticated() ) {
	    	// We have a user
	    	String token = (String )ParseInstallation.getCurrentInstallation().get( "deviceToken" ); 
	    	if ( token != null ) {
				String oldToken = getObscuredSharedPreferences().getString( LAST_TOKEN_UPDATED, null );
				if ( ! token.equals( oldToken ) ){
		    		CreateTokenRequest tokenRequest = new CreateTokenRequest( token );
		    		spiceManager.execute( tokenRequest, null );
				}
	    	}
    	}
    }
    
    /**
     * Any failure, including a manifest without a meta-data bundle, is logged and gives false.
     */
    public static boolean isTestApp(){
    	boolean isTestApp=false;
    
		try {
			Context context=getAppContext();
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo( context.getPackageName(),
							PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA );
			 isTestApp = ai.metaData.getBoolean( TEST_APP_KEY );
		} catch ( Exception e ) {
			Log.wtf( TAG, e );
		}
		
		return isTestApp;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch ( Exception e ) {
			Log.wtf( TAG, "Error retreiving versionName: " + e.getLocalizedMessage() );
		}
						
		helper = new DatabaseHelper(getAppContext());
		
		// Setup Facebook & Crittercism
		FacebookSdk.sdkInitialize( getApplicationContext() );

        String cId = "YOUR_CRITTERCISM_APP_ID"; // prod
        // A test build reports crashes under a separate ID.
        if ( isTestApp() ) {
    	    cId = "YOUR_CRITTERCISM_TEST_APP_ID";  // test
        }


		Crittercism.initialize( getApplicationContext(), cId );
		
		locationListener = new FuelLocationListener();
        locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
    	Criteria myCriteria = new Criteria();
    	myCriteria.setAccuracy( Criteria.ACCURACY_FINE );
    	myCriteria.setAltitudeRequired( false );
    	myCriteria.setBearingRequired( false );
    	myCriteria.setSpeedRequired( false );
    	// Passing false lets getBestProvider return a provider even if it is currently disabled.
    	locationProvider = locationManager.getBestProvider( myCriteria, false );
        osp = new ObscuredSharedPreferences(mInstance.getApplicationContext());
        
        // ThreadEnforcer.ANY allows posting from any thread, so onEvent runs on whichever thread
        // posted the event.
        eventBus = new Bus( ThreadEnforcer.ANY );
        eventBus.register( this);

		// Start our spice service
		spiceManager.start( this );        
		
		setupParse();
		
		// setupAutos reads a raw resource and writes many rows, so it runs off the main thread.
		AsyncTask autoTask = new AsyncTask(){
			@Override
			protected Object doInBackground( Object... params ) {
				Log.i( TAG, "Loading autos" );
				SolroVik.setupAutos();
				return null;
			}
			
			@Override 
			protected void onPostExecute( Object result ) {
				Log.i( TAG, "Done loading autos" );
			};			
		};
		
		autoTask.execute( "Start" );
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		if (helper != null) {
			helper.close();
		}
		locationManager.removeUpdates( locationListener );
		spiceManager.shouldStop();
	}
	
	public static void setCurrentUser( User user ){
		currentUser = user;
	}

	/**
	 * Loads the user by the stored uuid on first use; returns null when no uuid is stored, no row
	 * matches or the query throws.
	 */
	public static User getCurrentUser() {
		if ( currentUser == null ) {
			try {
				currentUser = helper.getUserDao().queryForId( getUuid() );
			} catch ( Exception e ){
				Log.wtf( TAG, e.getLocalizedMessage() );
			}			
		}
		return currentUser;
	}
	
	/**
	 * Hashes email, salt and password joined in that order, then hex-encodes the 16-byte digest
	 * into a 32-character lowercase string; returns null if hashing throws.
	 */
	public static String getMD5Password( final String password, final String email ){
		String md5password = null;    		    	    	       
    	String hashResult = email + "YOUR_PASSWORD_SALT" + password;                
          
    	try {
    		byte[] md5hash = DigestUtils.md5( hashResult );
    		md5password = new String( Hex.encodeHex( md5hash ) );
		} catch ( Exception e ){
			Log.e( TAG, "Error loading md5: " + e.getMessage() );
			md5password = null;
		}
    	return md5password;
	}
	
	public static String getUserName(){
		return osp.getString( USER_KEY, null );
	}
	
	public static String getUuid(){
		return osp.getString( UUID_KEY, null );
	}
	
	public static String getPassword(){
		return osp.getString( PASSWORD_KEY, null );
	}

	/**
	 * A stale true flag repairs itself: if the flag is set but the uuid, user name or password is
	 * missing, the flag is cleared through setAuthenticated(null, null, null) and false is
	 * returned.
	 */
	public static boolean getAuthenticated(){
		boolean result = osp.getBoolean( AUTH_KEY, false );
		if ( result ) {
			// Make sure we have the creds!
			if ( getUuid() == null || getUserName() == null ||  getPassword() == null ){
				setAuthenticated( null, null, null );
				result = false;
			}
		}
		return result;		
	}
	
	/**
	 * A null password is ignored and the stored one stays.
	 */
	public static void setPassword( final String password ){
		if ( password != null){
	        SharedPreferences.Editor prefEdit = osp.edit();
	        prefEdit.putString( PASSWORD_KEY, password );
	        prefEdit.commit();
		}    
	}
	
	/**
	 * user must be non-null; its email becomes the stored user name and its uuid is stored with
	 * the password.
	 */
	public static void setAuthenticated( final User user, String password ){
		setAuthenticated( user.getEmail(), password, user.getUuid() );
	}
	
	/**
	 * With all three values non-null, they are stored (user name in lower case) and the flag is
	 * set true; if any is null, the stored values are left in place and only the flag is written
	 * as false.
	 */
	public static void setAuthenticated( final String username, final String password, final String uuid ){
        SharedPreferences.Editor prefEdit = osp.edit();
        if ( username != null && password != null && uuid != null) {
	        prefEdit.putString( USER_KEY, username.toLowerCase() );
	        prefEdit.putString( PASSWORD_KEY, password  );
	        prefEdit.putString( UUID_KEY, uuid );
        }	        
        prefEdit.putBoolean( AUTH_KEY, username != null && password != null && uuid != null );
        prefEdit.commit();      
	}
	
	/**
	 * LOGIN expects a user already stored for the saved uuid; it then requests the promo code when
	 * valid, sends the push token and fetches the user's cars. ENV_CHANGED logs out on the server
	 * when authenticated and then re-runs push setup. LOGOUT clears local login state and returns
	 * to the splash screen.
	 */
	@Subscribe
	public void onEvent(Event event){
		
		if ( event.type == Event.EventType.LOGIN ) {
			
			this.currentUser = getCurrentUser();
			if ( currentUser.getCompanyUuid() != null ) {
			}			
			
			if ( currentUser.isPromoCodeValid() ) {
				PromoRequest promoRequest = new PromoRequest( currentUser.getPromoCode() );
				spiceManager.execute( promoRequest, null );
			}
			
			// saveToken reads the token again itself; this check skips the call when the
			// installation has none yet.
			String token = (String )ParseInstallation.getCurrentInstallation().get( "deviceToken" );
			if ( token != null ) {
				saveToken();
			}
			
			// We need to get the cars!
			UserCarsRequest carsRequest = new UserCarsRequest( this.currentUser );
			spiceManager.execute( carsRequest, null );
		} else if ( event.type == Event.EventType.ENV_CHANGED ) {
			if ( getAuthenticated() ) {
				CreateLogoutRequest logoutRequest = new CreateLogoutRequest( event.context );
				// The request carries its own cache key with a one-second cache lifetime.
				spiceManager.execute( logoutRequest, logoutRequest.createCacheKey(), DurationInMillis.ONE_SECOND, null );
			}			
			setupParse();
		} else if ( event.type == Event.EventType.LOGOUT ) {
			// Signs out of the Facebook login before the local credentials are removed.
			LoginManager.getInstance().logOut();
			
			SharedPreferences.Editor prefEdit = SolroVik.getObscuredSharedPreferences().edit(); 
			prefEdit.remove( SolroVik.USER_KEY );
			prefEdit.remove( SolroVik.PASSWORD_KEY );
			prefEdit.remove( SolroVik.UUID_KEY );
			prefEdit.remove( SolroVik.AUTH_KEY );
			// HELP_KEY is removed along with the credentials, so the next user starts without it.
			prefEdit.remove( SolroVik.HELP_KEY );
			prefEdit.commit();
			
			try {
				// Deletes all cars, gas requests, users and gas prices, so no data from the
				// previous user is left in the database; a failure is logged and the logout still
				// continues.
				helper.getCarDao().deleteBuilder().delete();
				helper.getGasRequestDao().deleteBuilder().delete();
				helper.getUserDao().deleteBuilder().delete();
				helper.getGasPriceDao().deleteBuilder().delete();
			} catch ( Exception e ){
				Log.wtf( TAG, e );
			}
			
		    Intent theIntent = new Intent( event.context, SplashActivity.class );
		    // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing SplashActivity in
		    // the task, so the app does not return to screens from the old session.
		    theIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		    event.context.startActivity( theIntent );
		}
	}
	
	/**
	 * Stops location updates once a fix is accurate enough: a fix reporting 30 m accuracy stops
	 * them whenever LocationActivity.MIN_METERS is at least 30, while a less accurate fix leaves
	 * them running.
	 */
	class FuelLocationListener implements LocationListener {
		@Override
		public void onLocationChanged( Location location ) {
			if ( location.getAccuracy() <= LocationActivity.MIN_METERS ) {
				locationManager.removeUpdates(this);
			}
		}

		@Override
		public void onStatusChanged( String provider, int status, Bundle extras ) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
