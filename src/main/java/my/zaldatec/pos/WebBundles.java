package my.zaldatec.pos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;

/**
 * Self-updating web bundle served from LOCAL files: the JAR is signed with
 * the same key as the APK, so trust is the installed certificate
 * fingerprint, and the web code runs from disk in the app's no-backup
 * storage. Works offline after the first download.
 *
 * Layout: <noBackupFilesDir>/web-bundles/<versionCode>/web/... + bundle.json.
 *
 * Safety invariants:
 *  - The JAR must carry the SAME native hash declared by the APK
 *    (assets/native.hash); a bundle for another native runtime is ignored.
 *  - versionCode is strictly increasing and always above the APK's own.
 *  - JAR sha256 verified against the manifest before extraction.
 *  - Every entry must be signed by a certificate whose SHA-256 equals one of
 *    this installed APK's signing certificates.
 *  - First activation of a new version runs 30 s on trial; only a health
 *    signal keeps it active — a dead bundle rolls back and is recorded as
 *    rejected.
 */
final class WebBundles {

  interface Host {
    void emit(JSONObject event);

    void reload();
  }

  private static final long TRIAL_MS = 30_000;
  /**
   * 60 MiB, which is 62,914,560 bytes.
   */
  private static final long MAX_BYTES = 60L * 1024 * 1024;

  private final Activity activity;
  private final Host host;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final String nativeHash;
  private final long apkCode;

  /**
   * Volatile so that readers outside the lock see the latest assignment.
   */
  private volatile File active; // bundle directory to serve from, or null
  private volatile boolean checking;

  WebBundles(Activity activity, Host host) {
    this.activity = activity;
    this.host = host;
    // Empty when the asset is missing, and check() then refuses to run.
    this.nativeHash = asset("native.hash");
    long code = 0;
    try {
      code =
          versionCode(
              activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
    } catch (Exception ignored) {
      // apkCode stays 0 when the package info is unavailable.
    }
    this.apkCode = code;
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences("zaldatec-web-bundle", Activity.MODE_PRIVATE);
  }

  private File root() {
    File dir = new File(activity.getNoBackupFilesDir(), "web-bundles");
    if (!dir.isDirectory()) dir.mkdirs();
    return dir;
  }

  private String asset(String name) {
    try (InputStream in = activity.getAssets().open(name)) {
      return new String(readAll(in, 4096), StandardCharsets.UTF_8).trim();
    } catch (Exception e) {
      return "";
    }
  }

  private static long versionCode(PackageInfo pi) {
    return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
  }

  private void emit(String state, String key, Object value) {
    try {
      JSONObject o = new JSONObject().put("state", state);
      if (key != null) o.put(key, value);
      host.emit(o);
    } catch (Exception ignored) {
      // Best-effort UI event; losing it must not interrupt a bundle state change.
    }
  }

  /* ------------------------------------------------------------------ */
  /* Lifecycle                                                           */
  /* ------------------------------------------------------------------ */

  File active() {
    return active;
  }

  String runningName(String fallback) {
    File a = active;
    // Version 131 is reported as "1.131".
    return a != null ? "1." + a.getName() : fallback;
  }

  /**
   * Start-up activation protocol:
   *  - if the previous activation was never confirmed healthy (trial and
   *    trialStarted still set) → that version is dead: roll back;
   *  - a pending bundle becomes active for the 30 s trial;
   *  - if the active version turns invalid (APK update / deleted files) →
   *    fall back quietly.
   */
  void prepare() {
    SharedPreferences p = prefs();
    synchronized (this) {
      // A trial spans one start. The first start marks it started, and a second start that is
      // still not confirmed by healthy() rolls it back.
      if (p.getBoolean("trial", false)) {
        if (p.getBoolean("trialStarted", false)) {
          rollback("not confirmed at the previous start");
        } else {
          p.edit().putBoolean("trialStarted", true).commit();
        }
      }
      // Runs after the rollback check, so a newly pending bundle begins its own trial at this
      // start.
      if (p.getLong("pending", 0) > 0) activatePending();
      active = usable(p.getLong("active", 0));
      // Clears a stored version that is no longer usable, for example after an APK update raises
      // apkCode to or above it.
      if (active == null && p.getLong("active", 0) > 0) {
        p.edit().remove("active").remove("trial").remove("trialStarted").commit();
      }
    }
    // Re-armed on every start while the active bundle is still on trial.
    if (active != null && prefs().getBoolean("trial", false))
      watchdog(prefs().getLong("active", 0));
  }

  /**
   * A bundle is usable only if it is newer than the running APK and its
   * bundle.json matches its version and this APK's native hash.
   */
  private File usable(long version) {
    // This also rejects 0, which is the value when no version is stored.
    if (version <= apkCode) return null;
    File dir = new File(root(), String.valueOf(version));
    try {
      JSONObject meta =
          new JSONObject(new String(readAll(new FileInputStream(new File(dir, "bundle.json")), 64 * 1024),
              StandardCharsets.UTF_8));
      return meta.optLong("versionCode") == version && nativeHash.equals(meta.optString("nativeHash"))
          ? dir
          : null;
    } catch (Exception e) {
      return null;
    }
  }

  private void activatePending() {
    SharedPreferences p = prefs();
    long pending = p.getLong("pending", 0);
    if (usable(pending) == null) {
      p.edit().remove("pending").commit();
      return;
    }
    p.edit()
        .putLong("previous", p.getLong("active", 0))
        .putLong("active", pending)
        .remove("pending")
        .putBoolean("trial", true)
        .putBoolean("trialStarted", true)
        .commit();
  }

  private void rollback(String reason) {
    SharedPreferences p = prefs();
    long bad = p.getLong("active", 0);
    long prev = p.getLong("previous", 0);
    SharedPreferences.Editor e =
        p.edit().putLong("rejected", bad).remove("trial").remove("trialStarted").remove("previous");
    // Falls back to the previous version only if it still validates. Otherwise no bundle is
    // active.
    if (prev > 0 && usable(prev) != null) {
      e.putLong("active", prev);
    } else {
      e.remove("active");
    }
    e.commit();
    // The rejected version's files are removed, but its code stays in "rejected" so stage() will
    // not download it again.
    deleteDir(new File(root(), String.valueOf(bad)));
    active = usable(p.getLong("active", 0));
    Log.w("ZaldatecBundle", "rolled back web bundle " + bad + " (" + reason + ")");
  }

  /** Arms the 30 s 「still alive?」 check after an activation. */
  private void watchdog(long version) {
    main.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            SharedPreferences p = prefs();
            synchronized (WebBundles.this) {
              // The check does nothing if healthy() has cleared the trial or another version has
              // become active since the watchdog was armed.
              if (p.getLong("active", 0) != version || !p.getBoolean("trial", false)) return;
              rollback("no health signal within 30 s");
            }
            // The event and the reload run outside the lock, on the main thread.
            emit("bundle-rolled-back", "versionCode", version);
            host.reload();
          }
        },
        TRIAL_MS);
  }

  /** The web side confirms a trial version is healthy — it stays active. */
  String healthy() {
    synchronized (this) {
      if (prefs().getBoolean("trial", false))
        prefs().edit().remove("trial").remove("trialStarted").commit();
    }
    return "{\"ok\":true}";
  }

  String status() {
    SharedPreferences p = prefs();
    try {
      return new JSONObject()
          .put("ok", true)
          .put("nativeHash", nativeHash)
          .put("apkVersionCode", apkCode)
          .put("active", active == null ? 0 : p.getLong("active", 0))
          .put("pending", p.getLong("pending", 0))
          .put("rejected", p.getLong("rejected", 0))
          .put("checking", checking)
          .toString();
    } catch (Exception e) {
      return "{\"ok\":false}";
    }
  }

  /** Activates the staged bundle and swaps the page in. */
  String apply() {
    synchronized (this) {
      if (prefs().getLong("pending", 0) <= 0) {
        return "{\"ok\":false,\"error\":\"no pending bundle\"}";
      }
      activatePending();
      // The stored active value is read again because activatePending() drops a pending bundle
      // that no longer validates.
      long version = prefs().getLong("active", 0);
      active = usable(version);
      if (active == null) return "{\"ok\":false,\"error\":\"bundle unusable\"}";
      watchdog(version);
    }
    main.post(
        new Runnable() {
          @Override
          public void run() {
            host.reload();
          }
        });
    return "{\"ok\":true}";
  }

  /**
   * Background check. Stages a verified bundle as 「pending」; 「already
   * fresh」 is silent, failures are reported as events.
   */
  String check(final String base) {
    if (nativeHash.isEmpty()) return "{\"ok\":false,\"error\":\"APK without native hash\"}";
    synchronized (this) {
      // At most one check thread runs at a time. The finally block below always clears the flag.
      if (checking) return "{\"ok\":true,\"busy\":true}";
      checking = true;
    }
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  stage(base.replaceAll("/+$", ""));
                } catch (Exception e) {
                  emit("bundle-failed", "error", e.getMessage() == null
                      ? e.getClass().getSimpleName()
                      : e.getMessage());
                } finally {
                  checking = false;
                }
              }
            },
            "zaldatec-bundle")
        .start();
    return "{\"ok\":true}";
  }

  private void stage(String base) throws Exception {
    JSONObject manifest =
        new JSONObject(new String(get(base + "/api/app/latest"), StandardCharsets.UTF_8));
    // No bundle in the manifest: nothing to stage.
    JSONObject b = manifest.optJSONObject("bundle");
    if (b == null) return;
    long code = b.optLong("versionCode", 0);
    String digest = b.optString("sha256", "");
    SharedPreferences p = prefs();
    // A bundle must be newer than the APK, the active bundle and the pending bundle. For example,
    // with apkCode 120, active 130 and pending 0, only 131 or higher is staged. Only the most
    // recently rejected code is skipped.
    if (code <= Math.max(apkCode, Math.max(p.getLong("active", 0), p.getLong("pending", 0)))
        || code == p.getLong("rejected", 0)) {
      return; // already fresh
    }
    if (!nativeHash.equals(b.optString("nativeHash"))) {
      // A bundle for another native runtime: the APK must be updated first.
      emit("bundle-native", "versionCode", code);
      return;
    }
    // Requires 64 lower-case hex digits, the exact form of hex(SHA-256).
    if (!digest.matches("[0-9a-f]{64}")) throw new IOException("bundle sha256 missing");

    File part = new File(root(), code + ".jar.part");
    try {
      writeAll(download(base + "/downloads/zaldatec-pos-web.jar"), part);
      String actual = hex(MessageDigest.getInstance("SHA-256").digest(
          readAll(new FileInputStream(part), MAX_BYTES)));
      if (!digest.equals(actual)) throw new SecurityException("bundle sha256 mismatch");
      File dir = new File(root(), String.valueOf(code));
      // Extraction goes to "<code>.part", a name usable() never resolves, so a partial tree can
      // never be activated.
      File tmp = new File(root(), code + ".part");
      deleteDir(tmp);
      // Clears any leftover directory for this code so the rename below installs into a free name.
      deleteDir(dir);
      extractVerified(part, tmp);
      JSONObject meta =
          new JSONObject(new String(readAll(new FileInputStream(new File(tmp, "bundle.json")), 64 * 1024),
              StandardCharsets.UTF_8));
      if (meta.optLong("versionCode") != code
          || !nativeHash.equals(meta.optString("nativeHash"))) {
        throw new SecurityException("bundle metadata mismatch");
      }
      // The rename is the install step. Until it succeeds, no directory named after the version
      // exists.
      if (!tmp.renameTo(dir)) throw new IOException("bundle not installed");
      synchronized (this) {
        long old = p.getLong("pending", 0);
        p.edit().putLong("pending", code).commit();
        // Replacing an earlier staged bundle deletes its files. This runs under the same lock as
        // apply(), so apply() sees either the old pending code or the new one.
        if (old > 0 && old != code) deleteDir(new File(root(), String.valueOf(old)));
      }
      emit("bundle-ready", "versionName", meta.optString("versionName"));
    } finally {
      // The downloaded JAR is deleted whether staging succeeds or fails.
      part.delete();
    }
  }

  /**
   * Extracts the JAR, rejecting unsafe paths and entries that are unsigned
   * or signed by another key; the target directory is removed on failure.
   */
  private void extractVerified(File jar, File dir) throws Exception {
    Set<String> digests = new HashSet<>();
    PackageInfo info =
        activity.getPackageManager()
            .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
    // Every signing certificate of the installed APK is accepted. Each is stored as lower-case
    // SHA-256 hex, in the same form that hex() produces for entry signers.
    for (Signature certificate : info.signatures) {
      digests.add(hex(MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())));
    }
    Set<String> paths = new HashSet<>();
    try (JarFile source = new JarFile(jar, true)) {
      byte[] buf = new byte[64 * 1024];
      boolean manifest = false;
      long total = 0;
      Enumeration<JarEntry> entries = source.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        String name = entry.getName();
        // A repeated name is rejected before the directory and META-INF skips, so a duplicate
        // entry of any kind fails the whole bundle.
        if (!paths.add(name)
            || name.startsWith("/")
            || name.contains("..")
            || name.contains("\\")) {
          throw new SecurityException("invalid bundle entry " + name);
        }
        if (entry.isDirectory()) continue;
        // Signature files are used by JarFile for verification and are never extracted or checked
        // for certificates themselves.
        if (name.startsWith("META-INF/")) continue;
        boolean allowed =
            name.startsWith("web/") || name.startsWith("shared/") || name.equals("bundle.json");
        if (!allowed) throw new SecurityException("unexpected bundle entry " + name);
        File out = new File(dir, name);
        out.getParentFile().mkdirs();
        try (InputStream in = source.getInputStream(entry);
            OutputStream os = new FileOutputStream(out)) {
          int read;
          while ((read = in.read(buf)) != -1) {
            total += read;
            // The total counts bytes across all entries, so MAX_BYTES limits the unpacked bundle
            // as a whole.
            if (total > MAX_BYTES) throw new SecurityException("bundle too large");
            os.write(buf, 0, read);
          }
        }
        // Certificates are only available once the entry has been fully read.
        Certificate[] certificates = entry.getCertificates();
        if (certificates == null || certificates.length == 0) {
          throw new SecurityException("unsigned bundle entry " + name);
        }
        // Only the first certificate of each entry is compared. Its DER encoding is hashed the
        // same way as the installed signatures above, so the two hex strings match when the keys
        // are the same.
        String signer =
            hex(MessageDigest.getInstance("SHA-256").digest(certificates[0].getEncoded()));
        if (!digests.contains(signer)) {
          throw new SecurityException("bundle not signed by this app's key");
        }
        if (name.equals("bundle.json")) manifest = true;
      }
      if (!manifest) throw new SecurityException("bundle.json missing");
    } catch (Exception e) {
      deleteDir(dir);
      throw e;
    }
  }

  /* ------------------------------------------------------------------ */
  /* HTTP + helpers                                                      */
  /* ------------------------------------------------------------------ */

  private static byte[] get(String url) throws Exception {
    return readAll(download(url), 1024 * 1024);
  }

  private static InputStream download(String url) throws Exception {
    URL u = new URL(url);
    // Only HTTPS is allowed, except for plain HTTP to the loopback host.
    if (!"https".equals(u.getProtocol())
        && !("http".equals(u.getProtocol())
            && ("127.0.0.1".equals(u.getHost()) || "localhost".equals(u.getHost())))) {
      throw new IOException("server not HTTPS");
    }
    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(30000);
    // Redirects are not followed, so a 3xx response fails the status check below.
    conn.setInstanceFollowRedirects(false);
    int status = conn.getResponseCode();
    if (status != 200) {
      conn.disconnect();
      throw new IOException("HTTP " + status + " for " + u.getPath());
    }
    return conn.getInputStream();
  }

  private static byte[] readAll(InputStream in, long limit) throws IOException {
    try (InputStream source = in;
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[64 * 1024];
      int read;
      while ((read = source.read(buf)) != -1) {
        // The check runs before writing, so input of exactly limit bytes is accepted.
        if (out.size() + read > limit) throw new IOException("too large");
        out.write(buf, 0, read);
      }
      return out.toByteArray();
    }
  }

  private static void writeAll(InputStream in, File file) throws IOException {
    try (InputStream source = in;
        OutputStream out = new FileOutputStream(file)) {
      byte[] buf = new byte[64 * 1024];
      long total = 0;
      int read;
      while ((read = source.read(buf)) != -1) {
        total += read;
        if (total > MAX_BYTES) throw new IOException("bundle too large");
        out.write(buf, 0, read);
      }
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    // Two lower-case digits per byte, so a 32-byte digest becomes 64 characters.
    for (byte x : bytes) sb.append(String.format(Locale.ROOT, "%02x", x));
    return sb.toString();
  }

  private static void deleteDir(File dir) {
    if (dir == null || !dir.exists()) return;
    File[] children = dir.listFiles();
    if (children != null) {
      for (File f : children) {
        if (f.isDirectory()) deleteDir(f);
        else f.delete();
      }
    }
    dir.delete();
  }
}
