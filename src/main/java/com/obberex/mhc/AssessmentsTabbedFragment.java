/*
 * Shows a two-tab assessments screen, Available and History, and fills it from a single combined
 * server call. After the activity exists, a background task fetches the assessments, the
 * submissions, the default assessment's questions and a single-assessment flag, along with three
 * theme pages. It stores all of these in fields that loadTabContent reads later. When the fetch
 * succeeds, the task adds both tabs to the tab bar and selects the static selectedTab. The static
 * startTab lets a caller pick the opening tab for the next instance only.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.TabBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentsTabbedFragment extends MhcFragment  implements TabBar.TabSelected{
    private static final String TAG = "AssessmentsTabbedFragment";
    public final static String AVAILABLE_TAB = "Available";
    public final static String HISTORY_TAB = "History";

    /**
     * Static so a caller can set it before the fragment exists. onCreate consumes it once.
     */
    static String startTab = AVAILABLE_TAB;
    /**
     * Static, so it is shared by all instances. onPostExecute selects it only after both tabs have
     * been added.
     */
    static String selectedTab = AVAILABLE_TAB;

    LinearLayout tabContent;
    TabBar bar;

    JSONObject data;
    JSONArray assessments;
    JSONArray submissionsList;
    JSONObject defaultAssessment;
    /**
     * Comes from the server. When true, the Available tab opens the one assessment directly
     * instead of showing a list.
     */
    boolean singleAssessment = false;

    /**
     * Takes effect only at the next onCreate, which copies the value and then resets it.
     */
    public static void setStartTab(String startTab) {
        AssessmentsTabbedFragment.startTab = startTab;
    }

    private void setSelectedTab(String selectedTab) {
        AssessmentsTabbedFragment.selectedTab = selectedTab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: setStartTab(HISTORY_TAB) followed by creation gives selectedTab = History,
        // while startTab goes back to Available for later openings.
        selectedTab = startTab;
        // reset the start tab back to default value.
        startTab = AVAILABLE_TAB;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.assessment));
        View rootView = inflater.inflate(R.layout.tabbed_layout, container, false);

        tabContent = (LinearLayout)rootView.findViewById(R.id.tabContentView);
        bar = (TabBar)rootView.findViewById(R.id.tabBarView);
        // The bar reports tab selections back to this fragment.
        bar.setDelegate(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here rather than in onCreateView so the bar already exists when onPostExecute
        // fills it.
        task = new FetchAssessmentsTask(context);
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_infoContent).setVisible(false);
    }

    /**
     * Reads the fields filled by the fetch task, so it needs a successful fetch first. An unknown
     * tab name leaves the container empty.
     */
    public void loadTabContent(String tab){
        View tabView = null;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f);

        // Cleared first so that switching tabs never stacks one tab's view on another's.
        tabContent.removeAllViews();

        if (tab.equals(AVAILABLE_TAB)) {

            if(!singleAssessment){

                    // The page theme is loaded before the bar is restyled and re-initialised, so
                    // the bar picks up that page's theme.
                    loadTheme(Constants.WELLNESS_HEALTH_ASSESSMENT_AVAILABLE);

                    ThemeManager.makeTabControl(bar);
                    bar.reInit();

                    AssessmentAvailableTab ast = new AssessmentAvailableTab(getActivity(), mTwoPane);
                    tabView = ast.getContent(assessments);

            }else {

                // The detail screen gets the default assessment's questions and the submissions as
                // JSON strings. Nothing is added to tabContent on this path.
                Bundle arguments = new Bundle();
                arguments.putString("detail_type", "Assessment");
                arguments.putString("param1", defaultAssessment.toString());
                arguments.putString("param2", submissionsList.toString());

                // On tablets the detail opens as a new activity with back disabled, and this
                // fragment handles back first. On phones the detail fragment replaces
                // frame_container.
                if (UIHelper.isTablet(getActivity())) {
                    arguments.putBoolean("back_disabled", true);
                    this.onBackPressed();
                    UIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
                } else {
                    Fragment fragment = FragmentFactory.createFragment(arguments);
                    // If the factory returns null, nothing happens.
                    if (fragment != null) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, fragment);
                        fragmentTransaction.commit();
                    }
                }
            }

        }else if (tab.equals(HISTORY_TAB)){

            loadTheme(Constants.WELLNESS_HEALTH_ASSESSMENT_HISTORY);

            ThemeManager.makeTabControl(bar);
            bar.reInit();

            AssessmentHistoryTab ast = new AssessmentHistoryTab(getActivity(), mTwoPane);
            tabView = ast.getContent(submissionsList);

        }

        // tabView is null on the single-assessment path and for unknown tab names.
        if (tabView != null){
            tabContent.addView(tabView, params);
        }
    }

    private class FetchAssessmentsTask extends MHCAsyncTask {

        public FetchAssessmentsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{

                // Requests the Available, History and detail themes together with the data, so no
                // tab needs another call.
                pageIds = new String[]{Constants.WELLNESS_HEALTH_ASSESSMENT_AVAILABLE, Constants.WELLNESS_HEALTH_ASSESSMENT_HISTORY, Constants.WELLNESS_HEALTH_ASSESSMENT_DETAIL};
                JSONObject results = Utils.makeAPIAndMultipleThemeCalls("getAssessmentsCombined", null,
                        pageIds);

                // A non-success status is recorded with setError and turns into showError in
                // onPostExecute.
                if (!results.getString("status").equals("success")){
                    // we got an error
                    setError(results);
                    return false;
                }

                if(results.has("extraData")) {
                    setUnReportedPoints(results.getJSONObject("extraData"));
                }

                // Any missing key below throws, is caught, and makes the task report failure.
                data = results.getJSONObject("data");

                JSONObject assessmentsObject = data.getJSONObject("assessments");

                assessments = assessmentsObject.getJSONArray("assessments");

                submissionsList = data.getJSONArray("submissions");

                defaultAssessment = data.getJSONObject("questions");

                // Read last, so if an earlier lookup fails the flag keeps its previous value.
                singleAssessment = assessmentsObject.getBoolean("singleAssessment");


            }
            catch(Exception ex){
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

            // The fragment may have been detached while the task ran.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            try {
                displayEarnedPoints();
                // Tabs are added Available first, then History. The bar is initialised before the
                // saved selection is applied.
                bar.addTab(AVAILABLE_TAB);
                bar.addTab(HISTORY_TAB);
                bar.init();
                bar.setSelectedTab(selectedTab);
            }
            catch(Exception ex){
                // errors while building the tab bar are ignored
                return;
            }
        }
    }

}
