/*
 * Shows the details of one store purchase. onCreateView inflates the layout and takes the purchase
 * id from the "user_item_id" argument; onActivityCreated then starts StoreOrderDetailTask, which
 * requests the purchase on a background thread and keeps its "data" object in the data field.
 * onPostExecute fills the views from that object on the UI thread: order reference, item name,
 * date, amount or quantity, total cost, status, an optional cancellation message, and links to the
 * store item and to a reward fulfillment when their ids are present. The order matters, because
 * the task reads itemID and the UI steps read rootView, and both are set in onCreateView.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Store Order Detail Fragment
 */
public class StoreOrderDetailFragment extends MhcFragment {
    private static final String TAG = "StoreOrderDetailFragment";
    /**
     * Purchase details from the server, written by doInBackground and read by onPostExecute only
     * after a successful result.
     */
    JSONObject data;
    String itemID;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.order_detail));
        setPageId(Constants.STORE_ORDER_DETAIL);

        rootView = inflater.inflate(R.layout.store_order_detail_layout, container, false);
        // getArguments() must be non-null here; if the key is absent, itemID stays null and is
        // still sent with the request.
        if (getArguments().containsKey("user_item_id")) {
            itemID = getArguments().getString("user_item_id");
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Run async task now
        task = new StoreOrderDetailTask(context);
        // task, context and pageId are not declared in this class, so they come from MhcFragment;
        // a new task starts each time the activity is created.
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null when the menu has no such item, so this assumes the inflated menu
        // contains action_infoContent, which is hidden on this screen.
        MenuItem notes = menu.findItem(R.id.action_infoContent);
        notes.setVisible(false);
    }

    private class StoreOrderDetailTask extends MHCAsyncTask {
        public StoreOrderDetailTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                // The purchase id captured in onCreateView is sent to the server under the name
                // userPurchaseID.
                nvPairs.add(new NameValuePair("userPurchaseID", itemID));

                JSONObject productResult = Utils.makePageAPIAndThemeCalls("getUserStorePurchaseDetail", nvPairs, pageId);
                // Only a status of exactly "success" counts; any other status is recorded with
                // setError and gives false. When extraData is present, it is handed to
                // setUnReportedPoints before the task returns true.
                if (productResult.getString("status").equals("success")) {
                    data = productResult.getJSONObject("data");

                    if (productResult.has("extraData")) {
                        setUnReportedPoints(productResult.getJSONObject("extraData"));
                    }
                } else {
                    setError(productResult);
                    return false;
                }
            } catch (final Exception e) {
                // Any exception, including a missing status or data key, is logged and becomes a
                // false result, which onPostExecute reports through showError.
                Log.e(TAG, "Exception", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                showError();
                return;
            }

            // A finished or detached activity makes getResources and getActivity unusable, so the
            // views are left untouched in that case.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            loadTheme(pageId);
            displayEarnedPoints();

            // Localizations
            String orderRefHeader = getResources().getString(R.string.store_order_ref);
            // Each header string is put directly in front of its value below, with no separator
            // added in code.
            String itemHeader = getResources().getString(R.string.item);
            String purchaseDateHeader = getResources().getString(R.string.store_date);
            String purchaseAmountHeader = getResources().getString(R.string.store_amount);
            String purchaseQuantityHeader = getResources().getString(R.string.store_quantity);
            String totalCostHeader = getResources().getString(R.string.store_total_cost);
            String purchaseStatusHeader = getResources().getString(R.string.store_status);

            View cb = rootView.findViewById(R.id.contentBlockView);
            ThemeManager.makeContentBlock(cb);

            // Cancellation Message
            String cancellationMessage = Utils.parseJSON(data, "cancellationMessage", "");
            // The message view keeps its layout state unless the server sends a non-empty
            // cancellation message.
            if (!cancellationMessage.isEmpty()) {
                TextView msgView = (TextView) rootView.findViewById(R.id.mesgView);
                ThemeManager.makeBody(msgView);
                msgView.setText(cancellationMessage);
                msgView.setVisibility(View.VISIBLE);
            }

            TextView txtView = (TextView) rootView.findViewById(R.id.orderView);
            ThemeManager.makeBody(txtView);
            txtView.setText(orderRefHeader + Utils.parseJSON(data, "orderReference", ""));

            // Item details
            String itemName = Utils.parseJSON(data, "storeItemName", "");
            final String storeItemID = Utils.parseJSON(data,"storeItemID", "");

            txtView = (TextView) rootView.findViewById(R.id.itemLblView);
            ThemeManager.makeBody(txtView);
            txtView.setText(itemHeader);
            txtView = (TextView) rootView.findViewById(R.id.itemView);
            // With no store item id, the name is plain body text; with one, it is styled as a link
            // that navigates to "Store/Item-" plus the id, for example "Store/Item-42" for id 42.
            if (storeItemID.isEmpty()) {
                ThemeManager.makeBody(txtView);
            } else {
                ThemeManager.makeLink(txtView);
                final String navigationLink = "Store/Item-" + storeItemID;
                txtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIHelper.navigateLink(getActivity(), navigationLink, mTwoPane);
                    }
                });
            }
            txtView.setText(itemName);

            // Transaction Details
            txtView = (TextView) rootView.findViewById(R.id.dateView);
            ThemeManager.makeBody(txtView);
            // The purchase date is expected in yyyy-MM-dd form and is shown as abbreviated month,
            // day and year.
            txtView.setText(purchaseDateHeader + Utils.formatDateString(Utils.parseJSON(data, "purchasedDate", ""),
                            "yyyy-MM-dd", "MMM dd, yyyy"));

            TextView amountView = (TextView) rootView.findViewById(R.id.amountView);
            ThemeManager.makeBody(amountView);
            // userCanEnterAmount defaults to false, so a missing flag shows the quantity instead
            // of an amount.
            if (Utils.parseJSONBoolean(data, "userCanEnterAmount", false)) {
                amountView.setText(purchaseAmountHeader + Utils.parseJSON(data, "amountString", ""));
            } else {
                amountView.setText(purchaseQuantityHeader + Utils.parseJSON(data, "quantity", ""));
            }

            txtView = (TextView) rootView.findViewById(R.id.totalCostView);
            ThemeManager.makeBody(txtView);
            txtView.setText(totalCostHeader + Utils.parseJSON(data, "totalCostString", ""));

            txtView = (TextView) rootView.findViewById(R.id.statusView);
            ThemeManager.makeBody(txtView);
            // orderStatus is passed through the same capitalize helper that StoreOrdersTab uses
            // for its list rows.
            txtView.setText(purchaseStatusHeader + Utils.capitalize(Utils.parseJSON(data, "orderStatus", "")));

            final String userRewardFulfillmentID = Utils.parseJSON(data,"userRewardFulfillmentID", "");
            // The fulfillment bar is shown and made clickable only when a fulfillment id is
            // present; tapping it opens a FulfillmentDetail screen for that id.
            if (!userRewardFulfillmentID.isEmpty()) {
                View clickableView = rootView.findViewById(R.id.rewardStatusBarView);
                ThemeManager.styleFooterBar(clickableView);
                clickableView.setVisibility(View.VISIBLE);
                TextView fulAnchor = (TextView) rootView.findViewById(R.id.rewardStatusLinkView);
                ThemeManager.makeLink(fulAnchor);
                ThemeManager.makeBodyEmphasis(fulAnchor);
                Icon ic = (Icon) rootView.findViewById(R.id.chevron_iconView);
                ThemeManager.setIcon(ic, Theme.CHEVRON_ICON);

                clickableView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle arguments = new Bundle();
                        arguments.putString("detail_type", "FulfillmentDetail");
                        arguments.putString("user_item_id", userRewardFulfillmentID);

                        // Open this fulfillment.
                        UIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
                    }
                });
                UIHelper.addTouchFeedback(clickableView);
            }
        }
     }
}
