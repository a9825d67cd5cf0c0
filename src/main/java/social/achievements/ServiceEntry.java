package social.achievements;

/**
 * Contains the series of services that provide access to a given platform. Any service but the
 * social service may be null.
 */
public final class ServiceEntry {
	/** The service handling login and the user's identity */
	public SocialService socialService;

	/** The service handling leaderboards */
	public LeaderboardService leaderboardService;

	/** The service handling feed publishing */
	public FeedService feedService;

	/** The service handling the friends list */
	public FriendsService friendsService;
}
