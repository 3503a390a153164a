package com.obberex.mhc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;

import org.json.JSONException;

/**
 * Shows one submitted assessment, identified by the "user_item_id" argument: its score, the
 * submission date and the questions with the answers given, read-only. It is fetched by
 * AssessmentMenuFragment's task; Submit stays hidden.
 */
public class AssessmentSubmissionDetailFragment extends AssessmentMenuFragment {

    public AssessmentSubmissionDetailFragment() {
        fetchAPI = "getAssessmentSubmission";
        fetchIDName = "assessmentSubmissionID";
        fetchPageID = Constants.WELLNESS_HEALTH_ASSESSMENT_HISTORY_DETAIL;
    }

    @Override
    void displayAssessment() throws JSONException {
        loadTheme(Constants.WELLNESS_HEALTH_ASSESSMENT_HISTORY_DETAIL);
        displayEarnedPoints();

        if (data.has("name")) {
            setTitle(data.getString("name"));
        }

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
}
