package app.game.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class PhysicsWorldTest {
    /**
     * Level 2: the upper ball is shot into the wall. It bounces back off it, the wall stays put,
     * the ball's only shot is spent and the lower ball keeps its own.
     */
    @Test
    public void aBallBouncesOffAWallAndSpendsItsOnlyShot() throws Exception {
        LevelPlay play = LevelPlay.start(1);
        PhysicsWorld world = play.world();
        Actor upper = play.actor(0);
        Actor lower = play.actor(1);
        Actor wall = play.actor(2);

        play.shoot(upper, -120, 0);
        assertTrue(play.runUntil(() -> upper.getVelX() > 0, 20));
        assertTrue(play.runUntil(() -> upper.getVelX() < 0, 200));
        assertTrue(upper.getX() < wall.getX() - wall.getRadiusX() / 2);
        assertEquals(250 << 16, upper.getY());
        assertEquals(640 << 16, wall.getX());
        assertEquals(0, wall.getVelX());
        assertEquals(1, world.getHits());
        assertEquals(0, upper.getPhase());
        assertEquals(1, lower.getPhase());
        assertEquals(1, world.getTotalPoints());
        assertNull(world.getFocus());
    }
}
