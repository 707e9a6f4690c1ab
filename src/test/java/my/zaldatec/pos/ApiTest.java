/*
 * Runs the app against a local ApiServer that holds a media file and a signed web bundle in a
 * temporary folder, and checks the bridge's API calls, media caching, bundle staging and rollback,
 * and APK update installs. The @Before of AppTest runs before server(), so the device already
 * exists when server() configures it with the server's URL and token. Each test then reads results
 * either from the JSON a bridge call returns or from events it waits for on the device.
 */
package my.zaldatec.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import api.ApiServer;
import api.Signing;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiTest extends AppTest {
    /**
     * Origin the WebView loads its pages and media from; page() and media() build their URLs on
     * it.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private File folder;
    private ApiServer api;
    private byte[] image;
    private String imageId;

    /**
     * Builds everything the server needs before it starts: the icon copied to media/logo.png, its
     * SHA-256 kept as imageId, and bundle 5 with native hash "zaldatec-native-1". Port 0 lets the
     * system pick a free port, so the real one is read back through api.port().
     */
    @Before public void server() throws Exception {
        folder = Files.createTempDirectory("api").toFile();
        new File(folder, "media").mkdirs();
        image = Files.readAllBytes(new File("src/main/res/drawable/zaldatec_icon.png").toPath());
        imageId = ApiServer.sha256(image);
        Files.write(new File(folder, "media/logo.png").toPath(), image);
        bundle(5, "zaldatec-native-1");
        api = new ApiServer(0, folder, Signing.load(Signing.DEFAULT));
        call("configure", "{\"apiUrl\":\"http://127.0.0.1:" + api.port() + "\",\"token\":\"tok-1\"}");
    }

    @After public void stopServer() { api.close(); }

    /**
     * Writes bundle.json and web/index.html under bundle/, overwriting any bundle already there.
     * For code 6 the manifest names version "web-6" and the page body is "<h1>Bundle 6</h1>".
     */
    private void bundle(int code, String nativeHash) throws Exception {
        new File(folder, "bundle/web").mkdirs();
        Files.write(new File(folder, "bundle/bundle.json").toPath(), ("{\"versionCode\":" + code + ",\"versionName\":\"web-" + code + "\",\"nativeHash\":\"" + nativeHash + "\"}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "bundle/web/index.html").toPath(), ("<h1>Bundle " + code + "</h1>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the page the WebView would get for index.html, so tests can tell the bundled page from
     * the one shipped with the app.
     */
    private String page() throws Exception {
        try (InputStream in = device.open(ORIGIN + "/web/index.html").getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private int media(String id) { return device.open(ORIGIN + "/media/" + id).getStatusCode(); }

    /**
     * A refused request comes back with status 0 and not an HTTP code. The cases are a path that
     * names another host, a path that climbs out with "..", a method the bridge does not allow,
     * and an empty apiUrl.
     */
    @Test public void callsTheApiAndRefusesPathsOffItsBase() throws Exception {
        JSONObject stored = call("request", "PUT", "/sales/1", "{\"total\":3}");
        assertEquals(200, stored.getInt("status"));
        assertEquals(3, call("request", "GET", "/sales/1", null).getJSONObject("body").getInt("total"));
        call("request", "POST", "/note", "plain words");
        assertEquals("plain words", call("request", "GET", "/note", null).getString("body"));
        assertEquals(404, call("request", "GET", "/missing", null).getInt("status"));
        // The async call only reports pending; the answer comes later as a zaldatec-response event
        // that carries the same id.
        assertTrue(call("requestAsync", "r1", "GET", "/sales/1", null).getBoolean("pending"));
        String event = device.await("zaldatec-response");
        assertTrue(event, event.contains("\"id\":\"r1\"") && event.contains("\"total\":3"));
        assertEquals(0, call("request", "GET", "//evil.example/x", null).getInt("status"));
        assertEquals(0, call("request", "GET", "/sales/../admin", null).getInt("status"));
        assertEquals(0, call("request", "TRACE", "/sales/1", null).getInt("status"));
        call("configure", "{\"apiUrl\":\"\"}");
        assertEquals(0, call("request", "GET", "/sales/1", null).getInt("status"));
    }

    /**
     * Closing the server before the second fetch shows that a media id already fetched is then
     * served from the cache. An id that is not a digest gets 400, and clearing the token gets 401
     * even for the cached file.
     */
    @Test public void servesMediaFromTheApiThenFromTheCache() throws Exception {
        WebResourceResponse first = device.open(ORIGIN + "/media/" + imageId);
        assertEquals(200, first.getStatusCode());
        assertEquals("image/png", first.getMimeType());
        api.close();
        assertEquals(200, media(imageId));
        assertEquals(400, media("not-a-media-id"));
        call("configure", "{\"token\":\"\"}");
        assertEquals(401, media(imageId));
    }

    @Test public void mediaWhoseBytesDoNotMatchTheirIdIsRefused() throws Exception {
        // Test server that answers every path with the real image, whatever id is asked for.
        HttpServer wrong = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wrong.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        wrong.start();
        try {
            call("configure", "{\"apiUrl\":\"http://127.0.0.1:" + wrong.getAddress().getPort() + "\",\"token\":\"tok-1\"}");
            // replace() swaps every copy of the id's first character, so the id is still hex but
            // differs from the image's digest. If it starts "3f3…", each '3' becomes 'a'. The
            // bytes then fail the check and the bridge answers 502.
            assertEquals(502, media(imageId.replace(imageId.charAt(0), imageId.charAt(0) == 'a' ? 'b' : 'a')));
        } finally {
            wrong.stop(0);
        }
    }

    /**
     * versionName "1.5" shows once bundle 5 is applied, against "1.0" with no bundle in
     * MainActivityTest. After bundleHealthy, a fresh Device still loads the bundle page.
     */
    @Test public void stagesAppliesAndKeepsAHealthyBundle() throws Exception {
        assertTrue(call("bundleCheck").getBoolean("ok"));
        device.await("zaldatec-update {\"state\":\"bundle-ready\",\"versionName\":\"web-5\"}");
        assertEquals(5, call("bundleStatus").getLong("pending"));
        assertTrue(call("bundleApply").getBoolean("ok"));
        assertEquals("<h1>Bundle 5</h1>", page());
        assertEquals("1.5", call("appInfo").getString("versionName"));
        call("bundleHealthy");
        device.close();
        device = new device.Device();
        assertEquals("<h1>Bundle 5</h1>", page());
    }

    /**
     * With no bundleHealthy before the restart, the new Device loads the page shipped with the
     * app. The status then shows nothing active and version 5 rejected.
     */
    @Test public void anUnconfirmedTrialRollsBackAtTheNextStart() throws Exception {
        call("bundleCheck");
        device.await("zaldatec-update {\"state\":\"bundle-ready\"");
        call("bundleApply");
        device.close();
        device = new device.Device();
        assertTrue(page().contains("Zaldatec POS"));
        JSONObject status = call("bundleStatus");
        assertEquals(0, status.getLong("active"));
        assertEquals(5, status.getLong("rejected"));
    }

    @Test public void refusesABundleSignedByAnotherKeyOrForAnotherNativeHash() throws Exception {
        api.close();
        // Serves bundles signed with another key, so the check fails with a message naming the
        // key.
        api = new ApiServer(0, folder, Signing.load(new File(folder, "other.p12")));
        call("configure", "{\"apiUrl\":\"http://127.0.0.1:" + api.port() + "\"}");
        call("bundleCheck");
        assertTrue(device.await("zaldatec-update {\"state\":\"bundle-failed\"").contains("not signed by this app's key"));
        bundle(6, "other-native");
        // Pumping lets the failed check finish before bundle 6 is written with another native
        // hash. That check reports bundle-native for version 6 and stages nothing.
        device.pump(200);
        call("bundleCheck");
        device.await("zaldatec-update {\"state\":\"bundle-native\",\"versionCode\":6}");
        assertEquals(0, call("bundleStatus").getLong("pending"));
    }

    /**
     * Builds a real APK with aapt2 at the requested version code from the manifest and the
     * compiled resources, and returns its SHA-256. It needs aapt2 on the PATH and the framework
     * resources at the given path, and the assert fails if aapt2 exits non-zero.
     */
    private String update(int versionCode) throws Exception {
        File apk = new File(folder, "zaldatec-pos.apk");
        Process aapt = new ProcessBuilder("aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--manifest", "src/main/AndroidManifest.xml", "--version-code", String.valueOf(versionCode), "--replace-version",
            "-o", apk.getPath(), "target/compiled-res.zip").inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return ApiServer.sha256(Files.readAllBytes(apk.toPath()));
    }

    @Test public void installsAnUpdateOnceTheUserAllowsUnknownApps() throws Exception {
        String sha = update(2);
        // AppTest leaves installs disallowed, so the first answer is pending "permission". The
        // starting, verifying and success events must then arrive in that order.
        assertEquals("permission", call("installUpdate", "{\"sha256\":\"" + sha + "\",\"versionCode\":2}").getString("pending"));
        device.await("zaldatec-update {\"state\":\"starting\"}");
        device.await("zaldatec-update {\"state\":\"verifying\"}");
        device.await("zaldatec-update {\"state\":\"success\"}");
        assertTrue(call("updateStatus").getBoolean("canInstall"));
    }

    @Test public void refusesAnUpdateWithAnotherDigestOrNotAboveTheInstalledVersion() throws Exception {
        String sha = update(1);
        // Same swap of the first character as in the media test, so the digest given does not
        // match the file and the failure names SHA-256.
        call("installUpdate", "{\"sha256\":\"" + sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a') + "\",\"versionCode\":1}");
        assertTrue(device.await("zaldatec-update {\"state\":\"failed\"").contains("SHA-256"));
        device.pump(100);
        // Version 1 equals the installed version, so the bridge refuses it with a French "already
        // installed" message.
        call("installUpdate", "{\"sha256\":\"" + sha + "\",\"versionCode\":1}");
        assertTrue(device.await(e -> e.contains("déjà installée"), 10_000).startsWith("zaldatec-update"));
    }
}
