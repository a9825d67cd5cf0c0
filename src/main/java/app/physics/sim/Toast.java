/*
 * Keeps a fixed ring of ten toast messages that slide in, hold and fade out one at a time. show
 * claims the slot at the write index, and update advances only the toast at the read index through
 * fade-in, hold and fade-out, moving on once it goes idle. The sound for a toast plays on the
 * first update that reaches it. draw renders every non-idle slot with a box, an optional icon and
 * centred text, positioned from its alpha. initPool must run before any of the other calls.
 */
package app.physics.sim;

import app.util.tables.AngleTable;
import app.effects.LayoutUtil;
import app.effects.SoundEffects;
import game.progress2.AchievementSet;
import gl.texture.FontTables;
import gl.texture.GraphicsRenderer;

public final class Toast {
    private static int poolSize;
    private static Toast[] pool;
    /**
     * Ring indices: show advances writeIndex and update advances readIndex, each wrapping to 0 at
     * poolSize.
     */
    private static int writeIndex;
    private static int readIndex;
    /**
     * 0 idle, 1 fading in, 2 holding, 3 fading out; isActive is simply phase != 0.
     */
    private int phase;
    private int style;
    private int resourceId;
    private int x;
    private int y;
    /**
     * 16.16 fraction, where 65536 means fully shown; it also drives the slide position in draw.
     */
    private int alpha;
    private int holdTime;
    private int iconId;
    private String text;
    /**
     * Set by show and cleared on the first update of this toast, so its sound starts exactly once.
     */
    private boolean visible;

    private Toast() {
        phase = 0;
        holdTime = 0;
        text = null;
    }

    public static void initPool() {
        poolSize = 10;
        pool = new Toast[poolSize];
        readIndex = writeIndex = 0;
        for (int i = 0; i < poolSize; i++) {
            pool[i] = new Toast();
        }
    }

    public static void update(int dt) {
        // Runs when queued toasts remain or the head toast is still animating; with an empty ring
        // and an idle head, nothing happens.
        if (readIndex != writeIndex || pool[readIndex].isActive()) {
            Toast t = pool[readIndex];
            if (t.visible) {
                t.visible = false;
                if (t.resourceId >= 0) {
                    SoundEffects.startSoundFull(t.resourceId);
                }
            }
            switch (t.phase) {
                case 1:
                    // Alpha changes by 130 per unit of dt, so a full fade takes about 505 units.
                    if ((t.alpha += dt * 130) >= 65536) {
                        t.alpha = 65536;
                        t.phase = 2;
                    }
                    break;
                case 2:
                    if ((t.holdTime -= dt) < 0) {
                        t.holdTime = 0;
                        t.phase = 3;
                    }
                    break;
                case 3:
                    if ((t.alpha -= dt * 130) <= 0) {
                        t.alpha = 0;
                        t.phase = 0;
                    }
            }
            // Once the head toast goes idle, the read index moves on in the same call, so the next
            // toast starts on the following update.
            if (!pool[readIndex].isActive()) {
                if (++readIndex >= poolSize) {
                    readIndex = 0;
                }
            }
        }
    }

    public static boolean show(String text, int style, int iconId, int resourceId) {
        boolean shown = false;
        // If the slot under writeIndex is still active, the ring is full; the toast is dropped and
        // the method returns false.
        if (!pool[writeIndex].isActive()) {
            Toast t = pool[writeIndex++];
            t.text = text;
            t.visible = true;
            t.style = style;
            t.phase = 1;
            t.holdTime = 2000;
            t.iconId = iconId;
            t.resourceId = resourceId;
            t.x = 640;
            t.y = 712;
            if (writeIndex >= poolSize) {
                writeIndex = 0;
            }
            shown = true;
        }
        return shown;
    }

    public static void releasePool() {
        pool = null;
    }

    public static void draw() {
        for (int i = 0; i < poolSize; i++) {
            Toast t = pool[i];
            if (t.isActive() && t.text != null) {
                int wave;
                int target;
                // Toasts placed in the lower half slide from below, from 1128, lifted by the font
                // ascent; the others slide from above, from -376.
                if (t.y > 376) {
                    wave = -FontTables.ascent[1];
                    target = 1128;
                } else {
                    wave = 0;
                    target = -376;
                }
                // Maps alpha 0..65536 to 0..90, so slideAngle runs from 90 down to 0 as the toast
                // fades in.
                int progress = t.alpha * 90 >> 16;
                int slideAngle = 90 - progress;
                int sine = AngleTable.getSine(slideAngle);
                // Interpolates between target and t.y with a 16.16 factor: a factor of 65536 gives
                // t.y and 0 gives target.
                int yy = target + (sine * (t.y - target) >> 16);
                yy += wave;
                int textW = FontTables.measureWidth(t.text, 1);
                int boxH = FontTables.ascent[1];
                switch (t.style) {
                    case 0: {
                        int boxW = textW;
                        int snappedW = LayoutUtil.alignToCell(boxW);
                        int snappedH = LayoutUtil.alignToCellUp(boxH);
                        LayoutUtil.drawGrid(1, t.x - (snappedW >> 1),
                                (boxH - snappedH >> 1) + yy, snappedW, snappedH);
                        break;
                    }
                    case 1: {
                        // Styles 1 and 2 widen the box to at least 620 so there is room for the
                        // icon drawn at its left edge.
                        int boxW = textW < 620 ? 620 : textW;
                        int snappedW = LayoutUtil.alignToCell(boxW);
                        int snappedH = LayoutUtil.alignToCellUp(boxH);
                        LayoutUtil.drawGrid(1, t.x - (snappedW >> 1),
                                (boxH - snappedH >> 1) + yy, snappedW, snappedH);
                        LayoutUtil.centerItem(t.x - (snappedW >> 1),
                                (boxH >> 1) + yy, 4, 0);
                        break;
                    }
                    case 2: {
                        int boxW = textW < 620 ? 620 : textW;
                        int snappedW = LayoutUtil.alignToCell(boxW);
                        int snappedH = LayoutUtil.alignToCellUp(boxH);
                        LayoutUtil.drawGrid(1, t.x - (snappedW >> 1),
                                (boxH - snappedH >> 1) + yy, snappedW, snappedH);
                        // The icon is chosen from the achievement entry's group and tier, where
                        // style 1 passes fixed values.
                        LayoutUtil.centerItem(t.x - (snappedW >> 1),
                                (boxH >> 1) + yy,
                                AchievementSet.getEntryGroup(t.iconId),
                                AchievementSet.getEntryTier(t.iconId));
                    }
                }
                // The text is centred on t.x over the box, whichever style was used.
                GraphicsRenderer.drawText(t.x - (textW >> 1), yy, t.text, 1);
            }
        }
    }

    private boolean isActive() {
        return phase != 0;
    }
}
