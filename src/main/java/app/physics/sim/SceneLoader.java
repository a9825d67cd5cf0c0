/*
 * Reads a scene as a stream of segments, each an opcode int and a length int, and builds a
 * PhysicsWorld from them. The bounds segment creates the world, actor segments create Actors and
 * file them in the world's lists, and effect segments create Effects and attach each as a listener
 * to an actor looked up by id. Bounds must therefore come before actors, and actors before the
 * effects that name them. The loop ends on the end segment, on a continue flag other than 65536,
 * or when a record has an unknown id or names an actor that is not there.
 */
package app.physics.sim;

import app.effects.ParticleEmitter;
import app.effects.ParticleSystem;
import app.storage3.AssetFileCache;
import game.progress2.TileMap;

/**
 * Scene binary loader — reads AssetFileCache format and builds PhysicsWorld.
 */
public final class SceneLoader {

	/**
	 * Sum of the listener counts of every actor record read in the current load; it is passed to
	 * Effect.setCapacity once the actor list is complete.
	 */
	private static int totalSpriteSize;

	/**
	 * Parse a scene binary from AssetFileCache and build a PhysicsWorld.
	 *
	 * <p>The binary format: opcode-dispatch loop reading tagged segments:
	 * 0 = continue flag (loading stops unless it is 65536), 1 = bounds,
	 * 2 = actors, 3 = effects, 4 = end.
	 *
	 * @param segmentId Scene binary segment ID
	 * @return Configured PhysicsWorld, or null if the file could not be opened
	 */
	public static PhysicsWorld loadScene(short segmentId) {
		// Static, so it is cleared on each call to keep counts from an earlier scene out of the
		// total.
		totalSpriteSize = 0;
		if (!AssetFileCache.openFile(segmentId)) {
			return null;
		}

		PhysicsWorld pw = null;
		boolean running = true;
		boolean done = false;
		while (running && !done) {
			int opcode = AssetFileCache.readInt();
			// The length is discarded; each segment body is parsed from the fixed layout its
			// opcode implies.
			AssetFileCache.readInt(); // length field

			switch (opcode) {
				// Any flag value other than 65536 stops the loop after this segment, even with no
				// end segment.
				case 0 -> running = AssetFileCache.readInt() == 65536; // continue flag
				case 1 -> { // BOUNDS — world dimensions
					int w = AssetFileCache.readInt();
					int h = AssetFileCache.readInt();
					AssetFileCache.readInt(); // unused
					int bg = AssetFileCache.readInt();
					// Dimensions become 16.16 fixed point, so a width of 320 becomes 20971520.
					pw = new PhysicsWorld(w << 16, h << 16, TileMap.getCurrentLevel(), bg);
					// The world stays active for the whole load, and EffectManager ignores events
					// while it is active.
					pw.setActive(true);
				}
				case 2 -> { // ACTORS — records until an id of -1
					for (;;) {
						// An id of -1 ends the record list; otherwise the id also picks which
						// extra fields follow the common ones.
						int id = AssetFileCache.readInt();
						if (id == -1) break;
						int count = AssetFileCache.readInt();
						boolean alive = AssetFileCache.readByte() != 0;
						int data3 = AssetFileCache.readInt();
						int data4 = AssetFileCache.readInt();
						boolean neutral = AssetFileCache.readByte() != 0;
						int x = AssetFileCache.readInt();
						int y = AssetFileCache.readInt();
						int field13 = AssetFileCache.readInt();
						int field14 = AssetFileCache.readInt();

						int totalSize = count;
						totalSpriteSize += totalSize;

						// Create the actor, then read and apply its type-specific fields.

						Actor actor = new Actor(id);
						// The record's count sizes the actor's listener storage and is also added
						// to totalSpriteSize.
						actor.allocListeners(totalSize);
						actor.setPhase(data3);
						actor.setKind(data4);
						actor.setAttackActive(neutral);
						// File coordinates are whole units and are shifted into 16.16 fixed point.
						actor.setSpawnPosition(x << 16, y << 16);
						actor.setSize(field13 << 16, field14 << 16);
						actor.createTrails();

						switch (id) {
							case 0 -> {
								boolean f1 = AssetFileCache.readByte() != 0;
								int f2 = AssetFileCache.readInt();
								int f3 = AssetFileCache.readInt();
								int f4 = AssetFileCache.readInt();
								int f5 = AssetFileCache.readInt();
								int f6 = AssetFileCache.readInt();
								int f7 = AssetFileCache.readInt();
								actor.setCharging(f1);
								actor.setStance(f2);
								actor.setRadius(f3);
								actor.setBaseSize(f4 << 16);
								// Degrees become a 65536-per-turn angle, so 90 gives 5898240 / 360
								// = 16384.
								actor.setBaseAngle((f5 << 16) / 360);
								actor.setChain(f6);
								actor.setChainMax(f7);
								// This reads the world created by the bounds segment.
								if (f2 == 0 && pw.getZoomLimit() == 0) {
									actor.raiseFlag();
								}
								actor.setActive(alive);
							}
							case 1 -> {
								actor.setBaseAngle((AssetFileCache.readInt() << 16) / 360);
								actor.setActive(alive);
							}
							case 2 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								actor.setRadius(f1);
								actor.setBaseAngle((f2 << 16) / 360);
								actor.setActive(alive);
							}
							case 3 -> {
								// Fixed emitter preset sized from the actor width
								if (actor.getKind() == 0) {
									ParticleEmitter emitter = new ParticleEmitter(ParticleSystem.get(4), 2, 200);
									// Emitter speed is width times 3/8, so a width of 1048576
									// gives 393216.
									emitter.setSpeed(actor.getWidth() * 192 >> 9);
									emitter.setScale(8192, 4096, 0);
									emitter.setSize(0, 65536, -32, 64);
									emitter.spawn(-1, actor.getX(), actor.getY(), 0, 0, 0);
									actor.setTrail(emitter);
								}
								actor.setActive(alive);
							}
							case 4 -> {
								actor.setBaseSize(AssetFileCache.readInt() << 16);
								actor.setActive(alive);
							}
							case 5, 16 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								int f3 = AssetFileCache.readInt();
								actor.setOpacity(f1);
								actor.setBaseAngle((f2 << 16) / 360);
								actor.setLane(f3);
								actor.setActive(alive);
							}
							case 6, 11, 12 -> {
								// Only the alive flag
								actor.setActive(alive);
							}
							case 7 -> {
								// Emitter configured from the scene data
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								int f3 = AssetFileCache.readInt();
								int f4 = AssetFileCache.readInt();
								int f5 = AssetFileCache.readInt();
								int f6 = AssetFileCache.readInt();
								// Four pairs read in this record are angles and get the same
								// degree conversion.
								int f7 = (AssetFileCache.readInt() << 16) / 360;
								int f8 = (AssetFileCache.readInt() << 16) / 360;
								int f9 = AssetFileCache.readInt();
								int f10 = AssetFileCache.readInt();
								int f11 = AssetFileCache.readInt();
								int f12 = AssetFileCache.readInt();
								int f13 = AssetFileCache.readInt();
								int f14 = AssetFileCache.readInt();
								int f15 = (AssetFileCache.readInt() << 16) / 360;
								int f16 = (AssetFileCache.readInt() << 16) / 360;
								int f17 = (AssetFileCache.readInt() << 16) / 360;
								int f18 = (AssetFileCache.readInt() << 16) / 360;
								int f19 = AssetFileCache.readInt();
								int f20 = AssetFileCache.readInt();
								int f21 = AssetFileCache.readInt();
								int f22 = AssetFileCache.readInt();
								int f23 = AssetFileCache.readInt();
								int f24 = AssetFileCache.readInt();
								int f25 = AssetFileCache.readInt();

								ParticleEmitter emitter = new ParticleEmitter(ParticleSystem.get(f2), f1, f4);
								// The emitter's velocity comes from the actor's size, not from the
								// file.
								emitter.setVelocity(actor.getWidth(), actor.getHeight());
								emitter.setCurve(f5 << 16, f6);
								emitter.setJitter(f7, f8);
								emitter.setSpinRange(f9 << 16, f10 << 16);
								// Each optional group of four is applied only if at least one
								// value is nonzero, so an all-zero group leaves the emitter's own
								// settings in place.
								if (f11 != 0 || f12 != 0 || f13 != 0 || f14 != 0) {
									emitter.setScale(f11, f12, f13);
								}
								if (f15 != 0 || f16 != 0 || f17 != 0 || f18 != 0) {
									emitter.setSize(f15, f16, f17, f18);
								}
								if (f19 != 0 || f20 != 0 || f21 != 0 || f22 != 0) {
									emitter.setRotation(f19, f20, f21, f22);
								}
								emitter.setOrigin(f23, f24);
								emitter.setAngularSpeed(f25);
								actor.setTrail(emitter);
								actor.setTrailId(f3);
								actor.setActive(alive);
							}
							case 8 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								int f3 = AssetFileCache.readInt();
								actor.setBaseAngle((f1 << 16) / 360);
								actor.setExtent(f2 << 16);
								actor.setPeriod(f3);
								// The base size is taken from half the width set above, not read
								// from the file.
								actor.setBaseSize(actor.getWidth() >> 1);
								actor.setActive(alive);
							}
							case 9 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								int f3 = AssetFileCache.readInt();
								actor.setBaseSize(f1 << 16);
								actor.setBaseAngle((f2 << 16) / 360);
								actor.setDelay(f3);
								actor.setActive(alive);
							}
							case 10 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								actor.setRangeStart(f1);
								actor.setRangeEnd(f2);
								actor.setActive(alive);
							}
							case 13 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								boolean f3 = AssetFileCache.readByte() != 0;
								actor.setRecoverTime(f1);
								actor.setRecovery(f2);
								actor.setLooping(f3);
								actor.setActive(alive);
							}
							case 14 -> {
								actor.setEnergy(AssetFileCache.readInt());
								actor.setActive(alive);
							}
							case 15 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								actor.setBaseAngle((f1 << 16) / 360);
								actor.setEnergyMax(f2);
								actor.setActive(alive);
							}
							// An unknown actor id has no known field layout, so the rest of the
							// stream cannot be parsed.
							default -> { actor = null; }
						}
						// This break leaves the record loop, and the cleared flag then ends the
						// segment loop.
						if (actor == null) { running = false; break; }

						// Add to the world's list for the actor's type
						switch (actor.getType()) {
							case 13 -> pw.addMarker(actor);
							case 5, 16 -> pw.addEntity(actor);
							default -> pw.addEffect(actor);
						}
					}
					// Skipped when an unknown actor type stopped loading
					if (running) Effect.setCapacity(totalSpriteSize);
				}
				case 3 -> { // EFFECTS
					for (;;) {
						int id = AssetFileCache.readInt();
						if (id == -1) break;
						int data3 = AssetFileCache.readInt();
						boolean data4 = AssetFileCache.readByte() != 0;
						int data5 = AssetFileCache.readInt();
						int data6 = AssetFileCache.readInt();

						// The common fields come first; the value field is later used as the id of
						// the owning actor.
						Effect ob = new Effect(id);
						ob.setValue(data3);
						ob.setActive(data4);
						ob.setGroup(data5);
						ob.setTrigger(data6);

						switch (id) {
							case 0 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								ob.setTarget(f1);
								ob.setStep(f2);
								Effect.register(ob);
							}
							case 1 -> {
								int f1 = AssetFileCache.readInt();
								boolean f2 = AssetFileCache.readByte() != 0;
								ob.setKey(f1);
								ob.setFlag(f2);
								Effect.register(ob);
							}
							case 2 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								int f3 = AssetFileCache.readInt();
								int f4 = AssetFileCache.readInt();
								int f5 = AssetFileCache.readInt();
								ob.setDx(f1 << 16);
								ob.setDy(f2 << 16);
								ob.setRotation((f3 << 16) / 360);
								ob.setRate(f4);
								ob.setShape(f5);
								Effect.register(ob);
							}
							case 3 -> {
								int f1 = AssetFileCache.readInt();
								boolean f2 = AssetFileCache.readByte() != 0;
								// The subject comes from actors already loaded; the result is
								// stored whether or not a match was found.
								ob.setSubject(pw.findById(f1));
								ob.setFlagValue(f2);
								Effect.register(ob);
							}
							case 4 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								ob.setKey(f1);
								ob.setParam(f2);
								Effect.register(ob);
							}
							case 5 -> {
								int f1 = AssetFileCache.readInt();
								Actor linked = pw.findById(f1);
								if (linked != null) {
									ob.setLinked(linked);
									Effect.register(ob);
								} else {
									// The break ends only this switch arm; the null effect then
									// stops loading through the check below.
									ob = null;
									running = false;
									break;
								}
							}
							case 6 -> {
								int f1 = AssetFileCache.readInt();
								int f2 = AssetFileCache.readInt();
								ob.setOffsetX(f1);
								ob.setOffsetY(f2);
								Effect.register(ob);
							}
							default -> { ob = null; }
						}

						// Any effect with an unknown id, or a type 5 effect whose linked actor is
						// missing, ends the load.
						if (ob == null) { running = false; break; }

						// Each effect is attached as a listener to the actor whose id equals its
						// value, so that actor must come from an earlier actor segment.
						Actor master = pw.findById(ob.getValue());
						if (master != null) {
							master.addListener(ob);
						} else {
							running = false;
							break;
						}
					}
				}
				case 4 -> done = true;
				default -> {} // unknown segment type — skip
			}
		}

		// Clearing the active flag after the loop lets EffectManager start handling events for
		// this world.
		pw.setActive(false);
		pw.setEnabled(true);

		return pw;
	}
}
