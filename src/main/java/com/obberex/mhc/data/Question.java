package com.obberex.mhc.data;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One question of an assessment, survey or quiz with the member's answer.
 *
 * The answer is kept as text: currentAnswer holds the typed value, the chosen choice id, or "u"
 * for "unknown"; answers holds the chosen choice ids of a multi-answer question; otherAnswer the
 * free "other" text. The saved* values are the answer as loaded from the server, so isNewAnswer
 * tells whether the member changed it. All answer values start empty, never null.
 */
public class Question {

    /**
     * How the question is answered, derived from its display flags, choices and data type (see
     * getQuestionType).
     */
    public enum Type {
        SINGLE_INPUT,
        MULTI_CHOICE,
        MULTI_CHOICE_WITH_OTHER,
        MULTI_ANSWER,
        MULTI_ANSWER_WITH_OTHER,
        MULTI_LINE
    }

    /**
     * The server's "dataType". fromString accepts the server name or the constant name, ignoring
     * case. Anything else is TEXT.
     */
    public enum DataType {
        TEXT("text"),
        NUMBER("number"),
        DECIMAL("decimal"),
        DATE("date"),
        INCHES("inches"),
        ENUM("enum"),
        ENUM_OTHER("enumOther"),
        MULTI_ENUM("multiEnum"),
        MULTI_ENUM_OTHER("multiEnumOther");

        private final String serverName;

        DataType(String serverName) {
            this.serverName = serverName;
        }

        public static DataType fromString(String value) {
            for (DataType dataType : values()) {
                if (dataType.serverName.equalsIgnoreCase(value) || dataType.name().equalsIgnoreCase(value)) {
                    return dataType;
                }
            }
            return TEXT;
        }
    }

    private static final String UNKNOWN_ANSWER = "u";
    private static final String OTHER_CHOICE = "other";

    String questionID;
    String questionText;
    String formattedQuestionText;
    String formattedQuestionTextEmphasis;
    String formattedQuestionTextTrailer;
    boolean singleRow = false;
    boolean answerToBeChecked = false;
    boolean multiLine = false;
    String highlightColor;
    String questionColor;
    DataType dataType;
    boolean required = false;
    boolean unknownAllowed = false;
    List<AbstractMap.SimpleEntry<Integer, String>> choices = new ArrayList<AbstractMap.SimpleEntry<Integer, String>>();
    String currentAnswer = "";
    String savedAnswer = "";
    List<String> answers = new ArrayList<String>();
    List<String> savedAnswers = new ArrayList<String>();
    String otherAnswer = "";
    String savedOtherAnswer = "";
    String savedAnswerDate;
    String units;
    boolean answered = false;
    String viewTag;
    boolean currentAnswerCorrect = false;
    int selectedAnswerOpacity = 0xFF;

    /**
     * MULTI_LINE when shown as a text area; otherwise a question without choices is a
     * SINGLE_INPUT, whatever its data type. With choices the data type decides: MULTI_ENUM and
     * MULTI_ENUM_OTHER allow several answers, ENUM_OTHER one choice or an "other" text, anything
     * else one choice.
     */
    public Type getQuestionType() {
        if (multiLine) {
            return Type.MULTI_LINE;
        }
        if (choices.isEmpty()) {
            return Type.SINGLE_INPUT;
        }
        if (dataType == DataType.MULTI_ENUM) {
            return Type.MULTI_ANSWER;
        }
        if (dataType == DataType.MULTI_ENUM_OTHER) {
            return Type.MULTI_ANSWER_WITH_OTHER;
        }
        if (dataType == DataType.ENUM_OTHER) {
            return Type.MULTI_CHOICE_WITH_OTHER;
        }
        return Type.MULTI_CHOICE;
    }

    /**
     * True when the answer is picked from the choices.
     */
    public boolean isMultiChoice() {
        return !choices.isEmpty();
    }

    /**
     * The id of the choice whose text is choiceText (exact match first, then ignoring case and
     * surrounding blanks), or "other" when no choice has that text.
     */
    public String getChoiceID(String choiceText) {
        if (choiceText == null) {
            return OTHER_CHOICE;
        }
        for (AbstractMap.SimpleEntry<Integer, String> choice : choices) {
            if (choiceText.equals(choice.getValue())) {
                return String.valueOf(choice.getKey());
            }
        }
        for (AbstractMap.SimpleEntry<Integer, String> choice : choices) {
            if (choice.getValue() != null && choiceText.trim().equalsIgnoreCase(choice.getValue().trim())) {
                return String.valueOf(choice.getKey());
            }
        }
        return OTHER_CHOICE;
    }

    public boolean hasCurrentAnswer() {
        return currentAnswer != null && !currentAnswer.isEmpty();
    }

    public boolean hasOtherAnswer() {
        return otherAnswer != null && !otherAnswer.isEmpty();
    }

    /**
     * True when the server sent an answer (a value, "unknown", choices or "other" text).
     */
    public boolean hasSavedAnswer() {
        return (savedAnswer != null && !savedAnswer.isEmpty())
                || (savedAnswers != null && !savedAnswers.isEmpty())
                || (savedOtherAnswer != null && !savedOtherAnswer.isEmpty());
    }

    /**
     * True when the member marked the answer as unknown.
     */
    public boolean isUnknown() {
        return UNKNOWN_ANSWER.equals(currentAnswer);
    }

    /**
     * True when the answer differs from the one loaded from the server. The order of the chosen
     * answers does not count.
     */
    public boolean isNewAnswer() {
        if (!_same(currentAnswer, savedAnswer) || !_same(otherAnswer, savedOtherAnswer)) {
            return true;
        }
        HashSet<String> current = new HashSet<String>();
        if (answers != null) {
            current.addAll(answers);
        }
        HashSet<String> saved = new HashSet<String>();
        if (savedAnswers != null) {
            saved.addAll(savedAnswers);
        }
        return !current.equals(saved);
    }

    private static boolean _same(String a, String b) {
        String first = (a == null) ? "" : a;
        String second = (b == null) ? "" : b;
        return first.equals(second);
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public String getFormattedQuestionText() {
        return formattedQuestionText;
    }

    public void setFormattedQuestionText(String formattedQuestionText) {
        this.formattedQuestionText = formattedQuestionText;
    }

    public String getFormattedQuestionTextEmphasis() {
        return formattedQuestionTextEmphasis;
    }

    public void setFormattedQuestionTextEmphasis(String formattedQuestionTextEmphasis) {
        this.formattedQuestionTextEmphasis = formattedQuestionTextEmphasis;
    }

    public String getFormattedQuestionTextTrailer() {
        return formattedQuestionTextTrailer;
    }

    public void setFormattedQuestionTextTrailer(String formattedQuestionTextTrailer) {
        this.formattedQuestionTextTrailer = formattedQuestionTextTrailer;
    }

    public boolean isSingleRow() {
        return singleRow;
    }

    public void setSingleRow(boolean singleRow) {
        this.singleRow = singleRow;
    }

    /**
     * True for a yes/no question shown as a check mark.
     */
    public boolean isAnswerToBeChecked() {
        return answerToBeChecked;
    }

    public void setAnswerToBeChecked(boolean answerToBeChecked) {
        this.answerToBeChecked = answerToBeChecked;
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    public String getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(String highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setQuestionColor(String questionColor) {
        this.questionColor = questionColor;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isUnknownAllowed() {
        return unknownAllowed;
    }

    public void setUnknownAllowed(boolean unknownAllowed) {
        this.unknownAllowed = unknownAllowed;
    }

    /**
     * The live list of (choice id, choice text) pairs, in display order.
     */
    public List<AbstractMap.SimpleEntry<Integer, String>> getChoices() {
        return choices;
    }

    public String getCurrentAnswer() {
        return currentAnswer;
    }

    public void setCurrentAnswer(String currentAnswer) {
        this.currentAnswer = currentAnswer;
    }

    public void setSavedAnswer(String savedAnswer) {
        this.savedAnswer = savedAnswer;
    }

    /**
     * The live list of chosen choice ids of a multi-answer question.
     */
    public List<String> getAnswers() {
        return answers;
    }

    public void setSavedAnswers(List<String> savedAnswers) {
        this.savedAnswers = savedAnswers;
    }

    public String getOtherAnswer() {
        return otherAnswer;
    }

    public void setOtherAnswer(String otherAnswer) {
        this.otherAnswer = otherAnswer;
    }

    public void setSavedOtherAnswer(String savedOtherAnswer) {
        this.savedOtherAnswer = savedOtherAnswer;
    }

    public void setSavedAnswerDate(String savedAnswerDate) {
        this.savedAnswerDate = savedAnswerDate;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setViewTag(String viewTag) {
        this.viewTag = viewTag;
    }

    public boolean isCurrentAnswerCorrect() {
        return currentAnswerCorrect;
    }

    public void setCurrentAnswerCorrect(boolean currentAnswerCorrect) {
        this.currentAnswerCorrect = currentAnswerCorrect;
    }

    /**
     * Opacity (0 to 255) of the highlight behind the chosen answer.
     */
    public int getSelectedAnswerOpacity() {
        return selectedAnswerOpacity;
    }

    public void setSelectedAnswerOpacity(int selectedAnswerOpacity) {
        this.selectedAnswerOpacity = selectedAnswerOpacity;
    }
}
