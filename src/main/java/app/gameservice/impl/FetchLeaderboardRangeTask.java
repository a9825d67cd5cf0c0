/*
 * Builds a GetLeaderboardInRange SOAP request for one user and leaderboard, posts it to the
 * service URL and turns the reply into LeaderboardEntry results on the task.
 * SoapService.getLeaderboardInRange creates this listener, and it runs when that ResultTask is
 * submitted. A failed post passes the request's code and message through to the task.
 */
package app.gameservice.impl;

import app.soap2.NetworkSignInRequest;
import app.soap2.SoapConstants;
import com.game.live.sdk.task.CompletionListener;
import async.task.ResultTask;
import async.task.Task;
import async.task.TextTask;
import app.xml2.XmlNode;

public final class FetchLeaderboardRangeTask implements CompletionListener {
    private SoapService soap;
    private String userId;
    private int leaderboardId;
    private int range, start, end, friendsOnly;
    
    public FetchLeaderboardRangeTask(SoapService soap, String userId, int leaderboardId, int range, int start, int end, int friendsOnly) {
        this.soap = soap;
        this.userId = userId;
        this.leaderboardId = leaderboardId;
        this.range = 0;
        this.start = start;
        this.end = end;
        this.friendsOnly = friendsOnly;
    }
    
    @Override
    public final void onFinished(Task task) {
        // The task must be a ResultTask, as SoapService creates it; any other type throws
        // ClassCastException here.
        ResultTask holder = (ResultTask) task;

        String envelope = SoapService.envelopeStart;

        envelope += "<GetLeaderboardInRange xmlns=\"http://soap.service.example/live/\">";
        // Only the user id is escaped; the numeric fields are written as their decimal text.
        envelope += "<OsaoUserId>" + SoapService.escape(userId) + "</OsaoUserId>";
        envelope += "<LeaderboardId>" + leaderboardId + "</LeaderboardId>";
        envelope += "<Range>" + range + "</Range>";
        envelope += "<Start>" + start + "</Start>";
        envelope += "<End>" + end + "</End>";
        envelope += "<friendsOnly>" + friendsOnly + "</friendsOnly>";
        envelope += "</GetLeaderboardInRange>";
        envelope += SoapService.envelopeEnd;

        TextTask request = NetworkSignInRequest.post(soap.url, envelope, SoapConstants.contentType);
        request.submit();
        if (!request.isSucceeded()) {
            // On a failed post the request's own code and message become the task's failure.
            holder.fail(request.getResultCode(), request.getMessage());
        } else {
            String response = request.getText();
            XmlNode root = new XmlNode(response);
            XmlNode result = XmlNode.findElement(root, "GetLeaderboardInRangeResult");
            // The rows sit under the first child of the result element, and readRanks turns a null
            // child into an empty array.
            root = result.getChild();
            
            LeaderboardEntry[] entries = LeaderboardEntry.readRanks(root);

            holder.setResults(entries);

            holder.succeed();
        }
    }

}
