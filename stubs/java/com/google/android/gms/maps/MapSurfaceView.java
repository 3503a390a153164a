// Stand-in for the Google Maps SDK, which needs Google Play services (absent here).
// Written from this app's callers only.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The view of SupportMapFragment. It draws no tiles; each marker in view is a child view at its
 * projected position (its icon with its title under it; markers added again at the same place
 * with the same title show once, as on a map), the open info window sits above its marker, and
 * clicks on them become marker clicks and info window clicks.
 */
class MapSurfaceView extends FrameLayout {

    private static final int DEFAULT_MARKER_RADIUS_DP = 8;

    private final GoogleMap map;
    private final float density;

    private View infoWindow;
    private final Map<View, Marker> markerViews = new LinkedHashMap<>();

    MapSurfaceView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /** Rebuilds the marker views for the markers now in view. */
    void mapChanged() {
        for (View v : markerViews.keySet()) {
            removeView(v);
        }
        markerViews.clear();
        Projection projection = map.getProjection();
        Map<String, Marker> shown = new LinkedHashMap<>();
        for (Marker marker : map.getMarkers()) {
            PointF p = projection.toScreen(marker.getPosition());
            if (p.x < 0 || p.y < 0 || p.x > projection.width || p.y > projection.height) {
                continue;
            }
            String place = marker.getPosition().latitude + "," + marker.getPosition().longitude + "," + marker.getTitle();
            shown.remove(place);
            shown.put(place, marker); // the last added is on top
        }
        int index = 0;
        for (final Marker marker : shown.values()) {
            TextView v = new TextView(getContext());
            v.setText(marker.getTitle());
            v.setTextSize(10);
            v.setTextColor(Color.BLACK);
            v.setGravity(Gravity.CENTER_HORIZONTAL);
            v.setCompoundDrawablesWithIntrinsicBounds(null, iconOf(marker), null, null);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    map.markerTapped(marker);
                }
            });
            markerViews.put(v, marker);
            addView(v, index++, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
        invalidate();
    }

    void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View content = null;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            content = adapter.getInfoWindow(marker);
            if (content == null) {
                View contents = adapter.getInfoContents(marker);
                if (contents != null) {
                    content = frame(contents);
                }
            }
        }
        if (content == null) {
            content = frame(defaultContents(marker));
        }
        content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.infoWindowTapped(marker);
            }
        });
        infoWindow = content;
        // This stub adds the info window as a live view, so buttons or other clickable children
        // inside it handle their own taps. The Maps SDK instead draws the info window as a still
        // image, where only a click on the whole window reaches the app through the info window
        // click listener.
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
        }
    }

    private View frame(View contents) {
        FrameLayout frame = new FrameLayout(getContext());
        int pad = (int) (8 * density);
        frame.setPadding(pad, pad, pad, pad);
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(contents);
        return frame;
    }

    private View defaultContents(Marker marker) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(marker.getTitle());
        layout.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(getContext());
            snippet.setText(marker.getSnippet());
            layout.addView(snippet);
        }
        return layout;
    }

    private Drawable iconOf(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        Bitmap bitmap = icon == null ? null : icon.toBitmap(getContext());
        if (bitmap != null) {
            return new BitmapDrawable(getResources(), bitmap);
        }
        // The default icon drawn here is a red dot, unlike the Maps SDK, whose default marker is a
        // red pin.
        int size = (int) (2 * DEFAULT_MARKER_RADIUS_DP * density);
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(Color.RED);
        dot.setIntrinsicWidth(size);
        dot.setIntrinsicHeight(size);
        return dot;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Projection projection = map.getProjection();
        for (Map.Entry<View, Marker> e : markerViews.entrySet()) {
            // The bottom centre of the icon is on the marker's position; the title hangs below.
            View v = e.getKey();
            PointF p = projection.toScreen(e.getValue().getPosition());
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            int iconHeight = ((TextView) v).getCompoundDrawables()[1].getIntrinsicHeight();
            int l = (int) (p.x - w / 2f);
            int t = (int) (p.y - iconHeight);
            v.layout(l, t, l + w, t + h);
        }
        // The info window sits centred above its marker's icon.
        if (infoWindow != null && map.getInfoWindowMarker() != null) {
            Marker marker = map.getInfoWindowMarker();
            PointF p = projection.toScreen(marker.getPosition());
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            int l = (int) (p.x - w / 2f);
            int t = (int) (p.y - iconOf(marker).getIntrinsicHeight() - h);
            infoWindow.layout(l, t, l + w, t + h);
        }
    }
}
