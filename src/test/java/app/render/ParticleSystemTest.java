package app.render;

import static org.junit.Assert.assertTrue;

import app.game.effects.LevelPlay;
import app.game.effects.PhysicsWorld;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class ParticleSystemTest {
    private static int live(ParticleSystem system) {
        // activeCount is read by reflection, so renaming that field fails this test only at run
        // time.
        return ReflectionHelpers.getField(system, "activeCount");
    }

    /**
     * The goal of level 1 runs a flare emitter that keeps system 4 filled with short-lived
     * particles, and reaching it sends a burst (system 16) that homes in on it. Once the goal has
     * taken the ball its emitter stops, and every particle expires.
     */
    @Test
    public void particlesAreEmittedAndExpire() throws Exception {
        LevelPlay play = LevelPlay.start(0);
        PhysicsWorld world = play.world();
        ParticleSystem flare = ParticleSystem.get(4);
        ParticleSystem burst = ParticleSystem.get(16);
        assertTrue(live(flare) > 0);
        // The burst system starts empty, so particles in it after the shot can only come from
        // reaching the goal.
        assertTrue(live(burst) == 0);

        play.shoot(play.actor(0), -120, 0);
        assertTrue(play.runUntil(() -> world.getFocus() != null, 400));
        assertTrue(live(burst) > 0);
        // Both systems must drain to zero, which needs the flare emitter to have stopped as well.
        assertTrue(play.runUntil(() -> live(flare) == 0 && live(burst) == 0, 300));
    }
}
