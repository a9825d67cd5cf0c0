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
        // The ball moves against the shot vector: a shot of -120 first gives a positive x
        // velocity. A later negative one marks the bounce.
        assertTrue(play.runUntil(() -> upper.getVelX() > 0, 20));
        assertTrue(play.runUntil(() -> upper.getVelX() < 0, 200));
        // After the bounce the ball is left of the point half the wall's radius before the wall's
        // centre.
        assertTrue(upper.getX() < wall.getX() - wall.getRadiusX() / 2);
        // A purely horizontal shot keeps y at exactly 250 in 16.16.
        assertEquals(250 << 16, upper.getY());
        assertEquals(640 << 16, wall.getX());
        assertEquals(0, wall.getVelX());
        assertEquals(1, world.getHits());
        // Phase counts the shots left: 0 after the upper ball's one shot, while the untouched
        // lower ball still has 1.
        assertEquals(0, upper.getPhase());
        assertEquals(1, lower.getPhase());
        assertEquals(1, world.getTotalPoints());
        assertNull(world.getFocus());
    }

    /** A ball that lies on the very centre of a force field is left alone by it. */
    @Test
    public void aBallOnAForceFieldsCentreIsLeftAlone() throws Exception {
        LevelPlay play = LevelPlay.start(0);
        Actor ball = play.actor(0);
        Actor field = new Actor(8);
        field.setAnimFrame(100 << 16);
        field.setAnchorX(1);
        // The field sits exactly on the ball, so the distance to its centre is zero. Both
        // velocities must stay exactly 0 over 10 frames.
        field.setPosition(ball.getX(), ball.getY());
        field.setActive(true);
        play.world().addSprite(field);
        play.run(10);
        assertEquals(0, ball.getVelX());
        assertEquals(0, ball.getVelY());
    }
}
