package com.sybevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game the way a device would and plays the steps given with -D properties (not run by
 * default: see the README). Steps, split by ';': "x,y" taps at x, y of the 960×540 layout;
 * "hold:x,y+s" holds a finger there for s seconds; "type:text" types into the open dialog and
 * presses its positive button; "ok" and "no" press the open dialog's positive and negative
 * buttons; "back" presses Back; "wait:s" waits s seconds. -Dwait sets the seconds after each step
 * (default 1.5), -Dtime the seconds run after the last (default 1), -Dshots the name of the
 * screenshots in target/screens/ (default "screen"). The package manager's part: -DcanInstall=true
 * grants the install permission, -DarchiveVersion=N parses a downloaded update as versionCode N.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN)
public class GameStart {
    @Test public void play() throws Exception {
        String shots = System.getProperty("shots", "screen");
        float wait = Float.parseFloat(System.getProperty("wait", "1.5"));
        Device device = new Device();
        device.packageManager(Integer.getInteger("archiveVersion", 0), Boolean.getBoolean("canInstall"));
        device.run(1);
        System.out.println("screenshot " + device.shot(shots + "-00"));
        int n = 0;
        for (String step : System.getProperty("taps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.equals("back")) device.activity.onBackPressed();
            else if (step.startsWith("type:")) device.type(step.substring(5));
            else if (step.equals("ok")) device.click(AlertDialog.BUTTON_POSITIVE);
            else if (step.equals("no")) device.click(AlertDialog.BUTTON_NEGATIVE);
            else if (step.startsWith("wait:")) device.run(Float.parseFloat(step.substring(5)));
            else if (step.startsWith("hold:")) {
                String[] at = step.substring(5).split("[,+]");
                device.hold(Float.parseFloat(at[0]), Float.parseFloat(at[1]), Math.round(Float.parseFloat(at[2]) * 1000 / Device.FRAME_MS), true);
            } else {
                String[] at = step.split(",");
                device.tap(Float.parseFloat(at[0]), Float.parseFloat(at[1]));
            }
            device.run(wait);
            AlertDialog dialog = Device.dialog();
            System.out.println("step " + step + " -> screen " + device.game().screen + ", " + device.game().onlineStatus
                    + (dialog != null && dialog.isShowing() ? ", dialog " + shadowOf(dialog).getTitle() : "")
                    + ", toast " + ShadowToast.getTextOfLatestToast() + ", started " + shadowOf(device.activity).getNextStartedActivity() + ", screenshot " + device.shot(String.format("%s-%02d", shots, ++n)));
        }
        device.run(Float.parseFloat(System.getProperty("time", "1")));
        System.out.println("screenshot " + device.shot(shots + "-end"));
    }
}
