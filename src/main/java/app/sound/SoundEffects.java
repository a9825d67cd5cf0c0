/*
 * Gates effect playback on extra flag 1 and manages three groups of effect ids that AudioPlayer
 * loads and unloads together. activeMask keeps one bit per group, so enabling or disabling a group
 * twice does no extra work.
 */
package app.sound;

import d.a.a.a.audio.AudioPlayer;
import game.progress.FlagBits;

public final class SoundEffects
{

	public static int playSound(int paramInt1, int paramInt2)
	{
		// Returns 0 without playing when the flag is clear.
		return FlagBits.isExtraFlagSet(1) ? AudioPlayer.playSound(paramInt1, paramInt2) : 0;
	}

	  private static int activeMask = 0;
	  private static final int[] primaryIds = { 46, 47, 44, 45, 50, 51, 48, 49, 43 };
	  private static final int[] tertiaryIds = { 53, 54, 59, 60, 57, 58, 11, 12, 9, 10, 15, 16, 13, 14, 8, 2, 3, 0, 1, 6, 7, 4, 5, 17, 29, 30, 27, 28, 33, 34, 31, 32, 26, 20, 21, 18, 19, 24, 25, 22, 23 };
	  private static final int[] secondaryIds = { 35, 36, 41, 42, 39, 40, 52, 37, 38, 64, 65, 62, 63, 68, 69, 66, 67, 61, 55, 56 };

	  public static void clearMask()
	  {
	    // Clears the bits without unloading anything, so a later enableGroup loads the group
	    // again.
	    activeMask = 0;
	  }

	  private static boolean isGroupEnabled(int groupBit)
	  {
	    return (activeMask & 1 << groupBit) != 0;
	  }

	  public static void enableGroup(int groupIndex)
	  {
	    if (!isGroupEnabled(groupIndex)) {
	      // Group 0 loads primaryIds, 1 secondaryIds and 2 tertiaryIds; any other index only sets
	      // its bit.
	      activeMask |= 1 << groupIndex;
	      int loadIndex;
	      switch (groupIndex)
	      {
	      case 0:
	        for (loadIndex = 0; loadIndex < primaryIds.length; loadIndex++) {
	          AudioPlayer.loadSound(primaryIds[loadIndex]);
	        }
	        break;
	      case 1:
	        for (loadIndex = 0; loadIndex < secondaryIds.length; loadIndex++) {
	          AudioPlayer.loadSound(secondaryIds[loadIndex]);
	        }
	        break;
	      case 2:
	        for (loadIndex = 0; loadIndex < tertiaryIds.length; loadIndex++)
	          AudioPlayer.loadSound(tertiaryIds[loadIndex]);
	        break;
	      }
	    }
	  }

	  public static void disableAllGroups()
	  {
	    // Only indices 0 to 2 are visited, so bits that enableGroup set for other indices stay
	    // set.
	    for (int groupIndex = 0; groupIndex < 3; groupIndex++)
	      if (isGroupEnabled(groupIndex))
	        disableGroup(groupIndex);
	  }

	  public static void disableGroup(int groupIndex)
	  {
	    if (isGroupEnabled(groupIndex)) {
	      // XOR with all ones complements the group bit, so the AND clears only that bit; for
	      // example, group 2 uses a mask ending in 1011.
	      activeMask &= (1 << groupIndex ^ 0xFFFFFFFF);
	      int soundId;
	      switch (groupIndex)
	      {
	      case 0:
	        for (soundId = 0; soundId < primaryIds.length; soundId++) {
	          // Stops any playing instance of an id before its data is unloaded.
	          AudioPlayer.stopAllOf(primaryIds[soundId]);
	          AudioPlayer.unloadSound(primaryIds[soundId]);
	        }
	        break;
	      case 1:
	        for (soundId = 0; soundId < secondaryIds.length; soundId++) {
	          AudioPlayer.stopAllOf(secondaryIds[soundId]);
	          AudioPlayer.unloadSound(secondaryIds[soundId]);
	        }
	        break;
	      case 2:
	        for (soundId = 0; soundId < tertiaryIds.length; soundId++) {
	          AudioPlayer.stopAllOf(tertiaryIds[soundId]);
	          AudioPlayer.unloadSound(tertiaryIds[soundId]);
	        }
	        break;
	      }
	    }
	  }

	public static int playDefault(int paramInt)
	{
		return FlagBits.isExtraFlagSet(1) ? AudioPlayer.playSound(paramInt, 256) : 0;
	}

	public static void releaseSound(int paramInt)
	{
		AudioPlayer.stopSound(paramInt);
	}

}
