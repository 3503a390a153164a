/*
 * Shows a member's activity tracker as two tabs, Summary and History, filled by two background
 * tasks that onActivityCreated starts together. The summary task reads the plan summary into
 * fields, decides whether a chart or a no-linked-account view is shown, then adds both tabs to the
 * tab bar and selects the current one. The history task fetches the last 30 days of daily steps
 * into stepList and redraws the History tab if it is already on screen. loadTabContent swaps the
 * single view in tabContent for the chosen tab, reading the fields both tasks fill.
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
import com.obberex.mhc.data.UserActivity;
import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.TabBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTrackerTabbedFragment extends MhcFragment implements TabBar.TabSelected 
{
	
	private static final String TAG = "ActTrackerTabbedFrag";
	private View rootView;
	TabBar bar;
	LinearLayout tabContent;
	public static final String SUMMARY_TAB = "Summary";
	public static final String HISTORY_TAB = "History";
	/**
	 * Static, so the selected tab is shared by every instance of this fragment and outlives any
	 * one of them.
	 */
	static String selectedTab = SUMMARY_TAB;
	/**
	 * A tab placed here is used by the next onCreate only, which copies it into selectedTab and
	 * resets it to Summary.
	 */
	static String startTab = SUMMARY_TAB;

	/**
	 * Set by the summary task; when true it forces allowsManualActivityEntry to false.
	 */
	boolean hasLinkedAccount = false;
	boolean allowsManualActivityEntry = false;
	String numberOfPastDaysAllowed = "";
	String activityEntryText = "";
	int stepsThisBenefitYear = 0;
	/**
	 * Chooses between the summary chart and the no-linked-account view; only the summary task sets
	 * it, and only ever to true.
	 */
	boolean showChart = false;
	UserActivity ua;
	ArrayList<UserExternalAccount> accounts = new ArrayList<UserExternalAccount>();
	ArrayList<NameValuePair> stepList = new ArrayList<NameValuePair>();
	/**
	 * Name of the tab whose view is currently in tabContent, or null before any tab has been
	 * loaded.
	 */
	private String shownTab;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    selectedTab = startTab;
	    startTab = SUMMARY_TAB;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		
		setTitle(getResources().getString(R.string.activity_tracker));
		rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
		// Cleared so a history result arriving before any tab is drawn does not trigger a reload.
		shownTab = null;
	
		tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
		bar = (TabBar) rootView.findViewById(R.id.tabBarView);
		// The tab bar reports tab selections to this fragment.
		bar.setDelegate(this);		
		setRetainInstance(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);	
		task = new ActivityTrackerTask(context);
		// The two tasks run independently and may finish in either order, which is why the history
		// task checks shownTab before redrawing.
		task.execute((Void) null);	
		
		task = new ActivityHistoryTask(context);
		task.execute((Void) null);
	}	

	public void loadTabContent(String tabName) 
	{		
		selectedTab = tabName;
		View tabView = null;
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);	
				
		// Only one tab view is shown at a time, so the previous one is removed first.
		tabContent.removeAllViews();		
				
		if (tabName.equals(SUMMARY_TAB))
		{
			// Each tab loads its own page theme before the tab bar is restyled and reinitialised
			// with it.
			loadTheme(Constants.WELLNESS_ACTIVITY_TRACKER);
	    	ThemeManager.makeTabControl(bar);          
	        bar.reInit();		
			// With no chart, the view offers manual entry using the text and past-day limit from
			// the summary task; otherwise the summary tab draws from ua.
			if (!showChart)
				tabView = new ActivityTrackerNoLinkedAccountsFragment().getContent(getActivity(), allowsManualActivityEntry, activityEntryText, numberOfPastDaysAllowed);
			else
				tabView = new ActivityTrackerSummaryTab(getActivity(), mTwoPane).getContent(ua);
		}
		
		if (tabName.equals(HISTORY_TAB))
		{
			loadTheme(Constants.WELLNESS_ACTIVITY_TRACKER_STEP_HISTORY);
	    	ThemeManager.makeTabControl(bar);          
	        bar.reInit();						
			// Uses whatever stepList holds now; when the history task finishes later it reloads
			// this tab.
			tabView = new ActivityTrackerHistoryTab(getActivity(), mTwoPane).getContent(stepList);
		}
			
		tabContent.addView(tabView, lp);
		shownTab = tabName;
	}

	
	private class ActivityTrackerTask extends MHCAsyncTask 
	{
		public ActivityTrackerTask(Context context) 
		{
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... param) 
		{
			try 
			{
				pageIds = new String[]{Constants.WELLNESS_ACTIVITY_TRACKER};
				
				JSONObject jResultRaw = Utils.makePageAPIAndThemeCalls("getActivityPlanSummaryCombined", null, pageIds[0]);
				// Any status other than "success" records the server error and makes onPostExecute
				// show it.
				if (!jResultRaw.getString("status").equals("success"))
				{
			    	setError(jResultRaw);
			    	return false;			    	
				}
							
				if (jResultRaw.has("extraData"))
			    {
			    	setUnReportedPoints(jResultRaw.getJSONObject("extraData"));
			    }
				
				JSONObject jResult = jResultRaw.getJSONObject("data");
										
				// The getString and getBoolean calls on required keys throw if a key is missing,
				// which the catch below turns into a false result.
				infoURL = jResult.getString("infoURL");			
				allowsManualActivityEntry = Utils.parseJSONBoolean(jResult, "allowsManualActivityEntry", false);
				numberOfPastDaysAllowed = Utils.parseJSON(jResult, "numberOfPastDaysAllowed", "");
				activityEntryText = Utils.parseJSON(jResult, "activityEntryExplanationText", "");
				hasLinkedAccount = jResult.getBoolean("hasLinkedAccount");
				// A linked account turns manual entry off, so the linked-account branch below
				// always sets showChart.
				if (hasLinkedAccount)
					allowsManualActivityEntry = false;
				
				JSONObject JSummary = null;
				if (jResult.has("activityPlanSummary"))
					JSummary = jResult.getJSONObject("activityPlanSummary");
				
				if (JSummary != null)
				{
					// An empty activityPlanSummary object leaves ua unset.
					if (JSummary.length() > 0)
					{
						ua = new UserActivity();
						ua.setCurrentLevel(JSummary.getString("currentLevel"));
						if (JSummary.has("stepsToday") && !JSummary.isNull("stepsToday"))
							ua.setStepsToday(JSummary.getInt("stepsToday"));
						else
							ua.setStepsToday(0);
						
						if (JSummary.has("earnedReward") && !JSummary.isNull("earnedReward"))
							ua.setEarnedReward(JSummary.getLong("earnedReward"));
						if (JSummary.has("maxedOut") && !JSummary.isNull("maxedOut"))
							ua.setMaxedOut(JSummary.getBoolean("maxedOut"));
						
						if (JSummary.has("stepsThisBenefitYear") && !JSummary.isNull("stepsThisBenefitYear"))
							ua.setStepsThisBenefitYear(JSummary.getInt("stepsThisBenefitYear"));
						// Kept separately from ua, defaulting to 0, so the chart decision below
						// works even when the value is missing or null.
						stepsThisBenefitYear = Utils.parseJSONGetInt(JSummary, "stepsThisBenefitYear", 0);
						if (JSummary.has("daysRemaining") && !JSummary.isNull("daysRemaining"))
							ua.setDaysRemaining(JSummary.getString("daysRemaining"));
						if (JSummary.has("totalReward") && !JSummary.isNull("totalReward"))
							ua.setTotalReward(JSummary.getLong("totalReward"));
						
						if (JSummary.has("stepsToNextLevel") && !JSummary.isNull("stepsToNextLevel"))
							ua.setStepsToNextLevel(JSummary.getInt("stepsToNextLevel"));
						if (JSummary.has("stepsInCurrentLevel") && !JSummary.isNull("stepsInCurrentLevel"))
							ua.setStepsInCurrentLevel(JSummary.getInt("stepsInCurrentLevel"));
						ua.setCurrentLevelName(JSummary.getString("currentLevelName"));
						ua.setCompletedLevelName(JSummary.getString("completedLevelName"));
						ua.setSummaryChartURL(JSummary.getString("summaryChartURL"));
						ua.setAllowsManualActivityEntry(allowsManualActivityEntry);
						ua.setNumberOfPastDaysAllowed(numberOfPastDaysAllowed);
						ua.setActivityEntryText(activityEntryText);
						
						
						if (JSummary.has("hasActivityPlan"))
							ua.setHasActivityPlan(JSummary.getBoolean("hasActivityPlan"));
					}
				}			
				
				// For example, with no linked account, manual entry allowed and 1200 steps this
				// year the chart is shown; with 0 steps the manual-entry view stays.
				if (hasLinkedAccount && !allowsManualActivityEntry)
		        	showChart = true;
		        else if (allowsManualActivityEntry && stepsThisBenefitYear > 0)
		        	showChart = true;
			} 
			
			catch (Exception e) 
			{
				Log.e(TAG, "Exception: " + e.getMessage());
				return false;
			}
			
			return true;
		}

		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			if (result)
			{
				// Skips UI work if the fragment has been detached or its activity is closing.
				if (getActivity() != null && !getActivity().isFinishing())
				{					
					displayEarnedPoints();						
					bar.addTab(SUMMARY_TAB);
					bar.addTab(HISTORY_TAB);					
					bar.init();
					// Selecting the tab here, after the data is in place, lets the first tab
					// render from the fields the task just filled.
					bar.setSelectedTab(selectedTab);
				}
			}
			else
				showError();
		}

	}
	
	private class ActivityHistoryTask extends MHCAsyncTask 
	{
		/**
		 * Filled in the background and handed to stepList only on success, so a failed fetch never
		 * leaves a half-filled list in use.
		 */
		private final ArrayList<NameValuePair> history = new ArrayList<NameValuePair>();
		public ActivityHistoryTask(Context context) 
		{
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... param) 
		{
			try 
			{
				Calendar c = Calendar.getInstance();
			    // The start date is 30 days before now, sent as yyyy-MM-dd in the startDate
			    // parameter.
			    c.add(Calendar.DATE, -30);
			    Date dateBegin = c.getTime();
			    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");			    
			    String dateStrBegin = sdf2.format(dateBegin);
			    
			    List<NameValuePair> p = new ArrayList<NameValuePair>();
				p.add(new NameValuePair("startDate", dateStrBegin));
				
				JSONObject jResultRaw = Utils.makePageAPIAndThemeCalls("getUserDailyActivityHistoryCombined", p, Constants.WELLNESS_ACTIVITY_TRACKER_STEP_HISTORY);
				if (!jResultRaw.getString("status").equals("success"))
				{
			    	setError(jResultRaw);
			    	return false;			    	
				}
					    
				JSONObject jResult = jResultRaw.getJSONObject("data");								
				infoURL = jResult.getString("infoURL");				
				
				// now we have the history
				JSONArray JHistory = jResult.getJSONArray("userDailyActivityHistory");				
				for (int i=0; i<JHistory.length(); i++)
				{
			    	JSONObject jItem = JHistory.getJSONObject(i);
			    		
			    	// Each server date in yyyy-MM-dd is shown as MM/dd/yyyy, paired with its
			    	// formatted step count.
			    	String stepDate = Utils.formatDateString(jItem.getString("date"), "yyyy-MM-dd", "MM/dd/yyyy");
					String steps = "0";
					// A missing or null steps value is shown as "0".
					if (jItem.has("steps") && !jItem.isNull("steps"))
						steps = Utils.formatNumberAsString(jItem.getInt("steps"));						
											
					NameValuePair nvp = new NameValuePair(stepDate, steps);					
					history.add(nvp);
				}		
			} 
			catch (Exception e) 
			{
				Log.e(TAG, e.toString());
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			// On success the new history replaces stepList, and an open History tab is reloaded.
			if (result)
			{
				stepList = history;
				// A History tab already on screen is redrawn with the new list; otherwise the list
				// is used when that tab is next loaded.
				if (HISTORY_TAB.equals(shownTab) && getActivity() != null && !getActivity().isFinishing())
					loadTabContent(HISTORY_TAB);
			}
			else
				showError();		
		}

	}	
}
