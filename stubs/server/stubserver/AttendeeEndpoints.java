package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The networking server's attendee lists of an event (under /v1/networks/{network}, with the
 * X-Session-Token of a session; 401 without one), read from the attendees {@link LoginEndpoints}
 * keeps (attendee_records/{uuid}.json). An event's attendees are those whose account lists the
 * event or whose attendee_events name it; they come in sections by the first letter of the last
 * name ("-" for none; the app sends the label unencoded):
 * <pre>
 *   GET /attendees?event_uuid={e}&amp;meta_data_only=1     the sections: [{"label", "pageCount", "url"}]
 *   GET /attendees?event_id={e}&amp;section={label}[&amp;chat=true]
 *                          {"items": [attendee, ...], "pageCount", "URL"} with an ETag of the items;
 *                          304 for If-None-Match of the same ETag. chat=true adds each "chat_user"
 *   GET /events/{e}/mea_attendees?meta_data_only=1, ?section={label}   the same for MEA events
 * </pre>
 * One attendee's details and the matching scores are {@link LoginEndpoints}' GET /attendees/{uuid}
 * and GET /my_matching_scores.
 */
public class AttendeeEndpoints {

    private static final String API = "/v1/networks/{network}";

    public static void register(StubServer server) {
        server.route("GET", API + "/attendees", request -> answer(server, request,
                request.query.containsKey("event_uuid") ? request.query.get("event_uuid") : request.query.get("event_id")));
        server.route("GET", API + "/events/{event}/mea_attendees", request -> answer(server, request, request.pathParams.get("event")));
    }

    private static StubServer.Response answer(StubServer server, StubServer.Request request, String event) throws IOException {
        if (FavoritesEndpoints.sessionAttendee(server, request) == null) {
            return StubServer.Response.status(401);
        }
        if (event == null) {
            return StubServer.Response.status(422);
        }
        Map<String, JsonArray> sections = sections(server, request, event, "true".equals(request.query.get("chat")));
        String base = "http://" + request.header("Host") + request.path + "?" + (request.path.endsWith("/attendees") ? "event_id=" + event + "&" : "");
        if ("1".equals(request.query.get("meta_data_only"))) {
            JsonArray meta = new JsonArray();
            for (Map.Entry<String, JsonArray> section : sections.entrySet()) {
                JsonObject info = new JsonObject();
                info.addProperty("label", section.getKey());
                info.addProperty("pageCount", section.getValue().size());
                info.addProperty("url", base + "section=" + URLEncoder.encode(section.getKey(), "UTF-8"));
                meta.add(info);
            }
            return StubServer.Response.json(200, meta.toString());
        }
        String label = request.query.get("section");
        if (label == null) {
            return StubServer.Response.status(422);
        }
        JsonArray items = sections.containsKey(label) ? sections.get(label) : new JsonArray();
        String etag = "\"" + Integer.toHexString(items.toString().hashCode()) + "\"";
        StubServer.Response response;
        if (etag.equals(request.header("If-None-Match"))) {
            response = StubServer.Response.status(304);
        } else {
            JsonObject content = new JsonObject();
            content.add("items", items);
            content.addProperty("pageCount", items.size());
            content.addProperty("URL", base + "section=" + URLEncoder.encode(label, "UTF-8"));
            response = StubServer.Response.json(200, content.toString());
        }
        response.headers.put("ETag", etag);
        return response;
    }

    /** The event's attendees by section label, labels in order. */
    private static Map<String, JsonArray> sections(StubServer server, StubServer.Request request, String event, boolean chat) throws IOException {
        String network = "/v1/networks/" + request.pathParams.get("network");
        Map<String, JsonArray> sections = new TreeMap<>();
        File[] files = server.dataFile(network + "/attendee_records").listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return sections;
        }
        Arrays.sort(files);
        for (File file : files) {
            JsonObject attendee = record(server, network, file.getName().replace(".json", ""), chat);
            JsonObject account = read(server.dataFile(network + "/accounts/" + file.getName()));
            if (!contains(account == null ? null : account.get("events"), event) && !inEvents(attendee.get("attendee_events"), event)) {
                continue;
            }
            String last = attendee.has("last_name") && !attendee.get("last_name").isJsonNull() ? attendee.get("last_name").getAsString().trim() : "";
            String label = !last.isEmpty() && Character.isLetterOrDigit(last.charAt(0)) ? last.substring(0, 1).toUpperCase(Locale.ROOT) : "-";
            sections.computeIfAbsent(label, key -> new JsonArray()).add(attendee);
        }
        return sections;
    }

    /** An attendee's record as the lists give it; chat adds the account's email as "chat_user". */
    static JsonObject record(StubServer server, String network, String uuid, boolean chat) throws IOException {
        JsonObject attendee = read(server.dataFile(network + "/attendee_records/" + uuid + ".json"));
        JsonObject account = read(server.dataFile(network + "/accounts/" + uuid + ".json"));
        if (attendee != null && chat && account != null && account.has("email")) {
            attendee.add("chat_user", account.get("email"));
        }
        return attendee;
    }

    private static boolean contains(JsonElement list, String event) {
        if (list != null && list.isJsonArray()) {
            for (JsonElement element : list.getAsJsonArray()) {
                if (!element.isJsonNull() && event.equalsIgnoreCase(element.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inEvents(JsonElement attendeeEvents, String event) {
        if (attendeeEvents != null && attendeeEvents.isJsonArray()) {
            for (JsonElement element : attendeeEvents.getAsJsonArray()) {
                JsonElement uuid = element.isJsonObject() ? element.getAsJsonObject().get("event_uuid") : null;
                if (uuid != null && !uuid.isJsonNull() && event.equalsIgnoreCase(uuid.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject read(File file) throws IOException {
        return file == null || !file.isFile() ? null
                : JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
