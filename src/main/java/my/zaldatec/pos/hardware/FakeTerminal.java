/*
 * Simulates a payment terminal whose transactions live in a SQLite ledger table keyed by
 * reference. Substrings in the script string switch on failures such as unreachable, decline, lost
 * response or status outage. start is idempotent per reference and returns the stored row on
 * repeats. Methods that touch the ledger are synchronized on the instance.
 */
package my.zaldatec.pos.hardware;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Scripted, SQLite-backed simulated payment terminal. */
public final class FakeTerminal extends PaymentTerminalAdapter {
  private final SQLiteDatabase db;
  /**
   * Checked by substring, so one script such as "decline status_down" can combine behaviours.
   * volatile makes a new script visible to other threads.
   */
  private volatile String script = "";
  /**
   * Counts every start call, including ones that throw or return an existing row.
   */
  public int starts = 0;

  public FakeTerminal(SQLiteDatabase db) { this.db = db; db.execSQL("CREATE TABLE IF NOT EXISTS fake_terminal_ledger(reference TEXT PRIMARY KEY,kind TEXT NOT NULL,amount INTEGER NOT NULL,status TEXT NOT NULL,provider_ref TEXT NOT NULL)"); }
  public String id() { return "fake"; }
  public FakeTerminal script(String script) { this.script = script == null ? "" : script; return this; }

  private Answer read(String reference) {
    try (Cursor cursor = db.rawQuery("SELECT status,provider_ref,amount FROM fake_terminal_ledger WHERE reference=?", new String[]{reference})) {
      return cursor.moveToFirst() ? new Answer(cursor.getString(0), cursor.getString(1), cursor.getLong(2)) : null;
    }
  }

  public synchronized Answer start(String reference, String kind, long amount, String currency) throws TerminalTimeout, TerminalRefusal {
    starts++;
    // An unreachable terminal fails before the ledger is touched, so no row is created.
    if (script.contains("unreachable")) throw new TerminalTimeout("terminal simulé injoignable");
    Answer existing = read(reference);
    if (existing != null) return existing;
    ContentValues row = new ContentValues();
    row.put("reference", reference); row.put("kind", kind); row.put("amount", amount);
    row.put("provider_ref", Long.toString(System.nanoTime() % 1000000L));
    // Precedence is decline (failed), then timeout (succeeded), then refund (processing), else
    // awaiting_customer. With "decline timeout" the row is failed, yet the timeout is still thrown
    // after the insert.
    row.put("status", script.contains("decline") ? "failed" : script.contains("timeout") ? "succeeded" : "refund".equals(kind) ? "processing" : "awaiting_customer");
    db.insertOrThrow("fake_terminal_ledger", null, row);
    // The row is already stored as succeeded, so a later status or repeated start reveals the
    // debit that the caller never heard about.
    if (script.contains("timeout")) throw new TerminalTimeout("terminal simulé : réponse perdue après le débit");
    return read(reference);
  }

  public synchronized Answer status(String reference) throws TerminalTimeout {
    if (script.contains("status_down")) throw new TerminalTimeout("consultation simulée indisponible");
    Answer answer = read(reference);
    // An unknown reference yields a not_found answer with a null provider ref and amount 0 instead
    // of null.
    return answer == null ? new Answer("not_found", null, 0) : answer;
  }

  public synchronized boolean cancel(String reference) {
    Answer answer = read(reference);
    // Only awaiting_customer or processing rows can be cancelled; finished or unknown references
    // return false.
    if (answer != null && ("awaiting_customer".equals(answer.status) || "processing".equals(answer.status))) { act(reference, "cancelled"); return true; }
    return false;
  }

  /**
   * Sets any status without checking transitions; an unknown reference updates no row.
   */
  public synchronized void act(String reference, String status) {
    ContentValues values = new ContentValues();
    values.put("status", status);
    db.update("fake_terminal_ledger", values, "reference=?", new String[]{reference});
  }

  public synchronized int ledgerSize() { try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM fake_terminal_ledger", null)) { c.moveToFirst(); return c.getInt(0); } }
}
