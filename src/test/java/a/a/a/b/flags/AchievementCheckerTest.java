package a.a.a.b.flags;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.effects.LevelPlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class AchievementCheckerTest {
    /**
     * Level 2: the lower ball reaches the goal with the level's first shot while the upper ball
     * still has its own. That earns unlock 9.
     */
    @Test
    public void theFirstShotIntoTheGoalWhileAnotherBallCanShootUnlocks() throws Exception {
        LevelPlay play = LevelPlay.start(1);
        assertFalse(Unlocks.isUnlocked(9));

        play.shoot(play.actor(1), -120, 0);
        assertTrue(play.runUntil(() -> play.world().getFocus() != null, 400));
        assertTrue(Unlocks.isUnlocked(9));
        assertTrue(play.game.runUntil("in-game: results", 300));
    }
}
