/*
 * One leaderboard row: player id, display name, score and rank.
 */
package app.leaderboard.soap;

public final class RankedScore
{
  public String playerId;
  public String userName;
  public int score;
  public int rank;
}
