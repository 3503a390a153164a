/*
 * Circular progress bar whose look comes from layered drawable resources. One layer is identified
 * by pb_progress and another by pb_background, and the colour setters recolour these layers. Size
 * is given in raw pixels and scaled by chartSizePercent before it is applied as square layout
 * params. The thickness setting swaps in one of three drawables.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obberex.bscmobilehealth.R;

public class CircularProgressBar extends ProgressBar{

    /**
     * These three values select a drawable in setThicknessRatio. Any other value is stored but
     * leaves the current drawable in place.
     */
    static int THICKNESS_RATIO_5 = 1;
    static int THICKNESS_RATIO_10 = 2;
    static int THICKNESS_RATIO_15 = 3;

    int minVal = 0, maxVal = 100;
    float chartSizePercent = 0.7f;
    int thicknessRatio = THICKNESS_RATIO_10;

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        setIndeterminate(false);
        // The view is rotated a quarter turn counter-clockwise, which moves where the drawable's
        // progress arc starts.
        setRotation(-90);

        setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));

        // With a max of 100, the progress value reads as a percentage.
        setMax(maxVal);
        setProgress(0);

    }

    /**
     * The percent is stored first because setSize(int) reads it.
     */
    public void setSize(int rawSizePixels, float sliceSizePercent) {
        this.chartSizePercent = sliceSizePercent;
        setSize(rawSizePixels);
    }

    public void setChartSize(float sliceSizePercent) {
        this.chartSizePercent = sliceSizePercent;
    }

    public void setThicknessRatio(int ratioSetting) {
        this.thicknessRatio = ratioSetting;
        if (this.thicknessRatio == THICKNESS_RATIO_5) {
            setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_5));
        } else if (this.thicknessRatio == THICKNESS_RATIO_10) {
            setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_10));
        } else if (this.thicknessRatio == THICKNESS_RATIO_15) {
            setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_15));
        }

    }

    public void setSize(int rawSizePixels) {

        // Example: 400 px at 0.7 gives a 280x280 bar. Layout params must already exist, since they
        // are changed in place.
        int adjusted = (int) (rawSizePixels * this.chartSizePercent);

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = adjusted;
        layoutParams.width = adjusted;
        this.setLayoutParams(layoutParams);

        invalidate();
    }

    public void setProgressBarColor(int color) {
        // These setters need the current progress drawable to be a LayerDrawable whose two layers
        // are GradientDrawables; otherwise the casts throw.
        LayerDrawable layerDrawable = ((LayerDrawable) getProgressDrawable());
        GradientDrawable shape = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.pb_progress);
        shape.setColor(color);
        invalidate();
    }

    public void setBackgroundBarColor(int color) {
        LayerDrawable layerDrawable = ((LayerDrawable) getProgressDrawable());
        GradientDrawable shape = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.pb_background);
        shape.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        LayerDrawable layerDrawable = ((LayerDrawable) getProgressDrawable());
        GradientDrawable shape = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.pb_background);
        // The border is a fixed 1 px stroke on the background layer.
        shape.setStroke(1, color);
        invalidate();
    }

    @Override
    public synchronized void setProgress(int i) {
        // Stepping through 0 and 100 makes the superclass see a change even when i equals the
        // current progress, so the drawable gets refreshed.
        super.setProgress(0);
        super.setProgress(100);
        super.setProgress(i);

        // Passing the current size recomputes the drawable bounds without the view changing size.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }
}
