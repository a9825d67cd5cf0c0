/*
 * Drives one scene-based screen through static state. initCameraFx loads texture ranges, enables
 * sound group 1, starts music and pushes scene 0 or 1 depending on OptionFlags temp flag 8.
 * updateCameraTrack runs once per frame: it steps the logic, draws, and hands the scene's result
 * to GameLoop after an outgoing slide. releaseCameraFx undoes those loads. The touch and key
 * methods forward input to Scene. initCameraFx must run before the first update so that frameTime
 * and logicAccum start fresh.
 */
package app.game2;

import app.entity.Notice;
import app.game.engine.FrameHooks;
import app.game.engine.LeaderboardManager;
import app.game.engine.MusicPlayer;
import app.game.engine.ParticlePool;
import app.game.engine.SlideTransition;
import app.game.engine.SoundGroups;
import game.minesweeper.OptionFlags;
import app.game.screen.Scene;
import app.graphics2.TextureStore;
import app.input2.TouchInput;
import app.timing.FrameLimiter;
import app.timing.GameClock;
import app.timing.GameLoop;

public final class GameScreen {
   private static long frameTime;
   /**
    * Milliseconds not yet used up by 4 ms logic steps, carried from one frame to the next.
    */
   private static long logicAccum;
   /**
    * Set once the outgoing slide has started after the scene began exiting; from then on the
    * update only waits for that slide to end.
    */
   private static boolean transitionDone;
   private static int[] audioConfig = new int[]{2, 0, 0, 65535, 65535, 1, 0};

   public static void releaseCameraFx() {
      Scene.release();
      MusicPlayer.stopMusic();
      SoundGroups.disableGroup(1);
      TextureStore.unloadRange(463, 87);
      TextureStore.unloadRange(550, 4);
      TextureStore.unloadRange(554, 44);
      TextureStore.unloadRange(598, 23);
      TextureStore.unloadRange(458, 5);
      TouchInput.setRegions(-1, (int[])null);
   }

   public static void updateCameraTrack() {
      long now = GameClock.now();
      long elapsed = now - frameTime;
      // Capping at 500 ms keeps a stall from queueing more than 125 logic steps in one frame.
      if (elapsed > 500L) {
         elapsed = 500L;
      }

      frameTime = now;
      FrameHooks.beginFrame();

      // Logic runs in fixed 4 ms steps.
      for(logicAccum += elapsed; logicAccum >= 4L; logicAccum -= 4L) {
         // Example: 3 ms left over plus 10 ms elapsed gives 13, which runs three steps and keeps 1
         // ms for the next frame.
         SlideTransition.update(4);
         Scene.update(4);
         ParticlePool.updateAll(4, null);
      }

      Scene.render();
      SlideTransition.draw();
      Scene.renderSplash();
      Notice.drawAll();
      // Exit takes two stages. When the scene reports exiting and no slide is running, an outgoing
      // slide starts. Once it ends, a pending result of 0 or more enters GameLoop state 0 with
      // that result and -1 enters state 1. Any other negative leaves the screen in place and is
      // checked again next frame.
      if (!transitionDone) {
         if (!SlideTransition.isActive() && Scene.isExiting()) {
            transitionDone = true;
            SlideTransition.start(1, 2, 100);
         }
      } else if (!SlideTransition.isActive()) {
         int pendingResult = Scene.getPendingResult();
         if (pendingResult >= 0) {
            GameLoop.setState(0, pendingResult);
         } else if (pendingResult == -1) {
            GameLoop.setState(1, 0);
         }
      }

      // Music, notices and leaderboard get the clamped frame time rather than the 4 ms steps.
      MusicPlayer.tick((int)elapsed);
      Notice.update((int)elapsed);
      LeaderboardManager.pump((int)elapsed);
      FrameLimiter.limitFrameRate();
   }

   public static void initCameraFx() {
      TouchInput.setRegions(0, audioConfig);
      transitionDone = false;
      TextureStore.loadRange(550, 4);
      TextureStore.loadRange(554, 44);
      TextureStore.loadRange(598, 23);
      TextureStore.loadRange(463, 87);
      TextureStore.loadRange(458, 5);
      SoundGroups.enableGroup(1);
      MusicPlayer.play(2, 24576);
      Scene.start(0);
      if (!OptionFlags.isTempFlag(8)) {
         Scene.pushScene(1);
      } else {
         Scene.pushScene(0);
      }

      // Resetting the clock here stops the first update from counting the load time as elapsed.
      frameTime = GameClock.now();
      logicAccum = 0L;
   }

   public static void setMusicVolume(int keyCode) {
      Scene.keyReleased(keyCode);
   }

   // Touch coordinates arrive as 16.16 fractions and are scaled to the 854x480 screen.
   public static void handleTouchEnd(int x, int y, int pointerId) {
      // Only pointers with id 0 or lower reach the scene, and none do while a slide runs.
      if (pointerId <= 0 && !SlideTransition.isActive() && Scene.pointerReleased(x * 854 >> 16, y * 480 >> 16)) {
         ;
      }

   }

   public static void handleTouchStart(int x, int y, int pointerId) {
      // Example: x = 32768, one half in 16.16, maps to 32768 * 854 >> 16 = 427, the horizontal
      // center.
      if (pointerId <= 0 && !SlideTransition.isActive() && Scene.pointerPressed(x * 854 >> 16, y * 480 >> 16)) {
         ;
      }

   }

   public static void setVolume(int keyCode) {
      Scene.keyPressed(keyCode);
   }

   public static void handleTouchMove(int x, int y, int pointerId) {
      if (pointerId <= 0 && !SlideTransition.isActive() && Scene.pointerDragged(x * 854 >> 16, y * 480 >> 16)) {
         ;
      }

   }
}
