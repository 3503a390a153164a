/*
 * Builds the read-only History tab of the reimbursements screen from a JSON payload of plan years.
 * getContent inflates and styles the layout, hands the plan-year spinner to the parent fragment
 * and may render right away. updateDisplay then finds the chosen plan year and lists each
 * reimbursement period with its earned and total amounts, each followed by its receipts with name,
 * amount, status, file link and update date. Periods and receipts are kept in id-keyed maps so a
 * View link can open a receipt dialog through viewReceipt with both the receipt and its own
 * period. getContent must run before updateDisplay, since it sets the data and the content view
 * that updateDisplay fills.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed to the parent's initSpinner as its PlanYearSelected callback for the History tab.
 */
public class ReimbursementsHistoryTab implements ReimbursementsTabbedFragment.PlanYearSelected{
    public static String TAG = "ReimbursementsHistoryTab";

    /**
     * Taken from the parent once in the constructor, so the parent must already be attached to an
     * activity when this tab is created; inflation and the receipt dialog use it later.
     */
    FragmentActivity activity;
    /**
     * The whole reimbursements payload, set by getContent; updateDisplay does nothing while it is
     * null.
     */
    JSONObject data;
    ReimbursementsTabbedFragment tabbedParent;
    View contentView;
    Spinner plansSpinner;
    JSONArray reimbursablePrograms;
    boolean mTwoPane = false;
    /**
     * History periods keyed by id, filled as updateDisplay renders them; the map is kept across
     * calls and a repeated id replaces the earlier entry.
     */
    HashMap<String, JSONObject> periods = new HashMap<>();
    /**
     * Period handed to the receipt dialog; after rendering it holds the last period, and each View
     * link resets it to its receipt's own period before opening the dialog.
     */
    JSONObject reimbursementPeriod;
    /**
     * Receipts keyed by id so viewReceipt can look up the full JSON of the tapped row; a repeated
     * id replaces the earlier receipt.
     */
    HashMap<String, JSONObject> receiptsMap = new HashMap<>();

    /**
     * Starts empty so the rendering loop does nothing until a plan year matches; it is only
     * replaced when one does.
     */
    JSONArray historyList = new JSONArray();


    public ReimbursementsHistoryTab(ReimbursementsTabbedFragment tabbedParent, boolean mTwoPane){
        this.tabbedParent = tabbedParent;
        this.activity = tabbedParent.getActivity();
        this.mTwoPane = mTwoPane;
    }



    public View getContent(JSONObject data){
        this.data = data;

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the returned view is attached by the caller.
        contentView = inflater.inflate(R.layout.reimbursements_available_layout, null);

        ThemeManager.makeContentBlock(contentView.findViewById(R.id.contentBlockView));

        ThemeManager.makeBodyBold((TextView)contentView.findViewById(R.id.planYearsLblView));
        ThemeManager.styleSpinner(contentView.findViewById(R.id.spinnerView));

        plansSpinner = (Spinner)contentView.findViewById(R.id.spinner);
        // Hands the spinner, this tab and the tab label to the parent to set up the plan-year
        // choices.
        tabbedParent.initSpinner(plansSpinner, this, "History");

        // The selected index and plan-year id are static on the parent and so shared by its tabs.
        // At index 0 the display is built here directly from the shared id; for any other index
        // only the spinner position is set and this method makes no updateDisplay call.
        if (ReimbursementsTabbedFragment.selectedIndex == 0){
            plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
            updateDisplay(ReimbursementsTabbedFragment.selectedPlanYearId);
        } else {
            plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
        }

        return contentView;
    }


    /**
     * Update the contents of the HISTORY tab for the specified plan year.
     */
    public void updateDisplay(String updateId){

        if (data == null || updateId == null){
            return;
        }

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layoutView = (LinearLayout) contentView.findViewById(R.id.reimbursements_LayoutView);
        ThemeManager.styleListBlock(layoutView);
        // Cleared first so each call replaces the previous plan year's rows rather than appending;
        // the Summary return below therefore leaves the list empty.
        layoutView.removeAllViews();

        //update displayed data
        try {

            JSONObject plansSummary;

            if (data.has("planYears")) {
                JSONArray planYears = data.getJSONArray("planYears");

                // The id "0" means no specific plan year: the first plan year flagged priority is
                // taken, and from then on its id is the one matched. With "0" and plan years A and
                // B where only B has priority true, the id switches to B at B's own iteration and
                // B's summary and history are used.
                String selectedPlanYearId = updateId;

                for (int i=0; i<planYears.length(); i++) {
                    JSONObject planYear = planYears.getJSONObject(i);
                    String planYearId = planYear.getString("planYearId");
                    // A missing priority key counts as false.
                    boolean isPriority = planYear.has("priority") ? planYear.getBoolean("priority") : false;

                    if (selectedPlanYearId.equals("0") && isPriority) {
                        selectedPlanYearId = planYearId;
                    }

                    if (planYearId.equals(selectedPlanYearId)) {
                        plansSummary = planYear.getJSONObject("reimbursementPlanSummary");
                        reimbursablePrograms = plansSummary.getJSONArray("reimbursablePrograms");
                        historyList = planYear.getJSONArray("reimbursementsHistory");
                        // For an ineligible plan year the parent's tab bar is switched to Summary
                        // and nothing is rendered.
                        boolean eligible = plansSummary.getBoolean("eligible");
                        if (!eligible) {
                            tabbedParent.bar.setSelectedTab("Summary");
                            return;
                        }
                    }
                }
            }


            // One summary row per period, then one row per receipt in that period, each followed
            // by a divider.
            for (int i=0; i<historyList.length(); i++){
                JSONObject period = historyList.getJSONObject(i);
                reimbursementPeriod = period;
                periods.put(period.getString("id"), period);

                View itemView = inflater.inflate(R.layout.reimbursements_available_item, layoutView, false);

                //Date Range Block
                ThemeManager.makeSectionBlock(itemView.findViewById(R.id.dateRange_Layout));
                String startDate = period.getString("periodStartDate");
                String endDate = period.getString("periodEndDate");
                TextView dateRangeView = (TextView)itemView.findViewById(R.id.dateRange_view);
                ThemeManager.makeBodyBold(dateRangeView);
                // Dates arrive as yyyy-MM-dd and are shown as MM/dd/yy, joined by a hyphen.
                dateRangeView.setText(Utils.formatDateString(startDate, "yyyy-MM-dd", "MM/dd/yy") +"-"+ Utils.formatDateString(endDate, "yyyy-MM-dd", "MM/dd/yy"));

                String amountS = Utils.formatAmountAsString(period.getString("earnedAmount"));
                String availableAmountS = Utils.formatAmountAsString(period.getString("totalAmount"));
                // Reads as the earned amount "of" the total amount, both formatted by Utils.
                String amountField = amountS +" of "+ availableAmountS;
                TextView amountView = (TextView)itemView.findViewById(R.id.amount_view);
                ThemeManager.makeBodyBold(amountView);
                amountView.setText(amountField);

                View buttonsLayout = itemView.findViewById(R.id.buttons_layout);
                // Period rows here are read-only, so their action buttons are hidden.
                buttonsLayout.setVisibility(View.GONE);

                layoutView.addView(itemView);

                ThemeManager.addListDivider(activity, layoutView);

                //receipts info
                final JSONObject receiptPeriod = period;
                JSONArray receipts = period.getJSONArray("receipts");
                int len = receipts.length();
                for(int j=0; j<len; j++){
                    itemView = inflater.inflate(R.layout.reimbursements_receipt_item, layoutView, false);

                    final JSONObject receipt = receipts.getJSONObject(j);
                    final String receiptID = receipt.getString("id");

                    receiptsMap.put(receiptID, receipt);

                    //program name
                    TextView programView = (TextView)itemView.findViewById(R.id.program_name_view);
                    ThemeManager.makeBodyEmphasis(programView);
                    programView.setText(receipt.getString("programName"));

                    //amount
                    amountView = (TextView)itemView.findViewById(R.id.amt_view);
                    ThemeManager.makeBody(amountView);
                    amountView.setText(Utils.formatAmountAsString(receipt.getString("amount")));

                    //status
                    TextView statusView = (TextView)itemView.findViewById(R.id.status_view);
                    ThemeManager.makeBody(statusView);
                    statusView.setText(receipt.getString("statusText"));

                    //filename
                    TextView filenameView = (TextView)itemView.findViewById(R.id.filename_view);
                    ThemeManager.makeLink(filenameView);
                    filenameView.setText(receipt.getString("fileName"));
                    // The tag carries the image URL to the click handler, which opens the uploaded
                    // receipt image.
                    filenameView.setTag(receipt.getString("imageURL"));
                    filenameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UIHelper.displayUploadedReceipt(activity, contentView, view.getTag().toString());
                        }
                    });


                    //upload date
                    TextView uploadDateView = (TextView)itemView.findViewById(R.id.upload_date_view);
                    ThemeManager.makeBody(uploadDateView);
                    uploadDateView.setText(activity.getResources().getString(R.string.updated_lbl) +" "+ Utils.formatDateString(receipt.getString("updatedDate"), "yyyy-MM-dd", "MM/dd/yy"));

                    // Edit and delete are hidden; only the View link is offered for past receipts.
                    itemView.findViewById(R.id.edit_receipt).setVisibility(View.GONE);

                    View deleteButton = itemView.findViewById(R.id.delete_receipt);
                    deleteButton.setVisibility(View.GONE);

                    TextView viewLink = (TextView)itemView.findViewById(R.id.view_receipt);
                    ThemeManager.makeLink(viewLink);
                    viewLink.setVisibility(View.VISIBLE);
                    viewLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // show the receipt together with the period it belongs to
                            reimbursementPeriod = receiptPeriod;
                            viewReceipt(receiptID);
                        }
                    });

                    layoutView.addView(itemView);

                    ThemeManager.addListDivider(activity, layoutView);
                }
            }

        }catch(JSONException e){
            // A missing or mistyped key stops rendering at that point; rows already added stay on
            // screen and the user sees no error.
            e.printStackTrace();
        }
    }


    /**
     * Opens the receipt dialog in view mode, passing the period and receipt as JSON strings. It
     * relies on the caller having set reimbursementPeriod to the receipt's period and on the id
     * having been stored in receiptsMap during rendering; the dialog is shown through the
     * activity's platform fragment manager.
     */
    private void viewReceipt(String id){

        Bundle args = new Bundle();
        args.putString("reimbursementPeriod", reimbursementPeriod.toString());
        args.putString("reimbursementReceipt", receiptsMap.get(id).toString());
        args.putInt("action", ReimbursementsUploadReceipt.ACTION_VIEW);

        ReimbursementsUploadReceipt cdf = new ReimbursementsUploadReceipt();
        cdf.setArguments(args);
        cdf.setFragmentActivity(activity);
        cdf.show(activity.getFragmentManager(), "dialog_frag");
    }

}
