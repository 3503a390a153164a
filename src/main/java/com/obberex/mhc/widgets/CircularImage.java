/*
 * Draws a drawable as a circle-masked bitmap centred in the view, with a dark and a light thin
 * ring around it in theme colours. When the drawable is not a bitmap drawable, a filled light
 * circle is drawn in its place. initImageTile loads the ring width and colours and must run before
 * the first draw. initView sets the size and fraction that onDraw reads. onDraw computes the two
 * ring radii into fields, and drawImageTile then reads them.
 */
package com.obberex.mhc.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.UIHelper;

public class CircularImage extends View {

    private static final String TAG = "CircularImage";

    public enum Type {CHART, IMAGE, CIRCULAR_IMAGE, ICON};
    Type tileType = Type.CIRCULAR_IMAGE;
    Context context;
    private Drawable tileImage;
    private Path path = new Path();

    /**
     * Ring width in pixels. It is added to the scaled radius to get the outer ring radius, and it
     * stays 0 until init runs.
     */
    int chartGrayRingWidth;

    int chartDarkGrayCircle;
    int chartLightGrayCircle;
    int grayCircleRadius, lightGrayCircleRadius;
    int size = 0;
    /**
     * Share of half the smaller canvas side that is used as the inner radius before the ring width
     * is added.
     */
    float fraction = 0.7f;
    
    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Makes sure the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    public CircularImage(Context context) {
        super(context);
        this.context = context;
        setWillNotDraw(false);
    }

    /**
     * Until this runs, the colours are 0 (fully transparent) and the ring width is 0, so the rings
     * would not show.
     */
    private void init() {

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        chartGrayRingWidth = (int) getResources().getDimension(R.dimen.chartGrayRingWidth);
        chartDarkGrayCircle = context.getResources().getColor(R.color.chartDarkGrayCircle);
        chartLightGrayCircle = context.getResources().getColor(R.color.chartLightGrayCircle);
    }

    public void initImageTile(int index, Drawable setImage) {
        init();
        this.tileImage = setImage;
    }

    /**
     * A size of 0 or less keeps the current layout params. The view must already have a parent,
     * because the parent is invalidated without a null check.
     */
    public void initView(int size, float fraction) {
        this.size = size;
        this.fraction = fraction;
        View parent = (View) getParent();
        if (size>0) setLayoutParams(new FrameLayout.LayoutParams(size,size));
        parent.invalidate();
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        int minDimension = Math.min(width, height);
        int outerRadius = (minDimension/2);
        int centerX = width/2;
        int centerY = height/2;

        // Example on a 200x300 canvas with a 6 px ring: the min side is 200, outerRadius is 100,
        // and 100*0.7 gives 70. That makes the dark ring radius 76, the light ring radius 73, and
        // the image half-size 65 on a phone or 73 on a tablet.
        int diameter = (int) (outerRadius * fraction);

        float leftX = centerX + 0;
        float circleWidth = diameter + chartGrayRingWidth;
        grayCircleRadius = (int) circleWidth;
        float topY = centerY - 0;
        lightGrayCircleRadius = (int) circleWidth - 3;

        RectF tileBounds = new RectF();

        // normalize bounds for images
        float adjust =  lightGrayCircleRadius-8;

        // On tablets the image reaches the light ring. On phones it is inset 8 px, which leaves a
        // gap.
        if (UIHelper.isTablet(this.context)) {
            adjust = lightGrayCircleRadius;
        }
        tileBounds.set(leftX - adjust, topY - adjust, leftX + adjust, topY + adjust);

        drawImageTile(canvas, tileBounds);

    }

    private void drawImageTile(Canvas canvas, RectF tileBounds) {

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStyle(Paint.Style.FILL);


        Bitmap bitmap = null;

        // A null drawable or a non-bitmap drawable throws here, and both cases fall through to the
        // default circle.
        try {
            bitmap =  ((BitmapDrawable) tileImage).getBitmap();
        } catch (Exception e) {
            // tile image is missing or not a bitmap drawable
        }

        if (bitmap != null) {
            // A new masked bitmap is made on every draw and then scaled into tileBounds. It is
            // recycled right after drawing because nothing else holds it.
            Bitmap croppedBitmap = getCroppedBitmap(bitmap);
            canvas.drawBitmap(croppedBitmap, null, tileBounds, p);
            croppedBitmap.recycle();
        } else {
            // Show a default circle
            p.setColor(chartLightGrayCircle);
            // The fallback fill uses the outer ring radius, so it covers the area inside both
            // rings.
            canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, grayCircleRadius, p);

        }

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        float circleOffsetX = canvasWidth/2;
        float circleOffsetY = canvasHeight/2;

        // The rings use the centre of tileBounds, which is the canvas centre, so they share a
        // centre with the image.
        float centerX = tileBounds.centerX();
        float centerY = tileBounds.centerY();

        // dark grey ring
        p.setStyle(Paint.Style.STROKE);
        // The stroke is 2 px, and the light ring sits 3 px inside the dark one, so the two stay
        // visually separate.
        p.setStrokeWidth(2);
        p.setColor(chartDarkGrayCircle);
        path.reset();
        path.addCircle( centerX, centerY, grayCircleRadius, Path.Direction.CW);
        canvas.drawPath(path, p);

        // light grey ring
        p.setColor(chartLightGrayCircle);
        path.reset();
        path.addCircle(centerX, centerY, lightGrayCircleRadius, Path.Direction.CW);
        canvas.drawPath(path, p);

    }

    /**
     * Crops a bitmap to a square of its smallest side and masks it into a circle.
     */
    private Bitmap getCroppedBitmap(Bitmap bitmap) {

        int smallestSide = bitmap.getWidth();

        // resize for non-square, for example, 144x176
        if (bitmap.getWidth() > bitmap.getHeight()) smallestSide = bitmap.getHeight();

        // The square is taken from the top-left corner of the source, not its centre. For 144x176
        // it keeps the top 144 rows.
        Bitmap output = Bitmap.createBitmap(smallestSide, smallestSide, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, smallestSide, smallestSide);

        paint.setAntiAlias(true);
        // The bitmap is cleared to transparent so that everything outside the circle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(smallestSide/2, smallestSide/2, smallestSide/2, paint);
        // SRC_IN keeps source pixels only where the circle was painted. The mask's grey colour
        // never shows; only its coverage counts.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
