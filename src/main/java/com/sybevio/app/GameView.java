/*
 * Implements the whole game screen as one custom View. A Choreographer-driven loop calls update,
 * which either steps an offline RaceWorld at a fixed 1/120 s or, when online, drains queued server
 * snapshots into a NetworkRaceWorld and sends throttled input; it then invalidates so onDraw
 * paints the current screen. onDraw fits a fixed 960x540 virtual canvas into the view with
 * letterboxing, and onTouchEvent maps touches back through the same scale and offsets, so every
 * hit box repeats drawn coordinates. Progress, garage choices and the multiplayer identity live in
 * SharedPreferences; they are read in the constructor and written by save. Online state changes
 * only on the UI thread, and callbacks from replaced connections are dropped by a generation
 * counter.
 */
package com.sybevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the offline race on the RACE screen and the online flow; the online state is tied to the current
 * connection through onlineGeneration.
 * <p>
 * Everything is laid out on a fixed 960x540 virtual canvas. The hit rectangles in onlineTouch
 * repeat the drawn layout in those same units.
 * <p>
 * Draws and handles the setup, garage, rider and outfit screens on a fixed 960x540 layout. Touch
 * hit boxes repeat the drawing coordinates, so moving a panel means changing both places.
 * <p>
 * Draws the race world onto a Canvas. The full-screen flash covers 0..960 by 0..540, so drawing is
 * laid out for that space.
 */
public final class GameView extends View {
    /**
     * Screen ids stored in screen; onDraw, onTouchEvent and back dispatch on them. Only RACE, or
     * PAUSE while online, keeps the per-vblank callback chain running; every other screen updates
     * through the 100 ms idle path.
     */
    static final int MENU = 0, RACE = 1, RESULT = 2, GARAGE = 3, PAUSE = 4, SETUP = 5, ONLINE = 6, SKIN = 7, OUTFIT = 8;
    static final String[] GARAGE_PARTS = {"КОЛЁСА", "РАМА", "ТУРБО-БАЛЛОН"};
    static final String[] GARAGE_PART_HINTS = {"+8 к управлению / уровень", "+5 скорость; -8% замедление",
            "Расход турбо -6% / уровень"};
    static final String[] GARAGE_RIDER_NAMES = {"ШЛЕМ", "КЕПКА", "ОЧКИ"};
    /**
     * Maps each of the three garage rider tiles, left to right, to the rider id stored in
     * garageModel.riders and read by body, so the first tile shows rider 1 and the second shows
     * rider 0.
     */
    static final int[] GARAGE_RIDER_ORDER = {1, 0, 2};
    static final float WHEEL_PERIOD = 1.0471976f;
    /**
     * Number of pre-rendered wheel phases; phase f is drawn with wheel angle WHEEL_PERIOD * f /
     * WHEEL_PHASES, and sprite maps continuous time onto these indices.
     */
    static final int WHEEL_PHASES = 16;
    /**
     * One Paint shared by all drawing helpers; each helper sets the colour and style it needs
     * before drawing.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Typeface font = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    final int INK = 0xff172735, WHITE = 0xfffff1d2, TEAL = 0xff40d3c4, ORANGE = 0xffffb343;
    final int[] colors = {0xff38cbbb, 0xffe9a747, 0xffe9694f, 0xff65a5eb};
    final String[] names = {"Тележка", "Качалка", "Тачка", "Коляска"};
    final String[] qualities = {"СКОРОСТЬ", "РАСКАЧКА", "ПРОХОДИМОСТЬ", "РАЗГОН"};
    /**
     * Held pointers keyed by pointer id, in virtual 960x540 units; update and updateOnline scan
     * them every frame to derive steering, turbo and jump.
     */
    final HashMap<Integer, PointF> fingers = new HashMap<>();
    /**
     * Cleared and refilled by track on every draw, so no new list is created per frame.
     */
    final ArrayList<Object> drawOrder = new ArrayList<>();
    /**
     * Sorts ascending by depth, so entities with a larger key are drawn later and appear in front.
     */
    final Comparator<Object> order = new Comparator<Object>() {
        @Override
        public int compare(Object a, Object b) {
            return Float.compare(depth(a), depth(b));
        }
    };
    /**
     * Vertical gradient from y 0 to 260 used by background for the sky; CLAMP repeats the end
     * colours outside that range.
     */
    final Shader sky = new LinearGradient(0, 0, 0, 260, 0xff72cadd, 0xffd4e9da, Shader.TileMode.CLAMP);
    final EnvironmentRenderer environment = new EnvironmentRenderer();
    final String[] locationNames = {"ПАРКОВКА", "СТРОЙКА", "СВАЛКА", "СУПЕРМАРКЕТ", "ДВОР", "БАРАХОЛКА"};
    final String[] weatherNames = {"ЯСНО", "ДОЖДЬ", "СНЕГ"};
    final String[] weatherHints = {"Чёткое управление", "Мокрая дорога", "Скользкое покрытие"};
    /**
     * Indexed as [vehicle 0..3][lean 0..1][wheel phase 0..15].
     */
    final Bitmap[][][] vehicleFrames = new Bitmap[4][2][WHEEL_PHASES];
    /**
     * The player's own look, indexed [lean][phase]; rebuildPersonalFrames rebuilds it in place
     * whenever the selected vehicle or its garage look changes.
     */
    final Bitmap[][] personalFrames = new Bitmap[2][WHEEL_PHASES];
    /**
     * Frame sets for the current online race, indexed by position in world.racers. A racer whose
     * custom garage entries are all zero shares the stock vehicleFrames array of its type; any
     * other racer gets 32 bitmaps of its own. closeOnline clears every entry.
     */
    final Bitmap[][][] onlineFrames = new Bitmap[4][][];
    final Bitmap turboPickupIcon;
    final Bitmap grandmaIcon;
    /**
     * Racer slot being drawn; sprite reads it to choose onlineFrames, and racer resets it to -1
     * straight after each sprite call.
     */
    int renderSlot = -1;
    /**
     * When 0 or more, body draws this rider style instead of the saved one; garage and skinMenu
     * set it around each preview and put -1 back afterwards.
     */
    int riderPreview = -1;
    /**
     * Garage of the online racer being rendered, read by index: 3 paint, 4 rider, 5 hat, 6 vest.
     * When null during online drawing, the colour helpers use their default colours.
     */
    int[] renderGarage;
    /**
     * Set only while the constructor pre-renders vehicleFrames; it makes paint and clothing
     * colours use their default colours and body draw rider 0.
     */
    boolean stockRender;
    /**
     * Shared destination rectangle for the pickup and grandma bitmaps, set again before each draw.
     */
    final RectF pickupRect = new RectF();
    final Choreographer choreographer = Choreographer.getInstance();
    /**
     * Re-arms the frame callback after the 100 ms delay posted at the end of a non-racing frame,
     * giving menus about ten updates a second.
     */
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
            // Elapsed seconds since the previous frame, 0 right after last was reset, clamped to
            // 0..0.10. A 250 ms hitch yields 0.10, so the fixed-step loop in update runs at most
            // about 12 physics steps in one frame.
            float dt = last == 0L ? 0f : Math.min(0.10f, Math.max(0f, (now - last) / 1_000_000_000f));
            last = now;
            visualTime += dt;
            update(dt);
            invalidate();
            // Racing, and the online pause overlay where the race keeps running, need every
            // vblank; other screens fall back to the delayed idle chain.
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
    /**
     * Set once the reward for the current world has been settled. It is also set when an online
     * world loads, so goMenu never runs the offline payout for it.
     */
    boolean rewardPaid;
    boolean abandoned;
    /**
     * Keeps the turbo sound muted after energy runs out while the button is still held.
     */
    boolean turboSoundExhausted;
    /**
     * Jump state from the previous online frame, used to detect a new press.
     */
    boolean jumpHeld;
    /**
     * Counters last logged, compared each frame so only changes are logged; finishPlace holds the
     * place shown on the result screen.
     */
    int finishPlace = 1, loggedRacerHits, loggedRamps, loggedCones, loggedBoxes;
    int reward;
    /**
     * Unsimulated time carried between frames. It stays below one 1/120 s step after update unless
     * the race ended mid-loop, and it is reset to 0 on pause, resume, start and leaving.
     */
    float accumulator;
    /**
     * Scale and letterbox offsets from the last onDraw; onTouchEvent uses them to map view pixels
     * back to virtual units.
     */
    float scale = 1f;
    float ox, oy, visualTime;
    long last;

    // --- Online multiplayer ---
    String serverEndpoint;
    String playerToken;
    String playerName = "";
    /**
     * True while a saved name awaits server confirmation after hello; requestOnlineAction and
     * editName do nothing useful until it clears.
     */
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
    /**
     * This player's slot in the current room, taken from the room message, or -1 outside a room.
     */
    int ownSlot = -1;
    /**
     * Action to run once connected and named: 0 lists public rooms, 1 creates a room, 2 joins by
     * code, 3 joins a public room.
     */
    int pendingOnlineAction;
    int publicPage;
    /**
     * Bumped whenever a connection is replaced, closed or fails. Listener callbacks compare it
     * with the value captured at connect time on the network thread and again on the UI thread;
     * volatile makes the network thread see the latest value.
     */
    volatile int onlineGeneration;
    /**
     * All System.nanoTime() stamps: chatSentAt limits chat rate, inputSentAt and resyncSentAt pace
     * requests, countdownUntil and roomExpiresAt are deadlines, and roomsRequestedAt paces
     * room-list polls.
     */
    long chatSentAt, inputSentAt, resyncSentAt, countdownUntil, roomExpiresAt, roomsRequestedAt;
    /**
     * Chat lines of the current room as author: text. handleOnlineMessage keeps the newest 40, and
     * the list is cleared when the room id changes or the session closes.
     */
    final ArrayList<String> lobbyChat = new ArrayList<>();
    /**
     * Holds one server message with the System.nanoTime() at which it was wrapped; that time is
     * passed to networkWorld.accept along with the world data. The arrival time is taken when the
     * snapshot is queued, not when the frame loop consumes it, and System.nanoTime stays monotonic
     * when the wall clock changes.
     */
    static final class IncomingSnapshot {
        final JSONObject message;
        final long received;
        IncomingSnapshot(JSONObject message) {
            this.message = message;
            this.received = System.nanoTime();
        }
    }
    /**
     * Snapshots passed from the network thread to the frame loop. Every access holds its monitor,
     * and the listener keeps at most 12 entries by dropping the oldest.
     */
    final ArrayDeque<IncomingSnapshot> incomingSnapshots = new ArrayDeque<>();
    void clearIncomingSnapshots() { synchronized (incomingSnapshots) { incomingSnapshots.clear(); } }

    /**
     * Cancels any pending idle or frame callback before posting, so only one callback chain exists
     * at a time; nothing is posted while inactive.
     */
    void scheduleFrame() {
        removeCallbacks(idleFrame);
        choreographer.removeFrameCallback(frame);
        if (active) {
            choreographer.postFrameCallback(frame);
        }
    }

    /**
     * Clearing last makes the first frame after resuming use dt 0 instead of the whole time spent
     * in the background.
     */
    void resume() {
        active = true;
        last = 0L;
        scheduleFrame();
    }

    /**
     * Sends a neutral online input and moves an offline race to PAUSE before stopping the loop;
     * clearing fingers and last means no stale touch or time gap is seen when resume runs.
     */
    void suspend() {
        if (online) {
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

    /**
     * Final teardown: closes the online session, stops the frame chain and releases the audio
     * resources.
     */
    void destroy() {
        closeOnline();
        active = false;
        removeCallbacks(idleFrame);
        choreographer.removeFrameCallback(frame);
        collisionAudio.release();
    }

    /**
     * Renders 2 lean poses x 16 wheel phases into 160x128 bitmaps, reusing existing bitmaps after
     * erasing them to transparent. The origin is moved to (80,116), so sprite draws each bitmap at
     * (-80,-116) to put the vehicle origin on the current point.
     */
    void rebuildPersonalFrames() {
        for (int lean = 0; lean < 2; lean++) {
            for (int frame = 0; frame < WHEEL_PHASES; frame++) {
                Bitmap out = personalFrames[lean][frame];
                if (out == null) {
                    out = Bitmap.createBitmap(160, 128, Bitmap.Config.ARGB_8888);
                } else {
                    out.eraseColor(Color.TRANSPARENT);
                }
                Canvas canvas = new Canvas(out);
                canvas.translate(80f, 116f);
                // Both lean poses are rebuilt, so call this after the selected vehicle or
                // its garage look changes.
                vehicle(canvas, selected, WHEEL_PERIOD * frame / WHEEL_PHASES, true, lean);
                personalFrames[lean][frame] = out;
            }
        }
    }

    /**
     * Restores saved progress, migrates older preference layouts, loads two sprite bitmaps and
     * pre-renders every stock frame. It ends with save, so migrated values are written back
     * together with garage_schema 2.
     */
    GameView(Activity activity) {
        super(activity);
        this.activity = activity;
        collisionAudio = new CollisionAudio(activity);
        prefs = activity.getSharedPreferences("garage", Activity.MODE_PRIVATE);
        coins = prefs.getInt("coins", 0);
        level = prefs.getInt("level", 0);
        selected = prefs.getInt("selected", 0);
        // Clamps the stored vehicle index into 0..3, the four vehicles.
        selected = Math.max(0, Math.min(3, selected));
        // Seeds the model from the older single-set keys; -1 is passed when no garage_frame was
        // stored.
        garageModel = new GarageModel(level, prefs.getInt("garage_frame", -1),
                prefs.getInt("garage_wheels", 0), prefs.getInt("garage_turbo", 0));
        level = garageModel.level(selected, 1);
        // Before schema 2 the per-vehicle keys were never written, so their defaults come from the
        // levels the model derived from the legacy keys. After save writes schema 2, a missing
        // per-vehicle key defaults to 0.
        boolean migrateLegacyParts = prefs.getInt("garage_schema", 0) < 2;
        for (int i = 0; i < 4; i++) {
            garageModel.restore(i, prefs.getInt("garage_wheels_" + i, migrateLegacyParts
                            ? garageModel.level(i, 0) : 0),
                    prefs.getInt("garage_frame_" + i, migrateLegacyParts
                            ? garageModel.level(i, 1) : 0),
                    prefs.getInt("garage_turbo_" + i, migrateLegacyParts
                            ? garageModel.level(i, 2) : 0));
        }
        // Recomputed after restore because level mirrors the frame level (part 1) of the selected
        // vehicle.
        level = garageModel.level(selected, 1);
        for (int i = 0; i < 4; i++) {
            // Stored cosmetic choices are clamped: paint, hat and vest to valid PALETTE indices
            // and rider to 0..2, so an out-of-range stored value is never used as an index.
            garageModel.paints[i] = Math.max(0, Math.min(GarageModel.PALETTE.length - 1,
                    prefs.getInt("garage_paint_" + i, 0)));
            garageModel.riders[i] = Math.max(0, Math.min(2, prefs.getInt("garage_rider_" + i, 0)));
            garageModel.hats[i] = Math.max(0, Math.min(GarageModel.PALETTE.length - 1, prefs.getInt("garage_hat_" + i, 0)));
            garageModel.vests[i] = Math.max(0, Math.min(GarageModel.PALETTE.length - 1, prefs.getInt("garage_vest_" + i, 0)));
        }
        // Location 0..5 and weather 0..2 match the lengths of locationNames and weatherNames.
        selectedLocation = Math.max(0, Math.min(5, prefs.getInt("location", 0)));
        selectedWeather = Math.max(0, Math.min(2, prefs.getInt("weather", 0)));
        // The default endpoint comes from a string resource looked up by name at run time.
        String builtInServer = getResources().getString(getResources()
                .getIdentifier("multiplayer_server", "string", activity.getPackageName()));
        serverEndpoint = prefs.getString("multiplayer_endpoint", builtInServer);
        // A random UUID is created once and stored as this install's player token; it is passed
        // with every setName request.
        playerToken = prefs.getString("multiplayer_identity", "");
        if (playerToken.isEmpty()) {
            playerToken = UUID.randomUUID().toString();
            prefs.edit().putString("multiplayer_identity", playerToken).apply();
        }
        // Endpoint migrations run in version order, and each stores its version number, so each
        // runs at most once per install; a stored version of 0 runs both.
        if (prefs.getInt("multiplayer_endpoint_version", 0) < 1) {
            // Replace the old local endpoint with the built-in server; any other stored URL stays.
            if ("ws://192.168.2.162:2255".equals(serverEndpoint) || "ws://192.168.2.162:2255/".equals(serverEndpoint)) {
                serverEndpoint = builtInServer;
            }
            prefs.edit().putString("multiplayer_endpoint", serverEndpoint)
                    .putInt("multiplayer_endpoint_version", 1).apply();
        }
        // Swaps the previous built-in server for the current one. It also matches when the stored
        // value lacks the trailing slash that the resource value has.
        if (prefs.getInt("multiplayer_endpoint_version", 0) < 2) {
            String oldAutomaticServer = getResources().getString(getResources().getIdentifier(
                    "multiplayer_previous_server", "string", activity.getPackageName()));
            if (serverEndpoint.equals(oldAutomaticServer) || serverEndpoint.concat("/").equals(oldAutomaticServer)) {
                serverEndpoint = builtInServer;
            }
            prefs.edit().putString("multiplayer_endpoint", serverEndpoint)
                    .putInt("multiplayer_endpoint_version", 2).apply();
        }
        environment.configure(selectedLocation, selectedWeather);
        // Decodes both sprite images at a quarter of their width and height, with density scaling
        // turned off; the draw code then scales them to fixed heights.
        BitmapFactory.Options sprite = new BitmapFactory.Options();
        sprite.inSampleSize = 4;
        sprite.inScaled = false;
        turboPickupIcon = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier("turbo_pickup", "drawable", activity.getPackageName()), sprite);
        grandmaIcon = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier("grandma", "drawable", activity.getPackageName()), sprite);
        // Pre-render the stock vehicle frames with stockRender set.
        stockRender = true;
        // 128 stock bitmaps: 4 vehicles x 2 lean poses x 16 wheel phases, rendered the same way as
        // rebuildPersonalFrames but with stockRender set.
        for (int vehicle = 0; vehicle < 4; vehicle++) {
            for (int lean = 0; lean < 2; lean++) for (int frame = 0; frame < WHEEL_PHASES; frame++) {
                Bitmap out = Bitmap.createBitmap(160, 128, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(out);
                canvas.translate(80, 116);
                vehicle(canvas, vehicle, WHEEL_PERIOD * frame / WHEEL_PHASES, true, lean);
                vehicleFrames[vehicle][lean][frame] = out;
            }
        }
        stockRender = false;
        // Built after stockRender is cleared, so the player's saved paint, rider and outfit apply.
        rebuildPersonalFrames();
        save();
    }

    /**
     * Writes coins, selections and every vehicle's cosmetics and part levels in one apply;
     * garage_schema 2 tells the constructor that the per-vehicle keys exist.
     */
    void save() {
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

    /**
     * Maps the system back action onto screens: a race pauses, pause resumes, the menu closes the
     * task, the rider and outfit screens step back one level, and any other screen returns to the
     * menu.
     */
    void back() {
        if (screen == RACE) {
            pause();
        } else if (screen == PAUSE) {
            continueRace();
        } else if (screen == MENU) {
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

    /**
     * An offline race that passed the finish but was never settled is paid out here through
     * finish(false), so leaving from the pause screen after finishing still credits coins.
     */
    void goMenu() {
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
    /**
     * While online, a neutral input is sent first. Zeroing accumulator means no buffered time is
     * simulated on resume.
     */
    void pause() {
        if (online) {
            neutralOnlineInput();
        }
        collisionAudio.stopTurbo();
        screen = PAUSE;
        fingers.clear();
        accumulator = 0f;
        Log.i("HlamoDemo", "PAUSE time=" + world.time);
    }
    /**
     * Resetting last gives the first resumed frame dt 0, so paused time is not simulated;
     * scheduleFrame restarts the continuous chain.
     */
    void continueRace() {
        screen = RACE;
        fingers.clear();
        last = 0;
        accumulator = 0f;
        scheduleFrame();
        Log.i("HlamoDemo", "RESUME time=" + world.time);
    }
    /**
     * Remembers whether the race will be a time trial until the setup screen's start button is
     * pressed.
     */
    void openSetup(boolean trial) {
        setupTrial = trial;
        screen = SETUP;
        fingers.clear();
        save();
    }

    /**
     * Builds a fresh RaceWorld with a random seed, the saved last finish lane and the selected
     * location and weather. The frame level goes to the constructor and the wheel and turbo levels
     * go through configureGarage. All per-race bookkeeping is then reset and the continuous frame
     * chain started.
     */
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
     * Uses raceTime once it is non-negative, otherwise the world's running time.
     */
    float raceClock() { return world.raceTime >= 0f ? world.raceTime : world.time; }

    /**
     * Best times are kept per location and weather pair.
     */
    String bestKey() { return "best_v3_" + world.location + "_" + world.weather; }

    /**
     * Falls back to 9999 when no best time is stored.
     */
    float bestTime() {
        // The legacy best time only counts for the first location in clear weather.
        return prefs.getFloat(bestKey(), world.location == 0 && world.weather == 0 ? prefs.getFloat("best_v2", 9999f) : 9999f);
    }
    /**
     * Settles an offline race once. Online it only goes to the menu, and the rewardPaid or RESULT
     * check makes repeated calls do nothing.
     */
    void finish(boolean abandon) {
        if (online) {
            goMenu();
            return;
        }
        if (rewardPaid || screen == RESULT) {
            return;
        }
        collisionAudio.stopTurbo();
        // Abandoning counts only before the finish; quitting during the post-finish phase still
        // pays in full.
        abandoned = abandon && !world.postFinish;
        finishPlace = world.postFinish ? world.finishPlace : world.place();
        // A trial pays a flat 80. A race pays 220 minus 40 per place behind first, so places 1..4
        // give 220, 180, 140 and 100, and the accuracy bonus is added. For example, 3rd place with
        // a bonus of 20 yields 160.
        int payment = world.trial ? 80 : 220 - (finishPlace - 1) * 40;
        reward = abandoned ? 0 : payment + world.accuracyBonus;
        if (!abandoned) {
            rewardPaid = true;
            coins += reward;
            float time = raceClock();
            // Stored only for time trials, and only when lower than the current best.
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


    /**
     * Offline per-frame logic: reads held fingers, steps the physics at a fixed rate, then
     * compares counters taken before stepping to fire sounds and logs for what changed.
     */
    void update(float dt){
        if(online){
            updateOnline(dt);
            return;
        }
        if(screen!=RACE)return;
        float turn=0f; boolean turboPressed=false,jumpPressed=false;
        for(PointF point:fingers.values()){
            // Hit boxes match the panels drawn by controls. Fingers on both steering panels cancel
            // to 0, and two fingers on one panel give -2 or 2, which the clamp below reduces to -1
            // or 1.
            if(inside(point.x,point.y,22.0F,348.0F,145.0F,79.0F))turn-=1.0F;
            if(inside(point.x,point.y,22.0F,440.0F,145.0F,80.0F))turn+=1.0F;
            if(inside(point.x,point.y,790.0F,405.0F,154.0F,113.0F))turboPressed=true;
            if(inside(point.x,point.y,805.0F,312.0F,139.0F,76.0F))jumpPressed=true;
        }
        // state before stepping, to detect what changed during this frame
        boolean postFinish=world.postFinish;
        int accuracyBonus=world.accuracyBonus;
        int playerBoxesBroken=world.playerBoxesBroken;
        int playerConesKicked=world.playerConesKicked;
        int turboPickups=world.player.turboPickups;
        boolean grandmaWasHit=world.grandma!=null&&world.grandma.hit;
        accumulator+=dt;
        // fixed physics step of 1/120 s
        while(accumulator>=0.008333334F&&screen==RACE){
            // Every step in this frame uses the same input. The loop stops as soon as finish
            // changes the screen, and time under one step stays in accumulator: dt 0.02 s runs 2
            // steps and keeps about 0.0033 s.
            world.step(0.008333334F,Math.max(-1.0F,Math.min(1.0F,turn)),turboPressed,jumpPressed);
            accumulator-=0.008333334F;
            if(world.finished)finish(false);
        }
        if(world.player.turboPickups>turboPickups){
            turboSoundExhausted=false;
            Log.i("HlamoDemo","TURBO_PICKUP count="+world.player.turboPickups+" energy="+world.player.energy);
        }
        // The turbo sound stays off once energy falls to 1 or below while turbo is held. It comes
        // back only after the button is released or a pickup arrives.
        if(!turboPressed){
            turboSoundExhausted=false;
        }else if(world.player.energy<=1.0F){
            turboSoundExhausted=true;
        }
        collisionAudio.updateTurbo(screen==RACE&&turboPressed&&world.player.turbo&&!turboSoundExhausted,world.player.speed,dt);
        // True only on the frame the player enters the post-finish phase; the finish lane is saved
        // for the next RaceWorld.
        if(!postFinish&&world.postFinish){
            prefs.edit().putInt("last_finish_lane",world.finishLane).apply();
            Log.i("HlamoDemo","FINISH binLane="+world.finishBin.y+" raceTime="+world.raceTime+" place="+world.finishPlace);
        }
        // The bonus goes from 0 to positive only once per race, so the bin sound plays once.
        if(accuracyBonus==0&&world.accuracyBonus>0){
            collisionAudio.play(CollisionAudio.BIN);
            Log.i("HlamoDemo","ACCURACY bonus="+world.accuracyBonus);
        }
        if(world.playerBoxesBroken>playerBoxesBroken)collisionAudio.play(CollisionAudio.CRATE);
        if(world.playerConesKicked>playerConesKicked)collisionAudio.play(CollisionAudio.CONE);
        // Compared with loggedRacerHits, which start resets to 0, rather than with a value taken
        // before stepping.
        if(world.playerCollisions!=loggedRacerHits){
            loggedRacerHits=world.playerCollisions;
            collisionAudio.play();
            Log.i("HlamoDemo","RACER_CONTACT hits="+loggedRacerHits+" notice="+world.notice);
        }
        if(!grandmaWasHit&&world.grandma!=null&&world.grandma.hit){
            collisionAudio.play();
            Log.i("HlamoDemo","GRANDMA hit=true targetLane="+world.player.tumbleTargetY);
        }
        if(world.boxesBroken!=loggedBoxes||world.conesKicked!=loggedCones||world.rampJumps!=loggedRamps){
            loggedBoxes=world.boxesBroken;
            loggedCones=world.conesKicked;
            loggedRamps=world.rampJumps;
            Log.i("HlamoDemo","INTERACTION boxes="+loggedBoxes+" cones="+loggedCones+" ramps="+loggedRamps);
        }
    }

    /**
     * Tears down all online state: drops cached racer frames, the name dialog and chat, closes the
     * client and empties the snapshot queue. world itself is left unchanged here.
     */
    void closeOnline(){
        Arrays.fill(onlineFrames,null);
        renderGarage=null;
        renderSlot=-1;
        dismissNameDialog();
        nameSetupPending=false;
        lobbyChat.clear();
        ((MainActivity)activity).chatInput.setText("");
        // invalidates callbacks of the old connection
        onlineGeneration++;
        if(multiplayer!=null)multiplayer.close();
        multiplayer=null;
        clearIncomingSnapshots();
        networkWorld=null;
        onlineRoom=null;
        onlineResults=null;
        online=false;
        onlineReady=false;
        ownSlot=-1;
        pendingOnlineAction=0;
        onlineState="DISCONNECTED";
        jumpHeld=false;
    }

    /**
     * Always starts from a closed session, then opens a connection whose action 0 lists public
     * rooms once the server greets.
     */
    void openOnline(){
        closeOnline();
        online=true;
        screen=ONLINE;
        world=null;
        fingers.clear();
        collisionAudio.stopTurbo();
        publicRooms=new JSONArray();
        publicPage=0;
        connectOnline(0,"");
        scheduleFrame();
    }

    /**
     * While the saved name is being checked, the action is dropped, not queued, and only a status
     * is shown. A live connection sends at once; otherwise a new connection is opened and the
     * hello handler sends the action.
     */
    void requestOnlineAction(int pendingOnlineAction,String joinCode){
        if(nameSetupPending){
            onlineStatus="\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0438\u043c\u044f \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435\u2026";
            return;
        }
        if(multiplayer!=null&&multiplayer.isConnected()){
            this.pendingOnlineAction=pendingOnlineAction;
            this.joinCode=joinCode;
            sendOnlineAction();
        }else{
            connectOnline(pendingOnlineAction,joinCode);
        }
    }

    // 1 = create room, 2 = join by code, 3 = join public room, otherwise list rooms
    void sendOnlineAction(){
        // The garage setup of the selected vehicle goes out ahead of every create or join request.
        if(pendingOnlineAction!=0)multiplayer.setGarage(garageModel.setup(selected));
        if(pendingOnlineAction==1){
            multiplayer.create(selected,selectedLocation,selectedWeather,false);
        }else if(pendingOnlineAction==2){
            multiplayer.join(joinCode,selected);
        }else if(pendingOnlineAction==3){
            multiplayer.joinPublic(joinCode,selected);
        }else{
            multiplayer.listRooms();
            roomsRequestedAt=System.nanoTime();
            onlineStatus="\u0412\u044b\u0431\u0435\u0440\u0438 \u043f\u0443\u0431\u043b\u0438\u0447\u043d\u044b\u0439 \u0437\u0430\u0435\u0437\u0434 \u0438\u043b\u0438 \u0441\u043e\u0437\u0434\u0430\u0439 \u0441\u0432\u043e\u0439";
        }
        // Only create and join switch to CONNECTING, which greys the browser and blocks its
        // buttons until a room or an error message arrives.
        if(pendingOnlineAction!=0){
            onlineState="CONNECTING";
            onlineStatus="\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u0437\u0430\u0435\u0437\u0434\u0430\u2026";
        }
        // Cleared so the action is sent only once.
        pendingOnlineAction=0;
    }

    /**
     * Opens a fresh client: the old one is closed, the generation bumped and captured, and all
     * room and race state reset before connecting.
     */
    void connectOnline(int pendingOnlineAction,String joinCode){
        dismissNameDialog();
        nameSetupPending=false;
        if(multiplayer!=null)multiplayer.close();
        // Each listener callback compares this captured value with onlineGeneration, so events
        // from a replaced or closed connection are ignored.
        final int generation=++onlineGeneration;
        onlineRoom=null;
        networkWorld=null;
        clearIncomingSnapshots();
        onlineResults=null;
        world=null;
        ownSlot=-1;
        this.pendingOnlineAction=pendingOnlineAction;
        this.joinCode=joinCode;
        onlineState="CONNECTING";
        onlineReady=false;
        screen=ONLINE;
        onlineStatus="\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026";
        multiplayer=new MultiplayerClient(new MultiplayerClient.Listener(){
            @Override
            public void onMessage(final JSONObject message){
                // Checked on the network thread first, so stale messages are not even posted.
                if(generation!=onlineGeneration)return;
                String type=message.optString("type");
                // Everything except snapshot and snapshot_full is handled on the UI thread through
                // post. The generation is checked again there because the connection may have
                // changed while the runnable waited.
                if(!"snapshot".equals(type)&&!"snapshot_full".equals(type)){
                    post(new Runnable(){
                        @Override
                        public void run(){
                            if(generation==onlineGeneration&&online)handleOnlineMessage(message);
                        }
                    });
                    return;
                }
                // snapshots are queued here and consumed by the frame loop; keep at most 12
                synchronized(incomingSnapshots){
                    // Checked again inside the lock. The generation is bumped before the queue is
                    // cleared, so a stale snapshot either sees the new generation and is dropped
                    // or is added before the clear and removed by it.
                    if(generation!=onlineGeneration)return;
                    // When full, the oldest snapshot is discarded, so a stalled frame loop keeps
                    // only the 12 newest.
                    if(incomingSnapshots.size()>=12)incomingSnapshots.removeFirst();
                    incomingSnapshots.addLast(new IncomingSnapshot(message));
                }
            }

            @Override
            public void onStatus(final String status){
                post(new Runnable(){
                    @Override
                    public void run(){
                        if(generation==onlineGeneration&&online){
                            onlineStatus=status;
                            invalidate();
                        }
                    }
                });
            }

            @Override
            public void onDisconnected(final String reason){
                post(new Runnable(){
                    @Override
                    public void run(){
                        if(generation==onlineGeneration&&online){
                            dismissNameDialog();
                            nameSetupPending=false;
                            onlineState="DISCONNECTED";
                            onlineRoom=null;
                            clearIncomingSnapshots();
                            networkWorld=null;
                            fingers.clear();
                            collisionAudio.stopTurbo();
                            screen=ONLINE;
                            onlineStatus="\u0421\u0432\u044f\u0437\u044c \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u0430: "+reason;
                            invalidate();
                        }
                    }
                });
            }
        });
        multiplayer.connect(serverEndpoint);
    }

    /**
     * Runs on the UI thread for every non-snapshot message. Any exception, including a missing
     * JSON field or a rules mismatch, ends the connection in the catch block.
     */
    void handleOnlineMessage(JSONObject message){
        try{
            String type=message.getString("type");
            if("hello".equals(type)){
                // A rules version that differs from NetworkRaceWorld.RULES_VERSION is raised as a
                // JSONException, so it takes the same disconnect path as malformed data and its
                // text becomes the status.
                if(!NetworkRaceWorld.RULES_VERSION.equals(message.getString("rulesVersion"))){
                    throw new JSONException("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043a\u043b\u0438\u0435\u043d\u0442: \u0432\u0435\u0440\u0441\u0438\u044f \u043f\u0440\u0430\u0432\u0438\u043b \u043e\u0442\u043b\u0438\u0447\u0430\u0435\u0442\u0441\u044f");
                }
                onlineId=message.getString("playerId");
                playerName=message.optString("name","\u0413\u043e\u0441\u0442\u044c");
                onlineState="CONNECTED";
                // With no saved name, the pending action goes out at once; otherwise the saved
                // name is sent for confirmation first.
                String savedName=prefs.getString("multiplayer_name","");
                if(savedName.isEmpty()){
                    sendOnlineAction();
                }else{
                    // the pending action is sent once the server confirms the saved name
                    nameSetupPending=true;
                    onlineState="CONNECTING";
                    onlineStatus="\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0438\u043c\u044f \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435\u2026";
                    multiplayer.setName(savedName,playerToken);
                }
            }else if("name".equals(type)){
                // Name accepted: it is saved, the dialog closes, and an action held back by the
                // name check is sent now.
                playerName=message.getString("name");
                prefs.edit().putString("multiplayer_name",playerName).apply();
                boolean wasPending=nameSetupPending;
                nameSetupPending=false;
                dismissNameDialog();
                // Inside a room the room state is kept; only outside a room does the state return
                // to CONNECTED.
                if(onlineRoom==null)onlineState="CONNECTED";
                onlineStatus="\u0418\u043c\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e";
                if(wasPending)sendOnlineAction();
            }else if("rooms".equals(type)){
                // Room lists are ignored while in a room. The page is clamped to the last page: 7
                // rooms give pages 0..2, and an empty list gives page 0.
                if(onlineRoom==null){
                    publicRooms=message.getJSONArray("rooms");
                    publicPage=Math.min(publicPage,Math.max(0,(publicRooms.length()-1)/3));
                }
            }else if("room".equals(type)){
                // Chat and its input field are reset only when the room id changes, so repeated
                // updates of the same room keep the conversation.
                if(onlineRoom==null||!onlineRoom.optString("roomId").equals(message.optString("roomId"))){
                    lobbyChat.clear();
                    chatSentAt=0L;
                    ((MainActivity)activity).chatInput.setText("");
                }
                onlineRoom=message;
                onlineState=message.getString("state");
                onlineRaceId=message.getString("raceId");
                // Deadline as a nanoTime stamp. expiresInMs defaults to 1,200,000 ms, 20 minutes,
                // and is multiplied by 1,000,000 to get nanoseconds.
                roomExpiresAt=System.nanoTime()+message.optLong("expiresInMs",1200000L)*1000000L;
                JSONArray players=message.getJSONArray("players");
                // Own slot and ready flag come from the entry whose id equals onlineId; if none
                // matches, they keep their previous values.
                for(int i=0;i<players.length();i++){
                    JSONObject player=players.getJSONObject(i);
                    if(onlineId.equals(player.getString("id"))){
                        ownSlot=player.getInt("slot");
                        onlineReady=player.getBoolean("ready");
                    }
                }
                onlineStatus="LOBBY".equals(onlineState)
                        ?message.optBoolean("private",false)
                        ?"\u041e\u0442\u043f\u0440\u0430\u0432\u044c \u043a\u043e\u0434 \u0434\u0440\u0443\u0433\u0443. \u0413\u043e\u043d\u043a\u0443 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u0441\u043e\u0437\u0434\u0430\u0442\u0435\u043b\u044c."
                        :"\u0417\u0430\u0435\u0437\u0434 \u0432\u0438\u0434\u0435\u043d \u0432\u0441\u0435\u043c. \u0413\u043e\u043d\u043a\u0443 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u0441\u043e\u0437\u0434\u0430\u0442\u0435\u043b\u044c."
                        :"LOADING".equals(onlineState)
                        ?"\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0442\u0440\u0430\u0441\u0441\u044b\u2026"
                        :"COUNTDOWN".equals(onlineState)?"\u0413\u043e\u0442\u043e\u0432\u044c\u0441\u044f!"
                        :"\u0413\u043e\u043d\u043a\u0430 \u0438\u0434\u0451\u0442";
                // Back in the lobby, the previous race world and any queued snapshots are
                // discarded.
                if("LOBBY".equals(onlineState)){
                    networkWorld=null;
                    clearIncomingSnapshots();
                    world=null;
                    screen=ONLINE;
                }
                // The countdown starts only after a world has been loaded; countdownUntil defaults
                // to 3000 ms ahead and updateOnline turns it into world.countdown.
                if("COUNTDOWN".equals(onlineState)&&networkWorld!=null){
                    long now=System.nanoTime();
                    long remaining=message.optLong("countdownRemainingMs",3000L);
                    countdownUntil=now+remaining*1000000L;
                    screen=RACE;
                    last=0L;
                    scheduleFrame();
                }
                // Leaves the pause overlay in place if it is open; otherwise it switches to the
                // race and restarts the frame chain.
                if("RACING".equals(onlineState)&&networkWorld!=null){
                    world.countdown=0.0F;
                    inputSentAt=0L;
                    // The pause screen is kept when racing starts; any other screen switches to the race.
                    if(screen!=PAUSE)screen=RACE;
                    last=0L;
                    scheduleFrame();
                }
            }else if("chat".equals(type)){
                // Only messages for the current room are kept. The author falls back to this
                // player's name or to slot plus one, and the list keeps the newest 40.
                if(onlineRoom!=null&&onlineRoom.optString("roomId").equals(message.optString("roomId"))){
                    String author=message.optString("name",
                            onlineId.equals(message.optString("playerId"))?playerName
                            :"\u0418\u0413\u0420\u041e\u041a "+(message.optInt("slot")+1));
                    lobbyChat.add(author+": "+message.getString("text"));
                    if(lobbyChat.size()>40)lobbyChat.remove(0);
                }
            }else if("load".equals(type)){
                // A load for any other race id is ignored. rewardPaid is set so goMenu never pays
                // out an online world; multiplayer.loaded is then called with the race id.
                if(!onlineRaceId.equals(message.getString("raceId")))return;
                networkWorld=new NetworkRaceWorld(ownSlot,message.getJSONObject("world"));
                world=networkWorld.world;
                resyncSentAt=0L;
                rebuildOnlineFrames();
                environment.configure(world.location,world.weather);
                reward=0;
                rewardPaid=true;
                abandoned=false;
                onlineResults=null;
                fingers.clear();
                jumpHeld=false;
                multiplayer.loaded(onlineRaceId);
            }else if("results".equals(type)){
                // Only the first results message for the current race is applied; later duplicates
                // return early.
                if(networkWorld==null||onlineResults!=null||!onlineRaceId.equals(message.getString("raceId")))return;
                onlineResults=message.getJSONArray("results");
                networkWorld.applyResults(onlineResults);
                finishPlace=world.player.finishPlace;
                reward=0;
                for(int i=0;i<onlineResults.length();i++){
                    JSONObject result=onlineResults.getJSONObject(i);
                    if(result.getInt("slot")==ownSlot){
                        // The only online payout is this player's accuracy bonus, clamped to 0..20
                        // coins; coins are saved only when it is positive.
                        reward=Math.max(0,Math.min(20,result.optInt("accuracyBonus",0)));
                    }
                }
                if(reward>0){
                    coins+=reward;
                    save();
                }
                rewardPaid=true;
                screen=RESULT;
                onlineState="FINISHED";
                fingers.clear();
                collisionAudio.stopTurbo();
                Log.i("HlamoDemo","ONLINE_RESULT race="+onlineRaceId+" slot="+ownSlot+" place="+finishPlace+" time="+world.player.finishTime);
            }else if("error".equals(type)){
                onlineStatus=onlineError(message.optString("message"));
                if(onlineRoom==null)onlineState="CONNECTED";
                // An open name dialog shows the error, and its save button, which was disabled
                // during the check, is enabled again.
                if(nameDialog!=null){
                    nameDialog.setMessage(onlineStatus);
                    nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                if(nameSetupPending){
                    // saved name was rejected: drop the pending action and show the room list
                    nameSetupPending=false;
                    int droppedAction=pendingOnlineAction;
                    pendingOnlineAction=0;
                    // The room list is requested directly so the browser fills even though the
                    // action was dropped; the extra status text is added only when an action was
                    // waiting.
                    multiplayer.listRooms();
                    roomsRequestedAt=System.nanoTime();
                    if(droppedAction!=0){
                        onlineStatus=onlineStatus+". \u041f\u043e\u0432\u0442\u043e\u0440\u0438 \u0432\u0445\u043e\u0434 \u043f\u043e\u0441\u043b\u0435 \u0432\u044b\u0431\u043e\u0440\u0430 \u0438\u043c\u0435\u043d\u0438.";
                    }
                }
            }else if("left".equals(type)){
                // Leaving or a closed room returns to the browser, and roomsRequestedAt is reset
                // for the poll timer in updateOnline.
                onlineRoom=null;
                networkWorld=null;
                world=null;
                screen=ONLINE;
                onlineState="CONNECTED";
                String reason=message.optString("reason");
                // Either spelling of the expiry reason selects the second text; any other reason
                // gets the first.
                onlineStatus=!"room expired".equals(reason)&&!"room_expired".equals(reason)
                        ?"\u0417\u0430\u0435\u0437\u0434 \u0437\u0430\u043a\u0440\u044b\u0442. \u041c\u043e\u0436\u043d\u043e \u043d\u0430\u0447\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430."
                        :"\u0417\u0430\u0435\u0437\u0434 \u0443\u0434\u0430\u043b\u0451\u043d: \u0433\u043e\u043d\u043a\u0430 \u043d\u0435 \u043d\u0430\u0447\u0430\u043b\u0430\u0441\u044c \u0437\u0430 20 \u043c\u0438\u043d\u0443\u0442.";
                roomsRequestedAt=0L;
            }
        }catch(Exception e){
            // Any failure here is fatal for this connection. The generation is bumped first so
            // queued callbacks are dropped, then the client is closed and room and race state
            // cleared. online stays true, so the user can reconnect manually.
            onlineStatus="\u041e\u0448\u0438\u0431\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445: "+e.getMessage();
            onlineGeneration++;
            if(multiplayer!=null)multiplayer.close();
            dismissNameDialog();
            nameSetupPending=false;
            onlineRoom=null;
            networkWorld=null;
            clearIncomingSnapshots();
            onlineState="DISCONNECTED";
            screen=ONLINE;
            collisionAudio.stopTurbo();
        }
        invalidate();
    }

    /**
     * Turns known server error codes into user text; an unknown code is shown after a prefix.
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
     * Sends a zero-steer, no-turbo, no-jump input only while racing, then forgets held touches and
     * the jump state.
     */
    void neutralOnlineInput() {
        if (multiplayer != null && "RACING".equals(onlineState)) multiplayer.input(onlineRaceId, 0, false, false);
        fingers.clear();
        jumpHeld = false;
    }

    /**
     * Online per-frame work: polls the room list while browsing, applies queued snapshots, plays
     * sounds for changes, derives the countdown and sends throttled input.
     */
    void updateOnline(float seconds) {
        long now = System.nanoTime();
        int crateCount = 0, binCount = 0;
        boolean wasGrandmaHit = false;
        ArrayList<IncomingSnapshot> batch = new ArrayList<>();
        // The queue is copied and emptied under the lock, so the network thread waits only for the
        // copy, and snapshots are applied outside it. A batch drained while no network world
        // exists is discarded.
        synchronized (incomingSnapshots) {
            batch.addAll(incomingSnapshots);
            incomingSnapshots.clear();
        }
        // The public list is refreshed every 3 s while connected, on the browser and outside a
        // room.
        if (screen == ONLINE && onlineRoom == null && "CONNECTED".equals(onlineState)
                && multiplayer != null && multiplayer.isConnected() && now - roomsRequestedAt >= 3_000_000_000L) {
            multiplayer.listRooms();
            roomsRequestedAt = now;
        }
        if (networkWorld != null) {
            // Counters read before applying snapshots are compared after render, so each burst or
            // hit sound plays once and only on the race screen.
            crateCount = world.boxesBroken;
            binCount = networkWorld.getBinBursts();
            wasGrandmaHit = world.grandma != null && world.grandma.hit;
            for (IncomingSnapshot snapshot : batch) {
                // Snapshots for another race id are skipped.
                if (!onlineRaceId.equals(snapshot.message.optString("raceId"))) continue;
                try {
                    // Passes the arrival time recorded when the snapshot was queued, not the time
                    // of this frame.
                    networkWorld.accept(snapshot.message.getJSONObject("world"), snapshot.received);
                } catch (JSONException unavailable) {
                    // Keep the last state and ask the server for a resync, at most every 1.5 s.
                    onlineStatus = "Восстанавливаем состояние гонки…";
                    if (multiplayer != null && "RACING".equals(onlineState)
                            && (resyncSentAt == 0 || now - resyncSentAt > 1_500_000_000L)) {
                        resyncSentAt = now;
                        multiplayer.resync(onlineRaceId);
                    }
                }
            }
            // Called once per frame after all queued snapshots are accepted, with the current
            // time.
            networkWorld.render(now);
            if (world.boxesBroken > crateCount && screen == RACE) {
                collisionAudio.play(CollisionAudio.CRATE);
                Log.i("HlamoDemo", "ONLINE_CRATE_BURST count=" + world.boxesBroken);
            }
            if (networkWorld.getBinBursts() > binCount && screen == RACE) {
                collisionAudio.play(CollisionAudio.BIN);
                Log.i("HlamoDemo", "ONLINE_BIN_BURST");
            }
            if (!wasGrandmaHit && world.grandma != null && world.grandma.hit && screen == RACE) {
                collisionAudio.play();
                Log.i("HlamoDemo", "ONLINE_GRANDMA_HIT");
            }
            // During COUNTDOWN the value never drops below 0.01 s, so the HUD keeps showing 1
            // until RACING arrives; in any other state it is 0.
            world.countdown = "COUNTDOWN".equals(onlineState)
                    ? Math.max(0.01f, (countdownUntil - now) / 1_000_000_000f) : 0;
        }
        // Input is sent only while racing with a loaded world.
        if (networkWorld == null || !"RACING".equals(onlineState)) return;

        boolean jump = false, nitro = false;
        float steering = 0f;
        // Touches count only on the race screen of an active view, so the pause overlay sends
        // neutral input.
        if (screen == RACE && active) for (PointF touch : fingers.values()) {
            if (inside(touch.x, touch.y, 22, 348, 145, 79)) steering -= 1f;
            if (inside(touch.x, touch.y, 22, 440, 145, 80)) steering += 1f;
            if (inside(touch.x, touch.y, 790, 405, 154, 113)) nitro = true;
            if (inside(touch.x, touch.y, 805, 312, 139, 76)) jump = true;
        }
        // Jump is sent as an edge: true only on the first frame the jump panel is pressed; holding
        // it sends false afterwards.
        boolean jumpEdge = jump && !jumpHeld;
        jumpHeld = jump;
        // Input goes out at most every 33 ms, about 30 times a second, but a new jump press is
        // sent immediately.
        if (multiplayer != null && (jumpEdge || now - inputSentAt >= 33_000_000L)) {
            multiplayer.input(onlineRaceId, Math.max(-1f, Math.min(1f, steering)),
                    nitro, jumpEdge);
            inputSentAt = now;
        }
        collisionAudio.updateTurbo(screen == RACE && nitro && world.player.turbo, world.player.speed,
                seconds);
    }

    /**
     * Draws either the joined room's lobby (player slots, chat, expiry timer, privacy toggle,
     * ready and start buttons) or the browser (server, name, location and weather pickers, preview
     * and public rooms). onlineTouch repeats these rectangles.
     */
    void onlineMenu(Canvas g) {
        rect(g, 0, 0, 960, 540, 0xFF172E40);
        text(g, "ОНЛАЙН ЗАЕЗД", 36, 58, 40, WHITE);
        if (onlineRoom != null) {
            text(g, "КОД: " + onlineRoom.optString("code"), 38, 101, 30, ORANGE);
            text(g, locationNames[onlineRoom.optInt("location")] + " • " +
                    weatherNames[onlineRoom.optInt("weather")], 430, 98, 22, TEAL);
            JSONArray players = onlineRoom.optJSONArray("players");
            // Four fixed slots 64 px apart from y 123. An empty slot shows a waiting line, and
            // each slot clips its text to the panel.
            for (int i = 0; i < 4; i++) {
                float y = 123 + i * 64;
                panel(g, 36, y, 430, 55, 0xFF29485A);
                JSONObject player = players == null ? null : players.optJSONObject(i);
                if (player == null) text(g, "Ожидание игрока…", 54, y + 34, 22, 0xFF8099A6);
                else {
                    boolean me = onlineId.equals(player.optString("id"));
                    g.save();
                    g.clipRect(54, y + 2, 454, y + 53);
                    text(g, player.optString("name", me ? playerName : "ИГРОК " + (i + 1)), 54, y + 24,
                            23, me ? TEAL : WHITE);
                    text(g, names[player.optInt("vehicle")], 54, y + 46, 18, WHITE);
                    text(g, player.optBoolean("ready") ? "ГОТОВ" : "НЕ ГОТОВ", 340, y + 46, 18,
                            player.optBoolean("ready") ? TEAL : ORANGE);
                    g.restore();
                }
            }
            panel(g, 494, 123, 430, 247, 0xFF29485A);
            text(g, "ЧАТ ЗАЕЗДА", 506, 148, 20, TEAL);
            g.save();
            g.clipRect(506, 153, 912, 323);
            if (lobbyChat.isEmpty()) text(g, "Напиши участникам заезда", 506, 171, 19, 0xFFA6BAC5);
            // The paint gets the same typeface and size that text uses, so breakText measures what
            // will be drawn. Each of the last 7 messages is split into pieces of at most 400 px,
            // taking at least one character each time so a very wide glyph cannot stall the loop.
            ArrayList<String> lines = new ArrayList<>();
            p.setTypeface(font);
            p.setTextSize(19);
            for (int i = Math.max(0, lobbyChat.size() - 7); i < lobbyChat.size(); i++) {
                String rest = lobbyChat.get(i);
                while (!rest.isEmpty()) {
                    int used = Math.max(1, p.breakText(rest, true, 400f, null));
                    lines.add(rest.substring(0, used));
                    rest = rest.substring(used);
                }
            }
            float y = 171;
            // Only the last 7 wrapped lines are drawn, 21 px apart, inside the clip set above.
            for (int i = Math.max(0, lines.size() - 7); i < lines.size(); i++, y += 21)
                text(g, lines.get(i), 506, y, 19, WHITE);
            g.restore();
            panel(g, 818, 330, 94, 36, "LOBBY".equals(onlineState) ? TEAL : 0xFF647C8A);
            center(g, "ОТПРАВИТЬ", 865, 354, 16, INK);
            boolean lobby = "LOBBY".equals(onlineState), host = onlineId.equals(onlineRoom.optString("hostId"));
            // Seconds left, rounded up: 1.2 s remaining shows 0:02; an expired deadline is clamped
            // to 0:00.
            long left = Math.max(0, (roomExpiresAt - System.nanoTime() + 999_999_999L) / 1_000_000_000L);
            if (lobby || "LOADING".equals(onlineState))
                text(g, "До удаления без старта " + left / 60 + ":" + String.format(Locale.US, "%02d", left % 60),
                        38, 415, 21, TEAL);
            boolean priv = onlineRoom.optBoolean("private", false);
            round(g, 590, 389, 334, 43, 9, 0xFF29485A);
            // The highlight sits on the left half for a private room and the right half for a
            // public one; onlineTouch splits the toggle at x 757.
            round(g, priv ? 593 : 760, 392, 161, 37, 7, lobby && host ? TEAL : 0xFF8ABAC5);
            center(g, "ПРИВАТНЫЙ", 673.5f, 417, 18, priv ? INK : 0xFFB7D0D9);
            center(g, "ПУБЛИЧНЫЙ", 840.5f, 417, 18, priv ? 0xFFB7D0D9 : INK);
            button(g, onlineReady ? "НЕ ГОТОВ" : "ГОТОВ", 260, 474, 300, lobby ? TEAL : 0xFF647C8A);
            button(g, host ? "НАЧАТЬ ГОНКУ" : "ЖДЁМ СОЗДАТЕЛЯ", 590, 474, 334,
                    lobby && host ? ORANGE : 0xFF647C8A);
        } else {
            text(g, "Транспорт: " + names[selected] + " • твои настройки гаража", 38, 90, 21, TEAL);
            panel(g, 36, 105, 430, 42, 0xFF29485A);
            g.save();
            g.clipRect(50, 108, 420, 145);
            text(g, serverEndpoint, 50, 133, 18, WHITE);
            g.restore();
            drawPencil(g, 441, 126);
            panel(g, 494, 105, 430, 42, 0xFF29485A);
            g.save();
            g.clipRect(508, 108, 887, 145);
            text(g, "Ваше имя: " + (playerName.isEmpty() ? "Гость" : playerName), 508, 134, 20, WHITE);
            g.restore();
            drawPencil(g, 901, 126);
            onlineSelector(g, locationNames[selectedLocation], 36, 160);
            // Reconfigures the shared environment to the picked location and weather on every
            // browser draw; start and load configure it again for the race.
            environment.configure(selectedLocation, selectedWeather);
            g.save();
            g.clipRect(36, 216, 466, 320);
            g.translate(36, 216);
            // Scales the 960-wide scene to the 430 px panel and shifts it 140 units up before
            // drawing backdrop and road at time 350.
            g.scale(430f / 960f, 430f / 960f);
            g.translate(0, -140);
            environment.drawBackdrop(g, 350);
            environment.drawRoad(g, 350);
            g.restore();
            onlineSelector(g, weatherNames[selectedWeather], 36, 330);
            boolean busy = "CONNECTING".equals(onlineState);
            button(g, "СОЗДАТЬ ЗАЕЗД", 36, 392, 430, busy ? 0xFF647C8A : ORANGE);

            text(g, "ПУБЛИЧНЫЕ ЗАЕЗДЫ", 494, 188, 25, TEAL);
            if (publicRooms.length() == 0) text(g, "Пока нет доступных заездов", 505, 250, 21, WHITE);
            // Three equal-height room slots per page.
            for (int slot = 0; slot < 3; slot++) {
                // Page n shows entries 3n..3n+2; a missing entry leaves its slot empty. Location
                // and weather are clamped before indexing the name arrays.
                JSONObject room = publicRooms.optJSONObject(publicPage * 3 + slot);
                if (room == null) continue;
                float y = 208 + slot * 61;
                panel(g, 494, y, 430, 54, busy ? 0xFF294052 : 0xFF29485A);
                text(g, locationNames[Math.max(0, Math.min(5, room.optInt("location")))] + " • " +
                        weatherNames[Math.max(0, Math.min(2, room.optInt("weather")))], 508, y + 22, 20, WHITE);
                text(g, room.optInt("playerCount") + "/" + room.optInt("maxPlayers", 4) + " игрока",
                        508, y + 44, 18, TEAL);
                text(g, "ВОЙТИ", 833, y + 34, 19, ORANGE);
            }

            panel(g, 494, 395, 135, 34, 0xFFB7CDD8);
            center(g, "ОБНОВИТЬ", 561, 418, 17, INK);
            panel(g, 639, 395, 135, 34, busy ? 0xFF647C8A : TEAL);
            center(g, "ВОЙТИ ПО КОДУ", 706.5f, 418, 15, INK);
            // The paging arrows appear only with more than 3 rooms.
            if (publicRooms.length() > 3) {
                panel(g, 784, 395, 66, 34, 0xFFB7CDD8);
                center(g, "<", 817, 419, 24, INK);
                panel(g, 858, 395, 66, 34, 0xFFB7CDD8);
                center(g, ">", 891, 419, 24, INK);
            }
        }
        g.save();
        // The status line uses the right column in the browser and the full width in a room.
        g.clipRect(onlineRoom == null ? 494 : 38, 435, 924, 468);
        text(g, onlineStatus, onlineRoom == null ? 494 : 38, 456, onlineRoom == null ? 17 : 19, WHITE);
        g.restore();
        button(g, onlineRoom == null ? "НАЗАД" : "ВЫЙТИ", 36, 474, 200, 0xFFB7CDD8);
    }

    /**
     * Draws a value between two chevrons; onlineTouch treats the 64 px at each end of the 430 px
     * panel as the previous and next buttons.
     */
    void onlineSelector(Canvas g, String value, float x, float y) {
        panel(g, x, y, 430, 48, 0xFFB7CDD8);
        center(g, value, x + 215, y + 32, 26, INK);
        line(g, x + 39, y + 14, x + 29, y + 24, INK, 3);
        line(g, x + 29, y + 24, x + 39, y + 34, INK, 3);
        line(g, x + 391, y + 14, x + 401, y + 24, INK, 3);
        line(g, x + 401, y + 24, x + 391, y + 34, INK, 3);
    }

    void drawPencil(Canvas g, float cx, float cy) {
        line(g, cx - 9, cy + 8, cx + 6, cy - 7, ORANGE, 4);
        line(g, cx - 12, cy + 11, cx - 7, cy + 10, ORANGE, 2);
        line(g, cx + 3, cy - 9, cx + 8, cy - 4, ORANGE, 2);
    }

    /**
     * Handles one tap on the online screen in virtual units; the first matching rectangle wins.
     */
    void onlineTouch(float x,float y){
        // Bottom-left button: from the browser it goes to the menu; from a room it reopens a fresh
        // session, which closes the current one.
        if(inside(x,y,36,474,200,48)){if(onlineRoom==null)goMenu();else openOnline();return;}
        if(onlineRoom!=null){
            // Room controls work only in LOBBY; the privacy toggle and the start button are
            // host-only.
            if(!"LOBBY".equals(onlineState))return;
            boolean host=onlineId.equals(onlineRoom.optString("hostId"));
            if(inside(x,y,818,330,94,36))((MainActivity)activity).sendChat();
            else if(inside(x,y,590,389,334,43)&&host){boolean nowPrivate=x<757;if(nowPrivate!=onlineRoom.optBoolean("private",false))multiplayer.setPrivate(nowPrivate);}
            else if(inside(x,y,260,474,300,48))multiplayer.ready(!onlineReady);
            else if(inside(x,y,590,474,334,48)&&host)multiplayer.start();
            // Taps in a room never fall through to the browser controls.
            return;
        }
        // While a create or join is in flight, only the back button responds.
        if("CONNECTING".equals(onlineState))return;
        // The picker arrows wrap: adding 5 mod 6 steps the location back, so 0 becomes 5, and
        // adding 2 mod 3 steps the weather back the same way.
        if(inside(x,y,36,105,430,42))editServer();
        else if(inside(x,y,494,105,430,42))editName();
        else if(inside(x,y,36,160,64,48)){selectedLocation=(selectedLocation+5)%6;save();}
        else if(inside(x,y,402,160,64,48)){selectedLocation=(selectedLocation+1)%6;save();}
        else if(inside(x,y,36,330,64,48)){selectedWeather=(selectedWeather+2)%3;save();}
        else if(inside(x,y,402,330,64,48)){selectedWeather=(selectedWeather+1)%3;save();}
        else if(inside(x,y,36,392,430,48))requestOnlineAction(1,"");
        else if(inside(x,y,639,395,135,34))enterRoomCode();
        else if(inside(x,y,494,395,135,34)){if(multiplayer!=null&&multiplayer.isConnected()){multiplayer.listRooms();roomsRequestedAt=System.nanoTime();}else connectOnline(0,"");}
        else if(inside(x,y,784,395,66,34))publicPage=Math.max(0,publicPage-1);
        else if(inside(x,y,858,395,66,34))publicPage=Math.min(Math.max(0,(publicRooms.length()-1)/3),publicPage+1);
        else for(int i=0;i<3;i++){org.json.JSONObject room=publicRooms.optJSONObject(publicPage*3+i);if(room!=null&&inside(x,y,494,208+i*61,430,54)){requestOnlineAction(3,room.optString("roomId"));break;}}
    }

    /**
     * The text is normalised by MultiplayerClient.normalizeEndpoint. On success it is saved and a
     * new connection opened; an IllegalArgumentException keeps the old endpoint and shows its
     * message.
     */
    void editServer(){
        EditText input=new EditText(activity);
        input.setSingleLine();
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(serverEndpoint);
        new AlertDialog.Builder(activity).setTitle("Адрес сервера")
                .setView(input).setNegativeButton("Отмена",null)
                .setPositiveButton("Сохранить",new DialogInterface.OnClickListener(){
                    @Override public void onClick(DialogInterface d,int w){
                        try{
                            serverEndpoint=MultiplayerClient.normalizeEndpoint(input.getText().toString()).toString();
                            prefs.edit().putString("multiplayer_endpoint",serverEndpoint).apply();
                            publicRooms=new org.json.JSONArray();publicPage=0;connectOnline(0,""); }
                        catch(IllegalArgumentException e){onlineStatus=e.getMessage();}
                        invalidate();
                    }
                }).show();
    }

    void dismissNameDialog(){
        if(nameDialog!=null){nameDialog.dismiss();nameDialog=null;}
    }

    /**
     * Requires a live connection and no saved-name check in flight.
     */
    void editName(){
        if(multiplayer==null||!multiplayer.isConnected()||nameSetupPending){
            onlineStatus="Сначала дождись подключения к серверу";
            return;
        }
        final EditText input=new EditText(activity);
        input.setSingleLine();
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setText(prefs.getString("multiplayer_name",""));
        // The field accepts up to 40 UTF-16 units, while the click check below allows 1..20 code
        // points after trimming, so a surrogate pair counts as one.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        nameDialog=new AlertDialog.Builder(activity).setTitle("Ваше имя")
                .setMessage("1–20 символов. Уникальность проверяется на сервере.")
                .setView(input).setNegativeButton("Отмена",null)
                .setPositiveButton("Сохранить",null).create();
        // show comes first because an AlertDialog creates its buttons when shown; getButton
        // returns null before that.
        nameDialog.show();
        // Replaces the default listener so the dialog stays open while the server checks the name
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                String candidate=input.getText().toString().trim();
                if(candidate.isEmpty()||candidate.codePointCount(0,candidate.length())>20){
                    nameDialog.setMessage("Введи имя длиной от 1 до 20 символов");
                    return;
                }
                nameDialog.setMessage("Проверяем уникальность…");
                // The button stays disabled until the server replies: a name message dismisses the
                // dialog, and an error message enables the button again.
                nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                multiplayer.setName(candidate,playerToken);
            }
        });
    }

    /**
     * Validates and sends one lobby chat line and returns true only if it was sent; each rejection
     * sets a status instead.
     */
    boolean sendChat(String value){
        String message=MainActivity.cleanChatText(value).trim();
        if(message.isEmpty())return false;
        if(onlineRoom==null||!"LOBBY".equals(onlineState)||multiplayer==null||!multiplayer.isConnected()){
            onlineStatus="Чат доступен в ожидании заезда";
            return false;
        }
        if(message.codePointCount(0,message.length())>50){
            onlineStatus="Сообщение должно быть не длиннее 50 символов";
            return false;
        }
        long now=System.nanoTime();
        // At most one message per second; chatSentAt 0 means nothing has been sent in this room
        // yet.
        if(chatSentAt!=0&&now-chatSentAt<1_000_000_000L){
            onlineStatus="Подожди секунду перед следующим сообщением";
            return false;
        }
        chatSentAt=now;
        multiplayer.chat(message);
        return true;
    }

    /**
     * The length filter stops input past six characters, and the regex below rejects anything
     * other than exactly six digits.
     */
    void enterRoomCode(){
        final EditText input=new EditText(activity);input.setSingleLine();
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        new AlertDialog.Builder(activity).setTitle("Шестизначный код заезда").setView(input).setNegativeButton("Отмена",null)
                .setPositiveButton("Войти",new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface d,int w){String code=input.getText().toString().trim();if(code.matches("[0-9]{6}"))requestOnlineAction(2,code);else{onlineStatus="Нужен код из шести цифр";invalidate();}}}).show();
    }

    /**
     * Overlay listing the results 48 px apart with this player's slot highlighted; a null
     * finishTime prints a dash, and dnf replaces the place.
     */
    void onlineResult(Canvas g){
        rect(g,0,0,960,540,0xba0c1e2c); panel(g,200,91,560,420,0xff244052);
        center(g,"РЕЗУЛЬТАТЫ ОНЛАЙН",480,139,32,WHITE);
        if(onlineResults!=null)for(int i=0;i<onlineResults.length();i++){
            org.json.JSONObject r=onlineResults.optJSONObject(i); if(r==null)continue;
            boolean you=r.optInt("slot")==ownSlot;
            String place=r.optBoolean("dnf")?"СХОД":r.optInt("place")+" место";
            String time=r.isNull("finishTime")?"—":String.format(Locale.US,"%.2f с",r.optDouble("finishTime"));
            text(g,(you?"ТЫ":"Игрок "+(r.optInt("slot")+1))+" • "+names[r.optInt("type")],225,186+i*48,21,you?TEAL:WHITE);
            text(g,place+" • "+time,520,186+i*48,21,ORANGE);
        }
        // Footer text and colour switch on whether this player earned a reward.
        center(g,reward>0?"За точность: +20 монет":"Попадание в бак: +20 монет",480,400,20,reward>0?TEAL:0xffb7d0d9);
        button(g,"ЗАЕЗДЫ",260,430,220,ORANGE); button(g,"МЕНЮ",500,430,200,TEAL);
    }

    // Scales the 960x540 virtual screen to fit the view, centred with letterboxing
    @Override protected void onDraw(Canvas g){super.onDraw(g);g.drawColor(INK);scale=Math.min(getWidth()/960f,getHeight()/540f);ox=(getWidth()-scale*960f)/2f;oy=(getHeight()-scale*540f)/2f;((MainActivity)activity).positionChatInput(online&&screen==ONLINE&&onlineRoom!=null&&"LOBBY".equals(onlineState),scale,ox,oy);g.save();g.translate(ox,oy);g.scale(scale,scale);g.clipRect(0,0,960,540);
        // The scaling set above works like this: a 2400x1080 view gives scale min(2.5, 2.0) = 2.0,
        // ox 240 and oy 0. The chat field is positioned only in a room lobby, and the race, pause
        // and result screens all draw the track first with their panel on top.
        if(screen==MENU)menu(g);else if(screen==GARAGE)garage(g);else if(screen==SKIN)skinMenu(g);else if(screen==OUTFIT)outfitMenu(g);else if(screen==SETUP)setup(g);else if(screen==ONLINE)onlineMenu(g);else { track(g);if(screen==PAUSE)pauseMenu(g);else if(screen==RESULT){if(online)onlineResult(g);else results(g);} }
        g.restore();
    }

    // Sort key for drawing track entities back to front
    static float depth(Object entity){
        // A racer on a ramp is sorted at least just past the ramp's y, so it draws over it.
        // Pickups and the grandma get small offsets so they draw after an obstacle or racer at the
        // same y. Anything not matched must be a Particle.
        if(entity instanceof RaceWorld.Racer){RaceWorld.Racer r=(RaceWorld.Racer)entity;return r.ramp==null?r.y:Math.max(r.y,r.ramp.y+.010f);}
        if(entity instanceof RaceWorld.TurboPickup)return ((RaceWorld.TurboPickup)entity).y+.020f;
        if(entity instanceof RaceWorld.Grandma)return ((RaceWorld.Grandma)entity).y+.030f;
        if(entity instanceof RaceWorld.Obstacle)return ((RaceWorld.Obstacle)entity).y;
        return ((RaceWorld.Particle)entity).y;
    }

    /**
     * Inclusive on all four edges, so a point on a border counts as inside.
     */
    static boolean inside(float x,float y,float left,float top,float width,float height){return x>=left&&x<=left+width&&y>=top&&y<=top+height;}
    /**
     * Replaces the alpha byte with value scaled to 0..255 and clamped: 0.5 gives 127, and anything
     * above 1 gives 255.
     */
    int alpha(int color,float value){return (color&0x00ffffff)|(Math.max(0,Math.min(255,(int)(value*255)))<<24);}
    /**
     * Scales each colour channel by s, capped at 255, and forces full opacity: a channel of 200
     * becomes 250 with s 1.25 and 132 with s 0.66.
     */
    int shade(int c,float s){return 0xff000000|((int)Math.min(255,Color.red(c)*s)<<16)|((int)Math.min(255,Color.green(c)*s)<<8)|(int)Math.min(255,Color.blue(c)*s);}
    void rect(Canvas g,float x,float y,float w,float h,int c){p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawRect(x,y,x+w,y+h,p);}
    void round(Canvas g,float x,float y,float w,float h,float r,int c){p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawRoundRect(x,y,x+w,y+h,r,r,p);}
    void oval(Canvas g,float x,float y,float w,float h,int c){p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawOval(x,y,x+w,y+h,p);}
    void circle(Canvas g,float x,float y,float r,int c){p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawCircle(x,y,r,p);}
    void line(Canvas g,float x,float y,float x2,float y2,int c,float s){p.setColor(c);p.setStrokeWidth(s);p.setStrokeCap(Paint.Cap.ROUND);g.drawLine(x,y,x2,y2,p);}
    void text(Canvas g,String s,float x,float y,float size,int c){p.setTypeface(font);p.setTextSize(size);p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawText(s,x,y,p);}
    /**
     * Typeface and size are set before measuring so the width matches what text draws; the string
     * is then centred on cx.
     */
    void center(Canvas g,String s,float cx,float y,float size,int c){p.setTypeface(font);p.setTextSize(size);text(g,s,cx-p.measureText(s)/2f,y,size,c);}
    /**
     * Takes x,y pairs; the first pair starts the path, and the path is closed back to it.
     */
    void poly(Canvas g,int c,float... points){Path path=new Path();path.moveTo(points[0],points[1]);for(int i=2;i<points.length;i+=2)path.lineTo(points[i],points[i+1]);path.close();p.setColor(c);p.setStyle(Paint.Style.FILL);g.drawPath(path,p);}

    /**
     * Draws a drop shadow offset by (3,5), then the panel, then a faint highlight stripe along the
     * top, inset 13 px from each side.
     */
    void panel(Canvas g,float x,float y,float w,float h,int c){round(g,x+3,y+5,w,h,12,0x660a1620);round(g,x,y,w,h,12,c);rect(g,x+13,y+2,w-26,2,alpha(WHITE,.15f));}
    /**
     * Buttons are always 48 tall, and every button hit box repeats that height.
     */
    void button(Canvas g,String s,float x,float y,float w,int c){panel(g,x,y,w,48,c);center(g,s,x+w*.5f,y+31,23,INK);}

    /**
     * Main menu: four vehicle cards 232 px apart with sprites animated by visualTime, plus the
     * action buttons tested by the MENU branch of onTouchEvent.
     */
    void menu(Canvas g){drawBackdrop(g,350);rect(g,0,130,960,410,0xef172e40);text(g,"ХламоГонки",39,77,60,INK);text(g,"ХламоГонки",36,73,60,WHITE);
        text(g,"ПАРКОВКА • ТУРБО • ПОЛНЫЙ ХАОС",41,109,18,INK);round(g,735,26,187,64,10,0xde172e40);text(g,"ВЕРСИЯ "+((MainActivity)activity).updater.versionName,756,51,17,TEAL);text(g,"МОНЕТЫ  "+coins,756,76,22,ORANGE);
        for(int i=0;i<4;i++){float x=34+i*232;panel(g,x,152,220,191,i==selected?0xff36586a:0xff243e50);if(i==selected){rect(g,x+10,163,4,164,colors[i]);text(g,"ВЫБРАНО",x+112,180,14,colors[i]);}
            oval(g,x+27,276,171,20,0x77102029);g.save();g.translate(108+x,288);g.scale(1.05f,1.05f);sprite(g,i,visualTime*1.5f,false);g.restore();text(g,names[i],x+22,320,26,WHITE);text(g,qualities[i],x+22,338,11,colors[i]);}
        button(g,"ГОНКА",35,365,278,ORANGE);button(g,"ОНЛАЙН ЗАЕЗД",341,365,278,TEAL);button(g,"ГАРАЖ",647,365,278,0xffc0d0dc);
        text(g,"↑ ↓ — маневрируй  •  ПРЫЖОК — перепрыгивай  •  ТУРБО — ускоряйся",38,450,18,0xff9bb8c8);button(g,((MainActivity)activity).updater.buttonLabel(),35,470,450,TEAL);button(g,"ВЫХОД",790,470,135,0xffb7c6d1);}

    /**
     * The location grid has 3 columns by 2 rows of 286x100 cards on a 301x108 pitch, and the
     * previews use the selected weather. onTouchEvent rejects taps in the gaps: x 330 gives column
     * 0 but lies past its right edge at 322, so nothing is selected.
     */
    void setup(Canvas c) {
        rect(c, 0, 0, 960, 540, 0xff172e40);
        text(c, "ВЫБЕРИ УСЛОВИЯ", 36, 54, 39, WHITE);
        String mode = setupTrial ? "На время" : "Гонка";
        text(c, mode + " • " + names[selected] + " • Улучшение " + level, 38, 86, 20, 0xffb7d0d9);
        text(c, "ЛОКАЦИЯ", 38, 118, 20, TEAL);
        for (int i = 0; i < 6; i++) {
            float x = 36 + (i % 3) * 301;
            float y = 130 + (i / 3) * 108;
            boolean active = i == selectedLocation;
            panel(c, x, y, 286, 100, active ? 0xff36596b : 0xff243e50);
            environment.drawPreview(c, x + 12, y + 8, 262, 60, i, selectedWeather);
            text(c, locationNames[i], x + 16, y + 91, 22, active ? ORANGE : WHITE);
            if (active) {
                float cx = x + 261;
                float cy = y + 84;
                circle(c, cx, cy, 8, TEAL);
                line(c, cx - 5, cy, cx - 2, cy + 3, INK, 2);
                line(c, cx - 2, cy + 3, cx + 5, cy - 4, INK, 2);
            }
        }
        text(c, "ПОГОДА", 38, 361, 20, TEAL);
        for (int i = 0; i < 3; i++) {
            float x = 36 + i * 301;
            boolean active = i == selectedWeather;
            panel(c, x, 372, 286, 62, active ? 0xff36596b : 0xff243e50);
            text(c, weatherNames[i], x + 16, 398, 23, active ? ORANGE : WHITE);
            text(c, weatherHints[i], x + 16, 424, 16, 0xffb7d0d9);
            if (active) circle(c, x + 261, 394, 7, TEAL);
        }
        String hint;
        if (selectedWeather == 0) hint = "Сухая дорога — быстрые и точные манёвры.";
        else if (selectedWeather == 1) hint = "В дождь тележка дольше скользит после поворота.";
        else hint = "На снегу поворачивай заранее: сцепление ниже.";
        text(c, hint, 38, 447, 19, WHITE);
        button(c, "НАЗАД", 36, 474, 180, 0xffb7cdd8);
        button(c, "ПОЕХАЛИ!", 638, 474, 286, ORANGE);
    }

    /**
     * Garage: vehicle tabs, an enlarged preview with the saved look, part rows with level pips and
     * cost, three rider previews and three colour rows; garageTouch repeats these positions.
     */
    void garage(Canvas c) {
        rect(c, 0, 0, 960, 540, 0xff1c3140);
        for (int y = 95; y < 500; y += 33) line(c, 0, y, 960, y, 0xff294353, 2);
        text(c, "ГАРАЖ", 30, 54, 38, WHITE);
        text(c, "МОНЕТЫ  " + coins, 727, 50, 23, ORANGE);
        for (int i = 0; i < 4; i++) {
            float x = 30 + i * 232;
            panel(c, x, 73, 222, 48, i == selected ? 0xff3e716e : 0xff324c5e);
            center(c, names[i], x + 111, 105, 23, i == selected ? TEAL : WHITE);
        }

        oval(c, 55, 286, 302, 28, 0xff102330);
        c.save();
        c.translate(203, 300);
        c.scale(1.55f, 1.55f);
        vehicle(c, selected, 0, true, 0);
        c.restore();

        // Shown speed is 174 plus a per-vehicle offset (+12, 0, -5, +5) plus 5 per frame level, so
        // vehicle 0 at frame level 2 shows 196.
        int speed = 174 + (selected == 0 ? 12 : selected == 2 ? -5 : selected == 3 ? 5 : 0)
                + garageModel.level(selected, 1) * 5;
        text(c, "Скорость: " + speed + " ед/с", 35, 333, 21, WHITE);
        text(c, "Управление: " + (130 + garageModel.level(selected, 0) * 8), 35, 360, 21, WHITE);
        text(c, "Устойчивость: +" + (garageModel.level(selected, 1) * 8) + "%", 35, 387, 21, WHITE);
        line(c, 30, 398, 375, 398, 0xff577686, 1);
        text(c, "ЦВЕТ ТРАНСПОРТА", 35, 424, 19, WHITE);
        garagePalette(c, garageModel.paints[selected], 52, 451, 46, colors[selected]);

        for (int i = 0; i < 3; i++) {
            float y = 133 + i * 59;
            int lvl = garageModel.level(selected, i);
            int cost = garageModel.cost(selected, i);
            panel(c, 402, y, 526, 54, 0xff324c5e);
            text(c, GARAGE_PARTS[i] + "  " + lvl + " / " + GarageModel.MAX, 416, y + 23, 20, WHITE);
            text(c, GARAGE_PART_HINTS[i], 416, y + 44, 15, TEAL);
            for (int s = 0; s < GarageModel.MAX; s++) round(c, 696 + s * 21, y + 20, 15, 12, 3, s < lvl ? TEAL : 0xff1c3140);
            // Highlighted only when the part is not maxed and affordable; garageTouch passes every
            // tap on it to garageModel.buy.
            panel(c, 824, y + 7, 94, 40, lvl < GarageModel.MAX && coins >= cost ? ORANGE : 0xff90a5b3);
            center(c, lvl == GarageModel.MAX ? "МАКС" : cost + " мон.", 871, y + 33, 17, INK);
        }

        line(c, 402, 313, 928, 313, 0xff577686, 1);
        text(c, "ВОДИТЕЛЬ", 414, 353, 22, WHITE);
        for (int i = 0; i < 3; i++) {
            float x = 556 + i * 126;
            int target = GARAGE_RIDER_ORDER[i];
            boolean active = garageModel.riders[selected] == target;
            panel(c, x, 322, 118, 67, active ? 0xff396568 : 0xff324c5e);
            if (active) round(c, x + 5, 385, 108, 3, 1, TEAL);
            // Forces body to draw this rider for the tile; it is reset to -1 after the loop so
            // normal drawing uses the saved rider.
            riderPreview = target;
            c.save();
            // The clip bottom is 388 - 25 = 363, so only the upper part of the rider shows.
            c.clipRect(x + 8, 325, x + 118 - 8, 388 - 25);
            c.translate(x + 53, 386);
            c.scale(0.86f, 0.86f);
            body(c, selected, 0, 0, 0, 0);
            c.restore();
            center(c, GARAGE_RIDER_NAMES[i], x + 59, 379, 16, active ? TEAL : WHITE);
        }
        riderPreview = -1;
        line(c, 402, 397, 928, 397, 0xff577686, 1);
        text(c, "ЦВЕТ КЕПКИ / ШЛЕМА", 414, 427, 16, WHITE);
        // The default slot shows the same fallback as riderClothingColor, except rider 2 uses its
        // own tone.
        garagePalette(c, garageModel.hats[selected], 620, 421, 46, garageModel.riders[selected] == 2 ? 0xffb98358 : selected == 2 ? ORANGE : colors[selected]);
        text(c, "ЦВЕТ ОДЕЖДЫ", 414, 475, 17, WHITE);
        garagePalette(c, garageModel.vests[selected], 620, 469, 46, colors[selected]);

        button(c, "НАЗАД", 30, 479, 180, 0xffbdced8);
        text(c, "Изменения видны сразу • сохраняются автоматически", 402, 513, 16, 0xffb7d0d9);
    }

    /**
     * Each swatch is a radius-20 ring, white when selected, around a radius-15 colour dot, spaced
     * by step.
     */
    void garagePalette(Canvas c, int selectedIndex, float x, float y, float step, int skinColor) {
        for (int i = 0; i < GarageModel.PALETTE.length; i++) {
            float cx = x + i * step;
            circle(c, cx, y, 20, selectedIndex == i ? WHITE : INK);
            // Slot 0 shows the default color instead of a palette entry.
            circle(c, cx, y, 15, i == 0 ? skinColor : GarageModel.PALETTE[i]);
        }
    }

    /**
     * Hit box is 40x42 around each swatch centre at startX + i*46; the result is -1 when nothing
     * matches. The 46 must match the step passed to garagePalette.
     */
    int garagePaletteHit(float x, float y, float startX, float rowY) {
        for (int i = 0; i < GarageModel.PALETTE.length; i++) {
            if (inside(x, y, startX + i * 46 - 20, rowY - 21, 40, 42)) return i;
        }
        return -1;
    }

    /**
     * Regions are checked in order and the first hit returns. Every change to the player's look
     * rebuilds the personal frames before saving.
     */
    void garageTouch(float x, float y) {
        if (inside(x, y, 30, 479, 180, 48)) { goMenu(); return; }
        for (int i = 0; i < 4; i++)
            if (inside(x, y, 30 + i * 232, 73, 222, 48)) {
                selected = i;
                rebuildPersonalFrames();
                save();
                return;
            }
        for (int part = 0; part < 3; part++)
            if (inside(x, y, 824, 140 + part * 59, 94, 40)) {
                // buy returns the coin balance after the attempt, which replaces coins.
                coins = garageModel.buy(selected, part, coins);
                save();
                return;
            }
        for (int r = 0; r < 3; r++)
            if (inside(x, y, 556 + r * 126, 322, 118, 67)) {
                garageModel.riders[selected] = GARAGE_RIDER_ORDER[r];
                rebuildPersonalFrames();
                save();
                return;
            }
        int nextPaint = garagePaletteHit(x, y, 52, 451);
        if (nextPaint >= 0) {
            garageModel.paints[selected] = nextPaint;
            rebuildPersonalFrames();
            save();
            return;
        }
        int nextHat = garagePaletteHit(x, y, 620, 421);
        if (nextHat >= 0) {
            garageModel.hats[selected] = nextHat;
            rebuildPersonalFrames();
            save();
            return;
        }
        int nextVest = garagePaletteHit(x, y, 620, 469);
        if (nextVest >= 0) {
            garageModel.vests[selected] = nextVest;
            rebuildPersonalFrames();
            save();
        }
    }

    /**
     * Three full previews, one per rider style indexed 0..2 directly; riderPreview makes body draw
     * each style.
     */
    void skinMenu(Canvas c) {
        rect(c, 0, 0, 960, 540, 0xff1c3140);
        for (int y = 95; y < 425; y += 33) line(c, 0, y, 960, y, 0xff294353, 2);
        text(c, "ВОДИТЕЛЬ", 32, 66, 44, WHITE);
        text(c, names[selected], 752, 59, 27, TEAL);
        String[] labels = {"КЕПКА", "ШЛЕМ", "ЛЫСЫЙ И ОЧКИ"};
        for (int i = 0; i < 3; i++) {
            float x = 34 + i * 306;
            boolean active = garageModel.riders[selected] == i;
            panel(c, x, 107, 280, 336, active ? 0xff396568 : 0xff324c5e);
            riderPreview = i;
            c.save();
            c.translate(x + 140, 335);
            c.scale(1.7f, 1.7f);
            vehicle(c, selected, 0, true, 0);
            c.restore();
            center(c, labels[i], x + 140, 386, i == 2 ? 25 : 29, active ? TEAL : WHITE);
            center(c, active ? "ВЫБРАНО" : "ВЫБРАТЬ", x + 140, 421, 19, active ? TEAL : ORANGE);
        }
        riderPreview = -1;
        button(c, "НАЗАД", 34, 472, 190, 0xffbdced8);
        button(c, "ЦВЕТА", 728, 472, 198, TEAL);
        text(c, "Облик сохраняется для каждого транспорта", 248, 502, 18, WHITE);
    }

    /**
     * Enlarged preview with two swatch rows; the OUTFIT branch of onTouchEvent tests boxes centred
     * on the swatches drawn by outfitPalette.
     */
    void outfitMenu(Canvas c) {
        rect(c, 0, 0, 960, 540, 0xff1c3140);
        for (int y = 95; y < 425; y += 33) line(c, 0, y, 960, y, 0xff294353, 2);
        text(c, "ЦВЕТА ВОДИТЕЛЯ", 31, 66, 39, WHITE);
        text(c, names[selected], 760, 59, 26, TEAL);
        panel(c, 34, 117, 365, 328, 0xff324c5e);
        oval(c, 64, 362, 300, 30, 0xff102330);
        c.save();
        c.translate(216, 350);
        c.scale(2.05f, 2.05f);
        vehicle(c, selected, 0, true, 0);
        c.restore();

        text(c, "ГОЛОВНОЙ УБОР", 438, 157, 24, WHITE);
        outfitPalette(c, garageModel.hats[selected], 190,
                garageModel.riders[selected] == 2 ? 0xffb98358 : selected == 2 ? ORANGE : colors[selected]);
        text(c, "ЖИЛЕТКА", 438, 282, 24, WHITE);
        outfitPalette(c, garageModel.vests[selected], 315, colors[selected]);

        text(c, "Цвет меняется у кепки, шлема и шапочки с очками.", 438, 421, 18, TEAL);
        button(c, "НАЗАД", 34, 472, 190, 0xffbdced8);
        text(c, "БЕСПЛАТНО", 747, 502, 22, ORANGE);
    }

    /**
     * Swatches 69 px apart from x 464 with radius 25. The touch code tests 50x50 boxes from 439 +
     * i*69 at rows 165 and 290, so they are centred on swatches at y 190 and 315.
     */
    void outfitPalette(Canvas c, int selectedColor, int y, int naturalColor) {
        for (int i = 0; i < GarageModel.PALETTE.length; i++) {
            float x = 464 + i * 69;
            circle(c, x, y, 25, selectedColor == i ? WHITE : INK);
            circle(c, x, y, 19, i == 0 ? naturalColor : GarageModel.PALETTE[i]);
        }
    }

    /**
     * HUD: place (out of the racer count online, out of 4 offline, or a trial label), mm:ss race
     * clock, pause button, progress bar and speed; a clock of 95.9 s shows 01:35.
     */
    void hud(Canvas c){ panel(c,18,13,260,49,0xEF172E40); text(c,"ХламоГонки",33,46,31,WHITE); panel(c,328,13,264,49,0xEF172E40); String race=online?"МЕСТО "+(world.postFinish?world.finishPlace:world.place())+" / "+world.racers.size():(world.trial?"НА ВРЕМЯ":"МЕСТО  "+(world.postFinish?world.finishPlace:world.place())+" / 4"); center(c,race,460,46,26,WHITE); panel(c,715,13,139,49,0xEF172E40); int minutes=(int)raceClock()/60,sec=(int)raceClock()%60; center(c,String.format(Locale.US,"%02d:%02d",minutes,sec),783,46,28,WHITE);
    panel(c,879,13,62,49,0xFFE4CF9F); rect(c,899,28,6,19,INK); rect(c,913,28,6,19,INK);
    // The bar fills 919 px times the player's share of RaceWorld.FINISH, capped at full.
    round(c,21,76,919,6,3,0xFF304B5D); round(c,21,76,919*Math.min(1,world.player.x/RaceWorld.FINISH),6,3,TEAL);
    // Speed shown is speed x 0.24, truncated: 250 shows 60.
    text(c,(int)(world.player.speed*0.24f)+" км/ч",25,110,19,INK);
    round(c,704,90,237,29,6,0xD9172E40); center(c,locationNames[world.location]+" • "+weatherNames[world.weather],822,110,16,WHITE);
    // This notice takes precedence over the finish banners and ordinary notices.
    if(world.noticeTime>0&&"БАБУЛЯ ДАЛА СДАЧИ!".equals(world.notice)){
        round(c,281,102,398,39,10,0xEF172E40); center(c,world.notice,480,129,22,ORANGE);
    } else if(online&&world.postFinish&&networkWorld.isOwnRunoutDone()){ round(c,281,102,398,39,10,0xEF172E40); center(c,"ФИНИШ! ЖДЁМ СОПЕРНИКОВ",480,129,22,TEAL); }
    else if(world.postFinish){ round(c,281,102,398,39,10,0xEF172E40); center(c,world.accuracyBonus>0?"ТОЧНО В ЦЕЛЬ! +20 МОНЕТ":"ПОПАДИ В БАК • +20 МОНЕТ",480,129,22,world.accuracyBonus>0?TEAL:ORANGE); }
    else if(world.noticeTime>0){ float a=Math.min(1,world.noticeTime*3); round(c,330,102,300,37,10,alpha(INK,.85f*a)); center(c,world.notice,480,128,21,alpha(WHITE,a)); }
    // Shows the countdown rounded up, so 2.3 s left reads 3.
    if(world.countdown>0){ panel(c,417,166,126,109,0xEE172E40); center(c,""+(int)Math.ceil(world.countdown),480,247,72,ORANGE); center(c,"ГОТОВЬСЯ!",480,306,24,INK); }
    }
    /**
     * Drawn at the same rectangles that update and updateOnline test. The energy bar treats energy
     * as 0..100, 126 px when full.
     */
    void controls(Canvas c){ panel(c,22,348,145,79,0x9C183343); center(c,"▲",94,394,31,WHITE); center(c,"ДАЛЬШЕ",94,415,11,0xFFBCD3D8); panel(c,22,440,145,80,0x9C183343); center(c,"▼",94,486,31,WHITE); center(c,"БЛИЖЕ",94,507,11,0xFFBCD3D8);
    panel(c,805,312,139,76,0xC91B3748); center(c,"↗",874,341,27,TEAL); center(c,"ПРЫЖОК",874,374,20,WHITE);
    panel(c,790,405,154,113,world.player.turbo?0xFF7AE9FA:ORANGE); center(c,"ТУРБО",867,445,27,INK); center(c,"N₂O",867,469,17,INK); round(c,804,486,126,10,5,0xFF5B6970); round(c,804,486,world.player.energy*126f/100,10,5,WHITE);
    }
    /**
     * The three buttons match the PAUSE branch of onTouchEvent.
     */
    void pauseMenu(Canvas c){ rect(c,0,0,960,540,0xBA0C1E2C); panel(c,250,105,460,348,0xFF244052); center(c,online?"МЕНЮ ЗАЕЗДА":"ПАУЗА",480,166,43,WHITE); center(c,online?"Онлайн-гонка продолжается":"Заезд ждёт тебя",480,197,19,0xFFA74CD1); button(c,"ПРОДОЛЖИТЬ",292,223,376,TEAL); button(c,"ЗАВЕРШИТЬ ЗАЕЗД",292,292,376,ORANGE); button(c,"НА ГЛАВНЫЙ ЭКРАН",292,361,376,0xFFB7CDD8); }
    /**
     * The two buttons match the offline RESULT branch of onTouchEvent; the best line appears only
     * for a completed trial.
     */
    void results(Canvas c){ rect(c,0,0,960,540,0xBA0C1E2C); panel(c,236,112,488,323,0xFF244052); center(c,abandoned?"ЗАЕЗД ЗАВЕРШЁН":(world.trial?"ВРЕМЯ ЗАФИКСИРОВАНО":"ФИНИШ! МЕСТО "+finishPlace),480,166,31,WHITE); center(c,locationNames[world.location]+" • "+weatherNames[world.weather],480,189,15,TEAL); center(c,String.format(Locale.US,"Время: %.2f сек.",raceClock()),480,217,27,0xFFB7D0D9); center(c,abandoned?"Без награды за незавершённый заезд":"Награда: +"+reward+" монет",480,258,abandoned?20:29,ORANGE); if(!abandoned&&world.accuracyBonus>0)center(c,"За точность: +"+world.accuracyBonus,480,287,21,TEAL); if(world.trial&&!abandoned)center(c,String.format(Locale.US,"Лучшее: %.2f сек.",bestTime()),480,315,19,TEAL); button(c,"ЕЩЁ РАЗ",268,337,207,ORANGE); button(c,"МЕНЮ",494,337,199,TEAL); }

    /**
     * Converts the acting pointer from view pixels to virtual units by undoing the onDraw offset
     * and scale.
     */
    @Override public boolean onTouchEvent(MotionEvent e){
        // Move events update only pointers already tracked, up removes its pointer, and cancel
        // clears all. Off the race screen every event invalidates for an immediate redraw.
        int a=e.getActionMasked(), fi=e.getActionIndex(), id=e.getPointerId(fi); float x=(e.getX(fi)-ox)/scale,y=(e.getY(fi)-oy)/scale;
        // In a race, every new pointer except one on the pause button becomes a held finger. Other
        // screens react only to the first finger's ACTION_DOWN, so a second finger cannot tap
        // buttons.
        if(a==MotionEvent.ACTION_DOWN||a==MotionEvent.ACTION_POINTER_DOWN){if(screen==RACE){if(inside(x,y,879,13,62,49))pause();else fingers.put(id,new PointF(x,y));}else if(a==MotionEvent.ACTION_DOWN){
        if(screen==MENU){
        // Card index is (x-34)/232, so the 12 px gap after a card also selects that card.
        if(inside(x,y,34,152,916,191)){int i=(int)((x-34)/232);if(i>=0&&i<4){selected=i;rebuildPersonalFrames();save();}}else if(inside(x,y,35,365,278,48))openSetup(false);else if(inside(x,y,341,365,278,48))openOnline();else if(inside(x,y,647,365,278,48))screen=GARAGE;else if(inside(x,y,35,470,450,48))((MainActivity)activity).updater.onButtonClick();else if(inside(x,y,790,470,135,48))activity.finishAndRemoveTask();}
        else if(screen==SETUP){if(inside(x,y,36,130,888,208)){int col=(int)((x-36)/301),row=(int)((y-130)/108);if(col<3&&row<2&&x<=col*301+36+286&&y<=row*108+130+100){selectedLocation=row*3+col;save();}}else if(inside(x,y,36,372,888,62)){int col=(int)((x-36)/301);if(col<3&&x<=col*301+36+286){selectedWeather=col;save();}}else if(inside(x,y,36,474,180,48))goMenu();else if(inside(x,y,638,474,286,48))start(setupTrial);}
        else if(screen==ONLINE)onlineTouch(x,y);
        else if(screen==GARAGE)garageTouch(x,y);
        else if(screen==SKIN){if(inside(x,y,34,472,190,48))screen=GARAGE;else if(inside(x,y,728,472,198,48))screen=OUTFIT;else for(int i=0;i<3;i++)if(inside(x,y,34+i*306,107,280,336)){garageModel.riders[selected]=i;rebuildPersonalFrames();save();break;}}
        else if(screen==OUTFIT){if(inside(x,y,34,472,190,48))screen=SKIN;else for(int i=0;i<GarageModel.PALETTE.length;i++){float sx=439+i*69;if(inside(x,y,sx,165,50,50)){garageModel.hats[selected]=i;rebuildPersonalFrames();save();break;}if(inside(x,y,sx,290,50,50)){garageModel.vests[selected]=i;rebuildPersonalFrames();save();break;}}}
        else if(screen==PAUSE){if(inside(x,y,292,223,376,48))continueRace();else if(inside(x,y,292,292,376,48))finish(true);else if(inside(x,y,292,361,376,48))goMenu();}
        else if(screen==RESULT){if(online){if(inside(x,y,260,430,220,48))openOnline();else if(inside(x,y,500,430,200,48))goMenu();}else if(inside(x,y,268,337,207,48))openSetup(world.trial);else if(inside(x,y,494,337,199,48))goMenu();}}}
        else if(a==MotionEvent.ACTION_MOVE){for(int i=0;i<e.getPointerCount();i++)if(fingers.containsKey(e.getPointerId(i)))fingers.put(e.getPointerId(i),new PointF((e.getX(i)-ox)/scale,(e.getY(i)-oy)/scale));}
        else if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_POINTER_UP)fingers.remove(id);
        else if(a==MotionEvent.ACTION_CANCEL)fingers.clear(); if(screen!=RACE)invalidate(); return true;
    }

    /**
     * Parallax scene drawn for a given time. Each layer scrolls at its own factor (0.015, 0.1,
     * 0.15, 0.32, 0.58), slower for layers drawn earlier, and wraps with a modulo of its tile
     * width, for example 650 for the facade.
     */
    void background(Canvas c,float time){ p.setShader(sky); c.drawRect(0,0,1300,267,p); p.setShader(null); circle(c,746-(time*.015f)%100,96,39,0x55FFF2C6);
    for(int i=0;i<5;i++){float x=(i*260-(time*.1f)%260); int y=65+(i%2)*29; oval(c,x,y,96,19,0x88F7FFF1); oval(c,x+23,y-13,49,30,0x88F7FFF1);}
    for(int i=0;i<12;i++){float x=i*117-(time*.15f)%117; int lift=(i%4)*13; rect(c,x,155-lift,93,89,0xFF96BFC2); for(int w=0;w<3;w++)rect(c,x+13+w*23,170-lift,11,17,0xFFBAD8D4);}
    for(int i=-1;i<3;i++){float x=i*650-(time*.32f)%650; rect(c,x,126,615,119,0xFFC8B98F); rect(c,x+8,137,599,107,0xFFEADCB5); poly(c,0xFF336B7B,x-6,126,x+612,126,x+624,140,x-6,140); rect(c,x,139,620,6,0xFF254D5F);
    rect(c,x+26,153,346,31,0xFFC95E3B); text(c,"СУПЕРМАРКЕТ 24",x+46,177,25,WHITE); rect(c,x+398,153,180,31,0xFF376D7D); text(c,"НИЗКИЕ ЦЕНЫ",x+411,175,18,WHITE);
    for(int s=0;s<8;s++){float sx=x+27+s*69;rect(c,sx,196,58,46,0xFF35596D);poly(c,0xFF79A9B6,sx+3,199,sx+54,199,sx+25,221,sx+3,221);line(c,sx+29,198,sx+29,239,0xFFA8C7C7,2);rect(c,sx+3,234,51,5,0xFF254758);}}
    rect(c,0,242,1300,18,0xFF9DA894); rect(c,0,257,1300,7,0xFFD5D1B6); for(int i=-1;i<5;i++){float x=i*287-(time*.58f)%287; if((i&1)==0){tree(c,x+93,245,.77f);car(c,x+147,249,0xFFD06C53);}else{car(c,x+78,249,0xFF689CB1);lamp(c,x+240,256);}}
    line(c,0,263,1300,263,0xFF344B54,3); }
    /**
     * Drawing goes through the shared EnvironmentRenderer, so it uses whatever location and
     * weather were configured last.
     */
    void drawBackdrop(Canvas c,float time){ environment.drawBackdrop(c,time); }
    /**
     * Maps wheel time to phase floor(time*0.3*16/WHEEL_PERIOD), wrapped into 0..15 with a double
     * modulo that also handles negatives; a time where time*0.3 is half a WHEEL_PERIOD picks phase
     * 8. Online with a slot uses that slot's frames, offline any racer of the selected type uses
     * the personal frames, and otherwise the stock set is used.
     */
    void sprite(Canvas c,int type,float time,boolean lean){ int frame=((int)Math.floor(time*.3f*WHEEL_PHASES/WHEEL_PERIOD)%WHEEL_PHASES+WHEEL_PHASES)%WHEEL_PHASES; p.setColor(0xffffffff); p.setFilterBitmap(true); Bitmap[][] frames=online&&renderSlot>=0&&onlineFrames[renderSlot]!=null?onlineFrames[renderSlot]:(!online&&type==selected?personalFrames:vehicleFrames[type]); c.drawBitmap(frames[lean?1:0][frame],-80,-116,p);
    }
    // Racers whose garage entries 3..6 are all zero reuse the stock frames.
    void rebuildOnlineFrames(){for(int i=0;i<world.racers.size();i++){int type=world.racers.get(i).type; renderGarage=networkWorld.getGarage(i); boolean stock=true;for(int k=3;k<7;k++)if(renderGarage[k]!=0)stock=false; if(stock)onlineFrames[i]=vehicleFrames[type]; else{Bitmap[][]arr=new Bitmap[2][WHEEL_PHASES];for(int s=0;s<2;s++)for(int f=0;f<WHEEL_PHASES;f++){Bitmap b=Bitmap.createBitmap(160,128,Bitmap.Config.ARGB_8888);Canvas cv=new Canvas(b);cv.translate(80,116);vehicle(cv,type,f*WHEEL_PERIOD/WHEEL_PHASES,true,s);arr[s][f]=b;}onlineFrames[i]=arr;}}renderGarage=null;}

    void tree(Canvas c, float x, float y, float s) {
        c.save();
        c.translate(x, y);
        c.scale(s, s);
        rect(c, -5, -65, 11, 67, 0xff806a44);
        oval(c, -31, -107, 66, 77, 0xff407b63);
        oval(c, -35, -110, 47, 64, 0xff579572);
        oval(c, -20, -125, 40, 64, 0xff74ac7c);
        c.restore();
    }

    /**
     * Background parked car; its darker and lighter body tones are derived from color with shade.
     */
    void car(Canvas c, float x, float y, int color) {
        oval(c, x - 7, y - 6, 98, 9, 0x55425352);
        round(c, x, y - 28, 86, 24, 6, color);
        int dark = shade(color, 0.85f), bright = shade(color, 1.25f);
        poly(c, dark, x + 14, y - 29, x + 26, y - 45, x + 61, y - 45, x + 75, y - 29);
        poly(c, 0xff2d5364, x + 23, y - 29, x + 30, y - 42, x + 45, y - 42, x + 45, y - 29);
        poly(c, 0xff47788a, x + 49, y - 42, x + 60, y - 42, x + 70, y - 29, x + 49, y - 29);
        wheel(c, x + 17, y - 7, 10, 0);
        wheel(c, x + 69, y - 7, 10, 0);
        rect(c, x + 76, y - 23, 10, 6, 0xffffe6a7);
        line(c, x + 7, y - 23, x + 70, y - 23, bright, 2);
    }

    void lamp(Canvas c, float x, float y) {
        line(c, x, y, x, y - 129, 0xff5c747b, 4);
        line(c, x - 17, y - 129, x + 17, y - 129, 0xff5c747b, 5);
        rect(c, x - 23, y - 133, 18, 7, 0xff405c6a);
        rect(c, x + 7, y - 133, 18, 7, 0xff405c6a);
    }

    /**
     * Draws the race: shake offset, backdrop and road at the camera, finish line, depth-sorted
     * entities, turbo streaks and weather inside one save/restore, then the unshaken HUD and
     * controls, and last the impact flash. Streak rows at y 94 + 34i are skipped between 300 and
     * 455, so only rows 0..6 draw.
     */
    void track(Canvas c) {
        float cam = world.camera;
        c.save();
        // Shake offsets reach 16 px horizontally and 5 px vertically times world.shake, wobbling
        // with world time.
        if (world.shake > 0) c.translate((float) Math.sin(world.time * 109f) * world.shake * 16f, (float) Math.cos(world.time * 83f) * world.shake * 5f);
        drawBackdrop(c, cam);
        environment.drawRoad(c, cam);
        // finish line at world x = 11000
        float finish = RaceWorld.FINISH - cam;
        // The checkered strip (4 columns of 9x18 cells, 12 rows from y 265) is drawn only while
        // its screen x lies between -30 and 1010.
        if (finish > -30 && finish < 1010) {
            for (int i=0;i<4;i++) for (int j=0;j<12;j++) rect(c, finish + i*9, 265 + j*18, 9, 18, (i+j)%2==0?WHITE:INK);
            flag(c, finish, 266);
        }
        drawOrder.clear();
        // Each entity type has its own visibility window around the 960 px view; destroyed
        // obstacles and collected pickups are skipped.
        for (RaceWorld.Obstacle o : world.obstacles) if (!o.destroyed && o.x-cam > -240 && o.x-cam < 1200) drawOrder.add(o);
        for (RaceWorld.TurboPickup p : world.turboPickups) if (!p.collected && p.x-cam > -100 && p.x-cam < 1060) drawOrder.add(p);
        if (world.grandma != null && world.grandma.x-cam > -180 && world.grandma.x-cam < 1150) drawOrder.add(world.grandma);
        for (RaceWorld.Racer r : world.racers) if (r.x-cam > -180 && r.x-cam < 1150) drawOrder.add(r);
        for (RaceWorld.Particle p : world.particles) if (p.x-cam > -150 && p.x-cam < 1100) drawOrder.add(p);
        Collections.sort(drawOrder, order);
        for (Object o : drawOrder) {
            if (o instanceof RaceWorld.Obstacle) obstacle(c, (RaceWorld.Obstacle)o, cam);
            else if (o instanceof RaceWorld.Racer) racer(c, (RaceWorld.Racer)o, cam);
            else if (o instanceof RaceWorld.TurboPickup) turboPickup(c, (RaceWorld.TurboPickup)o, cam);
            else if (o instanceof RaceWorld.Grandma) grandma(c, (RaceWorld.Grandma)o, cam);
            else particle(c, (RaceWorld.Particle)o, cam);
        }
        // speed streaks while the player's turbo is on, skipping the road band
        if (world.player.turbo) for (int i=0;i<11;i++) { float x=(i*117-world.time*730)%1100; if (x<0) x+=1100; float y=94+i*34; if (y<300||y>455) line(c,x,y,28+x+i%3*15,y,0x77d4f5fa,2); }
        environment.drawWeather(c, world.time, cam);
        c.restore();
        hud(c); controls(c);
        // The flash tints the whole virtual screen, HUD included.
        if (world.impactFlash > 0) rect(c, 0,0,960,540, 0x22ffdb9d);
    }

    void flag(Canvas c, float x, float y) { line(c,x,y,x,y-89,INK,4); for (int i=0;i<4;i++) for (int j=0;j<3;j++) rect(c,x+i*10,y-87+j*10,10,10,(i+j)%2==0?WHITE:INK); }

    /**
     * Bobs 3 px with a phase offset by x, so neighbouring pickups move out of step. It is drawn 76
     * units tall, with width from the icon's aspect ratio, centred on the point lifted by z.
     */
    void turboPickup(Canvas c, RaceWorld.TurboPickup pickup, float cam) {
        float x = pickup.x - cam, y = pickup.y - pickup.z + (float) Math.sin(visualTime * 3f + pickup.x) * 3f;
        float h = 38f, w = turboPickupIcon.getWidth() * h / turboPickupIcon.getHeight();
        pickupRect.set(x-w, y-h, x+w, y+h);
        p.setColor(0xffffffff); p.setFilterBitmap(true);
        c.drawBitmap(turboPickupIcon, null, pickupRect, p);
    }

    /**
     * Perspective scale grows with lane depth: y 275 gives 0.86 and y 450 gives 1.11. The shadow
     * narrows as z rises, to 55% at z 108, and its alpha reaches 0 at z 224.
     */
    void racer(Canvas c, RaceWorld.Racer r, float cam) {
        float x = r.x - cam, sc = (r.y - 275f) / 700f + .86f, fade = Math.max(.55f, 1f - r.z / 240f);
        oval(c, x - 51*sc*fade, r.y - 4, 103*sc*fade, sc*15, alpha(INK, .28f - r.z / 800f));
        c.save(); c.translate(x, r.y - r.z); c.scale(sc, sc);
        // A tumbling racer rotates about a point 48 units above the origin rather than about the
        // ground contact.
        if (r.tumbleTime > 0) { c.translate(0, -48); c.rotate(r.tumbleAngle); c.translate(0, 48); }
        c.rotate(-r.pitch + r.contactLean); if (r.turbo) exhaust(c, r);
        float bounce = 0;
        // After landing, the sprite bounces with a sine damped by the landing timer; on the ground
        // it jiggles by up to 0.5 with the wheel angle; airborne it holds still.
        if (r.landing > 0) bounce = (float) Math.sin(r.landing * 25f) * r.landing * 6f;
        else if (!r.airborne) bounce = (float) Math.sin(r.wheel) * .5f;
        c.translate(0, bounce);
        // Its index matches onlineFrames because both use the racer's position in world.racers.
        renderSlot = online ? world.racers.indexOf(r) : -1;
        // The second lean pose is used while turbo is on.
        sprite(c, r.type, r.wheel, r.turbo); renderSlot = -1;
        c.restore();
        // marker above the player's car
        if (r == world.player) { float ty = r.y - r.z - sc*111; poly(c,TEAL,x-5,ty-4,x+5,ty-4,x,ty+2); text(c, "ТЫ", x-12, ty-10, 14, WHITE); }
    }

    /**
     * Flame length grows with speed above 175: speed 275 gives 26 + 55 = 81, plus a wobble of up
     * to 8 either way.
     */
    void exhaust(Canvas c, RaceWorld.Racer r) {
        float wobble = (float) Math.sin(world.time * 72f + r.type) * 8f;
        float flame = Math.max(0, r.speed - 175) * .26f + 55 + wobble;
        oval(c,-91,-45,54,36,0x337cdfff);
        poly(c,0x993d7aff,-50,-37,-64-flame,-26,-79,-23,-55-flame*.8f,-11,-47,-19); poly(c,0xff48d9ff,-51,-33,-66-flame*.8f,-24,-80,-21,-55-.58f*flame,-14,-51,-19); poly(c,0xffb1faff,-50,-31,-61-flame*.54f,-24,-70,-22,-49,-20); poly(c,0xffffffff,-48,-29,-78-wobble,-24,-48,-21);
    }

    /**
     * While striking she swings through a half sine that peaks at -18 degrees over 0.85 s of
     * strikeTime; otherwise she bobs and sways by 2 with walkTime. The icon is 112 tall,
     * bottom-centred on her point.
     */
    void grandma(Canvas c, RaceWorld.Grandma grandma, float cam) {
        float x = grandma.x - cam, sc = (grandma.y - 275f) / 700f + .86f, bounce = grandma.strikeTime > 0 ? 0f : (float) Math.sin(grandma.walkTime * 9f) * 2f;
        c.save(); c.translate(x, grandma.y + bounce); c.scale(sc, sc);
        float rotation = grandma.strikeTime > 0 ? (float) Math.sin(grandma.strikeTime / .85f * Math.PI) * -18f : (float) Math.sin(grandma.walkTime * 9f) * 2f;
        c.rotate(rotation);
        float h = 112f, w = grandmaIcon.getWidth() * h / grandmaIcon.getHeight();
        pickupRect.set(-w*.5f, -h, w*.5f, 0f);
        p.setColor(0xffffffff); p.setFilterBitmap(true);
        c.drawBitmap(grandmaIcon, null, pickupRect, p);
        c.restore();
    }

    /**
     * Type 3 draws a bin, 2 a ramp built from its length, width and height, 0 a cone rotated about
     * a point 14 above its base, and any other type a crate. Cones and crates get a shadow and are
     * lifted by z.
     */
    void obstacle(Canvas c, RaceWorld.Obstacle o, float cam) {
        float x = o.x - cam, y = o.y;
        if (o.type == 3) { trashBin(c,x,y); return; }
        if (o.type == 2) {
            // ramp
            float left = x - o.length * .5f, right = x + o.length * .5f;
            float height = o.height, half = o.width * .5f;
            poly(c,0x5514212c,left-4,y-half+8,right+11,y-half+8,right+15,y+half+9,left-4,y+half+9);
            poly(c,0xff705037,left,y+half,right,y+half-height,right,y+half);
            poly(c,0xffa77345,right,y-half-height,right+8,y-half-height+5,right+8,y+half+5,right,y+half);
            poly(c,0xffcda367,left,y-half,right,y-half-height,right,y+half-height,left,y+half);
            // Ten slats along the length, each raised in proportion to its position, so they
            // follow the slope of the top face.
            for (int i=0;i<=9;i++) { float p=i/9f; float sx=left+o.length*p; line(c,sx,y-half-p*height,sx,y+half-p*height,0xff9a6e43,2); }
            line(c,left,y+half,right,y+half-height,0xffebca8d,4);
            line(c,left,y-half,right,y-half-height,0xffebca8d,3);
            for (int i=1;i<4;i++){float p=i/4f;line(c,left + o.length*p,y+half - p*height+3,left+p*o.length,y+half-2,0xffd3a366,6);}
            float mid = y - height*.5f, ax = x - 20, ay = mid - 11, bx = x + 13;
            poly(c,0xffffe4a5,ax,ay,bx,mid - 23,bx,mid - 31,x + 35,mid - 22,bx,mid - 2,bx,ay,ax,mid + 1);
            return;
        }
        oval(c,x - 25,y - 3,55,13,0x66303c44);
        c.save(); c.translate(x,y - o.z);
        if (o.type == 0) { c.rotate(o.angle,0,-14); cone(c); }
        else crate(c);
        c.restore();
    }

    void trashBin(Canvas c, float x, float y) {
        oval(c,x - 43,y - 4,90,17,0x66102029);
        c.save(); c.translate(x,y);
        poly(c,INK,-37,-64,27,-64,38,-54,35,-44,-34,-44);
        poly(c,0xff326b58,-33,-64,26,-64,34,-56,-29,-56);
        oval(c,-29,-64,57,18,0xff152f30);
        poly(c,0xffe1bd76,-24,-58,-20,-76,-1,-71,2,-56);
        poly(c,0xffe96a49,-6,-57,0,-72,13,-70,16,-56);
        oval(c,9,-70,20,19,0xff80978b);
        line(c,17,-70,22,-78,INK,3);
        poly(c,0xff487f63,-34,-54,31,-54,26,-8,-27,-8);
        poly(c,0xff2c594e,31,-54,39,-61,34,-13,26,-8);
        line(c,-32,-53,30,-53,0xff96bf87,5);
        for (int i=0;i<4;i++) line(c,-21+i*13,-45,-18+i*12,-17,0xff346651,3);
        round(c,-18,-43,36,25,4,0xffe7d7a7);
        center(c,"+20",0,-25,17,INK);
        circle(c,-21,-5,7,INK); circle(c,24,-5,7,INK);
        circle(c,-21,-5,3,0xff889f9c); circle(c,24,-5,3,0xff889f9c);
        c.restore();
    }

    /**
     * Locations 3 and 4 draw their own shapes in place of the cone; every other location draws the
     * default cone.
     */
    void cone(Canvas c) {
        if (world.location == 3) { poly(c,INK,-25,3,20,3,26,8,-28,8); poly(c,0xffe5b542,-20,2,-10,-44,13,-44,22,2); poly(c,0xffffdd63,-20,2,-10,-44,1,-44,6,2); rect(c,-6,-34,13,3,INK); poly(c,INK,-8,-8,0,-27,9,-8); rect(c,-1,-20,2,6,0xffffdd63); circle(c,0,-10,1.5f,0xffffdd63); return; }
        if (world.location == 4) { oval(c,-23,-8,46,14,INK); poly(c,0xff649db0,-19,-31,19,-31,14,3,-14,3); oval(c,-19,-36,38,11,0xffbad6d9); oval(c,-14,-33,28,6,0xff3b6675); line(c,-19,-27,-26,-45,INK,3); line(c,-26,-45,19,-45,INK,3); line(c,19,-45,19,-27,INK,3); return; }
        poly(c,INK,-26,-5,18,-5,27,1,22,7,-26,7,-31,1);
        poly(c,0xff3b4b52,-26,-7,17,-7,26,-1,-19,-1);
        poly(c,0xffe67334,-18,-7,-5,-45,5,-45,19,-7);
        poly(c,0xffffa357,-18,-7,-5,-45,0,-45,1,-7);
        poly(c,WHITE,-11,-27,11,-27,14,-20,-14,-20);
        poly(c,0xffced3bd,4,-27,11,-27,14,-20,5,-20);
        line(c,-5,-43,4,-43,0xffffc87b,3);
    }

    /**
     * Locations 3, 4 and 5 share one box shape with per-location colours and label; other
     * locations draw the wooden crate.
     */
    void crate(Canvas c) {
        if (world.location == 3 || world.location == 4 || world.location == 5) { int d=world.location == 4 ? 0xffd5bd92 : world.location == 5 ? 0xffb8a280 : 0xffd6a866; poly(c,0xff927149,-27,-42,18,-42,29,-49,-16,-49); poly(c,0xffa58050,18,-42,29,-49,29,-5,18,3); rect(c,-27,-42,45,45,d); rect(c,-7,-42,9,45,0xffe9cd8b); rect(c,-24,-30,39,20,world.location == 3 ? 0xffd8754a : world.location == 4 ? 0xff538e9a : 0xff728961); center(c,world.location == 3 ? "ХРУСТ" : world.location == 4 ? "ДОМ" : "КНИГИ",-4,-16,11,WHITE); line(c,-23,-39,-15,-39,INK,2); line(c,-19,-39,-19,-33,INK,2); return; }
        poly(c,0xff775033,-27,-42,18,-42,29,-49,-16,-49);
        poly(c,0xff9d673a,18,-42,29,-49,29,-5,18,3);
        rect(c,-27,-42,45,45,0xffc69252);
        rect(c,-24,-39,39,37,0xffad783f);
        for (int i=0;i<4;i++) line(c,-24,-34+i*10,15,-34+i*10,0xff805731,2);
        line(c,-24,-38,15,-2,0xffe5b46d,6); line(c,15,-38,-24,-2,0xffe5b46d,6);
        rect(c,-27,-43,45,5,0xffe9bf7a); rect(c,-27,-2,45,5,0xffd6a564);
        for (int i=0;i<2;i++) for (int j=0;j<2;j++) circle(c,-23+i*36,-39+j*38,1.4f,0xff64452b);
    }

    /**
     * a = life/maxLife goes from 1 to 0, and every kind fades with it. Kind 7 is a shrinking
     * diamond, 5 a tumbling piece shaped by (int)size % 4, 2 a growing soft oval, 3 a flat oval, 4
     * an expanding ring, and any other kind a rotated bar.
     */
    void particle(Canvas c, RaceWorld.Particle s, float cam) {
        float a = s.life / s.maxLife, x = s.x - cam, y = s.y - s.z;
        if (s.kind == 7) {
            float h = s.size * a;
            poly(c, alpha(s.color, a), x, y - h, x + h * .6f, y, x, y + h, x - h * .6f, y);
        } else if (s.kind == 5) {
            // Pieces stay opaque for the first half of their life (fade = min(1, 2a)) and are
            // scaled so size 6 draws at 1:1, using at least size 4.
            float fade = Math.min(1f, a * 2f); float sz = Math.max(4f, s.size);
            c.save(); c.translate(x, y); c.rotate(s.angle); c.scale(sz / 6f, sz / 6f);
            int m = alpha(s.color, fade), tire = alpha(WHITE, fade), rim = alpha(INK, fade);
            switch ((int) s.size % 4) {
                case 0:
                    round(c, -3, -3, 6, 10, 2, m); rect(c, -1.4f, -7, 2.8f, 5, m); rect(c, -1.8f, -8, 3.6f, 2, rim); rect(c, -2.5f, 0, 5, 3, tire); break;
                case 1:
                    round(c, -4, -6, 8, 12, 2, m); oval(c, -4, -7, 8, 3, tire); oval(c, -4, 4, 8, 3, tire); line(c, -1, -5.5f, 1, -5.5f, rim, 1); line(c, -2, -2, 2, 1, tire, 2); break;
                case 2:
                    poly(c, tire, -6, -2, -3, -6, 2, -4, 6, -1, 4, 5, -2, 6, -5, 2); line(c, -3, -4, 1, 1, alpha(-6509907, fade), 1); line(c, 1, 1, 4, 4, alpha(-6509907, fade), 1); break;
                default:
                    poly(c, m, -6, -5, -3, -4, 0, -5, 3, -4, 6, -5, 5, 5, 2, 4, -1, 5, -4, 4, -6, 5); rect(c, -3, -2, 6, 4, tire); line(c, -5, -3, 5, -3, rim, 1); line(c, -5, 3, 5, 3, rim, 1); break;
            }
            c.restore();
        } else if (s.kind == 2) {
            oval(c, x - s.size, y - s.size * .5f, s.size * (3f - a), s.size * (2f - a), alpha(s.color, a * .4f));
        } else if (s.kind == 3) {
            oval(c, x - s.size, y - s.size * .3f, s.size * 2f, s.size * .6f, alpha(s.color, a * .75f));
        } else if (s.kind == 4) {
            // Ring radius is (1 - a) * 55, so 27.5 at half life; the stroke thins with a, and the
            // style goes back to FILL for later calls.
            p.setColor(alpha(s.color, a)); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3f * a);
            c.drawCircle(x, y, (1f - a) * 55f, p); p.setStyle(Paint.Style.FILL);
        } else {
            c.save(); c.translate(x, y); c.rotate(s.angle);
            rect(c, -s.size, -2, s.size * 2f, 5, alpha(s.color, a)); rect(c, -s.size, -2, s.size * 2f, 1, alpha(WHITE, a * .6f)); c.restore();
        }
    }

    /**
     * Six spokes spaced a sixth of a turn apart and offset by angle a; wheels over radius 15 get
     * thicker spokes.
     */
    void wheel(Canvas c, float cx, float cy, float r, float a) {
        circle(c, cx, cy, r, INK); circle(c, cx - 1, cy - 1, r - 2, -13613743); circle(c, cx, cy, r * .66f, -6178885); circle(c, cx, cy, r * .49f, -12887705);
        for (int i = 0; i < 6; i++) {
            double th = a + i * 3.1415927f / 3f;
            line(c, cx + (float) Math.cos(th) * r * .18f, cy + (float) Math.sin(th) * r * .18f,
                    cx + (float) Math.cos(th) * r * .58f, cy + (float) Math.sin(th) * r * .58f, -3154467, r > 15 ? 1.5f : 1f);
        }
        circle(c, cx, cy, 2.7f, ORANGE); line(c, cx - .5f * r, cy - .65f * r, cx - .1f * r, cy - .82f * r, -9468530, 1.5f);
    }

    /**
     * Takes the paint id from renderGarage while an online racer is rendered, otherwise from the
     * local garage. The source colour is kept for stock renders, online drawing without
     * renderGarage, or paint 0; otherwise the palette colour is shaded by factor and keeps the
     * source alpha, so a half-transparent part stays half-transparent.
     */
    int vehiclePaintShade(int vehicle, int source, float factor) {
        int paint = renderGarage != null ? renderGarage[3] : garageModel == null ? 0 : garageModel.paints[vehicle];
        // a garage paint replaces the colour but keeps the source alpha
        return stockRender || online && renderGarage == null || paint == 0 ? source :
                (shade(GarageModel.PALETTE[paint], factor) & 0xffffff) | (source & 0xff000000);
    }

    /**
     * Draws vehicle type t around the origin. Types other than 3 start with two wheels that later
     * layers partly cover, the rider is drawn between body layers so the frame overlaps it, and
     * the details after the branches are shared by all types.
     */
    void vehicle(Canvas c, int t, float wheel, boolean drawRider, float lean) {
        if (t != 3) {
            wheel(c, -29, -15, t == 2 ? 5 : 8, wheel);
            wheel(c, 41, -15, t == 2 ? 10 : 8, wheel);
        }
        if (t == 0) {
            line(c, -34, -25, 39, -25, vehiclePaintShade(t, -7558483, .80f), 5); line(c, -34, -25, -36, -8, INK, 5); line(c, 35, -25, 37, -9, INK, 5);
            if (drawRider) body(c, t, -8, -47, lean, wheel);
            poly(c, vehiclePaintShade(t, -11370877, 1.05f), -50, -61, 39, -61, 52, -55, -40, -55); poly(c, vehiclePaintShade(t, 1433060030, .72f), 39, -61, 52, -55, 34, -25, 27, -31);
            poly(c, vehiclePaintShade(t, 1150470338, .90f), -48, -55, 50, -55, 34, -25, -39, -25); line(c, -48, -55, 50, -55, INK, 5); line(c, -48, -55, -39, -25, INK, 5); line(c, -39, -25, 34, -25, INK, 5); line(c, 34, -25, 50, -55, INK, 5);
            for (int i = 0; i < 7; i++) line(c, -40 + i * 13, -54, -34 + i * 11, -27, vehiclePaintShade(t, -5646898, 1.24f), 2);
            line(c, -44, -40, 42, -40, vehiclePaintShade(t, -4728110, 1.16f), 2); line(c, -48, -57, 50, -57, vehiclePaintShade(t, -1970464, 1.30f), 2); line(c, -50, -61, -64, -66, INK, 5);
            round(c, -69, -70, 22, 7, 3, -1085370); round(c, 5, -48, 20, 16, 2, -1741755); text(c, "07", 8, -36, 12, WHITE); wheel(c, -35, -9, 10, wheel); wheel(c, 37, -9, 10, wheel);
        } else if (t == 1) {
            poly(c, vehiclePaintShade(t, -6527688, .62f), -42, -81, -22, -79, -20, -34, -34, -32); line(c, -42, -80, -34, -31, INK, 7); line(c, -41, -80, -34, -33, vehiclePaintShade(t, -2380951, 1.13f), 4);
            for (int i = 0; i < 3; i++) line(c, -38, -71 + i * 11, -21, -70 + i * 11, vehiclePaintShade(t, -2710943, 1.05f), 4);
            poly(c, vehiclePaintShade(t, -2645659, 1.00f), -34, -37, 25, -37, 32, -31, -29, -30); line(c, -27, -29, -22, -10, vehiclePaintShade(t, -5605048, .70f), 6); line(c, 22, -29, 32, -10, vehiclePaintShade(t, -5605048, .70f), 6);
            if (drawRider) body(c, t, 0, -43, lean, wheel); line(c, -27, -55, 29, -55, INK, 7); line(c, -27, -57, 29, -57, vehiclePaintShade(t, -2312323, 1.18f), 4);
            Path tail = new Path(); tail.moveTo(-50, -17); tail.quadTo(0, 3, 50, -15); p.setColor(vehiclePaintShade(t, -4354476, .78f)); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(6); c.drawPath(tail, p); p.setStyle(Paint.Style.FILL); wheel(c, -31, -7, 8, wheel); wheel(c, 33, -7, 8, wheel);
        } else if (t == 2) {
            line(c, -32, -30, -31, -3, INK, 5); line(c, -31, -3, -20, -3, INK, 5); if (drawRider) body(c, t, -23, -48, lean, wheel);
            poly(c, vehiclePaintShade(t, -156316, 1.28f), -48, -57, 47, -57, 58, -48, -35, -48); poly(c, vehiclePaintShade(t, -8831438, .50f), -42, -54, 44, -54, 47, -49, -37, -49); poly(c, vehiclePaintShade(t, -1480119, .95f), -48, -50, 58, -50, 34, -24, -28, -24);
            poly(c, vehiclePaintShade(t, -4501959, .65f), 58, -50, 47, -56, 27, -30, 34, -24); line(c, -42, -46, 48, -46, vehiclePaintShade(t, -17289, 1.40f), 2); line(c, -48, -55, -66, -61, INK, 6); round(c, -72, -64, 20, 6, 2, -1134513);
            text(c, "03", 1, -29, 17, -9046); wheel(c, 36, -11, 12, wheel);
        } else {
            line(c, -23, -74, -23, -33, INK, 7); poly(c, vehiclePaintShade(t, -12820349, .72f), -25, -71, -12, -70, -11, -34, -23, -34);
            line(c, -21, -33, 23, -33, INK, 7); line(c, -21, -29, 33, -12, vehiclePaintShade(t, -11420190, 1.10f), 5); line(c, -19, -29, -21, -11, vehiclePaintShade(t, -11420190, 1.10f), 5);
            if (drawRider) body(c, t, -7, -43, lean, wheel);
            wheel(c, -22, -24, 24, wheel); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(-3680044); c.drawCircle(-22, -24, 18, p); p.setStyle(Paint.Style.FILL);
            line(c, 22, -28, 36, -11, vehiclePaintShade(t, -9448465, 1.10f), 4); line(c, 24, -11, 42, -11, INK, 4); wheel(c, 39, -7, 7, wheel); round(c, -28, -30, 12, 12, 3, vehiclePaintShade(t, colors[t], .80f));
        }
        round(c, -48, -40, 13, 24, 4, -13472848); rect(c, -46, -38, 9, 4, -8070672); line(c, -44, -40, -44, -45, -3089713, 3); round(c, -60, -29, 15, 9, 3, INK); rect(c, -60, -27, 5, 5, -7101011);
    }

    int riderClothingColor(int t, boolean cap) {
        // Default colours: a cap uses orange on vehicle 2 and the vehicle colour otherwise;
        // clothing always uses the vehicle colour.
        return riderClothingColor(t, cap, cap ? t == 2 ? ORANGE : colors[t] : colors[t]);
    }

    int riderClothingColor(int t, boolean cap, int fallback) {
        if (stockRender || online && renderGarage == null) return fallback;
        // Hat or vest id comes from renderGarage entry 5 or 6, or from the local garage; id 0
        // means the fallback.
        int id = renderGarage != null ? renderGarage[cap ? 5 : 6] :
                cap ? garageModel.hats[t] : garageModel.vests[t];
        return id == 0 ? fallback : GarageModel.PALETTE[id];
    }

    /**
     * Draws torso, arms, legs and head at (tx,ty), tilted 7 degrees per unit of lean about
     * (-6,-7); clothing colours come from riderClothingColor.
     */
    void body(Canvas c, int t, float tx, float ty, float lean, float st) {
        c.save(); c.translate(tx, ty); c.rotate(lean * 7f, -6, -7);
        poly(c, INK, -17, -29, 6, -32, 16, -6, 8, 3, -16, 1); poly(c, riderClothingColor(t, false), -14, -26, 4, -29, 12, -7, 5, -1, -13, -2);
        poly(c, shade(riderClothingColor(t, false), .66f), -14, -16, -6, -15, -3, 0, -14, 0);
        line(c, -9, -24, 2, -26, shade(riderClothingColor(t, false), 1.35f), 3); line(c, 5, -20, 20, -9, INK, 10); line(c, 5, -20, 20, -9, -2907533, 7); line(c, 20, -9, 32, -17, INK, 9); line(c, 20, -9, 32, -17, -1065593, 6);
        circle(c, 33, -17, 5, INK); line(c, -3, 1, 21, 3, INK, 11); line(c, 21, 3, 30, 15, INK, 10); line(c, -2, 1, 18, 3, -11902602, 6);
        round(c, 26, 12, 20, 7, 3, -14272699); line(c, 28, 19, 43, 19, -4075313, 2); circle(c, 0, -43, 16, INK); circle(c, 1, -43, 12, -2646675); oval(c, -3, -52, 17, 23, -998764); poly(c, -1066112, 9, -46, 18, -42, 10, -38);
        // Rider style priority: 0 for stock renders, then the online racer's garage entry 4, then
        // 0 for other online drawing, then a preview override, then the saved choice for this
        // vehicle.
        int r = stockRender ? 0 : renderGarage != null ? renderGarage[4] : online ? 0 :
                riderPreview >= 0 ? riderPreview : garageModel.riders[t];
        if (r == 0) {
            round(c, 0, -51, 17, 8, 3, INK); round(c, 3, -50, 11, 4, 2, -8402213);
            line(c, 4, -50, 8, -50, -1180929, 1); line(c, 6, -34, 12, -35, INK, 2); oval(c, -18, -65, 34, 22, INK);
            oval(c, -15, -62, 29, 17, riderClothingColor(t, true));
            poly(c, 0x66ffffff, -9, -59, -2, -61, 2, -48, -4, -48); round(c, -17, -49, 36, 4, 2, INK);
        } else if (r == 1) {
            oval(c, -19, -66, 40, 35, INK); oval(c, -16, -63, 34, 29, -12231063);
            oval(c, -14, -61, 30, 20, riderClothingColor(t, true));
            poly(c, 0x66ffffff, -9, -59, -2, -61, 2, -47, -4, -47); round(c, -1, -53, 19, 14, 4, INK); round(c, 2, -51, 15, 9, 3, -7415580);
            line(c, -15, -49, 14, -37, INK, 4); line(c, -13, -47, 12, -38, -5715767, 2);
        } else {
            oval(c, -17, -67, 34, 16, INK);
            // Style 2 passes its own default colour for the headwear in place of the cap default.
            oval(c, -14, -65, 28, 12, riderClothingColor(t, true, -4619432));
            poly(c, 0x55ffffff, -9, -65, -2, -66, 2, -59, -4, -59); round(c, -3, -52, 26, 11, 5, INK);
            round(c, -1, -50, 11, 7, 3, -15721692); round(c, 12, -50, 9, 7, 3, -15721692);
            line(c, -15, -49, -3, -49, INK, 3); line(c, 9, -49, 13, -49, -9469305, 2); line(c, 6, -34, 12, -35, INK, 2);
        }
        line(c, -12, -47, -7, -33, INK, 2); c.restore();
    }
}
