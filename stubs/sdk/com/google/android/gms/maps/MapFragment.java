// Stand-in for the Google Maps MapFragment: a fragment with a plain view (no tiles) that hosts a GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    public final GoogleMap getMap() {
        // Built even before the view exists, when MapFragment's getMap returns null.
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        getMap().viewReady();
        return view;
    }

    @Override
    public void onDestroy() {
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
        super.onDestroy();
    }
}
