/*
 * Edits one car's license plate, fuel type and photo, or builds a new car from the year, make,
 * model and color passed in the intent. onCreate either loads an existing car from the local
 * database by the uuid extra or creates an unsaved Car. It then wires listeners that set the
 * photoChanged, licenseChanged and fuelTypeChanged flags and call setButtons to switch between
 * Save and Delete. Save uploads a changed photo first; save() then sends a create or update
 * request and, on success, reads the new car back or stores the updated car locally before
 * navigating up. Photos arrive from the camera or a picker through onActivityResult and
 * setCarImage, which decodes a downscaled bitmap.
 */
package com.solrovik;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrovik.Network.Create.CreateCarRequest;
import com.solrovik.Network.Create.CreatePhotoRequest;
import com.solrovik.Network.Delete.DeleteRequest;
import com.solrovik.Network.PhotoManager;
import com.solrovik.Network.Read.ReadCarRequest;
import com.solrovik.Network.Update.UpdateRequest;
import com.solrovik.model.Car;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CarDetailActivity extends BaseActivity {

    /**
     * Boolean extra; when true, the photo source dialog opens as soon as the screen is created.
     */
    public static final String CAR_TAKE_PICTURE_KEY = "carTakePictureKey";
    /**
     * String extra holding an existing car's uuid; without it the screen adds a new car.
     */
    public static final String CAR_UUID_KEY = "carUuidKey";
    /**
     * The two request codes let onActivityResult tell a camera result from a picked photo.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_SELECT_PHOTO = 2;
    private Car car;
    private TextView carInfo;
    private ImageButton carImageButton;
    private RadioButton regular;
    private RadioButton premium;
    private RadioButton diesel;
    private RadioGroup fuelTypeRadio;
    private EditText license;
    private Button saveButton;
    private Button deleteButton;
    /**
     * The last decoded, downscaled photo; the Save button uploads it only while photoChanged is
     * true.
     */
    private Bitmap carImageBitmap;
    /**
     * Each flag records a difference from the stored car. setButtons shows Save only while at
     * least one flag is set and the plate is not empty.
     */
    private boolean photoChanged;
    private boolean licenseChanged;
    private boolean fuelTypeChanged;
    /**
     * Camera output path. takePhoto leaves it as a plain absolute path, and setCarImage decodes
     * that path when the camera result is handled.
     */
    String mCurrentPhotoPath;

    protected void onCreate(Bundle savedInstanceState) {
        // Passing false keeps the action bar so the up arrow can be shown.
        super.onCreate(savedInstanceState, false);

        setContentView(R.layout.car_detail);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        carInfo = (TextView) findViewById(R.id.carLabel);
        license = (EditText) findViewById(R.id.plateText);
        saveButton = (Button) findViewById(R.id.saveBtn);
        deleteButton = (Button) findViewById(R.id.deleteBtn);
        // Both buttons start hidden until setButtons picks one once the car is known.
        saveButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        fuelTypeRadio = (RadioGroup) findViewById(R.id.fuelTypeRadio);
        carImageButton = (ImageButton) findViewById(R.id.carImageBtn);

        final String[] selection;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("PLEASE SELECT");

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // TAKE PHOTO is offered only when some activity can handle the camera intent, so the list
        // has either one or two entries.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            selection = new String[]{"TAKE PHOTO", "SELECT PHOTO"};
        } else {
            selection = new String[]{"SELECT PHOTO"};
        }

        final AlertDialog choiceAlert = builder.setSingleChoiceItems(selection, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which indexes the array chosen above, so on a device without a camera index 0 is
                // SELECT PHOTO.
                String selected = selection[which];

                if ("TAKE PHOTO".equals(selected)) {
                    takePhoto();
                } else {
                    selectPhoto();
                }
            }
        }).create();

        // Confirmation shown when the image is tapped: Yes opens the source choice, and No just
        // closes.
        final AlertDialog takeAlert = new AlertDialog.Builder(this)
                .setTitle("Would you like to take a new photo?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        choiceAlert.show();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();

        carImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                takeAlert.show();
            }
        });

        photoChanged = false;
        licenseChanged = false;
        fuelTypeChanged = false;
        regular = (RadioButton) findViewById(R.id.radioRegular);
        premium = (RadioButton) findViewById(R.id.radioPremium);
        diesel = (RadioButton) findViewById(R.id.radioDiesel);
        String carUuid = getIntent().getStringExtra(CAR_UUID_KEY);
        if (carUuid != null) {
            try {
                // Any exception thrown while loading the car or filling the form is only logged.
                car = getHelper().getCarDao().queryForId(carUuid);
                license.setText(car.getLicense());
                // Regular is checked by default, which also covers a null fuel type; it is
                // replaced only for PREMIUM or DIESEL.
                regular.setChecked(true);
                premium.setChecked(false);
                diesel.setChecked(false);
                if (car.getFuelType() == Car.FuelType.PREMIUM) {
                    regular.setChecked(false);
                    premium.setChecked(true);
                    diesel.setChecked(false);
                } else if (car.getFuelType() == Car.FuelType.DIESEL) {
                    regular.setChecked(false);
                    premium.setChecked(false);
                    diesel.setChecked(true);
                }
                // A photo is requested only when the car already has a stored URL.
                if (car.getPhotoUrl() != null)
                    PhotoManager.getManager().loadBitmap(car.getPhotoUrl(), carImageButton);
            } catch (Exception ex) {
                Log.e("SolroVik", "Whoops.." + ex.getMessage());
            }
        } else {
            // A new car takes its fields from extras keyed by the year, make, model and color
            // screens' constants. Its uuid stays null, which isNewCar and setButtons rely on.
            String year = getIntent().getStringExtra(CarYearActivity.CAR_YEAR_KEY);
            String make = getIntent().getStringExtra(CarMakeActivity.CAR_MAKE_KEY);
            String model = getIntent().getStringExtra(CarModelActivity.CAR_MODEL_KEY);
            String color = getIntent().getStringExtra(CarColorActivity.CAR_COLOR_KEY);

            car = new Car();
            car.setYear(year);
            car.setMake(make);
            car.setModel(model);
            car.setColor(color);

            // Focus goes to the plate field, the first thing a new car needs.
            license.requestFocus();
        }

        setTitle(car.getYear() + " " + car.getMake());
        setButtons();

        carInfo.setText(car.getModel() + " - " + car.getColor());

        fuelTypeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The flag is recomputed from scratch on each change by comparing the checked
                // button with the car's stored type, so switching away and back clears it. A null
                // stored type is compared as REGULAR.
                fuelTypeChanged = false;
                boolean regularChecked = regular.isChecked();
                boolean dieselChecked = diesel.isChecked();
                boolean premiumChecked = premium.isChecked();

                Car.FuelType fuelType = car.getFuelType();
                if (fuelType == Car.FuelType.DIESEL) {
                    if (!dieselChecked)
                        fuelTypeChanged = true;
                } else if (fuelType == Car.FuelType.PREMIUM) {
                    if (!premiumChecked)
                        fuelTypeChanged = true;
                } else {
                    if (!regularChecked)
                        fuelTypeChanged = true;
                }

                setButtons();
            }
        });

        license.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The plate uses the same recompute pattern. With a stored "ABC123", typing
                // "ABC1234" sets the flag, and deleting that last character clears it. For a new
                // car the stored license is null, so any text sets the flag.
                licenseChanged = false;
                String newLic = s.toString();
                if (!newLic.equals(car.getLicense())) {
                    licenseChanged = true;
                }

                setButtons();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyboard is hidden before the spinner dialog appears.
                removeKeyboard(saveButton.getWindowToken());
                // A changed photo is uploaded first. Its success result is taken as the photo URL
                // and stored on the car before save() runs, so the create or update request
                // carries the new URL.
                if (photoChanged) {
                    CreatePhotoRequest request = new CreatePhotoRequest(carImageBitmap);
                    executeRequest(request, request.createCacheKey(), new RequestListener() {
                        @Override
                        public void onRequestFailure(SpiceException exception) {
                            showError(exception);
                        }

                        @Override
                        public void onRequestSuccess(Object o) {
                            String photoUrl = (String) o;
                            car.setPhotoUrl(photoUrl);
                            save();
                        }
                    });
                } else
                    save();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeKeyboard(deleteButton.getWindowToken());

                // On success the spinner is hidden and the screen closes; failures go through
                // showError.
                final DeleteRequest request = new DeleteRequest(car);
                executeRequest(request, request.createCacheKey(), new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        hideSpinner();
                        finish();
                    }

                    @Override
                    public void onRequestFailure(SpiceException exception) {
                        showError(exception);
                    }
                });
            }
        });

        boolean takePicture = getIntent().getBooleanExtra(CAR_TAKE_PICTURE_KEY, false);
        if (takePicture)
            choiceAlert.show();
    }

    private void save() {

        // The fuel type is read from the radio buttons and falls back to REGULAR when neither
        // premium nor diesel is checked.
        final String licenseText = license.getText().toString();

        final Car.FuelType finalFuelType;
        Car.FuelType fuelType = Car.FuelType.REGULAR;
        if (premium.isChecked()) fuelType = Car.FuelType.PREMIUM;
        else if (diesel.isChecked()) fuelType = Car.FuelType.DIESEL;

        // The nested listeners below can only capture a final variable, so the chosen type is
        // copied here.
        finalFuelType = fuelType;

        SpringAndroidSpiceRequest request;
        String cacheKey;
        // A new car is created from its separate fields. An existing car is mutated in place with
        // the new plate and fuel type before the whole object is sent.
        if (isNewCar()) {
            request = new CreateCarRequest(car.getColor(), licenseText, car.getMake(), car.getModel(), car.getYear(), "false", fuelType, car.getPhotoUrl());
            cacheKey = ((CreateCarRequest) request).createCacheKey();
        } else {
            car.setLicense(licenseText);
            car.setFuelType(fuelType);
            request = new UpdateRequest(car);
            cacheKey = ((UpdateRequest) request).createCacheKey();
        }

        executeRequest(request, cacheKey, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException exception) {
                showError(exception);
            }

            @Override
            public void onRequestSuccess(Object o) {
                // The flags are cleared and the buttons refreshed straight away, so Save hides
                // even while the follow-up read is running.
                licenseChanged = false;
                photoChanged = false;
                fuelTypeChanged = false;
                setButtons();

                // A String result is the id of a newly created car, which is then read back
                if (o instanceof String) {
                    String id = (String) o;

                    final ReadCarRequest request = new ReadCarRequest(id);
                    executeRequest(request, request.createCacheKey(), new RequestListener() {
                        @Override
                        public void onRequestSuccess(Object o) {
                            // The diesel notice is shown after a successful save in both branches;
                            // the car is still stored with the DIESEL type.
                            if (finalFuelType == Car.FuelType.DIESEL)
                                showDieselError();
                            else {
                                hideSpinner();
                                NavUtils.navigateUpFromSameTask(CarDetailActivity.this);
                            }
                        }

                        @Override
                        public void onRequestFailure(SpiceException exception) {
                            showError(exception);
                        }
                    });
                } else {
                    try {
                        // An update result is not a String, so the already mutated car is written
                        // to the local database directly.
                        getHelper().getCarDao().createOrUpdate(car);
                        if (finalFuelType == Car.FuelType.DIESEL)
                            showDieselError();
                        else {
                            hideSpinner();
                            NavUtils.navigateUpFromSameTask(CarDetailActivity.this);
                        }
                    } catch (Exception ex) {
                        Log.wtf("SolroVik", ex);
                    }
                }
            }
        });
    }

    private void showDieselError() {
        // The spinner stays up behind this dialog; OK hides it and navigates up.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CarDetailActivity.this);

        // set title
        alertDialogBuilder.setTitle("SORRY");

        // set dialog message
        alertDialogBuilder
                .setMessage("Unfortunately we do not offer diesel fuel at this time.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        hideSpinner();
                        NavUtils.navigateUpFromSameTask(CarDetailActivity.this);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // takePhoto overwrites this "file:" form with the plain path as soon as the call returns.
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    private void selectPhoto() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The result arrives in onActivityResult under REQUEST_SELECT_PHOTO, with the picked
        // image's uri in the intent data.
        startActivityForResult(photoPickerIntent, REQUEST_SELECT_PHOTO);
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.wtf("SolroVik", ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                // EXTRA_OUTPUT tells the camera to write the full image to this file, so the image
                // is read back from mCurrentPhotoPath rather than from the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void setCarImage(Uri targetUri) {
        // Target size of the image
        int targetW = 200;
        int targetH = 200;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass decodes only the bounds, filling outWidth and outHeight without
        // allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        if (targetUri != null) {
            // A content stream can be read only once, so the uri is opened again for the second
            // pass.
            try (InputStream stream = getContentResolver().openInputStream(targetUri)) {
                BitmapFactory.decodeStream(stream, null, bmOptions);
            } catch (Exception ex) {
                Log.wtf("SolroVik", ex);
            }
        } else {
            BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        }
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a scaled-down Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = null;
        if (targetUri != null) {
            try (InputStream stream = getContentResolver().openInputStream(targetUri)) {
                bitmap = BitmapFactory.decodeStream(stream, null, bmOptions);
            } catch (Exception ex) {
                Log.wtf("SolroVik", ex);
            }
        } else {
            bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        }

        // Only a successful decode marks the photo as changed; a failed one leaves the previous
        // image and the flags as they were.
        if (bitmap != null) {
            carImageButton.setImageBitmap(bitmap);
            carImageBitmap = bitmap;
            photoChanged = true;
            setButtons();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result is decoded from the saved file, and any other successful result is
        // treated as a picked photo whose uri comes from the intent. A cancelled result changes
        // nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            setCarImage(null);
        } else if (resultCode == RESULT_OK) {
            Uri targetUri = data.getData();
            setCarImage(targetUri);
        }
    }

    private boolean isNewCar() {
        // A car counts as new while its uuid is null, as for a Car built from intent extras.
        boolean newCar = true;
        if (car.getUuid() != null)
            newCar = false;

        return newCar;
    }

    private void setButtons() {
        // An empty plate hides Save and shows Delete. A change with a plate present shows only
        // Save, and no change shows only Delete. Delete is then hidden for a car without a uuid,
        // so a new car with nothing to save shows neither button.
        if (license.getText().length() == 0) {
            saveButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        } else if (photoChanged || licenseChanged || fuelTypeChanged) {
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
        }
        else  {
            deleteButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
        }

        if (car.getUuid() == null)
            deleteButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.car_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            // The cancel item navigates up and, having no break, then also runs the home case's
            // finish(). The home up arrow only finishes.
            case R.id.cancel:
                NavUtils.navigateUpFromSameTask(this);
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }
}
