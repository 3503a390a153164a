/*
 * Draws a horizontal risk bar in green, yellow and red bands and fills in the labels beside it.
 * init stores the band bounds, value and risk level, mirrors descending scales, styles the sibling
 * name and value TextViews found through the parent, picks the theme colors and requests a redraw.
 * onDraw then draws bands below the value's band at full size and fills the value's own band in
 * proportion to where the value sits inside it, using getRatio.
 */
package com.obberex.mhc.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;

public class RangeBarView extends View {
    private static final String TAG = "RangeBarView";
    int green;
    int lightGray;
    int direction = 1;
    int red;
    Context context;
    /**
     * After init, green spans start1 to end1, yellow end1 to end2 and red end2 to end3, matching
     * the getRatio calls in onDraw.
     */
    float end1;
    float end2;
    float end3;
    private Paint slicePaint = new Paint();
    String riskDisplayString;
    String name;
    String count = "";
    float start1;

    float value;
    String riskLevel;
    int yellow;

    public RangeBarView(Context context) {
        super(context);
        this.context = context;
        setWillNotDraw(false);
    }

    public RangeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setWillNotDraw(false);
    }

    /**
     * Needs a parent already, because the labels are looked up through getParent(). riskLevel must
     * be non-null when unknown is false, and onDraw also reads it.
     */
    public void init(String name, String riskDisplayString, String riskLevel, float start1, float end1, float end2, float end3, float value, int direction, boolean unknown) {
        this.name = name;
        this.riskDisplayString = riskDisplayString;
        this.riskLevel = riskLevel;
        this.start1 = start1;
        this.end1 = end1;
        this.end2 = end2;
        this.end3 = end3;
        this.value = value;
        this.direction = direction;
        // A descending scale is mirrored so the bar always runs from good to bad.
        if (direction == -1) {
            // Reads the parameters, not the fields, so the swap is complete: bounds 0, 10, 20, 30
            // become 30, 20, 10, 0, and a value of 25 then gives a green ratio of (25 - 30) / (20
            // - 30) = 0.5.
            this.start1 = end3;
            this.end1 = end2;
            this.end2 = end1;
            this.end3 = start1;
        }
        View layout = (View) getParent();
        TextView labelTextView = (TextView) layout.findViewById(R.id.bar_nameLabel);
        if (labelTextView != null) {
            ThemeManager.makeHeading2(labelTextView);
            labelTextView.setText(name);
        }
        TextView valueTextView = (TextView) layout.findViewById(R.id.bar_valueLabel);
        if (valueTextView != null) {
            if (unknown) {
                ThemeManager.styleFont(valueTextView, Theme.FIGURES_LABEL_UNKNOWN);
                // An unknown value hides the bar itself.
                setVisibility(View.GONE);
                // Changes only the text shown in the value label below; the riskDisplayString
                // field keeps the value stored above.
                riskDisplayString = "Unknown";
            } else if (riskLevel.equals("high")) {
                ThemeManager.styleFont(valueTextView, Theme.FIGURES_LABEL_HIGN);
            } else if (riskLevel.equals("borderline")) {
                ThemeManager.styleFont(valueTextView, Theme.FIGURES_LABEL_BORDERLINE);
            } else {
                ThemeManager.styleFont(valueTextView, Theme.FIGURES_LABEL_GOOD);
            }
            valueTextView.setText(riskDisplayString);
        }
        this.green = this.context.getResources().getColor(R.color.barGreen);
        this.yellow = this.context.getResources().getColor(R.color.barYellow);
        this.red = this.context.getResources().getColor(R.color.barRed);
        // These are assigned last, so the theme's risk-chart colors are the ones onDraw uses.
        this.green = ThemeManager.getChartColor(Theme.RISK_CHART, Theme.GOOD_COLOR);
        this.yellow = ThemeManager.getChartColor(Theme.RISK_CHART, Theme.WARNING_COLOR);
        this.red = ThemeManager.getChartColor(Theme.RISK_CHART, Theme.DANGER_COLOR);
        this.slicePaint.setAntiAlias(true);
        this.slicePaint.setDither(true);
        this.slicePaint.setStyle(Paint.Style.FILL);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        invalidate();
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        int yellowBarWidth;
        int redBarWidth = 0;
        String str = this.riskDisplayString;
        // A "?" or "Unknown" display string draws nothing; a null string falls through to drawing.
        if (str != null && (str.equals("?") || this.riskDisplayString.equals("Unknown"))) {
            return;
        }
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        // Green takes half the width, and yellow and red a quarter each. When end1 equals end2
        // there is no yellow, and red takes the other half: on a 400 px canvas that is
        // 200/100/100, or 200/0/200.
        int barWidth = canvasWidth / 2;
        int sideBarWidth = canvasWidth / 4;
        if (this.end1 == this.end2) {
            sideBarWidth = canvasWidth / 2;
            yellowBarWidth = 0;
        } else {
            yellowBarWidth = sideBarWidth;
        }
        // Only the value's band is scaled. "low" scales green and drops yellow, "borderline" keeps
        // green full and scales yellow, and any other level keeps green and yellow full and scales
        // red. With 400 px, "borderline" and a ratio of 0.5 give green 200 and yellow 50.
        if (this.riskLevel.equals("low")) {
            barWidth = (int) (((float) barWidth) * getRatio(this.start1, this.end1, this.value));
            yellowBarWidth = 0;
        } else if (this.riskLevel.equals("borderline")) {
            yellowBarWidth = (int) (((float) yellowBarWidth) * getRatio(this.end1, this.end2, this.value));
        } else {
            redBarWidth = (int) (((float) sideBarWidth) * getRatio(this.end2, this.end3, this.value));
        }
        RectF barRect = new RectF();
        barRect.set(0.0f, 0.0f, (float) barWidth, (float) canvasHeight);
        this.slicePaint.setColor(this.green);
        this.slicePaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(barRect, this.slicePaint);
        // Empty bands are skipped, and each band starts where the previous one ends.
        if (yellowBarWidth > 0) {
            barRect.set((float) barWidth, 0.0f, (float) (barWidth + yellowBarWidth), (float) canvasHeight);
            this.slicePaint.setColor(this.yellow);
            canvas.drawRect(barRect, this.slicePaint);
        }
        if (redBarWidth > 0) {
            barRect.set((float) (barWidth + yellowBarWidth), 0.0f, (float) (barWidth + yellowBarWidth + redBarWidth), (float) canvasHeight);
            this.slicePaint.setColor(this.red);
            canvas.drawRect(barRect, this.slicePaint);
        }
    }

    // Keeps a minimum visible fill of 20% of the segment.
    private float getRatio(float start, float end, float value) {
        // With start 0 and end 10, a value of 5 gives 0.5, while a value of 1 gives 0.1 and is
        // raised to 0.2, as is any value below start.
        float val = (value - start) / (end - start);
        if (((double) val) < 0.2d) {
            return 0.2f;
        }
        return val;
    }
}
