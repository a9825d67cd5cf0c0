/*
 * Streams music through MusicStream from one of three track sets, which setState picks, and plays
 * one track at a time. playTrack either starts a track at once or queues it. update is called each
 * frame with the elapsed time; it lowers fadeLevel, and once the fade runs out or the track stops,
 * it pauses the old track and, after fadeCountdown, starts the queued one. The output volume is
 * the product of volume, fadeLevel and masterVolume. musicEnabled mirrors extra flag 2, and
 * setState and refresh reread it.
 */
package app.sound;

import d.a.a.a.audio.AudioPlayer;
import app.audio.MusicStream;
import game.progress.FlagBits;
import app.util2.SeedRandom;

public final class MusicPlayer
{

	  /**
	   * 0 before any set is loaded, 1 to 3 for the loaded set, and -1 after release; update only
	   * acts when this is above zero.
	   */
	  private static int currentState = 0;
	  
	  private static String[] splashFiles = { "Splash.mp3" };
	  private static boolean[] splashLoops = { false };

	  private static String[] titleFiles = { "Title.mp3" };
	  private static boolean[] titleLoops = { true };

	  private static String[] levelFiles = { "Level1.mp3", "Level2.mp3", "Level3.mp3" };
	  private static boolean[] levelLoops = { false, false, false };

	  private static int[] musicHandles;
	  private static boolean stopRequested;
	  private static boolean musicEnabled;
	  private static int currentTrack;
	  private static int lastTrack;
	  private static int volume;
	  private static int fadeLevel;
	  private static int masterVolume;
	  private static int queuedTrack;
	  private static int fadeCountdown;
	  private static boolean trackQueued;

	  public static void release()
	  {
	    if ((musicHandles != null) && (currentState > 0)) {
	      for (int i = 0; i < musicHandles.length; i++) {
	        MusicStream.pauseSound(i);
	      }
	      MusicStream.releaseAll();
	      currentState = 0;
	      musicHandles = null;
	      currentState = -1;
	    }
	  }

	  public static void update(int paramInt)
	  {
	    if (currentState > 0)
	      if ((trackQueued) || (stopRequested)) {
	        // fadeLevel starts at 65536, so the fade lasts about 468 time units; with 16 units per
	        // frame it drops 2240 per frame and reaches zero in 30 frames.
	        fadeLevel -= paramInt * 140;
	        if ((fadeLevel > 0) && (isTrackPlaying(currentTrack))) {
	          if (musicEnabled)
	            applyVolume(currentTrack);
	        } else {
	          stopRequested = false;
	          if (currentTrack >= 0) {
	            MusicStream.pauseSound(musicHandles[currentTrack]);
	            currentTrack = -1;
	          }
	          if (trackQueued) {
	            fadeCountdown -= paramInt;
	            if (fadeCountdown < 0) {
	              playTrack(queuedTrack, false);
	              applyVolume(queuedTrack);
	            }
	          }
	        }
	      }
	  }

	  public static void setState(int paramInt1, int paramInt2)
	  {
	    masterVolume = paramInt2;
	    volume = 65536;
	    musicEnabled = FlagBits.isExtraFlagSet(2);
	    // Handles are reloaded only when the state changes, so a repeat call with the same state
	    // just refreshes masterVolume and the enabled flag.
	    if (currentState != paramInt1) {
	      currentTrack = -1;
	      trackQueued = false;
	      stopRequested = false;
	      switch (paramInt1)
	      {
	      case 1:
	        loadTracks(splashFiles, splashLoops);
	        break;
	      case 2:
	        loadTracks(titleFiles, titleLoops);
	        break;
	      case 3:
	        loadTracks(levelFiles, levelLoops);
	      }

	      currentState = paramInt1;
	    }
	  }

	  private static void loadTracks(String[] paramArrayOfString, boolean[] paramArrayOfBoolean)
	  {
	    musicHandles = new int[paramArrayOfString.length];
	    for (int i = 0; i < paramArrayOfString.length; i++) {
	      // Looping tracks pass -1 as the second loadSound argument and one-shot tracks pass 0.
	      int j = paramArrayOfBoolean[i] != false ? -1 : 0;
	      musicHandles[i] = MusicStream.loadSound("audio/music/" + paramArrayOfString[i], j);
	    }
	  }

	  public static void playTrack(int paramInt, boolean paramBoolean)
	  {
	    // Starts at once when music is off (then only the indices are recorded) or, for a call
	    // without the fade flag, when nothing is playing. Otherwise the request is queued for
	    // update.
	    if (((currentTrack < 0) && (!paramBoolean)) || (!musicEnabled) || ((!paramBoolean) && (!isPlaying())))
	    {
	      trackQueued = false;
	      currentTrack = paramInt;
	      lastTrack = currentTrack;
	      fadeLevel = 65536;
	      if (musicEnabled) {
	        MusicStream.rewind(musicHandles[currentTrack]);
	        MusicStream.startSound(musicHandles[currentTrack]);
	        applyVolume(currentTrack);
	      }
	    } else {
	      trackQueued = true;
	      // With the fade flag and a track of positive length, update waits 1500 time units after
	      // the fade before starting the track, and one of two effects plays, picked by the low
	      // bit of a random byte.
	      if ((paramBoolean) && (MusicStream.getDurationFixed(musicHandles[paramInt]) > 0))
	      {
	        fadeCountdown = 1500;
	        if ((SeedRandom.nextByte() & 0x1) == 0)
	          AudioPlayer.playSound(48, 80);
	        else
	          AudioPlayer.playSound(49, 80);
	      } else {
	        fadeCountdown = 0;
	      }
	      queuedTrack = paramInt;
	    }
	  }

	  public static void stopTrack()
	  {
	    if (currentTrack >= 0) {
	      MusicStream.pauseSound(musicHandles[currentTrack]);
	      currentTrack = -1;
	    }
	  }

	  public static boolean isPlaying()
	  {
	    return currentTrack >= 0 ? isTrackPlaying(currentTrack) : false;
	  }

	  private static boolean isTrackPlaying(int paramInt)
	  {
	    return (musicEnabled) && (currentTrack >= 0) && (currentTrack == paramInt) ? MusicStream.isPlaying4(musicHandles[paramInt]) : false;
	  }

	  public static boolean isTrackQueued()
	  {
	    return trackQueued;
	  }

	  public static void refresh()
	  {
	    if (FlagBits.isExtraFlagSet(2)) {
	      if (!musicEnabled) {
	        musicEnabled = true;
	        if (lastTrack >= 0);
	      }
	    }
	    else if (musicEnabled) {
	      stopTrack();
	      musicEnabled = false;
	    }
	  }

	  public static void requestStop()
	  {
	    stopRequested = true;
	  }

	  private static void applyVolume(int paramInt)
	  {
	    if (currentTrack >= 0) {
	      // 65536 stands for one in each factor, so shifting right by 32 keeps that scale; for
	      // example, 65536, 32768 and 65536 give 32768, which is half volume.
	      int i = (int)((long) volume * fadeLevel * masterVolume >> 32);
	      MusicStream.setVolume4(musicHandles[paramInt], i);
	    }
	  }

}
