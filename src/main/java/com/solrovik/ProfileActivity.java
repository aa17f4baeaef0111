/*
 * Shows and edits the current user's profile: the first name, last name and phone fields are
 * filled from SolroVik's current user. A ProfileTextWatcher on each field reveals the save button
 * after an edit. Saving writes the field values into that user object, sends an UpdateRequest, and
 * on success stores the user in the local database and back into SolroVik. The password field
 * opens PasswordActivity instead of being edited here. A confirmed logout sends a
 * CreateLogoutRequest, and the menu offers cancel, a support email, and FAQ, terms and privacy
 * pages.
 */
package com.solrovik;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.solrovik.Events.Event;
import com.solrovik.Network.Create.CreateLogoutRequest;
import com.solrovik.Network.Update.UpdateRequest;
import com.solrovik.Network.UserRequest;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.model.User;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class ProfileActivity extends BaseActivity {

    private EditText firstnameText;
    private EditText lastnameText;
    private EditText phoneText;
    private EditText passwordText;
    private Button saveButton;

    /**
     * The user read in onCreate; its values fill the fields and it is edited in place and sent
     * when the user saves.
     */
    private User user;
    private Switch envSwitch;
    private static final String FAQ_TITLE = "FAQ's";
    private static final String TERMS_TITLE = "Terms of Use";
    private static final String PRIVACY_TITLE = "Privacy Policy";

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.profile);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The result is used at once, so a current user must exist before this screen is opened;
        // its email becomes the title.
        user = SolroVik.getCurrentUser();
        setTitle(user.getEmail());

        envSwitch = (Switch) findViewById(R.id.envSwitch);
        // The environment switch is shown only in the test build, and the listener below is
        // attached only in that case.
        envSwitch.setVisibility(SolroVik.isTestApp() ? View.VISIBLE : View.GONE);

        if (envSwitch.getVisibility() == View.VISIBLE) {
            envSwitch.setChecked(EnvironmentManager.getInstance().isTest());
            // The checked state is set before the listener is attached, so this initial setChecked
            // does not flip the environment.
            envSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener flips EnvironmentManager's state on each change instead of
                    // setting it from isChecked; the two agree because the switch was initialised
                    // from isTest(). ENV_CHANGED is then posted so event-bus subscribers can
                    // react.
                    EnvironmentManager.getInstance().toggle();
                    // generate the environment changed event
                    SolroVik.getEventBus().post(new Event(Event.EventType.ENV_CHANGED, ProfileActivity.this));
                }
            });
        }

        if (SolroVik.isTestApp()) {
            envSwitch.setVisibility(View.VISIBLE);
        } else {
            envSwitch.setVisibility(View.GONE);
        }

        // load the users details
        UserRequest ur = new UserRequest(SolroVik.getUuid(), this);
        // This runs directly on the shared SpiceManager with ALWAYS_EXPIRED, so any cached copy is
        // ignored and a fresh fetch is made. With a null listener this screen does not use the
        // result; the fields below are filled from the user already loaded.
        SolroVik.getSpiceManager().execute(ur, ur.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, null);

        // env label
        TextView envLabel = (TextView) findViewById(R.id.envLabel);
        envLabel.setText(SolroVik.getVersionName());

        // first name text
        firstnameText = (EditText) findViewById(R.id.firstText);
        firstnameText.setText(user.getFirstname());
        // The text is set before the watcher is attached, so filling in the stored values does not
        // trigger ProfileTextWatcher or reveal the save button.
        firstnameText.addTextChangedListener(new ProfileTextWatcher());

        // last name text
        lastnameText = (EditText) findViewById(R.id.lastText);
        lastnameText.setText(user.getLastname());
        lastnameText.addTextChangedListener(new ProfileTextWatcher());

        // phone text
        phoneText = (EditText) findViewById(R.id.phoneText);
        phoneText.setText(user.getPhoneNumber());
        phoneText.addTextChangedListener(new ProfileTextWatcher());

        // password text
        passwordText = (EditText) findViewById(R.id.passwordText);
        // The field is not focusable, so tapping it never opens the keyboard; the click opens
        // PasswordActivity, where the password is changed.
        passwordText.setFocusable(false);
        passwordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, PasswordActivity.class);
                startActivity(i);
            }
        });

        // save button
        saveButton = (Button) findViewById(R.id.saveButton);
        // Starts hidden; ProfileTextWatcher shows it once an edit changes a field.
        saveButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeKeyboard(saveButton.getWindowToken());

                // set in user all the values that can be saved
                user.setPhoneNumber(PhoneNumberUtils.formatNumber(phoneText.getText().toString()));
                user.setFirstname(firstnameText.getText().toString());
                user.setLastname(lastnameText.getText().toString());

                // The edited user is sent first; the local database and SolroVik's current user
                // are updated only in the success callback below.
                UpdateRequest updateRequest = new UpdateRequest(user);
                executeRequest(updateRequest, updateRequest.createCacheKey(), new RequestListener() {
                    @Override
                    public void onRequestFailure(SpiceException arg0) {
                        showError(arg0);
                    }

                    @Override
                    public void onRequestSuccess(Object arg0) {
                        hideSpinner();
                        // save in the local database
                        try {
                            // If createOrUpdate throws, setCurrentUser is skipped, and the
                            // exception is only logged with Log.wtf, not shown to the user.
                            getHelper().getUserDao().createOrUpdate(user);
                            SolroVik.setCurrentUser(user);
                        } catch (Exception e) {
                            Log.wtf("SolroVik", e);
                        }
                    }
                });
            }
        });

        Button logout = (Button) findViewById(R.id.logoutButton);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout needs confirmation; only the Yes button sends the request, and No just
                // closes the dialog.
                AlertDialog dialog = new AlertDialog.Builder(ProfileActivity.this).setTitle("Do you want to log out?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // log the user off
                                CreateLogoutRequest clr = new CreateLogoutRequest(ProfileActivity.this);
                                // No listener is given, so this screen does not react when the
                                // logout completes; the activity itself is passed into the
                                // request.
                                executeRequest(clr, clr.createCacheKey(), null);
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled starts true, so each matched case only needs a break; the default case sets it
        // false to pass the item on.
        boolean handled = true, parent = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.cancel: {
                finish();
                break;
            }
            case R.id.contact: {
                // Builds a mailto URI whose subject carries the app's version name and hands it to
                // whichever app handles ACTION_VIEW for it.
                Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                String uriText = "mailto:" + "support@service.example" + "?subject=Support Request - Android "
                        + SolroVik.getVersionName();
                Uri uri = Uri.parse(uriText);
                emailIntent.setData(uri);
                startActivity(emailIntent);
                break;
            }
            case R.id.more:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Please select");
                final String[] infos = { FAQ_TITLE, TERMS_TITLE, PRIVACY_TITLE };
                // The -1 means no item starts selected. A tap closes the dialog and compares the
                // tapped label with the title constants to pick which page to open in a browser.
                builder.setSingleChoiceItems(infos, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        String info = infos[item];
                        if (FAQ_TITLE.equals(info)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.service.example/faq.html")));
                        } else if (TERMS_TITLE.equals(info)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.service.example/terms.html")));
                        } else if (PRIVACY_TITLE.equals(info)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.service.example/privacy.html")));
                        }
                    }
                });

                builder.show();
                break;
            default:
                handled = false;
        }

        // Items handled above return true; anything else returns the superclass's result.
        parent = handled ? handled : super.onOptionsItemSelected(item);

        return parent;
    }

    /**
     * Opens the options menu from code, showing the same entries as the action bar menu.
     */
    public void doHelp() {
        openOptionsMenu();
    }

    /**
     * Each field gets its own instance, but each instance snapshots all three fields, so it does
     * not matter which field fired.
     */
    private class ProfileTextWatcher implements TextWatcher {

        private String beforeFirst;
        private String beforeLast;
        private String beforePhone;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // get the old values
            beforeFirst = firstnameText.getText() == null ? null : firstnameText.getText().toString();
            beforeLast = lastnameText.getText() == null ? null : lastnameText.getText().toString();
            beforePhone = phoneText.getText() == null ? null : phoneText.getText().toString();

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String afterFirst = firstnameText.getText() == null ? null : firstnameText.getText().toString();
            String afterLast = lastnameText.getText() == null ? null : lastnameText.getText().toString();
            String afterPhone = phoneText.getText() == null ? null : phoneText.getText().toString();
            boolean save = false;

            // A field that differs from its pre-edit snapshot counts as a change. Because every
            // keystroke alters the text, typing a letter and then deleting it still leaves the
            // button visible, even though the values match the originals again.
            if (beforeFirst != null && !beforeFirst.equals(afterFirst)) {
                save = true;
            } else if (beforeLast != null && !beforeLast.equals(afterLast)) {
                save = true;
            } else if (beforePhone != null && !beforePhone.equals(afterPhone)) {
                save = true;
            }

            // check all the before data exists
            if (save && (beforeFirst == null || afterFirst == null) || (beforeLast == null || afterLast == null)
                    || (beforePhone == null || afterLast == null)) {
                save = false;
            }

            // show the save button
            saveButton.setVisibility(save ? View.VISIBLE : View.GONE);
        }

    }

}
