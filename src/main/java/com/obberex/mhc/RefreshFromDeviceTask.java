/*
 * Asks the server to sync activity-tracker data, then opens an in-app link. doInBackground calls
 * the syncActivityTracker endpoint and reports success only on a "success" status. onPostExecute
 * navigates to the stored link with the two-pane flag whatever the sync result was.
 */
package com.obberex.mhc;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import org.json.JSONObject;

public class RefreshFromDeviceTask extends MHCAsyncTask {

    private static final String TAG = "RefreshFromDeviceTask";

    FragmentActivity context;
    String inAppLink = "";
    boolean mTwoPane = false;

    public RefreshFromDeviceTask(final FragmentActivity context, final String link, boolean twoPane) {
        super(context);
        this.context = context;
        this.inAppLink = link;
        this.mTwoPane = twoPane;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            // try to refresh the data from the device.
            String refreshUrl = Utils.getUrlForApi("syncActivityTracker/");
            JSONObject response = Utils.getAPIResult(refreshUrl, null);
            // Any other status, or a missing one that makes getString throw, yields false.
            if (!response.getString("status").equals("success")) {
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }

        return true;

    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);

        // launch the link page.
        UIHelper.navigateLink(context, inAppLink, mTwoPane);
    }

}
