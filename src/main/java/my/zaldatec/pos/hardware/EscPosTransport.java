/*
 * Turns a receipt payload into one ESC/POS byte job and sends it to a TCP, Bluetooth or USB
 * printer. receipt validates and then appends the reset, logo, HTML or text body, QR, feed and cut
 * in that order. write dispatches on the target type, calls Progress.connected once the link is up
 * and wrote with the running total after each chunk of at most 4096 bytes. Failures surface as
 * TransportException carrying a code, whether sending had started, how many bytes went out and
 * which permission is missing.
 */
package my.zaldatec.pos.hardware;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import my.zaldatec.pos.ReceiptRaster;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EscPosTransport {
  public static final String USB_PERMISSION = "my.zaldatec.pos.USB_PERMISSION";
  private static final String CHARSET = "IBM00858";
  private EscPosTransport() {}

  /**
   * The warning is non-null only when HTML rendering failed and plain text was printed instead.
   */
  public static final class Rendered {
    public final byte[] bytes;
    public final String warning;
    Rendered(byte[] bytes, String warning) { this.bytes = bytes; this.warning = warning; }
  }

  /**
   * started false with bytesSent 0 means no byte was handed to the transport. permission is
   * "bluetooth" or "usb" when a grant is needed, and null otherwise.
   */
  public static final class TransportException extends IOException {
    public final String code;
    public final boolean started;
    public final int bytesSent;
    public final String permission;
    TransportException(String code, String message, boolean started, int bytesSent, String permission) {
      super(message);
      this.code = code;
      this.started = started;
      this.bytesSent = bytesSent;
      this.permission = permission;
    }
  }

  /**
   * Callbacks may throw. In stream, an IOException thrown from wrote is wrapped like a write
   * failure, while other exceptions propagate unchanged.
   */
  public interface Progress {
    void connected() throws Exception;
    void wrote(int total) throws Exception;
  }

  /**
   * No-op listener, so transport methods can call progress without null checks.
   */
  private static final Progress NONE = new Progress() {
    public void connected() {}
    public void wrote(int total) {}
  };

  /**
   * With no transport settings, the command uses pin 2 with a pulse-on time of 25.
   */
  public static byte[] drawerKick() {
    return DrawerAdapter.kick(null);
  }

  /**
   * Width defaults to 384 and must be exactly 384 or 576. CSS alone does not make a ticket
   * non-empty; text or HTML is required, and text includes joined lines.
   */
  public static void validate(JSONObject payload, JSONObject profile) throws IOException {
    String text = text(payload), html = payload.optString("html", ""), css = payload.optString("css", "");
    int width = profile.optInt("widthDots", 384);
    if (width != 384 && width != 576) throw new IOException("Largeur imprimante attendue : 384 ou 576 points");
    if (text.isEmpty() && html.isEmpty()) throw new IOException("Ticket vide");
    if (text.length() > 100000 || html.length() > 2000000 || css.length() > 200000) {
      throw new IOException("Ticket trop long");
    }
  }

  /**
   * A non-empty "text" wins. Only when it is empty and a "lines" array exists are the elements
   * joined, each followed by a newline, so ["A","B"] gives "A\nB\n".
   */
  public static String text(JSONObject payload) {
    String text = payload.optString("text", "");
    JSONArray arr = payload.optJSONArray("lines");
    if (text.isEmpty() && arr != null) {
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < arr.length(); i++) out.append(arr.opt(i)).append('\n');
      text = out.toString();
    }
    return text;
  }

  /** Build one printer job; an HTML layout failure falls back to plain text when text is available. */
  public static Rendered receipt(Context context, JSONObject payload, JSONObject profile) throws Exception {
    validate(payload, profile);
    String text = text(payload), html = payload.optString("html", ""), css = payload.optString("css", "");
    // Threshold is clamped to 0..255 with a default of 160, so 300 becomes 255 and -5 becomes 0.
    int width = profile.optInt("widthDots", 384), threshold = Math.max(0, Math.min(255, payload.optInt("threshold", 160)));
    // Dithering is used only when mono is exactly "dither"; any other value uses the threshold.
    boolean dither = "dither".equals(payload.optString("mono", "threshold"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {27, 64, 27, 116, 19}); // ESC @, then ESC t 19: code page 858, as CHARSET

    String logo = payload.optString("logoDataUrl", "");
    // The logo goes right after the reset, before the body.
    if (!logo.isEmpty()) out.write(ReceiptRaster.logo(logo, width, threshold, dither));

    String warning = null;
    // HTML takes precedence; text is printed only when HTML is empty or fails to render.
    if (!html.isEmpty()) {
      try { out.write(ReceiptRaster.html(context, html, css, width, threshold, dither)); }
      catch (Exception ex) {
        // Layout fidelity may degrade; the financial ticket must still print from the authoritative lines.
        if (text.isEmpty()) throw ex;
        // Encoded in the same code page that the reset selected, so the printer reads the bytes as
        // intended.
        out.write(text.getBytes(CHARSET));
        warning = "Mise en page indisponible : ticket texte envoyé. " + ex.getMessage();
      }
    } else {
      out.write(text.getBytes(CHARSET));
    }
    String qr = payload.optString("qr", "");
    if (!qr.isEmpty()) out.write(ReceiptRaster.qr(qr, width));
    // Three line feeds by default, skipped only when feedLines is false.
    if (payload.optBoolean("feedLines", true)) out.write(new byte[] {10, 10, 10});
    // ESC J takes one byte, so the feed is split into chunks of at most 255. For example, 512
    // gives 255, 255 and 2, while the default 130 is sent as one command.
    int tail = Math.max(0, Math.min(512, payload.optInt("tail", 130)));
    while (tail > 0) {
      int n = Math.min(255, tail);
      out.write(new byte[] {27, 74, (byte) n});
      tail -= n;
    }
    // GS V 1 cut unless the profile disables it, matching the "declared" cut in the capability
    // report.
    if (profile.optBoolean("cut", true)) out.write(new byte[] {29, 86, 1});
    return new Rendered(out.toByteArray(), warning);
  }

  /**
   * Failures raised before any byte is sent, so started is false and bytesSent is 0.
   */
  private static TransportException before(String code, String message) {
    return new TransportException(code, message, false, 0, null);
  }

  /**
   * Falls back to the exception's class name when it has no message, so error text is never null.
   */
  private static String message(Exception ex) {
    return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
  }

  public static void write(Context context, JSONObject target, byte[] bytes) throws Exception {
    write(context, target, bytes, NONE);
  }

  /**
   * A null progress is replaced with the no-op listener. Any type other than tcp, bluetooth or usb
   * fails before a connection is attempted.
   */
  public static void write(Context context, JSONObject target, byte[] bytes, Progress progress) throws Exception {
    String type = target.optString("type", "");
    Progress listener = progress == null ? NONE : progress;
    if ("tcp".equals(type)) tcp(target, bytes, listener);
    else if ("bluetooth".equals(type)) bluetooth(context, target, bytes, listener);
    else if ("usb".equals(type)) usb(context, target, bytes, listener);
    else throw before("HARDWARE_NOT_CONFIGURED", "Configurer une imprimante USB, Bluetooth ou réseau dans Réglages");
  }

  /**
   * Writes in chunks of at most 4096 bytes; 10000 bytes go as 4096, 4096 and 1808, with
   * wrote(4096), wrote(8192) and wrote(10000). sent counts bytes handed to the stream, not bytes
   * the printer confirmed. An IOException during write or flush becomes
   * HARDWARE_TRANSPORT_INTERRUPTED carrying that count.
   */
  private static void stream(OutputStream out, byte[] bytes, Progress progress) throws Exception {
    int sent = 0;
    try {
      while (sent < bytes.length) {
        int n = Math.min(4096, bytes.length - sent);
        out.write(bytes, sent, n);
        sent += n;
        progress.wrote(sent);
      }
      out.flush();
    } catch (InterruptedException cancelled) {
      throw cancelled;
    } catch (IOException ex) {
      throw new TransportException("HARDWARE_TRANSPORT_INTERRUPTED", message(ex), true, sent, null);
    }
  }

  private static void tcp(JSONObject target, byte[] bytes, Progress progress) throws Exception {
    String host = target.optString("host", "");
    // The port defaults to 9100, and a missing host or a port outside 1..65535 is a configuration
    // error.
    int port = target.optInt("port", 9100);
    if (host.isEmpty() || port < 1 || port > 65535) throw before("HARDWARE_NOT_CONFIGURED", "Adresse imprimante invalide");
    try (Socket socket = new Socket()) {
      // Connect and read both time out after 5000 ms. Only a connect failure is reported as not
      // started.
      try { socket.connect(new InetSocketAddress(host, port), 5000); socket.setSoTimeout(5000); }
      catch (IOException ex) { throw before("HARDWARE_CONNECT_FAILED", message(ex)); }
      progress.connected();
      stream(socket.getOutputStream(), bytes, progress);
    }
  }

  private static void bluetooth(Context context, JSONObject target, byte[] bytes, Progress progress) throws Exception {
    // On API 31 and later the runtime Bluetooth connect permission is required, and its absence is
    // reported with permission "bluetooth".
    if (Build.VERSION.SDK_INT >= 31 && context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != android.content.pm.PackageManager.PERMISSION_GRANTED)
      throw new TransportException("HARDWARE_PERMISSION_REQUIRED", "Autorisation Bluetooth requise dans Réglages", false, 0, "bluetooth");
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    if (adapter == null) throw before("HARDWARE_CONNECT_FAILED", "Bluetooth indisponible");
    BluetoothDevice device;
    // getString throws when "id" is missing, and an invalid address also throws; both are treated
    // as configuration errors.
    try { device = adapter.getRemoteDevice(target.getString("id")); }
    catch (Exception ex) { throw before("HARDWARE_NOT_CONFIGURED", message(ex)); }
    UUID serial = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // RFCOMM socket to a fixed service UUID; try-with-resources closes it on every path.
    try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(serial)) {
      try { socket.connect(); }
      catch (IOException ex) { throw before("HARDWARE_CONNECT_FAILED", message(ex)); }
      progress.connected();
      stream(socket.getOutputStream(), bytes, progress);
    }
  }

  /**
   * Tri-state result: null when the USB service or the device with this id is absent, otherwise
   * whether permission is already granted.
   */
  public static Boolean usbPermission(Context context, JSONObject target) {
    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    UsbDevice device = manager == null ? null : manager.getDeviceList().get(target.optString("id", ""));
    return device == null ? null : manager.hasPermission(device);
  }

  private static void usb(Context context, JSONObject target, byte[] bytes, Progress progress) throws Exception {
    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    UsbDevice device = manager.getDeviceList().get(target.optString("id", ""));
    if (device == null) throw before("HARDWARE_CONNECT_FAILED", "Imprimante USB déconnectée");
    // Without permission, the system dialog is requested and the attempt fails immediately. The
    // grant arrives as the USB_PERMISSION broadcast, limited to this package, and the print must
    // be retried.
    if (!manager.hasPermission(device)) {
      PendingIntent permission = PendingIntent.getBroadcast(context, 42,
          new Intent(USB_PERMISSION).setPackage(context.getPackageName()),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      manager.requestPermission(device, permission);
      throw new TransportException("HARDWARE_PERMISSION_REQUIRED", "Autoriser l’imprimante USB puis réessayer l’impression", false, 0, "usb");
    }
    UsbInterface iface = null;
    UsbEndpoint out = null;
    // Picks the first bulk OUT endpoint in interface order; the outer loop stops as soon as one is
    // found.
    for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
      UsbInterface candidate = device.getInterface(i);
      for (int j = 0; j < candidate.getEndpointCount(); j++) {
        UsbEndpoint endpoint = candidate.getEndpoint(j);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
          iface = candidate;
          out = endpoint;
          break;
        }
      }
    }
    if (out == null) throw before("HARDWARE_CONNECT_FAILED", "Aucune interface ESC/POS USB disponible");
    UsbDeviceConnection connection = manager.openDevice(device);
    if (connection == null) throw before("HARDWARE_CONNECT_FAILED", "Impossible d’ouvrir l’imprimante USB");
    try {
      // force true lets Android detach a kernel driver holding the interface; a refusal is
      // reported as a busy printer.
      if (!connection.claimInterface(iface, true)) throw before("HARDWARE_CONNECT_FAILED", "Imprimante USB occupée");
      int sent = 0;
      progress.connected();
      while (sent < bytes.length) {
        int n = Math.min(4096, bytes.length - sent);
        // bulkTransfer may move fewer bytes than asked, so sent advances by the actual count. A
        // result of 0 or less stops the loop with the count reached so far, rather than retrying
        // forever.
        int transferred = connection.bulkTransfer(out, bytes, sent, n, 5000);
        if (transferred <= 0) throw new TransportException("HARDWARE_TRANSPORT_INTERRUPTED", "Échec impression USB après " + sent + " octets", true, sent, null);
        sent += transferred;
        progress.wrote(sent);
      }
    } finally {
      connection.releaseInterface(iface);
      connection.close();
    }
  }
}
