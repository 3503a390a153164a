package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows one submitted assessment, identified by the "user_item_id" argument: its score, the
 * submission date and the questions with the answers given, read-only.
 */
public class AssessmentSubmissionDetailFragment extends MhcFragment {
    private static final String TAG = "AssessmentSubmissionDetail";

    String submissionID;
    JSONObject data;

    private View rootView;
    Questionnaire questionnaire;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.assessment));

        rootView = inflater.inflate(R.layout.questions_layout, container, false);

        rootView.findViewById(R.id.submittedLayout).setVisibility(View.GONE);

        if (getArguments().containsKey("user_item_id"))
            submissionID = getArguments().getString("user_item_id");

        questionnaire = new Questionnaire(getActivity(), Questionnaire.Type.ASSESSMENT);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.task = new FetchSubmissionTask(context);
        this.task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_infoContent).setVisible(false);
    }

    /**
     * A submission is not edited, so every answer view is disabled.
     */
    private void disableInput(View view) {
        view.setEnabled(false);
        view.setFocusable(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                disableInput(group.getChildAt(i));
            }
        }
    }

    private class FetchSubmissionTask extends MHCAsyncTask {

        public FetchSubmissionTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("assessmentSubmissionID", submissionID));

                pageIds = new String[]{"97"};
                JSONObject result = Utils.makePageAPIAndThemeCalls("getAssessmentSubmission", nameValuePairs, "97");
                if (!result.getString("status").equals("success")) {
                    setError(result);
                    return false;
                }
                if (result.has("extraData"))
                    setUnReportedPoints(result.getJSONObject("extraData"));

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

            loadTheme("97");
            displayEarnedPoints();

            try {
                if (data.has("name"))
                    setTitle(data.getString("name"));

                // The questions show the answers given and the submitted date.
                questionnaire.displayQuestions(data, rootView);
                LinearLayout section = (LinearLayout) rootView.findViewById(R.id.assessment_layoutView);
                disableInput(section);

                // The score, when the submission has one, heads the answers.
                if (data.has("primaryScoreName")) {
                    TextView scoreView = new TextView(context);
                    ThemeManager.makeHeading2(scoreView);
                    ThemeManager.applyListBlockPadding(scoreView);
                    scoreView.setText(data.getString("primaryScoreName") + ": " + data.getString("primaryScoreString"));
                    section.addView(scoreView, 0);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                setJSONException();
                showError();
            }
        }
    }
}
