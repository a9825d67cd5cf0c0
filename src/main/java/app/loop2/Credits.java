/*
 * Plays a paged credits sequence with music, driven by a fixed 4 ms tick. begin loads sprites,
 * music state and one timeline per page id, then starts an opening wipe; update must only run
 * between begin and release, because both it and release index the pages array that begin creates.
 * While no wipe is active, update advances the current page and moves to the next one when it
 * finishes. A key press starts a closing wipe that either jumps to the last page or, when already
 * on it, ends the sequence and switches screens.
 */
package app.loop2;

import app.sound.MusicPlayer;
import app.sound.Wipe;
import app.timeline.Timeline;
import app.timing2.FrameLimiter;
import app.timing2.GameClock;
import app.timing2.GameLoop;
import app.util2.SinTable;
import app.util2.StringTable;
import d.a.a.a.graphics.FontData;
import d.a.a.a.graphics.Renderer;
import d.a.a.a.graphics.TextureManager;
import input.KeyInput;
import input.TouchInput;

public final class Credits {

    /**
     * Real time of the previous update and the milliseconds not yet spent; update consumes the
     * accumulator in 4 ms ticks and keeps the remainder for the next call.
     */
    private static long lastTime;
    private static long accumulator;
    private static boolean finished;
    private static int currentIndex;
    /**
     * Only grows on the last page, by 400 per tick up to 65536, which takes 164 ticks (656 ms);
     * after that scrollOffset gains 4 per tick, and its bit 512 makes the label blink, shown 512
     * ms, hidden 512 ms.
     */
    private static int fadeLevel;
    private static int scrollOffset;
    /**
     * Set when a key is pressed before the last page; the next completed wipe then jumps straight
     * to the last page instead of stepping through the rest.
     */
    private static boolean waitingForNext;
    private static Timeline[] pages;

    private static int[] initConfig = new int[] { 3, 0, 0, 65535, 65535, 1, 0 };

    private static final short[] pageIds = new short[] { -9637, -26954, 12918, 31480, 30203, 16727 };

    public Credits() {
    }

    public static void begin() {
        TouchInput.setZones(0, initConfig);
        // -1 means no page is shown yet; the first idle tick after the opening wipe starts the
        // music and moves to page 0.
        currentIndex = -1;
        fadeLevel = 0;
        finished = false;
        TextureManager.loadSpriteRange(623, 41);
        MusicPlayer.setState(1, 49152);
        pages = new Timeline[pageIds.length];
        for (int i = 0; i < pageIds.length; i++) {
            pages[i] = Timeline.load(pageIds[i]);
            pages[i].playReverse();
        }
        Wipe.start(1, 1, 100);
        waitingForNext = false;
        lastTime = GameClock.getRealTime();
        accumulator = 0L;
    }

    public static void release() {
        MusicPlayer.stopTrack();
        MusicPlayer.release();
        // Undoes begin's playReverse on every page and frees the same sprite range, so release is
        // only valid after begin has built pages.
        for (int i = 0; i < pageIds.length; i++) {
            pages[i].playForward();
            pages[i] = null;
        }
        pages = null;
        TextureManager.unloadSpriteRange(623, 41);
        TouchInput.setZones(-1, null);
    }

    public static void update() {
        int timeStep = 4;
        long now = GameClock.getRealTime();
        long dt = now - lastTime;
        // A long stall is capped so catching up stays bounded: a 2000 ms gap is treated as 500 ms,
        // which is 125 ticks.
        if (dt > 500L) {
            dt = 500L;
        }
        lastTime = now;
        accumulator += dt;
        while (accumulator >= timeStep) {
            Wipe.update(timeStep);
            if (currentIndex == pages.length - 1) {
                fadeLevel += 400;
                if (fadeLevel > 65536) {
                    fadeLevel = 65536;
                    scrollOffset += timeStep;
                }
            }
            if (!Wipe.isActive() && !finished) {
                if (currentIndex >= 0) {
                    pages[currentIndex].advance(timeStep);
                }
                boolean activate = false;
                // Nothing moves while the current page is still playing or the last page is
                // reached; before the first page it always starts, otherwise it steps on unless a
                // skip is waiting.
                if (currentIndex >= 0 && !pages[currentIndex].isFinished() || currentIndex >= pageIds.length - 1) {
                    activate = false;
                } else if (currentIndex < 0) {
                    activate = true;
                } else {
                    activate = !waitingForNext;
                }
                if (activate) {
                    if (currentIndex < 0) {
                        MusicPlayer.playTrack(0, false);
                        currentIndex++;
                    } else if (!waitingForNext) {
                        currentIndex++;
                    }
                }
                // A pending skip waits for the closing wipe to complete, then shows the last page
                // and opens it with a fresh wipe.
                if (waitingForNext && Wipe.isComplete()) {
                    waitingForNext = false;
                    currentIndex = pages.length - 1;
                    Wipe.start(1, 1, 100);
                }
            }
            accumulator -= timeStep;
        }
        Renderer.setColor(0x0000);
        Renderer.fillScreen();
        if (currentIndex >= 0) {
            pages[currentIndex].render();
        }
        if (fadeLevel > 0 && (scrollOffset & 512) > 0) {
            // t runs from 0 to 90 as fadeLevel rises; scaleY is used as a 16.16 factor on the font
            // row height, and the label sits that far above the bottom edge of 540.
            int t = fadeLevel * 90 >> 16;
            int scaleY = app.util2.SinTable.cos(t);
            int displayH = scaleY * FontData.rowHeights[1] >> 16;
            int textY = 540 - displayH;

            String btnLabel = StringTable.getString(0);
            int textW = FontData.measureWidth(btnLabel, 1);
            // Centres horizontally because the shift binds after the subtraction: a 200-wide label
            // gives (960 - 200) >> 1 = 380.
            Renderer.drawText(960 - textW >> 1, textY, btnLabel, 1);
        }
        Wipe.render();
        if (!finished) {
            // Keys are ignored during a wipe; on the last page the press ends the sequence,
            // earlier it sets up the jump to the last page.
            if (!Wipe.isActive() && KeyInput.isPressed(1)) {
                MusicPlayer.requestStop();
                Wipe.start(1, 2, 100);
                if (currentIndex == pages.length - 1) {
                    finished = true;
                } else {
                    waitingForNext = true;
                }
            }
        } else if (!Wipe.isActive()) {
            // Leaves only once the closing wipe has finished, so the fade-out is always seen.
            GameLoop.setScreen(2, 0);
        }
        MusicPlayer.update((int) dt);
        FrameLimiter.waitForFrame();
    }
}
