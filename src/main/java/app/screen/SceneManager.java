/*
 * Runs the menu and pause screens as a fixed registry of up to eight scene objects, each owning a
 * root Panel, an optional title, a frame colour and a slide transition. initialize builds the
 * scenes for one mode, and push opens one and sets the shared active flag. From then on update
 * moves each scene through idle, entering, shown and exiting states, hands pressed sprites to
 * handleEvent, and plays the intro Timeline commands. The touch and key methods offer input first
 * to an open popup, then to the shared uiLayer, then to the current scene's root. A requested pop
 * completes only once the exiting scene is idle, after which callers read getPopPending.
 */
package app.screen;

import app.bundle.DataWriter;
import app.engine.GameController;
import app.game.effects.Camera;
import a.a.a.b.flags.Flags;
import a.a.a.b.flags.ResearchState;
import a.a.a.b.flags.Unlocks;
import app.game.loop.MapScene;
import app.game.sprite.Panel;
import app.game.sprite.Sprite;
import app.game.sprite.WrappedText;
import app.graphics.BitmapFont;
import app.graphics.GlGraphics;
import app.graphics.SpriteManager;
import app.math.RandomLcg;
import app.math.StringTable;
import app.math.TrigTable;
import app.render.Countdown;
import app.render.LeaderboardManager;
import app.render.MusicPlayer;
import app.render.Painter;
import app.render.ParticleEmitter;
import app.render.ParticleSystem;
import app.render.RandomSfx;
import app.render.SoundGroups;
import app.render.Timeline;

public final class SceneManager {
   /**
    * Intro command player, created only in mode 0; update's Timeline block and its closing intro
    * check depend on that.
    */
   private static Timeline script;
   private static Sprite hintLabel;
   private static Sprite muteButton;
   private static Sprite overlay;
   /**
    * True from push until a requested pop has finished its exit slide; requestSwitch, requestPop
    * and popScene do nothing while it is false.
    */
   private static boolean active;
   /**
    * Set by requestPop; it blocks further switches and pops and hides the sound button until
    * update sees the current scene reach state 0.
    */
   private static boolean popPending;
   /**
    * Value returned by getPopPending: 0 or -1 from the pause and reset actions, or a grid cell
    * index from scene kind 4.
    */
   private static int pendingResult;
   /**
    * One sixteenth of the font line height (lineHeight * 16 >> 8), kept below a framed panel.
    */
   private static int padding;
   /**
    * Line height plus two paddings, reserved above a framed panel for its title.
    */
   private static int borderSize;
   private static SceneManager currentScene;
   /**
    * At most one dialog; while it is non-null, update services it instead of running scene
    * transitions, and input reaches it first.
    */
   private static DialogWindow popup;
   private static Panel uiLayer;
   private static Sprite soundButton;
   private static Sprite backButton;
   /**
    * 0 builds the title-menu scenes, 1 builds the single pause scene.
    */
   private static int mode;
   private static int sceneCount;
   /**
    * Capacity 8; addScene drops any scene beyond it.
    */
   private static SceneManager[] scenes;
   private static Panel gridLayer;
   private static Camera backdrop;
   private static ParticleEmitter titleEffect;
   private static ParticleEmitter ambientEffect;
   private static Sprite sfxButton;
   private static Sprite musicButton;
   private static boolean titleShown;
   /**
    * Spinner moved, scaled and stopped by Timeline opcodes 256 to 265 and drawn by render only
    * during the intro.
    */
   private static Spinner particles;
   private static WrappedText banner;
   /**
    * 16.16 strength of the cover painted over the banner by renderBanner; 65536 covers it
    * completely.
    */
   private static int bannerAlpha;
   /**
    * While true, bannerAlpha falls toward 0 and uncovers the text; while false it rises and the
    * banner is dropped once it passes 65536.
    */
   private static boolean bannerHiding;
   // Timeline commands for the intro sequence: opcode followed by four arguments
   private static final int[] introScript = {8, 0, 1, 2, 120, 9, 0, 0, 0, 0, 267, 0, 84, 0, 0, 268, 4000, 0, 0, 0, 8, 1000, 1, 1,
         120, 9, 0, 0, 0, 0, 256, 0, 871, 122, 0, 265, 0, 30, 54, 0, 257, 1400, 288, 330, 200, 263, 50, 0, 0, 0, 259,
         0, 0, 806, 152, 264, 0, 50, 0, 0, 257, 930, 806, 530, 200, 258, 0, 122880, 0, 0, 265, 0, 255, 240, 0, 257,
         1000, 244, 255, 200, 258, 0, 4096, 0, 0, 265, 0, 50, 190, 0, 261, 300, -7340032, -11534336, 200, 264, 0, 0,
         0, 0, 258, 0, 65536, 100, 0, 260, 0, 0, 0, 0, 259, 0, 1, 0, 0, 259, 1300, 2, 0, 0, 262, 0, 0, 0, 0, 15,
         2000, 0, 0, 0, 0};
   private static final int[] exitIconIds = {581};
   private static final int[] exitLabelIds = {586, 587, 588, 587, 586, 589, 590, 589, 586, 587, 586, 589, 586};
   private static final int[] exitTintIds = {582, 583, 584, 585};
   private static final int[] soundIconIds = {594};
   private static final int[] soundLabelIds = {595, 594, 595, 595, 594, 595, 594, 595, 594};
   private static final int[] soundTintIds = {595};
   private static final int[] menuIconIds = {596};
   private static final int[] menuLabelIds = {597};
   // Menu buttons as (id, x, y, image) groups
   private static final int[] menuLayoutData = {1, 143, 270, 560, 14, 143, 360, 559, 12, 267, 141, 561, 4, 550, 267, 562, 21, 143,
         470, 563};
   /**
    * While true, displayProgress ramps up on its own instead of copying progress; cleared when the
    * scene finishes entering.
    */
   private boolean exiting;
   /**
    * Scene identity used by findByKind, handleEvent and update; each kind is registered at most
    * once per initialize.
    */
   private int kind;
   /**
    * StringTable index of the title, -1 for none.
    */
   private int titleId;
   private Panel root;
   /**
    * Frame colour for drawBorderBox; -1 means no frame, and a titled scene then slides its title
    * down from above the screen instead.
    */
   private int bgColor;
   /**
    * Scene that popScene returns to; set only inside activate.
    */
   private SceneManager parent;
   /**
    * 0 idle, 1 entering, 2 shown and interactive, 3 exiting.
    */
   private int state;
   /**
    * 16.16 transition amount from 0 to 65536, moved 600 per update, so a full slide takes 110
    * updates (109 steps reach only 65400).
    */
   private int progress;
   private int displayProgress;
   /**
    * Bit 0 stops activate from recording a parent, so popScene cannot leave such a scene; the menu
    * uses 3 and the intro 1.
    */
   private int flags;

   private SceneManager(int kind, int titleId, Panel root, int bgColor) {
      this.kind = kind;
      this.titleId = titleId;
      this.root = root;
      this.bgColor = bgColor;
      this.parent = null;
      this.state = 0;
      this.progress = 0;
      this.displayProgress = 0;
      this.flags = 0;
   }

   /**
    * Clamps the requested size to sprite 481 and centres it vertically, returning only the inner
    * area below the title strip. For height 360 and lineHeight 20: padding 1, borderSize 22, top
    * (480 - 360) >> 1 = 60, panel y 82 and inner height 337; render later adds borderSize above
    * and padding below, rebuilding the 60..420 box.
    */
   private static Panel createLayer(int id, int width, int height, int style) {
      if (height > SpriteManager.getSpriteHeight(481)) {
         height = SpriteManager.getSpriteHeight(481);
      }

      int clampedWidth = width > SpriteManager.getSpriteWidth(481) ? SpriteManager.getSpriteWidth(481) : width;
      // Shift binds looser than subtraction, so this is (480 - height) >> 1.
      int top = 480 - height >> 1;
      int y = borderSize + top;
      int innerHeight = height - (borderSize + padding);
      return new Panel(id, 0, y, clampedWidth, innerHeight, 0, 0, style);
   }

   /**
    * Drops the registry and mode-0 objects; initialize resets the counters and popup and replaces
    * the uiLayer before the next use.
    */
   public static void release() {
      scenes = null;
      currentScene = null;
      backdrop = null;
      titleEffect = null;
      ambientEffect = null;
      script = null;
      musicButton = null;
      sfxButton = null;
      overlay = null;
      muteButton = null;
      hintLabel = null;
   }

   /**
    * Must run before push, update or render, since those use uiLayer, soundButton and the scene
    * array without checks.
    */
   public static void initialize(int newMode) {
      currentScene = null;
      popup = null;
      mode = newMode;
      active = false;
      popPending = false;
      sceneCount = 0;
      pendingResult = 0;
      int lineHeight = BitmapFont.lineHeight[0];
      padding = lineHeight * 16 >> 8;
      borderSize = lineHeight + (padding << 1);
      if (newMode == 0) {
         int backdropWidth = SpriteManager.getSpriteWidth(554);
         int backdropHeight = SpriteManager.getSpriteHeight(554);
         // Sizes a camera to sprite 554 and offsets it by half the surplus over 800x480, e.g. a
         // width of 1000 gives (1000 - 800) >> 1 = 100.
         backdrop = new Camera(Camera.toFixed(backdropWidth), Camera.toFixedScaled(backdropHeight));
         backdrop.moveTo(Camera.toFixed(backdropWidth - 800 >> 1), Camera.toFixedScaled(backdropHeight - 480 >> 1));
         // Both emitters are stepped in update only while no popup exists.
         titleEffect = new ParticleEmitter(ParticleSystem.get(11), 3, 50);
         titleEffect.setOffset(5373952, 36044800);
         titleEffect.setEndOffset(14680064, 125);
         titleEffect.setAngleRange(12743, 7281);
         titleEffect.setSpeed(3276800, 1966080);
         titleEffect.setColor(0, 65536, -36, 72);
         titleEffect.startEmitter(-1, 51773440, 12189696, 0, 0, 0);
         ambientEffect = new ParticleEmitter(ParticleSystem.get(24), 1, 1200);
         ambientEffect.setOffset(2883584, 3080192);
         ambientEffect.setColor(0, 65536, -36, 72);
         ambientEffect.setScale(49152, 16384, 0);
         ambientEffect.startEmitter(-1, 17629184, 7798784, 0, 0, 0);
         script = new Timeline();
      }

      switch(mode) {
      case 0:
         MapScene.resetFlags();
         // Registers menu, intro, unlock list, options, help, about and grid, seven of the eight
         // slots, in that order, which is also the order render draws them.
         scenes = new SceneManager[8];
         int rowHeight = SpriteManager.getSpriteHeight(503);
         int rowStep = rowHeight + (rowHeight >> 2);
         int newCount = ResearchState.countNew();
         int offsetX = 800 - SpriteManager.getSpriteWidth(554) >> 1;
         int offsetY = 480 - SpriteManager.getSpriteHeight(554) >> 1;
         Panel menuPanel = new Panel(newCount + 8, 0, 0, 800, 480, 0, 0, 8);

         // Each layout entry is four ints: action id, x, y, image.
         for(int i = 0; i < menuLayoutData.length; i += 4) {
            int id = menuLayoutData[i];
            // 52429 / 65536 scales the stored coordinates by 0.8
            int x = menuLayoutData[i + 1] * 52429 >> 16;
            int y = menuLayoutData[i + 2] * 52429 >> 16;
            int image = menuLayoutData[i + 3];
            // The id 21 entry is skipped once Flags.hasFlag(1) holds; otherwise it gets style 17
            // and is kept as overlay, which update steps.
            if (id != 21 || !Flags.hasFlag(1)) {
               int style = 6;
               if (id == 21) {
                  style = 17;
               }

               Sprite button = new Sprite(id, style, image, 1);
               button.setAlpha(69632);
               if (id == 21) {
                  button.setSecondaryImages();
                  overlay = button;
               }

               switch(id) {
               case 4:
                  button.setTimes(64, 65);
                  break;
               case 12:
                  button.setTimes(69, 66);
                  break;
               default:
                  button.setTimes(63, 68);
               }

               menuPanel.addChild(button, offsetX + x, offsetY + y, 0);
            }
         }

         int[] order = new int[newCount];

         for(int i = 0; i < newCount; ++i) {
            order[i] = i;
         }

         // sort by vertical position so lower items are drawn last
         for(int i = 0; i < newCount; ++i) {
            // Each pass i swaps in any later entry with a smaller getRequired and re-reads the new
            // minimum; for 30, 10, 20, pass 0 gives 10, 30, 20 and pass 1 gives 10, 20, 30.
            int required = ResearchState.getRequired(order[i]);

            for(int j = i + 1; j < newCount; ++j) {
               if (required > ResearchState.getRequired(order[j])) {
                  int swap = order[i];
                  order[i] = order[j];
                  order[j] = swap;
                  required = ResearchState.getRequired(order[i]);
               }
            }
         }

         // Ids 8192 + index are decoded by handleEvent's kind-0 branch; positions use getCost as x
         // and getRequired as y with the same 0.8 scale render applies to sprite 599.
         for(int i = 0; i < newCount; ++i) {
            int index = order[i];
            int x = ResearchState.getCost(index) * 52429 >> 16;
            int y = ResearchState.getRequired(index) * 52429 >> 16;
            Sprite researchButton = new Sprite(index + 8192, 7, index + 566, 1);
            researchButton.setAnchor(index + 571, index);
            researchButton.setShadowSprite(index + 576);
            menuPanel.addChild(researchButton, offsetX + x, offsetY + y, 0);
         }

         // Id 11 makes handleEvent play sound 40 or 52 depending on the toggle state.
         Sprite exitButton = new Sprite(11, 5, -1, 1);
         exitButton.setFrameSetA(exitIconIds);
         exitButton.setFrameSetB(exitLabelIds);
         exitButton.setFrameSetC(exitTintIds);
         exitButton.setMoveRange(100, 300);
         menuPanel.addChild(exitButton, offsetX + 104, offsetY + 489, 0);
         // Id 13 shares extra flag 2 with sfxButton (id 9); handleEvent keeps the two selections
         // equal.
         musicButton = new Sprite(13, 5, -1, 1);
         musicButton.setFrameSetA(menuIconIds);
         musicButton.setFrameSetB(menuLabelIds);
         musicButton.setFrameSetC((int[])null);
         musicButton.setMoveRange(0, 0);
         musicButton.setSelected(Flags.hasExtraFlag(2));
         menuPanel.addChild(musicButton, offsetX + 384, offsetY + 332, 0);
         Sprite soundToggle = new Sprite(10, 12, -1, 1);
         soundToggle.setFrameSetA(soundIconIds);
         soundToggle.setFrameSetB(soundTintIds);
         soundToggle.setFrameSetC(soundLabelIds);
         soundToggle.setMoveRange(0, 200);
         menuPanel.addChild(soundToggle, offsetX + 564, offsetY + 334, 0);
         // No title and frame colour -1, so render draws no frame; exiting starts true so its
         // displayProgress ramps independently of progress.
         SceneManager menuScene = new SceneManager(0, -1, menuPanel, -1);
         menuScene.exiting = true;
         menuScene.flags = 3;
         addScene(menuScene);
         Panel introPanel = new Panel(0, 0, 0, 800, 480, 0, 0, 0);
         // Flags bit 0 set, so entering the intro records no parent.
         SceneManager introScene = new SceneManager(1, -1, introPanel, -1);
         introScene.flags = 1;
         particles = new Spinner();
         addScene(introScene);
         int unlockHeight = SpriteManager.getSpriteHeight(521);
         int unlockStep = unlockHeight + (unlockHeight >> 2);
         Panel unlockPanel = createLayer(Unlocks.getCount(), SpriteManager.getSpriteWidth(481), SpriteManager.getSpriteHeight(481), 2);
         int unlockY = 0;

         for(int i = 0; i < Unlocks.getCount(); ++i) {
            // Ids 12288 + i are decoded by the kind-6 branch of handleEvent into a dialog built
            // from Unlocks cost and rank strings.
            Sprite unlock = new Sprite(i + 12288, 11, Unlocks.getCost(i), 1);
            unlock.setOrder(i);
            unlockPanel.addChild(unlock, 0, unlockY, 0);
            unlockY += unlockStep;
         }

         unlockPanel.layoutAll();
         unlockPanel.layoutRow(11);
         addScene(new SceneManager(6, 60, unlockPanel, 133));
         Panel optionsPanel = createLayer(5, SpriteManager.getSpriteWidth(481), SpriteManager.getSpriteHeight(481), 2);
         // Id 2 writes extra flag 1 when toggled.
         Sprite flagToggle = new Sprite(2, 2, 64, 1);
         flagToggle.setSelected(Flags.hasExtraFlag(1));
         optionsPanel.addChild(flagToggle, 0, 0, 0);
         int optionY = rowStep;
         sfxButton = new Sprite(9, 2, 65, 1);
         sfxButton.setSelected(Flags.hasExtraFlag(2));
         optionsPanel.addChild(sfxButton, 0, optionY, 0);
         optionY += rowStep;
         // Starts as id 18 with placeholder text; update later swaps its id and text among 16, 17
         // and 18, and 16 and 17 open the dialogs whose results update acts on.
         hintLabel = new Sprite(18, 1, 67, 1);
         hintLabel.setText("...");
         optionsPanel.addChild(hintLabel, 0, optionY, 0);
         // Id 8 opens the selection dialog created with 1, the value update's options-scene branch
         // compares getType against before resetting progress.
         optionsPanel.addChild(new Sprite(8, 1, 69, 1), 0, rowStep + optionY, 0);
         optionsPanel.layoutAll();
         addScene(new SceneManager(2, 56, optionsPanel, 133));
         Panel helpPanel = createLayer(4, SpriteManager.getSpriteWidth(481), SpriteManager.getSpriteHeight(481), 0);
         Sprite helpText = new Sprite(-1, 3, 75, 1);
         // Text width is 192/256, three quarters of the panel width, over the full panel height.
         helpText.setSpriteAt(helpPanel.getWidth() * 192 >> 8, helpPanel.getHeight());
         helpPanel.addChild(helpText, 0, 0, 0);
         helpPanel.layoutAll();
         addScene(new SceneManager(3, 57, helpPanel, 198));
         Panel aboutPanel = createLayer(4, SpriteManager.getSpriteWidth(481), SpriteManager.getSpriteHeight(481), 0);
         Sprite aboutText = new Sprite(-1, 3, 76, 1);
         aboutText.setSpriteAt(aboutPanel.getWidth() * 192 >> 8, aboutPanel.getHeight());
         aboutPanel.addChild(aboutText, 0, 0, 0);
         aboutPanel.layoutAll();
         addScene(new SceneManager(7, 61, aboutPanel, 54));
         // The grid width fits five cells and the height is the largest multiple of the cell step
         // within 320, minus 1; for a 64-wide cell the gap is 4, the step 68, width 340 and height
         // 68 * 4 - 1 = 271.
         int cellWidth = SpriteManager.getSpriteWidth(510);
         int cellGap = cellWidth * 16 >> 8;
         int gridWidth = (cellWidth + cellGap) * 5;
         int gridHeight = (cellWidth + cellGap) * (320 / (cellWidth + cellGap)) - 1;
         int gridY = (480 - (borderSize + gridHeight) >> 1) + borderSize;
         gridLayer = new Panel(64, 800 - gridWidth >> 1, gridY, gridWidth, gridHeight, 0, 0, 2);
         addScene(new SceneManager(4, 58, gridLayer, 50));
         break;
      case 1:
         scenes = new SceneManager[8];
         int itemHeight = SpriteManager.getSpriteHeight(503);
         // Single pause scene with ids 6 (pop with 0) and 7 (pop with -1), the second placed one
         // and a quarter item heights below the first.
         Panel pausePanel = createLayer(2, 332, 360, 0);
         pausePanel.invalidate();
         pausePanel.addChild(new Sprite(6, 1, 71, 1), 0, 0, 0);
         pausePanel.addChild(new Sprite(7, 1, 74, 1), 0, itemHeight + (itemHeight >> 2), 0);
         pausePanel.layoutAll();
         pausePanel.layoutRow(1);
         addScene(new SceneManager(5, 59, pausePanel, 197));
      }

      // Shared layer painted over every scene; its pressed child is passed to handleEvent with
      // scene kind -1, so only the id switch acts on it.
      uiLayer = new Panel(4, 0, 0, 800, 480, 0, 0, 4);
      soundButton = new Sprite(5, 0, 552, 0);
      backButton = new Sprite(-1, 10, -1, 0);
      // Id 5 is the back action; update shows it only when the current scene has a parent.
      uiLayer.addChild(soundButton, 8, 472, 49);
      uiLayer.addChild(backButton, 792, 8, 19);
      if (mode == 0) {
         muteButton = new Sprite(-1, 16, 545, 0);
         uiLayer.addChild(muteButton, 792, 472, 51);
      }

      uiLayer.setMode(2);
   }

   /**
    * Dispatches in two steps: the first switch handles sprite ids that act anywhere, and the cases
    * that return skip the second switch, which handles ids meaningful only in the given scene
    * kind.
    */
   private static void handleEvent(int sceneKind, Sprite sprite) {
      if (sprite != null) {
         int action = sprite.getSpriteId();
         switch(action) {
         case 1:
            requestSwitch(2);
            return;
         case 2:
            Flags.setExtraFlag(1, sprite.isToggled());
            break;
         case 3:
            Flags.setExtraFlag(4, sprite.isToggled());
            break;
         case 4:
            requestSwitch(3);
            return;
         case 5:
            // Leaving the options scene saves game data first; the pause scene pops with 0 instead
            // of returning to a parent.
            if (currentScene.kind == 2) {
               DataWriter.saveGameData();
            }

            if (currentScene.kind == 5) {
               requestPop(0);
               return;
            }

            popScene();
            return;
         case 6:
            requestPop(0);
            return;
         case 7:
            requestPop(-1);
            return;
         case 8:
            popup = DialogWindow.createSelection(1, 5);
            popup.open();
            return;
         case 9:
            Flags.setExtraFlag(2, sprite.isToggled());
            MusicPlayer.updateEnabled();
            // Cases 9 and 13 both write extra flag 2 and copy the state to the other button so
            // menu and options stay in step.
            if (sprite.isToggled()) {
               MusicPlayer.playTrack(0, false);
            }

            musicButton.setSelected(sprite.isToggled());
            break;
         case 10:
            if (sprite.isToggled()) {
               // The sprite keeps the value returned by the sound call as its render index.
               sprite.setRenderIndex(RandomSfx.playExplosion());
            } else {
               sprite.setRenderIndex(SoundGroups.play(39));
            }
            break;
         case 11:
            if (sprite.isToggled()) {
               SoundGroups.play(40);
            } else {
               SoundGroups.play(52);
            }
            break;
         case 12:
            // Uses break, so the scene-kind switch also runs; no scene branch reacts to id 12.
            requestSwitch(6);
            break;
         case 13:
            SoundGroups.play(62);
            Flags.setExtraFlag(2, sprite.isToggled());
            MusicPlayer.updateEnabled();
            if (sprite.isToggled()) {
               MusicPlayer.playTrack(0, true);
            }

            sfxButton.setSelected(sprite.isToggled());
            break;
         case 14:
            requestSwitch(7);
            return;
         case 15:
         case 18:
         case 22:
         default:
            break;
         case 16:
            popup = DialogWindow.createSelection(10, 7);
            popup.open();
            break;
         case 17:
            popup = DialogWindow.createSelection(11, 8);
            popup.open();
            break;
         case 19:
            requestPop(0);
            MapScene.restartLevel();
            return;
         case 20:
            requestSwitch(9);
            return;
         case 21:
            popup = DialogWindow.createMessage(13, StringTable.getString(81) + StringTable.getString(113));
            popup.open();
            return;
         case 23:
            popup = DialogWindow.createSelection(14, 115);
            popup.open();
            return;
         // Falls through to the scene-kind switch after requesting the menu.
         case 256:
            requestSwitch(0);
         }

         switch(sceneKind) {
         case 0:
            // Index 0 and any index once Flags.hasFlag(1) holds open the grid; other known indices
            // get a message dialog.
            if (action >= 8192) {
               int index = action - 8192;
               DialogWindow dialog;
               if (ResearchState.isKnown(index)) {
                  if (index <= 0 || Flags.hasFlag(1)) {
                     ResearchState.select(index);
                     buildLevelGrid();
                     requestSwitch(4);
                     break;
                  }

                  dialog = DialogWindow.createOptionDialog(-1, true, (String)null, StringTable.getString(112));
               } else if (index > 0) {
                  int reward = ResearchState.getReward(index);
                  String prefix = StringTable.getString(46);
                  ++index;
                  dialog = DialogWindow.createOptionDialog(4, false, prefix + index, StringTable.getString(47) + reward + StringTable.getString(48));
               } else {
                  dialog = null;
               }

               popup = dialog;
               dialog.open();
            }
            break;
         case 1:
         case 2:
         case 3:
         case 5:
         default:
            break;
         case 4:
            // Grid cells carry ids 4096 + i; only cells whose research flag is set stop the music
            // and pop with i as the result.
            if (action >= 4096 && ResearchState.isFlagSet(action - 4096)) {
               MusicPlayer.stopTrack();
               requestPop(action - 4096);
            }
            break;
         case 6:
            if (action >= 12288) {
               int index = action - 12288;
               popup = DialogWindow.createOptionDialog(3, false, StringTable.getString(Unlocks.getCost(index)), StringTable.getString(Unlocks.getRank(index)));
               popup.open();
            }
         }

      }
   }

   /**
    * A popup takes every press; otherwise the current scene must be fully shown, and the uiLayer
    * gets first refusal before the root.
    */
   public static boolean isPressed(int x, int y) {
      if (popup != null && popup.isOpen()) {
         return popup.onPress(x, y);
      } else if (currentScene != null && currentScene.state == 2 && !uiLayer.pressAt(x, y) && currentScene.root != null) {
         return currentScene.root.pressAt(x, y);
      } else {
         return false;
      }
   }

   /**
    * Only an idle scene starts entering; a scene already on screen is left as it is, and the
    * return value is always false.
    */
   private boolean activate(SceneManager previous) {
      if (this.state == 0) {
         // The caller becomes the parent unless flags bit 0 is set; popScene passes null so the
         // parent keeps its own parent.
         if (previous != null && (this.flags & 1) == 0) {
            this.parent = previous;
         }

         this.state = 1;
         this.progress = 0;
         int sceneKind = this.kind;
         // showHighlights is turned on for every activation; only the intro switches it off again.
         Sprite.showHighlights = true;
         switch(sceneKind) {
         case 0:
            if (!MusicPlayer.isPlaying()) {
               MusicPlayer.playTrack(0, false);
            }

            // The countdown starts only when Countdown.isFull reports true.
            if (Countdown.isFull()) {
               Countdown.start(1, 1, 100);
            }

            LeaderboardManager.init();
            titleShown = true;
            break;
         case 1:
            titleShown = false;
            // The intro silences music and the menu music button and loads the script; update's
            // final check returns to the menu when the script stops.
            musicButton.setActive(false);
            Flags.setExtraFlag(8, true);
            MusicPlayer.stopTrack();
            Sprite.showHighlights = false;
            script.load(introScript);
            script.start();
            break;
         // The grid scene shows the back button; beginExit hides it again.
         case 4:
            backButton.buildLabel();
            backButton.setFlagsMask(1);
         }

         // Mode 1 holds for the slide; update sets mode 2 once progress reaches 65536.
         if (this.root != null) {
            this.root.refresh();
            this.root.setMode(1);
         }
      }

      return false;
   }

   /**
    * Starts a session only when none is active; an unknown kind is ignored.
    */
   public static void push(int sceneKind) {
      if (!active && sceneKind >= 0) {
         SceneManager scene = findByKind(sceneKind);
         if (scene != null) {
            scene.activate(currentScene);
            currentScene = scene;
            active = true;
            popPending = false;
            pendingResult = 0;
         }
      }
   }

   private static void addScene(SceneManager scene) {
      if (sceneCount < scenes.length) {
         scenes[sceneCount++] = scene;
      }
   }

   public static boolean getActive() {
      return active;
   }

   /**
    * Drags reach the root only while it reports a press in progress, after the uiLayer declines.
    */
   public static boolean isHeld(int x, int y) {
      if (popup != null && popup.isOpen()) {
         return popup.onDrag(x, y);
      } else if (currentScene != null && currentScene.state == 2 && !uiLayer.dragTo(x, y) && currentScene.root != null && currentScene.root.isPressed()) {
         return currentScene.root.dragTo(x, y);
      } else {
         return false;
      }
   }

   /**
    * Steps everything by a fixed amount of 4 and opcodes by Timeline ticks of 4. Order matters:
    * button visibility first, then either the popup or the scenes, banner and pop completion, then
    * the script, then the overlay and the intro exit check.
    */
   public static void update(int elapsed) {
      // The back button is shown only when there is somewhere to go back to and nothing else is in
      // progress.
      if (currentScene != null && currentScene.parent != null && popup == null && !popPending) {
         if (!soundButton.isActive()) {
            soundButton.setFlagsMask(1);
         }
      } else if (soundButton.isActive()) {
         soundButton.setFlagsMask(0);
      }

      if (muteButton != null) {
         if (LeaderboardManager.checkPending()) {
            muteButton.setFlagsMask(1);
         } else {
            muteButton.setFlagsMask(0);
         }
      }

      if (hintLabel != null) {
         // The hint label changes only while the current scene is shown, and only when its id
         // differs, so its text is not reset every update.
         boolean shown = currentScene != null ? currentScene.state == 2 : false;
         if (shown) {
            if (LeaderboardManager.checkPending()) {
               if (hintLabel.getSpriteId() != 18) {
                  hintLabel.setSpriteId(18);
                  hintLabel.setText("...");
               }
            } else if (LeaderboardManager.isSupported()) {
               if (hintLabel.getSpriteId() != 17) {
                  hintLabel.setSpriteId(17);
                  hintLabel.setText(StringTable.getString(68));
               }
            } else if (hintLabel.getSpriteId() != 16) {
               hintLabel.setSpriteId(16);
               hintLabel.setText(StringTable.getString(67));
            }
         }
      }

      uiLayer.updateScroll(4);
      if (popup != null) {
         popup.update(4);
         // Results of a closed dialog are acted on only in the options scene, keyed by getType;
         // the popup is cleared afterwards whatever its type.
         if (!popup.isOpen()) {
            DialogWindow closed = popup;
            int type = closed.getType();
            switch(currentScene.kind) {
            case 2:
               switch(type) {
               case 1:
                  if (closed.getResult() == 1) {
                     Unlocks.reset();
                     ResearchState.reset();
                     Flags.setExtraFlag(8, false);
                     DataWriter.saveGameData();
                     // Marking the menu as exiting restarts its background ramp before the pop
                     // with -1.
                     findByKind(0).exiting = true;
                     requestPop(-1);
                  }
                  break;
               case 10:
                  if (closed.getResult() == 1 && !LeaderboardManager.checkPending()) {
                     LeaderboardManager.clearError();
                     LeaderboardManager.loadRemoteScores();
                     // The score loads run only when no leaderboard request is pending.
                     popScene();
                  }
                  break;
               case 11:
                  if (closed.getResult() == 1 && !LeaderboardManager.checkPending() && LeaderboardManager.isSupported()) {
                     LeaderboardManager.clearError();
                     LeaderboardManager.loadLocalScores();
                     popScene();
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
      } else {
         if (titleEffect != null) {
            titleEffect.update(4);
         }

         if (ambientEffect != null) {
            ambientEffect.update(4);
         }

         Sprite pressed = uiLayer.getPressedChild();
         if (pressed != null) {
            handleEvent(-1, pressed);
         }

         // Every registered scene advances, not just the current one, so an exiting scene finishes
         // its slide after another has taken over.
         for(int i = 0; i < sceneCount; ++i) {
            SceneManager scene = scenes[i];
            if (scene.state != 0) {
               int y = scene.root.getY();
               switch(scene.state) {
               case 1:
                  if (scene.progress < 65536) {
                     scene.progress += 600;
                     if (scene.progress >= 65536) {
                        scene.progress = 65536;
                        if (scene.root != null) {
                           scene.root.setMode(2);
                        }

                        scene.state = 2;
                        scene.exiting = false;
                     }

                     // The root is centred and offset by (65536 - getCos(angle)) * 800 >> 16,
                     // where angle = progress * 90 >> 16 runs from 0 to 90; roots reporting flag
                     // bit 8 stay centred.
                     int x = 800 - scene.root.getWidth() >> 1;
                     if ((scene.root.getFlags() & 8) == 0) {
                        scene.root.setPosition(x + ((65536 - TrigTable.getCos(scene.progress * 90 >> 16)) * 800 >> 16), y);
                     } else {
                        scene.root.setPosition(x, y);
                     }
                  }
                  break;
               case 2:
                  if (scene.root != null) {
                     Sprite child = scene.root.getPressedChild();
                     if (child != null) {
                        handleEvent(scene.kind, child);
                     }
                  }
                  break;
               // Exit counts progress down from 65536 and uses -800 for the offset; reaching 0
               // makes the scene idle.
               case 3:
                  if (scene.progress > 0) {
                     scene.progress -= 600;
                     if (scene.progress <= 0) {
                        scene.progress = 0;
                        if (scene.root != null) {
                           scene.root.setMode(0);
                        }

                        scene.state = 0;
                     }

                     int x = 800 - scene.root.getWidth() >> 1;
                     if ((scene.root.getFlags() & 8) == 0) {
                        scene.root.setPosition(x + ((65536 - TrigTable.getCos(scene.progress * 90 >> 16)) * -800 >> 16), y);
                     } else {
                        scene.root.setPosition(x, y);
                     }
                  }
                  break;
               default:
                  break;
               }

               if (scene.root != null) {
                  scene.root.updateScroll(4);
               }
            }

            if (!scene.exiting) {
               scene.displayProgress = scene.progress;
            } else if (scene.displayProgress < 65536) {
               scene.displayProgress += 600;
               if (scene.displayProgress >= 65536) {
                  scene.displayProgress = 65536;
               }
            }
         }

         // A pop completes here, once the scene that was exiting is idle, clearing the session so
         // push can start another.
         if (active && popPending) {
            if (currentScene.state == 0) {
               active = false;
               popPending = false;
               currentScene = null;
            }
         } else {
            // Banner fades and intro particles only advance while no pop is pending.
            if (banner != null) {
               if (!bannerHiding) {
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

            if (currentScene != null && currentScene.kind == 1 && particles != null) {
               particles.update(4);
            }
         }
      }

      Timeline timeline = script;
      if (timeline != null) {
         timeline.tick(4);

         // Handles every command that has come due this tick: currentValue gives the opcode and
         // readValue(n) its arguments, and advance returning false ends the loop.
         while(timeline.isFinished()) {
            switch(timeline.currentValue()) {
            case 8:
               int track = timeline.readValue(0);
               // A negative track argument reuses Countdown.getMode().
               if (track < 0) {
                  track = Countdown.getMode();
               }

               Countdown.start(track, timeline.readValue(1), timeline.readValue(2));
               break;
            case 9:
               // The script holds while a countdown runs.
               timeline.setPaused(Countdown.isRunning());
               break;
            case 256:
               particles.reset();
               // Script coordinates are whole pixels, shifted to 16.16 for the spinner.
               particles.setPosition(timeline.readValue(0) << 16, timeline.readValue(1) << 16);
               particles.setRunning(true);
               break;
            case 257:
               particles.moveTo(timeline.readValue(0) << 16, timeline.readValue(1) << 16, timeline.readValue(2));
               break;
            case 258:
               particles.setScale(timeline.readValue(0), timeline.readValue(1));
               break;
            case 259:
               int burstX = timeline.readValue(1) << 16;
               int burstY = timeline.readValue(2) << 16;
               switch(timeline.readValue(0)) {
               case 0: {
                  ParticleSystem system = ParticleSystem.get(21);

                  // Style 0 spreads the raw nextShort values around the scripted point; styles 1
                  // and 2 subtract 32768 and start from the spinner's current position.
                  for(int n = 0; n < 32; ++n) {
                     int velocityX = RandomLcg.nextShort() * -2048;
                     int velocityY = RandomLcg.nextShort() * 2048;
                     system.addParticle(RandomLcg.nextShort() * 32 + burstX, RandomLcg.nextShort() * 32 + burstY, velocityX, velocityY, RandomLcg.nextShort(), RandomLcg.nextShort() * 16 >> 16, 65536, 0, 65536, 0, -1, 0);
                  }
                  break;
               }
               case 1: {
                  ParticleSystem system = ParticleSystem.get(22);
                  int originX = particles.getPosX();
                  int originY = particles.getPosY();

                  for(int n = 0; n < 32; ++n) {
                     int velocityX = (RandomLcg.nextShort() - 32768) * 2048;
                     int velocityY = (RandomLcg.nextShort() - 32768) * 2048;
                     system.addParticle((RandomLcg.nextShort() - 32768) * 32 + originX, (RandomLcg.nextShort() - 32768) * 32 + originY, velocityX, velocityY, RandomLcg.nextShort(), RandomLcg.nextShort() * 16 >> 16, 49152 + (RandomLcg.nextShort() >> 1), 0, 65536, -((RandomLcg.nextShort() * 20 >> 16) + 20), -1, 0);
                  }
                  break;
               }
               case 2: {
                  ParticleSystem system = ParticleSystem.get(22);
                  int originX = particles.getPosX();
                  int originY = particles.getPosY();

                  for(int n = 0; n < 32; ++n) {
                     int velocityX = (RandomLcg.nextShort() - 32768) * 2048;
                     // Style 2 gives every particle a negative y velocity and adds eight trail
                     // particles bounded at the spinner's y.
                     int velocityY = -(167772160 + RandomLcg.nextShort() * 2048);
                     system.addParticle((RandomLcg.nextShort() - 32768) * 32 + originX, (RandomLcg.nextShort() - 32768) * 32 + originY, velocityX, velocityY, RandomLcg.nextShort(), RandomLcg.nextShort() * 16 >> 16, 49152 + (RandomLcg.nextShort() >> 1), 0, 65536, -((RandomLcg.nextShort() * 20 >> 16) + 20), -1, 0);
                  }

                  ParticleSystem trail = ParticleSystem.get(23);
                  trail.setBoundary(originY);

                  for(int n = 0; n < 8; ++n) {
                     int velocityX = (RandomLcg.nextShort() - 20480) * 288;
                     int velocityY = -(67108864 + RandomLcg.nextShort() * 2048);
                     trail.addParticle((RandomLcg.nextShort() - 32768) * 32 + originX, originY, velocityX, velocityY, RandomLcg.nextShort(), (RandomLcg.nextShort() - 32768) * 80 >> 16, (RandomLcg.nextShort() >> 1) + 49152, 0, 65536, -((RandomLcg.nextShort() * 20 >> 16) + 20), 3000, 0);
                  }
                  break;
               }
               default:
                  break;
               }
               break;
            case 260:
               SoundGroups.play(55);
               // Music restarts only if the music flag is on.
               if (Flags.hasExtraFlag(2)) {
                  musicButton.setActive(true);
                  SoundGroups.play(62);
                  MusicPlayer.playTrack(0, true);
               }
               break;
            case 261:
               particles.setVelocity(timeline.readValue(0), timeline.readValue(1), timeline.readValue(2));
               break;
            case 262:
               particles.setRunning(false);
               SoundGroups.play(38);
               SoundGroups.play(61);
               break;
            case 263:
               titleShown = true;
               SoundGroups.play(67);
               break;
            case 264:
               particles.setLevel(timeline.readValue(0));
               break;
            case 265:
               particles.setTargetLevel(timeline.readValue(0), timeline.readValue(1));
               break;
            case 267:
               String text = StringTable.getString(timeline.readValue(0));
               banner = new WrappedText(text, 1, 600, 360, 0, 2);
               bannerAlpha = 65536;
               bannerHiding = true;
               break;
            case 268:
               bannerHiding = false;
               break;
            default:
               break;
            }

            if (!timeline.advance()) {
               break;
            }
         }

         timeline.clampPosition();
      }

      if (currentScene != null && mode == 0) {
         if (overlay != null && (currentScene.kind != 0 && currentScene.kind != 1 || popup != null)) {
            overlay.update(4);
         }

         // The intro ends, and the menu is requested, once the script is no longer running.
         if (!script.isRunning() && currentScene.kind == 1) {
            requestSwitch(0);
         }
      }

   }

   public static boolean isPopPending() {
      return popPending;
   }

   /**
    * Releases follow the same routing as isHeld.
    */
   public static boolean isReleased(int x, int y) {
      if (popup != null && popup.isOpen()) {
         return popup.onRelease(x, y);
      } else if (currentScene != null && currentScene.state == 2 && !uiLayer.release(x, y) && currentScene.root != null && currentScene.root.isPressed()) {
         return currentScene.root.release(x, y);
      } else {
         return false;
      }
   }

   /**
    * Meaningful after isPopPending has gone from true to false, i.e. after the pop completed.
    */
   public static int getPopPending() {
      return pendingResult;
   }

   /**
    * Input is ignored during a slide; on the menu, key 5 with no open popup goes to
    * GameController.setState(-1, 0) before anything else.
    */
   public static boolean isKeyPressed(int key) {
      if (currentScene != null && !currentScene.isTransitioning()) {
         if (currentScene.kind == 0 && key == 5 && !(popup != null && popup.isOpen())) {
            GameController.setState(-1, 0);
            return true;
         } else if (popup != null && popup.isOpen()) {
            return popup.onKeyDown(key);
         } else {
            if (key == 5) {
               // Elsewhere key 5 arms the back button and its release in isKeyReleased triggers
               // it.
               soundButton.markActive();
            } else if (currentScene != null && currentScene.state == 2 && currentScene.root != null) {
               return currentScene.root.isSelectedActive(key);
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Draws scenes in registration order, then the uiLayer, then the popup, so later layers cover
    * earlier ones.
    */
   public static void render() {
      for(int i = 0; i < sceneCount; ++i) {
         SceneManager scene = scenes[i];
         int sceneKind = scene.kind;
         // The menu scene also paints the backdrop sprites and particle layers while Countdown is
         // not full.
         if (!Countdown.isFull() && sceneKind == 0) {
            SpriteManager.drawSprite(554, 400, 240);
            if (titleShown) {
               SpriteManager.drawSprite(556, 580, 1);
            }
         }

         if (scene.root != null) {
            if (scene.bgColor >= 0 && scene.state != 0) {
               if (scene.titleId >= 0) {
                  String title = StringTable.getString(scene.titleId);
                  int titleWidth = BitmapFont.textWidth(title, 0);
                  // The frame is grown by borderSize above and padding below the root, and the
                  // title is centred in that top strip.
                  int top = scene.root.getY() - borderSize;
                  int height = scene.root.getHeight() + borderSize + padding;
                  Painter.drawBorderBox(scene.root.getX(), top, scene.root.getWidth(), height, scene.bgColor);
                  int left = scene.root.getX();
                  GlGraphics.drawText((scene.root.getWidth() - titleWidth >> 1) + left, top + padding, title, 0);
               } else {
                  Painter.drawBorderBox(scene.root.getX(), scene.root.getY(), scene.root.getWidth(), scene.root.getHeight(), scene.bgColor);
               }
            }

            scene.root.paint();
         }

         sceneKind = scene.kind;
         if (!Countdown.isFull() && sceneKind == 0) {
            ParticleSystem.render(backdrop, 0);
            // The spinner is drawn only once the intro has fully entered; scale at most 65536
            // draws it under sprite 555, larger scale draws it over.
            if (currentScene != null && currentScene.kind == 1 && currentScene.progress == 65536) {
               if (particles != null && particles.getScale() <= 65536) {
                  particles.draw(backdrop);
               }

               int backdropWidth = SpriteManager.getSpriteWidth(554);
               int backdropTop = 240 - (SpriteManager.getSpriteHeight(554) >> 1);
               SpriteManager.drawSprite(598, (backdropWidth >> 1) + 400, backdropTop);
               SpriteManager.drawSprite(599, 400 - (backdropWidth >> 1) + (ResearchState.getCost(0) * 52429 >> 16), backdropTop + (ResearchState.getRequired(0) * 52429 >> 16));
            }

            ParticleSystem.render(backdrop, 1);
            if (!titleShown) {
               SpriteManager.drawSprite(557, 580, 1);
            }

            SpriteManager.drawSprite(555, 209, -63);
            if (currentScene != null && currentScene.kind == 1 && currentScene.progress == 65536 && particles != null && particles.getScale() > 65536) {
               particles.draw(backdrop);
            }
         }

         if (scene.bgColor == -1 && scene.state != 0 && scene.titleId >= 0) {
            String title = StringTable.getString(scene.titleId);
            int lineHeight = BitmapFont.lineHeight[0];
            // Frameless titles slide with progress, from 2 * lineHeight above the top toward y 0.
            GlGraphics.drawText(800 - BitmapFont.textWidth(title, 0) >> 1, -((lineHeight << 1) * (65536 - TrigTable.getCos(scene.progress * 90 >> 16))) >> 16, title, 0);
         }

         // Flag-8 roots darken the screen by up to 128 as displayProgress falls toward 0.
         if (scene.root != null && (scene.root.getFlags() & 8) != 0) {
            Painter.fillBackground((65536 - scene.displayProgress) * 128 >> 16);
         }
      }

      uiLayer.paint();
      if (popup != null) {
         popup.refresh();
      }

   }

   public static boolean isKeyReleased(int key) {
      if (currentScene != null && !currentScene.isTransitioning()) {
         if (popup != null && popup.isOpen()) {
            return popup.onKeyUp(key);
         } else {
            if (key == 5) {
               soundButton.setPending();
            } else if (currentScene != null && currentScene.state == 2 && currentScene.root != null) {
               return currentScene.root.handleKey(key);
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Draws the banner centred and covers it by bannerAlpha scaled to 0..255.
    */
   public static void renderBanner() {
      if (banner != null) {
         banner.draw(800 - banner.getWidth() >> 1, 480 - banner.getHeight() >> 1);
         if (bannerAlpha > 0) {
            Painter.fillBackground(bannerAlpha * 255 >> 16);
         }
      }

   }

   /**
    * Ignored without a session or while a pop is already pending; the result is stored before the
    * exit starts.
    */
   private static void requestPop(int result) {
      if (active && !popPending) {
         pendingResult = result;
         popPending = true;
         currentScene.beginExit();
      }
   }

   /**
    * The target is activated before currentScene changes so it records the old scene as parent;
    * both slide at once.
    */
   private static void requestSwitch(int sceneKind) {
      if (active && !popPending) {
         SceneManager scene = findByKind(sceneKind);
         if (scene != null) {
            scene.activate(currentScene);
            currentScene.beginExit();
            currentScene = scene;
         }
      }
   }

   /**
    * Only a shown scene can start exiting; progress is set to full so the exit slide counts down
    * from 65536.
    */
   private boolean beginExit() {
      if (this.state == 2) {
         switch(this.kind) {
         case 4:
            backButton.setFlagsMask(0);
         }

         this.state = 3;
         this.progress = 65536;
         if (this.root != null) {
            this.root.setMode(1);
         }

         return true;
      } else {
         return false;
      }
   }

   private static SceneManager findByKind(int sceneKind) {
      for(int i = 0; i < sceneCount; ++i) {
         if (scenes[i].kind == sceneKind) {
            return scenes[i];
         }
      }

      return null;
   }

   private boolean isTransitioning() {
      return this.state == 1 || this.state == 3;
   }

   /**
    * Needs a parent; the parent is re-entered with null so its own parent link stays intact.
    */
   private static boolean popScene() {
      if (active && !popPending && currentScene.parent != null) {
         currentScene.beginExit();
         currentScene.parent.activate((SceneManager)null);
         currentScene = currentScene.parent;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Rebuilds the grid from ResearchState: four cells per row at a step of cell width plus one
    * sixteenth, then links neighbours for key navigation.
    */
   private static void buildLevelGrid() {
      int count = ResearchState.length();
      gridLayer.clearChildren();
      int cellWidth = SpriteManager.getSpriteWidth(510);
      int cellStep = cellWidth + (cellWidth * 16 >> 8);
      int row = 0;
      int column = 0;

      for(int i = 0; i < count; ++i) {
         Sprite cell = new Sprite(i + 4096, 4, i + 1, 1);
         cell.setMarked(ResearchState.isFlagSet(i));
         cell.setAnimIndex(ResearchState.getTier(i));
         cell.setHidden(ResearchState.isClaimed(i));
         gridLayer.addChild(cell, column * cellStep, row * cellStep, 0);
         ++column;
         if (column >= 4) {
            ++row;
            column = 0;
         }
      }

      gridLayer.layoutAll();
      gridLayer.linkNeighbours();
   }
}
