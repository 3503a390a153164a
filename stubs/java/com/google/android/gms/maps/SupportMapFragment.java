// Stand-in for the Google Maps SDK, which needs Google Play services (absent here).
// Written from this app's callers only; it keeps the same package and names so the app's code
// compiles and runs unchanged against it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that shows a map. getMapAsync hands the map to the callback on the main thread once
 * the fragment's view exists; callbacks asked for earlier wait for the view.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private MapSurfaceView mapView;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map, with its camera and markers, outlives a re-created view.
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
        }
        mapView = new MapSurfaceView(inflater.getContext(), map);
        map.attach(mapView);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverPendingCallbacks();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) {
            map.attach(null);
        }
        mapView = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (mapView != null) {
            deliverPendingCallbacks();
        }
    }

    private void deliverPendingCallbacks() {
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        final GoogleMap readyMap = map;
        // Posted, so the map is handed over after the view is attached, never from inside the
        // caller's own getMapAsync call.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(readyMap);
                }
            }
        });
    }
}
