/*
 * Runs one gameplay session: start loads textures, audio, the HUD buttons and the first level
 * world, update runs once per frame, and shutdown releases what start set up. Touch and key input
 * goes to the pause Scene first, then to an open overlay, then to the HUD, and only then to the
 * world, in world coordinates. update steps the simulation in fixed 4 ms slices, then drives a
 * three-value scene state (playing, pause scene, leaving) and two EventTrack scripts. Level
 * restarts, level advance, demo playback, overlays and billing prompts are chained as int-array
 * scripts that runScript interprets, and handleOverlay loads the follow-up script that matches the
 * choice made in a closed overlay.
 */
package app.game2;

import app.entity.EffectController;
import app.entity.Entity;
import app.entity.LevelLoader;
import app.entity.Notice;
import app.entity.Outline;
import app.entity.SoundVoice;
import app.entity.SpriteWorld;
import app.entity.TileMap;
import app.entity.Timeline;
import app.game.engine.AchievementTracker;
import app.game.engine.BillingFlow;
import app.game.engine.EventTrack;
import app.game.engine.LeaderboardManager;
import app.game.engine.MusicPlayer;
import app.game.engine.ParticlePool;
import app.game.engine.ShuffledPlaylist;
import app.game.engine.SlideTransition;
import app.game.engine.SoundGroups;
import app.game.screen.Dialog2;
import app.game.screen.MenuScreen;
import app.game.screen.Scene;
import game.minesweeper.AchievementRules;
import game.minesweeper.BoardState;
import game.minesweeper.OptionFlags;
import app.ui.LayoutContainer;
import app.ui.Widget;
import app.ads.BannerAds;
import app.graphics2.FontData;
import app.graphics2.GraphicsBridge;
import app.graphics2.TextureStore;
import app.input2.TouchInput;
import app.storage.BfcFileReader;
import app.timing.FrameLimiter;
import app.timing.GameClock;
import app.timing.GameLoop;
import app.tables.StringTable;

/**
 * Gameplay scene.
 *
 * Runs the level world, the HUD buttons, overlays and menus,
 * scripted sequences, demo playback, billing prompts and the
 * transitions into and out of gameplay.
 */
public final class GameScene
{
    // Part of the next 4 ms tick already elapsed, in 1/256 units.
    public static int frameSpeed;

    // Releases gameplay resources.
    public static void shutdown()
    {
        // Panels are reset only when a level world exists, because loadMap is what attaches a
        // world to EffectController.
        if (world != null)
        {
            EffectController.resetPanels();
        }

        // Drops the demo timeline, so a later start in demo mode builds a fresh one.
        dialog = null;

        SoundVoice.releaseVoices();

        Scene.release();
        TouchInput.setRegions(-1, null);

        mainScript = null;

        MusicPlayer.stopMusic();
        SoundGroups.disableGroup(2);

        Outline.unload();
        TileMap.release();

        // Unloads the same seven texture ranges that start loads, in a different order.
        TextureStore.unloadRange(463, 87);
        TextureStore.unloadRange(550, 4);
        TextureStore.unloadRange(258, 16);
        TextureStore.unloadRange(0, 258);
        TextureStore.unloadRange(356, 7);
        TextureStore.unloadRange(346, 10);
        TextureStore.unloadRange(458, 5);

        mainScript = null;

        // The banner is hidden only under option flag 4, the same flag that loadMap and script
        // opcodes 0 and 1 check before showing or hiding it.
        if (OptionFlags.isFlag(4))
        {
            BannerAds.hideBanner();
        }
    }

    // Loads gameplay at a starting level.
    public static void start(int startLevel)
    {
        // exitResult -1 means no result, so leaving sends game loop state 2; idleTimer starts at
        // the 2000 ms that update resets it to whenever anything is active.
        sceneState = 0;
        exitResult = -1;
        idleTimer = 2000;
        demoLoop = false;

        mainScript = new EventTrack();
        secondaryScript = new EventTrack();

        TextureStore.loadRange(0, 258);
        TextureStore.loadRange(258, 16);
        TextureStore.loadRange(356, 7);
        TextureStore.loadRange(550, 4);
        TextureStore.loadRange(463, 87);
        TextureStore.loadRange(346, 10);
        TextureStore.loadRange(458, 5);

        FontData.loadFont(0, (short)664, (short)27470, (byte)12, (short)9618);

        // Region slot 0 gets the record declared at the end of the class; shutdown clears the slot
        // with -1 and null.
        TouchInput.setRegions(0, touchRegions);

        SoundGroups.enableGroup(2);

        // The playlist order is shuffled and enabled here; beginFinale disables it again before
        // the fade-out.
        MusicPlayer.play(3, 20480);
        ShuffledPlaylist.shuffle(playlistOrder);
        ShuffledPlaylist.setEnabled(true);

        Entity.initSprites();
        TileMap.init();

        Scene.start(1);

        Outline.load();
        SoundVoice.initVoices();

        // The layout spans the 854x480 logical screen that the touch handlers scale their
        // coordinates to.
        hudLayout = new LayoutContainer(3, 0, 0, 854, 480, 0, 0, 4);

        // Both buttons sit a quarter of sprite 551's width in from the right edge. For example, a
        // 96 px wide sprite gives an inset of 24, which places the lower button at (830, 456) and
        // the upper one at (830, 24).
        int iconInset = TextureStore.getSpriteWidth(551) >> 2;

        lowerButton = new Widget(0, 0, 551, 0);
        upperButton = new Widget(2, 0, 553, 1);

        hudLayout.addChild(lowerButton, 854 - iconInset, 480 - iconInset, 51);
        hudLayout.addChild(upperButton, 854 - iconInset, iconInset, 19);

        hudLayout.setState(2);
        mainScript = new EventTrack();

        // In normal play the world is built for the requested level. In demo mode the requested
        // level is ignored, and the row and level come from the start values of the demo timeline.
        if (!demoMode)
        {
            currentLevel = startLevel;
            loadMap();
        }
        else if (demoMode)
        {
            dialog = new Timeline();

            dialog.load((int[])null);

            BoardState.loadRow(dialog.getStartX());

            currentLevel = dialog.getStartY();

            loadMap();
        }

        // Starts the opening transition with the same arguments the intro uses when it loads.
        SlideTransition.start(1, 1, 100);

        overlay = null;

        BillingFlow.clearState();

        // Resetting the clock here keeps the first update from counting the loading time as
        // elapsed game time.
        lastTime = GameClock.now();
        timeAccumulator = 0L;

        // Achievement rules stay disabled for as long as a demo is being played back.
        AchievementRules.setDisabled(demoMode);
    }

    // Touch press, in 16.16 screen coordinates.
    public static void onTouchPressed(int x, int y, int pressure)
    {
        // Only events with pressure zero or below are handled, and none while a slide transition
        // runs.
        if (pressure <= 0 && !SlideTransition.isActive())
        {
            // Scales 16.16 fractions to the 854x480 screen. For example, x = 32768 (one half)
            // gives 32768 * 854 >> 16 = 427.
            x = (x * 854) >> 16;
            y = (y * 480) >> 16;

            if (Scene.isRunning())
            {
                Scene.pointerPressed(x, y);
            }
            else if (overlay != null)
            {
                overlay.pointerPressed(x, y);
            }
            else if (!hudLayout.pointerPressed(x, y))
            {
                // The world only receives the press when the HUD did not consume it, converted
                // through the camera into world coordinates.
                world.pointerPressed(world.getCamera().toWorldX(x), world.getCamera().toWorldY(y));
            }
        }
    }

    public static SpriteWorld getWorld()
    {
        return world;
    }

    // Key press; keys 8 and 9 also press the HUD buttons.
    public static void onKeyPressed(int key)
    {
        if (Scene.isRunning())
        {
            Scene.keyPressed(key);
        }
        else if (overlay != null)
        {
            overlay.keyPressed(key);
        }
        else
        {
            // Keys 8 and 9 focus a HUD button but still fall through to the world below.
            if (key == 8)
            {
                upperButton.setFocus();
            }

            if (key == 9)
            {
                lowerButton.setFocus();
            }

            world.handleKey(key);
        }
    }

    // Touch release, in 16.16 screen coordinates.
    public static void onTouchReleased(int x, int y, int pressure)
    {
        if (pressure <= 0 && !SlideTransition.isActive())
        {
            x = (x * 854) >> 16;
            y = (y * 480) >> 16;

            if (Scene.isRunning())
            {
                Scene.pointerReleased(x, y);
            }
            else if (overlay != null)
            {
                overlay.pointerReleased(x, y);
            }
            else if (!hudLayout.pointerReleased(x, y))
            {
                world.pointerReleased(world.getCamera().toWorldX(x), world.getCamera().toWorldY(y));
            }
        }
    }

    public static int getCurrentLevel()
    {
        return currentLevel;
    }

    // Key release; keys 8 and 9 also release the HUD buttons.
    public static void onKeyReleased(int key)
    {
        if (Scene.isRunning())
        {
            Scene.keyReleased(key);
        }
        else if (overlay != null)
        {
            overlay.keyReleased(key);
        }
        else
        {
            // On release, keys 8 and 9 activate the button focused on press; the world receives no
            // key releases.
            if (key == 8)
            {
                upperButton.setActivated();
            }

            if (key == 9)
            {
                lowerButton.setActivated();
            }
        }
    }

    // Touch drag, in 16.16 screen coordinates.
    public static void onTouchDragged(int x, int y, int pressure)
    {
        if (pressure <= 0 && !SlideTransition.isActive())
        {
            x = (x * 854) >> 16;
            y = (y * 480) >> 16;

            if (Scene.isRunning())
            {
                Scene.pointerDragged(x, y);
            }
            else if (overlay != null)
            {
                overlay.pointerDragged(x, y);
            }
            else if (!hudLayout.pointerDragged(x, y))
            {
                world.pointerDragged(world.getCamera().toWorldX(x), world.getCamera().toWorldY(y));
            }
        }
    }

    // Clears the demo playback flags.
    public static void clearPauseFlags()
    {
        demoMode = false;
        demoStopped = false;
    }

    // Gameplay update and render, run once per frame.
    public static void update()
    {
        long now = GameClock.now();
        long timeDelta = now - lastTime;

        // Clamps long stalls to 500 ms, so one frame simulates at most 125 steps of 4 ms.
        if (timeDelta > 500L)
        {
            timeDelta = 500L;
        }

        lastTime = now;
        timeAccumulator += timeDelta;

        AchievementTracker.sync();

        // Fixed 4 ms simulation steps.
        while (timeAccumulator >= 4L)
        {
            hudLayout.onTick(4);

            // The world and overlays only advance while playing; the transition and the pause
            // Scene below advance in every state.
            if (sceneState == 0)
            {
                if (world != null && !world.isPaused())
                {
                    // The demo timeline is advanced before the world update, so its input takes
                    // effect in the same step.
                    if (dialog != null && dialog.isRunning())
                    {
                        dialog.advance(world);
                    }

                    world.update(4);
                    SoundVoice.updateVoices(4);
                }

                if (overlay != null)
                {
                    overlay.update(4);

                    if (menuScreen != null)
                    {
                        menuScreen.update(4, overlay);
                    }

                    // Auto-handled overlays are acted on as soon as they close, inside the step
                    // loop. Other overlays wait for script opcode 5 to handle them.
                    if (overlayAutoHandled && !overlay.isOpen())
                    {
                        handleOverlay(overlay);

                        overlay = null;
                    }
                }
            }

            SlideTransition.update(4);
            Scene.update(4);

            timeAccumulator -= 4L;
        }

        switch (sceneState)
        {
            case 0:
                if (!world.isPaused())
                {
                    // The leftover 0 to 3 ms is turned into a fraction of a step. For example, 2
                    // ms left gives (2 << 8) / 4 = 128, half of a tick.
                    frameSpeed = (int)((timeAccumulator << 8) / 4L);
                }

                // When demo playback runs out, a single demo leaves the scene. Looping demos queue
                // nextDemoScript, but only while the main script is idle.
                if (demoMode && !dialog.isPlaying())
                {
                    if (!demoLoop)
                    {
                        beginFinale();
                    }
                    else
                    {
                        if (!mainScript.isActive())
                        {
                            mainScript.load(nextDemoScript);
                            mainScript.start();
                        }
                    }
                }

                // The world's result is handled only once per level; loadMap clears resultHandled
                // for the next world.
                if (world.getResult() != null && !resultHandled)
                {
                    updateSprites();

                    resultHandled = true;

                    if (!demoMode)
                    {
                        mainScript.load(levelEndScript);
                    }
                    else
                    {
                        if (!demoLoop)
                        {
                            mainScript.load(demoEndScript);
                        }
                        else
                        {
                            mainScript.load(nextDemoScript);
                        }
                    }

                    mainScript.start();
                }
                break;

            case 1:
                // Once the pause Scene closes, a pending result of -1 leaves the scene; any other
                // result hides the panels and resumes play.
                if (!Scene.isRunning())
                {
                    if (Scene.getPendingResult() == -1)
                    {
                        beginFinale();
                    }
                    else
                    {
                        EffectController.setPanelsVisible(false);

                        sceneState = 0;
                    }
                }
                break;

            case 2:
                if (!SlideTransition.isActive())
                {
                    // After the fade-out ends, control passes to game loop state 2 when no result
                    // was set; otherwise it passes to state 3, carrying exitResult.
                    if (exitResult < 0)
                    {
                        GameLoop.setState(2, 0);
                    }
                    else
                    {
                        GameLoop.setState(3, exitResult);
                    }
                }
                break;
        }

        // Overlay 2 in state 2 covers the whole screen.
        boolean overlayCoversScreen = (overlay != null && overlay.getId() == 2 && overlay.getState() == 2);

        // While overlay 2 covers the screen in its state 2, the clear, the world and the HUD are
        // not drawn.
        if (!overlayCoversScreen)
        {
            GraphicsBridge.setColor(0);
            GraphicsBridge.fillScreen();

            if (world != null)
            {
                world.render();
            }

            hudLayout.draw();
        }

        // Overlays that are not auto-handled are drawn under the Scene and the transition.
        // Auto-handled overlays are drawn after the transition, on top.
        if (overlay != null && !overlayAutoHandled)
        {
            if (overlay.getId() == 2 && overlay != null && overlay.getId() == 2 && overlay.getState() != 0)
            {
                // 55967744 is 854 << 16: scales sprite 490 to the screen width.
                int scale = 55967744 / TextureStore.getSpriteWidth(490);

                // Until the overlay reaches state 2, its 16.16 timer scales the alpha. A timer of
                // 32768 gives 32768 * 255 >> 16 = 127; state 2 gives the full 255.
                int alpha = (overlay.getState() != 2 ? overlay.getTimer() : 65536) * 255 >> 16;

                TextureStore.drawSpriteScaled(490, 0, 0, 0, alpha, scale);
            }

            overlay.draw();
        }

        ParticlePool.renderAll(null, 4);

        Scene.render();
        SlideTransition.draw();

        if (overlay != null && overlayAutoHandled)
        {
            overlay.draw();
        }

        Notice.drawAll();

        // Any bonus, motion, finished pieces, running script or open Scene counts as activity and
        // refills the 2000 ms idle timer.
        if (world.getBonusTotal() != 0 || !world.isIdle() || world.getFinishedCount() != 0 || mainScript.isActive() || Scene.isRunning())
        {
            idleTimer = 2000;

            // The upper button is enabled except during looping demos. The lower button is enabled
            // only with at least one push outside demo mode; with pushes during a demo, its flags
            // are left unchanged.
            if (!Scene.isRunning() && !mainScript.isActive() && sceneState == 0)
            {
                if (!demoLoop)
                {
                    upperButton.setModeFlags(1);
                }

                if (world.getPushCount() > 0 && sceneState == 0)
                {
                    if (!demoMode)
                    {
                        lowerButton.setModeFlags(1);
                    }
                }
                else
                {
                    lowerButton.setModeFlags(0);
                }
            }

            advanceState();
        }
        else
        {
            // Nothing has moved for a while: restart the level.
            idleTimer = (int)(idleTimer - timeDelta);

            if (idleTimer < 0 && !demoMode)
            {
                mainScript.load(autoRestartScript);
                mainScript.start();

                lowerButton.setModeFlags(0);
                upperButton.setModeFlags(0);
            }
            else
            {
                advanceState();
            }
        }

        // Both scripts are frozen while the pause Scene is open or the scene is leaving.
        if (sceneState == 0)
        {
            runScript(mainScript, (int)timeDelta);
            runScript(secondaryScript, (int)timeDelta);
        }

        // Music, the playlist, notices, billing and leaderboards all receive the clamped frame
        // delta, even outside state 0.
        MusicPlayer.tick((int)timeDelta);
        ShuffledPlaylist.playNext();

        Notice.update((int)timeDelta);

        BillingFlow.poll();

        LeaderboardManager.pump((int)timeDelta);

        FrameLimiter.limitFrameRate();
    }

    // Runs the restart script for the current level.
    public static void restartLevel()
    {
        // Exposed publicly, so the level can be restarted from outside this class the same way HUD
        // button 0 restarts it.
        mainScript.load(restartScript);
        mainScript.start();

        updateSprites();
    }

    public static boolean hasNextLevel()
    {
        // For example, with 20 level codes, level 18 has a next level (19 < 20) and level 19 does
        // not.
        return ((currentLevel + 1) < BoardState.getLevelCodeCount());
    }

    // Fades out and leaves the scene.
    private static void beginFinale()
    {
        ShuffledPlaylist.setEnabled(false);

        MusicPlayer.requestStop();
        SlideTransition.start(1, 2, 120);

        // State 2 makes update wait for this fade-out to end before it switches the game loop
        // state.
        sceneState = 2;
    }

    // Runs due script records: overlays, billing waits, transitions and level flow.
    private static void runScript(EventTrack track, int timeDelta)
    {
        // The track's clock advances by the frame delta, and then every due record runs in order.
        // The loop stops when a record is not yet due or when step reports no next record.
        if (track == null)
        {
            return;
        }

        track.advanceTime(timeDelta);

        int i;
        Dialog2 overlayItem;
        boolean waitOnOverlay;
        MenuScreen nextController;
        String levelLabel;
        StringBuilder levelTextBuilder;

        while (track.isDue())
        {
            // Opcodes 0 and 1 pause and resume the world, and they hide and show the banner when
            // option flag 4 is set.
            switch (track.currentValue())
            {
                case 0:
                    world.setPaused(true);

                    if (OptionFlags.isFlag(4))
                    {
                        BannerAds.hideBanner();
                    }
                    break;

                case 1:
                    world.setPaused(false);

                    if (OptionFlags.isFlag(4))
                    {
                        BannerAds.showBanner();
                    }
                    break;

                case 2:
                    world.setInputEnabled(false);
                    break;

                case 3:
                    world.setInputEnabled(true);
                    break;

                // Opens the overlay whose id is the first argument; a nonzero second argument
                // marks it as auto-handled. Ids without a case open nothing and leave the current
                // overlay in place.
                case 4:
                    overlayItem = null;

                    switch (track.valueAt(0))
                    {
                        // Overlay 2 shows the MenuScreen content; the controller is kept so update
                        // can drive it and handleOverlay can stop it.
                        case 2:
                            nextController = new MenuScreen();

                            overlayItem = new Dialog2(2, nextController.getRoot());

                            menuScreen = nextController;
                            break;

                        case 5:
                            levelTextBuilder = new StringBuilder();

                            levelTextBuilder.append(StringTable.getString(116));
                            levelTextBuilder.append(StringTable.getString(6));

                            levelLabel = levelTextBuilder.toString();

                            // Overlay 5 shows a message made of two table strings joined together.
                            overlayItem = Dialog2.createMessage(5, levelLabel);
                            break;

                        case 6:
                            overlayItem = Dialog2.createPrompt(6, StringTable.getString(80), StringTable.getString(83));
                            break;

                        case 7:
                            overlayItem = Dialog2.createChoice(7, true, StringTable.getString(77), BillingFlow.getErrorMessage());
                            break;

                        case 8:
                            overlayItem = Dialog2.createPrompt(8, null, StringTable.getString(78));
                            break;
                    }

                    if (overlayItem != null)
                    {
                        overlayAutoHandled = (track.valueAt(1) != 0);

                        overlay = overlayItem;

                        overlayItem.open();
                    }
                    break;

                case 5:
                    // Holds the track while the overlay stays open. Once it closes, its choice is
                    // handled and the track continues. With no overlay, the track goes straight
                    // on.
                    waitOnOverlay = false;

                    if (overlay != null)
                    {
                        if (!overlay.isOpen())
                        {
                            handleOverlay(overlay);

                            overlay = null;
                        }
                        else
                        {
                            waitOnOverlay = true;
                        }
                    }

                    track.setPaused(waitOnOverlay);
                    break;

                case 6:
                    // Builds the world for the current level, then switches the track to
                    // fadeInScript, which reveals the new world and resumes it.
                    loadMap();

                    track.load(fadeInScript);
                    break;

                case 7:
                    beginFinale();
                    break;

                case 8:
                    // A negative first argument reuses the current transition mode, as
                    // fadeInScript does with -1.
                    i = track.valueAt(0);

                    if (i < 0)
                    {
                        i = SlideTransition.getMode();
                    }

                    SlideTransition.start(i, track.valueAt(1), track.valueAt(2));
                    break;

                case 9:
                    // Holds the track until the running transition ends.
                    track.setPaused(SlideTransition.isActive());
                    break;

                case 10:
                    currentLevel++;
                    break;

                case 11:
                    // Runs when a level ends. On the last level code, marking the level sets
                    // exitResult to 1 while some rows are still hidden, and to 2 once all rows are
                    // revealed. For example, with 32 codes this applies to level 31.
                    if (BoardState.markAndTest(currentLevel) && (BoardState.getLevelCodeCount() - 1) == currentLevel)
                    {
                        if (BoardState.countRevealed() < BoardState.getRowCount())
                        {
                            exitResult = 1;
                        }
                        else
                        {
                            exitResult = 2;
                        }
                    }

                    prefetchLevels();

                    // The stored count for the level is a best value and is only ever raised.
                    i = BoardState.getCellCountInRow(currentLevel);

                    if (world.getCaptureCount() > i)
                    {
                        BoardState.setCellCount(currentLevel, world.getCaptureCount());
                    }

                    // Newly revealed rows set exitResult to 0, which replaces a 1 or 2 set just
                    // above.
                    if (markCompletedTargets())
                    {
                        exitResult = 0;
                    }

                    AchievementRules.checkBoardRules();

                    if (OptionFlags.isFlag(4))
                    {
                        BannerAds.hideBanner();
                    }
                    break;

                case 12:
                    SoundGroups.queryLevel(track.valueAt(0));
                    break;

                case 13:
                    // Starts demo playback; the player's row and level are kept for later.
                    demoIndex = 0;
                    demoIds = BfcFileReader.readShortArray((short)-19377);

                    demoLoop = true;
                    demoMode = true;
                    demoStopped = false;

                    savedRow = BoardState.getCurrentRow();
                    savedLevel = currentLevel;

                    if (dialog == null)
                    {
                        dialog = new Timeline();
                    }
                    break;

                case 14:
                    // Loads the next demo and wraps the index. With three demo ids, playback
                    // cycles 0, 1, 2, 0. If looping has stopped, only the fade-in runs.
                    if (demoLoop)
                    {
                        int[] script = Timeline.readScript(demoIds[demoIndex]);

                        dialog.load(script);

                        BoardState.loadRow(dialog.getStartX());
                        currentLevel = dialog.getStartY();

                        loadMap();

                        demoIndex++;

                        if (demoIndex >= demoIds.length)
                        {
                            demoIndex = 0;
                        }
                    }

                    track.load(fadeInScript);
                    break;

                case 16:
                    BoardState.syncFlags();
                    break;

                case 128:
                    // Opcodes 128 to 130 link the billing flow to the open overlay.
                    BillingFlow.startInventoryQuery();
                    break;

                case 129:
                    // Holds the track until billing finishes, then picks choice 1 on success or 0
                    // on failure in the still-open overlay. With no overlay, the track just moves
                    // on.
                    if (overlay != null)
                    {
                        if (!BillingFlow.isFinished())
                        {
                            track.setPaused(true);
                        }
                        else
                        {
                            if (overlay.isOpen())
                            {
                                track.setPaused(false);

                                if (!BillingFlow.hasFailed())
                                {
                                    overlay.select(1);
                                }
                                else
                                {
                                    overlay.select(0);
                                }
                            }
                        }
                    }
                    break;

                case 130:
                    // If the purchase cannot start, the track is restarted on purchaseErrorScript.
                    // The return skips both the step and the final clampCursor.
                    if (!BillingFlow.startPurchase())
                    {
                        track.reset();
                        track.load(purchaseErrorScript);
                        track.start();

                        return;
                    }
                    break;
            }

            if (!track.step())
            {
                break;
            }
        }

        track.clampCursor();
    }

    // Acts on the choice made in a closed overlay.
    private static void handleOverlay(Dialog2 overlay)
    {
        // Only overlays 2, 5, 6 and 7 lead to an action here; any open MenuScreen is stopped
        // afterwards in every case.
        switch (overlay.getId())
        {
            case 2:
                switch (overlay.getSelected())
                {
                    case 1: // Next level, or the demo and unlock prompt every 16 levels
                        // Under option flag 4, finishing every 16th level (levels 15, 31, ...)
                        // starts the demo and the unlock prompt instead of the next level.
                        if (!OptionFlags.isFlag(4) || (currentLevel + 1) % 16 != 0)
                        {
                            mainScript.load(nextLevelScript);
                        }
                        else
                        {
                            mainScript.load(startDemoScript);

                            secondaryScript.load(unlockPromptScript);
                            secondaryScript.start();
                        }
                        break;

                    case 2: // Restart level
                        mainScript.load(restartScript);
                        break;

                    case 3: // Leave the scene
                        beginFinale();
                        break;
                }
                break;

            case 5:
                switch (overlay.getSelected())
                {
                    case 1: // Purchase
                        // The purchase runs on the secondary track so the main script keeps its
                        // place; the track is only started if it is not already running.
                        secondaryScript.load(purchaseScript);
                        if (!secondaryScript.isActive())
                        {
                            secondaryScript.start();
                        }
                        break;

                    case 2: // Leave the demo and continue playing
                        // Restores the row and level saved by opcode 13. Because nextLevelScript
                        // increments the level before loading it, play resumes at the level after
                        // the saved one.
                        demoLoop = false;
                        demoMode = false;

                        dialog = null;

                        currentLevel = savedLevel;

                        BoardState.loadRow(savedRow);

                        prefetchLevels();

                        mainScript.load(nextLevelScript);

                        if (!mainScript.isActive())
                        {
                            mainScript.start();
                        }
                        break;
                }
                break;

            case 6:
                // Overlay 6 ends the demo the same way when choice 1 was picked or option flag 1
                // is set. Otherwise, the main script is reset and shows the purchase error.
                if (overlay.getSelected() == 1 || OptionFlags.isFlag(1))
                {
                    demoLoop = false;
                    demoMode = false;

                    dialog = null;

                    currentLevel = savedLevel;

                    BoardState.loadRow(savedRow);

                    prefetchLevels();

                    mainScript.load(nextLevelScript);

                    if (!mainScript.isActive())
                    {
                        mainScript.start();
                    }
                }
                else
                {
                    mainScript.reset();
                    mainScript.load(purchaseErrorScript);
                    mainScript.start();
                }
                break;

            case 7:
                beginFinale();
                break;
        }

        if (menuScreen != null)
        {
            menuScreen.stopSound();
            menuScreen = null;
        }
    }

    // Sets the HUD button states after a level ends or restarts.
    private static void updateSprites()
    {
        // Called when a level result arrives and on restart: the lower button goes off, and the
        // upper one stays on unless demos are looping.
        lowerButton.setModeFlags(0);

        if (!demoLoop)
        {
            upperButton.setModeFlags(1);
        }
        else
        {
            upperButton.setModeFlags(0);
        }
    }

    // Handles a pressed HUD button, or disables the buttons while busy.
    private static void advanceState()
    {
        // HUD presses are read only while playing with no Scene or main script running. Button id
        // 0 restarts, 1 goes to the next level, and 2 opens the pause Scene. While busy, both
        // buttons are disabled.
        if (!Scene.isRunning() && !mainScript.isActive() && sceneState == 0)
        {
            Widget pressed = hudLayout.getPressed();

            switch (pressed != null ? pressed.getId() : -1)
            {
                case 0:
                    restartLevel();
                    break;

                case 1:
                    mainScript.load(nextLevelScript);
                    mainScript.start();

                    updateSprites();
                    break;

                case 2:
                    if (sceneState == 0)
                    {
                        // State 1 makes update wait for the pause Scene to close before it resumes
                        // play or leaves.
                        sceneState = 1;

                        EffectController.setPanelsVisible(true);

                        Scene.open(5);
                    }
                    break;
            }
        }
        else
        {
            upperButton.setModeFlags(0);
            lowerButton.setModeFlags(0);
        }
    }

    // Builds the world for the current level.
    private static void loadMap()
    {
        if (OptionFlags.isFlag(4))
        {
            BannerAds.showBanner();
        }

        // Clearing the flag lets update handle the new world's result once.
        resultHandled = false;

        ParticlePool.clear();

        if (world != null)
        {
            EffectController.resetPanels();

            world = null;
        }

        // The world is built from BoardState's data for currentLevel and is started only after
        // EffectController has been attached to it.
        world = LevelLoader.load(BoardState.getLevelData(currentLevel));
        world.init();

        EffectController.attachWorld(world);

        world.start();

        AchievementTracker.reset();

        world.handleKey(6);
    }

    // Prepares the current and the next level; past 16 only with flag 1.
    private static void prefetchLevels()
    {
        for (int i = 0; i <= 1; i++)
        {
            // Looks at the current level and the next one, within the level count, and only below
            // index 16 unless option flag 1 is set. For example, at level 15 without that flag,
            // only level 15 is prepared.
            if (currentLevel + i < BoardState.getLevelCodeCount() && (OptionFlags.isFlag(1) || currentLevel + i < 16))
            {
                BoardState.prepareLevel(currentLevel + i);
            }
        }
    }

    // Reveals every row whose required total has been reached.
    private static boolean markCompletedTargets()
    {
        int breadcrumb;
        int captureCount;
        boolean updated;

        // Compares the sum of every level's stored count with each row's threshold. For example, a
        // sum of 40 reveals every hidden row whose threshold is 35 or less.
        captureCount = BoardState.sumCellCounts();
        updated = false;

        for (breadcrumb = 0; breadcrumb < BoardState.getRowCount(); breadcrumb++)
        {
            if (!BoardState.isRevealed(breadcrumb) && captureCount >= BoardState.getInfoC(breadcrumb))
            {
                // Bit 128 marks the row in cellFlags, and the notice shows its 1-based number.
                BoardState.cellFlags[breadcrumb] |= 128;

                Notice.spawn(StringTable.getString(85) + (breadcrumb + 1), 1, 0, 50);

                updated = true;
            }
        }

        return updated;
    }

    // HUD layout holding the two buttons.
    private static LayoutContainer hudLayout;

    // HUD button at the top right.
    private static Widget upperButton;

    // HUD button at the bottom right.
    private static Widget lowerButton;

    // Menu content of overlay 2.
    private static MenuScreen menuScreen;

    // 0 playing, 1 pause scene open, 2 leaving.
    private static int sceneState;

    // Result passed on when leaving; below 0 for none.
    private static int exitResult;

    // Time left before a stuck level restarts itself, in ms.
    private static int idleTimer;

    // World of the current level.
    private static SpriteWorld world;

    // True while a demo is played back.
    private static boolean demoMode;

    private static boolean demoStopped;

    // Demo playback timeline.
    private static Timeline dialog;

    // True while demos keep cycling.
    private static boolean demoLoop;

    // Index of the next demo in demoIds.
    private static int demoIndex;

    // Ids of the demos.
    private static short[] demoIds;

    // Row kept while a demo runs.
    private static int savedRow;

    // Level kept while a demo runs.
    private static int savedLevel;

    /**
     * Index into BoardState's level data used by loadMap; level advance (opcode 10) and demos
     * change it.
     */
    private static int currentLevel;

    /**
     * GameClock reading taken at the previous update, used to compute the frame delta.
     */
    private static long lastTime;

    // Time not yet simulated, in ms.
    private static long timeAccumulator;

    // Set once the world's result has been handled.
    private static boolean resultHandled;

    // Overlay is drawn on top and handled as soon as it closes.
    private static boolean overlayAutoHandled;

    // Open overlay, or null.
    private static Dialog2 overlay;

    /**
     * Drives level flow: restarts, level end, next level and demos.
     */
    private static EventTrack mainScript;

    /**
     * Runs alongside the main script for the unlock and purchase prompts.
     */
    private static EventTrack secondaryScript;

    // Touch region record.
    private static int[] touchRegions = {2, 0, 0, 65535, 65535, 1, 0};

    // Music order for the playlist.
    private static int[] playlistOrder = {0, 1, 2};

    // Scripts are runs of five ints: opcode, timing value, then up to three
    // arguments, interpreted by runScript.

    private static final int[] restartScript =
    {
        0, 0, 0, 0, 0,
        8, 0, 1, 2, 120,
        9, 0, 0, 0, 0,
        6, 0, 0, 0, 0
    };

    /**
     * Same as the restart script, but first runs opcode 12 with argument 25.
     */
    private static final int[] autoRestartScript =
    {
        12, 0, 25, 0, 0,
        0, 0, 0, 0, 0,
        8, 0, 1, 2, 120,
        9, 0, 0, 0, 0,
        6, 0, 0, 0, 0
    };

    /**
     * Pauses the world, fades out, waits for the fade, then loads the next demo with opcode 14,
     * which continues through the fade-in. The first record carries timing value 3000.
     */
    private static final int[] nextDemoScript =
    {
        0, 3000, 0, 0, 0,
        8, 0, 1, 2, 120,
        9, 0, 0, 0, 0,
        14, 0, 0, 0, 0
    };

    /**
     * Pauses the world, fades out, waits, increments the level, then loads it with opcode 6 (which
     * fades in).
     */
    private static final int[] nextLevelScript =
    {
        0, 0, 0, 0, 0,
        8, 0, 2, 2, 120,
        9, 0, 0, 0, 0,
        10, 0, 0, 0, 0,
        6, 0, 0, 0, 0
    };

    /**
     * Runs a transition in the current mode, waits for it to finish, then resumes the world.
     */
    private static final int[] fadeInScript =
    {
        8, 0, -1, 1, 120,
        9, 0, 0, 0, 0,
        1, 0, 0, 0, 0
    };

    /**
     * Disables input, records the level result, opens overlay 2 (not auto-handled) with timing
     * value 1000, syncs the flags, then waits on the overlay with opcode 5.
     */
    private static final int[] levelEndScript =
    {
        2, 0, 0, 0, 0,
        11, 0, 0, 0, 0,
        4, 1000, 2, 0, 0,
        16, 0, 0, 0, 0,
        5, 0, 0, 0, 0
    };

    /**
     * Disables input, fades out, waits, then starts demo playback (13) and loads the first demo
     * (14).
     */
    private static final int[] startDemoScript =
    {
        2, 0, 0, 0, 0,
        8, 0, 1, 2, 120,
        9, 0, 0, 0, 0,
        13, 0, 0, 0, 0,
        14, 0, 0, 0, 0
    };

    /**
     * Disables input and leaves the scene; the second record carries timing value 3000.
     */
    private static final int[] demoEndScript =
    {
        2, 0, 0, 0, 0,
        7, 3000, 0, 0, 0
    };

    /**
     * Opens auto-handled overlay 8, queries the billing inventory, lets the result pick the
     * overlay's choice, waits for it to close, then opens auto-handled overlay 5 with timing value
     * 500.
     */
    private static final int[] unlockPromptScript =
    {
        4, 0, 8, 1, 0,
        128, 0, 0, 0, 0,
        129, 0, 0, 0, 0,
        5, 0, 0, 0, 0,
        4, 500, 5, 1, 0
    };

    /**
     * Opens auto-handled overlay 6 and starts the purchase. Billing's outcome then picks the
     * choice that handleOverlay's case 6 acts on.
     */
    private static final int[] purchaseScript =
    {
        4, 0, 6, 1, 0,
        130, 0, 0, 0, 0,
        129, 0, 0, 0, 0
    };

    /**
     * Shows auto-handled overlay 7; handleOverlay leaves the scene once it closes.
     */
    private static final int[] purchaseErrorScript =
    {
        4, 0, 7, 1, 0
    };
}
