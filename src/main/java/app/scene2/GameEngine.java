/*
 * Runs one level of play, or a replay, inside fixed 4 ms steps. Each frame, update() feeds timed
 * opcodes from two Timeline queues into runTrack. Those opcodes load scenes, start transitions,
 * open popups and advance the step. Popup choices come back through runTask, which appends more
 * opcode lists. Input is routed in order to SceneManager, the open popup, the button layout and
 * then the physics scene. The static fields are shared state, set up by start() and released by
 * shutdown(), so start() must run before update() or any input handler.
 */
package app.scene2;

import ads.BannerController;
import app.effects.ButtonState;
import app.effects.FullGameBilling;
import app.effects.Leaderboard;
import app.effects.MusicPlayer;
import app.effects.MusicPlaylist;
import app.effects.ParticleSystem;
import app.effects.SoundEffects;
import app.effects.Timeline;
import app.effects.Transition;
import app.physics.sim.ActorSequences;
import app.physics.sim.DigitVoice;
import app.physics.sim.EffectManager;
import app.physics.sim.PhysicsWorld;
import app.physics.sim.Polygon;
import app.physics.sim.SceneLoader;
import app.physics.sim.Sequencer;
import app.physics.sim.Toast;
import app.physics.sim.WorldTiles;
import app.ui.menu.MainMenuScreen;
import app.ui.menu.PopupWindow;
import app.ui.menu.SceneManager;
import app.ui2.Actor;
import app.ui2.LayoutContainer;
import app.storage3.AssetFileCache;
import app.util.tables.StringTable;
import e.a.a.a.timing.FrameClock;
import e.a.a.a.timing.FrameController;
import e.a.a.a.timing.FrameLimiter;
import game.progress2.AchievementChecker;
import game.progress2.FlagBits;
import game.progress2.TileMap;
import gl.texture.FontTables;
import gl.texture.GraphicsRenderer;
import gl.texture.TextureCache;
import input2.TouchInput;

public final class GameEngine {
    /**
     * Fraction of the next 4 ms step already accumulated, in 1/256 units (0..255), refreshed only
     * while the scene is simulating.
     */
    public static int progress;

    /**
     * 0 while playing, 1 while SceneManager scene 5 is pushed, and 2 while fading out before
     * handing control to FrameController.
     */
    private static int state;
    /**
     * Set when the scene first reports a last hit, so the end-of-level opcode list is appended
     * only once per loaded scene; loadScene clears it.
     */
    private static boolean loading;
    private static int step;
    /**
     * Stays -1 unless opcode 11 sets it, and it is passed to FrameController state 3 on exit. It
     * becomes 1 or 2 when the final step of the layer is revealed, depending on locked tiles
     * against level count, and 0 when new stages get flagged.
     */
    private static int outcome;
    /**
     * Step and level saved by opcode 13 and restored when leaving a replay from popup 5 or 6.
     */
    private static int savedStep;
    private static int savedIndex;

    private static PhysicsWorld scene;
    private static LayoutContainer layout;
    private static MainMenuScreen effect;
    private static Timeline primaryTrack;
    private static Timeline secondaryTrack;
    private static PopupWindow activeTask;

    private static long lastTime;
    private static long accumulator;
    /**
     * Milliseconds left before the idle timeout; it is reset to 2000 on every non-idle frame.
     */
    private static int idleTimer;
    private static boolean inReplay;
    private static boolean ended;
    /**
     * True for a replay that cycles through a table of recordings; it keeps the right button
     * disabled.
     */
    private static boolean scripted;
    private static Actor leftButton;
    private static Actor rightButton;
    private static Sequencer playback;

    /**
     * Recording ids read by opcode 13, stepped through by opcode 14, and wrapped back to 0 after
     * the last one.
     */
    private static short[] sequenceData;
    private static int sequenceIndex;
    /**
     * When a popup is opened with a nonzero second field, update() runs its task as soon as it
     * closes, instead of waiting for opcode 5. It is also drawn after the transition overlay.
     */
    private static boolean hasLiveTarget;

    /**
     * The opcode lists below are laid out in groups of five ints, and each group starts with an
     * opcode value that runTrack's switch handles.
     */
    private static final int[] pressOps = {0, 0, 0, 0, 0, 8, 0, 2, 2,
        120, 9, 0, 0, 0, 0, 10, 0, 0, 0, 0,
        6, 0, 0, 0, 0};

    private static final int[] stopOps = {8, 0, -1, 1, 120, 9, 0, 0, 0, 0,
        1, 0, 0, 0, 0};

    private static final int[] introOps = {2, 0, 0, 0, 0, 11, 0, 0, 0, 0,
        4, 1000, 2, 0, 0, 16, 0, 0, 0, 0,
        5, 0, 0, 0, 0};

    private static final int[] cycleOps = {2, 0, 0, 0, 0, 8, 0, 1, 2, 120,
        9, 0, 0, 0, 0, 13, 0, 0, 0, 0,
        14, 0, 0, 0, 0};

    private static final int[] startOps = {2, 0, 0, 0, 0, 7, 3000, 0, 0, 0};

    private static final int[] readyOps = {4, 0, 8, 1, 0, 128, 0, 0, 0, 0,
        129, 0, 0, 0, 0, 5, 0, 0, 0, 0,
        4, 500, 5, 1, 0};

    private static final int[] returnOps = {4, 0, 6, 1, 0, 130, 0, 0, 0, 0,
        129, 0, 0, 0, 0};

    private static final int[] exitOps = {4, 0, 7, 1, 0};

    private static final int[] idleOps = {0, 0, 0, 0, 0, 8, 0, 1, 2, 120,
        9, 0, 0, 0, 0, 6, 0, 0, 0, 0};

    private static final int[] timeoutOps = {12, 0, 25, 0, 0, 0, 0, 0, 0, 0,
        8, 0, 1, 2, 120, 9, 0, 0, 0, 0,
        6, 0, 0, 0, 0};

    private static final int[] waitOps = {0, 3000, 0, 0, 0, 8, 0, 1, 2, 120,
        9, 0, 0, 0, 0, 14, 0, 0, 0, 0};

    private static int[] initOps = {2, 0, 0, 65535, 65535, 1, 0};
    private static int[] trackIds = {0, 1, 2};

    /**
     * Acts on the choice made in a closed popup, keyed by the window id that opcode 4 gave it.
     * Window 2 offers next, restart or exit. Window 5 returns or leaves the replay, window 6
     * leaves the replay or exits, and window 7 exits. Any menu screen built for window 2 is
     * released afterwards.
     */
    private static void runTask(PopupWindow task) {
        switch (task.getWindowId()) {
            case 2:
                switch (task.getSelection()) {
                    case 1:
                        // With shared flag 4 set, every sixteenth step takes the longer cycle and
                        // also starts the secondary track. For example, step 15 gives (15 + 1) %
                        // 16 == 0.
                        boolean showAds = FlagBits.isSharedFlag(4) && (step + 1) % 16 == 0;
                        if (showAds) {
                            primaryTrack.append(cycleOps);
                            secondaryTrack.append(readyOps);
                            secondaryTrack.begin();
                        } else {
                            primaryTrack.append(pressOps);
                        }
                        break;
                    case 2:
                        primaryTrack.append(idleOps);
                        break;
                    case 3:
                        enterWaitState();
                        break;
                }
                break;
            case 5:
                switch (task.getSelection()) {
                    case 1:
                        // The secondary track may still be running from an earlier append, so
                        // begin() is called only when it is idle.
                        secondaryTrack.append(returnOps);
                        if (!secondaryTrack.isActive()) {
                            secondaryTrack.begin();
                        }
                        break;
                    case 2:
                        scripted = false;
                        inReplay = false;
                        playback = null;
                        // Leaving replay restores the step and level saved by opcode 13. As in
                        // case 6, the prefetch runs after step is restored.
                        step = savedStep;
                        TileMap.loadLevel(savedIndex);
                        prefetchSteps();
                        primaryTrack.append(pressOps);
                        if (!primaryTrack.isActive()) {
                            primaryTrack.begin();
                        }
                        break;
                }
                break;
            case 6:
                // Shared flag 1 forces the leave-replay path even without selection 1.
                if (task.getSelection() == 1 || FlagBits.isSharedFlag(1)) {
                    scripted = false;
                    inReplay = false;
                    playback = null;
                    step = savedStep;
                    TileMap.loadLevel(savedIndex);
                    prefetchSteps();
                    primaryTrack.append(pressOps);
                    if (!primaryTrack.isActive()) {
                        primaryTrack.begin();
                    }
                } else {
                    // The primary track is cleared first so that only the exit list runs.
                    primaryTrack.reset();
                    primaryTrack.append(exitOps);
                    primaryTrack.begin();
                }
                break;
            case 7:
                enterWaitState();
                break;
        }
        // Only a window-2 popup creates a menu screen, and clearing it here stops update() from
        // driving it further.
        if (effect != null) {
            effect.releaseDialog();
            effect = null;
        }
    }

    /**
     * Advances the track's clock by the elapsed milliseconds and runs every opcode that has come
     * due. A single call can therefore run several queued opcodes in one frame.
     */
    private static void runTrack(Timeline track, int elapsed) {
        if (track != null) {
            track.advanceTime(elapsed);

            // The loop stops when the track has no further entry to advance to, or when an opcode
            // such as 5, 9 or 129 pauses it.
            while (track.isExpired()) {
                switch (track.getCurrent()) {
                    case 0:
                        // update() simulates the scene only while isActive() is false, so opcode 0
                        // halts the simulation and opcode 1 resumes it.
                        scene.setActive(true);
                        if (FlagBits.isSharedFlag(4)) {
                            BannerController.hide();
                        }
                        break;
                    case 1:
                        scene.setActive(false);
                        if (FlagBits.isSharedFlag(4)) {
                            BannerController.show();
                        }
                        break;
                    case 2:
                        scene.setEnabled(false);
                        break;
                    case 3:
                        scene.setEnabled(true);
                        break;
                    case 4:
                        PopupWindow popup;
                        // The popup kind comes from the opcode's first field, and kinds 3 and 4
                        // open nothing.
                        switch (track.getField(0)) {
                            case 2:
                                effect = new MainMenuScreen();
                                popup = new PopupWindow(2, effect.getRootLayer());
                                break;
                            case 3:
                            case 4:
                            default:
                                popup = null;
                                break;
                            case 5:
                                String message = "" + StringTable.getString(116);
                                popup = PopupWindow.createMessage(5, message + StringTable.getString(6));
                                break;
                            case 6:
                                popup = PopupWindow.createTitledMessage(6, StringTable.getString(80), StringTable.getString(83));
                                break;
                            case 7:
                                popup = PopupWindow.createDialog(7, true, StringTable.getString(77), FullGameBilling.getError());
                                break;
                            case 8:
                                popup = PopupWindow.createTitledMessage(8, null, StringTable.getString(78));
                        }

                        if (popup != null) {
                            // The opcode's second field chooses between closing through update()
                            // and closing through opcode 5.
                            hasLiveTarget = track.getField(1) != 0;
                            activeTask = popup;
                            popup.open();
                        }
                        break;
                    case 5:
                        // Opcode 5 keeps the track paused while the popup is open, then runs its
                        // task once on the first expiry after it closes.
                        boolean waiting = false;
                        if (activeTask != null) {
                            if (activeTask.isOpen()) {
                                waiting = true;
                            } else {
                                runTask(activeTask);
                                activeTask = null;
                            }
                        }

                        track.setPaused(waiting);
                        break;
                    case 6:
                        loadScene();
                        track.append(stopOps);
                        break;
                    case 7:
                        enterWaitState();
                        break;
                    case 8:
                        // A negative first field reuses the transition's current state.
                        int transitionState = track.getField(0);
                        if (transitionState < 0) {
                            transitionState = Transition.getState();
                        }

                        Transition.start(transitionState, track.getField(1), track.getField(2));
                        break;
                    case 9:
                        track.setPaused(Transition.isActive());
                        break;
                    case 10:
                        ++step;
                        break;
                    case 11:
                        // The final step of the layer decides the outcome. With a layer length of
                        // 10, that happens at step 9.
                        boolean revealed = TileMap.markRevealed(step);
                        if (revealed && TileMap.getLayerLength() - 1 == step) {
                            if (TileMap.countLockedTiles() < TileMap.getLevelCount()) {
                                outcome = 1;
                            } else {
                                outcome = 2;
                            }
                        }
                        prefetchSteps();
                        // The tile kind keeps the best hit count for this step and is only ever
                        // raised.
                        int storedHits = TileMap.getTileKind(step);
                        if (scene.getHitCount() > storedHits) {
                            TileMap.setTileKind(step, scene.getHitCount());
                        }
                        // Flagging any new stage overrides the outcome set above with 0.
                        if (flagUnlockedStages()) {
                            outcome = 0;
                        }
                        AchievementChecker.checkLevelAchievements();
                        if (FlagBits.isSharedFlag(4)) {
                            BannerController.hide();
                        }
                        break;
                    case 12:
                        SoundEffects.startSoundFull(track.getField(0));
                        break;
                    case 13:
                        sequenceIndex = 0;
                        sequenceData = AssetFileCache.readShortArray((short)-19377);
                        scripted = true;
                        inReplay = true;
                        ended = false;
                        // Saving the level and step here lets runTask put the player back where
                        // they were when the replay ends.
                        savedIndex = TileMap.getCurrentLevel();
                        savedStep = step;
                        if (playback == null) {
                            playback = new Sequencer();
                        }
                        break;
                    case 14:
                        if (scripted) {
                            // Each run loads the next recording, switches to its level and step,
                            // rebuilds the scene, and then wraps the index.
                            int[] recording = Sequencer.readData(sequenceData[sequenceIndex]);
                            playback.load(recording);
                            TileMap.loadLevel(playback.getStart());
                            step = playback.getDuration();
                            loadScene();
                            ++sequenceIndex;
                            if (sequenceIndex >= sequenceData.length) {
                                sequenceIndex = 0;
                            }
                        }

                        track.append(stopOps);
                        break;
                    case 15:
                    default:
                        break;
                    case 16:
                        TileMap.notifyChanged();
                        break;
                    case 128:
                        FullGameBilling.beginRequest();
                        break;
                    case 129:
                        // The track stays paused until billing finishes. After that, an open popup
                        // is given selection 1 on success or 0 on failure.
                        if (activeTask != null) {
                            if (FullGameBilling.isDone()) {
                                if (activeTask.isOpen()) {
                                    track.setPaused(false);
                                    if (!FullGameBilling.hasFailed()) {
                                        activeTask.setSelection(1);
                                    } else {
                                        activeTask.setSelection(0);
                                    }
                                }
                            } else {
                                track.setPaused(true);
                            }
                        }
                        break;
                    case 130:
                        // A failed verify replaces the whole track with the exit list. The method
                        // returns at once, so neither advance() nor clampHead() runs on the new
                        // list this frame.
                        if (!FullGameBilling.beginVerify()) {
                            track.reset();
                            track.append(exitOps);
                            track.begin();
                            return;
                        }
                        break;
                }

                // Stepping to the next entry happens only after the current opcode has run.
                if (!track.advance()) {
                    break;
                }
            }

            // Called once the due opcodes have run.
            track.clampHead();
        }
    }

    public static PhysicsWorld getScene() {
        return scene;
    }

    public static void restartLevel() {
        primaryTrack.append(idleOps);
        primaryTrack.begin();
        resetButtons();
    }

    public static boolean hasNextLevel() {
        // True while another step remains in the layer. With a layer length of 10, steps 0 to 8
        // have a next one.
        return step + 1 < TileMap.getLayerLength();
    }

    public static void onPointerPress(int x, int y, int pointerId) {
        // Only the primary pointer (id 0 or below) is handled, and taps are dropped while a
        // transition plays.
        if (pointerId <= 0 && !Transition.isActive()) {
            // Input is normalized to 0..65536; scale to the 1280x752 layout.
            x = x * 1280 >> 16;
            y = y * 752 >> 16;
            if (SceneManager.isSceneActive()) {
                SceneManager.onPress(x, y);
            } else {
                if (activeTask != null) {
                    activeTask.handleTap(x, y);
                } else if (!layout.pressAt(x, y)) {
                    // A tap missed by the layout buttons reaches the scene in world coordinates
                    // through its camera.
                    scene.onPress(scene.getCamera().toWorldX(x), scene.getCamera().toWorldY(y));
                }
            }
        }
    }

    public static void onKeyDown(int keyCode) {
        if (SceneManager.isSceneActive()) {
            SceneManager.onKeyDown(keyCode);
        } else {
            if (activeTask != null) {
                activeTask.handleKey(keyCode);
            } else {
                // Keys 8 and 9 only animate the on-screen buttons, while every key still goes to
                // scene.onAction.
                if (keyCode == 8) {
                    rightButton.press();
                }

                if (keyCode == 9) {
                    leftButton.press();
                }

                scene.onAction(keyCode);
            }

        }
    }

    public static void onKeyUp(int keyCode) {
        if (SceneManager.isSceneActive()) {
            SceneManager.onKeyUp(keyCode);
        } else {
            if (activeTask != null) {
                // Key-ups go to the open popup instead of the buttons.
                activeTask.handleScroll(keyCode);
            } else {
                if (keyCode == 8) {
                    rightButton.release();
                }

                if (keyCode == 9) {
                    leftButton.release();
                }

            }

        }
    }

    public static void onPointerDrag(int x, int y, int pointerId) {
        if (pointerId <= 0 && !Transition.isActive()) {
            // The same scaling as for presses applies here: x = 32768 maps to 32768 * 1280 >> 16 =
            // 640.
            x = x * 1280 >> 16;
            y = y * 752 >> 16;
            if (SceneManager.isSceneActive()) {
                SceneManager.onDrag(x, y);
            } else {
                if (activeTask != null) {
                    activeTask.handleRelease(x, y);
                } else if (!layout.releaseAt(x, y)) {
                    scene.onDrag(scene.getCamera().toWorldX(x), scene.getCamera().toWorldY(y));
                }
            }
        }
    }

    public static void onPointerRelease(int x, int y, int pointerId) {
        if (pointerId <= 0 && !Transition.isActive()) {
            x = x * 1280 >> 16;
            y = y * 752 >> 16;
            if (SceneManager.isSceneActive()) {
                SceneManager.onRelease(x, y);
            } else {
                if (activeTask != null) {
                    activeTask.isPressedAt(x, y);
                } else if (!layout.handleDrag(x, y)) {
                    scene.onRelease(scene.getCamera().toWorldX(x), scene.getCamera().toWorldY(y));
                }
            }
        }
    }

    public static int getStep() {
        return step;
    }

    public static void clearPending() {
        inReplay = false;
        ended = false;
    }

    /**
     * Runs one frame. It steps the simulation in fixed 4 ms ticks, then checks the state machine,
     * draws, and handles the idle timeout and button states. Last it runs both tracks and polls
     * audio, billing and the leaderboard.
     */
    public static void update() {
        long now = FrameClock.now();
        long delta = now - lastTime;
        // Capping the delta at 500 ms stops a long stall from forcing hundreds of catch-up ticks.
        if (delta > 500L) {
            delta = 500L;
        }
        lastTime = now;
        accumulator += (long) delta;
        ButtonState.updateKeys();
        // Simulation advances in fixed 4 ms steps.
        while (accumulator >= 4L) {
            layout.advance(4);
            if (state == 0) {
                // Playback input is applied before each scene tick so that a recording drives the
                // same tick it was captured on.
                if (scene != null && !scene.isActive()) {
                    if (playback != null && playback.isRunning()) {
                        playback.advance(scene);
                    }
                    scene.update(4);
                    DigitVoice.updateVoices(4);
                }
                if (activeTask != null) {
                    activeTask.update(4);
                    if (effect != null) {
                        effect.update(4, activeTask);
                    }
                    // For a popup with a live target, its task runs inside the tick loop as soon
                    // as it closes.
                    if (hasLiveTarget && !activeTask.isOpen()) {
                        runTask(activeTask);
                        activeTask = null;
                    }
                }
            }
            Transition.tick(4);
            SceneManager.update(4);
            accumulator -= 4L;
        }

        switch (state) {
            case 0:
                if (!scene.isActive()) {
                    // For example, an accumulator of 2 gives (2 << 8) / 4 = 128, which is half a
                    // step.
                    progress = (int) ((accumulator << 8) / 4L);
                }
                // When playback ends, an unscripted replay exits, while a scripted one queues the
                // wait list if the track is idle.
                if (inReplay && !playback.isActive()) {
                    if (!scripted) {
                        enterWaitState();
                    } else if (!primaryTrack.isActive()) {
                        primaryTrack.append(waitOps);
                        primaryTrack.begin();
                    }
                }
                // The first last hit of a scene picks the end list: the intro list in normal play,
                // the start list in an unscripted replay, and the wait list in a scripted one.
                if (scene.getLastHit() != null && !loading) {
                    resetButtons();
                    loading = true;
                    if (!inReplay) {
                        primaryTrack.append(introOps);
                    } else if (!scripted) {
                        primaryTrack.append(startOps);
                    } else {
                        primaryTrack.append(waitOps);
                    }
                    primaryTrack.begin();
                }
                break;
            case 1:
                // A pending result of -1 from the pushed scene exits the level. Any other result
                // switches the effect layers off and resumes play.
                if (!SceneManager.isSceneActive()) {
                    if (SceneManager.getPendingResult() == -1) {
                        enterWaitState();
                    } else {
                        EffectManager.setLayersEnabled(false);
                        state = 0;
                    }
                }
                break;
            case 2:
                // The exit waits for the fade to finish. With no outcome it hands over to
                // FrameController state 2, otherwise to state 3 with the outcome.
                if (!Transition.isActive()) {
                    if (outcome < 0) {
                        FrameController.setState(2, 0);
                    } else {
                        FrameController.setState(3, outcome);
                    }
                }
                break;
        }

        // The scene is not drawn when the window-2 popup is in state 2, because its backdrop below
        // is then drawn at full alpha.
        if (activeTask == null || activeTask.getWindowId() != 2 || activeTask.getState() != 2) {
            GraphicsRenderer.setColor(0);
            GraphicsRenderer.fillScreen();
            if (scene != null) {
                scene.draw();
            }
            layout.draw();
        }

        if (activeTask != null && !hasLiveTarget) {
            if (activeTask.getWindowId() == 2) {
                if (activeTask != null && activeTask.getWindowId() == 2 && activeTask.getState() != 0) {
                    // The backdrop is stretched to the 1280 width in 16.16. A frame 640 wide gives
                    // a scale of 131072, which is 2.0.
                    int scale = 1280 * 65536 / TextureCache.getFrameWidth(490);
                    int alpha = 0;
                    if (activeTask.getState() != 2) {
                        alpha = activeTask.getAnimProgress();
                    } else {
                        alpha = 65536;
                    }

                    // The 0..65536 progress is turned into a 0..255 alpha. For example, 32768
                    // gives 127.
                    alpha = alpha * 255 >> 16;
                    TextureCache.draw(490, 0, 0, 0, alpha, scale);
                }
            }

            activeTask.refreshContent();
        }

        ParticleSystem.render(null, 4);
        SceneManager.render();
        Transition.render();
        // Live-target popups are drawn over the transition, and other popups beneath it.
        if (activeTask != null && hasLiveTarget) {
            activeTask.refreshContent();
        }

        Toast.draw();
        // The level counts as idle when the scene is quiet with no points or events, no track is
        // running and no pushed scene is shown.
        boolean idle = scene.getPointsTotal() == 0 && scene.isIdle() && scene.getEventCount() == 0 && !primaryTrack.isActive() && !SceneManager.isSceneActive();
        if (idle) {
            // Once 2000 ms of idle time has passed outside a replay, the timeout list runs and
            // both buttons are disabled.
            idleTimer = (int) (idleTimer - delta);
            if (idleTimer < 0 && !inReplay) {
                primaryTrack.append(timeoutOps);
                primaryTrack.begin();
                leftButton.setState(0);
                rightButton.setState(0);
            } else {
                scheduleNext();
            }
        } else {
            // The right button is enabled unless scripted. The left one is enabled once there are
            // hits, outside a replay, and disabled when there are none.
            idleTimer = 2000;
            if (!SceneManager.isSceneActive() && !primaryTrack.isActive()) {
                if (state == 0) {
                    if (!scripted) {
                        rightButton.setState(1);
                    }
                    if (scene.getHits() > 0 && state == 0) {
                        if (!inReplay) {
                            leftButton.setState(1);
                        }
                    } else {
                        leftButton.setState(0);
                    }
                }
            }
            scheduleNext();
        }

        // The tracks run only in play state, so opcodes wait while a pushed scene or the exit fade
        // is active.
        if (state == 0) {
            runTrack(primaryTrack, (int) delta);
            runTrack(secondaryTrack, (int) delta);
        }
        MusicPlayer.update((int) delta);
        MusicPlaylist.advance();
        Toast.update((int) delta);
        FullGameBilling.poll();
        Leaderboard.advance((int) delta);

        FrameLimiter.limitFrame();
    }

    /**
     * Stops the music, fades out over 120 and switches to state 2, where update() hands over once
     * the fade ends.
     */
    private static void enterWaitState() {
        MusicPlaylist.setEnabled(false);
        MusicPlayer.requestStop();
        Transition.start(1, 2, 120);
        state = 2;
    }

    /**
     * The left button is always cleared, and the right one is enabled unless the replay is
     * scripted.
     */
    private static void resetButtons() {
        leftButton.setState(0);
        if (!scripted) {
            rightButton.setState(1);
        } else {
            rightButton.setState(0);
        }
    }

    /**
     * Disables both buttons while anything else is running. Otherwise it acts on the focused
     * layout actor's mode.
     */
    private static void scheduleNext() {
        if (SceneManager.isSceneActive() || primaryTrack.isActive() || state != 0) {
            rightButton.setState(0);
            leftButton.setState(0);
        } else {
            Actor focus = layout.findFocusable();
            // Mode 0 restarts, 1 moves on through the press list, and 2 pushes scene 5 and enters
            // state 1; any other mode, or no focused actor, does nothing.
            int mode = focus != null ? focus.getMode() : -1;
            switch (mode) {
                case 0:
                    restartLevel();
                    break;
                case 1:
                    primaryTrack.append(pressOps);
                    primaryTrack.begin();
                    resetButtons();
                    break;
                case 2:
                    if (state == 0) {
                        state = 1;
                        EffectManager.setLayersEnabled(true);
                        SceneManager.pushScene(5);
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the physics scene for the current step and attaches it to the effect manager.
     */
    private static void loadScene() {
        if (FlagBits.isSharedFlag(4)) {
            BannerController.show();
        }

        // Clearing the flag re-arms the end-of-level check in update() for the new scene.
        loading = false;
        ParticleSystem.reset();
        if (scene != null) {
            EffectManager.clearLayers();
            scene = null;
        }
        // The scene to load comes from the layer value at the current step, so step must already
        // be set.
        scene = SceneLoader.loadScene(TileMap.getLayerValue(step));
        scene.redraw();
        EffectManager.setWorld(scene);
        // The new scene starts frozen with button states cleared, and action 6 is then sent to it.
        scene.freezeAll();
        ButtonState.clearStates();
        scene.onAction(6);
    }

    /**
     * Flags the current step and the next one when they lie inside the layer. Steps from 16 upward
     * are flagged only with shared flag 1; for example, at step 15 only 15 is flagged.
     */
    private static void prefetchSteps() {
        for (int offset = 0; offset <= 1; offset++) {
            if (step + offset < TileMap.getLayerLength()) {
                if (FlagBits.isSharedFlag(1) || step + offset < 16) {
                    TileMap.setFlagged(step + offset);
                }
            }
        }
    }

    /**
     * Sets bit 7 on every unlocked level whose depth is within the summed tile kinds. Stages
     * already flagged are skipped, so the toast shows once per stage.
     */
    private static boolean flagUnlockedStages() {
        // The threshold is the sum of all tile kinds, which opcode 11 raises as best hit counts
        // improve.
        int total = TileMap.sumTileKinds();
        boolean changed = false;
        for (int idx = 0; idx < TileMap.getLevelCount(); idx++) {
            if (!TileMap.isLocked(idx)) {
                if (total >= TileMap.getLevelDepth(idx)) {
                    // Each matching unlocked level gets bit 7 and a toast numbered from 1, and the
                    // method returns true if any matched.
                    TileMap.flags[idx] |= 1 << 7;
                    Toast.show(StringTable.getString(85) + (idx + 1), 1, 0, 50);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Prepares a level session. It creates the tracks and loads texture ranges, the font, input
     * regions and audio, then initializes the simulation subsystems and builds the layout with its
     * two buttons. Last it loads the starting scene and fades in.
     */
    public static void start(int startStep) {
        state = 0;
        outcome = -1;
        idleTimer = 2000;
        scripted = false;
        primaryTrack = new Timeline();
        secondaryTrack = new Timeline();
        TextureCache.loadRange(0, 258);
        TextureCache.loadRange(258, 16);
        TextureCache.loadRange(356, 7);
        TextureCache.loadRange(550, 4);
        TextureCache.loadRange(463, 87);
        TextureCache.loadRange(346, 10);
        TextureCache.loadRange(458, 5);
        FontTables.loadFont(0, (short)664, (short)27470, (byte)15, (short)9618);
        TouchInput.setRegions(0, initOps);
        SoundEffects.enableGroup(2);
        MusicPlayer.changeState(3, 20480);
        MusicPlaylist.shuffleTracks(trackIds);
        MusicPlaylist.setEnabled(true);
        ActorSequences.initSequences();
        WorldTiles.initialize();
        SceneManager.initialize(1);
        Polygon.loadShapes();
        DigitVoice.initVoices();
        // The layout is the full 1280x752 screen, matching the pointer scaling.
        layout = new LayoutContainer(3, 0, 0, 1280, 752, 0, 0, 4);
        // Both buttons are inset by a quarter of frame 551's width from the right edge, one at the
        // bottom and one at the top.
        int margin = TextureCache.getFrameWidth(551) >> 2;
        leftButton = new Actor(0, 0, 551, 0);
        rightButton = new Actor(2, 0, 553, 1);
        layout.addChild(leftButton, 1280 - margin, 752 - margin, 51);
        layout.addChild(rightButton, 1280 - margin, margin, 19);
        layout.setState(2);
        primaryTrack = new Timeline();
        // Outside a replay the given step is loaded. Otherwise the start level and step come from
        // the playback.
        if (!inReplay) {
            step = startStep;
            loadScene();
        } else if (inReplay) {
            playback = new Sequencer();
            playback.load((int[]) null);
            TileMap.loadLevel(playback.getStart());
            step = playback.getDuration();
            loadScene();
        }

        Transition.start(1, 1, 100);
        activeTask = null;
        FullGameBilling.reset();
        // Resetting the clock keeps the first update() delta small.
        lastTime = FrameClock.now();
        accumulator = 0L;
        // Achievements are turned off for replays.
        AchievementChecker.setDisabled(inReplay);
    }

    /**
     * Releases what start() acquired: effect layers, playback, voices, scenes, input regions,
     * audio, shapes, tiles and texture ranges.
     */
    public static void shutdown() {
        if (scene != null) {
            EffectManager.clearLayers();
        }

        playback = null;
        DigitVoice.releaseVoices();
        SceneManager.releaseResources();
        TouchInput.setRegions(-1, null);
        primaryTrack = null;
        MusicPlayer.stopAll();
        SoundEffects.disableGroup(2);
        Polygon.clearShapes();
        WorldTiles.release();
        TextureCache.unloadRange(463, 87);
        TextureCache.unloadRange(550, 4);
        TextureCache.unloadRange(258, 16);
        TextureCache.unloadRange(0, 258);
        TextureCache.unloadRange(356, 7);
        TextureCache.unloadRange(346, 10);
        TextureCache.unloadRange(458, 5);
        primaryTrack = null;
        if (FlagBits.isSharedFlag(4)) {
            BannerController.hide();
        }
    }
}
