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
import com.obberex.mhc.helpers.Config;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows one benefit summary document, identified by the "user_item_id" argument, in a WebView.
 * The download action saves the document's PDF through the system file picker.
 */
public class BenefitsSummaryDocumentFragment extends MhcFragment {
	private static final String TAG = "BenefitsSummaryDocFrag";

	View rootView;
	String documentID;
	String documentURL;
	String downloadURL;
	String downloadFilename = Config.defaultDownloadFilename;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list passes the document's name as the title.
		setTitle(title.isEmpty() ? "Summary" : title);

		rootView = inflater.inflate(R.layout.webview_layout, container, false);

		// Without this argument documentID stays null and the server reports the error.
		if (getArguments().containsKey("user_item_id"))
			documentID = getArguments().getString("user_item_id");

		setRetainInstance(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		task = new BenefitsSummaryDocumentTask(context);
		task.execute((Void) null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.findItem(R.id.action_infoContent).setVisible(false);
		menu.findItem(R.id.action_download).setVisible(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_download) {
			// Before the document has loaded there is nothing to download, so the tap is consumed
			// with no action.
			if (downloadURL == null || downloadURL.isEmpty()) return true;
			createAndSaveDocument(downloadURL, downloadFilename);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class BenefitsSummaryDocumentTask extends MHCAsyncTask {

		public BenefitsSummaryDocumentTask(Context ctx) {
			super(ctx);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new NameValuePair("documentID", documentID));

				// The theme id "80" here must match the one passed to loadTheme in onPostExecute.
				pageIds = new String[] { Constants.BENEFITS_DESCRIPTIONS_DETAIL };
				JSONObject response = Utils.makePageAPIAndThemeCalls("getPlanDocument", postParams, Constants.BENEFITS_DESCRIPTIONS_DETAIL);

				if (!response.getString("status").equals("success")) {
					setError(response);
					return false;
				}

				if (response.has("extraData")) {
					setUnReportedPoints(response.getJSONObject("extraData"));
				}

				JSONObject data = response.getJSONObject("data");

				// "url" is the page shown here; "downloadURL" is the PDF the download action saves.
				documentURL = data.getString("url");
				downloadURL = Utils.parseJSON(data, "downloadURL", "");
				if (data.has("downloadFilename"))
					downloadFilename = data.getString("downloadFilename");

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

			if (getActivity() == null || getActivity().isFinishing())
				return;

			loadTheme(Constants.BENEFITS_DESCRIPTIONS_DETAIL);
			displayEarnedPoints();

			WebView wv = (WebView) rootView.findViewById(R.id.app_webView);
			UIHelper.showWebViewWithProgressIndicator(context, wv, documentURL, true);
		}
	}
}
