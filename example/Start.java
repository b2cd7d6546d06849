/*
 * Starts one screen of the app in Robolectric, the app's host here, the way Android would:
 * mvn -q -Pstart test -Dscreen=main|tv [-Dgame=FILE] [-Dorigin=http://127.0.0.1:PORT] [-Dseconds=4]
 * It builds the real activity, hands it the game (a VIEW intent for MainActivity, the bridge's
 * begin/append/commit for TvActivity, as the page script does), lets it run for a few seconds of
 * real time and prints the texts the window shows, then saves a PNG of the window to target/.
 */
package ru.bradarex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives one activity under Robolectric from system properties and reports what its window shows.
 * The start test reads screen, game, origin and seconds, then builds the chosen activity through
 * create, start, resume and visible and gives it window focus. For tv it fetches and finishes the
 * page through the web client and sends the game through the bridge. For main it passes the game
 * as a VIEW intent's file URI, or clicks the check button when there is no game. Both paths then
 * let real time pass with run, print the visible texts, report any alert dialog that is showing
 * and save a window picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "main");
        String game = System.getProperty("game", "");
        String origin = System.getProperty("origin", "");
        // seconds must parse as a long; a non-numeric value throws NumberFormatException before
        // any activity is built.
        long seconds = Long.parseLong(System.getProperty("seconds", "4"));
        Activity activity;
        if (screen.equals("tv")) {
            // An empty origin writes nothing and leaves whatever the preferences already hold;
            // commit writes synchronously, so the value is stored before the activity is built.
            if (!origin.isEmpty()) {
                RuntimeEnvironment.getApplication().getSharedPreferences("instrumentation", 0)
                        .edit().putString("origin", origin).commit();
            }
            ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).create().start().resume().visible();
            // Focus is sent to the window as a separate step after visible, the last thing a real
            // launch would give.
            controller.windowFocusChanged(true);
            TvActivity tv = controller.get();
            activity = tv;
            // A null web view skips the page, the sources line and the upload, leaving only the
            // wait and the reports.
            if (tv.web != null) {
                WebViewClient client = shadowOf(tv.web).getWebViewClient();
                // The client is asked for the page the way the web view would ask while loading
                // origin plus /tv/native, and the response is printed by status and MIME type.
                WebResourceResponse page = client.shouldInterceptRequest(tv.web, tv.origin + "/tv/native");
                System.out.println("Page " + tv.origin + "/tv/native: " + page.getStatusCode() + " " + page.getMimeType());
                // The finished-page callback is called directly, in the order a real load gives:
                // the request first, then the finish.
                client.onPageFinished(tv.web, tv.origin + "/tv/native");
                System.out.println("Sources: " + tv.bridge.sourceUrl());
                // The game file is read whole into memory and sent only after the page is
                // finished.
                if (!game.isEmpty()) upload(tv.bridge, Files.readAllBytes(new File(game).toPath()));
            }
            run(seconds);
            // Metrics are requested after the wait, so they cover the seconds the session has run.
            if (tv.bridge != null) System.out.println("metrics: " + tv.bridge.request("{\"command\":\"metrics\"}"));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The absolute path keeps the file URI valid whatever the working directory is.
            if (!game.isEmpty()) intent.setData(Uri.fromFile(new File(game).getAbsoluteFile()));
            // The explicit class name makes the intent resolve to MainActivity.
            intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
            controller.windowFocusChanged(true);
            activity = controller.get();
            // If no button carries exactly this text, click returns false and the run goes on with
            // whatever the screen shows.
            if (game.isEmpty()) click(activity.getWindow().getDecorView(), "Проверить изображение и звук");
            run(seconds);
        }
        print(activity.getWindow().getDecorView(), "");
        // The latest dialog may be null or not an AlertDialog, and the pattern match skips both; a
        // dismissed dialog is skipped by isShowing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog dialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        }
        // The picture is taken last, after the texts and the dialog have been printed.
        save(activity, screen);
    }

    /**
     * Each step is a JSON command string whose reply is JSON with ok and, for begin, a value
     * holding the token.
     */
    private static void upload(NativeTvBridge bridge, byte[] rom) throws Exception {
        // HexFormat.of() gives lowercase hex with no separators, so a SHA-256 digest becomes 64
        // characters.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(rom));
        JSONObject begin = new JSONObject(bridge.request(new JSONObject().put("command", "begin")
                .put("kind", "rom").put("hash", hash).put("length", rom.length).toString()));
        System.out.println("begin: " + begin);
        // A refused begin is printed and ends the upload, and nothing is appended or committed.
        if (!begin.getBoolean("ok")) return;
        String token = begin.getJSONObject("value").getString("token");
        // A 49152-byte block encodes to exactly 65536 Base64 characters. A 100000-byte game goes
        // at offsets 0, 49152 and 98304, and the last block holds 1696 bytes.
        for (int offset = 0; offset < rom.length; offset += 49152) {
            byte[] block = Arrays.copyOfRange(rom, offset, Math.min(rom.length, offset + 49152));
            String reply = bridge.request(new JSONObject().put("command", "append").put("token", token)
                    .put("offset", offset).put("data", Base64.encodeToString(block, Base64.NO_WRAP)).toString());
            // The first append that is not ok prints its reply and stops, so the token is never
            // committed.
            if (!new JSONObject(reply).getBoolean("ok")) { System.out.println("append: " + reply); return; }
        }
        System.out.println("commit: " + bridge.request(new JSONObject().put("command", "commit").put("token", token).toString()));
        // The game starts paused until the remote sends its first input, as the phone does.
        bridge.request("{\"command\":\"inputs\",\"player1\":0,\"player2\":0,\"paused\":false,\"resume\":true}");
    }

    /**
     * Lets the session thread run in real time while the main looper's clock follows it.
     */
    private static void run(long seconds) throws InterruptedException {
        // The end time is on the wall clock, and each 50 ms sleep is matched by 50 ms of
        // main-looper time, so delayed main-thread work runs close to real pace; 4 seconds gives
        // about 80 rounds.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Depth-first search that clicks the first Button whose text equals label exactly and returns
     * performClick's result. A match whose click returns false lets the search go on to later
     * views.
     */
    private static boolean click(View view, String label) {
        if (view instanceof Button button && button.getText().toString().equals(label)) return button.performClick();
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) if (click(group.getChildAt(i), label)) return true;
        return false;
    }

    /**
     * Prints every visible TextView depth-first, with buttons in brackets. indent is passed on
     * unchanged, so all lines share it, and a view that is not VISIBLE hides its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text) System.out.println(indent + (view instanceof Button ? "[" + text.getText() + "]" : text.getText()));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
    }

    /**
     * The bitmap is at least 1x1 so createBitmap never gets a zero side. Any failure, such as a
     * missing target directory, is printed instead of failing the run.
     */
    private static void save(Activity activity, String screen) {
        try {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start-" + screen + ".png");
            try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
            System.out.println("Window picture: " + file.getAbsolutePath());
        } catch (Throwable error) {
            System.out.println("No window picture: " + error);
        }
    }
}
