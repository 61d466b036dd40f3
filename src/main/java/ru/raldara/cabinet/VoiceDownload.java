/*
 * Downloads a model file with a known size and SHA-256 into a ".part" file beside the target, and
 * resumes from its current length with an HTTP Range request. Once the part reaches the size, it
 * is hashed and renamed onto the target. A checksum mismatch deletes the part and throws
 * InvalidModel, so the next attempt starts from zero. Progress.check() runs between steps and
 * gives the caller a point to interrupt at. The HTTPS variant also refuses redirects.
 */
package ru.raldara.cabinet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class VoiceDownload {
    private VoiceDownload() {
    }

    static void fetch(URL url, File target, long size, String sha256, Progress progress)
            throws IOException {
        fetch(url, target, size, sha256, progress, false);
    }

    static void fetchHttps(URL url, File target, long size, String sha256, Progress progress)
            throws IOException {
        // The URL is checked before any connection is made. Only https with no user info, a
        // non-empty host, and the default or 443 port passes.
        requireHttps(url);
        fetch(url, target, size, sha256, progress, true);
    }

    private static void fetch(URL url, File target, long size, String sha256,
                              Progress progress, boolean secureRedirect) throws IOException {
        progress.check();
        File part = new File(target.getParentFile(), target.getName() + ".part");
        long offset = part.length();
        // A part already at full length, for example one left after a failed rename, skips the
        // network and goes straight to verification.
        if (offset == size) {
            verifyAndMove(part, target, size, sha256, progress);
            return;
        }
        if (offset > size) {
            if (!part.delete()) throw new IOException("oversized model fragment");
            offset = 0;
        }
        HttpURLConnection connection = connect(url, offset, progress, secureRedirect);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // 206 is accepted only for a resume whose Content-Range matches exactly. For
                // offset 1000 and size 5000 that is "bytes 1000-4999/5000". Anything else,
                // including a redirect when redirects are disabled, throws.
                if (offset == 0 || code != HttpURLConnection.HTTP_PARTIAL
                        || !("bytes " + offset + "-" + (size - 1) + "/" + size)
                        .equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("unexpected model response " + code);
                }
            } else {
                // A 200 means the server sent the whole file, so writing restarts at 0 and
                // append() truncates the part.
                offset = 0;
            }
            try (InputStream input = connection.getInputStream()) {
                append(input, part, offset, size, progress);
            }
            verifyAndMove(part, target, size, sha256, progress);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection connect(URL url, long offset, Progress progress,
                                             boolean secureRedirect) throws IOException {
        progress.check();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12_000);
        // The HTTPS path gets a shorter read timeout, and redirects are not followed, so any 3xx
        // reaches the status check above as an error.
        connection.setReadTimeout(secureRedirect ? 15_000 : 30_000);
        connection.setUseCaches(false);
        // The identity encoding keeps byte counts and ranges in terms of the raw file, which the
        // size and Content-Range checks depend on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        if (secureRedirect) connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static void requireHttps(URL url) throws IOException {
        int port = url.getPort();
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                || url.getHost().isEmpty() || port != -1 && port != 443) {
            throw new IOException("model download requires HTTPS");
        }
    }

    static void append(InputStream input, File part, long offset, long size,
                       Progress progress) throws IOException {
        progress.check();
        // Appends when offset is positive and truncates at zero, so offset must equal the part's
        // current length.
        try (FileOutputStream output = new FileOutputStream(part, offset > 0)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while (true) {
                progress.check();
                read = input.read(buffer);
                progress.check();
                if (read == -1) break;
                // Written as offset > size - read so the sum cannot overflow. With size 5000,
                // offset 4990 and read 20, 4990 > 4980 throws before anything is written.
                if (offset > size - read) throw new IOException("unexpected model length");
                output.write(buffer, 0, read);
                offset += read;
                progress.transferred(offset);
            }
        }
        // A stream that ends early leaves the part on disk, so a later call resumes from there.
        if (offset != size) throw new IOException("incomplete model");
    }

    static boolean verified(File file, long size, String sha256) throws IOException {
        return verified(file, size, sha256, () -> {});
    }

    /**
     * Returns false without hashing when the file is missing or its length differs. The comparison
     * is an exact string match, so sha256 must be 64 lowercase hex digits.
     */
    private static boolean verified(File file, long size, String sha256,
                                    Runnable checkpoint) throws IOException {
        if (!file.isFile() || file.length() != size) return false;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            throw new AssertionError(missing);
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Runs once per 64 KiB block, which lets a progress check interrupt hashing of a
                // large file.
                checkpoint.run();
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest())
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return sha256.contentEquals(actual);
    }

    static void verifyAndMove(File part, File target, long size, String sha256) throws IOException {
        verifyAndMove(part, target, size, sha256, bytes -> {});
    }

    private static void verifyAndMove(File part, File target, long size, String sha256,
                                      Progress progress) throws IOException {
        progress.verifying();
        boolean accepted = verified(part, size, sha256, progress::check);
        progress.check();
        if (!accepted) {
            // The invalid part is removed so the next fetch starts over instead of resuming
            // corrupt data. If it cannot be removed, an IOException is thrown instead of
            // InvalidModel.
            if (part.exists() && !part.delete())
                throw new IOException("cannot discard invalid fragment");
            throw new InvalidModel();
        }
        // The part is activated only after verification, so the target never holds unchecked bytes
        // from this path.
        if (!part.renameTo(target)) throw new IOException("model file activation");
    }

    interface Progress {
        default void check() {}
        void transferred(long bytes);
        default void verifying() {}
    }

    /**
     * A distinct subtype so callers can tell a checksum mismatch from I/O or HTTP failures.
     */
    static final class InvalidModel extends IOException {
        InvalidModel() {
            super("model checksum");
        }
    }
}
