/*
 * Fetches the user's external accounts on a background task and then rebuilds the on-screen list
 * on the UI thread. The list has one tappable row per account whose link status is not "unlinked",
 * followed by a footer that opens the link-account screen. The task's doInBackground fills the
 * shared accountList field, and onPostExecute reads it afterwards to build the rows inside
 * rootView. Tapping an account row passes its account ID, user account ID and name as param1 to
 * param3 to the update screen, which reads those same keys.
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

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/***************************************
 * Shows a list of External Account menu sections (for HSA and Carrier Data)
 ***************************************/
public class SettingsHSAandCarrierMenuFragment extends MhcFragment {

    private static final String TAG = "SettingsHSAandCarrierMenuFragment";
    /**
     * Recreated on every task run and filled only with accounts whose link status is not
     * "unlinked"; written on the background thread and read in onPostExecute once that has
     * finished.
     */
    ArrayList<UserExternalAccount> accountList;
    /**
     * Set to true as soon as any account with link status "unlinked" is seen; it is never reset
     * within a run.
     */
    Boolean hasAccountsToLink = false;
    /**
     * Kept as a field because onPostExecute runs later and must find the list container inside
     * this view.
     */
    private View rootView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.add_edit_account));
        rootView = inflater.inflate(R.layout.settings_hsacarrier_layout, container,
                false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here rather than in onCreateView; onActivityCreated runs after onCreateView, so
        // rootView is already set when onPostExecute looks up the list container.
        new HSAandCarrierSettingTask(context).execute((Void) null);
    }

    /***************************************
     * Loads the external accounts and builds the account list
     ***************************************/

    private class HSAandCarrierSettingTask extends MHCAsyncTask {

        public HSAandCarrierSettingTask(Context c) {
            super(c);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // A fresh list on each run, so running the task again does not add duplicate
                // accounts.
                accountList = new ArrayList<UserExternalAccount>();
                // The page IDs passed with the getExternalAccounts call; onPostExecute later loads
                // the theme for the first one.
                pageIds = new String[]{Constants.SETTINGS_DEDUCTIBLES_AND_BALANCES, Constants.SETTINGS_DEDUCTIBLES_AND_BALANCES_UPDATE_ACC};
                JSONObject json = Utils.makeAPIAndMultipleThemeCalls("getExternalAccounts", null, pageIds);
                // Any status other than "success" goes to setError and returns false, so
                // onPostExecute takes the showError branch.
                if (json.getString("status").equals("success")) {

                    // extraData is optional; its absence does not fail the load.
                    if (json.has("extraData")) {
                        setUnReportedPoints(json.getJSONObject("extraData"));
                    }

                    JSONObject externalAccounts;
                    externalAccounts = json.getJSONObject("data");
                    // infoURL, name, accountID, linkStatus and linkErrorMessage are required:
                    // org.json getString throws when a key is missing, and the catch below turns
                    // that into a failed load.
                    infoURL = externalAccounts.getString("infoURL");

                    JSONArray arrayData = externalAccounts.getJSONArray("externalAccounts");
                    int acctLength = arrayData.length();
                    for (int i = 0; i < acctLength; i++) {

                        JSONObject j = arrayData.getJSONObject(i);
                        String linkStatus = j.getString("linkStatus");
                        UserExternalAccount ea = new UserExternalAccount();
                        ea.setId(j.getString("accountID"));
                        // userAccountID is optional and is only set when present.
                        if (j.has("userAccountID")) {
                            ea.setUserAccountID(j.getString("userAccountID"));
                        }
                        ea.setAccountName(j.getString("name"));
                        ea.setLinkStatus(linkStatus);
                        ea.setLinkErrorMessage(j.getString("linkErrorMessage"));
                        // For example, three accounts with statuses "linked", "error" and
                        // "unlinked" give a list of two rows; the third account only sets
                        // hasAccountsToLink.
                        if (!linkStatus.equals("unlinked")) {
                            accountList.add(ea);
                        } else {
                            hasAccountsToLink = true;
                        }
                    }

                } else {
                    setError(json);
                    return false;
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {

                // The task can finish after the user has left the screen; in that case no views
                // are touched.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                loadTheme(Constants.SETTINGS_DEDUCTIBLES_AND_BALANCES);

                displayEarnedPoints();

                LayoutInflater layoutInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                LinearLayout linearLayoutView = (LinearLayout) rootView
                        .findViewById(R.id.settings_hsacarrierLayoutView);
                ThemeManager.styleListBlock(linearLayoutView);

                // Cleared first so that a repeated load replaces the rows instead of appending to
                // them.
                linearLayoutView.removeAllViews();

                //one row per linked account
                for (UserExternalAccount accountItem : accountList) {
                    View view = layoutInflater.inflate(
                            R.layout.settings_hsacarrier_list_item, linearLayoutView, false);
                    UIHelper.addTouchFeedback(view);

                    // Only accounts in the "error" state get the alert icon. The icon's tag holds
                    // the error message, and the click handler reads that tag to show the message
                    // in a dialog.
                    if (accountItem.getLinkStatus().equals("error")) {
                        Icon alertIcon = (Icon) view.findViewById(R.id.settings_hsaAlertImageView);
                        ThemeManager.setIcon(alertIcon, Theme.ALERT_ICON);
                        alertIcon.setVisibility(View.VISIBLE);
                        alertIcon.setTag(accountItem.getLinkErrorMessage());
                        alertIcon.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                UIHelper.showMessageDialog(context, v.getTag().toString());
                            }
                        });
                    }
                    TextView accountTextView = (TextView) view
                            .findViewById(R.id.settings_hsaNameView);
                    ThemeManager.makeBodyBold(accountTextView);
                    accountTextView.setText(accountItem.getAccountName());
                    // Each row's listener captures that account's IDs and name, to be passed to
                    // the update screen.
                    view.setOnClickListener(new ButtonClickedListener(accountItem
                            .getId(), accountItem.getUserAccountID(),
                            accountItem.getAccountName()));
                    Icon linkImageView = (Icon) view
                            .findViewById(R.id.settings_hsaLinkImageView);
                    ThemeManager.setIcon(linkImageView, Theme.CHEVRON_ICON);
                    linearLayoutView.addView(view);
                    // A divider follows every row, including the last one, which separates the
                    // final account from the footer.
                    ThemeManager.addListDivider(getActivity(), linearLayoutView);
                }

                // The footer goes in after all account rows, so it is always last. With an empty
                // account list it is the only content shown.
                LinearLayout footerContainer = new LinearLayout(getActivity());
                footerContainer.setOrientation(LinearLayout.VERTICAL);
                View footerView = layoutInflater.inflate(
                        R.layout.settings_hsacarrier_list_item, linearLayoutView, false);
                TextView accountTextView = (TextView) footerView
                        .findViewById(R.id.settings_hsaNameView);
                ThemeManager.makeLink(accountTextView);
                accountTextView.setText(context.getResources().getString(
                        R.string.link_account));
                UIHelper.addTouchFeedback(footerView);
                footerView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View footerView) {
                        Bundle args = new Bundle();
                        // "LinkHSAandCarrierAccounts" selects the link-account screen. Unlike the
                        // account rows, the footer passes no account parameters.
                        args.putString("detail_type", "LinkHSAandCarrierAccounts");
                        UIHelper.startNewActivity(getActivity(), args, mTwoPane);
                    }
                });
                footerContainer.addView(footerView);

                TextView footerTextView = new TextView(context);
                ThemeManager.makeBody(footerTextView);
                String linkText = "Link an account here to automatically import member IDs, deductibles and balances " +
                        "(different data available for different accounts). Your username and password will be securely stored in our database.";
                footerTextView.setText(linkText);
                int padding = UIHelper.getPadding(getActivity());
                footerTextView.setPadding(padding, 0, padding, padding);
                footerContainer.addView(footerTextView);
                linearLayoutView.addView(footerContainer);

            } else {
                // Reached on a non-success status or on any exception in doInBackground.
                showError();
            }
        }
    }

    /**
     * Holds one account's IDs and name, so each row opens the update screen for its own account.
     */
    private class ButtonClickedListener implements View.OnClickListener {
        private String accountID, userAccountID, accountName;

        public ButtonClickedListener(String accountID, String userAccountID, String accountName) {
            this.accountID = accountID;
            this.userAccountID = userAccountID;
            this.accountName = accountName;
        }

        /***************************************
         *
         * Called when the Button is clicked
         ***************************************/
        public void onClick(View view) {
            // The keys param1 to param3 match the keys read in
            // SettingsHSAandCarrierUpdateAccount.onCreateView.
            Bundle args = new Bundle();
            args.putString("detail_type", "UpdateHSAandCarrierAccounts");
            args.putString("param1", accountID);
            args.putString("param2", userAccountID);
            args.putString("param3", accountName);
            UIHelper.startNewActivity(getActivity(), args, mTwoPane);
        }
    }
} // end of SettingsHSAandCarrierMenuFragment
