/*
 * Publishes a story for GameServices.publishStory through the first service that has a publisher
 * and a signed-in authenticator. The result of that publisher's Task is copied onto the outer
 * task.
 */
package app.social2;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

public final class PublishStoryAction implements TaskCallback
{
    private String name;
    private String caption;
    private String link;
    private String picture;
    private ActivityHandler[] services;
    
    public PublishStoryAction(ActivityHandler[] services, String link, String name, String caption, String picture)
    {
        this.name = name;
        this.caption = caption;
        this.link = link;
        this.picture = picture;
        this.services = services;
    }
    
    @Override
    public final void onDone(Task task)
    {
        FacebookService publisher = null;
        
        // Selection checks the service's authenticator, not the publisher's own state, and the
        // first match wins.
        for (int i = 0; i < services.length; i++)
        {
            if (services[i].publisher != null &&
                services[i].auth.isAuthenticated())
            {
                publisher = services[i].publisher;
                break;
            }
        }
        
        if (publisher == null)
        {
            // Code 2 means no signed-in service can publish.
            task.finishWithError(2, "No authenticated services support publishing.");
        }
        else
        {
            Task ptask = publisher.publish(
                    link,
                    name,
                    caption,
                    picture);
            // The inner task is cancelled at once and its result read. On failure, its code and
            // message pass through unchanged.
            ptask.cancel();
            
            if (ptask.isSucceeded())
            {
                task.complete();
            }
            else
            {
                task.finishWithError(ptask.getCode(), ptask.getMessage());
            }
        }
    }
}
