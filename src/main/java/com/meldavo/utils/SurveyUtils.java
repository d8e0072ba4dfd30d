/*
 * Builds the lists of survey question placeholders shown on a profile, and parses stored answer
 * JSON into flat answer lists or maps. Stored answers come as a JSON array whose first element
 * holds an "answers_json" string; each parser unwraps that string, and a nested object is
 * flattened to "row.key" names. The flattened maps feed a match score between two attendees. They
 * also feed a job-level lookup: it finds the question by its title text and turns the stored
 * answer into the index of a choice text.
 */
package com.meldavo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.meldavo.database.MySurveyState;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.json.SurveyAnswer;
import com.meldavo.nativenetworking.json.SurveyData;
import com.meldavo.nativenetworking.json.SurveyPage;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SurveyUtils {

    /**
     * Flags each displayable placeholder as a match when the matching list contains an equal
     * placeholder (by equals), then sorts the same list in place and returns it, so the caller's
     * list is changed too.
     */
    public static List<SurveyQuestionPlaceholder> getFinalDisplayableList(List<SurveyQuestionPlaceholder> displayableQuestionsList,
                                                                          List<SurveyQuestionPlaceholder> matchingQuestionsList) {
        for (SurveyQuestionPlaceholder suchQ : displayableQuestionsList) {
            if (matchingQuestionsList.contains(suchQ)) {
                suchQ.setIsMatch(true);
            } else {
                suchQ.setIsMatch(false);
            }
        }
        // Ascending by priority, so a row with priority 1 comes before one with the default 2;
        // Collections.sort is stable, so equal priorities keep their current relative order.
        Collections.sort(displayableQuestionsList, new Comparator<SurveyQuestionPlaceholder>() {
            @Override
            public int compare(SurveyQuestionPlaceholder lhs, SurveyQuestionPlaceholder rhs) {
                return lhs.getPriority() - rhs.getPriority();
            }
        });
        return displayableQuestionsList;
    }
    
    public static List<SurveyQuestionPlaceholder> getDisplayableQuestionsList(SurveyState surveyState, String attendeeUUID) {
        SurveyQuestionPlaceholder.TYPE placeholderType;
        HashMap<String, SurveyQuestion> questionNameToResponse = null;
        if (surveyState.getData() != null) {
            questionNameToResponse = surveyState.getData().getQuestionUUIDToQuestion();
        } else {
            questionNameToResponse = new HashMap<>();
        }

        
        if (EventsManager.getInstance().getLoggedAttendee().getUuid().equalsIgnoreCase(attendeeUUID)) {
            placeholderType = SurveyQuestionPlaceholder.TYPE.PROFILE;
        } else {
            placeholderType = SurveyQuestionPlaceholder.TYPE.MATCHING;
        }
        ArrayList<SurveyQuestionPlaceholder> result = new ArrayList<>();
        for (String questionUUID : questionNameToResponse.keySet()) {
            SurveyQuestion question = questionNameToResponse.get(questionUUID);
                // Brings the question's answers in line with the local copy for this attendee
                // before its rows are read, since addMatrixQuestions takes the answer and priority
                // values from the question.
                surveyState.synchronizeQuestionAnswersWithLocal(question, attendeeUUID);
                // Only matrix-dropdown questions add placeholders here; a question of any other
                // type adds nothing to the result.
                if (question.getType().equals("matrixdropdown")) {
                    addMatrixQuestions(result, question);
                }

        }
        return result;
    }

    /**
     * Unlike the attendee version, this adds both matrix rows and plain answered questions, each
     * plain question as a PROFILE placeholder keyed by its UUID; a null survey data gives an empty
     * list.
     */
    public static List<SurveyQuestionPlaceholder> getDisplayableQuestionsList(MySurveyState surveyState) {
        HashMap<String, SurveyQuestion> questionNameToResponse = null;
        if (surveyState.getData() != null) {
            questionNameToResponse = surveyState.getData().getQuestionUUIDToQuestion();
        } else {
            questionNameToResponse = new HashMap<>();
        }
        List<SurveyQuestionPlaceholder> result = new ArrayList<>();
        for (String questionUUID : questionNameToResponse.keySet()) {
            SurveyQuestion question = questionNameToResponse.get(questionUUID);
                if (question.getType().equals("matrixdropdown")) {
                    addMatrixQuestions(result, question);
                } else {
                    if (isDisplayable(question)) {
                        result.add(new SurveyQuestionPlaceholder(question, SurveyQuestionPlaceholder.TYPE.PROFILE, questionUUID));
                    }
                }

        }
        return result;
    }

    /**
     * True only for the listed question types, and only when the question has an answer whose
     * value is non-null; a matrix or unknown type is always false.
     */
    private static boolean isDisplayable(SurveyQuestion question) {
        boolean result = false;
        switch (question.getType()) {
            case "radiogroup": 
            case "checkbox": 
            case "dropdown": 
            case "rating":
            case "comment":
            case "text":
            case "multipletext":
                if (question.getAnswer() != null && question.getAnswer().getValue() != null) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Adds one placeholder per row whose answer is non-empty; rows left unanswered are skipped.
     * Each goes to the front of the list, so rows end up in reverse order until the list is sorted
     * by priority.
     */
    private static void addMatrixQuestions(List<SurveyQuestionPlaceholder> list, SurveyQuestion question) {
        for (SurveyRow row : question.getRows()) {
            String rowValue = row.getValue();
            String answerValue = question.getAnswerValueForRowUUID(rowValue);
            String priorityValue = question.getPriorityValueForRowUUID(rowValue);
            if (!TextUtils.isEmpty(answerValue)) {
                // Default priority when the row has none or its text is not an integer: "5" gives
                // 5, while "high" throws, is caught and leaves 2.
                int priority = 2;
                if (priorityValue != null) {
                    try {
                        priority = Integer.parseInt(priorityValue);
                    } catch (Exception e) {
                    }
                    
                }
                SurveyQuestionPlaceholder placeholder = new SurveyQuestionPlaceholder(row.getText(), null, row.getValue(), priority);
                // Links the row placeholder back to the matrix question it came from.
                placeholder.setMatrixQuestionUUID(question.getName());

                list.add(0, placeholder);
            }
        }
    }

    /**
     * Percentage of my answers that the friend gave identically, truncated to an int; only my keys
     * are checked, so the score is not symmetric. Example: 4 answers of mine, 3 equal in the
     * friend's map gives 3 / 4 * 100 = 75.
     */
    public static int calculateMatchingSurveyScore(String mySurvey, String friendSurvey) {
        if (TextUtils.isEmpty(mySurvey) || TextUtils.isEmpty(friendSurvey)) {
            return 0;
        }

        HashMap<String, String> mySurveyAnswers = getAnswersFromJsonQuestionAnswerString(mySurvey);
        HashMap<String, String> otherSurveyAnswers = getAnswersFromJsonQuestionAnswerString(friendSurvey);

        double numberOfMyQuestions = mySurveyAnswers.size();
        double numberOfMatches = 0;
        for (String key : mySurveyAnswers.keySet()) {
            if (otherSurveyAnswers.containsKey(key)) {
                if (otherSurveyAnswers.get(key).equals(mySurveyAnswers.get(key))) {
                    numberOfMatches++;
                }
            }
        }
        // If my answers fail to parse, the map is empty and this is 0 / 0 = NaN, which the int
        // cast turns into 0.
        double percentsOfMatches = numberOfMatches / numberOfMyQuestions * 100;
        return (int) percentsOfMatches;
    }

    /**
     * Counts the top-level keys of the "answers_json" object, so a nested row object counts as
     * one; any parse failure is logged and gives 0.
     */
    public static int getNumberOFAnswersFromJsonString(String lresultString) {
        int answers = 0;
        try {
            JSONArray list = new JSONArray(lresultString);
            JSONObject lfirstObject = new JSONObject(list.getString(0));
            String lanswerString = lfirstObject.getString("answers_json");
            JSONObject lthirdObject = new JSONObject(lanswerString);

            answers = lthirdObject.length();

        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
        return answers;
    }

    public static List<SurveyAnswer> getAnswersFromJsonString(String lresultString) {
        List<SurveyAnswer> answers = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(lresultString);
            JSONObject lfirstObject = new JSONObject(list.getString(0));
            String lanswerString = lfirstObject.getString("answers_json");
            JSONObject lthirdObject = new JSONObject(lanswerString);
            // Flattening starts with an empty row prefix, so top-level keys keep their bare names.
            answers.addAll(getAnswersFromJsonAnswersString(lthirdObject, ""));
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
        return answers;
    }

    /**
     * Reads each value as text and tokenizes it: an object recurses with this key as the row
     * prefix, a string becomes an answer, and other kinds of value are dropped. An exception ends
     * the loop but keeps the answers already gathered.
     */
    public static List<SurveyAnswer> getAnswersFromJsonAnswersString(JSONObject lanswers, String rowName) {
        List<SurveyAnswer> answers = new ArrayList<>();
        try {
            Iterator<?> keys = lanswers.keys();

            while (keys.hasNext()) {
                String lkeyString = (String) keys.next();
                String lvalueString = lanswers.getString(lkeyString);

                JSONTokener tokener = new JSONTokener(lvalueString);
                if (tokener.more()) {
                    Object json = tokener.nextValue();
                    if (json instanceof JSONObject) {
                        // Nested object: recurse with the key as row prefix
                        answers.addAll(getAnswersFromJsonAnswersString(new JSONObject(json.toString()), lkeyString));
                    } else if (json instanceof String) {
                        SurveyAnswer answer = new SurveyAnswer();
                        // Name and row name are both the prefixed key, e.g. row "r1" and key "c2"
                        // give "r1.c2"; the value stored is the raw text, not the tokenized one.
                        answer.setName(TextUtils.isEmpty(rowName) ? lkeyString : rowName + "." + lkeyString);
                        answer.setRowName(TextUtils.isEmpty(rowName) ? lkeyString : rowName + "." + lkeyString);
                        answer.setValue(lvalueString);
                        answers.add(answer);
                    }
                }
            }
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
        return answers;
    }

    /**
     * Same unwrapping as the list version, returning name-to-value pairs; a parse failure gives an
     * empty map.
     */
    public static HashMap<String, String> getAnswersFromJsonQuestionAnswerString(String lresultString) {
        HashMap<String, String> answers = new HashMap<>();
        try {
            JSONArray list = new JSONArray(lresultString);
            JSONObject lfirstObject = new JSONObject(list.getString(0));
            String lanswerString = lfirstObject.getString("answers_json");
            JSONObject lthirdObject = new JSONObject(lanswerString);
            answers.putAll(getAnswersFromJsonQuestionAnswerString(lthirdObject, ""));
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
        return answers;
    }

    public static HashMap<String, String> getAnswersFromJsonQuestionAnswerString(JSONObject lanswers, String rowName) {
        HashMap<String, String> answers = new HashMap<>();
        try {
            Iterator<?> keys = lanswers.keys();

            while (keys.hasNext()) {
                String lkeyString = (String) keys.next();
                String lvalueString = lanswers.getString(lkeyString);

                JSONTokener tokener = new JSONTokener(lvalueString);
                if (tokener.more()) {
                    Object json = tokener.nextValue();
                    if (json instanceof JSONObject) {
                        // Nested object: recurse with the key as row prefix
                        answers.putAll(getAnswersFromJsonQuestionAnswerString(new JSONObject(json.toString()), lkeyString));
                    } else if (json instanceof String) {
                        // Flattened keys are unique per map, and a repeated key overwrites the
                        // earlier value.
                        answers.put(TextUtils.isEmpty(rowName) ? lkeyString : rowName + "." + lkeyString, lvalueString);
                    }
                }
            }
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
        return answers;
    }

    /**
     * Concatenates the questions of every page in page order; the caller must pass non-null survey
     * data.
     */
    public static List<SurveyQuestion> getAllQuestions(SurveyData surveyData) {
        List<SurveyQuestion> questions = new ArrayList<>();
        for (SurveyPage page : surveyData.getPages()) {
            questions.addAll(page.getQuestions());
        }
        return questions;
    }

    /**
     * Picks the question whose title contains either the "job_level" marker or the full job-level
     * wording; if several match, the last one wins, and null means none matched.
     */
    public static String getJobTitleUuid(SurveyData surveyData) {
        HashMap<String, String> someMap = new HashMap<>();
        String uuid = null;
        List<SurveyQuestion> questions = getAllQuestions(surveyData);
        for (SurveyQuestion question : questions) {
            if (question.getTitle() != null && (question.getTitle().contains("job_level") || question.getTitle().contains("How would you best describe your job level"))) {
                uuid = question.getName();
            }
        }
        return uuid;
    
    }
    /**
     * Maps each non-null choice text of every question to its position among that question's
     * non-null choices, then looks up the stored job-level answer. A text shared by several
     * questions keeps the later index. A missing answer, an unknown text or any failure gives 10.
     */
    public static int getJobTitleIndex(Context context, String resultString) {
        Map<String, Integer> someMap = new HashMap<>();
        String jobTitle = null;
        try {
            String defaultSurveyUUID = Utils.getDefaultSurveyUUID(context);
            MySurveyState surveyState = MySurveyState.getInstanceForMySurvey(defaultSurveyUUID, context);

            String jobTitleUuid = getJobTitleUuid(surveyState.getData());
            jobTitle = getJobTitleFromAnswersString(resultString, jobTitleUuid);
            List<SurveyQuestion> questions = getAllQuestions(surveyState.getData());
            for (SurveyQuestion question : questions) {
                int i = 0;
                for (String choice : question.getChoicesTexts()) {
                    if (choice != null) {
                        someMap.put(choice, i);
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return someMap.containsKey(jobTitle) ? someMap.get(jobTitle) : 10;
    }

    /**
     * Returns the answer stored under the job-level question's UUID, or null when the input is
     * null, the answer is missing or empty, or parsing fails.
     */
    public static String getJobTitleFromAnswersString(String resultString, String jobTitleUuid) {
        String jobLevel = null;
        try {
            if (resultString != null) {
                JSONArray list = new JSONArray(resultString);
                JSONObject lfirstObject = list.optJSONObject(0);
                String lanswerString = lfirstObject.optString("answers_json");
                JSONObject lthirdObject = new JSONObject(lanswerString);
                jobLevel = lthirdObject.optString(jobTitleUuid);
                if (TextUtils.isEmpty(jobLevel)) {
                    jobLevel = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jobLevel;
    }
}
