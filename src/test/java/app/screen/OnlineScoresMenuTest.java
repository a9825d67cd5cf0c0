/*
 * Works the options scene's online-scores controls with widget taps and checks
 * LeaderboardManager.isSupported after each step. The leaderboard server is set with failWith(0),
 * and a user is registered for the sign-in dialog before the menu is reached. After each step that
 * starts an online script, the test waits for that script to end before reading the result.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.facebook.FacebookSession;
import app.render.LeaderboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.LeaderboardServer;
import start.GameHost;

/** Signing in to the online scores and out again from the options scene. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class OnlineScoresMenuTest {
    private GameHost game;

    private void choose(int id) {
        // The widget id goes into the failure message, so a missed tap names its widget.
        assertTrue("widget " + id, game.tapWidget(id));
        game.frames(60);
    }

    /** Frames until the online script that the menu started has ended. */
    private void waitForOnlineScores() throws InterruptedException {
        // The 5 ms sleep gives the background work time between frames; after 1000 frames the loop
        // stops without failing, and the next assertion catches a script still running.
        for (int i = 0; i < 1000 && LeaderboardManager.isBusy(); i++) {
            game.frame();
            Thread.sleep(5);
        }
    }

    @Test
    public void theOptionsSignInAndOut() throws Exception {
        LeaderboardServer.shared().failWith(0);
        game = GameHost.launch(800, 480, null);
        FacebookSession.addUser("m1", "Mia");
        FacebookSession.dialogUser = "m1";
        assertTrue(game.toMainMenu());
        waitForOnlineScores();
        game.frames(60);
        choose(1);

        // declining the question leaves the player signed out
        choose(16);
        choose(2);
        assertEquals("menus: scene 2", game.state());
        assertFalse(LeaderboardManager.isSupported());

        // Widget 16 asks the question again; accepting it with widget 1 returns to scene 0, and
        // once the script ends the player is signed in.
        choose(16);
        choose(1);
        assertEquals("menus: scene 0", game.state());
        waitForOnlineScores();
        assertTrue(LeaderboardManager.isSupported());

        // From the main menu, widget 1 reopens the options, and taps on 17 and then 1 sign out
        // again.
        choose(1);
        choose(17);
        choose(1);
        waitForOnlineScores();
        assertFalse(LeaderboardManager.isSupported());
    }
}
