// Stand-in for the Google Maps SDK, which needs Google Play services (absent here).
// Written from this app's callers only; it keeps the same package and names so the app's code
// compiles and runs unchanged against it.
package com.google.android.gms.maps;

/**
 * Receives the map once SupportMapFragment.getMapAsync has it ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
