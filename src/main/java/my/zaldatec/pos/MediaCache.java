/*
 * Downloads images from an HTTP API by content id, checks them and keeps a private on-disk copy,
 * with one subdirectory per API URL and token pair. A call to get first looks in the cache, where
 * each entry is rehashed and its type rechecked before use, and on a miss it fetches, checks size,
 * type, hash and dimensions, then stores the file. Stores write to a temporary file and rename it
 * into place, then evict the least recently used files across all namespaces until the total fits
 * the cap. Every method that touches the files holds one shared lock, so directory listings,
 * renames and deletions do not interleave.
 */
package my.zaldatec.pos;

import android.graphics.BitmapFactory;
import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class MediaCache {
    /**
     * Upper bound for the whole cache; the constructor also rejects a cap below MAX_MEDIA_BYTES,
     * so a single largest image always fits.
     */
    public static final long MAX_CACHE_BYTES = 100L * 1024L * 1024L;
    public static final int MAX_MEDIA_BYTES = 1024 * 1024;
    public static final int MAX_IMAGE_SIDE = 8192;

    /**
     * Whole-download budget, checked after each received chunk and measured from just before the
     * response code is read.
     */
    private static final long TOTAL_DEADLINE_MS = 30_000L;
    /**
     * Allowed MIME type and file extension pairs; the cache lookup, the fetch check and the store
     * step all use this table, so a new format needs an entry here and a signature in sniff.
     */
    private static final String[][] TYPES = {
        {"image/jpeg", "jpg"},
        {"image/png", "png"},
        {"image/webp", "webp"}
    };

    private final File root;
    private final long maxBytes;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    /**
     * Shared monitor for all filesystem access to the cache tree, including eviction, which runs
     * inside store's lock.
     */
    private final Object lock = new Object();

    public MediaCache(File root, long maxBytes, int connectTimeoutMs, int readTimeoutMs) {
        if (maxBytes < MAX_MEDIA_BYTES || maxBytes > MAX_CACHE_BYTES) {
            throw new IllegalArgumentException("Media cache cap out of range");
        }
        this.root = root;
        this.maxBytes = maxBytes;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;

        // Purges temporary files left by a store that stopped before its rename; they sit one
        // level below root, inside a namespace directory.
        synchronized (lock) {
            if (root.isDirectory()) {
                for (File namespace : list(root)) {
                    for (File entry : list(namespace)) {
                        if (entry.getName().endsWith(".tmp")) entry.delete();
                    }
                }
            }
        }
    }

    /**
     * Accepts exactly 64 lowercase hex characters, the form hex produces for a SHA-256 digest, so
     * an id is the expected content hash and cannot carry path separators or dots.
     */
    public static boolean isMediaId(String mediaId) {
        if (mediaId == null || mediaId.length() != 64) return false;
        for (int index = 0; index < 64; index++) {
            char value = mediaId.charAt(index);
            if ((value < '0' || value > '9') && (value < 'a' || value > 'f')) return false;
        }
        return true;
    }

    public static String namespace(String apiUrl, String token) {
        // The directory name is derived from a hash of the URL and token, so neither value appears
        // on disk; only the first 32 hex characters, 128 bits, are kept.
        String seed = "zaldatec-media-v1\n" + apiUrl + "\n" + token;
        return hex(sha256(seed.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
    }

    public File namespaceDir(String apiUrl, String token) {
        return new File(root, namespace(apiUrl, token));
    }

    public long maxBytes() {
        return maxBytes;
    }

    public Media get(String apiUrl, String token, String deviceId, String mediaId)
        throws MediaException {
        // Checks run before any file or network access, and each failure carries an HTTP-like
        // status for the caller.
        if (!isMediaId(mediaId)) throw new MediaException(400, "Identifiant média invalide");
        if (token == null || token.isEmpty()) {
            throw new MediaException(401, "Appareil non appairé : média indisponible");
        }
        if (apiUrl == null || apiUrl.isEmpty()) {
            throw new MediaException(400, "URL API non configurée");
        }

        File namespaceDir = namespaceDir(apiUrl, token);
        Media cached = cached(namespaceDir, mediaId);
        if (cached != null) return cached;

        // Only a miss reaches the network; a failed fetch throws before store, so nothing is
        // written for rejected media.
        Media fetched = fetch(apiUrl, token, deviceId, mediaId);
        store(namespaceDir, fetched);
        return fetched;
    }

    public void retainOnly(String apiUrl, String token) {
        String keep = namespace(apiUrl, token);
        synchronized (lock) {
            for (File namespace : list(root)) {
                // Deletes every root entry whose name differs from the current namespace, which
                // drops cached media for any other API or token.
                if (!namespace.getName().equals(keep)) delete(namespace);
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            for (File namespace : list(root)) delete(namespace);
        }
    }

    public long sizeBytes() {
        long total = 0L;
        synchronized (lock) {
            for (File namespace : list(root)) {
                // Counts only files one level inside each namespace; listing a plain file yields
                // an empty array, so loose files at root add nothing.
                for (File entry : list(namespace)) total += entry.length();
            }
        }
        return total;
    }

    private Media cached(File namespaceDir, String mediaId) {
        synchronized (lock) {
            for (String[] spec : TYPES) {
                File candidate = new File(namespaceDir, mediaId + "." + spec[1]);
                if (!candidate.isFile()) continue;
                try {
                    byte[] bytes = readFile(candidate);
                    // A cached file is used only if its bytes still hash to the id and still begin
                    // with the signature for the type implied by its extension; touching the
                    // modification time marks it recently used for eviction.
                    if (mediaId.equals(hex(sha256(bytes))) && spec[0].equals(sniff(bytes))) {
                        candidate.setLastModified(System.currentTimeMillis());
                        return new Media(mediaId, spec[0], bytes, true);
                    }
                } catch (IOException ignored) {
                    // The entry is invalid or unreadable. It is discarded below.
                }
                // Reached after a hash or type mismatch or a read failure; the bad file is removed
                // and the next extension is tried.
                candidate.delete();
            }
            return null;
        }
    }

    private Media fetch(String apiUrl, String token, String deviceId, String mediaId)
        throws MediaException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(apiUrl + "/api/media/" + mediaId);
            // Rejects schemes other than http and https before opening any connection.
            if (!"https".equals(url.getProtocol()) && !"http".equals(url.getProtocol())) {
                throw new MediaException(400, "URL API invalide");
            }
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx arrives as a status and is refused just below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "image/jpeg, image/png, image/webp");
            // Asking for no transfer encoding keeps the received bytes identical to the ones whose
            // hash must match the id.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (deviceId != null && !deviceId.isEmpty()) {
                connection.setRequestProperty("X-Zaldatec-Device", deviceId);
            }

            long startedAt = System.currentTimeMillis();
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                throw new MediaException(502, "Redirection média refusée (" + status + ")");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                // Keeps 401, 403 and 404 so callers can tell auth or missing media apart; every
                // other non-200 status becomes 502.
                int translated = status == 401 || status == 403 || status == 404 ? status : 502;
                throw new MediaException(translated, "Média refusé par l’API (" + status + ")");
            }

            // Drops parameters and normalises case, so "image/PNG; charset=x" becomes "image/png"
            // before matching TYPES.
            String rawMime = connection.getContentType() == null
                ? ""
                : connection.getContentType().split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            String mime = null;
            for (String[] spec : TYPES) {
                if (spec[0].equals(rawMime)) mime = spec[0];
            }
            if (mime == null) {
                throw new MediaException(502, "Type média refusé : " + (rawMime.isEmpty() ? "absent" : rawMime));
            }

            String encoding = connection.getContentEncoding();
            if (encoding != null && !encoding.isEmpty() && !"identity".equalsIgnoreCase(encoding)) {
                throw new MediaException(502, "Encodage média refusé");
            }

            // Value is -1 when the server sends no length, which passes this check and also skips
            // the truncation check below.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_MEDIA_BYTES) {
                throw new MediaException(502, "Média trop lourd (limite 1 Mio)");
            }

            byte[] bytes;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never exceeds the cap; for example
                    // 1,040,000 bytes held plus a 16,384-byte chunk gives 1,056,384, over
                    // 1,048,576, and the download stops.
                    if (output.size() + read > MAX_MEDIA_BYTES) {
                        throw new MediaException(502, "Média trop lourd (limite 1 Mio)");
                    }
                    output.write(buffer, 0, read);
                    // Only evaluated after a read returns, so a stalled read is bounded by
                    // readTimeoutMs rather than by this deadline.
                    if (System.currentTimeMillis() - startedAt > TOTAL_DEADLINE_MS) {
                        throw new MediaException(504, "Téléchargement média trop lent");
                    }
                }
                bytes = output.toByteArray();
            }
            if (declared >= 0 && bytes.length != declared) {
                throw new MediaException(502, "Média tronqué");
            }
            if (!mediaId.equals(hex(sha256(bytes)))) {
                throw new MediaException(502, "Empreinte SHA-256 du média invalide");
            }
            if (!mime.equals(sniff(bytes))) {
                throw new MediaException(502, "Contenu média incohérent avec " + mime);
            }
            // Bounds-only decoding reads the width and height without allocating pixels; a failed
            // decode leaves them below 1, which the next check rejects.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (
                bounds.outWidth < 1 || bounds.outHeight < 1
                    || bounds.outWidth > MAX_IMAGE_SIDE || bounds.outHeight > MAX_IMAGE_SIDE
            ) {
                throw new MediaException(502, "Image média illisible ou trop grande");
            }
            return new Media(mediaId, mime, bytes, false);
        } catch (MediaException error) {
            throw error;
        } catch (IOException error) {
            throw new MediaException(
                504,
                "Média injoignable : " + (error.getMessage() == null
                    ? error.getClass().getSimpleName() : error.getMessage()),
                error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void store(File namespaceDir, Media media) {
        synchronized (lock) {
            String extension = null;
            // fetch only returns MIME types taken from TYPES, so a match is found here.
            for (String[] spec : TYPES) if (spec[0].equals(media.mime)) extension = spec[1];
            File destination = new File(namespaceDir, media.id + "." + extension);
            // Failing to create the directory skips caching silently; the caller already holds the
            // fetched bytes.
            if (!namespaceDir.isDirectory() && !namespaceDir.mkdirs()) return;
            // Temporary file still to be removed if writing or renaming fails.
            File pending = null;
            try {
                // Permissions are tightened before the file is written; a chmod failure throws
                // IOException, which abandons the store.
                chmod(root, 0700);
                chmod(namespaceDir, 0700);
                File temporary = new File(
                    namespaceDir,
                    "." + media.id + "." + UUID.randomUUID() + ".tmp");
                pending = temporary;
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    // Restricts the temporary file to its owner before any image bytes are written
                    // into it.
                    chmod(temporary, 0600);
                    output.write(media.bytes);
                    output.flush();
                    // Syncing before the rename means the final name never points at a partly
                    // written file.
                    output.getFD().sync();
                }
                boolean renamed = temporary.renameTo(destination);
                // From here the temporary file is either renamed or deleted on the next lines, so
                // finally must not delete it again.
                pending = null;
                if (!renamed) {
                    temporary.delete();
                    return;
                }
                // A fresh timestamp makes the new entry the newest, so eviction removes older
                // files first.
                destination.setLastModified(System.currentTimeMillis());
                evict(destination);
            } catch (IOException ignored) {
                // Downloaded bytes are already displayable; persistence is best-effort.
            } finally {
                if (pending != null) pending.delete();
            }
        }
    }

    private void evict(File justWritten) {
        List<File> entries = new ArrayList<>();
        long total = 0L;
        for (File namespace : list(root)) {
            for (File entry : list(namespace)) {
                entries.add(entry);
                total += entry.length();
            }
        }
        // Nothing is deleted while the cache is within its cap; the new entry is counted in this
        // total.
        if (total <= maxBytes) return;
        // Timestamps are read once before sorting so the comparator sees fixed values even if
        // files are touched meanwhile.
        final Map<File, Long> stamp = new HashMap<>();
        for (File entry : entries) stamp.put(entry, entry.lastModified());
        Collections.sort(entries, new Comparator<File>() {
            public int compare(File left, File right) {
                return Long.compare(stamp.get(left), stamp.get(right));
            }
        });
        // Deletes oldest first until the total fits, e.g. cap 5 MiB and total 5.5 MiB: removing a
        // 0.8 MiB oldest file leaves 4.7 MiB and stops.
        for (File entry : entries) {
            if (total <= maxBytes) break;
            // The just-written file is never evicted; since the cap is at least MAX_MEDIA_BYTES,
            // it fits on its own.
            if (entry.equals(justWritten)) continue;
            long releasedBytes = entry.length();
            // Bytes are subtracted only when deletion succeeds, so an undeletable file keeps later
            // files eligible.
            if (entry.delete()) total -= releasedBytes;
        }
        for (File namespace : list(root)) {
            // Removes namespace directories emptied by eviction.
            if (list(namespace).length == 0) namespace.delete();
        }
    }

    /**
     * Matches the standard leading signatures of JPEG, PNG and WebP files, returning null for
     * anything else, including empty input.
     */
    static String sniff(byte[] bytes) {
        if (bytes.length >= 3
            && (bytes[0] & 0xff) == 0xff
            && (bytes[1] & 0xff) == 0xd8
            && (bytes[2] & 0xff) == 0xff) return "image/jpeg";
        if (bytes.length >= 8
            && (bytes[0] & 0xff) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4e
            && bytes[3] == 0x47 && bytes[4] == 0x0d && bytes[5] == 0x0a
            && bytes[6] == 0x1a && bytes[7] == 0x0a) return "image/png";
        if (bytes.length >= 12
            && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F'
            && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E'
            && bytes[10] == 'B' && bytes[11] == 'P') return "image/webp";
        return null;
    }

    private static byte[] readFile(File file) throws IOException {
        // The length check also makes the int cast below exact, since the size is at most
        // MAX_MEDIA_BYTES.
        if (file.length() > MAX_MEDIA_BYTES) {
            throw new IOException("Cached media too large");
        }
        try (
            InputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length())
        ) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Guards against the file growing after the length check.
                if (output.size() + read > MAX_MEDIA_BYTES) {
                    throw new IOException("Cached media too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Turns ErrnoException into IOException so store's single catch covers permission failures.
     */
    private static void chmod(File target, int mode) throws IOException {
        try {
            Os.chmod(target.getPath(), mode);
        } catch (ErrnoException error) {
            throw new IOException("Cache média non privé", error);
        }
    }

    private static File[] list(File parent) {
        // listFiles returns null for a non-directory or an I/O error; an empty array lets callers
        // loop without null checks.
        File[] entries = parent.listFiles();
        return entries == null ? new File[0] : entries;
    }

    private static void delete(File target) {
        if (target.isDirectory()) {
            // Children go first, because File.delete does not remove a directory that still has
            // entries.
            for (File child : list(target)) delete(child);
        }
        target.delete();
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception error) {
            // Rethrown unchecked so callers need not declare the checked lookup failure.
            throw new IllegalStateException(error);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Emits two lowercase digits per byte, high nibble first; byte 0xA5 (-91) gives (-91
            // >> 4) & 0x0f = 10, then 5, so "a5".
            out.append(Character.forDigit((value >> 4) & 0x0f, 16))
                .append(Character.forDigit(value & 0x0f, 16));
        }
        return out.toString();
    }

    /**
     * Result of get; fromCache is true only when the bytes were read from disk rather than
     * downloaded.
     */
    public static final class Media {
        public final String id;
        public final String mime;
        public final byte[] bytes;
        public final boolean fromCache;

        Media(String id, String mime, byte[] bytes, boolean fromCache) {
            this.id = id;
            this.mime = mime;
            this.bytes = bytes;
            this.fromCache = fromCache;
        }
    }

    /**
     * Carries an HTTP-like status alongside the message, e.g. 400 for invalid input, 401 for a
     * missing token, 502 for rejected responses and 504 for network failures or timeouts.
     */
    public static final class MediaException extends IOException {
        public final int status;

        MediaException(int status, String message) {
            super(message);
            this.status = status;
        }

        MediaException(int status, String message, Throwable cause) {
            super(message, cause);
            this.status = status;
        }
    }
}
