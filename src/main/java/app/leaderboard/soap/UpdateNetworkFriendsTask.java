/*
 * Sends the player's social-network friends to the SOAP score service. On completion it builds a
 * NetworkFriendsUpdate envelope with one NetworkFriends element per friend and posts it to
 * service.serviceUrl. On success it passes the result element's first child to
 * ScoreWithInfo.readIntArray and marks the task succeeded. HTTP failures are copied across with
 * their code and message.
 */
package app.leaderboard.soap;

import app.task.SoundTask;
import app.task.StringTask;
import app.task.Task;
import app.task.TaskCallback;
import app.game.LeaderboardInfo;
import app.game.ScoreWithInfo;
import app.net.HttpPostRequest;
import app.net.SoapConstants;
import a.a.a.a.xml.XmlParser;

public final class UpdateNetworkFriendsTask implements TaskCallback
{
  private SoapRequestFactory service;
  private String userId;
  private LeaderboardInfo[] friends;

  public UpdateNetworkFriendsTask()
  {
  }

  public UpdateNetworkFriendsTask(
    SoapRequestFactory service,
    String userId,
    LeaderboardInfo[] friends)
  {
    this.service = service;
    this.userId = userId;
    this.friends = friends;
  }

  @Override
  public final void onComplete(Task completedTask)
  {
    // The completed task must be a SoundTask, or this cast throws.
    SoundTask task = (SoundTask)completedTask;
    String body = SoapRequestFactory.soapHeader +
    "<NetworkFriendsUpdate xmlns=\"http://scores.example/live/\">" +
    "<OsaoUserId>" + userId + "</OsaoUserId>" +
    "<friends>";

    // friends must be non-null; an empty array sends an empty friends element. Titles and ids are
    // escaped, while userId and the count, sent as NetworkIdType, go in unescaped.
    for (int i = 0; i < friends.length; i++)
    {
      body += "<NetworkFriends>" +
        "<UserName>" + escapeXml(friends[i].getTitle()) + "</UserName>" +
        "<NetworkId>" + escapeXml(friends[i].getId()) + "</NetworkId>" +
        "<NetworkIdType>" + friends[i].getCount() + "</NetworkIdType>" +
        "</NetworkFriends>";
    }

    body += "</friends>" +
    "</NetworkFriendsUpdate>" +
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
      XmlParser.find(document, "NetworkFriendsUpdateResult");
    XmlParser array = root.child();
    ScoreWithInfo.readIntArray(array);
    task.markSucceeded();
  }

  // escapes text placed inside the request XML
  private static String escapeXml(String value)
  {
    if (value == null)
    {
      return null;
    }
    // Ampersands are replaced first so the entities made by later replacements are not escaped
    // twice; a null value returns null and is then written as the text null.
    return value.replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&apos;");
  }
}
