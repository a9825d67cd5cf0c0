/*
 * Queues short text messages in a fixed ring of ten popups that slide in, stay for a while and
 * slide out. show fills the slot at tail and fails when that slot is still busy. updateAll
 * animates only the slot at head and advances head once that popup finishes, so queued messages
 * appear one after another. drawAll draws every active slot. init must run before any other call,
 * and release drops the pool.
 */
package app.actor;

import app.leaderboard.PageLayout;
import app.leaderboard.SoundGroups;
import app.game.progress.Achievements;
import app.render.sprite.FontSet;
import app.render.sprite.Renderer;
import app.tables2.TrigTable;

/**
 * Popup messages.
 */
public final class Popup {
    /**
     * Counted down in the same units as the dt passed to updateAll.
     */
    private static final int SHOW_TIMEOUT = 2000;
    private static final int ANIM_SPEED   = 130;

    private boolean visible;
    private String  text;
    private int     style;
    /**
     * scale runs from 0 to 0x10000 and drives both the slide animation and the phase changes.
     */
    private int     phase, timer, scale;
    private int     colorIndex, iconId;
    private int     centerX, offsetY;

    private static final int PHASE_NONE = 0;
    private static final int PHASE_SHOW = 1;
    private static final int PHASE_IDLE = 2;
    private static final int PHASE_HIDE = 3;

    private static int poolSize;
    private static Popup[] pool;
    /**
     * head is the popup currently animating, and tail is the next slot show will fill.
     */
    private static int tail, head;

    private Popup() {
        this.phase = PHASE_NONE;
        this.timer = 0;

        this.text = null;
    }

    public static void init() {
        poolSize = 10;
        pool = new Popup[10];
        tail = head = 0;

        for (int i = 0; i < poolSize; i++) {
            pool[i] = new Popup();
        }
    }

    public static void updateAll(int dt) {
        // When head equals tail and that slot is idle, the queue is empty. A full queue also has
        // head equal to tail, but the slot is active.
        if (head == tail && !pool[head].isActive()) {
            return;
        }

        Popup inst = pool[head];

        // visible marks the first update after show. That update clears it and, for a non-negative
        // iconId, calls SoundGroups.getVolume once per popup.
        if (inst.visible) {
            inst.visible = false;

            if (inst.iconId >= 0) {
                SoundGroups.getVolume(inst.iconId);
            }
        }

        switch (inst.phase) {
        case PHASE_SHOW:
            // With dt 16, each update adds 2080, so the popup reaches full scale after 32 updates.
            inst.scale += dt * ANIM_SPEED;
            if (inst.scale >= 0x10000) {
                inst.scale = 0x10000;
                inst.phase = PHASE_IDLE;
            }
            break;
        case PHASE_IDLE:
            inst.timer -= dt;
            // The test is strictly below zero, so with dt 16 the idle phase ends on the 126th
            // update, not the 125th, which only reaches exactly 0.
            if (inst.timer < 0) {
                inst.timer = 0;
                inst.phase = PHASE_HIDE;
            }
            break;
        case PHASE_HIDE:
            inst.scale -= dt * ANIM_SPEED;
            if (inst.scale <= 0) {
                inst.scale = 0;
                inst.phase = PHASE_NONE;
            }
            break;
        }

        // Advancing head only after the popup has fully hidden lets the next queued popup start on
        // the following update.
        if (!pool[head].isActive()) {
            if (++head >= poolSize) {
                head = 0;
            }
        }
    }

    public static void drawAll() {
        for (int i = 0; i < poolSize; i++) {
            Popup inst = pool[i];

            if (inst.isActive() && inst.text != null) {
                int yShift, yStart;

                // show always sets offsetY to 300, so popups created by it take this branch.
                if (inst.offsetY > 160) {
                    yShift = -FontSet.glyphHeight[1];
                    yStart = 480;
                }
                else {
                    yStart = -160;
                    yShift = 0;
                }

                // scale is turned into an angle, where 0 gives 90, 0x8000 gives 45 and 0x10000
                // gives 0.
                int y = yShift + (yStart + (
                    // interpolate from yStart towards offsetY, angle [90..0]
                    TrigTable.getSin(90 - (inst.scale * 90 >> 16)) * (inst.offsetY - yStart) >> 16
                ));

                // Font index 1 is used for measuring, for the frame height and for drawing, so all
                // three must stay in step.
                int width  = FontSet.textWidth(inst.text, 1);
                int height = FontSet.glyphHeight[1];

                int x, offX, frameWidth, frameHeight;

                switch (inst.style) {
                case ICON_NONE:
                    frameWidth  = PageLayout.alignToCell(width);
                    frameHeight = PageLayout.alignToCell2(height);

                    // In the y expression, subtraction binds tighter than the shift, so the frame
                    // is centred vertically on the text line.
                    PageLayout.drawFrame(
                        1,
                        inst.centerX - (frameWidth >> 1),
                        (FontSet.glyphHeight[1] - frameHeight >> 1) + y,
                        frameWidth,
                        frameHeight
                    );
                    break;

                case ICON_BESTSCORE_48:
                    x = inst.centerX;

                    // Icon styles widen the frame to at least 310 before alignment, which leaves
                    // room for the icon.
                    frameWidth  = PageLayout.alignToCell(width < 310 ? 310 : width);
                    frameHeight = PageLayout.alignToCell2(height);

                    offX = frameWidth >> 1;

                    PageLayout.drawFrame(
                        1,
                        x - offX,
                        (FontSet.glyphHeight[1] - frameHeight >> 1) + y,
                        frameWidth,
                        frameHeight
                    );

                    // The icon sits on the frame's left edge at the text's vertical middle.
                    PageLayout.placeIcon(x - offX, (FontSet.glyphHeight[1] >> 1) + y, 4, 0);
                    break;

                case ICON_ACHIEVMENT_48:
                    x = inst.centerX;

                    frameWidth  = PageLayout.alignToCell(width < 310 ? 310 : width);
                    frameHeight = PageLayout.alignToCell2(height);

                    offX = frameWidth >> 1;

                    PageLayout.drawFrame(
                        1,
                        x - offX,
                        (FontSet.glyphHeight[1] - frameHeight >> 1) + y,
                        frameWidth,
                        frameHeight
                    );

                    // For achievements, the colorIndex field holds the category passed to show and
                    // selects both icon arguments.
                    PageLayout.placeIcon(
                        x - offX,
                        (FontSet.glyphHeight[1] >> 1) + y,
                        Achievements.getCategory(inst.colorIndex),
                        Achievements.getThreshold(inst.colorIndex)
                    );
                    break;
                }

                Renderer.drawText(inst.centerX - (width >> 1), y, inst.text, 1);
            }
        }
    }

    public static boolean show(String text, int style, int category, int iconId) {
        // When the ring is full, the message is rejected rather than overwriting a popup that is
        // still showing.
        if (pool[tail].isActive()) {
            return false;
        }

        Popup inst = pool[tail++];

        inst.text  = text;
        inst.visible = true;
        inst.style = style;

        inst.phase = PHASE_SHOW;
        inst.timer = SHOW_TIMEOUT;

        inst.colorIndex = category;
        inst.iconId = iconId;

        // Every popup is placed at the same fixed position.
        inst.centerX = 240;
        inst.offsetY = 300;

        if (tail >= poolSize) {
            tail = 0;
        }

        return true;
    }

    public static void release() {
        // After this call, the pool is null, so any call other than init throws a
        // NullPointerException.
        pool = null;
    }

    public static final int ICON_NONE          = 0;
    public static final int ICON_BESTSCORE_48  = 1;
    public static final int ICON_ACHIEVMENT_48 = 2;

    private boolean isActive() {
        return this.phase != PHASE_NONE;
    }
}
