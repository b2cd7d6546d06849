/*
 * Runs TvActivity's self-update flow against a local UpdateServer that publishes a copy of
 * target/update/bradarex-tv-2.apk. Before each test, the app's "origin" preference is pointed at
 * that server. The installed package is also given the debug key's certificate, and installs are
 * allowed. Each test opens the activity, fires the page-finished callback and then inspects
 * dialogs, started intents, the "update available" button and the update cache. The cases are a
 * verified download handed to the installer, a corrupted file, no newer release and missing
 * install permission.
 */
package ru.bradarex.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.bradarex.tv.Host.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class TvUpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private File apk;
    private ActivityController<TvActivity> controller;

    @Before public void serve() throws Exception {
        apk = folder.newFile("release.apk");
        // Working on a temporary copy lets tests corrupt or delete the APK without touching the
        // build output.
        Files.copy(new File("target/update/bradarex-tv-2.apk").toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 0 binds a free loopback port, which port() reads back for the origin.
        server = new UpdateServer(0, apk.toPath());
        // commit writes synchronously, so the origin is stored before any activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("instrumentation", 0).edit()
                .putString("origin", "http://127.0.0.1:" + server.port()).commit();
        // The app under test is signed with the build's debug key, as the release is.
        KeyStore keys = KeyStore.getInstance(new File("target/update/debug.keystore"), "android".toCharArray());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("ru.bradarex.tv").signatures =
                new Signature[] {new Signature(keys.getCertificate("debug").getEncoded())};
        permission(true);
    }

    @After public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private static void permission(boolean granted) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(granted);
    }

    private TvActivity open() {
        controller = Robolectric.buildActivity(TvActivity.class).create().start().resume().visible();
        controller.windowFocusChanged(true);
        TvActivity tv = controller.get();
        // Robolectric's WebView loads nothing, so the page-finished callback is fired by hand with
        // the native page URL.
        shadowOf(tv.web).getWebViewClient().onPageFinished(tv.web, tv.origin + "/tv/native");
        return tv;
    }

    /**
     * Polls until the latest dialog is showing and its title equals the given text, then returns
     * that dialog. String.valueOf turns the CharSequence title into a comparable string.
     */
    private static AlertDialog dialog(String title) throws Exception {
        waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Searches the view tree depth first for a button with the notice text. It is true only if
     * such a button is VISIBLE; a hidden match returns false for that branch, and the search goes
     * on with its siblings.
     */
    private static boolean noticeShown(View view) {
        if (view instanceof Button button && button.getText().toString().equals("Доступно обновление")) return button.getVisibility() == View.VISIBLE;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) if (noticeShown(group.getChildAt(i))) return true;
        return false;
    }

    /**
     * Reads the private updater and its "checking" flag through reflection and waits until the
     * check is no longer running.
     */
    private static void checked(TvActivity tv) throws Exception {
        Object updater = ReflectionHelpers.getField(tv, "updater");
        waitFor("update check", () -> !(Boolean) ReflectionHelpers.getField(updater, "checking"));
    }

    /**
     * Accepting the offer must produce an ACTION_VIEW intent. Its content URI names version 2 and
     * the APK's SHA-256, and reading that URI returns the APK's exact bytes. The update button
     * stays visible afterwards.
     */
    @Test public void offeredReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        TvActivity tv = open();
        dialog("Доступно обновление").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("installer", () -> shadowOf(tv).peekNextStartedActivity() != null);
        Intent install = shadowOf(tv).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://ru.bradarex.tv.update/update-2-" + Host.sha256(Files.readAllBytes(apk.toPath())) + ".apk", install.getData().toString());
        try (InputStream input = tv.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), input.readAllBytes());
        }
        assertEquals(true, noticeShown(tv.getWindow().getDecorView()));
    }

    @Test public void fileThatDoesNotMatchTheDescriptorIsNotInstalled() throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.seek(file.length() / 2);
            int value = file.read();
            file.seek(file.length() / 2);
            file.write(value ^ 0xff);
        }
        TvActivity tv = open();
        dialog("Доступно обновление").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("Не удалось обновить BradaRex TV");
        assertNull(shadowOf(tv).getNextStartedActivity());
    }

    /**
     * In the first run, versionCode 2 equals the published release, so nothing is offered. In the
     * second run, the app is older but the APK is gone, so the server answers 404 and neither a
     * notice nor a dialog appears.
     */
    @Test public void noNewerReleaseShowsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("ru.bradarex.tv").versionCode = 2;
        TvActivity tv = open();
        checked(tv);
        assertEquals(false, noticeShown(tv.getWindow().getDecorView()));
        // The first activity is destroyed by hand because open() replaces controller, and @After
        // only tears down the second one.
        controller.pause().stop().destroy();

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("ru.bradarex.tv").versionCode = 1;
        Files.delete(apk.toPath());
        tv = open();
        checked(tv);
        assertEquals(false, noticeShown(tv.getWindow().getDecorView()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Without install permission, accepting the offer leads to the permission dialog. No installer
     * starts, and the tv-updates cache is missing or empty, so nothing was downloaded.
     */
    @Test public void withoutInstallPermissionThePermissionDialogComesFirst() throws Exception {
        permission(false);
        TvActivity tv = open();
        dialog("Доступно обновление").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("Разреши установку");
        assertNull(shadowOf(tv).getNextStartedActivity());
        assertEquals(0, new File(tv.getCacheDir(), "tv-updates").list() == null ? 0 : new File(tv.getCacheDir(), "tv-updates").list().length);
    }
}
