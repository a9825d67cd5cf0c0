/*
 * Reports a player's score to a SOAP leaderboard service as a completion listener. onComplete
 * builds a ReportScore envelope from the user id, score and leaderboard id given to the
 * constructor. It sends the envelope through SoapRequests.sendRequest to the client's endpoint and
 * calls finish before reading the outcome. It then fails the completed job with the request's
 * error code and message, or marks it succeeded. createRequest is a separate static helper that
 * wraps a text POST in a StringTask run by HttpPostTask.
 */
package app.net.soap;

import app.jobs.CompletionListener;
import app.jobs.ImageJob;
import app.jobs.Job;
import app.jobs.StringJob;
import app.leaderboard.service.SoapClient;
import app.soap.SoapMediaTypes;
import app.soap.SoapRequests;
import task.StringTask;
import app.xml.XmlElement;

public final class ScoreReporter implements CompletionListener
{
    private SoapClient settings;
    private String userId;
    private int score;
    private int leaderboardId;

    public ScoreReporter() {}

    public ScoreReporter(SoapClient settings, String userId, int score, int leaderboardId)
    {
        this.settings = settings;
        this.userId = userId;
        this.score = score;
        this.leaderboardId = leaderboardId;
    }

    public static StringTask createRequest(String url, String requestText, String contentType)
    {
        // getBytes uses the platform default charset, and HttpPostTask sets Content-Length from
        // this array's length.
        byte[] data = requestText.getBytes();
        StringTask httpTask = new StringTask();
        httpTask.setCallback(new HttpPostTask(url, data, contentType, null));
        return httpTask;
    }

    @Override
    public final void onComplete(Job job)
    {
        // The job must be an ImageJob, and settings must come from the four-argument constructor,
        // since settings.endpoint is read below.
        ImageJob task = (ImageJob)job;

        String request = SoapClient.envelopeHeader;
        request += "<ReportScore xmlns=\"http://scores.example/live/\">";
        request += "<OsaoUserId>" + userId + "</OsaoUserId>";
        request += "<myScore>" + score + "</myScore>";
        request += "<LeaderboardId>" + leaderboardId + "</LeaderboardId>";
        request += "</ReportScore>";
        request += SoapClient.envelopeFooter;

        StringJob soapTask = SoapRequests.sendRequest(settings.endpoint, request, SoapMediaTypes.SOAP_CONTENT_TYPE);
        soapTask.finish();

        if (!soapTask.isSucceeded()) {
            task.fail(soapTask.getErrorCode(), soapTask.getErrorMessage());
        } else {
            String response = soapTask.getText();
            XmlElement envelope = new XmlElement(response);
            XmlElement report = XmlElement.findElement(envelope, "ReportScoreResult");
            // The result text must parse as a decimal integer; otherwise NumberFormatException
            // leaves this method before succeed is called.
            Integer.parseInt(report.getText());
            task.succeed();
        }
    }
}
