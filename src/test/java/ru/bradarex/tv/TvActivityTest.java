/*
 * Drives TvActivity under Robolectric through its NativeTvBridge, sending commands with
 * Host.request and Host.upload and checking each JSON reply's "ok", "value" or "error". Before
 * every test a fresh activity is created, resumed, made visible and given window focus. After
 * every test it is torn down unless a test already destroyed it. The tests cover the WebViewClient
 * that serves the bundled page, the begin/append/commit/cancel upload protocol, chunked save-state
 * reads, remote and display commands, the source-archive server and lifecycle gating of the
 * session.
 */
package ru.bradarex.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.bradarex.tv.Host.request;
import static ru.bradarex.tv.Host.upload;
import static ru.bradarex.tv.Host.waitFor;

import android.app.AlertDialog;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    /**
     * Kept so tests can pause and resume the activity and the teardown can destroy it.
     */
    private ActivityController<TvActivity> controller;
    private TvActivity tv;
    private NativeTvBridge bridge;

    @Before public void start() {
        controller = Robolectric.buildActivity(TvActivity.class).create().start().resume().visible();
        controller.windowFocusChanged(true);
        tv = controller.get();
        bridge = tv.bridge;
    }

    /**
     * Teardown runs only if the activity is still alive, because a test may already have ended it.
     */
    @After public void close() { if (!tv.isDestroyed()) controller.pause().stop().destroy(); }

    /**
     * Fails with the whole reply as the message if the reply reports success; otherwise returns
     * the error text so tests can compare it.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getString("error");
    }

    private JSONObject metrics() throws Exception { return request(bridge, "command", "metrics").getJSONObject("value"); }

    /**
     * Uploads a 64 KiB ROM, clears both players' inputs, unpauses with "resume", then waits for
     * the first frame, so callers start with a running session. A failing metrics call inside the
     * wait is rethrown as an AssertionError.
     */
    private void play() throws Exception {
        assertTrue(upload(bridge, "rom", Host.rom(64 * 1024, true)).getBoolean("ok"));
        request(bridge, "command", "inputs", "player1", 0, "player2", 0, "paused", false, "resume", true);
        waitFor("frames", () -> { try { return metrics().getLong("frame") > 0; } catch (Exception e) { throw new AssertionError(e); } });
    }

    /**
     * Reads the stream to its end; try-with-resources closes both the input and the buffer.
     */
    private static byte[] read(InputStream input) throws IOException {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) { input.transferTo(output); return output.toByteArray(); }
    }

    /**
     * Only exact paths on the tv.example origin are served. The page comes back with 200 and a CSP
     * that limits scripts to 'self', and app.js comes back typed as JavaScript. A foreign host, a
     * query, a fragment, a dot-segment path or an unknown file gets 403. A null result for
     * /api/config leaves that request to the WebView's own loading.
     */
    @Test public void requestFilterServesOnlyTheBundledPageUnderTheOrigin() throws Exception {
        WebViewClient client = shadowOf(tv.web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(tv.web, "https://tv.example/tv/native");
        assertEquals(200, page.getStatusCode());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self';"));
        assertTrue(new String(read(page.getData()), "UTF-8").contains("<script src=\"app.js\"></script>"));
        assertEquals("application/javascript", client.shouldInterceptRequest(tv.web, "https://tv.example/app.js").getMimeType());
        for (String url : new String[] {"https://other.example/tv/native", "https://tv.example/tv/native?v=1",
                "https://tv.example/tv/native#top", "https://tv.example/a/../index.html", "https://tv.example/missing.js"}) {
            assertEquals(url, 403, client.shouldInterceptRequest(tv.web, url).getStatusCode());
        }
        assertNull(client.shouldInterceptRequest(tv.web, "https://tv.example/api/config"));
    }

    /**
     * The inputs are sent again without "resume", and the frame counter must still rise past the
     * recorded value, which shows the session keeps running on its own.
     */
    @Test public void romUploadStartsASessionThatRuns() throws Exception {
        play();
        JSONObject metrics = metrics();
        assertTrue(metrics.getBoolean("loaded") && metrics.getBoolean("alive"));
        long frame = metrics.getLong("frame");
        request(bridge, "command", "inputs", "player1", 0, "player2", 0, "paused", false);
        waitFor("more frames", () -> { try { return metrics().getLong("frame") > frame; } catch (Exception e) { throw new AssertionError(e); } });
    }

    /**
     * Three upload failures. A begin whose hash is that of a single zero byte is refused only at
     * commit, after the 1024 bytes were appended. An append at offset 512 with nothing written at
     * 0 is refused as out of order. After cancel, the same token is stale. None of these loads a
     * game.
     */
    @Test public void uploadsAreRefusedOnWrongHashOrderOrToken() throws Exception {
        byte[] rom = Host.rom(1024, true);
        String data = Base64.encodeToString(rom, Base64.NO_WRAP);
        // begin hands back a token that names this transfer in later append, commit and cancel
        // calls.
        String token = request(bridge, "command", "begin", "kind", "rom", "hash", Host.sha256(new byte[1]), "length", 1024).getJSONObject("value").getString("token");
        request(bridge, "command", "append", "token", token, "offset", 0, "data", data);
        assertEquals("Файл не прошёл проверку целостности.", error(request(bridge, "command", "commit", "token", token)));

        token = request(bridge, "command", "begin", "kind", "rom", "hash", Host.sha256(rom), "length", 1024).getJSONObject("value").getString("token");
        assertEquals("Нарушен порядок передачи.", error(request(bridge, "command", "append", "token", token, "offset", 512, "data", data)));
        request(bridge, "command", "cancel", "token", token);
        assertEquals("Передача устарела.", error(request(bridge, "command", "append", "token", token, "offset", 0, "data", data)));
        assertFalse(metrics().getBoolean("loaded"));
    }

    /**
     * snapshot returns a token, the state length and the frame. The state is read in 200-byte
     * chunks, and the last chunk is shortened by Math.min; a length of 450 gives reads of 200, 200
     * and 50. An unknown token and a released token both give the same staleness error.
     */
    @Test public void saveStatesAreReadInChunksAndRestoredIntoTheSameGame() throws Exception {
        play();
        JSONObject snapshot = request(bridge, "command", "snapshot").getJSONObject("value");
        String token = snapshot.getString("token");
        int length = snapshot.getInt("length");
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        for (int offset = 0; offset < length; offset += 200) {
            String data = request(bridge, "command", "read-state", "token", token, "offset", offset, "length", Math.min(200, length - offset))
                    .getJSONObject("value").getString("data");
            state.write(Base64.decode(data, Base64.NO_WRAP));
        }
        assertEquals("Чтение сохранения устарело.", error(request(bridge, "command", "read-state", "token", "other", "offset", 0, "length", 1)));
        request(bridge, "command", "release-state", "token", token);
        assertEquals("Чтение сохранения устарело.", error(request(bridge, "command", "read-state", "token", token, "offset", 0, "length", 1)));

        // Uploading the read bytes back must restore the exact frame the snapshot was taken at.
        assertEquals(snapshot.getLong("frame"), upload(bridge, "state", state.toByteArray()).getJSONObject("value").getLong("frame"));

        String stale = request(bridge, "command", "begin", "kind", "state", "hash", Host.sha256(state.toByteArray()), "length", length).getJSONObject("value").getString("token");
        request(bridge, "command", "append", "token", stale, "offset", 0, "data", Base64.encodeToString(state.toByteArray(), Base64.NO_WRAP));
        // Installing a different 32 KiB ROM between append and commit changes the game under the
        // pending state transfer, so its commit is refused.
        tv.install(Host.rom(32 * 1024, true));
        assertEquals("Игра изменилась.", error(request(bridge, "command", "commit", "token", stale)));
    }

    /**
     * Inputs are confirmed through the player1 metric. A volume of 1.5 is refused while 0.5 is
     * accepted. Hiding the overlay sets the WebView's alpha to 0. An unknown command is refused,
     * and close unloads the game.
     */
    @Test public void remoteCommandsReachTheSessionAndBadOnesAreRefused() throws Exception {
        play();
        request(bridge, "command", "inputs", "player1", 0x10, "player2", 0, "paused", false);
        waitFor("input", () -> { try { return metrics().getInt("player1") == 0x10; } catch (Exception e) { throw new AssertionError(e); } });
        assertEquals("Некорректная громкость.", error(request(bridge, "command", "volume", "value", 1.5)));
        assertTrue(request(bridge, "command", "volume", "value", 0.5).getBoolean("ok"));
        assertTrue(request(bridge, "command", "fullscreen", "value", false).getBoolean("ok"));
        assertTrue(request(bridge, "command", "overlay", "value", false).getBoolean("ok"));
        // The overlay change is only visible after the main looper has run its queued work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0f, tv.web.getAlpha(), 0f);
        assertEquals("Неизвестная команда ТВ.", error(request(bridge, "command", "reboot")));
        request(bridge, "command", "close");
        assertFalse(metrics().getBoolean("loaded"));
    }

    /**
     * With forceLite, a crt-royale request reports mode "lite", and the metrics status equals
     * CrtPipeline.liteStatus(false). A bloom of 5 is refused while 1 is accepted. Plain scanlines
     * leaves both status and error empty.
     */
    @Test public void displayAppliesCrtSettingsAndMetricsReportTheStatus() throws Exception {
        JSONObject lite = request(bridge, "command", "display", "value", new JSONObject().put("mode", "crt-royale").put("forceLite", true).put("bloom", 1));
        assertEquals("lite", lite.getJSONObject("value").getString("mode"));
        assertEquals(CrtPipeline.liteStatus(false), metrics().getString("status"));
        assertEquals("Некорректный параметр bloom", error(request(bridge, "command", "display", "value", new JSONObject().put("mode", "scanlines").put("bloom", 5))));
        assertEquals("scanlines", request(bridge, "command", "display", "value", new JSONObject().put("mode", "scanlines")).getJSONObject("value").getString("mode"));
        assertEquals("", metrics().getString("status"));
        assertEquals("", metrics().getString("error"));
    }

    /**
     * The bridge's source URL must serve exactly the bundled corresponding-source.tar.gz, and
     * other paths on that server get 404. Back opens a confirmation. The negative button makes the
     * activity active again. The positive button finishes it, after which the server no longer
     * answers.
     */
    @Test public void sourceArchiveIsServedUntilExit() throws Exception {
        URL url = new URL(bridge.sourceUrl());
        byte[] served = read(url.openStream());
        assertArrayEquals(read(tv.getAssets().open("corresponding-source.tar.gz")), served);
        HttpURLConnection other = (HttpURLConnection) new URL(url, "/other").openConnection();
        assertEquals(404, other.getResponseCode());

        // The activity turns inactive as soon as the exit confirmation appears.
        tv.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(tv.active);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(tv.active);
        tv.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(tv.isFinishing());
        try {
            read(url.openStream());
            fail("The source server still answers after exit");
        } catch (IOException expected) {
        }
    }

    /**
     * Pausing marks the activity inactive, tells the page through __bradarexLifecycle(false) and
     * makes uploads fail with a "return to the app" error. Resuming reverses both.
     */
    @Test public void pauseAndResumeDisallowAndAllowTheSession() throws Exception {
        play();
        controller.pause();
        assertFalse(tv.active);
        assertTrue(shadowOf(tv.web).getLastEvaluatedJavascript().endsWith("__bradarexLifecycle(false)"));
        assertTrue(error(upload(bridge, "rom", Host.rom(1024, true))).startsWith("Вернись в приложение ТВ"));
        controller.resume();
        assertTrue(tv.active);
        assertTrue(shadowOf(tv.web).getLastEvaluatedJavascript().endsWith("__bradarexLifecycle(true)"));
    }
}
