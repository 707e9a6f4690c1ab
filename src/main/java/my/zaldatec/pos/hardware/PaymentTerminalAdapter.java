/*
 * Records payment-terminal attempts in SQLite and drives them through a vendor adapter, merging
 * replies so that acceptance is never invented. The static start, consult, cancel and recover
 * helpers write to the Journal first, then call the adapter, then fold its Answer back through
 * Journal.apply and next. A TerminalTimeout or TerminalRefusal is handled by each helper instead.
 * Journal.move changes a row only if it still holds the expected state, so a path that lost a race
 * gets null and changes nothing. Unavailable refuses every call with SDK_MISSING, so starting with
 * it leaves each new attempt failed.
 */
package my.zaldatec.pos.hardware;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socle TPE partagé et journal d'intention terminal.
 *
 * Tant qu'un SDK constructeur n'est pas intégré, l'adaptateur refuse explicitement ;
 * la journalisation couvre les états d'incertitude sans jamais fabriquer d'acceptation.
 */
public abstract class PaymentTerminalAdapter {
    /**
     * Refusal code carried in TerminalRefusal.code when no vendor SDK is present; start stores it
     * as the attempt's code when moving created to failed.
     */
    public static final String SDK_MISSING = "HARDWARE_SDK_MISSING";

    /**
     * Vendor identifier: written to the terminal column by start and compared by recover to select
     * only this adapter's attempts.
     */
    public abstract String id();

    /**
     * status is a journal state name or "not_found"; apply compares amount with the journaled
     * amount before any state change.
     */
    public final static class Answer {
        public final String status;
        public final String providerRef;
        public final long amount;

        public Answer(String status, String ref, long amount) {
            this.status = status;
            this.providerRef = ref;
            this.amount = amount;
        }
    }

    /**
     * Turned into outcome_unknown by start; consult and cancel leave the journaled state as it is.
     */
    public final static class TerminalTimeout extends Exception {
        public TerminalTimeout(String message) {
            super(message);
        }
    }

    /**
     * code is journaled as the failure code when start receives the refusal.
     */
    public final static class TerminalRefusal extends Exception {
        public final String code;

        public TerminalRefusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * attempt is the journal id, so a later status or cancel call can refer to the same payment.
     */
    public abstract Answer start(String attempt, String kind, long amount, String currency)
            throws TerminalTimeout, TerminalRefusal;

    public abstract Answer status(String attempt) throws TerminalTimeout, TerminalRefusal;

    public abstract boolean cancel(String attempt) throws TerminalTimeout, TerminalRefusal;

    /**
     * Adaptateur sans SDK : aucun paiement inventé ni démarré.
     */
    public final static class Unavailable extends PaymentTerminalAdapter {
        private final String vendor;

        public Unavailable(String vendor) {
            this.vendor = vendor;
        }

        @Override
        public String id() {
            return vendor;
        }

        /**
         * Built anew for each call, so every refusal carries its own stack trace.
         */
        private TerminalRefusal refusal() {
            return new TerminalRefusal(SDK_MISSING, "Terminal " + vendor
                    + " non pris en charge dans cette version : SDK constructeur non intégré, "
                    + "aucune donnée envoyée");
        }

        @Override
        public Answer start(String attempt, String kind, long amount, String currency)
                throws TerminalRefusal {
            throw refusal();
        }

        @Override
        public Answer status(String attempt) throws TerminalRefusal {
            throw refusal();
        }

        @Override
        public boolean cancel(String attempt) throws TerminalRefusal {
            throw refusal();
        }
    }

    /**
     * OPEN lists the states consult still queries the terminal for; the SQL list in Journal.open
     * repeats it and must stay equal.
     */
    static final String[] TERMINAL = {"succeeded", "failed", "cancelled", "expired"};
    static final String[] OPEN = {"created", "awaiting_customer", "processing",
            "cancel_requested", "outcome_unknown"};
    /**
     * Only the four forward states are ranked; outcome_unknown and terminal states have no rank,
     * so next never advances out of them by rank.
     */
    static final Map<String, Integer> RANK = new HashMap<>();

    static {
        RANK.put("created", 0);
        RANK.put("awaiting_customer", 1);
        RANK.put("processing", 2);
        RANK.put("cancel_requested", 3);
    }

    /**
     * Linear scan; a null state returns false.
     */
    static boolean in(String[] values, String state) {
        for (String value : values) {
            if (value.equals(state)) {
                return true;
            }
        }
        return false;
    }

    /** Convergence monotone : un état terminal ne régresse jamais, sauf vers un succès tardif. */
    static String next(String current, String incoming) {
        // "not_found" fails only created or outcome_unknown attempts; any other state, including
        // processing, is kept.
        if ("not_found".equals(incoming)) {
            return "created".equals(current) || "outcome_unknown".equals(current)
                    ? "failed"
                    : current;
        }
        if (incoming.equals(current)) {
            return current;
        }
        // A terminal state changes only to succeeded, e.g. failed plus succeeded gives succeeded,
        // failed plus cancelled stays failed.
        if (in(TERMINAL, current)) {
            return "succeeded".equals(incoming) ? "succeeded" : current;
        }
        if (in(TERMINAL, incoming)) {
            return incoming;
        }
        // These two are left only by a terminal reply, handled above.
        if ("cancel_requested".equals(current) || "outcome_unknown".equals(current)) {
            return current;
        }
        // Forward only: processing (2) plus awaiting_customer (1) stays processing; an unranked
        // incoming state keeps current.
        Integer incomingRank = RANK.get(incoming);
        Integer currentRank = RANK.get(current);
        return incomingRank != null && currentRank != null && incomingRank > currentRank
                ? incoming
                : current;
    }

    /**
     * Two tables: one row per attempt holding its current state, and an append-only event log
     * ordered by sequence.
     */
    public final static class Journal {
        private final SQLiteDatabase db;

        public Journal(Context context) {
            this(context.openOrCreateDatabase("zaldatec-pos.db", Context.MODE_PRIVATE, null));
        }

        public Journal(SQLiteDatabase database) {
            this.db = database;
            // FULL makes SQLite sync to disk at each commit, so a journaled intent survives a
            // crash before the terminal is contacted.
            database.execSQL("PRAGMA synchronous=FULL");
            database.execSQL("CREATE TABLE IF NOT EXISTS payment_terminal_attempts("
                    + "id TEXT PRIMARY KEY,kind TEXT NOT NULL,terminal TEXT NOT NULL,"
                    + "amount INTEGER NOT NULL,currency TEXT NOT NULL,state TEXT NOT NULL,"
                    + "provider_ref TEXT,code TEXT,exception TEXT,"
                    + "created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS payment_terminal_events("
                    + "sequence INTEGER PRIMARY KEY AUTOINCREMENT,attempt_id TEXT NOT NULL,"
                    + "source TEXT NOT NULL,state_before TEXT,state_after TEXT,code TEXT,"
                    + "created_at INTEGER NOT NULL)");
        }

        /**
         * Returns null for an unknown id; nullable columns become JSONObject.NULL, so every key is
         * always present.
         */
        public synchronized JSONObject get(String id) throws JSONException {
            try (Cursor cursor = db.rawQuery("SELECT id,kind,terminal,amount,currency,state,"
                    + "provider_ref,code,exception,created_at,updated_at "
                    + "FROM payment_terminal_attempts WHERE id=?", new String[] {id})) {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                return new JSONObject()
                        .put("id", cursor.getString(0))
                        .put("kind", cursor.getString(1))
                        .put("terminal", cursor.getString(2))
                        .put("amount", cursor.getLong(3))
                        .put("currency", cursor.getString(4))
                        .put("state", cursor.getString(5))
                        .put("providerRef", cursor.isNull(6) ? JSONObject.NULL : cursor.getString(6))
                        .put("code", cursor.isNull(7) ? JSONObject.NULL : cursor.getString(7))
                        .put("exception", cursor.isNull(8) ? JSONObject.NULL : cursor.getString(8))
                        .put("createdAt", cursor.getLong(9))
                        .put("updatedAt", cursor.getLong(10));
            }
        }

        /**
         * Holds no lock or transaction of its own; callers run it inside theirs, and insertOrThrow
         * aborts them on failure.
         */
        private void event(String id, String source, String before, String after, String code) {
            ContentValues values = new ContentValues();
            values.put("attempt_id", id);
            values.put("source", source);
            values.put("state_before", before);
            values.put("state_after", after);
            values.put("code", code);
            values.put("created_at", System.currentTimeMillis());
            db.insertOrThrow("payment_terminal_events", null, values);
        }

        /**
         * Compare-and-set: the row changes only if it still holds from. Returns to on success,
         * else null with nothing logged. Null code, providerRef or exception keep the stored
         * column values.
         */
        synchronized String move(String id, String from, String to, String code,
                String providerRef, String exception) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("state", to);
                values.put("updated_at", System.currentTimeMillis());
                if (code != null) {
                    values.put("code", code);
                }
                if (providerRef != null) {
                    values.put("provider_ref", providerRef);
                }
                if (exception != null) {
                    values.put("exception", exception);
                }
                int changed = db.update("payment_terminal_attempts", values,
                        "id=? AND state=?", new String[] {id, from});
                if (changed == 1) {
                    event(id, "move", from, to, code);
                }
                // Committed even when no row matched; the transaction then holds no change.
                db.setTransactionSuccessful();
                return changed == 1 ? to : null;
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Returns false for an existing id without touching it. The check and the insert run under
         * the same monitor.
         */
        public synchronized boolean create(String id, String kind, String vendor, long amount,
                String currency) {
            try (Cursor existing = db.rawQuery("SELECT 1 FROM payment_terminal_attempts WHERE id=?",
                    new String[] {id})) {
                if (existing.moveToFirst()) {
                    return false;
                }
            }
            db.beginTransaction();
            try {
                long now = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("kind", kind);
                values.put("terminal", vendor);
                values.put("amount", amount);
                values.put("currency", currency);
                values.put("state", "created");
                values.put("created_at", now);
                values.put("updated_at", now);
                db.insertOrThrow("payment_terminal_attempts", null, values);
                event(id, "create", null, "created", null);
                db.setTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Ids are read in creation order, then each is loaded in full through get.
         */
        public synchronized JSONArray open() throws JSONException {
            JSONArray rows = new JSONArray();
            try (Cursor cursor = db.rawQuery("SELECT id FROM payment_terminal_attempts "
                    + "WHERE state IN ('created','awaiting_customer','processing',"
                    + "'cancel_requested','outcome_unknown') ORDER BY created_at", null)) {
                while (cursor.moveToNext()) {
                    rows.put(get(cursor.getString(0)));
                }
            }
            return rows;
        }

        /**
         * The attempt must exist. A reply whose amount differs, e.g. 990 against 1000, sends an
         * open attempt to outcome_unknown with PROOF_MISMATCH and leaves a terminal one unchanged.
         */
        synchronized JSONObject apply(String id, Answer answer, String source)
                throws JSONException {
            JSONObject current = get(id);
            String state = current.getString("state");
            if (!"not_found".equals(answer.status) && answer.amount != current.getLong("amount")) {
                if (in(OPEN, state)) {
                    move(id, state, "outcome_unknown", "PROOF_MISMATCH",
                            answer.providerRef, "PROOF_MISMATCH");
                }
                return get(id);
            }
            String incoming = next(state, answer.status);
            // LATE_SUCCESS marks failed, cancelled or expired turning succeeded;
            // SUCCEEDED_AFTER_CANCEL_REQUEST marks success after cancel_requested.
            String exception = "succeeded".equals(incoming) && in(TERMINAL, state)
                    && !"succeeded".equals(state)
                    ? "LATE_SUCCESS"
                    : "succeeded".equals(incoming) && "cancel_requested".equals(state)
                            ? "SUCCEEDED_AFTER_CANCEL_REQUEST"
                            : null;
            // The state read at entry is the expected value, so a concurrent change makes move
            // return null and this reply is dropped.
            if (!incoming.equals(state)) {
                move(id, state, incoming, "not_found".equals(answer.status)
                        ? "PROVIDER_NO_TRANSACTION"
                        : null, answer.providerRef, exception);
            } else {
                // An unchanged state is still logged, with the caller's source and code "ignored".
                event(id, source, state, state, "ignored");
            }
            return get(id);
        }
    }

    /**
     * A repeated id never starts the terminal again; it becomes a status query through consult.
     */
    public static JSONObject start(Journal journal, PaymentTerminalAdapter adapter, String id,
            String kind, long amount, String currency) throws JSONException {
        if (!journal.create(id, kind, adapter.id(), amount, currency)) {
            return consult(journal, adapter, id);
        }
        try {
            return journal.apply(id, adapter.start(id, kind, amount, currency), "start");
        } catch (TerminalTimeout timeout) {
            // Both moves expect created, which still holds because apply was never reached.
            journal.move(id, "created", "outcome_unknown", "TERMINAL_TIMEOUT", null, null);
            return journal.get(id);
        } catch (TerminalRefusal refusal) {
            journal.move(id, "created", "failed", refusal.code, null, null);
            return journal.get(id);
        }
    }

    /**
     * Unknown ids give null, and terminal states return without contacting the terminal. Errors
     * from status keep the journaled state.
     */
    public static JSONObject consult(Journal journal, PaymentTerminalAdapter adapter, String id)
            throws JSONException {
        JSONObject current = journal.get(id);
        if (current == null || !in(OPEN, current.getString("state"))) {
            return current;
        }
        try {
            return journal.apply(id, adapter.status(id), "consult");
        } catch (TerminalTimeout | TerminalRefusal exception) {
            return journal.get(id);
        }
    }

    /**
     * Only created, awaiting_customer and processing can be cancelled; other states come back
     * unchanged.
     */
    public static JSONObject cancel(Journal journal, PaymentTerminalAdapter adapter, String id)
            throws JSONException {
        JSONObject current = journal.get(id);
        if (current == null) {
            return null;
        }
        String state = current.getString("state");
        if (!"created".equals(state) && !"awaiting_customer".equals(state)
                && !"processing".equals(state)) {
            return current;
        }
        // The cancel request is journaled before the terminal is contacted. The outcome comes from
        // later status queries, not from the return value of cancel. An attempt that left its state
        // in the meantime is returned as it now stands, and the terminal is not contacted.
        if (journal.move(id, state, "cancel_requested", null, null, null) == null) {
            return journal.get(id);
        }
        try {
            // The boolean result is discarded.
            adapter.cancel(id);
        } catch (TerminalTimeout | TerminalRefusal exception) {
            // Délai ou refus : l'état reste cancel_requested.
        }
        return journal.get(id);
    }

    /**
     * Counts every open attempt of this adapter, whether or not it moved. After a status query,
     * one still in created or processing, unchanged, goes to outcome_unknown with
     * PROCESS_RESTARTED; awaiting_customer and cancel_requested are left as they are.
     */
    public static int recover(Journal journal, PaymentTerminalAdapter adapter) throws JSONException {
        JSONArray open = journal.open();
        int eligible = 0;
        for (int offset = 0; offset < open.length(); offset++) {
            JSONObject attempt = open.getJSONObject(offset);
            if (!adapter.id().equals(attempt.getString("terminal"))) {
                continue;
            }
            String before = attempt.getString("state");
            JSONObject fresh = consult(journal, adapter, attempt.getString("id"));
            if (fresh != null && ("created".equals(fresh.getString("state"))
                    || "processing".equals(fresh.getString("state")))
                    && before.equals(fresh.getString("state"))) {
                journal.move(attempt.getString("id"), before, "outcome_unknown",
                        "PROCESS_RESTARTED", null, null);
            }
            eligible++;
        }
        return eligible;
    }
}
