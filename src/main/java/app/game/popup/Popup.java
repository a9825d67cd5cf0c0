/*
 * Wraps a widget window in a modal popup that slides in, waits for a choice, then slides out.
 * State runs 0 (closed), 1 (sliding in), 2 (open, reading presses) and 3 (sliding out). open()
 * moves from 0 to 1, and update(dt) drives the slide and the transitions. Static factories lay out
 * four window variants, and the input methods forward pointer and key events to the window only
 * while the popup is not closed. A choice comes from a pressed child widget or from selectOption,
 * and callers read it with getSelection after the popup closes.
 */
package app.game.popup;

import app.render.sprite.BitmapFont;
import app.render.sprite.SpriteManager;
import app.tables2.TrigTable;
import app.ui.widget.Widget;
import app.ui.widget.WidgetContainer;

public final class Popup {
    private int id;
    private WidgetContainer window;
    /**
     * 0 closed, 1 sliding in, 2 accepting input, 3 sliding out; isActive is true for every nonzero
     * state.
     */
    private int state;
    private int selected;
    private Widget lastWidget;
    /**
     * Slide fraction from 0 to 65536: it rises in state 1 and falls in state 3.
     */
    private int progress;
    /**
     * Set by a dismissing widget press or selectOption. In state 2 it moves the popup to state 3,
     * and open() clears it.
     */
    private boolean hasSelection;
    private boolean touched;
    private boolean dismissRequested;

    public Popup(final int id, final WidgetContainer window) {
        this.id = id;
        this.window = window;
        state = 0;
        this.dismissRequested = false;
        this.lastWidget = null;
        // Neighbour links are built once here, after the factory has added every child.
        window.linkNeighbors();
    }

    public static Popup createChoice(final int id, final String title, final String body) {
        final WidgetContainer window = new WidgetContainer(2, 120, 80, 240, 160, 240, 160, 80);
        window.requestLayout();
        int contentY;
        int bodyY;
        // A title takes a line of font 1, so the body text area is shorter and starts lower than
        // without one.
        if (title != null) {
            contentY = 160 - (20 + BitmapFont.glyphHeight[1]);
            bodyY = 10 + BitmapFont.glyphHeight[1];
        } else {
            contentY = 150;
            bodyY = 5;
        }
        if (title != null) {
            final Widget titleWidget = new Widget(-1, 9, -1, 1);
            titleWidget.setTextWithFont(title);
            window.addChild(titleWidget, 120, 5, 16);
        }
        final Widget bodyWidget = new Widget(-1, 3, -1, 1);
        // The only children are the title and body, both with id -1, so update never records a
        // selection from them and only selectOption can close this variant.
        bodyWidget.initTextScroller(body, 1, 240, contentY, 5, 2);
        window.addChild(bodyWidget, 120, bodyY, 16);
        return new Popup(id, window);
    }

    public static Popup createMessage(final int id, final String body) {
        final WidgetContainer window = new WidgetContainer(3, 60, 40, 360, 240, 360, 240, 80);
        window.requestLayout();
        final int textHeight = SpriteManager.getSpriteHeight(503);
        final Widget scroller = new Widget(-1, 3, -1, 1);
        // Text height leaves room for a bottom row whose height comes from sprite 503, matching
        // the button widgets placed at y 235.
        scroller.initTextScroller(body, 1, 315, 240 - (10 + textHeight), 5, 2);
        window.addChild(scroller, 180, 0, 16);
        // Button widgets with ids 1 and 2 sit at opposite bottom corners. Pressing either in state
        // 2 stores its id as the selection and closes the popup.
        window.addChild(new Widget(1, 1, 3, 1), 355, 235, 51);
        window.addChild(new Widget(2, 1, 4, 1), 5, 235, 49);
        return new Popup(id, window);
    }

    public static Popup createOptions(final int id, final int widgetId) {
        final WidgetContainer window = new WidgetContainer(3, 120, 80, 240, 160, 240, 160, 16);
        final int sprH = SpriteManager.getSpriteHeight(503);
        final Widget scroller = new Widget(-1, 3, widgetId, 1);
        scroller.setupAt(210, 160 - (10 + sprH));
        window.addChild(scroller, 120, 0, 16);
        window.addChild(new Widget(1, 1, 1, 1), 235, 155, 51);
        window.addChild(new Widget(2, 1, 2, 1), 5, 155, 49);
        return new Popup(id, window);
    }

    public static Popup createTitled(final int id, final boolean scrollable, final String title, final String body) {
        // Only the scrollable variant passes 80 as the last container argument and calls
        // requestLayout.
        int h = 16;
        if (scrollable) {
            h = 80;
        }
        final WidgetContainer window = new WidgetContainer(3, 120, 80, 240, 160, 240, 160, h);
        if (scrollable) {
            window.requestLayout();
        }
        final int textHeight = SpriteManager.getSpriteHeight(503);
        // bodyY fills the scroller slot that contentY fills in createChoice, and titleX is passed
        // as the scroller's vertical placement.
        int bodyY = 160 - (10 + textHeight);
        int titleX = 5;
        if (title != null) {
            bodyY = 160 - (20 + textHeight + BitmapFont.glyphHeight[1]);
            titleX = 10 + BitmapFont.glyphHeight[1];
        }
        if (title != null) {
            final Widget titleWidget = new Widget(-1, 9, -1, 1);
            titleWidget.setTextWithFont(title);
            window.addChild(titleWidget, 120, 5, 16);
        }
        final Widget scroller = new Widget(-1, 3, -1, 1);
        scroller.initTextScroller(body, 1, 240, bodyY, 5, 2);
        window.addChild(scroller, 120, titleX, 16);
        // A single centred button with id 1 closes the titled popup.
        window.addChild(new Widget(1, 1, 1, 1), 120, 155, 48);
        return new Popup(id, window);
    }

    /**
     * Takes effect on the next update in state 2, which then starts the slide-out.
     */
    public void selectOption(final int id) {
        hasSelection = true;
        selected = id;
    }

    public boolean isPointerOver(final int x, final int y) {
        if (isActive() && window != null) {
            // touched marks that this popup received a press; the release and tap handlers clear
            // it again.
            touched = true;
            return window.handlePress(x, y);
        }
        return false;
    }

    public void update(final int dt) {
        if (state != 0) {
            // The current vertical origin is kept, so sliding moves only the horizontal position.
            final int originY = window.getOriginY();
            int targetLeft;
            boolean dismissed = true;
            switch (state) {
                case 1:
                    if (progress < 65536) {
                        // At dt 16 progress grows by 2400 per update, so a full slide takes about
                        // 28 updates.
                        progress += dt * 150;
                        if (progress >= 65536) {
                            progress = 65536;
                            if (window != null) {
                                window.setState(2);
                            }
                            state = 2;
                        }
                        // xOffset is the left edge that centres the window on a width of 480, e.g.
                        // (480 - 240) >> 1 = 120.
                        int xOffset = 480 - window.getWidth();
                        xOffset >>= 1;
                        // With flag 8 set the window skips the slide and sits at the centred
                        // position for the whole transition.
                        if ((window.getFlags() & 8) == 0) {
                            // The angle runs from 0 to 90 degrees as progress goes from 0 to
                            // 65536, and 65536 minus the lookup is scaled by 480 and added to the
                            // centred position.
                            targetLeft = 65536 - TrigTable.getCos(progress * 90 >> 16);
                            targetLeft = xOffset + (targetLeft * 480 >> 16);
                        } else {
                            targetLeft = xOffset;
                        }
                        window.setOrigin(targetLeft, originY);
                    }
                    break;
                case 2:
                    if (window != null) {
                        final Widget child = window.getPressedChild();
                        if (child != null) {
                            lastWidget = child;
                            // Ids 4 to 7 are recorded in lastWidget but do not dismiss; any other
                            // id of 0 or more becomes the selection.
                            if (child.getWidgetId() >= 0) {
                                switch (child.getWidgetId()) {
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        dismissed = false;
                                        break;
                                    default:
                                        dismissed = true;
                                        break;
                                }
                                if (dismissed) {
                                    selected = child.getWidgetId();
                                    hasSelection = true;
                                }
                            }
                        }
                        // hasSelection can also come from selectOption, so state 3 begins even
                        // without a press in this update.
                        if (hasSelection) {
                            state = 3;
                        }
                    }
                    break;
                case 3:
                    if (progress > 0) {
                        progress -= dt * 150;
                        if (progress <= 0) {
                            progress = 0;
                            if (window != null) {
                                window.setState(0);
                            }
                            state = 0;
                        }
                        int xOffset = 480 - window.getWidth();
                        xOffset >>= 1;
                        if ((window.getFlags() & 8) == 0) {
                            targetLeft = 65536 - TrigTable.getCos(progress * 90 >> 16);
                            // Uses the same curve as the slide-in, but scaled by -480, so the
                            // offset is applied on the opposite side.
                            targetLeft = xOffset + (targetLeft * -480 >> 16);
                        } else {
                            targetLeft = xOffset;
                        }
                        window.setOrigin(targetLeft, originY);
                    }
                    break;
            }
            if (window != null) {
                // The window ticks in every nonzero state, including during the slides.
                window.tick(dt);
            }
        }
    }

    public void open() {
        // Calls while the popup is already open are ignored, so the current slide and selection
        // are kept.
        if (state == 0) {
            state = 1;
            progress = 0;
            hasSelection = false;
            touched = false;
            if (window != null) {
                // The window starts at x 480, the right edge of the 480-wide layout, before the
                // slide-in.
                window.setOrigin(480, window.getOriginY());
                window.setState(1);
            }
        }
    }

    public boolean isActive() {
        return state != 0;
    }

    public boolean hasPointerPress(final int x, final int y) {
        if (isActive() && window != null) {
            return window.handleDrag(x, y);
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public boolean isKeyDown(final int action) {
        if (isActive() && window != null) {
            touched = true;
            return window.isActionPressed(action);
        }
        return false;
    }

    public boolean consumeClick(final int x, final int y) {
        if (isActive() && window != null) {
            if (touched) {
                touched = false;
            }
            // Release is forwarded even when no press was recorded first.
            return window.handleRelease(x, y);
        }
        return false;
    }

    public int getState() {
        return state;
    }

    public boolean isKeyTapped(final int action) {
        if (isActive() && window != null) {
            if (touched) {
                touched = false;
            }
            return window.handleKey(action);
        }
        return false;
    }

    public int getSelection() {
        return selected;
    }

    public int getProgress() {
        return progress;
    }

    public Widget getSelectedWidget() {
        return lastWidget;
    }

    public void clearWidget() {
        lastWidget = null;
    }

    /**
     * Only draws the container; it does not change state, so closing still goes through a
     * selection and the slide-out.
     */
    public void closeWindow() {
        if (window != null) {
            window.draw();
        }
    }
}
