/*
 * Posts a message for a player through the shared publishing service, but only when both the
 * transport's request and the registry's game service report being signed in. If either check
 * fails, the job fails with code 1. Otherwise the publishing job is run, and its success, or its
 * error code and message, is copied onto the outer job.
 */
package app.leaderboard.service;

import app.achievement.ServiceGroup;
import app.achievement.ServiceRegistry;
import app.jobs.CompletionListener;
import app.jobs.Job;
import app.soap3.SoapTransport;

/**
 * A dispatcher callback which posts a message through the publishing service.
 */
public final class FacebookPostCallback implements CompletionListener {
    private SoapTransport client;
    private String userId;
    private String title;
    private String description;
    private String message;

    public FacebookPostCallback(SoapTransport client, String userId, String title, String description,
        String message)
    {
        this.client = client;
        this.userId = userId;
        this.title = title;
        this.description = description;
        this.message = message;
    }

    @Override
    public final void onComplete(Job job)
    {
        ServiceGroup gamings = ServiceRegistry.getServiceGroup();
        if (!client.request.isAuthenticated())
            job.fail(1, "Could not post to facebook.");
        else
            if (!gamings.gameService.isAuthenticated())
            {
                job.fail(1, "Could not post to facebook.");
            } else
            {
                // The publishing job is finished here before its outcome is read, so the checks
                // below see its final state.
                Job job1 = gamings.publishingService.newRequest(userId, title, description,
                    message);
                job1.finish();
                if (job1.isSucceeded())
                    job.succeed();
                else
                    job.fail(job1.getErrorCode(), job1.getErrorMessage());
            }
    }
}
