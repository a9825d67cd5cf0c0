/*
 * Runs the game's front-end menus as a set of scenes, each a panel layer that slides in or out
 * with a progress value from 0 to 65536, moved 600 per update tick. start builds every scene for
 * one mode plus a shared HUD, and all state is static, so it must run before the other methods.
 * Mode 0 builds the main menu with boards, the intro, achievements, settings, two text pages and
 * the level grid; mode 1 builds only a pause panel. pushScene opens the first scene, switchTo and
 * popScene move forward and back along a parent chain, and beginExit ends the run with a result
 * that callers read through isRunning, isExiting and getPendingResult. update drives slides,
 * dialogs, widget dispatch through handleEvent and the intro event script; render and renderSplash
 * draw, and the input methods route events to an open dialog, the HUD or the active scene's layer.
 */
package app.game.screen;

import app.entity.Camera;
import app.game.state.Actor;
import app.game.engine.EventTrack;
import app.game.engine.LayoutUtils;
import app.game.engine.LeaderboardManager;
import app.game.engine.MusicPlayer;
import app.game.engine.ParticleEmitter;
import app.game.engine.ParticlePool;
import app.game.engine.RandomSoundPlayer;
import app.game.engine.SlideTransition;
import app.game.engine.SoundGroups;
import app.game2.GameScene;
import app.graphics2.FontData;
import app.graphics2.GraphicsBridge;
import app.graphics2.TextureStore;
import app.tables.AngleTable;
import app.tables.LcgRandom;
import app.tables.StringTable;
import app.timing.GameLoop;
import app.ui.LayoutContainer;
import app.ui.WrappedText;
import app.ui.Widget;
import game.minesweeper.AchievementTable;
import game.minesweeper.BoardState;
import game.minesweeper.OptionFlags;

public final class Scene
{
  /**
   * Scene life cycle: IDLE is hidden, IN slides in, ACTIVE takes input and dispatches widget
   * events, OUT slides out. update moves IN to ACTIVE at progress 65536 and OUT to IDLE at
   * progress 0.
   */
  static final int STATE_IN = 1;
  static final int STATE_ACTIVE = 2;
  static final int STATE_OUT = 3;
  static final int STATE_IDLE = 0;
  /**
   * Scene flag bit checked in enter: a scene with it never records a parent, so the back button
   * stays disabled on it and popScene cannot leave it.
   */
  private static final int FLAG_TRANSIENT = 1;
  /**
   * Tested against the layer's own getFlags, not the scene's flags field. Such layers are placed
   * at their centred x without sliding, and render passes a fill amount from displayProgress to
   * LayoutUtils.fillScreen after drawing them.
   */
  private static final int FLAG_FULL_SCREEN = 8;
  /**
   * Capacity of the scenes array; mode 0 registers seven scenes and mode 1 registers one, and
   * registerScene drops any beyond this.
   */
  private static final int LAYER_COUNT = 8;
  private static final int KIND_MENU = 0;
  /**
   * Logical screen size, used for centring panels, as the slide distance in update and for the
   * background camera offset.
   */
  private static final int BG_WIDTH = 854;
  private static final int BG_HEIGHT = 480;
  /**
   * HUD anchor points: the back button near the bottom-left corner, the pause widget near the
   * top-right and, in mode 0, the settings widget near the bottom-right (HUD_SETTING_X with
   * HUD_ICON_Y).
   */
  private static final int HUD_ICON_X = 8;
  private static final int HUD_ICON_Y = 472;
  private static final int HUD_SETTING_X = 846;
  private static final int HUD_SETTING_Y = 8;
  private static final int KIND_TUT_MECH = 1;
  private static final int KIND_SETTINGS = 2;
  private static final int KIND_TUT_FLAG = 3;
  private static final int KIND_LEVELS = 4;
  private static final int KIND_PAUSE = 5;
  private static final int KIND_ACHIEVEMENTS = 6;
  private static final int KIND_ABOUT_GAME = 7;
  /**
   * Half of BG_WIDTH and BG_HEIGHT; render draws background sprite 554 at this point and measures
   * the intro sprites from it.
   */
  private static final int SCREEN_HCENTER = 427;
  private static final int SCREEN_VCENTER = 240;
  /**
   * Set in start from the first font's line height: margin is a sixteenth of it and rowHeight adds
   * two margins, so a 20 px font gives margin (20<<4)>>8 = 1 and rowHeight 22.
   */
  private static int margin;
  private static int rowHeight;
  /**
   * TITLE_FRAMES, TITLE_TILES and BUTTON_FRAMES feed setFramesA, B and C of widget 11 in start;
   * the HUD_BACK, HUD_REPLAY and HUD_MENU frames go to widget 10, and the HUD_OPT tables go to
   * soundButton.
   */
  private static final int[] TITLE_FRAMES =
  { 581 };
  private static final int[] TITLE_TILES =
  { 586, 587, 588, 587, 586, 589, 590, 589, 586, 587, 586, 589, 586 };
  private static final int[] BUTTON_FRAMES =
  { 582, 583, 584, 585 };
  private static final int[] HUD_BACK_FRAMES =
  { 594 };
  private static final int[] HUD_MENU_FRAMES =
  { 595, 594, 595, 595, 594, 595, 594, 595, 594 };
  private static final int[] HUD_REPLAY_FRAMES =
  { 595 };
  private static final int[] HUD_OPT_FRAMES =
  { 596 };
  private static final int[] HUD_OPT_TILES =
  { 597 };
  // Main menu buttons: widget id, x, y, image
  private static final int[] MENU_LAYOUT =
  { 1, 143, 270, 560, 14, 143, 360, 559, 12, 267, 141, 561, 4, 550, 267, 562, 21, 143, 470, 563 };
  /**
   * Result the caller reads through getPendingResult after an exit: -1 or 0 from buttons and
   * dialogs, or a level index from the level grid. start and pushScene reset it to 0.
   */
  private static int pendingResult;
  /**
   * Set by beginExit. While it is true, switchTo, popScene and further beginExit calls are
   * ignored, and update clears it together with running once the current scene has slid fully out.
   */
  private static boolean exiting;
  /**
   * True from a successful pushScene until an exit completes; pushScene does nothing while it is
   * set.
   */
  private static boolean running;
  /**
   * 0 builds the full menu set with background and intro script, 1 builds only the pause panel;
   * script, background, the emitters and settingsButton are created only in mode 0.
   */
  private static int mode;
  /**
   * Registered scenes in registration order. render draws them in this order, so later ones are
   * painted over earlier ones, and findScene returns the first whose kind matches.
   */
  private static Scene[] scenes;
  private static int sceneCount;
  /**
   * Scene the user is on; its parent chain is the back path used by popScene.
   */
  private static Scene current;
  /**
   * While non-null, update only ticks the dialog and skips scene slides, emitters and widget
   * dispatch, and input goes to it while it is open. It is cleared after its result has been
   * handled.
   */
  private static Dialog2 dialog;
  /**
   * Level grid panel for KIND_LEVELS, emptied and refilled by buildMenu each time a board is
   * opened.
   */
  private static LayoutContainer itemGrid;
  /**
   * Overlay container built by start in both modes. It ticks on every update, draws after all
   * scenes and gets pointer events before the current scene's layer.
   */
  private static LayoutContainer hud;
  /**
   * soundButton (main menu, id 13) and musicButton (settings, id 9) both reflect temp flag 2;
   * toggling either one in handleEvent copies its state to the other.
   */
  private static Widget soundButton;
  private static Widget musicButton;
  private static Widget backButton;
  private static Widget settingsButton;
  /**
   * Leaderboard entry in settings whose widget id update switches among 16, 17 and 18, so
   * activating it opens a different dialog depending on login and request state; id 18 has no
   * action in handleEvent.
   */
  private static Widget helpLabel;
  /**
   * Gets version text and mode flag 1 when the level grid is entered, and flag 0 when that grid
   * starts sliding out.
   */
  private static Widget pauseButton;
  /**
   * Main menu widget 21, ticked by update while another scene or a dialog is in front of the menu.
   */
  private static Widget hintIcon;
  /**
   * Event track created in mode 0 and loaded with scriptCode each time the KIND_TUT_MECH scene is
   * entered; update executes its due events.
   */
  private static EventTrack script;
  /**
   * Camera sized to background sprite 554 and offset to the part shown on the 854x480 screen;
   * render passes it to particle and effect drawing.
   */
  private static Camera background;
  /**
   * Ambient emitters created in mode 0 and advanced by update whenever no dialog is present.
   */
  private static ParticleEmitter logoSprite;
  private static ParticleEmitter overlaySprite;
  /**
   * Animated effect that script events 256 to 265 place, move, scale and fade. It is stepped only
   * while the KIND_TUT_MECH scene is current and drawn only once that scene is fully in.
   */
  private static SpriteMotion effectScene;
  /**
   * Chooses the title art: when true, render draws sprite 556 before the menu layer; when false,
   * it draws sprite 557 after it.
   */
  private static boolean titleVisible;
  /**
   * Text created by script event 267 and drawn by renderSplash; update removes it once its overlay
   * has risen back to full.
   */
  private static WrappedText splash;
  /**
   * Overlay amount in 16.16, where 65536 is full, which renderSplash scales to 0..255. It moves
   * 600 per update: down while splashFadingOut is true and up otherwise.
   */
  private static int splashAlpha;
  private static boolean splashFadingOut;
  // Intro sequence played by the event track
  private static final int[] scriptCode =
  { 8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 267, 0, 84, 0, 0, 268, 4000, 0, 0, 0, 8, 1000, 1, 1,
      120, 9, 0, 0, 0, 0, 256, 0, 871, 122, 0, 265, 0, 30, 54, 0, 257, 1400, 288, 330, 200, 263, 50, 0, 0, 0, 259,
      0, 0, 806, 152, 264, 0, 50, 0, 0, 257, 930, 806, 530, 200, 258, 0, 122880, 0, 0, 265, 0, 255, 240, 0, 257,
      1000, 244, 255, 200, 258, 0, 4096, 0, 0, 265, 0, 50, 190, 0, 261, 300, -7340032, -11534336, 200, 264, 0, 0,
      0, 0, 258, 0, 65536, 100, 0, 260, 0, 0, 0, 0, 259, 0, 1, 0, 0, 259, 1300, 2, 0, 0, 262, 0, 0, 0, 0, 15,
      2000, 0, 0, 0, 0 };
  /**
   * Key for findScene, and the eventCode passed to handleEvent while this scene is ACTIVE.
   */
  private int kind;
  /**
   * String table id of the heading, or -1 for none.
   */
  private int titleId;
  /**
   * While true, displayProgress ramps up on its own instead of copying progress; cleared when the
   * slide-in finishes.
   */
  private boolean persistent;
  /**
   * Scene that popScene returns to. enter sets it only when a parent is given and FLAG_TRANSIENT
   * is clear, and nothing clears it after construction, so a scene keeps its earlier parent when
   * popScene re-enters it.
   */
  private Scene parent;
  private LayoutContainer layer;
  /**
   * Frame colour for drawFrameBorders when 0 or more; -1 means no frame, with any heading drawn
   * sliding at the top edge of the screen.
   */
  private int fillColor;
  private int state;
  /**
   * Slide position in 16.16, from 0 hidden to 65536 fully in; it also sets the cosine angle index
   * (progress*90)>>16, which runs from 0 to 90.
   */
  private int progress;
  /**
   * Progress value used for the full-screen fade in render; it equals progress unless persistent
   * is set.
   */
  private int displayProgress;
  /**
   * Scene-level flag bits; only FLAG_TRANSIENT is tested here.
   */
  private int flags;

  /**
   * New scenes start IDLE with no parent and not persistent; start sets persistent and flags
   * afterwards where needed.
   */
  private Scene(int kind, int titleId, LayoutContainer layer, int fillColor)
  {
    this.kind = kind;
    this.titleId = titleId;
    this.layer = layer;
    this.fillColor = fillColor;
    parent = null;
    state = STATE_IDLE;
    progress = 0;
    displayProgress = 0;
    flags = 0;
  }

  /**
   * Builds a framed panel. Height and width are capped at sprite 481's size, and the panel is
   * centred vertically with one rowHeight above it for the heading and a margin below. x is left
   * at 0 because update sets x on every slide step. For maxH 360, rowHeight 22 and margin 1: top =
   * (480-360)>>1 = 60, panel y = 82, height 337, and render's frame then spans y 60 to 420.
   */
  private static LayoutContainer newPanel(int id, int maxW, int maxH, int style)
  {
    if (maxH > TextureStore.getSpriteHeight(481))
    {
      maxH = TextureStore.getSpriteHeight(481);
    }
    int w = maxW > TextureStore.getSpriteWidth(481) ? TextureStore.getSpriteWidth(481) : maxW;
    int px = (BG_HEIGHT - maxH) >> 1;
    int py = px + rowHeight;
    int ph = maxH - (rowHeight + margin);
    LayoutContainer panel = new LayoutContainer(id, 0, py, w, ph, 0, 0, style);
    return panel;
  }

  /**
   * Drops references to the scenes, the background, the emitters, the script and several widgets;
   * start must run again before update or render are used.
   */
  public static void release()
  {
    scenes = null;
    current = null;
    background = null;
    logoSprite = null;
    overlaySprite = null;
    script = null;
    soundButton = null;
    musicButton = null;
    hintIcon = null;
    settingsButton = null;
    helpLabel = null;
  }

  /**
   * Resets navigation state and builds every scene for the given mode from scratch. The static
   * fields set here are read by every other method.
   */
  public static void start(int mode)
  {
    current = null;
    dialog = null;
    Scene.mode = mode;
    running = false;
    exiting = false;
    sceneCount = 0;
    pendingResult = 0;
    int fontH = FontData.lineHeight[0];
    margin = (fontH << 4) >> 8;
    rowHeight = fontH + (margin << 1);
    // Mode 0 also gets the background camera, two particle emitters and the script track.
    if (Scene.mode == 0)
    {
      int bgW = TextureStore.getSpriteWidth(554);
      int bgH = TextureStore.getSpriteHeight(554);
      background = new Camera(Camera.pixelsToFixed(bgW), Camera.pixelsToFixedAlt(bgH));
      // The view starts centred on the sprite: with a 1000 px wide sprite it sits (1000-854)>>1 =
      // 73 px in from the left.
      background.setPosition(Camera.pixelsToFixed(((bgW - BG_WIDTH) >> 1) - 0), Camera.pixelsToFixedAlt(((bgH - BG_HEIGHT) >> 1) - 0));
      logoSprite = new ParticleEmitter(ParticlePool.getInstance(11), 3, 50);
      logoSprite.setVelocity(5373952, 36044800);
      logoSprite.setAccel(14680064, 125);
      logoSprite.setAngle(12743, 7281);
      logoSprite.setSpin(3276800, 1966080);
      logoSprite.setSize(0, 1 << 16, -36, 72);
      logoSprite.start(-1, 790 * 65536, 186 * 65536, 0, 0, 0);
      overlaySprite = new ParticleEmitter(ParticlePool.getInstance(24), 1, 1200);
      overlaySprite.setVelocity(44 * 65536, 47 * 65536);
      overlaySprite.setSize(0, 1 << 16, -36, 72);
      overlaySprite.setScale(49152, 16384, 0);
      overlaySprite.start(-1, 269 * 65536, 119 * 65536, 0, 0, 0);
      script = new EventTrack();
    }
    switch (Scene.mode)
    {
      case 0:
      {
        GameScene.clearPauseFlags();
        scenes = new Scene[LAYER_COUNT];
        // bhMax is sprite 503's height plus a quarter, used as row spacing in the settings panel:
        // a height of 40 gives 50.
        int bhMax = TextureStore.getSpriteHeight(503);
        bhMax += (bhMax >> 2);
        int BOARD_COUNT = BoardState.getRowCount();
        // ox and oy are the screen position of the background sprite's top-left when it is
        // centred, so every menu coordinate below is relative to that sprite; a 1000x600 sprite
        // gives ox -73 and oy -60.
        int ox = ((BG_WIDTH - TextureStore.getSpriteWidth(554)) >> 1);
        int oy = ((BG_HEIGHT - TextureStore.getSpriteHeight(554)) >> 1);
        int mainX = ox + 0;
        int mainY = oy + 0;
        LayoutContainer mainMenu = new LayoutContainer(BOARD_COUNT + 8, 0, 0, BG_WIDTH, BG_HEIGHT, 0, 0, 8);
        int i;
        int item;
        int x;
        int y;
        int btnImg;
        // Each MENU_LAYOUT entry spans four ints, so i steps by 4.
        for (i = 0; i < MENU_LAYOUT.length; i += 4)
        {
          item = MENU_LAYOUT[i + 0];
          // layout coordinates are scaled by 0.8
          x = (MENU_LAYOUT[i + 1] * 52429) >> 16;
          // Same 0.8 scale for y: 270 becomes (270*52429)>>16 = 216.
          y = (MENU_LAYOUT[i + 2] * 52429) >> 16;
          btnImg = MENU_LAYOUT[i + 3];
          // With option flag 1 set, widget 21 is not created at all.
          if ((item == 21) && (OptionFlags.isFlag(1)))
          {
            continue;
          }
          // Widget 21 gets type 17 and alternate icons; every other main menu button is type 6.
          int type = 6;
          if (item == 21)
          {
            type = 17;
          }
          Widget btn = new Widget(item, type, btnImg, 1);
          btn.setOpacity(1024 * 68);
          if (item == 21)
          {
            btn.setAltIcons();
            hintIcon = btn;
          }
          // Buttons 4 and 12 get their own sound pair; the rest share 63 and 68.
          switch (item)
          {
            case 4:
              btn.setSoundIds(64, 65);
              break;
            case 12:
              btn.setSoundIds(69, 66);
              break;
            default:
              btn.setSoundIds(63, 68);
          }
          mainMenu.addChild(btn, mainX + x, mainY + y, 0);
        }
        // Board indices are reordered before adding. For each position, item holds getInfoB of the
        // index found there when the pass begins, and every later index whose value is smaller is
        // swapped into that position.
        int[] ary = new int[BOARD_COUNT];
        for (i = 0; i < BOARD_COUNT; ++i)
        {
          ary[i] = i;
        }
        for (i = 0; i < BOARD_COUNT; ++i)
        {
          item = BoardState.getInfoB(ary[i]);
          for (int j = i + 1; j < BOARD_COUNT; ++j)
          {
            int calc = BoardState.getInfoB(ary[j]);
            if (item > calc)
            {
              int tmp = ary[i];
              ary[i] = ary[j];
              ary[j] = tmp;
            }
          }
        }
        for (i = 0; i < BOARD_COUNT; ++i)
        {
          item = ary[i];
          // Board buttons use getInfoA and getInfoB as x and y, scaled by 0.8 like MENU_LAYOUT.
          int bx = (BoardState.getInfoA(item) * 52429) >> 16;
          int by = (BoardState.getInfoB(item) * 52429) >> 16;
          // Board widget ids are row + 8192, which handleEvent subtracts in its KIND_MENU branch;
          // the images for row r are 566 + r, 571 + r and 576 + r.
          Widget boardBtn = new Widget(item + 8192, 7, item + 566, 1);
          boardBtn.setAltImage(item + 571, item);
          boardBtn.setOverlayImage(item + 576);
          mainMenu.addChild(boardBtn, mainX + bx, mainY + by, 0);
        }
        // Widget 11 animates with the title frame tables; handleEvent calls sound group 40 or 52
        // depending on its alternate state.
        Widget jsHome = new Widget(11, 5, -1, 1);
        jsHome.setFramesA(TITLE_FRAMES);
        jsHome.setFramesB(TITLE_TILES);
        jsHome.setFramesC(BUTTON_FRAMES);
        jsHome.setStepRange(1 * 100, 3 * 100);
        mainMenu.addChild(jsHome, mainX + 104, mainY + 489, 0);
        // Starts in the state of temp flag 2, the same flag musicButton shows.
        soundButton = new Widget(13, 5, -1, 1);
        soundButton.setFramesA(HUD_OPT_FRAMES);
        soundButton.setFramesB(HUD_OPT_TILES);
        soundButton.setFramesC((int[]) null);
        soundButton.setStepRange(0, 0);
        soundButton.setAlternate(OptionFlags.isTempFlag(2));
        mainMenu.addChild(soundButton, mainX + 384, mainY + 332, 0);
        // Widget 10: each activation replaces its image with the value returned by a sound call in
        // handleEvent.
        Widget jsUndo = new Widget(10, 12, -1, 1);
        jsUndo.setFramesA(HUD_BACK_FRAMES);
        jsUndo.setFramesB(HUD_REPLAY_FRAMES);
        jsUndo.setFramesC(HUD_MENU_FRAMES);
        jsUndo.setStepRange(0, 2 * 100);
        mainMenu.addChild(jsUndo, mainX + 564, mainY + 334, 0);
        // Root scene. It is persistent, so its fade ramps in on its own, and flags 3 include
        // FLAG_TRANSIENT, so it never takes a parent and the back button stays off on it.
        Scene menu = new Scene(KIND_MENU, -1, mainMenu, -1);
        menu.persistent = true;
        menu.flags = 3;
        registerScene(menu);
        // Intro scene with an empty full-screen layer. It is transient, so it has no back path,
        // and update switches back to the menu once its script is no longer active.
        LayoutContainer bgSd = new LayoutContainer(0, 0, 0, BG_WIDTH, BG_HEIGHT, 0, 0, 0);
        Scene game2 = new Scene(KIND_TUT_MECH, -1, bgSd, -1);
        game2.flags = FLAG_TRANSIENT;
        effectScene = new SpriteMotion();
        registerScene(game2);
        // Achievement rows are spaced 1.25 times sprite 521's height, with ids 12288 + index that
        // handleEvent decodes in its KIND_ACHIEVEMENTS branch.
        int hsMax = TextureStore.getSpriteHeight(521);
        hsMax += (hsMax >> 2);
        LayoutContainer hsPanel = newPanel(AchievementTable.getCount(), TextureStore.getSpriteWidth(481), TextureStore.getSpriteHeight(481), 2);
        y = 0;
        for (i = 0; i < AchievementTable.getCount(); ++i)
        {
          Widget hsItem = new Widget(i + 12288, 11, AchievementTable.getEntryB(i), 1);
          hsItem.setItemIndex(i);
          hsPanel.addChild(hsItem, 0, y, 0);
          y += hsMax;
        }
        hsPanel.fitToContent();
        hsPanel.layoutColumn(11);
        registerScene(new Scene(KIND_ACHIEVEMENTS, 60, hsPanel, 133));
        // Settings rows, each bhMax apart: sound toggle (id 2, temp flag 1), music toggle (id 9,
        // temp flag 2), leaderboard label (id 18 until update changes it) and widget 8, which
        // opens dialog 1, whose confirmation resets progress.
        LayoutContainer optPanel = newPanel(5, TextureStore.getSpriteWidth(481), TextureStore.getSpriteHeight(481), 2);
        Widget optSnd = new Widget(2, 2, 64, 1);
        optSnd.setAlternate(OptionFlags.isTempFlag(1));
        optPanel.addChild(optSnd, 0, 0, 0);
        y = 0;
        y += bhMax;
        musicButton = new Widget(9, 2, 65, 1);
        musicButton.setAlternate(OptionFlags.isTempFlag(2));
        optPanel.addChild(musicButton, 0, y, 0);
        y += bhMax;
        helpLabel = new Widget(18, 1, 67, 1);
        helpLabel.setText("...");
        optPanel.addChild(helpLabel, 0, y, 0);
        y += bhMax;
        Widget optAbout = new Widget(8, 1, 69, 1);
        optPanel.addChild(optAbout, 0, y, 0);
        optPanel.fitToContent();
        registerScene(new Scene(KIND_SETTINGS, 56, optPanel, 133));
        LayoutContainer aboutPanel = newPanel(4, TextureStore.getSpriteWidth(481), TextureStore.getSpriteHeight(481), 0);
        Widget aboutRhm = new Widget(-1, 3, 75, 1);
        // The text widget is given three quarters of the panel width ((w*192)>>8) and the panel's
        // full height.
        aboutRhm.showAt((aboutPanel.getWidth() * 192) >> 8, aboutPanel.getHeight());
        aboutPanel.addChild(aboutRhm, 0, 0, 0);
        aboutPanel.fitToContent();
        registerScene(new Scene(KIND_TUT_FLAG, 57, aboutPanel, 198));
        LayoutContainer abtPanel = newPanel(4, TextureStore.getSpriteWidth(481), TextureStore.getSpriteHeight(481), 0);
        Widget aboutRhm2 = new Widget(-1, 3, 76, 1);
        aboutRhm2.showAt((abtPanel.getWidth() * 192) >> 8, abtPanel.getHeight());
        abtPanel.addChild(aboutRhm2, 0, 0, 0);
        abtPanel.fitToContent();
        registerScene(new Scene(KIND_ABOUT_GAME, 61, abtPanel, 54));
        // Grid cells are sprite 510's width plus a sixteenth; the grid is 5 cells wide and holds
        // as many whole cells as fit in 320 px, less 1 px. With a 60 px sprite and rowHeight 22:
        // cell 63, grid 315x314, x (854-315)>>1 = 269 and y ((480-(22+314))>>1)+22 = 94.
        int cellSize = TextureStore.getSpriteWidth(510);
        int cellMargin = (cellSize << 4) >> 8;
        cellSize += cellMargin;
        int gridW = cellSize * 5;
        int gridH = cellSize * (320 / cellSize) - 1;
        int gridY = ((BG_HEIGHT - (rowHeight + gridH)) >> 1) + rowHeight;
        itemGrid = new LayoutContainer(64, (BG_WIDTH - gridW) >> 1, gridY, gridW, gridH, 0, 0, 2);
        registerScene(new Scene(KIND_LEVELS, 58, itemGrid, 50));
        break;
      }
      case 1:
      {
        // Mode 1 builds only the pause panel: label 6 leaves with result 0 and label 7 with -1, as
        // handled in handleEvent.
        scenes = new Scene[LAYER_COUNT];
        int bhMax = TextureStore.getSpriteHeight(503);
        LayoutContainer mainMenu = newPanel(2, 332, 360, 0);
        mainMenu.markLayoutDirty();
        Widget label = new Widget(6, 1, 71, 1);
        mainMenu.addChild(label, 0, 0, 0);
        label = new Widget(7, 1, 74, 1);
        // The second label sits 1.25 times sprite 503's height below the first.
        mainMenu.addChild(label, 0, bhMax + (bhMax >> 2) + 0, 0);
        mainMenu.fitToContent();
        mainMenu.layoutColumn(1);
        registerScene(new Scene(KIND_PAUSE, 59, mainMenu, 197));
        break;
      }
    }

    // The HUD is built in both modes; update enables and disables back button id 5, and the
    // settings widget is added to the HUD only in mode 0.
    hud = new LayoutContainer(4, 0, 0, BG_WIDTH, BG_HEIGHT, 0, 0, 4);
    backButton = new Widget(5, 0, 552, 0);
    pauseButton = new Widget(-1, 10, -1, 0);
    hud.addChild(backButton, HUD_ICON_X, HUD_ICON_Y, 49);
    hud.addChild(pauseButton, HUD_SETTING_X, HUD_SETTING_Y, 19);
    if (Scene.mode == 0)
    {
      settingsButton = new Widget(-1, 16, 545, 0);
      hud.addChild(settingsButton, HUD_SETTING_X, HUD_ICON_Y, 51);
    }
    hud.setState(2);
  }

  /**
   * Opens the first scene. It is ignored while a scene set is already running, for a negative
   * kind, or for a kind not registered in the current mode. current is null right after start, so
   * the opened scene gets no parent.
   */
  public static void pushScene(int sceneKind)
  {
    if (!running)
    {
      if (sceneKind >= 0)
      {
        Scene scene = findScene(sceneKind);
        if (scene != null)
        {
          scene.enter(current);
          current = scene;
          running = true;
          exiting = false;
          pendingResult = 0;
        }
      }
    }
  }

  private static void registerScene(Scene scene)
  {
    if (sceneCount < scenes.length)
    {
      scenes[sceneCount++] = scene;
    }
  }

  public static boolean isRunning()
  {
    return running;
  }

  public static boolean isExiting()
  {
    return exiting;
  }

  public static int getPendingResult()
  {
    return pendingResult;
  }

  /**
   * Advances the menu by one fixed tick of 4; dt is not read. Per call it first sets the back,
   * settings and leaderboard widget states and ticks the HUD. Then it handles either the closed
   * dialog or the scene slides and widget dispatch, runs the script's due events, and finally
   * ticks the hint icon and returns from the intro scene when its script is over.
   */
  public static void update(int dt)
  {
    // Back is usable only on a scene with a parent, with no dialog and no exit under way;
    // setModeFlags is called only when that state changes.
    if ((current != null) && (current.parent != null) && (dialog == null) && !exiting)
    {
      if (!backButton.isEnabled())
      {
        backButton.setModeFlags(1);
      }
    }
    else if (backButton.isEnabled())
    {
      backButton.setModeFlags(0);
    }
    // The settings widget shows mode 1 while a leaderboard request is pending.
    if (settingsButton != null)
    {
      if (LeaderboardManager.checkRequest())
      {
        settingsButton.setModeFlags(1);
      }
      else
      {
        settingsButton.setModeFlags(0);
      }
    }
    if (helpLabel != null)
    {
      // The label is updated only while the current scene is fully in.
      boolean isTop = (current != null) ? (current.state == STATE_ACTIVE) : false;
      if (isTop)
      {
        // A pending request shows id 18 with placeholder text; otherwise 17 when logged in, else
        // 16, and the text is reset only when the id changes. Widget 16 opens dialog 10 and widget
        // 17 opens dialog 11, which the settings branch below handles.
        if (LeaderboardManager.checkRequest())
        {
          if (helpLabel.getWidgetId() != 18)
          {
            helpLabel.setWidgetId(18);
            helpLabel.setText("...");
          }
        }
        else if (LeaderboardManager.isLoggedIn())
        {
          if (helpLabel.getWidgetId() != 17)
          {
            helpLabel.setWidgetId(17);
            helpLabel.setText(StringTable.getString(68));
          }
        }
        else if (helpLabel.getWidgetId() != 16)
        {
          helpLabel.setWidgetId(16);
          helpLabel.setText(StringTable.getString(67));
        }
      }
    }
    hud.onTick(4);
    if (dialog != null)
    {
      dialog.update(4);
      // A dialog's result is applied once, on the first update after it closes, according to the
      // scene it was opened from. Only KIND_SETTINGS handles any; dialogs closed on other scenes
      // are just dropped.
      if (!dialog.isOpen())
      {
        Dialog2 closedDialog = dialog;
        int toggle = closedDialog.getId();
        switch (current.kind)
        {
          case KIND_SETTINGS:
          {
            switch (toggle)
            {
              case 1:
              {
                // Selection 1 on the reset dialog clears achievements and boards, clears temp flag
                // 8 and saves, then leaves the menu with -1. The menu scene is made persistent
                // again, so its displayProgress ramps up apart from its slide.
                if (closedDialog.getSelected() == 1)
                {
                  AchievementTable.reset();
                  BoardState.reset();
                  OptionFlags.setTempFlag(8, false);
                  Actor.save();
                  Scene menuScene = findScene(0);
                  menuScene.persistent = true;
                  beginExit(-1);
                }
                break;
              }
              case 10:
              {
                // Acts only when no leaderboard request is pending: it starts loading boards and
                // returns to the previous scene.
                if (closedDialog.getSelected() == 1)
                {
                  if (!LeaderboardManager.checkRequest())
                  {
                    LeaderboardManager.clearError();
                    LeaderboardManager.loadBoards();
                    popScene();
                  }
                }
                break;
              }
              case 11:
              {
                // Same as the boards case for friends, but it also requires a logged-in session.
                if (closedDialog.getSelected() == 1)
                {
                  if (!LeaderboardManager.checkRequest())
                  {
                    if (LeaderboardManager.isLoggedIn())
                    {
                      LeaderboardManager.clearError();
                      LeaderboardManager.loadFriends();
                      popScene();
                    }
                  }
                }
                break;
              }
            }
            break;
          }
        }
        dialog = null;
      }
    }
    else
    {
      // Without a dialog, the emitters advance first. An activated HUD widget is then dispatched
      // with eventCode -1, so only its widget id matters.
      if (logoSprite != null)
      {
        logoSprite.update(4);
      }
      if (overlaySprite != null)
      {
        overlaySprite.update(4);
      }
      Widget activeHud = hud.findTarget();
      if (activeHud != null)
      {
        handleEvent(-1, activeHud);
      }
      // Every registered scene is animated, not just current, so a scene sliding out keeps moving
      // while the next one slides in.
      for (int i = 0; i < sceneCount; i++)
      {
        Scene sc = scenes[i];
        if (sc.state != STATE_IDLE)
        {
          int baseY = sc.layer.getY();
          switch (sc.state)
          {
            case STATE_IN:
            {
              // At 600 per tick, reaching 65536 takes 110 ticks (109 x 600 = 65400). On arrival
              // the layer goes to state 2, the scene becomes ACTIVE and persistent is cleared.
              if (sc.progress < 65536)
              {
                sc.progress += 600;
                if (sc.progress >= 65536)
                {
                  sc.progress = 65536;
                  if (sc.layer != null)
                  {
                    sc.layer.setState(STATE_ACTIVE);
                  }
                  sc.state = STATE_ACTIVE;
                  sc.persistent = false;
                }
                // The layer is centred horizontally. Layers without the full-screen flag are
                // offset by ((65536 - cosine) * BG_WIDTH) >> 16, using angle index
                // (progress*90)>>16, which is 45 at progress 32768.
                int xStart = (BG_WIDTH - sc.layer.getWidth()) >> 1;
                if ((sc.layer.getFlags() & FLAG_FULL_SCREEN) == 0)
                {
                  int cosine = AngleTable.cosine((sc.progress * 90) >> 16);
                  sc.layer.setPosition(xStart + (((65536 - cosine) * BG_WIDTH) >> 16), baseY);
                }
                else
                {
                  sc.layer.setPosition(xStart, baseY);
                }
              }
              break;
            }
            case STATE_ACTIVE:
            {
              if (sc.layer != null)
              {
                Widget w = sc.layer.findTarget();
                // Widgets activated inside an ACTIVE scene are dispatched with the scene's kind,
                // which selects the second switch in handleEvent.
                if (w != null)
                {
                  handleEvent(sc.kind, w);
                }
              }
              break;
            }
            case STATE_OUT:
            {
              // Mirror of the slide-in: progress drops 600 per tick and the offset is taken
              // towards -BG_WIDTH. At 0 the layer state becomes 0 and the scene goes IDLE.
              if (sc.progress > 0)
              {
                sc.progress -= 600;
                if (sc.progress <= 0)
                {
                  sc.progress = 0;
                  if (sc.layer != null)
                  {
                    sc.layer.setState(0);
                  }
                  sc.state = STATE_IDLE;
                }
                int xStart = (BG_WIDTH - sc.layer.getWidth()) >> 1;
                if ((sc.layer.getFlags() & FLAG_FULL_SCREEN) == 0)
                {
                  int cosine = AngleTable.cosine((sc.progress * 90) >> 16);
                  sc.layer.setPosition(xStart + (((65536 - cosine) * -BG_WIDTH) >> 16), baseY);
                }
                else
                {
                  sc.layer.setPosition(xStart, baseY);
                }
              }
              break;
            }
            default:
              ;
          }
          // The layers of all non-idle scenes tick, including those mid-slide.
          if (sc.layer != null)
          {
            sc.layer.onTick(4);
          }
        }
        // displayProgress follows progress, except for persistent scenes, whose value climbs 600
        // per tick to 65536 on its own.
        if (!sc.persistent)
        {
          sc.displayProgress = sc.progress;
        }
        else if (sc.displayProgress < 65536)
        {
          sc.displayProgress += 600;
          if (sc.displayProgress >= 65536)
          {
            sc.displayProgress = 65536;
          }
        }
      }
      // An exit completes when the current scene reaches IDLE. running and exiting drop and
      // current is cleared, which is what callers poll through isRunning and getPendingResult.
      if (running && exiting)
      {
        if (current.state == 0)
        {
          running = false;
          exiting = false;
          current = null;
        }
      }
      else
      {
        // Splash overlay: while splashFadingOut is set, the overlay falls 600 per tick to 0. After
        // event 268 it rises again, and the splash is removed once the overlay passes 65536.
        if (splash != null)
        {
          if (!splashFadingOut)
          {
            if (splashAlpha < 65536)
            {
              splashAlpha += 600;
              if (splashAlpha > 65536)
              {
                splashAlpha = 65536;
                splash = null;
              }
            }
          }
          else
          {
            if (splashAlpha > 0)
            {
              splashAlpha -= 600;
              if (splashAlpha < 0)
              {
                splashAlpha = 0;
              }
            }
          }
        }
        if (current != null)
        {
          if (current.kind == KIND_TUT_MECH)
          {
            if (effectScene != null)
            {
              effectScene.step(4);
            }
          }
        }
      }
    }
    // Script events are processed even while a dialog is open. After advancing by 4, all due
    // events run in order; step returning false ends the loop, and clampCursor runs afterwards.
    EventTrack scriptLocal = script;
    if (scriptLocal != null)
    {
      scriptLocal.advanceTime(4);
      while (scriptLocal.isDue())
      {
        switch (scriptLocal.currentValue())
        {
          case 8:
          {
            // Event 8 starts a slide transition from values 0 to 2; a negative mode keeps
            // SlideTransition's current one.
            int mode = scriptLocal.valueAt(0);
            if (mode < 0)
            {
              mode = SlideTransition.getMode();
            }
            SlideTransition.start(mode, scriptLocal.valueAt(1), scriptLocal.valueAt(2));
            break;
          }
          case 9:
          {
            // Event 9 sets the track paused exactly while SlideTransition is active.
            scriptLocal.setPaused(SlideTransition.isActive());
            break;
          }
          case 256:
          {
            effectScene.reset();
            // Event values are whole pixels; shifting by 16 turns them into 16.16 fixed point.
            effectScene.setPosition(scriptLocal.valueAt(0) << 16, scriptLocal.valueAt(1) << 16);
            effectScene.setActive(true);
            break;
          }
          case 257:
          {
            effectScene.setTarget(scriptLocal.valueAt(0) << 16, scriptLocal.valueAt(1) << 16, scriptLocal.valueAt(2));
            break;
          }
          case 258:
          {
            effectScene.setScale(scriptLocal.valueAt(0), scriptLocal.valueAt(1));
            break;
          }
          case 259:
          {
            // Event 259 spawns a particle burst. Type 0 spawns 32 particles in pool 21 around the
            // event's ox/oy. Types 1 and 2 spawn 32 in pool 22 around the effect's current
            // position, and type 2 adds 8 in pool 23, whose cull line is set to the effect's y.
            int ox = scriptLocal.valueAt(1) << 16;
            int oy = scriptLocal.valueAt(2) << 16;
            switch (scriptLocal.valueAt(0))
            {
              case 0:
              {
                ParticlePool pool = ParticlePool.getInstance(21);
                for (int i = 0; i < 32; ++i)
                {
                  int vx = LcgRandom.nextShort() * -2048;
                  int vy = LcgRandom.nextShort() * 2048;
                  pool.spawn((LcgRandom.nextShort() * 32) + ox, (LcgRandom.nextShort() * 32) + oy, vx, vy, LcgRandom.nextShort(), (LcgRandom.nextShort() * 16) >> 16, 65536, 0, 65536, 0, -1, 0);
                }
                break;
              }
              case 1:
              {
                ParticlePool pool = ParticlePool.getInstance(22);
                int cx = effectScene.getX();
                int cy = effectScene.getY();
                for (int i = 0; i < 32; ++i)
                {
                  int vx = (LcgRandom.nextShort() - 32768) * 2048;
                  int vy = (LcgRandom.nextShort() - 32768) * 2048;
                  pool.spawn(((LcgRandom.nextShort() - 32768) * 32) + cx, ((LcgRandom.nextShort() - 32768) * 32) + cy, vx, vy, LcgRandom.nextShort(), (LcgRandom.nextShort() * 16) >> 16, 49152 + (LcgRandom.nextShort() >> 1), 0, 65536, -(((LcgRandom.nextShort() * 20) >> 16) + 20), -1, 0);
                }
                break;
              }
              case 2:
              {
                ParticlePool pool = ParticlePool.getInstance(22);
                int cx = effectScene.getX();
                int cy = effectScene.getY();
                for (int i = 0; i < 32; ++i)
                {
                  int vx = (LcgRandom.nextShort() - 32768) * 2048;
                  // The constant part of this vertical speed, 167772160, is 2560 << 16; the
                  // leading minus makes the result negative.
                  int vy = -(167772160 + LcgRandom.nextShort() * 2048);
                  pool.spawn(((LcgRandom.nextShort() - 32768) * 32) + cx, ((LcgRandom.nextShort() - 32768) * 32) + cy, vx, vy, LcgRandom.nextShort(), (LcgRandom.nextShort() * 16) >> 16, 49152 + (LcgRandom.nextShort() >> 1), 0, 65536, -(((LcgRandom.nextShort() * 20) >> 16) + 20), -1, 0);
                }
                ParticlePool sub;
                sub = ParticlePool.getInstance(23);
                sub.setCullY(cy);
                for (int i = 0; i < 8; ++i)
                {
                  int vx = (LcgRandom.nextShort() - 20480) * 288;
                  int vy = -(67108864 + LcgRandom.nextShort() * 2048);
                  sub.spawn(((LcgRandom.nextShort() - 32768) * 32) + cx, cy, vx, vy, LcgRandom.nextShort(), ((LcgRandom.nextShort() - 32768) * 80) >> 16, (LcgRandom.nextShort() >> 1) + 49152, 0, 65536, -(((LcgRandom.nextShort() * 20) >> 16) + 20), 3000, 0);
                }
                break;
              }
              default:
                ;
            }
            break;
          }
          case 260:
          {
            // Event 260 calls sound group 55. When temp flag 2 is on, it also calls group 62, sets
            // the main menu sound button's toggle and starts track 0.
            SoundGroups.queryLevel(55);
            if (OptionFlags.isTempFlag(2))
            {
              soundButton.setToggleState(true);
              SoundGroups.queryLevel(62);
              MusicPlayer.playTrack(0, true);
            }
            break;
          }
          case 261:
          {
            effectScene.setVelocity(scriptLocal.valueAt(0), scriptLocal.valueAt(1), scriptLocal.valueAt(2));
            break;
          }
          case 262:
          {
            effectScene.setActive(false);
            SoundGroups.queryLevel(38);
            SoundGroups.queryLevel(61);
            break;
          }
          // Event 263 switches the title art; see titleVisible.
          case 263:
          {
            titleVisible = true;
            SoundGroups.queryLevel(67);
            break;
          }
          case 264:
          {
            effectScene.setLevel(scriptLocal.valueAt(0));
            break;
          }
          case 265:
          {
            effectScene.startFade(scriptLocal.valueAt(0), scriptLocal.valueAt(1));
            break;
          }
          case 267:
          {
            // Event 267 shows a string as splash text with the overlay at full, which then falls
            // to reveal it; event 268 later lets the overlay rise again.
            String text = StringTable.getString(scriptLocal.valueAt(0));
            splash = new WrappedText(text, 1, 640, 360, 0, 2);
            splashAlpha = 65536;
            splashFadingOut = true;
            break;
          }
          case 268:
          {
            splashFadingOut = false;
            break;
          }
        }
        if (!scriptLocal.step())
        {
          break;
        }
      }
      scriptLocal.clampCursor();
    }
    // Runs in mode 0 only, where script exists. The hint icon animates while a scene other than
    // the menu and the intro is current or a dialog exists. Once the script is no longer active,
    // the intro scene hands back to the menu.
    if ((current != null) && (mode == 0))
    {
      if ((hintIcon != null) && ((current.kind != 0) && (current.kind != KIND_TUT_MECH) || (dialog != null)))
      {
        hintIcon.tick(4);
      }
      if (!script.isActive())
      {
        if (current.kind == KIND_TUT_MECH)
        {
          switchTo(0);
        }
      }
    }
  }

  public static void render()
  {
    for (int i = 0; i < sceneCount; i++)
    {
      Scene sc = scenes[i];
      int id = sc.kind;
      // Background, title art and menu decorations are drawn only while SlideTransition does not
      // report complete.
      if (!SlideTransition.isComplete())
      {
        if (id == KIND_MENU)
        {
          GraphicsBridge.setColor(0);
          GraphicsBridge.fillScreen();
          TextureStore.drawSprite(554, SCREEN_HCENTER, SCREEN_VCENTER);
          if (titleVisible)
          {
            TextureStore.drawSprite(556, 607, 1);
          }
        }
      }
      if (sc.layer != null)
      {
        // Only framed scenes that are not IDLE get a frame. With a heading, the frame starts
        // rowHeight above the layer and ends margin below it, and the heading is centred in that
        // top row; for a panel from newPanel this restores its requested box.
        if ((sc.fillColor >= 0) && (sc.state != 0))
        {
          if (sc.titleId >= 0)
          {
            String heading = StringTable.getString(sc.titleId);
            int tw = FontData.measureText(heading, 0);
            int y = sc.layer.getY() - rowHeight;
            int h = sc.layer.getHeight() + rowHeight + margin;
            LayoutUtils.drawFrameBorders(sc.layer.getX(), y, sc.layer.getWidth(), h, sc.fillColor);
            int offset = sc.layer.getX();
            GraphicsBridge.drawText(offset + ((sc.layer.getWidth() - tw) >> 1), y + margin, heading, 0);
          }
          else
          {
            LayoutUtils.drawFrameBorders(sc.layer.getX(), sc.layer.getY(), sc.layer.getWidth(), sc.layer.getHeight(), sc.fillColor);
          }
        }
        sc.layer.draw();
      }
      id = sc.kind;
      if (!SlideTransition.isComplete())
      {
        if (id == 0)
        {
          // Menu decorations drawn after its layer: particle layer 0, then the intro effect if its
          // scale is at most 65536, then particle layer 1 and the sprites, and last an effect
          // scaled above 65536, so it covers them. The effect and sprites 598/599 appear only once
          // the intro scene is fully in.
          ParticlePool.renderAll(background, 0);
          if ((current != null) && (current.kind == KIND_TUT_MECH) && (current.progress == 65536))
          {
            if (effectScene != null)
            {
              if (effectScene.getScale() <= 65536)
              {
                effectScene.draw(background);
              }
            }
            int sw = TextureStore.getSpriteWidth(554);
            int sh = TextureStore.getSpriteHeight(554);
            int py = SCREEN_VCENTER - (sh >> 1);
            TextureStore.drawSprite(598, SCREEN_HCENTER + (sw >> 1), py);
            // Sprite 599 sits at board 0's scaled position, measured from the background sprite's
            // left edge and top.
            TextureStore.drawSprite(599, SCREEN_HCENTER - (sw >> 1) + ((BoardState.getInfoA(0) * 52429) >> 16), py + ((BoardState.getInfoB(0) * 52429) >> 16));
          }
          ParticlePool.renderAll(background, 1);
          if (!titleVisible)
          {
            TextureStore.drawSprite(557, 607, 1);
          }
          TextureStore.drawSprite(555, 236, -63);
          if ((current != null) && (current.kind == KIND_TUT_MECH) && (current.progress == 65536))
          {
            if (effectScene != null)
            {
              if (effectScene.getScale() > 65536)
              {
                effectScene.draw(background);
              }
            }
          }
        }
      }
      // Headings of frameless scenes slide vertically: y = -((65536 - cosine) * 2 * fontH) >> 16,
      // so it lies between 0 and -2*fontH as the cosine term runs from 65536 to 0.
      if ((sc.fillColor == -1) && (sc.state != 0))
      {
        if (sc.titleId >= 0)
        {
          String heading = StringTable.getString(sc.titleId);
          int fontH = FontData.lineHeight[0];
          int tw = FontData.measureText(heading, 0);
          int y = -((65536 - AngleTable.cosine((sc.progress * 90) >> 16)) * (fontH << 1)) >> 16;
          GraphicsBridge.drawText((BG_WIDTH - tw) >> 1, y, heading, 0);
        }
      }
      if (sc.layer != null)
      {
        if ((sc.layer.getFlags() & FLAG_FULL_SCREEN) != 0)
        {
          // Full-screen layers get a fill of up to 128 that shrinks as displayProgress grows: 0
          // gives 128, 32768 gives 64 and 65536 gives 0.
          int fade = 128;
          fade = (((65536 - sc.displayProgress) * fade) >> 16);
          LayoutUtils.fillScreen(fade);
        }
      }
    }
    hud.draw();
    if (dialog != null)
    {
      dialog.close();
    }
  }

  /**
   * Draws the splash text centred, then a fill over it scaled from splashAlpha to 0..255; 32768,
   * for example, gives 127.
   */
  public static void renderSplash()
  {
    if (splash != null)
    {
      splash.draw((BG_WIDTH - splash.getWidth()) >> 1, (BG_HEIGHT - splash.getTotalHeight()) >> 1);
      if (splashAlpha > 0)
      {
        LayoutUtils.fillScreen((splashAlpha * 255) >> 16);
      }
    }
  }

  public static boolean keyPressed(int key)
  {
    // Input is ignored during a scene slide; key 5 on the menu leaves the game loop unless a dialog
    // is open.
    if ((current == null) || current.isTransitioning())
    {
      return false;
    }
    if ((current.kind == KIND_MENU) && (key == 5) && !((dialog != null) && dialog.isOpen()))
    {
      GameLoop.setState(-1, 0);
      return true;
    }
    // An open dialog takes all other keys.
    if ((dialog != null) && dialog.isOpen())
    {
      return dialog.keyPressed(key);
    }
    // Pressing key 5 focuses the back button, and keyReleased activates it; other keys go to the
    // active layer, and its answer is returned.
    if (key == 5)
    {
      backButton.setFocus();
    }
    else if ((current != null) && (current.state == STATE_ACTIVE) && (current.layer != null))
    {
      return current.layer.hasSelection(key);
    }
    return false;
  }

  /**
   * Pairs with keyPressed: ignored during slides, an open dialog comes first, key 5 activates the
   * back button, and other keys go to the active layer's onKey.
   */
  public static boolean keyReleased(int key)
  {
    if ((current == null) || current.isTransitioning())
    {
      return false;
    }
    if ((dialog != null) && dialog.isOpen())
    {
      return dialog.keyReleased(key);
    }
    if (key == 5)
    {
      backButton.setActivated();
    }
    else if ((current != null) && (current.state == STATE_ACTIVE) && (current.layer != null))
    {
      return current.layer.onKey(key);
    }
    return false;
  }

  /**
   * Pointer input goes to an open dialog, else to the HUD, and reaches the current layer only when
   * the scene is ACTIVE and the HUD did not take it.
   */
  public static boolean pointerPressed(int x, int y)
  {
    if ((dialog != null) && dialog.isOpen())
    {
      return dialog.pointerPressed(x, y);
    }
    if ((current != null) && (current.state == STATE_ACTIVE))
    {
      if (!hud.pointerPressed(x, y))
      {
        if (current.layer != null)
        {
          return current.layer.pointerPressed(x, y);
        }
      }
    }
    return false;
  }

  public static boolean pointerReleased(int x, int y)
  {
    if ((dialog != null) && dialog.isOpen())
    {
      return dialog.pointerReleased(x, y);
    }
    if ((current != null) && (current.state == STATE_ACTIVE))
    {
      if (!hud.pointerReleased(x, y))
      {
        if (current.layer != null)
        {
          // The layer gets the release only if it reports that it is pressed.
          if (current.layer.isPressed())
          {
            return current.layer.pointerReleased(x, y);
          }
        }
      }
    }
    return false;
  }

  public static boolean pointerDragged(int x, int y)
  {
    if ((dialog != null) && dialog.isOpen())
    {
      return dialog.pointerDragged(x, y);
    }
    if ((current != null) && (current.state == STATE_ACTIVE))
    {
      if (!hud.pointerDragged(x, y))
      {
        if (current.layer != null)
        {
          // Drags likewise reach the layer only while it reports a press.
          if (current.layer.isPressed())
          {
            return current.layer.pointerDragged(x, y);
          }
        }
      }
    }
    return false;
  }

  /**
   * Linear search returning the first scene of that kind, or null when the current mode registered
   * none.
   */
  private static Scene findScene(int kind)
  {
    Scene sc = null;
    for (int i = 0; i < sceneCount; i++)
    {
      if (scenes[i].kind == kind)
      {
        sc = scenes[i];
        break;
      }
    }
    return sc;
  }

  /**
   * Goes back one level: the current scene starts sliding out and its parent is re-entered with
   * null, which keeps the parent's own parent. Returns false when nothing is running, an exit is
   * under way, or the current scene has no parent.
   */
  private static boolean popScene()
  {
    if (running && !exiting && (current.parent != null))
    {
      current.finishTransition();
      current.parent.enter(null);
      current = current.parent;
      return true;
    }
    return false;
  }

  /**
   * Starts the slide-in. It does nothing unless the scene is IDLE, and it always returns false.
   * Widget sound is re-enabled on every entry, and the intro kind turns it off again.
   */
  private boolean enter(Scene parent)
  {
    if (state == STATE_IDLE)
    {
      if ((parent != null) && ((flags & FLAG_TRANSIENT) == 0))
      {
        this.parent = parent;
      }
      state = STATE_IN;
      progress = 0;
      int id = kind;
      Widget.soundEnabled = true;
      switch (id)
      {
        case KIND_MENU:
        {
          if (!MusicPlayer.isPlaying())
          {
            MusicPlayer.playTrack(0, false);
          }
          // Starts a transition only when the previous one has completed.
          if (SlideTransition.isComplete())
          {
            SlideTransition.start(1, 1, 100);
          }
          LeaderboardManager.init();
          titleVisible = true;
          break;
        }
        case KIND_TUT_MECH:
        {
          titleVisible = false;
          soundButton.setToggleState(false);
          // Temp flag 8 is set on entering the intro; the reset dialog in update clears it.
          OptionFlags.setTempFlag(8, true);
          MusicPlayer.stopTrack();
          Widget.soundEnabled = false;
          // The script is reloaded from scriptCode on each entry, so the intro replays from its
          // start.
          script.load(scriptCode);
          script.start();
          break;
        }
        case KIND_LEVELS:
        {
          pauseButton.setVersionText();
          pauseButton.setModeFlags(1);
          break;
        }
      }
      if (layer != null)
      {
        // The layer is refreshed and put in state 1 for the slide; update moves it to state 2 on
        // arrival.
        layer.refresh();
        layer.setState(1);
      }
    }
    return false;
  }

  /**
   * Starts the slide-out. It acts only on an ACTIVE scene, restarting from progress 65536, and
   * returns whether it did. Leaving the level grid clears the pause widget's mode flag.
   */
  private boolean finishTransition()
  {
    if (state == STATE_ACTIVE)
    {
      switch (kind)
      {
        case KIND_LEVELS:
        {
          pauseButton.setModeFlags(0);
          break;
        }
      }
      state = STATE_OUT;
      progress = 65536;
      if (layer != null)
      {
        layer.setState(1);
      }
      return true;
    }
    return false;
  }

  private boolean isTransitioning()
  {
    return (state == STATE_IN) || (state == STATE_OUT);
  }

  /**
   * Dispatches an activated widget in two stages. The first switch goes by widget id, whatever the
   * widget's source, and most of its cases return. Otherwise the second switch goes by eventCode,
   * the kind of the scene the widget came from (-1 for HUD widgets), for id ranges that encode an
   * index.
   */
  private static void handleEvent(int eventCode, Widget w)
  {
    if (w != null)
    {
      int id = w.getWidgetId();
      switch (id)
      {
        case 1:
        {
          switchTo(KIND_SETTINGS);
          return;
        }
        case 2:
        {
          OptionFlags.setTempFlag(1, w.isAlternate());
          break;
        }
        case 3:
        {
          OptionFlags.setTempFlag(4, w.isAlternate());
          break;
        }
        case 4:
        {
          switchTo(KIND_TUT_FLAG);
          return;
        }
        // Back: leaving settings saves first. On the pause panel, back ends the menu with result
        // 0; otherwise it pops one level.
        case 5:
        {
          if (current.kind == KIND_SETTINGS)
          {
            Actor.save();
          }
          if (current.kind == KIND_PAUSE)
          {
            beginExit(0);
            return;
          }
          popScene();
          return;
        }
        case 6:
        {
          beginExit(0);
          return;
        }
        case 7:
        {
          beginExit(-1);
          return;
        }
        case 8:
        {
          dialog = Dialog2.createPick(1, 5);
          dialog.open();
          return;
        }
        case 9:
        {
          // Music toggle: stores temp flag 2, notifies the player, starts track 0 when turned on,
          // and mirrors the state onto the main menu sound button.
          OptionFlags.setTempFlag(2, w.isAlternate());
          MusicPlayer.onFeatureChanged();
          if (w.isAlternate())
          {
            MusicPlayer.playTrack(0, false);
          }
          soundButton.setAlternate(w.isAlternate());
          break;
        }
        case 10:
        {
          if (w.isAlternate())
          {
            w.setCurrentImage(RandomSoundPlayer.pickRandomDeath());
          }
          else
          {
            w.setCurrentImage(SoundGroups.queryLevel(39));
          }
          break;
        }
        case 11:
        {
          if (w.isAlternate())
          {
            SoundGroups.queryLevel(40);
          }
          else
          {
            SoundGroups.queryLevel(52);
          }
          break;
        }
        case 12:
        {
          switchTo(KIND_ACHIEVEMENTS);
          break;
        }
        case 13:
        {
          SoundGroups.queryLevel(62);
          OptionFlags.setTempFlag(2, w.isAlternate());
          MusicPlayer.onFeatureChanged();
          if (w.isAlternate())
          {
            MusicPlayer.playTrack(0, true);
          }
          musicButton.setAlternate(w.isAlternate());
          break;
        }
        case 14:
        {
          switchTo(KIND_ABOUT_GAME);
          return;
        }
        case 16:
        {
          // Dialog ids 10 and 11 are the ones update handles for the settings scene.
          dialog = Dialog2.createPick(10, 7);
          dialog.open();
          break;
        }
        case 17:
        {
          dialog = Dialog2.createPick(11, 8);
          dialog.open();
          break;
        }
        case 19:
        {
          beginExit(0);
          GameScene.playIdleScript();
          return;
        }
        case 20:
        {
          switchTo(9);
          return;
        }
        case 21:
        {
          dialog = Dialog2.createMessage(13, StringTable.getString(81) + StringTable.getString(113));
          dialog.open();
          return;
        }
        case 23:
        {
          dialog = Dialog2.createPick(14, 115);
          dialog.open();
          return;
        }
        case 256:
        {
          switchTo(0);
          break;
        }
        default:
          ;
      }
      switch (eventCode)
      {
        case KIND_MENU:
        {
          // Board widget: ids from 8192 give the row, so 8194 is row 2. A revealed row 0, or any
          // revealed row when option flag 1 is set, loads the row, rebuilds the level grid and
          // opens it. Other revealed rows show a message, and unrevealed rows above 0 show a
          // choice with the cost from getInfoC.
          if (id >= 8192)
          {
            id -= 8192;
            Dialog2 d;
            d = null;
            if (BoardState.isRevealed(id))
            {
              if ((id > 0) && !OptionFlags.isFlag(1))
              {
                d = Dialog2.createChoice(-1, true, null, StringTable.getString(112));
              }
              else
              {
                BoardState.loadRow(id);
                buildMenu();
                switchTo(KIND_LEVELS);
                break;
              }
            }
            else if (id > 0)
            {
              int cost = BoardState.getInfoC(id);
              // The title is string 46 followed by the one-based row number, so row 2 shows as 3.
              String title = StringTable.getString(46) + (id + 1);
              String desc = StringTable.getString(47) + cost + StringTable.getString(48);
              d = Dialog2.createChoice(4, false, title, desc);
            }
            dialog = d;
            d.open();
          }
          break;
        }
        case KIND_LEVELS:
        {
          // Level widget: 4096 + i exits with result i (4099 gives 3), but only for levels
          // revealed in the loaded row. The music is asked to stop first.
          if (id >= 4096)
          {
            if (BoardState.isRevealedInRow(id - 4096))
            {
              MusicPlayer.requestStop();
              beginExit(id - 4096);
            }
          }
          break;
        }
        case KIND_ACHIEVEMENTS:
        {
          if (id >= 12288)
          {
            // Achievement ids from 12288 give the table index, and its name and description
            // strings fill a choice dialog.
            id -= 12288;
            String title = StringTable.getString(AchievementTable.getEntryB(id));
            String desc = StringTable.getString(AchievementTable.getEntryC(id));
            dialog = Dialog2.createChoice(3, false, title, desc);
            dialog.open();
          }
          break;
        }
        default:
          ;
      }
    }
  }

  /**
   * Refills the level grid for the loaded row, one widget per level code and four per row. Each
   * step is sprite 510's width plus a sixteenth, so with a step of 63, level 5 lands at (63, 63).
   * Widget ids are 4096 + i, which handleEvent decodes.
   */
  private static void buildMenu()
  {
    int BOARDS_PER_ROW = 4;
    int boardCount = BoardState.getLevelCodeCount();
    itemGrid.clearChildren();
    int sz = TextureStore.getSpriteWidth(510);
    int step = sz + ((sz << 4) >> 8);
    int x = 0;
    int y = 0;
    for (int i = 0; i < boardCount; i++)
    {
      Widget btn = new Widget(i + 4096, 4, i + 1, 1);
      // Each button shows the level's revealed state, cell count and marked state from BoardState.
      btn.setCompact(BoardState.isRevealedInRow(i));
      btn.setLevel(BoardState.getCellCountInRow(i));
      btn.setMultiMode(BoardState.isMarkedInRow(i));
      itemGrid.addChild(btn, x * step, y * step, 0);
      if (++x >= BOARDS_PER_ROW)
      {
        y++;
        x = 0;
      }
    }
    itemGrid.fitToContent();
    // Neighbour links are rebuilt after all children are placed.
    itemGrid.linkFocusNeighbors();
  }

  /**
   * Ends the whole menu run with a result: the current scene slides out, and update clears running
   * once it is IDLE. Ignored when not running or already exiting, so the first result stands.
   */
  private static void beginExit(int result)
  {
    if (running && !exiting)
    {
      pendingResult = result;
      exiting = true;
      current.finishTransition();
    }
  }

  /**
   * Moves forward to a scene of the given kind. It enters with current as parent (unless it is
   * transient) and slides in while current slides out at the same time. Ignored during an exit or
   * for an unregistered kind.
   */
  private static void switchTo(int kind)
  {
    if (running && !exiting)
    {
      Scene next = findScene(kind);
      if (next != null)
      {
        next.enter(current);
        current.finishTransition();
        current = next;
      }
    }
  }
}
