/*
 * Logs the user out of an incentives-free path is not involved here; instead this builds an
 * incentives screen with three tabs whose content all comes from one background API call. When the
 * activity is created, IncentiveListTask fetches the combined payments data together with the
 * themes for the three page ids. It splits that data into summaryData, availableData and
 * historyData, each carrying the same earned, total and available amounts. After a successful
 * call, onPostExecute adds the tabs and selects selectedTab, and loadTabContent, the
 * TabBar.TabSelected callback, themes the bar and builds the matching tab view from its stored
 * data. The static startTab lets a caller choose the first tab for the next fragment created.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.TabBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncentivesTabbedFragment extends MhcFragment implements TabBar.TabSelected {

    /**
     * These names serve both as the labels passed to bar.addTab and as the keys compared in
     * loadTabContent, so a label and its branch must use the same constant.
     */
    public static final String AVAILABLE_TAB = "Available";

	LinearLayout tabContent;
    TabBar bar;
	private static final String TAG = "IncentivesTabbedFragment";

    public static final String COMPLETED_TAB = "Completed";
    public static final String SUMMARY_TAB = "Summary";

    /**
     * Static, so it must be called before the fragment's onCreate; onCreate copies it into
     * selectedTab and resets it to SUMMARY_TAB, so a request applies to one creation only. A
     * string other than the three tab constants matches no branch in loadTabContent.
     */
    public static void setStartTab(String tabName) {
        startTab = tabName;
    }

    private void setSelectedTab(String tabName){
        selectedTab = tabName;
    }

    /**
     * Both are static and so shared by every instance: startTab is a one-shot request from
     * setStartTab, while selectedTab is the tab shown once the data arrives.
     */
    static String startTab = SUMMARY_TAB;
    static String selectedTab = SUMMARY_TAB;

	/**
	 * IncentiveListTask fills these on its background thread and loadTabContent reads them; they
	 * stay null until the task succeeds, which is why the tabs are added only after that.
	 */
	private JSONObject summaryData;
	private JSONObject availableData;
	private JSONObject historyData;

	boolean reload = false;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The copy must come before the reset, or the requested tab would be lost.
        selectedTab = startTab;
        startTab = SUMMARY_TAB;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String title = getResources().getString(R.string.incentives);
		setTitle(title);
		View rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
		tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
		bar = (TabBar) rootView.findViewById(R.id.tabBarView);
		bar.setDelegate(this);
        infoURL = Utils.getInfoURL("incentiveSummary");
		return rootView;
	}	

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    // Starts the fetch after onCreateView has run, since onPostExecute adds tabs to bar.
	    task = new IncentiveListTask(context);			
		((IncentiveListTask)task).execute((Void) null);
	}

	/**
	 * Removes the previous tab's view, loads the theme for this tab's page id, restyles and
	 * reinitialises the bar, then builds a new tab view from the matching stored data.
	 */
	public void loadTabContent(String tabText) {
		// MATCH_PARENT in both directions with weight 1 makes the tab view fill the content area.
		LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

		tabContent.removeAllViews();

		View view = null;

		if (tabText.equals(SUMMARY_TAB)) {
			// Theme, bar styling and reInit are repeated on every switch because each tab has its
			// own page id and therefore its own theme.
			loadTheme(Constants.REWARDS_INCENTIVES_SUMMARY);
			ThemeManager.makeTabControl(bar);
			bar.reInit();
			IncentivesSummaryTab tab = new IncentivesSummaryTab(getActivity(), mTwoPane);
			view = tab.getContent(summaryData);
		} else if (tabText.equals(AVAILABLE_TAB)) {
			loadTheme(Constants.REWARDS_INCENTIVES_AVAILABLE);
			ThemeManager.makeTabControl(bar);
			bar.reInit();
            IncentivesAvailableTab tab = new IncentivesAvailableTab(getActivity(), mTwoPane);
			view = tab.getContent(availableData);
		} else if (tabText.equals(COMPLETED_TAB)) {
			loadTheme(Constants.REWARDS_INCENTIVES_COMPLETED);
			ThemeManager.makeTabControl(bar);
			bar.reInit();
            IncentivesCompletedTab tab = new IncentivesCompletedTab(getActivity(), mTwoPane);
			view = tab.getContent(historyData);
		}
		tabContent.addView(view, fullWidthParams);
	}

	private class IncentiveListTask extends MHCAsyncTask {

		public IncentiveListTask(Context context) {
			super(context);			
		}		

		@Override
		protected Boolean doInBackground(Void... params) {
			try {

                // returnCombinedList is always 1; includeActivities is 1 or 0 depending on whether
                // the ACTIVITY_TRACKER module is enabled for the user.
                List<NameValuePair> arguments = new ArrayList<NameValuePair>();
                arguments.add(new NameValuePair("returnCombinedList", "1"));
                if (MhcUser.getInstance().isModuleEnabled(MhcUser.Menu.ACTIVITY_TRACKER)) {
                    arguments.add(new NameValuePair("includeActivities", "1"));
                } else {
                    arguments.add(new NameValuePair("includeActivities", "0"));
                }

                // These are the same page ids that loadTabContent themes with, so all three themes
                // are fetched together with the data.
                pageIds = new String[]{Constants.REWARDS_INCENTIVES_SUMMARY, Constants.REWARDS_INCENTIVES_AVAILABLE, Constants.REWARDS_INCENTIVES_COMPLETED};
                JSONObject json = Utils.makeAPIAndMultipleThemeCalls("getPaymentsCombined", arguments, pageIds);
                JSONObject obj;

                // A non-success status passes the whole response to setError and returns false, so
                // onPostExecute calls showError.
                if(!json.getString("status").equals("success")){
                    setError(json);
                    return false;
                }

                if (json.has("extraData"))
                    setUnReportedPoints(json.getJSONObject("extraData"));

                // getJSONObject and getJSONArray throw if a key is missing, which the catch below
                // turns into a false result.
                JSONObject data = json.getJSONObject("data");                
                JSONObject summary = data.getJSONObject("paymentsSummary");
                JSONArray availableList = data.getJSONArray("paymentsAvailable");
                JSONArray historyList = data.getJSONArray("paymentsHistory");

                String strEarnedPoints = summary.getString("earnedReward");
                String strTotalPoints = summary.getString("totalReward");

                // The amounts arrive as strings; a non-numeric value throws and ends in the catch.
                // For example, earnedReward "40" and totalReward "100" give an availableAmount of
                // "60.0".
                float fltEarnedPoints = Float.valueOf(strEarnedPoints).floatValue();
                float fltTotalPoints = Float.valueOf(strTotalPoints).floatValue();

                float fltAvailablePoints = fltTotalPoints - fltEarnedPoints;

                // A single object is shared by all three payloads, so every tab shows the same
                // amounts.
                JSONObject objIncentiveData = new JSONObject();
                objIncentiveData.put("earnedAmount", strEarnedPoints);
                objIncentiveData.put("totalAmount", strTotalPoints);
                objIncentiveData.put("availableAmount", ""+fltAvailablePoints);

                summaryData = new JSONObject();
                summaryData.put("incentivesData", objIncentiveData);

                // Checking both has and isNull skips a JSON null value instead of letting
                // getJSONObject throw on it.
                if (summary.has("recommendedRewardItem") && !summary.isNull("recommendedRewardItem")) {
                    JSONObject recommendedItem = summary.getJSONObject("recommendedRewardItem");
                    if (recommendedItem != null && recommendedItem.length() > 0) {

                        obj = new JSONObject();
                        recommendedItem.getInt("id");
                        String itemId = recommendedItem.getString("itemID");

                        obj.put("itemID", itemId);
                        obj.put("reward", recommendedItem.getString("paymentString"));
                        obj.put("description", recommendedItem.getString("name"));
                        // The link is built from itemID, so an itemID of "7" gives
                        // "WellnessIncentives/incentive-7".
                        obj.put("inAppLink", "WellnessIncentives/incentive-" + itemId);
                        if (recommendedItem.has("frequencyText")) {
                            obj.put("frequencyText", recommendedItem.getString("frequencyText"));
                        }
                        summaryData.put("recommendedRewardItem", obj);
                    }
                }

                if (summary.has("summaryDescription")) {
                    summaryData.put("summaryDescription", summary.getString("summaryDescription"));
                }

                availableData = new JSONObject();
                availableData.put("incentivesData", objIncentiveData);
                availableData.put("availableList", availableList);

                historyData = new JSONObject();
                historyData.put("incentivesData", objIncentiveData);
                historyData.put("completedList", historyList);


			} catch (Exception e) {
				// Any parse or network exception is logged and reported as failure.
				Log.e(TAG, "Exception: " + e.getMessage());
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

            // The fragment may have been detached or its activity may be closing by the time the
            // call returns; in that case no view is touched.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            try {
                displayEarnedPoints();
                // Tabs are added only now that the data exists, and selecting selectedTab
                // afterwards shows the chosen tab first.
                bar.addTab(SUMMARY_TAB);
                bar.addTab(AVAILABLE_TAB);
                bar.addTab(COMPLETED_TAB);
                bar.init();
                bar.setSelectedTab(selectedTab);
            } catch (Exception e) {

            }
		}
	}	
}
