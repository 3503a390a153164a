/*
 * Links the user's account to an external activity-tracker app. onCreateView reads the app id and
 * nav link from the fragment arguments. A background task then posts the app id and a fixed
 * callback URI to the linkExternalApp API and keeps the two authorization values it returns. On
 * success, the UI thread shows the earned points and tries to launch the app whose package name is
 * the mobile authorization value. If no launch intent exists, it opens the web authorization URI
 * in a browser instead. The options menu hides the info item.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityTrackerLinkAccountFragment extends MhcFragment  {
	
	private static final String TAG = "ActivityTrackerLinkAcc";
	private String appID;
	String navLink, authURL, mobileAuthURL;
    private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   	
		setTitle(getResources().getString(R.string.back));
		rootView = inflater.inflate(R.layout.webview_layout, container, false);

		// Arguments must be set before this runs; a missing key leaves appID or navLink null.
		if (getArguments().containsKey("detail_id"))
			appID = getArguments().getString("detail_id");
		
		if (getArguments().containsKey("nav_link"))
			navLink = getArguments().getString("nav_link");			
        
		// Retaining the instance keeps appID and the authorization fields across configuration
		// changes.
		setRetainInstance(true);
		return rootView;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The task starts here so the work begins after the host activity has been created.
		task = new LinkAccountTask(context);
		task.execute((Void) null);
	}
	
	/* OPTIONS MENU */
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.findItem(R.id.action_infoContent);
	    item.setVisible(false);
	}
		
	/* ACTIVITY TRACKER LINK TO ACCOUNT */
    
    private class LinkAccountTask extends MHCAsyncTask {

	    public LinkAccountTask(Context ctx) {
			super(ctx);
		}
	
	    @Override
		protected Boolean doInBackground(Void... params) {
	        boolean status = false;
	        try {
	
	            String url = Utils.getUrlForApi("linkExternalApp/");
	
	            List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
	            nvPairs.add(new NameValuePair("appID", appID));
	            nvPairs.add(new NameValuePair("callbackURI","com.obberex://ActivityDevicesApps/"));
	            
	            JSONObject jo = Utils.getAPIResult(url, nvPairs);
	            // Any status other than "success" records the response's error and reports
	            // failure; a missing status key throws and also ends in failure.
	            if(!jo.getString("status").equals("success")) {
	            	setError(jo);
	            	return status;
	            }
	            
	            // extraData is optional; when present, it carries points that displayEarnedPoints
	            // shows later.
	            if(jo.has("extraData"))  
	            	setUnReportedPoints(jo.getJSONObject("extraData"));
	        
	            JSONObject linkData = jo.getJSONObject("data");
	        	
	        	// Both keys are required: if either is missing, a JSONException skips status =
	        	// true, so the task returns false.
	        	authURL = linkData.getString("authorizationURI");
	        	mobileAuthURL = linkData.getString("mobileAuthorizationURI");
	
	            status = true;
	
	        } catch (Exception e) {
	            // Exceptions are only logged; status stays false, so onPostExecute shows the
	            // error.
	            Log.e(TAG, e.toString());
	        }
	        return status;
	    }
	
		@Override
	    protected void onPostExecute(final Boolean success) {
	        super.onPostExecute(success);
	        if(!success) {
	            showError();
	         }    
	        else   
	        {
	   		    // If the activity has gone or is finishing, the task skips the navigation, because
	   		    // startActivity would have no live host.
	   		    if (getActivity() == null || getActivity().isFinishing()) {
	   				return;
	   			}
	            
       		   	displayEarnedPoints();
       		   	
       		   	// Link to external activity tracker app
       		   	
       	        String targetUrl = "";
       	        final PackageManager packageManager = context.getPackageManager();
       	        
       	        try {

       	            // mobileAuthURL is used as a package name. A null launch intent is turned into
       	            // NameNotFoundException, so that case and the not-installed case share the
       	            // browser fallback.
       	            Intent appIntent = packageManager.getLaunchIntentForPackage(mobileAuthURL);
       	            if (appIntent == null) {
       	            	throw new PackageManager.NameNotFoundException();
       	            }
       	            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
       	            startActivity((appIntent));
       	            
       	        } catch (PackageManager.NameNotFoundException e1) {
       	            Log.i(TAG, "Activity App is not installed");
       	            targetUrl = authURL;
       	        }
       	        
  	            // targetUrl is still empty when the app was launched, so the browser step is
  	            // skipped.
  	            if(targetUrl.isEmpty())
  	            	return;
  	            // The app is not installed: the authorization page opens in the browser.
  	            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
        }

	    }
	    
	}	
    
}
