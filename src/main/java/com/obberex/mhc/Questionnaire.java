/*
 * Builds an editable questionnaire screen from a JSON description and turns the user's edits back
 * into a JSON answer list. displayQuestions parses sections and questions into Question objects,
 * which it keeps in questionList and questionMap. It inflates one view per question, tagged
 * "qid_<id>", and wires listeners to it. An external or unavailable questionnaire shows only a web
 * description and returns null. Each listener passes its input to updateQuestion, which changes
 * the Question, refreshes its highlight and recomputes the required-question progress. getAnswers
 * then serialises only the changed questions, and rootView is set by displayQuestions, so the
 * methods that look up views need that call first.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Question;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Questionnaire {
    private static final String TAG = "Questionnaire";
    /**
     * ASSESSMENT adds the first-section image card and may move the first three questions into it;
     * SURVEY uses the plain table only.
     */
    public enum Type {
        ASSESSMENT,
        SURVEY
    }

    Type questionnaireType = Type.ASSESSMENT;
    /**
     * Questions in first-seen order; setProgress, canBeSubmitted and getAnswers all iterate this
     * list, and it is only ever appended to.
     */
    ArrayList<Question> questionList = new ArrayList<Question>();
    /**
     * The same Question objects keyed by question ID, so a repeated displayQuestions call reuses
     * an existing object and keeps its in-progress answer instead of re-reading it from JSON.
     */
    HashMap<String, Question> questionMap = new HashMap<String, Question>();

    boolean hadPSATest = true;
    boolean hasPeriods = false;
    Question psaScoreQuestion;
    Question periodFollowupQuestion;
    /**
     * Read from the JSON; when true, required questions without an answer are framed with a red
     * border, both at layout time and after each update.
     */
    boolean partialAssessmentCompleted = false;

    /**
     * Set at the start of displayQuestions; setProgress, updateQuestion and _processInput find
     * views through it with findViewById or findViewWithTag.
     */
    View rootView;
    FragmentActivity activity;
    /**
     * Updated by FocusChangeListener so that processFinalInput can commit the text of a field that
     * never lost focus.
     */
    EditText editTextInFocus;

    /**
     * Pixel size for the multi-line input dialog, derived in the constructor from the device size.
     */
    int dialogWidth = 0;
    int dialogHeight = 0;

    /**
     * Highlight used for a choice whose view tag does not parse as a color.
     */
    String defaultColor = "#7ABBE7";

    /**
     * 5dp converted to pixels once, used to inset the red border of unanswered required questions.
     */
    int padding_5dp = 0;

    public Questionnaire(FragmentActivity activity, Type typeOfQuestionnaire) {
        this.activity = activity;
        this.questionnaireType = typeOfQuestionnaire;

        dialogWidth = UIHelper.getDeviceWidth(activity);
        dialogHeight = UIHelper.getDeviceHeight(activity);

        // Swaps the sides so that dialogWidth is always the shorter one, which keeps the dialog
        // the same size in either orientation.
        if (dialogWidth > dialogHeight) {
            int t = dialogHeight;
            dialogHeight = dialogWidth;
            dialogWidth = t;
        }

        // Tablets use 70% of the short side and 15% of the long side; phones use 90% and 30%. For
        // example, a 1920x1080 phone gives 972 by 576 pixels.
        if (UIHelper.isTablet(activity)) {
            dialogWidth = (int) (dialogWidth * 0.7);
            dialogHeight = (int) (dialogHeight * .15);
        } else {
            dialogWidth = (int) (dialogWidth * 0.9);
            dialogHeight = (int) (dialogHeight * .30);
        }

        padding_5dp = UIHelper.getPadding(activity, 5);
    }

    public ArrayList<Question> displayQuestions(JSONObject questionsJSON, View layoutView) throws JSONException {
        rootView = layoutView;

        ThemeManager.styleBlockNoPadding(rootView.findViewById(R.id.listBlockView), Theme.LIST_BLOCK);

        // Progress section
        View progressView = rootView.findViewById(R.id.progressLayout);
        ThemeManager.styleProgressBar(progressView);
        ThemeManager.applyListBlockPadding(progressView);

        // disclaimerText and sections are required keys; getString and getJSONArray throw
        // JSONException when they are absent, which aborts the whole layout.
        String disclaimerText = questionsJSON.getString("disclaimerText");
        JSONArray sectionArray = questionsJSON.getJSONArray("sections");

        // Optional flags default to false when the key is missing.
        if (questionsJSON.has("partialAssessmentCompleted")) {
            partialAssessmentCompleted = questionsJSON.getBoolean("partialAssessmentCompleted");
        }

        boolean showBackgroundImage = false;
        if (questionsJSON.has("showBackgroundImage")) {
            showBackgroundImage = questionsJSON.getBoolean("showBackgroundImage");
        }

        boolean external_survey = false;
        String externalSurveyDescription = "";
        // "unavailable" is ORed into the external flag, so either one diverts to the web view.
        if (questionsJSON.has("external")) {
            external_survey = questionsJSON.getBoolean("external");
        }
        // unavailableText is read after externalAssessmentDescription, so it wins when both are
        // present.
        if (questionsJSON.has("externalAssessmentDescription")) {
            externalSurveyDescription = questionsJSON.getString("externalAssessmentDescription");
        }

        if (questionsJSON.has("unavailable")) {
            external_survey = external_survey || questionsJSON.getBoolean("unavailable");
        }
        if (questionsJSON.has("unavailableText")) {
            externalSurveyDescription = questionsJSON.getString("unavailableText");
        }

        // if external or unavailable, show the description in a web view rather than loading questions
        if (external_survey) {
            // Refreshes the options menu for the state with no questions.
            activity.invalidateOptionsMenu();

            WebView externalSurveyWebView = rootView.findViewById(R.id.external_assessmentView);
            externalSurveyWebView = UIHelper.loadWebView(activity, externalSurveyWebView, externalSurveyDescription);

            externalSurveyWebView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);

            // Returns null rather than an empty list and leaves questionList untouched, so callers
            // must check for null.
            return null;
        }

        // List / table layout for view
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        // These margins are raw pixels, not dp.
        rowParams.setMargins(0, 10, 0, 10);

        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        // Initialize table
        LinearLayout assessmentLayoutView = rootView.findViewById(R.id.assessment_layoutView);
        // Removes the table from any earlier call, so repeated calls rebuild the views instead of
        // stacking them.
        assessmentLayoutView.removeAllViews();

        // Inflated without a parent. It is attached only for the first section of an assessment,
        // yet its section1_layout may still receive the first questions.
        View sectionRowView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.assessment_section1_layout, null);
        LinearLayout section1Layout = sectionRowView.findViewById(R.id.section1_layout);
        if (!showBackgroundImage) {
            sectionRowView.findViewById(R.id.sectionImage).setVisibility(View.GONE);
        }

        TableLayout tableLayout = new TableLayout(activity);
        tableLayout.setLayoutParams(params);
        tableLayout.setStretchAllColumns(true);

        // Each section must carry sectionTitle, headerColor and highlightColor; a missing key
        // throws JSONException.
        for (int section_index = 0; section_index < sectionArray.length(); section_index++) {
            JSONObject sectionJSON = sectionArray.getJSONObject(section_index);
            String sectionTitle = sectionJSON.getString("sectionTitle");
            String headerColor = sectionJSON.getString("headerColor");
            String highlightColor = sectionJSON.getString("highlightColor");

            TableRow sectionRow = new TableRow(activity);
            sectionRow.setLayoutParams(rowParams);

            // add section header
            TextView headerView = new TextView(activity);
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, such as a
            // color name without a leading "#" that it does not know.
            headerView.setBackgroundColor(Color.parseColor(headerColor));
            headerView.setTextColor(Color.WHITE);
            headerView.setText(sectionTitle);
            int headerPadding = UIHelper.getPadding(activity, 5);
            headerView.setPadding(headerPadding, headerPadding, headerPadding, headerPadding);
            ThemeManager.styleQuestionnaireFont(headerView, Theme.QUESTIONNAIRE_HEADING1);

            sectionRow.addView(headerView, cellParams);
            tableLayout.addView(sectionRow, rowParams);

            // The image card goes directly under the first section header, and only for
            // assessments.
            if (section_index == 0 && questionnaireType.equals(Type.ASSESSMENT)) {
                tableLayout.addView(sectionRowView);
            }

            // layout questions
            JSONArray questionsArray = sectionJSON.getJSONArray("questions");
            for (int question_index = 0; question_index < questionsArray.length(); question_index++) {
                JSONObject questionJSON = questionsArray.getJSONObject(question_index);
                String questionID = questionJSON.getString("questionID");

                Question question;
                // A known ID skips all parsing, and the existing object, with whatever the user
                // has entered since, gets a fresh view below.
                if (questionMap.containsKey(questionID)) {
                    question = questionMap.get(questionID);
                }
                else {
                    question = new Question();

                    question.setQuestionID(questionID);
                    question.setQuestionText(questionJSON.getString("questionText"));
                    if (questionJSON.has("formattedQuestionText")) {
                        question.setFormattedQuestionText(questionJSON.getString("formattedQuestionText"));
                    }
                    if (questionJSON.has("formattedQuestionTextEmphasis")) {
                        question.setFormattedQuestionTextEmphasis(questionJSON.getString("formattedQuestionTextEmphasis"));
                    }
                    if (questionJSON.has("formattedQuestionTextTrailer")) {
                        question.setFormattedQuestionTextTrailer(questionJSON.getString("formattedQuestionTextTrailer"));
                    }

                    // With no formatted text, the plain text becomes the formatted text, with
                    // empty emphasis and trailer so none of the three is null.
                    if (question.getFormattedQuestionText() == null || question.getFormattedQuestionText().isEmpty()) {
                        question.setFormattedQuestionText(question.getQuestionText());
                        question.setFormattedQuestionTextEmphasis("");
                        question.setFormattedQuestionTextTrailer("");
                    }

                    // Only three displayType values change the question; any other value leaves
                    // the defaults set by Question.
                    if (questionJSON.has("displayType")) {
                        String displayType = questionJSON.getString("displayType");
                        if (displayType.equals("singleRow")) {
                            question.setSingleRow(true);
                        } else if (displayType.equals("boolean")) {
                            question.setAnswerToBeChecked(true);
                        } else if (displayType.equals("multipleLine")) {
                            question.setMultiLine(true);
                        }
                    }
                    question.setHighlightColor(highlightColor);
                    question.setQuestionColor(headerColor);

                    // dataType, required and unknownAllowed are mandatory here, as is units
                    // further down; a missing key throws JSONException.
                    question.setDataType(Question.DataType.fromString(questionJSON.getString("dataType")));
                    question.setRequired(questionJSON.getBoolean("required"));
                    question.setUnknownAllowed(questionJSON.getBoolean("unknownAllowed"));
                    if (questionJSON.has("choices")) {
                        JSONArray choicesJSON = questionJSON.getJSONArray("choices");
                        for (int index = 0; index < choicesJSON.length(); index++) {
                            // Each choice is a two-element array of [numeric id, display text],
                            // stored as an id-to-text entry.
                            JSONArray choiceJSON = choicesJSON.getJSONArray(index);
                            int id = choiceJSON.getInt(0);
                            String text = choiceJSON.getString(1);

                            AbstractMap.SimpleEntry choice = new AbstractMap.SimpleEntry<>(id, text);
                            question.getChoices().add(choice);
                        }
                    }
                    // currentAnswer holds JSON as text. The code first tries an object, then an
                    // array, and finally keeps the raw string.
                    if (questionJSON.has("currentAnswer")) {
                        try {
                            // The object form only carries the unknown flag; an object with
                            // unknown false leaves the current answer unset.
                            JSONObject currentAnswer = new JSONObject(questionJSON.getString("currentAnswer"));
                            if (currentAnswer.has("unknown")) {
                                if (currentAnswer.getBoolean("unknown")) {
                                    // "u" is the same marker that UnknownListener passes to
                                    // updateQuestion when the unknown box is ticked.
                                    question.setCurrentAnswer("u");
                                    question.setSavedAnswer("u");
                                }
                            }
                        } catch (JSONException e) {
                            try {
                                // An array string makes the JSONObject constructor throw
                                // JSONException, which is how this branch is reached.
                                JSONArray answersArray = new JSONArray(questionJSON.getString("currentAnswer"));
                                for (int answersIndex = 0; answersIndex < answersArray.length(); answersIndex++) {
                                    JSONObject currentAnswer = answersArray.getJSONObject(answersIndex);
                                    // For single-value types, each element overwrites the answer,
                                    // so the last element wins; numberValue takes precedence over
                                    // stringValue.
                                    if (question.getQuestionType().equals(Question.Type.SINGLE_INPUT) || question.getQuestionType().equals(Question.Type.MULTI_CHOICE) || question.getQuestionType().equals(Question.Type.MULTI_LINE)) {
                                        if (currentAnswer.has("numberValue"))
                                            question.setCurrentAnswer(currentAnswer.getString("numberValue"));
                                        else {
                                            if (question.getDataType() == Question.DataType.DATE) {
                                                // Stored dates use year-month-day and are shown as
                                                // month/day/year; getAnswers converts them back.
                                                question.setCurrentAnswer(Utils.formatDateString(currentAnswer.getString("stringValue"), "yyyy-MM-dd", "MM/dd/yyyy"));
                                            } else {
                                                question.setCurrentAnswer(currentAnswer.getString("stringValue"));
                                            }
                                        }
                                    } else if (question.getQuestionType().equals(Question.Type.MULTI_CHOICE_WITH_OTHER)) {
                                        // For choice-with-other, a numeric element is the chosen
                                        // choice ID and a string element is the free "other" text.
                                        if (currentAnswer.has("numberValue"))
                                            question.setCurrentAnswer(currentAnswer.getString("numberValue"));
                                        else
                                            question.setOtherAnswer(currentAnswer.getString("stringValue"));
                                    } else if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER)) {
                                        // Multi-answer types collect every numeric element; plain
                                        // MULTI_ANSWER ignores string elements.
                                        if (currentAnswer.has("numberValue"))
                                            question.getAnswers().add(currentAnswer.getString("numberValue"));
                                    } else if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER_WITH_OTHER)) {
                                        if (currentAnswer.has("numberValue"))
                                            question.getAnswers().add(currentAnswer.getString("numberValue"));
                                        else
                                            question.setOtherAnswer(currentAnswer.getString("stringValue"));
                                    }
                                }
                            } catch (Exception ex) {
                                // not an answer array, keep the raw value
                                String answer = questionJSON.getString("currentAnswer");
                                // Any failure in the array path, including an element that is not
                                // an object, keeps the whole raw text as both the current and the
                                // saved answer.
                                question.setCurrentAnswer(answer);
                                question.setSavedAnswer(answer);
                            }
                        }

                        // The literal "None" is treated as no answer.
                        if (question.getCurrentAnswer().equals("None")) {
                            question.setCurrentAnswer("");
                        }

                        // Records the loaded values as the saved baseline. The answers list is
                        // copied, so later toggles on getAnswers() do not change the saved list.
                        question.setSavedAnswer(question.getCurrentAnswer());
                        question.setSavedAnswers(new ArrayList<String>(question.getAnswers()));
                        question.setSavedOtherAnswer(question.getOtherAnswer());
                    }
                    if (questionJSON.has("currentAnswerDate")) {
                        // The date of the previous answer is converted to month/day/year for
                        // display.
                        String answerDate = Utils.formatDateString(questionJSON.getString("currentAnswerDate"), "yyyy-MM-dd", "MM/dd/yyyy");
                        question.setSavedAnswerDate(answerDate);
                    }
                    question.setUnits(questionJSON.getString("units"));

                    if (question.isAnswerToBeChecked())
                        question.setAnswerToBeChecked(true);

                    // Computes the answered state now, so the red border below and the initial
                    // progress reflect the loaded answer.
                    UIHelper.determineIfQuestionIsAnswered(question);

                    // Only new questions are appended, so the list holds no duplicate IDs across
                    // repeated calls.
                    questionList.add(question);
                    questionMap.put(question.getQuestionID(), question);
                }

                // Layout the views
                TableRow row = new TableRow(activity);
                View questionView;

                // Choice and multi-line types are matched first; the DATE check applies only to
                // questions of none of those types.
                if (question.getQuestionType().equals(Question.Type.MULTI_CHOICE)) {
                    questionView = UIHelper.getMultiChoiceQuestionView(activity, question, new ClickListener());
                } else if (question.getQuestionType().equals(Question.Type.MULTI_CHOICE_WITH_OTHER)) {
                    questionView = UIHelper.getMultiChoiceQuestionWithInputView(activity, question, new ClickListener(), new EditTextListener(), new FocusChangeListener());
                } else if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER)) {
                    questionView = UIHelper.getMultiChoiceQuestionView(activity, question, new MultiAnsClickListener());
                } else if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER_WITH_OTHER)) {
                    questionView = UIHelper.getMultiChoiceQuestionWithInputView(activity, question, new MultiAnsClickListener(), new EditTextListener(), new FocusChangeListener());
                } else if (question.getQuestionType().equals(Question.Type.MULTI_LINE)) {
                    questionView = UIHelper.getMultiLineQuestionView(activity, question, new TextAreaClickListener());
                } else if (question.getDataType() == Question.DataType.DATE) {
                    questionView = UIHelper.getDateQuestionView(activity, question, new DateUnknownListener(), new DateSetListener());
                } else {
                    questionView = UIHelper.getQuestionView(activity, question, new EditTextListener(), new FocusChangeListener(), new UnknownListener());
                }

                // Set a tag
                String viewTag = "qid_" + question.getQuestionID();
                questionView.setTag(viewTag);
                question.setViewTag(viewTag);

                row.addView(questionView, cellParams);

                // Highlight unanswered required questions of a partially completed assessment
                if (partialAssessmentCompleted && question.isRequired() && !question.isAnswered()) {
                    questionView.setPadding(padding_5dp, padding_5dp, questionView.getPaddingRight(), questionView.getPaddingBottom());
                    questionView.setBackgroundResource(R.drawable.square_transparent_red_border);
                }

                // Display the question
                if (section_index == 0 && question_index < 3 && questionnaireType.equals(Type.ASSESSMENT) && showBackgroundImage) {
                    section1Layout.addView(row);
                    ThemeManager.addListDivider(activity, section1Layout);
                } else {
                    tableLayout.addView(row, rowParams);
                    ThemeManager.addListDivider(activity, tableLayout);
                }
            }
        }

        // The table is attached only after every row is built.
        assessmentLayoutView.addView(tableLayout, params);

        // Display disclaimer
        TextView disclaimerView = rootView.findViewById(R.id.assessment_disclaimerTextView);
        ThemeManager.styleQuestionnaireFont(disclaimerView, Theme.QUESTIONNAIRE_BODY);
        ThemeManager.applyListBlockPadding(disclaimerView);

        disclaimerView.setText(disclaimerText);
        disclaimerView.setVisibility(View.VISIBLE);

        // check if date submitted
        String submittedDateString = "";
        // The submitted panel is shown only when dateSubmitted is present and the formatted result
        // is not empty.
        if (questionsJSON.has("dateSubmitted")) {
            String submittedDate = questionsJSON.getString("dateSubmitted");
            submittedDateString = Utils.formatDateString(submittedDate, "yyyy-MM-dd", "MM/dd/yyyy");
        }

        if (!submittedDateString.isEmpty()) {
            rootView.findViewById(R.id.submittedLayout).setVisibility(View.VISIBLE);

            TextView submittedDateView = rootView.findViewById(R.id.submittedDateView);
            submittedDateView.setText(submittedDateString);
        }

        // Update progress
        setProgress();

        // Progress is set after all questions exist so that the percentage counts every required
        // question, and the menu is refreshed for the loaded state.
        activity.invalidateOptionsMenu();

        ScrollView scrollview = rootView.findViewById(R.id.allquestions_scrollView);
        // Any touch on the scroll area hides the keyboard and clears focus, so a field's
        // FocusChangeListener commits its text through _processInput.
        scrollview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = activity.getCurrentFocus();
                if (view != null && view.hasFocus()) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    view.clearFocus();
                }

                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls.
                return false;
            }
        });

        // A scroll position stored on the shared user object is restored once.
        int scrollValue = MhcUser.getInstance().getScrollTo();

        if (scrollValue > 0) {
            final int scrollTo = scrollValue;
            // Posted so that it runs after the new views have been laid out; scrolling immediately
            // would find no height to scroll into.
            scrollview.post(new Runnable() {
                @Override
                public void run() {
                    scrollview.smoothScrollTo(0, scrollTo);
                }
            });
            // Reset to 0 so that later displays start at the top.
            MhcUser.getInstance().setScrollTo(0);
        }

        return questionList;
    }

    /**
     * Both counts apply only to required questions; optional answers never move the progress
     * value.
     */
    private int getCountAnsweredRequired() {
        int count = 0;
        for (Question question : questionList) {
            if (question.isAnswered() && question.isRequired()) {
                count++;
            }
        }

        return count;
    }

    private int getCountRequired() {
        int count = 0;
        for (Question question : questionList) {
            if (question.isRequired()) {
                count++;
            }
        }

        return count;
    }

    /**
     * The percentage is answered-required over required, shown as a whole number. For example, 2
     * of 3 gives 66.67, displayed as "67%"; with no required questions it shows "100%".
     */
    public void setProgress() {
        int countRequired = getCountRequired();
        double percentage = 100;
        if (countRequired > 0) {
            percentage = 100 * ((double) getCountAnsweredRequired() / countRequired);
        }

        TextView progressView = rootView.findViewById(R.id.assessment_progressView);
        progressView.setText(Math.round(percentage) + "%");
    }

    /**
     * Applies one user input to the question and then refreshes its answered state, its border and
     * the progress. The meaning of answer depends on the question type: choice text, "other" text
     * or a raw value.
     */
    private void updateQuestion(String questionID, String answer) {
        // The question is found by matching the questionID field; an unknown ID is ignored without
        // error.
        Question question = (Question) Utils.getObjectMatchingID(questionList, "questionID", questionID);
        if (question == null)
            return;

        // For multi-answer types, the text is mapped to a choice ID and toggled in the answers
        // list, so tapping the same choice twice removes it. When getChoiceID yields "other", the
        // text is stored as the other answer instead.
        if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER) || question.getQuestionType().equals(Question.Type.MULTI_ANSWER_WITH_OTHER)) {
            String choiceID = "" + question.getChoiceID(answer);

            if (choiceID.equals("other")) {
                question.setOtherAnswer(answer);
            }
            else if (question.getAnswers().contains(choiceID)) {
                question.getAnswers().remove(choiceID);
            }
            else {
                question.getAnswers().add(choiceID);
            }
        }
        else if (question.getQuestionType().equals(Question.Type.MULTI_CHOICE_WITH_OTHER)) {
            String choiceID = "" + question.getChoiceID(answer);
            if (choiceID.equals("other")) {
                question.setOtherAnswer(answer);

                // Typing other text deselects the current single choice: the background of its
                // view is cleared and the answer emptied. Choice views have view IDs equal to
                // their choice IDs.
                if (!answer.isEmpty() && question.hasCurrentAnswer()) {
                    try {
                        // Failures such as a non-numeric current answer or a missing view are
                        // swallowed, so only the visual reset is skipped.
                        View choice = rootView.findViewWithTag("qid_" + question.getQuestionID()).findViewById(Integer.parseInt(question.getCurrentAnswer()));
                        if (choice != null && choice instanceof TextView) {
                            ((TextView) choice).setBackgroundColor(Color.TRANSPARENT);
                        }
                    } catch (Exception ex) {
                    }
                    question.setCurrentAnswer("");
                }
            }
            else {
                // Picking a choice clears any other text in both the field and the question, so
                // only one of the two is ever kept.
                question.setCurrentAnswer(choiceID + "");

                if (question.hasOtherAnswer()) {
                    try {
                        View editText = rootView.findViewWithTag("qid_" + question.getQuestionID()).findViewById(R.id.other_editText);
                        if (editText != null && editText instanceof EditText) {
                            ((EditText) editText).setText("");
                        }
                    } catch (Exception ex) {
                    }
                    question.setOtherAnswer("");
                }
            }
        }
        else if (question.getQuestionType().equals(Question.Type.MULTI_CHOICE)) {
            // A plain single choice stores the ID that matches the tapped text.
            question.setCurrentAnswer(question.getChoiceID(answer));
        }
        else {
            // All other types store the text as given, for example "u" for unknown or a computed
            // inch total.
            question.setCurrentAnswer(answer);
        }

        UIHelper.determineIfQuestionIsAnswered(question);
        String viewTag = "qid_" + question.getQuestionID();
        View questionView = rootView.findViewWithTag(viewTag);
        // The border stays while a required question has neither a current nor a saved answer;
        // otherwise both the padding and the border are removed.
        if (partialAssessmentCompleted && question.isRequired() && !question.isAnswered() && !question.hasSavedAnswer()) {

            questionView.setPadding(padding_5dp, padding_5dp, questionView.getPaddingRight(), questionView.getPaddingBottom());
            questionView.setBackgroundResource(R.drawable.square_transparent_red_border);
        }
        else {
            questionView.setPadding(0, 0, questionView.getPaddingRight(), questionView.getPaddingBottom());
            questionView.setBackgroundResource(0);
        }

        // Optional questions cannot change the percentage, so progress is recomputed only for
        // required ones.
        if (question.isRequired()) {
            setProgress();
        }
    }

    /**
     * Commits the text of a field that still has focus, since its focus-loss handler has not run
     * yet.
     */
    public void processFinalInput() {
        if (editTextInFocus != null) {
            _processInput(editTextInFocus);
        }
    }

    /**
     * Input tags have the form "<questionID>#<suffix>"; a height split into feet and inches uses
     * the suffixes "ft" and "inches" on sibling fields.
     */
    private void _processInput(View view) {
        String tag = view.getTag().toString();
        String[] tags = tag.split("#");
        String questionID = tags[0];

        EditText editText = (EditText) view;

        // If ft or in sub view
        if (view.getTag().toString().contains("ft")) {
            String inString = ((EditText) rootView.findViewWithTag(questionID + "#inches")).getText().toString();

            int inchValue = Integer.parseInt((inString == null || inString.isEmpty()) ? "0" : inString);
            String value = editText.getText().toString();
            int totalValue = (Integer.parseInt((value == null || value.isEmpty()) ? "0" : value) * 12) + inchValue;

            // A total of 0 is not recorded, so clearing both fields leaves the previous answer in
            // place.
            if (totalValue > 0) {
                updateQuestion(questionID, totalValue + "");
            }
        }
        else if (view.getTag().toString().contains("inches")) {
            String inString = ((EditText) rootView.findViewWithTag(questionID + "#ft")).getText().toString();

            int feetValue = Integer.parseInt((inString == null || inString.isEmpty()) ? "0" : inString);
            String value = editText.getText().toString();
            int totalValue = (feetValue * 12) + Integer.parseInt((value == null || value.isEmpty()) ? "0" : value);

            if (totalValue > 0) {
                updateQuestion(questionID, totalValue + "");
            }
        }
        else {
            // Any other field passes its text through unchanged.
            updateQuestion(questionID, editText.getText().toString());
        }
    }

    /**
     * Returns a JSON array text of {"id", "answers"} entries for changed questions only, or ""
     * when there are no questions.
     */
    public String getAnswers() throws JSONException {
        if (questionList == null || questionList.size() == 0)
            return "";

        JSONArray answersJSON = new JSONArray();
        for (Question question : questionList) {
            // Unchanged questions are left out, so the result may be "[]" even when questions
            // exist.
            if (!question.isNewAnswer())
                continue;

            JSONObject questionAnswer = new JSONObject();
            // Question IDs must be numeric; BigInteger throws NumberFormatException otherwise, and
            // that exception propagates to the caller.
            questionAnswer.put("id", new BigInteger(question.getQuestionID()));

            // An unknown answer is sent as the object {"unknown": true} instead of an array,
            // matching the object form parsed on load.
            if (question.isUnknown()) {
                JSONObject unknownAnswer = new JSONObject();
                unknownAnswer.put("unknown", true);

                questionAnswer.put("answers", unknownAnswer);

                answersJSON.put(questionAnswer);
            }
            else {
                JSONArray answersArray = new JSONArray();
                if (question.getQuestionType().equals(Question.Type.SINGLE_INPUT) || question.getQuestionType().equals(Question.Type.MULTI_CHOICE) || question.getQuestionType().equals(Question.Type.MULTI_CHOICE_WITH_OTHER)) {
                    if (question.hasCurrentAnswer()) {
                        JSONObject answerJSON = new JSONObject();
                        try {
                            // DECIMAL keeps fractions, so "72.5" is sent as 72.5. Integer types
                            // use Integer.parseInt, which fails on "72.5" and falls to the string
                            // fallback.
                            if (question.getDataType() == Question.DataType.DECIMAL) {
                                answerJSON.put("numberValue", new BigDecimal(question.getCurrentAnswer()));
                            }
                            else if (question.getDataType() == Question.DataType.NUMBER || question.getDataType() == Question.DataType.INCHES || question.getDataType() == Question.DataType.ENUM || question.getDataType() == Question.DataType.ENUM_OTHER) {
                                answerJSON.put("numberValue", Integer.parseInt(question.getCurrentAnswer()));
                            }
                            else if (question.getDataType() == Question.DataType.DATE) {
                                // Converts month/day/year back to the year-month-day form used on
                                // load.
                                String formattedDate = Utils.formatDateString(question.getCurrentAnswer(), "MM/dd/yyyy", "yyyy-MM-dd");
                                answerJSON.put("stringValue", formattedDate);
                            }
                            else {
                                answerJSON.put("stringValue", question.getCurrentAnswer());
                            }
                        }
                        catch (Exception ex) {
                            // Any failed number conversion sends the raw text as stringValue
                            // instead of dropping the answer.
                            answerJSON.put("stringValue", question.getCurrentAnswer());
                        }
                        answersArray.put(answerJSON);
                    }
                    if (question.hasOtherAnswer()) {
                        JSONObject otherAnswerJSON = new JSONObject();
                        otherAnswerJSON.put("stringValue", question.getOtherAnswer());
                        answersArray.put(otherAnswerJSON);
                    }

                    // A question with neither a choice nor other text adds no entry.
                    if (answersArray.length() == 0)
                        continue;

                    questionAnswer.put("answers", answersArray);
                    answersJSON.put(questionAnswer);
                }
                else if (question.getQuestionType().equals(Question.Type.MULTI_LINE)) {
                    // Multi-line text is sent only when it is not empty.
                    if (!question.getCurrentAnswer().isEmpty()) {
                        JSONObject answerJSON = new JSONObject();
                        answerJSON.put("stringValue", question.getCurrentAnswer());
                        answersArray.put(answerJSON);
                        questionAnswer.put("answers", answersArray);
                        answersJSON.put(questionAnswer);
                    } else {
                        continue;
                    }
                }
                else if (question.getQuestionType().equals(Question.Type.MULTI_ANSWER) || question.getQuestionType().equals(Question.Type.MULTI_ANSWER_WITH_OTHER)) {
                    for (String answerValue : question.getAnswers()) {
                        // Every stored multi-answer value must be numeric; a non-numeric one
                        // throws NumberFormatException out of getAnswers.
                        int value = Integer.parseInt(answerValue);

                        JSONObject answerJSON = new JSONObject();
                        answerJSON.put("numberValue", value);

                        answersArray.put(answerJSON);
                    }

                    if (!question.getOtherAnswer().isEmpty()) {
                        JSONObject otherAnswerJSON = new JSONObject();
                        otherAnswerJSON.put("stringValue", question.getOtherAnswer());
                        answersArray.put(otherAnswerJSON);
                    }

                    // Choices and other text both empty means no entry is added, so a fully
                    // deselected multi-answer is not sent.
                    if (answersArray.length() == 0)
                        continue;

                    questionAnswer.put("answers", answersArray);
                    answersJSON.put(questionAnswer);
                }
            }
        }

        return answersJSON.toString();
    }

    /**
     * True only when every required question is answered; an empty list gives true.
     */
    boolean canBeSubmitted() {
        for (Question question : questionList) {
            if (question.isRequired() && !question.isAnswered())
                return false;
        }

        return true;
    }

    /**
     * Edits a multi-line answer in a dialog. The shown text view and the question change only when
     * Complete is pressed; Cancel discards the edit.
     */
    private void displayTextAreaDialog(final String questionID, final TextView questionTextAreaView) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.question_miltiline_input_layout);

        EditText questionView = dialog.findViewById(R.id.qa_inputView);
        ThemeManager.styleField(questionView);

        questionView.setText(questionTextAreaView.getText());
        // move the cursor to the end
        questionView.setSelection(questionView.getText().length());

        TextView completeButton = dialog.findViewById(R.id.completeButton);
        ThemeManager.makeLink(completeButton);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = ((TextView) dialog.findViewById(R.id.qa_inputView)).getText().toString();

                // The question is updated first, then the summary view outside the dialog is
                // refreshed with the same value.
                updateQuestion(questionID, value);
                questionTextAreaView.setText(value);

                dialog.dismiss();
            }
        });

        TextView cancelButton = dialog.findViewById(R.id.cancelButton);
        ThemeManager.makeLink(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ThemeManager.styleDialog(dialog, null);

        dialog.show();
        // The width is set after show(), using the portrait-based width from the constructor; the
        // height follows the content.
        dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Toggles one choice of a multi-answer question. The choice's tag holds its highlight color
     * and its parent's tag holds the question ID.
     */
    private class MultiAnsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view instanceof TextView) {
                View parentView = (View) view.getParent();
                String questionID = parentView.getTag().toString();
                TextView choiceView = (TextView) view;
                String choiceText = choiceView.getText().toString();

                // The selected state is kept on the view itself, and updateQuestion toggles the
                // matching ID in the answers list, so the two flip together.
                if (view.isSelected()) {
                    view.setSelected(false);
                    view.setBackgroundResource(0);
                }
                else {
                    view.setSelected(true);

                    view.setBackgroundResource(0);
                    try {
                        // A tag that is not a color falls back to defaultColor.
                        view.setBackgroundColor(Color.parseColor(view.getTag().toString()));
                    } catch (Exception ex) {
                        view.setBackgroundColor(Color.parseColor(defaultColor));
                    }
                }

                updateQuestion(questionID, choiceText);
            }
        }
    }

    /**
     * Opens the multi-line dialog; the tapped text view's tag is the question ID.
     */
    private class TextAreaClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TextView textView = (TextView) view;
            String questionID = view.getTag().toString();
            displayTextAreaDialog(questionID, textView);
        }
    }

    /**
     * Handles taps for single-choice questions. A yes/no icon pair swaps which icon is visible,
     * and a choice text row highlights itself and clears its siblings.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                // yes/no icons; any other view falls through to the choice handling below
                Icon icon = (Icon) view;

                View viewParent = (View) view.getParent();
                String choiceValue = "";
                // The tapped icon is hidden and its partner shown; the no icon records "Yes" and
                // any other icon records "No". The icon's tag carries the question ID.
                if (view.getId() == R.id.no_iconView) {
                    choiceValue = "Yes";
                    viewParent.findViewById(R.id.yes_iconView).setVisibility(View.VISIBLE);
                }
                else {
                    choiceValue = "No";
                    viewParent.findViewById(R.id.no_iconView).setVisibility(View.VISIBLE);
                }

                view.setVisibility(View.GONE);

                updateQuestion(view.getTag().toString(), choiceValue);
            } catch (Exception ex) {
                // Non-icon taps land here because the cast above throws ClassCastException; the
                // view must then be a TextView whose parent's tag is the question ID.
                TextView choiceView = (TextView) view;

                String choiceText = choiceView.getText().toString();
                try {
                    view.setBackgroundColor(Color.parseColor(view.getTag().toString()));
                } catch (Exception e) {
                    view.setBackgroundColor(Color.parseColor(defaultColor));
                }

                // Every sibling TextView with a different view ID loses its highlight, so only one
                // choice appears selected.
                ViewGroup viewGroup = (ViewGroup) view.getParent();
                for (int index = 0; index < viewGroup.getChildCount(); index++) {
                    View child = viewGroup.getChildAt(index);
                    if (child instanceof TextView && child.getId() != view.getId()) {
                        ((TextView) child).setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                updateQuestion(((View) viewGroup).getTag().toString(), choiceText);
            }
        }
    }

    private class DateUnknownListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        }
    }

    /**
     * The date view's tag is the question ID and its text is the chosen date, stored as entered in
     * month/day/year form.
     */
    private class DateSetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            updateQuestion(view.getTag().toString(), ((TextView) view).getText().toString());
        }
    }

    /**
     * Ticking unknown records "u" and clears and disables the input; unticking records an empty
     * answer and re-enables the field. Nothing happens if the sibling input is missing.
     */
    private class UnknownListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String questionID = view.getTag().toString();
            EditText editText = (EditText) ((View) view.getParent()).findViewById(R.id.question_inputView);
            if (editText != null) {
                if (((CheckBox) view).isChecked()) {
                    updateQuestion(questionID, "u");

                    editText.setText("");
                    editText.setEnabled(false);
                }
                else {
                    updateQuestion(questionID, "");
                    editText.setEnabled(true);
                }
            }
        }
    }

    /**
     * Commits the field when an IME action, such as Done, is pressed.
     */
    private class EditTextListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionID, KeyEvent event) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the input is processed.
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

            _processInput(textView);

            // Returns true to consume the action, so the default behaviour of the IME action does
            // not also run.
            return true;
        }
    }

    /**
     * Commits the text when a field loses focus and tracks the focused field for
     * processFinalInput.
     */
    private class FocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                _processInput(view);
                // Cleared after committing, so processFinalInput does not process the same field
                // again.
                editTextInFocus = null;
            }
            else {
                // The cast assumes this listener is attached only to EditText views.
                editTextInFocus = (EditText) view;
            }
        }
    }
}
