/*
 * Holds the leaderboard login state and hands out jobs whose listeners change it. The
 * authenticate, sign-in and sign-out jobs run LoginCallback, ReloginCallback and LogoutCallback on
 * this session's own dispatcher. The callbacks call setUserId to record a login and clear to drop
 * it. While signed out, both string getters return null; when signed in, they return the user ID.
 */
package app.leaderboard.service;

import app.achievement.GameService;
import app.jobs.AsyncDispatcher;
import app.jobs.Job;

/**
 * A GameService whose jobs sign the player in to and out of the leaderboard
 * server and keep the user ID that the server returns.
 */
public final class Session implements GameService {
    private boolean authenticated;
    private String userId;
    public AsyncDispatcher header;

    public Session()
    {
        header = new AsyncDispatcher();
    }

    @Override
    public final Job authenticate()
    {
        Job header1 = new Job();
        header1.setDispatcher(header);
        header1.setListener(new LoginCallback(this));
        return header1;
    }

    /**
     * Any call marks the session authenticated, even with a null ID. The callbacks only call it
     * with non-empty response text.
     */
    public final void setUserId(String s)
    {
        authenticated = true;
        userId = s;
    }

    @Override
    public final Job signOut()
    {
        Job header1 = new Job();
        header1.setDispatcher(header);
        header1.setListener(new LogoutCallback(this));
        return header1;
    }

    @Override
    public final Job signIn()
    {
        Job header1 = new Job();
        header1.setDispatcher(header);
        header1.setListener(new ReloginCallback(this));
        return header1;
    }

    @Override
    public final boolean isAuthenticated()
    {
        return authenticated;
    }

    @Override
    public final String getErrorTitle()
    {
        return !authenticated ? null : userId;
    }

    @Override
    public final String getErrorMessage()
    {
        return !authenticated ? null : userId;
    }

    public final void clear()
    {
        authenticated = false;
        userId = null;
    }
}
