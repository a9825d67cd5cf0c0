/*
 * Keeps three fixed-capacity actor arrays: up to 92 moving sprites, 32 fixed sprites and 16
 * overlays. Each call to step ages everything, applies friction and wall bounces to type-0 bodies,
 * then tests every type-0 body against each later sprite by that sprite's type before updating,
 * moving the camera and advancing particles. Pointer input flows through beginDrag, dragTo and
 * endDrag: pressing a body either halts it or starts a pull that endDrag turns into an impulse,
 * while pressing empty space pans the camera. render draws tiles, particle layers and sprite
 * passes, then the pull indicator.
 */
package app.actor;

import app.social.LeaderboardFetchTask;
import app.game.progress.AchievementChecker;
import app.leaderboard.AchievementTracker;
import app.leaderboard.PageLayout;
import app.leaderboard.ParticleEmitter;
import app.leaderboard.RandomSounds;
import app.leaderboard.SoundGroups;
import app.loop.FrameClock;
import app.render.sprite.SpriteManager;
import app.tables2.LcgRandom;
import app.tables2.TrigTable;

// The game world: holds all sprites, overlays and particles and runs the
// complete physics simulation per tick.
public final class PhysicsWorld {
    /**
     * World bounds: step clamps type-0 bodies inside them, and they are also handed to Camera and
     * TileRenderer.
     */
    private int width;
    private int height;
    /**
     * Only passed on to TileRenderer.setStyle by resetView.
     */
    private int mode;
    /**
     * limit is the move budget that endDrag compares moveCount against; addLimit can raise or
     * lower it but never below moveCount, while initialLimit keeps the starting value for
     * getInitialLimit.
     */
    private int initialLimit;
    private int limit;
    /**
     * Counts accepted launches; endDrag raises it only when a pull is long enough and held long
     * enough.
     */
    private int moveCount;
    /**
     * running gates beginDrag, dragTo and endDrag; enabled only changes through setEnabled, which
     * tells SoundManager about real changes.
     */
    private boolean running;
    private boolean enabled;
    /**
     * Index into sprites of the body being pulled, or -1 when no pull is active; step and render
     * read it to build the pull indicator.
     */
    private int dragIndex;
    /**
     * Set at the press and then overwritten by dragTo with each newer pointer position, so step
     * always measures the pull from the body to the latest pointer.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Real time of the last step in which the pull was shorter than 2097152 (32 << 16); endDrag
     * launches only when more than 250 ms have passed since then.
     */
    private long lastMoveTime;
    /**
     * True while the indicator is in its long-pull phase; toggling it plays a sound once per
     * transition instead of every step.
     */
    private boolean stalled;
    /**
     * pullDistance and pullAngle are recomputed each step during a pull; pullStrength, pullSpin
     * and pullScale stay within 0..65536 and move by 2048 per step.
     */
    private int pullDistance;
    private int pullAngle;
    private int pullStrength;
    private int pullSpin;
    private int pullScale;
    /**
     * Camera-pan state: dragOffset holds the pointer minus the camera position at the press, and
     * cameraStart holds the camera centre then, so dragTo can move the view relative to that
     * starting point.
     */
    private boolean dragging;
    private int dragOffsetX;
    private int dragOffsetY;
    private int cameraStartX;
    private int cameraStartY;
    /**
     * Advances by 4 on every step call.
     */
    private int tick;
    /**
     * Moving sprites; addSprite stores each one's slot index in it through setIndex.
     */
    private int spriteCount;
    private Actor[] sprites;
    /**
     * Fixed sprites are only aged in step, drawn in render and searched by id; they never take
     * part in collisions.
     */
    private int fixedCount;
    private Actor[] fixedSprites;
    /**
     * Overlays are only aged in step and searched by findSpriteById.
     */
    private int overlayCount;
    private Actor[] overlays;
    /**
     * Handles contacts with rotated type-1 partners and with type-2 partners.
     */
    private BodyCollision pairCollider;
    private Camera camera;
    /**
     * Number of type-0, team-0 sprites ever added; when burstCount reaches it, spawnBurst signals
     * SoundManager.processTick(7).
     */
    private int solidCount;
    /**
     * Selected sprite that the camera follows unless cameraLocked is set; selectSprite is the only
     * method that assigns a non-null value.
     */
    private Actor hoverSprite;
    private boolean cameraLocked;
    /**
     * Type-3 sprite that a body last reached; exposed by getFocusSprite.
     */
    private Actor focusSprite;
    /**
     * Counts spawnBurst calls; while it is zero a type-3 contact can fire, so only the first such
     * contact in a level takes effect.
     */
    private int burstCount;
    /**
     * Sum of getEnergy over living type-0, team-0 bodies, rebuilt in the pair pass of each step;
     * isSettled reports whether it came out zero.
     */
    private int unsettledWeight;
    /**
     * Sum of charges on living, unlocked type-0, team-0 bodies, rebuilt at the start of each step.
     */
    private int totalValue;
    /**
     * wrecks counts team-0 bodies destroyed by type-12 partners; kills counts type-6 partners
     * removed.
     */
    private int wrecks;
    private int kills;

    /**
     * Array sizes match the caps that addSprite, addFixedSprite and addOverlay check; fields not
     * set here, such as solidCount, running and tick, start at Java's default zero or false. All
     * sound channels are stopped so a new world starts silent.
     */
    public PhysicsWorld(int width, int height, int mode, int initialLimit) {
        this.width = width;
        this.height = height;
        this.mode = mode;
        this.initialLimit = initialLimit;
        this.limit = initialLimit;
        this.moveCount = 0;
        this.spriteCount = 0;
        this.sprites = new Actor[92];
        this.fixedCount = 0;
        this.fixedSprites = new Actor[32];
        this.overlayCount = 0;
        this.overlays = new Actor[16];
        this.pairCollider = new BodyCollision();
        this.camera = new Camera(width, height);
        this.focusSprite = null;
        this.burstCount = 0;
        this.wrecks = 0;
        this.kills = 0;
        this.dragIndex = -1;
        SoundChannel.stopAll();
    }

    /**
     * Retires a body: with log set it is moved to state 3, otherwise it is deactivated. Either way
     * burstCount rises by one, and reaching solidCount fires the processTick(7) signal. A negative
     * target skips all particle effects. Otherwise one particle is spawned from emitter 6 at the
     * body, and 32 debris particles from emitter 16 are each tied to the target sprite's index.
     */
    private void spawnBurst(int actor, int target, boolean log) {
        if (log) {
            sprites[actor].setState(3);
        } else {
            sprites[actor].setActive(false);
        }
        burstCount++;
        if (burstCount == solidCount) {
            SoundManager.processTick(7);
        }
        // triggerAll and the type-6 keyed case pass -1 here, so those retirements count toward
        // burstCount but show no particles.
        if (target < 0) {
            return;
        }
        ParticleEmitter.getEmitter(6).spawn(
                sprites[actor].getX(), sprites[actor].getY(),
                sprites[actor].getVelX(), sprites[actor].getVelY(),
                0, 0, 0, 0, 0, 0, 1000, 0);
        ParticleEmitter emitter = ParticleEmitter.getEmitter(16);
        int baseX = sprites[actor].getX();
        int baseY = sprites[actor].getY();
        int baseVelX = sprites[actor].getVelX();
        int baseVelY = sprites[actor].getVelY();
        // Each debris piece gets a random offset around the body scaled by three quarters of its
        // width over 256. For byte 0 and width 256 the scale is 192 and the offset is -128 * 192
        // >> 8 = -96. Its velocity is a random fraction of the body's velocity plus signed jitter.
        for (int i = 0; i < 32; i++) {
            int x = (int) LcgRandom.nextByte() - 128;
            x = x * (int) (sprites[actor].getWidth() * 192 >> 8) >> 8;
            int y = (int) LcgRandom.nextByte() - 128;
            y = y * (int) (sprites[actor].getWidth() * 192 >> 8) >> 8;
            x += baseX;
            y += baseY;

            int rx = LcgRandom.nextByte();
            // The factor (rx >> 2) + 64 runs from 64 for rx = 0 (a quarter of the base velocity)
            // upward, for example 127 (127/256) for rx = 255.
            int velX = (int) ((long) baseVelX * ((rx >> 2) + 64) >> 8);
            rx = LcgRandom.nextByte();
            int velY = (int) ((long) baseVelY * ((rx >> 2) + 64) >> 8);
            rx = LcgRandom.nextShort();
            // Because - binds tighter than <<, this is (rx - 32768) << 9, which centres the short
            // around zero before scaling the jitter.
            velX += rx - 32768 << 9;
            rx = LcgRandom.nextShort();
            velY += rx - 32768 << 9;

            int rotation = LcgRandom.nextShort();
            int spin = LcgRandom.nextShort();
            spin -= 32768;
            // Centring and shifting by 7 gives a signed spin; a short of 32768 yields no spin.
            spin >>= 7;
            // In the last argument, + binds tighter than >>, so the value is -((128 + byte) >> 2).
            // A negative return from spawn is treated as no particle and is skipped.
            int idx = emitter.spawn(x, y, velX, velY, rotation, spin, 0, 0, 65536, -(128 + LcgRandom.nextByte() >> 2), -1, 0);
            if (idx >= 0) {
                emitter.setTargetId(idx, target);
            }
        }
    }

    /**
     * Makes candidate the hover sprite and returns true only when the hover actually changed.
     * cameraLocked is cleared on every call, even when the selection is refused because
     * achievement 4 is unlocked or the candidate is already hovered.
     */
    private boolean selectSprite(Actor candidate) {
        cameraLocked = false;
        if (AchievementTracker.isUnlocked(4)) {
            return false;
        }
        if (hoverSprite != candidate) {
            hoverSprite = candidate;
            return true;
        }
        return false;
    }

    /**
     * Stops the actor dead and marks the spot with a particle from emitter 12.
     */
    private static void halt(Actor actor) {
        actor.setVelocity(0, 0);
        ParticleEmitter.getEmitter(12).spawn(actor.getX(), actor.getY(),
                0, 0, 0, 0, 65536, 0, 0, 0, -1, 0);
    }

    public final void resetView() {
        TileRenderer.setStyle(mode, width, height);
    }

    /**
     * amount may be negative; the clamp keeps the budget from falling below moves already made.
     * For example, limit 5, moveCount 4 and addLimit(-3) gives 2, which is clamped to 4.
     */
    public final void addLimit(int amount) {
        limit += amount;
        if (limit < moveCount) {
            limit = moveCount;
        }
    }

    /**
     * SoundManager is only notified when the value actually changes, so repeated calls with the
     * same value stay silent.
     */
    public final void setEnabled(boolean value) {
        if (enabled != value) {
            SoundManager.setPaused(value);
        }
        enabled = value;
    }

    /**
     * Clears the hover, then picks the nearest movable body whose box (its width and height around
     * its centre) contains the press, where nearness is the value from
     * LeaderboardFetchTask.lengthFixed. Pressing a body with energy halts it without starting a
     * pull. Pressing one with charges starts a pull. Pressing any other body consumes the press
     * and does nothing. Pressing empty space starts a camera pan and returns false.
     */
    public final boolean beginDrag(int px, int py) {
        if (!running) {
            return false;
        }
        hoverSprite = null;
        int bestDistance = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < spriteCount; i++) {
            int sx = sprites[i].getX();
            int sy = sprites[i].getY();
            // Only type-0, team-0 bodies that are alive and not locked can be grabbed, the same
            // filter handleAction uses when cycling.
            if (sprites[i].getType() == 0 && sprites[i].getTeam() == 0
                    && sprites[i].isAlive() && !sprites[i].isLocked()
                    && Math.abs(sx - px) < sprites[i].getWidth()
                    && Math.abs(sy - py) < sprites[i].getHeight()) {
                int dx = px - sprites[i].getX();
                int dy = py - sprites[i].getY();
                int dist = LeaderboardFetchTask.lengthFixed(dx, dy);
                if (dist < bestDistance) {
                    bestDistance = dist;
                    bestIndex = i;
                }
            }
        }
        // The first branch that matches wins, so a body that has energy is halted even if it still
        // has charges.
        if (bestIndex >= 0) {
            if (sprites[bestIndex].getEnergy() != 0) {
                selectSprite(sprites[bestIndex]);
                halt(sprites[bestIndex]);
                SoundGroups.getVolume(54);
                return true;
            }
            if (sprites[bestIndex].getCharges() != 0) {
                // Resets the indicator ramps so each pull starts with nothing shown, and stamps
                // lastMoveTime so endDrag's 250 ms wait counts from the press.
                dragIndex = bestIndex;
                dragStartX = px;
                dragStartY = py;
                pullStrength = 0;
                pullSpin = 0;
                pullScale = 0;
                selectSprite(sprites[dragIndex]);
                lastMoveTime = FrameClock.getRealTime();
                stalled = false;
                return true;
            }
            return true;
        }
        // Pan mode: dragTo later moves the camera centre by the pointer's movement relative to the
        // offset stored here.
        dragging = true;
        dragOffsetX = px - camera.getPosX();
        dragOffsetY = py - camera.getPosY();
        cameraStartX = camera.getCenterX();
        cameraStartY = camera.getCenterY();
        camera.moveTo(cameraStartX, cameraStartY, false);
        dragIndex = -1;
        return false;
    }

    /**
     * Rejects sprites once 92 are stored. solidCount is raised at add time and never lowered, so
     * bodies that later die still count toward the burst total.
     */
    public final boolean addSprite(Actor sprite) {
        if (spriteCount < 92) {
            sprites[spriteCount] = sprite;
            sprites[spriteCount].setIndex(spriteCount);
            spriteCount++;
            if (sprite.getType() == 0 && sprite.getTeam() == 0) {
                solidCount++;
            }
            return true;
        }
        return false;
    }

    /**
     * Searches moving sprites, then fixed sprites, then overlays, and returns the first id match,
     * so a duplicate id in a later array is never found.
     */
    public final Actor findSpriteById(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].getId() == id) {
                return sprites[i];
            }
        }
        for (int i = 0; i < fixedCount; i++) {
            if (fixedSprites[i].getId() == id) {
                return fixedSprites[i];
            }
        }
        for (int i = 0; i < overlayCount; i++) {
            if (overlays[i].getId() == id) {
                return overlays[i];
            }
        }
        return null;
    }

    public final void flagAllSprites() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].setState(16);
        }
    }

    /**
     * Stopping cancels any pan or pull in progress so a later step or render does not act on a
     * stale dragIndex.
     */
    public final void setRunning(boolean value) {
        if (running != value) {
            running = value;
            if (!running) {
                dragging = false;
                dragIndex = -1;
            }
        }
    }

    /**
     * Ends pan or pull. For a pull, the launch vector runs from the pointer to the body, so the
     * body is flung away from where the pointer was released. The launch happens only if that
     * distance is at least 2097152 (32 << 16) and more than 250 ms have passed since the pull was
     * last short. Any active pull returns true even when nothing is launched.
     */
    public final boolean endDrag(int px, int py) {
        if (!running) {
            return false;
        }
        dragging = false;
        if (dragIndex >= 0) {
            int dx = sprites[dragIndex].getX() - px;
            int dy = sprites[dragIndex].getY() - py;
            int dist = LeaderboardFetchTask.lengthFixed(dx, dy);
            if (dist >= 2097152 && FrameClock.getRealTime() - lastMoveTime > 250L) {
                // Longer pulls are rescaled to length 13631488 (208 << 16); a pull twice that long
                // has dx and dy halved, so the impulse has a fixed maximum.
                if (dist > 13631488) {
                    dx = (int) (dx * 13631488L / dist);
                    dy = (int) (dy * 13631488L / dist);
                }
                int impulseX = dx * 25;
                int impulseY = dy * 25;
                sprites[dragIndex].applyImpulse(impulseX, impulseY);
                selectSprite(sprites[dragIndex]);
                moveCount++;
                int charges = sprites[dragIndex].getCharges();
                if (charges > 0) {
                    sprites[dragIndex].setCharges(charges - 1);
                }
                // Equality means the signal fires once, on the move that uses up the budget.
                if (moveCount == limit) {
                    SoundManager.processTick(6);
                }
            }
            dragIndex = -1;
            return true;
        }
        return false;
    }

    /**
     * Fixed sprites get no slot index and do not count toward solidCount.
     */
    public final boolean addFixedSprite(Actor sprite) {
        if (fixedCount < 32) {
            fixedSprites[fixedCount++] = sprite;
            return true;
        }
        return false;
    }

    public final boolean addOverlay(Actor overlay) {
        if (overlayCount < 16) {
            overlays[overlayCount++] = overlay;
            return true;
        }
        return false;
    }

    /**
     * Negative indices, such as an unset dragIndex of -1, give null. Callers must keep the index
     * below getSpriteCount themselves.
     */
    public final Actor getSprite(int index) {
        if (index >= 0) {
            return sprites[index];
        }
        return null;
    }

    /**
     * During a pull only the pointer position is stored; step turns it into the indicator. During
     * a pan, dx and dy measure how far the pointer has moved relative to the camera position since
     * the press. Subtracting them from the starting centre makes the view follow the pointer.
     */
    public final boolean dragTo(int px, int py) {
        if (!running) {
            return false;
        }
        if (dragIndex >= 0) {
            dragStartX = px;
            dragStartY = py;
            return true;
        }
        if (dragging) {
            int dx = px - camera.getPosX() - dragOffsetX;
            int dy = py - camera.getPosY() - dragOffsetY;
            camera.moveTo(cameraStartX - dx, cameraStartY - dy, false);
            return false;
        }
        return false;
    }

    public final int getTime() {
        return tick;
    }

    /**
     * Advances the world one tick in a fixed order: ageing, friction and wall contacts, pair
     * contacts, sprite updates, camera and particles, then the pull indicator. Each stage passes
     * the fixed amount 4 to decay, follow and updateAll.
     */
    public final void step(int dt) {
        tick += 4;
        SoundManager.resume();
        for (int i = 0; i < fixedCount; i++) {
            fixedSprites[i].decay(4);
        }
        for (int i = 0; i < overlayCount; i++) {
            overlays[i].decay(4);
        }

        // Rebuilt from scratch each step, so getTotalValue reflects only the bodies alive during
        // the most recent step.
        totalValue = 0;
        for (int i = 0; i < spriteCount; i++) {
            // Dead sprites keep ageing only while dormant and skip every physics stage below.
            if (!sprites[i].isAlive()) {
                if (sprites[i].isDormant()) {
                    sprites[i].decay(4);
                }
                continue;
            }
            sprites[i].decay(4);
            if (sprites[i].getType() == 0) {
                if (!sprites[i].isLocked() && sprites[i].getTeam() == 0) {
                    totalValue += sprites[i].getCharges();
                }
                int bx = sprites[i].getX();
                int by = sprites[i].getY();
                int vx = sprites[i].getVelX();
                int vy = sprites[i].getVelY();
                int radius = sprites[i].getRadius();
                int drag = sprites[i].getFriction();
                // Friction removes vx * 4 * drag / 65536 per step. For example, vx = 65536 and
                // drag = 256 lose 1024 and leave 64512.
                vx -= (int) (vx * 4L * drag >> 16);
                vy -= (int) (vy * 4L * drag >> 16);
                sprites[i].setVelocity(vx, vy);
                int offX = 0;
                int offY = 0;
                int corrDX = 0;
                int corrDY = 0;
                boolean hit = false;
                // keep the body inside the world bounds and reflect its velocity
                if (bx < radius) {
                    hit = true;
                    // Offsets push the centre back to one radius from the wall. A centre 10 units
                    // past the left limit gives offX = 10, and 10 units past the right limit gives
                    // offX = -10. The velocity correction of -2v is used only when the body is
                    // moving outward, which reverses that component once added to the sample.
                    offX = -(bx - radius);
                    if (vx < 0) {
                        corrDX = -(vx << 1);
                    }
                }
                if (bx > width - radius) {
                    hit = true;
                    offX = width - bx;
                    offX = -(radius - offX);
                    if (vx > 0) {
                        corrDX = -(vx << 1);
                    }
                }
                if (by < radius) {
                    hit = true;
                    offY = -(by - radius);
                    if (vy < 0) {
                        corrDY = -(vy << 1);
                    }
                }
                if (by > height - radius) {
                    hit = true;
                    offY = height - by;
                    offY = -(radius - offY);
                    if (vy > 0) {
                        corrDY = -(vy << 1);
                    }
                }
                // A wall hit records a sample, sets state 0 and plays a hit whose intensity is the
                // energy shifted right by 19, capped at 256.
                if (hit) {
                    sprites[i].getMotion().recordSample(true);
                    sprites[i].getMotion().addOffset(offX, offY);
                    sprites[i].getMotion().accumulateSample(corrDX, corrDY, 1);
                    sprites[i].setState(0);
                    int intensity = sprites[i].getEnergy() >> 19;
                    if (intensity > 256) {
                        intensity = 256;
                    }
                    RandomSounds.playRandomHit(intensity);
                }
            }
            int spin = sprites[i].getAngularVel();
            // Spin decays by 4 * 31 / 65536 of itself each step for every living sprite, not just
            // type-0 bodies.
            spin -= (int) (spin * 4L * 31L >> 16);
            sprites[i].setAngularVel(spin);
            if (sprites[i].getType() == 2) {
                SoundManager.updateIntensity(sprites[i]);
            }
        }

        // Pair pass: every living type-0 body i is tested against each later sprite j that is
        // collidable and not frozen, and j's type picks the response. Because j always comes after
        // i, a partner stored before a body is never tested against it, so the order of addSprite
        // calls matters. unsettledWeight is gathered here too.
        unsettledWeight = 0;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].getType() != 0 || !sprites[i].isAlive()) {
                continue;
            }
            if (sprites[i].getTeam() == 0) {
                unsettledWeight += sprites[i].getEnergy();
            }
            // The inner loop stops as soon as body i dies, so a body removed by one partner is not
            // tested against the rest.
            for (int j = i + 1; j < spriteCount && sprites[i].isAlive(); j++) {
                if (!sprites[j].isCollidable() || sprites[j].isFrozen()) {
                    continue;
                }
                int dx = sprites[j].getX() - sprites[i].getX();
                int dy = sprites[j].getY() - sprites[i].getY();
                switch (sprites[j].getType()) {
                    // Body against body: a cheap box rejection comes before the exact distance,
                    // and a zero distance is skipped because it would divide by zero when
                    // normalising.
                    case 0:
                        if (sprites[i].isFrozen()) {
                            break;
                        }
                        {
                            int totalR = sprites[i].getRadius() + sprites[j].getRadius();
                            if (Math.abs(dx) >= totalR || Math.abs(dy) >= totalR) {
                                break;
                            }
                            int dist = LeaderboardFetchTask.lengthFixed(dx, dy);
                            if (dist >= totalR || dist <= 0) {
                                break;
                            }
                            Actor a = sprites[i];
                            Actor b = sprites[j];
                            int overlap = a.getRadius() + b.getRadius() - dist;
                            // Unit normal from i to j in 16.16; overlap is split so each body
                            // moves half the overlap away along it.
                            int nx = (int) (((long) dx << 16) / dist);
                            int ny = (int) (((long) dy << 16) / dist);
                            // The extra shift (17 instead of 16) halves the push. For nx = 65536
                            // and overlap 262144 (4 << 16) each body moves 131072, half the
                            // overlap, in opposite directions.
                            int pushX = (int) ((long) nx * overlap >> 17);
                            int pushY = (int) ((long) ny * overlap >> 17);
                            a.getMotion().recordSample(true);
                            a.getMotion().addOffset(-pushX, -pushY);
                            b.getMotion().recordSample(true);
                            b.getMotion().addOffset(pushX, pushY);

                            int relVel = a.getVelX() - b.getVelX();
                            int relVelY = a.getVelY() - b.getVelY();
                            int vDot = PageLayout.weightedSum(relVel, relVelY, nx, ny);
                            // Taking the absolute value makes the impulses always push the pair
                            // apart along the normal, whether the bodies are closing or
                            // separating.
                            vDot = Math.abs(vDot);
                            int massA = a.getMass();
                            int massB = b.getMass();
                            int totalMass = massA + massB;
                            // Each body's share grows with the other body's mass. Equal masses
                            // give 256 each; masses 3 and 1 give weightA = 128 and weightB = 384,
                            // so the lighter body gets the larger kick.
                            int weightA = (massB << 17) / totalMass * 256 >> 16;
                            int weightB = (massA << 17) / totalMass * 256 >> 16;
                            int impX = -(int) ((long) nx * vDot * weightA >> 24);
                            int impY = -(int) ((long) ny * vDot * weightA >> 24);
                            a.getMotion().accumulateSample(impX, impY, b.getType());
                            // Negating nx flips the direction, so b is pushed along +n, away from
                            // a.
                            impX = -(int) ((long) -nx * vDot * weightB >> 24);
                            impY = -(int) ((long) -ny * vDot * weightB >> 24);
                            b.getMotion().accumulateSample(impX, impY, a.getType());
                            a.setState(0);
                            b.setState(0);
                            SoundManager.updateCameraSound(a, b, vDot);
                        }
                        break;
                    // Type 1 is a box. With angle 0 it is handled here as axis-aligned; any other
                    // angle goes to pairCollider.collide after a square test using the diameter.
                    case 1:
                        if (sprites[i].isFrozen()) {
                            break;
                        }
                        {
                            int radius = sprites[i].getRadius();
                            if (sprites[j].getAngle() == 0) {
                                if (Math.abs(dx) >= (sprites[j].getWidth() >> 1) + radius
                                        || Math.abs(dy) >= radius + (sprites[j].getHeight() >> 1)) {
                                    break;
                                }
                                Actor a = sprites[i];
                                Actor b = sprites[j];
                                int ax = a.getX();
                                int ay = a.getY();
                                int avx = a.getVelX();
                                int avy = a.getVelY();
                                int bx = b.getX();
                                int by = b.getY();
                                int hw = b.getWidth() >> 1;
                                int hh = b.getHeight() >> 1;
                                int dvx = b.getVelX() - avx;
                                int dvy = b.getVelY() - avy;

                                // outside both half extents: collide with the nearest corner
                                if (Math.abs(dx) > hw && Math.abs(dy) > hh) {
                                    // dx > 0 means the box lies to the right of the body, so its
                                    // left edge faces the body; refY is chosen the same way,
                                    // giving the corner nearest the body.
                                    int refX = dx > 0 ? bx - hw : bx + hw;
                                    int refY = dy > 0 ? by - hh : by + hh;
                                    int cornerDX = ax - refX;
                                    int cornerDY = ay - refY;
                                    int cdist = LeaderboardFetchTask.lengthFixed(cornerDX, cornerDY);
                                    if (cdist > 0 && cdist < a.getRadius()) {
                                        int cnx = (int) (((long) cornerDX << 16) / cdist);
                                        int cny = (int) (((long) cornerDY << 16) / cdist);
                                        int pen = a.getRadius() - cdist;
                                        int vn = PageLayout.weightedSum(dvx, dvy, cnx, cny);
                                        // 2 * vn * 256 >> 8 simply doubles vn; the absolute value
                                        // below always pushes the body out along the corner
                                        // normal.
                                        vn = (int) (2L * vn * 256L >> 8);
                                        int impX = 0;
                                        int impY = 0;
                                        impX += (int) ((long) cnx * Math.abs(vn) >> 16);
                                        impY += (int) ((long) cny * Math.abs(vn) >> 16);
                                        a.getMotion().recordSample(true);
                                        a.getMotion().addOffset((int) ((long) cnx * pen >> 16),
                                                (int) ((long) cny * pen >> 16));
                                        a.getMotion().accumulateSample(impX, impY, b.getType());
                                        a.setState(0);
                                        b.setState(0);
                                        SoundManager.updateCameraSound(a, b, vn);
                                    }
                                    break;
                                }

                                int impX = 0;
                                int penX = 0;
                                // Side face: penX places the body centre exactly one radius plus
                                // the half width from the box centre. The impulse is 2 * dvx (dvx
                                // * 256 >> 7), used only while the relative velocity is closing.
                                // For example, dvx = -1000 against a box on the right gives impX =
                                // -2000.
                                if (Math.abs(dy) <= hh) {
                                    if (dx > 0) {
                                        penX = (bx - (a.getRadius() + hw)) - ax;
                                        if (dvx < 0) {
                                            impX = (int) (dvx * 256L >> 7);
                                        }
                                    } else {
                                        penX = (bx + (a.getRadius() + hw)) - ax;
                                        if (dvx > 0) {
                                            impX = (int) (dvx * 256L >> 7);
                                        }
                                    }
                                    a.getMotion().recordSample(true);
                                    a.getMotion().addOffset(penX, 0);
                                    a.getMotion().accumulateSample(impX, 0, b.getType());
                                    a.setState(0);
                                    b.setState(0);
                                    SoundManager.updateCameraSound(a, b, impX >> 1);
                                }
                                // When the centre lies within both half extents, this second
                                // sample repeats penX and impX together with the vertical values.
                                if (Math.abs(dx) > hw) {
                                    break;
                                }
                                int impY = 0;
                                int pen = 0;
                                if (dy > 0) {
                                    pen = (by - (a.getRadius() + hh)) - ay;
                                    if (dvy < 0) {
                                        impY = (int) (dvy * 256L >> 7);
                                    }
                                } else {
                                    pen = (a.getRadius() + hh + by) - ay;
                                    if (dvy > 0) {
                                        impY = (int) (dvy * 256L >> 7);
                                    }
                                }
                                a.getMotion().recordSample(true);
                                a.getMotion().addOffset(penX, pen);
                                a.getMotion().accumulateSample(impX, impY, b.getType());
                                a.setState(0);
                                b.setState(0);
                                SoundManager.updateCameraSound(a, b, impY >> 1);
                            } else {
                                int diameter = sprites[j].getDiameter();
                                if (Math.abs(dx) < (diameter >> 1) + radius
                                        && Math.abs(dy) < radius + (diameter >> 1)) {
                                    pairCollider.collide(sprites[i], sprites[j]);
                                }
                            }
                        }
                        break;
                    // Type 2 uses a square test based on the partner's diameter and leaves the
                    // response to pairCollider.collideWithOffset.
                    case 2:
                        if (sprites[i].isFrozen()) {
                            break;
                        }
                        {
                            int radius = sprites[i].getRadius();
                            int diameter = sprites[j].getDiameter();
                            if (Math.abs(dx) < (diameter >> 1) + radius
                                    && Math.abs(dy) < radius + (diameter >> 1)) {
                                pairCollider.collideWithOffset(sprites[i], sprites[j]);
                            }
                        }
                        break;
                    // Type 3 reacts only to team-0 bodies and only while burstCount is zero, so
                    // one entry ends it. The partner goes to state 1 and AchievementChecker sees
                    // the body. The body is retired with a log and becomes the focus and hover.
                    // Then every living team-0 body is retired with debris aimed at this partner.
                    case 3:
                        if (sprites[i].isFrozen()) {
                            break;
                        }
                        if (sprites[i].getTeam() != 0) {
                            break;
                        }
                        if (Math.abs(dx) < sprites[j].getWidth() >> 1 && Math.abs(dy) < sprites[j].getHeight() >> 1
                                && burstCount == 0) {
                            sprites[j].setState(1);
                            AchievementChecker.checkTravel(this, sprites[i]);
                            spawnBurst(i, j, true);
                            focusSprite = sprites[j];
                            selectSprite(focusSprite);
                            for (int k = 0; k < spriteCount; k++) {
                                if (sprites[k].isAlive() && sprites[k].getType() == 0
                                        && sprites[k].getTeam() == 0) {
                                    spawnBurst(k, j, false);
                                }
                            }
                        }
                        break;
                    // Type 4 only receives trigger() when the circles overlap; the body's motion
                    // is untouched.
                    case 4:
                        if (!sprites[i].isFrozen()) {
                            int totalR = sprites[i].getRadius() + sprites[j].getRadius();
                            if (Math.abs(dx) < totalR && Math.abs(dy) < totalR) {
                                int dist = LeaderboardFetchTask.lengthFixed(dx, dy);
                                if (dist < totalR && dist > 0) {
                                    sprites[j].trigger();
                                }
                            }
                        }
                        break;
                    // Partner types with no case here have no effect in the pair pass.
                    default:
                        break;
                    // Type 6 reacts to team-0 bodies when the box overlaps and the distance is
                    // under three quarters of the partner's width (width * 192 >> 8). The partner
                    // is removed and counted in kills. If the partner's kind equals the body's key
                    // and the body is keyed, the body is retired too, without particles.
                    case 6:
                        if (sprites[i].isFrozen()) {
                            break;
                        }
                        {
                            int radius = sprites[i].getRadius();
                            if (sprites[i].getTeam() == 0
                                    && Math.abs(dx) < (sprites[j].getWidth() >> 1) + radius
                                    && Math.abs(dy) < radius + (sprites[j].getHeight() >> 1)
                                    && LeaderboardFetchTask.lengthFixed(dx, dy)
                                    < sprites[j].getWidth() * 192 >> 8) {
                                kills++;
                                SoundChannel.play(sprites[j].getX(), sprites[j].getY(), 1000);
                                sprites[i].setState(4);
                                sprites[j].setState(1);
                                sprites[j].setState(4);
                                sprites[j].setActive(false);
                                if (sprites[j].getKind() == sprites[i].getKey() && sprites[i].isKeyed()) {
                                    spawnBurst(i, -1, true);
                                }
                            }
                        }
                        break;
                    // Type 8 has two effects: a field out to its aura radius that pushes the body,
                    // then a solid contact through applyImpact. The contact's last two arguments
                    // depend on whether the partner is alive.
                    case 8:
                        if (sprites[i].isFrozen()) {
                            break;
                        }
                        {
                            int radius = sprites[i].getRadius();
                            if (sprites[j].isAlive()
                                    && Math.abs(dx) < sprites[j].getAura() + radius
                                    && Math.abs(dy) < sprites[j].getAura() + radius) {
                                Actor a = sprites[i];
                                Actor b = sprites[j];
                                int distance = LeaderboardFetchTask.lengthFixed(dx, dy);
                                int aura = b.getAura();
                                if (distance < aura && distance > 0) {
                                    int strength = b.getStrength();
                                    int gain = b.getAngle();
                                    long nx = ((long) dx << 16) / distance;
                                    long ny = ((long) dy << 16) / distance;
                                    // Falloff runs from 65536 at the centre to 0 at the aura edge;
                                    // at half the aura distance it is 32768, so the impulse there
                                    // is half the strength along the normal.
                                    long falloff = 65536L - (((long) distance << 16) / aura);
                                    int impX = (int) (((nx * falloff) >> 16) * strength);
                                    int impY = (int) (((falloff * ny) >> 16) * strength);
                                    // The normal points from the body to the partner, so +impulse
                                    // pulls the body toward it. Kind 2 always pulls and kinds
                                    // other than 0 and 2 always push. For kind 0, the angle is
                                    // scaled to 0..359 (16384 gives 90) and the side the body is
                                    // on, against that sin/cos direction, picks pull or push.
                                    if (b.getKind() == 0) {
                                        gain = gain * 360 >> 16;
                                        int sign = PageLayout.weightedSum(TrigTable.getSin(gain), TrigTable.getCos(gain), dx, dy);
                                        if (sign > 0) {
                                            a.applyImpulse(impX, impY);
                                        } else {
                                            a.applyImpulse(-impX, -impY);
                                        }
                                    } else if (b.getKind() == 2) {
                                        a.applyImpulse(impX, impY);
                                    } else {
                                        a.applyImpulse(-impX, -impY);
                                    }
                                }
                            }
                            int totalR = radius + sprites[j].getRadius();
                            if (Math.abs(dx) < totalR && Math.abs(dy) < totalR) {
                                int dist = LeaderboardFetchTask.lengthFixed(dx, dy);
                                if (dist >= totalR || dist <= 0) {
                                    break;
                                }
                                if (sprites[j].isAlive()) {
                                    BodyCollision.applyImpact(sprites[i], sprites[j], dx, dy, dist, 0, 16384);
                                } else {
                                    BodyCollision.applyImpact(sprites[i], sprites[j], dx, dy, dist, 65536, 0);
                                }
                            }
                        }
                        break;
                    // Type 9 triggers when the body's centre is inside the partner's own radius.
                    // It then kicks the body along the tangent (ny, -nx), scaled by the partner's
                    // angular velocity times its radius and by getGain.
                    case 9:
                        if (!sprites[i].isFrozen()) {
                            int totalR = sprites[j].getRadius();
                            if (Math.abs(dx) < totalR && Math.abs(dy) < totalR) {
                                int dist = LeaderboardFetchTask.lengthFixed(dx, dy);
                                if (dist < totalR && dist > 0) {
                                    sprites[j].trigger();
                                    Actor a = sprites[i];
                                    Actor b = sprites[j];
                                    if (dist > 0) {
                                        int nx = (int) (((long) dx << 16) / dist);
                                        int ny = (int) (((long) dy << 16) / dist);
                                        long spin = b.getAngularVel();
                                        spin = spin * b.getRadius() >> 16;
                                        long ax = ny * spin >> 16;
                                        long ay = spin * -nx >> 16;
                                        int speed = LeaderboardFetchTask.lengthFixed(a.getVelX(), a.getVelY());
                                        int dirX = 0;
                                        int dirY = 0;
                                        if (speed > 0) {
                                            dirX = (int) (((long) a.getVelX() << 16) / speed);
                                            dirY = (int) (((long) a.getVelY() << 16) / speed);
                                        }
                                        // Strength is 65536 minus the absolute alignment of the
                                        // body's heading with the tangent. A body already moving
                                        // along the tangent gets less kick; a stationary body has
                                        // zero direction and gets the full 65536.
                                        long strength = 65536 - Math.abs(PageLayout.weightedSum(dirX, dirY, ny, -nx));
                                        long impX = (ax * 205887L * strength >> 32) * b.getGain() >> 16;
                                        long impY = (strength * (ay * 205887L) >> 32) * b.getGain() >> 16;
                                        a.applyImpulse((int) impX, (int) impY);
                                    }
                                }
                            }
                        }
                        break;
                    // Type 10 uses the partner's half width plus the body radius as reach. An
                    // unowned partner (owner -1) gets setKind with the body's id. The owner is
                    // then pulled in, and teleported once within a quarter of the reach; other
                    // bodies that are not frozen are pushed out. The frozen check applies only to
                    // that non-owner branch.
                    case 10:
                        int radius = (sprites[j].getWidth() >> 1) + sprites[i].getRadius();
                        if (Math.abs(dx) < radius && Math.abs(dy) < radius) {
                            int dist = LeaderboardFetchTask.lengthFixed(dx, dy);
                            if (dist < radius) {
                                sprites[j].trigger();
                                if (sprites[j].getOwnerId() == -1) {
                                    sprites[j].setKind(sprites[i].getId());
                                    SoundGroups.getVolume(2);
                                }
                                if (sprites[j].getOwnerId() == sprites[i].getId()) {
                                    if (dist < radius >> 2) {
                                        // Teleport goes to the partner found by getPartnerId, and
                                        // only if that partner is not yet paired. The partner is
                                        // marked paired with kind 0x10000 | body id. The body is
                                        // moved to it with a velocity along the partner's heading,
                                        // scaled by its energy when the heading is non-negative.
                                        Actor partner = findSpriteById(sprites[j].getPartnerId());
                                        if (partner != null && !partner.isPaired()) {
                                            sprites[i].setState(5);
                                            sprites[j].setState(5);
                                            partner.markPaired();
                                            partner.setKind(0x10000 | sprites[i].getId());
                                            SoundGroups.getVolume(3);
                                            int heading = partner.getHeading();
                                            if (heading >= 0) {
                                                int impX = (int) ((long) TrigTable.getSin(heading) * sprites[i].getEnergy() >> 16);
                                                int impY = (int) ((long) TrigTable.getCos(heading) * sprites[i].getEnergy() >> 16);
                                                sprites[i].setVelocity(impX, impY);
                                            }
                                            sprites[i].setPosition(partner.getX(), partner.getY());
                                            sprites[i].resetPhysics();
                                        }
                                    } else {
                                        Actor a = sprites[i];
                                        long distance = LeaderboardFetchTask.lengthFixed(dx, dy);
                                        if (distance < radius && distance > 0L) {
                                            long nx = ((long) dx << 16) / distance;
                                            long ny = ((long) dy << 16) / distance;
                                            // Same linear falloff as the aura: full strength at
                                            // the centre, zero at the reach. The pull uses a
                                            // factor of 64 and the push in the branch below uses
                                            // 32.
                                            long falloff = 65536L - ((distance << 16) / radius);
                                            int impX = (int) (((nx * falloff) >> 16) * 64L);
                                            int impY = (int) (((ny * falloff) >> 16) * 64L);
                                            a.applyImpulse(impX, impY);
                                        }
                                    }
                                } else if (!sprites[i].isFrozen()) {
                                    Actor a = sprites[i];
                                    long distance = LeaderboardFetchTask.lengthFixed(dx, dy);
                                    if (distance < radius && distance > 0L) {
                                        long nx = ((long) dx << 16) / distance;
                                        long ny = ((long) dy << 16) / distance;
                                        long falloff = 65536L - ((distance << 16) / radius);
                                        int impX = -(int) (((nx * falloff) >> 16) * 32L);
                                        int impY = -(int) (((ny * falloff) >> 16) * 32L);
                                        a.applyImpulse(impX, impY);
                                    }
                                }
                            }
                        }
                        break;
                    // Type 11 removes a living partner the body touches and sets the body's state
                    // to 1. Kinds that are multiples of 5 use the bare box with no body radius
                    // added, and kind 0 also needs the distance to be under half the partner's
                    // width.
                    case 11:
                        if (!sprites[j].isAlive() || sprites[i].isFrozen()) {
                            break;
                        }
                        {
                            int scanR = 0;
                            if (sprites[j].getKind() % 5 != 0) {
                                scanR = sprites[i].getRadius();
                            }
                            if (Math.abs(dx) < (sprites[j].getWidth() >> 1) + scanR
                                    && Math.abs(dy) < (sprites[j].getHeight() >> 1) + scanR) {
                                if (sprites[j].getKind() == 0
                                        && LeaderboardFetchTask.lengthFixed(dx, dy) >= scanR + (sprites[j].getWidth() >> 1)) {
                                    break;
                                }
                                sprites[j].setActive(false);
                                sprites[j].setState(6);
                                sprites[i].setState(1);
                            }
                        }
                        break;
                    // Type 12 destroys the body when it is within the partner's half width and the
                    // partner's elevation is above 49152, three quarters of 65536. It spawns 64
                    // debris pieces from emitter 5 with the same scatter as spawnBurst, and a
                    // team-0 body adds to wrecks.
                    case 12:
                        radius = sprites[j].getWidth() >> 1;
                        if (Math.abs(dx) < radius && Math.abs(dy) < radius
                                && sprites[j].getElevation() > 49152
                                && LeaderboardFetchTask.lengthFixed(dx, dy) < radius) {
                            sprites[j].setState(1);
                            sprites[i].setState(9);
                            sprites[i].setActive(false);
                            SoundGroups.getVolume(0);
                            ParticleEmitter emitter = ParticleEmitter.getEmitter(5);
                            int baseX = sprites[i].getX();
                            int baseY = sprites[i].getY();
                            int baseVelX = sprites[i].getVelX();
                            int baseVelY = sprites[i].getVelY();
                            for (int k = 0; k < 64; k++) {
                                int x = (int) LcgRandom.nextByte() - 128;
                                x = x * (int) (sprites[i].getWidth() * 192 >> 8) >> 8;
                                int y = (int) LcgRandom.nextByte() - 128;
                                y = y * (int) (sprites[i].getWidth() * 192 >> 8) >> 8;
                                x += baseX;
                                y += baseY;

                                int rx = LcgRandom.nextByte();
                                int velX = (int) ((long) baseVelX * ((rx >> 2) + 64) >> 8);
                                rx = LcgRandom.nextByte();
                                int velY = (int) ((long) baseVelY * ((rx >> 2) + 64) >> 8);
                                rx = LcgRandom.nextShort();
                                velX += rx - 32768 << 9;
                                rx = LcgRandom.nextShort();
                                velY += rx - 32768 << 9;
                                // As in spawnBurst, + binds tighter than >>, so the last numeric
                                // argument is -((128 + byte) >> 1).
                                emitter.spawn(x, y, velX, velY, LcgRandom.nextShort(),
                                        (LcgRandom.nextShort() - 32768) >> 7, 0, 0, 65536,
                                        -(128 + LcgRandom.nextByte() >> 1), -1, 0);
                            }
                            if (sprites[i].getTeam() == 0) {
                                wrecks++;
                            }
                        }
                        break;
                    // Type 14 triggers inside its half width. Kinds 0 and 1 also pass the
                    // partner's payload to collect on that channel; other kinds only trigger.
                    case 14:
                        radius = sprites[j].getWidth() >> 1;
                        if (Math.abs(dx) < radius && Math.abs(dy) < radius
                                && LeaderboardFetchTask.lengthFixed(dx, dy) < radius) {
                            sprites[j].trigger();
                            switch (sprites[j].getKind()) {
                                case 0:
                                    sprites[i].collect(0, sprites[j].getPayload());
                                    break;
                                case 1:
                                    sprites[i].collect(1, sprites[j].getPayload());
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 15:
                        radius = sprites[i].getRadius();
                        // Both extents are set to the larger of width and height, giving a square
                        // bound that covers the polygon in any rotation.
                        int halfW = sprites[j].getWidth();
                        int halfH = sprites[j].getHeight();
                        if (halfW > halfH) {
                            halfH = halfW;
                        } else {
                            halfW = halfH;
                        }
                        if (Math.abs(dx) < (halfH >> 1) + radius
                                && Math.abs(dy) < radius + (halfW >> 1)) {
                            Actor a = sprites[i];
                            Actor b = sprites[j];
                            boolean collided = false;
                            PolygonSet shape = PolygonSet.getShape(b.getKind());
                            if (shape == null) {
                                break;
                            }
                            long bestV = 0L;
                            int rad = a.getRadius();
                            // 65536 plus the partner's bonus scales the normal impulse; a bonus of
                            // 0 gives exactly 1.0 in 16.16.
                            int bounce = 65536 + b.getBonus();
                            // work in the polygon's rotated frame
                            a.getMotion().setDirection(b.getAngle());
                            int refX = a.getX() - b.getX();
                            int refY = a.getY() - b.getY();
                            int cx = a.getMotion().rotateX(refX, refY);
                            int cy = a.getMotion().rotateY(refX, refY);
                            int vax = a.getMotion().rotateX(a.getVelX(), a.getVelY());
                            int vay = a.getMotion().rotateY(a.getVelX(), a.getVelY());
                            int vbx = a.getMotion().rotateX(b.getVelX(), b.getVelY());
                            int vby = a.getMotion().rotateY(b.getVelX(), b.getVelY());
                            int vx = vax - vbx;
                            int vy = vay - vby;
                            boolean resolved = false;
                            // Walks every edge, plus one extra pass that re-tests edge 0 unless
                            // edge 0 already resolved a face contact on the first iteration. Only
                            // edges for which isOnLeftSide holds are considered.
                            for (int k = 0; k < shape.getPointCount() + 1; k++) {
                                int seg = k;
                                if (seg >= shape.getPointCount()) {
                                    if (resolved) {
                                        break;
                                    }
                                    seg = 0;
                                }
                                if (!shape.isOnLeftSide(seg, cx, cy)) {
                                    continue;
                                }
                                int t = shape.interpolate(seg, cx, cy);
                                // A t outside 0..65536 means the nearest point lies beyond the
                                // segment's ends, so the endpoint distance from distanceTo is used
                                // instead of the face distance.
                                if (t < 0 || t > 65536) {
                                    if (shape.isNear(seg, cx, cy, rad)) {
                                        int dist = shape.distanceTo(seg, cx, cy);
                                        if (dist < rad && dist > 0) {
                                            collided = true;
                                            int pen = rad - dist;
                                            int mx = (int) (((long) shape.deltaX(seg, cx) << 16) / dist);
                                            int my = (int) (((long) shape.deltaY(seg, cy) << 16) / dist);
                                            a.getMotion().recordSample(true);
                                            a.getMotion().addRotated((int) ((long) mx * pen >> 16), (int) ((long) my * pen >> 16));
                                            bestV = PageLayout.weightedSumLong(mx, my, vx, vy);
                                            a.getMotion().rotateAccumulate(-(int) ((((mx * bestV) >> 16) * bounce) >> 16), -(int) ((((my * bestV) >> 16) * bounce) >> 16), b.getType());
                                        }
                                    }
                                    continue;
                                }
                                // This face branch reads PageLayout's static distance and offset
                                // right after interpolate, so no call that could change those
                                // fields may be placed between them.
                                if (PageLayout.distance < rad && PageLayout.distance > 0) {
                                    collided = true;
                                    if (k == 0) {
                                        resolved = true;
                                    }
                                    a.getMotion().recordSample(true);
                                    int pen = rad - PageLayout.distance;
                                    int mx = (int) ((long) PageLayout.offsetX * pen / PageLayout.distance);
                                    int my = (int) ((long) PageLayout.offsetY * pen / PageLayout.distance);
                                    a.getMotion().addRotated(mx, my);
                                    int nx = (int) (((long) PageLayout.offsetX << 16) / PageLayout.distance);
                                    int ny = (int) (((long) PageLayout.offsetY << 16) / PageLayout.distance);
                                    bestV = PageLayout.weightedSumLong(nx, ny, vx, vy);
                                    a.getMotion().rotateAccumulate(-(int) ((((nx * bestV) >> 16) * bounce) >> 16), -(int) ((((ny * bestV) >> 16) * bounce) >> 16), b.getType());
                                }
                            }
                            // bestV holds the normal speed from the last contact resolved, and
                            // that value drives the contact sound.
                            if (collided) {
                                a.setState(0);
                                b.setState(0);
                                SoundManager.updateCameraSound(a, b, (int) bestV);
                            }
                        }
                        break;
                }
            }
            // A team-0 body with no energy that picked up contact samples takes over the hover
            // when another sprite is hovered, so the camera moves to bodies being struck.
            if (sprites[i].getMotion().hasSamples() && sprites[i].getTeam() == 0) {
                if (hoverSprite != null && hoverSprite != sprites[i] && sprites[i].getEnergy() == 0) {
                    selectSprite(sprites[i]);
                }
            }
        }

        // Update runs only after the whole pair pass, and only for sprites still alive.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].isAlive()) {
                sprites[i].update();
            }
        }

        // A locked camera follows nothing; otherwise it tracks the hover sprite, which may be
        // null.
        if (cameraLocked) {
            camera.follow(4, null);
        } else {
            camera.follow(4, hoverSprite);
        }
        SoundManager.setVolume(4);
        ParticleEmitter.updateAll(4, this);

        // Pull indicator: the vector runs from the body to the latest pointer. Adding 32768 (half
        // of 65536) turns the angle around to the launch direction before it is scaled to degrees.
        // The distance is capped at the same 13631488 that endDrag uses.
        if (dragIndex >= 0) {
            int ax = sprites[dragIndex].getX();
            int ay = sprites[dragIndex].getY();
            int dx = dragStartX - ax;
            int dy = dragStartY - ay;
            pullDistance = LeaderboardFetchTask.lengthFixed(dx, dy);
            pullAngle = (PageLayout.computeAngle(dx, dy) + 32768 & 65535) * 360 >> 16;
            if (pullDistance > 13631488) {
                pullDistance = 13631488;
            }
            // A short pull keeps refreshing lastMoveTime, which is why endDrag waits 250 ms after
            // the pull last became long. It also leaves the stalled phase, fades strength and spin
            // toward 0 and grows scale toward 65536.
            if (pullDistance < 2097152) {
                lastMoveTime = FrameClock.getRealTime();
                if (stalled) {
                    stalled = false;
                    SoundGroups.getVolume(54);
                }
                if (pullStrength > 0) {
                    pullStrength -= 2048;
                    if (pullStrength < 0) {
                        pullStrength = 0;
                    }
                }
                if (pullSpin > 0) {
                    pullSpin -= 2048;
                    if (pullSpin < 0) {
                        pullSpin = 0;
                    }
                }
                if (pullScale < 65536) {
                    pullScale += 2048;
                    if (pullScale > 65536) {
                        pullScale = 65536;
                    }
                }
            } else if (FrameClock.getRealTime() - lastMoveTime > 150L) {
                if (!stalled) {
                    stalled = true;
                    SoundGroups.getVolume(20);
                }
                if (pullScale > 0) {
                    pullScale -= 2048;
                    if (pullScale < 0) {
                        pullScale = 0;
                    }
                }
                if (pullDistance < 13631488) {
                    if (pullStrength < 65536) {
                        pullStrength += 2048;
                        if (pullStrength > 65536) {
                            pullStrength = 65536;
                        }
                    }
                    if (pullSpin > 0) {
                        pullSpin -= 2048;
                        if (pullSpin < 0) {
                            pullSpin = 0;
                        }
                    }
                } else {
                    if (pullSpin < 65536) {
                        pullSpin += 2048;
                        if (pullSpin > 65536) {
                            pullSpin = 65536;
                        }
                    }
                    if (pullStrength > 0) {
                        pullStrength -= 2048;
                        if (pullStrength < 0) {
                            pullStrength = 0;
                        }
                    }
                }
            }
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final Camera getCamera() {
        return camera;
    }

    /**
     * Actions 0 to 3 lock the camera, and on the first lock it jumps to the hover sprite. Actions
     * 6 and 7 move the hover to the next or previous eligible body. Action 4 halts a moving
     * hovered body.
     */
    public final void handleAction(int action) {
        if (action == 1 || action == 0 || action == 2 || action == 3) {
            if (!cameraLocked && hoverSprite != null) {
                camera.moveTo(hoverSprite.getX(), hoverSprite.getY(), false);
            }
            cameraLocked = true;
        }
        if (action == 6) {
            Actor old = hoverSprite;
            int idx = -1;
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] == old) {
                    idx = i;
                    break;
                }
            }
            // Starts just after the current hover, or at slot 0 when there is none, and wraps
            // around. If no body qualifies, old stays the current hover, so selectSprite returns
            // false and nothing else changes.
            for (int i = 0; i < spriteCount; i++) {
                idx++;
                if (idx >= spriteCount) {
                    idx = 0;
                }
                // Eligible bodies pass the same filter as beginDrag and must still have charges or
                // be moving.
                if (sprites[idx].getType() == 0 && sprites[idx].getTeam() == 0
                        && sprites[idx].isAlive() && !sprites[idx].isLocked()
                        && (sprites[idx].getCharges() > 0 || sprites[idx].getEnergy() != 0)) {
                    old = sprites[idx];
                    break;
                }
            }
            if (selectSprite(old)) {
                cameraLocked = false;
                dragIndex = -1;
                // Cancels any pull and resets the pull origin to the new hover's position so the
                // indicator starts from zero length.
                dragStartX = hoverSprite.getX();
                dragStartY = hoverSprite.getY();
                SoundGroups.getVolume(23);
            }
        }
        if (action == 7) {
            Actor old = hoverSprite;
            int idx = -1;
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] == old) {
                    idx = i;
                    break;
                }
            }
            for (int i = 0; i < spriteCount; i++) {
                // Mirror of the forward cycle; starting from -1 with no hover wraps to the last
                // slot.
                idx--;
                if (idx < 0) {
                    idx = spriteCount - 1;
                }
                if (sprites[idx].getType() == 0 && sprites[idx].getTeam() == 0
                        && sprites[idx].isAlive() && !sprites[idx].isLocked()
                        && (sprites[idx].getCharges() > 0 || sprites[idx].getEnergy() != 0)) {
                    old = sprites[idx];
                    break;
                }
            }
            if (selectSprite(old)) {
                cameraLocked = false;
                dragIndex = -1;
                dragStartX = hoverSprite.getX();
                dragStartY = hoverSprite.getY();
                SoundGroups.getVolume(23);
            }
        }
        if (action == 4
                && hoverSprite != null
                && hoverSprite.getType() == 0
                && hoverSprite.getTeam() == 0
                && hoverSprite.getEnergy() != 0
                && hoverSprite.isAlive()) {
            cameraLocked = false;
            halt(hoverSprite);
            SoundGroups.getVolume(54);
        }
    }

    public final Actor getFocusSprite() {
        return focusSprite;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Compared with getSolidCount, this shows how many counted bodies have been retired.
     */
    public final int getBurstCount() {
        return burstCount;
    }

    public final int getSolidCount() {
        return solidCount;
    }

    public final int getInitialLimit() {
        return initialLimit;
    }

    public final int getTotalValue() {
        return totalValue;
    }

    public final int getMoveCount() {
        return moveCount;
    }

    public final int getKills() {
        return kills;
    }

    /**
     * True when no living team-0 body had energy during the last pair pass; also true before the
     * first step, since the field starts at zero.
     */
    public final boolean isSettled() {
        return unsettledWeight == 0;
    }

    /**
     * Includes dead and dormant sprites, since it does not check isAlive.
     */
    public final int sumSpriteWeights() {
        int sum = 0;
        for (int i = 0; i < spriteCount; i++) {
            sum += sprites[i].getSize();
        }
        return sum;
    }

    public final int getSpriteCount() {
        return spriteCount;
    }

    /**
     * Retires every living team-0 body without particles; each call to spawnBurst raises
     * burstCount and may fire the processTick(7) signal.
     */
    public final void triggerAll() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].isAlive() && sprites[i].getType() == 0 && sprites[i].getTeam() == 0) {
                spawnBurst(i, -1, true);
            }
        }
    }

    /**
     * Layers from back to front: tiles, particle layer 1, fixed passes 0 and 1, particle layer 2,
     * sprite passes 2, 0 and 1, fixed passes 2 and 3, then cells, border, particle layer 3 and
     * sound channels. Sprites are drawn from the last slot to the first, so earlier slots end up
     * on top within each pass.
     */
    public final void render() {
        int originX = camera.toScreenX(0);
        int originY = camera.toScreenY(0);
        TileRenderer.drawTiles(originX, originY);
        ParticleEmitter.drawAll(camera, 1);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < fixedCount; i++) {
                fixedSprites[i].draw(camera, pass);
            }
        }
        ParticleEmitter.drawAll(camera, 2);
        for (int i = spriteCount - 1; i >= 0; i--) {
            sprites[i].draw(camera, 2);
        }
        for (int i = spriteCount - 1; i >= 0; i--) {
            sprites[i].draw(camera, 0);
        }
        for (int i = spriteCount - 1; i >= 0; i--) {
            sprites[i].draw(camera, 1);
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < fixedCount; i++) {
                fixedSprites[i].draw(camera, pass + 2);
            }
        }
        originX = camera.toScreenX(0);
        originY = camera.toScreenY(0);
        TileRenderer.drawCells(originX, originY);
        TileRenderer.drawBorder(originX, originY);
        ParticleEmitter.drawAll(camera, 3);
        SoundChannel.render(camera);

        // The indicator appears only for pulls of at least 2097152. Strength and spin map 0..65536
        // to 0..255 for the two images. The last argument grows with distance, from 18432 at
        // 2097152 up to 29696 at the 13631488 cap.
        if (dragIndex >= 0 && pullDistance >= 2097152) {
            int ax = sprites[dragIndex].getX();
            int ay = sprites[dragIndex].getY();
            SpriteManager.drawSprite(356, camera.toScreenX(ax), camera.toScreenY(ay),
                    pullAngle, pullStrength * 255 >> 16, (pullDistance >> 10) + 16384);
            SpriteManager.drawSprite(358, camera.toScreenX(ax), camera.toScreenY(ay),
                    pullAngle, pullSpin * 255 >> 16, (pullDistance >> 10) + 16384);
        }
    }
}
