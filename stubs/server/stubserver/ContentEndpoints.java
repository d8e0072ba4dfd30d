package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The content server's answers (EventsManager builds the URLs). Publishing is a PUT of the tar:
 * <pre>
 *   PUT/GET /v1/networks/{network}/app_configuration/{version}.tar          app configuration package
 *   GET     /v1/networks/{network}/app_configuration                        {"version": highest published}
 *   PUT/GET /v1/networks/{network}/events/{event}/packages/{name}/{version}.tar   event content package
 *   GET     /v1/networks/{network}/events/{event}/packages                  {"packages": [{"name", "version", "size"}]}
 *   PUT/GET /v1/networks/{network}/permissions   (X-Session-Token)          {"events": {event uuid: {...}}} of that session
 * </pre>
 */
public class ContentEndpoints {

    private static final Pattern TAR = Pattern.compile("(\\d+)\\.tar");

    public static void register(StubServer server) {
        server.route("GET", "/v1/networks/{network}/app_configuration", request -> {
            File latest = latest(server.dataFile(request.path));
            return latest == null ? StubServer.Response.status(404)
                    : StubServer.Response.json(200, "{\"version\": " + version(latest) + "}");
        });

        server.route("GET", "/v1/networks/{network}/events/{event}/packages", request -> {
            StringBuilder json = new StringBuilder("{\"packages\": [");
            File[] packages = server.dataFile(request.path).listFiles(File::isDirectory);
            String separator = "";
            if (packages != null) {
                for (File folder : toMap(packages).values()) {
                    File latest = latest(folder);
                    if (latest != null) {
                        json.append(separator).append("{\"name\": \"").append(folder.getName()).append("\", \"version\": ")
                                .append(version(latest)).append(", \"size\": ").append(latest.length()).append("}");
                        separator = ", ";
                    }
                }
            }
            return StubServer.Response.json(200, json.append("]}").toString());
        });

        server.route("GET", "/v1/networks/{network}/permissions", request -> {
            File file = permissionsFile(server, request);
            return file == null || !file.isFile() ? StubServer.Response.status(401) : StubServer.Response.file(file);
        });

        server.route("PUT", "/v1/networks/{network}/permissions", request -> {
            File file = permissionsFile(server, request);
            if (file == null) {
                return StubServer.Response.status(401);
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), request.bodyText().getBytes(StandardCharsets.UTF_8));
            return StubServer.Response.status(201);
        });
    }

    /**
     * Where the permissions of the request's session are kept; later the login endpoints write
     * them there too.
     */
    public static File permissionsFile(StubServer server, StubServer.Request request) throws IOException {
        String token = request.header("X-Session-Token");
        if (token == null || token.isEmpty()) {
            return null;
        }
        return server.dataFile("/v1/networks/" + request.pathParams.get("network") + "/permissions/" + token + ".json");
    }

    private static Map<String, File> toMap(File[] files) {
        Map<String, File> map = new TreeMap<>();
        for (File file : files) {
            map.put(file.getName(), file);
        }
        return map;
    }

    /** The highest-numbered tar of the folder, or null. */
    private static File latest(File folder) {
        File best = null;
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (TAR.matcher(file.getName()).matches() && (best == null || version(file) > version(best))) {
                    best = file;
                }
            }
        }
        return best;
    }

    private static int version(File tar) {
        Matcher matcher = TAR.matcher(tar.getName());
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
