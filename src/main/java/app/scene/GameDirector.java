/*
 * Runs the in-game scene through static state only. init loads sprites, touch regions, music and
 * the button panel and builds the stage for the current story index, and shutdown releases the
 * same resources. tick is called once per frame: it advances the simulation in fixed 4 ms steps,
 * settles the phase held in state, draws the frame and feeds the elapsed time to the two
 * EventTracks through runScript. Scripts are int arrays whose opcodes toggle the stage, run screen
 * transitions, open popups, load the next stage and record progress in TileMap. Popup results come
 * back through handleEvent, which queues the follow-up script. Touch and key handlers send input
 * to SceneManager, the open popup, the button panel or the stage, in that priority.
 */
package app.scene;

import ads.banner.BannerAds;
import app.actor.Actor;
import app.actor.FloatingText;
import app.actor.KeyframeTrack;
import app.actor.PhysicsWorld;
import app.actor.PolygonSet;
import app.actor.SongLoader;
import app.actor.SoundChannel;
import app.actor.SoundManager;
import app.actor.TileRenderer;
import app.game.popup.GameMenu;
import app.game.popup.Popup;
import app.game.popup.SceneManager;
import app.game.progress.AchievementChecker;
import app.game.progress.ProgressFlags;
import app.game.progress.TileMap;
import app.input.touch.TouchInput;
import app.leaderboard.AchievementTracker;
import app.leaderboard.EventTrack;
import app.leaderboard.FullGameUnlock;
import app.leaderboard.LeaderboardManager;
import app.leaderboard.MusicPlayer;
import app.leaderboard.ParticleEmitter;
import app.leaderboard.Playlist;
import app.leaderboard.ScreenTransition;
import app.leaderboard.SoundGroups;
import app.loop.FrameClock;
import app.loop.FrameLimiter;
import app.loop.GameLoop;
import app.render.sprite.BitmapFont;
import app.render.sprite.Renderer;
import app.render.sprite.SpriteManager;
import app.storage2.AssetArchive;
import app.tables2.StringTable;
import app.ui.widget.Widget;
import app.ui.widget.WidgetContainer;

public final class GameDirector {

    /**
     * Tears down what init set up; the seven sprite ranges unloaded here are the same ones init
     * loads, in a different order. Stage sound is halted only when a stage exists, and the banner
     * is hidden only when progress flag 4 is set, matching where loadStage shows it.
     */
    public static void shutdown() {
        if (currentStage != null) {
            SoundManager.halt();
        }

        cutscene = null;
        SoundChannel.releaseChannels();
        SceneManager.reset();
        TouchInput.setRegions(-1, null);
        mainQueue = null;
        MusicPlayer.unloadTracks();
        SoundGroups.disableGroup(2);
        PolygonSet.unload();
        TileRenderer.release();
        SpriteManager.unloadRange(463, 87);
        SpriteManager.unloadRange(550, 4);
        SpriteManager.unloadRange(258, 16);
        SpriteManager.unloadRange(0, 258);
        SpriteManager.unloadRange(356, 7);
        SpriteManager.unloadRange(346, 10);
        SpriteManager.unloadRange(458, 5);
        mainQueue = null;
        if (ProgressFlags.hasFlag(4)) {
            BannerAds.hide();
        }

        return;

    }

    /**
     * Resets the per-session fields first, so each run starts in state 0 with no result
     * (resultCode -1) and a full 2000 ms idle countdown. The resuming flag is not reset here: it
     * is set by opcode 13 and cleared only by resetPauseFlags or handleEvent, and it decides how
     * storyIndex is chosen below.
     */
    public static void init(int index) {
        state = 0;
        resultCode = -1;
        idleTimer = 2000;
        GameDirector.inCutscene = false;
        mainQueue = new EventTrack();
        overlayQueue = new EventTrack();

        SpriteManager.loadRange(0, 258);
        SpriteManager.loadRange(258, 16);
        SpriteManager.loadRange(356, 7);
        SpriteManager.loadRange(550, 4);
        SpriteManager.loadRange(463, 87);
        SpriteManager.loadRange(346, 10);
        SpriteManager.loadRange(458, 5);
        BitmapFont.loadFont(0, (short)664, (short)27470, (byte)7, (short)9618);

        TouchInput.setRegions(0, setupConfig);
        SoundGroups.enableGroup(2);
        MusicPlayer.playState(3, 20480);
        Playlist.shuffleOrder(paletteOrder);
        Playlist.setShuffleEnabled(true);
        Actor.init();
        TileRenderer.reset();
        SceneManager.start(1);
        PolygonSet.load();
        SoundChannel.initChannels();

        // The panel spans the whole 480 by 320 logical screen that the touch handlers scale input
        // into.
        buttonPanel = new WidgetContainer(3, 0, 0, 480, 320, 0, 0, 4);

        // Buttons sit a quarter of sprite 551's width in from the edges, cancel near the bottom
        // right and ok near the top right; for example a 64 px wide sprite gives a 16 px margin
        // and puts cancel at (464, 304).
        int margin = SpriteManager.getSpriteWidth(551) >> 2;
        cancelButton = new Widget(0, 0, 551, 0);
        okButton = new Widget(2, 0, 553, 1);
        buttonPanel.addChild(cancelButton, 480 - margin, 320 - margin, 51);
        buttonPanel.addChild(okButton, 480 - margin, margin, 19);
        buttonPanel.setState(2);
        mainQueue = new EventTrack();

        // A fresh start uses the caller's index. When resuming, the sector and stage come from a
        // KeyframeTrack loaded with no data, and its end value becomes storyIndex.
        if (!resuming) {
            storyIndex = index;
            loadStage();
        } else if (resuming) {
            cutscene = new KeyframeTrack();
            cutscene.load((int[])null);
            TileMap.loadSector(cutscene.getStart());
            storyIndex = cutscene.getEnd();
            loadStage();
        }

        ScreenTransition.start(1, 1, 100);
        currentEvent = null;
        FullGameUnlock.resetState();
        // Restarting the clock here keeps the first tick from counting the loading time; tick also
        // caps any gap at 500 ms.
        lastTickTime = FrameClock.getRealTime();
        tickAccumulator = 0L;
        // Achievement checks are disabled exactly when this session is a resumed one.
        AchievementChecker.setDisabled(resuming);
        return;

    }

    /**
     * Only the first pointer (index 0 or below) is used, and every touch is ignored while a screen
     * transition runs. Coordinates arrive in a 0 to 65535 range and are scaled to the 480 by 320
     * logical screen; for example x = 32768 becomes 32768 * 480 >> 16 = 240. The press goes to the
     * first of SceneManager, the open popup, the button panel and the stage that takes it, and the
     * stage receives it through its camera's g and h mappings.
     */
    public static void onTouchDown(int x, int y, int pointer) {
        if (pointer <= 0) {
            if (!ScreenTransition.isActive()) {
                x = x * 480 >> 16;
                y = y * 320 >> 16;
                if (SceneManager.isActive()) {
                    SceneManager.pointerPressed(x, y);
                } else if (currentEvent != null) {
                    currentEvent.isPointerOver(x, y);
                } else {
                    if (!buttonPanel.handlePress(x, y)) {
                        currentStage.beginDrag(currentStage.getCamera().g(x), currentStage.getCamera().h(y));
                    }
                }
            }
        }

        return;

    }

    /**
     * Acts on the choice made in a closed popup, keyed by the id that opcode 4 opened it with,
     * then disposes of any GameMenu created for it. It is called from opcode 5 in runScript and
     * from tick when waitingForEvent is set, and both callers clear currentEvent afterwards.
     */
    private static void handleEvent(Popup popup) {
        switch (popup.getId()) {
            case 2:
                switch (popup.getSelection()) {
                    case 1:
                        // Selection 1 queues waitScript, which bumps storyIndex and loads the next
                        // stage. When flag 4 is set and the next index is a multiple of 16
                        // (storyIndex 15 gives 16 % 16 == 0), it queues battleScript instead and
                        // starts the overlay queue with overlayScript.
                        if (!(ProgressFlags.hasFlag(4) && (storyIndex + 1) % 16 == 0)) {
                            mainQueue.pushEvents(waitScript);
                        } else {
                            mainQueue.pushEvents(battleScript);
                            overlayQueue.pushEvents(overlayScript);
                            overlayQueue.start();
                        }
                        break;
                    case 2:
                        // Selection 2 replays the current stage, because introScript ends in
                        // opcode 6 without an opcode 10 to bump storyIndex.
                        mainQueue.pushEvents(introScript);
                        break;
                    case 3:
                        enterFinalState();
                        break;
                }
                break;
            case 5:
                switch (popup.getSelection()) {
                    case 1:
                        overlayQueue.pushEvents(overlayHideScript);

                        if (!overlayQueue.isRunning()) {
                            overlayQueue.start();
                        }
                        break;
                    case 2:
                        GameDirector.inCutscene = false;
                        resuming = false;
                        cutscene = null;
                        // Both branches restore storyIndex and the sector saved at opcode 13. As
                        // in case 6, the tiles are marked after storyIndex is restored.
                        storyIndex = resumeIndex;
                        TileMap.loadSector(savedIndex);
                        prepareUpcomingTiles();
                        mainQueue.pushEvents(waitScript);

                        if (!mainQueue.isRunning()) {
                            mainQueue.start();
                        }
                        break;
                }
                break;
            case 6:
                // Any answer other than 1 leads to the exit popup unless flag 1 is set. The main
                // queue is reset first, so exitScript replaces whatever was queued. Selection 1,
                // or any answer once flag 1 is set, leaves the cutscene the same way case 5
                // selection 2 does.
                if (popup.getSelection() != 1 && !ProgressFlags.hasFlag(1)) {
                    mainQueue.reset();
                    mainQueue.pushEvents(exitScript);
                    mainQueue.start();
                } else {
                    GameDirector.inCutscene = false;
                    resuming = false;
                    cutscene = null;
                    storyIndex = resumeIndex;
                    TileMap.loadSector(savedIndex);
                    prepareUpcomingTiles();
                    mainQueue.pushEvents(waitScript);

                    if (!mainQueue.isRunning()) {
                        mainQueue.start();
                    }
                }
                break;
            case 7:
                enterFinalState();
        }

        // The GameMenu only lives as long as its popup; clearing it here stops tick from updating
        // it against a later popup.
        if (pendingTrigger != null) {
            pendingTrigger.dispose();
            pendingTrigger = null;
        }

        return;

    }

    /**
     * Adds the elapsed ms to the track, then runs every record it has reached: while the current
     * record is due, its opcode is executed and the track advances, and the loop stops when
     * advance reports no further record. Opcodes 5, 9 and 129 pause the track rather than finish.
     * This holds the script until a popup closes, a transition ends or the license query
     * completes.
     */
    private static void runScript(EventTrack track, int elapsed) {
        Popup popup;
        boolean active;

        if (track == null) {
            return;
        }

        track.tick(elapsed);

        while (track.isFinished()) {
            switch (track.currentValue()) {
                // Opcode 0 sets the stage enabled, which stops tick from stepping it, because tick
                // steps only a stage whose isEnabled is false; opcode 1 does the reverse and shows
                // the banner when flag 4 is set.
                case 0:
                    currentStage.setEnabled(true);
                    if (ProgressFlags.hasFlag(4)) {
                        BannerAds.hide();
                    }
                    break;
                case 1:
                    currentStage.setEnabled(false);
                    if (ProgressFlags.hasFlag(4)) {
                        BannerAds.show();
                        break;
                    }
                    break;
                case 2:
                    currentStage.setRunning(false);
                    break;
                case 3:
                    currentStage.setRunning(true);
                    break;
                case 4:
                    // Opcode 4 opens the popup whose id is field 0, and an id with no case here
                    // opens nothing. A non-zero field 1 sets waitingForEvent: tick then handles
                    // the result as soon as the popup closes, and the popup is drawn after the
                    // screen transition. With 0, the script must reach an opcode 5 to handle the
                    // result.
                    popup = null;
                    switch (track.readField(0)) {
                        case 2:
                            pendingTrigger = new GameMenu();
                            popup = new Popup(2, pendingTrigger.getOptions());
                            break;
                        case 5:
                            String message = "" + StringTable.getString(116);
                            popup = Popup.createMessage(5, message + StringTable.getString(6));
                            break;
                        case 6:
                            popup = Popup.createChoice(6, StringTable.getString(80), StringTable.getString(83));
                            break;
                        case 7:
                            popup = Popup.createTitled(7, true, StringTable.getString(77), FullGameUnlock.getResultMessage());
                            break;
                        case 8:
                            popup = Popup.createChoice(8, null, StringTable.getString(78));
                            break;
                    }
                    if (popup != null) {
                        waitingForEvent = track.readField(1) != 0;
                        currentEvent = popup;
                        popup.open();
                    }
                    break;
                case 5:
                    // Opcode 5 keeps the track paused while the popup is still active, then hands
                    // the closed popup to handleEvent once; with no popup it simply unpauses.
                    active = false;
                    if (currentEvent != null) {
                        if (!currentEvent.isActive()) {
                            handleEvent(currentEvent);
                            active = false;
                            currentEvent = null;
                        } else {
                            active = true;
                        }
                    }

                    track.setPaused(active);
                    break;
                case 6:
                    // Opcode 6 builds the stage for storyIndex and queues resumeScript, which
                    // fades back in and sets the stage disabled so that tick steps it again.
                    loadStage();
                    track.pushEvents(resumeScript);
                    break;
                case 7:
                    enterFinalState();
                    break;
                case 8:
                    // Opcode 8 starts a transition from fields 0 to 2; a negative mode reuses
                    // ScreenTransition's current one, as the -1 in resumeScript does.
                    int mode = track.readField(0);
                    if (mode < 0) {
                        mode = ScreenTransition.getMode();
                    }

                    ScreenTransition.start(mode, track.readField(1), track.readField(2));
                    break;
                case 9:
                    // Opcode 9 holds the script until the running transition finishes.
                    track.setPaused(ScreenTransition.isActive());
                    break;
                case 10:
                    ++storyIndex;
                    break;
                case 11:
                    // Opcode 11 records the finished stage. If revealing storyIndex succeeds and
                    // it is the last entry (getExtraCount() - 1), resultCode becomes 1 while some
                    // tiles are unseen and 2 when all are seen. A level unlock in
                    // markCompletedLevels afterwards overrides either with 0.
                    if (TileMap.revealIfHidden(storyIndex) && TileMap.getExtraCount() - 1 == storyIndex) {
                        if (TileMap.countSeen() < TileMap.getTileCount()) {
                            resultCode = 1;
                        } else {
                            resultCode = 2;
                        }
                    }

                    prepareUpcomingTiles();
                    // Keeps the best kill count per stage: with 5 stored, 7 kills store 7 and 3
                    // kills leave 5.
                    int best = TileMap.getType(storyIndex);
                    if (currentStage.getKills() > best) {
                       TileMap.setTileType(storyIndex, currentStage.getKills());
                    }

                    if (markCompletedLevels()) {
                        resultCode = 0;
                    }

                    AchievementChecker.checkMapProgress();
                    if (ProgressFlags.hasFlag(4)) {
                        BannerAds.hide();
                    }
                    break;
                case 12:
                    SoundGroups.getVolume(track.readField(0));
                    break;
                case 13:
                    // Opcode 13 enters cutscene mode. It reloads the cutscene list from the asset
                    // archive, restarts it at entry 0, and saves the current sector and storyIndex
                    // so handleEvent can return to them. The KeyframeTrack is created only once
                    // and then reused.
                    scriptIndex = 0;
                    scriptData = AssetArchive.readShortArray((short)-19377);
                    GameDirector.inCutscene = true;
                    resuming = true;
                    paused = false;
                    savedIndex = TileMap.getCurrentIndex();
                    resumeIndex = storyIndex;

                    if (cutscene == null) {
                        cutscene = new KeyframeTrack();
                    }
                    break;
                case 14:
                    if (GameDirector.inCutscene) {
                        // Opcode 14 plays the next cutscene entry by loading its keyframes,
                        // jumping to their start sector and end stage, and wrapping scriptIndex to
                        // 0 after the last entry. Outside cutscene mode it only queues
                        // resumeScript.
                        int[] keyframes = KeyframeTrack.readTrack(scriptData[scriptIndex]);
                        cutscene.load(keyframes);
                        TileMap.loadSector(cutscene.getStart());
                        storyIndex = cutscene.getEnd();
                        loadStage();
                        ++scriptIndex;
                        if (scriptIndex >= scriptData.length) {
                            scriptIndex = 0;
                        }
                    }

                    track.pushEvents(resumeScript);
                    break;
                case 16:
                    TileMap.flushChanges();
                    break;
                // Opcodes 128 to 130 drive the full-game unlock. 128 starts a license query. 129
                // waits until it finishes, then answers the active popup with option 0 when done
                // and option 1 otherwise. 130 replaces the whole track with exitScript when the
                // full-game query does not start.
                case 128:
                    FullGameUnlock.beginLicenseQuery();
                    break;
                case 129:
                    if (currentEvent != null) {
                        if (!FullGameUnlock.isFinished()) {
                            track.setPaused(true);
                            break;
                        } else {
                            if (currentEvent.isActive()) {
                                track.setPaused(false);
                                if (!FullGameUnlock.isDone()) {
                                    currentEvent.selectOption(1);
                                    break;
                                } else {
                                    currentEvent.selectOption(0);
                                }
                            }
                        }
                    }
                    break;
                case 130:
                    if (!FullGameUnlock.beginFullGameQuery()) {
                        track.reset();
                        track.pushEvents(exitScript);
                        track.start();
                        // Returning here skips advance and clampReadIndex for the freshly started
                        // exitScript.
                        return;
                    }
                    break;
            }

            if (!track.advance()) {
                break;
            }
        }

        track.clampReadIndex();
        return;

    }

    public static PhysicsWorld getCurrentStage() {
        return currentStage;

    }

    /**
     * Keys go to SceneManager or an open popup first. Otherwise keys 8 and 9 trigger the ok and
     * cancel buttons, and every key, those two included, also reaches the stage's handleAction.
     */
    public static void onKeyPress(int key) {
        if (SceneManager.isActive()) {
            SceneManager.keyDown(key);
        } else if (currentEvent != null) {
            currentEvent.isKeyDown(key);
        } else {
            if (key == 8) {
                okButton.activate();
            }

            if (key == 9) {
                cancelButton.activate();
            }

            currentStage.handleAction(key);
        }

        return;

    }

    /**
     * Uses the same scaling and routing as onTouchDown, but the panel gets handleDrag and, when it
     * does not take the event, the stage gets dragTo.
     */
    public static void onTouchUp(int x, int y, int pointer) {
        if (pointer <= 0) {
            if (!ScreenTransition.isActive()) {
                x = x * 480 >> 16;
                y = y * 320 >> 16;
                if (SceneManager.isActive()) {
                    SceneManager.pointerHeld(x, y);
                } else if (currentEvent != null) {
                    currentEvent.hasPointerPress(x, y);
                } else {
                    if (!buttonPanel.handleDrag(x, y)) {
                        currentStage.dragTo(currentStage.getCamera().g(x), currentStage.getCamera().h(y));
                    }
                }
            }
        }

        return;

    }

    public static int getStoryIndex() {
        return storyIndex;

    }

    /**
     * Mirrors onKeyPress for releases, except that keys are never forwarded to the stage.
     */
    public static void onKeyRelease(int key) {
        if (SceneManager.isActive()) {
            SceneManager.keyHeld(key);
        } else if (currentEvent != null) {
            currentEvent.isKeyTapped(key);
        } else {
            if (key == 8) {
                okButton.requestToggle();
            }

            if (key == 9) {
                cancelButton.requestToggle();
            }
        }

        return;

    }

    /**
     * Uses the same scaling as onTouchDown; here the panel gets handleRelease and, failing that,
     * the stage gets endDrag.
     */
    public static void onTouchMove(int x, int y, int pointer) {
        if (pointer <= 0) {
            if (!ScreenTransition.isActive()) {
                x = x * 480 >> 16;
                y = y * 320 >> 16;
                if (SceneManager.isActive()) {
                    SceneManager.pointerReleased(x, y);
                } else if (currentEvent != null) {
                    currentEvent.consumeClick(x, y);
                } else {
                    if (!buttonPanel.handleRelease(x, y)) {
                        currentStage.endDrag(currentStage.getCamera().g(x), currentStage.getCamera().h(y));
                    }
                }
            }
        }

        return;

    }

    /**
     * Clearing resuming makes the next init start a fresh stage at its given index instead of
     * restoring from the cutscene track.
     */
    public static void resetPauseFlags() {
        resuming = false;
        paused = false;
        return;

    }

    /**
     * Runs one frame. Elapsed real time is capped at 500 ms, so a stall runs at most 125
     * simulation steps; whole 4 ms steps are taken from the accumulator and the remainder carries
     * over to the next frame. After simulating, it settles the phase in state, renders, updates
     * the idle countdown and buttons, and only then runs both script queues.
     */
    public static void tick() {
        long now = FrameClock.getRealTime();
        long elapsed = now - lastTickTime;
        if (elapsed > 500L) {
            elapsed = 500L;
        }

        lastTickTime = now;
        tickAccumulator += elapsed;
        AchievementTracker.poll();

        // Fixed 4 ms simulation steps
        while (tickAccumulator >= 4L) {
            buttonPanel.tick(4);
            if (state == 0) {
                // The stage is stepped only while it is not enabled, and a running cutscene moves
                // it before each step.
                if (currentStage != null && !currentStage.isEnabled()) {
                    if (cutscene != null && cutscene.isRunning()) {
                        cutscene.update(currentStage);
                    }

                    currentStage.step(4);
                    SoundChannel.updateChannels(4);
                }

                if (currentEvent != null) {
                    currentEvent.update(4);
                    if (pendingTrigger != null) {
                        pendingTrigger.update(4, currentEvent);
                    }

                    // A popup opened with field 1 set is handled here as soon as it closes,
                    // without waiting for an opcode 5.
                    if (waitingForEvent && !currentEvent.isActive()) {
                        handleEvent(currentEvent);
                        currentEvent = null;
                    }
                }
            }

            ScreenTransition.tick(4);
            SceneManager.update(4);
            tickAccumulator -= 4L;
        }

        switch (state) {
            case 0:
                if (!currentStage.isEnabled()) {
                    // The fraction of a 4 ms step left over, in 1/256 units: elapsed 10 ms from an
                    // empty accumulator runs 2 steps and leaves 2 ms, giving (2 << 8) / 4 = 128.
                    frameFraction = (int)((tickAccumulator << 8) / 4L);
                }

                // Once a resumed cutscene has stopped, the session ends if cutscene mode is off.
                // In cutscene mode, pauseScript is queued when the main queue is idle, and its
                // opcode 14 loads the next cutscene entry.
                if (resuming && !cutscene.isActive()) {
                    if (!GameDirector.inCutscene) {
                        enterFinalState();
                    } else if (!mainQueue.isRunning()) {
                        mainQueue.pushEvents(pauseScript);
                        mainQueue.start();
                    }
                }

                // Runs once per loaded stage, on the first frame the stage has a focus sprite. The
                // opening script is loadStageScript in normal play, victoryScript in a resumed
                // session outside cutscene mode, and pauseScript inside one.
                if (currentStage.getFocusSprite() != null && !stageLoaded) {
                    setButtons();
                    stageLoaded = true;
                    if (!resuming) {
                        mainQueue.pushEvents(loadStageScript);
                    } else if (!GameDirector.inCutscene) {
                        mainQueue.pushEvents(victoryScript);
                    } else {
                        mainQueue.pushEvents(pauseScript);
                    }

                    mainQueue.start();
                }
                break;
            case 1:
                // State 1 is the pause scene pushed by updateButtons. When it closes with
                // transition code -1 the session ends; otherwise sound resumes and play goes back
                // to state 0.
                if (!SceneManager.isActive()) {
                    if (SceneManager.getTransitionCode() == -1) {
                        enterFinalState();
                        break;
                    }

                    SoundManager.setPaused(false);
                    state = 0;
                }
                break;
            case 2:
                // State 2, set by enterFinalState, waits for the closing transition and then hands
                // control to GameLoop: state 2 when no result was recorded, otherwise state 3 with
                // resultCode.
                if (!ScreenTransition.isActive()) {
                    if (resultCode < 0) {
                        GameLoop.setState(2, 0);
                        break;
                    }

                    GameLoop.setState(3, resultCode);
                }
                break;
        }

        // The black clear and the stage render are skipped while popup 2 is in state 2, the state
        // in which sprite 490 is drawn at full alpha.
        if (currentEvent == null || currentEvent.getId() != 2 || currentEvent.getState() != 2) {
            Renderer.setColor(0);
            Renderer.fillScreen();
            if (currentStage != null) {
                currentStage.render();
            }

            buttonPanel.draw();
        }

        if (currentEvent != null && !waitingForEvent) {
            if (currentEvent.getId() == 2 && currentEvent != null && currentEvent.getId() == 2 && currentEvent.getState() != 0) {
                // 31457280 is 480 << 16, so the scale is 480 divided by sprite 490's width in
                // 16.16 fixed point. Alpha follows the popup's progress: 32768 gives 32768 * 255
                // >> 16 = 127, and state 2 uses 65536 for 255.
                int scaleFactor = 31457280 / SpriteManager.getSpriteWidth(490);

                int progress;
                if (currentEvent.getState() != 2) {
                    progress = currentEvent.getProgress();
                } else {
                    progress = 65536;
                }

                int alpha = progress * 255 >> 16;
                SpriteManager.drawSprite(490, 0, 0, 0, alpha, scaleFactor);
            }

            currentEvent.closeWindow();
        }

        ParticleEmitter.drawAll(null, 4);

        SceneManager.render();
        ScreenTransition.render();
        if (currentEvent != null && waitingForEvent) {
            currentEvent.closeWindow();
        }

        FloatingText.drawAll();

        // Board at rest with nothing queued: count down to game over
        if (currentStage.getTotalValue() == 0 && currentStage.isSettled() && currentStage.getBurstCount() == 0
                && !mainQueue.isRunning() && !SceneManager.isActive()) {
            // The countdown only runs down on frames where the at-rest condition holds, and any
            // frame where it fails restores the full 2000 ms. When it drops below zero outside a
            // resumed session, gameOverScript is queued and both buttons are cleared.
            idleTimer = (int)((long)idleTimer - elapsed);
            if (idleTimer < 0 && !resuming) {
                mainQueue.pushEvents(gameOverScript);
                mainQueue.start();
                cancelButton.setFlagBits(0);
                okButton.setFlagBits(0);
            } else {
                updateButtons();
            }
        } else {
            idleTimer = 2000;
            // Ok is enabled outside cutscene mode; cancel is enabled only after at least one move
            // and never while resuming.
            if (!SceneManager.isActive() && !mainQueue.isRunning() && state == 0) {
                if (!inCutscene) {
                    okButton.setFlagBits(1);
                }

                if (currentStage.getMoveCount() > 0 && state == 0) {
                    if (!resuming) {
                        cancelButton.setFlagBits(1);
                    }
                } else {
                    cancelButton.setFlagBits(0);
                }
            }

            updateButtons();
        }

        // Scripts run only in play state 0, after this frame has been drawn.
        if (state == 0) {
            runScript(mainQueue, (int)elapsed);
            runScript(overlayQueue, (int)elapsed);
        }

        MusicPlayer.update((int)elapsed);
        Playlist.advance();
        FloatingText.updateAll((int)elapsed);
        FullGameUnlock.pollStatus();
        LeaderboardManager.update((int)elapsed);
        FrameLimiter.limitFrameRate();
        return;

    }

    /**
     * Replays the current stage by queueing introScript, which fades out and reloads storyIndex
     * without advancing it, then resets the buttons.
     */
    public static void playIntro() {
        mainQueue.pushEvents(introScript);
        mainQueue.start();
        setButtons();
        return;

    }

    /**
     * True while storyIndex is not the last entry of TileMap's extra list; index 4 of 6 entries
     * gives 5 < 6.
     */
    public static boolean hasNextStage() {
        return storyIndex + 1 < TileMap.getExtraCount();

    }

    /**
     * Begins ending the session: music stops, a closing transition starts, and state 2 makes tick
     * wait for the transition before leaving through GameLoop.
     */
    private static void enterFinalState() {
        Playlist.setShuffleEnabled(false);
        MusicPlayer.requestStop();
        ScreenTransition.start(1, 2, 120);
        state = 2;
        return;

    }

    /**
     * Cancel always starts disabled, and ok is enabled only outside cutscene mode.
     */
    private static void setButtons() {
        cancelButton.setFlagBits(0);
        if (!inCutscene) {
            okButton.setFlagBits(1);
        } else {
            okButton.setFlagBits(0);
        }

        return;

    }

    /**
     * Both buttons are disabled while a scene, a script or a state other than play is active.
     * Otherwise the pressed child's widget id picks the action: 0 replays the stage, 1 moves on
     * through waitScript, and 2 pauses by pushing scene 5 and entering state 1.
     */
    private static void updateButtons() {
        if (SceneManager.isActive() || mainQueue.isRunning() || state != 0) {
            okButton.setFlagBits(0);
            cancelButton.setFlagBits(0);
        } else {
            int widgetId = -1;
            Widget pressed = buttonPanel.getPressedChild();
            if (pressed != null) {
                widgetId = pressed.getWidgetId();
            }

            switch (widgetId) {
                case 0:
                    playIntro();
                    break;
                case 1:
                    mainQueue.pushEvents(waitScript);
                    mainQueue.start();
                    setButtons();
                    break;
                case 2:
                    if (state == 0) {
                        state = 1;
                        SoundManager.setPaused(true);
                        SceneManager.push(5);
                    }
                    break;
            }
        }

        return;

    }

    /**
     * Replaces the stage with the song for storyIndex's extra value, halting the old stage's sound
     * before dropping it. stageLoaded is cleared so that tick starts the opening script once the
     * new stage reports a focus sprite.
     */
    private static void loadStage() {
        if (ProgressFlags.hasFlag(4)) {
            BannerAds.show();
        }

        stageLoaded = false;
        ParticleEmitter.resetAll();
        if (currentStage != null) {
            SoundManager.halt();
            currentStage = null;
        }

        PhysicsWorld stage = SongLoader.loadSong(TileMap.getExtraValue(storyIndex));
        currentStage = stage;
        currentStage.resetView();
        SoundManager.initialize(currentStage);
        currentStage.flagAllSprites();
        AchievementTracker.clearPending();
        currentStage.handleAction(6);
        return;

    }

    /**
     * Marks the current and the next stage in TileMap when they exist. Without flag 1 only indices
     * below 16 are marked, so storyIndex 15 marks 15 but not 16.
     */
    private static void prepareUpcomingTiles() {
        for (int offset = 0; offset <= 1; ++offset) {
            if (storyIndex + offset < TileMap.getExtraCount() && (ProgressFlags.hasFlag(1) || storyIndex + offset < 16)) {
                TileMap.mark(storyIndex + offset);
            }
        }

        return;

    }

    /**
     * Compares the sum of all tile types with each tile's field 3 threshold. Every tile not yet
     * seen whose threshold is reached gets bit 0x80 set and a floating notice numbered from 1.
     * Returns whether any tile was newly set this way.
     */
    private static boolean markCompletedLevels() {
        int total = TileMap.sumTileTypes();
        boolean unlocked = false;

        for (int tile = 0; tile < TileMap.getTileCount(); ++tile) {
            if (!TileMap.isSeen(tile) && total >= TileMap.getTileField3(tile)) {
                TileMap.seenFlags[tile] |= 0x80;
                FloatingText.show(StringTable.getString(85) + (tile + 1), 1, 0, 50);
                unlocked = true;
            }
        }

        return unlocked;

    }

    private static WidgetContainer buttonPanel;

    private static Widget okButton;
    private static Widget cancelButton;
    private static GameMenu pendingTrigger;
    /**
     * Ranges from 0 to 192 in 1/256 of a step, because the accumulator is below 4 once stepping
     * ends.
     */
    public static int frameFraction;
    /**
     * 0 is play, 1 is the pause scene open, and 2 is the closing transition before leaving.
     */
    private static int state;
    private static boolean stageLoaded;
    private static int storyIndex;
    /**
     * savedIndex and resumeIndex hold the sector and storyIndex saved by opcode 13; handleEvent
     * restores them when leaving the cutscene.
     */
    private static int savedIndex;
    private static int resumeIndex;
    /**
     * -1 means no result; any other value is passed with GameLoop state 3 (see opcode 11).
     */
    private static int resultCode;
    private static long lastTickTime;
    private static long tickAccumulator;
    /**
     * Milliseconds the board must stay at rest with nothing queued before game over.
     */
    private static int idleTimer;
    private static int[] setupConfig = new int[]{2, 0, 0, 65535, 65535, 1, 0};
    private static PhysicsWorld currentStage;
    private static boolean resuming;
    private static boolean paused;
    private static KeyframeTrack cutscene;
    private static boolean inCutscene;
    private static int scriptIndex;
    private static short[] scriptData;
    /**
     * Set from field 1 of opcode 4; chooses whether tick or an opcode 5 handles the popup's
     * result.
     */
    private static boolean waitingForEvent;
    private static Popup currentEvent;
    private static EventTrack mainQueue;
    private static EventTrack overlayQueue;
    private static int[] paletteOrder = new int[]{0, 1, 2};
    /**
     * Scripts are groups of five ints whose first value is a runScript opcode; introScript, for
     * example, is 0 (stage enabled), 8 with 1, 2, 120 (transition), 9 (wait for it) and 6 (reload
     * the stage).
     */
    private static final int[] introScript = new int[]{0, 0, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 6, 0, 0, 0, 0};
    private static final int[] gameOverScript = new int[]{12, 0, 25, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 6, 0, 0, 0, 0};
    private static final int[] pauseScript = new int[]{0, 3000, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 14, 0, 0, 0, 0};
    private static final int[] waitScript = new int[]{0, 0, 0, 0, 0, 8, 0, 2, 2, 120, 9, 0, 0, 0, 0, 10, 0, 0, 0, 0, 6, 0, 0, 0, 0};
    private static final int[] resumeScript = new int[]{8, 0, -1, 1, 120, 9, 0, 0, 0, 0, 1, 0, 0, 0, 0};
    private static final int[] loadStageScript = new int[]{2, 0, 0, 0, 0, 11, 0, 0, 0, 0, 4, 1000, 2, 0, 0, 16, 0, 0, 0, 0, 5, 0, 0, 0, 0};
    private static final int[] battleScript = new int[]{2, 0, 0, 0, 0, 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 13, 0, 0, 0, 0, 14, 0, 0, 0, 0};
    private static final int[] victoryScript = new int[]{2, 0, 0, 0, 0, 7, 3000, 0, 0, 0};
    private static final int[] overlayScript = new int[]{4, 0, 8, 1, 0, 128, 0, 0, 0, 0, 129, 0, 0, 0, 0, 5, 0, 0, 0, 0, 4, 500, 5, 1, 0};
    private static final int[] overlayHideScript = new int[]{4, 0, 6, 1, 0, 130, 0, 0, 0, 0, 129, 0, 0, 0, 0};
    private static final int[] exitScript = new int[]{4, 0, 7, 1, 0};

}
