// Stand-in for the Google Maps SDK, which needs Google Play services (absent here).
// Written from this app's callers only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Builds camera moves for GoogleMap.moveCamera.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres the camera on latLng at the given zoom level (0 shows the whole world in 256 dp;
     * each level doubles the scale).
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
