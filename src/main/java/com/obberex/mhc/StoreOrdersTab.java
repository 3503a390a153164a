/*
 * Builds the store orders tab. getContent inflates the layout, shows the earned, available and
 * spent totals from the totals object, and turns each entry of the "data" array in the orders
 * object into a UserFulfillment row. The rows are shown in a ListView through
 * UserFulfillmentAdapter, and tapping one opens a StoreOrderDetail screen for that order's id.
 * Each getContent call creates contentView anew and returns it, even when parsing fails.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.UserFulfillmentAdapter;
import com.obberex.mhc.data.UserFulfillment;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreOrdersTab {
    public static String TAG = "StoreOrdersTab";

    FragmentActivity activity;
    JSONArray ordersData;
    View contentView;

    boolean mTwoPane = false;

    public StoreOrdersTab(final FragmentActivity activity, final boolean twoPaneLayout) {
        this.activity = activity;
        mTwoPane = twoPaneLayout;
    }

    public View getContent(JSONObject totals, JSONObject data) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        contentView = inflater.inflate(R.layout.store_orders_layout, null);

        String totalEarnedText = activity.getResources().getString(R.string.store_total_earned);
        String totalBalanceText = activity.getResources().getString(R.string.store_available);
        String totalSpentText = activity.getResources().getString(R.string.store_spent);

        try {

            // A missing "data" array or any missing required order field throws JSONException; the
            // catch only prints the trace, so the returned view may have totals but no adapter on
            // the list.
            ordersData = data.getJSONArray("data");

            View cb = contentView.findViewById(R.id.contentBlock);
            ThemeManager.makeContentBlock(cb);

            TextView txtView = (TextView) contentView.findViewById(R.id.earnedView);
            ThemeManager.makeHeading3(txtView);
            // Each total defaults to "0" when its key is missing, and its localized label is put
            // directly in front with no separator.
            txtView.setText(totalEarnedText + Utils.parseJSON(totals,"totalEarnedString", "0"));
            txtView = (TextView) contentView.findViewById(R.id.availableView);
            ThemeManager.makeHeading3(txtView);
            txtView.setText(totalBalanceText + Utils.parseJSON(totals,"balanceString", "0"));
            txtView = (TextView) contentView.findViewById(R.id.spentView);
            ThemeManager.makeHeading3(txtView);
            txtView.setText(totalSpentText + Utils.parseJSON(totals,"totalSpentString", "0"));

            final ArrayList<UserFulfillment> fulfillments = new ArrayList<>();
            JSONObject fullObject;
            for (int i = 0; i < ordersData.length(); i++) {
                fullObject = ordersData.getJSONObject(i);
                UserFulfillment curr = new UserFulfillment();
                // Every order must carry id, storeItemName, totalCostString, orderStatus and
                // purchasedDate; the total cost fills the row's earned-from text, and the date is
                // reformatted from yyyy-MM-dd to MMM-dd-yyyy.
                curr.setId(fullObject.getString("id"));
                curr.setRewardName(fullObject.getString("storeItemName"));
                curr.setEarnedFromText(fullObject.getString("totalCostString"));
                curr.setStatus(Utils.capitalize(fullObject.getString("orderStatus")));
                curr.setEarnedDate(Utils.formatDateString(fullObject.getString("purchasedDate"), "yyyy-MM-dd", "MMM-dd-yyyy"));
                fulfillments.add(curr);
            }

            ListView lv = (ListView) contentView.findViewById(R.id.orders_listView);
            ThemeManager.styleListViewDivider(lv);
            UserFulfillmentAdapter itemsAdapter = new UserFulfillmentAdapter(activity, fulfillments);
            lv.setAdapter(itemsAdapter);

            // The listener is attached only when there are rows; the tapped position indexes
            // straight into fulfillments, and that order's id is passed as user_item_id, the key
            // StoreOrderDetailFragment reads.
            if (fulfillments.size() > 0) {
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {

                        Bundle arguments = new Bundle();
                        arguments.putString("detail_type", "StoreOrderDetail");
                        arguments.putString("user_item_id", fulfillments.get(index).getId());

                        // Open this order.
                        UIHelper.startNewActivity(activity, arguments, mTwoPane);
                    }
                });
            }
            ThemeManager.styleListBlock(lv);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contentView;
    }
}
