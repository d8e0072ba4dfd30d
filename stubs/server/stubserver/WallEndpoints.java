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
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * An event's wall: posts ("activities") with an optional image, likes and threaded comments.
 * Every call needs an X-Session-Token (401 otherwise); likes name the session's attendee.
 * <pre>
 *   GET    /v1/networks/{n}/events/{e}/activities                 [post, ...] newest first
 *   POST   /v1/networks/{n}/events/{e}/activities                 {event_uuid, attendee_uuid, title, message,
 *                                                                 image: {filename, content_type, base64_encoded_data} | null}
 *                                                                 201 post
 *   GET    /v1/networks/{n}/events/{e}/activities/{p}             post
 *   PUT    /v1/networks/{n}/events/{e}/activities/{p}             same body as POST; image null removes it; 200 post
 *   DELETE /v1/networks/{n}/events/{e}/activities/{p}             200
 *   PUT    /v1/networks/{n}/events/{e}/activities/{p}/like|unlike 200 post
 *   POST   /v1/networks/{n}/events/{e}/activities/{p}/comments    {event_uuid, attendee_uuid, text, parent, activity_uuid,
 *                                                                 created_at} 201 comment
 *   GET|PUT|DELETE .../activities/{p}/comments/{c}                comment; PUT sets its text; DELETE drops its replies too
 *   PATCH  .../activities/{p}/comments/{c}/like|unlike            200 comment
 * </pre>
 * A post is {uuid, event_uuid, attendee_uuid, title, message, created_at (seconds), image_full_url,
 * likes: [attendee uuid], related_attendees, activity_comments: [comment]}; a comment is {uuid,
 * event_uuid, attendee_uuid, activity_uuid, parent, text, created_at, likes}. The likers of a post
 * or comment are its likes. A post is kept in .../activities/{p}/post.json, its image beside it,
 * served from there.
 */
public class WallEndpoints {

    private static final String POSTS = "/v1/networks/{n}/events/{e}/activities";
    private static final String POST = POSTS + "/{p}";
    private static final String COMMENT = POST + "/comments/{c}";

    public static void register(StubServer server) {
        server.route("GET", POSTS, request -> {
            if (sessionAttendee(server, request) == null) {
                return StubServer.Response.status(401);
            }
            List<JsonObject> posts = new ArrayList<>();
            File[] folders = server.dataFile(request.path).listFiles(File::isDirectory);
            if (folders != null) {
                for (File folder : folders) {
                    File file = new File(folder, "post.json");
                    if (file.isFile()) {
                        posts.add(read(file));
                    }
                }
            }
            posts.sort(Comparator.comparingLong((JsonObject post) -> post.get("created_at").getAsLong()).reversed());
            JsonArray array = new JsonArray();
            posts.forEach(array::add);
            return StubServer.Response.json(200, array.toString());
        });

        server.route("POST", POSTS, request -> {
            if (sessionAttendee(server, request) == null) {
                return StubServer.Response.status(401);
            }
            JsonObject body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
            JsonObject post = new JsonObject();
            post.addProperty("uuid", UUID.randomUUID().toString());
            post.addProperty("event_uuid", request.pathParams.get("e"));
            post.add("attendee_uuid", body.get("attendee_uuid"));
            post.addProperty("created_at", System.currentTimeMillis() / 1000);
            post.add("likes", new JsonArray());
            post.add("related_attendees", new JsonArray());
            post.add("activity_comments", new JsonArray());
            String postPath = request.path + "/" + post.get("uuid").getAsString();
            setContent(server, request, postPath, post, body);
            write(server.dataFile(postPath + "/post.json"), post);
            return StubServer.Response.json(201, post.toString());
        });

        server.route("GET", POST, request -> withPost(server, request, post -> StubServer.Response.json(200, post.toString())));

        server.route("PUT", POST, request -> withPost(server, request, post -> {
            setContent(server, request, request.path, post, JsonParser.parseString(request.bodyText()).getAsJsonObject());
            return save(server, request, post, post);
        }));

        server.route("DELETE", POST, request -> withPost(server, request, post -> {
            File[] files = server.dataFile(request.path).listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
            server.dataFile(request.path).delete();
            return StubServer.Response.json(200, "{}");
        }));

        for (String action : new String[]{"like", "unlike"}) {
            server.route("PUT", POST + "/" + action, request -> withPost(server, request, post -> {
                like(post, sessionAttendee(server, request), action.equals("like"));
                return save(server, request, post, post);
            }));
            server.route("PATCH", COMMENT + "/" + action, request -> withComment(server, request, (post, comment) -> {
                like(comment, sessionAttendee(server, request), action.equals("like"));
                return save(server, request, post, comment);
            }));
        }

        server.route("POST", POST + "/comments", request -> withPost(server, request, post -> {
            JsonObject body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
            JsonObject comment = new JsonObject();
            comment.addProperty("uuid", UUID.randomUUID().toString());
            comment.addProperty("event_uuid", request.pathParams.get("e"));
            comment.add("attendee_uuid", body.get("attendee_uuid"));
            comment.addProperty("activity_uuid", request.pathParams.get("p"));
            comment.add("parent", body.get("parent"));
            comment.add("text", body.get("text"));
            comment.addProperty("created_at", has(body, "created_at") && body.get("created_at").getAsLong() > 0
                    ? body.get("created_at").getAsLong() : System.currentTimeMillis() / 1000);
            comment.add("likes", new JsonArray());
            post.getAsJsonArray("activity_comments").add(comment);
            write(server.dataFile(postPath(request) + "/post.json"), post);
            return StubServer.Response.json(201, comment.toString());
        }));

        server.route("GET", COMMENT, request -> withComment(server, request, (post, comment) -> StubServer.Response.json(200, comment.toString())));

        server.route("PUT", COMMENT, request -> withComment(server, request, (post, comment) -> {
            comment.add("text", JsonParser.parseString(request.bodyText()).getAsJsonObject().get("text"));
            return save(server, request, post, comment);
        }));

        server.route("DELETE", COMMENT, request -> withComment(server, request, (post, comment) -> {
            List<String> dropped = new ArrayList<>();
            dropped.add(comment.get("uuid").getAsString());
            JsonArray comments = post.getAsJsonArray("activity_comments");
            // a reply goes with its parent, so the kept list grows the dropped set until it is stable
            for (boolean grew = true; grew; ) {
                grew = false;
                for (JsonElement element : comments) {
                    JsonObject other = element.getAsJsonObject();
                    if (has(other, "parent") && dropped.contains(other.get("parent").getAsString()) && !dropped.contains(other.get("uuid").getAsString())) {
                        dropped.add(other.get("uuid").getAsString());
                        grew = true;
                    }
                }
            }
            JsonArray kept = new JsonArray();
            for (JsonElement element : comments) {
                if (!dropped.contains(element.getAsJsonObject().get("uuid").getAsString())) {
                    kept.add(element);
                }
            }
            post.add("activity_comments", kept);
            write(server.dataFile(postPath(request) + "/post.json"), post);
            return StubServer.Response.json(200, "{}");
        }));
    }

    /**
     * The attendee uuid of the request's session, which {@link LoginEndpoints} keeps in
     * /v1/networks/{n}/sessions/{token}.json; null without a known session.
     */
    public static String sessionAttendee(StubServer server, StubServer.Request request) throws IOException {
        String token = request.header("X-Session-Token");
        File file = token == null || token.isEmpty() || token.contains("/") ? null
                : server.dataFile("/v1/networks/" + request.pathParams.get("n") + "/sessions/" + token + ".json");
        if (file == null || !file.isFile()) {
            return null;
        }
        JsonObject session = read(file);
        return has(session, "attendee_uuid") ? session.get("attendee_uuid").getAsString() : null;
    }

    private interface PostHandler {
        StubServer.Response handle(JsonObject post) throws IOException;
    }

    private interface CommentHandler {
        StubServer.Response handle(JsonObject post, JsonObject comment) throws IOException;
    }

    private static String postPath(StubServer.Request request) {
        return POST.replace("{n}", request.pathParams.get("n")).replace("{e}", request.pathParams.get("e")).replace("{p}", request.pathParams.get("p"));
    }

    private static StubServer.Response withPost(StubServer server, StubServer.Request request, PostHandler handler) throws IOException {
        if (sessionAttendee(server, request) == null) {
            return StubServer.Response.status(401);
        }
        File file = server.dataFile(postPath(request) + "/post.json");
        return file == null || !file.isFile() ? StubServer.Response.status(404) : handler.handle(read(file));
    }

    private static StubServer.Response withComment(StubServer server, StubServer.Request request, CommentHandler handler) throws IOException {
        return withPost(server, request, post -> {
            for (JsonElement element : post.getAsJsonArray("activity_comments")) {
                if (element.getAsJsonObject().get("uuid").getAsString().equals(request.pathParams.get("c"))) {
                    return handler.handle(post, element.getAsJsonObject());
                }
            }
            return StubServer.Response.status(404);
        });
    }

    /** Writes the post back and answers with the changed post or comment. */
    private static StubServer.Response save(StubServer server, StubServer.Request request, JsonObject post, JsonObject answer) throws IOException {
        write(server.dataFile(postPath(request) + "/post.json"), post);
        return StubServer.Response.json(200, answer.toString());
    }

    /** Takes title and message from the body, and its image, kept beside the post; a null image drops the old one. */
    private static void setContent(StubServer server, StubServer.Request request, String postPath, JsonObject post, JsonObject body) throws IOException {
        post.add("title", body.get("title"));
        post.add("message", body.get("message"));
        File folder = server.dataFile(postPath);
        File[] old = folder.listFiles((dir, name) -> name.startsWith("image."));
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        post.remove("image_full_url");
        if (has(body, "image")) {
            JsonObject image = body.getAsJsonObject("image");
            String type = has(image, "content_type") ? image.get("content_type").getAsString() : "image/jpeg";
            String name = "image." + type.substring(type.indexOf('/') + 1);
            folder.mkdirs();
            Files.write(new File(folder, name).toPath(), Base64.getMimeDecoder().decode(image.get("base64_encoded_data").getAsString()));
            post.addProperty("image_full_url", "http://" + request.header("Host") + postPath + "/" + name);
        }
    }

    private static void like(JsonObject item, String attendee, boolean like) {
        JsonArray likes = item.getAsJsonArray("likes");
        JsonArray changed = new JsonArray();
        for (JsonElement element : likes) {
            if (!element.getAsString().equalsIgnoreCase(attendee)) {
                changed.add(element);
            }
        }
        if (like) {
            changed.add(attendee);
        }
        item.add("likes", changed);
    }

    private static boolean has(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull();
    }

    private static synchronized JsonObject read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static synchronized void write(File file, JsonObject object) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), object.toString().getBytes(StandardCharsets.UTF_8));
    }
}
