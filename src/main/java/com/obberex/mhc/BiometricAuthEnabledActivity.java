/*
 * Builds its whole screen in code: a centred vertical column of a heading, a message and a Done
 * link, with shared padding and theme styles. onCreate locks the orientation and lays out the
 * views. onResume shows the action bar with a "Login" title and records a page view. Leaving by
 * Back plays a slide-out animation, while Done simply finishes the activity.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;

/**
 * Confirms that biometric login was turned on (RecommendBiometricAuthActivity has already stored
 * "use_bioauth" = "true") and says how to turn it off again. Done closes the screen.
 */
public class BiometricAuthEnabledActivity extends Activity {

    private static final String TAG = "BiometricAuthEnabledActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape and phones to portrait, as on the screen before.
        if (UIHelper.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // One padding value sets the column's four edges and the space above and below the
        // message.
        int padding = UIHelper.getPadding(this, 20);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        ThemeManager.makeHeading2(titleView);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText("Biometric login is enabled");
        layout.addView(titleView);

        TextView messageView = new TextView(this);
        ThemeManager.makeBody(messageView);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, padding, 0, padding);
        messageView.setText("Next time, you can log in with your fingerprint or face instead of your password. "
                + "You can turn this off at any time in your Profile settings.");
        layout.addView(messageView);

        TextView doneView = new TextView(this);
        // A link-styled TextView with a click listener serves as the Done button.
        ThemeManager.makeLink(doneView);
        doneView.setGravity(Gravity.CENTER);
        doneView.setText(getResources().getString(R.string.done_lbl));
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(doneView);

        setContentView(layout);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = this.getActionBar();

        // The title is set even when getActionBar() returns null; only show() is guarded.
        UIHelper.setActionBarTitle(this, "Login");
        if (actionBar != null) {
            actionBar.show();
        }

        // track this page view for usage and analytics
        UIHelper.trackPage(this, "Biometric Authentication Enabled");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed() finishes the activity, so the exit slides out right
        // with no enter animation (0).
        overridePendingTransition(0, R.anim.slide_out_right);
    }
}
