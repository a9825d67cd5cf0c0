/*
 * Keeps up to eight MediaPlayer slots addressed by index. acquireAndLoad fills the first empty
 * slot and returns its index, later calls act on that index, and releaseAll empties every slot for
 * reuse. init must run before loading. pauseAll records which slots were playing, so resumeAll
 * restarts only those.
 */
package audio;

import android.media.MediaPlayer;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

public final class MediaPlayerPool
{
  private static MediaPlayer[] players;
  private static boolean[] wasPlaying;
  
  public static void init()
  {
    players = new MediaPlayer[8];
    wasPlaying = new boolean[8];
  }
  
  // Loads the raw resource named after the file (without folder and extension) into a free slot.
  public static int acquireAndLoad(String path, int loopCount)
  {
    for (int i = 0; i < 8; i++) {
      if (players[i] == null)
      {
        // The name runs from after the last slash and drops the last four characters as the
        // extension, e.g. "/snd/Theme.ogg" gives "theme".
        String name = path.substring(1 + path.lastIndexOf('/'), -4 + path.length()).toLowerCase();
        Uri uri = Uri.parse("android.resource://com.osao.themarbians/raw/" + name);
        players[i] = MediaPlayer.create(PMActivity.instance, uri);
        // A loopCount of -1 loops forever; any other value plays once.
        players[i].setLooping(loopCount == -1);
        return i;
      }
    }
    // Returned when all eight slots are taken.
    return -1;
  }
  
  public static void start(int slot)
  {
    players[slot].start();
  }
  
  public static void rewind(int slot)
  {
    players[slot].seekTo(0);
  }
  
  public static void pause(int slot)
  {
    players[slot].pause();
  }
  
  public static void pauseAll()
  {
    if (players != null) {
      for (int i = 0; i < players.length; i++) {
        if (players[i] != null)
        {
          wasPlaying[i] = isPlaying(i);
          if (wasPlaying[i]) {
            players[i].pause();
          }
        }
      }
    }
  }
  
  public static void resumeAll()
  {
    if (players != null) {
      for (int i = 0; i < players.length; i++) {
        if ((players[i] != null) && (wasPlaying[i])) {
          players[i].start();
        }
      }
    }
  }
  
  public static boolean isPlaying(int slot)
  {
    return players[slot].isPlaying();
  }
  
  public static int getDuration(int slot)
  {
    // Milliseconds become 16.16 fixed point, e.g. 1500 ms gives 98304000; from 32768 ms on, the
    // float-to-int cast clamps to Integer.MAX_VALUE.
    return (int)(65536.0F * players[slot].getDuration());
  }
  
  public static void releaseAll()
  {
    for (int i = 0; i < players.length; i++) {
      if (players[i] != null)
      {
        players[i].release();
        players[i] = null;
      }
    }
  }
  
  public static void setVolume(int slot, int volume)
  {
    // Volume is 16.16 fixed point: 65536 is full gain and 32768 is half.
    float f = volume / 65536.0F;
    players[slot].setVolume(f, f);
  }
}
