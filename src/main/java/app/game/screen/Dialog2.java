/*
 * Builds and runs a modal panel on a LayoutContainer. The static factories add text and other
 * widgets to a container that is 640x360 or 427x240, and the constructor then links focus between
 * those widgets. A four-step state machine runs in state: 0 closed, 1 moving the container while
 * timer counts up, 2 waiting for a pressed widget or a select call, and 3 moving it again while
 * timer counts down. update must run each tick. The input methods are ignored while the dialog is
 * closed. Callers read the outcome through getSelected and getPressed.
 */
package app.game.screen;

import app.graphics2.FontData;
import app.graphics2.TextureStore;
import app.tables.AngleTable;
import app.ui.LayoutContainer;
import app.ui.Widget;

public final class Dialog2 {
    /**
     * Animation progress out of 65536. It counts up from 0 to 65536 in state 1 and back down to 0
     * in state 3.
     */
    private int timer;
    /**
     * Result index, set by select or by a pressed widget. Together with dirty it ends state 2 on
     * the next update.
     */
    private int selected;
    private boolean dirty;
    /**
     * Set by press and pressAt and cleared by releaseAt and hoverAt. No other method of this class
     * reads it.
     */
    private boolean touched;
    private int id;
    private LayoutContainer screen;
    private int state;
    private boolean wasPressed;
    /**
     * Last widget the container reported in state 2. It is kept until clearPressed is called, even
     * when its id is not taken as the selection.
     */
    private Widget pressed;

    public Dialog2(int id, LayoutContainer screen) {
        this.id = id;
        this.screen = screen;
        state = 0;
        wasPressed = false;
        pressed = null;
        // Focus neighbours are linked only here, so the children must already be in place. Each
        // factory adds its full layout before calling this constructor.
        screen.linkFocusNeighbors();
    }

    public static Dialog2 createMessage(int id, String text) {
        // The x of 107 equals (854 - 640) >> 1, the same centred value that update computes for
        // this width. The text area is 560 wide, and its height leaves out sprite 503's height
        // plus 16. Two more widgets sit on the bottom row at 632 and 8.
        LayoutContainer layout = new LayoutContainer(3, 107, 60, 640, 360, 640, 360, 80);
        layout.markLayoutDirty();
        int spriteHeight = TextureStore.getSpriteHeight(503);
        Widget widget = new Widget(-1, 3, -1, 1);
        widget.initTextArea(text, 1, 560, 360 - (spriteHeight + 16), 8, 2);
        layout.addChild(widget, 320, 0, 16);
        layout.addChild(new Widget(1, 1, 3, 1), 632, 352, 51);
        layout.addChild(new Widget(2, 1, 4, 1), 8, 352, 49);
        return new Dialog2(id, layout);
    }

    public static Dialog2 createPrompt(int id, String title, String text) {
        // 213 is (854 - 427) >> 1. With a title, the text height loses the title line height plus
        // 32 and the text moves down by line height plus 16. Without a title, 16 and 8 are used
        // instead.
        LayoutContainer layout = new LayoutContainer(2, 213, 120, 427, 240, 427, 240, 80);
        layout.markLayoutDirty();
        int textY;
        int buttonY;
        if (title != null) {
            textY = 240 - (FontData.lineHeight[1] + 32);
            buttonY = FontData.lineHeight[1] + 16;
        } else {
            textY = 240 - 16;
            buttonY = 8;
        }
        if (title != null) {
            Widget widget = new Widget(-1, 9, -1, 1);
            widget.setFontText(title);
            layout.addChild(widget, 213, 8, 16);
        }
        Widget widget = new Widget(-1, 3, -1, 1);
        widget.initTextArea(text, 1, 427, textY, 8, 2);
        layout.addChild(widget, 213, buttonY, 16);
        return new Dialog2(id, layout);
    }

    public static Dialog2 createChoice(int id, boolean large, String title, String text) {
        // large picks 80 instead of 16 for the container's last argument, and only then is the
        // layout marked dirty. A title takes a further line height plus 16 from the text height on
        // top of sprite 503's height plus 16.
        int height = large ? 80 : 16;
        LayoutContainer layout = new LayoutContainer(3, 213, 120, 427, 240, 427, 240, height);
        if (large) {
            layout.markLayoutDirty();
        }
        int spriteHeight = TextureStore.getSpriteHeight(503);
        int textY = 240 - (spriteHeight + 16);
        int buttonY;
        if (title != null) {
            textY = 240 - (spriteHeight + FontData.lineHeight[1] + 32);
            buttonY = FontData.lineHeight[1] + 16;
        } else {
            buttonY = 8;
        }
        if (title != null) {
            Widget widget = new Widget(-1, 9, -1, 1);
            widget.setFontText(title);
            layout.addChild(widget, 213, 8, 16);
        }
        Widget widget = new Widget(-1, 3, -1, 1);
        widget.initTextArea(text, 1, 427, textY, 8, 2);
        layout.addChild(widget, 213, buttonY, 16);
        layout.addChild(new Widget(1, 1, 1, 1), 213, 240 - 8, 48);
        return new Dialog2(id, layout);
    }

    public static Dialog2 createPick(int id, int pick) {
        LayoutContainer layout = new LayoutContainer(3, 213, 120, 427, 240, 427, 240, 16);
        int spriteHeight = TextureStore.getSpriteHeight(503);
        // Unlike the other factories, this one passes pick to the widget and places it with
        // showAt, below which sprite 503's height plus 16 is reserved.
        Widget widget = new Widget(-1, 3, pick, 1);
        widget.showAt(373, 240 - (spriteHeight + 16));
        layout.addChild(widget, 213, 0, 16);
        layout.addChild(new Widget(1, 1, 1, 1), 419, 240 - 8, 51);
        layout.addChild(new Widget(2, 1, 2, 1), 8, 240 - 8, 49);
        return new Dialog2(id, layout);
    }

    public final void open() {
        // Acts only when closed, so repeated calls don't restart the animation. Clearing dirty
        // stops an earlier select from ending the new session at once, although selected keeps its
        // old value.
        if (state == 0) {
            state = 1;
            timer = 0;
            dirty = false;
            touched = false;
            if (screen != null) {
                screen.setPosition(854, screen.getY());
                screen.setState(1);
            }
        }
    }

    /**
     * Chooses a result from outside the container. In state 2 the next update moves to state 3. In
     * other states the flag waits, unless open clears it first.
     */
    public final void select(int index) {
        dirty = true;
        this.selected = index;
    }

    public final boolean press(int x, int y) {
        // Forwarded only while open. Returns false when closed.
        if (isOpen() && screen != null) {
            touched = true;
            return screen.onPress(x, y);
        }
        return false;
    }

    public final void update(int delta) {
        if (state == 0) {
            return;
        }
        // Read once before the switch, so every setPosition keeps the container's current y.
        int baseY = screen.getY();
        switch (state) {
            default:
                break;
            case 1:
                // Example: with delta 16 the timer gains 2400 per tick, so it reaches 65536 on the
                // 28th tick (27 ticks give 64800).
                if (timer < 65536) {
                    timer += delta * 150;
                    if (timer >= 65536) {
                        timer = 65536;
                        if (screen != null) {
                            screen.setState(2);
                        }
                        state = 2;
                    }
                    // Shift binds looser than minus, so this is (854 - width) >> 1: a width of 640
                    // gives 107 and a width of 427 gives 213.
                    int x = 854 - screen.getWidth() >> 1;
                    // timer * 90 >> 16 maps the timer onto an angle from 0 to 90. The offset
                    // (65536 - cosine) * 854 >> 16 is added to the centred x. Flag 0x8 skips the
                    // offset and pins the container at the centred x.
                    if ((screen.getFlags() & 0x8) == 0) {
                        screen.setPosition(x + ((65536 - AngleTable.cosine(timer * 90 >> 16)) * 854 >> 16), baseY);
                    } else {
                        screen.setPosition(x, baseY);
                    }
                }
                break;
            case 2:
                if (screen != null) {
                    Widget widget = screen.getPressed();
                    if (widget != null) {
                        pressed = widget;
                        // Negative ids and ids 4 to 7 are stored in pressed but not taken as the
                        // selection. Any other id becomes selected and sets dirty.
                        if (widget.getWidgetId() >= 0) {
                            boolean inRange;
                            switch (widget.getWidgetId()) {
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    inRange = false;
                                    break;
                                default:
                                    inRange = true;
                                    break;
                            }
                            if (inRange) {
                                selected = widget.getWidgetId();
                                dirty = true;
                            }
                        }
                    }
                    // dirty may also come from select, so a result chosen elsewhere ends the wait
                    // here too.
                    if (dirty) {
                        state = 3;
                    }
                }
                break;
            case 3:
                if (timer > 0) {
                    // Counts down at the same 150 per delta unit as the entry, so with equal
                    // deltas the exit takes as many ticks.
                    timer -= delta * 150;
                    if (timer <= 0) {
                        timer = 0;
                        if (screen != null) {
                            screen.setState(0);
                        }
                        state = 0;
                    }
                    int x = 854 - screen.getWidth() >> 1;
                    if ((screen.getFlags() & 0x8) == 0) {
                        // Same curve as state 1, but the offset is scaled by -854, so it lies on
                        // the opposite side of the centred x.
                        screen.setPosition(x + ((65536 - AngleTable.cosine(timer * 90 >> 16)) * -854 >> 16), baseY);
                    } else {
                        screen.setPosition(x, baseY);
                    }
                }
                break;
        }
        // The container ticks in every state but closed, including the update that reaches state
        // 0.
        if (screen != null) {
            screen.onTick(delta);
        }
    }

    public final boolean isOpen() {
        return state != 0;
    }

    public final boolean pointAt(int x, int y) {
        return isOpen() && screen != null ? screen.onDrag(x, y) : false;
    }

    public final int getId() {
        return id;
    }

    public final boolean pressAt(int x) {
        // Marks the panel touched and asks the container whether it has a selection at x.
        if (isOpen() && screen != null) {
            touched = true;
            return screen.hasSelection(x);
        }
        return false;
    }

    public final boolean releaseAt(int x, int y) {
        // Clears touched before forwarding. Returns false when closed.
        if (isOpen() && screen != null) {
            if (touched) {
                touched = false;
            }
            return screen.onRelease(x, y);
        }
        return false;
    }

    public final int getState() {
        return state;
    }

    public final boolean hoverAt(int key) {
        // Forwards a key code to the container while open.
        if (isOpen() && screen != null) {
            if (touched) {
                touched = false;
            }
            return screen.onKey(key);
        }
        return false;
    }

    public final int getSelected() {
        return selected;
    }

    public final int getTimer() {
        return timer;
    }

    public final Widget getPressed() {
        return pressed;
    }

    /**
     * update only replaces pressed when the container reports a new widget, so callers clear it
     * once they have handled it.
     */
    public final void clearPressed() {
        pressed = null;
    }

    /**
     * Only draws the container. The state machine is left as it is, and the dialog reaches state 0
     * solely through update.
     */
    public final void close() {
        if (screen != null) {
            screen.draw();
        }
    }
}
