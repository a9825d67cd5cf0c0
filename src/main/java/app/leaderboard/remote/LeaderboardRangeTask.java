/*
 * Builds and sends a GetLeaderboardInRange SOAP request, then parses the children of the result
 * element into entries that become the values of the ArrayTask it handles. A failed request passes
 * its result code and message straight through to that task.
 */
package app.leaderboard.remote;

import app.net.soap.ScoreReporter;
import app.net.soap.SoapConstants;
import task.ArrayTask;
import task.AsyncTask;
import task.StringTask;
import task.TaskHandler;
import app.xml4.XmlParser;
import app.leaderboard.service.LogoutCallback;

public final class LeaderboardRangeTask implements TaskHandler {
   private int leaderboardId;
   private int range;
   private int start;
   private int end;
   private int friendsOnly;
   private String userId;
   private SoapClient service;

   public LeaderboardRangeTask(SoapClient service, String userId, int leaderboardId, int range, int start, int end, int friendsOnly) {
      this.service = service;
      this.userId = userId;
      this.leaderboardId = leaderboardId;
      this.range = 0;
      this.start = start;
      this.end = end;
      this.friendsOnly = friendsOnly;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      // The cast needs the task to be an ArrayTask, as SoapClient.getLeaderboardInRange creates;
      // any other task type throws ClassCastException here.
      ArrayTask rangeTask = (ArrayTask)task;
      StringBuilder body;
      (body = (new StringBuilder()).append(SoapClient.soapPrefix).append("<GetLeaderboardInRange xmlns=\"http://scores.example/live/\">")).append("<OsaoUserId>").append(this.userId).append("</OsaoUserId>");
      body.append("<LeaderboardId>").append(this.leaderboardId).append("</LeaderboardId>");
      body.append("<Range>").append(this.range).append("</Range>");
      body.append("<Start>").append(this.start).append("</Start>");
      body.append("<End>").append(this.end).append("</End>");
      body.append("<friendsOnly>").append(this.friendsOnly).append("</friendsOnly>");
      body.append("</GetLeaderboardInRange>");
      body.append(SoapClient.soapSuffix);
      StringTask response;
      (response = ScoreReporter.createRequest(this.service.endpoint, body.toString(), SoapConstants.soapContentType)).complete();
      if(!response.isSucceeded()) {
         rangeTask.fail(response.getResult(), response.getMessage());
      } else {
         // Only the GetLeaderboardInRangeResult element is searched; its child parser is handed to
         // LogoutCallback's entry parser, whose output is stored as the task's values.
         rangeTask.setValues(LogoutCallback.parseLeaderboardEntries(XmlParser.findElement(new XmlParser(response.getText()), "GetLeaderboardInRangeResult").getChildParser()));
         rangeTask.succeed();
      }
   }
}
