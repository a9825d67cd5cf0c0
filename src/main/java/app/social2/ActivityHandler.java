package app.social2;

/**
 * A group of services tied to the activity: authentication,
 * leaderboards, publishing and friends.
 */
public final class ActivityHandler
{
    /**
     * Required; the other fields may be null and are checked before use.
     */
    public Authenticator auth;
    public LeaderboardService leaderboards;
    public FacebookService publisher;
    public FriendsProvider friends;
}
