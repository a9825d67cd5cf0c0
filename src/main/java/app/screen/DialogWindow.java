/*
 * Wraps a Panel in a window that moves through the four states listed below: closed, opening, open
 * and closing. The static factories build panels with fixed layouts and pass them to the
 * constructor. open() starts the slide-in, and update() must then be called every frame to move
 * the animation on, turn a pressed child into a result code and slide the window out. Input
 * methods forward to the panel only while the state is not closed. Callers read getResult() once
 * the window has been dismissed.
 */
package app.screen;

import app.game.sprite.Panel;
import app.game.sprite.Sprite;
import app.graphics.BitmapFont;
import app.graphics.SpriteManager;
import app.math.TrigTable;

public final class DialogWindow {
    // state values:
    // 0=closed,1=opening,2=open,3=closing

    private int resultCode;
    /**
     * Set by setResult or when a pressed child closes the window; while open, update turns it into
     * the closing state on its next call.
     */
    private boolean dismissed;
    private int state;
    private boolean busy;
    private boolean hidden;
    /**
     * Fixed-point slide progress where 65536 is a full slide; opening counts it up from 0 and
     * closing counts it back down.
     */
    private int animProgress;
    private int dialogType;
    private Panel content;
    /**
     * Last pressed child seen in the open state, kept even for ids that do not close the window,
     * until clearSelectedControl.
     */
    private Sprite selectedChild;

    public DialogWindow() {
    }

    /**
     * Leaves the window closed, so open must be called before input or update has any effect; the
     * panel's neighbour links are built here, after each factory has added all its children.
     */
    public DialogWindow(int dialogType, Panel content) {
        this.dialogType = dialogType;
        this.content = content;
        this.state = 0;
        this.hidden = false;
        this.selectedChild = null;
        content.linkNeighbours();
    }

    /**
     * Builds a 600 by 360 panel, which update centres at x 100 since (800 - 600) >> 1 = 100. The
     * fourth setImage argument is the panel height less sprite 503's height and 16; two children
     * sit near the lower corners.
     */
    public static DialogWindow createMessage(int dialogType, String title) {
        Sprite menu;
        Panel stripMenu = new Panel(3, 100, 60, 600, 360, 600, 360, 80);
        stripMenu.invalidate();
        int titleHeight = SpriteManager.getSpriteHeight(503);

        Sprite titleSprite = new Sprite(-1, 3, -1, 1);
        titleSprite.setImage(title, 1, 525, (360 - (titleHeight + 16)), 8, 2);
        stripMenu.addChild(titleSprite, 300, 0, 16);

        menu = new Sprite(1, 1, 3, 1);
        stripMenu.addChild(menu, 592, 352, 51);

        Sprite panel1 = new Sprite(2, 1, 4, 1);
        stripMenu.addChild(panel1, 8, 352, 49);

        return new DialogWindow(dialogType, stripMenu);
    }

    /**
     * With a title, the message space shrinks by the title line height plus 32: a line height of
     * 24 gives 184 and a start of 40, against 224 and 8 without a title.
     */
    public static DialogWindow createChoice(int dialogType, String title, String message) {
        Panel dialogPanel = new Panel(2, 200, 120, 400, 240, 400, 240, 80);
        dialogPanel.invalidate();

        int messageY;
        int titleY;
        if (title != null) {
            int titleHeight = BitmapFont.lineHeight[1];
            messageY = (240 - 32 - titleHeight);
            titleY = titleHeight + 16;
        } else {
            messageY = 224;
            titleY = 8;
        }

        if (title != null) {
            Sprite titleSprite = new Sprite(-1, 9, -1, 1);
            titleSprite.setTextWithFont(title);
            dialogPanel.addChild(titleSprite, 200, 8, 16);
        }

        Sprite messageSprite = new Sprite(-1, 3, -1, 1);
        messageSprite.setImage(message, 1, 400, messageY, 8, 2);
        dialogPanel.addChild(messageSprite, 200, titleY, 16);

        return new DialogWindow(dialogType, dialogPanel);
    }

    /**
     * needsOverlay picks 80 or 16 as the last panel argument and decides whether the panel is
     * invalidated. The message space also subtracts sprite 503's height, and then either the title
     * line plus 32 or just 16.
     */
    public static DialogWindow createOptionDialog(int dialogType, boolean needsOverlay, String title, String message) {
        int width = 80;
        if (!needsOverlay) {
            width = 16;
        }
        Panel optionPanel = new Panel(3, 200, 120, 400, 240, 400, 240, width);
        if (needsOverlay) {
            optionPanel.invalidate();
        }
        int imageHeight = SpriteManager.getSpriteHeight(503);

        int messageY;
        int titleY;
        if (title != null) {
            messageY = (240 - 32 - imageHeight - BitmapFont.lineHeight[1]);
            titleY = 16 + BitmapFont.lineHeight[1];
        } else {
            messageY = (240 - 16 - imageHeight);
            titleY = 8;
        }

        if (title != null) {
            Sprite titleSprite = new Sprite(-1, 9, -1, 1);
            titleSprite.setTextWithFont(title);
            optionPanel.addChild(titleSprite, 200, 8, 16);
        }

        Sprite messageSprite = new Sprite(-1, 3, -1, 1);
        messageSprite.setImage(message, 1, 400, messageY, 8, 2);
        optionPanel.addChild(messageSprite, 200, titleY, 16);

        Sprite buttonSprite = new Sprite(1, 1, 1, 1);
        optionPanel.addChild(buttonSprite, 200, 232, 48);

        return new DialogWindow(dialogType, optionPanel);
    }

    /**
     * Unlike the other factories this one does not invalidate the panel; the list sprite takes its
     * id from listId and is sized from the panel height less 16 and sprite 503's height.
     */
    public static DialogWindow createSelection(int dialogType, int listId) {
        Panel selectPanel = new Panel(3, 200, 120, 400, 240, 400, 240, 16);
        int imageHeight = SpriteManager.getSpriteHeight(503);

        Sprite listSprite = new Sprite(-1, 3, listId, 1);
        listSprite.setSpriteAt(350, (240 - 16 - imageHeight));
        selectPanel.addChild(listSprite, 200, 0, 16);

        Sprite sprite1 = new Sprite(1, 1, 1, 1);
        selectPanel.addChild(sprite1, 392, 232, 51);

        Sprite sprite2 = new Sprite(2, 1, 2, 1);
        selectPanel.addChild(sprite2, 8, 232, 49);

        return new DialogWindow(dialogType, selectPanel);
    }

    /**
     * Acts only from the closed state, so a second call during the animation or while open changes
     * nothing; it parks the panel at x 800 and clears any earlier dismissal before the slide
     * starts.
     */
    public final void open() {
        if (state == 0) {
            state = 1;
            animProgress = 0;
            dismissed = false;
            busy = false;
            if (content != null) {
                content.setPosition(800, content.getY());
                content.setMode(1);
            }
        }
    }

    /**
     * The state does not change here; update moves an open window to closing on its next call.
     */
    public final void setResult(int value) {
        dismissed = true;
        resultCode = value;
    }

    /**
     * Presses are forwarded during the slide animations too, since isOpen is true for every
     * non-closed state; returns false when closed.
     */
    public final boolean onPress(int px, int py) {
        boolean result = false;
        if (isOpen() && content != null) {
            busy = true;
            result = content.pressAt(px, py);
        }
        return result;
    }

    /**
     * A call in the closed state does nothing; every other state also advances the panel's scroll
     * by deltaTime after its own step.
     */
    public final void update(int deltaTime) {
        if (state == 0) {
            return;
        }

        int contentY = content.getY();

        switch (state) {
            case 1: // opening
                if (animProgress < 65536) {
                    // Each unit of deltaTime adds 150, so a full slide takes about 437 units; at
                    // deltaTime 16 that is 2400 per call, about 28 calls.
                    animProgress += deltaTime * 150;

                    // The call that finishes the slide clamps at 65536, switches to panel mode 2
                    // and the open state, and still sets the position below for this last step.
                    if (animProgress >= 65536) {
                        animProgress = 65536;
                        if (content != null)
                            content.setMode(2);
                        state = 2;
                    }

                    // slide from right (800) toward center
                    int centerX = (800 - content.getWidth()) >> 1;
                    // Panels with flag bit 8 set skip the slide and stay at the centre for the
                    // whole animation.
                    if ((content.getFlags() & 8) == 0) {
                        // ease-in: 1-cos(progress)
                        int offset = 65536 - TrigTable.getCos((animProgress * 90) >> 16);
                        content.setPosition(centerX + (offset * 800 >> 16), contentY);
                    } else {
                        content.setPosition(centerX, contentY);
                    }
                }
                break;

            case 2: // open and waiting
                if (content != null) {
                    Sprite selected = content.getPressedChild();
                    if (selected != null) {
                        selectedChild = selected;
                        // Ids 4 to 7 record the selection but keep the window open; any other
                        // non-negative id becomes the result code and dismisses it, and negative
                        // ids are ignored.
                        if (selected.getSpriteId() >= 0) {
                            boolean shouldClose;
                            switch (selected.getSpriteId()) {
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    shouldClose = false;
                                    break;
                                default:
                                    shouldClose = true;
                            }
                            if (shouldClose) {
                                resultCode = selected.getSpriteId();
                                dismissed = true;
                            }
                        }
                    }

                    // Also picks up a dismissal made through setResult, so both kinds of result
                    // close through the same path.
                    if (dismissed) {
                        state = 3;
                    }
                }
                break;

            case 3: // closing
                if (animProgress <= 0) {
                    break;
                }
                {
                    // ease-out: reverse of opening
                    animProgress -= deltaTime * 150;

                    if (animProgress <= 0) {
                        animProgress = 0;
                        if (content != null) {
                            content.setMode(0);
                        }
                        state = 0;
                    }

                    // slide to off-screen left (-800)
                    int centerX = (800 - content.getWidth()) >> 1;
                    if ((content.getFlags() & 8) == 0) {
                        int offset = 65536 - TrigTable.getCos((animProgress * 90) >> 16);
                        // Same cosine curve as opening, with the offset multiplied by -800 so that
                        // it points left.
                        content.setPosition(centerX + (offset * -800 >> 16), contentY);
                    } else {
                        content.setPosition(centerX, contentY);
                    }
                }
                break;
        }

        if (content != null) {
            content.updateScroll(deltaTime);
        }
    }

    public final boolean isOpen() {
        return state != 0;
    }

    public final boolean onDrag(int dx, int dy) {
        // Short-circuits, so the panel is never asked to drag while the window is closed.
        return isOpen() && content != null && content.dragTo(dx, dy);
    }

    public final int getType() {
        return dialogType;
    }

    /**
     * The key-down and press paths set busy, and the key-up and release paths clear it.
     */
    public final boolean onKeyDown(int key) {
        boolean handled = false;
        if (isOpen() && content != null) {
            busy = true;
            handled = content.isSelectedActive(key);
        }
        return handled;
    }

    public final boolean onRelease(int px, int py) {
        boolean result = false;
        if (isOpen() && content != null) {
            if (busy) {
                busy = false;
            }
            result = content.release(px, py);
        }
        return result;
    }

    public final int getState() {
        return state;
    }

    public final boolean onKeyUp(int key) {
        boolean handled = false;
        if (isOpen() && content != null) {
            if (busy) {
                busy = false;
            }
            handled = content.handleKey(key);
        }
        return handled;
    }

    /**
     * Holds the last code from setResult or from a closing press; open does not reset it.
     */
    public final int getResult() {
        return resultCode;
    }

    /**
     * Ranges from 0 to 65536.
     */
    public final int getProgress() {
        return animProgress;
    }

    public final Sprite getSelectedControl() {
        return selectedChild;
    }

    public final void clearSelectedControl() {
        selectedChild = null;
    }

    /**
     * Repaints the panel whatever the state.
     */
    public final void refresh() {
        if (content != null) {
            content.paint();
        }
    }
}
