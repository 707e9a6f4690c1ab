/*
 * Downloads a newer build of this same app from a given server, checks it against an expected
 * SHA-256 and versionCode, and hands it to PackageInstaller, reporting each stage to the Host as
 * JSON with a "state" key. install either starts a background thread running perform (download,
 * hash, archive check, commit) or, without install permission, saves its arguments and opens the
 * system setting so resume can restart later. The busy flag, changed under the instance lock,
 * allows one update at a time and is cleared on every failure path and on the final installer
 * broadcast.
 */
package my.zaldatec.pos;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Mise à jour APK in-app, auto-hébergée, via PackageInstaller. État de version,
 * installation et progression sont poussés à l'hôte.
 *
 * Flux : permission "sources inconnues" -> téléchargement de
 * downloads/zaldatec-pos.apk -> vérification SHA-256 -> contrôle d'archive (même
 * package, versionCode attendu et strictement supérieur) -> session PackageInstaller
 * -> confirmation Android via callback. Android 12+ peut installer sans confirmation
 * si Zaldatec POS est l'installateur déclaré. L'attente de permission est persistée
 * (SharedPreferences) pour être reprise au retour.
 */
final class Updater {
  /**
   * Receives every event; detail always has "state" plus at most one key such as "progress" or
   * "error".
   */
  interface Host { void emit(JSONObject detail); }

  private static final String ACTION = "my.zaldatec.pos.UPDATE_STATUS";
  /**
   * 200 × 1024 × 1024 = 209,715,200 bytes, checked against both the declared length and the bytes
   * actually read.
   */
  private static final long MAX_BYTES = 200L * 1024 * 1024;
  /**
   * 15 × 60 × 1000 = 900,000 ms; resume discards a saved permission wait older than this.
   */
  private static final long WAIT_MS = 15 * 60 * 1000L;

  private final Activity activity;
  private final Host host;
  /**
   * The random suffix makes the broadcast action unique per Updater instance, so the receiver only
   * matches callbacks from sessions this instance committed.
   */
  private final String action = ACTION + "." + UUID.randomUUID();
  /**
   * volatile lets status read it without the lock; writes happen inside synchronized blocks.
   */
  private volatile boolean busy;
  private BroadcastReceiver receiver;

  private SharedPreferences waiting() {
    return activity.getSharedPreferences("zaldatec-update", Context.MODE_PRIVATE);
  }

  Updater(Activity activity, Host host) { this.activity = activity; this.host = host; }

  /**
   * JSON errors and exceptions thrown by the host are swallowed so reporting never interrupts an
   * update step.
   */
  private void emit(String state, String k, Object v) {
    try {
      JSONObject detail = new JSONObject().put("state", state);
      if (k != null) detail.put(k, v);
      host.emit(detail);
    } catch (Exception ignored) {}
  }

  /**
   * Never throws: any failure becomes {"ok":false,"error":...}, with double quotes in the message
   * turned into single quotes so the hand-built string stays parseable.
   */
  String status() {
    try {
      PackageManager pm = activity.getPackageManager();
      String source = null;
      try {
        // If the installer lookup throws, source stays null and "silent" is reported false.
        source = Build.VERSION.SDK_INT >= 30
            ? activity.getPackageManager().getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName()
            : activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
      } catch (Exception ignored) {}
      PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
      return new JSONObject()
        .put("ok", true)
        .put("versionCode", versionCode(info))
        .put("versionName", info.versionName == null ? "" : info.versionName)
        .put("canInstall", canInstall())
        .put("busy", busy)
        .put("silent", Build.VERSION.SDK_INT >= 31 && activity.getPackageName().equals(source))
        .toString();
    } catch (Exception error) {
      return "{\"ok\":false,\"error\":\"" + String.valueOf(error.getMessage()).replace("\"", "'") + "\"}";
    }
  }

  private boolean canInstall() {
    return activity.getPackageManager().canRequestPackageInstalls();
  }

  private static long versionCode(PackageInfo info) {
    // The int field is widened on older APIs so both branches compare as long.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  String install(String baseUrl, String sha256, long versionCode) {
    // Exactly 64 lowercase hex characters, the format sha256() produces; uppercase input is
    // rejected.
    if (sha256 == null || !sha256.matches("[0-9a-f]{64}"))
      return "{\"ok\":false,\"error\":\"sha256 invalide\"}";
    if (versionCode < 1)
      return "{\"ok\":false,\"error\":\"versionCode invalide\"}";
    // Check-and-set under the lock so two concurrent calls cannot both start.
    synchronized (this) {
      if (busy) return "{\"ok\":false,\"error\":\"Mise à jour déjà en cours\"}";
      busy = true;
    }
    if (!canInstall()) {
      // Persister avant de naviguer pour pouvoir reprendre seul au retour.
      synchronized (this) {
        // commit() writes synchronously so the request is stored before the settings screen takes
        // over; busy is released because nothing runs while waiting.
        waiting().edit()
          .putString("sha256", sha256).putLong("versionCode", versionCode)
          .putString("base", baseUrl).putLong("at", System.currentTimeMillis()).commit();
        busy = false;
      }
      emit("permission", null, null);
      try {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())));
      } catch (Exception e) {
        // If the setting cannot be opened, the stored request is cleared so resume will not
        // restart it.
        waiting().edit().clear().commit();
        emit("failed", "error", "Réglage « installer des applis inconnues » introuvable : " + e.getMessage());
      }
      return "{\"ok\":true,\"pending\":\"permission\"}";
    }
    // Network and file work run off the caller's thread; perform clears busy on failure, the
    // receiver on the final status.
    new Thread(new Runnable() { @Override public void run() { perform(baseUrl, sha256, versionCode); } },
      "zaldatec-update").start();
    return "{\"ok\":true}";
  }

  /** Reprise automatique après l'écran "Sources inconnues". */
  void resume() {
    // Stops quietly when nothing is stored; discards the request when its age is negative or over
    // WAIT_MS (saved, then resumed 20 minutes later: 1,200,000 > 900,000); keeps it when
    // permission is still missing; otherwise clears it before restarting so a second resume cannot
    // start it again.
    final String sha; final String base; final long code;
    synchronized (this) {
      SharedPreferences sp = waiting();
      sha = sp.getString("sha256", null); base = sp.getString("base", null);
      code = sp.getLong("versionCode", 0); long at = sp.getLong("at", 0);
      if (sha == null || base == null) return;
      long age = System.currentTimeMillis() - at;
      if (age < 0 || age > WAIT_MS) { sp.edit().clear().commit(); return; }
      if (!canInstall()) return;
      sp.edit().clear().commit();
    }
    emit("starting", null, null);
    // Repeats all of install's validation and busy check; its JSON result is not used here.
    install(base, sha, code);
  }

  private void perform(String baseUrl, String expectedSha, long expectedCode) {
    // Lives in the cache dir and is overwritten each run; deleted on failure.
    File dir = new File(activity.getCacheDir(), "updates");
    File apk = new File(dir, "update.apk");
    try {
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Dossier de mise à jour impossible");
      download(baseUrl.replaceAll("/+$", "") + "/downloads/zaldatec-pos.apk", apk);
      emit("verifying", null, null);
      if (!sha256(apk).equals(expectedSha))
        throw new IOException("Fichier téléchargé différent de la version annoncée (SHA-256)");
      // Contrôle d'archive : même package, versionCode attendu et strictement supérieur.
      PackageManager pm = activity.getPackageManager();
      // Parses the downloaded file; null means it could not be read as a package.
      PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), 0);
      if (archive == null) throw new IOException("APK illisible");
      if (!activity.getPackageName().equals(archive.packageName))
        throw new IOException("Ce n'est pas une version de Zaldatec POS");
      long currentCode = versionCode(pm.getPackageInfo(activity.getPackageName(), 0));
      // Archive must carry exactly the announced code and be strictly newer: installed 41,
      // expected 42, archive 42 passes; archive 41 fails here.
      if (versionCode(archive) != expectedCode) throw new IOException("Version téléchargée inattendue");
      if (versionCode(archive) <= currentCode) throw new IOException("Cette version est déjà installée");
      emit("installing", null, null);
      commit(apk);
    } catch (Exception e) {
      synchronized (this) { busy = false; }
      apk.delete();
      emit("failed", "error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    }
  }

  private void download(String url, File out) throws Exception {
    URL parsed = new URL(url);
    if (!"https".equals(parsed.getProtocol())
        && !("http".equals(parsed.getProtocol()) && ("127.0.0.1".equals(parsed.getHost())
            || "localhost".equals(parsed.getHost()))))
      throw new IOException("Serveur non HTTPS");
    HttpURLConnection conn = (HttpURLConnection) parsed.openConnection();
    try {
      // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
      conn.setConnectTimeout(15000); conn.setReadTimeout(30000); conn.setInstanceFollowRedirects(false);
      int status = conn.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) throw new IOException("Téléchargement refusé (HTTP " + status + ")");
      // -1 when the length is unknown, which passes this check; the running count below still
      // enforces the cap.
      long total = conn.getContentLengthLong();
      if (total > MAX_BYTES) throw new IOException("APK trop grand");
      try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(out)) {
        byte[] buf = new byte[65536];
        long read = 0; int lastPercent = Integer.MIN_VALUE; int r;
        while ((r = in.read(buf)) != -1) {
          read += r;
          if (read > MAX_BYTES) throw new IOException("APK trop grand");
          os.write(buf, 0, r);
          // With total 1,000,000 bytes, 50,000 read gives 5; only changes landing on multiples of
          // 5 are emitted, so 0, 5, 10 … 100.
          int percent = total > 0 ? (int) (read * 100 / total) : -1;
          if (percent != lastPercent && (percent % 5 == 0 || percent < 0)) {
            lastPercent = percent; emit("downloading", "progress", percent);
          }
        }
      }
    } finally { conn.disconnect(); }
  }

  /**
   * Streams in 64 KiB chunks and returns 64 lowercase hex characters (%02x, Locale.ROOT), the
   * format install demands of the expected hash.
   */
  private static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buf = new byte[65536]; int r;
      while ((r = in.read(buf)) != -1) digest.update(buf, 0, r);
    }
    StringBuilder hex = new StringBuilder();
    for (byte item : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", item));
    return hex.toString();
  }

  /**
   * Creates a full-install session pinned to this package, copies and fsyncs the APK, then commits
   * with a broadcast PendingIntent handled by listen's receiver.
   */
  private void commit(File apk) throws Exception {
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
      PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(activity.getPackageName());
    if (Build.VERSION.SDK_INT >= 31) {
      // Only a request; the system may still answer with STATUS_PENDING_USER_ACTION, which the
      // receiver handles.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    int sessionId = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      try (InputStream in = new FileInputStream(apk);
           OutputStream out = session.openWrite("zaldatec-pos.apk", 0, apk.length())) {
        byte[] buf = new byte[65536]; int r;
        while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
        session.fsync(out);
      }
      // Registration precedes commit so the status broadcast cannot arrive before a receiver
      // exists.
      listen();   // écouteur enregistré une seule fois
      Intent callback = new Intent(action).setPackage(activity.getPackageName());
      int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
      session.commit(PendingIntent.getBroadcast(activity, sessionId, callback, flags).getIntentSender());
    } catch (Exception e) {
      // A failed copy or commit leaves no staged archive behind.
      installer.abandonSession(sessionId);
      throw e;
    }
  }

  /**
   * Synchronized and null-checked so repeated commits share a single receiver.
   */
  private synchronized void listen() {
    if (receiver != null) return;
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Not a final status: busy stays set, the system confirmation screen is launched in a new
        // task, and the outcome arrives as another broadcast.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
          emit("confirm", null, null);
          if (confirm != null) {
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { activity.startActivity(confirm); }
            catch (Exception e) { synchronized (Updater.this) { busy = false; } emit("failed", "error", e.getMessage()); }
          }
          return;
        }
        // Every other status is final, so busy is released before reporting.
        synchronized (Updater.this) { busy = false; }
        if (status == PackageInstaller.STATUS_SUCCESS) emit("success", null, null);
        else {
          String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
          // Abort gets a fixed message; other failures use the system message or the numeric
          // status.
          emit("failed", "error", status == PackageInstaller.STATUS_FAILURE_ABORTED ? "Installation annulée"
            : message == null ? "Installation refusée (" + status + ")" : message);
        }
      }
    };
    IntentFilter filter = new IntentFilter(action);
    // API 33+ requires an explicit export flag; NOT_EXPORTED refuses broadcasts from other apps.
    if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else activity.registerReceiver(receiver, filter);
  }

  void destroy() {
    // Errors from unregistering are ignored; clearing the field lets listen register again later.
    synchronized (this) { if (receiver != null) {
      try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
      receiver = null; } }
  }
}
