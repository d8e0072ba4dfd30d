/*
 * Helper functions for per-event JSON storage on the external user-data path. One function creates
 * an empty file under a directory named after the current event's identifier. Two overloads look
 * up an entity's existing notes file there. Another serializes a map of notes into one JSONObject.
 * The last parses matching scores with Gson and returns them keyed by the other attendee, along
 * with the lowest and highest total score.
 */
package com.meldavo.favorites;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.MatchingScore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStorageUtils {


    /**
     * Only fields marked with Gson's Expose annotation are read or written by this instance.
     */
    private static Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /* If storable was already created returns "true" */
    static boolean createFavoritesOrNotesJsonFileForCurrentEventForEntity(String storableName, String storableNamePostfix){

        File rootMEGDataDirectory = new File(MultiEventsApplication.getInstance().getExternalUserDataStoragePath());

        boolean success = rootMEGDataDirectory.exists();
        if(!success) success = rootMEGDataDirectory.mkdirs();

        if(success){
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if(currentEvent != null){
                String eventDirectoryName = currentEvent.getIdentifier();
                File currentEventDirectory = new File(rootMEGDataDirectory, eventDirectoryName);
                success = currentEventDirectory.exists();

                if(!success) success = currentEventDirectory.mkdirs();

                if(success){
                    File file = new File(currentEventDirectory, storableName+storableNamePostfix);

                    if(!file.exists()){
                        try {
                            success = file.createNewFile();
                        } catch (IOException e) {
                            success = false;
                            e.printStackTrace();
                        }
                    }
                    else{
                        success = true;
                    }
                    return success;
                }
            }
        }

        return false;
    }

    /* If notes json file does not exist returns null */
    /* WARNING!! Use for NOTES only! */
    public static File getCurrentEventNotesFileForEntity(DatabaseEntityHelper.DatabaseEntityAliases dbEntityName){

        String rootDirectoryPath = MultiEventsApplication.getInstance().getExternalUserDataStoragePath();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if(currentEvent != null){
            String currentEventName = currentEvent.getIdentifier();

            // The root path is joined to the identifier without a separator, so this expects the
            // storage path to end with one. The file name uses the alias's string form plus
            // "_notes.json".
            File notesFileForEntity = new File(rootDirectoryPath + currentEventName, dbEntityName + "_notes.json");
            if(notesFileForEntity.exists()){
                return notesFileForEntity;
            }
        }

        return null;
    }

    /**
     * Same lookup as the alias overload, taking the entity name as a plain string.
     */
    public static File getCurrentEventNotesFileForEntity(String dbEntityName){

        String rootDirectoryPath = MultiEventsApplication.getInstance().getExternalUserDataStoragePath();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if(currentEvent != null){
            String currentEventName = currentEvent.getIdentifier();

            File notesFileForEntity = new File(rootDirectoryPath + currentEventName, dbEntityName + "_notes.json");
            if(notesFileForEntity.exists()){
                return notesFileForEntity;
            }
        }

        return null;
    }



    public static JSONObject getJsonObjectFromHashMap(HashMap<String, Note> hashMap){

        JSONObject result = new JSONObject();

        for (Enumeration<String> e = Collections.enumeration(hashMap.keySet()) ; e.hasMoreElements() ;) {
            String key = e.nextElement();
            // A null map value throws here, outside the try. A JSONException from put is only
            // logged, and that key is left out.
            JSONObject object = hashMap.get(key).toJSONObject();

            try {
                result.put(key, object);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The returned array holds the score map at index 0, the lowest total at index 1 and the
     * highest at index 2. An empty array gives an empty map with 100 and 0.
     */
    public static Object[] matchingScoresFromJSON(JSONArray scores, String currentAttendeeUuid){
        Object[] result = new Object[3];
        HashMap<String, MatchingScore> scoresHashMap = new HashMap<>();

        int minimalTotalScore = 100;
        int maximalTotalScore = 0;
        try {
            String scoresJson = scores.toString();
            Type type = new TypeToken<MatchingScore[]>() {
            }.getType();
            MatchingScore matchingScoreArray[] = GSON.fromJson(scoresJson, type);
            for (MatchingScore match: matchingScoreArray) {
                // Keys each score by the other party's UUID: the match UUID when the current
                // attendee is the score's attendee, otherwise the attendee UUID. A later score for
                // the same key replaces an earlier one.
                if(currentAttendeeUuid.equalsIgnoreCase(match.attendee_uuid)){
                    scoresHashMap.put(match.match_uuid, match);
                }
                else{
                    scoresHashMap.put(match.attendee_uuid, match);
                }

                // With totals 40 and 75, the minimum falls from 100 to 40 and the maximum rises
                // from 0 to 75.
                if(minimalTotalScore > match.total_score){
                    minimalTotalScore = match.total_score;
                }

                if(maximalTotalScore < match.total_score){
                    maximalTotalScore = match.total_score;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        result[0] = scoresHashMap;
        result[1] = minimalTotalScore;
        result[2] = maximalTotalScore;
        return result;
    }

}
