/*
 * Keeps printer profiles and hardware requests (printing a ticket, opening the cash drawer) in a
 * local SQLite database, and moves each request through a state machine in which every change is
 * logged. submit validates a request, returns the stored job when the requestId repeats, and
 * otherwise inserts a queued job together with its first event. transition moves a job to a new
 * state only if its current state is in an allowed set; it appends an event and keeps
 * print_attempts in step with the attempt counter. resolve applies operator decisions, and
 * recoverAfterRestart turns jobs left in sending into outcome_unknown and purges old settled rows.
 * Every public instance method is synchronized, and writes that touch several tables run in one
 * transaction.
 */
package my.zaldatec.pos.hardware;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Bridge de demandes matérielles v1 : file persistante, copie des documents,
 * machine d'états journalisée, idempotence par requestId/payloadHash, décisions opérateur.
 *
 * Une demande n'est « confirmée imprimée » que dans l'état confirmed_by_device.
 * Une nouvelle tentative après outcome_unknown n'est possible qu'après choix
 * explicite (réimprimer comme copie / annuler / marquer fait).
 */
public final class HardwareStore {

    /**
     * Bridge protocol version: submit refuses any request whose version differs, and eventOf
     * stamps it on every event.
     */
    public static final int VERSION = 1;

    /**
     * State names are stored verbatim in print_jobs.state and hardware_events.state, so changing a
     * value orphans existing rows.
     */
    public static final String QUEUED = "queued";
    public static final String WAITING = "waiting_permission";
    public static final String SENDING = "sending";
    /**
     * Bytes were handed to the device without a confirmation; resolve allows mark_done or
     * reprint_copy from here, and recoverAfterRestart purges it after the retention period even
     * without a decision.
     */
    public static final String SENT = "sent_unconfirmed";
    /**
     * The only state for which jobRow reports physicalPrintConfirmed as true.
     */
    public static final String CONFIRMED = "confirmed_by_device";
    public static final String FAILED = "failed_before_send";
    /**
     * The only state, besides waiting_permission, from which a retry decision re-queues the job.
     */
    public static final String UNKNOWN = "outcome_unknown";
    public static final String CANCELLED = "cancelled";

    public static final List<String> STATES = Collections.unmodifiableList(Arrays.asList(
            QUEUED, WAITING, SENDING, SENT, CONFIRMED, FAILED, UNKNOWN, CANCELLED));

    /**
     * Operations accepted by submit; only print.submit gets the ticket content and size checks.
     */
    public static final List<String> OPERATIONS = Collections.unmodifiableList(
            Arrays.asList("print.submit", "drawer.open"));

    /**
     * Decisions accepted by resolve; any other value is refused with HARDWARE_DECISION_INVALID.
     */
    public static final List<String> DECISIONS = Collections.unmodifiableList(
            Arrays.asList("reprint_copy", "cancel", "mark_done", "retry"));

    /**
     * Transport types accepted by normalizeConfig; the legacy printer import and sync also use
     * this list to ignore unconfigured settings.
     */
    public static final List<String> TRANSPORTS = Collections.unmodifiableList(
            Arrays.asList("tcp", "usb", "bluetooth", "system", "kozen", "epson", "star"));

    /**
     * 3 × 1024 × 1024 = 3145728, compared with the length of the payload's JSON text in
     * characters, not in UTF-8 bytes.
     */
    private static final int PAYLOAD_LIMIT = 3145728;

    /** Rétention des jobs terminaux/résolus : 30 jours (un job encore « à décider »
     *  n'est jamais purgé). */
    static final long RETENTION_MS = 30L * 24 * 3600 * 1000;
    /** Taille de page de lecture des payloads (octets). */
    private static final int CHUNK = 1_000_000;

    /**
     * Single handle opened by the constructor and shared by every method; the synchronized methods
     * serialise access through it.
     */
    private final SQLiteDatabase db;

    /**
     * Opens the database and creates the tables and index if they are missing, so constructing the
     * store again on an existing file changes nothing.
     */
    public HardwareStore(Context context) {
        db = context.openOrCreateDatabase("zaldatec-pos.db", Context.MODE_PRIVATE, null);
        db.enableWriteAheadLogging();
        // With WAL enabled, FULL makes each committed transaction reach storage before the call
        // returns, so a logged state change survives a crash.
        db.execSQL("PRAGMA synchronous=FULL");
        db.execSQL("CREATE TABLE IF NOT EXISTS hardware_profiles(id TEXT PRIMARY KEY,name TEXT NOT NULL,transport TEXT NOT NULL,config TEXT NOT NULL,version INTEGER NOT NULL,imported_from TEXT,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL)");
        // request_id is the idempotence key; queue_order gives a single order across all profiles;
        // last_sequence points to the job's latest hardware_events row.
        db.execSQL("CREATE TABLE IF NOT EXISTS print_jobs(request_id TEXT PRIMARY KEY,queue_order INTEGER NOT NULL,operation TEXT NOT NULL,profile_id TEXT NOT NULL,profile_version INTEGER,device_id TEXT,source TEXT,destination TEXT,document TEXT,payload TEXT,payload_hash TEXT NOT NULL,native_hash TEXT NOT NULL,copies INTEGER NOT NULL DEFAULT 1,copy_of TEXT,copy_index INTEGER NOT NULL DEFAULT 0,state TEXT NOT NULL,attempts INTEGER NOT NULL DEFAULT 0,last_sequence INTEGER NOT NULL DEFAULT 0,error_code TEXT,error_message TEXT,bytes_sent INTEGER NOT NULL DEFAULT 0,device_result TEXT,decision TEXT,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL)");
        // Matches nextQueued's filter on profile_id and state and its ordering by queue_order.
        db.execSQL("CREATE INDEX IF NOT EXISTS print_jobs_queue ON print_jobs(profile_id,state,queue_order)");
        // One row per attempt number; transition inserts it when attempts is incremented and
        // closes it when the job leaves sending.
        db.execSQL("CREATE TABLE IF NOT EXISTS print_attempts(id INTEGER PRIMARY KEY AUTOINCREMENT,request_id TEXT NOT NULL,attempt INTEGER NOT NULL,profile_version INTEGER,state TEXT NOT NULL,bytes_sent INTEGER NOT NULL DEFAULT 0,error_code TEXT,error_message TEXT,started_at INTEGER NOT NULL,finished_at INTEGER)");
        // AUTOINCREMENT never reuses a sequence, so event order stays increasing even after purged
        // rows are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS hardware_events(sequence INTEGER PRIMARY KEY AUTOINCREMENT,request_id TEXT,attempt INTEGER NOT NULL DEFAULT 0,state TEXT NOT NULL,error_code TEXT,error_message TEXT,created_at INTEGER NOT NULL)");
    }

    /**
     * Checked exception carrying a machine-readable code, such as HARDWARE_REQUEST_CONFLICT, next
     * to the user-facing message.
     */
    public static final class Refusal extends Exception {
        public final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    // --------------------------------------------------------------------------
    // Profils matériels
    // --------------------------------------------------------------------------

    private static JSONObject profileRow(Cursor c) throws JSONException {
        // Column indexes follow the SELECT lists in profile and profiles; the stored config text
        // is parsed back into an object, and created_at is not exposed.
        return new JSONObject()
                .put("id", c.getString(0))
                .put("name", c.getString(1))
                .put("transport", c.getString(2))
                .put("config", new JSONObject(c.getString(3)))
                .put("version", c.getLong(4))
                .put("importedFrom", c.isNull(5) ? JSONObject.NULL : c.getString(5))
                .put("updatedAt", c.getLong(6));
    }

    /**
     * Returns null when no profile has this id.
     */
    public synchronized JSONObject profile(String id) throws JSONException {
        try (Cursor c = db.rawQuery("SELECT id,name,transport,config,version,imported_from,updated_at FROM hardware_profiles WHERE id=?", new String[]{id})) {
            return c.moveToFirst() ? profileRow(c) : null;
        }
    }

    public synchronized JSONArray profiles() throws JSONException {
        JSONArray result = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT id,name,transport,config,version,imported_from,updated_at FROM hardware_profiles ORDER BY id", null)) {
            while (c.moveToNext()) result.put(profileRow(c));
        }
        return result;
    }

    /**
     * A missing widthDots reads as 384 and passes the check. The result is a copy rebuilt from the
     * JSON text, so later edits by the caller don't reach the saved value.
     */
    static JSONObject normalizeConfig(JSONObject config) throws Refusal, JSONException {
        String type = config.optString("type", "");
        if (!TRANSPORTS.contains(type)) {
            throw new Refusal("HARDWARE_REQUEST_INVALID", "Transport imprimante inconnu : " + type);
        }
        int width = config.optInt("widthDots", 384);
        if (width != 384 && width != 576) {
            throw new Refusal("HARDWARE_REQUEST_INVALID", "Largeur imprimante attendue : 384 ou 576 points");
        }
        return new JSONObject(config.toString()); // copie profonde
    }

    /** Crée ou met à jour un profil versionné. Même id+config+nom : no-op idempotent. */
    public synchronized JSONObject saveProfile(String id, String name, JSONObject config,
                                               String importedFrom) throws Refusal, JSONException {
        // Ids are 1 to 80 characters from letters, digits and . _ : -; a null id is refused before
        // the config is examined.
        if (id == null || !id.matches("[A-Za-z0-9._:-]{1,80}")) {
            throw new Refusal("HARDWARE_REQUEST_INVALID", "Identifiant de profil invalide");
        }
        JSONObject normalized = normalizeConfig(config);
        JSONObject existing = profile(id);
        long now = System.currentTimeMillis();
        // Configs are compared by their JSON text, and a null name means "keep the current name".
        // So an unchanged config saved with a null name returns the existing row without bumping
        // the version. importedFrom is not part of the comparison.
        if (existing != null && existing.getJSONObject("config").toString().equals(normalized.toString())
                && existing.getString("name").equals(name == null ? existing.getString("name") : name)) {
            return existing;
        }
        ContentValues values = new ContentValues();
        values.put("id", id);
        // On first creation a missing name falls back to the id; on update a missing name keeps
        // the stored one.
        values.put("name", name == null ? (existing == null ? id : existing.getString("name")) : name);
        values.put("transport", normalized.getString("type"));
        values.put("config", normalized.toString());
        // Version starts at 1 and grows by one on each real change; jobs record it so an attempt
        // can be tied to the config it used.
        values.put("version", existing == null ? 1 : existing.getLong("version") + 1);
        if (importedFrom != null) values.put("imported_from", importedFrom);
        else values.putNull("imported_from");
        values.put("created_at", now);
        values.put("updated_at", now);
        if (existing == null) db.insertOrThrow("hardware_profiles", null, values);
        else {
            // Keeps the original creation time on update; only updated_at moves.
            values.remove("created_at");
            db.update("hardware_profiles", values, "id=?", new String[]{id});
        }
        // Re-reads the row so the caller gets the stored form, including the new version.
        return profile(id);
    }

    /**
     * Migration unique du réglage historique printer : le profil « default » naît
     * de l'imprimante configurée, le drapeau profilesImported la fige.
     */
    public synchronized void importLegacyPrinter(SharedPreferences settings, SharedPreferences prefs) {
        // Runs once: the flag is set even when no profile is created, for example with the default
        // "{}" whose empty type is not a transport. If the settings text is not valid JSON the
        // exception skips the flag, so the import is tried again on the next call.
        try {
            String raw = settings.getString("printer", "{}");
            JSONObject config = new JSONObject(raw);
            JSONObject existing = profile("default");
            boolean imported = prefs.getBoolean("profilesImported", false);
            if (!imported && existing == null && TRANSPORTS.contains(config.optString("type", ""))) {
                saveProfile("default", "Imprimante", config, "settings.printer");
            }
            // commit() writes the flag synchronously, before the method returns.
            if (!imported) prefs.edit().putBoolean("profilesImported", true).commit();
        } catch (Exception ignored) {
        }
    }

    /** Répercute le réglage printer sur le profil « default » tant que celui-ci provient de ce réglage. */
    public synchronized void syncLegacyPrinter(JSONObject config) {
        // Overwrites "default" only when it was created from settings.printer (or doesn't exist),
        // so a profile saved from another source is left alone. Refusals such as a bad width are
        // swallowed and leave the profile unchanged.
        try {
            JSONObject existing = profile("default");
            if (!TRANSPORTS.contains(config.optString("type", ""))) return;
            if (existing == null || "settings.printer".equals(existing.optString("importedFrom"))) {
                saveProfile("default", existing == null ? "Imprimante" : existing.getString("name"),
                        config, "settings.printer");
            }
        } catch (Exception ignored) {
        }
    }

    // --------------------------------------------------------------------------
    // Normalisation, hash, sérialisation d'une demande
    // --------------------------------------------------------------------------

    static String sha256(String value) {
        // Returns "sha256:" followed by 64 lowercase hex digits, 71 characters in all. The checked
        // exception from getInstance is rethrown unchecked.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("sha256:");
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Turns a stored column back into a JSON value: SQL NULL becomes JSONObject.NULL, JSON text
     * becomes the parsed object, array or scalar, and text that fails to parse is returned as it
     * is.
     */
    private static Object json(String text) {
        if (text == null) return JSONObject.NULL;
        try {
            return new JSONTokener(text).nextValue();
        } catch (Exception ignored) {
            return text;
        }
    }

    /**
     * Leaves out payload and native_hash so job listings and events never carry the document body;
     * jobRow reads by position, so this list and its indexes must change together.
     */
    private static final String JOB_COLUMNS = "request_id,operation,profile_id,profile_version,device_id,source,destination,document,payload_hash,copies,copy_of,copy_index,state,attempts,last_sequence,error_code,error_message,bytes_sent,device_result,decision,created_at,updated_at";

    /**
     * The error object exists only when error_code is set; a missing message reads as an empty
     * string.
     */
    private static JSONObject jobRow(Cursor c) throws JSONException {
        String state = c.getString(12);
        JSONObject error = c.isNull(15) ? null : new JSONObject()
                .put("code", c.getString(15))
                .put("message", c.isNull(16) ? "" : c.getString(16));
        return new JSONObject()
                .put("requestId", c.getString(0))
                .put("operation", c.getString(1))
                .put("profileId", c.getString(2))
                .put("profileVersion", c.isNull(3) ? JSONObject.NULL : c.getLong(3))
                .put("deviceId", c.isNull(4) ? JSONObject.NULL : c.getString(4))
                .put("source", json(c.getString(5)))
                .put("destination", c.isNull(6) ? JSONObject.NULL : c.getString(6))
                .put("document", json(c.getString(7)))
                .put("payloadHash", c.getString(8))
                .put("copies", c.getInt(9))
                .put("copyOf", c.isNull(10) ? JSONObject.NULL : c.getString(10))
                .put("copyIndex", c.getInt(11))
                .put("state", state)
                .put("attempts", c.getInt(13))
                .put("sequence", c.getLong(14))
                .put("error", error == null ? JSONObject.NULL : error)
                .put("bytesSent", c.getLong(17))
                .put("deviceResult", json(c.getString(18)))
                .put("decision", json(c.getString(19)))
                .put("createdAt", c.getLong(20))
                .put("updatedAt", c.getLong(21))
                .put("physicalPrintConfirmed", CONFIRMED.equals(state));
    }

    /**
     * Returns null when no job has this requestId.
     */
    public synchronized JSONObject job(String requestId) throws JSONException {
        try (Cursor c = db.rawQuery("SELECT " + JOB_COLUMNS + " FROM print_jobs WHERE request_id=?", new String[]{requestId})) {
            return c.moveToFirst() ? jobRow(c) : null;
        }
    }

    /** Demandes sans décision en attente d'envoi ou de décision, dans l'ordre de la file. */
    public synchronized JSONArray pending() throws JSONException {
        // Any job with a recorded decision drops out, even in outcome_unknown; sent_unconfirmed,
        // confirmed_by_device and cancelled are never listed.
        JSONArray result = new JSONArray();
        try (Cursor c = db.rawQuery(
                "SELECT " + JOB_COLUMNS + " FROM print_jobs WHERE decision IS NULL AND state IN " +
                        "(?,?,?,?,?) ORDER BY queue_order",
                new String[]{QUEUED, WAITING, SENDING, FAILED, UNKNOWN})) {
            while (c.moveToNext()) result.put(jobRow(c));
        }
        return result;
    }

    public synchronized JSONArray jobsInState(String state) throws JSONException {
        JSONArray result = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT " + JOB_COLUMNS + " FROM print_jobs WHERE state=? ORDER BY queue_order", new String[]{state})) {
            while (c.moveToNext()) result.put(jobRow(c));
        }
        return result;
    }

    /** Profils ayant au moins une demande queued. */
    public synchronized List<String> profilesWithQueued() {
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT DISTINCT profile_id FROM print_jobs WHERE state=?",
                new String[]{QUEUED})) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    /**
     * Oldest queued job for one profile by queue_order, or null; this is the lookup the composite
     * index serves.
     */
    public synchronized JSONObject nextQueued(String profileId) throws JSONException {
        try (Cursor c = db.rawQuery(
                "SELECT " + JOB_COLUMNS + " FROM print_jobs WHERE profile_id=? AND state=? ORDER BY queue_order LIMIT 1",
                new String[]{profileId, QUEUED})) {
            return c.moveToFirst() ? jobRow(c) : null;
        }
    }

    /** Payload interne (jamais dans une liste d'état ni un journal), lu par pages. */
    public synchronized JSONObject payload(String requestId) throws Exception {
        // Measures the payload in bytes by casting it to BLOB; no row or a NULL payload yields an
        // empty object.
        long length;
        try (Cursor c = db.rawQuery("SELECT length(CAST(payload AS BLOB)) FROM print_jobs WHERE request_id=? AND payload IS NOT NULL", new String[]{requestId})) {
            if (!c.moveToFirst()) return new JSONObject();
            length = c.getLong(0);
        }
        // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split across
        // two pages is still decoded correctly.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) length);
        // substr on a BLOB is 1-based and counts bytes: a 2,500,000-byte payload is read from
        // offsets 1, 1,000,001 and 2,000,001, and the last page returns 500,000 bytes.
        for (long offset = 0; offset < length; offset += CHUNK) {
            try (Cursor c = db.rawQuery("SELECT substr(CAST(payload AS BLOB),?,?) FROM print_jobs WHERE request_id=?",
                    new String[]{String.valueOf(offset + 1), String.valueOf(CHUNK), requestId})) {
                // An empty page or a vanished row ends the loop early, and the bytes read so far
                // are decoded.
                if (!c.moveToFirst()) break;
                byte[] bytes = c.getBlob(0);
                if (bytes == null || bytes.length == 0) break;
                out.write(bytes, 0, bytes.length);
            }
        }
        return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    // --------------------------------------------------------------------------
    // Journal append-only
    // --------------------------------------------------------------------------

    private long event(String requestId, int attempt, String state, String code, String message, long now) {
        ContentValues values = new ContentValues();
        values.put("request_id", requestId);
        values.put("attempt", attempt);
        values.put("state", state);
        values.put("error_code", code);
        values.put("error_message", message);
        values.put("created_at", now);
        return db.insertOrThrow("hardware_events", null, values);
    }

    /** Événement v1 d'un job, sans device_result ni payload. */
    public static JSONObject eventOf(JSONObject job) throws JSONException {
        return new JSONObject()
                .put("version", VERSION)
                .put("requestId", job.getString("requestId"))
                .put("sequence", job.getLong("sequence"))
                .put("attempt", job.getInt("attempts"))
                .put("state", job.getString("state"))
                .put("error", job.get("error"))
                .put("profileId", job.getString("profileId"))
                .put("operation", job.getString("operation"))
                .put("copyOf", job.get("copyOf"))
                .put("physicalPrintConfirmed", job.getBoolean("physicalPrintConfirmed"));
    }

    // --------------------------------------------------------------------------
    // Intent d'impression
    // --------------------------------------------------------------------------

    public synchronized JSONObject submit(JSONObject request, String sourceDeviceId) throws Refusal, JSONException {
        if (request.optInt("version", 0) != VERSION) {
            throw new Refusal("HARDWARE_VERSION_UNSUPPORTED",
                    "Version du pont matériel non prise en charge : " + request.opt("version"));
        }
        // Allows ~ besides the profile id characters, and up to 160 characters, so generated copy
        // ids such as "r1~copy2" also pass.
        String requestId = request.optString("requestId", "");
        if (!requestId.matches("[A-Za-z0-9._:~-]{1,160}")) {
            throw new Refusal("HARDWARE_REQUEST_INVALID", "requestId invalide");
        }
        String operation = request.optString("operation", "");
        if (!OPERATIONS.contains(operation)) {
            throw new Refusal("HARDWARE_REQUEST_INVALID", "Opération matérielle inconnue : " + operation);
        }
        // Falls back to the "default" profile, the one created by the legacy printer import.
        String profileId = request.optString("profileId", "default");
        JSONObject payload = request.optJSONObject("payload");
        if (payload == null) payload = new JSONObject();
        String payloadText = payload.toString();
        if (payloadText.length() > PAYLOAD_LIMIT) {
            throw new Refusal("HARDWARE_PAYLOAD_TOO_LARGE", "Document matériel trop grand");
        }
        // A print request needs either ticket text, as derived by EscPosTransport.text, or HTML.
        // The text is capped at 100,000 characters, the HTML at 2,000,000 and the CSS at 200,000.
        if ("print.submit".equals(operation)) {
            String ticket = EscPosTransport.text(payload);
            String html = payload.optString("html", "");
            if (ticket.isEmpty() && html.isEmpty()) {
                throw new Refusal("HARDWARE_REQUEST_INVALID", "Ticket vide");
            }
            if (ticket.length() > 100_000 || html.length() > 2_000_000
                    || payload.optString("css", "").length() > 200_000) {
                throw new Refusal("HARDWARE_PAYLOAD_TOO_LARGE", "Ticket trop long");
            }
        }
        // nativeHash always covers the operation plus a newline plus the payload JSON; a
        // caller-supplied payloadHash replaces it only as the idempotence key, and both are
        // stored.
        String nativeHash = sha256(operation + "\n" + payloadText);
        String payloadHash = request.optString("payloadHash", "");
        if (payloadHash.isEmpty()) payloadHash = nativeHash;
        if (payloadHash.length() > 200) {
            throw new Refusal("HARDWARE_REQUEST_INVALID", "payloadHash invalide");
        }
        // Accepted range is 1 to 5; the value is stored on the job.
        int copies = request.optInt("copies", 1);
        if (copies < 1 || copies > 5) {
            throw new Refusal("HARDWARE_REQUEST_INVALID", "Nombre d’exemplaires attendu : 1 à 5");
        }
        // Replaying a requestId with the same payloadHash, operation and profileId returns the
        // stored job with duplicate=true and creates no new row; any difference among those three
        // is a conflict. copies is not compared.
        JSONObject existing = job(requestId);
        if (existing != null) {
            if (!existing.getString("payloadHash").equals(payloadHash)
                    || !existing.getString("operation").equals(operation)
                    || !existing.getString("profileId").equals(profileId)) {
                throw new Refusal("HARDWARE_REQUEST_CONFLICT",
                        "Demande " + requestId + " déjà enregistrée avec un autre contenu : refusée");
            }
            return new JSONObject().put("ok", true).put("registered", true).put("duplicate", true)
                    .put("requestId", requestId).put("state", existing.getString("state")).put("job", existing);
        }
        // The profile must exist on this device; its current version is stamped on the new job.
        JSONObject profile = profile(profileId);
        if (profile == null) {
            throw new Refusal("HARDWARE_PROFILE_UNKNOWN",
                    "Aucun profil matériel « " + profileId + " » sur cet appareil : configurer l’imprimante dans Réglages");
        }
        long now = System.currentTimeMillis();
        // A deviceId in the request takes precedence over the id of the calling device.
        String deviceId = request.optString("deviceId", sourceDeviceId);
        insertJob(requestId, operation, profileId, profile.getLong("version"), deviceId,
                request.opt("source"), request.optString("destination", null),
                request.opt("document"), payloadText, payloadHash, nativeHash,
                copies, null, 0, now);
        // Re-reads the job so the response shows its stored state, queued, and its first sequence.
        JSONObject created = job(requestId);
        return new JSONObject().put("ok", true).put("registered", true).put("duplicate", false)
                .put("requestId", requestId).put("state", created.getString("state")).put("job", created);
    }

    /**
     * Inserts a queued job and its first event atomically. When called from resolve's transaction
     * this becomes a nested transaction that commits with the outer one.
     */
    private void insertJob(String requestId, String operation, String profileId, long profileVersion,
                           String deviceId, Object source, String destination, Object document,
                           String payloadText, String payloadHash, String nativeHash, int copies,
                           String copyOf, int copyIndex, long now) {
        db.beginTransaction();
        try {
            long order;
            // Computing MAX+1 inside the transaction gives the new job the next position; an empty
            // table yields 1.
            try (Cursor c = db.rawQuery("SELECT COALESCE(MAX(queue_order),0)+1 FROM print_jobs", null)) {
                c.moveToFirst();
                order = c.getLong(0);
            }
            // The first event has attempt 0 and state queued; its sequence becomes the job's
            // last_sequence.
            long sequence = event(requestId, 0, QUEUED, null, null, now);
            ContentValues values = new ContentValues();
            values.put("request_id", requestId);
            values.put("queue_order", order);
            values.put("operation", operation);
            values.put("profile_id", profileId);
            values.put("profile_version", profileVersion);
            values.put("device_id", deviceId);
            // A missing value or JSONObject.NULL is stored as SQL NULL, anything else as its JSON
            // text, which jobRow parses back through json().
            values.put("source", source == null || source == JSONObject.NULL ? null : source.toString());
            values.put("destination", destination);
            values.put("document", document == null || document == JSONObject.NULL ? null : document.toString());
            values.put("payload", payloadText);
            values.put("payload_hash", payloadHash);
            values.put("native_hash", nativeHash);
            values.put("copies", copies);
            values.put("copy_of", copyOf);
            values.put("copy_index", copyIndex);
            values.put("state", QUEUED);
            values.put("last_sequence", sequence);
            values.put("created_at", now);
            values.put("updated_at", now);
            db.insertOrThrow("print_jobs", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Transition conditionnelle : renvoie le job mis à jour, ou null si son état
     *  n'est pas (ou plus, au moment de l'écriture) dans l'ensemble attendu. */
    public synchronized JSONObject transition(String requestId, Collection<String> allowed,
                                              String newState, boolean incrementAttempt, String code,
                                              String message, long bytesSent, Object deviceResult,
                                              Object decision) throws JSONException {
        JSONObject job = job(requestId);
        // A state outside the allowed set returns null without writing, which lets callers use
        // null as "transition not possible".
        if (job == null || !allowed.contains(job.getString("state"))) return null;
        long now = System.currentTimeMillis();
        // Example: queued to sending with incrementAttempt moves attempts from 0 to 1 and clears
        // the error columns, because code is null.
        int attempt = job.getInt("attempts") + (incrementAttempt ? 1 : 0);
        db.beginTransaction();
        try {
            long sequence = event(requestId, attempt, newState, code, message, now);
            ContentValues values = new ContentValues();
            values.put("state", newState);
            values.put("attempts", attempt);
            values.put("last_sequence", sequence);
            values.put("updated_at", now);
            // The error columns are overwritten when a new attempt starts or a code is given;
            // otherwise the previous error is kept.
            if (incrementAttempt || code != null) {
                values.put("error_code", code);
                values.put("error_message", message);
            }
            if (bytesSent >= 0) values.put("bytes_sent", bytesSent);
            if (deviceResult != null) values.put("device_result", deviceResult.toString());
            if (decision != null) values.put("decision", decision.toString());
            if (incrementAttempt) {
                // A new attempt records the profile's current version; if the profile is gone the
                // column keeps its old value and the attempt row gets NULL.
                JSONObject profile = profile(job.getString("profileId"));
                if (profile != null) values.put("profile_version", profile.getLong("version"));
            }
            // The WHERE on the state read earlier is the compare-and-set: returning before
            // setTransactionSuccessful rolls back the event inserted above.
            if (db.update("print_jobs", values, "request_id=? AND state=?",
                    new String[]{requestId, job.getString("state")}) != 1) {
                return null; // condition perdue entre lecture et écriture : rien n'a été engagé
            }
            if (incrementAttempt) {
                ContentValues attemptValues = new ContentValues();
                attemptValues.put("request_id", requestId);
                attemptValues.put("attempt", attempt);
                attemptValues.put("profile_version", values.getAsLong("profile_version"));
                attemptValues.put("state", newState);
                attemptValues.put("started_at", now);
                // An attempt that does not enter sending, such as a failure before any bytes, is
                // closed at once with its end time and error.
                if (!SENDING.equals(newState)) {
                    attemptValues.put("finished_at", now);
                    attemptValues.put("error_code", code);
                    attemptValues.put("error_message", message);
                }
                db.insertOrThrow("print_attempts", null, attemptValues);
            } else {
                // Tentative en cours d'envoi : sa ligne reçoit l'état de sortie.
                String previous = job.getString("state");
                if (SENDING.equals(previous)) {
                    ContentValues attemptValues = new ContentValues();
                    attemptValues.put("state", newState);
                    attemptValues.put("finished_at", now);
                    attemptValues.put("error_code", code);
                    attemptValues.put("error_message", message);
                    if (bytesSent >= 0) attemptValues.put("bytes_sent", bytesSent);
                    // The row updated is the one whose number equals the current attempts count,
                    // which is the row inserted when the job entered sending.
                    db.update("print_attempts", attemptValues, "request_id=? AND attempt=?",
                            new String[]{requestId, String.valueOf(attempt)});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Returns the job as stored after the commit.
        return job(requestId);
    }

    /**
     * Lists attempt rows in attempt order, without error messages.
     */
    public synchronized JSONArray attempts(String requestId) throws JSONException {
        JSONArray result = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT attempt,state,bytes_sent,error_code,started_at,finished_at,profile_version FROM print_attempts WHERE request_id=? ORDER BY attempt", new String[]{requestId})) {
            while (c.moveToNext()) {
                result.put(new JSONObject()
                        .put("attempt", c.getInt(0))
                        .put("state", c.getString(1))
                        .put("bytesSent", c.getLong(2))
                        .put("errorCode", c.isNull(3) ? JSONObject.NULL : c.getString(3))
                        .put("startedAt", c.getLong(4))
                        .put("finishedAt", c.isNull(5) ? JSONObject.NULL : c.getLong(5))
                        .put("profileVersion", c.isNull(6) ? JSONObject.NULL : c.getLong(6)));
            }
        }
        return result;
    }

    /** Historique d'une demande : chaque transition du journal append-only, dans
     *  l'ordre (queued d'origine inclus). */
    public synchronized JSONArray events(String requestId) throws JSONException {
        JSONArray result = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT sequence,attempt,state,error_code FROM hardware_events WHERE request_id=? ORDER BY sequence", new String[]{requestId})) {
            while (c.moveToNext()) {
                result.put(new JSONObject()
                        .put("sequence", c.getLong(0))
                        .put("attempt", c.getInt(1))
                        .put("state", c.getString(2))
                        .put("errorCode", c.isNull(3) ? JSONObject.NULL : c.getString(3)));
            }
        }
        return result;
    }

    /**
     * Récupération au démarrage : toute demande restée en envoi devient
     * outcome_unknown (jamais réémise automatiquement), les rétentions expirées sont
     * purgées sans effacer un état irrésolu. Retourne les jobs basculés.
     */
    public synchronized List<JSONObject> recoverAfterRestart() throws JSONException {
        List<JSONObject> recovered = new ArrayList<>();
        JSONArray stuck = jobsInState(SENDING);
        for (int i = 0; i < stuck.length(); i++) {
            JSONObject job = stuck.getJSONObject(i);
            JSONObject after = transition(job.getString("requestId"), Collections.singleton(SENDING),
                    UNKNOWN, false, "HARDWARE_PROCESS_RESTARTED",
                    "Application arrêtée pendant l’envoi : vérifier le papier avant toute réimpression",
                    -1, null, null);
            if (after != null) recovered.add(after);
        }
        // The cutoff is now minus 30 days (2,592,000,000 ms). Rows in sent, confirmed or
        // cancelled, or with any decision, are candidates; queued, waiting, sending, failed and
        // undecided unknown jobs are kept whatever their age.
        String candidates = "SELECT request_id FROM print_jobs WHERE updated_at<"
                + (System.currentTimeMillis() - RETENTION_MS)
                + " AND (state IN ('" + SENT + "','" + CONFIRMED + "','" + CANCELLED + "')"
                + " OR decision IS NOT NULL)";
        db.beginTransaction();
        try {
            // Attempts and events are deleted before the jobs because the subquery reads
            // print_jobs; deleting jobs first would leave their journal rows behind.
            db.execSQL("DELETE FROM print_attempts WHERE request_id IN (" + candidates + ")");
            db.execSQL("DELETE FROM hardware_events WHERE request_id IN (" + candidates + ")");
            db.execSQL("DELETE FROM print_jobs WHERE request_id IN (" + candidates + ")");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return recovered;
    }

    // --------------------------------------------------------------------------
    // Décisions opérateur
    // --------------------------------------------------------------------------

    public synchronized JSONObject resolve(JSONObject request) throws Refusal, Exception {
        String requestId = request.optString("requestId", "");
        String decision = request.optString("decision", "");
        JSONObject job = job(requestId);
        if (job == null) {
            throw new Refusal("HARDWARE_UNKNOWN_REQUEST", "Demande matérielle inconnue : " + requestId);
        }
        if (!DECISIONS.contains(decision)) {
            throw new Refusal("HARDWARE_DECISION_INVALID", "Décision inconnue : " + decision);
        }
        String state = job.getString("state");
        // JSONObject.NULL when no decision is stored, otherwise the parsed decision entry.
        Object current = job.get("decision");
        JSONObject entry = new JSONObject()
                .put("decision", decision)
                .put("reason", request.optString("reason", ""))
                .put("actor", request.opt("actor"))
                .put("at", System.currentTimeMillis());
        // Once a decision is stored, repeating the same one answers duplicate=true and a different
        // one is refused; reprint_copy skips this check, so copies can still be made from a
        // resolved job.
        if (current instanceof JSONObject && !"reprint_copy".equals(decision)) {
            if (!decision.equals(((JSONObject) current).optString("decision"))) {
                throw new Refusal("HARDWARE_ALREADY_RESOLVED", "Demande déjà résolue : "
                        + ((JSONObject) current).optString("decision"));
            }
            return new JSONObject().put("ok", true).put("duplicate", true).put("job", job);
        }
        JSONObject result = new JSONObject().put("ok", true).put("duplicate", false);
        switch (decision) {
            case "retry": {
                // Retry stores no decision, so it can be used again after a later failure; the
                // attempt count and the last error stay as they were.
                JSONObject retried = transition(requestId, Arrays.asList(FAILED, WAITING), QUEUED, false,
                        null, null, -1, null, null);
                if (retried == null) {
                    throw new Refusal("HARDWARE_DECISION_INVALID",
                            "Nouvelle tentative impossible depuis l’état " + state
                                    + " (seul un échec avant envoi se relance)");
                }
                return result.put("job", retried);
            }
            case "cancel": {
                // Cancel is allowed before sending or after an unknown outcome, never from
                // sending, sent_unconfirmed or confirmed_by_device; the entry is stored as the
                // decision.
                JSONObject cancelled = transition(requestId, Arrays.asList(QUEUED, WAITING, FAILED, UNKNOWN),
                        CANCELLED, false, null, null, -1, null, entry);
                if (cancelled == null) {
                    throw new Refusal("HARDWARE_DECISION_INVALID",
                            "Annulation impossible depuis l’état " + state);
                }
                return result.put("job", cancelled);
            }
            case "mark_done": {
                // mark_done leaves the state unchanged and only records the decision, which
                // removes an outcome_unknown job from pending().
                if (!UNKNOWN.equals(state) && !SENT.equals(state)) {
                    throw new Refusal("HARDWARE_DECISION_INVALID",
                            "« Marquer fait » seulement après un envoi (état " + state + ")");
                }
                return result.put("job", decide(requestId, entry));
            }
            default: { // reprint_copy : nouvelle demande liée à l'originale
                if (!UNKNOWN.equals(state) && !SENT.equals(state) && !CONFIRMED.equals(state)) {
                    throw new Refusal("HARDWARE_DECISION_INVALID",
                            "Réimpression comme copie impossible depuis l’état " + state);
                }
                // Rejeu idempotent : une copyRequestId déjà émise répond avec la copie
                // existante, et la décision portant déjà cette copie n'est pas réappliquée.
                String copyId = request.optString("copyRequestId", "");
                // A copyRequestId that already belongs to a copy of this job returns that copy
                // unchanged; if it belongs to any other job the request is refused.
                if (!copyId.isEmpty()) {
                    JSONObject existingCopy = job(copyId);
                    if (existingCopy != null) {
                        if (!requestId.equals(existingCopy.opt("copyOf"))) {
                            throw new Refusal("HARDWARE_REQUEST_CONFLICT",
                                    "copyRequestId déjà utilisé par une autre demande");
                        }
                        return result.put("duplicate", true).put("job", job).put("copy", existingCopy);
                    }
                }
                int existingCopies;
                try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM print_jobs WHERE copy_of=?", new String[]{requestId})) {
                    c.moveToFirst();
                    existingCopies = c.getInt(0);
                }
                // Example: request "r1" with two copies already stored gets copyIndex 3 and id
                // "r1~copy3"; truncating to 150 characters keeps the generated id within the
                // 160-character limit for most indexes.
                int copyIndex = existingCopies + 1;
                String newId = copyId.isEmpty()
                        ? (requestId.length() > 150 ? requestId.substring(0, 150) : requestId) + "~copy" + copyIndex
                        : copyId;
                if (!newId.matches("[A-Za-z0-9._:~-]{1,160}")) {
                    throw new Refusal("HARDWARE_REQUEST_INVALID", "copyRequestId invalide");
                }
                JSONObject fresh = request.optJSONObject("payload");
                // A payload in the decision replaces the stored one; otherwise the original
                // payload is read back page by page.
                String payloadText = (fresh == null ? payload(requestId) : fresh).toString();
                Object document = job.get("document");
                // The copy's document is a fresh object carrying copyIndex and copyOf, so the
                // original's stored document is not touched.
                JSONObject copyDocument = document instanceof JSONObject
                        ? new JSONObject(document.toString()) : new JSONObject();
                copyDocument.put("copyIndex", copyIndex).put("copyOf", requestId);
                JSONObject profile = profile(job.getString("profileId"));
                long now = System.currentTimeMillis();
                // The copy's hash covers the payload actually used, and it is stored as both
                // payloadHash and nativeHash.
                String hash = sha256(job.getString("operation") + "\n" + payloadText);
                db.beginTransaction();
                try {
                    // The copy is a new queued job with one copy, linked through copy_of; profile
                    // version 0 is stored if the profile has disappeared.
                    insertJob(newId, job.getString("operation"), job.getString("profileId"),
                            profile == null ? 0 : profile.getLong("version"),
                            job.isNull("deviceId") ? null : job.getString("deviceId"),
                            job.get("source"), job.isNull("destination") ? null : job.getString("destination"),
                            copyDocument, payloadText, hash, hash, 1, requestId, copyIndex, now);
                    // Only the first copy made from an undecided outcome_unknown job resolves the
                    // original, recording the copy id; copies of sent or confirmed jobs leave the
                    // original undecided.
                    if (UNKNOWN.equals(state) && job.isNull("decision")) {
                        decide(requestId, entry.put("copyRequestId", newId));
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return result.put("job", job(requestId)).put("copy", job(newId));
            }
        }
    }

    /**
     * Records a decision without changing state: it appends an event that repeats the current
     * state and attempt with the message "decision:" plus the decision name, then points
     * last_sequence at it. Called only from resolve, which holds the lock and may already have a
     * transaction open.
     */
    private JSONObject decide(String requestId, JSONObject entry) throws JSONException {
        JSONObject job = job(requestId);
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            long sequence = event(requestId, job.getInt("attempts"), job.getString("state"),
                    null, "decision:" + entry.optString("decision"), now);
            ContentValues values = new ContentValues();
            values.put("decision", entry.toString());
            values.put("last_sequence", sequence);
            values.put("updated_at", now);
            db.update("print_jobs", values, "request_id=?", new String[]{requestId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return job(requestId);
    }
}
