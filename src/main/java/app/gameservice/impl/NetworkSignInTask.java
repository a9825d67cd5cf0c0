/*
 * Sends a NetworkSignIn SOAP request that links a network user id and name with an existing user
 * id. The text of the NetworkSignInResult element becomes the task's text. SignInTask and
 * RetrySignInTask reach this listener through SoapService.networkSignIn and pass a non-empty
 * result to AuthenticatorImpl.authenticate as the new token.
 */
package app.gameservice.impl;

import app.soap2.NetworkSignInRequest;
import app.soap2.SoapConstants;
import com.game.live.sdk.task.CompletionListener;
import async.task.Task;
import async.task.TextTask;
import app.xml2.XmlNode;

public final class NetworkSignInTask implements CompletionListener {
    
    private SoapService soap;
    private int networkId;
    private String networkUserId;
    private String networkUsername;
    private String existingUserId;
    
    public NetworkSignInTask(SoapService soap, int networkId, String networkUserId, String networkUsername, String existingUserId) {
        this.soap = soap;
        this.networkId = networkId;
        this.networkUserId = networkUserId;
        this.networkUsername = networkUsername;
        this.existingUserId = existingUserId;
    }
    
    @Override
    public final void onFinished(Task task) {
        
        // The task must be a TextTask, as SoapService.networkSignIn creates it.
        TextTask holder = (TextTask) task;
        
        String envelope = SoapService.envelopeStart;

        envelope += "<NetworkSignIn xmlns=\"http://soap.service.example/live/\">";
        envelope += "<NetworkId>" + networkId + "</NetworkId>";
        envelope += "<NetworkUserId>" + SoapService.escape(networkUserId) + "</NetworkUserId>";
        envelope += "<NetworkUsername>" + SoapService.escape(networkUsername) + "</NetworkUsername>";
        // escape goes through String.valueOf, so a null existing id is sent as the text "null".
        envelope += "<ExistingOsaoId>" + SoapService.escape(existingUserId) + "</ExistingOsaoId>";
        envelope += "</NetworkSignIn>";
        envelope += SoapService.envelopeEnd;

        TextTask request = NetworkSignInRequest.post(soap.url, envelope, SoapConstants.contentType);
        request.submit();
        if (!request.isSucceeded()) {
            // On a failed post the request's code and message become the task's failure.
            holder.fail(request.getResultCode(), request.getMessage());
        } else {
            String response = request.getText();
            XmlNode root = new XmlNode(response);
            XmlNode result = XmlNode.findElement(root, "NetworkSignInResult");
            // The result text is handed back as it is, even when empty; callers treat empty or
            // null as no sign-in.
            holder.setText(result.getText());
            holder.succeed();
        }
    }
}
