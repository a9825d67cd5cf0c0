package app.ui.menu;

import app.ui2.Actor;
import app.ui2.LayoutContainer;
import app.util.tables.AngleTable;
import gl.texture.EmBuilder;

/** Animated dialog popup — wraps one precomposed
 *  {@link LayoutContainer} and runs an open → linger → slide-out
 *  lifecycle. Callers construct via the {@code createXxx} static
 *  factories, call {@link #open()}, and drive {@link #update(int)} and
 *  {@link #handleTap} from the host screen.
 *
 *  <p>Show/dismiss animation uses an {@code AngleTable.getCosine} curve
 *  to slide the window in from the right of the 1280-wide screen on
 *  open, and out to the left on close. */
public final class PopupWindow {

    // ── State-machine codes ───────────────────────────────────────────────────

    /** State: closed — update() does no work. */
    private static final int STATE_CLOSED  = 0;
    /** State: open — animating in (animProgress 0→65536). */
    private static final int STATE_OPENING = 1;
    /** State: open — lingering, polling for input. */
    private static final int STATE_OPEN    = 2;
    /** State: closing — animating out (animProgress 65536→0). */
    private static final int STATE_CLOSING = 3;

    /** Pixel reference width for animation math. */
    private static final int SLIDE_WIDTH = 1280;

    // ── Instance state ────────────────────────────────────────────────────────

    /** The window's id code. */
    private int windowId;
    /** Backing layout container. */
    private LayoutContainer window;
    
    /** Animation progress 0 → 65536 (closed to open). */
    private int animProgress;
    /** Current state — one of STATE_CLOSED / STATE_OPENING / STATE_OPEN /
     *  STATE_CLOSING. */
    private int state;
    /** True once a selection is made; closes the popup. */
    private boolean selectionMade;
    /** Selected menu item index. */
    private int selectedItem;
    /** "User touched me" edge — set by taps, cleared by releases and keys. */
    private boolean inputTouched;
    /** Most-recently-clicked Actor — set by update() while open.
     *  Cleared by the consumer. */
    private Actor lastClicked;

    // ── Static factories ──────────────────────────────────────────────────────

    /** Build a popup from an already-constructed window {@link
     *  LayoutContainer}.
     *  @param windowId integer window id
     *  @param window   pre-populated layout container */
    public PopupWindow(int windowId, LayoutContainer window) {
        this.windowId     = windowId;
        this.window       = window;
        state             = STATE_CLOSED;
        lastClicked       = null;
        // Done once at construction, so children added to the container later are not linked.
        window.linkFocusNeighbors();
    }
    
    /** @return true unless closed */
    public final boolean isOpen() { return state != STATE_CLOSED; }
    /** @return current state code */
    public final int getState() { return state; }
    /** @return ID of the window */
    public final int getWindowId() { return windowId; }
    /** @return ID of selected item */
    public final int getSelection() { return selectedItem; }
    /** @return get most-recently-clicked Actor (or null) */
    public final Actor getLastClicked() { return lastClicked; }
    /** Clear the most-recently-clicked Actor. */
    public final void clearLastClicked() { lastClicked = null; }
    /** @return current animation progress 0 → 65536 (closed to open) */
    public final int getAnimProgress() {
        return animProgress;
    }

    /** Open the popup: positions the window offscreen (1280 px right) and enters STATE_OPENING so update() can slide it in. */
    public final void open() {
        if (state == STATE_CLOSED) {
            state         = STATE_OPENING;
            animProgress  = 0;
            selectionMade = false;
            inputTouched  = false;
            // Position window offscreen on right; animation moves it into view.
            if (window != null) {
                // Starts one full width to the right, matching slide = 1280 when progress is 0.
                window.setPosition(SLIDE_WIDTH, window.getY());
                window.setState(1);
            }
        }
    }
    
    /** Set the selection; the popup closes on the next open-state update. */
    public final void setSelection(int value) {
        selectionMade = true;
        selectedItem = value;
    }

    /** Forward a tap through to
     *  {@link LayoutContainer#pressAt}. Returns true if it consumed the point. */
    public final boolean handleTap(int tx, int ty) {
        if (!isOpen() || window == null) return false;
        inputTouched = true;
        return window.pressAt(tx, ty);
    }
    
    /** Pan-drag bridge — see
     *  {@link LayoutContainer#handleDrag}. */
    public final boolean isPressedAt(int tx, int ty) {
        if (!isOpen() || window == null) return false;
        return window.handleDrag(tx, ty);
    }
    
    public final boolean handleScroll(int dy) {
        if (!isOpen() || window == null) return false;
        inputTouched = true;
        // The scroll delta is passed to the container's key handler.
        return window.handleKey(dy);
    }
    
    /** Release one pressed button, if any. */
    public final boolean handleRelease(int tx, int ty) {
        if (!isOpen() || window == null) return false;
        boolean consumed = false;
        if (inputTouched)
            inputTouched = false;
        consumed = window.releaseAt(tx, ty);
        return consumed;
    }
    
    /** Key path — forwards the key code to
     *  {@link LayoutContainer#isActionPressed}. */
    public final boolean handleKey(int keyCode) {
        if (!isOpen() || window == null) return false;
        if (inputTouched)
            inputTouched = false;
        return window.isActionPressed(keyCode);
    }
    
    public final void refreshContent() {
        if (window != null) {
            window.draw();
        }
    }

    /** Per-frame slide-animation tick. CLOSED → no-op. OPENING → advance animProgress; on 65536 settle into OPEN. OPEN → take the clicked Actor's code as selection and start closing. CLOSING → reduce animProgress; on 0 settle into CLOSED. */
    public final void update(int unit) {
        if (state == STATE_CLOSED) return;

        // Read before the null checks below, so a null window throws here.
        int dividerY = window.getY();

        switch (state) {
            case STATE_OPENING: {
                if (animProgress < 0x10000) {
                    // At 0x96 per unit, opening takes ceil(65536/150) = 437 units.
                    animProgress += unit * 0x96;
                    if (animProgress >= 0x10000) {
                        animProgress = 0x10000;
                        if (window != null)
                            window.setState(2);
                        state = STATE_OPEN;
                    }

                    // Horizontally centred resting position.
                    int endX = (SLIDE_WIDTH - window.getWidth()) >> 1;

                    // slide the window horizontally from endX + SLIDE_WIDTH
                    // to endX. (65536 - cos) of a quarter-period angle
                    // gives the offset fraction.
                    int slide = AngleTable.getCosine((animProgress * 90) >> 16);
                    slide = (0x10000 - slide);
                    // With flag 8 set the slide offset is always 0, so the window appears in place
                    // with no movement.
                    if ((window.getFlags() & 8) == 0) {
                        slide = ((SLIDE_WIDTH * slide) >> 16);
                        window.setPosition(endX + slide, dividerY);
                    }
                    else {
                        slide = ((0 * slide) >> 16);
                        window.setPosition(endX + slide, dividerY);
                    }
                }
                break;
            }
            case STATE_OPEN: {
                if (window != null) {
                    Actor clicked = window.findFocusable();
                    if (clicked != null) {
                        lastClicked = clicked;
                        // Negative codes are ignored; codes 4 to 7 record lastClicked but never
                        // select or close.
                        if(clicked.getCode() >= 0) {
                            boolean trigger = true;
                            switch(clicked.getCode()) {
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    trigger = false;
                                    break;
                            }
                            if (trigger) {
                                selectedItem = clicked.getCode();
                                selectionMade = true;
                            }
                        }
                    }
                    // Also honours setSelection calls made from outside.
                    if (selectionMade)
                        state = STATE_CLOSING;
                }
                break;
            }
            case STATE_CLOSING: {
                if (animProgress > 0) {
                    animProgress -= unit * 0x96;
                    if (animProgress <= 0) {
                        animProgress = 0;
                        if (window != null)
                            window.setState(0);

                        state = STATE_CLOSED;
                    }

                    int endX = (SLIDE_WIDTH - window.getWidth()) >> 1;

                    // mirror the open slide, but towards the left edge.
                    int slide = AngleTable.getCosine((animProgress * 90) >> 16);
                    slide = (0x10000 - slide);
                    if ((window.getFlags() & 8) == 0) {
                        // The offset is negative here, so the window leaves to the left while
                        // progress falls back to 0.
                        slide = ((-SLIDE_WIDTH * slide) >> 16);
                        window.setPosition(endX + slide, dividerY);
                    }
                    else {
                        slide = ((0 * slide) >> 16);
                        window.setPosition(endX + slide, dividerY);
                    }
                }
                break;
            }
        }

        // Runs every tick whatever the state, so child animations keep advancing.
        if (window != null)
            window.advance(unit);
    }

    /* ══════════════════════════════════════════════════════════════════
       Factories — build + populate a {@link LayoutContainer}, then wrap
       it via {@link #PopupWindow(int, LayoutContainer)}.
       ══════════════════════════════════════════════════════════════════ */

    /** Build a message popup with a text body and two buttons. */
    public static PopupWindow createMessage(int windowId, String text) {
        LayoutContainer win = new LayoutContainer(3, 160, 94, 960, 564, 960, 564, 80);
        win.setNeedsLayout();

        int btnH = gl.texture.TextureCache.getFrameHeight(503);

        Actor primary = new Actor(-1, 3, -1, 1);
        // The text area leaves room for a button plus 20 px of margin at the bottom.
        primary.setText(text, 1, 840, 564 - (btnH + 20), 10, 2);
        win.addChild(primary, 480, 0, 16);
        
        win.addChild(new Actor(1, 1, 3, 1), 950, 554, 51);
        win.addChild(new Actor(2, 1, 4, 1), 10, 554, 49);
        return new PopupWindow(windowId, win);
    }

    /** Build a message popup with an optional title and no buttons. */
    public static PopupWindow createTitledMessage(int windowId, String title, String text) {
        LayoutContainer win = new LayoutContainer(2, 320, 188, 640, 376, 640, 376, 80);
        win.setNeedsLayout();

        int textH;
        int textY;
        if (title != null) {
            // The title's ascent plus 40 px of margins is taken out of the 376 height.
            textH = 376 - (EmBuilder.ASCENT[1] + 40);
            textY = EmBuilder.ASCENT[1] + 20;
        } else {
            textH = 356;
            textY = 10;
        }

        if (title != null) {
            Actor titleLabel = new Actor(-1, 9, -1, 1);
            titleLabel.setTitle(title);
            win.addChild(titleLabel, 320, 10, 16);
        }

        Actor primary = new Actor(-1, 3, -1, 1);
        primary.setText(text, 1, 640, textH, 10, 2);
        win.addChild(primary, 320, textY, 16);
        return new PopupWindow(windowId, win);
    }
    
    /** Build a dialog popup with an optional title, a text body and one
     *  button at the bottom.
     *  @param windowId integer window id
     *  @param isCenter selects the layout flags and requests a layout
     *  @param title    optional title, or null
     *  @param text     body text */
    public static PopupWindow createDialog(int windowId, boolean isCenter, String title, String text) {
        int layoutFlags = isCenter ? 80 : 16;
        LayoutContainer win = new LayoutContainer(3, 320, 188, 640, 376, 640, 376, layoutFlags);
        if(isCenter)
            win.setNeedsLayout();

        int btnH = gl.texture.TextureCache.getFrameHeight(503);

        int textH = 376 - (btnH + 20);
        int textY;
        if (title != null) {
            // The title ascent is subtracted as well as the button height.
            textH = 376 - (btnH + EmBuilder.ASCENT[1] + 40);
            textY = EmBuilder.ASCENT[1] + 20;
        }
        else {
            textY = 10;
        }

        if (title != null) {
            Actor titleLabel = new Actor(-1, 9, -1, 1);
            titleLabel.setTitle(title);
            win.addChild(titleLabel, 320, 10, 16);
        }

        Actor primary = new Actor(-1, 3, -1, 1);
        primary.setText(text, 1, 640, textH, 10, 2);
        win.addChild(primary, 320, textY, 16);

        win.addChild(new Actor(1, 1, 1, 1), 320, 366, 48);

        return new PopupWindow(windowId, win);
    }

    /** Build a two-button choice popup with an explicit title id. */
    public static PopupWindow createChoice(int windowId, int titleStringId) {
        LayoutContainer win = new LayoutContainer(3, 320, 188, 640, 376, 640, 376, 16);

        int btnH = gl.texture.TextureCache.getFrameHeight(503);
        Actor title = new Actor(-1, 3, titleStringId, 1);
        title.setOffset(560, 376 - (btnH + 20));
        win.addChild(title, 320, 0, 16);
        win.addChild(new Actor(1, 1, 1, 1), 630, 366, 51);
        win.addChild(new Actor(2, 1, 2, 1), 10, 366, 49);

        return new PopupWindow(windowId, win);
    }
    
}
