/*
 * Runs a JSON command channel for a WebView page: request parses one command, handle dispatches it
 * by name, and the reply is an object with ok plus either value or error. Files (a ROM or a save
 * state) arrive as begin, then ordered base64 append blocks, then commit; bytes stream into a
 * cache temp file while a SHA-256 digest accumulates, and are checked before reaching the host or
 * session. Save states leave through snapshot, token-gated read-state chunks and release-state. At
 * most one upload and one snapshot are held at a time, and request and close are synchronized on
 * this object.
 */
package ru.bradarex.tv;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class NativeTvBridge {
    /**
     * Holds the single in-flight transfer. offset counts the bytes written so far and must equal
     * length at commit. session is the session current at begin, so a state restore can detect a
     * game switch.
     */
    private static final class Upload {
        String kind, hash, token;
        int length, offset;
        File file;
        FileOutputStream stream;
        MessageDigest digest;
        NativeSession session;
    }

    private final TvActivity host;
    private Upload upload;
    private byte[] snapshot;
    private String snapshotToken;
    private long snapshotAt;

    NativeTvBridge(TvActivity host) { this.host = host; }

    @JavascriptInterface
    public String serverOrigin() { return host.origin; }
    @JavascriptInterface
    public String sourceUrl() { return host.sourceUrl(); }
    @JavascriptInterface
    public void reportError(String message) {
        // A null message gets a default text; a longer one is cut to its first 400 characters.
        host.failure(message == null ? "Ошибка ТВ" : message.substring(0, Math.min(message.length(), 400)));
    }
    @JavascriptInterface
    public synchronized String request(String raw) {
        JSONObject out = new JSONObject();
        try {
            // Input over 100,000 characters is rejected before parsing.
            if (host.destroyed || raw == null || raw.length() > 100_000) throw new IllegalStateException("Некорректный запрос ТВ.");
            JSONObject command = new JSONObject(raw);
            Object value = handle(command.getString("command"), command);
            out.put("ok", true).put("value", value == null ? new JSONObject() : value);
        } catch (Exception error) {
            try { out.put("ok", false).put("error", error.getMessage() == null ? "Ошибка приложения ТВ." : error.getMessage()); } catch (Exception ignored) {}
        }
        return out.toString();
    }

    private Object handle(String name, JSONObject c) throws Exception {
        switch (name) {
            case "begin" -> {
                String kind = c.getString("kind");
                String hash = c.getString("hash");
                // The hash must be exactly 64 lowercase hex digits, the same form commit builds
                // from the digest.
                if ((!kind.equals("rom") && !kind.equals("state")) || !hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Некорректная передача.");
                // A ROM may be up to 16,777,216 bytes and a state up to 4,194,304; either must be
                // at least 512 bytes.
                int max = kind.equals("rom") ? 16 * 1024 * 1024 : 4 * 1024 * 1024;
                int length = integer(c, "length", 512, max);
                // A new begin discards any earlier upload, closing its stream and deleting its
                // temp file.
                if (upload != null) cancel();
                Upload u = new Upload();
                u.kind = kind; u.hash = hash; u.length = length; u.token = UUID.randomUUID().toString(); u.session = host.session;
                u.file = File.createTempFile("bradarex-upload-", ".tmp", host.getCacheDir());
                u.stream = new FileOutputStream(u.file);
                u.digest = MessageDigest.getInstance("SHA-256");
                upload = u;
                return new JSONObject().put("token", u.token);
            }
            case "append" -> {
                Upload u = checkUpload(c);
                int offset = integer(c, "offset", 0, u.length);
                // Blocks must arrive in order with no gap or overlap. For example, after two
                // 49152-byte blocks, the next offset must be 98304.
                if (offset != u.offset) throw new IllegalArgumentException("Нарушен порядок передачи.");
                String data = c.getString("data");
                // 65536 base64 characters decode to at most 49152 bytes, which matches the block
                // limit below. The pattern allows only the standard alphabet and up to two padding
                // characters.
                if (data.length() > 65536 || !data.matches("[A-Za-z0-9+/]*={0,2}")) throw new IllegalArgumentException("Некорректный блок.");
                byte[] block = Base64.decode(data, Base64.NO_WRAP);
                // A block must not be empty or run past the declared length. With length 1000 and
                // offset 900, at most 100 bytes fit.
                if (block.length < 1 || block.length > 49152 || block.length > u.length - u.offset) throw new IllegalArgumentException("Неверный размер блока.");
                u.stream.write(block);
                u.digest.update(block);
                u.offset += block.length;
                return null;
            }
            case "commit" -> {
                Upload u = checkUpload(c);
                // The finally block always clears the upload and deletes the temp file, whether
                // commit succeeds or fails. Any retry therefore needs a fresh begin.
                try {
                    if (u.offset != u.length) throw new IllegalStateException("Файл получен не полностью.");
                    u.stream.close();
                    StringBuilder actual = new StringBuilder();
                    // Masking with 0xff keeps negative bytes as two hex digits, so -1 becomes ff,
                    // not a sign-extended value.
                    for (byte value : u.digest.digest()) actual.append(String.format(Locale.US, "%02x", value & 0xff));
                    if (!actual.toString().equals(u.hash)) throw new IllegalStateException("Файл не прошёл проверку целостности.");
                    byte[] bytes = new byte[u.length]; int read = 0;
                    FileInputStream input = new FileInputStream(u.file);
                    // The loop is needed because read may return fewer bytes than asked for.
                    // Reaching end of stream before length bytes is an error.
                    try { while (read < bytes.length) { int count = input.read(bytes, read, bytes.length - read); if (count < 0) throw new IllegalStateException("Неполный файл."); read += count; } }
                    finally { input.close(); }
                    if (!host.active) throw new IllegalStateException("Вернись в приложение ТВ и повтори действие на телефоне.");
                    long frame;
                    // A ROM install reports frame 0. A state restore requires the session captured
                    // at begin to still be current, then returns the frame from restore and
                    // requests a redraw.
                    if (u.kind.equals("rom")) { host.install(bytes); frame = 0; }
                    else { if (u.session == null || host.session != u.session) throw new IllegalStateException("Игра изменилась."); frame = u.session.restore(bytes); host.surface.requestRender(); }
                    return new JSONObject().put("frame", frame);
                } finally { cancel(); }
            }
            case "cancel" -> { if (upload != null && upload.token.equals(c.optString("token"))) cancel(); return null; }
            case "snapshot" -> {
                NativeSession session = session();
                // The state bytes and the frame value from metadata[3] are both read while holding
                // the session's frameLock.
                synchronized (session.frameLock) {
                    snapshot = session.snapshot();
                    snapshotToken = UUID.randomUUID().toString();
                    snapshotAt = System.nanoTime();
                    return new JSONObject().put("token", snapshotToken).put("length", snapshot.length).put("frame", session.metadata[3]);
                }
            }
            case "read-state" -> {
                // The token expires 30,000,000,000 ns (30 s) after the snapshot, measured with the
                // monotonic nanoTime clock. The bytes stay in memory until release-state, the next
                // snapshot or close.
                if (snapshot == null || !snapshotToken.equals(c.getString("token")) || System.nanoTime() - snapshotAt > 30_000_000_000L) throw new IllegalStateException("Чтение сохранения устарело.");
                // An offset equal to snapshot.length passes here, but the next check then rejects
                // any length of 1 or more.
                int offset = integer(c, "offset", 0, snapshot.length), length = integer(c, "length", 1, 49152);
                if (length > snapshot.length - offset) throw new IllegalArgumentException("Неверный блок сохранения.");
                return new JSONObject().put("data", Base64.encodeToString(snapshot, offset, length, Base64.NO_WRAP));
            }
            case "release-state" -> {
                // Only the matching token releases the snapshot; snapshotAt is overwritten by the
                // next snapshot.
                if (snapshotToken != null && snapshotToken.equals(c.optString("token"))) { snapshot = null; snapshotToken = null; }
                return null;
            }
            case "inputs" -> {
                // Each player mask must lie in 0 to 0xFFF, which is 12 bits.
                int p1 = integer(c, "player1", 0, 0xFFF), p2 = integer(c, "player2", 0, 0xFFF);
                boolean paused = bool(c, "paused");
                boolean resume = c.has("resume") && bool(c, "resume");
                NativeSession session = host.session;
                // Input is forwarded as paused while the host is inactive. Focus resume is
                // requested only when asked for, not paused and active. With no session, the input
                // is dropped.
                if (session != null) { session.remoteInput(p1, p2, paused || !host.active); if (resume && !paused && host.active) session.requestFocusResume(); }
                return null;
            }
            case "volume" -> {
                double value = c.getDouble("value");
                // The volume must be a finite value from 0 to 1. It is stored on the host even
                // without a session and pushed to the session only if one exists.
                if (!Double.isFinite(value) || value < 0 || value > 1) throw new IllegalArgumentException("Некорректная громкость.");
                host.volume = (float) value;
                if (host.session != null) host.session.volume(host.volume);
                return null;
            }
            case "display" -> { return host.surface.configure(c.getJSONObject("value")); }
            case "fullscreen" -> { host.fullscreen(bool(c, "value")); return null; }
            case "overlay" -> { host.overlay(bool(c, "value")); return null; }
            case "metrics" -> {
                NativeSession session = host.session;
                // Without a session, the reply gives frame and inputs 0, paused true, loaded and
                // alive false, and an empty failure.
                return new JSONObject().put("text", host.metrics).put("status", host.surface.displayStatus)
                    .put("error", host.surface.displayError).put("frame", session == null ? 0 : session.metadata[3])
                    .put("player1", session == null ? 0 : session.lastInput1).put("player2", session == null ? 0 : session.lastInput2)
                    .put("paused", session == null || session.isPaused()).put("loaded", session != null)
                    .put("alive", session != null && session.isAlive()).put("failure", session == null ? "" : session.failure())
                    .put("engine", "native-rust");
            }
            case "close" -> { cancel(); host.stopSession(); return null; }
            default -> throw new IllegalArgumentException("Неизвестная команда ТВ.");
        }
    }

    /**
     * Fails as stale when there is no upload or the token differs from the one begin returned.
     */
    private Upload checkUpload(JSONObject c) throws Exception { if (upload == null || !upload.token.equals(c.getString("token"))) throw new IllegalStateException("Передача устарела."); return upload; }
    private NativeSession session() { NativeSession value = host.session; if (value == null) throw new IllegalStateException("Сначала выбери игру."); return value; }
    private static int integer(JSONObject c, String name, int min, int max) throws Exception {
        Object value = c.get(name);
        // Accepts only a JSON number with an integral value inside [min, max]. For example, 512.0
        // passes, while 512.5 or the string "512" fail. The range check runs before the cast, so
        // the int conversion cannot overflow.
        if (!(value instanceof Number) || ((Number) value).doubleValue() != Math.rint(((Number) value).doubleValue()) || ((Number) value).doubleValue() < min || ((Number) value).doubleValue() > max) throw new IllegalArgumentException("Некорректный параметр " + name);
        return (int) ((Number) value).doubleValue();
    }
    private static boolean bool(JSONObject c, String name) throws Exception {
        Object value = c.get(name);
        // Only a real JSON boolean passes; the string "true" is rejected. A missing key throws
        // from get.
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("Некорректный параметр " + name);
        return (Boolean) value;
    }
    /**
     * Returns the lowercase hex SHA-256 of the array, in the same format commit compares against.
     */
    private static String hash(byte[] bytes) throws Exception { byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes); StringBuilder out = new StringBuilder(); for (byte value : digest) out.append(String.format(Locale.US, "%02x", value & 0xff)); return out.toString(); }
    /**
     * Errors from closing the stream are ignored, so the file is still deleted and the upload
     * cleared.
     */
    private void cancel() { if (upload != null) { try { upload.stream.close(); } catch (Exception ignored) {} upload.file.delete(); upload = null; } }
    /**
     * Drops any upload and snapshot, and is synchronized against request.
     */
    synchronized void close() { cancel(); snapshot = null; snapshotToken = null; }
}
