/*
 * Implements one on-screen control whose look and behaviour are chosen by an integer type code,
 * branching on that code in the constructor, tick, draw and input methods. The constructor sizes
 * the bounds for each type, tick moves the fade value and any per-type animation, and draw paints
 * the widget at its position plus a parent origin. A press runs evalHover (hover), then
 * tryActivate (drag or keep holding), then handleRelease (fire), which sets flag bits that
 * consumeTrigger later reads and clears. The flags word packs an activity byte, where 1 means
 * active, with hovered, triggered, locked and action bits. The static drawOutline switch is shared
 * by every instance and gates sparkles, captions and effect overlays.
 */
package app.layout;

import d.a.a.a.audio.AudioPlayer;
import app.effect2.CountdownLights;
import d.a.a.a.graphics.FontData;
import d.a.a.a.graphics.Renderer;
import d.a.a.a.graphics.TextureManager;
import app.sound.KeyState;
import app.sound.Scroller;
import app.sound.SliderLayout;
import app.sound.SoundEffects;
import app.timing2.GameClock;
import app.util2.SeedRandom;
import app.util2.SinTable;
import app.util2.StringTable;
import game.progress.Achievements;
import game.progress.TileMap;

/**
 * Multi-purpose UI widget: button, label, toggle, panel, icon, etc.
 * Uses a flat switch(type) for render, update, and input dispatch.
 */
public final class Widget {
    /**
     * Shared by all widgets: when false, draw skips sparkle particles and outline captions, and
     * tick and draw let the effect overlay fade to zero.
     */
    public static boolean drawOutline;

    private int layer;
    private int type;
    /**
     * For text, radio and achievement types this is a string-table index rather than a sprite; for
     * TYPE_TOGGLE it becomes the displayed number; TYPE_TEXT treats a negative value as no text.
     */
    private int spriteId;

    private int posX;
    private int posY;
    /**
     * Bounds are kept as half sizes around the centre (posX, posY), so every hit test is an
     * absolute-distance check. getWidth doubles the value, so an odd width such as 33 comes back
     * as 32.
     */
    private int halfWidth;
    private int halfHeight;

    /**
     * The low byte is the activity state (1 = active, anything else disables input and fades the
     * widget out). Bits 0x100 to 0x800 are the hovered, triggered, locked and action flags.
     */
    private int flags;
    private int fade; // 16.16 fixed

    /**
     * Holds the handle returned by the last hover sound. TYPE_TOGGLE_4 polls it in handleRelease
     * and refuses to trigger while AudioPlayer reports state 4 for it.
     */
    private int soundHandle;
    /**
     * Set by evalHover when the cursor lands inside the bounds, cleared on a miss or release;
     * tryActivate only drags a TYPE_SCROLLER while it is set.
     */
    private boolean hit;
    private ClipArea clipper;
    /**
     * sprite, clipper, scroller and scrollHelper are created by setupScroller; scroller and
     * scrollHelper stay null when the content fits in the view.
     */
    private ViewScroller sprite;
    private Scroller scroller;
    private ScrollBar scrollHelper;
    /**
     * Countdown for TYPE_PARTICLE_BUBBLE; when it runs out, tick picks a new altChoice (0 base
     * sprite, 1 altSpriteA, 2 altSpriteB) and a new timer.
     */
    private int altTimer;
    private int altChoice;
    private int altSpriteA;
    private int altSpriteB;

    // Sparkle effect
    private boolean sparkles;
    private int particleSprite; // -1 = default procedural particles

    /**
     * Required for TYPE_BOX_DISPLAY: reset and tick call it without a null check, so setAnimation
     * must come first.
     */
    private ScrollPanel animation;
    private int anchor;
    private int overlaySprite;
    /**
     * 16.16 strength of the effect overlay, raised and lowered by tick at 100 per time unit; at
     * that rate 0 to 65536 takes 656 units.
     */
    private int overlayAlpha;

    private String text;
    private String title;
    private String valueText;
    private boolean highlighted;
    private boolean filled;
    private int filledCount;

    /**
     * 16.16 position in the current frame sequence; only the low 16 bits choose a frame, so
     * looping sequences simply wrap.
     */
    private int animProgress;
    /**
     * stepX is the per-time-unit speed of sequences A and B; stepY is the speed of the C
     * transition.
     */
    private int stepX;
    private int stepY;
    /**
     * 0 plays framesA (unlocked), 1 plays framesB (locked), 2 plays framesC forward or backward
     * between them.
     */
    private int animState;
    /**
     * -1 in clickSound or hoverSound means use the per-type default sound in evalHover and
     * handleRelease.
     */
    private int clickSound;
    private int effectId;
    private int effectSpriteId;

    private int hoverSound;
    /**
     * Font used by setCaptionAndSize and the TYPE_CLICK_TEXT draw; the constructor sets 1 for that
     * type, and resetFont switches to 0.
     */
    private int fontIndex;
    private int iconIndex;
    private int animTicks;
    /**
     * Up to four optional frame IDs, allocated on the first setFrameId call.
     */
    private int[] frameIds;
    /**
     * Passed as the scale argument when an icon, bubble or button is hovered; the default 80 << 10
     * is 81920, which is 1.25 in 16.16.
     */
    private int alpha;
    private int[] framesB;
    private int[] framesC;

    /**
     * A sequence whose last entry is -1 loops and leaves that entry out of the frame count;
     * otherwise it plays once and holds on its last frame.
     */
    private int[] framesA;
    private CountdownLights ticker;

    /**
     * Creates a widget of the given type at the specified layer.
     *
     * @param layer    rendering layer
     * @param type     widget type constant (TYPE_BUTTON, TYPE_ICON, etc.)
     * @param spriteId primary sprite ID, or string-table index for text types
     * @param flags    flag bits (lower byte 1 = active)
     */
    public Widget(int layer, int type, int spriteId, int flags) {
        this.layer = layer;
        this.type = type;
        this.spriteId = spriteId;
        this.posX = 0;
        this.posY = 0;
        this.altTimer = 0;
        this.flags = flags;
        // Default hover scale of 1.25 in 16.16.
        this.alpha = 80 << 10;
        // Widgets created active start fully faded in and show at once; inactive ones keep the
        // default fade of 0 and are not drawn until tick raises it.
        if (isActive()) {
            this.fade = 65536;
        }
        // -1 marks no overlay, default sounds, and procedural sparkle particles.
        this.overlaySprite = -1;
        this.overlayAlpha = 0;
        this.hoverSound = -1;
        this.clickSound = -1;
        this.sparkles = false;
        this.particleSprite = -1;

        // Bounds are sized per type. Types not sized here (TYPE_SCROLLER, TYPE_BOX_DISPLAY,
        // TYPE_CLICK_TEXT, the frame-based types) get their size later from setupScroller,
        // setAnimation, setCaptionAndSize or the setFrames methods.
        switch (type) {
        case TYPE_BUTTON:
        case TYPE_ICON:
        case TYPE_EFFECT:
        case TYPE_SPINNER:
        case TYPE_PARTICLE_BUBBLE:
            this.halfWidth = TextureManager.getSpriteWidth(this.spriteId) >> 1;
            this.halfHeight = TextureManager.getSpriteHeight(this.spriteId) >> 1;
            break;
        case TYPE_TEXT:
            int textWidth;
            // A negative index leaves text null, and the slider is sized for zero-width text.
            if (spriteId >= 0) {
                this.text = StringTable.getString(spriteId);
                textWidth = FontData.measureWidth(this.text, 1);
            } else {
                textWidth = 0;
            }
            this.halfWidth = SliderLayout.measureWidth(textWidth) >> 1;
            this.halfHeight = TextureManager.getSpriteHeight(503) >> 1;
            break;
        case TYPE_RADIO:
            String radioLabel = StringTable.getString(spriteId);
            int radioLabelWidth = FontData.measureWidth(radioLabel, 1);
            this.halfWidth = SliderLayout.measureWidthWithEnds(radioLabelWidth) >> 1;
            this.halfHeight = TextureManager.getSpriteHeight(503) >> 1;
            break;
        case TYPE_SCROLLER:
            this.halfWidth = 0;
            this.halfHeight = 0;
            break;
        case TYPE_TOGGLE:
            this.halfWidth = TextureManager.getSpriteWidth(510) >> 1;
            this.halfHeight = TextureManager.getSpriteHeight(510) >> 1;
            this.highlighted = false;
            this.filled = false;
            this.filledCount = 0;
            // For a toggle, spriteId is a number shown as text, not a sprite.
            this.text = "" + spriteId;
            break;
        case TYPE_BLINKING:
        case TYPE_TOGGLE_4:
            // Frame sequences are attached later; each setFramesX call grows the bounds to fit its
            // largest frame.
            this.framesA = null;
            this.framesB = null;
            this.framesC = null;
            this.soundHandle = -1;
            break;
        case TYPE_TICKER_LIGHTS:
            this.ticker = new CountdownLights();
            this.halfWidth = this.ticker.getWidth() >> 1;
            this.halfHeight = TextureManager.getSpriteHeight(361) >> 1;
            break;
        case TYPE_CLICK_TEXT:
            // Bounds for this type come from setCaptionAndSize, measured in this font.
            this.fontIndex = 1;
            break;
        case TYPE_CLICK_ACTION:
            // The width is the panel sprite scaled by 320/256 (1.25) plus room for a "000/000"
            // label, which matches the text offset used in draw and the format setProgressText
            // writes.
            this.halfWidth = ((TextureManager.getSpriteWidth(549) * 320 >> 8) + FontData.measureWidth("000/000", 1)) >> 1;
            this.halfHeight = TextureManager.getSpriteHeight(549) >> 1;
            break;
        case TYPE_ACHIEVEMENT: {
            String achText = StringTable.getString(spriteId);
            int achTextWidth = FontData.measureWidth(achText, 1);
            int capWidth = TextureManager.getSpriteWidth(503);
            // Rounds the text width up to a whole number of cap tiles; for example, text 45 wide
            // with caps 20 wide gives (45 + 19) / 20 * 20 = 60.
            int midWidth = (achTextWidth + capWidth - 1) / capWidth * capWidth;
            int iconWidth = TextureManager.getSpriteWidth(501);
            int endWidth = TextureManager.getSpriteWidth(502);
            this.halfWidth = (midWidth + iconWidth + endWidth) >> 1;
            this.halfHeight = TextureManager.getSpriteHeight(521) >> 1;
            break;
        }
        case TYPE_PANEL:
            this.halfWidth = TextureManager.getSpriteWidth(544) >> 1;
            this.halfHeight = TextureManager.getSpriteHeight(544) >> 1;
            break;
        case TYPE_SCORE_ROW:
            // A fixed 656-pixel row; draw's title, text and right-aligned value columns end
            // exactly at 656 (128 + 412 + 116).
            this.halfWidth = 328;
            this.halfHeight = FontData.rowHeights[1] >> 1;
            break;
        default:
            break;
        }
    }

    /**
     * Tests whether the cursor at (x, y) is over this widget. On first hover, sets
     * FLAG_HOVERED and plays the hover sound; a scrollable text area starts a drag.
     *
     * @param x      cursor X in screen coordinates
     * @param y      cursor Y in screen coordinates
     * @param expand doubles the hit area for the widget types that allow it
     * @return true if the widget is hovered
     */
    private boolean evalHover(int x, int y, boolean expand) {
        // Inactive widgets never hover; this early return leaves FLAG_HOVERED as it is.
        if ((flags & FLAG_STATE_MASK) != 1) {
            return false;
        }
        int hw = halfWidth;
        int hh = halfHeight;
        // Only tryActivate passes expand; for these types a press that has begun stays alive
        // anywhere within twice the bounds, for example 80 px from centre when halfWidth is 40.
        if (expand && (type == TYPE_ICON || type == TYPE_TOGGLE || type == TYPE_TEXT ||
            type == TYPE_RADIO || type == TYPE_BUTTON || type == TYPE_BLINKING ||
            type == TYPE_TOGGLE_4 || type == TYPE_SPINNER)) {
            hw <<= 1;
            hh <<= 1;
        }
        // Inclusive test: the edge pixel at exactly halfWidth still counts as inside.
        if (Math.abs(this.posX - x) <= hw && Math.abs(this.posY - y) <= hh) {
            // A scrollable text area remembers the press point so that later tryActivate calls can
            // drag relative to it.
            if (this.sprite != null && this.scroller != null) {
                this.scroller.beginDrag(y);
                this.scrollHelper.resetFade();
            }
            this.hit = true;
            // The hover sound plays only on the transition into hover, not on every call while the
            // cursor stays inside.
            if ((flags & FLAG_HOVERED) == 0) {
                flags |= FLAG_HOVERED;
                if (this.hoverSound >= 0) {
                    soundHandle = SoundEffects.playDefault(this.hoverSound);
                } else {
                    switch (type) {
                    case TYPE_BUTTON:
                        soundHandle = SoundEffects.playDefault(44);
                        break;
                    case TYPE_TEXT:
                    case TYPE_RADIO:
                    case TYPE_TOGGLE:
                    case TYPE_ACHIEVEMENT:
                        soundHandle = SoundEffects.playDefault(46);
                        break;
                    case TYPE_EFFECT:
                        soundHandle = SoundEffects.playDefault(37);
                        break;
                    default:
                        break;
                    }
                }
            }
        } else {
            // Leaving the area cancels the hover, which later makes handleRelease return false at
            // once.
            this.hit = false;
            flags &= ~FLAG_HOVERED;
        }
        return (flags & FLAG_HOVERED) != 0;
    }

    /**
     * Returns the frame sprite ID at the given index, or -1 if not set.
     */
    public final int getFrameId(int index) {
        // Throws if the array exists and index is outside 0..3.
        return frameIds != null ? frameIds[index] : -1;
    }
    /**
     * Clears the hovered, triggered and action bits but keeps locked, snaps any scroller back and
     * hides its bar, and re-lays out a box display.
     */
    public final void reset() {
        flags &= ~(FLAG_ACTION | FLAG_TRIGGERED | FLAG_HOVERED);
        if (this.scroller != null) {
            this.scroller.reset();
            this.scrollHelper.resetFade();
        }
        if (type == TYPE_BOX_DISPLAY) {
            this.animation.relayout();
        }
    }
    public final void setFrameId(int index, int frameId) {
        // A fresh array holds zeros; only an explicit -1 marks a slot as empty for hasFrame.
        if (frameIds == null) {
            frameIds = new int[4];
        }
        frameIds[index] = frameId;
    }
    /**
     * Bounds follow the panel's current size; they are not updated if the panel later changes
     * size.
     */
    public final void setAnimation(ScrollPanel panel) {
        animation = panel;
        halfWidth = panel.getWidth() >> 1;
        halfHeight = panel.getHeight() >> 1;
    }
    /**
     * Same sizing as the TYPE_TEXT constructor path: a null caption gives zero text width.
     */
    public final void setCaption(String text) {
        this.text = text;
        int dataW = this.text != null ? FontData.measureWidth(this.text, 1) : 0;
        dataW = SliderLayout.measureWidth(dataW);
        halfWidth = dataW >> 1;
        halfHeight = TextureManager.getSpriteHeight(503) >> 1;
    }
    /**
     * Sets the bounds to w × h. Only when the laid-out content is taller than the view does it
     * create a Scroller whose range is the overflow and a ScrollBar; otherwise both stay null and
     * tick skips scrolling.
     */
    public final void setupScroller(String text, int param, int w, int h, int v, int rows) {
        halfWidth = w >> 1;
        halfHeight = h >> 1;
        this.sprite = new ViewScroller(text, 1, w, h, v, 2);
        this.clipper = new ClipArea();
        if (this.sprite.getContentHeight() > this.sprite.getViewHeight()) {
            this.scroller = new Scroller(this.sprite.getContentHeight() - this.sprite.getViewHeight());
            this.scrollHelper = new ScrollBar(false);
            this.scrollHelper.setRange(this.sprite.getContentHeight(), this.sprite.getViewHeight());
            return;
        }
        // content shorter than the view: center it vertically
        this.sprite.setScrollOffset(-(this.sprite.getViewHeight() - this.sprite.getContentHeight()) >> 1);
    }
    public final void setSparkle(boolean sparkle) {
        sparkles = sparkle;
    }
    /**
     * Bounds only grow here, never shrink, so the widget ends up at least as large as the largest
     * frame of every sequence attached.
     */
    public final void setFramesA(int[] frames) {
        framesA = frames;
        if (framesA != null) {
            growBounds(framesA);
        }
    }
    public final void startTicker() {
        if (type == TYPE_TICKER_LIGHTS) {
            ticker.start();
        }
    }
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
    public final void setCaptionAndSize(String text) {
        if (text != null) {
            this.text = text;
            int w = FontData.measureWidth(text, fontIndex);
            halfWidth = w >> 1;
            halfHeight = FontData.rowHeights[fontIndex] >> 1;
        }
    }
    public final void setLocked(boolean locked) {
        if (locked) {
            flags |= FLAG_LOCKED;
        } else {
            flags &= ~FLAG_LOCKED;
        }
    }
    public final void setFramesB(int[] frames) {
        framesB = frames;
        if (framesB != null) {
            growBounds(framesB);
        }
    }
    /**
     * Throws if the array exists and index is outside 0..3.
     */
    public final boolean hasFrame(int index) {
        return frameIds != null ? (frameIds[index] != -1) : false;
    }
    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }
    public final void setSounds(int hover, int click) {
        hoverSound = hover;
        clickSound = click;
    }
    public final void setTitle(String title) {
        this.title = title;
    }
    public final void setHighlighted(boolean highlight) {
        this.highlighted = highlight;
    }
    public final void setFramesC(int[] frames) {
        framesC = frames;
        if (framesC != null) {
            growBounds(framesC);
        }
    }
    /**
     * Hovers the widget as if the cursor sat on its centre, so inside the bounds this succeeds and
     * plays the hover sound on first use.
     */
    public final boolean updateHover() {
        if (!isActive()) {
            return false;
        }
        return evalHover(posX, posY, false);
    }
    public final void setLayer(int layer) {
        this.layer = layer;
    }
    public final void initIcon(int w, int h) {
        this.setupScroller(StringTable.getString(spriteId), 1, w, h, 8, 2);
    }
    public final void setText(String text) {
        this.text = text;
    }
    public final void setFilled(boolean filled) {
        this.filled = filled;
    }
    public final boolean checkClick() {
        if (!isActive()) {
            return false;
        }
        // Releases at the widget's own centre; it only fires if FLAG_HOVERED was set beforehand,
        // for example by activate or updateHover.
        return handleRelease(this.posX, this.posY);
    }
    public final int getAnchor() {
        return anchor;
    }
    public final void setSoundHandle(int soundHandle) {
        this.soundHandle = soundHandle;
    }

    /**
     * animTicks is cleared; stepX drives sequences A and B, stepY drives the C transition.
     */
    public final void setStep(int x, int y) {
        this.animTicks = 0;
        this.stepX = x;
        this.stepY = y;
    }
    public final void setValueText(String value) {
        this.valueText = value;
    }
    /**
     * Jumps straight to the start of B (locked) or A (unlocked) without playing the C transition.
     */
    public final void setToggle(boolean toggle) {
        setLocked(toggle);
        if (toggle) {
            this.animState = 1;
        } else {
            this.animState = 0;
        }
        this.animProgress = 0;
    }
    public final int getLayer() {
        return layer;
    }
    /**
     * Stores half the width, so an odd value loses one pixel.
     */
    public final void setWidth(int newWidth) {
        this.halfWidth = newWidth >> 1;
    }
    public final void setEffect(int spriteId, int id) {
        effectId = id;
        effectSpriteId = spriteId;
    }
    public final void setMode(int mode) {
        // Replaces only the activity byte and keeps the flag bits in 0xff00; any mode other than 1
        // makes the widget ignore input, and tick fades it out.
        flags = (flags & 0xff00) | mode;
    }
    public final boolean isActive() {
        return ((flags & FLAG_STATE_MASK) == 1);
    }
    /**
     * Pure bounds test with no side effects on flags, sounds or scrolling.
     */
    public final boolean isWithin(int x, int y) {
        return (Math.abs(posX - x) <= halfWidth)
                && (Math.abs(posY - y) <= halfHeight);
    }
    public final int getFade() {
        return fade;
    }
    public final void setAlpha(int a) {
        this.alpha = a;
    }
    public final boolean isHovered(int x, int y) {
        return evalHover(x, y, false);
    }
    public final void clearPressed() {
        flags = flags & (~(FLAG_HOVERED));
    }
    public final void setFilledCount(int count) {
        filledCount = count;
    }
    public final boolean tryActivate(int x, int y) {
        if ((flags & FLAG_STATE_MASK) != 1) {
            return false;
        }
        // A scroller drags while evalHover's hit stands. Other types re-test against the doubled
        // area only if already hovered, so sliding too far away cancels the press.
        switch (type) {
        case TYPE_SCROLLER:
            if (hit) {
                if (scroller != null) {
                    scroller.drag(y);
                    scrollHelper.resetFade();
                }
                return true;
            }
            break;
        default:
            if ((flags & FLAG_HOVERED) != 0) {
                return evalHover(x, y, true);
            }
            break;
        }
        return false;
    }
    public final void setOverlaySprite(int spriteId) {
        overlaySprite = spriteId;
    }
    /**
     * The trigger bit is cleared even when the widget is inactive, but only an active widget
     * reports it, so each trigger is reported at most once.
     */
    public final boolean consumeTrigger() {
        int f = flags;
        flags &= ~FLAG_TRIGGERED;
        return ((f & FLAG_STATE_MASK) == 1) ? ((f & FLAG_TRIGGERED) != 0)
                : false;
    }

    /**
     * Ends a press: clears the hovered flag and, if the cursor is still within twice the
     * widget's bounds, sets the triggered and action flags and plays the click sound.
     *
     * @param x cursor X in screen coordinates
     * @param y cursor Y in screen coordinates
     * @return true if the widget was triggered
     */
    public final boolean handleRelease(int x, int y) {
        // Both guards must pass: the widget is active and a press is in progress.
        if ((flags & FLAG_STATE_MASK) != 1) return false;
        if ((flags & FLAG_HOVERED) == 0) return false;

        // The press ends whether or not it fires, and a dragged scroller is told to settle.
        flags &= ~FLAG_HOVERED;
        hit = false;
        if (scroller != null) scroller.settle();

        // Release tolerance is twice the bounds for every type, wider than the hover test.
        int hw = halfWidth << 1;
        int hh = halfHeight << 1;
        if (Math.abs(posX - x) > hw || Math.abs(posY - y) > hh) return false;

        // A blinking widget cannot fire while its C transition runs (animState 2), and a
        // TYPE_TOGGLE_4 cannot fire while its sound handle reports state 4.
        boolean canTrigger = (type != TYPE_BLINKING && type != TYPE_TOGGLE_4)
            || (type == TYPE_BLINKING && animState != 2)
            || (type == TYPE_TOGGLE_4 && AudioPlayer.getState(soundHandle) != 4);
        if (!canTrigger) return false;

        flags |= FLAG_TRIGGERED | FLAG_ACTION;
        // These types flip the locked bit on each click; tick then animates toward the matching
        // sequence.
        if (type == TYPE_RADIO || type == TYPE_BLINKING || type == TYPE_TOGGLE_4) {
            flags ^= FLAG_LOCKED;
        }

        // An explicit click sound replaces the per-type default; types not listed play nothing.
        if (clickSound >= 0) {
            SoundEffects.playDefault(clickSound);
        } else {
            switch (type) {
            case TYPE_BUTTON:
                SoundEffects.playDefault(45);
                break;
            case TYPE_TEXT:
            case TYPE_RADIO:
            case TYPE_TOGGLE:
            case TYPE_ACHIEVEMENT:
                SoundEffects.playDefault(47);
                break;
            case TYPE_EFFECT:
                SoundEffects.playDefault(38);
                break;
            default:
                break;
            }
        }
        return true;
    }
    /**
     * Marks an active widget as pressed without a cursor, so a following checkClick or
     * handleRelease can fire it.
     */
    public final void activate() {
        if ((flags & FLAG_STATE_MASK) == 1) {
            flags = flags | FLAG_HOVERED;
        }
    }
    /**
     * Only TYPE_TICKER_LIGHTS creates a ticker, so for other types this call throws.
     */
    public final void setTickerValue(int value) {
        ticker.setReadyLimit(value);
    }

    /**
     * Renders the widget at (x + posX, y + posY) using a switch on type.
     */
    public final void draw(int x, int y) {
        // Fully faded widgets are skipped entirely, including their sparkles.
        if (fade <= 0) return;
        boolean sparkleEligible = false;
        switch (type) {
        case TYPE_BUTTON: {
            if (fade > 0) {
                // Buttons slide in from above, or from below when posY is past 270 of the
                // 540-pixel range used here. drawY mixes that off-screen start with posY + y by
                // the sine of an angle that goes from 90 at fade 0 to 0 at full fade.
                int drawY = -halfHeight;
                if (posY > 270)
                    drawY = 540 + halfHeight;
                drawY += (SinTable.sin(90 - ((fade * 90) >> 16)) * (posY + y - drawY)) >> 16;
                if ((flags & FLAG_HOVERED) == 0) {
                    TextureManager.drawSprite(this.spriteId, x + posX, drawY);
                } else {
                    TextureManager.drawSpriteScaled(this.spriteId, x + posX, drawY,
                            this.alpha);
                }
            }
            sparkleEligible = true;
            break;
        }
        case TYPE_TEXT: {
            int drawX = posX + x;
            // drawY is the top edge of the slider; the caption is centred horizontally and lowered
            // by half a row.
            int drawY = posY + y - halfHeight;
            int dataW = 0;
            int titleWidth = 0;
            int titleHeight = 0;
            if (text != null) {
                titleWidth = FontData.measureWidth(text, 1);
            }
            titleHeight = FontData.rowHeights[1];
            dataW = halfWidth << 1;
            dataW = SliderLayout.insetWidth(dataW);
            boolean active = (flags & FLAG_HOVERED) != 0;
            SliderLayout.drawSliderTrack(drawX, drawY, dataW, active);
            // Unhovered highlighted text shows an outline caption instead of sparkle particles.
            if (sparkles && (flags & FLAG_HOVERED) == 0 && drawOutline) {
                SliderLayout.drawCaption(drawX, drawY, SliderLayout.insetWidth(halfWidth << 1), true);
            }
            Renderer.drawText(drawX - (titleWidth >> 1), drawY + (titleHeight >> 1), text, 1);
            break;
        }
        case TYPE_RADIO: {
            int drawX = posX + x;
            int drawY = posY + y;
            String label = StringTable.getString(spriteId);
            int labelW = FontData.measureWidth(label, 1);
            int labelH = FontData.rowHeights[1];
            // The inner track is the full width less the two end sprites; the locked bit decides
            // how the capped slider is drawn.
            int edge = TextureManager.getSpriteWidth(501) + TextureManager.getSpriteWidth(502);
            int trackInner = (halfWidth << 1) - edge;
            boolean active = (flags & FLAG_HOVERED) != 0;
            SliderLayout.drawSliderCapped(drawX, drawY - halfHeight, trackInner, active, isLocked());
            if (sparkles && (flags & FLAG_HOVERED) == 0 && drawOutline) {
                SliderLayout.drawCaption(drawX, drawY - halfHeight, SliderLayout.insetWidth(halfWidth << 1), true);
            }
            Renderer.drawText(drawX - (labelW >> 1), drawY - halfHeight + (labelH >> 1), label, 1);
            break;
        }
        case TYPE_SCROLLER: {
            // Draws from the top-left corner and clips the text to the view. The scroll bar sits
            // just right of the view, outside the clip, and is drawn only when content overflows.
            int offsetX = posX + x - halfWidth;
            int offsetY = posY + y - halfHeight;
            this.clipper.setClip(offsetX, offsetY, this.sprite.getViewWidth(), this.sprite.getViewHeight());
            this.sprite.draw(offsetX, offsetY);
            this.clipper.restoreClip();
            if (this.scrollHelper != null) {
                this.scrollHelper.draw(offsetX + this.sprite.getViewWidth(), offsetY);
            }
            break;
        }
        case TYPE_TOGGLE: {
            // Each map layer uses its own pair of sprites, two IDs apart: for example, layer 1
            // with highlight gives 512 (normal) or 513 (hovered).
            int size = TileMap.getCurrentLayer() << 1;
            int drawX = posX + x;
            int drawY = posY + y;
            if (highlighted) {
                if ((flags & FLAG_HOVERED) == 0) {
                    size += 510;
                    TextureManager.drawSprite(size, drawX, drawY);
                } else {
                    size += 511;
                    TextureManager.drawSprite(size, drawX, drawY);
                }
            } else {
                if ((flags & FLAG_HOVERED) == 0) {
                    TextureManager.drawSprite(516, drawX, drawY);
                } else {
                    TextureManager.drawSprite(517, drawX, drawY);
                }
            }
            // The number is centred and raised by 240/256 of the half height.
            Renderer.drawText(drawX - (FontData.measureWidth(text, 0) >> 1), drawY
                            - ((halfHeight * 240) >> 8), text, 0);
            // Pips are spaced 272/256 of the pip sprite width apart, start one spacing left of
            // centre, and sit 176/256 of a pip height below centre.
            int w = (TextureManager.getSpriteWidth(518) * 272) >> 8;
            int h = TextureManager.getSpriteHeight(518);
            drawX -= w;
            drawY += (h * 176) >> 8;
            // filledCount pips out of three are drawn as filled; for example, 2 gives filled,
            // filled, empty, and any count of 3 or more fills all three.
            if (filled) {
                for (int idx = 0; idx < 3; idx++) {
                    if (filledCount > idx) {
                        TextureManager.drawSprite(519, drawX, drawY);
                    } else {
                        TextureManager.drawSprite(518, drawX, drawY);
                    }
                    drawX += w;
                }
            } else {
                for (int idx = 0; idx < 3; idx++) {
                    TextureManager.drawSprite(520, drawX, drawY);
                    drawX += w;
                }
            }
            if (sparkles && (flags & FLAG_HOVERED) == 0 && drawOutline) {
                TextureManager.drawSprite(461, posX + x, posY + y);
            }
            break;
        }
        case TYPE_BLINKING:
        case TYPE_TOGGLE_4: {
            int spriteIndex = -1;
            switch (animState) {
            case 0:
                if (framesA != null) {
                    int framesLength = framesA.length;
                    // A trailing -1 marks a looping sequence and is not counted as a frame. For
                    // example, length 5 ending in -1 with progress 0x8000 gives 4 * 32768 >> 16 =
                    // 2, so framesA[2].
                    int adjustedFrames = ((framesA[framesLength - 1] == -1) ? (framesLength - 1)
                            : framesLength);
                    int offset = (adjustedFrames * (animProgress & (FIXED_ONE - 1))) >> 16;
                    spriteIndex = framesA[offset];
                }
                break;
            case 1:
                if (framesB != null) {
                    int framesLength = framesB.length;
                    int adjustedFrames = ((framesB[framesLength - 1] == -1) ? (framesLength - 1)
                            : framesLength);
                    int offset = (adjustedFrames * (animProgress & (FIXED_ONE - 1))) >> 16;
                    spriteIndex = framesB[offset];
                }
                break;
            case 2:
                if (framesC != null) {
                    int framesLength = framesC.length;
                    // The transition uses every entry; a negative result from any sequence draws
                    // nothing.
                    int offset = ((animProgress & (FIXED_ONE - 1)) * framesLength) >> 16;
                    spriteIndex = framesC[offset];
                }
                break;
            default:
                break;
            }
            if (spriteIndex >= 0) {
                TextureManager.drawSprite(spriteIndex, posX + x, posY + y);
            }
            sparkleEligible = true;
            break;
        }
        case TYPE_ICON: {
            int offsetX = posX + x;
            int offsetY = posY + y;
            // The hover scale applies to the overlay too, so both grow together.
            int alpha = FIXED_ONE;
            if ((flags & FLAG_HOVERED) != 0) {
                alpha = this.alpha;
            }
            TextureManager.drawSpriteScaled(this.spriteId, offsetX, offsetY, alpha);
            if (overlaySprite >= 0 && (flags & FLAG_HOVERED) != 0) {
                TextureManager.drawSpriteScaled(overlaySprite, offsetX, offsetY,
                        alpha);
            }
            sparkleEligible = true;
            break;
        }
        case TYPE_EFFECT: {
            if (TileMap.isRevealed(effectId)) {
                TextureManager.drawSprite(effectSpriteId, posX + x, posY + y);
            } else {
                TextureManager.drawSprite(spriteId, posX + x, posY + y);
            }
            if (overlaySprite >= 0 && overlayAlpha > 0) {
                if (drawOutline) {
                    // Shimmer: a random byte maps to 224..255, is scaled by overlayAlpha, then
                    // mapped to 0..255. For example, byte 128 with a full overlay gives 240, then
                    // 61440, then 239.
                    int alpha = SeedRandom.nextByte();
                    alpha = (((alpha * 32) >> 8) + 224);
                    alpha = (((alpha * overlayAlpha) >> 8));
                    TextureManager.drawSprite(overlaySprite, posX + x, posY + y, 0, (alpha * 255) >> 16);
                } else {
                    // With outlines off the overlay is dropped at once rather than faded.
                    overlayAlpha = 0;
                }
            }
            sparkleEligible = true;
            break;
        }
        case TYPE_TICKER_LIGHTS: {
            ticker.draw(posX + x, posY + y);
            break;
        }
        case TYPE_CLICK_TEXT: {
            if (text != null) {
                int drawX = posX + x;
                int drawY = posY + y;
                // Text is drawn from the top-left of the bounds set by setCaptionAndSize.
                Renderer.drawText(drawX - halfWidth, drawY - halfHeight, text, fontIndex);
            }
            break;
        }
        case TYPE_CLICK_ACTION: {
            if (text != null) {
                if (fade > 0) {
                    // Uses the same slide-in as buttons, but drawX is the left edge and the label
                    // starts 1.25 sprite widths to the right.
                    int drawX = posX + x - halfWidth;
                    int drawY = posY + y;
                    int baseY = -halfHeight;
                    if (drawY > 270)
                        baseY = 540 + halfHeight;
                    baseY += ((drawY - baseY) * SinTable.sin(90 - ((fade * 90) >> 16))) >> 16;
                    TextureManager.drawSprite(549, drawX, baseY);
                    Renderer.drawText(drawX + (((TextureManager.getSpriteWidth(549) * 320) >> 8)), baseY - (FontData.rowHeights[1] >> 1), text, 1);
                }
            }
            break;
        }
        case TYPE_ACHIEVEMENT: {
            int drawX = x + posX;
            int drawY = posY + y;
            // Moves the track down by half the height difference so it is centred in the taller
            // row height used for the bounds.
            drawY += (TextureManager.getSpriteHeight(521) - TextureManager.getSpriteHeight(503)) >> 1;
            String label = StringTable.getString(spriteId);
            int labelW = FontData.measureWidth(label, 1);
            int labelH = FontData.rowHeights[1];
            int pkgSprite = Achievements.getAchievementGroup(iconIndex);
            // A locked achievement passes 0 in place of its name sprite.
            int achSprite = Achievements.isUnlocked(iconIndex) ? Achievements.getAchievementName(iconIndex) : 0;
            int edge = TextureManager.getSpriteWidth(501) + TextureManager.getSpriteWidth(502);
            int trackInner = (halfWidth << 1) - edge;
            boolean active = (flags & FLAG_HOVERED) != 0;
            boolean sparkle = sparkles && (flags & FLAG_HOVERED) == 0 && drawOutline;
            SliderLayout.drawSliderBox(pkgSprite, achSprite, drawX, drawY - halfHeight, trackInner, active, sparkle);
            Renderer.drawText(drawX - (labelW >> 1), drawY - halfHeight + (labelH >> 1), label, 1);
            break;
        }
        case TYPE_PANEL: {
            TextureManager.drawSprite(544, posX + x, posY + y);
            break;
        }
        case TYPE_BOX_DISPLAY: {
            int drawX = posX + x;
            int drawY = posY + y;
            if (this.animation != null) {
                int reservedX = 0;
                // The low nibble of anchor shifts horizontally (1 left, 3 right) and the high
                // nibble vertically (0x10 up, 0x30 down). For example, anchor 0x31 moves the panel
                // halfWidth left and halfHeight down; other values leave it centred.
                if ((anchor & 15) == 1) {
                    reservedX = 0 - halfWidth;
                } else if ((anchor & 15) == 3) {
                    reservedX = 0 + halfWidth;
                }
                drawX += reservedX;
                int reservedY = 0;
                if ((anchor & 240) == 16) {
                    reservedY = 0 - halfHeight;
                } else if ((anchor & 240) == 48) {
                    reservedY = 0 + halfHeight;
                }
                drawY += reservedY;
                this.animation.setPosition(drawX, drawY);
                this.animation.paint();
            }
            break;
        }
        case TYPE_SCORE_ROW: {
            // Nothing is drawn until title, text and valueText have all been set.
            if (text != null && title != null && valueText != null) {
                int drawX = posX + x - halfWidth;
                int drawY = posY + y - halfHeight;
                Renderer.drawText(drawX, drawY, title, 1);
                int textX = drawX + 128;
                Renderer.drawText(textX, drawY, text, 1);
                // value is right-aligned in a 116-pixel column
                Renderer.drawText(textX + 412 + (116 - FontData.measureWidth(valueText, 1)), drawY, valueText, 1);
            }
            break;
        }
        case TYPE_SPINNER: {
            // Rotation is (100 × clock) in its low 16 bits scaled to 0..359 degrees, so the sprite
            // makes one turn every 65536 / 100 ≈ 655 clock units. Opacity follows the fade.
            TextureManager.drawSprite(this.spriteId, posX + x, posY + y,
                    (int) (360L * (100L * GameClock.getTime() & 0xffffL) >> 16), fade * 255 >> 16);
            break;
        }
        case TYPE_PARTICLE_BUBBLE: {
            int scale = FIXED_ONE;
            if ((flags & FLAG_HOVERED) != 0) {
                scale = this.alpha;
            }
            int drawSpriteId = this.spriteId;
            // Until setAltSprites is called, both alt sprite fields are 0.
            if (altChoice == 1) {
                drawSpriteId = altSpriteA;
            } else if (altChoice == 2) {
                drawSpriteId = altSpriteB;
            }
            TextureManager.drawSpriteScaled(drawSpriteId, posX + x, posY + y, scale);
            if (overlaySprite >= 0 && (flags & FLAG_HOVERED) != 0) {
                TextureManager.drawSpriteScaled(overlaySprite, posX + x, posY + y, scale);
            }
            sparkleEligible = true;
            break;
        }
        default:
            sparkleEligible = false;
        }
        // Sparkles need the per-widget flag, a type that allows them, and the shared outline
        // switch.
        if (sparkles && sparkleEligible && drawOutline) {
            int drawX = posX + x;
            int drawY = posY + y;
            if (particleSprite != -1) {
                TextureManager.drawSprite(particleSprite, drawX, drawY);
            } else {
                // With no particle sprite, 64 dots run around the rectangle outline.
                int left = drawX - halfWidth;
                int top = drawY - halfHeight;
                int width = halfWidth << 1;
                int height = halfHeight << 1;

                long baseTime = GameClock.getRealTime();
                int particleCount = 64;
                for (int p = 0; p < particleCount; p++) {
                    // position along the outline, each particle at its own speed
                    int angiamount = (int) ((FIXED_ONE + p * 8192) * baseTime >> 16) & (FIXED_ONE - 1);
                    // Odd particles run the outline in the opposite direction.
                    if ((p & 1) != 0) {
                        angiamount = (FIXED_ONE - 1) - angiamount;
                    }
                    int localX, localY;
                    int edge = (angiamount >> 14) & 3; // angiamount / (FIXED_ONE / 4)
                    switch (edge) {
                    case 0:
                        // Each edge covers 16384 of phase. For example, phase 24576 falls on edge
                        // 1 (the right side), 8192 into it, so localY = top + height / 2.
                        localX = left + (((angiamount & ((FIXED_ONE / 4) - 1)) * width) >> 14);
                        localY = top;
                        break;
                    case 1:
                        localX = left + width;
                        localY = top + (((angiamount & ((FIXED_ONE / 4) - 1)) * height) >> 14);
                        break;
                    case 2:
                        localX = left + width - (((angiamount & ((FIXED_ONE / 4) - 1)) * width) >> 14);
                        localY = top + height;
                        break;
                    case 3:
                        localX = left;
                        localY = top + height - (((angiamount & ((FIXED_ONE / 4) - 1)) * height) >> 14);
                        break;
                    default:
                        localX = left;
                        localY = top;
                        break;
                    }
                    // Brightness pulses with |cos| of a phase-shifted angle, giving an alpha from
                    // 0 to 255.
                    int frameTime = (angiamount * 4 + (int) baseTime) & (FIXED_ONE - 1);
                    int frameAngle = ((frameTime * 360) >> 16);
                    int factor = Math.abs(SinTable.cos(frameAngle)) * 255 >> 16;
                    TextureManager.drawSprite(462, localX, localY, 0, factor);
                }
            }
        }
    }
    /**
     * Forces a trigger on an active widget; keeping only the low byte also clears the hovered,
     * locked and action bits.
     */
    public final void trigger() {
        if ((flags & FLAG_STATE_MASK) == 1) {
            flags = ((flags & 255) | FLAG_TRIGGERED);
        }
    }
    public final void setIconIndex(int index) {
        iconIndex = index;
    }
    public final int getType() {
        return type;
    }

    /**
     * Advances fade toward full (if active) or zero (if inactive), then handles per-type animation.
     */
    public final void tick(int time) {
        // Fade moves 180 per time unit, so going from 0 to full 65536 takes about 365 units, and
        // inactive widgets fade back to 0 the same way.
        if (isActive()) {
            if (fade < 65536) {
                fade += time * 180;
                if (fade > 65536) {
                    fade = 65536;
                }
            }
        } else {
            if (fade > 0) {
                fade -= time * 180;
                if (fade < 0) {
                    fade = 0;
                }
            }
        }
        switch (type) {
        case TYPE_SCROLLER:
            if (this.sprite == null || this.scroller == null) {
                break;
            }
            // Key 3 moves the target forward and key 2 back, by half a unit per time unit, and
            // each press shows the scroll bar.
            if (KeyState.isKeyDown(3)) {
                this.scroller.setTarget(this.scroller.getTarget() + (FIXED_ONE / 2) * time);
                this.scrollHelper.resetFade();
            }
            if (KeyState.isKeyDown(2)) {
                this.scroller.setTarget(this.scroller.getTarget() - (FIXED_ONE / 2) * time);
                this.scrollHelper.resetFade();
            }
            // The smoothed position drives both the text offset and the bar thumb.
            this.scroller.update(time);
            int position = this.scroller.getPosition();
            this.sprite.setScrollOffset(position);
            this.scrollHelper.updateThumb(position);
            this.scrollHelper.tick(time);
            break;
        case TYPE_BLINKING:
        case TYPE_TOGGLE_4: {
            switch (animState) {
            case 0:
                // Progress advances only while below 65535; a looping sequence then wraps through
                // the mask, and a one-shot sequence clamps.
                if (animProgress < (FIXED_ONE - 1)) {
                    animProgress += stepX * time;
                }
                if (framesA != null) {
                    int framesLength = framesA.length;
                    // Once locked, A plays to its end (unless it has a single frame), then hands
                    // over to the forward C transition or straight to B.
                    if (isLocked()) {
                        if (!((framesLength > 1) && (animProgress < (FIXED_ONE - 1)))) {
                            if (framesC != null) {
                                animState = 2;
                            } else {
                                animState = 1;
                            }
                            animProgress = 0;
                        }
                    } else if (framesA[framesLength - 1] == -1) {
                        animProgress &= (FIXED_ONE - 1);
                    } else if (animProgress >= (FIXED_ONE - 1)) {
                        animProgress = (FIXED_ONE - 1);
                    }
                }
                break;
            case 1:
                // B mirrors A: it is left on unlock.
                if (animProgress < (FIXED_ONE - 1)) {
                    animProgress += stepX * time;
                }
                if (framesB != null) {
                    int framesLength = framesB.length;
                    if (!isLocked()) {
                        if (!((framesLength > 1) && (animProgress < (FIXED_ONE - 1)))) {
                            if (framesC != null) {
                                animState = 2;
                                // Starting C at its last frame lets state 2, while unlocked, play
                                // it backward down to A.
                                animProgress = (FIXED_ONE - 1);
                            } else {
                                animState = 0;
                                animProgress = 0;
                            }
                        }
                    } else if (framesB[framesLength - 1] == -1) {
                        animProgress &= (FIXED_ONE - 1);
                    } else if (animProgress >= (FIXED_ONE - 1)) {
                        animProgress = (FIXED_ONE - 1);
                    }
                }
                break;
            case 2:
                // Locked plays C forward into B, unlocked plays it backward into A, so a click
                // during the transition reverses it.
                if (isLocked()) {
                    animProgress += stepY * time;
                    if (animProgress >= FIXED_ONE) {
                        animProgress = 0;
                        animState = 1;
                    }
                } else {
                    animProgress -= stepY * time;
                    if (animProgress < 0) {
                        animProgress = 0;
                        animState = 0;
                    }
                }
                break;
            default:
                break;
            }
            break;
        }
        case TYPE_EFFECT:
            // The overlay fades out when the effect is unrevealed, when more than one cell in its
            // layer is marked, or when outlines are off; otherwise it fades in.
            if (!TileMap.isRevealed(this.effectId) ||
                    (TileMap.countMarkedInLayer(effectId) > 1) ||
                    !drawOutline) {
                if (overlayAlpha > 0) {
                    overlayAlpha -= time * 100;
                    if (overlayAlpha < 0) {
                        overlayAlpha = 0;
                    }
                }
                break;
            }
            if (overlayAlpha < FIXED_ONE) {
                overlayAlpha += time * 100;
                if (overlayAlpha > FIXED_ONE) {
                    overlayAlpha = FIXED_ONE;
                }
            }
            break;

        case TYPE_TICKER_LIGHTS:
            ticker.update(time);
            break;

        case TYPE_BOX_DISPLAY:
            // While the widget is active the panel is put in mode 2 on every tick; it scrolls in
            // either case.
            if (isActive()) {
                animation.setMode(2);
            }
            animation.scrollBy(time);
            break;

        case TYPE_PARTICLE_BUBBLE:
            altTimer -= time;
            if (altTimer <= 0) {
                // If nextShort yields 0..65535, the new timer falls in 50..249 and altChoice in
                // 0..2.
                altTimer = ((SeedRandom.nextShort() * 200) >> 16) + 50;
                altChoice = ((SeedRandom.nextShort() * 3) >> 16);
            }
            break;

        default:
            break;
        }
    }
    public final int getPosX() {
        return posX;
    }
    public final int getPosY() {
        return posY;
    }
    /**
     * Width and height are the doubled half sizes.
     */
    public final int getWidth() {
        return halfWidth << 1;
    }
    public final int getHeight() {
        return halfHeight << 1;
    }
    public final boolean isLocked() {
        return ((flags & FLAG_LOCKED) != 0);
    }
    public final CountdownLights getTicker() {
        return ticker;
    }
    /**
     * If text is null, only the font changes; the bounds stay as they were.
     */
    public final void resetFont() {
        fontIndex = 0;
        setCaptionAndSize(this.text);
    }
    /**
     * Gives TYPE_PARTICLE_BUBBLE the two sprites it swaps to when altChoice is 1 or 2.
     */
    public final void setAltSprites() {
        this.altSpriteA = 564;
        this.altSpriteB = 565;
    }
    public final ScrollPanel getAnimation() {
        return animation;
    }
    /**
     * Produces the "revealed/total" label that the TYPE_CLICK_ACTION width was sized for.
     */
    public final void setProgressText() {
        text = TileMap.getRevealedCount() + "/" + TileMap.getTotalCount();
    }

    /**
     * 16.16 fixed-point one, used by the fade, progress, scale and overlay values.
     */
    private static final int FIXED_ONE = 65536;
    /**
     * Flag bits sit above the activity byte, so setMode and trigger can replace the low byte
     * without touching them (trigger still clears them).
     */
    private static final int FLAG_HOVERED = 0x100;
    private static final int FLAG_TRIGGERED = 0x200;
    private static final int FLAG_LOCKED = 0x400;
    private static final int FLAG_ACTION = 0x800;
    /**
     * An activity byte of exactly 1 means active; every input method checks it first.
     */
    private static final int FLAG_STATE_MASK = 255;
    /**
     * Type codes select the branch taken in every switch in this class.
     */
    public static final int TYPE_BUTTON = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_RADIO = 2;
    public static final int TYPE_SCROLLER = 3;
    public static final int TYPE_TOGGLE = 4;
    public static final int TYPE_BLINKING = 5;
    public static final int TYPE_ICON = 6;
    public static final int TYPE_EFFECT = 7;
    public static final int TYPE_TICKER_LIGHTS = 8;
    public static final int TYPE_CLICK_TEXT = 9;
    public static final int TYPE_CLICK_ACTION = 10;
    public static final int TYPE_ACHIEVEMENT = 11;
    public static final int TYPE_TOGGLE_4 = 12;
    public static final int TYPE_PANEL = 13;
    public static final int TYPE_BOX_DISPLAY = 14;
    public static final int TYPE_SCORE_ROW = 15;
    public static final int TYPE_SPINNER = 16;
    public static final int TYPE_PARTICLE_BUBBLE = 17;

    /**
     * Grows the widget's bounds to fit the largest sprite in the given frame array.
     *
     * @param frames sprite ID array; negative entries are skipped
     */
    private void growBounds(int[] frames) {
        // Starts from the current full size, so bounds never shrink; an odd dimension loses a
        // pixel through the halving.
        int w = halfWidth << 1;
        int h = halfHeight << 1;
        for (int i = 0; i < frames.length; i++) {
            int frameId = frames[i];
            // Negative entries, including the -1 loop marker, have no sprite and are skipped.
            if (frameId >= 0) {
                int frameWidth = TextureManager.getSpriteWidth(frameId);
                int frameHeight = TextureManager.getSpriteHeight(frameId);
                if (frameWidth > w) {
                    w = frameWidth;
                }
                if (frameHeight > h) {
                    h = frameHeight;
                }
            }
        }
        // Storing half sizes keeps this consistent with the hit tests and draw offsets.
        halfWidth = w >> 1;
        halfHeight = h >> 1;
    }
}
