package app.leaderboard.service;

import app.achievement.JobProvider;
import app.jobs.ObjectJob;

/**
 * Provides the job that loads the player's friends and sends them to the
 * server.
 *
 */
public final class SessionProvider implements JobProvider {
    public Session session;

    public SessionProvider()
    {
    }

    /**
     * Constructor with the specified Session.
     */
    public SessionProvider(Session session)
    {
        this.session = session;
    }

    @Override
    public final ObjectJob createJob()
    {
        ObjectJob header = new ObjectJob();
        // Shares the session's dispatcher so friend jobs run on the same dispatcher as the sign-in
        // jobs.
        header.setDispatcher(session.header);
        header.setListener(new FriendsCallback(this));
        return header;
    }
}
