/*
 * Hosts a game surface under a transparent WebView whose page is served only from bundled assets
 * under the origin, with a NativeTvBridge exposed to page scripts. onCreate first starts a
 * SourceServer over a bundled archive, then builds the views, the request filter and TvUpdater.
 * install and stopSession swap the NativeSession that is shared by the surface and the listener
 * callbacks, and each callback checks that its own session is still the current one. Lifecycle
 * callbacks, window focus and the exit dialog recompute the active flag, pass it to the session,
 * and push the lifecycle and exit-prompt state into page scripts. exitApplication and onDestroy
 * both close the source server, the bridge and the session.
 */
package ru.bradarex.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class TvActivity extends Activity {
    /**
     * Stays null when onCreate returns early after a source-server failure, so later callbacks
     * null-check it.
     */
    WebView web;
    /**
     * Its session field is set and cleared only by install and stopSession, inside their
     * synchronized blocks.
     */
    GameSurface surface;
    NativeTvBridge bridge;
    private TvUpdater updater;
    private AlertDialog exitDialog;
    /**
     * resumed, exitPrompt and exiting, together with destroyed and window focus, feed
     * allowForeground, lifecycle and the update checks.
     */
    private boolean resumed;
    private boolean exitPrompt;
    private boolean exiting;
    /**
     * Set only on API 33 and above; onDestroy runs it to unregister the back callback.
     */
    private Runnable removeBackCallback;
    volatile String metrics = "";
    /**
     * Written under the activity lock but read without it from listener callbacks and UI code,
     * hence volatile.
     */
    volatile NativeSession session;
    /**
     * Applied to each new session before it starts.
     */
    volatile float volume = 0.7f;
    /**
     * Recomputed by allowForeground; install refuses to start or publish a session while it is
     * false.
     */
    volatile boolean active;
    volatile boolean destroyed;
    /**
     * Every served request must start with this prefix plus a slash; debug builds may replace it
     * in onCreate.
     */
    String origin = "https://tv.example";
    /**
     * Last requested fullscreen state, reapplied on resume and whenever focus returns.
     */
    private boolean immersive = true;
    /**
     * Set by the first onPageFinished; canShowUpdate stays false until then.
     */
    private boolean updateScreenReady;
    private volatile SourceServer sourceServer;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // If the archive cannot be opened, a non-cancelable dialog whose only button removes the
        // task is shown and the rest of setup is skipped.
        try {
            startSourceServer();
        } catch (IOException cause) {
            new AlertDialog.Builder(this)
                    .setTitle("\u0418\u0441\u0445\u043e\u0434\u043d\u0438\u043a\u0438 \u0438 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b")
                    .setMessage("\u0412 \u044d\u0442\u043e\u0439 \u0441\u0431\u043e\u0440\u043a\u0435 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0430\u0440\u0445\u0438\u0432 \u0438\u0441\u0445\u043e\u0434\u043d\u0438\u043a\u043e\u0432. \u041f\u0435\u0440\u0435\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438 BradaRex TV \u0438\u0437 \u043f\u043e\u043b\u043d\u043e\u0433\u043e APK.")
                    .setCancelable(false)
                    .setPositiveButton("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", (dialog, id) -> finishAndRemoveTask())
                    .show();
            return;
        }
        String requested = getSharedPreferences("instrumentation", MODE_PRIVATE).getString("origin", "");
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Debug builds may point the web UI at a local development server.
        if (debug && requested.matches("http://(localhost|127\\.0\\.0\\.1):[0-9]{1,5}")) origin = requested;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface = new GameSurface(this);
        // The surface is added first and the WebView on top with a transparent background, so the
        // game shows through; overlay() hides the page by alpha.
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        bridge = new NativeTvBridge(this);
        // Page scripts reach native code only through this bridge object.
        web.addJavascriptInterface(bridge, "BradaRexNative");
        WebView.setWebContentsDebuggingEnabled(debug);
        web.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Page console output is logged with its line number, and returning true marks the
                // message as handled.
                Log.i("BradaRexWeb", message.message() + " @" + message.lineNumber());
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return resource(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return resource(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                lifecycle();
                updateScreenReady = true;
                if (updater != null) updater.refresh();
            }
        });
        // resource() maps this path to the bundled index.html.
        web.loadUrl(origin + "/tv/native");
        fullscreen(true);
        updater = new TvUpdater(this, root, origin);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 back gestures arrive through the dispatcher, which forwards to
            // onBackPressed; older versions call the override directly.
            removeBackCallback = BackNavigation.install(this);
        }
    }

    private void startSourceServer() throws IOException {
        AssetManager assets = getApplicationContext().getAssets();
        long size;
        // openFd gives the length without reading the archive; a missing or compressed asset
        // throws IOException, which onCreate turns into the error dialog.
        try (AssetFileDescriptor descriptor = assets.openFd("corresponding-source.tar.gz")) {
            size = descriptor.getLength();
        }
        sourceServer = new SourceServer(new SourceServer.InputSource() {
            @Override
            public long length() {
                return size;
            }
            @Override
            public InputStream open() throws IOException {
                // Each open call returns a fresh streaming read of the archive.
                return assets.open("corresponding-source.tar.gz", AssetManager.ACCESS_STREAMING);
            }
        });
    }

    String sourceUrl() {
        // Reads the volatile field once so a concurrent close cannot null it between the check and
        // the url call; an empty string means no server.
        SourceServer server = sourceServer;
        return server == null ? "" : server.url();
    }

    private void closeSourceServer() {
        SourceServer server = sourceServer;
        // The field is cleared before closing, so a second call, as from exitApplication followed
        // by onDestroy, finds null and does nothing.
        sourceServer = null;
        if (server != null) server.close();
    }

    // Serves bundled web assets for the app origin; any other request is refused.
    private WebResourceResponse resource(String raw) {
        try {
            Uri request = Uri.parse(raw);
            // Anything off the origin, or carrying a query or fragment, gets a 403; for example
            // origin plus "/app.js?v=1" is blocked.
            if (!raw.startsWith(origin + "/") || request.getEncodedQuery() != null || request.getFragment() != null)
                return blocked();
            String path = request.getEncodedPath();
            // Returning null lets the WebView fetch the config endpoint from the network itself.
            if (path.equals("/api/config")) return null;
            if (path.equals("/tv/native")) path = "/index.html";
            // Only letters, digits and "_./-" are allowed, so "/js/app.js" passes while "/a/../b",
            // "/a//b" or a percent-escaped path is refused.
            if (!path.matches("/[A-Za-z0-9_./-]+") || path.contains("..") || path.contains("//"))
                return blocked();
            // Chosen by extension; any other extension is served as HTML.
            String type = path.endsWith(".js") ? "application/javascript" :
                    path.endsWith(".css") ? "text/css" :
                    path.endsWith(".svg") ? "image/svg+xml" :
                    path.endsWith(".png") ? "image/png" :
                    path.endsWith(".woff2") ? "font/woff2" :
                    path.endsWith(".json") ? "application/json" : "text/html";
            Map<String,String> headers = new HashMap<>();
            // connect-src also allows the origin with its scheme switched to WebSocket, for
            // example https to wss.
            headers.put("Content-Security-Policy",
                    "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self'; connect-src 'self' " + origin.replaceFirst("^http", "ws") + "; frame-src 'none'; object-src 'none'; base-uri 'none'");
            headers.put("Cache-Control", "no-store");
            // A path with no matching asset throws, and the catch turns it into a 403.
            return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, getAssets().open("web" + path));
        } catch (Exception ignored) {
            return blocked();
        }
    }

    private WebResourceResponse blocked() {
        // An empty 403 body, shared by every refusal.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Synchronized with stopSession so session swaps never interleave; the caller blocks until the
     * new session is ready or fails.
     */
    synchronized void install(byte[] game) throws Exception {
        if (destroyed || !active) {
            throw new IllegalStateException("\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0422\u0412 \u043d\u0435 \u0430\u043a\u0442\u0438\u0432\u043d\u043e.");
        }
        // The listener is built before the session exists, so this slot lets each callback compare
        // against its own session and ignore events once a newer one has replaced it.
        final NativeSession[] slot = new NativeSession[1];
        NativeSession created = new NativeSession(game, (AudioManager)getSystemService(AUDIO_SERVICE), new NativeSession.Listener(){
            @Override
            public void metrics(String text) {
                if (TvActivity.this.session == slot[0]) {
                // Combines device, ABI and process bitness details with the surface dimensions and
                // the session's text, then logs the result.
                TvActivity.this.metrics = Build.MODEL + " \u00b7 Android " + Build.VERSION.RELEASE + " \u00b7 " +
                    android.text.TextUtils.join("/", Build.SUPPORTED_ABIS) +
                    " \u00b7 \u043f\u0440\u043e\u0446\u0435\u0441\u0441 " + (Process.is64Bit() ? "64" : "32") + " \u0431\u0438\u0442\u0430 \u00b7 " + Build.HARDWARE +
                    "\n" + surface.dimensions() + "\n" + text;
                Log.i("BradaRexBenchmark", TvActivity.this.metrics);
                }
            }

            @Override
            public void failed(String message) {
                if (TvActivity.this.session == slot[0]) {
                    // Hops to the UI thread and rechecks, since the activity may be destroyed or
                    // the session replaced in between.
                    runOnUiThread(() -> {
                        if (!destroyed && TvActivity.this.session == slot[0]) {
                            web.evaluateJavascript("window.__bradarexTerminated&&window.__bradarexTerminated(" + JSONObject.quote(message) + ")", null);
                        }
                    });
                }
            }

            @Override
            public void interrupted() {
                if (TvActivity.this.session == slot[0]) {
                    // Routes through failure(), which pauses the current session and notifies the
                    // page.
                    failure("\u0418\u0433\u0440\u0430 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430. \u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438 \u043d\u0430 \u043f\u0435\u0440\u0432\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435.");
                }
            }
        }, () -> {
            if (session == slot[0]) surface.requestRender();
        });
        // Filled before start so callbacks fired during startup already match.
        slot[0] = created;
        created.allow(active);
        // Starts paused, with the current active flag and volume.
        created.pause(true);
        created.volume(volume);
        created.start();
        try {
            created.awaitReady();
            // The activity may pause or be destroyed while waiting for readiness, so the condition
            // is checked again.
            if (destroyed || !active) throw new IllegalStateException("\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0422\u0412 \u043d\u0435 \u0430\u043a\u0442\u0438\u0432\u043d\u043e.");
        } catch (Exception error) {
            // Only the new session is stopped on failure; any old session keeps running.
            created.stop();
            throw error;
        }
        // The new session is published to the field and the surface before the old one is stopped,
        // so the surface switches directly.
        NativeSession old = session;
        session = created;
        surface.session = created;
        if (old != null) old.stop();
        surface.requestRender();
        // canShowUpdate depends on there being no session, so the updater re-evaluates on the UI
        // thread.
        if (updater != null) runOnUiThread(updater::refresh);
    }

    synchronized void stopSession() {
        // Clears both references before stopping the old session; the surface check covers the
        // early return in onCreate.
        NativeSession old = session;
        session = null;
        if (surface != null) {
            surface.session = null;
        }
        if (old != null) old.stop();
        if (surface != null) {
            surface.requestRender();
        }
        if (updater != null) runOnUiThread(updater::refresh);
    }

    void failure(String message) {
        NativeSession current = session;
        // Pauses the session right away, then informs the page with the message escaped by
        // JSONObject.quote into a JavaScript string literal.
        if (current != null) current.pause(true);
        runOnUiThread(() -> {
            if (!destroyed) {
                web.evaluateJavascript("window.__bradarexInterrupted&&window.__bradarexInterrupted(" + JSONObject.quote(message) + ")", null);
            }
        });
    }

    void fullscreen(boolean enabled) {
        // The flag is stored immediately; the window changes are applied on the UI thread.
        immersive = enabled;
        runOnUiThread(() -> {
            Window window = getWindow();
            if (enabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            View decor = getWindow().getDecorView();
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            // Sticky immersive mode hides the status and navigation bars; when disabled, only
            // LAYOUT_STABLE remains.
            if (enabled) flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decor.setSystemUiVisibility(flags);
        });
    }

    void overlay(boolean visible) {
        runOnUiThread(() -> {
            // Alpha 0 hides the page without unloading it, leaving the game surface visible.
            if (!destroyed) web.setAlpha(visible ? 1f : 0f);
        });
    }

    private void allowForeground() {
        // For example, while the exit dialog is up, exitPrompt is true, so active becomes false
        // and the session is not allowed to run.
        active = resumed && hasWindowFocus() && !exitPrompt && !exiting && !destroyed;
        NativeSession current = session;
        if (current != null) current.allow(active);
    }

    private void lifecycle() {
        // Unlike active, this stays true while the exit dialog holds focus: window focus is lost
        // but exitPrompt is set, so the page is still told it is visible.
        boolean value = resumed && (hasWindowFocus() || exitPrompt) && !exiting && !destroyed;
        if (web != null && !destroyed && !exiting) web.evaluateJavascript(
                "window.__bradarexExitPrompt&&window.__bradarexExitPrompt(" + exitPrompt + ");" +
                "window.__bradarexLifecycle&&window.__bradarexLifecycle(" + value + ")", null);
    }

    private void restorePromptFocus() {
        // exitPrompt is cleared only once the dialog is gone and focus is back; if dismissal comes
        // first, the later focus change clears it.
        if (exitDialog == null && resumed && hasWindowFocus() && !exiting && !destroyed) {
            exitPrompt = false;
        }
        allowForeground(); lifecycle();
    }

    boolean isUpdateForeground() {
        return resumed && !exitPrompt && !exiting && !destroyed;
    }

    boolean canShowUpdate() {
        // Also requires a loaded page, window focus and no running session.
        return updateScreenReady && isUpdateForeground() && hasWindowFocus() && session == null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session is allowed again before the views resume.
        resumed = true; allowForeground();
        if (surface != null) surface.onResume();
        if (web != null) web.onResume();
        restorePromptFocus(); fullscreen(immersive);
        if (updater != null) { updater.check(); updater.refresh(); }
    }

    @Override
    protected void onPause() {
        // The session is disallowed and the page told before the views pause.
        resumed = false; allowForeground(); lifecycle();
        if (web != null) web.onPause();
        if (surface != null) surface.onPause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus); restorePromptFocus();
        // Re-applies immersive mode because the system may reveal the bars while focus is
        // elsewhere.
        if (focus && !exiting) { fullscreen(immersive); if (updater != null) updater.refresh(); }
    }

    @Override
    public void onBackPressed() {
        if (destroyed || exiting || isFinishing()) return;
        // A second back press cancels the open dialog instead of stacking another.
        if (exitDialog != null) { exitDialog.cancel(); return; }
        // Set before the dialog shows, so the session stops being allowed at once.
        exitPrompt = true; allowForeground(); lifecycle();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 BradaRex TV?")
                .setNegativeButton("\u041e\u0441\u0442\u0430\u0442\u044c\u0441\u044f", (d, i) -> {})
                .setPositiveButton("\u0412\u044b\u0439\u0442\u0438", (d, i) -> exitApplication())
                .create();
        exitDialog = dialog;
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> {
            // Clears the reference only if it still points at this dialog.
            if (exitDialog == dialog) exitDialog = null;
            restorePromptFocus();
        });
        dialog.setOnShowListener(d -> {
            Button stay = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Focuses the stay button so the default choice on a D-pad is to remain.
            stay.setFocusableInTouchMode(true); stay.requestFocus();
        });
        dialog.show();
    }

    private void exitApplication() {
        // With exiting set, active becomes false and lifecycle no longer calls into the page.
        exiting = true; exitPrompt = true; allowForeground(); lifecycle();
        closeSourceServer();
        if (bridge != null) bridge.close();
        stopSession(); finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        // Set first so queued UI runnables and a pending install see the activity as gone.
        destroyed = true; active = false;
        if (updater != null) updater.close();
        closeSourceServer();
        if (removeBackCallback != null) removeBackCallback.run();
        if (exitDialog != null) { exitDialog.dismiss(); exitDialog = null; }
        if (bridge != null) bridge.close();
        stopSession();
        // The bridge is removed from page scripts before the WebView is stopped and destroyed.
        if (web != null) { web.removeJavascriptInterface("BradaRexNative"); web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }

    /**
     * Keeps the API 33 back-dispatcher types inside one class that is reached only behind the
     * version check in onCreate.
     */
    private static final class BackNavigation {
        static Runnable install(TvActivity activity) {
            android.window.OnBackInvokedDispatcher dispatcher =
                    activity.getOnBackInvokedDispatcher();
            android.window.OnBackInvokedCallback callback =
                    activity::onBackPressed;
            dispatcher.registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            // The returned runnable unregisters the same callback instance.
            return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
        }
    }
}
