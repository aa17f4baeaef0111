// Stand-in for the Google Maps UiSettings: which gestures the map accepts.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean allGesturesEnabled = true;

    /**
     * Only the flag is stored and nothing reads it; in Google Maps this turns the map's gestures
     * on or off.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
