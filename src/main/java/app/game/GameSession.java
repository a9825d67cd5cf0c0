package app.game;

/** Game common service class */
public final class GameSession
{
    /** Social service interface */
    public AuthProvider social;

    /** Leaderboards service */
    public ServiceApi leaderboards;

    /** Service that supports publishing */
    public RequestSender publisher;

    /** Service as session provider */
    public SessionProvider sessionProvider;
}
