/*
 * Publishes a post through the first holder that has a publisher and an authenticated service, and
 * finishes with the publish subtask's result; code 2 means that no holder qualifies.
 */
package app.social;

import async.task.CompletionListener;
import async.task.Task;

public final class ScorePublishTask implements CompletionListener
{
    private String message;
    private String caption;
    private String link;
    private String picture;
    private ActivityHolder[] services;
    
    public ScorePublishTask(
        ActivityHolder[] services,
        String link,
        String message,
        String caption,
        String picture
    ) {
        this.message = message;
        this.caption = caption;
        this.link = link;
        this.picture = picture;
        this.services = services;
    }
    
    public final void onFinished(Task task)
    {
        FacebookPoster service = null;
        
        // Holders are scanned in order and the first match wins, unlike LeaderboardFetchTask,
        // which keeps the last.
        for (int ii = 0; ii < services.length; ++ii) {
            if (services[ii].publisher != null && services[ii].service.isAuthenticated()) {
                service = services[ii].publisher;
                break;
            }
        }
        
        if (service == null) {
            task.fail(2, "No authenticated services support publishing.");
            return;
        }
        
        // Arguments follow the publisher's order, so message fills the name slot and, for
        // FeedPublisher, becomes the feed dialog's "name" parameter.
        Task subtask = service.publish(link, message, caption, picture);
        subtask.submit();
        
        if (subtask.isSucceeded()) {
            task.succeed();
        } else {
            task.fail(subtask.getResultCode(), subtask.getMessage());
        }
    }
}
