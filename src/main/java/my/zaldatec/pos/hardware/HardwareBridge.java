/*
 * Exposes the point-of-sale hardware layer through one lazily created, process-wide instance that
 * wires a store, print queue and scanner adapter to the application context. On creation it
 * recovers store state, imports a legacy printer and listens for USB permission broadcasts. A host
 * attaches to receive queue and scanner callbacks, and the first attach wakes every queue. Submit
 * and resolve persist through the store first, then emit the resulting jobs to the queue and wake
 * the affected profiles. Every string-returning method catches any exception and returns an
 * ok:false object with a code and message.
 */
package my.zaldatec.pos.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Process-wide façade over the hardware store, print queue and scanner; every call returns a JSON string. */
public final class HardwareBridge {
    /**
     * Created on the first get call and never cleared, so the constructor's side effects run once
     * per process.
     */
    private static HardwareBridge instance;
    private final Context app;
    private final HardwareStore store;
    private final PrintQueue queue;
    private final ScannerAdapter scanner;
    private final SharedPreferences settings;
    /**
     * Set on the first attach only, so wakeAll runs once per process rather than on every
     * reattach.
     */
    private boolean started;

    private HardwareBridge(Context context) {
        app = context.getApplicationContext();
        // This preferences file supplies the deviceId used by capabilities and submit.
        settings = app.getSharedPreferences("zaldatec", Context.MODE_PRIVATE);
        store = new HardwareStore(app);
        queue = new PrintQueue(app, store);
        scanner = new ScannerAdapter(app, app.getSharedPreferences("zaldatec-hardware", Context.MODE_PRIVATE),
                settings);
        // A recovery failure is swallowed so the bridge is still built and the legacy import below
        // still runs.
        try { store.recoverAfterRestart(); } catch (Exception ignored) {}
        store.importLegacyPrinter(settings, app.getSharedPreferences("zaldatec-hardware", Context.MODE_PRIVATE));
        // Re-check queued USB jobs whenever the USB permission answer arrives.
        BroadcastReceiver permission = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                queue.permissionChanged();
            }
        };
        IntentFilter filter = new IntentFilter(EscPosTransport.USB_PERMISSION);
        // From API 33 a runtime receiver needs an explicit export flag, and this one is registered
        // as not exported.
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(permission, filter, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(permission, filter);
    }

    /**
     * The context is only read on the first call, and later arguments are ignored.
     */
    public static synchronized HardwareBridge get(Context context) {
        if (instance == null) instance = new HardwareBridge(context);
        return instance;
    }

    /**
     * Each attach replaces the host and rebinds the scanner, but queues are woken only on the
     * first.
     */
    public synchronized void attach(PrintQueue.Host host) {
        queue.host(host);
        scanner.host(host);
        scanner.rebind();
        if (!started) { started = true; queue.wakeAll(); }
    }

    public synchronized void detach(PrintQueue.Host host) {
        // Clears hosts only when the detaching host is still the current one, so a late detach
        // from an old host leaves a newer attach in place.
        if (queue.host() == host) { queue.host(null); scanner.host(null); }
    }

    public void permissionChanged() { queue.permissionChanged(); }
    public void syncLegacyPrinter(JSONObject printer) { store.syncLegacyPrinter(printer); }
    public HardwareStore store() { return store; }

    /**
     * If building the JSON fails, a fixed refusal with code HARDWARE_INTERNAL and no message is
     * returned.
     */
    private static String refusal(String code, String message) {
        try {
            return new JSONObject().put("ok", false).put("code", code).put("error", message).toString();
        } catch (JSONException failure) {
            return "{\"ok\":false,\"code\":\"HARDWARE_INTERNAL\"}";
        }
    }

    /**
     * A Refusal keeps its own code. A JSONException, such as a malformed body or a missing key
     * read with getJSONObject, becomes HARDWARE_REQUEST_INVALID. Anything else becomes
     * HARDWARE_INTERNAL, falling back to the class name when there is no message, such as
     * "NullPointerException".
     */
    private static String failure(Exception e) {
        String code;
        String message;
        if (e instanceof HardwareStore.Refusal) {
            code = ((HardwareStore.Refusal) e).code;
            message = e.getMessage();
        } else if (e instanceof JSONException) {
            code = "HARDWARE_REQUEST_INVALID";
            message = "JSON invalide : " + e.getMessage();
        } else {
            code = "HARDWARE_INTERNAL";
            message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        return refusal(code, message);
    }

    public String capabilities() {
        try {
            // TCP and system printing are reported as available unconditionally, while USB and
            // Bluetooth follow the device's declared features.
            boolean usbHost = app.getPackageManager().hasSystemFeature("android.hardware.usb.host");
            boolean bluetooth = app.getPackageManager().hasSystemFeature("android.hardware.bluetooth");
            JSONObject transports = new JSONObject()
                    .put("tcp", true).put("usb", usbHost).put("bluetooth", bluetooth).put("system", true)
                    .put("kozen", new JSONObject().put("supported", false).put("code", VendorAdapter.SDK_MISSING))
                    .put("epson", new JSONObject().put("supported", false).put("code", VendorAdapter.SDK_MISSING))
                    .put("star", new JSONObject().put("supported", false).put("code", VendorAdapter.SDK_MISSING));
            JSONArray profiles = store.profiles();
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.getJSONObject(i);
                JSONObject config = profile.getJSONObject("config");
                // A profile without a config object throws here, so the whole call fails with
                // HARDWARE_REQUEST_INVALID.
                profile.put("capabilities", Capabilities.forProfile(config));
            }
            return new JSONObject().put("ok", true).put("version", 1).put("bridge", "zaldatec-hardware")
                    .put("event", "zaldatec-hardware").put("operations", new JSONArray(HardwareStore.OPERATIONS))
                    .put("states", new JSONArray(HardwareStore.STATES)).put("decisions", new JSONArray(HardwareStore.DECISIONS))
                    .put("transports", transports).put("profiles", profiles).put("vendors", VendorAdapter.diagnostics())
                    .put("scanner", scanner.state()).put("deviceId", settings.getString("deviceId", "")).toString();
        } catch (Exception e) {
            return failure(e);
        }
    }

    public String submit(String json) {
        try {
            // A null body is parsed as an empty string, which throws a JSONException and yields
            // HARDWARE_REQUEST_INVALID.
            JSONObject result = store.submit(new JSONObject(json == null ? "" : json),
                    settings.getString("deviceId", ""));
            // A duplicate submission returns the stored result without re-emitting the job or
            // waking the queue.
            if (!result.getBoolean("duplicate")) {
                queue.emit(result.getJSONObject("job"));
                queue.wake(result.getJSONObject("job").getString("profileId"));
            }
            return result.toString();
        } catch (Exception e) { return failure(e); }
    }

    public String get(String requestId) {
        try {
            JSONObject job = store.job(requestId == null ? "" : requestId);
            // A null id is looked up as an empty string, but the message still shows "null".
            if (job == null) return refusal("HARDWARE_UNKNOWN_REQUEST", "Demande matérielle inconnue : " + requestId);
            return new JSONObject().put("ok", true).put("job", job).put("event", HardwareStore.eventOf(job))
                    .put("attempts", store.attempts(requestId)).toString();
        } catch (Exception e) { return failure(e); }
    }

    public String listPending() {
        try { return new JSONObject().put("ok", true).put("version", 1).put("jobs", store.pending()).toString(); }
        catch (Exception e) { return failure(e); }
    }

    public String resolve(String json) {
        try {
            JSONObject result = store.resolve(new JSONObject(json == null ? "" : json));
            // A missing duplicate flag counts as false. The job is emitted even if absent, and a
            // copy job is always emitted and woken.
            if (!result.optBoolean("duplicate")) {
                queue.emit(result.optJSONObject("job"));
                JSONObject copy = result.optJSONObject("copy");
                if (copy != null) { queue.emit(copy); queue.wake(copy.getString("profileId")); }
                // The original job's profile is woken only when the resolution left it in the
                // queued state.
                if (result.optJSONObject("job") != null && "queued".equals(result.getJSONObject("job").optString("state"))) {
                    queue.wake(result.getJSONObject("job").getString("profileId"));
                }
            }
            return result.toString();
        } catch (Exception e) { return failure(e); }
    }

    public String scannerConfig() {
        try { return new JSONObject().put("ok", true).put("scanner", scanner.state()).toString(); }
        catch (Exception e) { return failure(e); }
    }

    public String saveScanner(String json) {
        try { return new JSONObject().put("ok", true).put("scanner", scanner.save(new JSONObject(json == null ? "" : json))).toString(); }
        catch (Exception e) { return failure(e); }
    }

    public String profiles() {
        try { return new JSONObject().put("ok", true).put("profiles", store.profiles()).toString(); }
        catch (Exception e) { return failure(e); }
    }

    public String saveProfile(String json) {
        try {
            JSONObject body = new JSONObject(json == null ? "" : json);
            JSONObject config = body.optJSONObject("config");
            if (config == null) throw new HardwareStore.Refusal("HARDWARE_REQUEST_INVALID", "config attendu");
            // A missing id is passed as an empty string and a missing name as null.
            JSONObject saved = store.saveProfile(body.optString("id", ""), body.optString("name", null), config, null);
            // The profile's queue is woken only if it already holds queued jobs, so they retry
            // with the new config.
            if (store.profilesWithQueued().contains(saved.getString("id"))) queue.wake(saved.getString("id"));
            return new JSONObject().put("ok", true).put("profile", saved).toString();
        } catch (Exception e) { return failure(e); }
    }
}
