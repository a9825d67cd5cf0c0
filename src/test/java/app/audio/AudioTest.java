package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.b.flags.Flags;
import android.media.MediaPlayer;
import app.render.MusicPlayer;
import app.render.ParticlePool;
import app.render.SoundGroups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowPMAudioAPI;
import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /** A sound effect plays and stops in the mixer; a level track plays from res/raw at the volume the level sets, and the next plays on after a crossfade. */
    @Test
    public void soundEffectPlaysAndStops_musicPlaysAtTheSetVolume() throws Exception {
        GameHost.launch(800, 480, null).frames(3);
        assertEquals("audio_large.pac", ShadowPMAudioAPI.pack());
        // the game loads sample group 0 at start
        assertTrue(ShadowPMAudioAPI.isLoaded(46));

        Flags.setExtraFlag(1, false);
        // With extra flag 1 off, play returns 0 and nothing sounds.
        assertEquals(0, SoundGroups.play(46));
        Flags.setExtraFlag(1, true);
        int sound = SoundGroups.play(46);
        assertTrue(ShadowPMAudioAPI.isPlaying(sound));
        assertEquals(46, ShadowPMAudioAPI.sampleOf(sound));
        // 256 is the highest volume the mixer is given; the loop below also caps a request of 300
        // at 256.
        assertEquals(256, ShadowPMAudioAPI.volumeOf(sound));
        SoundGroups.stop(sound);
        assertFalse(ShadowPMAudioAPI.isPlaying(sound));

        // as MapScene does: the level tracks at volume 20480 (0.3125)
        Flags.setExtraFlag(2, true);
        MusicPlayer.unloadTracks();
        // The volume is 16.16 fixed point: 20480 / 65536 = 0.3125, which is the MediaPlayer volume
        // checked below.
        MusicPlayer.setState(3, 20480);
        MusicPlayer.playTrack(1, false);
        assertTrue(MusicPlayer.isPlaying());
        MediaPlayer[] players = ReflectionHelpers.getStaticField(MediaPlayerPool.class, "players");
        // Track 1 plays on players[1], whose source is raw/level2.
        ShadowMediaPlayer level2 = shadowOf(players[1]);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(DataSource.toDataSource("android.resource://" + packageName + "/raw/level2"), level2.getDataSource());
        assertEquals(0.3125f, level2.getLeftVolume(), 0.0001f);

        // a crossfade into the next track fades the old one out, then the new one plays on
        MusicPlayer.playTrack(2, false);
        // After 500 ms the new track is playing. The further 100 ms checks that it goes on at the
        // full level volume once the fade has passed.
        MusicPlayer.update(500);
        assertTrue(players[2].isPlaying());
        MusicPlayer.update(100);
        assertTrue(players[2].isPlaying());
        assertEquals(0.3125f, shadowOf(players[2]).getLeftVolume(), 0.0001f);
    }

    /** The spark and dust loops are counted: the sound plays from the first start to the last stop. */
    @Test
    public void loopingSoundPlaysWhileAnyHolderKeepsIt() {
        Flags.setExtraFlag(1, true);
        AudioManager.loadSample(31);
        ParticlePool loop = new ParticlePool(31);
        loop.start();
        // Two starts make two holders, so only the second stop silences the sound.
        loop.start();
        loop.setIntensity(100);
        loop.advance();
        int sound = ReflectionHelpers.getField(loop, "soundId");
        assertTrue(ShadowPMAudioAPI.isPlaying(sound));
        assertEquals(100, ShadowPMAudioAPI.volumeOf(sound));

        // each step starts from silence and keeps the loudest request
        loop.resume();
        loop.setIntensity(300);
        loop.setIntensity(50);
        loop.advance();
        // The request of 300 is capped at 256, and the later, quieter 50 does not lower it.
        assertEquals(256, ShadowPMAudioAPI.volumeOf(sound));

        loop.stop();
        assertTrue(ShadowPMAudioAPI.isPlaying(sound));
        loop.stop();
        assertFalse(ShadowPMAudioAPI.isPlaying(sound));

        // a start that is stopped again before the next step plays nothing
        loop.start();
        loop.stop();
        loop.advance();
        // A soundId of 0 means no sound was started.
        assertEquals(0, (int) ReflectionHelpers.getField(loop, "soundId"));
    }
}
