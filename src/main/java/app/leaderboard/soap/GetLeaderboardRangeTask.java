/*
 * Fetches one page of a leaderboard from the SOAP score service. On completion it builds a
 * GetLeaderboardInRange envelope from the stored fields and posts it to service.serviceUrl. On
 * success it parses the rows into RankedScore entries that become the task's items. An HTTP
 * failure is copied onto the task with its code and message.
 */
package app.leaderboard.soap;

import app.task.ArrayTask;
import app.task.StringTask;
import app.task.Task;
import app.task.TaskCallback;
import app.game.LeaderboardInfo;
import app.net.HttpPostRequest;
import app.net.SoapConstants;
import a.a.a.a.xml.XmlParser;

public final class GetLeaderboardRangeTask implements TaskCallback
{
  private SoapRequestFactory service;
  private String userId;
  private int leaderboardId;
  private int range;
  private int start;
  private int end;
  private int friendsOnly;

  public GetLeaderboardRangeTask()
  {
  }

  public GetLeaderboardRangeTask(SoapRequestFactory service,
                                 String userId,
                                 int leaderboardId,
                                 int range,
                                 int start,
                                 int end,
                                 int friendsOnly)
  {
    this.service = service;
    this.userId = userId;
    this.leaderboardId = leaderboardId;
    // the range argument is ignored, always sent as 0
    this.range = 0;
    this.start = start;
    this.end = end;
    this.friendsOnly = friendsOnly;
  }

  @Override
  public final void onComplete(Task completedTask)
  {
    ArrayTask task = (ArrayTask)completedTask;
    // Values are concatenated without escaping; all but userId are ints, and a null userId is
    // written as the text null. Example: leaderboardId 3, start 1 and end 11 give
    // <LeaderboardId>3</LeaderboardId><Range>0</Range><Start>1</Start><End>11</End>.
    String body = SoapRequestFactory.soapHeader +
      "<GetLeaderboardInRange xmlns=\"http://scores.example/live/\">" +
      "<OsaoUserId>" + userId + "</OsaoUserId>" +
      "<LeaderboardId>" + leaderboardId + "</LeaderboardId>" +
      "<Range>" + range + "</Range>" +
      "<Start>" + start + "</Start>" +
      "<End>" + end + "</End>" +
      "<friendsOnly>" + friendsOnly + "</friendsOnly>" +
      "</GetLeaderboardInRange>" +
      SoapRequestFactory.soapFooter;

    StringTask httpTask =
      HttpPostRequest.create(
        service.serviceUrl,
        body,
        SoapConstants.CONTENT_TYPE_SOAP);
    httpTask.dispatch();
    if (!httpTask.isSucceeded())
    {
      task.fail(httpTask.getResultCode(), httpTask.getMessage());
      return;
    }

    String text = httpTask.getText();

    XmlParser document = new XmlParser(text);
    XmlParser root =
      XmlParser.find(document, "GetLeaderboardInRangeResult");
    // The entry list is the first child of the result element, and parseEntries turns it into the
    // RankedScore array that is set as the items.
    XmlParser array = root.child();
    RankedScore[] entries = LeaderboardInfo.parseEntries(array);
    task.setItems(entries);
    task.markSucceeded();
  }
}
