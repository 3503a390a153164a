/*
 * Shows the user's points in four tabs: Summary, Available, Rewards and History. Once the activity
 * exists, a background task fetches the points data and the theme for the four pages in one call.
 * It reshapes the response into one JSON object per tab, each sharing a common pointsData summary
 * and, except Summary, a chart URL sized to the screen. On success the task fills the tab bar and
 * selects the chosen tab, and loadTabContent swaps that tab's view into the content area. The
 * opening tab is kept in static fields, so setStartTab must be called before the fragment is
 * created.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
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
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.TabBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsTabbedFragment extends MhcFragment implements
		TabBar.TabSelected {
	private static final String TAG = "PointsTabbedFragment";

	public static final String SUMMARY_TAB = "Summary";
	public static final String AVAILABLE_TAB = "Available";
	public static final String REWARDS_TAB = "Rewards";
	public static final String HISTORY_TAB = "History";

	/**
	 * Static, so the current selection is shared by every instance; onCreate seeds it from
	 * startTab.
	 */
	static String selectedTab = SUMMARY_TAB;
	/**
	 * One-shot request: onCreate consumes it and puts it back to Summary, so only the next
	 * fragment created honours a value set here.
	 */
	static String startTab = SUMMARY_TAB;

	/**
	 * The four tab payloads stay null until the background task succeeds.
	 */
	private JSONObject summaryData;
	private JSONObject availableData;
	private JSONObject historyData;
	private JSONObject rewardsData;
	
	/**
	 * Captured in onActivityCreated before the task starts, because doInBackground uses them to
	 * look up level drawables by name.
	 */
	String packageName;
	Resources resources;

	LinearLayout tabContent;
	TabBar bar;
	
	public static void setStartTab(String name) {
		startTab = name;
	}

	private void setSelectedTab(String name) {
		selectedTab = name;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		selectedTab = startTab;
		startTab = SUMMARY_TAB;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		setTitle(getResources().getString(R.string.points));
		
		View rootView = inflater.inflate(R.layout.tabbed_layout, container, false);

		tabContent = rootView.findViewById(R.id.tabContentView);
		
		bar = (TabBar) rootView.findViewById(R.id.tabBarView);
		// Registers this fragment as the bar's delegate, so tab selections call back into it.
		bar.setDelegate(this);

		infoURL = Utils.getInfoURL("Points");
		
		return rootView;
	}	

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		packageName = getActivity().getPackageName();
		resources = getResources();		
        
		// Runs after packageName and resources are set, since the task reads both off the main
		// thread.
		task = new PointsListTask(context);
		task.execute((Void) null);
    }
	
	public void loadTabContent(String tab) {
		
		// Despite its name, these params fill the parent with weight 1.
		LinearLayout.LayoutParams wrapContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
		View frag = null;
		
		// Clears the previous tab's view so only one tab body is shown at a time.
		tabContent.removeAllViews();
		
		if (tab.equals(SUMMARY_TAB)) {
			// Each branch loads its page's theme, restyles the bar and reinitialises it before
			// building content, so the bar's look follows the selected page.
			loadTheme(Constants.REWARDS_POINTS_SUMMARY);
			ThemeManager.makeTabControl(bar);
			bar.reInit();
	
			frag = new PointsSummaryTab(getActivity(), mTwoPane).getContent(summaryData);
		}		
		else if (tab.equals(AVAILABLE_TAB)) {
			loadTheme(Constants.REWARDS_POINTS_AVAILABLE);
			ThemeManager.makeTabControl(bar);
			bar.reInit();
	
			frag = new PointsAvailableTab(getActivity(),mTwoPane).getContent(availableData);
		}		
		else if (tab.equals(REWARDS_TAB)) {
			loadTheme(Constants.REWARDS_POINTS_REWARDS);
			ThemeManager.makeTabControl(bar);
			bar.reInit();
	
			frag = new PointsRewardsTab(getActivity(), mTwoPane).getContent(rewardsData);
		}
		else if (tab.equals(HISTORY_TAB)) {
			loadTheme(Constants.REWARDS_POINTS_HISTORY);
			ThemeManager.makeTabControl(bar);
			bar.reInit();
	
			frag = new PointsHistoryTab(getActivity(),mTwoPane).getContent(historyData);
		}

		tabContent.addView(frag, wrapContent);
	}
	

	private class PointsListTask extends MHCAsyncTask {

		public PointsListTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			// get points info from api
			try {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// Asks for the combined list; includeActivities below is "1" only when the
				// activity tracker module is enabled.
				pairs.add(new NameValuePair("returnCombinedList", "1"));
				
				if (MhcUser.getInstance().isModuleEnabled(MhcUser.Menu.ACTIVITY_TRACKER))
					pairs.add(new NameValuePair("includeActivities", "1"));
				else 
					pairs.add(new NameValuePair("includeActivities", "0"));
				
				// The four page ids, in tab order, let the same call return theme data for every
				// tab.
				pageIds = new String[]{Constants.REWARDS_POINTS_SUMMARY,Constants.REWARDS_POINTS_AVAILABLE,Constants.REWARDS_POINTS_REWARDS,Constants.REWARDS_POINTS_HISTORY};
				JSONObject response = Utils.makeAPIAndMultipleThemeCalls("getPointsCombined", pairs, pageIds);

				// Any status other than "success" records the error and returns false, so
				// onPostExecute shows it.
				if (!response.getString("status").equals("success")) {
					setError(response);
					return false;
				}

				if (response.has("extraData"))
					setUnReportedPoints(response.getJSONObject("extraData"));

				JSONObject data = response.getJSONObject("data");
				
				// These keys are required: a missing one throws JSONException, which the catch
				// below turns into a false result.
				JSONObject pointSummary = data.getJSONObject("pointsPlanSummary");
				JSONArray availablepoints = data.getJSONArray("pointsAvailable");
				JSONArray pointshistory = data.getJSONArray("pointsHistory");
				JSONArray rewards = data.getJSONArray("levels");
				
				JSONObject pointsData = new JSONObject();
				pointsData.put("currentLevelPoints",pointSummary.getString("currentLevelPoints"));
				// totalPoints is taken from pointsThisBenefitYear.
				pointsData.put("totalPoints",pointSummary.getString("pointsThisBenefitYear"));
				pointsData.put("completedLevelName",pointSummary.getString("completedLevelName"));
				pointsData.put("nextLevelPoints",pointSummary.getString("nextLevelPoints"));
				pointsData.put("nextLevel",pointSummary.getString("nextLevel"));
				pointsData.put("nextLevelName",pointSummary.getString("nextLevelName"));
				pointsData.put("nextLevelRewardText",pointSummary.getString("nextLevelRewardText"));
				// For example, completedLevel "3" gives "level3"; getIdentifier returns 0 when no
				// drawable has that name.
				String imageName = "level" + pointSummary.getString("completedLevel"); 
				int id = resources.getIdentifier(imageName, "drawable",packageName);
				pointsData.put("completedLevelImage", id);
				// maxedOut defaults to false when the server omits it.
				pointsData.put("maxedOut", pointSummary.has("maxedOut") ? 
						pointSummary.getBoolean("maxedOut") : false);
				pointsData.put("summaryDisplayText",pointSummary.getString("summaryDisplayText"));
				
				summaryData = new JSONObject();
				summaryData.put("pointsData", pointsData);
				
	        	// The recommended item is added only when the key is present, not JSON null and
	        	// not an empty object.
	        	if(pointSummary.has("recommendedRewardItem") && !pointSummary.isNull("recommendedRewardItem"))
	        	{
	        		JSONObject recommendedArray = pointSummary.getJSONObject("recommendedRewardItem");
	        		
	        		if(recommendedArray != null && recommendedArray.length() > 0 )
		           	{
	        			JSONObject recommendedPoints = new JSONObject();
	        			
	        			recommendedArray.getInt("id");
	        			String itemId = recommendedArray.getString("itemID");
	        			recommendedPoints.put("itemID", itemId);
	        			recommendedPoints.put("reward", recommendedArray.getString("paymentString"));
	        			recommendedPoints.put("description", recommendedArray.getString("name"));
	        			// For example, itemID "42" gives the in-app link "Points/point-42".
	        			recommendedPoints.put("inAppLink", "Points/point-" + itemId);
						if(recommendedArray.has("frequencyText"))
		           		{
		           			recommendedPoints.put("frequencyText",recommendedArray.getString("frequencyText"));
			           	}
	        			
	        			summaryData.put("recommendedRewardItem",recommendedPoints);
		        	}
	        	}
	        	if(pointSummary.has("summaryDescription"))
	        	{
	        		summaryData.put("summaryDescription", pointSummary.getString("summaryDescription"));
	        	}

	        	String chartURL = data.getString("pointChartURL");
	        	Point point = UIHelper.getDeviceSize(getActivity());
	        	
	        	float density = context.getResources().getDisplayMetrics().density;
	        	// Chart size is in dp. Example: a 1080 px wide screen at density 3 with a boundary
	        	// width of 20 gives 1080/3-20 = 340; a height of 1920 px gives 1920/(4*3) = 160,
	        	// or 1920/(3*3) = 213 in landscape.
	        	int chartWidth = (int) (UIHelper.getDeviceWidth(getActivity()) / density - MhcUser.getInstance().theme.getCbBoundaryWidth());
	        	int chartHeight =  (int) (point.y / (4*density));
				if (UIHelper.isInLandscapeMode(getActivity())) 
					chartHeight = (int) (point.y / (3*density));

	        	if (mTwoPane) {
	        		// In two-pane mode the width is half the screen, e.g. 0.5*1080/3 = 180.
	        		chartWidth = (int) (0.5 * point.x / density);
	        	}					
				
				// Appends "width/height/", e.g. "340/160/", to the base URL from the response.
				chartURL = chartURL + String.valueOf(chartWidth) + "/" + String.valueOf(chartHeight) + "/";
				
				// The Available, History and Rewards payloads share the same pointsData and
				// chartURL, and each adds its own list.
				availableData = new JSONObject();
				availableData.put("pointsData", pointsData);				
				availableData.put("availableList", availablepoints);
				availableData.put("chartURL", chartURL);
				
				historyData = new JSONObject();
				historyData.put("pointsData", pointsData);								
				historyData.put("historyList", pointshistory);
				historyData.put("chartURL", chartURL);
				
				rewardsData = new JSONObject();				
				rewardsData.put("pointsData", pointsData);												
				rewardsData.put("rewardsList", rewards);
				rewardsData.put("chartURL", chartURL);

				return true;

			} catch (Exception ex) {
				Log.e(TAG, "Exception", ex);
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			

			if (!success) {
				showError();
			} else {
				// The task can finish after the user leaves, so the UI is left alone when there is
				// no live activity.
				if (null == getActivity() || getActivity().isFinishing()) {
					// No live activity to show the tabs in
					return;
				}

				try {
					displayEarnedPoints();
					
					// Tabs are added in fixed order, then init runs before setSelectedTab so the
					// selection applies to a fully built bar.
					bar.addTab(SUMMARY_TAB);
					bar.addTab(AVAILABLE_TAB);
					bar.addTab(REWARDS_TAB);
					bar.addTab(HISTORY_TAB);

					bar.init();
					bar.setSelectedTab(selectedTab);
					
				}

				catch (Exception e) {
					// Failures while building the tab bar are ignored.
				}
			}
		}
	}
}
