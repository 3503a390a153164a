/*
 * Builds the points history view. It sizes and loads a chart WebView from "chartURL" and fills a
 * ListView through PointsAdapter with one GenericItem per incentive in the first "historyList"
 * entry.
 */
package com.obberex.mhc;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.PointsAdapter;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsHistoryTab {

    public static String TAG = "PointsHistoryTab";

    FragmentActivity activity;
    boolean mTwoPane = false;

    public PointsHistoryTab(FragmentActivity act, boolean twoPane) {
        activity = act;
        mTwoPane = twoPane;
    }

    public View getContent(JSONObject pointsjson) {

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.points_history_layout, null);

        View contentBlockView = view.findViewById(R.id.contentBlockView);
        ThemeManager.makeContentBlock(contentBlockView);

        TextView listHeaderView = (TextView) view.findViewById(R.id.points_historyLblView);
        ThemeManager.styleSectionTitleHd1(listHeaderView);

        try {
            
            // Sizes are given in dp and converted to pixels. Phones get 310 by 160 dp and tablets
            // get 640 by 250 dp.
            int oneThirdWidth = (int)UIHelper.convertDpToPixel(310, activity);
            int chartHeight = (int)UIHelper.convertDpToPixel(160, activity);
            if (UIHelper.isTablet(activity)) {
                oneThirdWidth = (int)UIHelper.convertDpToPixel(640, activity);
                chartHeight = (int)UIHelper.convertDpToPixel(250, activity);
            }

            WebView webView = view.findViewById(R.id.points_historyChartView);
            // These explicit LinearLayout params replace the chart's layout size, and center the
            // chart in its parent.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(oneThirdWidth, chartHeight);
            layoutParams.gravity = Gravity.CENTER;
            webView.setLayoutParams(layoutParams);

            webView.getSettings().setJavaScriptEnabled(true);
            String url = pointsjson.getString("chartURL");
            // The suffix ends in "L" in two-pane mode and "S" otherwise.
            webView.loadUrl((mTwoPane) ? url+"56/L/" : url+"56/S/");


            ArrayList<GenericItem> items = new ArrayList<>();
            JSONArray historyList = pointsjson.getJSONArray("historyList");
            // Only the first entry's "incentives" are read. An empty "historyList" gives the
            // adapter an empty list.
            if (historyList.length() > 0) {
                JSONObject menu = historyList.getJSONObject(0);
                JSONArray jsonAry = menu.getJSONArray("incentives");
                for (int i = 0; i < jsonAry.length(); i++) {
                    JSONObject item = jsonAry.getJSONObject(i);
                    GenericItem genericItem = new GenericItem();
                    // "dateCompleted", "name" and "paymentString" are all required. A missing one
                    // throws and jumps past the adapter setup, so the ListView is left with no
                    // adapter at all.
                    genericItem.setDate(item.getString("dateCompleted"));
                    genericItem.setName(item.getString("name"));
                    genericItem.setText1(item.getString("paymentString"));
                    items.add(genericItem);
                }

            }

            PointsAdapter adapter = new PointsAdapter(activity, items);
            ListView lv = (ListView)view.findViewById(R.id.points_historyListView);
            lv.setAdapter(adapter);
            ThemeManager.styleListBlock(lv);


        } catch (JSONException je) {
            // The stack trace is printed and the partly built view is still returned.
            je.printStackTrace();
        }
        return view;
    }

}
