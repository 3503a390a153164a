/*
 * Shows deductible details for one plan under In Network and Out of Network tabs. The plan data
 * arrives as a JSON string in the "param1" argument and is loaded into a DeductiblesDisplayModule.
 * That module picks no layout itself; the fragment inflates the aggregate or family detail layout
 * by plan type, and the module fills that single view for whichever tab is chosen. The instance is
 * retained, and the chosen tab is kept in static state.
 */
package com.obberex.mhc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.TabBar;

import org.json.JSONObject;

public class DeductiblesDetailsFragment  extends MhcFragment implements TabBar.TabSelected {


    private static final String TAG = "DeductiblesDetailsFragment";
    public final static String IN_NETWORK_TAB = "In Network";
    public final static String OUT_NETWORK_TAB = "Out of Network";

    static String selectedTab = IN_NETWORK_TAB;
    static String startTab = IN_NETWORK_TAB;
    TabBar bar;
    LinearLayout tabContent;

    private View contentView;

    /**
     * Holds the parsed deductible data for the retained fragment and fills the shared contentView
     * for each tab.
     */
    DeductiblesDisplayModule ddm = new DeductiblesDisplayModule();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new screen opens on startTab; reloads of this retained one keep the chosen tab.
        selectedTab = startTab;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.details));

        // A parse error is only printed, and ddm keeps whatever data it already has.
        if (getArguments().containsKey("param1")) {
            String data = getArguments().getString("param1");
            try {
                JSONObject jsonObj = new JSONObject(data);
                ddm.loadData(jsonObj);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A FAMILY_AGG plan gets the aggregate layout, and every other plan gets the family
        // layout.
        if(ddm.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY_AGG))
            contentView = inflater.inflate(R.layout.deductibles_aggregate_details, container, false);
        else
            contentView = inflater.inflate(R.layout.deductibles_family_details, container, false);

        ddm.init(getActivity(), contentView);

        setRetainInstance(true);

        infoURL = Utils.getInfoURL("Deductibles");

        View rootView = inflater.inflate(R.layout.tabbed_layout,container, false);
        tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
        bar = (TabBar ) rootView.findViewById(R.id.tabBarView);
        bar.setDelegate(this);
        // The bar is styled before the tabs are added and initialised; selection comes last to
        // reopen the remembered tab.
        ThemeManager.makeTabControl(bar);
        bar.addTab(IN_NETWORK_TAB);
        bar.addTab(OUT_NETWORK_TAB);
        bar.init();
        bar.setSelectedTab(selectedTab);

        return rootView;
    }

    //Called by the tab bar when its selected tab changes; shows that tab's content.
    public void loadTabContent(String tab) {
        // Storing the tab in static selectedTab lets a recreated view of this retained fragment
        // reopen it.
        selectedTab = tab;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        tabContent.removeAllViews();

        if (tab.equals(IN_NETWORK_TAB)) {
            loadTheme(Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_IN_NETWORK);
            ThemeManager.makeTabControl(bar);
            bar.reInit();
        }

        if (tab.equals(OUT_NETWORK_TAB)) {
            loadTheme(Constants.DEDUCTIBLES_AND_BALANCES_ACCOUNTS_DETAILS_OUT_OF_NETWORK);
            ThemeManager.makeTabControl(bar);
            bar.reInit();
        }

        // Both tabs pass the same contentView to ddm along with the tab name, and the view it
        // returns is what fills the container.
        View content = ddm.getContent(tab, contentView, getActivity());
        tabContent.addView(content, lp);
    }
}
