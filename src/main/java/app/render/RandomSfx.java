/*
 * Picks a random sound id from a small fixed table for each kind of event and plays it through
 * SoundGroups. Each method multiplies the table length by a random short and shifts right by 16 to
 * get an index. A -1 entry plays nothing, and five of the ten pickup entries are -1.
 */
package app.render;

import app.math.RandomLcg;

public final class RandomSfx
{
  private static final int[] hitSounds = { 13, 14, 8 };
  
  private static final int[] pickupSounds = { 12, 9, 10, 15, 16, -1, -1, -1, -1, -1 };
  
  private static final int[] jumpSounds = { 1, 6, 7 };
  
  private static final int[] landSounds = { 21, 18, 19 };
  
  private static final int[] stepSounds = { 4, 5, 17 };
  
  private static final int[] hurtSounds = { 29, 30, 27 };
  
  private static final int[] deathSounds = { 28, 33, 34 };
  
  private static final int[] explodeSounds = { 35, 36, 41, 42 };
  
  public static void playPickup()
  {
    // For example, 10 * 32768 >> 16 = 5, which selects a -1 entry, so nothing plays.
    int index = pickupSounds.length * RandomLcg.nextShort() >> 16;
    int soundId = pickupSounds[index];
    if (soundId != -1) {
      // Pickups always play at 256, while the other methods take the volume from the caller.
      SoundGroups.play(soundId, 256);
    }
  }
  
  public static void playHit(int volume)
  {
    int index = hitSounds.length * RandomLcg.nextShort() >> 16;
    int soundId = hitSounds[index];
    if (soundId != -1) {
      SoundGroups.play(soundId, volume);
    }
  }
  
  public static int playExplosion()
  {
    // Returns -1 only for a -1 entry; otherwise the result comes from SoundGroups.play, which
    // is 0 when extra flag 1 is clear.
    int index = explodeSounds.length * RandomLcg.nextShort() >> 16;
    int soundId = explodeSounds[index];
    return soundId != -1 ? SoundGroups.play(soundId) : -1;
  }
  
  public static void playJump(int volume)
  {
    int index = jumpSounds.length * RandomLcg.nextShort() >> 16;
    int soundId = jumpSounds[index];
    if (soundId != -1) {
      SoundGroups.play(soundId, volume);
    }
  }
  
  public static void playLand(int volume)
  {
    int index = landSounds.length * RandomLcg.nextShort() >> 16;
    int soundId = landSounds[index];
    if (soundId != -1) {
      SoundGroups.play(soundId, volume);
    }
  }
  
  public static void playFall(int volume)
  {
    // Falls draw from the same table as hurt sounds.
    playHurt(volume);
  }
  
  public static void playStep(int volume)
  {
    int index = stepSounds.length * RandomLcg.nextShort() >> 16;
    int soundId = stepSounds[index];
    if (soundId != -1) {
      SoundGroups.play(soundId, volume);
    }
  }
  
  public static void playHurt(int volume)
  {
    int index = hurtSounds.length * RandomLcg.nextShort() >> 16;
    int soundId = hurtSounds[index];
    if (soundId != -1) {
      SoundGroups.play(soundId, volume);
    }
  }
  
  public static void playDeath(int volume)
  {
    int index = deathSounds.length * RandomLcg.nextShort() >> 16;
    int soundId = deathSounds[index];
    if (soundId != -1) {
      SoundGroups.play(soundId, volume);
    }
  }
}
