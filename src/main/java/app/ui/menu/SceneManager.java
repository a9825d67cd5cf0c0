/*
 * Runs the menu screens. `initialize` builds a fixed set of scenes for a given mode, and each
 * scene owns a LayoutContainer of Actor widgets. The static `update`, `render` and input methods
 * then drive those scenes. Each scene moves through phases 0 (idle), 1 (entering), 2 (interactive)
 * and 3 (leaving), and a 0..65536 progress value stepped by 600 per update slides its canvas.
 * Widget activations found in `update` go through `handleWidgetEvent`, which pushes overlays, pops
 * back to a parent, opens PopupWindow dialogs or schedules a switch; the caller reads that
 * switch's result via `getPendingResult` once the leaving scene reaches phase 0. In mode 0 a
 * Timeline script also drives a moving sprite, particle bursts and a text banner for the intro,
 * and an open popup takes input ahead of every scene.
 */
package app.ui.menu;

import app.achievement.PublishScoreTask;

import app.effects.LayoutUtil;
import app.effects.Leaderboard;
import app.effects.MusicPlayer;
import app.effects.ParticleEmitter;
import app.effects.ParticleSystem;
import app.effects.RandomSfx;
import app.effects.SoundEffects;
import app.effects.Timeline;
import app.effects.Transition;
import app.physics.sim.Camera;
import app.scene2.GameEngine;
import e.a.a.a.timing.FrameController;
import app.ui2.Actor;
import app.ui2.LayoutContainer;
import app.ui2.TextBanner;
import app.util.tables.AngleTable;
import app.util.tables.SeedRandom;
import app.util.tables.StringTable;
import game.progress2.AchievementSet;
import game.progress2.FlagBits;
import game.progress2.TileMap;
import gl.texture.FontTables;
import gl.texture.GraphicsRenderer;
import gl.texture.TextureCache;

/**
 * Each instance is one scene. The scene table, the current scene, the popup and the HUD all live
 * in static fields, so one menu system exists at a time, and `initialize` must run before
 * `update`, `render` or any input call.
 */
public final class SceneManager
{
    private static final int SKY_TEX = 554;
    private static final int GRADIENT_TEX = 555;
    private static final int LEVEL_BG_TEX = 598;
    private static final int STAR_TEX = 481;
    private static final int MENU_LIST_TEX = 510;
    private static final int STATUS_BG_TEX = 503;

    private static final int SCREEN_WIDTH = 1280;
    private static final int SCREEN_HEIGHT = 752;
    private static final int SCREEN_CENTER_X = 640;
    private static final int SCREEN_CENTER_Y = 376;

    /**
     * Command stream for the intro, appended to `script` when scene 1 enters; its command codes
     * are the ones dispatched by the switch near the end of `update`.
     */
    private static final int[] scriptCode = { 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 267, 0, 84, 0, 0, 268, 4000, 0, 0, 0, 8,
            1000, 1, 1, 120, 9, 0, 0, 0, 0, 256, 0, 871, 122, 0, 265, 0, 30, 54, 0, 257, 1400, 288, 330, 200, 263, 50,
            0, 0, 0, 259, 0, 0, 806, 152, 264, 0, 50, 0, 0, 257, 930, 806, 530, 200, 258, 0, 122880, 0, 0, 265, 0, 255,
            240, 0, 257, 1000, 244, 255, 200, 258, 0, 4096, 0, 0, 265, 0, 50, 190, 0, 261, 300, -7340032, -11534336,
            200, 264, 0, 0, 0, 0, 258, 0, 65536, 100, 0, 260, 0, 0, 0, 0, 259, 0, 1, 0, 0,
            259, 1300, 2, 0, 0, 262, 0, 0, 0, 0, 15, 2000, 0, 0, 0, 0 };

    /**
     * Id arrays handed to titleAction, musicToggle and backAction; the setter each array is passed
     * to decides which slot it fills, whatever the array's name says.
     */
    private static final int[] menuTitleIds = { 581 };
    private static final int[] soundIconIds = { 586, 587, 588, 587, 586, 589, 590, 589, 586, 587, 586, 589, 586 };
    private static final int[] musicIconIds = { 582, 583, 584, 585 };
    private static final int[] backIconIds = { 594 };
    private static final int[] hintIconIds = { 595, 594, 595, 595, 594, 595, 594, 595, 594 };
    private static final int[] confirmIconIds = { 595 };
    private static final int[] toggleOnIconIds = { 596 };
    private static final int[] toggleOffIconIds = { 597 };

    // groups of four: widget type, x, y, label id
    private static final int[] levelLayout = { 1, 143, 270, 560, 14, 143, 360, 559,
            12, 267, 141, 561, 4, 550, 267, 562, 21, 143, 470, 563 };
    
    /**
     * While true, displayProgress rises on its own instead of following transitionProgress; it is
     * cleared when the scene finishes entering.
     */
    private boolean pinned;
    /**
     * Key used by findScene, and the value handleWidgetEvent receives as its mode for widgets on
     * this scene's canvas.
     */
    private int sceneId;
    /**
     * StringTable key of the title drawn in the frame by render; a negative value draws the frame
     * without a title.
     */
    private int titleKey;
    private LayoutContainer canvas;
    /**
     * Colour passed to LayoutUtil.drawFrame; a negative value means render draws no frame for this
     * scene.
     */
    private int fillColor;
    /**
     * Scene popScene returns to; enter replaces it only when given a non-null parent and flag bit
     * 1 is clear.
     */
    private SceneManager parentScene;
    
    /**
     * 0 idle, 1 entering, 2 interactive, 3 leaving; input and widget activations are only handled
     * in phase 2.
     */
    private int phase;
    /**
     * Slide fraction in 16.16, 0..65536, raised by 600 per update in phase 1 and lowered by 600 in
     * phase 3.
     */
    private int transitionProgress;
    /**
     * Value render uses to dim flag-8 canvases; it equals transitionProgress except while the
     * scene is pinned.
     */
    private int displayProgress;
    /**
     * Bit 1 stops enter from recording a parent; the main and intro scenes set it, so popScene
     * never leaves them.
     */
    private int flags;

    private static LayoutContainer levelCanvas;
    private static SceneManager[] scenes;
    private static SceneManager currentScene;
    /**
     * At most one popup at a time; while present, scene updates pause, and while open it takes all
     * pointer and key input.
     */
    private static PopupWindow popup;
    /**
     * Widgets drawn over every scene and offered pointer input before the current scene's canvas.
     */
    private static LayoutContainer hudCanvas;
    private static Actor soundButton;
    private static Actor menuButton;
    
    private static int mode;
    /**
     * Both derived from the font ascent in initialize: frameSize is the title bar height,
     * framePadding the inset inside it.
     */
    private static int framePadding;
    private static int frameSize;
    
    /**
     * Number of filled slots in scenes; the loops in update, render and findScene stop here.
     */
    private static int sceneCount;
    /**
     * Set by scheduleSwitch; while set, pushOverlay, popScene and further switches are refused
     * until the leaving scene reaches phase 0.
     */
    private static boolean switchPending;
    /**
     * True from pushScene until a scheduled switch completes; pushScene is ignored while it is
     * set, and the other navigation calls need it set.
     */
    private static boolean sceneActive;
    /**
     * Result handed to scheduleSwitch: 0, -1 or a level index chosen on the level select.
     */
    private static int pendingResult;
    
    private static Camera viewport;
    private static ParticleEmitter titleEffect;
    private static ParticleEmitter ambientEffect;
    /**
     * Created only in mode 0, so code touching it checks either for null or that mode is 0.
     */
    private static Timeline script;
    private static Mover sceneRenderer;
    private static TextBanner banner;
    /**
     * Strength of the cover renderBanner draws over the banner, so lower values show more of the
     * text; bannerShowing decides whether update lowers or raises it.
     */
    private static int bannerAlpha;
    private static boolean bannerShowing;
    /**
     * Chooses which of the two title images render draws over the sky.
     */
    private static boolean titleVisible;
    
    private static Actor pauseButton;
    private static Actor hintButton;
    private static Actor closeButton;
    private static Actor sfxToggle;
    private static Actor musicToggle;

    /**
     * A new scene starts idle at phase 0 with no parent and zero progress; initialize sets pinned
     * and flags afterwards where needed.
     */
    private SceneManager(int sceneId, int titleKey, LayoutContainer canvas, int fillColor)
    {
        this.sceneId = sceneId;
        this.titleKey = titleKey;
        this.canvas = canvas;
        this.fillColor = fillColor;
        
        parentScene = null;
        phase = 0;
        transitionProgress = 0;
        displayProgress = 0;
        flags = 0;
    }

    /**
     * Builds a canvas centred vertically, with room above it for a title bar. Button sizes larger
     * than the STAR_TEX frame are clamped to it.
     */
    private static LayoutContainer createCanvas(int rows, int btnW, int btnH, int flags)
    {
        if (btnH > TextureCache.getFrameHeight(STAR_TEX)) {
            btnH = TextureCache.getFrameHeight(STAR_TEX);
        }
        if (btnW > TextureCache.getFrameWidth(STAR_TEX)) {
            btnW = TextureCache.getFrameWidth(STAR_TEX);
        }

        // With a clamped btnH of 564: y = (752 - 564) >> 1 = 94.
        int y = (SCREEN_HEIGHT - btnH) >> 1;

        // leave room for the title bar above the canvas
        y += frameSize;
        // Shrinking the height by frameSize + framePadding lets the frame render draws keep the
        // requested size. With frameSize 36 and padding 2, the canvas spans 130..656, and the
        // frame from 94 with height 526 + 36 + 2 = 564.
        btnH -= frameSize + framePadding;

        return new LayoutContainer(rows, 0, y, btnW, btnH, 0, 0, flags);
    }

    /**
     * Clears the scene table and the effect, script and several button fields; popup, hudCanvas,
     * levelCanvas, soundButton, menuButton, sceneRenderer and banner keep their references until
     * initialize replaces them.
     */
    public static void releaseResources()
    {
        scenes = null;
        currentScene = null;
        viewport = null;
        titleEffect = null;
        ambientEffect = null;
        script = null;
        musicToggle = null;
        sfxToggle = null;
        closeButton = null;
        pauseButton = null;
        hintButton = null;
    }

    /**
     * Resets navigation state and rebuilds the scenes for the mode: 0 builds the full menu set, 1
     * only the status scene, and other values register none. The HUD is built in every mode, and
     * no scene is current until pushScene is called.
     */
    public static void initialize(int mode)
    {
        currentScene = null;
        popup = null;
        SceneManager.mode = mode;
        
        sceneActive = false;
        switchPending = false;
        sceneCount = 0;
        pendingResult = 0;

        int fontHeight = FontTables.ascents[0];
        // A sixteenth of the ascent: an ascent of 32 gives padding 2 and frameSize 32 + 4 = 36.
        framePadding = (fontHeight * 16) >> 8;
        frameSize = fontHeight + (framePadding << 1);

        if (mode == 0)
        {
            int vpW = TextureCache.getFrameWidth(SKY_TEX);
            int vpH = TextureCache.getFrameHeight(SKY_TEX);
            
            viewport = new Camera(Camera.pixelsToFixed(vpW), Camera.pixelsToFixedAlt(vpH));
            // The shift binds after the subtraction, so a 1600-pixel-wide sky gives an offset of
            // (1600 - 1280) >> 1 = 160, centring the sky on the screen.
            viewport.setPosition(
                    Camera.pixelsToFixed((vpW - SCREEN_WIDTH >> 1) - 0), 
                    Camera.pixelsToFixedAlt((vpH - SCREEN_HEIGHT >> 1) - 0)
            );
            
            // Two looping emitters for the main screen; update advances them only while no popup
            // is present.
            titleEffect = new ParticleEmitter(ParticleSystem.get(11), 3, 50);
            titleEffect.setVelocity(5373952, 36044800); 
            titleEffect.setCurve(14680064, 125);
            titleEffect.setJitter(12743, 7281);
            titleEffect.setSpinRange(3276800, 1966080);
            titleEffect.setSize(0, 65536, -36, 72);
            titleEffect.spawn(-1, 51773440, 12189696, 0, 0, 0);
            
            ambientEffect = new ParticleEmitter(ParticleSystem.get(24), 1, 1200);
            ambientEffect.setVelocity(2883584, 3080192);
            ambientEffect.setSize(0, 65536, -36, 72);
            ambientEffect.setScale(49152, 16384, 0);
            ambientEffect.spawn(-1, 17629184, 7798784, 0, 0, 0);
            
            script = new Timeline();
        }

        switch (mode)
        {
        
        case 0:
        {
            GameEngine.clearPending();
            scenes = new SceneManager[8];
            
            int statusH = TextureCache.getFrameHeight(STATUS_BG_TEX);
            int spLvl = statusH + (statusH >> 2);
            
            int levelCount = TileMap.getLevelCount();

            // x and y are the top-left of the sky texture when centred; every main-screen widget
            // position below is relative to this point.
            int x = SCREEN_WIDTH - TextureCache.getFrameWidth(SKY_TEX) >> 1;
            x += 0;
            int y = SCREEN_HEIGHT - TextureCache.getFrameHeight(SKY_TEX) >> 1;
            y += 0;

            // The first argument equals the most children this container receives: up to five from
            // levelLayout, one per level, and three more.
            LayoutContainer uiActions = new LayoutContainer(levelCount + 8, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0,
                    8);
            int i;
            // Each entry's type selects its handler in handleWidgetEvent: 1 opens scene 2, 4 opens
            // scene 3, 12 opens scene 6, 14 opens scene 7, and 21 shows message window 13.
            for (i = 0; i < levelLayout.length; i += 4) {
                int n = levelLayout[i];
                // Multiplying by 65536 and shifting back by 16 leaves these small coordinates
                // unchanged.
                int ux = (levelLayout[i + 1] * 65536) >> 16;
                int uy = (levelLayout[i + 2] * 65536) >> 16;
                int nodes = levelLayout[i + 3];
                // widget 21 is left out once shared flag 1 is set
                if (n == 21 && FlagBits.isSharedFlag(1)) {
                    continue;
                }
                int icon = 6;
                if (n == 21) {
                    icon = 17;
                }
                Actor action = new Actor(n, icon, nodes, 1);
                action.setFlags(69632);
                // The exit widget is kept in closeButton so update can tick it on the other scenes
                // and while a popup is open.
                if (n == 21) {
                    action.markAsExit();
                    closeButton = action;
                }
                switch (n)
                {
                case 4:
                    action.setFrames(64, 65);
                    break;
                case 12:
                    action.setFrames(69, 66);
                    break;
                default:
                    action.setFrames(63, 68);
                    break;
                }
                uiActions.addChild(action, x + ux, y + uy, 0);
            }
            
            // order the level buttons by their vertical position
            int[] levelOrder = new int[levelCount];
            for (i = 0; i < levelCount; i++) {
                levelOrder[i] = i;
            }
            // Pass i compares the height held in slot i when the pass starts against every later
            // slot, and swaps whenever that height is larger.
            for (i = 0; i < levelCount; i++) {
                int startH = TileMap.getLevelHeight(levelOrder[i]);
                int sj = i + 1;
                while (sj < levelCount) {
                    int cmpH = TileMap.getLevelHeight(levelOrder[sj]);
                    if (startH > cmpH) {
                        int tmp = levelOrder[i];
                        levelOrder[i] = levelOrder[sj];
                        levelOrder[sj] = tmp;
                    }
                    sj++;
                }
            }
            // Positions come from each level's own width and height, so the ordering above changes
            // only the sequence in which buttons are added. The type 8192 + lvl is decoded back to
            // lvl in handleWidgetEvent.
            for (i = 0; i < levelCount; i++) {
                int lvl = levelOrder[i];
                int px = (TileMap.getLevelWidth(lvl) * 65536) >> 16;
                int py = (TileMap.getLevelHeight(lvl) * 65536) >> 16;
                Actor levelBtn = new Actor(8192 + lvl, 7, 566 + lvl, 1);
                levelBtn.setIconPair(571 + lvl, lvl);
                levelBtn.setFrame(576 + lvl);
                uiActions.addChild(levelBtn, x + px, y + py, 0);
            }
            
            // Type 11: handleWidgetEvent plays one of two sounds, chosen by the checked state.
            Actor titleAction = new Actor(11, 5, -1, 1);
            titleAction.setTitleIds(menuTitleIds);
            titleAction.setSoundIds(soundIconIds);
            titleAction.setMusicIds(musicIconIds);
            titleAction.setSize(100, 300);
            uiActions.addChild(titleAction, x + 130, y + 612, 0);
            
            // Type 13 mirrors sfxToggle (type 9) on the settings scene. Both write local flag 2,
            // and each handler copies its checked state onto the other, so both toggles stay in
            // step.
            musicToggle = new Actor(13, 5, -1, 1);
            musicToggle.setTitleIds(toggleOnIconIds);
            musicToggle.setSoundIds(toggleOffIconIds);
            musicToggle.setMusicIds(null);
            musicToggle.setSize(0, 0);
            musicToggle.setChecked(FlagBits.isLocalFlag(2));
            uiActions.addChild(musicToggle, x + 480, y + 415, 0);
            
            // Type 10: each activation stores, through setValue, the value returned by the sound
            // call its checked state selects.
            Actor backAction = new Actor(10, 12, -1, 1);
            backAction.setTitleIds(backIconIds);
            backAction.setSoundIds(confirmIconIds);
            backAction.setMusicIds(hintIconIds);
            backAction.setSize(0, 200);
            uiActions.addChild(backAction, x + 705, y + 418, 0);
            
            // Pinned, so its displayProgress climbs from the first update and the dim render draws
            // over this flag-8 canvas fades out. Flag bit 1 keeps it from recording a parent.
            SceneManager mainScene = new SceneManager(0, -1, uiActions, -1);
            mainScene.pinned = true;
            mainScene.flags = 3;
            registerScene(mainScene);

            uiActions = new LayoutContainer(0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0, 0);
            // Empty canvas; what the intro shows comes from sceneRenderer, the particles and the
            // script run in update.
            SceneManager introScene = new SceneManager(1, -1, uiActions, -1);
            introScene.flags = 1;
            sceneRenderer = new Mover();
            registerScene(introScene);

            // Rows are 1.25 times the height of frame 521 apart, so a height of 64 gives a spacing
            // of 80.
            int starH520 = TextureCache.getFrameHeight(521);
            int spAch = starH520 + (starH520 >> 2);
            uiActions = createCanvas(AchievementSet.getEntryCount(), TextureCache.getFrameWidth(STAR_TEX),
                    TextureCache.getFrameHeight(STAR_TEX), 2);
            y = 0;
            for (i = 0; i < AchievementSet.getEntryCount(); i++) {
                // Type 12288 + i is decoded back to entry i in handleWidgetEvent, which opens a
                // dialog with that entry's strings.
                Actor entry = new Actor(i + 12288, 11, AchievementSet.getEntryTitleId(i), 1);
                entry.setItemIndex(i);
                uiActions.addChild(entry, 0, y, 0);
                y += spAch;
            }
            uiActions.layoutChildren();
            uiActions.layoutGroupByType(11);
            
            SceneManager achievementScene = new SceneManager(6, 60, uiActions, 133);
            registerScene(achievementScene);

            uiActions = createCanvas(5, TextureCache.getFrameWidth(STAR_TEX),
                    TextureCache.getFrameHeight(STAR_TEX), 2);
            Actor menuBtn = new Actor(2, 2, 64, 1);
            menuBtn.setChecked(FlagBits.isLocalFlag(1));
            uiActions.addChild(menuBtn, 0, 0, 0);
            // Settings rows are spaced by spLvl, 1.25 times the status texture height (80 gives
            // 100). Types 2 and 9 write local flags 1 and 2, 18 is the leaderboard button whose
            // type update rewrites, and 8 opens choice window 1.
            y = spLvl;
            
            sfxToggle = new Actor(9, 2, 65, 1);
            sfxToggle.setChecked(FlagBits.isLocalFlag(2));
            uiActions.addChild(sfxToggle, 0, y, 0);
            y += spLvl;
            
            hintButton = new Actor(18, 1, 67, 1);
            hintButton.setText("...");
            uiActions.addChild(hintButton, 0, y, 0);
            y += spLvl;
            
            uiActions.addChild(new Actor(8, 1, 69, 1), 0, y, 0);
            uiActions.layoutChildren();
            
            SceneManager settingsScene = new SceneManager(2, 56, uiActions, 133);
            registerScene(settingsScene);

            uiActions = createCanvas(4, TextureCache.getFrameWidth(STAR_TEX),
                    TextureCache.getFrameHeight(STAR_TEX), 0);
            Actor musicSettingsActor = new Actor(-1, 3, 75, 1);
            // The single widget takes 192/256 of the canvas width, so a 416-wide canvas gives 312.
            musicSettingsActor.setExtent(uiActions.getWidth() * 192 >> 8, uiActions.getHeight());
            uiActions.addChild(musicSettingsActor, 0, 0, 0);
            uiActions.layoutChildren();
            
            SceneManager musicScene = new SceneManager(3, 57, uiActions, 198);
            registerScene(musicScene);

            
            uiActions = createCanvas(4, TextureCache.getFrameWidth(STAR_TEX),
                    TextureCache.getFrameHeight(STAR_TEX), 0);
            Actor actionBack = new Actor(-1, 3, 76, 1);
            actionBack.setExtent(uiActions.getWidth() * 192 >> 8, uiActions.getHeight());
            uiActions.addChild(actionBack, 0, 0, 0);
            uiActions.layoutChildren();
            
            SceneManager actionScene = new SceneManager(7, 61, uiActions, 54);
            registerScene(actionScene);

            // level grid: five columns, as many rows as fit into 552 pixels
            int menuItemW = TextureCache.getFrameWidth(MENU_LIST_TEX);
            // The cell is the item width plus a sixteenth of it: a width of 64 gives padding 4 and
            // a 68-pixel cell.
            int menuItemPad = menuItemW * 16 >> 8;
            int gridW = (menuItemW + menuItemPad) * 5;
            // The height is the number of whole cells that fit in 552, less one pixel: 552 / 68 =
            // 8 cells, so 544 - 1 = 543.
            int gridH = (menuItemW + menuItemPad) * (552 / (menuItemW + menuItemPad));
            gridH--;
            // Centres the grid plus its title bar, then places the grid below the bar: with
            // frameSize 36, (752 - 579) >> 1 = 86, plus 36 gives 122.
            int gridY = (SCREEN_HEIGHT - (frameSize + gridH) >> 1) + frameSize;
            // Kept static so buildLevelSelect can refill it before scene 4 is pushed.
            levelCanvas = new LayoutContainer(64, SCREEN_WIDTH - gridW >> 1, gridY, gridW, gridH, 0, 0, 2);
            SceneManager levelSelectScene = new SceneManager(4, 58, levelCanvas, 50);
            registerScene(levelSelectScene);
            
            break;
        }
            
        case 1:
        {
            // Mode 1 builds only status scene 5: its type 6 widget schedules result 0 and its type
            // 7 widget schedules result -1.
            scenes = new SceneManager[8];
            int statusH = TextureCache.getFrameHeight(STATUS_BG_TEX);
            // createCanvas clamps 416 x 564 to the STAR_TEX frame size.
            LayoutContainer uiActions = createCanvas(2, 416, 564, 0);
            uiActions.setNeedsLayout();
            uiActions.addChild(new Actor(6, 1, 71, 1), 0, 0, 0);
            uiActions.addChild(new Actor(7, 1, 74, 1), 0, statusH + (statusH >> 2) + 0, 0);
            uiActions.layoutChildren();
            uiActions.layoutGroupByType(1);
            
            SceneManager statusScene = new SceneManager(5, 59, uiActions, 197);
            registerScene(statusScene);
            
            break;
        }

        default:
            break;
        }
        // soundButton has type 5, so activating it runs the back handling of case 5. update
        // enables it only when there is a scene to pop back to.
        hudCanvas = new LayoutContainer(4, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0, 4);
        soundButton = new Actor(5, 0, 552, 0);
        menuButton = new Actor(-1, 10, -1, 0);
        hudCanvas.addChild(soundButton, 10, SCREEN_HEIGHT - 10, 49);
        hudCanvas.addChild(menuButton, SCREEN_WIDTH - 10, 10, 19);
        // The third HUD button exists only in mode 0; update checks it for null.
        if (SceneManager.mode == 0)
        {
            pauseButton = new Actor(-1, 16, 545, 0);
            hudCanvas.addChild(pauseButton, SCREEN_WIDTH - 10, SCREEN_HEIGHT - 10, 51);
        }
        
        // State 2 is the value scene canvases reach once fully entered, so the HUD takes input
        // from the start.
        hudCanvas.setState(2);
    }
    
    /**
     * mode is the sceneId of the canvas that produced the widget, or -1 for the HUD. The first
     * switch handles fixed widget types; cases that return stop there, and the rest fall through
     * to the second switch, which decodes the numbered ranges of main-screen, level-select and
     * achievement widgets.
     */
    private static void handleWidgetEvent(int mode, Actor widget)
    {
        if (widget == null) {
            return;
        }
        
        int type = widget.getType();
        switch (type)
        {
        
        case 1:
            pushOverlay(2);
            return;
        case 2:
            FlagBits.setLocalFlag(1, widget.isChecked());
            break;
        case 3:
            FlagBits.setLocalFlag(4, widget.isChecked());
            break;
        case 4:
            pushOverlay(3);
            return;
            
        case 5:
            // Leaving settings (scene 2) saves first. The status scene 5 ends the menu with result
            // 0 instead of popping.
            if (currentScene.sceneId == 2)
            {
                PublishScoreTask.writeSaveData();
            }
            if (currentScene.sceneId == 5)
            {
                scheduleSwitch(0);
                return;
            }
            popScene();
            return;
            
        case 6:
            scheduleSwitch(0);
            return;
            
        case 7:
            scheduleSwitch(-1);
            return;
            
        case 8:
            // The answer to window 1 is read in update once the popup closes, and only while
            // settings is the current scene.
            popup = PopupWindow.createChoice(1, 5);
            popup.open();
            return;
            
        case 9:
            FlagBits.setLocalFlag(2, widget.isChecked());
            // Music follows local flag 2, and the HUD musicToggle is synced so both toggles show
            // the same state.
            MusicPlayer.resumeIfEnabled();
            if (widget.isChecked()) {
                MusicPlayer.playTrack(0, false);
            }
            musicToggle.setChecked(widget.isChecked());
            break;
            
        case 10:
            if (widget.isChecked())
            {
                widget.setValue(RandomSfx.startRandomLoop());
                break;
            }
            widget.setValue(SoundEffects.startSoundFull(39));
            break;
            
        case 11:
            if (widget.isChecked())
            {
                SoundEffects.startSoundFull(40);
                break;
            }
            SoundEffects.startSoundFull(52);
            break;
            
        case 12:
            pushOverlay(6);
            break;
            
        case 13:
            SoundEffects.startSoundFull(62);
            FlagBits.setLocalFlag(2, widget.isChecked());
            MusicPlayer.resumeIfEnabled();
            if (widget.isChecked())
            {
                MusicPlayer.playTrack(0, true);
            }
            sfxToggle.setChecked(widget.isChecked());
            break;
            
        case 14:
            pushOverlay(7);
            return;
            
        case 16:
            // Windows 10 and 11 are answered in update, where selection 1 opens the friends or the
            // global leaderboard.
            popup = PopupWindow.createChoice(10, 7);
            popup.open();
            break;
        case 17:
            popup = PopupWindow.createChoice(11, 8);
            popup.open();
            break;
            
        case 19:
            // Result 0; the switch completes only after the current scene has slid out.
            scheduleSwitch(0); 
            GameEngine.playIdle();
            return;
            
        case 20:
            pushOverlay(9);
            return;
            
        case 21:
            popup = PopupWindow.createMessage(13, 
                    StringTable.getString(81) + StringTable.getString(113));
            popup.open();
            return;
            
        case 23:
            popup = PopupWindow.createChoice(14, 115);
            popup.open();
            return;
            
        case 256:
            pushOverlay(0);
            break;
            
        default:
            break;
        }
        
        switch (mode)
        {
        
        case 0:
            PopupWindow p;
            // Main-screen level buttons. When isLocked reports true, the level is loaded and the
            // level select opened, except that a level above 0 without shared flag 1 gets the
            // dialog with string 112 instead. Otherwise a level above 0 shows its number counted
            // from 1 (lvl 2 shows 3) and its depth.
            if (type >= 8192)
            {
                int lvl = type - 8192;
                if (TileMap.isLocked(lvl))
                {
                    if (lvl > 0 && !FlagBits.isSharedFlag(1))
                    {
                        p = PopupWindow.createDialog(-1, true, null, 
                                StringTable.getString(112));
                    } else {
                        TileMap.loadLevel(lvl);
                        buildLevelSelect();
                        pushOverlay(4);
                        break;
                    }
                }
                else if (lvl > 0)
                {
                    int depth = TileMap.getLevelDepth(lvl);
                    p = PopupWindow.createDialog(4, false, 
                            StringTable.getString(46) + (lvl + 1), 
                            StringTable.getString(47) + depth + StringTable.getString(48)
                    );
                } else {
                    p = null;
                }
                
                popup = p;
                popup.open();
            }
            break;
        case 4:
            // Level-select widgets carry 4096 + index. Only entries TileMap reports as flagged
            // start a switch, which stops the music first and hands the index out as
            // pendingResult.
            if (type >= 4096 && TileMap.isFlagged(type - 4096))
            {
                MusicPlayer.requestStop();
                scheduleSwitch(type - 4096);
            }
            break;
        case 6:
            if (type >= 12288)
            {
                // 12288 + i maps back to achievement entry i.
                int entry = type - 12288;
                popup = PopupWindow.createDialog(
                        3, 
                        false, 
                        StringTable.getString(AchievementSet.getEntryTitleId(entry)), 
                        StringTable.getString(AchievementSet.getEntryIconId(entry))
                );
                popup.open();
            }
            break;
        default:
            break;
        }
    }

    /**
     * An open popup takes the press. Otherwise only an interactive scene receives it, with the HUD
     * tried first; the result is false when the HUD takes it or the scene has no canvas.
     */
    public static boolean onPress(int x, int y)
    {
        if (popup != null && popup.isOpen())
        {
            return popup.handleTap(x, y);
        }
        
        if (currentScene != null && currentScene.phase == 2)
        {
            if (hudCanvas.pressAt(x, y) || currentScene.canvas == null)
            {
                return false;
            }
            return currentScene.canvas.pressAt(x, y);
        }
        
        return false;
    }

    /**
     * Starts the entry slide only when the scene is idle; a call in any other phase changes
     * nothing. A null parent leaves the existing link alone, which is how popScene keeps the
     * parent's own parent. Always returns false.
     */
    private boolean enter(SceneManager parent)
    {
        if (phase == 0)
        {
            if (parent != null && (flags & 1) == 0)
            {
                parentScene = parent;
            }
            phase = 1;
            transitionProgress = 0;
            Actor.debugShadow = true;
            switch (sceneId)
            {
            
            case 0:
                if (!MusicPlayer.isTrackPlaying()) {
                    MusicPlayer.playTrack(0, false);
                }
                if (Transition.isFull()) {
                    Transition.start(1, 1, 100);
                }
                Leaderboard.init();
                titleVisible = true;
                break;
            case 1:
                // Entering the intro hides the title and disables musicToggle, which script
                // command 260 re-enables. It also stops the music and appends the script that
                // update then runs.
                titleVisible = false;
                musicToggle.setEnabled(false);
                FlagBits.setLocalFlag(8, true);
                MusicPlayer.stopTrack();
                Actor.debugShadow = false;
                script.append(scriptCode);
                script.begin();
                break;
            case 4:
                // Scene 4 shows menuButton while open; beginExit hides it again.
                menuButton.resetState();
                menuButton.setActive(1);
                break;
            default:
                break;
            }
            if (canvas != null)
            {
                // State 1 while sliding; update sets 2 when the slide completes and 0 when a leave
                // completes.
                canvas.refresh();
                canvas.setState(1);
            }
        }
        return false;
    }

    /**
     * Entry point that starts the menu. It is ignored while a scene is active or for a negative
     * id, and an unknown id changes nothing. It clears any earlier pending switch and result.
     */
    public static void pushScene(int newScene)
    {
        if (sceneActive || newScene < 0)
        {
            return;
        }

        SceneManager scene = findScene(newScene);
        if (scene != null)
        {
            scene.enter(currentScene);
            currentScene = scene;
            sceneActive = true;
            switchPending = false;
            pendingResult = 0;
        }
    }

    private static void registerScene(SceneManager scene)
    {
        // Scenes beyond the array's size are dropped without notice.
        if (sceneCount < scenes.length) {
            scenes[sceneCount++] = scene;
        }
    }

    public static boolean isSceneActive()
    {
        return sceneActive;
    }

    /**
     * After the popup, input reaches the scene canvas through handleDrag, but only in phase 2,
     * only when the HUD's handleDrag returns false, and only while the canvas reports a drag.
     */
    public static boolean onRelease(int x, int y)
    {
        if (popup != null && popup.isOpen())
        {
            return popup.isPressedAt(x, y);
        }
        
        if (currentScene != null)
        {
            if (currentScene.phase == 2)
            {
                if (!hudCanvas.handleDrag(x, y) && currentScene.canvas != null && currentScene.canvas.isDragging())
                {
                    return currentScene.canvas.handleDrag(x, y);
                }
            }
        }
        return false;
    }

    /**
     * One menu tick, advancing time by 4. The order is: HUD button states, the HUD, then either
     * the open popup (applying its answer once it closes) or the effects, widget activations and
     * slides of every scene. After that the intro script runs, and mode 0 checks whether the intro
     * has ended.
     */
    public static void update(int frame)
    {
        int state;
        // The back button is enabled only when popScene could succeed: a current scene with a
        // parent, no popup and no switch waiting.
        if (currentScene == null || currentScene.parentScene == null || popup != null || switchPending)
        {
            if (soundButton.isActive())
            {
                state = 0;
                soundButton.setActive(state);
            }
        }
        else if (!soundButton.isActive())
        {
            state = 1;
            soundButton.setActive(state);
        }
        
        if (pauseButton != null)
        {
            if (Leaderboard.isRequestPending())
            {
                pauseButton.setActive(1);
            } else {
                pauseButton.setActive(0);
            }
        }
        
        if (hintButton != null && currentScene != null && currentScene.phase == 2)
        {
            if (Leaderboard.isRequestPending())
            {
                // setStatus changes what getType returns, so the text is rewritten only when the
                // state changes: 18 waits for a request, 17 leads to the global board and 16 to
                // the friends board.
                if (hintButton.getType() != 18)
                {
                    hintButton.setStatus(18);
                    hintButton.setText("...");
                }
            }
            else if (Leaderboard.isAvailable())
            {
                if (hintButton.getType() != 17)
                {
                    hintButton.setStatus(17);
                    hintButton.setText(StringTable.getString(68));
                }
            }
            else if (hintButton.getType() != 16)
            {
                hintButton.setStatus(16);
                hintButton.setText(StringTable.getString(67));
            }
        }
        
        hudCanvas.advance(4);
        if (popup != null)
        {
            popup.update(4);
            if (!popup.isOpen())
            {
                // The closed popup's answer is applied only while settings (scene 2) is current;
                // popups that close elsewhere are simply dropped.
                PopupWindow activePopup = popup;
                int windowId = activePopup.getWindowId();
                switch (currentScene.sceneId)
                {
                
                case 2:
                    switch (windowId)
                    {
                    
                    case 1:
                        if (activePopup.getSelection() == 1)
                        {
                            // Selection 1 wipes achievements and level progress and saves. It pins
                            // the main scene so its displayProgress climbs on its own, and ends
                            // the menu with result -1.
                            AchievementSet.clearMasks();
                            TileMap.reset();
                            FlagBits.setLocalFlag(8, false);
                            PublishScoreTask.writeSaveData();
                            findScene(0).pinned = true;
                            scheduleSwitch(-1);
                        }
                        break;
                    case 10:
                        if (activePopup.getSelection() == 1)
                        {
                            // Applied only when no leaderboard request is in flight; otherwise the
                            // answer is dropped.
                            if (!Leaderboard.isRequestPending())
                            {
                                Leaderboard.clearError();
                                Leaderboard.openFriends();
                                popScene();
                            }
                        }
                        break;
                    case 11:
                        if (activePopup.getSelection() == 1)
                        {
                            if (!Leaderboard.isRequestPending() && Leaderboard.isAvailable())
                            {
                                Leaderboard.clearError();
                                Leaderboard.openGlobal();
                                popScene();
                                
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                popup = null;
            }
        }
        else
        {
            if (titleEffect != null) {
                titleEffect.update(4);
            }
            if (ambientEffect != null) {
                ambientEffect.update(4);
            }
            // HUD activations are handled with mode -1, so only the first switch in
            // handleWidgetEvent applies to them.
            Actor hit = hudCanvas.findFocusable();
            if (hit != null) {
                handleWidgetEvent(-1, hit);
            }
            // Every registered scene is ticked, not just the current one, so a scene sliding out
            // keeps moving after another has become current.
            for (int i1 = 0; i1 < sceneCount; i1++)
            {
                SceneManager scene = scenes[i1];
                if (scene.phase != 0)
                {
                    int baseY = scene.canvas.getY();
                    switch (scene.phase)
                    {
                    case 2:
                        if (scene.canvas != null)
                        {
                            Actor hitActor = scene.canvas.findFocusable();
                            if (hitActor != null)
                            {
                                handleWidgetEvent(scene.sceneId, hitActor);
                            }
                        }
                        break;
                    case 1:
                        // Rising by 600 per tick, a full slide takes 110 ticks (109 * 600 =
                        // 65400). On reaching 65536 the scene becomes interactive and unpinned.
                        if (scene.transitionProgress < 65536)
                        {
                            scene.transitionProgress += 600;
                            if (scene.transitionProgress >= 65536)
                            {
                                scene.transitionProgress = 65536;
                                if (scene.canvas != null) {
                                    scene.canvas.setState(2);
                                }
                                scene.phase = 2;
                                scene.pinned = false;
                            }
                            // The angle (progress * 90) >> 16 runs from 0 to 90, and the canvas x
                            // is offsetX plus ((65536 - getCosine(angle)) * 1280) >> 16. At
                            // progress 32768 the angle is 45.
                            int offsetX = (SCREEN_WIDTH - scene.canvas.getWidth() >> 1);
                            // canvases with flag 8 stay centred; the others slide horizontally
                            if ((scene.canvas.getFlags() & 8) == 0)
                            {
                                scene.canvas.setPosition(
                                        offsetX + ((65536 - AngleTable.getCosine(
                                                (scene.transitionProgress * 90) >> 16)) * SCREEN_WIDTH >> 16
                                        ), baseY);
                                break;
                            }
                            scene.canvas.setPosition(offsetX, baseY);
                        }
                        break;
                    case 3:
                        if (scene.transitionProgress > 0)
                        {
                            // Leaving uses the same curve with -SCREEN_WIDTH, so the canvas moves
                            // to the opposite side; at 0 the scene returns to idle.
                            scene.transitionProgress -= 600;
                            if (scene.transitionProgress <= 0)
                            {
                                scene.transitionProgress = 0;
                                if (scene.canvas != null) {
                                    scene.canvas.setState(0);
                                }
                                scene.phase = 0;
                            }
                            int offsetX = SCREEN_WIDTH - scene.canvas.getWidth() >> 1;
                            if ((scene.canvas.getFlags() & 8) == 0)
                            {
                                scene.canvas.setPosition(
                                        offsetX + (((65536 - AngleTable.getCosine(
                                                (scene.transitionProgress * 90) >> 16)) * -SCREEN_WIDTH) >> 16
                                        ), baseY);
                                break;
                            }
                            scene.canvas.setPosition(offsetX, baseY);
                        }
                        break;
                    default:
                        break;
                    }
                    if (scene.canvas != null) {
                        scene.canvas.advance(4);
                    }
                }
                // A pinned scene ignores the slide and counts displayProgress up to 65536 at the
                // same rate.
                if (!scene.pinned)
                {
                    scene.displayProgress = scene.transitionProgress;
                }
                else if (scene.displayProgress < 65536)
                {
                    scene.displayProgress += 600;
                    if (scene.displayProgress >= 65536) {
                        scene.displayProgress = 65536;
                    }
                }
            }
            // A scheduled switch completes once the leaving scene reaches phase 0: the menu
            // deactivates and the caller reads getPendingResult. Banner fading and sceneRenderer
            // only advance when no switch is waiting.
            if (sceneActive && switchPending)
            {
                if (currentScene.phase == 0)
                {
                    sceneActive = false;
                    switchPending = false;
                    currentScene = null;
                }
            }
            else
            {
                if (banner != null)
                {
                    // After command 268 the cover rises again, and once it passes 65536 the banner
                    // is dropped; while the banner is showing, the cover falls to 0 to reveal it.
                    if (!bannerShowing)
                    {
                        if (bannerAlpha < 65536)
                        {
                            bannerAlpha += 600;
                            if (bannerAlpha > 65536)
                            {
                                bannerAlpha = 65536;
                                banner = null;
                            }
                        }
                    }
                    else if (bannerAlpha > 0)
                    {
                        bannerAlpha -= 600;
                        if (bannerAlpha < 0) {
                            bannerAlpha = 0;
                        }
                    }
                }
                if (currentScene != null && currentScene.sceneId == 1 && sceneRenderer != null)
                {
                    sceneRenderer.update(4);
                }
            }
        }
        // run the commands of the intro script that are due
        Timeline timeline = script;
        if (timeline != null)
        {
            // Due commands run in a loop, so several due in the same tick run together; advance
            // returning false ends the loop.
            timeline.advanceTime(4);
            while (timeline.isExpired())
            {
                switch (timeline.getCurrent())
                {
                
                case 8:
                {
                    // A negative kind reuses the transition kind currently set.
                    int kind = timeline.getField(0);
                    if (kind < 0) {
                        kind = Transition.getCurrentKind();
                    }
                    Transition.start(kind, timeline.getField(1), timeline.getField(2));
                    break;
                }
                case 9:
                    timeline.advanceTime(Transition.isActive());
                    break;
                case 256:
                    sceneRenderer.reset();
                    // Fields are in pixels; << 16 turns them into 16.16, so 806 becomes 806 *
                    // 65536.
                    sceneRenderer.setPosition(timeline.getField(0) << 16, timeline.getField(1) << 16);
                    sceneRenderer.setActive(true);
                    break;
                case 257:
                    sceneRenderer.moveTo(timeline.getField(0) << 16, timeline.getField(1) << 16, timeline.getField(2));
                    break;
                case 258:
                    sceneRenderer.setScaleTarget(timeline.getField(0), timeline.getField(1));
                    break;
                case 259:
                    // Spawns one of three particle patterns, either at the given pixel position or
                    // at sceneRenderer's position.
                    int baseX = timeline.getField(1) << 16;
                    int baseY = timeline.getField(2) << 16;
                    switch (timeline.getField(0))
                    {
                    case 0:
                        // Pattern 0: 32 particles from system 21, offset from (baseX, baseY) by
                        // nextWord() * 32.
                        ParticleSystem burst = ParticleSystem.get(21);
                        int p = 0;
                        while (p < 32)
                        {
                            int burstSpeed = SeedRandom.nextWord() * -2048;
                            int burstSpin = SeedRandom.nextWord() * 2048;
                            burst.spawn(
                                    SeedRandom.nextWord() * 32 + baseX, 
                                    SeedRandom.nextWord() * 32 + baseY,
                                    burstSpeed, 
                                    burstSpin, 
                                    SeedRandom.nextWord(), 
                                    SeedRandom.nextWord() * 16 >> 16, 
                                    65536, 
                                    0, 
                                    65536, 
                                    0, 
                                    -1, 
                                    0);
                            p++;
                        }
                        break;
                    case 1:
                        // Pattern 1: 32 particles around sceneRenderer; each random value has
                        // 32768 subtracted so offsets and velocities spread both ways.
                        ParticleSystem spray = ParticleSystem.get(22);
                        int centerX = sceneRenderer.getX();
                        int centerY = sceneRenderer.getY();
                        int p2 = 0;
                        while (p2 < 32)
                        {
                            int sprayA = (SeedRandom.nextWord() - 32768) * 2048;
                            int sprayB = (SeedRandom.nextWord() - 32768) * 2048;
                            spray.spawn(
                                    (SeedRandom.nextWord() - 32768) * 32 + centerX, 
                                    (SeedRandom.nextWord() - 32768) * 32 + centerY,
                                    sprayA, 
                                    sprayB, 
                                    SeedRandom.nextWord(), 
                                    SeedRandom.nextWord() * 16 >> 16, 
                                    49152 + (SeedRandom.nextWord() >> 1), 
                                    0, 
                                    65536, 
                                    -((SeedRandom.nextWord() * 20 >> 16) + 20), 
                                    -1, 
                                    0);
                            p2++;
                        }
                        break;
                    case 2:
                        // Pattern 2 gives the spray a strong negative second velocity. It then
                        // adds 8 particles from system 23 that start on sceneRenderer's y, which
                        // is also set as that system's clip.
                        ParticleSystem spray2 = ParticleSystem.get(22);
                        int bMX = sceneRenderer.getX();
                        int bMY = sceneRenderer.getY();
                        int p3 = 0;
                        while (p3 < 32)
                        {
                            int a1 = (SeedRandom.nextWord() - 32768) * 2048;
                            int b1 = -(167772160 + SeedRandom.nextWord() * 2048);
                            spray2.spawn(
                                    (SeedRandom.nextWord() - 32768) * 32 + bMX, 
                                    (SeedRandom.nextWord() - 32768) * 32 + bMY,
                                    a1, 
                                    b1, 
                                    SeedRandom.nextWord(), 
                                    SeedRandom.nextWord() * 16 >> 16, 
                                    49152 + (SeedRandom.nextWord() >> 1), 
                                    0, 
                                    65536, 
                                    -((SeedRandom.nextWord() * 20 >> 16) + 20), 
                                    -1, 
                                    0);
                            p3++;
                        }
                        ParticleSystem debris;
                        ParticleSystem spawn = debris = ParticleSystem.get(23);
                        debris.setClip(bMY);
                        int particleCount = 0;
                        while (particleCount < 8)
                        {
                            int a2 = (SeedRandom.nextWord() - 20480) * 288;
                            int b2 = -(67108864 + SeedRandom.nextWord() * 2048);
                            spawn.spawn(
                                    (SeedRandom.nextWord() - 32768) * 32 + bMX, 
                                    bMY, 
                                    a2, 
                                    b2, 
                                    SeedRandom.nextWord(), 
                                    (SeedRandom.nextWord() - 32768) * 80 >> 16, 
                                    (SeedRandom.nextWord() >> 1) + 49152, 
                                    0, 
                                    65536, 
                                    -((SeedRandom.nextWord() * 20 >> 16) + 20), 
                                    3000, 
                                    0);
                            particleCount++;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 260:
                    // Re-enables the musicToggle that the intro disabled, and resumes music only
                    // when local flag 2 is set.
                    SoundEffects.startSoundFull(55);
                    if (FlagBits.isLocalFlag(2))
                    {
                        musicToggle.setEnabled(true);
                        SoundEffects.startSoundFull(62);
                        MusicPlayer.playTrack(0, true);
                    }
                    break;
                case 261:
                    sceneRenderer.setVelocity(timeline.getField(0), timeline.getField(1), timeline.getField(2));
                    break;
                case 262:
                    sceneRenderer.setActive(false);
                    SoundEffects.startSoundFull(38);
                    SoundEffects.startSoundFull(61);
                    break;
                case 263:
                    // Switches render from the second title image to the first.
                    titleVisible = true;
                    SoundEffects.startSoundFull(67);
                    break;
                case 264:
                    sceneRenderer.setAlphaImmediate(timeline.getField(0));
                    break;
                case 265:
                    sceneRenderer.fadeTo(timeline.getField(0), timeline.getField(1));
                    break;
                case 267:
                    String text = StringTable.getString(timeline.getField(0));
                    // The banner starts fully covered (alpha 65536), so it fades in as update
                    // lowers bannerAlpha.
                    banner = new TextBanner(text, 1, 960, 564, 0, 2);
                    bannerAlpha = 65536;
                    bannerShowing = true;
                    break;
                case 268:
                    bannerShowing = false;
                    break;
                default:
                    break;
                }
                if (!timeline.advance())
                {
                    break;
                }
            }
            timeline.clampHead();
        }
        if (currentScene != null && mode == 0)
        {
            // closeButton is ticked on every scene except the main and intro scenes, and on any
            // scene while a popup is present.
            if (closeButton != null && ((currentScene.sceneId != 0 && currentScene.sceneId != 1) || popup != null))
            {
                closeButton.update(4);
            }
            // When the script has finished, the intro hands over to the main scene; the mode 0
            // check matters because script exists only in that mode.
            if (!script.isActive() && currentScene.sceneId == 1)
            {
                pushOverlay(0);
            }
        }
    }

    public static boolean isSwitchPending()
    {
        return switchPending;
    }

    /**
     * Same routing as onRelease, but through popup.handleRelease and the releaseAt calls.
     */
    public static boolean onDrag(int x, int y)
    {
        if (popup != null && popup.isOpen())
        {
            return popup.handleRelease(x, y);
        }
        
        if (currentScene != null)
        {
            if (currentScene.phase == 2)
            {
                if (!hudCanvas.releaseAt(x, y) && currentScene.canvas != null && currentScene.canvas.isDragging())
                {
                    return currentScene.canvas.releaseAt(x, y);
                }
            }
        }
        
        return false;
    }

    public static int getPendingResult()
    {
        return pendingResult;
    }

    public static boolean onKeyDown(int key)
    {
        // Keys are ignored when there is no current scene or while it is sliding.
        if (currentScene == null || currentScene.isTransitioning())
        {
            return false;
        }
        
        // On the main scene, key 5 goes to FrameController unless a popup is open. On other
        // scenes, key 5 presses the sound button.
        if (currentScene.sceneId == 0 && key == 5 && !(popup != null && popup.isOpen()))
        {
            FrameController.setState(-1, 0);
            return true;
        }
        
        if (popup != null && popup.isOpen())
        {
            return popup.handleKey(key);
        }
        
        // Key 5 goes to soundButton.press, which pairs with soundButton.release in onKeyUp.
        if (key == 5)
        {
            soundButton.press();
        }
        else if (currentScene != null && currentScene.phase == 2)
        {
            return currentScene.canvas != null && currentScene.canvas.isActionPressed(key);
        }
        
        return false;
    }

    /**
     * Draws scenes in registration order, so later scenes overlap earlier ones. While
     * Transition.isFull() is false, scene 0 also draws the sky, particles and intro sprite around
     * its canvas. The HUD and popup are drawn last.
     */
    public static void render()
    {
        for (int i = 0; i < sceneCount; i++)
        {
            SceneManager scene = scenes[i];
            int id = scene.sceneId;
            if (!Transition.isFull() && id == 0)
            {
                GraphicsRenderer.setColor(0);
                GraphicsRenderer.fillScreen();
                TextureCache.draw(SKY_TEX, SCREEN_CENTER_X, SCREEN_CENTER_Y);
                if (titleVisible) {
                    TextureCache.draw(556, 865, 78);
                }
            }
            if (scene.canvas != null)
            {
                // A scene that has a colour and is not idle gets a frame. With a title, the frame
                // reaches frameSize above the canvas and framePadding below it, filling the space
                // createCanvas took off, and the title is centred in that bar.
                if (scene.fillColor >= 0 && scene.phase != 0)
                {
                    if (scene.titleKey >= 0)
                    {
                        String title = StringTable.getString(scene.titleKey);
                        int textWidth = FontTables.measureWidth(title, 0);
                        int top = scene.canvas.getY() - frameSize;
                        int bottom = scene.canvas.getHeight() + frameSize + framePadding;
                        LayoutUtil.drawFrame(scene.canvas.getX(), top, scene.canvas.getWidth(), bottom,
                                scene.fillColor);
                        int canvasX = scene.canvas.getX();
                        GraphicsRenderer.drawText(
                                (scene.canvas.getWidth() - textWidth >> 1) + canvasX, 
                                top + framePadding, 
                                title, 
                                0);
                    }
                    else
                    {
                        LayoutUtil.drawFrame(scene.canvas.getX(), scene.canvas.getY(), scene.canvas.getWidth(),
                                scene.canvas.getHeight(), scene.fillColor);
                    }
                }
                scene.canvas.draw();
            }
            int layerId = scene.sceneId;
            if (!Transition.isFull() && layerId == 0)
            {
                ParticleSystem.render(viewport, 0);
                // The intro sprite appears only once the intro scene is fully in. At scale up to
                // 65536 it is drawn under layer 1 particles and the gradient; above that scale it
                // is drawn after them.
                if (currentScene != null && currentScene.sceneId == 1 && currentScene.transitionProgress == 65536)
                {
                    if (sceneRenderer != null && sceneRenderer.getScale() <= 65536)
                    {
                        sceneRenderer.draw(viewport);
                    }
                    int width554 = TextureCache.getFrameWidth(SKY_TEX);
                    int baseY = SCREEN_CENTER_Y
                            - (TextureCache.getFrameHeight(SKY_TEX) >> 1);
                    TextureCache.draw(LEVEL_BG_TEX, (width554 >> 1) + SCREEN_CENTER_X, baseY);
                    TextureCache.draw(
                            599, 
                            SCREEN_CENTER_X - (width554 >> 1) 
                            + 
                            (TileMap.getLevelWidth(0) * 65536 >> 16),
                            baseY 
                            + 
                            (TileMap.getLevelHeight(0) * 65536 >> 16));
                }
                ParticleSystem.render(viewport, 1);
                if (!titleVisible) {
                    TextureCache.draw(557, 865, 78);
                }
                TextureCache.draw(GRADIENT_TEX, 402, -2);
                if (currentScene != null && currentScene.sceneId == 1 && currentScene.transitionProgress == 65536
                        && sceneRenderer != null && sceneRenderer.getScale() > 65536)
                {
                    sceneRenderer.draw(viewport);
                }
            }
            if (scene.fillColor == -1 && scene.phase != 0 && scene.titleKey >= 0)
            {
                String label = StringTable.getString(scene.titleKey);
                int ascent = FontTables.ascents[0];
                // The y is -(2 * ascent * (65536 - getCosine(angle))) >> 16, using the same angle
                // as the canvas slide.
                GraphicsRenderer.drawText(
                        SCREEN_WIDTH - FontTables.measureWidth(label, 0) >> 1,
                        -((ascent << 1) * (65536
                                - AngleTable.getCosine((scene.transitionProgress * 90) >> 16))) >> 16,
                        label, 
                        0);
            }
            if (scene.canvas != null && (scene.canvas.getFlags() & 8) != 0)
            {
                // Flag-8 canvases get a cover of strength ((65536 - displayProgress) * 128) >> 16,
                // which goes from 128 down to 0; halfway (32768) gives 64.
                LayoutUtil.fillBackground((65536 - scene.displayProgress) * 128 >> 16);
            }
        }
        hudCanvas.draw();
        if (popup != null)
        {
            popup.refreshContent();
        }
    }

    /**
     * Mirrors onKeyDown: popup keys go to handleScroll, key 5 releases soundButton, and other keys
     * go to the interactive canvas. Unlike onKeyDown, key 5 has no main-scene special case here.
     */
    public static boolean onKeyUp(int key)
    {
        if (currentScene == null || currentScene.isTransitioning())
        {
            return false;
        }
        if (popup != null && popup.isOpen())
        {
            return popup.handleScroll(key);
        }
        if (key == 5)
        {
            soundButton.release();
        }
        else if (currentScene != null && currentScene.phase == 2)
        {
            return currentScene.canvas != null && currentScene.canvas.handleKey(key);
        }
        return false;
    }

    /**
     * Centres the banner and covers it with a fill of (bannerAlpha * 255) >> 16, so 65536 gives
     * 255 and 32768 gives 127.
     */
    public static void renderBanner()
    {
        if (banner != null)
        {
            banner.drawAt(
                    (SCREEN_WIDTH - banner.getWidth()) >> 1,
                    ((SCREEN_HEIGHT - banner.getHeight()) >> 1));
            if (bannerAlpha > 0)
            {
                LayoutUtil.fillBackground(bannerAlpha * 255 >> 16);
            }
        }
    }

    /**
     * Starts ending the menu with result. It is ignored when the menu is inactive or a switch
     * already waits, so the first request wins; update completes the switch once the current scene
     * has slid out.
     */
    private static void scheduleSwitch(int result)
    {
        if (!sceneActive || switchPending)
        {
            return;
        }

        pendingResult = result;
        switchPending = true;
        currentScene.beginExit();
    }

    /**
     * Starts the leave slide from full progress. Only an interactive scene can leave, so a call
     * during a slide returns false and changes nothing.
     */
    private boolean beginExit()
    {
        if (phase != 2)
        {
            return false;
        }
        switch (sceneId)
        {
        
        case 4:
            menuButton.setActive(0);
            break;
        default:
            break;
        }
        phase = 3;
        transitionProgress = 65536;
        if (canvas != null) {
            canvas.setState(1);
        }
        return true;
    }

    /**
     * Opens another scene over the current one and records the current scene as its parent unless
     * the target's flag bit 1 is set. currentScene changes even when the target was not idle and
     * so did not start entering.
     */
    private static void pushOverlay(int scene)
    {
        if (!sceneActive || switchPending)
        {
            return;
        }
        
        SceneManager newScene = findScene(scene);
        if (newScene != null)
        {
            newScene.enter(currentScene);
            currentScene.beginExit();
            currentScene = newScene;
        }
    }
    
    /**
     * Linear search over the registered scenes; returns the first with the id, or null.
     */
    private static SceneManager findScene(int id)
    {
        for (int i = 0; i < sceneCount; i++)
        {
            if (scenes[i].sceneId == id) {
                return scenes[i];
            }
        }
        return null;
    }
    
    private boolean isTransitioning()
    {
        return phase == 1 || phase == 3;
    }

    /**
     * Slides the current scene out and re-enters its parent. enter(null) keeps the parent's own
     * link, so repeated pops walk back up the chain. Fails when inactive, while switching, or at a
     * scene without a parent.
     */
    private static boolean popScene()
    {
        if (!sceneActive || switchPending || currentScene.parentScene == null)
        {
            return false;
        }
        
        currentScene.beginExit();
        currentScene.parentScene.enter(null);
        currentScene = currentScene.parentScene;
        return true;
    }

    /**
     * Refills levelCanvas with one button per entry of TileMap's layer, each typed 4096 + index
     * for handleWidgetEvent and labelled from 1.
     */
    private static void buildLevelSelect()
    {
        int levelCount = TileMap.getLayerLength();
        levelCanvas.clearChildren();
        int btnW = TextureCache.getFrameWidth(MENU_LIST_TEX);
        int btnPad = (btnW * 16) >> 8;
        int cellSize = btnW + btnPad;
        int col = 0;
        int row = 0;
        // four buttons per row
        for (int i = 0; i < levelCount; i++)
        {
            Actor lvlActor = new Actor(4096 + i, 4, i + 1, 1);
            lvlActor.setFlagged(TileMap.isFlagged(i));
            lvlActor.setKind(TileMap.getTileKind(i));
            lvlActor.setStatus(TileMap.isRevealedAt(i));
            // Index 5 lands in column 1, row 1, at (cellSize, cellSize).
            levelCanvas.addChild(lvlActor, col * cellSize, row * cellSize, 0);
            col++;
            if (col >= 4)
            {
                row++;
                col = 0;
            }
        }
        levelCanvas.layoutChildren();
        // Focus neighbours are relinked because every child was replaced above.
        levelCanvas.linkFocusNeighbors();
    }
}
