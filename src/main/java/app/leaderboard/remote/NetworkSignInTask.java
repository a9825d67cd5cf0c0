/*
 * Sends a NetworkSignIn SOAP request that links a social network identity to a score-service
 * account, and stores the text of NetworkSignInResult as the text of the StringTask it handles.
 * SignInTask and ReconnectTask take a non-empty result as the session's new user id.
 */
package app.leaderboard.remote;

import app.net.soap.ScoreReporter;
import app.net.soap.SoapConstants;
import task.AsyncTask;
import task.StringTask;
import task.TaskHandler;
import app.xml4.XmlParser;

public final class NetworkSignInTask implements TaskHandler {
   private SoapClient service;
   private int networkId;
   private String networkUserId;
   private String networkUsername;
   private String existingOsaoId;

   public NetworkSignInTask(SoapClient service, int networkId, String networkUserId, String networkUsername, String existingOsaoId) {
      this.service = service;
      this.networkId = networkId;
      this.networkUserId = networkUserId;
      this.networkUsername = networkUsername;
      this.existingOsaoId = existingOsaoId;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      // The cast needs a StringTask, which SoapClient.networkSignIn creates.
      StringTask signInTask = (StringTask)task;
      StringBuilder body;
      (body = (new StringBuilder()).append(SoapClient.soapPrefix).append("<NetworkSignIn xmlns=\"http://scores.example/live/\">")).append("<NetworkId>").append(this.networkId).append("</NetworkId>");
      // User id and username go through escapeXml, so a name such as "A&B" is sent as "A&amp;B".
      body.append("<NetworkUserId>").append(SoapClient.escapeXml(this.networkUserId)).append("</NetworkUserId>");
      body.append("<NetworkUsername>").append(SoapClient.escapeXml(this.networkUsername)).append("</NetworkUsername>");
      // StringBuilder appends a null existing id as the text "null".
      body.append("<ExistingOsaoId>").append(this.existingOsaoId).append("</ExistingOsaoId>");
      body.append("</NetworkSignIn>");
      body.append(SoapClient.soapSuffix);
      StringTask response;
      (response = ScoreReporter.createRequest(this.service.endpoint, body.toString(), SoapConstants.soapContentType)).complete();
      if(!response.isSucceeded()) {
         signInTask.fail(response.getResult(), response.getMessage());
      } else {
         // Only the element's content is kept. An empty result still counts as success here, and
         // the callers decide whether to use it.
         signInTask.setText(XmlParser.findElement(new XmlParser(response.getText()), "NetworkSignInResult").getContent());
         signInTask.succeed();
      }
   }
}
