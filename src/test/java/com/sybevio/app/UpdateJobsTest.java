/*
 * Checks the in-app update flow from the outside: each test writes a release manifest and an APK
 * file into the updates folder, then drives a Device through the update button and its dialogs.
 * Results are read from the latest toast, the "app_updates" preferences, files under the app's
 * files folder, and the intents the activity starts. publish builds its manifest on
 * RulesTest.release, so only the version, size, hash and notes differ from that base. The @After
 * hook deletes both files, so each test starts with nothing published.
 */
package com.sybevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The update jobs against the stand-in's /updates/ folder; the test plays the package manager's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN)
public class UpdateJobsTest {
    /**
     * A relative path, so it resolves against the working directory of the test run; the APK name
     * matches the apkPath in RulesTest.release.
     */
    static final File UPDATES = new File("stubs/updates");
    static final File MANIFEST = new File(UPDATES, "latest-com.sybevio.app.json"), APK = new File(UPDATES, "Sybevio-0.7.0.apk");

    /**
     * Without this, a manifest left by one test would answer the first check of the next, which
     * expects a failed check.
     */
    @After public void unpublish() { MANIFEST.delete(); APK.delete(); }

    /**
     * The keys read below, last_check and snoozed_version, are kept in this preferences file.
     */
    static SharedPreferences updates() { return RuntimeEnvironment.getApplication().getSharedPreferences("app_updates", 0); }

    /** Publishes a release; a wrong hash makes the download fail its check. */
    static byte[] publish(int versionCode, boolean rightHash, int size) throws Exception {
        byte[] apk = new byte[size];
        // Deterministic content: byte i is i * 31 cut to 8 bits, e.g. i = 9 gives 279, stored as
        // 23.
        for (int i = 0; i < size; i++) apk[i] = (byte) (i * 31);
        Files.write(APK.toPath(), apk);
        StringBuilder hex = new StringBuilder();
        // Lowercase two-digit hex per byte gives the 64 characters the manifest's sha256 field
        // holds.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        Files.write(MANIFEST.toPath(), RulesTest.release().put("versionCode", versionCode).put("bytes", size)
                .put("sha256", rightHash ? hex.toString() : "0".repeat(64)).put("notes", "Новые трассы").toString().getBytes("UTF-8"));
        return apk;
    }

    /**
     * Every wait in this class goes through OnlineJobsTest.until with 10 as its last argument.
     */
    static void until(Device d, BooleanSupplier condition) { OnlineJobsTest.until(d, condition, 10); }

    /** Presses the update button and takes the offer. */
    static void acceptOffer(Device d) {
        d.tap(260, 494);
        until(d, () -> Device.dialog() != null && Device.dialog().isShowing());
        d.click(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Only the most recent toast counts, so an older toast with the same text does not satisfy a
     * wait.
     */
    static boolean toast(String text) { return text.equals(ShadowToast.getTextOfLatestToast()); }

    @Test public void checkTellsLatestFailureAndNewer() throws Exception {
        // A fresh last_check keeps the activity from checking on its own at start; only the button
        // taps below check.
        updates().edit().putLong("last_check", System.currentTimeMillis()).apply();
        Device d = new Device();
        d.tap(260, 494);
        until(d, () -> toast("Не удалось проверить обновления. Попробуй позже."));
        // Publishing 600 makes the app report that it has the latest version.
        publish(600, true, 100);
        d.tap(260, 494);
        until(d, () -> toast("Установлена последняя доступная версия"));
        long checked = updates().getLong("last_check", 0);
        publish(700, true, 100);
        d.controller.pause().resume();
        d.run(1);
        // Resuming within the check interval must not check again, even though 700 is now
        // published.
        assertEquals(checked, updates().getLong("last_check", 0));
        // Backdating last_check by 7 hours makes the next resume check and offer 0.7.0 without a
        // tap.
        updates().edit().putLong("last_check", System.currentTimeMillis() - 7 * 3600_000L).apply();
        d.controller.pause().resume();
        until(d, () -> d.activity.updater.buttonLabel().equals("Обновиться до 0.7.0"));
        assertTrue(Device.dialog().isShowing());
    }

    @Test public void laterSnoozesTheOfferAndTheButtonBringsItBack() throws Exception {
        publish(700, true, 100);
        Device d = new Device();
        d.tap(260, 494);
        until(d, () -> Device.dialog() != null && Device.dialog().isShowing());
        d.click(AlertDialog.BUTTON_NEGATIVE);
        // The negative button stores the offered version code as snoozed.
        assertEquals(700, updates().getInt("snoozed_version", 0));
        AlertDialog offered = Device.dialog();
        d.controller.pause().resume();
        d.run(6);
        // After a resume and six run steps, no dialog other than the snoozed offer may be showing.
        assertFalse(Device.dialog() != offered && Device.dialog().isShowing());
        d.tap(260, 494);
        until(d, () -> Device.dialog() != offered && Device.dialog().isShowing());
        // Asking through the button clears the snooze.
        assertEquals(0, updates().getInt("snoozed_version", 0));
    }

    @Test public void wrongHashIsRefusedAndLeavesNoUpdate() throws Exception {
        publish(700, false, 5000);
        Device d = new Device();
        d.packageManager(700, true);
        acceptOffer(d);
        until(d, () -> toast("Не удалось загрузить или проверить обновление. Попробуй позже."));
        // A download that fails its hash check leaves no APK at files/updates/update.apk.
        assertFalse(new File(d.activity.getFilesDir(), "updates/update.apk").exists());
        assertNull(shadowOf(d.activity).getNextStartedActivity());
    }

    @Test public void cancelledDownloadInstallsNothing() throws Exception {
        // Eight million bytes, so the download is still running when the progress dialog is
        // cancelled.
        publish(700, true, 8_000_000);
        Device d = new Device();
        d.packageManager(700, true);
        acceptOffer(d);
        Device.dialog().cancel();
        d.run(3);
        assertNull(shadowOf(d.activity).getNextStartedActivity());
        // A cancelled download keeps the snooze on version 700.
        assertEquals(700, updates().getInt("snoozed_version", 0));
    }

    @Test public void installAsksForThePermissionThenHandsTheApkToTheInstaller() throws Exception {
        byte[] apk = publish(700, true, 30_000);
        Device d = new Device();
        d.packageManager(700, false);
        acceptOffer(d);
        until(d, () -> Device.dialog().isShowing() && shadowOf(Device.dialog()).getTitle().toString().equals("Разрешение на обновления"));
        d.click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        d.controller.pause().resume();
        // Coming back without the permission keeps the downloaded file, so the next offer says
        // "Установить" rather than downloading again.
        assertTrue(toast("Разрешение на установку не включено. Обновление сохранено."));
        d.tap(260, 494);
        until(d, () -> Device.dialog().isShowing() && Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Установить"));
        d.click(AlertDialog.BUTTON_POSITIVE);
        until(d, () -> Device.dialog().isShowing() && shadowOf(Device.dialog()).getTitle().toString().equals("Разрешение на обновления"));
        d.click(AlertDialog.BUTTON_POSITIVE);
        // Discards the second settings intent, so the next intent read is the installer's.
        shadowOf(d.activity).getNextStartedActivity();
        shadowOf(d.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        d.controller.pause().resume();
        // peek leaves the intent in place for getNextStartedActivity to take.
        until(d, () -> shadowOf(d.activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.parse("content://com.sybevio.app.updates/apk"), installer.getData());
        assertEquals(UpdateProvider.TYPE, d.activity.getContentResolver().getType(installer.getData()));
        // The provider must stream exactly the bytes that were published.
        try (InputStream in = d.activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }
}
