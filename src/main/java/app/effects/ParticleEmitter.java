/*
 * Emits particles into a ParticleSystem, either continuously from a stored spawn point or as one
 * ring from burst. spawn sets the position, velocity, angle and a life budget; update then counts
 * down both the life and an interval timer, and calls emit each time the timer runs out. Each
 * optional setter stores a base value plus a jitter and sets a bit in flags, so emit randomizes
 * only the properties that were configured and uses defaults for the rest. The emitter type then
 * picks how the position is scattered, with angles kept as 16-bit turns where 65536 is a full
 * circle.
 */
package app.effects;

import app.util.tables.AngleTable;
import app.util.tables.SeedRandom;

public final class ParticleEmitter {
    private int spawnCountdown;
    private int remainingLife;
    private int speed;
    private int targetSpeed;
    private int speedY;
    private int curveAngle;
    private int spawnX;
    private int spawnY;
    private int spawnVelX;
    private int spawnVelY;
    private int angle;
    private int jitterX;
    private int jitterSpeed;
    private int spinBase;
    private int spinJitter;
    private int scaleBase;
    private int scaleJitter;
    private int scaleEnd;
    private int widthBase;
    private int widthJitter;
    private int heightBase;
    private int heightJitter;
    private int rotBase;
    private int rotJitter;
    private int rotEnd;
    private int rotEndJitter;
    private int baseDepth;
    private int depthJitter;
    private int spawnInterval;
    private int type;
    private ParticleSystem renderer;
    /**
     * Bit 1 is the jitter angle, 2 spin, 4 scale, 8 size and 16 rotation; each bit is set by its
     * setter and never cleared.
     */
    private int flags;
    /**
     * The fraction of a full circle, in 16.16 fixed point, that type 2's random direction covers;
     * the default 65536 covers the whole circle.
     */
    private int angularSpeed;
    /**
     * A negative value means spawned particles get no layer.
     */
    private int layer;

    public ParticleEmitter(ParticleSystem renderer, int type, int spawnInterval) {
        this.type = type;
        this.renderer = renderer;
        this.spawnInterval = spawnInterval;
        this.baseDepth = 1000;
        this.depthJitter = 0;
        angularSpeed = 65536;
        layer = -1;
        flags = 0;
    }

    public final void stop() {
        // Zero life makes isAlive false and makes update do nothing.
        remainingLife = 0;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final void setJitter(int angle, int speed) {
        jitterX = angle;
        jitterSpeed = speed;
        // Stores an angle that emit measures relative to the emitter's angle, plus a random
        // spread; emit uses it only to orient spin.
        flags |= 1;
    }

    public final void setScale(int base, int jitter, int end) {
        scaleBase = base;
        scaleJitter = jitter;
        scaleEnd = end;
        flags |= 4;
    }

    public final void setSize(int wBase, int wJitter, int hBase, int hJitter) {
        widthBase = wBase;
        widthJitter = wJitter;
        heightBase = hBase;
        heightJitter = hJitter;
        flags |= 8;
    }

    public final void spawn(int count, int x, int y, int vx, int vy, int angle) {
        spawnX = x;
        spawnY = y;
        spawnVelX = vx;
        spawnVelY = vy;
        this.angle = angle;
        // A positive count is a life budget in dt units. A negative count is never decremented by
        // update, so the emitter runs until stop is called.
        remainingLife = count;
        // A countdown of zero makes the next update emit at once.
        spawnCountdown = 0;
    }

    public final void setAngularSpeed(int rpm) {
        // Converts degrees to 16-bit turns: 90 gives (90 << 16) / 360 = 16384, a quarter circle.
        angularSpeed = (rpm << 16) / 360;
    }

    public final void setSpinRange(int base, int jitter) {
        spinBase = base;
        spinJitter = jitter;
        flags |= 2;
    }

    public final void burst(int cx, int cy, int radius) {
        int burstCount = 64;
        for (int i = 0; i < burstCount; i++) {
            // Particle i sits at i/64 of a full circle, so i = 16 gives 16384, a quarter turn.
            int deg = 65536 * i / burstCount + 0 & 65535;
            // The degree index is counted backwards from 359: 16384 maps to 90 degrees, and 359 -
            // 90 gives index 269.
            int idx = 359 - ((deg * 360) >> 16);
            int sin = AngleTable.getSine(idx);
            int cos = AngleTable.getCosine(idx);
            // Each particle starts radius away from the centre along its direction and moves
            // outward with the table value scaled by 218103808 >> 16. emit still applies the
            // type's scatter and any configured jitter to each of the 64 particles.
            emit((int) (((long) radius * sin) >> 16) + cx,
                 (int) (((long) radius * cos) >> 16) + cy,
                 (int) ((long) sin * 218103808 >> 16),
                 (int) ((long) cos * 218103808 >> 16));
        }
    }

    public final void setRotation(int base, int jitter, int endBase, int endJitter) {
        rotBase = base;
        rotJitter = jitter;
        rotEnd = endBase;
        rotEndJitter = endJitter;
        flags |= 16;
    }

    public final boolean isAlive() {
        return remainingLife != 0;
    }

    public final void setLayer(int layer) {
        this.layer = layer;
    }

    public final void setOrigin(int depth, int depthJitter) {
        // Sets baseDepth and depthJitter, which emit turns into the depth argument of
        // renderer.spawn.
        baseDepth = depth;
        this.depthJitter = depthJitter;
    }

    public final void emit(int px, int py, int vx, int vy) {
        int angDelta = 0;
        int spin = 0;
        int scaleStart = 65536;
        int scaleEnd = 0;
        int rotStart = baseDepth;
        int depth = 0;
        // Every jitter has the form j * randomByte >> 8: with depthJitter 512 and a byte of 128,
        // the depth rises by 65536 >> 8 = 256.
        if (depthJitter > 0) {
            depth = rotStart + (depthJitter * SeedRandom.nextByte() >> 8);
        } else {
            depth = rotStart;
        }
        if ((flags & 1) != 0) {
            // angDelta is the jitter angle relative to the emitter's angle, plus an optional
            // random extra, and is used only to point the spin velocity below.
            angDelta = jitterX - angle;
            if (jitterSpeed > 0) {
                angDelta += (jitterSpeed * SeedRandom.nextByte()) >> 8;
            }
        }
        if ((flags & 2) != 0) {
            spin = this.spinBase;
            if (spinJitter > 0) {
                spin += (int) ((long) spinJitter * SeedRandom.nextByte() >> 8);
            }
        }
        if ((flags & 4) != 0) {
            scaleStart = scaleBase;
            scaleEnd = this.scaleEnd;
            if (scaleJitter > 0) {
                scaleStart += scaleJitter * SeedRandom.nextByte() >> 8;
            }
        }
        int spriteW = 0;
        int spriteH = 0;
        if ((flags & 8) != 0) {
            spriteW = widthBase;
            spriteH = heightBase;
            if (widthJitter > 0) {
                spriteW += widthJitter * SeedRandom.nextByte() >> 8;
            }
            if (heightJitter > 0) {
                spriteH += heightJitter * SeedRandom.nextByte() >> 8;
            }
        }
        int rotStartVal = 65536;
        int rotEndVal = 0;
        if ((flags & 16) != 0) {
            rotStartVal = rotBase;
            rotEndVal = rotEnd;
            if (rotJitter > 0) {
                rotStartVal += rotJitter * SeedRandom.nextByte() >> 8;
            }
            if (rotEndJitter > 0) {
                rotEndVal += rotEndJitter * SeedRandom.nextByte() >> 8;
            }
        }
        switch (type) {
            default:
                break;
            case 1: {
                // Type 1 offsets x by a centred random byte times speed, and y by another one
                // times speedY, each shifted down by 8 bits.
                int rx = SeedRandom.nextByte() - 128;
                int ry = SeedRandom.nextByte() - 128;
                px += (int) ((long) rx * speed >> 8);
                py += (int) ((long) ry * speedY >> 8);
                break;
            }
            case 2: {
                // Type 2 adds a random fraction of angularSpeed to angle and turns the resulting
                // 16-bit turn into a degree index; the distance is a random fraction of speed
                // along that direction.
                int idx = (int) (((long) angularSpeed * SeedRandom.nextWord() >> 16) + angle & 65535);
                idx = (idx * 360) >> 16;
                long tmp = (long) speed * SeedRandom.nextWord() >> 16;
                px += (int) (tmp * AngleTable.getSine(idx) >> 16);
                py += (int) (tmp * AngleTable.getCosine(idx) >> 16);
                break;
            }
            case 3: {
                int rx = SeedRandom.nextByte() - 128;
                int ry = SeedRandom.nextByte();
                int sinVal = AngleTable.getSine(curveAngle);
                int cosVal = AngleTable.getCosine(curveAngle);
                // For type 3, the forward spread grows from 2*speed when ry is 0 to speed +
                // targetSpeed when ry is 128, times a centred random value. The lateral offset is
                // ry times speedY.
                int dv = targetSpeed - speed;
                long forward = ((speed << 1) + ((long) dv * ry >> 7)) * rx >> 8;
                long lateral = (long) ry * speedY >> 8;
                // Rotates both offsets by curveAngle: py gets lateral*cos - forward*sin, and px
                // gets forward*cos + lateral*sin.
                py = (int) (lateral * cosVal + -sinVal * forward >> 16) + py;
                px = (int) (cosVal * forward + sinVal * lateral >> 16) + px;
                break;
            }
        }
        // Spin adds a velocity of magnitude spin toward angDelta, using the same reversed degree
        // index as burst; a zero or negative spin adds nothing.
        if (spin > 0) {
            int lookupIdx = 359 - (((angDelta & 65535) * 360) >> 16);
            vx = (int) ((long) vx + ((long) spin * AngleTable.getSine(lookupIdx) >> 16));
            vy = (int) ((long) vy + ((long) spin * AngleTable.getCosine(lookupIdx) >> 16));
        }
        int pid = renderer.spawn(px, py, vx, vy, spriteW, spriteH,
                scaleStart, scaleEnd, rotStartVal, rotEndVal, depth, 0);
        // A negative id from the renderer counts as no particle created, so no layer is assigned.
        if (layer >= 0 && pid >= 0) {
            renderer.setTarget(pid, layer);
        }
    }

    public final void setAngle(int angle) {
        this.angle = angle;
    }

    public final void setVelocity(int vx, int vy) {
        // These values scale the position scatter in emit; the velocity of each particle comes
        // from spawn or setSpawnVelocity.
        speed = vx;
        speedY = vy;
    }

    public final void update(int dt) {
        if (remainingLife != 0) {
            if (remainingLife > 0) {
                // The call in which the life reaches zero still emits, because the check above
                // runs before the decrement.
                remainingLife -= dt;
                if (remainingLife <= 0) {
                    remainingLife = 0;
                }
            }
            // At most one particle is emitted per call, and the countdown restarts at the full
            // interval instead of carrying over any overshoot.
            spawnCountdown -= dt;
            if (spawnCountdown <= 0) {
                emit(spawnX, spawnY, spawnVelX, spawnVelY);
                spawnCountdown = spawnInterval;
            }
        }
    }

    public final void setCurve(int target, int angle) {
        // Used only by type 3: targetSpeed widens the spread as ry grows, and curveAngle is a
        // degree index into AngleTable.
        targetSpeed = target;
        curveAngle = angle;
    }

    public final void setSpawnPosition(int x, int y) {
        spawnX = x;
        spawnY = y;
    }

    public final void setSpawnVelocity(int x, int y) {
        spawnVelX = x;
        spawnVelY = y;
    }
}
