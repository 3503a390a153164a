/*
 * Fetches one survey's questions and submits the user's answers. onActivityCreated runs
 * FetchSurveyTask, which loads the questions together with the survey page theme. On success it
 * either shows a message and hides the submit action, when the survey is unavailable or already
 * completed, or has the Questionnaire render the questions into rootView and return them as a
 * Question list. The submit action in the options menu flushes pending input and checks that every
 * required question is answered. It then runs SubmitQuestionnaireTask, which posts the answers
 * and, on success, shows a dialog leading to the Home screen. questionList, submitDisabled, data
 * and the questionnaire are the state shared between the tasks and the menu callbacks.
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
import com.obberex.mhc.data.Question;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Survey extends MhcFragment {
    private static final String TAG = "Survey";

    /**
     * Set from the "user_item_id" argument; it stays null when that key is absent and is sent to
     * both APIs as it is.
     */
    String surveyID;
    JSONObject data;

    /**
     * Stays empty until questions are displayed; while it is empty, a submit click only shows the
     * answers-required dialog.
     */
    ArrayList<Question> questionList = new ArrayList<Question>();
    private View rootView;
    /**
     * Set when the fetch finds the survey unavailable or completed; onPrepareOptionsMenu reads it
     * to hide the submit action.
     */
    boolean submitDisabled = false;

    Questionnaire questionnaire;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.survey));

        rootView = inflater.inflate(R.layout.questions_layout, container, false);

        // The submitted panel starts hidden; nothing shown in this class makes it visible again.
        rootView.findViewById(R.id.submittedLayout).setVisibility(View.GONE);

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        if(getArguments().containsKey("user_item_id"))
            surveyID = getArguments().getString("user_item_id");

        // One Questionnaire serves rendering, progress, input flushing and answer collection, so
        // the answers entered stay in it until submit.
        questionnaire = new Questionnaire(getActivity(), Questionnaire.Type.SURVEY);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get all the various APIs and themes that we need. Display error if any fail
        this.task = new FetchSurveyTask(context);
        this.task.execute((Void)null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The info action is always hidden and submit is shown here; onPrepareOptionsMenu can hide
        // submit again afterwards.
        MenuItem itemInfo = menu.findItem(R.id.action_infoContent);
        itemInfo.setVisible(false);
        MenuItem itemSubmit = menu.findItem(R.id.action_submit);
        itemSubmit.setVisible(true);
        // The submit item uses a TextView action view, so the click listener is set on that view
        // rather than handled through onOptionsItemSelected.
        TextView tv = (TextView)itemSubmit.getActionView();
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This runs before the counts so that they see the questionnaire's latest input.
                questionnaire.processFinalInput();
                // Only required questions count. Example: 3 required questions with 2 of them
                // answered gives 3 != 2, so the dialog is shown and nothing is sent; unanswered
                // optional questions never block submission.
                if (questionList.isEmpty() || getCountRequired() != getCountAnsweredRequired()) {
                    showSubmitDialog();
                } else {
                    // Each valid click starts a new submit task in the shared task field.
                    task = new SubmitQuestionnaireTask(context);
                    task.execute((Void)null);
                }
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_submit);
        // This can only hide the action; the fetch task calls invalidateOptionsMenu so this runs
        // again after submitDisabled is set.
        if (submitDisabled)
            item.setVisible(false);
    }

    private void showSubmitDialog() {
        MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
        dialog.setTitle(getResources().getString(R.string.submit_survey));
        dialog.setMessage(getResources().getString(R.string.survey_ans_reqd));
        dialog.setNegativeButtonLabel(getResources().getString(R.string.close));
        dialog.show();
    }

    /**
     * Counts questions that are both required and answered; it is compared with getCountRequired.
     */
    private int getCountAnsweredRequired () {
        int count = 0;
        for (Question q : questionList) {
            if (q.isAnswered() && q.isRequired())
                count++;
        }
        return count;
    }

    private int getCountRequired () {
        int count = 0;
        for (Question q : questionList) {
            if (q.isRequired())
                count++;
        }
        return count;
    }

    private class SubmitQuestionnaireTask extends MHCAsyncTask {

        public SubmitQuestionnaireTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String methodUrl = Utils.getUrlForApi("provideQuestionnaireAnswers/");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("surveyID", surveyID));
                nameValuePairs.add(new NameValuePair("questionnaireAnswers", questionnaire.getAnswers()));
                // Sends the fixed flag "1" together with the answers serialized by the
                // questionnaire.
                nameValuePairs.add(new NameValuePair("submitResults", "1"));

                //Get API results as JSON and process them
                JSONObject result = Utils.getAPIResult(methodUrl, nameValuePairs);
                String status = result.getString("status");
                if(!status.equals("success")) {
                    setError(result);
                    return false;
                }
                if(result.has("extraData"))
                    setUnReportedPoints(result.getJSONObject("extraData"));

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                // Records an API exception so that showError has something to report when the
                // request itself throws.
                setAPIException();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                displayEarnedPoints();

                String submitMessage = context.getResources().getString(R.string.survey_submitted);
                final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
                dialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Home is reached only when the dialog's button is clicked, and the dialog
                        // is dismissed first.
                        UIHelper.navigateLink(getActivity(), "Home", mTwoPane);
                    }
                });
                // The dialog reuses the fragment's inherited title field.
                dialog.setTitle(title);
                dialog.setMessage(submitMessage);
                dialog.setButtonLabel(context.getResources().getString(R.string.ok));
                dialog.show();

            } else {
                showError();
            }
        }
    }

    /**
     * Represents an asynchronous task used to fetch the survey questions
     */
    private class FetchSurveyTask extends MHCAsyncTask {

        /**
         * These three fields carry non-error outcomes from doInBackground to onPostExecute, which
         * runs on the UI thread.
         */
        boolean notAvailable = false;
        boolean completed = false;
        String message = "";

        public FetchSurveyTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("surveyID", surveyID));

                // One call fetches the questions and loads the SURVEY page theme.
                JSONObject result = Utils.makePageAPIAndThemeCalls("getSurveyQuestions", nameValuePairs, Constants.SURVEY);
                String status = result.getString("status");
                if (! status.equals("success")) {
                    // An "invalidParameter" error is treated as a survey that is no longer
                    // available and returns true, so the user sees a message instead of an error
                    // dialog. A response without an errorCode throws here and ends in failure.
                    if(result.getString("errorCode").equals("invalidParameter")) {
                        notAvailable = true;
                        return true;
                    }
                    else if(result.getString("errorCode").equals("alreadyCompleted")) {
                        // For "alreadyCompleted" the server's errorMessage becomes the text shown
                        // in place of the questions.
                        completed = true;
                        message = result.getString("errorMessage");
                        return true;
                    }
                    else {
                        // Any other error code is stored for showError.
                        setError(result);
                        return false;
                    }
                }
                if (result.has("extraData"))
                    setUnReportedPoints(result.getJSONObject("extraData"));

                // data is filled only on the success path, so the rendering branch is the only
                // place that reads it.
                data = result.getJSONObject("data");

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                setAPIException();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // The theme is loaded and the progress bar and list block are styled for every
                    // successful outcome, before the questions are rendered or a message is shown.
                    loadTheme(Constants.SURVEY);
                    displayEarnedPoints();
                    View progressView = rootView.findViewById(R.id.progressLayout);
                    ThemeManager.styleProgressBar(progressView);
                    ThemeManager.applyListBlockPadding(progressView);
                    ThemeManager.styleBlockNoPadding(rootView.findViewById(R.id.listBlockView), Theme.LIST_BLOCK);

                    // Disables submit and forces onPrepareOptionsMenu to run, so the action
                    // disappears.
                    if(notAvailable || completed) {
                        submitDisabled = true;
                        getActivity().invalidateOptionsMenu();
                        if(notAvailable) {
                            // For an unavailable survey this fixed English text replaces the empty
                            // message.
                            message = "The survey is no longer available.";
                        }

                        LayoutInflater inflater = (LayoutInflater) getActivity()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // The message view is inflated without a parent, added to the assessment
                        // section, and the progress bar is hidden.
                        TextView view = (TextView) inflater.inflate(R.layout.generic_textview_layout, null);
                        view.setText(message);

                        LinearLayout section = (LinearLayout) rootView.findViewById(R.id.assessment_layoutView);
                        section.addView(view);
                        rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                        // The early return skips question rendering.
                        return;
                    } else {
                        try {
                            // A rendering failure is only logged; questionList keeps its previous,
                            // empty contents, so a later submit click shows the answers-required
                            // dialog.
                            questionList = questionnaire.displayQuestions(data, rootView);
                            questionnaire.setProgress();
                        } catch (Exception ex) {
                            Log.e(TAG, "Exception", ex);
                        }
                    }
                }
            } else {
                showError();
            }
        }
    }
}
