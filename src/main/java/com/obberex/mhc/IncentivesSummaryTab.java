/*
 * Builds the incentives summary view. A circular chart shows earned against available amounts,
 * with the total below it. Beneath it comes either a recommended reward that links into the app or
 * an HTML summary description. When both earned and available are zero, the layout's content is
 * replaced by a no-incentives message. Only JSONException is caught and logged, in which case the
 * partly filled layout is returned.
 */
package com.obberex.mhc;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONException;
import org.json.JSONObject;

public class IncentivesSummaryTab {
    public static String TAG = "IncentivesSummaryTab";
    FragmentActivity activity;
    boolean mTwoPane = false;

    public IncentivesSummaryTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * Expects incentivesData with availableAmount and totalAmount as numeric strings; earnedAmount
     * may be null or absent.
     */
    public View getContent(JSONObject jsonObject) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.incentives_summary_layout, null);
        View contentBlock = itemView.findViewById(R.id.contentBlockView);
        ThemeManager.makeContentBlock(contentBlock);

        // The recommended block is styled up front but is made visible below only when a
        // recommendedRewardItem exists.
        View recView = itemView.findViewById(R.id.incentivesSumm_rec);
        ThemeManager.styleRecommendedBlock(recView);
        ThemeManager.styleRecommendedItem(recView);

        try {
            float earnedAmt = 0;
            String earnedString = "";
            JSONObject incentivesData = jsonObject.getJSONObject("incentivesData");
            // isNull is true for both a missing key and a JSON null. In that case earned counts as
            // 0 and the chart's center label is left empty.
            if (!incentivesData.isNull("earnedAmount")) {
                earnedAmt = Float.valueOf(incentivesData.getString("earnedAmount"));
                earnedString = Utils.formatAmountAsString("" + earnedAmt);
            }

            // A non-numeric string raises NumberFormatException, which the JSONException catch
            // below does not handle.
            float availableAmt = Float.parseFloat(incentivesData.getString("availableAmount"));
            // This check also prevents the 0/0 progress division below. With earned 0 and
            // available 0 the message is shown; with earned 0 and available 50 an empty chart is
            // drawn.
            if (earnedAmt == 0 && availableAmt == 0) {
                View noItemView = inflater.inflate(R.layout.no_items_mesg_layout, null);
                ThemeManager.styleNoItemsBlock(noItemView, activity.getString(R.string.no_incentives_available));
                // Removing every child of the root leaves only the no-items message in the
                // returned view.
                ViewGroup rootView = (ViewGroup) itemView;
                rootView.removeAllViews();
                rootView.addView(noItemView);
                return itemView;
            }

            // Chart size example: a device width of 1080 minus a boundary of 60 gives 1020. In
            // two-pane mode, integer division gives 1020 / 3 = 340.
            int deviceWidth = UIHelper.getDeviceWidth(activity) - MhcUser.getInstance().theme.getCbBoundaryWidth();
            if (mTwoPane) {
                // If in two_pane mode, set the width of the chart block to 1/3 of the available width...
                deviceWidth = deviceWidth / 3;
            }
            float totalAmt = Float.valueOf(incentivesData.getString("totalAmount"));

            String totalAmtString = Utils.formatAmountAsString("" + totalAmt);

            TextView bottomLabel1View = (TextView) itemView.findViewById(R.id.chart_bottomLabel1);
            ThemeManager.makeFiguresLabel(bottomLabel1View);
            bottomLabel1View.setText(totalAmtString);
            bottomLabel1View.setVisibility(View.VISIBLE);

            // Re-fetches the same view, so the text finally shown is the earned_out_of string,
            // while the figures-label style set above remains. The formatted total appears in
            // bottomLabel2.
            bottomLabel1View = (TextView) itemView.findViewById(R.id.chart_bottomLabel1);
            bottomLabel1View.setText(activity.getString(R.string.earned_out_of));
            bottomLabel1View.setVisibility(View.VISIBLE);

            CircularProgressBar chart = (CircularProgressBar) itemView.findViewById(R.id.progressChart);
            chart.setSize(deviceWidth);
            ThemeManager.styleCircularChart(chart, Theme.INCENTIVE_CIRCLE_CHART);
            // Example: earned 30 and available 90 gives 100 * 30 / 120 = 25. Earned 1 and
            // available 2 gives 33.33, which the int cast truncates to 33.
            chart.setProgress((int) (100 * earnedAmt / (earnedAmt + availableAmt)));

            TextView labelView = (TextView) itemView.findViewById(R.id.chart_centerLabel);
            ThemeManager.makeHighlightNumber(labelView);
            labelView.setText(earnedString);
            TextView bottomLabel2View = (TextView) itemView.findViewById(R.id.chart_bottomLabel2);
            ThemeManager.makeFiguresValue(bottomLabel2View);
            bottomLabel2View.setText(totalAmtString);
            bottomLabel2View.setVisibility(View.VISIBLE);

            if (jsonObject.has("recommendedRewardItem")) {
                JSONObject recommendedRewardItem = jsonObject.getJSONObject("recommendedRewardItem");
                // Read before the listener is built, so a missing inAppLink throws here rather
                // than on click. The click uses UIHelper.isTablet instead of mTwoPane.
                String inAppLink = recommendedRewardItem.getString("inAppLink");

                View recommendedRewardView = itemView.findViewById(R.id.incentivesSumm_rec);
                recommendedRewardView.setVisibility(View.VISIBLE);
                recommendedRewardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIHelper.navigateLink(activity, inAppLink, UIHelper.isTablet(activity));
                    }
                });
                TextView textView = (TextView) itemView.findViewById(R.id.recRewardView);
                textView.setText(recommendedRewardItem.getString("reward"));

                TextView recDescView = (TextView) itemView.findViewById(R.id.recDescView);
                String description = recommendedRewardItem.getString("description");
                // When present, frequencyText is appended on its own line below the description.
                if (recommendedRewardItem.has("frequencyText")) {
                    description = description + "\n" + recommendedRewardItem.getString("frequencyText");
                }
                recDescView.setText(description);
            } else {
                // There may be a summary description...
                String summaryDescription = Utils.parseJSON(jsonObject, "summaryDescription", "");
                // The divider and web view are made visible only for a non-empty
                // summaryDescription, which falls back to an empty string.
                if (!summaryDescription.isEmpty()) {
                    View dividerView = itemView.findViewById(R.id.dividerView);
                    ThemeManager.styleDivider(dividerView, Theme.ARTICLE_DIVIDER);
                    dividerView.setVisibility(View.VISIBLE);

                    WebView descView = (WebView) itemView.findViewById(R.id.descView);
                    // The WebView returned by loadWebView is the one made visible.
                    WebView wv = UIHelper.loadWebView(activity, descView, summaryDescription);
                    wv.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return itemView;
    }
}
