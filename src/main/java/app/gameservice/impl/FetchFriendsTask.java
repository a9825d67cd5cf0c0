/*
 * Runs when a friends task executes. It reads the friend list from the current activity holder's
 * source, sends that list to the SOAP service and returns it as the task's results. If the holder
 * is missing or not signed in, the list from a fresh FriendList is still sent and returned.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.ActivityHolder;
import com.game.live.sdk.gameservice.ActivityRegistry;
import com.game.live.sdk.gameservice.Friend;
import com.game.live.sdk.gameservice.FriendList;
import com.game.live.sdk.gameservice.GameApi;
import com.game.live.sdk.task.CompletionListener;
import async.task.ResultTask;
import async.task.Task;

public final class FetchFriendsTask implements CompletionListener {

    private FriendsProvider provider;
    
    public FetchFriendsTask(FriendsProvider provider) {
        this.provider = provider;
    }
    
    @Override
    public final void onFinished(Task task) {
        ResultTask request;
        
        ActivityHolder holder = ActivityRegistry.current();

        // Fails with code 1 before any request when this service is not signed in.
        if (!provider.auth.isAuthenticated()) {
            task.fail(1, "Could not get friends, not authenticated.");
        } else {
            FriendList list = new FriendList();

            if (holder != null) {
                if (holder.authenticator.isAuthenticated()) {
                    request = holder.friendsSource.getFriends();

                    // Success is read right after submit, so this relies on submit finishing the
                    // request before it returns.
                    request.submit();

                    if (request.isSucceeded()) {
                        Friend[] friends = (Friend[]) request.getResults();
                        list.setFriends(friends);
                    }
                }
            }
            
            Friend[] friends = list.getFriends();
            
            // The outcome of this update is not read, so the task still succeeds with the friends
            // it gathered.
            GameApi.soap.updateFriends(provider.auth.getToken(), friends).submit();

            ((ResultTask) task).setResults(friends);
            task.succeed();
        }
    }
}
