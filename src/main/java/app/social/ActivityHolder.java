/*
 * Groups one service's capabilities; callers test each field for null and skip a capability that
 * is absent.
 */
package app.social;

public final class ActivityHolder
{
    public Authenticator service;
    public Leaderboard leaderboard;
    public FacebookPoster publisher;
    public FriendsSource friends;
}
