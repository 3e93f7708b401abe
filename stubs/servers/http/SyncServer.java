// Stands in for the media file-sync server of ApiConstantPath (api/v1/stm/file/sync/version and .../json):
// it holds a table model -> latest version and files, answers the posted model, lang and version from it,
// and serves each file's placeholder bytes at /files/<name>.
package http;

import com.dalmelia.apdemo.sri.ApiUtils.ApiConstantPath;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer {

    private static class Model {
        int version;
        String[] files;
    }

    private final HttpServer server;
    private final Map<String, Model> models = new ConcurrentHashMap<String, Model>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    /** Starts on a free port with an empty table. */
    public SyncServer() throws IOException {
        this(0);
    }

    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** Sets the latest version of model (any case) and the files it syncs; each file gets made-up bytes. */
    public SyncServer set(String model, int version, String... fileNames) {
        Model entry = new Model();
        entry.version = version;
        entry.files = fileNames;
        for (String name : fileNames) {
            byte[] bytes = new byte[2048];
            new Random(name.hashCode()).nextBytes(bytes);
            files.put(name, bytes);
        }
        models.put(model.toLowerCase(), entry);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points ApiConstantPath's two sync URLs at this server. */
    public SyncServer point() {
        ApiConstantPath.stmContrastUrl = url() + "api/v1/stm/file/sync/version";
        ApiConstantPath.stmUpdateUrl = url() + "api/v1/stm/file/sync/json";
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = UpdateServer.readBody(exchange.getRequestBody());
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String modelName = form.get("model") == null ? "" : form.get("model").toLowerCase();
        String lang = form.get("lang");
        Model model = models.get(modelName);
        byte[] out = null;
        String type = "application/json";
        if (path.startsWith("/files/")) {
            out = files.get(path.substring("/files/".length()));
            type = "application/octet-stream";
        } else if (model != null && path.equals("/api/v1/stm/file/sync/version")) {
            // code 1 with the json and the file list when the table is newer than the posted version
            JsonObject info = new JsonObject();
            boolean newer = model.version > Integer.parseInt(form.get("version"));
            info.addProperty("code", newer ? 1 : 0);
            info.addProperty("model", modelName);
            info.addProperty("lang", lang);
            info.addProperty("ver_name", String.valueOf(model.version));
            if (newer) {
                info.addProperty("json_data", jsonData(modelName, lang, model));
                JsonArray list = new JsonArray();
                for (String name : model.files) {
                    list.add(url() + "files/" + name);
                }
                info.add("sync_list", list);
            }
            out = info.toString().getBytes("UTF-8");
        } else if (model != null && path.equals("/api/v1/stm/file/sync/json")) {
            JsonObject info = new JsonObject();
            info.addProperty("model", modelName);
            info.addProperty("lang", lang);
            info.addProperty("version", String.valueOf(model.version));
            info.addProperty("json_data", jsonData(modelName, lang, model));
            out = info.toString().getBytes("UTF-8");
        }
        int code = out == null ? 404 : 200;
        if (out == null) {
            out = "not found".getBytes("UTF-8");
            type = "text/plain";
        }
        System.out.println("[sync-server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " " + body + " -> " + code);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    /** The model's media json: its version and file names. */
    private static String jsonData(String modelName, String lang, Model model) {
        JsonObject json = new JsonObject();
        json.addProperty("model", modelName);
        json.addProperty("lang", lang);
        json.addProperty("version", model.version);
        JsonArray names = new JsonArray();
        for (String name : model.files) {
            names.add(name);
        }
        json.add("files", names);
        return json.toString();
    }
}
