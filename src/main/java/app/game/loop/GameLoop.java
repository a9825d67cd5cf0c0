/*
 * Runs the main menu screen: init loads its sprite ranges, enables sound group 1, sets up
 * SceneManager and pushes a first scene, and shutdown releases the same resources. Each frame,
 * update measures real elapsed time and runs the countdown, scenes and particles in fixed 4 ms
 * steps. It then draws and watches for a pending scene pop, which it turns into a GameController
 * state change once a closing countdown ends. The touch methods scale incoming coordinates and
 * pass them to SceneManager. init must run before the first update, because update reads lastTime
 * and pendingTime from it.
 */
package app.game.loop;

import app.engine.FrameLimiter;
import app.engine.GameController;
import app.engine.GameTimer;
import app.game.effects.Notice;
import a.a.a.b.flags.Flags;
import app.graphics.SpriteManager;
import app.input.TouchInput;
import app.render.Countdown;
import app.render.KeyState;
import app.render.LeaderboardManager;
import app.render.MusicPlayer;
import app.render.ParticleSystem;
import app.render.SoundGroups;
import app.screen.SceneManager;

public final class GameLoop {

    private static long lastTime;
    private static long pendingTime;
    private static boolean exiting;
    private static int[] touchLayout = new int[]{2, 0, 0, 65535, 65535, 1, 0};

    public static void init() {
        TouchInput.setLayout(0, touchLayout);
        exiting = false;
        SpriteManager.preloadRange(550, 4);
        SpriteManager.preloadRange(554, 44);
        SpriteManager.preloadRange(598, 23);
        SpriteManager.preloadRange(463, 87);
        SpriteManager.preloadRange(458, 5);
        SoundGroups.enableGroup(1);
        MusicPlayer.setState(2, 24576);
        SceneManager.initialize(0);
        // The first scene depends on extra flag 8: scene 1 is pushed when the flag is absent and
        // scene 0 when it is present.
        if (!Flags.hasExtraFlag(8)) {
            SceneManager.push(0x1);
        } else {
            SceneManager.push(0);
        }

        // Restarting the clock here makes the first update measure time from init, not from
        // whatever ran before.
        lastTime = GameTimer.now();
        pendingTime = 0;
    }

    public static void setMusicVolume(int key) {
        // The key goes straight to SceneManager.isKeyPressed, and the returned value is dropped.
        SceneManager.isKeyPressed(key);
    }

    public static void pressAt(int x, int y, int pointerId) {
        // Only pointer 0 (or a negative id) is used, and all touches are ignored while a countdown
        // runs.
        if (pointerId <= 0 && !Countdown.isRunning()) {
            // Coordinates arrive in a 0..65535 range and are scaled to an 800x480 space, so x =
            // 32768 gives 32768 * 800 >> 16 = 400.
            if (SceneManager.isPressed(x * 800 >> 16, y * 480 >> 16)) {
                return;
            }
        }
    }

    public static void shutdown() {
        SceneManager.release();
        MusicPlayer.unloadTracks();
        SoundGroups.disableGroup(1);
        SpriteManager.unloadRange(463, 87);
        SpriteManager.unloadRange(550, 4);
        SpriteManager.unloadRange(554, 44);
        SpriteManager.unloadRange(598, 23);
        SpriteManager.unloadRange(458, 5);
        TouchInput.setLayout(-1, null);
    }

    public static void setSoundVolume(int key) {
        SceneManager.isKeyReleased(key);
    }

    public static void hoverAt(int x, int y, int pointerId) {
        if (pointerId <= 0 && !Countdown.isRunning()) {
            if (SceneManager.isHeld(x * 800 >> 16, y * 480 >> 16)) {
                return;
            }
        }
    }

    public static void update() {
        long now = GameTimer.now();
        long elapsed = now - lastTime;
        // The clamp caps catch-up work: after a 2 s stall elapsed becomes 500, so at most 125
        // fixed steps run in one frame.
        if (elapsed > 500) {
            elapsed = 500;
        }

        lastTime = now;
        pendingTime += elapsed;
        KeyState.poll();

        // Advance the simulation in fixed 4 ms steps.
        while (pendingTime >= 4) {
            Countdown.tick(4);
            SceneManager.update(4);
            ParticleSystem.update(4, null);
            // Time under 4 ms carries over to the next frame, so elapsed 10 runs two steps and
            // leaves 2 ms pending.
            pendingTime -= 4;
        }

        SceneManager.render();
        Countdown.draw();
        SceneManager.renderBanner();
        Notice.draw();
        // Exit runs in two phases: the first pending pop seen with no countdown starts a closing
        // countdown and sets exiting. Later frames wait for that countdown to finish before
        // switching state.
        if (!exiting) {
            if (!Countdown.isRunning() && SceneManager.isPopPending()) {
                exiting = true;
                Countdown.start(1, 2, 100);
            }
        } else if (!Countdown.isRunning()) {
            int result = SceneManager.getPopPending();
            // A result of 0 or more goes to state 0 with that result, and -1 goes to state 1. Any
            // other negative value changes nothing, so the check repeats every frame.
            if (result >= 0) {
                GameController.setState(0, result);
            } else if (result == -1) {
                GameController.setState(1, 0);
            }
        }

        // These subsystems get the clamped real elapsed time once per frame, not the fixed 4 ms
        // steps.
        MusicPlayer.update((int) elapsed);
        Notice.update((int) elapsed);
        LeaderboardManager.processCommands((int) elapsed);
        FrameLimiter.limitFrameRate();
    }

    public static void releaseAt(int x, int y, int pointerId) {
        if (pointerId <= 0 && !Countdown.isRunning()) {
            if (SceneManager.isReleased(x * 800 >> 16, y * 480 >> 16)) {
                return;
            }
        }
    }
}
