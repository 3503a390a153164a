// Stand-in for the Google Maps SDK, which needs Google Play services (absent here).
// Written from this app's callers only; it keeps the same package and names so the app's code
// compiles and runs unchanged against it.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that keeps its camera and the markers added to it. Every camera move calls the camera
 * change listener at once with the new position; the projection and visible region follow from
 * the camera and the size of the map view (the screen size while the view is not laid out yet).
 * Clicks on its markers and info window reach the listeners through MapSurfaceView.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Context context;
    private MapSurfaceView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled = false;
    private Marker infoWindowMarker;

    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void onMarkerChanged(Marker marker) {
            redraw();
        }

        @Override
        public void onShowInfoWindow(Marker marker) {
            if (markers.contains(marker)) {
                infoWindowMarker = marker;
                if (view != null) {
                    view.showInfoWindow(marker);
                }
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    void attach(MapSurfaceView view) {
        this.view = view;
        redraw();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The stand-in draws no tiles, so the type shows nowhere.
     */
    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The device's last known fix (GPS first, then network) while the my-location layer is on;
     * null when it is off, no fix is known or location access is not granted.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        try {
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            width = view.getWidth();
            height = view.getHeight();
        }
        return new Projection(cameraPosition.target, cameraPosition.zoom, metrics.density, width, height);
    }

    /**
     * Moves the camera and tells the camera change listener.
     */
    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        cameraPosition = new CameraPosition(update.target, zoom);
        redraw();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerOwner);
        markers.add(marker);
        redraw();
        return marker;
    }

    /**
     * Removes every marker and the open info window.
     */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        if (view != null) {
            view.hideInfoWindow();
        }
        redraw();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    /**
     * A tap on a marker goes to the marker click listener. When there is none, or it returns
     * false, the map shows the marker's info window and centres on it.
     */
    void markerTapped(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        moveCamera(new CameraUpdate(marker.getPosition(), cameraPosition.zoom));
    }

    void infoWindowTapped(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    private void redraw() {
        if (view != null) {
            view.mapChanged();
        }
    }
}
