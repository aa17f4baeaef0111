/*
 * Lets the user share a referral code by email, SMS or a Facebook link dialog, each using a
 * message built in onCreate around the code. The email version is HTML that also ends with the
 * user's first name. onCreate also starts a discount read for the app's UUID; its listener reveals
 * a line describing the user's credit amount and free delivery fees when either is positive. The
 * Facebook SDK is initialised before the callback manager and share dialog are created, and the
 * registered share callbacks do nothing. Home and cancel close the screen.
 */
package com.solrovik;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.solrovik.Network.Read.ReadDiscountRequest;
import com.solrovik.model.Discount;
import com.solrovik.model.User;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.NumberFormat;

public class ShareActivity extends BaseActivity {

    public static final String POST_FACEBOOK_KEY = "postFacebook";
    private TextView promoText;
    private TextView freeText;
    ShareDialog shareDialog;
    CallbackManager callbackManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Built once in onCreate and read by doEmail, doText and doFacebook, so those must run only
     * after onCreate.
     */
    String bodyMessageHtml;
    String bodyMessageString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);

        setContentView(R.layout.share);

        // show the home back icon.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        User user = SolroVik.getCurrentUser();

        // With referral code ABC12 this reads "Register using promo code, ABC12, and your delivery
        // fee is waived on your first fill."
        bodyMessageString = "Register using promo code, " + user.getReferralCode() + ", and your delivery fee is waived on your first fill.";
        bodyMessageHtml =
                "<p>" + bodyMessageString + "</p>" +
                        "<p>Please visit <a href=\"http://www.gasdelivery.example\">www.gasdelivery.example</a>" +
                        " for instructions on downloading the app</p><p>Thanks,</p><p>" + user.getFirstname() + "</p>";
        promoText = (TextView) findViewById(R.id.promoText);

        // Hidden until DiscountRequestListener finds a positive credit or delivery count.
        freeText = (TextView) findViewById(R.id.freeText);
        //hide free text
        freeText.setVisibility(View.GONE);

        ReadDiscountRequest discountRequest = new ReadDiscountRequest(SolroVik.getUuid());
        // With ONE_SECOND, a cached discount less than a second old is reused; otherwise it is
        // fetched again.
        SolroVik.getSpiceManager().execute(discountRequest, discountRequest.createCacheKey(), DurationInMillis.ONE_SECOND, new DiscountRequestListener());

        freeText = (TextView) findViewById(R.id.freeText);

        promoText.setText(user.getReferralCode());

        // Initialize the SDK before executing any other operations,
        // especially, if you're using Facebook UI elements.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Created only after sdkInitialize, as the SDK comment above requires.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });

    }

    /**
     * Takes a View so it can serve as a click handler. It sends both an HTML extra and a plain
     * styled text extra for mail apps that ignore EXTRA_HTML_TEXT.
     */
    public void doEmail(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Free delivery on your first fill");
        intent.putExtra(Intent.EXTRA_HTML_TEXT, bodyMessageHtml);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyMessageHtml));
        startActivity(intent);
    }


    /**
     * The SMS body is the plain message with the download instruction appended as text.
     */
    public void doText(View view) {
        String body = bodyMessageString + " Please visit http://www.gasdelivery.example for instructions on downloading the app";

        Intent intent;
        // From API 19 the default SMS app is asked for and targeted with ACTION_SEND; older
        // versions use the legacy MMS-SMS view type with an sms_body extra.
        if (Build.VERSION.SDK_INT >= 19) { // 19 IS KITKAT.
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // getDefaultSmsPackage can return null, and then the intent stays unpinned so any
            // text-sharing app can handle it.
            if (defaultSmsPackageName != null) {
                intent.setPackage(defaultSmsPackageName);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("sms_body", body);
        }
        startActivity(intent);
    }


    public void doFacebook(View view) {
        // When the share dialog cannot show link content, the tap does nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle("Get your first delivery free!")
                    .setContentDescription(
                            bodyMessageString)
                    .setContentUrl(Uri.parse("http://www.gasdelivery.example"))
                    .build();

            shareDialog.show(linkContent);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.cancel:
                finish();
                break;
            default:
                // Unhandled items fall through to the base class after the switch.
                success = false;
        }

        if (!success) {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }


    private class DiscountRequestListener implements RequestListener<Discount> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            showError(spiceException);
        }

        @Override
        public void onRequestSuccess(Discount discount) {

            // A null or deleted discount means no credit, and freeText stays hidden.
            if (discount == null || discount.isDeleted()) {
                //No credit.
            } else {
                NumberFormat n = NumberFormat.getCurrencyInstance();
                User user = SolroVik.getCurrentUser();
                freeText.setVisibility(View.VISIBLE);
                String discountAmount = null;
                // Only a positive amount produces a phrase, e.g. 5.0 gives "you currently have a
                // $5.00 credit".
                if (discount.getDiscountAmount() > 0.0F) {
                    discountAmount = "you currently have a " + n.format(discount.getDiscountAmount()) + " credit";
                }

                String delivery = null;
                if (discount.getCredits() > 0) {
                    // Plural agreement: 1 credit gives "your next 1 delivery fee is on us", and 2
                    // gives "your next 2 delivery fees are on us".
                    delivery = "your next " + discount.getCredits() +
                            " delivery fee" + (discount.getCredits() > 1 ? "s are " : " is ")
                            + "on us";

                }

                String space = ", ";
                // Only the last branch below uses space, and that branch runs only when both
                // phrases are set, so it always gets " and ".
                if (discountAmount != null && delivery != null) {
                    space = " and ";
                }

                if (discountAmount == null && delivery == null) {
                    freeText.setVisibility(View.GONE);
                } else if (discountAmount != null && delivery == null) {
                    freeText.setText(user.getFirstname() + ", " + discountAmount + ".");
                } else if (discountAmount == null && delivery != null) {
                    freeText.setText(user.getFirstname() + ", " + delivery + ".");
                } else {
                    // E.g. "<first name>, you currently have a $5.00 credit and your next 2
                    // delivery fees are on us."
                    freeText.setText(user.getFirstname() + ", " + discountAmount + space + delivery + ".");
                }

            }

        }
    }

}
