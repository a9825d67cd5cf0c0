package app.game;

import app.task.Task;

/** Publishes feed posts through the Facebook service */
public final class FacebookPublisher implements RequestSender
{
    @Override
    public final boolean isReady()
    {
        // Ready exactly when the Facebook service is logged in.
        return facebook.isLoggedIn();
    }

    /**
     * The task is returned without being dispatched; the caller starts it. isReady is not checked
     * here.
     */
    @Override
    public final Task submitRequest(String link, String name, String caption, String picture)
    {
        Task t = new Task();
        // Publish tasks join the service's queue, alongside its login and friends tasks.
        t.setDispatcher(facebook.requestQueue);
        t.setCompletionListener(new FacebookPublishTask(this, link, name, caption, picture));
        return t;
    }

    /** Facebook service */
    final FacebookService facebook;

    /** Constructor */
    public FacebookPublisher(FacebookService facebookService)
    {
        this.facebook = facebookService;
    }
}
