/*
 * Plays the intro sequence for one level. enter configures touch regions, starts music and an
 * opening screen transition, and loads an EffectPlayer picked from sceneIds by the level index.
 * update runs once per frame: it advances the transition and the effect in fixed steps, draws the
 * effect and a blinking prompt, and moves the game loop to state 2 once the sequence is finished
 * and no transition is active. exit fast-forwards and drops the effect. enter must run before
 * update or exit, because both dereference current.
 */
package app.scene;

import app.effect.EffectPlayer;
import app.input.touch.KeyState;
import app.input.touch.TouchInput;
import app.leaderboard.LeaderboardManager;
import app.leaderboard.MusicPlayer;
import app.leaderboard.ScreenTransition;
import app.loop.FrameClock;
import app.loop.FrameLimiter;
import app.loop.GameLoop;
import app.render.sprite.BitmapFont;
import app.render.sprite.Renderer;
import app.render.sprite.SpriteManager;
import app.tables2.StringTable;

public final class LevelScene {
   /**
    * lastTime holds the previous frame's real time; accumulator carries leftover milliseconds
    * smaller than one 4 ms step into the next frame.
    */
   private static long lastTime;
   private static long accumulator;
   private static int levelIndex;
   private static int[] settings = new int[]{3, 0, 0, '\uffff', '\uffff', 1, 0};
   private static final short[] sceneIds = new short[]{-9872, 13858, 24551};
   private static EffectPlayer current;
   /**
    * Set when the effect ends while no transition is active, or when key 1 is pressed. After that,
    * update only waits for the transition to end before changing state.
    */
   private static boolean finished;
   private static boolean promptShown;

   public static void enter(int level) {
      TouchInput.setRegions(0, settings);
      levelIndex = level;
      finished = false;
      MusicPlayer.playState(2, 24576);
      // level must be 0 to 2 because sceneIds has three entries; any other value throws
      // ArrayIndexOutOfBoundsException.
      current = EffectPlayer.load(sceneIds[levelIndex]);
      current.rewind();
      ScreenTransition.start(1, 1, 100);
      promptShown = false;
      lastTime = FrameClock.getRealTime();
      accumulator = 0L;
   }

   public static void exit() {
      current.fastForward();
      current = null;
      SpriteManager.unloadRange(623, 41);
      TouchInput.setRegions(-1, (int[])null);
   }

   public static void update() {
      long now = FrameClock.getRealTime();
      long elapsed = now - lastTime;
      // The 500 ms cap limits catch-up after a stall to 125 steps.
      if (elapsed > 500L) {
         elapsed = 500L;
      }

      lastTime = now;
      accumulator += elapsed;

      // advance the simulation in fixed 4 ms steps
      while (accumulator >= 4L) {
         ScreenTransition.tick(4);
         current.update(4);
         if (!ScreenTransition.isActive() && !finished && current.isFinished()) {
            finished = true;
         }

         // Example: 10 ms accumulated runs two steps and leaves 2 ms for the next frame.
         accumulator -= 4L;
      }

      Renderer.setColor(0);
      Renderer.fillScreen();
      current.centerNodes();
      // blinking prompt at the bottom of the screen
      if (FrameClock.getTime() % 500L < 250L) {
         // Visible for the first 250 ms of every 500 ms. The x is (480 - width) >> 1 because
         // subtraction binds tighter than the shift, which centres the text; y places it one glyph
         // height above 320.
         Renderer.drawText(480 - BitmapFont.textWidth(StringTable.getString(0), 1) >> 1, 320 - BitmapFont.glyphHeight[1], StringTable.getString(0), 1);
      }

      ScreenTransition.render();
      if (!finished) {
         if (!ScreenTransition.isActive()) {
            // promptShown makes track 0 start only once, on the first frame with no transition
            // running.
            if (!promptShown) {
               promptShown = true;
               MusicPlayer.playTrack(0, false);
            }

            if (KeyState.isJustPressed(1)) {
               MusicPlayer.requestStop();
               ScreenTransition.start(1, 2, 100);
               finished = true;
            }
         }
      } else if (!ScreenTransition.isActive()) {
         GameLoop.setState(2, 0);
      }

      // Receives the capped frame time, not only the part consumed by the 4 ms steps.
      MusicPlayer.update((int)elapsed);
      LeaderboardManager.update((int)elapsed);
      FrameLimiter.limitFrameRate();
   }
}
