package app.physics.sim;

import app.effects.ParticleEmitter;
import app.effects.ParticleSystem;
import app.effects.RandomSfx;
import app.effects.SoundEffects;
import app.effects.SoundVoice;
import e.a.a.a.timing.FrameClock;

/**
 * Scene event dispatcher and world-scoped effect state (emitters, sound layers).
 *
 * <p>Handles gameplay events by spawning particles, playing sounds and
 * adjusting the sound layers. The world reference is set per scene via
 * {@link #setWorld}, which also creates the emitters and sound layers.
 */
public final class EffectManager {

	// Current world; set by setWorld()
	private static PhysicsWorld world;
	// Time (FrameClock) of the last movement sound; limits them to one every 200 ms.
	private static long lastTickTime;

	// Emitters configured in setWorld()
	private static ParticleEmitter sparkEmitter;
	private static ParticleEmitter beamEmitter;
	private static ParticleEmitter burstEmitter;

	// Sound layers: A follows actor speed, B follows actor spin
	private static SoundVoice layerA;
	private static SoundVoice layerB;

	// One-shot flag set by event 6; never read.
	private static boolean bonusTriggered;

	/**
	 * Silence both sound layers.
	 */
	public static void clearLayers() {
		layerA.stop();
		layerB.stop();
	}

	/**
	 * Apply a scene event to the world. Ignored while there is no world or
	 * while {@code world.isActive()}. Event 6 sets the one-shot flag,
	 * event 8 centres the camera on the world.
	 */
	public static void handleEvent(int type) {
		// An active world means SceneLoader is still filling it, so events arriving during loading
		// are dropped.
		if (world == null || world.isActive())
			return;

		switch (type) {
			case 6:
				if (!bonusTriggered) {
					bonusTriggered = true;
				}
				break;

			case 7:
				// Result unused
				if (world.getBaseCount() > 1) {
				}
				break;

			case 8:
				// Centre the camera on the world.
				world.getCamera().setTarget(world.getWidth() >> 1, world.getHeight() >> 1, true);
				break;
		}
	}

	/**
	 * Apply an actor event: runs {@link #handleEvent(int)} first, then the
	 * actor-specific reaction (death effects, particles, sounds, sound layers).
	 * Ignored while there is no world or while {@code world.isActive()}.
	 */
	public static void handleActorEvent(int event, Actor actor) {
		if (world == null || world.isActive())
			return;
		// The generic handling runs first, for every actor event, before the actor-specific case
		// below.
		handleEvent(event);
		switch (event) {
			case 0:
				if (actor.isCharging())
					actor.setCharging(false);
				break;

			case 1:
				if (actor.getType() == 6) {
					SoundEffects.startSoundFull(59);
					actor.setActive(false);
					burstEmitter.spawn(100, actor.getX(), actor.getY(), 0, 0, 0);
				} else if (actor.getType() == 3) {
					SoundEffects.startSoundFull(11);
					SoundEffects.startSound(26, 128);
					sparkEmitter.spawn(200, actor.getX(), actor.getY(), 0, 0, 0);
					// The base width is shifted into 16.16 fixed point. For example, a width of 8
					// gives 524288.
					beamEmitter.burst(actor.getX(), actor.getY(), actor.getBaseWidth() << 16);
					int x = actor.getX();
					int y = actor.getY();
					ParticleSystem.get(17).spawn(x, y, 0, 0, 0, 0, 65536, 0, 0, 0, 10000, 0);
					// 524288 is 8 << 16, so this particle is offset 8.0 units on each axis from
					// the first one.
					ParticleSystem.get(18).spawn(x + 524288, y + 524288, 0, 0, 0, 0, 65536, 0, 65536, 0, 10000, 0);
					actor.setActive(false);
				}
				break;

			case 5:
				if (actor.getType() == 0) {
					actor.setActive(false);
				}
				break;

			case 10:
				if (actor.getType() == 0) {
					int fxType = -1;
					if (actor.getStance() == 0)
						fxType = 6;
					else if (actor.getStance() == 1)
						fxType = 7;
					if (fxType != -1)
						ParticleSystem.get(fxType).spawn(actor.getX(), actor.getY(), actor.getVelX(), actor.getVelY(),
								0, 0, 0, 0, 0, 0, 1000, 0);
				} else if (actor.getType() == 10) {
					burstEmitter.spawn(100, actor.getX(), actor.getY(), 0, 0, 0);
				}
				break;

			case 14:
				if (actor.getType() == 0) {
					int fxType = -1;
					if (actor.getStance() == 0)
						fxType = 6;
					else if (actor.getStance() == 1)
						fxType = 7;
					if (fxType != -1)
						ParticleSystem.get(fxType).spawn(actor.getX(), actor.getY(), actor.getVelX(), actor.getVelY(),
								0, 0, 0, 0, 0, 0, 1000, 0);
				}
				break;

			case 11:
				if (actor.getType() == 11) {
					SoundEffects.startSoundFull(53);
				}
				break;

			case 12:
				if (actor.getType() == 2 && actor.getSpin() > 0) {
					layerB.hold();
				}
				break;

			case 13:
				if (actor.getType() == 2) {
					layerB.release();
				}
				break;

			case 16:
				if (actor.getType() == 0) {
					ParticleSystem.get(3).spawn(actor.getX(), actor.getY(), 0, 0, 0, 0, 0, 0, 0, 0, 800, 0);
					SoundEffects.startSoundFull(24);
				}
				break;
		// Events 17 and 19 both hold layer A, and 18 and 20 both release it. There is no actor
		// type check here.
		case 17:
			layerA.hold();
			break;
		case 18:
			layerA.release();
			break;
		case 19:
			layerA.hold();
			break;
		case 20:
			layerA.release();
			break;
		}
	}

	/**
	 * Apply a message event from an effect: runs {@link #handleEvent(int)}
	 * first, then for event 4099 either adds a goal (offset X 1, value from
	 * offset Y) or explodes all (offset X 2). Ignored while there is no world
	 * or while {@code world.isActive()}.
	 */
	public static void handleMessage(int event, Effect effect) {
		if (world == null || world.isActive())
			return;
		handleEvent(event);
		switch (event) {
			case 4099:
				// Offset X selects the action. Any value other than 1 or 2 does nothing.
				switch (effect.getOffsetX()) {
					case 1:
						world.addGoal(effect.getOffsetY());
						break;
					case 2:
						world.explodeAll();
						break;
				}
				break;
		}
	}

	/**
	 * Set sound layer A's volume from the actor's speed. Only runs when the
	 * actor has a pending side ({@code pendingSide != -1}).
	 */
	public static void updateLayerScroll(Actor actor) {
		if (actor.getPendingSide() != -1) {
			// Dividing by 1048576 (1 << 20) turns 16.16 speed into the volume. For example, 8 <<
			// 16 gives 0, and 64 << 16 gives 4. No cap is applied here.
			int speed = actor.getSpeed() / 1048576;
			layerA.setVolume(speed);
		}
	}

	/**
	 * Set sound layer B's volume from the actor's spin magnitude (capped at 256).
	 */
	public static void updateLayerIntensity(Actor actor) {
		// The shift happens before Math.abs, so a negative spin is rounded toward negative
		// infinity first. A spin of 128 << 16 gives 16384, which the next line caps at 256.
		int spinMag = Math.abs(actor.getSpin() >> 9);
		int volume = spinMag > 256 ? 256 : spinMag;
		layerB.setVolume(volume);
	}

	/**
	 * Play movement and collision sounds for a type-0 actor touching a target,
	 * scaled by |deltaX| and limited to one every 200 ms.
	 */
	public static void emitMovementDust(Actor actor, Actor target, int deltaX) {
		// The raw |deltaX| is kept because the click check below compares it against 1048576, not
		// against mag.
		int speed = Math.abs(deltaX);
		if (world == null || world.isActive())
			return;
		// Every call routes generic event 0 through handleEvent, even when the stance or throttle
		// checks later return early.
		handleEvent(0);
		if (actor.getType() != 0)
			return;

		// Speed magnitude (0–256) for all throttle/volume checks
		int mag = speed >> 19;
		if (mag > 256)
			mag = 256;
		if (mag <= 32)
			return;

		// Throttle: at most one sound event per 200 ms
		long now = FrameClock.now();
		if (now - lastTickTime <= 200)
			return;
		// The time is stored only after the mag check passes, so quiet contacts do not restart the
		// throttle window.
		lastTickTime = now;

		// Normal stance, fast movement, target not of type 8
		if (actor.getStance() == 0 && speed > 1048576 && target.getType() != 8) {
			RandomSfx.playRandomClick();
		}

		// Collision sounds by target type
		switch (target.getType()) {

			case 0:
				if (actor.getStance() == 0) {
					if (target.getStance() == 0) {
						RandomSfx.playRandomPickup(mag);
					} else {
						RandomSfx.playRandomHurt(mag);
					}
				} else {
					RandomSfx.playRandomHurt(mag);
				}
				break;

			case 2:
				// Below 128, the volume is doubled, so it stays under 256.
				if (mag < 128) {
					RandomSfx.playRandomExplosion(mag << 1);
				} else {
					RandomSfx.playRandomCoin(mag);
				}
				break;

			case 1:
				RandomSfx.playRandomFallback(mag);
				break;

			case 15:
				if (target.getEnergyMax() > 24576) {
					if (target.getEnergyMax() > 49152) {
						RandomSfx.playRandomStep(mag);
					} else {
						RandomSfx.playRandomCoin(mag);
					}
				} else {
					RandomSfx.playRandomExplosion(mag);
				}
				break;
		}
	}

	/**
	 * Initialize world particle emitters and sound layers for the given
	 * world. Call once when world is created/loaded.
	 */
	public static void setWorld(PhysicsWorld world) {
		// Everything below replaces the previous scene's emitters and sound layers, so this must
		// run before any handler or update method touches them.
		EffectManager.world = world;
		// Resetting to 0 lets the first movement sound of a new scene pass the 200 ms throttle at
		// once, as long as FrameClock.now() is above 200.
		lastTickTime = 0;
		bonusTriggered = false;

		// Spark emitter
		sparkEmitter = new ParticleEmitter(ParticleSystem.get(0), 1, 20);
		// Values are 16.16 fixed point: 64 << 16 is 64.0.
		sparkEmitter.setVelocity(64 << 16, 64 << 16);
		sparkEmitter.setJitter(0, 65536);
		sparkEmitter.setSpinRange(1024 << 16, 1024 << 16);
		sparkEmitter.setScale(65536, 0, 64);

		// Beam emitter: no limit
		beamEmitter = new ParticleEmitter(ParticleSystem.get(14), 0, -1);
		// The beam emitter is created with count 0 and limit -1, so it only emits through burst()
		// in event 1.
		beamEmitter.setOrigin(-1, 0);

		// Burst emitter
		burstEmitter = new ParticleEmitter(ParticleSystem.get(0), 1, 10);
		burstEmitter.setVelocity(32 << 16, 32 << 16);
		burstEmitter.setJitter(0, 65536);
		burstEmitter.setSpinRange(1024 << 16, 1024 << 16);
		burstEmitter.setScale(65536, 0, 64);

		// Sound layers
		layerA = new SoundVoice(31);
		layerB = new SoundVoice(32);

		// Runs only if the world passed in is not null and not active. Otherwise the camera keeps
		// its previous target.
		handleEvent(8); // Centre the camera on the world
	}

	/**
	 * Pass the flag to both sound layers' muted state ({@code true} mutes).
	 */
	public static void setLayersEnabled(boolean enabled) {
		// The null checks allow this to be called before the first setWorld.
		if (layerA != null) layerA.setMuted(enabled);
		if (layerB != null) layerB.setMuted(enabled);
	}

	/** Reset sound layer volumes only — particles persist. */
	public static void resumeLayers() {
		layerA.resetVolume();
		layerB.resetVolume();
	}

	/**
	 * Update the spark and burst emitters with the given value and update
	 * both sound layers.
	 */
	public static void setIntensity(int sceneIntensity) {
		// Only the spark and burst emitters take the intensity. The beam emitter is never updated
		// here.
		sparkEmitter.update(sceneIntensity);
		burstEmitter.update(sceneIntensity);
		layerA.update();
		layerB.update();
	}
}
