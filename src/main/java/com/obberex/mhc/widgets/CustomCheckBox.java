/*
 * Icon used as a checkbox: each click flips the checked state and swaps between the themed checked
 * and unchecked icons. setChecked sets the state from code and updates the icon the same way.
 */
package com.obberex.mhc.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;

public class CustomCheckBox extends Icon implements View.OnClickListener {

  private static final String TAG = "CustomCheckBox";
  /**
   * The icon is not applied until setChecked or a click happens.
   */
  boolean checked = false;

  public CustomCheckBox(Context context) {
    super(context);
    init();
  }

  public CustomCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public boolean isChecked() {
    return checked;
  }

  private void init() {
    // The view listens to its own clicks, so setting another click listener would stop the
    // toggling.
    setOnClickListener(this);
  }

  public void setChecked(boolean status) {
    this.checked = status;
    setDisplayState();
  }

  public void setDisplayState() {
    if (checked) {
      ThemeManager.setIcon(this, Theme.CHECKBOX_CHECKED);
    } else {
      ThemeManager.setIcon(this, Theme.CHECKBOX_UNCHECKED);
    }
  }

  @Override
  public void onClick(View v) {
    checked = !checked;
    setDisplayState();
  }
}
