/*
 * Implements one interactive or decorative screen element whose behaviour is chosen by the
 * constructor's integer type, such as image and text buttons, toggles, a scrolling text box,
 * frame-set animations, a roulette, labels and a hosted panel. The constructor and setters keep
 * half-width and half-height bounds that hit testing, layout and the focus outline all share.
 * Pointer input enters through handleTouch, handleRelease and tapAt, which set press,
 * pending-click and toggle bits in flags. consumeClick later reads and clears the pending click.
 * Each frame, update advances the appear scale, animation clocks and per-type state, and draw
 * renders from the type and those values.
 */
package app.game.sprite;

import app.audio.AudioManager;
import app.engine.GameTimer;
import app.game.effects.ItemRoulette;
import a.a.a.b.flags.ResearchState;
import a.a.a.b.flags.Unlocks;
import app.graphics.BitmapFont;
import app.graphics.GlGraphics;
import app.graphics.SpriteManager;
import app.math.RandomLcg;
import app.math.StringTable;
import app.math.TrigTable;
import app.render.KeyState;
import app.render.Painter;
import app.render.Scroller;
import app.render.SoundGroups;

public final class Sprite {
	public static boolean showHighlights = false; // focus outlines and glows are drawn only while set

	private Panel board;
	private String text;
	private int fontId;
	private int imageId;
	private int type;
	private int spriteId;
	/**
	 * Type 17 only: 0 draws imageId, 1 draws altImageA and 2 draws altImageB.
	 */
	private int imageVariant;
	private boolean hidden;
	/**
	 * Countdown used only by type 17. When it reaches zero, update picks a new imageVariant and
	 * restarts the countdown.
	 */
	private int nextSwitchTimer;
	private int height;                     // half-height
	private int posX;
	private int posY;
	private int width;                      // half-width
	private int altImageA;
	private int altImageB;
	private int speedForward;
	private int speedBackward;
	private int animPhase;
	private int animIndex;
	private int flags;                      // low byte: state (1 = active), upper bits: input flags
	/**
	 * Clip helper that confines the wrapped text of type 3 to its box during draw.
	 */
	private ClipRect timerState;
	/**
	 * Allocated by setSlot with four entries. While the array is null, every getSlot returns -1.
	 */
	private int[] slots;
	/**
	 * Type 14 reads the low nibble as its horizontal anchor and the high nibble as its vertical
	 * anchor when placing its panel.
	 */
	private int alignment;
	private String labelText;
	/**
	 * Sound group played when the pointer first enters. A value of -1 selects the per-type default
	 * in hitTest.
	 */
	private int hoverSound;
	private String valueText;
	private boolean marked;
	private int unlockId;
	/**
	 * Sound group played on a click. A value of -1 selects the per-type default in tapAt.
	 */
	private int clickSound;
	private boolean focused;
	/**
	 * When not -1, draw shows this sprite as the focus outline instead of the moving dot border.
	 */
	private int outlineSpriteId;
	private boolean hit;                    // per-frame pointer hover flag
	private int altImageId;
	private int unlockGroup;
	/**
	 * The scroller and its knob are created together by setImage, and only when the text is taller
	 * than its box. Callers test sliderBar for null before touching either one.
	 */
	private Scroller sliderBar;
	private ScrollBar sliderKnob;
	private WrappedText imageSource;
	/**
	 * Phase of the current frame-set animation on a 0..65535 scale. In mode 2 it counts up or down
	 * at speedBackward.
	 */
	private int animTime;
	/**
	 * Mode 0 plays frameSetA while untoggled, mode 1 plays frameSetB while toggled, and mode 2
	 * plays frameSetC as the transition between them.
	 */
	private int animMode;

	// Animation frame sets.
	private int[] frameSetA;
	private int[] frameSetB;
	private int[] frameSetC;
	/**
	 * Draw scale used by types 0, 6 and 17 while pressed (bit 256). It starts at 81920, which is
	 * 1.25 on the 65536 = 1.0 scale that scale uses.
	 */
	private int alpha;
	/**
	 * Strength of the type 7 glow, from 0 to 65536, raised and lowered by update.
	 */
	private int overlayAlpha;
	/**
	 * Extra sprite drawn over types 6 and 17 while they are pressed, and used as the glow of type
	 * 7. A value of -1 disables it.
	 */
	private int shadowSprite;
	/**
	 * Holds the sample handle returned by the last hover sound. tapAt checks it for type 12, and
	 * setRenderIndex can overwrite it.
	 */
	private int clipId;
	private ItemRoulette subSprite;
	/**
	 * Appear progress from 0 (nothing drawn) to 65536 (fully shown).
	 */
	private int scale;

	public Sprite() {
	}

	/**
	 * Stores the identity and packed flags, sets defaults (no custom sounds, shadow or outline)
	 * and derives the half-size bounds from the type. An active sprite starts at full scale; an
	 * inactive one starts at 0 and grows in through update once it becomes active.
	 */
	public Sprite(int spriteId, int type, int imageId, int flags) {
		this.spriteId = spriteId;
		this.type = type;
		this.imageId = imageId;
		this.posX = 0;
		this.posY = 0;
		this.nextSwitchTimer = 0;
		this.flags = flags;
		this.alpha = 81920;
		if(this.isActive()) {
			this.scale = 65536;
		}
		this.shadowSprite = -1;
		this.overlayAlpha = 0;
		this.hoverSound = -1;
		this.clickSound = -1;
		this.focused = false;
		this.outlineSpriteId = -1;
		int textWidth;
		switch(type) {
			case 0:
			case 6:
			case 7:
			case 16:
			case 17:
				// Plain image types take half the sprite's pixel size, so posX, posY is the
				// centre.
				this.width = SpriteManager.getSpriteWidth(this.imageId) >> 1;
				this.height = SpriteManager.getSpriteHeight(this.imageId) >> 1;
				break;
			case 1:
				// A negative id means no string. The width then comes from Painter.outerWidth(0).
				if(imageId >= 0) {
					this.text = StringTable.getString(imageId);
					textWidth = BitmapFont.textWidth(this.text, 1);
				} else {
					textWidth = 0;
				}

				this.width = Painter.outerWidth(textWidth) >> 1;
				this.height = SpriteManager.getSpriteHeight(503) >> 1;
				break;
			case 2:
				this.width = Painter.outerSize(BitmapFont.textWidth(StringTable.getString(imageId), 1)) >> 1;
				this.height = SpriteManager.getSpriteHeight(503) >> 1;
				break;
			case 3:
				this.width = 0;
				this.height = 0;
				break;
			case 4:
				this.width = SpriteManager.getSpriteWidth(510) >> 1;
				this.height = SpriteManager.getSpriteHeight(510) >> 1;
				this.marked = false;
				this.hidden = false;
				this.animIndex = 0;
				// Type 4 shows its id as decimal text.
				this.text = imageId + "";
				break;
			case 5:
			case 12:
				this.frameSetA = null;
				this.frameSetB = null;
				this.frameSetC = null;
				this.clipId = -1;
				break;
			case 8:
				this.subSprite = new ItemRoulette((byte)0);
				this.width = this.subSprite.getSpan() >> 1;
				this.height = SpriteManager.getSpriteHeight(361) >> 1;
				break;
			case 9:
				this.fontId = 1;
				break;
			case 10:
				// The width covers the sprite scaled by 320/256 plus room for a "000/000" counter,
				// matching the text offset that draw uses.
				this.width = (SpriteManager.getSpriteWidth(549) * 320 >> 8) + BitmapFont.textWidth("000/000", 1) >> 1;
				this.height = SpriteManager.getSpriteHeight(549) >> 1;
				break;
			case 11:
				textWidth = BitmapFont.textWidth(StringTable.getString(imageId), 1);
				int segmentWidth = SpriteManager.getSpriteWidth(503);
				// The text width is rounded up to whole segments before the two end caps are
				// added. For example, text 100 wide with segment 32 gives (100+31)/32 = 4
				// segments, or 128 pixels.
				this.width = (textWidth + segmentWidth - 1) / segmentWidth * segmentWidth + SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502) >> 1;
				this.height = SpriteManager.getSpriteHeight(521) >> 1;
				break;
			case 13:
				this.width = SpriteManager.getSpriteWidth(544) >> 1;
				this.height = SpriteManager.getSpriteHeight(544) >> 1;
				break;
			case 15:
				// Half of 656, the span that draw lays the label, text and value columns across:
				// 128 + 412 + 116.
				this.width = 328;
				this.height = BitmapFont.lineHeight[1] >> 1;
				break;
			default:
				break;
		}

	}

	/**
	 * Shared pointer test that only responds while the low byte holds state 1. With widen, the
	 * listed types accept points up to twice their half-size away, so half-width 40 allows |dx| up
	 * to 80. Entering sets bit 256 and plays the hover sound once per entry. Leaving clears bit
	 * 256 and hit. Returns whether bit 256 is set afterwards.
	 */
	private boolean hitTest(int x, int y, boolean widen) {
		boolean pressed;
		if((this.flags & 255) != 1) {
			pressed = false;
		} else {
			int rangeX = this.width;
			int rangeY = this.height;
			if(widen && (this.type == 6 || this.type == 4 || this.type == 1 || this.type == 2 || this.type == 0 || this.type == 5 || this.type == 12 || this.type == 16)) {
				rangeX <<= 1;
				rangeY <<= 1;
			}

			if(Math.abs(this.posX - x) <= rangeX && Math.abs(this.posY - y) <= rangeY) {
				// A scrolling text box restarts its drag at the pointer's y on every test inside
				// it.
				if(this.imageSource != null && this.sliderBar != null) {
					this.sliderBar.beginDrag(y);
					this.sliderKnob.resetFadeTimer();
				}

				this.hit = true;
				// Bit 256 latches the press, so the sound does not repeat while the pointer stays
				// inside.
				if((this.flags & 256) == 0) {
					this.flags |= 256;
					if(this.hoverSound >= 0) {
						this.clipId = SoundGroups.play(this.hoverSound);
					} else {
						switch(this.type) {
							case 0:
								this.clipId = SoundGroups.play(44);
								break;
							case 1:
							case 2:
							case 4:
							case 11:
								this.clipId = SoundGroups.play(46);
								break;
							case 7:
								this.clipId = SoundGroups.play(37);
						}
					}
				}
			} else {
				this.hit = false;
				this.flags &= -257;
			}

			pressed = (this.flags & 256) != 0;
		}

		return pressed;
	}

	// Grows the bounds to fit the largest frame of the set.
	private void growToFit(int[] frames) {
		int fullWidth = this.width << 1;
		int fullHeight = this.height << 1;

		// Negative entries, such as a -1 loop marker, are skipped. The bounds only grow and never
		// shrink.
		for(int i = 0; i < frames.length; ++i) {
			int frame = frames[i];
			if(frame >= 0) {
				int frameWidth = SpriteManager.getSpriteWidth(frame);
				int frameHeight = SpriteManager.getSpriteHeight(frame);
				if(frameWidth > fullWidth) {
					fullWidth = frameWidth;
				}

				if(frameHeight > fullHeight) {
					fullHeight = frameHeight;
				}
			}
		}

		this.width = fullWidth >> 1;
		this.height = fullHeight >> 1;
	}

	/**
	 * Throws for an index outside 0..3 once slots exist.
	 */
	public final int getSlot(int index) {
		return this.slots != null?this.slots[index]:-1;
	}

	/**
	 * The mask -2817 clears bits 256, 512 and 2048 (press, pending click and tap). The state byte
	 * and toggle bit 1024 are kept.
	 */
	public final void reset() {
		this.flags &= -2817;
		if(this.sliderBar != null) {
			this.sliderBar.reset();
			this.sliderKnob.resetFadeTimer();
		}

		if(this.type == 14) {
			// A type 14 sprite must have a board set before reset is called.
			this.board.refresh();
		}

	}

	/**
	 * New slots start at 0. Only an explicit -1 makes hasSlot report an index as empty.
	 */
	public final void setSlot(int index, int value) {
		if(this.slots == null) {
			this.slots = new int[4];
		}

		this.slots[index] = value;
	}

	/**
	 * The bounds follow the panel, so hit tests cover the whole panel.
	 */
	public final void setBoard(Panel board) {
		this.board = board;
		this.width = board.getWidth() >> 1;
		this.height = board.getHeight() >> 1;
	}

	public final void setText(String text) {
		this.text = text;
		// Uses the same sizing as the type 1 constructor branch. A null text gives the width of a
		// button with empty text.
		this.width = Painter.outerWidth(this.text != null?BitmapFont.textWidth(this.text, 1):0) >> 1;
		this.height = SpriteManager.getSpriteHeight(503) >> 1;
	}

	/**
	 * The bounds take the given full size. Content taller than the box gets a scroller whose range
	 * is the overflow. Shorter content is centred by a negative scroll offset: a box of 200 with
	 * content of 120 gives -(80) >> 1 = -40.
	 */
	public final void setImage(String source, int unused, int fullWidth, int fullHeight, int lineSpacing, int unused2) {
		this.width = fullWidth >> 1;
		this.height = fullHeight >> 1;
		this.imageSource = new WrappedText(source, 1, fullWidth, fullHeight, lineSpacing, 2);
		this.timerState = new ClipRect();
		if(this.imageSource.getContentHeight() > this.imageSource.getHeight()) {
			this.sliderBar = new Scroller(this.imageSource.getContentHeight() - this.imageSource.getHeight());
			this.sliderKnob = new ScrollBar(false);
			this.sliderKnob.setRange(this.imageSource.getContentHeight(), this.imageSource.getHeight());
		} else {
			this.imageSource.setScrollOffset(-(this.imageSource.getHeight() - this.imageSource.getContentHeight()) >> 1);
		}

	}

	public final void setFocused(boolean focused) {
		this.focused = focused;
	}

	public final void setFrameSetA(int[] frames) {
		this.frameSetA = frames;
		if(this.frameSetA != null) {
			this.growToFit(this.frameSetA);
		}

	}

	/**
	 * Only type 8 owns a roulette to restart.
	 */
	public final void restart() {
		if(this.type == 8) {
			this.subSprite.start();
		}

	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Unlike setText, this sizes the bounds to the text in font fontId with no button padding. A
	 * null text leaves everything unchanged.
	 */
	public final void setTextWithFont(String text) {
		if(text != null) {
			this.text = text;
			this.width = BitmapFont.textWidth(text, this.fontId) >> 1;
			this.height = BitmapFont.lineHeight[this.fontId] >> 1;
		}

	}

	/**
	 * Bit 1024 is the toggle state that isToggled reads and that tapAt flips for toggling types.
	 */
	public final void setSelected(boolean selected) {
		if(selected) {
			this.flags |= 1024;
		} else {
			this.flags &= -1025;
		}

	}

	public final boolean hasSlot(int index) {
		return this.slots != null?this.slots[index] != -1:false;
	}

	public final void setFrameSetB(int[] frames) {
		this.frameSetB = frames;
		if(this.frameSetB != null) {
			this.growToFit(this.frameSetB);
		}

	}

	public final void setTag(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * A value of -1 for either sound falls back to the per-type default in hitTest or tapAt.
	 */
	public final void setTimes(int hoverSound, int clickSound) {
		this.hoverSound = hoverSound;
		this.clickSound = clickSound;
	}

	public final void setLabel(String label) {
		this.labelText = label;
	}

	public final void setMarked(boolean marked) {
		this.marked = marked;
	}

	public final void setFrameSetC(int[] frames) {
		this.frameSetC = frames;
		if(this.frameSetC != null) {
			this.growToFit(this.frameSetC);
		}

	}

	/**
	 * Hit-tests at the sprite's own centre, which lies inside any non-negative bounds. An active
	 * sprite therefore becomes pressed without a pointer, and plays its hover sound on the first
	 * call.
	 */
	public final boolean updateState() {
		return this.isActive()?this.hitTest(this.posX, this.posY, false):false;
	}

	public final void setSpriteId(int spriteId) {
		this.spriteId = spriteId;
	}

	public final void setSpriteAt(int fullWidth, int fullHeight) {
		this.setImage(StringTable.getString(this.imageId), 1, fullWidth, fullHeight, 8, 2);
	}

	public final void setName(String name) {
		this.text = name;
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Completes a press at the sprite's centre. It yields a click only if the press bit is already
	 * set, for example after updateState or markActive.
	 */
	public final boolean updateClick() {
		return this.isActive()?this.tapAt(this.posX, this.posY):false;
	}

	public final int getTag() {
		return this.alignment;
	}

	public final void setRenderIndex(int clipId) {
		this.clipId = clipId;
	}

	/**
	 * speedForward drives modes 0 and 1 of the frame-set animation in update, and speedBackward
	 * drives mode 2.
	 */
	public final void setMoveRange(int forward, int backward) {
		this.animPhase = 0;
		this.speedForward = forward;
		this.speedBackward = backward;
	}

	public final void setTitle(String title) {
		this.valueText = title;
	}

	/**
	 * Sets the toggle bit and jumps straight to the matching steady animation at phase 0, skipping
	 * the mode 2 transition.
	 */
	public final void setActive(boolean active) {
		this.setSelected(active);
		if(active) {
			this.animMode = 1;
		} else {
			this.animMode = 0;
		}

		this.animTime = 0;
	}

	public final int getSpriteId() {
		return this.spriteId;
	}

	public final void setScaleX(int fullWidth) {
		this.width = fullWidth >> 1;
	}

	/**
	 * Type 7 draws altImage instead of imageId once ResearchState reports unlockId as known.
	 */
	public final void setAnchor(int altImage, int unlockId) {
		this.unlockId = unlockId;
		this.altImageId = altImage;
	}

	public final boolean isActive() {
		return (this.flags & 255) == 1;
	}

	/**
	 * Replaces the state byte and keeps bits 8..15; bits above 15 are dropped. For example, flags
	 * 0x0501 with state 0 gives 0x0500.
	 */
	public final void setFlagsMask(int state) {
		this.flags = this.flags & '\uff00' | state;
	}

	/**
	 * A pure geometry test, with no state check and no change to the flags.
	 */
	public final boolean isInside(int x, int y) {
		return Math.abs(this.posX - x) <= this.width && Math.abs(this.posY - y) <= this.height;
	}

	public final int getScale() {
		return this.scale;
	}

	public final void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public final boolean handleTouch(int x, int y) {
		return this.hitTest(x, y, false);
	}

	public final void clearFlag() {
		this.flags &= -257;
	}

	public final void setAnimIndex(int animIndex) {
		this.animIndex = animIndex;
	}

	/**
	 * While the sprite is pressed, this re-runs hitTest with widened bounds, so moving more than
	 * twice the half-size away drops the press. The type 3 text box instead drags its scroller and
	 * reports true while the pointer is on it.
	 */
	public final boolean handleRelease(int x, int y) {
		if((this.flags & 255) == 1) {
			switch(this.type) {
				case 3:
					if(this.hit) {
						if(this.sliderBar != null) {
							this.sliderBar.dragTo(y);
							this.sliderKnob.resetFadeTimer();
						}

						return true;
					}
					break;
				default:
					if((this.flags & 256) != 0) {
						return this.hitTest(x, y, true);
					}
					break;
			}
		}

		return false;
	}

	public final void setShadowSprite(int shadowSprite) {
		this.shadowSprite = shadowSprite;
	}

	// Returns whether a click is pending and clears it.
	public final boolean consumeClick() {
		int previous = this.flags;
		this.flags &= -513;
		// Bit 512 is cleared even for an inactive sprite, but a click is only reported while the
		// state byte is 1.
		return (previous & 255) == 1?(previous & 512) != 0:false;
	}

	/**
	 * Ends a press. It requires state 1 and bit 256, clears the press and hit, and counts a click
	 * only inside twice the half-size. A type 5 sprite in its mode 2 transition, or a type 12
	 * sprite whose sample state is 4, refuses the click. A click sets bits 512 (read by
	 * consumeClick) and 2048, flips the toggle bit for types 2, 5 and 12, and plays the click
	 * sound.
	 */
	public final boolean tapAt(int x, int y) {
		if((this.flags & 255) == 1 && (this.flags & 256) != 0) {
			this.flags &= -257;
			this.hit = false;
			if(this.sliderBar != null) {
				// The scroller settles whether or not the release counts as a click.
				this.sliderBar.settle();
			}

			if(Math.abs(this.posX - x) <= this.width << 1 && Math.abs(this.posY - y) <= this.height << 1) {
				if(this.type == 5 || this.type == 12) {
					if(this.type == 5 && this.animMode == 2) {
						return false;
					}

					if(this.type == 12 && AudioManager.getSampleState(this.clipId) == 4) {
						return false;
					}
				}

				this.flags |= 2560;
				if(this.type == 2 || this.type == 5 || this.type == 12) {
					this.flags ^= 1024;
				}

				if(this.clickSound >= 0) {
					SoundGroups.play(this.clickSound);
				} else {
					switch(this.type) {
						case 0:
							SoundGroups.play(45);
							break;
						case 1:
						case 2:
						case 4:
						case 11:
							SoundGroups.play(47);
							break;
						case 7:
							SoundGroups.play(38);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Sets the press bit without the hover sound, so a following tapAt or updateClick can click
	 * the sprite.
	 */
	public final void markActive() {
		if((this.flags & 255) == 1) {
			this.flags |= 256;
		}

	}

	/**
	 * Only the type 8 constructor branch creates subSprite, so other types reach a null here.
	 */
	public final void setSubFrame(int limit) {
		this.subSprite.setLimit(limit);
	}

	/**
	 * Renders by type at posX, posY shifted by the offset, and draws nothing while scale is 0.
	 * Types 0, 5, 6, 7, 12 and 17 set outlined. Only those types get the focus border, when
	 * focused and showHighlights is set.
	 */
	public final void draw(int offsetX, int offsetY) {
		boolean outlined = false;
		if(this.scale > 0) {
			switch(this.type) {
				case 0:
					outlined = true;
					if(this.scale > 0) {
						// baseY sits half a height above y 0, or half a height below y 480 when
						// the sprite lies below y 240. TrigTable.getSin of an angle derived from
						// scale blends that edge with the target y.
						int baseY = -this.height;
						if(this.posY > 240) {
							baseY = this.height + 480;
						}

						int drawY = baseY + (TrigTable.getSin(90 - (this.scale * 90 >> 16)) * (this.posY + offsetY - baseY) >> 16);
						// A pressed sprite draws with alpha as its scale.
						if((this.flags & 256) == 0) {
							SpriteManager.drawSprite(this.imageId, this.posX + offsetX, drawY);
						} else {
							SpriteManager.drawSpriteScaled(this.imageId, this.posX + offsetX, drawY, this.alpha);
						}
					}
					break;
				case 1: {
					int x = this.posX + offsetX;
					int y = this.posY + offsetY;
					int textWidth = 0;
					if(this.text != null) {
						textWidth = BitmapFont.textWidth(this.text, 1);
					}

					int lineHeight = BitmapFont.lineHeight[1];
					// The background row takes the inner width of the full bounds, and the pressed
					// bit chooses its pressed look.
					Painter.drawCenteredRow(x, y - this.height, Painter.innerWidth(this.width << 1), (this.flags & 256) != 0);
					if(this.focused && (this.flags & 256) == 0 && Sprite.showHighlights) {
						Painter.drawHeaderRow(x, y - this.height, Painter.innerWidth(this.width << 1), true);
					}

					// The text is centred horizontally on x.
					GlGraphics.drawText(x - (textWidth >> 1), y - this.height + (lineHeight >> 1), this.text, 1);
					break;
				}
				case 2: {
					int x = this.posX + offsetX;
					int y = this.posY + offsetY;
					String label = StringTable.getString(this.imageId);
					int textWidth = BitmapFont.textWidth(label, 1);
					int lineHeight = BitmapFont.lineHeight[1];
					// The row width leaves out the two cap sprites, and isToggled selects the
					// cap's look.
					Painter.drawCenteredRowWithCap(x, y - this.height, (this.width << 1) - (SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502)), (this.flags & 256) != 0, this.isToggled());
					if(this.focused && (this.flags & 256) == 0 && Sprite.showHighlights) {
						Painter.drawHeaderRow(x, y - this.height, Painter.innerWidth(this.width << 1), true);
					}

					GlGraphics.drawText(x - (textWidth >> 1), y - this.height + (lineHeight >> 1), label, 1);
					break;
				}
				case 3: {
					int x = this.posX + offsetX - this.width;
					int y = this.posY + offsetY - this.height;
					// Drawing is clipped to the text box, and the clip is restored before the knob
					// is painted beside the right edge.
					this.timerState.clip(x, y, this.imageSource.getWidth(), this.imageSource.getHeight());
					this.imageSource.draw(x, y);
					this.timerState.restore();
					if(this.sliderKnob != null) {
						this.sliderKnob.paint(x + this.imageSource.getWidth(), y);
					}
					break;
				}
				case 4: {
					int x = this.posX + offsetX;
					int y = this.posY + offsetY;
					// A marked sprite picks a normal/pressed image pair for each research state.
					// For example, state 2 gives 514 and 515.
					int image = ResearchState.getCurrent() << 1;
					if(this.marked) {
						if((this.flags & 256) == 0) {
							image += 510;
							SpriteManager.drawSprite(image, x, y);
						} else {
							image += 511;
							SpriteManager.drawSprite(image, x, y);
						}
					} else if((this.flags & 256) == 0) {
						SpriteManager.drawSprite(516, x, y);
					} else {
						SpriteManager.drawSprite(517, x, y);
					}

					GlGraphics.drawText(x - (BitmapFont.textWidth(this.text, 0) >> 1), y - (this.height * 240 >> 8), this.text, 0);
					// The three marks are spaced 272/256 of a mark's width apart, starting one
					// step left of x, so the middle mark sits at x.
					int step = SpriteManager.getSpriteWidth(518) * 272 >> 8;
					int markHeight = SpriteManager.getSpriteHeight(518);
					int markX = x - step;
					int markY = (markHeight * 176 >> 8) + y;
					// When hidden is set, the first animIndex marks use 519 and the rest use 518,
					// so animIndex 2 draws 519, 519, 518. Otherwise all three use 520.
					if(this.hidden) {
						for(int i = 0; i < 3; ++i) {
							if(this.animIndex > i) {
								SpriteManager.drawSprite(519, markX, markY);
							} else {
								SpriteManager.drawSprite(518, markX, markY);
							}

							markX += step;
						}
					} else {
						for(int i = 0; i < 3; ++i) {
							SpriteManager.drawSprite(520, markX, markY);
							markX += step;
						}
					}

					if(this.focused && (this.flags & 256) == 0 && Sprite.showHighlights) {
						SpriteManager.drawSprite(461, x, y);
					}
					break;
				}
				case 5:
				case 12: {
					outlined = true;
					int frame = -1;
					switch(this.animMode) {
						case 0:
							if(this.frameSetA != null) {
								int length = this.frameSetA.length;
								// A trailing -1 is left out of the frame count. Five entries
								// ending in -1 give 4 frames, and animTime 32768 then picks index
								// 2.
								int index = (this.frameSetA[length - 1] == -1 ? length - 1 : length) * (this.animTime & '\uffff') >> 16;
								frame = this.frameSetA[index];
							}
							break;
						case 1:
							if(this.frameSetB != null) {
								int length = this.frameSetB.length;
								int index = (this.frameSetB[length - 1] == -1 ? length - 1 : length) * (this.animTime & '\uffff') >> 16;
								frame = this.frameSetB[index];
							}
							break;
						case 2:
							if(this.frameSetC != null) {
								// Every entry of the mode 2 set counts as a frame.
								int index = (this.animTime & '\uffff') * this.frameSetC.length >> 16;
								frame = this.frameSetC[index];
							}
							break;
						default:
							break;
					}

					// A negative frame draws nothing.
					if(frame >= 0) {
						SpriteManager.drawSprite(frame, this.posX + offsetX, this.posY + offsetY);
					}
					break;
				}
				case 6: {
					outlined = true;
					int drawScale = 65536;
					// A pressed sprite draws at the alpha scale, with shadowSprite on top at the
					// same scale.
					if((this.flags & 256) != 0) {
						drawScale = this.alpha;
					}

					SpriteManager.drawSpriteScaled(this.imageId, this.posX + offsetX, this.posY + offsetY, drawScale);
					if(this.shadowSprite >= 0 && (this.flags & 256) != 0) {
						SpriteManager.drawSpriteScaled(this.shadowSprite, this.posX + offsetX, this.posY + offsetY, drawScale);
					}
					break;
				}
				case 7:
					outlined = true;
					if(ResearchState.isKnown(this.unlockId)) {
						SpriteManager.drawSprite(this.altImageId, this.posX + offsetX, this.posY + offsetY);
					} else {
						SpriteManager.drawSprite(this.imageId, this.posX + offsetX, this.posY + offsetY);
					}

					if(this.shadowSprite >= 0 && this.overlayAlpha > 0) {
						if(Sprite.showHighlights) {
							// The glow is 224 plus nextByte scaled by 32/256, times overlayAlpha /
							// 256, then scaled by 255/65536. At full overlayAlpha a nextByte of 0
							// gives 57344 and then 223 as the last drawSprite argument.
							int glow = ((RandomLcg.nextByte() * 32 >> 8) + 224) * this.overlayAlpha >> 8;
							SpriteManager.drawSprite(this.shadowSprite, this.posX + offsetX, this.posY + offsetY, 0, glow * 255 >> 16);
						} else {
							// Without highlights the glow is dropped at once instead of
							// fading.
							this.overlayAlpha = 0;
						}
					}
					break;
				case 8:
					this.subSprite.draw(this.posX + offsetX, this.posY + offsetY);
					break;
				case 9:
					if(this.text != null) {
						int x = this.posX + offsetX;
						int y = this.posY + offsetY;
						GlGraphics.drawText(x - this.width, y - this.height, this.text, this.fontId);
					}
					break;
				case 10:
					if(this.text != null) {
						if(this.scale > 0) {
							int x = this.posX + offsetX - this.width;
							int y = this.posY + offsetY;
							int drawY = -this.height;
							if(y > 240) {
								drawY = this.height + 480;
							}

							// The same edge slide as type 0, applied to the offset y.
							drawY += (y - drawY) * TrigTable.getSin(90 - (this.scale * 90 >> 16)) >> 16;
							SpriteManager.drawSprite(549, x, drawY);
							// The text starts after the sprite scaled by 320/256, the space the
							// constructor reserved for the sprite.
							GlGraphics.drawText(x + (SpriteManager.getSpriteWidth(549) * 320 >> 8), drawY - (BitmapFont.lineHeight[1] >> 1), this.text, 1);
						}
					}
					break;
				case 11: {
					int x = offsetX + this.posX;
					// Shifts the bar down by half the difference between the heights of sprites
					// 521 and 503.
					int y = this.posY + offsetY + (SpriteManager.getSpriteHeight(521) - SpriteManager.getSpriteHeight(503) >> 1);
					String label = StringTable.getString(this.imageId);
					int textWidth = BitmapFont.textWidth(label, 1);
					int lineHeight = BitmapFont.lineHeight[1];
					// A locked group passes slot 0. The last argument requests the focus highlight
					// only while the bar is unpressed and highlights are on.
					Painter.drawBar(Unlocks.getGroup(this.unlockGroup), Unlocks.isUnlocked(this.unlockGroup)?Unlocks.getSlot(this.unlockGroup):0, x, y - this.height, (this.width << 1) - (SpriteManager.getSpriteWidth(501) + SpriteManager.getSpriteWidth(502)), (this.flags & 256) != 0, this.focused && (this.flags & 256) == 0 && Sprite.showHighlights);
					GlGraphics.drawText(x - (textWidth >> 1), y - this.height + (lineHeight >> 1), label, 1);
					break;
				}
				case 13:
					SpriteManager.drawSprite(544, this.posX + offsetX, this.posY + offsetY);
					break;
				case 14: {
					int x = this.posX + offsetX;
					int y = this.posY + offsetY;
					if(this.board != null) {
						// Low nibble 1 moves the panel position left and 3 moves it right by the
						// half-width. High nibble 16 moves it up and 48 moves it down by the
						// half-height. Other values keep posX, posY.
						switch(this.alignment & 15) {
							case 1:
								x -= this.width;
								break;
							case 3:
								x += this.width;
						}

						switch(this.alignment & 240) {
							case 16:
								y -= this.height;
								break;
							case 48:
								y += this.height;
						}

						this.board.setPosition(x, y);
						this.board.paint();
					}
					break;
				}
				case 15:
					if(this.text != null && this.labelText != null && this.valueText != null) {
						int x = this.posX + offsetX - this.width;
						int y = this.posY + offsetY - this.height;
						GlGraphics.drawText(x, y, this.labelText, 1);
						// The label sits at the left edge and the text starts at 128. The value is
						// right-aligned to end at 128 + 412 + 116 = 656, the full width set by the
						// constructor.
						int textX = x + 128;
						GlGraphics.drawText(textX, y, this.text, 1);
						GlGraphics.drawText(textX + 412 + (116 - BitmapFont.textWidth(this.valueText, 1)), y, this.valueText, 1);
					}
					break;
				case 16: {
					// The angle wraps every 65536/100, about 655 time units. Time 164 gives 16400
					// * 360 >> 16 = 90. Opacity comes from scale.
					int angle = (int)(360L * (100L * GameTimer.getUnpausedTime() & 0xffffL) >> 16);
					SpriteManager.drawSprite(this.imageId, this.posX + offsetX, this.posY + offsetY, angle, this.scale * 255 >> 16);
					break;
				}
				case 17: {
					outlined = true;
					int drawScale = 65536;
					if((this.flags & 256) != 0) {
						drawScale = this.alpha;
					}

					int image = this.imageId;
					// The imageVariant picked in update chooses among three images.
					if(this.imageVariant == 1) {
						image = this.altImageA;
					} else if(this.imageVariant == 2) {
						image = this.altImageB;
					}

					SpriteManager.drawSpriteScaled(image, this.posX + offsetX, this.posY + offsetY, drawScale);
					if(this.shadowSprite >= 0 && (this.flags & 256) != 0) {
						SpriteManager.drawSpriteScaled(this.shadowSprite, this.posX + offsetX, this.posY + offsetY, drawScale);
					}
					break;
				}
				default:
					break;
			}
		}

		if(this.focused && outlined && Sprite.showHighlights) {
			int x = this.posX + offsetX;
			int y = this.posY + offsetY;
			if(this.outlineSpriteId != -1) {
				SpriteManager.drawSprite(this.outlineSpriteId, x, y);
			} else {
				int left = x - this.width;
				int top = y - this.height;
				int fullWidth = this.width << 1;
				int fullHeight = this.height << 1;
				long now = GameTimer.now();

				// Dots running around the bounding box, every other one in reverse.
				for(int i = 0; i < 64; ++i) {
					// Dot i moves at 1 + i/8 times the timer rate, so the dots spread out, and odd
					// dots run the other way. The top two bits of pos pick the edge and the low 14
					// bits give the progress along it. For example, pos 20000 lies on the right
					// edge at 3616/16384 of the height.
					int pos = (int)((65536 + i * 8192) * now >> 16) & 0xffff;
					if((i & 1) != 0) {
						pos = 65535 - pos;
					}

					int dotY;
					int dotX;
					switch(pos >> 14 & 3) {
						case 0:
							dotX = ((pos & 16383) * fullWidth >> 14) + left;
							dotY = top;
							break;
						case 1:
							dotX = left + fullWidth;
							dotY = ((pos & 16383) * fullHeight >> 14) + top;
							break;
						case 2:
							dotX = fullWidth - ((pos & 16383) * fullWidth >> 14) + left;
							dotY = top + fullHeight;
							break;
						case 3:
							dotY = fullHeight - ((pos & 16383) * fullHeight >> 14) + top;
							dotX = left;
							break;
						default:
							dotY = top;
							dotX = left;
							break;
					}

					// The dot brightness pulses with |cos| of an angle taken from pos and the
					// timer.
					SpriteManager.drawSprite(462, dotX, dotY, 0, Math.abs(TrigTable.getCos((pos * 4 + (int)now & '\uffff') * 360 >> 16)) * 255 >> 16);
				}
			}
		}
	}

	/**
	 * Keeps only the state byte and sets bit 512, which clears the press, toggle and tap bits. For
	 * example, 0x0501 becomes 0x0201. Only state 1 is affected.
	 */
	public final void setPending() {
		if((this.flags & 255) == 1) {
			this.flags = this.flags & 255 | 512;
		}

	}

	public final void setOrder(int unlockGroup) {
		this.unlockGroup = unlockGroup;
	}

	public final int getType() {
		return this.type;
	}

	/**
	 * scale grows or shrinks by 180 per delta unit, so a full appear or vanish takes about 65536 /
	 * 180 = 365 units.
	 */
	public final void update(int delta) {
		if(this.isActive()) {
			if(this.scale < 65536) {
				this.scale += delta * 180;
				if(this.scale > 65536) {
					this.scale = 65536;
				}
			}
		} else if(this.scale > 0) {
			this.scale -= delta * 180;
			if(this.scale < 0) {
				this.scale = 0;
			}
		}

		switch(this.type) {
			case 3:
				if(this.imageSource != null && this.sliderBar != null) {
					// Keys 3 and 2 scroll forward and back by a fixed amount per delta unit, and
					// each scroll restarts the knob's fade timer.
					if(KeyState.isPressed(3)) {
						this.sliderBar.setPosition(this.sliderBar.getPosition() + '耀' * delta);
						this.sliderKnob.resetFadeTimer();
					}

					if(KeyState.isPressed(2)) {
						this.sliderBar.setPosition(this.sliderBar.getPosition() - '耀' * delta);
						this.sliderKnob.resetFadeTimer();
					}

					// The scroller's offset is copied to both the text and the knob every frame.
					this.sliderBar.update(delta);
					int offset = this.sliderBar.getOffset();
					this.imageSource.setScrollOffset(offset);
					this.sliderKnob.updateOffset(offset);
					this.sliderKnob.fade(delta);
				}
				break;
			case 5:
			case 12:
				// Modes 0 and 1 loop when their set ends in -1 and otherwise hold the last frame.
				// Once the toggle bit no longer matches the mode, the set finishes its cycle (or
				// switches at once if it has one frame). It then plays frameSetC if present,
				// forward from 0 toward mode 1 or backward from 65535 toward mode 0; otherwise it
				// swaps sets directly.
				switch(this.animMode) {
					case 0:
						if(this.animTime < '\uffff') {
							// Mode 0 advances at the same forward speed as mode 1.
							this.animTime += this.speedForward * delta;
						}

						if(this.frameSetA != null) {
							int length = this.frameSetA.length;
							if(this.isToggled()) {
								boolean finished = true;
								if(length > 1 && this.animTime < '\uffff') {
									finished = false;
								}

								if(finished) {
									if(this.frameSetC != null) {
										this.animMode = 2;
									} else {
										this.animMode = 1;
									}

									this.animTime = 0;
									break;
								}
							} else if(this.frameSetA[length - 1] == -1) {
								// Masking wraps the phase so a looping set starts again.
								this.animTime &= '\uffff';
							} else if(this.animTime >= '\uffff') {
								this.animTime = '\uffff';
							}

							return;
						}
						break;
					case 1:
						if(this.animTime < '\uffff') {
							this.animTime += this.speedForward * delta;
						}

						if(this.frameSetB != null) {
							int length = this.frameSetB.length;
							if(!this.isToggled()) {
								boolean finished = true;
								if(length > 1 && this.animTime < '\uffff') {
									finished = false;
								}

								if(finished) {
									if(this.frameSetC != null) {
										this.animMode = 2;
										this.animTime = '\uffff';
									} else {
										this.animMode = 0;
										this.animTime = 0;
									}
									break;
								}
							} else if(this.frameSetB[length - 1] == -1) {
								this.animTime &= '\uffff';
							} else if(this.animTime >= '\uffff') {
								this.animTime = '\uffff';
							}

							return;
						}
						break;
					case 2:
						// The direction follows the current toggle bit, so flipping the bit
						// mid-transition reverses the transition.
						if(this.isToggled()) {
							this.animTime += this.speedBackward * delta;
							if(this.animTime >= 65536) {
								this.animTime = 0;
								this.animMode = 1;
							}
						} else {
							this.animTime -= this.speedBackward * delta;
							if(this.animTime < 0) {
								this.animTime = 0;
								this.animMode = 0;
							}
						}
				}
				break;
			case 7:
				// The glow rises by 100 per delta unit while unlockId is known,
				// ResearchState.countBits(unlockId) is at most 1 and highlights are on. Otherwise
				// it fades at the same rate.
				if(ResearchState.isKnown(this.unlockId) && ResearchState.countBits(this.unlockId) <= 1 && Sprite.showHighlights) {
					if(this.overlayAlpha < 65536) {
						this.overlayAlpha += delta * 100;
						if(this.overlayAlpha > 65536) {
							this.overlayAlpha = 65536;
						}
					}
					break;
				}

				if(this.overlayAlpha > 0) {
					this.overlayAlpha -= delta * 100;
					if(this.overlayAlpha < 0) {
						this.overlayAlpha = 0;
					}
				}
				break;
			case 8:
				this.subSprite.tick(delta);
				break;
			case 14:
				if(this.isActive()) {
					// An active type 14 sprite sets its panel to mode 2 every frame. The panel
					// scrolls whether or not the sprite is active.
					this.board.setMode(2);
				}

				this.board.updateScroll(delta);
				break;
			case 17:
				this.nextSwitchTimer -= delta;
				if(this.nextSwitchTimer <= 0) {
					// The next switch waits 50 plus nextShort scaled by 200/65536 delta units. A
					// second nextShort, scaled by 3/65536, picks the variant.
					this.nextSwitchTimer = (RandomLcg.nextShort() * 200 >> 16) + 50;
					this.imageVariant = RandomLcg.nextShort() * 3 >> 16;
				}
		}

	}

	public final int getX() {
		return this.posX;
	}

	public final int getY() {
		return this.posY;
	}

	/**
	 * Bounds are stored as halves, so full sizes are always even.
	 */
	public final int getWidth() {
		return this.width << 1;
	}

	public final int getHeight() {
		return this.height << 1;
	}

	public final boolean isToggled() {
		return (this.flags & 1024) != 0;
	}

	public final ItemRoulette getTimer() {
		return this.subSprite;
	}

	/**
	 * Re-measures the current text in font 0. Nothing changes when text is null.
	 */
	public final void resetText() {
		this.fontId = 0;
		this.setTextWithFont(this.text);
	}

	/**
	 * Sets the two alternate images that imageVariant 1 and 2 select for type 17.
	 */
	public final void setSecondaryImages() {
		this.altImageA = 564;
		this.altImageB = 565;
	}

	public final Panel getBoard() {
		return this.board;
	}

	/**
	 * Builds the counter text that type 10 draws, for example "12/40"; the constructor sized that
	 * type for "000/000".
	 */
	public final void buildLabel() {
		this.text = ResearchState.sumLevels() + "/" + ResearchState.totalLevels();
	}
}
