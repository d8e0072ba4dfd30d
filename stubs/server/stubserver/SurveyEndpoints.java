package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The logged attendee's survey answers, kept per survey and attendee of the session
 * ({@link WallEndpoints#sessionAttendee}); 401 without one:
 * <pre>
 *   POST /v1/networks/{n}/surveys/{s}/answers   {"survey_answer": {"answers_json": "{question: answer, ...}"}}
 *                                               merges those answers into the kept ones; 201 {"survey_answer": {"answers_json": all}}
 *   GET  /v1/networks/{n}/surveys/{s}/answers   {question: answer, ...} (empty before any answer)
 * </pre>
 * Survey definitions and the event's matching survey are files the organiser puts and clients
 * get: PUT/GET /v1/networks/{n}/surveys/{s} (the SURVEY row as JSON) and
 * /v1/networks/{n}/events/{e}/matching_survey ({"matching_survey_uuid": ...}).
 * An attendee's answers to all surveys, as attendee JSON carries them in
 * survey_answer_json_payload ({@link #answersPayload}), are also written into the attendee's
 * record that {@link LoginEndpoints} keeps, so the profile shows them.
 */
public class SurveyEndpoints {

    private static final String ANSWERS = "/v1/networks/{n}/surveys/{s}/answers";

    public static void register(StubServer server) {
        // one lock: two answers posted at once both stay, and a GET sees the answers and the
        // attendee's profile from the same post
        server.route("POST", ANSWERS, request -> {
          synchronized (SurveyEndpoints.class) {
            String attendee = WallEndpoints.sessionAttendee(server, request);
            if (attendee == null) {
                return StubServer.Response.status(401);
            }
            JsonObject body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
            JsonElement sent = JsonParser.parseString(body.getAsJsonObject("survey_answer").get("answers_json").getAsString());
            File file = server.dataFile(request.path + "/" + attendee + ".json");
            JsonObject answers = read(file);
            if (sent.isJsonObject()) {
                for (Map.Entry<String, JsonElement> answer : sent.getAsJsonObject().entrySet()) {
                    answers.add(answer.getKey(), answer.getValue());
                }
            }
            file.getParentFile().mkdirs();
            replace(file, answers.toString());
            // the attendee's profile carries the answers too
            File record = server.dataFile("/v1/networks/" + request.pathParams.get("n") + "/attendee_records/" + attendee + ".json");
            if (record.isFile()) {
                JsonObject attendeeRecord = read(record);
                attendeeRecord.addProperty("survey_answer_json_payload", answersPayload(server, request.pathParams.get("n"), attendee));
                replace(record, attendeeRecord.toString());
            }
            JsonObject kept = new JsonObject();
            kept.addProperty("answers_json", answers.toString());
            JsonObject answer = new JsonObject();
            answer.add("survey_answer", kept);
            return StubServer.Response.json(201, answer.toString());
          }
        });

        server.route("GET", ANSWERS, request -> {
          synchronized (SurveyEndpoints.class) {
            String attendee = WallEndpoints.sessionAttendee(server, request);
            return attendee == null ? StubServer.Response.status(401)
                    : StubServer.Response.json(200, read(server.dataFile(request.path + "/" + attendee + ".json")).toString());
          }
        });
    }

    /**
     * [{"answers_json": "{question: answer, ...}"}] with the attendee's answers to every survey of
     * the network.
     */
    public static String answersPayload(StubServer server, String network, String attendee) throws IOException {
        JsonObject all = new JsonObject();
        File[] surveys = server.dataFile("/v1/networks/" + network + "/surveys").listFiles(File::isDirectory);
        for (File survey : surveys == null ? new File[0] : surveys) {
            for (Map.Entry<String, JsonElement> answer : read(new File(survey, "answers/" + attendee + ".json")).entrySet()) {
                all.add(answer.getKey(), answer.getValue());
            }
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("answers_json", all.toString());
        JsonArray array = new JsonArray();
        array.add(payload);
        return array.toString();
    }

    /** Writes the whole file at once: a GET reading it meanwhile sees the old or the new text, never an empty file. */
    private static void replace(File file, String text) throws IOException {
        java.nio.file.Path written = Files.createTempFile(file.getParentFile().toPath(), "answers", ".tmp");
        Files.write(written, text.getBytes(StandardCharsets.UTF_8));
        Files.move(written, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    private static JsonObject read(File file) throws IOException {
        return file == null || !file.isFile() ? new JsonObject()
                : JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
