/*
 * Hosts a tab bar that switches between biometrics and health-risks views. onActivityCreated
 * starts a background task that fetches the combined overview and both page themes. The task
 * splits the "userHealthRisks" entries by type into two arrays and wraps each array with a shared
 * coach-data object and its own chart URL. On success, onPostExecute adds the available tabs,
 * picks the selected one and initializes the bar. loadTabContent, the TabSelected callback, builds
 * the chosen tab's view from the prepared data. selectedTab and startTab are static, so they are
 * shared by every instance.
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
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.TabBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthCoachTabbedFragment extends MhcFragment implements
		TabBar.TabSelected {

	private static final String TAG = "HealthCoachTabbedFragment";
	public static final String BIOMETRICS_TAB = "My Biometrics";
	public static final String RISKS_TAB = "My Health Risks";
	public static final String UNAVAILABLE_TAB = "Unavailable";
	
	private JSONObject riskData, biometricData;
	JSONArray biometricsList,  risksList;
	TabBar bar;
	LinearLayout tabContent;
	String healthCoachUnavailableText;
	boolean healthRisksAvailable = true;
	boolean biometricsAvailable = true;
	
	/**
	 * Static, so the last chosen tab carries over to the next instance of this fragment. startTab
	 * is a one-shot request that onCreate consumes.
	 */
	static String selectedTab = BIOMETRICS_TAB;
	static String startTab = BIOMETRICS_TAB;

	public static void setStartTab(String tab) {
		startTab = tab;
	}
	
	private void setSelectedTab(String tab) {
		selectedTab = tab;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The requested start tab is used once. Later fragments open on biometrics unless
		// setStartTab is called again. A screen recreated from its saved state keeps its tab.
		if (savedInstanceState == null) {
			selectedTab = startTab;
			startTab = BIOMETRICS_TAB;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setTitle(getResources().getString(R.string.health_coach));
		View rootView = inflater
				.inflate(R.layout.tabbed_layout, container, false);
		tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
		bar = (TabBar) rootView.findViewById(R.id.tabBarView);
		bar.setDelegate(this);

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		task = new MyHealthCoachTask(context);
		task.execute((Void) null);
	}	

	/**
	 * Replaces whatever the content area held with a freshly built tab. It also records the tab in
	 * the static selectedTab. The biometrics and risks tabs first load their page theme and
	 * restyle the bar, so the bar takes that page's theme before the content is built.
	 */
	@Override
	public void loadTabContent(String tab) {

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( 
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);		
		selectedTab = tab;
		tabContent.removeAllViews();

		View v = null;
		// biometricData and riskData are assigned only by a successful task. The tab classes read
		// from them directly.
		if (tab.equals(BIOMETRICS_TAB)) {
			loadTheme(Constants.WELLNESS_HEALTHCOACH_BIOMETRICS);
			ThemeManager.makeTabControl(bar);
			bar.reInit();
			HealthCoachBiometricsTab b = new HealthCoachBiometricsTab(getActivity(), mTwoPane);
			v = b.getContent(this.biometricData);
	
		} else if (tab.equals(RISKS_TAB)) {
			loadTheme(Constants.WELLNESS_HEALTHCOACH_HEALTH_RISKS);
			ThemeManager.makeTabControl(bar);
			bar.reInit();
			HealthCoachRisksTab b = new HealthCoachRisksTab(getActivity(), mTwoPane);
			v = b.getContent(this.riskData);
		} else if (tab.equals(UNAVAILABLE_TAB)) {
			HealthCoachUnavailableTab b = new HealthCoachUnavailableTab(getActivity(), mTwoPane);
			v = b.getContent(healthCoachUnavailableText);
		}

		tabContent.addView(v, layoutParams);

	}
	
	private class MyHealthCoachTask extends MHCAsyncTask {
		public MyHealthCoachTask(Context ctx) {
			super(ctx);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				
				// Requesting both page IDs in one call fetches the themes that loadTabContent
				// later applies with loadTheme.
				pageIds = new String[] { Constants.WELLNESS_HEALTHCOACH_BIOMETRICS, Constants.WELLNESS_HEALTHCOACH_HEALTH_RISKS };
				JSONObject response  = Utils.makeAPIAndMultipleThemeCalls(
						"getUserHealthRiskOverviewCombined", null, pageIds);
				
				String status = response.getString("status");
				// A non-success status records the error and returns false, and onPostExecute then
				// shows that error.
				if (!status.equals("success")) {
					setError(response);
					return false;
				}
				if (response.has("extraData")) {
					setUnReportedPoints(response.getJSONObject("extraData"));
				}
				JSONObject overviewData = response.getJSONObject("data");
			
				infoURL = overviewData.getString("infoURL");
				String biometricChartURL = overviewData.getString("biometricSummaryURL");
				String riskChartURL = overviewData.getString("summaryURL");
				
				// Entries typed "disease" go to the risks list and all others go to biometrics.
				// For example, types disease, weight, disease give two risk rows and one biometric
				// row.
				if (overviewData.has("userHealthRisks")) {
					JSONArray healthRisks = overviewData.getJSONArray("userHealthRisks");
					
					JSONObject o = null;
					biometricsList = new JSONArray();
					risksList = new JSONArray();
					
					for (int i=0; i<healthRisks.length(); i++) {
						o = healthRisks.getJSONObject(i);
						if (o.getString("type").equals("disease")) {
							risksList.put(o);
						} else {
							biometricsList.put(o);
						}
					}			
				}
				if (overviewData.has("healthRisksAvailable")) {
					healthRisksAvailable = overviewData.getBoolean("healthRisksAvailable");
				}
				if (overviewData.has("biometricsAvailable")) {
					biometricsAvailable = overviewData.getBoolean("biometricsAvailable");
				}
				if (overviewData.has("healthCoachUnavailableText")) {
					healthCoachUnavailableText = overviewData.getString("healthCoachUnavailableText");
				}
				// Missing flags are filled with defaults: not incomplete, empty text, and both
				// completion flags true. This way the tab classes, which read these keys as
				// required, find them all. The same object is shared by both tabs.
				JSONObject coachData = new JSONObject();
				if (overviewData.has("dataIncomplete")) {
					coachData.put("dataIncomplete", overviewData.getBoolean("dataIncomplete"));
				} else {
					coachData.put("dataIncomplete", false);
				}
				if (overviewData.has("dataIncompleteText")) {
					coachData.put("dataIncompleteText", overviewData.getString("dataIncompleteText"));
				} else {
					coachData.put("dataIncompleteText", "");
				}
				if (overviewData.has("biometricsCompleted")) {
					coachData.put("biometricsCompleted", overviewData.getBoolean("biometricsCompleted"));
				} else {
					coachData.put("biometricsCompleted", true);
				}
				if (overviewData.has("healthAssessmentCompleted")) {
					coachData.put("healthAssessmentCompleted", overviewData.getBoolean("healthAssessmentCompleted"));
				} else {
					coachData.put("healthAssessmentCompleted", true);
				}
				biometricData = new JSONObject();
				biometricData.put("healthCoachData", coachData);
				biometricData.put("healthCoachList", biometricsList);
				biometricData.put("chartURL", biometricChartURL);
				
				riskData = new JSONObject();
				riskData.put("healthCoachData", coachData);
				riskData.put("healthCoachList", risksList);
				riskData.put("chartURL", riskChartURL);
				
				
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

			// If the activity has gone away while the task ran, nothing is built on it.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			
			try {
				displayEarnedPoints();
				
				// If only one kind of data is available, its tab is forced as selected. If both
				// are, selectedTab keeps its value from onCreate or an earlier choice. If neither
				// is, only the Unavailable tab is added and selected.
				if (biometricsAvailable) {
					bar.addTab(HealthCoachTabbedFragment.BIOMETRICS_TAB);
					if (!healthRisksAvailable) {
						selectedTab = HealthCoachTabbedFragment.BIOMETRICS_TAB;
					}
				}
				if (healthRisksAvailable) {
					bar.addTab(HealthCoachTabbedFragment.RISKS_TAB);
					if (!biometricsAvailable) {
						selectedTab = HealthCoachTabbedFragment.RISKS_TAB;
					}
				}
				if (!healthRisksAvailable && !biometricsAvailable) {
					bar.addTab(HealthCoachTabbedFragment.UNAVAILABLE_TAB);
					selectedTab = HealthCoachTabbedFragment.UNAVAILABLE_TAB;
				}
				
				bar.init();		
				bar.setSelectedTab(selectedTab);
				// With a single child, for example only the Unavailable tab, the bar is hidden and
				// only the content shows.
				if (bar.getChildCount() == 1) {
					bar.setVisibility(View.GONE);
				}
				
			} catch (Exception ex) {
				;
			}
			

		}
	}
	

}
