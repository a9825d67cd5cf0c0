package app.view3;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.activity.ActivityDispatcher;
import app.activity.ActivityHolder;
import app.activity.ActivityRegistry;
import app.input.touch.KeyState;
import app.input.touch.TouchInput;
import app.loop.FrameClock;
import app.loop.GameLoop;
import app.render.sprite.Renderer;
import app.render.sprite.SpriteManager;
import app.tables2.TrigTable;
import audio.sound.AudioManager;
import audio.sound.SoundPool;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMGLSurface;
import dk.torlatro.android.PMOS;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's OpenGL ES rendering surface.
 *
 * Acts as its own renderer: onDrawFrame() drives the game loop,
 * touch input is forwarded to TouchInput and key input to KeyState.
 *
 * Lifecycle:
 *   1st render frame (state 0): clear to black, go to state 1
 *   2nd render frame (state 1): init input, game loop, trig tables,
 *     transition to main loop
 *   3rd+ frames (state 3): run the game update/render loop
 */
public final class GameView extends PMGLSurface {

    private boolean paused;
    private int state = 0;

    public GameView(Context context) {
        super(context);

        // Request an EGL config with a depth buffer
        setEGLConfigChooser(true);

        // Set ourselves as the renderer -- all drawing will go
        // through GameView.onDrawFrame()
        setRenderer(this);

        // Determine the Android API level for API-specific fallbacks
        PMOS.determineAPI();

        // Initialize audio
        AudioManager.init();
    }

    @Override
    public final boolean isPaused() {
        return paused;
    }

    /**
     * Called when the activity is destroyed. Releases renderer
     * and audio resources.
     */
    @Override
    public final void onActivityDestroy() {
        Renderer.deinit();
        AudioManager.shutdown();
    }

    /**
     * Forwards activity results to the registered dispatcher's
     * result handler, if any.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityHolder holder = ActivityRegistry.current();
        if (holder != null) {
            ((ActivityDispatcher) holder.value).resultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The main render callback, called on the GL thread for every
     * frame.
     *
     * Frame 0 (state 0): Clear screen to black.
     *
     * Frame 1 (state 1): Initialize input, game loop, and trig
     *   tables. Transition to state 3.
     *
     * Frame 2+ (state 3): Poll input and run the game state
     *   machine until it reports the frame done, the view is
     *   paused, or the game asks to exit.
     */
    @Override
    public final void onDrawFrame(GL10 gl) {
        if (!paused) {
            Renderer.beginFrame();
        }

        switch (state) {
            case 0: // Phase 1 -- black screen
                // Advances first, so the black clear happens only once, on the very first frame.
                state = 1;
                Renderer.setBlackColor();
                Renderer.clear();
                break;
            case 1: // Phase 2 -- init core systems
                TouchInput.init();
                // Runs on the GL thread after a frame has been drawn, so initialisation that draws
                // has a live context.
                GameLoop.initGame();
                TrigTable.init();
                // Jumps straight to 3; state 2 is never used, and everything checks state > 1.
                state = 3;
                break;
            default:
                break;
        }

        // Also runs on the init frame, once state has become 3.
        if (state > 1) {
            // Running in the main game loop
            boolean paused = false;
            // The local flag means this frame is done; the field is the view's external pause,
            // checked again after every step.
            while (!paused && !this.paused) {
                // Poll touch input events into the state arrays
                TouchInput.update();
                // Run one step of the game state machine
                paused = GameLoop.updateState();

                // If GameLoop says to exit, trigger Activity shutdown
                if (GameLoop.nextState == -1 || GameLoop.currentState == -1) {
                    PMActivity.exit();
                    break;
                }
            }

            Renderer.clearDirtyFlag();
        }
    }

    /**
     * Routes key-down events to KeyState tracking.
     *
     * Keys are only tracked once the main game loop is running
     * (state > 1); before that, all keys are consumed.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (state <= 1) {
            return true;
        }
        // 84 is KeyEvent.KEYCODE_SEARCH; returning true consumes it so the system search UI does
        // not open.
        if (keyCode == 84) return true;       // KEYCODE_SEARCH: ignore
        return KeyState.onKeyDown(event);
    }

    /**
     * Routes key-up events to KeyState tracking.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (state <= 1) {
            return true;
        }
        if (keyCode == 84) return true;       // KEYCODE_SEARCH: ignore
        return KeyState.onKeyPressed(event);
    }

    /**
     * Pauses the view:
     *   1. Pauses the mixer, if any
     *   2. Pauses all sound players
     *   3. Freezes the FrameClock
     */
    @Override
    public final void onPause() {
        super.onPause();
        // The mixer may not exist, depending on what AudioManager.init created.
        if (AudioManager.mixer != null) {
            AudioManager.mixer.pause();
        }
        SoundPool.pauseAll();
        FrameClock.pause();
    }

    /**
     * Resumes after pause. Counterpart to onPause().
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Resume runs in the reverse order of onPause, sound pool first, then mixer.
        SoundPool.resumeAll();
        if (AudioManager.mixer != null) {
            AudioManager.mixer.resume();
        }
        FrameClock.resume();
    }

    /**
     * Called when the surface dimensions change, including the
     * initial creation. 'width' and 'height' are the pixel
     * dimensions of the surface.
     *
     * The game surface is centered within the display.
     * TouchInput.offsetX/Y tell the input system where the game
     * surface starts so touch coordinates can be mapped to
     * game-space. DisplayMetrics.density is queried to detect
     * high-density screens.
     */
    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // Center the game surface on the display
        TouchInput.offsetX = (width - 240 * 2) / 2;
        TouchInput.offsetY = (height - 160 * 2) / 2;

        DisplayMetrics metrics = new DisplayMetrics();
        PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only density above 1.0 counts as scaled; exactly 1.0 does not.
        boolean dpiScaled = metrics.density > 1.0f;

        Renderer.setScreen(TouchInput.offsetX, TouchInput.offsetY, dpiScaled);
    }

    /**
     * Called when the GL surface is first created or recreated.
     * Stores the GL interface for the renderer, then initializes
     * the Renderer.
     *
     * If the main loop was already running, the screen is cleared
     * and the sprite manager is reset.
     */
    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The context is set before init() because init() issues GL calls.
        Renderer.setGlContext(gl);
        Renderer.init();
        // A recreated surface loses its GL textures, so sprites are released for reloading.
        if (state == 3) {
            // We were already in the main loop when the surface
            // was recreated -- reset to clean state
            Renderer.setBlackColor();
            Renderer.clear();
            SpriteManager.releaseAll();
        }
    }

    /**
     * Routes touch events to TouchInput once the main loop has
     * started. On API < 5, sleeps 10ms after each event to
     * throttle the touch event rate.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (state > 1) {
            TouchInput.onTouchEvent(event);
            // Below API 5 the thread is slept to keep touch events from flooding the game.
            if (PMOS.API_LEVEL < 5) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // Interrupt is fine -- just continue
                }
            }
        }
        // Always consumes the event, even before input is initialised.
        return true;
    }

    @Override
    public final void setPaused(boolean paused) {
        this.paused = paused;
    }
}
