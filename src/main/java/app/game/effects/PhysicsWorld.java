/*
 * Runs one level's world of actors: touch and key input pick or pull an actor, a release turns the
 * pull into a velocity kick, and step advances everything by a fixed tick. In each step the code
 * first applies friction and wall bounces, then lets each type 0 actor react to every later actor
 * in the array by the other actor's type, and only then applies the queued physics for the tick.
 * The sprites array is shared by every method, and the selected actor steers the camera.
 * pullIndex, pressX and pressY carry a pull from onPress through onDrag and step's aiming preview
 * to onRelease and render. Frame events go to EffectController when hits reaches budget or
 * updateCount reaches staticCount.
 */
package app.game.effects;

import app.game.FixedMath;
import app.engine.GameTimer;
import app.graphics.SpriteManager;
import app.math.RandomLcg;
import app.math.TrigTable;
import app.render.KeyState;
import app.render.ParticleSystem;
import app.render.Painter;
import app.render.RandomSfx;
import app.render.SoundGroups;
import a.a.a.b.flags.AchievementChecker;

public final class PhysicsWorld
{
    /**
     * Size of the sprites array; addSprite returns false once spriteCount reaches it and the actor
     * is not stored.
     */
    private static final int MAX_ACTORS = 92;
    /**
     * Size of the backgrounds array, enforced the same way by addBackground.
     */
    private static final int MAX_BACKGROUND = 32;
    /**
     * Size of the overlays array, enforced the same way by addOverlay.
     */
    private static final int MAX_OVERLAYS = 16;
    /**
     * Fixed friction scale for turn rate in step, used where linear velocity uses the actor's own
     * getAnimId value instead.
     */
    private static final int DRAG_FACTOR = 31;

    // fixed tick length used by every simulation update
    private static final int FIXED_STEP = 4;

    /**
     * Smallest pull length that onRelease turns into a kick; step and render compare against the
     * same value written as a literal.
     */
    private static final int DRAG_THRESHOLD_HIGH = 2097152;
    /**
     * Longer pulls are scaled down to this length in onRelease, and step caps pullDistance at the
     * same value.
     */
    private static final int DRAG_MAX_DIST = 13631488;
    /**
     * onRelease needs more than this many milliseconds since lastTouchTime, and step keeps
     * resetting lastTouchTime while the pull is short. The pull must therefore stay at or above
     * the threshold for over 250 ms before a release launches.
     */
    private static final int DRAG_COOLDOWN_MS = 250;
    /**
     * Multiplier from the clamped pull vector to the velocity added on release; a pull of (dx, dy)
     * adds (25dx, 25dy).
     */
    private static final int KICK_POWER = 25;

    /**
     * Shared factor in both friction formulas in step; each one multiplies a value by 4 and by a
     * per-actor or fixed scale, then shifts right by 16.
     */
    private static final int FRICTION_RATE = 4;

    /**
     * World bounds: step keeps each type 0 actor's centre at least its width away from 0 and from
     * width or height.
     */
    private int width;
    private int height;
    /**
     * Passed only to TileBoard.buildBoard in resetView.
     */
    private int levelId;
    private int maxCount;
    /**
     * Launch count at which onRelease fires frame event 6; it starts equal to maxCount, and
     * addBudget never lets it drop below hits.
     */
    private int budget;

    /**
     * Gate for all three touch handlers; while false they return false and change nothing.
     */
    private boolean active;
    /**
     * Number of successful launches from onRelease; it is never reset after construction.
     */
    private int hits;

    /**
     * Interacting actors, filled from index 0 by addSprite. Index order matters: step pairs each
     * type 0 actor only with actors stored after it, and render draws lower indices on top.
     */
    private Actor[] sprites;
    private int spriteCount;
    /**
     * Count of actors added with type 0 and mode 0, taken at insertion. triggerSprite compares
     * updateCount with it to fire frame event 7.
     */
    private int staticCount;

    /**
     * Decorative actors that get a timer tick and are drawn in layers 0 to 3, but take no part in
     * collisions.
     */
    private Actor[] backgrounds;
    private int backgroundCount;

    private Actor[] overlays;
    private int overlayCount;

    /**
     * Resolves the rotated wall case of type 1 and all of type 2 in the pair loop.
     */
    private KartCollision bumpResolver;

    /**
     * Actor the camera moves toward each step unless selectionLocked is set; it is changed only
     * through selectSprite.
     */
    private Actor selected;
    /**
     * Set to the type 3 actor whose contact triggered the level-wide chain in step.
     */
    private Actor focus;
    /**
     * When true the camera is stepped with a null target. The direction keys 0 to 3 set it, and
     * every call to selectSprite clears it.
     */
    private boolean selectionLocked;
    /**
     * True between a press that hit no actor and the next release. While set, onDrag pans the
     * camera.
     */
    private boolean dragging;
    /**
     * Touch position minus camera scroll at press time, so onDrag can measure the finger's
     * movement from the press.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Camera centre at press time; panning moves the camera centre away from this point in the
     * direction opposite to the finger.
     */
    private int anchorX;
    private int anchorY;

    /**
     * Index in sprites of the actor being pulled, or -1 when there is no pull. Many paths set it
     * back to -1: release, a pan press, deactivation and key selection.
     */
    private int pullIndex;
    /**
     * Latest touch point during a pull, updated by onDrag; step measures the aiming vector from
     * the actor to this point.
     */
    private int pressX;
    private int pressY;
    /**
     * Time stamp compared against 250 ms in onRelease and 150 ms in step. It is set on press and
     * refreshed every step while the pull is shorter than the threshold.
     */
    private long lastTouchTime;
    /**
     * True while the pull is long enough for the ready sound in step. It switches back when the
     * pull shortens, which plays a different sound.
     */
    private boolean flinging;
    /**
     * Aiming preview computed in step for render: length capped at the maximum pull, and angle in
     * degrees.
     */
    private int pullDistance;
    private int pullAngle;
    /**
     * Fade levels from 0 to 65536 moved by 2048 per step, so a full fade takes 32 steps. rampX and
     * rampY set the opacity of the two aiming sprites in render.
     */
    private int rampX;
    private int rampY;
    private int rampZ;
    /**
     * Sum of getPhase over live type 0 mode 0 actors, rebuilt in each step.
     */
    private int totalPoints;

    /**
     * Grows by FIXED_STEP on every step call, whatever delta is passed in.
     */
    private int tick;
    /**
     * Sum of getSpeed over active type 0 mode 0 actors in the last step; isSettled reports whether
     * it was zero.
     */
    private int unsettledWeight;
    /**
     * Number of triggerSprite calls so far. A type 3 contact is honoured only while it is still
     * zero.
     */
    private int updateCount;
    /**
     * Counts mode 0 actors removed by a type 12 contact.
     */
    private int kills;
    private boolean muted;
    /**
     * Counts type 6 pickups collected in step.
     */
    private int comboCount;

    private Camera camera;

    /**
     * Leaves every field at its Java default, including null arrays and a null camera; only the
     * four-argument constructor prepares a world that the other methods can use.
     */
    public PhysicsWorld()
    {
    }

    public PhysicsWorld(int width, int height, int levelId, int maxCount)
    {
        this.width = width;
        this.height = height;
        this.levelId = levelId;
        this.maxCount = maxCount;
        // The launch budget starts at maxCount; addBudget is the only thing that changes it later.
        this.budget = maxCount;
        this.hits = 0;
        this.spriteCount = 0;
        this.sprites = new Actor[MAX_ACTORS];
        this.backgroundCount = 0;
        this.backgrounds = new Actor[MAX_BACKGROUND];
        this.overlayCount = 0;
        this.overlays = new Actor[MAX_OVERLAYS];
        this.bumpResolver = new KartCollision();
        this.camera = new Camera(width, height);
        this.focus = null;
        this.updateCount = 0;
        this.kills = 0;
        this.comboCount = 0;
        // -1 marks no pull in progress; the default 0 would point the pull logic at sprites[0].
        this.pullIndex = -1;
        SoundVoices.stopVoices();
    }

    /**
     * Rebuilds the tile board from the level id and the world size given at construction.
     */
    public final void resetView()
    {
        TileBoard.buildBoard(levelId, width, height);
    }

    /**
     * Adds a possibly negative amount, then raises budget to hits if it fell below. Example:
     * budget 3, hits 5, amount -4 gives -1, which is clamped to 5, so the next launch cannot hit
     * the budget exactly.
     */
    public final void addBudget(int amount)
    {
        budget += amount;
        if (budget < hits) budget = hits;
    }

    /**
     * Pauses or resumes EffectController only when the flag actually changes, so repeated calls
     * with the same value do nothing.
     */
    public final void setMuted(boolean muted)
    {
        if (this.muted != muted) EffectController.setPaused(muted);
        this.muted = muted;
    }

    /**
     * Chooses the nearest eligible actor under the touch. A moving actor is stopped. A resting
     * actor with a nonzero phase starts a pull. A resting actor with phase 0 still returns true
     * but starts nothing. A touch that hits no actor starts a camera pan and returns false.
     */
    public final boolean onPress(int touchX, int touchY)
    {
        if (!active) return false;

        // Clearing selected makes the selectSprite calls below always count as a change, unless
        // key 4 is held.
        selected = null;
        int bestDist = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < spriteCount; i++)
        {
            int sx = sprites[i].getX();
            int sy = sprites[i].getY();
            // Only live, resting-mode type 0 actors can be touched; dying and inactive ones are
            // skipped.
            if (sprites[i].getType() != 0) continue;
            if (sprites[i].getMode() != 0) continue;
            if (!sprites[i].isActive()) continue;
            if (sprites[i].isDying()) continue;
            // A cheap box test using getRadiusX and getRadiusY as half extents, so the exact
            // distance is computed only for actors whose box contains the touch.
            if (Math.abs(sx - touchX) >= sprites[i].getRadiusX()) continue;
            if (Math.abs(sy - touchY) >= sprites[i].getRadiusY()) continue;
            int dist = FixedMath.hypotFixed(touchX - sprites[i].getX(), touchY - sprites[i].getY());
            // Strict comparison keeps the lower index when two actors are the same distance away.
            if (dist >= bestDist) continue;
            bestDist = dist;
            bestIndex = i;
        }

        if (bestIndex >= 0)
        {
            // A moving actor is selected and halted by resetSprite rather than pulled.
            if (sprites[bestIndex].getSpeed() != 0)
            {
                selectSprite(sprites[bestIndex]);
                resetSprite(sprites[bestIndex]);
                SoundGroups.play(54);
            }
            else if (sprites[bestIndex].getPhase() != 0)
            {
                // A pull starts only for a stationary actor whose phase is nonzero; it records the
                // touch and clears the three fades so the preview fades in from zero.
                pullIndex = bestIndex;
                pressX = touchX;
                pressY = touchY;
                rampZ = rampY = rampX = 0;
                selectSprite(sprites[pullIndex]);
                // Starts the clock that step keeps refreshing until the pull is long enough;
                // onRelease's cooldown is measured against it.
                lastTouchTime = GameTimer.now();
                flinging = false;
            }
            return true;
        }
        else
        {
            dragging = true;
            // Stores the touch relative to the current scroll so onDrag can work out how far the
            // finger moved since the press.
            dragOffsetX = touchX - camera.getScrollX();
            dragOffsetY = touchY - camera.getScrollY();
            anchorX = camera.getCenterX();
            anchorY = camera.getCenterY();
            // Centres the camera on its present centre, making that point the reference the pan
            // moves away from.
            camera.focusOn(anchorX, anchorY, false);
            // Clears any pull left over, so a later release does not launch.
            pullIndex = -1;
            return false;
        }
    }

    public final boolean onDrag(int touchX, int touchY)
    {
        if (!active) return false;
        if (pullIndex >= 0)
        {
            pressX = touchX;
            pressY = touchY;
            return true;
        }
        if (dragging)
        {
            // With the scroll unchanged, newX is the finger's movement since the press. Example: a
            // 30-unit drag to the right moves the camera centre to anchorX - 30, so the world
            // follows the finger.
            int newX = touchX - camera.getScrollX() - dragOffsetX;
            int newY = touchY - camera.getScrollY() - dragOffsetY;
            camera.focusOn(anchorX - newX, anchorY - newY, false);
        }
        return false;
    }

    /**
     * Ends a pull and launches the actor if the pull was long enough and held long enough. It
     * returns true whenever a pull was in progress, even when nothing launches.
     */
    public final boolean onRelease(int touchX, int touchY)
    {
        if (!active) return false;
        // Any release ends a camera pan, whether or not a pull is active.
        dragging = false;
        if (pullIndex < 0) return false;

        // The vector runs from the touch to the actor, so the kick points away from where the
        // finger was dragged, like a slingshot.
        int actorX = sprites[pullIndex].getX();
        int actorY = sprites[pullIndex].getY();
        int dx = actorX - touchX;
        int dy = actorY - touchY;
        int dist = FixedMath.hypotFixed(dx, dy);

        // Both the length and the hold time must pass; a short pull or a quick flick just ends the
        // pull without a kick.
        if (dist >= DRAG_THRESHOLD_HIGH &&
                GameTimer.now() - lastTouchTime > DRAG_COOLDOWN_MS)
        {
            // clamp the pull length before turning it into an impulse
            if (dist > DRAG_MAX_DIST)
            {
                // The 64-bit product avoids overflow before division. Example: a pull twice the
                // maximum halves dx and dy, keeping the direction and giving exactly the maximum
                // length.
                dx = (int) ((long) dx * DRAG_MAX_DIST / dist);
                dy = (int) ((long) dy * DRAG_MAX_DIST / dist);
            }
            int impulseX = dx * KICK_POWER;
            int impulseY = dy * KICK_POWER;
            // Example: a clamped pull of dx = 1000 adds 25000 to the actor's x velocity.
            sprites[pullIndex].addVelocity(impulseX, impulseY);
            // Selecting the launched actor makes the camera follow it from the next step onward.
            selectSprite(sprites[pullIndex]);
            hits++;
            // Passes one less than the actor's phase to setRequest, but only when the phase is
            // positive.
            int req = sprites[pullIndex].getPhase();
            if (req > 0) sprites[pullIndex].setRequest(req - 1);
            // The equality test fires frame event 6 once, on the launch that uses up the budget.
            if (hits == budget) EffectController.handleFrameEvent(6);
        }
        // The pull ends on every release, whether or not the actor launched.
        pullIndex = -1;
        return true;
    }

    public final boolean addSprite(Actor sprite)
    {
        // Returns false and stores nothing when the array is full.
        if (spriteCount < MAX_ACTORS)
        {
            sprites[spriteCount] = sprite;
            // applyOverlays receives the slot index before the count grows, so the index passed in
            // is the one the actor now holds.
            sprites[spriteCount].applyOverlays(spriteCount);
            spriteCount++;
            // staticCount is counted only at insertion; later changes to the actor's type or mode
            // do not update it.
            if (sprite.getType() == 0 && sprite.getMode() == 0) staticCount++;
            return true;
        }
        return false;
    }

    public final boolean addBackground(Actor actor)
    {
        if (backgroundCount < MAX_BACKGROUND)
        {
            backgrounds[backgroundCount++] = actor;
            return true;
        }
        return false;
    }

    public final boolean addOverlay(Actor actor)
    {
        if (overlayCount < MAX_OVERLAYS)
        {
            overlays[overlayCount++] = actor;
            return true;
        }
        return false;
    }

    /**
     * A negative index returns null, so getSprite(-1) is a valid way to ask for "no actor".
     */
    public final Actor getSprite(int index)
    {
        return index >= 0 ? sprites[index] : null;
    }

    public final int getTick()
    {
        return tick;
    }

    /**
     * Looks up an actor by getTeam value across all three arrays, searching sprites first, then
     * backgrounds, then overlays; the first match wins, and null means none matched.
     */
    public final Actor findSpriteById(int id)
    {
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].getTeam() == id) return sprites[i];
        for (int i = 0; i < backgroundCount; i++)
            if (backgrounds[i].getTeam() == id) return backgrounds[i];
        for (int i = 0; i < overlayCount; i++)
            if (overlays[i].getTeam() == id) return overlays[i];
        return null;
    }

    /**
     * Sends event 16 to every sprite, active or not; backgrounds and overlays are left out.
     */
    public final void wakeAll()
    {
        for (int i = 0; i < spriteCount; i++)
            sprites[i].triggerEvent(16);
    }

    /**
     * Acts only on a real change. Deactivating also cancels any pan and pull, so a release after
     * reactivation cannot launch.
     */
    public final void setActive(boolean active)
    {
        if (this.active != active)
        {
            this.active = active;
            if (!this.active)
            {
                dragging = false;
                pullIndex = -1;
            }
        }
    }

    /**
     * Advances one fixed tick. The phases run in order: timers, then per-actor friction and wall
     * bounce, then pairwise reactions, then physics application, camera, effects and finally the
     * pull preview. Every reaction only queues offsets, samples and impulses through getPhysics or
     * addVelocity. applyPhysics runs for each active sprite only after all pairs are done.
     */
    public final void step(int delta)
    {
        tick += FIXED_STEP;
        EffectController.resumePools();

        // Backgrounds and overlays get the same fixed tick through takeDamage as active sprites,
        // even though they never collide.
        for (int i = 0; i < backgroundCount; i++)
            backgrounds[i].takeDamage(FIXED_STEP);
        for (int i = 0; i < overlayCount; i++)
            overlays[i].takeDamage(FIXED_STEP);

        // Reset here so getTotalPoints reflects only the actors counted in this step.
        totalPoints = 0;

        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i].isActive())
            {
                sprites[i].takeDamage(FIXED_STEP);
                if (sprites[i].getType() == 0)
                {
                    // Dying actors and actors not in mode 0 add nothing to the points sum.
                    if (!sprites[i].isDying() && sprites[i].getMode() == 0) totalPoints += sprites[i].getPhase();

                    int ax = sprites[i].getX();
                    int ay = sprites[i].getY();
                    int vx = sprites[i].getVelX();
                    int vy = sprites[i].getVelY();
                    // getWidth serves as the collision radius in the wall checks here and in most
                    // pair cases below.
                    int radius = sprites[i].getWidth();
                    int frictionScale = sprites[i].getAnimId();
                    // Each axis loses vx times 4 times animId, divided by 65536. Example: vx 65536
                    // with animId 256 loses 1024 and becomes 64512. The 64-bit product keeps large
                    // speeds from overflowing.
                    int decel = (int)((long)vx * FRICTION_RATE * frictionScale >> 16);
                    vx -= decel;
                    int decelY = (int)((long)vy * FRICTION_RATE * frictionScale >> 16);
                    vy -= decelY;
                    sprites[i].setVelocity(vx, vy);

                    int correctX = 0, correctY = 0;
                    int pushX = 0, pushY = 0;
                    boolean needCorrect = false;

                    // Left wall example: radius 10 at ax 4 gives correctX 6, which moves the
                    // centre back to x = 10. If vx is -3, pushX is 6, twice the outward speed and
                    // opposite in sign. An actor already moving inward gets no push.
                    if (ax < radius)
                    {
                        needCorrect = true;
                        correctX = -(ax - radius);
                        if (vx < 0) pushX = -(vx << 1);
                    }
                    // Right wall example: width 100, radius 10, ax 97 gives correctX -7, which
                    // puts the centre at 90. The push applies only while vx is positive, that is,
                    // still moving outward.
                    if (ax > width - radius)
                    {
                        needCorrect = true;
                        correctX = -(radius - (width - ax));
                        if (vx > 0) pushX = -(vx << 1);
                    }
                    // The top and bottom walls mirror the left and right tests using height. A
                    // corner contact fills in both axes in one correction.
                    if (ay < radius)
                    {
                        needCorrect = true;
                        correctY = -(ay - radius);
                        if (vy < 0) pushY = -(vy << 1);
                    }
                    if (ay > height - radius)
                    {
                        needCorrect = true;
                        correctY = -(radius - (height - ay));
                        if (vy > 0) pushY = -(vy << 1);
                    }
                    if (needCorrect)
                    {
                        // One sample, one offset and one accumulated push per step for all walls
                        // together, tagged with type 1.
                        sprites[i].getPhysics().addSample(true);
                        sprites[i].getPhysics().addOffset(correctX, correctY);
                        sprites[i].getPhysics().accumulate(pushX, pushY, 1);
                        sprites[i].triggerEvent(0);
                        int speed = sprites[i].getSpeed();
                        // Sound volume grows with speed and is capped at 256. Example: a speed of
                        // 1 << 27 shifts down to 256; anything faster is clamped to the same
                        // value.
                        int vol = speed >> 19;
                        if (vol > 256) vol = 256;
                        RandomSfx.playHit(vol);
                    }
                }

                // Turn rate decays by 4 * 31 / 65536 of itself per step, about 0.19 percent.
                // Example: 65536 loses 124. Unlike velocity, this applies to every active actor,
                // whatever its type.
                int turnRate = sprites[i].getTurnRate();
                int turnDecel = (int)((long)turnRate * FRICTION_RATE * DRAG_FACTOR >> 16);
                sprites[i].setTurnRate(turnRate - turnDecel);

                if (sprites[i].getType() == 2)
                    EffectController.updateDustEmission(sprites[i]);
            }
            else if (sprites[i].isVisibleFlag())
            {
                // Inactive but visible actors keep their timer running without any movement or
                // collision.
                sprites[i].takeDamage(FIXED_STEP);
            }
        }

        unsettledWeight = 0;
        for (int i = 0; i < spriteCount; i++)
        {
            // Only active type 0 actors start a pair. The inner loop covers later indices only, so
            // each type 0 pair is handled once, and a type 0 actor reacts only to other kinds
            // stored after it.
            if (sprites[i].getType() != 0 || !sprites[i].isActive()) continue;
            // Only mode 0 actors count toward the settled check, whatever other actors are doing.
            if (sprites[i].getMode() == 0) unsettledWeight += sprites[i].getSpeed();

            // Rechecking sprites[i].isActive() ends the inner loop as soon as a reaction
            // deactivates actor i, as in the type 12 case.
            for (int j = i + 1; j < spriteCount && sprites[i].isActive(); j++)
            {
                // Hidden or stunned partners are skipped for every type.
                if (!sprites[j].isVisibleFlag() || sprites[j].isStunned()) continue;
                int dx = sprites[j].getX() - sprites[i].getX();
                int dy = sprites[j].getY() - sprites[i].getY();

                // react according to the type of the other actor
                switch (sprites[j].getType())
                {
                    case 0:
                        // A stunned first actor ignores other type 0 actors. The box test rejects
                        // far pairs before computing the distance, and dist > 0 avoids dividing by
                        // zero when the centres coincide.
                        if (!sprites[i].isStunned())
                        {
                            int sumR = sprites[i].getWidth() + sprites[j].getWidth();
                            if (Math.abs(dx) < sumR && Math.abs(dy) < sumR)
                            {
                                int dist = FixedMath.hypotFixed(dx, dy);
                                if (dist < sumR && dist > 0)
                                {
                                    Actor actorA = sprites[i];
                                    Actor actorB = sprites[j];
                                    int overlap = actorA.getWidth() + actorB.getWidth() - dist;
                                    // Unit normal from A to B in 16.16 fixed point; A and B are
                                    // each pushed apart by half the overlap.
                                    int normalX = (int)(((long)dx << 16) / dist);
                                    // Example: centres 30 apart along x with radii 20 and 20 give
                                    // overlap 10. normalX is 65536, so dispX = 65536 * 10 >> 17 =
                                    // 5, and each actor moves 5 away from the other.
                                    int normalY = (int)(((long)dy << 16) / dist);
                                    int dispX = (int)((long)normalX * overlap >> 17);
                                    int dispY = (int)((long)normalY * overlap >> 17);

                                    actorA.getPhysics().addSample(true);
                                    actorA.getPhysics().addOffset(-dispX, -dispY);

                                    actorB.getPhysics().addSample(true);
                                    actorB.getPhysics().addOffset(dispX, dispY);

                                    int relVelX = actorA.getVelX() - actorB.getVelX();
                                    int relVelY = actorA.getVelY() - actorB.getVelY();
                                    // Impulse size is the absolute closing speed along the normal,
                                    // so its sign never depends on which actor is A.
                                    int impulse = Math.abs(Painter.dotProduct(relVelX, relVelY, normalX, normalY));
                                    int massA = actorA.getRank();
                                    int massB = actorB.getRank();
                                    int totalMass = massA + massB;
                                    // Mass split via getRank: each side takes the other's share
                                    // of the total, scaled to 0..256. Example: masses 1 and 3 give
                                    // ratioA 192 and ratioB 64, so the lighter actor takes three
                                    // quarters. totalMass of zero would divide by zero.
                                    int ratioA = ((massB << 17) / totalMass) * 256 >> 16;
                                    int ratioB = ((massA << 17) / totalMass) * 256 >> 16;
                                    // normal (16.16) times impulse times a ratio out of 256 is
                                    // shifted right by 24 in total: 16 undoes the normal's scale
                                    // and 8 undoes the ratio's. A is pushed along minus the normal
                                    // and B along plus the normal.
                                    int impX = (int)((long)normalX * impulse * ratioA >> 24);
                                    int impY = (int)((long)normalY * impulse * ratioA >> 24);
                                    actorA.getPhysics().accumulate(-impX, -impY, actorB.getType());
                                    impX = (int)((long)(-normalX) * impulse * ratioB >> 24);
                                    impY = (int)((long)(-normalY) * impulse * ratioB >> 24);
                                    actorB.getPhysics().accumulate(-impX, -impY, actorA.getType());

                                    // Both actors get event 0, and the sound uses the same impulse
                                    // magnitude as the push.
                                    actorA.triggerEvent(0);
                                    actorB.triggerEvent(0);
                                    EffectController.playMovementSound(actorA, actorB, impulse);
                                }
                            }
                        }
                        break;

                    case 1:
                        // A type 1 partner is a wall. Angle 0 uses the axis-aligned box handled
                        // here; any other angle uses a square of side getRange passed to
                        // bumpResolver.
                        if (sprites[i].isStunned()) break;
                        if (sprites[j].getAngle() == 0)
                        {
                            int ballR = sprites[i].getWidth();
                            // getRadiusX and getRadiusY are full sizes here and are halved for the
                            // box test; the ball is a circle of radius getWidth.
                            int halfW = sprites[j].getRadiusX() >> 1;
                            int halfH = sprites[j].getRadiusY() >> 1;
                            if (Math.abs(dx) >= halfW + ballR || Math.abs(dy) >= halfH + ballR) break;

                            Actor ball = sprites[i];
                            Actor wall = sprites[j];
                            int ballX = ball.getX(), ballY = ball.getY();
                            int wallX = wall.getX(), wallY = wall.getY();
                            int wHalfW = wall.getRadiusX() >> 1;
                            int wHalfH = wall.getRadiusY() >> 1;
                            int relVelX = wall.getVelX() - ball.getVelX();
                            int relVelY = wall.getVelY() - ball.getVelY();

                            // corner contact
                            if (Math.abs(dx) > wHalfW && Math.abs(dy) > wHalfH)
                            {
                                // Finds the wall corner nearest the ball from the signs of dx and
                                // dy. cix and ciy then point from that corner to the ball centre.
                                int cix = ballX - (dx > 0 ? wallX - wHalfW : wallX + wHalfW);
                                int ciy = ballY - (dy > 0 ? wallY - wHalfH : wallY + wHalfH);
                                int dist = FixedMath.hypotFixed(cix, ciy);
                                if (dist > 0 && dist < ball.getWidth())
                                {
                                    int normalX = (int)(((long)cix << 16) / dist);
                                    int normalY = (int)(((long)ciy << 16) / dist);
                                    int overlap = ball.getWidth() - dist;
                                    int dot = Painter.dotProduct(relVelX, relVelY, normalX, normalY);
                                    // Multiplying by 2 * 256 and shifting right by 8 works out to
                                    // twice the dot product. Using its absolute value below keeps
                                    // the push pointing from the corner toward the ball.
                                    int impulse = (int)((long)dot * 2L * 256L >> 8);
                                    int impX = (int)(0L + ((long)normalX * Math.abs(impulse) >> 16));
                                    int impY = (int)(0L + ((long)normalY * Math.abs(impulse) >> 16));

                                    ball.getPhysics().addSample(true);
                                    ball.getPhysics().addOffset((int)((long)normalX * overlap >> 16) + 0,
                                            (int)((long)normalY * overlap >> 16) + 0);
                                    ball.getPhysics().accumulate(impX, impY, wall.getType());
                                    ball.triggerEvent(0);
                                    wall.triggerEvent(0);
                                    EffectController.playMovementSound(ball, wall, impulse);
                                }
                                // The break makes a corner contact skip the face handling below
                                // it.
                                break;
                            }

                            int offX = 0, offY = 0, offVX = 0, offVY = 0;

                            // Face contact on a left or right side. Example: wallX 100, wHalfW 20,
                            // ball radius 5 at ballX 78 gives dx 22 and offX (100 - 25) - 78 = -3,
                            // which touches the face. If the ball closes at relVelX -4, offVX
                            // becomes -8, twice the closing speed.
                            if (Math.abs(dy) <= wHalfH)
                            {
                                if (dx > 0)
                                {
                                    offX = (wallX - (ball.getWidth() + wHalfW)) - ballX;
                                    // relVel * 256 >> 7 doubles the value. It is used only when
                                    // the ball is moving into the face, so a ball already leaving
                                    // gets a position fix but no push.
                                    if (relVelX < 0) offVX = (int)(relVelX * 256L >> 7);
                                }
                                else
                                {
                                    offX = (wallX + (ball.getWidth() + wHalfW)) - ballX;
                                    if (relVelX > 0) offVX = (int)(relVelX * 256L >> 7);
                                }
                                ball.getPhysics().addSample(true);
                                ball.getPhysics().addOffset(offX, offY);
                                ball.getPhysics().accumulate(offVX, offVY, wall.getType());
                                ball.triggerEvent(0);
                                wall.triggerEvent(0);
                                EffectController.playMovementSound(ball, wall, offVX >> 1);
                            }
                            // The top and bottom faces follow the same pattern. offX and offVX
                            // keep whatever the side block set, so a centre inside the box passes
                            // both axes to this second accumulate call.
                            if (Math.abs(dx) <= wHalfW)
                            {
                                if (dy > 0)
                                {
                                    offY = (wallY - (ball.getWidth() + wHalfH)) - ballY;
                                    if (relVelY < 0) offVY = (int)(relVelY * 256L >> 7);
                                }
                                else
                                {
                                    offY = (ball.getWidth() + wHalfH + wallY) - ballY;
                                    if (relVelY > 0) offVY = (int)(relVelY * 256L >> 7);
                                }
                                ball.getPhysics().addSample(true);
                                ball.getPhysics().addOffset(offX, offY);
                                ball.getPhysics().accumulate(offVX, offVY, wall.getType());
                                ball.triggerEvent(0);
                                wall.triggerEvent(0);
                                EffectController.playMovementSound(ball, wall, offVY >> 1);
                            }
                        }
                        else
                        {
                            int ballR = sprites[i].getWidth();
                            // The rotated wall uses a square bound of side getRange; bumpResolver
                            // does the real contact test and response.
                            int wallR = sprites[j].getRange();
                            if (Math.abs(dx) < (wallR >> 1) + ballR && Math.abs(dy) < ballR + (wallR >> 1))
                            {
                                bumpResolver.resolvePlain(sprites[i], sprites[j]);
                            }
                        }
                        break;

                    case 2:
                        if (!sprites[i].isStunned())
                        {
                            int ballR = sprites[i].getWidth();
                            // Type 2 partners use the same square bound from getRange and are
                            // resolved by resolveSlide.
                            int slideR = sprites[j].getRange();
                            if (Math.abs(dx) < (slideR >> 1) + ballR && Math.abs(dy) < ballR + (slideR >> 1))
                            {
                                bumpResolver.resolveSlide(sprites[i], sprites[j]);
                            }
                        }
                        break;

                    case 3:
                        // Only a mode 0 ball whose centre lies inside the half-size box triggers
                        // it, and only while updateCount is still zero. That makes the first such
                        // contact in the world the only one that counts.
                        if (sprites[i].isStunned() || sprites[i].getMode() != 0) break;
                        if (Math.abs(dx) >= sprites[j].getRadiusX() >> 1 ||
                                Math.abs(dy) >= sprites[j].getRadiusY() >> 1) break;
                        if (updateCount != 0) break;

                        sprites[j].triggerEvent(1);
                        AchievementChecker.checkCity(this, sprites[i]);
                        // The contacting ball goes first with chain set. The loop then runs
                        // triggerSprite without chain on every active type 0 mode 0 actor,
                        // including ball i, which is still active. Each of those is deactivated
                        // and sends particles toward j.
                        triggerSprite(i, j, true);
                        focus = sprites[j];
                        selectSprite(focus);
                        for (int k = 0; k < spriteCount; k++)
                        {
                            if (sprites[k].isActive() && sprites[k].getType() == 0 && sprites[k].getMode() == 0)
                                triggerSprite(k, j, false);
                        }
                        break;

                    case 4:
                        if (sprites[i].isStunned()) break;
                        {
                            int ballR = sprites[i].getWidth();
                            int combinedR = ballR + sprites[j].getWidth();
                            // Only an overlapping circle asks the type 4 actor to move; the ball
                            // itself gets no push here.
                            if (Math.abs(dx) >= combinedR || Math.abs(dy) >= combinedR) break;
                            int dist = FixedMath.hypotFixed(dx, dy);
                            if (dist < combinedR && dist > 0)
                            {
                                sprites[j].requestMove();
                            }
                        }
                        break;

                    case 6:
                        if (sprites[i].isStunned()) break;
                        {
                            int ballR = sprites[i].getWidth();
                            // Only mode 0 balls collect type 6 actors, and only when the centres
                            // are within three quarters of getRadiusX. Example: radiusX 40
                            // requires a distance below 30.
                            if (sprites[i].getMode() == 0)
                            {
                                if (Math.abs(dx) < (sprites[j].getRadiusX() >> 1) + ballR &&
                                        Math.abs(dy) < ballR + (sprites[j].getRadiusY() >> 1))
                                {
                                    int dist = FixedMath.hypotFixed(dx, dy);
                                    if (dist < (sprites[j].getRadiusX() * 192 >> 8))
                                    {
                                        comboCount++;
                                        SoundVoices.startVoice(sprites[j].getX(), sprites[j].getY(), 1000);
                                        sprites[i].triggerEvent(4);
                                        sprites[j].triggerEvent(1);
                                        sprites[j].triggerEvent(4);
                                        // The collected actor is deactivated here, but later balls
                                        // in the same step still test it only through
                                        // isVisibleFlag.
                                        sprites[j].setActive(false);
                                        // When the pickup's kind equals the ball's getCooldown
                                        // value and advanceCounter returns true, the ball is
                                        // triggered with chain set and no particle target.
                                        if (sprites[j].getKind() == sprites[i].getCooldown())
                                        {
                                            if (sprites[i].advanceCounter())
                                            {
                                                triggerSprite(i, -1, true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case 8:
                        if (sprites[i].isStunned()) break;
                        {
                            int ballR = sprites[i].getWidth();
                            // The field's radius comes from getAnimFrame, its strength from
                            // getAnchorX and its direction from getAngle. An inactive field
                            // applies no force but is still solid below.
                            if (sprites[j].isActive() &&
                                    Math.abs(dx) < sprites[j].getAnimFrame() + ballR &&
                                    Math.abs(dy) < sprites[j].getAnimFrame() + ballR)
                            {
                                Actor ball = sprites[i];
                                Actor repulse = sprites[j];
                                long dist = FixedMath.hypotFixed(dx, dy);
                                int range = repulse.getAnimFrame();
                                if (dist < range && dist > 0)
                                {
                                    int forceMag = repulse.getAnchorX();
                                    int forceAngle = repulse.getAngle();
                                    long forceX = ((long)dx << 16) / dist;
                                    long forceY = ((long)dy << 16) / dist;
                                    // Falloff runs linearly from 65536 at the centre to 0 at the
                                    // edge of the range. Example: half the range gives 32768, so
                                    // the force is half of getAnchorX per unit direction.
                                    long falloff = 65536 - ((dist << 16) / range);
                                    int fx = (int)((((forceX * falloff) >> 16) * forceMag));
                                    int fy = (int)((((falloff * forceY) >> 16) * forceMag));
                                    // (dx, dy) points from the ball toward the field. Kind 2
                                    // always pulls inward, and kinds other than 0 and 2 always
                                    // push outward.
                                    switch (repulse.getKind())
                                    {
                                        case 0:
                                            // Kind 0 compares the field's facing, scaled from
                                            // 0..65535 to 0..359 for the table lookup, with the
                                            // offset. The ball is pulled in from the side the
                                            // field faces and pushed out from the other side.
                                            int facingDot = Painter.dotProduct(
                                                    TrigTable.getSin(forceAngle * 360 >> 16),
                                                    TrigTable.getCos(forceAngle * 360 >> 16), dx, dy);
                                            if (facingDot > 0) ball.addVelocity(fx, fy);
                                            else ball.addVelocity(-fx, -fy);
                                            break;
                                        case 2:
                                            ball.addVelocity(fx, fy);
                                            break;
                                        default:
                                            ball.addVelocity(-fx, -fy);
                                            break;
                                    }
                                }
                            }

                            int reachR = ballR + sprites[j].getWidth();
                            if (Math.abs(dx) < reachR && Math.abs(dy) < reachR)
                            {
                                int dist = FixedMath.hypotFixed(dx, dy);
                                if (dist < reachR && dist > 0)
                                {
                                    // Beyond the force, the bodies overlap as circles. The last
                                    // two arguments depend on whether the field is active: 0 and
                                    // 16384 when active, 65536 and 0 when not.
                                    KartCollision.resolveCircleOverlap(
                                            sprites[i], sprites[j], dx, dy, dist,
                                            sprites[j].isActive() ? 0 : 65536,
                                            sprites[j].isActive() ? 16384 : 0);
                                }
                            }
                        }
                        break;

                    case 9:
                        if (sprites[i].isStunned()) break;
                        {
                            // Reach here is the aura's own width, not the ball's, and the centres
                            // must lie strictly inside it.
                            int ballR = sprites[j].getWidth();
                            if (Math.abs(dx) >= ballR || Math.abs(dy) >= ballR) break;
                            int dist = FixedMath.hypotFixed(dx, dy);
                            if (dist >= ballR || dist <= 0) break;
                            sprites[j].requestMove();
                            Actor ball = sprites[i];
                            Actor aura = sprites[j];
                            if (dist > 0)
                            {
                                int unitX = (int)(((long)dx << 16) / dist);
                                int unitY = (int)(((long)dy << 16) / dist);
                                // The force runs along the tangent (unitY, -unitX), perpendicular
                                // to the line between the centres, with a strength of turn rate
                                // times width.
                                long auraForce = ((long)aura.getTurnRate() * aura.getWidth()) >> 16;
                                long perpX = unitY * auraForce >> 16;
                                long perpY = auraForce * -unitX >> 16;
                                int ballSpeed = FixedMath.hypotFixed(ball.getVelX(), ball.getVelY());
                                int ballDirX = 0, ballDirY = 0;
                                if (ballSpeed > 0)
                                {
                                    ballDirX = (int)(((long)ball.getVelX() << 16) / ballSpeed);
                                    ballDirY = (int)(((long)ball.getVelY() << 16) / ballSpeed);
                                }
                                int dot = Painter.dotProduct(ballDirX, ballDirY, unitY, -unitX);
                                // A ball already moving along the tangent gets less force.
                                // Example: motion exactly along the tangent gives |dot| 65536 and
                                // zero force, while motion toward the centre gives the full force
                                // scaled by getAnchorY.
                                long forceScale = 65536 - Math.abs(dot);
                                int fx = (int)((perpX * 205887L * forceScale >> 32) * aura.getAnchorY() >> 16);
                                int fy = (int)((forceScale * (perpY * 205887L) >> 32) * aura.getAnchorY() >> 16);
                                ball.addVelocity(fx, fy);
                            }
                        }
                        break;

                    case 10:
                        {
                            // Reach is half of getRadiusX plus the ball's radius. Any ball inside
                            // it makes the type 10 actor request a move.
                            int ballR = (sprites[j].getRadiusX() >> 1) + sprites[i].getWidth();
                            if (Math.abs(dx) >= ballR || Math.abs(dy) >= ballR) break;
                            int dist = FixedMath.hypotFixed(dx, dy);
                            if (dist >= ballR) break;
                            sprites[j].requestMove();
                            // The first team to touch an unclaimed actor (target -1) claims it.
                            // Balls of the claiming team are pulled in, and balls of other teams
                            // are pushed out unless stunned.
                            if (sprites[j].getTargetId() == -1)
                            {
                                sprites[j].setTargetId(sprites[i].getTeam());
                                SoundGroups.play(2);
                            }
                            if (sprites[j].getTargetId() == sprites[i].getTeam())
                            {
                                // Inside a quarter of the reach, the ball is sent to the actor
                                // whose team equals this actor's getAnchorZ. Nothing happens if
                                // that actor is missing or already has a request.
                                if (dist < ballR >> 2)
                                {
                                    Actor target = findSpriteById(sprites[j].getAnchorZ());
                                    if (target != null && !target.hasRequest())
                                    {
                                        sprites[i].triggerEvent(5);
                                        sprites[j].triggerEvent(5);
                                        target.requestAttack();
                                        // The target records the ball's team with bit 16 set,
                                        // alongside the attack request.
                                        target.setTargetId(0x10000 | sprites[i].getTeam());
                                        SoundGroups.play(3);
                                        int prevState = target.getPrevState();
                                        // A non-negative prevState is used as a table angle: the
                                        // ball keeps its speed but takes that heading. Then it
                                        // moves to the target's position and is stunned.
                                        if (prevState >= 0)
                                        {
                                            int newVelX = (int)((long)TrigTable.getSin(prevState) * sprites[i].getSpeed() >> 16);
                                            int newVelY = (int)((long)TrigTable.getCos(prevState) * sprites[i].getSpeed() >> 16);
                                            sprites[i].setVelocity(newVelX, newVelY);
                                        }
                                        sprites[i].setOrigin(target.getX(), target.getY());
                                        sprites[i].triggerStun();
                                    }
                                }
                                else
                                {
                                    Actor follower = sprites[i];
                                    long exactDist = FixedMath.hypotFixed(dx, dy);
                                    if (exactDist < ballR && exactDist > 0)
                                    {
                                        long unitX = ((long)dx << 16) / exactDist;
                                        long unitY = ((long)dy << 16) / exactDist;
                                        // Pull strength falls linearly from 64 units at the centre
                                        // to zero at the reach. Example: halfway out gives 32768 *
                                        // 64 >> 16 = 32 per unit direction.
                                        long pull = 65536 - ((exactDist << 16) / ballR);
                                        int fx = (int)(((unitX * pull) >> 16) * 64);
                                        int fy = (int)(((unitY * pull) >> 16) * 64);
                                        follower.addVelocity(fx, fy);
                                    }
                                }
                            }
                            else if (!sprites[i].isStunned())
                            {
                                Actor avoider = sprites[i];
                                long exactDist = FixedMath.hypotFixed(dx, dy);
                                if (exactDist < ballR && exactDist > 0)
                                {
                                    long unitX = ((long)dx << 16) / exactDist;
                                    long unitY = ((long)dy << 16) / exactDist;
                                    long push = 65536 - ((exactDist << 16) / ballR);
                                    // Balls of other teams are pushed away at half the strength of
                                    // the pull, 32 rather than 64.
                                    int fx = (int)(((unitX * push) >> 16) * 32);
                                    int fy = (int)(((unitY * push) >> 16) * 32);
                                    avoider.addVelocity(-fx, -fy);
                                }
                            }
                        }
                        break;

                    case 11:
                        if (!sprites[j].isActive() || sprites[i].isStunned()) break;
                        {
                            // Kinds not divisible by 5 widen the box by the ball's radius. Kinds
                            // divisible by 5, including 0, need the centre inside the half-size
                            // box, and kind 0 also needs the circle test.
                            int extra = sprites[j].getKind() % 5 != 0 ? sprites[i].getWidth() : 0;
                            if (Math.abs(dx) < (sprites[j].getRadiusX() >> 1) + extra &&
                                    Math.abs(dy) < (sprites[j].getRadiusY() >> 1) + extra &&
                                    (sprites[j].getKind() != 0 ||
                                            FixedMath.hypotFixed(dx, dy) < extra + (sprites[j].getRadiusX() >> 1)))
                            {
                                // The type 11 actor is used up on contact; the ball only gets
                                // event 1.
                                sprites[j].setActive(false);
                                sprites[j].triggerEvent(6);
                                sprites[i].triggerEvent(1);
                            }
                        }
                        break;

                    case 12:
                        {
                            int epadR = sprites[j].getRadiusX() >> 1;
                            if (Math.abs(dx) >= epadR || Math.abs(dy) >= epadR) break;
                            // Requires getCharge above 49152. An uncharged actor of this type does
                            // nothing, even when the ball's centre is inside it.
                            if (sprites[j].getCharge() <= 49152) break;
                            if (FixedMath.hypotFixed(dx, dy) >= epadR) break;

                            sprites[j].triggerEvent(1);
                            sprites[i].triggerEvent(9);
                            // Deactivating the ball here ends its inner loop, because the loop
                            // condition checks sprites[i].isActive().
                            sprites[i].setActive(false);
                            SoundGroups.play(0);

                            ParticleSystem ps = ParticleSystem.get(5);
                            int px = sprites[i].getX();
                            int py = sprites[i].getY();
                            int vx = sprites[i].getVelX();
                            int vy = sprites[i].getVelY();
                            for (int k = 0; k < 64; k++)
                            {
                                // For a byte of 0..255, each particle starts within about ±0.375
                                // of getRadiusX of the ball's centre. It inherits between 64/256
                                // and 127/256 of the ball's velocity, plus a random spread.
                                int rx = (RandomLcg.nextByte() - 128) * (sprites[i].getRadiusX() * 192 >> 8) >> 8;
                                int ry = (RandomLcg.nextByte() - 128) * (sprites[i].getRadiusX() * 192 >> 8) >> 8;
                                int pvx = (int)((long)vx * ((RandomLcg.nextByte() >> 2) + 64) >> 8);
                                int pvy = (int)((long)vy * ((RandomLcg.nextByte() >> 2) + 64) >> 8);
                                ps.addParticle(rx + px, ry + py,
                                        pvx + (RandomLcg.nextShort() - 32768 << 9),
                                        pvy + (RandomLcg.nextShort() - 32768 << 9),
                                        RandomLcg.nextShort(),
                                        RandomLcg.nextShort() - 32768 >> 7,
                                        0, 0, 65536,
                                        -((RandomLcg.nextByte() + 128) >> 1),
                                        -1, 0);
                            }
                            // Only mode 0 balls add to kills.
                            if (sprites[i].getMode() == 0) kills++;
                        }
                        break;

                    case 14:
                        {
                            int padR = sprites[j].getRadiusX() >> 1;
                            if (Math.abs(dx) >= padR || Math.abs(dy) >= padR) break;
                            if (FixedMath.hypotFixed(dx, dy) >= padR) break;
                            sprites[j].requestMove();
                            switch (sprites[j].getKind())
                            {
                                case 0:
                                    // Kinds 0 and 1 send that command index with the actor's
                                    // energy to the ball. Any other kind only requests a move.
                                    sprites[i].setCommand(0, sprites[j].getEnergy());
                                    break;
                                case 1:
                                    sprites[i].setCommand(1, sprites[j].getEnergy());
                                    break;
                            }
                        }
                        break;

                    case 15:
                        {
                            int ballR = sprites[i].getWidth();
                            int pw = sprites[j].getRadiusX();
                            int ph = sprites[j].getRadiusY();
                            // Uses the larger of the two sizes for both axes, so a rotated prism
                            // is bounded by a square.
                            if (pw > ph) ph = pw;
                            else pw = ph;
                            if (Math.abs(dx) >= (ph >> 1) + ballR || Math.abs(dy) >= ballR + (pw >> 1)) break;

                            boolean collided = false;
                            Actor ball = sprites[i];
                            Actor prism = sprites[j];
                            long closestMag = 0;
                            Polygon poly = Polygon.get(prism.getKind());
                            // A kind with no registered polygon is skipped.
                            if (poly == null) break;

                            int colR = ball.getWidth();
                            // Velocity corrections are scaled by 1 + level / 65536. Example: level
                            // 32768 gives 1.5 times the normal component of relative velocity.
                            int scaleF = 65536 + prism.getLevel();
                            int autoAngle = prism.getAngle();
                            // work in the prism's rotated frame
                            ball.getPhysics().setRotation(autoAngle);
                            // Position and both velocities are turned into the prism's frame, so
                            // the polygon tests work in its unrotated coordinates.
                            int localX = ball.getX() - prism.getX();
                            int localY = ball.getY() - prism.getY();
                            int lx = ball.getPhysics().rotatedX(localX, localY);
                            int ly = ball.getPhysics().rotatedY(localX, localY);
                            int vx1 = ball.getPhysics().rotatedX(ball.getVelX(), ball.getVelY());
                            int vy1 = ball.getPhysics().rotatedY(ball.getVelX(), ball.getVelY());
                            int vx2 = ball.getPhysics().rotatedX(prism.getVelX(), prism.getVelY());
                            int vy2 = ball.getPhysics().rotatedY(prism.getVelX(), prism.getVelY());
                            int relVelX = vx1 - vx2;
                            int relVelY = vy1 - vy2;
                            boolean wasInside = false;
                            // one extra pass re-checks the first edge unless it already hit
                            for (int side = 0; side < poly.getVertexCount() + 1; side++)
                            {
                                // The last pass reuses edge 0, unless edge 0 already produced a
                                // contact in the face branch.
                                int edge = side;
                                if (edge >= poly.getVertexCount())
                                {
                                    if (wasInside) break;
                                    edge = 0;
                                }
                                // Only edges the ball lies outside of are tested.
                                if (!poly.isLeftOf(edge, lx, ly)) continue;

                                // A result outside 0..65536 means the closest point is past an end
                                // of the edge. That case uses the end-point distance and radius
                                // test, then moves on to the next edge.
                                int edgeResult = poly.lerpEdge(edge, lx, ly);
                                if (edgeResult < 0 || edgeResult > 65536)
                                {
                                    if (poly.isNear(edge, lx, ly, colR))
                                    {
                                        int dist2 = poly.distanceTo(edge, lx, ly);
                                        if (dist2 < colR && dist2 > 0)
                                        {
                                            collided = true;
                                            int push = colR - dist2;
                                            int rx2 = poly.xDistance(edge, lx);
                                            int ry2 = poly.yDistance(edge, ly);
                                            // The contact normal points from the edge's end point
                                            // to the ball, and the push equals the penetration
                                            // depth.
                                            int nx2 = (int)(((long)rx2 << 16) / dist2);
                                            int ny2 = (int)(((long)ry2 << 16) / dist2);
                                            ball.getPhysics().addSample(true);
                                            ball.getPhysics().addRotatedOffset((int)((long)nx2 * push >> 16),
                                                    (int)((long)ny2 * push >> 16));
                                            // closestMag keeps the last contact's normal speed;
                                            // that value becomes the sound strength after the
                                            // loop.
                                            closestMag = Painter.dotProductWide(nx2, ny2, relVelX, relVelY);
                                            ball.getPhysics().accumulateRotated(
                                                    -(int)((nx2 * closestMag >> 16) * scaleF >> 16),
                                                    -(int)((ny2 * closestMag >> 16) * scaleF >> 16),
                                                    prism.getType());
                                        }
                                    }
                                    continue;
                                }
                                // These Painter static values are read right after lerpEdge as the
                                // ball's distance from the edge. Only a distance strictly between
                                // 0 and the radius counts as a face contact.
                                if (Painter.nearestAngle >= colR || Painter.nearestAngle <= 0) continue;

                                collided = true;
                                if (edge == 0) wasInside = true;
                                ball.getPhysics().addSample(true);
                                int corr2 = colR - Painter.nearestAngle;
                                // The position correction scales the offset to the edge by the
                                // missing depth divided by the distance, so the ball ends exactly
                                // one radius from the edge.
                                int corrX = (int)((long)Painter.deltaX * corr2 / Painter.nearestAngle);
                                int corrY = (int)((long)Painter.deltaY * corr2 / Painter.nearestAngle);
                                ball.getPhysics().addRotatedOffset(corrX, corrY);
                                int posX = (int)(((long)Painter.deltaX << 16) / Painter.nearestAngle);
                                int posY = (int)(((long)Painter.deltaY << 16) / Painter.nearestAngle);
                                closestMag = Painter.dotProductWide(posX, posY, relVelX, relVelY);
                                ball.getPhysics().accumulateRotated(
                                        -(int)((posX * closestMag >> 16) * scaleF >> 16),
                                        -(int)((posY * closestMag >> 16) * scaleF >> 16),
                                        prism.getType());
                            }
                            // Events and sound fire once per pair however many edges touched.
                            if (collided)
                            {
                                ball.triggerEvent(0);
                                prism.triggerEvent(0);
                                EffectController.playMovementSound(ball, prism, (int)closestMag);
                            }
                        }
                        break;
                }
            }

            // A resting mode 0 actor that received contacts this step takes over the selection
            // from a different selected actor. Nothing happens if no actor is selected.
            if (sprites[i].getPhysics().hasSamples() &&
                    sprites[i].getMode() == 0 && selected != null && selected != sprites[i] &&
                    sprites[i].getSpeed() == 0)
            {
                selectSprite(sprites[i]);
            }
        }

        // Every queued correction is applied only after all pairs are processed.
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].isActive()) sprites[i].applyPhysics();

        // A locked selection stops the camera from following any actor.
        if (selectionLocked)
            camera.stepToward(FIXED_STEP, null);
        else
            camera.stepToward(FIXED_STEP, selected);

        EffectController.scrollEffects(FIXED_STEP);
        ParticleSystem.update(FIXED_STEP, this);

        // The preview vector runs from the actor to the finger, the reverse of the kick direction
        // in onRelease.
        if (pullIndex >= 0)
        {
            int actorX = sprites[pullIndex].getX();
            int actorY = sprites[pullIndex].getY();
            int dx = pressX - actorX;
            int dy = pressY - actorY;
            pullDistance = FixedMath.hypotFixed(dx, dy);
            // Adding 32768 turns the angle half a turn, the mask wraps it to 16 bits, and the
            // scaling converts it to degrees. Example: a computed angle of 0 becomes 180.
            pullAngle = (Painter.computeAngle(dx, dy) + 32768 & 0xFFFF) * 360 >> 16;
            if (pullDistance > 13631488) pullDistance = 13631488;

            if (pullDistance >= 2097152)
            {
                // Once the pull has stayed long for over 150 ms, the ready sound plays once and
                // the fades move. rampX fades in below the maximum length, rampY fades in at the
                // cap, and rampZ fades out.
                if (GameTimer.now() - lastTouchTime > 150L)
                {
                    if (!flinging)
                    {
                        flinging = true;
                        SoundGroups.play(20);
                    }
                    if (rampZ > 0) { rampZ -= 2048; if (rampZ < 0) rampZ = 0; }
                    if (pullDistance < 13631488)
                    {
                        if (rampY > 0) { rampY -= 2048; if (rampY < 0) rampY = 0; }
                        if (rampX < 65536) { rampX += 2048; if (rampX > 65536) rampX = 65536; }
                    }
                    else
                    {
                        if (rampX > 0) { rampX -= 2048; if (rampX < 0) rampX = 0; }
                        if (rampY < 65536) { rampY += 2048; if (rampY > 65536) rampY = 65536; }
                    }
                }
            }
            else
            {
                // Refreshing the time stamp while the pull is short makes both timed checks count
                // from the moment the pull last became long enough.
                lastTouchTime = GameTimer.now();
                if (flinging)
                {
                    flinging = false;
                    SoundGroups.play(54);
                }
                // A short pull fades both aiming sprites out and rampZ in; dropping back from
                // ready plays a sound once.
                if (rampX > 0) { rampX -= 2048; if (rampX < 0) rampX = 0; }
                if (rampY > 0) { rampY -= 2048; if (rampY < 0) rampY = 0; }
                if (rampZ < 65536) { rampZ += 2048; if (rampZ > 65536) rampZ = 65536; }
            }
        }
    }

    /**
     * Draws back to front in this order: tiles, particle layer 1, background layers 0 and 1,
     * particle layer 2, sprites, background layers 2 and 3, cells, border, particle layer 3,
     * voices and the aiming sprites.
     */
    public final void render()
    {
        int originX = camera.toScreenX(0);
        int originY = camera.toScreenY(0);
        TileBoard.drawTiles(originX, originY);
        ParticleSystem.render(camera, 1);
        for (int layer = 0; layer < 2; layer++)
        {
            for (int i = 0; i < backgroundCount; i++)
                backgrounds[i].drawSprites(camera, layer);
        }
        ParticleSystem.render(camera, 2);
        // Sprites are drawn from the highest index down, so lower indices end up on top. All
        // sprites draw layer 2 first, then layer 0, then layer 1.
        for (int i = spriteCount - 1; i >= 0; i--) sprites[i].drawSprites(camera, 2);
        for (int i = spriteCount - 1; i >= 0; i--) sprites[i].drawSprites(camera, 0);
        for (int i = spriteCount - 1; i >= 0; i--) sprites[i].drawSprites(camera, 1);
        for (int layer = 0; layer < 2; layer++)
        {
            for (int i = 0; i < backgroundCount; i++)
                backgrounds[i].drawSprites(camera, layer + 2);
        }
        originX = camera.toScreenX(0);
        originY = camera.toScreenY(0);
        TileBoard.drawCells(originX, originY);
        TileBoard.drawBorder(originX, originY);
        ParticleSystem.render(camera, 3);
        SoundVoices.renderVoices(camera);

        // The aiming sprites are drawn only while the pull is at least the launch length, matching
        // the threshold in onRelease.
        if (pullIndex >= 0 && pullDistance >= 2097152)
        {
            int px = sprites[pullIndex].getX();
            int py = sprites[pullIndex].getY();
            // Opacity comes from rampX scaled to 0..255; 65536 gives 255 and 32768 gives 127.
            // Scale grows with the pull, from 18432 at the threshold to 29696 at the maximum.
            SpriteManager.drawSprite(356,
                    camera.toScreenX(px), camera.toScreenY(py),
                    pullAngle,
                    rampX * 255 >> 16,
                    (pullDistance >> 10) + 16384);
            // The second sprite uses the same position, angle and scale, but its opacity comes
            // from rampY, so it shows at the maximum pull.
            SpriteManager.drawSprite(358,
                    camera.toScreenX(px), camera.toScreenY(py),
                    pullAngle,
                    rampY * 255 >> 16,
                    (pullDistance >> 10) + 16384);
        }
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getStaticCount()
    {
        return staticCount;
    }

    public final int getUpdateCount()
    {
        return updateCount;
    }

    public final int getHits()
    {
        return hits;
    }

    public final int getMaxCount()
    {
        return maxCount;
    }

    /**
     * True when the last step found no moving mode 0 actor; before the first step it is true
     * because unsettledWeight starts at zero.
     */
    public final boolean isSettled()
    {
        return unsettledWeight == 0;
    }

    public final int getComboCount()
    {
        return comboCount;
    }

    public final boolean isMuted()
    {
        return muted;
    }

    public final int getSpriteCount()
    {
        return spriteCount;
    }

    /**
     * Value from the most recent step, not recomputed on call.
     */
    public final int getTotalPoints()
    {
        return totalPoints;
    }

    public final Actor getFocus()
    {
        return focus;
    }

    public final Camera getCamera()
    {
        return camera;
    }

    /**
     * Triggers every live type 0 mode 0 actor with chain set and no particles; each one adds to
     * updateCount.
     */
    public final void triggerAll()
    {
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].isActive() && sprites[i].getType() == 0 && sprites[i].getMode() == 0)
                triggerSprite(i, -1, true);
    }

    /**
     * Sums getTicks over all sprites, whether active or not.
     */
    public final int totalWeight()
    {
        int sum = 0;
        for (int i = 0; i < spriteCount; i++) sum += sprites[i].getTicks();
        return sum;
    }

    public final void onKey(int key)
    {
        // Keys 0 to 3 lock the selection. If the lock was off, the camera first centres on the
        // selected actor so the view does not jump.
        if (key == 1 || key == 0 || key == 2 || key == 3)
        {
            if (!selectionLocked && selected != null)
                camera.focusOn(selected.getX(), selected.getY(), false);
            selectionLocked = true;
        }

        // Key 6 steps forward cyclically to the next live type 0 mode 0 actor that is moving or
        // has a positive phase. If the selection is not in the array, the search starts from index
        // 0.
        if (key == 6)
        {
            Actor candidate = selected;
            int searchIndex = -1;
            for (int i = 0; i < spriteCount; i++)
            {
                if (sprites[i] == candidate) { searchIndex = i; break; }
            }
            // The loop visits at most spriteCount slots, ending back on the current selection. If
            // no other actor qualifies, candidate stays the same, selectSprite returns false, and
            // nothing changes.
            for (int step = 0; step < spriteCount; step++)
            {
                searchIndex++;
                if (searchIndex >= spriteCount) searchIndex = 0;
                if (sprites[searchIndex].getType() != 0) continue;
                if (sprites[searchIndex].getMode() != 0) continue;
                if (!sprites[searchIndex].isActive()) continue;
                if (sprites[searchIndex].isDying()) continue;
                if (sprites[searchIndex].getPhase() > 0 || sprites[searchIndex].getSpeed() != 0)
                {
                    candidate = sprites[searchIndex];
                    break;
                }
            }
            // A real change unlocks the camera, cancels any pull, moves the press point to the new
            // actor and plays a sound.
            if (selectSprite(candidate))
            {
                selectionLocked = false;
                pullIndex = -1;
                pressX = selected.getX();
                pressY = selected.getY();
                SoundGroups.play(23);
            }
        }

        // Key 7 mirrors key 6 backwards. Starting from -1, the first step wraps to the last index.
        if (key == 7)
        {
            Actor candidate = selected;
            int searchIndex = -1;
            for (int i = 0; i < spriteCount; i++)
            {
                if (sprites[i] == candidate) { searchIndex = i; break; }
            }
            for (int step = 0; step < spriteCount; step++)
            {
                searchIndex--;
                if (searchIndex < 0) searchIndex = spriteCount - 1;
                if (sprites[searchIndex].getType() != 0) continue;
                if (sprites[searchIndex].getMode() != 0) continue;
                if (!sprites[searchIndex].isActive()) continue;
                if (sprites[searchIndex].isDying()) continue;
                if (sprites[searchIndex].getPhase() > 0 || sprites[searchIndex].getSpeed() != 0)
                {
                    candidate = sprites[searchIndex];
                    break;
                }
            }
            if (selectSprite(candidate))
            {
                selectionLocked = false;
                pullIndex = -1;
                pressX = selected.getX();
                pressY = selected.getY();
                SoundGroups.play(23);
            }
        }

        // Key 4 stops the selected actor, but only if it is a live, moving type 0 mode 0 actor.
        if (key == 4)
        {
            if (selected != null &&
                    selected.getType() == 0 &&
                    selected.getMode() == 0 &&
                    selected.getSpeed() != 0 &&
                    selected.isActive())
            {
                selectionLocked = false;
                resetSprite(selected);
                SoundGroups.play(54);
            }
        }
    }

    /**
     * Marks one actor as done: chain sends event 3 and keeps it active, while no chain deactivates
     * it. A trigger index of 0 or more also sends particles toward that actor.
     */
    private void triggerSprite(int index, int trigger, boolean chain)
    {
        if (chain)
        {
            sprites[index].triggerEvent(3);
        }
        else
        {
            sprites[index].setActive(false);
        }
        updateCount++;
        // Equality fires frame event 7 once, when the count of triggered actors reaches the number
        // of static actors counted at insertion.
        if (updateCount == staticCount)
        {
            EffectController.handleFrameEvent(7);
        }

        if (trigger >= 0)
        {
            ParticleSystem ps2 = ParticleSystem.get(6);
            ps2.addParticle(
                    sprites[index].getX(), sprites[index].getY(),
                    sprites[index].getVelX(), sprites[index].getVelY(),
                    0, 0, 0, 0, 0, 0, 1000, 0);

            ParticleSystem ps = ParticleSystem.get(16);
            int px = sprites[index].getX();
            int py = sprites[index].getY();
            int vx = sprites[index].getVelX();
            int vy = sprites[index].getVelY();
            // Same particle pattern as the type 12 burst, but with 32 particles and half the decay
            // term. A negative index from addParticle is not passed to setTarget.
            for (int k = 0; k < 32; k++)
            {
                int rx = (RandomLcg.nextByte() - 128) * (sprites[index].getRadiusX() * 192 >> 8) >> 8;
                int ry = (RandomLcg.nextByte() - 128) * (sprites[index].getRadiusX() * 192 >> 8) >> 8;
                int pvx = (int)((long)vx * ((RandomLcg.nextByte() >> 2) + 64) >> 8);
                int pvy = (int)((long)vy * ((RandomLcg.nextByte() >> 2) + 64) >> 8);
                int idx = ps.addParticle(rx + px, ry + py,
                        pvx + (RandomLcg.nextShort() - 32768 << 9),
                        pvy + (RandomLcg.nextShort() - 32768 << 9),
                        RandomLcg.nextShort(),
                        RandomLcg.nextShort() - 32768 >> 7,
                        0, 0, 65536,
                        -((RandomLcg.nextByte() + 128) >> 2),
                        -1, 0);
                if (idx >= 0) ps.setTarget(idx, trigger);
            }
        }
    }

    /**
     * Always unlocks the camera, even when it refuses. It refuses while key 4 is held and returns
     * true only when the selection actually changes.
     */
    private boolean selectSprite(Actor actor)
    {
        selectionLocked = false;
        if (KeyState.isPressed(4)) return false;
        if (selected != actor)
        {
            selected = actor;
            return true;
        }
        return false;
    }

    /**
     * Stops the actor dead and emits one particle from pool 12 at its position.
     */
    private static void resetSprite(Actor sprite)
    {
        sprite.setVelocity(0, 0);
        ParticleSystem.get(12).addParticle(
                sprite.getX(), sprite.getY(),
                0, 0, 0, 0, 65536, 0, 0, 0,
                -1, 0);
    }
}
