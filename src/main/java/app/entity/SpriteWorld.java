/*
 * Runs one scene of a 2D game in 16.16 fixed point: up to 92 interactive sprites, 32 overlays and
 * 16 backgrounds are stepped by update and drawn by render through a shared Camera. Each update
 * damps and wall-bounces the type-0 sprites (balls), tests every enabled ball against each later
 * sprite in the array, and applies an interaction chosen by that sprite's type before each sprite
 * integrates. The pointer calls onPress, onDrag and onRelease share the drag fields: a press on an
 * eligible ball starts an aim, which update turns into arrow visuals and release turns into a
 * push, while a press on empty space pans the camera. Keys cycle or clear the selected sprite the
 * camera follows, and getters expose counters for pushes, finishes, captures and crushes.
 */
package app.entity;

import app.game.engine.AchievementTracker;
import app.game.engine.LayoutUtils;
import app.game.engine.ParticlePool;
import app.game.engine.RandomSoundPlayer;
import app.game.engine.SoundGroups;
import game.minesweeper.AchievementRules;
import app.graphics2.TextureStore;
import app.leaderboard.service.ScoreSubmitter;
import app.tables.AngleTable;
import app.timing.GameClock;

/**
 * Sprite indices are positional: pair tests only look at later indices, render draws in reverse
 * index order, and addSprite hands each sprite its index; no method here removes or reorders
 * entries once added.
 */
public final class SpriteWorld {

    /**
     * Only mirrors the last setEnabled argument; the change itself goes to EffectController as
     * panel visibility.
     */
    private boolean enabled;
    private boolean inputEnabled;
    /**
     * Set by the direction keys. While true, update gives the camera no target; any selectSprite
     * call resets it to false.
     */
    private boolean selectionCleared;
    /**
     * True from a press on empty space until release or until input is disabled; while true,
     * onDrag pans the camera.
     */
    private boolean dragging;
    /**
     * Latches once the aim has stayed outside the 2097152 dead zone for over 150 ms, so the sound
     * cues in update play once per entry or exit instead of on every step.
     */
    private boolean dragExpired;

    private int width;
    private int height;
    /**
     * Only used to rebuild the tile map in resetView.
     */
    private int sceneId;
    /**
     * Initial value of zoomLevel, kept unchanged for getLimit.
     */
    private int limit;
    /**
     * Push count at which onRelease raises effect event 6; adjustZoom moves it but never below
     * pushCount.
     */
    private int zoomLevel;

    /**
     * Number of used slots in sprites; only entries 0 to spriteCount-1 are valid.
     */
    private int spriteCount;
    /**
     * Type-0, mode-0 sprites counted at insertion; explodeSprite raises event 7 when finishedCount
     * reaches this value.
     */
    private int groundCount;
    /**
     * Mode-0 balls captured by type-6 sprites.
     */
    private int captureCount;
    /**
     * Grows by one on every explodeSprite call and is never reset.
     */
    private int finishedCount;
    /**
     * Mode-0 balls destroyed by type-12 sprites.
     */
    private int crushCount;
    /**
     * Shots fired through onRelease; adjustZoom uses it as the floor for zoomLevel.
     */
    private int pushCount;
    /**
     * Sum of getAmmo over enabled, non-ringing mode-0 balls, rebuilt from zero on every update.
     */
    private int bonusTotal;
    /**
     * Grows by the fixed step of 4 on each update call.
     */
    private int tickCount;
    /**
     * Sum of getSpeedLimit over enabled mode-0 balls, rebuilt each update during the pair loop;
     * isIdle reports whether it is zero.
     */
    private int pendingForce;

    /**
     * Fixed capacity of 92, matching the check in addSprite.
     */
    private Entity[] sprites;
    private int overlayCount;
    /**
     * Drawn in four passes around the sprites and stepped each update, but never collision-tested.
     */
    private Entity[] overlays;
    private int backgroundCount;
    /**
     * Only stepped each update and searched by findSpriteById; render never draws them.
     */
    private Entity[] backgrounds;

    /**
     * Last type-3 sprite that a mode-0 ball touched while finishedCount was zero; exposed by
     * getHitSprite.
     */
    private Entity lastHitSprite;
    /**
     * Camera target while selectionCleared is false; null leaves the camera with no target.
     */
    private Entity selectedSprite;

    private Camera camera;
    /**
     * Handles ball contact with rotated type-1 sprites and with all type-2 sprites.
     */
    private VehicleCollision softCollider;

    /**
     * Index of the ball being aimed, or -1 when no aim is active; update and render use it as an
     * index whenever it is not negative.
     */
    private int dragIndex;
    /**
     * Aim direction in whole degrees from 0 to 359, computed in update from the pointer position.
     */
    private int dragAngle;
    /**
     * Pointer-to-ball distance, clamped in update to 13631488, the same cap onRelease applies to
     * the shot.
     */
    private int dragDistance;
    /**
     * Press point relative to the camera, captured when a pan starts.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Last pointer position during an aim, refreshed by onDrag.
     */
    private int pointerX;
    private int pointerY;
    /**
     * GameClock time of the press, refreshed on each update while the pointer is inside the dead
     * zone; onRelease needs more than 250 ms since then to shoot.
     */
    private long lastDragTime;
    /**
     * Ramps between 0 and 65536 in steps of 2048 per update while aiming.
     */
    private int pullStrength;
    /**
     * offsetX and offsetY are fade levels from 0 to 65536 for the two aim arrow textures; render
     * maps them to alpha 0 to 255.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Each array is sized to the limit its add method checks, dragIndex starts at -1 so no aim is
     * active, and zoomLevel starts equal to limit; int fields not assigned here, such as
     * groundCount and tickCount, start at zero by default.
     */
    public SpriteWorld(int mapWidth, int mapHeight, int sceneId, int limit) {
        width = mapWidth;
        height = mapHeight;
        this.sceneId = sceneId;
        this.limit = limit;
        zoomLevel = limit;
        pushCount = 0;
        spriteCount = 0;
        sprites = new Entity[92];
        overlayCount = 0;
        overlays = new Entity[32];
        backgroundCount = 0;
        backgrounds = new Entity[16];
        softCollider = new VehicleCollision();
        camera = new Camera(mapWidth, mapHeight);
        lastHitSprite = null;
        finishedCount = 0;
        crushCount = 0;
        captureCount = 0;
        dragIndex = -1;
        // Stops every running voice, so no voice started before this world was built keeps
        // playing.
        SoundVoice.stopVoices();
    }

    /**
     * Finishes one sprite and counts it. With triggerEffect the sprite gets event 3 and is not
     * disabled here; without it the sprite is disabled at once. A non-negative killerIndex spawns
     * one debris particle that carries the sprite's velocity, plus 32 scattered particles owned by
     * that index; -1 spawns none.
     */
    private void explodeSprite(int index, int killerIndex, boolean triggerEffect) {
        if (triggerEffect) {
            sprites[index].triggerEvent(3);
        } else {
            sprites[index].setEnabled(false);
        }
        finishedCount++;
        // The test is equality, not greater-or-equal, so event 7 is raised only on the call that
        // makes finishedCount equal groundCount.
        if (finishedCount == groundCount) {
            EffectController.handleEvent(7);
        }
        if (killerIndex >= 0) {
            ParticlePool debris = ParticlePool.getInstance(6);
            debris.spawn(sprites[index].getPosX(), sprites[index].getPosY(), sprites[index].getAuxA(), sprites[index].getAuxB(), 0, 0, 0, 0, 0, 0, 1000, 0);
            ParticlePool particles = ParticlePool.getInstance(16);
            int px = sprites[index].getPosX();
            int py = sprites[index].getPosY();
            int vx = sprites[index].getAuxA();
            int vy = sprites[index].getAuxB();
            for (int p = 0; p < 32; p++) {
                // Offsets scatter around the centre within 192/256 of radiusX. For example,
                // radiusX 65536 gives a scale of 49152, and a byte of 255 then gives 127*49152>>8
                // = 24384.
                int ox = (app.tables.LcgRandom.nextByte() - 128) * (sprites[index].getRadiusX() * 192 >> 8) >> 8;
                int oy = (app.tables.LcgRandom.nextByte() - 128) * (sprites[index].getRadiusX() * 192 >> 8) >> 8;
                // Each particle inherits a random share of the sprite velocity: a byte of 0 gives
                // 64/256, and a byte of 255 gives (63+64)/256, just under half.
                int svx = (int) (((long) vx * (((app.tables.LcgRandom.nextByte() >> 2) + 64)) >> 8));
                int svy = (int) (((long) vy * (((app.tables.LcgRandom.nextByte() >> 2) + 64)) >> 8));
                // A random term of (nextShort()-32768)<<9 is added to each inherited velocity
                // component before the particle is spawned.
                int pi = particles.spawn(ox + px, oy + py, svx + (((app.tables.LcgRandom.nextShort() - 32768) << 9)), svy + (((app.tables.LcgRandom.nextShort() - 32768) << 9)), app.tables.LcgRandom.nextShort(), ((app.tables.LcgRandom.nextShort() - 32768) >> 7), 0, 0, 65536, -((app.tables.LcgRandom.nextByte() + 128) >> 2), -1, 0);
                // Ownership is set only when spawn returns a non-negative slot.
                if (pi >= 0) {
                    particles.setOwner(pi, killerIndex);
                }
            }
        }
    }

    /**
     * Returns true only when the selection actually changes. It always resets selectionCleared, so
     * even a refused or repeated selection brings back camera following. While
     * AchievementTracker.isUnlocked(4) is true, the selection never changes here.
     */
    private boolean selectSprite(Entity sprite) {
        boolean changed = false;
        selectionCleared = false;
        if (!AchievementTracker.isUnlocked(4) && selectedSprite != sprite) {
            selectedSprite = sprite;
            changed = true;
        }
        return changed;
    }

    /**
     * Zeroes the sprite's velocity and marks its position with one particle from pool 12. onPress
     * and key 4 call it on a ball whose getSpeedLimit is non-zero.
     */
    private static void resetSprite(Entity sprite) {
        sprite.setVel(0, 0);
        ParticlePool pool = ParticlePool.getInstance(12);
        pool.spawn(sprite.getPosX(), sprite.getPosY(), 0, 0, 0, 0, 65536, 0, 0, 0, -1, 0);
    }

    /**
     * Rebuilds the tile map from the scene id and map size given to the constructor.
     */
    public final void resetView() {
        TileMap.rebuild(sceneId, width, height);
    }

    /**
     * Shifts the push count that raises event 6. Example: with pushCount 3 and zoomLevel 5, a
     * delta of -4 gives 1, which is raised back to 3.
     */
    public final void adjustZoom(int delta) {
        zoomLevel += delta;
        if (zoomLevel < pushCount) {
            zoomLevel = pushCount;
        }
    }

    /**
     * Notifies EffectController only on a real change, so repeated calls with the same value do
     * not toggle the panels again.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            EffectController.setPanelsVisible(enabled);
        }
        this.enabled = enabled;
    }

    /**
     * Returns true when the press hits an eligible ball: type 0, mode 0, enabled and not ringing,
     * with the point inside its radiusX by radiusY box. Among several hits, the nearest centre
     * wins.
     */
    public final boolean onPress(int x, int y) {
        boolean result = false;
        int bestDist;
        int bestIndex;

        if (!inputEnabled) {
            return result;
        }

        bestDist = Integer.MAX_VALUE;
        bestIndex = -1;

        // The selection is dropped directly rather than through selectSprite, so any press clears
        // it, even when nothing is hit, and selectionCleared is left as it was.
        selectedSprite = null;

        for (int i = 0; i < spriteCount; i++) {
            int spX = sprites[i].getPosX();
            int spY = sprites[i].getPosY();
            if (sprites[i].getType() == 0 && sprites[i].getMode() == 0 && sprites[i].isEnabled() && !sprites[i].isRinging() && Math.abs(spX - x) < sprites[i].getRadiusX() && Math.abs(spY - y) < sprites[i].getRadiusY()) {
                // The cheap box test runs first; the exact magnitude is computed only for
                // candidates.
                int dist = ScoreSubmitter.magnitudeFixed(x - sprites[i].getPosX(), y - sprites[i].getPosY());
                if (dist < bestDist) {
                    bestDist = dist;
                    bestIndex = i;
                }
            }
        }

        if (bestIndex >= 0) {
            // A ball with non-zero getSpeedLimit is stopped and selected instead of aimed.
            // Otherwise a ball with ammo starts an aim with a fresh pointer, fades and timer. A
            // hit ball with neither still returns true but changes nothing else.
            if (sprites[bestIndex].getSpeedLimit() != 0) {
                selectSprite(sprites[bestIndex]);
                resetSprite(sprites[bestIndex]);
                SoundGroups.queryLevel(54);
            } else if (sprites[bestIndex].getAmmo() != 0) {
                dragIndex = bestIndex;
                pointerX = x;
                pointerY = y;
                offsetX = 0;
                offsetY = 0;
                pullStrength = 0;
                selectSprite(sprites[dragIndex]);
                // Because the timer starts here, a flick released within 250 ms does not shoot.
                lastDragTime = GameClock.now();
                dragExpired = false;
            }
            result = true;
        } else {
            // A miss starts a camera pan: the press point is stored relative to the camera, the
            // current centre becomes the pan origin, and any aim is cancelled.
            dragging = true;
            dragOffsetX = x - camera.getCameraX();
            dragOffsetY = y - camera.getCameraY();
            panStartX = camera.getCenterX();
            panStartY = camera.getCenterY();
            camera.moveTo(panStartX, panStartY, false);
            dragIndex = -1;
        }

        return result;
    }

    /**
     * Camera centre at the start of a pan; onDrag moves the camera relative to this point.
     */
    private int panStartX;
    private int panStartY;

    /**
     * Returns false once 92 sprites are held. emitBurst receives the slot index before spriteCount
     * grows. groundCount is counted from type and mode at insertion only, so later mode changes do
     * not update it.
     */
    public final boolean addSprite(Entity sprite) {
        boolean result = false;
        if (spriteCount < 92) {
            sprites[spriteCount] = sprite;
            sprite.emitBurst(spriteCount);
            spriteCount++;
            if (sprite.getType() == 0 && sprite.getMode() == 0) {
                groundCount++;
            }
            result = true;
        }
        return result;
    }

    /**
     * Matches getAlpha against id, searching sprites, then overlays, then backgrounds, and returns
     * the first match or null. The type-10 case uses it to find a linked sprite.
     */
    public final Entity findSpriteById(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].getAlpha() == id) {
                return sprites[i];
            }
        }
        for (int i = 0; i < overlayCount; i++) {
            if (overlays[i].getAlpha() == id) {
                return overlays[i];
            }
        }
        for (int i = 0; i < backgroundCount; i++) {
            if (backgrounds[i].getAlpha() == id) {
                return backgrounds[i];
            }
        }
        return null;
    }

    /**
     * Sends event 16 to every sprite slot, enabled or not.
     */
    public final void resetStates() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].triggerEvent(16);
        }
    }

    /**
     * Turning input off cancels any pan and aim, so a later release does nothing and the aim
     * arrows stop drawing.
     */
    public final void setInputEnabled(boolean enabled) {
        if (inputEnabled != enabled) {
            inputEnabled = enabled;
            if (!inputEnabled) {
                dragging = false;
                dragIndex = -1;
            }
        }
    }

    /**
     * Ends a pan or an aim. A shot needs the pointer at least 2097152 from the ball and more than
     * 250 ms since lastDragTime. The push points from the pointer towards the ball, like a
     * slingshot. Returns true whenever an aim was active, whether or not it shot.
     */
    public final boolean onRelease(int x, int y) {
        boolean result = false;

        if (!inputEnabled) {
            return result;
        }

        dragging = false;

        if (dragIndex >= 0) {
            int dx = sprites[dragIndex].getPosX() - x;
            int dy = sprites[dragIndex].getPosY() - y;
            int dist = ScoreSubmitter.magnitudeFixed(dx, dy);
            if (dist >= 2097152 && GameClock.now() - lastDragTime > 250L) {
                // Pulls longer than 13631488 are rescaled to that length; at 27262976, for
                // example, both dx and dy are halved. The long arithmetic keeps dx*13631488 from
                // overflowing.
                if (dist > 13631488) {
                    dx = (int) (((long) dx * (long) 13631488) / (long) dist);
                    dy = (int) (((long) dy * (long) 13631488) / (long) dist);
                }
                // Example: a capped pull along x of 13631488 gives a velocity change of 340787200,
                // still inside int range.
                int forceX = dx * 25;
                int forceY = dy * 25;
                sprites[dragIndex].addVel(forceX, forceY);
                selectSprite(sprites[dragIndex]);
                pushCount++;
                // A positive ammo value sets lock state to ammo-1; zero or negative values leave
                // the lock state untouched.
                int euType = sprites[dragIndex].getAmmo();
                if (euType > 0) {
                    sprites[dragIndex].setLockState(euType - 1);
                }
                // Raised only on the shot that makes pushCount equal to zoomLevel.
                if (pushCount == zoomLevel) {
                    EffectController.handleEvent(6);
                }
            }
            // The aim ends on every release, whether or not it produced a shot.
            dragIndex = -1;
            result = true;
        }

        return result;
    }

    /**
     * Returns false once 32 overlays are held.
     */
    public final boolean addOverlay(Entity sprite) {
        boolean result = false;
        if (overlayCount < 32) {
            overlays[overlayCount++] = sprite;
            result = true;
        }
        return result;
    }

    public final int getTick() {
        return tickCount;
    }

    /**
     * A negative index, such as the -1 of an idle dragIndex, returns null instead of throwing.
     */
    public final Entity getSprite(int index) {
        Entity sp = null;
        if (index >= 0) {
            sp = sprites[index];
        }
        return sp;
    }

    /**
     * Returns true only while aiming. While panning, the camera moves opposite to the pointer's
     * travel from its press position, measured in camera space.
     */
    public final boolean onDrag(int x, int y) {
        boolean result = false;
        int dx;
        int dy;

        if (inputEnabled) {
            if (dragIndex >= 0) {
                pointerX = x;
                pointerY = y;
                result = true;
            } else if (dragging) {
                dx = x - camera.getCameraX() - dragOffsetX;
                dy = y - camera.getCameraY() - dragOffsetY;
                camera.moveTo(panStartX - dx, panStartY - dy, false);
            }
        }

        return result;
    }

    /**
     * Returns false once 16 backgrounds are held.
     */
    public final boolean addBackground(Entity sprite) {
        boolean result = false;
        if (backgroundCount < 16) {
            backgrounds[backgroundCount++] = sprite;
            result = true;
        }
        return result;
    }

    /**
     * Advances the scene by one step of 4. The order matters: overlays and backgrounds animate
     * first, then each enabled sprite is damped and wall-bounced, pair interactions run, each
     * sprite updates, the camera moves, effects and particles tick, and the aim visuals are
     * refreshed from the ball's latest position.
     */
    public final void update(int deltaMs) {
        tickCount += 4;
        // Cleared before this step's updateEnergyBar calls for type-2 sprites further down.
        EffectController.clearPanels();

        for (int i = 0; i < overlayCount; i++) {
            overlays[i].updateFrame(4);
        }

        for (int i = 0; i < backgroundCount; i++) {
            backgrounds[i].updateFrame(4);
        }

        // Reset here so getBonusTotal reflects only this step's sprites.
        bonusTotal = 0;

        for (int i = 0; i < spriteCount; i++) {
            // Disabled sprites get no physics; those still flying only keep their frame updated.
            if (sprites[i].isEnabled()) {
                sprites[i].updateFrame(4);
                if (sprites[i].getType() == 0) {
                    if (!sprites[i].isRinging() && sprites[i].getMode() == 0) {
                        bonusTotal += sprites[i].getAmmo();
                    }

                    int posX = sprites[i].getPosX();
                    int posY = sprites[i].getPosY();
                    int velX = sprites[i].getAuxA();
                    int velY = sprites[i].getAuxB();
                    int propHalfA = sprites[i].getRadius();
                    boolean velChanged = false;

                    // Damping is proportional to getFireTimer: each step removes
                    // velX*4*drag/65536. Example: velX 65536 with drag 256 loses 1024, leaving
                    // 64512.
                    int drag = sprites[i].getFireTimer();
                    velX -= (int) ((((long) velX) * 4 * ((long) drag)) >> 16);
                    velY -= (int) ((((long) velY) * 4 * ((long) drag)) >> 16);
                    sprites[i].setVel(velX, velY);

                    // Push back inside the map and reflect the velocity at the edges
                    int clampX = 0;
                    int clampY = 0;
                    int bounceX = 0;
                    int bounceY = 0;

                    // Penetration past an edge becomes a positional push back inside, and an
                    // outward velocity gets a contact of minus twice itself, which reverses it.
                    // Example: posX 10 below the radius gives clampX 10.
                    if (posX < propHalfA) {
                        clampX = -(posX - propHalfA);
                        velChanged = true;
                        if (velX < 0) {
                            bounceX = -(velX << 1);
                        }
                    }
                    // Every penetrated edge sets velChanged whatever the direction of motion; only
                    // outward motion adds a bounce.
                    if (posX > width - propHalfA) {
                        clampX = -(propHalfA - (width - posX));
                        if (velX > 0) {
                            bounceX = -(velX << 1);
                            velChanged = true;
                        } else {
                            velChanged = true;
                        }
                    }
                    if (posY < propHalfA) {
                        velChanged = true;
                        clampY = -(posY - propHalfA);
                        if (velY < 0) {
                            bounceY = -(velY << 1);
                        }
                    }
                    if (posY > height - propHalfA) {
                        clampY = -(propHalfA - (height - posY));
                        if (velY > 0) {
                            bounceY = -(velY << 1);
                            velChanged = true;
                        } else {
                            velChanged = true;
                        }
                    }
                    // Corrections go through the motion accumulator instead of setting position
                    // and velocity directly. The hit sound level is getSpeedLimit shifted down by
                    // 19 and capped at 256.
                    if (velChanged) {
                        sprites[i].getMotion().addSample(true);
                        sprites[i].getMotion().addOffset(clampX, clampY);
                        sprites[i].getMotion().addContact(bounceX, bounceY, 1);
                        sprites[i].triggerEvent(0);
                        int speed = sprites[i].getSpeedLimit() >> 19;
                        if (speed > 256) {
                            speed = 256;
                        }
                        RandomSoundPlayer.playRandomHit(speed);
                    }
                }

                // Spin decays by 124/65536 of itself each step, so a spin of 65536 drops to 65412.
                int spinV = sprites[i].getSpin();
                spinV -= (int) ((((long) spinV) * 4 * 31) >> 16);
                sprites[i].setSpin(spinV);

                // Only type-2 sprites feed the energy bar.
                if (sprites[i].getType() == 2) {
                    EffectController.updateEnergyBar(sprites[i]);
                }
            } else if (sprites[i].isFlying()) {
                sprites[i].updateFrame(4);
            }
        }

        // Rebuilt from zero every step; isIdle reads it.
        pendingForce = 0;

        // Only enabled type-0 sprites drive interactions; every other sprite takes part only as
        // the partner j.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].getType() == 0 && sprites[i].isEnabled()) {
                if (sprites[i].getMode() == 0) {
                    pendingForce += sprites[i].getSpeedLimit();
                }

                // Interactions of this ball with the following sprites, by their type
                for (int j = i + 1; j < spriteCount && sprites[i].isEnabled(); j++) {
                    // Inactive or cooling-down partners are skipped entirely.
                    if (!sprites[j].isActive() || sprites[j].isCoolingDown()) {
                        continue;
                    }

                    // dx and dy point from the ball to the partner, so adding a positive multiple
                    // of them moves the ball towards j.
                    int dx = sprites[j].getPosX() - sprites[i].getPosX();
                    int dy = sprites[j].getPosY() - sprites[i].getPosY();

                    switch (sprites[j].getType()) {
                        case 0:
                            // Ball against ball: a box prefilter, then the exact distance. dist >
                            // 0 avoids dividing by zero when the centres coincide.
                            if (!sprites[i].isCoolingDown()) {
                                int propSize = sprites[i].getRadius() + sprites[j].getRadius();
                                if (Math.abs(dx) < propSize && Math.abs(dy) < propSize) {
                                    int dist = ScoreSubmitter.magnitudeFixed(dx, dy);
                                    if (dist < propSize && dist > 0) {
                                        Entity sp1 = sprites[i];
                                        Entity sp2 = sprites[j];
                                        int overlap = sp1.getRadius() + sp2.getRadius() - dist;
                                        int vx = dx;
                                        int vy = dy;
                                        int nx = (int) ((((long) vx) << 16) / (long) dist);
                                        int ny = (int) ((((long) vy) << 16) / (long) dist);
                                        // Shifting by 17 instead of 16 moves each ball by half the
                                        // overlap, in opposite directions. Example: radii summing
                                        // to 20 at distance 15 give overlap 5, so each ball moves
                                        // 2.5 along the normal.
                                        int ox = (int) (((long) nx * (long) overlap) >> 17);
                                        int oy = (int) (((long) ny * (long) overlap) >> 17);

                                        sp1.getMotion().addSample(true);
                                        sp1.getMotion().addOffset(-ox, -oy);
                                        sp2.getMotion().addSample(true);
                                        sp2.getMotion().addOffset(ox, oy);

                                        // rvel is the relative speed along the normal. It is made
                                        // absolute, so the impulse always pushes the pair apart,
                                        // even when they are already separating.
                                        int rvel = LayoutUtils.dotProduct(sp1.getAuxA() - sp2.getAuxA(), sp1.getAuxB() - sp2.getAuxB(), nx, ny);
                                        rvel = Math.abs(rvel);
                                        // getSpinCount serves as mass. Each coefficient works out
                                        // to 512*(other mass)/(mass1+mass2): equal masses give
                                        // 256, and with a unit normal of 65536 the contact
                                        // n*rvel*256>>24 equals rvel. A zero mass sum throws
                                        // ArithmeticException at the division.
                                        int mass1 = sp1.getSpinCount();
                                        int mass2 = sp2.getSpinCount();
                                        int url = mass1 + mass2;
                                        int tmp1 = mass2;
                                        int tmp2 = mass1;
                                        int coeff1 = (tmp1 << 17) / url * 256 >> 16;
                                        int coeff2 = (tmp2 << 17) / url * 256 >> 16;
                                        sp1.getMotion().addContact(-(int) ((long) nx * rvel * coeff1 >> 24), -(int) ((long) ny * rvel * coeff1 >> 24), sp2.getType());
                                        sp2.getMotion().addContact(-(int) ((long) -nx * rvel * coeff2 >> 24), -(int) ((long) -ny * rvel * coeff2 >> 24), sp1.getType());

                                        sp1.triggerEvent(0);
                                        sp2.triggerEvent(0);
                                        EffectController.updateEffects(sp1, sp2, rvel);
                                    }
                                }
                            }
                            break;

                        case 1:
                            // Type-1 partners are boxes. headingRaw 0 means axis-aligned and is
                            // handled here; any other heading goes to softCollider, with
                            // getRadiusAll as the extent.
                            if (!sprites[i].isCoolingDown()) {
                                int w = sprites[i].getRadius();
                                int n;
                                if (sprites[j].getHeadingRaw() == 0) {
                                    if (Math.abs(dx) < w + (sprites[j].getRadiusX() >> 1) && Math.abs(dy) < w + (sprites[j].getRadiusY() >> 1)) {
                                        Entity a = sprites[i];
                                        Entity b = sprites[j];
                                        int x1 = a.getPosX();
                                        int y1 = a.getPosY();
                                        int vx1 = a.getAuxA();
                                        int vy1 = a.getAuxB();
                                        int x2 = b.getPosX();
                                        int y2 = b.getPosY();
                                        // b's velocity is taken relative to a. Only a is moved or
                                        // given a contact; b is only notified.
                                        int halfW = b.getRadiusX() >> 1;
                                        int halfH = b.getRadiusY() >> 1;
                                        int vx2 = b.getAuxA() - vx1;
                                        int vy2 = b.getAuxB() - vy1;

                                        // Outside both half-extents, the ball is in a corner
                                        // region and collides with the nearest corner treated as a
                                        // point.
                                        if (Math.abs(dx) > halfW && Math.abs(dy) > halfH) {
                                            int cx = dx > 0 ? x2 - halfW : x2 + halfW;
                                            int cy = dy > 0 ? y2 - halfH : y2 + halfH;
                                            int cdx = x1 - cx;
                                            int cdy = y1 - cy;
                                            int dist = ScoreSubmitter.magnitudeFixed(cdx, cdy);
                                            if (dist > 0 && dist < a.getRadius()) {
                                                int collNormX = (int) ((((long) cdx) << 16) / (long) dist);
                                                int collNormY = (int) ((((long) cdy) << 16) / (long) dist);
                                                int depth = a.getRadius() - dist;
                                                // Twice the relative speed along the corner normal,
                                                // since dot*2*256>>8 equals 2*dot. Its absolute
                                                // value is applied along the normal pointing from
                                                // the corner to the ball.
                                                int collNormForce = (int) (LayoutUtils.dotProduct(vx2, vy2, collNormX, collNormY) * 2L * 256L >> 8);
                                                int collNormForceX = (int) (0L + (((long) collNormX * Math.abs(collNormForce)) >> 16));
                                                int collNormForceY = (int) (0L + (((long) collNormY * Math.abs(collNormForce)) >> 16));
                                                a.getMotion().addSample(true);
                                                a.getMotion().addOffset((int) (((long) collNormX * (long) depth) >> 16) + 0, (int) (((long) collNormY * (long) depth) >> 16) + 0);
                                                a.getMotion().addContact(collNormForceX, collNormForceY, b.getType());
                                                a.triggerEvent(0);
                                                b.triggerEvent(0);
                                                EffectController.updateEffects(a, b, collNormForce);
                                            }
                                        } else {
                                            // Side contact: the offset puts the ball's centre
                                            // exactly radius+halfW from the box centre, and the
                                            // contact is 2*vx2 only when the box approaches the
                                            // ball. Example: with the box to the right, vx2 -1000
                                            // gives contactX -2000.
                                            int totalNx;
                                            int contactX;
                                            if (Math.abs(dy) <= halfH) {
                                                if (dx > 0) {
                                                    totalNx = (x2 - (a.getRadius() + halfW)) - x1;
                                                    if (vx2 < 0) {
                                                        contactX = (int) (vx2 * 256L >> 7) + 0;
                                                    } else {
                                                        contactX = 0;
                                                    }
                                                } else {
                                                    totalNx = (x2 + (a.getRadius() + halfW)) - x1;
                                                    if (vx2 > 0) {
                                                        contactX = (int) (vx2 * 256L >> 7) + 0;
                                                    } else {
                                                        contactX = 0;
                                                    }
                                                }
                                                a.getMotion().addSample(true);
                                                a.getMotion().addOffset(totalNx, 0);
                                                a.getMotion().addContact(contactX, 0, b.getType());
                                                a.triggerEvent(0);
                                                b.triggerEvent(0);
                                                EffectController.updateEffects(a, b, contactX >> 1);
                                            } else {
                                                contactX = 0;
                                                totalNx = 0;
                                            }
                                            // The top and bottom branch reuses totalNx and
                                            // contactX, which are zero unless the side branch
                                            // above also ran.
                                            if (Math.abs(dx) <= halfW) {
                                                int totalNy;
                                                int contactY;
                                                if (dy > 0) {
                                                    totalNy = (y2 - (a.getRadius() + halfH)) - y1;
                                                    if (vy2 < 0) {
                                                        contactY = (int) (vy2 * 256L >> 7) + 0;
                                                    } else {
                                                        contactY = 0;
                                                    }
                                                } else {
                                                    totalNy = (y2 + (a.getRadius() + halfH)) - y1;
                                                    if (vy2 > 0) {
                                                        contactY = (int) (vy2 * 256L >> 7) + 0;
                                                    } else {
                                                        contactY = 0;
                                                    }
                                                }
                                                a.getMotion().addSample(true);
                                                a.getMotion().addOffset(totalNx, totalNy);
                                                a.getMotion().addContact(contactX, contactY, b.getType());
                                                a.triggerEvent(0);
                                                b.triggerEvent(0);
                                                EffectController.updateEffects(a, b, contactY >> 1);
                                            }
                                        }
                                    }
                                } else {
                                    n = sprites[j].getRadiusAll();
                                    if (Math.abs(dx) < (n >> 1) + w && Math.abs(dy) < w + (n >> 1)) {
                                        softCollider.handleCollision(sprites[i], sprites[j]);
                                    }
                                }
                            }
                            break;

                        // Type-2 partners use the same square test with getRadiusAll and hand the
                        // response to softCollider.collideAndDeflect.
                        case 2:
                            if (!sprites[i].isCoolingDown()) {
                                int w = sprites[i].getRadius();
                                int n = sprites[j].getRadiusAll();
                                if (Math.abs(dx) < (n >> 1) + w && Math.abs(dy) < w + (n >> 1)) {
                                    softCollider.collideAndDeflect(sprites[i], sprites[j]);
                                }
                            }
                            break;

                        case 3:
                            // Type 3 acts when a mode-0 ball's centre enters j's half-extents
                            // while nothing has finished yet. The ball explodes with j owning its
                            // particles, j becomes the hit and selected sprite, and then each
                            // enabled mode-0 ball is finished and disabled, with particles owned
                            // by j.
                            if (!sprites[i].isCoolingDown() && sprites[i].getMode() == 0) {
                                if (Math.abs(dx) < (sprites[j].getRadiusX() >> 1) && Math.abs(dy) < (sprites[j].getRadiusY() >> 1) && finishedCount == 0) {
                                    sprites[j].triggerEvent(1);
                                    AchievementRules.onCellReveal(this, sprites[i]);
                                    explodeSprite(i, j, true);
                                    lastHitSprite = sprites[j];
                                    selectSprite(lastHitSprite);
                                    for (int k = 0; k < spriteCount; k++) {
                                        if (sprites[k].isEnabled() && sprites[k].getType() == 0 && sprites[k].getMode() == 0) {
                                            explodeSprite(k, j, false);
                                        }
                                    }
                                }
                            }
                            break;

                        // Type 4 only reacts: overlapping circles press fire on the partner, and
                        // the ball is not deflected.
                        case 4:
                            if (!sprites[i].isCoolingDown()) {
                                int propSize = sprites[i].getRadius() + sprites[j].getRadius();
                                if (Math.abs(dx) < propSize && Math.abs(dy) < propSize) {
                                    int dist = ScoreSubmitter.magnitudeFixed(dx, dy);
                                    if (dist < propSize && dist > 0) {
                                        sprites[j].pressFire();
                                    }
                                }
                            }
                            break;

                        case 6:
                            if (!sprites[i].isCoolingDown()) {
                                int w = sprites[i].getRadius();
                                // A capture needs a mode-0 ball, box overlap, and a centre
                                // distance under 192/256 of j's radiusX. Example: radiusX 65536
                                // needs a distance below 49152.
                                if (sprites[i].getMode() == 0 && Math.abs(dx) < w + (sprites[j].getRadiusX() >> 1) && Math.abs(dy) < w + (sprites[j].getRadiusY() >> 1) && ScoreSubmitter.magnitudeFixed(dx, dy) < ((sprites[j].getRadiusX()) * 192) >> 8) {
                                    captureCount++;
                                    SoundVoice.startVoice(sprites[j].getPosX(), sprites[j].getPosY(), 1000);
                                    sprites[i].triggerEvent(4);
                                    sprites[j].triggerEvent(1);
                                    sprites[j].triggerEvent(4);
                                    sprites[j].setEnabled(false);
                                    // The ball itself explodes, without particles, only when j's
                                    // kind matches the ball's target index and the ball is firing.
                                    if (sprites[j].getKind() == sprites[i].getTargetIndex() && sprites[i].isFiring()) {
                                        explodeSprite(i, -1, true);
                                    }
                                }
                            }
                            break;

                        case 8:
                            // Type 8 is a force field of reach getLayer, followed by a solid
                            // contact.
                            if (!sprites[i].isCoolingDown()) {
                                int w = sprites[i].getRadius();
                                if (sprites[j].isEnabled() && Math.abs(dx) < w + sprites[j].getLayer() && Math.abs(dy) < w + sprites[j].getLayer()) {
                                    Entity sp1 = sprites[i];
                                    Entity sp2 = sprites[j];
                                    long dist = ScoreSubmitter.magnitudeFixed(dx, dy);
                                    if (dist < sp2.getLayer() && dist > 0) {
                                        int type = sp2.getSizeX();
                                        int dir = sp2.getHeadingRaw();
                                        long gx = (((long) dx) << 16) / dist;
                                        long gy = (((long) dy) << 16) / dist;
                                        // accel falls linearly from 65536 at j's centre to 0 at
                                        // getLayer; at half the reach it is 32768. The force is
                                        // the unit vector times accel times getSizeX.
                                        long accel = (long) (65536 - (((long) dist << 16) / (long) sp2.getLayer()));
                                        int forceX = (int) (((gx * accel) >> 16) * type);
                                        int forceY = (int) (((accel * gy) >> 16) * type);

                                        // Kind 2 pulls the ball towards j, and kinds other than 0
                                        // and 2 push it away. Kind 0 pulls when the ball-to-j
                                        // vector points along j's heading (sine and cosine of
                                        // headingRaw*360>>16 degrees) and pushes otherwise.
                                        if (sp2.getKind() == 0) {
                                            if (LayoutUtils.dotProduct(AngleTable.sine(dir * 360 >> 16), AngleTable.cosine(dir * 360 >> 16), dx, dy) > 0) {
                                                sp1.addVel(forceX, forceY);
                                            } else {
                                                sp1.addVel(-forceX, -forceY);
                                            }
                                        } else if (sp2.getKind() == 2) {
                                            sp1.addVel(forceX, forceY);
                                        } else {
                                            sp1.addVel(-forceX, -forceY);
                                        }
                                    }
                                }

                                // The solid part runs even when j is disabled; the last two
                                // arguments to VehicleCollision.collide are 0 and 16384 for an
                                // enabled j, or 65536 and 0 for a disabled one.
                                int propSize = sprites[i].getRadius() + sprites[j].getRadius();
                                if (Math.abs(dx) < propSize && Math.abs(dy) < propSize) {
                                    int dist = ScoreSubmitter.magnitudeFixed(dx, dy);
                                    if (dist < propSize && dist > 0) {
                                        if (sprites[j].isEnabled()) {
                                            VehicleCollision.collide(sprites[i], sprites[j], dx, dy, dist,
                                                    0, 16384);
                                        } else {
                                            VehicleCollision.collide(sprites[i], sprites[j], dx, dy,
                                                    dist, 65536, 0);
                                        }
                                    }
                                }
                            }
                            break;

                        case 9:
                            // Type 9 is a spinning disc, touched inside its own radius: it presses
                            // fire and adds a sideways push to the ball.
                            if (!sprites[i].isCoolingDown()) {
                                int propSize = sprites[j].getRadius();
                                if (Math.abs(dx) < propSize && Math.abs(dy) < propSize) {
                                    int dist = ScoreSubmitter.magnitudeFixed(dx, dy);
                                    if (dist < propSize && dist > 0) {
                                        propSize = dist;
                                        sprites[j].pressFire();

                                        Entity a = sprites[i];
                                        Entity b = sprites[j];
                                        int nx = 0;
                                        int ny = 0;
                                        long bx = 0;
                                        long by = 0;
                                        long slip = 0;
                                        int mag = 0;
                                        long ux = 0;
                                        long uy = 0;
                                        if (propSize > 0) {
                                            nx = (int) ((((long) dx) << 16) / (long) propSize);
                                            ny = (int) ((((long) dy) << 16) / (long) propSize);
                                            // slip is spin times radius, and (bx, by) is the
                                            // normal rotated a quarter turn, so the push runs
                                            // along the disc's tangent.
                                            slip = ((long) b.getSpin() * (long) b.getRadius()) >> 16;
                                            bx = slip * ny >> 16;
                                            by = -nx * slip >> 16;
                                            mag = ScoreSubmitter.magnitudeFixed(a.getAuxA(), a.getAuxB());
                                            if (mag > 0) {
                                                ux = (int) ((((long) a.getAuxA()) << 16) / (long) mag);
                                                uy = (int) ((((long) a.getAuxB()) << 16) / (long) mag);
                                            }
                                            // sqfac is 65536 minus the absolute alignment of the
                                            // ball's direction with that tangent. A ball already
                                            // moving along the tangent gets no push, and one
                                            // moving along the normal gets the full push. A ball
                                            // with zero speed keeps ux and uy at 0 and also gets
                                            // the full push. The result is scaled by getSizeY.
                                            long sqfac = (long) (65536 - Math.abs(LayoutUtils.dotProduct((int) ux, (int) uy, ny, -nx)));
                                            a.addVel((int) (((((bx * 205887L) * sqfac) >> 32) * b.getSizeY()) >> 16), (int) (((((by * 205887L) * sqfac) >> 32) * b.getSizeY()) >> 16));
                                        }
                                    }
                                }
                            }
                            break;

                        // Type 10 is a linked pair. The first ball to touch records its alpha as
                        // j's last target, and only that ball can use it: within a quarter of the
                        // reach it is sent to the sprite whose alpha equals getLinkedId, unless
                        // that sprite is busy, and elsewhere in reach it is pulled towards the
                        // centre. Other balls are pushed out unless cooling down.
                        case 10: {
                            int propSize = (sprites[j].getRadiusX() >> 1) + sprites[i].getRadius();
                            if (Math.abs(dx) < propSize && Math.abs(dy) < propSize) {
                                int dist = ScoreSubmitter.magnitudeFixed(dx, dy);
                                if (dist < propSize) {
                                    sprites[j].pressFire();
                                    if (sprites[j].getLastTarget() == -1) {
                                        sprites[j].setLastTarget(sprites[i].getAlpha());
                                        SoundGroups.queryLevel(2);
                                    }
                                    if (sprites[j].getLastTarget() == sprites[i].getAlpha()) {
                                        if (dist < propSize >> 2) {
                                            Entity a = sprites[j];
                                            Entity b = findSpriteById(a.getLinkedId());
                                            if (b != null && !b.isBusy()) {
                                                sprites[i].triggerEvent(5);
                                                sprites[j].triggerEvent(5);
                                                b.holdFire();
                                                // The exit sprite's last target is tagged with bit
                                                // 16 set plus the ball's alpha, so the exit neither
                                                // treats the ball as its owner nor counts as
                                                // unclaimed.
                                                b.setLastTarget(0x00010000 | sprites[i].getAlpha());
                                                SoundGroups.queryLevel(3);
                                                int exitAngle = b.getExitAngle();
                                                // A negative exit angle keeps the ball's velocity;
                                                // otherwise the ball leaves along that angle at its
                                                // getSpeedLimit speed.
                                                if (exitAngle >= 0) {
                                                    int pushX = (int) ((long) AngleTable.sine(exitAngle) * (long) sprites[i].getSpeedLimit() >> 16);
                                                    int pushY = (int) ((long) AngleTable.cosine(exitAngle) * (long) sprites[i].getSpeedLimit() >> 16);
                                                    sprites[i].setVel(pushX, pushY);
                                                }
                                                sprites[i].resetPos(b.getPosX(), b.getPosY());
                                                // The ball is moved onto the exit and put in
                                                // cooldown, which most interaction cases check
                                                // before acting.
                                                sprites[i].startCooldown();
                                            }
                                        } else {
                                            Entity sp = sprites[i];
                                            long dist2 = ScoreSubmitter.magnitudeFixed(dx, dy);
                                            if (dist2 < propSize && dist2 > 0) {
                                                long nx2 = (((long) dx) << 16) / dist2;
                                                long ny2 = (((long) dy) << 16) / dist2;
                                                // The pull falls off linearly: at half the reach
                                                // ovl2 is 32768, and with a unit normal the velocity
                                                // change is 32768*64 = 2097152 towards the centre.
                                                long ovl2 = 65536 - ((dist2 << 16) / propSize);
                                                int frcX = (int) (((nx2 * (long) ovl2) >> 16) * 64);
                                                int frcY = (int) (((ovl2 * ny2) >> 16) * 64);
                                                sp.addVel(frcX, frcY);
                                            }
                                            // This break leaves the whole switch, as each case's
                                            // own break does.
                                            break;
                                        }
                                    } else if (!sprites[i].isCoolingDown()) {
                                        Entity sp = sprites[i];
                                        long dist2 = ScoreSubmitter.magnitudeFixed(dx, dy);
                                        if (dist2 < propSize && dist2 > 0) {
                                            long nx2 = (((long) dx) << 16) / dist2;
                                            long ny2 = (((long) dy) << 16) / dist2;
                                            long ovl2 = 65536 - ((dist2 << 16) / propSize);
                                            // Non-owners get half that gain with the sign flipped,
                                            // which pushes them out of the reach.
                                            int frcX = -(int) (((nx2 * (long) ovl2) >> 16) * 32);
                                            int frcY = -(int) (((ovl2 * ny2) >> 16) * 32);
                                            sp.addVel(frcX, frcY);
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case 11:
                            // Type 11 is collected on contact. For kinds divisible by 5, w is 0,
                            // so the ball's centre must enter j's box; other kinds count the
                            // ball's radius. Kind 0 also needs the centre within half of radiusX,
                            // which makes its area round.
                            if (sprites[j].isEnabled() && !sprites[i].isCoolingDown()) {
                                int w = 0;
                                if (sprites[j].getKind() % 5 != 0) {
                                    w = sprites[i].getRadius();
                                }
                                if (Math.abs(dx) < w + (sprites[j].getRadiusX() >> 1) && Math.abs(dy) < w + (sprites[j].getRadiusY() >> 1)) {
                                    if (sprites[j].getKind() == 0 && ScoreSubmitter.magnitudeFixed(dx, dy) >= w + (sprites[j].getRadiusX() >> 1)) {
                                        break;
                                    }
                                    sprites[j].setEnabled(false);
                                    sprites[j].triggerEvent(6);
                                    sprites[i].triggerEvent(1);
                                }
                            }
                            break;

                        case 12: {
                            int radABC = sprites[j].getRadiusX() >> 1;
                            // Type 12 acts only while j's power exceeds 49152, three quarters of
                            // 65536, and ignores cooldowns. The ball is destroyed with 64 shards
                            // and is counted in crushCount only for mode 0.
                            if (Math.abs(dx) < radABC && Math.abs(dy) < radABC && sprites[j].getPower() > 49152) {
                                int dist = ScoreSubmitter.magnitudeFixed(dx, dy);
                                if (dist < radABC) {
                                    sprites[j].triggerEvent(1);
                                    sprites[i].triggerEvent(9);
                                    sprites[i].setEnabled(false);
                                    SoundGroups.queryLevel(0);
                                    ParticlePool shards = ParticlePool.getInstance(5);
                                    int px = sprites[i].getPosX();
                                    int py = sprites[i].getPosY();
                                    int vx = sprites[i].getAuxA();
                                    int vy = sprites[i].getAuxB();
                                    for (int p = 0; p < 64; p++) {
                                        int ox = (app.tables.LcgRandom.nextByte() - 128) * (sprites[i].getRadiusX() * 192 >> 8) >> 8;
                                        int oy = (app.tables.LcgRandom.nextByte() - 128) * (sprites[i].getRadiusX() * 192 >> 8) >> 8;
                                        int svx = (int) (((long) vx * (((app.tables.LcgRandom.nextByte() >> 2) + 64)) >> 8));
                                        int svy = (int) (((long) vy * (((app.tables.LcgRandom.nextByte() >> 2) + 64)) >> 8));
                                        shards.spawn(ox + px, oy + py, svx + (((app.tables.LcgRandom.nextShort() - 32768) << 9)), svy + (((app.tables.LcgRandom.nextShort() - 32768) << 9)), app.tables.LcgRandom.nextShort(), ((app.tables.LcgRandom.nextShort() - 32768) >> 7), 0, 0, 65536, -((app.tables.LcgRandom.nextByte() + 128) >> 1), -1, 0);
                                    }
                                    if (sprites[i].getMode() == 0) {
                                        crushCount++;
                                    }
                                }
                            }
                            break;
                        }

                        case 14: {
                            int radABC = sprites[j].getRadiusX() >> 1;
                            if (Math.abs(dx) < radABC && Math.abs(dy) < radABC) {
                                int dist = ScoreSubmitter.magnitudeFixed(dx, dy);
                                if (dist < radABC) {
                                    // Type 14 presses fire and, for kinds 0 and 1, hands the ball
                                    // a weapon event of that kind with j's damage bonus.
                                    sprites[j].pressFire();
                                    switch (sprites[j].getKind()) {
                                        case 0:
                                            sprites[i].setWeaponEvent(0, sprites[j].getDamageBonus());
                                            break;
                                        case 1:
                                            sprites[i].setWeaponEvent(1, sprites[j].getDamageBonus());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        }

                        case 15: {
                            // Both half-sizes take the larger of radiusX and radiusY, so the
                            // square prefilter covers the outline at any rotation.
                            int w = sprites[i].getRadius();
                            int radA = sprites[j].getRadiusX();
                            int radB = sprites[j].getRadiusY();
                            if (radA > radB) {
                                radB = radA;
                            } else {
                                radA = radB;
                            }
                            if (Math.abs(dx) < (radB >> 1) + w && Math.abs(dy) < w + (radA >> 1)) {
                                Entity a = sprites[i];
                                Entity b = sprites[j];
                                boolean collided = false;
                                int mode = 0;
                                // Kinds with no Outline skip the test.
                                Outline outline = Outline.get(b.getKind());
                                if (outline == null) {
                                    break;
                                }
                                int radius = a.getRadius();
                                // expand scales the response: 65536 plus getScoreBonus. With a
                                // bonus of 0, the contact is exactly minus the normal component of
                                // the relative velocity.
                                int expand = 65536 + b.getScoreBonus();
                                // Positions and velocities move into j's rotated frame through the
                                // ball's motion helper, and j's velocity is subtracted so the test
                                // is relative.
                                a.getMotion().setQuadrant(b.getHeadingRaw());
                                long lastCollideForce = 0;
                                int px = a.getPosX() - b.getPosX();
                                int py = a.getPosY() - b.getPosY();
                                int lx = a.getMotion().toLocalX(px, py);
                                int ly = a.getMotion().toLocalY(px, py);
                                int vx1 = a.getMotion().toLocalX(a.getAuxA(), a.getAuxB());
                                int vy1 = a.getMotion().toLocalY(a.getAuxA(), a.getAuxB());
                                int vx2 = a.getMotion().toLocalX(b.getAuxA(), b.getAuxB());
                                int vy2 = a.getMotion().toLocalY(b.getAuxA(), b.getAuxB());
                                vx1 -= vx2;
                                vy1 -= vy2;
                                boolean outlineHit = false;
                                // One extra pass re-checks the first edge unless it was already hit
                                for (int p = 0; p < outline.getVertexCount() + 1; p++) {
                                    int p0;
                                    if (p >= outline.getVertexCount()) {
                                        if (outlineHit) {
                                            break;
                                        } else {
                                            p0 = 0;
                                        }
                                    } else {
                                        p0 = p;
                                    }
                                    // Only edges for which isLeftOf holds are tested. interpolate
                                    // values outside 0 to 65536 are tested through isNear and
                                    // distance; values inside use the distance and offsets left in
                                    // LayoutUtils' static fields.
                                    if (outline.isLeftOf(p0, lx, ly)) {
                                        mode = outline.interpolate(p0, lx, ly);
                                        if (mode < 0 || mode > 65536) {
                                            if (outline.isNear(p0, lx, ly, radius)) {
                                                int dist2 = outline.distance(p0, lx, ly);
                                                if (dist2 < radius && dist2 > 0) {
                                                    collided = true;
                                                    int ovl = radius - dist2;
                                                    // The ball is pushed out by the overlap along the
                                                    // unit offset, then given a contact that opposes its
                                                    // velocity component along that offset.
                                                    int ox = (int) (((long) outline.offsetX(p0, lx) << 16) / (long) dist2);
                                                    int oy = (int) (((long) outline.offsetY(p0, ly) << 16) / (long) dist2);
                                                    a.getMotion().addSample(true);
                                                    a.getMotion().translateLocal((int) (((long) ox * (long) ovl) >> 16), (int) (((long) oy * (long) ovl) >> 16));
                                                    lastCollideForce = LayoutUtils.dotProductLong(ox, oy, vx1, vy1);
                                                    a.getMotion().addRotatedContact(-(int) ((ox * lastCollideForce >> 16) * expand >> 16), -(int) ((oy * lastCollideForce >> 16) * expand >> 16), b.getType());
                                                }
                                            }
                                        } else if (LayoutUtils.distance < radius && LayoutUtils.distance > 0) {
                                            collided = true;
                                            // A hit on edge 0 is recorded, so the extra pass can
                                            // skip that edge.
                                            outlineHit |= p == 0;
                                            a.getMotion().addSample(true);
                                            int ovl = radius - LayoutUtils.distance;
                                            int edgeX = (int) (((long) LayoutUtils.offsetX * (long) ovl) / (long) LayoutUtils.distance);
                                            int edgeY = (int) (((long) LayoutUtils.offsetY * (long) ovl) / (long) LayoutUtils.distance);
                                            a.getMotion().translateLocal(edgeX, edgeY);
                                            int edgeNX = (int) ((((long) LayoutUtils.offsetX) << 16) / (long) LayoutUtils.distance);
                                            int edgeNY = (int) ((((long) LayoutUtils.offsetY) << 16) / (long) LayoutUtils.distance);
                                            lastCollideForce = LayoutUtils.dotProductLong(edgeNX, edgeNY, vx1, vy1);
                                            a.getMotion().addRotatedContact(-(int) ((edgeNX * lastCollideForce >> 16) * expand >> 16), -(int) ((edgeNY * lastCollideForce >> 16) * expand >> 16), b.getType());
                                        }
                                    }
                                }
                                // Events and effects fire once per partner, using the force from
                                // the last edge hit.
                                if (collided) {
                                    a.triggerEvent(0);
                                    b.triggerEvent(0);
                                    EffectController.updateEffects(a, b, (int) lastCollideForce);
                                }
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
                // A ball that collected motion samples this step takes the selection when it is
                // mode 0, its getSpeedLimit is 0 and another sprite is selected; with no
                // selection, nothing changes.
                if (sprites[i].getMotion().hasSamples()) {
                    if (sprites[i].getMode() == 0 && selectedSprite != null && selectedSprite != sprites[i] && sprites[i].getSpeedLimit() == 0) {
                        selectSprite(sprites[i]);
                    }
                }
            }
        }

        // Runs after all pair tests, so every pair in a step is tested against positions from
        // before these update calls.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].isEnabled()) {
                sprites[i].update();
            }
        }

        // While the selection is cleared, the camera is given no target.
        if (selectionCleared) {
            camera.panTowards(4, null);
        } else {
            camera.panTowards(4, selectedSprite);
        }

        EffectController.applyVolume(4);
        ParticlePool.updateAll(4, this);

        // The aim visuals follow the ball as it moves. The angle adds a half turn to computeAngle,
        // wraps to 16 bits and scales to degrees: 0 becomes 32768, which is 180.
        if (dragIndex >= 0) {
            int px = sprites[dragIndex].getPosX();
            int py = sprites[dragIndex].getPosY();
            int dx = pointerX - px;
            int dy = pointerY - py;
            dragDistance = ScoreSubmitter.magnitudeFixed(dx, dy);
            dragAngle = (int) (((int) (LayoutUtils.computeAngle(dx, dy) + 32768) & 65535) * 360) >> 16;

            // Same cap as onRelease, so the arrow never outgrows the shot.
            if (dragDistance > 13631488) {
                dragDistance = 13631488;
            }

            // Inside the dead zone, the release timer keeps restarting, both arrows fade out and
            // pullStrength rises by 2048 per step, so the full range takes 32 steps.
            if (dragDistance < 2097152) {
                lastDragTime = GameClock.now();
                // Re-entering the dead zone after leaving it plays sound 54 once.
                if (dragExpired) {
                    dragExpired = false;
                    SoundGroups.queryLevel(54);
                }
                if (offsetX > 0) {
                    offsetX -= 2048;
                    if (offsetX < 0) {
                        offsetX = 0;
                    }
                }
                if (offsetY > 0) {
                    offsetY -= 2048;
                    if (offsetY < 0) {
                        offsetY = 0;
                    }
                }
                if (pullStrength < 65536) {
                    pullStrength += 2048;
                    if (pullStrength > 65536) {
                        pullStrength = 65536;
                    }
                }
            } else if (GameClock.now() - lastDragTime > 150L) {
                if (!dragExpired) {
                    dragExpired = true;
                    SoundGroups.queryLevel(20);
                }
                if (pullStrength > 0) {
                    pullStrength -= 2048;
                    if (pullStrength < 0) {
                        pullStrength = 0;
                    }
                }
                if (dragDistance < 13631488) {
                    if (offsetX < 65536) {
                        offsetX += 2048;
                        if (offsetX > 65536) {
                            offsetX = 65536;
                        }
                    }
                    if (offsetY > 0) {
                        offsetY -= 2048;
                        if (offsetY < 0) {
                            offsetY = 0;
                        }
                    }
                } else {
                    if (offsetY < 65536) {
                        offsetY += 2048;
                        if (offsetY > 65536) {
                            offsetY = 65536;
                        }
                    }
                    if (offsetX > 0) {
                        offsetX -= 2048;
                        if (offsetX < 0) {
                            offsetX = 0;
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
     * Keys 0 to 3 release the camera from following, keys 6 and 7 pick the next or previous
     * selectable ball, and key 4 stops a moving selected ball.
     */
    public final void handleKey(int key) {
        Entity target;
        int index;

        if (key == 1 || key == 0 || key == 2 || key == 3) {
            // Only the first of several direction keys moves the camera, since selectionCleared
            // then stays true.
            if (!selectionCleared && selectedSprite != null) {
                camera.moveTo(selectedSprite.getPosX(), selectedSprite.getPosY(), false);
            }
            selectionCleared = true;
        }

        // The search starts just after the current selection's index, or at 0 when there is none,
        // and wraps once round the array. Example: with 5 sprites and the selection at 4, it
        // checks 0, 1, 2, 3 and finally 4 again.
        if (key == 6) {
            target = selectedSprite;
            index = 0;
            for (index = 0; index < spriteCount; index++) {
                if (sprites[index] == target) {
                    break;
                }
            }
            if (index >= spriteCount) {
                index = -1;
            }
            for (int i = 0; i < spriteCount; i++) {
                index++;
                if (index >= spriteCount) {
                    index = 0;
                }
                // Selectable means enabled, type 0, mode 0, not ringing, and either holding ammo
                // or having a non-zero getSpeedLimit.
                if (sprites[index].getType() == 0 && sprites[index].getMode() == 0 && sprites[index].isEnabled() && !sprites[index].isRinging() && (sprites[index].getAmmo() > 0 || sprites[index].getSpeedLimit() != 0)) {
                    target = sprites[index];
                    break;
                }
            }
            // When nothing qualifies, target stays the current selection, selectSprite returns
            // false, and nothing else changes.
            if (selectSprite(target)) {
                selectionCleared = false;
                dragIndex = -1;
                // On a change, any aim is cancelled and the pointer is parked on the new ball.
                pointerX = selectedSprite.getPosX();
                pointerY = selectedSprite.getPosY();
                SoundGroups.queryLevel(23);
            }
        }

        // Mirror of key 6, walking backwards. With no selection, index -1 steps to -2 and wraps to
        // the last sprite.
        if (key == 7) {
            target = selectedSprite;
            index = 0;
            for (index = 0; index < spriteCount; index++) {
                if (sprites[index] == target) {
                    break;
                }
            }
            if (index >= spriteCount) {
                index = -1;
            }
            for (int i = 0; i < spriteCount; i++) {
                if (--index < 0) {
                    index = spriteCount - 1;
                }
                if (sprites[index].getType() == 0 && sprites[index].getMode() == 0 && sprites[index].isEnabled() && !sprites[index].isRinging() && (sprites[index].getAmmo() > 0 || sprites[index].getSpeedLimit() != 0)) {
                    target = sprites[index];
                    break;
                }
            }
            if (selectSprite(target)) {
                selectionCleared = false;
                dragIndex = -1;
                pointerX = selectedSprite.getPosX();
                pointerY = selectedSprite.getPosY();
                SoundGroups.queryLevel(23);
            }
        }

        // Same reset as a press on a moving ball, and it also brings back camera following.
        if (key == 4 && selectedSprite != null && selectedSprite.getType() == 0 && selectedSprite.getMode() == 0 && selectedSprite.getSpeedLimit() != 0 && selectedSprite.isEnabled()) {
            selectionCleared = false;
            resetSprite(selectedSprite);
            SoundGroups.queryLevel(54);
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final Entity getHitSprite() {
        return lastHitSprite;
    }

    public final int getFinishedCount() {
        return finishedCount;
    }

    public final int getGroundCount() {
        return groundCount;
    }

    public final int getLimit() {
        return limit;
    }

    public final int getBonusTotal() {
        return bonusTotal;
    }

    public final int getPushCount() {
        return pushCount;
    }

    public final int getCaptureCount() {
        return captureCount;
    }

    /**
     * True when no enabled mode-0 ball added a non-zero getSpeedLimit to the sum in the last
     * update.
     */
    public final boolean isIdle() {
        return pendingForce == 0;
    }

    /**
     * Sums getTick over every slot, enabled or not.
     */
    public final int sumSpriteValues() {
        int sum = 0;
        for (int i = 0; i < spriteCount; i++) {
            sum += sprites[i].getTick();
        }
        return sum;
    }

    public final int getSpriteCount() {
        return spriteCount;
    }

    /**
     * Finishes each enabled mode-0 ball with its event-3 effect and no particles, so event 7 can
     * fire through explodeSprite.
     */
    public final void triggerAll() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].isEnabled() && sprites[i].getType() == 0 && sprites[i].getMode() == 0) {
                explodeSprite(i, -1, true);
            }
        }
    }

    /**
     * Draws back to front: tiles, particle layer 1, overlay layers 0 and 1, particle layer 2,
     * sprites, overlay layers 2 and 3, cells and border, particle layer 3, voices, then the aim
     * arrows. Map offsets come from converting the world origin to screen space.
     */
    public final void render() {
        TileMap.drawTiles(camera.fixedToScreenX(0), camera.fixedToScreenY(0));

        ParticlePool.renderAll(camera, 1);

        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < overlayCount; i++) {
                overlays[i].draw(camera, layer);
            }
        }

        ParticlePool.renderAll(camera, 2);

        // Sprites are drawn in reverse index order in three passes, layer 2, then 0, then 1, so
        // within a pass lower indices end up on top.
        for (int i = spriteCount - 1; i >= 0; i--) {
            sprites[i].draw(camera, 2);
        }
        for (int i = spriteCount - 1; i >= 0; i--) {
            sprites[i].draw(camera, 0);
        }
        for (int i = spriteCount - 1; i >= 0; i--) {
            sprites[i].draw(camera, 1);
        }

        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < overlayCount; i++) {
                overlays[i].draw(camera, layer + 2);
            }
        }

        int fx = camera.fixedToScreenX(0);
        int fy = camera.fixedToScreenY(0);
        TileMap.drawCells(fx, fy);
        TileMap.drawBorder(fx, fy);

        ParticlePool.renderAll(camera, 3);

        SoundVoice.renderVoices(camera);

        // The arrows appear only while aiming beyond the dead zone. Their scale is 16384 plus
        // dragDistance>>10, from 18432 at the edge of the dead zone to 29696 at the cap. Alpha is
        // the fade level times 255, shifted down by 16, which gives 255 at full fade.
        if (dragIndex >= 0 && dragDistance >= 2097152) {
            int px = sprites[dragIndex].getPosX();
            int py = sprites[dragIndex].getPosY();
            TextureStore.drawSpriteScaled(356, camera.fixedToScreenX(px), camera.fixedToScreenY(py), dragAngle, (offsetX * 255) >> 16, (dragDistance >> 10) + 16384);
            TextureStore.drawSpriteScaled(358, camera.fixedToScreenX(px), camera.fixedToScreenY(py), dragAngle, (offsetY * 255) >> 16, (dragDistance >> 10) + 16384);
        }
    }

}
