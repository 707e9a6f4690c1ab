/*
 * Describes a fixed set of three thermal-printer vendors, each with a type key and a display name,
 * and reports every one of them as unsupported. forType finds an adapter by exact type and returns
 * null for anything else. diagnostics collects each adapter's refusal report into a JSON array in
 * declaration order.
 */
package my.zaldatec.pos.hardware;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed adapter for the three named thermal-printer vendors. The
 * vendor SDKs are not integrated in this build, so every adapter
 * reports a normalized refusal and no data is sent.
 */
public abstract class VendorAdapter {

    public static final String SDK_MISSING = "HARDWARE_SDK_MISSING";

    private final String type;
    private final String vendor;

    /**
     * A private constructor means the only instances are the anonymous subclasses declared in ALL.
     */
    private VendorAdapter(String type, String vendor) {
        this.type = type;
        this.vendor = vendor;
    }

    public String type() {
        return type;
    }

    public String vendor() {
        return vendor;
    }

    /**
     * No subclass overrides this, so it is false for every adapter.
     */
    public boolean sdkLinked() {
        return false;
    }

    public String refusal() {
        return "Imprimante " + vendor + " non prise en charge dans cette version : "
                + "SDK constructeur non intégré, aucune donnée envoyée";
    }

    /**
     * 'code' carries the stable SDK_MISSING constant, while 'message' carries the human-readable
     * French refusal text.
     */
    public JSONObject diagnostic() throws JSONException {
        return new JSONObject()
                .put("type", type)
                .put("vendor", vendor)
                .put("supported", false)
                .put("sdk", "missing")
                .put("code", SDK_MISSING)
                .put("message", refusal())
                .put("dataSent", false)
                .put("qualified", false);
    }

    private static final VendorAdapter[] ALL = {
        new VendorAdapter("epson", "Epson") {},
        new VendorAdapter("star", "Star Micronics") {},
        new VendorAdapter("kozen", "Kozen") {},
    };

    /**
     * Matching is case-sensitive. A null or unknown type returns null, because equals(null) is
     * false.
     */
    public static VendorAdapter forType(String type) {
        for (VendorAdapter adapter : ALL) if (adapter.type.equals(type)) return adapter;
        return null;
    }

    public static JSONArray diagnostics() throws JSONException {
        JSONArray out = new JSONArray();
        for (VendorAdapter adapter : ALL) out.put(adapter.diagnostic());
        return out;
    }
}
