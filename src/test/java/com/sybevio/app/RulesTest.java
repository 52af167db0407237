package com.sybevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the jobs rest on: garage prices, the race's finish, the chat filter, endpoints, update metadata. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN)
public class RulesTest {
    @Test public void garagePricesGrowAndBuysAreRefused() {
        GarageModel g = new GarageModel(3, -1, 0, 0);
        assertEquals(3, g.level(2, 1));
        assertEquals(120, g.cost(0, 0));
        assertEquals(150 + 3 * 100, g.cost(0, 1));
        assertEquals(180, g.cost(0, 2));
        assertEquals(880, g.buy(0, 0, 1000));
        assertEquals(1, g.level(0, 0));
        assertEquals(100, g.buy(0, 2, 100));
        assertEquals(1000, g.buy(4, 0, 1000));
        assertEquals(1000, g.buy(0, 3, 1000));
        g.restore(1, 9, 5, -2);
        assertEquals(GarageModel.MAX, g.level(1, 0));
        assertEquals(0, g.level(1, 2));
        assertEquals(1000, g.buy(1, 1, 1000));
        g.paints[1] = 40;
        g.riders[1] = -3;
        assertEquals(GarageModel.PALETTE.length - 1, g.cosmetics(1).paint);
        assertEquals(0, g.setup(1)[4]);
    }

    /** Drives every racer to the line; the player steers into the finish bin for the +20 bonus. */
    @Test public void raceFinishesWithPlacesAndTheBinBonus() {
        RaceWorld w = new RaceWorld(0, 0, false, 42L, 1, 0, 0);
        for (int i = 0; i < 120 * 200 && !w.finished; i++) {
            float steer = w.finishBin == null ? 0 : Math.max(-1, Math.min(1, (w.finishBin.y - w.player.y) / 20f));
            w.step(1 / 120f, steer, false, false);
        }
        assertTrue(w.finished && w.postFinish);
        assertNotEquals(1, w.finishLane);
        assertEquals(20, w.accuracyBonus);
        assertEquals(w.player.finishPlace, w.finishPlace);
        assertEquals(w.finishPlace, w.place());
        boolean[] taken = new boolean[5];
        for (RaceWorld.Racer r : w.racers) if (r.finishTime >= 0) {
            assertTrue(r.finishPlace >= 1 && !taken[r.finishPlace]);
            taken[r.finishPlace] = true;
            assertEquals(r.finishTime < w.player.finishTime, r.finishPlace < w.finishPlace);
        }
        RaceWorld missed = new RaceWorld(0, 0, true, 42L, -1, 0, 0);
        for (int i = 0; i < 120 * 200 && !missed.finished; i++)
            missed.step(1 / 120f, missed.finishBin == null ? 0 : (missed.finishBin.y < 360 ? 1 : -1), false, false);
        assertTrue(missed.finished);
        assertEquals(0, missed.accuracyBonus);
        assertEquals(1, missed.racers.size());
    }

    @Test public void chatTextIsCleanedAndCappedAtFiftyCharacters() {
        assertEquals("a b 😀", MainActivity.cleanChatText("a\nb\u0007😀"));
        assertEquals(" x", MainActivity.cleanChatText("\uD800x"));
        Device d = new Device();
        d.activity.chatInput.setText("12345678901234567890123456789012345678901234567890EXTRA");
        assertEquals(50, d.activity.chatInput.getText().length());
        d.activity.chatInput.setText("123456789012345678901234567890123456789012345678");
        d.activity.chatInput.getText().append("abcd");
        assertTrue(d.activity.chatInput.getText().toString().endsWith("8ab"));
    }

    @Test public void serverAddressesAreNormalizedOrRefused() {
        assertEquals("wss://example.org:2255", MultiplayerClient.normalizeEndpoint("  example.org:2255 ").toString());
        assertEquals("ws://localhost/", MultiplayerClient.normalizeEndpoint("ws://localhost/").toString());
        for (String bad : new String[]{"", "http://host", "wss://user@host", "wss://host/?q=1", "wss://host#f", "wss://"}) {
            try { MultiplayerClient.normalizeEndpoint(bad); fail(bad); }
            catch (IllegalArgumentException e) { assertTrue(e.getMessage().length() > 5); }
        }
    }

    static JSONObject release() throws JSONException {
        return new JSONObject().put("schema", 1).put("packageName", "com.sybevio.app").put("versionCode", 700)
                .put("versionName", "0.7.0").put("minSdk", 21).put("bytes", 1000).put("sha256", "AB".repeat(32))
                .put("notes", "").put("apkPath", "/updates/Sybevio-0.7.0.apk");
    }

    @Test public void updateMetadataFollowsThePolicy() throws Exception {
        URI base = URI.create("https://localhost:2255/");
        UpdatePolicy.Release r = UpdatePolicy.parse(release(), base, 600, 35, "com.sybevio.app");
        assertEquals("https://localhost:2255/updates/Sybevio-0.7.0.apk", r.apkUri.toString());
        assertEquals("ab".repeat(32), r.sha256);
        assertNull(UpdatePolicy.parse(release(), base, 700, 35, "com.sybevio.app"));
        assertNull(UpdatePolicy.parse(release().put("minSdk", 36), base, 600, 35, "com.sybevio.app"));
        Object[][] bad = {{"versionCode", 7.0}, {"versionCode", "700"}, {"schema", 2}, {"apkPath", "/updates/../x.apk"},
                {"apkPath", "//evil/updates/Sybevio-1.apk"}, {"packageName", "other"}, {"sha256", "zz".repeat(32)},
                {"bytes", UpdatePolicy.MAX_APK_BYTES + 1}};
        for (Object[] field : bad) {
            try { UpdatePolicy.parse(release().put((String) field[0], field[1]), base, 600, 35, "com.sybevio.app"); fail(field[0] + "=" + field[1]); }
            catch (JSONException expected) { }
        }
        for (String wrong : new String[]{"http://localhost:2255/", "https://localhost/", "https://localhost:443/", "https://u@localhost:2255/"}) {
            try { UpdatePolicy.parse(release(), URI.create(wrong), 600, 35, "com.sybevio.app"); fail(wrong); }
            catch (JSONException expected) { }
        }
    }
}
