/*
 * Implements one on-screen element whose look and input handling are picked by an integer type
 * code given at construction: sprite buttons, text buttons, check boxes, scrolling text, level
 * tiles, animated toggles, embedded panels, text rows and more. Each widget keeps a centre point
 * and half extents, and hit tests, sizing and drawing all work from these. Press, drag and release
 * calls move bits in the flags word, and callers then poll those bits through consumeToggleRequest
 * and isToggled. update advances fade, animation, glow and scroll state each frame, and draw
 * renders that state.
 */
package app.ui.widget;

import app.actor.LaunchSequence;
import app.game.progress.Achievements;
import app.game.progress.TileMap;
import app.leaderboard.ButtonRenderer;
import app.leaderboard.InputState;
import app.leaderboard.KineticScroller;
import app.leaderboard.SoundGroups;
import app.loop.FrameClock;
import app.render.sprite.BitmapFont;
import app.render.sprite.Renderer;
import app.render.sprite.SpriteManager;
import app.tables2.LcgRandom;
import app.tables2.StringTable;
import app.tables2.TrigTable;
import audio.sound.AudioManager;

public final class Widget {
   /**
    * Shared by every widget; when false, no highlight overlays or border sparkles are drawn, and a
    * type 7 glow is zeroed when drawn.
    */
   public static boolean showHighlights;
   /**
    * Animation progress in 16.16 fixed point; 0..65535 spans one pass over the current frame list,
    * and the transition state counts it down as well as up.
    */
   private int animTime;
   /**
    * 0 plays framesA (off), 1 plays framesB (on), 2 plays framesC (the transition between them);
    * only types 5 and 12 use it.
    */
   private int animState;
   private int offRate;
   private int onRate;
   private int transitionRate;
   private int lockTileId;
   private int unlockedSpriteId;
   private int achievementId;
   private WidgetContainer panel;
   private String leftText;
   private String rightText;
   private int altSpriteA;
   private int altSpriteB;
   private int spriteVariant;
   private int alignment;
   private boolean dragging;
   /**
    * Created with four entries on the first setSpriteAt, so valid indices are 0..3.
    */
   private int[] spriteSlots;
   private ClipRegion clip;
   private TextBlock textBlock;
   private KineticScroller scroller;
   private ScrollBar scrollBar;
   /**
    * Caller-chosen identifier, returned as is by getWidgetId.
    */
   private int widgetId;
   private int type;
   /**
    * Sprite id for sprite types; for text types the same value is a StringTable index, and for
    * type 4 its decimal form becomes the label.
    */
   private int spriteId;
   private int x;
   /**
    * Full 16.16 scale is 65536; 81920 (1.25) is the default enlargement while pressed.
    */
   private int y;
   private int variantTimer;
   // low byte: 1 = enabled; 0x100 pressed, 0x200 clicked, 0x400 toggled
   private int flags;
   private int pressedScale;
   /**
    * Visibility from 0 to 65536, moved toward the full value while active and toward zero
    * otherwise; nothing is drawn at 0.
    */
   private int fade;
   private int extraSpriteId;
   /**
    * Type 7 glow strength, 0..65536.
    */
   private int glow;
   private int pressSound;
   private int releaseSound;
   private boolean highlightable;
   /**
    * Sprite drawn as the highlight instead of the sparkle border; -1 keeps the sparkles.
    */
   private int highlightSpriteId;
   /**
    * Half extents are the basis of every hit test and of centre-based layout; getWidth and
    * getHeight double them, so an odd size loses a pixel.
    */
   private int halfWidth;
   private int halfHeight;
   private String text;
   private boolean filled;
   private boolean starsVisible;
   private int starCount;
   private int[] framesA;
   private int[] framesB;
   private int[] framesC;
   /**
    * Holds the value returned by SoundGroups.getVolume on press; type 12 also passes it to
    * AudioManager.getState before accepting a release.
    */
   private int soundId;
   private LaunchSequence spinner;
   private int font;

   public Widget(int widgetId, int type, int spriteId, int flags) {
      this.widgetId = widgetId;
      this.type = type;
      this.spriteId = spriteId;
      this.x = 0;
      this.y = 0;
      this.variantTimer = 0;
      this.flags = flags;
      this.pressedScale = 81920;
      // Widgets built enabled start fully visible, the rest start at fade 0 and fade in through
      // update.
      if(this.isActive()) {
         this.fade = 65536;
      }

      this.extraSpriteId = -1;
      this.glow = 0;
      this.pressSound = -1;
      this.releaseSound = -1;
      this.highlightable = false;
      this.highlightSpriteId = -1;
      switch(type) {
      case 0:
      case 6:
      case 7:
      case 16:
      case 17:
         this.halfWidth = SpriteManager.getSpriteWidth(this.spriteId) >> 1;
         this.halfHeight = SpriteManager.getSpriteHeight(this.spriteId) >> 1;
         break;
      case 1: {
         int textWidth;
         // A negative string id gives an empty-width button with no text.
         if(spriteId >= 0) {
            this.text = StringTable.getString(spriteId);
            textWidth = BitmapFont.textWidth(this.text, 1);
         } else {
            textWidth = 0;
         }

         this.halfWidth = ButtonRenderer.buttonWidth(textWidth) >> 1;
         this.halfHeight = SpriteManager.getSpriteHeight(503) >> 1;
         break;
      }
      case 2:
         this.halfWidth = ButtonRenderer.checkBoxWidth(BitmapFont.textWidth(StringTable.getString(spriteId), 1)) >> 1;
         this.halfHeight = SpriteManager.getSpriteHeight(503) >> 1;
         break;
      case 3:
         this.halfWidth = 0;
         this.halfHeight = 0;
         break;
      case 4:
         this.halfWidth = SpriteManager.getSpriteWidth(510) >> 1;
         this.halfHeight = SpriteManager.getSpriteHeight(510) >> 1;
         this.filled = false;
         this.starsVisible = false;
         this.starCount = 0;
         this.text = "" + spriteId;
         break;
      case 5:
      case 12:
         this.framesA = null;
         this.framesB = null;
         this.framesC = null;
         this.soundId = -1;
         break;
      case 8:
         this.spinner = new LaunchSequence();
         this.halfWidth = this.spinner.totalWidth() >> 1;
         this.halfHeight = SpriteManager.getSpriteHeight(361) >> 1;
         break;
      case 9:
         this.font = 1;
         break;
      case 10:
         // >> binds after +, so the sum is halved: 1.25 widths of sprite 549 for the icon gap plus
         // room for a "000/000" counter, matching how draw places the text.
         this.halfWidth = (SpriteManager.getSpriteWidth(549) * 320 >> 8) + BitmapFont.textWidth("000/000", 1) >> 1;
         this.halfHeight = SpriteManager.getSpriteHeight(549) >> 1;
         break;
      case 11: {
         int textWidth = BitmapFont.textWidth(StringTable.getString(spriteId), 1);
         int segmentWidth = SpriteManager.getSpriteWidth(503);
         // text width rounded up to whole middle segments, plus both end caps
         this.halfWidth = (textWidth + segmentWidth - 1) / segmentWidth * segmentWidth + SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502) >> 1;
         this.halfHeight = SpriteManager.getSpriteHeight(521) >> 1;
         break;
      }
      case 13:
         this.halfWidth = SpriteManager.getSpriteWidth(544) >> 1;
         this.halfHeight = SpriteManager.getSpriteHeight(544) >> 1;
         break;
      case 15:
         // Fixed 410-pixel row; draw right-aligns the third column to end at left + 409.
         this.halfWidth = 205;
         this.halfHeight = BitmapFont.glyphHeight[1] >> 1;
         break;
      default:
         break;
      }

   }

   /**
    * Hit-tests a point against the half extents (doubled when expanded, for the listed types only)
    * and keeps the pressed bit (256) in step. The press cue is chosen only when the bit changes
    * from clear to set, so repeated calls while held do not repeat it. A point outside clears both
    * the pressed bit and dragging. A disabled widget always returns false and its flags stay
    * unchanged.
    */
   private boolean trackPress(int pointX, int pointY, boolean expanded) {
      boolean pressed;
      if((this.flags & 255) == 1) {
         int width = this.halfWidth;
         int height = this.halfHeight;
         if(expanded && (this.type == 6 || this.type == 4 || this.type == 1 || this.type == 2 || this.type == 0 || this.type == 5 || this.type == 12 || this.type == 16)) {
            width <<= 1;
            height <<= 1;
         }

         if(Math.abs(this.x - pointX) <= width && Math.abs(this.y - pointY) <= height) {
            // Scrolling text starts a drag from the touch Y; scrollBar exists whenever scroller
            // does, since both are created together.
            if(this.textBlock != null && this.scroller != null) {
               this.scroller.startDrag(pointY);
               this.scrollBar.resetHideTimer();
            }

            this.dragging = true;
            if((this.flags & 256) == 0) {
               this.flags |= 256;
               // A custom press sound from setSounds takes priority over the per-type default;
               // types without a default case leave soundId unchanged.
               if(this.pressSound >= 0) {
                  this.soundId = SoundGroups.getVolume(this.pressSound);
               } else {
                  switch(this.type) {
                  case 0:
                     this.soundId = SoundGroups.getVolume(44);
                     break;
                  case 1:
                  case 2:
                  case 4:
                  case 11:
                     this.soundId = SoundGroups.getVolume(46);
                     break;
                  case 7:
                     this.soundId = SoundGroups.getVolume(37);
                     break;
                  default:
                     break;
                  }
               }
            }
         } else {
            this.dragging = false;
            this.flags &= -257;
         }

         pressed = (this.flags & 256) != 0;
      } else {
         pressed = false;
      }

      return pressed;
   }

   /**
    * Widens the half extents to fit the largest sprite in the list and never shrinks them.
    * Negative entries, such as a trailing -1 loop marker, are skipped. Example: halfWidth 10 and a
    * 25-pixel frame give width 25 and then halfWidth 12.
    */
   private void growToFit(int[] frames) {
      int width = this.halfWidth << 1;
      int height = this.halfHeight << 1;

      for(int i = 0; i < frames.length; ++i) {
         int frame = frames[i];
         if(frame >= 0) {
            int frameWidth = SpriteManager.getSpriteWidth(frame);
            int frameHeight = SpriteManager.getSpriteHeight(frame);
            if(frameWidth > width) {
               width = frameWidth;
            }

            if(frameHeight > height) {
               height = frameHeight;
            }
         }
      }

      this.halfWidth = width >> 1;
      this.halfHeight = height >> 1;
   }

   public final int getSpriteAt(int index) {
      // Throws for an index outside 0..3 once slots exist; before any setSpriteAt every index
      // reads -1.
      return this.spriteSlots != null?this.spriteSlots[index]:-1;
   }

   public final void resetState() {
      // -2817 clears the pressed (256), click (512) and 2048 bits in one mask while keeping the
      // enable byte and the toggled bit.
      this.flags &= -2817;
      if(this.scroller != null) {
         this.scroller.reset();
         this.scrollBar.resetHideTimer();
      }

      if(this.type == 14) {
         // Type 14 widgets need setPanel called first, as panel is used here without a null check.
         this.panel.refresh();
      }

   }

   public final void setSpriteAt(int index, int sprite) {
      if(this.spriteSlots == null) {
         // A new array holds zeros, so slots never set read 0, not -1, and hasSpriteAt then
         // reports them as set.
         this.spriteSlots = new int[4];
      }

      this.spriteSlots[index] = sprite;
   }

   public final void setPanel(WidgetContainer panel) {
      this.panel = panel;
      // The widget's half extents follow the panel's size at the time of this call; later changes
      // to the panel size are not picked up.
      this.halfWidth = panel.getWidth() >> 1;
      this.halfHeight = panel.getHeight() >> 1;
   }

   public final void setButtonText(String text) {
      this.text = text;
      // Null text sizes the button as if for empty text, matching the constructor's handling of a
      // negative string id.
      this.halfWidth = ButtonRenderer.buttonWidth(this.text != null?BitmapFont.textWidth(this.text, 1):0) >> 1;
      this.halfHeight = SpriteManager.getSpriteHeight(503) >> 1;
   }

   public final void setupTextBlock(String text, int style, int width, int height, int margin, int align) {
      this.halfWidth = width >> 1;
      this.halfHeight = height >> 1;
      this.textBlock = new TextBlock(text, 1, width, height, margin, 2);
      this.clip = new ClipRegion();
      // A scroller and scroll bar are created only when the content is taller than the view, with
      // a scroll range equal to the overflow.
      if(this.textBlock.getContentHeight() > this.textBlock.getHeight()) {
         this.scroller = new KineticScroller(this.textBlock.getContentHeight() - this.textBlock.getHeight());
         this.scrollBar = new ScrollBar(false);
         this.scrollBar.setLength(this.textBlock.getContentHeight(), this.textBlock.getHeight());
      } else {
         // short text is centred vertically
         this.textBlock.setScrollOffset(-(this.textBlock.getHeight() - this.textBlock.getContentHeight()) >> 1);
      }

   }

   public final void setHighlightable(boolean highlightable) {
      this.highlightable = highlightable;
   }

   /**
    * Frames shown while off; a trailing -1 makes the sequence loop instead of holding on its last
    * frame.
    */
   public final void setValuesA(int[] frames) {
      this.framesA = frames;
      if(this.framesA != null) {
         this.growToFit(this.framesA);
      }

   }

   /**
    * Does nothing for types other than 8, which are the only ones that own a spinner.
    */
   public final void startSpinner() {
      if(this.type == 8) {
         this.spinner.start();
      }

   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Null text is ignored and keeps the previous text and size; the size is measured in the
    * current font.
    */
   public final void setTextWithFont(String text) {
      if(text != null) {
         this.text = text;
         this.halfWidth = BitmapFont.textWidth(text, this.font) >> 1;
         this.halfHeight = BitmapFont.glyphHeight[this.font] >> 1;
      }

   }

   public final void setToggled(boolean toggled) {
      if(toggled) {
         this.flags |= 1024;
      } else {
         this.flags &= -1025;
      }

   }

   /**
    * Frames shown while on; the same -1 loop marker rule applies as for framesA.
    */
   public final void setValuesB(int[] frames) {
      this.framesB = frames;
      if(this.framesB != null) {
         this.growToFit(this.framesB);
      }

   }

   public final boolean hasSpriteAt(int index) {
      return this.spriteSlots != null?this.spriteSlots[index] != -1:false;
   }

   public final void setAlignment(int alignment) {
      this.alignment = alignment;
   }

   public final void setSounds(int pressSound, int releaseSound) {
      this.pressSound = pressSound;
      this.releaseSound = releaseSound;
   }

   public final void setLeftText(String text) {
      this.leftText = text;
   }

   public final void setFilled(boolean filled) {
      this.filled = filled;
   }

   /**
    * Transition frames between off and on; if present, toggling plays them instead of jumping
    * between states.
    */
   public final void setValuesC(int[] frames) {
      this.framesC = frames;
      if(this.framesC != null) {
         this.growToFit(this.framesC);
      }

   }

   public final boolean checkPress() {
      // Tests the widget's own centre, which always lies inside its bounds, so an enabled widget
      // becomes pressed as if touched at its centre.
      return this.isActive()?this.trackPress(this.x, this.y, false):false;
   }

   public final void setWidgetId(int widgetId) {
      this.widgetId = widgetId;
   }

   public final void setupAt(int width, int height) {
      this.setupTextBlock(StringTable.getString(this.spriteId), 1, width, height, 5, 2);
   }

   public final void setTextOnly(String text) {
      this.text = text;
   }

   public final void setStarsVisible(boolean visible) {
      this.starsVisible = visible;
   }

   public final boolean checkRelease() {
      // Releases at the centre, so an enabled widget that is pressed always counts as clicked,
      // subject only to the type 5 and type 12 conditions in tryClick.
      return this.isActive()?this.tryClick(this.x, this.y):false;
   }

   public final int getAlignment() {
      return this.alignment;
   }

   public final void setSoundId(int soundId) {
      this.soundId = soundId;
   }

   public final void setRates(int onRate, int transitionRate) {
      this.offRate = 0;
      // offRate is always reset to 0; the idle state advances at onRate, like the on state.
      this.onRate = onRate;
      this.transitionRate = transitionRate;
   }

   public final void setRightText(String text) {
      this.rightText = text;
   }

   /**
    * Jumps straight to the on or off animation and restarts it, with no transition frames played.
    */
   public final void setToggleState(boolean toggled) {
      this.setToggled(toggled);
      if(toggled) {
         this.animState = 1;
      } else {
         this.animState = 0;
      }

      this.animTime = 0;
   }

   public final int getWidgetId() {
      return this.widgetId;
   }

   public final void setWidth(int width) {
      this.halfWidth = width >> 1;
   }

   public final void setLockedSprite(int unlockedSpriteId, int tileId) {
      this.lockTileId = tileId;
      this.unlockedSpriteId = unlockedSpriteId;
   }

   public final void setFlagBits(int bits) {
      // Replaces the enable byte with bits while keeping flag bits 8..15; any value other than 1
      // in the low byte disables the widget.
      this.flags = this.flags & '\uff00' | bits;
   }

   public final boolean isActive() {
      return (this.flags & 255) == 1;
   }

   public final boolean contains(int pointX, int pointY) {
      // Plain hit test on the unexpanded bounds; no flag bits change.
      return Math.abs(this.x - pointX) <= this.halfWidth && Math.abs(this.y - pointY) <= this.halfHeight;
   }

   public final int getFade() {
      return this.fade;
   }

   public final void setShade(int scale) {
      this.pressedScale = scale;
   }

   public final boolean onMove(int pointX, int pointY) {
      // Press test with normal bounds; a touch that moves off the widget releases its pressed
      // state.
      return this.trackPress(pointX, pointY, false);
   }

   public final void clearFocus() {
      this.flags &= -257;
   }

   public final void setStarCount(int count) {
      this.starCount = count;
   }

   /**
    * Handles pointer motion while held. Scrolling text (type 3) follows the pointer vertically for
    * as long as it is dragging. Other types recheck with doubled bounds and only if already
    * pressed, so a press survives small slips but ends once the pointer moves far away.
    */
   public final boolean onDrag(int pointX, int pointY) {
      if((this.flags & 255) == 1) {
         switch(this.type) {
         case 3:
            if(this.dragging) {
               if(this.scroller != null) {
                  this.scroller.updateDrag(pointY);
                  this.scrollBar.resetHideTimer();
               }

               // Returns true while dragging even when the text is too short to scroll.
               return true;
            }
            break;
         default:
            if((this.flags & 256) != 0) {
               return this.trackPress(pointX, pointY, true);
            }
            break;
         }
      }

      return false;
   }

   public final void setExtraSpriteId(int spriteId) {
      this.extraSpriteId = spriteId;
   }

   /**
    * Reports and clears the click bit (512) in one step; it reports true only if the widget was
    * enabled at that moment, but the bit is cleared either way.
    */
   public final boolean consumeToggleRequest() {
      int previous = this.flags;
      this.flags &= -513;
      return (previous & 255) == 1?(previous & 512) != 0:false;
   }

   /**
    * Completes a press: it needs the widget to be enabled and pressed, and always clears the press
    * and dragging state. The click is accepted only if the point lies within doubled bounds. A
    * type 5 widget is refused while its animation is in the transition state. A type 12 widget is
    * refused when AudioManager.getState(soundId) returns 4. An accepted click sets bits 512 and
    * 2048, flips the toggled bit for check boxes and animated toggles, and uses the custom release
    * sound if set or else the per-type default.
    */
   public final boolean tryClick(int pointX, int pointY) {
      if((this.flags & 255) == 1 && (this.flags & 256) != 0) {
         this.flags &= -257;
         this.dragging = false;
         if(this.scroller != null) {
            // Lets the scroll carry on under its own motion after the finger lifts.
            this.scroller.settle();
         }

         if(Math.abs(this.x - pointX) <= this.halfWidth << 1 && Math.abs(this.y - pointY) <= this.halfHeight << 1 && (this.type != 5 && this.type != 12 || this.type == 5 && this.animState != 2 || this.type == 12 && AudioManager.getState(this.soundId) != 4)) {
            this.flags |= 2560;
            if(this.type == 2 || this.type == 5 || this.type == 12) {
               this.flags ^= 1024;
            }

            if(this.releaseSound >= 0) {
               SoundGroups.getVolume(this.releaseSound);
            } else {
               switch(this.type) {
               case 0:
                  SoundGroups.getVolume(45);
                  break;
               case 1:
               case 2:
               case 4:
               case 11:
                  SoundGroups.getVolume(47);
                  break;
               case 7:
                  SoundGroups.getVolume(38);
                  break;
               default:
                  break;
               }
            }

            return true;
         }
      }

      return false;
   }

   public final void activate() {
      if((this.flags & 255) == 1) {
         this.flags |= 256;
      }

   }

   public final void setSpinnerValue(int value) {
      this.spinner.setCount(value);
   }

   public final void draw(int offsetX, int offsetY) {
      boolean outline;
      // A fully faded widget draws nothing, including highlights.
      if(this.fade > 0) {
         switch(this.type) {
         case 0:
            if(this.fade > 0) {
               // slides in from the nearer screen edge while fading in
               int startY = -this.halfHeight;
               if(this.y > 160) {
                  // Widgets in the lower half start below the 320-pixel limit, others above the
                  // top; drawY is interpolated between that start and the resting Y by a
                  // TrigTable.sin factor of the fade, in 16.16.
                  startY = this.halfHeight + 320;
               }

               int drawY = startY + (TrigTable.sin(90 - (this.fade * 90 >> 16)) * (this.y + offsetY - startY) >> 16);
               if((this.flags & 256) == 0) {
                  SpriteManager.draw(this.spriteId, this.x + offsetX, drawY);
               } else {
                  SpriteManager.drawScaled(this.spriteId, this.x + offsetX, drawY, this.pressedScale);
               }
            }

            outline = true;
            break;
         case 1: {
            int centerX = this.x + offsetX;
            int centerY = this.y + offsetY;
            int textWidth = 0;
            if(this.text != null) {
               textWidth = BitmapFont.textWidth(this.text, 1);
            }

            int lineHeight = BitmapFont.glyphHeight[1];
            // Button top is the centre minus halfHeight, and the label is centred horizontally,
            // with its Y offset by half a line from the top.
            ButtonRenderer.drawButton(centerX, centerY - this.halfHeight, ButtonRenderer.alignWidth(this.halfWidth << 1), (this.flags & 256) != 0);
            if(this.highlightable && (this.flags & 256) == 0 && showHighlights) {
               ButtonRenderer.drawHighlight(centerX, centerY - this.halfHeight, ButtonRenderer.alignWidth(this.halfWidth << 1), true);
            }

            Renderer.drawString(centerX - (textWidth >> 1), centerY - this.halfHeight + (lineHeight >> 1), this.text, 1);
            outline = false;
            break;
         }
         case 2: {
            int centerX = this.x + offsetX;
            int centerY = this.y + offsetY;
            String label = StringTable.getString(this.spriteId);
            int labelWidth = BitmapFont.textWidth(label, 1);
            int lineHeight = BitmapFont.glyphHeight[1];
            // Inner check box width is the full width minus the two end-cap sprites 501 and 502.
            ButtonRenderer.drawCheckBox(centerX, centerY - this.halfHeight, (this.halfWidth << 1) - (SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502)), (this.flags & 256) != 0, this.isToggled());
            if(this.highlightable && (this.flags & 256) == 0 && showHighlights) {
               ButtonRenderer.drawHighlight(centerX, centerY - this.halfHeight, ButtonRenderer.alignWidth(this.halfWidth << 1), true);
            }

            Renderer.drawString(centerX - (labelWidth >> 1), centerY - this.halfHeight + (lineHeight >> 1), label, 1);
            outline = false;
            break;
         }
         case 3: {
            int left = this.x + offsetX - this.halfWidth;
            int top = this.y + offsetY - this.halfHeight;
            // Text is clipped to the block's rectangle, and the scroll bar sits just past its
            // right edge.
            this.clip.apply(left, top, this.textBlock.getWidth(), this.textBlock.getHeight());
            this.textBlock.draw(left, top);
            this.clip.restore();
            if(this.scrollBar != null) {
               this.scrollBar.draw(left + this.textBlock.getWidth(), top);
            }

            outline = false;
            break;
         }
         case 4: {
            int centerX = this.x + offsetX;
            int centerY = this.y + offsetY;
            // Two sprites per tile set: 510 + 2n unpressed and 511 + 2n pressed, so tile set 2
            // uses 514 and 515.
            int sprite = TileMap.getCurrentIndex() << 1;
            if(this.filled) {
               if((this.flags & 256) == 0) {
                  sprite += 510;
                  SpriteManager.draw(sprite, centerX, centerY);
               } else {
                  sprite += 511;
                  SpriteManager.draw(sprite, centerX, centerY);
               }
            } else if((this.flags & 256) == 0) {
               SpriteManager.draw(516, centerX, centerY);
            } else {
               SpriteManager.draw(517, centerX, centerY);
            }

            // Label in font 0, raised by 240/256 of halfHeight above the centre.
            Renderer.drawString(centerX - (BitmapFont.textWidth(this.text, 0) >> 1), centerY - (this.halfHeight * 240 >> 8), this.text, 0);
            // Stars are spaced 272/256 of a star width apart, start one step left of the centre,
            // and sit 176/256 of a star height below it.
            int starStep = SpriteManager.getSpriteWidth(518) * 272 >> 8;
            int starHeight = SpriteManager.getSpriteHeight(518);
            int starX = centerX - starStep;
            int starY = (starHeight * 176 >> 8) + centerY;
            if(this.starsVisible) {
               for(int i = 0; i < 3; ++i) {
                  // The first starCount stars use sprite 519 and the rest 518; hidden stars draw
                  // as three 520 sprites.
                  if(this.starCount > i) {
                     SpriteManager.draw(519, starX, starY);
                  } else {
                     SpriteManager.draw(518, starX, starY);
                  }

                  starX += starStep;
               }
            } else {
               for(int i = 0; i < 3; ++i) {
                  SpriteManager.draw(520, starX, starY);
                  starX += starStep;
               }
            }

            if(this.highlightable && (this.flags & 256) == 0 && showHighlights) {
               SpriteManager.draw(461, centerX, centerY);
            }

            outline = false;
            break;
         }
         case 5:
         case 12: {
            int frame = -1;
            switch(this.animState) {
            case 0:
               if(this.framesA != null) {
                  int length = this.framesA.length;
                  // a trailing -1 marks a looping sequence
                  int index = (this.framesA[length - 1] == -1?length - 1:length) * (this.animTime & 65535) >> 16;
                  frame = this.framesA[index];
               }
               break;
            case 1:
               if(this.framesB != null) {
                  int length = this.framesB.length;
                  int index = (this.framesB[length - 1] == -1?length - 1:length) * (this.animTime & 65535) >> 16;
                  frame = this.framesB[index];
               }
               break;
            case 2:
               if(this.framesC != null) {
                  // Transition frames have no loop marker, so the whole array is indexed.
                  int index = (this.animTime & 65535) * this.framesC.length >> 16;
                  frame = this.framesC[index];
               }
               break;
            default:
               break;
            }

            // Negative frames, or a missing frame list, draw nothing for this state.
            if(frame >= 0) {
               SpriteManager.draw(frame, this.x + offsetX, this.y + offsetY);
            }

            outline = true;
            break;
         }
         case 6: {
            int scale = 65536;
            if((this.flags & 256) != 0) {
               scale = this.pressedScale;
            }

            SpriteManager.drawScaled(this.spriteId, this.x + offsetX, this.y + offsetY, scale);
            // The overlay sprite appears only while pressed, at the same scale.
            if(this.extraSpriteId >= 0 && (this.flags & 256) != 0) {
               SpriteManager.drawScaled(this.extraSpriteId, this.x + offsetX, this.y + offsetY, scale);
            }

            outline = true;
            break;
         }
         case 7:
            // The unlocked sprite replaces the base sprite once the tile set by setLockedSprite is
            // unlocked.
            if(TileMap.isUnlocked(this.lockTileId)) {
               SpriteManager.draw(this.unlockedSpriteId, this.x + offsetX, this.y + offsetY);
            } else {
               SpriteManager.draw(this.spriteId, this.x + offsetX, this.y + offsetY);
            }

            if(this.extraSpriteId >= 0 && this.glow > 0) {
               if(showHighlights) {
                  // flickering glow
                  int alpha = ((LcgRandom.nextByte() * 32 >> 8) + 224) * this.glow >> 8;
                  SpriteManager.drawTransformed(this.extraSpriteId, this.x + offsetX, this.y + offsetY, 0, alpha * 255 >> 16);
               } else {
                  this.glow = 0;
               }
            }

            outline = true;
            break;
         case 8:
            this.spinner.draw(this.x + offsetX, this.y + offsetY);
            outline = false;
            break;
         case 9:
            if(this.text != null) {
               int centerX = this.x + offsetX;
               int centerY = this.y + offsetY;
               Renderer.drawString(centerX - this.halfWidth, centerY - this.halfHeight, this.text, this.font);
            }

            outline = false;
            break;
         case 10:
            if(this.text != null) {
               if(this.fade > 0) {
                  int left = this.x + offsetX - this.halfWidth;
                  int baseY = this.y + offsetY;
                  int startY = -this.halfHeight;
                  if(baseY > 160) {
                     startY = this.halfHeight + 320;
                  }

                  // Same slide as type 0, but the sprite is placed from the left edge and the
                  // counter text starts 1.25 sprite widths to its right.
                  int drawY = ((baseY - startY) * TrigTable.sin(90 - (this.fade * 90 >> 16)) >> 16) + startY;
                  SpriteManager.draw(549, left, drawY);
                  Renderer.drawString(left + (SpriteManager.getSpriteWidth(549) * 320 >> 8), drawY - (BitmapFont.glyphHeight[1] >> 1), this.text, 1);
               }

               outline = false;
               break;
            }

            outline = false;
            break;
         case 11: {
            int centerX = offsetX + this.x;
            // The centre is moved down by half the height difference between sprites 521 and 503,
            // so a taller achievement button stays centred.
            int centerY = this.y + offsetY + (SpriteManager.getSpriteHeight(521) - SpriteManager.getSpriteHeight(503) >> 1);
            String label = StringTable.getString(this.spriteId);
            int labelWidth = BitmapFont.textWidth(label, 1);
            int lineHeight = BitmapFont.glyphHeight[1];
            // A progress value of 0 is passed when the achievement has no progress.
            ButtonRenderer.drawAchievementButton(Achievements.getIcon(this.achievementId), Achievements.hasProgress(this.achievementId)?Achievements.getProgress(this.achievementId):0, centerX, centerY - this.halfHeight, (this.halfWidth << 1) - (SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502)), (this.flags & 256) != 0, this.highlightable && (this.flags & 256) == 0 && showHighlights);
            Renderer.drawString(centerX - (labelWidth >> 1), centerY - this.halfHeight + (lineHeight >> 1), label, 1);
            outline = false;
            break;
         }
         case 13:
            SpriteManager.draw(544, this.x + offsetX, this.y + offsetY);
            outline = false;
            break;
         case 14: {
            int drawX = this.x + offsetX;
            int drawY = this.y + offsetY;
            if(this.panel != null) {
               // Low nibble picks horizontal anchoring (1 shifts left, 3 shifts right), high
               // nibble vertical (16 up, 48 down); any other value keeps the panel centred.
               switch(this.alignment & 15) {
               case 1:
                  drawX -= this.halfWidth;
                  break;
               case 3:
                  drawX += this.halfWidth;
                  break;
               default:
                  break;
               }

               switch(this.alignment & 240) {
               case 16:
                  drawY -= this.halfHeight;
                  break;
               case 48:
                  drawY += this.halfHeight;
                  break;
               default:
                  break;
               }

               this.panel.setOrigin(drawX, drawY);
               this.panel.draw();
            }

            outline = false;
            break;
         }
         case 15:
            // The row is drawn only when all three column texts are set.
            if(this.text != null && this.leftText != null && this.rightText != null) {
               int left = this.x + offsetX - this.halfWidth;
               int top = this.y + offsetY - this.halfHeight;
               Renderer.drawString(left, top, this.leftText, 1);
               int column = left + 80;
               Renderer.drawString(column, top, this.text, 1);
               // right text is right-aligned within a 72 pixel column
               Renderer.drawString(column + 257 + (72 - BitmapFont.textWidth(this.rightText, 1)), top, this.rightText, 1);
            }

            outline = false;
            break;
         case 16:
            // Spins with FrameClock time: the low 16 bits of 100 × time map to 0..359 degrees, and
            // alpha follows fade.
            SpriteManager.drawTransformed(this.spriteId, this.x + offsetX, this.y + offsetY, (int)(360L * (100L * FrameClock.getTime() & 0xffffL) >> 16), this.fade * 255 >> 16);
            outline = false;
            break;
         case 17: {
            int scale = 65536;
            if((this.flags & 256) != 0) {
               scale = this.pressedScale;
            }

            int sprite = this.spriteId;
            // Variant 0, or any other value, keeps the base sprite; alternates stay 0 unless
            // setAltSpriteIds has been called.
            if(this.spriteVariant == 1) {
               sprite = this.altSpriteA;
            } else if(this.spriteVariant == 2) {
               sprite = this.altSpriteB;
            }

            SpriteManager.drawScaled(sprite, this.x + offsetX, this.y + offsetY, scale);
            if(this.extraSpriteId >= 0 && (this.flags & 256) != 0) {
               SpriteManager.drawScaled(this.extraSpriteId, this.x + offsetX, this.y + offsetY, scale);
            }

            outline = true;
            break;
         }
         default:
            outline = false;
            break;
         }
      } else {
         outline = false;
      }

      // Sparkles or a highlight sprite appear only for the types that set outline, meaning
      // sprite-based types 0, 5, 6, 7, 12 and 17.
      if(this.highlightable && outline && showHighlights) {
         int centerX = this.x + offsetX;
         int centerY = this.y + offsetY;
         if(this.highlightSpriteId != -1) {
            SpriteManager.draw(this.highlightSpriteId, centerX, centerY);
         } else {
            // sparkles running around the widget's border
            int left = centerX - this.halfWidth;
            int top = centerY - this.halfHeight;
            int width = this.halfWidth << 1;
            int height = this.halfHeight << 1;
            long ticks = FrameClock.getTicks();

            for(int i = 0; i < 64; ++i) {
               // Spark i moves at 1 + i/8 times the base speed and odd sparks run the other way;
               // the top two of 16 bits pick the edge and the low 14 bits the distance along it.
               int position = (int)((65536 + i * 8192) * ticks >> 16) & 65535;
               if((i & 1) != 0) {
                  position = 65535 - position;
               }

               int sparkY;
               int sparkX;
               // Edges go clockwise: top, right, bottom, left. Example: position 20000 is edge 1
               // with fraction 3616/16384, so the spark sits on the right edge about 22% of the
               // way down.
               switch(position >> 14 & 3) {
               case 0:
                  sparkX = ((position & 16383) * width >> 14) + left;
                  sparkY = top;
                  break;
               case 1:
                  sparkX = left + width;
                  sparkY = ((position & 16383) * height >> 14) + top;
                  break;
               case 2:
                  sparkX = width - ((position & 16383) * width >> 14) + left;
                  sparkY = top + height;
                  break;
               case 3:
                  sparkY = height - ((position & 16383) * height >> 14) + top;
                  sparkX = left;
                  break;
               default:
                  sparkY = top;
                  sparkX = left;
                  break;
               }

               // Brightness pulses with the absolute cosine of a phase built from position and
               // ticks.
               SpriteManager.drawTransformed(462, sparkX, sparkY, 0, Math.abs(TrigTable.cos((position * 4 + (int)ticks & 65535) * 360 >> 16)) * 255 >> 16);
            }
         }
      }

   }

   public final void requestToggle() {
      if((this.flags & 255) == 1) {
         // Rebuilds flags from the enable byte plus bit 512, so any other high bits, pressed and
         // toggled included, are dropped.
         this.flags = this.flags & 255 | 512;
      }

   }

   public final void setAchievementId(int achievementId) {
      this.achievementId = achievementId;
   }

   public final int getType() {
      return this.type;
   }

   /**
    * Advances per-frame state by elapsed units. Fade moves 180 per unit toward its target, so
    * elapsed 16 adds 2880 and a full fade takes about 23 such frames. The type-specific steps that
    * follow run whether or not the widget is active.
    */
   public final void update(int elapsed) {
      if(this.isActive()) {
         if(this.fade < 65536) {
            this.fade += elapsed * 180;
            if(this.fade > 65536) {
               this.fade = 65536;
            }
         }
      } else if(this.fade > 0) {
         this.fade -= elapsed * 180;
         if(this.fade < 0) {
            this.fade = 0;
         }
      }

      switch(this.type) {
      case 3:
         if(this.textBlock != null && this.scroller != null) {
            if(InputState.isKeyDown(3)) {
               // Keys 3 and 2 push the scroll target by 32768 per elapsed unit; the scroller then
               // eases toward it and its position is copied into the text and the bar.
               this.scroller.setTarget(this.scroller.getTarget() + 32768 * elapsed);
               this.scrollBar.resetHideTimer();
            }

            if(InputState.isKeyDown(2)) {
               this.scroller.setTarget(this.scroller.getTarget() - 32768 * elapsed);
               this.scrollBar.resetHideTimer();
            }

            this.scroller.update(elapsed);
            int offset = this.scroller.getPosition();
            this.textBlock.setScrollOffset(offset);
            this.scrollBar.setPosition(offset);
            this.scrollBar.update(elapsed);
         }
         break;
      case 5:
      case 12:
         // Off (0) and on (1) states play their frames at onRate. When the toggled bit disagrees
         // with the state, the state finishes its current pass (or switches at once if it has one
         // frame) and then moves to the transition, or jumps straight to the other state if there
         // are no transition frames. With a null frame list for the state, no switch is ever made.
         switch(this.animState) {
         case 0:
            if(this.animTime < 65535) {
               this.animTime += this.onRate * elapsed;
            }

            if(this.framesA != null) {
               int length = this.framesA.length;
               if(this.isToggled()) {
                  if(length <= 1 || this.animTime >= 65535) {
                     if(this.framesC != null) {
                        this.animState = 2;
                     } else {
                        this.animState = 1;
                     }

                     this.animTime = 0;
                  }
               } else if(this.framesA[length - 1] == -1) {
                  // Looping sequences wrap back into 0..65535; non-looping ones hold on their last
                  // frame.
                  this.animTime &= 65535;
               } else if(this.animTime >= 65535) {
                  this.animTime = 65535;
               }
            }
            break;
         case 1:
            if(this.animTime < 65535) {
               this.animTime += this.onRate * elapsed;
            }

            if(this.framesB != null) {
               int length = this.framesB.length;
               if(!this.isToggled()) {
                  if(length <= 1 || this.animTime >= 65535) {
                     if(this.framesC != null) {
                        this.animState = 2;
                        // Starting at the end lets the transition play backwards toward the off
                        // state.
                        this.animTime = 65535;
                     } else {
                        this.animState = 0;
                        this.animTime = 0;
                     }
                  }
               } else if(this.framesB[length - 1] == -1) {
                  this.animTime &= 65535;
               } else if(this.animTime >= 65535) {
                  this.animTime = 65535;
               }
            }
            break;
         case 2:
            // transition runs forwards when toggled on and backwards when toggled off
            if(this.isToggled()) {
               this.animTime += this.transitionRate * elapsed;
               if(this.animTime >= 65536) {
                  this.animTime = 0;
                  this.animState = 1;
               }
               break;
            }

            this.animTime -= this.transitionRate * elapsed;
            if(this.animTime < 0) {
               this.animTime = 0;
               this.animState = 0;
            }
            break;
         default:
            break;
         }
         break;
      case 7:
         // Glow rises at 100 per unit while the tile is unlocked, its state is at most 1 and
         // highlights are on, and decays otherwise.
         if(TileMap.isUnlocked(this.lockTileId) && TileMap.getTileState(this.lockTileId) <= 1 && showHighlights) {
            if(this.glow < 65536) {
               this.glow += elapsed * 100;
               if(this.glow > 65536) {
                  this.glow = 65536;
               }
            }
            break;
         }

         if(this.glow > 0) {
            this.glow -= elapsed * 100;
            if(this.glow < 0) {
               this.glow = 0;
            }
         }
         break;
      case 8:
         this.spinner.update(elapsed);
         break;
      case 14:
         if(this.isActive()) {
            // An active widget keeps its panel in state 2 on every update; panel must be set, as
            // there is no null check.
            this.panel.setState(2);
         }

         this.panel.update(elapsed);
         break;
      case 17:
         this.variantTimer -= elapsed;
         if(this.variantTimer <= 0) {
            // Picks a new delay of 50 plus a scaled random value and a variant from 0 to 2, so the
            // sprite changes at irregular intervals.
            this.variantTimer = (LcgRandom.nextShort() * 200 >> 16) + 50;
            this.spriteVariant = LcgRandom.nextShort() * 3 >> 16;
         }
         break;
      default:
         break;
      }

   }

   public final int getPosX() {
      return this.x;
   }

   public final int getPosY() {
      return this.y;
   }

   public final int getWidth() {
      return this.halfWidth << 1;
   }

   public final int getHeight() {
      return this.halfHeight << 1;
   }

   public final boolean isToggled() {
      return (this.flags & 1024) != 0;
   }

   public final LaunchSequence getSpinner() {
      return this.spinner;
   }

   public final void resetFont() {
      // Switches to font 0 and resizes from the current text; with null text the size is left
      // unchanged.
      this.font = 0;
      this.setTextWithFont(this.text);
   }

   public final void setAltSpriteIds() {
      this.altSpriteA = 564;
      this.altSpriteB = 565;
   }

   public final WidgetContainer getPanel() {
      return this.panel;
   }

   public final void setFractionText() {
      // Builds a "sum/count" label such as "12/30" from the TileMap totals; the size is not
      // recomputed.
      this.text = TileMap.sumTileTypes() + "/" + TileMap.countTilesWeighted();
   }
}
