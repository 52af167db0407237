/*
 * Keeps a local RaceWorld in step with a stream of JSON race snapshots so the world can be drawn,
 * without simulating it locally. The constructor parses a first full snapshot, builds matching
 * racers, obstacles and turbo pickups in the world, and keeps that snapshot as the baseline for
 * later deltas. accept expands and validates each later snapshot and appends it to a six-frame
 * buffer. render picks a playback tick about 12 ticks behind the newest frame, interpolates
 * between the two buffered frames around it, and fires one-off effects when discrete state flips.
 * applyResults fixes final times and places; after it, accept drops frames and render overrides
 * finish data.
 */
package com.sybevio.app;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkRaceWorld {
	/**
	 * Every parsed snapshot, and every delta before expansion, must carry exactly this
	 * rulesVersion string or it is rejected.
	 */
	public static final String RULES_VERSION = "android-delta-mp7";
	/**
	 * The array order sets the index into RacerState.fields, and copyRacer reads by index 0 to 15,
	 * so reordering these names remaps every racer value; index 6 is also checked to be 0 to 100.
	 */
	private static final String[] RACER_FIELD_NAMES = { "x", "y", "z", "speed", "vy", "vz", "energy", "pitch", "pitchVelocity", "wheel", "contactLean", "contactTimer", "jumpCooldown", "hitCooldown", "slow", "landing" };
	/**
	 * Indices 9 to 11 must each lie in (0, 1000]; parseFrame rejects the snapshot otherwise.
	 */
	private static final String[] OBSTACLE_FIELD_NAMES = { "x", "y", "z", "vx", "vy", "vz", "angle", "spin", "cooldown", "length", "height", "width" };
	private final int ownSlot;
	/**
	 * Buffered frames ordered oldest to newest by tick; only the first count entries are valid.
	 */
	private final Frame[] frames = new Frame[6];
	/**
	 * A copy of the first snapshot made through a string round trip, so later edits to the
	 * caller's object do not reach it; every delta is expanded against this baseline, not against
	 * the previous frame.
	 */
	private final JSONObject wireBase;
	private int count;
	private boolean playbackStarted;
	/**
	 * Fractional tick being displayed; it only advances once playbackStarted is set.
	 */
	private double playbackTick;
	/**
	 * nanoTime of the last render that advanced playback; it only moves forward.
	 */
	private long renderedAt;
	/**
	 * nanoTime of the previous render, used for the visual effects step; 0 means no render yet.
	 */
	private long effectsAt;
	private boolean completed;
	/**
	 * These three arrays are indexed by slot and set together by applyResults.
	 */
	private float[] resultTimes;
	private int[] resultPlaces;
	private boolean[] resultDnf;
	public final RaceWorld world;
	private boolean ownDnf;
	/**
	 * Counts type 3 obstacles seen turning destroyed during playback.
	 */
	private int binBursts;

	/**
	 * parseFrame validates the base before anything is built, so a bad snapshot or slot leaves no
	 * half-made object.
	 */
	public NetworkRaceWorld(final int ownSlot, JSONObject base) throws JSONException {
		final Frame first = parseFrame( base );
		wireBase = new JSONObject( base.toString() );
		if (ownSlot < 0 || ownSlot >= first.racers.length)
			throw badSnapshot( "ownSlot" );
		this.ownSlot = ownSlot;
		world = new RaceWorld( first.racers[ ownSlot ].type, 0, false,
				0L, -1, first.location, first.weather );
		// The world starts with its own content; it is cleared and rebuilt so index i of each list
		// matches index i of every frame's arrays.
		world.racers.clear();
		world.obstacles.clear();
		world.particles.clear();
		world.turboPickups.clear();
		// Racers and obstacles are created at zero positions because the render call below
		// overwrites them from the frame.
		for (final RacerState racer : first.racers)
			world.racers.add( new RaceWorld.Racer( racer.type, 0f, 0f ) );
		for (final ObstacleState obstacle : first.obstacles)
			world.obstacles.add( new RaceWorld.Obstacle( 0f, 0f, obstacle.type ) );
		for (final TurboPickupState pickup : first.turboPickups)
			world.turboPickups.add( new RaceWorld.TurboPickup( pickup.x, pickup.y, pickup.z ) );
		world.player = world.racers.get( ownSlot );
		world.countdown = 0f;
		world.finishBin = null;
		// Timestamps use System.nanoTime, the same clock render and accept expect.
		first.received = System.nanoTime();
		frames[ count++ ] = first;
		// Playback has not started, so this render shows the first frame with alpha 0.
		render( first.received );
		// Sets the starting camera whatever the tumble state, without the speed or grandma
		// offsets.
		world.camera = world.player.x - 260f;
	}

	public int getOwnSlot() {
		return ownSlot;
	}

	/**
	 * The first frame can serve every later call because accept rejects any garage change; slot
	 * must be within 0 to racers-1 or the array access throws.
	 */
	public int[] getGarage( int slot ) {
		return frames[ 0 ].racers[ slot ].garage.clone();
	}
	public boolean isOwnDnf() {
		return ownDnf;
	}

	/**
	 * Reads the newest frame rather than the interpolated playback state, so it can turn true
	 * before the change is shown.
	 */
	public boolean isOwnRunoutDone() {
		return frames[ count - 1 ].racers[ ownSlot ].runoutDone;
	}
	public int getBinBursts() {
		return binBursts;
	}

	/**
	 * received must be a System.nanoTime value, as render compares it with its own now.
	 */
	public void accept( JSONObject wire, long received ) throws JSONException {
		final JSONObject full = expandDelta( wire );
		final Frame next = parseFrame( full );
		final Frame last = frames[ count - 1 ];
		// The frame is fully parsed first, so a malformed stale frame still throws; a valid one
		// with an old or repeated tick, or any frame after results, is dropped silently.
		if (next.tick <= last.tick || completed)
			return;
		// Location, weather and the counts of racers, obstacles and pickups are fixed for the
		// race.
		if (next.location != last.location || next.weather != last.weather
				|| next.racers.length != last.racers.length || next.obstacles.length != last.obstacles.length || next.turboPickups.length != last.turboPickups.length)
			throw badSnapshot( "changed world shape" );
		// Pickup positions are fixed and a collected pickup can never become uncollected.
		for (int i = 0; i < next.turboPickups.length; i++)
			if (next.turboPickups[ i ].x != last.turboPickups[ i ].x || next.turboPickups[ i ].y != last.turboPickups[ i ].y || next.turboPickups[ i ].z != last.turboPickups[ i ].z
					|| last.turboPickups[ i ].collected && !next.turboPickups[ i ].collected)
				throw badSnapshot( "changed bonus" );
		for (int i = 0; i < next.racers.length; i++)
			if (next.racers[ i ].type != last.racers[ i ].type) throw badSnapshot( "changed racer type" );
		for (int i = 0; i < next.racers.length; i++)
			if (!Arrays.equals( next.racers[ i ].garage, last.racers[ i ].garage ))
				throw badSnapshot( "changed garage" );
		for (int i = 0; i < next.obstacles.length; i++)
			if (next.obstacles[ i ].type != last.obstacles[ i ].type)
				throw badSnapshot( "changed obstacle type" );
		if (next.time < last.time)
			throw badSnapshot( "time reversed" );
		next.received = received;
		// Playback starts once the buffer spans 12 ticks. With the first frame at tick 100, a
		// frame at 112 starts playback at 100; a first later frame at 130 starts it at 118.
		if (!playbackStarted && next.tick - frames[ 0 ].tick >= 12) {
			playbackStarted = true;
			playbackTick = Math.max( frames[ 0 ].tick, next.tick - 12 );
			renderedAt = received;
		}
		if (count == frames.length) {
			// Buffer full: keep the oldest frame while playback has not yet passed the second one.
			final int drop = frames[ 1 ].tick > playbackTick ? 1 : 0;
			System.arraycopy( frames, drop + 1, frames, drop, count - drop - 1 );
			--count;
		}
		frames[ count++ ] = next;
	}

	/**
	 * now is a System.nanoTime value; each call rewrites the world's state from the buffered
	 * frames.
	 */
	public void render( long now ) {
		if (effectsAt != 0L)
			world.advanceVisualEffects( (float) Math.max( 0, Math.min( 0.1, (now - effectsAt) / 1_000_000_000.0 ) ) );
		effectsAt = now;
		final Frame latest = frames[ count - 1 ];
		if (playbackStarted) {
			// Negative if the clock moved back, clamped to zero; renderedAt then stays put.
			final double renderDelta = Math.max( 0, (now - renderedAt) / 1_000_000_000.0 );
			if (now > renderedAt) renderedAt = now;
			// Steer playback toward 12 ticks behind the newest frame at 85-115% of real time;
			// after a stall or when too far behind, jump straight to the target.
			final double elapsed = Math.max( 0, (now - latest.received) / 1_000_000_000.0 );
			// Assumes 120 ticks per second. With the latest frame at tick 200 received 0.05 s ago,
			// target is 200 + 6 - 12 = 194; it never exceeds the latest tick.
			final double target = Math.min( latest.tick,
					latest.tick + elapsed * 120 - 12 );
			// After a render gap over half a second, or a lag over 120 ticks, playback jumps to
			// the target but never moves backward.
			if (renderDelta > .5 || latest.tick - playbackTick > 120)
				playbackTick = Math.max( playbackTick, target );
			else {
				// Example: playbackTick 190, renderDelta 1/60 s predicts 192; target 194 gives
				// speed 1 + 2/120, about 1.017, so playback moves to about 192.03.
				final double speed = Math.max( .85,
						Math.min( 1.15, 1 + (target - (playbackTick + renderDelta * 120)) / 120 ) );
				playbackTick = Math.min( latest.tick, playbackTick + renderDelta * 120 * speed );
			}
		}
		// Before playback starts, the oldest frame is held still.
		final double tick = playbackStarted ? playbackTick : frames[ 0 ].tick;
		Frame older = frames[ 0 ];
		Frame newer = older;
		// older ends as the last frame with tick at or below the playback tick, newer as the next
		// one; past the newest frame both are the last frame and alpha is 0.
		for (int i = 1; i < count; ++i) {
			newer = frames[ i ];
			if (tick < newer.tick)
				break;
			older = newer;
		}
		// Example: older tick 100, newer 104, playback 102.5 gives alpha 0.625.
		final float alpha = older == newer ? 0
				: (float) Math.max( 0, Math.min( 1,
						(tick - older.tick) / (newer.tick - older.tick) ) );
		// Discrete state comes from the older frame; the check runs before pickup.collected is
		// updated, so each collection fires its effect once, and pickups already collected before
		// playback start are set silently.
		for (int i = 0; i < world.turboPickups.size(); i++) {
			final RaceWorld.TurboPickup pickup = world.turboPickups.get( i );
			final TurboPickupState state = older.turboPickups[ i ];
			if (state.collected && !pickup.collected && playbackStarted) {
				world.burst( pickup.x, pickup.y, pickup.z, 12, 7, 0xff40d3c4 );
				// The message is shown only when the own slot collected the pickup.
				if (state.collector == ownSlot) world.say( "\u0422\u0423\u0420\u0411\u041e \u0412\u041e\u0421\u0421\u0422\u0410\u041d\u041e\u0412\u041b\u0415\u041d\u041e!" );
			}
			pickup.collected = state.collected;
			pickup.collector = state.collector;
		}
		for (int i = 0; i < world.obstacles.size(); i++) {
			final RaceWorld.Obstacle obstacle = world.obstacles.get( i );

			// Both destroyed checks run before copyObstacle sets the destroyed flag below, so a
			// single transition fires each block once.
			if (playbackStarted && !obstacle.destroyed && older.obstacles[ i ].destroyed && obstacle.type == 3) {
				final int[] colors = { 0xffffcd53, 0xff65dfc2, 0xff7cbcff, 0xffff799e, 0xffeee6ca };
				// 55 particles with spread derived from multiples of j, so the burst looks the
				// same every time.
				for (int j = 0; j < 55; j++)
					world.emit( older.obstacles[ i ].fields[ 0 ], older.obstacles[ i ].fields[ 1 ], 35, j * 73 % 380 - 150, j * 47 % 190 - 95, j * 31 % 190 + 190,
							1.8f + j % 7 * .1f, 5, colors[ j % colors.length ] );
				++binBursts;
			}
			if (playbackStarted && !obstacle.destroyed && older.obstacles[ i ].destroyed) {
				// Type 1 effects fire only when the obstacle's x lies between 160 behind and 1120
				// ahead of the camera; only then is boxesBroken incremented.
				if (obstacle.type == 1 && older.obstacles[ i ].fields[ 0 ] - world.camera > -160 && older.obstacles[ i ].fields[ 0 ] - world.camera < 1120) {
					world.burst( older.obstacles[ i ].fields[ 0 ], older.obstacles[ i ].fields[ 1 ], 27, 20, 0, 0xffda9e53 );
					world.burst( older.obstacles[ i ].fields[ 0 ], older.obstacles[ i ].fields[ 1 ], 22, 8, 2, 0xffe3c49a );
					world.emit( older.obstacles[ i ].fields[ 0 ], older.obstacles[ i ].fields[ 1 ], 24, 0, 0, 0, .28f, 4, 0xffffdf96 );
					++world.boxesBroken;
				}
			}
			copyObstacle( obstacle, older.obstacles[ i ], newer.obstacles[ i ], alpha );
		}
		for (int i = 0; i < world.racers.size(); i++)
			copyRacer( world.racers.get( i ), older.racers[ i ], newer.racers[ i ], alpha );
		// Race time is interpolated like positions.
		world.time = mix( older.time, newer.time, alpha );
		// Shake and flash are cleared on every render, so they never build up.
		world.shake = 0;
		world.impactFlash = 0;
		// Taken from the newest frame rather than the interpolated one; overridden by results once
		// completed.
		ownDnf = latest.racers[ ownSlot ].dnf;
		// Final results override the finish time and place copyRacer took from the snapshot.
		if (completed)
			for (int i = 0; i < world.racers.size(); i++) {
				world.racers.get( i ).finishTime = resultTimes[ i ];
				world.racers.get( i ).finishPlace = resultPlaces[ i ];
			}
		if (completed) ownDnf = resultDnf[ ownSlot ];
		// finishTime is -1 until the player finishes, so postFinish turns on with a recorded
		// finish.
		world.postFinish = world.player.finishTime >= 0;
		world.finishBin = world.postFinish && older.bin >= 0
				? world.obstacles.get( older.bin ) : null;
		// The message shows whenever the value rises since the previous render; a drop is silent.
		final int oldAccuracyBonus = world.accuracyBonus;
		world.accuracyBonus = older.racers[ ownSlot ].accuracyBonus;
		if (world.accuracyBonus > oldAccuracyBonus)
			world.say( "\u0422\u041e\u0427\u041d\u041e \u0412 \u0411\u0410\u041a! +20 \u041c\u041e\u041d\u0415\u0422" );
		// The grandma is created the first time the older frame has one; her x is set only then,
		// and she is not removed if later frames lack her.
		if (older.grandma != null) {
			// Captured before hit is refreshed, so the strike effect fires only on the
			// false-to-true change.
			final boolean strikeStarted = world.grandma != null && world.grandma.hit;
			if (world.grandma == null)
				world.grandma = new RaceWorld.Grandma( older.grandma.x, older.grandma.y );
			world.grandma.y = newer.grandma == null ? older.grandma.y
					: mix( older.grandma.y, newer.grandma.y, alpha );
			world.grandma.direction = older.grandma.direction;
			world.grandma.walkTime = newer.grandma == null ? older.grandma.walkTime
					: mix( older.grandma.walkTime, newer.grandma.walkTime, alpha );
			world.grandma.strikeTime = older.grandma.strikeTime;
			world.grandma.hit = older.racers[ ownSlot ].grandmaHit;
			if (playbackStarted && !strikeStarted && world.grandma.hit) {
				world.say( "\u0411\u0410\u0411\u0423\u041b\u042f \u0414\u0410\u041b\u0410 \u0421\u0414\u0410\u0427\u0418!" );
				world.burst( world.player.x, world.player.y, 18, 12, 2, 0xffd9c9a8 );
				world.burst( world.player.x, world.player.y, 65, 8, 7, 0xffffcd53 );
			}
		}
		world.raceTime = world.player.finishTime;
		world.finishPlace = world.player.finishPlace;
		// Ramps from 0 at player x 10300 to 360 at 10800; x 10550 gives 0.5 * 360 = 180. Only
		// while the grandma is present and not hit.
		final float grandmaFocus = world.grandma != null && !world.grandma.hit
				? Math.max( 0, Math.min( 1, (world.player.x - 10300) / 500 ) ) * 360
				: 0;
		world.finished = completed;
		// While tumbling, the camera stays where it was. Example with no grandma focus: x 5000,
		// speed 275 gives 5000 - 260 - 23 = 4717.
		if (world.player.tumbleTime == 0)
			world.camera = world.player.x - 260f
					- Math.max( 0, world.player.speed - 175f ) * .23f - grandmaFocus;
	}

	/**
	 * Works only once; results may come in any order but must name each slot once.
	 */
	public void applyResults( JSONArray results ) throws JSONException {
		if (completed) return;
		final int n = world.racers.size();
		if (results.length() != n)
			throw badSnapshot( "results length" );
		final float[] times = new float[ n ];
		final int[] places = new int[ n ];
		final boolean[] dnf = new boolean[ n ];
		final boolean[] slots = new boolean[ n ];
		final boolean[] rankedPlaces = new boolean[ n + 1 ];
		for (int i = 0; i < n; i++) {
			final JSONObject result = results.getJSONObject( i );
			final int slot = readInteger( result, "slot", 0, n - 1 );
			if (slots[ slot ])
				throw badSnapshot( "duplicate result slot" );
			slots[ slot ] = true;
			times[ slot ] = readFinish( result );
			places[ slot ] = readInteger( result, "place", 0, n );
			dnf[ slot ] = readBoolean( result, "dnf" );
			// A DNF entry needs a null finishTime, read as -1, and place 0; a finisher needs a
			// time and a place from 1 to n.
			if (dnf[ slot ] ? times[ slot ] >= 0 || places[ slot ] != 0
					: times[ slot ] < 0 || places[ slot ] == 0)
				throw badSnapshot( "result status" );
			// Places above zero must be unique; several DNF entries may share place 0.
			if (places[ slot ] > 0) {
				if (rankedPlaces[ places[ slot ] ])
					throw badSnapshot( "duplicate place" );
				rankedPlaces[ places[ slot ] ] = true;
			}
		}
		// Results are stored only after every entry passes, so a throw leaves the previous state
		// untouched.
		resultTimes = times;
		resultPlaces = places;
		resultDnf = dnf;
		completed = true;
		// Re-renders at the newest frame's receive time to push the results into the world at
		// once.
		render( frames[ count - 1 ].received );
	}
	/**
	 * Continuous values 0 to 10 are blended; counters, flags and finish data come from the older
	 * frame, since blending them would give values that were never sent.
	 */
	private void copyRacer( RaceWorld.Racer target, RacerState older, RacerState newer, float alpha ) {
		target.x = mix( older.fields[ 0 ], newer.fields[ 0 ], alpha );
		target.y = mix( older.fields[ 1 ], newer.fields[ 1 ], alpha );
		target.z = mix( older.fields[ 2 ], newer.fields[ 2 ], alpha );
		target.speed = mix( older.fields[ 3 ], newer.fields[ 3 ], alpha );
		target.vy = mix( older.fields[ 4 ], newer.fields[ 4 ], alpha );
		target.vz = mix( older.fields[ 5 ], newer.fields[ 5 ], alpha );
		target.energy = mix( older.fields[ 6 ], newer.fields[ 6 ], alpha );
		target.pitch = mix( older.fields[ 7 ], newer.fields[ 7 ], alpha );
		target.pitchVelocity = mix( older.fields[ 8 ], newer.fields[ 8 ], alpha );
		target.wheel = mix( older.fields[ 9 ], newer.fields[ 9 ], alpha );
		target.contactLean = mix( older.fields[ 10 ], newer.fields[ 10 ], alpha );
		target.contactTimer = older.fields[ 11 ];
		target.jumpCooldown = older.fields[ 12 ];
		target.hitCooldown = older.fields[ 13 ];
		target.slow = older.fields[ 14 ];
		target.landing = older.fields[ 15 ];
		target.airborne = older.airborne;
		target.turbo = older.turbo;
		target.finishTime = older.finish;
		target.finishPlace = older.place;
		// A ramp index of -1 means none; any other index resolves to the world obstacle with that
		// id.
		target.ramp = older.ramp < 0 ? null : world.obstacles.get( older.ramp );
		target.tumbleTime = mix( older.tumbleTime, newer.tumbleTime, alpha );
		// When a tumble ends between the two frames, the angle blends toward 720 instead of
		// newer's angle; with older angle 600 and alpha 0.5 that gives 660.
		target.tumbleAngle = mix( older.tumbleAngle,
				older.tumbleTime > 0 && newer.tumbleTime == 0 ? 720 : newer.tumbleAngle,
				alpha );
	}

	/**
	 * Same split as copyRacer: motion and angle are blended, cooldown, size and flags come from
	 * the older frame.
	 */
	private static void copyObstacle( RaceWorld.Obstacle target, ObstacleState older, ObstacleState newer, float alpha ) {
		target.x = mix( older.fields[ 0 ], newer.fields[ 0 ], alpha );
		target.y = mix( older.fields[ 1 ], newer.fields[ 1 ], alpha );
		target.z = mix( older.fields[ 2 ], newer.fields[ 2 ], alpha );
		target.vx = mix( older.fields[ 3 ], newer.fields[ 3 ], alpha );
		target.vy = mix( older.fields[ 4 ], newer.fields[ 4 ], alpha );
		target.vz = mix( older.fields[ 5 ], newer.fields[ 5 ], alpha );
		target.angle = mix( older.fields[ 6 ], newer.fields[ 6 ], alpha );
		target.spin = mix( older.fields[ 7 ], newer.fields[ 7 ], alpha );
		target.cooldown = older.fields[ 8 ];
		target.length = older.fields[ 9 ];
		target.height = older.fields[ 10 ];
		target.width = older.fields[ 11 ];
		target.destroyed = older.destroyed;
		target.resting = older.resting;
	}
	/**
	 * alpha 0 gives a, 1 gives b, 0.25 gives a quarter of the way.
	 */
	private static float mix( float a, float b, float alpha ) {
		return a + (b - a) * alpha;
	}

	/**
	 * A message without snapshotMode is handled as a full snapshot and returned unchanged.
	 */
	private JSONObject expandDelta( JSONObject wire ) throws JSONException {
		if (!wire.has( "snapshotMode" )) return wire;
		final Object mode = wire.get( "snapshotMode" );
		if (!(mode instanceof String))
			throw badSnapshot( "snapshot mode" );
		// Full and delta messages alike must name the first snapshot's tick as their baseline.
		if (readInteger( wire, "baseTick", 0, 1_000_000 ) != wireBase.getInt( "tick" ))
			throw badSnapshot( "snapshot baseline" );
		if ("full".equals( mode ))
			return wire;
		if (!"delta".equals( mode ))
			throw badSnapshot( "snapshot mode" );
		if (!RULES_VERSION.equals( wire.getString( "rulesVersion" ) ))
			throw badSnapshot( "rulesVersion" );
		// These reads only check that required keys exist and are in range; the values are read
		// again by parseFrame.
		wire.getJSONArray( "racers" );
		wire.getJSONObject( "grandma" );
		readInteger( wire, "tick", 0, 1_000_000 );
		readNumber( wire, "time", 0, 3600 );
		final JSONObject expanded = new JSONObject();
		// Starts from the baseline; top-level delta keys, racers included, replace baseline ones
		// whole, while obstacles and pickups are merged per id below.
		for (final Iterator<String> it = wireBase.keys(); it.hasNext(); ) {
			final String key = it.next();
			expanded.put( key, wireBase.get( key ) );
		}
		for (final Iterator<String> it = wire.keys(); it.hasNext(); ) {
			final String key = it.next();
			if ("obstacles".equals( key ) || "turboPickups".equals( key )) continue;
			expanded.put( key, wire.get( key ) );
		}
		expanded.put( "obstacles", mergeEntities(
				wireBase.getJSONArray( "obstacles" ), wire.getJSONArray( "obstacles" ) ) );
		// A baseline without pickups counts as empty, so the delta must then send an empty array.
		final JSONArray baseTurbo = wireBase.optJSONArray( "turboPickups" );
		expanded.put( "turboPickups", mergeEntities(
				baseTurbo == null ? new JSONArray() : baseTurbo,
				wire.getJSONArray( "turboPickups" ) ) );
		return expanded;
	}

	/**
	 * Entities are placed by id; those absent from changes keep their baseline value, not the
	 * previous frame's. The result is ordered by id.
	 */
	private static JSONArray mergeEntities( JSONArray base, JSONArray changes )
			throws JSONException {
		final int count = base.length();
		// More changes than baseline entities must include a duplicate or bad id, so such input is
		// rejected at once.
		if (changes.length() > count) throw badSnapshot( "delta size" );
		final JSONObject[] values = new JSONObject[ count ];
		final boolean[] seen = new boolean[ count ];
		for (int i = 0; i < count; ++i) {
			final JSONObject value = base.getJSONObject( i );
			values[ readInteger( value, "id", 0, count - 1 ) ] = value;
		}
		for (int i = 0; i < changes.length(); ++i) {
			final JSONObject value = changes.getJSONObject( i );
			final int id = readInteger( value, "id", 0, count - 1 );
			if (seen[ id ]) throw badSnapshot( "duplicate delta id" );
			seen[ id ] = true;
			values[ id ] = value;
		}
		final JSONArray merged = new JSONArray();
		for (final JSONObject value : values)
			merged.put( value );
		return merged;
	}
	/**
	 * Obstacles are parsed before racers because each racer's ramp must point at a type 2
	 * obstacle; the finish bin is checked last.
	 */
	private static Frame parseFrame( JSONObject wire ) throws JSONException {
		if (!RULES_VERSION.equals( wire.getString( "rulesVersion" ) ))
			throw badSnapshot( "rulesVersion" );
		final Frame frame = new Frame();
		frame.tick = readInteger( wire, "tick", 0, 1_000_000 );
		frame.time = readNumber( wire, "time", 0, 3600 );
		frame.location = readInteger( wire, "location", 0, 5 );
		frame.weather = readInteger( wire, "weather", 0, 2 );
		final JSONArray racers = wire.getJSONArray( "racers" );
		final JSONArray obstacles = wire.getJSONArray( "obstacles" );
		// Allows 2 to 4 racers and at most 256 obstacles.
		if (racers.length() < 2 || racers.length() > 4 || obstacles.length() > 256)
			throw badSnapshot( "world size" );
		frame.racers = new RacerState[ racers.length() ];
		frame.obstacles = new ObstacleState[ obstacles.length() ];
		// finishBinId is optional; absent or -1 means no finish bin.
		frame.bin = wire.has( "finishBinId" )
				? readInteger( wire, "finishBinId", -1, obstacles.length() - 1 ) : -1;
		final JSONObject grandma = wire.optJSONObject( "grandma" );
		if (grandma != null) {
			frame.grandma = new GrandmaState();
			frame.grandma.x = readNumber( grandma, "x", RaceWorld.FINISH, RaceWorld.RUNOUT_END );
			frame.grandma.y = readNumber( grandma, "y", RaceWorld.ROAD_BACK, RaceWorld.ROAD_FRONT );
			frame.grandma.direction = readNumber( grandma, "direction", -1, 1 );
			frame.grandma.walkTime = readNumber( grandma, "walkTime", 0, 3600 );
			frame.grandma.strikeTime = readNumber( grandma, "strikeTime", 0, 2 );
		}
		// Pickups are optional, but if the key is present it must hold an array of at most 4.
		final JSONArray turboPickups = wire.optJSONArray( "turboPickups" );
		if (wire.has( "turboPickups" ) && turboPickups == null)
			throw badSnapshot( "turboPickups" );
		if (turboPickups != null && turboPickups.length() > 4)
			throw badSnapshot( "bonus count" );
		frame.turboPickups = new TurboPickupState[ turboPickups == null ? 0 : turboPickups.length() ];
		for (int i = 0; i < frame.turboPickups.length; i++) {
			final JSONObject source = turboPickups.getJSONObject( i );
			// ids must be in range and unique, so every index from 0 to n-1 is filled exactly
			// once; the same holds for obstacles and racer slots below.
			final int id = readInteger( source, "id", 0, frame.turboPickups.length - 1 );
			if (frame.turboPickups[ id ] != null)
				throw badSnapshot( "duplicate bonus" );
			final TurboPickupState pickup = new TurboPickupState();
			pickup.x = readNumber( source, "x", 0, RaceWorld.FINISH );
			pickup.y = readNumber( source, "y", RaceWorld.ROAD_BACK, RaceWorld.ROAD_FRONT );
			pickup.z = readNumber( source, "z", 100, 300 );
			pickup.collected = readBoolean( source, "collected" );
			pickup.collector = readInteger( source, "collector", -1, frame.racers.length - 1 );
			// A pickup counts as collected only if it names a collector, and a collector only if
			// it is collected.
			if (pickup.collected != pickup.collector >= 0)
				throw badSnapshot( "bonus collector" );
			frame.turboPickups[ id ] = pickup;
		}
		for (int i = 0; i < obstacles.length(); ++i) {
			final JSONObject source = obstacles.getJSONObject( i );
			final int id = readInteger( source, "id", 0, frame.obstacles.length - 1 );
			if (frame.obstacles[ id ] != null) throw badSnapshot( "duplicate obstacle" );
			final ObstacleState obstacle = new ObstacleState();
			obstacle.type = readInteger( source, "type", 0, 3 );
			obstacle.fields = readValues( source, OBSTACLE_FIELD_NAMES );
			obstacle.destroyed = readBoolean( source, "destroyed" );
			obstacle.resting = readBoolean( source, "resting" );
			for (int j = 9; j < 12; ++j)
				if (obstacle.fields[ j ] <= 0 || obstacle.fields[ j ] > 1_000)
					throw badSnapshot( "obstacle dimensions" );
			frame.obstacles[ id ] = obstacle;
		}
		for (int i = 0; i < racers.length(); ++i) {
			final JSONObject source = racers.getJSONObject( i );
			final int slot = readInteger( source, "slot", 0, frame.racers.length - 1 );
			if (frame.racers[ slot ] != null) throw badSnapshot( "duplicate slot" );
			final RacerState racer = new RacerState();
			racer.type = readInteger( source, "type", 0, 3 );
			racer.fields = readValues( source, RACER_FIELD_NAMES );
			racer.airborne = readBoolean( source, "airborne" );
			racer.turbo = readBoolean( source, "turbo" );
			racer.dnf = readBoolean( source, "dnf" );
			final JSONObject garage = source.getJSONObject( "garage" );
			final String[] keys = { "wheels", "frame", "turbo", "paint", "rider", "hat",
					"vest" };
			racer.garage = new int[ keys.length ];
			// Index 4 allows 0 to 2, indices 0 to 2 up to GarageModel.MAX, the rest 0 to 6.
			for (int j = 0; j < keys.length; ++j)
				racer.garage[ j ] = readInteger( garage, keys[ j ], 0,
						j == 4 ? 2 : j < 3 ? GarageModel.MAX : 6 );
			racer.finish = readFinish( source );
			racer.place = readInteger( source, "place", 0, frame.racers.length );
			racer.ramp = readInteger( source, "rampId", -1, frame.obstacles.length - 1 );
			// These keys are optional and default to 0 or false when absent.
			racer.accuracyBonus = source.has( "accuracyBonus" ) ? readInteger( source, "accuracyBonus", 0, 20 ) : 0;
			racer.tumbleTime = source.has( "tumbleTime" ) ? readNumber( source, "tumbleTime", 0, 1.1f ) : 0;
			racer.tumbleAngle = source.has( "tumbleAngle" ) ? readNumber( source, "tumbleAngle", 0, 720 ) : 0;
			racer.grandmaHit = source.has( "grandmaHit" ) && readBoolean( source, "grandmaHit" );
			racer.runoutDone = source.has( "runoutDone" ) && readBoolean( source, "runoutDone" );
			if (racer.ramp >= 0 && frame.obstacles[ racer.ramp ].type != 2)
				throw badSnapshot( "ramp reference" );
			if (racer.fields[ 6 ] < 0 || racer.fields[ 6 ] > 100)
				throw badSnapshot( "energy" );
			frame.racers[ slot ] = racer;
		}
		if (frame.bin >= 0
				&& frame.obstacles[ frame.bin ].type != 3)
			throw badSnapshot( "finish bin reference" );
		return frame;
	}

	/**
	 * Every field must be a finite number within plus or minus one million.
	 */
	private static float[] readValues( JSONObject object, String[] names )
			throws JSONException {
		final float[] values = new float[ names.length ];
		for (int i = 0; i < values.length; ++i)
			values[ i ] = readNumber( object, names[ i ], -1_000_000, 1_000_000 );
		return values;
	}

	/**
	 * The key is required; null means not finished and yields -1, any other value must be 0 to
	 * 3600.
	 */
	private static float readFinish( JSONObject object ) throws JSONException {
		if (!object.has( "finishTime" ))
			throw badSnapshot( "finishTime missing" );
		return object.isNull( "finishTime" ) ? -1
				: readNumber( object, "finishTime", 0, 3600 );
	}

	/**
	 * Rejects anything that is not a JSON number, such as numeric text, plus NaN, infinities and
	 * out-of-range values; the result is narrowed to float.
	 */
	private static float readNumber( JSONObject object, String key, float minimum,
			float maximum ) throws JSONException {
		final Object value = object.get( key );
		if (!(value instanceof Number))
			throw badSnapshot( key );
		final double number = ((Number) value).doubleValue();
		if (Double.isNaN( number ) || Double.isInfinite( number )
				|| number < minimum || number > maximum)
			throw badSnapshot( key );
		return (float) number;
	}

	/**
	 * The number must be whole: 3.0 is accepted, 3.5 is rejected.
	 */
	private static int readInteger( JSONObject object, String key, int minimum,
			int maximum ) throws JSONException {
		final Object value = object.get( key );
		if (!(value instanceof Number))
			throw badSnapshot( key );
		final double number = ((Number) value).doubleValue();
		if (Double.isNaN( number ) || Double.isInfinite( number )
				|| number != Math.floor( number ) || number < minimum
				|| number > maximum)
			throw badSnapshot( key );
		return (int) number;
	}

	/**
	 * Only a real JSON boolean is accepted; the text "true" is rejected.
	 */
	private static boolean readBoolean( JSONObject object, String key )
			throws JSONException {
		final Object value = object.get( key );
		if (!(value instanceof Boolean))
			throw badSnapshot( key );
		return (Boolean) value;
	}
	/**
	 * Every validation failure shares this prefix; the argument names the field or check that
	 * failed.
	 */
	private static JSONException badSnapshot( String field ) {
		return new JSONException( "Invalid race snapshot: " + field );
	}

	/**
	 * One parsed snapshot; received is the nanoTime stamp set when it enters the buffer.
	 */
	private static class Frame {
		int tick;
		float time;
		int location;
		int weather;
		int bin = -1;
		RacerState[] racers;
		ObstacleState[] obstacles;
		GrandmaState grandma;
		TurboPickupState[] turboPickups;
		long received;
	}

	/**
	 * finish is -1 until the racer finishes; ramp is -1 when no ramp.
	 */
	private static class RacerState {
		int type;
		float[] fields;
		boolean airborne;
		boolean turbo;
		boolean dnf;
		float finish;
		int place;
		int[] garage;
		int ramp;
		int accuracyBonus;
		float tumbleTime, tumbleAngle; boolean grandmaHit, runoutDone;
	}

	private static class ObstacleState {
		int type;
		float[] fields;
		boolean destroyed;
		boolean resting;
	}

	/**
	 * collector is -1 while the pickup is not collected.
	 */
	private static class TurboPickupState {
		float x, y, z;
		boolean collected;
		int collector;
	}

	private static class GrandmaState {
		float x, y, direction, walkTime, strikeTime;
	}
}
