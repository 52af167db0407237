/*
 * Drives MainActivity through Device taps at points of the 960×540 layout, then checks GameView's
 * screen, coins and world fields together with the "garage" preferences that keep them. Tests that
 * need coins seed the preferences before creating a Device. A second Device created in the same
 * test checks what survives a restart.
 */
package com.sybevio.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The offline jobs, each through MainActivity and GameView as a player drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN)
public class OfflineJobsTest {
    /**
     * Reads the same preferences file that the app and SaveMigration write, so tests can seed
     * values before startup and check persisted ones afterwards.
     */
    static SharedPreferences garage() { return RuntimeEnvironment.getApplication().getSharedPreferences("garage", 0); }

    /**
     * The PNG size bound checks that the menu was actually drawn, not left blank.
     */
    @Test public void freshInstallOpensTheMainMenu() throws Exception {
        Device d = new Device();
        assertEquals(GameView.MENU, d.game().screen);
        assertEquals(0, d.game().coins);
        assertTrue(d.shot("test-menu").length() > 10_000);
    }

    /**
     * SAVES is static and outlives each test, so it is cleared first. The int, float and string
     * entries check that each stored type is kept. Changing coins to 5 and starting again still
     * shows 730, because the import is marked done and never repeats.
     */
    @Test public void oldGameSavesAreImportedOnce() {
        OldGameSaves.SAVES.clear();
        OldGameSaves.SAVES.put("coins", 730);
        OldGameSaves.SAVES.put("garage_wheels", 2);
        OldGameSaves.SAVES.put("best_v2", 61.5f);
        OldGameSaves.SAVES.put("multiplayer_name", "Вася");
        OldGameSaves.install(true);
        Device d = new Device();
        assertEquals(730, d.game().coins);
        assertEquals(2, d.game().garageModel.level(0, 0));
        assertEquals(61.5f, garage().getFloat("best_v2", 0), 0);
        assertEquals("Вася", garage().getString("multiplayer_name", ""));
        OldGameSaves.SAVES.put("coins", 5);
        assertEquals(730, new Device().game().coins);
    }

    /**
     * With the package installed but no provider, the import fails, so no game is created and a
     * dialog asks to retry. Registering the provider before pressing the positive button lets the
     * retry import 90 coins.
     */
    @Test public void oldGameWithoutExportAsksAndRetryImports() {
        OldGameSaves.install(false);
        Device d = new Device();
        assertNull(d.activity.game);
        AlertDialog dialog = Device.dialog();
        assertTrue(dialog.isShowing());
        OldGameSaves.SAVES.clear();
        OldGameSaves.SAVES.put("coins", 90);
        OldGameSaves.install(true);
        // Robolectric's recreate needs a running Choreographer.
        ShadowChoreographer.setPaused(false);
        // The click recreates the activity. After idling 100 ms the Choreographer is paused again,
        // so frames advance only when a test asks for them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowChoreographer.setPaused(true);
        // The controller now holds the recreated activity, not d.activity.
        MainActivity again = d.controller.get();
        assertNotNull(again.game);
        assertEquals(90, again.game.coins);
    }

    /**
     * Cards start at x 34 and are 232 apart, so x 34 + 2 × 232 + 100 falls inside the third card
     * and selects index 2. The restarted Device still shows 2, so the choice was persisted.
     */
    @Test public void menuSelectsAVehicleAndCloses() {
        Device d = new Device();
        d.tap(34 + 2 * 232 + 100, 250);
        assertEquals(2, d.game().selected);
        d.tap(857, 494);
        assertTrue(d.activity.isFinishing());
        Device restarted = new Device();
        assertEquals(2, restarted.game().selected);
        restarted.activity.onBackPressed();
        assertTrue(restarted.activity.isFinishing());
    }

    /**
     * The two setup taps pick one location card and one weather card. The test expects them saved
     * as 4 and 2 after returning to the menu, and handed to the world when a race starts.
     */
    @Test public void raceSetupKeepsTheChoiceAndStarts() {
        Device d = new Device();
        d.tap(174, 389);
        assertEquals(GameView.SETUP, d.game().screen);
        d.tap(36 + 301 + 100, 130 + 108 + 50);
        d.tap(36 + 2 * 301 + 100, 400);
        d.tap(126, 498);
        assertEquals(GameView.MENU, d.game().screen);
        assertEquals(4, garage().getInt("location", 0));
        assertEquals(2, garage().getInt("weather", 0));
        d.tap(174, 389);
        d.tap(781, 498);
        assertEquals(GameView.RACE, d.game().screen);
        assertEquals(4, d.game().world.location);
        assertEquals(2, d.game().world.weather);
    }

    /** Controls, the world's actors, the finish by itself, and the reward by place on the results. */
    @Test public void offlineRaceRunsToItsResults() {
        // 100 frames at 33 ms give 3.3 s of device time, enough for the countdown to reach zero.
        Device d = new Device();
        d.tap(174, 389);
        d.tap(781, 498);
        RaceWorld w = d.game().world;
        d.frames(100, false);
        assertEquals(0, w.countdown, 0);
        d.tap(910, 37);
        assertEquals(GameView.PAUSE, d.game().screen);
        d.tap(480, 247);
        assertEquals(GameView.RACE, d.game().screen);
        // A short hold on the right-hand button makes the player airborne. The left-hand holds at
        // y 390 and 480 move the player up or down by more than 10, and the lower right button
        // spends energy.
        d.hold(874, 350, 2, false);
        assertTrue(w.player.airborne);
        d.frames(200, false);
        float y = w.player.y;
        d.hold(94, 390, 20, false);
        assertTrue(w.player.y < y - 10);
        y = w.player.y;
        d.hold(94, 480, 20, false);
        assertTrue(w.player.y > y + 10);
        d.hold(867, 460, 5, false);
        assertTrue(w.player.energy < 100);
        // A 100 ms frame delay speeds up device time, so at most 2000 frames allow 200 s for the
        // race to finish on its own. The Device constructor sets the delay back to 33 ms.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        for (int i = 0; i < 2000 && d.game().screen == GameView.RACE; i++) d.frames(1, false);
        assertEquals(GameView.RESULT, d.game().screen);
        assertTrue(w.finished && w.boxesBroken + w.conesKicked + w.rampJumps > 0);
        assertTrue(w.racers.get(1).x > 5000 && w.grandma != null);
        // For example, third place with no accuracy bonus gives 220 − 2 × 40 = 140. Coins started
        // at 0, so coins and the saved value equal the reward.
        int reward = 220 - (d.game().finishPlace - 1) * 40 + w.accuracyBonus;
        assertEquals(reward, d.game().reward);
        assertEquals(reward, d.game().coins);
        assertEquals(reward, garage().getInt("coins", 0));
        d.tap(371, 361);
        assertEquals(GameView.SETUP, d.game().screen);
        d.tap(781, 498);
        // finish(true) ends the second race at once, so the results screen can lead back to the
        // menu.
        d.game().finish(true);
        d.tap(593, 361);
        assertEquals(GameView.MENU, d.game().screen);
    }

    /**
     * The race is abandoned from pause with 40 coins seeded, and coins stay at 40, so leaving
     * early earns nothing. Back toggles between race and pause.
     */
    @Test public void pauseContinuesEndsOrLeaves() {
        garage().edit().putInt("coins", 40).apply();
        Device d = new Device();
        d.tap(174, 389);
        d.tap(781, 498);
        d.activity.onBackPressed();
        assertEquals(GameView.PAUSE, d.game().screen);
        d.activity.onBackPressed();
        assertEquals(GameView.RACE, d.game().screen);
        d.tap(910, 37);
        d.tap(480, 316);
        assertEquals(GameView.RESULT, d.game().screen);
        assertTrue(d.game().abandoned);
        assertEquals(40, d.game().coins);
        d.tap(371, 361);
        assertEquals(GameView.SETUP, d.game().screen);
        d.tap(781, 498);
        d.tap(910, 37);
        d.tap(480, 385);
        assertEquals(GameView.MENU, d.game().screen);
    }

    /**
     * Six taps on the upgrade with 5000 coins stop at MAX. Five levels cost 120 + 220 + 320 + 420
     * + 520 = 1600, so the sixth tap charges nothing, and the kept level of 5 shows MAX is 5.
     */
    @Test public void garageUpgradesAndLooksAreKeptAndRaced() throws Exception {
        garage().edit().putInt("coins", 5000).apply();
        Device d = new Device();
        d.tap(786, 389);
        assertEquals(GameView.GARAGE, d.game().screen);
        d.tap(30 + 232 + 111, 97);
        assertEquals(1, d.game().selected);
        int coins = d.game().coins;
        for (int i = 0; i < 6; i++) d.tap(871, 160);
        assertEquals(GarageModel.MAX, d.game().garageModel.level(1, 0));
        assertEquals(coins - (120 + 220 + 320 + 420 + 520), d.game().coins);
        d.tap(871, 219);
        d.tap(871, 278);
        d.tap(556 + 126 + 59, 355);
        d.tap(52 + 2 * 46, 451);
        d.tap(620 + 3 * 46, 421);
        d.tap(620 + 4 * 46, 469);
        d.tap(120, 503);
        assertEquals(GameView.MENU, d.game().screen);
        GarageModel kept = new Device().game().garageModel;
        assertEquals(5, kept.level(1, 0));
        assertEquals(1, kept.level(1, 1));
        assertEquals(1, kept.level(1, 2));
        assertEquals(0, kept.riders[1]);
        assertEquals(2, kept.paints[1]);
        assertEquals(3, kept.hats[1]);
        assertEquals(4, kept.vests[1]);
        d.tap(174, 389);
        d.tap(781, 498);
        RaceWorld w = d.game().world;
        // Reflection reads RaceWorld's private fields to check that the stored garage reaches the
        // race.
        for (String[] field : new String[][]{{"level", "1"}, {"garageWheels", "5"}, {"garageTurbo", "1"}}) {
            java.lang.reflect.Field f = RaceWorld.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            assertEquals(Integer.parseInt(field[1]), f.getInt(w));
        }
    }

    /**
     * 100 coins is below the 120 the first upgrade costs, so the tap leaves both coins and level
     * unchanged and writes no garage key.
     */
    @Test public void garageRefusesWhenCoinsAreShort() {
        garage().edit().putInt("coins", 100).apply();
        Device d = new Device();
        d.tap(786, 389);
        d.tap(871, 160);
        assertEquals(100, d.game().coins);
        assertEquals(0, d.game().garageModel.level(0, 0));
        assertFalse(garage().getInt("garage_wheels_0", 0) > 0);
    }
}
