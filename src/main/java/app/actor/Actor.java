/*
 * Models one game object whose kind number, from 0 to 16, selects its behaviour, drawing and
 * particle effects. Each frame the owner calls update to fold the MotionAccumulator's averaged
 * samples into position, velocity and turn rate. It then calls tick to run timers, the
 * kind-specific state machines, hit latching, triggers, movement and emitter placement. draw is
 * called once per render pass and interpolates between the previous and current position using
 * GameDirector.frameFraction. Headings and animation cycles are 16-bit fixed-point values where
 * 65536 is one full turn or cycle. playAnimation pairs a SoundManager request with an event number
 * sent to every registered EventTrigger.
 */
package app.actor;

import app.social.LeaderboardFetchTask;
import app.game.progress.AchievementChecker;
import app.leaderboard.Emitter;
import app.leaderboard.PageLayout;
import app.leaderboard.ParticleEmitter;
import app.loop.FrameClock;
import app.render.sprite.SpriteManager;
import app.scene.GameDirector;
import app.tables2.LcgRandom;
import app.tables2.TrigTable;

public final class Actor {

    /**
     * Zero selects the full kind 0 path in draw and the score popups in update; any other value
     * draws kind 0 as a plain frame from frames0.
     */
    private int mode;
    private int id;
    /**
     * Selects the frame pair in the per-kind tables: it is shifted left one bit, or two bits for
     * kinds with facing frames, to form the table index.
     */
    private int variant;
    private boolean drawEnabled;
    /**
     * Written only by resetHeading, which also sets the live heading; later turns change heading
     * but leave this value alone.
     */
    private int defaultHeading;

    private int spawnX;
    private int spawnY;
    /**
     * Records whether a kind other than 0 was last seen moving or turning, so the start animation
     * 7 and the stop animation 8 each fire once per transition instead of every frame.
     */
    private boolean sprinting;
    /**
     * Countdown for kind 13, reduced by delta while enabled; setEnabled(true) reloads it from
     * timerStart.
     */
    private int timer;

    private int timerStart;
    private int timerReload;
    /**
     * When true the kind 13 timer fires once and disables the actor; when false it is topped up by
     * timerReload and keeps firing.
     */
    private boolean timerLoops;

    private int bonusA;
    private int bonusB;
    /**
     * Capacity of triggers, set once by allocateTriggers; hookIndex counts the filled slots and
     * bounds every loop over triggers.
     */
    private int hookCount;
    private int hookIndex;
    private EventTrigger[] triggers;
    /**
     * Table sampled with animTime when kind 0 draws in states 0, 1, 4 and 5; replaced only through
     * setTable, which also rewinds animTime.
     */
    private LookupTable currentTable;
    /**
     * Position captured at the start of movement in tick; draw blends from here to x, y, so any
     * code that teleports must also set these.
     */
    private int prevX;
    private int prevY;
    private int x;
    private int y;
    private int velX;
    private int velY;
    private int speed;
    private int heading;
    private int turnRate;
    private int scale;

    /**
     * Reduced by the same drain as the active command level; when it reaches zero or below while
     * speed is positive, a spark particle spawns and it reloads to 917504.
     */
    private int sparkTimer;
    /**
     * Goal for advanceStep; draw shows stepTotal minus stepCount markers around variant 0 of kind
     * 0.
     */
    private int stepTotal;
    /**
     * For kinds 5 and 16, picks which pair of draw phases the actor takes part in: row 1 draws on
     * phases 2 and 3.
     */
    private int rowIndex;
    /**
     * Passed to Emitter.setBounds when the actor is enabled; initEmitters sets it to -1 for kind
     * 8.
     */
    private int emitterGroup;

    /**
     * Optional particle emitters that tick moves with the actor; the right one is aimed at heading
     * plus 49152, three quarters of a turn.
     */
    private Emitter emitterRight;
    private Emitter emitterLeft;
    /**
     * For kind 8 it is shifted right by 7 and used as the drawn sprite scale, and setEmitterLayer
     * copies it to the emitters.
     */
    private int spreadParam;
    private int paramA;
    private int paramB;
    private int paramC;
    /**
     * Starts at -1; tick resets lastTarget to -1 on any enabled frame that ends without a hit.
     */
    private int target;
    private int lastTarget;

    /**
     * hitNow gathers hits during a frame; tick moves it into hitPrev and clears it, so isHit stays
     * true for the frame after a hit as well.
     */
    private boolean hitNow;
    private boolean hitPrev;
    private int stepCount;
    /**
     * -1 means none; any other value allows the step marker ring to be drawn.
     */
    private int pendingAnim;

    /**
     * The constructor sets -1. Any non-zero value sends kind 0 to state 1 after the spring settles
     * and to state 0 when a cutscene ends; zero sends it to state 4 in both cases. Only values
     * above zero swap the base sprite.
     */
    private int holdState;
    /**
     * Last command given to setCommand, or -1 when none is active; while it is set, tick keeps
     * asking SoundManager for the actor's sound even during a stun.
     */
    private int pendingCommand;
    /**
     * Command levels set from setCommand's value shifted into 16.16. setCommand keeps at most one
     * of them non-zero, and tick drains the active one in proportion to speed.
     */
    private int leftLevel;
    private int rightLevel;
    /**
     * Kind 0 state: 0 waits and then plays a random table, 1 advances phase to 262144 and returns
     * to 0, 2 winds animTime by speed, 3 springs animTime back to zero, 4 loops the current table,
     * 5 loops at a fixed rate and sheds particles.
     */
    private int state;
    /**
     * Shared counter whose meaning depends on kind and state: a pause countdown in state 0,
     * progress in state 1, spring velocity in state 3, and a wrapping 0 to 65535 cycle for kinds 3
     * and 6.
     */
    private int phase;

    /**
     * Fade level from 0 to 65536: the glow overlay alpha for kind 0 and the sprite step for kinds
     * 10 and 12.
     */
    private int intensity;
    /**
     * Running sum of peak speeds, added by update at most once every 100 ms while mode is 0.
     */
    private int collected;

    private long lastEmitTime;
    /**
     * Null for kinds 5, 13 and 16; update reads it without a check, so update must not be called
     * for those kinds.
     */
    private MotionAccumulator motion;
    private int kind;
    private int layer;
    /**
     * Set by setBaseRadius together with radius and a square size; setSize changes radius but
     * leaves this value alone.
     */
    private int baseRadius;
    private int sizeX;
    private int sizeY;

    private int radius;
    private int animTime;
    private boolean enabled;
    /**
     * Set to 1000 by stun and reduced by tick's delta. While it is positive the actor is not
     * drawn, getSpeed reports 0 and tick skips everything except the command sound.
     */
    private int stunTimer;

    public final int getVelX() {
        return this.velX;
    }

    public final int getVelY() {
        return this.velY;
    }

    public final int getHeading() {
        return this.heading;
    }

    public final int getTurnRate() {
        return this.turnRate;
    }

    /**
     * The stored speed is kept during a stun, so the actor resumes at the same speed once
     * stunTimer reaches zero.
     */
    public final int getSpeed() {
        return this.isStunned() ? 0 : this.speed;
    }

    public final int getSpread() {
        return this.spreadParam;
    }

    public final int getParamA() {
        return this.paramA;
    }

    public final int getParamB() {
        return this.paramB;
    }

    public final int getParamC() {
        return this.paramC;
    }

    public final int getTarget() {
        return this.target;
    }

    public final int getLastTarget() {
        return this.lastTarget;
    }

    public final int getBonusA() {
        return this.bonusA;
    }

    public final int getBonusB() {
        return this.bonusB;
    }

    /**
     * State 5 is entered only through setCutsceneMode(true) and is left either through
     * setCutsceneMode(false) or when speed forces state 2.
     */
    public final boolean isCutscene() {
        return this.state == 5;
    }

    public final int getPendingAnim() {
        return this.pendingAnim;
    }

    /**
     * Counts one step and reports whether stepTotal has been reached: with stepTotal 3 the third
     * call returns true, and every call after that does too because the counter keeps growing.
     */
    public final boolean advanceStep() {
        this.stepCount++;
        return this.stepCount >= this.stepTotal;
    }

    public final int getHoldState() {
        return this.holdState;
    }

    public final void holdOn() {
        this.holdState = 1;
    }

    public final void markHit() {
        this.hitNow = true;
    }

    /**
     * Sets both flags so isHit is true at once. On the next tick hitNow equals hitPrev, so kinds 4
     * and 9 skip the hit-start animation 1 for this hit.
     */
    public final void markHitLatched() {
        this.hitNow = true;
        this.hitPrev = true;
    }

    /**
     * Covers both the hits marked since the last tick and the hits latched by the last tick.
     */
    public final boolean isHit() {
        return this.hitNow | this.hitPrev;
    }

    public final void setId(int id) {
        this.id = id;
    }

    /**
     * Command 0 raises leftLevel and command 1 raises rightLevel. Switching sides first ends the
     * other side with its stop animation, 15 or 13. The start animation, 12 or 14, plays only when
     * the chosen side was idle. Any other cmd only records pendingCommand.
     */
    public final void setCommand(int cmd, int value) {
        switch (cmd) {
            case 0:
                if (this.rightLevel > 0) {
                    this.rightLevel = 0;
                    this.playAnimation(15);
                }

                if (this.leftLevel == 0) {
                    this.playAnimation(12);
                }

                // The value is shifted into 16.16: a value of 2 becomes 131072, which tick then
                // drains by speed times delta shifted right by 12.
                this.leftLevel = value << 16;
                break;
            case 1:
                if (this.leftLevel > 0) {
                    this.leftLevel = 0;
                    this.playAnimation(13);
                }

                if (this.rightLevel == 0) {
                    this.playAnimation(14);
                }

                // Command 1 falls into the empty default, so it ends the switch in the same way as
                // the break above.
                this.rightLevel = value << 16;
            default:
        }

        // Recorded even for unknown commands, which makes tick and setEnabled treat the actor as
        // having an active command.
        this.pendingCommand = cmd;
    }

    public final void setLeftEmitter(Emitter emitterLeft) {
        this.emitterLeft = emitterLeft;
    }

    /**
     * Skipped while stunned, for kinds 4 and 7, and for disabled actors unless their kind has
     * facing frames. Phase 0 draws an offset copy from the odd table entries, phase 1 draws the
     * main sprite from the even entries, and phase 2 draws the kind 8 overlay.
     */
    public final void draw(ViewScroller view, int phase) {
        if (this.stunTimer <= 0 && (this.enabled || hasFacing[this.kind]) && kind != 4 && kind != 7) {
            int dx = x - prevX;
            int dy = y - prevY;
            // Interpolate between the previous and the current position
            int smoothX = prevX + (dx * GameDirector.frameFraction >> 8);
            // Same blend for y. frameFraction is out of 256, so prevX 100, x 200 and frameFraction
            // 128 give smoothX 100 + (100 * 128 >> 8) = 150.
            int smoothY = prevY + (dy * GameDirector.frameFraction >> 8);
            int screenX = view.toScreenX(smoothX);
            int screenY = view.toScreenY(smoothY);
            int actorVariant = this.variant;
            if (kind == 5 || kind == 16) {
                // These kinds only draw on the pair of passes matching their row
                if (phase >> 1 != this.rowIndex) {
                    return;
                }

                // Rebases phase onto 0 and 1, so row 2 treats passes 4 and 5 as passes 0 and 1.
                phase -= rowIndex << 1;
            }

            int frameIndex;
            switch (phase) {
                case 0:
                    if (this.drawEnabled && kind != 4) {
                        // Tables hold pairs of sprites. Variant 2 gives index 4; with facing
                        // frames it doubles to 8 and adds 2 when disabled, so each variant has an
                        // enabled pair followed by a disabled pair.
                        frameIndex = actorVariant << 1;
                        if (hasFacing[kind]) {
                            frameIndex <<= 1;
                            if (!this.enabled) {
                                frameIndex += 2;
                            }
                        }

                        // The offset copy is drawn four screen units right and down, using the odd
                        // entry of the pair.
                        screenX += 4;
                        screenY += 4;
                        frameIndex += 1;
                        switch (kind) {
                            case 0:
                                // A -1 odd entry means the frame has no offset copy, as for every
                                // frame of kinds 9 and 11.
                                if (frames0[frameIndex] != -1) {
                                    SpriteManager.drawSprite(frames0[frameIndex], screenX, screenY);
                                }
                                break;
                            case 1:
                                if (frames1[frameIndex] != -1) {
                                    // heading covers one turn in 0 to 65535, so heading * 360 >>
                                    // 16 gives degrees: 16384 becomes 90.
                                    SpriteManager.drawSprite(frames1[frameIndex], screenX, screenY, this.heading * 360 >> 16);
                                }
                                break;
                            case 2:
                                if (frames2[frameIndex] != -1) {
                                    SpriteManager.drawSprite(frames2[frameIndex], screenX, screenY, this.heading * 360 >> 16);
                                }
                                break;
                            case 3:
                                // Kind 3 uses one fixed sprite for its offset copy whatever its
                                // variant or phase.
                                SpriteManager.drawSprite(60, screenX, screenY);
                                break;
                            case 6:
                                if (frames6[frameIndex] != -1) {
                                    SpriteManager.drawSprite(frames6[frameIndex], screenX, screenY);
                                }
                                break;
                            case 8:
                                if (frames8[frameIndex] != -1) {
                                    SpriteManager.drawSprite(frames8[frameIndex], screenX, screenY);
                                }
                                break;
                            case 9:
                                if (frames9[frameIndex] != -1) {
                                    SpriteManager.drawSprite(frames9[frameIndex], screenX, screenY, this.heading * 360 >> 16);
                                }
                                break;
                            case 11:
                                if (frames11[frameIndex] != -1) {
                                    SpriteManager.drawSprite(frames11[frameIndex], screenX, screenY);
                                }
                                break;
                            case 15:
                                if (frames15[frameIndex] != -1) {
                                    SpriteManager.drawSprite(frames15[frameIndex], screenX, screenY, this.heading * 360 >> 16);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 1:
                    if (kind == 4) {
                        return;
                    }

                    frameIndex = actorVariant << 1;
                    if (hasFacing[kind]) {
                        frameIndex <<= 1;
                        if (!this.enabled) {
                            frameIndex += 2;
                        }
                    }

                    switch (kind) {
                        case 0:
                            // Mode 0 gives the full kind 0 rendering; other modes draw only the
                            // plain frame from frames0.
                            if (this.mode == 0) {
                                if (actorVariant == 0) {
                                    switch (this.state) {
                                        case 0:
                                        case 1:
                                        case 4:
                                        case 5:
                                            // States 0, 1, 4 and 5 sample currentTable at
                                            // animTime. States 2 and 3 step through sixteen
                                            // sprites from 172, so animTime 32768 gives 172 + 8 =
                                            // 180.
                                            if (this.currentTable != null) {
                                                SpriteManager.drawSprite(this.currentTable.lookup(this.animTime), screenX, screenY, this.heading * 360 >> 16);
                                            }
                                            break;
                                        case 2:
                                        case 3:
                                            SpriteManager.drawSprite(172 + (this.animTime * 16 >> 16), screenX, screenY, this.heading * 360 >> 16);
                                            break;
                                        default:
                                            break;
                                    }

                                    // The overlay alpha follows intensity: 65536 maps to 255 and
                                    // 32768 maps to 127.
                                    if (this.intensity > 0) {
                                        SpriteManager.drawSprite(17, screenX, screenY, 0, this.intensity * 255 >> 16);
                                    }
                                }

                                // Variant 0 picks its base sprite by holdState; other variants use
                                // a sprite offset by the variant number.
                                if (actorVariant == 0) {
                                    if (this.holdState > 0) {
                                        SpriteManager.drawSprite(14, screenX, screenY);
                                    } else {
                                        SpriteManager.drawSprite(13, screenX, screenY);
                                    }
                                } else {
                                    SpriteManager.drawSprite(actorVariant + 14, screenX, screenY);
                                }

                                // Ring of markers for the remaining steps
                                if (actorVariant == 0 && this.pendingAnim != -1 && this.stepTotal > 0) {
                                    // The ring radius is 104/256 of the base sprite width. Markers
                                    // sit 25 degrees apart on an arc centred on 90 degrees, so
                                    // stepTotal 5 starts at 90 - (4 * 25 >> 1) = 40.
                                    int ringRadius = SpriteManager.getSpriteWidth(14) * 104 >> 8;
                                    int angle = 90 - ((this.stepTotal - 1) * 25 >> 1);
                                    if (angle < 0) {
                                        angle += 360;
                                    }

                                    // Only the remaining steps are drawn, each taken from the
                                    // start of the arc, so markers vanish from the far end as
                                    // stepCount grows.
                                    for (int marker = 0; marker < this.stepTotal - this.stepCount; ++marker) {
                                        SpriteManager.drawSprite(171, screenX + (TrigTable.getSin(angle) * ringRadius >> 16), screenY + (TrigTable.getCos(angle) * ringRadius >> 16));
                                        angle += 25;
                                        if (angle >= 360) {
                                            angle -= 360;
                                        }
                                    }
                                }
                            } else {
                                SpriteManager.drawSprite(frames0[frameIndex], screenX, screenY);
                            }
                            break;
                        case 1:
                            SpriteManager.drawSprite(frames1[frameIndex], screenX, screenY, this.heading * 360 >> 16);
                            break;
                        case 2:
                            SpriteManager.drawSprite(frames2[frameIndex], screenX, screenY, this.heading * 360 >> 16);
                            SpriteManager.drawSprite(48, screenX, screenY);
                            break;
                        case 3:
                            // phase from 0 to 65535 is scaled by the table length: 32768 with 14
                            // entries picks index 7, the top of the sequence that rises and falls.
                            SpriteManager.drawSprite(frames3[this.phase * frames3.length >> 16], screenX, screenY, this.heading * 360 >> 16);
                            break;
                        case 5:
                            // Kinds 5 and 16 pass full alpha and their own scale, which the
                            // constructor sets to 65536.
                            SpriteManager.drawSprite(actorVariant + 233, screenX, screenY, this.heading * 360 >> 16, 255, this.scale);
                            break;
                        case 6:
                            if (actorVariant == 0) {
                                // Variant 0 of kind 6 cycles through eight sprites with phase, so
                                // phase 49152 adds 6 to the base sprite.
                                SpriteManager.drawSprite(frames6[frameIndex] + (this.phase * 8 >> 16), screenX, screenY);
                            } else {
                                SpriteManager.drawSprite(frames6[frameIndex], screenX, screenY);
                            }
                            break;
                        case 8:
                            SpriteManager.drawSprite(frames8[frameIndex], screenX, screenY, this.heading * 360 >> 16);
                            break;
                        case 9:
                            SpriteManager.drawSprite(frames9[frameIndex], screenX, screenY, this.heading * 360 >> 16);
                            break;
                        case 10:
                            // intensity picks one of seven sprites from 123 to 129, so 32768 gives
                            // 126.
                            SpriteManager.drawSprite(123 + (this.intensity * 6 >> 16), screenX, screenY);
                            break;
                        case 11:
                            SpriteManager.drawSprite(frames11[frameIndex], screenX, screenY);
                            break;
                        case 12:
                            // Same scheme with nine steps from 130 to 138, so 32768 gives 134.
                            SpriteManager.drawSprite(130 + (this.intensity * 8 >> 16), screenX, screenY);
                            break;
                        case 14:
                            SpriteManager.drawSprite(frames14[frameIndex], screenX, screenY);
                            break;
                        case 15:
                            SpriteManager.drawSprite(frames15[frameIndex], screenX, screenY, this.heading * 360 >> 16);
                            break;
                        case 16:
                            SpriteManager.drawSprite(actorVariant + 258, screenX, screenY, this.heading * 360 >> 16, 255, this.scale);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // Kind 8 overlay: two sprite pairs mirrored about the centre, drawn at alpha
                    // 128 and wobbling with elapsed time.
                    if (this.kind == 8 && this.enabled) {
                        int time = (int) FrameClock.getElapsedTime();
                        // The time is shifted, masked to 16 bits and turned into degrees; x uses a
                        // shift of 6 and y a shift of 5, so the x wobble runs twice as fast as the
                        // y wobble.
                        int wobbleX = ViewScroller.scaleX(TrigTable.getSin((time << 6 & '\uffff') * 360 >> 16) * 6);
                        int wobbleY = ViewScroller.scaleY(TrigTable.getCos((time << 5 & '\uffff') * 360 >> 16) * 6);
                        // Used as the sprite scale, so a spread of 8388608 gives 65536.
                        int size = this.spreadParam >> 7;
                        int firstFrame;
                        int secondFrame;
                        // Variant 1 uses sprite 68 for both halves, variant 2 uses 67 for both,
                        // and every other variant uses one of each.
                        if (actorVariant == 1) {
                            firstFrame = 1;
                            secondFrame = 1;
                        } else if (actorVariant == 2) {
                            secondFrame = 0;
                            firstFrame = 0;
                        } else {
                            secondFrame = 1;
                            firstFrame = 0;
                        }

                        // The second sprite of each pair is turned a further half turn, and 270
                        // degrees is added to both.
                        int angle = (this.heading * 360 >> 16) + 270;
                        SpriteManager.drawSprite(firstFrame + 67, screenX + wobbleX, screenY + wobbleY, angle, 128, size);
                        SpriteManager.drawSprite(secondFrame + 67, screenX + wobbleX, screenY + wobbleY, angle + 180, 128, size);
                        SpriteManager.drawSprite(firstFrame + 67, screenX - wobbleX, screenY - wobbleY, angle, 128, size);
                        SpriteManager.drawSprite(secondFrame + 67, screenX - wobbleX, screenY - wobbleY, angle + 180, 128, size);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the next free slot. allocateTriggers must run first, otherwise this throws
     * NullPointerException; calls beyond its count throw ArrayIndexOutOfBoundsException.
     */
    public final void addTrigger(EventTrigger trigger) {
        this.triggers[this.hookIndex] = trigger;
        ++this.hookIndex;
    }

    /**
     * Acts only on a real change. Enabling plays sound 3, reloads the kind 13 timer and arms the
     * emitters at the current pose. Disabling plays animation 8 above speed 131072, plays sound 4,
     * ends any command with its stop animation, clears both levels and resets emitter lifetimes.
     * The flag is stored after these calls, so isEnabled still reports the old value during them.
     */
    public final void setEnabled(boolean enable) {
        if (this.enabled != enable) {
            if (enable) {
                SoundManager.handleActorSound(3, this);
                if (this.kind == 13) {
                    this.timer = this.timerStart;
                }
            } else {
                if (this.speed > 131072) {
                    this.playAnimation(8);
                }

                SoundManager.handleActorSound(4, this);
                if (this.pendingCommand != -1) {
                    switch (this.pendingCommand) {
                        case 0:
                            this.playAnimation(13);
                            break;
                        case 1:
                            this.playAnimation(15);
                    }

                    this.pendingCommand = -1;
                    this.rightLevel = 0;
                    this.leftLevel = 0;
                }
            }

            if (this.emitterLeft != null) {
                if (enable) {
                    this.emitterLeft.setBounds(this.emitterGroup, this.x, this.y, this.velX, this.velY, this.heading);
                } else {
                    this.emitterLeft.resetLifetime();
                }
            }

            if (this.emitterRight != null) {
                if (enable) {
                    this.emitterRight.setBounds(this.emitterGroup, this.x, this.y, this.velX, this.velY, this.heading);
                } else {
                    this.emitterRight.resetLifetime();
                }
            }
        }

        this.enabled = enable;
    }

    /**
     * Only kind 8 has emitters. Variant 0 gets both with heading step 180, variant 2 only the left
     * and variant 1 only the right, each with step 360; other variants get none.
     */
    public final void initEmitters() {
        if (this.kind == 8) {
            emitterGroup = -1;
            int headingStep = 360;
            if (this.variant == 0) {
                headingStep = 180;
            }

            if (this.variant == 0 || this.variant == 2) {
                this.emitterLeft = new Emitter(ParticleEmitter.getEmitter(19), 2, 50);
                this.emitterLeft.setHeadingStep(headingStep);
            }

            if (this.variant == 1 || this.variant == 0) {
                this.emitterRight = new Emitter(ParticleEmitter.getEmitter(20), 2, 50);
                this.emitterRight.setHeadingStep(headingStep);
            }

            // The flag is forced false so the following setEnabled(true) sees a change and arms
            // the new emitters through setBounds.
            this.enabled = false;
            this.setEnabled(true);
        }
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setSize(int width, int height) {
        this.sizeX = width;
        this.sizeY = height;
        // The squares are summed as longs so large sizes cannot overflow, and the sum is shifted
        // down by 16 before the root is taken.
        this.radius = (int) LeaderboardFetchTask.integerSqrt((long) this.sizeX * this.sizeX + (long) this.sizeY * this.sizeY >> 16);
    }

    public final void setDrawEnabled(boolean drawEnabled) {
        this.drawEnabled = drawEnabled;
    }

    public final int getId() {
        return this.id;
    }

    /**
     * Allocates only once; later calls and counts of zero or less are ignored, so the capacity
     * cannot change afterwards.
     */
    public final void allocateTriggers(int count) {
        if (this.triggers == null && count > 0) {
            this.hookCount = count;
            this.hookIndex = 0;
            this.triggers = new EventTrigger[count];
        }

    }

    /**
     * The current and previous positions move too, so the next draw does not blend from the old
     * place.
     */
    public final void setSpawn(int spawnX, int spawnY) {
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.x = spawnX;
        this.y = spawnY;
        this.prevX = spawnX;
        this.prevY = spawnY;
    }

    public final void setLoopTimer(boolean timerLoops) {
        this.timerLoops = timerLoops;
    }

    public final MotionAccumulator getMotion() {
        return this.motion;
    }

    public final void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Leaves prevX and prevY untouched, so draw blends from the last captured position to this
     * one; placeAt moves the actor without that blend.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Leaving a cutscene returns to state 0 when holdState is non-zero, including the initial -1,
     * and to state 4 when it is zero.
     */
    public final void setCutsceneMode(boolean cutscene) {
        if (cutscene) {
            this.setState(5);
        } else if (this.holdState != 0) {
            this.setState(0);
        } else {
            this.setState(4);
        }

    }

    /**
     * Does nothing when the accumulator holds no samples. Otherwise it adds the averages to
     * position, velocity and turn rate, handles scoring and breaking apart for kind 0, and clears
     * the accumulator.
     */
    public final void update() {

        // Apply the samples gathered in the accumulator, if any
        if (this.motion.hasSamples()) {

            // Update position by the average movement
            this.x += this.motion.averageX();
            this.y += this.motion.averageY();

            // Update velocity
            this.velX += this.motion.averageDx();
            this.velY += this.motion.averageDy();

            // Update turn rate
            this.turnRate += this.motion.averageTurn();

            // Only kind 0 scores and can break apart; for other kinds the samples only move the
            // actor.
            if (this.kind == 0) {

                // A flagged sample set reports the step to AchievementChecker before speeds are
                // measured.
                if (this.motion.isFlagged()) {
                    AchievementChecker.checkPlayerStep(this);
                }

                // Length of the averaged velocity change; below it is compared with the length of
                // the averaged absolute changes.
                int moveSpeed = LeaderboardFetchTask.lengthFixed(this.motion.averageDx(), this.motion.averageDy());

                if (this.mode == 0) {

                    // Emit at most once every 100 ms
                    long now;
                    if ((now = FrameClock.getElapsedTime()) - this.lastEmitTime > 100L) {

                        // The peak is added to collected even when it is zero or negative. Only a
                        // positive peak shows the popup and restarts the 100 ms window, so a zero
                        // peak lets the next update try again.
                        int peak = this.motion.peakSpeed();

                        if (peak > 0) {
                            ScorePopup.show(this.x, this.y, peak);
                            this.lastEmitTime = now;
                        }

                        this.collected += peak;
                    }
                }

                // Net movement below a quarter of the absolute movement breaks the actor apart
                if (moveSpeed < LeaderboardFetchTask.lengthFixed(motion.averageAbsDx(), motion.averageAbsDy()) >> 2) {

                    // Example: averageAbsDx 400 and averageAbsDy 0 give 400 >> 2 = 100, so
                    // opposing samples that net under 100 break the actor. It plays animation 11,
                    // disables itself and sprays 64 debris particles.
                    this.playAnimation(11);
                    this.setEnabled(false);
                    ParticleEmitter debris = ParticleEmitter.getEmitter(5);
                    int particle = 0;

                    while (true) {
                        if (particle >= 64) {
                            break;
                        }

                        // The random byte minus 128 gives an offset of that share of 256 applied
                        // to three quarters of sizeX: sizeX 64 and byte 255 give 127 * 48 >> 8 =
                        // 23.
                        int offsetX = (LcgRandom.nextByte() - 128) * (this.sizeX * 192 >> 8) >> 8;
                        int offsetY = (LcgRandom.nextByte() - 128) * (this.sizeX * 192 >> 8) >> 8;
                        debris.spawn(
                                offsetX + this.x,
                                offsetY + this.y,
                                LcgRandom.nextShort() - 32768 << 9,
                                LcgRandom.nextShort() - 32768 << 9,
                                LcgRandom.nextShort(),
                                LcgRandom.nextShort() - 32768 >> 7,
                                0,
                                0,
                                65536,
                                -(LcgRandom.nextByte() + 128 >> 1),
                                -1,
                                0
                        );

                        ++particle;
                    }
                }
            }

            // The accumulator is cleared only after its samples are used, so each frame's averages
            // cover that frame's samples alone.
            this.motion.reset();
        }

    }

    public final void setVariant(int variant) {
        this.variant = variant;
    }

    /**
     * Moves the actor without blending: prevX and prevY are set too, and the spawn point stays the
     * same.
     */
    public final void placeAt(int x, int y) {
        this.x = x;
        this.y = y;
        this.prevX = x;
        this.prevY = y;
    }

    public final int getCollected() {
        return this.collected;
    }

    /**
     * Sets radius and a square size of twice the radius; setSize, by contrast, derives radius from
     * the size.
     */
    public final void setBaseRadius(int baseRadius) {
        this.baseRadius = this.radius = baseRadius;
        this.sizeX = baseRadius << 1;
        this.sizeY = baseRadius << 1;
    }

    public final void setVelocity(int vX, int vY) {
        this.velX = vX;
        this.velY = vY;
    }

    public final int getKind() {
        return this.kind;
    }

    public final void resetHeading(int heading) {
        this.defaultHeading = heading;
        this.heading = heading;
    }

    /**
     * Adds to the velocity, while setVelocity replaces it.
     */
    public final void nudge(int dx, int dy) {
        this.velX += dx;
        this.velY += dy;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setHeading(int heading) {
        this.heading = heading;
    }

    public final void setTurnRate(int turnRate) {
        this.turnRate = turnRate;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void stun() {
        this.stunTimer = 1000;
    }

    public final void setScale(int scale) {
        this.scale = scale;
    }

    public final void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public final boolean isStunned() {
        return this.stunTimer > 0;
    }

    public final int getIntensity() {
        return this.intensity;
    }

    public final void setEmitterGroup(int emitterGroup) {
        this.emitterGroup = emitterGroup;
    }

    /**
     * The right level takes priority over the left one; 36 is returned when neither side is
     * active.
     */
    public final int getTone() {
        return this.rightLevel > 0 ? 117 : (this.leftLevel > 0 ? 5 : 36);
    }

    public final void setSpread(int spread) {
        this.spreadParam = spread;
    }

    public final int getPendingCommand() {
        return this.pendingCommand;
    }

    public final void setParamA(int paramA) {
        this.paramA = paramA;
    }

    public final void setParamB(int paramB) {
        this.paramB = paramB;
    }

    /**
     * Enabled actors are always solid; disabled ones are solid only when solidTypes flags their
     * kind, which is true for kinds 8, 10, 11 and 12.
     */
    public final boolean isSolid() {
        return this.enabled ? true : solidTypes[this.kind];
    }

    public final void setParamC(int paramC) {
        this.paramC = paramC;
    }

    public final boolean isSolidType() {
        return solidTypes[this.kind];
    }

    public final int getLayer() {
        return this.layer;
    }

    public final void setTarget(int target) {
        this.target = target;
    }

    public final int getVariant() {
        return this.variant;
    }

    public final void setLastTarget(int lastTarget) {
        this.lastTarget = lastTarget;
    }

    public final int getBaseRadius() {
        return this.baseRadius;
    }

    public final void setTimerReload(int timerReload) {
        this.timerReload = timerReload;
    }

    public final int getSizeX() {
        return this.sizeX;
    }

    /**
     * Sets both the value reloaded on enable and the live countdown.
     */
    public final void setTimer(int timerStart) {
        this.timerStart = timerStart;
        this.timer = timerStart;
    }

    public final int getSizeY() {
        return this.sizeY;
    }

    public final void setBonusA(int bonusA) {
        this.bonusA = bonusA;
    }

    public final int getRadius() {
        return this.radius;
    }

    public final void setBonusB(int bonusB) {
        this.bonusB = bonusB;
    }

    public final int getX() {
        return this.x;
    }

    public final void setPendingAnim(int pendingAnim) {
        this.pendingAnim = pendingAnim;
    }

    public final int getY() {
        return this.y;
    }

    public final void setStepTotal(int stepTotal) {
        this.stepTotal = stepTotal;
    }

    public final int getSpawnX() {
        return this.spawnX;
    }

    public final void setHoldState(int holdState) {
        this.holdState = holdState;
    }

    public final int getSpawnY() {
        return this.spawnY;
    }

    /**
     * Advances one frame by delta. While stunned, only the countdown and the command sound run.
     * Otherwise it drains command levels, runs the kind update, latches hits, captures the
     * previous position, runs triggers, then moves the actor and its emitters.
     */
    public final void tick(int delta) {
        if (this.stunTimer > 0) {
            this.stunTimer -= delta;
            // Clamped so that isStunned turns false exactly when the countdown runs out.
            if (this.stunTimer < 0) {
                this.stunTimer = 0;
            }

            if (this.pendingCommand != -1) {
                SoundManager.handleActorSound(this);
            }

        } else {
            int drain;
            // Drain the active left or right level in proportion to the speed
            if (this.rightLevel > 0 || this.leftLevel > 0) {

                // The product is taken as a long to avoid overflow: speed 1048576 with delta 16
                // drains 1048576 * 16 >> 12 = 4096.
                drain = (int) ((long) this.speed * (long) delta >> 12);
                if (this.rightLevel > 0) {
                    this.rightLevel -= drain;
                    // Reaching zero plays this side's stop animation and clears the command;
                    // otherwise sparks spawn each time sparkTimer runs out.
                    if (this.rightLevel <= 0) {
                        this.rightLevel = 0;
                        this.playAnimation(15);
                        this.pendingCommand = -1;
                    } else {
                        SoundManager.handleActorSound(this);
                        this.sparkTimer -= drain;
                        if (this.sparkTimer <= 0 && this.speed > 0) {
                            this.sparkTimer = 917504;
                            ParticleEmitter.getEmitter(10).spawn(
                                    this.x,
                                    this.y,
                                    0,
                                    0,
                                    LcgRandom.nextShort(),
                                    0,
                                    57344 + (LcgRandom.nextShort() >> 2),
                                    0,
                                    0,
                                    0,
                                    -1,
                                    0
                            );
                        }
                    }
                } else if (this.leftLevel > 0) {
                    this.leftLevel -= drain;
                    if (this.leftLevel <= 0) {
                        this.leftLevel = 0;
                        this.playAnimation(13);
                        this.pendingCommand = -1;
                    } else {
                        SoundManager.handleActorSound(this);

                        this.sparkTimer -= drain;
                        if (this.sparkTimer <= 0 && this.speed > 0) {
                            this.sparkTimer = 917504;
                            ParticleEmitter.getEmitter(9).spawn(
                                    this.x,
                                    this.y,
                                    0,
                                    0,
                                    LcgRandom.nextShort(),
                                    0,
                                    57344 + (LcgRandom.nextShort() >> 2),
                                    0,
                                    0,
                                    0,
                                    -1,
                                    0
                            );
                        }
                    }
                }
            }

            switch (this.kind) {
                case 0:
                    if (this.enabled) {
                        // A speed above 15728640 forces state 2 from any other state, including
                        // the cutscene state 5.
                        if (this.state != 2 && this.speed > 15728640) {
                            this.setState(2);
                        }

                        // intensity rises by 40 per delta unit towards 65536 in state 4 and falls
                        // by 60 per unit in any other state; delta 16 adds 640.
                        if (this.state == 4) {
                            if (this.intensity < 65536) {
                                this.intensity += 40 * delta;
                                if (this.intensity > 65536) {
                                    this.intensity = 65536;
                                }
                            }
                        } else if (this.intensity > 0) {
                            this.intensity -= 60 * delta;
                            if (this.intensity < 0) {
                                this.intensity = 0;
                            }
                        }

                        switch (this.state) {
                            case 0:
                                // animTime stays 0 while the pause counts down. When the pause
                                // ends, the random value is scaled to sixteen buckets: buckets 0
                                // to 3 pick walk, hop, bounce or spin, and the other twelve pick
                                // wander.
                                if (this.phase > 0) {
                                    this.phase -= delta;
                                    if (this.phase <= 0) {
                                        switch (LcgRandom.nextShort() * 16 >> 16) {
                                            case 0:
                                                this.setTable(walkTable);
                                                break;
                                            case 1:
                                                this.setTable(hopTable);
                                                break;
                                            case 2:
                                                this.setTable(bounceTable);
                                                break;
                                            case 3:
                                                this.setTable(spinTable);
                                                break;
                                            default:
                                                this.setTable(wanderTable);
                                        }
                                    }
                                }

                                // Once the pause is over, the table plays at its base rate. At
                                // 65536 it rewinds to idleTable and waits 100 plus up to 400 more.
                                if (this.phase <= 0) {
                                    this.animTime += this.currentTable.getBaseId() * delta;
                                    if (this.animTime >= 65536) {
                                        this.animTime = 0;
                                        this.phase = 100 + (LcgRandom.nextShort() * 400 >> 16);
                                        this.setTable(idleTable);
                                    }
                                } else {
                                    this.animTime = 0;
                                }
                                break;
                            case 1:
                                // phase climbs by the table rate until it passes 262144, four full
                                // cycles, and animTime is set to match it each frame.
                                this.phase += this.currentTable.getBaseId() * delta;
                                if (this.phase > 262144) {
                                    this.phase = 0;
                                    this.setState(0);
                                }

                                this.animTime = this.phase;
                                break;
                            case 2:
                                // animTime winds backwards with speed and wraps to 16 bits. When
                                // speed falls below the threshold, the negated speed seeds the
                                // spring velocity for state 3.
                                this.animTime -= this.speed * delta >> 18;
                                this.animTime &= '\uffff';
                                if (this.speed < 15728640) {
                                    this.phase = -this.speed;
                                    this.setState(3);
                                }
                                break;
                            case 3: {
                                // Spring the animation back towards zero
                                int offset = this.animTime;
                                // Turns animTime into a signed offset so the spring takes the
                                // short way to zero: 49152 becomes -16384.
                                if (offset >= 32768) {
                                    offset -= 65536;
                                }

                                // The spring settles when it is within 2048 of zero and moving
                                // slower than 5242880, then goes to state 1 or 4 depending on
                                // holdState.
                                if (Math.abs(offset) < 2048 && Math.abs(this.phase) < 5242880) {
                                    this.animTime = 0;
                                    this.phase = 0;
                                    if (this.holdState != 0) {
                                        this.setState(1);
                                    } else {
                                        this.setState(4);
                                    }

                                    break;
                                }

                                // The pull is proportional to the offset and is damped by
                                // 65296/65536 each frame; an offset of 1000 subtracts 32000 from
                                // phase before damping.
                                this.phase -= offset << 5;
                                this.phase = (int) ((long) this.phase * 65296L >> 16);
                                this.animTime += this.phase * delta >> 18;
                                this.animTime &= '\uffff';
                                break;
                            }
                            case 4:
                                if (this.currentTable != null) {
                                    this.animTime += this.currentTable.getBaseId() * delta;
                                }
                                break;
                            case 5:
                                // Advances by 48 per delta unit. On each pass beyond 65536 one
                                // particle spawns at the actor, with a random sideways push added
                                // to velX, before animTime wraps.
                                this.animTime += 48 * delta;
                                if (this.animTime >= 65536) {
                                    ParticleEmitter.getEmitter(8).spawn(
                                            this.x,
                                            this.y,
                                            this.velX + (LcgRandom.nextShort() - 32768 << 10),
                                            this.velY,
                                            0,
                                            0,
                                            32768 + (LcgRandom.nextShort() >> 1),
                                            0,
                                            0,
                                            0,
                                            0,
                                            0
                                    );
                                }

                                this.animTime &= '\uffff';
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 3:
                    if (this.enabled) {
                        // Kind 3 turns steadily by -16 per delta unit and cycles phase by 60 per
                        // unit, both wrapped to 16 bits.
                        this.heading += -16 * delta;
                        this.heading &= '\uffff';
                        this.phase += 60 * delta;
                        this.phase &= '\uffff';
                    }
                    break;
                case 6:
                    if (this.enabled) {
                        this.phase += 190 * delta;
                        this.phase &= '\uffff';
                    }
                    break;
                case 7:
                    // Kind 7 disables itself once its left emitter is no longer alive, so
                    // setLeftEmitter must be called before a kind 7 actor is ticked.
                    if (!this.emitterLeft.isAlive() && this.enabled) {
                        this.setEnabled(false);
                    }
                    break;
                case 10:
                case 12:
                    // Kinds 10 and 12 fade in by 160 per delta unit while enabled and not hit on
                    // the previous frame, and fade out otherwise; the clamps run every frame.
                    if (this.enabled && !this.hitPrev) {
                        if (this.intensity < 65536) {
                            this.intensity += 160 * delta;
                        }

                        if (this.intensity > 65536) {
                            this.intensity = 65536;
                        }
                    } else {
                        if (this.intensity > 0) {
                            this.intensity -= 160 * delta;
                        }

                        if (this.intensity < 0) {
                            this.intensity = 0;
                        }
                    }
                    break;
                case 13:
                    if (this.enabled) {
                        this.timer -= delta;
                        // Expiry plays animation 10. With timerLoops set the actor disables
                        // itself; otherwise the reload is added to the overshoot, so a timer of -5
                        // with reload 100 becomes 95.
                        if (this.timer <= 0) {
                            this.playAnimation(10);
                            if (this.timerLoops) {
                                this.timer = 0;
                                this.setEnabled(false);
                            } else {
                                this.timer += this.timerReload;
                            }
                        }
                    }
            }

            if (this.enabled) {
                // Kinds 4 and 9 play animation 1 when a hit starts and animation 2 when it ends,
                // by comparing this frame's hits with the previous frame's.
                if ((this.kind == 4 || this.kind == 9) && this.hitNow != this.hitPrev) {
                    if (this.hitNow) {
                        this.playAnimation(1);
                    } else {
                        this.playAnimation(2);
                    }
                }

                // Hits marked before this tick become hitPrev; lastTarget is cleared once a frame
                // passes without a hit. Disabled actors keep their flags unchanged.
                this.hitPrev = this.hitNow;
                this.hitNow = false;
                if (!this.hitPrev) {
                    this.lastTarget = -1;
                }
            }

            // Captured before movement, so draw blends across the motion applied below.
            this.prevX = this.x;
            this.prevY = this.y;
            if (this.triggers != null) {
                // Triggers are updated each frame with the delta and event 0; playAnimation calls
                // them with delta 0 and an event number instead.
                for (int index = 0; index < this.hookIndex; ++index) {
                    this.triggers[index].update(delta, 0, this);
                }
            }

            if (this.enabled) {
                if (this.kind != 0) {
                    // Kinds other than 0 turn by turnRate; kind 0 instead steers its heading
                    // towards its direction of travel further down.
                    this.heading += this.turnRate * delta >> 12;
                    this.heading &= '\uffff';
                }

                int newSpeed;
                if (this.kind == 0) {
                    // Velocity is scaled by delta shifted right by 12: velX 4096 with delta 16
                    // moves x by 16.
                    this.x += this.velX * delta >> 12;
                    this.y += this.velY * delta >> 12;
                    newSpeed = LeaderboardFetchTask.lengthFixed(this.velX, this.velY);
                    // Above 1048576 the actor counts as moving, and crossing upwards plays
                    // animation 7. Dropping to or below it from moving plays animation 8 and
                    // zeroes the velocity.
                    if (newSpeed > 1048576) {
                        if (this.speed <= 1048576) {
                            this.playAnimation(7);
                        }

                        // Turn the heading towards the direction of travel
                        int turn = ((PageLayout.computeAngle(this.velX, this.velY) + 16384) & '\uffff') - this.heading & '\uffff';
                        // turn is the difference wrapped to a full turn. Under a half turn the
                        // heading moves forwards by 1/16 of it, otherwise backwards by 1/16 of the
                        // rest; heading 0 towards 8192 adds 512.
                        if ((turn & '\uffff') < 32768) {
                            this.heading += turn * 16 >> 8;
                        } else {
                            this.heading -= (65536 - turn) * 16 >> 8;
                        }
                    } else if (this.speed >= 1048576) {
                        this.playAnimation(8);
                        this.velX = 0;
                        this.velY = 0;
                        this.speed = 0;
                    }

                    this.speed = newSpeed;
                } else {
                    newSpeed = 0;
                    // Fully stopped and turning no faster than 768: the sprint flag drops and
                    // animation 8 plays once.
                    if (this.velX == 0 && this.velY == 0 && Math.abs(this.turnRate) <= 768) {
                        if (this.sprinting) {
                            this.sprinting = false;
                            this.playAnimation(8);
                        }
                    } else {
                        if (this.velX != 0 || this.velY != 0) {
                            newSpeed = LeaderboardFetchTask.lengthFixed(this.velX, this.velY);
                        }

                        // Animation 7 plays once when speed above 131072 or a turn rate above 768
                        // begins.
                        if ((newSpeed > 131072 || Math.abs(this.turnRate) > 768) && !this.sprinting) {
                            this.sprinting = true;
                            this.playAnimation(7);
                        }

                        // Speeds at or below the threshold count as standing still
                        if (newSpeed <= 131072) {
                            newSpeed = 0;
                            this.velX = 0;
                            this.velY = 0;
                        }
                    }

                    this.speed = newSpeed;
                }

                // Emitters follow position and velocity on each enabled frame; kind 8 turns the
                // left origin a further quarter turn of 16384.
                if (this.emitterLeft != null) {
                    this.emitterLeft.setOrigin(this.x, this.y);
                    this.emitterLeft.setSize(this.velX, this.velY);
                    if (this.kind == 8) {
                        this.emitterLeft.setOriginW(this.heading + 16384);
                    } else {
                        this.emitterLeft.setOriginW(this.heading);
                    }

                    this.emitterLeft.update(delta);
                }

                if (this.emitterRight != null) {
                    this.emitterRight.setOrigin(this.x, this.y);
                    this.emitterRight.setSize(this.velX, this.velY);
                    // The right emitter always points three quarters of a turn from the heading,
                    // whatever the kind.
                    this.emitterRight.setOriginW(this.heading + 49152);
                    this.emitterRight.update(delta);
                }
            }
        }
    }

    /**
     * Defaults are a 64 by 64 size with radius 91, scale 65536, holdState -1 and no pending
     * command or animation. Kind 0 starts on idleTable, kind 6 gets a random phase, and only kind
     * 7 starts disabled.
     */
    public Actor(int kind) {
        this.baseRadius = 64;
        this.sizeX = 64;
        this.sizeY = 64;
        // 91 is the rounded diagonal of the 64 by 64 default size.
        this.radius = 91;
        this.layer = 0;
        this.kind = kind;
        this.heading = 0;
        this.scale = 65536;
        this.turnRate = 0;
        this.animTime = 0;
        this.collected = 0;
        this.lastEmitTime = 0L;
        if (this.kind != 5 && this.kind != 13 && this.kind != 16) {
            this.motion = new MotionAccumulator();
        }

        this.leftLevel = 0;
        this.rightLevel = 0;
        this.state = 0;
        if (this.kind == 0) {
            // idleTable stays null until loadTables has run, so loadTables must come before any
            // kind 0 actor is built.
            this.setTable(idleTable);
        }

        if (this.kind == 6) {
            // The random byte shifted into the high bits gives each kind 6 actor its own starting
            // point in the 0 to 65535 cycle.
            this.phase = LcgRandom.nextByte() << 8 & '\uffff';
        } else {
            this.phase = 0;
        }

        this.intensity = 0;
        this.pendingAnim = -1;
        this.stepCount = 0;
        this.holdState = -1;
        this.lastTarget = -1;
        this.hitNow = false;
        this.hitPrev = false;
        this.target = -1;
        this.emitterLeft = null;
        // Kind 7 starts disabled and is later switched off by tick once its left emitter dies.
        if (this.kind != 7) {
            this.enabled = true;
        } else {
            this.enabled = false;
        }

        this.stunTimer = 0;
        this.pendingCommand = -1;
    }

    /**
     * Acts only on a change and loads the table for states 0, 1, 4 and 5, rewinding animTime.
     * States 2 and 3 keep the current table and animTime, since draw uses fixed sprites for them.
     */
    private void setState(int newState) {
        if (this.state != newState) {
            this.state = newState;
            switch (this.state) {
                case 0:
                    this.setTable(idleTable);
                    break;
                case 1:
                    this.setTable(runTable);
                    break;
                case 4:
                    this.setTable(stunTable);
                    break;
                case 5:
                    this.setTable(fallTable);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Builds the shared animation tables from the frame arrays, passing each count and flag to
     * LookupTable as given. The runTable, stunTable and fallTable used by setState get true, and
     * the fidget tables get false.
     */
    public static void loadTables() {
        idleTable = new LookupTable(frames7, 256, false);
        walkTable = new LookupTable(frames10, 256, false);
        wanderTable = new LookupTable(frames12, 96, false);
        hopTable = new LookupTable(frames13, 96, false);
        bounceTable = new LookupTable(frames16, 32, false);
        spinTable = new LookupTable(frames17, 53, false);
        stunTable = new LookupTable(frames18, 256, true);
        fallTable = new LookupTable(frames19, 48, true);
        runTable = new LookupTable(frames5, 128, true);
    }

    /**
     * Copies the current spreadParam, so setSpread must be called before setEmitterLayer for the
     * spread to reach the emitters.
     */
    private void configureEmitter(Emitter emitter, int layer) {
        emitter.setSpread(spreadParam);
        emitter.setLayer(layer);
    }

    /**
     * Only kind 8 actors configure their emitters; for other kinds the call has no effect.
     */
    public final void setEmitterLayer(int layer) {
        if (this.kind == 8) {
            if (this.emitterLeft != null) {
                this.configureEmitter(this.emitterLeft, layer);
            }

            if (this.emitterRight != null) {
                this.configureEmitter(this.emitterRight, layer);
            }
        }
    }

    /**
     * Every table change restarts the animation from time 0.
     */
    private void setTable(LookupTable table) {
        this.currentTable = table;
        this.animTime = 0;
    }

    public final int getDefaultHeading() {
        return this.defaultHeading;
    }

    /**
     * Maps an animation number to a sound code and a trigger event. Animations 0 to 8 send event n
     * + 1, 9 sends none, and 10 to 16 send their own number. Sound codes are 0, 1 and 2 for 0 to
     * 2, 5 for 3, and n + 5 for 4 to 16. Unknown numbers return with neither sound nor event.
     */
    public final void playAnimation(int animation) {
        int triggerEvent = 1;
        switch (animation) {
            case 0:
                SoundManager.handleActorSound(0, this);
                break;
            case 1:
                SoundManager.handleActorSound(1, this);
                triggerEvent = 2;
                break;
            case 2:
                triggerEvent = 3;
                SoundManager.handleActorSound(2, this);
                break;
            case 3:
                triggerEvent = 4;
                SoundManager.handleActorSound(5, this);
                break;
            case 4:
                SoundManager.handleActorSound(9, this);
                triggerEvent = 5;
                break;
            case 5:
                triggerEvent = 6;
                SoundManager.handleActorSound(10, this);
                break;
            case 6:
                triggerEvent = 7;
                SoundManager.handleActorSound(11, this);
                break;
            case 7:
                triggerEvent = 8;
                SoundManager.handleActorSound(12, this);
                break;
            case 8:
                triggerEvent = 9;
                SoundManager.handleActorSound(13, this);
                break;
            case 9:
                SoundManager.handleActorSound(14, this);
                triggerEvent = -1;
                break;
            case 10:
                triggerEvent = 10;
                SoundManager.handleActorSound(15, this);
                break;
            case 11:
                triggerEvent = 11;
                SoundManager.handleActorSound(16, this);
                break;
            case 12:
                triggerEvent = 12;
                SoundManager.handleActorSound(17, this);
                break;
            case 13:
                triggerEvent = 13;
                SoundManager.handleActorSound(18, this);
                break;
            case 14:
                triggerEvent = 14;
                SoundManager.handleActorSound(19, this);
                break;
            case 15:
                triggerEvent = 15;
                SoundManager.handleActorSound(20, this);
                break;
            case 16:
                triggerEvent = 16;
                SoundManager.handleActorSound(21, this);
                break;
            default:
                return;
        }

        // Triggers receive delta 0 and the event here; the per-frame calls from tick send event 0
        // instead.
        if (this.triggers != null && triggerEvent != -1) {
            for (int index = 0; index < this.hookIndex; ++index) {
                this.triggers[index].update(0, triggerEvent, this);
            }

        }
    }

    static {
        // Per-kind tables hold pairs of a main sprite and an offset-copy sprite, with -1 meaning
        // no copy. The later arrays are plain sequences indexed by phase or animation time.
        frames0 = new int[]{14, 0, 15, 0, 16, 1};
        frames1 = new int[]{18, 8, 19, 9, 20, 7, 21, 6, 22, 5, 23, 10, 24, 10, 25, 10, 26, 11, 27, 11, 28, 11, 29, 11, 30, 12, 31, 12, 32, 12, 33, 12, 34, 6, 35, 7, 36, 9, 37, 6, 38, 7, 39, 9, 40, 6, 41, 7, 42, 9, 43, 8, 44, 8, 45, 9, 46, 9};
        frames2 = new int[]{47, 3};
        frames6 = new int[]{70, 4, 78, 1, 79, 0, 80, 0, 81, 0, 82, 0};
        frames8 = new int[]{61, 0, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0};
        frames9 = new int[]{49, -1, 50, -1, 51, -1};
        frames11 = new int[]{83, -1, 84, -1, 85, -1, 86, -1, 87, -1, 88, -1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1, 94, -1, 95, -1, 96, -1, 97, -1, 98, -1, 99, -1, 100, -1, 101, -1, 102, -1, 103, -1, 104, -1, 105, -1, 106, -1, 107, -1, 108, -1, 109, -1, 110, -1, 111, -1, 112, -1, 113, -1, 114, -1, 115, -1, 116, -1, 117, -1, 118, -1, 119, -1, 120, -1, 121, -1, 122, -1};
        frames14 = new int[]{139, -1, 140, -1};
        frames15 = new int[]{141, 156, 142, 157, 143, 158, 144, 159, 145, 160, 146, 161, 147, 162, 148, 163, 149, 164, 150, 165, 151, 166, 152, 167, 153, 168, 154, 169, 155, 170};
        // Indexed by kind, so kinds from 0 to 16 are valid; both arrays flag kinds 8, 10, 11 and
        // 12.
        hasFacing = new boolean[]{false, false, false, false, false, false, false, false, true, false, true, true, true, false, false, false, false};
        solidTypes = new boolean[]{false, false, false, false, false, false, false, false, true, false, true, true, true, false, false, false, false};
        frames5 = new int[]{220, 221, 222, 223, 224, 225, 226};
        // Rises from 52 to 59 and falls back in 14 entries, so stepping phase through it makes the
        // sprite go back and forth.
        frames3 = new int[]{52, 53, 54, 55, 56, 57, 58, 59, 58, 57, 56, 55, 54, 53};
        frames7 = new int[]{188};
        frames10 = new int[]{188, 189, 190, 191, 190, 189};
        frames12 = new int[]{192, 193, 194, 193, 192};
        frames13 = new int[]{195, 196, 197, 198, 199, 200, 201, 197, 196, 195};
        frames16 = new int[]{203, 202, 202, 202, 202, 202, 202, 202, 202, 203, 204, 205, 206, 206, 206, 206, 206, 206, 206, 205, 204};
        frames17 = new int[]{207, 208, 209, 210, 211, 210, 211, 209, 211, 210, 209, 208};
        frames18 = new int[]{212, 213, 214, 215, 216, 217, 218, 219};
        frames19 = new int[]{227, 228, 229, 230, 231, 230, 229, 228, 227, 232};
    }

    /**
     * Shared by every actor and assigned only by loadTables, which is why these fields are not
     * final.
     */
    private static LookupTable idleTable;
    private static LookupTable walkTable;
    private static LookupTable wanderTable;
    private static LookupTable hopTable;
    private static LookupTable bounceTable;
    private static LookupTable spinTable;
    private static LookupTable stunTable;
    private static LookupTable fallTable;
    private static LookupTable runTable;
    private static final int[] frames0;
    private static final int[] frames1;
    private static final int[] frames2;
    private static final int[] frames6;
    private static final int[] frames8;
    private static final int[] frames9;
    private static final int[] frames11;
    private static final int[] frames14;
    private static final int[] frames15;
    private static final boolean[] hasFacing;
    private static final boolean[] solidTypes;
    private static final int[] frames5;
    private static final int[] frames3;
    private static final int[] frames7;
    private static final int[] frames10;
    private static final int[] frames12;
    private static final int[] frames13;
    private static final int[] frames16;
    private static final int[] frames17;
    private static final int[] frames18;
    private static final int[] frames19;
}
