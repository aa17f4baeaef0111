/*
 * Base activity that the app's screens extend to get shared window setup, a blocking progress
 * spinner, alert dialogs and network error handling. onCreate fixes portrait orientation and can
 * hide the title and action bar, and onStart clears the app's notifications. executeRequest shows
 * the spinner and hands a request to the shared spice manager with an always-expired cache
 * duration. The showError, showErrorMessage and showMessage paths dismiss that spinner before
 * showing a dialog. The single dialog field is the spinner state that showSpinner and hideSpinner
 * guard.
 */
package com.solrovik;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.solrovik.Events.Event;
import com.solrovik.database.DatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The DatabaseHelper type parameter is what lets subclasses call getHelper() to reach the ORMLite
 * DAOs, such as the car DAO.
 */
public class BaseActivity extends OrmLiteBaseActivity<DatabaseHelper> {

    /**
     * The one progress dialog reused across requests; it stays null until the first showSpinner
     * call.
     */
    private ProgressDialog dialog;

    /**
     * Window features must be requested before any content view is set, so subclasses call this
     * before setContentView. Passing false keeps the action bar visible so a subclass can add up
     * navigation.
     */
    protected void onCreate(Bundle savedInstanceState, boolean hideTitle) {
        super.onCreate(savedInstanceState);

        if (hideTitle) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            if (hideTitle) {
                actionBar.hide();
            }
        }

        // Keep the layout unchanged when the soft keyboard is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default path hides both the title and the action bar.
        onCreate(savedInstanceState, true);
    }

    protected void onStart() {
        super.onStart();

        // Clear all notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This runs on every start of any subclass, so bringing any screen to the front dismisses
        // all notifications this app has posted.
        notificationManager.cancelAll();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void executeRequest(SpringAndroidSpiceRequest<?> request, String cacheKey, RequestListener listener) {
        setProgressBarIndeterminateVisibility(true);
        showSpinner();
        // ALWAYS_EXPIRED means a cached result under cacheKey is never reused, so each call goes
        // to the network. The listener must hide the spinner again, which showError and
        // showMessage do.
        SolroVik.getSpiceManager().execute(request, cacheKey, DurationInMillis.ALWAYS_EXPIRED, listener);
    }

    protected void showError(SpiceException exception) {
        String errMsg = exception.getLocalizedMessage();
        // For an HTTP 4xx error the response body replaces the generic message; for example, a 400
        // whose body reads "Invalid plate" shows exactly that text.
        if (exception.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException cause = (HttpClientErrorException) exception.getCause();
            errMsg = cause.getResponseBodyAsString();

            // A 401 while signed in posts a LOGOUT event instead of showing a dialog. The spinner
            // is hidden here because the return skips showErrorMessage, which would otherwise hide
            // it.
            if (cause.getStatusCode().equals(HttpStatus.UNAUTHORIZED) && SolroVik.getAuthenticated()) {
                //logout
                hideSpinner();
                try {
                    SolroVik.getEventBus().post(new Event(Event.EventType.LOGOUT, this));
                } catch (Exception ex) {
                    Log.wtf("SolroVik", ex);
                }

                return;
            }

            if (cause.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
                errMsg = "Not Found";
            } else {
                // An HTML error page would be unreadable in a dialog, so the status reason phrase,
                // such as "Forbidden", is shown instead.
                if (errMsg.startsWith("<html")) {
                    errMsg = cause.getStatusText();
                }
            }
        }

        showErrorMessage(errMsg);
    }

    protected void showErrorMessage(String errMsg) {
        hideSpinner();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("OOPS");

        // set dialog message
        alertDialogBuilder
                .setMessage(errMsg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    protected void showMessage(String message) {
        hideSpinner();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("SUCCESS");

        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    protected void showSpinner() {
        // Creation is skipped while a spinner is already showing, so chained requests, such as a
        // photo upload followed by a save, keep a single spinner.
        if (dialog == null || !dialog.isShowing()) {
            dialog = ProgressDialog.show(this, null, "Please wait...", true);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    protected void hideSpinner() {
        try {
            // Dismissal is skipped once the activity is finishing, and any exception from dismiss
            // is logged rather than thrown, so late request callbacks can call this.
            if (!isFinishing() && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            Log.wtf("SolroVik", ex);
        }
    }

    protected void removeKeyboard(IBinder token) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was opened.
        inputMethodManager.hideSoftInputFromWindow(token, 0);
    }

    protected void showKeyboard(IBinder token) {
        // The keyboard shows once the window has focus; a view's token is not yet set in onCreate.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
