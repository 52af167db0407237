/*
 * Opens one OkHttp WebSocket to a game server, parses each text frame into a JSON object for the
 * Listener, and turns lobby and race actions into JSON messages that carry a "type" field. connect
 * first normalizes the address; a bad address goes straight to onDisconnected on the caller's
 * thread and no socket is made. The volatile flags open and closed are shared between the caller's
 * thread and the network thread. Once closed is set, by close() or by the first loss, the listener
 * hears nothing more and every send is dropped.
 */
package com.sybevio.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/** One WebSocket connection to the game server; the listener is called on the network thread. */
final class MultiplayerClient {
    /**
     * onStatus fires when the handshake completes, unless the client is already closed.
     * onDisconnected fires once per lost socket, and also for an address that normalizeEndpoint
     * rejects.
     */
    interface Listener {
        void onMessage(JSONObject message);
        void onStatus(String status);
        void onDisconnected(String reason);
    }

    /**
     * Every client shares one OkHttpClient. The 15-second ping lets a silent, dead connection end
     * in onFailure instead of hanging.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().pingInterval(15, TimeUnit.SECONDS).build();
    private final Listener listener;
    private WebSocket socket;
    /**
     * closed is never reset, so after close() or a loss this instance stays quiet even if connect
     * is called again.
     */
    private volatile boolean open, closed;

    MultiplayerClient(Listener listener) { this.listener = listener; }

    /**
     * Trims, adds wss:// when no scheme is given, and accepts only ws:// or wss:// with a host and
     * an optional port. The message of the exception is shown to the player.
     */
    static URI normalizeEndpoint(String endpoint) {
        // A null address takes the same path as an empty one.
        String text = endpoint == null ? "" : endpoint.trim();
        if (text.isEmpty()) throw new IllegalArgumentException("Введи адрес сервера");
        if (!text.contains("://")) text = "wss://" + text;
        URI uri;
        // The parser's own message is replaced by a fixed one, because the player reads it.
        try { uri = new URI(text); } catch (URISyntaxException e) { throw new IllegalArgumentException("Неверный адрес сервера"); }
        if (!"ws".equalsIgnoreCase(uri.getScheme()) && !"wss".equalsIgnoreCase(uri.getScheme()))
            throw new IllegalArgumentException("Адрес должен начинаться с ws:// или wss://");
        // A path is allowed, but user info, a query or a fragment is refused. getHost is null when
        // the authority can't be read as a server host.
        if (uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw new IllegalArgumentException("Неверный адрес сервера");
        return uri;
    }

    void connect(String endpoint) {
        URI uri;
        // This failure is reported synchronously. Every later callback for this connection arrives
        // on the network thread.
        try { uri = normalizeEndpoint(endpoint); } catch (IllegalArgumentException e) { listener.onDisconnected(e.getMessage()); return; }
        socket = HTTP.newWebSocket(new Request.Builder().url(uri.toString()).build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                // open is set even after close(), but isConnected still returns false because
                // closed wins.
                open = true;
                if (!closed) listener.onStatus("Подключено к серверу");
            }
            @Override public void onMessage(WebSocket webSocket, String text) {
                // Frames that arrive after close() or a loss are dropped.
                if (closed) return;
                // Text that isn't a JSON object cancels the socket and counts as a loss with a
                // fixed reason.
                try { listener.onMessage(new JSONObject(text)); }
                catch (JSONException e) { webSocket.cancel(); lost("неверные данные от сервера"); }
            }
            // Answering the server's close with code 1000 completes the close handshake, so
            // onClosed follows.
            @Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(1000, null); }
            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                // An empty close reason is replaced by a default message for the player.
                lost(reason.isEmpty() ? "сервер закрыл соединение" : reason);
            }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Exceptions without a message are reported by their class's simple name.
                lost(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            }
        });
    }

    /** Reports the first loss only, and none after close(). */
    private void lost(String reason) {
        // open is cleared on every loss, but the listener hears only about the first one.
        open = false;
        if (!closed) { closed = true; listener.onDisconnected(reason); }
    }

    boolean isConnected() { return open && !closed; }

    void close() {
        // closed is set before the socket closes, so the onClosed that our own close() triggers
        // never reaches the listener.
        closed = true;
        open = false;
        // socket is null when connect was never called or the address was rejected.
        if (socket != null) socket.close(1000, null);
    }

    /**
     * fields come in name, value pairs. For example, send("join", "code", "123456", "vehicle", 3)
     * sends {"type":"join","code":"123456","vehicle":3}. When not connected, the message is still
     * built but nothing is sent and no error is raised.
     */
    private void send(String type, Object... fields) {
        try {
            JSONObject message = new JSONObject().put("type", type);
            for (int i = 0; i < fields.length; i += 2) message.put((String) fields[i], fields[i + 1]);
            if (socket != null && !closed) socket.send(message.toString());
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    void setName(String name, String token) { send("name", "name", name, "token", token); }
    /**
     * setup is read by index in the order of keys, so it needs at least seven entries.
     */
    void setGarage(int[] setup) {
        try {
            String[] keys = {"wheels", "frame", "turbo", "paint", "rider", "hat", "vest"};
            JSONObject garage = new JSONObject();
            for (int i = 0; i < keys.length; i++) garage.put(keys[i], setup[i]);
            send("garage", "garage", garage);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    void create(int vehicle, int location, int weather, boolean privateRoom) {
        send("create", "vehicle", vehicle, "location", location, "weather", weather, "private", privateRoom);
    }
    /**
     * join enters a room by its code, while joinPublic enters a listed room by its roomId.
     */
    void join(String code, int vehicle) { send("join", "code", code, "vehicle", vehicle); }
    void joinPublic(String roomId, int vehicle) { send("join_public", "roomId", roomId, "vehicle", vehicle); }
    void listRooms() { send("rooms"); }
    void setPrivate(boolean privateRoom) { send("private", "private", privateRoom); }
    void ready(boolean ready) { send("ready", "ready", ready); }
    void start() { send("start"); }
    void chat(String text) { send("chat", "text", text); }
    void loaded(String raceId) { send("loaded", "raceId", raceId); }
    void resync(String raceId) { send("resync", "raceId", raceId); }
    void input(String raceId, float steering, boolean nitro, boolean jump) {
        // steering is widened to double before boxing, so the field is carried as a Double.
        send("input", "raceId", raceId, "steering", (double) steering, "nitro", nitro, "jump", jump);
    }
}
