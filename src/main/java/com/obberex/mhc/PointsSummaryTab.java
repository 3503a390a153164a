/*
 * Builds the points summary view. A circular chart shows currentLevelPoints as a percentage of
 * currentLevelPoints plus nextLevelPoints. Below it sit the next-level figure and a summary line,
 * which is replaced by congratulations when maxed out. The view then shows either a recommended
 * reward block that opens its "inAppLink", or an HTML description in a WebView. The chart width
 * comes from the device width minus the theme's content-block boundary, and only a third of that
 * is used in two-pane mode.
 */
package com.obberex.mhc;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.CircularProgressBar;
import com.obberex.mhc.widgets.Icon;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsSummaryTab {

    public static String TAG = "PointsSummaryTab";

    FragmentActivity activity;
    boolean mTwoPane = false;

    public PointsSummaryTab(FragmentActivity act, boolean twoPane) {
        activity = act;
        mTwoPane = twoPane;
    }

    public View getContent(JSONObject pointsjson) {

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.points_summary_layout, null);

        View contentBlockView = view.findViewById(R.id.contentBlockView);
        ThemeManager.makeContentBlock(contentBlockView);

        View recItem = view.findViewById(R.id.pointsSumm_rec);
        // The recommended block is styled up front but becomes visible only when
        // "recommendedRewardItem" is present.
        ThemeManager.styleRecommendedBlock(recItem);
        ThemeManager.styleRecommendedItem(recItem);
        Icon chevron = (Icon)recItem.findViewById(R.id.chevron_iconView);
        ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);

        try {

            JSONObject pointsData = pointsjson.getJSONObject("pointsData");
            boolean maxedOut = pointsData.getBoolean("maxedOut");
            String pointsStr;
            // Stays 0 when the key is absent or JSON null, because org.json's isNull is true in
            // both cases. That 0 also feeds the percentage below.
            int nextLevelPoints = 0;
            if (!pointsData.isNull("nextLevelPoints")) {
                nextLevelPoints = pointsData.getInt("nextLevelPoints");
                pointsStr = Utils.formatNumberAsString(nextLevelPoints);
                TextView textView = view.findViewById(R.id.chart_bottomLabel1);
                ThemeManager.makeFiguresValue(textView);
                textView.setText(pointsStr);
                // The figure is set even when maxed out, but it is made visible only when not
                // maxed out. Otherwise the label keeps its layout visibility.
                if (!maxedOut)
                    textView.setVisibility(View.VISIBLE);
            }


            // Summary Display Message
            TextView textView = view.findViewById(R.id.chart_bottomLabel2);
            ThemeManager.makeFiguresLabel(textView);
            // "summaryDisplayText" is required even when maxed out, where it is then overwritten
            // with the congratulations text.
            textView.setText(pointsData.getString("summaryDisplayText"));

            if (maxedOut) {
                ThemeManager.makeFiguresValue(textView);
                textView.setText(activity.getResources().getString(R.string.congrats));
            }

            // Recommended item
            if (pointsjson.has("recommendedRewardItem")) {
                JSONObject recommendedReward = pointsjson.getJSONObject("recommendedRewardItem");
                final String link = recommendedReward.getString("inAppLink");
                recItem = view.findViewById(R.id.pointsSumm_rec);
                recItem.setVisibility(View.VISIBLE);
                recItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigation passes the tablet check as the two-pane argument, not
                        // mTwoPane.
                        UIHelper.navigateLink(activity, link, UIHelper.isTablet(activity));
                    }
                });

                textView = view.findViewById(R.id.recRewardView);
                textView.setText(recommendedReward.getString("reward"));
                textView = view.findViewById(R.id.recDescView);

                String description = recommendedReward.getString("description");
                if (recommendedReward.has("frequencyText"))
                    description += "\n"+recommendedReward.getString("frequencyText");
                textView.setText(description);
            }
            // Show the description instead
            else {
                String description = Utils.parseJSON(pointsjson, "summaryDescription", "");

                // With an empty description, the divider and the WebView keep their inflated
                // visibility.
                if (!description.isEmpty()) {
                    View horizontalLine = view.findViewById(R.id.dividerView);
                    ThemeManager.styleDivider(horizontalLine, Theme.ARTICLE_DIVIDER);
                    horizontalLine.setVisibility(View.VISIBLE);

                    WebView webView = view.findViewById(R.id.descView);
                    // loadWebView's returned view is the one made visible.
                    UIHelper.loadWebView(activity, webView, description).setVisibility(View.VISIBLE);
                }
            }



            // Required. A missing value throws before the chart is sized or its progress set.
            int currentLevelPoints = pointsData.getInt("currentLevelPoints");

            if (!maxedOut) {
                pointsStr = Utils.formatNumberAsString(currentLevelPoints);
            }
            else {
                // The center label is blank when maxed out.
                pointsStr = "";
            }

            // size the chart depending on one or two pane layout
            int requiredWidth; // width of device - width of content scroll area
            int deviceWidth = UIHelper.getDeviceWidth(activity);
            // For example, a 1200 px wide device with a 60 px boundary gives 1140 px, or 380 px in
            // two-pane mode.
            requiredWidth = deviceWidth - MhcUser.getInstance().theme.getCbBoundaryWidth();
            if (mTwoPane) {
                // use 1/3 of the width
                requiredWidth = requiredWidth/3;
            }

            // Percentage of the way from the current level to the next
            CircularProgressBar chart = view.findViewById(R.id.progressChart);
            ThemeManager.styleCircularChart(chart, Theme.POINTS_CIRCLE_CHART);
            chart.setSize(requiredWidth);
            int pointsTotal = nextLevelPoints + currentLevelPoints;
            // Multiplying before dividing keeps precision. For example, current 300 and next 700
            // give 30000/1000 = 30 percent. With no next-level value, current 500 gives 100
            // percent. A total of 0 gives 0 and avoids division by zero.
            int percent = (pointsTotal > 0) ? (currentLevelPoints*100)/pointsTotal : 0;
            chart.setProgress(percent);

            TextView lblView = view.findViewById(R.id.chart_centerLabel);
            ThemeManager.makeHighlightNumber(lblView);
            lblView.setText(pointsStr);


        } catch (JSONException je) {
            // The error is only logged, and the caller still gets the view with whatever was
            // filled before the failure.
            Log.e(TAG, "Exception: " + je.getMessage());
        }
        return view;
    }
}
