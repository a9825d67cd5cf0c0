package app.render;

import app.math.RandomLcg;

public final class ShufflePlaylist
{
  private static boolean enabled;
  
  private static int[] order;
  
  private static int position;
  
  private static int current;
  
  public static void next()
  {
    if ((enabled) && (order != null) && ((position < 0) || ((!MusicPlayer.isCrossfading()) && (!MusicPlayer.isPlaying()))))
    {
      // position is always wrapped to 0 after the last slot, so the order repeats.
      current = order[(position++)];
      if (position >= order.length) {
        position = 0;
      }
      MusicPlayer.playTrack(current, true);
    }
  }
  
  public static void setEnabled(boolean value)
  {
    enabled = value;
  }
  
  public static void shuffle(int[] trackIds)
  {
    // Callers must pass at least one id, because order[0] is assigned unconditionally.
    order = new int[trackIds.length];
    for (int i = 0; i < order.length; i++) {
      order[i] = -1;
    }
    // the first track keeps its place, the rest go to random free slots
    order[0] = trackIds[0];
    for (int i = 1; i < trackIds.length; i++)
    {
      // distance counts free slots to skip, so the track lands in the (distance+1)-th empty slot.
      int distance = RandomLcg.nextByte() % (trackIds.length - i);
      int index = -1;
      for (int j = 0; j <= distance; j++)
      {
        index++;
        while (order[index] >= 0) {
          index++;
        }
      }
      order[index] = trackIds[i];
    }
    position = 0;
    current = -1;
  }
}
