/*
 * Shows one gas request, looked up in the local database by the UUID string extra of the launching
 * intent, in read-only fields: date, address, car and the user's redacted account. For FINISHED
 * requests it also shows a currency-formatted total and a cost breakdown. While the request is
 * still CREATED, a cancel button sends an update through the base activity's executeRequest, and
 * on success it retitles the screen and hides the button. A JPEG named after the request's UUID in
 * the photo manager's directory is shown when it exists and decodes. The home and cancel menu
 * items both close the screen.
 */
package com.solrovik;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovik.Network.PhotoManager;
import com.solrovik.Network.Update.UpdateRequest;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.GasRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.text.NumberFormat;

public class RequestDetailActivity extends BaseActivity {
    private EditText date;
    private EditText location;
    private EditText car;
    private EditText card;
    private EditText total;
    private TextView totalNote;
    private Button cancelButton;


    /**
     * Extra key under which callers such as RequestsActivity put the UUID of the request to show.
     */
    public static final String REQUEST_UUID_KEY = "RequestKey";
    /**
     * Loaded once in onCreate; the cancel listener changes its status in place before sending it
     * to the server.
     */
    private GasRequest gasRequest;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.request_detail);

        // show the home back icon.
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        String request_uuid = intent.getStringExtra(REQUEST_UUID_KEY);

        // Any exception in this block is logged and onCreate returns, leaving the remaining views
        // at their layout defaults. That includes the one raised when queryForId finds no row for
        // the UUID and returns null, so getStatus is called on null.
        try {
            DatabaseHelper helper = getHelper();
            gasRequest = helper.getGasRequestDao().queryForId(request_uuid);

            // The title starts as the status enum name; the finished branch below may replace it.
            setTitle(gasRequest.getStatus().name());

            date = (EditText) findViewById(R.id.dateInfo);
            date.setText(gasRequest.getUpdated_date());
            location = (EditText) findViewById(R.id.locationInfo);
            location.setText(gasRequest.getFriendlyAddress());
            car = (EditText) findViewById(R.id.carInfo);
            // Joins year, model and licence, e.g. 2012, Civic and ABC123 give "2012 Civic -
            // ABC123".
            String car_info = gasRequest.getCarYear() + " " + gasRequest.getCarModel() + " - " + gasRequest.getCarLicense();
            car.setText(car_info);
            card = (EditText) findViewById(R.id.cardInfo);
            card.setText(SolroVik.getCurrentUser().getRedactedAccount());

            // Currency formatter for the default locale, e.g. 3.5 formats as "$3.50" in a US
            // locale.
            NumberFormat n = NumberFormat.getCurrencyInstance();
            View totalDiv = findViewById(R.id.totalView);

            // The total section is hidden for every status except FINISHED.
            if (gasRequest.getStatus() != GasRequest.RequestStatus.FINISHED) {
                totalDiv.setVisibility(View.GONE);
            }
            else {
                if (GasRequest.RequestStatus.DECLINED.equals(gasRequest.getStatus())) {
                    setTitle("DECLINED");
                }
                else {
                    setTitle(gasRequest.getTransactionNumber());
                }

                totalDiv.setVisibility(View.VISIBLE);

                String totalText = n.format(gasRequest.getTotal());
                // No space follows the gallon count, e.g. 10 gallons at 3.5 with a 5.0 fee gives
                // "10gallons @$3.50/gallon + $5.00".
                String note = gasRequest.getGallons() + "gallons @" + n.format(gasRequest.getPricePerGallon()) + "/gallon" + " + " + n.format(gasRequest.getDeliveryFee());
                // A total of zero or less replaces the amount with the free message, and the
                // discount and service-charge parts are then left out of both texts.
                if (gasRequest.getTotal() <= 0) {
                    totalText = "FREE after applying your credit";
                }
                else {
                    if (gasRequest.getDiscount() > 0.0F) {
                        String discountText = n.format(gasRequest.getDiscount());
                        totalText += " including a " + discountText +" discount";
                    }

                    // The percent formatter multiplies by 100, and one minimum fraction digit
                    // turns 0.05 into "5.0%".
                    NumberFormat nf = NumberFormat.getPercentInstance();
                    nf.setMinimumFractionDigits(1);
                    // With a service charge of 0.75 at 0.05 the note gains " + $0.75 service
                    // charge(5.0%)".
                    note += " + " + n.format(gasRequest.getServiceCharge()) + " service charge(" + nf.format(gasRequest.getServiceChargePercent()) + ")";
                }

                total = (EditText) findViewById(R.id.totalInfo);
                total.setText(totalText);

                totalNote = (TextView) findViewById(R.id.totalNoteInfo);
                totalNote.setText(note);
            }

            // Only newly created requests can be cancelled.
            cancelButton = (Button) findViewById(R.id.cancelButton);
            // Only CREATED requests get a working cancel button; every other status hides it.
            if (gasRequest.getStatus() == GasRequest.RequestStatus.CREATED) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The status is set before the update is sent, so on failure the in-memory
                        // request stays CANCELLED and only showError runs.
                        gasRequest.setStatus(GasRequest.RequestStatus.CANCELLED);
                        UpdateRequest updateRequest = new UpdateRequest(gasRequest);
                        executeRequest(updateRequest, updateRequest.createCacheKey(), new RequestListener() {

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                showError(spiceException);
                            }

                            @Override
                            public void onRequestSuccess(Object o) {
                                hideSpinner();
                                // gasRequest now holds CANCELLED, so the title shows that name.
                                setTitle(gasRequest.getStatus().name());
                                cancelButton.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            } else {
                cancelButton.setVisibility(View.GONE);
            }

            imageView = (ImageView)findViewById(R.id.imageView);
            imageView.setVisibility(View.GONE);
            //lets look for the photo.
            String pictureFileName = PhotoManager.getManager().direct+ "/"+ gasRequest.getUuid() + ".jpg";
            File imgFile = new  File(pictureFileName);
            if(imgFile.exists()) {
                // decodeFile returns null for a file it cannot decode, which leaves the image view
                // hidden.
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (myBitmap != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(myBitmap);
                }
            }

        }
        catch (Exception e) {
            Log.wtf("SolroVik", "Error finding gas request: " + request_uuid );
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {

            // Home and the cancel menu item both just finish; any other item goes to the base
            // class.
            case android.R.id.home:
            case R.id.cancel:
                finish();
                break;

            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }
}
