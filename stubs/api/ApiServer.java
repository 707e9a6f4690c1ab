/*
 * Stand-in for the POS API server: plain HTTP on 127.0.0.1 (the app accepts plain HTTP only
 * there), answering what the app calls, from a data folder:
 *   GET /api/media/<sha256>          the image in FOLDER/media whose SHA-256 is that id (bearer token required)
 *   GET /api/app/latest              the web bundle of FOLDER/bundle and the update APK FOLDER/zaldatec-pos.apk
 *   GET /downloads/zaldatec-pos-web.jar   FOLDER/bundle as a JAR signed with the stand-in key
 *   GET /downloads/zaldatec-pos.apk       the update APK
 *   any other path                   a JSON store in memory: PUT or POST stores the body, GET returns it, DELETE removes it
 *
 *   java api.ApiServer PORT FOLDER [KEYSTORE (target/stubs-signing.p12)]
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ApiServer implements AutoCloseable {
    private final HttpServer server;
    private final File folder;
    private final Signing signing;
    private final Map<String, byte[]> store = new ConcurrentHashMap<>();
    private volatile byte[] bundleJar;

    public ApiServer(int port, File folder, Signing signing) throws IOException {
        this.folder = folder;
        this.signing = signing;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            System.out.println("api: " + method + " " + path);
            if (path.startsWith("/api/media/") && "GET".equals(method)) media(exchange, path.substring("/api/media/".length()));
            else if ("/api/app/latest".equals(path) && "GET".equals(method)) send(exchange, 200, "application/json", latest().toString().getBytes(StandardCharsets.UTF_8));
            else if ("/downloads/zaldatec-pos-web.jar".equals(path) && "GET".equals(method)) send(exchange, 200, "application/java-archive", jar());
            else if ("/downloads/zaldatec-pos.apk".equals(path) && "GET".equals(method)) file(exchange, new File(folder, "zaldatec-pos.apk"), "application/vnd.android.package-archive");
            else document(exchange, path, method);
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static void file(HttpExchange exchange, File file, String type) throws IOException {
        if (file.isFile()) send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        else send(exchange, 404, null, new byte[0]);
    }

    private void media(HttpExchange exchange, String id) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
            send(exchange, 401, null, new byte[0]);
            return;
        }
        File[] images = new File(folder, "media").listFiles();
        if (images != null) for (File image : images) {
            byte[] bytes = Files.readAllBytes(image.toPath());
            if (id.equals(sha256(bytes))) {
                send(exchange, 200, mime(bytes), bytes);
                return;
            }
        }
        send(exchange, 404, null, new byte[0]);
    }

    /** The image type its first bytes tell. */
    static String mime(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E') return "image/webp";
        return "application/octet-stream";
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private JSONObject latest() throws Exception {
        JSONObject latest = new JSONObject();
        File meta = new File(folder, "bundle/bundle.json");
        if (meta.isFile()) {
            JSONObject bundle = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
            bundleJar = null;
            latest.put("bundle", new JSONObject()
                .put("versionCode", bundle.getLong("versionCode"))
                .put("versionName", bundle.optString("versionName"))
                .put("nativeHash", bundle.optString("nativeHash"))
                .put("sha256", sha256(jar())));
        }
        File apk = new File(folder, "zaldatec-pos.apk");
        if (apk.isFile()) latest.put("sha256", sha256(Files.readAllBytes(apk.toPath()))).put("versionCode", versionCode(apk));
        return latest;
    }

    /** The APK's versionCode, as aapt2 reads it from its manifest. */
    static long versionCode(File apk) throws Exception {
        Process aapt = new ProcessBuilder("aapt2", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        aapt.getInputStream().transferTo(out);
        aapt.waitFor();
        Matcher code = Pattern.compile("versionCode='(\\d+)'").matcher(out.toString("UTF-8"));
        if (!code.find()) throw new IOException("no versionCode in " + apk);
        return Long.parseLong(code.group(1));
    }

    /** FOLDER/bundle as a signed JAR, made once per /api/app/latest. */
    private synchronized byte[] jar() throws Exception {
        if (bundleJar != null) return bundleJar;
        File root = new File(folder, "bundle");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (File file : Files.walk(root.toPath()).map(p -> p.toFile()).filter(File::isFile).sorted().toArray(File[]::new)) {
                jar.putNextEntry(new JarEntry(root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(file.toPath()));
                jar.closeEntry();
            }
        }
        bundleJar = signing.sign(bytes.toByteArray());
        return bundleJar;
    }

    private void document(HttpExchange exchange, String path, String method) throws IOException {
        switch (method) {
            case "PUT":
            case "POST": {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                exchange.getRequestBody().transferTo(body);
                store.put(path, body.toByteArray());
                send(exchange, 200, "application/json", body.toByteArray());
                return;
            }
            case "GET": {
                byte[] body = store.get(path);
                if (body == null) send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, "application/json", body);
                return;
            }
            case "DELETE":
                send(exchange, store.remove(path) == null ? 404 : 204, null, new byte[0]);
                return;
            default:
                send(exchange, 405, null, new byte[0]);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) { System.err.println("usage: ApiServer PORT FOLDER [KEYSTORE]"); System.exit(2); }
        Signing signing = Signing.load(args.length > 2 ? new File(args[2]) : Signing.DEFAULT);
        ApiServer api = new ApiServer(Integer.parseInt(args[0]), new File(args[1]), signing);
        System.out.println("api: listening on http://127.0.0.1:" + api.port() + ", data in " + args[1]);
        Thread.currentThread().join();
    }
}
