/*
 * A view that draws a white rectangle over half the width and half the height, with a blurred
 * light-gray outline around it. It also writes a count string into a sibling label named
 * centerLabel. init must run after the view is attached to a parent, because it searches the
 * parent's view tree for that label.
 */
package com.obberex.mhc.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;

public class TotalsView  extends View {

    private static final String TAG = "TotalView";
    Context context;

    private Paint slicePaint = new Paint();
    String count = "";

    int lightGray;
    int value;

    public TotalsView(Context context) {
        super(context);

        this.context = context;
        setWillNotDraw(false);
    }

    public TotalsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setWillNotDraw(false);
    }

    public void init(String count) {

        this.count = count;

        // Requires a parent; the label lookup searches the whole parent subtree.
        View widgetContainer = (View) getParent();
        TextView centerLabel = (TextView) widgetContainer.findViewById(R.id.centerLabel);
        if (centerLabel != null) {
            centerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.summaryChartLabelSize));
            centerLabel.setText(this.count);
        }

        this.lightGray = this.context.getResources().getColor(R.color.lightgray);

        this.slicePaint.setAntiAlias(true);
        this.slicePaint.setDither(true);
        this.slicePaint.setStyle(Paint.Style.FILL);
        // Software rendering is used because BlurMaskFilter has no effect under hardware
        // acceleration.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);

        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        // For a 200×100 canvas the rectangle spans from (50,25) to (150,75), half of each
        // dimension around the centre.
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        slicePaint.setColor(Color.WHITE);
        RectF hole = new RectF();
        int left = w/2;
        int top = h/2;

        int width = w/4;
        int height = h/4;

        hole.set(left - width, top - height, left + width, top + height);

        slicePaint.setStyle(Paint.Style.FILL);
        slicePaint.setMaskFilter(null);
        canvas.drawRect(hole, slicePaint);

        slicePaint.setStyle(Paint.Style.STROKE);
        slicePaint.setColor(lightGray);
        // An OUTER blur of radius 15 paints only outside the stroke, giving a soft gray halo
        // around the white rectangle.
        slicePaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.OUTER));
        canvas.drawRect(hole, slicePaint);
    }
}
