/*
 * Shows a dialog that lets the user opt out of a topic. The caller sets the topic id and a
 * FragmentActivity before the dialog is shown. onCreateView wires four buttons and starts
 * FetchOptOutTopicDetails, which reads the opt-out text, whether a comment is required and whether
 * the user has already opted out. On success the dialog shows either the already-opted-out panel
 * or the opt-out form. Confirming validates the comment and runs SubmitTopicOptOut, which posts
 * the opt-out and swaps to the confirmation panel. Errors are kept in the errorCode and
 * errorMessage fields and shown through fragmentActivity, and the dialog dismisses itself on
 * pause.
 */
package com.obberex.mhc;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TopicOptOutDialogFragment extends DialogFragment {

    private static final String TAG = "TopicOptOutDialogFrag";

    /**
     * Each field keeps its default when the fetched data lacks the matching key.
     */
    String topicId = "";
    String optOutText = "";
    boolean optOutCommentRequired = false;
    boolean isOptOut = false;
    String dateOptedOut = "";
    /**
     * Filled from the server's notApplicableComments by the fetch, then overwritten with the
     * EditText text when confirm is clicked; that text is what gets submitted.
     */
    String comments = "";
    /**
     * Written by setError and by a failed fetch; showError reads them. An exception changes
     * neither field.
     */
    String errorMessage = "", errorCode = "";

    private View rootView;
    /**
     * Used as the context for the submit task and for every message and error dialog, so it must
     * be set before confirm is clicked or an error is shown.
     */
    FragmentActivity fragmentActivity;

    /**
     * Must be called before the view is created, because onCreateView starts the fetch that reads
     * topicId; otherwise the empty default is sent.
     */
    public void setTopic(String id) {
        topicId = id;
    }

    public void setFragmentActivity(FragmentActivity fa) {
        fragmentActivity = fa;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The default dialog title is removed; applyTheme passes the opt-out title to
        // ThemeManager.styleDialog instead.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootView = inflater.inflate(R.layout.topic_opt_out_layout, container);

        // The cancel, done and status buttons all simply dismiss the dialog.
        TextView cancelButton = (TextView)rootView.findViewById(R.id.optout_cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeForm();
            }
        });

        TextView confirmButton = (TextView)rootView.findViewById(R.id.optout_confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText commentsView = (EditText) rootView.findViewById(R.id.optout_commentsView);
                // The comment is read at click time. Example: when a comment is required and the
                // field holds "", a message dialog appears and nothing is sent; a single space
                // passes, because isEmpty checks only for length zero.
                comments = commentsView.getText().toString();
                if(optOutCommentRequired && comments.isEmpty()) {
                    UIHelper.showMessageDialog(fragmentActivity, getResources().getString(R.string.title_try_again), getResources().getString(R.string.comments_required));
                } else {
                    // The submit task runs with fragmentActivity as its context, while the fetch
                    // below uses getActivity().
                    SubmitTopicOptOut submitOptOut = new SubmitTopicOptOut(fragmentActivity);
                    submitOptOut.execute((Void) null);
                }
            }
        });

        TextView doneButton = (TextView)rootView.findViewById(R.id.optout_doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeForm();
            }
        });

        TextView statusButton = (TextView)rootView.findViewById(R.id.optedout_statusButton);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeForm();
            }
        });

        // The fetch starts on every creation of the view, before any panel is visible.
        FetchOptOutTopicDetails fetchOptOutData = new FetchOptOutTopicDetails(getActivity());
        fetchOptOutData.execute((Void)null);

        return rootView;
    }

    private void closeForm() {
        this.dismiss();
    }

    /**
     * Pausing dismisses the dialog, so leaving the screen closes it instead of keeping it for the
     * user's return.
     */
    @Override
    public void onPause() {
        super.onPause();
        closeForm();
    }

    /**
     * Called only after a successful fetch, once the OPT_OUT_TOPIC theme has been loaded.
     */
    private  void applyTheme() {

        ThemeManager.styleDialog(getDialog(), getResources().getString(R.string.opt_out));
        ThemeManager.makeLink((TextView)rootView.findViewById(R.id.optout_cancelButton));
        ThemeManager.makeLink((TextView)rootView.findViewById(R.id.optout_confirmButton));
        ThemeManager.makeLink((TextView)rootView.findViewById(R.id.optout_doneButton));
        ThemeManager.makeLink((TextView)rootView.findViewById(R.id.optedout_statusButton));

        ThemeManager.makeBody((TextView)rootView.findViewById(R.id.optedOutLabel));
        ThemeManager.makeBody((TextView)rootView.findViewById(R.id.confirmLabel));
        ThemeManager.makeBody((TextView)rootView.findViewById(R.id.optoutConfirmLabel));
    }

    /**
     * Missing keys fall back to "", and showError later displays both values.
     */
    private void setError(JSONObject result) {
        errorMessage = Utils.getErrorMessage(result, "");
        errorCode = Utils.parseJSON(result, "errorCode", "");
    }

    /**
     * Handle error here
     */
    private void showError() {
        UIHelper.showError(fragmentActivity, errorCode, errorMessage);
    }

    /**
     * Represents an asynchronous task used to provide the opt out with details
     */
    private class SubmitTopicOptOut extends MHCAsyncTask {
        public SubmitTopicOptOut(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // The trailing slash is part of the API path passed to getUrlForApi.
                String methodUrl = Utils.getUrlForApi("setUserTopicOptOut/");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("id", topicId));
                // The comment is sent even when it is empty and optional.
                nameValuePairs.add(new NameValuePair("notApplicableComments", comments));
                //Opt Out status is always true for an opt out action
                nameValuePairs.add(new NameValuePair("isOptOut", "true"));

                //Get API results as JSON and process them
                JSONObject result = Utils.getAPIResult(methodUrl, nameValuePairs);
                String status = result.getString("status");
                if (! status.equals("success")) {
                    // The error is stored so showError can report it in onPostExecute.
                    setError(result);
                    return false;
                }

                // Report earned items
                if (result.has("extraData"))
                    UIHelper.setUnReportedPoints(result.getJSONObject("extraData"));

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                //Display next panel to confirm opt out selection
                rootView.findViewById(R.id.optout_Layout).setVisibility(View.GONE);
                // On success the form panel is swapped for the confirmation panel inside the same
                // dialog.
                rootView.findViewById(R.id.confirm_optedoutLayout).setVisibility(View.VISIBLE);
            } else {
                showError();
            }
        }
    }

    /**
     * Represents an asynchronous task used to fetch the topic opt out
     */
    private class FetchOptOutTopicDetails extends MHCAsyncTask {

        public FetchOptOutTopicDetails(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("id", topicId));

                // One call fetches the topic details and loads the OPT_OUT_TOPIC page theme.
                JSONObject result = Utils.makePageAPIAndThemeCalls("getOptOutTopic", nameValuePairs, Constants.OPT_OUT_TOPIC);
                String status = result.getString("status");
                if (! status.equals("success")) {
                    // Only the message is set here; errorCode keeps whatever value it already had.
                    errorMessage = Utils.getErrorMessage(result, "");
                    return false;
                }
                // Report earned items
                if (result.has("extraData"))
                    UIHelper.setUnReportedPoints(result.getJSONObject("extraData"));

                // Every key is optional. Example: without optOutCommentRequired the field stays
                // false, so an empty comment is accepted on confirm.
                JSONObject data = result.getJSONObject("data");
                if (data.has("optOutText")) {
                    optOutText = data.getString("optOutText");
                }
                if (data.has("optOutCommentRequired")) {
                    optOutCommentRequired = data.getBoolean("optOutCommentRequired");
                }
                if (data.has("isOptOut")) {
                    isOptOut = data.getBoolean("isOptOut");
                }
                if (data.has("dateOptedOut")) {
                    dateOptedOut = data.getString("dateOptedOut");
                }
                if (data.has("notApplicableComments")) {
                    comments = data.getString("notApplicableComments");
                }

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // The theme must be loaded before applyTheme styles the dialog's views.
                ThemeManager.loadTheme(Constants.OPT_OUT_TOPIC);
                applyTheme();
                // A topic that is already opted out gets only the status panel; otherwise the form
                // is shown.
                if(isOptOut) {
                    // Display opted out message
                    rootView.findViewById(R.id.already_optedoutLayout).setVisibility(View.VISIBLE);
                } else {
                    //Initialize and display first panel with opt out details
                    rootView.findViewById(R.id.optout_Layout).setVisibility(View.VISIBLE);
                    TextView commentsView = (TextView) rootView.findViewById(R.id.optout_textView);
                    ThemeManager.makeBody(commentsView);
                    // optOutText is rendered as HTML, and ScrollingMovementMethod lets long text
                    // scroll inside the TextView.
                    commentsView.setText(Html.fromHtml(optOutText));
                    commentsView.setMovementMethod(new ScrollingMovementMethod());
                    // Only an optional comment field gets the field styling and the optional hint;
                    // a required field keeps its layout defaults.
                    if(!optOutCommentRequired) {
                        EditText commentsEditView = (EditText)rootView.findViewById(R.id.optout_commentsView);
                        ThemeManager.styleField(commentsEditView);
                        commentsEditView.setHint(getResources().getString(R.string.comments_optional_hint));
                    }
                }
            } else {
                showError();
                // When the fetch fails the error is shown and the dialog is closed, so the user
                // never sees an empty form.
                closeForm();
            }
        }
    }

}
