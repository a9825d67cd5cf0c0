/*
 * Shows a level intro animation. initLevelTrack loads the animation picked by level from
 * levelTrackIds, starts music and starts an incoming slide. refreshLevelTrack runs each frame: it
 * steps the animation in 4 ms steps and draws it under a blinking prompt. Once any slide has ended
 * and the animation has finished or key 1 was pressed, it moves GameLoop to state 2. releaseTrack
 * reverses the setup. All three share levelMusic, so initLevelTrack must run before the other two.
 */
package app.game2;

import app.anim.Animation;
import app.game.engine.LeaderboardManager;
import app.game.engine.MusicPlayer;
import app.game.engine.SlideTransition;
import app.graphics2.FontData;
import app.graphics2.GraphicsBridge;
import app.graphics2.TextureStore;
import app.input2.KeyState;
import app.input2.TouchInput;
import app.tables.StringTable;
import app.timing.FrameLimiter;
import app.timing.GameClock;
import app.timing.GameLoop;

public final class LevelScreen {
   private static long frameTime;
   private static long logicAccum;
   private static boolean levelDone;
   private static boolean introShown;
   private static int levelIndex;
   private static Animation levelMusic;
   private static int[] audioConfig = new int[]{3, 0, 0, 65535, 65535, 1, 0};
   /**
    * Indexed by level, so only levels 0 to 2 are valid; any other index throws
    * ArrayIndexOutOfBoundsException.
    */
   private static final short[] levelTrackIds = new short[]{-9872, 13858, 24551};

   public static void releaseTrack() {
      // Pairs with the applyCameraTrackInverse call made when the animation was loaded.
      levelMusic.applyCameraTrack();
      levelMusic = null;
      TextureStore.unloadRange(623, 41);
      TouchInput.setRegions(-1, (int[])null);
   }

   public static void initLevelTrack(int level) {
      TouchInput.setRegions(0, audioConfig);
      levelIndex = level;
      levelDone = false;
      MusicPlayer.play(2, 24576);
      levelMusic = Animation.load(levelTrackIds[levelIndex]);
      levelMusic.applyCameraTrackInverse();
      SlideTransition.start(1, 1, 100);
      // Cleared so that the first frame after the incoming slide plays track 0 exactly once.
      introShown = false;
      frameTime = GameClock.now();
      logicAccum = 0L;
   }

   public static void refreshLevelTrack() {
      long now = GameClock.now();
      long elapsed = now - frameTime;
      if (elapsed > 500L) {
         elapsed = 500L;
      }

      frameTime = now;

      // Logic runs in fixed 4 ms steps.
      for(logicAccum += elapsed; logicAccum >= 4L; logicAccum -= 4L) {
         SlideTransition.update(4);
         levelMusic.update(4);
         // The animation can only finish the level once the incoming slide is over.
         if (!SlideTransition.isActive() && !levelDone && levelMusic.isFinished()) {
            levelDone = true;
         }
      }

      GraphicsBridge.setColor(0);
      GraphicsBridge.fillScreen();
      levelMusic.centerSprites();
      // Blinking prompt at the bottom of the screen.
      if (GameClock.getGameTime() % 500L < 250L) {
         // Shift binds looser than minus, so x is (854 - text width) / 2, which centers the text;
         // y puts the line against the bottom edge.
         GraphicsBridge.drawText(854 - FontData.measureText(StringTable.getString(0), 1) >> 1, 480 - FontData.lineHeight[1], StringTable.getString(0), 1);
      }

      SlideTransition.draw();
      if (!levelDone) {
         if (!SlideTransition.isActive()) {
            if (!introShown) {
               introShown = true;
               MusicPlayer.playTrack(0, false);
            }

            // Skipping with key 1 stops the music and starts an outgoing slide, and the state
            // change waits for that slide to end. A finished animation starts no slide, so it
            // changes state on the next frame with no slide running.
            if (KeyState.isPressedThisFrame(1)) {
               MusicPlayer.requestStop();
               SlideTransition.start(1, 2, 100);
               levelDone = true;
            }
         }
      } else if (!SlideTransition.isActive()) {
         GameLoop.setState(2, 0);
      }

      MusicPlayer.tick((int)elapsed);
      LeaderboardManager.pump((int)elapsed);
      FrameLimiter.limitFrameRate();
   }
}
