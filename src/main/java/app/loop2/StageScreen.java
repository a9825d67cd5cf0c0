/*
 * Plays one stage's timeline with a blinking prompt, then moves to screen 2. open loads the
 * timeline for the index, plays it in reverse and starts an opening wipe. update steps the wipe
 * and timeline in 4 ms steps, draws, and switches screens once finished is set and no wipe is
 * active. finished is set by key 1 or by the timeline ending. dispose plays the timeline forward,
 * releases it and unloads sprites, so it must follow open.
 */
package app.loop2;

import app.sound.LeaderboardManager;
import app.sound.MusicPlayer;
import app.sound.Wipe;
import app.timeline.Timeline;
import app.timing2.FrameLimiter;
import app.timing2.GameClock;
import app.util2.StringTable;
import d.a.a.a.graphics.FontData;
import d.a.a.a.graphics.Renderer;
import d.a.a.a.graphics.TextureManager;
import input.KeyInput;
import input.TouchInput;

public final class StageScreen {
    private static long lastTime;
    private static long pending;
    private static boolean finished;
    private static boolean panelShown;
    private static int stage;
    private static Timeline stageData;
    private static int[] layout = {3, 0, 0, 65535, 65535, 1, 0};
    /**
     * open's index selects one of these three ids, so it must be 0 to 2.
     */
    private static final short[] stageIds = {-9872, 13858, 24551};

    public static void dispose() {
        stageData.playForward();
        stageData = null;
        TextureManager.unloadSpriteRange(623, 41);
        TouchInput.setZones(-1, null);
    }

    public static void open(int index) {
        TouchInput.setZones(0, layout);
        stage = index;
        finished = false;
        MusicPlayer.setState(2, 24576);
        stageData = Timeline.load(stageIds[stage]);
        stageData.playReverse();
        Wipe.start(1, 1, 100);
        panelShown = false;
        // The clock and backlog are reset so time spent loading is not simulated.
        lastTime = GameClock.getRealTime();
        pending = 0;
    }

    public static void update() {
        long now = GameClock.getRealTime();
        long delta = now - lastTime;
        // Gaps over 500 ms are capped, so one frame runs at most 125 steps.
        if (delta > 500) delta = 500;
        lastTime = now;
        pending += delta;
        // Simulate in fixed 4 ms steps.
        while (pending >= 4) {
            Wipe.update(4);
            stageData.advance(4);
            // The timeline ending counts only once the opening wipe is over.
            if (!Wipe.isActive() && !finished && stageData.isFinished()) {
                finished = true;
            }
            pending -= 4;
        }
        Renderer.setColor(0);
        Renderer.fillScreen();
        stageData.render();
        // Blink the prompt text every half second.
        if (GameClock.getSyncedTime() % 500 < 250) {
            // Centred across the 960-wide screen and placed one font 1 row above the bottom edge.
            Renderer.drawText(960 - FontData.measureWidth(StringTable.getString(0), 1) >> 1,
                    540 - FontData.rowHeights[1],
                    StringTable.getString(0), 1);
        }
        Wipe.render();
        if (!finished) {
            if (!Wipe.isActive()) {
                // The track starts once, on the first frame after the opening wipe ends.
                if (!panelShown) {
                    panelShown = true;
                    MusicPlayer.playTrack(0, false);
                }
                // Key 1 stops the music and starts the closing wipe; the screen switch waits for
                // that wipe to finish.
                if (KeyInput.isPressed(1)) {
                    MusicPlayer.requestStop();
                    Wipe.start(1, 2, 100);
                    finished = true;
                }
            }
        } else if (!Wipe.isActive()) {
            app.timing2.GameLoop.setScreen(2, 0);
        }
        MusicPlayer.update((int) delta);
        LeaderboardManager.update((int) delta);
        FrameLimiter.waitForFrame();
    }
}
