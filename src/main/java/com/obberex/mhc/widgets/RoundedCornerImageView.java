/*
 * Draws the image as usual, then outlines the view's full bounds with a 2 px rounded-rectangle
 * stroke whose radius and color come from setCornerRadius and setBorderColor.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedCornerImageView extends ImageView {
    private int borderColor = 0;
    private int cornerRadius = 0;
    private RectF rect;

    public RoundedCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundedCornerImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public RoundedCornerImageView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        init();
    }

    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        int color = this.borderColor;
        // A border color of 0 counts as unset and leaves the Paint's default black.
        if (color != 0) {
            paint.setColor(color);
        }
        paint.setStrokeWidth(2.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The outline rectangle is rebuilt on each draw, so it follows size changes.
        this.rect = new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
        RectF rectF = this.rect;
        int radius = this.cornerRadius;
        canvas.drawRoundRect(rectF, (float) radius, (float) radius, paint);
    }

    public float getCornerRadius() {
        return (float) this.cornerRadius;
    }

    /**
     * Neither setter calls invalidate, so a new radius or color appears on the next redraw.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }
}
