/*
 * Bundle of one provider's services; callers check the achievement, leaderboard and publishing
 * members for null before use.
 */
package app.achievement;

public final class ServiceGroup
{
    public GameService gameService;
    public AchievementService achievementService;
    public LeaderboardService leaderboardService;
    public PublishingService publishingService;
}
