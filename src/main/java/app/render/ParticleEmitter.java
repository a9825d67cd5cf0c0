/*
 * Spawns particles into a ParticleSystem, either on a timer through update or directly through
 * spawnParticle and emitRing. The setters store ranges for angle, speed, scale, color and tint,
 * and each one sets a bit in flags, so spawnParticle randomizes only what has been configured. A
 * jitter adds jitter times a random byte shifted right by 8. mode chooses how the spawn point is
 * spread: a box, a sector of a disc, or a rotated strip whose width changes along its length.
 * startEmitter arms the timer and lifetime, and each new particle's slot can then be bound to
 * effectId.
 */
package app.render;

import app.math.RandomLcg;
import app.math.TrigTable;

public final class ParticleEmitter
{
  /**
   * 0 means stopped. A negative value is never counted down, so the emitter keeps spawning until
   * expire is called.
   */
  private int lifetime;
  
  /**
   * Counts down by dt, and a particle spawns when it reaches zero or below.
   */
  private int spawnTimer;
  
  private int interval;
  
  private int mode;
  
  private int offsetX;
  
  private int offsetY;
  
  private int endOffsetX;
  
  private int angle;
  
  private int angleBase;
  
  private int spawnX;
  
  private int spawnY;
  
  /**
   * update passes spawnWidth and spawnHeight to spawnParticle as the base velocity of each timed
   * particle.
   */
  private int spawnWidth;
  
  private int spawnHeight;
  
  private int angularSpeed;
  
  private int angleStart;
  
  private int angleJitter;
  
  private int speed;
  
  private int speedJitter;
  
  private int scale;
  
  private int scaleJitter;
  
  private int scaleEnd;
  
  private int colorStart;
  
  private int colorEnd;
  
  private int colorJitter;
  
  private int colorEndJitter;
  
  private int tintStart;
  
  private int tintEnd;
  
  private int tintJitter;
  
  private int tintEndJitter;
  
  private int baseLife;
  
  private int lifeJitter;
  
  private int effectId;
  
  /**
   * Bit 0x1 enables angle, 0x2 speed, 0x4 scale, 0x8 color and 0x10 tint randomization.
   */
  private int flags;
  
  private ParticleSystem target;
  
  public ParticleEmitter() {}
  
  public ParticleEmitter(ParticleSystem system, int type, int interval)
  {
    mode = type;
    target = system;
    this.interval = interval;
    baseLife = 1000;
    lifeJitter = 0;
    // The default of 65536 is a full turn, so mode 2 spreads over every direction.
    angularSpeed = 65536;
    effectId = -1;
    flags = 0;
  }
  
  public final void expire()
  {
    lifetime = 0;
  }
  
  public final void setOffsetX(int x)
  {
    offsetX = x;
  }
  
  public final void setAngleRange(int start, int jitter)
  {
    angleStart = start;
    angleJitter = jitter;
    flags |= 0x1;
  }
  
  public final void setScale(int startScale, int jitter, int endScale)
  {
    scale = startScale;
    scaleJitter = jitter;
    scaleEnd = endScale;
    flags |= 0x4;
  }
  
  public final void setColor(int start, int startJitter, int end, int endJitter)
  {
    colorStart = start;
    colorJitter = startJitter;
    colorEnd = end;
    colorEndJitter = endJitter;
    flags |= 0x8;
  }
  
  public final void startEmitter(int duration, int x, int y, int width, int height, int angle)
  {
    spawnX = x;
    spawnY = y;
    spawnWidth = width;
    spawnHeight = height;
    angleBase = angle;
    lifetime = duration;
    spawnTimer = 0;
  }
  
  public final void setAngularSpeed(int degree)
  {
    // Converts degrees to 16-bit turn units; for example, 90 becomes (90<<16)/360 = 16384.
    angularSpeed = (degree << 16) / 360;
  }
  
  public final void setSpeed(int start, int jitter)
  {
    speed = start;
    speedJitter = jitter;
    flags |= 0x2;
  }
  
  public final void emitRing(int cx, int cy, int radius)
  {
    // 64 particles evenly spaced on a circle, moving outwards
    for (int i = 0; i < 64; i++)
    {
      // For i = 16: 65536*16/64 = 16384, 16384*360>>16 = 90, and 359-90 gives 269 degrees.
      int angleDeg = 359 - ((65536 * i / 64 + 0 & 0xFFFF) * 360 >> 16);
      int sin = TrigTable.getSin(angleDeg);
      int cos = TrigTable.getCos(angleDeg);
      // sin feeds x and cos feeds y for both position and velocity, so each particle starts radius
      // away from the centre and moves outward along the same line.
      spawnParticle(cx + (int)((long)radius * sin >> 16), cy + (int)((long)radius * cos >> 16), (int)(218103808L * sin >> 16), (int)(218103808L * cos >> 16));
    }
  }
  
  public final void setTint(int start, int startJitter, int end, int endJitter)
  {
    tintStart = start;
    tintJitter = startJitter;
    tintEnd = end;
    tintEndJitter = endJitter;
    flags |= 0x10;
  }
  
  public final boolean isAlive()
  {
    // A negative lifetime also counts as alive.
    return lifetime != 0;
  }
  
  public final void setEffect(int id)
  {
    effectId = id;
  }
  
  public final void setBaseLife(int life, int jitter)
  {
    baseLife = life;
    lifeJitter = jitter;
  }
  
  public final void spawnParticle(int x, int y, int velX, int velY)
  {
    int randomAngle = 0;
    int randomSpeed = 0;
    int randomScale = 65536;
    int randomScaleEnd = 0;
    int randomColor = 0;
    int randomColorEnd = 0;
    int randomTint = 65536;
    int randomTintEnd = 0;
    
    int life = baseLife;
    if (lifeJitter > 0) {
      // For example, baseLife 1000, lifeJitter 200 and a random byte of 128 give 1000 +
      // (200*128>>8) = 1100.
      life += lifeJitter * RandomLcg.nextByte() >> 8;
    }
    if ((flags & 0x1) != 0)
    {
      // The stored angle is relative to angleBase, not absolute.
      randomAngle = angleStart - angleBase;
      if (angleJitter > 0) {
        randomAngle += angleJitter * RandomLcg.nextByte() >> 8;
      }
    }
    if ((flags & 0x2) != 0)
    {
      randomSpeed = speed;
      if (speedJitter > 0) {
        // The product is computed in long so that large speeds don't overflow before the shift.
        randomSpeed += (int)((long)speedJitter * RandomLcg.nextByte() >> 8);
      }
    }
    if ((flags & 0x4) != 0)
    {
      randomScale = scale;
      randomScaleEnd = scaleEnd;
      if (scaleJitter > 0) {
        randomScale += scaleJitter * RandomLcg.nextByte() >> 8;
      }
    }
    if ((flags & 0x8) != 0)
    {
      randomColor = colorStart;
      randomColorEnd = colorEnd;
      if (colorJitter > 0) {
        randomColor += colorJitter * RandomLcg.nextByte() >> 8;
      }
      if (colorEndJitter > 0) {
        randomColorEnd += colorEndJitter * RandomLcg.nextByte() >> 8;
      }
    }
    if ((flags & 0x10) != 0)
    {
      randomTint = tintStart;
      randomTintEnd = tintEnd;
      if (tintJitter > 0) {
        randomTint += tintJitter * RandomLcg.nextByte() >> 8;
      }
      if (tintEndJitter > 0) {
        randomTintEnd += tintEndJitter * RandomLcg.nextByte() >> 8;
      }
    }
    int rx;
    int ry;
    int pos;
    long spread;
    switch (mode)
    {
    case 1: 
      // Subtracting 128 centres the random byte on zero; rx = -128 moves x by exactly -offsetX.
      rx = RandomLcg.nextByte() - 128;
      ry = RandomLcg.nextByte() - 128;
      x += (int)((long)rx * offsetX >> 8);
      y += (int)((long)ry * offsetY >> 8);
      break;
    case 2: 
      // For example, with angleBase 0, angularSpeed 16384 and a random short of 32768, the offset
      // is 8192, which becomes 8192*360>>16 = 45 degrees. The radius is offsetX scaled by a second
      // random short.
      pos = (angleBase + (int)((long)angularSpeed * RandomLcg.nextShort() >> 16) & 0xFFFF) * 360 >> 16;
      spread = (long)offsetX * RandomLcg.nextShort() >> 16;
      x += (int)(spread * TrigTable.getSin(pos) >> 16);
      y += (int)(spread * TrigTable.getCos(pos) >> 16);
      break;
    case 3: 
      ry = RandomLcg.nextByte() - 128;
      pos = RandomLcg.nextByte();
      int sinVal = TrigTable.getSin(angle);
      int cosVal = TrigTable.getCos(angle);
      // pos runs along the strip's length and ry across it. With offsetX 10, endOffsetX 30 and pos
      // 128, the term is 20 + 20 = 40, and ry = -128 halves that to -20, midway between the start
      // width of 10 and the end width of 30.
      spread = ((offsetX << 1) + ((long)(endOffsetX - offsetX) * pos >> 7)) * ry >> 8;
      long fromLeft = (long)pos * offsetY >> 8;
      // This rotates the local offset (spread, fromLeft) by angle before adding it to the spawn
      // point.
      x += (int)(cosVal * spread + sinVal * fromLeft >> 16);
      y += (int)(fromLeft * cosVal + -sinVal * spread >> 16);
    }
    if (randomSpeed > 0)
    {
      // Uses the same 359-minus-degrees direction convention as emitRing.
      pos = 359 - ((randomAngle & 0xFFFF) * 360 >> 16);
      velX = (int)(velX + ((long)randomSpeed * TrigTable.getSin(pos) >> 16));
      velY = (int)(velY + ((long)randomSpeed * TrigTable.getCos(pos) >> 16));
    }
    // pos is reused to hold the slot index from addParticle. Only a non-negative index is bound to
    // effectId.
    pos = target.addParticle(x, y, velX, velY, randomColor, randomColorEnd, randomScale, randomScaleEnd, randomTint, randomTintEnd, life, 0);
    if ((effectId >= 0) && (pos >= 0)) {
      target.setTarget(pos, effectId);
    }
  }
  
  public final void setAngleBase(int angle)
  {
    angleBase = angle;
  }
  
  public final void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
  }
  
  public final void update(int dt)
  {
    if (lifetime != 0)
    {
      if (lifetime > 0)
      {
        lifetime -= dt;
        if (lifetime <= 0) {
          lifetime = 0;
        }
      }
      // At most one particle spawns per update, however large dt is. The timer is reset to
      // interval rather than increased by it, so any leftover time is dropped.
      spawnTimer -= dt;
      if (spawnTimer <= 0)
      {
        spawnParticle(spawnX, spawnY, spawnWidth, spawnHeight);
        spawnTimer = interval;
      }
    }
  }
  
  public final void setEndOffset(int x, int y)
  {
    endOffsetX = x;
    // The second argument becomes the rotation angle that mode 3 passes to TrigTable.
    angle = y;
  }
  
  public final void setOrigin(int x, int y)
  {
    spawnX = x;
    spawnY = y;
  }
  
  public final void setSpawnSize(int width, int height)
  {
    spawnWidth = width;
    spawnHeight = height;
  }
}
