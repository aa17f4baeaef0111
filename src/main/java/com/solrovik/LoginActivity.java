/*
 * Runs the log-in screen: it checks the email and password fields locally, then sends a
 * LoginRequest whose success yields a uuid, which feeds a UserRequest. Only when that user fetch
 * succeeds does it post a LOGIN event and hand off to LocationActivity. The forgot-password link
 * sends a CreateForgotRequest with the lowercased email instead. Every network step goes through
 * executeRequest with one of the listener classes below. A failure at any step is shown with
 * showError and leaves the user on this screen.
 */
package com.solrovik;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrovik.Events.Event;
import com.solrovik.Network.Create.CreateForgotRequest;
import com.solrovik.Network.LoginRequest;
import com.solrovik.Network.UserRequest;
import com.solrovik.model.User;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;

public class LoginActivity extends BaseActivity
{
    private EditText emailText;
    private EditText passwordText;

    // minimum password length is 6 characters
    public static int PASSWORD_MIN_LENGTH = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.login);
        
        // set the menu title
        setTitle("Log In");
        // getActionBar returns null when the activity has no action bar, so the up arrow is
        // enabled only when one exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        

        // setup the email text and pop up the keyboard
        emailText = (EditText) findViewById(R.id.emailText);
        emailText.requestFocus();
        showKeyboard(emailText.getWindowToken());

        // setup the pw text
        passwordText = (EditText) findViewById(R.id.passwordText);
        
        // click login listener
        Button loginButton = (Button) findViewById(R.id.loginBtn);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                removeKeyboard(v.getWindowToken());

                // validate and show any errors
                List<Object> validations = validate();
                // validate returns null when every check passes; otherwise it returns a two-item
                // list with the message at index 0 and the EditText to focus at index 1, which is
                // why the casts below depend on position.
                if (validations != null && validations.size() > 0)
                {
                    String message = (String) validations.get(0);
                    EditText text = (EditText) validations.get(1);
                    showErrorMessage(message);
                    text.requestFocus();
                    
                }
                
                // send the request
                else {
                    // create the request from the entries
                    String email = emailText.getText().toString();
                    // The value sent is not the typed password but what SolroVik.getMD5Password
                    // derives from it and the email as typed. The forgot-password path lowercases
                    // the email and this path does not, so a change in case changes the value the
                    // server receives.
                    String password = SolroVik.getMD5Password(passwordText.getText().toString(), email);
                    LoginRequest loginRequest = new LoginRequest(email, password);
                    // This only starts the chain: LoginRequestListener receives the uuid and
                    // issues the user fetch, and that fetch's listener completes the login.
                    executeRequest(loginRequest, loginRequest.createCacheKey(), new LoginRequestListener());
                }
            }
        });
        
        // forgot password link
        TextView forgot = (TextView) findViewById(R.id.forgotText);
        forgot.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v)
                {
                    removeKeyboard(v.getWindowToken());
                    
                    String email = emailText.getText().toString();
                    // An empty field shows the prompt below instead of sending a request; unlike
                    // validate, no email format check is applied here.
                    if (email != null && email.length() > 0)
                    {
                        email = email.toLowerCase();
                        CreateForgotRequest cfr = new CreateForgotRequest(email);
                        executeRequest(cfr, cfr.createCacheKey(), new ForgotRequestListener());
                    }
                    else
                    {
                        showErrorMessage("Please enter in an email address.");
                    }
               
                }
        });
        
    }
    
    private List<Object> validate()
    {
        List<Object> errorMessages = null;
        if (StringUtils.isEmpty(emailText.getText()))
        {
            errorMessages = new ArrayList<Object>();
            errorMessages.add("Please enter your email address.");
            errorMessages.add(emailText);                
        }
        else
        {
            boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(emailText.getText()).matches();
            if (!isValidEmail)
            {
                errorMessages = new ArrayList<Object>();
                errorMessages.add("Please enter a valid email address.");
                errorMessages.add(emailText);
            }
            else if (StringUtils.isEmpty(passwordText.getText()))
            {
                errorMessages = new ArrayList<Object>();
                errorMessages.add("Please enter a password.");
                errorMessages.add(passwordText);                
            }
            else if (passwordText.getText().length() < PASSWORD_MIN_LENGTH)
            {
                errorMessages = new ArrayList<Object>();
                errorMessages.add("Your password needs to be at least " + PASSWORD_MIN_LENGTH + " characters long.");
                errorMessages.add(passwordText);                
            }
        }
        
        return errorMessages;
    }
    
    /**
     * Every success shows the same message and the returned HttpStatus is not inspected, so the
     * text never says whether the address is known.
     */
    private class ForgotRequestListener implements RequestListener<HttpStatus> {

        @Override
        public void onRequestFailure(SpiceException e)
        {
            showError(e);
        }

        @Override
        public void onRequestSuccess(HttpStatus result)
        {
                showMessage("Password has been sent to your email address if valid.");
        }
    }

    private class LoginRequestListener implements RequestListener<String> {

        @Override
        public void onRequestFailure(SpiceException e)
        {
            // A failed login passes nulls to setAuthenticated to clear the stored authentication
            // before the error is shown.
            SolroVik.setAuthenticated(null, null, null);
            showError(e);
        }

        @Override
        public void onRequestSuccess(String uuid)
        {
            // The uuid from the login call is the only value carried forward; it names the user to
            // fetch, with this activity passed as the second argument.
            UserRequest userRequest = new UserRequest(uuid, LoginActivity.this);
            executeRequest(userRequest, userRequest.createCacheKey(), new UserRequestListener());
        }
    }
    
    private class UserRequestListener implements RequestListener<User> {

        @Override
        public void onRequestFailure(SpiceException e)
        {
            showError(e);
        }

        @Override
        public void onRequestSuccess(User u)
        {
            // post the login event
            SolroVik.getEventBus().post(new Event(Event.EventType.LOGIN, LoginActivity.this));
            
            // finish() runs before the next screen is started. FLAG_ACTIVITY_CLEAR_TOP closes
            // anything above an existing LocationActivity in the task, so the user lands on it and
            // Back does not return here.
            finish();
            Intent i = new Intent(LoginActivity.this, LocationActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.password, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = true;
        // Both the up arrow and the cancel item only close the screen; every other item goes to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.cancel: {
                finish();
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
