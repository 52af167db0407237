package com.sybevio.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameView extends View {
    /**
     * Holds one server message with the System.nanoTime() at which it was wrapped; that time is
     * passed to networkWorld.accept along with the world data.
     */
    static final class IncomingSnapshot {
        final JSONObject message;
        final long received = System.nanoTime();

        IncomingSnapshot(JSONObject message) {
            this.message = message;
        }
    }

    final CollisionAudio collisionAudio;
    int screen, selected;
    RaceWorld world;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Typeface font = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    final HashMap<Integer, PointF> fingers;
    boolean active;
    String playerName;
    MultiplayerClient multiplayer;
    String onlineState, onlineId, onlineRaceId, onlineStatus;
    JSONObject onlineRoom;
    JSONArray publicRooms;
    final ArrayList<String> lobbyChat;
    int publicPage, selectedLocation, selectedWeather;
    NetworkRaceWorld networkWorld;
    final ArrayDeque<IncomingSnapshot> incomingSnapshots;
    long countdownUntil, roomsRequestedAt, inputSentAt, resyncSentAt, roomExpiresAt;
    boolean onlineReady, jumpHeld;
    final EnvironmentRenderer environment;
    final String names[];
    final String[] weatherNames;
    final String[] locationNames;
    String serverEndpoint;

    /**
     * Turns known server error codes into player-facing text. Any unknown code is shown as-is
     * after a "Сервер: " prefix.
     */
    String onlineError(String error) {
        if ("name taken".equals(error)) return "Это имя уже занято. Выбери другое.";
        if ("name in use".equals(error)) return "Это имя уже используется подключённым игроком.";
        if ("invalid name".equals(error)) return "Имя: 1–20 букв, цифр, пробелов, точек, дефисов или _";
        if ("name service unavailable".equals(error)) return "Не удалось проверить имя. Попробуй позже.";
        if ("name rate limit".equals(error)) return "Подожди секунду перед повторной проверкой имени.";
        if ("checking name".equals(error)) return "Имя ещё проверяется на сервере.";
        if ("room missing".equals(error)) return "Заезд не найден. Проверь код.";
        if ("room unavailable".equals(error)) return "Заезд заполнен или гонка уже началась.";
        if ("players not ready".equals(error)) return "Нужны минимум двое, все должны быть готовы.";
        if ("host only".equals(error)) return "Гонку запускает создатель заезда.";
        if ("rules mismatch".equals(error)) return "Версия игры отличается от сервера.";
        return "Сервер: " + error;
    }

    /**
     * Sends a zero-steering, no-nitro, no-jump input only while racing. It clears touches and
     * jumpHeld so the next press counts as a fresh jump edge.
     */
    void neutralOnlineInput() {
        if (multiplayer != null && "RACING".equals(onlineState)) multiplayer.input(onlineRaceId, 0, false, false);
        fingers.clear();
        jumpHeld = false;
    }

    // Screen 1 is the race, screen 6 the online menu.
    void updateOnline(float seconds) {
        long now = System.nanoTime();
        int crateCount = 0, binCount = 0;
        boolean wasGrandmaHit = false;
        // Copy and clear under the lock so the lock is held only briefly and each snapshot is
        // applied exactly once, outside it.
        ArrayList<IncomingSnapshot> batch = new ArrayList<>();
        synchronized (incomingSnapshots) {
            batch.addAll(incomingSnapshots);
            incomingSnapshots.clear();
        }
        // Poll the public room list every 3 s, only on the online menu while connected and not in
        // a room.
        if (screen == 6 && onlineRoom == null && "CONNECTED".equals(onlineState)
                && multiplayer != null && multiplayer.isConnected() && now - roomsRequestedAt >= 3_000_000_000L) {
            multiplayer.listRooms();
            roomsRequestedAt = now;
        }
        if (networkWorld != null) {
            // These counts are taken before the batch is applied, so any rise after render plays
            // each sound once per frame.
            crateCount = world.boxesBroken;
            binCount = networkWorld.getBinBursts();
            wasGrandmaHit = world.grandma != null && world.grandma.hit;
            for (IncomingSnapshot snapshot : batch) {
                // Drops snapshots tagged with a different race id.
                if (!onlineRaceId.equals(snapshot.message.optString("raceId"))) continue;
                try {
                    networkWorld.accept(snapshot.message.getJSONObject("world"), snapshot.received);
                } catch (JSONException unavailable) {
                    // Keep the last state and ask the server for a resync, at most every 1.5 s.
                    onlineStatus = "Восстанавливаем состояние гонки…";
                    // resyncSentAt == 0 means no resync has been sent yet, so the first failure
                    // asks at once.
                    if (multiplayer != null && "RACING".equals(onlineState)
                            && (resyncSentAt == 0 || now - resyncSentAt > 1_500_000_000L)) {
                        resyncSentAt = now;
                        multiplayer.resync(onlineRaceId);
                    }
                }
            }
            networkWorld.render(now);
            if (world.boxesBroken > crateCount && screen == 1) {
                collisionAudio.play(2);
                Log.i("HlamoDemo", "ONLINE_CRATE_BURST count=" + world.boxesBroken);
            }
            if (networkWorld.getBinBursts() > binCount && screen == 1) {
                collisionAudio.play(3);
                Log.i("HlamoDemo", "ONLINE_BIN_BURST");
            }
            if (!wasGrandmaHit && world.grandma != null && world.grandma.hit && screen == 1) {
                collisionAudio.play();
                Log.i("HlamoDemo", "ONLINE_GRANDMA_HIT");
            }
            // Clamped to at least 0.01 so the countdown stays positive while the state is
            // COUNTDOWN, even after countdownUntil passes. For example, 2.5 s left gives 2.5.
            world.countdown = "COUNTDOWN".equals(onlineState)
                    ? Math.max(0.01f, (countdownUntil - now) / 1_000_000_000f) : 0;
        }
        if (networkWorld == null || !"RACING".equals(onlineState)) return;

        boolean jump = false, nitro = false;
        float steering = 0f;
        // Touch zones overlap nothing. Pressing both steering zones cancels to 0, so steering
        // stays within -1..1.
        if (screen == 1 && active) for (PointF touch : fingers.values()) {
            if (inside(touch.x, touch.y, 22, 348, 145, 79)) steering -= 1f;
            if (inside(touch.x, touch.y, 22, 440, 145, 80)) steering += 1f;
            if (inside(touch.x, touch.y, 790, 405, 154, 113)) nitro = true;
            if (inside(touch.x, touch.y, 805, 312, 139, 76)) jump = true;
        }
        // Jump is sent only on the frame the button goes down. Holding it does not repeat the
        // jump.
        boolean jumpEdge = jump && !jumpHeld;
        jumpHeld = jump;
        // Input goes out at most every 33 ms (about 30 per second). A jump edge forces an
        // immediate send.
        if (multiplayer != null && (jumpEdge || now - inputSentAt >= 33_000_000L)) {
            multiplayer.input(onlineRaceId, Math.max(-1f, Math.min(1f, steering)),
                    nitro, jumpEdge);
            inputSentAt = now;
        }
        collisionAudio.updateTurbo(screen == 1 && nitro && world.player.turbo, world.player.speed,
                seconds);
    }

    void onlineMenu(Canvas g) {
        rect(g, 0, 0, 960, 540, 0xFF172E40);
        text(g, "ОНЛАЙН ЗАЕЗД", 36, 58, 40, 0xFFFFF1D2);
        if (onlineRoom != null) {
            text(g, "КОД: " + onlineRoom.optString("code"), 38, 101, 30, 0xFFFFB343);
            text(g, locationNames[onlineRoom.optInt("location")] + " • " +
                    weatherNames[onlineRoom.optInt("weather")], 430, 98, 22, 0xFF40D3C4);
            JSONArray players = onlineRoom.optJSONArray("players");
            // Always draws four slots, and missing players show as waiting.
            for (int i = 0; i < 4; i++) {
                float y = 123 + i * 64;
                panel(g, 36, y, 430, 55, 0xFF29485A);
                // This local p is a JSON player and shadows the Paint field p inside this block.
                JSONObject p = players == null ? null : players.optJSONObject(i);
                if (p == null) text(g, "Ожидание игрока…", 54, y + 34, 22, 0xFF8099A6);
                else {
                    boolean me = onlineId.equals(p.optString("id"));
                    g.save();
                    // The clip keeps long names inside the player panel.
                    g.clipRect(54, (int)y + 2, 454, (int)y + 53);
                    text(g, p.optString("name", me ? playerName : "ИГРОК " + (i + 1)), 54, y + 24,
                            23, me ? 0xFF40D3C4 : 0xFFFFF1D2);
                    text(g, names[p.optInt("vehicle")], 54, y + 46, 18, 0xFFFFF1D2);
                    text(g, p.optBoolean("ready") ? "ГОТОВ" : "НЕ ГОТОВ", 340, y + 46, 18,
                            p.optBoolean("ready") ? 0xFF40D3C4 : 0xFFFFB343);
                    g.restore();
                }
            }
            panel(g, 494, 123, 430, 247, 0xFF29485A);
            text(g, "ЧАТ ЗАЕЗДА", 506, 148, 20, 0xFF40D3C4);
            g.save();
            g.clipRect(506, 153, 912, 323);
            if (lobbyChat.isEmpty()) text(g, "Напиши участникам заезда", 506, 171, 19, 0xFFA6BAC5);
            ArrayList<String> lines = new ArrayList<>();
            // breakText measures with p, so its typeface and size are set to match the 19 px lines
            // drawn below.
            p.setTypeface(font);
            p.setTextSize(19);
            // Wraps only the last 7 messages to 400 px. Math.max(1, …) guarantees progress when
            // breakText fits no characters, so the loop cannot spin forever.
            for (int i = Math.max(0, lobbyChat.size() - 7); i < lobbyChat.size(); i++) {
                String rest = lobbyChat.get(i);
                while (!rest.isEmpty()) {
                    int used = Math.max(1, p.breakText(rest, true, 400f, null));
                    lines.add(rest.substring(0, used));
                    rest = rest.substring(used);
                }
            }
            float y = 171;
            // Shows the last 7 wrapped lines at 21 px spacing, from y 171 to 297, inside the
            // 153–323 clip.
            for (int i = Math.max(0, lines.size() - 7); i < lines.size(); i++, y += 21)
                text(g, lines.get(i), 506, y, 19, 0xFFFFF1D2);
            g.restore();
            panel(g, 818, 330, 94, 36, "LOBBY".equals(onlineState) ? 0xFF40D3C4 : 0xFF647C8A);
            center(g, "ОТПРАВИТЬ", 865, 354, 16, 0xFF172735);
            boolean lobby = "LOBBY".equals(onlineState), host = onlineId.equals(onlineRoom.optString("hostId"));
            // Rounds up to whole seconds and never goes below 0. For example, 61.2 s left gives
            // 62, shown as "1:02".
            long left = Math.max(0, (roomExpiresAt - System.nanoTime() + 999_999_999L) / 1_000_000_000L);
            if (lobby || "LOADING".equals(onlineState))
                text(g, "До удаления без старта " + left / 60 + ":" + String.format(Locale.US, "%02d", left % 60),
                        38, 415, 21, 0xFF40D3C4);
            boolean priv = onlineRoom.optBoolean("private", false);
            round(g, 590, 389, 334, 43, 9, 0xFF29485A);
            // The highlight sits under ПРИВАТНЫЙ at x 593 or under ПУБЛИЧНЫЙ at x 760.
            round(g, priv ? 593 : 760, 392, 161, 37, 7, lobby && host ? 0xFF40D3C4 : 0xFF8ABAC5);
            center(g, "ПРИВАТНЫЙ", 673.5f, 417, 18, priv ? 0xFF172735 : 0xFFB7D0D9);
            center(g, "ПУБЛИЧНЫЙ", 840.5f, 417, 18, priv ? 0xFFB7D0D9 : 0xFF172735);
            button(g, onlineReady ? "НЕ ГОТОВ" : "ГОТОВ", 260, 474, 300, lobby ? 0xFF40D3C4 : 0xFF647C8A);
            button(g, host ? "НАЧАТЬ ГОНКУ" : "ЖДЁМ СОЗДАТЕЛЯ", 590, 474, 334,
                    lobby && host ? 0xFFFFB343 : 0xFF647C8A);
        } else {
            text(g, "Транспорт: " + names[selected] + " • твои настройки гаража", 38, 90, 21, 0xFF40D3C4);
            panel(g, 36, 105, 430, 42, 0xFF29485A);
            g.save();
            g.clipRect(50, 108, 420, 145);
            text(g, serverEndpoint, 50, 133, 18, 0xFFFFF1D2);
            g.restore();
            drawPencil(g, 441, 126);
            panel(g, 494, 105, 430, 42, 0xFF29485A);
            g.save();
            g.clipRect(508, 108, 887, 145);
            text(g, "Ваше имя: " + (playerName.isEmpty() ? "Гость" : playerName), 508, 134, 20, 0xFFFFF1D2);
            g.restore();
            drawPencil(g, 901, 126);
            onlineSelector(g, locationNames[selectedLocation], 36, 160);
            environment.configure(selectedLocation, selectedWeather);
            g.save();
            g.clipRect(36, 216, 466, 320);
            g.translate(36, 216);
            // Shrinks the 960-wide scene into the 430 px preview. The 104 px clip then covers
            // about 232 scene px, and the -140 shift shows scene rows 140–372.
            g.scale(430f / 960f, 430f / 960f);
            g.translate(0, -140);
            environment.drawBackdrop(g, 350);
            environment.drawRoad(g, 350);
            g.restore();
            onlineSelector(g, weatherNames[selectedWeather], 36, 330);
            boolean busy = "CONNECTING".equals(onlineState);
            button(g, "СОЗДАТЬ ЗАЕЗД", 36, 392, 430, busy ? 0xFF647C8A : 0xFFFFB343);

            text(g, "ПУБЛИЧНЫЕ ЗАЕЗДЫ", 494, 188, 25, 0xFF40D3C4);
            if (publicRooms.length() == 0) text(g, "Пока нет доступных заездов", 505, 250, 21, 0xFFFFF1D2);
            // Three equal-height room slots per page.
            for (int slot = 0; slot < 3; slot++) {
                // optJSONObject returns null past the end of the array, so a partial last page
                // just skips empty slots.
                JSONObject room = publicRooms.optJSONObject(publicPage * 3 + slot);
                if (room == null) continue;
                float y = 208 + slot * 61;
                panel(g, 494, y, 430, 54, busy ? 0xFF294052 : 0xFF29485A);
                // Out-of-range server values are clamped to indexes 0–5 and 0–2. This requires at
                // least 6 location names and 3 weather names.
                text(g, locationNames[Math.max(0, Math.min(5, room.optInt("location")))] + " • " +
                        weatherNames[Math.max(0, Math.min(2, room.optInt("weather")))], 508, y + 22, 20, 0xFFFFF1D2);
                text(g, room.optInt("playerCount") + "/" + room.optInt("maxPlayers", 4) + " игрока",
                        508, y + 44, 18, 0xFF40D3C4);
                text(g, "ВОЙТИ", 833, y + 34, 19, 0xFFFFB343);
            }

            panel(g, 494, 395, 135, 34, 0xFFB7CDD8);
            center(g, "ОБНОВИТЬ", 561, 418, 17, 0xFF172735);
            panel(g, 639, 395, 135, 34, busy ? 0xFF647C8A : 0xFF40D3C4);
            center(g, "ВОЙТИ ПО КОДУ", 706.5f, 418, 15, 0xFF172735);
            // Paging arrows appear only when there is more than one page of three rooms.
            if (publicRooms.length() > 3) {
                panel(g, 784, 395, 66, 34, 0xFFB7CDD8);
                center(g, "<", 817, 419, 24, 0xFF172735);
                panel(g, 858, 395, 66, 34, 0xFFB7CDD8);
                center(g, ">", 891, 419, 24, 0xFF172735);
            }
        }
        g.save();
        // The status line starts at x 494 on the room-list layout and at x 38 inside a room.
        g.clipRect(onlineRoom == null ? 494 : 38, 435, 924, 468);
        text(g, onlineStatus, onlineRoom == null ? 494 : 38, 456, onlineRoom == null ? 17 : 19, 0xFFFFF1D2);
        g.restore();
        button(g, onlineRoom == null ? "НАЗАД" : "ВЫЙТИ", 36, 474, 200, 0xFFB7CDD8);
    }

    void onlineSelector(Canvas g, String value, float x, float y) {
        panel(g, x, y, 430, 48, 0xFFB7CDD8);
        center(g, value, x + 215, y + 32, 26, 0xFF172735);
        line(g, x + 39, y + 14, x + 29, y + 24, 0xFF172735, 3);
        line(g, x + 29, y + 24, x + 39, y + 34, 0xFF172735, 3);
        line(g, x + 391, y + 14, x + 401, y + 24, 0xFF172735, 3);
        line(g, x + 401, y + 24, x + 391, y + 34, 0xFF172735, 3);
    }

    void drawPencil(Canvas g, float cx, float cy) {
        line(g, cx - 9, cy + 8, cx + 6, cy - 7, 0xFFFFB343, 4);
        line(g, cx - 12, cy + 11, cx - 7, cy + 10, 0xFFFFB343, 2);
        line(g, cx + 3, cy - 9, cx + 8, cy - 4, 0xFFFFB343, 2);
    }

}
