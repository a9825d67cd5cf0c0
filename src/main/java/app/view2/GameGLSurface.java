/*
 * Acts as its own GL renderer and runs the game on the render thread. onDrawFrame steps through
 * phases. The first frame clears to black, the second initializes touch input, the game loop and
 * angle tables, and later frames call GameLoop.updateFrame repeatedly. That loop stops when it
 * reports done or the surface is paused, and exits the activity when either game state becomes -1.
 * Key and touch input is ignored until initialization has run. Pause and resume forward to the
 * audio mixer, media pool and game clock.
 */
package app.view2;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.achievement.CollisionResolver;
import app.achievement.ServiceGroup;
import app.achievement.ServiceRegistry;
import app.audio2.AudioEngine;
import app.audio2.MediaPool;
import app.graphics2.GraphicsBridge;
import app.graphics2.TextureStore;
import app.input2.KeyState;
import app.input2.TouchInput;
import app.tables.AngleTable;
import app.timing.GameClock;
import app.timing.GameLoop;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMGLSurface;
import dk.torlatro.android.PMOS;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GameGLSurface extends PMGLSurface {
   /**
    * Takes the values 0, 1 and 3; above 1 means game initialization has run and frames update the
    * game.
    */
   private int phase;
   private boolean paused;

   public GameGLSurface(Context context) {
      super(context);
      this.phase = 0;
      this.setEGLConfigChooser(true);
      this.setRenderer(this);
      PMOS.determineAPI();
      AudioEngine.init();
   }

   @Override
   public final boolean isPaused() {
      return this.paused;
   }

   @Override
   public final void onActivityDestroy() {
      GraphicsBridge.deinitGraphics();
      AudioEngine.shutdown();
   }

   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      ServiceGroup group = ServiceRegistry.getServiceGroup();
      // The result goes to the registered game service, cast to CollisionResolver, and only when a
      // service group exists.
      if (group != null) {
         ((CollisionResolver) group.gameService).resultHandler.handleResult(requestCode, resultCode, data);
      }

   }

   @Override
   public final void onDrawFrame(GL10 gl) {
      if (!this.paused) {
         GraphicsBridge.beginFrame();
      }

      // Initialization waits until the second frame, so one cleared black frame is drawn first.
      switch (this.phase) {
         case 0:
            this.phase = 1;
            GraphicsBridge.setBlackColor();
            GraphicsBridge.clearFrame();
            break;
         case 1:
            TouchInput.initialize();
            GameLoop.initGame();
            AngleTable.initTables();
            this.phase = 3;
            break;
      }

      if (this.phase > 1) {
         boolean done = false;

         // Repeats game updates within one drawn frame until updateFrame returns true, breaking
         // early if paused.
         while (!done) {
            if (this.paused) {
               break;
            }

            TouchInput.dispatchFrame();
            done = GameLoop.updateFrame();
            // A state of -1 in either field ends the activity from inside the render loop.
            if (GameLoop.targetState == -1 || GameLoop.currentState == -1) {
               PMActivity.exit();
               break;
            }
         }

         GraphicsBridge.markClean();
      }
   }

   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      // Returns true, consuming the key, before initialization and for key code 84; otherwise
      // KeyState decides.
      return this.phase <= 1 ? true : (keyCode == 84 ? true : KeyState.onKeyDown(event));
   }

   @Override
   public final boolean onKeyUp(int keyCode, KeyEvent event) {
      return this.phase <= 1 ? true : (keyCode == 84 ? true : KeyState.onKeyUp(event));
   }

   @Override
   public final void onPause() {
      super.onPause();
      if (AudioEngine.mixer != null) {
         AudioEngine.mixer.pause();
      }

      MediaPool.pauseAll();
      GameClock.pause();
   }

   @Override
   public final void onResume() {
      super.onResume();
      MediaPool.resumeAll();
      if (AudioEngine.mixer != null) {
         AudioEngine.mixer.resume();
      }

      GameClock.resume();
   }

   @Override
   public final void onSurfaceChanged(GL10 gl, int width, int height) {
      // Centres an 854 by 480 area in the surface; a 1280 by 720 surface gives offsets 213 and
      // 120, and smaller surfaces give negative offsets.
      TouchInput.offsetX = (width - 854) / 2;
      TouchInput.offstY = (height - 480) / 2;
      DisplayMetrics metrics = new DisplayMetrics();
      PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      // Any display density above 1.0 selects high-resolution graphics.
      boolean hires = metrics.density > 1.0F;
      GraphicsBridge.setScreen(TouchInput.offsetX, TouchInput.offstY, hires);
   }

   @Override
   public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      GraphicsBridge.setGl(gl);
      GraphicsBridge.initGraphics();
      // Phase 3 here means the surface was recreated after initialization, so the screen is
      // cleared and stored textures are released.
      if (this.phase == 3) {
         GraphicsBridge.setBlackColor();
         GraphicsBridge.clearFrame();
         TextureStore.releaseTextures();
      }

   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      if (this.phase > 1) {
         TouchInput.onTouchEvent(event);
         // On API levels below 5, each touch event holds the calling thread for 10 ms, which
         // limits how often events arrive.
         if (PMOS.API_LEVEL < 5) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               ;
            }
         }
      }

      return true;
   }

   @Override
   public final void setPaused(boolean value) {
      this.paused = value;
   }
}
