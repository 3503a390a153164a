/*
 * Logs the user out by calling the logout API in the background and then, whatever the result,
 * running UIHelper.logout on the UI thread. As a result, a failed server call still logs the user
 * out locally.
 */
package com.obberex.mhc;

import android.content.Context;
import android.util.Log;

import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import org.json.JSONObject;

public class LogoutTask extends MHCAsyncTask {
    private static final String TAG = "LogoutTask";
	
	protected String errorCode = "";
	protected String errorMessage = "";
	
    public LogoutTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
    	boolean b = true;
    	
    	try {
            String url = Utils.getUrlForApi("logout/");
            // The logout call sends no arguments.
            JSONObject sysResult = Utils.getAPIResult(url, null);
            if (!sysResult.getString("status").equals("success")) {
                b = false;
            }
		} catch (Exception e) {
            Log.e(TAG, "Exception", e);
			b = false;
		}

        return b;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);

        // A failure is only logged; it does not prevent the local logout.
        if (!success) {
            Log.e(TAG, errorCode + ":" + errorMessage);
        }
        UIHelper.logout(mContext);
    }
}
