/*
 * Runs as the completion callback of the friends request from FacebookService.getRequest, on that
 * service's request queue. It sends a query for the signed-in user's friends who also use the app
 * and turns the JSON array reply into LeaderboardInfo entries, each with a fixed value of 1, which
 * it stores on the ArrayTask. An error reply, a reply that is an object rather than an array, or
 * any exception fails the task with code 0 and a message. Only a fully parsed array marks the task
 * succeeded.
 */
package app.game;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import app.game.facebook.FacebookError;
import app.task.ArrayTask;
import app.task.Task;
import app.task.TaskCallback;

/**
 * The call back is triggered from the request queue.
 */
final class FacebookFriendsTask implements TaskCallback
{
    private FacebookService facebook;
    
    FacebookFriendsTask(FacebookService facebookService)
    {
        this.facebook = facebookService;
    }

    public final void onComplete(Task t)
    {
        // The cast holds because getRequest attaches this callback to an ArrayTask, and setItems
        // below needs that type.
        ArrayTask arrayTask = (ArrayTask) t;

        // Fields to pull out
        String id;
        String name;
        
        // Try to get and parse the friend's json
        try
        {
            // Make facebook request
            String response;
            Bundle parameters = new Bundle();
            parameters.putString("method", "fql.query");
            // Picks the name and uid of users flagged as app users whose uid is among the current
            // user's friends, so the list holds only friends who use the app.
            parameters.putString("query","SELECT name,uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me() )");
            response = facebook.session.request(null, parameters, "POST");
            
            // Check for error in the response
            if (response.equals("false"))
                throw new FacebookError("request failed", (byte) 0);
            // A bare true is turned into an object so it falls into the object branch below and
            // ends as a failure, since only an array counts as a result.
            if (response.equals("true"))
                response = "{value : true}";
            // A good reply is an array, so a reply that starts with a brace is treated as an
            // error. The checks run from the nested error object down to a bare error_reason, and
            // every path throws, so this branch never reaches the array parsing.
            if (response.startsWith("{"))
            {
                JSONObject json = new JSONObject(response);
                // Handle possible errors
                if (json.has("error"))
                {
                    JSONObject errorResponse = json.getJSONObject("error");
                    String errorMessage = errorResponse.getString("message");
                    String errorType = errorResponse.getString("type");
                    throw new FacebookError(errorMessage);
                }
                if (json.has("error_code") && json.has("error_msg"))
                {
                    String errorMessage = json.getString("error_msg");
                    int errorCode = Integer.parseInt(json.getString("error_code"));
                    throw new FacebookError(errorMessage);
                }
                if (json.has("error_code"))
                {
                    int errorCode = Integer.parseInt(json.getString("error_code"));
                    throw new FacebookError("request failed");
                }
                if (json.has("error_msg"))
                {
                    throw new FacebookError(json.getString("error_msg"), (byte) 0);
                }
                if (json.has("error_reason"))
                {
                    throw new FacebookError(json.getString("error_reason"), (byte) 0);
                }
                // Reached by an object with none of the error keys, such as the rewritten true
                // reply.
                throw new FacebookError("Returned JSON response was not an array", (byte) 0);
            }
            
            // Create array to hold resulting list
            JSONArray friendsArray = new JSONArray(response);
            // Sized from the reply, so an empty friend array gives an empty result that still
            // counts as success.
            LeaderboardInfo infoArray[] = new LeaderboardInfo[friendsArray.length()];
            
            // Cycle thourgh creating the friends list
            for (int friend=0; friend<friendsArray.length(); friend++)
            {
                // Get friend
                JSONObject friendObject = friendsArray.getJSONObject(friend);

                // Get friend's elements
                id = friendObject.getString("uid");
                // Both fields are read with getString, so a friend entry missing either one throws
                // JSONException and fails the whole list instead of skipping that entry.
                name = friendObject.getString("name");
                
                // Add to the results
                infoArray[friend] = new LeaderboardInfo(id, name, 1);
            }
            
            // Set result items and we have success
            arrayTask.setItems(infoArray);
            // The items are set before success is marked, so a caller that sees success can read
            // them.
            arrayTask.markSucceeded();
        }
        catch (FacebookError e)
        {
            String errorMessage = "Failed to get friends. FacebookError: " + e;
            arrayTask.fail(0, errorMessage);
        }
        catch (Exception e2)
        {
            // Any other exception also fails the task with code 0. This includes a JSONException
            // from a malformed reply and a NumberFormatException from a non-numeric error_code.
            String errorMessage = "Failed to get friends. Exception: " + e2;
            arrayTask.fail(0, errorMessage);
        } 
    }
}
