/*
 * Fetches the signed-in user's friends who also use the app by posting an FQL query through the
 * dispatcher's Facebook client. The friends are delivered as a FriendInfo array on the ObjectTask.
 * A successful body must be a JSON array of objects with uid and name, and any JSON object body is
 * handled as an error. Every failure finishes the task with code 0 and the exception text.
 */
package app.social2;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import d.a.a.a.events.ObjectTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;

import app.social2.facebook.FacebookError;

final class FetchFriendsAction implements TaskCallback
{
	private ResultDispatcher service;
	
	FetchFriendsAction(ResultDispatcher service)
	{
		this.service = service;
	}
	
	@Override
	public final void onDone(Task otask)
	{
	    // The cast requires an ObjectTask, which ResultDispatcher.getFriends creates.
	    ObjectTask task = (ObjectTask) otask;
		try
        {
			Bundle params = new Bundle();
			
			params.putString("method", "fql.query");
			params.putString("query",
					"SELECT name,uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me() )");
			
			// The query travels in the POST parameters rather than in a graph path.
			String response = service.facebook.request(null, params, "POST");
			
            if (response.equals("false"))
            {
                throw new FacebookError("request failed", (byte) 0);
            }
            
            if (response.equals("true"))
            {
                // A raw boolean response is not valid JSON, so replace it with an object.
                response = "{value : true}";
            }
            // Every branch under this test throws, including an object with no error keys and the
            // wrapped "true". So only a body that is not an object can succeed.
            if (response.startsWith("{"))
            {
                JSONObject json = null;
                
                json = new JSONObject(response);

                if (json.has("error"))
                {
                    JSONObject json_error = json.getJSONObject("error");
                    String message = json_error.getString("message");
                    json_error.getString("type");
                    throw new FacebookError(message);
                }
                else if (json.has("error_code") && json.has("error_msg"))
                {
                    String message = json.getString("error_msg");
                    Integer.parseInt(json.getString("error_code"));
                    throw new FacebookError(message);
                }
                else if (json.has("error_code"))
                {
                    Integer.parseInt(json.getString("error_code"));
                    throw new FacebookError("request failed");
                }
                else if (json.has("error_msg"))
                {
                    throw new FacebookError(json.getString("error_msg"), (byte) 0);
                }
                else if (json.has("error_reason"))
                {
                    throw new FacebookError(json.getString("error_reason"), (byte) 0);
                }
                else
                {
                    throw new FacebookError("Returned JSON response was not an array", (byte) 0);
                }
            }
            else
            {
                // A body that is neither an object nor an array makes this constructor throw, and
                // the generic handler below catches it.
                JSONArray friends = new JSONArray(response);

                FriendInfo[] info = new FriendInfo[ friends.length() ];

                for (int i = 0; i < friends.length(); i++)
                {
                    JSONObject friend = friends.getJSONObject(i);

                    String uid = friend.getString("uid");
                    String name = friend.getString("name");

                    // Entries keep the order of the response array.
                    info[ i ] = new FriendInfo(uid, name, 1);
                }
                
                // The data is set before complete, so it is already present when the task
                // finishes.
                task.setData(info);
                task.complete();
            }
        }
		catch (FacebookError ex)
        {
            // FacebookError is caught ahead of Exception so its message gets a distinct prefix.
            task.finishWithError(0, "Failed to get friends. FacebookError: " + ex);
            String message = "Failed to get friends. FacebookError: " + ex;
        }
		catch (Exception ex)
		{
			task.finishWithError(0, "Failed to get friends. Exception: " + ex);
			String message = "Failed to get friends. Exception: " + ex;
		}
	}
}
