package app.gameservice.impl;

/**
 * One leaderboard row as parsed from the service reply.
 */
public final class LeaderboardEntry {
    
    public String id;
    public String name;
    public int rank;
    public int score;
}
