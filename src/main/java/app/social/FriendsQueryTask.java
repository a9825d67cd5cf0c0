/*
 * Loads the signed-in user's Facebook friends who also use the app and stores them as Friend
 * results on the ResultTask being finished. It sends one POST query through the dispatcher's
 * session, rejects any response that is not a JSON array, and maps each array element to a Friend.
 * Every caught failure ends in fail with code 0, and SocialService.syncServices then treats that
 * holder's friend list as empty.
 */
package app.social;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import app.social.facebook.FacebookException;
import async.task.CompletionListener;
import async.task.ResultTask;
import async.task.Task;

final class FriendsQueryTask implements CompletionListener
{
    private ActivityDispatcher service;

    FriendsQueryTask(ActivityDispatcher service)
    {
        this.service = service;
    }

    public final void onFinished(Task task)
    {
        // The cast relies on loadFriends attaching this listener to a ResultTask.
        final ResultTask action = (ResultTask)task;

        try {
            Bundle parameters = new Bundle();
            parameters.putString("method", "fql.query");
            // Asks for the name and uid of the current user's friends whose is_app_user flag is 1.
            parameters.putString("query", "SELECT name,uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me() )");
            String jsonString = service.facebook.request(null, parameters, "POST");

            if (jsonString.equals("false")) {
                throw new FacebookException("request failed", (byte) 0);
            }
            
            // A bare "true" becomes an object, which the check below then rejects.
            if (jsonString.equals("true")) {
                jsonString = "{value : true}";
            } 
            
            // Any object body is treated as an error: each branch below throws, the last one for
            // an object that has none of the known error keys.
            if (jsonString.startsWith("{")) {
                JSONObject jsonError = new JSONObject(jsonString);
                
                if (jsonError.has("error")) {
                    JSONObject jsonInnerError = jsonError.getJSONObject("error");
                    String message = jsonInnerError.getString("message");
                    jsonInnerError.getString("type");
                    throw new FacebookException(message);
                } else if (jsonError.has("error_code") && jsonError.has("error_msg")) {
                    String message = jsonError.getString("error_msg");
                    Integer.parseInt(jsonError.getString("error_code"));
                    throw new FacebookException(message);
                } else if (jsonError.has("error_code")) {
                    Integer.parseInt(jsonError.getString("error_code"));
                    throw new FacebookException("request failed");
                } else if (jsonError.has("error_msg")) {
                    throw new FacebookException(jsonError.getString("error_msg"), (byte) 0);
                } else if (jsonError.has("error_reason")) {
                    throw new FacebookException(jsonError.getString("error_reason"), (byte) 0);
                } else {
                    throw new FacebookException("Returned JSON response was not an array", (byte) 0);
                }
            }
           
            // An empty array yields a zero-length Friend array, and the task still succeeds.
            JSONArray friendData = new JSONArray(jsonString);
            Friend[] friends = new Friend[friendData.length()];

            for (int jj = 0; jj < friendData.length(); jj += 1) {
                JSONObject userData = friendData.getJSONObject(jj);
                String userId = userData.getString("uid");
                String userName = userData.getString("name");
                
                // Every friend gets the constant 1 as its third argument.
                friends[jj] = new Friend(userId, userName, 1);
            }

            action.setResults(friends);
            action.succeed();
        } catch (FacebookException e) {
            action.fail(0, "Failed to get friends. FacebookError: " + e);
            String msg = "Failed to get friends. FacebookError: " + e;
        } catch (Exception e) {
            action.fail(0, "Failed to get friends. Exception: " + e);
            String msg = "Failed to get friends. Exception: " + e;
        }
    }
}
