package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The networking server's accounts, sessions and attendees (under /v1/networks/{network}):
 * <pre>
 *   POST /auth/access_code         {"access_code"}   a session for the attendee with that code: 200 {"session_token",
 *                                                    "permissions": {"events": {...}}, "attendee"}; 404 unknown, 409 signed up
 *   POST /auth/email_add           (X-Session-Token) {"email", "password"}: the session's account gets these
 *                                                    credentials; 422 {"code": "signup_failure_email_already_taken"}
 *   POST /auth/email_login         {"email", "password"}: 200 as access_code; 401 for credentials the server does not hold
 *   POST /auth/{linkedin|facebook}_add, _login   {"access_token"}: as email_add / email_login, by the social profile
 *                                                    id the token gives at the "me" stand-in below
 *   POST /auth/access_code_resend  {"email"}  mails the access code; POST /auth/password_resend {"email"} mails a
 *                                                    new password; 404 for an unknown email. Mail is kept as
 *                                                    /outbox/{email}.json (the mail stand-in)
 *   POST /devices {"endpoint_arn"}, DELETE /devices?endpoint_arn=   (X-Session-Token) the session attendee's push endpoints
 *   GET  /me                       (X-Session-Token) the session's attendee with ETag, "chat_user", "chat_password";
 *                                                    304 for If-None-Match of the same ETag
 *   POST /attendees                (X-Session-Token of an admin) creates an attendee with its account: 201 {"access_code"}
 *   PUT  /attendees/{uuid}         (own profile, or an admin) merges the body's fields; images are kept as files
 *   GET  /attendees/{uuid}         (X-Session-Token) the attendee with ETag
 *   PUT  /events/{event}/check_in?attendee_id=   {"status": "checked_in"|"checked_out"} (admin or own)
 *   GET  /events/{event}/tags      the event's tags, a JSON array of titles (a PUT of the same path sets them)
 *   GET  /my_matching_scores       the share of the session attendee's survey answers each other attendee shares
 * </pre>
 * Accounts are kept as /v1/networks/{network}/accounts/{attendee uuid}.json: {"attendee_uuid", "access_code",
 * "email", "password", "events": [event uuids], "linkedin", "facebook", "chat_password", "devices", optional
 * "permissions"}; a PUT of such a
 * file seeds one (an account whose email ends in @eventhost.example is an admin, as in the app). Sessions are
 * /v1/networks/{network}/sessions/{token}.json; neither can be read back over HTTP. Attendees are kept as
 * /v1/networks/{network}/attendee_records/{uuid}.json (their images beside them), which a PUT seeds too.
 * <p>
 * Sign-in stand-ins (LinkedIn, Facebook, Xing are not rebuilt): GET /linkedin/v2/me (Authorization: Bearer T) and
 * GET /facebook/me?access_token=T answer the profile kept as /linkedin/v2/me/T.json or /facebook/me/T.json (put
 * there first), 401 otherwise; /xing/oauth/authorize redirects to redirect_uri with a new code, and POST
 * /xing/oauth/token exchanges a code once for {"access_token", "token_type"}.
 */
public class LoginEndpoints {

    private static final String API = "/v1/networks/{network}";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    public static void register(StubServer server) {
        server.route("GET", API + "/accounts/{file}", request -> StubServer.Response.status(403));
        server.route("GET", API + "/sessions/{file}", request -> StubServer.Response.status(403));

        server.route("POST", API + "/auth/access_code", request -> {
            JsonObject account = findAccount(server, request, "access_code", body(request).get("access_code"));
            if (account == null) {
                return StubServer.Response.status(404);
            }
            return has(account, "password") ? StubServer.Response.status(409) : openSession(server, request, account);
        });

        server.route("POST", API + "/auth/email_login", request -> {
            JsonObject body = body(request);
            JsonObject account = findAccount(server, request, "email", body.get("email"));
            if (account == null || !has(account, "password") || !account.get("password").equals(body.get("password"))) {
                return StubServer.Response.status(401);
            }
            return openSession(server, request, account);
        });

        server.route("POST", API + "/auth/email_add", request -> {
            JsonObject account = sessionAccount(server, request);
            JsonObject body = body(request);
            if (account == null) {
                return StubServer.Response.status(401);
            }
            if (!has(body, "email") || !has(body, "password")) {
                return StubServer.Response.json(422, "{\"code\": \"missing_fields\"}");
            }
            JsonObject other = findAccount(server, request, "email", body.get("email"));
            if (other != null && !other.get("attendee_uuid").equals(account.get("attendee_uuid"))) {
                return StubServer.Response.json(422, "{\"code\": \"signup_failure_email_already_taken\"}");
            }
            account.add("email", body.get("email"));
            account.add("password", body.get("password"));
            write(accountFile(server, request, account.get("attendee_uuid").getAsString()), account);
            return StubServer.Response.json(200, "{}");
        });

        for (final String service : new String[]{"linkedin", "facebook"}) {
            server.route("POST", API + "/auth/" + service + "_add", request -> {
                JsonObject account = sessionAccount(server, request);
                JsonElement profileId = socialProfileId(server, service, body(request));
                if (account == null || profileId == null) {
                    return StubServer.Response.status(401);
                }
                account.add(service, profileId);
                write(accountFile(server, request, account.get("attendee_uuid").getAsString()), account);
                return StubServer.Response.json(200, "{}");
            });
            server.route("POST", API + "/auth/" + service + "_login", request -> {
                JsonElement profileId = socialProfileId(server, service, body(request));
                JsonObject account = profileId == null ? null : findAccount(server, request, service, profileId);
                return account == null ? StubServer.Response.status(401) : openSession(server, request, account);
            });
        }

        server.route("POST", API + "/auth/access_code_resend", request -> {
            JsonObject account = findAccount(server, request, "email", body(request).get("email"));
            if (account == null) {
                return StubServer.Response.status(404);
            }
            mail(server, account, "Your access code", "access_code", account.get("access_code").getAsString());
            return StubServer.Response.json(200, "{}");
        });

        server.route("POST", API + "/auth/password_resend", request -> {
            JsonObject account = findAccount(server, request, "email", body(request).get("email"));
            if (account == null) {
                return StubServer.Response.status(404);
            }
            String password = randomCode(10);
            account.addProperty("password", password);
            write(accountFile(server, request, account.get("attendee_uuid").getAsString()), account);
            mail(server, account, "Your new password", "password", password);
            return StubServer.Response.json(200, "{}");
        });

        server.route("POST", API + "/devices", request -> {
            JsonObject account = sessionAccount(server, request);
            JsonObject body = body(request);
            if (account == null || !has(body, "endpoint_arn")) {
                return StubServer.Response.status(account == null ? 401 : 422);
            }
            JsonArray devices = account.has("devices") ? account.getAsJsonArray("devices") : new JsonArray();
            if (!devices.contains(body.get("endpoint_arn"))) {
                devices.add(body.get("endpoint_arn"));
            }
            account.add("devices", devices);
            write(accountFile(server, request, account.get("attendee_uuid").getAsString()), account);
            return StubServer.Response.status(201);
        });

        server.route("DELETE", API + "/devices", request -> {
            JsonObject account = sessionAccount(server, request);
            if (account == null) {
                return StubServer.Response.status(401);
            }
            if (account.has("devices")) {
                account.getAsJsonArray("devices").remove(GSON.toJsonTree(request.query.get("endpoint_arn")));
                write(accountFile(server, request, account.get("attendee_uuid").getAsString()), account);
            }
            return StubServer.Response.status(204);
        });

        server.route("GET", API + "/me", request -> {
            JsonObject account = sessionAccount(server, request);
            if (account == null) {
                return StubServer.Response.status(401);
            }
            JsonObject attendee = read(attendeeFile(server, request, account.get("attendee_uuid").getAsString()));
            if (attendee == null) {
                return StubServer.Response.status(403);
            }
            if (!has(account, "chat_password")) {
                account.addProperty("chat_password", randomCode(16));
                write(accountFile(server, request, account.get("attendee_uuid").getAsString()), account);
            }
            attendee.add("chat_user", account.get("email"));
            attendee.add("chat_password", account.get("chat_password"));
            return withETag(request, attendee);
        });

        server.route("GET", API + "/attendees/{uuid}", request -> {
            if (sessionAccount(server, request) == null) {
                return StubServer.Response.status(401);
            }
            JsonObject attendee = read(attendeeFile(server, request, request.pathParams.get("uuid")));
            return attendee == null ? StubServer.Response.status(404) : withETag(request, attendee);
        });

        server.route("POST", API + "/attendees", request -> {
            JsonObject admin = sessionAccount(server, request);
            if (admin == null) {
                return StubServer.Response.status(401);
            }
            if (!isAdmin(admin)) {
                return StubServer.Response.json(403, "{\"error\": \"Only an organiser can add attendees\"}");
            }
            JsonObject body = body(request);
            String uuid = has(body, "attendee_uuid") ? body.get("attendee_uuid").getAsString() : java.util.UUID.randomUUID().toString();
            File file = attendeeFile(server, request, uuid);
            if (file == null || file.isFile()) {
                return StubServer.Response.json(422, "{\"error\": \"The attendee exists already\"}");
            }
            if (has(body, "email") && findAccount(server, request, "email", body.get("email")) != null) {
                return StubServer.Response.json(422, "{\"error\": \"The email is taken\"}");
            }
            JsonObject attendee = new JsonObject();
            attendee.addProperty("uuid", uuid);
            attendee.add("attendee_events", new JsonArray());
            merge(server, request, attendee, body);
            write(file, attendee);
            JsonObject account = new JsonObject();
            account.addProperty("attendee_uuid", uuid);
            account.addProperty("access_code", randomCode(8));
            account.add("email", body.get("email"));
            JsonArray events = new JsonArray();
            if (has(body, "event_uuid")) {
                events.add(body.get("event_uuid"));
            }
            account.add("events", events);
            write(accountFile(server, request, uuid), account);
            return StubServer.Response.json(201, "{\"access_code\": \"" + account.get("access_code").getAsString() + "\"}");
        });

        server.route("PUT", API + "/attendees/{uuid}", request -> {
            JsonObject account = sessionAccount(server, request);
            String uuid = request.pathParams.get("uuid");
            if (account == null) {
                return StubServer.Response.status(401);
            }
            if (!isAdmin(account) && !uuid.equals(account.get("attendee_uuid").getAsString())) {
                return StubServer.Response.status(403);
            }
            File file = attendeeFile(server, request, uuid);
            JsonObject attendee = read(file);
            if (attendee == null) {
                return StubServer.Response.status(404);
            }
            JsonObject body = body(request);
            body.remove("attendee_uuid");
            if (!isAdmin(account)) {
                body.remove("tags");
            }
            merge(server, request, attendee, body);
            write(file, attendee);
            return StubServer.Response.json(200, "{}");
        });

        server.route("PUT", API + "/events/{event}/check_in", request -> {
            JsonObject account = sessionAccount(server, request);
            String uuid = request.query.get("attendee_id");
            if (account == null) {
                return StubServer.Response.status(401);
            }
            if (uuid == null || (!isAdmin(account) && !uuid.equals(account.get("attendee_uuid").getAsString()))) {
                return StubServer.Response.status(403);
            }
            File file = attendeeFile(server, request, uuid);
            JsonObject attendee = read(file);
            JsonElement status = body(request).get("status");
            if (attendee == null || status == null
                    || !("checked_in".equals(status.getAsString()) || "checked_out".equals(status.getAsString()))) {
                return StubServer.Response.status(attendee == null ? 404 : 422);
            }
            JsonArray events = attendee.has("attendee_events") ? attendee.getAsJsonArray("attendee_events") : new JsonArray();
            JsonObject entry = null;
            for (JsonElement element : events) {
                if (request.pathParams.get("event").equals(element.getAsJsonObject().get("event_uuid").getAsString())) {
                    entry = element.getAsJsonObject();
                }
            }
            if (entry == null) {
                entry = new JsonObject();
                entry.addProperty("event_uuid", request.pathParams.get("event"));
                events.add(entry);
            }
            entry.add("status", status);
            entry.addProperty("updated_at", Instant.now().toString());
            attendee.add("attendee_events", events);
            write(file, attendee);
            return StubServer.Response.json(200, "{}");
        });

        server.route("GET", API + "/events/{event}/tags", request -> {
            File file = server.dataFile(request.path);
            return file != null && file.isFile() ? StubServer.Response.file(file) : StubServer.Response.json(200, "[]");
        });

        server.route("GET", API + "/my_matching_scores", request -> {
            JsonObject account = sessionAccount(server, request);
            if (account == null) {
                return StubServer.Response.status(401);
            }
            String own = account.get("attendee_uuid").getAsString();
            JsonObject me = read(attendeeFile(server, request, own));
            Map<String, String> myAnswers = answers(me);
            JsonArray scores = new JsonArray();
            for (JsonObject other : list(server.dataFile(network(request) + "/attendee_records"))) {
                String uuid = other.get("uuid").getAsString();
                Map<String, String> otherAnswers = answers(other);
                if (uuid.equals(own) || myAnswers.isEmpty() || otherAnswers.isEmpty()) {
                    continue;
                }
                int same = 0;
                for (Map.Entry<String, String> answer : myAnswers.entrySet()) {
                    if (answer.getValue().equals(otherAnswers.get(answer.getKey()))) {
                        same++;
                    }
                }
                JsonObject score = new JsonObject();
                score.addProperty("id", own + ":" + uuid);
                score.addProperty("attendee_uuid", own);
                score.addProperty("match_uuid", uuid);
                score.addProperty("total_score", same * 100 / myAnswers.size());
                scores.add(score);
            }
            return StubServer.Response.json(200, scores.toString());
        });

        // The sign-in stand-ins
        server.route("GET", "/linkedin/v2/me", request -> {
            String authorization = request.header("Authorization");
            return profile(server, "linkedin", authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null);
        });
        server.route("GET", "/facebook/me", request -> profile(server, "facebook", request.query.get("access_token")));

        // Unlike an OAuth 2.0 authorization endpoint, this route shows no sign-in or consent page
        // and checks neither client_id nor response_type. Any request that carries a redirect_uri
        // is redirected at once with a fresh code.
        server.route("GET", "/xing/oauth/authorize", request -> {
            String redirect = request.query.get("redirect_uri");
            if (redirect == null) {
                return StubServer.Response.status(400);
            }
            String code = randomCode(16);
            File file = server.dataFile("/xing/oauth/codes/" + code);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[0]);
            String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + (request.query.containsKey("state") ? "&state=" + java.net.URLEncoder.encode(request.query.get("state"), "UTF-8") : "");
            StubServer.Response response = StubServer.Response.status(302);
            response.headers.put("Location", location);
            return response;
        });
        server.route("POST", "/xing/oauth/token", request -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : request.bodyText().split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    form.put(pair.substring(0, at), java.net.URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                }
            }
            // Only the code is read from the form. The grant_type, client credentials and
            // redirect_uri, which an OAuth 2.0 token endpoint checks, are ignored. Deleting the
            // code's file makes the code single-use, but the code has no expiry here.
            File file = form.get("code") == null ? null : server.dataFile("/xing/oauth/codes/" + form.get("code"));
            if (file == null || !file.delete()) {
                return StubServer.Response.json(400, "{\"error\": \"invalid_grant\"}");
            }
            return StubServer.Response.json(200, "{\"access_token\": \"" + randomCode(24) + "\", \"token_type\": \"bearer\"}");
        });
    }

    // ---------------------------------------------------------------------------------------------

    private static StubServer.Response openSession(StubServer server, StubServer.Request request, JsonObject account) throws IOException {
        String token = randomCode(32);
        JsonObject session = new JsonObject();
        session.add("attendee_uuid", account.get("attendee_uuid"));
        write(server.dataFile(network(request) + "/sessions/" + token + ".json"), session);
        JsonObject permissions = new JsonObject();
        if (account.has("permissions")) {
            permissions = account.getAsJsonObject("permissions");
        } else {
            JsonObject events = new JsonObject();
            if (account.has("events")) {
                for (JsonElement event : account.getAsJsonArray("events")) {
                    JsonObject eventPermissions = new JsonObject();
                    eventPermissions.addProperty("networking", true);
                    events.add(event.getAsString(), eventPermissions);
                }
            }
            permissions.add("events", events);
        }
        write(server.dataFile(network(request) + "/permissions/" + token + ".json"), permissions);
        JsonObject answer = new JsonObject();
        answer.addProperty("session_token", token);
        answer.add("permissions", permissions);
        answer.add("attendee", read(attendeeFile(server, request, account.get("attendee_uuid").getAsString())));
        return StubServer.Response.json(200, answer.toString());
    }

    /** The account of the request's X-Session-Token, or null. */
    private static JsonObject sessionAccount(StubServer server, StubServer.Request request) throws IOException {
        String token = request.header("X-Session-Token");
        if (token == null || token.isEmpty() || token.contains("/") || token.contains("..")) {
            return null;
        }
        JsonObject session = read(server.dataFile(network(request) + "/sessions/" + token + ".json"));
        return session == null ? null : read(accountFile(server, request, session.get("attendee_uuid").getAsString()));
    }

    /** The account whose key holds the value (compared ignoring case for text), or null. */
    private static JsonObject findAccount(StubServer server, StubServer.Request request, String key, JsonElement value) throws IOException {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        for (JsonObject account : list(server.dataFile(network(request) + "/accounts"))) {
            JsonElement held = account.get(key);
            if (held != null && !held.isJsonNull() && held.getAsString().equalsIgnoreCase(value.getAsString())) {
                return account;
            }
        }
        return null;
    }

    private static boolean isAdmin(JsonObject account) {
        return has(account, "email") && account.get("email").getAsString().endsWith("@eventhost.example");
    }

    /** Copies the body's fields into the attendee; image data is kept as a file and given as its URL. */
    private static void merge(StubServer server, StubServer.Request request, JsonObject attendee, JsonObject body) throws IOException {
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            String key = field.getKey();
            if (key.equals("image") || key.equals("company_logo")) {
                String urlKey = key.equals("image") ? "image_full_url" : "meg_table_company_logo_full_url";
                if (field.getValue().isJsonObject() && has(field.getValue().getAsJsonObject(), "base64_encoded_data")) {
                    String path = network(request) + "/attendee_records/" + attendee.get("uuid").getAsString() + "/" + key + ".jpg";
                    File file = server.dataFile(path);
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), Base64.getMimeDecoder().decode(field.getValue().getAsJsonObject().get("base64_encoded_data").getAsString()));
                    attendee.addProperty(urlKey, "http://" + request.header("Host") + path);
                    if (key.equals("image")) {
                        attendee.addProperty("meg_table_image_full_url", "http://" + request.header("Host") + path);
                    }
                } else {
                    attendee.remove(urlKey);
                }
            } else if (!key.equals("event_uuid") && !key.equals("attendee_uuid")) {
                attendee.add(key, field.getValue());
            }
        }
    }

    private static StubServer.Response withETag(StubServer.Request request, JsonObject attendee) {
        String json = attendee.toString();
        String etag = "\"" + Integer.toHexString(json.hashCode()) + "\"";
        StubServer.Response response = etag.equals(request.header("If-None-Match")) ? StubServer.Response.status(304)
                : StubServer.Response.json(200, json);
        response.headers.put("ETag", etag);
        return response;
    }

    /** The question-to-answer map of an attendee's survey payload, [{"answers_json": "{...}"}]. */
    private static Map<String, String> answers(JsonObject attendee) {
        Map<String, String> answers = new HashMap<>();
        try {
            JsonArray payload = JsonParser.parseString(attendee.get("survey_answer_json_payload").getAsString()).getAsJsonArray();
            JsonObject first = JsonParser.parseString(payload.get(0).getAsString()).getAsJsonObject();
            for (Map.Entry<String, JsonElement> answer : JsonParser.parseString(first.get("answers_json").getAsString()).getAsJsonObject().entrySet()) {
                answers.put(answer.getKey(), answer.getValue().toString());
            }
        } catch (RuntimeException e) {
            // no survey answers
        }
        return answers;
    }

    private static StubServer.Response profile(StubServer server, String service, String token) throws IOException {
        File file = token == null || token.contains("/") ? null : server.dataFile(profilePath(service, token));
        return file != null && file.isFile() ? StubServer.Response.file(file) : StubServer.Response.status(401);
    }

    private static String profilePath(String service, String token) {
        return (service.equals("linkedin") ? "/linkedin/v2/me/" : "/facebook/me/") + token + ".json";
    }

    /** The id of the stand-in profile the body's access token gives, or null. */
    private static JsonElement socialProfileId(StubServer server, String service, JsonObject body) throws IOException {
        if (!has(body, "access_token") || body.get("access_token").getAsString().contains("/")) {
            return null;
        }
        JsonObject profile = read(server.dataFile(profilePath(service, body.get("access_token").getAsString())));
        return profile == null ? null : profile.get("id");
    }

    private static void mail(StubServer server, JsonObject account, String subject, String key, String value) throws IOException {
        JsonObject mail = new JsonObject();
        mail.add("to", account.get("email"));
        mail.addProperty("subject", subject);
        mail.addProperty(key, value);
        write(server.dataFile("/outbox/" + account.get("email").getAsString().toLowerCase() + ".json"), mail);
    }

    private static String network(StubServer.Request request) {
        return "/v1/networks/" + request.pathParams.get("network");
    }

    private static File accountFile(StubServer server, StubServer.Request request, String uuid) throws IOException {
        return server.dataFile(network(request) + "/accounts/" + uuid + ".json");
    }

    private static File attendeeFile(StubServer server, StubServer.Request request, String uuid) throws IOException {
        return uuid == null || uuid.contains("/") ? null : server.dataFile(network(request) + "/attendee_records/" + uuid + ".json");
    }

    private static JsonObject body(StubServer.Request request) {
        try {
            JsonElement json = JsonParser.parseString(request.bodyText());
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static boolean has(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() && !object.get(key).getAsString().isEmpty();
    }

    private static synchronized JsonObject read(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return null;
        }
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static synchronized void write(File file, JsonObject json) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON objects of the folder's .json files. */
    private static List<JsonObject> list(File folder) throws IOException {
        List<JsonObject> objects = new ArrayList<>();
        File[] files = folder == null ? null : folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                objects.add(read(file));
            }
        }
        return objects;
    }

    private static String randomCode(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return code.toString();
    }
}
