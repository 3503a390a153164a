/*
 * Loads one quiz from the server, shows each question as a row of tappable answers, tracks how
 * many questions have an answer, and submits the chosen answers once every question is answered.
 * onCreateView takes the quiz ID from the arguments, and onActivityCreated starts QuizTask, which
 * fetches the name, description and question JSON in the background and then builds the views and
 * the Question list. Taps go through ClickListener into updateQuestion, which keeps count and the
 * progress text in step. The submit button compares count with questionList.size(), and
 * SubmitQuizTask sends the answered pairs, then shows a pass or fail dialog whose button reloads
 * the quiz.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Question;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quiz extends MhcFragment {

    private static final String TAG = "Quiz";

    private View rootView;
    /**
     * Sent as the quizID parameter for both loading and submitting, and passed on when the quiz is
     * restarted.
     */
    String quizID;
    String name;
    String description;
    /**
     * Raw question JSON, kept from the background fetch until onPostExecute turns it into Question
     * objects and rows.
     */
    JSONArray questions;
    /**
     * Filled in the same order as the JSON questions and read by both updateQuestion and
     * SubmitQuizTask.
     */
    ArrayList<Question> questionList = new ArrayList<>();
    /**
     * Number of questions that currently have a non-empty answer, counting answers the server
     * already returned.
     */
    double count = 0.0;
    /**
     * Highlight used when a tapped answer's tag is missing or is not a parsable color.
     */
    String defaultColor = "#7ABBE7";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.quiz));
        rootView = inflater.inflate(R.layout.questions_layout, container, false);

        // getArguments() must be non-null here; without a "detail_id" key, quizID stays null.
        if(getArguments().containsKey("detail_id")) {
            quizID = getArguments().getString("detail_id");
        }


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started after the view exists because onPostExecute looks up views in rootView.
        task = new QuizTask(context);
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem infoItem = menu.findItem(R.id.action_infoContent);
        infoItem.setVisible(false);
        MenuItem item = menu.findItem(R.id.action_submit);
        item.setVisible(true);
        // The submit menu item must use a TextView as its action view, or this cast fails.
        TextView submit = (TextView) item.getActionView();
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Submission needs count to equal the number of questions; otherwise the user only
                // gets the "answers required" dialog. With zero questions loaded, the dialog is
                // shown as well.
                if (questionList.isEmpty() || count != questionList.size()) {
                    showSubmitDialog();
                } else {
                    task = new SubmitQuizTask(context);
                    task.execute((Void) null);
                }
            }
        });
    }

    private void showSubmitDialog() {
        MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
        dialog.setTitle(context.getResources().getString(R.string.submit_quiz));
        dialog.setMessage(context.getResources().getString(R.string.quiz_ans_reqd));
        dialog.setNegativeButtonLabel(context.getResources().getString(R.string.close));
        dialog.show();
    }

    private void setProgress() {
        // Example: 3 of 4 answered gives 0.75, so 75%; 2 of 3 gives 66.66, which the int cast
        // truncates to 66%. With no questions, 0/0 is NaN, and the cast yields 0%.
        double smallStep = (double) count / (double) questionList.size();
        int percentage = (int) (smallStep * 100);

        TextView progressView = (TextView) rootView.findViewById(R.id.assessment_progressView);
        progressView.setText(percentage + "%");
    }

    private void updateQuestion(String questionID, String answer) {
        // Looks the question up by its questionID; with no match, nothing changes and the progress
        // text is not refreshed.
        Question question = (Question) Utils.getObjectMatchingID(questionList, "questionID", questionID);

        if (question != null) {
            if (question.isMultiChoice()) {
                // Turns the tapped choice text into its choice ID, so the stored answer is the
                // numeric ID that SubmitQuizTask parses.
                answer = question.getChoiceID(answer);
            }

            // keep the answered count in step with the question going from unanswered to answered or back
            if (question.getCurrentAnswer().isEmpty() && !answer.isEmpty()) {
                // Example: going from "" to "12" adds one, going from "12" to "15" leaves count
                // unchanged, and going from "12" to "" subtracts one.
                count = count + 1.0;
            } else if (!question.getCurrentAnswer().isEmpty() && answer.isEmpty()) {
                count = count - 1.0;
            }


            question.setCurrentAnswer(answer);
            setProgress();

        }
    }

    /**
     * Handles a tap on one answer: it highlights the answer, clears its sibling answers, records
     * the answer for the question, and hides that question's icon.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String ans = ((TextView) v).getText().toString();

            try {
                // The tapped view's tag holds its highlight color; a null tag or a bad color
                // string throws, and the default color is used instead.
                v.setBackgroundColor(Color.parseColor(v.getTag().toString()));
            } catch (Exception e) {
                 v.setBackgroundColor(Color.parseColor(defaultColor));
            }

            ViewParent question = v.getParent();

            ViewGroup question1 = (ViewGroup) question;

            for (int i = 0; i < question1.getChildCount(); i++) {
                View nextChild = question1.getChildAt(i);
                if (nextChild instanceof TextView) {
                    // Siblings are matched by view ID, so any TextView sharing the tapped view's
                    // ID keeps its background.
                    if (nextChild.getId() != v.getId()) {
                        ((TextView) nextChild).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }

            // The parent row's tag carries the question ID, and the tapped view's text is the
            // answer that updateQuestion maps to a choice ID.
            updateQuestion(((View) question).getTag().toString(), ans);
            try {
                String chosenQuestionID = ((View) question).getTag().toString();

                // Views tagged "icon_" plus the question ID mark an unanswered question and are
                // hidden once it gets an answer.
                View newQuestionIcon = rootView.findViewWithTag("icon_"+chosenQuestionID);
               if(newQuestionIcon != null) {
                    newQuestionIcon.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
        }
    }



    /**
     * Leaves this screen and opens a fresh one for the same quiz, so the quiz is fetched again and
     * the server's saved answers are shown.
     */
    private void restartQuiz() {
        onBackPressed();

            Bundle args = new Bundle();
            args.putString("detail_type", "Quiz");
            args.putString("detail_id", quizID);
            UIHelper.startNewActivity(getActivity(), args, true);

    }

    private class QuizTask extends MHCAsyncTask {

        public QuizTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The same page ID "31" is passed to the API call below and to loadTheme in
                // onPostExecute.
                pageIds = new String[]{"31"};
                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new NameValuePair("quizID", quizID));

                JSONObject response = Utils.makePageAPIAndThemeCalls("getQuiz", nvps, "31");

                // A non-success status stores the error and returns false, so onPostExecute shows
                // the error and builds no views.
                if (!response.getString("status").equals("success")) {
                    setError(response);
                    return false;
                }

                if(response.has("extraData")) {
                    setUnReportedPoints(response.getJSONObject("extraData"));
                }

                // Missing name, description or questions throws JSONException, which is caught and
                // reported as a failed load.
                JSONObject data = response.getJSONObject("data");
                name = data.getString("name");
                description = data.getString("description");
                questions = data.getJSONArray("questions");
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                return false;
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs after the fetch; the view is built only when the fetch succeeded and the
            // activity is still usable.
            if (!result) {
                showError();
            } else if (getActivity() == null || getActivity().isFinishing()) {
                // if we have no activity or the activity is finishing, we cant show the data

            } else {
                loadTheme("31");
                displayEarnedPoints();

                View progress = rootView.findViewById(R.id.progressLayout);
                ThemeManager.styleProgressBar(progress);
                ThemeManager.applyListBlockPadding(progress);

                View listBlock = rootView.findViewById(R.id.listBlockView);
                ThemeManager.styleBlockNoPadding(listBlock, Theme.LIST_BLOCK);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT,
                        1.0f);
                TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT,
                        1.0f);

                int padding = UIHelper.getPadding(getActivity());
                LinearLayout layoutView = (LinearLayout) rootView.findViewById(R.id.assessment_layoutView);
                TableLayout questionsLayout = new TableLayout(context);
                questionsLayout.setLayoutParams(params);
                questionsLayout.setStretchAllColumns(true);

                Theme theme = MhcUser.getInstance().theme;

                // Any exception while building questions stops the loop, leaving the rows and
                // questions added so far in place.
                try {
                    for (int i = 0; i < questions.length(); i++) {
                        JSONObject questionData = questions.getJSONObject(i);

                        Question question = new Question();
                        question.setQuestionID(questionData.getString("id"));
                        question.setQuestionText(questionData.getString("text"));
                        question.setHighlightColor(theme.getQuizAnswerBackground());
                        question.setSelectedAnswerOpacity(theme.getQuizAnswerOpacity());
                        // Starts as the empty string, so the empty checks in updateQuestion can
                        // tell answered from unanswered.
                        question.setCurrentAnswer("");

                        if (questionData.has("currentAnswerCorrect")) {
                            question.setCurrentAnswerCorrect(questionData.getBoolean("currentAnswerCorrect"));
                        }
                        // An answer the server already holds is stored as its ID and counted, so a
                        // reopened quiz shows its progress and can be submitted without new taps.
                        if (questionData.has("currentAnswerID")) {
                            question.setCurrentAnswer(questionData.getString("currentAnswerID"));
                            question.setAnswered(true);
                            count = count + 1.0;
                        }

                        TableRow qRow = new TableRow(context);
                        qRow.setPadding(0, padding, 0, padding);
                        qRow.setLayoutParams(tableParams);

                        // A question without "answers" gets an empty row with no listener, so it
                        // cannot be answered by tapping.
                        if (questionData.has("answers")) {
                            JSONArray choices = questionData.getJSONArray("answers");
                            for (int j = 0; j < choices.length(); j++) {
                                JSONObject choiceData = choices.getJSONObject(j);

                                // Choice IDs must be JSON integers, or getInt throws and the build
                                // stops.
                                int id = choiceData.getInt("id");
                                String text = choiceData.getString("text");
                                AbstractMap.SimpleEntry<Integer, String> choice = new AbstractMap.SimpleEntry<>(id, text);
                                question.getChoices().add(choice);
                            }
                            qRow.addView(UIHelper.getMultiChoiceQuestionView(context, question, new ClickListener()), rowParams);
                        }
                        questionsLayout.addView(qRow, tableParams);
                        // Adds a divider after every question row, including the last one.
                        ThemeManager.addListDivider(getActivity(), questionsLayout);

                        questionList.add(question);
                    }
                    layoutView.addView(questionsLayout, params);

                    TextView disclaimerView = (TextView) rootView.findViewById(R.id.assessment_disclaimerTextView);
                    ThemeManager.makeHeading2(disclaimerView);
                    ThemeManager.applyListBlockPadding(disclaimerView);
                    disclaimerView.setText(description);
                    disclaimerView.setVisibility(View.VISIBLE);

                    TextView titleName = (TextView) rootView.findViewById(R.id.assessment_nameTextView);
                    ThemeManager.styleSectionTitleHd1(titleName);
                    ThemeManager.applyListBlockPadding(titleName);
                    titleName.setText(name);
                    titleName.setVisibility(View.VISIBLE);

                    // Shows the starting progress from any answers the server already returned.
                    setProgress();

                } catch (Exception ex) {
                    setAPIException();
                    Log.e(TAG, "Exception", ex);
                }
            }
        }
    }

    private class SubmitQuizTask extends MHCAsyncTask {

        /**
         * Set from the response's data.passed, and used only to choose the dialog message.
         */
        boolean passed = false;
        public SubmitQuizTask(Context a) {
            super(a);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONArray quizAnswers = new JSONArray();

                for(Question q : questionList) {
                    //check for chosen answer for this question
                    JSONArray thisAnswer = new JSONArray();
                    // Each entry is [questionID, answerID]; BigInteger keeps the question ID
                    // numeric at any length, and a non-numeric ID throws and fails the submission.
                    thisAnswer.put(new BigInteger(q.getQuestionID()));

                    // Unanswered questions are left out; for example, answers 7 and 3 to questions
                    // 101 and 102 give [[101,7],[102,3]].
                    if (q.hasCurrentAnswer()) {
                        thisAnswer.put(Integer.parseInt(q.getCurrentAnswer()));
                        quizAnswers.put(thisAnswer);
                    }
                }

                String url = Utils.getUrlForApi("provideQuizAnswers/");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new NameValuePair("quizID", quizID));
                nameValuePairs.add(new NameValuePair("quizAnswers", quizAnswers.toString()));
                JSONObject response = Utils.getAPIResult(url, nameValuePairs);

                if (!response.getString("status").equals("success")) {
                    setError(response);
                    return false;
                }
                // A success response without data.passed throws and is treated as a failed
                // submission.
                passed = response.getJSONObject("data").getBoolean("passed");
                if(response.has("extraData")) {
                    setUnReportedPoints(response.getJSONObject("extraData"));
                }

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                setAPIException();

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                showError();
            } else {
                displayEarnedPoints();

                final String passMsg = context.getResources().getString(R.string.quiz_passed);

                MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);

                String message = passMsg;
                if (!passed) {
                    message = context.getResources().getString(R.string.quiz_failed);
                }

                final MHCDialog d = dialog;
                // Pressing the dialog button closes it and reloads the quiz, whether the user
                // passed or failed.
                dialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        restartQuiz();
                    }
                });
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setButtonLabel(context.getResources().getString(R.string.ok));
                dialog.show();
            }
        }

    }
}
