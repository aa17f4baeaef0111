/*
 * Shows a map on which the user centres the spot where their vehicle is, then starts a fuel
 * request for that spot. Each camera move reverse-geocodes the map centre in the background,
 * caching results by position, and shows the address. Its postal code is then checked against
 * locally stored gas price records, with one network fetch if none is stored. Go is enabled when
 * the matching record is open, and disabled with a message when it is closed or missing. Tapping
 * Go checks location accuracy, picks a car, snapshots the map and passes the address, coordinates,
 * record and car to the request screen.
 */
package com.solrovik;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovik.Network.GasPriceRequest;
import com.solrovik.Network.Holders.GasPriceList;
import com.solrovik.Network.PhotoManager;
import com.solrovik.Utils.EnvironmentManager;
import com.solrovik.Utils.TouchableWrapper;
import com.solrovik.database.DatabaseHelper;
import com.solrovik.model.Car;
import com.solrovik.model.GasPrice;
import com.solrovik.model.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.dao.Dao;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationActivity extends BaseActivity implements TouchableWrapper.UpdateMapAfterUserInterection {
    boolean clickable;
    public boolean mapIsDragged;

    /**
     * Looks up one address for the first position given and logs its first address line, or its
     * locality when there are no further lines. Geocoder I/O failures are swallowed and the task
     * returns nothing.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, Void> {

        Context mContext;

        public ReverseGeocodingTask(Context context){
            super();
            mContext = context;
        }

        @Override
        protected Void doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            LatLng pos = params[0];
            try {
                List<Address> addresses = geocoder.getFromLocation(pos.latitude, pos.longitude, 1);
                if(addresses != null && addresses.size() > 0 ){
                    Address address = addresses.get(0);
                    String addressText = String.format("%s",
                            address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : address.getLocality());
                    Log.e("SolroVik", addressText);
                }
            } catch (IOException ioException) {

            }
            return null;
        }
    }

    /**
     * Accuracy threshold in meters. A last-known fix must be under it to be used at start-up, and
     * Go shows a warning above it unless the map was dragged.
     */
    public static float MIN_METERS = 30.0f;
    /**
     * Intent extra key for a LatLng; when present it sets the initial camera and the device
     * location is not consulted at start-up.
     */
    public static String LAT_LNG_KEY = "latLngKey";

    private ProgressBar progress;
    private TextView errorView;
    private View addressView;
    private TextView address;
    private Marker mMarker;
    private GasPrice currentGasprice;
    private Address currentAddress;

    private GoogleMap mMap;
    private Button goButton;
    private Button requestButton;

    /**
     * Hides Go and shows the spinner while a position and address are being worked out;
     * stopFindingLocation reverses this once an address arrives.
     */
    private void findingLocation() {
        goButton.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progress.animate();
    }

    private void stopFindingLocation() {
        goButton.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    private boolean findUserLocation;
    private Dao<GasPrice, String> dao;
    private boolean didShowGeoError;

    /**
     * Re-enables Go taps when the user comes back, e.g. from the request or cars screen, where
     * picking a car left clickable false.
     */
    @Override
    public void onResume() {
        super.onResume();
        clickable = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.location);
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
        }

        // In the test environment the title is replaced by the test marker rather than prefixed
        // with it.
        String title = "FuelMe";
        boolean isTest = EnvironmentManager.getInstance().isTest();
        if (isTest) {
            title = "(TEST)";
        }

        setTitle(title);

        errorView = (TextView) findViewById(R.id.errorView);
        // If the gas price DAO cannot be obtained the error is shown and onCreate returns early,
        // so the map, buttons and listeners below are never set up.
        try {
            DatabaseHelper helper = getHelper();
            dao = helper.getGasPriceDao();
        } catch (Exception ex) {
            Log.wtf("SolroVik", "Error getting gas price dao:", ex);
            errorView.setVisibility(View.VISIBLE);
            errorView.setText("Error in database. Contact Support.");
            return;
        }

        // maxMemory is in kilobytes and the cache gets an eighth of it; for a 256 MB heap limit
        // that is 262144 / 8 = 32768.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        cache = new LruCache(cacheSize) {
            protected int sizeOf(String key, Address address) {
                return address.toString().length();
            }
        };
        address = (TextView) findViewById(R.id.address);

        addressView = findViewById(R.id.address_view);
        goButton = (Button) findViewById(R.id.goButton);
        clickable = true;
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickable) {
                    // The warning shows only when the user has not dragged the map and the last
                    // fix is worse than 30 m. For example, a 45 m fix with no drag shows it, and
                    // so does the MAX_VALUE set by the my-location button until a new fix arrives.
                    if (!didDragMap && currentAccuracy > MIN_METERS) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LocationActivity.this);
                        builder.setMessage("Unfortunately we are unable to accurately determine your location. Please drag the map to the precise location of your vehicle.")
                                .setCancelable(true)
                                .setTitle("Oops")
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        clickable = true;
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // Blocks repeat taps while a request is being started. Case 1 and picking
                        // a car leave it false until onResume. The dialogs' negative buttons, their
                        // cancelling and the catch block reset it.
                        clickable = false;
                        // Back or a tap outside a car dialog dismisses it without a button.
                        DialogInterface.OnCancelListener enableGo = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clickable = true;
                            }
                        };
                        try {
                            DatabaseHelper helper = getHelper();
                            Dao<Car, String> carDao = helper.getCarDao();
                            final List<Car> cars = carDao.queryForAll();
                            // No cars offers to open the cars screen, exactly one goes straight to
                            // the request, and several open a chooser.
                            switch (cars.size()) {
                                case 0:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LocationActivity.this);
                                    builder.setMessage("Would you like to add a car?").setCancelable(true).setOnCancelListener(enableGo).setTitle("Car is required.").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(LocationActivity.this, CarsActivity.class);
                                            startActivity(intent);
                                        }
                                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            clickable = true;
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    break;
                                case 1:
                                    transitionToRequest(cars.get(0).getUuid());
                                    break;
                                default:
                                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(LocationActivity.this);
                                    alertDialog.setTitle("Please select your car.").setOnCancelListener(enableGo);

                                    // Labels are built in the same order as cars, so the chooser's
                                    // index maps straight back to the car through cars.get(which).
                                    String[] carsArray = new String[cars.size()];
                                    int index = 0;
                                    for (Car car : cars) {
                                        carsArray[index] = car.getYear() + " - " + car.getMake() + " " + car.getModel();
                                        index += 1;
                                    }


                                    // Passing -1 leaves no item preselected; a tap dismisses the
                                    // list and starts the request at once, with no confirm button.
                                    alertDialog.setSingleChoiceItems(carsArray, -1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Car car = cars.get(which);
                                            transitionToRequest(car.getUuid());
                                        }
                                    });
                                    alertDialog.show();
                                    break;
                            }
                        } catch (Exception e) {
                            Log.wtf("SolroVik", e);
                            clickable = true;
                        }
                    }
                }

            }

        });
        // Gives pressed feedback by turning the button grey on press and orange on release.
        // Returning false leaves the event unconsumed so the click listener above still fires.
        goButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(R.color.Grey));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(getResources().getColor(R.color.Orange));
                }
                return false;
            }
        });
        progress = (ProgressBar) findViewById(R.id.progressBar);
        addressView.setVisibility(View.GONE);
        // Go stays hidden until the first address lookup finishes and calls stopFindingLocation.
        findingLocation();

        mGeo = new Geocoder(this, Locale.getDefault());
        if (mMap == null) {
            MapFragment fragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
            mMap = fragment.getMap();
        }
        // Start position, in order of preference: the intent extra, a last-known fix under
        // MIN_METERS, then the current address if one is set. With none of them the camera is not
        // moved until a location update arrives.
        LatLng latLng = getIntent().getParcelableExtra(LocationActivity.LAT_LNG_KEY);
        if (latLng == null) {
            LocationManager locationManager = SolroVik.getLocationManager();
            Location location = locationManager.getLastKnownLocation(SolroVik.getLocationProvider());
            // A fix with 12 m accuracy is used and its accuracy stored for the Go check; one with
            // 50 m, or one without accuracy, is ignored here.
            if (location != null && location.hasAccuracy() && location.getAccuracy() < MIN_METERS) {
                currentAccuracy = location.getAccuracy();
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                findUserLocation = false;
                addressView.setVisibility(View.VISIBLE);
            } else {
                if (currentAddress != null) {
                    latLng = new LatLng(currentAddress.getLatitude(), currentAddress.getLongitude());
                }
                // Find current location
                findUserLocation = true;
            }

        } else {
            findUserLocation = false;
        }

        if (latLng != null) {
            // Zoom 19 is close to street level, so the map centre is a precise enough point for
            // the request.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19.0f));
        }

        //Show current location in app
        mMap.setMyLocationEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // The address bar is shown once map tiles have loaded, even if the start-up fix was not
        // good enough to show it earlier.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                addressView.setVisibility(View.VISIBLE);
            }
        });


        // Each fix recentres the map and records its accuracy until the user drags. Every recentre
        // in turn fires the camera listener below, so the address follows the device.
        mMap.setOnMyLocationChangeListener(
                new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        if (!didDragMap) {
                            currentAccuracy = location.getAccuracy();
                            findUserLocation = false;
                            LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 19.0f));
                        }
                    }
                });

        // Undoes a drag so fixes recentre the map again, and resets accuracy so Go warns until a
        // fresh fix arrives. Returning false lets the map's default centring still happen.
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                didDragMap = false;
                currentAccuracy = Double.MAX_VALUE;
                findUserLocation = true;
                findingLocation();
                return false;
            }
        });

        // Every camera change starts its own background task, so quick successive moves can run
        // several lookups at once. The views are updated only through runOnUiThread.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                final CameraPosition cp = cameraPosition;
                AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... objects) {
                        try {
                            String message = "";
                            // The key is the LatLng's string form, so only a return to exactly the
                            // same target reuses a cached address.
                            String key = cp.target.toString();
                            // The cache is declared without type parameters, hence the cast.
                            Address foundAddress = (Address) cache.get(key);

                            if (foundAddress == null) {
                                List<Address> listAddresses = mGeo.getFromLocation(cp.target.latitude, cp.target.longitude, 1);
                                if (listAddresses != null && listAddresses.size() > 0) {
                                    foundAddress = listAddresses.get(0);
                                    cache.put(key, foundAddress);
                                }
                            }
                            if (foundAddress != null) {
                                // An address whose highest line index is 0 shows its locality
                                // rather than its single line.
                                if (foundAddress.getMaxAddressLineIndex() > 0){
                                    message = foundAddress.getAddressLine(0);
                                }
                                else {
                                    message = foundAddress.getLocality();
                                }
                                final String postalCode = foundAddress.getPostalCode();
                                final String addressLine = message;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        address.setText(addressLine);
                                        // A null postal code reaches checkZipAvailability as a
                                        // non-match and shows the not-available message.
                                        checkZipAvailability(postalCode, false);
                                        stopFindingLocation();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        goButton.setEnabled(false);
                                    }
                                });
                            }
                            // Assigned on every lookup, including when nothing was found, so a
                            // camera position with no result leaves currentAddress null and Go disabled.
                            currentAddress = foundAddress;
                        } catch (IOException e) {
                            Log.e("SolroVik", "Error:  " + e.getLocalizedMessage(), e);
                            // The geocoder error message is shown only once per activity instance;
                            // later failures are just logged.
                            if(!didShowGeoError){
                                didShowGeoError = true;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorMessage("Problems with the GeoCoder service. Please restart your device!");

                                    }
                                });
                            }
                        }
                        return null;
                    }
                };
                task.execute();
            }
        });

    }

    @Override
    public void onUpdateMapAfterDrag() {
        didDragMap = true;

    }

    /**
     * Builds and starts the request screen for the current map centre and the given car. It relies
     * on currentGasprice and currentAddress, which are set by the address lookup and zip check.
     */
    private void transitionToRequest(final String carUuid) {
        final File file = new File(PhotoManager.getManager().direct.getPath() + "/request.jpg");

        // Removes the previous request image so the path passed on can only hold this request's
        // snapshot.
        if (file.exists()) {
            file.delete();
        }

        // The snapshot is delivered later through a callback, so writing the file happens
        // independently of building and starting the intent below; the intent carries only the
        // path.
        mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                // Keeps a full-width strip 300 pixels tall, starting at half the bitmap width
                // minus 25 pixels. For a 1080-pixel-wide snapshot that is rows 515 to 814; a
                // snapshot less than 815 pixels tall gives its bottom 300 rows.
                Bitmap output = Bitmap.createBitmap(bitmap, 0, Math.min((bitmap.getWidth() / 2) - 25, bitmap.getHeight() - 300), bitmap.getWidth(), 300);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument has no effect.
                    output.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (Exception ex) {

                    }
                }
            }
        });

        // Coordinates sent are the camera target, i.e. where the user placed the map, not the
        // device location.
        CameraPosition location = mMap.getCameraPosition();
        LatLng target = location.target;
        double latitude = target.latitude;
        double longitude = target.longitude;
        Intent intent = new Intent(this, RequestActivity.class);
        intent.putExtra(RequestActivity.REQUEST_LOCATION_KEY, address.getText().toString());
        intent.putExtra(RequestActivity.REQUEST_LATITUDE_KEY, latitude);
        intent.putExtra(RequestActivity.REQUEST_LONGITUDE_KEY, longitude);
        // Zip and gas price id come from the record accepted by checkZipAvailability, not from the
        // displayed address.
        intent.putExtra(RequestActivity.REQUEST_ZIP_KEY, currentGasprice.getZip());
        intent.putExtra(RequestActivity.REQUEST_CAR_UUID_KEY, carUuid);
        intent.putExtra(RequestActivity.REQUEST_GAS_PRICE_UUID_KEY, currentGasprice.getUuid());
        intent.putExtra(RequestActivity.REQUEST_BITMAP_KEY, file.getAbsolutePath());
        // The device location may not be known yet, e.g. after the map was dragged without a fix
        Location myLocation = mMap.getMyLocation();
        if (myLocation != null) {
            double elevation = myLocation.getAltitude();
            intent.putExtra(RequestActivity.REQUEST_ELEVATION_KEY, elevation);
        }
        // Each place field is lower-cased and added only when the geocoder supplied it; missing
        // ones are simply absent from the intent.
        String city = currentAddress.getLocality();

        if (city != null) {
            city = city.toLowerCase();
            intent.putExtra(RequestActivity.REQUEST_CITY_KEY, city);
        }

        String state = currentAddress.getAdminArea();

        if (state != null) {
            state = state.toLowerCase();
            intent.putExtra(RequestActivity.REQUEST_STATE_KEY, state);
        }

        String county = currentAddress.getSubAdminArea();
        if (county != null) {
            county = county.toLowerCase();
            intent.putExtra(RequestActivity.REQUEST_COUNTY_KEY, county);
        }

        String neighborhood = currentAddress.getSubLocality();

        if (neighborhood != null) {
            neighborhood = neighborhood.toLowerCase();
            intent.putExtra(RequestActivity.REQUEST_NEIGHBORHOOD_KEY, neighborhood);
        }

        startActivity(intent);
    }

    /**
     * Decides whether service is offered at a postal code and updates Go and the error view. A zip
     * with no local record triggers one network fetch; both success and failure re-run this with
     * didTryAndFetch true, so the second pass never fetches again. It only re-runs the local query
     * and does not read the fetched list directly.
     */
    private void checkZipAvailability(final String zip, final boolean didTryAndFetch) {
        GasPrice match = null;
        try {
            if (zip != null) {
                match = dao.queryBuilder().where().eq("zip", zip).queryForFirst();
            }
        } catch (Exception ex) {
            Log.wtf("SolroVik", ex);
            match = null;
        }
        if (zip != null && match == null && !didTryAndFetch) {
            // Go waits for the fetched record: until then currentGasprice is missing or another zip's.
            goButton.setEnabled(false);
            GasPriceRequest request = new GasPriceRequest(zip);
            // ALWAYS_EXPIRED keeps any cached response from being used, so the request goes to the
            // network each time.
            SolroVik.getSpiceManager().execute(request, request.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new RequestListener<GasPriceList>() {
                @Override
                public void onRequestFailure(SpiceException exception) {
                    checkZipAvailability(zip, true);
                }

                @Override
                public void onRequestSuccess(GasPriceList gasPriceList) {
                    checkZipAvailability(zip, true);
                }
            });
        } else {
            // Holds the message to show, and null means open. An open record leaves it null, a
            // closed record gives its closed message, and no record gives the not-available text.
            String isOpen = null;
            if (match != null) {
                if (!match.isOpen()) {
                    isOpen = match.getClosedMessage();
                }
            } else {
                isOpen = "Sorry, we're not available at your location.";
            }
            if (isOpen != null) {
                // Subscribes the install to a per-zip push channel, e.g. zip 12345 becomes
                // Z_12345. This is skipped if the channel is already in the stored list or there
                // is no zip.
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                if (installation != null){
                    List<String> subscriptions = installation.getList("channels");
                    if (subscriptions == null){
                        subscriptions = new ArrayList<String>();
                    }
                    if (zip != null) {
                        String channelZip = "Z_" + zip;
                        if (!subscriptions.contains(channelZip)){
                            ParsePush.subscribeInBackground(channelZip);
                        }
                    }
                }

                errorView.setVisibility(View.VISIBLE);
                errorView.setText(isOpen);
                // Go is disabled and dimmed to a quarter opacity, and the address view is
                // disabled, until a later lookup lands on an open zip.
                addressView.setEnabled(false);
                goButton.setEnabled(false);
                goButton.setAlpha(0.25f);
                return;
            } else {
                // Kept for transitionToRequest, which reads its zip and id.
                currentGasprice = match;
                errorView.setVisibility(View.GONE);
                addressView.setEnabled(true);
                goButton.setEnabled(true);
                goButton.setAlpha(1.0f);
            }

        }

    }

    /**
     * Maps a LatLng's string form to its geocoded Address. It is filled from the background lookup
     * tasks.
     */
    private LruCache cache;

    /**
     * The address cache in onCreate is sized by its own local value, not this field.
     */
    int cacheSize = 1048576;
    /**
     * True after a user drag; it stops fixes from moving the camera and waives the accuracy
     * warning.
     */
    private boolean didDragMap = false;
    private Geocoder mGeo;
    /**
     * Accuracy in meters of the last fix used, with MAX_VALUE meaning no usable fix yet.
     */
    private double currentAccuracy = Double.MAX_VALUE;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The user is read only by the card item, to see whether a card is already stored.
        User user = SolroVik.getCurrentUser();
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.profile:
                Intent profileIntent = new Intent(this, ProfileActivity.class);
                startActivity(profileIntent);
                return handled;
            case R.id.card:
                // With a card on file the user must confirm replacing it (the dialog cannot be
                // cancelled); with none, the card screen opens directly.
                if (user.getRedactedAccount() != null) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Replace Card?");
                    alert.setMessage("Would you like to replace card " + user.getRedactedAccount())
                            .setCancelable(false)
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(LocationActivity.this, CardActivity.class);
                                    startActivity(intent);
                                }
                            });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                } else {
                    Intent intent = new Intent(this, CardActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.share:
                Intent shareIntent = new Intent(this, ShareActivity.class);
                startActivity(shareIntent);
                break;
            case R.id.cars:
                try {
                    Intent carsIntent = new Intent(this, CarsActivity.class);
                    startActivity(carsIntent);
                    break;
                } catch (Exception ex) {
                    Log.wtf("SolroVik", "Error loading cars! " + ex.getLocalizedMessage());
                }
                // falls through to the requests screen when the cars screen can't be opened
            case R.id.requests:
                Intent requestIntent = new Intent(this, RequestsActivity.class);
                startActivity(requestIntent);
                break;
            case R.id.promo:
                Intent promoIntent = new Intent(this, PromoActivity.class);
                startActivity(promoIntent);
                break;
            default:
                break;
        }
        // handled never changes from true, so the || short-circuits and the superclass is not
        // called, even for unknown items.
        return handled || super.onOptionsItemSelected(item);
    }
}
