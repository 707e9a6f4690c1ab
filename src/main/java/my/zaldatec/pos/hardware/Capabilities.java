/*
 * Builds a JSON capability report from a printer profile's type. Tcp, usb and bluetooth count as
 * connectable; system supports only text and raster. Anything the connection cannot prove is
 * reported as unknown, off or false, never as confirmed.
 */
package my.zaldatec.pos.hardware;

import org.json.JSONException;
import org.json.JSONObject;

/** Structured diagnostics declare what a printer can truly prove. */
public final class Capabilities {
  private Capabilities() {}

  public static JSONObject forProfile(JSONObject profile) throws JSONException {
    String type = profile.optString("type", "");
    boolean connectable = "tcp".equals(type) || "usb".equals(type) || "bluetooth".equals(type);
    boolean system = "system".equals(type);
    VendorAdapter vendor = VendorAdapter.forType(type);
    return new JSONObject()
        .put("text", connectable || system)
        .put("raster", connectable || system)
        .put("qr", connectable)
        .put("cut", connectable ? (profile.optBoolean("cut", true) ? "declared" : "off") : "unknown")
        .put("drawerKick", connectable ? (profile.optBoolean("drawer", true) ? "declared" : "off") : vendor != null ? "unknown" : "unsupported")
        .put("paperStatus", "unknown")
        .put("drawerStatus", "unknown")
        .put("scan", "unknown")
        .put("printConfirmation", false)
        .put("sdk", vendor != null ? "missing" : "none")
        .put("vendor", vendor == null ? null : vendor.diagnostic());
  }
}
