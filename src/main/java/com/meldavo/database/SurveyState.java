/*
 * Loads one survey's definition from the local database and keeps its answers in step between
 * three places: the question objects, a private preferences file and pushed answer JSON.
 * getInstanceForSurvey builds a state, loads the survey and then merges incoming answers, in that
 * order, because the merge looks questions up in the loaded surveyData. Answers come in as JSON,
 * are written onto questions by type (array, plain string, matrix, matrix dropdown) and, for
 * pushed data only, are saved to preferences and announced by broadcast per affected page. Stored
 * answers are read back as JSON fragments and merged the same way without saving or broadcasting.
 * A single static Volley queue is shared by every instance.
 */
package com.meldavo.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.json.JSONValueParser;
import com.meldavo.nativenetworking.json.SurveyColumn;
import com.meldavo.nativenetworking.json.SurveyData;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;
import com.meldavo.nativenetworking.json.SurveyScreen;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyState {

    /**
     * Extra key on the update broadcast; its int value is the page id that shows a changed
     * question.
     */
    public static final String INTENT_SURVEY_PAGE_UPDATE = "intent_survey_page_update";

    public static String SHARED_PREFERENCES_SURVEY = "surveyPreferences";
	/**
	 * Answer keys are this prefix plus "_" plus the question name, e.g. "pageResult_color"; the
	 * two-argument getAnswerJSON adds a further "_" and uuid.
	 */
	public static String PREFERENCE_PAGE_RESULT = "pageResult";
	public static String PREFERENCE_PAGE_SUMBITTAL_STATUS = "pageSubmittalStatus";

	/**
	 * Null until instantiateSurvey finds the survey; every page and question lookup goes through
	 * it.
	 */
	private SurveyData surveyData;
	private String firstPageHtml, firstPageButtonText;
	private String lastPageHtml, lastPageButtonText, lastPageButtonTarget;
    private String attendeeUUID, surveyUUID;

    private Gson gson;
    // One queue, started once, serves every survey state.
    private static RequestQueue requestQueue;
    private Context context;

    public SurveyState(Context context) {
        this.context = context;
        LoggingUtils.logi("Instantiating new MySurveyState singleton");
    }

    /**
     * Each call returns a new instance. The survey must be loaded before answers are merged, since
     * merging resolves question UUIDs through surveyData.
     */
    public static SurveyState getInstanceForSurvey(Context context, String attendeeUUID, String surveyUUID, String answerJSON, boolean refresh) {
        SurveyState surveyState = new SurveyState(context);
        surveyState.instantiateSurvey(attendeeUUID, surveyUUID);
        surveyState.synchronizeAnswers(answerJSON, refresh);
        return surveyState;
    }

    public void instantiateSurvey(String attendeeUUID, String surveyUUID) {
        // Without a context nothing is loaded, and the uuids stay unset.
        if(context == null) { return; }

        this.surveyUUID = surveyUUID;
        this.attendeeUUID = attendeeUUID;

        LoggingUtils.logi("Loading survey with uuid " + this.surveyUUID);

        requestQueue = getRequestQueue();
        Survey survey = Survey.getSurveyFromDB(context, surveyUUID);
        if (survey != null) {
            // Only fields marked with Gson's Expose annotation are read from the stored survey
            // JSON.
            this.gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            this.surveyData = gson.fromJson(survey.getData(), SurveyData.class);

            this.firstPageHtml = survey.getFirstPageHtml();
            this.firstPageButtonText = survey.getFirstPageButtonText();

            this.lastPageHtml = survey.getLastPageHtml();
            this.lastPageButtonText = survey.getLastPageButtonText();
            this.lastPageButtonTarget = survey.getLastPageButtonTarget();

            // Derives page data from the freshly parsed survey, before any page lookup reads it.
            this.surveyData.extrapolatePages();
        } else {
            LoggingUtils.logi("Could not find survey with " + this.surveyUUID + " in DB");
        }
    }

	public int getPageCount() {
		// Gives 0 before loading or when the survey was not in the database.
		return surveyData != null ? surveyData.getPageCount() : 0;
	}

    public SurveyData getData() {
        return surveyData;
    }

	/**
	 * Resolves in two steps: page id to the UUID of a question or matrix row, then that UUID to
	 * its screen; null when no screen matches.
	 */
	public SurveyScreen getScreen(int pageId) {
        String questionUUID = surveyData.getQuestionOrRowUUIDFromPageId(pageId);

        SurveyScreen screen = surveyData.getScreenForUUID(questionUUID);
        if (screen == null) {
            LoggingUtils.logi("no survey question found for pageId " + pageId);
        }

        return screen;
	}

    public SurveyQuestion getQuestion(int pageId) {
        return surveyData.getQuestionOfScreenPageId(pageId);
    }

	/**
	 * Returns true whenever the stored value differed and was overwritten, including the first
	 * write; an equal value is left alone and gives false. A missing entry reads as "", so saving
	 * "" for a new key also returns false.
	 */
	public boolean persistQuestionOnUpdate(final String value, String qUuid) {
        if (context == null) {return false; }
        boolean firstInsert = false;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
		String answerStr = preferences.getString(PREFERENCE_PAGE_RESULT + "_" + qUuid, "");

		if (!(answerStr.equals(value))) {

            LoggingUtils.logd("Persisting question on update : " + value + " uuid: " + qUuid);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREFERENCE_PAGE_RESULT + "_" + qUuid, value);
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();

            firstInsert = true;
		}

        return firstInsert;
	}

    /**
     * Overwrites without comparing; used only for pushed answers after they were applied to the
     * question.
     */
    private void persistQuestion(final String jsonResult, String qUuid) {
        if (context == null) {return; }

        LoggingUtils.logd("Persisting json : " + jsonResult + " on questionUUID " + qUuid);

        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_PAGE_RESULT + "_" + qUuid, jsonResult);
        editor.apply();
    }

    /**
     * Normalises the stored fragment: a stored "null" becomes "", and text not starting with "{"
     * is wrapped, so "\"color\":\"red\"" becomes "{\"color\":\"red\"}", a parseable object.
     */
    public String getAnswerJSON(String name, String uuid) {
        if (context == null) {return null; }
        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        String jsonResult = preferences.getString(PREFERENCE_PAGE_RESULT + "_" + name + "_" +
                uuid, "");

        if (jsonResult.equals("null")) {
            jsonResult = "";
        }

        if (!jsonResult.equals("") && !jsonResult.startsWith("{")) {
            jsonResult = "{" + jsonResult + "}";
        }
        return jsonResult;
    }

    /**
     * Merges a stored answer back into the question. fromPush is false, so nothing is saved again
     * and no broadcast is sent. Empty or "{}" results are skipped, and unparsable text is only
     * logged.
     */
    public void synchronizeQuestionAnswersWithLocal(SurveyQuestion question, String uuid) {
        String jsonResult = getAnswerJSON(question.getName(), uuid);
        if (!jsonResult.equals("") && !jsonResult.equals("{}")) {
            try {
                JSONObject q = new JSONObject(jsonResult);
                synchronizeAnswers(question, q, false);
            } catch(JSONException e) {
                LoggingUtils.logd("Could not parse JSON " + jsonResult);
            }
        }

    }

    /**
     * Same normalisation as the two-argument form, but keyed by the name alone, the key
     * persistQuestion writes.
     */
    public String getAnswerJSON(String name) {
        if (context == null) {return null; }
        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        String jsonResult = preferences.getString(PREFERENCE_PAGE_RESULT + "_" + name, "");

        if (jsonResult.equals("null")) {
            jsonResult = "";
        }

        if (!jsonResult.equals("") && !jsonResult.startsWith("{")) {
            jsonResult = "{" + jsonResult + "}";
        }
        return jsonResult;
    }

    public void synchronizeMyQuestionAnswersWithLocal(SurveyQuestion question) {
        String jsonResult = getAnswerJSON(question.getName());
        if (!jsonResult.equals("") && !jsonResult.equals("{}")) {
            try {
                JSONObject q = new JSONObject(jsonResult);
                synchronizeAnswers(question, q, false);
            } catch(JSONException e) {
                LoggingUtils.logd("Could not parse JSON " + jsonResult);
            }
        }

    }

    public Gson getGson() {
		return gson;
	}

	/**
	 * Writes into the same preferences file as the answers, so clearSavedQuestionAnswers also
	 * removes these values.
	 */
	public void putIntSharedPreferences(final String key, final int val) {
        if (context == null) {return; }
        final SharedPreferences pref = context.getSharedPreferences(
				SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, val);
		editor.apply();
	}

	/**
	 * Built lazily from the application context, so the static queue does not keep this instance's
	 * context alive. Returns null if no queue exists yet and there is no context.
	 */
	public RequestQueue getRequestQueue() {

        if (requestQueue == null) {
            if( context != null ) {
                requestQueue = Volley.newRequestQueue(context.getApplicationContext(), "survey", 2, false, false);
                requestQueue.start();
            }
        }
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}


    /**
     * Expects a JSON array whose first element, read as text, is an object holding "answers_json".
     * Any failure, including a malformed or empty array, is swallowed and leaves the state
     * unchanged.
     */
    public void synchronizeAnswers(String answerJSON, boolean fromPush) {
        try {
            JSONArray q = new JSONArray(answerJSON);
            JSONObject o = new JSONObject(q.getString(0));
            synchronizeAnswers(o, fromPush);
        }
        catch (Throwable t) {
        }

    }


    /**
     * The "answers_json" value is itself a JSON string and is parsed a second time. Each key that
     * resolves to a known question hands the whole answers object on. Unknown keys are skipped,
     * and any error stops the loop with a log entry.
     */
    public void synchronizeAnswers(JSONObject o, boolean fromPush) {

        try {
            JSONObject answers = new JSONObject(o.getString("answers_json"));
            Iterator<String> keys = answers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                SurveyQuestion question = surveyData.getQuestionByUUID(key);
                if (question != null) {
                    synchronizeAnswers(question, answers, fromPush);
                }
            }
        }
        catch (Exception t) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + t);
        }

    }


    /**
     * Rebuilds the incoming answer as a "\"name\":value" fragment, the same shape
     * question.getAnswerJSON() returns. If the two are equal, the question is left untouched and
     * nothing is saved or broadcast.
     */
    public void synchronizeAnswers(SurveyQuestion question, JSONObject answers, boolean fromPush) {
        if (context == null) {return; }

        LoggingUtils.logd("synchronize answers for question " + question.getName());

        String questionKey = question.getName();
        JSONValueParser parser = new JSONValueParser(answers, questionKey);

        LoggingUtils.logd("Question name found: " + questionKey + ", value: " + parser.stringValue);
        String json;
        if (parser.isArray) {
            // Arrays keep their JSON text, e.g. "\"colors\":[\"red\",\"blue\"]".
            json = "\"" + questionKey + "\":" + parser.stringValue;

        } else if (parser.isString) {
            // Strings are quoted again, so "red" under "color" gives "\"color\":\"red\"".
            json = "\"" + questionKey + "\":\"" + parser.stringValue + "\"";

        } else {
            json = "\"" + questionKey + "\":" + parser.stringValue;
        }

        String questionJson = question.getAnswerJSON();
        LoggingUtils.logd("json remote/local " + json + " / " + questionJson);

        try {

            if (questionJson.equals(json)) {
                LoggingUtils.logd("no differences found in json");
                //no need to parse again, it's equal
                return;
            }

            LoggingUtils.logd("found different answer json, is remote: " + fromPush);
            // Old answers are cleared before the new ones are written, so the result replaces the
            // previous answer rather than merging with it.
            question.resetAnswers();

            if (parser.isArray) {
                for (int i = 0; i < parser.arrayValue.length(); i++) {

                    Object o = parser.arrayValue.get(i);

                    // Only string elements become answers; numbers or nested values in the array
                    // are dropped.
                    if( o instanceof String ) {
                        question.addAnswer( o.toString());
                    }

                }
            } else if (parser.isString) {
                question.addAnswer(parser.stringValue);
            }
            else if (question.getRows() != null){
                LoggingUtils.logd("parsing matrix type");

                for (SurveyRow row : question.getRows()) {
                    JSONObject rowObj = null;

                    // For "matrix", a row maps to one column value, e.g. {"row1":"good"}. The row
                    // and column indexes come from the question's own lookups.
                    if (question.getType().equals("matrix")) {
                        if( parser.objectValue.has(row.getValue()) ) {
                            String value = parser.objectValue.getString(row.getValue());
                            LoggingUtils.logd("found row value "+row.getValue() + " : " + value );

                            int rowIx = question.getRowIx(row.getValue());
                            int colIx = question.getColumnIx(value);
                            question.setAnswerValue(colIx, rowIx, value);
                        }
                        continue;
                    } else if (question.getType().equals("matrixdropdown") && parser.objectValue.has(row.getValue())) {
                        rowObj = parser.objectValue.getJSONObject(row.getValue());

                        LoggingUtils.logd("matrix dropdown, found row object for "+row.getValue());
                    }
                    else {
                        continue;
                    }

                    // columnIx follows the position in getColumns() and is increased even for
                    // columns absent from the row object, so the indexes stay aligned with the
                    // column list.
                    int columnIx = 0;
                    for (SurveyColumn column : question.getColumns()) {
                        if( rowObj.has(column.getName()) ) {
                            int rowIx = question.getRowIx(row.getValue());

                            LoggingUtils.logd("found value(s) for column "+column.getName());

                            boolean isArray = true;
                            try {
                                // First tries the cell as an array. Elements not among the
                                // column's choices are ignored, and each match is added, so
                                // several answers can share one cell.
                                JSONArray rowColObj = rowObj.getJSONArray(column.getName());
                                LoggingUtils.logd("is an array value");
                                for( int i = 0;  i < rowColObj.length(); i++ ) {
                                    String colStringVal = rowColObj.getString(i);
                                    if( column.getChoicesValues().contains(colStringVal) ) {
                                        LoggingUtils.logd("found answer "+colStringVal+" col "+columnIx+" row "+rowIx);
                                        question.addAnswerValue(columnIx, rowIx, colStringVal);
                                    }
                                }

                            } catch (JSONException e) {
                                LoggingUtils.logd("not an array value");
                                isArray = false;
                            }


                            // A cell that is not an array is stored as a single value, replacing
                            // whatever the cell held.
                            if( !isArray ) {
                                try {
                                    String colStringVal = rowObj.getString(column.getName());
                                    question.setAnswerValue(columnIx, rowIx, colStringVal);
                                    LoggingUtils.logd("string value found " + colStringVal + " col " + columnIx + " row " + rowIx);

                                } catch (JSONException e) {
                                    LoggingUtils.logd("not a string value");
                                    LoggingUtils.logd("type is "+rowObj.getClass());
                                    try {
                                        String colStringVal = rowObj.getString(column.getName());
                                        question.setAnswerValue(columnIx, rowIx, colStringVal);
                                        LoggingUtils.logd("string value found " + colStringVal + " col " + columnIx + " row " + rowIx);
                                    }
                                    catch (JSONException f) {
                                        LoggingUtils.logd("can't parse");
                                    }

                                }
                            }
                        }


                        ++columnIx;
                    }

                }

            }

            // Only pushed answers are persisted and announced. One broadcast goes out per page
            // containing the question, each carrying that page id.
            if( fromPush ) {
                this.persistQuestion(question.getAnswerJSON(), question.getName());
                for( int pageId : this.surveyData.getPagesOfQuestion(question.getName()) ) {
                    Intent intent = new Intent("BROADCAST_SURVEY_DOWNLOAD_FINISHED");
                    intent.putExtra(INTENT_SURVEY_PAGE_UPDATE, pageId);
                    this.context.sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            LoggingUtils.loge("Error parsing json " + e.getMessage(), e);
            return;
        }
    }



	/**
	 * Expects an array of single-key objects, e.g. "[{\"a\":1},{\"b\":2}]" gives {a=1, b=2}. Only
	 * each object's first name is read, a repeated key keeps the later value, and a parse error
	 * returns the entries gathered so far.
	 */
	public HashMap<String, Integer> convertToHashMap(String json) {
		String key = null;
		int val;
		JSONObject jsonObject;
		JSONArray jsonArray;
		HashMap<String, Integer> hashMap = new HashMap<String, Integer>();

		try {
			jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {

				jsonObject = jsonArray.getJSONObject(i);
				key = (String) jsonObject.names().get(0);
				val = jsonObject.getInt(key);
				hashMap.put(key, val);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hashMap;
	}

	public String getFirstPageHtml() {
		return firstPageHtml;
	}

	public String getFirstPageButtonText() {
		return firstPageButtonText;
	}

	public String getLastPageHtml() {
		return lastPageHtml;
	}

	public String getLastPageButtonText() {
		return lastPageButtonText;
	}

	public String getLastPageButtonTarget() {
		return lastPageButtonTarget;
	}

    public String getSurveyUUID() { return surveyUUID; }

    /**
     * Clears the whole preferences file: saved answers for every survey and any int values stored
     * through putIntSharedPreferences.
     */
    public static void clearSavedQuestionAnswers(Context context) {
        if( context != null ) {
            context.getSharedPreferences(SurveyState.SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
