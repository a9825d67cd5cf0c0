/*
 * Runs the gameplay screen with static state shared by all its methods. begin loads sprites, font
 * and audio, builds a HUD with two corner buttons and loads a stage from the current step, or from
 * replay data when replay mode is on. tick steps the stage, effect screens, wipe and scene manager
 * in fixed 4 ms slices, then acts on the mode (0 playing, 1 scene overlay, 2 leaving), draws,
 * tracks idleness and button state, and runs two Sequencer scripts. Script commands turn stage
 * updates on and off, show effect screens, run wipes, finish and load levels, drive replays and a
 * purchase check. Input handlers scale coordinates to 960x540 and route them to whichever layer is
 * on top.
 */
package app.loop2;

import app.effect2.CommandTrack;
import app.effect2.Creature;
import app.effect2.DamageText;
import app.effect2.EffectController;
import app.effect2.Polygon;
import app.effect2.SpriteWorld;
import app.effect2.TileRenderer;
import app.effect2.Toast;
import app.effect2.WorldLoader;
import app.game.menu.MainMenuScreen;
import app.game.menu.SceneManager;
import app.game.menu.Screen;
import app.layout.ScrollPanel;
import app.layout.Widget;
import app.sound.KeyState;
import app.sound.LeaderboardManager;
import app.sound.MusicPlayer;
import app.sound.ParticleSystem;
import app.sound.PurchaseFlow;
import app.sound.Sequencer;
import app.sound.Shuffler;
import app.sound.SoundEffects;
import app.sound.Wipe;
import app.timing2.FrameLimiter;
import app.timing2.GameClock;
import app.timing2.GameLoop;
import app.util2.StringTable;
import d.a.a.a.banner.BannerControl;
import d.a.a.a.graphics.FontData;
import d.a.a.a.graphics.Renderer;
import d.a.a.a.graphics.TextureManager;
import d.a.a.a.storage.AssetArchive;
import game.progress.AchievementChecker;
import game.progress.FlagBits;
import game.progress.TileMap;
import input.TouchInput;

public final class Game {

    // fraction of the pending time step, in 1/256 units
    public static int frameFraction;

    private static ScrollPanel hud;
    private static Widget topButton;
    private static Widget bottomButton;
    private static MainMenuScreen recorder;
    /**
     * 0 while playing, 1 while a SceneManager scene is open from the HUD, 2 after enterPaused
     * while the closing wipe runs before the screen changes.
     */
    private static int mode;
    /**
     * Cleared by loadStage; set once the stage reports a last selection, so the end-of-level
     * script is queued only once per loaded stage.
     */
    private static boolean stageLoaded;
    private static int step;
    /**
     * savedStep and replayStart hold the layer and step in use before a replay began, so leaving
     * the replay can return the player to them.
     */
    private static int savedStep;
    private static int replayStart;
    /**
     * Passed to the next screen when leaving: -1 leads to screen 2, otherwise screen 3 gets this
     * value; command 11 sets it to 1 or 2 on the final step and checkUnlocks forces it to 0.
     */
    private static int resultCode;
    private static long lastTime;
    private static long accumulator;
    /**
     * Milliseconds of inactivity left before the idle restart script runs; reset to 2000 whenever
     * anything is happening.
     */
    private static int idleTimer;
    private static SpriteWorld stage;
    private static boolean replayMode;
    private static boolean replayPending;
    private static CommandTrack replayer;
    private static boolean recording;
    private static int replayIndex;
    private static short[] replayData;
    /**
     * True when the active effect screen was started with a nonzero second argument; tick then
     * resolves it itself as soon as it closes, and it is drawn after the wipe.
     */
    private static boolean blocking;
    private static Screen activeEffect;
    private static Sequencer mainTrack;
    private static Sequencer auxTrack;

    /**
     * channelOrder is shuffled in place by begin, so its order changes each time the game mode
     * starts.
     */
    private static int[] channelInit = new int[] { 2, 0, 0, 65535, 65535, 1, 0 };
    private static int[] channelOrder = new int[] { 0, 1, 2 };

    // script records: command id, delay, three arguments

    private static final int[] RESTART_SCRIPT = new int[] {
        0, 0, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 6, 0, 0, 0, 0
    };

    /**
     * Plays sound 25, then does the same as RESTART_SCRIPT: command 0, wipe(1, 2, 120), wait for
     * the wipe, reload the stage.
     */
    private static final int[] IDLE_RESTART_SCRIPT = new int[] {
        12, 0, 25, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 6, 0, 0, 0, 0
    };

    /**
     * Waits 3000 ms before command 0, then wipes and plays the next replay entry via command 14.
     */
    private static final int[] NEXT_REPLAY_SCRIPT = new int[] {
        0, 3000, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 14, 0, 0, 0, 0
    };

    /**
     * Same as a restart but uses wipe mode 2 and runs command 10 first, so the stage that command
     * 6 loads is the next step.
     */
    private static final int[] NEXT_LEVEL_SCRIPT = new int[] {
        0, 0, 0, 0, 0, 8, 0, 2, 2, 120, 9, 0, 0, 0, 0, 10, 0, 0, 0, 0, 6, 0, 0, 0, 0
    };

    /**
     * The wipe mode argument -1 reuses the current wipe mode; after the wipe, command 1 turns
     * stage updates back on.
     */
    private static final int[] STAGE_INTRO_SCRIPT = new int[] {
        8, 0, -1, 1, 120, 9, 0, 0, 0, 0, 1, 0, 0, 0, 0
    };

    /**
     * Stops props, runs the level-finished bookkeeping, after 1000 ms shows effect screen 2
     * without blocking, notifies the tile map and waits for that screen to close.
     */
    private static final int[] LEVEL_COMPLETE_SCRIPT = new int[] {
        2, 0, 0, 0, 0, 11, 0, 0, 0, 0, 4, 1000, 2, 0, 0, 16, 0, 0, 0, 0, 5, 0, 0, 0, 0
    };

    private static final int[] START_REPLAY_SCRIPT = new int[] {
        2, 0, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 13, 0, 0, 0, 0, 14, 0, 0, 0, 0
    };

    private static final int[] REPLAY_END_SCRIPT = new int[] {
        2, 0, 0, 0, 0, 7, 3000, 0, 0, 0
    };

    /**
     * Shows effect 8 as blocking, starts the purchase check, holds until it finishes, waits for
     * the screen, then after 500 ms shows effect 5.
     */
    private static final int[] PURCHASE_CHECK_SCRIPT = new int[] {
        4, 0, 8, 1, 0, 128, 0, 0, 0, 0, 129, 0, 0, 0, 0, 5, 0, 0, 0, 0, 4, 500, 5, 1, 0
    };

    private static final int[] PURCHASE_QUERY_SCRIPT = new int[] {
        4, 0, 6, 1, 0, 130, 0, 0, 0, 0, 129, 0, 0, 0, 0
    };

    private static final int[] PURCHASE_FAILED_SCRIPT = new int[] {
        4, 0, 7, 1, 0
    };

    public Game() {
    }

    // cleanup
    public static void release() {
        if (stage != null) 
            EffectController.stopAllSounds();

        replayer = null;
        DamageText.releasePool();
        SceneManager.reset();
        TouchInput.setZones(-1, null);
        mainTrack = null;
        MusicPlayer.release();
        SoundEffects.disableGroup(2);
        Polygon.clear();
        TileRenderer.release();
        TextureManager.unloadSpriteRange(463, 87);
        TextureManager.unloadSpriteRange(550, 4);
        TextureManager.unloadSpriteRange(258, 16);
        TextureManager.unloadSpriteRange(0, 258);
        TextureManager.unloadSpriteRange(356, 7);
        TextureManager.unloadSpriteRange(346, 10);
        TextureManager.unloadSpriteRange(458, 5);
        mainTrack = null;
        if (FlagBits.isFlagSet(4)) {
            BannerControl.hide();
        }
    }

    // enter game mode
    public static void begin(int startStep) {
        // Each call resets the mode, result, idle timer and both script tracks, so a new session
        // never inherits a previous one's state.
        mode = 0;
        resultCode = -1;
        idleTimer = 2000;
        recording = false;
        mainTrack = new Sequencer();
        auxTrack = new Sequencer();
        TextureManager.loadSpriteRange(0, 258);
        TextureManager.loadSpriteRange(258, 16);
        TextureManager.loadSpriteRange(356, 7);
        TextureManager.loadSpriteRange(550, 4);
        TextureManager.loadSpriteRange(463, 87);
        TextureManager.loadSpriteRange(346, 10);
        TextureManager.loadSpriteRange(458, 5);
        FontData.loadFont(0, (short) 664, (short) 27470, (byte) 12, (short) 9618);

        TouchInput.setZones(0, channelInit);
        SoundEffects.enableGroup(2);
        MusicPlayer.setState(3, 20480);
        Shuffler.shuffle(channelOrder);
        Shuffler.setEnabled(true);
        Creature.init();
        TileRenderer.init();
        SceneManager.enterMode(1);
        Polygon.load();
        DamageText.initPool();
        hud = new ScrollPanel(3, 0, 0, 960, 540, 0, 0, 4);

        // Both buttons are inset by a quarter of sprite 551's width from the right edge, one at
        // the bottom and one at the top.
        int half = TextureManager.getSpriteWidth(551) >> 2;
        bottomButton = new Widget(0, 0, 551, 0);
        topButton = new Widget(2, 0, 553, 1);
        hud.addChild(bottomButton, 960 - half, 540 - half, 51);
        hud.addChild(topButton, 960 - half, half, 19);
        hud.setMode(2);
        mainTrack = new Sequencer();

        // In replay mode the layer and step come from the replayer's start and end ticks instead
        // of startStep.
        if (!replayMode) {
            step = startStep;
            loadStage();
        } else if (replayMode) {
            replayer = new CommandTrack();
            replayer.load((int[]) null);
            TileMap.selectLayer(replayer.getStartTick());
            step = replayer.getEndTick();
            loadStage();
        }

        Wipe.start(1, 1, 100);
        activeEffect = null;
        PurchaseFlow.reset();
        lastTime = GameClock.getRealTime();
        accumulator = 0L;
        // Achievements are not checked while a replay is playing.
        AchievementChecker.setDisabled(replayMode);
    }

    // (x, y) scaled 65536 <> 960 x 540
    public static void onTouchPressed(int x, int y, int pointerId) {
        // one touch only
        if (pointerId > 0 || Wipe.isActive()) {
            return;
        }
        // scale [0..65536] <> [0..960] (or 540)
        x = x * 960 >> 16;
        y = y * 540 >> 16;

        // Routing order is scene manager, then the active effect screen, then the HUD; the stage
        // gets the touch in world coordinates only when the HUD does not take it.
        if (SceneManager.isActive()) {
            SceneManager.onTouchPressed(x, y);
        } else if (activeEffect != null) {
            activeEffect.handleTap(x, y);
        } else if (!hud.onPress(x, y)) {
            stage.beginTouch(stage.getCamera().toWorldX(x), stage.getCamera().toWorldY(y));
        }
    }

    // end scene
    private static void runEffect(Screen screen) {
        switch (screen.getScreenId()) {
            case 2:
                switch (screen.getResult()) {
                    case 1:
                        boolean hasMore = true;
                        // With flag 4 set, every 16th step ends in the replay and purchase path:
                        // step 15 gives (15 + 1) % 16 == 0, step 14 does not.
                        if (FlagBits.isFlagSet(4) && (step + 1) % 16 == 0) {
                            hasMore = false;
                        }
                        if (hasMore) {
                            mainTrack.load(NEXT_LEVEL_SCRIPT);
                        } else {
                            mainTrack.load(START_REPLAY_SCRIPT);
                            auxTrack.load(PURCHASE_CHECK_SCRIPT);
                            auxTrack.start();
                        }
                        break;
                    case 2:
                        mainTrack.load(RESTART_SCRIPT);
                        break;
                    case 3:
                        enterPaused();
                        break;
                }
                break;
            case 5:
                switch (screen.getResult()) {
                    case 1:
                        auxTrack.load(PURCHASE_QUERY_SCRIPT);
                        if (!auxTrack.isActive()) {
                            auxTrack.start();
                        }
                        break;
                    // Leaving the replay restores the step and layer saved by command 13, reveals
                    // steps ahead and continues with the next-level script.
                    case 2:
                        recording = false;
                        replayMode = false;
                        replayer = null;
                        step = replayStart;
                        TileMap.selectLayer(savedStep);
                        preloadSteps();
                        mainTrack.load(NEXT_LEVEL_SCRIPT);
                        if (!mainTrack.isActive()) {
                            mainTrack.start();
                        }
                        break;
                }
                break;
            case 6:
                // The purchase outcome counts as failed only if the screen result is not 1 and
                // flag 1 is still unset; otherwise the player returns from the replay as in screen
                // 5's second result.
                if (screen.getResult() != 1
                        && !FlagBits.isFlagSet(1)) {
                    mainTrack.reset();
                    mainTrack.load(PURCHASE_FAILED_SCRIPT);
                    mainTrack.start();
                } else {
                    recording = false;
                    replayMode = false;
                    replayer = null;
                    step = replayStart;
                    TileMap.selectLayer(savedStep);
                    preloadSteps();
                    mainTrack.load(NEXT_LEVEL_SCRIPT);
                    if (!mainTrack.isActive()) {
                        mainTrack.start();
                    }
                }
                break;
            case 7:
                enterPaused();
                break;
        }
        // Any menu created for effect 2 has its timer cancelled once any effect resolves.
        if (recorder != null) {
            recorder.cancelTimer();
            recorder = null;
        }
    }

    /**
     * Advances the script clock by frameDelta, then runs every command whose time has come,
     * reading its three arguments with getEntry(0..2); the loop stops when next() reports no more
     * commands.
     */
    private static void runScript(Sequencer tl, int frameDelta) {
        if (tl == null) {
            return;
        }
        tl.tick(frameDelta);
        while (tl.isExpired()) {
            switch (tl.getCurrent()) {
                case 0: // system on
                    // tick only updates the stage while getEnabled is false, so command 0 stops
                    // stage updates and command 1 resumes them.
                    stage.setEnabled(true);
                    if (FlagBits.isFlagSet(4)) {
                        BannerControl.hide();
                    }
                    break;
                case 1: // system off
                    stage.setEnabled(false);
                    if (FlagBits.isFlagSet(4)) {
                        BannerControl.show();
                    }
                    break;
                case 2: // props off
                    stage.setActive(false);
                    break;
                case 3: // props on
                    stage.setActive(true);
                    break;
                case 4: // show effect
                    Screen effect = null;

                    switch (tl.getEntry(0)) {
                        case 2:
                            recorder = new MainMenuScreen();
                            effect = new Screen(2, recorder.getRoot());
                            break;
                        case 5:
                            String targetLabel = "" + StringTable.getString(116);
                            String resultLabel = targetLabel + StringTable.getString(6);
                            effect = Screen.createMessageScreen(5, resultLabel);
                            break;
                        case 6:
                            effect = Screen.createTextScreen(6, StringTable.getString(80), StringTable.getString(83));
                            break;
                        case 7:
                            effect = Screen.createDialogScreen(7, true, StringTable.getString(77), PurchaseFlow.getErrorMessage());
                            break;
                        case 8:
                            effect = Screen.createTextScreen(8, null, StringTable.getString(78));
                            break;
                    }
                    if (effect != null) {
                        // A nonzero second argument makes the screen blocking, which lets tick
                        // resolve it without a wait command.
                        blocking = tl.getEntry(1) != 0;
                        activeEffect = effect;
                        effect.start();
                    }
                    break;
                case 5: // wait for effect
                    boolean effectActive = false;
                    if (activeEffect != null) {
                        if (activeEffect.isActive()) {
                            effectActive = true;
                        } else {
                            runEffect(activeEffect);
                            activeEffect = null;
                            effectActive = false;
                        }
                    }
                    // Holds the script on this command until the effect closes; a closed one is
                    // resolved here first.
                    tl.setHolding(effectActive);
                    break;
                case 6:
                    loadStage();
                    // Loading the intro script replaces the current one mid-loop, so the following
                    // next() continues in the intro.
                    tl.load(STAGE_INTRO_SCRIPT);
                    break;
                case 7: // abort
                    enterPaused();
                    break;
                case 8: // wipe
                    int wipeArg = tl.getEntry(0);
                    if (wipeArg < 0) {
                        wipeArg = Wipe.getMode();
                    }
                    Wipe.start(wipeArg, tl.getEntry(1), tl.getEntry(2));
                    break;
                case 9: // wait for wipe
                    tl.setHolding(Wipe.isActive());
                    break;
                case 10:
                    step++;
                    break;
                case 11: // level finished
                    // Marking the final step's tile decides the result: 1 if some tiles are still
                    // hidden, 2 if all are revealed.
                    if (TileMap.testAndSetMarked(step) && TileMap.getTileIdCount() - 1 == step) {
                        if (TileMap.countRevealed() < TileMap.getTileCount()) {
                            resultCode = 1;
                        } else {
                            resultCode = 2;
                        }
                    }
                    preloadSteps();

                    int layerKind = TileMap.getLayerKind(step);
                    // Keeps the best count: the stored tile kind is overwritten only when this run
                    // collected more.
                    if (stage.getCollectCount() > layerKind) {
                        TileMap.setTileKind(step, stage.getCollectCount());
                    }
                    if (checkUnlocks()) {
                        resultCode = 0;
                    }

                    AchievementChecker.checkGridAchievements();

                    if (FlagBits.isFlagSet(4)) {
                        BannerControl.hide();
                    }
                    break;
                case 12: // play sound
                    SoundEffects.playDefault(tl.getEntry(0));
                    break;
                case 13: // start replay
                    replayIndex = 0;
                    // Replay mode starts at entry 0 of the archived list; the current layer and
                    // step are saved first so they can be restored later.
                    replayData = AssetArchive.readShortArray((short) -19377);
                    recording = true;
                    replayMode = true;
                    replayPending = false;
                    savedStep = TileMap.getCurrentLayer();
                    replayStart = step;
                    if (replayer == null) {
                        replayer = new CommandTrack();
                    }
                    break;
                case 14: // play script
                    if (recording) {
                        // Loads one replay entry, takes its layer and step, and wraps to entry 0
                        // after the last, so replays repeat in a cycle.
                        int[] commands = CommandTrack.readCommands(replayData[replayIndex]);
                        replayer.load(commands);
                        TileMap.selectLayer(replayer.getStartTick());
                        step = replayer.getEndTick();
                        loadStage();
                        replayIndex++;
                        if (replayIndex >= replayData.length) {
                            replayIndex = 0;
                        }
                    }
                    tl.load(STAGE_INTRO_SCRIPT);
                    break;
                case 16:
                    TileMap.notifyChanged();
                    break;
                case 128:
                    PurchaseFlow.beginCheck();
                    break;
                case 129:
                    if (activeEffect != null) {
                        if (PurchaseFlow.isDone()) {
                            if (activeEffect.isActive()) {
                                // Once the purchase check is done, the still-open screen gets
                                // result 1 on success or 0 on error and the script is released;
                                // until then it is held.
                                tl.setHolding(false);
                                if (!PurchaseFlow.hasError()) {
                                    activeEffect.setResult(1);
                                } else {
                                    activeEffect.setResult(0);
                                }
                            }
                        } else {
                            tl.setHolding(true);
                        }
                    }
                    break;
                case 130:
                    if (!PurchaseFlow.queryFullGame()) {
                        // A failed query replaces this script with the failure dialog and returns
                        // at once, skipping clampIndex for the replaced script.
                        tl.reset();
                        tl.load(PURCHASE_FAILED_SCRIPT);
                        tl.start();
                        return;
                    }
                    break;
            }
            if (!tl.next()) {
                break;
            }
        }
        tl.clampIndex();
    }

    public static SpriteWorld getStage() {
        return stage;
    }

    public static void onKeyPressed(int keyCode) {
        if (SceneManager.isActive()) {
            SceneManager.onKeyPressed(keyCode);
        } else if (activeEffect != null) {
            // Like touches, keys go to the scene, then the effect screen, then to the HUD buttons
            // and the stage.
            activeEffect.isKeyPressed(keyCode);
        } else {
            if (keyCode == 8) {
                topButton.activate();
            }
            if (keyCode == 9) {
                bottomButton.activate();
            }
            stage.onCommand(keyCode);
        }
    }

    // (x, y) scaled 65536 <> 960 x 540
    public static void onTouchReleased(int x, int y, int pointerId) {
        if (pointerId > 0 || Wipe.isActive()) {
            return;
        }
        x = x * 960 >> 16;
        y = y * 540 >> 16;

        if (SceneManager.isActive()) {
            SceneManager.onTouchReleased(x, y);
        } else if (activeEffect != null) {
            // The release is handed to the HUD's onDrag and to the stage only when the HUD does
            // not take it.
            activeEffect.isOverButton(x, y);
        } else if (!hud.onDrag(x, y)) {
            stage.releaseTouch(stage.getCamera().toWorldX(x), stage.getCamera().toWorldY(y));
        }
    }

    public static int getStep() {
        return step;
    }

    public static void onKeyReleased(int keyCode) {
        if (SceneManager.isActive()) {
            SceneManager.onKeyReleased(keyCode);
        } else if (activeEffect != null) {
            activeEffect.isKeyReleased(keyCode);
        } else {
            if (keyCode == 8) {
                topButton.trigger();
            }
            if (keyCode == 9) {
                bottomButton.trigger();
            }
        }
    }

    // (x, y) scaled 65536 <> 960 x 540
    public static void onTouchMoved(int x, int y, int pointerId) {
        if (pointerId > 0 || Wipe.isActive()) {
            return;
        }
        x = x * 960 >> 16;
        y = y * 540 >> 16;

        if (SceneManager.isActive()) {
            SceneManager.onTouchMoved(x, y);
        } else if (activeEffect != null) {
            activeEffect.isTouchPressed(x, y);
        } else if (!hud.onRelease(x, y)) {
            stage.moveTouch(stage.getCamera().toWorldX(x), stage.getCamera().toWorldY(y));
        }
    }

    public static void clearReplay() {
        replayMode = false;
        replayPending = false;
    }

    /**
     * Runs one frame: fixed 4 ms updates, mode handling, drawing, idle and button logic, then both
     * scripts and the per-frame services.
     */
    public static void tick() {
        int timeStep = 4;
        long now = GameClock.getRealTime();
        long dt = now - lastTime;
        // The 500 ms cap bounds catch-up work after a stall; the same capped dt feeds the idle
        // timer, scripts and music.
        if (dt > 500L) {
            dt = 500L;
        }
        lastTime = now;
        accumulator += dt;
        KeyState.updateKeys();
        while (accumulator >= timeStep) {
            hud.scrollBy(timeStep);
            if (mode == 0) {
                if (stage != null && !stage.getEnabled()) {
                    // Replay input is applied before the stage update in the same slice, so a
                    // replay drives the stage in step order.
                    if (replayer != null && replayer.isPlaying()) {
                        replayer.process(stage);
                    }
                    stage.update(timeStep);
                    DamageText.tick(timeStep);
                }
                if (activeEffect != null) {
                    activeEffect.update(timeStep);
                    if (recorder != null) {
                        recorder.update(timeStep, activeEffect);
                    }
                    if (blocking && !activeEffect.isActive()) {
                        runEffect(activeEffect);
                        activeEffect = null;
                    }
                }
            }
            Wipe.update(timeStep);
            SceneManager.update(timeStep);
            accumulator -= timeStep;
        }
        switch (mode) {
            case 0:
                if (!stage.getEnabled()) {
                    // Fraction of the next step already elapsed, in 1/256: accumulator 2 with a 4
                    // ms step gives (2 << 8) / 4 = 128, halfway.
                    frameFraction = (int) ((accumulator << 8) / timeStep);
                }
                // When a replay ends, a single replay exits the game, while a cycle of replays
                // queues the next one if no script is running.
                if (replayMode && !replayer.isActive()) {
                    if (!recording) {
                        enterPaused();
                    } else if (!mainTrack.isActive()) {
                        mainTrack.load(NEXT_REPLAY_SCRIPT);
                        mainTrack.start();
                    }
                }
                if (stage.getLastSelected() != null && !stageLoaded) {
                    updateButtons();
                    stageLoaded = true;
                    // The end-of-stage script depends on how the stage is played: normal play gets
                    // the level-complete flow, a single replay ends, and a replay cycle moves on.
                    if (!replayMode) {
                        mainTrack.load(LEVEL_COMPLETE_SCRIPT);
                    } else if (!recording) {
                        mainTrack.load(REPLAY_END_SCRIPT);
                    } else {
                        mainTrack.load(NEXT_REPLAY_SCRIPT);
                    }
                    mainTrack.start();
                }
                break;
            case 1:
                if (!SceneManager.isActive()) {
                    // A scene result of -1 leaves the game; any other result unmutes and resumes
                    // play.
                    if (SceneManager.getTransitionResult() == -1) {
                        enterPaused();
                    } else {
                        EffectController.setMuted(false);
                        mode = 0;
                    }
                }
                break;
            case 2:
                if (!Wipe.isActive()) {
                    // Switches screens only after enterPaused's wipe completes; resultCode picks
                    // the target.
                    if (resultCode < 0) {
                        GameLoop.setScreen(2, 0);
                    } else {
                        GameLoop.setScreen(3, resultCode);
                    }
                }
                break;
        }
        // While effect screen 2 is in phase 2 the world and HUD are not drawn.
        if (activeEffect == null || activeEffect.getScreenId() != 2 || activeEffect.getPhase() != 2) {
            Renderer.setColor(0x0000);
            Renderer.fillScreen();
            if (stage != null) {
                stage.draw();
            }
            hud.paint();
        }
        if (activeEffect != null && !blocking) {
            if (activeEffect.getScreenId() == 2 && activeEffect != null
                    && activeEffect.getScreenId() == 2
                    && activeEffect.getPhase() != 0) {
                int spriteId = 490;
                int textureWidth = TextureManager.getSpriteWidth(spriteId);
                short targetW = 960;
                // Scales sprite 490 to the screen width in 16.16: a 480-wide sprite gives 131072,
                // which is 2.0.
                int scale = ((targetW << 16) / textureWidth);

                // Alpha follows the screen's progress until phase 2, then stays at 255; progress
                // 32768 gives 127.
                int alpha = 255 * (activeEffect.getPhase() != 2 ? activeEffect.getProgress() : 65536) >> 16;

                TextureManager.drawSprite(spriteId, 0, 0, 0, alpha, scale);
            }
            activeEffect.closeWindow();
        }
        ParticleSystem.render(null, timeStep);
        SceneManager.draw();
        Wipe.render();
        if (activeEffect != null && blocking) {
            activeEffect.closeWindow();
        }
        Toast.draw();
        // The player counts as idle only when the stage has no hits, fixed items or activity and
        // neither a script nor a scene is running.
        boolean idle = stage.getHitCount() == 0 && stage.isIdle() && stage.getFixedCount() == 0 && !mainTrack.isActive() && !SceneManager.isActive();
        if (idle) {
            // The long dt is narrowed to int by the compound assignment; being idle for 2000 ms of
            // capped time triggers the restart outside replay mode.
            idleTimer -= dt;
            if (idleTimer < 0 && !replayMode) {
                mainTrack.load(IDLE_RESTART_SCRIPT);
                mainTrack.start();
                bottomButton.setMode(0);
                topButton.setMode(0);
            } else {
                advance();
            }
        } else {
            idleTimer = 2000;
            if (!SceneManager.isActive() && !mainTrack.isActive() && mode == 0) {
                if (!recording) {
                    topButton.setMode(1);
                }
                // The bottom button is offered only after at least one launch and never during a
                // replay; the top button is hidden while replays cycle.
                if (stage.getLaunchCount() > 0 && mode == 0) {
                    if (!replayMode) {
                        bottomButton.setMode(1);
                    }
                } else {
                    bottomButton.setMode(0);
                }
            }
            advance();
        }
        if (mode == 0) {
            // Scripts run only while playing, so a scene overlay or the leaving state freezes
            // them.
            runScript(mainTrack, (int) dt);
            runScript(auxTrack, (int) dt);
        }
        MusicPlayer.update((int) dt);
        Shuffler.advance();
        Toast.advance((int) dt);
        PurchaseFlow.poll();
        LeaderboardManager.update((int) dt);
        FrameLimiter.waitForFrame();
    }

    public static void restartLevel() {
        mainTrack.load(RESTART_SCRIPT);
        mainTrack.start();
        updateButtons();
    }

    public static boolean hasNextLevel() {
        // Example: with 20 tile ids, step 18 has a next level and step 19 does not.
        return step + 1 < TileMap.getTileIdCount();
    }

    // ----------------------------------------------------- helpers

    private static void enterPaused() {
        Shuffler.setEnabled(false);
        MusicPlayer.requestStop();
        Wipe.start(1, 2, 120);
        mode = 2;
    }

    private static void updateButtons() {
        bottomButton.setMode(0);
        if (!recording) {
            topButton.setMode(1);
        } else {
            topButton.setMode(0);
        }
    }

    /**
     * Acts on the HUD's focused widget only when play is idle of scripts and scenes; otherwise
     * both buttons are disabled. Layer 0 restarts, 1 goes to the next level, 2 opens scene 5 and
     * enters mode 1.
     */
    private static void advance() {
        if (SceneManager.isActive() || mainTrack.isActive() || mode != 0) {
            topButton.setMode(0);
            bottomButton.setMode(0);
            return;
        }
        Widget focused = hud.findFocusable();

        int layer = focused != null ? focused.getLayer() : -1;
        switch (layer) {
            case 0:
                restartLevel();
                break;
            case 1:
                mainTrack.load(NEXT_LEVEL_SCRIPT);
                mainTrack.start();
                updateButtons();
                break;
            case 2:
                if (mode == 0) {
                    mode = 1;
                    EffectController.setMuted(true);
                    SceneManager.show(5);
                }
                break;
        }
    }

    /**
     * Replaces the stage for the current step: sounds of the old stage stop before it is dropped,
     * the new world is loaded by tile id, effects are bound to it and held input is cleared.
     */
    private static void loadStage() {
        if (FlagBits.isFlagSet(4)) {
            BannerControl.show();
        }
        stageLoaded = false;
        ParticleSystem.reset();
        if (stage != null) {
            EffectController.stopAllSounds();
            stage = null;
        }
        stage = WorldLoader.loadWorld(TileMap.getTileId(step));
        stage.drawBackground();
        EffectController.init(stage);
        stage.sleepAll();
        KeyState.clearKeys();
        stage.onCommand(6);
    }

    /**
     * Reveals the current step and the next one if they exist; without flag 1 steps from 16 on
     * stay hidden, so at step 15 only 15 is revealed.
     */
    private static void preloadSteps() {
        for (int i = 0; i <= 1; i++) {
            if (step + i < TileMap.getTileIdCount() && (FlagBits.isFlagSet(1) || step + i < 16)) {
                TileMap.setRevealedInLayer(step + i);
            }
        }
    }

    /**
     * Any still-hidden tile whose threshold is met by the sum of tile kinds gets bit 128 and a
     * toast numbered from 1; returns whether any was unlocked.
     */
    private static boolean checkUnlocks() {
        int sum = TileMap.sumTileKinds();
        boolean unlocked = false;
        for (int i = 0; i < TileMap.getTileCount(); i++) {
            if (!TileMap.isRevealed(i) && sum >= TileMap.getTileArg3(i)) {
                TileMap.revealedFlags[i] |= 128;
                Toast.enqueue(StringTable.getString(85) + (i + 1), 1, 0, 50);
                unlocked = true;
            }
        }
        return unlocked;
    }
}
