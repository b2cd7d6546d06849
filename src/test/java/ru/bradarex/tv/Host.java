/*
 * Test helpers: made-up ROMs, real-time waits that keep the main looper running, and the bridge
 * called the way the page script calls it.
 */
package ru.bradarex.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Shared by the tests to make repeatable fake ROM bytes, to wait on a condition while the main
 * looper advances, and to send bridge commands as JSON strings and parse their replies. upload
 * sends begin, then append blocks, then commit, and needs begin's reply to carry value.token.
 */
final class Host {
    static byte[] rom(int length, boolean header) {
        byte[] bytes = new byte[length];
        // Seeding with the length gives the same bytes for the same size in every run.
        new Random(length).nextBytes(bytes);
        // The four marker bytes go to offsets 0x100 to 0x103, so length must exceed 0x103 or
        // arraycopy throws.
        if (header) System.arraycopy("SEGA".getBytes(), 0, bytes, 0x100, 4);
        return bytes;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall clock; the condition is checked before each 20 ms step, so one that
        // already holds returns at once.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.nanoTime() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static JSONObject request(NativeTvBridge bridge, Object... pairs) throws Exception {
        JSONObject command = new JSONObject();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) command.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(bridge.request(command.toString()));
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * begin, append in 49152-byte blocks and commit; returns commit's reply.
     */
    static JSONObject upload(NativeTvBridge bridge, String kind, byte[] bytes) throws Exception {
        // begin's ok is not checked here, so a refusal without a value makes getJSONObject throw
        // JSONException.
        String token = request(bridge, "command", "begin", "kind", kind, "hash", sha256(bytes), "length", bytes.length)
                .getJSONObject("value").getString("token");
        for (int offset = 0; offset < bytes.length; offset += 49152) {
            byte[] block = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 49152));
            request(bridge, "command", "append", "token", token, "offset", offset, "data", Base64.encodeToString(block, Base64.NO_WRAP));
        }
        return request(bridge, "command", "commit", "token", token);
    }
}
