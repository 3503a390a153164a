package com.obberex.mhc.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Row of tabs for the tabbed screens. The screen adds the tab names, calls init() to build one
 * TextView child per tab, and selects a tab with setSelectedTab, which calls the delegate's
 * loadTabContent with the tab name; tapping an enabled tab does the same. The colours, border,
 * corners and font are stored by the setters (ThemeManager.makeTabControl or makeAnswerSelector)
 * and applied by init() and reInit().
 */
public class TabBar extends LinearLayout {

    private static final String TAG = "TabBar";

    /**
     * Implemented by the screen that owns the bar; fills the content of the named tab.
     */
    public interface TabSelected {
        void loadTabContent(String tabName);
    }

    TabSelected delegate;
    ArrayList<String> tabNames = new ArrayList<String>();
    ArrayList<TextView> tabs = new ArrayList<TextView>();
    HashSet<String> disabledTabs = new HashSet<String>();
    String selectedTabName;
    TextView selectedTab;

    int selectedBgColor = Color.parseColor("#4E4E4E");
    int selectedFontColor = Color.WHITE;
    int deselectedBgColor = Color.WHITE;
    int deselectedFontColor = Color.parseColor("#4E4E4E");
    int borderColor = Color.parseColor("#4E4E4E");
    int cornerRadius = 0;
    Typeface typeface = null;
    /**
     * In sp.
     */
    float fontSize = 14;

    public TabBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public TabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }

    public void setDelegate(TabSelected delegate) {
        this.delegate = delegate;
    }

    /**
     * A name already added is not added again, so a screen that reloads its data keeps one tab per
     * name.
     */
    public void addTab(String tabName) {
        if (!tabNames.contains(tabName)) {
            tabNames.add(tabName);
        }
    }

    /**
     * Builds the tab views, one child per name in the order added, each taking an equal share of
     * the width.
     */
    public void init() {
        removeAllViews();
        tabs.clear();
        selectedTab = null;

        int vPadding = dp(8);
        int hPadding = dp(4);
        for (final String name : tabNames) {
            TextView tab = new TextView(getContext());
            tab.setText(name);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(hPadding, vPadding, hPadding, vPadding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!disabledTabs.contains(name)) {
                        setSelectedTab(name);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            tabs.add(tab);
            if (name.equals(selectedTabName)) {
                selectedTab = tab;
            }
        }
        displayTabs();
    }

    /**
     * Applies the current style values to the existing tabs again, after the screen has loaded
     * another theme.
     */
    public void reInit() {
        displayTabs();
    }

    /**
     * Marks the tab as selected and asks the delegate for its content.
     */
    public void setSelectedTab(String tabName) {
        selectedTabName = tabName;
        selectedTab = null;
        for (TextView tab : tabs) {
            if (tab.getText().toString().equals(tabName)) {
                selectedTab = tab;
            }
        }
        displayTabs();
        if (delegate != null) {
            delegate.loadTabContent(tabName);
        }
    }

    public TextView getSelectedTab() {
        return selectedTab;
    }

    /**
     * A disabled tab is dimmed and ignores taps; it can still be selected by code.
     */
    public void enableTab(String tabName, boolean enable) {
        if (enable) {
            disabledTabs.remove(tabName);
        } else {
            disabledTabs.add(tabName);
        }
        displayTabs();
    }

    public void setSelectedColors(int backgroundColor, int fontColor) {
        this.selectedBgColor = backgroundColor;
        this.selectedFontColor = fontColor;
    }

    public void setDeselectedColors(int backgroundColor, int fontColor) {
        this.deselectedBgColor = backgroundColor;
        this.deselectedFontColor = fontColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * In pixels; rounds the outer corners of the first and last tabs.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    /**
     * A null typeface keeps the default one; fontSize is in sp.
     */
    public void setTabFont(Typeface typeface, float fontSize) {
        this.typeface = typeface;
        this.fontSize = fontSize;
    }

    private void displayTabs() {
        int count = tabs.size();
        for (int i = 0; i < count; i++) {
            TextView tab = tabs.get(i);
            boolean selected = (tab == selectedTab);
            boolean enabled = !disabledTabs.contains(tab.getText().toString());

            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(selected ? selectedBgColor : deselectedBgColor);
            background.setStroke(1, borderColor);
            float r = cornerRadius;
            float left = (i == 0) ? r : 0;
            float right = (i == count - 1) ? r : 0;
            // top-left, top-right, bottom-right, bottom-left, each as an x/y pair
            background.setCornerRadii(new float[]{left, left, right, right, right, right, left, left});
            tab.setBackground(background);

            tab.setTextColor(selected ? selectedFontColor : deselectedFontColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            tab.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
            tab.setEnabled(enabled);
            tab.setAlpha(enabled ? 1f : 0.4f);
        }
        invalidate();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
