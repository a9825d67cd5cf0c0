/*
 * Runs the game on a GL surface that is its own renderer. The renderer callbacks set up graphics,
 * centre a fixed 1280x752 play area, and start the game in stages over the first two frames. After
 * that, each frame goes to FrameController. The state field moves 0 → 1 → 3, and touch and key
 * input are ignored until it passes 1. The lifecycle callbacks pause and resume sound mixing, the
 * media players and the frame clock. Activity results are passed to the target of the current
 * ViewScroller handle.
 */
package app.game.engine.core.view;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMGLSurface;
import dk.torlatro.android.PMOS;

import gl.texture.GraphicsRenderer;
import gl.texture.TextureCache;
import input2.KeyState;
import input2.TouchInput;
import e.a.a.a.timing.FrameClock;
import e.a.a.a.timing.FrameController;
import app.util.tables.AngleTable;
import app.game.engine.core.scene.ActivityHandle;
import app.game.engine.core.scene.CollisionResolver;
import app.game.engine.core.scene.ViewScroller;
import audio.MediaPlayerPool;
import audio.SoundManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GameSurface extends PMGLSurface {

    /**
     * Start-up stage: 0 before the first frame, 1 after the black frame, and 3 once input, frame
     * controller and angle tables are initialised. No code here sets 2, so "state > 1" means
     * start-up is complete.
     */
    private int state;
    /**
     * Set only through setPaused. While true, onDrawFrame neither begins a frame nor runs the
     * update loop.
     */
    private boolean paused;

    public GameSurface(Context context) {
        super(context);
        state = 0;
        setEGLConfigChooser(true);

        setRenderer(this);
        // Decide on the version of the Android API.
        PMOS.determineAPI();

        SoundManager.init();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GraphicsRenderer.setGl(gl);
        GraphicsRenderer.init();

        // State 3 means start-up already ran, so this is a second surface creation. The screen is
        // cleared to black and every cached texture is unloaded.
        if (state == 3) {
            GraphicsRenderer.setBlack();
            GraphicsRenderer.clear();
            TextureCache.unloadAll();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // center the 1280x752 game area on the screen
        TouchInput.offsetX = (width - 1280) / 2;
        // Negative when the screen is smaller than the play area. For example, 1280x800 gives
        // offsetX 0 and offsetY (800-752)/2 = 24.
        TouchInput.offsetY = (height - 752) / 2;

        DisplayMetrics disMetrics = new DisplayMetrics();
        PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(disMetrics);
        // Any density above 1 is treated as a high-density display.
        boolean hdDisplay = disMetrics.density > 1;

        GraphicsRenderer.setScreen(TouchInput.offsetX, TouchInput.offsetY, hdDisplay);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!paused) {
            GraphicsRenderer.beginFrame();
        }

        // The first frame only paints black. Initialisation runs on the second frame, so a blank
        // screen shows before the table setup.
        switch (state) {
            case 0:
                state = 1;
                GraphicsRenderer.setBlack();
                GraphicsRenderer.clear();
                break;

            case 1:
                TouchInput.init();
                FrameController.initialize();
                AngleTable.initTables();
                state = 3;
                break;
        }

        if (state > 1) {
            boolean drawn = false;

            // Repeats update steps until FrameController.update reports a drawn frame, so steps
            // that draw nothing don't end the GL frame. The loop stops early when paused is set.
            while (!drawn && !paused) {
                TouchInput.update();
                drawn = FrameController.update();

                // A mode or state of -1 from the controller ends the activity.
                if (FrameController.mode == -1 || FrameController.state == -1) {
                    PMActivity.exit();
                    break;
                }
            }

            GraphicsRenderer.clearDirty();
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    //Lifecycle
    @Override
    public void onPause() {
        super.onPause();

        // The mixer thread can still be null, hence the check on both pause and resume.
        if (SoundManager.mixerThread != null) {
            SoundManager.mixerThread.pauseMixing();
        }

        MediaPlayerPool.pauseAll();
        FrameClock.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume undoes onPause in reverse order: players, then mixer, then clock.
        MediaPlayerPool.resumeAll();

        if (SoundManager.mixerThread != null) {
            SoundManager.mixerThread.resumeMixing();
        }

        FrameClock.resume();
    }

    //Input
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches before start-up completes are dropped but still reported as handled. Below API
        // level 5 the calling thread sleeps 10 ms after each event, which slows the rate of touch
        // events.
        if (state > 1) {
            TouchInput.onTouchEvent(event);
            if (PMOS.API_LEVEL < 5) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys before start-up, and the search key at any time, are consumed without reaching
        // KeyState.
        return state <= 1 || keyCode == KeyEvent.KEYCODE_SEARCH ? true : KeyState.handleKeyDown(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return state <= 1 || keyCode == KeyEvent.KEYCODE_SEARCH ? true : KeyState.handleKeyUp(event);
    }

    @Override
    public void onActivityDestroy() {
        GraphicsRenderer.deinit();
        SoundManager.shutdown();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityHandle h = ViewScroller.getCurrent();

        // Nothing happens when no handle is current. Otherwise the handle's target must be a
        // CollisionResolver for the cast to succeed.
        if (h != null) {
            ((CollisionResolver) h.target).resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
