/*
 * Calls the acknowledgeEULA/ API endpoint off the main thread and reports whether the server's
 * JSON reply has status "success". On completion it marks the shared MhcUser as having accepted
 * the EULA, but only on success, and then passes the result to the optional callback.
 */
package com.obberex.mhc.helpers;

import android.content.Context;
import android.util.Log;

import com.obberex.mhc.MHCAsyncTask;
import com.obberex.mhc.data.MhcUser;

import org.json.JSONObject;

public class AcknowledgeEULATask extends MHCAsyncTask {

    private static final String TAG = "AcknowledgeEULATask";

    public interface AcknowledgeEULAResponse {
        void processFinish(boolean result);
    }

    Context activity;
    String appLink = "";
    AcknowledgeEULAResponse delegate = null;

    public AcknowledgeEULATask(Context act, AcknowledgeEULAResponse d){
        super(act);
        activity = act;
        this.appLink = appLink;
        delegate = d;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try
        {
            String urlString = Utils.getUrlForApi("acknowledgeEULA/");

            JSONObject json = Utils.getAPIResult(urlString,null);

            // A reply without a "status" key, or a null reply, throws here and lands in the catch,
            // so every failure path ends in false.
            if(json.getString("status").equals("success"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }catch(Exception e){
            Log.e(TAG, "Exception", e);

        }

        return false;
    }
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        // Runs after doInBackground has finished, so the flag changes only after a confirmed
        // success.
        if(result)
            MhcUser.getInstance().setEulaAccepted(true);

        // When a callback is given, it receives both true and false results.
        if(delegate != null)
            delegate.processFinish(result);
    }
}
