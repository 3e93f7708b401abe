// Stands in for the app update server that AppUpdate asks (GlobalConfig.UPDATE_SERVER_URL):
// GET /version?appId=... answers the version it is set to, GET /app.apk serves a small placeholder file.
package http;

import com.dalmelia.apdemo.util.GlobalConfig;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class UpdateServer {

    private final HttpServer server;
    private final byte[] apk;
    private volatile String versionName;

    /** Starts on a free port, offering versionName. */
    public UpdateServer(String versionName) throws IOException {
        this(0, versionName);
    }

    public UpdateServer(int port, String versionName) throws IOException {
        this.versionName = versionName;
        apk = new byte[32 * 1024];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31 + 7);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** Base URL with a trailing slash, as GlobalConfig.UPDATE_SERVER_URL takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points the app at this server. */
    public UpdateServer point() {
        GlobalConfig.UPDATE_SERVER_URL = url();
        return this;
    }

    public void setVersion(String versionName) {
        this.versionName = versionName;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if (path.equals("/version") && exchange.getRequestMethod().equals("GET")) {
            JsonObject info = new JsonObject();
            info.addProperty("versionName", versionName);
            info.addProperty("url", url() + "app.apk");
            body = info.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (path.equals("/app.apk")) {
            body = apk;
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        } else {
            code = 404;
            body = "not found".getBytes("UTF-8");
        }
        System.out.println("[update-server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " " + readBody(exchange.getRequestBody()) + " -> " + code);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bytes.write(buf, 0, len);
        }
        return bytes.toString("UTF-8");
    }
}
