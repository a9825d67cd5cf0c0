/*
 * Spawns particles into a ParticleSystem, either on a timer through update or all at once through
 * burst. Each particle's position, velocity, scale, size and fade are drawn from the configured
 * ranges. setOrigin, setRadialPush, setScale, setSize and setFade each turn on one bit of
 * activeFeatures; emitParticle reads only the groups whose bit is set and uses defaults for the
 * rest. The constructor's kind chooses how spawn positions are scattered. start arms the emitter
 * for a duration, and a negative duration never counts down, so the emitter runs until stop.
 */
package app.sound;

import app.util2.SeedRandom;
import app.util2.SinTable;

public final class ParticleEmitter
{

	public ParticleEmitter(ParticleSystem parts, int i, int interval)
	{

		this.kind = i;
		this.system = parts;
		this.spawnInterval = interval;

	    // These are the emit value passed to spawn: 1000, with no random spread while emitY is 0.
	    this.emitX = 1000;
	    this.emitY = 0;
	    this.directionScale = 65536;
	    this.layer = -1;

	    this.activeFeatures = 0;
	}

	  private int angleOffset;
	  /**
	   * Bit 1 is origin, 2 radial push, 4 scale, 8 size and 16 fade; no method clears a bit once
	   * it is set.
	   */
	  private int activeFeatures;
	  private int originX;
	  private int originJitter;
	  private int directionScale;
	  private int radialSpeed;
	  private int radialJitter;
	  private int scale;
	  private int scaleJitter;
	  private int rotation;
	  private int fadeStart;
	  private int fadeEnd;
	  private int fadeEndJitter;
	  private int fadeJitter;
	  private int orbitAngle;
	  private int orbitRadius;
	  private int emitX;
	  private int emitY;
	  private int spawnX;
	  private int spawnY;
	  private int spawnWidth;
	  private int spawnHeight;
	  private int speedX;
	  private int speedY;
	  private int spawnCountdown;
	  private int spawnInterval;
	  private int layer;
	  private int sizeX;
	  private int sizeY;
	  private int sizeJitterX;
	  private int sizeJitterY;
	  private int lifeLeft;
	  private int kind;
	  private ParticleSystem system;



	  public final void start(int duration, int paramInt2, int paramInt3, int paramInt4, int angle,
	      int paramInt6)
	  
	  {
		this.spawnX = paramInt2;
		this.spawnY = paramInt3;
	    this.spawnWidth = paramInt4;
	    this.spawnHeight = angle;
	    this.angleOffset = paramInt6;
	    this.lifeLeft = duration;
	    // A zero countdown makes the next update emit a particle at once.
	    this.spawnCountdown = 0;
	  }

	  public final void stop()
	  {

	    this.lifeLeft = 0;
	  }

	  public final void setLayer(int layer)
	  {
		  this.layer = layer;
	  }

	  public final void setEmitPosition(int paramInt1, int paramInt2) {
	    this.emitX = paramInt1;
	    this.emitY = paramInt2;
	  }

	  public final void setOrigin(int paramInt1, int paramInt2) {
	    this.originX = paramInt1;
	    this.originJitter = paramInt2;
	    this.activeFeatures |= 1;
	  }

	  public final void setScale(int scale, int jitter, int angle)
	  {
	    this.scale = scale;
	    this.scaleJitter = jitter;
	    this.rotation = angle;
	    this.activeFeatures |= 4;
	  }

	  public final void setSize(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
	    this.sizeX = paramInt1;
	    this.sizeJitterX = paramInt2;
	    this.sizeY = paramInt3;
	    this.sizeJitterY = paramInt4;
	    this.activeFeatures |= 8;
	  }

	  public final void setFade(int fadeStart, int fadeJitterStart, int fadeEnd, int fadeJitterEnd) {
	    this.fadeStart = fadeStart;
	    this.fadeJitter = fadeJitterStart;
	    this.fadeEnd = fadeEnd;
	    this.fadeEndJitter = fadeJitterEnd;
	    this.activeFeatures |= 16;
	  }


	  public final void setDirection(int paramInt)
	  {
	    // Converts degrees to a share of a full turn, where 65536 is one turn; for example, 90
	    // gives (90 << 16) / 360 = 16384.
	    this.directionScale = ((paramInt << 16) / 360);
	  }

	  public final void setOrbit(int radius, int angle) {
	    this.orbitRadius = radius;
	    this.orbitAngle = angle;
	  }

	  public final void setSpawnPosition(int paramInt1, int paramInt2) {
	    this.spawnX = paramInt1;
	    this.spawnY = paramInt2;
	  }

	  public final void setSpawnSize(int paramInt1, int paramInt2) {
	    this.spawnWidth = paramInt1;
	    this.spawnHeight = paramInt2;
	  }

	  public final void setVelocity(int paramInt1, int paramInt2) {
	    this.speedX = paramInt1;
	    this.speedY = paramInt2;
	  }

	  public final boolean isActive() {
	    // A negative lifeLeft also counts as active, which is how an endless emitter stays on.
	    return this.lifeLeft != 0;
	  }


	  public final void setSpeedX(int speedX)
	  {
	    this.speedX = speedX;
	  }

	  public final void setAngleOffset(int angle) {
	    this.angleOffset = angle;
	  }

	  public final void setRadialPush(int paramInt1, int paramInt2) {
	    this.radialSpeed = paramInt1;
	    this.radialJitter = paramInt2;
	    this.activeFeatures |= 2;
	  }

	  public final void update(int paramInt) {
	    if (this.lifeLeft != 0) {
	      // Only a positive life counts down, and it is clamped at zero, which stops spawning.
	      if (this.lifeLeft > 0) {
	        this.lifeLeft -= paramInt;
	        if (this.lifeLeft <= 0)
	          this.lifeLeft = 0;
	      }
	      this.spawnCountdown -= paramInt;
	      // Emits at most one particle per update, however large the step, then restarts the
	      // countdown from spawnInterval.
	      if (this.spawnCountdown <= 0) {
	        emitParticle(this.spawnX, this.spawnY, this.spawnWidth, this.spawnHeight);
	        this.spawnCountdown = this.spawnInterval;
	      }
	    }
	  }

	  // emits 64 particles evenly spaced around a circle of the given radius
	  public final void burst(int paramInt1, int paramInt2, int paramInt3) {
	    for (int i = 0; i < 64; i++) {
	      // j is i/64 of a turn in 65536 units, and k turns it into degrees; for example, i = 16
	      // gives j = 16384, which is 90 degrees, so k = 269.
	      int j = 65536 * i / 64 + 0 & 0xFFFF;
	      int k = 359 - (j * 360 >> 16);
	      int m = SinTable.sin(k);
	      int n = SinTable.cos(k);
	      // Places each particle on the circle of radius paramInt3 around (paramInt1, paramInt2),
	      // with a velocity pointing outward that is the sine and cosine times 3328 (218103808 >>
	      // 16).
	      emitParticle((int)((long) paramInt3 * m >> 16) + paramInt1, (int)((long) paramInt3 * n >> 16) + paramInt2,
	          (int)(m * 218103808L >> 16), (int)(n * 218103808L >> 16));
	    }
	  }


	  public final void emitParticle(int paramInt1, int paramInt2, int velX, int velY)
	  {
	    // Each jitter term adds jitter times a random byte shifted right by 8; a jitter of zero or
	    // less adds nothing and draws no random value.
	    int emit = this.emitY > 0 ? this.emitX + (this.emitY * SeedRandom.nextByte() >> 8) : this.emitX;
	    int i = 0;
	    if ((this.activeFeatures & 0x1) != 0) {
	      i = this.originX - this.angleOffset;
	      if (this.originJitter > 0)
	        i += (this.originJitter * SeedRandom.nextByte() >> 8);
	    }
	    int j = 0;
	    if ((this.activeFeatures & 0x2) != 0) {
	      j = this.radialSpeed;
	      if (this.radialJitter > 0)
	        j += (int)((long) this.radialJitter * SeedRandom.nextByte() >> 8);
	    }
	    // Without the scale bit a particle gets scale 65536 and rotation 0; without the fade bit
	    // it gets 65536 and 0.
	    int k = 65536;
	    int m = 0;
	    if ((this.activeFeatures & 0x4) != 0) {
	      k = this.scale;
	      m = this.rotation;
	      if (this.scaleJitter > 0)
	        k += (this.scaleJitter * SeedRandom.nextByte() >> 8);
	    }
	    int sx = 0; int sy = 0;
	    if ((this.activeFeatures & 0x8) != 0) {
	      sx = this.sizeX;
	      sy = this.sizeY;
	      if (this.sizeJitterX > 0)
	        sx += (this.sizeJitterX * SeedRandom.nextByte() >> 8);
	      if (this.sizeJitterY > 0)
	        sy += (this.sizeJitterY * SeedRandom.nextByte() >> 8);
	    }
	    int fs = 65536; int fe = 0;
	    if ((this.activeFeatures & 0x10) != 0) {
	      fs = this.fadeStart;
	      fe = this.fadeEnd;
	      if (this.fadeJitter > 0)
	        fs += (this.fadeJitter * SeedRandom.nextByte() >> 8);
	      if (this.fadeEndJitter > 0)
	        fe += (this.fadeEndJitter * SeedRandom.nextByte() >> 8);
	    }
	    int x2; int y2;
	    int ang; long dist;
	    int x1; long r; long c;
	    // Kind 1 moves x and y by separate random amounts scaled by speedX and speedY over 256.
	    // Kind 3 builds a lateral offset r and a forward offset c, then rotates them by
	    // orbitAngle. Kind 2 uses a random angle within directionScale of a turn from angleOffset
	    // and a random distance scaled by speedX. Any other kind keeps the position as passed.
	    switch (this.kind)
	    {
	    case 1:
	      x2 = SeedRandom.nextByte() - 128;
	      y2 = SeedRandom.nextByte() - 128;
	      paramInt1 = (int)((long) x2 * this.speedX >> 8) + paramInt1;
	      paramInt2 = (int)((long) y2 * this.speedY >> 8) + paramInt2;
	      break;
	    case 3:
	      x2 = SeedRandom.nextByte() - 128;
	      y2 = SeedRandom.nextByte();
	      ang = SinTable.sin(this.orbitAngle);
	      dist = SinTable.cos(this.orbitAngle);
	      x1 = this.orbitRadius - this.speedX;
	      r = ((this.speedX << 1) + ((long) x1 * y2 >> 7)) * x2 >> 8;
	      c = (long) y2 * this.speedY >> 8;
	      paramInt2 = (int)(c * dist + -ang * r >> 16) + paramInt2;
	      paramInt1 = (int)(dist * r + ang * c >> 16) + paramInt1;
	      break;
	    case 2:
	      ang = ((int)((long) this.directionScale * SeedRandom.nextShort() >> 16) + this.angleOffset & 0xFFFF) * 360 >> 16;
	      dist = (long) this.speedX * SeedRandom.nextShort() >> 16;
	      paramInt1 = (int)(SinTable.sin(ang) * dist >> 16) + paramInt1;
	      paramInt2 = (int)(SinTable.cos(ang) * dist >> 16) + paramInt2;
	      break;
	    }
	    // A positive radial push adds j to the velocity along the angle taken from the origin
	    // value i, converted from 65536-per-turn units to degrees as in burst.
	    if (j > 0) {
	      x1 = 359 - ((i & 0xFFFF) * 360 >> 16);
	      velX = (int)(velX + ((long) j * SinTable.sin(x1) >> 16));
	      velY = (int)(velY + ((long) j * SinTable.cos(x1) >> 16));
	    }

	    int q=system.spawn(paramInt1, paramInt2, velX, velY, sx, sy, k, m, fs, fe, emit, 0);

	    // The layer is applied only when one is set and spawn returned a non-negative index.
	    if ((this.layer >= 0) && (q >= 0))
	      system.setTarget(q, this.layer);
	  }
}
