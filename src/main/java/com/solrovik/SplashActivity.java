/*
 * Entry screen that either resumes a stored session or offers sign-in. When already authenticated,
 * it waits on the map for an accurate location fix or for 15 seconds, whichever comes first. Then
 * work loads the user and opens LocationActivity. Otherwise it shows the login, register and
 * Facebook buttons. The Facebook path chains asynchronous steps: SDK login, the Graph "me"
 * request, CreateFacebookRequest, and then either registration with the profile fields or
 * LoginRequest followed by UserRequest. The environment switch flips EnvironmentManager and posts
 * ENV_CHANGED, and only a test build shows it.
 */
package com.solrovik;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.solrovik.Events.Event;
import com.solrovik.Network.Create.CreateFacebookRequest;
import com.solrovik.Network.LoginRequest;
import com.solrovik.Network.UserRequest;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.model.User;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;

public class SplashActivity extends BaseActivity {

  /**
   * Receives Facebook login results; onActivityResult forwards to it, so it must exist before the
   * SDK login returns.
   */
  CallbackManager callbackManager;
  private Button loginButton;
  private Button registerButton;
  private ProgressBar progressBar;
  private Button facebookButton;
  private TextView orLabel;
  private LoginButton facebookButtonHidden;
  private Switch envSwitch;
  /**
   * The location fallback timer; it stays null when no session is stored.
   */
  private Timer timer;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    // Passing the result on lets the Facebook SDK deliver it to the callback registered in
    // onCreate.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  private void work(){
    // Whichever trigger runs work first, accurate fix or timeout, cancels the timer so the timeout
    // cannot fire a second time.
    if(timer != null)
      timer.cancel();
    if(SolroVik.getAuthenticated()) {
      final UserRequest userRequest = new UserRequest(SolroVik.getUuid(), this);
      // Loads the user for the stored uuid; a cached result up to one second old is reused. A null
      // LatLng means no location extra is passed on.
      SolroVik.getSpiceManager().execute(userRequest, userRequest.createCacheKey(), DurationInMillis.ONE_SECOND, new UserRequestListener(null));
    }
    else{
      // No session: the spinner gives way to the login and register buttons.
      progressBar.setVisibility(View.GONE);
      loginButton.setVisibility(View.VISIBLE);
      registerButton.setVisibility(View.VISIBLE);
      setVisibilityEnvSwitch(View.VISIBLE);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the intent brings an existing task to the front, this new instance closes at once and
    // sets up no views.
    if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
      finish();
    }
    else {
      setContentView(R.layout.splash);
      loginButton = (Button) findViewById(R.id.loginBtn);
      registerButton = (Button) findViewById(R.id.registerBtn);
      progressBar = (ProgressBar) findViewById(R.id.progressBar);
      // The SDK is set up before the callback manager and the LoginButton are used.
      FacebookSdk.sdkInitialize(getApplicationContext());
      callbackManager = CallbackManager.Factory.create();
      List<String> fbPermissions = new ArrayList<String>();
      fbPermissions.add("public_profile");
      // Email access is requested because the Graph callback refuses to go on without an email.
      fbPermissions.add("email");
      facebookButtonHidden = (LoginButton)findViewById(R.id.facebookButtonSdk);
      facebookButtonHidden.setReadPermissions(fbPermissions);
      facebookButtonHidden.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
          // The spinner stays until an error, the registration screen or the final user load.
          showSpinner();
          final AccessToken accessToken = loginResult.getAccessToken();
          doFacebookMeRequest(accessToken);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException e) {
          showErrorMessage("Error with Facebook: " + e.getLocalizedMessage());
        }
      });

      facebookButton = (Button)findViewById(R.id.facebookButton);
      facebookButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The visible button only clicks the hidden SDK LoginButton, so the SDK's login flow and
          // the callback above are reused behind a custom-looking button.
          facebookButtonHidden.performClick();
        }
      });
      orLabel = (TextView)findViewById(R.id.orLabel);
      envSwitch = (Switch) findViewById(R.id.envSwitch);
      // The state is set before the listener is attached, so the initial value does not trigger a
      // toggle.
      envSwitch.setChecked(EnvironmentManager.getInstance().isTest());
      envSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          // toggle ignores b and flips the environment, so the switch and the manager stay in step
          // only as long as each change goes through here.
          EnvironmentManager.getInstance().toggle();
          SolroVik.getEventBus().post(new Event(Event.EventType.ENV_CHANGED, SplashActivity.this));
        }
      });

      // Only the spinner shows until the branch below decides what comes next.
      progressBar.setVisibility(View.VISIBLE);
      loginButton.setVisibility(View.GONE);
      registerButton.setVisibility(View.GONE);
      facebookButton.setVisibility(View.GONE);
      orLabel.setVisibility(View.GONE);
      setVisibilityEnvSwitch(View.GONE);

      MapFragment mapFragment = (MapFragment) getFragmentManager()
              .findFragmentById(R.id.map);
      final GoogleMap map = mapFragment.getMap();
      // Turning on the my-location layer is what delivers fixes to the listener set below.
      map.setMyLocationEnabled(true);

      if (SolroVik.getAuthenticated()) {

        // Fallback: if no accurate enough fix arrives within 15000 ms, the user is loaded anyway,
        // on the main thread, and a later fix no longer counts.
        timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            // TimerTask runs on the timer's own thread, so work is posted to the main thread,
            // where views may be touched.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                map.setOnMyLocationChangeListener(null);
                work();
              }
            });
          }
        }, 15000);
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
          @Override
          public void onMyLocationChange(Location location) {
            // getAccuracy is a radius in meters; a fix with a larger radius is ignored and the
            // listener stays in place for the next one.
            if (location.getAccuracy() <= LocationActivity.MIN_METERS) {
              // Unregistering first means this path calls work only once; work then cancels the
              // timer.
              map.setOnMyLocationChangeListener(null);
              work();
            }
          }
        });
      } else {
        // No session: all sign-in options are shown together.
        facebookButton.setVisibility(View.VISIBLE);
        orLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);
        setVisibilityEnvSwitch(View.VISIBLE);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // A screen left before the fallback fires loads nothing.
    if (timer != null)
      timer.cancel();
    super.onDestroy();
  }

  private void setVisibilityEnvSwitch(int visibility){
    // A VISIBLE request becomes GONE unless this is a test app; any other value passes through
    // unchanged. For example, VISIBLE in a release build hides the switch.
    if(visibility == View.VISIBLE){
      if(SolroVik.isTestApp())
        visibility = View.VISIBLE;
      else
        visibility = View.GONE;
    }
    envSwitch.setVisibility(visibility);
  }

  public void doLogin(View v){
    Intent intent = new Intent(this, LoginActivity.class);
    // This screen is not finished, so the back button returns to it.
    startActivity(intent);
  }

  public void doRegister(View v){
    Intent intent = new Intent(this, RegisterInfoActivity.class);
    startActivity(intent);
  }

  /**
   * Handles the user load for a stored session; latLng is optional, and only null is passed from
   * this file.
   */
  private class UserRequestListener implements RequestListener<User>{

    LatLng latLng;

    public UserRequestListener(LatLng latLng){
      this.latLng = latLng;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
      showError(spiceException);
    }

    @Override
    public void onRequestSuccess(User user) {
      // Then LOGIN is posted and LocationActivity opens, with the position extra only when one was
      // given.
      facebookMagic(user);
      SolroVik.getEventBus().post(new Event(Event.EventType.LOGIN, SplashActivity.this));
      Intent intent = new Intent(SplashActivity.this, LocationActivity.class);
      if(latLng != null)
        intent.putExtra(LocationActivity.LAT_LNG_KEY, latLng);
      SplashActivity.this.startActivity(intent);
      // Finishing keeps the back button from returning to the splash screen.
      finish();
    }
  }

  private void doFacebookMeRequest(final AccessToken accessToken){
    showSpinner();
    GraphRequest.newMeRequest(
      accessToken,
      new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(
          JSONObject object,
          GraphResponse response) {

          // optString returns an empty string, never null, when a key is missing.
          final String firstName = object.optString("first_name");
          final String lastName = object.optString("last_name");
          final String fbId = object.optString("id");
          final String email = object.optString("email");
          // optString yields "" when the user did not grant email access
          if (email == null || email.isEmpty()) {

            showErrorMessage("Email access is required to utilize Facebook");

          } else {
            final CreateFacebookRequest facebookRequest = new CreateFacebookRequest(accessToken.getToken());
            // With ALWAYS_EXPIRED any cached result counts as expired, so every call goes to the network.
            SolroVik.getSpiceManager().execute(facebookRequest, facebookRequest.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new RequestListener<HttpStatus>() {
              @Override
              public void onRequestFailure(SpiceException spiceException) {
                showError(spiceException);
              }

              @Override
              public void onRequestSuccess(HttpStatus httpStatus) {
                // ACCEPTED opens RegisterPhoneActivity with the Facebook name, email and id; any
                // other success status goes on to log in with derived credentials.
                if(httpStatus == HttpStatus.ACCEPTED) {
                  hideSpinner();
                  Intent intent = new Intent(SplashActivity.this, RegisterPhoneActivity.class);
                  intent.putExtra(RegisterInfoActivity.FIRST_NAME_KEY, firstName);
                  intent.putExtra(RegisterInfoActivity.LAST_NAME_KEY, lastName);
                  intent.putExtra(RegisterInfoActivity.EMAIL_KEY, email);
                  intent.putExtra(RegisterInfoActivity.SOCIAL_KEY, fbId);
                  SplashActivity.this.startActivity(intent);
                } else{
                  // On success, LoginRequest stores this email and password through
                  // SolroVik.setAuthenticated.
                  final String password = SolroVik.getMD5Password(accessToken.getToken(), email);
                  final LoginRequest loginRequest = new LoginRequest(email, password);
                  SolroVik.getSpiceManager().execute(loginRequest, loginRequest.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new RequestListener<String>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                      showError(spiceException);
                    }

                    @Override
                    public void onRequestSuccess(final String uuid) {
                      // Uses the uuid that the login just returned.
                      final UserRequest userRequest = new UserRequest(uuid, SplashActivity.this);
                      SolroVik.getSpiceManager().execute(userRequest, userRequest.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new RequestListener<User>() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                          showError(spiceException);
                        }

                        @Override
                        public void onRequestSuccess(User user) {
                          facebookMagic(user);
                          SolroVik.getEventBus().post(new Event(Event.EventType.LOGIN, SplashActivity.this));
                          hideSpinner();
                          // Finishing first and then starting LocationActivity with CLEAR_TOP
                          // clears any activities above an existing LocationActivity in the task.
                          finish();
                          Intent intent = new Intent(SplashActivity.this, LocationActivity.class);
                          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          startActivity(intent);
                        }
                      });
                    }
                  });
                }
              }
            });
          }
        }
      }).executeAsync();
  }

  /**
   * Its body is empty, so the calls on both user-load success paths do nothing.
   */
  private void facebookMagic(final User user){
  }

}
