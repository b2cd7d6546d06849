/*
 * Checks a server for a newer build of this app and downloads it into a cache directory. check
 * first removes stale cache files, then fetches a small JSON descriptor, validates each field, and
 * returns a Release only when its versionCode is above the installed one and the device SDK meets
 * minSdk. download then streams the APK for that Release into a temp file while hashing it. It
 * checks size, SHA-256, package name, version and signature against the installed package, and
 * only then renames the file to Release.fileName. Both requests use the settings in connect.
 */
package ru.bradarex.tv;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

final class TvUpdateClient {
    /**
     * Upper bound for the descriptor's bytes field: 128 MiB, that is 134,217,728 bytes.
     */
    private static final int MAX_APK_BYTES = 128 * 1024 * 1024;
    /**
     * Ten-minute budget for one whole download, measured with elapsedRealtime so wall-clock
     * changes do not shorten or extend it.
     */
    private static final long DOWNLOAD_TIMEOUT_MS = 10 * 60 * 1000L;
    private final URL origin;
    private final PackageManager packages;
    private final String packageName;

    TvUpdateClient(URL origin, PackageManager packages, String packageName) {
        this.origin = origin;
        this.packages = packages;
        this.packageName = packageName;
    }

    private HttpURLConnection connect(String path) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin, path).openConnection();
        // Redirects are not followed, so a 3xx answer fails the status checks in check and
        // download instead of being chased.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        // Requests an unencoded body so the bytes counted and hashed are the file's own bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Returns null on a 404, when the offered build is not newer than the installed one, or when
     * it needs a higher SDK; every other failure throws, including NameNotFoundException from
     * installed().
     */
    Release check(File cacheDir) throws Exception {
        int installed = installed().versionCode;
        // Drop partial downloads and cached APKs that are not newer than the installed version.
        File[] cached = cacheDir.listFiles((directory, name) -> {
            // Leftover temp files from download are removed whatever version they hold.
            if (name.matches("update-[0-9]+\\.part\\.apk")) {
                return true;
            }
            if (!name.matches("update-[1-9][0-9]{0,9}-[0-9a-f]{64}\\.apk")) {
                return false;
            }
            // With a limit of 3 the hash stays in the last part, so index 1 is the version:
            // update-42-<hash>.apk gives 42. It is parsed as long because ten digits can exceed
            // int.
            return Long.parseLong(name.split("-", 3)[1]) <= installed;
        });
        // listFiles returns null if the directory is missing or unreadable.
        if (cached != null) {
            for (File file : cached) {
                file.delete();
            }
        }
        HttpURLConnection connection = connect("/api/tv/update");
        try {
            int code = connection.getResponseCode();
            if (code == 404) {
                return null;
            }
            if (code != 200) {
                throw new java.io.IOException("Update check returned " + code);
            }
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[1024];
                while (true) {
                    int count = input.read(chunk);
                    if (count == -1) {
                        break;
                    }
                    // Caps the descriptor at 4096 bytes, checked before each write so the buffer
                    // never grows past the cap.
                    if (body.size() + count > 4096) {
                        throw new java.io.IOException("Update descriptor too large");
                    }
                    body.write(chunk, 0, count);
                }
            }
            org.json.JSONObject descriptor = new org.json.JSONObject(new String(body.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            // Only schema version 1 passes; the value itself is not kept.
            integer(descriptor, "schemaVersion", 1, 1);
            // get throws if the key is missing, and a non-string value never equals the name.
            if (!packageName.equals(descriptor.get("packageName"))) {
                throw new java.io.IOException("Unexpected update package");
            }
            int versionCode = integer(descriptor, "versionCode", 1, Integer.MAX_VALUE);
            int minSdk = integer(descriptor, "minSdk", 23, 100);
            int bytes = integer(descriptor, "bytes", 1, MAX_APK_BYTES);
            String version = descriptor.getString("versionName");
            String sha256 = descriptor.getString("sha256");
            if (!version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}-tv-beta") || !sha256.matches("[0-9a-f]{64}")) {
                throw new java.io.IOException("Invalid update descriptor");
            }
            // All validation runs before these returns, so a malformed descriptor throws even when
            // no update would apply.
            if (versionCode <= installed) return null;
            if (minSdk > Build.VERSION.SDK_INT) return null;
            return new Release(versionCode, bytes, version, sha256);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts a JSON number only if it is a whole value in [min, max]. 2.5 fails because (int) 2.5
     * is 2, and the string "3" fails the instanceof test.
     */
    private static int integer(org.json.JSONObject object, String name, int min, int max) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Number)) throw new java.io.IOException("Invalid " + name);
        double number = ((Number) value).doubleValue();
        if (number < min || number > max || number != (int) number) throw new java.io.IOException("Invalid " + name);
        return (int) number;
    }

    private PackageInfo installed() throws PackageManager.NameNotFoundException {
        return packages.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    File download(Release release, File cacheDir, Progress progress) throws Exception {
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new java.io.IOException("Cannot create update cache");
        }

        File cached = new File(cacheDir, release.fileName());
        // The temp name begins with update- and ends in .part.apk, the shape of the partial files
        // that check sweeps.
        File partial = File.createTempFile("update-", ".part.apk", cacheDir);
        HttpURLConnection connection = null;
        try {
            // The URL carries the expected versionCode; the reply is matched against the
            // descriptor only after the download.
            connection = connect("/tv/download.apk?v=" + release.code);
            if (connection.getResponseCode() != 200) {
                throw new java.io.IOException("APK download unavailable");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int downloaded = 0;
            int lastProgress = -1;
            long started = SystemClock.elapsedRealtime();
            try (java.io.InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] chunk = new byte[64 * 1024];
                while (true) {
                    int read = input.read(chunk);
                    if (read == -1) break;
                    // Checked after each read returns, so a stalled read still waits out the 12 s
                    // read timeout before an interrupt or the ten-minute limit takes effect.
                    if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() - started > DOWNLOAD_TIMEOUT_MS) {
                        throw new java.io.IOException("APK download interrupted");
                    }
                    downloaded += read;
                    // Stops as soon as the stream exceeds the declared size, which bounds disk
                    // use.
                    if (downloaded > release.bytes) throw new java.io.IOException("APK larger than expected");
                    digest.update(chunk, 0, read);
                    output.write(chunk, 0, read);
                    // Long arithmetic is needed because 128 MiB times 100 exceeds
                    // Integer.MAX_VALUE. For example, 3,000,000 of 12,000,000 bytes gives 25, and
                    // the callback fires only when the whole percent changes.
                    int percent = (int) (downloaded * 100L / release.bytes);
                    if (percent != lastProgress) { lastProgress = percent; progress.update(percent); }
                }
            }
            // A short stream is caught here, since the loop only rejects excess bytes.
            if (downloaded != release.bytes || !release.sha256.equals(hex(digest.digest()))) {
                throw new java.io.IOException("APK checksum mismatch");
            }
            // Runs on the complete temp file, before it takes the cached name.
            verifyPackage(partial, release);
            if (Thread.currentThread().isInterrupted()) throw new java.io.IOException("APK download interrupted");
            // Any existing file with the target name is deleted before the rename.
            if (cached.exists() && !cached.delete()) throw new java.io.IOException("Cannot replace cached APK");
            if (!partial.renameTo(cached)) throw new java.io.IOException("Cannot commit APK download");
            return cached;
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename the temp file no longer exists, so this removes it only
            // after a failure.
            if (partial.exists()) partial.delete();
        }
    }

    /**
     * Accepts the archive only if its package name, versionCode and versionName match the Release,
     * it is newer than the installed build, and it has exactly one signature, with the installed
     * signature array equal to it.
     */
    private void verifyPackage(File file, Release release) throws Exception {
        PackageInfo current = installed();
        PackageInfo candidate = packages.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (candidate == null || !packageName.equals(candidate.packageName)
                || candidate.versionCode != release.code || candidate.versionCode <= current.versionCode
                || !release.version.equals(candidate.versionName)
                || candidate.signatures == null || candidate.signatures.length != 1
                || !java.util.Arrays.equals(current.signatures, candidate.signatures)) {
            throw new java.io.IOException("APK version or signature does not match BradaRex TV");
        }
    }

    /**
     * Lowercase hex, two characters per byte, high nibble first: byte 0xA7 gives "a7", the same
     * format the descriptor's sha256 must use.
     */
    private static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = alphabet[(bytes[i] & 0xff) >>> 4];
            out[i * 2 + 1] = alphabet[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    interface Progress { void update(int percent); }
    static final class Release {
        final int code;
        final int bytes;
        final String version;
        final String sha256;
        Release(int code, int bytes, String version, String sha256) {
            this.code = code; this.bytes = bytes; this.version = version; this.sha256 = sha256;
        }
        /**
         * Produces names that pass the filter in check and the pattern TvUpdateProvider accepts.
         */
        String fileName() { return "update-" + code + "-" + sha256 + ".apk"; }
    }
}
