/*
 * Checks the main activity's page loading and four bridge calls: the stored snapshot, the version
 * info, the API config with its token, and the PIN lockout. Each test reads the JSON a call
 * returns, or the raw string from device.call where the answer may be JSON null.
 */
package my.zaldatec.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {
    /**
     * Reads the whole response body as UTF-8.
     */
    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) { in.transferTo(out); }
        return out.toString("UTF-8");
    }

    /**
     * The page comes from the app origin with a Content-Security-Policy whose connect-src is
     * 'none'. Another host, a path climbing out of web/ with "..", and a path outside web/ all get
     * 404.
     */
    @Test public void opensThePageFromTheAssetsAndRefusesOtherHostsAndPaths() throws Exception {
        assertEquals("https://appassets.androidplatform.net/web/index.html", shadowOf(device.web()).getLastLoadedUrl());
        WebResourceResponse page = device.open("https://appassets.androidplatform.net/web/index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("connect-src 'none'"));
        assertTrue(body(page).contains("Zaldatec POS"));
        assertEquals(404, device.open("https://example.com/web/index.html").getStatusCode());
        assertEquals(404, device.open("https://appassets.androidplatform.net/web/../native.hash").getStatusCode());
        assertEquals(404, device.open("https://appassets.androidplatform.net/other").getStatusCode());
    }

    /**
     * load returns the string "null" when nothing is saved. A save that is not a JSON object, such
     * as "[1]", is refused and keeps the earlier snapshot. A padded " null " clears it.
     */
    @Test public void savesLoadsAndWipesTheSnapshot() throws Exception {
        assertEquals("null", device.call("load"));
        assertTrue(call("save", "{\"sale\":[1,2]}").getBoolean("ok"));
        assertEquals("{\"sale\":[1,2]}", device.call("load"));
        JSONObject refused = call("save", "[1]");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("{\"sale\":[1,2]}", device.call("load"));
        assertTrue(call("save", " null ").getBoolean("ok"));
        assertEquals("null", device.call("load"));
    }

    @Test public void tellsTheManifestVersion() throws Exception {
        JSONObject info = call("appInfo");
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getLong("versionCode"));
    }

    /**
     * The trailing slash is dropped from apiUrl. The token survives a change of path on the same
     * origin and is dropped for another host. A plain http URL is refused and leaves the https one
     * in place.
     */
    @Test public void configureKeepsTokenOnlyOnTheSameOriginAndRefusesPlainHttp() throws Exception {
        assertTrue(call("configure", "{\"apiUrl\":\"https://a.example/pos/\",\"token\":\"t1\",\"printer\":{\"type\":\"tcp\"}}").getBoolean("ok"));
        JSONObject config = call("config");
        assertEquals("https://a.example/pos", config.getString("apiUrl"));
        assertTrue(config.getBoolean("hasToken"));
        assertEquals("tcp", config.getJSONObject("printer").getString("type"));
        call("configure", "{\"apiUrl\":\"https://a.example/other\"}");
        assertTrue(call("config").getBoolean("hasToken"));
        call("configure", "{\"apiUrl\":\"https://b.example/pos\"}");
        assertFalse(call("config").getBoolean("hasToken"));
        call("configure", "{\"apiUrl\":\"https://c.example\",\"token\":\"t2\"}");
        assertTrue(call("config").getBoolean("hasToken"));
        assertFalse(call("configure", "{\"apiUrl\":\"http://c.example\",\"token\":\"t3\"}").getBoolean("ok"));
        assertEquals("https://c.example", call("config").getString("apiUrl"));
    }

    /**
     * Failures 1 to 4 give no lock. The fifth locks for 30 seconds, and a sixth during the lock
     * leaves failCount at 5. A success clears both the count and the lock.
     */
    @Test public void pinLocksFromTheFifthFailureAndSuccessClearsIt() throws Exception {
        for (int i = 1; i <= 4; i++) assertEquals(0, call("pinFailure").getLong("remainingMs"));
        JSONObject locked = call("pinFailure");
        assertEquals(5, locked.getLong("failCount"));
        assertEquals(30, locked.getLong("remainingSeconds"));
        assertEquals(5, call("pinFailure").getLong("failCount"));
        JSONObject cleared = call("pinSuccess");
        assertEquals(0, cleared.getLong("failCount"));
        assertEquals(0, call("pinState").getLong("remainingMs"));
    }
}
