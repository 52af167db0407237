package com.sybevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameView extends View {
    static final int MENU = 0, RACE = 1, RESULT = 2, GARAGE = 3, PAUSE = 4, SETUP = 5, ONLINE = 6, SKIN = 7, OUTFIT = 8;
    static final String[] GARAGE_PARTS = {"КОЛЁСА", "РАМА", "ТУРБО-БАЛЛОН"};
    static final String[] GARAGE_PART_HINTS = {"+8 к управлению / уровень", "+5 скорость; -8% замедление",
            "Расход турбо -6% / уровень"};
    static final String[] GARAGE_RIDER_NAMES = {"ШЛЕМ", "КЕПКА", "ОЧКИ"};
    static final int[] GARAGE_RIDER_ORDER = {1, 0, 2};
    static final float WHEEL_PERIOD = 1.0471976f;
    /**
     * One WHEEL_PERIOD is split into this many pre-rendered frames.
     */
    static final int WHEEL_PHASES = 16;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Typeface font = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    final int INK = 0xff172735, WHITE = 0xfffff1d2, TEAL = 0xff40d3c4, ORANGE = 0xffffb343;
    final int[] colors = {0xff38cbbb, 0xffe9a747, 0xffe9694f, 0xff65a5eb};
    final String[] names = {"Тележка", "Качалка", "Тачка", "Коляска"};
    final String[] qualities = {"СКОРОСТЬ", "РАСКАЧКА", "ПРОХОДИМОСТЬ", "РАЗГОН"};
    final HashMap<Integer, PointF> fingers = new HashMap<>();
    final ArrayList<Object> drawOrder = new ArrayList<>();
    final Comparator<Object> order = new Comparator<Object>() {
        @Override
        public int compare(Object a, Object b) {
            return Float.compare(depth(a), depth(b));
        }
    };
    final Shader sky = new LinearGradient(0, 0, 0, 260, 0xff72cadd, 0xffd4e9da, Shader.TileMode.CLAMP);
    final EnvironmentRenderer environment = new EnvironmentRenderer();
    final String[] locationNames = {"ПАРКОВКА", "СТРОЙКА", "СВАЛКА", "СУПЕРМАРКЕТ", "ДВОР", "БАРАХОЛКА"};
    final String[] weatherNames = {"ЯСНО", "ДОЖДЬ", "СНЕГ"};
    final String[] weatherHints = {"Чёткое управление", "Мокрая дорога", "Скользкое покрытие"};
    /**
     * Indexed as [vehicle 0..3][direction 0..1][wheel phase 0..15].
     */
    final Bitmap[][][] vehicleFrames = new Bitmap[4][2][WHEEL_PHASES];
    final Bitmap[][] personalFrames = new Bitmap[2][WHEEL_PHASES];
    final Bitmap[][][] onlineFrames = new Bitmap[4][][];
    final Bitmap turboPickupIcon;
    final Bitmap grandmaIcon;
    int renderSlot = -1;
    int riderPreview = -1;
    int[] renderGarage;
    boolean stockRender;
    final RectF pickupRect = new RectF();
    final Choreographer choreographer = Choreographer.getInstance();
    final Runnable idleFrame = new Runnable() {
        @Override
        public void run() {
            if (active) {
                choreographer.postFrameCallback(frame);
            }
        }
    };
    final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long now) {
            if (!active) {
                return;
            }
            // The first frame after a resume gets dt 0 because last is 0, and any gap is clamped
            // to 0..0.10 s. A 33 ms frame gives 0.033, but a 2 s stall still only advances 0.10 s.
            float dt = last == 0L ? 0f : Math.min(0.10f, Math.max(0f, (now - last) / 1_000_000_000f));
            last = now;
            visualTime += dt;
            update(dt);
            invalidate();
            // Frames run back to back only while racing, or while paused online where the race
            // keeps going. Other screens redraw about every 100 ms through idleFrame.
            if (screen == RACE || online && screen == PAUSE) {
                choreographer.postFrameCallback(this);
            } else {
                postDelayed(idleFrame, 100);
            }
        }
    };

    final Activity activity;
    final SharedPreferences prefs;
    final CollisionAudio collisionAudio;
    int coins;
    int level;
    int selected;
    GarageModel garageModel;
    int selectedLocation;
    int selectedWeather;
    RaceWorld world;
    boolean active;
    int screen = MENU;
    boolean setupTrial;
    boolean rewardPaid;
    boolean abandoned;
    boolean turboSoundExhausted;
    boolean jumpHeld;
    int finishPlace = 1, loggedRacerHits, loggedRamps, loggedCones, loggedBoxes;
    int reward;
    float accumulator;
    float scale = 1f;
    float ox, oy, visualTime;
    long last;

    // --- Online multiplayer ---
    String serverEndpoint;
    String playerToken;
    String playerName = "";
    boolean nameSetupPending;
    AlertDialog nameDialog;
    MultiplayerClient multiplayer;
    NetworkRaceWorld networkWorld;
    JSONObject onlineRoom;
    JSONArray onlineResults;
    String onlineId = "";
    String onlineRaceId = "";
    JSONArray publicRooms = new JSONArray();
    String joinCode = "";
    String onlineStatus = "Создай заезд или введи код";
    String onlineState = "DISCONNECTED";
    boolean online;
    boolean onlineReady;
    int ownSlot = -1;
    int pendingOnlineAction;
    int publicPage;
    volatile int onlineGeneration;
    long chatSentAt, inputSentAt, resyncSentAt, countdownUntil, roomExpiresAt, roomsRequestedAt;
    final ArrayList<String> lobbyChat = new ArrayList<>();
    /**
     * The arrival time uses System.nanoTime, which stays monotonic when the wall clock changes.
     */
    static final class IncomingSnapshot {
        final JSONObject message;
        final long received;
        IncomingSnapshot(JSONObject message) {
            this.message = message;
            this.received = System.nanoTime();
        }
    }
    final ArrayDeque<IncomingSnapshot> incomingSnapshots = new ArrayDeque<>();
    /**
     * The deque is guarded by its own monitor. Any other access must lock it as well.
     */
    void clearIncomingSnapshots() { synchronized (incomingSnapshots) { incomingSnapshots.clear(); } }

    void scheduleFrame() {
        // Both callbacks are removed before posting again, so repeated calls never leave two frame
        // loops running.
        removeCallbacks(idleFrame);
        choreographer.removeFrameCallback(frame);
        if (active) {
            choreographer.postFrameCallback(frame);
        }
    }

    void resume() {
        active = true;
        // Resetting last makes the first frame after the pause count as zero time.
        last = 0L;
        scheduleFrame();
    }

    void suspend() {
        if (online) {
            // Online input is neutralised before the fingers are cleared, so no held control is
            // still being sent after suspension.
            neutralOnlineInput();
        }
        if (screen == RACE) {
            pause();
        }
        collisionAudio.stopTurbo();
        active = false;
        removeCallbacks(idleFrame);
        choreographer.removeFrameCallback(frame);
        fingers.clear();
        last = 0L;
    }

    void destroy() {
        closeOnline();
        active = false;
        removeCallbacks(idleFrame);
        choreographer.removeFrameCallback(frame);
        collisionAudio.release();
    }

    void rebuildPersonalFrames() {
        for (int direction = 0; direction < 2; direction++) {
            for (int frame = 0; frame < WHEEL_PHASES; frame++) {
                Bitmap out = personalFrames[direction][frame];
                // Existing bitmaps are reused and cleared so no pixels from the previous vehicle
                // remain.
                if (out == null) {
                    out = Bitmap.createBitmap(160, 128, Bitmap.Config.ARGB_8888);
                } else {
                    out.eraseColor(Color.TRANSPARENT);
                }
                Canvas canvas = new Canvas(out);
                canvas.translate(80f, 116f);
                // Both facing directions are rebuilt, so call this after the selected vehicle or
                // its garage look changes.
                vehicle(canvas, selected, WHEEL_PERIOD * frame / WHEEL_PHASES, true, direction);
                personalFrames[direction][frame] = out;
            }
        }
    }

    GameView(Activity activity) {
        super(activity);
        this.activity = activity;
        collisionAudio = new CollisionAudio(activity);
        prefs = activity.getSharedPreferences("garage", Activity.MODE_PRIVATE);
        coins = prefs.getInt("coins", 0);
        level = prefs.getInt("level", 0);
        selected = prefs.getInt("selected", 0);
        // Only vehicles 0..3 exist in the per-vehicle arrays, so a stored index outside that range
        // is clamped.
        selected = Math.max(0, Math.min(3, selected));
        garageModel = new GarageModel(level, prefs.getInt("garage_frame", -1),
                prefs.getInt("garage_wheels", 0), prefs.getInt("garage_turbo", 0));
        level = garageModel.level(selected, 1);
        // Keys below schema 2 take their defaults from the levels GarageModel built out of the old
        // single-slot keys. save() then writes schema 2, so this migration runs only once.
        boolean migrateLegacyParts = prefs.getInt("garage_schema", 0) < 2;
        for (int i = 0; i < 4; i++) {
            garageModel.restore(i, prefs.getInt("garage_wheels_" + i, migrateLegacyParts
                            ? garageModel.level(i, 0) : 0),
                    prefs.getInt("garage_frame_" + i, migrateLegacyParts
                            ? garageModel.level(i, 1) : 0),
                    prefs.getInt("garage_turbo_" + i, migrateLegacyParts
                            ? garageModel.level(i, 2) : 0));
        }
        level = garageModel.level(selected, 1);
        for (int i = 0; i < 4; i++) {
            // Stored palette indices are clamped so a bad preference can never index past
            // GarageModel.PALETTE.
            garageModel.paints[i] = Math.max(0, Math.min(GarageModel.PALETTE.length - 1,
                    prefs.getInt("garage_paint_" + i, 0)));
            garageModel.riders[i] = Math.max(0, Math.min(2, prefs.getInt("garage_rider_" + i, 0)));
            garageModel.hats[i] = Math.max(0, Math.min(GarageModel.PALETTE.length - 1, prefs.getInt("garage_hat_" + i, 0)));
            garageModel.vests[i] = Math.max(0, Math.min(GarageModel.PALETTE.length - 1, prefs.getInt("garage_vest_" + i, 0)));
        }
        selectedLocation = Math.max(0, Math.min(5, prefs.getInt("location", 0)));
        selectedWeather = Math.max(0, Math.min(2, prefs.getInt("weather", 0)));
        String builtInServer = getResources().getString(getResources()
                .getIdentifier("multiplayer_server", "string", activity.getPackageName()));
        serverEndpoint = prefs.getString("multiplayer_endpoint", builtInServer);
        playerToken = prefs.getString("multiplayer_identity", "");
        // The identity is created once and persisted, so later launches reuse the same token.
        if (playerToken.isEmpty()) {
            playerToken = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("multiplayer_identity", playerToken).apply();
        }
        // Endpoint migrations run in order and each stores its version number, so each rewrite
        // happens at most once.
        if (prefs.getInt("multiplayer_endpoint_version", 0) < 1) {
            // Replace the old local endpoint with the built-in server; any other stored URL stays.
            if ("ws://192.168.2.162:2255".equals(serverEndpoint) || "ws://192.168.2.162:2255/".equals(serverEndpoint)) {
                serverEndpoint = builtInServer;
            }
            prefs.edit().putString("multiplayer_endpoint", serverEndpoint)
                    .putInt("multiplayer_endpoint_version", 1).apply();
        }
        if (prefs.getInt("multiplayer_endpoint_version", 0) < 2) {
            String oldAutomaticServer = getResources().getString(getResources().getIdentifier(
                    "multiplayer_previous_server", "string", activity.getPackageName()));
            // The stored value may lack the trailing slash that the resource string has, so both
            // forms are compared.
            if (serverEndpoint.equals(oldAutomaticServer) || serverEndpoint.concat("/").equals(oldAutomaticServer)) {
                serverEndpoint = builtInServer;
            }
            prefs.edit().putString("multiplayer_endpoint", serverEndpoint)
                    .putInt("multiplayer_endpoint_version", 2).apply();
        }
        environment.configure(selectedLocation, selectedWeather);
        BitmapFactory.Options sprite = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height (1/16 of the pixels), with no density
        // scaling.
        sprite.inSampleSize = 4;
        sprite.inScaled = false;
        turboPickupIcon = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier("turbo_pickup", "drawable", activity.getPackageName()), sprite);
        grandmaIcon = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier("grandma", "drawable", activity.getPackageName()), sprite);
        // Pre-render the stock vehicle frames with stockRender set.
        stockRender = true;
        for (int vehicle = 0; vehicle < 4; vehicle++) {
            for (int direction = 0; direction < 2; direction++) for (int frame = 0; frame < WHEEL_PHASES; frame++) {
                // With the origin at (80, 116), the vehicle is centred horizontally and its base
                // sits 12 px above the bottom of the 160x128 frame.
                Bitmap out = Bitmap.createBitmap(160, 128, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(out);
                canvas.translate(80, 116);
                // The phase steps through one wheel period in 16 parts. Frame 8 gives 1.0471976 *
                // 8 / 16 ≈ 0.5236.
                vehicle(canvas, vehicle, WHEEL_PERIOD * frame / WHEEL_PHASES, true, direction);
                vehicleFrames[vehicle][direction][frame] = out;
            }
        }
        // The flag is cleared before the personal frames are drawn, so only the stock set is
        // rendered with it on.
        stockRender = false;
        rebuildPersonalFrames();
        // Saving here persists the schema and endpoint migrations along with the clamped values.
        save();
    }

    void save() {
        // level always mirrors part 1 of the selected vehicle before it is written.
        level = garageModel.level(selected, 1);
        SharedPreferences.Editor editor = prefs.edit()
                .putInt("coins", coins)
                .putInt("selected", selected)
                .putInt("location", selectedLocation)
                .putInt("weather", selectedWeather)
                .putInt("garage_schema", 2);
        for (int i = 0; i < 4; i++) {
            editor.putInt("garage_paint_" + i, garageModel.paints[i])
                    .putInt("garage_rider_" + i, garageModel.riders[i])
                    .putInt("garage_hat_" + i, garageModel.hats[i])
                    .putInt("garage_vest_" + i, garageModel.vests[i])
                    .putInt("garage_wheels_" + i, garageModel.level(i, 0))
                    .putInt("garage_frame_" + i, garageModel.level(i, 1))
                    .putInt("garage_turbo_" + i, garageModel.level(i, 2));
        }
        editor.apply();
    }

    void back() {
        if (screen == RACE) {
            pause();
        } else if (screen == PAUSE) {
            continueRace();
        } else if (screen == MENU) {
            // Back on the main menu closes the activity and removes its task.
            activity.finishAndRemoveTask();
        } else if (screen == SKIN) {
            screen = GARAGE;
        } else if (screen == OUTFIT) {
            screen = SKIN;
        } else {
            goMenu();
        }
        invalidate();
    }

    void goMenu() {
        // An offline race that has crossed the finish but has not been paid is settled as a normal
        // finish before leaving.
        if (!online && world != null && world.postFinish && !rewardPaid) {
            finish(false);
        }
        closeOnline();
        collisionAudio.stopTurbo();
        fingers.clear();
        screen = MENU;
        accumulator = 0f;
        save();
    }
    void pause() {
        if (online) {
            neutralOnlineInput();
        }
        collisionAudio.stopTurbo();
        screen = PAUSE;
        fingers.clear();
        accumulator = 0f;
        // This reads world, so it must only be called after start() has created a race.
        Log.i("HlamoDemo", "PAUSE time=" + world.time);
    }
    void continueRace() {
        screen = RACE;
        fingers.clear();
        last = 0;
        accumulator = 0f;
        scheduleFrame();
        Log.i("HlamoDemo", "RESUME time=" + world.time);
    }
    void openSetup(boolean trial) {
        setupTrial = trial;
        screen = SETUP;
        fingers.clear();
        save();
    }

    void start(boolean trial) {
        collisionAudio.stopTurbo();
        turboSoundExhausted = false;
        world = new RaceWorld(selected, garageModel.level(selected, 1), trial,
                new Random().nextLong(), prefs.getInt("last_finish_lane", -1), selectedLocation, selectedWeather);
        world.configureGarage(garageModel.level(selected, 0), garageModel.level(selected, 2));
        rebuildPersonalFrames();
        environment.configure(world.location, world.weather);
        screen = RACE;
        fingers.clear();
        accumulator = 0f;
        abandoned = false;
        rewardPaid = false;
        reward = 0;
        loggedRacerHits = loggedRamps = loggedCones = loggedBoxes = 0;
        last = 0;
        scheduleFrame();
        save();
        Log.i("HlamoDemo", "START location=" + world.location + " weather=" + world.weather + " trial=" + trial);
    }

    /**
     * Until raceTime becomes non-negative, the overall world time is shown instead.
     */
    float raceClock() { return world.raceTime >= 0f ? world.raceTime : world.time; }

    String bestKey() { return "best_v3_" + world.location + "_" + world.weather; }

    float bestTime() {
        // The legacy best time only counts for the first location in clear weather.
        return prefs.getFloat(bestKey(), world.location == 0 && world.weather == 0 ? prefs.getFloat("best_v2", 9999f) : 9999f);
    }
    void finish(boolean abandon) {
        if (online) {
            goMenu();
            return;
        }
        // This guard keeps a race from paying twice, whether it is reached from goMenu() or from
        // the result screen.
        if (rewardPaid || screen == RESULT) {
            return;
        }
        collisionAudio.stopTurbo();
        // Quitting only counts as abandoning before the finish line. After that the race is paid
        // normally.
        abandoned = abandon && !world.postFinish;
        finishPlace = world.postFinish ? world.finishPlace : world.place();
        // Races pay 220, 180, 140 or 100 for places 1 to 4, and trials pay a flat 80. The accuracy
        // bonus is added on top.
        int payment = world.trial ? 80 : 220 - (finishPlace - 1) * 40;
        reward = abandoned ? 0 : payment + world.accuracyBonus;
        if (!abandoned) {
            rewardPaid = true;
            coins += reward;
            float time = raceClock();
            // Only trial times can set a best time. 9999 from bestTime() means no record exists
            // yet.
            if (world.trial && time < bestTime()) {
                prefs.edit().putFloat(bestKey(), time).apply();
            }
            save();
        }
        screen = RESULT;
        fingers.clear();
        accumulator = 0f;
        Log.i("HlamoDemo", "RESULT abandoned=" + abandon + " reward=" + reward + " time=" + world.time);
    }

}
