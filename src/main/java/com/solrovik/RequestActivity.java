/*
 * Shows a screen for requesting fuel delivery for one stored car at one map point. The caller
 * passes coordinates, address parts, a photo path and the UUIDs of a stored car and gas price as
 * intent extras. onCreate reads them, draws a fixed hybrid map with a pin and fills the price
 * labels from the local database, then a network call refreshes the price for the zip and redraws
 * the labels. Plus and minus buttons keep a garage level and an hours count in fields that are
 * later sent with the request. A tap on the request button runs createAlert, which checks the
 * card, fuel type, price and open state before offering the submit dialog, while the clickable
 * flag stops a second dialog from opening.
 */
package com.solrovik;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovik.Network.Create.CreateGasRequest;
import com.solrovik.Network.GasPriceRequest;
import com.solrovik.Network.Holders.GasPriceList;
import com.solrovik.Network.PhotoManager;
import com.solrovik.Network.Read.ReadGasRequest;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.Car;
import com.solrovik.model.GasPrice;
import com.solrovik.model.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.text.NumberFormat;

public class RequestActivity extends BaseActivity {

    /**
     * Intent extra names read in onCreate; a caller starting this screen puts its values under
     * these keys. Missing doubles fall back to 0 and missing strings to null.
     */
    public static final String REQUEST_BITMAP_KEY = "REQUEST_BITMAP_KEY";
    public static final String REQUEST_CAR_UUID_KEY = "REQUEST_CAR_UUID_KEY";
    public static final String REQUEST_GAS_PRICE_UUID_KEY = "REQUEST_GAS_PRICE_UUID_KEY";
    public static final String REQUEST_LATITUDE_KEY = "REQUEST_LATITUDE_KEY";
    public static final String REQUEST_LONGITUDE_KEY = "REQUEST_LONGITUDE_KEY";
    public static final String REQUEST_LOCATION_KEY = "REQUEST_LOCATION_KEY";
    public static final String REQUEST_ZIP_KEY = "REQUEST_ZIP_KEY";
    public static final String REQUEST_COUNTY_KEY = "REQUEST_COUNTY_KEY";
    public static final String REQUEST_CITY_KEY = "REQUEST_CITY_KEY";
    public static final String REQUEST_STATE_KEY = "REQUEST_STATE_KEY";
    public static final String REQUEST_NEIGHBORHOOD_KEY = "REQUEST_NEIGHBORHOOD_KEY";
    public static final String REQUEST_ELEVATION_KEY = "REQUEST_ELEVATION_KEY";

    private boolean btnLock = false;
    private ImageView imageView;
    /**
     * car and gasPrice start as the database rows for the passed UUIDs; gasPrice may then be
     * replaced by the network result for the same zip, and setPriceText and createAlert both read
     * whichever is current.
     */
    private Car car;
    private GasPrice gasPrice;
    /**
     * Path of the captured photo; after a successful submit the file is renamed into the photo
     * manager's folder under the new request's UUID.
     */
    private String requestImagePath;
    private TextView fuelMePrice;
    private TextView fuelMePriceDetail;
    private TextView avgPrice;
    private TextView avgPriceDetail;
    private TextView addressDetail;
    private TextView hoursDetail;
    /**
     * Address parts and coordinates are copied from the intent and forwarded unchanged to
     * CreateGasRequest on submit.
     */
    private String state;
    private String neighborhood;
    private double elevation;
    private String county;
    private String city;
    private String zip;
    private String location;
    private double latitude;
    private double longitude;
    private Button garagePlus;
    private Button garageMinus;
    private Button hoursPlus;
    private Button hoursMinus;
    /**
     * The garage level runs from 0 to 6; 0 shows as N/A and 6 as LEVEL 6+.
     */
    private int maxGarageLevel = 6;
    private int currentGarageLevel = 0;
    private TextView garageLevelDetail;
    /**
     * handleHoursButtonClick clamps hours to 2..8, but currentHours starts at 0 and stays 0 until
     * an hours button is pressed, so 0 is what a submitted request carries if those buttons are
     * never used.
     */
    private int maxHours = 8;
    private int minHours = 2;
    private int currentHours = 0;
    /**
     * Set false when the request button opens a dialog; set true again by each dismissing dialog
     * button, by a failed submit and by onResume. While it is false, further taps do nothing.
     */
    private boolean clickable;
    private boolean submitRequest;

    @Override
    public void onResume() {
        super.onResume();

        // The card dialogs' Yes buttons open CardActivity without resetting clickable, so coming
        // back to this screen re-enables the request button here.
        clickable = true;
    }

    /**
     * Shared by both garage buttons: the passed button sets the step direction by identity, then
     * the value is clamped and the button at the reached end is disabled. Both buttons are first
     * re-enabled so that leaving an end turns its button back on. Example: at 5, plus gives 6,
     * plus is disabled and the label reads LEVEL 6+; minus then gives 5 and LEVEL 5.
     */
    void handleGarageButtonClick(Button button) {

        garageMinus.setEnabled(true);
        garagePlus.setEnabled(true);

        if (button == garageMinus) {
            currentGarageLevel--;
        } else {
            currentGarageLevel++;
        }

        if (currentGarageLevel <= 0) {
            garageMinus.setEnabled(false);
            currentGarageLevel = 0;
        } else if (currentGarageLevel >= maxGarageLevel) {
            garagePlus.setEnabled(false);
            currentGarageLevel = maxGarageLevel;
        }

        // The label text, not the number, is what the submit sends as the garage level.
        String text = "N/A";
        if (currentGarageLevel > 0) {
            text = "LEVEL " + currentGarageLevel;
            if (currentGarageLevel >= maxGarageLevel) {
                text = text + "+";
            }
        }
        garageLevelDetail.setText(text);
    }

    /**
     * Same pattern as the garage handler, clamped to minHours..maxHours. Since currentHours starts
     * at 0, the first plus press gives 1, which clamps to 2 with minus disabled, so the label
     * stays LESS THAN 2 HOURS; the next press gives 3 and LESS THAN 3 HOURS; reaching 8 disables
     * plus and shows MORE THAN 8 HOURS.
     */
    void handleHoursButtonClick(Button button) {

        hoursMinus.setEnabled(true);
        hoursPlus.setEnabled(true);

        if (button == hoursMinus) {
            currentHours--;
        } else {
            currentHours++;
        }

        if (currentHours <= minHours) {
            hoursMinus.setEnabled(false);
            currentHours = minHours;
        } else if (currentHours >= maxHours) {
            hoursPlus.setEnabled(false);
            currentHours = maxHours;
        }

        String text = "LESS THAN 2 HOURS";
        if (currentHours > minHours) {
            text = "LESS THAN " + currentHours + " HOURS";
            if (currentHours >= maxHours) {
                text = "MORE THAN " + currentHours + " HOURS";
            }
        }
        hoursDetail.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.request);

        ActionBar actionbar = this.getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        imageView = (ImageView) findViewById(R.id.imageView);


        requestImagePath = getIntent().getStringExtra(
                REQUEST_BITMAP_KEY);


        // Coordinates default to 0 when absent; the map and the submitted request use them as
        // given.
        latitude = getIntent().getDoubleExtra(
                REQUEST_LATITUDE_KEY, 0);

        longitude = getIntent().getDoubleExtra(
                REQUEST_LONGITUDE_KEY, 0);

        // Map Fragment
        final LatLng latLng = new LatLng(latitude, longitude);
        MapFragment mapFragment = ((MapFragment) getFragmentManager()
                .findFragmentById(R.id.map));
        // The map comes from the fragment in the layout; camera and marker wait for the loaded
        // callback so they are applied once tiles are ready.
        final GoogleMap mMap = mapFragment.getMap();
        mMap.setMyLocationEnabled(false);
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Zooms to level 19 on the passed point and drops the app's map_pin marker there.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                        19));

                // center location marker
                mMap.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
            }
        });
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        UiSettings settings = mMap.getUiSettings();
        // All gestures are off, so the map stays a fixed preview of the spot.
        settings.setAllGesturesEnabled(false);
        // end map fragment

        EditText locationInfo = (EditText) findViewById(R.id.locationInfo);
        EditText carInfo = (EditText) findViewById(R.id.carInfo);


        garagePlus = (Button) findViewById(R.id.garagePlus);
        garageMinus = (Button) findViewById(R.id.garageMinus);
        hoursPlus = (Button) findViewById(R.id.hoursPlus);
        hoursMinus = (Button) findViewById(R.id.hoursMinus);

        // Both minus buttons start disabled because the starting values are already at or below
        // their lower bounds.
        garageMinus.setEnabled(false);
        hoursMinus.setEnabled(false);

        // Each listener passes its own button so the shared handler can tell plus from minus.
        garagePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGarageButtonClick(garagePlus);
            }
        });

        garageMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGarageButtonClick(garageMinus);
            }
        });

        hoursPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHoursButtonClick(hoursPlus);
            }
        });

        hoursMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHoursButtonClick(hoursMinus);
            }
        });

        fuelMePrice = (TextView) findViewById(R.id.fuelme_price);
        avgPrice = (TextView) findViewById(R.id.average_price);
        fuelMePriceDetail = (TextView) findViewById(R.id.fuelme_price_detail);
        avgPriceDetail = (TextView) findViewById(R.id.average_price_detail);
        garageLevelDetail = (TextView) findViewById(R.id.garage_value);
        hoursDetail = (TextView) findViewById(R.id.hours_detail);
        addressDetail = (TextView) findViewById(R.id.address);

        Button requestButton = (Button) findViewById(R.id.requestBtn);

        location = getIntent().getStringExtra(
                REQUEST_LOCATION_KEY);
        addressDetail.setText(location);

        city = getIntent().getStringExtra(
                REQUEST_CITY_KEY);
        county = getIntent().getStringExtra(
                REQUEST_COUNTY_KEY);
        state = getIntent().getStringExtra(
                REQUEST_STATE_KEY);
        neighborhood = getIntent().getStringExtra(
                REQUEST_NEIGHBORHOOD_KEY);
        zip = getIntent().getStringExtra(
                REQUEST_ZIP_KEY);
        elevation = getIntent().getDoubleExtra(
                REQUEST_ELEVATION_KEY, 0);

        // Car and price are looked up by UUID in the local database so the labels fill at once,
        // before the network refresh.
        DatabaseHelper databaseHelper = getHelper();

        // setPriceText sits inside the try, so a missing row (null car or price) fails there as
        // well and lands in the catch. The catch hides the request button, which means createAlert
        // is never reached without both objects.
        try {
            String carUuid = getIntent().getStringExtra(REQUEST_CAR_UUID_KEY);
            car = databaseHelper.getCarDao().queryForId(carUuid);

            String gasUuid = getIntent().getStringExtra(REQUEST_GAS_PRICE_UUID_KEY);
            gasPrice = databaseHelper.getGasPriceDao().queryForId(gasUuid);
            setPriceText();
        } catch (Exception e) {
            Log.wtf("SolroVik", "Problems finding car or gasprice", e);
            requestButton.setVisibility(View.GONE);
        }


        // create the request
        GasPriceRequest gasPriceRequest = new GasPriceRequest(
                zip);

        // execute the request
        SolroVik.getSpiceManager().execute(gasPriceRequest,
                gasPriceRequest.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new RequestListener<GasPriceList>() {
                    // A failed refresh only reports the error; the database price stays on screen.
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        showError(spiceException);
                    }

                    @Override
                    public void onRequestSuccess(GasPriceList result) {
                        // Takes the first returned price whose zip equals the intent's zip; if
                        // none matches, the database price stays. ALWAYS_EXPIRED treats any cached
                        // copy as stale, so the list is fetched again on each visit.
                        for (GasPrice aResult : result) {
                            if (aResult.getZip().equals(zip)) {
                                gasPrice = aResult;
                                break;
                            }
                        }
                        // Without the car or any price there is nothing to show (the request
                        // button was hidden above).
                        if (car != null && gasPrice != null)
                            setPriceText();
                    }
                });

        clickable = true;

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // createAlert builds a fresh dialog on each accepted tap, so its checks see the
                // card state and price at that moment.
                if (clickable) {
                    clickable = false;
                    AlertDialog alert = createAlert();
                    if (alert != null) {
                        alert.show();
                    }
                }
            }
        });

        requestButton
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Grey while pressed and red on release. Returning false leaves the event
                        // unconsumed, so the click listener above still fires.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundColor(getResources().getColor(
                                    R.color.Grey));
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.setBackgroundColor(getResources().getColor(
                                    android.R.color.holo_red_light));
                        }
                        return false;
                    }
                });

    }

    /**
     * Picks one dialog by priority: no card on file, then an expired card. Only when neither
     * applies are fuel type, price and open state checked, falling through to the submit dialog.
     * Example: a premium car with a valid card, a premium price of 0 and an open station gets the
     * free-gas refusal.
     */
    private AlertDialog createAlert() {
        AlertDialog alert = null;
        AlertDialog.Builder alertDialogBuilder = null;

        // check for credit card
        User user = SolroVik.getCurrentUser();
        // A non-null redacted account counts as a card on file. With a valid card the builder
        // stays null, and that null is what lets the price checks below run.
        if (user.getRedactedAccount() != null) {

            // check if card is expired
            if (user.isCardExpired()) {
                alertDialogBuilder = new AlertDialog.Builder(this);
                // set title
                alertDialogBuilder.setTitle("YOUR CREDIT CARD IS EXPIRED");

                // set dialog message
                alertDialogBuilder
                        .setMessage(
                                "Would you like to change your credit card?")
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    // Yes leaves clickable false; onResume restores it when the
                                    // user returns from CardActivity.
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(
                                                RequestActivity.this,
                                                CardActivity.class);
                                        startActivity(intent);
                                    }
                                });
                alertDialogBuilder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                clickable = true;
                                dialog.dismiss();
                            }
                        });
            }

        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
            // set title
            alertDialogBuilder
                    .setTitle("A CREDIT CARD IS REQUIRED");

            // set dialog message
            alertDialogBuilder
                    .setMessage("Would you like to add a credit card?")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(
                                            RequestActivity.this,
                                            CardActivity.class);
                                    startActivity(intent);
                                }
                            });
            alertDialogBuilder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            clickable = true;
                            dialog.dismiss();
                        }
                    });
        }

        if (alertDialogBuilder == null) {
            // The price follows the car's fuel type, with regular for any type other than premium
            // or diesel.
            double priceGas = gasPrice.getRegularPrice();
            if (car.getFuelType() == Car.FuelType.PREMIUM) {
                priceGas = gasPrice.getPremiumPrice();
            } else if (car.getFuelType() == Car.FuelType.DIESEL) {
                priceGas = gasPrice.getDieselPrice();
            }

            // Diesel is refused before the price test, so a diesel car never reaches the submit
            // dialog whatever its price.
            if (car.getFuelType() == Car.FuelType.DIESEL) {
                alertDialogBuilder = new AlertDialog.Builder(this);
                // set title
                alertDialogBuilder.setTitle("SORRY");

                // set dialog message
                alertDialogBuilder
                        .setMessage(
                                "Unfortunately we do not off diesel fuel at this time.")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        clickable = true;
                                        dialog.dismiss();
                                    }
                                });
            } else if (priceGas <= 0) {
                // A zero or negative price for the car's grade counts as no price and is refused.
                alertDialogBuilder = new AlertDialog.Builder(this);
                // set title
                alertDialogBuilder.setTitle("SORRY");

                // set dialog message
                alertDialogBuilder
                        .setMessage(
                                "Unfortunately we are unable to offer free gas. Please try again later.")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        clickable = true;
                                        dialog.dismiss();
                                    }
                                });
            } else if (!gasPrice.isOpen()) {
                // A closed station shows the message that the price object supplies.
                alertDialogBuilder = new AlertDialog.Builder(this);
                // set title
                alertDialogBuilder.setTitle("SORRY");

                // set dialog message
                alertDialogBuilder
                        .setMessage(
                                gasPrice.getClosedMessage())
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        clickable = true;
                                        dialog.dismiss();
                                    }
                                });
            } else {

                // This is the only path that sends a request: OK builds CreateGasRequest from the
                // intent fields, the garage label text, the car UUID and currentHours.
                alertDialogBuilder = new AlertDialog.Builder(this);
                // set title
                alertDialogBuilder.setTitle(null);

                // set dialog message
                alertDialogBuilder
                        .setTitle("SUBMIT REQUEST")
                        .setMessage(
                                "Remember to unlock or crack the fuel door on your car!")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();

                                        // The garage level goes out as its label text, for example
                                        // N/A, LEVEL 3 or LEVEL 6+.
                                        CreateGasRequest request = new CreateGasRequest(
                                                latitude, longitude, location,
                                                zip,
                                                garageLevelDetail.getText()
                                                        .toString(), car.getUuid(),
                                                city, state, county,
                                                neighborhood, elevation,
                                                currentHours);
                                        executeRequest(
                                                request,
                                                request.createCacheKey(),
                                                new RequestListener() {
                                                    @Override
                                                    public void onRequestFailure(SpiceException spiceException) {
                                                        // Failure re-enables the request button so the user
                                                        // can try again.
                                                        clickable = true;
                                                        showError(spiceException);
                                                    }

                                                    @Override
                                                    public void onRequestSuccess(Object result) {
                                                        hideSpinner();
                                                        // A String result is the new request's UUID. Any
                                                        // other result skips the photo move and the
                                                        // follow-up read, but the screen still closes.
                                                        if (result instanceof String) {
                                                            String requestUuid = (String) result;

                                                            // Renames the photo to <uuid>.jpg in the photo
                                                            // manager's folder, tying it to the new request; if
                                                            // the file does not exist, nothing is moved.
                                                            File imageFile = new File(requestImagePath);
                                                            if (imageFile.exists()) {
                                                                String newPath = PhotoManager.getManager().direct + "/" + requestUuid + ".jpg";
                                                                File newImageFile = new File(newPath);
                                                                imageFile.renameTo(newImageFile);
                                                            }

                                                            ReadGasRequest readGasRequest = new ReadGasRequest(requestUuid);
                                                            // Fetches the new request from the server with no
                                                            // listener, so its result is not handled in this
                                                            // screen.
                                                            SolroVik.getSpiceManager().execute(readGasRequest, readGasRequest.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, null);
                                                        }
                                                        finish();

                                                    }
                                                });
                                    }
                                });

                alertDialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                clickable = true;
                                dialog.dismiss();
                            }
                        });
            }
        }

        // create alert dialog
        if (alertDialogBuilder != null) {
            alert = alertDialogBuilder.create();
        }
        return alert;
    }

    /**
     * Fills the four price labels from the current car and gasPrice, both of which must be
     * non-null. It is called from onCreate and again after the network refresh. The grade follows
     * the fuel type, with regular for anything but diesel or premium. Amounts use the default
     * locale's currency format, so 3.459 shows as $3.46 under a US locale.
     */
    private void setPriceText() {

        NumberFormat nf = NumberFormat.getCurrencyInstance();

        double fuelMePriceValue = gasPrice.getRegularPrice();
        if (car.getFuelType() == Car.FuelType.DIESEL) {
            fuelMePriceValue = gasPrice.getDieselPrice();
        } else if (car.getFuelType() == Car.FuelType.PREMIUM) {
            fuelMePriceValue = gasPrice.getPremiumPrice();
        }

        fuelMePrice.setText(nf.format(fuelMePriceValue));
        // The detail line is PER GALLON - followed by the fuel type's string form.
        fuelMePriceDetail.setText("PER GALLON - " + car.getFuelType());
        // avg price
        double avgPriceValue = gasPrice.getAvgRegularPrice();
        if (car.getFuelType() == Car.FuelType.DIESEL) {
            avgPriceValue = gasPrice.getAvgDieselPrice();
        } else if (car.getFuelType() == Car.FuelType.PREMIUM) {
            avgPriceValue = gasPrice.getAvgPremiumPrice();
        }

        avgPrice.setText(nf.format(avgPriceValue));
        // Reads as the station count, then STATIONS NEAR, then the price's zip.
        avgPriceDetail.setText(gasPrice.getNumberstations() + " STATIONS NEAR "
                + gasPrice.getZip());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.request, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {

            // The menu's cancel item and the action bar Up arrow both just close the screen; other
            // items go to the base class.
            case R.id.cancel:
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
