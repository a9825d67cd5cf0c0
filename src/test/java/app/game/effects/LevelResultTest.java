package app.game.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class LevelResultTest {
    /**
     * Level 3. A shot straight at the charged trap destroys the ball: no ball is left to shoot
     * and nothing moves, so the level is lost and starts again after two idle seconds. Then a
     * bank shot off the top edge passes over the trap through the three pickups into the goal:
     * the goal takes the ball in and the level is won, the result panel opens.
     */
    @Test
    public void aLevelIsLostWhenNoBallCanMoveAndWonWhenABallReachesTheGoal() throws Exception {
        // The index is zero-based, so start(2) plays level 3.
        LevelPlay play = LevelPlay.start(2);
        PhysicsWorld lost = play.world();
        Actor first = play.actor(0);
        play.shoot(first, -100, 0);
        assertTrue(play.runUntil(() -> !first.isActive(), 200));
        play.run(2);
        assertNull(lost.getFocus());
        assertEquals(0, lost.getTotalPoints());
        assertTrue(lost.isSettled());
        // A restart replaces the world object, so comparing identity detects it. The 500-frame
        // bound leaves room for the two idle seconds.
        assertTrue(play.runUntil(() -> play.world() != lost, 500));
        play.run(120);

        PhysicsWorld world = play.world();
        Actor ball = play.actor(0);
        Actor goal = play.actor(5);
        assertTrue(ball.isActive());
        // Positions are 16.16 fixed point: 200 << 16 = 13107200 is x 200, so the restarted ball is
        // back on its start.
        assertEquals(200 << 16, ball.getX());
        play.shoot(ball, -77, 62);
        assertTrue(play.runUntil(() -> world.getFocus() != null, 500));
        assertSame(goal, world.getFocus());
        // The three pickups passed on the way each add one to the combo.
        assertEquals(3, world.getComboCount());
        assertFalse(ball.isActive());
        assertFalse(goal.isActive());
        assertEquals(1, world.getUpdateCount());
        assertTrue(play.game.runUntil("in-game: results", 300));
    }
}
