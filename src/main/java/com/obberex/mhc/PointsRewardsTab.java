/*
 * Builds the rewards view. It reuses the available-points layout, renames its list header, and
 * fills the same level figures, level image, and tablet-only chart. It then creates one block per
 * entry in "rewardsList". On phones the blocks stack vertically with dividers. On tablets they go
 * into horizontal rows created before parsing: two rows in landscape and four in portrait, each
 * block sized to a column width derived from the device width.
 */
package com.obberex.mhc;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsRewardsTab {

    public static String TAG = "PointsRewardsUIHelper";

    FragmentActivity activity;
    boolean mTwoPane = false;


    public PointsRewardsTab(FragmentActivity act, boolean twoPane) {
        activity = act;
        mTwoPane = twoPane;
    }

    public View getContent(JSONObject pointsjson) {

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.points_available_layout, null);

        View contentBlockView = view.findViewById(R.id.contentBlockView);
        ThemeManager.makeContentBlock(contentBlockView);

        TextView lblView = (TextView) view.findViewById(R.id.level_label);
        ThemeManager.makeFiguresLabel(lblView);

        TextView totLblView = (TextView) view.findViewById(R.id.total_label);
        ThemeManager.makeFiguresLabel(totLblView);

        TextView nextLblView = (TextView) view.findViewById(R.id.nextlevel_label);
        ThemeManager.makeFiguresLabel(nextLblView);

        TextView listHeaderView = (TextView) view.findViewById(R.id.points_listHdrView);
        ThemeManager.styleSectionTitleHd1(listHeaderView);
        // The header is renamed because the layout is shared with the available-points view.
        listHeaderView.setText(activity.getResources().getString(R.string.points_rewards));

        LinearLayout rewardsListView = (LinearLayout)view.findViewById(R.id.pointsAvailable_pointsListView);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        boolean tablet = UIHelper.isTablet(activity);
        boolean isLandscape = UIHelper.isInLandscapeMode(activity);

        // These stay null on phones, and rows 3 and 4 also stay null in tablet landscape. The
        // placement code below uses only the rows created for the current mode.
        LinearLayout llRow1 = null;
        LinearLayout llRow2 = null;
        LinearLayout llRow3 = null;
        LinearLayout llRow4 = null;
        // The rows are added empty, before any reward exists, so their top-to-bottom order is
        // fixed here and rewards are dropped into them later.
        if (tablet) {
            llRow1 = new LinearLayout(activity);
            llRow1.setOrientation(LinearLayout.HORIZONTAL);
            llRow1.setGravity(Gravity.CENTER_HORIZONTAL);
            rewardsListView.addView(llRow1);

            llRow2 = new LinearLayout(activity);
            llRow2.setOrientation(LinearLayout.HORIZONTAL);
            llRow2.setGravity(Gravity.CENTER_HORIZONTAL);
            rewardsListView.addView(llRow2);

            if (!isLandscape) {

                llRow3 = new LinearLayout(activity);
                llRow3.setOrientation(LinearLayout.HORIZONTAL);
                llRow3.setGravity(Gravity.CENTER_HORIZONTAL);
                rewardsListView.addView(llRow3);

                llRow4 = new LinearLayout(activity);
                llRow4.setOrientation(LinearLayout.HORIZONTAL);
                llRow4.setGravity(Gravity.CENTER_HORIZONTAL);
                rewardsListView.addView(llRow4);

            }

        }

        try {

            JSONObject pointsData = pointsjson.getJSONObject("pointsData");
            boolean maxedOut = pointsData.getBoolean("maxedOut");

            TextView totalPtsView = (TextView) view.findViewById(R.id.pointsAvailable_TotalView);
            ThemeManager.makeFiguresValue(totalPtsView);
            String pointsStr = Utils.formatNumberAsString(pointsData.getInt("totalPoints"));
            totalPtsView.setText(pointsStr);

            TextView nextLevelView = (TextView) view.findViewById(R.id.pointsAvailable_NextLevelView);
            ThemeManager.makeFiguresValue(nextLevelView);
            if (!maxedOut) {
                pointsStr = Utils.formatNumberAsString(pointsData.getInt("nextLevelPoints"));
                nextLevelView.setText(pointsStr);
            }
            else {
                // When maxed out, the congratulations text uses the small platform text appearance
                // and a dark grey color, not the figures style.
                nextLevelView.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                nextLevelView.setTextColor(activity.getResources().getColor(R.color.textColorDarkGrey));

                nextLevelView.setText(activity.getResources().getString(R.string.congrats));
            }

            View completedLevelView = (View)view.findViewById(R.id.reward_level);
            ImageView imageView = (ImageView) completedLevelView.findViewById(R.id.reward_imageView);
            try {
                // A missing or non-integer resource ID falls back to the level1 drawable.
                imageView.setImageResource(pointsData.getInt("completedLevelImage"));
            } catch (Exception e) {
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.level1));
            }
            TextView completedLevelLbl = (TextView) completedLevelView.findViewById(R.id.rewardlabel_textView);
            completedLevelLbl.setText(pointsData.getString("completedLevelName"));

            if (tablet)
                completedLevelLbl.setGravity(Gravity.CENTER);

            if (tablet) {
                WebView webView = view.findViewById(R.id.points_historyChartView);
                webView.getSettings().setJavaScriptEnabled(true);
                String url = pointsjson.getString("chartURL");
                // Shown on tablets only. The fixed suffix is appended directly to "chartURL".
                webView.loadUrl(url + "58/L/");
                webView.setVisibility(View.VISIBLE);
            }

            // Get the rewards
            JSONArray rewards = pointsjson.getJSONArray("rewardsList");
            int deviceWidth = UIHelper.getDeviceWidth(activity); // used by tablet mode for layout
            // Multiplying before dividing keeps integer precision. For example, 1400 px becomes
            // 1400*5 = 7000, then 7000/7 = 1000.
            deviceWidth = deviceWidth * 5/7; // use 5/7 of the device width
            int columnWidth;
            // Continuing the example, landscape gives 1000/6 = 166 px per column and portrait
            // gives 1000/4 = 250 px.
            if (isLandscape) {
                columnWidth = deviceWidth / 6;
            }
            else {
                columnWidth = deviceWidth / 4;
            }
            // A single params object is shared by every reward block. The margins of 5 are in
            // pixels, because setMargins takes pixels.
            LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsLayout.setMargins(5, 5, 5, 5);
            paramsLayout.gravity = Gravity.CENTER;

            // Build a block for each reward
            for (int i = 0; i < rewards.length(); i++) {
                JSONObject reward = rewards.getJSONObject(i);
                View rewardView = layoutInflater.inflate(R.layout.points_reward_item_layout, null);
                TextView lblRewardView = (TextView) rewardView.findViewById(R.id.pr_pointsLevelView);
                ThemeManager.makeFiguresLabel(lblRewardView);
                // The threshold is read as a string and shown exactly as given.
                lblRewardView.setText(reward.getString("pointThreshold"));

                // Use the level/image name if provided
                String addendum = "";
                if (reward.has("level")) {
                    addendum = reward.getString("level");
                }
                // With "level" = "3" the name becomes "level3". Without it the name is just
                // "level".
                String imageName = "level"+addendum;

                imageView = (ImageView) rewardView.findViewById(R.id.reward_imageView);
                // The drawable is looked up by name in this app's package. getIdentifier returns 0
                // when no drawable has that name.
                int idResource = activity.getResources().getIdentifier(imageName,"drawable",activity.getPackageName());
                imageView.setImageResource(idResource);

                TextView lblRewardLblView= (TextView) rewardView.findViewById(R.id.rewardlabel_textView);
                lblRewardLblView.setText(reward.getString("name"));
                TextView lblRewardAmtView = (TextView) rewardView.findViewById(R.id.pr_pointsAmtView);
                ThemeManager.makeFiguresLabel(lblRewardAmtView);
                String paymentText = reward.getString("paymentString");
                // Every occurrence of ".00" is removed, so "25.00" is shown as "25".
                lblRewardAmtView.setText(paymentText.replace(".00", ""));

                if (tablet) {
                    rewardView.setLayoutParams(paramsLayout);
                    if (isLandscape) {
                        // In landscape, rewards 0 to 4 go in the first row and all later ones go
                        // in the second.
                        if (i < 5)
                            llRow1.addView(rewardView);
                        else
                            llRow2.addView(rewardView);
                    }
                    else {
                        // In portrait, rows hold three blocks each (0-2, 3-5, 6-8). Reward 9 and
                        // any after it all go in the fourth row.
                        if (i < 3)
                            llRow1.addView(rewardView, paramsLayout);
                        else if (i < 6)
                            llRow2.addView(rewardView, paramsLayout);
                        else if (i < 9)
                            llRow3.addView(rewardView, paramsLayout);
                        else
                            llRow4.addView(rewardView, paramsLayout);
                    }
                }
                else {
                    // On phones each reward is added straight to the list and followed by a
                    // divider.
                    rewardsListView.addView(rewardView);
                    ThemeManager.addListDivider(activity, rewardsListView);
                }
            }

            // Runs even when "rewardsList" is empty.
            ThemeManager.styleListBlock(rewardsListView);


        } catch (JSONException je) {
            // The stack trace is printed and the partly built view is still returned.
            je.printStackTrace();
        }
        return view;
    }

}
