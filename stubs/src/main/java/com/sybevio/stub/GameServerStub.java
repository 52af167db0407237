// A stand-in for the game server (not the real one): see the class comment below and the README.
package com.sybevio.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in for the game's server, not the real one: it plays the online rules the app needs
 * (names, rooms, lobby chat, a simple race in NetworkRaceWorld's snapshot format, results) and
 * serves update files, all in memory, over TLS on localhost:2255. At start it makes a
 * self-signed certificate for localhost and writes a truststore (password "changeit") for the
 * app's JVM. Arguments: truststore path, updates folder.
 */
public final class GameServerStub {
    static final String RULES = "android-delta-mp7";
    static final int MAX_PLAYERS = 4, TICKS_PER_SNAPSHOT = 6;
    static final float FINISH = 11000f, RUNOUT_END = 11650f, BIN_X = 11350f, DT = 1f / 120f;
    static final long ROOM_LIFETIME_MS = 20 * 60 * 1000L, RACE_LIMIT_TICKS = 150 * 120;

    final Map<WebSocket, Player> players = new HashMap<>();
    final Map<String, String> nameOwners = new HashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    final Random random = new SecureRandom();
    final File updates;
    int nextId;

    static final class Player {
        final String id; final WebSocket socket; String name = "Гость", token;
        JSONObject garage = new JSONObject(Map.of("wheels", 0, "frame", 0, "turbo", 0, "paint", 0, "rider", 0, "hat", 0, "vest", 0));
        Room room; int slot, vehicle; boolean ready;
        Player(String id, WebSocket socket) { this.id = id; this.socket = socket; }
    }

    static final class Racer {
        Player player; int type; JSONObject garage;
        float x, y, z, speed, vy, vz, energy = 100, wheel, steering, finishTime = -1;
        boolean nitro, jump, airborne, turbo, dnf, runoutDone; int place, accuracyBonus;
    }

    final class Room {
        final String roomId = "room-" + (++nextId), code = uniqueCode(), raceId = "race-" + nextId;
        final long createdAt = System.currentTimeMillis();
        final Player[] slots = new Player[MAX_PLAYERS];
        String hostId, state = "LOBBY"; int location, weather; boolean privateRoom;
        final ArrayList<Player> loaded = new ArrayList<>();
        Racer[] racers; int tick, binLane, finishedCount; boolean binHit;
        java.util.concurrent.ScheduledFuture<?> ticker;

        int count() { int n = 0; for (Player p : slots) if (p != null) n++; return n; }
        long expiresInMs() { return Math.max(0, createdAt + ROOM_LIFETIME_MS - System.currentTimeMillis()); }

        JSONObject message() {
            JSONArray list = new JSONArray();
            for (Player p : slots) if (p != null) list.put(new JSONObject().put("id", p.id).put("slot", p.slot)
                    .put("name", p.name).put("vehicle", p.vehicle).put("ready", p.ready));
            return new JSONObject().put("type", "room").put("roomId", roomId).put("code", code).put("state", state)
                    .put("raceId", raceId).put("hostId", hostId).put("private", privateRoom).put("location", location)
                    .put("weather", weather).put("expiresInMs", expiresInMs()).put("players", list);
        }
        void broadcast(JSONObject message) { for (Player p : slots) if (p != null) send(p, message); }
        void changed() { broadcast(message()); }

        /** Racers sit in slots 0..n-1; the slots are renumbered so that they have no gaps. */
        void load() {
            ArrayList<Player> members = new ArrayList<>();
            for (Player p : slots) if (p != null) members.add(p);
            java.util.Arrays.fill(slots, null);
            racers = new Racer[members.size()];
            for (int i = 0; i < racers.length; i++) {
                Player p = members.get(i); p.slot = i; slots[i] = p;
                Racer r = racers[i] = new Racer(); r.player = p; r.type = p.vehicle; r.garage = p.garage;
                r.y = 292 + i * 44f;
            }
            binLane = random.nextInt(3);
            state = "LOADING";
            changed();
            broadcast(new JSONObject().put("type", "load").put("raceId", raceId).put("world", world()));
        }

        JSONObject world() {
            JSONArray racerList = new JSONArray(), obstacles = new JSONArray();
            for (int i = 0; i < racers.length; i++) {
                Racer r = racers[i];
                racerList.put(new JSONObject().put("slot", i).put("type", r.type).put("x", r.x).put("y", r.y).put("z", r.z)
                        .put("speed", r.speed).put("vy", r.vy).put("vz", r.vz).put("energy", r.energy).put("pitch", 0)
                        .put("pitchVelocity", 0).put("wheel", r.wheel).put("contactLean", 0).put("contactTimer", 0)
                        .put("jumpCooldown", 0).put("hitCooldown", 0).put("slow", 0).put("landing", 0)
                        .put("airborne", r.airborne).put("turbo", r.turbo).put("dnf", r.dnf).put("garage", r.garage)
                        .put("finishTime", r.finishTime < 0 ? JSONObject.NULL : r.finishTime).put("place", r.place)
                        .put("rampId", -1).put("accuracyBonus", r.accuracyBonus).put("runoutDone", r.runoutDone));
            }
            float[][] layout = {{1200, 320, 0}, {2600, 400, 1}, {4300, 300, 0}, {6100, 360, 1}, {8200, 420, 0}, {BIN_X, 300 + binLane * 62, 3}};
            for (int i = 0; i < layout.length; i++) {
                boolean bin = layout[i][2] == 3;
                obstacles.put(new JSONObject().put("id", i).put("type", (int) layout[i][2]).put("x", layout[i][0])
                        .put("y", layout[i][1]).put("z", 0).put("vx", 0).put("vy", 0).put("vz", 0).put("angle", 0)
                        .put("spin", 0).put("cooldown", 0).put("length", 170).put("height", bin ? 62 : 61)
                        .put("width", bin ? 64 : 82).put("destroyed", bin && binHit).put("resting", false));
            }
            return new JSONObject().put("rulesVersion", RULES).put("tick", tick).put("time", tick * DT)
                    .put("location", location).put("weather", weather).put("racers", racerList)
                    .put("obstacles", obstacles).put("finishBinId", layout.length - 1).put("turboPickups", new JSONArray());
        }

        /** Racers move by their last input; crossing x 11000 sets finishTime and place. */
        void step() {
            tick++;
            float time = tick * DT;
            for (Racer r : racers) {
                if (r.runoutDone) { r.speed = 0; continue; }
                r.turbo = r.nitro && r.energy > 1;
                r.energy = Math.max(0, Math.min(100, r.energy + (r.turbo ? -26f : 15f) * DT));
                float target = 174 + (r.type == 0 ? 12 : r.type == 2 ? -5 : r.type == 3 ? 5 : 0) + (r.turbo ? 116 : 0);
                r.speed += (target - r.speed) * Math.min(1f, 2.5f * DT);
                r.vy = r.steering * 130f;
                r.y = Math.max(275, Math.min(449, r.y + r.vy * DT));
                if (r.jump && !r.airborne) { r.airborne = true; r.vz = 180; }
                r.jump = false;
                if (r.airborne) { r.z += r.vz * DT; r.vz -= 440 * DT; if (r.z <= 0) { r.z = 0; r.vz = 0; r.airborne = false; } }
                float before = r.x;
                r.x += r.speed * DT;
                r.wheel += r.speed * DT * .1f;
                if (before < FINISH && r.x >= FINISH) { r.finishTime = time; r.place = ++finishedCount; }
                if (r.finishTime >= 0 && !binHit && before < BIN_X && r.x >= BIN_X && r.z < 60
                        && Math.abs(r.y - (300 + binLane * 62)) < 32) { binHit = true; r.accuracyBonus = 20; }
                if (r.x >= RUNOUT_END) { r.x = RUNOUT_END; r.runoutDone = true; }
            }
        }

        void race() {
            for (int i = 0; i < TICKS_PER_SNAPSHOT; i++) step();
            broadcast(new JSONObject().put("type", "snapshot").put("raceId", raceId).put("world", world()));
            boolean done = true;
            for (Racer r : racers) done &= r.finishTime >= 0;
            if (!done && tick < RACE_LIMIT_TICKS) return;
            ticker.cancel(false);
            state = "FINISHED";
            JSONArray results = new JSONArray();
            for (int i = 0; i < racers.length; i++) {
                Racer r = racers[i]; r.dnf = r.finishTime < 0;
                results.put(new JSONObject().put("slot", i).put("place", r.place).put("dnf", r.dnf)
                        .put("finishTime", r.dnf ? JSONObject.NULL : r.finishTime).put("type", r.type)
                        .put("accuracyBonus", r.accuracyBonus));
            }
            broadcast(new JSONObject().put("type", "results").put("raceId", raceId).put("results", results));
        }
    }

    GameServerStub(File updates) { this.updates = updates; }

    String uniqueCode() {
        while (true) {
            String code = String.format("%06d", random.nextInt(1_000_000));
            boolean used = false;
            for (Room r : rooms.values()) used |= r.code.equals(code);
            if (!used) return code;
        }
    }

    void send(Player p, JSONObject message) { p.socket.send(message.toString()); }
    void error(Player p, String message) { send(p, new JSONObject().put("type", "error").put("message", message)); }

    synchronized void connected(WebSocket socket) {
        Player p = new Player("player-" + (++nextId), socket);
        players.put(socket, p);
        send(p, new JSONObject().put("type", "hello").put("rulesVersion", RULES).put("playerId", p.id).put("name", p.name));
    }

    synchronized void disconnected(WebSocket socket) {
        Player p = players.remove(socket);
        if (p != null && p.room != null) leave(p);
    }

    /** Takes p out of its room; when the host leaves, the room closes for everyone ("host left"). */
    void leave(Player p) {
        Room room = p.room;
        room.slots[p.slot] = null;
        room.loaded.remove(p);
        p.room = null;
        if (room.racers != null) for (Racer r : room.racers) if (r.player == p) { r.steering = 0; r.nitro = false; }
        if (room.hostId.equals(p.id) || room.count() == 0) {
            rooms.remove(room.roomId);
            if (room.ticker != null) room.ticker.cancel(false);
            for (Player other : room.slots) if (other != null) {
                other.room = null;
                send(other, new JSONObject().put("type", "left").put("roomId", room.roomId).put("reason", "host left"));
            }
        } else room.changed();
    }

    void join(Player p, Room room) {
        if (room == null) { error(p, "room missing"); return; }
        if (!"LOBBY".equals(room.state) || room.count() >= MAX_PLAYERS) { error(p, "room unavailable"); return; }
        if (p.room != null) leave(p);
        for (int i = 0; i < MAX_PLAYERS; i++) if (room.slots[i] == null) { room.slots[i] = p; p.slot = i; break; }
        p.room = room; p.ready = false;
        room.changed();
    }

    synchronized void received(WebSocket socket, String text) {
        Player p = players.get(socket);
        if (p == null) return;
        JSONObject m;
        try { m = new JSONObject(text); } catch (RuntimeException e) { error(p, "bad message"); return; }
        Room room = p.room;
        switch (m.optString("type")) {
            case "name": {
                String name = m.optString("name").trim(), token = m.optString("token");
                if (!name.matches("[\\p{L}\\p{N} ._-]+") || name.codePointCount(0, name.length()) > 20) { error(p, "invalid name"); return; }
                String owner = nameOwners.get(name.toLowerCase());
                if (owner != null && !owner.equals(token)) { error(p, "name taken"); return; }
                nameOwners.values().remove(token);
                nameOwners.put(name.toLowerCase(), token);
                p.name = name; p.token = token;
                send(p, new JSONObject().put("type", "name").put("name", name));
                if (room != null) room.changed();
                return;
            }
            case "garage": p.garage = m.getJSONObject("garage"); return;
            case "rooms": {
                JSONArray list = new JSONArray();
                for (Room r : rooms.values()) if (!r.privateRoom && "LOBBY".equals(r.state) && r.count() < MAX_PLAYERS)
                    list.put(new JSONObject().put("roomId", r.roomId).put("location", r.location).put("weather", r.weather)
                            .put("playerCount", r.count()).put("maxPlayers", MAX_PLAYERS));
                send(p, new JSONObject().put("type", "rooms").put("rooms", list));
                return;
            }
            case "create": {
                if (room != null) leave(p);
                Room created = new Room();
                created.hostId = p.id; created.location = m.optInt("location"); created.weather = m.optInt("weather");
                created.privateRoom = m.optBoolean("private");
                p.vehicle = m.optInt("vehicle");
                rooms.put(created.roomId, created);
                clock.schedule(() -> expire(created), ROOM_LIFETIME_MS, TimeUnit.MILLISECONDS);
                join(p, created);
                return;
            }
            case "join": case "join_public": {
                Room target = null;
                for (Room r : rooms.values())
                    if ("join".equals(m.optString("type")) ? r.code.equals(m.optString("code")) : r.roomId.equals(m.optString("roomId"))) target = r;
                p.vehicle = m.optInt("vehicle");
                join(p, target);
                return;
            }
            default:
        }
        if (room == null) { error(p, "room missing"); return; }
        boolean host = room.hostId.equals(p.id), lobby = "LOBBY".equals(room.state);
        switch (m.optString("type")) {
            case "ready": if (lobby) { p.ready = m.optBoolean("ready"); room.changed(); } return;
            case "private": if (!host) error(p, "host only"); else if (lobby) { room.privateRoom = m.optBoolean("private"); room.changed(); } return;
            case "chat":
                if (lobby) room.broadcast(new JSONObject().put("type", "chat").put("roomId", room.roomId).put("playerId", p.id)
                        .put("slot", p.slot).put("name", p.name).put("text", m.optString("text")));
                return;
            case "start": {
                if (!host) { error(p, "host only"); return; }
                boolean ready = lobby && room.count() >= 2;
                for (Player member : room.slots) if (member != null) ready &= member.ready;
                if (!ready) error(p, "players not ready"); else room.load();
                return;
            }
            case "loaded":
                if ("LOADING".equals(room.state) && room.raceId.equals(m.optString("raceId")) && !room.loaded.contains(p)) {
                    room.loaded.add(p);
                    if (room.loaded.size() == room.count()) countdown(room);
                }
                return;
            case "input":
                if (room.racers != null && room.raceId.equals(m.optString("raceId"))) {
                    Racer r = room.racers[p.slot];
                    r.steering = (float) Math.max(-1, Math.min(1, m.optDouble("steering", 0)));
                    r.nitro = m.optBoolean("nitro"); r.jump |= m.optBoolean("jump");
                }
                return;
            case "resync":
                if (room.racers != null) send(p, new JSONObject().put("type", "snapshot_full").put("raceId", room.raceId).put("world", room.world()));
                return;
            default: error(p, "unknown message");
        }
    }

    void countdown(Room room) {
        room.state = "COUNTDOWN";
        room.broadcast(room.message().put("countdownRemainingMs", 3000));
        clock.schedule(() -> { synchronized (this) {
            if (!rooms.containsKey(room.roomId)) return;
            room.state = "RACING";
            room.changed();
            room.ticker = clock.scheduleAtFixedRate(() -> { synchronized (this) { room.race(); } }, 50, 50, TimeUnit.MILLISECONDS);
        } }, 3000, TimeUnit.MILLISECONDS);
    }

    synchronized void expire(Room room) {
        if (!rooms.containsKey(room.roomId) || !"LOBBY".equals(room.state)) return;
        rooms.remove(room.roomId);
        for (Player p : room.slots) if (p != null) {
            p.room = null;
            send(p, new JSONObject().put("type", "left").put("roomId", room.roomId).put("reason", "room expired"));
        }
    }

    MockResponse dispatch(RecordedRequest request) throws IOException {
        String path = request.getPath();
        if ("/".equals(path)) return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) { connected(socket); }
            @Override public void onMessage(WebSocket socket, String text) { received(socket, text); }
            @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(1000, null); disconnected(socket); }
            @Override public void onFailure(WebSocket socket, Throwable t, Response response) { disconnected(socket); }
        });
        File file = path.matches("/updates/[A-Za-z0-9_.-]+") && !path.contains("..") ? new File(updates, path.substring(9)) : null;
        if (!"GET".equals(request.getMethod()) || file == null || !file.isFile()) return new MockResponse().setResponseCode(404);
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
    }

    public static void main(String[] args) throws Exception {
        File trustStore = new File(args.length > 0 ? args[0] : "target/truststore.p12");
        GameServerStub stub = new GameServerStub(new File(args.length > 1 ? args[1] : "updates"));
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost")
                .commonName("localhost").duration(30, TimeUnit.DAYS).build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stub", certificate.certificate());
        trustStore.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(trustStore)) { store.store(out, "changeit".toCharArray()); }
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try { return stub.dispatch(request); } catch (IOException e) { return new MockResponse().setResponseCode(500); }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 2255);
        System.out.println("Game server stand-in on wss://localhost:2255/, updates from " + stub.updates.getAbsolutePath()
                + ", truststore " + trustStore.getAbsolutePath());
        Thread.currentThread().join();
    }
}
