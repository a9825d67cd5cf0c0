/*
 * Plays a random sound effect from one of several fixed id tables, always through SoundEffects, so
 * the sound flag is respected. A -1 entry marks a silent slot: five of the ten explosion slots are
 * -1, so explosion calls can play nothing.
 */
package app.sound;

import app.util2.SeedRandom;

public final class RandomSound
{

	  private static final int[] hitSounds = { 13, 14, 8 }; private static final int[] explosionSounds = { 12, 9, 10, 15, 16, -1, -1, -1, -1, -1 }; private static final int[] jumpSounds = { 1, 6, 7 };
	  private static final int[] coinSounds = { 21, 18, 19 }; private static final int[] landSounds = { 4, 5, 17 }; private static final int[] deathSounds = { 29, 30, 27 };
	  private static final int[] pickupSounds = { 28, 33, 34 }; private static final int[] ambientSounds = { 35, 36, 41, 42 };

	  public static void playRandomHit(int paramInt)
	  {
	    // The index is the table length times a random short, shifted right by 16; for example, 3
	    // * 40000 >> 16 = 1.
	    int i = hitSounds[(hitSounds.length * SeedRandom.nextShort() >> 16)];
	    if (i != -1)
	      SoundEffects.playSound(i, paramInt);
	  }

	  public static void playRandomJump(int paramInt)
	  {
	    int i = jumpSounds[(jumpSounds.length * SeedRandom.nextShort() >> 16)];
	    if (i != -1)
	      SoundEffects.playSound(i, paramInt);
	  }

	  public static void playRandomCoin(int paramInt)
	  {
	    int i = coinSounds[(coinSounds.length * SeedRandom.nextShort() >> 16)];
	    if (i != -1)
	      SoundEffects.playSound(i, paramInt);
	  }

	  public static void playRandomPickup(int paramInt)
	  {
	    int i = pickupSounds[(pickupSounds.length * SeedRandom.nextShort() >> 16)];
	    if (i != -1)
	      SoundEffects.playSound(i, paramInt);
	  }

	  public static void playRandomLand(int paramInt)
	  {
	    int i = landSounds[(landSounds.length * SeedRandom.nextShort() >> 16)];
	    if (i != -1)
	      SoundEffects.playSound(i, paramInt);
	  }

	  public static void playRandomDeathDefault(int paramInt)
	  {
	    playRandomDeath(paramInt);
	  }

	  public static void playRandomDeath(int paramInt)
	  {
	    int i = deathSounds[(deathSounds.length * SeedRandom.nextShort() >> 16)];
	    if (i != -1)
	      SoundEffects.playSound(i, paramInt);
	  }

	  public static int playRandomAmbient()
	  {
	    int i = ambientSounds[(ambientSounds.length * SeedRandom.nextShort() >> 16)];
	    // Returns the id from playDefault, which is 0 when sound is off, or -1 for a silent slot.
	    return i != -1 ? SoundEffects.playDefault(i) : -1;
	  }

	  public static void playRandomExplosion()
	  {
	    int i = explosionSounds[(explosionSounds.length * SeedRandom.nextShort() >> 16)];
	    // Explosions always pass 256 as the second playSound argument.
	    if (i != -1)
	      SoundEffects.playSound(i, 256);
	  }

}
