package a.a.a.b.flags;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.effects.LevelPlay;
import app.game.effects.Notice;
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
        // Index 1 is the level the class comment calls level 2.
        LevelPlay play = LevelPlay.start(1);
        assertFalse(Unlocks.isUnlocked(9));

        // The pull is 120 px to the left, so the ball flies to the right.
        play.shoot(play.actor(1), -120, 0);
        assertTrue(play.runUntil(() -> play.world().getFocus() != null, 400));
        assertTrue(Unlocks.isUnlocked(9));
        assertTrue(play.game.runUntil("in-game: results", 300));
    }

    /** Ten notices fill the ring; they still show one after another and free their slots. */
    @Test
    public void aFullRingOfNoticesStillShowsAndFrees() {
        Notice.initPool();
        // The ring holds ten notices; the eleventh add returns false until a slot frees.
        for (int i = 0; i < 10; i++) assertTrue(Notice.add("unlock " + i, 0, 0, -1));
        assertFalse(Notice.add("one more", 0, 0, -1));
        // 1000 updates of 4 each give every notice time to run out and free its slot.
        for (int i = 0; i < 1000; i++) Notice.update(4);
        assertTrue(Notice.add("one more", 0, 0, -1));
    }
}
