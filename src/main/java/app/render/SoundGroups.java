/*
 * Loads and unloads three groups of sample ids through AudioManager, and plays samples only while
 * extra flag 1 is set. enabledGroups holds one bit per group, so enableGroup and disableGroup load
 * or unload only when the bit actually changes. Disabling a group stops every playing instance of
 * each sample before unloading it. Both play methods return AudioManager's result, or 0 when the
 * flag is off.
 */
package app.render;

import a.a.a.b.flags.Flags;
import app.audio.AudioManager;

public final class SoundGroups
{
  /**
   * Bit 0 covers shortSoundIds, bit 1 mediumSoundIds and bit 2 longSoundIds.
   */
  private static int enabledGroups;
  
  private static final int[] shortSoundIds = { 46, 47, 44, 45, 50, 51, 48, 49, 43 };
  
  private static final int[] longSoundIds = { 53, 54, 59, 60, 57, 58, 11, 12, 9, 10, 15, 16, 13, 14, 8, 2, 3, 0, 1, 6, 7, 4, 5, 17, 29, 30, 27, 28, 33, 34, 31, 32, 26, 20, 21, 18, 19, 24, 25, 22, 23 };
  
  private static final int[] mediumSoundIds = { 35, 36, 41, 42, 39, 40, 52, 37, 38, 64, 65, 62, 63, 68, 69, 66, 67, 61, 55, 56 };
  
  public static int play(int soundId, int volume)
  {
    return Flags.hasExtraFlag(1) ? AudioManager.playSample(soundId, volume) : 0;
  }
  
  public static void reset()
  {
    // Clears only the bits and unloads nothing, so a later enableGroup loads the samples again.
    enabledGroups = 0;
  }
  
  public static void enableGroup(int group)
  {
    if (!isGroupEnabled(group))
    {
      // The bit is set before loading, so a repeated call for the same group returns without doing
      // anything.
      enabledGroups |= 1 << group;
      int i;
      switch (group)
      {
      case 0: 
        for (i = 0; i < shortSoundIds.length; i++) {
          AudioManager.loadSample(shortSoundIds[i]);
        }
        break;
      case 2: 
        for (i = 0; i < longSoundIds.length; i++) {
          AudioManager.loadSample(longSoundIds[i]);
        }
        break;
      case 1: 
        for (i = 0; i < mediumSoundIds.length; i++) {
          AudioManager.loadSample(mediumSoundIds[i]);
        }
        break;
      }
    }
  }
  
  public static void disableAllGroups()
  {
    // Groups 0 to 2 are the only ones with sample lists.
    for (int i = 0; i < 3; i++) {
      if (isGroupEnabled(i)) {
        disableGroup(i);
      }
    }
  }
  
  public static void disableGroup(int group)
  {
    if (isGroupEnabled(group))
    {
      // For group 1 the mask is ~2, which clears only bit 1.
      enabledGroups &= (1 << group ^ 0xFFFFFFFF);
      int i;
      switch (group)
      {
      case 0: 
        for (i = 0; i < shortSoundIds.length; i++)
        {
          AudioManager.stopAllOf(shortSoundIds[i]);
          AudioManager.unloadSample(shortSoundIds[i]);
        }
        break;
      case 2: 
        for (i = 0; i < longSoundIds.length; i++)
        {
          AudioManager.stopAllOf(longSoundIds[i]);
          AudioManager.unloadSample(longSoundIds[i]);
        }
        break;
      case 1: 
        for (i = 0; i < mediumSoundIds.length; i++)
        {
          AudioManager.stopAllOf(mediumSoundIds[i]);
          AudioManager.unloadSample(mediumSoundIds[i]);
        }
        break;
      }
    }
  }
  
  public static int play(int soundId)
  {
    // Same as play(soundId, volume) at a fixed volume of 256.
    return Flags.hasExtraFlag(1) ? AudioManager.playSample(soundId, 256) : 0;
  }
  
  public static void stop(int handle)
  {
    AudioManager.stopSample(handle);
  }
  
  private static boolean isGroupEnabled(int group)
  {
    return (enabledGroups & 1 << group) != 0;
  }
}
