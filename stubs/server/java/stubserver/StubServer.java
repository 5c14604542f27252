// Stand-in for the app's web service (not the real one): a small HTTP server answering the app's SOAP/JSON web methods from in-memory state.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import javax.imageio.ImageIO;

/**
 * The server: routes every POST to a path ending in ".asmx" to the handler registered for the web method
 * (the first element child of soap:Body). Paths ending in "Json.asmx" answer JSON, the others SOAP XML.
 * GET /images/... answers a blank placeholder PNG.
 */
public final class StubServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final State state;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private final Map<String, BiFunction<String, State, String>> paths = new LinkedHashMap<>();
    private static byte[] png;

    private StubServer(int port, State state) throws IOException {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);

        // ---- Areas: each adds its web methods here, one line per area file. ----
        Account.register(this);
        Company.register(this);
        Feed.register(this);
        Shop.register(this);
        Basket.register(this);
        Orders.register(this);
        Wizard.register(this);
        Detail.register(this);
        WizardForm.register(this);
        // ---- end of area list ----
    }

    /** Starts on 127.0.0.1 at port (0 = a free port), with the seed file found as {@link #seedPath()} says. */
    public static StubServer start(int port) { return start(port, seedPath()); }

    /** Starts with the given seed file. */
    public static StubServer start(int port, Path seed) {
        try {
            StubServer s = new StubServer(port, State.load(seed));
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException("Stub server could not start: " + e, e);
        }
    }

    public void on(String method, Handler h) { handlers.put(method, h); }
    /** Answers POSTs to a path that is not a web service (e.g. "/MapServices/"): request body text in, answer (JSON) out. */
    public void onPath(String path, BiFunction<String, State, String> h) { paths.put(path, h); }
    public State state() { return state; }
    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public String serviceUrl() { return baseUrl() + "/Service.asmx"; }
    public String directoryUrl() { return baseUrl() + "/Directory.asmx"; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(System.getProperty("port", "8080"));
        Path seed = seedPath();
        StubServer s = start(port, seed);
        System.out.println("Stand-in web service (seed " + seed.toAbsolutePath().normalize() + ")");
        System.out.println("Service URL:   " + s.serviceUrl());
        System.out.println("Directory URL: " + s.directoryUrl());
    }

    /**
     * The seed file: system property "seed" (default "stubs/server/seed.txt"); when that path does not exist,
     * seed.txt is looked up beside and above the folder the classes were loaded from.
     */
    public static Path seedPath() {
        Path p = Paths.get(System.getProperty("seed", "stubs/server/seed.txt"));
        if (Files.exists(p)) return p;
        try {
            Path dir = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path d = dir; d != null; d = d.getParent()) {
                for (Path c : new Path[]{d.resolve("seed.txt"), d.resolve("stubs/server/seed.txt")}) {
                    if (Files.exists(c)) return c;
                }
            }
        } catch (Exception ignored) { }
        return p;
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String m = ex.getRequestMethod();
            if ("GET".equals(m) && path.startsWith("/images/")) {
                Map<String, String> file;
                synchronized (state) { file = state.find("files", "path", path); } // files uploaded through UploadImage
                send(ex, 200, "image/png", file == null ? placeholderPng() : java.util.Base64.getDecoder().decode(file.get("data")));
            } else if ("POST".equals(m) && path.endsWith(".asmx")) {
                boolean json = path.endsWith("Json.asmx");
                byte[] in;
                try (InputStream is = ex.getRequestBody()) { in = is.readAllBytes(); }
                String out = dispatch(in, json);
                send(ex, 200, json ? "application/json; charset=utf-8" : "text/xml; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(m) && paths.containsKey(path)) {
                String in;
                try (InputStream is = ex.getRequestBody()) { in = new String(is.readAllBytes(), StandardCharsets.UTF_8); }
                String out;
                synchronized (state) { out = paths.get(path).apply(in, state); }
                send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(m) && path.equals("/")) {
                send(ex, 200, "text/plain; charset=utf-8", ("Stand-in web service. POST SOAP to " + serviceUrl() + "\n").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Parses one SOAP request and runs its handler; answers the unknown-method / error shapes itself. */
    String dispatch(byte[] body, boolean json) {
        Request r;
        try {
            r = Request.parse(body, json, baseUrl());
        } catch (Exception e) {
            return json ? Json.returnCode(998, "Bad request: " + e.getMessage()) : Xml.fault("soap:Client", "Bad request: " + e.getMessage());
        }
        Handler h = handlers.get(r.method());
        if (h == null) {
            String msg = "Unknown method " + r.method();
            System.out.println("[stub] " + msg + (json ? " (json)" : ""));
            return json ? Json.returnCode(999, msg) : Xml.fault("soap:Client", msg);
        }
        try {
            synchronized (state) {
                return h.handle(r, state);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = r.method() + " failed: " + e;
            return json ? Json.returnCode(998, msg) : Xml.fault("soap:Server", msg);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    /** A solid light-grey 64x64 PNG, made once. */
    static synchronized byte[] placeholderPng() throws IOException {
        if (png == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, 0xDDDDDD);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bos);
            png = bos.toByteArray();
        }
        return png;
    }
}
