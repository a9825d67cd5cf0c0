/*
 * Drives the game as a state machine. initialize sets up the global systems and requests the load
 * state, and update is called once per frame to run the active screen. setState only stores the
 * target state and sub-state. The next update releases the current screen and starts the new one,
 * and only the frame after that begins its per-frame updates. dispatch maps each state and command
 * pair to the matching screen's start, tick or release call, while the init and deinit states map
 * to nothing.
 */
package app.engine;

import a.a.a.b.flags.Flags;
import a.a.a.b.flags.ResearchState;
import app.audio.AudioManager;
import app.audio.MediaPlayerPool;
import app.bundle.BfcReader;
import app.bundle.DataWriter;
import app.game.effects.Notice;
import app.game.loop.GameLoop;
import app.game.loop.LevelScreen;
import app.game.loop.MapScene;
import app.game.loop.TitleScene;
import app.graphics.BitmapFont;
import app.graphics.SpriteManager;
import app.math.LanguageSetup;
import app.math.RandomLcg;
import app.math.TrigTable;
import app.render.Countdown;
import app.render.KeyState;
import app.render.LeaderboardManager;
import app.render.ParticleSystem;
import app.render.SoundGroups;
import app.render.StoreLoader;

/** Top-level state machine dispatcher. */
public final class GameController {

    // ---- state ids ----
    private static final int S_INIT = -2, S_DEINIT = -1,
        S_WORLD = 0, S_MENU = 1, S_GAME = 2, S_LEVEL = 3, S_LOAD = 4;

    /**
     * Commands passed to dispatch: start a screen, run one frame of it, or release it.
     */
    private static final int CMD_INIT = 0, CMD_UPDATE = 1, CMD_DEINIT = 2;

    // ---- current/pending state ----
    public static int state;
    /**
     * Passed to the start method of the world and level screens when they are entered.
     */
    private static int subState;
    /**
     * Starts true, so the first update performs a transition. initialize must run first; otherwise
     * state still holds its default 0 and the world screen would start.
     */
    private static boolean pendingFlag = true;
    /**
     * Starts as the init state, whose release does nothing, so the first transition has no screen
     * to release.
     */
    public static int currentState = S_INIT;

    /** Initialize all global systems and switch to the load state. */
    public static void initialize() {
        LeaderboardManager.reset();
        LanguageSetup.setLanguage(0);
        MediaPlayerPool.init();

        // Zeroing the shared seed makes the random sequence the same on every start.
        RandomLcg.seed = 0;
        BfcReader.init();
        SpriteManager.loadSprites();
        LanguageSetup.setLanguage(LanguageSetup.getLanguageId());
        BitmapFont.init();
        BitmapFont.loadFont(0, (short)0x298, (short)0x6B4E, (byte)0xC, (short)0x2592);
        BitmapFont.loadFont(1, (short)0x299, (short)0xA5AE, (byte)0x8, (short)0xEB72);
        KeyState.init();
        TrigTable.init();

        Flags.extraFlags = 3;
        Flags.flags = 0;
        ResearchState.init();
        SoundGroups.reset();
        SoundGroups.enableGroup(0);
        Countdown.init();
        ParticleSystem.init();
        Notice.initPool();

        // Flag 4 is set when saved data fails to load or lacks flag 1; flag 1 is then set in every
        // case.
        if (!DataWriter.loadGameData() || !Flags.hasFlag(1)) {
            Flags.setFlag(4, true);
        }
        Flags.setFlag(1, true);
        StoreLoader.init();

        // The load state's start requests the menu at once, so the menu starts on the second
        // update after this call.
        setState(S_LOAD, 0);
    }

    /**
     * Only records the request; the switch happens on the next update, and a later call in the
     * same frame overrides an earlier one.
     */
    public static void setState(int newState, int newSubState) {
        state = newState;
        subState = newSubState;
        pendingFlag = true;
    }

    /** Dispatch a sub-command to the active screen. */
    private static void dispatch(int stateId, int cmd) {
        switch (stateId) {
            case S_INIT:
            case S_DEINIT:
                break;
            case S_WORLD:
                switch (cmd) {
                    case CMD_INIT: MapScene.start(subState); break;
                    case CMD_UPDATE: MapScene.onTick(); break;
                    case CMD_DEINIT: MapScene.release(); break;
                }
                break;
            case S_MENU:
                switch (cmd) {
                    case CMD_INIT: TitleScene.init(); break;
                    case CMD_UPDATE: TitleScene.update(); break;
                    case CMD_DEINIT: TitleScene.release(); break;
                }
                break;
            case S_GAME:
                switch (cmd) {
                    case CMD_INIT: GameLoop.init(); break;
                    case CMD_UPDATE: GameLoop.update(); break;
                    case CMD_DEINIT: GameLoop.shutdown(); break;
                }
                break;
            case S_LEVEL:
                switch (cmd) {
                    case CMD_INIT: LevelScreen.start(subState); break;
                    case CMD_UPDATE: LevelScreen.update(); break;
                    case CMD_DEINIT: LevelScreen.dispose(); break;
                }
                break;
            case S_LOAD:
                switch (cmd) {
                    // This works because update clears the pending flag before dispatching, so the
                    // new request survives to the next frame.
                    case CMD_INIT: setState(S_MENU, 0); break;
                    case CMD_UPDATE: break;
                    case CMD_DEINIT: break;
                }
                break;
        }
    }

    /** Run one frame. Returns false on a frame that switched states, except into the deinit state. */
    public static boolean update() {
        boolean result;
        // A transition frame runs only release and start, with no per-frame update for either
        // screen.
        if (pendingFlag) {
            pendingFlag = false;
            dispatch(currentState, CMD_DEINIT);
            currentState = state;
            dispatch(currentState, CMD_INIT);
            result = false;
        } else {
            dispatch(currentState, CMD_UPDATE);
            result = true;
        }

        // Checked after dispatch, so cleanup runs on the frame that enters deinit and on every
        // later update while it stays there, each returning true.
        if (currentState == S_DEINIT) {
            AudioManager.stopAll();
            AudioManager.updateAudio();
            ParticleSystem.release();
            Notice.clearPool();
            TrigTable.release();
            SpriteManager.unloadRange(0x26D, 2);
            SoundGroups.disableAllGroups();
            result = true;
        }
        return result;
    }
}
