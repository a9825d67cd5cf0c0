/*
 * Models one game object whose numeric type, 0 to 16, decides how it animates, moves and draws.
 * takeDamage is the per-step update: given a delta, it runs the stun and command timers, the
 * per-type state machine, request edge detection, listener updates and movement, in that order.
 * applyPhysics folds impulses collected in a MotionAccumulator into position, velocity and turn
 * rate. drawSprites renders one pass at a time and interpolates between the position at the start
 * of the last update and the current one. triggerEvent reports changes to EffectController and to
 * registered EffectParameter listeners, and initSequences must run before type 0 actors are built
 * or updated, because they read its static tables.
 */
package app.game.effects;

import app.game.FixedMath;
import a.a.a.b.flags.AchievementChecker;
import app.game.loop.MapScene;
import app.graphics.SpriteManager;
import app.engine.GameTimer;
import app.math.RandomLcg;
import app.math.TrigTable;
import app.render.ParticleEmitter;
import app.render.Painter;
import app.render.ParticleSystem;

/**
 * Angles run from 0 to 65535 per full turn, as the angle * 360 >> 16 conversion to degrees in
 * drawSprites shows, and progress values such as seqPos and charge treat 65536 as one full unit.
 */
public final class Actor {
   /**
    * Animation tables shared by every instance; they stay null until initSequences fills them.
    */
   private static LookupTable pushSeq;
   private static LookupTable hitSeq;
   private static LookupTable deathSeq;
   private static LookupTable castSeq;
   private int width = 64;
   private int radiusX = 64;
   private int radiusY = 64;
   private int range = 91;
   private int score = 0;
   private int type;
   private int angle;
   private int turnRate;
   private int turnSpeed;
   private static LookupTable idleSeq;
   private static LookupTable turnSeq;
   private static LookupTable walkSeq;
   private static LookupTable runSeq;
   private static LookupTable jumpSeq;
   /**
    * Timer reused per type: the idle pause countdown and cast progress for type 0, the spring
    * velocity in type 0 state 3, and a cyclic 0..65535 phase for types 3 and 6.
    */
   private int stateTimer;
   /**
    * Position within the current animation, where 65536 is one full pass; setSequence rewinds it
    * to 0.
    */
   private int seqPos;
   /**
    * Running sum of impact peaks added by applyPhysics, read back through getTicks.
    */
   private int effectTimer;
   /**
    * Unpaused time of the last impact sound; the next sound needs more than 100 units to have
    * passed.
    */
   private long dustTime;
   /**
    * Impulse collector drained by applyPhysics; it is null for types 5, 13 and 16, so applyPhysics
    * must not be called on those.
    */
   private MotionAccumulator intentions;
   /**
    * Remaining durations of the two timed commands from setCommand, stored as duration << 16;
    * setCommand zeroes the other one, and takeDamage drains whichever is running.
    */
   private int cooldownA;
   private int cooldownB;
   /**
    * For type 0: 0 idles with fidgets, 1 plays castSeq, 2 spins with speed, 3 springs back to
    * rest, 4 plays hitSeq, and 5 plays deathSeq and makes isDying true.
    */
   private int state;
   /**
    * Last command passed to setCommand, or -1 when none is running; it returns to -1 when a
    * command timer runs out or the actor is deactivated.
    */
   private int delay;
   /**
    * Level from 0 to 65536 that takeDamage ramps for types 0, 10 and 12; drawSprites uses it to
    * fade or pick sprites.
    */
   private int charge;
   private int command;
   private int phase;
   private int targetId;
   /**
    * Request latch: hitPending gathers requests made during the current step, and deathPending
    * holds the previous step's value, so takeDamage can see when a held request starts or ends.
    */
   private boolean hitPending;
   private boolean deathPending;
   private int prevState;
   private ParticleEmitter emitter0;
   private ParticleEmitter emitter1;
   /**
    * Per-type frame tables hold (main, shadow) pairs, indexed from kind. Pass 1 reads the even
    * entry and pass 0 the odd one, and -1 in a shadow slot means no shadow is drawn.
    */
   private static final int[] westFrames = new int[]{14, 0, 15, 0, 16, 1};
   private static final int[] eastFrames = new int[]{
      18, 8, 19, 9, 20, 7, 21, 6, 22, 5, 23, 10, 24, 10, 25, 10, 26, 11, 27, 11, 28, 11, 29, 11, 30, 12, 31, 12, 32, 12, 33, 12, 34, 6, 35, 7, 36, 9, 37, 6, 38, 7, 39, 9, 40, 6, 41, 7, 42, 9, 43, 8, 44, 8, 45, 9, 46, 9
   };
   private static final int[] northFrames = new int[]{47, 3};
   private static final int[] southFrames = new int[]{70, 4, 78, 1, 79, 0, 80, 0, 81, 0, 82, 0};
   private static final int[] hurtFrames = new int[]{61, 0, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0};
   private static final int[] idleFrames = new int[]{49, -1, 50, -1, 51, -1};
   private static final int[] attackFrames = new int[]{
      83, -1, 84, -1, 85, -1, 86, -1, 87, -1, 88, -1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1, 94, -1, 95, -1, 96, -1, 97, -1, 98, -1, 99, -1, 100, -1, 101, -1, 102, -1, 103, -1, 104, -1, 105, -1, 106, -1, 107, -1, 108, -1, 109, -1, 110, -1, 111, -1, 112, -1, 113, -1, 114, -1, 115, -1, 116, -1, 117, -1, 118, -1, 119, -1, 120, -1, 121, -1, 122, -1
   };
   private static final int[] deathFrames = new int[]{139, -1, 140, -1};
   /**
    * This table has no -1 shadow entries, so every kind of type 15 casts a shadow.
    */
   private static final int[] effectFrames = new int[]{141, 156, 142, 157, 143, 158, 144, 159, 145, 160, 146, 161, 147, 162, 148, 163, 149, 164, 150, 165, 151, 166, 152, 167, 153, 168, 154, 169, 155, 170};
   /**
    * Indexed by type; with 17 entries it covers types 0 to 16. For the flagged types 8, 10, 11 and
    * 12, each kind takes two pairs, the second used while inactive, and those actors are still
    * drawn when inactive.
    */
   private static final boolean[] flipFlags = new boolean[]{false, false, false, false, false, false, false, false, true, false, true, true, true, false, false, false, false};
   /**
    * Holds the same values as flipFlags; isVisibleFlag and isMirrored read it.
    */
   private static final boolean[] mirrorFlags = new boolean[]{false, false, false, false, false, false, false, false, true, false, true, true, true, false, false, false, false};
   private static final int[] castFrames = new int[]{220, 221, 222, 223, 224, 225, 226};
   /**
    * Runs forward and then back, so the cycle loops without a jump; type 3 indexes it with
    * stateTimer.
    */
   private static final int[] blinkFrames = new int[]{52, 53, 54, 55, 56, 57, 58, 59, 58, 57, 56, 55, 54, 53};
   private static final int[] restFrame = new int[]{188};
   private static final int[] sleepFrames = new int[]{188, 189, 190, 191, 190, 189};
   private static final int[] waveFrames = new int[]{192, 193, 194, 193, 192};
   private static final int[] spinFrames = new int[]{195, 196, 197, 198, 199, 200, 201, 197, 196, 195};
   private static final int[] bounceFrames = new int[]{203, 202, 202, 202, 202, 202, 202, 202, 202, 203, 204, 205, 206, 206, 206, 206, 206, 206, 206, 205, 204};
   private static final int[] swimFrames = new int[]{207, 208, 209, 210, 211, 210, 211, 209, 211, 210, 209, 208};
   private static final int[] climbFrames = new int[]{212, 213, 214, 215, 216, 217, 218, 219};
   private static final int[] dieFrames = new int[]{227, 228, 229, 230, 231, 230, 229, 228, 227, 232};
   private int team;
   private int kind;
   private boolean solid;
   private int baseAngle;
   private int originX;
   private int originY;
   private boolean flying;
   private int respawnTimer;
   private int respawnDelayMax;
   private int respawnDelay;
   private boolean looping;
   private int energy;
   private int level;
   /**
    * Allocated once by setListenerCount; listenerIndex counts the slots that addListener has
    * filled and bounds every listener loop.
    */
   private EffectParameter[] listeners;
   private int listenerCount;
   private int listenerIndex;
   private LookupTable sequence;
   /**
    * Position at the start of the last update, which is the starting point for interpolation in
    * drawSprites.
    */
   private int prevX;
   private int prevY;
   private int posX;
   private int posY;
   private int velX;
   private int velY;
   private int speed;
   /**
    * Countdown, in drain units, between the particles emitted while a command timer drains.
    */
   private int damageTimer;
   private int cooldownMax;
   private int counter;
   private int frameOffset;
   private int layer;
   private int animFrame;
   private int anchorX;
   private int anchorY;
   private int anchorZ;
   private boolean active;
   /**
    * While positive, takeDamage only counts it down, drawSprites draws nothing and getSpeed
    * reports 0.
    */
   private int stunTimer;
   private int mode;

   /**
    * Type 0 starts on idleSeq, which is null unless initSequences ran first; a null table is
    * tolerated by drawSprites, but not by the idle branch of takeDamage.
    */
   public Actor(int type) {
      this.type = type;
      this.angle = 0;
      this.turnSpeed = 65536;
      this.turnRate = 0;
      this.seqPos = 0;
      this.effectTimer = 0;
      this.dustTime = 0L;
      if (this.type != 5 && this.type != 13 && this.type != 16) {
         this.intentions = new MotionAccumulator();
      }

      this.cooldownA = 0;
      this.cooldownB = 0;
      this.state = 0;
      if (this.type == 0) {
         this.setSequence(idleSeq);
      }

      if (this.type == 6) {
         // Starts type 6's cyclic timer at a random multiple of 256 within 0..65535, so separate
         // instances animate out of phase.
         this.stateTimer = RandomLcg.nextByte() << 8 & 0xffff;
      } else {
         this.stateTimer = 0;
      }

      this.charge = 0;
      this.command = -1;
      this.counter = 0;
      this.phase = -1;
      this.targetId = -1;
      this.hitPending = false;
      this.deathPending = false;
      this.prevState = -1;
      this.emitter0 = null;
      if (this.type != 7) {
         this.active = true;
      } else {
         this.active = false;
      }

      this.stunTimer = 0;
      // -1 marks that no timed command is running.
      this.delay = -1;
   }

   /**
    * Nothing happens when the state is unchanged, so a repeated request keeps the current sequence
    * position. States 2 and 3 keep the old table, because drawSprites computes their frame
    * directly from seqPos.
    */
   private void setState(int newState) {
      if (this.state != newState) {
         this.state = newState;
         switch (this.state) {
            case 0:
               this.setSequence(idleSeq);
               break;
            case 1:
               this.setSequence(castSeq);
               break;
            case 4:
               this.setSequence(hitSeq);
               break;
            case 5:
               this.setSequence(deathSeq);
         }
      }
   }

   /**
    * Builds the nine shared tables from the frame lists; hitSeq, deathSeq and castSeq are built
    * with the last flag set. This must run before any type 0 actor is constructed or updated.
    */
   public static void initSequences() {
      idleSeq = new LookupTable(restFrame, 256, false);
      turnSeq = new LookupTable(sleepFrames, 256, false);
      walkSeq = new LookupTable(waveFrames, 96, false);
      runSeq = new LookupTable(spinFrames, 96, false);
      jumpSeq = new LookupTable(bounceFrames, 32, false);
      pushSeq = new LookupTable(swimFrames, 53, false);
      hitSeq = new LookupTable(climbFrames, 256, true);
      deathSeq = new LookupTable(dieFrames, 48, true);
      castSeq = new LookupTable(castFrames, 128, true);
   }

   /**
    * Hands the current animFrame and the given effect to an overlay emitter.
    */
   private void applyFrame(ParticleEmitter emitter, int effect) {
      emitter.setOffsetX(this.animFrame);
      emitter.setEffect(effect);
   }

   private void setSequence(LookupTable table) {
      this.sequence = table;
      this.seqPos = 0;
   }

   public final boolean isDying() {
      return this.state == 5;
   }

   public final int getAnchorX() {
      return this.anchorX;
   }

   public final void setDirection(int direction) {
      this.baseAngle = direction;
      this.angle = direction;
   }

   public final void setTurnRate(int turnRate) {
      this.turnRate = turnRate;
   }

   public final void setTurnSpeed(int turnSpeed) {
      this.turnSpeed = turnSpeed;
   }

   public final int getType() {
      return this.type;
   }

   public final int getAnchorZ() {
      return this.anchorZ;
   }

   public final void setFrameOffset(int frameOffset) {
      this.frameOffset = frameOffset;
   }

   public final boolean isVisibleFlag() {
      // Inactive actors still count as visible when their type is flagged, which matches when
      // drawSprites keeps drawing them.
      return this.active ? true : mirrorFlags[this.type];
   }

   public final boolean isMirrored() {
      return mirrorFlags[this.type];
   }

   public final int getLevel() {
      return this.level;
   }

   public final void setLayer(int layer) {
      this.layer = layer;
   }

   public final int getBaseAngle() {
      return this.baseAngle;
   }

   public final int getAnchorY() {
      return this.anchorY;
   }

   public final int getKind() {
      return this.kind;
   }

   /**
    * Maps an event number to an EffectController code and a listener code. Events 0 to 8 and 10 to
    * 16 reach both, event 9 reaches only EffectController, and any other number does nothing. For
    * example, event 3 sends controller code 5 and listener code 4.
    */
   public final void triggerEvent(int event) {
      int listenerEvent = 1;
      switch (event) {
         case 0:
            EffectController.handleSpriteEvent(0, this);
            break;
         case 1:
            EffectController.handleSpriteEvent(1, this);
            listenerEvent = 2;
            break;
         case 2:
            listenerEvent = 3;
            EffectController.handleSpriteEvent(2, this);
            break;
         case 3:
            listenerEvent = 4;
            EffectController.handleSpriteEvent(5, this);
            break;
         case 4:
            EffectController.handleSpriteEvent(9, this);
            listenerEvent = 5;
            break;
         case 5:
            listenerEvent = 6;
            EffectController.handleSpriteEvent(10, this);
            break;
         case 6:
            listenerEvent = 7;
            EffectController.handleSpriteEvent(11, this);
            break;
         case 7:
            listenerEvent = 8;
            EffectController.handleSpriteEvent(12, this);
            break;
         case 8:
            listenerEvent = 9;
            EffectController.handleSpriteEvent(13, this);
            break;
         case 9:
            EffectController.handleSpriteEvent(14, this);
            listenerEvent = -1;
            break;
         case 10:
            listenerEvent = 10;
            EffectController.handleSpriteEvent(15, this);
            break;
         case 11:
            listenerEvent = 11;
            EffectController.handleSpriteEvent(16, this);
            break;
         case 12:
            listenerEvent = 12;
            EffectController.handleSpriteEvent(17, this);
            break;
         case 13:
            listenerEvent = 13;
            EffectController.handleSpriteEvent(18, this);
            break;
         case 14:
            listenerEvent = 14;
            EffectController.handleSpriteEvent(19, this);
            break;
         case 15:
            listenerEvent = 15;
            EffectController.handleSpriteEvent(20, this);
            break;
         case 16:
            listenerEvent = 16;
            EffectController.handleSpriteEvent(21, this);
            break;
         default:
            return;
      }

      // Only slots up to listenerIndex are notified, so allocated but unfilled slots are skipped.
      if (this.listeners != null && listenerEvent != -1) {
         for (int i = 0; i < this.listenerIndex; i++) {
            this.listeners[i].update(0, listenerEvent, this);
         }
      }
   }

   public final int getVelX() {
      return this.velX;
   }

   public final void applyOverlays(int effect) {
      if (this.type == 8) {
         if (this.emitter0 != null) {
            this.applyFrame(this.emitter0, effect);
         }

         if (this.emitter1 != null) {
            this.applyFrame(this.emitter1, effect);
         }
      }
   }

   public final int getVelY() {
      return this.velY;
   }

   public final int getAngle() {
      return this.angle;
   }

   public final int getTurnRate() {
      return this.turnRate;
   }

   public final int getSpeed() {
      // A stunned actor reports speed 0 even though its stored speed is kept.
      return !this.isStunned() ? this.speed : 0;
   }

   public final int getAnimFrame() {
      return this.animFrame;
   }

   public final int getPrevState() {
      return this.prevState;
   }

   public final int getTargetId() {
      return this.targetId;
   }

   public final void markPhase() {
      this.phase = 1;
   }

   public final int getEnergy() {
      return this.energy;
   }

   public final int getCharge() {
      return this.charge;
   }

   /**
    * Returns the value stored by setPending, -1 after construction.
    */
   public final int getCooldown() {
      return this.command;
   }

   public final int getAnimId() {
      // cooldownB takes priority: a running cooldownB gives 117, otherwise a running cooldownA
      // gives 5, and with neither running the result is 36.
      return this.cooldownB > 0 ? 117 : (this.cooldownA > 0 ? 5 : 36);
   }

   /**
    * Returns delay, the command last set through setCommand, or -1.
    */
   public final int getCommand() {
      return this.delay;
   }

   /**
    * Counts one use and reports true once the count reaches the limit from setWait; with a limit
    * of 3, the third call returns true. Nothing in this class resets the count after construction.
    */
   public final boolean advanceCounter() {
      this.counter++;
      return this.counter >= this.cooldownMax;
   }

   public final int getPhase() {
      return this.phase;
   }

   public final boolean hasRequest() {
      return this.hitPending | this.deathPending;
   }

   public final void setTeam(int team) {
      this.team = team;
   }

   /**
    * Commands 0 and 1 are mutually exclusive timers. Starting one cancels the other with its end
    * event (15 for cooldownB, 13 for cooldownA) and fires its own start event (12 or 14) only if
    * it was not already running, so re-issuing a command just refreshes the duration; duration 5
    * stores 327680. Any command value is recorded in delay, even one outside 0 and 1.
    */
   public final void setCommand(int command, int duration) {
      switch (command) {
         case 0:
            if (this.cooldownB > 0) {
               this.cooldownB = 0;
               this.triggerEvent(15);
            }

            if (this.cooldownA == 0) {
               this.triggerEvent(12);
            }

            this.cooldownA = duration << 16;
            break;
         case 1:
            if (this.cooldownA > 0) {
               this.cooldownA = 0;
               this.triggerEvent(13);
            }

            if (this.cooldownB == 0) {
               this.triggerEvent(14);
            }

            this.cooldownB = duration << 16;
      }

      this.delay = command;
   }

   public final void requestMove() {
      // Must be repeated each step to stay held, because takeDamage clears hitPending after
      // reading it.
      this.hitPending = true;
   }

   public final void requestAttack() {
      // Setting both latches makes takeDamage treat the request as already held, so types 4 and 9
      // fire no start event 1 for it; event 2 still follows once requests stop.
      this.hitPending = true;
      this.deathPending = true;
   }

   public final void setOverlayA(ParticleEmitter emitter) {
      this.emitter0 = emitter;
   }

   /**
    * Draws one render pass: 0 is the offset shadow, 1 the main sprite with its overlays, and 2 the
    * orbiting parts of type 8. Stunned actors and types 4 and 7 are never drawn, and inactive
    * actors are drawn only when flipFlags marks their type.
    */
   public final void drawSprites(Camera camera, int pass) {
      if (this.stunTimer <= 0 && (this.active || flipFlags[this.type]) && this.type != 4 && this.type != 7) {
         int dx = this.posX - this.prevX;
         int dy = this.posY - this.prevY;
         // interpolate between the previous and current position for smooth rendering
         int worldX = (dx * MapScene.interpolation >> 8) + this.prevX;
         int worldY = this.prevY + (dy * MapScene.interpolation >> 8);
         int screenX = camera.toScreenX(worldX);
         int screenY = camera.toScreenY(worldY);
         int variant = this.kind;
         if (this.type == 5 || this.type == 16) {
            // Types 5 and 16 own two consecutive passes chosen by frameOffset; with frameOffset 1
            // they draw only in passes 2 and 3, which are remapped to 0 and 1.
            if (pass >> 1 != this.frameOffset) {
               return;
            }

            pass -= this.frameOffset << 1;
         }

         switch (pass) {
            case 0:
               if (this.solid && this.type != 4) {
                  // Frame index example: kind 1 gives 2, a flipped type doubles that to 4, and
                  // being inactive adds 2 to reach 6; the shadow then reads entry 7.
                  int frame = variant << 1;
                  if (flipFlags[this.type]) {
                     frame <<= 1;
                     if (!this.active) {
                        frame += 2;
                     }
                  }

                  // shadow pass: offset sprite and use the odd frame entry
                  screenX += 6;
                  screenY += 6;
                  frame++;
                  switch (this.type) {
                     case 0:
                        if (westFrames[frame] != -1) {
                           SpriteManager.drawSprite(westFrames[frame], screenX, screenY);
                        }
                        break;
                     case 1:
                        if (eastFrames[frame] != -1) {
                           // angle * 360 >> 16 turns the 0..65535 angle into degrees, so 16384
                           // becomes 90.
                           SpriteManager.drawSprite(eastFrames[frame], screenX, screenY, this.angle * 360 >> 16);
                        }
                        break;
                     case 2:
                        if (northFrames[frame] != -1) {
                           SpriteManager.drawSprite(northFrames[frame], screenX, screenY, this.angle * 360 >> 16);
                        }
                        break;
                     case 3:
                        // Type 3 uses one fixed shadow sprite for every kind.
                        SpriteManager.drawSprite(60, screenX, screenY);
                        break;
                     case 6:
                        if (southFrames[frame] != -1) {
                           SpriteManager.drawSprite(southFrames[frame], screenX, screenY);
                        }
                        break;
                     case 8:
                        if (hurtFrames[frame] != -1) {
                           SpriteManager.drawSprite(hurtFrames[frame], screenX, screenY);
                        }
                        break;
                     case 9:
                        if (idleFrames[frame] != -1) {
                           SpriteManager.drawSprite(idleFrames[frame], screenX, screenY, this.angle * 360 >> 16);
                        }
                        break;
                     case 11:
                        if (attackFrames[frame] != -1) {
                           SpriteManager.drawSprite(attackFrames[frame], screenX, screenY);
                        }
                        break;
                     case 15:
                        if (effectFrames[frame] != -1) {
                           SpriteManager.drawSprite(effectFrames[frame], screenX, screenY, this.angle * 360 >> 16);
                        }
                  }
               }
               break;
            case 1:
               if (this.type != 4) {
                  int frame = variant << 1;
                  if (flipFlags[this.type]) {
                     frame <<= 1;
                     if (!this.active) {
                        frame += 2;
                     }
                  }

                  switch (this.type) {
                     case 0:
                        if (this.mode == 0) {
                           if (variant == 0) {
                              // States that have a table draw its frame at seqPos. The spinning
                              // and settling states pick one of 16 frames from 172 upward, so
                              // seqPos 32768 gives frame 180.
                              switch (this.state) {
                                 case 0:
                                 case 1:
                                 case 4:
                                 case 5:
                                    if (this.sequence != null) {
                                       SpriteManager.drawSprite(this.sequence.lookup(this.seqPos), screenX, screenY, this.angle * 360 >> 16);
                                    }
                                    break;
                                 case 2:
                                 case 3:
                                    SpriteManager.drawSprite((this.seqPos * 16 >> 16) + 172, screenX, screenY, this.angle * 360 >> 16);
                              }

                              if (this.charge > 0) {
                                 // The overlay gets charge scaled to 0..255 as its last argument;
                                 // half charge, 32768, gives 127.
                                 SpriteManager.drawSprite(17, screenX, screenY, 0, this.charge * 255 >> 16);
                              }
                           }

                           // Kind 0 switches between sprites 13 and 14 on whether phase is
                           // positive; other kinds draw 14 plus kind.
                           if (variant == 0) {
                              if (this.phase > 0) {
                                 SpriteManager.drawSprite(14, screenX, screenY);
                              } else {
                                 SpriteManager.drawSprite(13, screenX, screenY);
                              }
                           } else {
                              SpriteManager.drawSprite(variant + 14, screenX, screenY);
                           }

                           // remaining uses are drawn as markers on an arc above the sprite
                           if (variant == 0 && this.command != -1 && this.cooldownMax > 0) {
                              // Markers sit on a circle of 104/256 of sprite 14's width around the
                              // actor.
                              int markerRadius = SpriteManager.getSpriteWidth(14) * 104 >> 8;
                              // Markers are 25 degrees apart and centred on 90: with cooldownMax 3
                              // the start is 65 and the markers fall at 65, 90 and 115. Each
                              // advanceCounter call removes the last one in that order.
                              int startAngle = 90 - ((this.cooldownMax - 1) * 25 >> 1);
                              // A negative start wraps into 0..359; cooldownMax 9 gives -10, which
                              // becomes 350.
                              int markerAngle = startAngle < 0 ? startAngle + 360 : startAngle;

                              for (int i = 0; i < this.cooldownMax - this.counter; i++) {
                                 SpriteManager.drawSprite(171, (TrigTable.getSin(markerAngle) * markerRadius >> 16) + screenX, (TrigTable.getCos(markerAngle) * markerRadius >> 16) + screenY);
                                 markerAngle += 25;
                                 if (markerAngle >= 360) {
                                    markerAngle -= 360;
                                 }
                              }
                           }
                        } else {
                           SpriteManager.drawSprite(westFrames[frame], screenX, screenY);
                        }
                        break;
                     case 1:
                        SpriteManager.drawSprite(eastFrames[frame], screenX, screenY, this.angle * 360 >> 16);
                        break;
                     case 2:
                        SpriteManager.drawSprite(northFrames[frame], screenX, screenY, this.angle * 360 >> 16);
                        SpriteManager.drawSprite(48, screenX, screenY);
                        break;
                     case 3:
                        // stateTimer stays within 0..65535, so the index runs from 0 to 13; 32768
                        // selects entry 7.
                        SpriteManager.drawSprite(blinkFrames[this.stateTimer * blinkFrames.length >> 16], screenX, screenY, this.angle * 360 >> 16);
                        break;
                     case 5:
                        // Types 5 and 16 pass turnSpeed as the final argument, which is 65536
                        // unless setTurnSpeed changed it.
                        SpriteManager.drawSprite(variant + 233, screenX, screenY, this.angle * 360 >> 16, 255, this.turnSpeed);
                        break;
                     case 6:
                        if (variant == 0) {
                           // Adds 0 to 7 to the base frame as stateTimer cycles.
                           SpriteManager.drawSprite(southFrames[frame] + (this.stateTimer * 8 >> 16), screenX, screenY);
                        } else {
                           SpriteManager.drawSprite(southFrames[frame], screenX, screenY);
                        }
                        break;
                     case 8:
                        SpriteManager.drawSprite(hurtFrames[frame], screenX, screenY, this.angle * 360 >> 16);
                        break;
                     case 9:
                        SpriteManager.drawSprite(idleFrames[frame], screenX, screenY, this.angle * 360 >> 16);
                        break;
                     case 10:
                        // charge from 0 to 65536 selects a frame from 123 to 129; type 12 below
                        // uses 130 to 138 the same way.
                        SpriteManager.drawSprite((this.charge * 6 >> 16) + 123, screenX, screenY);
                        break;
                     case 11:
                        SpriteManager.drawSprite(attackFrames[frame], screenX, screenY);
                        break;
                     case 12:
                        SpriteManager.drawSprite((this.charge * 8 >> 16) + 130, screenX, screenY);
                        break;
                     case 14:
                        SpriteManager.drawSprite(deathFrames[frame], screenX, screenY);
                        break;
                     case 15:
                        SpriteManager.drawSprite(effectFrames[frame], screenX, screenY, this.angle * 360 >> 16);
                        break;
                     case 16:
                        SpriteManager.drawSprite(variant + 258, screenX, screenY, this.angle * 360 >> 16, 255, this.turnSpeed);
                  }
               }
               break;
            case 2:
               if (this.type == 8 && this.active) {
                  // The x offset repeats every 1024 units of unpaused time and the y offset every
                  // 2048, so the parts trace a looping path.
                  int time = (int)GameTimer.getUnpausedTime();
                  int orbitX = Camera.toPixel(TrigTable.getSin((time << 6 & 0xffff) * 360 >> 16) * 6);
                  int orbitY = Camera.toPixelScaled(TrigTable.getCos((time << 5 & 0xffff) * 360 >> 16) * 6);
                  // animFrame divided by 128 becomes the draw scale.
                  int scale = this.animFrame >> 7;
                  int frontFrame;
                  int backFrame;
                  // Kind 1 uses sprite 68 for both halves, kind 2 uses 67 for both, and other
                  // kinds use 67 in front and 68 behind.
                  if (variant == 1) {
                     frontFrame = 1;
                     backFrame = 1;
                  } else if (variant == 2) {
                     backFrame = 0;
                     frontFrame = 0;
                  } else {
                     backFrame = 1;
                     frontFrame = 0;
                  }

                  int rotation = (this.angle * 360 >> 16) + 270;
                  // Each half is drawn at the orbit offset and at its mirror through the centre,
                  // the back one rotated by an extra 180 degrees.
                  SpriteManager.drawSprite(frontFrame + 67, screenX + orbitX, screenY + orbitY, rotation, 128, scale);
                  SpriteManager.drawSprite(backFrame + 67, screenX + orbitX, screenY + orbitY, rotation + 180, 128, scale);
                  SpriteManager.drawSprite(frontFrame + 67, screenX - orbitX, screenY - orbitY, rotation, 128, scale);
                  SpriteManager.drawSprite(backFrame + 67, screenX - orbitX, screenY - orbitY, rotation + 180, 128, scale);
               }
         }
      }
   }

   /**
    * setListenerCount must have allocated the array first, and no more listeners than that count
    * may be added.
    */
   public final void addListener(EffectParameter listener) {
      this.listeners[this.listenerIndex] = listener;
      this.listenerIndex++;
   }

   public final int getWidth() {
      return this.width;
   }

   public final void setSizeScale(int size) {
      // Size 32 gives width and range 32 and both radii 64.
      this.range = this.width = size;
      this.radiusX = this.radiusY = size << 1;
   }

   public final int getRadiusX() {
      return this.radiusX;
   }

   public final int getRadiusY() {
      return this.radiusY;
   }

   public final int getRange() {
      return this.range;
   }

   public final int getY() {
      return this.posY;
   }

   public final int getTicks() {
      return this.effectTimer;
   }

   public final int getBaseX() {
      return this.originX;
   }

   public final MotionAccumulator getPhysics() {
      return this.intentions;
   }

   public final int getBaseY() {
      return this.originY;
   }

   public final void setVelocity(int velX, int velY) {
      this.velX = velX;
      this.velY = velY;
   }

   public final void setAngle(int angle) {
      this.angle = angle;
   }

   public final void setAttacking(boolean attacking) {
      if (attacking) {
         // true enters state 5 (deathSeq); false returns to idle unless phase is 0, which selects
         // state 4.
         this.setState(5);
      } else if (this.phase != 0) {
         this.setState(0);
      } else {
         this.setState(4);
      }
   }

   /**
    * Only type 8 gets overlays: kind 0 gets both emitters at angular speed 180, kind 1 only
    * emitter1 and kind 2 only emitter0, both at 360; other kinds get none.
    */
   public final void spawnOverlays() {
      if (this.type == 8) {
         this.layer = -1;
         int angularSpeed = 360;
         if (this.kind == 0) {
            angularSpeed = 180;
         }

         if (this.kind == 0 || this.kind == 2) {
            this.emitter0 = new ParticleEmitter(ParticleSystem.get(19), 2, 50);
            this.emitter0.setAngularSpeed(angularSpeed);
         }

         if (this.kind == 1 || this.kind == 0) {
            this.emitter1 = new ParticleEmitter(ParticleSystem.get(20), 2, 50);
            this.emitter1.setAngularSpeed(angularSpeed);
         }

         // Clearing active first forces setActive through its activation branch, which starts the
         // new emitters even if the actor was already active.
         this.active = false;
         this.setActive(true);
      }
   }

   public final void setRank(int rank) {
      this.score = rank;
   }

   public final void setKind(int kind) {
      this.kind = kind;
   }

   public final void setTargetId(int targetId) {
      this.targetId = targetId;
   }

   public final void setPending(int command) {
      this.command = command;
   }

   public final void setRequest(int phase) {
      this.phase = phase;
   }

   public final void setMode(int mode) {
      this.mode = mode;
   }

   public final void setWait(int cooldownMax) {
      this.cooldownMax = cooldownMax;
   }

   public final void setSize(int radiusX, int radiusY) {
      this.radiusX = radiusX;
      this.radiusY = radiusY;
      // Range is the length of the radius vector, sqrt(rx² + ry²), computed in 64 bits to avoid
      // overflow; the >> 16 keeps the 16.16 scale for FixedMath.sqrtFixed.
      this.range = (int)FixedMath.sqrtFixed((long)this.radiusX * this.radiusX + (long)this.radiusY * this.radiusY >> 16);
   }

   public final void setEventTick(int respawnDelay) {
      this.respawnDelay = respawnDelay;
   }

   public final void setTargetPos(int x, int y) {
      // Leaves prevX and prevY alone, so the next draw interpolates from the old spot towards this
      // one.
      this.posX = x;
      this.posY = y;
   }

   /**
    * Does nothing until the accumulator holds samples; then it applies offsets to position, means
    * to velocity and turn rate, and resets the accumulator. The extra checks below apply only to
    * type 0.
    */
   public final void applyPhysics() {
      if (this.intentions.hasSamples()) {
         this.posX += this.intentions.getOffsetX();
         this.posY += this.intentions.getOffsetY();
         this.velX += this.intentions.getMeanX();
         this.velY += this.intentions.getMeanY();
         this.turnRate += this.intentions.getMeanTime();
         if (this.type == 0) {
            if (this.intentions.isFlagged()) {
               AchievementChecker.checkIdle(this);
            }

            // Net impulse is the length of the mean push; it is compared below with the length of
            // the mean absolute push.
            int impulse = FixedMath.hypotFixed(this.intentions.getMeanX(), this.intentions.getMeanY());
            if (this.mode == 0) {
               long now = GameTimer.getUnpausedTime();
               // Sounds are spaced more than 100 units of unpaused time apart, and effectTimer
               // only grows on steps that pass this check.
               if (now - this.dustTime > 100L) {
                  int damage = this.intentions.getPeak();
                  if (damage > 0) {
                     SoundVoices.startVoice(this.posX, this.posY, damage);
                     this.dustTime = now;
                  }

                  this.effectTimer += damage;
               }
            }

            // a sharp drop in momentum destroys the actor and scatters debris
            if (impulse < FixedMath.hypotFixed(this.intentions.getMeanAbsX(), this.intentions.getMeanAbsY()) >> 2) {
               this.triggerEvent(11);
               this.setActive(false);
               ParticleSystem debris = ParticleSystem.get(5);

               for (int i = 0; i < 64; i++) {
                  // Debris lands within about 3/8 of radiusX on both axes: radiusX 65536 gives
                  // 49152, and byte offsets from -128 to 127 shifted by 8 span about ±24576.
                  int offsetX = (RandomLcg.nextByte() - 128) * (this.radiusX * 192 >> 8) >> 8;
                  int offsetY = (RandomLcg.nextByte() - 128) * (this.radiusX * 192 >> 8) >> 8;
                  debris.addParticle(offsetX + this.posX, offsetY + this.posY, RandomLcg.nextShort() - 32768 << 9, RandomLcg.nextShort() - 32768 << 9,
                        RandomLcg.nextShort(), RandomLcg.nextShort() - 32768 >> 7, 0, 0, 65536,
                        -(RandomLcg.nextByte() + 128 >> 1), -1, 0);
               }
            }
         }

         // Clearing the samples keeps the same impulses from being applied twice.
         this.intentions.reset();
      }
   }

   public final void triggerStun() {
      this.stunTimer = 1000;
   }

   public final void setSolid(boolean solid) {
      this.solid = solid;
   }

   public final boolean isStunned() {
      return this.stunTimer > 0;
   }

   public final void setLevel(int level) {
      this.level = level;
   }

   public final void setAnchorX(int anchorX) {
      this.anchorX = anchorX;
   }

   public final void setAnchorY(int anchorY) {
      this.anchorY = anchorY;
   }

   public final void setAnchorZ(int anchorZ) {
      this.anchorZ = anchorZ;
   }

   public final void setMaxTargets(int prevState) {
      this.prevState = prevState;
   }

   public final boolean isActive() {
      return this.active;
   }

   /**
    * Activating sends controller code 3 and reloads type 13's timer. Deactivating reports a stop
    * when moving, sends code 4 and cancels any running command. The emitters start or expire only
    * on an actual change, while active is assigned in every case.
    */
   public final void setActive(boolean active) {
      if (this.active != active) {
         if (active) {
            EffectController.handleSpriteEvent(3, this);
            if (this.type == 13) {
               this.respawnTimer = this.respawnDelayMax;
            }
         } else {
            // Deactivating while faster than 131072 first sends the stop event 8.
            if (this.speed > 131072) {
               this.triggerEvent(8);
            }

            EffectController.handleSpriteEvent(4, this);
            // A running command ends with its end event, and both timers are cleared.
            if (this.delay != -1) {
               switch (this.delay) {
                  case 0:
                     this.triggerEvent(13);
                     break;
                  case 1:
                     this.triggerEvent(15);
               }

               this.delay = -1;
               this.cooldownB = this.cooldownA = 0;
            }
         }

         if (this.emitter0 != null) {
            if (active) {
               this.emitter0.startEmitter(this.layer, this.posX, this.posY, this.velX, this.velY, this.angle);
            } else {
               this.emitter0.expire();
            }
         }

         if (this.emitter1 != null) {
            if (active) {
               this.emitter1.startEmitter(this.layer, this.posX, this.posY, this.velX, this.velY, this.angle);
            } else {
               this.emitter1.expire();
            }
         }
      }

      this.active = active;
   }

   public final void setLooping(boolean looping) {
      this.looping = looping;
   }

   public final void setStartDelay(int delay) {
      // Sets both the reload value and the current countdown that type 13 uses before its first
      // event.
      this.respawnDelayMax = delay;
      this.respawnTimer = delay;
   }

   public final void setListenerCount(int count) {
      // Allocates only once and only for a positive count; later calls keep the existing array and
      // count.
      if (this.listeners == null && count > 0) {
         this.listenerCount = count;
         this.listenerIndex = 0;
         this.listeners = new EffectParameter[count];
      }
   }

   public final void setAnimFrame(int animFrame) {
      this.animFrame = animFrame;
   }

   public final int getRank() {
      return this.score;
   }

   public final int getX() {
      return this.posX;
   }

   public final void setPosition(int x, int y) {
      // Unlike setOrigin, this also records the base position that getBaseX and getBaseY return;
      // both reset prev so the next draw does not interpolate from a stale spot.
      this.originX = x;
      this.originY = y;
      this.posX = x;
      this.posY = y;
      this.prevX = x;
      this.prevY = y;
   }

   public final void setEnergy(int energy) {
      this.energy = energy;
   }

   public final void setOrigin(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.prevX = x;
      this.prevY = y;
   }

   public final int getTeam() {
      return this.team;
   }

   public final int getMode() {
      return this.mode;
   }

   public final void addVelocity(int deltaX, int deltaY) {
      this.velX += deltaX;
      this.velY += deltaY;
   }

   /**
    * Per-step update, with delta as the step length. While stunned it only counts the stun down,
    * so state, position, prev and listeners are left untouched. Otherwise it drains command
    * timers, runs the type's state machine, latches requests, notifies listeners and moves the
    * actor.
    */
   public final void takeDamage(int delta) {
      if (this.stunTimer > 0) {
         this.stunTimer -= delta;
         if (this.stunTimer < 0) {
            this.stunTimer = 0;
         }

         if (this.delay != -1) {
            // Particles keep coming during a stun while a command is recorded.
            EffectController.emitParticles(this);
         }
      } else {
         if (this.cooldownB > 0 || this.cooldownA > 0) {
            // Drain grows with speed: speed 65536 with delta 16 gives 65536 * 16 >> 12 = 256. The
            // long arithmetic avoids int overflow at high speeds.
            int drain = (int)((long)this.speed * delta >> 12);
            if (this.cooldownB > 0) {
               this.cooldownB -= drain;
               if (this.cooldownB <= 0) {
                  this.cooldownB = 0;
                  this.triggerEvent(15);
                  this.delay = -1;
               } else {
                  EffectController.emitParticles(this);
                  this.damageTimer -= drain;
                  if (this.damageTimer <= 0 && this.speed > 0) {
                     // Resetting to 917504 spaces trail particles by that much accumulated drain.
                     this.damageTimer = 917504;
                     ParticleSystem.get(10).addParticle(this.posX, this.posY, 0, 0, RandomLcg.nextShort(), 0, 57344 + (RandomLcg.nextShort() >> 2), 0, 0, 0, -1, 0);
                  }
               }
            } else if (this.cooldownA > 0) {
               this.cooldownA -= drain;
               if (this.cooldownA <= 0) {
                  this.cooldownA = 0;
                  this.triggerEvent(13);
                  this.delay = -1;
               } else {
                  EffectController.emitParticles(this);
                  this.damageTimer -= drain;
                  if (this.damageTimer <= 0 && this.speed > 0) {
                     this.damageTimer = 917504;
                     ParticleSystem.get(9).addParticle(this.posX, this.posY, 0, 0, RandomLcg.nextShort(), 0, 57344 + (RandomLcg.nextShort() >> 2), 0, 0, 0, -1, 0);
                  }
               }
            }
         }

         typeUpdate:
         switch (this.type) {
            case 0:
               if (this.active) {
                  // Above 15728640 the actor enters the spin state, from any state.
                  if (this.state != 2 && this.speed > 15728640) {
                     this.setState(2);
                  }

                  // Charge rises by 40 per delta unit in state 4 and falls by 60 otherwise; from 0
                  // it fills after about 1639 units.
                  if (this.state == 4) {
                     if (this.charge < 65536) {
                        this.charge += delta * 40;
                        if (this.charge > 65536) {
                           this.charge = 65536;
                        }
                     }
                  } else if (this.charge > 0) {
                     this.charge -= delta * 60;
                     if (this.charge < 0) {
                        this.charge = 0;
                     }
                  }

                  switch (this.state) {
                     case 0:
                        // idle: after a random pause play one of the fidget sequences
                        if (this.stateTimer > 0) {
                           this.stateTimer -= delta;
                           if (this.stateTimer <= 0) {
                              // Values 0 to 3 pick turnSeq, runSeq, jumpSeq or pushSeq, and any
                              // other value picks walkSeq.
                              switch (RandomLcg.nextShort() * 16 >> 16) {
                                 case 0:
                                    this.setSequence(turnSeq);
                                    break;
                                 case 1:
                                    this.setSequence(runSeq);
                                    break;
                                 case 2:
                                    this.setSequence(jumpSeq);
                                    break;
                                 case 3:
                                    this.setSequence(pushSeq);
                                    break;
                                 default:
                                    this.setSequence(walkSeq);
                              }
                           }
                        }

                        if (this.stateTimer <= 0) {
                           // With no pause pending, the current table advances; the first update
                           // after construction plays idleSeq once, because stateTimer starts at
                           // 0.
                           this.seqPos += this.sequence.getOffset() * delta;
                           if (this.seqPos >= 65536) {
                              this.seqPos = 0;
                              // The next pause is 100 plus a random amount, which is at most 499
                              // when nextShort returns 0..65535.
                              this.stateTimer = (RandomLcg.nextShort() * 400 >> 16) + 100;
                              this.setSequence(idleSeq);
                           }
                           break typeUpdate;
                        }

                        this.seqPos = 0;
                        break typeUpdate;
                     case 1:
                        // Casting counts up four full passes, 262144, before returning to idle,
                        // and seqPos mirrors the unmasked count.
                        this.stateTimer += this.sequence.getOffset() * delta;
                        if (this.stateTimer > 262144) {
                           this.stateTimer = 0;
                           this.setState(0);
                        }

                        this.seqPos = this.stateTimer;
                        break typeUpdate;
                     case 2:
                        // seqPos runs backwards with speed: speed 16777216 and delta 16 subtract
                        // 1024 per step.
                        this.seqPos -= this.speed * delta >> 18;
                        this.seqPos &= 0xffff;
                        if (this.speed < 15728640) {
                           // The spin speed, negated, becomes the starting spring velocity for
                           // state 3.
                           this.stateTimer = -this.speed;
                           this.setState(3);
                        }
                        break typeUpdate;
                     case 3:
                        // damped spring back to the resting frame
                        int offset = this.seqPos;
                        // Treats seqPos as signed around frame 0, so 60000 becomes -5536.
                        if (offset >= 32768) {
                           offset -= 65536;
                        }

                        // Settles once both the offset and the velocity are small, then continues
                        // to castSeq or hitSeq depending on phase.
                        if (Math.abs(offset) < 2048 && Math.abs(this.stateTimer) < 5242880) {
                           this.seqPos = 0;
                           this.stateTimer = 0;
                           if (this.phase != 0) {
                              this.setState(1);
                              break typeUpdate;
                           }

                           this.setState(4);
                           break typeUpdate;
                        }

                        this.stateTimer -= offset << 5;
                        // Multiplies the velocity by 65296/65536, about 0.996 per step, so the
                        // oscillation dies out.
                        this.stateTimer = (int)((long)this.stateTimer * 65296L >> 16);
                        this.seqPos += this.stateTimer * delta >> 18;
                        break;
                     case 4:
                        if (this.sequence != null) {
                           this.seqPos += this.sequence.getOffset() * delta;
                        }
                        break typeUpdate;
                     case 5:
                        // Each time seqPos passes 65536 one particle is emitted, and the mask
                        // below wraps the position back.
                        this.seqPos += delta * 48;
                        if (this.seqPos >= 65536) {
                           ParticleSystem.get(8).addParticle(this.posX, this.posY, this.velX + (RandomLcg.nextShort() - 32768 << 10), this.velY, 0, 0, 32768 + (RandomLcg.nextShort() >> 1), 0, 0, 0, 0, 0);
                        }
                        break;
                     default:
                        break typeUpdate;
                  }

                  // Only states 3 and 5 reach this mask; the others leave the switch earlier.
                  this.seqPos &= 0xffff;
               }
               break;
            case 3:
               if (this.active) {
                  // Type 3 turns steadily backwards while its blink phase cycles.
                  this.angle += delta * -16;
                  this.angle &= 0xffff;
                  this.stateTimer += delta * 60;
                  this.stateTimer &= 0xffff;
               }
               break;
            case 6:
               if (this.active) {
                  this.stateTimer += delta * 190;
                  this.stateTimer &= 0xffff;
               }
               break;
            case 7:
               // emitter0 must be set through setOverlayA before type 7 is updated; the actor
               // switches off once that emitter dies.
               if (!this.emitter0.isAlive() && this.active) {
                  this.setActive(false);
               }
               break;
            case 10:
            case 12:
               // Types 10 and 12 charge by 160 per delta unit while active with no held request,
               // filling in about 410 units. Otherwise they drain and fall through to the empty
               // cases.
               if (this.active && !this.deathPending) {
                  if (this.charge < 65536) {
                     this.charge += delta * 160;
                  }

                  if (this.charge > 65536) {
                     this.charge = 65536;
                  }
                  break;
               }

               if (this.charge > 0) {
                  this.charge -= delta * 160;
               }

               if (this.charge < 0) {
                  this.charge = 0;
               }
            case 4:
            case 5:
            case 8:
            case 9:
            case 11:
            default:
               break;
            case 13:
               // Fires event 10 each time the countdown expires. A looping actor then deactivates,
               // and others add respawnDelay to the overshoot so the period stays even.
               if (this.active) {
                  this.respawnTimer -= delta;
                  if (this.respawnTimer <= 0) {
                     this.triggerEvent(10);
                     if (this.looping) {
                        this.respawnTimer = 0;
                        this.setActive(false);
                     } else {
                        this.respawnTimer += this.respawnDelay;
                     }
                  }
               }
         }

         if (this.active) {
            // For types 4 and 9, a new request fires event 1 and a released one fires event 2.
            if ((this.type == 4 || this.type == 9) && this.hitPending != this.deathPending) {
               if (this.hitPending) {
                  this.triggerEvent(1);
               } else {
                  this.triggerEvent(2);
               }
            }

            // Shifts the latch, so each request holds for exactly one step unless it is repeated.
            this.deathPending = this.hitPending;
            this.hitPending = false;
            // Without a held request the target is forgotten.
            if (!this.deathPending) {
               this.targetId = -1;
            }
         }

         // Recording prev before moving makes drawSprites interpolate across this step's movement.
         this.prevX = this.posX;
         this.prevY = this.posY;
         if (this.listeners != null) {
            for (int i = 0; i < this.listenerIndex; i++) {
               this.listeners[i].update(delta, 0, this);
            }
         }

         if (this.active) {
            if (this.type != 0) {
               // Types other than 0 rotate by turnRate; velocity does not move them in this
               // method.
               this.angle += this.turnRate * delta >> 12;
               this.angle &= 0xffff;
            }

            if (this.type == 0) {
               // Velocity is scaled by delta >> 12, so velX 4096 with delta 1 moves 1 unit.
               this.posX += this.velX * delta >> 12;
               this.posY += this.velY * delta >> 12;
               int newSpeed = FixedMath.hypotFixed(this.velX, this.velY);
               // Crossing above 1048576 fires the start event 7 once.
               if (newSpeed > 1048576) {
                  if (this.speed <= 1048576) {
                     this.triggerEvent(7);
                  }

                  // turn gradually towards the direction of travel
                  int turn = (Painter.computeAngle(this.velX, this.velY) + 16384 & 0xffff) - this.angle & 0xffff;
                  // A difference below half a turn rotates one way, otherwise the other way, by
                  // 1/16 of the gap each step; a gap of 8192 adds 512.
                  if ((turn & 0xffff) < 32768) {
                     this.angle += turn * 16 >> 8;
                  } else {
                     this.angle -= (65536 - turn) * 16 >> 8;
                  }
               } else if (this.speed >= 1048576) {
                  this.triggerEvent(8);
                  this.velX = this.velY = this.speed = 0;
               }

               this.speed = newSpeed;
            } else {
               int moveSpeed = 0;
               // At rest with little turning, a flying actor lands and fires event 8.
               if (this.velX == 0 && this.velY == 0 && Math.abs(this.turnRate) <= 768) {
                  if (this.flying) {
                     this.flying = false;
                     this.triggerEvent(8);
                  }
               } else {
                  if (this.velX != 0 || this.velY != 0) {
                     moveSpeed = FixedMath.hypotFixed(this.velX, this.velY);
                  }

                  // Moving faster than 131072 or turning beyond 768 starts flight with event 7.
                  if ((moveSpeed > 131072 || Math.abs(this.turnRate) > 768) && !this.flying) {
                     this.flying = true;
                     this.triggerEvent(7);
                  }

                  // Speeds at or below 131072 are cleared to zero, so slow drift stops.
                  if (moveSpeed <= 131072) {
                     this.velX = this.velY = moveSpeed = 0;
                  }
               }

               this.speed = moveSpeed;
            }

            // Emitters follow the actor's position, velocity and heading each active step.
            if (this.emitter0 != null) {
               this.emitter0.setOrigin(this.posX, this.posY);
               this.emitter0.setSpawnSize(this.velX, this.velY);
               if (this.type == 8) {
                  this.emitter0.setAngleBase(this.angle + 16384);
               } else {
                  this.emitter0.setAngleBase(this.angle);
               }

               this.emitter0.update(delta);
            }

            if (this.emitter1 != null) {
               this.emitter1.setOrigin(this.posX, this.posY);
               this.emitter1.setSpawnSize(this.velX, this.velY);
               // emitter1 faces three quarters of a turn from angle, opposite to type 8's emitter0
               // at a quarter turn.
               this.emitter1.setAngleBase(this.angle + 49152);
               this.emitter1.update(delta);
            }
         }
      }
   }
}
