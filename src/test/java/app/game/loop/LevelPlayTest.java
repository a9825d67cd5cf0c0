/*
 * Drives the whole game through GameHost, from launch to world 0's level grid, by tapping widgets.
 * It then enters a level and checks pause, a winning shot, saved progress and locks. Each test
 * first calls openWorld0 or enterLevel, which put a freshly launched host into the shared game
 * field. Taps are followed by game.runUntil on a state string or by a batch of frames before the
 * next tap. Progress is read and written through ResearchState, and the first test relaunches the
 * host to see it read back.
 */
package app.game.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.a.a.b.flags.ResearchState;
import android.view.KeyEvent;
import app.engine.GameController;
import app.game.effects.PhysicsWorld;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import start.GameHost;

/** A level of world 0, entered from the menus, played as a player would with a finger. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class LevelPlayTest {
    private GameHost game;

    /** From the launcher through the main menu to world 0's level grid. */
    private void openWorld0() throws Exception {
        // Each call launches a new 800x480 host, so any earlier game held in this field is
        // replaced.
        game = GameHost.launch(800, 480, null);
        assertTrue(game.toMainMenu());
        // The frames after each state change let the scene finish sliding in before its widgets
        // are tapped; the same pattern repeats through these tests.
        game.frames(60);
        assertTrue(game.tapWidget(8192));
        assertTrue(game.runUntil("menus: scene 4", 100));
        game.frames(60);
    }

    private void enterLevel(int level) throws Exception {
        openWorld0();
        // Level buttons are numbered from 4096, so level 0 is widget 4096 and level 1 is 4097, as
        // aLockedLevelAndALockedWorldStayLocked uses.
        assertTrue(game.tapWidget(4096 + level));
        assertTrue(game.runUntil("in-game: level " + level, 300));
        game.frames(120);
    }

    @Test
    public void aLevelIsPausedResumedAndWonAndItsProgressIsSaved() throws Exception {
        enterLevel(0);
        // Flag 1 is checked before play, so the later isFlagSet(1) shows that the win set it.
        assertFalse(ResearchState.isFlagSet(1));

        assertTrue(game.tapWidget(2));
        assertTrue(game.runUntil("in-game: paused", 100));
        // The tick is read while paused; sixty more frames must leave it unchanged, which shows
        // the world does not step during the pause.
        PhysicsWorld world = MapScene.getScreen();
        int tick = world.getTick();
        game.frames(60);
        assertEquals(tick, world.getTick());
        assertTrue(game.tapWidget(6));
        assertTrue(game.runUntil("in-game: level 0", 100));

        // Up to 600 frames are allowed after this shot for the ball to finish the level and the
        // results to appear.
        game.shootBall(-150, 0);
        assertTrue(game.runUntil("in-game: results", 600));
        // Winning level 0 claims it at tier 1 and sets flag 1, while flag 2 stays clear.
        assertTrue(ResearchState.isClaimed(0));
        assertEquals(1, ResearchState.getTier(0));
        assertTrue(ResearchState.isFlagSet(1));
        assertFalse(ResearchState.isFlagSet(2));

        // a new start of the game reads the progress back
        game = GameHost.launch(800, 480, null);
        assertTrue(game.runUntil("title", 10));
        // World 0 is selected before its progress is read back, as the other tests do after a
        // relaunch.
        ResearchState.select(0);
        assertTrue(ResearchState.isClaimed(0));
        assertEquals(1, ResearchState.getTier(0));
        assertTrue(ResearchState.isFlagSet(1));
        assertFalse(ResearchState.isFlagSet(2));
    }

    @Test
    public void aWinThatReachesAWorldsRewardPlaysTheCutsceneAndReturnsToTheMenus() throws Exception {
        enterLevel(0);
        // level 1 was won before with one pickup; world 1 needs two
        ResearchState.markKnown(1);
        ResearchState.setLevel(1, 1);
        // markKnown and setLevel alone leave isKnown(1) false; only the win below turns it true.
        assertFalse(ResearchState.isKnown(1));

        game.shootBall(-150, 0);
        assertTrue(game.runUntil("in-game: results", 600));
        assertTrue(ResearchState.isKnown(1));
        game.frames(60);
        // Widget 3 on the results panel leads into the cutscene, which must reach "level intro"
        // and then hand back to "menus".
        assertTrue(game.tapWidget(3));
        assertTrue(game.runUntil("level intro", 300));
        assertTrue(game.runUntil("menus", 400));
    }

    @Test
    public void aLockedLevelAndALockedWorldStayLocked() throws Exception {
        openWorld0();
        // Level 1 is still locked, so the tap leaves the grid in scene 4 with controller state 2
        // and flag 1 unset.
        assertTrue(game.tapWidget(4097));
        game.frames(60);
        assertEquals("menus: scene 4", game.state());
        assertEquals(2, GameController.currentState);
        assertFalse(ResearchState.isFlagSet(1));

        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.runUntil("menus: scene 0", 100));
        game.frames(60);
        // World buttons start at 8192 for world 0, so 8194 is world 2's; the tap keeps scene 0 and
        // world 2 stays unknown.
        assertTrue(game.tapWidget(8194));
        game.frames(60);
        assertEquals("menus: scene 0", game.state());
        assertFalse(ResearchState.isKnown(2));
    }
}
