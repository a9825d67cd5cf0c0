/*
 * Fetches the logged-in user's friends who also use the app with one FQL query through the
 * Facebook client, and delivers them as Friend values on the ArrayTask. A JSON array response is
 * the only way to succeed. Every object response becomes a FacebookError, and every failure ends
 * in fail with code 0.
 */
package social.achievements;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import social.achievements.facebook.FacebookError;
import task.ArrayTask;
import task.AsyncTask;
import task.TaskHandler;

final class FetchFriendsAction implements TaskHandler {
	
	private FacebookService service;
	
	FetchFriendsAction(FacebookService service) {
		this.service = service;
	}

	@Override
	public final void onTaskReady(AsyncTask t) {
		// The cast holds because FacebookService.getFriends builds an ArrayTask for this handler.
		ArrayTask array = (ArrayTask)t;
		
		try {
			Bundle params = new Bundle();
			params.putString("method", "fql.query");
			params.putString("query", "SELECT name,uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me() )");
			
			String response = this.service.facebook.request(null, params, "POST");
			
			if (response.equals("false")) {
				throw new FacebookError("request failed", (byte) 0);
			}
			// A bare true is rewritten to an object, so it takes the object branch below, which
			// always throws, and it fails as well.
			if (response.equals("true")) {
				response = "{value : true}";
			}
			
			// Any object here is an error. The checks pick the most specific message in a fixed
			// order, and if none matches, the final throw reports that no array came back.
			if (response.startsWith("{")) {
				// Handled with a JSON response, errors...
				
				JSONObject json = new JSONObject(response);
				
				// Handles the error response
				if (json.has("error")) {
					JSONObject json_error = json.getJSONObject("error");
					String message = json_error.getString("message");
					json_error.getString("type");
					throw new FacebookError(message);
				}
				
				// Handles the error response
				if (json.has("error_code") && json.has("error_msg")) {
					String message = json.getString("error_msg");
					// The parsed code is discarded. A non-numeric error_code throws
					// NumberFormatException instead, which the general Exception handler catches
					// with a different message.
					Integer.parseInt(json.getString("error_code"));
					throw new FacebookError(message);
				}
				
				// Handles the rest API's error response
				if (json.has("error_code")) {
					Integer.parseInt(json.getString("error_code"));
					throw new FacebookError("request failed");
				}
				
				if (json.has("error_msg")) {
					throw new FacebookError(json.getString("error_msg"), (byte) 0);
				}
				
				if (json.has("error_reason")) {
					throw new FacebookError(json.getString("error_reason"), (byte) 0);
				}
				
				throw new FacebookError("Returned JSON response was not an array", (byte) 0);												
			}
			else {
				// An empty array gives a zero-length Friend array and still succeeds.
				JSONArray jsonArray = new JSONArray(response);                
	            Friend[] friends = new Friend[jsonArray.length()];
	            
				// We're good, get the content out.
	            for (int i = 0; i < jsonArray.length(); i++) {
	            	// Grab the object
	            	JSONObject jsonObject = jsonArray.getJSONObject(i);
	            	
	            	// Grab the keys
	            	String id = jsonObject.getString("uid");
	                // Each element needs both uid and name, or the JSONException fails the whole
	                // fetch.
	                String name = jsonObject.getString("name");
	                
	                // Add the friend
	                friends[i] = new Friend(id, name, 1);
	            }
	            
	            // Values are set before succeed. syncServices reads them only from a succeeded
	            // task and replaces a null with an empty array.
	            array.setValues(friends);
	            array.succeed();
			}			
		} catch (FacebookError e) {
            array.fail(0, "Failed to get friends. FacebookError: " + e);
            String message = "Failed to get friends. FacebookError: " + e;
		} catch (Exception e) {
            // Every other failure here, whether JSON or network, is reported with code 0.
            array.fail(0, "Failed to get friends. Exception: " + e);
            String message = "Failed to get friends. Exception: " + e;
		}
	}
}
