/*
 * Runs a loading screen for one stage. enterStage registers touch regions, loads a Timeline picked
 * from resourceIds by stage index and starts an opening transition. update is then called once per
 * frame until the scene hands control on with FrameController.setState(2, 0), and exit releases
 * the timeline, a texture range and the touch regions. The scene becomes ready when the timeline
 * finishes after the transition, or when key 1 is pressed once the opening transition is over. All
 * state is static, so only one loading screen can be live at a time.
 */
package app.scene2;

import app.anim2.Timeline;
import app.effects.Leaderboard;
import app.effects.MusicPlayer;
import app.effects.Transition;
import app.util.tables.StringTable;
import e.a.a.a.timing.FrameClock;
import e.a.a.a.timing.FrameController;
import e.a.a.a.timing.FrameLimiter;
import gl.texture.FontTables;
import gl.texture.GraphicsRenderer;
import gl.texture.TextureCache;
import input2.KeyState;
import input2.TouchInput;

public final class LoadingScene {
    private static int[] touchRegions = {3, 0, 0, 0xFFFF, 0xFFFF, 1, 0};

    /**
     * Indexed by the stage passed to enterStage, so only stage indexes 0 to 2 are valid; any other
     * value throws ArrayIndexOutOfBoundsException there.
     */
    private static final short[] resourceIds = {-9872, 13858, 24551};

    private static int stage;
    /**
     * Set once the scene may leave; from then on update only waits for the transition to end
     * before switching state.
     */
    private static boolean ready;
    /**
     * Makes sure the music track is started only once per enterStage, on the first frame after the
     * opening transition.
     */
    private static boolean started;

    private static Timeline loader;

    private static long lastTick;
    /**
     * Milliseconds of real time not yet consumed by 4 ms simulation steps; the remainder carries
     * over to the next frame.
     */
    private static long tickAccumulator;

    /**
     * Must only run after enterStage, because it dereferences loader; it undoes the
     * deactivateCamera call made there and drops the timeline.
     */
    public static void exit() {
        loader.activateCamera();
        loader = null;

        TextureCache.unloadRange(623, 41);

        TouchInput.setRegions(-1, null);
    }

    public static void enterStage(int stageIndex) {
        TouchInput.setRegions(0, touchRegions);

        stage = stageIndex;
        ready = false;

        MusicPlayer.changeState(2, 24576);

        loader = Timeline.load(resourceIds[stage]);
        loader.deactivateCamera();

        Transition.start(1, 1, 100);
        // Resetting the clock here keeps the time spent loading the timeline out of the first
        // frame's step count.
        started = false;

        lastTick = FrameClock.now();
        tickAccumulator = 0;
    }

    public static void update() {
        long now = FrameClock.now();
        long frameTime = now - lastTick;
        // Clamping to 500 ms caps one frame at 125 steps, so a long stall cannot make the loop run
        // for a very long time.
        if (frameTime > 500) {
            frameTime = 500;
        }
        lastTick = now;

        tickAccumulator += frameTime;

        // run the animation in fixed 4 ms steps
        while (tickAccumulator >= 4L) {
            Transition.tick(4);
            loader.advance(4);

            // Readiness from the timeline only counts once the transition has stopped; the
            // timeline keeps advancing after ready is set.
            if (!Transition.isActive() && !ready && loader.isFinished()) {
                ready = true;
            }

            tickAccumulator -= 4L;
        }

        GraphicsRenderer.setColor(0);
        GraphicsRenderer.fillScreen();

        loader.centerSprites();

        // blink the prompt with a 500 ms period
        boolean showPrompt = FrameClock.getSimTime() % 500L < 250L;

        if (showPrompt) {
            String text = StringTable.getString(0);
            // Centres the text on a 1280-wide screen, e.g. text 400 wide gives x = 880 >> 1 = 440.
            int textW = (1280 - FontTables.measureWidth(text, 1)) >> 1;
            int textH = 752 - FontTables.ascent[1];
            GraphicsRenderer.drawText(textW, textH, StringTable.getString(0), 1);
        }

        Transition.render();

        if (!ready) {
            if (!Transition.isActive()) {
                if (!started) {
                    started = true;
                    MusicPlayer.playTrack(0, false);
                }

                if (KeyState.isPressed(1)) {
                    MusicPlayer.requestStop();
                    // Starts the closing transition and marks the scene ready, so later frames
                    // fall into the else branch and switch state when it ends.
                    Transition.start(1, 2, 100);
                    ready = true;
                }
            }
        } else if (!Transition.isActive()) {
            FrameController.setState(2, 0);
        }

        // Effects get the clamped frame time, not the sum of 4 ms steps, so they may run up to 3
        // ms ahead of or behind the simulation.
        MusicPlayer.update((int) frameTime);
        Leaderboard.advance((int) frameTime);

        FrameLimiter.limitFrame();
    }
}
