/*
 * Keeps a fixed pool of 16 slots, each showing a number of up to five digits at a world position.
 * The number fades in, holds, then fades out while it grows. startVoice claims a free slot,
 * updateVoices advances every slot's envelope and renderVoices draws the digits. initVoices must
 * run before any of them, and releaseVoices empties the pool.
 */
package app.entity;

import app.graphics2.TextureStore;

public final class SoundVoice
{
	private static SoundVoice[] voices;
	private int state;
	private int volume;
	private int age;
	private int holdTime;
	private int xPos;
	private int yPos;
	private byte[] digits = new byte[5];
	private int digitCount = 0;

	/**
	 * Function to initialize the voices
	 * 16 voices are created
	 */
	public static void initVoices()
	{
		voices = new SoundVoice[16];
		for (int slot = 0; slot < 16; slot++)
		{
			voices[slot] = new SoundVoice();
		}
	}

	/**
	 * Function to update voices
	 */
	public static void updateVoices(int ticks)
	{
		for (int slot = 0; slot < 16; slot++)
		{
			if (voices[slot].state != 0)
			{
				SoundVoice voice = voices[slot];
				// age starts at 32768 (0.5 in 16.16) and grows by 200 per update, which scales the
				// digits up over time.
				voice.age += 200;
				switch (voice.state)
				{
					case 1:
						// States run 1, 2, 3, then 0. Fade-in takes 33 updates, since 33 * 2000
						// reaches 65536; the hold takes 125 (500 / 4); fade-out takes 110 (65536 /
						// 600, rounded up).
						voice.volume += 2000;
						if (voice.volume >= 65536)
						{
							voice.volume = 65536;
							voice.state = 2;
							voice.holdTime = 500;
						}
						break;
					case 2:
						voice.holdTime -= 4;
						if (voice.holdTime <= 0)
						{
							voice.holdTime = 0;
							voice.state = 3;
						}
						break;
					case 3:
						voice.volume -= 600;
						if (voice.volume <= 0)
						{
							voice.volume = 0;
							voice.state = 0;
						}
						break;
				}
			}
		}
	}

	/**
	 * Function to start playing a voice
	 * Stores up to 5 decimal digits of the value, least significant first
	 */
	public static void startVoice(int xPos, int yPos, int value)
	{
		int digitIndex = 0;
		for (int slot = 0; slot < 16; slot++)
		{
			// Only a free slot (state 0) is taken; when all 16 are busy, the value is dropped.
			if (voices[slot].state == 0)
			{
				SoundVoice voice = voices[slot];
				voice.volume = 0;
				voice.state = 1;
				voice.xPos = xPos;
				voice.yPos = yPos;
				voice.digitCount = 0;
				voice.age = 32768;
				for (; digitIndex < 5; digitIndex++)
				{
					// 407 stores 7, 0, 4 with a count of 3, and 0 stores a single digit; only the
					// lowest five digits are kept.
					voice.digitCount++;
					voice.digits[digitIndex] = (byte) (value % 10);
					value /= 10;
					if (value == 0)
					{
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Function to render the voices
	 */
	public static void renderVoices(final Camera camera)
	{
		for (int slot = 0; slot < 16; slot++)
		{
			if (voices[slot].state != 0)
			{
				SoundVoice voice = voices[slot];
				if ((voice.state != 0) && (voice.digitCount > 0))
				{
					int spacing = TextureStore.getSpriteWidth(346) * voice.age >> 16;
					// Digits are stored least significant first, so drawing starts at the
					// rightmost place and steps left. Alpha is the volume scaled to 0 to 255.
					int x = ((voice.digitCount - 1) * spacing >> 1) + camera.fixedToScreenX(voice.xPos);
					int y = camera.fixedToScreenY(voice.yPos);
					for (int digit = 0; digit < voice.digitCount; digit++)
					{
						TextureStore.drawSpriteScaled(voice.digits[digit] + 346, x, y, 0, voice.volume * 255 >> 16, voice.age);
						x -= spacing;
					}
				}
			}
		}
	}

	/**
	 * Function to release voices
	 */
	public static void releaseVoices()
	{
		for (int slot = 0; slot < 16; slot++)
		{
			voices[slot] = null;
		}
		voices = null;
	}

	/**
	 * Function to stop voice
	 */
	public static void stopVoices()
	{
		for (int slot = 0; slot < 16; slot++)
		{
			voices[slot].state = 0;
		}
	}
}
