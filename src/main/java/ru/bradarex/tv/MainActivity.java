/*
 * Runs a fullscreen activity whose UI is built in code: a game surface, a metrics label pinned
 * top-right and a centred scrolling menu drawn over them. A picked or incoming content URI is read
 * on one background thread into a byte array and passed to start, which creates a NativeSession
 * bound to the surface. Two counters, fileRequest and generation, are increased whenever a read or
 * a run is superseded, so callbacks from older work are dropped. Starts wait in pendingStart until
 * the activity is both resumed and focused. While the menu is hidden, keys and joystick axes are
 * merged into one bitmask written to the session's player1.
 */
package ru.bradarex.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private static final int PICK = 10;
    private static final int BG = 0xFF0F1312;
    private static final int FG = 0xFFEEF3ED;
    private static final int ACCENT = 0xFFFFA45F;

    /**
     * A single thread means file reads run one at a time in request order; onDestroy shuts it down
     * with shutdownNow.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    private GameSurface surface;
    private NativeSession session;
    private LinearLayout menu;
    private TextView message;
    private TextView metrics;
    private Button resume;
    private String deviceInfo;
    /**
     * Token for the current run: each start captures its value, and listener callbacks act only
     * while it still matches, so a stopped session cannot update the UI.
     */
    private long generation;
    /**
     * Token for the latest file read: importUri takes a new value and stopGame bumps it, so a
     * finished read starts a game only if nothing newer happened.
     */
    private long fileRequest;
    private boolean resumed;
    /**
     * A start deferred until resumed and hasWindowFocus are both true; runPending executes it and
     * clears it first.
     */
    private Runnable pendingStart;
    /**
     * Bits set by key presses, with bit positions from action(); kept apart from axisMask so
     * releasing a stick does not clear a held key and the reverse.
     */
    private int keyMask;
    private int axisMask;

    /**
     * Converts density-independent pixels to pixels, rounding; for example, at density 2.0, dp(48)
     * gives 96.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(FG);
        view.setTextSize(size);
        return view;
    }

    /**
     * Adds the button straight to menu, so menu must exist before this is called; the button fills
     * the menu's width and wraps its height.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(FG);
        button.setMinHeight(dp(48));
        button.setOnClickListener(ignored -> action.run());
        menu.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE
                + " · " + (Process.is64Bit() ? "64" : "32") + " бит";

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(BG);
        surface = new GameSurface(this);
        layout.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        metrics = text("Открой игру для измерения скорости", 15);
        metrics.setPadding(dp(12), dp(8), dp(12), dp(8));
        metrics.setBackgroundColor(0xBB0F1312);
        // The label wraps its text, and the gravity puts it in the top-right corner above the
        // surface.
        FrameLayout.LayoutParams metricsLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        metricsLayout.setMargins(dp(12), dp(12), dp(12), dp(12));
        layout.addView(metrics, metricsLayout);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        // The menu's scroll container is 480 dp wide, wraps its content's height and is centred
        // over the game surface.
        layout.addView(scroll, new FrameLayout.LayoutParams(dp(480), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(24), dp(20), dp(24), dp(20));
        menu.setBackgroundColor(0xF20F1312);
        scroll.addView(menu);

        TextView title = text("bradaRex  TV NATIVE · ПРОТОТИП", 23);
        title.setTextColor(ACCENT);
        menu.addView(title);
        menu.addView(text(deviceInfo, 13));
        TextView description = text("Проверка скорости на этом телевизоре. Выбери свой файл Mega Drive .gen / .md / .bin. Для управления подойдёт USB/Bluetooth-геймпад.", 15);
        description.setPadding(0, dp(12), 0, dp(12));
        menu.addView(description);
        button("Открыть файл игры", this::chooseFile);
        button("Проверить изображение и звук", () -> start(null,
                "Синтетическая проверка: она не измеряет скорость настоящей игры"));
        // Kept in a field so it can be shown only while a session exists; showMenu and stopGame
        // switch its visibility.
        resume = button("Продолжить игру", this::continueGame);
        resume.setVisibility(View.GONE);
        button("Закрыть игру", () -> { stopGame(); message.setText("Выбери следующий файл для сравнения."); });
        button("Лицензия и исходники", this::showLicense);

        message = text("Пульт: ОК = Start, Назад = пауза/меню.\nГеймпад: A/B/X = A/B/C, Y/L1/R1 = X/Y/Z.\nКлавиатура: стрелки, Z/X/C, A/S/D, Enter.", 14);
        message.setPadding(0, dp(12), 0, 0);
        menu.addView(message);
        setContentView(layout);
        // Gives focus to the first menu button so a remote's D-pad can move through the menu right
        // away.
        buttonFocus();
        // Handles an activity launched with a file URI, for example from a file manager's open
        // action.
        if (getIntent().getData() != null) importUri(getIntent().getData());
    }

    private void buttonFocus() {
        // Goes through the menu's children in order and stops at the first Button, skipping the
        // title and text views above it.
        for (int index = 0; index < menu.getChildCount(); index++) {
            if (menu.getChildAt(index) instanceof Button) { menu.getChildAt(index).requestFocus(); break; }
        }
    }

    /**
     * Reads the licence asset fully on the UI thread in 4 KB chunks and decodes it as UTF-8 before
     * showing the dialog.
     */
    private void showLicense() {
        try (InputStream input = getAssets().open("COPYING.txt");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int count;
            while ((count = input.read(chunk)) != -1) output.write(chunk, 0, count);
            new AlertDialog.Builder(this)
                    .setTitle("Лицензия и исходники")
                    .setMessage("BradaRex TV Native prototype · jgenesis\nGPL-3.0-only\n\nПолные соответствующие исходники поставляются рядом с APK в архиве bradarex-tv-native-source.tar.gz. Инструкции сборки: docs/ANDROID_TV_NATIVE.md.\n\n" + new String(output.toByteArray(), StandardCharsets.UTF_8))
                    .setPositiveButton("Закрыть", null)
                    .show();
        } catch (Exception exception) {
            // Any read failure is shown in the menu's message line instead of a dialog.
            message.setText("Не удалось прочитать лицензию: " + exception.getMessage());
        }
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Losing focus during a game opens the menu, which pauses the session; getting focus back
        // restores immersive mode and runs a deferred start.
        if (focus) { immersive(); runPending(); } else if (session != null) showMenu();
    }

    @Override protected void onResume() { super.onResume(); resumed = true; if (surface != null) surface.onResume(); immersive(); runPending(); }
    /**
     * Showing the menu before the surface pauses leaves a running session paused; the player
     * resumes it with "Continue".
     */
    @Override protected void onPause() { resumed = false; if (session != null) showMenu(); if (surface != null) surface.onPause(); super.onPause(); }
    /**
     * stopGame invalidates every pending callback before the executor is interrupted.
     */
    @Override protected void onDestroy() { stopGame(); files.shutdownNow(); super.onDestroy(); }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest URI.
        setIntent(intent);
        if (intent.getData() != null) importUri(intent.getData());
    }

    private void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(intent, PICK); }
        catch (ActivityNotFoundException exception) {
            // Without a system document picker, the user is told to open the file from another
            // app, which reaches importUri through onNewIntent.
            message.setText("На ТВ нет системного выбора файлов. Открой .gen/.md/.bin через установленный файловый менеджер с помощью «Открыть в BradaRex TV Native». Для проверки вывода есть встроенный тест.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful result for this request code that carries a URI starts an import; a
        // cancelled pick does nothing.
        if (request == PICK && result == RESULT_OK && data != null && data.getData() != null) importUri(data.getData());
    }

    private void importUri(Uri uri) {
        showMenu();
        // Drops any deferred start so an older game cannot launch after this newer file.
        pendingStart = null;
        long request = ++fileRequest;
        message.setText("Читаем файл игры…");
        files.execute(() -> {
            try {
                String name = "Файл игры";
                // Uses the provider's display name when the query returns a row; otherwise the
                // default label stays.
                try (Cursor cursor = getContentResolver().query(uri,
                        new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                final String finalName = name;
                byte[] data;
                try (InputStream input = getContentResolver().openInputStream(uri);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (input == null) throw new IllegalStateException("Не удалось открыть файл.");
                    byte[] chunk = new byte[65536];
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        // The limit is checked before each write, so at most 16,777,216 bytes are
                        // ever buffered; one byte more throws and reports through the catch
                        // branch.
                        if (output.size() + count > 16 * 1024 * 1024) throw new IllegalStateException("Файл игры больше 16 МБ.");
                        output.write(chunk, 0, count);
                    }
                    data = output.toByteArray();
                }
                // Goes back to the UI thread; the game starts only if the activity still exists
                // and no newer read or stopGame has changed fileRequest.
                runOnUiThread(() -> { if (!isDestroyed() && fileRequest == request) start(data, finalName); });
                return;
            } catch (Exception exception) {
                final String reason = exception.getMessage();
                // The exception message goes to the menu's message line, under the same staleness
                // check as a success.
                runOnUiThread(() -> { if (!isDestroyed() && fileRequest == request) message.setText("Не удалось открыть игру: " + reason + "\nНужен распакованный .gen/.md/.bin; ZIP и SMD пока не поддерживаются."); });
            }
        });
    }

    private void start(byte[] rom, String title) {
        // Deferred rather than started while paused or unfocused; the same arguments are kept in a
        // closure for runPending.
        if (!resumed || !hasWindowFocus()) { pendingStart = () -> start(rom, title); return; }
        stopGame();
        // stopGame has already bumped generation; taking one more value here gives this run a
        // runId that no earlier callback shares.
        long runId = ++generation;
        metrics.setText(title + "\nЗапуск…");
        NativeSession created = new NativeSession(rom, (AudioManager) getSystemService(AUDIO_SERVICE),
                new NativeSession.Listener() {
                    @Override public void metrics(String value) {
                        Log.i("BradaRexBenchmark", deviceInfo + "\n" + value);
                        runOnUiThread(() -> { if (!isDestroyed() && generation == runId) metrics.setText(deviceInfo + "\n" + value); });
                    }
                    @Override public void failed(String reason) {
                        runOnUiThread(() -> { if (!isDestroyed() && generation == runId) { stopGame(); showMenu(); message.setText("Игра остановлена: " + reason); } });
                    }
                    // An interruption only reopens the menu, unlike failed, which also stops the
                    // session.
                    @Override public void interrupted() { runOnUiThread(() -> { if (!isDestroyed() && generation == runId) showMenu(); }); }
                }, () -> surface.requestRender());
        session = created;
        // The surface gets the same instance so it renders this session; stopGame clears it again.
        surface.session = created;
        menu.setVisibility(View.GONE);
        resume.setVisibility(View.VISIBLE);
        surface.requestFocus();
        created.start();
    }

    private void runPending() { if (resumed && hasWindowFocus() && pendingStart != null) { Runnable next = pendingStart; pendingStart = null; next.run(); } }

    /**
     * Safe to call with no session; bumping both counters cancels any read still running and any
     * listener callbacks from the old run.
     */
    private void stopGame() {
        generation++;
        fileRequest++;
        pendingStart = null;
        if (session != null) session.stop();
        session = null;
        if (surface != null) { surface.session = null; surface.requestRender(); }
        // Clears held inputs so a later session does not start with buttons stuck down.
        keyMask = axisMask = 0;
        if (resume != null) resume.setVisibility(View.GONE);
    }

    private void showMenu() {
        if (menu == null) return;
        keyMask = axisMask = 0;
        // Pauses instead of stopping, so continueGame can resume the same session.
        if (session != null) session.pause(true);
        menu.setVisibility(View.VISIBLE);
        // "Continue" shows only while a session exists.
        if (resume != null) resume.setVisibility(session == null ? View.GONE : View.VISIBLE);
        buttonFocus();
    }

    private void continueGame() {
        if (session == null) return;
        // Inputs are cleared again because key releases made while the menu was open were not
        // tracked.
        keyMask = axisMask = 0;
        session.pause(false);
        menu.setVisibility(View.GONE);
        surface.requestFocus();
        immersive();
    }

    @Override public void onBackPressed() {
        // During a game, Back toggles between the menu and play; with no session it uses the
        // default behaviour.
        if (session != null) { if (menu.getVisibility() == View.GONE) showMenu(); else continueGame(); }
        else super.onBackPressed();
    }

    /**
     * Returns the bit index for a key: 0 to 3 for directions, 4 to 11 for buttons, and -1 when the
     * key is not mapped.
     */
    private int action(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return 0;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 1;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 2;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 3;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_BUTTON_START: return 10;
            case KeyEvent.KEYCODE_A: case KeyEvent.KEYCODE_BUTTON_Y: return 7;
            case KeyEvent.KEYCODE_C: case KeyEvent.KEYCODE_BUTTON_X: return 6;
            case KeyEvent.KEYCODE_D: case KeyEvent.KEYCODE_BUTTON_R1: return 9;
            case KeyEvent.KEYCODE_S: case KeyEvent.KEYCODE_BUTTON_L1: return 8;
            case KeyEvent.KEYCODE_X: case KeyEvent.KEYCODE_BUTTON_B: return 5;
            case KeyEvent.KEYCODE_Z: case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_BUTTON_A: return 4;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: case KeyEvent.KEYCODE_BUTTON_SELECT: return 11;
            default: return -1;
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (session != null && menu.getVisibility() == View.GONE) {
            // Both the down and up events are consumed, but only the down event opens the menu, so
            // the up event goes nowhere else.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) showMenu();
                return true;
            }
            int action = action(event.getKeyCode());
            // Unmapped keys, such as volume, go to normal dispatch.
            if (action < 0) return super.dispatchKeyEvent(event);
            // For example, Z or gamepad A (index 4) sets bit 16 on press and clears it on release;
            // other actions leave the mask unchanged, but it is still sent.
            if (event.getAction() == KeyEvent.ACTION_DOWN) keyMask |= 1 << action;
            else if (event.getAction() == KeyEvent.ACTION_UP) keyMask &= ~(1 << action);
            session.player1.set(keyMask | axisMask);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (session != null && menu.getVisibility() == View.GONE
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // The hat axis wins; the analog stick is read only when the hat is within half a unit
            // of centre.
            if (Math.abs(x) < .5f) x = event.getAxisValue(MotionEvent.AXIS_X);
            if (Math.abs(y) < .5f) y = event.getAxisValue(MotionEvent.AXIS_Y);
            // Uses the same bits as D-pad keys 0 to 3; for example, hat 0 with stick x = -0.8 and
            // y = 0 gives 4, meaning left.
            axisMask = (y < -.5f ? 1 : 0) | (y > .5f ? 2 : 0)
                    | (x < -.5f ? 4 : 0) | (x > .5f ? 8 : 0);
            session.player1.set(keyMask | axisMask);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }
}
