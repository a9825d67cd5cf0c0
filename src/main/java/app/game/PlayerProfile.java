/*
 * Holds one player's achievements and per-leaderboard scores, built from the static id tables
 * AchievementIds and LeaderboardConfig, and finds entries by linear search on id.
 */
package app.game;

public final class PlayerProfile{
    private String playerId;
    private Achievement[] achievements;
    private ScoreEntry[] scores;

    /**
     * Leaves both arrays null, so the getters return null and the lookups throw
     * NullPointerException on a profile built this way.
     */
    public PlayerProfile() {}

    /**
     * Creates one Achievement per achievement id and one ScoreEntry per leaderboard id. Each
     * ScoreEntry is paired by index with leaderboardFlags, so that array must be at least as long
     * as leaderboardIds.
     */
    public PlayerProfile(String id) {
        this.playerId = id;
        this.achievements = new Achievement[AchievementIds.achievementIds.length];
        for (int i = 0; i < achievements.length; i++) {
            achievements[i] = new Achievement(AchievementIds.achievementIds[i]);
        }
        this.scores = new ScoreEntry[LeaderboardConfig.leaderboardIds.length];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = new ScoreEntry(LeaderboardConfig.leaderboardIds[i], LeaderboardConfig.leaderboardFlags[i]);
        }
    }

    /**
     * Returns the first score whose id matches, or null when none does, so callers must check the
     * result.
     */
    public final ScoreEntry getScore(String id) {
        for (int i = 0; i < scores.length; i++) {
            if (scores[i].getId().equals(id)) {
                return scores[i];
            }
        }
        String msg = "PMProfile.getScore: Attempt to get non-existing score id: " + id;
        return null;
    }

    public final String getPlayerId() {
        return playerId;
    }

    public final Achievement getAchievement(String id) {
        for (int i = 0; i < achievements.length; i++) {
            if (achievements[i].getId().equals(id)) {
                return achievements[i];
            }
        }
        String msg = "PMProfile.getAchievement: Attempt to get non-existing achievement id: " + id;
        return null;
    }

    public final ScoreEntry[] getScores() {
        return scores;
    }

    public final Achievement[] getAchievements() {
        return achievements;
    }
}
