/*
 * Drives streaming audio. init sizes a mix buffer, opens an AudioTrack and starts an AudioThread,
 * whose loop calls writeBuffer to fill the buffer from the native PMAudioAPI mixer and push it to
 * the track. The other methods forward sound ids, narrowed to short, and channel numbers to
 * PMAudioAPI. The play calls return -1 when sound is disabled.
 */
package audio;

import android.media.AudioTrack;

import dk.torlatro.android.PMAudioAPI;
import dk.torlatro.android.PMOS;

public final class SoundManager
{
  public static AudioThread mixerThread;
  private static short[] mixBuffer;
  private static AudioTrack audioTrack;
  private static boolean enabled = true;
  private static boolean started = false;
  
  public static boolean init()
  {
    // Stereo channel mask; older API levels use the legacy constant.
    int channelConfig;
    if (PMOS.API_LEVEL < 5) {
      channelConfig = 3;
    } else {
      channelConfig = 12;
    }
    int bufferSize = AudioTrack.getMinBufferSize(22050, channelConfig, 2);
    // getMinBufferSize counts bytes and the samples are 16-bit, so 4096 bytes, for example, gives
    // 2048 shorts.
    mixBuffer = new short[bufferSize >> 1];
    started = false;
    // Stream type 3 is STREAM_MUSIC, encoding 2 is 16-bit PCM and mode 1 is streaming; the same
    // byte size is passed to PMAudioAPI.
    audioTrack = new AudioTrack(3, 22050, channelConfig, 2, bufferSize, 1);
    PMAudioAPI.Initialize("audio_xlarge.pac", bufferSize);
    mixerThread = new AudioThread();
    mixerThread.start();
    return true;
  }
  
  public static void shutdown()
  {
    // This blocks until the mixer loop has exited, so the native side is not destroyed in the
    // middle of a mix.
    mixerThread.requestStop();
    PMAudioAPI.Destroy();
  }
  
  public static boolean loadSound(int soundId)
  {
    return PMAudioAPI.Load((short)soundId);
  }
  
  public static void unloadSound(int soundId)
  {
    PMAudioAPI.Unload((short)soundId);
  }
  
  public static int playSoundDefault(int soundId)
  {
    if (!enabled) {
      return -1;
    }
    return playSound(soundId, 256);
  }
  
  public static int playSound(int soundId, int volume)
  {
    if (!enabled) {
      return -1;
    }
    return PMAudioAPI.Play((short)soundId, volume);
  }
  
  public static boolean updateAudio()
  {
    PMAudioAPI.End();
    PMAudioAPI.Update();
    return PMAudioAPI.Begin();
  }
  
  public static void writeBuffer()
  {
    PMAudioAPI.UpdateAsync(mixBuffer);
    audioTrack.write(mixBuffer, 0, mixBuffer.length);
    // Playback starts only once, after the first buffer has been written and the track reports
    // STATE_INITIALIZED (1).
    if ((!started) && (audioTrack.getState() == 1))
    {
      audioTrack.play();
      started = true;
    }
  }
  
  public static boolean stopSound(int channel)
  {
    return PMAudioAPI.Stop(channel);
  }
  
  public static void stopAll()
  {
    PMAudioAPI.StopAll();
  }
  
  public static boolean stopAllOf(int soundId)
  {
    return PMAudioAPI.StopAllOf((short)soundId);
  }
  
  public static int getSoundState(int channel)
  {
    return PMAudioAPI.GetState(channel);
  }
  
  public static boolean setVolume(int channel, int volume)
  {
    return PMAudioAPI.SetVolume(channel, volume);
  }
}
