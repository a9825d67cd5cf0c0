/*
 * Sends a ReportScore SOAP request for one user, score and leaderboard id, and marks the LoadTask
 * it handles as succeeded once a reply with a ReportScoreResult element is parsed. A failed
 * request passes its result code and message through to that task.
 */
package app.leaderboard.remote;

import app.net.soap.ScoreReporter;
import app.net.soap.SoapConstants;
import task.AsyncTask;
import task.LoadTask;
import task.StringTask;
import task.TaskHandler;
import app.xml4.XmlParser;

public final class ReportScoreTask implements TaskHandler {
   private SoapClient service;
   private String userId;
   private int score;
   private int leaderboardId;

   public ReportScoreTask(SoapClient service, String userId, int score, int leaderboardId) {
      this.service = service;
      this.userId = userId;
      this.score = score;
      this.leaderboardId = leaderboardId;
   }

   @Override
   public final void onTaskReady(AsyncTask task) {
      // The cast needs a LoadTask, which SoapClient.reportScore creates.
      LoadTask reportTask = (LoadTask)task;
      StringBuilder body;
      (body = (new StringBuilder()).append(SoapClient.soapPrefix).append("<ReportScore xmlns=\"http://scores.example/live/\">")).append("<OsaoUserId>").append(this.userId).append("</OsaoUserId>");
      body.append("<myScore>").append(this.score).append("</myScore>");
      body.append("<LeaderboardId>").append(this.leaderboardId).append("</LeaderboardId>");
      body.append("</ReportScore>");
      body.append(SoapClient.soapSuffix);
      StringTask response;
      (response = ScoreReporter.createRequest(this.service.endpoint, body.toString(), SoapConstants.soapContentType)).complete();
      if(!response.isSucceeded()) {
         reportTask.fail(response.getResult(), response.getMessage());
      } else {
         // Integer.parseInt throws NumberFormatException when the content is not a decimal
         // integer, so such a reply ends this handler with an exception before succeed is called.
         Integer.parseInt(XmlParser.findElement(new XmlParser(response.getText()), "ReportScoreResult").getContent());
         reportTask.succeed();
      }
   }
}
