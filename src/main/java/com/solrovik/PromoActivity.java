/*
 * Shows the signed-in user's current promo message and lets the user apply a new promo code. On
 * create, a user with a valid stored code gets that code looked up in the local promo-code table;
 * if it is not there, a PromoRequest fetches it, and both paths end in setupUi. Applying a code
 * takes two steps: ApplyPromoRequest first, then a PromoRequest for the same code once the apply
 * succeeds. A CREDIT-type result only shows a congratulation dialog, while any other type is
 * written onto the user, persisted, and then shown through setupUi.
 */
package com.solrovik;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.solrovik.Network.Holders.PromoList;
import com.solrovik.Network.PromoRequest;
import com.solrovik.Network.Update.ApplyPromoRequest;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.Discount;
import com.solrovik.model.PromoCode;
import com.solrovik.model.User;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PromoActivity extends BaseActivity {
    /**
     * Entry field for a new code, read by validate and by doApply.
     */
    private EditText promoCode;
    /**
     * Message line that stays hidden unless setupUi finds an active promo code or a discount
     * listener builds a sentence.
     */
    private TextView promoText;
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.promo);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The current user is dereferenced without a null check, so this screen expects a
        // signed-in user.
        final User user = SolroVik.getCurrentUser();
        promoText = (TextView) findViewById(R.id.promoText);
        promoCode = (EditText) findViewById(R.id.promoCodeEdit);
        // Starts hidden so nothing is shown until a promo code is confirmed active.
        promoText.setVisibility(View.GONE);

        // Only a user whose stored code is valid triggers a lookup; otherwise the screen just
        // waits for input.
        if(user.isPromoCodeValid()) {
            final String code = user.getPromoCode();
            final DatabaseHelper dbHelper = SolroVik.getDatabaseHelper();
            RuntimeExceptionDao<PromoCode, String> dao = dbHelper.getSimplePromoCodeDao();
            PromoCode pc = null;
            try {
                // Takes the first local row whose "code" column equals the stored code; if the
                // query throws, pc stays null and the network fetch below runs instead.
                pc = dao.queryBuilder().where().eq("code", code).queryForFirst();
            }catch(Exception ex) {}

            if(pc != null) {
                setupUi(pc);
            }else {
                PromoRequest request = new PromoRequest(code);
                PromoRequestListener listener = new PromoRequestListener();
                // The listener passes the first returned promo code to setupUi, which is the same
                // path as a local hit.
                executeRequest(request, request.createCacheKey(), listener);
            }
        }
    }

    /**
     * Hides the spinner, resets the message to hidden, and shows it again only for a non-null
     * active code, as "Hi <first name>, <promo message>", so an inactive code leaves the line
     * blank.
     */
    private void setupUi(PromoCode pc)
    {
        hideSpinner();
        promoText.setVisibility(View.GONE);

        if(pc != null && pc.isActive()) {
            promoText.setVisibility(View.VISIBLE);
            User user = SolroVik.getCurrentUser();
            promoText.setText(("Hi " + user.getFirstname() + ", " + pc.getPromo_message()));
        }
    }

    public void doApply(final View view) {
        // validate returns null when input is present, or a two-element list holding a message and
        // the field to focus.
        List<Object> validationErrorList = validate();
        if (validationErrorList != null && validationErrorList.size() > 0) {
            // The casts depend on validate adding the String first and the EditText second.
            final String errorMessage = (String) validationErrorList.get(0);
            final EditText focusView = (EditText) validationErrorList.get(1);
            showErrorMessage(errorMessage);
            focusView.requestFocus();
        }else {
            final User user = SolroVik.getCurrentUser();
            // The code is read before any dialog opens, so the value applied is the one typed when
            // Apply was pressed.
            final String code = promoCode.getText().toString();

            // A user who already holds a valid code must confirm the replacement; "No" only
            // dismisses, and the code is never applied.
            if(user.isPromoCodeValid()) {
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("Do you want to replace your current promo code with " + code + "?" + "\n\nNote: Once a promo code is replaced it cannot be reused.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                applyPromoToUser(code);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }else{
                applyPromoToUser(code);
            }
        }
    }

    /**
     * Chains two requests: the apply call runs first, and the code's details are fetched only from
     * its success callback, so the details describe the code just applied.
     */
    private void applyPromoToUser(final String promoCode)
    {
        ApplyPromoRequest request = new ApplyPromoRequest(promoCode);
        executeRequest(request, request.createCacheKey(), new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
                showError(e);
            }

            @Override
            public void onRequestSuccess(Object o) {
                PromoRequest request = new PromoRequest(promoCode);
                // Runs straight on the shared spice manager with a one-second cache duration, so a
                // cached result older than one second is not reused.
                SolroVik.getSpiceManager().execute(request, request.createCacheKey(), DurationInMillis.ONE_SECOND, new RequestListener<PromoList>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        showError(e);
                    }

                    @Override
                    public void onRequestSuccess(PromoList promoList) {
                        final User user = SolroVik.getCurrentUser();
                        // A null or empty list changes nothing on screen.
                        if(promoList != null && promoList.size() > 0 ) {
                            final PromoCode pc = promoList.get(0);
                            // The CREDIT path skips setupUi, so it hides the spinner itself before
                            // showing the dialog and leaves the user's stored code untouched.
                            if(pc.getPromoCodeType().equals(PromoCode.PromoCodeType.CREDIT)) {
                                String message = user.getFirstname() + ", " + pc.getPromo_message();
                                hideSpinner();
                                new AlertDialog.Builder(PromoActivity.this)
                                        .setTitle("Congratulations")
                                        .setMessage(message)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            }else{
                                // Other types become the user's code, and createOrUpdate writes
                                // the user row to the local table before the message is shown.
                                user.setPromoCode(pc.getCode());
                                user.setPromoCodePresent(true);
                                final DatabaseHelper dbHelper = SolroVik.getDatabaseHelper();
                                RuntimeExceptionDao<User, String> dao = dbHelper.getSimpleUserDao();
                                dao.createOrUpdate(user);

                                setupUi(pc);
                            }
                        }
                    }
                });
            }
        });
    }

    private List<Object> validate()
    {
        List<Object> errorList = null;
        // StringUtils.isEmpty is true only for null or zero length, so input made only of spaces
        // passes this check.
        if(StringUtils.isEmpty(promoCode.getText())) {
            errorList = new ArrayList<Object>();
            errorList.add("Please enter a promo code.");
            errorList.add(promoCode);
        }
        return errorList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean retVal = true;

        // Home and the cancel item both close the screen and report the event handled; any other
        // item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.cancel:
                finish();
                handled = true;
                break;
        }

        if (!handled) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Builds a sentence from a discount's amount and delivery credits, and does nothing for a null
     * or deleted discount.
     */
    private class DiscountRequestListener implements RequestListener<Discount> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            showError(spiceException);
        }

        @Override
        public void onRequestSuccess(Discount discount) {
            if(discount != null && !discount.isDeleted()) {
                final NumberFormat formatter = NumberFormat.getCurrencyInstance();
                final User user = SolroVik.getCurrentUser();
                promoText.setVisibility(View.VISIBLE);
                final float discountAmount = discount.getDiscountAmount();
                // Example: an amount of 5.0 in a US locale gives "you currently have a $5.00
                // credit"; zero or less yields null.
                String discountLine = discountAmount > 0.0f ? "you currently have a " + formatter.format(discountAmount) + " credit" : null;
                final int credits = discount.getCredits();
                // One credit gives "your next 1 delivery fee is on us", two give "your next 2
                // delivery fees are on us", and zero gives null.
                String credit = credits > 0 ? ("your next " + credits + " delivery fee" + (credits > 1 ? "s are " : " is ") + "on us") : null;
                // Both parts are joined with "and"; when both are null, the line is hidden.
                if(discountLine != null && credit != null) {
                    promoText.setText(user.getFirstname() + ", " + discountLine + " and " + credit + ".");
                }else if(credit == null && discountLine != null) {
                    promoText.setText(user.getFirstname() + ", " + discountLine + ".");
                }else if(credit != null && discountLine == null) {
                    promoText.setText(user.getFirstname() + ", " + credit + ".");

                }else {
                    promoText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Passes the first code of the result to setupUi and ignores a null or empty list.
     */
    private class PromoRequestListener implements RequestListener<PromoList> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            showError(spiceException);
        }

        @Override
        public void onRequestSuccess(PromoList promoList) {
            PromoCode promoCode = promoList == null || promoList.isEmpty() ? null : promoList.get(0);
            if(promoCode != null) {
              setupUi(promoCode);
            }
        }
    }
}
