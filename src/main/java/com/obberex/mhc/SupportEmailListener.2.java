package com.obberex.mhc;

import android.app.Activity;
import android.view.View;

import com.obberex.mhc.helpers.UIHelper;

    /**
     * Opens the support email via UIHelper using activity; owner is stored but not used in
     * onClick.
     */
    class SupportEmailListener implements View.OnClickListener
    {
        final RegisterNameActivity owner;
        final Activity activity;
        SupportEmailListener(RegisterNameActivity owner, Activity activity)
        {
            this.owner = owner;
            this.activity = activity;
        }

		@Override
		public void onClick(View v) {
			UIHelper.sendSupportEmail(activity);
		}
    };
