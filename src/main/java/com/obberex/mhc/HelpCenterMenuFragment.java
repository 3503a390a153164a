/*
 * Shows the help center page in a full-screen WebView. onActivityCreated starts a task that
 * fetches the help center URL together with the page's theme. On success, onPostExecute applies
 * the theme and loads that URL with a progress indicator. Failure shows the error instead.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import org.json.JSONObject;

public class HelpCenterMenuFragment extends MhcFragment {
	
	private static final String TAG = "HelpCenterMenuFragment";
	
	View rootView;	
	private String helpCenterURL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.help_center));
		rootView = inflater.inflate(R.layout.webview_layout, container, false);
		// Retaining the instance keeps this fragment object, and the URL field it holds, across
		// configuration changes.
		setRetainInstance(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		task = new HelpCenterTask(context);
		task.execute((Void) null);
	}	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Hides the info action on this screen.
		MenuItem infoItem = menu.findItem(R.id.action_infoContent);
		infoItem.setVisible(false);
	}	
	
	private class HelpCenterTask extends MHCAsyncTask {

		public HelpCenterTask(Context ctx) {
			super(ctx);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				
				pageIds = new String[] { Constants.HELP_CENTER };
				JSONObject response  = Utils.makePageAPIAndThemeCalls(
						"getHelpCenterURL", null, Constants.HELP_CENTER);
				
				String status = response.getString("status");

				// A non-success status records the error and returns false, so onPostExecute shows
				// it instead of loading the page.
				if (!status.equals("success")) {
					setError(response);
					return false;
				}
				JSONObject articlesData = response.getJSONObject("data");
				
				helpCenterURL = articlesData.getString("helpCenterURL");
				
			} catch (Exception ex) {
				Log.e(TAG, "Exception", ex);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (!success) {
				showError();
				return;
			}
			// The theme is applied before the page loads. helpCenterURL is set only when the
			// background call succeeded, which this branch guarantees.
			loadTheme(Constants.HELP_CENTER);
			
			WebView wv = (WebView) rootView.findViewById(R.id.app_webView);
			UIHelper.showWebViewWithProgressIndicator(context, wv, helpCenterURL, true);
		}
	}	
}
