// Stand-in for the Google Maps GoogleMap: keeps camera and settings, follows the device's LocationManager, draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final LocationListener deviceListener = this::onDeviceLocation;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mapType = 1;
    private boolean viewUp;
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnMapLoadedCallback loadedCallback;
    private OnMyLocationChangeListener myLocationListener;
    private OnMyLocationButtonClickListener myLocationButtonListener;
    private OnCameraChangeListener cameraListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    void viewReady() {
        // Counts as loaded as soon as the fragment's view exists, while the real map waits until
        // its tiles have been drawn.
        viewUp = true;
        fireLoaded();
    }

    private void fireLoaded() {
        if (viewUp && loadedCallback != null) {
            main.post(() -> {
                OnMapLoadedCallback callback = loadedCallback;
                loadedCallback = null;
                if (callback != null) {
                    callback.onMapLoaded();
                }
            });
        }
    }

    private void onDeviceLocation(Location location) {
        myLocation = location;
        if (myLocationListener != null) {
            myLocationListener.onMyLocationChange(location);
        }
    }

    public final void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        myLocationEnabled = enabled;
        if (!enabled) {
            manager.removeUpdates(deviceListener);
            return;
        }
        for (String provider : manager.getAllProviders()) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                myLocation = last;
            }
        }
        // the passive provider hears every fix the device gets
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, deviceListener, Looper.getMainLooper());
    }

    public final Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // Never called in this stub, since no my-location button is drawn; the real map calls it
        // when that button is tapped.
        myLocationButtonListener = listener;
    }

    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        fireLoaded();
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public final void moveCamera(CameraUpdate update) {
        final CameraPosition position = update.position;
        // Stored exactly as given, without the zoom clamping the real map applies to its allowed
        // range.
        camera = position;
        main.post(() -> {
            if (cameraListener != null) {
                cameraListener.onCameraChange(position);
            }
        });
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public final void snapshot(final SnapshotReadyCallback callback) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A blank bitmap the size of the whole screen, where the real map captures its own view
        // with tiles and markers.
        final Bitmap blank = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        main.post(() -> callback.onSnapshotReady(blank));
    }
}
