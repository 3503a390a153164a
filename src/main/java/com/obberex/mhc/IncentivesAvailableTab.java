/*
 * Builds the "available" incentives view from a JSON payload. getContent inflates a container,
 * then for each insured person in availableList adds a themed name heading and a vertical sub-list
 * of incentive rows and not-yet-completed activity rows. It then fills a totals view from
 * incentivesData.availableAmount. Each incentive row stores its itemID as a view tag, which
 * IncentiveClickedListener reads to open a detail screen. Activity-style rows link to the activity
 * tracker only in the first person's section. The listeners share the activity and the two-pane
 * flag passed to the constructor.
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

public class IncentivesAvailableTab {
    public static String TAG = "IncentivesAvailableTab";
    FragmentActivity activity;
    /**
     * Forwarded to UIHelper on every click as the two-pane flag for navigation.
     */
    boolean mTwoPane = false;

    public IncentivesAvailableTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * Expects incentivesData (an object) and availableList (an array of objects, each with
     * insuredName and incentives). A JSONException from any missing or mistyped key stops the
     * build at that point and is logged. The root is still returned, holding only the rows added
     * so far, with the totals view unfilled.
     */
    public View getContent(JSONObject jsonObject) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller must attach the returned view itself.
        View itemView = inflater.inflate(R.layout.incentives_available_layout, null);
        LinearLayout paymentsLayout = (LinearLayout) itemView.findViewById(R.id.incentives_paymentsLayoutView);
        // Clears anything the layout file placed in the list, so only rows built here appear.
        paymentsLayout.removeAllViews();

        try {
            JSONObject incentivesData = jsonObject.getJSONObject("incentivesData");
            JSONArray arrayList = jsonObject.getJSONArray("availableList");

            // i indexes insured people; i == 0 is the only section whose non-incentive rows are
            // clickable.
            for (int i = 0; i < arrayList.length(); i++) {
                JSONObject jsonObject1 = arrayList.getJSONObject(i);
                String insuredName = jsonObject1.getString("insuredName");

                TextView section1Title = new TextView(activity);
                ThemeManager.styleSectionTitleHd1(section1Title);
                section1Title.setText(insuredName);
                paymentsLayout.addView(section1Title);

                // Each person's rows go into this sub-list, which is attached after its heading
                // once all its rows are built, keeping heading and rows together in order.
                LinearLayout subLayout = new LinearLayout(activity);
                subLayout.setOrientation(LinearLayout.VERTICAL);
                subLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                JSONArray incentives = jsonObject1.getJSONArray("incentives");
                for (int k = 0; k < incentives.length(); k++) {

                    JSONObject jsonObject2 = incentives.getJSONObject(k);

                    // The list is passed as parent only so the row's root layout params are
                    // resolved; attachToRoot is false because the row is added to subLayout
                    // instead.
                    View item = inflater.inflate(R.layout.incentives_list_item_layout, paymentsLayout, false);
                    item.setId(jsonObject2.getInt("id"));

                    TextView amtView = (TextView) item.findViewById(R.id.inc_amtView);
                    ThemeManager.makeNumberBlock(amtView, Theme.INCENTIVES_BLOCK);
                    amtView.setText(jsonObject2.getString("paymentString"));
                    // The amount's container takes the theme's list-block left padding and keeps
                    // its other three paddings.
                    int padding = ThemeManager.getElementAttribute(Theme.LIST_BLOCK, null, Theme.LEFT_PADDING);
                    View containerView = (View) amtView.getParent();
                    containerView.setPadding(padding, containerView.getPaddingTop(), containerView.getPaddingRight(),
                            containerView.getPaddingBottom());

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
                    // Incentive rows get the itemID tag before the listener, because
                    // IncentiveClickedListener calls getTag().toString() on it. Any other type
                    // becomes an activity link. It is clickable only in the first section;
                    // elsewhere the chevron is made INVISIBLE, which keeps its space so rows stay
                    // aligned, and no listener is set.
                    if (itemType.equals("incentive")) {
                        item.setTag(jsonObject2.getString("itemID"));
                        item.setOnClickListener(new IncentiveClickedListener());
                    } else {
                        if (i == 0) {
                            item.setOnClickListener(new ActivityClickedListener());
                        } else {
                            moreIconView.setVisibility(View.INVISIBLE);
                        }
                    }
                    UIHelper.addTouchFeedback(item);
                    subLayout.addView(item);

                    // A divider follows every row, including the last one in a section.
                    ThemeManager.addListDivider(activity, subLayout);
                }

                // Activities
                if (jsonObject1.has("activities")) {
                    // Activities are optional per person and are appended after that person's
                    // incentive rows.
                    JSONArray activities = jsonObject1.getJSONArray("activities");
                    for (int k = 0; k < activities.length(); k++) {
                        JSONObject jsonObject2 = activities.getJSONObject(k);
                        // Only an exact, case-sensitive "completed" status is skipped. A missing
                        // status key throws and ends the build.
                        if (jsonObject2.getString("status").equals("completed")) {
                            continue;
                        }

                        // Built like an incentive row but without touch feedback.
                        View item = inflater.inflate(R.layout.incentives_list_item_layout, paymentsLayout, false);
                        item.setId(jsonObject2.getInt("id"));

                        TextView amtView = (TextView) item.findViewById(R.id.inc_amtView);
                        ThemeManager.makeNumberBlock(amtView, Theme.INCENTIVES_BLOCK);
                        amtView.setText(jsonObject2.getString("paymentString"));
                        int padding = ThemeManager.getElementAttribute(Theme.LIST_BLOCK, null, Theme.LEFT_PADDING);
                        View containerView = (View) amtView.getParent();
                        containerView.setPadding(padding, containerView.getPaddingTop(), containerView.getPaddingRight(),
                                containerView.getPaddingBottom());

                        TextView nameView = (TextView) item.findViewById(R.id.inc_nameView);
                        ThemeManager.makeHeading2(nameView);
                        nameView.setText(jsonObject2.getString("name"));

                        Icon moreIconView = (Icon) item.findViewById(R.id.chevron_iconView);
                        ThemeManager.setIcon(moreIconView, Theme.CHEVRON_ICON);

                        // The same rule applies as for non-incentive rows above: only the first
                        // section links to the activity tracker, and the click does nothing when
                        // the tracker's menu position is -1.
                        if (i == 0) {
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (MhcUser.getInstance().getMenuPosition(MhcUser.Menu.ACTIVITY_TRACKER) == -1) return;
                                    UIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);
                                }
                            });
                        } else {
                            moreIconView.setVisibility(View.INVISIBLE);
                        }

                        subLayout.addView(item);
                        ThemeManager.addListDivider(activity, subLayout);
                    }
                }

                paymentsLayout.addView(subLayout);
            }

            TextView totalsView = (TextView) itemView.findViewById(R.id.totals_view);
            // The total is availableAmount from incentivesData, formatted by Utils.
            totalsView.setText(Utils.formatAmountAsString(incentivesData.getString("availableAmount")));
            ThemeManager.makeContentBlock(totalsView);
            ThemeManager.makeFiguresValue(totalsView);
            // Reached only when every entry parsed; after a JSONException the list is returned
            // unstyled.
            ThemeManager.styleListBlock(paymentsLayout);

        } catch (JSONException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return itemView;
    }

    /**
     * Opens the incentive detail screen for the clicked row, using the item id from the tag set
     * when the row was built. It must only be attached to rows whose tag was set.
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
     * Navigates to the activity tracker, and does nothing when the user's menu position for it is
     * -1.
     */
    private class ActivityClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (MhcUser.getInstance().getMenuPosition(MhcUser.Menu.ACTIVITY_TRACKER) == -1) return;
            UIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);
        }
    }
}
