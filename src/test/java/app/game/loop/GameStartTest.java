package app.game.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.view.GameSurface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.ShadowPMGraphics;
import start.GameHost;

/** The start, from the launcher to the main menu, and leaving it with the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class GameStartTest {

    @Test
    public void theLauncherStartsTheTitleCutscenesAndThenTheMainMenu() throws Exception {
        GameHost game = GameHost.launch(800, 480, null);
        assertTrue(game.surface instanceof GameSurface);
        assertTrue(game.runUntil("title", 10));
        // 90 frames let the first cutscene's picture reach the screen.
        game.frames(90);
        // the first cutscene's picture (560 x 300) is drawn centred on the cleared screen
        assertEquals(0, ShadowPMGraphics.pixel(60, 60));
        assertNotEquals(0, ShadowPMGraphics.pixel(400, 240));
        assertTrue(game.toMainMenu());
    }

    @Test
    public void everyDisplaySizeGetsTheOneBuiltSurface() throws Exception {
        // Sizes from small to large; each launch must still build a GameSurface.
        for (int[] size : new int[][] {{480, 320}, {854, 480}, {1024, 600}, {1280, 800}}) {
            GameHost game = GameHost.launch(size[0], size[1], null);
            assertTrue(game.surface instanceof GameSurface);
            assertTrue(game.runUntil("title", 10));
        }
    }

    @Test
    public void theBackKeyLeavesAMenuAndThenTheGame() throws Exception {
        GameHost game = GameHost.launch(800, 480, null);
        assertTrue(game.toMainMenu());
        // Each menu change gets 60 frames before the next input, so the input reaches the new
        // scene.
        game.frames(60);
        assertTrue(game.tapWidget(1));
        assertTrue(game.runUntil("menus: scene 2", 100));
        game.frames(60);
        // Back from scene 2 returns to scene 0. A second back there leaves the game and finishes
        // the activity.
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.runUntil("menus: scene 0", 100));
        game.frames(60);
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.runUntil("exit", 100));
        assertTrue(game.activity.isFinishing());
    }

    /** The back key goes to a popup that is open over the main menu, not to the game. */
    @Test
    public void theBackKeyStaysInAPopupOverTheMainMenu() throws Exception {
        GameHost game = GameHost.launch(800, 480, null);
        assertTrue(game.toMainMenu());
        game.frames(60);
        // world 1 is still locked: its button asks about the reward that opens it
        assertTrue(game.tapWidget(8193));
        game.frames(60);
        game.key(KeyEvent.KEYCODE_BACK);
        game.frames(60);
        // The state is still scene 0: the back key closed only the popup.
        assertEquals("menus: scene 0", game.state());
    }
}
