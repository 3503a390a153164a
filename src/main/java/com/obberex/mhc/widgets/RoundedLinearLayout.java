/*
 * LinearLayout with the three standard constructors, plus a private helper that sets its
 * background from ViewUtils.generateBackgroundWithShadow, passing the view and the numeric
 * arguments as they stand.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obberex.mhc.helpers.ViewUtils;

public class RoundedLinearLayout extends LinearLayout {
    public RoundedLinearLayout(Context context) {
        super(context);
    }

    public RoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initBackground() {
        setBackground(ViewUtils.generateBackgroundWithShadow(this, -1, 0, -7829368, 1));
    }
}
