/*
 * Plays one level intro timeline, chosen by index from a three-entry table, over a black screen
 * with a blinking prompt. start loads the timeline and begins an opening countdown. update
 * advances the countdown and timeline in fixed 4 ms steps, draws, and once the countdown ends
 * starts the music a single time. The screen ends when the timeline finishes or key 1 is pressed,
 * and GameController then moves to state 2. start must come before update and dispose, and dispose
 * drops the timeline, so update must not run again until start is called.
 */
package app.game.loop;

import app.engine.FrameLimiter;
import app.engine.GameController;
import app.engine.GameTimer;
import app.graphics.BitmapFont;
import app.graphics.GlGraphics;
import app.graphics.SpriteManager;
import app.input.KeyState;
import app.input.TouchInput;
import app.math.StringTable;
import app.render.Countdown;
import app.render.LeaderboardManager;
import app.render.MusicPlayer;
import timeline.Timeline;

public final class LevelScreen {

    private static long lastTime;
    private static long pendingTime;
    private static boolean finished;
    private static boolean musicStarted;
    private static int levelIndex;
    private static Timeline timeline;
    private static int[] touchLayout = new int[]{3, 0, 0, 65535, 65535, 1, 0};
    /**
     * levelIndex indexes this array directly, so only 0 to 2 are accepted; any other value throws
     * ArrayIndexOutOfBoundsException in start.
     */
    private static final short[] levelTimelineIds = new short[]{-9872, 13858, 24551};

    public static void dispose() {
        timeline.applyCameraPixels();
        timeline = null;
        SpriteManager.unloadRange(623, 41);
        TouchInput.setLayout(-1, null);
    }

    public static void start(int levelIndex) {
        TouchInput.setLayout(0, touchLayout);
        LevelScreen.levelIndex = levelIndex;
        finished = false;
        MusicPlayer.setState(2, 24576);
        timeline = Timeline.load(levelTimelineIds[LevelScreen.levelIndex]);
        timeline.applyCameraFixed();
        // This opening countdown holds back the music and the key check until it stops running.
        Countdown.start(1, 1, 100);
        musicStarted = false;
        lastTime = GameTimer.now();
        pendingTime = 0;
    }

    public static void update() {
        long now = GameTimer.now();
        long elapsed = now - lastTime;
        if (elapsed > 500) {
            elapsed = 500;
        }

        lastTime = now;
        pendingTime += elapsed;

        while (pendingTime >= 4) {
            Countdown.tick(4);
            timeline.advance(4);
            // When the timeline ends by itself, no closing countdown is started, so the state
            // switch below happens as soon as the countdown is idle.
            if (!Countdown.isRunning() && !finished && timeline.isFinished()) {
                finished = true;
            }

            pendingTime -= 4;
        }

        GlGraphics.setColor(0);
        GlGraphics.fillScreen();
        timeline.centerSprites();
        // Blink the prompt twice a second.
        if (GameTimer.getTime() % 500 < 250) {
            // The prompt is centred on the 800-wide screen, since subtraction binds tighter than
            // the shift: a text width of 200 gives (800 - 200) >> 1 = 300. It sits one line height
            // above the bottom edge at 480.
            GlGraphics.drawText(
                    800 - BitmapFont.textWidth(StringTable.getString(0), 1) >> 1,
                    480 - BitmapFont.lineHeight[1],
                    StringTable.getString(0),
                    1);
        }

        Countdown.draw();
        if (!finished) {
            if (!Countdown.isRunning()) {
                // The musicStarted flag makes the track start only once, on the first frame after
                // the opening countdown.
                if (!musicStarted) {
                    musicStarted = true;
                    MusicPlayer.playTrack(0, false);
                }

                // Pressing key 1 stops the music, starts a closing countdown and marks the screen
                // finished. The switch to state 2 then waits until that countdown ends.
                if (KeyState.isPressed(1)) {
                    MusicPlayer.requestStop();
                    Countdown.start(1, 2, 100);
                    finished = true;
                }
            }
        } else if (!Countdown.isRunning()) {
            GameController.setState(2, 0);
        }

        MusicPlayer.update((int) elapsed);
        LeaderboardManager.processCommands((int) elapsed);
        FrameLimiter.limitFrameRate();
    }
}
