/*
 * Checks an update server for a newer build of the running app, downloads the APK into app-private
 * storage, verifies it, and hands it to the system installer. Network and file work run one task
 * at a time on a single-thread executor. Each result is posted back to the main looper, where
 * busy, available and the dialogs are updated. resume, pause and destroy control the active and
 * closed flags, which decide whether offers, posted results and toasts still run.
 * SharedPreferences keep the last manifest, a downloaded-but-uninstalled manifest, snooze state,
 * and a flag that survives a trip to the install-permission settings screen.
 */
package com.sybevio.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Owns the complete check/download/verify/install lifecycle for one Activity instance. */
final class AppUpdater {
    /**
     * Worker results are applied through this main-looper handler, so the non-volatile state below
     * is changed in posted runnables rather than on the worker thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, a check, a download and an install verification never run at once.
     * shutdownNow in destroy interrupts a running download, and the read loop tests for that
     * interrupt.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final URI base;
    /**
     * The running versionCode. A release or archive must exceed it to be accepted in
     * validateArchive.
     */
    private final int installed;
    final String versionName;

    /**
     * This release drives the button label and the dialog, and null means there is nothing to
     * offer. availableManifest holds the raw JSON it came from, so download can store it as
     * pending_manifest.
     */
    private UpdatePolicy.Release available;
    private String availableManifest;
    private AlertDialog dialog;
    private ProgressDialog progress;
    /**
     * These are volatile because the worker reads them: cancelled stops the download loop, and
     * closed suppresses callbacks it posts.
     */
    private volatile boolean cancelled, closed;
    /**
     * busy blocks a second check, download or install. dialogOpen keeps offer from stacking
     * dialogs. awaitingPermission mirrors a preference so the install can resume after the
     * settings screen.
     */
    private boolean busy, active, dialogOpen, awaitingPermission;

    /**
     * offer() returns early unless the game is on the main menu with no dialog or task open, so it is
     * retried every 5 s while the activity is active.
     */
    private final Runnable deferred = new Runnable() {
        @Override public void run() {
            if (closed || !active) return;
            offer();
            // Reschedules itself; pause and destroy remove it, which ends the loop.
            ui.postDelayed(this, 5000L);
        }
    };

    AppUpdater(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("app_updates", MainActivity.MODE_PRIVATE);
        // Restored from storage because the process may be recreated while the user is on the
        // settings screen.
        awaitingPermission = prefs.getBoolean("awaiting_permission", false);
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            installed = info.versionCode;
            versionName = info.versionName;
            URI game = new URI(activity.getResources().getString(
                    activity.getResources().getIdentifier("multiplayer_server", "string", activity.getPackageName())));
            base = new URI("https", null, game.getHost(), 2255, "/", null, null);

            String pendingJson = prefs.getString("pending_manifest", null);
            // A pending manifest is kept only while the downloaded file exists and the manifest
            // still parses to an applicable release.
            if (pendingJson != null && apk().isFile()) try {
                available = UpdatePolicy.parse(new JSONObject(pendingJson), base, installed, Build.VERSION.SDK_INT,
                        activity.getPackageName());
                availableManifest = pendingJson;
            } catch (Exception ignored) { available = null; }
            // If the pending release is gone, no longer newer or unreadable, the stale APK and its
            // record are dropped together.
            if (available == null) { apk().delete(); prefs.edit().remove("pending_manifest").apply(); }

            if (available == null) {
                // Falls back to the last fetched manifest so the button can show a version without
                // a network request. An unreadable copy is removed.
                String json = prefs.getString("known_manifest", null);
                if (json != null) try {
                    available = UpdatePolicy.parse(new JSONObject(json), base, installed, Build.VERSION.SDK_INT,
                            activity.getPackageName());
                    availableManifest = json;
                } catch (Exception ignored) { prefs.edit().remove("known_manifest").apply(); }
            }
        } catch (Exception e) { throw new IllegalStateException("Update configuration", e); }
    }

    void resume() {
        active = true;
        // Removing first keeps repeated resume calls from starting two offer loops.
        ui.removeCallbacks(deferred);
        ui.post(deferred);
        if (awaitingPermission) {
            awaitingPermission = false;
            prefs.edit().putBoolean("awaiting_permission", false).apply();
            // After returning from settings, the install continues if the permission is granted or
            // the platform is below API 26. Otherwise the release is snoozed and kept.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                snooze();
                toast("Разрешение на установку не включено. Обновление сохранено.");
            } else install();
        }
        // A non-manual call, which check limits to one request every six hours.
        check(false);
    }
    void pause() { active = false; ui.removeCallbacks(deferred); }
    void destroy() {
        // Setting cancelled stops a download in progress, and removing all handler messages drops
        // pending posts and the deferred loop.
        closed = true; active = false; cancelled = true; ui.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss(); if (progress != null) progress.dismiss();
    }
    String buttonLabel() { return available == null ? "Проверить обновления" : "Обновиться до " + available.versionName; }

    void onButtonClick() {
        if (closed || busy) { toast("Обновление уже проверяется или загружается"); return; }
        // With a release already known, clearing the snooze lets offer show the dialog even within
        // the 24-hour window.
        if (available == null) check(true);
        else { prefs.edit().remove("snoozed_version").apply(); offer(); }
    }

    void check(final boolean manual) {
        if (closed || busy) { if (manual) toast("Обновление уже проверяется или загружается"); return; }
        long age = System.currentTimeMillis() - prefs.getLong("last_check", 0);
        // Automatic checks run at most every 21,600,000 ms (6 h). A negative age, from a clock
        // moved backwards, falls through and checks.
        if (!manual && age >= 0 && age < 21600000L) return;
        busy = true; if (manual) toast("Проверяем обновления…");
        worker.execute(new Runnable() { @Override public void run() {
            try {
                String path = "com.sybevio.app".equals(activity.getPackageName()) ? "/updates/latest-com.sybevio.app.json" : "/updates/latest.json";
                HttpsURLConnection c = open(base.resolve(path)); final String json; try {
                    // Redirects are disabled in open, so a 3xx response also ends up here as a
                    // failure.
                    if (c.getResponseCode() != 200) throw new IOException();
                    // The manifest is capped at 16 KiB by readBounded.
                    json = new String(readBounded(c.getInputStream(), 16384), "UTF-8");
                } finally { c.disconnect(); }
                final UpdatePolicy.Release release = UpdatePolicy.parse(new JSONObject(json), base, installed,
                        Build.VERSION.SDK_INT, activity.getPackageName());
                post(new Runnable() { @Override public void run() {
                    // last_check is written only on success, so a failed automatic check is
                    // retried on the next resume.
                    busy = false; prefs.edit().putLong("last_check", System.currentTimeMillis())
                            .putString("known_manifest", json).apply();
                    // The game view is invalidated so buttonLabel is drawn again with the new
                    // release or with none.
                    available = release; availableManifest = json; activity.game.invalidate();
                    if (release == null) { if (manual) toast("Установлена последняя доступная версия"); }
                    else { if (manual) prefs.edit().remove("snoozed_version").apply(); offer(); }
                }});
            } catch (Exception ignored) { post(new Runnable() { @Override public void run() {
                busy = false; if (manual) toast("Не удалось проверить обновления. Попробуй позже.");
            }}); }
        }});
    }

    private void offer() {
        // Shows the dialog only on the main menu while resumed, idle and with no other dialog
        // open. The deferred loop retries otherwise.
        if (closed || !active || busy || dialogOpen || available == null || activity.game.screen != GameView.MENU) return;
        // The snooze suppresses the dialog for 24 h, but only for the snoozed versionCode, so a
        // newer version is offered at once.
        if (prefs.getInt("snoozed_version", 0) == available.versionCode
                && System.currentTimeMillis() - prefs.getLong("snoozed_at", 0) < 24L * 60 * 60 * 1000) return;
        final UpdatePolicy.Release release = available;
        // ready is checked again on click, because the file or the record can change
        // while the dialog is open.
        dialogOpen = true; final boolean ready = apk().isFile() && prefs.getInt("downloaded_version", 0) == release.versionCode;
        dialog = new AlertDialog.Builder(activity).setTitle("Обновление " + release.versionName)
                .setMessage((ready ? "Обновление загружено. Установить его?" :
                        "Доступна новая версия. Скачать и установить?") + (release.notes.isEmpty() ? "" : "\n\n" + release.notes))
                .setPositiveButton(ready ? "Установить" : "Обновить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int i) {
                        if (apk().isFile() && prefs.getInt("downloaded_version", 0) == release.versionCode) install();
                        else download(release, availableManifest);
                    }})
                .setNegativeButton("Позже", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int i) { snooze(); }}).create();
        // Cancelling with back or an outside tap counts as Later.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface d) { snooze(); }});
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // The dismiss listener fires however the dialog closes, including button clicks, so
            // clearing dialogOpen here lets the deferred loop offer again.
            @Override public void onDismiss(DialogInterface d) { dialogOpen = false; }});
        dialog.show();
    }

    private void download(final UpdatePolicy.Release release, final String json) {
        if (busy || closed) return;
        busy = true; cancelled = false;
        progress = new ProgressDialog(activity);
        progress.setTitle("Загрузка обновления"); progress.setMessage("Версия " + release.versionName);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); progress.setMax(100); progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface d) { cancelled = true; }});
        progress.show();
        worker.execute(new Runnable() { @Override public void run() {
            // Downloads under a temporary name, so update.apk is replaced only after every check
            // passes.
            File temp = new File(activity.getFilesDir(), "updates/download.apk");
            try {
                if (!temp.getParentFile().isDirectory() && !temp.getParentFile().mkdirs()) throw new IOException();
                HttpsURLConnection c = open(release.apkUri); int read, total = 0, lastPct = -1; try {
                    if (c.getResponseCode() != 200) throw new IOException();
                    // A declared Content-Length must equal the manifest size. -1 means the length
                    // is unknown and is allowed through to the byte count.
                    int declared = c.getContentLength(); if (declared != -1 && declared != release.bytes) throw new IOException();
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[16384];
                        while ((read = in.read(buffer)) != -1) {
                            // Cancel or an executor interrupt aborts with an IOException, whose
                            // handler deletes the temporary file.
                            if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException();
                            total += read; if (total > release.bytes) throw new IOException();
                            digest.update(buffer, 0, read); out.write(buffer, 0, read);
                            // Percent of the manifest size. For example, 5,000,000 of 20,000,000
                            // bytes gives 25, and a post happens only when the value changes.
                            final int pct = (int) (total * 100L / release.bytes);
                            if (pct != lastPct) { lastPct = pct; post(new Runnable() { @Override public void run() {
                                if (progress != null) progress.setProgress(pct);
                            }}); }
                        }
                        // Forces the data to disk before the file is verified and renamed into
                        // place.
                        out.getFD().sync();
                    }
                    // The hash is compared as a string, so the manifest's sha256 has to be in the
                    // lowercase hex that hex produces.
                    if (total != release.bytes || !hex(digest.digest()).equals(release.sha256)) throw new SecurityException();
                } finally { c.disconnect(); }
                // cancelled is checked again because the user can cancel after the last chunk has
                // been read.
                validateArchive(temp, release); if (cancelled) throw new IOException();
                // File.renameTo is platform-dependent about overwriting, so any existing
                // update.apk is deleted first.
                if (apk().exists() && !apk().delete()) throw new IOException();
                if (!temp.renameTo(apk())) throw new IOException();
                post(new Runnable() { @Override public void run() {
                    busy = false; dismissProgress(); available = release; availableManifest = json;
                    // Persisting both values lets the constructor restore the ready-to-install
                    // state on the next launch.
                    prefs.edit().putString("pending_manifest", json).putInt("downloaded_version", release.versionCode).apply();
                    // If the user cancelled the progress dialog just as the download finished, the
                    // file is kept and the release is snoozed.
                    if (cancelled) snooze();
                    else if (active && activity.game.screen == GameView.MENU) install();
                    else toast("Обновление готово. Установи его из главного меню.");
                }});
            } catch (Exception e) { temp.delete(); post(new Runnable() { @Override public void run() {
                // Any failure, including a hash or signature SecurityException, snoozes the
                // release so the dialog does not return for 24 h.
                busy = false; dismissProgress(); snooze(); if (!cancelled)
                    toast("Не удалось загрузить или проверить обновление. Попробуй позже.");
            }}); }
        }});
    }

    private void install() {
        if (busy || closed || available == null || !active) return;
        busy = true; final UpdatePolicy.Release release = available;
        worker.execute(new Runnable() { @Override public void run() {
            try {
                // The stored file is checked again before every install, because it may have been
                // loaded from a pending manifest at startup or changed since it was downloaded.
                if (apk().length() != release.bytes) throw new SecurityException();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new FileInputStream(apk())) {
                    byte[] buffer = new byte[16384]; int read; while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
                }
                if (!hex(digest.digest()).equals(release.sha256)) throw new SecurityException();
                validateArchive(apk(), release);
                post(new Runnable() { @Override public void run() {
                    // If the player left the main menu or the activity paused, busy is cleared and the
                    // next offer shows Install.
                    busy = false; if (active && activity.game.screen == GameView.MENU) launchInstaller();
                }});
            } catch (Exception e) { apk().delete(); prefs.edit().remove("pending_manifest").remove("downloaded_version").apply();
                post(new Runnable() { @Override public void run() {
                    busy = false; toast("Проверка обновления не пройдена. Скачай его заново.");
                }}); }
        }});
    }

    private void launchInstaller() {
        try {
            // From API 26 the app needs the install-unknown-apps permission. Without it, an
            // explanation dialog leads to that settings screen instead of the installer.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                dialog = new AlertDialog.Builder(activity).setTitle("Разрешение на обновления")
                        .setMessage("Разреши установку обновлений для ХламоГонки на следующем экране, затем вернись в игру.")
                        .setPositiveButton("Открыть настройки", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int which) {
                                try {
                                    awaitingPermission = true;
                                    // commit writes the flag synchronously so it is on disk before
                                    // the settings screen opens, in case the process is killed
                                    // while the user is there.
                                    prefs.edit().putBoolean("awaiting_permission", true).commit();
                                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:" + activity.getPackageName())));
                                } catch (Exception e) {
                                    awaitingPermission = false;
                                    prefs.edit().putBoolean("awaiting_permission", false).apply();
                                    snooze(); toast("Открой разрешение на установку в настройках Android");
                                }
                            }})
                        .setNegativeButton("Позже", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { snooze(); }}).create();
                dialogOpen = true;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface d) { dialogOpen = false; }});
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface d) { snooze(); }});
                dialog.show(); return;
            }
            // The installer reads the APK through a content URI whose authority is the package
            // name plus ".updates", with a read grant. ClipData carries that grant with the
            // intent.
            Uri stream = Uri.parse("content://" + activity.getPackageName() + ".updates/apk");
            Intent installer = new Intent(Intent.ACTION_VIEW).setDataAndType(stream,
                    "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installer.setClipData(ClipData.newRawUri("Обновление", stream));
            // Snoozing after the launch keeps the dialog from reappearing at once if the user
            // backs out of the installer.
            activity.startActivity(installer); snooze();
        } catch (Exception e) { toast("Android не открыл установку. Обновление сохранено."); }
    }

    /**
     * Accepts the archive only if its package name matches and its versionCode equals the manifest
     * and exceeds the installed one. It also needs exactly as many signing certificates as the
     * running app, each of the app's certificates present, and on API 24+ a minSdkVersion the
     * device meets.
     */
    private void validateArchive(File file, UpdatePolicy.Release release) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || archive.versionCode != release.versionCode
                || archive.versionCode <= installed || archive.signatures == null || current.signatures == null
                || archive.signatures.length != current.signatures.length || current.signatures.length == 0)
            throw new SecurityException();
        for (Signature expected : current.signatures) {
            // With equal counts and every current certificate found in the archive, both sets
            // match unless either holds duplicates.
            boolean match = false; for (Signature candidate : archive.signatures) if (expected.equals(candidate)) match = true;
            if (!match) throw new SecurityException();
        }
        // applicationInfo.minSdkVersion exists only from API 24, so older devices skip this check.
        if (Build.VERSION.SDK_INT >= 24 && archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new SecurityException();
    }

    private HttpsURLConnection open(URI uri) throws java.io.IOException {
        HttpsURLConnection c = (HttpsURLConnection) uri.toURL().openConnection();
        // 8 s connect and read timeouts. Redirects are not followed, so a moved resource fails
        // instead of being fetched from elsewhere.
        c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        // Asks for uncompressed bodies, so Content-Length and the counted bytes refer to the raw
        // APK bytes.
        c.setRequestProperty("Accept-Encoding", "identity");
        return c;
    }

    /**
     * Buffers the whole stream and throws as soon as the total would pass max. For example, with
     * max 16384, 16,000 bytes read plus another 4,096-byte chunk throws. The input is always
     * closed.
     */
    private static byte[] readBounded(InputStream in, int max) throws java.io.IOException {
        try (InputStream source = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096]; int read;
            while ((read = source.read(chunk)) != -1) {
                if (out.size() + read > max) throw new java.io.IOException();
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Writes two lowercase hex digits per byte. The & 0xff masks off sign extension, so byte
        // -1 becomes "ff".
        for (byte b : bytes) text.append(String.format(Locale.US, "%02x", b & 0xff));
        return text.toString();
    }

    private File apk() { return new File(activity.getFilesDir(), "updates/update.apk"); }
    /**
     * Does nothing when no release is known.
     */
    private void snooze() {
        if (available != null) prefs.edit().putInt("snoozed_version", available.versionCode)
                .putLong("snoozed_at", System.currentTimeMillis()).apply();
    }
    /**
     * closed is tested both before posting and when the action runs, because destroy can happen in
     * between.
     */
    private void post(final Runnable action) {
        if (!closed) ui.post(new Runnable() { @Override public void run() {
            if (!closed) action.run();
        }});
    }
    /**
     * Toasts are dropped while the activity is paused or destroyed.
     */
    private void toast(String message) { if (active && !closed) Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
    /**
     * Setting progress to null makes late percentage posts from the worker skip it.
     */
    private void dismissProgress() { if (progress != null) { progress.dismiss(); progress = null; } }
}
