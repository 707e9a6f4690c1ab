/*
 * Hosts a point-of-sale web app inside a full-screen WebView and gives it a native bridge for
 * storage, network, printing, scanning and updates. Every page resource is served through one
 * fixed virtual origin, from the active web bundle or the APK assets. Page JavaScript calls the
 * Bridge methods synchronously. Slow work is handed to thread pools, background threads or other
 * activities, and the result comes back later as a CustomEvent on window (zaldatec-response,
 * zaldatec-print, zaldatec-barcode, zaldatec-photo, zaldatec-hardware, zaldatec-relay, zaldatec-update).
 * A single-row snapshot table and an outbox table in SQLite hold the app's saved state, and
 * SharedPreferences holds the API URL, token, device id, printer and PIN lockout counters.
 */
package my.zaldatec.pos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import my.zaldatec.pos.hardware.EscPosTransport;
import my.zaldatec.pos.hardware.HardwareBridge;
import my.zaldatec.pos.hardware.LocalRelay;
import my.zaldatec.pos.hardware.PrintQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * onCreate builds all shared state: preferences, database, media cache, WebView, hardware and
 * relay hosts, updater and bundles. onDestroy releases it again. Integer request codes tie each
 * permission or activity request to its result handler: 41 Bluetooth permission, 44 image picker,
 * 45 file chooser, 46 camera permission, 47 barcode activity.
 */
public final class MainActivity extends Activity {
    /**
     * The only scheme and host the WebView may load. shouldInterceptRequest compares scheme plus
     * "://" plus host against this string, so any other host, including a different port spelling,
     * gets a 404.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String DEFAULT_API = "https://pos-api.example/pos";
    private static final String KOZEN_UNSUPPORTED = "Imprimante Kozen intégrée non prise en charge dans cette version : SDK constructeur non intégré, aucune donnée envoyée";
    /**
     * Static, so every instance of this activity in the process takes the same lock around the
     * read-modify-write of the PIN lockout preferences.
     */
    private static final Object PIN_LOCK = new Object();
    /**
     * Size in bytes of each substr read in load. For example, a 2,500,000-byte body is read in
     * three queries, starting at byte positions 1, 1,000,001 and 2,000,001.
     */
    private static final int SNAPSHOT_CHUNK = 1_000_000;
    private SQLiteDatabase db;
    private SharedPreferences preferences;
    private WebView web;
    private WebView printWeb;
    private MediaCache media;
    /**
     * The pending file-chooser callback from the WebView, answered in onActivityResult for request
     * 45. It is non-null only while a chooser is open.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Serialises load and save, which run on JavaScript bridge threads, so a read never sees a
     * snapshot half replaced and two saves never interleave their transactions.
     */
    private final Object storageLock = new Object();
    /**
     * Two worker threads for requestAsync, so at most two API calls run at once and the rest wait
     * in the pool's queue.
     */
    private final ExecutorService networkPool = Executors.newFixedThreadPool(2);
    private final ExecutorService printPool = Executors.newFixedThreadPool(2);
    private HardwareBridge hardware;
    private LocalRelay localRelay;
    private Updater updater;
    private WebBundles bundles;
    /**
     * Forwards relay events to the page as zaldatec-relay. It hops to the UI thread because
     * evaluateJavascript must be called there, and it skips the dispatch once web is null.
     */
    private final LocalRelay.Host relayHost = new LocalRelay.Host() {
        @Override public void emit(final JSONObject event) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zaldatec-relay',{detail:" + event + "}))", null);
                }
            });
        }
    };
    /**
     * Callback object handed to HardwareBridge. It lends out this activity as a Context, forwards
     * events as zaldatec-hardware, routes system printing to queueSystemPrint and asks for the
     * Bluetooth permission on the hardware layer's behalf.
     */
    private final PrintQueue.Host hardwareHost = new PrintQueue.Host() {
        @Override public Context window() {
            // Returns null once the activity is finishing or destroyed, so callers can tell that
            // no live window is available to use.
            return !isFinishing() && !isDestroyed() ? MainActivity.this : null;
        }
        @Override public void emit(final JSONObject event) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zaldatec-hardware',{detail:" + event + "}))", null);
                }
            });
        }
        @Override public void systemPrint(String text, String html, String css, int width) {
            queueSystemPrint(text, html, css, width);
        }
        @Override public void requestBluetoothPermission() {
            // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions have
            // nothing to request.
            if (Build.VERSION.SDK_INT < 31) return;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 41);
                }
            });
        }
    };

    /**
     * The order matters: the database and the cache exist before the Bridge can be called,
     * enableSlowWholeDocumentDraw runs before the first WebView is constructed, and
     * bundles.prepare runs before the first page load so that shouldInterceptRequest sees the
     * right active bundle.
     */
    @SuppressLint("SetJavaScriptEnabled") @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences("zaldatec", MODE_PRIVATE);
        // The device id is created once and written with commit, not apply, so it is on disk
        // before any request sends it in the X-Zaldatec-Device header.
        if (!preferences.contains("deviceId")) preferences.edit().putString("deviceId", UUID.randomUUID().toString()).commit();
        db = openOrCreateDatabase("zaldatec-pos.db", MODE_PRIVATE, null);
        // Write-ahead logging lets reads run while a write is in progress, and synchronous FULL
        // makes SQLite sync on every commit, so a finished save survives a power loss.
        db.enableWriteAheadLogging(); db.execSQL("PRAGMA synchronous=FULL");
        // The CHECK(id=1) constraint allows at most one snapshot row. load and save always address
        // that row.
        db.execSQL("CREATE TABLE IF NOT EXISTS snapshot(id INTEGER PRIMARY KEY CHECK(id=1),body TEXT NOT NULL,updated_at INTEGER NOT NULL)");
        // Every successful save or reset in Bridge.save empties this table within the same
        // transaction that changes the snapshot.
        db.execSQL("CREATE TABLE IF NOT EXISTS outbox(sequence INTEGER PRIMARY KEY,body TEXT NOT NULL)");
        // Cache stored under the no-backup files directory with a 100 MiB limit (100 × 1024 × 1024
        // = 104,857,600 bytes). The other two arguments are passed to MediaCache as they stand.
        media = new MediaCache(new File(getNoBackupFilesDir(), "media-cache"), MediaCache.MAX_CACHE_BYTES, 8000, 15000);
        // Lets the WebView draw the whole document instead of only the visible part, which
        // createPrintDocumentAdapter needs. It has to be called before any WebView is created,
        // hence its place before new WebView.
        WebView.enableSlowWholeDocumentDraw();
        web = new WebView(this); WebSettings s = web.getSettings();
        // Network loads are blocked and file and content access are off, so every resource must
        // come through shouldInterceptRequest. JavaScript and DOM storage stay on because the page
        // app needs them.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setBlockNetworkLoads(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportMultipleWindows(false); s.setMediaPlaybackRequiresUserGesture(true);
        // Exposes Bridge to the page as window.Zaldatec. Each method with @JavascriptInterface runs
        // on a WebView background thread, not on the UI thread.
        web.addJavascriptInterface(new Bridge(), "Zaldatec");
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that is still open is answered with null before the new callback
                // replaces it, so the earlier request gets an answer. If the intent cannot be
                // started, the new callback is answered with null as well.
                if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback;
                try { startActivityForResult(params.createIntent(), 45); return true; }
                catch (Exception e) { fileCallback.onReceiveValue(null); fileCallback = null; return false; }
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request not on ORIGIN gets an empty 404, so the page can reach no other
                // host even by a direct URL.
                Uri u = request.getUrl(); if (!ORIGIN.equals(u.getScheme() + "://" + u.getHost())) return blocked();
                // /media/ is routed before the ".." check below. mediaResponse does its own
                // exact-URL validation.
                String p = u.getPath(); if (p != null && p.startsWith("/media/")) return mediaResponse(u, request);
                // Only /web/ and /shared/ paths without "..", so a path like /web/../x cannot step
                // out of those trees.
                if (p == null || p.contains("..") || !(p.startsWith("/web/") || p.startsWith("/shared/"))) return blocked();
                try {
                    // The MIME type is picked from the file extension only, for example
                    // "/web/app.mjs" becomes text/javascript. Any unlisted extension is served as
                    // application/octet-stream.
                    String mime = p.endsWith(".mjs") || p.endsWith(".js") ? "text/javascript" : p.endsWith(".css") ? "text/css" : p.endsWith(".html") ? "text/html" : p.endsWith(".json") ? "application/json" : p.endsWith(".svg") ? "image/svg+xml" : p.endsWith(".png") ? "image/png" : "application/octet-stream";
                    java.util.Map<String,String> h = new java.util.HashMap<>();
                    // connect-src 'none' stops page scripts from fetching anything, so the page's
                    // network traffic has to go through Bridge.request. Scripts are limited to
                    // this origin.
                    h.put("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'");
                    h.put("X-Content-Type-Options", "nosniff");
                    // Fichiers du bundle web actif, sinon assets intégrés à l'APK.
                    File active = bundles == null ? null : bundles.active();
                    // p.substring(1) drops the leading slash, so "/web/index.html" maps to
                    // "web/index.html" under either the active bundle directory or the APK assets.
                    // A missing file throws IOException and becomes a 404.
                    return new WebResourceResponse(mime, "UTF-8", 200, "OK", h,
                        active == null ? getAssets().open(p.substring(1)) : new FileInputStream(new File(active, p.substring(1))));
                } catch (IOException missing) { return blocked(); }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Top-level navigation within ORIGIN's /web/ tree stays in the WebView (false
                // means the WebView loads it).
                if (request.getUrl().toString().startsWith(ORIGIN + "/web/") && request.isForMainFrame()) return false;
                // Other top-level http or https links are handed to an external app with
                // ACTION_VIEW. Returning true below cancels the navigation inside the WebView in
                // every case besides the /web/ case.
                if (request.isForMainFrame() && ("https".equals(request.getUrl().getScheme()) || "http".equals(request.getUrl().getScheme()))) { try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) {} }
                return true;
            }
        });
        setContentView(web);
        // HardwareBridge and LocalRelay are obtained through get(this) and then attached to this
        // activity's hosts. onDestroy detaches the same host objects.
        hardware = HardwareBridge.get(this);
        hardware.attach(hardwareHost);
        localRelay = LocalRelay.get(this);
        localRelay.attach(relayHost);
        updater = new Updater(this, new Updater.Host() {
            @Override public void emit(final JSONObject event) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zaldatec-update',{detail:" + event + "}))", null);
                    }
                });
            }
        });
        // Bundle events share the zaldatec-update event name with the updater. reload points the
        // WebView back at the entry page so that files from a newly active bundle are served.
        bundles = new WebBundles(this, new WebBundles.Host() {
            @Override public void emit(final JSONObject event) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zaldatec-update',{detail:" + event + "}))", null);
                }});
            }
            @Override public void reload() {
                runOnUiThread(new Runnable() { @Override public void run() {
                    if (web != null) web.loadUrl(ORIGIN + "/web/index.html");
                }});
            }
        });
        // prepare runs before the first load, so the first requests for /web/ files already
        // resolve against the bundle it chooses.
        bundles.prepare(); web.loadUrl(ORIGIN + "/web/index.html");
    }
    /**
     * Serves /media/<id> from MediaCache, which may fetch from the configured API using the saved
     * token and device id. It never returns a 404 from blocked(): each failure maps to an HTTP
     * status through mediaError.
     */
    private WebResourceResponse mediaResponse(Uri uri, WebResourceRequest request) {
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");

        // URL exacte : refuse toute variante ambiguë (query, fragment,
        // user-info, port ou encodage différent).
        String path = uri.getPath();
        // The request must be a GET with no port, user info, query or fragment, and its decoded
        // path must equal the encoded path. For example, "/media/a%62" decodes to "/media/ab" and
        // so differs and is rejected. The remainder after "/media/" must also pass
        // MediaCache.isMediaId.
        boolean exact = "GET".equals(request.getMethod())
            && uri.getPort() == -1
            && uri.getEncodedUserInfo() == null
            && uri.getEncodedQuery() == null
            && uri.getEncodedFragment() == null
            && path.equals(uri.getEncodedPath())
            && MediaCache.isMediaId(path.substring("/media/".length()));
        if (!exact) return mediaError(400, headers);

        try {
            String api = preferences.getString("apiUrl", DEFAULT_API);
            try { validateUrl(api); }
            catch (Exception invalidApi) { return mediaError(400, headers); }
            // The cache is keyed by the current API URL and token. configure calls retainOnly when
            // either changes.
            MediaCache.Media media = this.media.get(
                api,
                preferences.getString("token", ""),
                preferences.getString("deviceId", ""),
                path.substring("/media/".length()));
            // Le type MIME vient du cache.
            return new WebResourceResponse(media.mime, null, 200, "OK", headers,
                new ByteArrayInputStream(media.bytes));
        } catch (MediaCache.MediaException error) {
            // The cache's status is passed through. Values that mediaError does not know are
            // reported as 502.
            return mediaError(error.status, headers);
        }
    }
    /**
     * Maps a status to a code and reason phrase: 400, 401, 403, 404 and 504 are kept. Any other
     * value, for example 500 or 0, becomes 502 Bad Gateway. The body is always empty.
     */
    private static WebResourceResponse mediaError(int status, java.util.Map<String, String> headers) {
        String reason;
        int code;
        if (status == 400) { code = status; reason = "Bad Request"; }
        else if (status == 401) { code = status; reason = "Unauthorized"; }
        else if (status == 403) { code = status; reason = "Forbidden"; }
        else if (status == 404) { code = status; reason = "Not Found"; }
        else if (status == 504) { code = status; reason = "Gateway Timeout"; }
        else { code = 502; reason = "Bad Gateway"; }
        return new WebResourceResponse("text/plain", "UTF-8", code, reason,
            headers, new ByteArrayInputStream(new byte[0]));
    }
    /**
     * An empty 404 response used for every refused or missing resource outside /media/.
     */
    private WebResourceResponse blocked() { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }

    /**
     * Methods called from page JavaScript as window.Zaldatec.*. Each returns a JSON string and
     * catches its own exceptions, turning them into {"ok":false,"error":...}. The pending variants
     * return at once and answer later through a window event.
     */
    public final class Bridge {
        /**
         * Returns the stored snapshot text, or the string "null" when no row exists. The body is
         * measured in bytes and then read in SNAPSHOT_CHUNK byte slices, so no single cursor row
         * carries the whole snapshot.
         */
        @JavascriptInterface public String load() {
            synchronized(storageLock) {
                final long length;
                try (Cursor cursor = db.rawQuery("SELECT length(CAST(body AS BLOB)) FROM snapshot WHERE id=1", null)) {
                    // No row yet, for example after a reset or on first start.
                    if (!cursor.moveToFirst()) return "null";
                    length = cursor.getLong(0);
                }
                // Pre-sizes the buffer to the byte length, capped just below the largest array
                // size an int can index.
                ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(length, Integer.MAX_VALUE - 8L));
                // SQL substr on a BLOB is 1-based and counts bytes, hence offset + 1. The last
                // slice may be shorter than SNAPSHOT_CHUNK.
                for (long offset = 0; offset < length; offset += SNAPSHOT_CHUNK) {
                    try (Cursor cursor = db.rawQuery(
                        "SELECT substr(CAST(body AS BLOB),?,?) FROM snapshot WHERE id=1",
                        new String[]{String.valueOf(offset + 1L), String.valueOf(SNAPSHOT_CHUNK)})) {
                        if (!cursor.moveToFirst()) return "null";
                        byte[] part = cursor.getBlob(0);
                        // An empty or null slice means the body ended early, so the bytes read so
                        // far are returned.
                        if (part == null || part.length == 0) break;
                        output.write(part, 0, part.length);
                    }
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        /**
         * Stores a whole snapshot, or with the literal "null" wipes both tables. In both cases the
         * outbox is cleared in the same transaction, so the two tables never disagree after a
         * failure. The size and shape checks run before any transaction is opened.
         */
        @JavascriptInterface public String save(String snapshotJson) {
            synchronized (storageLock) {
                try {
                    if (snapshotJson == null || snapshotTooLarge(snapshotJson))
                        throw new IOException("Sauvegarde trop grande : limite 32 Mo");
                    // A snapshot of "null", with surrounding whitespace ignored, deletes the
                    // snapshot and all outbox rows together.
                    if ("null".equals(snapshotJson.trim())) {
                        db.beginTransaction();
                        try {
                            db.delete("snapshot", null, null);
                            db.delete("outbox", null, null);
                            db.setTransactionSuccessful();
                        } finally { db.endTransaction(); }
                        return ok();
                    }
                    // Only a cheap brace check, not a full JSON parse. Anything that does not
                    // start with { and end with } is rejected without touching the database.
                    if (!jsonObjectShape(snapshotJson))
                        throw new JSONException("Instantané invalide : objet JSON attendu");
                    db.beginTransaction();
                    try {
                        ContentValues value = new ContentValues();
                        value.put("id", 1);
                        value.put("body", snapshotJson);
                        value.put("updated_at", System.currentTimeMillis());
                        // valueForReplace deletes the old row first. Since that delete is inside
                        // this transaction, a failed insert rolls back and the previous snapshot
                        // stays.
                        db.insertOrThrow("snapshot", null, valueForReplace(value));
                        db.delete("outbox", null, null);
                        db.setTransactionSuccessful();
                    } finally { db.endTransaction(); }
                    return ok();
                } catch (Exception e) { return error(e); }
            }
        }

        // Taille UTF-8 comparée à 32 Mio, sans encoder la chaîne entière.
        private boolean snapshotTooLarge(String value) {
            // No UTF-16 unit takes more than 3 UTF-8 bytes, and a pair takes 4 for 2 units. So a
            // string of at most 11,184,810 units is at most 33,554,430 bytes and cannot exceed the
            // limit.
            if (value.length() <= 32L * 1024L * 1024L / 3L) return false;
            long bytes = 0;
            for (int index = 0; index < value.length(); index++) {
                char unit = value.charAt(index);
                if (unit <= 0x7f) bytes += 1;
                else if (unit <= 0x7ff) bytes += 2;
                else if (Character.isHighSurrogate(unit)
                    && index + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(index + 1))) {
                    bytes += 4; index++;
                } else bytes += 3;
                if (bytes > 32L * 1024L * 1024L) return true;
            }
            return false;
        }

        /**
         * Trims whitespace from both ends and requires at least two characters, the first being {
         * and the last being }. "{}" passes, and "  {" or "[]" fails.
         */
        private boolean jsonObjectShape(String value) {
            int start = 0, end = value.length() - 1;
            while (start <= end && Character.isWhitespace(value.charAt(start))) start++;
            while (end >= start && Character.isWhitespace(value.charAt(end))) end--;
            return start < end && value.charAt(start) == '{' && value.charAt(end) == '}';
        }

        /**
         * Deletes the current row so that the following insertOrThrow does not break the id=1
         * primary key. It must be called inside save's transaction.
         */
        private ContentValues valueForReplace(ContentValues value) {
            db.delete("snapshot", "id=1", null);
            return value;
        }
        /**
         * Returns an empty string if the package lookup fails. When bundles exists, the installed
         * version name is passed to bundles.runningName, which yields the name sent as
         * X-Zaldatec-Client.
         */
        private String appVersionName() {
            try {
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // Nom de version combiné avec celui du bundle web actif.
                String safe = version == null ? "" : version;
                return bundles == null ? safe : bundles.runningName(safe);
            } catch (Exception error) { return ""; }
        }
        @JavascriptInterface public String appInfo() {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                JSONObject value = new JSONObject();
                value.put("versionName", appVersionName());
                // getLongVersionCode exists from API 28. Older versions use the int versionCode
                // field.
                value.put("versionCode", Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
                value.put("model", Build.MODEL); value.put("android", Build.VERSION.RELEASE);
                return value.toString();
            } catch (Exception error) { return error(error); }
        }
        @JavascriptInterface public String updateStatus() { return updater.status(); }
        @JavascriptInterface public String bundleStatus() { return bundles.status(); }
        @JavascriptInterface public String bundleHealthy() { return bundles.healthy(); }
        @JavascriptInterface public String bundleApply() { return bundles.apply(); }
        /**
         * The saved API URL is validated before bundles.check uses it. A non-HTTPS or malformed
         * URL ends in an error reply.
         */
        @JavascriptInterface public String bundleCheck() {
            try {
                String api = preferences.getString("apiUrl", DEFAULT_API);
                validateUrl(api); return bundles.check(api);
            } catch (Exception error) { return error(error); }
        }
        /**
         * Reads sha256 and versionCode from the request. A missing field is passed on as "" or 0
         * for the updater to handle.
         */
        @JavascriptInterface public String installUpdate(String body) {
            try {
                JSONObject request = obj(body);
                String api = preferences.getString("apiUrl", DEFAULT_API);
                validateUrl(api);
                return updater.install(api, request.optString("sha256", ""), request.optLong("versionCode", 0L));
            } catch (Exception error) { return error(error); }
        }
        /**
         * Reports only whether a token exists, never the token itself. The printer is stored as a
         * JSON string and re-parsed here, so a corrupt stored value makes the whole call return an
         * error.
         */
        @JavascriptInterface public String config() {
            try { JSONObject value = new JSONObject(); value.put("apiUrl", preferences.getString("apiUrl", DEFAULT_API)); value.put("deviceId", preferences.getString("deviceId", "")); value.put("printer", new JSONObject(preferences.getString("printer", "{}"))); value.put("hasToken", !preferences.getString("token", "").isEmpty()); return value.toString(); }
            catch (Exception e) { return error(e); }
        }
        @JavascriptInterface public String pinState() { return pinUpdate("check"); }
        @JavascriptInterface public String pinFailure() { return pinUpdate("failure"); }
        @JavascriptInterface public String pinSuccess() { return pinUpdate("success"); }

        /**
         * action "check" only reads and re-saves the state, "success" clears it, and "failure"
         * counts one failed PIN. The state lives in its own preferences file and is written with
         * commit, so a failed write is reported instead of being lost.
         */
        private String pinUpdate(String action) {
            // Compteur d'échecs PIN et délai de verrouillage exponentiel,
            // lus et enregistrés sous PIN_LOCK.
            synchronized (PIN_LOCK) {
                try {
                    SharedPreferences state = getSharedPreferences("zaldatec-pin-lockout", MODE_PRIVATE);
                    long fail = state.getLong("failCount", 0);
                    long until = state.getLong("lockedUntil", 0);
                    long last = state.getLong("lastSeen", 0);
                    // Stored values outside these ranges are treated as tampered or corrupt and
                    // refused, not repaired.
                    if (fail < 0 || fail > 1_000_000 || until < 0 || last < 0)
                        throw new IOException("État du verrouillage PIN invalide");
                    // now never moves behind the last saved time, so setting the device clock back
                    // does not shorten an active lock.
                    long now = Math.max(System.currentTimeMillis(), last);
                    if ("success".equals(action)) { fail = 0; until = 0; }
                    else if ("failure".equals(action) && until <= now) {
                        fail = Math.min(1_000_000, fail + 1);
                        // From the fifth failure the lock is 30 s doubled per extra failure,
                        // capped at 10 min: fail 5 gives 30 s, 6 gives 60 s, 8 gives 240 s, 9
                        // gives 480 s, and 10 would give 960 s but is cut to 600 s.
                        if (fail >= 5)
                            until = now + Math.min(10L * 60L * 1000L,
                                30_000L << Math.min(10, (int) (fail - 5)));
                    }
                    if (!state.edit().putLong("failCount", fail)
                        .putLong("lockedUntil", until)
                        .putLong("lastSeen", now).commit())
                        throw new IOException("Verrouillage PIN non sauvegardé");
                    // remainingSeconds rounds up, so 1 ms left reports 1 second and 0 ms reports
                    // 0.
                    long remaining = Math.max(0, until - now);
                    return new JSONObject().put("failCount", fail)
                        .put("lockedUntil", until).put("lastSeen", now)
                        .put("remainingMs", remaining)
                        .put("remainingSeconds", (remaining + 999) / 1000).toString();
                } catch (Exception error) { return error(error); }
            }
        }
        /**
         * Applies apiUrl, token and printer from the request in one commit. The media context is
         * compared before and after, and when the API origin or the token changed, cached media
         * from other contexts is discarded.
         */
        @JavascriptInterface public String configure(String body) {
            try {
                JSONObject request = obj(body); SharedPreferences.Editor e = preferences.edit();
                String previousContext = MediaCache.namespace(
                    preferences.getString("apiUrl", DEFAULT_API),
                    preferences.getString("token", ""));
                if (request.has("apiUrl")) {
                    // Trailing slashes are stripped, so ".../pos//" is stored as ".../pos". An
                    // empty value is stored without validation, and request later refuses to call
                    // until it is set.
                    String api = request.getString("apiUrl").replaceAll("/+$", "");
                    // validateUrl throws for a non-HTTPS or otherwise invalid URL, and the
                    // exception skips the commit, so no field from the request is saved.
                    if (!api.isEmpty()) validateUrl(api);
                    e.putString("apiUrl", api);
                    // Un changement d'origine efface le jeton, sauf s'il est fourni.
                    if (!request.has("token") && !origin(api).equals(origin(preferences.getString("apiUrl", DEFAULT_API))))
                        e.remove("token");
                }
                if (request.has("token")) e.putString("token", request.getString("token"));
                if (request.has("printer")) e.putString("printer", request.getJSONObject("printer").toString());
                // The printer is handed to the hardware layer only after the commit succeeded, so
                // both hold the same value.
                if (!e.commit()) throw new IOException("Configuration non enregistrée");
                if (request.has("printer") && hardware != null)
                    hardware.syncLegacyPrinter(request.getJSONObject("printer"));
                // Read again after the commit, so it reflects the token removal above as well as
                // any new values.
                String nextContext = MediaCache.namespace(
                    preferences.getString("apiUrl", DEFAULT_API),
                    preferences.getString("token", ""));
                if (!previousContext.equals(nextContext)) media.retainOnly(
                    preferences.getString("apiUrl", DEFAULT_API),
                    preferences.getString("token", ""));
                return ok();
            } catch (Exception error) { return error(error); }
        }
        /**
         * Runs request on networkPool and returns a pending reply at once. The real answer arrives
         * later as zaldatec-response with detail {id, response}, so the page matches replies by id.
         */
        @JavascriptInterface public String requestAsync(final String id, final String method, final String path, final String body) {
            // The id is echoed back into JavaScript, so its length is capped at 160 characters.
            if (id == null || id.length() > 160) return "{\"ok\":false,\"error\":\"Invalid request id\"}";
            try {
                networkPool.execute(new Runnable() { @Override public void run() {
                    final String response = request(method, path, body);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // The response text is re-parsed and embedded as a JSON object, so it
                        // reaches the page as an object rather than a string. A failure here drops
                        // the event without notice.
                        try { if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zaldatec-response',{detail:" + new JSONObject().put("id", id).put("response", new JSONObject(response)) + "}))", null); }
                        catch (Exception ignored) {}
                    }});
                }});
                return "{\"ok\":true,\"pending\":true}";
            } catch (Exception error) { return error(error); }
        }
        /**
         * Makes one blocking HTTP call to the saved API. It is meant for background threads, such
         * as the pool used by requestAsync or the bridge's own thread. Every failure returns the
         * error JSON with status 0, so callers can tell a transport failure from an HTTP status.
         */
        @JavascriptInterface public String request(String method, String path, String body) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
                // A device with no connected network fails fast with an offline message, and no
                // connection is attempted.
                if (network == null || !network.isConnected()) throw new IOException("Hors ligne : opération conservée sur l’appareil");
                // contains(null) is false, so a null method is refused here too.
                if (!Arrays.asList("GET","POST","PUT","PATCH","DELETE").contains(method)) throw new IOException("Méthode HTTP invalide");
                // The path must be absolute and may not start with "//" or contain "..", for
                // example "/sales/1" passes but "//host/x" and "/a/../b" do not. This keeps the
                // call on the configured API base.
                if (!path.startsWith("/") || path.startsWith("//") || path.contains("..")) throw new IOException("Chemin API invalide");
                String api = preferences.getString("apiUrl", DEFAULT_API); if (api.isEmpty()) throw new IOException("Configurer l’URL API dans Réglages");
                // The API URL is re-validated on every call, since the stored value may predate a
                // stricter check. The final URL is a plain string join of base and path.
                validateUrl(api); HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
                try {
                    // Redirects are not followed, so a 3xx is returned to the page as its status
                    // and body instead of being chased.
                    connection.setConnectTimeout(12_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false); connection.setRequestMethod(method);
                    connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("X-Zaldatec-Device", preferences.getString("deviceId", "")); connection.setRequestProperty("X-Zaldatec-Client", appVersionName());
                    String token = preferences.getString("token", ""); if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
                    if (body != null && !body.isEmpty()) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); } }
                    // Responses with status 400 and above are read from the error stream. A body
                    // over 8 MiB (8,388,608 bytes) throws inside read.
                    int status = connection.getResponseCode(); InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream(); String text = source == null ? "" : read(source, 8 * 1024 * 1024);
                    // The body is parsed as any JSON value. If it is not JSON, it is passed as the
                    // raw text, so an HTML error page still reaches the page.
                    JSONObject payload = new JSONObject(); payload.put("status", status); try { JSONTokener json = new JSONTokener(text); payload.put("body", json.nextValue()); if (json.nextClean() != 0) throw new JSONException("not JSON"); } catch (Exception ignored) { payload.put("body", text); } return payload.toString();
                } finally { connection.disconnect(); }
            } catch (Exception error) { try { return new JSONObject(error(error)).put("status", 0).toString(); } catch (Exception ignored) { return "{\"status\":0,\"error\":\"Network failure\"}"; } }
        }
        /**
         * Lists attached USB devices with their permission state and, when allowed, bonded
         * Bluetooth devices. Bluetooth devices appear only if the permission is held (always the
         * case below API 31) and the adapter is on.
         */
        @JavascriptInterface public String printers() {
            try {
                JSONArray list = new JSONArray(); UsbManager usb = (UsbManager) getSystemService(USB_SERVICE);
                for (UsbDevice d : usb.getDeviceList().values()) list.put(new JSONObject().put("type","usb").put("id",d.getDeviceName()).put("name", d.getProductName() == null ? d.getDeviceName() : d.getProductName()).put("permission", usb.hasPermission(d)));
                boolean bluetoothPermission = Build.VERSION.SDK_INT < 31 || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                if (bluetoothPermission) { BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE); BluetoothAdapter adapter = manager == null ? null : manager.getAdapter(); if (adapter != null && adapter.isEnabled()) for (BluetoothDevice d : adapter.getBondedDevices()) list.put(new JSONObject().put("type","bluetooth").put("id",d.getAddress()).put("name",d.getName())); }
                return new JSONObject().put("devices",list).put("bluetoothPermission",bluetoothPermission).toString();
            } catch (Exception e) { return error(e); }
        }
        @JavascriptInterface public String requestBluetoothPermission() {
            if (Build.VERSION.SDK_INT >= 31) runOnUiThread(new Runnable() { @Override public void run() { requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 41); }});
            return ok();
        }

        /**
         * Prints synchronously on the calling thread. The printer comes from the payload if it
         * names a type, otherwise from the saved preference. physicalPrintConfirmed is always
         * false because the code only knows that bytes were sent, not that paper came out.
         */
        @JavascriptInterface public String print(String body) {
            try {
                JSONObject payload = obj(body); JSONObject printer = payload.optJSONObject("printer");
                // A printer object without a type counts as absent, so the saved printer is used
                // instead.
                if (printer == null || !printer.has("type")) printer = new JSONObject(preferences.getString("printer", "{}"));
                String type = printer.optString("type", "");
                if ("kozen".equals(type)) return kozenUnsupported();
                EscPosTransport.validate(payload, printer);
                // The system type goes through Android's print framework instead of raw bytes,
                // with a default width of 384 dots. It returns before any bytes are rendered.
                if ("system".equals(type)) {
                    queueSystemPrint(EscPosTransport.text(payload), payload.optString("html", ""), payload.optString("css", ""), printer.optInt("widthDots", 384));
                    return "{\"ok\":true,\"pending\":true,\"physicalPrintConfirmed\":false}";
                }
                // Other types are rendered to ESC/POS bytes and written directly. Any renderer
                // warning is passed back to the page alongside the byte count.
                EscPosTransport.Rendered rendered = EscPosTransport.receipt(MainActivity.this, payload, printer);
                byte[] bytes = rendered.bytes; String warning = rendered.warning; EscPosTransport.write(MainActivity.this, printer, bytes);
                return new JSONObject().put("ok",true).put("transport",type).put("bytesSent",bytes.length).put("physicalPrintConfirmed",false).put("warning", warning).toString();
            } catch (Exception e) { return error(e); }
        }

        /**
         * Same as print, but run on printPool, with the result sent later as zaldatec-print
         * carrying {id, result}. An empty id is refused here.
         */
        @JavascriptInterface public String printAsync(final String id, final String body) {
            if (id == null || id.isEmpty() || id.length() > 160) return "{\"ok\":false,\"error\":\"Invalid print id\"}";
            try {
                printPool.execute(new Runnable() { @Override public void run() {
                    final String response = print(body);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        try { if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zaldatec-print',{detail:" + new JSONObject().put("id", id).put("result", new JSONObject(response)) + "}))", null); }
                        catch (Exception ignored) {}
                    }});
                }});
                return "{\"ok\":true,\"pending\":true}";
            } catch (Exception error) { return error(error); }
        }
        /**
         * Sends the drawer-kick bytes to the printer given in the request, or to the saved one.
         * physicalOpenConfirmed stays false for the same reason as in print.
         */
        @JavascriptInterface public String openDrawer(String body) {
            try { JSONObject p = obj(body).optJSONObject("printer"); if (p == null) p = new JSONObject(preferences.getString("printer", "{}")); if ("kozen".equals(p.optString("type", ""))) return kozenUnsupported(); byte[] kick = EscPosTransport.drawerKick(); EscPosTransport.write(MainActivity.this, p, kick); return new JSONObject().put("ok", true).put("bytesSent", kick.length).put("physicalOpenConfirmed", false).toString(); }
            catch (Exception e) { return error(e); }
        }
        private String kozenUnsupported() throws JSONException {
            return new JSONObject().put("ok", false).put("unsupported", true).put("transport", "kozen").put("error", KOZEN_UNSUPPORTED).put("physicalPrintConfirmed", false).toString();
        }
        /**
         * The real work runs on the UI thread. The outcome always arrives as a zaldatec-barcode
         * event: an error, a permission request that ends in onRequestPermissionsResult, or
         * BarcodeActivity's result through request 47.
         */
        @JavascriptInterface public String scanBarcode() {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    if (Camera.getNumberOfCameras() == 0) emitBarcode("{\"ok\":false,\"error\":\"Aucune caméra disponible sur cet appareil\"}");
                    else if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, 46);
                    else launchScanner();
                } catch (Exception error) { emitBarcode(error(error)); }
            }});
            return "{\"ok\":true,\"pending\":true}";
        }
        /**
         * Opens the system document picker for one image. The result is handled under request 44
         * in onActivityResult and reported as zaldatec-photo.
         */
        @JavascriptInterface public String pickImage() {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    picker.setType("image/*");
                    picker.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(picker, 44);
                } catch (Exception error) { emitPhoto(error(error)); }
            }});
            return "{\"ok\":true,\"pending\":true}";
        }
        @JavascriptInterface public String hardwareCapabilities() {
            return hardware.capabilities();
        }
        @JavascriptInterface public String hardwareSubmit(String body) {
            return hardware.submit(body);
        }
        @JavascriptInterface public String hardwareGet(String operationId) {
            return hardware.get(operationId);
        }
        @JavascriptInterface public String hardwareListPending() {
            return hardware.listPending();
        }
        @JavascriptInterface public String hardwareResolve(String body) {
            return hardware.resolve(body);
        }
        @JavascriptInterface public String hardwareProfiles() {
            return hardware.profiles();
        }
        @JavascriptInterface public String hardwareScannerConfig() {
            return hardware.scannerConfig();
        }
        @JavascriptInterface public String hardwareSaveScanner(String body) {
            return hardware.saveScanner(body);
        }
        @JavascriptInterface public String hardwareSaveProfile(String body) {
            return hardware.saveProfile(body);
        }

        @JavascriptInterface public String relay(String type, String body) {
            return localRelay.call(type, body);
        }
        @JavascriptInterface public String share(String text) {
            runOnUiThread(new Runnable() { @Override public void run() {
                try { Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("text/plain"); intent.putExtra(Intent.EXTRA_TEXT, text); startActivity(Intent.createChooser(intent, "Partager le ticket")); }
                catch (Exception ignored) {}
            }});
            return ok();
        }
    }
    private static JSONObject obj(String value) throws JSONException { return new JSONObject(value); }
    /**
     * Builds {"ok":false,"error":...} from the exception message, or from the class's simple name
     * when the message is null, for example "NullPointerException".
     */
    private static String error(Exception error) { JSONObject value = new JSONObject(); try { value.put("ok", false).put("error", error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()); } catch(Exception ignored){} return value.toString(); }
    private static String ok() { return "{\"ok\":true}"; }

    /**
     * Dispatches on the request code. Codes 47 (barcode), 45 (file chooser) and 44 (image picker)
     * each return after handling, and any other code is ignored.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Barcode result: an "error" extra becomes an error event, text and format are forwarded
        // on success, and a cancel or missing data reports cancelled.
        if (request == 47) {
            try {
                JSONObject value = new JSONObject();
                if (result == RESULT_OK && data != null) {
                    if (data.hasExtra("error")) value.put("ok", false).put("error", data.getStringExtra("error"));
                    else value.put("text", data.getStringExtra("text")).put("format", data.getStringExtra("format"));
                } else value.put("cancelled", true);
                emitBarcode(value.toString());
            } catch (Exception error) { emitBarcode(error(error)); }
            return;
        }
        // FileChooserParams.parseResult turns the activity result into the Uri array the WebView
        // expects, and the callback is cleared so it is answered only once.
        if (request == 45) {
            if (fileCallback != null) { fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); fileCallback = null; }
            return;
        }
        if (request != 44) return;
        if (result != RESULT_OK || data == null || data.getData() == null) {
            emitPhoto("{\"cancelled\":true}");
            return;
        }
        final Uri uri = data.getData();
        // Decoding and compressing run on their own thread to keep the UI thread free. The outcome
        // still comes back through emitPhoto, which hops to the UI thread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                // The first pass reads only the dimensions, and a second stream is opened for the
                // real decode, since the first one has been consumed.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream metadata = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(metadata, null, bounds); }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size doubles until both sides are at most 1600 pixels. For example,
                // 4000×3000 tries 2 (2000×1500, width still too large) and then 4 (1000×750).
                options.inSampleSize = 1;
                while (bounds.outWidth / options.inSampleSize > 1600 || bounds.outHeight / options.inSampleSize > 1600) options.inSampleSize *= 2;
                Bitmap bitmap;
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
                if (bitmap == null) throw new IOException("Image illisible");
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Re-encodes as JPEG at quality 82 and recycles the bitmap at once. The page
                // receives the image as a base64 data URL without line breaks.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 82, jpeg);
                bitmap.recycle();
                emitPhoto(new JSONObject()
                    .put("dataUrl", "data:image/jpeg;base64,"
                        + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
                    .toString());
            } catch (Exception error) { emitPhoto(error(error)); }
        }}, "zaldatec-photo").start();
    }
    /**
     * Request 41 tells the hardware layer that Bluetooth permission may have changed. Request 46
     * either launches the scanner or reports a camera refusal to the page. Other codes stop at the
     * first check.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 41 && hardware != null) hardware.permissionChanged();
        if (request != 46) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) launchScanner();
        else emitBarcode("{\"ok\":false,\"error\":\"Autorisation caméra refusée\"}");
    }
    private void launchScanner() {
        try {
            startActivityForResult(new Intent(MainActivity.this, BarcodeActivity.class), 47);
        } catch (Exception error) { emitBarcode(error(error)); }
    }
    private void emitBarcode(final String value) {
        runOnUiThread(new Runnable() { @Override public void run() {
            if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zaldatec-barcode',{detail:" + value + "}))", null);
        }});
    }
    private void emitPhoto(final String value) {
        runOnUiThread(new Runnable() { @Override public void run() {
            if (web != null) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('zaldatec-photo',{detail:" + value + "}))", null);
        }});
    }
    /**
     * Gives the page the first chance to handle Back through window.ZaldatecBack. If the function
     * is missing, throws or returns false, the WebView history is used, and when there is none the
     * activity's default Back runs.
     */
    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        web.evaluateJavascript("(function(){try{return typeof window.ZaldatecBack==='function'&&window.ZaldatecBack()!==false}catch(e){return false}})()", new ValueCallback<String>() {
            @Override public void onReceiveValue(String handled) {
                // The callback runs asynchronously, so the activity may already be finishing. It
                // then does nothing, to avoid a second finish.
                if ("true".equals(handled) || isFinishing()) return;
                if (web != null && web.canGoBack()) web.goBack(); else MainActivity.super.onBackPressed();
            }
        });
    }
    @Override protected void onResume() {
        super.onResume();
        if (updater != null) updater.resume();
    }
    /**
     * The order matters: the hosts are detached first so no further events target this activity,
     * then the JS interface is removed and both WebViews destroyed, then network tasks are
     * interrupted, the print pool ends once its prints are done, and the database is closed last.
     */
    @Override public void onDestroy() {
        if (updater != null) updater.destroy();
        if (hardware != null) hardware.detach(hardwareHost);
        if (localRelay != null) localRelay.detach(relayHost);
        if (web != null) { web.removeJavascriptInterface("Zaldatec"); web.destroy(); }
        if (printWeb != null) printWeb.destroy(); networkPool.shutdownNow(); printPool.shutdown(); if (db != null) db.close(); super.onDestroy();
    }

    /**
     * Replaces any previous print WebView with a fresh one, loads the receipt page and starts a
     * print job when it finishes loading. It always runs on the UI thread, as WebView and
     * PrintManager require.
     */
    private void queueSystemPrint(final String plain, final String html, final String css, final int widthDots) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Only one print WebView is kept, so a new print destroys the previous one, even
                // if its page is still loading.
                if (printWeb != null) printWeb.destroy();
                printWeb = new WebView(MainActivity.this);
                ReceiptRaster.secure(printWeb);
                printWeb.setWebViewClient(new WebViewClient() {
                    // onPageFinished starts the job, so the adapter sees the fully loaded receipt.
                    // A second page-finished call would start a second job.
                    @Override public void onPageFinished(WebView view, String url) {
                        PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
                        manager.print("Zaldatec receipt", view.createPrintDocumentAdapter("Zaldatec receipt"), new PrintAttributes.Builder().build());
                    }
                });
                // The ampersand is escaped first. Otherwise the "&lt;" produced for "<" would
                // itself become "&amp;lt;". For example, "a<b & c" becomes "a&lt;b &amp; c" inside
                // the pre block.
                String escaped = plain.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                printWeb.loadDataWithBaseURL(null, ReceiptRaster.page(html.isEmpty() ? "<pre>" + escaped + "</pre>" : html, css, widthDots), "text/html", "UTF-8", null);
            }
        });
    }
    private static String origin(String value) {
        try { URL url = new URL(value); return url.getProtocol() + "://" + url.getHost().toLowerCase(Locale.ROOT) + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()); }
        catch (Exception error) { return ""; }
    }
    private static void validateUrl(String raw) throws Exception {
        URL url = new URL(raw); String host = url.getHost();
        if (!"https".equals(url.getProtocol()) && (!"http".equals(url.getProtocol()) || (!"127.0.0.1".equals(host) && !"localhost".equals(host)))) throw new IOException("L’API doit utiliser HTTPS");
        if (url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null) throw new IOException("URL API invalide");
    }
    /**
     * Reads the whole stream and closes it, stopping with an error as soon as the total would pass
     * max bytes. The result is decoded as UTF-8.
     */
    private static String read(InputStream input, int max) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] b = new byte[8192]; int n; while((n = source.read(b)) != -1) { if (output.size() + n > max) throw new IOException("Réponse API trop grande"); output.write(b,0,n); } return output.toString("UTF-8"); }
    }
}
