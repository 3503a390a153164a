/*
 * Shows the user's raffles across three tabs in one fragment. Once the activity exists,
 * GetRaffleTask fetches the raffle list and the theme data for the three raffle pages, then sorts
 * the records into three arrays by status. Only after that succeeds does it add the tabs to the
 * TabBar and select the remembered tab. The bar reports each selection back through
 * loadTabContent, which rebuilds the content area from the matching array.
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

public class RafflesTabbedFragment extends MhcFragment implements TabBar.TabSelected {

    private static final String TAG = "RafflesTabbedFragment";
    public static final String CURRENT_TAB = "Current";
    public static final String UPCOMING_TAB = "Upcoming";
    public static final String HISTORY_TAB = "History";

    LinearLayout tabContent;
    TabBar bar;
    /**
     * Static, so setStartTab can set it before any instance exists; onCreate reads it once.
     * selectedTab is also static and is shared by every instance of this fragment.
     */
    static String startTab = CURRENT_TAB;
    static String selectedTab = CURRENT_TAB;
    JSONArray currentData = new JSONArray();
    JSONArray upcomingData = new JSONArray();
    JSONArray historyData = new JSONArray();

    /**
     * Called by other code before navigating here to choose the opening tab; the value applies to
     * the next creation only, because onCreate resets it to Current.
     */
    public static void setStartTab(String initialTab) {
        startTab = initialTab;
    }

    private void setSelectedTab(String tab) {
        selectedTab = tab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the requested start tab, then resets it so later openings default to Current
        // unless setStartTab is called again. A screen recreated from its saved state keeps its tab.
        if (savedInstanceState == null) {
            selectedTab = startTab;
            startTab = RafflesTabbedFragment.CURRENT_TAB;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate the layout for this fragment
        setTitle(getResources().getString(R.string.raffles));
        View rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
        tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
        bar = (TabBar) rootView.findViewById(R.id.tabBarView);
        bar.setDelegate(this);
        infoURL = Utils.getInfoURL("Raffles");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts each time the fragment's activity is created; the tab bar stays without
        // tabs until the task completes.
        task = new GetRaffleTask(context);
        task.execute((Void) null);
    }

    /**
     * Reached through the TabBar.TabSelected delegate set in onCreateView. It records the tab
     * first so onPostExecute can reselect it, clears the old content, then applies that page's
     * theme, restyles and reinitialises the bar, and builds a new RafflesTab over that tab's
     * array. The weight of 1 lets the content take the free space of tabContent.
     */
    @Override
    public void loadTabContent(String tabName) {
        View view = null;
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);

        setSelectedTab(tabName);
        tabContent.removeAllViews();
        if (tabName.equals(CURRENT_TAB)) {
            loadTheme(Constants.RAFFLES_LIST_CURRENT);
            ThemeManager.makeTabControl(bar);
            bar.reInit();
            RafflesTab raffles = new RafflesTab(getActivity(), mTwoPane);
            view = raffles.getContent(currentData, selectedTab);
        } else if (tabName.equals(UPCOMING_TAB)) {
            loadTheme(Constants.RAFFLES_LIST_UPCOMING);
            ThemeManager.makeTabControl(bar);
            bar.reInit();
            RafflesTab raffles = new RafflesTab(getActivity(), mTwoPane);
            view = raffles.getContent(upcomingData, selectedTab);
        } else if (tabName.equals(HISTORY_TAB)) {
            loadTheme(Constants.RAFFLES_LIST_HISTORY);
            ThemeManager.makeTabControl(bar);
            bar.reInit();
            RafflesTab raffles = new RafflesTab(getActivity(), mTwoPane);
            view = raffles.getContent(historyData, selectedTab);
        }
        tabContent.addView(view, tabParams);
    }

    private class GetRaffleTask extends MHCAsyncTask {

        public GetRaffleTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // Theme data for all three raffle pages comes in the same call as getUserRaffles;
                // loadTabContent later passes the same ids to loadTheme.
                pageIds = new String[]{Constants.RAFFLES_LIST_CURRENT, Constants.RAFFLES_LIST_UPCOMING, Constants.RAFFLES_LIST_HISTORY};
                JSONObject response = Utils.makeAPIAndMultipleThemeCalls("getUserRaffles", null, pageIds);

                // A missing "status" key makes getString throw, which reaches the catch and also
                // returns false.
                if (!response.getString("status").equals("success")) {
                    setError(response);
                    return false;
                }

                if (response.has("extraData")) {
                    setUnReportedPoints(response.getJSONObject("extraData"));
                }

                JSONArray data = response.getJSONArray("data");

                // The arrays are replaced rather than appended to, so running the task again does
                // not duplicate records.
                currentData = new JSONArray();
                upcomingData = new JSONArray();
                historyData = new JSONArray();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject rec = data.getJSONObject(i);
                    // A missing status defaults to "", and lowercasing makes the match
                    // case-insensitive. Example: "Closed" becomes "closed" and goes to Current,
                    // "Scheduled" goes to Upcoming, and "" or any other value goes to History.
                    String status = Utils.parseJSON(rec, "status", "").toLowerCase();

                    if (status.equals("active") || status.equals("closed")) {
                        currentData.put(rec);
                    } else if (status.equals("scheduled")) {
                        upcomingData.put(rec);
                    } else {
                        historyData.put(rec);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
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

            // The task can finish after the user has left, so it stops here instead of touching
            // views of a finishing or detached activity.
            if (getActivity() == null || getActivity().isFinishing() ) {
                return;
            }

            try {
                displayEarnedPoints();
                // Tabs are added only now, after the arrays are filled, in the fixed order
                // Current, Upcoming, History. The bar is then initialised and the remembered
                // selectedTab is selected again.
                bar.addTab(CURRENT_TAB);
                bar.addTab(UPCOMING_TAB);
                bar.addTab(HISTORY_TAB);
                bar.init();
                bar.setSelectedTab(selectedTab);
            } catch (Exception e) {
            }
        }

    }
}
