/*
 * Signs in directly through LeaderboardManager, wins world 0's first level and inspects the
 * results screen by reflection on MapScene's dialogContent. The test waits for the screen's state
 * field to reach 10. It then expects the first row of the list panel to show the signed-in user's
 * name and the level's totalTime as formatted by Painter. Finally it taps the page icon and checks
 * that extra flag 16 flips and the title bar's board changes.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import a.a.a.b.flags.Flags;
import app.game.facebook.FacebookSession;
import app.game.loop.MapScene;
import app.game.sprite.Panel;
import app.game.sprite.Sprite;
import app.render.LeaderboardManager;
import app.render.Painter;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.LeaderboardServer;
import start.GameHost;

/** The result panel of a won level shows the online scores and turns between its two pages. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class ResultsLeaderboardTest {
    private GameHost game;

    // Runs frames with a 2 ms sleep until done holds or 1500 frames pass; it never fails by
    // itself, so callers assert afterwards.
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            game.frame();
            Thread.sleep(2);
        }
    }

    @Test
    public void theWonLevelsScoreIsListedAndThePagesTurn() throws Exception {
        // The server is set before launch, so the menu's own start of the online scores already
        // sees it.
        LeaderboardServer.shared().failWith(0);
        game = GameHost.launch(800, 480, null);
        FacebookSession.addUser("r1", "Rob");
        FacebookSession.dialogUser = "r1";
        assertTrue(game.toMainMenu());
        // signs in as the options do, once the menu's own start of the online scores is done
        waitUntil(() -> !LeaderboardManager.isBusy());
        // Any error left from the menu's start is cleared first; loadRemoteScores must then return
        // true, and after the wait the scores must be supported.
        LeaderboardManager.clearError();
        assertTrue(LeaderboardManager.loadRemoteScores());
        waitUntil(() -> !LeaderboardManager.isBusy());
        assertTrue(LeaderboardManager.isSupported());

        game.frames(60);
        // 8192 opens world 0's grid and 4096 its first level, the same ids LevelPlayTest uses.
        assertTrue(game.tapWidget(8192));
        assertTrue(game.runUntil("menus: scene 4", 100));
        game.frames(60);
        assertTrue(game.tapWidget(4096));
        assertTrue(game.runUntil("in-game: level 0", 300));
        game.frames(120);
        // a shot that wins world 0's first level
        game.shootBall(-150, 0);
        assertTrue(game.runUntil("in-game: results", 600));

        GameScreen results = ReflectionHelpers.getStaticField(MapScene.class, "dialogContent");
        // totalTime is read now and compared later, once formatted, with the value shown in the
        // first row.
        int total = ReflectionHelpers.getField(results, "totalTime");
        waitUntil(() -> (int) ReflectionHelpers.getField(results, "state") == 10);
        // Asserted again because waitUntil returns on timeout without failing.
        assertEquals(10, (int) ReflectionHelpers.getField(results, "state"));
        Panel list = ReflectionHelpers.getField(results, "listPanel");
        Sprite[] rows = ReflectionHelpers.getField(list, "children");
        assertEquals("Rob", ReflectionHelpers.getField(rows[0], "text"));
        assertEquals(Painter.formatScore(total), ReflectionHelpers.getField(rows[0], "valueText"));

        // the scores page slides in over the counters, then one icon turns to the other page
        Sprite titleBar = ReflectionHelpers.getField(results, "titleBar");
        game.frames(200);
        // The board shown now is kept so it can be compared after the page turns.
        Panel shown = titleBar.getBoard();
        boolean everyone = Flags.hasExtraFlag(16);
        // Extra flag 16 picks the icon: 7 while the flag is set, 6 while it is clear, and the tap
        // must flip the flag either way.
        assertTrue(game.tapWidget(everyone ? 7 : 6));
        game.frames(200);
        assertNotEquals(everyone, Flags.hasExtraFlag(16));
        assertNotEquals(shown, titleBar.getBoard());
    }
}
