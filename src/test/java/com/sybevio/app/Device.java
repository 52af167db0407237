package com.sybevio.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;

/** Plays the device's part for the start class and the tests: frames, touches, dialogs, screenshots. */
final class Device {
    static final String SCREEN = "w960dp-h540dp-land-mdpi";
    static final long FRAME_MS = 33;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Device() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        frames(2, false);
    }

    GameView game() { return activity.game; }

    /** One frame delay of device time per frame; with realTime, as much real time too, so network replies arrive. */
    void frames(int count, boolean realTime) {
        for (int i = 0; i < count; i++) {
            shadowOf(getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            if (realTime) try { Thread.sleep(FRAME_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    void run(float seconds) { frames(Math.round(seconds * 1000 / FRAME_MS), true); }

    private void touch(int action, float x, float y) {
        GameView g = game();
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, g.ox + x * g.scale, g.oy + y * g.scale, 0);
        g.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap at x, y of the game's 960×540 layout. */
    void tap(float x, float y) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); frames(1, false); }

    /** Holds a finger at x, y for the given frames. */
    void hold(float x, float y, int count, boolean realTime) { touch(MotionEvent.ACTION_DOWN, x, y); frames(count, realTime); touch(MotionEvent.ACTION_UP, x, y); }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /** Presses a button of the open dialog; its click arrives through the main looper. */
    void click(int button) { dialog().getButton(button).performClick(); frames(1, false); }

    /** Types text into the open dialog's field and presses its positive button. */
    void type(String text) {
        AlertDialog d = dialog();
        EditText field = find(d.getWindow().getDecorView());
        field.setText(text);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The package manager's part that Robolectric can't play: the app's signing certificate, the
     * parse of a downloaded update (as versionCode archiveVersion, same package and certificate) and
     * the install permission.
     */
    void packageManager(int archiveVersion, boolean canInstall) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        Signature[] signatures = {new Signature(new byte[]{1, 2, 3, 4})};
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = signatures;
        pm.setCanRequestPackageInstalls(canInstall);
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.versionCode = archiveVersion;
        archive.signatures = signatures;
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 21;
        for (String name : new String[]{"download.apk", "update.apk"})
            pm.setPackageArchiveInfo(new File(activity.getFilesDir(), "updates/" + name).getAbsolutePath(), archive);
    }

    /** Writes what the screen shows to target/screens/name.png. */
    File shot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }
}
