/*
 * Facebook-backed authenticator and friends provider. Each operation returns a new Task bound to
 * the shared queue, with an action callback that receives this object. Those actions write userId
 * and userName, which is why the fields are package-private. A non-null userId is the whole of the
 * signed-in test.
 */
package app.social2;

import d.a.a.a.events.ObjectTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskQueue;

import app.social2.facebook.Facebook;
import app.social2.facebook.FacebookSupport;

public final class ResultDispatcher implements Authenticator, FriendsProvider
{
    @Override
    public final Task login()
    {
    	Task task = new Task();
    	task.setListener(queue);
    	task.setCallback(new FacebookLoginAction(this));
    	return task;
    }
    
    @Override
    public final Task logout()
    {
    	Task task = new Task();
    	task.setListener(queue);
    	task.setCallback(new LogoutAction(this));
    	return task;
    }
    
    @Override
    public final Task resume()
    {
        Task task = new Task();
        task.setListener(queue);
        task.setCallback(new ResumeSessionAction(this));
        return task;
    }
    
    @Override
    public final boolean isAuthenticated()
    {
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
    
    public ResultDispatcher()
    {
        new FacebookSupport();
    }
    
    String userId;
    String userName;
    /**
     * FacebookPublisher binds its tasks to this same queue, so publishing and login tasks share
     * it.
     */
    public TaskQueue queue = new TaskQueue();
    

    // Some facebook stuff
	public Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    
	@Override
	public final ObjectTask getFriends()
	{
	    ObjectTask task = new ObjectTask();
        task.setListener(queue);
        task.setCallback(new FetchFriendsAction(this));
        return task;
	}
}
