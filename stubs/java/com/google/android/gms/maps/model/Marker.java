// Stand-in for the Google Maps SDK, which needs Google Play services (absent here).
// Written from this app's callers only.
package com.google.android.gms.maps.model;

/**
 * A marker placed on a map by GoogleMap.addMarker. Markers compare by identity, so they can be
 * map keys.
 */
public final class Marker {

    /**
     * The map that owns the marker, told when the marker changes or asks for its info window.
     */
    public interface Owner {
        void onMarkerChanged(Marker marker);

        void onShowInfoWindow(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, Owner owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        owner.onMarkerChanged(this);
    }

    /** The image set with setIcon, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        owner.onShowInfoWindow(this);
    }
}
