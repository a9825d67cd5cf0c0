/*
 * Opens the options from a fresh launch and works them with widget taps, checking the sound and
 * music flags and the progress reset. Extra flags 1 and 2 start set, and each change is checked
 * again after a relaunch to show it was saved. The question shown over the options is read from
 * SceneManager's static popup field, which the test expects to be null once the question is
 * declined.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import a.a.a.b.flags.Flags;
import a.a.a.b.flags.ResearchState;
import a.a.a.b.flags.Unlocks;
import android.view.KeyEvent;
import app.render.MusicPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowPMGraphics;
import start.GameHost;

/** The options scene of the main menu, used with a finger as a player does. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class OptionsMenuTest {
    private GameHost game;

    private void openOptions() throws Exception {
        // Each call launches a new host into the shared game field before reaching scene 2.
        game = GameHost.launch(800, 480, null);
        assertTrue(game.toMainMenu());
        game.frames(60);
        choose(1);
        assertEquals("menus: scene 2", game.state());
    }

    /** Taps a widget of the dialog or scene in front, then lets it slide. */
    private void choose(int id) {
        assertTrue("widget " + id, game.tapWidget(id));
        game.frames(60);
    }

    private static DialogWindow dialog() {
        return ReflectionHelpers.getStaticField(SceneManager.class, "popup");
    }

    @Test
    public void soundAndMusicTurnOffAndStayOffOnTheNextStart() throws Exception {
        openOptions();
        assertTrue(Flags.hasExtraFlag(1));
        assertTrue(Flags.hasExtraFlag(2));

        // Widget 2 clears extra flag 1, and widget 9 toggles extra flag 2 together with the music:
        // the first tap stops it, the second starts it, and the third leaves both off for the
        // relaunch.
        choose(2);
        assertFalse(Flags.hasExtraFlag(1));
        choose(9);
        assertFalse(Flags.hasExtraFlag(2));
        assertFalse(MusicPlayer.isPlaying());
        choose(9);
        assertTrue(MusicPlayer.isPlaying());
        choose(9);

        // leaving the options (here by the back key) saves them
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.runUntil("menus: scene 0", 100));
        game = GameHost.launch(800, 480, null);
        assertTrue(game.runUntil("title", 10));
        assertFalse(Flags.hasExtraFlag(1));
        assertFalse(Flags.hasExtraFlag(2));
    }

    @Test
    public void resetProgressAsksFirstThenClearsTheSavedProgress() throws Exception {
        openOptions();
        // Progress is written for world 0 so the reset has something to clear: flag 1 through
        // markKnown(1), and unlock 0.
        ResearchState.select(0);
        ResearchState.markKnown(1);
        Unlocks.markUnlocked(0);

        // the question is drawn over the options (its right edge at x 600); declining it keeps
        // the progress
        int optionsPixel = ShadowPMGraphics.pixel(596, 240);
        choose(8);
        assertNotNull(dialog());
        assertNotEquals(optionsPixel, ShadowPMGraphics.pixel(596, 240));
        // Widget 2 declines: the popup closes, the scene stays at 2 and flag 1 survives.
        choose(2);
        assertNull(dialog());
        assertEquals("menus: scene 2", game.state());
        assertTrue(ResearchState.isFlagSet(1));

        // Confirming with widget 1 sends the game back to the title, and the relaunch then reads
        // flag 1 and unlock 0 as cleared.
        choose(8);
        choose(1);
        assertTrue(game.runUntil("title", 200));
        game = GameHost.launch(800, 480, null);
        assertTrue(game.runUntil("title", 10));
        ResearchState.select(0);
        assertFalse(ResearchState.isFlagSet(1));
        assertFalse(Unlocks.isUnlocked(0));
    }
}
