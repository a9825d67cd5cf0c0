package app.leaderboard.service;

/**
 * Represents a place on a particular leaderboard.
 */
public final class LeaderboardEntry {

    /**
     * ID of the player who owns the given rank and score.
     */
    public String playerId;

    /**
     * Player rank on the leaderboard.
     */
    public int rank;

    /**
     * Player name.
     */
    public String userName;

    /**
     * Score by the given player.
     */
    public int score;

}
