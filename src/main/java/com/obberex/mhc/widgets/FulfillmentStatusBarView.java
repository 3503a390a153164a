package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Status bar of a reward fulfilment: three stages (earned, pending, processed) drawn as dots at the
 * left, centre and right, joined by a line. A reached stage and the line leading to it take the
 * complete colour, the others the incomplete colour. ThemeManager.styleStatusBar sets the stages
 * and colours; the stage labels and dates are separate views of the layout.
 */
public class FulfillmentStatusBarView extends View {

    private static final String TAG = "FulfillmentStatusBar";

    static final int STAGES = 3;

    boolean[] reached = new boolean[STAGES];
    int completeColor = Color.parseColor("#2E9E4F");
    int incompleteColor = Color.parseColor("#D3D3D3");

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FulfillmentStatusBarView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public FulfillmentStatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public FulfillmentStatusBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void setStatus(boolean earned, boolean pending, boolean processed) {
        reached[0] = earned;
        reached[1] = pending;
        reached[2] = processed;
        invalidate();
    }

    public void setCompleteColor(int completeColor) {
        this.completeColor = completeColor;
        invalidate();
    }

    public void setIncompleteColor(int incompleteColor) {
        this.incompleteColor = incompleteColor;
        invalidate();
    }

    /**
     * With wrap_content the bar is 24dp high.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultHeight = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(defaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float centerY = (top + bottom) / 2;
        float radius = Math.max(1, (bottom - top) / 2);
        float lineWidth = Math.max(1, radius / 2);

        // Dot centres: the outer dots touch the edges.
        float[] x = new float[STAGES];
        for (int i = 0; i < STAGES; i++) {
            x[i] = left + radius + i * (right - left - 2 * radius) / (STAGES - 1);
        }

        paint.setStyle(Paint.Style.FILL);
        for (int i = 1; i < STAGES; i++) {
            paint.setColor(reached[i] ? completeColor : incompleteColor);
            canvas.drawRect(x[i - 1], centerY - lineWidth / 2, x[i], centerY + lineWidth / 2, paint);
        }
        for (int i = 0; i < STAGES; i++) {
            paint.setColor(reached[i] ? completeColor : incompleteColor);
            canvas.drawCircle(x[i], centerY, radius, paint);
        }
    }
}
