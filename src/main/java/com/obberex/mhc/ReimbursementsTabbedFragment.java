/*
 * Hosts the reimbursements screen as a tab bar with Summary, Available and History tabs that share
 * one data object and one plan-year spinner. After the activity is created, a background task
 * fetches the plan years and the three tab themes. It builds the spinner labels, a label-to-id map
 * and the adapter, picks the priority plan year unless the selection is sticky, then adds the tabs
 * and selects the remembered one. Switching tabs through loadTabContent builds a fresh tab object,
 * which registers with initSpinner. A spinner choice is stored in static fields and forwarded to
 * the delegate of the currently selected tab through PlanYearSelected.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.TabBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReimbursementsTabbedFragment extends MhcFragment implements TabBar.TabSelected {

    private static final String TAG = "ReimbursementsTabbedFragment";

    public static final String SUMMARY_TAB = "Summary";
    public static final String AVAILABLE_TAB = "Available";
    public static final String HISTORY_TAB = "History";

    /**
     * Static, so the chosen spinner position and plan year id are shared by all instances and
     * outlast a single fragment. "0" means no plan year is chosen.
     */
    public static int selectedIndex = 0;
    public static String selectedPlanYearId = "0";

    static String selectedTab = SUMMARY_TAB;
    static String startTab = SUMMARY_TAB;

    TabBar bar;
    LinearLayout tabContent;

    JSONObject data;

    boolean isEligible = true;
    JSONArray planYears;
    boolean stickyPlanYear = false;

    ArrayList<String> planYearList= new ArrayList<String>();
    HashMap<String, String> planYearsMap = new HashMap<String, String>();

    ArrayAdapter<String> spinnerDataAdapter;

    HashMap<String, PlanYearSelected> spinnerDelegates = new HashMap<String, PlanYearSelected>();


    public static void setStartTab(String startTab) {
        ReimbursementsTabbedFragment.startTab = startTab;
    }

    public static void setSelectedTab(String selTab)
    {
        ReimbursementsTabbedFragment.selectedTab=selTab;
    }

    public static void setSelectedIndex(int selIndex, String planYear)
    {
        ReimbursementsTabbedFragment.selectedIndex = selIndex;
        ReimbursementsTabbedFragment.selectedPlanYearId = planYear;
    }

    public static void goToTab(String tabName){
        selectedTab = tabName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start tab applies to this creation only. Later creations start on Summary unless
        // setStartTab is called again. A screen recreated from its saved state keeps its tab.
        if (savedInstanceState == null) {
            selectedTab = startTab;
            startTab = SUMMARY_TAB;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setTitle(this.getResources().getString(R.string.reimbursements));
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tabbed_layout, container, false);

        this.tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);

        this.bar = (TabBar) rootView.findViewById(R.id.tabBarView);
        this.bar.setDelegate(this);

        infoURL = Utils.getInfoURL("Reimbursements");
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here rather than in onCreateView because the task's result uses getActivity to
        // build the spinner adapter.
        this.task = new ReimbursementTask(this.context);
        this.task.execute((Void) null);
    }

    public void enableTab(String tabName, boolean enable){
        this.bar.enableTab(tabName, enable);
    }

    /**
     * Called with a tab name. It records the tab as selected, loads that tab's theme and restyles
     * the bar, then replaces the content area with a newly built tab view. Old tab objects stay in
     * spinnerDelegates until a new one registers under the same name.
     */
    @Override
    public void loadTabContent(String tabItem)
    {
        setSelectedTab(tabItem);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f);

        tabContent.removeAllViews();
        View cv = null;
        if (tabItem.equals(ReimbursementsTabbedFragment.SUMMARY_TAB)) {
            loadTheme(Constants.REIMBURSEMENTS_SUMMARY);
            ThemeManager.makeTabControl(bar);
            this.bar.reInit();
            cv = (new ReimbursementsSummaryTab(this, this.mTwoPane)).getContent(this.data);
        } else if (tabItem.equals(ReimbursementsTabbedFragment.AVAILABLE_TAB)) {
            loadTheme(Constants.REIMBURSEMENTS_AVAILABLE);
            ThemeManager.makeTabControl(bar);
            this.bar.reInit();
            cv = (new ReimbursementsAvailableTab(this, this.mTwoPane)).getContent(this.data);
        } else if (tabItem.equals(ReimbursementsTabbedFragment.HISTORY_TAB)) {
            loadTheme(Constants.REIMBURSEMENTS_HISTORY);
            ThemeManager.makeTabControl(bar);
            this.bar.reInit();
            cv = (new ReimbursementsHistoryTab(this, this.mTwoPane)).getContent(this.data);
        }

        tabContent.addView(cv, params);
    }


    /**
     * Each tab registers itself under its tab name, replacing any earlier object for that name.
     * Every spinner shares the single adapter built by the background task.
     */
    public void initSpinner(Spinner plansSpinner, PlanYearSelected tabFragment, String tabName) {
        spinnerDelegates.put(tabName, tabFragment);

        plansSpinner.setAdapter(getSpinnerDataAdapter());
        plansSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the selected item view is a TextView from the spinner adapter
                try{
                    TextView dropdownView = (TextView) view;
                    ThemeManager.styleSpinnerSelectedItem(dropdownView);
                    dropdownView.setPadding(3, 3, 3, 3);
                    // The label shown is turned back into a plan year id through the map. A label
                    // not in the map, such as the blank placeholder, gives "0", which
                    // updateDisplay treats as a request for the priority plan year.
                    String planYearId = getPlanYearsMap().get(dropdownView.getText().toString());
                    if(planYearId == null)
                        planYearId = "0";

                    setSelectedIndex(position, planYearId);

                    // Only the delegate of the currently selected tab is refreshed; other
                    // registered tabs are not told of the change.
                    PlanYearSelected tabFragment = spinnerDelegates.get(selectedTab);
                    if (tabFragment != null)
                        tabFragment.updateDisplay(planYearId);

                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private class ReimbursementTask extends MHCAsyncTask {

        public ReimbursementTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                // The themes for all three tabs are fetched with the API call, so switching tabs
                // later needs no further network round trip.
                pageIds = new String[]{Constants.REIMBURSEMENTS_SUMMARY, Constants.REIMBURSEMENTS_AVAILABLE, Constants.REIMBURSEMENTS_HISTORY};
                JSONObject response = Utils.makeAPIAndMultipleThemeCalls("getReimbursementPlanYears", null, pageIds);

                String status = response.getString("status");
                if(status.equals("success")) {

                    if(response.has("extraData"))
                        setUnReportedPoints(response.getJSONObject("extraData"));

                    data = response.getJSONObject("data");

                    if(data.has("planYears")){

                        planYearList.clear();
                        planYearsMap.clear();

                        // Position 0 is a blank placeholder. Plan year i sits at spinner position
                        // i+1, which is why the priority branch below stores i+1.
                        planYearList.add("");

                        planYears = data.getJSONArray("planYears");
                        JSONObject planYear;
                        for(int i=0; i < planYears.length(); i++){
                            planYear = planYears.getJSONObject(i);
                            JSONObject summ = planYear.getJSONObject("reimbursementPlanSummary");
                            String planStartDate = "", planEndDate = "";
                            String dateStr = "";
                            if(summ.has("planStartDate")){
                                planStartDate = summ.getString("planStartDate");
                                // The label is start and end in MM/dd/yyyy joined by " - ". A
                                // missing start leaves just " - end", and a missing end leaves
                                // just the start. The label also serves as the map key.
                                dateStr += Utils.formatDateString(planStartDate, "yyyy-MM-dd", "MM/dd/yyyy");
                            }
                            if(summ.has("planEndDate")){
                                planEndDate = summ.getString("planEndDate");
                                dateStr += " - " + Utils.formatDateString(planEndDate, "yyyy-MM-dd", "MM/dd/yyyy");
                            }

                            planYearList.add( dateStr );
                            String planYearId = planYear.getString("planYearId");
                            planYearsMap.put(dateStr, planYearId);

                            boolean priority = false;
                            if(planYear.has("priority"))
                                priority = planYear.getBoolean("priority");
                            // Each priority plan year overwrites the previous one, so the last one
                            // in the list becomes the selection. A sticky plan year keeps the
                            // user's earlier choice instead.
                            if(priority && !stickyPlanYear) {
                                selectedPlanYearId = planYearId;
                                selectedIndex = i+1;
                            }
                        }
                    }
                }
                else{
                    setError(response);
                    return false;
                }

                // Reached only on success, so stickiness lasts for one successful load and must be
                // set again before the next one.
                stickyPlanYear = false;

                spinnerDataAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_spinner_item, planYearList) {

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View mView;

                        // The placeholder at position 0 is returned as a hidden, zero-height view,
                        // so it never shows as a choice in the dropdown list.
                        if(position == 0){
                            TextView tv = new TextView(getContext());
                            tv.setHeight(0);
                            tv.setVisibility(View.GONE);
                            mView = tv;
                        }
                        else {
                            // Cast the drop down items (popup items) as text view
                            mView = super.getDropDownView(position, null, parent);
                            TextView tvView = (TextView)mView;

                            ThemeManager.styleField(tvView, 0);
                        }
                        parent.setVerticalScrollBarEnabled(false);
                        return mView;
                    }
                };
                spinnerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            } catch(Exception ex){
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            super.onPostExecute(success);

            // An error is shown before the activity check, whereas the tab setup is skipped
            // entirely once the activity is gone or finishing.
            if (!success) {
                showError();
                return;
            }

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            try {
                displayEarnedPoints();

                // The tabs are added only after the data and adapter exist, so the tab content
                // built when a tab is selected can use them. The remembered tab is selected last.
                bar.addTab(ReimbursementsTabbedFragment.SUMMARY_TAB);
                bar.addTab(ReimbursementsTabbedFragment.AVAILABLE_TAB);
                bar.addTab(ReimbursementsTabbedFragment.HISTORY_TAB);
                bar.init();
                bar.setSelectedTab(selectedTab);
            }
            catch(Exception ex)
            {
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    public ArrayList<String> getPlanYearList() {
        return planYearList;
    }
    public void setPlanYearList(ArrayList<String> planYearList) {
        this.planYearList = planYearList;
    }
    public HashMap<String, String> getPlanYearsMap() {
        return planYearsMap;
    }
    public void setPlanYearsMap(HashMap<String, String> planYearsMap) {
        this.planYearsMap = planYearsMap;
    }
    public ArrayAdapter<String> getSpinnerDataAdapter() {
        return spinnerDataAdapter;
    }
    public void setSpinnerDataAdapter(ArrayAdapter<String> spinnerDataAdapter) {
        this.spinnerDataAdapter = spinnerDataAdapter;
    }

    /**
     * Implemented by each tab so that spinner choices reach it. The id is the chosen plan year's
     * id, or "0" when no plan year matches the selected label.
     */
    public interface PlanYearSelected{
        void updateDisplay(String planYearId);
    }
    public boolean isStickyPlanYear() {
        return stickyPlanYear;
    }
    /**
     * Setting this to true before a reload keeps the current plan-year selection instead of
     * switching to the priority plan year. It is cleared after the next successful load.
     */
    public void setStickyPlanYear(boolean stickyPlanYear) {
        this.stickyPlanYear = stickyPlanYear;
    }


}
