package com.obberex.mhc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class GlobalApplicationDataTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "GlobalAppDataTask";
	Activity activity;
	private String currentLogoUrl;
	String errorCode = "";
	String errorMessage = "";


	public GlobalApplicationDataTask(Activity activity) {
		this.activity = activity;
	}

  	@Override
  	protected Boolean doInBackground(Void...params) {
  		MhcUser user = MhcUser.getInstance();
		currentLogoUrl = user.getLogoURL();

  		try {
  			// We retrieve the global application data
		    JSONObject rslt = Utils.getAPIResult(Utils.getUrlForApi("getGlobalApplicationData/"), null);

		    if (!rslt.getString("status").equals("success")) {
		    	errorCode = rslt.getString("errorCode");
		    	errorMessage = rslt.getString("errorMessage");
		    	if(rslt.has("debugMessage"))
		    		errorMessage = rslt.getString("debugMessage");
		    	return false;
            }
		    else {
		    	JSONObject data = rslt.getJSONObject("data");

		    	user.setUnreadMessageCount(data.getInt("unreadUserMessageCount"));


		    	String logoURL = "";

                if(data.has("logoSmallURL") && (user.getDeviceDensity() < 1.5)) {
					logoURL = data.getString("logoSmallURL");
                }
                else if(data.has("logoLargeURL") && (user.getDeviceDensity() >= 1.5)) {
					logoURL = data.getString("logoLargeURL");
                }

                if(!logoURL.isEmpty() && !logoURL.equals(currentLogoUrl) ) {
					InputStream is = (InputStream) new URL(logoURL).getContent();

					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();

					// cache the logo in internal storage
					if(bitmap != null) {
						Utils.saveToInternalStorage(activity, logoURL, bitmap);
					}

					// the stream is already consumed, so build the logo from the decoded bitmap
					Drawable logo = (bitmap != null) ? new BitmapDrawable(activity.getResources(), bitmap) : null;
					user.setLogo(logo);

					user.setLogoURL(logoURL);
				}

                user.setLogoURL(logoURL);
		    }

		    return true;
  		}
  		catch (Exception e) {
  			Log.e(TAG, "Exception: " + e.toString());
  		}
  		return false; 
  	}

  	@Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);

        if (success) {
        	MhcUser user = MhcUser.getInstance();
    		// check if logo changed.
			if (!currentLogoUrl.equals( user.getLogoURL())) {
				if(user.getMenuAdapter() != null)
					user.getMenuAdapter().notifyDataSetChanged();
			}

		    UIHelper.refreshUnreadMessageCount();

        } 
        else {
        	UIHelper.showError(activity, errorCode, errorMessage);
        }	            
    }


}
