/*
 * Lets the user update the credentials of one linked external account or remove it. onCreateView
 * reads the account ID, user account ID and name from the arguments (param1 to param3), styles the
 * form and wires two links. Update copies the typed username and password; remove first asks for
 * confirmation. Both set the action field and then start UpdateAccountTask, which calls
 * linkAccount/ or deleteAccount/ depending on that field. On success the task shows a message and
 * navigates back to the HSACarrier section.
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
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*******************************************************
 * The SettingsHSAandCarrierUpdateAccount shows a view that display the various sections of
 * update account screen.
 *********************************************************/
public class SettingsHSAandCarrierUpdateAccount extends MhcFragment {

    private static final String TAG = "SettingsHSAandCarrierUpdateAccount";
    /**
     * Chooses the request in UpdateAccountTask and must be set before the task starts. Any value
     * other than "remove" is handled as an update.
     */
    private String action;
    /**
     * username and password are copied from the fields when the update link is tapped, so later
     * edits do not change a request already started.
     */
    private String username;
    private String password;
    /**
     * accountID is sent only by the update request; userAccountID only by the remove request.
     */
    private String accountID;
    private String userAccountID;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.setTitle(this.getResources().getString(R.string.modify_account));
        rootView = inflater.inflate(R.layout.settings_hsacarrier_update_account, container,
                false);
        loadTheme(Constants.SETTINGS_DEDUCTIBLES_AND_BALANCES_UPDATE_ACC);
        ThemeManager.styleListBlock(rootView.findViewById(R.id.listBlockView));
        ThemeManager.makeBody((TextView) rootView.findViewById(R.id.settings_usernameLblView));
        ThemeManager.makeBody((TextView) rootView.findViewById(R.id.settings_hsaAccountPasswordLblView));
        ThemeManager.styleField((EditText) rootView.findViewById(R.id.settings_usernameView));
        ThemeManager.styleField((EditText) rootView.findViewById(R.id.settings_hsaAccountPasswordView));
        ThemeManager.styleListDivider(rootView.findViewById(R.id.dividerView1));

        // Each parameter is optional. A missing parameter leaves its field null, and that null
        // value is then placed in the request unchanged.
        if (getArguments().containsKey("param1")) {
            accountID = getArguments().getString("param1");
        }
        if (getArguments().containsKey("param2")) {
            userAccountID = getArguments().getString("param2");
        }

        String accountName;
        // The account name is only displayed; it is not sent to the API.
        if (getArguments().containsKey("param3")) {
            accountName = getArguments().getString("param3");
            TextView nameTxtView = (TextView) rootView.findViewById(R.id.settings_hsaAccountNameView);
            ThemeManager.styleSectionTitleHd1(nameTxtView);
            nameTxtView.setText(accountName);
        }

        TextView labelview = (TextView) rootView.findViewById(R.id.settings_hsaRemoveAccountButton);
        ThemeManager.makeLink(labelview);

        labelview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is removed until the positive button is pressed; with cancel, no task
                // starts.
                final MHCDialog dialog = new MHCDialog(getActivity(), MHCDialog.DialogType.CONFIRM);
                dialog.setTitle(context.getResources().getString(R.string.remove_linked_account));
                dialog.setMessage(context.getResources().getString(R.string.confirm_remove_acc));
                dialog.setPositiveButtonLabel(context.getResources().getString(R.string.remove));
                dialog.setNegativeButtonLabel(context.getResources().getString(R.string.cancel));
                dialog.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Set before the task is created because doInBackground reads action to
                        // choose the remove branch.
                        action = "remove";
                        task = new UpdateAccountTask(context);
                        task.execute((Void) null);
                    }
                });
                dialog.show();
            }
        });

        TextView btntxtView = (TextView) rootView.findViewById(R.id.settings_hsaUpdateAccountButton);
        ThemeManager.makeLink(btntxtView);

        btntxtView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action = "update";
                TextView textView = (TextView) rootView.findViewById(R.id.settings_usernameView);
                username = textView.getText().toString();
                textView = (TextView) rootView.findViewById(R.id.settings_hsaAccountPasswordView);
                password = textView.getText().toString();
                task = new UpdateAccountTask(context);
                task.execute((Void) null);
            }
        });

        // Keeps this fragment instance, and with it the account IDs and the action, when the
        // activity is recreated.
        setRetainInstance(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hides the info item and shows the cancel item, whose view navigates back to the
        // HSACarrier section without sending anything.
        MenuItem item = menu.findItem(R.id.action_infoContent);
        item.setVisible(false);
        item = menu.findItem(R.id.action_cancel);
        TextView helpTxtView = ((TextView) item.getActionView());

        helpTxtView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
            }
        });
        item.setVisible(true);
    }

    private class UpdateAccountTask extends MHCAsyncTask {

        /**
         * Defaults to the "updated" text; only a successful remove replaces it, so the dialog
         * matches the action that was performed.
         */
        String message = context.getResources().getString(R.string.acc_updated);

        protected UpdateAccountTask(Context c) {
            super(c);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONObject json;
                // For example, action "remove" sends only userAccountID to deleteAccount/, while
                // "update" sends accountID, username and password to linkAccount/.
                if (action.equals("remove")) {
                    List<NameValuePair> args = new ArrayList<NameValuePair>();
                    args.add(new NameValuePair("userAccountID", userAccountID));
                    String url = Utils.getUrlForApi("deleteAccount/");
                    json = Utils.getAPIResult(url, args);
                    if (json.getString("status").equals("success")) {
                        message = context.getResources().getString(R.string.acc_removed);
                    } else {
                        setError(json);
                        return false;
                    }
                } else {
                    List<NameValuePair> args = new ArrayList<NameValuePair>();
                    args.add(new NameValuePair("accountID", accountID));
                    args.add(new NameValuePair("username", username));
                    args.add(new NameValuePair("password", password));
                    String url = Utils.getUrlForApi("linkAccount/");
                    json = Utils.getAPIResult(url, args);
                    // A non-success status is stored through setError, and the task returns false
                    // so that onPostExecute shows the error.
                    if (!json.getString("status").equals("success")) {
                        setError(json);
                        return false;
                    }
                }
            } catch (Exception e) {
                // Network or JSON failures are logged and reported as failure, and the message
                // stays at its default.
                Log.e(TAG, e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The dialog is shown before navigating, so the user sees the result while the screen
            // returns to the account list.
            if (success) {
                // Navigate back to the HSA and carrier accounts section
                UIHelper.showMessageDialog(getActivity(), message);
                UIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
            } else {
                showError();
            }
        }
    }
}
