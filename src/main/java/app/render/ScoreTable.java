/*
 * Turns a fetched array of scores into parallel rank, name and score strings, keeping only
 * submitted entries packed from index 0. Callers read them by index below getCount.
 */
package app.render;

import app.game.LeaderboardInfo;
import app.game.ScoreEntry;
import app.game.ScoreWithInfo;

public final class ScoreTable {

    /**
     * Number of filled rows. The arrays may be longer, because unsubmitted entries are skipped.
     */
    private int count;
    private String[] rankTexts;
    private String[] playerNames;
    private String[] scoreTexts;

    public final int getCount() {
        return count;
    }

    public final String getRankText(int i) {
        return rankTexts[i];
    }

    /**
     * An empty array only sets count to 0 and keeps the previous arrays. Ranks use the entry's
     * position in the input, and a score equal to the previous submitted one gets a blank rank:
     * scores 500, 500, 300 give "1", "", "3".
     */
    public final void load(ScoreWithInfo[] scores) {
        count = 0;
        if (scores.length > 0) {
            rankTexts = new String[scores.length];
            playerNames = new String[scores.length];
            scoreTexts = new String[scores.length];
            int lastScore = -1;
            for (int i = 0; i < scores.length; i++) {
                ScoreWithInfo scoreWithInfo = scores[i];
                LeaderboardInfo info = scoreWithInfo.getInfo();
                ScoreEntry entry = scoreWithInfo.getScore();
                if (entry.isSubmitted()) {
                    // equal scores share a rank, so only the first one shows it
                    if (lastScore != entry.getScore()) {
                        lastScore = (int) entry.getScore();
                        rankTexts[count] = "" + (i + 1);
                    } else {
                        rankTexts[count] = "";
                    }
                    scoreTexts[count] = Painter.formatScore((int) entry.getScore());
                    playerNames[count] = info.getTitle();
                    count++;
                }
            }
        }
    }

    public final String getScoreText(int i) {
        return scoreTexts[i];
    }

    public final String getPlayerName(int i) {
        return playerNames[i];
    }
}
