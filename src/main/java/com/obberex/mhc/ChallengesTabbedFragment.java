/*
 * Shows a challenge race as three tabs, Race, Progress and Leaders, over one tab bar. onCreate
 * picks the opening tab from static state. onCreateView builds the tab frame and a separate race
 * map view, and onActivityCreated starts a background task that fetches the race data and all
 * three tab themes in one call. The task splits the response into race, progress and leaders JSON
 * held in fields. Its post-execute step builds the race view, adds and selects the tabs, and
 * disables Progress and Leaders for an ineligible user; tab changes reach loadTabContent through
 * the TabBar.TabSelected delegate.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.TabBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengesTabbedFragment  extends MhcFragment implements TabBar.TabSelected, OnMapReadyCallback {

    public final static String RACE_TAB = "Race";
    public final static String PROGRESS_TAB = "Progress";
    public final static String LEADERS_TAB = "Leaders";
    public final static String LEADERS_OVERALL_SUBTAB = "Leaders-Overall";
    public final static String LEADERS_TODAY_SUBTAB = "Leaders-Today";
    public final static String LEADERS_SEVENDAYS_SUBTAB = "Leaders-SevenDays";

    /**
     * Static, so the selection outlives any one fragment instance; onCreate overwrites it from
     * startTab each time a new instance is created.
     */
    static String selectedTab = RACE_TAB;
    public static String startSubTab = LEADERS_SEVENDAYS_SUBTAB;
    /**
     * A one-shot request: setStartTab sets it, and onCreate uses it and then resets it to
     * RACE_TAB. For example, setStartTab(LEADERS_TAB) opens Leaders once, and the next new
     * instance opens Race again.
     */
    static String startTab = RACE_TAB;
    TabBar bar;
    LinearLayout tabContent;
    /**
     * The three data fields start as empty objects, and the task replaces each only when the
     * response has its section. A tab built from a missing section therefore receives an empty
     * object rather than null.
     */
    private JSONObject raceData = new JSONObject();
    private JSONObject progressData = new JSONObject();
    private JSONObject leadersData = new JSONObject();
    View rootView;
    private static final String TAG = "ChallengesTabbedFrag";
    Bundle savedInstanceState;
    boolean reload = false;
    /**
     * Set from the response's "eligible" flag; when false, the post-execute step disables the
     * Progress and Leaders tabs.
     */
    boolean isEligible = false;
    String activityEntryText = "";
    View raceMapView;
    GoogleMap map;


    public static void setStartTab(String stab) { startTab = stab;}
    public static void setStartSubTab(String estab) { startSubTab = estab;}
    private void setSelectedTab(String tab){selectedTab = tab;};


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedTab = startTab;
        startTab = RACE_TAB;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.challenges));

        this.savedInstanceState = savedInstanceState;
        rootView = inflater.inflate(R.layout.tabbed_layout,container, false);
        tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
        bar = (TabBar ) rootView.findViewById(R.id.tabBarView);
        bar.setDelegate(this);

        infoURL = Utils.getInfoURL("Challenges");

        // The race layout is inflated apart from rootView and not attached. The task's
        // post-execute step replaces it with the populated version, and loadTabContent adds it to
        // tabContent when Race is chosen.
        raceMapView = inflater.inflate(R.layout.challenges_race_layout,container, false);

        // When the child fragment manager finds no map fragment, map stays null and setUpMap never
        // runs.
        if (map == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fetch starts here, after onCreateView has created bar and raceMapView, because the
        // task's post-execute step writes into both.
        task = new ChallengesTask(context);
        task.execute((Void) null);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called asynchronously once the map loads, so the post-execute step may run first and
        // pass a null map to the race tab. setUpMap then hides the zoom buttons and switches to
        // hybrid imagery.
        map = googleMap;
        setUpMap();
    }

    private void setUpMap() {
        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(false);
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    //Called by the tab bar when its selected tab changes; shows that tab's content.
    public void loadTabContent(String tab) {
        View content = null;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        // Old content is cleared first so only the selected tab's view sits in the container,
        // which it fills with weight 1.
        tabContent.removeAllViews();

        // Each branch loads that tab's theme page, restyles the bar with it and re-inits the bar.
        // Race reuses the view built once by the task, while Progress and Leaders build a fresh
        // view from the cached JSON on every selection, with no new network call.
        if (tab.equals(RACE_TAB)) {
            loadTheme(Constants.WELLNESS_CHALLENGES_RACE);
            ThemeManager.makeTabControl(bar);
            bar.reInit();
            content = raceMapView;
        }

        if (tab.equals(PROGRESS_TAB)) {
            loadTheme(Constants.WELLNESS_CHALLENGES_PROGRESS);
            ThemeManager.makeTabControl(bar);
            bar.reInit();
            ChallengeProgressTab cpt = new ChallengeProgressTab(getActivity(), mTwoPane);
            content = cpt.getContent(progressData);
        }


        if (tab.equals(LEADERS_TAB)) {
            loadTheme(Constants.WELLNESS_CHALLENGES_LEADERS);
            ThemeManager.makeTabControl(bar);
            bar.reInit();
            ChallengesLeadersTab clt = new ChallengesLeadersTab(getActivity(), mTwoPane);
            content = clt.getContent(leadersData);

        }

        tabContent.addView(content, lp);
    }


    private class ChallengesTask extends MHCAsyncTask {


        public ChallengesTask(Context context) {
            super(context);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                // Sent to the server as the strings "10" and "17" to set the leader and user list
                // lengths.
                int leaderCount = 10;
                int userCount = 17;

                params2.add(new NameValuePair("leaderListLength", String.valueOf(leaderCount)));
                params2.add(new NameValuePair("userListLength", String.valueOf(userCount)));

                // The three theme pages are fetched together with the data, in Race, Progress,
                // Leaders order.
                pageIds = new String[3];
                pageIds[0] = Constants.WELLNESS_CHALLENGES_RACE;
                pageIds[1]=Constants.WELLNESS_CHALLENGES_PROGRESS;
                pageIds[2]=Constants.WELLNESS_CHALLENGES_LEADERS;
                JSONObject jsonObj = Utils.makeAPIAndMultipleThemeCalls("getUserChallengeRaceCombined",
                        params2, pageIds);

                // Any status other than "success" stores the error and returns false, so
                // onPostExecute shows the error and builds no tabs.
                if (!jsonObj.getString("status").equals("success")) {
                    setError(jsonObj);
                    return false;
                }
                else {

                    if(jsonObj.has("extraData")) {
                        setUnReportedPoints(jsonObj.getJSONObject("extraData"));
                    }

                    JSONObject data = jsonObj.getJSONObject("data");
                    // getBoolean and getString throw when "eligible" or "ineligibilityMessage" is
                    // absent; the catch below then fails the whole load.
                    isEligible = data.getBoolean("eligible");
                    activityEntryText = Utils.parseJSON(data, "activityEntryExplanationText", "");
                    if(data.has("summary"))
                        raceData = data.getJSONObject("summary");
                    // Eligibility is copied into raceData even without a summary; in that case it
                    // goes into the initial empty object.
                    raceData.put("eligible", data.getBoolean("eligible"));
                    raceData.put("ineligibilityMessage", data.getString("ineligibilityMessage"));

                    if(data.has("progress")) {
                        progressData = data.getJSONObject("progress");
                        String lastCompletedMilestone = "";

                        // Progress gets race state only when both progress and summary exist. The
                        // summary must then contain isEnded and startDate, or the load fails.
                        if(data.has("summary")) {
                            boolean raceEnded = raceData.getBoolean("isEnded");
                            progressData.put("isEnded", raceEnded);
                            progressData.put("startDate", raceData.getString("startDate"));

                            // lastCompletedMilestone stays empty unless the race ended. The loop
                            // keeps the name of the last milestone marked completed in array
                            // order: [A done, B done, C not done] gives "B", and so does [A not
                            // done, B done].
                            if(raceEnded && raceData.has("map")) {

                                JSONObject map = raceData.getJSONObject("map");
                                if(map.has("milestones")) {
                                    JSONArray milestones = map.getJSONArray("milestones");
                                    for (int i = 0; i < milestones.length(); i++) {
                                        JSONObject milestone = milestones.getJSONObject(i);
                                        if(milestone.getBoolean("isCompleted")) {
                                            lastCompletedMilestone = milestone.getString("name");
                                        }
                                    }
                                }
                            }
                            progressData.put("lastCompletedMilestone", lastCompletedMilestone);
                            progressData.put("activityEntryText", activityEntryText);
                            if(raceData.has("isGracePeriod"))
                                progressData.put("isGracePeriod", raceData.getBoolean("isGracePeriod"));

                            if(raceData.has("raceEndedDate"))
                                progressData.put("raceEndedDate", raceData.getString("raceEndedDate"));
                        }
                    }

                    if(data.has("leaders"))
                        leadersData = data.getJSONObject("leaders");

                }

            }
            catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final  Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                showError();
                return;
            }

            // UI work is skipped when the fragment lost its activity, or the activity is
            // finishing, while the task ran.
            if(getActivity() != null && !getActivity().isFinishing()) {
                try {
                    displayEarnedPoints();

                    loadTheme(Constants.WELLNESS_CHALLENGES_RACE);

                    ChallengesRaceTab cmt = new ChallengesRaceTab(getActivity(),mTwoPane);
                    raceMapView = cmt.getContent(raceMapView, raceData, map);

                    // Tabs are added before init, and the selection is made after it, to open the
                    // tab chosen in onCreate.
                    bar.addTab(RACE_TAB);
                    bar.addTab(PROGRESS_TAB);
                    bar.addTab(LEADERS_TAB);

                    bar.init();

                    bar.setSelectedTab(selectedTab);

                    // An ineligible user keeps Race, but the Progress and Leaders tabs are
                    // disabled; the labels match PROGRESS_TAB and LEADERS_TAB.
                    if (!isEligible) {
                        bar.enableTab("Progress", false);
                        bar.enableTab("Leaders", false);
                    }

                } catch (Exception ex) {
                }
            }
        }
    }




}
