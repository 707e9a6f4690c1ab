/*
 * Runs PaymentTerminalAdapter against a FakeTerminal that shares the app's database with the
 * Journal that records each attempt. The adapter's start, consult, cancel and recover are each
 * called with the journal and the terminal. The tests then check the state the adapter returns and
 * the state and code kept in the journal.
 */
package my.zaldatec.pos;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import my.zaldatec.pos.hardware.FakeTerminal;
import my.zaldatec.pos.hardware.PaymentTerminalAdapter;
import my.zaldatec.pos.hardware.PaymentTerminalAdapter.Journal;

import org.junit.Before;
import org.junit.Test;

public class PaymentTerminalTest extends AppTest {
    private Journal journal;
    private FakeTerminal terminal;

    /**
     * Runs after AppTest opens the device, since it needs device.activity to open the database.
     */
    @Before public void terminal() {
        SQLiteDatabase db = device.activity.openOrCreateDatabase("zaldatec-pos.db", Context.MODE_PRIVATE, null);
        journal = new Journal(db);
        terminal = new FakeTerminal(db);
    }

    /**
     * Starts an attempt in euros and returns only its state.
     */
    private String start(String id, String kind, long amount) throws Exception {
        return PaymentTerminalAdapter.start(journal, terminal, id, kind, amount, "EUR").getString("state");
    }

    @Test public void startsOnceConsultsAndCancels() throws Exception {
        assertEquals("awaiting_customer", start("a1", "payment", 1250));
        // A second start with the same id does not reach the terminal again, so starts stays 1.
        assertEquals("awaiting_customer", start("a1", "payment", 1250));
        assertEquals(1, terminal.starts);
        terminal.act("a1", "succeeded");
        assertEquals("succeeded", PaymentTerminalAdapter.consult(journal, terminal, "a1").getString("state"));

        start("a2", "payment", 300);
        assertEquals("cancel_requested", PaymentTerminalAdapter.cancel(journal, terminal, "a2").getString("state"));
        assertEquals("cancelled", PaymentTerminalAdapter.consult(journal, terminal, "a2").getString("state"));
    }

    @Test public void aLostAnswerIsUnknownUntilTheTerminalTells() throws Exception {
        // The scripted timeout makes the start's answer unknown. With the script cleared, consult
        // asks the terminal and gets the real result.
        terminal.script("timeout");
        assertEquals("outcome_unknown", start("t1", "payment", 990));
        terminal.script("");
        assertEquals("succeeded", PaymentTerminalAdapter.consult(journal, terminal, "t1").getString("state"));
    }

    @Test public void anAmountMismatchIsParkedAsUnknown() throws Exception {
        // The terminal already holds m1 for 999. A start for 500 is parked as outcome_unknown with
        // PROOF_MISMATCH.
        terminal.start("m1", "payment", 999, "EUR");
        assertEquals("outcome_unknown", start("m1", "payment", 500));
        assertEquals("PROOF_MISMATCH", journal.get("m1").getString("code"));
    }

    @Test public void recoveryMarksUnansweredAttemptsAndUnavailableRefuses() throws Exception {
        assertEquals("processing", start("r1", "refund", 700));
        start("r2", "payment", 100);
        // recover returns 2 here. Only the refund left processing becomes outcome_unknown with
        // PROCESS_RESTARTED, while r2 keeps awaiting_customer.
        assertEquals(2, PaymentTerminalAdapter.recover(journal, terminal));
        assertEquals("outcome_unknown", journal.get("r1").getString("state"));
        assertEquals("PROCESS_RESTARTED", journal.get("r1").getString("code"));
        assertEquals("awaiting_customer", journal.get("r2").getString("state"));

        PaymentTerminalAdapter.Unavailable none = new PaymentTerminalAdapter.Unavailable("ingenico");
        // A terminal with no SDK fails at once and records HARDWARE_SDK_MISSING.
        assertEquals("failed", PaymentTerminalAdapter.start(journal, none, "u1", "payment", 100, "EUR").getString("state"));
        assertEquals("HARDWARE_SDK_MISSING", journal.get("u1").getString("code"));
    }
}
