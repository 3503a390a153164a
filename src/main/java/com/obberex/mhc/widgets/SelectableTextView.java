/*
 * Provides a TextView that restyles itself through ThemeManager whenever its selected state is
 * set, using one font style and background for the selected state and another for the deselected
 * state. All four style names start as empty strings. Changing a name through a setter does not
 * restyle the view; the new value takes effect on the next setSelected call.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obberex.mhc.helpers.ThemeManager;

public class SelectableTextView extends TextView {

    String selectedStyleName = "";
    String deselectedStyleName = "";
    String selectedBackground = "";
    String deselectedBackground = "";

    public SelectableTextView(Context context) {
        super(context);
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls super first so the view's selected state is updated before the matching font and
     * padding-free block background are applied.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // style for the current selection state
        if (selected) {
            ThemeManager.styleFont(this, selectedStyleName);
            ThemeManager.styleBlockNoPadding(this, selectedBackground);
        } else {
            ThemeManager.styleFont(this, deselectedStyleName);
            ThemeManager.styleBlockNoPadding(this, deselectedBackground);
        }
    }

    public String getSelectedStyleName() {
        return selectedStyleName;
    }

    public void setSelectedStyleName(String selectedStyleName) {
        this.selectedStyleName = selectedStyleName;
    }

    public String getDeselectedStyleName() {
        return deselectedStyleName;
    }

    public void setDeselectedStyleName(String deselectedStyleName) {
        this.deselectedStyleName = deselectedStyleName;
    }

    public String getSelectedBackground() {
        return selectedBackground;
    }

    public void setSelectedBackground(String selectedBackground) {
        this.selectedBackground = selectedBackground;
    }

    public String getDeselectedBackground() {
        return deselectedBackground;
    }

    public void setDeselectedBackground(String deselectedBackground) {
        this.deselectedBackground = deselectedBackground;
    }
}
