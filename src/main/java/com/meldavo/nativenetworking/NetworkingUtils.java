/*
 * Converts server replies and stored strings to and from app objects, and handles logout and the
 * wiping of user data. HTTP response bodies are read into a JSONObject or JSONArray, from which
 * the session token, chat API key, permissions and result code are taken; most parse failures are
 * printed and become null or a shorter or empty list instead of an exception. Lists of strings,
 * topics, wall-post comments and check-in events are flattened into delimited strings and read
 * back by the matching split methods, so both sides must use the same delimiter. The logout
 * methods reset flags in the app's shared preferences, and clearAllUserData also empties the local
 * databases and managers. The remaining methods build button backgrounds and check email and
 * password input.
 */
package com.meldavo.nativenetworking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Patterns;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.CheckInEvent;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.database.Topic;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.FragmentUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkingUtils {
    private static Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static String getSessionTokenFromJSONObject(JSONObject jsonObject) {
        String sessionToken = null;
        try {
            // getString throws when the key is absent, and the catch turns that into a null
            // return, so callers must handle null.
            sessionToken = jsonObject.getString("session_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sessionToken;
    }

    public static String getApiKeyFromJSONObject(JSONObject jsonObject) {
        String chatApiKey = null;
        try {
            chatApiKey = jsonObject.getString("api_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return chatApiKey;
    }

    public static JSONObject getPermissionsFromJsonObject(JSONObject jsonObject) {
        JSONObject permissions = null;
        try {
            if (jsonObject != null) {
                // Two shapes are accepted: {"permissions":{"events":{...}}} or a bare
                // {"events":{...}}. When "permissions" is present but holds no "events", null is
                // returned without looking for a top-level "events".
                if (jsonObject.has("permissions")) {
                    // getJSONObject throws when the value is not an object, and the catch then
                    // leaves permissions null.
                    JSONObject jsonPermissions = jsonObject.getJSONObject("permissions");
                    if (jsonPermissions.has("events")) {
                        permissions = jsonPermissions.getJSONObject("events");
                    }
                } else if (jsonObject.has("events")) {
                    permissions = jsonObject.getJSONObject("events");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return permissions;
    }

    public static String getCodeFromResponseBody(HttpResponse response) {
        JSONObject jsonObject = getJSONObjectFromResponseBody(response);
        String code = null;
        try {
            // If the body could not be parsed, jsonObject is null and this call throws a
            // NullPointerException; catching Exception rather than JSONException makes that case
            // return null as well.
            code = jsonObject.getString("code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    public static String getApplicationName() {
        String appName;
        String appPackage = (MultiEventsApplication.getInstance()
                .getApplicationPackage());
        // Keeps the text after the last dot, so "com.example.myapp" gives "myapp"; with no dot,
        // lastIndexOf returns -1 and the whole package name is returned.
        appName = appPackage.substring(appPackage.lastIndexOf('.') + 1);
        return appName;
    }

    /**
     * @return null - if something wrong happened while dealing with httpResponse
     */
    public static JSONObject getJSONObjectFromResponseBody(HttpResponse httpResponse) {
        if (httpResponse == null) {
            return null;
        }
        JSONObject jObj = null;
        // The reader's buffer holds 8 chars, and try-with-resources closes the reader and with it
        // the entity's stream. Any failure, whether from I/O, a null entity or invalid JSON, ends
        // in the catch and a null return.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8)) {
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Line breaks are re-added as "\n"; the JSON parser treats them as whitespace, so
                // the text parses the same as the raw body.
                sb.append(line).append("\n");
            }

            String json = sb.toString();
            jObj = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }

    /**
     * @return null - if something wrong happened while dealing with httpResponse
     */
    public static JSONArray getJSONArrayFromResponseBody(HttpResponse httpResponse) {
        JSONArray jArray = null;
        // Reads the body the same way as getJSONObjectFromResponseBody, but the body must be a
        // top-level JSON array; an object body fails to parse and gives null.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"), 8)) {
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            String json = sb.toString();
            jArray = new JSONArray(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jArray;
    }

    public static ArrayList<String> jsonArrayToArrayListOfStrings(JSONArray jsonArray) {
        // The list is sized to the array, and an element whose getString throws is skipped, so the
        // result can be shorter than the input.
        ArrayList<String> listOfStrings = new ArrayList<String>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                listOfStrings.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listOfStrings;
    }

    public static ArrayList<WallPostComment> jsonArrayToArrayListOfWallpostComments(JSONArray jsonArray) {
        ArrayList<WallPostComment> listOfComments = new ArrayList<WallPostComment>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Each element must be a JSON object; one that is not throws JSONException and is
                // left out of the list.
                listOfComments.add(WallPostComment.wallpostCommentFromJSON(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listOfComments;
    }

    public static ArrayList<CheckInEvent> jsonArrayToArrayListOfCheckInEvent(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<CheckInEvent>();
        }
        ArrayList<CheckInEvent> listOfEvents = new ArrayList<CheckInEvent>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Each element is taken as text and parsed into a CheckInEvent by the @Expose-only
                // Gson.
                listOfEvents.add(GSON.fromJson(jsonArray.getString(i), CheckInEvent.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listOfEvents;
    }

    public static List<Topic> stringToArrayListOfTopics(String stringOfTopicStrings) {
        List<Topic> listOfStrings = new ArrayList<>();
        if (stringOfTopicStrings != null && stringOfTopicStrings.length() > 0) {
            if (stringOfTopicStrings.contains("|")) {
                // The pipe is escaped because split takes a regex, where a bare "|" matches the
                // empty string and would split between every character; "x|y" gives two tokens,
                // and a token that Topic.getTopicFromString rejects is left out.
                String[] arrayOfTopicStrings = stringOfTopicStrings.split("\\|");
                for (String topicString : arrayOfTopicStrings) {
                    try {
                        listOfStrings.add(Topic.getTopicFromString(topicString));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    listOfStrings.add(Topic.getTopicFromString(stringOfTopicStrings));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return listOfStrings;
    }

    public static ArrayList<String> stringToArrayList(String string, String delimiter) {
        ArrayList<String> listOfStrings = new ArrayList<String>();
        // StringTokenizer treats each character of delimiter as a separator of its own and skips
        // empty tokens, so "a,,b" with "," gives [a, b]; a null string throws.
        StringTokenizer st = new StringTokenizer(string, delimiter);
        while (st.hasMoreTokens()) {
            listOfStrings.add(st.nextToken());
        }
        return listOfStrings;
    }

    public static ArrayList<WallPostComment> stringToArrayListOfWallComments(String string, String delimiter) {
        ArrayList<WallPostComment> listOfComments = new ArrayList<WallPostComment>();
        StringTokenizer st = new StringTokenizer(string, delimiter);
        while (st.hasMoreTokens()) {
            String comment = st.nextToken();
            // Only tokens that contain a comma are parsed as JSON objects, and the others are
            // dropped. The delimiter must not appear inside a comment's JSON, or the tokenizer
            // would cut that comment apart.
            if (comment != null && comment.contains(",")) {
                try {
                    listOfComments.add(WallPostComment.wallpostCommentFromJSON(new JSONObject(comment)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return listOfComments;
    }

    public static ArrayList<CheckInEvent> stringToCheckedInEventList(String stringJSonList) {
        ArrayList<CheckInEvent> listOfEvents = new ArrayList<CheckInEvent>();
        if (stringJSonList == null) {
            return listOfEvents;
        }
        try {
            JSONArray jsonArray = new JSONArray(stringJSonList);
            // listOfEvents is replaced only after the whole conversion succeeds. Catching
            // Exception also covers Gson's unchecked parse errors, and either kind of failure
            // returns the empty list.
            listOfEvents = jsonArrayToArrayListOfCheckInEvent(jsonArray);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return listOfEvents;
    }

    /**
     * Tokens must have the form "name,count", e.g. "java,3;kotlin,5" with ";" gives two topics.
     * Without the delimiter the whole string is read as one topic; a
     * non-numeric count throws NumberFormatException.
     */
    public static ArrayList<Topic> stringToTopicsArrayList(String str, String delimiter) {
        ArrayList<Topic> topics = new ArrayList<Topic>();
        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, delimiter);
            while (st.hasMoreTokens()) {
                String topic = st.nextToken();
                if (topic != null && topic.contains(",")) {
                    // Only the first two parts are used, so "java,3,x" gives the topic ("java",
                    // 3).
                    String[] parts = topic.split(",");
                    topics.add(new Topic(parts[0], Integer.valueOf(parts[1])));
                }
            }
        }
        return topics;
    }

    public static String arrayListToString(List<String> listOfStrings, String delimiter) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : listOfStrings) {
            // Each item is followed by the delimiter, and then the last character is cut off, so
            // ["a","b"] with "," goes from "a,b," to "a,b".
            stringBuilder.append(str).append(delimiter);
        }
        if (stringBuilder.length() > 2) {
            stringBuilder = new StringBuilder(stringBuilder.substring(0, stringBuilder.length() - 1));
        }
        return stringBuilder.toString();
    }

    public static String arrayListOfCommentsToString(List<WallPostComment> listOfStrings, String delimiter) {
        StringBuilder stringBuilder = new StringBuilder();
        for (WallPostComment comment : listOfStrings) {
            // Each comment is written as its JSON text, the form stringToArrayListOfWallComments
            // reads back with the same delimiter; the trailing delimiter is trimmed as in
            // arrayListToString.
            stringBuilder.append(comment.toJSONString()).append(delimiter);
        }
        if (stringBuilder.length() > 2) {
            stringBuilder = new StringBuilder(stringBuilder.substring(0, stringBuilder.length() - 1));
        }
        return stringBuilder.toString();
    }

    public static void logoutUser(Context context) {
        // The token and chat key are cleared on the manager first; the stored login flag is then
        // set to false, and apply() writes it asynchronously.
        NativeNetworkingManager.getInstance(context).setSessionToken(null);
        NativeNetworkingManager.getInstance(context).setChatApiKey(null);
        SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(context);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", false).apply();
        }

        if (context != null) {
            // context must be a FragmentActivity here, or the cast throws ClassCastException; a
            // null context skips the fragment cleanup.
            FragmentUtils.removeAllNetworkingFragmentsFromStack((FragmentActivity) context);
        }
    }

    public static void logoutUserCompletely(Context context) {
        // Runs the normal logout first and then also resets the signup and authentication flags;
        // each of the two apply() calls commits one flag asynchronously.
        logoutUser(context);
        SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(context);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", false).apply();
            sharedPreferences.edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).apply();
        }

    }

    public static void clearAllUserData(Context context) {
        // Shared preferences are cleared first, including the session token and chat key entries,
        // and then each local store is emptied in turn. getAppSharedPreferences must return
        // non-null here, because clearNetworkingSharedPreferences edits the result without a
        // check.
        clearNetworkingSharedPreferences(context);

        // Attendees
        AttendeeQueries.getInstance(context).deleteAttendeeDatabaseContents();

        // Messages
        MessageQueries.getInstance(context).deleteAllMessages();

        // Agenda
        MeetingQueries.getInstance(context).deleteAllMeetings();
        SessionReminderManager.getInstance(context).deleteSesssionReminders();

        // Surveys
        SurveyState.clearSavedQuestionAnswers(context);

        // Session favorites
        FavoritesManager.getInstance(context).deleteFavorites();
        NotesManager.getInstance(context).deleteNotes();

        EventsManager.getInstance().clearLoggedAttendee();
        EventsManager.getInstance().clearMatchingScores();
        // the attendee's permissions: without them the next start asks for a login again
        PermissionsManager.getInstance(context).deletePermissions();

        MessagingManagerZulip.getInstance(context).disconnect(true);
    }

    public static StateListDrawable getNetworkingButtonSelector(Context context, int buttonColor) {
        // A StateListDrawable uses the first state set that matches. Pressed must therefore come
        // before enabled, since a pressed button is also enabled, and the empty set, which matches
        // any state, must come last, where it serves as the disabled background.
        StateListDrawable stateListDrawable = new StateListDrawable();
        ShapeDrawable pressedShapeDrawable = new ShapeDrawable(new RectShape());
        // setColor also sets the paint's alpha from the colour, so setAlpha must come after it to
        // keep the 60% opacity.
        pressedShapeDrawable.getPaint().setColor(buttonColor);
        pressedShapeDrawable.getPaint().setAlpha(153); // 60%

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedShapeDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(buttonColor));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(context.getResources().getColor(R.color.disabled_button_background)));
        return stateListDrawable;
    }

    public static StateListDrawable getNetworkingSocialNetworkButtonSelector(int buttonColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        ShapeDrawable pressedShapeDrawable = new ShapeDrawable(new RectShape());
        pressedShapeDrawable.getPaint().setColor(buttonColor);
        pressedShapeDrawable.getPaint().setAlpha(153); // 60%

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedShapeDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(buttonColor));
        // The fallback reuses the pressed drawable, so a disabled social button looks like a
        // pressed one at 60% opacity and does not take the disabled colour.
        stateListDrawable.addState(new int[]{}, pressedShapeDrawable);
        return stateListDrawable;
    }

    private static boolean isEmailMatchesPattern(CharSequence target) {
        // Patterns.EMAIL_ADDRESS is Android's built-in address pattern; matches() requires the
        // whole text to fit it, not just a part of it.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Length and pattern are both checked on the trimmed text. A null email throws.
     */
    public static boolean isEmailValid(final String email) {
        String strippedMail = email.trim();
        int length = strippedMail.length();
        return  ((length >= NetworkingConstants.EMAIL_VALUE_MIN_LENGTH) && (length <= NetworkingConstants.EMAIL_VALUE_MAX_LENGTH)) && (isEmailMatchesPattern(strippedMail));
    }

    public static boolean isPasswordValid(final String password) {
        // password must not be null. The trimmed length must lie within both bounds, inclusive,
        // and no character classes are checked.
        String strippedPassword = password.trim();
        int length = strippedPassword.length();
        return ((length >= NetworkingConstants.PASSWORD_VALUE_MIN_LENGTH) && (length <= NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH));
    }

    private static void clearNetworkingSharedPreferences(Context context) {
        // All removals go through one editor and take effect together on apply(), which writes
        // asynchronously; removing a key that is not stored does nothing.
        SharedPreferences.Editor editor = ApplicationManager.getAppSharedPreferences(context).edit();
        editor.remove("SHARED_PREFERENCE_KEY_SESSION_TOKEN");
        editor.remove("SHARED_PREFERENCE_CHAT_API_KEY");
        editor.remove("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME");
        editor.remove("SHARED_PREFERENCE_PREVIOUS_EVENT");
        editor.remove("SHARED_PREFERENCE_LAST_ATTENDEE_FETCH_TIME");
        editor.remove("SHARED_PREFERENCE_USERS_FETCHED");
        editor.remove("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS");
        editor.remove("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN");
        editor.remove("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET");
        editor.remove("SHARED_PREFERENCE_BROADCAST_SYNC_FINISHED");
        editor.remove("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS");
        editor.remove("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL");
        editor.remove("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL");
        editor.remove("SHARED_PREFERENCE_LOGIN_SUCCESSFULL");
        editor.remove("SHARED_PREFERENCE_LINKEDIN_STATE");
        editor.remove("SHARED_PREFERENCE_IMPORT_SUCCESSFULL");
        editor.remove("HIGHEST_MATCHING_SCORE");
        editor.apply();
    }

    /*
     * (
     * (?=.*[a-z])       // Must Contain lowercase alphabet
     * (?=.*[@#$%])      // Must Contain special char @#$% (withSpecial)
     * (?=.*[A-Z])       // Must Contain Upper case (withUpperCase)
     * (?=.*\d)          // Must contain Digit (withDigit)
     * .{min,max}        // Length validation
     * )
     */
    public static boolean isPasswordValid(CharSequence newPassword, int minLength, int maxLength,
                                          boolean withSpecial, boolean withUpperCase,
                                          boolean withDigit) {

        // Lowercase is always required, and each of the other lookaheads is added only when its
        // flag is set. For minLength 8, maxLength 20 and only withDigit, the pattern is
        // "((?=.*[a-z])(?=.*\d).{8,20})", so "secret12" matches and "secret" does not.
        StringBuilder regExp = new StringBuilder("((?=.*[a-z])");
        if (withSpecial) {
            regExp.append("(?=.*[@#$%])");
        }
        if (withUpperCase) {
            regExp.append("(?=.*[A-Z])");
        }
        if (withDigit) {
            regExp.append("(?=.*\\d)");
        }
        regExp.append(".{");
        regExp.append(minLength);
        regExp.append(",");
        regExp.append(maxLength);
        regExp.append("})");

        // The pattern is built and compiled from the arguments on every call; a minLength above
        // maxLength makes Pattern.compile throw PatternSyntaxException.
        Pattern passwordRegExp = Pattern.compile(regExp.toString());

        Matcher matcher = passwordRegExp.matcher(newPassword);
        // matches() anchors the pattern to the whole input, so the length range covers the full
        // password; "." does not match line terminators, so a password that contains a newline
        // fails.
        return matcher.matches();
    }
}
