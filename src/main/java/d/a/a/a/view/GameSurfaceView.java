/*
 * Runs the game on a GL surface view that is registered as its own renderer. Construction sets up
 * the EGL config, the OS level and audio. The first draw clears to black, the second sets up touch
 * input, the game loop and the sine table, and later draws run the game loop until it reports a
 * finished update. Input reaches KeyInput and TouchInput only after that start-up, while the
 * pause, resume and surface callbacks keep audio, clock, textures and screen offsets in step with
 * the activity.
 */
package d.a.a.a.view;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import game.engine.core.platform.activity.ActivityHandler;
import game.engine.core.platform.activity.ActivityRegistry;
import game.engine.core.platform.activity.ResultDispatcher;
import d.a.a.a.audio.AudioPlayer;
import d.a.a.a.audio.SoundEffects;
import d.a.a.a.graphics.Renderer;
import d.a.a.a.graphics.TextureManager;
import input.KeyInput;
import input.TouchInput;
import app.timing2.GameClock;
import app.timing2.GameLoop;
import app.util2.SinTable;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMGLSurface;
import dk.torlatro.android.PMOS;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GameSurfaceView extends PMGLSurface {
    /**
     * Start-up step: 0 before the first frame, 1 after it, 3 once everything is set up.
     */
    private int stage;
    /**
     * Set through setPaused; while true, frames skip beginFrame and the update loop.
     */
    private boolean paused;

    public GameSurfaceView(Context context) {
        super(context);
        this.stage = 0;
        this.setEGLConfigChooser(true);
        this.setRenderer(this);
        PMOS.determineAPI();
        AudioPlayer.init();
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void onActivityDestroy() {
        Renderer.deinit();
        AudioPlayer.shutdown();
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityHandler activityHandler = ActivityRegistry.current();
        // The handler's source must be a ResultDispatcher, or the cast throws ClassCastException.
        if (activityHandler != null) {
            ((ResultDispatcher) activityHandler.source).listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void onDrawFrame(GL10 gl) {
        if (!this.paused) {
            Renderer.beginFrame();
        }

        switch (this.stage) {
            // A black frame is cleared here, and the set-up calls wait for the next frame.
            case 0:
                this.stage = 1;
                Renderer.setColorBlack();
                Renderer.clear();
                break;
            case 1:
                TouchInput.initPointers();
                GameLoop.init();
                SinTable.init();
                this.stage = 3;
                break;
            default:
                break;
        }

        if (this.stage > 1) {
            var updateFinished = false;
            // Calls update repeatedly within one frame until it returns true; a screen value of -1
            // ends the activity.
            while (!updateFinished && !this.paused) {
                TouchInput.updatePointers();
                updateFinished = GameLoop.update();
                if (GameLoop.nextScreen == -1 || GameLoop.currentScreen == -1) {
                    PMActivity.exit();
                    break;
                }
            }

            Renderer.clearDirty();
        }
    }

    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are consumed and ignored until start-up is done.
        if (this.stage <= 1) {
            return true;
        }

        // The search key is always consumed and never reaches KeyInput.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }

        return KeyInput.handleKeyDown(event);
    }

    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.stage <= 1) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }

        return KeyInput.handleKeyUp(event);
    }

    public final void onPause() {
        super.onPause();
        if (AudioPlayer.thread != null) {
            AudioPlayer.thread.pause();
        }

        SoundEffects.pauseAll();
        GameClock.pause();
    }

    public final void onResume() {
        super.onResume();
        SoundEffects.resumeAll();
        if (AudioPlayer.thread != null) {
            AudioPlayer.thread.resume();
        }

        GameClock.resume();
    }

    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // center the 960x540 playfield on the surface
        TouchInput.offsetX = (width - 960) / 2;
        // E.g. a 1280x720 surface gives offsets 160 and 90; a surface smaller than 960x540 gives
        // negative offsets.
        TouchInput.offsetY = (height - 540) / 2;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Any density above 1.0 counts as high density.
        boolean highDensity = displayMetrics.density > 1.0F;

        Renderer.setScreen(TouchInput.offsetX, TouchInput.offsetY, highDensity);
    }

    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Renderer.setGlContext(gl);
        Renderer.initGraphics();
        // A surface created again after start-up clears to black and drops every texture the
        // manager holds.
        if (this.stage == 3) {
            Renderer.setColorBlack();
            Renderer.clear();
            TextureManager.unloadAll();
        }
    }

    public final boolean onTouchEvent(MotionEvent event) {
        if (this.stage > 1) {
            TouchInput.onTouchEvent(event);
            // Below API level 5, each handled touch event sleeps the calling thread for 10 ms.
            if (PMOS.API_LEVEL < 5) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e1) {
                }
            }
        }


        // Every touch event is reported as handled, even during start-up.
        return true;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }
}
