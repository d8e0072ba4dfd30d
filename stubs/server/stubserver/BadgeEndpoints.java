package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * An event's badge configuration, which GetBadgeConfigTask reads:
 * <pre>
 *   PUT /v1/events/{event}/badge_config   body: {"coffee_code", "qr_code_value", "show_company_logo",
 *                                         "printer_paper_size", "printer_ip_address", "printer_model"}
 *   GET /v1/events/{event}/badge_config   (X-Session-Token) {"badge_config": the kept body as a JSON string};
 *                                         401 without a session, 404 before one is put
 * </pre>
 */
public class BadgeEndpoints {

    public static void register(StubServer server) {
        server.route("PUT", "/v1/events/{event}/badge_config", request -> {
            File file = server.dataFile(request.path);
            if (file == null || !JsonParser.parseString(request.bodyText()).isJsonObject()) {
                return StubServer.Response.status(400);
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), request.body);
            return StubServer.Response.status(201);
        });

        server.route("GET", "/v1/events/{event}/badge_config", request -> {
            String token = request.header("X-Session-Token");
            if (token == null || token.isEmpty()) {
                return StubServer.Response.status(401);
            }
            File file = server.dataFile(request.path);
            if (file == null || !file.isFile()) {
                return StubServer.Response.status(404);
            }
            String config = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return StubServer.Response.json(200, new Gson().toJson(Collections.singletonMap("badge_config", config)));
        });
    }
}
