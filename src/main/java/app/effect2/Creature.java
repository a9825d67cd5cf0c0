/*
 * Models one game entity whose integer type decides how tick animates and moves it and how
 * drawSprite renders it, using fixed-point positions and velocities and 16-bit angles. On each
 * tick(dt) it drains charges, advances type-specific timers and animation states, detects press
 * edges, runs the installed EffectModifier handlers and integrates motion. drawSprite interpolates
 * between prevX/prevY and posX/posY. updatePhysics separately applies averaged MotionAccumulator
 * samples. Effects go out through triggerEvent to EffectController and the modifiers. Static frame
 * tables and the sequences built by initTables are shared by all instances, so initTables must run
 * before type-0 creatures are built.
 */
package app.effect2;

import d.a.a.a.graphics.TextureManager;
import app.timing2.GameClock;
import app.util2.SeedRandom;
import app.util2.SinTable;
import game.progress.AchievementChecker;
import app.sound.ParticleEmitter;
import app.sound.ParticleSystem;
import app.sound.SliderLayout;
import app.loop2.Game;
import app.achievement.FixedMath;

public final class Creature {
  /**
   * The nine sequences are shared by every type-0 creature and stay null until initTables runs;
   * the constructor and setState copy the current one into the sequence field.
   */
  private static LookupTable deathSequence;
  private static LookupTable attackSequence;
  private static LookupTable castSequence;
  private static LookupTable specialSequence;
  private static LookupTable idleSequence;
  private static LookupTable walkSequence;
  private static LookupTable runSequence;
  private static LookupTable jumpSequence;
  private static LookupTable hurtSequence;
  /**
   * Each style of a type owns a pair of entries here and in the other frame tables: drawSprite
   * draws the even entry on layer 1 and the odd entry on layer 0, shifted by 6 pixels, where -1
   * means layer 0 draws nothing. Style 2 of type 0 reads index 4, sprite 16, and index 5, sprite
   * 1.
   */
  private static final int[] frameA = {14, 0, 15, 0, 16, 1};
  private static final int[] frameB = {18, 8, 19, 9, 20, 7, 21, 6, 22, 5, 23, 10, 24, 10, 25, 10, 26, 11, 27, 11, 28, 11,
      29, 11, 30, 12, 31, 12, 32, 12, 33, 12, 34, 6, 35, 7, 36, 9, 37, 6, 38, 7, 39, 9, 40, 6, 41, 7, 42, 9, 43,
      8, 44, 8, 45, 9, 46, 9};
  private static final int[] frameC = {47, 3};
  private static final int[] frameD = {70, 4, 78, 1, 79, 0, 80, 0, 81, 0, 82, 0};
  private static final int[] frameE = {61, 0, 62, 0, 63, 0, 64, 0, 65, 0, 66, 0};
  private static final int[] frameF = {49, -1, 50, -1, 51, -1};
  private static final int[] frameG = {83, -1, 84, -1, 85, -1, 86, -1, 87, -1, 88, -1, 89, -1, 90, -1, 91, -1, 92, -1, 93,
      -1, 94, -1, 95, -1, 96, -1, 97, -1, 98, -1, 99, -1, 100, -1, 101, -1, 102, -1, 103, -1, 104, -1, 105, -1,
      106, -1, 107, -1, 108, -1, 109, -1, 110, -1, 111, -1, 112, -1, 113, -1, 114, -1, 115, -1, 116, -1, 117, -1,
      118, -1, 119, -1, 120, -1, 121, -1, 122, -1};
  private static final int[] frameH = {139, -1, 140, -1};
  private static final int[] frameI = {141, 156, 142, 157, 143, 158, 144, 159, 145, 160, 146, 161, 147, 162, 148, 163, 149,
      164, 150, 165, 151, 166, 152, 167, 153, 168, 154, 169, 155, 170};
  /**
   * Indexed by type 0..16. A true entry doubles the stride to two pairs per style, with the second
   * pair used while inactive, and lets drawSprite draw the creature even when inactive; types 8,
   * 10, 11 and 12 are marked.
   */
  private static final boolean[] flipTable = {false, false, false, false, false, false, false, false, true, false, true, true,
      true, false, false, false, false};
  /**
   * Same per-type layout as flipTable, but read only by isVisible and hasIdleFlag.
   */
  private static final boolean[] idleFlagTable = {false, false, false, false, false, false, false, false, true, false, true,
      true, true, false, false, false, false};
  private static final int[] frameN = {220, 221, 222, 223, 224, 225, 226};
  /**
   * Type 3 picks from this ping-pong list with stateTimer * 14 >> 16, so the 16-bit timer covers
   * the list once per cycle; stateTimer 32768 gives index 7, sprite 59.
   */
  private static final int[] bobFrames = {52, 53, 54, 55, 56, 57, 58, 59, 58, 57, 56, 55, 54, 53};
  private static final int[] frameL = {188};
  private static final int[] frameO = {188, 189, 190, 191, 190, 189};
  private static final int[] frameP = {192, 193, 194, 193, 192};
  private static final int[] frameQ = {195, 196, 197, 198, 199, 200, 201, 197, 196, 195};
  private static final int[] frameR = {203, 202, 202, 202, 202, 202, 202, 202, 202, 203, 204, 205, 206, 206, 206, 206, 206,
      206, 206, 205, 204};
  private static final int[] frameS = {207, 208, 209, 210, 211, 210, 211, 209, 211, 210, 209, 208};
  private static final int[] frameT = {212, 213, 214, 215, 216, 217, 218, 219};
  private static final int[] frameU = {227, 228, 229, 230, 231, 230, 229, 228, 227, 232};
  private int variant;
  private int level;
  private int style;
  private boolean flagEnabled;
  private int baseSize;
  private int baseAngle;
  private int homeX;
  private int homeY;
  private boolean airborne;
  /**
   * Counts down by dt for type 13; stepDuration reloads it on activation and stepInterval is added
   * each time it expires.
   */
  private int stepTimer;
  private int stepDuration;
  private int stepInterval;
  private boolean oneShot;
  private int windup;
  private int windupAlt;
  private int handlerCount;
  private int handlerIndex;
  /**
   * Only slots below handlerIndex are filled and dispatched; handlerCount keeps the capacity given
   * to initModifiers.
   */
  private EffectModifier[] modifiers;
  private LookupTable sequence;
  /**
   * Position after the previous tick, saved before integration so drawSprite can interpolate.
   */
  private int prevX;
  private int prevY;
  private int posX;
  private int posY;
  /**
   * Added to position as vel * dt >> 12 for type 0; other types use velocity only for speed and
   * the airborne checks.
   */
  private int velX;
  private int velY;
  /**
   * Velocity magnitude from the last tick; it drives charge drain and the type-0 spin threshold,
   * and getSpeed reports 0 for it while stunned.
   */
  private int speed;
  /**
   * Drain left until the next charge spark; reloaded to 917504 each time one spawns.
   */
  private int sparkTimer;
  private int group;
  private int slot;
  private ParticleEmitter emitterA;
  private int animPhase;
  private int paramA;
  private int paramB;
  private int paramC;
  private int paramD;
  private int paramE;
  private int sizeX;
  private int sizeY;
  private int radius;
  private int tint;
  private int type;
  /**
   * 65536 units per full turn, converted to degrees with angle * 360 >> 16 when drawn.
   */
  private int angle;
  private int scale;
  private int angularVel;
  /**
   * Animation phase, one sequence cycle per 65536.
   */
  private int seqOffset;
  private int score;
  private long lastSpawnTime;
  private MotionAccumulator motion;
  /**
   * Stored as value << 16; setChargeSide clears the other side, so at most one side is positive.
   */
  private int leftCharge;
  private int rightCharge;
  /**
   * Type-0 animation state 0..5; 1, 4 and 5 select specialSequence, attackSequence and
   * castSequence, while 2 spins and 3 springs the phase back.
   */
  private int state;
  /**
   * Reused per type: wait time, four-cycle counter or spring velocity for type 0, and a 16-bit
   * animation phase for types 3 and 6.
   */
  private int stateTimer;
  /**
   * Range 0..65536; it sets the overlay alpha for type 0 and the frame for types 10 and 12.
   */
  private int heat;
  private int target;
  private int counter;
  private int comboCount;
  private int flag;
  /**
   * Set by markPressed during the current tick and moved into wasPressed at the end of tick, so
   * press edges can be seen.
   */
  private boolean pressed;
  private boolean wasPressed;
  private ParticleEmitter emitterB;
  private boolean active;
  /**
   * While positive, tick only counts down and refreshes the meter, and drawSprite draws nothing.
   */
  private int stunTimer;
  /**
   * Side passed to the last setChargeSide, or -1 once that charge has run out or been cancelled.
   */
  private int lastEvent;

  public Creature(int type) {
    this.baseSize = 64;
    this.sizeX = 64;
    this.sizeY = 64;
    this.radius = 91;
    this.tint = 0;
    this.type = type;
    angle = 0;
    scale = 65536;
    angularVel = 0;
    seqOffset = 0;
    score = 0;
    lastSpawnTime = 0L;
    // Types 5, 13 and 16 get no MotionAccumulator, so getMotion returns null for them and
    // updatePhysics must not be called on them.
    if ((this.type != 5) && (this.type != 13) && (this.type != 16)) {
      motion = new MotionAccumulator();
    }
    leftCharge = 0;
    rightCharge = 0;
    state = 0;
    // Type 0 starts on idleSequence, which is still null unless initTables has already run.
    if (this.type == 0)
      setSequence(idleSequence);
    // Type 6 starts at a random phase of its 16-bit animation timer; the mask keeps the shifted
    // byte within 0..65535.
    if (this.type == 6)
      stateTimer = ((SeedRandom.nextByte() << 8 & 0xFFFF));
    else {
      stateTimer = 0;
    }
    heat = 0;
    target = -1;
    counter = 0;
    flag = -1;
    paramE = -1;
    pressed = false;
    wasPressed = false;
    paramD = -1;
    emitterA = null;
    // Type 7 starts inactive; every other type starts active.
    if (this.type != 7)
      active = true;
    else {
      active = false;
    }
    stunTimer = 0;
    lastEvent = -1;
  }

  /**
   * Does nothing when the state is unchanged, so re-entering a state never restarts its sequence.
   * States 2 and 3 keep the current sequence because drawSprite draws them from seqOffset
   * directly, and case 5 falls into those empty cases.
   */
  private void setState(int next) {
    if (state != next) {
      state = next;
      switch (state) {
      case 0:
        setSequence(idleSequence);
        break;
      case 1:
        setSequence(specialSequence);
        break;
      case 4:
        setSequence(attackSequence);
        break;
      case 5:
        setSequence(castSequence);
      case 2:
      case 3:
      }
    }
  }

  /**
   * Builds the shared sequences from the frame lists. This must happen before type-0 creatures are
   * constructed, because the constructor and setState copy the static references as they are at
   * that moment.
   */
  public static void initTables() {
    idleSequence = new LookupTable(frameL, 256, false);
    walkSequence = new LookupTable(frameO, 256, false);
    runSequence = new LookupTable(frameP, 96, false);
    jumpSequence = new LookupTable(frameQ, 96, false);
    hurtSequence = new LookupTable(frameR, 32, false);
    deathSequence = new LookupTable(frameS, 53, false);
    attackSequence = new LookupTable(frameT, 256, true);
    castSequence = new LookupTable(frameU, 48, true);
    specialSequence = new LookupTable(frameN, 128, true);
  }

  /**
   * The emitter's intensity comes from animPhase before each emit, so setAnimPhase controls how
   * strong tickEmitters' output is.
   */
  private void applyEffect(ParticleEmitter emitter, int value)
  {
    emitter.setIntensity(animPhase);
    emitter.emit(value);
  }

  /**
   * Switching sequence always restarts it at phase 0.
   */
  private void setSequence(LookupTable sequence) {
    this.sequence = sequence;
    seqOffset = 0;
  }

  public final int getBaseAngle() {
    return baseAngle;
  }

  /**
   * Maps an event index to an EffectController code and to a separate id passed to the modifiers;
   * index 3 sends code 5 to the controller and id 4 to each modifier. Index 9 reaches only the
   * controller because its id is -1, and an index outside 0..16 returns with no effect.
   */
  public final void triggerEvent(int i) {
    int eventId = 1;
    switch (i) {
    case 0:
      EffectController.applyEntityEvent(0, this);
      break;
    case 1:
      EffectController.applyEntityEvent(1, this);
      eventId = 2;
      break;
    case 2:
      eventId = 3;
      EffectController.applyEntityEvent(2, this);
      break;
    case 3:
      eventId = 4;
      EffectController.applyEntityEvent(5, this);
      break;
    case 4:
      EffectController.applyEntityEvent(9, this);
      eventId = 5;
      break;
    case 5:
      eventId = 6;
      EffectController.applyEntityEvent(10, this);
      break;
    case 6:
      eventId = 7;
      EffectController.applyEntityEvent(11, this);
      break;
    case 7:
      eventId = 8;
      EffectController.applyEntityEvent(12, this);
      break;
    case 8:
      eventId = 9;
      EffectController.applyEntityEvent(13, this);
      break;
    case 15:
      eventId = 15;
      EffectController.applyEntityEvent(20, this);
      break;
    case 9:
      EffectController.applyEntityEvent(14, this);
      eventId = -1;
      break;
    case 10:
      eventId = 10;
      EffectController.applyEntityEvent(15, this);
      break;
    case 11:
      eventId = 11;
      EffectController.applyEntityEvent(16, this);
      break;
    case 12:
      eventId = 12;
      EffectController.applyEntityEvent(17, this);
      break;
    case 13:
      eventId = 13;
      EffectController.applyEntityEvent(18, this);
      break;
    case 14:
      eventId = 14;
      EffectController.applyEntityEvent(19, this);
      break;
    case 16:
      eventId = 16;
      EffectController.applyEntityEvent(21, this);
      break;
    default:
      return;
    }

    // Modifiers get dt 0 and the event id here, while tick calls them with the real dt and id 0.
    if ((modifiers != null) && (eventId != -1))
      for (int index = 0; index < handlerIndex; index++)
        modifiers[index].apply(0, eventId, this);
  }

  public final int getVelX()
  {
    return velX;
  }

  /**
   * Only type 8 feeds its emitters here, passing dt to emit.
   */
  public final void tickEmitters(int dt) {
    if (type == 8) {
      if (emitterA != null) {
        applyEffect(emitterA, dt);
      }
      if (emitterB != null)
        applyEffect(emitterB, dt);
    }
  }

  public final int getVelY()
  {
    return velY;
  }

  public final int getAngle() {
    return angle;
  }

  public final int getAngularVel() {
    return angularVel;
  }

  /**
   * The stored speed is kept during a stun; only the reported value is 0.
   */
  public final int getSpeed() {
    return isStunned() ? 0 : speed;
  }

  public final int getAnimPhase() {
    return animPhase;
  }

  public final int getParamA() {
    return paramA;
  }

  public final int getParamB() {
    return paramB;
  }

  public final int getParamC() {
    return paramC;
  }

  public final int getParamD() {
    return paramD;
  }

  public final int getParamE() {
    return paramE;
  }

  public final int getWindup() {
    return windup;
  }

  public final int getWindupAlt() {
    return windupAlt;
  }

  public final boolean isCharging() {
    return state == 5;
  }

  public final int getTarget() {
    return target;
  }

  /**
   * Counts up once per call and returns true from the call where counter reaches comboCount, so
   * with comboCount 3 the third call is the first to return true. drawSprite shows comboCount -
   * counter markers, so each call removes one.
   */
  public final boolean advanceCounter() {
    counter += 1;
    return counter >= comboCount;
  }

  public final int getFlag() {
    return flag;
  }

  public final void setFlagOn() {
    flag = 1;
  }

  public final void markPressed() {
    pressed = true;
  }

  public final void markPressedNow() {
    pressed = true;
    wasPressed = true;
  }

  /**
   * True if a press was marked this tick or held during the previous one.
   */
  public final boolean hasPressed()
  {
    return pressed | wasPressed;
  }

  public final void setLevel(int level) {
    this.level = level;
  }

  /**
   * Sides 0 and 1 mirror each other. Loading one side first cancels the other side, firing event
   * 15 or 13. It fires event 12 or 14 only if this side was empty, so reloading a running side is
   * silent. The value is stored shifted, so 3 becomes 196608, which tick drains by speed. Side 1
   * falls into the empty case 2, and every side, including 2, is recorded in lastEvent.
   */
  public final void setChargeSide(int side, int value) {
    switch (side) {
    case 0:
      if (rightCharge > 0) {
        rightCharge = 0;
        triggerEvent(15);
      }
      if (leftCharge == 0) {
        triggerEvent(12);
      }
      leftCharge = (value << 16);
      break;
    case 1:
      if (leftCharge > 0) {
        leftCharge = 0;
        triggerEvent(13);
      }
      if (rightCharge == 0) {
        triggerEvent(14);
      }
      rightCharge = (value << 16);
    case 2:
    }

    lastEvent = side;
  }

  public final void setEmitterA(ParticleEmitter emitter) {
    emitterA = emitter;
  }

  /**
   * Nothing is drawn while stunned, for types 4 and 7, or for an inactive creature unless
   * flipTable marks its type.
   */
  public final void drawSprite(Camera camera, int layer) {
    if ((stunTimer <= 0) && ((active) || (flipTable[type] != false)) && (type != 4) && (type != 7)) {
      // interpolate the drawn position between the last two ticks
      int dx = posX - prevX;
      int dy = posY - prevY;
      // frameFraction is in 256ths of the way from the previous tick; prevX 1000, posX 1256 and
      // frameFraction 128 draw at x 1128.
      int sx = prevX + (dx * Game.frameFraction >> 8);
      int sy = prevY + (dy * Game.frameFraction >> 8);
      int screenX = camera.toScreenX(sx);
      int screenY = camera.toScreenY(sy);
      int sub = style;

      // Types 5 and 16 carry their group in the layer: only layers 2*group and 2*group+1 draw
      // them, reduced to 0 and 1, so group 2 draws on layers 4 and 5.
      if ((type == 5) || (type == 16)) {
        if (layer >> 1 != group)
          return;
        layer -= (group << 1);
      }
      switch (layer) {
      case 1:
        if (type != 4) {
          // idx selects the style's pair. For flipTable types the stride is four, with the
          // inactive pair at +2, so type 8 style 1 uses index 4 when active and 6 when inactive.
          int idx = style << 1;
          if (flipTable[type] != false) {
            idx <<= 1;
            if (!active) {
              idx += 2;
            }
          }
          switch (type) {
          case 0:
            // A nonzero variant draws only one fixed frame; the sequence, heat overlay, flag
            // sprite and combo markers apply only to variant 0.
            if (variant != 0) {
              TextureManager.drawSprite(frameA[idx], screenX, screenY);
            }
            else
            {
              if (sub == 0) {
                switch (state) {
                case 0:
                case 1:
                case 4:
                case 5:
                  if (sequence != null) {
                    TextureManager.drawSprite(sequence.lookup(seqOffset), screenX, screenY, angle * 360 >> 16);
                  }
                  break;
                // States 2 and 3 split the phase into 16 frames starting at sprite 172, so
                // seqOffset 32768 draws sprite 180.
                case 2:
                case 3:
                  TextureManager.drawSprite((seqOffset * 16 >> 16) + 172, screenX, screenY, angle * 360 >> 16);
                }

                // The overlay's alpha follows heat, so full heat 65536 gives 255.
                if (heat > 0) {
                  TextureManager.drawSprite(17, screenX, screenY, 0, heat * 255 >> 16);
                }
              }

              // Style 0 draws sprite 14 once flag is positive and 13 otherwise; style n draws
              // sprite n + 14.
              if (sub == 0) {
                if (flag > 0) {
                  TextureManager.drawSprite(14, screenX, screenY);
                } else
                  TextureManager.drawSprite(13, screenX, screenY);
              }
              else TextureManager.drawSprite(sub + 14, screenX, screenY);

              // Markers sit on a circle 104/256 of sprite 14's width, 25 degrees apart and centred
              // on 90 degrees. comboCount 3 starts at 65, giving 65, 90 and 115; comboCount 9
              // starts at -10, wrapped to 350. The loop draws comboCount - counter markers from
              // the start, so used ones vanish from the far end.
              if ((sub == 0) && (target != -1) && (comboCount > 0)) {
                int radiusPx = TextureManager.getSpriteWidth(14) * 104 >> 8;
                int startAngle = 90 - ((comboCount - 1) * 25 >> 1);
                int dir = startAngle < 0 ? startAngle + 360 : startAngle;
                for (int k = 0; k < comboCount - counter; k++) {
                  TextureManager.drawSprite(171, screenX + (SinTable.sin(dir) * radiusPx >> 16), screenY + (SinTable.cos(dir) * radiusPx >> 16));

                  dir += 25;
                  if (dir >= 360) {
                    dir -= 360;
                  }
                }
              }
            }
            break;
          case 1:
            TextureManager.drawSprite(frameB[idx], screenX, screenY, angle * 360 >> 16);
            break;
          case 2:
            TextureManager.drawSprite(frameC[idx], screenX, screenY, angle * 360 >> 16);
            TextureManager.drawSprite(48, screenX, screenY);
            break;
          case 3:
            // Because stateTimer is masked to 16 bits, the index stays within 0..13.
            TextureManager.drawSprite(bobFrames[(stateTimer * bobFrames.length >> 16)], screenX, screenY, angle * 360 >> 16);
            break;
          case 5:
            TextureManager.drawSprite(style + 233, screenX, screenY, angle * 360 >> 16, 255, scale);

            break;
          case 6:
            // Style 0 of type 6 steps through eight frames above its base as stateTimer cycles;
            // other styles stay on the base frame.
            if (style == 0)
              TextureManager.drawSprite(frameD[idx] + (stateTimer * 8 >> 16), screenX, screenY);
            else {
              TextureManager.drawSprite(frameD[idx], screenX, screenY);
            }
            break;
          case 8:
            TextureManager.drawSprite(frameE[idx], screenX, screenY, angle * 360 >> 16);
            break;
          case 9:
            TextureManager.drawSprite(frameF[idx], screenX, screenY, angle * 360 >> 16);

            break;
          case 11:
            TextureManager.drawSprite(frameG[idx], screenX, screenY);
            break;
          case 14:
            TextureManager.drawSprite(frameH[idx], screenX, screenY);
            break;
          case 15:
            TextureManager.drawSprite(frameI[idx], screenX, screenY, angle * 360 >> 16);
            break;
          case 10:
            // heat 0..65536 maps to frames 123..129 here and to 130..138 for type 12.
            TextureManager.drawSprite((heat * 6 >> 16) + 123, screenX, screenY);
            break;
          case 12:
            TextureManager.drawSprite((heat * 8 >> 16) + 130, screenX, screenY);
            break;
          case 16:
            TextureManager.drawSprite(style + 258, screenX, screenY, angle * 360 >> 16, 255, scale);
            break;
          case 13: } } break;
      case 0:
        // Layer 0 draws only after setFlagEnabled(true), using the odd entry of each pair at a
        // 6-pixel offset; type 3 uses sprite 60 in every style.
        if (flagEnabled) {
          if (type != 4) {
            int idx = style << 1;
            if (flipTable[type] != false) {
              idx <<= 1;
              if (!active) {
                idx += 2;
              }
            }
            screenX += 6;
            screenY += 6;
            idx++;
            switch (type) {
            case 0:
              if (frameA[idx] != -1)
                TextureManager.drawSprite(frameA[idx], screenX, screenY);
              break;
            case 1:
              if (frameB[idx] != -1)
                TextureManager.drawSprite(frameB[idx], screenX, screenY, angle * 360 >> 16);
              break;
            case 2:
              if (frameC[idx] != -1)
                TextureManager.drawSprite(frameC[idx], screenX, screenY, angle * 360 >> 16);
              break;
            case 3:
              TextureManager.drawSprite(60, screenX, screenY);
              break;
            case 6:
              if (frameD[idx] != -1)
                TextureManager.drawSprite(frameD[idx], screenX, screenY);
              break;
            case 8:
              if (frameE[idx] != -1)
                TextureManager.drawSprite(frameE[idx], screenX, screenY);
              break;
            case 9:
              if (frameF[idx] != -1)
                TextureManager.drawSprite(frameF[idx], screenX, screenY, angle * 360 >> 16);
              break;
            case 11:
              if (frameG[idx] != -1)
                TextureManager.drawSprite(frameG[idx], screenX, screenY);
              break;
            case 15:
              if (frameI[idx] != -1)
                TextureManager.drawSprite(frameI[idx], screenX, screenY, angle * 360 >> 16);
            case 4:
            case 5:
            case 7:
            case 10: } } }  break;
      case 2:
        // Layer 2 draws only active type-8 creatures.
        if ((type == 8) && (active)) {
          int tick = (int)GameClock.getGameTime();
          // Game time is shifted into a 16-bit angle before conversion to degrees, so the wobble
          // repeats every 1024 time units horizontally and every 2048 vertically.
          int wobbleX = Camera.toCells(SinTable.sin((tick << 6 & 0xFFFF) * 360 >> 16) * 6);
          int wobbleY = Camera.toCellCount(SinTable.cos((tick << 5 & 0xFFFF) * 360 >> 16) * 6);

          int size = animPhase >> 7;

          int spriteA;
          int spriteB;
          // Style 1 uses sprite 68 twice, style 2 uses sprite 67 twice, and other styles use one
          // of each.
          if (sub == 1) {
            spriteB = spriteA = 1;
          } else if (sub == 2) {
            spriteB = spriteA = 0;
          } else {
            spriteA = 0;
            spriteB = 1;
          }

          // fixed-point angle (0..65535) to degrees
          int angleOff = (angle * 360 >> 16) + 270;

          // Four sprites form two mirrored pairs around the centre, and the second sprite of each
          // pair is turned 180 degrees; animPhase >> 7 is passed as their scale.
          TextureManager.drawSprite(spriteA + 67, screenX + wobbleX, screenY + wobbleY, angleOff, 128, size);

          TextureManager.drawSprite(spriteB + 67, screenX + wobbleX, screenY + wobbleY, angleOff + 180, 128, size);

          TextureManager.drawSprite(spriteA + 67, screenX - wobbleX, screenY - wobbleY, angleOff, 128, size);

          TextureManager.drawSprite(spriteB + 67, screenX - wobbleX, screenY - wobbleY, angleOff + 180, 128, size);
        }
      }
    }
  }

  /**
   * Needs the array created by initModifiers; raising handlerIndex is what makes the new modifier
   * visible to tick and triggerEvent.
   */
  public final void addModifier(EffectModifier modifier) {
    modifiers[handlerIndex] = modifier;
    handlerIndex += 1;
  }

  /**
   * Events and emitter changes run only when the flag actually flips; active is written either
   * way.
   */
  public final void setActive(boolean on) {
    if (active != on) {
      if (on) {
        EffectController.applyEntityEvent(3, this);
        // A type-13 creature restarts its countdown from the full duration each time it turns on.
        if (type == 13)
          stepTimer = stepDuration;
      }
      else {
        // Turning off while faster than 131072 fires event 8 before the controller is told.
        if (speed > 131072) {
          triggerEvent(8);
        }
        EffectController.applyEntityEvent(4, this);
        // A pending charge ends with the event for its side, 13 for side 0 and 15 for side 1, and
        // both charges are cleared; a lastEvent of 2 clears them without an event.
        if (lastEvent != -1) {
          switch (lastEvent) {
          case 0:
            triggerEvent(13);
            break;
          case 1:
            triggerEvent(15);
          }

          lastEvent = -1;
          rightCharge = 0;
          leftCharge = 0;
        }
      }

      // Emitters restart from the current position, velocity and angle, tagged with slot.
      if (emitterA != null) {
        if (on)
          emitterA.start(slot, posX, posY, velX, velY, angle);
        else
          emitterA.stop();
      }
      if (emitterB != null) {
        if (on)
          emitterB.start(slot, posX, posY, velX, velY, angle);
        else
          emitterB.stop();
      }
    }
    active = on;
  }

  /**
   * Only type 8 does anything. Style 0 builds both emitters with a 180 sweep, style 1 only
   * emitterB and style 2 only emitterA with 360, and other styles build none. active is cleared
   * first so setActive(true) sees a change and starts them.
   */
  public final void activate() {
    if (type == 8) {
      slot = -1;
      int sweep = 360;
      if (style == 0)
        sweep = 180;
      if ((style == 0) || (style == 2)) {
        emitterA = new ParticleEmitter(ParticleSystem.getEmitter(19), 2, 50);
        emitterA.setSpread(sweep);
      }
      if ((style == 1) || (style == 0)) {
        emitterB = new ParticleEmitter(ParticleSystem.getEmitter(20), 2, 50);
        emitterB.setSpread(sweep);
      }
      active = false;
      setActive(true);
    }
  }

  public final void setVariant(int variant) { this.variant = variant; }

  public final void setSizeScale(int x, int y) {
    sizeX = x;
    sizeY = y;
    // The long casts keep the squares from overflowing int before the sum is shifted right by 16
    // and passed to FixedMath.sqrt.
    radius = (int)FixedMath.sqrt((long) sizeX * sizeX + (long) sizeY * sizeY >> 16);
  }

  public final void setFlagEnabled(boolean enabled) {
    flagEnabled = enabled;
  }

  public final int getLevel()
  {
    return level;
  }

  /**
   * Only the first call with a positive count allocates; later calls keep the existing array and
   * its handlers.
   */
  public final void initModifiers(int count) {
    if ((modifiers == null) && (count > 0)) {
      handlerCount = count;
      handlerIndex = 0;
      modifiers = new EffectModifier[count];
    }
  }

  /**
   * Also sets home and resets prevX/prevY, so the next frame does not interpolate from an old
   * spot.
   */
  public final void setPosition(int x, int y) {
    homeX = x;
    homeY = y;
    posX = x;
    posY = y;
    prevX = x;
    prevY = y;
  }

  public final void setOneShot(boolean oneShot) {
    this.oneShot = oneShot;
  }

  public final MotionAccumulator getMotion()
  {
    return motion;
  }

  public final void setTint(int tint) {
    this.tint = tint;
  }

  /**
   * Unlike teleport, this leaves prevX/prevY alone, so drawSprite slides from the previous
   * position toward this one.
   */
  public final void moveTo(int x, int y) {
    posX = x;
    posY = y;
  }

  /**
   * Leaving aim goes to state 0 whenever flag is nonzero, which includes the initial -1, and to
   * state 4 only when flag is 0.
   */
  public final void setAimMode(boolean aim) {
    if (aim)
      setState(5);
    else if (flag != 0)
      setState(0);
    else
      setState(4);
  }

  /**
   * Dereferences motion without a check, so only types with a MotionAccumulator may call this. The
   * averaged samples are applied once, then the accumulator is reset so they are not applied
   * again.
   */
  public final void updatePhysics()
  {
    if (motion.hasSamples()) {
      posX += motion.averageX();
      posY += motion.averageY();
      velX += motion.averageDx();
      velY += motion.averageDy();
      angularVel += motion.averageRotation();

      if (type == 0) {
        if (motion.isFlagged()) {
          AchievementChecker.onIdleTick(this);
        }
        // This local speed shadows the field and is never stored.
        int speed = FixedMath.magnitude(motion.averageDx(), motion.averageDy());
        if (variant == 0) {
          long now = GameClock.getGameTime();
          // Bonuses count only after more than 100 game-time units since the last damage text. A
          // non-positive bonus is still added to score, but it spawns no text and leaves
          // lastSpawnTime unchanged.
          if (now - lastSpawnTime > 100L) {
            int bonus = motion.peakBonus();
            if (bonus > 0) {
              DamageText.spawn(posX, posY, bonus);
              lastSpawnTime = now;
            }
            score += bonus;
          }
        }
        // Fires when net movement is under a quarter of the movement measured from absolute
        // values, meaning the samples largely cancel. The creature then fires event 11, turns off
        // and throws 64 particles.
        if (speed < FixedMath.magnitude(motion.averageAbsDx(), motion.averageAbsDy()) >> 2) {
          triggerEvent(11);
          setActive(false);
          ParticleSystem p = ParticleSystem.getEmitter(5);
          for (int n = 0; n < 64; n++) {
            // Offsets scale the byte by three quarters of sizeX: sizeX 64 gives factor 48, so a
            // byte of 255 gives 127 * 48 >> 8 = 23.
            int offX = ((SeedRandom.nextByte() - 128) * (sizeX * 192 >> 8) >> 8);
            int offY = ((SeedRandom.nextByte() - 128) * (sizeX * 192 >> 8) >> 8);
            p.spawn(offX + posX, offY + posY, SeedRandom.nextShort() - 32768 << 9, SeedRandom.nextShort() - 32768 << 9, SeedRandom.nextShort(), SeedRandom.nextShort() - 32768 >> 7, 0, 0, 65536, -(SeedRandom.nextByte() + 128 >> 1), -1, 0);
          }
        }
      }

      motion.reset();
    }
  }

  public final void setStyle(int style) {
    this.style = style;
  }

  /**
   * Moves without interpolation because the previous position is reset too.
   */
  public final void teleport(int x, int y) {
    posX = x;
    posY = y;
    prevX = x;
    prevY = y;
  }

  public final int getScore() {
    return score;
  }

  /**
   * A size of 32 gives radius 32 and sizeX = sizeY = 64.
   */
  public final void setBaseSize(int size) {
    baseSize = size;
    radius = size;
    sizeX = (size << 1);
    sizeY = (size << 1);
  }

  public final void setVelocity(int velX, int velY) {
    this.velX = velX;
    this.velY = velY;
  }

  public final int getType() {
    return type;
  }

  public final void setBaseAngle(int angle) {
    baseAngle = angle;
    this.angle = angle;
  }

  /**
   * Adds to velocity rather than position; tick applies it to position for type 0 only.
   */
  public final void nudge(int dx, int dy) {
    velX += dx;
    velY += dy;
  }

  public final int getVariant() {
    return variant;
  }

  public final void setAngle(int angle) {
    this.angle = angle;
  }

  public final void setAngularVel(int angularVel) {
    this.angularVel = angularVel;
  }

  public final boolean isActive() {
    return active;
  }

  /**
   * Counted down by dt in tick.
   */
  public final void stun() {
    stunTimer = 1000;
  }

  public final void setScale(int scale) {
    this.scale = scale;
  }

  public final void setGroup(int group) {
    this.group = group;
  }

  public final boolean isStunned() {
    return stunTimer > 0;
  }

  public final int getHeat() {
    return heat;
  }

  public final void setSlot(int slot) {
    this.slot = slot;
  }

  /**
   * A right charge takes precedence over a left one.
   */
  public final int getChargeFrame() {
    return rightCharge > 0 ? 117 : leftCharge > 0 ? 5 : 36;
  }

  public final void setAnimPhase(int phase) {
    animPhase = phase;
  }

  public final int getLastEvent() {
    return lastEvent;
  }

  public final void setParamA(int paramA)
  {
    this.paramA = paramA;
  }

  public final void setParamB(int paramB) {
    this.paramB = paramB;
  }

  /**
   * An inactive creature still counts as visible when idleFlagTable marks its type.
   */
  public final boolean isVisible() {
    return active ? true : idleFlagTable[type] != false;
  }

  public final void setParamC(int paramC)
  {
    this.paramC = paramC;
  }

  public final boolean hasIdleFlag() {
    return idleFlagTable[type] != false;
  }

  public final int getTint() {
    return tint;
  }

  public final void setParamD(int paramD)
  {
    this.paramD = paramD;
  }

  public final int getStyle() {
    return style;
  }

  public final void setParamE(int paramE)
  {
    this.paramE = paramE;
  }

  public final int getBaseSize() {
    return baseSize;
  }

  public final void setStepInterval(int stepInterval)
  {
    this.stepInterval = stepInterval;
  }

  public final int getSizeX() {
    return sizeX;
  }

  /**
   * Also restarts the countdown at the new duration.
   */
  public final void setStepDuration(int stepDuration) {
    this.stepDuration = stepDuration;
    stepTimer = stepDuration;
  }

  public final int getSizeY()
  {
    return sizeY;
  }

  public final void setWindup(int windup) {
    this.windup = windup;
  }

  public final int getRadius() {
    return radius;
  }

  public final void setWindupAlt(int windupAlt) {
    this.windupAlt = windupAlt;
  }

  public final int getX() {
    return posX;
  }

  public final void setTarget(int target) {
    this.target = target;
  }

  public final int getY() {
    return posY;
  }

  public final void setComboCount(int comboCount) {
    this.comboCount = comboCount;
  }

  public final int getHomeX() {
    return homeX;
  }

  public final void setFlag(int flag) {
    this.flag = flag;
  }

  public final int getHomeY() {
    return homeY;
  }

  public final void tick(int dt) {
    // While stunned the timer counts down and is clamped at 0, and only the meter refresh runs, so
    // charges, animation, press tracking, modifiers and movement all pause.
    if (stunTimer > 0) {
      stunTimer -= dt;
      if (stunTimer < 0)
        stunTimer = 0;
      if (lastEvent != -1)
        EffectController.updateMeter(this);
    }
    else {
      if ((rightCharge > 0) || (leftCharge > 0)) {
        // Drain is computed in long: speed 2097152 with dt 16 gives 8192 per tick, so a charge of
        // 3 (196608) lasts 24 ticks. A stopped creature never drains, and when both sides are
        // charged only the right side drains.
        int drain = (int)((long) speed * dt >> 12);
        if (rightCharge > 0) {
          rightCharge -= drain;
          if (rightCharge <= 0) {
            rightCharge = 0;
            triggerEvent(15);
            lastEvent = -1;
          } else {
            EffectController.updateMeter(this);
            sparkTimer -= drain;
            // A spark spawns each time 917504 of charge has drained, and only while moving.
            if ((sparkTimer <= 0) && (speed > 0)) {
              sparkTimer = 917504;
              ParticleSystem.getEmitter(10).spawn(posX, posY, 0, 0, SeedRandom.nextShort(), 0, 0xE000 + (SeedRandom.nextShort() >> 2), 0, 0, 0, -1, 0);
            }
          }
        }
        else if (leftCharge > 0) {
          leftCharge -= drain;
          if (leftCharge <= 0) {
            leftCharge = 0;
            triggerEvent(13);
            lastEvent = -1;
          } else {
            EffectController.updateMeter(this);
            sparkTimer -= drain;
            if ((sparkTimer <= 0) && (speed > 0)) {
              sparkTimer = 917504;
              ParticleSystem.getEmitter(9).spawn(posX, posY, 0, 0, SeedRandom.nextShort(), 0, 0xE000 + (SeedRandom.nextShort() >> 2), 0, 0, 0, -1, 0);
            }
          }
        }
      }

      typeSwitch:
      switch (type) {
      case 0:
        if (!active)
          break;
        // Above 15728640, type 0 enters state 2 from any other state.
        if ((state != 2) && (speed > 15728640)) {
          setState(2);
        }
        // Heat climbs by 40 * dt in state 4 and falls by 60 * dt otherwise; at dt 16 a full 65536
        // takes 103 ticks to build and 69 to drain.
        if (state == 4) {
          if (heat < 65536) {
            heat += 40 * dt;
            if (heat > 65536)
              heat = 65536;
          }
        }
        else if (heat > 0) {
          heat -= 60 * dt;
          if (heat < 0) {
            heat = 0;
          }
  
        }
  
        switch (state) {
        case 0:
          // In state 0, stateTimer is the wait before a random sequence. When it runs out, walk,
          // jump, hurt and death each have a 1/16 chance and runSequence takes the remaining
          // 12/16.
          if (stateTimer > 0) {
            stateTimer -= dt;
            if (stateTimer <= 0)
              switch (SeedRandom.nextShort() * 16 >> 16) {
              case 0:
                setSequence(walkSequence);
                break;
              case 1:
                setSequence(jumpSequence);
                break;
              case 2:
                setSequence(hurtSequence);
                break;
              case 3:
                setSequence(deathSequence);
                break;
              default:
                setSequence(runSequence);
              }
          }
          // While stateTimer is not positive, the chosen sequence plays once; when its phase
          // reaches 65536 it returns to idleSequence with a new wait of nextShort() * 400 >> 16
          // plus 100. During a wait seqOffset is held at 0.
          if (stateTimer <= 0) {
            this.seqOffset += sequence.getOffset() * dt;
            if (this.seqOffset >= 65536) {
              this.seqOffset = 0;
              stateTimer = ((SeedRandom.nextShort() * 400 >> 16) + 100);
              setSequence(idleSequence);
            }
            break typeSwitch;
          }
          this.seqOffset = 0;
          break typeSwitch;
        case 1:
          // State 1 plays until stateTimer passes 262144, four full phase cycles, then returns to
          // state 0; seqOffset copies the unmasked timer because break typeSwitch skips the final
          // mask.
          stateTimer += sequence.getOffset() * dt;
          if (stateTimer > 262144) {
            stateTimer = 0;
            setState(0);
          }
  
          this.seqOffset = stateTimer;
  
          break typeSwitch;
        case 2:
          // State 2 runs the phase backwards in proportion to speed; once speed drops below the
          // threshold, the negative speed becomes the phase velocity for state 3.
          this.seqOffset -= (speed * dt >> 18);
          this.seqOffset &= 65535;
          if (speed < 15728640) {
            stateTimer = -speed;
            setState(3);
          }
  
          break;
        case 3:
          // State 3 springs the phase back to 0. The signed offset pulls the velocity, each tick
          // keeps 65296/65536 of it, and the phase moves by velocity * dt >> 18; an offset of 4096
          // takes 131072 off the velocity. It settles within 2048 of 0 with velocity under
          // 5242880, then moves to state 1 if flag is nonzero and to 4 otherwise.
          int offset = this.seqOffset;
          if (offset >= 32768) {
            offset -= 65536;
          }
          if ((Math.abs(offset) < 2048) && (Math.abs(stateTimer) < 5242880)) {
            this.seqOffset = 0;
            stateTimer = 0;
            if (flag != 0)
              setState(1);
            else
              setState(4);
          }
          else {
            stateTimer -= (offset << 5);
            stateTimer = (int)(stateTimer * 65296L >> 16);
            this.seqOffset += (stateTimer * dt >> 18);
          }
          break;
        case 4:
          if (sequence != null) {
            this.seqOffset += sequence.getOffset() * dt;
          }
  
          break typeSwitch;
        case 5:
          // State 5 spawns a particle each time its phase wraps; the mask after this switch brings
          // the phase back into 0..65535, and only states 2, 3 and 5 reach that mask.
          this.seqOffset += dt * 48;
          if (this.seqOffset >= 65536)
            ParticleSystem.getEmitter(8).spawn(posX, posY, velX + (SeedRandom.nextShort() - 32768 << 10), velY, 0, 0, 32768 + (SeedRandom.nextShort() >> 1), 0, 0, 0, 0, 0);
        }
  
        this.seqOffset &= 65535;
  
        break;
      case 3:
        if (!active)
          break;
        // Type 3 turns by -16 * dt and advances its frame timer by 60 * dt, both wrapped to 16
        // bits.
        angle += (dt * -16);
        angle &= 65535;
        stateTimer += (dt * 60);
        stateTimer &= 65535;
  
        break;
      case 6:
        if (!active)
          break;
        stateTimer += (dt * 190);
        stateTimer &= 65535;
  
        break;
      case 7:
        // emitterA is dereferenced unchecked, so setEmitterA must be called before a type-7
        // creature ticks; it turns off once the emitter stops running.
        if ((!emitterA.isRunning()) && (active))
          setActive(false);
        break;
      case 10:
      case 12:
        // Types 10 and 12 fill heat by 160 * dt while active and not pressed on the previous tick,
        // and empty it otherwise; at dt 16 that is 2560 per tick, about 26 ticks from end to end.
        if ((active) && (!wasPressed)) {
          if (heat < 65536) {
            heat += (dt * 160);
          }
          if (heat > 65536)
            heat = 65536;
        } else {
          if (heat > 0) {
            heat -= (dt * 160);
          }
          if (heat < 0) {
            heat = 0;
          }
  
        }
        break;
      case 13:
        if (!active)
          break;
        // Type 13 fires event 10 each time its countdown expires. A one-shot then turns off;
        // otherwise stepInterval is added to the overshoot, so a timer at -3 with interval 100
        // becomes 97.
        stepTimer -= dt;
        if (stepTimer > 0) break;
        triggerEvent(10);
        if (oneShot) {
          stepTimer = 0;
          setActive(false);
        } else {
          stepTimer += stepInterval;
        }
      }
  
      if (active) {
        // Types 4 and 9 fire event 1 when a press starts and 2 when it ends. pressed is cleared
        // every tick, so markPressed must be called each tick to keep a press held, and paramE
        // resets to -1 once nothing is held.
        if ((type == 4) || (type == 9)) {
          if (pressed != wasPressed)
            if (pressed)
              triggerEvent(1);
            else {
              triggerEvent(2);
            }
        }
        wasPressed = pressed;
        pressed = false;
        if (!wasPressed) {
          paramE = -1;
        }
  
      }

      // Position is saved before modifiers and integration, so drawSprite interpolates across this
      // tick's movement.
      prevX = posX;
      prevY = posY;
      if (modifiers != null) {
        for (int i = 0; i < handlerIndex; i++) {
          EffectModifier modifier = modifiers[i];
  
          modifier.apply(dt, 0, this);
        }
      }
      if (active) {
        if (type != 0) {
          // Other types only rotate here, by angularVel * dt >> 12; this method never moves them.
          angle += (angularVel * dt >> 12);
          angle &= 65535;
        }
        if (type == 0) {
          posX += (velX * dt >> 12);
          posY += (velY * dt >> 12);
          int speed = FixedMath.magnitude(velX, velY);
          // Crossing above 1048576 fires event 7, and falling back to it or below fires event 8
          // and zeroes the velocity.
          if (speed > 1048576) {
            if (this.speed <= 1048576)
              triggerEvent(7);
            // turn toward the direction of travel
            int turn = ((SliderLayout.computeAngle(velX, velY) + 16384 & 0xFFFF) - angle & 0xFFFF);
            // turn is the 16-bit gap to the heading a quarter turn past the velocity direction.
            // The angle closes 16/256 of it per tick the short way round, so a turn of 8192 adds
            // 512 and one of 57344 subtracts 512.
            if ((0xFFFF & turn) < 32768)
              angle += (turn * 16 >> 8);
            else
              angle -= ((65536 - turn) * 16 >> 8);
          }
          else if (this.speed >= 1048576) {
            triggerEvent(8);
            velX = 0;
            velY = 0;
            this.speed = 0;
          }
          // Stores the local magnitude, which replaces the zero written just above when the
          // creature stops.
          this.speed = speed;
        } else {
          int speed = 0;
          // Other types count as moving above 131072 or with a spin above 768. Event 7 fires when
          // movement starts and event 8 once velocity is zero and spin is at most 768; slower
          // movement is snapped to zero velocity.
          if ((velX == 0) && (velY == 0) && (Math.abs(angularVel) <= 768))
          {
            if (airborne) {
              airborne = false;
              triggerEvent(8);
            }
          } else {
            if ((velX != 0) || (velY != 0)) {
              speed = FixedMath.magnitude(velX, velY);
            }
            if (((speed > 131072) || (Math.abs(angularVel) > 768)) && (!airborne)) {
              airborne = true;
              triggerEvent(7);
            }
            if (speed <= 131072) {
              speed = 0;
              velX = 0;
              velY = 0;
            }
          }

          this.speed = speed;
        }
        if (emitterA != null) {
          emitterA.setPosition(posX, posY);
          emitterA.setVelocity(velX, velY);
          // emitterA points a quarter turn ahead for type 8, and emitterB points three quarters of
          // a turn ahead for every type.
          if (type == 8)
            emitterA.setAngle(angle + 16384);
          else
            emitterA.setAngle(angle);
          emitterA.update(dt);
        }
        if (emitterB != null) {
          emitterB.setPosition(posX, posY);
          emitterB.setVelocity(velX, velY);
          emitterB.setAngle(angle + 49152);
          emitterB.update(dt);
        }
      }
    }
  }
}
