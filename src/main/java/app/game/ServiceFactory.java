package app.game;

import app.leaderboard.soap.AuthSession;
import app.leaderboard.soap.FacebookShareProvider;
import app.leaderboard.soap.LeaderboardConfigurator;
import app.leaderboard.soap.LeaderboardIdsTask;
import app.leaderboard.soap.SoapRequestFactory;

/**
 * Builds the shared request factory and one game session wired to a single auth session.
 */
public final class ServiceFactory{

    /** Shared SOAP request factory */
    public static SoapRequestFactory service;

    /** Cached client instance */
    private static GameSession client;

    /**
     * Creates and caches new game client instance
     *
     * @return Game client object
     */
    public static GameSession createClient() {
        // Every call replaces both static fields, so earlier references keep the old objects.
        // The system property leaderboard.url, when set, replaces the service address.
        ServiceFactory.service = new SoapRequestFactory(
            System.getProperty("leaderboard.url", "http://leaderboards.example/live/v5.asmx"));
        // One session object is shared by the ids task, share provider and configurator so they
        // all see the same login state.
        AuthSession session = new AuthSession();
        ServiceFactory.client = new GameSession();
        ServiceFactory.client.social = session;
        ServiceFactory.client.sessionProvider = new LeaderboardIdsTask(session);
        // Runs after the ids provider is set and before the share and configurator providers are
        // attached.
        GameClient.createServices();
        ServiceFactory.client.publisher = new FacebookShareProvider(session);
        ServiceFactory.client.leaderboards = new LeaderboardConfigurator(session);
        return client;
    }

}
