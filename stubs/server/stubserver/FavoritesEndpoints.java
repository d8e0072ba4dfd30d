package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * The networking server's favourites (under /v1/networks/{network}, all with the X-Session-Token
 * of a session the login endpoints opened; 401 without one). Favourites, notes, ratings, planned
 * seats and notifications are all favourites of a category:
 * <pre>
 *   GET    /favourites?event_id=[&attendee_id=][&category=]   the event's favourites as a JSON array of
 *                         {"id", "f_key", "f_value", "category", "attendee_uuid", "event_uuid", "created_at",
 *                         "updated_at"}, of one attendee and one category (ignoring case) when given
 *   POST   /favourites/post_favourite   {"favourite": {"event_id", "category", "f_key", "f_value"}} stores the
 *                         session attendee's favourite (replacing the one of the same event, category and f_key):
 *                         200 with it
 *   DELETE /favourites/{f_key}/{category}   removes the session attendee's favourites of that key and category
 *                         ("sessions" also stands for "session"): 200, or 404 when there was none
 * </pre>
 * They are kept as /v1/networks/{network}/favourite_records.json (a JSON array, which a PUT seeds).
 */
public class FavoritesEndpoints {

    private static final String API = "/v1/networks/{network}";

    public static void register(StubServer server) {
        server.route("GET", API + "/favourites", request -> {
            if (sessionAttendee(server, request) == null) {
                return StubServer.Response.status(401);
            }
            String event = request.query.get("event_id");
            String attendee = request.query.get("attendee_id");
            String category = request.query.get("category");
            JsonArray answer = new JsonArray();
            JsonArray records;
            synchronized (FavoritesEndpoints.class) {
                records = records(server, request);
            }
            for (JsonElement element : records) {
                JsonObject favourite = element.getAsJsonObject();
                if (matches(favourite, "event_uuid", event) && (attendee == null || matches(favourite, "attendee_uuid", attendee))
                        && (category == null || matches(favourite, "category", category))) {
                    answer.add(favourite);
                }
            }
            return StubServer.Response.json(200, answer.toString());
        });

        server.route("POST", API + "/favourites/post_favourite", request -> {
            String attendee = sessionAttendee(server, request);
            if (attendee == null) {
                return StubServer.Response.status(401);
            }
            JsonObject body = JsonParser.parseString(request.bodyText()).getAsJsonObject().getAsJsonObject("favourite");
            if (body == null || text(body, "event_id") == null || text(body, "f_key") == null) {
                return StubServer.Response.status(422);
            }
            synchronized (FavoritesEndpoints.class) {
                JsonArray records = records(server, request);
                // the form the app reads (GetAllNotificationsForCategory, ShareContactUtils)
                String now = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new java.util.Date());
                JsonObject favourite = null;
                for (JsonElement element : records) {
                    JsonObject held = element.getAsJsonObject();
                    if (matches(held, "attendee_uuid", attendee) && matches(held, "event_uuid", text(body, "event_id"))
                            && matches(held, "category", text(body, "category")) && matches(held, "f_key", text(body, "f_key"))) {
                        favourite = held;
                    }
                }
                if (favourite == null) {
                    favourite = new JsonObject();
                    favourite.addProperty("id", UUID.randomUUID().toString());
                    favourite.addProperty("attendee_uuid", attendee);
                    favourite.addProperty("event_uuid", text(body, "event_id"));
                    favourite.addProperty("category", text(body, "category"));
                    favourite.addProperty("f_key", text(body, "f_key"));
                    favourite.addProperty("created_at", now);
                    records.add(favourite);
                }
                favourite.addProperty("f_value", text(body, "f_value"));
                favourite.addProperty("updated_at", now);
                store(server, request, records);
                return StubServer.Response.json(200, favourite.toString());
            }
        });

        server.route("DELETE", API + "/favourites/{key}/{category}", request -> {
            String attendee = sessionAttendee(server, request);
            if (attendee == null) {
                return StubServer.Response.status(401);
            }
            String category = request.pathParams.get("category").toLowerCase(Locale.US);
            synchronized (FavoritesEndpoints.class) {
                JsonArray records = records(server, request);
                boolean removed = false;
                for (Iterator<JsonElement> i = records.iterator(); i.hasNext(); ) {
                    JsonObject held = i.next().getAsJsonObject();
                    String heldCategory = String.valueOf(text(held, "category")).toLowerCase(Locale.US);
                    boolean sameCategory = heldCategory.equals(category) || (category.equals("sessions") && heldCategory.equals("session"));
                    if (sameCategory && matches(held, "attendee_uuid", attendee) && matches(held, "f_key", request.pathParams.get("key"))) {
                        i.remove();
                        removed = true;
                    }
                }
                store(server, request, records);
                return StubServer.Response.status(removed ? 200 : 404);
            }
        });
    }

    /** The attendee of the request's session (kept by the login endpoints), or null. */
    static String sessionAttendee(StubServer server, StubServer.Request request) throws IOException {
        String token = request.header("X-Session-Token");
        if (token == null || token.isEmpty() || token.contains("/") || token.contains("..")) {
            return null;
        }
        File session = server.dataFile("/v1/networks/" + request.pathParams.get("network") + "/sessions/" + token + ".json");
        if (session == null || !session.isFile()) {
            return null;
        }
        return text(JsonParser.parseString(new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8)).getAsJsonObject(), "attendee_uuid");
    }

    private static File recordsFile(StubServer server, StubServer.Request request) throws IOException {
        return server.dataFile("/v1/networks/" + request.pathParams.get("network") + "/favourite_records.json");
    }

    private static JsonArray records(StubServer server, StubServer.Request request) throws IOException {
        File file = recordsFile(server, request);
        return file.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()
                : new JsonArray();
    }

    private static void store(StubServer server, StubServer.Request request, JsonArray records) throws IOException {
        File file = recordsFile(server, request);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), records.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean matches(JsonObject object, String key, String value) {
        String held = text(object, key);
        return held == null ? value == null : held.equalsIgnoreCase(value);
    }
}
