package app.game.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import a.a.a.b.flags.ResearchState;
import android.os.SystemClock;
import app.bundle.BfcReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class KeyframeTrackTest {
    /**
     * Each track of the demo list replays as the level scene plays a demo: the header names world
     * and level, the level is loaded, and the recorded press, pull and release, due by the world's
     * tick, launch the ball into the goal before the track's end event stops it.
     */
    @Test
    public void theDemoTracksReplayIntoTheGoal() throws Exception {
        LevelPlay.start(0);
        short[] demos = BfcReader.readShortArray((short) -19377);
        // The demo list holds two tracks, and track i replays level i.
        assertEquals(2, demos.length);
        for (int i = 0; i < demos.length; i++) {
            KeyframeTrack track = new KeyframeTrack();
            track.load(KeyframeTrack.readEvents(demos[i]));
            assertEquals(0, track.getStartFrame());
            assertEquals(i, track.getEndFrame());
            // The header's start and end fields carry world and level: every track is world 0, and
            // track i is level i.
            ResearchState.select(track.getStartFrame());
            PhysicsWorld world = SceneLoader.loadScene(ResearchState.getValue(track.getEndFrame()));
            world.resetView();
            EffectController.initWorld(world);
            world.wakeAll();

            // The release counts only 250 ms after the press, so the steps advance the game's clock
            // (Robolectric's) until then.
            for (int step = 0; step < 3000 && track.isPlaying(); step++) {
                track.update(world);
                world.step(4);
                // Only the first 800 ticks advance the clock, which is enough for the release to
                // fall due.
                if (world.getTick() < 800) SystemClock.sleep(4);
            }
            assertFalse(track.isPlaying());
            // Exactly one hit: the ball reached the goal once and was not counted again.
            assertEquals(1, world.getHits());
            assertNotNull(world.getFocus());
        }
    }
}
