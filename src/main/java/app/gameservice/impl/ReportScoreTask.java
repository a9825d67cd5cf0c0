/*
 * Sends a ReportScore SOAP request with the user id, the score and the numeric leaderboard id. It
 * succeeds once the reply's ReportScoreResult text parses as an integer. SubmitScoreTask reaches
 * this listener through SoapService.reportScore.
 */
package app.gameservice.impl;

import app.soap2.NetworkSignInRequest;
import app.soap2.SoapConstants;
import com.game.live.sdk.task.CompletionListener;
import async.task.NullTask;
import async.task.Task;
import async.task.TextTask;
import app.xml2.XmlNode;

public final class ReportScoreTask implements CompletionListener {
    
    private SoapService soap;
    private String userId;
    private int score;
    private int leaderboardId;
    
    public ReportScoreTask(SoapService soap, String userId, int score, int leaderboardId) {
        this.soap = soap;
        this.userId = userId;
        this.score = score;
        this.leaderboardId = leaderboardId;
    }
    
    @Override
    public final void onFinished(Task task) {
        // The task must be the NullTask created by SoapService.reportScore; any other type throws
        // ClassCastException here.
        NullTask holder = (NullTask) task;
        
        String envelope = SoapService.envelopeStart;

        envelope += "<ReportScore xmlns=\"http://soap.service.example/live/\">";
        envelope += "<OsaoUserId>" + SoapService.escape(userId) + "</OsaoUserId>";
        envelope += "<myScore>" + score + "</myScore>";
        envelope += "<LeaderboardId>" + leaderboardId + "</LeaderboardId>";
        envelope += "</ReportScore>";
        envelope += SoapService.envelopeEnd;

        TextTask request = NetworkSignInRequest.post(soap.url, envelope, SoapConstants.contentType);
        request.submit();
        if (!request.isSucceeded()) {
            holder.fail(request.getResultCode(), request.getMessage());
        } else {
            String response = request.getText();
            XmlNode root = new XmlNode(response);
            XmlNode result = XmlNode.findElement(root, "ReportScoreResult");
            // The parsed value is not kept. The parse only makes a non-numeric reply throw
            // NumberFormatException before succeed is reached.
            Integer.parseInt(result.getText());
            holder.succeed();
        }
    }
}
