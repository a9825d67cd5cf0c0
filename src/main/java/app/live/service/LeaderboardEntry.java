/*
 * Plain holder for one leaderboard row: rank, user id, score and display name.
 */
package app.live.service;

public final class LeaderboardEntry
{
	public int rank;
	public String userId;
	public int score;
	public String userName;
}
