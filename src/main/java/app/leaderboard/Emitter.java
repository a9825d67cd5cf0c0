/*
 * Holds the settings of one particle source and turns them into spawn calls on its ParticleEmitter
 * owner. The setters store base and jitter ranges and set bits in flags; emitParticle randomizes a
 * value only when its bit is set and otherwise uses fixed defaults. update counts the lifetime
 * down and emits one particle at the stored origin every interval, while emitRing spawns a burst
 * directly. Every random value comes from the shared LcgRandom calls, so the order of draws in
 * emitParticle shapes the later sequence.
 */
package app.leaderboard;

import app.tables2.LcgRandom;
import app.tables2.TrigTable;

// ═════════════════════════════════════════════════════════════════════════════
// Emitter
// Particle emitter settings; update() emits particles into the owning
// ParticleEmitter.
// ═════════════════════════════════════════════════════════════════════════════

public final class Emitter {

    // ── Position / shape ────────────────────────────────────────────────────
    private int originX, originY;
    private int originZ, originW;
    private int spread;
    private int spreadEnd;
    private int spin;
    private int spinPhase;
    private int headingStep;
    private int angle;

    private int gravityX, gravityY;

    private int speedBase, speedJitter;

    private int alphaBase, alphaJitter;
    private int spinBase, spinJitter;

    private int sizeBase, sizeJitter, sizeEnd;
    private int scaleBase, scaleJitter;
    private int scaleEndBase, scaleEndJitter;

    // ── Emission timer ───────────────────────────────────────────────────────
    private int interval;
    private int timer;
    private int lifetime;          // <0 = infinite, 0 = stopped, >0 = countdown

    // ── Shape kind ──────────────────────────────────────────────────────────
    private int kind;
    // 1 = box, 2 = arc sector, 3 = rotated trapezoid

    private int targetLayer;
    private int colorBase, colorJitter;

    // ── Flags ────────────────────────────────────────────────────────────────
    private int flags;
    // bits 0..4 mark which optional ranges have been set

    private ParticleEmitter owner;

    public Emitter(ParticleEmitter emitterHost, int kind, int spawnIntervalMs) {
        this.kind = kind;
        this.owner = emitterHost;
        this.interval = spawnIntervalMs;
        // Default for the value handed to owner.spawn after colorEnd. setGravity replaces both
        // values, and a positive gravityY then adds a random share on top of gravityX.
        gravityX = 0x3e8;
        gravityY = 0;
        // 0x10000 is a full turn in the 16-bit angle units used by the arc sector, so by default
        // arc spawns can face any direction.
        headingStep = 0x10000;
        // -1 means no target layer, so emitParticle skips setTargetId.
        targetLayer = -1;
        flags = 0;
    }

    public final void resetLifetime() { lifetime = 0; }

    public final void setSpread(int spread) {
        this.spread = spread;
    }
    /**
     * Fills the heading range that emitParticle reads under flag bit 1.
     */
    public final void setRotationJitter(int base, int jitter) {
        speedBase = base; speedJitter = jitter;
        flags |= 1;
    }
    /**
     * Fills the start size, its jitter and the end size that emitParticle reads under flag bit 4.
     */
    public final void setVelocity(int base, int jitter, int end) {
        sizeBase = base; sizeJitter = jitter; sizeEnd = end;
        flags |= 4;
    }
    public final void setScale(int base, int jitter, int endBase, int endJitter) {
        scaleBase = base; scaleJitter = jitter;
        scaleEndBase = endBase; scaleEndJitter = endJitter;
        flags |= 8;
    }
    public final void setBounds(int totalLifetime, int x, int y, int z, int w, int a) {
        originX = x; originY = y; originZ = z; originW = w; angle = a;
        lifetime = totalLifetime;
        // A zero timer makes the first update emit at once.
        timer = 0;
    }
    public final void setHeadingStep(int degrees) {
        // Converts degrees to 16-bit turn units: 90 gives (90 << 16) / 360 = 16384, a quarter of
        // 0x10000.
        headingStep = (degrees << 16) / 0x168;
    }
    /**
     * Fills the speed range that emitParticle reads under flag bit 2; the speed is then added
     * along the heading.
     */
    public final void setAlpha(int base, int jitter) {
        spinBase = base; spinJitter = jitter;
        flags |= 2;
    }

    /** Radial ring burst: emits 64 particles in a circle. */
    public final void emitRing(int cx, int cy, int radius) {
        for (int i = 0; i < 64; i++) {
            // Spaces the particles 1024 turn units apart and maps each to degrees counted down
            // from 359. For i = 16 the turn is 16384, which is 90 degrees, giving 269.
            int angleDeg = 0x167 - ((i * 0x10000 / 64 + 0 & 0xffff) * 0x168 >> 16);
            int sin = TrigTable.getSin(angleDeg);
            int cos = TrigTable.getCos(angleDeg);
            // The >> 16 treats table values as fixed-point with 16 fraction bits. The position
            // lies radius away from the centre, and the velocity arguments use the same direction.
            emitParticle(cx + (int)((long) radius * sin >> 16),
                    cy + (int)((long) radius * cos >> 16),
                    (int)(0xd000000L * sin >> 16),
                    (int)(0xd000000L * cos >> 16));
        }
    }

    /**
     * Fills the start colour range and the end colour range, the latter kept in the alpha fields;
     * emitParticle reads both under flag bit 0x10.
     */
    public final void setColor(int base, int jitter, int endColor, int endJitter) {
        colorBase = base; colorJitter = jitter;
        this.alphaBase = endColor; this.alphaJitter = endJitter;
        flags |= 0x10;
    }

    /** Returns whether the emitter is active (has a lifetime remaining). */
    public final boolean isAlive() { return lifetime != 0; }

    public final void setLayer(int layer) { targetLayer = layer; }

    public final void setGravity(int gx, int gy) {
        gravityX = gx; gravityY = gy;
    }

    /**
     * Inserts one particle into the ParticleEmitter pool.
     */
    public final void emitParticle(int wx, int wy, int wz, int ww) {
        int heading = 0, speed = 0, color = 0x10000, colorEnd = 0;
        int scaledVelX = gravityX;

        // Each jitter below is multiplied by a random LcgRandom.nextByte value and divided by 256
        // before it is added to its base.
        if (gravityY > 0)
            scaledVelX += (gravityY * LcgRandom.nextByte()) >> 8;

        if ((flags & 1) != 0) {
            // heading is taken relative to angle, which setOriginW sets.
            heading = speedBase - angle;
            if (speedJitter > 0)
                heading += (speedJitter * LcgRandom.nextByte()) >> 8;
        }
        if ((flags & 2) != 0) {
            speed = spinBase;
            if (spinJitter > 0)
                speed += (int)((long) spinJitter * LcgRandom.nextByte() >> 8);
        }
        int size, sizeTo;
        if ((flags & 4) != 0) {
            size = sizeBase;
            sizeTo = sizeEnd;
            if (sizeJitter > 0)
                size += (sizeJitter * LcgRandom.nextByte()) >> 8;
        } else {
            // Without a setVelocity call, size falls back to 0x10000 and its end value to 0.
            sizeTo = 0;
            size = 0x10000;
        }
        int scale, scaleTo;
        if ((flags & 8) != 0) {
            scale = scaleBase;
            scaleTo = scaleEndBase;
            if (scaleJitter > 0)
                scale += (scaleJitter * LcgRandom.nextByte()) >> 8;
            if (scaleEndJitter > 0)
                scaleTo += (scaleEndJitter * LcgRandom.nextByte()) >> 8;
        } else {
            scaleTo = 0;
            scale = 0;
        }

        if ((flags & 0x10) != 0) {
            color = colorBase;
            colorEnd = alphaBase;
            if (colorJitter > 0)
                color += (colorJitter * LcgRandom.nextByte()) >> 8;
            if (alphaJitter > 0)
                colorEnd += (alphaJitter * LcgRandom.nextByte()) >> 8;
        }

        switch (kind) {
            case 1: { // square area
                // Both random bytes are shifted down by 0x80; spread scales the x offset and spin
                // scales the y offset.
                int rx = LcgRandom.nextByte() - 0x80;
                int ry = LcgRandom.nextByte() - 0x80;
                wx += (int)((long) rx * spread >> 8);
                wy += (int)((long) ry * spin >> 8);
                break;
            }
            case 2: { // arc sector
                // Takes a random fraction of headingStep, starts it at angle and wraps it to 16
                // bits. With the default full turn any direction is possible, while headingStep
                // 16384 limits spawns to a quarter turn beginning at angle.
                int turn = (int)((long) headingStep * LcgRandom.nextShort() >> 16) + angle & 0xffff;
                int deg = turn * 0x168 >> 16;
                // The distance is a random fraction of spread.
                long dist = (long) spread * LcgRandom.nextShort() >> 16;
                int sinHead = TrigTable.getSin(deg);
                int cosHead = TrigTable.getCos(deg);
                wx += (int)(sinHead * dist >> 16);
                wy += (int)(cosHead * dist >> 16);
                break;
            }
            case 3: { // rotated trapezoid, widening from spread to spreadEnd
                int p = LcgRandom.nextByte() - 0x80;
                int jitter = LcgRandom.nextByte();
                int c = TrigTable.getSin(spinPhase);
                int s = TrigTable.getCos(spinPhase);
                int diff = spreadEnd - spread;
                // The width widens from spread at jitter 0 toward spreadEnd as jitter grows.
                // jitter also sets the distance along the axis through yOff, and p picks the side;
                // both offsets are then rotated by spinPhase.
                long r = ((spread << 1) + ((long) diff * jitter >> 7)) * p >> 8;
                long yOff = (long) jitter * spin >> 8;
                wy += (int)((long) -c * r + (long) s * yOff >> 16);
                wx += (int)((long) s * r + (long) c * yOff >> 16);
                break;
            }
        }

        if (speed > 0) {
            // Turns the 16-bit heading into degrees the same way emitRing does, then adds the
            // speed along that direction to the wz and ww arguments.
            int deg = 0x167 - ((heading & 0xffff) * 0x168 >> 16);
            wz = (int)(wz + ((long) speed * TrigTable.getSin(deg) >> 16));
            ww = (int)(ww + ((long) speed * TrigTable.getCos(deg) >> 16));
        }

        // A negative index means no particle was spawned, so the layer is set only for a real one.
        int particleIdx = owner.spawn(wx, wy, wz, ww, scale, scaleTo, size, sizeTo, color, colorEnd, scaledVelX, 0);
        if (targetLayer >= 0 && particleIdx >= 0)
            owner.setTargetId(particleIdx, targetLayer);
    }

    /**
     * Stores angle, which emitParticle subtracts from the heading base and uses as the arc start.
     */
    public final void setOriginW(int w) { angle = w; }
    /**
     * spread and spin set the box extents for kind 1; spread is also the arc radius and the
     * trapezoid's start width.
     */
    public final void setSpin(int s, int sp) { spread = s; spin = sp; }

    /** Ticks emission. */
    public final void update(int dtMs) {
        // Lifetime 0 means stopped; a negative lifetime is never counted down, so that emitter
        // emits forever.
        if (lifetime == 0) return;
        if (lifetime > 0) {
            lifetime -= dtMs;
            // The tick that reaches zero still runs the timer below and may emit one last
            // particle. With lifetime 100 and dt 33 the values are 67, 34, 1, then clamped to 0 on
            // the fourth tick.
            if (lifetime <= 0) lifetime = 0;
        }
        timer -= dtMs;
        if (timer <= 0) {
            emitParticle(originX, originY, originZ, originW);
            // Resetting to interval rather than adding it drops any overshoot. With interval 50
            // and dt 33, particles come every second tick, 66 ms apart.
            timer = interval;
        }
    }

    public final void setSpinJitter(int jitter, int spinPhase) {
        // spreadEnd is the trapezoid's far width and spinPhase its rotation; both are used only by
        // kind 3.
        spreadEnd = jitter; this.spinPhase = spinPhase;
    }
    public final void setOrigin(int x, int y) { originX = x; originY = y; }
    /**
     * Sets the last two values that update passes to emitParticle.
     */
    public final void setSize(int w, int h)   { originZ = w; originW = h; }
}
