/*
 * Turns one page of service score entries into rank, name and score strings; populate fills them,
 * and the getters read rows 0 to getCount() - 1.
 */
package app.effects;

import app.online.PlayerProfile;
import app.online.ScoreEntry;
import app.online.ScoreValue;

public final class ScoreList
{
	private int 	 count;
	private String[] ranks;
	private String[] names;
	private String[] scores;

	public final int getCount()
	{
		return count;
	}

	public final String getRankText(int row)
	{
		return ranks[row];
	}

	/**
	 * Entries without a value are skipped, so count can fall below entries.length. Ranks come from
	 * input position, with ties left blank: scores 900, 900, 800 give "1", "", "3".
	 */
	public final void populate(ScoreEntry[] entries)
	{
		int lastScore;

		count = 0;
		if (entries.length > 0)
		{
			ranks = new String[entries.length];
			names = new String[entries.length];
			scores = new String[entries.length];

			PlayerProfile play;
			ScoreValue    score;

			lastScore = -1;
			for (int i = 0; i < entries.length; i++)
			{
				play = entries[i].getPlayer();
				score = entries[i].getScore();

				if (!score.hasValue())
				{
					continue;
				}

				// tied scores show no rank
				if (lastScore != score.getValue())
				{
					lastScore = (int) score.getValue();
					ranks[count] = "" + (i + 1);
				}
				else
				{
					ranks[count] = "";
				}
				scores[count] = LayoutUtil.formatThousands((int) score.getValue());
				names[count] = play.getName();
				count++;
			}
		}
	}

	public final String getScoreText(int row)
	{
		return scores[row];
	}

	public final String getPlayerName(int row)
	{
		return names[row];
	}
}
