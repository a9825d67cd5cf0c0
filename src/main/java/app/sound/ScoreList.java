/*
 * Turns a platform score array into parallel display strings of rank, formatted score and player
 * name, read by position below getCount.
 */
package app.sound;

import app.social.FriendInfo;
import app.social.ScoreInfo;
import app.social.ScoreRecord;

public final class ScoreList {

	private int count;
	private String[] ranks;
	private String[] scores;
	private String[] playerNames;

	public final int getCount() {
		return count;
	}

	public final String getRank(int pos) {
		return ranks[pos];
	}

	/**
	 * Skips invalid entries, so count can fall below in.length while rank still comes from the
	 * input position: values 900, 900, invalid, 700 give ranks 1, blank, 4. Empty input keeps the
	 * old arrays but sets count to 0.
	 */
	public final void load(ScoreRecord[] in) {
		count = 0;

		if (in.length > 0) {
			ranks = new String[in.length];
			playerNames = new String[in.length];
			scores = new String[in.length];

			int last = -1;

			for (int index = 0; index < in.length; index++) {
				FriendInfo friend = in[index].getFriend();
				ScoreInfo score = in[index].getScoreInfo();

				if (score.isValid()) {
					// Tied scores leave the rank column blank.
					if (last != score.getValue()) {
						last = (int) score.getValue();
						ranks[count] = "" + (index + 1);
					} else {
						ranks[count] = "";
					}

					scores[count] = SliderLayout.formatWithSeparators((int) score
							.getValue());
					playerNames[count] = friend.getName();
					count += 1;
				}
			}
		}
	}

	public final String getScore(int index) {
		return scores[index];
	}

	public final String getPlayerName(int index) {
		return playerNames[index];
	}
}
