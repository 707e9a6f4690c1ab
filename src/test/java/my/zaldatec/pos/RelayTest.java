/*
 * Tests the app's local relay through the bridge's "relay" calls: listening for clients on a TCP
 * port and passing lines both ways, failing to bind, joining a hub by host or by store id found
 * through NSD, signing with the device key, and keeping a log and a roster. Each test sends a
 * relay type with an optional JSON body through relay(), then checks the JSON reply, the
 * "zaldatec-relay" events awaited on device, and what real loopback sockets receive. The listening
 * and joining tests end with a stop call and check that status reports the relay idle again.
 */
package my.zaldatec.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import my.zaldatec.pos.hardware.LocalRelay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RelayTest extends AppTest {
    /**
     * Sends the relay type with a JSON body, or null for types that take none (status, stop,
     * publicKey, logLoad), and returns the parsed reply.
     */
    private JSONObject relay(String type, String body) throws Exception {
        return call("relay", type, body);
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port; the probe closes before returning, so the relay's
        // start can bind that number.
        try (ServerSocket probe = new ServerSocket(0)) { return probe.getLocalPort(); }
    }

    private static BufferedReader reader(Socket socket) throws Exception {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    @Test public void listensExchangesLinesWithClientsDropsAndStops() throws Exception {
        int port = freePort();
        // The start reply echoes the port it bound, so a match shows the requested port was
        // honoured.
        assertEquals(port, relay("start", "{\"port\":" + port + "}").getInt("port"));
        assertTrue(relay("status", null).getBoolean("listening"));
        try (Socket client = new Socket("127.0.0.1", port)) {
            // The accepted client is announced as connection "c1", the id the later send and drop
            // calls use.
            device.await("zaldatec-relay {\"type\":\"open\",\"conn\":\"c1\"}");
            OutputStream out = client.getOutputStream();
            // The newline ends the line, and the line event carries the text without it.
            out.write("vente 12\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            device.await("zaldatec-relay {\"type\":\"line\",\"conn\":\"c1\",\"line\":\"vente 12\"}");
            assertTrue(relay("send", "{\"conn\":\"c1\",\"line\":\"ack 12\"}").getBoolean("ok"));
            BufferedReader in = reader(client);
            assertEquals("ack 12", in.readLine());
            // The JSON "\\n" decodes to a real newline, so this line would split in two; the relay
            // rejects it with RELAY_REQUEST_INVALID.
            assertEquals("RELAY_REQUEST_INVALID", relay("send", "{\"conn\":\"c1\",\"line\":\"a\\nb\"}").getString("code"));
            assertEquals("RELAY_UNREACHABLE", relay("send", "{\"conn\":\"c9\",\"line\":\"x\"}").getString("code"));
            relay("drop", "{\"conn\":\"c1\"}");
            // A null readLine is end of stream, which shows that drop closed the client's socket.
            assertEquals(null, in.readLine());
        }
        relay("stop", null);
        assertFalse(relay("status", null).getBoolean("listening"));
    }

    @Test public void aStartThatCannotBindLeavesTheRelayNotListening() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // The port is still held by taken, so start answers ok false.
            assertFalse(relay("start", "{\"port\":" + taken.getLocalPort() + "}").getBoolean("ok"));
        }
        // Checked after taken is closed: the failed start left nothing listening even though the
        // port is now free.
        assertFalse(relay("status", null).getBoolean("listening"));
    }

    @Test public void joinsAHubByHostAndByStoreIdThroughNsd() throws Exception {
        try (ServerSocket hub = new ServerSocket(0)) {
            relay("join", "{\"host\":\"127.0.0.1\",\"port\":" + hub.getLocalPort() + "}");
            Socket link = hub.accept();
            device.await("zaldatec-relay {\"type\":\"connected\"}");
            // A send without conn goes over the joined hub link.
            assertTrue(relay("send", "{\"line\":\"hello hub\"}").getBoolean("ok"));
            assertEquals("hello hub", reader(link).readLine());
            link.close();
            device.await("zaldatec-relay {\"type\":\"disconnected\"}");
            relay("stop", null);

            // Joining by store id starts NSD discovery for LocalRelay.SERVICE; the pump lets that
            // discovery register on the main looper.
            relay("join", "{\"storeId\":\"shop-7\"}");
            device.pump(100);
            // Another till's relay, found while a resolve runs: the platform refuses it, and the relay asks again.
            NsdManager nsd = (NsdManager) device.activity.getSystemService(Context.NSD_SERVICE);
            NsdServiceInfo busy = new NsdServiceInfo();
            busy.setServiceName("zaldatec-relay-shop-9");
            busy.setServiceType(LocalRelay.SERVICE);
            shadowOf(nsd).getDiscoveryListeners(LocalRelay.SERVICE).get(0).onServiceFound(busy);
            // The first resolve fails with FAILURE_ALREADY_ACTIVE, the platform's refusal while
            // another resolve is running.
            shadowOf(nsd).getResolveListeners(busy).get(0).onResolveFailed(busy, NsdManager.FAILURE_ALREADY_ACTIVE);
            // Polls for up to 5000 ms in 50 ms steps until a second resolve listener appears,
            // since the retry may come later rather than at once.
            for (int waited = 0; shadowOf(nsd).getResolveListeners(busy).size() < 2 && waited < 5000; waited += 50) Thread.sleep(50);
            assertEquals(2, shadowOf(nsd).getResolveListeners(busy).size());
            // Resolves the service to the hub's port with the store attribute "shop-7", after
            // which the relay connects.
            device.announce("127.0.0.1", hub.getLocalPort(), "shop-7");
            Socket found = hub.accept();
            // Matched by prefix only, because the found event carries further fields.
            device.await("zaldatec-relay {\"type\":\"found\"");
            device.await("zaldatec-relay {\"type\":\"connected\"}");
            assertTrue(relay("status", null).getBoolean("connected"));
            found.close();
        }
        relay("stop", null);
        assertFalse(relay("status", null).getBoolean("joined"));
    }

    @Test public void theDeviceKeySignsWithRawRAndS() throws Exception {
        String key = relay("publicKey", null).getString("publicKey");
        // Two calls give the same key, so the device key persists between calls.
        assertEquals(key, relay("publicKey", null).getString("publicKey"));
        byte[] signature = Base64.getDecoder().decode(relay("sign", "{\"text\":\"lot 5\"}").getString("signature"));
        // 64 bytes is r and s at 32 bytes each, laid side by side, not the variable-length DER
        // encoding.
        assertEquals(64, signature.length);
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        // The JDK's ECDSA name that verifies the raw r-then-s layout.
        Signature verify = Signature.getInstance("SHA256withECDSAinP1363Format");
        verify.initVerify(publicKey);
        verify.update("lot 5".getBytes(StandardCharsets.UTF_8));
        assertTrue(verify.verify(signature));
    }

    @Test public void keepsTheLogAndTheRoster() throws Exception {
        assertEquals("RELAY_LOG_EMPTY", relay("logLoad", null).getString("code"));
        relay("logAppend", "{\"entry\":{\"lseq\":1,\"op\":\"a\"},\"meta\":{\"epoch\":\"e1\",\"lseq\":1}}");
        relay("logAppend", "{\"entry\":{\"lseq\":2,\"op\":\"b\"},\"meta\":{\"epoch\":\"e1\",\"lseq\":2}}");
        JSONObject loaded = relay("logLoad", null);
        // The loaded lseq is the one from the last meta written (2), not a count of entries.
        assertEquals(2, loaded.getLong("lseq"));
        JSONArray log = loaded.getJSONArray("log");
        assertEquals("a", log.getJSONObject(0).getString("op"));
        assertEquals("b", log.getJSONObject(1).getString("op"));
        relay("logPrune", "{\"minLseq\":2}");
        // Pruning with minLseq 2 drops the entry with lseq 1 and keeps the one with lseq 2.
        assertEquals(1, relay("logLoad", null).getJSONArray("log").length());
        // A reset swaps the meta to epoch "e2" and empties the log.
        relay("logReset", "{\"meta\":{\"epoch\":\"e2\",\"lseq\":0}}");
        JSONObject reset = relay("logLoad", null);
        assertEquals("e2", reset.getString("epoch"));
        assertEquals(0, reset.getJSONArray("log").length());
        relay("configure", "{\"roster\":{\"tills\":[\"t1\",\"t2\"]}}");
        assertEquals(2, relay("config", null).getJSONObject("roster").getJSONArray("tills").length());
        // A type the relay does not know gives RELAY_UNSUPPORTED.
        assertEquals("RELAY_UNSUPPORTED", relay("reboot", null).getString("code"));
    }
}
