package com.obberex.mhc;

import android.app.Activity;
import android.view.View;

import com.obberex.mhc.helpers.UIHelper;

/**
 * Opens a support email from the given activity when the view is clicked; owner (the
 * registration screen that made the listener) is stored but not used in onClick.
 */
class SupportEmailListener implements View.OnClickListener {

    final Activity owner;
    final Activity activity;
    SupportEmailListener(RegisterCredentialsActivity registerCredentialsActivity, Activity activity) {
        this.owner = registerCredentialsActivity;
        this.activity = activity;
    }

    SupportEmailListener(RegisterNameActivity owner, Activity activity)
    {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        UIHelper.sendSupportEmail(activity);
    }
}
