/*
 * Runs when a friends job is dispatched. It sends a query for friends who also use the app through
 * the shared session, then turns the reply into an array of friend records stored as the job's
 * data. Only a JSON array reply succeeds; a JSON object reply always fails, either with the error
 * message it carries or with a not-an-array message. Every exception, whether from the request,
 * the parsing or the error checks, fails the job with code 0 and the exception text.
 */
package app.achievement;

import android.os.Bundle;

import app.achievement.facebook.FacebookException;
import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.ObjectJob;
import org.json.JSONArray;
import org.json.JSONObject;

final class FriendsTask implements CompletionListener {
	private FacebookManager manager;

	public final void onComplete(Job job) {
		ObjectJob j = (ObjectJob)job;

		try{
			Bundle bundle = new Bundle();
			bundle.putString("method", "fql.query");
			bundle.putString("query",
					"SELECT name,uid FROM user WHERE is_app_user = 1 AND uid IN " +
					"(SELECT uid2 FROM friend WHERE uid1 = me() )"
			);

			// The request passes no graph path and sends method and query as POST parameters.
			String response = manager.session.request(null, bundle, "POST");

			if(response.equals("false")){
				throw new FacebookException("request failed", (byte) 0);
			}

			// A bare true becomes an object, so it takes the object branch below and fails with
			// the not-an-array message.
			if(response.equals("true")) {
				response = "{value : true}";
			}
			JSONObject json;
			if(response.startsWith("{")) {
				json = new JSONObject(response);

				// Error keys are checked in a fixed order: a nested error object first, then
				// error_code with error_msg, then each key alone. The first match supplies the
				// exception text.
				if(json.has("error")){
					JSONObject error = json.getJSONObject("error");
					String msg = error.getString("message");
					String type = error.getString("type");

					throw new FacebookException(msg);

				} else if(json.has("error_code") && json.has("error_msg")){
					String msg = json.getString("error_msg");
					int code = Integer.parseInt(json.getString("error_code"));

					throw new FacebookException(msg);

				}else if(json.has("error_code")) {
					int code = Integer.parseInt(json.getString("error_code"));
					throw new FacebookException("request failed");

				}else if(json.has("error_msg")) {
					String error = json.getString("error_msg");
					throw new FacebookException(error, (byte) 0);

				}else if(json.has("error_reason")) {
					String error = json.getString("error_reason");
					throw new FacebookException(error, (byte) 0);
				}

				throw new FacebookException("Returned JSON response was not an array", (byte) 0);

			} else {
			
				JSONArray jsonArray = new JSONArray(response);

				// Each element needs uid and name, or getString throws and the job fails. An empty
				// array succeeds with an empty friend array.
				FixedMath[] friends = new FixedMath[jsonArray.length()];
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject friendObj = jsonArray.getJSONObject(index);
					String userId = friendObj.getString("uid");
					String userName = friendObj.getString("name");
					FixedMath o = new FixedMath(userId, userName, 1);
					friends[index] = o;
				}
				
				j.setData(friends);
					
				j.succeed();
			}

		}catch(FacebookException e){
			j.fail(0, "Failed to get friends. FacebookError: " + e);
			String error = "Failed to get friends. FacebookError: " + e;
		}catch(Exception e){
			j.fail(0, "Failed to get friends. Exception: " + e);
			String error = "Failed to get friends. Exception: " + e;
		}
	}

	FriendsTask(FacebookManager manager) {
		this.manager = manager;
	}
}
