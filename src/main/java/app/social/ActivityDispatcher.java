/*
 * Signs a user in and out of Facebook and lists their app-using friends, returning each operation
 * as a task bound to this object's own task queue. The work lives in completion listeners
 * (LoginTask2, LogoutTask2, LeaderboardRegistry, FriendsQueryTask) that receive this dispatcher
 * and read or write its package-visible userId, userName and facebook fields. The static requestMe
 * is the shared last step of login and resume: it fetches the profile and sets userId only when
 * the response passes every error check, which is what isAuthenticated tests.
 */
package app.social;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.social.facebook.FacebookException;
import app.social.facebook.FacebookSession;
import app.social.facebook.FacebookUtil;
import async.task.ResultTask;
import async.task.Task;
import async.task.TaskQueue;

// Facebook-backed authenticator and friends source
public final class ActivityDispatcher
    implements Authenticator, FriendsSource
{
    /**
     * Set by requestMe and cleared to null by LogoutTask2; other listeners in this package read
     * them directly.
     */
    String userName;
    String userId;
    public TaskQueue taskQueue;
    public FacebookSession facebook;
    
    public ActivityDispatcher()
    {
        // One queue serves as executor for every task this dispatcher creates and for those of the
        // FeedPublisher wrapping it.
        taskQueue = new TaskQueue();
        facebook = new FacebookSession("YOUR_FACEBOOK_APP_ID");
        new FacebookUtil();
    }
    
    /**
     * Fetches the current user's profile through the session and finishes the given task: it
     * succeeds after storing name and id, or fails with code 0 and a message naming the caught
     * exception.
     */
    static void requestMe(
        final ActivityDispatcher service,
        final Task task
    ) {
        try {
            String meResult = service.facebook.request("me");
            // A literal "false" body counts as a failed request and ends in the FacebookException
            // catch below.
            if (meResult.equals("false")) {
                throw new FacebookException("request failed", (byte) 0);
            }

            // A literal "true" body is wrapped as an object so it parses; it has no name key, so
            // getString below throws and the task fails with a JSONException message.
            if (meResult.equals("true")) {
                meResult = "{value : true}";
            }
            
            JSONObject jsonMe = new JSONObject(meResult);

            // Error shapes are checked in order: a nested error object, error_code with error_msg,
            // error_code alone, error_msg alone, then error_reason; the first match throws.
            if (jsonMe.has("error")) {
                JSONObject jsonError = jsonMe.getJSONObject("error");
                String message = jsonError.getString("message");
                jsonError.getString("type");
                throw new FacebookException(message);
            } else if (jsonMe.has("error_code") && jsonMe.has("error_msg")) {
                String message = jsonMe.getString("error_msg");
                Integer.parseInt(jsonMe.getString("error_code"));
                throw new FacebookException(message);
            } else if (jsonMe.has("error_code")) {
                Integer.parseInt(jsonMe.getString("error_code"));
                throw new FacebookException("request failed");
            } else if (jsonMe.has("error_msg")) {
                throw new FacebookException(jsonMe.getString("error_msg"), (byte) 0);
            } else if (jsonMe.has("error_reason")) {
                throw new FacebookException(jsonMe.getString("error_reason"), (byte) 0);
            }

            // The name is stored before the id is read, so a response lacking id leaves a new
            // userName beside the old userId.
            service.userName = jsonMe.getString("name");
            service.userId = jsonMe.getString("id");
            task.succeed();
        } catch (IOException e) {
            task.fail(0, "PMFacebookAuthenticator.requestMe(): IOException " + e);
        } catch (JSONException e) {
            task.fail(0, "PMFacebookAuthenticator.requestMe(): JSONException " + e);
        } catch (FacebookException e) {
            task.fail(0, "PMFacebookAuthenticator.requestMe(): FacebookError " + e);
        }
    }
    
    /**
     * When the task runs, LoginTask2 opens the authorize dialog and requestMe completes the task.
     */
    public final Task login()
    {
        Task task = new Task();
        task.setExecutor(taskQueue);
        task.setCompletion(new LoginTask2(this));
        return task;
    }

    public final Task logout()
    {
        Task task = new Task();
        task.setExecutor(taskQueue);
        task.setCompletion(new LogoutTask2(this));
        return task;
    }

    /**
     * Restores a saved session through LeaderboardRegistry instead of showing a dialog.
     */
    public final Task resume()
    {
        Task task = new Task();
        task.setExecutor(taskQueue);
        task.setCompletion(new LeaderboardRegistry(this));
        return task;
    }

    /**
     * True from a successful requestMe until LogoutTask2 clears userId.
     */
    public final boolean isAuthenticated()
    {
        return userId != null;
    }

    public final String getUserId()
    {
        return userId;
    }

    public final String getUserName()
    {
        return userName;
    }

    /**
     * It has to be a ResultTask, because FriendsQueryTask casts the finished task to that type.
     */
    public final ResultTask loadFriends()
    {
        ResultTask task = new ResultTask();
        task.setExecutor(taskQueue);
        task.setCompletion(new FriendsQueryTask(this));
        return task;
    }
}
