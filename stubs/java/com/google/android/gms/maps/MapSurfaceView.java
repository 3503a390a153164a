// Stand-in for the Google Maps SDK, which needs Google Play services (absent here).
// Written from this app's callers only.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * The view of SupportMapFragment. It draws no tiles, only a plain background and the markers at
 * their projected positions, shows the open info window above its marker, and turns taps and drags
 * into marker clicks, info window clicks and camera moves.
 */
class MapSurfaceView extends FrameLayout {

    private static final int DEFAULT_MARKER_RADIUS_DP = 8;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private final float density;

    private View infoWindow;
    private float downX, downY;
    private boolean dragging;
    private float dragDx, dragDy;

    MapSurfaceView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setClickable(true);
    }

    void mapChanged() {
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

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The info window sits centred above its marker's image.
        if (infoWindow != null && map.getInfoWindowMarker() != null) {
            Marker marker = map.getInfoWindowMarker();
            PointF p = map.getProjection().toScreen(marker.getPosition());
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            int l = (int) (p.x - w / 2f);
            int t = (int) (p.y - markerHeight(marker) - h);
            infoWindow.layout(l, t, l + w, t + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_HYBRID
                ? Color.rgb(58, 82, 58) : Color.rgb(236, 232, 222));
        canvas.save();
        canvas.translate(dragDx, dragDy);
        Projection projection = map.getProjection();
        for (Marker marker : map.getMarkers()) {
            PointF p = projection.toScreen(marker.getPosition());
            Bitmap bitmap = bitmapOf(marker);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
            } else {
                float r = DEFAULT_MARKER_RADIUS_DP * density;
                paint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y - r, r, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    dragDx = event.getX() - downX;
                    dragDy = event.getY() - downY;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragDx = 0;
                    dragDy = 0;
                    dragging = false;
                    map.dragged(downX, downY, event.getX(), event.getY());
                } else {
                    Marker hit = markerAt(event.getX(), event.getY());
                    if (hit != null) {
                        map.markerTapped(hit);
                    } else {
                        map.mapTapped();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragDx = 0;
                dragDy = 0;
                dragging = false;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The topmost (last added) marker whose image covers the point, or null. */
    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        List<Marker> markers = map.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF p = projection.toScreen(marker.getPosition());
            float halfWidth = markerWidth(marker) / 2f;
            if (x >= p.x - halfWidth && x <= p.x + halfWidth && y >= p.y - markerHeight(marker) && y <= p.y) {
                return marker;
            }
        }
        return null;
    }

    private Bitmap bitmapOf(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        return icon == null ? null : icon.toBitmap(getContext());
    }

    private float markerWidth(Marker marker) {
        Bitmap bitmap = bitmapOf(marker);
        return bitmap != null ? bitmap.getWidth() : 2 * DEFAULT_MARKER_RADIUS_DP * density;
    }

    private float markerHeight(Marker marker) {
        Bitmap bitmap = bitmapOf(marker);
        return bitmap != null ? bitmap.getHeight() : 2 * DEFAULT_MARKER_RADIUS_DP * density;
    }
}
