/*
 * Lets the user choose a new password by typing it twice. A PasswordWatcher on both fields shows
 * the save button only while both fields hold text. Tapping save checks that the entries match and
 * meet the minimum length, derives the value to send from the new password and
 * SolroVik.getUserName(), and sends an UpdatePasswordRequest. On success the derived value is
 * stored through SolroVik.setPassword and the screen closes; on failure the error is shown and the
 * screen stays open.
 */
package com.solrovik;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solrovik.Network.Update.UpdatePasswordRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class PasswordActivity extends BaseActivity {
    
    private EditText password;
    private EditText confirm;
    private Button save;

    // minimum password length is 6 characters
    public static final int PASSWORD_MIN_LENGTH = 6;


    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.password);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        

        // setup the password text and pop up the keyboard
        password = (EditText) findViewById(R.id.passwordText);
        // The same watcher class is attached to both fields because each edit must re-check both
        // values, not just the one that changed.
        password.addTextChangedListener(new PasswordWatcher());
        password.requestFocus();
        showKeyboard(password.getWindowToken());

        // setup the confirm text
        confirm = (EditText) findViewById(R.id.confirmText);
        confirm.addTextChangedListener(new PasswordWatcher());
        
        // save listener
        save = (Button) findViewById(R.id.saveBtn);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                removeKeyboard(password.getWindowToken());

                // validate and show any errors
                String psw1 = password.getText() == null ? null : password.getText().toString();
                String psw2 = confirm.getText() == null ? null : confirm.getText().toString();
                String errorMessage = null;
                
                // check for matching passwords
                if (psw1 == null || !psw1.equals(psw2)) {
                    errorMessage = "Passwords do not match";
                }
                
                // check the length
                else if (psw1.length() < PASSWORD_MIN_LENGTH) {
                    errorMessage = "Please choose a password with at least 6 or more characters.";
                }
                
                // show errors
                if (errorMessage != null)
                {
                    showErrorMessage(errorMessage);
                }
                else
                {
                    // Derived with the same two-argument helper that LoginActivity uses, here
                    // taking the stored user name as the second input. It is final so the
                    // anonymous listener can read it.
                    final String md5Password = SolroVik.getMD5Password(psw1, SolroVik.getUserName());
                    UpdatePasswordRequest updatePasswordRequest = new UpdatePasswordRequest(md5Password);
                    executeRequest(updatePasswordRequest, updatePasswordRequest.createCacheKey(), new RequestListener() {
                        @Override
                        public void onRequestFailure(SpiceException arg0) {
                            showError(arg0);
                        }

                        @Override
                        public void onRequestSuccess(Object arg0) {
                            // This is the only place this screen updates the stored password, and
                            // it runs only after the server accepts the change, so a failed
                            // request leaves the stored value untouched.
                            SolroVik.setPassword(md5Password);
                            hideSpinner();
                            finish();
                        }                    
                    });
                }
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.password, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = true;
        switch (item.getItemId()) {
            // Up and cancel both just close the screen without saving.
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
    
    /**
     * Only afterTextChanged does any work. It hides the button, then shows it again when both
     * fields are non-empty. For example, abcdef in the password field with an empty confirm field
     * keeps the button hidden until a character is typed into confirm.
     */
    private class PasswordWatcher implements TextWatcher
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            save.setVisibility(View.GONE);
            String psw1 = password.getText() == null ? null : password.getText().toString();
            String psw2 = confirm.getText() == null ? null : confirm.getText().toString();
            if (psw1 == null || TextUtils.isEmpty(psw1) || psw2 == null || TextUtils.isEmpty(psw2))
            {
                // no need to do anything
            }
            else
            {
                save.setVisibility(View.VISIBLE);
            }
        }
        
    }

}
