/*
 * Queues slide-in notification toasts in a fixed ring of 10 slots. enqueue fills the slot at tail,
 * advance animates only the slot at head, and draw paints every active slot. A toast moves through
 * states 1 (slide in), 2 (hold), 3 (slide out) and 0 (free), and head moves on only once its toast
 * is free. init must run before any other call, and release drops the ring.
 */
package app.effect2;

import game.progress.Achievements;

import app.sound.SliderLayout;

import app.sound.SoundEffects;

import app.util2.SinTable;

import d.a.a.a.graphics.FontData;

import d.a.a.a.graphics.Renderer;

/** 弹窗通知管理器，维护最多 10 条排队的滑入动画弹窗。 */
public final class Toast {

    /**
     * Used as 1.0 in 16.16, the value at which the slide-in is complete.
     */
    private static final int IDENTITY_MATRIX = 65536;

    private String text = null;

    private int state = 0;
    private int iconId;
    private int soundId;
    private int targetX;
    private int progress;
    private boolean visible;
    private int timer = 0;
    private int anchorX;
    private int mode;

    private static Toast[] slots;
    /**
     * head and tail are indices into slots. When the slot at tail is still active, the ring is
     * full.
     */
    private static int head;
    private static int tail;
    private static int capacity;

    private Toast() {}


    private boolean isActive() {
        return state != 0;
    }

    public static void init() {
        capacity = 10;
        slots = new Toast[capacity];
        head = 0;
        tail = 0;
        for (int i = 0; i < capacity; ++i) {
            slots[i] = new Toast();
        }
    }

    public static boolean enqueue(String msg, int iconId, int animDelay, int isHidden) {
        // The second argument is stored as mode and picks the draw layout. The third is stored as
        // iconId and the fourth as soundId.
        if (slots[tail].isActive()) return false;
        Toast t = slots[tail++];
        t.text = msg;
        t.visible = true;
        t.mode = iconId;
        t.state = 1;
        t.timer = 2000;
        t.iconId = animDelay;
        t.soundId = isHidden;
        t.anchorX = 480;
        t.targetX = 508;
        // Wraps tail back to 0 after the tenth slot.
        if (tail >= capacity) tail = 0;
        return true;
    }

    /**
     * 每帧推进队头 toast 的动画状态；队头 toast 结束后将 head 指针前移。
     *
     * @param dt  帧增量时间
     */
    public static void advance(int dt) {
        if (!slots[head].isActive()) return;

        Toast t = slots[head];

        if (t.visible) {
            // visible is cleared on the first advance of the head toast, so its sound is released
            // only once. A negative soundId skips the release.
            t.visible = false;
            if (t.soundId >= 0) SoundEffects.releaseSound(t.soundId);
        }

        switch (t.state) {
            case 1: // slide in
                // Progress is 16.16. Example: with dt 16 it grows by 2080 per call and reaches
                // 65536 after 32 calls.
                t.progress += dt * 130;
                if (t.progress >= IDENTITY_MATRIX) {
                    t.progress = IDENTITY_MATRIX;
                    t.state = 2;
                }
                break;
            case 2: // hold
                // The hold lasts 2000 units of dt, counted from the value set by enqueue.
                t.timer -= dt;
                if (t.timer < 0) {
                    t.timer = 0;
                    t.state = 3;
                }
                break;
            case 3: // slide out
                t.progress -= dt * 130;
                if (t.progress <= 0) {
                    t.progress = 0;
                    t.state = 0;
                }
                break;
        }

        // Head advances only after the slide-out reaches 0, so queued toasts wait their turn.
        if (!slots[head].isActive()) {
            if (++head >= capacity) head = 0;
        }
    }

    public static void release() {
        slots = null;
    }

    public static void draw() {
        int MAX_ANGLE = 90;
        // 绘制 toast 弹窗
        for (int i = 0; i < capacity; ++i) {
            Toast toast = slots[i];
            if (!toast.isActive() || toast.text == null) continue;
            int rev, dir;
            // enqueue always sets targetX to 508, so this branch applies: the toast rises from 810
            // toward targetX and is shifted up by one row height.
            if (toast.targetX > 270) {
                rev = -FontData.rowHeights[1];
                dir = 810;
            } else {
                dir = -270;
                rev = 0;
            }

            // The angle runs from 90 at progress 0 down to 0 at progress 65536; for example,
            // progress 32768 gives angle 45. The multiplication happens before the shift, which
            // scales the 16.16 sine result back to pixels.
            int sy = rev + (dir + ((toast.targetX - dir)
                    * SinTable.sin(MAX_ANGLE - ((toast.progress * MAX_ANGLE) >> 16)) >> 16));
            int width = FontData.measureWidth(toast.text, 1);
            int h = FontData.rowHeights[1];

            switch (toast.mode) {
                case 0: {
                    int w = SliderLayout.alignUp(width);
                    int ph = SliderLayout.alignUp2(h);
                    // (h - ph) >> 1 centres the aligned panel height on the text row.
                    SliderLayout.drawGrid(1, toast.anchorX - (w >> 1), sy + (h - ph >> 1), w, ph);
                    break;
                }
                case 1: {
                    // Modes 1 and 2 widen the panel to at least 496 before alignment, leaving room
                    // for an icon at its left edge.
                    int w = width < 496 ? 496 : width;
                    w = SliderLayout.alignUp(w);
                    int ph = SliderLayout.alignUp2(h);
                    SliderLayout.drawGrid(1, toast.anchorX - (w >> 1), sy + (h - ph >> 1), w, ph);
                    SliderLayout.centerIcon(toast.anchorX - (w >> 1), sy + (h >> 1), 4, 0);
                    break;
                }
                case 2: {
                    int w = width < 496 ? 496 : width;
                    w = SliderLayout.alignUp(w);
                    int ph = SliderLayout.alignUp2(h);
                    SliderLayout.drawGrid(1, toast.anchorX - (w >> 1), sy + (h - ph >> 1), w, ph);
                    SliderLayout.centerIcon(toast.anchorX - (w >> 1), sy + (h >> 1),
                            Achievements.getAchievementGroup(toast.iconId), Achievements.getAchievementName(toast.iconId));
                    break;
                }
            }

            // The text is drawn centred on anchorX, which enqueue always sets to 480.
            Renderer.drawText(toast.anchorX - (width >> 1), sy, toast.text, 1);
        }
    }
}
