/*
 * A TextView-based button that switches between three looks, normal, touched and disabled, each
 * made of a rounded-rectangle background and a set of font attributes. Every constructor resets a
 * few defaults and calls init(), which turns the current colour, opacity, radius and font fields
 * into one GradientDrawable and one font map per state and installs a touch listener. Touch
 * events, enable() and disable() only change the state and call _displayState(), which applies the
 * matching font map through ThemeManager and swaps the background. The three set...Attributes
 * methods and setRadius only store fields, so init() has to run after them before the new values
 * show.
 */
package com.obberex.mhc.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;

import java.util.HashMap;

@SuppressLint("AppCompatCustomView")
public class PageLayoutElementButton extends TextView {

    private static final String TAG = "PageLayoutElementButton";

    public enum ButtonState {
        NORMAL,
        TOUCHED,
        DISABLED
    }

    // Current display state: NORMAL, TOUCHED or DISABLED
    ButtonState state;
    /**
     * Corner radius given to every state drawable; it is read only when init() builds them.
     */
    int radius;

    // This property list is from normal state attributes
    //
    int borderColor;
    int bgColor;
    int opacity;

    int fontColor;
    int fontFamily;
    int fontSize;
    int fontStyle;
    int fontWeight;

    // Background drawables for each state
    //
    GradientDrawable normalBg;
    GradientDrawable disabledBg;
    GradientDrawable touchedBg;

    // Disabled state attributes
    //
    int disabledBgColor;
    int disabledBorderColor;
    int disabledOpacity;
    int disabledFontColor;
    int disabledFontFamily;
    int disabledFontSize;
    int disabledFontStyle;
    int disabledFontWeight;

    /**
     * Font maps keyed by the Theme font constants, filled from the per-state fields in init() and
     * handed to ThemeManager when that state is shown.
     */
    HashMap<String, Integer> disabledFont;

    // Touched state attributes
    //
    int touchedBgColor;
    int touchedBorderColor;
    int touchedOpacity;
    int touchedFontColor;
    int touchedFontFamily;
    int touchedFontSize;
    int touchedFontStyle;
    int touchedFontWeight;

    HashMap<String, Integer> touchedFont;

    // Normal state attributes
    //
    HashMap<String, Integer> normalFont;


    public PageLayoutElementButton(Context context) {
        super(context);
        radius = 0;
        isSelected = false;
        state = ButtonState.NORMAL;
        bgColor = 0;

        disabledFont = new HashMap<>();
        normalFont = new HashMap<>();
        touchedFont = new HashMap<>();

        // Runs after the maps exist, since init() fills them; at this point the attribute fields
        // still hold zero, so the first drawables and maps are built from zeros.
        init();
    }

    public PageLayoutElementButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 0;
        isSelected = false;
        state = ButtonState.NORMAL;
        bgColor = 0;

        disabledFont = new HashMap<>();
        normalFont = new HashMap<>();
        touchedFont = new HashMap<>();

        init();
    }

    public PageLayoutElementButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        radius = 0;
        isSelected = false;
        state = ButtonState.NORMAL;
        bgColor = 0;

        disabledFont = new HashMap<>();
        normalFont = new HashMap<>();
        touchedFont = new HashMap<>();

        init();
    }

    public void init() {

        // Each drawable is a snapshot: later changes to the colour, opacity or radius fields do
        // not reach it until init() runs again.
        normalBg = getDrawable(ButtonState.NORMAL);
        disabledBg = getDrawable(ButtonState.DISABLED);
        touchedBg = getDrawable(ButtonState.TOUCHED);

        touchedFont.put(Theme.FONT_COLOR, touchedFontColor);
        touchedFont.put(Theme.FONT_FAMILY, touchedFontFamily);
        touchedFont.put(Theme.FONT_SIZE, touchedFontSize);
        touchedFont.put(Theme.FONT_STYLE, touchedFontStyle);
        touchedFont.put(Theme.FONT_WEIGHT, touchedFontWeight);

        disabledFont.put(Theme.FONT_COLOR, disabledFontColor);
        disabledFont.put(Theme.FONT_FAMILY, disabledFontFamily);
        disabledFont.put(Theme.FONT_SIZE, disabledFontSize);
        disabledFont.put(Theme.FONT_STYLE, disabledFontStyle);
        disabledFont.put(Theme.FONT_WEIGHT, disabledFontWeight);

        normalFont.put(Theme.FONT_COLOR, fontColor);
        normalFont.put(Theme.FONT_FAMILY, fontFamily);
        normalFont.put(Theme.FONT_SIZE, fontSize);
        normalFont.put(Theme.FONT_STYLE, fontStyle);
        normalFont.put(Theme.FONT_WEIGHT, fontWeight);

        // setOnTouchListener replaces any earlier listener, so calling init() again does not stack
        // listeners.
        setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                PageLayoutElementButton ple = (PageLayoutElementButton) view;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        // Press shows the touched look; release or cancel returns to normal.
                        // Android calls an OnTouchListener only while the view is enabled, so a
                        // disabled button keeps its disabled look.
                        ple.touch(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {

                        ple.touch(false);
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the TextView's own handling,
                // such as click detection, still runs.
                return false;
            }
        });

        // Shows the current state, which is NORMAL on a freshly built button.
        _displayState();
    }

    @SuppressWarnings("deprecation")
    private GradientDrawable getDrawable(ButtonState btnState) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(radius);

        if ( btnState.equals(ButtonState.NORMAL) ) {

            // Button background rectangle color
            gd.setColor(bgColor);

            // Button bounding rectangle outline color and thickness
            gd.setStroke(1, borderColor);

            // Opacity is a 0 to 100 percentage scaled to the drawable's 0 to 255 alpha with
            // integer division: 50 gives 12750 / 100 = 127, 100 gives 255, and 0 makes the
            // background fully transparent.
            gd.setAlpha( (opacity * 255) / 100);
        }
        else if ( btnState.equals(ButtonState.DISABLED) ) {

            gd.setColor(disabledBgColor);

            gd.setStroke(1, disabledBorderColor);

            gd.setAlpha( (disabledOpacity * 255) / 100);
        }
        else if ( btnState.equals(ButtonState.TOUCHED) ) {

            gd.setColor(touchedBgColor);

            gd.setStroke(1, touchedBorderColor);

            gd.setAlpha( (touchedOpacity * 255) / 100);
        }

        return gd;
    }

    /**
     * The enum state and the View enabled flag change together, which stops touch feedback and
     * click handling while disabled.
     */
    public void disable() {
        state = ButtonState.DISABLED;
        setEnabled(false);
        _displayState();
    }

    public void enable() {
        state = ButtonState.NORMAL;
        setEnabled(true);
        _displayState();
    }

    /**
     * The parameter shadows the state field, hence this.state; false always returns to NORMAL
     * whatever the previous state was.
     */
    public void touch(boolean state) {
        if (state) {
            this.state = ButtonState.TOUCHED;
        } else {
            this.state = ButtonState.NORMAL;
        }
        _displayState();
    }

    /**
     * Applies the font map first and then the background; both come from what init() last built,
     * not from the current fields.
     */
    private void _displayState() {

        if ( state.equals(ButtonState.NORMAL) ) {

            ThemeManager._applyFontAttributes(this, normalFont);
            setBackgroundDrawable(normalBg);
        }
        else if ( state.equals(ButtonState.DISABLED) ) {

            ThemeManager._applyFontAttributes(this, disabledFont);
            setBackgroundDrawable(disabledBg);
        }
        else if ( state.equals(ButtonState.TOUCHED) ) {

            ThemeManager._applyFontAttributes(this, touchedFont);
            setBackgroundDrawable(touchedBg);
        }
    }

    /**
     * Only stores the normal-state values. Note that fontWeight comes before fontStyle in the
     * parameters, and opacity is a 0 to 100 percentage.
     */
    public void setNormalAttributes(int bgColor, int borderColor, int opacity, int fontFamily, int fontColor,
                                                                       int fontSize, int fontWeight, int fontStyle) {
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.opacity = opacity;

        this.fontFamily = fontFamily;
        this.fontColor = fontColor;
        this.fontSize = fontSize;
        this.fontStyle = fontStyle;
        this.fontWeight = fontWeight;
    }

    /**
     * Same parameter order and rules as setNormalAttributes, for the disabled look.
     */
    public void setDisabledAttributes(int bgColor, int borderColor, int opacity, int fontFamily, int fontColor,
                                                                               int fontSize, int fontWeight, int fontStyle) {

        this.disabledBgColor = bgColor;
        this.disabledBorderColor = borderColor;
        this.disabledOpacity = opacity;

        this.disabledFontFamily = fontFamily;
        this.disabledFontColor = fontColor;
        this.disabledFontSize = fontSize;
        this.disabledFontStyle = fontStyle;
        this.disabledFontWeight = fontWeight;
    }

    /**
     * Same parameter order and rules as setNormalAttributes, for the touched look.
     */
    public void setTouchedAttributes(int bgColor, int borderColor, int opacity, int fontFamily, int fontColor,
                                                                              int fontSize, int fontWeight, int fontStyle) {

        this.touchedBgColor = bgColor;
        this.touchedBorderColor = borderColor;
        this.touchedOpacity = opacity;

        this.touchedFontFamily = fontFamily;
        this.touchedFontColor = fontColor;
        this.touchedFontSize = fontSize;
        this.touchedFontStyle = fontStyle;
        this.touchedFontWeight = fontWeight;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Only stored; the drawables pick it up on the next init().
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    boolean isSelected = false;
}
