/*
 * Keeps a scanner configuration as JSON in shared preferences and, for the 'integrated' source,
 * turns matching broadcast Intents into scan events for the current host. save validates and
 * stores a full replacement config, then calls rebind. rebind unregisters any previous receiver
 * and registers a new one that holds a snapshot of the config. config fills in defaults on every
 * read. The host is assigned separately and read only at delivery time, so broadcasts that arrive
 * while it is null are dropped.
 */
package my.zaldatec.pos.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner adapter. Three declared sources: 'hid', 'camera' and
 * 'integrated'. Only 'integrated' has a capture path here: decoded text
 * arrives as a broadcast Intent whose action, text extra and symbology
 * extra come from the stored per-site configuration.
 */
public final class ScannerAdapter {

    public static final String KEY = "scanner-config";
    public static final String[] SOURCES = {"hid", "camera", "integrated"};

    private final Context app;
    private final SharedPreferences prefs;
    private final SharedPreferences settings;
    /**
     * Volatile so that deliver, which runs outside the synchronized methods, sees the latest value
     * assigned by host().
     */
    private volatile PrintQueue.Host host;
    /**
     * Null whenever no capture path is registered; state reports this as 'listening'.
     */
    private BroadcastReceiver receiver;

    ScannerAdapter(Context context, SharedPreferences prefs, SharedPreferences settings) {
        this.app = context;
        this.prefs = prefs;
        this.settings = settings;
    }

    void host(PrintQueue.Host next) {
        this.host = next;
    }

    private static boolean known(String source) {
        for (String candidate : SOURCES) if (candidate.equals(source)) return true;
        return false;
    }

    /**
     * Stored text that cannot be parsed falls back to an empty object. An unknown or missing
     * source then becomes 'hid', and missing string keys become empty strings. For example, stored
     * {"source":"usb"} yields source hid with empty action and extras. A fresh object is built on
     * each call.
     */
    public synchronized JSONObject config() {
        JSONObject value;
        try {
            value = new JSONObject(prefs.getString(KEY, "{}"));
        } catch (JSONException ignored) {
            value = new JSONObject();
        }
        try {
            if (!known(value.optString("source"))) value.put("source", "hid");
            if (!value.has("action")) value.put("action", "");
            if (!value.has("textExtra")) value.put("textExtra", "");
            if (!value.has("symbologyExtra")) value.put("symbologyExtra", "");
        } catch (JSONException ignored) {
        }
        return value;
    }

    /**
     * A missing source defaults to 'hid'. Each field is trimmed before the 120-character limit is
     * checked. The stored object replaces the previous config entirely, so a missing key is saved
     * as an empty string.
     */
    public synchronized JSONObject save(JSONObject body) throws HardwareStore.Refusal, JSONException {
        String source = body.optString("source", "hid");
        if (!known(source)) {
            throw new HardwareStore.Refusal(
                    "HARDWARE_REQUEST_INVALID", "Source de scan inconnue : " + source);
        }
        String action = body.optString("action", "").trim();
        String textExtra = body.optString("textExtra", "").trim();
        String symbologyExtra = body.optString("symbologyExtra", "").trim();
        if (action.length() > 120 || textExtra.length() > 120 || symbologyExtra.length() > 120) {
            throw new HardwareStore.Refusal("HARDWARE_REQUEST_INVALID", "Action ou extra trop long");
        }
        if ("integrated".equals(source) && (action.isEmpty() || textExtra.isEmpty())) {
            throw new HardwareStore.Refusal(
                    "HARDWARE_REQUEST_INVALID", "Scanner intégré : action du broadcast et extra du texte requis");
        }
        JSONObject stored = new JSONObject()
                .put("source", source)
                .put("action", action)
                .put("textExtra", textExtra)
                .put("symbologyExtra", symbologyExtra);
        // apply updates the in-memory preferences immediately, so the config() call inside rebind
        // already reads the new values.
        prefs.edit().putString(KEY, stored.toString()).apply();
        rebind();
        return state();
    }

    /**
     * deviceReported is always the fixed string 'unknown'. 'listening' reflects only whether a
     * receiver is currently registered.
     */
    public JSONObject state() throws JSONException {
        JSONObject value = config();
        return new JSONObject()
                .put("config", value)
                .put("sources", new JSONArray(SOURCES))
                .put("listening", receiver != null)
                .put("deviceReported", "unknown");
    }

    /** Rebuild the receiver from the stored config. */
    public synchronized void rebind() {
        // Unregistering first keeps at most one receiver registered. A failure such as the
        // receiver already being unregistered is ignored, and the field is cleared either way.
        if (receiver != null) {
            try {
                app.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiver = null;
        }
        JSONObject value = config();
        // A receiver is registered only for the integrated source with both an action and a text
        // extra; otherwise the field stays null.
        if (!"integrated".equals(value.optString("source"))
                || value.optString("action").isEmpty()
                || value.optString("textExtra").isEmpty()) return;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // value is a snapshot taken at bind time, so later config changes apply only after
                // the next rebind.
                deliver(intent, value);
            }
        };
        IntentFilter filter = new IntentFilter(value.optString("action"));
        // Context.RECEIVER_EXPORTED exists from API 33. Being exported lets broadcasts sent by
        // other apps reach this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    /**
     * Turns the configured extras into a scan payload. Returns null when
     * there is nothing to emit (missing extra, blank, over 256 characters).
     */
    public JSONObject normalize(Intent intent, JSONObject config, long at) throws JSONException {
        // Example: a text extra of "  4006381333931 " becomes "4006381333931", and if the
        // symbology extra is unconfigured or absent, symbology is 'unknown'. Text longer than 256
        // characters after trimming yields null.
        String text = intent.getStringExtra(config.optString("textExtra"));
        if (text == null) return null;
        text = text.trim();
        if (text.isEmpty() || text.length() > 256) return null;
        String symbology = config.optString("symbologyExtra").isEmpty() ? null
                : intent.getStringExtra(config.optString("symbologyExtra"));
        return new JSONObject()
                .put("event", "scan")
                .put("eventId", "scan-" + UUID.randomUUID())
                .put("deviceId", settings.getString("deviceId", ""))
                .put("text", text)
                .put("symbology",
                        symbology == null || symbology.isEmpty() ? "unknown" : symbology)
                .put("source", "integrated")
                .put("at", at);
    }

    /**
     * host is read once into a local so the null check and the emit call see the same object. Any
     * exception, including one thrown by emit, is swallowed.
     */
    private void deliver(Intent intent, JSONObject config) {
        try {
            JSONObject event = normalize(intent, config, System.currentTimeMillis());
            PrintQueue.Host current = host;
            if (event != null && current != null) current.emit(event);
        } catch (Exception ignored) {
            // a malformed broadcast is dropped
        }
    }
}
