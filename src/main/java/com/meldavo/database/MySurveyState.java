/*
 * Holds the state of one survey for the logged-in user. It loads the survey definition from the
 * local database and keeps each question's answer JSON and submittal status in SharedPreferences.
 * It moves answers between that storage, the in-memory question objects and a backend answers
 * endpoint, using a Volley request queue. A shared instance is reused across calls and reloaded
 * only when the requested survey uuid changes; other callers can build separate instances. Uploads
 * mark a question SUBMITTING before the request is queued. A success marks it CLEAN and an error
 * marks it DIRTY. Downloaded answers are applied to questions, persisted and announced per page by
 * broadcast.
 */
package com.meldavo.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.communication.SurveyJsonObjectRequest;
import com.meldavo.nativenetworking.json.JSONValueParser;
import com.meldavo.nativenetworking.json.SurveyColumn;
import com.meldavo.nativenetworking.json.SurveyData;
import com.meldavo.nativenetworking.json.SurveyPage;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;
import com.meldavo.nativenetworking.json.SurveyScreen;

import java.util.Iterator;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete SurveyState whose page and question accessors all read the SurveyData parsed in
 * instantiateSurvey; until a survey is found in the database, that data is null.
 */
public class MySurveyState extends SurveyState {

    /**
     * Shared instance, created lazily by getInstanceForMySurvey and dropped by
     * invalidateSurveyState.
     */
    private static MySurveyState ourInstance = null;

    /**
     * Intent extra key carrying the page id in the broadcast sent after remote answers are
     * applied.
     */
    public final static String INTENT_SURVEY_PAGE_UPDATE = "intent_survey_page_update";

    /**
     * Answer keys are formed as this prefix, an underscore and the question uuid, for example
     * "pageResult_q1".
     */
    public static String PREFERENCE_PAGE_RESULT = "pageResult";
    /**
     * Status keys are formed as this prefix, an underscore and the question uuid; their values are
     * the SUBMITTAL_STATUS constants.
     */
    public static String PREFERENCE_PAGE_SUMBITTAL_STATUS = "pageSubmittalStatus";
    public static String SHARED_PREFERENCES_SURVEY = "surveyPreferences";
    public static int SUBMITTAL_STATUS_UNDEFINED = -1;

    /**
     * Status lifecycle: SUBMITTING while a POST is queued, CLEAN after a success, and DIRTY after
     * an error so that submitDirtyQuestions sends it again.
     */
    public static final int SUBMITTAL_STATUS_CLEAN = 0;
    public static final int SUBMITTAL_STATUS_SUBMITTING = 1;
    public static final int SUBMITTAL_STATUS_DIRTY = 2;

    private String surveyUUID;

    /**
     * Survey uuid the shared instance was last loaded for; it is static, so it survives until
     * invalidateSurveyState.
     */
    private static String lastUUID;

    /**
     * The singleton keeps the context from the first call; later context arguments are ignored
     * while it exists. Calls for "A" then "A" load once, and "A" then "B" load twice. With no
     * logged attendee, the instance comes back unloaded and lastUUID stays unchanged, so the next
     * call tries to load again.
     */
    public static MySurveyState getInstanceForMySurvey(String newUUID, Context context) {
        if (ourInstance == null) {
            ourInstance = new MySurveyState(context);
        }

        if (lastUUID == null || !lastUUID.equals(newUUID)) {
            if (EventsManager.getInstance().getLoggedAttendee() == null) {
                return ourInstance;
            }
            ourInstance.instantiateSurvey(EventsManager.getInstance().getLoggedAttendee().getUuid(), newUUID);
            // Recorded only after a load, so that an early return never marks a survey as loaded.
            lastUUID = newUUID;
        }
        return ourInstance;
    }

    /**
     * Builds a fresh, uncached instance for any attendee and survey; it does not touch the shared
     * instance or lastUUID.
     */
    public static MySurveyState getInstanceForSurvey(String attendeeUUID, String surveyUUID, Context context) {
        MySurveyState surveyState = new MySurveyState(context);
        surveyState.instantiateSurvey(attendeeUUID, surveyUUID);
        return surveyState;
    }

    /**
     * The next getInstanceForMySurvey call then builds a new instance and reloads its survey.
     */
    public static void invalidateSurveyState() {
        ourInstance = null;
        lastUUID = null;
    }

    private MySurveyState(Context context) {
        super(context);
        // The context field's null initializer runs after super(context) returns, so this
        // assignment is what leaves it set.
        this.context = context;

        LoggingUtils.logi("Instantiating new MySurveyState singleton");
    }

    /**
     * Parsed survey definition; it is null until a survey row is found.
     */
    private SurveyData surveyData;
    private Gson gson;

    private RequestQueue requestQueue;
    private Context context = null;

    /**
     * GET and POST use the same answers URL built in instantiateSurvey.
     */
    private String urlGet;
    private String urlPost;

    /**
     * Intro and closing page texts, copied from the database record when it loads.
     */
    private String firstPageHtml;
    private String firstPageButtonText;
    private String lastPageHtml;
    private String lastPageButtonText;
    private String lastPageButtonTarget;

    /**
     * Without a context, nothing is done. Otherwise it sets the uuid and URLs and ensures the
     * queue exists. If the database has no row, the parsed data, Gson and page texts keep the
     * values they had before, which on the shared instance may belong to an earlier survey.
     */
    @Override
    public void instantiateSurvey(String attendeeUUID, String newSurveyUUID) {
        if (context == null) {
            return;
        }

        surveyUUID = newSurveyUUID;

        LoggingUtils.logi("Loading survey with uuid " + surveyUUID);

        String apiUrl = NativeNetworkingManager.getInstance(context).getApiHost();
        String networkUID = NativeNetworkingManager.getInstance(context).getApiKey();

        // With host H, key K and survey S this gives "H/v1/networks/K/surveys/S/answers".
        urlGet = String.format("%s/v1/networks/%s/surveys/%s/answers", apiUrl, networkUID, surveyUUID);
        urlPost = String.format("%s/v1/networks/%s/surveys/%s/answers", apiUrl, networkUID, surveyUUID);

        // getRequestQueue returns the existing queue, or builds it on first use.
        requestQueue = getRequestQueue();

        Survey survey = Survey.getSurveyFromDB(context, surveyUUID);
        if (survey != null) {

            // Only fields marked @Expose are read from the stored JSON.
            gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            surveyData = gson.fromJson(survey.getData(), SurveyData.class);
            firstPageHtml = survey.getFirstPageHtml();
            firstPageButtonText = survey.getFirstPageButtonText();

            lastPageHtml = survey.getLastPageHtml();
            lastPageButtonText = survey.getLastPageButtonText();
            lastPageButtonTarget = survey.getLastPageButtonTarget();

            // Runs on the freshly parsed data before any page lookup in this class uses it.
            surveyData.extrapolatePages();
        } else {
            LoggingUtils.logi("Could not find survey with " + surveyUUID + " in DB");
        }
    }

    @Override
    public int getPageCount() {
        // Gives 0 pages when no survey has been loaded.
        return surveyData != null ? surveyData.getPageCount() : 0;
    }

    @Override
    public SurveyData getData() {
        return surveyData;
    }

    /**
     * Two steps: the page id maps to a question or row uuid, then that uuid maps to a screen. A
     * miss at either step yields null, which is logged.
     */
    @Override
    public SurveyScreen getScreen(int pageId) {
        SurveyScreen surveyScreen = null;

        if (surveyData != null) {
            String uuid = surveyData.getQuestionOrRowUUIDFromPageId(pageId);
            surveyScreen = surveyData.getScreenForUUID(uuid);
        }

        if (surveyScreen == null) {
            LoggingUtils.logi("no survey question found for pageId " + pageId);
        }

        return surveyScreen;
    }

    @Override
    public SurveyQuestion getQuestion(int pageId) {
        return surveyData.getQuestionOfScreenPageId(pageId);
    }

    /**
     * Returns true only when it wrote. A missing key reads as "", so an empty givenJson against
     * nothing stored gives false without a write. A stored "x" with given "x" also gives false.
     */
    @Override
    public boolean persistQuestionOnUpdate(String givenJson, String uuid) {
        if (context == null) {
            return false;
        }

        // only writes when the stored answer differs
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        String result = sharedPreferences.getString(PREFERENCE_PAGE_RESULT + "_" + uuid, "");

        if (!result.equals(givenJson)) {
            LoggingUtils.logd("Persisting question on update : " + givenJson + " uuid: " + uuid);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFERENCE_PAGE_RESULT + "_" + uuid, givenJson);
            // apply makes the value visible to later reads at once and writes it to disk in the
            // background.
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Unconditional write under the same key that getAnswerJSON(String) reads; synchronizeAnswers
     * uses it for remote data.
     */
    private void persistQuestion(String json, String questionUUID) {
        if (context == null) {
            return;
        }

        LoggingUtils.logd("Persisting json : " + json + " on questionUUID " + questionUUID);

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFERENCE_PAGE_RESULT + "_" + questionUUID, json);
        editor.apply();
    }

    /**
     * Reads a key that carries the survey uuid as an extra suffix, "pageResult_q1_S", which is
     * separate from the key persistQuestion writes. It returns null without a context.
     */
    @Override
    public String getAnswerJSON(String questionUUID, String surveyUUID) {
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(PREFERENCE_PAGE_RESULT + "_" + questionUUID + "_" + surveyUUID, "");
        // A stored literal "null" counts as no answer.
        if (json.equals("null")){
            json = "";
        }
        // A stored brace-less member such as "q1":"yes" comes back as {"q1":"yes"}, ready for
        // JSONObject.
        if (!json.equals("") && (!json.startsWith("{"))) {
            json = "{" + json + "}";
        }
        return json;
    }

    /**
     * Applies the survey-scoped stored answer to the question with isRemote false, so nothing is
     * persisted or broadcast. Empty and "{}" answers are skipped, and a parse failure is only
     * logged.
     */
    @Override
    public void synchronizeQuestionAnswersWithLocal(SurveyQuestion question, String surveyUUID) {
        String jsonStringRemote = getAnswerJSON(question.getName(), surveyUUID);
        if (!jsonStringRemote.equals("") && !jsonStringRemote.equals("{}")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStringRemote);
                synchronizeAnswers(question, jsonObject, false);
            } catch (JSONException e) {
                LoggingUtils.logd("Could not parse JSON " + jsonStringRemote);
            }
        }
    }

    /**
     * Same normalisation as the two-argument form, but on the key without the survey suffix, the
     * one persistQuestion writes.
     */
    @Override
    public String getAnswerJSON(String questionUUID) {
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(PREFERENCE_PAGE_RESULT + "_" + questionUUID, "");
        if (json.equals("null")){
            json = "";
        }
        if (!json.equals("") && (!json.startsWith("{"))) {
            json = "{" + json + "}";
        }
        return json;
    }

    /**
     * Local replay of the answer stored by persistQuestion onto the question object, with no
     * persist or broadcast.
     */
    @Override
    public void synchronizeMyQuestionAnswersWithLocal(SurveyQuestion question) {
        String jsonStringRemote = getAnswerJSON(question.getName());
        if (!jsonStringRemote.equals("") && !jsonStringRemote.equals("{}")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStringRemote);
                synchronizeAnswers(question, jsonObject, false);
            } catch (JSONException e) {
                LoggingUtils.logd("Could not parse JSON " + jsonStringRemote);
            }
        }
    }

    @Override
    public Gson getGson() {
        return gson;
    }

    /**
     * Stores the key exactly as given, so callers pass the full key, such as the status prefix
     * plus "_" and the question uuid.
     */
    @Override
    public void putIntSharedPreferences(String uuid, int value) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(uuid, value);
        editor.apply();
    }

    /**
     * Builds and starts the queue once on the application context, then returns that same queue.
     * It returns null while there is no context.
     */
    @Override
    public RequestQueue getRequestQueue() {
        if (requestQueue == null && context != null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), "survey", 2, false, false);
            requestQueue.start();
        }
        return requestQueue;
    }

    @Override
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Wraps answer JSON as an escaped string inside survey_answer.answers_json. The input
     * "q1":"yes" becomes {"survey_answer":{"answers_json":"{\"q1\":\"yes\"}"}}, while "[]" is
     * embedded without braces.
     */
    public static String packageJSONAnswers(String json) {
        String packaged = "";
        if (json.equals("[]")) {
            packaged = "{\"survey_answer\":{\"answers_json\":\"" + json.replace("\"", "\\\"") + "\"}}";
        } else {
            packaged = "{\"survey_answer\":{\"answers_json\":\"{" + json.replace("\"", "\\\"") + "}\"}}";
        }
        return packaged;
    }

    /**
     * Writes the status through the shared instance for this survey's uuid. If the singleton's
     * lastUUID differs, that call reloads it first. The status is then also set on the in-memory
     * question.
     */
    public void setQuestionSubmittalStatus(String questionUUID, int submittalStatus) {
        if (context == null) {
            return;
        }

        LoggingUtils.logd("Setting submittal status for questionUUID " + questionUUID + " to " + submittalStatus);

        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(surveyUUID, context);
        mySurveyState.putIntSharedPreferences(PREFERENCE_PAGE_SUMBITTAL_STATUS + "_" + questionUUID, submittalStatus);

        surveyData.getQuestionByUUID(questionUUID).setSubmittalStatus(submittalStatus);
    }

    /**
     * Only keys that match a question uuid in the loaded data are applied. Any exception stops the
     * loop and is only logged.
     */
    @Override
    public void synchronizeAnswers(JSONObject jsonObject, boolean isRemote) {
        try {
            Iterator keyIter = jsonObject.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next().toString();
                SurveyQuestion question = surveyData.getQuestionByUUID(key);
                if (question != null) {
                    synchronizeAnswers(question, jsonObject, isRemote);
                }
            }
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
    }

    /**
     * Builds a string in the same brace-less form as question.getAnswerJSON and compares the two.
     * For key q1 with the string "yes", that gives "q1":"yes", and an array gives "q1":[...]. If
     * they are equal, nothing changes.
     */
    @Override
    public void synchronizeAnswers(SurveyQuestion question, JSONObject jsonObject, boolean isRemote) {
        if (context == null) {
            return;
        }

        LoggingUtils.logd("synchronize answers for question " + question.getName());
        String questionUUID = question.getName();

        JSONValueParser jsonValueParser = new JSONValueParser(jsonObject, questionUUID);
        LoggingUtils.logd("Question name found: " + questionUUID + ", value: " + jsonValueParser.stringValue);
        String jsonCany = "";
        if (jsonValueParser.isArray) {
            jsonCany = "\"" + questionUUID + "\":" + jsonValueParser.stringValue;
        } else if (jsonValueParser.isString) {
            jsonCany = "\"" + questionUUID + "\":" + "\"" + jsonValueParser.stringValue + "\"";
        } else {
            jsonCany = "\"" + questionUUID + "\":" + "\"" + jsonValueParser.stringValue;
        }

        String qAnswers = question.getAnswerJSON();

	    LoggingUtils.logd("json remote/local " + jsonCany + " / " + qAnswers);

        try {

            if (qAnswers.equals(jsonCany)) {
                LoggingUtils.logd("no differences found in json");
                return;
            }

            LoggingUtils.logd("found different answer json, is remote: " + isRemote);
            // Cleared first so the incoming value replaces the old answers instead of adding to
            // them.
            question.resetAnswers();
            if (jsonValueParser.isArray) {

                // Only String elements become answers; ["a",2,"b"] yields a and b.
                for (int i = 0; i < jsonValueParser.arrayValue.length(); i++) {
                    Object objectInArray = jsonValueParser.arrayValue.get(i);
                    if (objectInArray instanceof String) {
                        question.addAnswer(objectInArray.toString());
                    }
                }

	        } else if (jsonValueParser.isString) {
                question.addAnswer(jsonValueParser.stringValue);
            } else if (question.getRows() != null) {
                // assume matrix
                LoggingUtils.logd("parsing matrix type");

                Iterator<SurveyRow> rowIter = question.getRows().iterator();
                while(rowIter.hasNext()) {
	                SurveyRow row = rowIter.next();

	                // For a plain matrix, each row key maps to one column value; getColumnIx turns
	                // that value into the column position.
	                if (question.getType().equals("matrix")) {
		                if (jsonValueParser.objectValue.has(row.getValue())) {
			                String value = jsonValueParser.objectValue.getString(row.getValue());
			                LoggingUtils.logd("found row value " + row.getValue() + " : " + value);
			                int rowIx = question.getRowIx(row.getValue());

			                question.setAnswerValue(question.getColumnIx(value), rowIx, value);
		                }
	                } else if (question.getType().equals("matrixdropdown")) {
		                if (jsonValueParser.objectValue.has(row.getValue())) {

			                JSONObject jsonObject1 = jsonValueParser.objectValue.getJSONObject(row.getValue());
                            LoggingUtils.logd("matrix dropdown, found row object for " + row.getValue());

                            Iterator<SurveyColumn> columnIter = question.getColumns().iterator();
                            int columnIx = 0;
                            while (columnIter.hasNext()) {
                                SurveyColumn column = columnIter.next();
                                if (jsonObject1.has(column.getName())) {
                                    int rowIx = question.getRowIx(row.getValue());

                                    LoggingUtils.logd("found value(s) for column " + column.getName());

                                    try {
                                        JSONArray jsonArray = jsonObject1.getJSONArray(column.getName());
                                        LoggingUtils.logd("is an array value");

                                        for (int j = 0; j < jsonArray.length(); j++) {
                                            String answer = jsonArray.getString(j);
	                                        // Array entries that are not among the column's choice
	                                        // values are dropped.
	                                        if (column.getChoicesValues().contains(answer)) {
                                                LoggingUtils.logd("found answer " + answer + " col " + columnIx + " row " + rowIx);
                                                question.addAnswerValue(columnIx, rowIx, answer);
	                                        }
                                        }
                                    } catch(JSONException e) {
                                        LoggingUtils.logd("not an array value");
                                        try {
                                            String answer = jsonObject1.getString(column.getName());
                                            question.setAnswerValue(columnIx, rowIx, answer);
                                            LoggingUtils.logd("string value found " + answer + " col " + columnIx + " row " + rowIx);
                                        } catch(JSONException e1) {
                                            LoggingUtils.logd("not a string value");
                                            try {
                                                LoggingUtils.logd("type is " + jsonObject1.getClass());
                                                String value = jsonObject1.getString(column.getName());
                                                question.setAnswerValue(columnIx, rowIx, value);
                                                LoggingUtils.logd("string value found " + value + " col " + columnIx + " row " + rowIx);
                                            } catch (JSONException e2) {
                                                LoggingUtils.logd("can't parse");
                                            }
                                        }
                                    }

                                }
                                // Counts every column, present or not, so columnIx always equals
                                // the column's position in getColumns.
                                columnIx++;
                            }
                        }
	                }
                }
            }

            // A local sync ends here: the answer came from storage, so it is not written back or
            // broadcast.
            if (!isRemote) {
			    return;
	        }

	        // Remote answers are stored under the key read by getAnswerJSON(String). Then each
	        // page holding the question gets its own broadcast with the page id.
	        persistQuestion(question.getAnswerJSON(), question.getName());

	        Iterator<Integer> pageIter = surveyData.getPagesOfQuestion(question.getName()).iterator();
	        while(pageIter.hasNext()) {
		        int pageId = pageIter.next();
		        Intent intent = new Intent("BROADCAST_SURVEY_DOWNLOAD_FINISHED");
		        intent.putExtra(INTENT_SURVEY_PAGE_UPDATE, pageId);
		        context.sendBroadcast(intent);
	        }

        } catch (JSONException e) {
            LoggingUtils.loge("Error parsing json " + e.getMessage(), e);
        }
    }

    /**
     * Posts every question whose stored status is DIRTY or SUBMITTING, so an upload left
     * unfinished is sent again. Questions with no answer JSON are skipped, and their status is
     * left as it is.
     */
    public void submitDirtyQuestions() {
        if (context == null) {
            return;
        }

        if (surveyData != null) {
            Iterator<SurveyPage> pageIter = surveyData.getPages().iterator();
            while (pageIter.hasNext()) {
                SurveyPage surveyPage = pageIter.next();
                if (surveyPage.getElements() != null) {
                    Iterator<SurveyQuestion> questionIter = surveyPage.getElements().iterator();
                    while (questionIter.hasNext()) {
                        final SurveyQuestion question = questionIter.next();
                        if (question.getSubmittalStatus(context) == MySurveyState.SUBMITTAL_STATUS_DIRTY || question.getSubmittalStatus(context) == MySurveyState.SUBMITTAL_STATUS_SUBMITTING) {
                            String packageJSON = "";

                            String json = question.getAnswerJSON();
                            if (json.equals("")) {
                                LoggingUtils.logd("No dirty questions found in question " + question.getName());
                                continue;
                            }

                            packageJSON = packageJSONAnswers(json);
                            LoggingUtils.logd("Answer json is " + packageJSON);

                            // A parse failure is only logged, and postJson stays null when passed
                            // to the request.
                            JSONObject postJson = null;
                            try {
                                postJson = new JSONObject(packageJSON);
                            } catch (JSONException e) {
                                LoggingUtils.logd("Cannot parse json " + e.getMessage());
                            }

                            SurveyJsonObjectRequest request = new SurveyJsonObjectRequest(context, Request.Method.POST,
                                    urlPost,
                                    postJson,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(Request r, JSONObject response, com.android.volley.Response rsp) {

                                            LoggingUtils.logd("Response JSON " + response);

                                            // Success marks the question CLEAN whatever its status
                                            // is at that moment.
                                            MySurveyState.this.setQuestionSubmittalStatus(question.getName(), MySurveyState.SUBMITTAL_STATUS_CLEAN);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(Request r, VolleyError error) {

                                            LoggingUtils.logd("Response json ERROR submitDirtyQuestions " + error.getMessage());

                                            MySurveyState.this.setQuestionSubmittalStatus(question.getName(), MySurveyState.SUBMITTAL_STATUS_DIRTY);

                                            final NetworkResponse response = error.networkResponse;

                                            if (response != null) {
                                                LoggingUtils.logd("Status code: " + response.statusCode);
                                                switch (response.statusCode) {
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    });

                            // Set before the request is queued, so the status is already
                            // SUBMITTING when either callback runs.
                            setQuestionSubmittalStatus(question.getName(), MySurveyState.SUBMITTAL_STATUS_SUBMITTING);

                            addToRequestQueue(request);
                        }

                    }
                }
            }
        }
    }

    /**
     * Same download with no observer to notify.
     */
    public void downloadSurveyAnswersFromBackend() {
        downloadSurveyAnswersFromBackend(null);
    }

    /**
     * Cached responses are ignored entirely. A fresh response goes through synchronizeAnswers with
     * isRemote true, which persists and broadcasts, and then the observer gets update(null,
     * response). Errors are only logged, and the observer is not called.
     */
    public void downloadSurveyAnswersFromBackend(final Observer observer) {
        if (context == null) {
            return;
        }

        LoggingUtils.logd("downloadSurveyAnswersFromBackend ... " + urlGet);

        SurveyJsonObjectRequest request = new SurveyJsonObjectRequest(context, Request.Method.GET,
                urlGet,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(Request r, JSONObject response, com.android.volley.Response rsp) {
                        if (!rsp.isCachedResponse()) {
                            LoggingUtils.logd("Response JSON " + response);

                            MySurveyState mySurveyState = MySurveyState.this;
                            mySurveyState.synchronizeAnswers(response, true);

                            if (observer != null) {
                                observer.update(null, rsp);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(Request r, VolleyError error) {
                        LoggingUtils.logd("Response json ERROR downloadSurveyAnswersFromBackend " + error.getMessage());

                        final NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            LoggingUtils.logd("Status code: " + response.statusCode);
                        }
                    }
                });

        addToRequestQueue(request);
    }

    /**
     * Expects an already packaged body, such as the output of packageJSONAnswers. The status goes
     * to SUBMITTING before the request is queued, to DIRTY on an error, and to CLEAN on a fresh
     * success only if it is still SUBMITTING.
     */
    public void uploadSurveyAnswerToBackend(final String questionUUID, String packageJSON) {
        if (context == null) {
            return;
        }

        JSONObject postJson = null;
        try {
            postJson = new JSONObject(packageJSON);
        } catch (JSONException e) {
            LoggingUtils.logd("Cannot parse json " + e.getMessage());
        }

        SurveyJsonObjectRequest request = new SurveyJsonObjectRequest(context, Request.Method.POST,
                urlPost,
                postJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(Request r, JSONObject response, com.android.volley.Response rsp) {
                        if (!rsp.isCachedResponse()) {
                            LoggingUtils.logd("Response JSON " + response);

                            int submittalStatus = MySurveyState.SUBMITTAL_STATUS_DIRTY;
                            SharedPreferences sharedPreferences = MySurveyState.this.context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
                            // A missing status counts as CLEAN, so no change follows.
                            submittalStatus = sharedPreferences.getInt(PREFERENCE_PAGE_SUMBITTAL_STATUS + "_" + questionUUID, MySurveyState.SUBMITTAL_STATUS_CLEAN);

                            // A status changed while the request was in flight, for example to
                            // DIRTY, is left alone.
                            if (submittalStatus == MySurveyState.SUBMITTAL_STATUS_SUBMITTING) {
                                MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(surveyUUID, MySurveyState.this.context);
                                mySurveyState.setQuestionSubmittalStatus(questionUUID, MySurveyState.SUBMITTAL_STATUS_CLEAN);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(Request r, VolleyError error) {

                        LoggingUtils.logd("Response json ERROR submitDirtyQuestions " + error.getMessage());

                        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(surveyUUID, MySurveyState.this.context);
                        mySurveyState.setQuestionSubmittalStatus(questionUUID, MySurveyState.SUBMITTAL_STATUS_DIRTY);

                        final NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            LoggingUtils.logd("Status code: " + response.statusCode);
                            switch (response.statusCode) {
                                default:
                                    break;
                            }
                        }
                    }
                });

        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(surveyUUID, MySurveyState.this.context);
        mySurveyState.setQuestionSubmittalStatus(questionUUID, MySurveyState.SUBMITTAL_STATUS_SUBMITTING);

        addToRequestQueue(request);
    }

    /**
     * These page texts stay null until a survey row has been loaded.
     */
    @Override
    public String getFirstPageHtml() {
        return firstPageHtml;
    }

    @Override
    public String getFirstPageButtonText() {
        return firstPageButtonText;
    }

    @Override
    public String getLastPageHtml() {
        return lastPageHtml;
    }

    @Override
    public String getLastPageButtonText() {
        return lastPageButtonText;
    }

    @Override
    public String getLastPageButtonTarget() {
        return lastPageButtonTarget;
    }

    /**
     * Set by instantiateSurvey even when no database row was found for it.
     */
    @Override
    public String getSurveyUUID() {
        return surveyUUID;
    }
}
