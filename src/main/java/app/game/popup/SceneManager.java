/*
 * Runs the menu screens as a set of SceneManager instances held in static arrays. start(mode)
 * builds the scenes and push opens one; update then moves every registered scene through phase 1
 * (progress rising by 600 toward 65536), phase 2 (takes input) and phase 3 (progress falling back
 * to 0, then phase 0). Input goes to an open popup first, then to the shared HUD layer, then to
 * the current scene's layer; update passes each pressed widget to handleEvent, which navigates,
 * sets session flags or opens popups. Navigation records the scene being replaced as the new
 * scene's parent, so popScene can return to it. In mode 0, update also executes the intro script
 * from an EventTrack, which drives the Animator, particle bursts and a fading banner that render
 * and drawBanner draw.
 */
package app.game.popup;

import app.actor.Camera;
import app.game.progress.Achievements;
import app.game.progress.ProgressFlags;
import app.game.progress.TileMap;
import app.leaderboard.Emitter;
import app.leaderboard.EventTrack;
import app.leaderboard.LeaderboardManager;
import app.leaderboard.MusicPlayer;
import app.leaderboard.PageLayout;
import app.leaderboard.ParticleEmitter;
import app.leaderboard.RandomSounds;
import app.leaderboard.ScreenTransition;
import app.leaderboard.SoundGroups;
import app.storage2.SaveStorage;
import app.loop.GameLoop;
import app.render.sprite.BitmapFont;
import app.render.sprite.Renderer;
import app.render.sprite.SpriteManager;
import app.scene.GameDirector;
import app.tables2.LcgRandom;
import app.tables2.StringTable;
import app.tables2.TrigTable;
import app.ui.widget.TextLayout;
import app.ui.widget.Widget;
import app.ui.widget.WidgetContainer;

/*
 * Scene manager for the menus.
 *
 * Registers the scenes of a mode, slides them in and out, routes pointer and
 * key input to the open popup or to the current scene's widgets, and plays the
 * intro script with its particle effects and banner text.
 *
 * Public entry points:
 *   start(mode)  —  build the scenes of the requested mode
 *   update(ms)   —  advance animations, popups and the intro script
 *   render()     —  draw the scenes, the HUD layer and the popup
 *   push(id)     —  open a registered scene by ID
 */
public final class SceneManager {
    /**
     * Created only by start in mode 0. Once it exists, update ticks it every frame, and enter
     * queues the intro table on it when scene 1 opens.
     */
    private static EventTrack script;
    private static Widget hintText;
    private static Widget menuButton;
    private static Widget pauseSprite;
    /**
     * Set by push and cleared once a transition started by beginTransition has finished sliding
     * the current scene out. navigateTo, popScene and beginTransition do nothing while it is
     * false.
     */
    private static boolean active;
    /**
     * Set by beginTransition. While it is true, navigation and popScene are refused, and update
     * waits for the current scene to reach phase 0 before clearing active and current.
     */
    private static boolean transitioning;
    /**
     * Code given to beginTransition (0, -1 or a board cell index) and returned by
     * getTransitionCode; push resets it to 0.
     */
    private static int transitionCode;
    /**
     * One sixteenth of the first font's glyph height, set in start. It is the gap above the title
     * inside a titled box and the extra height below the layer.
     */
    private static int margin;
    /**
     * One glyph height plus two margins, forming the band above a titled layer that holds its
     * title. A 16-pixel glyph gives margin 1 and padding 18.
     */
    private static int padding;
    /**
     * Scene that receives input. navigateTo and popScene replace it before the old scene has
     * finished sliding out.
     */
    private static SceneManager current;
    // Popup open over the current scene, or null.
    private static Popup dialog;
    // Layer shared by all scenes and drawn above them; holds the HUD buttons.
    private static WidgetContainer hudLayer;
    private static Widget soundButton;
    private static Widget pauseButton;
    private static int mode;
    private static int sceneCount;
    /**
     * Up to eight scenes in registration order. render draws them in the same order, so later
     * scenes are drawn after earlier ones.
     */
    private static SceneManager[] scenes;
    /**
     * Level board layer, which buildLevelGrid empties and refills each time a sector is opened.
     */
    private static WidgetContainer boardLayer;
    private static Camera camera;
    private static Emitter backdropAnimation;
    private static Emitter overlayAnimation;
    private static Widget optionsButton;
    private static Widget musicToggle;
    /**
     * Chooses whether render draws sprite 556 or 557 at (352, 11) over the main menu backdrop.
     * Entering scene 0 and script code 263 set it; entering scene 1 clears it.
     */
    private static boolean musicPlaying;
    private static Animator effects; // animator driven by the intro script
    private static TextLayout banner;
    /**
     * Strength of the overlay drawn by drawBanner, from 0 to 65536. drawBanner maps it to 0–255
     * with (alpha * 255) >> 16, so 65536 gives 255.
     */
    private static int bannerAlpha;
    /**
     * While true, update lowers bannerAlpha toward 0. Once false, update raises it instead and
     * drops the banner when it passes 65536.
     */
    private static boolean bannerFading;
    // Intro script, pushed to the event track when scene 1 opens.
    private static final int[] transitionScript = new int[] {
        8, 0, 1, 2, 120,
        9, 0, 0, 0, 0,
        267, 0, 84, 0, 0,
        268, 4000, 0, 0, 0,
        8, 1000, 1, 1, 120,
        9, 0, 0, 0, 0,
        256, 0, 871, 122, 0,
        265, 0, 30, 54, 0,
        257, 1400, 288, 330, 200,
        263, 50, 0, 0, 0,
        259, 0, 0, 806, 152,
        264, 0, 50, 0, 0,
        257, 930, 806, 530, 200,
        258, 0, 122880, 0, 0,
        265, 0, 255, 240, 0,
        257, 1000, 244, 255, 200,
        258, 0, 4096, 0, 0,
        265, 0, 50, 190, 0,
        261, 300, -7340032, -11534336, 200,
        264, 0, 0, 0, 0,
        258, 0, 65536, 100, 0,
        260, 0, 0, 0, 0,
        259, 0, 1, 0, 0,
        259, 1300, 2, 0, 0,
        262, 0, 0, 0, 0,
        15, 2000, 0, 0, 0,
        0
    };
    private static final int[] titleSpriteIds = new int[] {581};
    private static final int[] menuItemFrames = new int[] {586, 587, 588, 587, 586, 589, 590, 589, 586, 587, 586, 589, 586};
    private static final int[] soundSpriteIds = new int[] {582, 583, 584, 585};
    private static final int[] ribbonIds = new int[] {594};
    private static final int[] ribbonFrames = new int[] {595, 594, 595, 595, 594, 595, 594, 595, 594};
    private static final int[] closeIds = new int[] {595};
    private static final int[] helpIds = new int[] {596};
    private static final int[] helpFrames = new int[] {597};
    /**
     * Four ints per main menu button: widget id, x, y and a value passed as the Widget's third
     * constructor argument. x and y are halved when the button is placed. The widget id selects
     * the handler in handleEvent; for example, 1 opens scene 2 and 14 opens scene 7.
     */
    private static final int[] menuLayout = new int[] {1, 143, 270, 560, 14, 143, 360, 559, 12, 267, 141, 561, 4, 550, 267, 562, 21, 143, 470, 563};
    /**
     * When true, displayProgress ramps up on its own instead of following progress. It is cleared
     * as soon as the scene finishes sliding in.
     */
    private boolean keepVisible;
    private int sceneId;
    private int titleId;
    private WidgetContainer layer;
    /**
     * Color passed to PageLayout.drawBox behind the layer. A value of -1 means no box is drawn; a
     * title, if any, then slides in from the top edge instead.
     */
    private int backdropColor;
    /**
     * Scene that was current when this one was entered; popScene returns to it. It stays null for
     * scenes whose flags have bit 1 set, so scenes 0 and 1 cannot be popped.
     */
    private SceneManager parent;
    /**
     * Set to 0 (idle), 1 (sliding in), 2 (interactive) or 3 (sliding out) as update advances it.
     * Pointer input reaches the layer only in phase 2, and keys are refused in phases 1 and 3.
     */
    private int phase;
    /**
     * Slide position from 0 to 65536, moved 600 per update. A full slide takes 110 updates: 109
     * steps reach 65400, and the next overshoots and clamps.
     */
    private int progress;
    /**
     * Drives the dim backdrop in render. It copies progress, except while keepVisible is set, when
     * it climbs by 600 per update to 65536 on its own.
     */
    private int displayProgress;
    /**
     * Bit 1 stops enter from recording a parent. start gives flags 3 to the main menu and flags 1
     * to the intro scene.
     */
    private int flags;

    private SceneManager(int sceneId, int titleId, WidgetContainer layer, int backdropColor) {
        this.sceneId = sceneId;
        this.titleId = titleId;
        this.layer = layer;
        this.backdropColor = backdropColor;
        this.parent = null;
        this.phase = 0;
        this.progress = 0;
        this.displayProgress = 0;
        this.flags = 0;
    }

    /**
     * Builds a titled layer no larger than sprite 481, centred vertically with a title band above
     * it. Example: height 240, padding 18 and margin 1 give a centre offset of (320 - 240) >> 1 =
     * 40, a top of 58 and a content height of 221. The value named originX is passed as the
     * container's y argument; x starts at 0, and update re-centres it while the scene slides.
     */
    private static WidgetContainer createLayer(int widgetId, int width, int height, int flags) {
        if (height > SpriteManager.getSpriteHeight(481)) {
            height = SpriteManager.getSpriteHeight(481);
        }
        if (width > SpriteManager.getSpriteWidth(481)) {
            width = SpriteManager.getSpriteWidth(481);
        }
        int originY = (320 - height) >> 1;
        int originX = padding + originY;
        int contentHeight = height - (padding + margin);
        return new WidgetContainer(widgetId, 0, originX, width, contentHeight, 0, 0, flags);
    }

    /**
     * Drops the scenes and the mode 0 objects, but leaves hudLayer, soundButton and dialog as they
     * are. start must run again before the next update or render.
     */
    public static void reset() {
        scenes = null;
        current = null;
        camera = null;
        backdropAnimation = null;
        overlayAnimation = null;
        script = null;
        musicToggle = null;
        optionsButton = null;
        pauseSprite = null;
        menuButton = null;
        hintText = null;
    }

    /**
     * Rebuilds everything for a mode. Mode 0 creates the backdrop camera, two emitters, the script
     * and seven scenes (ids 0, 1, 6, 2, 3, 7, 4); mode 1 creates only end scene 5; any other mode
     * registers none. Every mode ends by building the HUD layer. No scene is entered here, so push
     * must be called to open one.
     */
    public static void start(int startMode) {
        current = null;
        dialog = null;
        mode = startMode;
        active = false;
        transitioning = false;
        sceneCount = 0;
        transitionCode = 0;
        // margin is glyphHeight * 16 >> 8, and padding is one glyph plus two margins. createLayer
        // and render both use these values, so they are set before any layer is built.
        int spacing = BitmapFont.glyphHeight[0];
        margin = spacing * 16 >> 8;
        padding = spacing + (margin << 1);
        if (mode == 0) {
            int boardWidth = SpriteManager.getSpriteWidth(554);
            int boardHeight = SpriteManager.getSpriteHeight(554);
            camera = new Camera(Camera.pixelsToFixed(boardWidth), Camera.pixelsToFixedScaled(boardHeight));
            // Centres the 480x320 view inside board sprite 554. For a sprite 560 pixels wide, the
            // x offset is (560 - 480) >> 1 = 40 pixels before conversion to camera units.
            camera.setPosition(Camera.pixelsToFixed(((boardWidth - 480) >> 1) - 0), Camera.pixelsToFixedScaled(((boardHeight - 320) >> 1) - 0));
            backdropAnimation = new Emitter(ParticleEmitter.getEmitter(11), 3, 50);
            backdropAnimation.setSpin(5373952, 36044800);
            backdropAnimation.setSpinJitter(14680064, 125);
            backdropAnimation.setRotationJitter(12743, 7281);
            backdropAnimation.setAlpha(3276800, 1966080);
            backdropAnimation.setScale(0, 65536, -36, 72);
            backdropAnimation.setBounds(-1, 51773440, 12189696, 0, 0, 0);
            overlayAnimation = new Emitter(ParticleEmitter.getEmitter(24), 1, 1200);
            overlayAnimation.setSpin(2883584, 3080192);
            overlayAnimation.setScale(0, 65536, -36, 72);
            overlayAnimation.setVelocity(49152, 16384, 0);
            overlayAnimation.setBounds(-1, 17629184, 7798784, 0, 0, 0);
            script = new EventTrack();
        }
        switch (mode) {
        case 0:
            GameDirector.resetPauseFlags();
            scenes = new SceneManager[8];
            int levelRowHeight = SpriteManager.getSpriteHeight(503);
            int levelRowScrollSpacing = levelRowHeight + (levelRowHeight >> 2);
            int count = TileMap.getTileCount();
            // tm and scw are the top-left corner of sprite 554 when it is centred on the 480x320
            // screen. Buttons and tile markers are offset from this corner.
            int tm = (480 - SpriteManager.getSpriteWidth(554)) >> 1;
            int scw = (320 - SpriteManager.getSpriteHeight(554)) >> 1;
            int mx = tm + 0;
            int my = scw + 0;
            
            // Main menu scene: fixed buttons first
            WidgetContainer menu = new WidgetContainer(count + 8, 0, 0, 480, 320, 0, 0, 8);
            for (int idx = 0; idx < menuLayout.length; idx += 4) {
                int type = menuLayout[idx];
                // Layout coordinates are halved: (143 * 32768) >> 16 = 71.
                int wx = (menuLayout[idx + 1] * 32768) >> 16;
                int wy = (menuLayout[idx + 2] * 32768) >> 16;
                int xOff = menuLayout[idx + 3];
                // Widget 21 is left out once progress flag 1 is set. It is the only button given h
                // 17 and alternate sprite ids, and the only one stored in pauseSprite.
                if (type == 21 && ProgressFlags.hasFlag(1)) {
                    continue;
                }
                int h = 6;
                if (type == 21) {
                    h = 17;
                }
                Widget w = new Widget(type, h, xOff, 1);
                w.setShade(69632);
                if (type == 21) {
                    w.setAltSpriteIds();
                    pauseSprite = w;
                }
                // Ids 4 and 12 each get their own sound pair; every other button uses 63 and 68.
                switch (type) {
                case 4:
                    w.setSounds(64, 65);
                    break;
                case 12:
                    w.setSounds(69, 66);
                    break;
                default:
                    w.setSounds(63, 68);
                    break;
                }
                menu.addChild(w, mx + wx, my + wy, 0);
            }
            
            // Tile markers, added in order of their y position
            int[] order = new int[count];
            for (int idx = 0; idx < count; idx++) {
                order[idx] = idx;
            }
            // Selection-style sort of tile indices by getTileField2, ascending, so tiles with a
            // larger value are added later. Equal keys are not swapped. The getter is called on
            // every comparison, so the cost grows with the square of count.
            for (int idx = 0; idx < count; idx++) {
                int key = TileMap.getTileField2(order[idx]);
                for (int idx2 = idx + 1; idx2 < count; idx2++) {
                    if (key > TileMap.getTileField2(order[idx2])) {
                        int temp = order[idx];
                        order[idx] = order[idx2];
                        order[idx2] = temp;
                        key = TileMap.getTileField2(order[idx]);
                    }
                }
            }
            for (int idx = 0; idx < count; idx++) {
                int type = order[idx];
                int wx = (TileMap.getTileField1(type) * 32768) >> 16;
                int wy = (TileMap.getTileField2(type) * 32768) >> 16;
                // Marker ids are 8192 plus the tile index, which handleEvent's scene 0 branch
                // turns back into the index. The other constructor and setter arguments are offset
                // from 566, 571 and 576 by the same index.
                Widget w = new Widget(type + 8192, 7, type + 566, 1);
                w.setAltSprites(type + 571, type);
                w.setOverlayId(type + 576);
                menu.addChild(w, mx + wx, my + wy, 0);
            }
            
            // The remaining main menu widgets have ids 11, 10 and 13. handleEvent plays or chooses
            // sounds for 10 and 11, and toggles music for 13.
            Widget w = new Widget(11, 5, -1, 1);
            w.setValuesA(titleSpriteIds);
            w.setValuesB(menuItemFrames);
            w.setValuesC(soundSpriteIds);
            w.setRates(100, 300);
            menu.addChild(w, mx + 65, my + 306, 0);
            // musicToggle mirrors optionsButton on the options scene. handleEvent cases 9 and 13
            // each copy their toggled state to the other, and both write session flag 2.
            musicToggle = new Widget(13, 5, -1, 1);
            musicToggle.setValuesA(helpIds);
            musicToggle.setValuesB(helpFrames);
            musicToggle.setValuesC((int[]) null);
            musicToggle.setRates(0, 0);
            musicToggle.setToggled(ProgressFlags.hasSessionFlag(2));
            menu.addChild(musicToggle, mx + 240, my + 207, 0);
            w = new Widget(10, 12, -1, 1);
            w.setValuesA(ribbonIds);
            w.setValuesB(closeIds);
            w.setValuesC(ribbonFrames);
            w.setRates(0, 200);
            menu.addChild(w, mx + 352, my + 209, 0);
            SceneManager scene = new SceneManager(0, -1, menu, -1);
            scene.keepVisible = true;
            // keepVisible makes the menu's dim backdrop fade through displayProgress, and flags 3
            // keeps the menu without a parent.
            scene.flags = 3;
            register(scene);
            
            // Intro scene, with the animator driven by the script
            WidgetContainer riskLayer = new WidgetContainer(0, 0, 0, 480, 320, 0, 0, 0);
            scene = new SceneManager(1, -1, riskLayer, -1);
            // flags 1 keeps the intro without a parent. update switches to the main menu once the
            // script stops running while this scene is current.
            scene.flags = 1;
            effects = new Animator();
            register(scene);
            
            // Achievements list, options, two info pages and the level board
            int achSpacing = SpriteManager.getSpriteHeight(521);
            // Achievement rows are spaced 1.25 row heights apart, so a 40-pixel sprite 521 gives
            // 40 + 10 = 50. Each widget id is 12288 plus the achievement index, which
            // handleEvent's scene 6 branch decodes.
            int scrollSpacing = achSpacing + (achSpacing >> 2);
            WidgetContainer achLayer = createLayer(Achievements.getCount(), SpriteManager.getSpriteWidth(481), SpriteManager.getSpriteHeight(481), 2);
            int scroll = 0;
            int idx4 = 0;
            while (idx4 < Achievements.getCount()) {
                Widget aw = new Widget(idx4 + 12288, 11, Achievements.getRewardId(idx4), 1);
                aw.setExtraSpriteId(idx4);
                achLayer.addChild(aw, 0, scroll, 0);
                scroll += scrollSpacing;
                idx4++;
            }
            achLayer.fitToContent();
            achLayer.alignGroup(11);
            register(new SceneManager(6, 60, achLayer, 133));
            WidgetContainer optLayer = createLayer(5, SpriteManager.getSpriteWidth(481), SpriteManager.getSpriteHeight(481), 2);
            Widget audioBtn = new Widget(2, 2, 64, 1);
            audioBtn.setToggled(ProgressFlags.hasSessionFlag(1));
            optLayer.addChild(audioBtn, 0, 0, 0);
            // Options rows use the spacing derived from sprite 503, which is 1.25 times its
            // height.
            scroll = levelRowScrollSpacing;
            optionsButton = new Widget(9, 2, 65, 1);
            optionsButton.setToggled(ProgressFlags.hasSessionFlag(2));
            optLayer.addChild(optionsButton, 0, scroll, 0);
            scroll += levelRowScrollSpacing;
            // Starts with id 18 and placeholder text. update switches its id between 16, 17 and 18
            // to follow the leaderboard state, so the same widget opens different popups.
            hintText = new Widget(18, 1, 67, 1);
            hintText.setText("...");
            optLayer.addChild(hintText, 0, scroll, 0);
            scroll += levelRowScrollSpacing;
            Widget resetBtn = new Widget(8, 1, 69, 1);
            optLayer.addChild(resetBtn, 0, scroll, 0);
            optLayer.fitToContent();
            register(new SceneManager(2, 56, optLayer, 133));
            WidgetContainer infoLayer = createLayer(4, SpriteManager.getSpriteWidth(481), SpriteManager.getSpriteHeight(481), 0);
            Widget infoPanel = new Widget(-1, 3, 75, 1);
            // Each info panel is set up three quarters as wide as its layer: (width * 192) >> 8.
            infoPanel.setupAt((infoLayer.getWidth() * 192) >> 8, infoLayer.getHeight());
            infoLayer.addChild(infoPanel, 0, 0, 0);
            infoLayer.fitToContent();
            register(new SceneManager(3, 57, infoLayer, 198));
            WidgetContainer infoLayer2 = createLayer(4, SpriteManager.getSpriteWidth(481), SpriteManager.getSpriteHeight(481), 0);
            Widget infoPanel2 = new Widget(-1, 3, 76, 1);
            infoPanel2.setupAt((infoLayer2.getWidth() * 192) >> 8, infoLayer2.getHeight());
            infoLayer2.addChild(infoPanel2, 0, 0, 0);
            infoLayer2.fitToContent();
            register(new SceneManager(7, 61, infoLayer2, 54));
            // Board geometry: each cell is the width of sprite 510 plus a 1/16 gap, five steps
            // wide, with as many rows as fit in 220 pixels, less one pixel. Example: 32-pixel
            // cells give a gap of 2, a step of 34, a width of 170, 220 / 34 = 6 rows and a height
            // of 203. lg centres the board plus its title band, giving 67 with padding 18.
            int cellSize = SpriteManager.getSpriteWidth(510);
            int cellGap = (cellSize * 16) >> 8;
            int boardWidth = 5 * (cellSize + cellGap);
            int boardHeight = 220 / (cellGap + cellSize);
            int boardHeight2 = (boardHeight * (cellSize + cellGap)) - 1;
            int lg = ((320 - (padding + boardHeight2)) >> 1) + padding;
            boardLayer = new WidgetContainer(64, (480 - boardWidth) >> 1, lg, boardWidth, boardHeight2, 0, 0, 2);
            register(new SceneManager(4, 58, boardLayer, 50));
            break;
        case 1:
            scenes = new SceneManager[8];
            int extraLevelSpacing = SpriteManager.getSpriteHeight(503);
            // Mode 1 has only the end scene. Its two buttons (ids 6 and 7) start a transition with
            // code 0 or -1.
            WidgetContainer endLayer = createLayer(2, 208, 240, 0);
            endLayer.requestLayout();
            Widget ew = new Widget(6, 1, 71, 1);
            endLayer.addChild(ew, 0, 0, 0);
            ew = new Widget(7, 1, 74, 1);
            endLayer.addChild(ew, 0, extraLevelSpacing + (extraLevelSpacing >> 2), 0);
            endLayer.fitToContent();
            endLayer.alignGroup(1);
            register(new SceneManager(5, 59, endLayer, 197));
            break;
        }
        // The HUD is rebuilt for every mode. Widget id 5 acts as back or close through
        // handleEvent, and menuButton exists only in mode 0. State 2 is the same state an
        // interactive scene layer receives.
        hudLayer = new WidgetContainer(4, 0, 0, 480, 320, 0, 0, 4);
        soundButton = new Widget(5, 0, 552, 0);
        pauseButton = new Widget(-1, 10, -1, 0);
        hudLayer.addChild(soundButton, 5, 315, 49);
        hudLayer.addChild(pauseButton, 475, 5, 19);
        if (mode == 0) {
            menuButton = new Widget(-1, 16, 545, 0);
            hudLayer.addChild(menuButton, 475, 315, 51);
        }
        hudLayer.setState(2);
    }

    /**
     * Turns one pressed widget into an action. type is the id of the scene whose layer reported
     * the press, or -1 for the HUD. The first switch handles fixed widget ids: cases that return
     * end there, and cases that break go on to the second switch. The second switch decodes the
     * ranged ids of tile markers (8192+), board cells (4096+) and achievements (12288+) for scenes
     * 0, 4 and 6. A null widget is ignored.
     */
    private static void handleEvent(int type, Widget w) {
        if (w != null) {
            switch (w.getWidgetId()) {
            case 1:
                navigateTo(2);
                return;
            case 2:
                ProgressFlags.setSessionFlag(1, w.isToggled());
                break;
            case 3:
                ProgressFlags.setSessionFlag(4, w.isToggled());
                break;
            case 4:
                navigateTo(3);
                return;
            case 5:
                // On the options scene, closing first saves state through SaveStorage. Closing the
                // end scene starts a transition with code 0; closing any other scene returns to
                // its parent.
                if (current.sceneId == 2) {
                    SaveStorage.persistState();
                }
                if (current.sceneId == 5) {
                    beginTransition(0);
                    return;
                } else {
                    popScene();
                    return;
                }
            case 6:
                beginTransition(0);
                return;
            case 7:
                beginTransition(-1);
                return;
            case 8:
                // The popup ids created here (1 here, 10 and 11 below) are matched in update's
                // scene 2 branch when the popup closes, to run the reset or leaderboard action.
                dialog = Popup.createOptions(1, 5);
                dialog.open();
                return;
            case 9:
                ProgressFlags.setSessionFlag(2, w.isToggled());
                MusicPlayer.syncEnabled();
                if (w.isToggled()) {
                    MusicPlayer.playTrack(0, false);
                }
                musicToggle.setToggled(w.isToggled());
                break;
            // Cases 10 and 11 only choose or play a sound, depending on the toggled state.
            case 10:
                if (w.isToggled()) {
                    w.setSoundId(RandomSounds.randomHandle());
                    break;
                } else {
                    w.setSoundId(SoundGroups.getVolume(39));
                    break;
                }
            case 11:
                if (w.isToggled()) {
                    SoundGroups.getVolume(40);
                    break;
                } else {
                    SoundGroups.getVolume(52);
                    break;
                }
            // Case 12 breaks instead of returning, so the second switch still runs with the same
            // widget. Its small id matches none of the ranged checks there.
            case 12:
                navigateTo(6);
                break;
            case 13:
                SoundGroups.getVolume(62);
                ProgressFlags.setSessionFlag(2, w.isToggled());
                MusicPlayer.syncEnabled();
                if (w.isToggled()) {
                    MusicPlayer.playTrack(0, true);
                }
                optionsButton.setToggled(w.isToggled());
                break;
            case 14:
                navigateTo(7);
                return;
            case 16:
                dialog = Popup.createOptions(10, 7);
                dialog.open();
                break;
            case 17:
                dialog = Popup.createOptions(11, 8);
                dialog.open();
                break;
            case 19:
                beginTransition(0);
                GameDirector.playIntro();
                return;
            case 20:
                navigateTo(9);
                return;
            case 21:
                dialog = Popup.createMessage(13, StringTable.getString(81) + StringTable.getString(113));
                dialog.open();
                return;
            case 23:
                dialog = Popup.createOptions(14, 115);
                dialog.open();
                return;
            case 256:
                navigateTo(0);
                break;
            }

            Popup popup;
            switch (type) {
            case 0:
                // A marker opens only when its tile has been seen and it is tile 0 or lower, or
                // progress flag 1 is set. Opening loads the sector, rebuilds the board and slides
                // to scene 4; a seen but locked tile shows string 112 instead.
                if (w.getWidgetId() >= 8192) {
                    int id = w.getWidgetId() - 8192;
                    popup = null;
                    if (TileMap.isSeen(id)) {
                        if (id <= 0 || ProgressFlags.hasFlag(1)) {
                            TileMap.loadSector(id);
                            buildLevelGrid();
                            navigateTo(4);
                            break;
                        } else {
                            popup = Popup.createTitled(-1, true, null, StringTable.getString(112));
                        }
                    } else if (id > 0) {
                        // An unseen tile shows its one-based number and its getTileField3 value.
                        // For id 2, the title is string 46 followed by 3.
                        int tim = TileMap.getTileField3(id);
                        String m = StringTable.getString(46);
                        popup = Popup.createTitled(4, false, m + (id + 1), StringTable.getString(47) + tim + StringTable.getString(48));
                    }

                    dialog = popup;
                    popup.open();
                }
                break;
            case 4:
                // Board cell ids are 4096 plus the cell index. Only marked cells stop the music
                // and start a transition whose code is the cell index, so cell 3 gives code 3.
                if (w.getWidgetId() >= 4096 && TileMap.isMarked(w.getWidgetId() - 4096)) {
                    MusicPlayer.requestStop();
                    beginTransition(w.getWidgetId() - 4096);
                }
                break;
            case 6:
                // Shows the reward and icon strings of the achievement whose index is encoded in
                // the widget id.
                if (w.getWidgetId() >= 12288) {
                    int idx = w.getWidgetId() - 12288;
                    dialog = Popup.createTitled(3, false, StringTable.getString(Achievements.getRewardId(idx)), StringTable.getString(Achievements.getIconId(idx)));
                    dialog.open();
                }
                break;
            }
        }
    }

    /**
     * An active popup takes every press, and its hit test is returned. Otherwise the HUD is tried
     * first, and the scene layer receives the press only while its phase is 2.
     */
    public static boolean pointerPressed(int screenX, int screenY) {
        if (dialog != null && dialog.isActive()) {
            return dialog.isPointerOver(screenX, screenY);
        }
        if (current != null && current.phase == 2 && !hudLayer.handlePress(screenX, screenY) && current.layer != null) {
            return current.layer.handlePress(screenX, screenY);
        }
        return false;
    }

    /**
     * Starts sliding this scene in, but only from phase 0; on a scene that is moving or
     * interactive it changes nothing. Scene-specific setup runs before the layer is refreshed and
     * put in state 1.
     */
    private boolean enter(SceneManager parent) {
        if (this.phase == 0) {
            if (parent != null && (this.flags & 1) == 0) {
                this.parent = parent;
            }
            this.phase = 1;
            this.progress = 0;
            // debugShadow is switched on for every scene entered; the intro case below turns it
            // off again.
            Widget.debugShadow = true;
            switch (this.sceneId) {
            case 1:
                musicPlaying = false;
                musicToggle.setToggleState(false);
                ProgressFlags.setSessionFlag(8, true);
                MusicPlayer.stopTrack();
                Widget.debugShadow = false;
                // Queues the intro table on the shared track and starts it. update executes it
                // code by code and returns to the main menu once it stops running.
                script.pushEvents(transitionScript);
                script.start();
                break;
            case 0:
                // Entering the main menu starts music only if nothing is playing, and starts a
                // screen transition only if the previous one is complete.
                if (!MusicPlayer.isCurrentPlaying()) {
                    MusicPlayer.playTrack(0, false);
                }
                if (ScreenTransition.isComplete()) {
                    ScreenTransition.start(1, 1, 100);
                }
                LeaderboardManager.initialize();
                musicPlaying = true;
                break;
            case 4:
                // Entering the level board sets pauseButton's flag bits to 1; beginLeave on scene
                // 4 sets them back to 0.
                pauseButton.setFractionText();
                pauseButton.setFlagBits(1);
                break;
            }

            if (this.layer != null) {
                this.layer.refresh();
                this.layer.setState(1);
            }
        }
        return false;
    }

    /**
     * Opens a scene from outside while none is active. The scene is entered with the previous
     * current as parent, and any pending transition is cleared. Negative or unknown ids are
     * ignored, as are calls while active, so after a transition finishes the caller must push
     * again.
     */
    public static void push(int sceneId) {
        if (!active && sceneId >= 0) {
            SceneManager scene = findScene(sceneId);
            if (scene != null) {
                scene.enter(current);
                current = scene;
                active = true;
                transitioning = false;
                transitionCode = 0;
            }
        }
    }

    /**
     * Registrations past the array length are dropped silently; mode 0 uses seven of the eight
     * slots.
     */
    private static void register(SceneManager scene) {
        if (sceneCount < scenes.length) {
            scenes[sceneCount++] = scene;
        }
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Drag counterpart of pointerPressed. A popup gets hasPointerPress; otherwise the HUD is tried
     * first, and the scene layer gets the drag only while it is interactive and already holding a
     * press.
     */
    public static boolean pointerHeld(int x, int y) {
        if (dialog != null && dialog.isActive()) {
            return dialog.hasPointerPress(x, y);
        }
        if (current != null && current.phase == 2 && !hudLayer.handleDrag(x, y) && current.layer != null && current.layer.isPressed()) {
            return current.layer.handleDrag(x, y);
        }
        return false;
    }

    /**
     * Order matters. HUD widget states are refreshed first. Then either the open popup runs alone,
     * or, with no popup, the emitters, HUD presses, every scene's slide and presses, transition
     * completion and banner fade run. The intro script runs afterwards in both cases, and the mode
     * 0 checks come last. Slides and fades advance by 600 of 65536 per call.
     */
    public static void update(int deltaTicks) {
        // soundButton's flag bits become 1 when the current scene has a parent and no popup or
        // transition is pending, and 0 otherwise.
        if (current == null || current.parent == null || dialog != null || transitioning) {
            if (soundButton.isActive()) {
                soundButton.setFlagBits(0);
            }
        } else if (!soundButton.isActive()) {
            soundButton.setFlagBits(1);
        }
        if (menuButton != null) {
            if (LeaderboardManager.isBusy()) {
                menuButton.setFlagBits(1);
            } else {
                menuButton.setFlagBits(0);
            }
        }
        if (hintText != null) {
            boolean showHint = current != null ? current.phase == 2 : false;
            if (showHint) {
                if (LeaderboardManager.isBusy()) {
                    // The id comparisons stop the text from being reset every frame. The id also
                    // decides which handleEvent case a press reaches: 16 and 17 open popups 10 and
                    // 11, and 18 matches no case.
                    if (hintText.getWidgetId() != 18) {
                        hintText.setWidgetId(18);
                        hintText.setText("...");
                    }
                } else if (LeaderboardManager.isLoggedIn()) {
                    if (hintText.getWidgetId() != 17) {
                        hintText.setWidgetId(17);
                        hintText.setText(StringTable.getString(68));
                    }
                } else if (hintText.getWidgetId() != 16) {
                    hintText.setWidgetId(16);
                    hintText.setText(StringTable.getString(67));
                }
            }
        }
        hudLayer.tick(4);
        // While a popup exists, scene slides and presses are not processed. Its result is acted on
        // once, in the frame it stops being active, and then it is dropped.
        if (dialog != null) {
            dialog.update(4);
            if (!dialog.isActive()) {
                // This local Popup hides the static banner field for the rest of the block.
                Popup banner = dialog;
                int dialogId = banner.getId();
                switch (current.sceneId) {
                case 2:
                    switch (dialogId) {
                    // Only popups closed on the options scene are acted on, and only for selection
                    // 1. Popup 1 wipes achievements, tiles and session flag 8, saves, keeps the
                    // main menu's backdrop fading in, and starts a transition with code -1.
                    case 1:
                        if (banner.getSelection() == 1) {
                            Achievements.reset();
                            TileMap.reset();
                            ProgressFlags.setSessionFlag(8, false);
                            SaveStorage.persistState();
                            findScene(0).keepVisible = true;
                            beginTransition(-1);
                        }
                        break;
                    case 10:
                        // Leaderboard popups act only when no request is busy; popup 11 also needs
                        // a login. Both then return to the parent scene.
                        if (banner.getSelection() == 1 && !LeaderboardManager.isBusy()) {
                            LeaderboardManager.clearError();
                            LeaderboardManager.refreshBoards();
                            popScene();
                        }
                        break;
                    case 11:
                        if (banner.getSelection() == 1 && !LeaderboardManager.isBusy() && LeaderboardManager.isLoggedIn()) {
                            LeaderboardManager.clearError();
                            LeaderboardManager.openBoards();
                            popScene();
                        }
                        break;
                    }
                    break;
                }
                dialog = null;
            }
        } else {
            if (backdropAnimation != null) {
                backdropAnimation.update(4);
            }
            if (overlayAnimation != null) {
                overlayAnimation.update(4);
            }
            // HUD presses are handled with type -1, so only the fixed-id cases of handleEvent
            // apply.
            Widget pressed = hudLayer.getPressedChild();
            if (pressed != null) {
                handleEvent(-1, pressed);
            }
            // Every registered scene is stepped, not only the current one, so a scene sliding out
            // keeps moving after current has changed.
            int idx = 0;
            while (idx < sceneCount) {
                SceneManager s = scenes[idx];
                if (s.phase != 0) {
                    int originY = s.layer.getOriginY();
                    switch (s.phase) {
                    case 1: {
                        // Phase 1: progress rises by 600 per update. When it reaches 65536, the
                        // layer goes to state 2, the phase to 2, and keepVisible is cleared.
                        if (s.progress < 65536) {
                            s.progress += 600;
                            if (s.progress >= 65536) {
                                s.progress = 65536;
                                if (s.layer != null) {
                                    s.layer.setState(2);
                                }
                                s.phase = 2;
                                s.keepVisible = false;
                            }
                            int originX = (480 - s.layer.getWidth()) >> 1;
                            if ((s.layer.getFlags() & 8) == 0) {
                                // The horizontal offset is 480 * (65536 - getCos(angle)) >> 16,
                                // where the angle runs from 0 to 90 as progress runs from 0 to
                                // 65536. Layers with flag 8 stay centred.
                                int tiltX = (480 * (65536 - TrigTable.getCos((s.progress * 90) >> 16))) >> 16;
                                s.layer.setOrigin(originX + tiltX, originY);
                            } else {
                                s.layer.setOrigin(originX, originY);
                            }
                        }
                        break;
                    }
                    case 2:
                        if (s.layer != null) {
                            Widget w = s.layer.getPressedChild();
                            if (w != null) {
                                // An interactive layer passes its pressed child to handleEvent
                                // with the scene id as type, which selects the ranged-id branch.
                                handleEvent(s.sceneId, w);
                            }
                        }
                        break;
                    case 3:
                        if (s.progress > 0) {
                            // Phase 3 mirrors phase 1 with a factor of -480. At progress 0, the
                            // layer is put in state 0 and the scene returns to phase 0, ready to
                            // be entered again.
                            s.progress -= 600;
                            if (s.progress <= 0) {
                                s.progress = 0;
                                if (s.layer != null) {
                                    s.layer.setState(0);
                                }
                                s.phase = 0;
                            }
                            int originX = (480 - s.layer.getWidth()) >> 1;
                            if ((s.layer.getFlags() & 8) == 0) {
                                int tiltX = (-480 * (65536 - TrigTable.getCos((s.progress * 90) >> 16))) >> 16;
                                s.layer.setOrigin(originX + tiltX, originY);
                            } else {
                                s.layer.setOrigin(originX, originY);
                            }
                        }
                        break;
                    }
                    if (s.layer != null) {
                        s.layer.tick(4);
                    }
                }
                // keepVisible scenes fade displayProgress in separately. Every other scene copies
                // progress each frame, including 0 while idle.
                if (!s.keepVisible) {
                    s.displayProgress = s.progress;
                } else if (s.displayProgress < 65536) {
                    s.displayProgress += 600;
                    if (s.displayProgress >= 65536) {
                        s.displayProgress = 65536;
                    }
                }
                idx++;
            }
            // A transition completes only when the current scene has fully slid out; active and
            // current are then cleared. While a transition is pending, the banner and the intro
            // Animator are not stepped.
            if (active && transitioning) {
                if (current.phase == 0) {
                    active = false;
                    transitioning = false;
                    current = null;
                }
            } else {
                if (banner != null) {
                    // A falling overlay takes 110 updates of 600 to go from 65536 to 0. A rising
                    // overlay clears the banner once it passes 65536; for example, 65400 + 600 =
                    // 66000 clamps it and drops the banner.
                    if (!bannerFading) {
                        if (bannerAlpha < 65536) {
                            bannerAlpha += 600;
                            if (bannerAlpha > 65536) {
                                bannerAlpha = 65536;
                                banner = null;
                            }
                        }
                    } else if (bannerAlpha > 0) {
                        bannerAlpha -= 600;
                        if (bannerAlpha < 0) {
                            bannerAlpha = 0;
                        }
                    }
                }
                if (current != null && current.sceneId == 1 && effects != null) {
                    effects.update(4);
                }
            }
        }
        // Executes the intro track. After tick, each entry that is due runs in turn until advance
        // reports no further entry, and then the read index is clamped. The table is rows of five
        // ints ending in 0; the code switched on here comes from currentValue, and other values
        // come from readField.
        EventTrack ost = script;
        if (ost != null) {
            ost.tick(4);
            while (ost.isFinished()) {
                switch (ost.currentValue()) {
                case 8: {
                    // A negative first field keeps ScreenTransition's current mode.
                    int mode = ost.readField(0);
                    if (mode < 0) {
                        mode = ScreenTransition.getMode();
                    }
                    ScreenTransition.start(mode, ost.readField(1), ost.readField(2));
                    break;
                }
                // Code 9 passes the screen transition's active state to the track's tick.
                case 9:
                    ost.tick(ScreenTransition.isActive());
                    break;
                case 256:
                    effects.reset();
                    // Table positions are whole pixels shifted left by 16; for example, a field of
                    // 100 becomes 6553600.
                    effects.setPosition(ost.readField(0) << 16, ost.readField(1) << 16);
                    effects.setActive(true);
                    break;
                case 257:
                    effects.moveTo(ost.readField(0) << 16, ost.readField(1) << 16, ost.readField(2));
                    break;
                case 258:
                    effects.setScaleTarget(ost.readField(0), ost.readField(1));
                    break;
                case 259: {
                    // Code 259 spawns a burst whose kind is field 0. Kind 0 places 32 particles of
                    // emitter 21 at the fields' position. Kinds 1 and 2 place 32 particles of
                    // emitter 22 at the Animator's position, and kind 2 also throws 8 particles of
                    // emitter 23 with a floor at that y.
                    int reason1 = ost.readField(0);
                    int pxs = ost.readField(1) << 16;
                    int pys = ost.readField(2) << 16;
                    ParticleEmitter pem;
                    int pi;
                    switch (reason1) {
                    case 0: {
                        pem = ParticleEmitter.getEmitter(21);
                        pi = 0;
                        while (pi < 32) {
                            // Kind 0 multiplies the random values directly, while kinds 1 and 2
                            // subtract 32768 from them first.
                            int vx = LcgRandom.nextShort() * -2048;
                            int vy = LcgRandom.nextShort() * 2048;
                            pem.spawn(pxs + LcgRandom.nextShort() * 32, pys + LcgRandom.nextShort() * 32, vx, vy, LcgRandom.nextShort(),
                                      (LcgRandom.nextShort() * 16) >> 16, 65536, 0, 65536, 0, -1, 0);
                            pi++;
                        }
                    } break;
                    case 1: {
                        pem = ParticleEmitter.getEmitter(22);
                        pxs = effects.getX();
                        pys = effects.getY();
                        pi = 0;
                        while (pi < 32) {
                            int vx = (LcgRandom.nextShort() - 32768) * 2048;
                            int vy = (LcgRandom.nextShort() - 32768) * 2048;
                            pem.spawn(pxs + (LcgRandom.nextShort() - 32768) * 32, pys + (LcgRandom.nextShort() - 32768) * 32, vx, vy, LcgRandom.nextShort(),
                                      (LcgRandom.nextShort() * 16) >> 16, 49152 + (LcgRandom.nextShort() >> 1), 0, 65536, -((LcgRandom.nextShort() * 20) >> 16) - 20, -1, 0);
                            pi++;
                        }
                    } break;
                    case 2: {
                        pem = ParticleEmitter.getEmitter(22);
                        pxs = effects.getX();
                        pys = effects.getY();
                        pi = 0;
                        while (pi < 32) {
                            int vx = (LcgRandom.nextShort() - 32768) * 2048;
                            // The constant 167772160 (2560 << 16) is added before negation, giving
                            // kind 2 particles a larger vertical speed than kind 1.
                            int vy = -(167772160 + LcgRandom.nextShort() * 2048);
                            pem.spawn(pxs + (LcgRandom.nextShort() - 32768) * 32, pys + (LcgRandom.nextShort() - 32768) * 32, vx, vy, LcgRandom.nextShort(),
                                      (LcgRandom.nextShort() * 16) >> 16, 49152 + (LcgRandom.nextShort() >> 1), 0, 65536, -((LcgRandom.nextShort() * 20) >> 16) - 20, -1, 0);
                            pi++;
                        }
                        pem = ParticleEmitter.getEmitter(23);
                        pem.setFloorY(pys);
                        pi = 0;
                        while (pi < 8) {
                            int vx = (LcgRandom.nextShort() - 20480) * 288;
                            int vy = -(67108864 + LcgRandom.nextShort() * 2048);
                            pem.spawn(pxs + (LcgRandom.nextShort() - 32768) * 32, pys, vx, vy, LcgRandom.nextShort(), ((LcgRandom.nextShort() - 32768) * 80) >> 16, 49152 + (LcgRandom.nextShort() >> 1), 0, 65536, -((LcgRandom.nextShort() * 20) >> 16) - 20, 3000, 0);
                            pi++;
                        }
                    } break;
                    }
                } break;
                // Code 260 plays a sound. If session flag 2 is set, it also turns musicToggle on
                // and starts track 0.
                case 260:
                    SoundGroups.getVolume(55);
                    if (ProgressFlags.hasSessionFlag(2)) {
                        musicToggle.setToggleState(true);
                        SoundGroups.getVolume(62);
                        MusicPlayer.playTrack(0, true);
                    }
                    break;
                case 261:
                    effects.setVelocity(ost.readField(0), ost.readField(1), ost.readField(2));
                    break;
                case 262:
                    effects.setActive(false);
                    SoundGroups.getVolume(38);
                    SoundGroups.getVolume(61);
                    break;
                case 263:
                    // Code 263 sets musicPlaying, which switches render from sprite 557 to sprite
                    // 556.
                    musicPlaying = true;
                    SoundGroups.getVolume(67);
                    break;
                case 264:
                    effects.setValueImmediate(ost.readField(0));
                    break;
                case 265:
                    effects.animateValueTo(ost.readField(0), ost.readField(1));
                    break;
                case 267:
                    // Code 267 replaces the banner with the string whose id is field 0, fully
                    // covered (alpha 65536) and fading. Code 268 reverses the fade.
                    String s = StringTable.getString(ost.readField(0));
                    banner = new TextLayout(s, 1, 360, 240, 0, 2);
                    bannerAlpha = 65536;
                    bannerFading = true;
                    break;
                case 268:
                    bannerFading = false;
                    break;
                }
                // The loop ends when advance finds no further entry; otherwise, consecutive due
                // entries run in the same frame.
                if (!ost.advance()) {
                    break;
                }
            }
            ost.clampReadIndex();
        }
        // script is created only in mode 0, and this mode check guards the isRunning call below.
        if (current != null && mode == 0) {
            if (pauseSprite != null && ((current.sceneId != 0 && current.sceneId != 1) || dialog != null)) {
                pauseSprite.update(4);
            }
            // Once the intro script has stopped while the intro is current, the manager slides to
            // the main menu.
            if (!script.isRunning() && current.sceneId == 1) {
                navigateTo(0);
            }
        }
    }

    public static boolean isTransitionPending() {
        return transitioning;
    }

    /**
     * Release counterpart of pointerPressed. The HUD is tried first, and the scene layer gets the
     * release only while it is interactive and holding a press.
     */
    public static boolean pointerReleased(int screenX, int screenY) {
        if (dialog != null && dialog.isActive()) {
            return dialog.consumeClick(screenX, screenY);
        }
        if (current != null && current.phase == 2 && !hudLayer.handleRelease(screenX, screenY) && current.layer != null && current.layer.isPressed()) {
            return current.layer.handleRelease(screenX, screenY);
        }
        return false;
    }

    public static int getTransitionCode() {
        return transitionCode;
    }

    /**
     * Keys are ignored with no current scene or while it slides. Key 5 on the main menu with no
     * active popup sets GameLoop state -1 and consumes the key. Otherwise an active popup takes
     * the key, key 5 activates the id 5 HUD widget, and other keys go to an interactive layer.
     */
    public static boolean keyDown(int keys) {
        if (current == null || current.isBusy()) {
            return false;
        }
        if (current.sceneId == 0 && keys == 5 && !(dialog != null && dialog.isActive())) {
            GameLoop.setState(-1, 0);
            return true;
        }
        if (dialog != null && dialog.isActive()) {
            return dialog.isKeyDown(keys);
        }
        if (keys == 5) {
            soundButton.activate();
        } else if (current != null && current.phase == 2 && current.layer != null) {
            return current.layer.isActionPressed(keys);
        }
        return false;
    }

    /**
     * Draws the scenes in registration order, then the HUD, then the popup. For scene 0, the
     * backdrop sprites, particle layers and intro Animator are drawn around the menu layer only
     * while ScreenTransition is not complete.
     */
    public static void render() {
        int idx = 0;
        while (idx < sceneCount) {
            SceneManager scene = scenes[idx];
            int sceneId = scene.sceneId;
            if (!ScreenTransition.isComplete() && sceneId == 0) {
                SpriteManager.drawSprite(554, 240, 160);
                if (musicPlaying) {
                    SpriteManager.drawSprite(556, 352, 11);
                }
            }
            if (scene.layer != null) {
                // A scene gets a colored box only outside phase 0. A titled scene's box is
                // extended by padding above and margin below. The title sits margin pixels below
                // the top of the box, centred on the layer width.
                if (scene.backdropColor >= 0 && scene.phase != 0) {
                    if (scene.titleId >= 0) {
                        String title = StringTable.getString(scene.titleId);
                        int titleWidth = BitmapFont.textWidth(title, 0);
                        int originY = scene.layer.getOriginY() - padding;
                        PageLayout.drawBox(scene.layer.getOriginX(), originY, scene.layer.getWidth(), scene.layer.getHeight() + padding + margin, scene.backdropColor);
                        int originX = scene.layer.getOriginX();
                        Renderer.drawText(originX + ((scene.layer.getWidth() - titleWidth) >> 1), originY + margin, title, 0);
                    } else {
                        PageLayout.drawBox(scene.layer.getOriginX(), scene.layer.getOriginY(), scene.layer.getWidth(), scene.layer.getHeight(), scene.backdropColor);
                    }
                }
                scene.layer.draw();
            }
            int id2 = scene.sceneId;
            if (!ScreenTransition.isComplete() && id2 == 0) {
                ParticleEmitter.drawAll(camera, 0);
                if (current != null && current.sceneId == 1 && current.progress == 65536) {
                    // While its scale is at most 65536, the Animator is drawn before sprites 598
                    // and 599 and emitter layer 1. Above 65536 it is drawn after sprite 555.
                    // Either way it is drawn only while the intro is fully in.
                    if (effects != null && effects.getScale() <= 65536) {
                        effects.draw(camera);
                    }
                    int iw = SpriteManager.getSpriteWidth(554);
                    int wh = 160 - (SpriteManager.getSpriteHeight(554) >> 1);
                    SpriteManager.drawSprite(598, (iw >> 1) + 240, wh);
                    // Sprite 599 is placed at tile 0's board position, halved the same way as the
                    // menu markers.
                    SpriteManager.drawSprite(599, 240 - (iw >> 1) + ((TileMap.getTileField1(0) * 32768) >> 16), wh + ((TileMap.getTileField2(0) * 32768) >> 16));
                }
                ParticleEmitter.drawAll(camera, 1);
                if (!musicPlaying) {
                    SpriteManager.drawSprite(557, 352, 11);
                }
                SpriteManager.drawSprite(555, 121, -29);
                if (current != null && current.sceneId == 1 && current.progress == 65536 && effects != null && effects.getScale() > 65536) {
                    effects.draw(camera);
                }
            }
            if (scene.backdropColor == -1 && scene.phase != 0 && scene.titleId >= 0) {
                String title2 = StringTable.getString(scene.titleId);
                int lineHeight = BitmapFont.glyphHeight[0];
                int titleX = (480 - BitmapFont.textWidth(title2, 0)) >> 1;
                // Scenes with no box slide their title down from above. The offset is minus two
                // glyph heights, scaled by 65536 minus the cosine table value, so it is 0 when
                // getCos returns 65536.
                int sceneOrigin = -((lineHeight << 1) * (65536 - TrigTable.getCos((scene.progress * 90) >> 16))) >> 16;
                Renderer.drawText(titleX, sceneOrigin, title2, 0);
            }
            if (scene.layer != null && (scene.layer.getFlags() & 8) != 0) {
                // Flag 8 layers get a fill of strength (65536 - displayProgress) * 128 >> 16: 128
                // at 0, 64 at 32768 and 0 when fully in.
                int bgAlpha = ((65536 - scene.displayProgress) * 128) >> 16;
                PageLayout.fillBackground(bgAlpha);
            }
            idx++;
        }
        hudLayer.draw();
        if (dialog != null) {
            // Called every frame while a popup exists, after all scene and HUD drawing.
            dialog.closeWindow();
        }
    }

    /**
     * Routes keys the same way as keyDown, but through the held variants. Key 5 asks the id 5
     * widget to toggle instead of activating it, and there is no main menu exit.
     */
    public static boolean keyHeld(int keys) {
        if (current == null || current.isBusy()) {
            return false;
        }
        if (dialog != null && dialog.isActive()) {
            return dialog.isKeyTapped(keys);
        }
        if (keys == 5) {
            soundButton.requestToggle();
        } else if (current != null && current.phase == 2 && current.layer != null) {
            return current.layer.handleKey(keys);
        }
        return false;
    }

    /**
     * Called separately from render. The banner is centred on 480x320; while bannerAlpha is above
     * 0, it is followed by a full-screen fill of strength (bannerAlpha * 255) >> 16, so 32768
     * gives 127.
     */
    public static void drawBanner() {
        if (banner != null) {
            banner.draw((480 - banner.getWidth()) >> 1, (320 - banner.getContentHeight()) >> 1);
            if (bannerAlpha > 0) {
                int a = (bannerAlpha * 255) >> 16;
                PageLayout.fillBackground(a);
            }
        }
    }

    /**
     * Ends the current run: records the code and slides the current scene out, and update clears
     * active and current once it reaches phase 0. Ignored while inactive or already transitioning.
     */
    private static void beginTransition(int code) {
        if (active && !transitioning) {
            transitionCode = code;
            transitioning = true;
            current.beginLeave();
        }
    }

    /**
     * Enters the target before the old scene starts leaving, so the target records the old current
     * as parent. Ignored for an unknown id, while inactive, or while a transition is pending.
     */
    private static void navigateTo(int sceneId) {
        if (active && !transitioning) {
            SceneManager scene = findScene(sceneId);
            if (scene != null) {
                scene.enter(current);
                current.beginLeave();
                current = scene;
            }
        }
    }

    /**
     * Leaving is allowed only from phase 2; a scene still sliding in or already leaving returns
     * false. Progress restarts at 65536 so that phase 3 counts down through the same slide.
     */
    private boolean beginLeave() {
        if (this.phase != 2) {
            return false;
        }
        switch (this.sceneId) {
        case 4:
            pauseButton.setFlagBits(0);
            break;
        }
        this.phase = 3;
        this.progress = 65536;
        if (this.layer != null) {
            this.layer.setState(1);
        }
        return true;
    }

    /**
     * Linear search over the registered scenes; returns the first scene with the id, or null.
     */
    private static SceneManager findScene(int sceneId) {
        int idx = 0;
        while (idx < sceneCount) {
            if (scenes[idx].sceneId == sceneId) {
                return scenes[idx];
            }
            idx++;
        }
        return null;
    }

    /**
     * True while the scene is sliding in or out; key input is refused then.
     */
    private boolean isBusy() {
        return this.phase == 1 || this.phase == 3;
    }

    /**
     * Returns to the parent scene. The parent is entered with null so its own parent link is kept,
     * which lets repeated pops walk back up the chain.
     */
    private static boolean popScene() {
        if (active && !transitioning && current.parent != null) {
            current.beginLeave();
            current.parent.enter(null);
            current = current.parent;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the board for the loaded sector: one cell per extra entry, with ids 4096 plus the
     * index and labels of index plus 1. Cells are laid out four per row at a step of the cell
     * width plus 1/16; for example, 10 entries fill rows of 4, 4 and 2. It runs after
     * TileMap.loadSector, so the counts and marks belong to the new sector.
     */
    private static void buildLevelGrid() {
        int count = TileMap.getExtraCount();
        boardLayer.clearChildren();
        int boardSize = SpriteManager.getSpriteWidth(510);
        int step = boardSize + ((boardSize * 16) >> 8);
        int col = 0;
        int row = 0;
        for (int idx = 0; idx < count; idx++) {
            Widget w = new Widget(idx + 4096, 4, idx + 1, 1);
            w.setFancy(TileMap.isMarked(idx));
            w.setFilledCount(TileMap.getType(idx));
            w.setFilled(TileMap.isDiscovered(idx));
            boardLayer.addChild(w, col * step, row * step, 0);
            col++;
            if (col >= 4) {
                row++;
                col = 0;
            }
        }
        boardLayer.fitToContent();
        // Neighbour links are made after fitToContent, once every cell has been placed.
        boardLayer.linkNeighbors();
    }
}
