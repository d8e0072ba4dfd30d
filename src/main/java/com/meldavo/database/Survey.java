/*
 * Models a survey: its identifier, title, type, data, and the HTML and button text of its first
 * and last pages. Instances are built from three sources, namely a JSON object, the first row of a
 * database cursor, or ContentValues, and each source passes its nine strings to the one
 * constructor. Static helpers run the survey queries from DBQueriesProvider. They either return
 * the raw cursor for the caller to close, or read it into a value or Survey and close it
 * themselves. Apart from the shortened title, the getters return the stored fields unchanged.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Survey implements Serializable {

    private String uuid;
    private String title;
    private String type;
    private String data;
    private String firstPageHtml;
    private String firstPageButtonText;
    private String lastPageHtml;
    private String lastPageButtonText;
    private String lastPageButtonTarget;

    public Survey(String uuid,
                          String title,
                          String type,
                          String data,
                          String firstPageHtml,
                          String firstPageButtonText,
                          String lastPageHtml,
                          String lastPageButtonText,
                          String lastPageButtonTarget) {
        this.uuid = uuid;
        // Only title goes through Utils.getNonNullString. Every other field is stored exactly as
        // passed in and may be null.
        this.title = Utils.getNonNullString(title);
        this.type = type;
        this.data = data;
        this.firstPageHtml = firstPageHtml;
        this.firstPageButtonText = firstPageButtonText;
        this.lastPageHtml = lastPageHtml;
        this.lastPageButtonText = lastPageButtonText;
        this.lastPageButtonTarget = lastPageButtonTarget;
    }

    /**
     * Runs the all-surveys query and returns the UUID of its first row. The result is null when
     * the query yields no cursor or the cursor has no rows. The cursor is closed whenever it is
     * non-null, whether or not a row was found.
     */
    public static String getFirstSurveyUUID(Context context) {
        Cursor cursor = getSurveyCursor(context);
        String surveyId = null;

        if(cursor != null) {
            if (cursor.moveToFirst()) {
                surveyId = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            }
            cursor.close();
        }

        return surveyId;
    }

    /**
     * The returned cursor belongs to the caller, who must close it. Callers in this class check it
     * for null before use.
     */
    public static Cursor getSurveyCursor(Context context) {
        return DBQueriesProvider.getAllSurveyQuery(context).toCursor(context);
    }

    /**
     * Runs the single-survey query for surveyID and hands back the cursor unread. The caller must
     * close it, as getSurveyFromDB does.
     */
    public static Cursor getCursor(Context context, String surveyID) {
        return DBQueriesProvider.getSurveyQuery(context, surveyID).toCursor(context);
    }

    /**
     * Returns null in two cases: when the query gives no cursor, and when the cursor is empty,
     * because getSurveyFromCursor returns null then. A non-null cursor is closed after it is read.
     */
    public static Survey getSurveyFromDB(Context context, String surveyID) {
        Cursor surveyCursor = DBQueriesProvider.getSurveyQuery(context, surveyID).toCursor(context);
        Survey survey = null;

        if (surveyCursor != null) {
            survey = getSurveyFromCursor(surveyCursor);
            surveyCursor.close();
        }

        return survey;
    }

    /**
     * A null object yields null instead of an exception. Each field is read by its snake_case key
     * through Utils.getStringFromJSON, and the order of the constructor arguments differs from the
     * order of the reads.
     */
    public static Survey getSurveyFromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        String uuid = Utils.getStringFromJSON(jsonObject, "uuid");
        String data = Utils.getStringFromJSON(jsonObject, "data");
        String title = Utils.getStringFromJSON(jsonObject, "title");
        String type = Utils.getStringFromJSON(jsonObject, "type");
        String firstPageHtml = Utils.getStringFromJSON(jsonObject, "first_page_html");
        String firstPageButtonText = Utils.getStringFromJSON(jsonObject, "first_page_button_text");
        String lastPageHtml = Utils.getStringFromJSON(jsonObject, "last_page_html");
        String lastPageButtonText = Utils.getStringFromJSON(jsonObject, "last_page_button_text");
        String lastPageButtonTarget = Utils.getStringFromJSON(jsonObject, "last_page_button_target");

        return new Survey(uuid,
                title,
                type,
                data,
                firstPageHtml,
                firstPageButtonText,
                lastPageHtml,
                lastPageButtonText,
                lastPageButtonTarget);
    }

    /**
     * Moves the cursor to its first row, so any earlier position is discarded and only that one
     * row is read. An empty cursor gives null. The cursor is not closed here, so the caller must
     * close it.
     */
    public static Survey getSurveyFromCursor(Cursor cursor) {
        Survey survey = null;

        if (cursor.moveToFirst()) {
            String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            String title = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
            String data = cursor.getString(cursor.getColumnIndex(EntityColumns.SURVEY_DATA));
            // The type column may be missing from the queried projection
            String type = cursor.getColumnIndex(EntityColumns.TYPE) > -1 ? cursor.getString(cursor.getColumnIndex(EntityColumns.TYPE)) : null;
            String firstPageHtml = cursor.getString(cursor.getColumnIndex(EntityColumns.FIRST_PAGE_HTML));
            String firstPageButtonText = cursor.getString(cursor.getColumnIndex(EntityColumns.FIRST_PAGE_BUTTON_TEXT));
            String lastPageHtml = cursor.getString(cursor.getColumnIndex(EntityColumns.LAST_PAGE_HTML));
            String lastPageButtonText = cursor.getString(cursor.getColumnIndex(EntityColumns.LAST_PAGE_BUTTON_TEXT));
            String lastPageButtonTarget = cursor.getString(cursor.getColumnIndex(EntityColumns.LAST_PAGE_BUTTON_TARGET));

            survey = new Survey(uuid,
                    title,
                    type,
                    data,
                    firstPageHtml,
                    firstPageButtonText,
                    lastPageHtml,
                    lastPageButtonText,
                    lastPageButtonTarget);
        }

        return survey;
    }

    /**
     * ContentValues.getAsString returns null for a key that is absent. A partial set of values
     * still builds a Survey, with null in every missing field except title, which the constructor
     * normalises.
     */
    public static Survey getSurveyFromContentValues(ContentValues contentValues) {
        String uuid = contentValues.getAsString(EntityColumns.UUID);
        String title = contentValues.getAsString(EntityColumns.TITLE);
        String data = contentValues.getAsString(EntityColumns.SURVEY_DATA);
        String type = contentValues.getAsString(EntityColumns.TYPE);
        String firstPageHtml = contentValues.getAsString(EntityColumns.FIRST_PAGE_HTML);
        String firstPageButtonText = contentValues.getAsString(EntityColumns.FIRST_PAGE_BUTTON_TEXT);
        String lastPageHtml = contentValues.getAsString(EntityColumns.LAST_PAGE_HTML);
        String lastPageButtonText = contentValues.getAsString(EntityColumns.LAST_PAGE_BUTTON_TEXT);
        String lastPageButtonTarget = contentValues.getAsString(EntityColumns.LAST_PAGE_BUTTON_TARGET);

        return new Survey(uuid,
                title,
                type,
                data,
                firstPageHtml,
                firstPageButtonText,
                lastPageHtml,
                lastPageButtonText,
                lastPageButtonTarget);
    }

    public String getUuid() {
        return uuid;
    }

    public String getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    // Returns the stored title shortened to 8 characters plus an ellipsis
    public String getTitle() {
        // Only the returned value is shortened; the stored field keeps the full title. For
        // example, "Feedback survey" is returned as "Feedback...", and a second call returns the
        // same.
        if(title != null && title.length() > 8) {
            // trim drops whitespace left at the cut. For example, "My test survey" is cut to "My
            // test " and returned as "My test...", which is 10 characters. A title of exactly 8
            // characters, such as "Feedback", fails the length check and is returned unchanged,
            // without an ellipsis.
            return title.substring(0, 8).trim() + "...";
        }
        return title;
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
}
