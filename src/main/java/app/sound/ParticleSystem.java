/*
 * Runs a fixed table of 25 particle pools. Each pool is built from an int preset and holds
 * parallel per-slot arrays of position, velocity, lifetime, frame phase and optional hue, alpha
 * and scale. init fills the table and must run before update, render or getEmitter. update
 * advances every live particle by elapsed time, applying timed steps, forces and kill rules, and
 * render draws only the pools whose group matches. Callers fetch a pool, call spawn, which returns
 * the slot used, and may pass that slot to setTarget.
 */
package app.sound;

import app.achievement.FixedMath;
import app.effect2.Camera;
import app.effect2.Creature;
import app.effect2.SpriteWorld;
import d.a.a.a.graphics.TextureManager;
import app.util2.SeedRandom;

public final class ParticleSystem {

	/**
	 * Live particle count; update and render stop scanning once they have met this many active
	 * slots, so it must match the active flags.
	 */
	private int activeCount;
	/**
	 * The next spawn starts its search one past this slot.
	 */
	private int lastSlot;
	/**
	 * True only during an update in which the period timer ran out; pools with flag 0x20 feed
	 * modifier only then.
	 */
	private boolean wrapped;
	/**
	 * Y position beyond which a pool with flag 0x40 and type 23 drops its particles.
	 */
	private int cullLimit;
	private int type;
	private int capacity;
	private int[] preset;
	/**
	 * Bit 0x1 enables hue, 0x2 alpha and 0x4 scale, and any of these three also runs the step
	 * list. Bit 0x8 randomizes the start phase, 0x10 steers toward a sprite, 0x20 feeds modifier
	 * and 0x40 enables culling.
	 */
	private int flags;
	/**
	 * render draws a pool only when called with this group.
	 */
	private int groupId;
	private int drag;
	/**
	 * Added to velocity per unit of elapsed time. Under flag 0x10, accelX is the steering strength
	 * and accelY the kill distance in whole units instead.
	 */
	private int accelX;
	private int accelY;
	private int phaseRate;
	/**
	 * When a frame cycle ends, bit 1 wraps the phase, bit 2 kills the particle, and with neither
	 * bit set the last frame is held.
	 */
	private int loopMode;
	/**
	 * Period of the pool timer that drives wrapped; a negative value disables the timer.
	 */
	private int period;
	private int timer;
	private ParticleEmitter modifier;
	/**
	 * Offset and count of the frame ids inside preset.
	 */
	private int presetStart;
	private int presetLength;
	private boolean[] active;
	private int[] tags;
	private int[] stepIndex;
	private int[] stepTimer;
	private int[] posX;
	private int[] posY;
	private int[] velX;
	private int[] velY;
	private int[] lifetime;
	/**
	 * 16.16 fraction of the frame cycle, where 65536 is one full pass.
	 */
	private int[] phase;
	private int[] hue;
	private int[] hueRate;
	private int[] alpha;
	private int[] alphaRate;
	private int[] scale;
	private int[] scaleRate;
	/**
	 * Per-slot sprite indices, allocated only for flag 0x10 pools.
	 */
	private int[] targetIds;

	private static ParticleSystem[] emitters;

	private ParticleSystem(int type, int capacity,
			int[] preset) {
		this.type = type;
		this.capacity = capacity;
		this.preset = preset;

		flags = preset[0];
		groupId = preset[1];
		drag = preset[2];
		accelX = preset[3];
		accelY = preset[4];
		phaseRate = preset[5];
		loopMode = preset[6];
		period = preset[7];
		timer = period;

		modifier = null;

		// Steps follow the header as triples, ended by -1 or 7; the frame
		// ids start right after that marker and run up to the next -1.
		int idx = 8;

		// Example with presetSlot1: the scan passes the triple at 8 and stops on the 7 at 11, so
		// frames start at 12 and the nine ids before the -1 give presetLength 9.
		while (idx < preset.length) {
			if (preset[idx] == -1 || preset[idx] == 7) {
				idx++;
				presetStart = idx;
				break;
			}

			idx += 3;
		}

		for (int idx2 = presetStart; idx2 < preset.length; idx2++) {
			if (preset[idx2] == -1) {
				presetLength = idx2 - presetStart;
				break;
			}
		}

		active = new boolean[this.capacity];
		tags = new int[this.capacity];
		stepIndex = new int[this.capacity];
		stepTimer = new int[this.capacity];
		posX = new int[this.capacity];
		posY = new int[this.capacity];
		velX = new int[this.capacity];
		velY = new int[this.capacity];
		lifetime = new int[this.capacity];
		phase = new int[this.capacity];
		hue = new int[this.capacity];
		hueRate = new int[this.capacity];
		alpha = new int[this.capacity];
		alphaRate = new int[this.capacity];
		scale = new int[this.capacity];
		scaleRate = new int[this.capacity];

		// Only steering pools get target ids; setTarget skips pools without them.
		if ((this.flags & 16) != 0) {
			targetIds = new int[this.capacity];
		}
	}

	public static void init() {
		// Loads 72 sprites starting at id 274 before the pools are built.
		TextureManager.loadSpriteRange(274, 72);

		emitters = new ParticleSystem[25];
		emitters[3] = new ParticleSystem(3, 8, presetSlot3);
		emitters[1] = new ParticleSystem(1, 8, presetSlot1);
		emitters[2] = new ParticleSystem(2, 8, presetSlot2);
		emitters[4] = new ParticleSystem(4, 32, presetSlot4);
		emitters[0] = new ParticleSystem(0, 128, presetSlot0);
		emitters[5] = new ParticleSystem(5, 128, presetSlot5);
		emitters[6] = new ParticleSystem(6, 8, presetSlot6);
		emitters[7] = new ParticleSystem(7, 8, presetSlot7);
		emitters[8] = new ParticleSystem(8, 8, presetSlot8);
		// Slots 9 and 10 share type 8, as 18 shares 17 and 21 shares 20; type only matters to the
		// follow-up spawn of type 1 in kill and to culling for type 23.
		emitters[9] = new ParticleSystem(8, 256, presetSlot9);
		emitters[10] = new ParticleSystem(8, 256, presetSlot10);
		emitters[11] = new ParticleSystem(11, 128, presetSlot11);
		emitters[12] = new ParticleSystem(12, 8, presetSlot12);
		emitters[13] = new ParticleSystem(13, 4, presetSlot13);
		emitters[14] = new ParticleSystem(14, 64, presetSlot14);
		emitters[15] = new ParticleSystem(15, 256, presetSlot15);
		emitters[16] = new ParticleSystem(16, 256, presetSlot16);
		emitters[17] = new ParticleSystem(17, 1, presetSlot17);
		emitters[18] = new ParticleSystem(17, 1, presetSlot18);
		emitters[19] = new ParticleSystem(19, 256, presetSlot19);
		emitters[20] = new ParticleSystem(20, 256, presetSlot20);
		emitters[21] = new ParticleSystem(20, 32, presetSlot21);
		emitters[22] = new ParticleSystem(22, 64, presetSlot22);
		emitters[23] = new ParticleSystem(23, 8, presetSlot23);
		emitters[24] = new ParticleSystem(24, 8, presetSlot24);
		// Pool 14 has flags 38, which include 0x20, so its live particles emit into pool 15
		// through this emitter each time its period of 150 wraps.
		ParticleEmitter e = new ParticleEmitter(emitters[15], 0, -1);

		e.setOrigin(0, 65536);
		e.setRadialPush(1048576, 16777216);
		e.setSize(0, 65536, -120, 240);
		e.setEmitPosition(-1, 0);
		emitters[14].modifier = e;
	}

	public static void update(int elapsed, SpriteWorld world) {
		for (int emitterIdx = 0; emitterIdx < 25; emitterIdx++) {
			if (emitters[emitterIdx] != null) {
				ParticleSystem ps = emitters[emitterIdx];

				// Example: with period 150, timer 10 and elapsed 16, the timer reaches -6, wrapped
				// is set and the timer becomes 144. A step longer than a whole period is clamped
				// to 0.
				if (ps.period >= 0) {
					ps.timer -= elapsed;

					if (ps.timer < 0) {
						ps.wrapped = true;
						ps.timer += ps.period;

						if (ps.timer < 0) {
							ps.timer = 0;
						}
					} else {
						ps.wrapped = false;
					}
				}

				// Counts live slots seen so the scan can stop early; a killed slot is not counted
				// because kill also lowers ps.activeCount.
				int activeCount = 0;

				for (int idx = 0; (idx < ps.capacity)
						&& (activeCount < ps.activeCount); idx++) {
					if (ps.active[idx]) {
						// A positive lifetime counts down and kills at zero. A lifetime of 0 dies
						// at the end of its frame cycle, and a negative one is never counted down.
						if (ps.lifetime[idx] > 0) {
							ps.lifetime[idx] -= elapsed;

							if (ps.lifetime[idx] <= 0) {
								ps.kill(idx);

								continue;
							}
						}

						// The move is velocity times elapsed shifted right by 12, so velX 4096
						// moves one unit per unit of elapsed time.
						ps.posX[idx] += ps.velX[idx] * elapsed >> 12;
						ps.posY[idx] += ps.velY[idx] * elapsed >> 12;
						ps.phase[idx] += ps.phaseRate * elapsed;

						if (ps.phase[idx] >= 65536) {
							if (ps.lifetime[idx] == 0) {
								ps.kill(idx);

								continue;
							}

							if ((ps.loopMode & 0x1) != 0) {
								ps.phase[idx] &= 65535;
							} else {
								if ((ps.loopMode & 0x2) != 0) {
									ps.kill(idx);

									continue;
								}

								ps.phase[idx] = 65535;
							}
						}

						int nextStep;
						int stepTime;
						int value;

						// Each expired step timer advances to the next triple of opcode, value and
						// duration and applies it. Example with presetSlot0: alpha is set to 0,
						// then alphaRate 512 reaches the 65536 clamp after 128 and holds until
						// 768, then alphaRate -512 fades the particle until the negative alpha
						// kills it.
						if (ps.flags != 0) {
							if (((ps.flags & 0x7) != 0)
									&& (ps.stepTimer[idx] >= 0)) {
								ps.stepTimer[idx] -= elapsed;

								if (ps.stepTimer[idx] < 0) {
									// A new particle has index -1 and timer 0, so its first update
									// applies the triple at offset 8 immediately.
									if (ps.stepIndex[idx] == -1) {
										ps.stepIndex[idx] = 0;
									} else {
										ps.stepIndex[idx] += 3;
									}

									nextStep = ps.stepIndex[idx] + 8;
									stepTime = ps.preset[(nextStep + 2)];
									value = ps.preset[(nextStep + 1)];
									ps.stepTimer[idx] = stepTime;

									switch (ps.preset[nextStep]) {
									case -1:
										// Parks the timer at -1 so that no further steps run for
										// this particle.
										ps.stepTimer[idx] = -1;
										break;
									case 1:
										ps.alpha[idx] = value;
										break;
									case 2:
										ps.alphaRate[idx] = value;
										break;
									case 3:
										ps.scale[idx] = value;
										break;
									case 4:
										ps.scaleRate[idx] = value;
										break;
									case 5:
										ps.hue[idx] = value;
										break;
									case 6:
										ps.hueRate[idx] = value;
										break;
									case 7:
										ps.kill(idx);

										continue;
									}
								}
							}

							if ((ps.flags & 0x2) != 0) {
								// Alpha is 16.16 with 65536 opaque; going below zero kills the
								// particle, and going above the top is clamped.
								ps.alpha[idx] += ps.alphaRate[idx] * elapsed;

								if (ps.alpha[idx] < 0) {
									ps.kill(idx);

									continue;
								}

								if (ps.alpha[idx] > 65536) {
									ps.alpha[idx] = 65536;
								}
							}

							if ((ps.flags & 0x4) != 0) {
								ps.scale[idx] += ps.scaleRate[idx] * elapsed;

								if (ps.scale[idx] <= 0) {
									ps.kill(idx);

									continue;
								}
							}

							if ((ps.flags & 0x1) != 0) {
								// Hue wraps within 0 to 65535, one full turn.
								ps.hue[idx] += ps.hueRate[idx] * elapsed;
								ps.hue[idx] &= 65535;
							}
						}

						if ((ps.flags & 0x10) != 0) {
							// When the world or the sprite is missing, the particle coasts at its
							// current velocity.
							if (world != null) {
								Creature sp = world
										.getSpriteAt(ps.targetIds[idx]);

								if (sp != null) {
									// The offset is normalized to a 16.16 unit vector, and accelX
									// along it is added to velocity, so a negative accelX pushes
									// away. A target closer than accelY whole units kills the
									// particle first, which keeps dist nonzero for the divisions
									// whenever accelY is at least 1.
									long dx = sp.getX() - ps.posX[idx];
									long dy = sp.getY() - ps.posY[idx];
									int dist = FixedMath.hypot((int) dx,
											(int) dy);

									if (dist >> 16 < ps.accelY) {
										ps.kill(idx);

										continue;
									}

									long dirX = (dx << 16) / dist;
									long dirY = (dy << 16) / dist;

									nextStep = (int) (dirX * ps.accelX * elapsed >> 16);
									stepTime = (int) (ps.accelX * dirY
											* elapsed >> 16);
									ps.velX[idx] = (nextStep + ps.velX[idx]);
									ps.velY[idx] = (stepTime + ps.velY[idx]);
								}
							}
						} else {
							if (ps.accelX != 0) {
								ps.velX[idx] += ps.accelX * elapsed;
							}

							if (ps.accelY != 0) {
								ps.velY[idx] += ps.accelY * elapsed;
							}
						}

						if (ps.drag > 0) {
							// The long cast keeps velocity times drag times elapsed from
							// overflowing. Drag 320 with elapsed 16 removes 5120/65536 of the
							// velocity, about 7.8 percent, per update.
							ps.velX[idx] -= (int) ((long) ps.velX[idx] * ps.drag
									* elapsed >> 16);
							ps.velY[idx] -= (int) ((long) ps.velY[idx] * ps.drag
									* elapsed >> 16);
						}

						if (((ps.flags & 0x20) != 0) && (ps.modifier != null)
								&& (ps.wrapped)) {
							// Children take this particle's position and velocity.
							ps.modifier.emitParticle(ps.posX[idx],
									ps.posY[idx], ps.velX[idx], ps.velY[idx]);
						}

						if (((ps.flags & 0x40) != 0) && (ps.type == 23)
								&& (ps.posY[idx] > ps.cullLimit)) {
							ps.kill(idx);
						}

						activeCount++;
					}
				}
			}
		}
	}

	/**
	 * Draws the pools of the given group in table order, each live particle at the frame its phase
	 * selects.
	 */
	public static void render(Camera camera, int groupId) {
		for (int emitterIdx = 0; emitterIdx < 25; emitterIdx++) {
			if ((emitters[emitterIdx] != null)
					&& (emitters[emitterIdx].groupId == groupId)) {
				ParticleSystem ps = emitters[emitterIdx];

				if (ps.activeCount > 0) {
					// These defaults are set once per pool, and flags are per pool, so a pool
					// lacking a bit draws every particle with that default.
					int alphaByte = 255;
					int rotationDeg = 0;
					int scaleVal = 65536;
					int activeCount = 0;

					for (int idx = 0; (idx < ps.capacity)
							&& (activeCount < ps.activeCount); idx++) {
						if (ps.active[idx]) {
							activeCount++;

							// Example: presetSlot3 has 11 frames from offset 9, so phase 32768
							// gives index 5 and frame 279.
							int phaseIdx = ps.phase[idx] * ps.presetLength >> 16;
							int textureId = ps.preset[(phaseIdx + ps.presetStart)];
							int screenX;
							int screenY;

							// Without a camera, world coordinates go through Camera's static
							// conversions instead of a view transform.
							if (camera != null) {
								screenX = camera.toScreenX(ps.posX[idx]);
								screenY = camera.toScreenY(ps.posY[idx]);
							} else {
								screenX = Camera.toCells(ps.posX[idx]);
								screenY = Camera.toCellCount(ps.posY[idx]);
							}

							if (ps.flags == 0) {
								TextureManager.drawSprite(textureId, screenX,
										screenY);
							} else {
								if ((ps.flags & 0x2) != 0) {
									// Example: alpha 32768 gives alphaByte 127, and hue 16384
									// gives 90 degrees.
									alphaByte = ps.alpha[idx] * 255 >> 16;
								}

								if ((ps.flags & 0x1) != 0) {
									rotationDeg = (ps.hue[idx] & 65535) * 360 >> 16;
								}

								if ((ps.flags & 0x4) != 0) {
									scaleVal = ps.scale[idx];
								}

								TextureManager.drawSpriteTransformed(textureId,
										screenX, screenY, rotationDeg,
										alphaByte, scaleVal);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null for table slots that were never filled.
	 */
	public static ParticleSystem getEmitter(int id) {
		return emitters[id];
	}

	/**
	 * After this, update, render and getEmitter need init again; reset alone tolerates the missing
	 * table.
	 */
	public static void shutdown() {
		TextureManager.unloadSpriteRange(274, 72);
		emitters = null;
	}

	/**
	 * Clears every pool without calling kill, so type 1 pools leave no follow-up particle in pool
	 * 2.
	 */
	public static void reset() {
		if (emitters != null) {
			for (int emitterIdx = 0; emitterIdx < 25; emitterIdx++) {
				if (emitters[emitterIdx] != null) {
					ParticleSystem ps = emitters[emitterIdx];

					for (int idx = 0; idx < ps.capacity; idx++) {
						ps.active[idx] = false;
					}

					ps.activeCount = 0;
				}
			}
		}
	}

	/**
	 * A dying type 1 particle leaves a still pool 2 particle at its spot, with full scale and
	 * alpha, lifetime 20000 and tag 1.
	 */
	private void kill(int index) {
		if (type == 1) {
			emitters[2].spawn(posX[index], posY[index], 0, 0, 0, 0, 65536, 0,
					65536, 0, 20000, 1);
		}

		active[index] = false;
		activeCount -= 1;
	}

	/**
	 * Wraps once around the pool, so with capacity 8 and lastSlot 7 the search starts at 0.
	 * Returns the slot, or -1 when every slot is live. Step state is reset so the first update
	 * applies the first step.
	 */
	public final int spawn(int posX, int posY, int velX, int velY, int hue,
			int hueRate, int scale, int scaleRate, int alpha, int alphaRate,
			int lifetime, int tag) {
		// Scan for a free slot, starting after the last one used.
		int checked = lastSlot + 1;

		for (int idx = 0; idx < capacity; idx++) {
			if (checked >= capacity) {
				checked = 0;
			}

			if (!active[checked]) {
				lastSlot = checked;
				active[checked] = true;
				this.velX[checked] = velX;
				this.velY[checked] = velY;
				this.posX[checked] = posX;
				this.posY[checked] = posY;
				this.hue[checked] = hue;
				this.hueRate[checked] = hueRate;
				this.scale[checked] = scale;
				this.scaleRate[checked] = scaleRate;
				this.alpha[checked] = alpha;
				this.alphaRate[checked] = alphaRate;
				this.lifetime[checked] = lifetime;
				stepIndex[checked] = -1;
				stepTimer[checked] = 0;

				if (((flags & 0x8) != 0) && (presetLength != 0)) {
					phase[checked] = (presetLength * SeedRandom.nextShort() / presetLength);
				} else {
					phase[checked] = 0;
				}

				tags[checked] = tag;

				activeCount += 1;

				return checked;
			}

			checked++;
		}

		return -1;
	}

	public final void setCullLimit(int limit) {
		cullLimit = limit;
	}

	/**
	 * Ignores a negative slot, such as the -1 from a full spawn, and pools without target ids.
	 */
	public final void setTarget(int slot, int targetId) {
		if (slot >= 0 && targetIds != null) {
			targetIds[slot] = targetId;
		}
	}

	/**
	 * Header words are flags, group, drag, accelX, accelY, phaseRate, loopMode and period; here a
	 * -1 right after the header means no steps, so frames start at 9.
	 */
	private static final int[] presetSlot3 = { 0, 3, 600, 0, 0, 160, 0, -1, -1,
			274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, -1 };

	private static final int[] presetSlot1 = { 6, 3, 100, 0, 700000, 170, 0,
			-1, 0, 0, 500, 7, 288, 289, 290, 291, 292, 293, 294, 295, 288, -1 };

	private static final int[] presetSlot2 = { 6, 3, 0, 0, 0, 200, 0, -1, 2,
			-32, 800, -1, 285, 286, 287, 286, -1 };

	private static final int[] presetSlot0 = { 14, 3, 320, 0, 0, 0, 0, -1, 1, 0,
			0, 2, 512, 768, 2, -512, 1048575, -1, 296, 297, 298, 299, 300, 301,
			-1 };

	private static final int[] presetSlot4 = { 7, 3, 320, 0, 0, 0, 0, -1, 1, 0,
			0, 4, 51, 0, 2, 512, 512, 4, 0, 0, 2, -512, 1048575, -1, 302, -1 };

	private static final int[] presetSlot6 = { 0, 3, 300, 0, 0, 300, 2, -1, -1,
			303, 304, 305, 306, 307, 308, 309, -1 };

	private static final int[] presetSlot7 = { 0, 3, 300, 0, 0, 300, 2, -1, -1,
			310, 311, 312, 313, 314, 315, 316, -1 };

	private static final int[] presetSlot8 = { 14, 3, 170, 0, -33200, 0, 0, -1,
			1, 0, 0, 4, 8, 0, 2, 128, 1536, 2, -256, 1048575, -1, 317, 318, 319,
			320, -1 };

	private static final int[] presetSlot9 = { 15, 2, 0, 0, 0, 0, 0, -1, 1, 0,
			0, 2, 640, 4096, 2, -32, 1048575, -1, 321, 322, 323, 324, -1 };

	private static final int[] presetSlot10 = { 15, 2, 0, 0, 0, 0, 0, -1, 1, 0,
			0, 2, 640, 4096, 2, -32, 1048575, -1, 325, 326, 327, 328, -1 };

	private static final int[] presetSlot11 = { 7, 1, 0, 0, 0, 0, 0, -1, 1, 0,
			0, 2, 512, 256, 2, -128, 1048575, -1, 329, -1 };

	private static final int[] presetSlot5 = { 11, 3, 80, 0, 0, 0, 0, -1, -1,
			331, 332, 333, -1 };

	private static final int[] presetSlot12 = { 6, 3, 80, 0, 0, 0, 0, -1, 1, 0,
			0, 4, 32, 0, 2, 512, 256, 2, -128, 1048575, -1, 334, -1 };

	private static final int[] presetSlot13 = { 6, 4, 80, 0, 0, 0, 0, -1, 1,
			32768, 0, 4, 128, 256, 2, -128, 1048575, -1, 362, -1 };

	private static final int[] presetSlot14 = { 38, 3, 20, 0, 0, 200, 1, 150, 1,
			0, 0, 2, 512, 256, 2, -128, 8192, -1, 338, 339, 340, 341, -1 };

	private static final int[] presetSlot15 = { 7, 3, 80, 0, 0, 0, 0, -1, 1, 0,
			0, 2, 192, 256, 2, -192, 768, -1, 342, -1 };

	private static final int[] presetSlot16 = { 27, 3, 80, 64000, 1, 0, 0, -1,
			-1, 335, 336, 337, -1 };

	/**
	 * The frame list runs 52 to 59 and back to 52, so the cycle plays forward and then in reverse.
	 */
	private static final int[] presetSlot17 = { 5, 3, 40, -15000, -42400, 60, 1,
			-1, 6, -64, 0, 4, 7, 768, -1, 52, 53, 54, 55, 56, 57, 58, 59, 58,
			57, 56, 55, 54, 53, 52, -1 };

	private static final int[] presetSlot18 = { 6, 2, 40, -9000, -25440, 0, 1,
			-1, 2, -14, 0, 4, -1, 0, -1, 60, -1 };

	private static final int[] presetSlot19 = { 18, 2, 110, 64000, 32, 0, 0, -1,
			1, 0, 0, 2, 576, 96, 2, -256, 288, -1, 345, -1 };

	private static final int[] presetSlot20 = { 18, 2, 110, -64000, 32, 0, 0,
			-1, 1, 0, 0, 2, 160, 288, 2, -368, 288, -1, 345, -1 };

	private static final int[] presetSlot21 = { 11, 1, 40, 0, 254400, 0, 0, -1,
			1, 0, 0, 2, 672, 288, 2, -112, 288, -1, 616, 617, 618, -1 };

	/**
	 * Flags 65 combine hue with culling; this is the only preset with bit 0x40, matching type 23.
	 */
	private static final int[] presetSlot23 = { 65, 0, 20, 0, 254400, 0, 0, -1,
			-1, 619, -1 };

	private static final int[] presetSlot22 = { 7, 0, 530, 0, 0, 0, 0, -1, -1,
			620, -1 };

	private static final int[] presetSlot24 = { 7, 1, 0, 0, 0, 0, 0, -1, 1, 0,
			0, 2, 512, 256, 2, -128, 1048575, -1, 330, -1 };
}
