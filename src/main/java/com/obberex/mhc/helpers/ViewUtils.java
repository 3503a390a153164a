package com.obberex.mhc.helpers;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

/**
 * Builds drawables for views made in code.
 */
public class ViewUtils {

    /**
     * A rounded rectangle of backgroundColor on top of a shadow of shadowColor. The shadow is the
     * same shape, shifted down by the elevation, so it shows along the bottom edge. cornerRadius
     * and elevation are in dp, converted with the view's display density; 0 or less gives square
     * corners or no shadow.
     */
    public static Drawable generateBackgroundWithShadow(View view, int backgroundColor,
                                                        int cornerRadius, int shadowColor,
                                                        int elevation) {
        float density = view.getResources().getDisplayMetrics().density;
        float radius = Math.max(0, cornerRadius) * density;
        int offset = Math.round(Math.max(0, elevation) * density);

        GradientDrawable shadow = new GradientDrawable();
        shadow.setShape(GradientDrawable.RECTANGLE);
        shadow.setColor(shadowColor);
        shadow.setCornerRadius(radius);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(backgroundColor);
        background.setCornerRadius(radius);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{shadow, background});
        // The shadow layer starts offset pixels lower; the background leaves offset pixels free
        // at the bottom, so the shadow shows as a strip below it.
        drawable.setLayerInset(0, 0, offset, 0, 0);
        drawable.setLayerInset(1, 0, 0, 0, offset);

        return drawable;
    }
}
