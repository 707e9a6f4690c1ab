/*
 * Sends receipts and drawer pulses to an EscPosPrinter test server over TCP and checks the ESC/POS
 * bytes it receives. Some calls print straight away through print and openDrawer. Others go
 * through the hardware queue, where jobs have states, duplicates, conflicts and resolve decisions.
 * PrintQueue.probe is a static hook that can throw at a named stage to cut a send short or stand
 * for a killed process. unplug() clears it after each test so it cannot leak into the next one.
 */
package my.zaldatec.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import device.ScriptWebView;

import my.zaldatec.pos.hardware.PrintQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import printer.EscPosPrinter;

public class PrintingTest extends AppTest {
    private EscPosPrinter printer;
    private String tcp;

    @Before public void printer() throws Exception {
        // Port 0 lets the system pick the port, and tcp holds the config JSON pointing at it.
        printer = new EscPosPrinter(0, Files.createTempDirectory("printer").toFile());
        tcp = "{\"type\":\"tcp\",\"host\":\"127.0.0.1\",\"port\":" + printer.port() + "}";
    }

    @After public void unplug() throws Exception { printer.close(); PrintQueue.probe = null; }

    private static boolean contains(byte[] data, byte[] part) {
        return indexOf(data, part) >= 0;
    }

    /**
     * Naive scan that compares the part at each offset and returns the first match or -1.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        return -1;
    }

    /**
     * Waits until count jobs have arrived and returns the last, so job(2) is the second receipt.
     */
    private byte[] job(int count) throws Exception {
        List<byte[]> jobs = printer.await(count, 10_000);
        assertEquals(count, jobs.size());
        return jobs.get(count - 1);
    }

    /**
     * Waits for a zaldatec-hardware event for this request in this state.
     */
    private String hardwareEvent(String requestId, String state) {
        return device.await(e -> e.startsWith("zaldatec-hardware") && e.contains("\"requestId\":\"" + requestId + "\"")
            && e.contains("\"state\":\"" + state + "\""), 10_000);
    }

    @Test public void printsTextQrAndLinesToATcpPrinterAndRefusesBadReceipts() throws Exception {
        call("configure", "{\"printer\":" + tcp + "}");
        JSONObject sent = call("print", "{\"text\":\"Café 3,50 €\\n\"}");
        assertTrue(sent.toString(), sent.getBoolean("ok"));
        byte[] bytes = job(1);
        assertEquals(bytes.length, sent.getInt("bytesSent"));
        // The job starts with ESC @ and then ESC t, which selects the character table the text is
        // encoded in. The accented text matches its IBM00858 bytes, and the job ends with GS V 1.
        assertArrayEquals(new byte[] {27, 64, 27, 116, 19}, Arrays.copyOf(bytes, 5));
        assertTrue(contains(bytes, "Café 3,50 €".getBytes(Charset.forName("IBM00858"))));
        assertArrayEquals(new byte[] {29, 86, 1}, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));

        assertTrue(call("print", "{\"lines\":[\"a\",\"b\"],\"qr\":\"https://r.example/1\"}").getBoolean("ok"));
        // The QR is sent as a GS v 0 raster image, which the first text-only job lacks.
        assertTrue(contains(job(2), new byte[] {29, 118, 48, 0}));
        assertFalse(contains(bytes, new byte[] {29, 118, 48, 0}));

        assertTrue(call("printAsync", "p1", "{\"text\":\"async\"}").getBoolean("pending"));
        String event = device.await("zaldatec-print");
        assertTrue(event, event.contains("\"id\":\"p1\"") && event.contains("\"ok\":true"));
        job(3);

        // An empty text, a widthDots of 500, and a kozen printer are each refused without sending.
        // After the pump the printer still holds only the three jobs sent before.
        assertEquals("Ticket vide", call("print", "{\"text\":\"\"}").getString("error"));
        assertFalse(call("print", "{\"text\":\"x\",\"printer\":{\"type\":\"tcp\",\"host\":\"127.0.0.1\",\"widthDots\":500}}").getBoolean("ok"));
        JSONObject kozen = call("print", "{\"text\":\"x\",\"printer\":{\"type\":\"kozen\"}}");
        assertTrue(kozen.getBoolean("unsupported"));
        device.pump(200);
        assertEquals(3, printer.jobs().size());
    }

    @Test public void printsAnHtmlReceiptAsARasterImageOfItsLines() throws Exception {
        call("configure", "{\"printer\":" + tcp + "}");
        JSONObject sent = call("print", "{\"html\":\"<h1>Reçu 12</h1><p>Café 2,50 €</p><div>Thé 1,80 €</div><p>Total 4,30 €</p>\"}");
        assertTrue(sent.toString(), sent.getBoolean("ok") && !sent.has("warning"));
        byte[] bytes = job(1);
        int at = indexOf(bytes, new byte[] {29, 118, 48, 0});
        assertTrue(at > 0);
        // After GS v 0 and its mode byte come the little-endian width in bytes and the height in
        // rows. A width of 48 bytes gives 384 dots, and the four block elements give four line
        // heights of rows. The image must not be all zero, or nothing was drawn.
        int rowBytes = (bytes[at + 4] & 255) | (bytes[at + 5] & 255) << 8, rows = (bytes[at + 6] & 255) | (bytes[at + 7] & 255) << 8;
        assertEquals(384, rowBytes * 8);
        assertEquals(4 * ScriptWebView.LINE_HEIGHT, rows);
        byte[] image = Arrays.copyOfRange(bytes, at + 8, at + 8 + rowBytes * rows);
        assertFalse(Arrays.equals(new byte[image.length], image));
    }

    @Test public void opensTheDrawerWithTheEscPPulse() throws Exception {
        call("configure", "{\"printer\":" + tcp + "}");
        assertTrue(call("openDrawer", "{}").getBoolean("ok"));
        // The drawer job is only ESC p for pin 0 with timings 25 and 250, with no setup or cut.
        assertArrayEquals(new byte[] {27, 112, 0, 25, (byte) 250}, job(1));
    }

    @Test public void queuesPrintsAndDrawerPulsesAndRefusesConflicts() throws Exception {
        assertTrue(call("hardwareSaveProfile", "{\"id\":\"till\",\"config\":" + tcp + "}").getBoolean("ok"));
        String print = "{\"version\":1,\"requestId\":\"r1\",\"operation\":\"print.submit\",\"profileId\":\"till\",\"payload\":{\"text\":\"queued\"}}";
        JSONObject submitted = call("hardwareSubmit", print);
        assertEquals("queued", submitted.getString("state"));
        hardwareEvent("r1", "sending");
        hardwareEvent("r1", "sent_unconfirmed");
        assertTrue(new String(job(1), "IBM00858").contains("queued"));
        assertEquals("sent_unconfirmed", call("hardwareGet", "r1").getJSONObject("job").getString("state"));
        // Resubmitting the same request is reported as a duplicate. The same requestId with a
        // changed payload is a conflict.
        assertTrue(call("hardwareSubmit", print).getBoolean("duplicate"));
        assertEquals("HARDWARE_REQUEST_CONFLICT", call("hardwareSubmit", print.replace("queued", "other")).getString("code"));

        call("hardwareSubmit", "{\"version\":1,\"requestId\":\"d1\",\"operation\":\"drawer.open\",\"profileId\":\"till\"}");
        hardwareEvent("d1", "sent_unconfirmed");
        assertArrayEquals(new byte[] {27, 112, 0, 25, (byte) 250}, job(2));
    }

    @Test public void unintegratedVendorFailsBeforeSendAndIsRetriedOrCancelled() throws Exception {
        call("hardwareSaveProfile", "{\"id\":\"epson\",\"config\":{\"type\":\"epson\"}}");
        call("hardwareSubmit", "{\"version\":1,\"requestId\":\"e1\",\"operation\":\"print.submit\",\"profileId\":\"epson\",\"payload\":{\"text\":\"x\"}}");
        // A vendor with no SDK fails before anything is sent. A retry queues it again as attempt
        // 2, a cancel removes it from pending, and any later decision is already resolved.
        assertTrue(hardwareEvent("e1", "failed_before_send").contains("HARDWARE_SDK_MISSING"));
        assertEquals("queued", call("hardwareResolve", "{\"requestId\":\"e1\",\"decision\":\"retry\"}").getJSONObject("job").getString("state"));
        device.await(e -> e.contains("\"requestId\":\"e1\"") && e.contains("\"attempt\":2") && e.contains("failed_before_send"), 10_000);
        assertEquals(1, call("hardwareListPending").getJSONArray("jobs").length());
        assertEquals("cancelled", call("hardwareResolve", "{\"requestId\":\"e1\",\"decision\":\"cancel\"}").getJSONObject("job").getString("state"));
        assertEquals(0, call("hardwareListPending").getJSONArray("jobs").length());
        assertEquals("HARDWARE_ALREADY_RESOLVED", call("hardwareResolve", "{\"requestId\":\"e1\",\"decision\":\"mark_done\"}").getString("code"));
    }

    @Test public void aSendCutShortIsUnknownUntilMarkedDoneOrReprintedAsACopy() throws Exception {
        // Throws at the partial stage for u1 alone, so its copy sends normally. The
        // 10,000-character text gives a long job.
        PrintQueue.probe = (stage, id) -> { if ("partial".equals(stage) && "u1".equals(id)) throw new SocketException("Connection reset"); };
        call("hardwareSaveProfile", "{\"id\":\"till\",\"config\":" + tcp + "}");
        char[] text = new char[10_000];
        Arrays.fill(text, 'x');
        call("hardwareSubmit", "{\"version\":1,\"requestId\":\"u1\",\"operation\":\"print.submit\",\"profileId\":\"till\",\"payload\":{\"text\":\"" + new String(text) + "\"}}");
        assertTrue(hardwareEvent("u1", "outcome_unknown").contains("HARDWARE_TRANSPORT_INTERRUPTED"));
        // retry is refused for an outcome_unknown job, while reprint_copy queues "u1~copy1". The
        // printer then holds two jobs: what u1 sent before the break, and the copy.
        assertEquals("HARDWARE_DECISION_INVALID", call("hardwareResolve", "{\"requestId\":\"u1\",\"decision\":\"retry\"}").getString("code"));
        JSONObject copy = call("hardwareResolve", "{\"requestId\":\"u1\",\"decision\":\"reprint_copy\"}");
        assertEquals("u1~copy1", copy.getJSONObject("copy").getString("requestId"));
        hardwareEvent("u1~copy1", "sent_unconfirmed");
        assertEquals(2, printer.await(2, 10_000).size());
        assertEquals(0, call("hardwareListPending").getJSONArray("jobs").length());
        assertTrue(call("hardwareResolve", "{\"requestId\":\"u1~copy1\",\"decision\":\"mark_done\"}").getBoolean("ok"));
    }

    @Test public void aJobLeftSendingIsUnknownAfterARestart() throws Exception {
        // Throws when the job enters sending, leaving it stuck there as if the process died. The
        // probe is cleared before the restart so the new Device runs normally.
        PrintQueue.probe = (stage, id) -> { if ("sending".equals(stage)) throw new IllegalStateException("process killed"); };
        call("hardwareSaveProfile", "{\"id\":\"till\",\"config\":" + tcp + "}");
        call("hardwareSubmit", "{\"version\":1,\"requestId\":\"k1\",\"operation\":\"print.submit\",\"profileId\":\"till\",\"payload\":{\"text\":\"x\"}}");
        hardwareEvent("k1", "sending");
        device.pump(100);
        PrintQueue.probe = null;
        device.close();
        device = new device.Device();
        JSONObject job = call("hardwareGet", "k1").getJSONObject("job");
        // After restart the job is outcome_unknown with HARDWARE_PROCESS_RESTARTED, and the
        // printer never got a byte.
        assertEquals("outcome_unknown", job.getString("state"));
        assertEquals("HARDWARE_PROCESS_RESTARTED", job.getJSONObject("error").getString("code"));
        assertEquals(0, printer.jobs().size());
    }

    @Test public void profilesCapabilitiesAndTheLegacyPrinterAsDefault() throws Exception {
        call("configure", "{\"printer\":" + tcp + "}");
        // The printer set through configure shows up as profile "default", imported from
        // settings.printer.
        JSONObject profile = call("hardwareProfiles").getJSONArray("profiles").getJSONObject(0);
        assertEquals("default", profile.getString("id"));
        assertEquals("settings.printer", profile.getString("importedFrom"));
        // Changing the settings printer updates the default profile, which moves to port 9 and
        // version 2.
        call("configure", "{\"printer\":{\"type\":\"tcp\",\"host\":\"127.0.0.1\",\"port\":9,\"cut\":false}}");
        JSONObject followed = call("hardwareProfiles").getJSONArray("profiles").getJSONObject(0);
        assertEquals(9, followed.getJSONObject("config").getInt("port"));
        assertEquals(2, followed.getLong("version"));
        assertTrue(call("hardwareSaveProfile", "{\"id\":\"sys\",\"config\":{\"type\":\"system\"}}").getBoolean("ok"));
        assertEquals("HARDWARE_REQUEST_INVALID", call("hardwareSaveProfile", "{\"id\":\"bad\",\"config\":{\"type\":\"fax\"}}").getString("code"));
        JSONObject capabilities = call("hardwareCapabilities");
        // Profile 0 is the default TCP printer, with QR support and cut "off" from cut false.
        // Profile 1 is the system printer, with no QR and an unknown cut.
        JSONObject tcpCaps = capabilities.getJSONArray("profiles").getJSONObject(0).getJSONObject("capabilities");
        assertTrue(tcpCaps.getBoolean("qr"));
        assertEquals("off", tcpCaps.getString("cut"));
        JSONObject systemCaps = capabilities.getJSONArray("profiles").getJSONObject(1).getJSONObject("capabilities");
        assertFalse(systemCaps.getBoolean("qr"));
        assertEquals("unknown", systemCaps.getString("cut"));
    }
}
