/*
 * Shows short-lived on-screen notices from a fixed ring of ten reusable slots. spawn fills the
 * slot at tail, update animates only the slot at head, and drawAll renders every slot whose state
 * is non-zero. Each notice goes through state 1, where progress rises to 65536, then state 2,
 * where a 2000-unit timer counts down, then state 3, where progress falls back to 0, and finally
 * state 0, which frees the slot. Only then does head move on, so queued notices animate one after
 * another. init must run before any other call, and after dispose the pool has to be rebuilt with
 * init.
 */
package app.entity;

import app.game.engine.LayoutUtils;
import app.game.engine.SoundGroups;
import app.graphics2.FontData;
import app.graphics2.GraphicsBridge;
import app.tables.AngleTable;
import game.minesweeper.AchievementTable;

public final class Notice
{
	private String text;
	private int kind;
	private int iconId;
	private int imageId;
	private int anchorY;
	private int anchorX;
	private int state;
	/**
	 * Set by spawn and cleared on the first update that reaches this notice at head, so the
	 * SoundGroups call there runs once per notice.
	 */
	private boolean active;
	private int timer;
	/**
	 * Slide fraction in 16.16 fixed point, from 0 to 65536; drawAll turns it into an angle that
	 * runs from 90 down to 0 degrees.
	 */
	private int progress;
	private static Notice[] pool;
	private static int poolSize;
	private static int tail;
	private static int head;

	private Notice()
	{
		state = 0;
		timer = 0;
		text = null;
	}

	public static void init()
	{
		poolSize = 10;

		pool = new Notice[poolSize];
		tail = 0;
		head = 0;

		for (int i = 0; i < poolSize; ++i)
		{
			pool[i] = new Notice();
		}
	}

	public static void update(int dt)
	{
		// head equal to tail means empty unless the notice under head is still active, which
		// marks a full ring that must still be updated.
		if (head != tail || pool[head].isActive())
		{
			if (pool[head].active)
			{
				pool[head].active = false;

				// A negative id skips the sound query.
				if (pool[head].imageId >= 0)
				{
					SoundGroups.queryLevel(pool[head].imageId);
				}
			}

			switch (pool[head].state)
			{
				case 2:
					pool[head].timer -= dt;

					if (pool[head].timer < 0)
					{
						pool[head].timer = 0;

						pool[head].state = 3;
					}
					break;

				case 1:
					// With a dt of 16 each step adds 2080, so reaching 65536 takes 32 updates.
					pool[head].progress += dt * 130;

					if (pool[head].progress >= 65536)
					{
						pool[head].progress = 65536;

						pool[head].state = 2;
					}
					break;

				case 3:
					pool[head].progress -= dt * 130;

					if (pool[head].progress <= 0)
					{
						pool[head].progress = 0;
						pool[head].state = 0;
					}
					break;
			}

			// Only a finished notice releases head; a notice that is still animating keeps the
			// notices queued behind it waiting.
			if (!pool[head].isActive())
			{
				if (++head >= poolSize)
				{
					head = 0;
				}
			}
		}
	}

	public static boolean spawn(String msg, int type, int iconId, int soundId)
	{
		// A slot still in use means the ring is full, so the notice is dropped and false is
		// returned.
		if (!pool[tail].isActive())
		{
			Notice n = pool[tail++];

			n.text = msg;
			n.active = true;
			n.kind = type;
			n.state = 1;
			n.timer = 2000;
			n.iconId = iconId;
			n.imageId = soundId;
			n.anchorY = 448;
			n.anchorX = 427;

			if (tail >= poolSize)
			{
				tail = 0;
			}

			return true;
		}

		return false;
	}

	private boolean isActive()
	{
		return state != 0;
	}

	public static void dispose()
	{
		pool = null;
	}

	public static void drawAll()
	{
		for (int i = 0; i < poolSize; ++i)
		{
			Notice notice = pool[i];

			if (notice.isActive() && notice.text != null)
			{
				int existingBuffer = -240;
				int yOffset = 0;

				// Anchors above 240 interpolate from 720 instead of -240 and are lifted by one
				// line height.
				if (notice.anchorY > 240)
				{
					existingBuffer = 720;
					yOffset = -FontData.lineHeight[1];
				}

				// Example: a progress of 32768 gives (32768*90)>>16 = 45, so the sine of 45
				// degrees scales the gap between the start edge and anchorY.
				int yPos = yOffset + (existingBuffer + (((notice.anchorY - existingBuffer) *
				                                         AngleTable.sine(90
				                                                         - ((notice.progress
				                                                             * 90)
				                                                            >> 16))) >>
				                                        16));
				int textW = FontData.measureText(notice.text, 1);
				int textH = FontData.lineHeight[1];
				int boxW;
				int boxH;

				// Kinds 1 and 2 widen the box to at least 496 and put an icon at its left edge,
				// kind 0 sizes the box to the text, and any other kind draws the text alone.
				switch (notice.kind)
				{
					case 1:
						boxW = textW;

						if (boxW < 496)
						{
							boxW = 496;
						}

						boxW = LayoutUtils.alignUpToCell(boxW);
						boxH = LayoutUtils.alignUpToGrid(textH);

						// The box is centered horizontally on anchorX and vertically on the text
						// line.
						LayoutUtils.drawBorderGrid(1, notice.anchorX - (boxW >> 1),
						                           yPos + ((textH - boxH) >> 1), boxW, boxH);

						LayoutUtils.drawCenteredIcon(notice.anchorX - (boxW >> 1),
						                             yPos + (textH >> 1), 4, 0);
						break;

					case 2:
						boxW = textW;

						if (boxW < 496)
						{
							boxW = 496;
						}

						boxW = LayoutUtils.alignUpToCell(boxW);
						boxH = LayoutUtils.alignUpToGrid(textH);

						LayoutUtils.drawBorderGrid(1, notice.anchorX - (boxW >> 1),
						                           yPos + ((textH - boxH) >> 1), boxW, boxH);

						LayoutUtils.drawCenteredIcon(notice.anchorX - (boxW >> 1),
						                             yPos + (textH >> 1),
						                             AchievementTable.getAchievementId(notice.iconId),
						                             AchievementTable.getEntryA(notice.iconId));
						break;

					case 0:
						boxW = LayoutUtils.alignUpToCell(textW);
						boxH = LayoutUtils.alignUpToGrid(textH);

						LayoutUtils.drawBorderGrid(1, notice.anchorX - (boxW >> 1),
						                           yPos + ((textH - boxH) >> 1), boxW, boxH);
						break;
				}

				GraphicsBridge.drawText(notice.anchorX - (textW >> 1), yPos, notice.text, 1);
			}
		}
	}
}
