/*
 * Drives the app's online screens against a server on localhost:2255 that is started outside the
 * tests, with Peer acting as extra players through MultiplayerClient directly. Waits pass real
 * time as well as device time, so replies arrive from the network thread. until advances one frame
 * at a time and fails the test if its condition is still false at the deadline.
 */
package com.sybevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The online jobs against the game server's stand-in on localhost:2255 (started before the tests). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.SCREEN)
public class OnlineJobsTest {
    /** A second player, through the same MultiplayerClient. */
    static final class Peer implements MultiplayerClient.Listener {
        /**
         * Messages arrive on the network thread and are read from the test thread, hence a
         * blocking queue.
         */
        final LinkedBlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        final MultiplayerClient client = new MultiplayerClient(this);
        final String id;
        /**
         * connect returns before the handshake, so the constructor blocks on the server's "hello"
         * to learn the player id.
         */
        Peer() throws Exception { client.connect("wss://localhost:2255/"); id = next("hello").getString("playerId"); }
        @Override public void onMessage(JSONObject message) { inbox.add(message); }
        @Override public void onStatus(String status) { }
        @Override public void onDisconnected(String reason) { }
        /**
         * Messages of other types are discarded. Each poll waits up to 10 s, so the total wait
         * grows while other messages keep arriving.
         */
        JSONObject next(String type) throws Exception {
            for (JSONObject m; (m = inbox.poll(10, TimeUnit.SECONDS)) != null; ) if (type.equals(m.optString("type"))) return m;
            throw new AssertionError("no " + type);
        }
    }

    static void until(Device d, BooleanSupplier condition, float seconds) {
        // For example, 10 s gives 10000 / 33 ≈ 303.03, so up to 304 frames, each with 33 ms of
        // real sleep.
        for (int i = 0; i < seconds * 1000 / Device.FRAME_MS && !condition.getAsBoolean(); i++) d.frames(1, true);
        assertTrue(condition.getAsBoolean());
    }

    static Device online() {
        Device d = new Device();
        // The tap opens the online screen, which connects to the saved endpoint.
        d.tap(480, 389);
        until(d, () -> "CONNECTED".equals(d.game().onlineState), 10);
        return d;
    }

    @Test public void onlineMenuDialogsRoomsAndCodes() throws Exception {
        Device d = online();
        GameView g = d.game();
        d.tap(251, 126);
        d.type("http://localhost:2255");
        // An http address is refused by the scheme check before any connection, so the status is
        // already set and no wait is needed.
        assertEquals("Адрес должен начинаться с ws:// или wss://", g.onlineStatus);
        d.tap(251, 126);
        d.type("localhost:1");
        until(d, () -> g.onlineStatus.startsWith("Связь потеряна"), 10);
        d.tap(251, 126);
        d.type(" localhost:2255 ");
        assertEquals("wss://localhost:2255", g.serverEndpoint);
        until(d, () -> "CONNECTED".equals(g.onlineState), 10);

        Peer peer = new Peer();
        peer.client.setName("Занятый", "peer-token");
        peer.next("name");
        d.tap(709, 126);
        d.type("Занятый");
        until(d, () -> "Это имя уже занято. Выбери другое.".equals(g.onlineStatus), 10);
        // A random suffix keeps the name from clashing with names already held on the server. The
        // name dialog stays open after the refusal, so the name is typed without tapping again.
        String name = "Тестер " + java.util.UUID.randomUUID().toString().substring(0, 6);
        d.type(name);
        until(d, () -> name.equals(g.playerName), 10);
        assertNull(g.nameDialog);

        d.tap(420, 184);
        d.tap(420, 354);
        assertEquals(1, g.selectedLocation);
        assertEquals(1, g.selectedWeather);
        // Four public rooms fill more than one page, so the page buttons can be exercised.
        Peer[] hosts = {peer, new Peer(), new Peer(), new Peer()};
        for (Peer host : hosts) { host.client.create(2, 3, 2, false); host.next("room"); }
        until(d, () -> g.publicRooms.length() >= 4, 5);
        d.tap(891, 412);
        assertEquals(1, g.publicPage);
        d.tap(561, 412);
        d.tap(817, 412);
        assertEquals(0, g.publicPage);
        String roomId = g.publicRooms.getJSONObject(0).getString("roomId");
        d.tap(709, 235);
        until(d, () -> g.onlineRoom != null, 5);
        assertEquals(roomId, g.onlineRoom.getString("roomId"));

        d.tap(136, 498);
        until(d, () -> "CONNECTED".equals(g.onlineState), 10);
        peer.inbox.clear();
        peer.client.create(1, 0, 0, true);
        String code = peer.next("room").getString("code");
        d.tap(706, 412);
        // A code that isn't six digits is refused locally, so the status is checked at once.
        d.type("12a");
        assertEquals("Нужен код из шести цифр", g.onlineStatus);
        d.tap(706, 412);
        d.type(code);
        until(d, () -> g.onlineRoom != null, 5);
        assertEquals(code, g.onlineRoom.getString("code"));
        // peer is hosts[0], so this closes every Peer.
        for (Peer host : hosts) host.client.close();
    }

    /** Creates a room as host and lets the peer join it by its code. */
    static Peer lobby(Device d) throws Exception {
        // The host creates the room first, and the Peer then joins with the code shown in
        // onlineRoom.
        d.tap(251, 416);
        until(d, () -> d.game().onlineRoom != null, 5);
        Peer peer = new Peer();
        peer.client.join(d.game().onlineRoom.getString("code"), 3);
        peer.next("room");
        until(d, () -> d.game().onlineRoom.optJSONArray("players").length() == 2, 5);
        return peer;
    }

    @Test public void lobbyChatPrivacyReadyStartAndLeave() throws Exception {
        Device d = online();
        GameView g = d.game();
        Peer peer = lobby(d);
        assertTrue(g.sendChat("привет"));
        assertEquals("привет", peer.next("chat").getString("text"));
        // A second message sent right away hits the wait between messages, and 51 characters is
        // over the length limit.
        assertFalse(g.sendChat("ещё"));
        assertEquals("Подожди секунду перед следующим сообщением", g.onlineStatus);
        assertFalse(g.sendChat("x".repeat(51)));
        peer.client.chat("салют");
        // The Peer never set a name, so its message shows under the guest label.
        until(d, () -> g.lobbyChat.contains("Гость: салют"), 5);
        d.tap(673, 410);
        until(d, () -> g.onlineRoom.optBoolean("private"), 5);
        d.tap(410, 498);
        until(d, () -> g.onlineReady, 5);
        d.tap(757, 498);
        until(d, () -> "Нужны минимум двое, все должны быть готовы.".equals(g.onlineStatus), 5);
        d.tap(136, 498);
        // Leaving as host sends the Peer a "left" message with the reason.
        assertEquals("host left", peer.next("left").getString("reason"));
        until(d, () -> "CONNECTED".equals(g.onlineState) && g.onlineRoom == null, 10);
        peer.client.close();
    }

    @Test public void onlineRaceRunsToResults() throws Exception {
        Device d = online();
        GameView g = d.game();
        int coins = g.coins;
        Peer peer = lobby(d);
        peer.client.ready(true);
        d.tap(410, 498);
        until(d, () -> g.onlineReady, 5);
        d.tap(757, 498);
        String raceId = peer.next("load").getString("raceId");
        peer.client.loaded(raceId);
        until(d, () -> g.screen == GameView.RACE && g.world.countdown > 0, 10);
        until(d, () -> "RACING".equals(g.onlineState), 10);
        d.tap(910, 37);
        assertEquals(GameView.PAUSE, g.screen);
        float time = g.world.time;
        // While paused online, world time keeps running.
        d.run(1);
        assertTrue(g.world.time > time);
        d.tap(480, 247);
        float bin = 0;
        // Nitro is held until x 9000, then the player steers toward the y of the type 3 obstacle.
        // Every pass checks that world time stays under 150 s.
        while (g.screen == GameView.RACE) {
            for (RaceWorld.Obstacle o : g.world.obstacles) if (o.type == 3) bin = o.y;
            float dy = bin - g.world.player.y;
            if (g.world.player.x < 9000) d.hold(867, 460, 10, true);
            else if (Math.abs(dy) > 8) d.hold(94, dy < 0 ? 390 : 480, 2, true);
            else d.frames(3, true);
            assertTrue(g.world.time < 150);
        }
        assertEquals(GameView.RESULT, g.screen);
        assertNotNull(g.onlineResults);
        assertEquals(1, g.finishPlace);
        // First place earns 20 here, not the offline amount.
        assertEquals(20, g.reward);
        assertEquals(coins + 20, g.coins);
        d.tap(370, 454);
        assertEquals(GameView.ONLINE, g.screen);
        peer.client.close();
    }
}
