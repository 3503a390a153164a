package com.obberex.mhc.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.obberex.mhc.helpers.FontManager;

/**
 * A TextView whose text is drawn with the icon font (FontManager.FONTAWESOME), so a glyph code
 * such as "\uf05a" set as its text shows as that icon. The glyph, colour and size come from
 * ThemeManager.setIcon or from the caller.
 */
@SuppressLint("AppCompatCustomView")
public class Icon extends TextView {

    private static final String TAG = "Icon";

    /**
     * Loaded once from the assets and shared by every icon.
     */
    private static Typeface iconFont;

    public Icon(Context context) {
        super(context);
        init(context);
    }

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Icon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setTypeface(getIconFont(context));
    }

    /**
     * Falls back to the default typeface when the font asset cannot be loaded.
     */
    static synchronized Typeface getIconFont(Context context) {
        if (iconFont == null) {
            try {
                iconFont = Typeface.createFromAsset(context.getAssets(), FontManager.FONTAWESOME);
            } catch (Exception e) {
                Log.e(TAG, "Icon font not loaded: " + e.getMessage());
                return Typeface.DEFAULT;
            }
        }
        return iconFont;
    }
}
