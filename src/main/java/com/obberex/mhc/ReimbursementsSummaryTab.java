/*
 * Shows the reimbursement summary tab for one plan year: a circular chart of the amount earned
 * against the total, the remaining amount, and a link to upload a receipt. getContent inflates and
 * styles the view and registers with the parent fragment's plan-year spinner. The spinner then
 * calls updateDisplay, which finds the matching plan year in the shared data and keeps its summary
 * and its available and history lists in fields. Those fields feed selectPeriod, which lists the
 * available periods in a popup. They also feed showUploadForm, which opens the upload dialog for
 * the chosen period, so updateDisplay must run before either.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.CircularProgressBar;
import com.obberex.mhc.widgets.Icon;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReimbursementsSummaryTab implements ReimbursementsTabbedFragment.PlanYearSelected{
    public static String TAG = "ReimbursementsSummaryTab";

    /**
     * Set once in the constructor from the parent fragment, so the parent must already be attached
     * to an activity when this tab is built.
     */
    FragmentActivity activity;
    View contentView;
    JSONObject data;

    boolean mTwoPane=false;

    /**
     * Available period objects keyed by their id, filled while the popup rows are built so a row
     * click can hand the full object to showUploadForm.
     */
    HashMap<String, JSONObject> periods = new HashMap<>();
    PopupWindow periodPopup;
    boolean isEligible=false;
    String ineligibilityMessage;
    /**
     * Set by updateDisplay for the chosen plan year and not reset between calls, so a call that
     * matches no plan year leaves the previous values in place.
     */
    JSONArray historyList, availableList;
    JSONObject summary;
    Spinner plansSpinner;

    ReimbursementsTabbedFragment tabbedParent;

    public ReimbursementsSummaryTab(ReimbursementsTabbedFragment tabbedParent, boolean mTwoPane){
        this.tabbedParent = tabbedParent;
        this.activity = tabbedParent.getActivity();
        this.mTwoPane = mTwoPane;
    }

    /**
     * The returned view is not yet attached; the parent adds it to its tab area.
     */
    public View getContent(JSONObject data){

        this.data = data;

        LayoutInflater layoutInflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.reimbursements_summary_layout, null);
        ThemeManager.makeContentBlock(contentView.findViewById(R.id.contentBlockView));
        ThemeManager.makeContentBlock(contentView.findViewById(R.id.summaryContentBlockLayout));

        ThemeManager.makeBodyBold((TextView) contentView.findViewById(R.id.planYearsLblView));
        View dropdown = contentView.findViewById(R.id.spinnerView);
        ThemeManager.styleSpinner(dropdown);
        plansSpinner = (Spinner) contentView.findViewById(R.id.spinner);
        // Registering under SUMMARY_TAB makes spinner selections reach this object's updateDisplay
        // while the summary tab is the selected one.
        tabbedParent.initSpinner(plansSpinner, this, ReimbursementsTabbedFragment.SUMMARY_TAB);

        View uploadReceiptHelp = contentView.findViewById(R.id.helpIconView);
        ThemeManager.setIcon((Icon) uploadReceiptHelp, Theme.HELP_ICON);

        uploadReceiptHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                String helpText = activity.getResources().getString(R.string.reimbursement_upload_help);
                UIHelper.displayContextHelp(activity, contentView, uploadReceiptHelp, helpText);
            }
        });

        // The stored index and plan year are static in the parent, so they carry over between
        // tabs. At index 0 the display is filled directly here. For other indexes the refresh is
        // left to the spinner listener set up in initSpinner, which calls updateDisplay with the
        // plan year it looks up.
        if(ReimbursementsTabbedFragment.selectedIndex == 0) {
            plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
            this.updateDisplay(ReimbursementsTabbedFragment.selectedPlanYearId);
        } else
            plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);

        return contentView;
    }


    /**
     * planYearId "0" means no plan year was picked, and the first plan year flagged priority is
     * used instead. A null id, or data not loaded yet, leaves the view unchanged.
     */
    public void updateDisplay(String planYearId){
        if(data == null)
            return;

        try {
            if(planYearId != null) {
                if (data.has("planYears")) {
                    JSONArray planYears = data.getJSONArray("planYears");
                    String defaultPlanYearId = planYearId;

                    for (int i = 0; i < planYears.length(); i++) {
                        JSONObject planYear = planYears.getJSONObject(i);
                        String id = planYear.getString("planYearId");
                        boolean priority = false;
                        if (planYear.has("priority"))
                            priority = planYear.getBoolean("priority");
                        // Once replaced by a real id, defaultPlanYearId is no longer "0", so later
                        // priority entries cannot change the choice. The id check below runs in
                        // the same pass, so the priority entry itself is matched.
                        if (defaultPlanYearId.equals("0") && priority)
                            defaultPlanYearId = id;

                        if (id.equals(defaultPlanYearId)) {
                            summary = planYear.getJSONObject("reimbursementPlanSummary");
                            isEligible = summary.getBoolean("eligible");
                            ineligibilityMessage = summary.getString("ineligibilityMessage");
                            availableList = planYear.getJSONArray("reimbursementsAvailable");
                            historyList = planYear.getJSONArray("reimbursementsHistory");
                        }
                    }
                }

                // An ineligible plan year hides the summary and disables the Available and History
                // tabs, then returns before the chart and link are touched.
                if (!isEligible) {
                    WebView ineligibleMsg = ((WebView) contentView.findViewById(R.id.ineligible_mesgView));
                    WebView webView = UIHelper.loadWebView(activity, ineligibleMsg, ineligibilityMessage);
                    webView.setVisibility(View.VISIBLE);

                    contentView.findViewById(R.id.summary_layout).setVisibility(View.GONE);
                    tabbedParent.enableTab(ReimbursementsTabbedFragment.AVAILABLE_TAB, false);
                    tabbedParent.enableTab(ReimbursementsTabbedFragment.HISTORY_TAB, false);
                    return;
                } else {
                    WebView ineligibleMsg = ((WebView) contentView.findViewById(R.id.ineligible_mesgView));
                    ineligibleMsg.setVisibility(View.GONE);

                    contentView.findViewById(R.id.summary_layout).setVisibility(View.VISIBLE);
                    tabbedParent.enableTab(ReimbursementsTabbedFragment.AVAILABLE_TAB, true);
                    tabbedParent.enableTab(ReimbursementsTabbedFragment.HISTORY_TAB, true);
                }

                float experienceAmount = 0, remainingAmount = 0, totalAmount = 0;
                String experiencePts = "", remainingPts = "";
                String experiencedPtsText = "0";
                String totalPtsText = "0";

                if (summary != null) {
                    if (summary.has("earnedAmount"))
                        experiencedPtsText = summary.getString("earnedAmount");
                    if (summary.has("totalAmount"))
                        totalPtsText = summary.getString("totalAmount");

                    // Amounts arrive as strings and default to "0" when absent. For example,
                    // earnedAmount "40" and totalAmount "100" give experienceAmount 40 and
                    // remainingAmount 60.
                    experienceAmount = Float.valueOf(experiencedPtsText);
                    experiencePts = Utils.formatAmountAsString("" + experienceAmount);

                    totalAmount = Float.valueOf(totalPtsText);
                    remainingAmount = totalAmount - experienceAmount;
                    remainingPts = Utils.formatAmountAsString("" + remainingAmount);
                }

                // size the circular progress chart to the usable width
                int deviceWidth = UIHelper.getDeviceWidth(this.activity) - MhcUser.getInstance().theme.getCbBoundaryWidth();
                // For example, a width of 1080 with a boundary of 40 gives a 1040-pixel chart, or
                // 346 in two-pane mode.
                int chartViewSize = deviceWidth;

                if (mTwoPane) {
                    chartViewSize = deviceWidth / 3;
                }

                CircularProgressBar circularProgressBar = (CircularProgressBar) contentView.findViewById(R.id.progressChart);
                ThemeManager.styleCircularChart(circularProgressBar, Theme.REIMBURSEMENT_CIRCLE_CHART);
                circularProgressBar.setSize(chartViewSize);
                // The zero check avoids dividing by zero when both amounts are 0. Otherwise the
                // percentage is truncated: with 40 earned and 60 remaining, progress is (int)(100
                // * 40 / 100) = 40.
                if ((experienceAmount == 0 && remainingAmount == 0))
                    circularProgressBar.setProgress(0);
                else
                    circularProgressBar.setProgress((int) (100 * experienceAmount / (experienceAmount + remainingAmount)));

                TextView chartCenterLabel = (TextView) contentView.findViewById(R.id.chart_centerLabel);
                ThemeManager.makeHighlightNumber(chartCenterLabel);
                chartCenterLabel.setText(experiencePts);

                TextView remainingPtsView = (TextView) contentView.findViewById(R.id.reimbursementsSumm_remainingView);
                ThemeManager.makeFiguresLabel(remainingPtsView);
                remainingPtsView.setText(remainingPts + " Remaining");
                remainingPtsView.setVisibility(View.VISIBLE);

                TextView uploadReceiptView = contentView.findViewById(R.id.reimbursementsSumm_uploadReceiptView);

                // The upload link is active only when at least one period is available. The
                // selected state drives its look, and clearing the listener stops taps on an empty
                // list.
                if(availableList.length() > 0){
                    uploadReceiptView.setSelected(true);
                    uploadReceiptView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectPeriod();
                        }
                    });
                }
                else {
                    uploadReceiptView.setSelected(false);
                    uploadReceiptView.setOnClickListener(null);
                }
                ThemeManager.makeLink(uploadReceiptView);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Builds a new popup and rebuilds all rows on every tap of the upload link. It depends on
     * availableList having been filled by updateDisplay.
     */
    @SuppressLint("InflateParams")
    private void selectPeriod(){


        this.periodPopup = new PopupWindow(this.activity);
        LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.generic_linear_layout, null); // inflating popup layout
        ThemeManager.styleBlockNoPadding(popUpView, Theme.POP_UP);
        LinearLayout mainLayout = (LinearLayout) popUpView.findViewById(R.id.generic_linearLayoutView);
        mainLayout.setPadding(0,0,0,0);

        TextView titleView = new TextView(this.activity);
        ThemeManager.styleSectionTitleHd1(titleView);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(this.activity.getResources().getString(R.string.select_period));
        mainLayout.addView(titleView);

        int width = UIHelper.getDeviceWidth(this.activity);
        int height = UIHelper.getDeviceHeight(this.activity);
        int w,h;

        // Using the shorter and longer screen sides keeps the popup the same size in either
        // orientation. For example, 1080x1920 gives a width of 756 and a height of 960.
        w = Math.min(width, height);
        h = Math.max(width, height);

        int mw = (int)(0.7d * (double) w);
        int mh = (int)(0.5d * (double) h);


        try {
            TextView textview;
            JSONObject jobject;
            for(int i=0; i < availableList.length(); i++){
                jobject = availableList.getJSONObject(i);
                String id = jobject.getString("id");
                periods.put(id, jobject);
                textview = (TextView)inflater.inflate(R.layout.generic_textview_layout, mainLayout, false);
                ThemeManager.makeBody(textview);
                String start = jobject.getString("periodStartDate");
                String end = jobject.getString("periodEndDate");
                // Period dates arrive as yyyy-MM-dd and are shown as MM/dd/yy, joined with a
                // hyphen.
                start = Utils.formatDateString(start, "yyyy-MM-dd", "MM/dd/yy");
                end = Utils.formatDateString(end, "yyyy-MM-dd", "MM/dd/yy");
                textview.setText(start + "-" + end);
                // The row tag packs the available amount, status and period id as comma-separated
                // text. The click handler splits it back by position, so the order here must match
                // the indexes read there.
                textview.setTag(""+jobject.getString("availableAmount") + "," + jobject.getString("status") + "," + id);
                textview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = v.getTag().toString();
                        String[] parts = tag.split(",");
                        float availAmount = Float.parseFloat(parts[0]);
                        String status = parts[1];
                        String periodId = parts[2];
                        // Only periods with status "uploading" or "pendingResubmission" and a
                        // positive available amount open the upload form. A zero amount gets the
                        // amount alert, and any other status gets the pending-review alert.
                        if(status.equals("uploading") || status.equals("pendingResubmission")) {
                            if(availAmount > 0) {
                                // The popup is dismissed only when the form opens; after an alert
                                // it stays open so another period can be picked.
                                periodPopup.dismiss();
                                showUploadForm(periodId);
                            }
                            else {
                                showAlert(activity.getString(R.string.reimbursement_amount_alert));
                            }
                        }
                        else {
                            showAlert(activity.getString(R.string.reimbursement_pending_review_alert));
                        }
                    }
                });
                mainLayout.addView(textview);
                ThemeManager.addListDivider(this.activity, mainLayout);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(ReimbursementsSummaryTab.TAG, "Exception: " + e.getMessage());
        }


        // Rows that were added before a JSON error are still shown, because the popup is displayed
        // after the catch.
        this.periodPopup.setContentView(popUpView);
        this.periodPopup.setOutsideTouchable(true);
        this.periodPopup.setFocusable(true);
        this.periodPopup.setHeight(mh);
        this.periodPopup.setWidth(mw);
        this.periodPopup.showAtLocation(this.contentView, Gravity.CENTER, 0,0);
    }

    /**
     * Passes the data to ReimbursementsUploadReceipt as JSON strings in its arguments bundle. The
     * programs list comes from the current plan year's summary, and the period comes from the map
     * filled in selectPeriod.
     */
    private void showUploadForm(String periodId) {
        try {
            JSONArray programs = summary.getJSONArray("reimbursablePrograms");
            JSONObject selectedPeriod = periods.get(periodId);

            Bundle bundle = new Bundle();
            bundle.putInt("action", ReimbursementsUploadReceipt.ACTION_UPLOAD);
            bundle.putString("reimbursementPeriod", selectedPeriod.toString());
            bundle.putString("reimbursablePrograms", programs.toString());

            // allPeriods holds the history periods first, then the available ones, in their
            // original order within each list.
            JSONArray allPeriods = new JSONArray();
            int i;
            for(i=0; i < historyList.length(); i++){
                allPeriods.put(historyList.get(i));
            }
            for(i=0; i < availableList.length(); i++){
                allPeriods.put(availableList.get(i));
            }

            bundle.putString("allPeriods", allPeriods.toString());

            ReimbursementsUploadReceipt progressFeedbackDialog = new ReimbursementsUploadReceipt();
            progressFeedbackDialog.setArguments(bundle);
            progressFeedbackDialog.setFragmentActivity(this.activity);
            progressFeedbackDialog.show(this.activity.getFragmentManager(), "dialog_frag");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(ReimbursementsSummaryTab.TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Shows an information dialog with a single OK button.
     */
    private void showAlert(String message){
        MHCDialog alert = new MHCDialog(this.activity, MHCDialog.DialogType.INFO_MESSAGE);
        alert.setMessage(message);
        String buttonLabel = this.activity.getResources().getString(R.string.ok);
        alert.setButtonLabel(buttonLabel);
        alert.show();
    }

}
