/*
 * Runs MainActivity under Robolectric through a VIEW intent, either with a game file written to a
 * temporary folder or with no data. The tests check what its text fields, dialogs, menu and
 * session show. Private fields are read by reflection, and waitFor lets the session thread work in
 * real time while the main looper advances. After each test the activity is taken down through
 * pause, stop and destroy.
 */
package ru.bradarex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.bradarex.tv.Host.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;

    /**
     * A null game sends the intent with no data, so no game is opened.
     */
    private MainActivity open(byte[] game) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (game != null) {
            File file = folder.newFile("game.md");
            Files.write(file.toPath(), game);
            intent.setData(Uri.fromFile(file));
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /**
     * controller stays null if open never ran, and then there is nothing to close.
     */
    @After public void close() { if (controller != null) controller.pause().stop().destroy(); }

    private static String text(MainActivity activity, String field) {
        return ((TextView) ReflectionHelpers.getField(activity, field)).getText().toString();
    }

    private static NativeSession session(MainActivity activity) { return ReflectionHelpers.getField(activity, "session"); }

    private static void click(View view, String label) {
        // Unlike the search in Start, this clicks every matching button in the tree instead of
        // stopping at the first.
        if (view instanceof Button button && button.getText().toString().equals(label)) button.performClick();
        else if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) click(group.getChildAt(i), label);
    }

    @Test public void licenceDialogShowsTheBundledGplText() throws Exception {
        MainActivity activity = open(null);
        click(activity.getWindow().getDecorView(), "Лицензия и исходники");
        String message = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.contains("GNU GENERAL PUBLIC LICENSE") && message.contains("Version 3, 29 June 2007"));
    }

    @Test public void romFromViewIntentRunsAndTheLabelShowsEngineAndFrame() throws Exception {
        MainActivity activity = open(Host.rom(64 * 1024, true));
        // Both parts must hold in one check. The frame count after the label must start with a
        // digit from 1 to 9, so at least one frame was counted; (?s) lets the pattern span lines.
        waitFor("metrics", () -> text(activity, "metrics").contains("Заглушка ядра") && text(activity, "metrics").matches("(?s).*Кадр [1-9].*"));
        assertTrue(text(activity, "metrics").startsWith("robolectric"));
    }

    @Test public void fileThatIsNotARomStopsWithTheCoreReason() throws Exception {
        // 4096 random bytes without the header marker must fail in the core and leave no session
        // behind.
        MainActivity activity = open(Host.rom(4096, false));
        waitFor("failure", () -> text(activity, "message").startsWith("Игра остановлена: "));
        assertNull(session(activity));
    }

    @Test public void fileOver16MegabytesIsRefused() throws Exception {
        // One byte over 16 MiB, all zeros, must be refused before any session starts.
        MainActivity activity = open(new byte[16 * 1024 * 1024 + 1]);
        waitFor("refusal", () -> text(activity, "message").startsWith("Не удалось открыть игру: Файл игры больше 16 МБ."));
        assertNull(session(activity));
    }

    @Test public void pictureAndSoundCheckRunsTheDiagnosticCore() throws Exception {
        MainActivity activity = open(null);
        click(activity.getWindow().getDecorView(), "Проверить изображение и звук");
        waitFor("diagnostic", () -> text(activity, "metrics").contains("СИНТЕТИЧЕСКАЯ ПРОВЕРКА ВЫВОДА") && text(activity, "metrics").contains("тест"));
    }

    @Test public void keysAndJoystickReachPlayerOneAndTheMenuPausesResumesAndCloses() throws Exception {
        MainActivity activity = open(Host.rom(64 * 1024, true));
        waitFor("session", () -> session(activity) != null);
        NativeSession session = session(activity);
        // In these tests, Z sets bit 4 of player one's mask.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
        assertEquals(1 << 4, session.player1.get());
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, .9f);
        long now = SystemClock.uptimeMillis();
        // One joystick pointer with hat X at -1 and Y at 0.9 adds bits 2 and 1 to Z's bit 4,
        // giving 16 | 4 | 2 = 22.
        activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        assertEquals(1 << 4 | 4 | 2, session.player1.get());
        // Releasing Z clears only its bit; the joystick bits stay because no new motion event was
        // sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z));
        assertEquals(4 | 2, session.player1.get());

        // Back must show the menu and pause the session, and the continue button must hide the
        // menu and resume.
        activity.onBackPressed();
        View menu = ReflectionHelpers.getField(activity, "menu");
        assertTrue(menu.getVisibility() == View.VISIBLE && session.isPaused());
        click(menu, "Продолжить игру");
        assertTrue(menu.getVisibility() == View.GONE && !session.isPaused());
        activity.onBackPressed();
        // Closing from the menu must clear the activity's session field and end the session, which
        // is checked through the local reference kept earlier.
        click(menu, "Закрыть игру");
        assertNull(session(activity));
        assertFalse(session.isAlive());
    }
}
