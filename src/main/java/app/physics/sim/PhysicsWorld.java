/*
 * Runs a small fixed-point 2D play field: it holds up to 92 actors plus 32 effect and 16 marker
 * actors, steps them each frame, turns touches into either a pull-and-release launch of a ball
 * actor (type 0) or camera panning, and draws everything in layered passes. update ticks all
 * actors, applies friction and wall bounces to balls, tests each visible ball against every later
 * actor and reacts according to that actor's type, then advances actors, the camera, particles and
 * the drag indicator. onPress starts a drag by setting dragIndex, onDrag tracks the finger, update
 * ramps the indicator powers, and onRelease launches or cancels. The counters hits, eventCount,
 * hitCount and clearCount record progress for the getters, and the selected actor drives the
 * camera unless targetLocked is set.
 */
package app.physics.sim;

import app.effects.ButtonState;
import app.effects.LayoutUtil;
import app.effects.ParticleSystem;
import app.effects.RandomSfx;
import app.effects.SoundEffects;
import app.leaderboard.service.FriendsCallback;
import app.util.tables.AngleTable;
import app.util.tables.SeedRandom;
import e.a.a.a.timing.FrameClock;
import game.progress2.AchievementChecker;
import gl.texture.TextureCache;

public final class PhysicsWorld {
    /**
     * World bounds used by the wall bounce in update; balls are kept at least their baseWidth away
     * from 0 and from width/height.
     */
    private int width;
    private int height;
    /**
     * Passed only to SystemClock2.configure in redraw.
     */
    private int originX;
    /**
     * Also the starting value of goal.
     */
    private int zoomLimit;


    /**
     * Launch count at which onRelease fires event 6; addGoal keeps it from falling below hits.
     */
    private int goal;

    /**
     * Number of launches made by onRelease; compared with goal for equality after each one.
     */
    private int hits;

    /**
     * Rebuilt on each update as the sum of ammo over visible, non-grounded, level-0 balls.
     */
    private int pointsTotal;
    /**
     * Number of level-0 balls passed to addEntity; explode fires event 7 when eventCount reaches
     * it.
     */
    private int baseCount;
    /**
     * Sum of speed over visible level-0 balls in the last update; isIdle reports whether it is
     * zero.
     */
    private int energyTotal;

    /**
     * Grows by 4 on each update call.
     */
    private int frameTicks;

    /**
     * While false, onPress, onDrag and onRelease ignore input and return false.
     */
    private boolean enabled;


    /**
     * Entries are only appended by addEntity, so an index held in dragIndex stays valid while
     * count grows.
     */
    private int count;
    private Actor[] entities;

    /**
     * Effect actors are ticked in update and drawn before and after the main actors in draw.
     */
    private int effectCount;
    private Actor[] effects;

    /**
     * Marker actors are ticked and searched by findById but never drawn here.
     */
    private int markerCount;
    private Actor[] markers;


    /**
     * Shared resolver for type 2 actors and for type 1 actors with a non-zero angle.
     */
    private CollisionResolver bumper;

    /**
     * Last touch point of an active drag; also set to the selected actor's position when onAction
     * cycles selection.
     */
    private int touchX;
    private int touchY;
    /**
     * While the pull is shorter than the launch threshold, update keeps resetting this to now, so
     * onRelease's hold time counts from when the pull last crossed the threshold.
     */
    private long lastTouchTime;
    /**
     * Index of the ball being pulled, or -1 when no drag is active.
     */
    private int dragIndex;
    /**
     * Set once the pull has stayed past the threshold for more than 150 clock units, so sound 20
     * plays once and sound 54 plays if the pull drops back.
     */
    private boolean releasePending;
    /**
     * Distance from the dragged ball to the touch point, capped at 13631488; draw shows the
     * indicator only at 2097152 or more.
     */
    private int dragDistance;
    private int dragAngle;
    /**
     * Indicator fade levels from 0 to 65536, each moved 2048 per update: A rises while the pull is
     * past the threshold and below the cap, B rises at the cap, and C rises while the pull is
     * short.
     */
    private int dragPowerA;
    private int dragPowerB;
    private int dragPowerC;

    private Camera camera;
    /**
     * True between an empty-space press and the next release or disable; the offsets and start
     * centre let onDrag compute the pan.
     */
    private boolean panning;
    private int panOffsetX;
    private int panOffsetY;
    private int panStartX;
    private int panStartY;

    /**
     * Actor the camera follows when targetLocked is false; changed only through select.
     */
    private Actor selected;
    private boolean active;


    /**
     * When true the camera is asked to follow nothing; select clears it and onAction actions 0 to
     * 3 set it.
     */
    private boolean targetLocked;

    /**
     * Counts type 6 actors touched by a level-0 ball.
     */
    private int hitCount;

    /**
     * The type 3 actor that was last reached, set in update.
     */
    private Actor lastHit;

    /**
     * Counts explode calls; while it is zero a type 3 contact can still trigger the group
     * explosion.
     */
    private int eventCount;
    /**
     * Counts level-0 balls removed by type 12 actors.
     */
    private int clearCount;

    /**
     * Array sizes match the capacity checks in addEntity, addEffect and addMarker, and goal starts
     * at the zoom limit; all voices are stopped on each new world.
     */
    public PhysicsWorld(int _width, int _height, int _originX, int _zoomLimit) {
        width = _width;
        height = _height;
        originX = _originX;
        zoomLimit = _zoomLimit;
        hits = 0;
        count = 0;
        entities = new Actor[92];
        effectCount = 0;
        effects = new Actor[32];
        markerCount = 0;
        markers = new Actor[16];

        bumper = new CollisionResolver();
        goal = _zoomLimit;
        camera = new Camera(_width, _height);
        hitCount = 0;
        lastHit = null;
        eventCount = 0;
        clearCount = 0;
        dragIndex = -1;
        DigitVoice.stopAll();
    }


    /**
     * Adjusts the launch goal but never lets it fall below the launches already made; with goal 5
     * and hits 7, addGoal(-4) gives 1, which is raised to 7.
     */
    public void addGoal(int amount) {
        goal += amount;
        if (goal < hits) {
            goal = hits;
        }
    }

    /**
     * The layer toggle runs only on a real change, so calling this repeatedly with the same value
     * does nothing more.
     */
    public void setActive(boolean on) {
        if (active != on) EffectManager.setLayersEnabled(on);
        active = on;
    }

    /**
     * Picks the nearest ball whose centre is within its own width and height of the touch; a
     * moving ball is stopped, a resting ball with ammo starts a drag, and a miss starts a camera
     * pan. The return value tells whether a ball was hit.
     */
    public boolean onPress(int x, int y) {
        if (!enabled) return false;
        selected = null;
        int bestDist = Integer.MAX_VALUE;
        int best = -1;
        for (int i = 0; i < count; i++) {
            int dx = entities[i].x;
            int dy = entities[i].y;
            // Only visible, non-grounded, level-0 balls can be picked; the box test uses the
            // ball's full width and height, not half.
            if (entities[i].type == 0 &&
                    entities[i].level == 0 &&
                    entities[i].visible &&
                    !entities[i].grounded &&
                    Math.abs(dx - x) < entities[i].width &&
                    Math.abs(dy - y) < entities[i].height) {
                // The exact distance only ranks balls that already passed the box test; the first
                // ball found keeps ties.
                int d = FriendsCallback.fixedMagnitude(x - entities[i].x, y - entities[i].y);
                if (d < bestDist) {
                    bestDist = d;
                    best = i;
                }
            }
        }
        // A hit ball with zero speed and no ammo still returns true but changes nothing.
        if (best >= 0) {
            // Tapping a moving ball stops it in place rather than starting a new pull.
            if (entities[best].speed != 0) {
                select(entities[best]);
                stopEntity(entities[best]);
                SoundEffects.startSoundFull(54);
            } else if (entities[best].ammo != 0) {
                dragIndex = best;
                touchX = x;
                touchY = y;
                dragPowerA = 0;
                dragPowerB = 0;
                dragPowerC = 0;
                select(entities[dragIndex]);
                // Start of the hold timer that onRelease and update compare against.
                lastTouchTime = FrameClock.now();
                releasePending = false;
            }
            return true;
        }
        // The offsets record the touch relative to the camera, and the start centre is the point
        // the pan is measured from.
        panning = true;
        panOffsetX = x - camera.getX();
        panOffsetY = y - camera.getY();
        panStartX = camera.centerX();
        panStartY = camera.centerY();
        // Pinning the target to the current centre makes the camera stay put until the finger
        // moves.
        camera.setTarget(panStartX, panStartY, false);
        dragIndex = -1;
        return false;
    }

    /**
     * During a ball drag only the touch point is stored and the indicator is rebuilt in update;
     * during a pan the camera target is moved.
     */
    public boolean onDrag(int x, int y) {
        if (!enabled) return false;
        if (dragIndex >= 0) {
            touchX = x;
            touchY = y;
            return true;
        }
        if (panning) {
            // Subtracting the camera position and the stored offset gives the finger's
            // displacement since the press; the target moves opposite to it from the start centre,
            // so a drag of +10 in x asks for panStartX - 10.
            int dx = x - camera.getX() - panOffsetX;
            int dy = y - camera.getY() - panOffsetY;
            camera.setTarget(panStartX - dx, panStartY - dy, false);
        }
        return false;
    }

    /**
     * Ends a pan and, if a ball was being pulled, decides whether to launch it; the drag is
     * cleared either way and the call returns true only when a drag was active.
     */
    public boolean onRelease(int x, int y) {
        if (!enabled) return false;
        panning = false;
        if (dragIndex >= 0) {
            // The vector runs from the release point to the ball, so the launch goes opposite to
            // the pull.
            int dx = entities[dragIndex].x - x;
            int dy = entities[dragIndex].y - y;
            int dist = FriendsCallback.fixedMagnitude(dx, dy);
            // Short pulls below 2097152 cancel without a launch; the same threshold hides the
            // indicator in draw.
            if (dist >= 2097152) {
                long dt = FrameClock.now() - lastTouchTime;
                // Because update resets lastTouchTime while the pull is short, this requires the
                // pull to have stayed past the threshold for more than 250 clock units.
                if (dt > 250L) {
                    // Longer pulls are scaled down to the cap while keeping their direction; a
                    // pull of 27262976 has dx and dy halved. The long arithmetic avoids overflow
                    // in the multiply.
                    if (dist > 13631488) {
                        dx = (int) (dx * 13631488L / dist);
                        dy = (int) (dy * 13631488L / dist);
                    }
                    // With the cap, each component is at most 13631488, and 13631488 * 25 =
                    // 340787200 still fits in an int.
                    int vx = dx * 25;
                    int vy = dy * 25;
                    entities[dragIndex].addVelocity(vx, vy);
                    select(entities[dragIndex]);
                    hits++;
                    // A ball with ammo loses one; with no ammo left it still launches, because
                    // onPress only starts a drag when ammo is non-zero.
                    int ammo = entities[dragIndex].ammo;
                    if (ammo > 0) {
                        entities[dragIndex].setFlag(ammo - 1);
                    }
                    // Equality rather than greater-than makes event 6 fire once, on the launch
                    // that reaches the goal.
                    if (hits == goal) {
                        EffectManager.handleEvent(6);
                    }
                }
            }
            dragIndex = -1;
            return true;
        }
        return false;
    }

    /**
     * Changes the followed actor; any call clears the camera lock, but while button 4 is pressed
     * the selection is left alone. Returns true only when the selection actually changed, which
     * onAction uses to decide whether to play its sound.
     */
    private boolean select(Actor target) {
        targetLocked = false;
        if (ButtonState.isPressed(4)) {
            return false;
        }
        if (selected != target) {
            selected = target;
            return true;
        }
        return false;
    }

    /**
     * Zeroes the velocity and spawns one effect from particle system 12 at the actor's position.
     */
    private static void stopEntity(Actor entity) {
        entity.setVelocity(0, 0);
        ParticleSystem.get(12).spawn(entity.x, entity.y, 0, 0, 0, 0,
                65536, 0, 0, 0, -1, 0);
    }

    /**
     * Counts an explosion and either plays action 3 on the ball or just deactivates it. When
     * targetIndex is a valid index it also throws particles that are linked to that target; -1
     * skips the particles.
     */
    private void explode(int index, int targetIndex, boolean triggerFx) {
        if (triggerFx) {
            entities[index].playAction(3);
        } else {
            entities[index].setActive(false);
        }
        eventCount++;
        // Equality means event 7 fires once, when the number of explosions first matches the
        // number of level-0 balls added.
        if (eventCount == baseCount) {
            EffectManager.handleEvent(7);
        }
        if (targetIndex >= 0) {
            ParticleSystem.get(6).spawn(entities[index].x, entities[index].y,
                    entities[index].velX, entities[index].velY,
                    0, 0, 0, 0, 0, 0, 1000, 0);

            // Each of the 32 particles starts at an offset of (nextByte() - 128) times three
            // quarters of the width over 256; with width 65536 the scale is 49152, so a byte of 0
            // gives -24576.
            ParticleSystem fx = ParticleSystem.get(16);
            int cx = entities[index].x;
            int cy = entities[index].y;
            int cvx = entities[index].velX;
            int cvy = entities[index].velY;
            for (int i = 0; i < 32; i++) {
                int rx = (SeedRandom.nextByte() - 128) *
                        (entities[index].width * 192 >> 8) >> 8;
                int ry = (SeedRandom.nextByte() - 128) *
                        (entities[index].width * 192 >> 8) >> 8;
                // Inherits part of the ball's velocity: the factor (nextByte() >> 2) + 64 over 256
                // is a quarter for a byte of 0.
                int vx = (int) ((long) cvx * ((SeedRandom.nextByte() >> 2) + 64) >> 8);
                int vy = (int) ((long) cvy * ((SeedRandom.nextByte() >> 2) + 64) >> 8);
                int slot = fx.spawn(rx + cx, ry + cy,
                        vx + (SeedRandom.nextWord() - 32768 << 9),
                        vy + (SeedRandom.nextWord() - 32768 << 9),
                        SeedRandom.nextWord(), SeedRandom.nextWord() - 32768 >> 7, 0, 0, 65536,
                        -(SeedRandom.nextByte() + 128 >> 2), -1, 0);
                // A negative slot means the spawn did not place a particle, so there is nothing to
                // link to the target.
                if (slot >= 0) {
                    fx.setTarget(slot, targetIndex);
                }
            }
        }
    }

    /**
     * One simulation step with a fixed tick of 4: tick every actor, move balls, resolve ball
     * interactions, advance actors, then update the camera, particles and drag indicator. The
     * order matters because the interaction pass reads positions and velocities before
     * entities[i].update() applies their changes.
     */
    public void update(int dt) {
        // Effects and markers are only ticked; they take no part in the interaction pass.
        frameTicks += 4;

        EffectManager.resumeLayers();
        for (int i = 0; i < effectCount; i++) {
            effects[i].applyDamage(4);
        }
        for (int i = 0; i < markerCount; i++) {
            markers[i].applyDamage(4);
        }
        // Rebuilt from scratch each step, so it only counts balls visible now.
        pointsTotal = 0;
        for (int i = 0; i < count; i++) {
            if (entities[i].visible) {
                entities[i].applyDamage(4);
                if (entities[i].type == 0) {
                    if (!entities[i].grounded && entities[i].level == 0) {
                        pointsTotal += entities[i].ammo;
                    }
                    int x = entities[i].x;
                    int y = entities[i].y;
                    int vx = entities[i].velX;
                    int vy = entities[i].velY;
                    int w = entities[i].baseWidth;
                    // colorIndex serves as the friction factor: each step removes 4 * friction /
                    // 65536 of the velocity, so friction 1024 removes 1/16 and vx 65536 becomes
                    // 61440.
                    int friction = entities[i].colorIndex;
                    // friction in 16.16 fixed point
                    vx -= (int) (vx * 4L * friction >> 16);
                    vy -= (int) (vy * 4L * friction >> 16);
                    entities[i].setVelocity(vx, vy);
                    // push back inside the world bounds and reflect the velocity
                    boolean bounced = false;
                    int bumpX = 0;
                    int bumpY = 0;
                    int posX = 0;
                    int posY = 0;
                    if (x < w) {
                        bounced = true;
                        posX = -(x - w);
                        if (vx < 0) bumpX = -(vx << 1);
                    }
                    // Example: width 1000, w 10 and x 995 give posX = -(10 - 5) = -5, moving the
                    // ball 5 back inside.
                    if (x > width - w) {
                        bounced = true;
                        posX = -(w - (width - x));
                        if (vx > 0) bumpX = -(vx << 1);
                    }
                    if (y < w) {
                        bounced = true;
                        posY = -(y - w);
                        if (vy < 0) bumpY = -(vy << 1);
                    }
                    if (y > height - w) {
                        bounced = true;
                        posY = -(w - (height - y));
                        if (vy > 0) bumpY = -(vy << 1);
                    }
                    if (bounced) {
                        entities[i].motion.setResolving(true);
                        entities[i].motion.addImpulse(posX, posY);
                        entities[i].motion.addImpulseSpin(bumpX, bumpY, 1);
                        entities[i].playAction(0);
                        // Sound strength is speed >> 19 capped at 256.
                        int speed = entities[i].speed >> 19;
                        if (speed > 256) speed = 256;
                        RandomSfx.playRandomJump(speed);
                    }
                }
                // Spin decays by 124/65536 of itself each step, about 0.19 percent.
                int spin = entities[i].spin;
                entities[i].spin = spin - (int) (spin * 4L * 31L >> 16);
                if (entities[i].type == 2) {
                    EffectManager.updateLayerIntensity(entities[i]);
                }
            } else if (entities[i].persistent) {
                entities[i].applyDamage(4);
            }
        }
        // The pair loop visits each pair once, with the ball at the lower index. A non-ball actor
        // therefore only reacts to balls stored before it, and two balls meet through case 0 from
        // the earlier ball's side only.
        energyTotal = 0;
        for (int i = 0; i < count; i++) {
            if (entities[i].type != 0 || !entities[i].visible) continue;
            if (entities[i].level == 0) {
                energyTotal += entities[i].speed;
            }
            // interactions of this ball with every later actor, by the other actor's type
            for (int j = i + 1; j < count && entities[i].visible; j++) {
                if (entities[j].collidable && !entities[j].ghost) {
                    switch (entities[j].type) {
                        // Type 1 is a block: if its angle is 0 it is treated as an axis-aligned
                        // box, otherwise it is treated by its radius and passed to the shared
                        // resolver.
                        case 1: {
                            if (!entities[i].ghost) {
                                int minDist = entities[i].baseWidth;
                                if (entities[j].angle == 0) {
                                    if (Math.abs(entities[i].x - entities[j].x) < (entities[j].width >> 1) + minDist &&
                                            Math.abs(entities[i].y - entities[j].y) < minDist + (entities[j].height >> 1)) {
                                        Actor ball = entities[i];
                                        Actor block = entities[j];
                                        int bx = ball.x;
                                        int by = ball.y;
                                        int ox = block.x;
                                        int oy = block.y;
                                        int hw = block.width >> 1;
                                        int hh = block.height >> 1;
                                        // Relative velocity of the block against the ball; it is
                                        // used both to size the bounce and to check that the two
                                        // are approaching.
                                        int dx = block.velX - ball.velX;
                                        int dy = block.velY - ball.velY;
                                        // Outside both half extents the ball is beyond a corner,
                                        // so the nearest corner acts as a point contact along the
                                        // corner-to-ball normal.
                                        if (Math.abs(ball.x - block.x) > hw && Math.abs(ball.y - block.y) > hh) {
                                            int ccx = bx - (block.x - ball.x > 0 ? ox - hw : ox + hw);
                                            int ccy = by - (block.y - ball.y > 0 ? oy - hh : oy + hh);
                                            int rawDist = FriendsCallback.fixedMagnitude(ccx, ccy);
                                            // A zero distance would divide by zero, and a distance
                                            // of baseWidth or more is no contact.
                                            if (rawDist > 0 && rawDist < ball.baseWidth) {
                                                int nx = (int) (((long) ccx << 16) / rawDist);
                                                int ny = (int) (((long) ccy << 16) / rawDist);
                                                int overlap = ball.baseWidth - rawDist;
                                                // Impact is twice the relative speed along the
                                                // normal, and its absolute value scales the bounce
                                                // along n.
                                                int impact = (int) (LayoutUtil.dotScaled(dx, dy, nx, ny) * 2L * 256L >> 8);
                                                int impX = (int) (0L + ((long) nx * Math.abs(impact) >> 16));
                                                int impY = (int) (0L + ((long) ny * Math.abs(impact) >> 16));
                                                ball.motion.setResolving(true);
                                                ball.motion.addImpulse((int) ((long) nx * overlap >> 16) + 0,
                                                        (int) ((long) ny * overlap >> 16) + 0);
                                                ball.motion.addImpulseSpin(impX, impY, block.type);
                                                ball.playAction(0);
                                                block.playAction(0);
                                                EffectManager.emitMovementDust(ball, block, impact);
                                            }
                                        } else {
                                            // Face contact: within the block's half height the
                                            // ball is pushed out sideways to baseWidth + hw from
                                            // the centre. Example: block.x 100, hw 20, baseWidth
                                            // 10 and ball at 75 give posX = 100 - 30 - 75 = -5.
                                            int posX = 0;
                                            int velX = 0;
                                            if (Math.abs(ball.y - block.y) <= hh) {
                                                if (block.x - ball.x > 0) {
                                                    posX = block.x - (ball.baseWidth + hw) - bx;
                                                    // The velocity change of twice the relative speed
                                                    // applies only while closing: dx < 0 means the ball
                                                    // moves toward a block on its right faster than the
                                                    // block.
                                                    if (dx < 0) velX += (int) (dx * 256L >> 7) + 0;
                                                } else {
                                                    posX = block.x + (ball.baseWidth + hw) - bx;
                                                    if (dx > 0) velX += (int) (dx * 256L >> 7) + 0;
                                                }
                                                ball.motion.setResolving(true);
                                                ball.motion.addImpulse(posX, 0);
                                                ball.motion.addImpulseSpin(velX, 0, block.type);
                                                ball.playAction(0);
                                                block.playAction(0);
                                                EffectManager.emitMovementDust(ball, block, velX >> 1);
                                            }
                                            int posY = 0;
                                            int velY = 0;
                                            // Within the block's half width the ball is pushed
                                            // vertically in the same way; this branch also passes
                                            // along the posX and velX values from the horizontal
                                            // branch.
                                            if (Math.abs(ball.x - block.x) <= hw) {
                                                if (block.y - ball.y > 0) {
                                                    posY = block.y - (ball.baseWidth + hh) - by;
                                                    if (dy < 0) velY += (int) (dy * 256L >> 7) + 0;
                                                } else {
                                                    posY = ball.baseWidth + hh + block.y - by;
                                                    if (dy > 0) velY += (int) (dy * 256L >> 7) + 0;
                                                }
                                                ball.motion.setResolving(true);
                                                ball.motion.addImpulse(posX, posY);
                                                ball.motion.addImpulseSpin(velX, velY, block.type);
                                                ball.playAction(0);
                                                block.playAction(0);
                                                EffectManager.emitMovementDust(ball, block, velY >> 1);
                                            }
                                        }
                                    }
                                } else {
                                    int bumperRadius = entities[j].radius;
                                    if (Math.abs(entities[i].x - entities[j].x) < (bumperRadius >> 1) + minDist &&
                                            Math.abs(entities[i].y - entities[j].y) < minDist + (bumperRadius >> 1)) {
                                        bumper.collideFast(entities[i], entities[j]);
                                    }
                                }
                            }
                            break;
                        }
                        // Type 6 is taken by a level-0 ball whose centre comes within three
                        // quarters of the actor's width; the actor is deactivated and counted in
                        // hitCount.
                        case 6: {
                            if (!entities[i].ghost) {
                                int reach = entities[i].baseWidth;
                                if (entities[i].level == 0 &&
                                        Math.abs(entities[i].x - entities[j].x) < (entities[j].width >> 1) + reach &&
                                        Math.abs(entities[i].y - entities[j].y) < reach + (entities[j].height >> 1) &&
                                        FriendsCallback.fixedMagnitude(entities[i].x - entities[j].x, entities[i].y - entities[j].y) < entities[j].width * 192 >> 8) {
                                    hitCount++;
                                    DigitVoice.startVoice(entities[j].x, entities[j].y, 1000);
                                    entities[i].playAction(4);
                                    entities[j].playAction(1);
                                    entities[j].playAction(4);
                                    entities[j].setActive(false);
                                    // tickCooldown is called only when kind matches the ball's
                                    // chain, because the && stops early; a -1 target gives no
                                    // particles.
                                    if (entities[j].kind == entities[i].chain && entities[i].tickCooldown()) {
                                        explode(i, -1, true);
                                    }
                                }
                            }
                            break;
                        }
                        // Type 4 only reacts: overlap within the sum of both baseWidths asks it to
                        // jump.
                        case 4: {
                            if (!entities[i].ghost) {
                                int diameter = entities[i].baseWidth + entities[j].baseWidth;
                                if (Math.abs(entities[i].x - entities[j].x) < diameter &&
                                        Math.abs(entities[i].y - entities[j].y) < diameter) {
                                    int dist = FriendsCallback.fixedMagnitude(entities[i].x - entities[j].x, entities[i].y - entities[j].y);
                                    if (dist < diameter && dist > 0) {
                                        entities[j].requestJump();
                                    }
                                }
                            }
                            break;
                        }
                        // Type 8 first applies a field inside its scale radius, then acts as a
                        // solid circle of baseWidth.
                        case 8: {
                            if (!entities[i].ghost) {
                                int reach = entities[i].baseWidth;
                                int dx = entities[j].x - entities[i].x;
                                int dy = entities[j].y - entities[i].y;
                                if (entities[j].visible &&
                                        Math.abs(entities[i].x - entities[j].x) < entities[j].scale + reach &&
                                        Math.abs(entities[i].y - entities[j].y) < entities[j].scale + reach) {
                                    Actor orb = entities[i];
                                    Actor sensor = entities[j];
                                    // dist can only be 0 when both centres coincide. In that case
                                    // the sensor is skipped, since the division below needs a
                                    // non-zero dist.
                                    long dist = FriendsCallback.fixedMagnitude(dx, dy);
                                    int sensorRadius = sensor.scale;
                                    if (dist < sensorRadius && dist > 0) {
                                        // The force is strength times the unit vector toward the
                                        // sensor, scaled by a falloff that is 65536 at the centre
                                        // and 0 at the radius; at half the radius falloff is
                                        // 32768.
                                        int strength = sensor.toggle;
                                        int angle = sensor.angle;
                                        long nx = ((long) dx << 16) / dist;
                                        long ny = ((long) dy << 16) / dist;
                                        long falloff = 65536L - (dist << 16) / sensorRadius;
                                        int fx = (int) ((nx * falloff >> 16) * strength);
                                        int fy = (int) ((falloff * ny >> 16) * strength);
                                        // Kind 0 has a direction: angle * 360 >> 16 turns the
                                        // 0-65535 angle into degrees, and the dot product with the
                                        // ball offset decides whether the ball is pulled or
                                        // pushed. Kind 2 always pulls toward the sensor and any
                                        // other kind always pushes away.
                                        if (sensor.kind == 0) {
                                            int dirX = AngleTable.getSine(angle * 360 >> 16);
                                            int dirY = AngleTable.getCosine(angle * 360 >> 16);
                                            if (LayoutUtil.dotScaled(dirX, dirY, dx, dy) > 0) {
                                                orb.addVelocity(fx, fy);
                                            } else {
                                                orb.addVelocity(-fx, -fy);
                                            }
                                        } else if (sensor.kind == 2) {
                                            orb.addVelocity(fx, fy);
                                        } else {
                                            orb.addVelocity(-fx, -fy);
                                        }
                                    }
                                }
                                int diameter = reach + entities[j].baseWidth;
                                if (Math.abs(dx) < diameter && Math.abs(dy) < diameter) {
                                    int dist = FriendsCallback.fixedMagnitude(dx, dy);
                                    if (dist < diameter && dist > 0) {
                                        // The solid contact uses different parameters depending on
                                        // whether the sensor is visible.
                                        if (entities[j].visible) {
                                            CollisionResolver.collide(entities[i], entities[j], dx, dy, dist, 0, 16384);
                                        } else {
                                            CollisionResolver.collide(entities[i], entities[j], dx, dy, dist, 65536, 0);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Type 10 reacts to any ball, ghost or not: the first ball to touch it
                        // claims it by phase, and only the claiming ball can pass through it.
                        case 10: {
                            int diameter = (entities[j].width >> 1) + entities[i].baseWidth;
                            if (Math.abs(entities[i].x - entities[j].x) < diameter &&
                                    Math.abs(entities[i].y - entities[j].y) < diameter) {
                                int dist = FriendsCallback.fixedMagnitude(entities[i].x - entities[j].x, entities[i].y - entities[j].y);
                                if (dist < diameter) {
                                    entities[j].requestJump();
                                    if (entities[j].targetId == -1) {
                                        entities[j].targetId = entities[i].phase;
                                        SoundEffects.startSoundFull(2);
                                    }
                                    if (entities[j].targetId == entities[i].phase) {
                                        // Inside a quarter of the reach the claiming ball is moved
                                        // to the actor found by this one's slot, if that actor has
                                        // no pending request. Its speed is kept but its direction
                                        // is set from the target's lastDamage, and the target is
                                        // marked with 0x10000 OR the ball's phase. Example: reach
                                        // 40 and distance 8 is below 10, so the ball is moved.
                                        if (dist < diameter >> 2) {
                                            Actor target = findById(entities[j].slot);
                                            if (target != null && !target.hasRequest()) {
                                                entities[i].playAction(5);
                                                entities[j].playAction(5);
                                                target.requestSpecial();
                                                target.targetId = 0x10000 | entities[i].phase;
                                                SoundEffects.startSoundFull(3);
                                                int dir = target.lastDamage;
                                                if (dir >= 0) {
                                                    int dx = (int) ((long) AngleTable.getSine(dir) * entities[i].speed >> 16);
                                                    int dy = (int) ((long) AngleTable.getCosine(dir) * entities[i].speed >> 16);
                                                    entities[i].setVelocity(dx, dy);
                                                }
                                                entities[i].setPosition(target.x, target.y);
                                                entities[i].stun();
                                                // Leaving the switch here skips the pull toward the
                                                // entrance for this step.
                                                break;
                                            }
                                        } else {
                                            // Farther out the claiming ball is pulled toward the
                                            // actor with a linear falloff and strength 64.
                                            Actor p = entities[i];
                                            int dx = entities[j].x - entities[i].x;
                                            int dy = entities[j].y - entities[i].y;
                                            long gap = FriendsCallback.fixedMagnitude(dx, dy);
                                            if (gap < diameter && gap > 0) {
                                                long nx = ((long) dx << 16) / gap;
                                                long ny = ((long) dy << 16) / gap;
                                                long falloff = 65536L - (gap << 16) / diameter;
                                                p.addVelocity((int) ((nx * falloff >> 16) * 64L),
                                                        (int) ((ny * falloff >> 16) * 64L));
                                            }
                                        }
                                        // The owner never falls through to the repelling branch
                                        // below.
                                        break;
                                    }
                                    // Non-owning balls are pushed away with half that strength.
                                    if (!entities[i].ghost) {
                                        Actor p = entities[i];
                                        int dx = entities[j].x - entities[i].x;
                                        int dy = entities[j].y - entities[i].y;
                                        long gap = FriendsCallback.fixedMagnitude(dx, dy);
                                        if (gap < diameter && gap > 0) {
                                            long nx = ((long) dx << 16) / gap;
                                            long ny = ((long) dy << 16) / gap;
                                            long falloff = 65536L - (gap << 16) / diameter;
                                            p.addVelocity(-(int) ((nx * falloff >> 16) * 32L),
                                                    -(int) ((ny * falloff >> 16) * 32L));
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Ball against ball: each is pushed out by half the overlap and given a
                        // velocity change along the normal, split by the other's share of the
                        // combined range.
                        case 0: {
                            if (!entities[i].ghost) {
                                int diameter = entities[i].baseWidth + entities[j].baseWidth;
                                if (Math.abs(entities[j].x - entities[i].x) < diameter &&
                                        Math.abs(entities[j].y - entities[i].y) < diameter) {
                                    int dist = FriendsCallback.fixedMagnitude(entities[i].x - entities[j].x, entities[i].y - entities[j].y);
                                    if (dist < diameter && dist > 0) {
                                        Actor ball = entities[i];
                                        Actor other = entities[j];
                                        if (dist > 0) {
                                            // The overlap is split evenly: each ball is pushed out
                                            // by half the depth along the normal, in opposite
                                            // directions.
                                            int depth = ball.baseWidth + other.baseWidth - dist;
                                            int nx = (int) (((long) (other.x - ball.x) << 16) / dist);
                                            int ny = (int) (((long) (other.y - ball.y) << 16) / dist);
                                            long ox = (long) nx * depth >> 17;
                                            long oy = (long) ny * depth >> 17;
                                            ball.motion.setResolving(true);
                                            ball.motion.addImpulse(-(int) ox, -(int) oy);
                                            other.motion.setResolving(true);
                                            other.motion.addImpulse((int) ox, (int) oy);
                                            // Impact is the absolute relative speed along the
                                            // normal, so the direction comes only from the
                                            // normal's sign.
                                            int impact = Math.abs(LayoutUtil.dotScaled(ball.velX - other.velX, ball.velY - other.velY, nx, ny));
                                            int m1 = ball.range;
                                            int m2 = other.range;
                                            int mTotal = m1 + m2;
                                            // mass shares of the impulse
                                            int k1 = m2 << 17;
                                            int k2 = m1 << 17;
                                            k1 = k1 / mTotal;
                                            k2 = k2 / mTotal;
                                            int k1n = k1 * 256;
                                            int k1f = k2 * 256;
                                            k1n >>= 16;
                                            k1f >>= 16;
                                            ball.motion.addImpulseSpin(-(int) ((long) nx * impact * k1n >> 24),
                                                    -(int) ((long) ny * impact * k1n >> 24), other.type);
                                            other.motion.addImpulseSpin(-(int) ((long) -nx * impact * k1f >> 24),
                                                    -(int) ((long) -ny * impact * k1f >> 24), ball.type);
                                            ball.playAction(0);
                                            other.playAction(0);
                                            EffectManager.emitMovementDust(ball, other, impact);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Type 12 removes any ball, ghost or not, that comes within half its
                        // width, but only while its energy is above 49152; the ball bursts into 64
                        // particles that are not linked to a target.
                        case 12: {
                            int reach = entities[j].width >> 1;
                            if (Math.abs(entities[i].x - entities[j].x) < reach &&
                                    Math.abs(entities[i].y - entities[j].y) < reach &&
                                    entities[j].energy > 49152) {
                                int dist = FriendsCallback.fixedMagnitude(entities[i].x - entities[j].x, entities[i].y - entities[j].y);
                                if (dist < reach) {
                                    entities[j].playAction(1);
                                    entities[i].playAction(9);
                                    entities[i].setActive(false);
                                    SoundEffects.startSoundFull(0);
                                    ParticleSystem fx = ParticleSystem.get(5);
                                    int cx = entities[i].x;
                                    int cy = entities[i].y;
                                    int cvx = entities[i].velX;
                                    int cvy = entities[i].velY;
                                    for (int k = 0; k < 64; k++) {
                                        int rx = (SeedRandom.nextByte() - 128) *
                                                (entities[i].width * 192 >> 8) >> 8;
                                        int ry = (SeedRandom.nextByte() - 128) *
                                                (entities[i].width * 192 >> 8) >> 8;
                                        int vx = (int) ((long) cvx * ((SeedRandom.nextByte() >> 2) + 64) >> 8);
                                        int vy = (int) ((long) cvy * ((SeedRandom.nextByte() >> 2) + 64) >> 8);
                                        fx.spawn(rx + cx, ry + cy,
                                                vx + (SeedRandom.nextWord() - 32768 << 9),
                                                vy + (SeedRandom.nextWord() - 32768 << 9),
                                                SeedRandom.nextWord(), SeedRandom.nextWord() - 32768 >> 7, 0, 0, 65536,
                                                -(SeedRandom.nextByte() + 128 >> 1), -1, 0);
                                    }
                                    // Only level-0 balls count toward clearCount.
                                    if (entities[i].level == 0) {
                                        clearCount++;
                                    }
                                }
                            }
                            break;
                        }
                        // Type 2 uses the shared resolver once the ball is inside the radius-based
                        // box.
                        case 2: {
                            if (!entities[i].ghost) {
                                int minDist = entities[i].baseWidth;
                                int maxDist = entities[j].radius >> 1;
                                if (Math.abs(entities[i].x - entities[j].x) < maxDist + minDist &&
                                        Math.abs(entities[i].y - entities[j].y) < minDist + maxDist) {
                                    bumper.collideExact(entities[i], entities[j]);
                                }
                            }
                            break;
                        }
                        // Type 15 is a rotating polygon: the box test uses the larger of width and
                        // height on both axes, and the ball is tested against the polygon chosen
                        // by kind in the rotor's own frame.
                        case 15: {
                            int minDist = entities[i].baseWidth;
                            int maxDist = entities[j].width;
                            int h = entities[j].height;
                            if (maxDist > h) {
                                h = maxDist;
                            } else {
                                maxDist = h;
                            }
                            if (Math.abs(entities[i].x - entities[j].x) < (h >> 1) + minDist &&
                                    Math.abs(entities[i].y - entities[j].y) < minDist + (maxDist >> 1)) {
                                Actor ball = entities[i];
                                Actor rotor = entities[j];
                                boolean collided = false;
                                Polygon poly = Polygon.getShape(rotor.kind);
                                long falloff = 0L;
                                if (poly != null) {
                                    int ballRadius = ball.baseWidth;
                                    // Velocity responses are scaled by 1 + energyMax / 65536.
                                    int omegaProxy = 65536 + rotor.energyMax;
                                    // work in the rotor's local frame
                                    ball.motion.setAngle(rotor.angle);
                                    int bx = ball.x - rotor.x;
                                    int by = ball.y - rotor.y;
                                    int lx = ball.motion.rotateX(bx, by);
                                    int ly = ball.motion.rotateY(bx, by);
                                    int ballVelLocalX = ball.motion.rotateX(ball.velX, ball.velY);
                                    int ballVelLocalY = ball.motion.rotateY(ball.velX, ball.velY);
                                    int rotLocalX = ball.motion.rotateX(rotor.velX, rotor.velY);
                                    int rotLocalY = ball.motion.rotateY(rotor.velX, rotor.velY);
                                    // Velocity of the ball relative to the rotor in local
                                    // coordinates; its dot product with the normal sets the push.
                                    int tvx = ballVelLocalX - rotLocalX;
                                    int tvy = ballVelLocalY - rotLocalY;
                                    boolean zeroEdgeHandled = false;
                                    // the extra pass re-checks edge 0 unless it already collided
                                    for (int vi = 0; vi < poly.getVertexCount() + 1; vi++) {
                                        int idx;
                                        if (vi >= poly.getVertexCount()) {
                                            if (zeroEdgeHandled) {
                                                break;
                                            }
                                            idx = 0;
                                        } else {
                                            idx = vi;
                                        }
                                        // Only edges the ball lies to the left of can be touched.
                                        // t is the position along the edge in 16.16, so a value
                                        // outside 0 to 65536 means the ball is nearest a vertex
                                        // rather than the segment.
                                        if (poly.isLeftOfEdge(idx, lx, ly)) {
                                            int t = poly.edgeInterpolate(idx, lx, ly);
                                            if (t < 0 || t > 65536) {
                                                if (poly.isNearVertex(idx, lx, ly, ballRadius)) {
                                                    int d = poly.vertexDistance(idx, lx, ly);
                                                    if (d < ballRadius && d > 0) {
                                                        collided = true;
                                                        int overlap = ballRadius - d;
                                                        int nx = (int) (((long) poly.offsetX(idx, lx) << 16) / d);
                                                        int ny = (int) (((long) poly.offsetY(idx, ly) << 16) / d);
                                                        ball.motion.setResolving(true);
                                                        ball.motion.addOffset((int) ((long) nx * overlap >> 16), (int) ((long) ny * overlap >> 16));
                                                        falloff = LayoutUtil.dotProductLong(nx, ny, tvx, tvy);
                                                        int pushX = (int) ((nx * falloff >> 16) * omegaProxy >> 16);
                                                        int pushY = (int) ((ny * falloff >> 16) * omegaProxy >> 16);
                                                        pushX = -pushX;
                                                        pushY = -pushY;
                                                        ball.motion.applyImpulseSpin(pushX, pushY, rotor.type);
                                                    }
                                                }
                                            } else {
                                                // LayoutUtil.distance, dx and dy are read right
                                                // after edgeInterpolate with no other LayoutUtil
                                                // call between, so they describe this edge.
                                                int d = LayoutUtil.distance;
                                                if (d < ballRadius && d > 0) {
                                                    collided = true;
                                                    // Remembering a segment hit on edge 0 stops the
                                                    // extra pass from resolving that edge twice.
                                                    if (idx == 0) {
                                                        zeroEdgeHandled = true;
                                                    }
                                                    ball.motion.setResolving(true);
                                                    int overlap = ballRadius - d;
                                                    int offX = (int) ((long) LayoutUtil.dx * overlap / d);
                                                    int offY = (int) ((long) LayoutUtil.dy * overlap / d);
                                                    ball.motion.addOffset(offX, offY);
                                                    int nx = (int) (((long) LayoutUtil.dx << 16) / d);
                                                    int ny = (int) (((long) LayoutUtil.dy << 16) / d);
                                                    falloff = LayoutUtil.dotProductLong(nx, ny, tvx, tvy);
                                                    int pushX = (int) ((nx * falloff >> 16) * omegaProxy >> 16);
                                                    int pushY = (int) ((ny * falloff >> 16) * omegaProxy >> 16);
                                                    pushX = -pushX;
                                                    pushY = -pushY;
                                                    ball.motion.applyImpulseSpin(pushX, pushY, rotor.type);
                                                }
                                            }
                                        }
                                    }
                                    if (collided) {
                                        ball.playAction(0);
                                        rotor.playAction(0);
                                        // falloff holds the dot product of the last contact
                                        // resolved, which sets the dust strength.
                                        EffectManager.emitMovementDust(ball, rotor, (int) falloff);
                                    }
                                }
                            }
                            break;
                        }
                        // Type 9 adds a tangential push from the anchor's spin: omega is spin
                        // times baseWidth, taken along the tangent (ny, -nx).
                        case 9: {
                            if (!entities[i].ghost) {
                                int reach = entities[j].baseWidth;
                                if (Math.abs(entities[i].x - entities[j].x) < reach &&
                                        Math.abs(entities[i].y - entities[j].y) < reach) {
                                    int dist = FriendsCallback.fixedMagnitude(entities[i].x - entities[j].x, entities[i].y - entities[j].y);
                                    if (dist < reach && dist > 0) {
                                        entities[j].requestJump();
                                        Actor gear = entities[i];
                                        Actor anchor = entities[j];
                                        int dx = entities[j].x - entities[i].x;
                                        int dy = entities[j].y - entities[i].y;
                                        if (dist > 0) {
                                            int nx = (int) (((long) dx << 16) / dist);
                                            int ny = (int) (((long) dy << 16) / dist);
                                            long omega = (long) anchor.spin * anchor.baseWidth >> 16;
                                            long tx = ny * omega >> 16;
                                            long ty = -nx * omega >> 16;
                                            int prx = 0;
                                            int pry = 0;
                                            // A ball at rest keeps a zero direction, so its dot is
                                            // 0 and it gets the full push.
                                            int speed = FriendsCallback.fixedMagnitude(gear.velX, gear.velY);
                                            if (speed > 0) {
                                                prx = (int) (((long) gear.velX << 16) / speed);
                                                pry = (int) (((long) gear.velY << 16) / speed);
                                            }
                                            long dot = LayoutUtil.dotScaled(prx, pry, ny, -nx);
                                            // The weight is 65536 minus the absolute cosine
                                            // between the ball's direction and the tangent, so a
                                            // ball already moving along the tangent gets no push.
                                            dot = 65536 - Math.abs(dot);
                                            tx = tx * 205887L * dot >> 32;
                                            ty = ty * 205887L * dot >> 32;
                                            tx = tx * anchor.gravity >> 16;
                                            ty = ty * anchor.gravity >> 16;
                                            gear.addVelocity((int) tx, (int) ty);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Type 3 is reacted to only once per world: while eventCount is zero, a
                        // level-0 ball inside its box sets off an explosion of this ball with
                        // particles linked to the type 3 actor, then deactivates every visible
                        // level-0 ball.
                        case 3: {
                            if (!entities[i].ghost && entities[i].level == 0 &&
                                    Math.abs(entities[i].x - entities[j].x) < entities[j].width >> 1 &&
                                    Math.abs(entities[i].y - entities[j].y) < entities[j].height >> 1) {
                                Actor handle = entities[j];
                                if (eventCount == 0) {
                                    handle.playAction(1);
                                    AchievementChecker.checkPlayerAchievements(this, entities[i]);
                                    explode(i, j, true);
                                    lastHit = entities[j];
                                    select(lastHit);
                                    // The loop also reaches the ball at i if it is still visible;
                                    // each explode call raises eventCount, which keeps this branch
                                    // from running again.
                                    for (int k = 0; k < count; k++) {
                                        if (entities[k].visible && entities[k].type == 0 && entities[k].level == 0) {
                                            explode(k, j, false);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Type 11 is collected and deactivated. Kinds that are multiples of 5 use
                        // a bare box with no ball radius, and kind 0 with a non-zero reach also
                        // needs the circle test.
                        case 11: {
                            if (entities[j].visible && !entities[i].ghost) {
                                int reach = 0;
                                if (entities[j].kind % 5 != 0) {
                                    reach = entities[i].baseWidth;
                                }
                                if (Math.abs(entities[i].x - entities[j].x) < (entities[j].width >> 1) + reach &&
                                        Math.abs(entities[i].y - entities[j].y) < (entities[j].height >> 1) + reach &&
                                        (entities[j].kind != 0 ||
                                                FriendsCallback.fixedMagnitude(entities[i].x - entities[j].x, entities[i].y - entities[j].y) < reach + (entities[j].width >> 1))) {
                                    entities[j].setActive(false);
                                    entities[j].playAction(6);
                                    entities[i].playAction(1);
                                }
                            }
                            break;
                        }
                        // Type 14 hands its weaponLevel to any ball that comes within half its
                        // width; kinds other than 0 and 1 only jump.
                        case 14: {
                            int reach = entities[j].width >> 1;
                            if (Math.abs(entities[i].x - entities[j].x) < reach &&
                                    Math.abs(entities[i].y - entities[j].y) < reach &&
                                    FriendsCallback.fixedMagnitude(entities[i].x - entities[j].x, entities[i].y - entities[j].y) < reach) {
                                entities[j].requestJump();
                                switch (entities[j].kind) {
                                    case 0: {
                                        entities[i].setWeapon(0, entities[j].weaponLevel);
                                        break;
                                    }
                                    case 1: {
                                        entities[i].setWeapon(1, entities[j].weaponLevel);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // A resting level-0 ball with pending motion takes over the selection from another
            // actor, but only if something is already selected.
            if (entities[i].motion.hasPending()) {
                if (entities[i].level == 0 && selected != null &&
                        selected != entities[i] && entities[i].speed == 0) {
                    select(entities[i]);
                }
            }
        }
        // Actors apply the movement gathered above only after the whole interaction pass, so every
        // pair is tested against the same frame's positions.
        for (int i = 0; i < count; i++) {
            if (entities[i].visible) {
                entities[i].update();
            }
        }
        // A locked camera is given no actor to follow.
        if (targetLocked) {
            camera.followTarget(4, null);
        } else {
            camera.followTarget(4, selected);
        }
        EffectManager.setIntensity(4);
        ParticleSystem.update(4, this);
        // Rebuilds the pull indicator for the active drag from the last touch point.
        if (dragIndex >= 0) {
            int dx = touchX - entities[dragIndex].x;
            int dy = touchY - entities[dragIndex].y;
            // angleOf gives a 0-65535 angle; adding 32768 flips it half a turn so the arrow points
            // the way the ball will fly, and * 360 >> 16 converts to degrees, so a raw 0 becomes
            // 180.
            dragAngle = LayoutUtil.angleOf(dx, dy);
            dragAngle = (dragAngle + 32768 & 0xFFFF) * 360 >> 16;
            dragDistance = FriendsCallback.fixedMagnitude(dx, dy);
            if (dragDistance > 13631488) {
                dragDistance = 13631488;
            }
            // Below the threshold the hold timer is reset each step, sound 54 plays if a pending
            // launch was cancelled, and C fades in while A and B fade out.
            if (dragDistance < 2097152) {
                lastTouchTime = FrameClock.now();
                if (releasePending) {
                    releasePending = false;
                    SoundEffects.startSoundFull(54);
                }
                if (dragPowerA > 0) {
                    dragPowerA -= 2048;
                    if (dragPowerA < 0) dragPowerA = 0;
                }
                if (dragPowerB > 0) {
                    dragPowerB -= 2048;
                    if (dragPowerB < 0) dragPowerB = 0;
                }
                // At 2048 per step, a power goes from 0 to 65536 in 32 updates.
                if (dragPowerC < 65536) {
                    dragPowerC += 2048;
                    if (dragPowerC > 65536) dragPowerC = 65536;
                }
            } else {
                // Only after 150 clock units past the threshold does the pull count as charged:
                // sound 20 plays once, C fades out, and A or B fades in depending on whether the
                // pull has reached the cap.
                long elapsed = FrameClock.now() - lastTouchTime;
                if (elapsed > 150L) {
                    if (!releasePending) {
                        releasePending = true;
                        SoundEffects.startSoundFull(20);
                    }
                    if (dragPowerC > 0) {
                        dragPowerC -= 2048;
                        if (dragPowerC < 0) dragPowerC = 0;
                    }
                    if (dragDistance < 13631488) {
                        if (dragPowerA < 65536) {
                            dragPowerA += 2048;
                            if (dragPowerA > 65536) dragPowerA = 65536;
                        }
                        if (dragPowerB > 0) {
                            dragPowerB -= 2048;
                            if (dragPowerB < 0) dragPowerB = 0;
                        }
                    } else {
                        if (dragPowerB < 65536) {
                            dragPowerB += 2048;
                            if (dragPowerB > 65536) dragPowerB = 65536;
                        }
                        if (dragPowerA > 0) {
                            dragPowerA -= 2048;
                            if (dragPowerA < 0) dragPowerA = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the actor and gives it its index through emitTrails; returns false and keeps nothing
     * once 92 actors are stored. Level-0 balls also raise baseCount.
     */
    public boolean addEntity(Actor entity) {
        if (count < 92) {
            entities[count] = entity;
            entities[count].emitTrails(count);
            count++;
            if (entity.type == 0 && entity.level == 0) {
                baseCount++;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false once all 32 effect slots are used.
     */
    public boolean addEffect(Actor entity) {
        if (effectCount < 32) {
            effects[effectCount++] = entity;
            return true;
        }
        return false;
    }

    /**
     * Returns false once all 16 marker slots are used.
     */
    public boolean addMarker(Actor entity) {
        if (markerCount < 16) {
            markers[markerCount++] = entity;
            return true;
        }
        return false;
    }

    /**
     * Actions 0 to 3 lock the camera, first pinning it at the selected actor if it was not locked
     * already. Actions 6 and 7 step the selection forward or backward through pickable balls, and
     * action 4 stops the selected moving ball.
     */
    public void onAction(int action) {
        if (action == 1 || action == 0 || action == 2 || action == 3) {
            if (!targetLocked) {
                if (selected != null) {
                    camera.setTarget(selected.x, selected.y, false);
                }
            }
            targetLocked = true;
        }
        if (action == 6) {
            // With nothing selected idx stays -1, so the forward search starts at index 0.
            int idx = -1;
            for (int i = 0; i < count; i++) {
                if (entities[i] == selected) {
                    idx = i;
                    break;
                }
            }
            Actor next = selected;
            // At most count steps with wraparound. If no candidate exists, next stays the current
            // selection and select returns false, so no sound plays.
            for (int i = 0; i < count; i++) {
                idx++;
                if (idx >= count) idx = 0;
                // Candidates are visible, non-grounded, level-0 balls that still have ammo or are
                // moving.
                if (entities[idx].type == 0 &&
                        entities[idx].level == 0 &&
                        entities[idx].visible &&
                        !entities[idx].grounded &&
                        (entities[idx].ammo > 0 || entities[idx].speed != 0)) {
                    next = entities[idx];
                    break;
                }
            }
            if (select(next)) {
                targetLocked = false;
                dragIndex = -1;
                touchX = selected.x;
                touchY = selected.y;
                SoundEffects.startSoundFull(23);
            }
        }
        if (action == 7) {
            // With nothing selected, idx starts at -1 and the first decrement wraps to the last
            // index.
            int idx = -1;
            for (int i = 0; i < count; i++) {
                if (entities[i] == selected) {
                    idx = i;
                    break;
                }
            }
            Actor prev = selected;
            for (int i = 0; i < count; i++) {
                idx--;
                if (idx < 0) idx = count - 1;
                if (entities[idx].type == 0 &&
                        entities[idx].level == 0 &&
                        entities[idx].visible &&
                        !entities[idx].grounded &&
                        (entities[idx].ammo > 0 || entities[idx].speed != 0)) {
                    prev = entities[idx];
                    break;
                }
            }
            if (select(prev)) {
                targetLocked = false;
                dragIndex = -1;
                touchX = selected.x;
                touchY = selected.y;
                SoundEffects.startSoundFull(23);
            }
        }
        // Only a moving, visible, level-0 ball can be stopped; the camera lock is released first.
        if (action == 4 && selected != null &&
                selected.type == 0 && selected.level == 0 &&
                selected.speed != 0 && selected.visible) {
            targetLocked = false;
            stopEntity(selected);
            SoundEffects.startSoundFull(54);
        }
    }

    public void freezeAll() {
        for (int i = 0; i < count; i++) {
            // Action 16 is played on every actor, whether visible or not.
            entities[i].playAction(16);
        }
    }

    /**
     * Explodes every visible level-0 ball with its effect but without linked particles; each call
     * counts toward eventCount and can fire event 7.
     */
    public void explodeAll() {
        for (int i = 0; i < count; i++) {
            if (entities[i].visible && entities[i].type == 0 && entities[i].level == 0) {
                explode(i, -1, true);
            }
        }
    }

    /**
     * Passes the world origin and size to SystemClock2.
     */
    public void redraw() {
        SystemClock2.configure(originX, width, height);
    }

    /**
     * Draws back to front: particle layer 1, effect layers 0 and 1, particle layer 2, then actor
     * layers 2, 0 and 1, effect layers 2 and 3, particle layer 3, voices and finally the pull
     * indicator. Actors are drawn from the highest index down, so lower indices end up on top
     * within each layer.
     */
    public void draw() {
        SystemClock2.setOrigin(camera.toScreenX(0), camera.toScreenY(0));
        ParticleSystem.render(camera, 1);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < effectCount; j++) {
                effects[j].draw(camera, i);
            }
        }
        ParticleSystem.render(camera, 2);
        for (int i = count - 1; i >= 0; i--) {
            entities[i].draw(camera, 2);
        }
        int i = count - 1;
        for (i = count - 1; i >= 0; i--) {
            entities[i].draw(camera, 0);
        }
        for (i = count - 1; i >= 0; i--) {
            entities[i].draw(camera, 1);
        }
        for (i = 0; i < 2; i++) {
            for (int j = 0; j < effectCount; j++) {
                effects[j].draw(camera, i + 2);
            }
        }
        int cx = camera.toScreenX(0);
        int cy = camera.toScreenY(0);
        SystemClock2.setCenter(cx, cy);
        SystemClock2.setAnchor(cx, cy);
        ParticleSystem.render(camera, 3);
        DigitVoice.renderVoices(camera);
        // The indicator matches the launch threshold in onRelease. Alpha is power * 255 >> 16, so
        // 65536 gives 255. The last argument grows from 18432 at the threshold to 29696 at the
        // cap.
        if (dragIndex >= 0 && dragDistance >= 2097152) {
            int ox = entities[dragIndex].x;
            int oy = entities[dragIndex].y;
            TextureCache.draw(356,
                    camera.toScreenX(ox), camera.toScreenY(oy),
                    dragAngle, dragPowerA * 255 >> 16,
                    (dragDistance >> 10) + 16384);
            TextureCache.draw(358,
                    camera.toScreenX(ox), camera.toScreenY(oy),
                    dragAngle, dragPowerB * 255 >> 16,
                    (dragDistance >> 10) + 16384);
        }
    }

    /**
     * Looks up an actor by phase across entities, then effects, then markers; the first match wins
     * and null means none.
     */
    public Actor findById(int phase) {
        for (int i = 0; i < count; i++) {
            if (entities[i].phase == phase) {
                return entities[i];
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].phase == phase) {
                return effects[i];
            }
        }
        for (int i = 0; i < markerCount; i++) {
            if (markers[i].phase == phase) {
                return markers[i];
            }
        }
        return null;
    }

    /**
     * Reflects only the last update, so a world that has not been stepped yet also reports idle.
     */
    public boolean isIdle() {
        return energyTotal == 0;
    }

    public int getPointsTotal() {
        return pointsTotal;
    }

    public int getHits() {
        return hits;
    }

    /**
     * Sums getScore over every stored actor, visible or not.
     */
    public int getTotalPower() {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += entities[i].getScore();
        }
        return sum;
    }

    public int getHitCount() {
        return hitCount;
    }

    public Actor getLastHit() {
        return lastHit;
    }

    public Camera getCamera() {
        return camera;
    }

    public int getEventCount() {
        return eventCount;
    }

    public int getFrameTicks() {
        return frameTicks;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Negative indices give null; indices from count up to 91 give null because those slots are
     * empty, and 92 or more throws.
     */
    public Actor getEntity(int index) {
        return index >= 0 ? entities[index] : null;
    }

    public int getBaseCount() {
        return baseCount;
    }

    public int getZoomLimit() {
        return zoomLimit;
    }

    public boolean isActive() {
        return active;
    }

    public int getEntityCount() {
        return count;
    }

    /**
     * Disabling ends any pan or drag so a later release does not launch; the drag powers are left
     * as they were.
     */
    public void setEnabled(boolean on) {
        if (enabled != on) {
            enabled = on;
            if (!enabled) {
                panning = false;
                dragIndex = -1;
            }
        }
    }


}
