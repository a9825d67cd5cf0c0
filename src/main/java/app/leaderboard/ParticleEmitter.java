/*
 * Pools 2D particles in a static table of 25 emitters that initPresets() fills and destroy()
 * drops. Each preset array has eight header values, then (op, value, duration) step triples ending
 * at -1 or 7, then sprite ids ending at -1; the constructor splits it by recording headerEnd and
 * stepCount. spawn() claims a free slot in round-robin order, updateAll() moves the particles in
 * fixed point, runs their step programs and kills them, and drawAll() draws one group's live
 * particles with a sprite chosen from timeStep. updateAll(), drawAll() and getEmitter() index the
 * table without a null check, so initPresets() must run first.
 */
package app.leaderboard;

import app.actor.Actor;
import app.actor.Camera;
import app.actor.PhysicsWorld;
import app.social.LeaderboardFetchTask;
import app.render.sprite.SpriteManager;
import app.tables2.LcgRandom;

public final class ParticleEmitter {
   private static ParticleEmitter[] emitters;
   private static final int[] presetStar = new int[] {0, 3, 600, 0, 0, 160, 0, -1, -1, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, -1};
   private static final int[] presetFlare = new int[] {6, 3, 100, 0, 700000, 170, 0, -1, 0, 0, 500, 7, 288, 289, 290, 291, 292, 293, 294, 295, 288, -1};
   private static final int[] presetPuff = new int[] {6, 3, 0, 0, 0, 200, 0, -1, 2, -32, 800, -1, 285, 286, 287, 286, -1};
   private static final int[] presetConfetti = new int[] {14, 3, 320, 0, 0, 0, 0, -1, 1, 0, 0, 2, 512, 768, 2, -512, 1048575, -1, 296, 297, 298, 299, 300, 301, -1};
   private static final int[] presetSmoke = new int[] {7, 3, 320, 0, 0, 0, 0, -1, 1, 0, 0, 4, 51, 0, 2, 512, 512, 4, 0, 0, 2, -512, 1048575, -1, 302, -1};
   private static final int[] presetRing = new int[] {0, 3, 300, 0, 0, 300, 2, -1, -1, 303, 304, 305, 306, 307, 308, 309, -1};
   private static final int[] presetWisp = new int[] {0, 3, 300, 0, 0, 300, 2, -1, -1, 310, 311, 312, 313, 314, 315, 316, -1};
   private static final int[] presetSpiral = new int[] {14, 3, 170, 0, -33200, 0, 0, -1, 1, 0, 0, 4, 8, 0, 2, 128, 1536, 2, -256, 1048575, -1, 317, 318, 319, 320, -1};
   private static final int[] presetGlowA = new int[] {15, 2, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 640, 4096, 2, -32, 1048575, -1, 321, 322, 323, 324, -1};
   private static final int[] presetGlowB = new int[] {15, 2, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 640, 4096, 2, -32, 1048575, -1, 325, 326, 327, 328, -1};
   private static final int[] presetSpark = new int[] {7, 1, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 512, 256, 2, -128, 1048575, -1, 329, -1};
   private static final int[] presetPing = new int[] {11, 3, 80, 0, 0, 0, 0, -1, -1, 331, 332, 333, -1};
   private static final int[] presetDust = new int[] {6, 3, 80, 0, 0, 0, 0, -1, 1, 0, 0, 4, 32, 0, 2, 512, 256, 2, -128, 1048575, -1, 334, -1};
   private static final int[] presetShockwave = new int[] {6, 4, 80, 0, 0, 0, 0, -1, 1, 32768, 0, 4, 128, 256, 2, -128, 1048575, -1, 362, -1};
   private static final int[] presetFirework = new int[] {38, 3, 20, 0, 0, 200, 1, 150, 1, 0, 0, 2, 512, 256, 2, -128, 8192, -1, 338, 339, 340, 341, -1};
   private static final int[] presetBubble = new int[] {7, 3, 80, 0, 0, 0, 0, -1, 1, 0, 0, 2, 192, 256, 2, -192, 768, -1, 342, -1};
   private static final int[] presetSplash = new int[] {27, 3, 80, 64000, 1, 0, 0, -1, -1, 335, 336, 337, -1};
   private static final int[] presetRain = new int[] {5, 3, 40, -15000, -42400, 60, 1, -1, 6, -64, 0, 4, 7, 768, -1, 52, 53, 54, 55, 56, 57, 58, 59, 58, 57, 56, 55, 54, 53, 52, -1};
   private static final int[] presetDrip = new int[] {6, 2, 40, -9000, -25440, 0, 1, -1, 2, -14, 0, 4, -1, 0, -1, 60, -1};
   private static final int[] presetLeft = new int[] {18, 2, 110, 64000, 32, 0, 0, -1, 1, 0, 0, 2, 576, 96, 2, -256, 288, -1, 345, -1};
   private static final int[] presetRight = new int[] {18, 2, 110, -64000, 32, 0, 0, -1, 1, 0, 0, 2, 160, 288, 2, -368, 288, -1, 345, -1};
   private static final int[] presetCloud = new int[] {11, 1, 40, 0, 254400, 0, 0, -1, 1, 0, 0, 2, 672, 288, 2, -112, 288, -1, 616, 617, 618, -1};
   private static final int[] presetFog = new int[] {65, 0, 20, 0, 254400, 0, 0, -1, -1, 619, -1};
   private static final int[] presetSnow = new int[] {7, 0, 530, 0, 0, 0, 0, -1, -1, 620, -1};
   private static final int[] presetLeaf = new int[] {7, 1, 0, 0, 0, 0, 0, -1, 1, 0, 0, 2, 512, 256, 2, -128, 1048575, -1, 330, -1};
   /**
    * Countdown to the next wrap; it is reloaded with period when it drops below 0, and clamped to
    * 0 if dt exceeded a whole period.
    */
   private int timer;
   /**
    * True only during an updateAll() call in which timer wrapped; it gates modifier emission (flag
    * 32).
    */
   private boolean wrapped;
   /**
    * liveCount tracks the number of true entries because only spawn(), kill() and resetAll()
    * change them.
    */
   private boolean active[];
   /**
    * Time left on each slot's current step; 0 at spawn makes the first step run on the next
    * update, and -1 after a -1 step stops the program.
    */
   private int delay[];
   /**
    * Offset of the current triple from config[8]: -1 before any step, then 0, 3, 6 and so on.
    */
   private int stepIndex[];
   private int layer[];
   private int floorY;
   /**
    * Value of config[1]; drawAll() draws only emitters whose group equals its argument.
    */
   private int group;
   /**
    * Kind id given by initPresets(), separate from the table index; only type 1 (puff on death)
    * and type 23 (floor kill) change behaviour here.
    */
   private int type;
   private int capacity;
   private int liveCount;
   private int lastSlot;
   private int[] config;
   /**
    * Value of config[0], read as bits: 1 spin, 2 alpha fade, 4 scaling, 8 random start frame, 16
    * homing, 32 modifier emission, 64 floor kill. Bits 1, 2 and 4 also enable the step program, so
    * 14 = 2|4|8 fades, scales and randomizes.
    */
   private int flags;
   /**
    * Value of config[2], a damping rate; each update removes v * maxDrift * dt >> 16 from each
    * velocity component.
    */
   private int maxDrift;
   /**
    * Value of config[4]; it is added to ySt per time unit, or, with flag 16, is the whole-unit
    * distance below which a homing particle dies.
    */
   private int accelY;
   /**
    * Value of config[3]; it is added to xSt per time unit, or, with flag 16, sets the strength of
    * the pull toward the target.
    */
   private int accelX;
   private int scaleStep[];
   /**
    * Fixed point in which 65536 draws at full size; with flag 4, reaching 0 kills the particle.
    */
   private int scale[];
   private int alphaStep[];
   /**
    * Kept in 0 to 65536 by a cap, and drawn as alpha * 255 >> 16, so 32768 gives 127; a value
    * below 0 kills the particle.
    */
   private int alpha[];
   private int angleStep[];
   /**
    * Stays in 0 to 65535 for one full turn, so 16384 draws at 90 degrees.
    */
   private int angle[];
   /**
    * Allocated only with flag 16; each id is looked up in the PhysicsWorld on every update.
    */
   private int targetIds[];
   /**
    * Animation phase with 65536 per cycle, advanced by timeStepRate * dt; it selects the sprite
    * from the list.
    */
   private int timeStep[];
   private int ySt[];
   /**
    * Positions in fixed point; velocity is added as v * dt >> 12 on each update.
    */
   private int xPos[];
   private int xSt[];
   private int yPos[];
   private int life[];
   private int timeStepRate;
   /**
    * Value of config[6]: bit 1 loops the animation and bit 2 kills at its end, while neither bit
    * holds the last frame; it applies only to particles whose life is nonzero.
    */
   private int lifeMode;
   /**
    * Value of config[7]; a negative value disables the timer, so wrapped keeps its last value.
    */
   private int period;
   private int stepCount;
   /**
    * Index in config of the first sprite id; stepCount is the number of ids that follow it.
    */
   private int headerEnd;
   /**
    * Secondary emitter fed by this emitter's particles when flag 32 is set; initPresets() gives
    * one only to emitters[14].
    */
   private Emitter modifier;

   /**
    * Copies the header out of config and sizes every per-slot array to capacity. Trace for
    * presetStar: config[8] is -1, so headerEnd is 9, and the next -1 at index 20 gives stepCount
    * 11 (ids 274 to 284).
    */
   private ParticleEmitter(int type, int capacity, int[] config) {
      this.type = type;
      this.capacity = capacity;
      this.config = config;
      this.flags = config[0];
      this.group = config[1];
      this.maxDrift = config[2];
      this.accelX = config[3];
      this.accelY = config[4];
      this.timeStepRate = config[5];
      this.lifeMode = config[6];
      this.period = config[7];
      this.timer = this.period;
      this.modifier = null;
      int i = 8;

      // Step triples follow the header; the sprite list starts after a -1 or 7 step.
      while (i < this.config.length) {
         // For presetConfetti the scan visits indices 8, 11 and 14 and stops at the -1 at 17, so
         // headerEnd is 18 and the six ids 296 to 301 follow.
         if (this.config[i] == -1 || this.config[i] == 7) {
            this.headerEnd = ++i;
            break;
         }

         i += 3;
      }

      for (i = this.headerEnd; i < this.config.length; i++) {
         if (this.config[i] == -1) {
            this.stepCount = i - this.headerEnd;
            break;
         }
      }

      this.active = new boolean[this.capacity];
      this.layer = new int[this.capacity];
      this.stepIndex = new int[this.capacity];
      this.delay = new int[this.capacity];
      this.xPos = new int[this.capacity];
      this.yPos = new int[this.capacity];
      this.xSt = new int[this.capacity];
      this.ySt = new int[this.capacity];
      this.life = new int[this.capacity];
      this.timeStep = new int[this.capacity];
      this.angle = new int[this.capacity];
      this.angleStep = new int[this.capacity];
      this.alpha = new int[this.capacity];
      this.alphaStep = new int[this.capacity];
      this.scale = new int[this.capacity];
      this.scaleStep = new int[this.capacity];
      // Target ids exist only for homing emitters, and setTargetId() checks for null.
      if ((this.flags & 16) != 0) {
         this.targetIds = new int[this.capacity];
      }
   }

   /**
    * Loads the sprite range, then builds all 25 emitters with 1 to 256 slots each. Slots 9 and 10
    * reuse type 8, slot 18 reuses type 17 and slot 21 reuses type 20.
    */
   public static void initPresets() {
      SpriteManager.loadRange(274, 72);
      emitters = new ParticleEmitter[25];
      emitters[3] = new ParticleEmitter(3, 8, presetStar);
      emitters[1] = new ParticleEmitter(1, 8, presetFlare);
      emitters[2] = new ParticleEmitter(2, 8, presetPuff);
      emitters[4] = new ParticleEmitter(4, 32, presetSmoke);
      emitters[0] = new ParticleEmitter(0, 128, presetConfetti);
      emitters[5] = new ParticleEmitter(5, 128, presetPing);
      emitters[6] = new ParticleEmitter(6, 8, presetRing);
      emitters[7] = new ParticleEmitter(7, 8, presetWisp);
      emitters[8] = new ParticleEmitter(8, 8, presetSpiral);
      emitters[9] = new ParticleEmitter(8, 256, presetGlowA);
      emitters[10] = new ParticleEmitter(8, 256, presetGlowB);
      emitters[11] = new ParticleEmitter(11, 128, presetSpark);
      emitters[12] = new ParticleEmitter(12, 8, presetDust);
      emitters[13] = new ParticleEmitter(13, 4, presetShockwave);
      emitters[14] = new ParticleEmitter(14, 64, presetFirework);
      emitters[15] = new ParticleEmitter(15, 256, presetBubble);
      emitters[16] = new ParticleEmitter(16, 256, presetSplash);
      emitters[17] = new ParticleEmitter(17, 1, presetRain);
      emitters[18] = new ParticleEmitter(17, 1, presetDrip);
      emitters[19] = new ParticleEmitter(19, 256, presetLeft);
      emitters[20] = new ParticleEmitter(20, 256, presetRight);
      emitters[21] = new ParticleEmitter(20, 32, presetCloud);
      emitters[22] = new ParticleEmitter(22, 64, presetSnow);
      emitters[23] = new ParticleEmitter(23, 8, presetFog);
      emitters[24] = new ParticleEmitter(24, 8, presetLeaf);
      // The modifier wraps emitters[15] and is attached to emitters[14], whose flags (38) include
      // 32, so each particle of emitters[14] feeds the modifier on every period wrap.
      Emitter modifier = new Emitter(emitters[15], 0, -1);
      modifier.setRotationJitter(0, 65536);
      modifier.setAlpha(1048576, 16777216);
      modifier.setScale(0, 65536, -120, 240);
      modifier.setGravity(-1, 0);
      emitters[14].modifier = modifier;
   }

   /**
    * Advances every emitter by dt. For each live slot it applies life, movement, animation, step
    * program, fade, scale, spin, homing or acceleration, damping, modifier emission and the floor
    * test, in that order; a kill skips the rest of that slot.
    */
   public static void updateAll(int dt, PhysicsWorld world) {
      for (int index = 0; index < 25; index++) {
         if (emitters[index] != null) {
            ParticleEmitter emitter = emitters[index];
            if (emitter.period >= 0) {
               emitter.timer -= dt;
               // Wrap example: with period 150, timer 20 and dt 30, the timer drops to -10, is
               // reloaded to 140, and wrapped is true for this call.
               if (emitter.timer < 0) {
                  emitter.wrapped = true;
                  emitter.timer += emitter.period;
                  if (emitter.timer < 0) {
                     emitter.timer = 0;
                  }
               } else {
                  emitter.wrapped = false;
               }
            }

            int updated = 0;

            // The scan stops after liveCount survivors have been handled, and kill() lowers
            // liveCount, so slots after the last live one are not visited.
            for (int slot = 0; slot < emitter.capacity; slot++) {
               if (updated >= emitter.liveCount) {
                  break;
               }

               if (emitter.active[slot]) {
                  // Positive life counts down and kills the particle at 0; life of 0 or below is
                  // never counted down.
                  if (emitter.life[slot] > 0) {
                     emitter.life[slot] -= dt;
                     if (emitter.life[slot] <= 0) {
                        emitter.kill(slot);
                        continue;
                     }
                  }

                  // Example: xSt 4096 with dt 16 moves xPos by 16.
                  emitter.xPos[slot] += emitter.xSt[slot] * dt >> 12;
                  emitter.yPos[slot] += emitter.ySt[slot] * dt >> 12;
                  emitter.timeStep[slot] += emitter.timeStepRate * dt;
                  // At the end of an animation cycle, a particle with life 0 dies. Others loop
                  // (lifeMode bit 1), die (bit 2), or freeze at phase 65535, which shows the last
                  // sprite.
                  if (emitter.timeStep[slot] >= 65536) {
                     if (emitter.life[slot] != 0) {
                        if ((emitter.lifeMode & 1) != 0) {
                           emitter.timeStep[slot] &= 65535;
                        } else {
                           if ((emitter.lifeMode & 2) != 0) {
                              emitter.kill(slot);
                              continue;
                           }

                           emitter.timeStep[slot] = 65535;
                        }
                     } else {
                        emitter.kill(slot);
                        continue;
                     }
                  }

                  if (emitter.flags != 0) {
                     // Runs one step whenever the delay runs out. For presetConfetti the steps set
                     // alpha to 0, then alphaStep 512 for 768 units, then alphaStep -512 for
                     // 1048575 units, before the -1 ends the program.
                     if ((emitter.flags & 7) != 0 && emitter.delay[slot] >= 0) {
                        emitter.delay[slot] -= dt;
                        if (emitter.delay[slot] < 0) {
                           if (emitter.stepIndex[slot] == -1) {
                              emitter.stepIndex[slot] = 0;
                           } else {
                              emitter.stepIndex[slot] += 3;
                           }

                           int step = emitter.stepIndex[slot] + 8;
                           int duration = emitter.config[step + 2];
                           int value = emitter.config[step + 1];
                           emitter.delay[slot] = duration;
                           switch (emitter.config[step]) {
                              case -1:
                                 emitter.delay[slot] = -1;
                                 break;
                              case 1:
                                 emitter.alpha[slot] = value;
                                 break;
                              case 2:
                                 emitter.alphaStep[slot] = value;
                                 break;
                              case 3:
                                 emitter.scale[slot] = value;
                                 break;
                              case 4:
                                 emitter.scaleStep[slot] = value;
                                 break;
                              case 5:
                                 emitter.angle[slot] = value;
                                 break;
                              case 6:
                                 emitter.angleStep[slot] = value;
                                 break;
                              // Here continue also leaves the slot's update, skipping fade,
                              // movement effects and the updated count.
                              case 7:
                                 emitter.kill(slot);
                                 continue;
                           }
                        }
                     }

                     if ((emitter.flags & 2) != 0) {
                        // With alphaStep 512 and dt 16, alpha rises by 8192 per update and reaches
                        // the 65536 cap in eight updates from 0.
                        emitter.alpha[slot] += emitter.alphaStep[slot] * dt;
                        if (emitter.alpha[slot] < 0) {
                           emitter.kill(slot);
                           continue;
                        }

                        if (emitter.alpha[slot] > 65536) {
                           emitter.alpha[slot] = 65536;
                        }
                     }

                     if ((emitter.flags & 4) != 0) {
                        emitter.scale[slot] += emitter.scaleStep[slot] * dt;
                        if (emitter.scale[slot] <= 0) {
                           emitter.kill(slot);
                           continue;
                        }
                     }

                     if ((emitter.flags & 1) != 0) {
                        emitter.angle[slot] += emitter.angleStep[slot] * dt;
                        emitter.angle[slot] &= 65535;
                     }
                  }

                  // Flag 16 replaces plain acceleration with a pull toward targetIds[slot]. The
                  // offset is scaled to a 65536-length vector using lengthFixed's result,
                  // multiplied by accelX * dt and added to velocity; with no world or no actor,
                  // nothing changes.
                  if ((emitter.flags & 16) != 0) {
                     if (world != null) {
                        Actor target = world.getSprite(emitter.targetIds[slot]);
                        if (target != null) {
                           long dx = target.getWorldX() - emitter.xPos[slot];
                           long dy = target.getWorldY() - emitter.yPos[slot];
                           int distance = LeaderboardFetchTask.lengthFixed((int) dx, (int) dy);
                           if (distance >> 16 < emitter.accelY) {
                              emitter.kill(slot);
                              continue;
                           }

                           dx = (dx << 16) / distance;
                           dy = (dy << 16) / distance;
                           int pushX = (int)(dx * emitter.accelX * dt >> 16);
                           int pushY = (int)(emitter.accelX * dy * dt >> 16);
                           emitter.xSt[slot] += pushX;
                           emitter.ySt[slot] += pushY;
                        }
                     }
                  } else {
                     if (emitter.accelX != 0) {
                        emitter.xSt[slot] = emitter.xSt[slot] + emitter.accelX * dt;
                     }

                     if (emitter.accelY != 0) {
                        emitter.ySt[slot] = emitter.ySt[slot] + emitter.accelY * dt;
                     }
                  }

                  if (emitter.maxDrift > 0) {
                     // Damping example: xSt 65536 with maxDrift 320 and dt 1 loses 320, leaving
                     // 65216.
                     emitter.xSt[slot] -= (int)((long)emitter.xSt[slot] * emitter.maxDrift * dt >> 16);
                     emitter.ySt[slot] -= (int)((long)emitter.ySt[slot] * emitter.maxDrift * dt >> 16);
                  }

                  // Fires only on a wrapped update, so a presetFirework particle passes its
                  // position and velocity to the modifier once every 150 units.
                  if ((emitter.flags & 32) != 0 && emitter.modifier != null && emitter.wrapped) {
                     emitter.modifier.emitParticle(emitter.xPos[slot], emitter.yPos[slot], emitter.xSt[slot], emitter.ySt[slot]);
                  }

                  // Floor kill applies only to type 23 with flag 64, which in initPresets() is
                  // presetFog.
                  if ((emitter.flags & 64) != 0 && emitter.type == 23 && emitter.yPos[slot] > emitter.floorY) {
                     emitter.kill(slot);
                  }

                  updated++;
               }
            }
         }
      }
   }

   /**
    * Draws the live particles of emitters whose group equals argc. Flags 0 uses the plain draw;
    * otherwise angle in degrees, alpha from 0 to 255 and scale are passed, defaulting to 0, 255
    * and 65536 when their flag is off.
    */
   public static void drawAll(Camera camera, int argc) {
      for (int index = 0; index < 25; index++) {
         if (emitters[index] != null && emitters[index].group == argc) {
            ParticleEmitter emitter = emitters[index];
            if (emitter.liveCount > 0) {
               int frame = 255;
               int angle = 0;
               int scale = 65536;
               int drawn = 0;

               for (int slot = 0; slot < emitter.capacity; slot++) {
                  if (drawn >= emitter.liveCount) {
                     break;
                  }

                  if (emitter.active[slot]) {
                     drawn++;
                     // Example: with stepCount 11 and timeStep 32768 the index is 5, so the sixth
                     // id after headerEnd is drawn.
                     int spriteIndex = emitter.timeStep[slot] * emitter.stepCount >> 16;
                     int sprite = emitter.config[spriteIndex + emitter.headerEnd];
                     int screenX;
                     int screenY;
                     // Without a camera, fixed-point positions are converted straight to pixels.
                     if (camera != null) {
                        screenX = camera.toScreenX(emitter.xPos[slot]);
                        screenY = camera.toScreenY(emitter.yPos[slot]);
                     } else {
                        screenX = Camera.fixedToPixels(emitter.xPos[slot]);
                        screenY = Camera.fixedToPixelsScaled(emitter.yPos[slot]);
                     }

                     if (emitter.flags == 0) {
                        SpriteManager.drawSprite(sprite, screenX, screenY);
                     } else {
                        if ((emitter.flags & 2) != 0) {
                           frame = emitter.alpha[slot] * 255 >> 16;
                        }

                        if ((emitter.flags & 1) != 0) {
                           angle = (emitter.angle[slot] & 65535) * 360 >> 16;
                        }

                        if ((emitter.flags & 4) != 0) {
                           scale = emitter.scale[slot];
                        }

                        SpriteManager.drawSprite(sprite, screenX, screenY, angle, frame, scale);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Has no bounds or null check: argc must be 0 to 24, and initPresets() must have run.
    */
   public static ParticleEmitter getEmitter(int argc) {
      return emitters[argc];
   }

   /**
    * Leaves the table null; until initPresets() runs again only resetAll() accepts that state.
    */
   public static void destroy() {
      SpriteManager.unloadRange(274, 72);
      emitters = null;
   }

   /**
    * Frees every slot without calling kill(), so no death puffs are spawned.
    */
   public static void resetAll() {
      if (emitters != null) {
         for (int index = 0; index < 25; index++) {
            if (emitters[index] != null) {
               ParticleEmitter emitter = emitters[index];

               for (int slot = 0; slot < emitter.capacity; slot++) {
                  emitter.active[slot] = false;
               }

               emitter.liveCount = 0;
            }
         }
      }
   }

   /**
    * A dying type 1 particle spawns one puff in emitters[2] at the same spot, with full alpha and
    * scale and life 20000, so emitters[2] must exist.
    */
   private void kill(int slot) {
      if (this.type == 1) {
         emitters[2].spawn(this.xPos[slot], this.yPos[slot], 0, 0, 0, 0, 65536, 0, 65536, 0, 20000, 1);
      }

      this.active[slot] = false;
      this.liveCount--;
   }

   /**
    * Searches from the slot after the last one filled, wrapping around, and fills the first free
    * slot found. It returns that index, or -1 when all slots are active; the returned index is
    * what setTargetId() expects.
    */
   public final int spawn(int x, int y, int vx, int vy, int angle, int angleStep, int alpha, int alphaStep, int scale, int scaleStep, int life, int layerId) {
      int index = this.lastSlot;
      int count = 0;
      index++;

      while (count < this.capacity) {
         if (index >= this.capacity) {
            index = 0;
         }

         if (!this.active[index]) {
            this.lastSlot = index;
            this.active[index] = true;
            this.layer[index] = layerId;
            this.xPos[index] = x;
            this.yPos[index] = y;
            this.xSt[index] = vx;
            this.ySt[index] = vy;
            this.life[index] = life;
            this.alpha[index] = alpha;
            this.alphaStep[index] = alphaStep;
            this.stepIndex[index] = -1;
            this.delay[index] = 0;
            this.angle[index] = angle;
            this.angleStep[index] = angleStep;
            this.scale[index] = scale;
            this.scaleStep[index] = scaleStep;
            // With flag 8 the animation starts at a phase taken from LcgRandom.nextShort() instead
            // of 0.
            if ((this.flags & 8) != 0 && this.stepCount != 0) {
               this.timeStep[index] = this.stepCount * LcgRandom.nextShort() / this.stepCount;
            } else {
               this.timeStep[index] = 0;
            }

            this.liveCount++;
            return index;
         }

         index++;
         count++;
      }

      return -1;
   }

   public final void setFloorY(int floorYPixel) {
      this.floorY = floorYPixel;
   }

   /**
    * Ignored for a failed spawn (slot -1) and for emitters without flag 16.
    */
   public final void setTargetId(int slot, int id) {
      if (slot >= 0 && this.targetIds != null) {
         this.targetIds[slot] = id;
      }
   }
}
