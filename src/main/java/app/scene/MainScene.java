/*
 * Runs the main menu scene. enter loads five sprite ranges, enables sound group 1, starts music,
 * and starts a SceneManager, pushing 1 unless session flag 8 is set, in which case it pushes 0.
 * update advances transitions, the manager and particles in fixed 4 ms steps and renders the
 * scene. Once the manager reports paused, update starts a closing transition; when that transition
 * ends, the manager's transition code picks the next game state. exit releases what enter set up.
 * Key and pointer handlers forward input to SceneManager.
 */
package app.scene;

import app.actor.Popup;
import app.game.popup.SceneManager;
import app.game.progress.ProgressFlags;
import app.input.touch.TouchInput;
import app.leaderboard.AchievementTracker;
import app.leaderboard.LeaderboardManager;
import app.leaderboard.MusicPlayer;
import app.leaderboard.ParticleEmitter;
import app.leaderboard.ScreenTransition;
import app.leaderboard.SoundGroups;
import app.loop.FrameClock;
import app.loop.FrameLimiter;
import app.loop.GameLoop;
import app.render.sprite.SpriteManager;

public final class MainScene {
   private static long lastTime;
   private static long accumulator;
   private static int[] settings = new int[]{2, 0, 0, '\uffff', '\uffff', 1, 0};
   /**
    * Turns true when the manager is paused and no transition runs. From then on, update only waits
    * for the closing transition and then reads the transition code.
    */
   private static boolean ready;

   public static void enter() {
      TouchInput.setRegions(0, settings);
      ready = false;
      SpriteManager.loadRange(550, 4);
      SpriteManager.loadRange(554, 44);
      SpriteManager.loadRange(598, 23);
      SpriteManager.loadRange(463, 87);
      SpriteManager.loadRange(458, 5);
      SoundGroups.enableGroup(1);
      MusicPlayer.playState(2, 24576);
      SceneManager.start(0);
      if (!ProgressFlags.hasSessionFlag(8)) {
         SceneManager.push(1);
      } else {
         SceneManager.push(0);
      }

      // Timing starts after the loading above, so the first update does not count load time as
      // elapsed.
      lastTime = FrameClock.getRealTime();
      accumulator = 0L;
   }

   public static void exit() {
      SceneManager.reset();
      MusicPlayer.unloadTracks();
      SoundGroups.disableGroup(1);
      // Unloads the same five ranges enter loaded, so enter and exit must stay paired.
      SpriteManager.unloadRange(463, 87);
      SpriteManager.unloadRange(550, 4);
      SpriteManager.unloadRange(554, 44);
      SpriteManager.unloadRange(598, 23);
      SpriteManager.unloadRange(458, 5);
      TouchInput.setRegions(-1, (int[])null);
   }

   public static void update() {
      long now = FrameClock.getRealTime();
      long elapsed = now - lastTime;
      if (elapsed > 500L) {
         elapsed = 500L;
      }

      lastTime = now;
      accumulator += elapsed;
      AchievementTracker.poll();

      // advance the simulation in fixed 4 ms steps
      while (accumulator >= 4L) {
         ScreenTransition.tick(4);
         SceneManager.update(4);
         ParticleEmitter.updateAll(4, null);
         accumulator -= 4L;
      }

      // Order sets layering: the scene, then the transition, then the banner and popups drawn over
      // it.
      SceneManager.render();
      ScreenTransition.render();
      SceneManager.drawBanner();
      Popup.drawAll();
      if (!ready) {
         if (!ScreenTransition.isActive() && SceneManager.isPaused()) {
            ready = true;
            ScreenTransition.start(1, 2, 100);
         }
      } else if (!ScreenTransition.isActive()) {
         // code >= 0 enters state 0 with that code, and -1 enters state 1. Any other negative
         // value changes nothing, so the check repeats each frame.
         int code = SceneManager.getTransitionCode();
         if (code >= 0) {
            GameLoop.setState(0, code);
         } else if (code == -1) {
            GameLoop.setState(1, 0);
         }
      }

      MusicPlayer.update((int)elapsed);
      Popup.updateAll((int)elapsed);
      LeaderboardManager.update((int)elapsed);
      FrameLimiter.limitFrameRate();
   }

   /**
    * Forwards the key code to SceneManager.keyDown unchanged.
    */
   public static void setMode(int keyCode) {
      SceneManager.keyDown(keyCode);
   }

   /**
    * Forwards the key code to SceneManager.keyHeld unchanged.
    */
   public static void setPaused(int keyCode) {
      SceneManager.keyHeld(keyCode);
   }

   // pointer coordinates are scaled from 16.16 fractions to the 480x320 screen
   public static void pressAt(int x, int y, int pointer) {
      // Only pointer ids 0 or below are handled, and none while a transition runs. Example: x =
      // 32768 maps to 240 and y = 65536 maps to 320.
      if (pointer <= 0 && !ScreenTransition.isActive()) {
         if (SceneManager.pointerPressed(x * 480 >> 16, y * 320 >> 16)) {
            ;
         }
      }

   }

   public static void moveAt(int x, int y, int pointer) {
      // Same filtering and scaling as pressAt, forwarded to SceneManager.pointerReleased; the
      // result is ignored.
      if (pointer <= 0 && !ScreenTransition.isActive()) {
         if (SceneManager.pointerReleased(x * 480 >> 16, y * 320 >> 16)) {
            ;
         }
      }

   }

   public static void releaseAt(int x, int y, int pointer) {
      // Same filtering and scaling as pressAt, forwarded to SceneManager.pointerHeld; the result
      // is ignored.
      if (pointer <= 0 && !ScreenTransition.isActive()) {
         if (SceneManager.pointerHeld(x * 480 >> 16, y * 320 >> 16)) {
            ;
         }
      }

   }
}
