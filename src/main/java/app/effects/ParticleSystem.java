/*
 * Simulates and draws pooled sprite particles, with one fixed-capacity pool per effect. Each pool
 * is configured by an int preset holding a header, a per-particle script of (op, value, time)
 * triples and a list of sprite ids. init builds the pools into the static particles table and
 * loads their textures; callers take a pool through get, add particles with spawn, and use
 * setTarget or setClip where the pool's flags need them. update steps every live particle by dT
 * and kills it when a timer, fade, scale, animation end, range or clip test ends it, and render
 * draws the live particles of one group. Flag bits choose the behaviour: 1 hue, 2 alpha, 4 scale,
 * 8 random start phase, 0x10 homing, 0x20 listener emission, 0x40 clipping.
 */
package app.effects;

import app.leaderboard.service.FriendsCallback;
import app.physics.sim.Actor;
import app.physics.sim.Camera;
import app.physics.sim.PhysicsWorld;
import app.util.tables.SeedRandom;
import gl.texture.TextureCache;

public final class ParticleSystem
{
	// preset layout: flags, groupId, drag, accelX, accelY, anim speed, wrap flags, emit period,
	// then a frame script of (op, value, time) triples ended by -1 or 7,
	// then the sprite frame ids ended by -1
	private static final int[] fountainPreset =
	{
		14,			// flags
		3,			// groupId
		320,		// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		2, 512, 768,
		2, -512, 1048575,
		-1,
		296, 297, 298, 299, 300, 301,
		-1};

	/**
	 * Spark has no script (the -1 right after the header) and flags 0, so it is drawn plain. Anim
	 * speed 160 with dT 16 adds 2560 to phase per update, ending its 11-frame animation after 26
	 * updates.
	 */
	private static final int[] sparkPreset =
	{
		0,			// flags
		3,			// groupId
		600,		// drag
		0,			// accelX
		0,			// accelY
		160,		// anim speed
		0,			// wrap flags
		-1,			// emit period
		-1,
		274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284,
		-1};

	/**
	 * The 7 ends the script early. The first step applies op 0, which matches no case but waits
	 * 500. The next step reads 7 and kills the particle, and because this pool has type 1, kill
	 * then starts a ring particle at the same spot.
	 */
	private static final int[] burstPreset =
	{
		6,			// flags
		3,			// groupId
		100,		// drag
		0,			// accelX
		700000,		// accelY
		170,		// anim speed
		0,			// wrap flags
		-1,			// emit period
		0, 0, 500,
		7,
		288, 289, 290, 291, 292, 293, 294, 295, 288,
		-1};

	/**
	 * Ring particles lose 32 alpha per time unit, so one spawned at full alpha 65536 by kill
	 * disappears after about 2048 units, well inside its 20000 life.
	 */
	private static final int[] ringPreset =
	{
		6,			// flags
		3,			// groupId
		0,			// drag
		0,			// accelX
		0,			// accelY
		200,		// anim speed
		0,			// wrap flags
		-1,			// emit period
		2, -32, 800,
		-1,
		285, 286, 287, 286,
		-1};

	private static final int[] steamPreset =
	{
		7,			// flags
		3,			// groupId
		320,		// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		4, 51, 0,
		2, 512, 512,
		4, 0, 0,
		2, -512, 1048575,
		-1,
		302,
		-1};

	private static final int[] flashPreset =
	{
		11,			// flags
		3,			// groupId
		80,			// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		-1,
		331, 332, 333,
		-1};

	private static final int[] trailPreset =
	{
		0,			// flags
		3,			// groupId
		300,		// drag
		0,			// accelX
		0,			// accelY
		300,		// anim speed
		2,			// wrap flags
		-1,			// emit period
		-1,
		303, 304, 305, 306, 307, 308, 309,
		-1};

	private static final int[] trailAltPreset =
	{
		0,			// flags
		3,			// groupId
		300,		// drag
		0,			// accelX
		0,			// accelY
		300,		// anim speed
		2,			// wrap flags
		-1,			// emit period
		-1,
		310, 311, 312, 313, 314, 315, 316,
		-1};

	private static final int[] sizzlePreset =
	{
		14,			// flags
		3,			// groupId
		170,		// drag
		0,			// accelX
		-33200,		// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		4, 8, 0,
		2, 128, 1536,
		2, -256, 1048575,
		-1,
		317, 318, 319, 320,
		-1};

	private static final int[] puffPreset =
	{
		15,			// flags
		2,			// groupId
		0,			// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		2, 640, 4096,
		2, -32, 1048575,
		-1,
		321, 322, 323, 324,
		-1};

	private static final int[] puffAltPreset =
	{
		15,			// flags
		2,			// groupId
		0,			// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		2, 640, 4096,
		2, -32, 1048575,
		-1,
		325, 326, 327, 328,
		-1};

	private static final int[] smokePreset =
	{
		7,			// flags
		1,			// groupId
		0,			// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		2, 512, 256,
		2, -128, 1048575,
		-1,
		329,
		-1};

	private static final int[] glowPreset =
	{
		6,			// flags
		3,			// groupId
		80,			// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		4, 32, 0,
		2, 512, 256,
		2, -128, 1048575,
		-1,
		334,
		-1};

	private static final int[] ghostPreset =
	{
		6,			// flags
		4,			// groupId
		80,			// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 32768, 0,
		4, 128, 256,
		2, -128, 1048575,
		-1,
		362,
		-1};

	/**
	 * Emit period 150 makes the pool expire once per 150 units; with flag 0x20 each live particle
	 * then calls the listener. With dT 16, after 10 updates lifeRemaining is -10, expired is set
	 * and the countdown restarts at 140.
	 */
	private static final int[] shockPreset =
	{
		38,			// flags
		3,			// groupId
		20,			// drag
		0,			// accelX
		0,			// accelY
		200,		// anim speed
		1,			// wrap flags
		150,		// emit period
		1, 0, 0,
		2, 512, 256,
		2, -128, 8192,
		-1,
		338, 339, 340, 341,
		-1};

	private static final int[] dustPreset =
	{
		7,			// flags
		3,			// groupId
		80,			// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		2, 192, 256,
		2, -192, 768,
		-1,
		342,
		-1};

	private static final int[] confettiPreset =
	{
		27,			// flags
		3,			// groupId
		80,			// drag
		64000,		// accelX
		1,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		-1,
		335, 336, 337,
		-1};

	/**
	 * Wrap flag 1 loops the 15-frame animation instead of ending it; flags 5 enable hue and scale,
	 * which the script drives through ops 6 and 4.
	 */
	private static final int[] rainPreset =
	{
		5,			// flags
		3,			// groupId
		40,			// drag
		-15000,		// accelX
		-42400,		// accelY
		60,			// anim speed
		1,			// wrap flags
		-1,			// emit period
		6, -64, 0,
		4, 7, 768,
		-1,
		52, 53, 54, 55, 56, 57, 58, 59, 58, 57, 56, 55, 54, 53, 52,
		-1};

	private static final int[] snowPreset =
	{
		6,			// flags
		2,			// groupId
		40,			// drag
		-9000,		// accelX
		-25440,		// accelY
		0,			// anim speed
		1,			// wrap flags
		-1,			// emit period
		2, -14, 0,
		4, -1, 0,
		-1,
		60,
		-1};

	/**
	 * Flag 0x10 turns accelX into a pull toward the particle's target actor and accelY into a kill
	 * radius: these die once within 32 whole units of it.
	 */
	private static final int[] leftSparkPreset =
	{
		18,			// flags
		2,			// groupId
		110,		// drag
		64000,		// accelX
		32,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		2, 576, 96,
		2, -256, 288,
		-1,
		345,
		-1};

	/**
	 * A negative pull pushes particles away from their target instead.
	 */
	private static final int[] rightSparkPreset =
	{
		18,			// flags
		2,			// groupId
		110,		// drag
		-64000,		// accelX
		32,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		2, 160, 288,
		2, -368, 288,
		-1,
		345,
		-1};

	private static final int[] swirlPreset =
	{
		11,			// flags
		1,			// groupId
		40,			// drag
		0,			// accelX
		254400,		// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		2, 672, 288,
		2, -112, 288,
		-1,
		616, 617, 618,
		-1};

	/**
	 * Flags 65 combine hue with the 0x40 clip test, which kills particles of this type-23 pool
	 * once posY passes the value given to setClip.
	 */
	private static final int[] debrisPreset =
	{
		65,			// flags
		0,			// groupId
		20,			// drag
		0,			// accelX
		254400,		// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		-1,
		619,
		-1};

	private static final int[] orbPreset =
	{
		7,			// flags
		0,			// groupId
		530,		// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		-1,
		620,
		-1};

	private static final int[] wispPreset =
	{
		7,			// flags
		1,			// groupId
		0,			// drag
		0,			// accelX
		0,			// accelY
		0,			// anim speed
		0,			// wrap flags
		-1,			// emit period
		1, 0, 0,
		2, 512, 256,
		2, -128, 1048575,
		-1,
		330,
		-1};

	/**
	 * Indexed by effect id; filled by init and nulled by release.
	 */
	private static ParticleSystem[] particles;
	private int 					groupId;
	private int[] 					alpha;
	private int[] 					scale;
	private int[] 					scaleSpeed;
	private int[] 					hue;
	private int[] 					hueSpeed;
	private int 					type;
	private int[] 					particleType;
	private int[] 					frameIndex;
	private int[] 					frameTimer;
	private int[] 					alphaSpeed;
	private int[] 					velY;
	private int 					capacity;
	private int 					flags;
	private int 					drag;
	private int 					accelX;
	private int 					accelY;
	private int 					speed;
	private int 					wrapFlags;
	/**
	 * Emit period from config[7]; a negative value disables the pool timer, so expired stays
	 * false.
	 */
	private int 					lifeLength;
	private int 					lifeRemaining;
	/**
	 * configOffset is the index of the first sprite id in config, and frameCount is the number of
	 * ids before its closing -1.
	 */
	private int 					configOffset;
	private int 					frameCount;
	/**
	 * Number of active slots; update and render stop scanning once they have visited this many.
	 */
	private int 					liveCount;
	/**
	 * Slot last filled by spawn; the next search starts just after it.
	 */
	private int 					lastIndex;
	private int 					clipZ;
    private int[] 					config;
    private int[] 					velX;
    private ParticleEmitter			listener;
    private boolean 				expired;
    private boolean[] 				active;
    private int[] 					posX;
    private int[] 					posY;
    private int[] 					lifeTimer;
    private int[] 					target;
    private int[] 					phase;

	private ParticleSystem(int type, int capacity, int[] config)
	{
		this.type = type;
		this.capacity = capacity;
		this.config = config;

		this.flags = this.config[0];
		this.groupId = this.config[1];
		this.drag = this.config[2];
		this.accelX = this.config[3];
		this.accelY = this.config[4];
		this.speed = this.config[5];

		this.wrapFlags = this.config[6];
		this.lifeLength = this.config[7];
		this.lifeRemaining = this.lifeLength;
		this.listener = null;

		// --- skip the frame script to find where the sprite frames start
		for (int i = 8; i < this.config.length; i += 3)
		{
			// Script triples start at index 8 and end at -1 or op 7, and sprite ids follow that
			// marker: spark has -1 at index 8, so its frames start at 9; burst has 7 at 11, so its
			// frames start at 12.
			if (this.config[i] == -1)
			{
				this.configOffset = i + 1;
				break;
			}
			if (this.config[i] == 7)
			{
				this.configOffset = i + 1;
				break;
			}
		}

		// --- get animation length by finding the terminating value
		for (int i = this.configOffset; i < this.config.length; i++)
		{
			// Spark's ids 274 to 284 give frameCount 11.
			if (this.config[i] == -1)
			{
				this.frameCount = i - this.configOffset;
				break;
			}
		}

		active = new boolean[this.capacity];
		particleType = new int[this.capacity];
		frameIndex = new int[this.capacity];
		frameTimer = new int[this.capacity];
		posX = new int[this.capacity];
		posY = new int[this.capacity];
		velX = new int[this.capacity];
		velY = new int[this.capacity];
		lifeTimer = new int[this.capacity];
		phase = new int[this.capacity];
		hue = new int[this.capacity];
		hueSpeed = new int[this.capacity];
		alpha = new int[this.capacity];
		alphaSpeed = new int[this.capacity];
		scale = new int[this.capacity];
		scaleSpeed = new int[this.capacity];

		// Only homing pools get a target array; setTarget ignores the others.
		if ((this.flags & 0x10) != 0)
		{
			target = new int[this.capacity];
		}
	}

	public static void init()
	{
		// Loads the 72 texture ids from 274 upward; release unloads the same range.
		TextureCache.loadRange(274, 72);

		particles = new ParticleSystem[25];

		// The first argument is the type that kill checks for 1 and the clip test checks for 23;
		// pools 9, 10, 18 and 21 reuse another pool's type.
		particles[3]		= new ParticleSystem(3, 8, sparkPreset);
		particles[1]		= new ParticleSystem(1, 8, burstPreset);
		particles[2]		= new ParticleSystem(2, 8, ringPreset);
		particles[4]		= new ParticleSystem(4, 32, steamPreset);
		particles[0]		= new ParticleSystem(0, 128, fountainPreset);
		particles[5]		= new ParticleSystem(5, 128, flashPreset);
		particles[6] 		= new ParticleSystem(6, 8, trailPreset);
		particles[7] 		= new ParticleSystem(7, 8, trailAltPreset);
		particles[8] 		= new ParticleSystem(8, 8, sizzlePreset);
		particles[9] 		= new ParticleSystem(8, 256, puffPreset);
		particles[10] 		= new ParticleSystem(8, 256, puffAltPreset);
		particles[11] 		= new ParticleSystem(11, 128, smokePreset);
		particles[12]		= new ParticleSystem(12, 8, glowPreset);
		particles[13]		= new ParticleSystem(13, 4, ghostPreset);
		particles[14]		= new ParticleSystem(14, 64, shockPreset);
		particles[15]		= new ParticleSystem(15, 256, dustPreset);
		particles[16]		= new ParticleSystem(16, 256, confettiPreset);
		particles[17]		= new ParticleSystem(17, 1, rainPreset);
		particles[18]		= new ParticleSystem(17, 1, snowPreset);
		particles[19]		= new ParticleSystem(19, 256, leftSparkPreset);
		particles[20]		= new ParticleSystem(20, 256, rightSparkPreset);
		particles[21]		= new ParticleSystem(20, 32, swirlPreset);
		particles[22]		= new ParticleSystem(22, 64, orbPreset);
		particles[23] 		= new ParticleSystem(23, 8, debrisPreset);
		particles[24]		= new ParticleSystem(24, 8, wispPreset);

		// An emitter built over pool 15 becomes pool 14's listener, which update calls on expiring
		// updates.
		ParticleEmitter expansion = new ParticleEmitter(particles[15], 0x00000000, -1);
		expansion.setJitter(0,65536);
		expansion.setSpinRange(0x00100000, 0x01000000);
		expansion.setSize(0,65536, -120, 240);
		expansion.setOrigin(-1, 0);
		particles[14].listener = expansion;
	}

	/**
	 * Each pool first runs its period timer. Every live particle is then stepped in slot order:
	 * life countdown, movement, phase, script, alpha, scale and hue, then homing or constant
	 * acceleration, drag, listener emission and clipping. A kill before the clip test skips the
	 * remaining steps for that slot.
	 */
	public static void update(int dT, PhysicsWorld world)
	{
		int            nextPart;
		ParticleSystem part;

		for (int i = 0; i < 25; i++)
		{
			if (particles[i] == null)
			{
				continue;
			}

			part = particles[i];

			if (part.lifeLength >= 0)
			{
				part.lifeRemaining -= dT;

				if (part.lifeRemaining < 0)
				{
					part.expired = true;

					// reset
					part.lifeRemaining += part.lifeLength;

					// When dT exceeds the time left plus a whole period, the countdown restarts at
					// 0 and the next update expires again. For example, remaining 10, dT 200 and
					// period 150 give -40, which is clamped to 0.
					if (part.lifeRemaining < 0)
					{
						part.lifeRemaining = 0;
					}
				}
				else
				{
					part.expired = false;
				}
			}

			nextPart = 0;

			// Scanning stops once liveCount particles have been visited, so free slots past the
			// last live one cost nothing.
			for (int j = 0; j < part.capacity; j++)
			{
				if (nextPart >= part.liveCount)
				{
					break;
				}
				if (!part.active[j])
				{
					continue;
				}

				// life update
				if (part.lifeTimer[j] > 0)
				{
					// A positive lifeTimer counts down and kills at zero; a particle spawned with
					// life 0 has no countdown and dies below when its phase reaches the animation
					// end.
					part.lifeTimer[j] -= dT;

					if (part.lifeTimer[j] <= 0)
					{
						part.kill(j);
						continue;
					}
				}

				// movement
				part.posX[j] += (part.velX[j] * dT) >> 12;
				// Velocity times dT is shifted right by 12 bits, so velocity 4096 moves one
				// position unit per time unit.
				part.posY[j] += (part.velY[j] * dT) >> 12;

				part.phase[j] += part.speed * dT;

				// Phase is 16-bit fixed point, and 0x10000 means the animation ended: wrap flag 1
				// loops it, wrap flag 2 kills, and otherwise it holds on the last frame at 65535.
				if (part.phase[j] >= 0x00010000)
				{
					if (part.lifeTimer[j] == 0)
					{
						part.kill(j);
						continue;
					}

					if ((part.wrapFlags & 1) != 0)
					{
						part.phase[j] &= 0x0000FFFF;
					}
					else if ((part.wrapFlags & 2) != 0)
					{
						part.kill(j);
						continue;
					}
					else
					{
						part.phase[j] = 65535;
					}
				}
				if (part.flags != 0)
				{
					if ((part.flags & 7) != 0)
					{
						// The script advances one entry each time frameTimer drops below zero.
						// Spawn sets frameIndex -1 and frameTimer 0, so the first update applies
						// entry 0, and each entry's time delays the next. Op -1 sets frameTimer to
						// -1, which stops the script for good.
						if (part.frameTimer[j] >= 0)
						{
							part.frameTimer[j] -= dT;
							if (part.frameTimer[j] < 0)
							{
								if (part.frameIndex[j] == -1)
								{
									part.frameIndex[j] = 0;
								}
								else
								{
									part.frameIndex[j] += 3;
								}


								int offset = 8 + part.frameIndex[j];
								int val = part.config[offset + 1];
								part.frameTimer[j] = part.config[offset + 2];

								switch (part.config[offset])
								{
									case 4:
										part.scaleSpeed[j] = val;
										break;
									case 1:
										part.alpha[j] = val;
										break;
									case 2:
										part.alphaSpeed[j] = val;
										break;
									case 3:
										part.scale[j] = val;
										break;
									case 5:
										part.hue[j] = val;
										break;
									case 6:
										part.hueSpeed[j] = val;
										break;
									case -1:
										part.frameTimer[j] = -1;
										break;
									case 7:
										part.kill(j);
										continue;
								}
							}
						}
					}

					// alpha modulation
					if ((part.flags & 2) != 0)
					{
						// Alpha uses 65536 as fully opaque; it is clamped there, and the particle
						// dies once alpha goes negative. For fountain, alphaSpeed 512 for 768
						// units saturates at 65536, then -512 fades it out in about 128 units.
						part.alpha[j] += (part.alphaSpeed[j] * dT);
						if (part.alpha[j] < 0)
						{
							part.kill(j);
							continue;
						}
						else if (part.alpha[j] > 65536)
						{
							part.alpha[j] = 65536;
						}
					}

					// scale modulation
					if ((part.flags & 4) != 0)
					{
						// A scale at or below zero kills the particle.
						part.scale[j] += part.scaleSpeed[j] * dT;

						if (part.scale[j] <= 0)
						{
							part.kill(j);
							continue;
						}
					}

					// change hue
					if ((part.flags & 1) != 0)
					{
						// Hue wraps within 0 to 65535; render turns it into degrees.
						part.hue[j] += part.hueSpeed[j] * dT;
						part.hue[j] &= 0xFFFF;
					}
				}

				// The offset to the target actor is divided by its fixed-point distance from
				// FriendsCallback.fixedMagnitude and scaled by accelX and dT into a velocity
				// change. The particle dies once the whole-unit distance falls below accelY.
				// Without a world or a live target, velocity is left as it is.
				if ((part.flags & 0x10) != 0)
				{
					if (world != null)
					{
						Actor target = world.getEntity(part.target[j]);

						if (target != null)
						{
							long diffX = target.getX() - part.posX[j];
							long diffY = target.getY() - part.posY[j];

							int distFixed = FriendsCallback.fixedMagnitude((int) diffX, (int) diffY);
							int dist = distFixed >> 16;

							if (dist < part.accelY)
							{
								part.kill(j);
								continue;
							}
							else
							{
								diffX = (diffX << 16) / distFixed;
								diffY = (diffY << 16) / distFixed;

								int dX = (int) ((diffX * part.accelX * dT) >> 16);
								int dY = (int) ((part.accelX * diffY * dT) >> 16);

								part.velX[j] = dX + part.velX[j];
								part.velY[j] = dY + part.velY[j];
							}
						}
					}
				}
				else
				{
					if (part.accelX != 0)
					{
						// Non-homing pools add accelX and accelY times dT to the velocity every
						// update.
						part.velX[j] += part.accelX * dT;
					}
					if (part.accelY != 0)
					{
						part.velY[j] += part.accelY * dT;
					}
				}

				if (part.drag > 0)
				{
					// Drag removes velocity*drag*dT/65536 each update; drag 320 with dT 16 gives
					// 5120/65536, about 7.8 percent. The long casts keep the product from
					// overflowing int.
					part.velX[j] -= (int) ((long) part.velX[j] * (long) part.drag * (long) dT >> 16);
					part.velY[j] -= (int) ((long) part.velY[j] * (long) part.drag * (long) dT >> 16);
				}

				if ((part.flags & 0x20) != 0)
				{
					if (part.listener != null)
					{
						// Fires only on updates where the pool's period timer has just run out.
						if (part.expired)
						{
							part.listener.emit(part.posX[j], part.posY[j], part.velX[j], part.velY[j]);
						}
					}
				}

				if ((part.flags & 0x40) != 0)
				{
					if (part.type == 23)
					{
						if (part.posY[j] > part.clipZ)
						{
							part.kill(j);
						}
					}
				}
				nextPart++;
			}
		}
	}

	// render
	public static void render(Camera camera, int groupId)
	{
		// The opaque, unrotated, 1.0-scale defaults stand for channels the pool's flags do not
		// animate. They are set once per pool because all its particles share the flags.
		int angle, alpha, scale, nextPart, type;
		ParticleSystem part;

		for (int i = 0; i < 25; i++)
		{
			if (particles[i] == null)
			{
				continue;
			}

			part = particles[i];

			if (part.groupId == groupId)
			{
				if (part.liveCount > 0)
				{
					nextPart = 0;
					alpha = 0xFF;
					angle = 0;
					scale = 0x00010000;

					for (int j = 0; j < part.capacity; j++)
					{
						if (nextPart >= part.liveCount)
						{
							break;
						}
						if (!part.active[j])
						{
							continue;
						}

						nextPart++;

						// Frame index = phase*frameCount>>16: phase 32768 over 11 frames selects
						// frame 5, then its sprite id is looked up after configOffset.
						type = ((part.phase[j] * part.frameCount) >> 16);
						type = part.config[type + part.configOffset];

						int drawX, drawY;

						// Without a camera, positions are converted with Camera's static
						// fixed-point helpers.
						if (camera != null)
						{
							drawX = camera.toScreenX(part.posX[j]);
							drawY = camera.toScreenY(part.posY[j]);
						}
						else
						{
							drawX = Camera.fixedToPixels(part.posX[j]);
							drawY = Camera.fixedToPixelsAlt(part.posY[j]);
						}

						if (part.flags == 0)
						{
							TextureCache.draw(type, drawX, drawY);
						}
						else
						{
							if ((part.flags & 2) != 0)
							{
								// Alpha 65536 maps to 255, and hue 16384 maps to 90 degrees.
								alpha = part.alpha[j] * 255;
								alpha = (alpha >> 16);
							}
							if ((part.flags & 1) != 0)
							{
								angle = (part.hue[j] & 0xFFFF);
								angle = (angle * 360) >> 16;
							}
							if ((part.flags & 4) != 0)
							{
								scale = part.scale[j];
							}

							TextureCache.draw(type, drawX, drawY, angle, alpha, scale);
						}
					}
				}
			}
		}
	}

	/**
	 * No bounds or null check: typ must be 0 to 24, and init must have run.
	 */
	public static ParticleSystem get(int typ)
	{
		return particles[typ];
	}

	public static void release()
	{
		TextureCache.unloadRange(274, 72);
		particles = null;
	}

	/**
	 * Deactivates every particle but keeps the pool timers, expired flags and lastIndex.
	 */
	public static void reset()
	{
		ParticleSystem part;

		if (particles != null)
		{
			for (int i = 0; i < 25; i++)
			{
				if (particles[i] == null)
				{
					continue;
				}

				part = particles[i];

				for (int j = 0; j < part.capacity; j++)
				{
					part.active[j] = false;
				}
				part.liveCount = 0;
			}
		}
	}

	/**
	 * Call only for an active slot, since every call lowers liveCount. A dying type-1 particle
	 * spawns a fully opaque ring particle with life 20000 at its position.
	 */
	private void kill(int particle)
	{
		if (type == 1)
		{
			particles[2].spawn(posX[particle],
					posY[particle],
					0, 0,
					0,
					0,
					0x00010000,
					0,
					0x00010000,
					0,
					20000,
					1);
		}

		this.active[particle] = false;
		this.liveCount--;
	}

	/**
	 * Searches slots round-robin from just after lastIndex, wrapping once: with capacity 8 and
	 * lastIndex 6 it tries 7, then 0, 1 and so on. Returns the slot, or -1 when all slots are in
	 * use and the particle is dropped.
	 */
	public final int spawn(int x,
						   int y,
						   int vX,
						   int vY,
						   int h,
						   int hSpd,
						   int s,
						   int sSpd,
						   int a,
						   int aSpd,
						   int life,
						   int t)
	{
		int max = this.capacity;
		int idx = -1;
		int node = this.lastIndex + 1;

		for (int i = 0; i < max; i++)
		{
			if (node >= max)
			{
				node = 0;
			}

			if (this.active[node])
			{
				node++;
				continue;
			}

			idx = node;
			this.lastIndex = idx;
			this.active[idx] = true;
			this.particleType[idx] = t;

			this.posX[idx] = x;
			this.posY[idx] = y;
			this.velX[idx] = vX;
			this.velY[idx] = vY;
			this.lifeTimer[idx] = life;
			this.alpha[idx] = a;
			this.alphaSpeed[idx] = aSpd;
			this.frameIndex[idx] = -1;
			this.frameTimer[idx] = 0;
			this.hue[idx] = h;
			this.hueSpeed[idx] = hSpd;
			this.scale[idx] = s;
			this.scaleSpeed[idx] = sSpd;

			// Flag 8 takes the start phase from SeedRandom.nextWord(), so particles of one pool
			// can begin on different frames.
			if ((this.flags & 8) != 0)
			{
				if (this.frameCount != 0)
				{
					this.phase[idx] = ((this.frameCount * SeedRandom.nextWord()) / this.frameCount);
				}
				else
				{
					this.phase[idx] = 0;
				}
			}
			else
			{
				this.phase[idx] = 0;
			}

			this.liveCount++;
			break;
		}
		return idx;
	}

	public final void setClip(int z)
	{
		this.clipZ = z;
	}

	/**
	 * idx is a slot returned by spawn; -1 and pools without a target array are ignored.
	 */
	public final void setTarget(int idx, int val)
	{
		if (idx >= 0 && this.target != null)
		{
			this.target[idx] = val;
		}
	}
}
