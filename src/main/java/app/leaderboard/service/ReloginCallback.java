/*
 * Logs the player in again. If the registry's game service is not signed in, it is signed in and
 * waited on. Once it is signed in, its two strings and the session's title are sent to the server
 * in a sign-in request. A non-empty response text becomes the session's user ID, which also marks
 * the session authenticated.
 */
package app.leaderboard.service;

import app.achievement.GameService;
import app.achievement.RemoteApi;
import app.achievement.ServiceGroup;
import app.achievement.ServiceRegistry;
import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.StringJob;

/**
 * A dispatcher callback that signs in to the game service again and then signs
 * in to the leaderboard server.
 *
 */
public final class ReloginCallback implements CompletionListener {
    private Session session;

    public ReloginCallback()
    {
    }

    public ReloginCallback(Session session)
    {
        this.session = session;
    }

    @Override
    public final void onComplete(Job job)
    {
        ServiceGroup header = ServiceRegistry.getServiceGroup();
        if (header != null) {
            GameService gameService = header.gameService;
            if (!gameService.isAuthenticated())
                gameService.signIn().finish();
            if (gameService.isAuthenticated()) { // check new authentication
                StringJob stringJob = RemoteApi.client.createFacebookPostRequest(
                        1, gameService.getErrorTitle(), gameService.getErrorMessage(),
                        session.getErrorTitle());
                stringJob.finish();
                if (stringJob.isSucceeded() && stringJob.getText() != null &&
                    !stringJob.getText().equals(""))
                    session.setUserId(stringJob.getText());
            }
        }
        // The result depends only on the session. A missing service group or a failed sign-in
        // still succeeds if the session was already authenticated by an earlier login.
        if (session.isAuthenticated())
            job.succeed();
        else
            job.fail(1, "Unable to authenticate.");
    }
}
