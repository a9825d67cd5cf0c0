package app.game;

import app.game.facebook.FacebookSession;
import app.game.facebook.FacebookSupport;
import app.task.ArrayTask;
import app.task.Task;
import app.task.TaskQueue;

/**
 * Game service providing communication with Facebook.
 */
public final class FacebookService implements AuthProvider, SessionProvider
{
    /** Facebook session */
    public FacebookSession session;

    /** User's name for the current link with AuthProvider */
    String userName;

    /** User's id for the current link with AuthProvider */
    String userId;

    /** Queue the requests are dispatched on */
    public TaskQueue requestQueue;
    
    /** Constructor */
    public FacebookService()
    {
        // Init the request queue
        requestQueue = new TaskQueue();
        
        // create session with our APP id
        session = new FacebookSession("YOUR_FACEBOOK_APP_ID");
        
        new FacebookSupport((byte) 0);
    }

    @Override
    public final Task login()
    {
        Task t = new Task();
        // Login, logout, resume and the friends request all share requestQueue as their
        // dispatcher.
        t.setDispatcher(requestQueue);
        t.setCompletionListener(new FacebookLoginAction(this));
        return t;
    }

    @Override
    public final Task logout()
    {
        Task t = new Task();
        t.setDispatcher(requestQueue);
        t.setCompletionListener(new FacebookLogoutTask(this));
        return t;
    }

    @Override
    public final Task resume()
    {
        Task t = new Task();
        t.setDispatcher(requestQueue);
        t.setCompletionListener(new FacebookResumeTask(this));
        return t;
    }

    @Override
    public final boolean isLoggedIn()
    {
        // Logged-in state depends only on userId. It is set after a successful "me" request and
        // cleared on logout; a valid token alone does not count.
        return userId != null;
    }

    @Override
    public final String getUserId()
    {
        return userId;
    }

    @Override
    public final String getUserName()
    {
        return userName;
    }

    @Override
    public final ArrayTask getRequest()
    {
        // syncAll dispatches this as the session provider's friend list request.
        ArrayTask t = new ArrayTask();
        t.setDispatcher(requestQueue);
        t.setCompletionListener(new FacebookFriendsTask(this));
        return t;
    }
}
