/*
 * Plain holder for one leaderboard row returned by the score service.
 */
package app.leaderboard.remote;

public final class ScoreRecord {
   public String playerId;
   public String playerName;
   public int score;
   public int rank;
}
