/*
 * Uploads a user's friend list with a NetworkFriendsUpdate SOAP request that holds one
 * NetworkFriends element per friend. It succeeds once the reply's result element is read as an
 * integer array. FetchFriendsTask reaches this listener through SoapService.updateFriends with the
 * friends it gathered.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.Friend;
import app.soap2.NetworkSignInRequest;
import app.soap2.SoapConstants;
import com.game.live.sdk.task.CompletionListener;
import async.task.EmptyTask;
import async.task.Task;
import async.task.TextTask;
import app.xml2.XmlNode;

public final class UpdateNetworkFriendsTask implements CompletionListener {
    
    private SoapService soap;
    private String userId;
    private Friend friends[];
    
    public UpdateNetworkFriendsTask(SoapService soap, String userId, Friend[] friends) {
        this.soap = soap;
        this.userId = userId;
        this.friends = friends;
    }
    
    @Override
    public final void onFinished(Task task) {
        // The task must be the EmptyTask created by SoapService.updateFriends; any other type
        // throws ClassCastException here.
        EmptyTask holder = (EmptyTask) task;
        
        String envelope = SoapService.envelopeStart;

        envelope += "<NetworkFriendsUpdate xmlns=\"http://soap.service.example/live/\">";
        envelope += "<OsaoUserId>" + SoapService.escape(userId) + "</OsaoUserId>";
        envelope += "<friends>";

        // An empty array still sends an empty friends element.
        for (int i = 0; i < this.friends.length; i++) {
            envelope += "<NetworkFriends>";
            envelope += "<UserName>" + SoapService.escape(this.friends[i].getUserName()) + "</UserName>";
            // User names and network ids are escaped; NetworkIdType is written as it stands.
            envelope += "<NetworkId>" + SoapService.escape(this.friends[i].getNetworkId()) + "</NetworkId>";
            envelope += "<NetworkIdType>" + this.friends[i].getNetworkIdType() + "</NetworkIdType>";
            envelope += "</NetworkFriends>";
        }

        envelope += "</friends>";
        envelope += "</NetworkFriendsUpdate>";
        envelope += SoapService.envelopeEnd;

        TextTask request = NetworkSignInRequest.post(soap.url, envelope, SoapConstants.contentType);
        request.submit();
        if (!request.isSucceeded()) {
            // On a failed post the request's code and message become the task's failure.
            holder.fail(request.getResultCode(), request.getMessage());
        } else {
            String response = request.getText();
            XmlNode root = new XmlNode(response);
            XmlNode result = XmlNode.findElement(root, "NetworkFriendsUpdateResult");
            root = result.getChild();

            // The array that is read is not kept; the read only walks the reply before succeed is
            // reached.
            XmlNode.readIntArray(root);
            
            holder.succeed();
        }
    }
}
