package app.leaderboard.service;

import app.achievement.GameService;
import app.achievement.RemoteApi;
import app.achievement.ServiceGroup;
import app.achievement.ServiceRegistry;
import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.StringJob;
import app.xml4.XmlParser;

/**
 * A dispatcher callback that authenticates the game service and then signs in
 * to the leaderboard server.
 *
 */
public final class LoginCallback implements CompletionListener {
    private Session session;

    public LoginCallback()
    {
    }

    /**
     * Constructs a LoginCallback with the specified Session.
     */
    public LoginCallback(Session session)
    {
        this.session = session;
    }

    /**
     * Reads the value of every element as an integer.
     */
    public static int[] parseIntegers(XmlParser parser)
    {
        int[] result;
        if (parser == null) {
            result = new int[0];
        } else {
            int[] buffer = new int[10];
            int count = 0;
            // Values are read in document order; a non-numeric value throws NumberFormatException
            // out of this method.
            while (parser.next()) {
                if (count == buffer.length) {
                    // Doubles capacity when full, so 10 values fit without copying and the 11th
                    // grows the buffer to 20.
                    int[] grown = new int[buffer.length * 2];
                    for (int k = 0; k < buffer.length; k++)
                        grown[k] = buffer[k];
                    buffer = grown;
                }
                buffer[count++] = Integer.parseInt(parser.getValue());
            }
            // Trims to the exact count; when the count equals the capacity the buffer itself is
            // returned.
            if (count < buffer.length) {
                result = new int[count];
                for (int k = 0; k < count; k++)
                    result[k] = buffer[k];
            } else {
                result = buffer;
            }
        }
        return result;
    }

    /**
     * Authenticates the game service if needed and signs in to the server.
     *
     * @param job the job whose result needs to be returned
     * (see {@link app.jobs.CompletionListener CompletionListener})
     * @see app.jobs.CompletionListener#onComplete(Job)
     */
    @Override
    public final void onComplete(Job job)
    {
        ServiceGroup header = ServiceRegistry.getServiceGroup();
        if (header != null) {
            GameService gameService = header.gameService;
            // Authentication is tried once and run to completion here; the check below decides
            // whether it worked.
            if (!gameService.isAuthenticated())
                gameService.authenticate().finish();
            if (gameService.isAuthenticated()) {
                // The game service's two values and the session's current ID become the sign-in
                // request; with a fresh session the last one is null.
                StringJob stringJob = RemoteApi.client.createFacebookPostRequest(
                        1,gameService.getErrorTitle(), gameService.getErrorMessage(),
                        session.getErrorTitle());
                stringJob.finish();
                // A failed request or an empty or null reply leaves the session as it was, so the
                // job fails unless an earlier sign-in still holds.
                if (stringJob.isSucceeded() && stringJob.getText() != null &&
                    !stringJob.getText().equals(""))
                    session.setUserId(stringJob.getText());
            }
        }
        // The result depends only on the session, so a missing service group still succeeds if a
        // user ID is already held.
        if (session.isAuthenticated())
            job.succeed();
        else
            job.fail(1, "Unable to authenticate.");
    }
}
