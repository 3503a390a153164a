/*
 * Drives the assessment screen in two stages: onCreateView reads the arguments and creates the
 * Questionnaire, then onActivityCreated fills data, either by parsing the passed JSON at once or
 * through FetchAssessmentTask. Both paths end in displayAssessment, which
 * AssessmentSubmissionDetailFragment overrides and redirects by changing the three fetch fields in
 * its constructor. Submitting goes from the action view's click to SubmitAssessmentTask, which
 * posts the Questionnaire's answers under assessmentID. submitDisabled links displayAssessment to
 * the options menu, so Submit appears only after invalidateOptionsMenu rebuilds the menu.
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
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one health assessment's questions and sends the answers. The questions come either as the
 * "param1" argument (the single assessment of AssessmentsTabbedFragment, with its past submissions
 * as "param2") or from the server for the assessment id in "user_item_id". Submit sends the
 * answers as a submission when every required question is answered; otherwise the answers are
 * saved so the assessment can be finished later.
 */
public class AssessmentMenuFragment extends MhcFragment {
    private static final String TAG = "AssessmentMenuFragment";

    /**
     * Used as the fetch id and the submit id. In AssessmentSubmissionDetailFragment it holds a
     * submission id, because fetchIDName renames the parameter it is sent under.
     */
    String assessmentID;
    /**
     * Raw JSON text; when present, no fetch is made.
     */
    String questionsArgument;
    String submissionsArgument;
    /**
     * Written either on the main thread in onActivityCreated or in FetchAssessmentTask's
     * background step, and read only afterwards by displayAssessment.
     */
    JSONObject data;

    // What FetchAssessmentTask asks for: an assessment's questions here, a submission's answers
    // in AssessmentSubmissionDetailFragment.
    String fetchAPI = "getAssessmentQuestions";
    /**
     * Parameter name under which assessmentID is sent by FetchAssessmentTask.
     */
    String fetchIDName = "assessmentID";
    /**
     * Becomes pageIds and the theme page of the fetch; subclasses replace it in their constructor.
     */
    String fetchPageID = Constants.WELLNESS_HEALTH_ASSESSMENT_DETAIL;

    View rootView;
    /**
     * Starts true and only displayAssessment clears it; nothing sets it back.
     */
    boolean submitDisabled = true;

    Questionnaire questionnaire;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.assessment));

        rootView = inflater.inflate(R.layout.questions_layout, container, false);

        rootView.findViewById(R.id.submittedLayout).setVisibility(View.GONE);

        // getArguments() must return a bundle, or this line throws; each key in it is optional.
        if (getArguments().containsKey("user_item_id"))
            assessmentID = getArguments().getString("user_item_id");
        if (getArguments().containsKey("param1"))
            questionsArgument = getArguments().getString("param1");
        if (getArguments().containsKey("param2"))
            submissionsArgument = getArguments().getString("param2");

        // Must exist before onActivityCreated, which may display questions straight away.
        questionnaire = new Questionnaire(getActivity(), Questionnaire.Type.ASSESSMENT);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Questions passed in were fetched, with theme page 25, by the assessments screen.
        if (questionsArgument != null) {
            try {
                // A parse failure reports a JSON error instead of falling back to a fetch.
                data = new JSONObject(questionsArgument);
                displayAssessment();
            } catch (JSONException ex) {
                Log.e(TAG, "Exception", ex);
                setJSONException();
                showError();
            }
            // Skips the server fetch, since the questions are already in hand.
            return;
        }

        // Stored in the inherited task field.
        this.task = new FetchAssessmentTask(context);
        this.task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_infoContent).setVisible(false);
        MenuItem itemSubmit = menu.findItem(R.id.action_submit);
        itemSubmit.setVisible(true);
        // The click is handled on the action view, a TextView, rather than in
        // onOptionsItemSelected.
        TextView tv = (TextView) itemSubmit.getActionView();
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish pending input before checking the required answers.
                questionnaire.processFinalInput();
                // Whether this is a submission or only a save is decided at the moment of the tap.
                task = new SubmitAssessmentTask(context, questionnaire.canBeSubmitted());
                task.execute((Void) null);
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This method only hides the item. onCreateOptionsMenu makes it visible, so once
        // submitDisabled is false and the menu is rebuilt, Submit stays shown.
        MenuItem item = menu.findItem(R.id.action_submit);
        // Submit stays hidden until questions are shown, and for external or unavailable
        // assessments, which have none.
        if (submitDisabled)
            item.setVisible(false);
    }

    /**
     * Shows the questions, then the past submissions when they were passed in.
     */
    void displayAssessment() throws JSONException {
        // Uses a fixed page id; the submission subclass overrides the whole method.
        loadTheme(Constants.WELLNESS_HEALTH_ASSESSMENT_DETAIL);
        displayEarnedPoints();

        // The id to submit under comes with the questions when no argument named it.
        if (assessmentID == null || assessmentID.isEmpty())
            assessmentID = Utils.parseJSON(data, "assessmentID", "");

        // A null result means there are no questions to answer, so Submit stays hidden.
        if (questionnaire.displayQuestions(data, rootView) != null) {
            submitDisabled = false;
        }
        // Rebuilds the menu so onPrepareOptionsMenu sees the new submitDisabled value.
        getActivity().invalidateOptionsMenu();

        if (submissionsArgument != null) {
            // A JSONException here reaches the caller's error handling after the questions have
            // already been drawn.
            displaySubmissions(new JSONArray(submissionsArgument));
        }
    }

    /**
     * Lists the past submissions below the questions; a row opens the submission.
     */
    private void displaySubmissions(JSONArray submissions) throws JSONException {
        // With no submissions, not even the History header is added.
        if (submissions.length() == 0) return;

        LinearLayout section = (LinearLayout) rootView.findViewById(R.id.assessment_layoutView);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView header = new TextView(context);
        ThemeManager.styleSectionTitleHd1(header);
        header.setText(getResources().getString(R.string.history));
        section.addView(header);

        for (int i = 0; i < submissions.length(); i++) {
            JSONObject submission = submissions.getJSONObject(i);
            // Inflated against the section for its layout params but attached only after it is
            // filled.
            View rowView = inflater.inflate(R.layout.assessment_available_item_layout, section, false);

            ThemeManager.setIcon((Icon) rowView.findViewById(R.id.chevron_iconView), Theme.CHEVRON_ICON);
            TextView tv = (TextView) rowView.findViewById(R.id.row1View);
            ThemeManager.makeHeading3(tv);
            tv.setText(submission.getString("name"));
            tv = (TextView) rowView.findViewById(R.id.row2LblView);
            ThemeManager.makeBody(tv);
            tv.setText(getResources().getString(R.string.submitted));
            tv = (TextView) rowView.findViewById(R.id.row2View);
            ThemeManager.makeBody(tv);
            // Converts the server's year-month-day form into month/day/year for display.
            tv.setText(Utils.formatDateString(submission.getString("dateSubmitted"), "yyyy-MM-dd", "MM/dd/yyyy"));

            // The listener reads the id back from the tag, so every row shares the same code.
            rowView.setTag(submission.getString("assessmentSubmissionID"));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle arguments = new Bundle();
                    arguments.putString("detail_type", "AssessmentSubmission");
                    arguments.putString("user_item_id", v.getTag().toString());
                    UIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
                }
            });
            ThemeManager.applyListBlockPadding(rowView);
            UIHelper.addTouchFeedback(rowView);

            section.addView(rowView);
            // A divider follows every row, including the last.
            ThemeManager.addListDivider(context, section);
        }
    }

    /**
     * Sends the new answers. submitResults is "1" when every required question is answered, which
     * makes them a submission, and "0" otherwise, which only saves them.
     */
    private class SubmitAssessmentTask extends MHCAsyncTask {

        boolean complete;

        public SubmitAssessmentTask(Context context, boolean complete) {
            super(context);
            this.complete = complete;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Built from the base API URL plus the method path.
                String methodUrl = Utils.getUrlForApi("provideQuestionnaireAnswers/");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("assessmentID", assessmentID));
                // Takes the answers after processFinalInput has committed any pending input.
                nameValuePairs.add(new NameValuePair("questionnaireAnswers", questionnaire.getAnswers()));
                nameValuePairs.add(new NameValuePair("submitResults", complete ? "1" : "0"));

                JSONObject result = Utils.getAPIResult(methodUrl, nameValuePairs);
                // A response without "status" throws and is treated as an API exception by the
                // catch below.
                if (!result.getString("status").equals("success")) {
                    setError(result);
                    return false;
                }
                // Points earned by this call are recorded for displayEarnedPoints below.
                if (result.has("extraData"))
                    setUnReportedPoints(result.getJSONObject("extraData"));

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                setAPIException();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs the base class's completion handling before this method branches.
            super.onPostExecute(success);
            if (!success) {
                showError();
                return;
            }
            // Nothing is shown if the screen was closed while the request ran.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            displayEarnedPoints();

            final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
            dialog.setTitle(title);
            if (complete) {
                // OK goes back to the assessments, where the new submission is listed.
                dialog.setMessage("Thank you. Your assessment has been submitted.");
                dialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Leaves this screen only after the user confirms the dialog.
                        UIHelper.navigateLink(getActivity(), "MyAssessment", mTwoPane);
                    }
                });
            } else {
                // No listener is set, so OK only closes the dialog and the user stays on the
                // answers.
                dialog.setMessage("Your answers have been saved. Answer every required question to submit the assessment.");
            }
            dialog.setButtonLabel(context.getResources().getString(R.string.ok));
            dialog.show();
        }
    }

    /**
     * Fetches what fetchAPI gives for the id named by "user_item_id", then shows it.
     */
    private class FetchAssessmentTask extends MHCAsyncTask {

        public FetchAssessmentTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The parameter name varies by subclass, but the value is always assessmentID.
                nameValuePairs.add(new NameValuePair(fetchIDName, assessmentID));

                // Set before the call so the base task knows which theme page the request covers.
                pageIds = new String[]{fetchPageID};
                JSONObject result = Utils.makePageAPIAndThemeCalls(fetchAPI, nameValuePairs, fetchPageID);
                if (!result.getString("status").equals("success")) {
                    setError(result);
                    return false;
                }
                if (result.has("extraData"))
                    setUnReportedPoints(result.getJSONObject("extraData"));

                // Only assigned on success; onPostExecute reads it on the main thread.
                data = result.getJSONObject("data");

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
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
            // The fragment may have been detached while the request ran.
            if (getActivity() == null || getActivity().isFinishing())
                return;
            try {
                // Dispatches to the subclass override when one exists.
                displayAssessment();
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                setJSONException();
                showError();
            }
        }
    }
}
