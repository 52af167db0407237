/*
 * Simulates a lane-based race along x toward FINISH, with lateral position y kept between
 * ROAD_BACK and ROAD_FRONT and height z for jumps and ramps. The constructor lays out racers, a
 * location-dependent obstacle course, turbo pickups over ramps and a grandma at the finish line.
 * Each step() runs in a fixed order: decay timers, move the grandma, move kicked cones, then move
 * each racer and test it against obstacles. After that it resolves racer-to-racer contacts, the
 * grandma hit, finish crossings, places, particles, the camera and the end condition.
 * prepareContacts must run first in a step because it snapshots every racer's previous position,
 * which the swept tests later in the step rely on.
 */
package com.sybevio.app;

import java.util.ArrayList;
import java.util.Random;

public final class RaceWorld {
    /**
     * Downward acceleration in units per second squared, shared by racers in the air, kicked cones
     * and falling particles.
     */
    public static final float GRAVITY = 440f;
    public static final float FINISH = 11000f;
    public static final float RUNOUT_END = FINISH + 650f;
    /**
     * Every lateral clamp of racers, cones and the grandma uses this band, 275 to 449.
     */
    public static final float ROAD_BACK = 275f;
    public static final float ROAD_FRONT = 449f;
    /**
     * Used both for the ramp contact footprint and for the ramp pitch angle in updateHeight.
     */
    public static final float WHEELBASE = 68f;

    /**
     * Mutable per-rider state; step() updates x, y and z, and prepareContacts copies them into the
     * previous* fields at the start of each step.
     */
    public static class Racer {
        public int type;
        public float x, y, z;
        /**
         * Positions at the start of the current step, used for swept pickup, obstacle, grandma,
         * contact and finish tests.
         */
        public float previousX, previousY, previousZ;
        public float vy, vz;
        public float speed;
        public float energy = 100f;
        public float wheel;
        public float pitch;
        public float pitchVelocity;
        public float hitCooldown;
        public float jumpCooldown;
        public float slow;
        public float landing;
        public float emit;
        /**
         * Stays negative until the racer crosses FINISH; then holds the interpolated race time of
         * the crossing.
         */
        public float finishTime = -1f;
        /**
         * Zero until step() ranks this racer after its crossing.
         */
        public int finishPlace;
        public int turboPickups;
        public float contactTimer;
        public float contactLean;
        public float tumbleTime;
        /**
         * Tumble fields drive the scripted knock-back in step() while tumbleTime counts down from
         * 1.1 s.
         */
        public float tumbleStartY;
        public float tumbleTargetX;
        public float tumbleTargetY;
        public float tumbleAngle;
        public float tumbleStartX;

        public boolean turbo;
        public boolean airborne;
        /**
         * True only for flights launched off a ramp; collectTurbo ignores plain jumps, which clear
         * this flag.
         */
        public boolean rampFlight;
        /**
         * Ramp the racer is riding; non-null suppresses jumping and skips the ramp search in
         * updateHeight.
         */
        public Obstacle ramp;

        public Racer(int type, float x, float y) {
            this.type = type; this.x = x; this.y = y;
        }
    }

    /**
     * Width, length and height default to ramp-like sizes; generated ramps and the finish bin
     * overwrite them.
     */
    public static class Obstacle {
        public int type; // 0 cone, 1 box, 2 ramp, 3 trash bin
        public float x, y, z, vx, vy, vz, angle, spin;
        public float width = 82f, length = 170f, height = 61f;
        public boolean destroyed;
        /**
         * Set when a kicked cone settles on the ground; it lowers the cone's hit height from 38 to
         * 14.
         */
        public boolean resting;
        /**
         * After a kick this blocks further hits on the same cone for 0.8 s.
         */
        public float cooldown;

        public Obstacle(float x, float y, int type) {
            this.x = x; this.y = y; this.type = type;
        }
    }

    public static class TurboPickup {
        public final float x, y, z;
        public boolean collected;
        /**
         * Index into racers of whoever collected it, or -1 while still available.
         */
        public int collector = -1;

        public TurboPickup(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static class Grandma {
        public final float x;
        public float y;
        public float direction;
        public float strikeTime;
        public float walkTime;
        public boolean hit;

        public Grandma(float x, float y) {
            this.x = x;
            this.y = y;
            // Starts walking toward the farther side of the road: from y 300 it moves toward
            // ROAD_FRONT, from y 424 toward ROAD_BACK.
            this.direction = y < 362f ? 1f : -1f;
        }
    }

    /**
     * kind selects size in emit and motion in updateParticles: kinds 0 and 5 fall and bounce, kind
     * 2 slows down.
     */
    public static class Particle {
        public float x, y, z, vx, vy, vz, life, maxLife, size, angle, spin;
        public int kind;
        public int color;
    }

    public final ArrayList<Racer> racers = new ArrayList<>();
    public final ArrayList<Obstacle> obstacles = new ArrayList<>();
    public final ArrayList<Particle> particles = new ArrayList<>();
    public final ArrayList<TurboPickup> turboPickups = new ArrayList<>();
    public Racer player;
    public float time;
    /**
     * Seconds before racing starts; while positive, step() only counts it down.
     */
    public float countdown = 3f;
    /**
     * Eased toward player.x minus a look-ahead distance in step(), and frozen while the player
     * tumbles.
     */
    public float camera = -260f;
    public float shake;
    public float impactFlash;
    public float noticeTime;
    public String notice = "";
    /**
     * Set to the player's finishTime at the crossing, so the race clock stops there.
     */
    public float raceTime = -1f;
    public boolean finished;
    /** Set once the player crosses the finish line. */
    public boolean postFinish;
    public int finishPlace = 1;
    public int boxesBroken;
    public int conesKicked;
    public int rampJumps;
    public int landings;
    public int playerBoxesBroken;
    public int playerConesKicked;
    public int playerCollisions;
    public int racerCollisions;
    public int accuracyBonus;
    /**
     * Race time of the bin hit, or -1 while the bin has not been hit; step() ends the race 1.2 s
     * after it.
     */
    private float binHitTime = -1f;
    public Obstacle finishBin;
    public Grandma grandma;
    /**
     * Lane 0 to 2 of the finish bin, chosen when the player crosses FINISH.
     */
    public int finishLane = -1;
    public final int location;
    public final int weather;
    /**
     * Seeded from the location alone, so the obstacle layout is the same for every race at that
     * location; particles also draw from it.
     */
    final Random rng;
    /**
     * Separate generator from the race seed, so the finish lane does not depend on how many
     * particle draws rng has already made.
     */
    private final Random finishRandom;
    private final int previousFinishLane;
    /**
     * Snapshot of racers matching contactCooldown indices; only cells with i < j are used.
     */
    private Racer[] contactRoster = new Racer[0];
    private float[][] contactCooldown = new float[0][0];
    /**
     * A trial race contains the player only.
     */
    public boolean trial;
    private int level;
    private int garageWheels;
    private int garageTurbo;

    public RaceWorld(int playerType, int level, boolean trial) {
        // Uses a fresh random seed, no lane to avoid, and location and weather 0.
        this(playerType, level, trial, new Random().nextLong());
    }

    public RaceWorld(int playerType, int level, boolean trial, long seed) {
        this(playerType, level, trial, seed, -1);
    }

    public RaceWorld(int playerType, int level, boolean trial, long seed, int previousFinishLane) {
        this(playerType, level, trial, seed, previousFinishLane, 0, 0);
    }

    public RaceWorld(int playerType, int level, boolean trial, long seed, int previousFinishLane,
              int location, int weather) {
        // Location is clamped to 0..5 and weather to 0..2; every later per-location and
        // per-weather choice relies on these ranges.
        this.location = Math.max(0, Math.min(5, location));
        this.weather = Math.max(0, Math.min(2, weather));
        rng = new Random(this.location * 1009 + 217);
        finishRandom = new Random(seed);
        this.previousFinishLane = previousFinishLane;
        this.trial = trial;
        this.level = level;
        // Player starts in lane 365; the three rivals take the next types in rotation, at lanes
        // 275, 315 and 435.
        player = new Racer(playerType, 0, 365);
        racers.add(player);
        if (!trial)
            for (int i = 1; i < 4; i++)
                racers.add(new Racer((playerType + i) % 4, 0, i == 3 ? 435 : (i == 2 ? 315 : 275)));
        // Fixed opening obstacles: a box, a cone and a ramp.
        obstacles.add(new Obstacle(580, 365, 1));
        obstacles.add(new Obstacle(990, 365, 0));
        obstacles.add(new Obstacle(1400, 365, 2));

        // Per-location course density. For example, location 0 places 48 obstacles 180 apart
        // starting at 1950, so the last one sits near 10410 plus jitter, before FINISH.
        int count = this.location == 1 ? 55 : this.location == 2 ? 61 : this.location == 3 ? 52
                : this.location == 4 ? 50 : this.location == 5 ? 58 : 48;
        int spacing = this.location == 1 ? 158 : this.location == 2 ? 142
                : this.location == 3 ? 165 : this.location == 4 ? 173 : this.location == 5 ? 150 : 180;
        for (int i = 0; i < count; i++) {
            // Type pattern by index; at location 0, indices divisible by 6 are ramps, other
            // multiples of 3 are boxes and the rest are cones. Bins (type 3) are never generated
            // here.
            int type = this.location == 1 ? (i % 5 == 0 ? 2 : i % 2 == 0 ? 1 : 0)
                    : this.location == 2 ? (i % 7 == 0 ? 2 : i % 4 == 0 ? 0 : 1)
                    : this.location == 3 ? (i % 6 == 0 ? 2 : i % 2 == 0 ? 1 : 0)
                    : this.location == 4 ? (i % 5 == 0 ? 2 : i % 4 == 0 ? 1 : 0)
                    : this.location == 5 ? (i % 6 == 0 ? 2 : i % 5 == 0 ? 0 : 1)
                    : (i % 6 == 0 ? 2 : i % 3 == 0 ? 1 : 0);
            // Each obstacle gets up to 84 units of x jitter and a lane from 285 to 437, inside the
            // road band.
            Obstacle o = new Obstacle(1950 + i * spacing + rng.nextInt(85), 285 + rng.nextInt(153), type);
            if (o.type == 2) {
                // Ramp lengths cycle through 145, 165 and 185, and heights through 48, 55, 62 and
                // 69.
                o.length = 145 + i % 3 * 20;
                o.height = 48 + i % 4 * 7;
            }
            obstacles.add(o);
        }
        createTurboPickups(seed);
        // The grandma starts in lane 300, 362 or 424, picked by a generator derived from the seed.
        grandma = new Grandma(FINISH, 300 + new Random(seed ^ 0x6a09e667L).nextInt(3) * 62);
    }

    /**
     * Garage levels only affect the player: wheels raise lateral speed and traction, and turbo
     * lowers energy drain. Call this before racing so it applies from the start.
     */
    public void configureGarage(int wheels, int turbo) {
        garageWheels = GarageModel.clamp(wheels);
        garageTurbo = GarageModel.clamp(turbo);
    }

    /**
     * Puts 2 to 4 pickups, capped by the number of eligible ramps, over ramps spread evenly
     * through the list. For example, 8 ramps and count 3 give indices 0, 3 and 7. Each pickup
     * floats 90 units past the ramp's far end, 70 above its height. With no ramps the count is 0,
     * and with a count of 1 the first ramp is used.
     */
    private void createTurboPickups(long seed) {
        ArrayList<Obstacle> ramps = new ArrayList<>();
        for (Obstacle obstacle : obstacles) {
            // Ramps close to the finish get no pickup.
            if (obstacle.type == 2 && obstacle.x < FINISH - 400f) ramps.add(obstacle);
        }
        Random random = new Random(seed ^ 0x4e324fL);
        int count = Math.min(ramps.size(), 2 + random.nextInt(3));
        for (int i = 0; i < count; i++) {
            Obstacle ramp = ramps.get(i * (ramps.size() - 1) / Math.max(1, count - 1));
            turboPickups.add(new TurboPickup(ramp.x + ramp.length * .5f + 90f, ramp.y,
                    ramp.height + 70f));
        }
    }

    /**
     * Only racers in a ramp flight and not yet finished can collect. The test is swept along x
     * between previousX and x. It interpolates y and z at the pickup's x, with z raised by 40, and
     * requires them within 30 and 32 of the pickup. More than one pickup can be taken in a single
     * step.
     */
    private void collectTurbo(Racer racer) {
        if (!racer.airborne || !racer.rampFlight || racer.finishTime >= 0f) return;
        for (TurboPickup pickup : turboPickups) {
            if (pickup.collected || racer.previousX > pickup.x + 26f
                    || racer.x < pickup.x - 26f) continue;
            float fraction = clamp((pickup.x - racer.previousX) /
                    Math.max(.001f, racer.x - racer.previousX), 0f, 1f);
            float y = racer.previousY + (racer.y - racer.previousY) * fraction;
            float z = racer.previousZ + (racer.z - racer.previousZ) * fraction + 40f;
            if (Math.abs(y - pickup.y) > 30f || Math.abs(z - pickup.z) > 32f) continue;
            pickup.collected = true;
            pickup.collector = racers.indexOf(racer);
            racer.energy = 100f;
            racer.turboPickups++;
            burst(pickup.x, pickup.y, pickup.z, 12, 7, 0xff40d3c4);
            if (racer == player) say("ТУРБО ВОССТАНОВЛЕНО!");
        }
    }

    /**
     * Advances the race by dt seconds. steer scales the player's target lateral velocity (130 per
     * unit plus 8 per garage wheel level); turbo and jump are the player's inputs for this step.
     */
    public void step(float dt, float steer, boolean turbo, boolean jump) {
        if (finished) return;
        if (countdown > 0) {
            countdown = Math.max(0, countdown - dt);
            return;
        }
        time += dt;
        shake = Math.max(0, shake - dt);
        impactFlash = Math.max(0, impactFlash - dt);
        noticeTime = Math.max(0, noticeTime - dt);
        // Must run before anything moves, because it records the previous positions used by later
        // swept tests.
        prepareContacts(dt);
        // Re-arms the grandma once the player has recovered from the tumble and is back more than
        // 100 before FINISH; the 480 knock-back normally puts the player there.
        if (grandma != null && grandma.hit && player.tumbleTime == 0f && player.x < FINISH - 100f)
            grandma.hit = false;
        // The grandma walks at 52 units/s only once the player is within 700 of her, or after the
        // finish. She pauses while strikeTime runs and reverses at the road edges.
        if (grandma != null && (postFinish || player.x > grandma.x - 700f)) {
            grandma.strikeTime = Math.max(0f, grandma.strikeTime - dt);
            grandma.walkTime += dt;
            if (grandma.strikeTime == 0f) {
                grandma.y += grandma.direction * 52f * dt;
                if (grandma.y < ROAD_BACK || grandma.y > ROAD_FRONT) {
                    grandma.y = clamp(grandma.y, ROAD_BACK, ROAD_FRONT);
                    grandma.direction = -grandma.direction;
                }
            }
        }
        for (Obstacle o : obstacles) updateObject(o, dt);
        for (Racer r : racers) {
            float previousX = r.x;
            // A tumble is scripted over 1.1 s: x follows a smoothstep from start to target, the
            // rider spins two full turns and rises on a sine arc. At t = 0.5, x is halfway, the
            // angle is 360 and z is 55.
            boolean tumbling = r.tumbleTime > 0f;
            if (tumbling) {
                r.tumbleTime = Math.max(0f, r.tumbleTime - dt);
                float t = 1f - r.tumbleTime / 1.1f;
                r.x = r.tumbleStartX + (r.tumbleTargetX - r.tumbleStartX) * t * t * (3f - 2f * t);
                r.y = r.tumbleStartY;
                r.vy = 0f;
                r.tumbleAngle = 720f * t;
                r.z = (float) Math.sin(t * Math.PI) * 55f;
                r.airborne = r.tumbleTime > 0f;
                if (r.tumbleTime == 0f) { r.tumbleAngle = 0f; r.z = 0f; r.airborne = false; }
            }
            r.hitCooldown = Math.max(0, r.hitCooldown - dt);
            r.jumpCooldown = Math.max(0, r.jumpCooldown - dt);
            r.slow = Math.max(0, r.slow - dt);
            r.landing = Math.max(0, r.landing - dt);
            float targetLane;
            boolean turboNow;
            if (r == player) {
                targetLane = steer;
                turboNow = turbo;
            } else {
                // Rivals aim at a lane set by type (292, 336, 380 or 424). The first cone or box
                // in list order within 215 ahead and 40 sideways moves the aim 69 units toward the
                // road middle.
                float lane = 292 + r.type * 44f;
                for (Obstacle o : obstacles) if (!o.destroyed && o.type != 2 && o.type != 3 &&
                        o.x > r.x && o.x - r.x < 215f && Math.abs(o.y - r.y) < 40f) {
                    lane = o.y < 360f ? o.y + 69f : o.y - 69f; break;
                }
                // Normalised to -1..1 so rivals steer on the same scale as the player's steer
                // input.
                targetLane = clamp((lane - r.y) / 44f, -1, 1);
                // Rivals use turbo only while this sine exceeds 0.91, a short window whose phase
                // depends on type.
                turboNow = Math.sin(time * .36 + r.type * 2) > .91;
            }
            // Steering response drops to 42% in the air, and is further scaled by 0.8 for weather
            // 1 and 0.6 for weather 2.
            float terrain = r.airborne ? .42f : 1f;
            terrain *= weather == 1 ? .8f : weather == 2 ? .6f : 1f;
            if (!tumbling) {
                int wheelStep = r == player ? garageWheels * 8 : 0;
                int wheelBase = 130;
                float traction = 7f + (r == player ? garageWheels * .4f : 0f);
                // First-order approach of vy toward the target lateral velocity; the blend factor
                // is capped at 1 so large dt cannot overshoot.
                r.vy += (targetLane * (wheelBase + wheelStep) - r.vy) * Math.min(1f, traction * dt * terrain);
                r.y = clamp(r.y + r.vy * dt, ROAD_BACK, ROAD_FRONT);
            }

            // Turbo needs more than 1 energy and no tumble.
            r.turbo = !tumbling && turboNow && r.energy > 1;
            // Turbo drains 26 per second, with the player's drain reduced 6% per garage turbo
            // level; otherwise energy refills at 15 per second. A full bar lasts about 3.8 s at
            // the base drain.
            r.energy = clamp(r.energy + (r.turbo ? -26f * (r == player ? 1f - garageTurbo * .06f : 1f) : 15f) * dt, 0, 100);
            // Base cruise speed is 174, adjusted by type (+12, 0, -5, +5), plus 5 per level for
            // the player. Turbo adds 116 and slowdown scales the total by 0.65. Speed eases toward
            // this target at rate 2.5, or 3.8 for type 3.
            float typeBase = 174 + (r.type == 0 ? 12 : r.type == 2 ? -5 : r.type == 3 ? 5 : 0);
            typeBase += r == player ? level * 5 : 0;
            float target = typeBase + (r.turbo ? 116f : 0);
            if (r.slow > 0) target *= .65f;
            r.speed += (target - r.speed) * Math.min(1f, (r.type == 3 ? 3.8f : 2.5f) * dt);
            // During a tumble x is driven by the script above, not by speed.
            if (!tumbling) r.x += r.speed * dt;
            r.wheel += (r.x - previousX) * .1f;

            // Only the player jumps, and only when grounded, off any ramp and with the cooldown
            // expired. vz 180 gives about 0.82 s of air time and an apex near 37 units.
            if (r == player && jump && !tumbling && !r.airborne && r.jumpCooldown == 0 && r.ramp == null) {
                r.airborne = true; r.rampFlight = false; r.vz = 180; r.jumpCooldown = 1.2f;
                r.pitchVelocity = 28;
            }
            if (!tumbling) updateHeight(r, dt);

            // Ramps, destroyed obstacles and cones on cooldown are skipped. Non-bin obstacles are
            // ignored during hitCooldown, and the bin counts only for the player after the finish.
            // The overlap is swept in x from previousX and uses a rider height of 65.
            for (Obstacle o : obstacles)
                if (!tumbling && !o.destroyed && o.type != 2 && o.cooldown <= 0 && !(o.type != 3 && r.hitCooldown > 0) &&
                        !(o.type == 3 && !(r == player && postFinish))) {
                    float dw = o.type == 3 ? 28 : 22, dh = o.type == 3 ? 32 : 25;
                    // Obstacle hit height: the bin uses its own height (62), a box 43, and a cone
                    // 38 standing or 14 lying down.
                    float rw = o.type == 3 ? o.height : o.type == 1 ? 43 : (o.resting ? 14 : 38);
                    if (previousX - 32 > o.x + dw || r.x + 32 < o.x - dw || Math.abs(r.y - o.y) > dh) continue;
                    if (r.z > o.z + rw || r.z + 65 < o.z) continue;
                    collide(r, o);
                }
            // Exhaust puffs come every 0.026 s under turbo; grounded racers faster than 80 also
            // kick up dust every 0.075 s, tinted by weather.
            r.emit -= dt;
            if (r.emit <= 0) {
                r.emit = r.turbo ? .026f : .075f;
                if (r.turbo) emit(r.x - 60, r.y, 26 + r.z, -90 - rng.nextInt(75), rng.nextInt(16) - 8,
                        rng.nextInt(18) + 8, .2f, 3, 0xff69ddff);
                if (!r.airborne && r.speed > 80)
                    emit(r.x - 30, r.y + 3, 3, -30 - rng.nextInt(25), rng.nextInt(16) - 8,
                            20f, .43f, 2, weather == 2 ? 0xffedf6ff : weather == 1 ? 0xff94c9e7
                                    : 0xffc9bd9b);
            }
        }
        // Runs after every racer has moved, so each pair is swept over the whole step.
        resolveRacerContacts(dt);
        reactGrandma();
        boolean playerFinishedNow = false;
        // A tumbling racer cannot finish. The crossing time is interpolated from previousX and
        // speed. For example, previousX 10998 at speed 200 gives 0.01 s into the step, clamped to
        // at most dt.
        for (Racer r : racers) if (r.finishTime < 0 && r.tumbleTime == 0f && r.x >= FINISH) {
            // Interpolate the crossing moment within this step.
            r.finishTime = time - dt + clamp((FINISH - r.previousX) /
                    Math.max(1f, r.speed), 0f, dt);
            // The player's race clock stops at the crossing.
            if (r == player) {
                raceTime = r.finishTime;
                postFinish = true;
                // With a valid previous lane, draws from the other two lanes by skipping it. For a
                // previous lane of 1, a draw of 0 stays 0 and a draw of 1 becomes 2, so the bin
                // never repeats the last lane.
                if (previousFinishLane >= 0 && previousFinishLane < 3) {
                    finishLane = finishRandom.nextInt(2);
                    if (finishLane >= previousFinishLane) finishLane++;
                } else {
                    finishLane = finishRandom.nextInt(3);
                }
                // The bin lane maps to y 300, 362 or 424, the same three lanes the grandma can
                // start in.
                finishBin = new Obstacle(11350f, ROAD_BACK + 25 + finishLane * 62, 3);
                finishBin.width = 64; finishBin.height = 62;
                obstacles.add(finishBin);
                say("ФИНИШ! ПОПАДИ В БАК: +20");
                playerFinishedNow = true;
            }
        }
        // Pickups are checked after movement so the swept test covers the whole step.
        for (Racer r : racers) collectTurbo(r);
        // Each finished racer is ranked once, counting finished racers with an earlier time, with
        // ties broken by list order. Later finishers always have later times, so earlier ranks
        // stay correct.
        for (Racer r : racers) if (r.finishTime >= 0 && r.finishPlace == 0) {
            int place = 1;
            for (Racer other : racers) {
                if (other == r || other.finishTime < 0) continue;
                if (other.finishTime < r.finishTime || other.finishTime == r.finishTime &&
                        racers.indexOf(other) < racers.indexOf(r)) place++;
            }
            r.finishPlace = place;
        }
        // finishPlace is fixed at the player's crossing and is not changed by later finishers.
        if (playerFinishedNow) finishPlace = player.finishPlace;
        updateParticles(dt);
        // Near the finish the camera pulls ahead so the grandma comes into view.
        float grandmaFocus = grandma == null || grandma.hit ? 0f :
                clamp((player.x - (grandma.x - 700f)) / 500f, 0f, 1f) * 360f;
        // Speed above 175 adds 0.23 units of look-ahead per unit; the camera eases toward its
        // target at rate 7 per second.
        float lookAhead = 260f + grandmaFocus + Math.max(0, player.speed - 175f) * .23f;
        if (player.tumbleTime == 0f) camera += (player.x - lookAhead - camera) * Math.min(1f, 7f * dt);
        // The race ends 1.2 s after the bin is hit, or once the player has passed the bin.
        if (postFinish && (binHitTime >= 0
                ? time - binHitTime >= 1.2f : player.x >= finishBin.x + 200f)) finished = true;
    }

    /**
     * Rebuilds the roster, and resets all pair cooldowns, whenever the racers list changes size or
     * order. It then snapshots positions and decays the contact timers and lean.
     */
    private void prepareContacts(float dt) {
        boolean roster = contactRoster.length != racers.size();
        for (int i = 0; !roster && i < contactRoster.length; i++)
            roster = contactRoster[i] != racers.get(i);
        if (roster) {
            contactRoster = racers.toArray(new Racer[0]);
            contactCooldown = new float[contactRoster.length][contactRoster.length];
        }
        for (int i = 0; i < contactRoster.length; i++) {
            Racer r = contactRoster[i];
            r.previousX = r.x; r.previousY = r.y; r.previousZ = r.z;
            r.contactTimer = Math.max(0f, r.contactTimer - dt);
            r.contactLean *= Math.max(0f, 1f - 9f * dt);
            for (int j = i + 1; j < contactRoster.length; j++)
                contactCooldown[i][j] = Math.max(0f, contactCooldown[i][j] - dt);
        }
    }

    /**
     * Only applies before the player finishes, outside a tumble and no higher than 65. It uses a
     * swept x window of ±48 and a lane window of ±35. Because this runs before the finish check, a
     * hit at the line prevents the crossing, and the tumble throws the player back 480 and cuts
     * speed to 55%.
     */
    private void reactGrandma() {
        if (grandma == null || grandma.hit || player.finishTime >= 0 || player.tumbleTime > 0 || player.z > 65) return;
        if (player.previousX > grandma.x + 48f || player.x < grandma.x - 48f ||
                Math.abs(player.y - grandma.y) > 35f) return;
        grandma.hit = true;
        grandma.strikeTime = 0.85f;
        player.tumbleTime = 1.1f;
        player.tumbleStartY = player.y;
        player.tumbleStartX = player.x;
        player.tumbleTargetX = player.x - 480f;
        player.tumbleTargetY = player.y;
        player.vy = 0f; player.vz = 0f; player.ramp = null; player.rampFlight = false; player.airborne = true;
        player.speed *= .55f;
        burst(player.x, player.y, 18f, 12, 2, 0xffe3c49a);
        burst(player.x, player.y, 70f, 8, 7, 0xffffb343);
        say("БАБУЛЯ ДАЛА СДАЧИ!");
    }

    /**
     * Fraction of the step at which delta + velocity·t first lies within ±limit. For example,
     * delta 100, velocity -80 and limit 62 give 0.475. With no relative motion it returns -∞ if
     * already inside and +∞ if never inside.
     */
    private static float entry(float delta, float velocity, float limit) {
        if (Math.abs(velocity) < 0.00001f)
            return Math.abs(delta) <= limit ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
        return Math.min((-limit - delta) / velocity, (limit - delta) / velocity);
    }

    /**
     * Counterpart of entry: the fraction at which the interval is left, 2.025 in the same example,
     * and +∞ or -∞ when there is no motion.
     */
    private static float exit(float delta, float velocity, float limit) {
        if (Math.abs(velocity) < 0.00001f)
            return Math.abs(delta) <= limit ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
        return Math.max((-limit - delta) / velocity, (limit - delta) / velocity);
    }

    /**
     * Swept box test of each pair's relative motion over the step, with half-extents 62 in x, 32
     * in y and 65 in z. Pairs where either racer is tumbling are skipped.
     */
    private void resolveRacerContacts(float dt) {
        for (int i = 0; i < contactRoster.length; i++) for (int j = i + 1; j < contactRoster.length; j++) {
            Racer first = contactRoster[i], second = contactRoster[j];
            if (first.tumbleTime > 0 || second.tumbleTime > 0) continue;
            float dx0 = second.previousX - first.previousX, dy0 = second.previousY - first.previousY;
            float dz0 = second.previousZ - first.previousZ;
            float dx1 = second.x - first.x - dx0, dy1 = second.y - first.y - dy0;
            float dz1 = second.z - first.z - dz0;
            // Swept box test over this step: contact starts at the latest
            // per-axis entry and ends at the earliest per-axis exit.
            float tx = entry(dx0, dx1, 62f), ty = entry(dy0, dy1, 32f), tz = entry(dz0, dz1, 65f);
            // Overlaps already present at the start clamp entry to 0; pairs whose overlap does not
            // begin within this step are skipped.
            float entry = Math.max(0f, Math.max(tx, Math.max(ty, tz)));
            float exit = Math.min(exit(dx0, dx1, 62f), Math.min(exit(dy0, dy1, 32f), exit(dz0, dz1, 65f)));
            if (entry > Math.min(1f, exit)) continue;
            float x = dx0 + dx1 * entry, y = dy0 + dy1 * entry;
            // True when x was the last axis to start overlapping (a front-to-back contact). When
            // already overlapping, the axis with the smaller normalised distance decides instead.
            boolean sideContact = tx > ty;
            if (entry == 0f) sideContact = Math.abs(x) / 62f > Math.abs(y) / 32f;
            // Points from first toward second in y; identical lanes fall back to index parity so
            // the pair still separates.
            float lateralSign = y == 0f ? (i % 2 == 0 ? 1f : -1f) : Math.signum(y);
            // Riders that currently overlap are pushed apart sideways,
            // staying on the road.
            if (Math.abs(second.x - first.x) < 62f && Math.abs(second.z - first.z) <= 65f &&
                    Math.abs(second.y - first.y) < 32f) {
                // Each racer moves up to 3 units per step, half the remaining lane overlap; for
                // example, a 20-unit gap gives a push of 3. Any push absorbed by a road edge is
                // handed to the other racer.
                float push = Math.min(3f, (32f - Math.abs(second.y - first.y)) * .5f);
                float firstY = first.y, secondY = second.y;
                first.y = clamp(first.y - lateralSign * push, ROAD_BACK, ROAD_FRONT);
                second.y = clamp(second.y + lateralSign * push, ROAD_BACK, ROAD_FRONT);
                float missing = push * 2f - Math.abs(first.y - firstY) - Math.abs(second.y - secondY);
                if (missing > 0f) {
                    if (first.y != ROAD_BACK && first.y != ROAD_FRONT)
                        first.y = clamp(first.y - missing * lateralSign, ROAD_BACK, ROAD_FRONT);
                    else second.y = clamp(second.y + missing * lateralSign, ROAD_BACK, ROAD_FRONT);
                }
            }
            // Only the separating push applies while a pair's 0.35 s cooldown runs; the impulses
            // below do not.
            if (contactCooldown[i][j] > 0) continue;
            Racer striker;
            float impulse;
            if (sideContact) {
                // The racer behind (second ahead when x ≥ 0) must be faster by more than 1. It
                // hands over 45% of the closing speed, clamped to 8..55 and scaled by 1.55 under
                // turbo; for example, a closing speed of 40 transfers 18.
                striker = x >= 0 ? first : second;
                Racer rear = striker == first ? second : first;
                float close = striker.speed - rear.speed;
                if (close <= 1) continue;
                impulse = clamp(close * .45f, 8f, 55f) * (striker.turbo ? 1.55f : 1f);
                striker.speed = Math.max(0, striker.speed - impulse);
                rear.speed += impulse;
                striker.pitchVelocity -= 22f;
                rear.pitchVelocity += 16f;
            } else {
                // The racers' lateral velocities must close by more than 1. The impulse is 55% of
                // that, clamped to 12..65 and scaled by 1.55 under turbo, and pushes the pair
                // apart in y; striker is whichever moves more toward the other.
                float closing = (first.vy - second.vy) * lateralSign;
                if (closing <= 1f) continue;
                striker = first.vy * lateralSign >= -second.vy * lateralSign ? first : second;
                impulse = clamp(closing * .55f, 12f, 65f) * (striker.turbo ? 1.55f : 1f);
                first.vy -= impulse * lateralSign;
                second.vy += impulse * lateralSign;
            }
            // A turbo hit costs the striker 10 energy.
            if (striker.turbo) striker.energy = Math.max(0, striker.energy - 10f);
            contactCooldown[i][j] = .35f;
            racerCollisions++;
            second.contactTimer = .35f; first.contactTimer = .35f;
            first.contactLean = -lateralSign * (striker.turbo ? 11f : 7f);
            second.contactLean = -first.contactLean;
            if (first == player || second == player) {
                playerCollisions++;
                shake = Math.max(shake, .1f);
                impactFlash = Math.max(impactFlash, .06f);
                say(striker.turbo ? "ТУРБО-ТАРАН!" : sideContact ? "УДАР СЗАДИ!" : "БОКОВОЙ ТОЛЧОК!");
            }
        }
    }

    /**
     * In the air, z follows ballistic motion and pitch springs toward 64% of the flight-path
     * angle. On touchdown, the downward speed sets the pitch kick and the player's shake; for
     * example, a plain jump landing at about 180 gives shake 0.11 and the landing notice.
     */
    private void updateHeight(Racer r, float dt) {
        if (r.airborne) {
            r.z += r.vz * dt;
            r.vz -= GRAVITY * dt;
            float targetPitch = clamp((float) Math.toDegrees(Math.atan2(r.vz, Math.max(90, r.speed))) * .64f, -33f, 32f);
            springPitch(r, targetPitch, dt);
            if (r.z <= 0) {
                float impact = -r.vz; r.z = 0; r.vz = 0; r.airborne = false; r.rampFlight = false; r.ramp = null;
                r.landing = .34f; r.pitchVelocity += clamp(impact * .3f, 0, 90);
                landings++;
                burst(r.x, r.y, 3, 9, 2, 0xffc6b392);
                if (r == player) {
                    shake = Math.max(shake, Math.min(.22f, impact / 1600f));
                    if (impact > 170) say("ПРИЗЕМЛЕНИЕ!");
                }
            }
            return;
        }
        Obstacle ramp = r.ramp;
        // Finds a ramp the racer is within half its width of laterally, with a 34-unit lead ahead
        // of the rear edge.
        if (ramp == null) for (Obstacle o : obstacles) {
            if (o.type == 2 && Math.abs(r.y - o.y) < o.width * .5f &&
                    r.x + 34 >= o.x - o.length * .5f && r.x < o.x + o.length * .5f) { ramp = o; break; }
        }
        if (ramp != null) {
            float start = ramp.x - ramp.length * .5f, end = ramp.x + ramp.length * .5f;
            float pitchRad = (float) Math.atan2(r.vy, r.speed + 1f);
            // Half the wheelbase, projected onto the direction of travel.
            float footprint = (float) Math.cos(pitchRad) * (WHEELBASE * .5f);
            boolean lateralMiss = Math.abs(r.y - ramp.y) > ramp.width * .5f;
            // Leaving past the end or sliding off sideways launches only if the racer is off the
            // ground. Launch vz follows the slope: speed 174 on a 55-high, 165-long ramp gives 58,
            // cut to 45% for a sideways exit.
            if (r.x - footprint > end || lateralMiss) {
                if (r.z > 1) {
                    r.airborne = true; r.rampFlight = true; r.vz = r.speed * ramp.height / ramp.length;
                    if (lateralMiss) r.vz *= .45f;
                    r.pitchVelocity = 0; rampJumps++;
                    if (r == player) say(r.turbo ? "ТУРБО-ПРЫЖОК!" : "ПОЛЁТ!");
                }
                r.ramp = null;
            } else {
                r.ramp = ramp;
                // Each wheel's height follows the linear slope; z is their mean and pitch comes
                // from their difference across the wheelbase.
                float rearHeight = Math.max(0, (r.x - footprint - start) * ramp.height / ramp.length);
                float frontHeight = Math.max(0, (r.x + footprint - start) * ramp.height / ramp.length);
                r.z = (rearHeight + frontHeight) * .5f;
                r.pitch = (float) Math.toDegrees(Math.atan2(frontHeight - rearHeight, WHEELBASE));
                r.pitchVelocity = 0;
            }
        } else {
            // On flat road the nose lifts 3.5 degrees under turbo, and type 1 also bobs with wheel
            // rotation.
            r.z = 0;
            float target = r.turbo ? 3.5f : 0f;
            if (r.type == 1) target += (float) Math.sin(r.wheel * .4f) * 2.2f;
            springPitch(r, target, dt);
        }
    }

    /**
     * Damped spring with stiffness 100 and damping 15, integrated per step; pitch stays within ±40
     * degrees.
     */
    private void springPitch(Racer r, float target, float dt) {
        r.pitchVelocity += ((target - r.pitch) * 100f - r.pitchVelocity * 15f) * dt;
        r.pitch = clamp(r.pitch + r.pitchVelocity * dt, -40, 40);
    }

    void collide(Racer r, Obstacle o) {
        // The bin scores once per race (accuracyBonus still 0) and only for the player after the
        // finish. binHitTime lets step() end the race 1.2 s later, and the notice is held for 1.5
        // s instead of 1.1.
        if (o.type == 3) {
            if (r == player && postFinish && !o.destroyed && accuracyBonus == 0) {
                o.destroyed = true; accuracyBonus = 20; binHitTime = time;
                r.speed *= .72f; r.pitchVelocity -= 40;
                shake = .22f; impactFlash = .1f;
                int[] colors = {0xffffcd53, 0xff65dfc2, 0xff7cbcff, 0xffff799e, 0xffeee6ca};
                for (int i = 0; i < 55; i++)
                    emit(o.x, o.y, 35, rng.nextInt(380) - 150, rng.nextInt(190) - 95,
                            rng.nextInt(190) + 190, 1.8f + rng.nextFloat() * .6f, 5, colors[i % 5]);
                say("ТОЧНО В БАК! +20 МОНЕТ");
                noticeTime = 1.5f;
            }
            return;
        }
        // Slowdown lasts 0.55 s for a box or 0.16 s for a cone, shortened by 8% per level for the
        // player. Speed drops to 65% or 90% respectively.
        r.hitCooldown = .18f;
        float slow = o.type == 1 ? .55f : .16f;
        r.slow = slow * (r == player ? 1 - level * .08f : 1);
        r.speed *= o.type == 1 ? .65f : .9f;
        r.pitchVelocity -= o.type == 1 ? 70f : 25f;
        if (o.type == 1) {
            o.destroyed = true; boxesBroken++;
            if (r == player) playerBoxesBroken++;
            burst(o.x, o.y, 27, 20, 0, 0xffda9e53);
            burst(o.x, o.y, 22, 8, 2, 0xffe3c49a);
            emit(o.x, o.y, 24, 0, 0, 0, .28f, 4, 0xffffdf96);
            if (r == player) {
                shake = .25f; impactFlash = .1f; say("ЯЩИК В ЩЕПКИ!");
            }
        } else {
            // Lifting z to at least 2 keeps updateObject from treating the cone as resting on this
            // step. The cone flies toward the racer's lateral motion if it exceeds 15, otherwise
            // toward the road middle.
            o.resting = false; o.cooldown = .8f; o.z = Math.max(2, o.z);
            float side = Math.abs(r.vy) > 15 ? Math.signum(r.vy) : (o.y > 360 ? -1 : 1);
            o.vx = r.speed * .56f + 35; o.vy = 125f * side; o.vz = 165;
            o.spin = side * (r.speed + 330);
            conesKicked++;
            if (r == player) playerConesKicked++;
            if (r == player) { shake = .09f; say("КОНУС С ДОРОГИ!"); }
        }
    }

    /**
     * Only cones move. A cone on the ground with less than 2 units of horizontal speed stays still
     * until kicked. Road edges reflect 45% of lateral speed, and ground hits faster than 75 bounce
     * with 28% kept. Slower landings lay the cone flat and apply friction.
     */
    private void updateObject(Obstacle o, float dt) {
        o.cooldown = Math.max(0, o.cooldown - dt);
        if (o.type != 0 || o.destroyed || o.z <= 0 && Math.abs(o.vx) + Math.abs(o.vy) <= 2) return;
        o.x += o.vx * dt; o.y += o.vy * dt; o.z += o.vz * dt;
        o.vz -= GRAVITY * dt;
        o.angle += o.spin * dt;
        if (o.y < ROAD_BACK || o.y > ROAD_FRONT) { o.y = clamp(o.y, ROAD_BACK, ROAD_FRONT); o.vy *= -.45f; }
        if (o.z <= 0) {
            o.z = 0;
            if (Math.abs(o.vz) > 75) { o.vz = -o.vz * .28f; o.vx *= .55f; o.vy *= .55f; o.spin *= .6f; }
            else { o.vz = 0; o.resting = true; o.angle = 90; o.spin = 0;
                o.vx *= Math.max(0, 1 - dt * 9); o.vy *= Math.max(0, 1 - dt * 9); }
        }
    }

    /**
     * New particles are dropped once 220 are alive, so large bursts can be cut short. Size depends
     * on kind: 4..11, 5..11 or 6..11.
     */
    void emit(float x, float y, float z, float vx, float vy, float vz, float life, int kind, int color) {
        if (particles.size() >= 220) return;
        Particle p = new Particle();
        p.x = x; p.y = y; p.z = z; p.vx = vx; p.vy = vy; p.vz = vz; p.maxLife = life; p.life = life;
        p.kind = kind; p.color = color; p.size = kind == 0 ? 4 + rng.nextInt(8) : kind == 2 ? 5 + rng.nextInt(7) : 6 + rng.nextInt(6);
        p.angle = rng.nextInt(360); p.spin = rng.nextInt(600) - 300; particles.add(p);
    }

    void burst(float x, float y, float z, int n, int kind, int color) {
        for (int i = 0; i < n; i++) {
            // Velocities spread over -110..139 forward, -75..74 sideways and 65..214 upward; kind
            // 0 debris lives 1.5 s, others 0.6 s.
            float lateral = rng.nextInt(250) - 110, rise = rng.nextInt(150) - 75, lift = rng.nextInt(150) + 65;
            float life = kind == 0 ? 1.5f : .6f;
            emit(x, y, z, lateral, rise, lift, life, kind, color);
        }
    }

    private void updateParticles(float dt) {
        // Iterates backward so removing an expired particle does not skip the next one.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.life -= dt; if (p.life <= 0) { particles.remove(i); continue; }
            p.x += p.vx * dt; p.y += p.vy * dt; p.z += p.vz * dt; p.angle += p.spin * dt;
            if (p.kind == 0 || p.kind == 5) {
                p.vz -= GRAVITY * dt;
                if (p.z < 0) {
                    p.z = 0; p.vz = Math.abs(p.vz) * .28f;
                    p.vx *= .65f; p.vy *= .65f;
                }
            }
            else if (p.kind == 2) { p.vx *= 1 - dt * 2; p.vz *= 1 - dt * 2; }
        }
    }


    /** Advances only notices and particles, without simulating the race. */
    public void advanceVisualEffects(float dt) {
        noticeTime = Math.max(0, noticeTime - dt);
        updateParticles(dt);
    }

    /**
     * Replaces any current notice and shows it for 1.1 s.
     */
    void say(String message) {
        notice = message;
        noticeTime = 1.1f;
    }

    /**
     * After the finish this returns the stored place. Before it, a rival counts as ahead if it
     * finished first, or if neither has finished and the rival's x is greater.
     */
    public int place() {
        if (postFinish) return finishPlace;
        int place = 1;
        for (Racer r : racers) if (r != player && (r.finishTime >= 0 && (player.finishTime < 0 ||
                r.finishTime < player.finishTime) || r.finishTime < 0 && player.finishTime < 0 && r.x > player.x)) place++;
        return place;
    }

    /**
     * If min exceeds max, min wins.
     */
    static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
