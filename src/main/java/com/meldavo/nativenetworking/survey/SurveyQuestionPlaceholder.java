package com.meldavo.nativenetworking.survey;

import com.meldavo.LocalizationManager;
import com.meldavo.nativenetworking.json.SurveyQuestion;

/*
    This is a container class that holds name, value, questionOrRowUUID of an answer.
    A "TYPE" is passed so we know which title needs to be set, for profile questions we set profile title for matching we set
    matching title
 */
public class SurveyQuestionPlaceholder {

    /**
     * Selects which question title becomes the placeholder's name: survey, profile or matching
     * title.
     */
    public enum TYPE {
        SURVEY,
        PROFILE,
        MATCHING
    }

    private String name, value;
    private String questionOrRowUUID;
    private String matrixQuestionUUID;
    private int priority = 4; // default priority, no priority label is shown for it

    private boolean isMatch;

    /**
     * Name comes from the title chosen by type, value from the question's answer, so the question
     * must have an answer. Priority stays 4 and matrixQuestionUUID stays null.
     */
    public SurveyQuestionPlaceholder(SurveyQuestion question, TYPE type, String questionOrRowUUID) {
        // Default name; the switch overwrites it for every TYPE value.
        name = question.getTitle();
        switch (type) {
            case SURVEY:
                name = question.getTitle();
                break;
            case PROFILE:
                name = question.getProfileTitle();
                break;
            case MATCHING:
                name = question.getMatchingTitle();
                break;
        }

        value = question.getAnswer().getValue();
        this.questionOrRowUUID = questionOrRowUUID;
    }

    public SurveyQuestionPlaceholder(String name, String value, String questionOrRowUUID, int priority) {
        this.name = name;
        this.value = value;
        this.questionOrRowUUID = questionOrRowUUID;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getQuestionOrRowUUID() {
        return questionOrRowUUID;
    }

    public String getMatrixQuestionUUID() {
        return matrixQuestionUUID;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Maps 1 to high, 2 to medium and 3 to low. Any other value, including the default 4, gives an
     * empty string, so no label is shown.
     */
    public String getPriorityString() {
        String priorityString = "";
        switch (getPriority()) {
            case 1:
                priorityString = LocalizationManager.getString("survey_prio_high");
                break;
            case 2:
                priorityString = LocalizationManager.getString("survey_prio_medium");
                break;
            case 3:
                priorityString = LocalizationManager.getString("survey_prio_low");
                break;
        }
        return priorityString;
    }

    public void setMatrixQuestionUUID(String matrixQuestionUUID) {
        this.matrixQuestionUUID = matrixQuestionUUID;
    }


    public boolean isMatch() {
        return isMatch;
    }

    public void setIsMatch(boolean isMatch) {
        this.isMatch = isMatch;
    }

    /**
     * Equality uses only name and value. UUIDs, priority and the match flag are ignored, so
     * placeholders from different questions with the same title and answer count as equal, for
     * example in a set.
     */
    @Override
    public boolean equals(Object object) {
        /*
        obj == this    -> quick check, if same object... == true
        instanceof     -> check if both are same class
        name.equals    -> names must be equal
        value          -> both values null, or values equal
         */
        if (object == this) {
            return true;
        }
        if (!(object instanceof SurveyQuestionPlaceholder)) {
            return false;
        }
        SurveyQuestionPlaceholder otherSurveyQuestionPlaceHolder = (SurveyQuestionPlaceholder) object;

        if (otherSurveyQuestionPlaceHolder.name.equals(this.name)) {
            if (otherSurveyQuestionPlaceHolder.value == null && this.value == null) {
                //both values are null
                return true;
            }
            // A null value here with a non-null value on the other side ends as not equal.
            if (otherSurveyQuestionPlaceHolder.value != null && otherSurveyQuestionPlaceHolder.value.equals(this.value)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only name and value, with a null value counted as 0.
        int result = 17;
        result = 31 * result + name.hashCode();
        result = 31 * result + (value == null ? 0 : value.hashCode());
        return result;
    }


}
