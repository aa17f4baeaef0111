/*
 * Collects card details through a CreditCardForm and saves them as a payment card for the current
 * user. Pressing Save validates the form, converts it into a Stripe Card and validates that too.
 * Stripe then turns the card into a token asynchronously. The token id and a masked alias go to
 * the server in a CreateCardRequest, and only after that succeeds is the user re-fetched with a
 * UserRequest. When the user request also succeeds, the screen shows a toast, hides the spinner
 * and closes. A failure at any step is reported through the BaseActivity error helpers.
 */
package com.solrovik;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrovik.Network.Create.CreateCardRequest;
import com.solrovik.Network.UserRequest;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.creditcardentry.library.CreditCard;
import com.solrovik.creditcardentry.library.CreditCardForm;
import com.solrovik.model.User;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class CardActivity extends BaseActivity {
    /**
     * Built in code and added to the "layer" layout rather than declared in XML.
     */
    private CreditCardForm form;
    private LinearLayout linearLayout;
    private Button save;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.card);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        user = SolroVik.getCurrentUser();
        linearLayout = (LinearLayout) findViewById(R.id.layer);
        form = new CreditCardForm(this);
        linearLayout.addView(form);
        save = (Button) findViewById(R.id.saveBtn);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two checks guard the save: the form's own validation first, then Stripe's
                // validateCard on the converted card; both failures show the same message.
                if (form.isCreditCardValid()) {
                    CreditCard card = form.getCreditCard();
                    String expDate = card.getExpDate();
                    // The expiry string is split on "/": the part before it is parsed as the month
                    // and the part after it as the year. parseInt throws if either part is not
                    // numeric.
                    String[] dates = expDate.split("/");
                    Card stripeCard = new Card(card.getCardNumber(), Integer.parseInt(dates[0]),
                            Integer.parseInt(dates[1]), card.getSecurityCode());
                    stripeCard.setAddressZip(card.getZipCode());
                    if (stripeCard.validateCard()) {
                        // The keyboard is dismissed and the spinner shown before the asynchronous
                        // token call, so the user cannot edit while it runs.
                        removeKeyboard(save.getWindowToken());
                        showSpinner();
                        try {
                            // The publishable key comes from EnvironmentManager. An exception
                            // thrown while building the client or starting tokenization lands in
                            // the catch below and is only logged.
                            Stripe stripe = new Stripe(
                                    EnvironmentManager.getInstance().stripeKey()
                            );
                            stripe.createToken(stripeCard, new TokenCallback() {

                                @Override
                                public void onSuccess(Token token) {
                                    // Twelve asterisks plus the card's last four digits; for last4
                                    // "1234" the alias is "************1234".
                                    String alias = "************" + token.getCard().getLast4();
                                    CreateCardRequest req = new CreateCardRequest(token.getId(), alias);
                                    // Requests go through BaseActivity.executeRequest with a cache
                                    // key that each request builds for itself.
                                    executeRequest(req, req.createCacheKey(), new RequestListener() {

                                        @Override
                                        public void onRequestFailure(SpiceException e) {
                                            showError(e);
                                        }

                                        @Override
                                        public void onRequestSuccess(Object result) {
                                            // The user is looked up by SolroVik.getUuid() rather
                                            // than through the user field, and the activity passes
                                            // itself as the second argument.
                                            UserRequest requestUser = new UserRequest(
                                                    SolroVik.getUuid(),
                                                    CardActivity.this
                                            );
                                            executeRequest(requestUser, requestUser.createCacheKey(), new RequestListener() {

                                                @Override
                                                public void onRequestFailure(SpiceException e) {
                                                    showError(e);
                                                }

                                                @Override
                                                public void onRequestSuccess(Object user) {
                                                    // This listener's parameter named user shadows the
                                                    // activity's user field.
                                                    Toast toast = Toast.makeText(CardActivity.this, "Card Saved!", Toast.LENGTH_LONG);
                                                    toast.show();
                                                    hideSpinner();
                                                    finish();
                                                }

                                            });
                                        }

                                    });
                                }

                                @Override
                                public void onError(Exception error) {
                                    // Tokenization errors from Stripe are shown using the
                                    // exception's localized message.
                                    showErrorMessage(error.getLocalizedMessage());
                                }

                            });
                        } catch (Exception e) {
                            Log.wtf("SolroVik", "Error Authenticating with Stripe:" + e.getLocalizedMessage());
                        }
                    } else {
                        showErrorMessage("Card is invalid");
                    }
                } else {
                    showErrorMessage("Card is invalid");
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // The Up arrow and the cancel item both just close the screen without saving.
            case android.R.id.home:
                finish();
                break;
            case R.id.cancel:
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }
}
