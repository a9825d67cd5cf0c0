/*
 * Runs the game as a state machine of scenes. setState only records a target, and the next
 * updateFrame leaves the current state, enters the target and then updates it on later frames.
 * States 0 to 3 map to GameScene, IntroScene, GameScreen and LevelScreen, and entering state 4
 * immediately targets state 1. When the current state is -1, updateFrame releases audio,
 * particles, notices, tables, textures and sound groups.
 */
package app.timing;

import app.audio2.AudioEngine;
import app.audio2.MediaPool;
import app.entity.Notice;
import app.game.engine.AchievementTracker;
import app.game.engine.BillingFlow;
import app.game.engine.LeaderboardManager;
import app.game.engine.ParticlePool;
import app.game.engine.SlideTransition;
import app.game.engine.SoundGroups;
import game.minesweeper.BoardState;
import game.minesweeper.OptionFlags;
import app.game.store.PlatformSupport;
import app.game2.GameScene;
import app.game2.GameScreen;
import app.game2.IntroScene;
import app.game2.LevelScreen;
import app.graphics2.FontData;
import app.graphics2.TextureStore;
import app.storage.BfcFileReader;
import app.tables.AngleTable;
import app.tables.LcgRandom;
import app.tables.LocaleMode;

public final class GameLoop {
   /**
    * Argument given to a scene's start method when its state is entered; only states 0 and 3 use
    * it.
    */
   private static int stateArg = 0;
   private static boolean firstFrame;
   public static int targetState;
   public static int currentState;

   static {
      // -2 matches no case in runState, so the first transition has nothing to leave.
      currentState = -2;
      firstFrame = true;
   }

   /**
    * Loads shared resources and then requests state 4, so the first updateFrame enters state 4 and
    * the frame after it switches to the intro scene.
    */
   public static void initGame() {
      LeaderboardManager.reset();
      LocaleMode.setMode(0);
      MediaPool.initPool();
      LcgRandom.seed = 0L;
      BfcFileReader.initialize();
      TextureStore.loadSpriteTable();
      LocaleMode.setMode(LocaleMode.getMode());
      FontData.initFonts();
      FontData.loadFont(0, (short)664, (short)27470, (byte)12, (short)9618);
      FontData.loadFont(1, (short)665, (short)-23122, (byte)8, (short)-5262);
      AchievementTracker.initialize();
      AngleTable.initTables();
      OptionFlags.tempFlags = 3;
      OptionFlags.flags = 0;
      BoardState.init();
      SoundGroups.clearGroups();
      SoundGroups.enableGroup(0);
      SlideTransition.reset();
      ParticlePool.initPool();
      Notice.init();
      // Flag 4 is set unless PlatformSupport reports support and flag 1 is already set;
      // UnlockRunnable clears it after a matching purchase.
      if (PlatformSupport.isSupported() && OptionFlags.isFlag(1)) {
         ;
      } else {
         OptionFlags.setFlag(4, true);
      }

      OptionFlags.setFlag(1, true);
      BillingFlow.begin();
      setState(4, 0);
   }

   /**
    * Nothing changes until the next updateFrame, so calling this several times in one frame keeps
    * only the last target and argument.
    */
   public static void setState(int state, int arg) {
      targetState = state;
      stateArg = arg;
      firstFrame = true;
   }

   // phase 0 enters the state, 1 updates it, 2 leaves it
   private static void runState(int state, int phase) {
      switch(state) {
      case 0:
         switch(phase) {
         case 0:
            GameScene.start(stateArg);
            return;
         case 1:
            GameScene.update();
            return;
         case 2:
            GameScene.shutdown();
            return;
         default:
            return;
         }
      case 1:
         switch(phase) {
         case 0:
            IntroScene.load();
            return;
         case 1:
            IntroScene.update();
            return;
         case 2:
            IntroScene.unload();
            return;
         default:
            return;
         }
      case 2:
         switch(phase) {
         case 0:
            GameScreen.init();
            return;
         case 1:
            GameScreen.update();
            return;
         case 2:
            GameScreen.shutdown();
            return;
         default:
            return;
         }
      case 3:
         switch(phase) {
         case 0:
            LevelScreen.start(stateArg);
            return;
         case 1:
            LevelScreen.update();
            return;
         case 2:
            LevelScreen.dispose();
            return;
         default:
            return;
         }
      // Only entry matters: it schedules state 1, so the next updateFrame leaves state 4, which
      // does nothing, and enters the intro scene.
      case 4:
         if (phase == 0) {
            setState(1, 0);
         }
      default:
      }
   }

   public static boolean updateFrame() {
      boolean result;
      // A switch frame leaves the old state, then enters the new one, and returns false without
      // updating.
      if (firstFrame) {
         firstFrame = false;
         runState(currentState, 2);
         currentState = targetState;
         runState(currentState, 0);
         result = false;
      } else {
         runState(currentState, 1);
         result = true;
      }

      // The teardown runs on every call while the current state is -1, including the frame that
      // switches to it.
      if (currentState == -1) {
         AudioEngine.stopAll();
         AudioEngine.update();
         ParticlePool.destroyPool();
         Notice.dispose();
         AngleTable.clearTables();
         TextureStore.unloadRange(621, 2);
         SoundGroups.disableAll();
         result = true;
      }

      return result;
   }
}
