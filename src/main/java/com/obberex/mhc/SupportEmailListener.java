package com.obberex.mhc;

import android.app.Activity;
import android.view.View;

import com.obberex.mhc.helpers.UIHelper;

/**
 * Opens a support email from the given activity when the view is clicked.
 */
class SupportEmailListener implements View.OnClickListener {

    final RegisterCredentialsActivity owner;
    final Activity activity;
    SupportEmailListener(RegisterCredentialsActivity registerCredentialsActivity, Activity activity) {
        this.owner = registerCredentialsActivity;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        UIHelper.sendSupportEmail(activity);
    }
}
