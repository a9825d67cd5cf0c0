/*
 * A single screen element whose integer type selects, through switch statements, how it is sized,
 * hit-tested, drawn and animated. The constructor derives halfWidth and halfHeight from sprite or
 * text metrics, and later setters may resize it. Input flows as hitTest or updateFocus on touch,
 * handleDrag while moving, then handlePress, which sets the pressed and activated bits that
 * callers read back with consumeActivated. tick advances fadeLevel and per-type animation state
 * every frame, and draw renders from that state. The packed flags word is shared by all of these
 * paths.
 */
package app.ui;

import app.entity.RaceStartLights;
import app.audio2.AudioEngine;
import app.graphics2.FontData;
import app.graphics2.GraphicsBridge;
import app.graphics2.TextureStore;
import app.timing.GameClock;
import app.tables.AngleTable;
import app.tables.LcgRandom;
import app.tables.StringTable;
import app.game.engine.AchievementTracker;
import app.game.engine.FlingScroller;
import app.game.engine.LayoutUtils;
import app.game.engine.SoundGroups;
import game.minesweeper.AchievementTable;
import game.minesweeper.BoardState;

public final class Widget {
	private static final int WID_CUBE = 6;
	private static final int WID_REFLECTION = 16;
	// Low byte of flags holds the state, the high byte holds the bits below.
	private static final int MASK_STATE = 0xFF;
	private static final int STATE_ENABLED = 1;
	private static final int FLAG_FOCUSED = 0x100;
	private static final int FLAG_ACTIVATED = 0x200;
	private static final int FLAG_ALTERNATE = 0x400;
	private static final int FLAG_PRESSED = 0x800;
	/**
	 * Shared by every widget: it gates the highlight border, the type 7 overlay fade and the
	 * highlight sprites drawn by types 1, 2, 4 and 11.
	 */
	public static boolean soundEnabled;
	/**
	 * Position within the current frame sequence; its low 16 bits scale to a frame index in draw.
	 */
	private int progress;
	/**
	 * Selects the sequence for types 5 and 12: 0 plays framesA, 1 plays framesB and 2 plays
	 * framesC.
	 */
	private int progressMode;
	private int stepCounter;
	/**
	 * Added to progress per unit of delta in modes 0 and 1; stepDown is used instead in mode 2.
	 */
	private int stepUp;
	private int stepDown;
	/**
	 * For type 7 this value is passed to BoardState.isRevealed and countMarkedRow, not to any
	 * sound call.
	 */
	private int altSoundId;
	private int altImageId;
	private int itemIndex;

	private LayoutContainer panel;
	private String title;
	private String detailText;
	private int altIconA;
	private int altIconB;
	private int variantIndex;
	private int alignment;
	private boolean pressed;
	/**
	 * Allocated lazily with four entries by setSlot; entries that were never set read as 0, not
	 * -1.
	 */
	private int[] slotValues;
	private ClipRect clip;
	private WrappedText textLayout;
	private FlingScroller scroller;
	private Scrollbar indicator;
	private int widgetId;
	private static final int WID_HELP_SCROLLBAR = 3;
	private static final int WID_TEXT_TITLE = 14;
	private static final int WID_CLOCK = 4;
	private int type;
	private int imageId;
	private int posX;
	private int posY;
	/**
	 * Countdown used only by type 17 to pick a new variantIndex.
	 */
	private int blinkTimer;
	private int flags;
	/**
	 * Scale applied to focused sprites; 0x14000 is 1.25 times the 0x10000 used for unfocused
	 * drawing.
	 */
	private int opacity;
	/**
	 * Ranges from 0 to 65536; draw renders nothing while it is 0.
	 */
	private int fadeLevel;
	private int overlayImage;
	private int overlayAlpha;
	private int onSoundId;
	private int offSoundId;
	private boolean highlightEnabled;
	private int highlightImage;
	/**
	 * getWidth and getHeight double these values, so an odd sprite width loses one pixel, e.g. 101
	 * gives 50 and then 100.
	 */
	private int halfWidth;
	private int halfHeight;
	private String text;
	private boolean compact;
	private boolean multiMode;
	private int level;
	private int[] framesA;
	private int[] framesB;
	private int[] framesC;
	private int currentImage;
	private RaceStartLights animation;
	private int fontIndex;
	public Widget(int widgetId, int type, int imageId, int flags) {
		this.widgetId = widgetId;
		this.type = type;
		this.imageId = imageId;
		posX = 0;
		posY = 0;
		blinkTimer = 0;
		this.flags = flags;
		opacity = 0x14000;
		// isEnabled reads this.flags, so the assignment above must come first; a widget that is
		// not enabled starts at fade 0 and stays invisible until tick raises it.
		if (isEnabled()) fadeLevel = 0x10000;
		overlayImage = -1;
		overlayAlpha = 0;
		onSoundId = -1;
		offSoundId = -1;
		highlightEnabled = false;
		highlightImage = -1;

		switch (this.type) {
		case 0: case 6: case 7: case 16: case 17:
			halfWidth = TextureStore.getSpriteWidth(this.imageId) >> 1;
			halfHeight = TextureStore.getSpriteHeight(this.imageId) >> 1;
			break;
		case 1: {
			int textWidth = 0;
			// A negative id leaves text null, so the width comes from LayoutUtils.totalWidthOf(0)
			// alone.
			if (imageId >= 0) {
				text = StringTable.getString(imageId);
				textWidth = FontData.measureText(text, 1);
			}
			halfWidth = LayoutUtils.totalWidthOf(textWidth) >> 1;
			halfHeight = TextureStore.getSpriteHeight(503) >> 1;
			break;
		}
		case 2:
			halfWidth = LayoutUtils.totalWidthOf(FontData.measureText(StringTable.getString(imageId), 1)) >> 1;
			halfHeight = TextureStore.getSpriteHeight(503) >> 1;
			break;
		case 3:
			halfWidth = 0;
			halfHeight = 0;
			break;
		case WID_CLOCK:
			halfWidth = TextureStore.getSpriteWidth(510) >> 1;
			halfHeight = TextureStore.getSpriteHeight(510) >> 1;
			compact = false;
			multiMode = false;
			level = 0;
			// The clock shows imageId in decimal, e.g. 12 becomes "12".
			text = String.valueOf(imageId);
			break;
		case 5: case 12:
			// These types start with zero size until setFramesA, setFramesB or setFramesC grow the
			// bounds through fitToFrames.
			framesA = null;
			framesB = null;
			framesC = null;
			currentImage = -1;
			break;
		case 8:
			animation = new RaceStartLights();
			halfWidth = animation.getWidth() >> 1;
			halfHeight = TextureStore.getSpriteHeight(361) >> 1;
			break;
		case 9:
			fontIndex = 1;
			break;
		case 10:
			// Sprite 549 scaled by 320/256 plus the width of "000/000", which matches the text
			// offset used by draw for type 10.
			halfWidth = (((TextureStore.getSpriteWidth(549) * 320) >> 8) + FontData.measureText("000/000", 1)) >> 1;
			halfHeight = TextureStore.getSpriteHeight(549) >> 1;
			break;
		case 11: {
			int textW = FontData.measureText(StringTable.getString(imageId), 1);
			int cellStep = TextureStore.getSpriteWidth(503);
			// Text width rounded up to a whole number of cells, e.g. textW 70 with cellStep 32
			// gives (70+31)/32*32 = 96, then both end sprites are added before halving.
			halfWidth = (((textW + cellStep - 1) / cellStep * cellStep + (TextureStore.getSpriteWidth(501) + TextureStore.getSpriteWidth(502))) >> 1);
			halfHeight = TextureStore.getSpriteHeight(521) >> 1;
			break;
		}
		case 13:
			halfWidth = TextureStore.getSpriteWidth(544) >> 1;
			halfHeight = TextureStore.getSpriteHeight(544) >> 1;
			break;
		case 15:
			// A fixed total width of 656 pixels.
			halfWidth = 328;
			halfHeight = FontData.lineHeight[1] >> 1;
			break;
		default:
			break;
		}
	}
	/**
	 * Returns whether the focus bit is set after testing the point. With force, the listed types
	 * get a doubled hit box, so a drag keeps focus over a wider area. On the transition into focus
	 * it stores a SoundGroups.queryLevel result in currentImage, which handlePress later checks
	 * through AudioEngine.getState for type 12.
	 */
	private boolean updateFocus(int px, int py, boolean force) {
		boolean focused;
		if ((flags & MASK_STATE) == STATE_ENABLED) {
			int halfW = halfWidth;
			int halfH = halfHeight;
			if (force && (type == WID_CUBE || type == WID_CLOCK || type == 1 || type == 2
					|| type == 0 || type == 5 || type == 12 || type == WID_REFLECTION))
			{
				// E.g. halfWidth 40 becomes 80, so the box is 160 pixels wide.
				halfW <<= 1;
				halfH <<= 1;
			}
			if (Math.abs(posX - px) <= halfW && Math.abs(posY - py) <= halfH)
			{
				// The scroller and the indicator are created together in initTextArea, and only
				// when the text overflows.
				if (textLayout != null && scroller != null) {
					scroller.beginDrag(py);
					indicator.resetFlingTimer();
				}
				pressed = true;
				// Only the change from unfocused runs the query, so repeated calls while inside do
				// nothing more.
				if ((flags & FLAG_FOCUSED) == 0) {
					flags |= FLAG_FOCUSED;
					if (onSoundId >= 0) {
						currentImage = SoundGroups.queryLevel(onSoundId);
					} else {
						switch (type) {
						case 0: currentImage = SoundGroups.queryLevel(44); break;
						case 2: case 1: case 4: case 11:
							currentImage = SoundGroups.queryLevel(46); break;
						case 7: currentImage = SoundGroups.queryLevel(37); break;
						}
					}
				}
			} else {
				// Leaving the box drops both pressed and focus, so a later handlePress returns
				// false.
				pressed = false;
				flags &= ~FLAG_FOCUSED;
			}
			focused = (flags & FLAG_FOCUSED) != 0;
		} else {
			focused = false;
		}
		return focused;
	}
	/**
	 * Only ever grows the bounds to the largest frame; negative entries such as a -1 terminator
	 * are skipped.
	 */
	private void fitToFrames(int[] frames) {
		int maxW = halfWidth << 1;
		int maxH = halfHeight << 1;
		for (int idx = 0; idx < frames.length; idx++) {
			int frame = frames[idx];
			if (frame >= 0) {
				int spriteW = TextureStore.getSpriteWidth(frame);
				int spriteH = TextureStore.getSpriteHeight(frame);
				if (spriteW > maxW) maxW = spriteW;
				if (spriteH > maxH) maxH = spriteH;
			}
		}
		halfWidth = maxW >> 1;
		halfHeight = maxH >> 1;
	}
	public final int getSlotValue(int index) {
		// Returns -1 only when no slot was ever set; an index above 3 throws.
		return slotValues != null ? slotValues[index] : -1;
	}
	/**
	 * Keeps the state byte and the alternate bit. For type 14 a panel must already be set through
	 * setPanel.
	 */
	public final void clearState() {
		flags &= ~(FLAG_FOCUSED | FLAG_ACTIVATED | FLAG_PRESSED);
		if (scroller != null) {
			scroller.resetToBounds();
			indicator.resetFlingTimer();
		}
		if (type == WID_TEXT_TITLE) panel.refresh();
	}
	public final void setSlot(int index, int value) {
		if (slotValues == null) slotValues = new int[4];
		slotValues[index] = value;
	}
	/**
	 * The size is copied from the panel at call time and is not updated if the panel changes
	 * later.
	 */
	public final void setPanel(LayoutContainer p) {
		panel = p;
		halfWidth = this.panel.getWidth() >> 1;
		halfHeight = this.panel.getHeight() >> 1;
	}
	public final void setText(String value) {
		text = value;
		// Null text is measured as width 0.
		halfWidth = LayoutUtils.totalWidthOf(text != null ? FontData.measureText(text, 1) : 0) >> 1;
		halfHeight = TextureStore.getSpriteHeight(503) >> 1;
	}
	/**
	 * Builds a font 1 wrapped text box of the given size. A scroller is added only when the
	 * content is taller than the box, with a range equal to the overflow, e.g. total 500 in a
	 * 300-pixel box gives 200.
	 */
	public final void initTextArea(String content, int extra1, int width, int height, int wrapFlags, int extra2) {
		halfWidth = width >> 1;
		halfHeight = height >> 1;
		textLayout = new WrappedText(content, 1, width, height, wrapFlags, 2);
		clip = new ClipRect();
		if (textLayout.getTotalHeight() > textLayout.getHeight()) {
			scroller = new FlingScroller(textLayout.getTotalHeight() - textLayout.getHeight());
			indicator = new Scrollbar(false);
			indicator.setRange(textLayout.getTotalHeight(), textLayout.getHeight());
		} else {
			// Content fits: center it vertically.
			textLayout.setScrollY(-(textLayout.getHeight() - textLayout.getTotalHeight()) >> 1);
		}
	}
	public final void setHighlight(boolean on) {
		highlightEnabled = on;
	}
	public final void setFramesA(int[] frames) {
		framesA = frames;
		if (framesA != null) fitToFrames(framesA);
	}
	/**
	 * Only type 8 creates an animation, so this does nothing for other types.
	 */
	public final void releaseAnimation() {
		if (type == 8) animation.start();
	}
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}
	/**
	 * Null is ignored and keeps the previous text and size.
	 */
	public final void setFontText(String value) {
		if (value != null) {
			text = value;
			halfWidth = FontData.measureText(value, fontIndex) >> 1;
			halfHeight = FontData.lineHeight[fontIndex] >> 1;
		}
	}
	public final void setAlternate(boolean alt) {
		if (alt) {
			flags |= FLAG_ALTERNATE;
		} else {
			flags &= ~FLAG_ALTERNATE;
		}
	}
	public final void setFramesB(int[] frames) {
		framesB = frames;
		if (framesB != null) fitToFrames(framesB);
	}
	public final boolean hasSlotValue(int index) {
		return slotValues != null ? slotValues[index] != -1 : false;
	}
	public final void setAlignment(int value) { alignment = value; }
	/**
	 * Non-negative ids replace the per-type defaults queried in updateFocus and handlePress.
	 */
	public final void setSoundIds(int onId, int offId) {
		onSoundId = onId;
		offSoundId = offId;
	}
	public final void setTitle(String value) { title = value; }
	public final void setCompact(boolean value) { compact = value; }
	public final void setFramesC(int[] frames) {
		framesC = frames;
		if (framesC != null) fitToFrames(framesC);
	}
	/**
	 * The widget's own center always lies inside its box, so for an enabled widget this sets focus
	 * and pressed and returns true.
	 */
	public final boolean checkHover() {
		return isEnabled() ? updateFocus(posX, posY, false) : false;
	}
	public final void setWidgetId(int id) { widgetId = id; }
	/**
	 * The x and y arguments become the width and height of the text area.
	 */
	public final void showAt(int x, int y) {
		initTextArea(StringTable.getString(imageId), 1, x, y, 8, 2);
	}
	public final void setTextOnly(String value) { text = value; }
	public final void setMultiMode(boolean value) { multiMode = value; }
	/**
	 * Releasing at the widget's own center succeeds whenever it is focused, subject to the type 5
	 * and 12 checks in handlePress.
	 */
	public final boolean tryPress() {
		return isEnabled() ? handlePress(posX, posY) : false;
	}
	public final int getAlignment() { return alignment; }
	public final void setCurrentImage(int value) { currentImage = value; }
	public final void setStepRange(int up, int down) {
		stepCounter = 0;
		stepUp = up;
		stepDown = down;
	}
	public final void setDetailText(String value) { detailText = value; }
	/**
	 * The alternate bit and the mode are set together, so on chooses sequence B, and progress
	 * restarts at 0.
	 */
	public final void setToggleState(boolean on) {
		setAlternate(on);
		if (on) progressMode = 1; else progressMode = 0;
		progress = 0;
	}
	public final int getWidgetId() { return widgetId; }
	/**
	 * Takes a full width, e.g. 200 gives halfWidth 100.
	 */
	public final void setHalfWidth(int value) { halfWidth = value >> 1; }
	public final void setAltImage(int image, int sound) {
		altSoundId = sound;
		altImageId = image;
	}
	public final void setModeFlags(int mode) {
		// Replaces the state byte and keeps bits 8 to 15; mode must fit in 8 bits or it overwrites
		// those flag bits.
		flags = (flags & 0xFF00) | mode;
	}
	public final boolean isEnabled() {
		return (flags & MASK_STATE) == STATE_ENABLED;
	}
	public final boolean containsPoint(int x, int y) {
		// Same box as updateFocus without force, but it changes no state.
		return Math.abs(posX - x) <= halfWidth && Math.abs(posY - y) <= halfHeight;
	}
	public final int getFade() { return fadeLevel; }
	public final void setOpacity(int value) { opacity = value; }
	public final boolean hitTest(int x, int y) {
		return updateFocus(x, y, false);
	}
	public final void clearFocus() { flags &= ~FLAG_FOCUSED; }
	public final void setLevel(int value) { level = value; }
	/**
	 * Type 3 scrolls while pressed; other types retest with the doubled box, and only when already
	 * focused.
	 */
	public final boolean handleDrag(int x, int y) {
		if ((flags & MASK_STATE) == STATE_ENABLED) {
			switch (type) {
			case 3:
				if (pressed) {
					if (scroller != null) {
						scroller.dragTo(y);
						indicator.resetFlingTimer();
					}
					return true;
				}
				break;
			default:
				if ((flags & FLAG_FOCUSED) != 0) {
					return updateFocus(x, y, true);
				}
			}
		}
		return false;
	}
	public final void setOverlayImage(int value) { overlayImage = value; }
	/**
	 * Read-and-clear: the activated bit is cleared even when the widget is not enabled, in which
	 * case false is returned.
	 */
	public final boolean consumeActivated() {
		int saved = flags;
		flags &= ~FLAG_ACTIVATED;
		return (saved & MASK_STATE) == STATE_ENABLED
				? (saved & FLAG_ACTIVATED) != 0 : false;
	}
	/**
	 * Needs focus from an earlier hitTest. Focus is cleared first, so a second call returns false.
	 * The release box is twice the half extents.
	 */
	public final boolean handlePress(int x, int y) {
		if ((flags & MASK_STATE) == STATE_ENABLED
				&& (flags & FLAG_FOCUSED) != 0)
		{
			flags &= ~FLAG_FOCUSED;
			pressed = false;
			if (scroller != null) scroller.snapToPosition();
			if (Math.abs(posX - x) <= (halfWidth << 1) && Math.abs(posY - y) <= (halfHeight << 1)) {
				// && binds tighter, so this reads as: any type other than 5 and 12, or type 5
				// outside mode 2, or type 12 whose AudioEngine state is not 4.
				if (type != 5 && type != 12 || type == 5
						&& progressMode != 2 || type == 12
						&& AudioEngine.getState(currentImage) != 4)
				{
					flags |= FLAG_PRESSED | FLAG_ACTIVATED;
					// Flipping the alternate bit is what makes tick switch these types to another
					// frame sequence.
					if (type == 2 || type == 5 || type == 12) flags ^= FLAG_ALTERNATE;
					if (offSoundId >= 0) {
						SoundGroups.queryLevel(offSoundId);
					} else {
						switch (type) {
						case 0: SoundGroups.queryLevel(45); break;
						case 2: case 1: case 4: case 11:
							SoundGroups.queryLevel(47); break;
						case 7: SoundGroups.queryLevel(38); break;
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	public final void setFocus() {
		if ((flags & MASK_STATE) == STATE_ENABLED) {
			flags |= FLAG_FOCUSED;
		}
	}
	public final void setAnimationFrame(int frame) { animation.setLightTarget(frame); }
	/**
	 * Offsets shift the whole widget. Since shouldHighlight is only set inside the fade check,
	 * nothing at all is drawn while fadeLevel is 0.
	 */
	public final void draw(int offX, int offY) {
		boolean shouldHighlight = false;
		if (fadeLevel > 0) {
			switch (type) {
			case 0: {
				if (fadeLevel > 0) {
					// Slide in from the nearer screen edge while fading in.
					int edge = posY <= 240 ? -halfHeight : 480 + halfHeight;
					// The angle falls from 90 at fade 0 to 0 at fade 65536, e.g. fade 32768 gives
					// 45. The sine value shifted by 16 then sets how far y lies from the edge
					// toward the on-screen position.
					int angle = 90 - ((fadeLevel * 90) >> 16);
					int y = edge + ((AngleTable.sine(angle) * (posY + offY - edge)) >> 16);
					if ((flags & FLAG_FOCUSED) == 0) {
						TextureStore.drawSprite(imageId, posX + offX, y);
					} else {
						TextureStore.drawSpriteScaledBy(imageId, posX + offX, y, opacity);
					}
				}
				shouldHighlight = true;
				break;
			}
			case 1: {
				int left = posX + offX;
				int top = posY + offY;
				int textW = text != null ? FontData.measureText(text, 1) : 0;
				int lineH = FontData.lineHeight[1];
				// The dot row spans the full width minus margins, with focus passed as its
				// highlight flag.
				LayoutUtils.drawDotRow(left, top - halfHeight, LayoutUtils.remainingAfterMargins(halfWidth << 1),
						(flags & FLAG_FOCUSED) != 0);
				if (highlightEnabled && (flags & FLAG_FOCUSED) == 0 && soundEnabled)
					LayoutUtils.drawBottomRow(left, top - halfHeight, LayoutUtils.remainingAfterMargins(halfWidth << 1), true);
				GraphicsBridge.drawText(left - (textW >> 1), top - halfHeight + (lineH >> 1), text, 1);
				break;
			}
			case 2: {
				int left = posX + offX;
				int top = posY + offY;
				String label = StringTable.getString(imageId);
				int labelW = FontData.measureText(label, 1);
				int lineH = FontData.lineHeight[1];
				// The row width excludes the two end sprites 501 and 502.
				LayoutUtils.drawDotRowWithEnd(left, top - halfHeight,
						(halfWidth << 1) - (TextureStore.getSpriteWidth(501) + TextureStore.getSpriteWidth(502)),
						(flags & FLAG_FOCUSED) != 0, isAlternate());
				if (highlightEnabled && (flags & FLAG_FOCUSED) == 0 && soundEnabled)
					LayoutUtils.drawBottomRow(left, top - halfHeight, LayoutUtils.remainingAfterMargins(halfWidth << 1), true);
				GraphicsBridge.drawText(left - (labelW >> 1), top - halfHeight + (lineH >> 1), label, 1);
				break;
			}
			case 3: {
				int left = posX + offX - halfWidth;
				int top = posY + offY - halfHeight;
				// The clip confines the wrapped text to its box and is restored before the bar is
				// drawn just to its right.
				clip.setClip(left, top, textLayout.getWidth(), textLayout.getHeight());
				textLayout.draw(left, top);
				clip.restoreClip();
				if (indicator != null) indicator.drawBar(left + textLayout.getWidth(), top);
				break;
			}
			case WID_CLOCK: {
				int left = posX + offX;
				int top = posY + offY;
				// Each row uses a pair of sprites, unfocused at the even offset and focused at the
				// odd one, e.g. row 2 gives 514 and 515.
				int frameId = BoardState.getCurrentRow() << 1;

				if (compact) {
					if ((flags & FLAG_FOCUSED) == 0) {
						TextureStore.drawSprite(510 + frameId, left, top);
					} else {
						TextureStore.drawSprite(511 + frameId, left, top);
					}
				} else {
					if ((flags & FLAG_FOCUSED) == 0) {
						TextureStore.drawSprite(516, left, top);
					} else {
						TextureStore.drawSprite(517, left, top);
					}
				}

				// The text is raised by 240/256 of halfHeight above the center.
				GraphicsBridge.drawText(left - (FontData.measureText(text, 0) >> 1), top - ((halfHeight * 240) >> 8), text, 0);

				// Three cells spaced 272/256 of the sprite width, starting one step left so the
				// middle cell sits on the center.
				int cellStep = (TextureStore.getSpriteWidth(518) * 272) >> 8;
				int spriteH = TextureStore.getSpriteHeight(518);
				int cx = left - cellStep;
				int cy = top + ((spriteH * 176) >> 8);
				if (multiMode) {
					for (int idx = 0; idx < 3; idx++) {
						// level counts the filled cells, e.g. level 2 fills the first two.
						if (level > idx) {
							TextureStore.drawSprite(519, cx, cy);
						} else {
							TextureStore.drawSprite(518, cx, cy);
						}
						cx += cellStep;
					}
				} else {
					for (int idx = 0; idx < 3; idx++) {
						TextureStore.drawSprite(520, cx, cy);
						cx += cellStep;
					}
				}
				if (highlightEnabled && (flags & FLAG_FOCUSED) == 0 && soundEnabled)
					TextureStore.drawSprite(461, left, top);
				break;
			}
			case 5: case 12: {
				int frame = -1;
				switch (progressMode) {
				case 0:
					if (framesA != null) {
						int length = framesA.length;
						// A trailing -1 marks a looping sequence and is excluded from indexing,
						// e.g. length 5 gives 4 frames and progress 32768 gives index 2.
						if (framesA[length - 1] == -1) --length;
						int idx = (progress & 0xFFFF) * length >> 16;
						frame = framesA[idx];
					}
					break;
				case 1:
					if (framesB != null) {
						int length = framesB.length;
						if (framesB[length - 1] == -1) --length;
						int idx = (progress & 0xFFFF) * length >> 16;
						frame = framesB[idx];
					}
					break;
				case 2:
					if (framesC != null) {
						// framesC has no terminator check, so every entry is a frame.
						int idx = (progress & 0xFFFF) * framesC.length >> 16;
						frame = framesC[idx];
					}
					break;
				}

				if (frame >= 0) TextureStore.drawSprite(frame, posX + offX, posY + offY);
				shouldHighlight = true;
				break;
			}
			case WID_CUBE: {
				int tint = 0x10000;
				if ((flags & FLAG_FOCUSED) != 0) tint = opacity;
				TextureStore.drawSpriteScaledBy(imageId, posX + offX, posY + offY, tint);
				if (overlayImage >= 0 && (flags & FLAG_FOCUSED) != 0)
					TextureStore.drawSpriteScaledBy(overlayImage, posX + offX, posY + offY, tint);
				shouldHighlight = true;
				break;
			}
			case 7:
				if (BoardState.isRevealed(altSoundId)) {
					TextureStore.drawSprite(altImageId, posX + offX, posY + offY);
				} else {
					TextureStore.drawSprite(imageId, posX + offX, posY + offY);
				}

				if (overlayImage >= 0 && overlayAlpha > 0) {
					if (soundEnabled) {
						// Flicker factor from 224 up to 224 + 31 out of 256, scaled by
						// overlayAlpha, then mapped to 0..255, e.g. a random byte of 0 at full
						// overlayAlpha gives 57344 and then 223.
						int alpha = (((LcgRandom.nextByte() * 32) >> 8) + 224) * overlayAlpha >> 8;
						TextureStore.drawSpriteAlpha(overlayImage, posX + offX, posY + offY, 0, (alpha * 255) >> 16);
					} else {
						// With sound off, the overlay is dropped at once instead of fading.
						overlayAlpha = 0;
					}
				}
				shouldHighlight = true;
				break;
			case 8:
				animation.draw(posX + offX, posY + offY);
				break;
			case 9:
				if (text != null) {
					int left = posX + offX;
					int top = posY + offY;
					GraphicsBridge.drawText(left - halfWidth, top - halfHeight, text, fontIndex);
				}
				break;
			case 10:
				if (text != null) {
					if (fadeLevel > 0) {
						int left = posX + offX - halfWidth;
						int top = posY + offY;
						// The same slide as type 0, but here the edge is chosen with top greater
						// than 240.
						int edge = top > 240 ? 480 + halfHeight : -halfHeight;
						int angle = 90 - ((fadeLevel * 90) >> 16);
						int y = edge + (((top - edge) * AngleTable.sine(angle)) >> 16);
						TextureStore.drawSprite(549, left, y);
						GraphicsBridge.drawText(left + ((TextureStore.getSpriteWidth(549) * 320) >> 8),
								y - (FontData.lineHeight[1] >> 1), text, 1);
					}
				}
				break;
			case 11: {
				int left = posX + offX;
				int top = posY + offY + ((TextureStore.getSpriteHeight(521) - TextureStore.getSpriteHeight(503)) >> 1);
				String label = StringTable.getString(imageId);
				int labelW = FontData.measureText(label, 1);
				int lineH = FontData.lineHeight[1];
				// Unlocked entries pass their getEntryA value; locked ones pass 0.
				LayoutUtils.drawSegmentedBar(AchievementTable.getAchievementId(itemIndex),
						AchievementTable.isUnlocked(itemIndex) ? AchievementTable.getEntryA(itemIndex) : 0,
						left, top - halfHeight,
						(halfWidth << 1) - (TextureStore.getSpriteWidth(501) + TextureStore.getSpriteWidth(502)),
						(flags & FLAG_FOCUSED) != 0,
						highlightEnabled && (flags & FLAG_FOCUSED) == 0 && soundEnabled);
				GraphicsBridge.drawText(left - (labelW >> 1), top - halfHeight + (lineH >> 1), label, 1);
				break;
			}
			case 13:
				TextureStore.drawSprite(544, posX + offX, posY + offY);
				break;
			case WID_TEXT_TITLE: {
				int left = posX + offX;
				int top = posY + offY;
				if (panel != null) {
					// Low nibble: horizontal anchor, high nibble: vertical anchor.
					switch (alignment & 15) {
					// Horizontal anchor 1 shifts left and 3 shifts right; any other value keeps
					// the center.
					case 1: left -= halfWidth; break;
					case 3: left += halfWidth; break;
					}
					// The vertical anchor uses 16 for up and 48 for down in the same way.
					switch (alignment & 240) {
					case 16: top -= halfHeight; break;
					case 48: top += halfHeight; break;
					}
					panel.setPosition(left, top);
					panel.draw();
				}
				break;
			}
			case 15:
				if (text != null && title != null && detailText != null) {
					int left = posX + offX - halfWidth;
					int top = posY + offY - halfHeight;
					GraphicsBridge.drawText(left, top, title, 1);
					int valueX = left + 128;
					GraphicsBridge.drawText(valueX, top, text, 1);
					// Right-aligns the detail text in a column ending at valueX + 528, e.g. a
					// width of 40 draws it at valueX + 488.
					GraphicsBridge.drawText(valueX + 412 + (116 - FontData.measureText(detailText, 1)), top, detailText, 1);
				}
				break;
			case WID_REFLECTION:
				// Rotation is the low 16 bits of 100 times the frame delta, scaled into 0..359;
				// alpha follows the fade level.
				TextureStore.drawSpriteAlpha(imageId, posX + offX, posY + offY,
						(int)(360L * (100L * GameClock.getFrameDelta() & 0xFFFF) >> 16),
						(fadeLevel * 255) >> 16);
				break;
			case 17: {
				int tint = 0x10000;
				if ((flags & FLAG_FOCUSED) != 0) tint = opacity;
				int sprite = imageId;
				// variantIndex is rerolled in tick for type 17; altIconA and altIconB stay 0 until
				// setAltIcons is called.
				if (variantIndex == 1) {
					sprite = altIconA;
				} else if (variantIndex == 2) {
					sprite = altIconB;
				}
				TextureStore.drawSpriteScaledBy(sprite, posX + offX, posY + offY, tint);
				if (overlayImage >= 0 && (flags & FLAG_FOCUSED) != 0)
					TextureStore.drawSpriteScaledBy(overlayImage, posX + offX, posY + offY, tint);
				shouldHighlight = true;
				break;
			}
			default:
				break;
			}
		}
		// The border is only drawn for types that set shouldHighlight: 0, 5, 6, 7, 12 and 17.
		if (highlightEnabled && shouldHighlight && soundEnabled) {
			int left = posX + offX;
			int top = posY + offY;
			if (highlightImage != -1) {
				TextureStore.drawSprite(highlightImage, left, top);
			} else {
				// Animated dots running around the widget's bounding box.
				int x0 = left - halfWidth;
				int y0 = top - halfHeight;
				int w2 = halfWidth << 1;
				int h2 = halfHeight << 1;
				long time = GameClock.now();
				for (int dot = 0; dot < 64; dot++) {
					// Each dot moves at its own speed of 1 + dot/8 in 16.16 fixed point, e.g. dot
					// 8 runs twice as fast as dot 0, and odd dots run in reverse.
					int angle = (int)(((65536 + dot * 8192) * time) >> 16) & 0xFFFF;
					int dotX;
					int dotY;
					if ((dot & 1) != 0) {
						angle = 65535 - angle;
					}
					// The top two bits pick the edge: 0 top left to right, 1 right side downward,
					// 2 bottom right to left, 3 left side upward. The low 14 bits give the
					// fraction along it, e.g. 20480 is a quarter of the way down the right side.
					switch (angle >> 14 & 3) {
					case 0:
						dotX = ((angle & 16383) * w2 >> 14) + x0;
						dotY = y0;
						break;
					case 1:
						dotX = x0 + w2;
						dotY = ((angle & 16383) * h2 >> 14) + y0;
						break;
					case 2:
						dotX = w2 - ((angle & 16383) * w2 >> 14) + x0;
						dotY = y0 + h2;
						break;
					case 3:
						dotY = h2 - ((angle & 16383) * h2 >> 14) + y0;
						dotX = x0;
						break;
					default:
						dotY = y0;
						dotX = x0;
						break;
					}
					// Each dot's alpha pulses with the magnitude of a cosine of its angle and the
					// time.
					int dotAlpha = Math.abs(AngleTable.cosine((4 * angle + (int)time & 0xFFFF) * 360 >> 16)) * 255 >> 16;
					TextureStore.drawSpriteAlpha(462, dotX, dotY, 0, dotAlpha);
				}
			}
		}
	}
	/**
	 * Drops the focus, alternate and pressed bits, keeping only the state byte and the activated
	 * bit.
	 */
	public final void setActivated() {
		if ((flags & MASK_STATE) == STATE_ENABLED) {
			flags = (flags & MASK_STATE) | FLAG_ACTIVATED;
		}
	}
	public final void setItemIndex(int index) { itemIndex = index; }
	public final int getType() { return type; }
	/**
	 * Fades by 180 per delta unit, so a full fade in or out takes 365 units; the type-specific
	 * work below runs even when the widget is not enabled.
	 */
	public final void tick(int delta) {
		if (isEnabled()) {
			if (fadeLevel < 65536) {
				fadeLevel += delta * 180;
				if (fadeLevel > 65536) fadeLevel = 65536;
			}
		} else if (fadeLevel > 0) {
			fadeLevel -= delta * 180;
			if (fadeLevel < 0) fadeLevel = 0;
		}

		switch (type) {
		case WID_HELP_SCROLLBAR:
			if (textLayout != null && scroller != null) {
				// While AchievementTracker reports 3 or 2, the position moves by plus or minus
				// 32768 per delta, clamped by the scroller.
				if (AchievementTracker.isUnlocked(3)) {
					scroller.setClampedPosition(scroller.getPosition() + 32768 * delta);
					indicator.resetFlingTimer();
				}
				if (AchievementTracker.isUnlocked(2)) {
					scroller.setClampedPosition(scroller.getPosition() - 32768 * delta);
					indicator.resetFlingTimer();
				}
				// Animate first, then read the position, so the text and the thumb follow the same
				// value.
				scroller.animate(delta);
				int scrollPos = scroller.getScrollPosition();
				textLayout.setScrollY(scrollPos);
				indicator.updateThumb(scrollPos);
				indicator.tick(delta);
			}
			break;
		case 5: case 12: {
			switch (progressMode) {
			case 0:
				// The first sequence advances at stepUp per unit of delta, like the second.
				if (progress < 65535) progress += stepUp * delta;
				if (framesA != null) {
					int length = framesA.length;
					// In alternate mode sequence A plays once and then hands over to C if present,
					// otherwise to B. Otherwise it loops when terminated by -1, or holds on its
					// last frame.
					if (isAlternate()) {
						if (length <= 1 || progress >= 65535) {
							if (framesC != null) {
								progressMode = 2;
							} else {
								progressMode = 1;
							}
							progress = 0;
						}
					} else if (framesA[length - 1] == -1) {
						// Wraps while looping, e.g. 70000 becomes 4464.
						progress &= 0xFFFF;
					} else if (progress >= 65535) {
						progress = 65535;
					}
				}
				break;
			case 1:
				if (progress < 65535) progress += stepUp * delta;
				if (framesB != null) {
					int length = framesB.length;
					if (!isAlternate()) {
						if (length <= 1 || progress >= 65535) {
							if (framesC != null) {
								// Starting at 65535 lets mode 2 count framesC backward down to 0
								// and then return to mode 0.
								progress = 65535;
								progressMode = 2;
							} else {
								progress = 0;
								progressMode = 0;
							}
						}
					} else if (framesB[length - 1] == -1) {
						progress &= 0xFFFF;
					} else if (progress >= 65535) {
						progress = 65535;
					}
				}
				break;
			case 2:
				// Alternate plays framesC forward into mode 1; otherwise it plays backward into
				// mode 0.
				if (isAlternate()) {
					progress += stepDown * delta;
					if (progress >= 65536) {
						progress = 0;
						progressMode = 1;
					}
				} else {
					progress -= stepDown * delta;
					if (progress < 0) {
						progress = 0;
						progressMode = 0;
					}
				}
			// Mode 2 falls into default, which only breaks.
			default:
				break;
			}
			break;
		}
		case 7:
			// The overlay fades in at 100 per delta while revealed, at most one mark and sound on;
			// otherwise it fades out.
			if (BoardState.isRevealed(altSoundId) && BoardState.countMarkedRow(altSoundId) <= 1 && soundEnabled) {
				if (overlayAlpha < 65536) {
					overlayAlpha += delta * 100;
					if (overlayAlpha > 65536) overlayAlpha = 65536;
				}
			} else if (overlayAlpha > 0) {
				overlayAlpha -= delta * 100;
				if (overlayAlpha < 0) overlayAlpha = 0;
			}
			break;
		case 8:
			animation.update(delta);
			break;
		case WID_TEXT_TITLE:
			// Type 14 needs a panel set through setPanel before ticking.
			if (isEnabled()) panel.setState(2);
			panel.onTick(delta);
			break;
		// Type 17: the timer reloads with 50 plus a scaled random short, and variantIndex is the
		// random short times 3 shifted by 16, e.g. 0 to 2 for a short in 0..65535.
		case WID_REFLECTION + 1:
			blinkTimer -= delta;
			if (blinkTimer <= 0) {
				blinkTimer = (LcgRandom.nextShort() * 200 >> 16) + 50;
				variantIndex = LcgRandom.nextShort() * 3 >> 16;
			}
			break;
		}
	}
	public final int getX() { return posX; }
	public final int getY() { return posY; }
	public final int getWidth() { return halfWidth << 1; }
	public final int getHeight() { return halfHeight << 1; }
	public final boolean isAlternate() {
		return (flags & FLAG_ALTERNATE) != 0;
	}
	public final RaceStartLights getAnimation() { return animation; }
	/**
	 * Switches to font 0 and re-measures; null text keeps the old size.
	 */
	public final void resetFont() {
		fontIndex = 0;
		setFontText(text);
	}
	public final void setAltIcons() {
		altIconA = 564;
		altIconB = 565;
	}
	public final LayoutContainer getPanel() { return panel; }
	/**
	 * Only replaces text and does not resize; type 10 was sized for "000/000".
	 */
	public final void setVersionText() {
		text = BoardState.sumCellCounts() + "/" + BoardState.countTotal();
	}
}
