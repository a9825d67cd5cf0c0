/*
 * Wraps a sound mixing API behind static calls and streams its mixed output to an Android
 * AudioTrack. initialize must run first: it sizes a shared short buffer from the platform minimum,
 * builds a 22050 Hz stereo 16-bit stream-mode track, initializes the mixer with the same byte size
 * and starts an AudioThread that calls writeBuffer in a loop. writeBuffer fills the buffer from
 * the mixer, writes it to the track and starts playback once. shutdown stops that thread before
 * destroying the mixer.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import dk.torlatro.android.PMAudioAPI;
import dk.torlatro.android.PMOS;

public final class AudioManager
{
    /**
     * Only read here; when false, playSample and playFullVolume return -1 without calling the
     * mixer.
     */
    private static boolean enabled = true;
    public static AudioThread audioThread;
    private static AudioTrack track;
    private static short[] buffer;
    private static boolean playing = false;

    public static int playSample(int sample, int volume)
    {
        if (!enabled)
            return -1;

        return PMAudioAPI.Play((short) sample, volume);
    }

    public static boolean initialize()
    {
        int channels;
        // API levels below 5 use the older stereo constant.
        if (PMOS.API_LEVEL < 5)
            channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        else
            channels = AudioFormat.CHANNEL_OUT_STEREO;

        // The 22050 Hz rate must match the one given to the AudioTrack below.
        int bufferSize = AudioTrack.getMinBufferSize(22050, channels, AudioFormat.ENCODING_PCM_16BIT);

        // Buffer size is in bytes; each 16-bit sample takes two
        buffer = new short[bufferSize >> 1];
        // Reset so the first writeBuffer on the new track calls play.
        playing = false;
        track = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, 22050, channels,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        // Given the size in bytes, the same value as the track's buffer.
        PMAudioAPI.Initialize("audio_large.pac", bufferSize);
        audioThread = new AudioThread();
        audioThread.start();

        return true;
    }

    public static boolean loadSample(int sample)
    {
        return PMAudioAPI.Load((short) sample);
    }

    public static void shutdown()
    {
        // Stop audio.
        audioThread.stopAndWait();
        // Runs only after the thread has left its loop, so writeBuffer no longer calls into the
        // mixer.
        PMAudioAPI.Destroy();
    }

    public static void unloadSample(int sample)
    {
        PMAudioAPI.Unload((short) sample);
    }

    public static boolean setVolume(int sample, int volume)
    {
        return PMAudioAPI.SetVolume(sample, volume);
    }

    public static int playFullVolume(int sample)
    {
        if (!enabled)
            return -1;

        // 1 << 8 is 256, the level this method passes as full volume.
        return playSample(sample, 1 << 8);
    }

    public static boolean updateAudio()
    {
        // Calls End, Update, then Begin in that order and returns Begin's result.
        PMAudioAPI.End();
        PMAudioAPI.Update();
        return PMAudioAPI.Begin();
    }

    public static void writeBuffer()
    {
        // buffer.length is half the byte size, so 4096 bytes gives 2048 shorts.
        PMAudioAPI.UpdateAsync(buffer);
        track.write(buffer, 0, buffer.length);

        // playing stays false until the track reports STATE_INITIALIZED, so play is tried again on
        // later writes.
        if (!playing && track.getState() == AudioTrack.STATE_INITIALIZED)
        {
            track.play();
            playing = true;
        }
    }

    public static boolean stopSample(int sample)
    {
        return PMAudioAPI.Stop(sample);
    }

    public static void stopAll()
    {
        PMAudioAPI.StopAll();
    }

    public static boolean stopAllOf(int sample)
    {
        return PMAudioAPI.StopAllOf((short) sample);
    }

    public static int getSampleState(int sample)
    {
        return PMAudioAPI.GetState(sample);
    }

}
