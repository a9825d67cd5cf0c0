/*
 * Plays background music for splash, title and level states through MediaPlayerPool, with
 * fade-outs and queued track changes. setState loads the track list for a new state. playTrack
 * either starts a track at once or queues it behind a fade, and update, called with elapsed time,
 * lowers the fade level and starts the queued track once both the fade and the countdown have run
 * out. All state is static and shared, and extra flag 2 from Flags decides whether anything is
 * actually played.
 */
package app.render;

import a.a.a.b.flags.Flags;
import app.audio.AudioManager;
import app.audio.MediaPlayerPool;
import app.math.RandomLcg;

public final class MusicPlayer
{
  /**
   * Set on every setState call and used as one of the three factors in applyVolume.
   */
  private static int masterVolume;
  
  private static String[] splashFiles = { "Splash.mp3" };
  
  private static boolean[] splashLoops = { false };
  
  private static String[] titleFiles = { "Title.mp3" };
  
  private static boolean[] titleLoops = { true };
  
  private static String[] levelFiles = { "Level1.mp3", "Level2.mp3", "Level3.mp3" };
  
  private static boolean[] levelLoops = { false, false, false };
  
  /**
   * Is 0 before anything is loaded and -1 after unloadTracks; otherwise it holds the value last
   * passed to setState, where 1, 2 and 3 select the splash, title and level lists.
   */
  private static int currentState = 0;
  
  /**
   * Handles returned by loadMedia, indexed by track number within the currently loaded list.
   */
  private static int[] trackHandles;
  
  /**
   * Index of the track now playing, or -1 when there is none; most methods check for it before
   * using trackHandles.
   */
  private static int currentTrack;
  
  private static int lastTrack;
  
  private static int trackVolume;
  
  /**
   * Fade level in the same fixed-point form as the other volume factors. It is reset to 65536 when
   * a track starts and reduced by dt*140 on each update during a fade.
   */
  private static int fadeRemaining;
  
  private static int queuedTrack;
  
  /**
   * Extra delay, in dt units, between the end of a fade and the start of the queued track.
   */
  private static int fadeCountdown;
  
  private static boolean musicEnabled;
  
  private static boolean stopRequested;
  
  private static boolean crossfading;
  
  public static void unloadTracks()
  {
    // Acts only after a state has loaded tracks, and it leaves currentState at -1, so a second
    // call does nothing.
    if ((trackHandles != null) && (currentState > 0))
    {
      for (int i = 0; i < trackHandles.length; i++) {
        MediaPlayerPool.pause(i);
      }
      MediaPlayerPool.releaseAll();
      currentState = 0;
      trackHandles = null;
      currentState = -1;
    }
  }
  
  public static void update(int dt)
  {
    if ((currentState > 0) && ((crossfading) || (stopRequested))) {
      // With dt 16, each update removes 2240 from 65536, so the level first drops to zero or below
      // on the 30th update. Until then, and only while the current track still plays, the volume
      // is just lowered. After that the track is paused and any queued change waits for the
      // countdown.
      if (((fadeRemaining -= dt * 140) > 0) && (isTrackPlaying(currentTrack)))
      {
        if (musicEnabled) {
          applyVolume(currentTrack);
        }
      }
      else
      {
        stopRequested = false;
        if (currentTrack >= 0)
        {
          MediaPlayerPool.pause(trackHandles[currentTrack]);
          currentTrack = -1;
        }
        // The countdown is only reduced after the fade is over, so a countdown of 0 starts the
        // queued track on the first later update with a positive dt.
        if ((crossfading) && ((fadeCountdown -= dt) < 0))
        {
          // currentTrack is -1 at this point, so passing false makes playTrack take its
          // immediate-start branch.
          playTrack(queuedTrack, false);
          applyVolume(queuedTrack);
        }
      }
    }
  }
  
  public static void setState(int state, int volume)
  {
    masterVolume = volume;
    // 65536 is 1.0 in the fixed-point form applyVolume uses.
    trackVolume = 65536;
    musicEnabled = Flags.hasExtraFlag(2);
    // Tracks are reloaded only on an actual state change. Calling with the same state only
    // refreshes the volumes and the enabled flag.
    if (currentState != state)
    {
      currentTrack = -1;
      crossfading = false;
      stopRequested = false;
      switch (state)
      {
      case 2: 
        loadTracks(titleFiles, titleLoops);
        break;
      case 3: 
        loadTracks(levelFiles, levelLoops);
        break;
      case 1: 
        loadTracks(splashFiles, splashLoops);
      }
      currentState = state;
    }
  }
  
  public static void playTrack(int trackIndex, boolean shuffleEnabled)
  {
    // The track is queued when music is on and either shuffle asks for it or the current track is
    // still playing, because isPlaying already requires currentTrack >= 0. In every other case it
    // starts immediately.
    if (((currentTrack >= 0) || (shuffleEnabled)) && (musicEnabled) && ((shuffleEnabled) || (isPlaying())))
    {
      // queue the track until the current one has faded out
      crossfading = true;
      // A shuffled track with a known positive duration gets a 1500-unit gap, and one of two
      // samples plays at volume 80, chosen by the low bit of a random byte.
      if ((shuffleEnabled) && (MediaPlayerPool.getDuration(trackHandles[trackIndex]) > 0))
      {
        fadeCountdown = 1500;
        if ((RandomLcg.nextByte() & 0x1) == 0) {
          AudioManager.playSample(48, 80);
        } else {
          AudioManager.playSample(49, 80);
        }
      }
      else
      {
        fadeCountdown = 0;
      }
      queuedTrack = trackIndex;
    }
    else
    {
      crossfading = false;
      currentTrack = trackIndex;
      lastTrack = trackIndex;
      // With the fade level at full, applyVolume gives trackVolume times masterVolume.
      fadeRemaining = 65536;
      if (musicEnabled)
      {
        MediaPlayerPool.rewind(trackHandles[currentTrack]);
        MediaPlayerPool.play(trackHandles[currentTrack]);
        applyVolume(currentTrack);
      }
    }
  }
  
  private static void loadTracks(String[] files, boolean[] loopFlags)
  {
    trackHandles = new int[files.length];
    for (int i = 0; i < files.length; i++)
    {
      // Looping entries pass -1 and the others pass 0 as the second argument to loadMedia.
      int volume = loopFlags[i] ? -1 : 0;
      trackHandles[i] = MediaPlayerPool.loadMedia("audio/music/" + files[i], volume);
    }
  }
  
  public static void updateEnabled()
  {
    if (Flags.hasExtraFlag(2))
    {
      if (!musicEnabled)
      {
        musicEnabled = true;
        if (lastTrack >= 0) {}
      }
    }
    else if (musicEnabled)
    {
      stopTrack();
      musicEnabled = false;
    }
  }
  
  private static void applyVolume(int trackIndex)
  {
    if (currentTrack >= 0)
    {
      // product of three 16.16 fixed-point factors
      int volume = (int)((long)trackVolume * fadeRemaining * masterVolume >> 32);
      MediaPlayerPool.setVolume(trackHandles[trackIndex], volume);
    }
  }
  
  public static void stopTrack()
  {
    if (currentTrack >= 0)
    {
      MediaPlayerPool.pause(trackHandles[currentTrack]);
      currentTrack = -1;
    }
  }
  
  private static boolean isTrackPlaying(int trackIndex)
  {
    // This is true only for the current track while music is on, and only then is the pool asked
    // about its handle.
    return (musicEnabled) && (currentTrack >= 0) && (currentTrack == trackIndex) ? MediaPlayerPool.isPlaying(trackHandles[trackIndex]) : false;
  }
  
  /**
   * Makes the next update fade out the current track without starting another one.
   */
  public static void requestStop()
  {
    stopRequested = true;
  }
  
  public static boolean isPlaying()
  {
    return currentTrack >= 0 ? isTrackPlaying(currentTrack) : false;
  }
  
  public static boolean isCrossfading()
  {
    return crossfading;
  }
}
