/*
 * Publishes feed posts for a shared ActivityDispatcher: publish returns a task on the dispatcher's
 * queue whose FeedPublishTask checks sign-in and then shows the dialog.
 */
package app.social;

import async.task.Task;

public final class FeedPublisher implements FacebookPoster
{
    ActivityDispatcher service;
    
    public FeedPublisher(ActivityDispatcher service)
    {
        this.service = service;
    }
    
    public final Task publish(
        String link,
        String name,
        String caption,
        String picture
    ) {
        Task task = new Task();
        task.setExecutor(service.taskQueue);
        task.setCompletion(new FeedPublishTask(this, link, name, caption, picture));
        return task;
    }
    
    /**
     * Mirrors the dispatcher, so it is true exactly while a Facebook user id is held.
     */
    public final boolean isAuthenticated()
    {
        return service.isAuthenticated();
    }
}
