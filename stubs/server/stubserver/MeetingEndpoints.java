package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Meetings between attendees of an event (under /v1/networks/{network}, all with the X-Session-Token
 * of a session the login endpoints opened; 401 without one):
 * <pre>
 *   GET  /events/{e}/availability       the session attendee's availability: {"availability": {"event_time_spans":
 *                                       [{start_time, end_time, interval}], "blocked_time_spans": [{start_time, end_time}]}}
 *   POST /events/{e}/availability       {"availability": {"blocked_time_spans": [...]}} sets the blocked spans: 200
 *   GET  /meetings/time_slots?event_uuid=&invitee_uuid=   {"time_slots": [slot]}: the slots open to both attendees
 *   POST /meetings                      {event_uuid, invitee_uuid, time_slot_id, priority}: a pending meeting in that
 *                                       slot, 200 {"meeting"}; 422 {"code": "meeting_already_exists", "uuid"} when the
 *                                       two have a pending or accepted one, {"code": "time_no_longer_available"} when
 *                                       the slot isn't open to both
 *   GET  /meetings?event_uuid=          the session attendee's meetings at the event, a JSON array
 *   GET  /meetings/{m}?event_uuid=      {"meeting"} (404 unless the session attendee takes part)
 *   POST /meetings/{m}/accept|decline|cancel   {"meeting"}; accept and decline are the invitee's, for a pending
 *                                       meeting; cancel ends a pending (rejected when the invitee cancels) or accepted
 *                                       one; 422 {"code": "action_not_allowed"} otherwise
 * </pre>
 * The event's slots are seeded with a PUT of /v1/networks/{n}/events/{e}/meeting_time_slots.json, a JSON array
 * of {id (number), start_time, end_time (seconds), location_&lt;lang&gt;: place}; the times of the slots are the
 * event's meeting times, which every attendee has unless blocked. A slot is open to two attendees when neither
 * blocked its time, neither has a pending or accepted meeting overlapping it and no such meeting holds it. A meeting
 * is {uuid, event_uuid, state, start_time, end_time, priority, time_slot_id, location_&lt;lang&gt;, initiator,
 * invitee (the attendee records as the attendee lists give them, with "chat_user")}, kept as
 * /v1/networks/{n}/meeting_records/{m}.json with the two uuids.
 * Meeting ratings are favourites of category "ratings" ({@link FavoritesEndpoints}).
 */
public class MeetingEndpoints {

    private static final String API = "/v1/networks/{network}";

    public static void register(StubServer server) {
        server.route("GET", API + "/events/{event}/availability", request -> {
            String me = FavoritesEndpoints.sessionAttendee(server, request);
            if (me == null) {
                return StubServer.Response.status(401);
            }
            JsonArray times = new JsonArray();
            for (JsonObject slot : slots(server, request, request.pathParams.get("event"))) {
                JsonObject span = new JsonObject();
                span.add("start_time", slot.get("start_time"));
                span.add("end_time", slot.get("end_time"));
                span.addProperty("interval", slot.get("end_time").getAsLong() - slot.get("start_time").getAsLong());
                if (!times.contains(span)) {
                    times.add(span);
                }
            }
            JsonObject availability = new JsonObject();
            availability.add("event_time_spans", times);
            availability.add("blocked_time_spans", blocked(server, request, request.pathParams.get("event"), me));
            JsonObject answer = new JsonObject();
            answer.add("availability", availability);
            return StubServer.Response.json(200, answer.toString());
        });

        server.route("POST", API + "/events/{event}/availability", request -> {
            String me = FavoritesEndpoints.sessionAttendee(server, request);
            if (me == null) {
                return StubServer.Response.status(401);
            }
            JsonObject availability = body(request).getAsJsonObject("availability");
            if (availability == null || !availability.has("blocked_time_spans")) {
                return StubServer.Response.status(422);
            }
            JsonObject kept = new JsonObject();
            kept.add("blocked_time_spans", availability.getAsJsonArray("blocked_time_spans"));
            write(server.dataFile(network(request) + "/events/" + request.pathParams.get("event") + "/blocked_times/" + me + ".json"), kept);
            return StubServer.Response.json(200, "{}");
        });

        server.route("GET", API + "/meetings", request -> {
            String me = FavoritesEndpoints.sessionAttendee(server, request);
            if (me == null) {
                return StubServer.Response.status(401);
            }
            JsonArray answer = new JsonArray();
            for (JsonObject meeting : meetings(server, request)) {
                if (takesPart(meeting, me) && text(meeting, "event_uuid").equals(request.query.get("event_uuid"))) {
                    answer.add(present(server, request, meeting));
                }
            }
            return StubServer.Response.json(200, answer.toString());
        });

        server.route("GET", API + "/meetings/{meeting}", request -> {
            String me = FavoritesEndpoints.sessionAttendee(server, request);
            if (me == null) {
                return StubServer.Response.status(401);
            }
            JsonObject meeting = meeting(server, request, request.pathParams.get("meeting"));
            return meeting == null || !takesPart(meeting, me) ? StubServer.Response.status(404) : answer(server, request, meeting);
        });

        // Added after /meetings/{meeting}, so it wins for this path.
        server.route("GET", API + "/meetings/time_slots", request -> {
            String me = FavoritesEndpoints.sessionAttendee(server, request);
            String invitee = request.query.get("invitee_uuid");
            if (me == null) {
                return StubServer.Response.status(401);
            }
            JsonArray open = new JsonArray();
            for (JsonObject slot : openSlots(server, request, request.query.get("event_uuid"), me, invitee)) {
                open.add(slot);
            }
            JsonObject answer = new JsonObject();
            answer.add("time_slots", open);
            return StubServer.Response.json(200, answer.toString());
        });

        server.route("POST", API + "/meetings", request -> {
            String me = FavoritesEndpoints.sessionAttendee(server, request);
            if (me == null) {
                return StubServer.Response.status(401);
            }
            JsonObject body = body(request);
            String event = text(body, "event_uuid");
            String invitee = text(body, "invitee_uuid");
            if (event == null || invitee == null || invitee.equals(me) || !body.has("time_slot_id")) {
                return StubServer.Response.status(422);
            }
            synchronized (MeetingEndpoints.class) {
                for (JsonObject held : meetings(server, request)) {
                    if (event.equals(text(held, "event_uuid")) && active(held) && takesPart(held, me) && takesPart(held, invitee)) {
                        return StubServer.Response.json(422, "{\"code\": \"meeting_already_exists\", \"uuid\": \"" + text(held, "uuid") + "\"}");
                    }
                }
                JsonObject slot = null;
                for (JsonObject open : openSlots(server, request, event, me, invitee)) {
                    if (open.get("id").getAsString().equals(body.get("time_slot_id").getAsString())) {
                        slot = open;
                    }
                }
                if (slot == null) {
                    return StubServer.Response.json(422, "{\"code\": \"time_no_longer_available\"}");
                }
                JsonObject meeting = new JsonObject();
                for (Map.Entry<String, JsonElement> field : slot.entrySet()) {
                    if (field.getKey().startsWith("location_")) {
                        meeting.add(field.getKey(), field.getValue());
                    }
                }
                meeting.addProperty("uuid", UUID.randomUUID().toString());
                meeting.addProperty("event_uuid", event);
                meeting.addProperty("state", "pending");
                meeting.add("start_time", slot.get("start_time"));
                meeting.add("end_time", slot.get("end_time"));
                meeting.add("time_slot_id", slot.get("id"));
                meeting.addProperty("priority", text(body, "priority") != null ? text(body, "priority") : "low");
                meeting.addProperty("initiator_uuid", me);
                meeting.addProperty("invitee_uuid", invitee);
                store(server, request, meeting);
                return answer(server, request, meeting);
            }
        });

        server.route("POST", API + "/meetings/{meeting}/{action}", request -> {
            String me = FavoritesEndpoints.sessionAttendee(server, request);
            if (me == null) {
                return StubServer.Response.status(401);
            }
            synchronized (MeetingEndpoints.class) {
                JsonObject meeting = meeting(server, request, request.pathParams.get("meeting"));
                if (meeting == null || !takesPart(meeting, me)) {
                    return StubServer.Response.status(404);
                }
                String state = text(meeting, "state");
                boolean invitee = me.equals(text(meeting, "invitee_uuid"));
                String next = null;
                switch (request.pathParams.get("action")) {
                    case "accept":
                        next = invitee && "pending".equals(state) ? "accepted" : null;
                        break;
                    case "decline":
                        next = invitee && "pending".equals(state) ? "rejected" : null;
                        break;
                    case "cancel":
                        next = "pending".equals(state) ? (invitee ? "rejected" : "cancelled") : "accepted".equals(state) ? "cancelled" : null;
                        break;
                    default:
                        return StubServer.Response.status(404);
                }
                if (next == null) {
                    return StubServer.Response.json(422, "{\"code\": \"action_not_allowed\"}");
                }
                meeting.addProperty("state", next);
                store(server, request, meeting);
                return answer(server, request, meeting);
            }
        });
    }

    /** The event's slots open to both attendees. */
    private static List<JsonObject> openSlots(StubServer server, StubServer.Request request, String event, String one, String other) throws IOException {
        List<JsonObject> open = new ArrayList<>();
        if (event == null || other == null) {
            return open;
        }
        JsonArray blockedOne = blocked(server, request, event, one);
        JsonArray blockedOther = blocked(server, request, event, other);
        List<JsonObject> active = new ArrayList<>();
        for (JsonObject meeting : meetings(server, request)) {
            if (event.equals(text(meeting, "event_uuid")) && active(meeting)) {
                active.add(meeting);
            }
        }
        for (JsonObject slot : slots(server, request, event)) {
            long start = slot.get("start_time").getAsLong();
            long end = slot.get("end_time").getAsLong();
            boolean free = !within(blockedOne, start) && !within(blockedOther, start);
            for (JsonObject meeting : active) {
                boolean overlaps = meeting.get("start_time").getAsLong() < end && start < meeting.get("end_time").getAsLong();
                if (meeting.get("time_slot_id").getAsString().equals(slot.get("id").getAsString())
                        || (overlaps && (takesPart(meeting, one) || takesPart(meeting, other)))) {
                    free = false;
                }
            }
            if (free) {
                open.add(slot);
            }
        }
        return open;
    }

    private static boolean within(JsonArray spans, long time) {
        for (JsonElement span : spans) {
            JsonObject blocked = span.getAsJsonObject();
            if (blocked.get("start_time").getAsLong() <= time && time < blocked.get("end_time").getAsLong()) {
                return true;
            }
        }
        return false;
    }

    private static boolean active(JsonObject meeting) {
        return "pending".equals(text(meeting, "state")) || "accepted".equals(text(meeting, "state"));
    }

    private static boolean takesPart(JsonObject meeting, String attendee) {
        return attendee != null && (attendee.equals(text(meeting, "initiator_uuid")) || attendee.equals(text(meeting, "invitee_uuid")));
    }

    /** The meeting as the app reads it, with the two attendees' records. */
    private static JsonObject present(StubServer server, StubServer.Request request, JsonObject meeting) throws IOException {
        JsonObject shown = meeting.deepCopy();
        for (String party : new String[]{"initiator", "invitee"}) {
            String uuid = text(meeting, party + "_uuid");
            JsonObject attendee = AttendeeEndpoints.record(server, network(request), uuid, true);
            if (attendee == null) {
                attendee = new JsonObject();
                attendee.addProperty("uuid", uuid);
            }
            shown.add(party, attendee);
        }
        return shown;
    }

    private static StubServer.Response answer(StubServer server, StubServer.Request request, JsonObject meeting) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("meeting", present(server, request, meeting));
        return StubServer.Response.json(200, answer.toString());
    }

    private static List<JsonObject> slots(StubServer server, StubServer.Request request, String event) throws IOException {
        List<JsonObject> slots = new ArrayList<>();
        File file = event == null || event.contains("/") ? null : server.dataFile(network(request) + "/events/" + event + "/meeting_time_slots.json");
        if (file != null && file.isFile()) {
            for (JsonElement slot : JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
                slots.add(slot.getAsJsonObject());
            }
        }
        return slots;
    }

    private static JsonArray blocked(StubServer server, StubServer.Request request, String event, String attendee) throws IOException {
        JsonObject kept = attendee == null || attendee.contains("/") ? null
                : read(server.dataFile(network(request) + "/events/" + event + "/blocked_times/" + attendee + ".json"));
        return kept == null ? new JsonArray() : kept.getAsJsonArray("blocked_time_spans");
    }

    private static List<JsonObject> meetings(StubServer server, StubServer.Request request) throws IOException {
        List<JsonObject> meetings = new ArrayList<>();
        File[] files = server.dataFile(network(request) + "/meeting_records").listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                meetings.add(read(file));
            }
        }
        return meetings;
    }

    private static JsonObject meeting(StubServer server, StubServer.Request request, String uuid) throws IOException {
        return uuid.contains("/") ? null : read(server.dataFile(network(request) + "/meeting_records/" + uuid + ".json"));
    }

    private static void store(StubServer server, StubServer.Request request, JsonObject meeting) throws IOException {
        write(server.dataFile(network(request) + "/meeting_records/" + text(meeting, "uuid") + ".json"), meeting);
    }

    private static String network(StubServer.Request request) {
        return "/v1/networks/" + request.pathParams.get("network");
    }

    private static JsonObject body(StubServer.Request request) {
        try {
            JsonElement json = JsonParser.parseString(request.bodyText());
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static synchronized JsonObject read(File file) throws IOException {
        return file == null || !file.isFile() ? null
                : JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static synchronized void write(File file, JsonObject json) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
