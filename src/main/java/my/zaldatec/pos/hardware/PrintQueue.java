/*
 * Runs print and cash-drawer jobs stored in HardwareStore, each profile on its own single-thread
 * daemon executor, so jobs of one profile run in order while profiles run in parallel. wake
 * schedules drain, which takes queued jobs one at a time and passes each to process. process
 * renders, moves the job from queued to sending, writes through EscPosTransport or the host's
 * system dialog, and records the outcome through store.transition. Each resulting view is pushed
 * to the optional Host by emit. permissionChanged returns waiting_permission jobs to queued or
 * fails them, then wakes the affected profiles.
 */
package my.zaldatec.pos.hardware;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Une file par profil matériel, traitée par un thread dédié ;
 * un échec n'arrête pas les autres profils.
 */
public final class PrintQueue {
    /**
     * Test hook; an exception thrown from at ends process like any other failure.
     */
    public interface Probe {
        void at(String stage, String requestId) throws Exception;
    }

    public interface Host {
        /** Contexte de la fenêtre vivante ; null si l'activité n'existe plus. */
        Context window();

        /** Demande l'autorisation Bluetooth. */
        void requestBluetoothPermission();

        /** Impression par le dialogue système Android ; la sortie papier reste non démontrée. */
        void systemPrint(String text, String html, String css, int widthDots);

        /** Transmet un événement à l'hôte. */
        void emit(JSONObject event);
    }

    /**
     * Application context, used for transport writes and as the render context when no window
     * exists.
     */
    private final Context app;
    private final HardwareStore store;
    /**
     * One executor per profile id; entries are never removed here.
     */
    private final java.util.concurrent.ConcurrentHashMap<String,
            java.util.concurrent.ExecutorService> executors =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Sonde de test appelée aux étapes du traitement. */
    public static volatile Probe probe;
    /**
     * Set from another thread; process reads it once so one job uses a single host throughout.
     */
    private volatile Host host;

    PrintQueue(Context app, HardwareStore store) {
        this.app = app;
        this.store = store;
    }

    void host(Host host) {
        this.host = host;
    }

    Host host() {
        return host;
    }

    /**
     * Reads the static field once so a concurrent reset cannot yield null between the check and
     * the call.
     */
    private static void probe(String stage, String requestId) throws Exception {
        Probe probe = PrintQueue.probe;
        if (probe != null) {
            probe.at(stage, requestId);
        }
    }

    /**
     * A null view is what a refused transition gives, so nothing is emitted for it.
     */
    void emit(JSONObject view) {
        Host host = this.host;
        if (host == null || view == null) {
            return;
        }
        try {
            host.emit(HardwareStore.eventOf(view));
        } catch (Exception ignored) {
            // Une notification perdue n'enlève rien à la vérité locale déjà écrite.
        }
    }

    /**
     * get then putIfAbsent: two threads racing for a new profile may both build an executor; the
     * loser shuts its own down and returns the stored one.
     */
    private java.util.concurrent.ExecutorService executor(final String profileId) {
        java.util.concurrent.ExecutorService existing = executors.get(profileId);
        if (existing != null) {
            return existing;
        }
        java.util.concurrent.ExecutorService created =
                java.util.concurrent.Executors.newSingleThreadExecutor(
                        new java.util.concurrent.ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable runnable) {
                                // Un thread démon nommé par profil.
                                Thread thread = new Thread(runnable, "zaldatec-hw-" + profileId);
                                thread.setDaemon(true);
                                return thread;
                            }
                        });
        java.util.concurrent.ExecutorService winner = executors.putIfAbsent(profileId, created);
        if (winner != null) {
            created.shutdown();
            return winner;
        }
        return created;
    }

    /**
     * Each call queues another drain on the profile's thread; extra drains find no job and return
     * at once.
     */
    public void wake(final String profileId) {
        executor(profileId).execute(new Runnable() {
            @Override
            public void run() {
                drain(profileId);
            }
        });
    }

    /** Relance la file de chaque profil ayant encore des travaux en attente. */
    public void wakeAll() {
        for (String profileId : store.profilesWithQueued()) {
            wake(profileId);
        }
    }

    /**
     * Loops until nextQueued gives null. Any store error ends the pass; the next wake retries.
     */
    private void drain(String profileId) {
        for (; ; ) {
            JSONObject job;
            try {
                job = store.nextQueued(profileId);
                if (job == null) {
                    return;
                }
                try {
                    process(job);
                    continue;
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored for the executor thread and the pass ends
                    // without marking the job.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception bug) {
                    try {
                        // Forced only from queued: a job process already moved on keeps its later
                        // state.
                        emit(store.transition(job.getString("requestId"),
                                java.util.Collections.singleton("queued"), "failed_before_send",
                                true, "HARDWARE_INTERNAL", String.valueOf(bug.getMessage()), -1,
                                null, null));
                    } catch (Exception ignored) {
                        // L'état du travail est relu ci-dessous.
                    }
                }
            } catch (Exception boundary) {
                return;
            }
            try {
                JSONObject current = store.job(job.getString("requestId"));
                if (current != null && "queued".equals(current.getString("state"))) {
                    // Toujours en file après l'échec : s'arrêter plutôt que boucler dessus.
                    return;
                }
            } catch (Exception boundary) {
                return;
            }
        }
    }

    /**
     * Allowed only from queued; when the state has changed, the view is null and nothing is
     * emitted.
     */
    private JSONObject fail(String requestId, String code, String message) throws JSONException {
        JSONObject view = store.transition(requestId, java.util.Collections.singleton("queued"),
                "failed_before_send", true, code, message, 0, null, null);
        emit(view);
        return view;
    }

    /**
     * Checks run before any sending transition: profile exists, type not served by a vendor
     * adapter, render succeeds. Each check failure ends in failed_before_send with nothing sent.
     */
    private void process(JSONObject claimed) throws Exception {
        final String requestId = claimed.getString("requestId");
        String operation = claimed.getString("operation");
        probe("claimed", requestId);
        JSONObject profile = store.profile(claimed.getString("profileId"));
        if (profile == null) {
            fail(requestId, "HARDWARE_PROFILE_UNKNOWN",
                    "Profil matériel supprimé : " + claimed.getString("profileId"));
            return;
        }
        JSONObject config = profile.getJSONObject("config");
        String type = config.optString("type", "");
        // A non-null adapter means the job fails with SDK_MISSING and that adapter's refusal
        // message.
        VendorAdapter foreign = VendorAdapter.forType(type);
        if (foreign != null) {
            fail(requestId, VendorAdapter.SDK_MISSING, foreign.refusal());
            return;
        }
        JSONObject payload = store.payload(requestId);
        Host host = this.host;
        // --- Impression système Android, hors ESC/POS.
        if ("system".equals(type)) {
            if ("drawer.open".equals(operation)) {
                fail(requestId, "HARDWARE_UNSUPPORTED", "Le tiroir ne s’ouvre pas par l’impression "
                        + "système Android");
                return;
            }
            try {
                // Validated before moving to sending, so a bad payload never reaches the host.
                EscPosTransport.validate(payload, config);
            } catch (Exception bad) {
                fail(requestId, "HARDWARE_RENDER_FAILED", bad.getMessage());
                return;
            }
            if (host == null) {
                fail(requestId, "HARDWARE_NO_WINDOW", "Impression système sans fenêtre Android ouverte");
                return;
            }
            // Null means the job left queued meanwhile, so the dialog is not opened.
            JSONObject sending = store.transition(requestId, java.util.Collections.singleton("queued"),
                    "sending", true, null, null, 0, null, null);
            if (sending == null) {
                return;
            }
            emit(sending);
            // Texte et HTML sont transmis à l'hôte ; la sortie papier n'est jamais confirmée.
            try {
                host.systemPrint(EscPosTransport.text(payload), payload.optString("html", ""),
                        payload.optString("css", ""), config.optInt("widthDots", 384));
            } catch (RuntimeException refused) {
                // The host could not open the dialog: nothing was printed.
                emit(store.transition(requestId, java.util.Collections.singleton("sending"),
                        "failed_before_send", false, "HARDWARE_INTERNAL",
                        String.valueOf(refused.getMessage()), 0, null, null));
                return;
            }
            // sent_unconfirmed carries the systemDialog flag and a warning that paper output is
            // not shown.
            emit(store.transition(requestId, java.util.Collections.singleton("sending"),
                    "sent_unconfirmed", false, null, null, 0,
                    new JSONObject().put("systemDialog", true).put("warning",
                            "Dialogue d’impression Android ouvert : sortie papier non démontrée"), null));
            return;
        }
        // --- Octets bruts : un rendu raté n'envoie rien.
        byte[] bytes;
        // Set by the renderer; attached to the final result when present.
        String warning;
        try {
            if ("drawer.open".equals(operation)) {
                bytes = DrawerAdapter.kick(config);
                warning = null;
            } else {
                Context window = host == null ? null : host.window();
                // Fails only an HTML-only payload without a window; a payload with text renders
                // with the application context.
                if (window == null && !payload.optString("html", "").isEmpty()
                        && EscPosTransport.text(payload).isEmpty()) {
                    throw new java.io.IOException("Rendu HTML sans fenêtre Android ouverte");
                }
                EscPosTransport.Rendered rendered = EscPosTransport.receipt(
                        window == null ? app : window, payload, config);
                bytes = rendered.bytes;
                warning = rendered.warning;
            }
            // At least one copy; copies are concatenated, e.g. 120 bytes times 3 gives 360 bytes
            // with copy k at offset 120k.
            int copies = Math.max(1, claimed.optInt("copies", 1));
            if (copies > 1) {
                byte[] repeated = new byte[bytes.length * copies];
                for (int offset = 0; offset < copies; offset++) {
                    System.arraycopy(bytes, 0, repeated, bytes.length * offset, bytes.length);
                }
                bytes = repeated;
            }
        } catch (InterruptedException interrupted) {
            // Rethrown so drain stops without recording a failure for the job.
            throw interrupted;
        } catch (Exception bad) {
            fail(requestId, "HARDWARE_RENDER_FAILED",
                    bad.getMessage() == null ? bad.getClass().getSimpleName() : bad.getMessage());
            return;
        }
        // Moved to sending only after rendering succeeded, so render failures never leave a job in
        // sending.
        JSONObject sending = store.transition(requestId, java.util.Collections.singleton("queued"),
                "sending", true, null, null, 0, null, null);
        if (sending == null) {
            return;            // l'état a changé entre-temps : rien n'est envoyé
        }
        emit(sending);
        probe("sending", requestId);
        // Array holder, since the anonymous Progress class cannot assign a local; the partial
        // probe fires on the first write only.
        final boolean[] partial = {false};
        try {
            EscPosTransport.write(app, config, bytes, new EscPosTransport.Progress() {
                @Override
                public void connected() throws Exception {
                    probe("connected", requestId);
                }

                @Override
                public void wrote(int sent) throws Exception {
                    if (!partial[0]) {
                        partial[0] = true;
                        probe("partial", requestId);
                    }
                }
            });
        } catch (EscPosTransport.TransportException transport) {
            if ("HARDWARE_PERMISSION_REQUIRED".equals(transport.code)) {
                // Autorisation absente : attente réversible, pas un échec du périphérique.
                emit(store.transition(requestId, java.util.Collections.singleton("sending"),
                        "waiting_permission", false, transport.code, transport.getMessage(), 0,
                        new JSONObject().put("permission", transport.permission), null));
                // Only Bluetooth asks the host; other types wait for permissionChanged.
                if ("bluetooth".equals(transport.permission) && host != null) {
                    host.requestBluetoothPermission();
                }
                return;
            }
            // started decides: once bytes may have left, the result is outcome_unknown, never
            // failed_before_send.
            emit(store.transition(requestId, java.util.Collections.singleton("sending"),
                    transport.started ? "outcome_unknown" : "failed_before_send", false,
                    transport.code, transport.getMessage(), transport.bytesSent, null, null));
            return;
        } catch (InterruptedException interrupted) {
            throw interrupted;
        } catch (Exception uncertain) {
            // Interruption pendant l'écriture : des octets ont pu partir, donc jamais
            // failed_before_send.
            emit(store.transition(requestId, java.util.Collections.singleton("sending"),
                    "outcome_unknown", false, "HARDWARE_TRANSPORT_INTERRUPTED",
                    uncertain.getMessage() == null ? uncertain.getClass().getSimpleName()
                            : uncertain.getMessage(), -1, null, null));
            return;
        }
        probe("sent", requestId);
        // Neither result claims the paper or drawer outcome; the byte count is what was written.
        JSONObject result = "drawer.open".equals(operation)
                ? DrawerAdapter.result(type, bytes.length)
                : new JSONObject().put("transport", type).put("bytesSent", bytes.length)
                        .put("physicalPrintConfirmed", false);
        if (warning != null) {
            result.put("warning", warning);
        }
        emit(store.transition(requestId, java.util.Collections.singleton("sending"),
                "sent_unconfirmed", false, null, null, bytes.length, result, null));
    }

    /** Le consentement a changé : les attentes d'autorisation sont réévaluées. */
    public void permissionChanged() {
        // A set, so a profile with several released jobs is woken once.
        java.util.Set<String> profiles = new java.util.HashSet<>();
        try {
            JSONArray waiting = store.jobsInState("waiting_permission");
            for (int offset = 0; offset < waiting.length(); offset++) {
                JSONObject item = waiting.getJSONObject(offset);
                JSONObject profile = store.profile(item.getString("profileId"));
                if (profile == null) {
                    continue;
                }
                JSONObject config = profile.getJSONObject("config");
                String type = config.optString("type", "");
                // Three-valued: null from usbPermission means the device is gone and gives its own
                // failure message.
                Boolean granted;
                if ("usb".equals(type)) {
                    granted = EscPosTransport.usbPermission(app, config);
                } else if ("bluetooth".equals(type)) {
                    // Below API 31 BLUETOOTH_CONNECT is not a runtime permission, so Bluetooth
                    // counts as granted there.
                    granted = android.os.Build.VERSION.SDK_INT < 31
                            || app.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
                } else {
                    // Types needing no permission are released at once.
                    granted = Boolean.TRUE;
                }
                if (Boolean.TRUE.equals(granted)) {
                    // Retour vers queued uniquement ; jamais directement vers sending.
                    JSONObject view = store.transition(item.getString("requestId"),
                            java.util.Collections.singleton("waiting_permission"), "queued", false,
                            null, null, -1, null, null);
                    emit(view);
                    if (view != null) {
                        profiles.add(view.getString("profileId"));
                    }
                } else {
                    // Refus ou périphérique absent : échec avant tout envoi au matériel.
                    emit(store.transition(item.getString("requestId"),
                            java.util.Collections.singleton("waiting_permission"),
                            "failed_before_send", false, "HARDWARE_PERMISSION_DENIED",
                            granted == null
                                    ? "Périphérique déconnecté pendant la demande d’autorisation"
                                    : "Autorisation refusée : la demande est conservée, "
                                            + "autoriser puis relancer",
                            0, null, null));
                }
            }
        } catch (Exception ignored) {
            // Reviendra au prochain changement ; rien n'est perdu localement.
        } finally {
            // Each affected profile is woken once, after all transitions have been written, also
            // when an exception ended the pass.
            for (String profileId : profiles) {
                wake(profileId);
            }
        }
    }

}
