/*
 * Second registration step, which reads the four extras from step one and collects a phone number
 * and an optional promo code. The Next button runs three requests in a chain: create the user, log
 * in with the same hashed password, then load the user by the returned uuid, and only then open
 * LocationActivity. Each stage starts from the previous stage's success callback, and any failure
 * shows the error and ends the chain. A company-names request also starts on create, and its
 * success only hides the spinner.
 */
package com.solrovik;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrovik.Network.CompanyNamesRequest;
import com.solrovik.Network.Create.CreateUserRequest;
import com.solrovik.Network.Holders.CompanyNameList;
import com.solrovik.Network.LoginRequest;
import com.solrovik.Network.UserRequest;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.stripe.android.util.TextUtils;

public class RegisterPhoneActivity extends BaseActivity {
    public static String PHONE_KEY = "phoneKey";

    private Button nextButton;
    private EditText phoneText;
    private EditText promoText;

    /**
     * Step-one values, read once in onCreate and used by the Next button handler and the greeting
     * text.
     */
    private String firstname;
    private String lastname;
    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.register_phone);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("STEP 2 OF 2");

        firstname = getIntent().getStringExtra(RegisterInfoActivity.FIRST_NAME_KEY);
        lastname = getIntent().getStringExtra(RegisterInfoActivity.LAST_NAME_KEY);
        email = getIntent().getStringExtra(RegisterInfoActivity.EMAIL_KEY);
        password = getIntent().getStringExtra(RegisterInfoActivity.PASSWORD_KEY);
        // socialId is null unless the starting Intent carried SOCIAL_KEY.
        final String socialId = getIntent().getStringExtra(RegisterInfoActivity.SOCIAL_KEY);

        nextButton = (Button) findViewById(R.id.nextBtn);
        nextButton.setVisibility(View.VISIBLE);
        // The listener reads phoneText and promoText, which are assigned later in onCreate; this
        // works because a click can only arrive after onCreate returns.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeKeyboard(phoneText.getWindowToken());

                // Hashes the password together with the email, and reuses this exact hash for
                // login, so the created account and the login attempt match.
                final String passwordMD5Hash = SolroVik.getMD5Password(password, email);
                String phone = PhoneNumberUtils.formatNumber(phoneText.getText().toString());

                CreateUserRequest request = new CreateUserRequest(email, socialId, firstname, lastname, passwordMD5Hash, phone, null, promoText.getText().toString());
                executeRequest(request, request.createCacheKey(), new RequestListener() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        showError(spiceException);
                    }

                    @Override
                    public void onRequestSuccess(Object o) {
                        LoginRequest request = new LoginRequest(email, passwordMD5Hash);
                        executeRequest(request, request.createCacheKey(), new RequestListener() {
                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                // A failed login resets authentication with null values before
                                // showing the error.
                                SolroVik.setAuthenticated(null, null, null);
                                showError(spiceException);
                            }

                            @Override
                            public void onRequestSuccess(Object o) {
                                // The login result is cast to String and used as the uuid for
                                // loading the user.
                                String uuid = (String) o;
                                UserRequest request = new UserRequest(uuid, RegisterPhoneActivity.this);
                                executeRequest(request, request.createCacheKey(), new RequestListener() {
                                    @Override
                                    public void onRequestFailure(SpiceException spiceException) {
                                        showError(spiceException);
                                    }

                                    @Override
                                    public void onRequestSuccess(Object o) {
                                        // Finishes this step, then opens LocationActivity with
                                        // CLEAR_TOP so that screens above an existing instance are
                                        // dropped.
                                        finish();
                                        Intent intent = new Intent(RegisterPhoneActivity.this, LocationActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

        phoneText = (EditText) findViewById(R.id.phoneText);
        phoneText.requestFocus();
        promoText = (EditText) findViewById(R.id.promoText);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Focus and keyboard are requested together, so the phone field is ready for typing.
        showKeyboard(phoneText.getWindowToken());

        TextView texView = (TextView) findViewById(R.id.labelText);
        texView.setText("Hi " + firstname + ", please enter in your cell phone number so we can contact you if there is a problem filling your car.  " +
                "If you have a referral or promo code please enter it in as well.");

        CompanyNamesRequest request = new CompanyNamesRequest();
        // ALWAYS_RETURNED lets a cached company list of any age satisfy the request.
        SolroVik.getSpiceManager().execute(request, request.createCacheKey(), DurationInMillis.ALWAYS_RETURNED, new CompanyNamesRequestListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_phone, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean retVal = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            case R.id.cancel:
                Intent intent = new Intent(this, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Checks only that the phone field is not blank, then forwards the step-one extras and the
     * phone to RegisterCompanyActivity.
     */
    public void doNext(View view) {
        String errorMessage = null;

        // Validate fields
        if(TextUtils.isBlank(phoneText.getText().toString())) {
            errorMessage = "Please enter your phone number.";
            phoneText.requestFocus();
        }

        if (errorMessage != null) {
            showErrorMessage(errorMessage);
        } else {
            // Extras are expected to be present because onCreate already read the same keys.
            Bundle extras = getIntent().getExtras();

            Intent intent = new Intent(this, RegisterCompanyActivity.class);
            intent.putExtra(RegisterInfoActivity.FIRST_NAME_KEY, extras.getString(RegisterInfoActivity.FIRST_NAME_KEY));
            intent.putExtra(RegisterInfoActivity.LAST_NAME_KEY, extras.getString(RegisterInfoActivity.LAST_NAME_KEY));
            intent.putExtra(RegisterInfoActivity.EMAIL_KEY, extras.getString(RegisterInfoActivity.EMAIL_KEY));
            intent.putExtra(RegisterInfoActivity.PASSWORD_KEY, extras.getString(RegisterInfoActivity.PASSWORD_KEY));
            // getText returns an Editable, so the phone goes in as a CharSequence extra rather
            // than a String.
            intent.putExtra(PHONE_KEY, phoneText.getText());

            startActivity(intent);
        }
    }

    /**
     * A failure shows the error; a success only hides the spinner.
     */
    private class CompanyNamesRequestListener implements RequestListener<CompanyNameList> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            showError(spiceException);
        }

        @Override
        public void onRequestSuccess(CompanyNameList companyNameList) {
            hideSpinner();
        }
    }
}
