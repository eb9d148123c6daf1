/*
 * Stand-in for the three servers the launcher talks to, which are not part of this source: the
 * theme store (ThemeApiClient), the heartbeat service (HeartbeatManager) and the analytics upload
 * service (AnalyticsUploader). One JDK HTTP server on a loopback port answers all three:
 *   GET  /api/themes                 lists the theme zips found in the themes folder
 *   GET  /api/themes/{id}/download   names the download URL of that theme's zip
 *   GET  /files/{zip}                serves the zip
 *   POST /api/heartbeat              checks uuid, version and device_fingerprint, appends the body
 *                                    to <data>/heartbeats.jsonl
 *   POST /api/upload                 stores the multipart field "file" in <data>/uploads/
 * Run alone: java stubs/servers/StubServers.java [port] [themes folder] [data folder]
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StubServers {

    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Map<String, Integer> DOWNLOADS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File themes = new File(args.length > 1 ? args[1] : "stubs/servers/themes");
        File data = new File(args.length > 2 ? args[2] : "target/stub-servers");
        start(port, themes, data);
        System.out.println("stub servers on http://127.0.0.1:" + port + " (themes " + themes + ", data " + data + ")");
    }

    public static HttpServer start(int port, File themes, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/themes", ex -> themes(ex, themes));
        server.createContext("/files/", ex -> {
            File zip = new File(themes, new File(ex.getRequestURI().getPath()).getName());
            if (zip.isFile()) send(ex, 200, "application/zip", Files.readAllBytes(zip.toPath()));
            else json(ex, 404, "{\"code\":404,\"message\":\"no such file\"}");
        });
        server.createContext("/api/heartbeat", ex -> heartbeat(ex, data));
        server.createContext("/api/upload", ex -> upload(ex, data));
        server.start();
        return server;
    }

    /** The manifest.json inside a theme zip, at its root or under one top folder. */
    private static String manifest(File zip) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                if (e.getName().matches("([^/]+/)?manifest\\.json")) {
                    return new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            }
        }
        return null;
    }

    private static void themes(HttpExchange ex, File themes) throws IOException {
        String path = ex.getRequestURI().getPath();
        StringBuilder items = new StringBuilder();
        File[] zips = themes.listFiles((d, n) -> n.endsWith(".zip"));
        if (zips != null) java.util.Arrays.sort(zips);
        for (File zip : zips == null ? new File[0] : zips) {
            String manifest = manifest(zip);
            Matcher id = manifest == null ? null : ID.matcher(manifest);
            if (id == null || !id.find()) continue;
            if (path.equals("/api/themes/" + id.group(1) + "/download")) {
                DOWNLOADS.merge(id.group(1), 1, Integer::sum);
                String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + zip.getName();
                json(ex, 200, "{\"code\":0,\"data\":{\"download_url\":\"" + url + "\",\"size_bytes\":" + zip.length() + "}}");
                return;
            }
            if (items.length() > 0) items.append(',');
            items.append(manifest, 0, manifest.lastIndexOf('}')).append(",\"size_bytes\":").append(zip.length())
                    .append(",\"download_count\":").append(DOWNLOADS.getOrDefault(id.group(1), 0)).append('}');
        }
        if (path.equals("/api/themes") || path.equals("/api/themes/")) {
            json(ex, 200, "{\"code\":0,\"data\":{\"items\":[" + items + "]}}");
        } else {
            json(ex, 404, "{\"code\":404,\"message\":\"theme not found\"}");
        }
    }

    private static void heartbeat(HttpExchange ex, File data) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        for (String key : new String[] {"uuid", "version", "device_fingerprint"}) {
            if (!Pattern.compile("\"" + key + "\"\\s*:\\s*\"[^\"]+\"").matcher(body).find()) {
                json(ex, 400, "{\"code\":400,\"message\":\"missing " + key + "\"}");
                return;
            }
        }
        data.mkdirs();
        Files.write(new File(data, "heartbeats.jsonl").toPath(), (body + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("[stub heartbeat] " + body);
        json(ex, 200, "{\"code\":0,\"message\":\"ok\"}");
    }

    private static void upload(HttpExchange ex, File data) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int b = type.indexOf("boundary=");
        Matcher part = Pattern.compile("Content-Disposition: form-data; name=\"file\"; filename=\"([^\"]+)\"[^\\n]*\\r\\n"
                + "(?:[^\\r\\n]+\\r\\n)*\\r\\n").matcher(text);
        int end = b < 0 || !part.find() ? -1 : text.indexOf("\r\n--" + type.substring(b + 9), part.end());
        if (end < 0) {
            json(ex, 400, "{\"code\":400,\"message\":\"no file field\"}");
            return;
        }
        File stored = new File(new File(data, "uploads"), new File(part.group(1)).getName());
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), java.util.Arrays.copyOfRange(body, part.end(), end));
        System.out.println("[stub upload] stored " + stored + " (" + stored.length() + " bytes)");
        json(ex, 200, "{\"code\":0,\"data\":{\"file\":\"" + stored.getName() + "\",\"size\":" + stored.length() + "}}");
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
