/*
 * Lists the user's dependents with their invitation status and lets the user resend a sign-up
 * invitation to each. DependentsSettingTask is started each time the host activity is created and
 * fetches the list from getDependents. Its onPostExecute inflates one row per dependent, or a
 * no-items message when the list is empty. A row's send button copies its tag and the row's email
 * text into the dependentID and emailAddress fields, then starts SendRegistrationEmailTask, which
 * snapshots those two fields when constructed and posts them to sendInvitation.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.UserDependent;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsDependentsMenuFragment extends MhcFragment {
    private final static String TAG = "SettingsDepsMenuFrag";
    private View rootView;
    /**
     * Last clicked dependent, written by a row's click handler just before
     * SendRegistrationEmailTask is built.
     */
    String dependentID;
    String emailAddress;
    /**
     * Replaced by DependentsSettingTask in the background and read in its onPostExecute to build
     * the rows.
     */
    ArrayList<UserDependent> dependents = new ArrayList<UserDependent>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(this.getResources().getString(R.string.dependents));

        rootView = inflater.inflate(
                R.layout.settings_dependents_layout, container, false);

        // The instance is retained across configuration changes, but onActivityCreated still runs
        // for each new view, so the list is fetched again and drawn into the fresh layout.
        setRetainInstance(true);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        task = new DependentsSettingTask(context);
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem infoMenuItem = menu
                .findItem(R.id.action_infoContent);

        // The info action is hidden on this page.
        infoMenuItem.setVisible(false);
    }



    /**
     * Async task that handles resending an email
     */

    private class SendRegistrationEmailTask extends MHCAsyncTask {
        /**
         * Resolved at construction through the outer fragment's context and shown in the
         * confirmation after a successful send.
         */
        String message = SettingsDependentsMenuFragment.this.context.getResources().getString(R.string.invitation_sent);
        String taskDependentID = dependentID;
        String taskEmailAddress = emailAddress;

        public SendRegistrationEmailTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject jsonObject = null;

            try {
                List<NameValuePair> args = new ArrayList<NameValuePair>();

                // Both values are copied, when this task is created, from fields that the row's
                // click handler sets.
                NameValuePair param = new NameValuePair("dependentID", taskDependentID);
                args.add(param);

                param = new NameValuePair("emailAddress", taskEmailAddress);
                args.add(param);


                // A status other than "success" goes through setError and is reported by
                // onPostExecute; a thrown exception also returns false.
                String api = Utils.getUrlForApi("sendInvitation/");

                jsonObject = Utils.getAPIResult(api, args);

                String status = jsonObject.getString("status");
                if (!status.equals("success")) {
                    setError(jsonObject);
                    return false;
                }

                if (jsonObject.has("extraData")) {
                    JSONObject extraData = jsonObject.getJSONObject("extraData");

                    setUnReportedPoints(extraData);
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
            if (!success) {
                showError();
                return;
            }
            // On success the earned points are shown first, then a confirmation dialog titled with
            // invite_dependents.
            displayEarnedPoints();

            UIHelper.showMessageDialog(SettingsDependentsMenuFragment.this.context,
                    SettingsDependentsMenuFragment.this.context.getResources().getString(
                    R.string.invite_dependents), message);

            return;
        }
    }

    /**
     * Async task that handles dependents setting
     */
    private class DependentsSettingTask extends MHCAsyncTask {

        public DependentsSettingTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // The list is replaced before the request, so on failure it stays empty and
                // onPostExecute draws nothing.
                dependents = new ArrayList<UserDependent>();

                // set the pages that we will need

                pageIds = new String[]{ Constants.SETTINGS_DEPENDENTS };

                // make API and theme calls

                JSONObject jsonObject = Utils.makePageAPIAndThemeCalls("getDependents", null, Constants.SETTINGS_DEPENDENTS);

                String status = jsonObject.getString("status");
                if (!status.equals("success")) {
                    setError(jsonObject);
                    return false;
                }

                if (jsonObject.has("extraData")) {
                    JSONObject extraData = jsonObject.getJSONObject("extraData");
                    setUnReportedPoints(extraData);
                }


                jsonObject = jsonObject.getJSONObject("data");

                // infoURL and every dependent key read below are required; a missing one throws
                // and fails the whole list.
                infoURL = jsonObject.getString("infoURL");


                // Dependents
                JSONArray dependentsJson = jsonObject.getJSONArray("dependents");
                for (int i = 0; i < dependentsJson.length(); i++) {

                    JSONObject json = dependentsJson.getJSONObject(i);

                    UserDependent dep = new UserDependent();

                    dep.setDependentID(json.getString("dependentID"));
                    dep.setEmailAddress(json.getString("emailAddress"));
                    // Reorders the sent date from year-first to month-first; the time part is
                    // kept, on the 24-hour clock the server sends.
                    dep.setEmailSentDate(Utils.formatDateString(json.getString("emailSentDate"), "yyyy-MM-dd HH:mm:ss", "MM/dd/yyyy HH:mm:ss"));
                    dep.setName(json.getString("name"));
                    // signUpComplete later locks the row's email field and send button and picks
                    // the status text.
                    dep.setSignUpComplete(json.getBoolean("signUpComplete"));

                    dependents.add(dep);
                }


                // end Dependents JSON


            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);

            if (!ok) {
                showError();
                return;
            }
            // Nothing is drawn when the fragment is detached or the activity is finishing.
            if (getActivity() != null) {

                if (!getActivity().isFinishing()) {


                    loadTheme(Constants.SETTINGS_DEPENDENTS);


                    displayEarnedPoints();

                    LayoutInflater infalInflater = (LayoutInflater) SettingsDependentsMenuFragment.this.context

                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    LinearLayout dependentsLayout = (LinearLayout) rootView
                            .findViewById(R.id.dependents_layoutView);

                    // With no dependents, a single no-items block is added and the method returns,
                    // so the list-block styling after the loop is skipped.
                    if (dependents != null && dependents.size() == 0) {

                        View v = infalInflater.inflate(
                                R.layout.no_items_mesg_layout, null);

                        ThemeManager.styleNoItemsBlock(v, getResources().getString(R.string.no_dependents_text));
                        dependentsLayout.addView(v);
                        return;
                    }

                    // now add views for the dependents
                    for (UserDependent dep : dependents) {

                        // Rows are inflated against the container for its layout params but are
                        // added explicitly once their views are filled.
                        View item = infalInflater.inflate(
                                R.layout.settings_dependents_list_item,
                                dependentsLayout, false);

                        TextView nameView = (TextView) item.findViewById(R.id.dependent_nameView);
                        ThemeManager.makeHeading1(nameView);
                        nameView.setText(dep.getName());

                        TextView emailLbl = (TextView) item.findViewById(R.id.emailLblView);
                        ThemeManager.makeBodyBold(emailLbl);

                        final EditText email = (EditText) item.findViewById(R.id.dependent_emailView);
                        ThemeManager.styleField(email);
                        email.setText(dep.getEmailAddress());

                        TextView emailSentLbl = (TextView) item.findViewById(R.id.emailSentLblView);
                        ThemeManager.makeBodyBold(emailSentLbl);

                        TextView emailSent = (TextView) item.findViewById(R.id.dependent_emailSentView);
                        ThemeManager.makeBody(emailSent);
                        emailSent.setText(dep.getEmailSentDate());

                        TextView emailSentStatus = (TextView) item.findViewById(R.id.dependent_emailSentStatusView);
                        ThemeManager.makeBodyBold(emailSentStatus);
                        emailSentStatus.setText(dep.isSignUpComplete() ? "Registered" : "Not Registered");

                        TextView emailSentButton = (TextView) item.findViewById(R.id.dependent_sendEmailButton);

                        // For a dependent who has signed up, the email cannot be edited and the
                        // send button is disabled.
                        if (dep.isSignUpComplete()) {
                            // dep has been registered
                            email.setEnabled(false);
                            emailSentButton.setEnabled(false);
                        }

                        ThemeManager.makeLink(emailSentButton);
                        // The tag carries the dependent ID to the click handler.
                        emailSentButton.setTag(dep.getDependentID());


                        emailSentButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Both fields must be set before the task is constructed, because
                                // its field initialisers copy them at that point; a later click on
                                // another row cannot change a task already running.
                                dependentID = v.getTag().toString();

                                // use the email field of the same list item as the clicked button
                                emailAddress = email.getText().toString();

                                new SendRegistrationEmailTask(SettingsDependentsMenuFragment.this.context).execute((Void) null);
                            }
                        });

                        dependentsLayout.addView(item);

                        // A divider follows every row, including the last.
                        ThemeManager.addListDivider(getActivity(), dependentsLayout);


                    } // end adding dependent views

                    // The block is styled only after all rows have been added.
                    ThemeManager.styleListBlock(rootView.findViewById(R.id.dependents_layoutView));
                }
            }
        }
    }


}
