// Stand-in for the Google Maps SDK, which needs Google Play services (absent here).
// Written from this app's callers only.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between coordinates and screen pixels for one camera position and viewport size, using
 * the spherical Mercator projection: at zoom z the whole world is 256 * 2^z dp wide.
 */
public final class Projection {
    private static final double TILE_SIZE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final LatLng center;
    private final double worldSize;
    final int width;
    final int height;

    Projection(LatLng center, float zoom, float density, int width, int height) {
        this.center = center;
        this.worldSize = TILE_SIZE_DP * density * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    /**
     * The area the viewport shows. Longitudes are not wrapped, so the bounds can pass +-180 when
     * the viewport is wider than the world.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromWorld(worldX(center) - width / 2.0, worldY(center) + height / 2.0);
        LatLng northeast = fromWorld(worldX(center) + width / 2.0, worldY(center) - height / 2.0);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** Screen position of a coordinate, relative to the viewport's top left corner. */
    PointF toScreen(LatLng position) {
        float x = (float) (worldX(position) - worldX(center) + width / 2.0);
        float y = (float) (worldY(position) - worldY(center) + height / 2.0);
        return new PointF(x, y);
    }

    private double worldX(LatLng position) {
        return (position.longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(LatLng position) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private LatLng fromWorld(double x, double y) {
        double lng = x / worldSize * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }
}
