package e.a.a.a.timing;

import app.achievement.PublishScoreTask;
import audio.MediaPlayerPool;
import audio.SoundManager;
import app.effects.ButtonState;
import app.effects.FullGameBilling;
import app.effects.Leaderboard;
import app.effects.ParticleSystem;
import app.effects.SoundEffects;
import app.effects.Transition;
import app.physics.sim.Toast;
import app.scene2.GameEngine;
import app.scene2.IntroScreen;
import app.scene2.LoadingScene;
import app.scene2.PlayScene;
import app.storage3.AssetFileCache;
import app.util.tables.AngleTable;
import app.util.tables.LocaleGate;
import app.util.tables.SeedRandom;
import game.progress2.FlagBits;
import game.progress2.TileMap;
import gl.texture.FontTables;
import gl.texture.TextureCache;

/**
 * Manages the high-level state machine of the game.
 * Each state has init/update/cleanup functions; -1 means shutdown.
 */
public final class FrameController {

    /** Current running state index. */
    public static int state = -2;

    /** Requested target state. */
    public static int mode;

    /** Set by {@link #setState}; makes the next {@link #update()} switch states. */
    private static boolean firstFrame = true;

    /**
     * Performs one-time engine initialisation of the game subsystems and
     * requests the first state.
     */
    public static void initialize() {
        Leaderboard.reset();
        LocaleGate.setLocaleState(0);
        MediaPlayerPool.init();
        // Fixed seed, so sequences from SeedRandom repeat on each start.
        SeedRandom.seed = 0L;
        AssetFileCache.init();
        TextureCache.load();
        // Depends on TextureCache having loaded, since it runs after it and replaces the state 0
        // set above.
        LocaleGate.setLocaleState(LocaleGate.getLocaleFlag());

        FontTables.init();

        FontTables.loadFont(0, (short) 664, (short) 27470, (byte) 15, (short) 9618);
        FontTables.loadFont(1, (short) 665, (short) -23122, (byte) 10, (short) -5262);

        ButtonState.initialize();
        AngleTable.initTables();
        FlagBits.localFlags = 3;
        FlagBits.sharedFlags = 0;
        TileMap.init();
        SoundEffects.reset();
        SoundEffects.enableGroup(0);

        Transition.reset();
        ParticleSystem.init();
        Toast.initPool();

        // Without save data or without shared flag 1, flag 4 is turned on; flag 1 is then forced
        // on regardless.
        if (!PublishScoreTask.readSaveData() || !FlagBits.isSharedFlag(1)) {
            FlagBits.setSharedFlag(4, true);
        }
        FlagBits.setSharedFlag(1, true);

        FullGameBilling.start();

        // State 4 has only an init action, which immediately requests state 1, so the first
        // visible state is the intro.
        setState(4, 0);
    }

    /**
     * Requests a state transition. Takes effect on the next {@link #update()} call.
     *
     * @param targetState  state index to transition to (0–4)
     * @param param        state-specific parameter
     */
    public static void setState(int targetState, int param) {
        mode      = targetState;
        FrameController.step  = param;
        // The switch happens on the next update; calling this twice in one frame keeps only the
        // last target.
        FrameController.firstFrame = true;
    }

    /** State-specific argument, the {@code param} of {@link #setState}. */
    private static int step;

    /**
     * Dispatches the 'init', 'update', or 'cleanup' sub-function
     * for the module identified by {@code state}.
     * <p>
     * Sub-function codes: {@code 0=init, 1=update, 2=cleanup}.
     */
    private static void dispatch(int state, int action) {
        // Covers the initial -2 and shutdown -1, so the first frame runs no cleanup.
        if (state < 0) {
            return;
        }
        switch (state) {
            case 0:
                switch (action) {
                    case 0:  GameEngine.start(step);   break;
                    case 1:  GameEngine.update();      break;
                    case 2:  GameEngine.shutdown();    break;
                }
                break;
            case 1:
                switch (action) {
                    case 0:  IntroScreen.start();   break;
                    case 1:  IntroScreen.update();  break;
                    case 2:  IntroScreen.stop();    break;
                }
                break;
            case 2:
                switch (action) {
                    case 0:  PlayScene.enter();   break;
                    case 1:  PlayScene.update();  break;
                    case 2:  PlayScene.exit();    break;
                }
                break;
            case 3:
                switch (action) {
                    // Only states 0 and 3 use step on init.
                    case 0:  LoadingScene.enterStage(step); break;
                    case 1:  LoadingScene.update();         break;
                    case 2:  LoadingScene.exit();           break;
                }
                break;
            case 4:
                switch (action) {
                    case 0:  setState(1, 0); break;
                }
                break;
        }
    }

    /**
     * Main update function, called once per frame.
     *
     * @return {@code false} on a frame that switched states, unless the engine
     *         was shut down (state == -1); {@code true} otherwise
     */
    public static boolean update() {
        boolean result;
        if (firstFrame) {
            firstFrame = false;
            // Cleanup runs before state changes, so the old module always tears down before the
            // new one starts.
            dispatch(state, 2);   // cleanup old state
            state = mode;
            dispatch(state, 0);   // init new state
            result = false;
        } else {
            dispatch(state, 1);   // update current state
            result = true;
        }

        // Shutdown is entered by switching to state -1; release then repeats on every later frame
        // while state stays -1.
        if (state == -1) {       // shutdown
            SoundManager.stopAll();
            SoundManager.updateAudio();
            ParticleSystem.release();
            Toast.releasePool();
            AngleTable.releaseTables();
            TextureCache.unloadRange(621, 2);
            SoundEffects.disableAll();
            result = true;
        }
        return result;
    }
}
