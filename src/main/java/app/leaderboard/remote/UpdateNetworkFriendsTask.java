/*
 * Sends a NetworkFriendsUpdate SOAP request that lists one user's friends, one NetworkFriends
 * element per player with name, id and id type. It marks the SaveTask it handles as succeeded once
 * the reply's NetworkFriendsUpdateResult is parsed as an integer array. A failed request passes
 * its result code and message through to that task.
 */
package app.leaderboard.remote;

import app.leaderboard.Player;
import app.net.soap.ScoreReporter;
import app.net.soap.SoapConstants;
import task.AsyncTask;
import task.SaveTask;
import task.StringTask;
import task.TaskHandler;
import app.xml4.XmlParser;
import app.leaderboard.service.LoginCallback;

public final class UpdateNetworkFriendsTask implements TaskHandler {
   private SoapClient service;
   private String userId;
   private Player[] friends;

   public UpdateNetworkFriendsTask(SoapClient service, String userId, Player[] friends) {
      this.service = service;
      this.userId = userId;
      this.friends = friends;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      // The cast needs a SaveTask, which SoapClient.updateNetworkFriends creates.
      SaveTask saveTask = (SaveTask)task;
      StringBuilder body;
      (body = (new StringBuilder()).append(SoapClient.soapPrefix).append("<NetworkFriendsUpdate xmlns=\"http://scores.example/live/\">")).append("<OsaoUserId>").append(this.userId).append("</OsaoUserId>");
      body.append("<friends>");

      // An empty array still sends an empty friends element; a null array throws
      // NullPointerException here, before any request is made.
      for(int i = 0; i < this.friends.length; ++i) {
         body.append("<NetworkFriends>");
         // Names and ids pass through escapeXml, so a friend named "A<B" is sent as "A&lt;B"
         // inside UserName.
         body.append("<UserName>").append(SoapClient.escapeXml(this.friends[i].getName())).append("</UserName>");
         body.append("<NetworkId>").append(SoapClient.escapeXml(this.friends[i].getId())).append("</NetworkId>");
         body.append("<NetworkIdType>").append(this.friends[i].getIdType()).append("</NetworkIdType>");
         body.append("</NetworkFriends>");
      }

      body.append("</friends>");
      body.append("</NetworkFriendsUpdate>");
      body.append(SoapClient.soapSuffix);
      StringTask response;
      (response = ScoreReporter.createRequest(this.service.endpoint, body.toString(), SoapConstants.soapContentType)).complete();
      if(!response.isSucceeded()) {
         saveTask.fail(response.getResult(), response.getMessage());
      } else {
         LoginCallback.parseIntArray(XmlParser.findElement(new XmlParser(response.getText()), "NetworkFriendsUpdateResult").getChildParser());
         saveTask.succeed();
      }
   }
}
