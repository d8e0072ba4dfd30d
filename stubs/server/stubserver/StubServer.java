package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The server replacement: a small HTTP server on this machine standing in for the app's content
 * and networking servers. It listens on 127.0.0.1 at the port of the setting stubserver.port
 * (default 18765, the port the bundled app configuration names) and keeps its files in the folder
 * of the setting stubserver.data (default: a new temporary folder).
 * <p>
 * What clients send is kept: a PUT to a path no route takes stores the body as that file of the
 * data folder, and a GET of a path no route takes answers with that file. Routes for the answers
 * that are worked out from the kept files are added with {@link #route}; each area has a class
 * whose register(StubServer) adds its routes, called from {@link #start} (see
 * {@link ContentEndpoints}).
 * <p>
 * The server starts with the sample network's accounts and attendees: the files of the folder of the
 * setting stubserver.seed (default src/test/resources/stubserver/data, see README) that its data
 * folder lacks are copied there.
 * <p>
 * Start command: {@code java -cp <test classpath> stubserver.StubServer}.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18765;

    /** One request, with the values of the pattern's {name} parts. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> pathParams = new LinkedHashMap<>();
        public final byte[] body;
        private final HttpExchange exchange;

        Request(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = body;
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int at = pair.indexOf('=');
                    query.put(decode(at < 0 ? pair : pair.substring(0, at)), at < 0 ? "" : decode(pair.substring(at + 1)));
                }
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type and body. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        /** Further response headers, such as ETag or Location. */
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response file(File file) throws IOException {
            if (!file.isFile()) {
                return status(404);
            }
            String type = file.getName().endsWith(".json") ? "application/json" : "application/octet-stream";
            return new Response(200, type, Files.readAllBytes(file.toPath()));
        }

        public static Response status(int status) {
            return new Response(status, "text/plain", new byte[0]);
        }
    }

    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private static StubServer running;

    private final HttpServer server;
    private final File dataFolder;
    private final List<Route> routes = new ArrayList<>();

    private StubServer(int port, File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        dataFolder.mkdirs();
        server = bind(port);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Binds the port, waiting a few seconds while it is still being released. A server that a test
     * class in another Robolectric sandbox (each loads this class anew) left running holds it for
     * good, so waiting longer only slows the run.
     */
    private static HttpServer bind(int port) throws IOException {
        long giveUp = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUp) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    /**
     * The running server, started with every area's routes and the shipped files its data folder
     * lacks when none runs.
     */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            int port = Integer.getInteger("stubserver.port", DEFAULT_PORT);
            String data = System.getProperty("stubserver.data");
            File folder = data != null ? new File(data) : Files.createTempDirectory("stubserver").toFile();
            running = new StubServer(port, folder);
            // every area's routes
            ContentEndpoints.register(running);
            BadgeEndpoints.register(running);
            WallEndpoints.register(running);
            SurveyEndpoints.register(running);
            LoginEndpoints.register(running);
            FavoritesEndpoints.register(running);
            MeetingEndpoints.register(running);
            AttendeeEndpoints.register(running);
            ZulipEndpoints.register(running);
            Path seed = Paths.get(System.getProperty("stubserver.seed", "src/test/resources/stubserver/data"));
            try (Stream<Path> files = Files.exists(seed) ? Files.walk(seed) : Stream.empty()) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    File copy = new File(running.dataFolder, seed.relativize(file).toString());
                    if (!copy.exists()) {
                        copy.getParentFile().mkdirs();
                        Files.copy(file, copy.toPath());
                    }
                }
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            ZulipEndpoints.stop();
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("stubserver.data") == null) {
            System.setProperty("stubserver.data", "target/stubserver-data");
        }
        StubServer server = start();
        System.out.println("stubserver on http://127.0.0.1:" + server.getPort() + ", data in " + server.getDataFolder().getAbsolutePath());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /**
     * The data folder's file for a URL path; null for a path that leaves the folder.
     */
    public File dataFile(String path) throws IOException {
        File file = new File(dataFolder, path);
        return file.getCanonicalPath().startsWith(dataFolder.getCanonicalPath() + File.separator) ? file : null;
    }

    /**
     * Adds a route; pattern is a path whose {name} parts match one path segment each, such as
     * "/v1/networks/{network}/permissions". Routes added later win.
     */
    public synchronized void route(String method, String pattern, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\{([a-zA-Z_]+)\\}").matcher(pattern);
        StringBuilder regex = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            regex.append(Pattern.quote(pattern.substring(last, matcher.start()))).append("([^/]+)");
            names.add(matcher.group(1));
            last = matcher.end();
        }
        regex.append(Pattern.quote(pattern.substring(last)));
        routes.add(0, new Route(method, Pattern.compile(regex.toString()), names, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange, readAll(exchange.getRequestBody()));
            response = answer(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private Response answer(Request request) throws IOException {
        List<Route> current;
        synchronized (this) {
            current = new ArrayList<>(routes);
        }
        for (Route route : current) {
            Matcher matcher = route.pattern.matcher(request.path);
            if (route.method.equals(request.method) && matcher.matches()) {
                for (int i = 0; i < route.names.size(); i++) {
                    request.pathParams.put(route.names.get(i), decode(matcher.group(i + 1)));
                }
                return route.handler.handle(request);
            }
        }
        File file = dataFile(request.path);
        if (file == null) {
            return Response.status(403);
        }
        switch (request.method) {
            case "PUT":
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), request.body);
                return Response.status(201);
            case "GET":
                return Response.file(file);
            case "DELETE":
                return Response.status(file.delete() ? 204 : 404);
            default:
                return Response.status(405);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
