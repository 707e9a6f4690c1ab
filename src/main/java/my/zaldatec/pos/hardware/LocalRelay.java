/*
 * Runs a line-framed TCP relay between tills and exposes it through call, which takes an op name
 * and JSON arguments and answers with a JSON string that is either flagged ok or carries a refusal
 * code. A till either listens through start, accepting peers named c1, c2 and so on, or joins
 * another till's relay by address or by NSD discovery. When joined it keeps one outbound link,
 * addressed as hub, and reconnects with a doubling delay whenever that link drops. Inbound lines
 * and connection changes reach the attached Host as JSON events. start and join share the instance
 * lock with stop and each calls stop first, so starting one ends the other. The same entry point
 * also signs text with a Keystore EC key and reads and writes the relay log, its meta row and the
 * roster.
 */
package my.zaldatec.pos.hardware;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The on-device local relay, run on a till. Nothing is bound or discovered until
 * a caller starts listening or joins.
 *
 * This class owns the socket machinery: the local TCP listener, the NSD
 * registration, and the NSD discovery that links a till into another till's
 * relay. It also keeps the relay log in the app database (PRAGMA synchronous=FULL,
 * one transaction per append), the device relay key in the Android Keystore and
 * the roster in shared preferences.
 */
public final class LocalRelay {

    public static final String SERVICE = "_zaldatec-pos._tcp";
    public static final int DEFAULT_PORT = 47800;
    public static final String KEY_ALIAS = "zaldatec-relay-device";
    /**
     * An accepted socket is closed at once when 32 peers are already registered, so the 33rd
     * concurrent client is refused without any event.
     */
    private static final int MAX_CLIENTS = 32;
    /**
     * Cap in chars on one inbound line: 4 * 1024 * 1024 = 4,194,304; a longer line ends that
     * connection.
     */
    private static final int MAX_LINE = 4 * 1024 * 1024;

    private final Context app;
    private final SharedPreferences prefs;
    private final SQLiteDatabase db;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Accepted connections keyed by their c<n> id; the joined link is held in hubLink instead and
     * never appears here.
     */
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private volatile Peer hubLink;   // set only while this till is joined as a link
    private volatile boolean joined; // true between join() and stop()
    private volatile JSONObject joinConfig; // host/port or storeId to link into
    private long backoff = 1000;     // reconnect delay, doubled per attempt up to 30s

    private ServerSocket server;
    private NsdManager.RegistrationListener registration;
    private NsdManager.DiscoveryListener discovery;
    /**
     * Counter behind the c<n> ids, only incremented under the instance lock so two accepts never
     * share an id.
     */
    private int nextConn;
    /**
     * Read once into a local by emit, so a detach racing with delivery cannot cause a null call.
     */
    private volatile Host host;

    /** Receiver of the relay's events. */
    public interface Host {
        /** Deliver one inbound event (the bridge envelope object). */
        void emit(JSONObject ev);
    }

    /**
     * Process-wide singleton; the Context passed to later get calls is ignored.
     */
    private static LocalRelay instance;

    private LocalRelay(Context app) {
        this.app = app.getApplicationContext();
        this.prefs = this.app.getSharedPreferences("zaldatec-relay", Context.MODE_PRIVATE);
        // The relay log lives in the shared app database.
        this.db = this.app.openOrCreateDatabase("zaldatec-pos.db", Context.MODE_PRIVATE, null);
        // Write-ahead logging lets logLoad reads proceed alongside appends on the shared database.
        this.db.enableWriteAheadLogging();
        this.db.execSQL("PRAGMA synchronous=FULL");
        // lseq is the primary key, so a second append with the same lseq fails instead of
        // overwriting.
        this.db.execSQL("CREATE TABLE IF NOT EXISTS relay_log(lseq INTEGER PRIMARY KEY,body TEXT NOT NULL)");
        // The CHECK(id=1) constraint keeps relay_meta to a single row, which every write replaces
        // in place.
        this.db.execSQL("CREATE TABLE IF NOT EXISTS relay_meta(id INTEGER PRIMARY KEY CHECK(id=1),epoch TEXT NOT NULL,lseq INTEGER NOT NULL)");
    }

    public static synchronized LocalRelay get(Context app) {
        if (instance == null) instance = new LocalRelay(app);
        return instance;
    }

    /** The bridge attaches here to receive relay events. */
    public void attach(Host h) { host = h; }
    /**
     * Only clears the receiver if it is still the one detaching, so a stale bridge cannot unhook a
     * newer one.
     */
    public void detach(Host h) { if (host == h) host = null; }

    private void emit(JSONObject ev) {
        Host h = host;
        if (h != null) h.emit(ev);
    }

    private void emit(String type, String conn, String line) {
        try {
            JSONObject ev = new JSONObject().put("type", type);
            if (conn != null) ev.put("conn", conn);
            if (line != null) ev.put("line", line);
            emit(ev);
        } catch (JSONException ignored) {} // built from constants + a caller string
    }

    /**
     * Adds ok=true into the caller's object itself and serialises it; null gives a bare
     * {"ok":true}.
     */
    private static String ok(JSONObject res) {
        try {
            JSONObject r = res != null ? res : new JSONObject();
            return r.put("ok", true).toString();
        } catch (JSONException e) {
            return "{\"ok\":true}"; // caller keys are distinct from "ok": cannot throw
        }
    }

    /**
     * A null message falls back to the code, so the error field is always present.
     */
    private static String refusal(String code, String message) {
        try {
            return new JSONObject()
                .put("ok", false)
                .put("code", code)
                .put("error", message != null ? message : code)
                .toString();
        } catch (JSONException e) {
            return "{\"ok\":false,\"code\":\"RELAY_INTERNAL\"}"; // literal, cannot throw
        }
    }

    /** The whole relay face: the socket operations plus the log/key/roster rows. */
    public String call(String op, String argsJson) {
        try {
            // Null or empty arguments become an empty object, so ops without arguments need no
            // JSON.
            JSONObject a = (argsJson == null || argsJson.isEmpty()) ? new JSONObject() : new JSONObject(argsJson);
            // A null op maps to the empty string and falls through to the unsupported refusal.
            switch (op == null ? "" : op) {
                case "start": return start(a);
                // A missing conn defaults to the joined link; a missing line throws JSONException
                // and is reported as RELAY_REQUEST_INVALID.
                case "send": return send(a.optString("conn", "hub"), a.getString("line"));
                case "join": return join(a);
                case "drop": {
                    // Removing first means the read loop's cleanup finds nothing in the map and
                    // emits no close event for a dropped peer.
                    Peer p = peers.remove(a.optString("conn"));
                    if (p != null) p.close();
                    return ok(null);
                }
                case "stop": stop(); return ok(null);
                case "status": {
                    ServerSocket ss = server;
                    return ok(new JSONObject()
                        .put("listening", ss != null && !ss.isClosed())
                        .put("clients", peers.size())
                        .put("joined", joined)
                        .put("connected", hubLink != null));
                }
                case "publicKey": return ok(new JSONObject()
                    .put("publicKey", Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded())));
                case "sign": return ok(new JSONObject().put("signature", sign(a.getString("text"))));
                case "config": {
                    String rosterJson = prefs.getString("roster", null);
                    return ok(rosterJson == null ? new JSONObject() : new JSONObject().put("roster", new JSONObject(rosterJson)));
                }
                case "configure":
                    // commit writes synchronously, so the roster is on disk before ok is returned.
                    prefs.edit().putString("roster", a.getJSONObject("roster").toString()).commit();
                    return ok(null);
                case "logAppend": return logAppend(a.getJSONObject("entry"), a.getJSONObject("meta"));
                case "logReset": {
                    JSONObject m = a.getJSONObject("meta");
                    // Clearing the log and resetting meta share one transaction, so a failure
                    // leaves both as they were.
                    db.beginTransaction();
                    try {
                        db.execSQL("DELETE FROM relay_log");
                        db.execSQL("INSERT OR REPLACE INTO relay_meta(id,epoch,lseq) VALUES(1,?,?)",
                            new Object[]{m.getString("epoch"), m.getLong("lseq")});
                        db.setTransactionSuccessful();
                    } finally { db.endTransaction(); }
                    return ok(null);
                }
                case "logPrune":
                    // Deletes every entry with lseq below minLseq (minLseq itself is kept) and
                    // leaves the meta row unchanged.
                    db.execSQL("DELETE FROM relay_log WHERE lseq<?", new Object[]{a.getLong("minLseq")});
                    return ok(null);
                case "logLoad": return logLoad();
                default: return refusal("RELAY_UNSUPPORTED", "unknown relay operation " + op);
            }
        } catch (JSONException e) {
            // Missing or mistyped arguments end up here, e.g. sign without text.
            return refusal("RELAY_REQUEST_INVALID", e.getMessage());
        } catch (Exception e) {
            // Any other failure, such as a bind error or a duplicate lseq, is reported by message
            // or exception class name.
            return refusal("RELAY_INTERNAL", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    // --------------------------------------------------------------------- key

    /** The device relay key, created once in the Keystore and never exported. */
    private KeyPair keyPair() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore needs load(null) before any lookup.
        ks.load(null);
        // An existing key is reused, so the public key stays the same across calls and restarts.
        if (ks.containsAlias(KEY_ALIAS)) {
            KeyStore.PrivateKeyEntry e = (KeyStore.PrivateKeyEntry) ks.getEntry(KEY_ALIAS, null);
            return new KeyPair(e.getCertificate().getPublicKey(), e.getPrivateKey());
        }
        // The key is made with sign purpose and SHA-256 only, matching the SHA256withECDSA signer
        // below.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        kpg.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build());
        return kpg.generateKeyPair();
    }

    /** Raw ECDSA r||s, base64. */
    private String sign(String text) throws GeneralSecurityException, IOException {
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(keyPair().getPrivate());
        sig.update(text.getBytes(StandardCharsets.UTF_8));
        // The provider returns a DER signature; it is converted to the fixed 64-byte r||s form
        // before encoding.
        return Base64.getEncoder().encodeToString(rawSignature(sig.sign()));
    }

    /** DER SEQUENCE {INTEGER r, INTEGER s} → fixed 64 bytes (big-endian r||s). */
    static byte[] rawSignature(byte[] der) {
        // Skips the SEQUENCE tag and its short-form length byte to reach the first INTEGER.
        int i = 2;
        if ((der[1] & 0x80) != 0) i += der[1] & 0x7f; // long-form length (none for P-256)
        byte[] out = new byte[64];
        for (int p = 0; p < 2; p++) {
            if (der[i] != 0x02) throw new IllegalArgumentException("bad DER signature");
            // Each integer is tag 0x02, one length byte, then that many big-endian bytes.
            int len = der[i + 1];
            i += 2;
            // Example: a 33-byte r (sign pad 0x00 first) gives skip 1, take 32; a 31-byte s gives
            // skip 0, take 31, copied one byte in so the half keeps a leading zero.
            int skip = Math.max(0, len - 32); // strip any leading zero / DER sign pad
            int take = Math.min(32, len);
            System.arraycopy(der, i + skip, out, p * 32 + (32 - take), take);
            i += len;
        }
        return out;
    }

    // ----------------------------------------------------------- listen / send

    private synchronized String start(JSONObject a) throws IOException, JSONException {
        // Tears down any previous listener or join before binding, so only one server socket
        // exists.
        stop();
        final int port = a.optInt("port", DEFAULT_PORT);
        final ServerSocket ss = new ServerSocket();
        try {
            ss.setReuseAddress(true);
            // A bind failure closes the unbound socket and propagates to call, which reports
            // RELAY_INTERNAL.
            ss.bind(new InetSocketAddress(port));
        } catch (IOException | RuntimeException e) {
            ss.close();
            throw e;
        }
        server = ss;
        pool.execute(new Runnable() {
            @Override public void run() {
                while (!ss.isClosed()) {
                    try {
                        Socket sock = ss.accept();
                        if (peers.size() >= MAX_CLIENTS) { sock.close(); continue; }
                        final String id;
                        // Ids go c1, c2, c3, and so never collide with the reserved hub name.
                        synchronized (LocalRelay.this) { id = "c" + (++nextConn); }
                        final Peer peer = new Peer(id, sock);
                        peers.put(id, peer);
                        emit("open", id, null);
                        // Each peer gets its own pooled reader thread, so a slow client does not
                        // stall accepts.
                        pool.execute(new Runnable() { public void run() { read(peer, true); } });
                    } catch (IOException e) {
                        // A failed accept on an open socket is ignored and the loop keeps
                        // accepting; once stop closes the socket the loop ends.
                        if (ss.isClosed()) return;
                    }
                }
            }
        });
        // NSD is advertisement only; a platform without it still listens on the port.
        try {
            // The store attribute lets a joining till filter discovered relays by storeId.
            NsdServiceInfo si = new NsdServiceInfo();
            si.setServiceName(a.optString("name", "zaldatec-relay"));
            si.setServiceType(SERVICE);
            si.setPort(port);
            si.setAttribute("store", a.optString("storeId", "main"));
            registration = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo i) {}
                @Override public void onRegistrationFailed(NsdServiceInfo i, int code) {}
                @Override public void onServiceUnregistered(NsdServiceInfo i) {}
                @Override public void onUnregistrationFailed(NsdServiceInfo i, int code) {}
            };
            // Registration callbacks are no-ops, so a failed advertisement is silent while the
            // listener stays up.
            nsd().registerService(si, NsdManager.PROTOCOL_DNS_SD, registration);
        } catch (Exception ignored) { registration = null; }
        return ok(new JSONObject().put("port", port));
    }

    /** Line-framed read loop: each line is emitted verbatim as one frame. */
    private void read(Peer p, boolean accepted) {
        // The reader is closed on exit, which also closes the socket's input.
        try (BufferedReader r = new BufferedReader(
            new InputStreamReader(p.socket.getInputStream(), StandardCharsets.UTF_8), 1 << 16)) {
            StringBuilder line = new StringBuilder();
            // Reads char by char so the length cap applies before the whole line is buffered.
            for (int c; (c = r.read()) != -1;) {
                if (c == '\n') {
                    // Lines from the joined link carry no conn field; accepted peers are tagged
                    // with their id.
                    emit("line", accepted ? p.id : null, line.toString());
                    line.setLength(0);
                } else {
                    // Raising IOException here reuses the normal close path below for an over-long
                    // line.
                    if (line.length() >= MAX_LINE) throw new IOException("line too long");
                    line.append((char) c);
                }
            }
        } catch (IOException ignored) {
            // a socket dying mid-read is a close, never an exception upward
        } finally {
            p.close();
            if (accepted) {
                // Only emits close if the peer was still registered; after stop or drop it is
                // already gone, so no duplicate event.
                if (peers.remove(p.id) != null) emit("close", p.id, null);
            } else clientLost(p);
        }
    }

    /** Send a frame by connection id: "hub" is the link this till joined as. */
    private String send(String conn, String line) throws IOException {
        // An embedded newline would split into two frames on the receiver, so it is refused.
        if (line.indexOf('\n') >= 0) return refusal("RELAY_REQUEST_INVALID", "a frame is one line");
        Peer p = "hub".equals(conn) ? hubLink : peers.get(conn);
        if (p == null) return refusal("RELAY_UNREACHABLE", "no such connection");
        // A failed write closes the socket, which ends that peer's read loop and triggers its
        // close or reconnect handling.
        try { p.write(line); }
        catch (IOException e) { p.close(); return refusal("RELAY_UNREACHABLE", e.getMessage()); }
        return ok(null);
    }

    // ------------------------------------------------------------- link / NSD

    /** Link this till into another till's relay, by host or by NSD discovery. */
    private synchronized String join(JSONObject a) {
        // Ends any listener and earlier join first; stop clears joined, so it is set again
        // afterwards.
        stop();
        joined = true;
        joinConfig = a;
        backoff = 1000;
        // The first attempt runs at once on the timer thread; later ones follow retry's delay.
        connectSoon(0);
        return ok(null);
    }

    private void connectSoon(long delay) {
        timer.schedule(new Runnable() { public void run() { connect(); } }, delay, TimeUnit.MILLISECONDS);
    }

    private void connect() {
        JSONObject a = joinConfig;
        // Skips when stopped or already linked, so a late timer tick after stop or connect does
        // nothing.
        if (!joined || a == null || hubLink != null) return;
        String host = a.optString("host", "");
        // A host given as JSON null reads back as the text "null" and, like an empty host, sends
        // the join to discovery.
        if (!"null".equals(host) && !host.isEmpty()) open(host, a.optInt("port", DEFAULT_PORT));
        else discover(a.optString("storeId", "main"));
    }

    private void open(final String host, final int port) {
        pool.execute(new Runnable() {
            @Override public void run() {
                try {
                    Socket s = new Socket();
                    try {
                        s.connect(new InetSocketAddress(host, port), 5000);
                    } catch (IOException e) {
                        s.close();
                        throw e;
                    }
                    Peer p = new Peer("hub", s);
                    synchronized (LocalRelay.this) {
                        // Checked under the lock so a stop or a second connect racing with this
                        // one cannot install a second link; the loser is closed.
                        if (!joined || hubLink != null) { p.close(); return; }
                        hubLink = p;
                        backoff = 1000;
                    }
                    emit("connected", null, null);
                    read(p, false); // returns when the link dies; clientLost reconnects
                } catch (IOException e) {
                    retry(); // link refused / unreachable: retry with backoff
                }
            }
        });
    }

    private synchronized void clientLost(Peer p) {
        // Ignores a link that is no longer current, e.g. one stop already cleared, so no
        // disconnected event or retry follows.
        if (hubLink != p) return;
        hubLink = null;
        emit("disconnected", null, null);
        retry();
    }

    private synchronized void retry() {
        if (!joined) return;
        long delay = backoff;
        // Delays go 1s, 2s, 4s, 8s, 16s, then 30s since 32s is capped; a successful connect or a
        // new join resets it to 1s.
        backoff = Math.min(backoff * 2, 30000);
        connectSoon(delay);
    }

    private synchronized void discover(final String storeId) {
        // Only one discovery runs at a time; a repeat call while browsing is a no-op.
        if (discovery != null) return;
        discovery = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String t) {}
            @Override public void onDiscoveryStopped(String t) {}
            @Override public void onStopDiscoveryFailed(String t, int code) {}
            @Override public void onServiceLost(NsdServiceInfo i) {}
            @Override public void onStartDiscoveryFailed(String t, int code) {
                // Clearing the listener lets the retry start a fresh discovery.
                synchronized (LocalRelay.this) { discovery = null; }
                retry();
            }
            @Override public void onServiceFound(final NsdServiceInfo info) {
                // Kept so the delayed re-resolve can check this discovery is still the active one.
                final NsdManager.DiscoveryListener browsing = this;
                nsd().resolveService(info, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo i, int code) {
                        // The platform resolves one service at a time: ask again while this discovery runs.
                        if (code != NsdManager.FAILURE_ALREADY_ACTIVE) return;
                        // Only an already-active failure is retried, after one second; other
                        // resolve failures drop that service.
                        timer.schedule(new Runnable() { public void run() {
                            synchronized (LocalRelay.this) { if (discovery != browsing) return; }
                            browsing.onServiceFound(info);
                        } }, 1000, TimeUnit.MILLISECONDS);
                    }
                    @Override public void onServiceResolved(NsdServiceInfo i) {
                        byte[] attr = i.getAttributes() != null ? i.getAttributes().get("store") : null;
                        // A service with no store attribute is accepted; one with a different
                        // store is skipped and browsing continues.
                        if (attr != null && !storeId.equals(new String(attr, StandardCharsets.UTF_8))) return;
                        stopDiscovery(); // first matching relay found: stop browsing
                        try {
                            emit(new JSONObject().put("type", "found")
                                .put("host", i.getHost().getHostAddress()).put("port", i.getPort()));
                        } catch (JSONException ignored) {}
                        open(i.getHost().getHostAddress(), i.getPort());
                    }
                });
            }
        };
        // If discovery cannot start, the listener is cleared and the attempt is rescheduled with
        // backoff.
        try { nsd().discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, discovery); }
        catch (Exception e) { discovery = null; retry(); }
    }

    private synchronized void stopDiscovery() {
        if (discovery == null) return;
        // Stop failures are swallowed so teardown always clears the listener.
        try { nsd().stopServiceDiscovery(discovery); } catch (Exception ignored) {}
        discovery = null;
    }

    private NsdManager nsd() {
        return (NsdManager) app.getSystemService(Context.NSD_SERVICE);
    }

    /** Close everything: listener, NSD, peers. Never touches the log/key/roster. */
    public synchronized void stop() {
        // Clearing joined first makes pending timer ticks, retries and in-flight opens give up.
        joined = false;
        joinConfig = null;
        stopDiscovery();
        if (registration != null) {
            try { nsd().unregisterService(registration); } catch (Exception ignored) {}
            registration = null;
        }
        if (server != null) {
            try { server.close(); } catch (IOException ignored) {}
            server = null;
        }
        for (Peer p : peers.values()) p.close();
        // Peers are cleared after closing, so their read loops find no entry and emit no close
        // events.
        peers.clear();
        // The link is detached before closing so clientLost sees it as stale and does not
        // reconnect.
        Peer link = hubLink;
        hubLink = null;
        if (link != null) link.close();
    }

    // ------------------------------------------------------------- relay log

    private String logLoad() throws JSONException {
        JSONObject out = null;
        // Meta is read first; without a meta row the log is reported empty even if entry rows
        // exist.
        Cursor m = db.rawQuery("SELECT epoch,lseq FROM relay_meta WHERE id=1", null);
        try {
            if (m.moveToFirst()) out = new JSONObject().put("epoch", m.getString(0)).put("lseq", m.getLong(1));
        } finally { m.close(); }
        if (out == null) return refusal("RELAY_LOG_EMPTY", "no relay log yet");
        JSONArray log = new JSONArray();
        // Entries come back in lseq order, each parsed from its stored JSON text.
        Cursor c = db.rawQuery("SELECT body FROM relay_log ORDER BY lseq", null);
        try {
            while (c.moveToNext()) log.put(new JSONObject(c.getString(0)));
        } finally { c.close(); }
        return ok(out.put("log", log));
    }

    private String logAppend(JSONObject entry, JSONObject meta) throws JSONException {
        db.beginTransaction();
        try {
            // A duplicate lseq fails this plain INSERT, the transaction rolls back and meta is
            // left unchanged.
            db.execSQL("INSERT INTO relay_log(lseq,body) VALUES(?,?)",
                new Object[]{entry.getLong("lseq"), entry.toString()});
            // Entry and meta commit together, so the stored lseq never runs ahead of the log rows.
            db.execSQL("INSERT OR REPLACE INTO relay_meta(id,epoch,lseq) VALUES(1,?,?)",
                new Object[]{meta.getString("epoch"), meta.getLong("lseq")});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return ok(null);
    }

    private final class Peer {
        final String id;
        final Socket socket;
        final BufferedWriter out;

        Peer(String id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            // No-delay sends each short frame at once; keep-alive lets the OS notice a dead peer
            // on an idle link.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            this.out = new BufferedWriter(
                new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        /**
         * Synchronized so concurrent sends to one connection cannot interleave their lines.
         */
        synchronized void write(String line) throws IOException {
            out.write(line);
            out.write('\n');
            out.flush();
        }

        /**
         * Closing the socket unblocks the read loop, which then runs the peer's close or lost
         * handling.
         */
        void close() {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }
}
