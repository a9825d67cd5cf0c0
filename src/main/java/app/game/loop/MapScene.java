/*
 * Runs the in-level game scene. start loads sprites, audio and the first level, or a recorded
 * replay in demo mode. onTick advances the world in fixed 4 ms steps, draws it and drives two
 * Timeline scripts, and release undoes start. All state is static and shared, so start must run
 * before any input or tick call. Touch and key events go to the first taker among SceneManager,
 * the open dialog, the button panel and the physics world. runTimeline turns script values into
 * dialogs, level loads, demo cycling, store requests and the exit fade, and leaving the scene
 * hands exitResult to GameController.
 */
package app.game.loop;

import app.banner.BannerController;
import app.bundle.BfcReader;
import app.engine.FrameLimiter;
import app.engine.GameController;
import app.engine.GameTimer;
import app.game.effects.Actor;
import app.game.effects.KeyframeTrack;
import app.game.effects.Notice;
import app.game.effects.EffectController;
import app.game.effects.PhysicsWorld;
import app.game.effects.Polygon;
import app.game.effects.SceneLoader;
import app.game.effects.SoundVoices;
import app.game.effects.TileBoard;
import a.a.a.b.flags.AchievementChecker;
import a.a.a.b.flags.Flags;
import a.a.a.b.flags.ResearchState;
import app.game.sprite.Panel;
import app.game.sprite.Sprite;
import app.graphics.BitmapFont;
import app.graphics.GlGraphics;
import app.graphics.SpriteManager;
import app.input.TouchInput;
import app.math.StringTable;
import app.render.Countdown;
import app.render.KeyState;
import app.render.LeaderboardManager;
import app.render.MusicPlayer;
import app.render.ParticleSystem;
import app.render.ShufflePlaylist;
import app.render.SoundGroups;
import app.render.StoreLoader;
import app.render.Timeline;
import app.screen.GameScreen;
import app.screen.DialogWindow;
import app.screen.SceneManager;

public final class MapScene {
    /**
     * Leftover part of a 4 ms step after the last tick, in 1/256 units, so it is always 0, 64, 128
     * or 192; it is set only while the world is not muted.
     */
    public static int interpolation;
    private static Panel panel;
    private static Sprite menuButton;
    private static Sprite retryButton;
    private static GameScreen dialogContent;
    // 0 = playing, 1 = pause menu open, 2 = leaving the scene
    private static int state;
    private static boolean levelIntroStarted;
    /**
     * Index of the current level into ResearchState. Opcode 10 advances it, and in demo mode it is
     * replaced by the replay's getEndFrame value.
     */
    private static int level;
    /**
     * savedProgress and savedLevel are captured when a demo loop starts (opcode 13) and restored
     * when a demo-ending dialog returns.
     */
    private static int savedProgress;
    private static int savedLevel;
    /**
     * Passed to GameController when the exit fade ends: -1 selects state 2 with 0, and any other
     * value selects state 3 with that value.
     */
    private static int exitResult;
    /**
     * lastTime and accumulator turn wall time into whole 4 ms steps; start resets both so the
     * first tick does not count loading time.
     */
    private static long lastTime;
    private static long accumulator;
    /**
     * Milliseconds of idleness left before the idle-restart script runs; it is reset to 2000
     * whenever the board is not idle.
     */
    private static int idleTimer;
    private static PhysicsWorld screen;
    /**
     * True while a recorded replay drives the world; it disables achievements and keeps the retry
     * button hidden.
     */
    private static boolean demoMode;
    private static boolean demoQueued;
    private static KeyframeTrack replay;
    /**
     * True while demo levels cycle through demoIds; opcode 14 loads the next replay only when this
     * is set.
     */
    private static boolean demoLoop;
    private static int demoIndex;
    private static short[] demoIds;
    /**
     * Set from the second operand of opcode 4. An on-top dialog is drawn after the countdown and
     * its result is handled in the step loop as soon as it closes, while other dialogs are drawn
     * under the particles and wait for opcode 5.
     */
    private static boolean dialogOnTop;
    private static DialogWindow dialog;
    /**
     * timeline carries the main scene script and sideTimeline runs the store flow beside it;
     * onTick ticks both only while state is 0.
     */
    private static Timeline timeline;
    private static Timeline sideTimeline;
    private static int[] touchLayout = {2, 0, 0, 65535, 65535, 1, 0};
    private static int[] playlist = {0, 1, 2};
    /**
     * Scripts loaded into the timelines; runTimeline interprets the values they yield.
     */
    private static final int[] SCRIPT_RESTART = new int[] {0, 0, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 6, 0, 0, 0, 0};
    private static final int[] SCRIPT_IDLE_RESTART = new int[] {12, 0, 25, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 6, 0, 0, 0, 0};
    private static final int[] SCRIPT_NEXT_DEMO = new int[] {0, 3000, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 14, 0, 0, 0, 0};
    private static final int[] SCRIPT_NEXT_LEVEL = new int[] {0, 0, 0, 0, 0, 8, 0, 2, 2, 120, 9, 0, 0, 0, 0, 10, 0, 0, 0, 0, 6, 0, 0, 0, 0};
    private static final int[] SCRIPT_FADE_IN = new int[] {8, 0, -1, 1, 120, 9, 0, 0, 0, 0, 1, 0, 0, 0, 0};
    private static final int[] SCRIPT_LEVEL_CLEAR = new int[] {2, 0, 0, 0, 0, 11, 0, 0, 0, 0, 4, 1000, 2, 0, 0, 16, 0, 0, 0, 0, 5, 0, 0, 0, 0};
    private static final int[] SCRIPT_START_DEMO = new int[] {2, 0, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 13, 0, 0, 0, 0, 14, 0, 0, 0, 0};
    private static final int[] SCRIPT_DEMO_END = new int[] {2, 0, 0, 0, 0, 7, 3000, 0, 0, 0};
    private static final int[] SCRIPT_STORE = new int[] {4, 0, 8, 1, 0, 128, 0, 0, 0, 0, 129, 0, 0, 0, 0, 5, 0, 0, 0, 0, 4, 500, 5, 1, 0};
    private static final int[] SCRIPT_VERIFY = new int[] {4, 0, 6, 1, 0, 130, 0, 0, 0, 0, 129, 0, 0, 0, 0};
    private static final int[] SCRIPT_ERROR = new int[] {4, 0, 7, 1, 0};

    /**
     * Undoes start. Pooled effects are freed only if a world was loaded, the replay and timeline
     * are dropped, and the same seven sprite ranges that start preloads are unloaded.
     */
    public static void release() {
        if (screen != null) {
            EffectController.clearPools();
        }
        replay = null;
        SoundVoices.releaseVoices();
        SceneManager.release();
        TouchInput.setLayout(-1, (int[])null);
        timeline = null;
        MusicPlayer.unloadTracks();
        SoundGroups.disableGroup(2);
        Polygon.clear();
        TileBoard.release();
        SpriteManager.unloadRange(463, 87);
        SpriteManager.unloadRange(550, 4);
        SpriteManager.unloadRange(258, 16);
        SpriteManager.unloadRange(0, 258);
        SpriteManager.unloadRange(356, 7);
        SpriteManager.unloadRange(346, 10);
        SpriteManager.unloadRange(458, 5);
        timeline = null;
        // Banner calls in this class all sit behind flag 4.
        if (Flags.hasFlag(4)) {
            BannerController.hideBanner();
        }

    }

    /**
     * Resets the scene state, loads resources, builds the two-button panel and loads the first
     * level. demoMode must be set beforehand, and resetFlags clears it. When demoMode is false,
     * startLevel is played. When it is true, a replay is loaded, its getStartFrame value selects
     * the research progress and its getEndFrame value becomes the level.
     */
    public static void start(int startLevel) {
        state = 0;
        exitResult = -1;
        idleTimer = 2000;
        demoLoop = false;
        timeline = new Timeline();
        sideTimeline = new Timeline();
        SpriteManager.preloadRange(0, 258);
        SpriteManager.preloadRange(258, 16);
        SpriteManager.preloadRange(356, 7);
        SpriteManager.preloadRange(550, 4);
        SpriteManager.preloadRange(463, 87);
        SpriteManager.preloadRange(346, 10);
        SpriteManager.preloadRange(458, 5);
        BitmapFont.loadFont(0, (short)664, (short)27470, (byte)12, (short)9618);
        TouchInput.setLayout(0, touchLayout);
        SoundGroups.enableGroup(2);
        MusicPlayer.setState(3, 20480);
        ShufflePlaylist.shuffle(playlist);
        ShufflePlaylist.setEnabled(true);
        Actor.initSequences();
        TileBoard.initialize();
        SceneManager.initialize(1);
        Polygon.load();
        SoundVoices.createVoices();
        panel = new Panel(3, 0, 0, 800, 480, 0, 0, 4);
        // Both buttons sit a quarter of sprite 551's width in from the right edge. For example, a
        // 100 px width gives a margin of 25, placing retry at (775, 455) and menu at (775, 25).
        int margin = SpriteManager.getSpriteWidth(551) >> 2;
        retryButton = new Sprite(0, 0, 551, 0);
        menuButton = new Sprite(2, 0, 553, 1);
        panel.addChild(retryButton, 800 - margin, 480 - margin, 51);
        panel.addChild(menuButton, 800 - margin, margin, 19);
        panel.setMode(2);
        timeline = new Timeline();
        if (!demoMode) {
            level = startLevel;
            loadLevel();
        } else if (demoMode) {
            replay = new KeyframeTrack();
            replay.load((int[])null);
            ResearchState.select(replay.getStartFrame());
            level = replay.getEndFrame();
            loadLevel();
        }

        // The opening countdown is started here so that input is ignored until it ends.
        Countdown.start(1, 1, 100);
        dialog = null;
        StoreLoader.clearState();
        lastTime = GameTimer.now();
        accumulator = 0L;
        // Achievements are disabled for the whole replay when starting in demo mode.
        AchievementChecker.setDisabled(demoMode);
    }

    /**
     * Only the first pointer counts, and all touches are ignored while the countdown runs. The
     * press goes to SceneManager or the dialog when either is active. Otherwise the panel takes
     * it, and only a press the panel refuses reaches the world, converted to camera coordinates.
     */
    public static void onTouchDown(int x, int y, int pointer) {
        if (pointer <= 0 && !Countdown.isRunning()) {
            // touch coordinates come in 16.16 fractions of the screen
            x *= 800;
            // For example, x = 32768 (half the width) gives 32768 * 800 >> 16 = 400 px; y maps
            // onto 480 px in the same way.
            x >>= 16;
            y *= 480;
            y >>= 16;
            if (SceneManager.getActive()) {
                SceneManager.isPressed(x, y);
            } else if (dialog != null) {
                dialog.onPress(x, y);
            } else if (!panel.pressAt(x, y)) {
                screen.onPress(screen.getCamera().fromScreenX(x), screen.getCamera().fromScreenY(y));
            }

        }
    }

    /**
     * Acts on a closed dialog according to its type and result, then dismisses any GameScreen
     * content built for a type-2 dialog. It is reached from opcode 5, or from the step loop in
     * onTick for on-top dialogs.
     */
    private static void handleDialogResult(DialogWindow finished) {
        switch (finished.getType()) {
            case 2:
                switch (finished.getResult()) {
                    case 1:
                        // With flag 4 set, finishing every sixteenth level starts the demo loop
                        // and runs the store script on sideTimeline instead of moving on. For
                        // example, at level 15, (15 + 1) % 16 == 0; at any other level the
                        // next-level script runs.
                        if (!Flags.hasFlag(4) || (level + 1) % 16 != 0) {
                            timeline.load(SCRIPT_NEXT_LEVEL);
                            break;
                        }
                        timeline.load(SCRIPT_START_DEMO);
                        sideTimeline.load(SCRIPT_STORE);
                        sideTimeline.start();
                        break;
                    case 2:
                        timeline.load(SCRIPT_RESTART);
                        break;
                    case 3:
                        beginExit();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (finished.getResult()) {
                    case 1:
                        // Result 1 loads the verify script on sideTimeline, which is started only
                        // if it is not already running.
                        sideTimeline.load(SCRIPT_VERIFY);
                        if (!sideTimeline.isRunning()) {
                            sideTimeline.start();
                        }
                        break;
                    case 2:
                        // Result 2 leaves demo mode: the flags and achievements are reset, and the
                        // level and progress saved by opcode 13 are restored before the next-level
                        // script runs.
                        demoLoop = false;
                        demoMode = false;
                        AchievementChecker.setDisabled(false);
                        replay = null;
                        level = savedLevel;
                        ResearchState.select(savedProgress);
                        unlockNextLevels();
                        timeline.load(SCRIPT_NEXT_LEVEL);
                        if (!timeline.isRunning()) {
                            timeline.start();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // A type-6 result other than 1 restarts the main timeline on the error script,
                // unless flag 1 is set; every other case leaves demo mode the same way as type 5
                // result 2.
                if (finished.getResult() != 1 && !Flags.hasFlag(1)) {
                    timeline.reset();
                    timeline.load(SCRIPT_ERROR);
                    timeline.start();
                    break;
                }
                demoLoop = false;
                demoMode = false;
                AchievementChecker.setDisabled(false);
                replay = null;
                level = savedLevel;
                ResearchState.select(savedProgress);
                unlockNextLevels();
                timeline.load(SCRIPT_NEXT_LEVEL);
                if (!timeline.isRunning()) {
                    timeline.start();
                }
                break;
            case 7:
                beginExit();
                break;
            default:
                break;
        }

        // The GameScreen exists only for type-2 dialogs and is dropped after any dialog result.
        if (dialogContent != null) {
            dialogContent.dismissDialog();
            dialogContent = null;
        }
    }

    /**
     * Advances a script by elapsed ms, then executes each value the track has reached, in order,
     * until advance returns false, and clamps the position afterward. Opcodes 5, 9 and 129 pause
     * the track to wait on a dialog, the countdown or the store loader, and unpause it when the
     * wait ends. Opcodes 6 and 14 replace the running script with the fade-in script partway
     * through the loop.
     */
    private static void runTimeline(Timeline track, int elapsed) {
        if (track != null) {
            track.tick(elapsed);

            while (track.isFinished()) {
                switch (track.currentValue()) {
                    case 0:
                        screen.setMuted(true);
                        if (Flags.hasFlag(4)) {
                            BannerController.hideBanner();
                        }
                        break;
                    case 1:
                        screen.setMuted(false);
                        if (Flags.hasFlag(4)) {
                            BannerController.showBanner();
                        }
                        break;
                    case 2:
                        screen.setActive(false);
                        break;
                    case 3:
                        screen.setActive(true);
                        break;
                    case 4:
                        DialogWindow opened;
                        // The first operand picks the dialog type; an unknown type opens nothing
                        // and leaves the current dialog as it is.
                        switch (track.readValue(0)) {
                            case 2:
                                dialogContent = new GameScreen();
                                opened = new DialogWindow(2, dialogContent.getRootPanel());
                                break;
                            case 5:
                                opened = DialogWindow.createMessage(5, "" + StringTable.getString(116) + StringTable.getString(6));
                                break;
                            case 6:
                                opened = DialogWindow.createChoice(6, StringTable.getString(80), StringTable.getString(83));
                                break;
                            case 7:
                                opened = DialogWindow.createOptionDialog(7, true, StringTable.getString(77), StoreLoader.getErrorMessage());
                                break;
                            case 8:
                                opened = DialogWindow.createChoice(8, null, StringTable.getString(78));
                                break;
                            default:
                                opened = null;
                                break;
                        }

                        if (opened != null) {
                            dialogOnTop = track.readValue(1) != 0;
                            dialog = opened;
                            opened.open();
                        }
                        break;
                    case 5:
                        // While the dialog is open the track stays paused on this value; once the
                        // dialog closes, its result is handled and the dialog cleared, so the
                        // script can continue.
                        boolean waiting = false;
                        if (dialog != null) {
                            if (dialog.isOpen()) {
                                waiting = true;
                            } else {
                                handleDialogResult(dialog);
                                dialog = null;
                            }
                        }

                        track.setPaused(waiting);
                        break;
                    case 6:
                        loadLevel();
                        track.load(SCRIPT_FADE_IN);
                        break;
                    case 7:
                        beginExit();
                        break;
                    case 8:
                        int mode = track.readValue(0);
                        // A negative first operand reuses the countdown's current mode.
                        if (mode < 0) {
                            mode = Countdown.getMode();
                        }

                        Countdown.start(mode, track.readValue(1), track.readValue(2));
                        break;
                    case 9:
                        // Holds the script until the countdown has finished.
                        track.setPaused(Countdown.isRunning());
                        break;
                    case 10:
                        ++level;
                        break;
                    case 11:
                        // Claiming the last level sets exitResult to 1 when fewer entries are
                        // known than new, or to 2 otherwise. An earned achievement then overrides
                        // it with 0. The combo count is stored only when it beats the saved tier.
                        if (ResearchState.claim(level) && ResearchState.length() - 1 == level) {
                            if (ResearchState.countKnown() < ResearchState.countNew()) {
                                exitResult = 1;
                            } else {
                                exitResult = 2;
                            }
                        }

                        unlockNextLevels();
                        int best = ResearchState.getTier(level);
                        if (screen.getComboCount() > best) {
                            ResearchState.setLevel(level, screen.getComboCount());
                        }

                        if (checkAchievements()) {
                            exitResult = 0;
                        }

                        AchievementChecker.checkTechs();
                        if (Flags.hasFlag(4)) {
                            BannerController.hideBanner();
                        }
                        break;
                    case 12:
                        SoundGroups.play(track.readValue(0));
                        break;
                    case 13:
                        // Saves the level and progress so a demo-ending dialog can restore them,
                        // and reuses any existing replay object.
                        demoIndex = 0;
                        demoIds = BfcReader.readShortArray((short) -19377);
                        demoLoop = true;
                        demoMode = true;
                        AchievementChecker.setDisabled(true);
                        demoQueued = false;
                        savedProgress = ResearchState.getCurrent();
                        savedLevel = level;
                        if (replay == null) {
                            replay = new KeyframeTrack();
                        }
                        break;
                    case 14:
                        if (demoLoop) {
                            // Demo ids are played in order and wrap around; with three ids the
                            // indices go 0, 1, 2, 0. The fade-in script is loaded even when the
                            // loop is off.
                            int[] data = KeyframeTrack.readEvents(demoIds[demoIndex]);
                            replay.load(data);
                            ResearchState.select(replay.getStartFrame());
                            level = replay.getEndFrame();
                            loadLevel();
                            ++demoIndex;
                            if (demoIndex >= demoIds.length) {
                                demoIndex = 0;
                            }
                        }

                        track.load(SCRIPT_FADE_IN);
                        break;
                    case 16:
                        ResearchState.flush();
                        break;
                    case 128:
                        StoreLoader.startLoad();
                        break;
                    case 129:
                        // Keeps the track paused until the store loader is done. It then unpauses
                        // and, if the dialog is still open, sets result 1 on success or 0 on
                        // error.
                        if (dialog != null) {
                            if (StoreLoader.isDone()) {
                                if (dialog.isOpen()) {
                                    track.setPaused(false);
                                    if (!StoreLoader.hasError()) {
                                        dialog.setResult(1);
                                    } else {
                                        dialog.setResult(0);
                                    }
                                }
                            } else {
                                track.setPaused(true);
                            }
                        }
                        break;
                    case 130:
                        // If verification cannot start, the track is reset onto the error script
                        // and this pass ends at once, skipping clampPosition.
                        if (!StoreLoader.startVerify()) {
                            track.reset();
                            track.load(SCRIPT_ERROR);
                            track.start();
                            return;
                        }
                        break;
                    default:
                        break;
                }

                if (!track.advance()) {
                    break;
                }
            }

            track.clampPosition();
        }

    }

    public static PhysicsWorld getScreen() {
        return screen;
    }

    /**
     * Keys follow the same routing as touches. With no scene or dialog active, keys 8 and 9 mark
     * the menu and retry buttons, and every key is still passed to the world.
     */
    public static void onKeyDown(int key) {
        if (SceneManager.getActive()) {
            SceneManager.isKeyPressed(key);
        } else if (dialog != null) {
            dialog.onKeyDown(key);
        } else {
            if (key == 8) {
                menuButton.markActive();
            }

            if (key == 9) {
                retryButton.markActive();
            }

            screen.onKey(key);
        }
    }

    public static void onTouchMove(int x, int y, int pointer) {
        if (pointer <= 0 && !Countdown.isRunning()) {
            x *= 800;
            x >>= 16;
            y *= 480;
            y >>= 16;
            if (SceneManager.getActive()) {
                SceneManager.isHeld(x, y);
            } else if (dialog != null) {
                dialog.onDrag(x, y);
            } else if (!panel.dragTo(x, y)) {
                screen.onDrag(screen.getCamera().fromScreenX(x), screen.getCamera().fromScreenY(y));
            }

        }
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Releasing key 8 or 9 sets the matching button pending; key releases never reach the world.
     */
    public static void onKeyUp(int key) {
        if (SceneManager.getActive()) {
            SceneManager.isKeyReleased(key);
        } else if (dialog != null) {
            dialog.onKeyUp(key);
        } else {
            if (key == 8) {
                menuButton.setPending();
            }

            if (key == 9) {
                retryButton.setPending();
            }

        }
    }

    public static void onTouchUp(int x, int y, int pointer) {
        if (pointer <= 0 && !Countdown.isRunning()) {
            x *= 800;
            x >>= 16;
            y *= 480;
            y >>= 16;
            if (SceneManager.getActive()) {
                SceneManager.isReleased(x, y);
            } else if (dialog != null) {
                dialog.onRelease(x, y);
            } else if (!panel.release(x, y)) {
                screen.onRelease(screen.getCamera().fromScreenX(x), screen.getCamera().fromScreenY(y));
            }

        }
    }

    /**
     * start reads demoMode, so calling this first makes the next start play a normal level.
     */
    public static void resetFlags() {
        demoMode = false;
        demoQueued = false;
    }

    /**
     * Runs one frame: the elapsed time is used up in 4 ms steps, then the state machine runs, the
     * frame is drawn, idle and button state are updated, and the timelines and audio are ticked.
     * The gap is capped at 500 ms, so a stall produces at most 125 steps.
     */
    public static void onTick() {
        long now = GameTimer.now();
        long elapsed = now - lastTime;
        if (elapsed > 500L) {
            elapsed = 500L;
        }

        lastTime = now;
        accumulator += elapsed;
        KeyState.poll();

        // simulation runs in fixed 4 ms steps
        while (accumulator >= 4L) {
            panel.updateScroll(4);
            if (state == 0) {
                if (screen != null && !screen.isMuted()) {
                    // Replay input is applied before each world step.
                    if (replay != null && replay.isActive()) {
                        replay.update(screen);
                    }

                    screen.step(4);
                    SoundVoices.updateVoices(4);
                }

                if (dialog != null) {
                    dialog.update(4);
                    if (dialogContent != null) {
                        dialogContent.update(4, dialog);
                    }

                    // On-top dialogs are resolved here, on the first step after they close.
                    if (dialogOnTop && !dialog.isOpen()) {
                        handleDialogResult(dialog);
                        dialog = null;
                    }
                }
            }

            Countdown.tick(4);
            SceneManager.update(4);
            accumulator -= 4L;
        }

        switch (state) {
            case 0:
                if (!screen.isMuted()) {
                    // For example, 2 ms left over gives (2 << 8) / 4 = 128, which is half a step.
                    interpolation = (int)((accumulator << 8) / 4L);
                }

                // When a replay stops playing, a single demo leaves the scene, while the demo loop
                // queues the next demo unless a script is already running.
                if (demoMode && !replay.isPlaying()) {
                    if (!demoLoop) {
                        beginExit();
                    } else if (!timeline.isRunning()) {
                        timeline.load(SCRIPT_NEXT_DEMO);
                        timeline.start();
                    }
                }

                // The first time the world reports a focus after loadLevel, exactly one script is
                // chosen: the level-clear script in normal play, the demo-end script for a single
                // demo, or the next-demo script in the loop.
                if (screen.getFocus() != null && !levelIntroStarted) {
                    updateButtons();
                    levelIntroStarted = true;
                    if (!demoMode) {
                        timeline.load(SCRIPT_LEVEL_CLEAR);
                    } else if (!demoLoop) {
                        timeline.load(SCRIPT_DEMO_END);
                    } else {
                        timeline.load(SCRIPT_NEXT_DEMO);
                    }

                    timeline.start();
                }
                break;
            case 1:
                // Waits for the pause menu to close; a pop value of -1 leaves the scene, and any
                // other value resumes play.
                if (!SceneManager.getActive()) {
                    if (SceneManager.getPopPending() == -1) {
                        beginExit();
                    } else {
                        EffectController.setPaused(false);
                        state = 0;
                    }
                }
                break;
            case 2:
                // The hand-off waits for the fade started by beginExit to finish.
                if (!Countdown.isRunning()) {
                    if (exitResult < 0) {
                        GameController.setState(2, 0);
                    } else {
                        GameController.setState(3, exitResult);
                    }
                }
                break;
            default:
                break;
        }

        // The scene and panel are skipped only while a type-2 dialog is in state 2, the same state
        // in which the shade below is drawn at full alpha.
        if (dialog == null || dialog.getType() != 2 || dialog.getState() != 2) {
            GlGraphics.setColor(0);
            GlGraphics.fillScreen();
            if (screen != null) {
                screen.render();
            }

            panel.paint();
        }

        if (dialog != null && !dialogOnTop) {
            if (dialog.getType() == 2 && dialog.getState() != 0) {
                // darken the whole screen behind the dialog
                int scale = 52428800 / SpriteManager.getSpriteWidth(490);
                SpriteManager.drawSprite(490, 0, 0, 0, (dialog.getState() != 2 ? dialog.getProgress() : 65536) * 255 >> 16, scale);
            }

            dialog.refresh();
        }

        ParticleSystem.render(null, 4);
        SceneManager.render();
        Countdown.draw();
        if (dialog != null && dialogOnTop) {
            dialog.refresh();
        }

        Notice.draw();
        // The board counts as idle only with no points, a settled world, no update count, and no
        // script or scene running.
        boolean idle = screen.getTotalPoints() == 0 && screen.isSettled() && screen.getUpdateCount() == 0 && !timeline.isRunning() && !SceneManager.getActive();
        if (!idle) {
            idleTimer = 2000;
            // The menu button shows unless the demo loop runs, and the retry button shows only
            // after a hit outside demo mode.
            if (!SceneManager.getActive() && !timeline.isRunning() && state == 0) {
                if (!demoLoop) {
                    menuButton.setFlagsMask(1);
                }

                if (screen.getHits() > 0 && state == 0) {
                    if (!demoMode) {
                        retryButton.setFlagsMask(1);
                    }
                } else {
                    retryButton.setFlagsMask(0);
                }
            }

            handleButtons();
        } else {
            // Counts down by the elapsed ms. After 2000 ms of idleness outside demo mode, the
            // idle-restart script runs and both buttons are hidden.
            idleTimer = (int)((long)idleTimer - elapsed);
            if (idleTimer < 0 && !demoMode) {
                timeline.load(SCRIPT_IDLE_RESTART);
                timeline.start();
                retryButton.setFlagsMask(0);
                menuButton.setFlagsMask(0);
            } else {
                handleButtons();
            }
        }

        // Scripts only advance while playing, so the pause menu and the exit fade freeze both
        // timelines.
        if (state == 0) {
            runTimeline(timeline, (int)elapsed);
            runTimeline(sideTimeline, (int)elapsed);
        }

        MusicPlayer.update((int)elapsed);
        ShufflePlaylist.next();
        Notice.update((int)elapsed);
        StoreLoader.poll();
        LeaderboardManager.processCommands((int)elapsed);
        FrameLimiter.limitFrameRate();
    }

    public static void restartLevel() {
        timeline.load(SCRIPT_RESTART);
        timeline.start();
        updateButtons();
    }

    /**
     * True when level + 1 is still a valid index into ResearchState.
     */
    public static boolean hasNextLevel() {
        return level + 1 < ResearchState.length();
    }

    /**
     * Stops the playlist and music, starts the fade-out countdown and enters state 2; onTick hands
     * off to GameController once that countdown ends.
     */
    private static void beginExit() {
        ShufflePlaylist.setEnabled(false);
        MusicPlayer.requestStop();
        Countdown.start(1, 2, 120);
        state = 2;
    }

    /**
     * Hides retry and shows the menu button except during the demo loop.
     */
    private static void updateButtons() {
        retryButton.setFlagsMask(0);
        if (!demoLoop) {
            menuButton.setFlagsMask(1);
        } else {
            menuButton.setFlagsMask(0);
        }

    }

    /**
     * Acts on the panel child pressed this frame only while playing with no scene or script
     * running. Sprite id 0 restarts the level, 1 loads the next level, and 2 pauses the effects
     * and pushes scene 5 as the pause menu. In every other situation both buttons are hidden.
     */
    private static void handleButtons() {
        if (!SceneManager.getActive() && !timeline.isRunning() && state == 0) {
            Sprite selected = panel.getPressedChild();
            switch (selected != null ? selected.getSpriteId() : -1) {
                case 0:
                    restartLevel();
                    break;
                case 1:
                    timeline.load(SCRIPT_NEXT_LEVEL);
                    timeline.start();
                    updateButtons();
                    break;
                case 2:
                    if (state == 0) {
                        state = 1;
                        EffectController.setPaused(true);
                        SceneManager.push(5);
                    }
                    break;
                default:
                    break;
            }
        } else {
            menuButton.setFlagsMask(0);
            retryButton.setFlagsMask(0);
        }

    }

    /**
     * Replaces the world with the scene for the current level. Effect pools are cleared before the
     * old world is dropped, and levelIntroStarted is reset so onTick picks one end-of-level script
     * for the new level.
     */
    private static void loadLevel() {
        if (Flags.hasFlag(4)) {
            BannerController.showBanner();
        }

        levelIntroStarted = false;
        ParticleSystem.clear();
        if (screen != null) {
            EffectController.clearPools();
            screen = null;
        }

        screen = SceneLoader.loadScene(ResearchState.getValue(level));
        screen.resetView();
        EffectController.initWorld(screen);
        screen.wakeAll();
        KeyState.clearAll();
        // Keys are cleared before key 6 is sent, so the new world starts with no held input.
        screen.onKey(6);
    }

    /**
     * Marks the current and the following level known when they exist. Without flag 1, only
     * indices below 16 are unlocked, so at level 15 only 15 is marked.
     */
    private static void unlockNextLevels() {
        for (int offset = 0; offset <= 1; ++offset) {
            if (level + offset < ResearchState.length() && (Flags.hasFlag(1) || level + offset < 16)) {
                ResearchState.markKnown(level + offset);
            }
        }
    }

    /**
     * Awards each not-yet-known entry whose reward the summed level values reach. Each award sets
     * bit 0x80 in known and posts a notice numbered from 1. Returns whether any entry was awarded.
     */
    private static boolean checkAchievements() {
        int total = ResearchState.sumLevels();
        boolean earned = false;

        for (int index = 0; index < ResearchState.countNew(); ++index) {
            if (!ResearchState.isKnown(index) && total >= ResearchState.getReward(index)) {
                ResearchState.known[index] |= 0x80;
                Notice.add(StringTable.getString(85) + (index + 1), 1, 0, 50);
                earned = true;
            }
        }

        return earned;
    }
}
