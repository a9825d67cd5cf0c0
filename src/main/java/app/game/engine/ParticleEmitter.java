/*
 * Configures and fires particle bursts into a ParticlePool. Setters store values and ranges and
 * turn on flag bits (1 angle, 2 spin, 4 scale, 8 size, 16 colour) that emit checks; features whose
 * bit is clear fall back to defaults. emit randomizes each enabled property, offsets the spawn
 * point by the shape chosen by mode, adds spin to the velocity and hands the result to the pool.
 * update, called after start, emits one particle at the origin every emitInterval units until the
 * lifetime runs out, and emitCircle sends a ring of 64 at once.
 */
package app.game.engine;

import app.tables.AngleTable;
import app.tables.LcgRandom;

public final class ParticleEmitter {
    private int emitTimer;
    private int lifetime;
    private int speedX;
    private int accelX;
    private int speedY;
    private int angle;
    private int originX;
    private int originY;
    private int spreadX;
    private int spreadY;
    private int baseAngle;
    private int angleOffset;
    private int angleRange;
    private int spinSpeed;
    private int spinRange;
    private int scale;
    private int scaleRange;
    private int baseScale;
    private int sizeX;
    private int sizeXRange;
    private int sizeY;
    private int sizeYRange;
    private int colorStart;
    private int colorStartRange;
    private int colorEnd;
    private int colorEndRange;
    /**
     * Spawn shape: 1 box, 2 arc, 3 rotated trapezoid; any other value spawns exactly at the given
     * point.
     */
    private int mode;
    private ParticlePool system;
    private int emitInterval;
    private int depthBase;
    private int depthRange;
    private int angularSpeed;
    private int groupId;
    private int flags;

    public ParticleEmitter(ParticlePool system, int mode, int emitInterval) {
        this.mode = mode;
        this.system = system;
        this.emitInterval = emitInterval;
        this.depthBase = 1000;
        this.depthRange = 0;
        // A full turn in 16-bit angle units, so mode 2 can pick any direction until
        // setAngularSpeed narrows the arc.
        this.angularSpeed = 65536;
        // -1 means spawned particles get no owner.
        this.groupId = -1;
        this.flags = 0;
    }

    public final void stop() {
        this.lifetime = 0;
    }

    public final void setSpeed(int speed) {
        this.speedX = speed;
    }

    public final void setAngle(int offset, int range) {
        this.angleOffset = offset;
        this.angleRange = range;
        // emit ignores angleOffset and angleRange while this bit is clear.
        this.flags |= 1;
    }

    public final void setScale(int scale, int range, int base) {
        this.scale = scale;
        this.scaleRange = range;
        this.baseScale = base;
        this.flags |= 4;
    }

    public final void setSize(int sizeX, int sizeXRange, int sizeY, int sizeYRange) {
        this.sizeX = sizeX;
        this.sizeXRange = sizeXRange;
        this.sizeY = sizeY;
        this.sizeYRange = sizeYRange;
        this.flags |= 8;
    }

    public final void start(int duration, int originX, int originY, int spreadX, int spreadY, int baseAngle) {
        this.originX = originX;
        this.originY = originY;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
        this.baseAngle = baseAngle;
        this.lifetime = duration;
        // Zero makes the first update emit straight away.
        this.emitTimer = 0;
    }

    public final void setAngularSpeed(int degrees) {
        // Converts degrees to 65536 units per turn, so 90 gives 16384.
        this.angularSpeed = (degrees << 16) / 360;
    }

    public final void setSpin(int speed, int range) {
        this.spinSpeed = speed;
        this.spinRange = range;
        this.flags |= 2;
    }

    public final void emitCircle(int centerX, int centerY, int radius) {
        for(int step = 0; step < 64; ++step) {
            // 64 particles spaced evenly around the circle
            int heading = 359 - ((65536 * step / 64 + 0 & '\uffff') * 360 >> 16);
            int sin = AngleTable.sine(heading);
            int cos = AngleTable.cosine(heading);
            // Position and velocity both use sine for x and cosine for y, so each particle starts
            // on the circle and moves outward along its own radius at the same fixed speed.
            this.emit((int)((long)radius * (long)sin >> 16) + centerX, (int)((long)radius * (long)cos >> 16) + centerY, (int)(218103808L * (long)sin >> 16), (int)(218103808L * (long)cos >> 16));
        }

    }

    public final void setColor(int start, int startRange, int end, int endRange) {
        this.colorStart = start;
        this.colorStartRange = startRange;
        this.colorEnd = end;
        this.colorEndRange = endRange;
        this.flags |= 16;
    }

    public final boolean isActive() {
        return this.lifetime != 0;
    }

    public final void setGroup(int group) {
        this.groupId = group;
    }

    public final void setDepth(int base, int range) {
        this.depthBase = base;
        this.depthRange = range;
    }

    public final void emit(int x, int y, int velocityX, int velocityY) {
        int spinAngle = 0;
        int spin = 0;
        int colorFrom = 65536;
        int colorTo = 0;
        int depth = this.depthBase;
        if(this.depthRange > 0) {
            // Each random range adds the range times a random byte over 256; a byte of 128 with a
            // range of 400 adds 200.
            depth += this.depthRange * LcgRandom.nextByte() >> 8;
        }

        if((this.flags & 1) != 0) {
            // The spin direction is angleOffset minus baseAngle in 16-bit angle units, plus the
            // random part of angleRange.
            spinAngle = this.angleOffset - this.baseAngle;
            if(this.angleRange > 0) {
                spinAngle += this.angleRange * LcgRandom.nextByte() >> 8;
            }
        }

        if((this.flags & 2) != 0) {
            spin = this.spinSpeed;
            if(this.spinRange > 0) {
                spin += (int)((long)this.spinRange * (long)LcgRandom.nextByte() >> 8);
            }
        }

        int scaleBase = 0;
        // 65536 is the neutral 16.16 scale used when no scale is set; colour likewise defaults to
        // running from 65536 to 0.
        int scaleValue = 65536;
        if((this.flags & 4) != 0) {
            scaleValue = this.scale;
            scaleBase = this.baseScale;
            if(this.scaleRange > 0) {
                scaleValue += this.scaleRange * LcgRandom.nextByte() >> 8;
            }
        }

        int sizeXValue = 0;
        int sizeYValue = 0;
        if((this.flags & 8) != 0) {
            sizeXValue = this.sizeX;
            sizeYValue = this.sizeY;
            if(this.sizeXRange > 0) {
                sizeXValue += this.sizeXRange * LcgRandom.nextByte() >> 8;
            }

            if(this.sizeYRange > 0) {
                sizeYValue += this.sizeYRange * LcgRandom.nextByte() >> 8;
            }
        }

        if((this.flags & 16) != 0) {
            colorFrom = this.colorStart;
            colorTo = this.colorEnd;
            if(this.colorStartRange > 0) {
                colorFrom += this.colorStartRange * LcgRandom.nextByte() >> 8;
            }

            if(this.colorEndRange > 0) {
                colorTo += this.colorEndRange * LcgRandom.nextByte() >> 8;
            }
        }

        switch(this.mode) {
            case 1:
                // random offset inside a box
                int offsetX = LcgRandom.nextByte() - 128;
                int offsetY = LcgRandom.nextByte() - 128;
                x += (int)((long)offsetX * (long)this.speedX >> 8);
                y += (int)((long)offsetY * (long)this.speedY >> 8);
                break;
            case 2:
                // random offset along a random direction within the arc
                int turn = (int)((long)this.angularSpeed * (long)LcgRandom.nextShort() >> 16);
                int direction = (this.baseAngle + turn & '\uffff') * 360 >> 16;
                // The distance is a random fraction of speedX along that direction.
                long distance = (long)this.speedX * LcgRandom.nextShort() >> 16;
                x += (int)((long)AngleTable.sine(direction) * distance >> 16);
                y += (int)((long)AngleTable.cosine(direction) * distance >> 16);
                break;
            case 3:
                // random offset inside a rotated trapezoid
                int lateral = LcgRandom.nextByte() - 128;
                int roll = LcgRandom.nextByte();
                int sin = AngleTable.sine(this.angle);
                int cos = AngleTable.cosine(this.angle);
                // The width runs from twice speedX at roll 0 toward twice accelX at roll 256:
                // speedX 100, accelX 300 and roll 128 give 400, and a lateral of -128 puts the
                // point 200 to one side.
                long across = ((this.speedX << 1) + ((long)(this.accelX - this.speedX) * (long)roll >> 7)) * (long)lateral >> 8;
                // roll also sets the distance along the shape, and the pair is then rotated by the
                // angle given to setAccel.
                long along = (long)roll * (long)this.speedY >> 8;
                y += (int)(along * (long)cos + -sin * across >> 16);
                x += (int)((long)cos * across + (long)sin * along >> 16);
        }

        // Only a positive spin adds a push along the spin heading, which is reversed from 359 as
        // in emitCircle.
        if(spin > 0) {
            int heading = 359 - ((spinAngle & '\uffff') * 360 >> 16);
            velocityX = (int)((long)velocityX + ((long)spin * (long)AngleTable.sine(heading) >> 16));
            velocityY = (int)((long)velocityY + ((long)spin * (long)AngleTable.cosine(heading) >> 16));
        }

        int particle = this.system.spawn(x, y, velocityX, velocityY, sizeXValue, sizeYValue, scaleValue, scaleBase, colorFrom, colorTo, depth, 0);
        // A negative particle index from spawn skips setOwner, as does the default group of -1.
        if(this.groupId >= 0 && particle >= 0) {
            this.system.setOwner(particle, this.groupId);
        }

    }

    public final void setBaseAngle(int angle) {
        this.baseAngle = angle;
    }

    public final void setVelocity(int speedX, int speedY) {
        this.speedX = speedX;
        this.speedY = speedY;
    }

    public final void update(int elapsed) {
        if(this.lifetime != 0) {
            // a negative lifetime keeps the emitter running until stopped
            if(this.lifetime > 0) {
                this.lifetime -= elapsed;
                // Clamping to zero turns isActive false, but the emit below still runs on this
                // final update.
                if(this.lifetime <= 0) {
                    this.lifetime = 0;
                }
            }

            this.emitTimer -= elapsed;
            if(this.emitTimer <= 0) {
                // spreadX and spreadY are passed as the particle's velocity, not as a position
                // offset.
                this.emit(this.originX, this.originY, this.spreadX, this.spreadY);
                // Resets rather than adds, so any overshoot of the timer is dropped and at most
                // one particle is emitted per update.
                this.emitTimer = this.emitInterval;
            }

        }
    }

    public final void setAccel(int accelX, int angle) {
        this.accelX = accelX;
        this.angle = angle;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final void setSpread(int x, int y) {
        this.spreadX = x;
        this.spreadY = y;
    }
}
