/*
 * Runs a screen driven by SceneManager. reset loads sprites, a sound group and music, installs
 * touch zones and picks the first scene from a progress flag. update runs fixed 4 ms simulation
 * steps, draws, and hands off to another screen once the scene reports a result. stop releases
 * what reset loaded and removes the touch zones. The touch callbacks scale 16.16 screen fractions
 * into a 960x540 space and are ignored while a wipe plays or when extra is positive.
 */
package app.loop2;

import app.effect2.Toast;
import app.game.menu.SceneManager;
import app.sound.KeyState;
import app.sound.LeaderboardManager;
import app.sound.MusicPlayer;
import app.sound.ParticleSystem;
import app.sound.SoundEffects;
import app.sound.Wipe;
import app.timing2.FrameLimiter;
import app.timing2.GameClock;
import d.a.a.a.graphics.TextureManager;
import game.progress.FlagBits;
import input.TouchInput;

public final class GameLoop {
    private static long lastTime;
    /**
     * Real milliseconds not yet simulated, always below 4 after update's loop.
     */
    private static long pending;
    /**
     * Becomes true once the closing wipe has been started, after which update waits for a scene
     * result.
     */
    private static boolean introDone;
    private static int[] zones = {2, 0, 0, 65535, 65535, 1, 0};

    public static void reset() {
        TouchInput.setZones(0, zones);
        introDone = false;
        TextureManager.loadSpriteRange(550, 4);
        TextureManager.loadSpriteRange(554, 44);
        TextureManager.loadSpriteRange(598, 23);
        TextureManager.loadSpriteRange(463, 87);
        TextureManager.loadSpriteRange(458, 5);
        SoundEffects.enableGroup(1);
        MusicPlayer.setState(2, 24576);
        SceneManager.enterMode(0);
        // Extra flag 8 decides which of the two scenes is shown first.
        if (!FlagBits.isExtraFlagSet(8)) {
            SceneManager.show(1);
        } else {
            SceneManager.show(0);
        }
        // The clock and backlog are reset so time spent loading is not simulated.
        lastTime = GameClock.getRealTime();
        pending = 0;
    }

    public static void setSoundLevel(int key) {
        SceneManager.onKeyPressed(key);
    }

    // Coordinates arrive as 16.16 fractions of the screen and are scaled to 960x540.
    public static void tapScaled(int x, int y, int extra) {
        if (extra > 0 || Wipe.isActive()) return;
        // Example: x 32768 gives 32768*960>>16 = 480, the middle of the screen.
        if (SceneManager.onTouchPressed(x * 960 >> 16, y * 540 >> 16)) return;
    }

    public static void stop() {
        SceneManager.reset();
        MusicPlayer.release();
        SoundEffects.disableGroup(1);
        TextureManager.unloadSpriteRange(463, 87);
        TextureManager.unloadSpriteRange(550, 4);
        TextureManager.unloadSpriteRange(554, 44);
        TextureManager.unloadSpriteRange(598, 23);
        TextureManager.unloadSpriteRange(458, 5);
        TouchInput.setZones(-1, null);
    }

    public static void setMusicLevel(int key) {
        SceneManager.onKeyReleased(key);
    }

    public static void releaseScaled(int x, int y, int extra) {
        if (extra > 0 || Wipe.isActive()) return;
        if (SceneManager.onTouchReleased(x * 960 >> 16, y * 540 >> 16)) return;
    }

    public static void update() {
        long now = GameClock.getRealTime();
        long delta = now - lastTime;
        // Gaps over 500 ms are capped, so one frame runs at most 125 steps.
        if (delta > 500) delta = 500;
        lastTime = now;
        pending += delta;
        KeyState.updateKeys();
        // Simulate in fixed 4 ms steps.
        while (pending >= 4) {
            Wipe.update(4);
            SceneManager.update(4);
            ParticleSystem.update(4, null);
            // Any remainder under 4 ms carries over to the next frame.
            pending -= 4;
        }
        SceneManager.draw();
        Wipe.render();
        SceneManager.drawBanner();
        Toast.draw();
        if (!introDone) {
            // The first time the scene reports a transition while no wipe plays, the closing wipe
            // starts.
            if (!Wipe.isActive() && SceneManager.isTransitioning()) {
                introDone = true;
                Wipe.start(1, 2, 100);
            }
        } else if (!Wipe.isActive()) {
            // A non-negative result opens screen 0 with that value, and -1 opens screen 1. Other
            // negative results keep this screen running.
            int result = SceneManager.getTransitionResult();
            if (result >= 0) {
                app.timing2.GameLoop.setScreen(0, result);
            } else if (result == -1) {
                app.timing2.GameLoop.setScreen(1, 0);
            }
        }
        // These systems take the capped frame time, which fits in an int because it is at most
        // 500.
        MusicPlayer.update((int) delta);
        Toast.advance((int) delta);
        LeaderboardManager.update((int) delta);
        FrameLimiter.waitForFrame();
    }

    public static void holdScaled(int x, int y, int extra) {
        if (extra > 0 || Wipe.isActive()) return;
        if (SceneManager.onTouchMoved(x * 960 >> 16, y * 540 >> 16)) return;
    }
}
