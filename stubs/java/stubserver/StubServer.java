/*
 * Stand-in for the update and sales-track HTTP server that the app talks to, written from the
 * app's callers (VersionCheckTask, SalesTrackTask, UpdateService, com.android.jtl.http). It does
 * the work for real: versions come from stubs/versions.properties, packages from stubs/download/,
 * and posted sales records are kept in memory. Like the app's server it sends a "Status" header.
 *
 * Start it: mvn -q test-compile exec:java@stub-server -Dstub.port=8080
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StubServer {
    private final HttpServer server;
    private final File dir;
    private final Properties versions = new Properties();
    private final List<JsonObject> versionRequests = new ArrayList<>();
    private final List<JsonObject> salesRecords = new ArrayList<>();

    /** Serves the data in dir on the loopback port given (0 takes a free one). */
    public StubServer(File dir, int port) throws IOException {
        this.dir = dir;
        try (Reader in = new InputStreamReader(
                new FileInputStream(new File(dir, "versions.properties")), StandardCharsets.UTF_8)) {
            versions.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Version/Update", this::versionUpdate);
        server.createContext("/SalesTrack/Add", this::salesTrackAdd);
        server.createContext("/download/", this::download);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JsonObject> versionRequests() {
        return new ArrayList<>(versionRequests);
    }

    public synchronized List<JsonObject> salesRecords() {
        return new ArrayList<>(salesRecords);
    }

    /** Answers the latest version of the posted DeviceModel, or Status "false" for an unknown one. */
    private void versionUpdate(HttpExchange exchange) throws IOException {
        JsonObject request = readBody(exchange, "DeviceModel");
        if (request == null) {
            return;
        }
        synchronized (this) {
            versionRequests.add(request);
        }
        JsonObject answer = new JsonObject();
        String entry = versions.getProperty(request.get("DeviceModel").getAsString());
        if (entry == null) {
            answer.addProperty("Status", "false");
        } else {
            String[] parts = entry.trim().split("\\s+");
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer.addProperty("Status", "true");
            answer.addProperty("ServerVersion", parts[0]);
            answer.addProperty("ServerVersionUrl", "http://" + host + "/download/" + parts[1]);
        }
        send(exchange, 200, "200 OK", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the posted record; c counts the records held, v names the device and its address. */
    private void salesTrackAdd(HttpExchange exchange) throws IOException {
        JsonObject record = readBody(exchange, "MacAddress");
        if (record == null) {
            return;
        }
        int count;
        synchronized (this) {
            salesRecords.add(record);
            count = salesRecords.size();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("c", count);
        answer.addProperty("v", text(record, "DeviceModel") + "@" + record.get("MacAddress").getAsString());
        send(exchange, 200, "200 OK", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        File file = new File(new File(dir, "download"), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "404 Not Found", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "200 OK", Files.readAllBytes(file.toPath()));
    }

    /** The body as a JSON object holding the key as a string; else a 400 answer and null. */
    private JsonObject readBody(HttpExchange exchange, String key) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject() && text(element.getAsJsonObject(), key) != null) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // not JSON: answered below
        }
        send(exchange, 400, "400 Bad Request",
                ("a JSON object with " + key + " is needed").getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static void send(HttpExchange exchange, int code, String status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Status", status);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stub = new StubServer(new File(args.length > 1 ? args[1] : "stubs"), port);
        System.out.println("Stand-in server on " + stub.url() + " (run the app with -Dbluetoothspp.server="
                + stub.url() + ")");
    }
}
