package app.game.effects;

import static org.junit.Assert.assertTrue;

import a.a.a.b.flags.ResearchState;
import android.view.MotionEvent;
import app.engine.GameController;
import app.game.loop.MapScene;
import java.util.function.BooleanSupplier;
import start.GameHost;

/**
 * Plays the shipped levels as a player would: the game runs from its launcher to the main menu, a
 * level of world 0 is started through the game controller as the menus start one, and balls are
 * shot by pulling them with a finger on the 800x480 screen. The level scene steps its world by the
 * time that passed: a test class that uses this runs with
 * {@code @Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})}, so the game's clock is
 * Robolectric's and each frame takes 16 ms of it.
 */
public final class LevelPlay {
    public final GameHost game;

    private LevelPlay(GameHost game) {
        this.game = game;
    }

    public static LevelPlay start(int level) throws Exception {
        LevelPlay play = new LevelPlay(GameHost.launch(800, 480, null));
        // Levels are entered from the main menu, as the menus do.
        assertTrue(play.game.toMainMenu());
        play.enter(level);
        return play;
    }

    /** Starts a level of world 0 and waits out the fade-in. */
    public void enter(int level) throws Exception {
        // World 0 must be selected before the level starts.
        ResearchState.select(0);
        GameController.setState(0, level);
        // The level scene gets 20 frames to appear. The 120 frames of fade-in then last 1920 ms at
        // 16 ms a frame.
        assertTrue(runUntil(() -> game.state().equals("in-game: level " + level), 20));
        run(120);
    }

    public PhysicsWorld world() {
        return MapScene.getScreen();
    }

    public Actor actor(int index) {
        return world().getSprite(index);
    }

    public void run(int frames) {
        game.frames(frames);
    }

    /** Runs frames until the condition holds; false after maxFrames. */
    public boolean runUntil(BooleanSupplier done, int maxFrames) {
        for (int i = 0; i < maxFrames && !done.getAsBoolean(); i++) run(1);
        // The condition is checked again after the loop, so a condition met on the last frame
        // still counts.
        return done.getAsBoolean();
    }

    /**
     * Presses the ball, waits for the camera to settle on it, pulls the finger (dx, dy) screen
     * pixels away and lets go: the ball flies the opposite way.
     */
    public void shoot(Actor ball, int dx, int dy) {
        Camera camera = world().getCamera();
        game.touch(MotionEvent.ACTION_DOWN, camera.toScreenX(ball.getX()), camera.toScreenY(ball.getY()));
        // 100 frames (1.6 s) let the camera settle; the ball's screen position is read again
        // afterwards.
        run(100);
        int x = camera.toScreenX(ball.getX());
        int y = camera.toScreenY(ball.getY());
        for (int i = 1; i <= 10; i++) {
            // The pull moves a tenth further on each frame, using integer division. With dx = -120
            // the offsets are -12, -24, and so on to -120.
            game.touch(MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
            run(1);
        }
        // The finger is held for 30 frames (480 ms) before it lets go.
        run(30);
        game.touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }
}
