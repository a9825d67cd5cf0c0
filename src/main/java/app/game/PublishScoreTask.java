/*
 * Completion callback behind AchievementManager.publishFeed. It picks the first service that has a
 * publisher and whose social side is logged in, and has that publisher build a request from the
 * stored strings. It then dispatches the request and copies its success, or its code and message,
 * onto the outer task.
 */
package app.game;

import app.task.Task;
import app.task.TaskCallback;

/** Publish Score Runnable */
public final class PublishScoreTask implements TaskCallback
{
    /** Available services */
    private GameSession[] services;
    
    private String title;
    private String picture;
    private String message;
    private String caption;

    /** Constructor */
    public PublishScoreTask(GameSession[] services, String p_message, String p_title, String p_caption, String p_icon)
    {
        // publishFeed passes the action link as p_message and the name as p_title, and
        // submitRequest receives them in that same order.
        this.title = p_title;
        this.caption = p_caption;
        this.message = p_message;
        this.picture = p_icon;
        this.services = services;
    }
    
    /** Public constructor */
    public PublishScoreTask()
    {
        
    }
    
    @Override
    public final void onComplete(Task t)
    {
        // SCAN FOR CALL PUBLISHING SERVICE
        int cc;
        RequestSender service = null;
        for (cc=0; cc<services.length; cc++)
        {
            // DO WE HAVE A PUBLISHING SERVICE?
            if (services[cc].publisher!=null)
            {
                // The first matching entry wins, and later entries are not tried even if its
                // request fails.
                if (services[cc].social.isLoggedIn())
                {
                    service = services[cc].publisher;
                    break;
                }
            }
        }

        // PUBLISHING SERVICE WAS FOUND?
        if (service == null)
        {
            // Code 2 means no logged-in publisher. This also covers an empty services array.
            t.fail(2, "No authenticated services support publishing.");
            return;
        }

        // NOW MAKE PUBLISH REQUEST
        Task s = service.submitRequest(message, title, caption, picture);
        // dispatch runs the request to the end before isSucceeded is read.
        s.dispatch();
        if (s.isSucceeded())
            t.markSucceeded();
        else
            t.fail(s.getResultCode(), s.getMessage());
    }
}
