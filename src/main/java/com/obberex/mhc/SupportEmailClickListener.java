/*
 * Click handler that tells its LoginActivity to open the support email app chooser.
 */
package com.obberex.mhc;

import android.view.View;

class SupportEmailClickListener implements View.OnClickListener {


	final LoginActivity activity;

	SupportEmailClickListener(LoginActivity activity) {

        this.activity = activity;
    }

    @Override
	public void onClick(View v) {
 		activity.sendSupportEmail();
	}

}
