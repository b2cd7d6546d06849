/*
 * Polls a release manifest in the background, shows a bottom-corner button and an offer dialog
 * when a release is found, downloads the APK behind a progress dialog, and hands it to the system
 * installer through a content URI. Checks and downloads run on one single-thread executor, and
 * their results return through runOnUiThread, where the state fields are read and written. The
 * flow is check, then finishCheck, then refresh and offer, then begin, which asks for install
 * permission or goes on to download or install. downloadId works as a generation counter so stale
 * download callbacks are dropped, and close makes every entry point return early.
 */
package ru.bradarex.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class TvUpdater {
    private static final String OFFER_TEXT = "Доступно обновление";
    /**
     * Six hours between polls after a successful check; the retry interval below applies after a
     * failed one.
     */
    private static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    private static final long RETRY_INTERVAL_MS = 60 * 1000L;

    private final TvActivity activity;
    private final TvUpdateClient client;
    /**
     * A single thread means a check and a download queued here run one after the other, never at
     * the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final File cache;
    private final Button notice;

    private TvUpdateClient.Release available;
    private File downloaded;
    private AlertDialog dialog;
    private Future<?> transfer;
    /**
     * Bumped by each new download and each cancel; a callback whose captured value no longer
     * matches is ignored.
     */
    private int downloadId;
    /**
     * Version code of the release last offered, so refresh opens the dialog on its own once per
     * release.
     */
    private int offered;
    /**
     * Deadline on the elapsedRealtime clock; zero lets the next check run at once.
     */
    private long nextCheck;
    private boolean checking;
    /**
     * True while the user is on the install-permission settings screen; refresh consumes it when
     * the activity comes back.
     */
    private boolean permissionPending;
    private boolean closed;

    TvUpdater(TvActivity activity, FrameLayout layout, String origin) {
        this.activity = activity;
        cache = new File(activity.getCacheDir(), "tv-updates");
        try {
            client = new TvUpdateClient(new URL(origin), activity.getPackageManager(), activity.getPackageName());
        } catch (MalformedURLException error) {
            throw new AssertionError(error);
        }

        notice = new Button(activity);
        notice.setText(OFFER_TEXT);
        notice.setAllCaps(false);
        notice.setTextColor(0xff1a1208);
        notice.setBackgroundTintList(ColorStateList.valueOf(0xfff2a266));
        // Lightens the tint while the button has D-pad focus.
        notice.setOnFocusChangeListener((view, focused) -> {
            notice.setBackgroundTintList(ColorStateList.valueOf(focused ? 0xffffc08f : 0xfff2a266));
        });
        notice.setVisibility(View.GONE);
        notice.setOnClickListener(view -> offer());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        params.setMargins(dp(20), dp(20), dp(22), dp(46));
        layout.addView(notice, params);
    }

    void check() {
        // Returns early while closed, while a check or download is running, or before the
        // deadline.
        if (closed || checking || transfer != null || SystemClock.elapsedRealtime() < nextCheck) return;
        checking = true;
        worker.execute(() -> {
            TvUpdateClient.Release found;
            try {
                found = client.check(cache);
            } catch (Exception error) {
                // Any exception counts as a failure, so the next check is allowed one minute
                // later.
                activity.runOnUiThread(() -> finishCheck(null, false));
                return;
            }
            activity.runOnUiThread(() -> finishCheck(found, true));
        });
    }

    private void finishCheck(TvUpdateClient.Release found, boolean succeeded) {
        if (closed) return;
        checking = false;
        // For example, a success at elapsedRealtime 1000 sets the deadline to 21,601,000.
        nextCheck = SystemClock.elapsedRealtime() + (succeeded ? CHECK_INTERVAL_MS : RETRY_INTERVAL_MS);
        // The release is not replaced during a download or a permission round trip, so begin keeps
        // working on the same object.
        if (succeeded && transfer == null && !permissionPending) {
            // The cached file is forgotten when the release disappears or its sha256 changes; the
            // same hash keeps it, so begin installs without downloading again.
            if (available == null
                    || found == null
                    || !available.sha256.equals(found.sha256)) downloaded = null;
            available = found;
        }
        refresh();
    }

    void refresh() {
        if (closed) return;
        // A non-null session hides the button and tears down any download, dialog and pending
        // permission flow.
        boolean idle = activity.session == null;
        notice.setVisibility(idle && available != null ? View.VISIBLE : View.GONE);
        if (!idle) {
            if (transfer != null) cancelDownload();
            if (dialog != null) dialog.dismiss();
            permissionPending = false;
            return;
        }
        if (dialog != null || available == null || !activity.canShowUpdate()) return;
        // Back from the install-permission settings screen.
        if (permissionPending) {
            permissionPending = false;
            // Continues only if permission was granted; otherwise it returns quietly and the
            // button stays for a manual retry.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) begin();
            return;
        }
        // Offers once per version code; a click on the button calls offer directly, even for a
        // release already offered.
        if (offered != available.code) offer();
    }

    private void offer() {
        if (closed || available == null || dialog != null || !activity.canShowUpdate()) return;
        offered = available.code;
        // For example, "2.1-tv-beta" is shown as "2.1 Beta".
        String version = available.version.replace("-tv-beta", " Beta");
        show(new AlertDialog.Builder(activity)
                .setTitle("Доступно обновление")
                .setMessage("Версия " + version + ". После скачивания Android попросит подтвердить установку.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Обновить", (box, which) -> begin())
                .create());
    }

    private void begin() {
        if (closed || available == null || activity.session != null || transfer != null) return;
        // From API 26 the app needs the per-app permission to install packages, so it is checked
        // before any download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            show(new AlertDialog.Builder(activity)
                    .setTitle("Разреши установку")
                    .setMessage("В настройках Android разреши установку приложений из этого источника для BradaRex TV.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Открыть настройки", (box, which) -> openPermission())
                    .create());
            return;
        }
        // isFile covers a cache that was cleared after the download finished.
        if (downloaded != null && downloaded.isFile()) {
            install();
        } else {
            startDownload(available);
        }
    }

    private void openPermission() {
        try {
            // Set before startActivity so refresh sees it on return, and reset if the settings
            // screen cannot be opened.
            permissionPending = true;
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (RuntimeException error) {
            permissionPending = false;
            failed("Не удалось открыть настройки установки. APK можно скачать на tvapp.example/tv.");
        }
    }

    private void startDownload(TvUpdateClient.Release release) {
        // The pre-increment gives this download its own id, which is captured by every callback
        // below.
        int current = ++downloadId;
        ProgressBar progressView =
                new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressView.setMax(100);
        progressView.setProgressTintList(ColorStateList.valueOf(0xfff2a266));
        progressView.setContentDescription("Загрузка обновления");
        LinearLayout content = new LinearLayout(activity);
        content.setPadding(dp(24), dp(12), dp(24), dp(12));
        content.addView(progressView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Скачиваем обновление")
                .setView(content)
                .setNegativeButton("Отмена", (box, which) -> cancelDownload())
                .create();
        // Dismissing with the back key cancels the download too, not only the button.
        progress.setOnCancelListener(box -> cancelDownload());
        show(progress);
        transfer = worker.submit(() -> {
            File result;
            try {
                result = client.download(release, cache,
                        percent -> activity.runOnUiThread(() -> {
                            if (!closed && downloadId == current) progressView.setProgress(percent);
                        }));
            } catch (Exception error) {
                activity.runOnUiThread(() -> finishDownload(current, progress, null));
                return;
            }
            activity.runOnUiThread(() -> finishDownload(current, progress, result));
        });
    }

    private void finishDownload(int current, AlertDialog progress, File result) {
        // A result from a cancelled or superseded download is ignored and leaves transfer alone.
        if (closed || current != downloadId) return;
        transfer = null;
        progress.dismiss();
        if (result != null) {
            downloaded = result;
            // Installs only while idle and in the foreground; otherwise the file is kept and the
            // next begin installs it.
            if (activity.session == null && activity.isUpdateForeground()) install();
            return;
        }
        if (activity.session == null && activity.isUpdateForeground()) {
            failed("Не удалось скачать или проверить APK. Попробуй снова.");
            // Clearing the deadline forces an immediate recheck, so a changed manifest replaces
            // the release that failed.
            nextCheck = 0;
            check();
        }
    }

    private void install() {
        // The URI is resolved by the content provider registered under this authority, with the
        // file name as its only path segment.
        Uri content = Uri.parse("content://" + TvUpdateProvider.AUTHORITY + "/" + downloaded.getName());
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(content, TvUpdateProvider.TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(install);
        } catch (RuntimeException error) {
            failed("Android не открыл установщик. APK можно скачать на tvapp.example/tv.");
        }
    }

    private void failed(String message) {
        show(new AlertDialog.Builder(activity)
                .setTitle("Не удалось обновить BradaRex TV")
                .setMessage(message)
                .setPositiveButton("Закрыть", null)
                .create());
    }

    private void show(AlertDialog target) {
        // The previous dialog is not dismissed here; the dismiss listener clears the field only if
        // it still holds this dialog, so an older dialog closing later does not erase the newer
        // one.
        dialog = target;
        target.setCanceledOnTouchOutside(false);
        target.setOnDismissListener(box -> {
            if (dialog == target) dialog = null;
        });
        target.setOnShowListener(box -> {
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xff1a211e);
            background.setCornerRadius(dp(15));
            background.setStroke(dp(1), 0xff48564e);
            if (target.getWindow() != null) target.getWindow().setBackgroundDrawable(background);
            Button positive = target.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) positive.setTextColor(0xfff2a266);
            Button negative = target.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Focus starts on the negative button when there is one, so confirming needs a D-pad
            // move first.
            if (negative != null && negative.isShown()) {
                negative.setTextColor(0xffece8e1);
                negative.setFocusableInTouchMode(true);
                negative.requestFocus();
            }
        });
        target.show();
    }

    private void cancelDownload() {
        // The id is bumped even with no transfer, which invalidates callbacks already queued for
        // the UI thread.
        downloadId++;
        if (transfer != null) {
            // cancel(true) interrupts the worker thread; how fast the download stops depends on
            // how the client reacts to the interrupt.
            transfer.cancel(true);
            transfer = null;
        }
    }

    private int dp(int value) {
        // For example, at density 1.5 dp(15) gives 22.5, which rounds to 23 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    void close() {
        // Set first so callbacks already queued on the UI thread see it and return.
        closed = true;
        cancelDownload();
        // After shutdownNow the executor accepts no work, so this instance cannot be reused.
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }
}
