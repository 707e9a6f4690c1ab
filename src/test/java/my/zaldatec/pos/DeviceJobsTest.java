/*
 * Checks device features the bridge exposes. These are a scanner fed by system broadcasts, USB and
 * paired Bluetooth printers with the Bluetooth permission prompt, sharing through a chooser, links
 * leaving the WebView, and the back key. Robolectric shadows stand in for the USB, Bluetooth and
 * WebView state, and device.started records the activities the app launches.
 */
package my.zaldatec.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.webkit.WebViewClient;

import device.Device;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceJobsTest extends AppTest {
    @Test public void integratedScannerBroadcastsArriveAsHardwareEvents() throws Exception {
        // The saved config names the broadcast action and which extras hold the text and the
        // symbology.
        JSONObject saved = call("hardwareSaveScanner", "{\"source\":\"integrated\",\"action\":\"com.example.SCAN\",\"textExtra\":\"data\",\"symbologyExtra\":\"type\"}");
        assertTrue(saved.getJSONObject("scanner").getBoolean("listening"));
        // The padded text arrives trimmed in the scan event.
        device.activity.sendBroadcast(new Intent("com.example.SCAN").putExtra("data", "  3017620422003 ").putExtra("type", "EAN_13"));
        String event = device.await(e -> e.startsWith("zaldatec-hardware") && e.contains("\"event\":\"scan\""), 5_000);
        assertTrue(event, event.contains("\"text\":\"3017620422003\"") && event.contains("\"symbology\":\"EAN_13\""));
        // A config without an action, or with a source other than integrated, is refused with
        // HARDWARE_REQUEST_INVALID. The scanner saved first stays listening.
        assertEquals("HARDWARE_REQUEST_INVALID", call("hardwareSaveScanner", "{\"source\":\"integrated\",\"textExtra\":\"data\"}").getString("code"));
        assertEquals("HARDWARE_REQUEST_INVALID", call("hardwareSaveScanner", "{\"source\":\"laser\"}").getString("code"));
        assertTrue(call("hardwareScannerConfig").getJSONObject("scanner").getBoolean("listening"));
    }

    @Test public void listsUsbAndBondedBluetoothPrintersAndAsksForBluetooth() throws Exception {
        UsbManager usb = (UsbManager) device.activity.getSystemService(Context.USB_SERVICE);
        // A USB printer registered with permission granted, so it is listed at once.
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x0416, 0x5011, 7, 1, 2, "Maker", "Receipt 58", "1.0",
            new UsbConfiguration[0], "SN1", false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() { @Override public String getSerial(String packageName) { return "SN1"; } });
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        BluetoothManager manager = (BluetoothManager) device.activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice bonded = manager.getAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(manager.getAdapter()).setBondedDevices(Collections.singleton(bonded));
        shadowOf(manager.getAdapter()).setEnabled(true);

        // Without BLUETOOTH_CONNECT only the USB printer is listed, even though a paired device
        // exists and the adapter is on.
        JSONObject without = call("printers");
        assertFalse(without.getBoolean("bluetoothPermission"));
        assertEquals(1, without.getJSONArray("devices").length());
        call("requestBluetoothPermission");
        device.pump(100);
        // The permission request shows up as a started activity whose intent carries the
        // permission names.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, device.started.get(0).intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // Once asked, the USB printer comes first and the paired Bluetooth device second, with its
        // address as id.
        JSONArray devices = call("printers").getJSONArray("devices");
        assertEquals("/dev/bus/usb/001/004", devices.getJSONObject(0).getString("id"));
        assertEquals("Receipt 58", devices.getJSONObject(0).getString("name"));
        assertTrue(devices.getJSONObject(0).getBoolean("permission"));
        assertEquals("bluetooth", devices.getJSONObject(1).getString("type"));
        assertEquals("00:11:22:33:44:55", devices.getJSONObject(1).getString("id"));
        JSONObject printed = call("print", "{\"text\":\"bt\",\"printer\":" + devices.getJSONObject(1) + "}");
        assertTrue(printed.toString(), printed.getBoolean("ok"));
        // Reads what the print wrote to the RFCOMM socket on the standard serial-port UUID. The
        // first 7 bytes are the 5-byte setup that PrintingTest checks, then "bt".
        InputStream sink = shadowOf(bonded.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        byte[] head = new byte[7];
        assertEquals(7, sink.read(head));
        assertEquals("bt", new String(head, 5, 2, "US-ASCII"));
    }

    @Test public void sharesTheReceiptTextThroughAChooser() throws Exception {
        // The pump lets the share start its chooser before device.started is read.
        call("share", "Ticket 42");
        device.pump(50);
        Intent chooser = device.started.get(0).intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Ticket 42", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void webPagesStayOtherHttpLinksOpenOutsideOtherSchemesAreDropped() {
        WebViewClient client = shadowOf(device.web()).getWebViewClient();
        // Pages on the app origin stay in the WebView (false). Another https link is taken over
        // and opened in a VIEW activity. An intent: link is taken over too but starts nothing, so
        // one activity is started in all.
        assertFalse(client.shouldOverrideUrlLoading(device.web(), Device.request("https://appassets.androidplatform.net/web/sale.html")));
        assertTrue(client.shouldOverrideUrlLoading(device.web(), Device.request("https://shop.example/help")));
        assertTrue(client.shouldOverrideUrlLoading(device.web(), Device.request("intent://x#Intent;end")));
        device.pump(20);
        assertEquals(1, device.started.size());
        assertEquals(Intent.ACTION_VIEW, device.started.get(0).intent.getAction());
        assertEquals("https://shop.example/help", device.started.get(0).intent.getDataString());
    }

    /**
     * Back moves through WebView history while there is some, and finishes the activity only when
     * there is none.
     */
    @Test public void backGoesThroughHistoryThenLeaves() {
        shadowOf(device.web()).setCanGoBack(true);
        device.activity.onBackPressed();
        device.pump(50);
        assertEquals(1, shadowOf(device.web()).getGoBackInvocations());
        assertFalse(device.activity.isFinishing());
        shadowOf(device.web()).setCanGoBack(false);
        device.activity.onBackPressed();
        device.pump(50);
        assertTrue(device.activity.isFinishing());
    }
}
