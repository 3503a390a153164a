/*
 * Builds the "completed" incentives view in the same way as the available tab, but from
 * completedList. For each insured person it adds a heading, then a sub-list of incentive rows
 * marked with a checkmark, followed by every activity row. The total is taken from
 * incentivesData.earnedAmount. Incentive rows store their itemID as a tag, which
 * IncentiveClickedListener reads to open the detail screen. Other rows link to the activity
 * tracker only in the first person's section. The container and row layouts are the same ones the
 * available tab inflates.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class IncentivesCompletedTab {
    public static String TAG = "IncentivesCompletedTab";
    FragmentActivity activity;
    /**
     * Forwarded to UIHelper on every click as the two-pane flag for navigation.
     */
    boolean mTwoPane = false;

    public IncentivesCompletedTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * Expects incentivesData and completedList, each list entry with insuredName and incentives. A
     * JSONException is logged and the partly built root is returned, with no total and an unstyled
     * list.
     */
    public View getContent(JSONObject jsonObject) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the available tab's container layout; what differs is the list key, the icons and
        // the total shown.
        View itemView = inflater.inflate(R.layout.incentives_available_layout, null);
        LinearLayout paymentsLayout = (LinearLayout) itemView.findViewById(R.id.incentives_paymentsLayoutView);
        // Clears any children the layout file defines, so only rows built here appear.
        paymentsLayout.removeAllViews();

        try {
            JSONObject incentivesData = jsonObject.getJSONObject("incentivesData");
            JSONArray arrayList = jsonObject.getJSONArray("completedList");
            // i == 0 marks the first insured person, the only section whose non-incentive rows
            // respond to clicks.
            for (int i = 0; i < arrayList.length(); i++) {
                JSONObject jsonObject1 = arrayList.getJSONObject(i);
                String insuredName = jsonObject1.getString("insuredName");

                TextView section1Title = new TextView(activity);
                ThemeManager.styleSectionTitleHd1(section1Title);
                section1Title.setText(insuredName);
                paymentsLayout.addView(section1Title);

                // Each person's rows are collected here and attached after that person's heading
                // once the rows are complete.
                LinearLayout subLayout = new LinearLayout(activity);
                subLayout.setOrientation(LinearLayout.VERTICAL);
                subLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                JSONArray incentives = jsonObject1.getJSONArray("incentives");
                for (int k = 0; k < incentives.length(); k++) {

                    JSONObject jsonObject2 = incentives.getJSONObject(k);

                    // The list is passed only to resolve the row's layout params; attachToRoot is
                    // false because the row goes into subLayout.
                    View item = inflater.inflate(R.layout.incentives_list_item_layout, paymentsLayout, false);
                    item.setId(jsonObject2.getInt("id"));

                    // Each completed incentive row gets the complete-checkmark icon, and its icon
                    // container is set VISIBLE.
                    Icon iconView = (Icon) item.findViewById(R.id.check_iconView);
                    ThemeManager.setIcon(iconView, Theme.CHECKMARK_COMPLETE_ICON);
                    View icon_container = item.findViewById(R.id.icon_container);
                    icon_container.setVisibility(View.VISIBLE);

                    // Unlike the available tab, the amount's container keeps the left padding from
                    // the row layout.
                    TextView amtView = (TextView) item.findViewById(R.id.inc_amtView);
                    ThemeManager.makeNumberBlock(amtView, Theme.INCENTIVES_BLOCK);
                    amtView.setText(jsonObject2.getString("paymentString"));

                    TextView nameView = (TextView) item.findViewById(R.id.inc_nameView);
                    ThemeManager.makeHeading2(nameView);
                    nameView.setText(jsonObject2.getString("name"));

                    Icon moreIconView = (Icon) item.findViewById(R.id.chevron_iconView);
                    ThemeManager.setIcon(moreIconView, Theme.CHEVRON_ICON);

                    // Rows without an itemType key are treated as incentives.
                    String itemType = "incentive";
                    if (jsonObject2.has("itemType")) {
                        itemType = jsonObject2.getString("itemType");
                    }
                    if (itemType.equals("incentive")) {
                        // The itemID string becomes the tag that IncentiveClickedListener reads
                        // back with toString.
                        item.setTag("" + jsonObject2.getString("itemID"));
                        item.setOnClickListener(new IncentiveClickedListener());
                    } else {
                        if (i == 0) {
                            item.setOnClickListener(new ActivityClickedListener());
                        } else {
                            // This lookup returns the same chevron as moreIconView; INVISIBLE
                            // keeps its space so rows stay aligned.
                            View more_icon = item.findViewById(R.id.chevron_iconView);
                            more_icon.setVisibility(View.INVISIBLE);
                        }
                    }

                    subLayout.addView(item);
                    // Touch feedback is added only to incentive-list rows; activity rows below get
                    // none.
                    UIHelper.addTouchFeedback(item);
                    // A divider follows every row, including the last in the section.
                    ThemeManager.addListDivider(activity, subLayout);

                }

                // Activities
                if (jsonObject1.has("activities")) {
                    // Every activity is listed regardless of status, unlike the available tab,
                    // which skips completed ones.
                    JSONArray activities = jsonObject1.getJSONArray("activities");
                    for (int k = 0; k < activities.length(); k++) {
                        JSONObject jsonObject2 = activities.getJSONObject(k);

                        View item = inflater.inflate(R.layout.incentives_list_item_layout, paymentsLayout, false);
                        item.setId(jsonObject2.getInt("id"));

                        // The icon container is shown, but no icon is assigned to check_iconView
                        // for activity rows.
                        View icon_container = item.findViewById(R.id.icon_container);
                        icon_container.setVisibility(View.VISIBLE);

                        TextView amtView = (TextView) item.findViewById(R.id.inc_amtView);
                        ThemeManager.makeNumberBlock(amtView, Theme.INCENTIVES_BLOCK);
                        amtView.setText(jsonObject2.getString("paymentString"));

                        TextView nameView = (TextView) item.findViewById(R.id.inc_nameView);
                        ThemeManager.makeHeading2(nameView);
                        nameView.setText(jsonObject2.getString("name"));

                        Icon moreIconView = (Icon) item.findViewById(R.id.chevron_iconView);
                        ThemeManager.setIcon(moreIconView, Theme.CHEVRON_ICON);

                        // Only the first section's activity rows navigate, and the click does
                        // nothing when the activity tracker's menu position is -1. Other sections
                        // hide the chevron.
                        if (i == 0) {
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (MhcUser.getInstance().getMenuPosition(MhcUser.Menu.ACTIVITY_TRACKER) == -1) return;
                                    UIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);
                                }
                            });
                        } else {
                            View more_icon = item.findViewById(R.id.chevron_iconView);
                            more_icon.setVisibility(View.INVISIBLE);
                        }

                        subLayout.addView(item);
                        ThemeManager.addListDivider(activity, subLayout);
                    }
                }

                paymentsLayout.addView(subLayout);
            }

            TextView totalsView = (TextView) itemView.findViewById(R.id.totals_view);
            // The total is earnedAmount from incentivesData, formatted by Utils.
            totalsView.setText(Utils.formatAmountAsString(incentivesData.getString("earnedAmount")));
            ThemeManager.makeContentBlock(totalsView);
            ThemeManager.makeFiguresValue(totalsView);
            // Reached only if every entry parsed without a JSONException.
            ThemeManager.styleListBlock(paymentsLayout);

        } catch (JSONException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return itemView;
    }

    /**
     * Opens the incentive detail screen, using the item id stored in the row's tag when the row
     * was built.
     */
    private class IncentiveClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Bundle arguments = new Bundle();
            arguments.putString("detail_type", "IncentiveDetail");
            arguments.putString("user_item_id", view.getTag().toString());
            arguments.putString("param2", "Incentives");
            UIHelper.startNewActivity(activity, arguments, mTwoPane);
        }
    }

    /**
     * Navigates to the activity tracker unless the user's menu position for it is -1.
     */
    private class ActivityClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (MhcUser.getInstance().getMenuPosition(MhcUser.Menu.ACTIVITY_TRACKER) == -1) return;
            UIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);
        }
    }
}
