/*
 * Screen with a company text field and a menu whose cancel item returns to SplashActivity; every
 * other menu item gets the default Activity handling.
 */
package com.solrovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class RegisterCompanyActivity extends Activity {
    private EditText companyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_company);

        companyText = (EditText) findViewById(R.id.companyText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_company, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case R.id.cancel: {
                // FLAG_ACTIVITY_CLEAR_TOP removes any screens above an existing SplashActivity, so
                // cancelling drops the whole registration stack.
                Intent intent = new Intent(this, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                retVal = true;
                break;
            }

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    public void doNext(View view) {
        Bundle extras = getIntent().getExtras();
    }

    public void displayCompanies(View view) {
        Bundle extras = getIntent().getExtras();
    }
}
