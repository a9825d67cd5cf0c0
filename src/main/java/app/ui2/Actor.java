/*
 * A screen element whose int `type` (0 to 17) selects how it is sized, drawn, animated and answers
 * touch, for example an image, a text button, a scrolling text panel, a level tile, a toggle sweep
 * animation, a reel or a layout container. The constructor sizes the hit box from texture frames
 * or measured text. The input calls `checkHit`/`hitTest`, `dragAt` and `releaseAt` drive press,
 * drag and release through bits in `flags`, and each successful release leaves a pending bit for
 * `takePendingFlag`. `update(dt)` moves the fade level and per-type animation state, and `draw(cx,
 * cy)` renders at the actor position offset by the camera. The `draw` and `update` methods share
 * fadeLevel, sweepMode/sweepPos and the reversed bit.
 */
package app.ui2;

import app.effects.ButtonState;
import app.effects.FlingScroller;
import app.effects.LayoutUtil;
import app.effects.SoundEffects;
import app.physics.sim.Reel;
import app.util.tables.AngleTable;
import app.util.tables.SeedRandom;
import app.util.tables.StringTable;
import audio.SoundManager;
import e.a.a.a.timing.FrameClock;
import game.progress2.AchievementSet;
import game.progress2.TileMap;
import gl.texture.FontTables;
import gl.texture.GraphicsRenderer;
import gl.texture.TextureCache;

public final class Actor {
   /**
    * Shared by all actors; when false, `draw` skips outlines, sparkles and the type 7 overlay, and
    * type 7 `update` fades its overlay out.
    */
   public static boolean debugOverlay;
   private int posX;
   private int posY;
   private TextBanner banner;
   private ClipRegion clip;
   private ScrollBar scrollBar;
   private FlingScroller scroller;
   /**
    * Only stored and returned; behaviour is chosen by `type`, never by `kind`.
    */
   private int kind;
   private int type;
   private int imageId;
   /**
    * The low byte equal to 1 means active and touchable; 256 is pressed, 512 is release pending,
    * 1024 is reversed, and 2048 is set together with 512 on release and cleared by `reset`.
    */
   private int flags;
   /**
    * Scale passed to `drawScaled` while pressed; 81920 is 1.25 on the 65536 scale that types 6 and
    * 17 use when not pressed.
    */
   private int brightness;
   /**
    * Runs from 0 to 65536, where 65536 is full; nothing is drawn at 0.
    */
   private int fadeLevel;
   private String text;
   private int fontIndex;
   private boolean outlined;
   private int overlayId;
   private int enterSound;
   private int exitSound;
   /**
    * Holds the handle of the last enter sound; type 12 `releaseAt` checks its state.
    */
   private int soundHandle;
   private int flashTimer;
   /**
    * Chosen at random by type 17 `update`; 1 and 2 select altImageA and altImageB, and any other
    * value keeps imageId.
    */
   private int variant;
   private int altImageA;
   private int altImageB;
   /**
    * Frame ids for sweep modes 0, 1 and 2 (A, B, C); a trailing -1 in A or B marks that set as
    * looping.
    */
   private int[] frameSetA;
   private int[] frameSetB;
   private int[] frameSetC;
   private int overlayAlpha;
   private int lockImageId;
   private int lockTile;
   private Reel reel;
   private int sparkImageId;
   /**
    * 0 plays set A, 1 plays set B, and 2 plays set C as the transition between them.
    */
   private int sweepMode;
   /**
    * Progress through the current set on a 16-bit scale, where 0..65535 spans the whole set.
    */
   private int sweepPos;
   private int sweepTime;
   private int forwardSpeed;
   private int backwardSpeed;
   private boolean rated;
   private int ratingLevel;
   private boolean altStyle;
   private int achievementIndex;
   private LayoutContainer container;
   private String leftText;
   private String rightText;
   /**
    * The low nibble sets horizontal anchoring and the high nibble sets vertical anchoring for type
    * 14 in `draw`.
    */
   private int alignment;
   /**
    * True only while the last `checkHit` was inside the bounds; type 3 `dragAt` requires it before
    * scrolling.
    */
   private boolean hit;
   /**
    * Lazily allocated by `setSlot`; a value of -1 means the slot is empty.
    */
   private int[] slotIds;
   /**
    * Half extents of the hit and draw box around posX/posY; the `getWidth` and `getHeight` methods
    * return them doubled.
    */
   private int halfWidth;
   private int halfHeight;

   /**
    * Sizes the box by type from frame sizes or measured text; types 5, 9, 12 and 14 start at 0x0
    * until a setter resizes them.
    */
   public Actor(int kind, int type, int imageId, int flags) {
      this.kind = kind;
      this.type = type;
      this.imageId = imageId;
      this.posX = 0;
      this.posY = 0;
      this.flashTimer = 0;
      this.flags = flags;
      this.brightness = 81920;
      // An actor created active starts fully faded in, so it appears without a fade-in.
      if ((flags & 255) == 1) {
         this.fadeLevel = 65536;
      }

      this.overlayId = -1;
      this.overlayAlpha = 0;
      this.enterSound = -1;
      this.exitSound = -1;
      this.outlined = false;
      this.sparkImageId = -1;
      switch(type) {
      case 0:
      case 6:
      case 7:
      case 16:
      case 17:
         this.halfWidth = TextureCache.getFrameWidth(this.imageId) >> 1;
         this.halfHeight = TextureCache.getFrameHeight(this.imageId) >> 1;
         break;
      case 1:
         int w = 0;
         if (imageId >= 0) {
            this.text = StringTable.getString(imageId);
            w = FontTables.measureWidth(this.text, 1);
         }

         // Uses the same sizing as `setText`, so a later text change keeps a consistent height.
         this.halfWidth = LayoutUtil.totalExtent(w) >> 1;
         this.halfHeight = TextureCache.getFrameHeight(503) >> 1;
         break;
      case 2:
         String text = StringTable.getString(imageId);
         this.halfWidth = LayoutUtil.paddedExtent(FontTables.measureWidth(text, 1)) >> 1;
         this.halfHeight = TextureCache.getFrameHeight(503) >> 1;
         break;
      case 3:
         this.halfWidth = 0;
         this.halfHeight = 0;
         break;
      case 4:
         this.halfWidth = TextureCache.getFrameWidth(510) >> 1;
         this.halfHeight = TextureCache.getFrameHeight(510) >> 1;
         this.altStyle = false;
         this.rated = false;
         this.ratingLevel = 0;
         // For type 4, imageId is shown as a number rather than looked up as a string.
         this.text = "" + imageId;
         break;
      case 5:
      case 12:
         this.frameSetA = this.frameSetB = this.frameSetC = null;
         this.soundHandle = -1;
         break;
      case 8:
         this.reel = new Reel();
         this.halfWidth = this.reel.width() >> 1;
         this.halfHeight = TextureCache.getFrameHeight(361) >> 1;
         break;
      case 9:
         this.fontIndex = 1;
         break;
      case 10:
         this.halfWidth = (TextureCache.getFrameWidth(549) * 320 >> 8) + FontTables.measureWidth("000/000", 1) >> 1;
         this.halfHeight = TextureCache.getFrameHeight(549) >> 1;
         break;
      case 11:
         int tw = FontTables.measureWidth(StringTable.getString(imageId), 1);
         int colW = TextureCache.getFrameWidth(503);
         // round the text width up to whole middle segments, then add both end caps
         int rows = (tw + colW - 1) / colW;
         this.halfWidth = (rows * colW + TextureCache.getFrameWidth(501) + TextureCache.getFrameWidth(502)) >> 1;
         this.halfHeight = TextureCache.getFrameHeight(521) >> 1;
         break;
      case 13:
         this.halfWidth = TextureCache.getFrameWidth(544) >> 1;
         this.halfHeight = TextureCache.getFrameHeight(544) >> 1;
         break;
      case 15:
         // 410 is half of 820, which is the span of the three type 15 columns in `draw`.
         this.halfWidth = 410;
         this.halfHeight = FontTables.ascent[1] >> 1;
      }

   }

   /**
    * When expansion is allowed, the listed types accept a box with double the half extents, so a
    * drag may stray further before the press is lost; other types and fresh taps use the exact
    * box.
    */
   private boolean checkHit(int cx, int cy, boolean allowExpand) {
      boolean activated = false;
      if ((this.flags & 255) == 1) {
         int hw = this.halfWidth;
         int hh = this.halfHeight;
         if (allowExpand && (this.type == 6 || this.type == 4 || this.type == 1 || this.type == 2 || this.type == 0 || this.type == 5 || this.type == 12 || this.type == 16)) {
            hw <<= 1;
            hh <<= 1;
         }

         if (Math.abs(this.posX - cx) <= hw && Math.abs(this.posY - cy) <= hh) {
            // A press on a scrollable banner starts a drag at the touch y so that later `dragAt`
            // calls can scroll it.
            if (this.banner != null && this.scroller != null) {
               this.scroller.startDrag(cy);
               this.scrollBar.resetFadeTimer();
            }

            this.hit = true;
            // The enter sound plays only on the transition into pressed, not on every repeated hit
            // test while held.
            if ((this.flags & 256) == 0) {
               this.flags |= 256;
               if (this.enterSound >= 0) {
                  this.soundHandle = SoundEffects.startSoundFull(this.enterSound);
               } else {
                  // Without an explicit enter sound, type 0 plays 44, types 1, 2, 4 and 11 play
                  // 46, type 7 plays 37, and other types stay silent.
                  switch(this.type) {
                  case 0:
                     this.soundHandle = SoundEffects.startSoundFull(44);
                     break;
                  case 1:
                  case 2:
                  case 4:
                  case 11:
                     this.soundHandle = SoundEffects.startSoundFull(46);
                     break;
                  case 7:
                     this.soundHandle = SoundEffects.startSoundFull(37);
                  case 3:
                  case 5:
                  case 6:
                  case 8:
                  case 9:
                  case 10:
                  case 12:
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  }
               }
            }
         } else {
            // Moving outside drops the press without setting the pending bit, so a later
            // `releaseAt` does nothing.
            this.hit = false;
            this.flags &= -257;
         }

         // An inactive actor returns false and leaves its flags untouched.
         activated = (this.flags & 256) != 0;
      }

      return activated;
   }

   /**
    * The box only grows, to the largest frame among the non-negative ids. Example: halfWidth 10
    * with a 30x8 frame gives width 30, and the height stays unchanged.
    */
   private void expandToFrames(int[] frames) {
      int w = this.halfWidth << 1;
      int h = this.halfHeight << 1;

      for(int i = 0; i < frames.length; ++i) {
         int id = frames[i];
         if (id >= 0) {
            int fw = TextureCache.getFrameWidth(id);
            int fh = TextureCache.getFrameHeight(id);
            if (fw > w) {
               w = fw;
            }

            if (fh > h) {
               h = fh;
            }
         }
      }

      this.halfWidth = w >> 1;
      this.halfHeight = h >> 1;
   }

   public final int getSlot(int index) {
      // Returns -1 until `setSlot` has been called; index must lie in 0..3 once slots exist.
      return this.slotIds != null ? this.slotIds[index] : -1;
   }

   public final void reset() {
      // Clears the pressed, pending and 2048 bits while keeping the reversed bit and the active
      // byte.
      this.flags &= -2817;
      if (this.scroller != null) {
         // Snaps any scroll overshoot back into range.
         this.scroller.clampPosition();
         this.scrollBar.resetFadeTimer();
      }

      if (this.type == 14) {
         this.container.refresh();
      }

   }

   public final void setSlot(int index, int value) {
      // Allocates four slots on first use, all empty (-1).
      if (this.slotIds == null) {
         this.slotIds = new int[4];
         java.util.Arrays.fill(this.slotIds, -1);
      }

      this.slotIds[index] = value;
   }

   public final void setContainer(LayoutContainer c) {
      this.container = c;
      this.halfWidth = c.getWidth() >> 1;
      this.halfHeight = c.getHeight() >> 1;
   }

   public final void setText(String s) {
      this.text = s;
      int w = this.text != null ? FontTables.measureWidth(this.text, 1) : 0;
      this.halfWidth = LayoutUtil.totalExtent(w) >> 1;
      this.halfHeight = TextureCache.getFrameHeight(503) >> 1;
   }

   /**
    * The box becomes w by h. A scroller and scroll bar are made only when the wrapped text is
    * taller than the box, so `update` and `draw` check for null.
    */
   public final void setBanner(String text, int dropdownFont, int w, int h, int maxX, int z) {
      this.halfWidth = w >> 1;
      this.halfHeight = h >> 1;
      this.banner = new TextBanner(text, 1, w, h, maxX, 2);
      this.clip = new ClipRegion();
      if (this.banner.getContentHeight() > this.banner.getHeight()) {
         this.scroller = new FlingScroller(this.banner.getContentHeight() - this.banner.getHeight());
         this.scrollBar = new ScrollBar(false);
         this.scrollBar.setRange(this.banner.getContentHeight(), this.banner.getHeight());
      } else {
         // content fits: center it vertically
         this.banner.setOffset(-(this.banner.getHeight() - this.banner.getContentHeight()) >> 1);
      }

   }

   public final void setOutlined(boolean outlined) {
      this.outlined = outlined;
   }

   public final void setFrameSetA(int[] ids) {
      this.frameSetA = ids;
      if (this.frameSetA != null) {
         this.expandToFrames(this.frameSetA);
      }

   }

   public final void startReel() {
      if (this.type == 8) {
         this.reel.start();
      }

   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void setLabel(String text) {
      if (text != null) {
         this.text = text;
         // Measured with the current fontIndex, which is 1 for type 9 and set to 0 by `resetFont`.
         this.halfWidth = FontTables.measureWidth(this.text, this.fontIndex) >> 1;
         this.halfHeight = FontTables.ascent[this.fontIndex] >> 1;
      }

   }

   public final void setReversed(boolean reversed) {
      if (reversed) {
         this.flags |= 1024;
      } else {
         this.flags &= -1025;
      }

   }

   public final void setFrameSetB(int[] ids) {
      this.frameSetB = ids;
      if (this.frameSetB != null) {
         this.expandToFrames(this.frameSetB);
      }

   }

   public final boolean hasSlot(int index) {
      return this.slotIds != null ? this.slotIds[index] != -1 : false;
   }

   public final void setAlignment(int alignment) {
      this.alignment = alignment;
   }

   public final void setSounds(int enterSound, int exitSound) {
      this.enterSound = enterSound;
      this.exitSound = exitSound;
   }

   public final void setLeftText(String s) {
      this.leftText = s;
   }

   public final void setAltStyle(boolean altStyle) {
      this.altStyle = altStyle;
   }

   public final void setFrameSetC(int[] ids) {
      this.frameSetC = ids;
      if (this.frameSetC != null) {
         this.expandToFrames(this.frameSetC);
      }

   }

   public final boolean checkHitAtPosition() {
      // Tests at the actor's own centre, which lies inside its box whenever the half extents are
      // non-negative, so this presses an active actor directly.
      return this.isCollidable() ? this.checkHit(this.posX, this.posY, false) : false;
   }

   public final void setKind(int kind) {
      this.kind = kind;
   }

   public final void setBannerAt(int w, int h) {
      this.setBanner(StringTable.getString(this.imageId), 1, w, h, 10, 2);
   }

   public final void setTextOnly(String text) {
      this.text = text;
   }

   public final void setRated(boolean rated) {
      this.rated = rated;
   }

   public final boolean releaseAtPosition() {
      // Releases at the actor's own centre, so the bounds part of `releaseAt` passes.
      return this.isCollidable() ? this.releaseAt(this.posX, this.posY) : false;
   }

   public final int getAlignment() {
      return this.alignment;
   }

   public final void setSoundHandle(int handle) {
      this.soundHandle = handle;
   }

   public final void setSweepSpeeds(int forwardSpeed, int backwardSpeed) {
      // sweepTime is reset to 0 here; the speeds are added to sweepPos once per dt unit in
      // `update`.
      this.sweepTime = 0;
      this.forwardSpeed = forwardSpeed;
      this.backwardSpeed = backwardSpeed;
   }

   public final void setRightText(String s) {
      this.rightText = s;
   }

   /**
    * Non-reversed starts in mode 0 holding set A, and reversed starts in mode 1 holding set B; a
    * later flip of the reversed bit triggers the transition.
    */
   public final void startSweep(boolean reversed) {
      this.setReversed(reversed);
      if (reversed) {
         this.sweepMode = 1;
      } else {
         this.sweepMode = 0;
      }

      this.sweepPos = 0;
   }

   public final int getKind() {
      return this.kind;
   }

   public final void setWidth(int w) {
      this.halfWidth = w >> 1;
   }

   public final void setLock(int imageId, int tile) {
      this.lockTile = tile;
      this.lockImageId = imageId;
   }

   public final void setFlags(int flags) {
      // Replaces the low byte with the given flags while keeping bits 8 to 15, such as pressed and
      // reversed; bits above 15 are dropped.
      this.flags = this.flags & '\uff00' | flags;
   }

   public final boolean isCollidable() {
      return (this.flags & 255) == 1;
   }

   public final boolean withinBounds(int x, int y) {
      // Uses the exact half extents, unlike the expanded tests in `dragAt` and `releaseAt`.
      return Math.abs(this.posX - x) <= this.halfWidth && Math.abs(this.posY - y) <= this.halfHeight;
   }

   public final int getFadeLevel() {
      return this.fadeLevel;
   }

   public final void setBrightness(int brightness) {
      this.brightness = brightness;
   }

   public final boolean hitTest(int x, int y) {
      return this.checkHit(x, y, false);
   }

   public final void clearHit() {
      // Leaves the `hit` boolean set, which type 3 dragging still reads.
      this.flags &= -257;
   }

   public final void setRatingLevel(int level) {
      this.ratingLevel = level;
   }

   /**
    * Type 3 scrolls only after a press landed inside it. Other types re-test with the enlarged box
    * while pressed, so dragging too far away cancels the press.
    */
   public final boolean dragAt(int x, int y) {
      boolean hit = false;
      if ((this.flags & 255) == 1) {
         switch(this.type) {
         case 3:
            if (this.hit) {
               if (this.scroller != null) {
                  this.scroller.dragTo(y);
                  this.scrollBar.resetFadeTimer();
               }

               hit = true;
            }
            break;
         default:
            if ((this.flags & 256) != 0) {
               hit = this.checkHit(x, y, true);
            }
         }
      }

      return hit;
   }

   public final void setOverlayId(int overlayId) {
      this.overlayId = overlayId;
   }

   /**
    * Reads and clears the bit set by a successful `releaseAt`, so each release is reported once;
    * it returns false when the actor is inactive.
    */
   public final boolean takePendingFlag() {
      int f = this.flags;
      this.flags &= -513;
      return (f & 255) == 1 ? (f & 512) != 0 : false;
   }

   /**
    * Ends any press, even outside the box, and lets the scroller settle. It counts as activation
    * only within the doubled box and when a sweep (type 5) is not mid-transition or, for type 12,
    * when the enter sound is not in state 4.
    */
   public final boolean releaseAt(int x, int y) {
      boolean hit = false;
      if ((this.flags & 255) == 1 && (this.flags & 256) != 0) {
         this.flags &= -257;
         this.hit = false;
         if (this.scroller != null) {
            this.scroller.settle();
         }

         if (Math.abs(this.posX - x) <= this.halfWidth << 1 && Math.abs(this.posY - y) <= this.halfHeight << 1 && (this.type != 5 && this.type != 12 || this.type == 5 && this.sweepMode != 2 || this.type == 12 && SoundManager.getSoundState(this.soundHandle) != 4)) {
            // Sets 512 for `takePendingFlag` and also 2048, which only `reset` clears.
            this.flags |= 2560;
            if (this.type == 2 || this.type == 5 || this.type == 12) {
               // For types 2, 5 and 12, toggling reversed flips the toggle; for 5 and 12 the next
               // `update` then plays the transition.
               this.flags ^= 1024;
            }

            if (this.exitSound >= 0) {
               SoundEffects.startSoundFull(this.exitSound);
            } else {
               // Default exit sounds pair with the enter sounds: 45 for type 0, 47 for types 1, 2,
               // 4 and 11, and 38 for type 7.
               switch(this.type) {
               case 0:
                  SoundEffects.startSoundFull(45);
                  break;
               case 1:
               case 2:
               case 4:
               case 11:
                  SoundEffects.startSoundFull(47);
                  break;
               case 3:
               case 5:
               case 6:
               case 8:
               case 9:
               case 10:
               case 12:
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               default:
                  break;
               case 7:
                  SoundEffects.startSoundFull(38);
               }
            }

            hit = true;
         }
      }

      return hit;
   }

   public final void markHit() {
      if ((this.flags & 255) == 1) {
         this.flags |= 256;
      }

   }

   public final void setReelLimit(int limit) {
      this.reel.setLimit(limit);
   }

   /**
    * Draws only while fadeLevel > 0. The types that set overlayEligible (0, 5, 6, 7, 12 and 17)
    * can additionally get the debug outline below.
    */
   public final void draw(int cx, int cy) {
      boolean overlayEligible = false;
      if (this.fadeLevel > 0) {
         switch(this.type) {
         case 0: {
            if (this.fadeLevel > 0) {
               // slide in from the nearer screen edge while fading in
               int startY = -this.halfHeight;
               // 376 is half of 752, so the start is off the top edge when posY is in the upper
               // half and off the bottom edge otherwise.
               if (this.posY > 376) {
                  startY = 752 + this.halfHeight;
               }

               // The angle falls from 90 at fade 0 to 0 at full fade, for example 45 at fadeLevel
               // 32768. The sine result on a 65536 scale interpolates between startY and the
               // resting y.
               int loff = startY + (AngleTable.getSine(90 - (this.fadeLevel * 90 >> 16)) * (this.posY + cy - startY) >> 16);
               if ((this.flags & 256) == 0) {
                  TextureCache.draw(this.imageId, this.posX + cx, loff);
               } else {
                  TextureCache.drawScaled(this.imageId, this.posX + cx, loff, this.brightness);
               }
            }

            overlayEligible = true;
            break;
         }
         case 1: {
            int xofs = this.posX + cx;
            int yofs = this.posY + cy;
            int txtw = 0;
            if (this.text != null) {
               txtw = FontTables.measureWidth(this.text, 1);
            }

            int ofsh = FontTables.ascent[1];
            LayoutUtil.drawLabels(xofs, yofs - this.halfHeight, LayoutUtil.remainingSpace(this.halfWidth << 1), (this.flags & 256) != 0);
            if (this.outlined && (this.flags & 256) == 0 && debugOverlay) {
               LayoutUtil.drawBottomLabels(xofs, yofs - this.halfHeight, LayoutUtil.remainingSpace(this.halfWidth << 1), true);
            }

            GraphicsRenderer.drawText(xofs - (txtw >> 1), yofs - this.halfHeight + (ofsh >> 1), this.text, 1);
            break;
         }
         case 2: {
            int xofs = this.posX + cx;
            int yofs = this.posY + cy;
            String text = StringTable.getString(this.imageId);
            int txtw = FontTables.measureWidth(text, 1);
            int ofsh = FontTables.ascent[1];
            LayoutUtil.drawScale(xofs, yofs - this.halfHeight, (this.halfWidth << 1) - (TextureCache.getFrameWidth(501) + TextureCache.getFrameWidth(502)), (this.flags & 256) != 0, this.isReversed());
            if (this.outlined && (this.flags & 256) == 0 && debugOverlay) {
               LayoutUtil.drawBottomLabels(xofs, yofs - this.halfHeight, LayoutUtil.remainingSpace(this.halfWidth << 1), true);
            }

            GraphicsRenderer.drawText(xofs - (txtw >> 1), yofs - this.halfHeight + (ofsh >> 1), text, 1);
            break;
         }
         case 3: {
            int xofs = this.posX + cx - this.halfWidth;
            int yofs = this.posY + cy - this.halfHeight;
            this.clip.setClip(xofs, yofs, this.banner.getWidth(), this.banner.getHeight());
            this.banner.draw(xofs, yofs);
            this.clip.restoreClip();
            if (this.scrollBar != null) {
               this.scrollBar.draw(xofs + this.banner.getWidth(), yofs);
            }
            break;
         }
         case 4: {
            int xofs = this.posX + cx;
            int yofs = this.posY + cy;
            // Each level has two frames from 510 upward: even for unpressed, odd for pressed.
            // Level 2 gives 514 and 515.
            int tileLevelFrame = TileMap.getCurrentLevel() << 1;
            if (this.altStyle) {
               if ((this.flags & 256) == 0) {
                  tileLevelFrame += 510;
                  TextureCache.draw(tileLevelFrame, xofs, yofs);
               } else {
                  tileLevelFrame += 511;
                  TextureCache.draw(tileLevelFrame, xofs, yofs);
               }
            } else if ((this.flags & 256) == 0) {
               TextureCache.draw(516, xofs, yofs);
            } else {
               TextureCache.draw(517, xofs, yofs);
            }

            GraphicsRenderer.drawText(xofs - (FontTables.measureWidth(this.text, 0) >> 1), yofs - (this.halfHeight * 240 >> 8), this.text, 0);
            // Icons are spaced at 272/256 of their width, and the first starts one spacing left of
            // centre, so the middle one sits at xofs.
            int ratingW = TextureCache.getFrameWidth(518) * 272 >> 8;
            int ratingH = TextureCache.getFrameHeight(518);
            int rx = xofs - ratingW;
            int ry = (ratingH * 176 >> 8) + yofs;
            if (this.rated) {
               for(int i = 0; i < 3; ++i) {
                  // The first ratingLevel icons use 519 and the rest use 518; unrated actors show
                  // three 520 icons.
                  if (this.ratingLevel > i) {
                     TextureCache.draw(519, rx, ry);
                  } else {
                     TextureCache.draw(518, rx, ry);
                  }

                  rx += ratingW;
               }
            } else {
               for(int i = 0; i < 3; ++i) {
                  TextureCache.draw(520, rx, ry);
                  rx += ratingW;
               }
            }

            if (this.outlined && (this.flags & 256) == 0 && debugOverlay) {
               TextureCache.draw(461, xofs, yofs);
            }
            break;
         }
         case 5:
         case 12: {
            int frame = -1;
            switch(this.sweepMode) {
            case 0:
               if (this.frameSetA != null) {
                  int n = this.frameSetA.length;
                  // a trailing -1 marks a looping set and is not a frame
                  if (this.frameSetA[n - 1] == -1) {
                     --n;
                  }

                  // Maps the 16-bit position onto 0..n-1. Example: n 4 and sweepPos 40000 give
                  // 160000 >> 16 = 2.
                  int idx = n * (this.sweepPos & '\uffff') >> 16;
                  frame = this.frameSetA[idx];
               }
               break;
            case 1:
               if (this.frameSetB != null) {
                  int n = this.frameSetB.length;
                  if (this.frameSetB[n - 1] == -1) {
                     --n;
                  }

                  int idx = n * (this.sweepPos & '\uffff') >> 16;
                  frame = this.frameSetB[idx];
               }
               break;
            case 2:
               if (this.frameSetC != null) {
                  int idx = (this.sweepPos & '\uffff') * this.frameSetC.length >> 16;
                  frame = this.frameSetC[idx];
               }
            }

            // A -1 entry draws nothing for that frame.
            if (frame >= 0) {
               TextureCache.draw(frame, this.posX + cx, this.posY + cy);
            }

            overlayEligible = true;
            break;
         }
         case 6: {
            // 65536 is the unpressed scale; the pressed state uses the brightness field, and the
            // overlay appears only while pressed.
            int brightness = 65536;
            if ((this.flags & 256) != 0) {
               brightness = this.brightness;
            }

            TextureCache.drawScaled(this.imageId, this.posX + cx, this.posY + cy, brightness);
            if (this.overlayId >= 0 && (this.flags & 256) != 0) {
               TextureCache.drawScaled(this.overlayId, this.posX + cx, this.posY + cy, brightness);
            }

            overlayEligible = true;
            break;
         }
         case 7:
            if (TileMap.isLocked(this.lockTile)) {
               TextureCache.draw(this.lockImageId, this.posX + cx, this.posY + cy);
            } else {
               TextureCache.draw(this.imageId, this.posX + cx, this.posY + cy);
            }

            if (this.overlayId >= 0 && this.overlayAlpha > 0) {
               if (debugOverlay) {
                  // overlayAlpha is scaled by (224 + nextByte*32/256)/256 for a flicker, then
                  // reduced from the 65536 scale to 0..255.
                  int alpha = this.overlayAlpha * (224 + (SeedRandom.nextByte() * 32 >> 8)) >> 8;
                  TextureCache.draw(this.overlayId, this.posX + cx, this.posY + cy, 0, alpha * 255 >> 16);
               } else {
                  // With the debug overlay off, the alpha is reset so it does not reappear at full
                  // strength later.
                  this.overlayAlpha = 0;
               }
            }

            overlayEligible = true;
            break;
         case 8:
            this.reel.draw(this.posX + cx, this.posY + cy);
            break;
         case 9:
            if (this.text != null) {
               int xofs = this.posX + cx;
               int yofs = this.posY + cy;
               GraphicsRenderer.drawText(xofs - this.halfWidth, yofs - this.halfHeight, this.text, this.fontIndex);
            }
            break;
         case 10:
            if (this.text != null) {
               if (this.fadeLevel > 0) {
                  int xofs = this.posX + cx - this.halfWidth;
                  int yofs = this.posY + cy;
                  int topY = -this.halfHeight;
                  // The same edge choice and sine interpolation as type 0, except that the test
                  // uses yofs, which includes the camera offset.
                  if (yofs > 376) {
                     topY = 752 + this.halfHeight;
                  }

                  int midY = topY + ((yofs - topY) * AngleTable.getSine(90 - (this.fadeLevel * 90 >> 16)) >> 16);
                  TextureCache.draw(549, xofs, midY);
                  // Text starts 320/256 of the icon width right of the left edge, matching the
                  // width reserved in the constructor.
                  int txtw = TextureCache.getFrameWidth(549) * 320 >> 8;
                  GraphicsRenderer.drawText(xofs + txtw, midY - (FontTables.ascent[1] >> 1), this.text, 1);
               }
            }
            break;
         case 11: {
            int xofs = cx + this.posX;
            int yofs = this.posY + cy + (TextureCache.getFrameHeight(521) - TextureCache.getFrameHeight(503) >> 1);
            String text = StringTable.getString(this.imageId);
            int txtw = FontTables.measureWidth(text, 1);
            int ofsh = FontTables.ascent[1];
            int group = AchievementSet.getEntryGroup(this.achievementIndex);
            // Tier stays 0 until the achievement is earned.
            int tier = 0;
            if (AchievementSet.isEarned(this.achievementIndex)) {
               tier = AchievementSet.getEntryTier(this.achievementIndex);
            }

            LayoutUtil.drawSlider(group, tier, xofs, yofs - this.halfHeight, (this.halfWidth << 1) - (TextureCache.getFrameWidth(501) + TextureCache.getFrameWidth(502)), (this.flags & 256) != 0, this.outlined && (this.flags & 256) == 0 && debugOverlay);
            GraphicsRenderer.drawText(xofs - (txtw >> 1), yofs - this.halfHeight + (ofsh >> 1), text, 1);
            break;
         }
         case 13:
            TextureCache.draw(544, this.posX + cx, this.posY + cy);
            break;
         case 14: {
            int xofs = this.posX + cx;
            int yofs = this.posY + cy;
            if (this.container != null) {
               // Low nibble 1 shifts the container left by the half width and 3 shifts it right;
               // other values keep it centred.
               switch(this.alignment & 15) {
               case 1:
                  xofs -= this.halfWidth;
                  break;
               case 3:
                  xofs += this.halfWidth;
               }

               // High nibble 16 shifts it up and 48 shifts it down; other values keep it centred.
               switch(this.alignment & 240) {
               case 16:
                  yofs -= this.halfHeight;
                  break;
               case 48:
                  yofs += this.halfHeight;
               }

               this.container.setPosition(xofs, yofs);
               this.container.draw();
            }
            break;
         }
         case 15:
            if (this.text != null && this.leftText != null && this.rightText != null) {
               int xofs = this.posX + cx - this.halfWidth;
               int yofs = this.posY + cy - this.halfHeight;
               GraphicsRenderer.drawText(xofs, yofs, this.leftText, 1);
               xofs += 160;
               GraphicsRenderer.drawText(xofs, yofs, this.text, 1);
               // The columns start at 0, 160 and 675, and the right text ends at 675 + 145 = 820,
               // the full width of this type.
               xofs += 515;
               // right-align the right text in a 145 pixel column
               int txtw = FontTables.measureWidth(this.rightText, 1);
               GraphicsRenderer.drawText(xofs + (145 - txtw), yofs, this.rightText, 1);
            }
            break;
         case 16: {
            // Wraps 100 times the active time to 16 bits and scales it by 360, giving 0..359, one
            // full turn per 655.36 units of active time.
            int h = (int)((100L * FrameClock.getActiveTime() & 65535L) * 360L >> 16);
            TextureCache.draw(this.imageId, this.posX + cx, this.posY + cy, h, this.fadeLevel * 255 >> 16);
            break;
         }
         case 17: {
            int brightness = 65536;
            if ((this.flags & 256) != 0) {
               brightness = this.brightness;
            }

            int frameId = this.imageId;
            // altImageA and altImageB are 0 unless `setAltImages` was called.
            if (this.variant == 1) {
               frameId = this.altImageA;
            } else if (this.variant == 2) {
               frameId = this.altImageB;
            }

            TextureCache.drawScaled(frameId, this.posX + cx, this.posY + cy, brightness);
            if (this.overlayId >= 0 && (this.flags & 256) != 0) {
               TextureCache.drawScaled(this.overlayId, this.posX + cx, this.posY + cy, brightness);
            }

            overlayEligible = true;
            break;
         }
         }
      }

      // When no spark image is set, 64 sparkles travel the outline of the box.
      if (this.outlined && overlayEligible && debugOverlay) {
         int xlim = this.posX + cx;
         int ylim = this.posY + cy;
         if (this.sparkImageId != -1) {
            TextureCache.draw(this.sparkImageId, xlim, ylim);
         } else {
            int xofs = xlim - this.halfWidth;
            int yofs = ylim - this.halfHeight;
            int rectW = this.halfWidth << 1;
            int rectH = this.halfHeight << 1;
            long time = FrameClock.now();

            // sparkles running around the bounding rectangle, alternating direction
            for(int i = 0; i < 64; ++i) {
               // Sparkle i moves at (65536 + i*8192)/65536 = 1 + i/8 times the clock speed,
               // wrapped to 16 bits; odd ones are mirrored so they run the other way.
               int ofs = (int)(((long)(65536 + i * 8192) * time >> 16) & 65535L);
               if ((i & 1) != 0) {
                  ofs = 65535 - ofs;
               }

               int x;
               int y;
               // The top two bits of ofs pick the edge: top, right, bottom, left, in that order.
               // The low 14 bits place the sparkle along that edge; for example, ofs 20480 is a
               // quarter of the way down the right side.
               switch(ofs >> 14 & 3) {
               case 0:
                  x = xofs + ((ofs & 16383) * rectW >> 14);
                  y = yofs;
                  break;
               case 1:
                  x = xofs + rectW;
                  y = yofs + ((ofs & 16383) * rectH >> 14);
                  break;
               case 2:
                  x = xofs + (rectW - ((ofs & 16383) * rectW >> 14));
                  y = yofs + rectH;
                  break;
               case 3:
                  x = xofs;
                  y = yofs + (rectH - ((ofs & 16383) * rectH >> 14));
                  break;
               default:
                  x = xofs;
                  y = yofs;
               }

               // The alpha pulses with |cos| of a phase mixing ofs and time, scaled from 65536 to
               // 0..255.
               TextureCache.draw(462, x, y, 0, Math.abs(AngleTable.getCosine((ofs * 4 + (int)time & 65535) * 360 >> 16)) * 255 >> 16);
            }
         }
      }

   }

   public final void markPending() {
      if ((this.flags & 255) == 1) {
         // Keeps only the low byte and sets 512, which also clears the pressed, reversed and 2048
         // bits.
         this.flags = this.flags & 255 | 512;
      }

   }

   public final void setAchievementIndex(int index) {
      this.achievementIndex = index;
   }

   public final int getType() {
      return this.type;
   }

   /**
    * Fades in by 180 per dt unit while active and out at the same rate otherwise, within 0..65536,
    * so a full fade takes about 364 units.
    */
   public final void update(int dt) {
      if (this.isCollidable()) {
         if (this.fadeLevel < 65536) {
            this.fadeLevel += 180 * dt;
            if (this.fadeLevel > 65536) {
               this.fadeLevel = 65536;
            }
         }
      } else if (this.fadeLevel > 0) {
         this.fadeLevel -= 180 * dt;
         if (this.fadeLevel < 0) {
            this.fadeLevel = 0;
         }
      }

      int target;
      int v;
      switch(this.type) {
      case 3:
         if (this.banner != null && this.scroller != null) {
            // Buttons 3 and 2 move the scroll target by half a unit per dt (32768 on the 65536
            // scale), down and up respectively.
            if (ButtonState.isPressed(3)) {
               target = this.scroller.getTarget() + 32768 * dt;
               this.scroller.setTarget(target);
               this.scrollBar.resetFadeTimer();
            }

            if (ButtonState.isPressed(2)) {
               target = this.scroller.getTarget() - 32768 * dt;
               this.scroller.setTarget(target);
               this.scrollBar.resetFadeTimer();
            }

            // The scroller must step before its position is read, so the banner and bar use this
            // frame's value.
            this.scroller.step(dt);
            target = this.scroller.getPosition();
            this.banner.setOffset(target);
            this.scrollBar.updateThumbPosition(target);
            this.scrollBar.tickFade(dt);
         }
         break;
      case 5:
      case 12:
         boolean effectiveReverse;
         switch(this.sweepMode) {
         case 0:
            if (this.sweepPos < '\uffff') {
               // In mode 0 sweepPos advances at the forward speed, as in mode 1.
               this.sweepPos += this.forwardSpeed * dt;
            }

            if (this.frameSetA != null) {
               v = this.frameSetA.length;
               // In mode 0, the reversed bit requests the switch to B. Once A has finished, or has
               // only one frame, it passes through C if present, starting from 0, or otherwise
               // goes straight to mode 1.
               effectiveReverse = this.isReversed();
               if (effectiveReverse) {
                  boolean done = v <= 1 || this.sweepPos >= '\uffff';
                  if (done) {
                     if (this.frameSetC != null) {
                        this.sweepMode = 2;
                     } else {
                        this.sweepMode = 1;
                     }

                     this.sweepPos = 0;
                  }
               } else if (this.frameSetA[v - 1] == -1) {
                  // A looping set wraps past the end; a non-looping one holds on its last frame.
                  this.sweepPos &= '\uffff';
               } else if (this.sweepPos >= '\uffff') {
                  this.sweepPos = '\uffff';
               }
            }
            break;
         case 1:
            if (this.sweepPos < '\uffff') {
               this.sweepPos += this.forwardSpeed * dt;
            }

            if (this.frameSetB != null) {
               v = this.frameSetB.length;
               // Mode 1 mirrors mode 0: a cleared reversed bit requests the switch back to A.
               effectiveReverse = !this.isReversed();
               if (effectiveReverse) {
                  boolean done = v <= 1 || this.sweepPos >= '\uffff';
                  if (done) {
                     if (this.frameSetC != null) {
                        this.sweepMode = 2;
                        // C is entered at its end so that mode 2 plays it backward toward A.
                        this.sweepPos = '\uffff';
                     } else {
                        this.sweepMode = 0;
                        this.sweepPos = 0;
                     }
                  }
               } else if (this.frameSetB[v - 1] == -1) {
                  this.sweepPos &= '\uffff';
               } else if (this.sweepPos >= '\uffff') {
                  this.sweepPos = '\uffff';
               }
            }
            break;
         case 2:
            // Reversed plays C forward into mode 1 (B); otherwise C runs backward into mode 0 (A),
            // both at backwardSpeed.
            if (this.isReversed()) {
               this.sweepPos += this.backwardSpeed * dt;
               if (this.sweepPos >= 65536) {
                  this.sweepPos = 0;
                  this.sweepMode = 1;
               }
            } else {
               this.sweepPos -= this.backwardSpeed * dt;
               if (this.sweepPos < 0) {
                  this.sweepPos = 0;
                  this.sweepMode = 0;
               }
            }
         }
         break;
      case 7:
         // The overlay rises by 100 per dt unit, over about 655 units to full, only while this
         // tile is locked and at most one locked tile remains in its level; otherwise it falls at
         // the same rate.
         if (TileMap.isLocked(this.lockTile) && TileMap.countLockedInLevel(this.lockTile) <= 1 && debugOverlay) {
            if (this.overlayAlpha < 65536) {
               this.overlayAlpha += 100 * dt;
               if (this.overlayAlpha > 65536) {
                  this.overlayAlpha = 65536;
               }
            }
         } else if (this.overlayAlpha > 0) {
            this.overlayAlpha -= 100 * dt;
            if (this.overlayAlpha < 0) {
               this.overlayAlpha = 0;
            }
         }
         break;
      case 8:
         this.reel.update(dt);
         break;
      case 14:
         // While active, the container is held in state 2 each frame before it advances.
         if (this.isCollidable()) {
            this.container.setState(2);
         }

         this.container.advance(dt);
         break;
      case 17:
         // pick a new random variant after a random delay
         this.flashTimer -= dt;
         if (this.flashTimer <= 0) {
            // Scaling a 16-bit word by 200 >> 16 gives a delay of 50..249 units, and scaling by 3
            // >> 16 gives a variant of 0..2.
            this.flashTimer = 50 + (SeedRandom.nextWord() * 200 >> 16);
            this.variant = SeedRandom.nextWord() * 3 >> 16;
         }
      }

   }

   public final int getPosX() {
      return this.posX;
   }

   public final int getPosY() {
      return this.posY;
   }

   public final int getWidth() {
      return this.halfWidth << 1;
   }

   public final int getHeight() {
      return this.halfHeight << 1;
   }

   public final boolean isReversed() {
      return (this.flags & 1024) != 0;
   }

   public final Reel getReel() {
      return this.reel;
   }

   public final void resetFont() {
      // Switches to font 0 and re-measures the current text with it.
      this.fontIndex = 0;
      this.setLabel(this.text);
   }

   public final void setAltImages() {
      this.altImageA = 564;
      this.altImageB = 565;
   }

   public final LayoutContainer getContainer() {
      return this.container;
   }

   public final void setScoreText() {
      // Shows the two TileMap totals as "a/b"; the constructor sizes type 10 for up to "000/000".
      this.text = TileMap.sumTileKinds() + "/" + TileMap.getTotalScore();
   }
}
