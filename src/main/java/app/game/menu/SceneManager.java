/*
 * Runs the game's menu screens as a set of statically held scene panels. enterMode builds those
 * panels, together with a shared HUD that holds a back button and a sound button, and stores them
 * in the overlays array; enterMode must run before show, update, draw or any input handler,
 * because all of them read overlays and hudPanel. show opens a first scene and starts a session.
 * After that, pushScene, popScene and requestTransition move between scenes: each one closes the
 * outgoing scene and opens the incoming one, and parent links make going back possible. update
 * runs once per frame: it slides panels using 16.16 progress values, sends focused widgets to
 * handleEvent, settles finished dialogs and plays the intro script. draw and drawBanner paint that
 * same state, and input goes to an active dialog first, then the HUD, then the visible scene's
 * panel.
 */
package app.game.menu;

import d.a.a.a.graphics.FontData;
import d.a.a.a.graphics.Renderer;
import d.a.a.a.graphics.TextureManager;
import app.timing2.GameLoop;
import app.util2.SeedRandom;
import app.util2.SinTable;
import app.util2.StringTable;
import app.effect2.Camera;
import app.layout.ScrollPanel;
import app.main.core.game.layout.TextBlock;
import app.layout.Widget;
import app.loop2.Game;
import game.progress.Achievements;
import game.progress.FlagBits;
import game.progress.TileMap;
import app.sound.LeaderboardManager;
import app.sound.MusicPlayer;
import app.sound.ParticleEmitter;
import app.sound.ParticleSystem;
import app.sound.RandomSound;
import app.sound.Sequencer;
import app.sound.SliderLayout;
import app.sound.SoundEffects;
import app.sound.Wipe;
import d.a.a.a.storage.BinaryFileWriter;

/**
 * Each instance is one scene: a panel, its title and a slide animation, with a type that
 * findScene, begin, advance and handleEvent all switch on.
 */
public final class SceneManager {

    /* Mode flags */
    private static final int MODE_BOOT = 0;
    private static final int MODE_SPLASH = 1;

    /* Display states for each scene panel */
    private static final int STATE_INACTIVE = 0;
    /**
     * Scene lifecycle: begin moves a scene from INACTIVE to OPENING, update makes it VISIBLE once
     * progress reaches 65536, advance moves it to CLOSING, and update returns it to INACTIVE when
     * progress falls back to 0.
     */
    private static final int STATE_OPENING = 1;
    private static final int STATE_VISIBLE = 2;
    private static final int STATE_CLOSING = 3;
    /**
     * Amount added to or taken from progress on each update call. Since 600 × 109 = 65400 falls
     * short of 65536, a full slide takes 110 calls.
     */
    private static final int SLIDE_SPEED = 600;

    /**
     * Script for the intro sequence, which begin loads into intro for scene type 1. update reads
     * each current command with getCurrent and its arguments with getEntry.
     */
    private static final int[] SCENE_LIST = {8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 267, 0, 84, 0, 0, 268, 4000, 0, 0, 0, 8, 1000, 1, 1, 120, 9, 0, 0, 0, 0, 256, 0, 871, 122, 0, 265, 0, 30, 54, 0, 257, 1400, 288, 330, 200, 263, 50, 0, 0, 0, 259, 0, 0, 806, 152, 264, 0, 50, 0, 0, 257, 930, 806, 530, 200, 258, 0, 122880, 0, 0, 265, 0, 255, 240, 0, 257, 1000, 244, 255, 200, 258, 0, 4096, 0, 0, 265, 0, 50, 190, 0, 261, 300, -7340032, -11534336, 200, 264, 0, 0, 0, 0, 258, 0, 65536, 100, 0, 260, 0, 0, 0, 0, 259, 0, 1, 0, 0, 259, 1300, 2, 0, 0, 262, 0, 0, 0, 0, 15, 2000, 0, 0, 0, 0};
    /**
     * Sprite frame lists handed to the title screen's mascot, thumbWidget and blinker through
     * setFramesA, setFramesB and setFramesC.
     */
    private static final int[] ANIM_IDLE = {581};
    private static final int[] ANIM_FRAMES_A = {586, 587, 588, 587, 586, 589, 590, 589, 586, 587, 586, 589, 586};
    private static final int[] ANIM_FRAMES_B = {582, 583, 584, 585};
    private static final int[] ANIM_FRAMES_C = {594};
    private static final int[] ANIM_LIST_B = {595, 594, 595, 595, 594, 595, 594, 595, 594};
    private static final int[] ANIM_LIST_THUMB = {595};
    private static final int[] ANIM_LIST_PLAY = {596};
    private static final int[] ANIM_LIST_LB = {597};
    /**
     * Read in groups of four: widget id, x, y, sprite. The first group puts widget 1 at
     * (143·52429>>16, 270·52429>>16) = (114, 216) relative to the title layer.
     */
    private static final int[] TITLE_STRING_IDS = {1, 143, 270, 560, 14, 143, 360, 559, 12, 267, 141, 561, 4, 550, 267, 562, 21, 143, 470, 563};
    /**
     * Scene kind. findScene matches on it, and handleEvent receives it as the event type for
     * widgets in this scene's panel.
     */
    private int type;
    /**
     * String id for the scene's title; a negative value means no title is drawn.
     */
    private int titleKey;
    /**
     * Border colour for the framed box in draw. A value of -1 means no box, and the title slides
     * down from the top edge instead.
     */
    private int titleColor;
    private int state;
    /**
     * Slide position, from 0 (hidden) to 65536 (fully shown).
     */
    private int progress;
    /**
     * Bit 1 stops begin from recording a parent, so popScene can never leave such a scene.
     */
    private int flags;
    /**
     * Scene that popScene returns to. begin sets it from whichever scene was current when this one
     * opened.
     */
    private SceneManager parent;
    /**
     * While true, shownProgress ramps up on its own instead of copying progress.
     */
    private boolean topmost;
    /**
     * Drives the dimming fill that draw paints behind panels whose flag 8 is set.
     */
    private int shownProgress;
    private ScrollPanel view;
    /**
     * True from show until update sees the current scene closed after a transition.
     */
    private static boolean running = false;
    /**
     * Set by requestTransition; it blocks further pushes, pops and transitions until the session
     * ends.
     */
    private static boolean transitioning = false;
    /**
     * Value passed to requestTransition, which getTransitionResult reports once the session is
     * over.
     */
    private static int transitionResult = 0;
    /**
     * Space below a panel's content. enterMode derives it and reserved from the font row height.
     */
    private static int panelPadding = 0;

    /**
     * Game mode flag — set by {@link #enterMode(int)}.
     */
    private static int mode = 0;
    /**
     * Scene that receives input; pushScene, popScene and show replace it.
     */
    private static SceneManager currentScene = null;
    /**
     * Modal screen. While it reports active it takes all input, and update clears it once it stops
     * being active.
     */
    private static Screen dialog = null;
    private static ScrollPanel hudPanel = null;
    private static Widget backButton = null;
    private static Widget soundToggleBtn = null;
    private static Widget lbIcon = null;
    private static Widget lbStatusButton = null;
    private static Widget extraButton = null;
    /**
     * Number of scenes in use in overlays.
     */
    private static int overlayLen = 0;
    /**
     * Height kept above each panel for its title, and so also subtracted from its content height.
     */
    private static int reserved = 0;
    /**
     * Every scene built by enterMode, held in insertion order, which is also the order draw paints
     * them in.
     */
    private static SceneManager[] overlays = null;
    /**
     * Level grid panel; buildTitleScreen refills it each time a tile is chosen.
     */
    private static ScrollPanel backdrop = null;
    private static Camera titleCam = null;
    private static ParticleEmitter emitterA = null;
    private static ParticleEmitter emitterB = null;
    private static Widget thumbWidget = null;
    private static Widget musicToggle = null;
    /**
     * Text card created by intro command 267 and faded by update through lbStatusAlpha.
     */
    private static TextBlock banner = null;
    private static boolean bannerActive = false;
    private static Sequencer intro = null;
    /**
     * Sprite moved by intro commands 256–265 and drawn over the title layer during the intro.
     */
    private static Mover ufo = null;
    /**
     * Opacity of the fill drawn over the banner: 65536 covers it fully and 0 leaves it clear.
     */
    private static int lbStatusAlpha = 0;
    /**
     * Decides whether draw paints sprite 556 or sprite 557 on the title layer.
     */
    private static boolean bootDone = false;

    /**
     * A new scene starts inactive, with zero progress and no parent.
     */
    private SceneManager(int type, int titleKey, ScrollPanel view, int titleColor) {
        this.type = type;
        this.titleKey = titleKey;
        this.view = view;
        this.titleColor = titleColor;
        this.parent = null;
        this.state = STATE_INACTIVE;
        this.progress = 0;
        this.shownProgress = 0;
        this.flags = 0;
    }

    /* Builds a panel centred vertically below a title header, clamped to the frame sprite's size. */
    private static ScrollPanel createLayer(int capacity, int w, int h, int flags) {
        // Clamp the requested size to the frame sprite, so the box drawn around the panel never
        // exceeds it.
        if (h > TextureManager.getSpriteHeight(481)) h = TextureManager.getSpriteHeight(481);
        if (w > TextureManager.getSpriteWidth(481)) w = TextureManager.getSpriteWidth(481);
        // Centre the box vertically, then put the panel reserved pixels below the box's top with
        // padding left underneath. For h = 405 and reserved = 36, marginY is 67, the panel starts
        // at y = 103, and draw's box spans exactly 405 pixels starting at y = 67.
        int marginY = 540 - h >> 1;
        int panelY = reserved + marginY;
        int panelHeight = h - (reserved + panelPadding);
        return new ScrollPanel(capacity, 0, panelY, w, panelHeight, 0, 0, flags);
    }

    /**
     * Drops the scenes and boot-mode objects, but leaves the HUD widgets and the mode in place;
     * the next enterMode call rebuilds everything.
     */
    public static void reset() {
        overlays = null;
        currentScene = null;
        titleCam = null;
        emitterA = null;
        emitterB = null;
        intro = null;
        thumbWidget = null;
        musicToggle = null;
        extraButton = null;
        lbIcon = null;
        lbStatusButton = null;
    }

    /**
     * Tears down the previous session, then builds every scene for the chosen mode plus the HUD.
     * The scenes stay inactive until show opens one of them.
     */
    public static void enterMode(int targetMode) {
        currentScene = null;
        dialog = null;
        mode = targetMode;
        running = false;
        transitioning = false;
        overlayLen = 0;
        transitionResult = 0;
        // With a row height of 32, panelPadding = 32·16>>8 = 2 and reserved = 32 + 2·2 = 36.
        int rowHeight = FontData.rowHeights[0];
        panelPadding = rowHeight * 16 >> 8;
        reserved = rowHeight + (panelPadding << 1);
        // The camera, emitters and intro sequencer are created only in boot mode; in splash mode
        // they keep whatever they already held.
        if (mode == MODE_BOOT) {
            int layerWidth = TextureManager.getSpriteWidth(554);
            int layerHeight = TextureManager.getSpriteHeight(554);
            titleCam = new Camera(Camera.fromCells(layerWidth), Camera.fromCellCount(layerHeight));
            // Set the camera so the title layer sprite is centred on the 960×540 screen.
            titleCam.setPosition(Camera.fromCells((layerWidth - 960 >> 1) - 0), Camera.fromCellCount((layerHeight - 540 >> 1) - 0));
            emitterA = new ParticleEmitter(ParticleSystem.getEmitter(11), 3, 50);
            emitterA.setVelocity(5373952, 36044800);
            emitterA.setOrbit(14680064, 125);
            emitterA.setOrigin(12743, 7281);
            emitterA.setRadialPush(3276800, 1966080);
            emitterA.setSize(0, 65536, -36, 72);
            emitterA.start(-1, 51773440, 12189696, 0, 0, 0);
            emitterB = new ParticleEmitter(ParticleSystem.getEmitter(24), 1, 1200);
            emitterB.setVelocity(2883584, 3080192);
            emitterB.setSize(0, 65536, -36, 72);
            emitterB.setScale(49152, 16384, 0);
            emitterB.start(-1, 17629184, 7798784, 0, 0, 0);
            intro = new Sequencer();
        }

        switch (mode) {
            case MODE_BOOT -> {
                Game.cancelReplay();
                // Room for 8 scenes, since addToStack silently drops any beyond that. Boot mode
                // adds 7: title, intro, achievements, options, two info panels and the level grid.
                overlays = new SceneManager[8];
                int pointerHeight = TextureManager.getSpriteHeight(503);
                // Vertical spacing between rows is the pointer sprite's height plus a quarter.
                int rowSpacing = pointerHeight + (pointerHeight >> 2);
                int tileCount = TileMap.getTileCount();
                int left = 960 - TextureManager.getSpriteWidth(554) >> 1;
                int top = 540 - TextureManager.getSpriteHeight(554) >> 1;
                int originX = left + 0;
                int originY = top + 0;
                // Capacity of tileCount + 8 covers the 5 buttons from TITLE_STRING_IDS plus the
                // mascot, thumbWidget and blinker.
                ScrollPanel titlePanel = new ScrollPanel(tileCount + 8, 0, 0, 960, 540, 0, 0, 8);

                // Layout coordinates are scaled by 0.8 (52429 / 65536).
                for (int index = 0; index < TITLE_STRING_IDS.length; index += 4) {
                    int buttonId = TITLE_STRING_IDS[index];
                    int buttonX = TITLE_STRING_IDS[index + 1] * 52429 >> 16;
                    int buttonY = TITLE_STRING_IDS[index + 2] * 52429 >> 16;
                    int sprite = TITLE_STRING_IDS[index + 3];
                    // Widget 21 is left out entirely while flag 1 is set, and extraButton then
                    // keeps its previous value.
                    if (buttonId != 21 || !FlagBits.isFlagSet(1)) {
                        int style = 6;
                        if (buttonId == 21) {
                            style = 17;
                        }

                        Widget button = new Widget(buttonId, style, sprite, 1);
                        button.setAlpha(69632);
                        if (buttonId == 21) {
                            button.setAltSprites();
                            extraButton = button;
                        }

                        // Widgets 4 and 12 get their own sound pair; every other button shares the
                        // default pair.
                        switch (buttonId) {
                            case 4:
                                button.setSounds(64, 65);
                                break;
                            case 12:
                                button.setSounds(69, 66);
                                break;
                            default:
                                button.setSounds(63, 68);
                        }

                        titlePanel.addChild(button, originX + buttonX, originY + buttonY, 0);
                    }
                }

                int[] order = new int[tileCount];

                for (int i = 0; i < tileCount; i++) {
                    order[i] = i;
                }

                // Sort tiles by their y coordinate so lower tiles are added last.
                for (int i = 0; i < tileCount; i++) {
                    // key tracks the smallest y seen so far. It is re-read after every swap so
                    // that order[i] ends up holding the minimum of the remaining tiles.
                    int key = TileMap.getTileArg2(order[i]);

                    for (int k = i + 1; k < tileCount; k++) {
                        if (key > TileMap.getTileArg2(order[k])) {
                            int swap = order[i];
                            order[i] = order[k];
                            order[k] = swap;
                            key = TileMap.getTileArg2(order[i]);
                        }
                    }
                }

                for (int i = 0; i < tileCount; i++) {
                    int tile = order[i];
                    int tileX = TileMap.getTileArg1(tile) * 52429 >> 16;
                    int tileY = TileMap.getTileArg2(tile) * 52429 >> 16;
                    // Tile widgets use ids 8192 + tile, so handleEvent can recover the tile index
                    // by subtracting 8192. Their three sprites are offset by the tile index as
                    // well.
                    Widget tileButton = new Widget(tile + 8192, 7, tile + 566, 1);
                    tileButton.setEffect(tile + 571, tile);
                    tileButton.setOverlaySprite(tile + 576);
                    titlePanel.addChild(tileButton, originX + tileX, originY + tileY, 0);
                }

                // The mascot's id 11 makes handleEvent play one of two sounds depending on its
                // locked state.
                Widget mascot = new Widget(11, 5, -1, 1);
                mascot.setFramesA(ANIM_IDLE);
                mascot.setFramesB(ANIM_FRAMES_A);
                mascot.setFramesC(ANIM_FRAMES_B);
                mascot.setStep(100, 300);
                titlePanel.addChild(mascot, originX + 104, originY + 489, 0);
                // Id 13 toggles music. The widget is held statically so the options screen's
                // musicToggle (id 9) and this one can mirror each other.
                thumbWidget = new Widget(13, 5, -1, 1);
                thumbWidget.setFramesA(ANIM_LIST_PLAY);
                thumbWidget.setFramesB(ANIM_LIST_LB);
                thumbWidget.setFramesC((int[]) null);
                thumbWidget.setStep(0, 0);
                thumbWidget.setLocked(FlagBits.isExtraFlagSet(2));
                titlePanel.addChild(thumbWidget, originX + 384, originY + 332, 0);
                Widget blinker = new Widget(10, 12, -1, 1);
                blinker.setFramesA(ANIM_FRAMES_C);
                blinker.setFramesB(ANIM_LIST_THUMB);
                blinker.setFramesC(ANIM_LIST_B);
                blinker.setStep(0, 200);
                titlePanel.addChild(blinker, originX + 564, originY + 334, 0);
                // The title scene has type 0, no title and no box. Flag bit 1 means it never gets
                // a parent, so the back button stays hidden on it, and topmost lets its
                // shownProgress ramp independently.
                SceneManager titleScene = new SceneManager(0, -1, titlePanel, -1);
                titleScene.topmost = true;
                titleScene.flags = 3;
                addToStack(titleScene);
                // The intro scene has an empty panel. Its type 1 selects the intro script in
                // begin, and update pushes the title scene once the script ends.
                ScrollPanel introPanel = new ScrollPanel(0, 0, 0, 960, 540, 0, 0, 0);
                SceneManager introScene = new SceneManager(1, -1, introPanel, -1);
                introScene.flags = 1;
                ufo = new Mover();
                addToStack(introScene);
                int navHeight = TextureManager.getSpriteHeight(521);
                int itemSpacing = navHeight + (navHeight >> 2);
                // One row per achievement with ids 12288 + index. Because the scene type is 6,
                // update dispatches these with eventType 6, and handleEvent opens that
                // achievement's dialog.
                ScrollPanel achievementPanel = createLayer(Achievements.getAchievementCount(), TextureManager.getSpriteWidth(481), TextureManager.getSpriteHeight(481), 2);
                int itemY = 0;

                for (int item = 0; item < Achievements.getAchievementCount(); item++) {
                    Widget entry = new Widget(item + 12288, 11, Achievements.getAchievementText(item), 1);
                    entry.setItemIndex(item);
                    achievementPanel.addChild(entry, 0, itemY, 0);
                    itemY += itemSpacing;
                }

                achievementPanel.layoutGrid();
                achievementPanel.alignRow(11);
                addToStack(new SceneManager(6, 60, achievementPanel, 133));
                // Options scene, type 2. Widgets 2 and 9 mirror extra flags 1 and 2, widget 8
                // opens the confirm dialog for resetting progress, and lbStatusButton starts out
                // with id 18.
                ScrollPanel optionsPanel = createLayer(5, TextureManager.getSpriteWidth(481), TextureManager.getSpriteHeight(481), 2);
                Widget sfxToggle = new Widget(2, 2, 64, 1);
                sfxToggle.setLocked(FlagBits.isExtraFlagSet(1));
                optionsPanel.addChild(sfxToggle, 0, 0, 0);
                int rowY = rowSpacing + 0;
                musicToggle = new Widget(9, 2, 65, 1);
                musicToggle.setLocked(FlagBits.isExtraFlagSet(2));
                optionsPanel.addChild(musicToggle, 0, rowY, 0);
                rowY += rowSpacing;
                // update later switches this widget's id between 16, 17 and 18 to match the
                // leaderboard state. That decides which dialog handleEvent opens, and id 18 opens
                // none.
                lbStatusButton = new Widget(18, 1, 67, 1);
                lbStatusButton.setCaption("...");
                optionsPanel.addChild(lbStatusButton, 0, rowY, 0);
                optionsPanel.addChild(new Widget(8, 1, 69, 1), 0, rowSpacing + rowY, 0);
                optionsPanel.layoutGrid();
                addToStack(new SceneManager(2, 56, optionsPanel, 133));
                ScrollPanel gamesPanel = createLayer(4, TextureManager.getSpriteWidth(481), TextureManager.getSpriteHeight(481), 0);
                Widget gamesInfo = new Widget(-1, 3, 75, 1);
                // The info icon takes 192/256, that is three quarters, of the panel width.
                gamesInfo.initIcon(gamesPanel.getWidth() * 192 >> 8, gamesPanel.getHeight());
                gamesPanel.addChild(gamesInfo, 0, 0, 0);
                gamesPanel.layoutGrid();
                addToStack(new SceneManager(3, 57, gamesPanel, 198));
                ScrollPanel puzzlesPanel = createLayer(4, TextureManager.getSpriteWidth(481), TextureManager.getSpriteHeight(481), 0);
                Widget puzzlesInfo = new Widget(-1, 3, 76, 1);
                puzzlesInfo.initIcon(puzzlesPanel.getWidth() * 192 >> 8, puzzlesPanel.getHeight());
                puzzlesPanel.addChild(puzzlesInfo, 0, 0, 0);
                puzzlesPanel.layoutGrid();
                addToStack(new SceneManager(7, 61, puzzlesPanel, 54));
                // The grid is 5 cells wide and holds as many whole rows as fit in 380 pixels. For
                // a 64-pixel cell: gap 4, step 68, width 340, 380/68 = 5 rows, height 339.
                int cellWidth = TextureManager.getSpriteWidth(510);
                int cellGap = cellWidth * 16 >> 8;
                int gridWidth = (cellWidth + cellGap) * 5;
                int gridHeight = (cellWidth + cellGap) * (380 / (cellWidth + cellGap)) - 1;
                // Centre the grid together with its reserved title space vertically.
                int gridY = (540 - (reserved + gridHeight) >> 1) + reserved;
                backdrop = new ScrollPanel(64, 960 - gridWidth >> 1, gridY, gridWidth, gridHeight, 0, 0, 2);
                addToStack(new SceneManager(4, 58, backdrop, 50));
            }
            // Splash mode builds a single type 5 menu with widgets 6 and 7. handleEvent turns
            // these into transitions with results 0 and -1.
            case MODE_SPLASH -> {
                overlays = new SceneManager[8];
                int pointerHeight = TextureManager.getSpriteHeight(503);
                ScrollPanel menuPanel = createLayer(2, 332, 405, 0);
                menuPanel.markDirty();
                menuPanel.addChild(new Widget(6, 1, 71, 1), 0, 0, 0);
                menuPanel.addChild(new Widget(7, 1, 74, 1), 0, pointerHeight + (pointerHeight >> 2) + 0, 0);
                menuPanel.layoutGrid();
                menuPanel.alignRow(1);
                addToStack(new SceneManager(5, 59, menuPanel, 197));
            }
        }

        // The HUD is shared by both modes. The back button (id 5) appears only when update finds a
        // parent to return to, and soundToggleBtn has id -1 so it raises no menu action.
        hudPanel = new ScrollPanel(4, 0, 0, 960, 540, 0, 0, 4);
        backButton = new Widget(5, 0, 552, 0);
        soundToggleBtn = new Widget(-1, 10, -1, 0);
        hudPanel.addChild(backButton, 8, 532, 49);
        hudPanel.addChild(soundToggleBtn, 952, 8, 19);
        // The leaderboard activity icon exists only in boot mode, and update shows it while a
        // request is pending.
        if (mode == MODE_BOOT) {
            lbIcon = new Widget(-1, 16, 545, 0);
            hudPanel.addChild(lbIcon, 952, 532, 51);
        }

        // The HUD goes straight to mode 2, the mode update gives scene panels once they are fully
        // open.
        hudPanel.setMode(2);
    }

    /**
     * First acts on fixed widget ids; cases that return skip the second switch. The second switch
     * acts on id ranges chosen by eventType: 8192+ for title tiles (type 0), 4096+ for level cells
     * (type 4), 12288+ for achievements (type 6). HUD widgets arrive with eventType -1, so only
     * the first switch applies to them.
     */
    private static void handleEvent(int eventType, Widget widget) {
        if (widget != null) {
            int id = widget.getLayer();
            switch (id) {
                case 1:
                    pushScene(2);
                    return;
                case 2:
                    // The toggle's locked state becomes extra flag 1.
                    FlagBits.setExtraFlag(1, widget.isLocked());
                    break;
                case 3:
                    FlagBits.setExtraFlag(4, widget.isLocked());
                    break;
                case 4:
                    pushScene(3);
                    return;
                case 5:
                    // Leaving the options scene writes saved state before going back.
                    if (currentScene.type == 2) {
                        BinaryFileWriter.saveState();
                    }

                    // The splash menu has no parent to return to, so back ends the session with
                    // result 0.
                    if (currentScene.type == 5) {
                        requestTransition(0);
                        return;
                    }

                    popScene();
                    return;
                case 6:
                    requestTransition(0);
                    return;
                case 7:
                    requestTransition(-1);
                    return;
                case 8:
                    dialog = Screen.createSelectScreen(1, 5);
                    dialog.start();
                    return;
                case 9:
                    // Options music toggle: store flag 2, start the track if music was turned on,
                    // and mirror the state onto the title screen's twin widget.
                    FlagBits.setExtraFlag(2, widget.isLocked());
                    MusicPlayer.refresh();
                    if (widget.isLocked()) {
                        MusicPlayer.playTrack(0, false);
                    }

                    thumbWidget.setLocked(widget.isLocked());
                    break;
                case 10:
                    if (widget.isLocked()) {
                        // The handle returned by the sound call is kept on the widget.
                        widget.setSoundHandle(RandomSound.playRandomAmbient());
                    } else {
                        widget.setSoundHandle(SoundEffects.playDefault(39));
                    }
                    break;
                case 11:
                    if (widget.isLocked()) {
                        SoundEffects.playDefault(40);
                    } else {
                        SoundEffects.playDefault(52);
                    }
                    break;
                case 12:
                    pushScene(6);
                    break;
                case 13:
                    SoundEffects.playDefault(62);
                    FlagBits.setExtraFlag(2, widget.isLocked());
                    MusicPlayer.refresh();
                    // Title-screen twin of case 9: the same flag and mirroring, but the track is
                    // started with true instead of false.
                    if (widget.isLocked()) {
                        MusicPlayer.playTrack(0, true);
                    }

                    musicToggle.setLocked(widget.isLocked());
                    break;
                case 14:
                    pushScene(7);
                    return;
                case 16:
                    dialog = Screen.createSelectScreen(10, 7);
                    dialog.start();
                    break;
                case 17:
                    dialog = Screen.createSelectScreen(11, 8);
                    dialog.start();
                    break;
                case 19:
                    requestTransition(0);
                    Game.playIdle();
                    return;
                case 20:
                    pushScene(9);
                    return;
                case 21:
                    // The message is two strings joined together.
                    dialog = Screen.createMessageScreen(13, StringTable.getString(81) + StringTable.getString(113));
                    dialog.start();
                    return;
                case 23:
                    dialog = Screen.createSelectScreen(14, 115);
                    dialog.start();
                    return;
                case 256:
                    pushScene(0);
                    break;
                default:
            }

            switch (eventType) {
                case 0:
                    if (id >= 8192) {
                        int tile = id - 8192;
                        Screen prompt;
                        if (TileMap.isRevealed(tile)) {
                            // A revealed tile opens its level grid if it is tile 0 or flag 1 is
                            // set; otherwise the user gets a message instead.
                            if (tile <= 0 || FlagBits.isFlagSet(1)) {
                                // Select the tile's layer, rebuild the grid for it, then slide the
                                // grid scene in.
                                TileMap.selectLayer(tile);
                                buildTitleScreen();
                                pushScene(4);
                                break;
                            }
                            prompt = Screen.createDialogScreen(-1, true, (String) null, StringTable.getString(112));
                        } else if (tile > 0) {
                            // For an unrevealed tile the prompt shows its 1-based number (tile 2
                            // shows 3) and the count required by getTileArg3.
                            int needed = TileMap.getTileArg3(tile);
                            String label = StringTable.getString(46) + (tile + 1);
                            prompt = Screen.createDialogScreen(4, false, label, StringTable.getString(47) + needed + StringTable.getString(48));
                        } else {
                            prompt = null;
                        }

                        dialog = prompt;
                        dialog.start();
                    }
                    break;
                case 4:
                    // Only revealed cells start a transition. The result is the cell index, so the
                    // caller can read it through getTransitionResult.
                    if (id >= 4096 && TileMap.isRevealedInLayer(id - 4096)) {
                        MusicPlayer.requestStop();
                        requestTransition(id - 4096);
                    }
                    break;
                case 6:
                    if (id >= 12288) {
                        int index = id - 12288;
                        dialog = Screen.createDialogScreen(3, false, StringTable.getString(Achievements.getAchievementText(index)), StringTable.getString(Achievements.getAchievementScore(index)));
                        dialog.start();
                    }
                    break;
                default:
            }

        }
    }

    /**
     * Priority order: an active dialog, then the HUD, then the current scene's panel. The panel is
     * reached only while its scene is fully VISIBLE, so taps during a slide are dropped.
     */
    public static boolean onTouchPressed(int x, int y) {
        boolean result = false;
        if (dialog != null && dialog.isActive()) {
            result = dialog.handleTap(x, y);
        } else if (currentScene != null && currentScene.state == STATE_VISIBLE && !hudPanel.onPress(x, y) && currentScene.view != null) {
            result = currentScene.view.onPress(x, y);
        }

        return result;
    }

    /**
     * Same routing as a press, but a panel receives the event only while it reports that it is
     * dragging.
     */
    public static boolean onTouchReleased(int x, int y) {
        boolean result = false;
        if (dialog != null && dialog.isActive()) {
            result = dialog.isOverButton(x, y);
        } else if (currentScene != null && currentScene.state == STATE_VISIBLE && !hudPanel.onDrag(x, y) && currentScene.view != null && currentScene.view.isDragging()) {
            result = currentScene.view.onDrag(x, y);
        }

        return result;
    }

    /**
     * Routed like a release: an active dialog, then hudPanel.onRelease, then a panel that is
     * dragging.
     */
    public static boolean onTouchMoved(int x, int y) {
        boolean result = false;
        if (dialog != null && dialog.isActive()) {
            result = dialog.isTouchPressed(x, y);
        } else if (currentScene != null && currentScene.state == STATE_VISIBLE && !hudPanel.onRelease(x, y) && currentScene.view != null && currentScene.view.isDragging()) {
            result = currentScene.view.onRelease(x, y);
        }

        return result;
    }

    public static boolean onKeyPressed(int key) {
        boolean result = false;
        // Keys are ignored while the current scene is sliding in or out.
        if (currentScene == null || currentScene.isRunning()) {
            return false;
        } else if (currentScene.type == 0 && key == 5 && !(dialog != null && dialog.isActive())) {
            GameLoop.setScreen(-1, 0);
            return true;
        } else {
            if (dialog != null && dialog.isActive()) {
                result = dialog.isKeyPressed(key);
            } else if (key == 5) {
                // Key 5 presses the back button here, and onKeyReleased triggers it, so a press
                // followed by a release behaves like tapping back. The press itself returns false.
                backButton.activate();
            } else if (currentScene != null && currentScene.state == STATE_VISIBLE && currentScene.view != null) {
                result = currentScene.view.hasFocusable(key);
            }

            return result;
        }
    }

    /**
     * Mirrors onKeyPressed without the title-screen key 5 case: an active dialog, then the back
     * button for key 5, then the visible panel's handleKey.
     */
    public static boolean onKeyReleased(int key) {
        boolean result = false;
        if (currentScene == null || currentScene.isRunning()) {
            return false;
        } else {
            if (dialog != null && dialog.isActive()) {
                result = dialog.isKeyReleased(key);
            } else if (key == 5) {
                backButton.trigger();
            } else if (currentScene != null && currentScene.state == STATE_VISIBLE && currentScene.view != null) {
                result = currentScene.view.handleKey(key);
            }

            return result;
        }
    }

    /* Animations advance by a fixed step of 4, whatever the argument. */
    public static void update(int deltaTicks) {
        // The back button is shown only when there is a parent to pop to, no dialog and no pending
        // transition.
        if (currentScene != null && currentScene.parent != null && dialog == null && !transitioning) {
            if (!backButton.isActive()) {
                backButton.setMode(1);
            }
        } else if (backButton.isActive()) {
            backButton.setMode(0);
        }

        if (lbIcon != null) {
            if (LeaderboardManager.isRequestPending()) {
                lbIcon.setMode(1);
            } else {
                lbIcon.setMode(0);
            }
        }

        if (lbStatusButton != null) {
            boolean visible = false;
            if (currentScene != null) {
                visible = currentScene.state == STATE_VISIBLE;
            }

            if (visible) {
                if (LeaderboardManager.isRequestPending()) {
                    // Each caption is rewritten only when the id actually changes, so it is set
                    // once per leaderboard state change rather than on every frame.
                    if (lbStatusButton.getLayer() != 18) {
                        lbStatusButton.setLayer(18);
                        lbStatusButton.setCaption("...");
                    }
                } else if (LeaderboardManager.isSupported()) {
                    if (lbStatusButton.getLayer() != 17) {
                        lbStatusButton.setLayer(17);
                        lbStatusButton.setCaption(StringTable.getString(68));
                    }
                } else if (lbStatusButton.getLayer() != 16) {
                    lbStatusButton.setLayer(16);
                    lbStatusButton.setCaption(StringTable.getString(67));
                }
            }
        }

        hudPanel.scrollBy(4);
        // While any dialog exists, scenes, emitters and the HUD focus check are frozen. Only the
        // HUD scroll, the intro and the boot-mode checks at the end keep running.
        if (dialog != null) {
            dialog.update(4);
            if (!dialog.isActive()) {
                Screen finished = dialog;
                int screenId = finished.getScreenId();
                // Only dialogs opened from the options scene (type 2) have results to act on;
                // dialogs from other scenes are simply discarded.
                switch (currentScene.type) {
                    case 2:
                        switch (screenId) {
                            case 1:
                                // Confirmed reset: clear achievements and tiles, save, reset the
                                // title scene's topmost so it ramps its shownProgress again, then
                                // end the session with result -1.
                                if (finished.getResult() == 1) {
                                    Achievements.resetBits();
                                    TileMap.reset();
                                    FlagBits.setExtraFlag(8, false);
                                    BinaryFileWriter.saveState();
                                    SceneManager title = findScene(0);
                                    title.topmost = true;
                                    requestTransition(-1);
                                }
                                break;
                            case 10:
                                // A confirmed leaderboard refresh is started only when no request
                                // is pending; the options scene then closes.
                                if (finished.getResult() == 1 && !LeaderboardManager.isRequestPending()) {
                                    LeaderboardManager.clearError();
                                    LeaderboardManager.refreshGlobal();
                                    popScene();
                                }
                                break;
                            case 11:
                                if (finished.getResult() == 1 && !LeaderboardManager.isRequestPending() && LeaderboardManager.isSupported()) {
                                    LeaderboardManager.clearError();
                                    LeaderboardManager.refreshFriends();
                                    popScene();
                                }
                                break;
                            default:
                        }
                        break;
                    default:
                }

                // The finished dialog is discarded whatever happened, so the next frame resumes
                // normal updates.
                dialog = null;
            }
        } else {
            if (emitterA != null) {
                emitterA.update(4);
            }

            if (emitterB != null) {
                emitterB.update(4);
            }

            // A focused HUD widget is dispatched with eventType -1, so handleEvent uses only its
            // id.
            Widget pressed = hudPanel.findFocusable();
            if (pressed != null) {
                handleEvent(-1, pressed);
            }

            // Every scene is stepped, not just the current one, so an outgoing panel closes while
            // the incoming one opens.
            for (int i = 0; i < overlayLen; i++) {
                SceneManager scene = overlays[i];
                if (scene.state != STATE_INACTIVE) {
                    int panelY = scene.view.getY();
                    int panelX;
                    switch (scene.state) {
                        case STATE_OPENING -> {
                            if (scene.progress < 65536) {
                                scene.progress += SLIDE_SPEED;
                                if (scene.progress >= 65536) {
                                    scene.progress = 65536;
                                    if (scene.view != null) {
                                        scene.view.setMode(2);
                                    }

                                    // Once fully open, topmost is cleared, so from then on
                                    // shownProgress simply follows progress.
                                    scene.state = STATE_VISIBLE;
                                    scene.topmost = false;
                                }

                                // Panels whose flag 8 is set stay centred. Others get the
                                // horizontal offset (65536 − cos(progress·90>>16))·960>>16 added
                                // to their centred x; at progress 32768 the angle passed to cos is
                                // 45.
                                panelX = 960 - scene.view.getWidth() >> 1;
                                if ((scene.view.getFlags() & 8) == 0) {
                                    panelX += (65536 - SinTable.cos(scene.progress * 90 >> 16)) * 960 >> 16;
                                    scene.view.setPosition(panelX, panelY);
                                } else {
                                    scene.view.setPosition(panelX, panelY);
                                }
                            }
                        }
                        case STATE_VISIBLE -> {
                            if (scene.view != null) {
                                Widget focused = scene.view.findFocusable();
                                if (focused != null) {
                                    // The scene's type becomes eventType, which selects the
                                    // id-range handling in handleEvent's second switch.
                                    handleEvent(scene.type, focused);
                                }
                            }
                        }
                        case STATE_CLOSING -> {
                            if (scene.progress > 0) {
                                scene.progress -= SLIDE_SPEED;
                                if (scene.progress <= 0) {
                                    scene.progress = 0;
                                    if (scene.view != null) {
                                        scene.view.setMode(0);
                                    }

                                    scene.state = STATE_INACTIVE;
                                }

                                panelX = 960 - scene.view.getWidth() >> 1;
                                if ((scene.view.getFlags() & 8) == 0) {
                                    // Closing uses the same cosine term scaled by -960, so the
                                    // offset has the opposite sign from opening.
                                    panelX += (65536 - SinTable.cos(scene.progress * 90 >> 16)) * -960 >> 16;
                                    scene.view.setPosition(panelX, panelY);
                                } else {
                                    scene.view.setPosition(panelX, panelY);
                                }
                            }
                        }
                        default -> {
                        }
                    }

                    if (scene.view != null) {
                        scene.view.scrollBy(4);
                    }
                }

                // Topmost scenes ramp shownProgress at the slide speed by themselves; all others
                // copy progress after it has been stepped.
                if (!scene.topmost) {
                    scene.shownProgress = scene.progress;
                } else if (scene.shownProgress < 65536) {
                    scene.shownProgress += SLIDE_SPEED;
                    if (scene.shownProgress >= 65536) {
                        scene.shownProgress = 65536;
                    }
                }
            }

            // While a transition is pending, update waits for the current scene to finish closing
            // and then ends the session, leaving the result for getTransitionResult. Otherwise it
            // animates the banner and the ufo.
            if (!running || !transitioning) {
                if (banner != null) {
                    if (!bannerActive) {
                        // With the banner inactive (command 268), the cover fill's alpha rises,
                        // and the banner is dropped once it passes 65536. While the banner is
                        // active, the alpha falls to 0, which reveals the banner.
                        if (lbStatusAlpha < 65536) {
                            lbStatusAlpha += SLIDE_SPEED;
                            if (lbStatusAlpha > 65536) {
                                lbStatusAlpha = 65536;
                                banner = null;
                            }
                        }
                    } else if (lbStatusAlpha > 0) {
                        lbStatusAlpha -= SLIDE_SPEED;
                        if (lbStatusAlpha < 0) {
                            lbStatusAlpha = 0;
                        }
                    }
                }

                // The ufo moves only while the intro scene is current.
                if (currentScene != null && currentScene.type == 1 && ufo != null) {
                    ufo.update(4);
                }
            } else if (currentScene.state == STATE_INACTIVE) {
                running = false;
                transitioning = false;
                currentScene = null;
            }
        }

        if (intro != null) {
            intro.tick(4);

            // Runs every script command whose time has run out during this tick. next returning
            // false ends the loop.
            while (intro.isExpired()) {
                switch (intro.getCurrent()) {
                    case 8 -> {
                        int wipeMode = intro.getEntry(0);
                        // A negative mode argument reuses the wipe's current mode.
                        if (wipeMode < 0) {
                            wipeMode = Wipe.getMode();
                        }

                        Wipe.start(wipeMode, intro.getEntry(1), intro.getEntry(2));
                    }
                    case 9 -> {
                        // Passes the sequencer whether the wipe is still running.
                        intro.setCondition(Wipe.isActive());
                    }
                    case 256 -> {
                        ufo.reset();
                        // Script coordinates are whole pixels, shifted into 16.16 fixed point for
                        // the ufo.
                        ufo.setPosition(intro.getEntry(0) << 16, intro.getEntry(1) << 16);
                        ufo.setActive(true);
                    }
                    case 257 -> {
                        ufo.moveTo(intro.getEntry(0) << 16, intro.getEntry(1) << 16, intro.getEntry(2));
                    }
                    case 258 -> {
                        ufo.setScaleTarget(intro.getEntry(0), intro.getEntry(1));
                    }
                    case 259 -> {
                        int baseX = intro.getEntry(1) << 16;
                        int baseY = intro.getEntry(2) << 16;
                        // Entry 0 picks the burst: 0 spawns 32 sparks near the script point, 1
                        // spawns 32 particles around the ufo, and 2 spawns 32 upward particles
                        // plus 8 debris pieces.
                        switch (intro.getEntry(0)) {
                            case 0: {
                                ParticleSystem sparks = ParticleSystem.getEmitter(21);

                                for (int n = 0; n < 32; n++) {
                                    int velocityX = SeedRandom.nextShort() * -2048;
                                    int velocityY = SeedRandom.nextShort() * 2048;
                                    sparks.spawn(SeedRandom.nextShort() * 32 + baseX, SeedRandom.nextShort() * 32 + baseY, velocityX, velocityY, SeedRandom.nextShort(), SeedRandom.nextShort() * 16 >> 16, 65536, 0, 65536, 0, -1, 0);
                                }
                                break;
                            }
                            case 1: {
                                ParticleSystem burst = ParticleSystem.getEmitter(22);
                                int ufoX = ufo.getPosX();
                                int ufoY = ufo.getPosY();

                                for (int n = 0; n < 32; n++) {
                                    int velocityX = (SeedRandom.nextShort() - 32768) * 2048;
                                    int velocityY = (SeedRandom.nextShort() - 32768) * 2048;
                                    burst.spawn((SeedRandom.nextShort() - 32768) * 32 + ufoX, (SeedRandom.nextShort() - 32768) * 32 + ufoY, velocityX, velocityY, SeedRandom.nextShort(), SeedRandom.nextShort() * 16 >> 16, 49152 + (SeedRandom.nextShort() >> 1), 0, 65536, -((SeedRandom.nextShort() * 20 >> 16) + 20), -1, 0);
                                }
                                break;
                            }
                            case 2: {
                                ParticleSystem burst = ParticleSystem.getEmitter(22);
                                int ufoX = ufo.getPosX();
                                int ufoY = ufo.getPosY();

                                for (int n = 0; n < 32; n++) {
                                    int velocityX = (SeedRandom.nextShort() - 32768) * 2048;
                                    int velocityY = -(167772160 + SeedRandom.nextShort() * 2048);
                                    burst.spawn((SeedRandom.nextShort() - 32768) * 32 + ufoX, (SeedRandom.nextShort() - 32768) * 32 + ufoY, velocityX, velocityY, SeedRandom.nextShort(), SeedRandom.nextShort() * 16 >> 16, 49152 + (SeedRandom.nextShort() >> 1), 0, 65536, -((SeedRandom.nextShort() * 20 >> 16) + 20), -1, 0);
                                }

                                ParticleSystem debris = ParticleSystem.getEmitter(23);
                                // Debris is culled relative to the ufo's current y.
                                debris.setCullLimit(ufoY);

                                for (int n = 0; n < 8; n++) {
                                    int velocityX = (SeedRandom.nextShort() - 20480) * 288;
                                    int velocityY = -(67108864 + SeedRandom.nextShort() * 2048);
                                    debris.spawn((SeedRandom.nextShort() - 32768) * 32 + ufoX, ufoY, velocityX, velocityY, SeedRandom.nextShort(), (SeedRandom.nextShort() - 32768) * 80 >> 16, (SeedRandom.nextShort() >> 1) + 49152, 0, 65536, -((SeedRandom.nextShort() * 20 >> 16) + 20), 3000, 0);
                                }
                                break;
                            }
                            default:
                        }
                    }
                    case 260 -> {
                        SoundEffects.playDefault(55);
                        // Restores the music that begin stopped for the intro, but only if the
                        // music flag is on.
                        if (FlagBits.isExtraFlagSet(2)) {
                            thumbWidget.setToggle(true);
                            SoundEffects.playDefault(62);
                            MusicPlayer.playTrack(0, true);
                        }
                    }
                    case 261 -> {
                        ufo.setVelocity(intro.getEntry(0), intro.getEntry(1), intro.getEntry(2));
                    }
                    case 262 -> {
                        ufo.setActive(false);
                        SoundEffects.playDefault(38);
                        SoundEffects.playDefault(61);
                    }
                    case 263 -> {
                        // From here on, draw paints sprite 556 where it painted 557 before.
                        bootDone = true;
                        SoundEffects.playDefault(67);
                    }
                    case 264 -> {
                        ufo.setAlphaImmediately(intro.getEntry(0));
                    }
                    case 265 -> {
                        ufo.fadeTo(intro.getEntry(0), intro.getEntry(1));
                    }
                    case 267 -> {
                        String text = StringTable.getString(intro.getEntry(0));
                        // A new banner starts fully covered (alpha 65536) and fades into view
                        // while bannerActive stays true.
                        banner = new TextBlock(text, 1, 720, 405, 0, 2);
                        lbStatusAlpha = 65536;
                        bannerActive = true;
                    }
                    case 268 -> {
                        bannerActive = false;
                    }
                    default -> {
                    }
                }

                // next returning false ends processing for this tick. clampIndex then runs on the
                // sequencer's position before the next tick.
                if (!intro.next()) {
                    break;
                }
            }

            intro.clampIndex();
        }

        if (currentScene != null && mode == MODE_BOOT) {
            // Boot mode only. extraButton ticks outside the title and intro scenes, or on them
            // while a dialog is open.
            if (extraButton != null && (currentScene.type != 0 && currentScene.type != 1 || dialog != null)) {
                extraButton.tick(4);
            }

            // When the intro script finishes while the intro scene is current, the title scene
            // slides in. It gets no parent, because of its flag bit 1.
            if (!intro.isActive() && currentScene.type == 1) {
                pushScene(0);
            }
        }

    }

    /**
     * Scenes paint in overlays order, so later-built scenes draw over earlier ones, and the HUD
     * and dialog come last.
     */
    public static void draw() {
        for (int i = 0; i < overlayLen; i++) {
            SceneManager scene = overlays[i];
            int sceneType = scene.type;
            // While Wipe.isComplete() is false, the title scene first clears the screen and draws
            // the title layer, whatever its own state.
            if (!Wipe.isComplete() && sceneType == 0) {
                Renderer.setColor(0);
                Renderer.fillScreen();
                TextureManager.drawSprite(554, 480, 270);
                if (bootDone) {
                    TextureManager.drawSprite(556, 660, 31);
                }
            }

            if (scene.view != null) {
                // Scenes with a colour and a title get a framed box that extends reserved pixels
                // above the panel and panelPadding below it, with the title centred in the top
                // band.
                if (scene.titleColor >= 0 && scene.state != STATE_INACTIVE) {
                    if (scene.titleKey >= 0) {
                        String title = StringTable.getString(scene.titleKey);
                        int titleWidth = FontData.measureWidth(title, 0);
                        int boxY = scene.view.getY() - reserved;
                        int boxHeight = scene.view.getHeight() + reserved + panelPadding;
                        SliderLayout.drawBorderBox(scene.view.getX(), boxY, scene.view.getWidth(), boxHeight, scene.titleColor);
                        Renderer.drawText(scene.view.getX() + (scene.view.getWidth() - titleWidth >> 1), boxY + panelPadding, title, 0);
                    } else {
                        SliderLayout.drawBorderBox(scene.view.getX(), scene.view.getY(), scene.view.getWidth(), scene.view.getHeight(), scene.titleColor);
                    }
                }

                scene.view.paint();
            }

            sceneType = scene.type;
            // Second title pass: particles, and, once the intro scene is fully open, the ufo
            // behind sprite 555 at scale ≤ 65536 and in front of it above that.
            if (!Wipe.isComplete() && sceneType == 0) {
                ParticleSystem.render(titleCam, 0);
                if (currentScene != null && currentScene.type == 1 && currentScene.progress == 65536) {
                    if (ufo != null && ufo.getScale() <= 65536) {
                        ufo.draw(titleCam);
                    }

                    int layerWidth = TextureManager.getSpriteWidth(554);
                    int markerY = 270 - (TextureManager.getSpriteHeight(554) >> 1);
                    TextureManager.drawSprite(598, (layerWidth >> 1) + 480, markerY);
                    TextureManager.drawSprite(599, 480 - (layerWidth >> 1) + (TileMap.getTileArg1(0) * 52429 >> 16), markerY + (TileMap.getTileArg2(0) * 52429 >> 16));
                }

                ParticleSystem.render(titleCam, 1);
                if (!bootDone) {
                    TextureManager.drawSprite(557, 660, 31);
                }

                TextureManager.drawSprite(555, 289, -33);
                if (currentScene != null && currentScene.type == 1 && currentScene.progress == 65536 && ufo != null && ufo.getScale() > 65536) {
                    ufo.draw(titleCam);
                }
            }

            // Titled scenes without a box draw their title sliding down from above the screen,
            // with y = −(2·rowHeight·(65536 − cos))>>16.
            if (scene.titleColor == -1 && scene.state != STATE_INACTIVE && scene.titleKey >= 0) {
                String title = StringTable.getString(scene.titleKey);
                int rowHeight = FontData.rowHeights[0];
                Renderer.drawText(960 - FontData.measureWidth(title, 0) >> 1, -((rowHeight << 1) * (65536 - SinTable.cos(scene.progress * 90 >> 16))) >> 16, title, 0);
            }

            if (scene.view != null && (scene.view.getFlags() & 8) != 0) {
                // The dimming fill's alpha is 128 at shownProgress 0 and 0 once fully shown; at
                // 32768 it is 64.
                SliderLayout.fillBackground((65536 - scene.shownProgress) * 128 >> 16);
            }
        }

        hudPanel.paint();
        // The dialog's closeWindow is called after everything else in the frame.
        if (dialog != null) {
            dialog.closeWindow();
        }

    }

    /**
     * Draws the banner centred, then its cover fill at lbStatusAlpha·255>>16, which is 255 at
     * 65536.
     */
    public static void drawBanner() {
        if (banner != null) {
            banner.draw(960 - banner.getWidth() >> 1, 540 - banner.getHeight() >> 1);
            if (lbStatusAlpha > 0) {
                SliderLayout.fillBackground(lbStatusAlpha * 255 >> 16);
            }
        }

    }

    /**
     * Ends the session with the given result. Only the first request per session counts, and
     * update finishes the session once the current scene has closed.
     */
    private static void requestTransition(int result) {
        if (running && !transitioning) {
            transitionResult = result;
            transitioning = true;
            currentScene.advance();
        }

    }

    public static boolean isTransitioning() {
        return transitioning;
    }

    /**
     * Opens the requested scene with the current one as its parent (unless the target has flag bit
     * 1) and closes the current one. Nothing happens when no session is running, a transition is
     * pending or the type is missing.
     */
    private static void pushScene(int sceneType) {
        if (running && !transitioning) {
            SceneManager next = findScene(sceneType);
            if (next != null) {
                next.begin(currentScene);
                currentScene.advance();
                currentScene = next;
            }
        }

    }

    /**
     * Starts a session on the given scene. currentScene, which enterMode and the end of a
     * transition leave null, becomes its parent argument.
     */
    public static void show(int sceneType) {
        if (!running && sceneType >= 0) {
            SceneManager scene = findScene(sceneType);
            if (scene != null) {
                scene.begin(currentScene);
                currentScene = scene;
                running = true;
                transitioning = false;
                transitionResult = 0;
            }
        }

    }

    public static boolean isActive() {
        return running;
    }

    public static int getTransitionResult() {
        return transitionResult;
    }

    /**
     * Linear search that returns the first scene of the given type, or null.
     */
    private static SceneManager findScene(int type) {
        for (int i = 0; i < overlayLen; i++) {
            if (overlays[i].type == type) {
                return overlays[i];
            }
        }

        return null;
    }

    /**
     * Ignored once overlays is full.
     */
    private static void addToStack(SceneManager scene) {
        if (overlayLen < overlays.length) {
            overlays[overlayLen++] = scene;
        }

    }

    /**
     * Closes the current scene and reopens its parent. Passing null keeps the parent's own parent
     * link, because begin sets the link only for a non-null argument.
     */
    private static boolean popScene() {
        if (running && !transitioning && currentScene.parent != null) {
            currentScene.advance();
            currentScene.parent.begin((SceneManager) null);
            currentScene = currentScene.parent;
            return true;
        } else {
            return false;
        }
    }

    /**
     * True while the scene is sliding in either direction.
     */
    private boolean isRunning() {
        return this.state == STATE_OPENING || this.state == STATE_CLOSING;
    }

    /**
     * Acts only on an inactive scene, and always returns false. Starting a slide resets progress
     * to 0 and turns widget outlines on again, except for the intro scene.
     */
    private boolean begin(SceneManager scene) {
        if (this.state == STATE_INACTIVE) {
            if (scene != null && (this.flags & 1) == 0) {
                this.parent = scene;
            }

            this.state = STATE_OPENING;
            this.progress = 0;
            Widget.drawOutline = true;
            switch (this.type) {
                case 0:
                    // Title scene: start music if it is silent, start a wipe if none is running,
                    // then initialise the leaderboard.
                    if (!MusicPlayer.isPlaying()) {
                        MusicPlayer.playTrack(0, false);
                    }

                    if (Wipe.isComplete()) {
                        Wipe.start(1, 1, 100);
                    }

                    LeaderboardManager.init();
                    bootDone = true;
                    break;
                // Intro scene: stop music, set extra flag 8 and restart the script from
                // SCENE_LIST. The HUD sound button is switched off for the duration.
                case 1:
                    bootDone = false;
                    thumbWidget.setToggle(false);
                    FlagBits.setExtraFlag(8, true);
                    MusicPlayer.stopTrack();
                    Widget.drawOutline = false;
                    intro.load(SCENE_LIST);
                    intro.start();
                    break;
                // The level grid shows the HUD sound button, and advance hides it again.
                case 4:
                    soundToggleBtn.setCaptionFromPath();
                    soundToggleBtn.setMode(1);
                    break;
                default:
                    break;
            }

            // Panels sit in mode 1 while sliding; update moves them to mode 2 when open and to
            // mode 0 when closed.
            if (this.view != null) {
                this.view.relayout();
                this.view.setMode(1);
            }
        }

        return false;
    }

    /**
     * Only a fully visible scene can start closing, so a scene still opening is left alone. The
     * return value tells whether closing began.
     */
    private boolean advance() {
        if (this.state != STATE_VISIBLE) {
            return false;
        } else {
            switch (this.type) {
                case 4:
                    soundToggleBtn.setMode(0);
                    break;
                default:
                    break;
            }

            this.state = STATE_CLOSING;
            this.progress = 65536;
            if (this.view != null) {
                this.view.setMode(1);
            }

            return true;
        }
    }

    /**
     * Refills the level grid with one cell per tile id. Cells use ids 4096 + index, which
     * handleEvent's case 4 relies on, and wrap after 4 columns at a step of the cell width plus
     * one sixteenth. For a 64-pixel cell the step is 68, so index 5 lands at (68, 68).
     */
    private static void buildTitleScreen() {
        int count = TileMap.getTileIdCount();
        backdrop.clear();
        int cellWidth = TextureManager.getSpriteWidth(510);
        int cellStep = cellWidth + (cellWidth * 16 >> 8);
        int row = 0;
        int column = 0;

        for (int index = 0; index < count; index++) {
            Widget cell = new Widget(index + 4096, 4, index + 1, 1);
            cell.setHighlighted(TileMap.isRevealedInLayer(index));
            cell.setFilledCount(TileMap.getLayerKind(index));
            cell.setFilled(TileMap.isMarkedInLayer(index));
            backdrop.addChild(cell, column * cellStep, row * cellStep, 0);
            if (++column >= 4) {
                row++;
                column = 0;
            }
        }

        backdrop.layoutGrid();
        // Neighbour links are made after layoutGrid has placed the cells.
        backdrop.linkNeighbors();
    }
}
