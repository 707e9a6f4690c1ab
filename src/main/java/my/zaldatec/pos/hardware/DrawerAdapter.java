/*
 * Builds the ESC/POS drawer pulse command from transport settings and reports a send without
 * claiming that the drawer opened or that anything printed.
 */
package my.zaldatec.pos.hardware;

import org.json.JSONException;
import org.json.JSONObject;

/** Finite, documented drawer command domain and its non-proving result. */
public final class DrawerAdapter {
  public static final int DEFAULT_ON = 25;
  public static final int DEFAULT_OFF = 250;
  private DrawerAdapter() {}

  public static byte[] kick(JSONObject transport) {
    int pin = transport == null ? 2 : transport.optInt("drawerPin", 2);
    // Only pin 5 is kept; any other value, for example 3, falls back to pin 2. Pin 2 is sent as 0
    // and pin 5 as 1, the pulse-on time is clamped to 1..255, and the off time is always 250.
    if (pin != 5) pin = 2;
    return new byte[] {0x1b, 0x70, (byte) (pin == 5 ? 1 : 0), (byte) (transport == null ? DEFAULT_ON : clamp(transport.optInt("drawerPulse", DEFAULT_ON))), (byte) DEFAULT_OFF};
  }

  private static int clamp(int value) { return Math.max(1, Math.min(255, value)); }

  public static JSONObject result(String transport, int bytesSent) throws JSONException {
    return new JSONObject()
        .put("transport", transport)
        .put("bytesSent", bytesSent)
        .put("commandSent", true)
        .put("drawerOpenConfirmed", false)
        .put("physicalPrintConfirmed", false);
  }
}
