/*
 * Builds modal menu windows and runs their slide-in, wait and slide-out cycle. The static
 * factories lay out a ScrollPanel with a text or icon widget, an optional title and zero to two
 * buttons, then wrap it in a Screen. start moves phase 0 to 1. update then slides the window in as
 * progress goes from 0 to 65536. In phase 2 it polls the window for a chosen widget and takes that
 * widget's layer as the result, and in phase 3 it slides the window out and returns to phase 0.
 * The input methods forward presses, releases, keys and drags to the window only while a phase is
 * running.
 */
package app.game.menu;

import d.a.a.a.graphics.FontData;
import d.a.a.a.graphics.TextureManager;
import app.layout.ScrollPanel;
import app.layout.Widget;
import app.util2.SinTable;

public final class Screen {
    private int screenId;
    private boolean hasInteracted;
    private ScrollPanel window;
    private int phase;
    private int progress;
    private boolean hasResult;
    private int result;
    private Widget hoveredButton;
    private boolean resultChanged;

    /**
     * linkNeighbors is called once here, after the factory has added all its children.
     */
    public Screen(int screenId, ScrollPanel window) {
        this.screenId = screenId;
        this.window = window;
        this.phase = 0;
        this.resultChanged = false;
        this.hoveredButton = null;
        window.linkNeighbors();
    }

    public static Screen createMessageScreen(int screenId, String message) {
        final int WIN_CENTER_X = 360;
        final int WINDOW_WIDTH = 720;
        final int WINDOW_HEIGHT = 405;
        final int pivotY = 80;
        // A 720x405 window placed at 120,67, unlike the 480x270 window at 240,135 that the other
        // factories use; the first argument 3 matches the dialog and select screens.
        ScrollPanel panel = new ScrollPanel(3, 120, 67, WINDOW_WIDTH, WINDOW_HEIGHT, WINDOW_WIDTH, WINDOW_HEIGHT, pivotY);
        panel.markDirty();
        final int BUTTON_MARGIN = 8;
        // Leaves room at the bottom for the button sprite (id 503) plus two 8-pixel margins.
        int scrollerHeight = (WINDOW_HEIGHT - (TextureManager.getSpriteHeight(503) + 16));
        Widget scroller = new Widget(-1, 3, -1, 1);
        scroller.setupScroller(message, 1, 630, scrollerHeight, BUTTON_MARGIN, 2);
        final int WIN_CENTER_X_VISUAL = 16;
        panel.addChild(scroller, WIN_CENTER_X, 0, WIN_CENTER_X_VISUAL);
        int middleButtonY = WINDOW_HEIGHT - BUTTON_MARGIN;
        Widget rightButton = new Widget(1, 1, 3, 1);
        // Both buttons sit on the bottom margin line, each 8 pixels from a side edge (712 = 720 -
        // 8); the last addChild argument differs per button, 51 on the right and 49 on the left.
        panel.addChild(rightButton, 712, middleButtonY, 51);
        Widget leftButton = new Widget(2, 1, 4, 1);
        panel.addChild(leftButton, BUTTON_MARGIN, middleButtonY, 49);
        return new Screen(screenId, panel);
    }

    public static Screen createTextScreen(int screenId, String title, String body) {
        final int WIN_CENTER_X = 240;
        final int WIN_CENTER_Y = 135;
        final int WINDOW_WIDTH = WIN_CENTER_X << 1;
        final int WINDOW_HEIGHT = WIN_CENTER_Y << 1;
        final int pivotY = 80;
        ScrollPanel panel = new ScrollPanel(2, WIN_CENTER_X, WIN_CENTER_Y, WINDOW_WIDTH, WINDOW_HEIGHT, WINDOW_WIDTH, WINDOW_HEIGHT, pivotY);
        panel.markDirty();
        int contentTop = 8;
        // With no buttons, the body gets the whole height minus two 8-pixel margins.
        int scrollerHeight = WINDOW_HEIGHT - 16;
        if (title != null) {
            // With a title row height of 20, the body starts at 36 and is 218 tall, so it ends 16
            // above the bottom edge instead of 8.
            contentTop += FontData.rowHeights[1] + 8;
            scrollerHeight -= FontData.rowHeights[1] + 16;

            Widget titleWidget = new Widget(-1, 9, -1, 1);
            titleWidget.setCaptionAndSize(title);
            panel.addChild(titleWidget, WIN_CENTER_X, 8, 16);
        }
        Widget scroller = new Widget(-1, 3, -1, 1);
        scroller.setupScroller(body, 1, WINDOW_WIDTH, scrollerHeight, 8, 2);
        final int WIN_CENTER_X_VISUAL = 16;
        panel.addChild(scroller, WIN_CENTER_X, contentTop, WIN_CENTER_X_VISUAL);

        return new Screen(screenId, panel);
    }

    public static Screen createDialogScreen(int screenId, boolean withRedraw, String title, String body) {
        final int WIN_CENTER_X = 240;
        final int WIN_CENTER_Y = 135;
        final int WINDOW_WIDTH = WIN_CENTER_X << 1;
        final int WINDOW_HEIGHT = WIN_CENTER_Y << 1;
        // withRedraw chooses both the pivot value (80 or 16) and whether the panel is marked
        // dirty.
        final int pivotY = withRedraw ? 80 : 16;
        ScrollPanel panel = new ScrollPanel(3, WIN_CENTER_X, WIN_CENTER_Y, WINDOW_WIDTH, WINDOW_HEIGHT, WINDOW_WIDTH, WINDOW_HEIGHT, pivotY);
        if (withRedraw) {
            panel.markDirty();
        }
        final int BUTTON_MARGIN = 8;
        int scrollerHeight = WINDOW_HEIGHT - (TextureManager.getSpriteHeight(503) + 16);

        if (title != null) {
            // The title takes one row plus 16 from the body height, and the body top moves to that
            // same offset, e.g. 36 for a row height of 20.
            scrollerHeight -= FontData.rowHeights[1] + 16;
        }
        Widget scroller;
        int scrollerY = 8;
        if (title != null) {
            scrollerY = FontData.rowHeights[1] + 16;

            // The title reuses the scroller variable; only scroller2 holds the body.
            scroller = new Widget(-1, 9, -1, 1);
            scroller.setCaptionAndSize(title);
            panel.addChild(scroller, WIN_CENTER_X, 8, 16);
        }

        Widget scroller2 = new Widget(-1, 3, -1, 1);
        scroller2.setupScroller(body, 1, WINDOW_WIDTH, scrollerHeight, BUTTON_MARGIN, 2);
        final int WIN_CENTER_X_VISUAL = 16;
        panel.addChild(scroller2, WIN_CENTER_X, scrollerY, WIN_CENTER_X_VISUAL);
        Widget singleButton = new Widget(1, 1, 1, 1);
        // A single button, centred horizontally on the bottom margin line.
        panel.addChild(singleButton, WIN_CENTER_X, WINDOW_HEIGHT - BUTTON_MARGIN, 48);
        return new Screen(screenId, panel);
    }

    public static Screen createSelectScreen(int screenId, int selected) {
        final int WIN_CENTER_X = 240;
        final int WIN_CENTER_Y = 135;
        final int WINDOW_WIDTH = WIN_CENTER_X << 1;
        final int WINDOW_HEIGHT = WIN_CENTER_Y << 1;
        final int pivotY = 16;
        ScrollPanel panel = new ScrollPanel(3, WIN_CENTER_X, WIN_CENTER_Y, WINDOW_WIDTH, WINDOW_HEIGHT, WINDOW_WIDTH, WINDOW_HEIGHT, pivotY);
        final int BUTTON_MARGIN = 8;
        int scrollerHeight = WINDOW_HEIGHT - (BUTTON_MARGIN * 2 + TextureManager.getSpriteHeight(503));

        Widget scroller;
        // The selected index goes to the icon widget's constructor; initIcon receives 420 and the
        // height left above the buttons.
        scroller = new Widget(-1, 3, selected, 1);
        scroller.initIcon(420, scrollerHeight);
        panel.addChild(scroller, WIN_CENTER_X, 0, pivotY);

        Widget rightButton = new Widget(1, 1, 1, 1);
        // This sum is 472, 8 pixels in from the right edge of the 480-wide window, mirroring the
        // left button at 8.
        panel.addChild(rightButton, WIN_CENTER_X + WIN_CENTER_X - BUTTON_MARGIN, WINDOW_HEIGHT - BUTTON_MARGIN, 51);
        Widget leftButton = new Widget(2, 1, 2, 1);
        panel.addChild(leftButton, BUTTON_MARGIN, WINDOW_HEIGHT - BUTTON_MARGIN, 49);
        return new Screen(screenId, panel);
    }

    /**
     * Ignored unless the screen is idle, so a running cycle is never restarted. The window is
     * parked at x 960, the width used for centring in update. hasResult is cleared so a stale
     * result cannot end the new cycle early.
     */
    public final void start() {
        if (phase == 0) {
            phase = 1;
            progress = 0;
            hasResult = false;
            hasInteracted = false;
            if (window != null) {
                window.setPosition(960, window.getY());
                window.setMode(1);
            }
        }
    }

    /**
     * Lets the caller end the cycle without a widget choice: once phase 2 is reached, the next
     * update moves to phase 3.
     */
    public final void setResult(int r) {
        hasResult = true;
        result = r;
    }

    /**
     * Returns false without touching the window while idle or windowless; hasInteracted is set
     * here and by isKeyPressed, and cleared by isKeyReleased and isTouchPressed.
     */
    public final boolean handleTap(int x, int y) {
        boolean handled = false;
        if (isActive() && window != null) {
            hasInteracted = true;
            handled = window.onPress(x, y);
        }
        return handled;
    }

    public final boolean isActive() {
        return phase != 0;
    }

    public final int getScreenId() {
        return screenId;
    }

    public final boolean isKeyPressed(int key) {
        boolean handled = false;
        if (isActive() && window != null) {
            this.hasInteracted = true;
            handled = window.hasFocusable(key);
        }
        return handled;
    }

    public final int getPhase() {
        return this.phase;
    }

    public final boolean isKeyReleased(int key) {
        boolean handled = false;
        if (isActive() && window != null) {
            if (this.hasInteracted) {
                this.hasInteracted = false;
            }
            handled = window.handleKey(key);
        }
        return handled;
    }

    /**
     * Forwards to window.onRelease, clearing hasInteracted first.
     */
    public final boolean isTouchPressed(int x, int y) {
        boolean handled = false;
        if (isActive() && window != null) {
            if (this.hasInteracted) {
                this.hasInteracted = false;
            }
            handled = window.onRelease(x, y);
        }
        return handled;
    }

    public final int getResult() {
        return this.result;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final boolean isOverButton(int x, int y) {
        // Forwards pointer movement to window.onDrag; false while idle or windowless.
        return isActive() && window != null ? window.onDrag(x, y) : false;
    }

    public final Widget getHoveredButton() {
        return this.hoveredButton;
    }

    public final void clearHoveredButton() {
        this.hoveredButton = null;
    }

    /**
     * Only paints the window; phase, progress and result are unchanged.
     */
    public final void closeWindow() {
        if (this.window != null) {
            this.window.paint();
        }
    }

    public final void update(int elapsed) {
        if (this.phase != 0) {
            // The window is read here before any null check, so update needs a window whenever a
            // phase is running.
            int windowY = this.window.getY();
            switch (this.phase) {
                case 1:
                    if (this.progress < 65536) {
                        // At 150 per elapsed unit, the slide reaches 65536 after about 437 units.
                        this.progress += elapsed * 150;
                        if (this.progress >= 65536) {
                            this.progress = 65536;
                            if (this.window != null) {
                                this.window.setMode(2);
                            }
                            this.phase = 2;
                        }
                        // Shift binds looser than minus, so this is (960 - width) / 2: 240 for the
                        // 480-wide windows, 120 for the 720-wide one.
                        final int centerX = 960 - this.window.getWidth() >> 1;
                        // With window flag 8 set, the window is placed at centerX directly and no
                        // slide offset is applied.
                        if ((this.window.getFlags() & 8) == 0) {
                            // progress*90>>16 maps progress onto 0..90 for the cosine lookup; the
                            // offset from centerX is (65536 - cos) times 960, shifted back down by
                            // 16.
                            this.window.setPosition(centerX + ((65536 - SinTable.cos(this.progress * 90 >> 16)) * 960 >> 16), windowY);
                            break;
                        }
                        this.window.setPosition(centerX, windowY);
                        break;
                    }
                    else {
                        break;
                    }
                case 2:
                    if (this.window != null) {
                        final Widget focusable;
                        // findFocusable is polled on every update; the widget it returns is kept
                        // as hoveredButton even when its layer is not taken as the result.
                        if ((focusable = this.window.findFocusable()) != null) {
                            this.hoveredButton = focusable;
                            if (focusable.getLayer() >= 0) {
                                boolean accepted = true;
                                // Negative layers and layers 4 to 7 never become the result, so
                                // choosing those widgets leaves the screen in phase 2.
                                switch (focusable.getLayer()) {
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7: {
                                        accepted = false;
                                        break;
                                    }
                                }
                                if (accepted) {
                                    this.result = focusable.getLayer();
                                    this.hasResult = true;
                                }
                            }
                        }
                        // hasResult may also come from setResult, so phase 3 can start without a
                        // widget choice.
                        if (this.hasResult) {
                            this.phase = 3;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                case 3:
                    if (this.progress > 0) {
                        // Slide-out mirrors slide-in, with the offset scaled by -960; reaching 0
                        // sets window mode 0 and phase 0, which makes isActive false and lets
                        // start run again.
                        this.progress -= elapsed * 150;
                        if (this.progress <= 0) {
                            this.progress = 0;
                            if (this.window != null) {
                                this.window.setMode(0);
                            }
                            this.phase = 0;
                        }
                        final int centerX = 960 - this.window.getWidth() >> 1;
                        if ((this.window.getFlags() & 8) == 0) {
                            this.window.setPosition(centerX + ((65536 - SinTable.cos(this.progress * 90 >> 16)) * -960 >> 16), windowY);
                            break;
                        }
                        this.window.setPosition(centerX, windowY);
                        break;
                    }
                    else {
                        break;
                    }
            }
            if (this.window != null) {
                // Scrolling advances in every running phase, including during the slides.
                this.window.scrollBy(elapsed);
            }
        }
    }
}
