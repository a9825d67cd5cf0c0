/*
 * An OpenGL surface that acts as its own renderer and drives the game loop from onDrawFrame. The
 * first frame clears the screen, the second initialises input, the controller and the trig table,
 * and later frames call GameController.update repeatedly until it reports done or the surface is
 * paused. The activity exits when either controller state is -1. Key and touch input go to the
 * game only after start-up, and pause and resume forward to the audio, the media players and the
 * timer.
 */
package app.view;

import app.audio.AudioManager;
import app.audio.MediaPlayerPool;
import app.engine.GameController;
import app.engine.GameTimer;
import app.game.FacebookService;
import app.game.GameClient;
import app.game.GameSession;
import app.graphics.GlGraphics;
import app.graphics.SpriteManager;
import app.input.KeyState;
import app.input.TouchInput;
import app.math.TrigTable;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMGLSurface;
import dk.torlatro.android.PMOS;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GameSurface extends PMGLSurface {
 private int state;
 private boolean paused;

 public GameSurface(Context context) {
  super(context);
  // 0 = clear pending, 1 = initialisation pending, 3 = running.
  state = 0;
  setEGLConfigChooser(true);
  setRenderer(this);
  PMOS.determineAPI();
  AudioManager.initialize();
 }

 @Override
 public final boolean isPaused() {
  return paused;
 }

 @Override
 public final void onActivityDestroy() {
  GlGraphics.deinit();
  AudioManager.shutdown();
 }

 @Override
 public final void onActivityResult(int requestCode, int resultCode, Intent data) {
  GameSession session = GameClient.getInstance();
  if (session != null) ((FacebookService) session.social).session.authorizeCallback(requestCode, resultCode, data);
 }

 @Override
 public final void onDrawFrame(GL10 gl) {
  // The state switch and setDirty still run while paused; only beginFrame and the update loop are
  // skipped.
  if (!paused) {
   GlGraphics.beginFrame();
  }

  switch (state) {
   case 0:
    state = 1;
    GlGraphics.setBlack();
    GlGraphics.clear();
    break;
   case 1:
    TouchInput.resetSlots();
    GameController.initialize();
    TrigTable.init();
    state = 3;
    break;
  }

  if (state > 1) {
   boolean done = false;
   // One frame can run several update steps; the loop ends when update returns true or paused is
   // set.
   while (!done && !paused) {
    TouchInput.update();
    done = GameController.update();
    if (GameController.state == -1 || GameController.currentState == -1) {
     PMActivity.exit();
     break;
    }
   }
   GlGraphics.setDirty();
  }
 }

 @Override
 public final boolean onKeyDown(int keyCode, KeyEvent event) {
  if (state <= 1) {
   return true;
  }

  // Key code 84 is consumed here and never reaches KeyState.
  if (keyCode == 84) {
   return true;
  }
  return KeyState.handleKeyDown(event);
 }

 @Override
 public final boolean onKeyUp(int keyCode, KeyEvent event) {
  if (state <= 1) {
   return true;
  }

  if (keyCode == 84) {
   return true;
  }
  return KeyState.handleKeyUp(event);
 }

 @Override
 public final void onPause() {
  super.onPause();
  // Pausing stops the audio thread before the media players; resuming reverses that order.
  if (AudioManager.audioThread != null) AudioManager.audioThread.pauseAndWait();
  MediaPlayerPool.pauseAll();
  GameTimer.pause();
 }

 @Override
 public final void onResume() {
  super.onResume();
  MediaPlayerPool.resumeAll();
  if (AudioManager.audioThread != null) AudioManager.audioThread.resumeAndWait();
  GameTimer.resume();
 }

 @Override
 public final void onSurfaceChanged(GL10 gl, int width, int height) {
  // Centres an 800×480 area. A 1280×720 screen gives offsets 240 and 120, and a smaller screen
  // gives negative offsets.
  TouchInput.offsetX = (width - 800) / 2;
  TouchInput.offsetY = (height - 480) / 2;
  DisplayMetrics metrics = new DisplayMetrics();
  PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
  boolean highDensity = false;
  if (metrics.density > 1.0F) {
   highDensity = true;
  }

  GlGraphics.setScreen(TouchInput.offsetX, TouchInput.offsetY, highDensity);
 }

 @Override
 public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
  GlGraphics.setGl(gl);
  GlGraphics.initGraphics();
  // State 3 means the game was already running when this surface was created, so sprite textures
  // are released and the screen is cleared.
  if (state == 3) {
   GlGraphics.setBlack();
   GlGraphics.clear();
   SpriteManager.releaseAllTextures();
  }
 }

 @Override
 public final boolean onTouchEvent(MotionEvent event) {
  if (state > 1) {
   TouchInput.handleTouch(event);
   // On API levels below 5, each touch event is followed by a 10 ms sleep.
   if (PMOS.API_LEVEL < 5) {
    try {
     Thread.sleep(10L);
    } catch (InterruptedException ignored) {
    }
   }
  }
  return true;
 }

 @Override
 public final void setPaused(boolean paused) {
  this.paused = paused;
 }
}
