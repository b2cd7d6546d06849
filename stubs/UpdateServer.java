/*
 * STAND-IN for the BradaRex TV web server's update endpoints (the real server is a host that is
 * not rebuilt here). Run: java stubs/UpdateServer.java PORT APK
 * It reads the APK's package name, version code, version name and minimum SDK with
 * `aapt dump badging`, computes its size and SHA-256, and serves on 127.0.0.1:PORT
 *   GET /api/tv/update     the JSON update descriptor (schemaVersion 1)
 *   GET /tv/download.apk   the APK bytes
 * and 404 for anything else. The descriptor is read once at start, as a release is published;
 * the file is read again for each download, and both answer 404 once it is gone. Port 0 picks a
 * free port; the bound port is printed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    private final HttpServer server;

    public UpdateServer(int port, Path apk) throws Exception {
        long length = Files.size(apk);
        String badging = badging(apk);
        String descriptor = "{\"schemaVersion\":1"
                + ",\"packageName\":\"" + field(badging, "package: name='([^']*)'") + "\""
                + ",\"versionCode\":" + field(badging, "versionCode='([0-9]+)'")
                + ",\"versionName\":\"" + field(badging, "versionName='([^']*)'") + "\""
                + ",\"minSdk\":" + field(badging, "sdkVersion:'([0-9]+)'")
                + ",\"bytes\":" + length
                + ",\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk))) + "\"}";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!exchange.getRequestMethod().equals("GET") || !Files.exists(apk)) send(exchange, 404, "text/plain", new byte[0]);
            else if (path.equals("/api/tv/update")) send(exchange, 200, "application/json", descriptor.getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/tv/download.apk")) send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            else send(exchange, 404, "text/plain", new byte[0]);
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static String badging(Path apk) throws Exception {
        Process process = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("aapt dump badging failed: " + output);
        return output;
    }

    private static String field(String badging, String pattern) throws IOException {
        Matcher match = Pattern.compile(pattern).matcher(badging);
        if (!match.find()) throw new IOException("APK lacks " + pattern);
        return match.group(1);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/UpdateServer.java PORT APK");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Update server: http://127.0.0.1:" + server.port());
    }
}
