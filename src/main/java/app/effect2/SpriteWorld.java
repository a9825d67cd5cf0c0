/*
 * Runs a fixed-step 2D scene of up to 92 sprites plus decorations and debris, and turns touch
 * input and numbered commands into camera moves and pull-and-release launches. The input methods
 * (beginTouch, moveTouch, releaseTouch, onCommand) only set shared fields such as focus,
 * dragIndex, the touch point and the pan offsets. update then advances decay, friction, border
 * bounces and pairwise collisions, runs postUpdate, and feeds the camera, particles and aim
 * feedback from those same fields. Collision responses go into each sprite's motion object as
 * offsets and samples. draw renders everything in fixed layers, and counters updated along the way
 * are read back through getters.
 */
package app.effect2;

import app.achievement.FixedMath;

import d.a.a.a.graphics.TextureManager;
import app.sound.SliderLayout;
import app.sound.ParticleSystem;
import app.sound.SoundEffects;
import app.sound.KeyState;
import app.sound.RandomSound;
import app.timing2.GameClock;
import app.util2.SeedRandom;
import app.util2.SinTable;
import game.progress.AchievementChecker;

/**
 * All three stores are fixed-size arrays filled in order and never compacted, so the slot
 * addSprite hands out stays valid for the object's lifetime.
 */
public final class SpriteWorld {
    /**
     * Set when a touch lands on no selectable sprite. While it is true, moveTouch pans the camera;
     * releaseTouch and setActive(false) clear it.
     */
    private boolean cameraDragging;
    /**
     * The touch position minus camera.getX()/getY() when the pan began. moveTouch subtracts it
     * again to measure how far the finger moved relative to the camera.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Camera centre when the pan began. Every moveTouch places the camera relative to this fixed
     * start rather than to its previous position.
     */
    private int camStartX;
    private int camStartY;
    /**
     * Sprite the camera follows in update unless cameraHeld is set. It is changed through
     * selectSprite, and beginTouch clears it before searching.
     */
    private Creature focus;
    /**
     * While true, update gives the camera null instead of focus. Commands 0 to 3 set it, and any
     * selectSprite call clears it.
     */
    private boolean cameraHeld;

    private boolean enabled;
    /**
     * Advances by 4 per update call, the same fixed step passed to decay, the camera and the
     * particle system.
     */
    private int frameCounter;
    /**
     * Rebuilt each update as the summed ammo of active, unlocked group 0 subtype 0 sprites.
     */
    private int bonusTotal;
    /**
     * Number of group 0 subtype 0 sprites ever added. onSpriteHit raises key event 7 when hitCount
     * equals exactly this value.
     */
    private int fixedCount;
    /**
     * Summed speed of active group 0 subtype 0 sprites, rebuilt during each update's collision
     * loop. isIdle is true only while it is zero.
     */
    private int busyCount;
    /**
     * Gate for all touch input: beginTouch, moveTouch and releaseTouch return false at once while
     * it is off.
     */
    private boolean active;

    /**
     * Latest finger position during a pull. update measures the aim vector from the dragged sprite
     * to this point, and commands 6 and 7 reset it to the new focus position.
     */
    private int touchX;
    private int touchY;
    /**
     * A GameClock.getRealTime() stamp. It is set when a pull starts and refreshed every frame the
     * pull is shorter than 2097152, so elapsed time counts from the last frame the pull was too
     * short.
     */
    private long dragX;
    /**
     * Tracks whether sound 20 has played for the current valid pull, so sounds 20 and 54 each play
     * once per change between short and valid.
     */
    private boolean aimSoundOn;
    /**
     * Length of the current pull, capped at 13631488 in update. draw shows the aim sprites only
     * when it is at least 2097152.
     */
    private int slowStart;
    /**
     * Aim angle in degrees, computed in update and used as the rotation of both aim sprites in
     * draw.
     */
    private int readmepart;
    /**
     * chargeX and chargeY are fade levels in 0..65536 for the two aim sprites. Each moves by 2048
     * per frame, so a full fade takes 32 frames, and draw maps 65536 to alpha 255.
     */
    private int chargeX;
    private int chargeY;
    /**
     * Moves toward 65536 while the pull is too short and toward 0 while a valid pull is held, in
     * the same 2048 steps as the charges.
     */
    private int repairstop;

    private int width;
    private int height;
    private int originX;
    /**
     * The constructor's limit, kept unchanged for getBaseLimit while targetCount is adjusted by
     * addBudget.
     */
    private int baseLimit;
    /**
     * Starts equal to limit. releaseTouch raises key event 6 on the launch whose count equals it
     * exactly.
     */
    private int targetCount;
    /**
     * Incremented once per launch that passes the length and time checks in releaseTouch.
     */
    private int launchCount;

    private int spriteCount;
    /**
     * Main store. Only the first spriteCount entries are used, and each sprite learns its slot
     * through setIndex.
     */
    private Creature[] sprites;
    private int decorationCount;
    private Creature[] decorations;
    private int debrisCount;
    private Creature[] debris;

    /**
     * Handles the rotated-box and slide cases that update delegates to it.
     */
    private KartCollision collisionRules;
    private Camera camera;
    /**
     * The group 3 sprite that started the most recent chain in update.
     */
    private Creature lastSelected;
    /**
     * Counts every onSpriteHit call. Group 3 chains can start only while it is 0.
     */
    private int hitCount;
    private int explosionCount;
    private int collectCount;
    /**
     * Slot of the sprite being pulled, or -1. Aim feedback in update and draw, and launches in
     * releaseTouch, happen only while it is non-negative.
     */
    private int dragIndex;

    /**
     * Capacities are fixed at 92 sprites, 32 decorations and 16 debris, and the add methods refuse
     * anything beyond them. DamageText is reached through static calls, so the constructor clears
     * it for the new world.
     */
    public SpriteWorld(int w, int h, int ox, int limit) {
        width = w;
        height = h;
        originX = ox;
        baseLimit = limit;
        targetCount = limit;
        sprites = new Creature[92];
        decorations = new Creature[32];
        debris = new Creature[16];
        collisionRules = new KartCollision();
        camera = new Camera(w, h);
        lastSelected = null;
        dragIndex = -1;
        DamageText.deactivateAll();
    }

    /**
     * Ends one sprite either with state 3 when destroy is true or by marking it not alive, and
     * counts it in hitCount. When a killer slot is given, it also bursts particles at the sprite.
     */
    private void onSpriteHit(int index, int killerId, boolean destroy) {
        if (destroy) {
            sprites[index].setState(3);
        } else {
            sprites[index].setAlive(false);
        }

        hitCount++;
        // The comparison is exact equality, so event 7 fires only on the hit that brings hitCount
        // to fixedCount.
        if (hitCount == fixedCount) {
            EffectController.onKeyEvent(7);
        }

        // killerId is a slot in sprites. A value of -1 skips every particle effect, as
        // launchFixedSprites and the collect case use.
        if (killerId >= 0) {
            ParticleSystem.getEmitter(6).spawn(
                    sprites[index].getX(), sprites[index].getY(),
                    sprites[index].getVelX(), sprites[index].getVelY(),
                    0, 0, 0, 0, 0, 0, 1000, 0);

            ParticleSystem emitter = ParticleSystem.getEmitter(16);
            int x = sprites[index].getX();
            int y = sprites[index].getY();
            int velX = sprites[index].getVelX();
            int velY = sprites[index].getVelY();

            // Spawns 32 particles around the sprite. With nextByte values of 0..255 and a sprite
            // width of 256, the spread factor is 256*192>>8 = 192, and offsets run from
            // -128*192>>8 = -96 to 127*192>>8 = 95.
            for (int n = 0; n < 32; ++n) {
                int offsetX = ((SeedRandom.nextByte() - 128) * (sprites[index].getWidth() * 192 >> 8)) >> 8;
                int offsetY = ((SeedRandom.nextByte() - 128) * (sprites[index].getWidth() * 192 >> 8)) >> 8;
                // Each particle inherits (nextByte>>2)+64 parts in 256 of the sprite velocity. A
                // byte of 0 gives 64/256, a quarter, and 255 gives 127/256, just under half; the
                // long cast keeps velX*127 inside range.
                int partVelX = (int) ((long) velX * ((SeedRandom.nextByte() >> 2) + 64) >> 8);
                int partVelY = (int) ((long) velY * ((SeedRandom.nextByte() >> 2) + 64) >> 8);
                // Only a non-negative result from spawn is treated as a particle and given the
                // killer as its target.
                int particle = emitter.spawn(x + offsetX, y + offsetY,
                        partVelX + (SeedRandom.nextShort() - 32768 << 9),
                        partVelY + (SeedRandom.nextShort() - 32768 << 9),
                        SeedRandom.nextShort(),
                        (SeedRandom.nextShort() - 32768) >> 7,
                        0, 0, 65536, -((SeedRandom.nextByte() + 128) >> 2), -1, 0);
                if (particle >= 0) {
                    emitter.setTarget(particle, killerId);
                }
            }
        }
    }

    /**
     * Returns true only when focus actually changed, and never while key 4 is held. cameraHeld is
     * cleared on every call, even when nothing changes, so any selection attempt makes the camera
     * follow again.
     */
    private boolean selectSprite(Creature creature) {
        boolean changed = false;
        cameraHeld = false;
        if (!KeyState.isKeyDown(4) && focus != creature) {
            focus = creature;
            changed = true;
        }
        return changed;
    }

    /**
     * Zeroes the velocity and spawns one emitter 12 particle at the sprite. Used both when a
     * moving ball is tapped and for command 4.
     */
    private static void resetSprite(Creature sprite) {
        sprite.setVel(0, 0);
        ParticleSystem.getEmitter(12).spawn(sprite.getX(), sprite.getY(), 0, 0, 0, 0, 65536, 0, 0, 0, -1, 0);
    }

    /**
     * Only passes the origin and world size to TileRenderer; the tiles themselves are drawn in
     * draw.
     */
    public final void drawBackground() {
        TileRenderer.configure(originX, width, height);
    }

    /**
     * amount may be negative, but targetCount never drops below launchCount. Example: launchCount
     * 5, targetCount 6 and addBudget(-3) give 3, which is raised back to 5.
     */
    public final void addBudget(int amount) {
        targetCount += amount;
        if (targetCount < launchCount) {
            targetCount = launchCount;
        }
    }

    /**
     * EffectController.setMuted is called only on an actual change, with the new value.
     */
    public final void setEnabled(boolean value) {
        if (enabled != value) {
            EffectController.setMuted(value);
        }
        enabled = value;
    }

    /**
     * Picks the nearest eligible sprite under the point. Eligible means group 0, subtype 0,
     * active, unlocked, and within its own width horizontally and its own height vertically of the
     * touch. Returns true whenever such a sprite is found, and false when input is off or the
     * touch starts a pan.
     */
    public final boolean beginTouch(int x, int y) {
        if (!active) {
            return false;
        } else {
            // Clearing focus first makes the later selectSprite call count as a change even when
            // the already focused sprite is touched.
            focus = null;
            int bestDist = Integer.MAX_VALUE;
            int best = -1;

            for (int n = 0; n < spriteCount; n++) {
                int spriteX = sprites[n].getX();
                int spriteY = sprites[n].getY();
                if (sprites[n].getGroup() == 0 && sprites[n].getSubType() == 0 && sprites[n].isActive()
                        && !sprites[n].isLocked() && Math.abs(spriteX - x) < sprites[n].getWidth()
                        && Math.abs(spriteY - y) < sprites[n].getHeight()) {
                    // The exact length is computed only for sprites inside the box test. Because
                    // the comparison is strict, a tie keeps the lower index.
                    int dist = FixedMath.length(x - sprites[n].getX(), y - sprites[n].getY());
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = n;
                    }
                }
            }

            if (best >= 0) {
                // A moving ball is stopped rather than dragged, and a resting ball starts a pull
                // only if its ammo is non-zero. A resting ball with zero ammo still takes the
                // touch: the method returns true and does nothing else.
                if (sprites[best].getSpeed() != 0) {
                    selectSprite(sprites[best]);
                    resetSprite(sprites[best]);
                    SoundEffects.playDefault(54);
                } else if (sprites[best].getAmmo() != 0) {
                    // Starting a pull resets both fades, repairstop and the sound flag, so each
                    // pull fades in from scratch.
                    dragIndex = best;
                    touchX = x;
                    touchY = y;
                    chargeX = 0;
                    chargeY = 0;
                    repairstop = 0;
                    selectSprite(sprites[dragIndex]);
                    // This stamp is the start point for the 150 check in update and the 250 check
                    // in releaseTouch.
                    dragX = GameClock.getRealTime();
                    aimSoundOn = false;
                }

                return true;
            } else {
                // Panning begins by storing the finger-to-camera offset and the current centre,
                // then re-anchoring the camera at that centre before moveTouch starts offsetting
                // from it.
                cameraDragging = true;
                dragOffsetX = x - camera.getX();
                dragOffsetY = y - camera.getY();
                camStartX = camera.getCenterX();
                camStartY = camera.getCenterY();
                camera.moveTo(camStartX, camStartY, false);
                // With dragIndex at -1, moveTouch takes the panning branch.
                dragIndex = -1;
                return false;
            }
        }
    }

    /**
     * Appends at the next free slot and stores that slot in the creature. When the array is full
     * it returns false and changes nothing. Order matters: update tests each ball only against
     * sprites in later slots, so a non-ball object meets only balls added before it.
     */
    public final boolean addSprite(Creature creature) {
        boolean added;
        if (spriteCount < 92) {
            sprites[spriteCount] = creature;
            creature.setIndex(spriteCount);
            ++spriteCount;
            if (creature.getGroup() == 0 && creature.getSubType() == 0) {
                ++fixedCount;
            }

            added = true;
        } else {
            added = false;
        }

        return added;
    }

    /**
     * Searches sprites, then decorations, then debris, and returns the first match, so an id
     * present in several arrays resolves to the earliest. Returns null when nothing matches, which
     * the group 10 case checks for.
     */
    public final Creature findSpriteById(int id) {
        for (int n = 0; n < spriteCount; n++) {
            if (sprites[n].getId() == id) {
                return sprites[n];
            }
        }

        for (int n = 0; n < decorationCount; n++) {
            if (decorations[n].getId() == id) {
                return decorations[n];
            }
        }

        for (int n = 0; n < debrisCount; n++) {
            if (debris[n].getId() == id) {
                return debris[n];
            }
        }

        return null;
    }

    /**
     * Sets state 16 on every added sprite, active or not.
     */
    public final void sleepAll() {
        for (int n = 0; n < spriteCount; n++) {
            sprites[n].setState(16);
        }
    }

    /**
     * Turning input off also drops any pan or pull in progress, so after it is turned back on
     * releaseTouch finds no pull to launch. Turning it on restores nothing.
     */
    public final void setActive(boolean val) {
        if (active != val) {
            active = val;
            if (!active) {
                cameraDragging = false;
                dragIndex = -1;
            }
        }
    }

    /**
     * Ends a pan and, if a pull is in progress, decides whether to launch. Returns true exactly
     * when a pull was in progress, whether or not it launched.
     */
    public final boolean releaseTouch(int x, int y) {
        boolean released = false;
        if (!active) {
            return released;
        } else {
            cameraDragging = false;
            if (dragIndex >= 0) {
                int px = sprites[dragIndex].getX();
                int py = sprites[dragIndex].getY();
                int dx = px - x;
                int dy = py - y;
                // The vector runs from the touch point to the sprite, so the push goes opposite to
                // the direction of the drag.
                int dist = FixedMath.length(dx, dy);

                // A launch needs a pull of at least 2097152 that has lasted more than 250 of real
                // time. Because update refreshes dragX each frame the pull is short, the pull must
                // have stayed long enough for that whole span.
                if (dist >= 2097152 && GameClock.getRealTime() - dragX > 250L) {
                    // Longer pulls are scaled back along the same direction to 13631488. Example:
                    // dx 20971520 and dy 0 give dist 20971520, and dx becomes
                    // 20971520*13631488/20971520 = 13631488; the long arithmetic keeps the product
                    // from overflowing.
                    if (dist > 13631488) {
                        dx = (int) (dx * 13631488L / dist);
                        dy = (int) (dy * 13631488L / dist);
                    }

                    // At the cap the push is 13631488*25 = 340787200 per axis, still inside int
                    // range.
                    dx *= 25;
                    dy *= 25;
                    sprites[dragIndex].push(dx, dy);
                    selectSprite(sprites[dragIndex]);
                    ++launchCount;

                    // Ammo is decremented only while positive. A negative value stays as it is,
                    // and beginTouch, which only needs ammo != 0, keeps allowing pulls.
                    int ammo = sprites[dragIndex].getAmmo();
                    if (ammo > 0) {
                        sprites[dragIndex].setAmmo(ammo - 1);
                    }

                    // Exact equality: event 6 fires on the launch that brings launchCount to
                    // targetCount.
                    if (launchCount == targetCount) {
                        EffectController.onKeyEvent(6);
                    }
                }

                // The pull is cleared even when it was too short or too quick to launch.
                dragIndex = -1;
                released = true;
            } else {
                released = false;
            }

            return released;
        }
    }

    /**
     * Unlike addSprite, decorations get no slot index and are not counted in fixedCount.
     */
    public final boolean addDecoration(Creature creature) {
        boolean added = false;
        if (decorationCount < 32) {
            decorations[decorationCount++] = creature;
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    public final int getFrameCounter() {
        return frameCounter;
    }

    /**
     * Negative indices such as a dragIndex of -1 give null. Slots from spriteCount up to 91 hold
     * null because only addSprite writes the array, and an index of 92 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Creature getSpriteAt(int index) {
        return index >= 0 ? sprites[index] : null;
    }

    /**
     * During a pull it only records the finger position, which update reads on the next frame.
     * Otherwise it pans if a pan is active, and it returns true only while a pull is in progress.
     */
    public final boolean moveTouch(int x, int y) {
        if (!active) {
            return false;
        } else if (dragIndex >= 0) {
            touchX = x;
            touchY = y;
            return true;
        } else {
            if (cameraDragging) {
                // dx and dy are how far the finger moved relative to the camera since beginTouch,
                // and the camera goes the opposite way so the world follows the finger. Example: a
                // start centre of (500, 300) and a 20 move to the right give a target of (480,
                // 300).
                int dx = x - camera.getX() - dragOffsetX;
                int dy = y - camera.getY() - dragOffsetY;
                camera.moveTo(camStartX - dx, camStartY - dy, false);
            }
            return false;
        }
    }

    /**
     * Same fill rule as addDecoration, with a capacity of 16.
     */
    public final boolean addDebris(Creature obj) {
        boolean result = false;
        if (debrisCount < 16) {
            debris[debrisCount++] = obj;
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Advances the world one fixed step of 4, in phases whose order matters. Decay and motion run
     * for all sprites, then pair collisions from each ball to later slots, then postUpdate on
     * sprites still active. The camera, effects and particles follow, and aim feedback for a
     * running pull comes last.
     */
    public final void update(int deltaTime) {
        frameCounter += 4;
        EffectController.resumeAllSounds();

        // Decorations and debris only decay; they take no part in movement or collisions.
        for (int n = 0; n < decorationCount; n++) {
            decorations[n].decay(4);
        }

        for (int n = 0; n < debrisCount; n++) {
            debris[n].decay(4);
        }

        // movement, friction and bouncing off the world borders
        bonusTotal = 0;
        // Inactive sprites that are still visible keep decaying but skip motion. Only group 0 gets
        // friction and border handling, while every active sprite loses spin.
        for (int index = 0; index < spriteCount; index++) {
            if (sprites[index].isActive()) {
                sprites[index].decay(4);
                if (sprites[index].getGroup() == 0) {
                    if (!sprites[index].isLocked() && sprites[index].getSubType() == 0) {
                        // bonusTotal was reset just above, so it reflects only this frame's
                        // unlocked subtype 0 balls.
                        bonusTotal += sprites[index].getAmmo();
                    }

                    int x = sprites[index].getX();
                    int y = sprites[index].getY();
                    int velX = sprites[index].getVelX();
                    int velY = sprites[index].getVelY();
                    int radius = sprites[index].getRadius();
                    int drag = sprites[index].getDrag();
                    // Friction removes 4*drag/65536 of each velocity component per step. Example:
                    // velX 65536 with drag 256 loses 65536*4*256>>16 = 1024 and becomes 64512.
                    int newVelX = velX - (int) (velX * 4L * drag >> 16);
                    int newVelY = velY - (int) (velY * 4L * drag >> 16);
                    sprites[index].setVel(newVelX, newVelY);
                    int pushY = 0;
                    int bounceX = 0;
                    int pushX;
                    boolean hitWall;
                    // Border handling: push moves the ball back until its edge meets the border.
                    // Bounce is minus twice the velocity, set only when the ball moves into that
                    // wall. Example: radius 10 and x 4 give pushX 10-4 = 6; width 100 and x 95
                    // give pushX -(10-5) = -5.
                    if (x < radius) {
                        hitWall = true;
                        pushX = -(x - radius);
                        if (newVelX < 0) {
                            bounceX = -(newVelX << 1);
                        }
                    } else {
                        pushX = 0;
                        hitWall = false;
                    }

                    if (x > width - radius) {
                        pushX = -(radius - (width - x));
                        if (newVelX > 0) {
                            bounceX = -(newVelX << 1);
                        }
                        hitWall = true;
                    }

                    int bounceY;
                    if (y < radius) {
                        hitWall = true;
                        pushY = -(y - radius);
                        if (newVelY < 0) {
                            bounceY = -(newVelY << 1);
                        } else {
                            bounceY = 0;
                        }
                    } else {
                        bounceY = 0;
                    }

                    if (y > height - radius) {
                        hitWall = true;
                        pushY = -(radius - (height - y));
                        if (newVelY > 0) {
                            bounceY = -(newVelY << 1);
                        }
                    }

                    // A wall contact goes into the motion object like any collision and sets state
                    // 0.
                    if (hitWall) {
                        sprites[index].getMotion().recordFlag(true);
                        sprites[index].getMotion().addOffset(pushX, pushY);
                        sprites[index].getMotion().addSample(bounceX, bounceY, 1);
                        sprites[index].setState(0);
                        // Hit volume is speed>>19, capped at 256, so a speed of 134217728 or more
                        // plays at full volume.
                        int volume = sprites[index].getSpeed() >> 19;
                        if (volume > 256) {
                            volume = 256;
                        }

                        RandomSound.playRandomHit(volume);
                    }
                }

                // Spin decays by 4*31 = 124 parts in 65536 per step: a spin of 65536 drops by 124
                // to 65412.
                int spin = sprites[index].getAngularVel();
                sprites[index].setAngularVel(spin - (int) (spin * 4L * 31L >> 16));
                // Every active group 2 sprite is passed to EffectController.updateHeat each step.
                if (sprites[index].getGroup() == 2) {
                    EffectController.updateHeat(sprites[index]);
                }
            } else if (sprites[index].isVisible()) {
                sprites[index].decay(4);
            }
        }

        // collisions of the balls against everything after them in the list
        busyCount = 0;
        // Only active group 0 sprites start pair tests, and each is tested against later slots
        // only, so each pair of balls is tested once per frame.
        for (int index = 0; index < spriteCount; index++) {
            if (sprites[index].getGroup() == 0 && sprites[index].isActive()) {
                if (sprites[index].getSubType() == 0) {
                    // busyCount sums the speed of subtype 0 balls; isIdle reads it once the loop
                    // has finished.
                    busyCount += sprites[index].getSpeed();
                }

                // The inner loop also stops once this ball is no longer active, so a ball that an
                // earlier pair deactivated touches nothing else this frame.
                for (int other = index + 1; other < spriteCount && sprites[index].isActive(); other++) {
                    // Non-collidable or static other sprites are skipped. Most cases also require
                    // the ball itself to be non-static; cases 12 and 14 have no such check, and
                    // case 10 applies it only to its push-away branch.
                    if (sprites[other].isCollidable() && !sprites[other].isStatic()) {
                        int dx = sprites[other].getX() - sprites[index].getX();
                        int dy = sprites[other].getY() - sprites[index].getY();
                        // The other sprite's group picks the response. Groups 5, 7, 13 and any
                        // other unlisted value do nothing.
                        switch (sprites[other].getGroup()) {
                            case 0:
                                if (!sprites[index].isStatic()) {
                                    // Circle test between two balls: a quick axis check on dx and
                                    // dy first, then the exact length. dist > 0 keeps the division
                                    // below from failing when the centres coincide.
                                    int minDist = sprites[index].getRadius() + sprites[other].getRadius();
                                    if (Math.abs(dx) < minDist && Math.abs(dy) < minDist) {
                                        int dist = FixedMath.length(dx, dy);
                                        if (dist < minDist && dist > 0) {
                                            Creature first = sprites[index];
                                            Creature second = sprites[other];
                                            int overlap = first.getRadius() + second.getRadius() - dist;
                                            // The normal is the 16.16 unit vector from first to
                                            // second; each ball is pushed apart along it by
                                            // half the overlap.
                                            int normalX = (int) (((long) dx << 16) / dist);
                                            int normalY = (int) (((long) dy << 16) / dist);
                                            int shiftX = (int) ((long) normalX * overlap >> 17);
                                            int shiftY = (int) ((long) normalY * overlap >> 17);
                                            first.getMotion().recordFlag(true);
                                            first.getMotion().addOffset(-shiftX, -shiftY);
                                            second.getMotion().recordFlag(true);
                                            second.getMotion().addOffset(shiftX, shiftY);
                                            // impact is the absolute relative velocity along the
                                            // normal, so the response does not depend on which
                                            // ball moved into which.
                                            int impact = Math.abs(SliderLayout.dotProduct(first.getVelX() - second.getVelX(),
                                                    first.getVelY() - second.getVelY(), normalX, normalY));
                                            int massFirst = first.getMass();
                                            int massSecond = second.getMass();
                                            int totalMass = massFirst + massSecond;
                                            // Each ball's share is the other ball's fraction of
                                            // the total mass, scaled so equal masses give 256
                                            // each. Example: masses 1 and 3 give shareFirst =
                                            // (3<<17)/4*256>>16 = 384 and shareSecond =
                                            // (1<<17)/4*256>>16 = 128, so the lighter first ball
                                            // gets three times the change.
                                            int shareFirst = (massSecond << 17) / totalMass * 256 >> 16;
                                            int shareSecond = (massFirst << 17) / totalMass * 256 >> 16;
                                            // With a unit normal of 65536, the sample is
                                            // impact*share/256 along the normal, pointing away
                                            // from the other ball; a share of 256 gives exactly
                                            // impact. The other ball's group travels with the
                                            // sample.
                                            first.getMotion().addSample(-(int) ((long) normalX * impact * shareFirst >> 24),
                                                    -(int) ((long) normalY * impact * shareFirst >> 24), second.getGroup());
                                            second.getMotion().addSample(-(int) ((long) -normalX * impact * shareSecond >> 24),
                                                    -(int) ((long) -normalY * impact * shareSecond >> 24), first.getGroup());
                                            first.setState(0);
                                            second.setState(0);
                                            EffectController.spawnSmoke(first, second, impact);
                                        }
                                    }
                                }
                                break;
                            // Group 1 is a box. Heading 0 uses the axis-aligned code below, and
                            // any other heading uses collisionRules.collideRotatedBox after a
                            // square bound by the box's diameter.
                            case 1:
                                if (!sprites[index].isStatic()) {
                                    int radius = sprites[index].getRadius();
                                    if (sprites[other].getHeading() == 0) {
                                        // Expanded-box test: the ball centre must lie within half
                                        // the box size plus the ball radius on both axes.
                                        if (Math.abs(dx) < (sprites[other].getWidth() >> 1) + radius
                                                && Math.abs(dy) < radius + (sprites[other].getHeight() >> 1)) {
                                            Creature ball = sprites[index];
                                            Creature box = sprites[other];
                                            int ballX = ball.getX();
                                            int ballY = ball.getY();
                                            int ballVelX = ball.getVelX();
                                            int ballVelY = ball.getVelY();
                                            int boxX = box.getX();
                                            int boxY = box.getY();
                                            int halfW = box.getWidth() >> 1;
                                            int halfH = box.getHeight() >> 1;
                                            // Relative velocity is the box's minus the ball's. For
                                            // a ball left of the box (dx > 0), a negative relVelX
                                            // means the two are closing.
                                            int relVelX = box.getVelX() - ballVelX;
                                            int relVelY = box.getVelY() - ballVelY;
                                            // Beyond both half sizes the ball sits diagonal to the
                                            // box, so only the nearest corner can touch. This
                                            // branch ends the case with break whether or not the
                                            // corner is within reach.
                                            if (Math.abs(dx) > halfW && Math.abs(dy) > halfH) {
                                                // the ball touches a corner of the box
                                                int cornerDx = ballX - (dx > 0 ? boxX - halfW : boxX + halfW);
                                                // dx > 0 means the box lies to the right of the
                                                // ball, so the corner uses the box's left edge, boxX
                                                // - halfW; the y axis works the same way.
                                                int cornerDy = ballY - (dy > 0 ? boxY - halfH : boxY + halfH);
                                                int cornerDist = FixedMath.length(cornerDx, cornerDy);
                                                if (cornerDist > 0 && cornerDist < ball.getRadius()) {
                                                    int normalX = (int) (((long) cornerDx << 16) / cornerDist);
                                                    int normalY = (int) (((long) cornerDy << 16) / cornerDist);
                                                    int overlap = ball.getRadius() - cornerDist;
                                                    // Corner impact is twice the relative velocity along
                                                    // the corner normal, since *256 and >>8 cancel. Its
                                                    // absolute value scales the bounce, so the bounce
                                                    // points along the normal from the corner toward the
                                                    // ball.
                                                    int impact = (int) (SliderLayout.dotProduct(relVelX, relVelY, normalX, normalY) * 2L * 256L >> 8);
                                                    int bounceX = (int) ((long) normalX * Math.abs(impact) >> 16);
                                                    int bounceY = (int) ((long) normalY * Math.abs(impact) >> 16);
                                                    ball.getMotion().recordFlag(true);
                                                    ball.getMotion().addOffset((int) ((long) normalX * overlap >> 16),
                                                            (int) ((long) normalY * overlap >> 16));
                                                    ball.getMotion().addSample(bounceX, bounceY, box.getGroup());
                                                    ball.setState(0);
                                                    box.setState(0);
                                                    EffectController.spawnSmoke(ball, box, impact);
                                                }
                                                break;
                                            }
                                            int pushX;
                                            int bounceX;
                                            // Side contact with the ball centre level with the
                                            // box: pushX puts the ball exactly radius + halfW from
                                            // the box centre on its own side. bounceX is twice the
                                            // closing relative velocity (*256 >> 7), or zero when
                                            // the two are separating.
                                            if (Math.abs(dy) <= halfH) {
                                                if (dx > 0) {
                                                    // Example: boxX 100, halfW 20, radius 10 and ballX
                                                    // 75 give pushX = 100-30-75 = -5, leaving the ball
                                                    // at 70.
                                                    pushX = boxX - (ball.getRadius() + halfW) - ballX;
                                                    if (relVelX < 0) {
                                                        bounceX = (int) (relVelX * 256L >> 7);
                                                    } else {
                                                        bounceX = 0;
                                                    }
                                                } else {
                                                    pushX = boxX + (ball.getRadius() + halfW) - ballX;
                                                    if (relVelX > 0) {
                                                        bounceX = (int) (relVelX * 256L >> 7);
                                                    } else {
                                                        bounceX = 0;
                                                    }
                                                }
                                                ball.getMotion().recordFlag(true);
                                                ball.getMotion().addOffset(pushX, 0);
                                                ball.getMotion().addSample(bounceX, 0, box.getGroup());
                                                ball.setState(0);
                                                box.setState(0);
                                                // spawnSmoke receives half the bounce, so a
                                                // separating contact passes 0.
                                                EffectController.spawnSmoke(ball, box, bounceX >> 1);
                                            } else {
                                                bounceX = 0;
                                                pushX = 0;
                                            }
                                            // Top or bottom contact. When the centre lies within
                                            // both spans, this block also runs and reuses pushX
                                            // and bounceX from the side block in its own offset
                                            // and sample.
                                            if (Math.abs(dx) <= halfW) {
                                                int pushY;
                                                int bounceY;
                                                if (dy > 0) {
                                                    pushY = boxY - (ball.getRadius() + halfH) - ballY;
                                                    if (relVelY < 0) {
                                                        bounceY = (int) (relVelY * 256L >> 7);
                                                    } else {
                                                        bounceY = 0;
                                                    }
                                                } else {
                                                    pushY = ball.getRadius() + halfH + boxY - ballY;
                                                    if (relVelY > 0) {
                                                        bounceY = (int) (relVelY * 256L >> 7);
                                                    } else {
                                                        bounceY = 0;
                                                    }
                                                }
                                                ball.getMotion().recordFlag(true);
                                                ball.getMotion().addOffset(pushX, pushY);
                                                ball.getMotion().addSample(bounceX, bounceY, box.getGroup());
                                                ball.setState(0);
                                                box.setState(0);
                                                EffectController.spawnSmoke(ball, box, bounceY >> 1);
                                            }
                                        }
                                        break;
                                    }
                                    // A rotated box is first bounded on both axes by half its
                                    // diameter plus the ball radius before collisionRules runs the
                                    // exact test.
                                    int size = sprites[other].getDiameter();
                                    if (Math.abs(dx) < (size >> 1) + radius && Math.abs(dy) < radius + (size >> 1)) {
                                        collisionRules.collideRotatedBox(sprites[index], sprites[other]);
                                    }
                                }
                                break;
                            // Group 2 uses the same diameter bound and hands the response to
                            // collisionRules.bumpWithSlide.
                            case 2:
                                if (!sprites[index].isStatic()) {
                                    int radius = sprites[index].getRadius();
                                    int size = sprites[other].getDiameter();
                                    if (Math.abs(dx) < (size >> 1) + radius && Math.abs(dy) < radius + (size >> 1)) {
                                        collisionRules.bumpWithSlide(sprites[index], sprites[other]);
                                    }
                                }
                                break;
                            // Group 3 fires only while hitCount is 0, for a non-static subtype 0
                            // ball whose centre is inside the trigger's box. The ball is destroyed
                            // with particles aimed at the trigger, and the trigger becomes
                            // lastSelected and the focus. Then every still-active subtype 0 ball
                            // is ended through setAlive(false), with the same particle burst.
                            case 3:
                                if (!sprites[index].isStatic() && sprites[index].getSubType() == 0
                                        && Math.abs(dx) < sprites[other].getWidth() >> 1
                                        && Math.abs(dy) < sprites[other].getHeight() >> 1 && hitCount == 0) {
                                    sprites[other].setState(1);
                                    // Achievements are checked before any hit is counted, so they
                                    // see the counts as they were at the moment of contact. Each
                                    // following onSpriteHit raises hitCount, so the case cannot
                                    // fire again after a chain.
                                    AchievementChecker.checkChainAchievements(this, sprites[index]);
                                    onSpriteHit(index, other, true);
                                    lastSelected = sprites[other];
                                    selectSprite(lastSelected);
                                    for (int n = 0; n < spriteCount; n++) {
                                        if (sprites[n].isActive() && sprites[n].getGroup() == 0 && sprites[n].getSubType() == 0) {
                                            onSpriteHit(n, other, false);
                                        }
                                    }
                                }
                                break;
                            // Group 4 only reports overlap through onTouched; the ball's motion is
                            // left alone.
                            case 4:
                                if (!sprites[index].isStatic()) {
                                    int minDist = sprites[index].getRadius() + sprites[other].getRadius();
                                    if (Math.abs(dx) < minDist && Math.abs(dy) < minDist) {
                                        int dist = FixedMath.length(dx, dy);
                                        if (dist < minDist && dist > 0) {
                                            sprites[other].onTouched();
                                        }
                                    }
                                }
                                break;
                            // Pickup: after the box test, the centres must also be closer than
                            // three quarters of the pickup's width (width 64 gives 64*192>>8 =
                            // 48). The pickup goes to states 1 then 4 and is marked not alive. The
                            // ball is destroyed, without particles, only when the pickup's variant
                            // equals the ball's target kind and the ball is armed.
                            case 6:
                                if (!sprites[index].isStatic()) {
                                    int radius = sprites[index].getRadius();
                                    if (sprites[index].getSubType() == 0
                                            && Math.abs(dx) < (sprites[other].getWidth() >> 1) + radius
                                            && Math.abs(dy) < radius + (sprites[other].getHeight() >> 1)
                                            && FixedMath.length(dx, dy) < sprites[other].getWidth() * 192 >> 8) {
                                        ++collectCount;
                                        DamageText.spawn(sprites[other].getX(), sprites[other].getY(), 1000);
                                        sprites[index].setState(4);
                                        sprites[other].setState(1);
                                        sprites[other].setState(4);
                                        sprites[other].setAlive(false);
                                        if (sprites[other].getVariant() == sprites[index].getTargetKind() && sprites[index].isArmed()) {
                                            onSpriteHit(index, -1, true);
                                        }
                                    }
                                }
                                break;
                            // Inside the reach square and circle, force falls off linearly from
                            // full at the centre to zero at reach: falloff = 65536 -
                            // distance*65536/reach. Example: at half reach falloff is 32768, and a
                            // unit direction of 65536 gives 32768*strength on that axis.
                            case 8:
                                if (!sprites[index].isStatic()) {
                                    int radius = sprites[index].getRadius();
                                    if (sprites[other].isActive() && Math.abs(dx) < sprites[other].getReach() + radius
                                            && Math.abs(dy) < sprites[other].getReach() + radius) {
                                        Creature ball = sprites[index];
                                        Creature fan = sprites[other];
                                        long distance = FixedMath.length(dx, dy);
                                        int reach = fan.getReach();
                                        if (distance < reach && distance > 0L) {
                                            int strength = fan.getStrength();
                                            int heading = fan.getHeading();
                                            // dx and dy point from the ball to the fan, so the
                                            // unnegated force vector points toward the fan.
                                            long dirX = ((long) dx << 16) / distance;
                                            long dirY = ((long) dy << 16) / distance;
                                            long falloff = 65536L - (distance << 16) / reach;
                                            int forceX = (int) ((dirX * falloff >> 16) * strength);
                                            int forceY = (int) ((falloff * dirY >> 16) * strength);
                                            // Variant 0 takes the sign from which side of the
                                            // fan's heading the ball lies on, variant 2 uses the
                                            // toward-fan vector, and every other variant uses its
                                            // negation. heading*360>>16 maps 0..65535 to whole
                                            // degrees, for example 16384 to 90.
                                            if (fan.getVariant() == 0) {
                                                if (SliderLayout.dotProduct(SinTable.sin(heading * 360 >> 16),
                                                        SinTable.cos(heading * 360 >> 16), dx, dy) > 0) {
                                                    ball.push(forceX, forceY);
                                                } else {
                                                    ball.push(-forceX, -forceY);
                                                }
                                            } else if (fan.getVariant() == 2) {
                                                ball.push(forceX, forceY);
                                            } else {
                                                ball.push(-forceX, -forceY);
                                            }
                                        }
                                    }
                                    // Contact with the fan body itself is resolved separately,
                                    // passing (0, 16384) while the fan is active and (65536, 0)
                                    // otherwise.
                                    int minDist = radius + sprites[other].getRadius();
                                    if (Math.abs(dx) < minDist && Math.abs(dy) < minDist) {
                                        int dist = FixedMath.length(dx, dy);
                                        if (dist < minDist && dist > 0) {
                                            if (sprites[other].isActive()) {
                                                KartCollision.collide(sprites[index], sprites[other], dx, dy, dist, 0, 16384);
                                                break;
                                            }
                                            KartCollision.collide(sprites[index], sprites[other], dx, dy, dist, 65536, 0);
                                        }
                                    }
                                }
                                break;
                            // Group 9 uses only its own radius for contact, not the ball's.
                            case 9:
                                if (!sprites[index].isStatic()) {
                                    int radius = sprites[other].getRadius();
                                    if (Math.abs(dx) < radius && Math.abs(dy) < radius) {
                                        int dist = FixedMath.length(dx, dy);
                                        if (dist < radius && dist > 0) {
                                            sprites[other].onTouched();
                                            Creature ball = sprites[index];
                                            Creature spinner = sprites[other];
                                            if (dist > 0) {
                                                int normalX = (int) (((long) dx << 16) / dist);
                                                int normalY = (int) (((long) dy << 16) / dist);
                                                // Rim speed is angularVel*radius>>16, and (normalY,
                                                // -normalX) is the tangent at the contact, so the
                                                // tangent push grows with both spin and spinner
                                                // size.
                                                long rimSpeed = (long) spinner.getAngularVel() * spinner.getRadius() >> 16;
                                                long tangentX = normalY * rimSpeed >> 16;
                                                long tangentY = rimSpeed * -normalX >> 16;
                                                int speed = FixedMath.length(ball.getVelX(), ball.getVelY());
                                                int dirX = 0;
                                                int dirY;
                                                if (speed > 0) {
                                                    dirX = (int) (((long) ball.getVelX() << 16) / speed);
                                                    dirY = (int) (((long) ball.getVelY() << 16) / speed);
                                                } else {
                                                    dirY = 0;
                                                }
                                                // grip is 65536 minus how closely the ball's travel
                                                // lines up with the tangent. A ball already running
                                                // along the rim gets the least push, and a
                                                // stationary ball, whose direction stays (0, 0),
                                                // gets full grip. The push is then scaled by 205887
                                                // and the spinner's restitution.
                                                long grip = 65536 - Math.abs(SliderLayout.dotProduct(dirX, dirY, normalY, -normalX));
                                                ball.push((int) ((tangentX * 205887L * grip >> 32) * spinner.getRestitution() >> 16),
                                                        (int) ((grip * (tangentY * 205887L) >> 32) * spinner.getRestitution() >> 16));
                                            }
                                        }
                                    }
                                }
                                break;
                            // Group 10 is claimed by the first ball to enter its range (owner -1
                            // means unclaimed) and afterwards serves only that owner. Inside a
                            // quarter of the range the owner is moved to the linked sprite;
                            // farther out it is pulled inward. Balls that are not the owner are
                            // pushed outward if they are not static.
                            case 10:
                                {
                                    // range is half the width plus the ball radius. Example: width
                                    // 40 and radius 10 give 30, so the hand-off happens below
                                    // 30>>2 = 7.
                                    int range = (sprites[other].getWidth() >> 1) + sprites[index].getRadius();
                                    if (Math.abs(dx) < range && Math.abs(dy) < range) {
                                        int dist = FixedMath.length(dx, dy);
                                        if (dist < range) {
                                            sprites[other].onTouched();
                                            if (sprites[other].getOwner() == -1) {
                                                sprites[other].setOwner(sprites[index].getId());
                                                SoundEffects.playDefault(2);
                                            }
                                            if (sprites[other].getOwner() == sprites[index].getId()) {
                                                if (dist < range >> 2) {
                                                    Creature target = findSpriteById(sprites[other].getLinkedId());
                                                    // The linked sprite must exist and not be busy.
                                                    // After claim its owner becomes the ball's id with
                                                    // bit 16 set, which keeps it distinct from -1.
                                                    if (target != null && !target.isBusy()) {
                                                        sprites[index].setState(5);
                                                        sprites[other].setState(5);
                                                        target.claim();
                                                        target.setOwner(0x10000 | sprites[index].getId());
                                                        SoundEffects.playDefault(3);
                                                        int angle = target.getAngleIndex();
                                                        // A non-negative angle index on the target keeps the
                                                        // ball's speed but turns it along sin and cos of
                                                        // that angle. A negative index leaves the old
                                                        // velocity.
                                                        if (angle >= 0) {
                                                            int velX = (int) ((long) SinTable.sin(angle) * sprites[index].getSpeed() >> 16);
                                                            int velY = (int) ((long) SinTable.cos(angle) * sprites[index].getSpeed() >> 16);
                                                            sprites[index].setVel(velX, velY);
                                                        }
                                                        sprites[index].setPosition(target.getX(), target.getY());
                                                        sprites[index].onTeleport();
                                                    }
                                                    // break leaves the switch whether or not the
                                                    // hand-off happened, so no pull is added in that
                                                    // frame.
                                                    break;
                                                }
                                                Creature ball = sprites[index];
                                                long distance = FixedMath.length(dx, dy);
                                                if (distance < range && distance > 0L) {
                                                    long dirX = ((long) dx << 16) / distance;
                                                    long dirY = ((long) dy << 16) / distance;
                                                    long falloff = 65536L - (distance << 16) / range;
                                                    // The inward pull uses factor 64 with the same
                                                    // falloff as the fan. The outward push for
                                                    // non-owners below uses 32.
                                                    ball.push((int) ((dirX * falloff >> 16) * 64L), (int) ((dirY * falloff >> 16) * 64L));
                                                }
                                                break;
                                            }
                                            if (!sprites[index].isStatic()) {
                                                Creature ball = sprites[index];
                                                long distance = FixedMath.length(dx, dy);
                                                if (distance < range && distance > 0L) {
                                                    long dirX = ((long) dx << 16) / distance;
                                                    long dirY = ((long) dy << 16) / distance;
                                                    long falloff = 65536L - (distance << 16) / range;
                                                    ball.push(-(int) ((dirX * falloff >> 16) * 32L),
                                                            -(int) ((dirY * falloff >> 16) * 32L));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            // Variants that are multiples of 5 use the bare box, and the others
                            // widen it by the ball radius. Variant 0 adds a circle test of half
                            // the width, so it behaves as a disc. On contact the object gets state
                            // 6 and is marked not alive, and the ball takes state 1.
                            case 11:
                                if (sprites[other].isActive() && !sprites[index].isStatic()) {
                                    int margin = 0;
                                    if (sprites[other].getVariant() % 5 != 0) {
                                        margin = sprites[index].getRadius();
                                    }
                                    if (Math.abs(dx) < (sprites[other].getWidth() >> 1) + margin
                                            && Math.abs(dy) < (sprites[other].getHeight() >> 1) + margin
                                            && (sprites[other].getVariant() != 0
                                                    || FixedMath.length(dx, dy) < margin + (sprites[other].getWidth() >> 1))) {
                                        sprites[other].setAlive(false);
                                        sprites[other].setState(6);
                                        sprites[index].setState(1);
                                    }
                                }
                                break;
                            // Group 12 acts only when its power exceeds 49152 (three quarters of
                            // 65536) and the ball centre lies within half its width, measured as a
                            // circle. The ball is ended with 64 particles without going through
                            // onSpriteHit, so hitCount is unchanged; subtype 0 balls raise
                            // explosionCount instead.
                            case 12:
                                {
                                    int half = sprites[other].getWidth() >> 1;
                                    if (Math.abs(dx) < half && Math.abs(dy) < half && sprites[other].getPower() > 49152
                                            && FixedMath.length(dx, dy) < half) {
                                        sprites[other].setState(1);
                                        sprites[index].setState(9);
                                        sprites[index].setAlive(false);
                                        SoundEffects.playDefault(0);
                                        ParticleSystem emitter = ParticleSystem.getEmitter(5);
                                        int x = sprites[index].getX();
                                        int y = sprites[index].getY();
                                        int velX = sprites[index].getVelX();
                                        int velY = sprites[index].getVelY();

                                        for (int n = 0; n < 64; ++n) {
                                            int offsetX = ((SeedRandom.nextByte() - 128) * (sprites[index].getWidth() * 192 >> 8)) >> 8;
                                            int offsetY = ((SeedRandom.nextByte() - 128) * (sprites[index].getWidth() * 192 >> 8)) >> 8;
                                            int partVelX = (int) ((long) velX * ((SeedRandom.nextByte() >> 2) + 64) >> 8);
                                            int partVelY = (int) ((long) velY * ((SeedRandom.nextByte() >> 2) + 64) >> 8);
                                            emitter.spawn(offsetX + x, offsetY + y,
                                                    partVelX + (SeedRandom.nextShort() - 32768 << 9),
                                                    partVelY + (SeedRandom.nextShort() - 32768 << 9),
                                                    SeedRandom.nextShort(),
                                                    (SeedRandom.nextShort() - 32768) >> 7,
                                                    0, 0, 65536, -((SeedRandom.nextByte() + 128) >> 1),
                                                    -1, 0);
                                        }

                                        if (sprites[index].getSubType() == 0) {
                                            ++explosionCount;
                                        }
                                    }
                                    break;
                                }
                            // Variants 0 and 1 pass the object's data to the ball's slot 0 or 1;
                            // any other variant only registers the touch.
                            case 14:
                                {
                                    int half = sprites[other].getWidth() >> 1;
                                    if (Math.abs(dx) < half && Math.abs(dy) < half && FixedMath.length(dx, dy) < half) {
                                        sprites[other].onTouched();
                                        switch (sprites[other].getVariant()) {
                                            case 0:
                                                sprites[index].applyValue(0, sprites[other].getData());
                                                break;
                                            case 1:
                                                sprites[index].applyValue(1, sprites[other].getData());
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                            // The broad test uses a square with the wall's longer side on both
                            // axes.
                            case 15:
                                {
                                    int radius = sprites[index].getRadius();
                                    int boxW = sprites[other].getWidth();
                                    int boxH = sprites[other].getHeight();
                                    if (boxW > boxH) {
                                        boxH = boxW;
                                    } else {
                                        boxW = boxH;
                                    }

                                    if (Math.abs(dx) < (boxH >> 1) + radius && Math.abs(dy) < radius + (boxW >> 1)) {
                                        Creature ball = sprites[index];
                                        Creature wall = sprites[other];
                                        boolean touched = false;
                                        // The relative position and both velocities are rotated
                                        // into the wall's frame using its heading, so the Polygon
                                        // edge tests work in local coordinates and the relative
                                        // velocity there drives the reflection.
                                        Polygon shape = Polygon.get(wall.getVariant());
                                        long impulse = 0L;
                                        if (shape != null) {
                                            int ballRadius = ball.getRadius();
                                            // bounce scales the reflected impulse. A bias of 0
                                            // gives 65536, a factor of 1, and a bias of 16384
                                            // gives 1.25.
                                            int bounce = 65536 + wall.getScaleBias();
                                            ball.getMotion().setQuadrant(wall.getHeading());
                                            int relX = ball.getX() - wall.getX();
                                            int relY = ball.getY() - wall.getY();
                                            int localX = ball.getMotion().rotateVector(relX, relY);
                                            int localY = ball.getMotion().rotateComponent(relX, relY);
                                            int ballVelX = ball.getMotion().rotateVector(ball.getVelX(), ball.getVelY());
                                            int ballVelY = ball.getMotion().rotateComponent(ball.getVelX(), ball.getVelY());
                                            int wallVelX = ball.getMotion().rotateVector(wall.getVelX(), wall.getVelY());
                                            int wallVelY = ball.getMotion().rotateComponent(wall.getVelX(), wall.getVelY());
                                            int relVelX = ballVelX - wallVelX;
                                            int relVelY = ballVelY - wallVelY;
                                            boolean firstEdgeHit = false;

                                            // one extra pass repeats the first edge unless it was already hit
                                            for (int step = 0; step < shape.getVertexCount() + 1; step++) {
                                                int edge;
                                                if (step >= shape.getVertexCount()) {
                                                    if (firstEdgeHit) {
                                                        break;
                                                    }
                                                    edge = 0;
                                                } else {
                                                    edge = step;
                                                }

                                                // For an edge that the local point lies left of, a
                                                // value from edgeValue in 0..65536 means the ball is
                                                // beside the edge's span. The code then uses
                                                // SliderLayout.angle, offsetX and offsetY as the
                                                // distance and offset for that edge and moves the
                                                // ball out by radius minus that distance; outside
                                                // the span, isNear and distanceTo handle the edge
                                                // end.
                                                if (shape.isLeftOf(edge, localX, localY)) {
                                                    int along = shape.edgeValue(edge, localX, localY);
                                                    if (along >= 0 && along <= 65536) {
                                                        if (SliderLayout.angle < ballRadius && SliderLayout.angle > 0) {
                                                            touched = true;
                                                            if (step == 0) {
                                                                // Only a face hit on edge 0 marks firstEdgeHit. A
                                                                // hit on edge 0 through the isNear branch does not,
                                                                // so the extra pass can visit edge 0 again.
                                                                firstEdgeHit = true;
                                                            }
                                                            ball.getMotion().recordFlag(true);
                                                            int depth = ballRadius - SliderLayout.angle;
                                                            int moveX = (int) ((long) SliderLayout.offsetX * depth / SliderLayout.angle);
                                                            int moveY = (int) ((long) SliderLayout.offsetY * depth / SliderLayout.angle);
                                                            ball.getMotion().moveRotated(moveX, moveY);
                                                            int normalX = (int) (((long) SliderLayout.offsetX << 16) / SliderLayout.angle);
                                                            int normalY = (int) (((long) SliderLayout.offsetY << 16) / SliderLayout.angle);
                                                            // impulse is the relative velocity along the edge
                                                            // normal. The sample added is that normal scaled by
                                                            // impulse and bounce, then negated.
                                                            impulse = SliderLayout.dotProductLong(normalX, normalY, relVelX, relVelY);
                                                            ball.getMotion().addRotatedSample(-(int) ((normalX * impulse >> 16) * bounce >> 16),
                                                                    -(int) ((normalY * impulse >> 16) * bounce >> 16),
                                                                    wall.getGroup());
                                                        }
                                                    } else if (shape.isNear(edge, localX, localY, ballRadius)) {
                                                        int distance = shape.distanceTo(edge, localX, localY);
                                                        if (distance < ballRadius && distance > 0) {
                                                            touched = true;
                                                            int depth = ballRadius - distance;
                                                            int normalX = (int) (((long) shape.xDelta(edge, localX) << 16) / distance);
                                                            int normalY = (int) (((long) shape.yDelta(edge, localY) << 16) / distance);
                                                            ball.getMotion().recordFlag(true);
                                                            ball.getMotion().moveRotated((int) ((long) normalX * depth >> 16),
                                                                    (int) ((long) normalY * depth >> 16));
                                                            impulse = SliderLayout.dotProductLong(normalX, normalY, relVelX, relVelY);
                                                            ball.getMotion().addRotatedSample(-(int) ((normalX * impulse >> 16) * bounce >> 16),
                                                                    -(int) ((normalY * impulse >> 16) * bounce >> 16),
                                                                    wall.getGroup());
                                                        }
                                                    }
                                                }
                                            }

                                            // State changes and smoke happen once per wall, using
                                            // the impulse from the last edge that was hit.
                                            if (touched) {
                                                ball.setState(0);
                                                wall.setState(0);
                                                EffectController.spawnSmoke(ball, wall, (int) impulse);
                                            }
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }

                // A resting subtype 0 ball that received collision samples this frame takes the
                // focus from another focused sprite, so the camera follows it. Nothing happens
                // when no sprite is focused.
                if (sprites[index].getMotion().hasSamples() && sprites[index].getSubType() == 0 && focus != null
                        && focus != sprites[index] && sprites[index].getSpeed() == 0) {
                    selectSprite(sprites[index]);
                }
            }
        }

        // postUpdate runs only after every pair has been tested, and only on sprites still active
        // at this point.
        for (int n = 0; n < spriteCount; n++) {
            if (sprites[n].isActive()) {
                sprites[n].postUpdate();
            }
        }

        // While the camera is held it is given null instead of the focus, so it stops following.
        if (cameraHeld) {
            camera.update(4, null);
        } else {
            camera.update(4, focus);
        }
        EffectController.setDetail(4);
        ParticleSystem.update(4, this);

        // aiming feedback while a sprite is being pulled back
        if (dragIndex >= 0) {
            // Aim feedback runs only during a pull. Its fades and sounds depend on whether the
            // pull is short, valid, or at the cap.
            int spriteX = sprites[dragIndex].getX();
            int spriteY = sprites[dragIndex].getY();
            int aimX = touchX - spriteX;
            int aimY = touchY - spriteY;
            slowStart = FixedMath.length(aimX, aimY);
            // The angle is turned half a turn and converted to degrees. Example: computeAngle
            // returning 0 gives (0+32768)*360>>16 = 180.
            readmepart = (SliderLayout.computeAngle(aimX, aimY) + 32768 & 0xffff) * 360 >> 16;
            if (slowStart > 13631488) {
                slowStart = 13631488;
            }

            // A pull below 2097152 counts as too short: dragX is refreshed, the release sound
            // plays once if the aim sound was on, and both fades head down while repairstop rises.
            if (slowStart < 2097152) {
                dragX = GameClock.getRealTime();
                if (aimSoundOn) {
                    aimSoundOn = false;
                    SoundEffects.playDefault(54);
                }

                if (chargeX > 0) {
                    chargeX -= 2048;
                    if (chargeX < 0) {
                        chargeX = 0;
                    }
                }

                if (chargeY > 0) {
                    chargeY -= 2048;
                    if (chargeY < 0) {
                        chargeY = 0;
                    }
                }

                if (repairstop < 65536) {
                    repairstop += 2048;
                    if (repairstop > 65536) {
                        repairstop = 65536;
                    }
                }
            } else if (GameClock.getRealTime() - dragX > 150L) {
                // Once a valid pull has been held for more than 150 of real time, sound 20 plays
                // once and repairstop fades out.
                if (!aimSoundOn) {
                    aimSoundOn = true;
                    SoundEffects.playDefault(20);
                }

                if (repairstop > 0) {
                    repairstop -= 2048;
                    if (repairstop < 0) {
                        repairstop = 0;
                    }
                }

                // Below the cap chargeX fades in and chargeY out. At the cap the two swap, so the
                // second aim sprite signals a pull at full length.
                if (slowStart < 13631488) {
                    if (chargeX < 65536) {
                        chargeX += 2048;
                        if (chargeX > 65536) {
                            chargeX = 65536;
                        }
                    }

                    if (chargeY > 0) {
                        chargeY -= 2048;
                        if (chargeY < 0) {
                            chargeY = 0;
                        }
                    }
                } else {
                    // Reached when slowStart equals the cap 13631488, which the clamp above makes
                    // its largest possible value.
                    if (chargeY < 65536) {
                        chargeY += 2048;
                        if (chargeY > 65536) {
                            chargeY = 65536;
                        }
                    }

                    if (chargeX > 0) {
                        chargeX -= 2048;
                        if (chargeX < 0) {
                            chargeX = 0;
                        }
                    }
                }
            }
        }

    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final Camera getCamera() {
        return camera;
    }

    /**
     * Commands 0 to 3 hold the camera, 6 and 7 step the focus forward or back through usable
     * balls, and 4 stops the focused ball. Several checks run in turn on the same command value.
     */
    public final void onCommand(int command) {
        if (command == 1 || command == 0 || command == 2 || command == 3) {
            // The camera jumps to the focus only on the first hold, so repeating commands 0 to 3
            // does not re-centre it.
            if (!cameraHeld && focus != null) {
                camera.moveTo(focus.getX(), focus.getY(), false);
            }

            cameraHeld = true;
        }

        if (command == 6) {
            // Finds the focus slot, or -1 when there is no focus or it is not stored here.
            // Starting from -1, the forward scan begins at slot 0.
            Creature next = focus;
            int i = 0;
            while (true) {
                if (i >= spriteCount) {
                    i = -1;
                    break;
                }
                if (sprites[i] == next) {
                    break;
                }
                i++;
            }

            // Scans up to spriteCount slots with wrap-around for an active, unlocked subtype 0
            // ball that is moving or has ammo. The current focus comes last and can be met again.
            // If nothing qualifies, next stays the old focus and selectSprite returns false.
            for (int step = 0; step < spriteCount; step++) {
                i++;
                if (i >= spriteCount) {
                    i = 0;
                }

                if (sprites[i].getGroup() == 0 && sprites[i].getSubType() == 0 && sprites[i].isActive()
                        && !sprites[i].isLocked() && (sprites[i].getAmmo() > 0 || sprites[i].getSpeed() != 0)) {
                    next = sprites[i];
                    break;
                }
            }

            // Only a real change releases the camera hold, cancels any pull and moves the touch
            // point onto the new focus.
            if (selectSprite(next)) {
                cameraHeld = false;
                dragIndex = -1;
                touchX = focus.getX();
                touchY = focus.getY();
                SoundEffects.playDefault(23);
            }
        }

        if (command == 7) {
            Creature next = focus;
            int i = 0;
            while (true) {
                if (i >= spriteCount) {
                    i = -1;
                    break;
                }
                if (sprites[i] == next) {
                    break;
                }
                i++;
            }

            // Backward scan: from -1, --i gives -2, which wraps to the last slot.
            for (int step = 0; step < spriteCount; step++) {
                if (--i < 0) {
                    i = spriteCount - 1;
                }

                if (sprites[i].getGroup() == 0 && sprites[i].getSubType() == 0 && sprites[i].isActive()
                        && !sprites[i].isLocked() && (sprites[i].getAmmo() > 0 || sprites[i].getSpeed() != 0)) {
                    next = sprites[i];
                    break;
                }
            }

            if (selectSprite(next)) {
                cameraHeld = false;
                dragIndex = -1;
                touchX = focus.getX();
                touchY = focus.getY();
                SoundEffects.playDefault(23);
            }
        }

        // Stops the focused ball only if it is an active, moving subtype 0 ball, and the camera
        // resumes following.
        if (command == 4 && focus != null && focus.getGroup() == 0 && focus.getSubType() == 0
                && focus.getSpeed() != 0 && focus.isActive()) {
            cameraHeld = false;
            resetSprite(focus);
            SoundEffects.playDefault(54);
        }

    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final Creature getLastSelected() {
        return lastSelected;
    }

    public final int getHitCount() {
        return hitCount;
    }

    public final int getFixedCount() {
        return fixedCount;
    }

    public final int getBaseLimit() {
        return baseLimit;
    }

    public final int getBonusTotal() {
        return bonusTotal;
    }

    public final int getLaunchCount() {
        return launchCount;
    }

    public final int getCollectCount() {
        return collectCount;
    }

    /**
     * busyCount is rebuilt inside update, so this reflects the most recent update rather than the
     * current velocities.
     */
    public final boolean isIdle() {
        return busyCount == 0;
    }

    /**
     * Sums getValue over every added sprite, inactive ones included.
     */
    public final int sumSpriteValues() {
        int total = 0;

        for (int n = 0; n < spriteCount; ++n) {
            total += sprites[n].getValue();
        }

        return total;
    }

    public final int getSpriteCount() {
        return spriteCount;
    }

    /**
     * Ends every active subtype 0 ball through onSpriteHit with no killer, so no particles spawn.
     * Each call raises hitCount and can fire event 7.
     */
    public final void launchFixedSprites() {
        for (int n = 0; n < spriteCount; ++n) {
            if (sprites[n].isActive() && sprites[n].getGroup() == 0 && sprites[n].getSubType() == 0) {
                onSpriteHit(n, -1, true);
            }
        }

    }

    /**
     * Layers from back to front: tiles, particle layer 1, decoration passes 0 and 1, particle
     * layer 2, and sprites in passes 2, 0 and 1. Then come decoration passes 2 and 3, cells and
     * border, particle layer 3, damage text, and last the aim sprites. Each sprite pass finishes
     * for all sprites before the next starts, so everything in pass 2 lies beneath every pass 0
     * image.
     */
    public final void draw() {
        TileRenderer.drawTiles(camera.toScreenX(0), camera.toScreenY(0));
        ParticleSystem.render(camera, 1);

        for (int pass = 0; pass < 2; ++pass) {
            for (int idx = 0; idx < decorationCount; ++idx) {
                decorations[idx].drawSprite(camera, pass);
            }
        }

        ParticleSystem.render(camera, 2);

        // Sprites are drawn from the highest slot down, so within a pass lower slots end up on
        // top.
        for (int idx = spriteCount - 1; idx >= 0; idx--) {
            sprites[idx].drawSprite(camera, 2);
        }
        for (int idx = spriteCount - 1; idx >= 0; idx--) {
            sprites[idx].drawSprite(camera, 0);
        }
        for (int idx = spriteCount - 1; idx >= 0; idx--) {
            sprites[idx].drawSprite(camera, 1);
        }

        for (int pass = 0; pass < 2; ++pass) {
            for (int idx = 0; idx < decorationCount; ++idx) {
                decorations[idx].drawSprite(camera, pass + 2);
            }
        }

        int camX = camera.toScreenX(0);
        int camY = camera.toScreenY(0);
        TileRenderer.drawCells(camX, camY);
        TileRenderer.drawBorder(camX, camY);
        ParticleSystem.render(camera, 3);
        DamageText.render(camera);
        // Aim sprites appear only during a pull of at least 2097152, rotated by the aim angle and
        // faded by chargeX or chargeY. They are scaled by (slowStart>>10)+16384, which at the cap
        // 13631488 is 13312+16384 = 29696.
        if (dragIndex >= 0 && slowStart >= 2097152) {
            int x = sprites[dragIndex].getX();
            int y = sprites[dragIndex].getY();
            TextureManager.drawSprite(356, camera.toScreenX(x), camera.toScreenY(y), readmepart, chargeX * 255 >> 16, (slowStart >> 10) + 16384);
            TextureManager.drawSprite(358, camera.toScreenX(x), camera.toScreenY(y), readmepart, chargeY * 255 >> 16, (slowStart >> 10) + 16384);
        }
    }
}
