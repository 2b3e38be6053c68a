/*
 * Stand-in for the app's update server, which can't be had here. It holds one release, given when it
 * starts, answers UpdateTask's version check and serves that release's APK, on 127.0.0.1:18080, the
 * address of apk_version_url in src/main/res/values/strings.xml. It prints each request it gets.
 *
 * Run with the JDK as it is: java stubs/UpdateServer.java <appid> <version> <apk file> [note]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    static final int PORT = 18080;
    static final String JSON = "application/json; charset=utf-8";

    public static void main(String[] args) throws IOException {
        String appid = args[0];
        String version = args[1];
        File apk = new File(args[2]);
        String note = args.length > 3 ? args[3] : null;
        String url = "http://127.0.0.1:" + PORT + "/apk/" + apk.getName();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/version", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " /version " + body);
            String sent = field(body, "appid");
            if (!appid.equals(sent)) {
                send(exchange, 404, JSON, "{\"code\":404,\"msg\":" + json("unknown app " + sent) + "}");
                return;
            }
            // "1": a newer version is offered; "0": the app has the release already.
            String status = version.equals(field(body, "version")) ? "0" : "1";
            send(exchange, 200, JSON, "{\"code\":200,\"msg\":\"ok\",\"data\":{\"status\":" + json(status)
                    + ",\"version\":" + json(version) + ",\"note\":" + json(note) + ",\"url\":" + json(url) + "}}");
        });
        server.createContext("/apk/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (!url.endsWith(exchange.getRequestURI().getPath()) || !apk.isFile()) {
                send(exchange, 404, "text/plain", "");
                return;
            }
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        });
        server.start();
        System.out.println("UpdateServer listening on http://127.0.0.1:" + PORT + " with " + appid + " " + version);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String json(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
