/*
 * Hosts the main interactive scene: enter loads five texture ranges, enables a sound group and
 * pushes the first SceneManager scene, and exit releases the same ranges and group. Touch and key
 * callbacks are forwarded to SceneManager, with touch coordinates scaled to a 1280 by 752 screen
 * and ignored while a transition runs. update advances transition, scene and particles in fixed 4
 * ms steps, draws, and when SceneManager reports a pending switch starts a closing transition;
 * once that ends, the pending result chooses the next FrameController state. transitioning,
 * lastTick and tickAccumulator are static and shared by enter and update.
 */
package app.scene2;

import app.effects.ButtonState;
import app.effects.Leaderboard;
import app.effects.MusicPlayer;
import app.effects.ParticleSystem;
import app.effects.SoundEffects;
import app.effects.Transition;
import app.physics.sim.Toast;
import app.ui.menu.SceneManager;
import e.a.a.a.timing.FrameClock;
import e.a.a.a.timing.FrameController;
import e.a.a.a.timing.FrameLimiter;
import game.progress2.FlagBits;
import gl.texture.TextureCache;
import input2.TouchInput;

public final class PlayScene {

    private static long lastTick;
    private static long tickAccumulator;
    /**
     * True from the start of the closing transition until the frame that changes state; while set,
     * no new switch is started.
     */
    private static boolean transitioning;

    private static int[] touchRegions = {2, 0, 0, 0xFFFF, 0xFFFF, 1, 0};

    public static void enter() {
        TouchInput.setRegions(0, touchRegions);

        transitioning = false;

        // These ranges match the ones unloaded in exit, so adding a range here needs the same
        // range unloaded there.
        TextureCache.loadRange(550, 4);
        TextureCache.loadRange(554, 44);
        TextureCache.loadRange(598, 23);
        TextureCache.loadRange(463, 87);
        TextureCache.loadRange(458, 5);

        SoundEffects.enableGroup(1);
        MusicPlayer.changeState(2, 24576);

        SceneManager.initialize(0);
        // Local flag 8 selects which scene SceneManager starts on: scene 0 when set, scene 1
        // otherwise.
        if (!FlagBits.isLocalFlag(8)) {
            SceneManager.pushScene(1);
        } else {
            SceneManager.pushScene(0);
        }

        // Resetting the clock keeps the time spent loading textures out of the first update's step
        // count.
        lastTick = FrameClock.now();
        tickAccumulator = 0;
    }

    public static void setInputMode(int button) {
        SceneManager.onKeyDown(button);
    }

    /**
     * Only ids of 0 or below are handled, and nothing while a transition runs. x and y are scaled
     * as 16.16 fractions of the screen, e.g. x = 32768 gives 32768 * 1280 >> 16 = 640.
     */
    public static void pressAt(int x, int y, int id) {
        if (id <= 0 && !Transition.isActive()) {
            int px = x * 1280 >> 16;
            int py = y * 752 >> 16;
            if (SceneManager.onPress(px, py)) {
            }
        }
    }

    /**
     * Reverses enter: resources, music and the sound group are released, then the same texture
     * ranges are unloaded in a different order.
     */
    public static void exit() {
        SceneManager.releaseResources();
        MusicPlayer.stopAll();
        SoundEffects.disableGroup(1);

        TextureCache.unloadRange(463, 87);
        TextureCache.unloadRange(550, 4);
        TextureCache.unloadRange(554, 44);
        TextureCache.unloadRange(598, 23);
        TextureCache.unloadRange(458, 5);

        TouchInput.setRegions(-1, null);
    }

    public static void setSpeed(int button) {
        SceneManager.onKeyUp(button);
    }

    /**
     * Same filter and scaling as pressAt, e.g. y = 65536 maps to 752, the bottom edge.
     */
    public static void releaseAt(int x, int y, int id) {
        if (id <= 0 && !Transition.isActive()) {
            int scaledX = x * 1280 >> 16;
            int scaledY = y * 752 >> 16;
            if (SceneManager.onRelease(scaledX, scaledY)) {
            }
        }
    }

    public static void update() {
        long now = FrameClock.now();
        long frameTime = now - lastTick;

        // Clamping keeps a long stall to at most 125 steps of 4 ms in one frame.
        if (frameTime > 500) {
            frameTime = 500L;
        }

        lastTick = now;
        tickAccumulator += frameTime;

        // Key state is refreshed once per frame, before the fixed steps, so every step of a frame
        // sees the same keys.
        ButtonState.updateKeys();

        // run the simulation in fixed 4 ms steps
        while (tickAccumulator >= 4L) {
            Transition.tick(4);
            SceneManager.update(4);
            ParticleSystem.update(4, null);
            tickAccumulator -= 4L;
        }

        SceneManager.render();
        Transition.render();

        SceneManager.renderBanner();

        Toast.draw();

        if (!transitioning) {
            // A switch is only started when no transition is running, so an opening transition is
            // never cut short.
            if (!Transition.isActive() && SceneManager.isSwitchPending()) {
                transitioning = true;
                Transition.start(1, 2, 100);
            }
        } else if (!Transition.isActive()) {
            // A result of 0 or more becomes state 0 with that value, -1 becomes state 1; any other
            // negative value changes nothing and the scene stays in this branch.
            int targetChapter = SceneManager.getPendingResult();
            if (targetChapter >= 0) {
                FrameController.setState(0, targetChapter);
            } else if (targetChapter == -1) {
                FrameController.setState(1, 0);
            }
        }

        // Music, toasts and leaderboard run on the clamped frame time rather than in the 4 ms
        // steps.
        MusicPlayer.update((int) frameTime);
        Toast.update((int) frameTime);
        Leaderboard.advance((int) frameTime);

        FrameLimiter.limitFrame();
    }

    /**
     * Same filter and scaling as pressAt, forwarded as a drag.
     */
    public static void moveAt(int x, int y, int id) {
        if (id <= 0 && !Transition.isActive()) {
            int scaledX = x * 1280 >> 16;
            int scaledY = y * 752 >> 16;
            if (SceneManager.onDrag(scaledX, scaledY)) {
            }
        }
    }
}
