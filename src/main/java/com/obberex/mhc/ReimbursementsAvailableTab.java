/*
 * Builds the "Available" tab of the reimbursements screen from a JSON response. It inflates a
 * layout, hooks a plan-year spinner into the parent fragment, then has updateDisplay draw one row
 * per available reimbursement period, each followed by that period's receipts. While drawing, it
 * caches periods and receipts by id in maps; the click handlers look entries up there to open
 * upload or edit dialog fragments, or to start background tasks that delete a receipt or submit a
 * period. getContent must run first, because updateDisplay needs both data and contentView. After
 * a delete or submit succeeds, the page is navigated to again so it redraws.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives plan-year changes from the parent's spinner through updateDisplay and owns every view
 * and click handler of the Available tab.
 */
public class ReimbursementsAvailableTab implements ReimbursementsTabbedFragment.PlanYearSelected {

    public static String TAG = "ReimbursementsAvailableTab";

    ReimbursementsTabbedFragment tabbedParent;
    FragmentActivity activity;
    View contentView;
    /**
     * Raw server response; stays null until getContent runs, and updateDisplay does nothing while
     * it is null.
     */
    JSONObject data;
    /**
     * Reassigned on each pass of the render loop and again by showUploadForm and editReceipt, so
     * its value depends on which of them ran last.
     */
    JSONObject reimbursementPeriod;
    Spinner plansSpinner;
    boolean mTwoPane = false;
    /**
     * Maps period id to period JSON so button handlers can find a period from the id string in a
     * view tag; entries are added on each render and never removed here.
     */
    HashMap<String, JSONObject> periods = new HashMap<>();
    /**
     * Maps receipt id to receipt JSON for editReceipt, filled the same way as periods.
     */
    HashMap<String, JSONObject> receiptsMap = new HashMap<>();
    /**
     * The three arrays start empty and are replaced only when a plan year matches in
     * updateDisplay; otherwise the previous values are drawn again.
     */
    JSONArray reimbursablePrograms = new JSONArray();
    JSONArray availableList = new JSONArray();
    JSONArray allPeriods = new JSONArray();
    /**
     * Raw screen coordinates of the last touch on a help icon, written by the touch listener
     * before the click listener reads them.
     */
    Point helpTextPosition = new Point();
    /**
     * Holds only the most recently started delete or submit task.
     */
    private MHCAsyncTask task = null;

    public ReimbursementsAvailableTab(ReimbursementsTabbedFragment parent, boolean twoPaneUI) {
        this.tabbedParent = parent;
        // The activity is captured once at construction and used for every inflation, resource
        // lookup, dialog and task afterwards.
        this.activity = parent.getActivity();
        this.mTwoPane = twoPaneUI;
    }


    /**
     * Keeps the response, inflates and styles the tab, registers this object with the parent's
     * spinner under the "Available" label, then draws the list for the parent's current plan year.
     */
    public View getContent(JSONObject responseData) {
        data = responseData;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root means the layout's own root layout params are not applied
        // here; the caller places the returned view.
        contentView = inflater.inflate(R.layout.reimbursements_available_layout, null);
        ThemeManager.makeContentBlock(contentView.findViewById(R.id.contentBlockView));
        ThemeManager.makeBodyBold((TextView) contentView.findViewById(R.id.planYearsLblView));
        ThemeManager.styleSpinner(contentView.findViewById(R.id.spinnerView));
        plansSpinner = (Spinner) contentView.findViewById(R.id.spinner);
        tabbedParent.initSpinner(plansSpinner, this, "Available");

        //set the select index spinner
        if(ReimbursementsTabbedFragment.selectedIndex == 0){
            // Selection and drawing both read the parent's static selectedIndex and
            // selectedPlanYearId, so the tab opens on whatever plan year those fields hold when
            // content is built.
            plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
            updateDisplay(ReimbursementsTabbedFragment.selectedPlanYearId);

        }else{
            plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
            updateDisplay(ReimbursementsTabbedFragment.selectedPlanYearId);
        }

        return contentView;
    }


    /**
     * Redraws the period list for the given plan-year id; "0" means no explicit choice, so the
     * first plan year marked as priority is used.
     */
    @Override
    public void updateDisplay(String selectedPlanYear) {
        if (data == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layoutView = (LinearLayout) contentView.findViewById(R.id.reimbursements_LayoutView);
        ThemeManager.styleListBlock(layoutView);
        // Clearing first keeps rows from piling up when the spinner triggers repeated redraws.
        layoutView.removeAllViews();

        try {
            JSONObject planSummary;
            if (data.has("planYears")) {
                JSONArray planYears = data.getJSONArray("planYears");
                // Example: selected "0", plan years "11" (no priority) and "12" (priority true).
                // At i=1 defaultplanYear becomes "12" and that year is loaded. Once it has changed
                // from "0", later priority flags are ignored.
                String defaultplanYear = selectedPlanYear;
                for (int i = 0; i < planYears.length(); i++) {
                    JSONObject planYear = planYears.getJSONObject(i);
                    String planYearID = planYear.getString("planYearId");
                    // A missing priority key counts as false.
                    boolean priority = (planYear.has("priority") ? planYear.getBoolean("priority") : false);
                    if (defaultplanYear.equals("0") && priority) {
                        defaultplanYear = planYearID;
                    }
                    if (planYearID.equals(defaultplanYear)) {

                        planSummary = planYear.getJSONObject("reimbursementPlanSummary");
                        reimbursablePrograms = planSummary.getJSONArray("reimbursablePrograms");
                        availableList = planYear.getJSONArray("reimbursementsAvailable");
                        JSONArray historyList = planYear.getJSONArray("reimbursementsHistory");
                        // Rebuilt as history periods followed by available ones; the combined list
                        // is passed to the upload and edit dialogs.
                        allPeriods = new JSONArray();
                        for (int j = 0; j < historyList.length(); j++) {
                            allPeriods.put(historyList.get(j));
                        }
                        for (int j = 0; j < availableList.length(); j++) {
                            allPeriods.put(availableList.get(j));
                        }
                        // A missing eligible key throws JSONException, which the catch below logs;
                        // rows added before the throw stay on screen.
                        boolean eligible = planSummary.getBoolean("eligible");

                        // For an ineligible plan year, the parent's tab bar switches to Summary
                        // and no rows are drawn, because the layout was already cleared.
                        if (!eligible) {
                            tabbedParent.bar.setSelectedTab("Summary");
                            return;
                        }
                    }
                }
            }

            //Reimbursement Periods

            for (int x = 0; x < availableList.length(); x++) {

                // The loop renders from availableList only; history periods are not drawn on this
                // tab.
                reimbursementPeriod = availableList.getJSONObject(x);
                String id = reimbursementPeriod.getString("id");
                periods.put(id, reimbursementPeriod);

                View periodView = inflater.inflate(R.layout.reimbursements_available_item, layoutView, false);
                ThemeManager.makeSectionBlock(periodView.findViewById(R.id.dateRange_Layout));

                String startDate = reimbursementPeriod.getString("periodStartDate");
                String endDate = reimbursementPeriod.getString("periodEndDate");
                TextView dateRangeView = (TextView) periodView.findViewById(R.id.dateRange_view);
                ThemeManager.makeBodyBold(dateRangeView);
                // Each date is converted from yyyy-MM-dd to MM/dd/yy, and the two are joined with
                // a hyphen.
                dateRangeView.setText(Utils.formatDateString(startDate, "yyyy-MM-dd", "MM/dd/yy") + "-" + Utils.formatDateString(endDate, "yyyy-MM-dd", "MM/dd/yy"));

                String usedAmt = Utils.formatAmountAsString(reimbursementPeriod.getString("earnedAmount"));
                String totalAmount = Utils.formatAmountAsString(reimbursementPeriod.getString("totalAmount"));
                // Displays "<earnedAmount> of <totalAmount>", each passed through the shared
                // amount formatter.
                String amountDisplay = usedAmt + " of " + totalAmount;
                TextView amountView = (TextView) periodView.findViewById(R.id.amount_view);
                ThemeManager.makeBodyBold(amountView);
                amountView.setText(amountDisplay);

                String status = reimbursementPeriod.getString("status");
                boolean enableUpload = false;
                // Upload is offered only for the statuses "uploading" and "pendingResubmission";
                // the same flag also enables edit and delete on this period's receipts below.
                if (status.equals("uploading") || status.equals("pendingResubmission")) {
                    enableUpload = true;
                }

                TextView uploadButton = (TextView) periodView.findViewById(R.id.uploadButton);
                if (enableUpload) {
                    uploadButton.setEnabled(true);
                    // The tag packs period id and available amount, separated by a comma. Example:
                    // "P7,25.00" splits into id "P7" and 25.0, which opens the upload form; "P7,0"
                    // gives 0, which shows the amount alert instead.
                    uploadButton.setTag(reimbursementPeriod.getString("id") + "," + reimbursementPeriod.getString("availableAmount"));
                    uploadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String tag = view.getTag().toString();
                            String[] tokens = tag.split(",");
                            String id = tokens[0];
                            float availableAmt = Float.parseFloat(tokens[1]);
                            if (availableAmt > 0) {
                                showUploadForm(id);
                            } else {
                                showAlert();
                            }
                        }
                    });
                } else {
                    uploadButton.setEnabled(false);
                }
                ThemeManager.makeLink(uploadButton);

                // Submit is governed only by the server's canSubmit flag, independent of the
                // upload status above.
                boolean canSubmit = reimbursementPeriod.getBoolean("canSubmit");
                TextView submitButton = (TextView) periodView.findViewById(R.id.submitButton);
                if (canSubmit) {
                    submitButton.setEnabled(true);
                    // The tag carries the period id that submitReceipt sends to the server.
                    submitButton.setTag(id);
                    submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitReceipt(v.getTag().toString());
                        }
                    });
                } else {
                    submitButton.setEnabled(false);
                }
                ThemeManager.makeLink(submitButton);

                View submitHelp = periodView.findViewById(R.id.receiptSubmitHelp);
                ThemeManager.setIcon((Icon) submitHelp, Theme.HELP_ICON);
                submitHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String helpText = activity.getResources().getString(R.string.reimbursement_submit_help);
                        UIHelper.displayContextHelp(activity, contentView, helpTextPosition, helpText);
                    }
                });
                // Returning false lets the touch continue, so the click still fires and uses the
                // position recorded here to place the help popup.
                submitHelp.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        helpTextPosition.set((int) event.getRawX(), (int) event.getRawY());
                        return false;
                    }
                });
                // Period rows, dividers and receipt rows are all direct children of one
                // LinearLayout, giving a flat list in which each period's receipts follow it.
                layoutView.addView(periodView);
                ThemeManager.addListDivider(activity, layoutView);

                JSONArray receipts = reimbursementPeriod.getJSONArray("receipts");
                int receiptCount = receipts.length();

                for (int i = 0; i < receiptCount; i++) {
                    View receiptView = inflater.inflate(R.layout.reimbursements_receipt_item, layoutView, false);
                    JSONObject receipt = receipts.getJSONObject(i);
                    // Final so the edit and delete listeners below can capture this receipt's id.
                    final String receiptID = receipt.getString("id");
                    receiptsMap.put(receiptID, receipt);

                    TextView programNameView = (TextView) receiptView.findViewById(R.id.program_name_view);
                    ThemeManager.makeBodyEmphasis(programNameView);
                    programNameView.setText(receipt.getString("programName"));

                    TextView amtView = (TextView) receiptView.findViewById(R.id.amt_view);
                    ThemeManager.makeBody(amtView);
                    amtView.setText(Utils.formatAmountAsString(receipt.getString("amount")));

                    TextView statusView = (TextView) receiptView.findViewById(R.id.status_view);
                    statusView.setText(receipt.getString("statusText"));
                    ThemeManager.makeBody(statusView);

                    TextView fileNameView = (TextView) receiptView.findViewById(R.id.filename_view);
                    ThemeManager.makeLink(fileNameView);
                    fileNameView.setText(receipt.getString("fileName"));
                    // The tag holds the receipt image URL, which the click handler passes to the
                    // receipt viewer.
                    fileNameView.setTag(receipt.getString("imageURL"));
                    fileNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = v.getTag().toString();
                            UIHelper.displayUploadedReceipt(activity, contentView, url);
                        }
                    });

                    TextView updatedDateView = (TextView) receiptView.findViewById(R.id.upload_date_view);
                    ThemeManager.makeBody(updatedDateView);
                    String updatedLbl = activity.getResources().getString(R.string.updated_lbl)+" ";
                    // Shows the localized "updated" label, a space, then the date converted to
                    // MM/dd/yy.
                    String updaredDate = updatedLbl+Utils.formatDateString(receipt.getString("updatedDate"), "yyyy-MM-dd", "MM/dd/yy");
                    updatedDateView.setText(updaredDate);

                    TextView editButton = (TextView) receiptView.findViewById(R.id.edit_receipt);
                    // The edit button's tag holds the parent period id, so editReceipt can find
                    // the period; the receipt id comes from the captured variable.
                    editButton.setTag(id);
                    if (enableUpload) {
                        editButton.setEnabled(true);
                        editButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editReceipt(v.getTag().toString(), receiptID);
                            }
                        });
                    } else {
                        editButton.setEnabled(false);
                    }
                    ThemeManager.makeLink(editButton);

                    TextView deleteButton = (TextView) receiptView.findViewById(R.id.delete_receipt);
                    // Delete follows the same upload-status flag as edit.
                    if (enableUpload) {
                        deleteButton.setEnabled(true);
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteReceipt(receiptID);
                            }
                        });
                    } else {
                        deleteButton.setEnabled(false);
                    }
                    ThemeManager.makeLink(deleteButton);

                    layoutView.addView(receiptView);
                    ThemeManager.addListDivider(activity, layoutView);
                }

            }

        } catch (JSONException e) {
            // Any JSON error ends rendering at that point and is only logged, so the list can be
            // partly drawn.
            e.printStackTrace();
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Info dialog shown when a period's available amount is zero or less, in place of the upload
     * form.
     */
    private void showAlert() {
        final MHCDialog dialog = new MHCDialog(activity, MHCDialog.DialogType.INFO_MESSAGE);
        String message = activity.getString(R.string.reimbursement_amount_alert);
        dialog.setMessage(message);
        dialog.setButtonLabel(activity.getResources().getString(R.string.ok));
        dialog.show();
    }

    /**
     * Looks up the period by id, then passes it, the plan's reimbursable programs and all periods
     * as JSON strings in the dialog's arguments, with the upload action.
     */
    private void showUploadForm(String id) {
        reimbursementPeriod = periods.get(id);
        Bundle args = new Bundle();
        args.putInt("action", ReimbursementsUploadReceipt.ACTION_UPLOAD);
        args.putString("reimbursementPeriod", reimbursementPeriod.toString());
        args.putString("reimbursablePrograms", reimbursablePrograms.toString());
        args.putString("allPeriods", allPeriods.toString());
        ReimbursementsUploadReceipt frag = new ReimbursementsUploadReceipt();
        frag.setArguments(args);
        frag.setFragmentActivity(activity);
        // Uses the activity's framework fragment manager, not a support fragment manager.
        frag.show(activity.getFragmentManager(), "dialog_frag");
    }

    /**
     * Same arguments as the upload form plus the cached receipt JSON, with the edit action; both
     * lookups go through maps filled by updateDisplay.
     */
    private void editReceipt(String id, String receiptID) {
        reimbursementPeriod = periods.get(id);
        Bundle args = new Bundle();
        args.putInt("action", ReimbursementsUploadReceipt.ACTION_EDIT);
        args.putString("reimbursementPeriod", reimbursementPeriod.toString());
        args.putString("reimbursablePrograms", reimbursablePrograms.toString());
        args.putString("allPeriods", allPeriods.toString());
        JSONObject receipt = receiptsMap.get(receiptID);
        args.putString("reimbursementReceipt", receipt.toString());

        ReimbursementsUploadReceipt frag = new ReimbursementsUploadReceipt();
        frag.setArguments(args);
        frag.setFragmentActivity(activity);
        frag.show(activity.getFragmentManager(), "dialog_frag");
    }

    /**
     * Asks for confirmation first; the delete task starts only from the accept button, after the
     * dialog is dismissed.
     */
    private void deleteReceipt(String receiptID) {
        final MHCDialog dialog = new MHCDialog(activity, MHCDialog.DialogType.CONFIRM);
        String message = activity.getResources().getString(R.string.delete_receipt_alert);
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                task = new DeleteReceiptTask(activity, receiptID);
                task.execute((Void) null);
            }
        };

        String title = activity.getResources().getString(R.string.confirm);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButtonLabel(activity.getResources().getString(R.string.accept));
        dialog.setNegativeButtonLabel(activity.getResources().getString(R.string.cancel));
        dialog.setPositiveListener(okListener);
        dialog.show();
    }

    /**
     * Starts the submit task at once, with no confirmation dialog.
     */
    private void submitReceipt(String id) {
        task = new SubmitPeriodTask(activity, id);
        task.execute((Void) null);
    }

    /**
     * Posts a receipt id to the deleteReimbursementReceipt API and reports whether the server
     * answered with status "success".
     */
    private class DeleteReceiptTask extends MHCAsyncTask {

        String receiptID;

        public DeleteReceiptTask(Context context, String receiptID) {
            super(context);
            this.receiptID = receiptID;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                // A non-success response is handed to the parent through setError for showError to
                // display later; any exception, including a missing status key, counts as failure.
                String url = Utils.getUrlForApi("deleteReimbursementReceipt/");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("id", receiptID));
                JSONObject response = Utils.getAPIResult(url, nameValuePairs);
                String status = response.getString("status");
                if (!status.equals("success")) {
                    tabbedParent.setError(response);
                } else {
                    // When present, extraData from a successful response is forwarded to the
                    // parent's setUnReportedPoints.
                    if (response.has("extraData")) {
                        tabbedParent.setUnReportedPoints(response.getJSONObject("extraData"));
                    }
                    success = true;
                }
            } catch (Exception e) {
                success = false;
                Log.e(TAG, e.toString());
            }
            return success;
        }

        /**
         * On failure the parent shows the stored error; on success the parent's sticky plan-year
         * flag is set and the available page is navigated to again, which redraws it.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                tabbedParent.showError();
                return;
            }
            tabbedParent.setStickyPlanYear(true);
            UIHelper.navigateLink(activity, "reimbursement/available", UIHelper.isTablet(activity), true);
        }
    }

    /**
     * Same flow as DeleteReceiptTask against the submitReimbursementPeriod API; its receiptID
     * field holds the period id taken from the submit button's tag.
     */
    private class SubmitPeriodTask extends MHCAsyncTask {
        String receiptID;

        public SubmitPeriodTask(Context context, String receiptID) {
            super(context);
            this.receiptID = receiptID;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                String url = Utils.getUrlForApi("submitReimbursementPeriod/");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("id", receiptID));
                // The request carries only the period id, under the "id" key.
                JSONObject response = Utils.getAPIResult(url, nameValuePairs);
                String status = response.getString("status");
                if (!status.equals("success")) {
                    tabbedParent.setError(response);
                } else {
                    if (response.has("extraData")) {
                        tabbedParent.setUnReportedPoints(response.getJSONObject("extraData"));
                    }
                    success = true;
                }
            } catch (Exception e) {
                success = false;
                Log.e(TAG, e.toString());
            }
            return success;
        }

        /**
         * Same outcome handling as the delete task: show the error, or set the sticky flag and
         * navigate back to the available page.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                tabbedParent.showError();
                return;
            }
            tabbedParent.setStickyPlanYear(true);
            UIHelper.navigateLink(activity, "reimbursement/available", UIHelper.isTablet(activity), true);
        }
    }


}
