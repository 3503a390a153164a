/*
 * Asks the user whether to turn on biometric sign-in and saves the answer under the "use_bioauth"
 * key before closing. Enabling also opens BiometricAuthEnabledActivity; skipping only closes this
 * screen.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.UIHelper;

public class RecommendBiometricAuthActivity extends Activity {

    private static final String TAG = "RecommendBiometricAuthActivity";
    boolean backToLogin = true;
    String userIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is fixed before the layout is set: landscape on tablets, portrait on phones.
        if (UIHelper.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.recommend_bio_auth_layout);

        final Activity activity = this;

        TextView enableFP = (TextView) findViewById(R.id.enable_fp_link);
        enableFP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is stored as the string "true" before the next screen starts. This
                // screen then finishes, so back from that screen does not return here.
                UIHelper.storeValue(getApplicationContext(), "use_bioauth", "true");
                Intent intent = new Intent(activity, BiometricAuthEnabledActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, 0);
                finishActivity();
            }
        });

        TextView skip = (TextView) findViewById(R.id.skip_link);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.storeValue(getApplicationContext(), "use_bioauth", "false");
                finishActivity();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = this.getActionBar();

        UIHelper.setActionBarTitle(this, "Login");
        actionBar.show();

        // track this page view for usage and analytics
        UIHelper.trackPage(this, "Biometric Authentication");

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passes 0 for the enter animation and slide_out_right for the exit, the reverse of the
        // slide_in_left used when moving forward.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    public void finishActivity() {
        // Finishes only while backToLogin is true, which is its initial value and the only value
        // this class gives it.
        if (backToLogin) {
            finish();
        }
    }

}
