/*
 * Builds the view shown when neither health coach tab is available: getContent inflates the web
 * view layout and passes the given text to UIHelper.loadWebView for display.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.UIHelper;

public class HealthCoachUnavailableTab {
	public static String TAG = "HealthCoachUnavailableTab";
	FragmentActivity activity;
	boolean mTwoPane = false;

	public HealthCoachUnavailableTab(FragmentActivity activity, boolean twoPane) {
		this.activity = activity;
		mTwoPane = twoPane;
	}

	public View getContent(String content) {
		// the inflated layout's root is the WebView itself
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.webview_layout, null);

		WebView view = (WebView) contentView;
		UIHelper.loadWebView(activity, view, content);	
		return contentView;
	}

	
}
