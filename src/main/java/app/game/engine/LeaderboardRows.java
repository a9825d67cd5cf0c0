/*
 * Turns leaderboard entries into parallel arrays of rank labels, formatted scores and player
 * names, keeping only entries whose score is valid. count is the number kept and bounds the index
 * passed to the three getters.
 */
package app.game.engine;

import app.achievement.LeaderboardEntry;
import app.achievement.PlayerProfile;
import app.achievement.ScoreValue;

public final class LeaderboardRows {
    private String[] labels;
    private String[] scoreTexts;
    private String[] names;
    private int count;

    public LeaderboardRows() {
    }

    public final int getCount() {
        return this.count;
    }

    public final String getRankLabel(int rank) {
        return this.labels[rank];
    }

    /**
     * Arrays are sized to the full input, so slots past count stay null; an empty input sets count
     * to 0 and keeps the old arrays. Labels use the input position, so skipped entries still use
     * up a rank. For example, scores 900, 900 and 750 give "1", "" and "3".
     */
    public final void load(LeaderboardEntry[] entries) {
        this.count = 0;
        if (entries.length > 0) {
            this.labels = new String[entries.length];
            this.names = new String[entries.length];
            this.scoreTexts = new String[entries.length];
            int lastBoardId = -1;
            for (int i = 0; i < entries.length; i++) {
                PlayerProfile player = entries[i].getProfile();
                ScoreValue score = entries[i].getScore();
                if (score.isValid()) {
                    // Tied scores share the rank label of the first entry
                    if (lastBoardId != score.getValue()) {
                        lastBoardId = (int) score.getValue();
                        this.labels[this.count] = "" + (i + 1);
                    } else {
                        this.labels[this.count] = "";
                    }
                    this.scoreTexts[this.count] = LayoutUtils.formatThousands((int) score.getValue());
                    this.names[this.count] = player.getName();
                    this.count++;
                }
            }
        }
    }

    public final String getScoreText(int rank) {
        return this.scoreTexts[rank];
    }

    public final String getPlayerName(int rank) {
        return this.names[rank];
    }
}
