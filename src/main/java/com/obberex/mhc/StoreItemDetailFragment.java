/*
 * Loads one store item from the server, shows its details, and walks the user through ordering it.
 * onCreateView reads the item id from the arguments, and onActivityCreated starts
 * StoreItemDetailTask. That task fetches the item in the background, then fills the views and
 * wires the order link. Clicking the link computes the total and remaining balance, runs a chain
 * of checks and, if all pass, opens the confirmation dialog. Confirming starts PurchaseItemTask,
 * which submits the order and then navigates on. The load task and the click handler write the
 * plain fields; the dialog and the purchase task read them, so the load must finish before any of
 * these can run.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.FetchServerSideImage;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.AspectRatioImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StoreItemDetailFragment extends MhcFragment {
    private static final String TAG = "StoreItemDetailFragment";

    // UI elements
    private View rootView;

    // variables
    String itemID;
    /**
     * No code here reassigns quantity, so a fixed-quantity item always costs price times 1 and is
     * sent as quantity 1.
     */
    int quantity = 1;
    /**
     * Starts at 1, is replaced by the server's "amount" on load, then by the user's entry at click
     * time when entry is allowed. An unparsable entry sets it to 0.
     */
    float amount = 1.0f;
    float price = 1.0f;
    /**
     * totalCost and remainingBalance are recomputed on every order click and then shown in the
     * confirmation dialog.
     */
    float totalCost = 0.0f;
    /**
     * Numeric balance used for the funds check; the displayed balance text comes separately from
     * "balanceString".
     */
    float balance = 0.0f;
    float remainingBalance = 0.0f;
    String itemName;
    /**
     * Filled from data.currency.prefix during the load and passed to every currency format in the
     * dialog.
     */
    String currencyPrefix = "";
    boolean userCanEnterAmount = false;
    /**
     * Becomes false only when a lastAvailableDate is present and today is after it.
     */
    boolean inOrderWindow = true;
    /**
     * -1 means no stock limit is known: it stays -1 when inventoryCount is missing or is not an
     * integer, and the stock checks skip it then.
     */
    int numInStock = -1;
    /**
     * Null until the load succeeds, then "" when the server sends no prompt. The dialog calls
     * isEmpty on it, which is only reachable after a successful load.
     */
    String inputPrompt;
    /**
     * Read from the edit view at click time and sent with the purchase.
     */
    String userInput;

    // data
    JSONObject data;


    /**
     * Expects an arguments bundle. Without the user_item_id key, itemID stays null and is sent as
     * the storeItemID parameter anyway.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.store_item));

        // set page ID (section)
        setPageId(Constants.STORE_ITEM_DETAIL);

        rootView = inflater.inflate(R.layout.store_item_detail_layout, container, false);

        // get the item id
        if ( getArguments().containsKey("user_item_id") ) {
            itemID = getArguments().getString("user_item_id");
        }

        return rootView;
    }

    /**
     * The item load starts here rather than in onCreateView. The task is kept in the inherited
     * task field.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get store item according to item id
        task = new StoreItemDetailTask(context);
        task.execute((Void) null);
    }

    /**
     * Hide Info option in the menu.
     *
     * @param menu the menu to populate
     * @param inflater the MenuInflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // hide the info action item
        MenuItem item = menu.findItem(R.id.action_infoContent);
        item.setVisible(false);
    }

    /**
     * Shows the values the order click handler just computed, so it must only run after that
     * handler has set totalCost, remainingBalance, amount and userInput.
     */
    private void displayOrderConfirmationDialog() {
        // get the values to be displayed
        String itemLabel = getResources().getString(R.string.item);
        String amountLabel = getResources().getString(R.string.store_amount);
        String quantityLabel = getResources().getString(R.string.store_quantity);
        String totalCostLabel = getResources().getString(R.string.store_total_cost);
        String remainingBalanceLabel = getResources().getString(R.string.user_remaining_balance);
        String confirmInstr = getResources().getString(R.string.order_confirm_txt);
        String warningText = getResources().getString(R.string.order_confirm_warning);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.store_order_confirmation_layout);

        // name
        TextView txt = (TextView) dialog.findViewById(R.id.itemNameView);
        ThemeManager.makeBody(txt);
        txt.setText(itemLabel + itemName);

        // amount/quantity
        txt = (TextView) dialog.findViewById(R.id.quantityView);
        ThemeManager.makeBody(txt);
        // Entered amounts are shown as the float's string run through formatNumberString, e.g. 2.5
        // becomes "2.5". Fixed items always show the literal "1".
        if ( userCanEnterAmount ) {
            txt.setText(amountLabel + Utils.formatNumberString("" + amount));
        }
        else {
            txt.setText(quantityLabel + "1");
        }

        // total cost
        txt = (TextView) dialog.findViewById(R.id.totalCostView);
        ThemeManager.makeBody(txt);
        txt.setText(totalCostLabel + Utils.formatMHCurrency(totalCost, currencyPrefix));

        // The prompt and the user's answer appear only when the server supplied a prompt for this
        // item.
        if ( ! inputPrompt.isEmpty() ) {
            // user input
            txt = (TextView) dialog.findViewById(R.id.inputPromptView);
            ThemeManager.makeBody(txt);
            txt.setText(inputPrompt);
            txt.setVisibility(View.VISIBLE);

            txt = (TextView) dialog.findViewById(R.id.userInputView);
            ThemeManager.makeBody(txt);
            txt.setText(userInput);
            txt.setVisibility(View.VISIBLE);
        }

        // remaining balance
        txt = (TextView) dialog.findViewById(R.id.remainingBalanceView);
        ThemeManager.makeBody(txt);
        txt.setText(remainingBalanceLabel + Utils.formatMHCurrency(remainingBalance, currencyPrefix));

        // confirmation instructions
        txt = (TextView) dialog.findViewById(R.id.confirmInstrView);
        ThemeManager.makeBody(txt);
        txt.setText(confirmInstr);

        // warning
        txt = (TextView) dialog.findViewById(R.id.warningView);
        ThemeManager.styleBlockWithBorder(txt, Theme.EMPHASIS_BLOCK);
        ThemeManager.makeBodyEmphasis(txt);
        txt.setText(warningText);

        // confirm
        txt = (TextView) dialog.findViewById(R.id.confirmLink);
        ThemeManager.makeLink(txt);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // complete the order
                new PurchaseItemTask(context).execute((Void) null);
                dialog.dismiss();
            }
        });

        // cancel
        txt = (TextView) dialog.findViewById(R.id.cancelLink);
        ThemeManager.makeLink(txt);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close the dialog
                dialog.dismiss();
            }
        });

        ThemeManager.styleDialog(dialog, context.getResources().getString(R.string.store_order_conf));
        dialog.show();
    }

    /**
     * Posts the confirmed order to purchaseStoreItem/ with item id, user input, quantity and
     * amount. It records errorCode for onPostExecute and orderID for navigation.
     */
    private class PurchaseItemTask extends MHCAsyncTask {

        String orderID;
        String errorCode;
        String message = context.getResources().getString(R.string.changes_saved);
        String title = context.getResources().getString(R.string.completed_lbl);

        public PurchaseItemTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // set up the parameters to be sent
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("storeItemID", itemID));
                nameValuePairs.add(new NameValuePair("userInput", userInput));
                nameValuePairs.add(new NameValuePair("quantity", "" + quantity));
                nameValuePairs.add(new NameValuePair("amount", "" + amount));

                // submit the parameters
                JSONObject result = Utils.getAPIResult(Utils.getUrlForApi("purchaseStoreItem/"), nameValuePairs);
                // On a non-success status, errorCode is kept (default "") and the server error is
                // stored for showError. On an exception, errorCode stays null.
                if ( !result.getString("status").equals("success") ) {
                    errorCode = Utils.parseJSON(result, "errorCode", "");
                    setError(result);
                    return false;
                }
                // get the new orderID
                JSONObject data = result.getJSONObject("data");
                // orderID falls back to "" when the server omits userPurchaseID, giving the link
                // "Store/order-".
                orderID = Utils.parseJSON(data, "userPurchaseID", "");

                // extract any earned points
                if (result.has("extraData")) {
                    setUnReportedPoints(result.getJSONObject("extraData"));
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // show the user points
                displayEarnedPoints();

                // navigate to order page
                String link = "Store/order-" + orderID;
                UIHelper.navigateLink(getActivity(), link, mTwoPane);
            }
            else {
                showError();
                if ( ! "invalidSession".equals(errorCode) ) {
                    // refresh this page
                    String link = "Store/item-" + itemID;
                    UIHelper.navigateLink(getActivity(), link, mTwoPane);
                }
            }
        }

    }

    /**
     * Fetches item details off the main thread and stores the JSON in data. onPostExecute then
     * builds the whole page from data on the main thread.
     */
    private class StoreItemDetailTask extends MHCAsyncTask {

        public StoreItemDetailTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // set up the parameters to be sent
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("storeItemID", itemID));

                // get the results
                JSONObject result = Utils.makePageAPIAndThemeCalls("getStoreItemDetail", nameValuePairs, pageId);
                if ( !result.getString("status").equals("success") ) {
                    setError(result);
                    return false;
                }

                // unwrap the data
                data  = result.getJSONObject("data");

                // get the currency
                if ( data.has("currency") ) {
                    // The prefix defaults to "" when the currency object has no prefix key. It
                    // stays "" when there is no currency object at all.
                    JSONObject currencyJson = data.getJSONObject("currency");
                    currencyPrefix = Utils.parseJSON(currencyJson, "prefix", "");
                }

                // extract any earned points
                if (result.has("extraData")) {
                    setUnReportedPoints(result.getJSONObject("extraData"));
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // make sure this activity is visible
                if ( getActivity() == null || getActivity().isFinishing() ) {
                    return;
                }

                // load and apply the theme now that we have all the data
                loadTheme(pageId);

                // ask if user has earned any points
                displayEarnedPoints();

                // get all strings from resources
                String availableUntilLabel = getResources().getString(R.string.item_available_until);
                String priceLabel = getResources().getString(R.string.store_price);
                String inStockLabel = getResources().getString(R.string.in_stock);
                String balanceLabel = getResources().getString(R.string.user_balance);

                // format the content area
                View contentBlockView = rootView.findViewById(R.id.contentBlockView);
                ThemeManager.makeContentBlock(contentBlockView);

                // get the name
                itemName = Utils.parseJSON(data, "name", "");
                TextView nameView = (TextView) rootView.findViewById(R.id.nameView);
                ThemeManager.makeFiguresLabel(nameView);
                nameView.setText(itemName);

                // set the available until date, if it exists
                String availableUntil = Utils.parseJSON(data, "lastAvailableDate", null);
                if (availableUntil != null) {
                    nameView = (TextView) rootView.findViewById(R.id.availableUntilView);
                    ThemeManager.makeBody(nameView);
                    nameView.setText(availableUntilLabel + availableUntil);
                    nameView.setVisibility(View.VISIBLE);

                    // check past due
                    String today = Utils.getTodayDateInPacificTime();
                    boolean isDate1BeforeDate2 = Utils.isDate1BeforeDate2(today, availableUntil, "yyyy-MM-dd");
                    // Today equal to the end date still counts as open. Only a date strictly after
                    // it closes the window.
                    if ( !today.equals(availableUntil) && ! isDate1BeforeDate2 ) {
                        inOrderWindow = false;
                    }
                }

                // set the amount and price
                amount = Float.parseFloat(Utils.parseJSON(data, "amount", "1"));
                price = Float.parseFloat(Utils.parseJSON(data, "price", "0"));
                nameView = (TextView) rootView.findViewById(R.id.priceView);
                ThemeManager.makeBody(nameView);
                nameView.setText(priceLabel + Utils.parseJSON(data, "priceString", ""));

                // set the stock count, if it exists
                String inventoryCount = Utils.parseJSON(data, "inventoryCount", null);
                if ( inventoryCount != null ) {
                    nameView = (TextView) rootView.findViewById(R.id.inStockView);
                    ThemeManager.makeBody(nameView);
                    nameView.setText(inStockLabel + inventoryCount);
                    nameView.setVisibility(View.VISIBLE);

                    try {
                        // A non-integer count is still displayed as text, but numInStock stays -1
                        // so no stock limit is enforced.
                        numInStock = Integer.parseInt(inventoryCount);
                    }
                    catch (Exception e) {
                        // ignore
                    }
                }

                // set the balance
                balance = Float.parseFloat(Utils.parseJSON(data, "balance", "0"));
                nameView = (TextView) rootView.findViewById(R.id.balanceView);
                ThemeManager.styleBlockWithBorder(nameView, Theme.EMPHASIS_BLOCK);
                ThemeManager.makeBodyEmphasis(nameView);
                nameView.setText(balanceLabel + Utils.parseJSON(data, "balanceString", ""));

                // check if user can enter amount
                userCanEnterAmount = Utils.parseJSONBoolean(data, "userCanEnterAmount", false);
                if ( userCanEnterAmount ) {
                    TextView labelView = (TextView) rootView.findViewById(R.id.amountLblView);
                    ThemeManager.makeBody(labelView);

                    // theme the input
                    EditText inputView = (EditText) rootView.findViewById(R.id.amount_inputView);
                    ThemeManager.styleField(inputView);

                    // show the layout
                    rootView.findViewById(R.id.amountLayout).setVisibility(View.VISIBLE);
                }

                // set the description
                WebView webView = (WebView) rootView.findViewById(R.id.descView);
                UIHelper.loadWebView(getActivity(), webView, Utils.parseJSON(data, "itemDescription", ""));

                // set image
                String imageURL = Utils.parseJSON(data, "imageURL", "");
                if (!imageURL.isEmpty()) {
                    AspectRatioImageView imageView = (AspectRatioImageView) rootView.findViewById(R.id.rewardImageView);

                    // try loading from storage
                    Bitmap bitmap = Utils.loadImageFromStorage(context, imageURL);
                    // The cap is a quarter of the device height, e.g. 2000 px gives 500. A cached
                    // bitmap gets this height directly; the network fetch receives it as its
                    // limit.
                    final int maxHeightDisplay = (int)(UIHelper.getDeviceHeight(getActivity()) * 0.25);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.height = maxHeightDisplay;
                        imageView.requestLayout();
                    } else {
                        // otherwise, get it from the network
                        task = new FetchServerSideImage(context, imageURL, imageView, 0, maxHeightDisplay, null);
                        task.execute((Void) null);
                    }
                }

                // see if we have a prompt
                inputPrompt = Utils.parseJSON(data, "userInputPrompt", "");
                // A non-empty prompt reveals both the prompt text and an edit box prefilled with
                // the user's earlier answer from the server.
                if ( ! inputPrompt.isEmpty() ) {
                    TextView txt = (TextView) rootView.findViewById(R.id.userPromptView);
                    ThemeManager.makeBody(txt);
                    txt.setText(inputPrompt);
                    txt.setVisibility(View.VISIBLE);

                    // also enable edit
                    EditText editView = (EditText) rootView.findViewById(R.id.userInputEditView);
                    ThemeManager.styleField(editView);
                    editView.setText(Utils.parseJSON(data, "userInput", ""));
                    editView.setVisibility(View.VISIBLE);
                }

                //  style the divider
                View divider = rootView.findViewById(R.id.dividerView);
                ThemeManager.styleDivider(divider, Theme.ARTICLE_DIVIDER);

                // style the order button/link
                TextView contactLink = (TextView) rootView.findViewById(R.id.orderLinkView);
                ThemeManager.makeLink(contactLink);

                // set up listener for when the button is clicked
                contactLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // get the user input, if any
                        EditText editText = (EditText) rootView.findViewById(R.id.userInputEditView);
                        // The edit view's text is read even when no prompt was shown.
                        userInput = editText.getText().toString();

                        // read the entered amount, if allowed
                        if ( userCanEnterAmount ) {
                            try {
                                EditText amountText = (EditText) rootView.findViewById(R.id.amount_inputView);
                                // Any parse failure, such as an empty field, sets amount to 0 so
                                // the zero-amount check below catches it.
                                amount = Float.parseFloat(amountText.getText().toString());
                            }
                            catch (Exception e) {
                                amount = 0;
                            }
                            // update the details
                            totalCost = (float) (amount * price);
                        }
                        else {
                            totalCost = (float) (quantity * price);
                        }
                        remainingBalance = balance - totalCost;

                        // check if zero amount
                        if (userCanEnterAmount && amount <= 0) {
                            String title = context.getResources().getString(R.string.try_again);
                            String message = context.getResources().getString(R.string.zero_cost_mesg);
                            UIHelper.showMessageDialog(context, title, message);
                        }

                        // check if exceeds stock
                        else if (userCanEnterAmount && numInStock != -1 && amount > numInStock) {
                            String title = context.getResources().getString(R.string.try_again);
                            String message = context.getResources().getString(R.string.exceeds_stock);
                            // The limit is appended to the message, e.g. numInStock 3 adds " <=
                            // 3".
                            message = message + " <= " + numInStock;
                            UIHelper.showMessageDialog(context, title, message);
                        }

                        // check if enough funds
                        else if (remainingBalance < 0) {
                            String title = context.getResources().getString(R.string.insufficient_funds_title);
                            String message = context.getResources().getString(R.string.insufficient_funds_mesg);
                            UIHelper.showMessageDialog(context, title, message);
                        }

                        // check if a fixed-quantity item is out of stock
                        else if (!userCanEnterAmount && numInStock != -1 && quantity > numInStock) {
                            String title = context.getResources().getString(R.string.try_again);
                            String message = context.getResources().getString(R.string.exceeds_stock);
                            message = message + " <= " + numInStock;
                            UIHelper.showMessageDialog(context, title, message);
                        }

                        // check if in order window
                        else if ( ! inOrderWindow ) {
                            String title = context.getResources().getString(R.string.unavailable_title);
                            String message = context.getResources().getString(R.string.item_unavailable);
                            UIHelper.showMessageDialog(context, title, message);
                        }

                        else {
                            // ask to confirm the order
                            displayOrderConfirmationDialog();
                        }
                    }
                });

                // The order link becomes visible only after a successful load, which keeps the
                // dialog and purchase from running with unset fields.
                contactLink.setVisibility(View.VISIBLE);
            }
            else {
                // On failure the server's error is shown and the order link stays hidden.
                showError();
            }
        }
    }

}
