/*
 * First registration step, which collects first name, last name, email and password. It checks
 * them in a fixed order and passes them as string extras to RegisterPhoneActivity, which reads
 * them back through these same public key constants.
 */
package com.solrovik;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.stripe.android.util.TextUtils;

public class RegisterInfoActivity extends BaseActivity {
    /**
     * Extra keys shared with RegisterPhoneActivity, which reads every one of them, including
     * SOCIAL_KEY; getStringExtra returns null for a key the starting Intent did not carry.
     */
    public static String FIRST_NAME_KEY = "firstNameKey";
    public static String LAST_NAME_KEY = "lastNameKey";
    public static String EMAIL_KEY = "emailKey";
    public static String PASSWORD_KEY = "passwordKey";
    public static String SOCIAL_KEY = "socialKey";

    private EditText firstNameText;
    private EditText lastNameText;
    private EditText emailText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.register_info);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("STEP 1 OF 2");

        firstNameText = (EditText) findViewById(R.id.firstText);
        lastNameText = (EditText) findViewById(R.id.lastText);
        emailText = (EditText) findViewById(R.id.emailText);
        passwordText = (EditText) findViewById(R.id.passwordText);

        // Focuses the first field and asks for the soft keyboard, so typing can start at once.
        firstNameText.requestFocus();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean retVal = true;

        // Home finishes only this screen, while cancel jumps back to SplashActivity and clears the
        // screens above it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            case R.id.cancel: {
                Intent intent = new Intent(this, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Checks stop at the first failure, which gets the focus: first name, last name, email,
     * password presence, password length, and email format last. With a blank last name and a
     * malformed email, only the last-name message shows.
     */
    public void doNext(View view) {
        String errorMessage = null;

        // Validate fields
        if (TextUtils.isBlank(firstNameText.getText().toString())) {
            errorMessage = "Please enter your firstname.";
            firstNameText.requestFocus();
        } else if (TextUtils.isBlank(lastNameText.getText().toString())) {
            errorMessage = "Please enter your lastname.";
            lastNameText.requestFocus();
        } else if (TextUtils.isBlank(emailText.getText().toString())) {
            errorMessage = "Please enter your email address.";
            emailText.requestFocus();
        } else if (TextUtils.isBlank(passwordText.getText().toString())) {
            errorMessage = "Please enter a password.";
            passwordText.requestFocus();
        } else if (passwordText.getText().toString().length() < LoginActivity.PASSWORD_MIN_LENGTH) {
            errorMessage = "Your password needs to be at least 6 characters long.";
            passwordText.requestFocus();
        } else {
            // Patterns.EMAIL_ADDRESS must match the whole text, not just part of it.
            boolean isValid = Patterns.EMAIL_ADDRESS.matcher(emailText.getText()).matches();
            if (!isValid) {
                errorMessage = "Please enter a valid email address.";
                emailText.requestFocus();
            }
        }

        if (errorMessage != null) {
            showErrorMessage(errorMessage);
        } else {
            // The password travels as plain text in the extras; the next screen hashes it before
            // any request.
            Intent intent = new Intent(this, RegisterPhoneActivity.class);
            intent.putExtra(FIRST_NAME_KEY, firstNameText.getText().toString());
            intent.putExtra(LAST_NAME_KEY, lastNameText.getText().toString());
            intent.putExtra(EMAIL_KEY, emailText.getText().toString());
            intent.putExtra(PASSWORD_KEY, passwordText.getText().toString());
            startActivity(intent);
        }
    }
}
