/*
 * Builds the "available points" view from a points JSON object. It shows total points, the points
 * needed for the next level (or a congratulations text when the user is maxed out), the completed
 * level's image and name, and, on tablets only, a chart loaded into a WebView. It then builds a
 * tappable list from the first entry of "availableList". Incentive rows open a point-detail screen
 * through IncentiveClickedListener, which reads the item ID stored as the row's tag. Other rows,
 * and activity rows, go to the activity tracker, but only when the user's menu contains it. The
 * activity and two-pane flag given to the constructor are shared by getContent and every click
 * handler.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsAvailableTab {

    public static String TAG = "PointsAvailableTab";

    FragmentActivity activity;
    /**
     * Passed unchanged to every UIHelper navigation call made by the click handlers below.
     */
    boolean mTwoPane = false;

    public PointsAvailableTab(FragmentActivity act, boolean twoPane) {
        activity = act;
        mTwoPane = twoPane;
    }

    /**
     * Inflates a new view on each call and fills it from pointsjson. "pointsData" and
     * "availableList" are required, and "chartURL" is read only on tablets. A missing required key
     * throws a JSONException. That exception skips the rest of the filling, and the view is
     * returned with whatever was already set.
     */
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

        LinearLayout pointsListView = (LinearLayout)view.findViewById(R.id.pointsAvailable_pointsListView);
        // Read once and used both to center the level label and to decide whether the chart is
        // shown.
        boolean tablet = UIHelper.isTablet(activity);
        try {

            JSONObject pointsData = pointsjson.getJSONObject("pointsData");
            // Decides between showing the next-level figure and the congratulations text. A
            // missing flag throws before any figure is filled in.
            boolean maxedOut = pointsData.getBoolean("maxedOut");

            TextView totalPtsView = (TextView) view.findViewById(R.id.pointsAvailable_TotalView);
            ThemeManager.makeFiguresValue(totalPtsView);
            String pointsStr = Utils.formatNumberAsString(pointsData.getInt("totalPoints"));
            totalPtsView.setText(pointsStr);

            TextView nextLevelView = (TextView) view.findViewById(R.id.pointsAvailable_NextLevelView);
            ThemeManager.makeFiguresValue(nextLevelView);
            // "nextLevelPoints" is read only in this branch, so a maxed-out payload may leave it
            // out.
            if (!maxedOut) {
                pointsStr = Utils.formatNumberAsString(pointsData.getInt("nextLevelPoints"));
                nextLevelView.setText(pointsStr);
            }
            else {
                ThemeManager.makeBodyEmphasis(nextLevelView);
                nextLevelView.setText(activity.getResources().getString(R.string.congrats));
            }

            View completedLevelView = view.findViewById(R.id.reward_level);
            ImageView imageView = (ImageView) completedLevelView.findViewById(R.id.reward_imageView);
            // The integer is used directly as a drawable resource ID. A missing or non-integer
            // value makes getInt throw, and the level1 drawable is shown instead.
            try {
                imageView.setImageResource(pointsData.getInt("completedLevelImage"));
            } catch (Exception e) {
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.level1));
            }
            TextView completedLevelLbl = (TextView) completedLevelView.findViewById(R.id.rewardlabel_textView);
            // Required. If it is absent, the exception skips the chart and the whole item list.
            completedLevelLbl.setText(pointsData.getString("completedLevelName"));

            if (tablet)
                completedLevelLbl.setGravity(Gravity.CENTER);

            // The chart WebView is made visible only here. On phones it keeps the visibility it
            // has in the inflated layout. The fixed path suffix is appended directly to
            // "chartURL".
            if (tablet) {
                WebView webView = view.findViewById(R.id.points_historyChartView);
                webView.getSettings().setJavaScriptEnabled(true);
                String url = pointsjson.getString("chartURL");
                webView.loadUrl(url + "54/L/");
                webView.setVisibility(View.VISIBLE);
            }


            JSONArray menus = pointsjson.getJSONArray("availableList");

            // Only the first entry of "availableList" is used. An empty array leaves
            // pointsListView without children and without list-block styling.
            if (menus.length() > 0) {
                JSONObject menu = menus.getJSONObject(0);
                // Collects the rows and dividers from both loops. It is added to pointsListView
                // only once, after the loops finish.
                LinearLayout menuLayout = new LinearLayout(activity);
                menuLayout.setOrientation(LinearLayout.VERTICAL);
                menuLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                JSONArray jsonAry;

                // INCENTIVES
                jsonAry = menu.getJSONArray("incentives");
                // "incentives" must exist on the first menu entry. Otherwise getJSONArray throws
                // and nothing is added to the list.
                for (int i = 0; i < jsonAry.length(); i++) {
                    JSONObject item = jsonAry.getJSONObject(i);
                    View itemView = layoutInflater.inflate(R.layout.points_available_item_layout, null);

                    UIHelper.addTouchFeedback(itemView);

                    TextView textView = (TextView) itemView.findViewById(R.id.pa_pointsView);
                    ThemeManager.makeNumberBlock(textView, Theme.POINTS_BLOCK);
                    textView.setText(""+item.getInt("paymentAmount"));

                    // Applies the theme's list-block left padding to the row container that holds
                    // the points number, and keeps that container's other three paddings
                    // unchanged.
                    int paddingLeft = ThemeManager.getElementAttribute(Theme.LIST_BLOCK, null, Theme.LEFT_PADDING);
                    View parent = (View)textView.getParent();
                    parent.setPadding(paddingLeft,parent.getPaddingTop(),parent.getPaddingRight(),parent.getPaddingBottom());

                    textView = (TextView) itemView.findViewById(R.id.pa_pointsDescView);
                    ThemeManager.makeHeading2(textView);
                    textView.setText(item.getString("name"));

                    // Limits
                    if (item.has("frequencyText")) {
                        // The limit text is set only when "frequencyText" is present. Otherwise
                        // the view keeps its layout default.
                        textView = (TextView) itemView.findViewById(R.id.pa_pointsLimitView);
                        ThemeManager.makeBody(textView);
                        String frequency = item.getString("frequencyText");
                        textView.setText(frequency);
                    }

                    Icon chevron = (Icon) itemView.findViewById(R.id.chevron_iconView);
                    ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);
                    menuLayout.addView(itemView);
                    // A divider follows every row, including the last one.
                    ThemeManager.addListDivider(activity, menuLayout);

                    // A missing "itemType" counts as "incentive", so such rows open the
                    // point-detail screen and must carry an "itemID".
                    String itemType = item.has("itemType") ? item.getString("itemType") : "incentive";
                    // Incentive has a click listener
                    if (itemType.equals("incentive")) {
                        // IncentiveClickedListener reads this tag with toString() to build its
                        // arguments. A missing "itemID" throws here, before the listener is
                        // attached.
                        itemView.setTag(item.getString("itemID"));
                        itemView.setOnClickListener(new IncentiveClickedListener());
                    }
                    // Other item types link to the activity tracker
                    else {
                        itemView.setOnClickListener(new ActivityClickedListener());
                    }
                }

                // ACTIVITIES
                if (menu.has("activities")) {
                    // Activities are optional. Without the key, only incentive rows appear.
                    jsonAry = menu.getJSONArray("activities");
                    for (int i = 0; i < jsonAry.length(); i++) {
                        JSONObject item = jsonAry.getJSONObject(i);
                        // completed items do not appear on the Available Activities menu
                        if (!item.getString("status").equals("completed")) {
                            View itemView = layoutInflater.inflate(R.layout.points_available_item_layout, pointsListView, false);
                            // The row's view ID is taken from the activity's "id" field.
                            itemView.setId(item.getInt("id"));
                            TextView textView = (TextView) itemView.findViewById(R.id.pa_pointsView);
                            textView.setText(""+item.getInt("paymentAmount"));
                            ThemeManager.makeNumberBlock(textView, Theme.POINTS_BLOCK);
                            textView = (TextView) itemView.findViewById(R.id.pa_pointsDescView);
                            ThemeManager.makeHeading2(textView);
                            textView.setText(item.getString("name"));
                            Icon chevron = (Icon) itemView.findViewById(R.id.chevron_iconView);
                            ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);
                            UIHelper.addTouchFeedback(itemView);
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // A position of -1 means the user's menu has no activity
                                    // tracker, so the tap does nothing.
                                    if (MhcUser.getInstance().getMenuPosition(MhcUser.Menu.ACTIVITY_TRACKER) == -1) return;

                                    UIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);
                                }
                            });
                            menuLayout.addView(itemView);
                            ThemeManager.addListDivider(activity, menuLayout);
                        }
                    }
                }

                // Styling runs after the rows are added, and only when "availableList" was
                // non-empty.
                pointsListView.addView(menuLayout);
                ThemeManager.styleListBlock(pointsListView);
            }


        } catch (JSONException e) {
            // The error is only logged. The caller still gets the view, with whatever was filled
            // before the failure.
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return view;
    }

    /**
     * Opens the point detail of the clicked incentive
     */
    private class IncentiveClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            args.putString("detail_type", "PointDetail");
            // Relies on the tag set in getContent. This listener is attached only to rows that
            // received an itemID tag.
            args.putString("user_item_id", v.getTag().toString());
            args.putString("param2", "Points");

            // The detail screen is chosen by the "detail_type" value. The user item ID and
            // "Points" travel as extra arguments.
            UIHelper.startNewActivity(activity, args, mTwoPane);

        }
    }

    /**
     * Navigates to the activity tracker, if the user's menu has one
     */
    private class ActivityClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Same guard as the inline activity listener: without a tracker entry in the user's
            // menu, the tap is ignored.
            if (MhcUser.getInstance().getMenuPosition(MhcUser.Menu.ACTIVITY_TRACKER) == -1) return;
            UIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);
        }
    }
}
