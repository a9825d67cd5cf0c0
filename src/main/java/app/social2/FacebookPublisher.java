/*
 * Adapts the ResultDispatcher to FacebookService. Sign-in state is the dispatcher's, and publish
 * returns a Task on the dispatcher's TaskQueue whose PublishAction callback does the posting.
 */
package app.social2;

import d.a.a.a.events.Task;

public final class FacebookPublisher implements FacebookService
{
    @Override
    public final boolean isAuthenticated()
    {
        return service.isAuthenticated();
    }

    @Override
    public final Task publish(String link, String name, String caption, String picture)
    {
        Task task = new Task();
        task.setListener(service.queue);
        task.setCallback(new PublishAction(this, link, name, caption, picture));
        return task;
    }
    
    ResultDispatcher service;
    
    public FacebookPublisher(ResultDispatcher service)
    {
        this.service = service;
    }
}
