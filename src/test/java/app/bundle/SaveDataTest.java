/*
 * Launches the game so that PMDATA exists, then sets research progress, unlocks, an extra flag and
 * the vibration setting. It writes them with ResearchState.flush, clears them in memory, reloads
 * them through DataWriter.loadGameData and checks that each value came back.
 */
package app.bundle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.a.a.b.flags.Flags;
import a.a.a.b.flags.ResearchState;
import a.a.a.b.flags.Unlocks;
import app.engine.VibrationSettings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class SaveDataTest {
    /** Progress, unlocks, flags and the vibration setting are saved to PMDATA and read back. */
    @Test
    public void gameDataIsSavedToPmdataAndReadBack() throws Exception {
        GameHost game = GameHost.launch(800, 480, null);
        game.frames(3);
        File file = game.activity.getFileStreamPath("PMDATA");
        assertTrue(file.exists());

        ResearchState.select(0);
        ResearchState.markKnown(1);
        ResearchState.setLevel(1, 3);
        // Copies are taken before the flush because these arrays are set to null below and must
        // still be compared after the reload.
        byte[] level0 = ResearchState.levels[0].clone();
        byte[] known = ResearchState.known.clone();
        // The top bit is set, so the value is negative as an int, which checks that all 32 bits
        // and the sign survive the round trip.
        Unlocks.unlocked = 0x81020304;
        Flags.setExtraFlag(8, true);
        VibrationSettings.vibrationEnabled = false;
        ResearchState.flush();

        // Each saved value is reset to something different, so a passing assertion can come only
        // from the reload.
        Unlocks.unlocked = 0;
        Flags.extraFlags = 0;
        VibrationSettings.vibrationEnabled = true;
        ResearchState.levels[0] = null;
        ResearchState.known = null;
        assertTrue(DataWriter.loadGameData());
        assertEquals(0x81020304, Unlocks.unlocked);
        assertTrue(Flags.hasExtraFlag(8));
        assertTrue(Flags.hasFlag(1));
        assertFalse(VibrationSettings.vibrationEnabled);
        assertArrayEquals(level0, ResearchState.levels[0]);
        assertArrayEquals(known, ResearchState.known);
        assertEquals(3, ResearchState.getLevel(0, 1));
    }
}
