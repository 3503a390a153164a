// Stand-in for the Google Maps SDK, which needs Google Play services (absent here).
// Written from this app's callers only.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A marker image: a drawable resource or a bitmap, turned into a bitmap when the map draws it.
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /**
     * The image as a bitmap (used by the stand-in map view to draw markers). Drawables that are
     * not bitmaps are drawn at their intrinsic size; null if the resource cannot be read.
     */
    public Bitmap toBitmap(Context context) {
        if (bitmap != null) {
            return bitmap;
        }
        // Decoded once and kept, since the map draws its markers on every frame.
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resourceId);
        if (decoded != null) {
            bitmap = decoded;
            return decoded;
        }
        try {
            Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(out));
            bitmap = out;
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
