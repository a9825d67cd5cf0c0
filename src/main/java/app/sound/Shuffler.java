/*
 * Builds a shuffled play order of music tracks and feeds it to MusicPlayer one at a time. advance
 * starts the next track with the fade flag once nothing is playing or queued. The first input
 * track always stays first, and the order wraps after the last.
 */
package app.sound;

import app.util2.SeedRandom;

public final class Shuffler
{

	  private static int[] order;
	  private static int position;
	  private static int current;
	  private static boolean enabled;

	  public static void advance()
	  {
	    if ((enabled) && (order != null) && ((position < 0) || ((!MusicPlayer.isTrackQueued()) && (!MusicPlayer.isPlaying()))))
	    {
	      current = order[(position++)];
	      if (position >= order.length) {
	        position = 0;
	      }

	      MusicPlayer.playTrack(current, true);
	    }
	  }

	  public static void setEnabled(boolean paramBoolean)
	  {
	    enabled = paramBoolean;
	  }

	  public static void shuffle(int[] paramArrayOfInt)
	  {
	    order = new int[paramArrayOfInt.length];
	    for (int i = 0; i < order.length; i++)
	      order[i] = -1;
	    order[0] = paramArrayOfInt[0];
	    for (int i = 1; i < paramArrayOfInt.length; i++) {
	      // Picks the j-th still-empty slot counting from the start, so each remaining track fills
	      // one of the open slots.
	      int j = SeedRandom.nextByte() % (paramArrayOfInt.length - i);
	      int k = -1;
	      for (int m = 0; m <= j; m++) {
	        k++;
	        while (order[k] >= 0)
	          k++;
	      }
	      order[k] = paramArrayOfInt[i];
	    }
	    position = 0;
	    current = -1;
	  }

}
