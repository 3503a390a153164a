/*
 * Shows the store screen as two tabs, store items and order history, both filled from one
 * background fetch. onActivityCreated starts GetStoreDetailsTask, which requests the store detail
 * and purchase history APIs together with the two tab themes, keeps each JSON response in a field,
 * and copies three balance strings out of the store data. When the task succeeds it adds both tabs
 * to the TabBar and selects the remembered tab. loadTabContent rebuilds the content area for a tab
 * name from those stored fields. The static startTab and selectedTab let a caller pick the opening
 * tab in advance and keep the current tab across recreation.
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
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.TabBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class StoreTabbedFragment extends MhcFragment implements TabBar.TabSelected {

    private static final String TAG = "StoreTabbedFragment";

    /**
     * These names serve both as the tab labels passed to addTab and as the values loadTabContent
     * compares against, so renaming one changes both the label and the match.
     */
    public static final String ITEMS_TAB = "Items";
    public static final String ORDERS_TAB = "Orders";

    TabBar bar;
    LinearLayout tabContent;

    JSONObject store;
    JSONObject orders;
    /**
     * Starts as an empty object, so the orders tab still gets a non-null balance object when
     * either API reported a failed status and no balance was copied.
     */
    JSONObject userBalance = new JSONObject();

    /**
     * Static, so the value is shared by every instance and outlives a recreated fragment;
     * loadTabContent overwrites it on each tab load, and onPostExecute reselects it.
     */
    static String selectedTab = ITEMS_TAB;
    /**
     * Read once by onCreate on a fresh creation and then reset, so a requested tab applies to one
     * opening only.
     */
    static String startTab = ITEMS_TAB;

    /**
     * Takes effect only if called before the next fresh onCreate, because that is where the value
     * is consumed.
     */
    public static void setStartTab(String tab) {startTab=tab;};
    private void setSelectedTab(String tab) {selectedTab=tab;};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh creation takes startTab; after recreation from saved state the static
        // selectedTab still holds the last loaded tab. Example: setStartTab(ORDERS_TAB) and then a
        // fresh fragment gives selectedTab "Orders" and resets startTab to "Items", so the store
        // screen after that opens on Items.
        if (savedInstanceState == null) {
            selectedTab = startTab;
            startTab = ITEMS_TAB; // reset back to default
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.store));
        View rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
        this.tabContent = (LinearLayout)rootView.findViewById(R.id.tabContentView);
        this.bar = (TabBar) rootView.findViewById(R.id.tabBarView);
        // The fragment acts as the bar's TabSelected delegate.
        this.bar.setDelegate(this);

        this.infoURL = Utils.getInfoURL("Store");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get all the various APIs and themes that we need. Display error if any fail
        this.task = new GetStoreDetailsTask(context);
        // No tabs are added until this task finishes, so the bar stays empty while the data loads.
        this.task.execute((Void)null);
    }

    /**
     * Any tab name other than the two constants builds no view.
     */
    public void loadTabContent(String tabSel) {
        View tabView = null;
        // MATCH_PARENT in both directions with weight 1 makes the tab view fill tabContent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // Recording the name in the static field is what lets onPostExecute and a recreated
        // fragment reopen this same tab.
        setSelectedTab(tabSel);
        // Clearing first keeps exactly one tab's view in the container.
        this.tabContent.removeAllViews();

        if (tabSel.equals(StoreTabbedFragment.ITEMS_TAB)) {

            // The page theme is loaded before the tab control is styled, so the bar takes this
            // tab's colours; reInit then redraws it.
            loadTheme(Constants.STORE_ITEMS);
            ThemeManager.makeTabControl(this.bar);
            this.bar.reInit();
            tabView = new StoreItemsTab(getActivity(), mTwoPane).getContent(store);

        } else if (tabSel.equals(StoreTabbedFragment.ORDERS_TAB)) {

            loadTheme(Constants.STORE_ORDERS);
            ThemeManager.makeTabControl(this.bar);
            this.bar.reInit();
            // The orders tab receives the balance strings copied in doInBackground plus the raw
            // purchase history response.
            tabView = new StoreOrdersTab(getActivity(), mTwoPane).getContent(userBalance, orders);
        }

        this.tabContent.addView(tabView, params);
    }

    /**
     * Represents an asynchronous task used to get all the APIs and themes that this screen needs
     */
    private class GetStoreDetailsTask extends MHCAsyncTask {

        public GetStoreDetailsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // apiMethods and apiParams are parallel lists: the entry at index i of apiParams
                // belongs to the method at index i, and null here means no parameters.
                ArrayList<String> apiMethods = new ArrayList<String>();
                ArrayList<List<NameValuePair>> apiParams = new ArrayList<List<NameValuePair>>();

                apiMethods.add("getUserStoreDetail");
                apiParams.add(null);
                apiMethods.add("getUserStorePurchaseHistory");
                apiParams.add(null);

                // Both theme page ids are fetched in the same batch, matching the themes
                // loadTabContent later loads for each tab.
                pageIds = new String[]{Constants.STORE_ITEMS, Constants.STORE_ORDERS};

                // The returned map is keyed by "status", "result", "extraData" and each API method
                // name.
                HashMap<String, JSONObject> returnValues = Utils.makeMultipleAPIAndThemeCalls(apiMethods, apiParams, pageIds);

                // This is the status of the batch as a whole; when it is not "success", the
                // "result" entry carries the error that showError later displays.
                JSONObject statusJSON = returnValues.get("status");
                String status = statusJSON.getString("status");

                if (! status.equals("success")) {
                    setError (returnValues.get("result"));
                    return false;
                }
                if (returnValues.containsKey("extraData"))
                    setUnReportedPoints(returnValues.get("extraData"));

                //flag to see if any results are success or fail
                boolean isFailed = false;
                // Only the two method-name keys are read in this loop; the other keys are skipped.
                Iterator<String> it = returnValues.keySet().iterator();

                while(it.hasNext()) {
                    String key = it.next();
                    if(key.equals("getUserStoreDetail")) {
                        store = returnValues.get(key);
                        // A failed status in either response sets isFailed, but the task still
                        // returns true and both tabs are still built.
                        if(!store.getString("status").equals("success")) {
                            isFailed = true;
                        }
                    } else if (key.equals("getUserStorePurchaseHistory")) {
                        orders = returnValues.get(key);
                        if(!orders.getString("status").equals("success"))
                            isFailed = true;
                    }
                }//while ends

                // The balance strings are copied only when both APIs succeeded. Any missing key
                // throws a JSONException, which ends the task with false.
                if(!isFailed) {
                    JSONObject jbal = store.getJSONObject("data");
                    userBalance.put("balanceString",jbal.getString("balanceString"));
                    userBalance.put("totalEarnedString",jbal.getString("totalEarnedString"));
                    userBalance.put("totalSpentString",jbal.getString("totalSpentString"));
                }

            } catch (Exception ex) {
                // Any exception, including a missing JSON key, makes the task report failure.
                Log.e(TAG, "Exception", ex);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // The views are not touched when the activity is gone or finishing by the time the
                // fetch completes.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        displayEarnedPoints();
                        // Tabs are added only after the data has arrived, and exceptions from the
                        // bar are swallowed so a UI failure here does not crash the screen.
                        bar.addTab(ITEMS_TAB);
                        bar.addTab(ORDERS_TAB);
                        bar.init();

                        bar.setSelectedTab(StoreTabbedFragment.selectedTab);
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            } else {
                showError();
            }
        }
    }
}
