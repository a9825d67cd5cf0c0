/*
 * Signs a social-network user in to the SOAP score service and yields the account id the service
 * returns. On completion it posts a NetworkSignIn envelope to service.serviceUrl, then stores the
 * text of the NetworkSignInResult element in the StringTask. HTTP failures are copied across with
 * their code and message.
 */
package app.leaderboard.soap;

import app.task.StringTask;
import app.task.Task;
import app.task.TaskCallback;
import app.net.HttpPostRequest;
import app.net.SoapConstants;
import a.a.a.a.xml.XmlParser;

public final class NetworkSignInTask implements TaskCallback
{
  private SoapRequestFactory service;
  private int networkId;
  private String networkUserId;
  private String userName;
  private String existingAccountId;

  public NetworkSignInTask()
  {
  }

  public NetworkSignInTask(
    SoapRequestFactory service,
    int networkId,
    String networkUserId,
    String userName,
    String existingAccountId)
  {
    this.service = service;
    this.networkId = networkId;
    this.networkUserId = networkUserId;
    this.userName = userName;
    this.existingAccountId = existingAccountId;
  }

  @Override
  public final void onComplete(Task outputTask)
  {
    StringTask task = (StringTask)outputTask;
    // Only the two network-supplied strings are escaped; existingAccountId goes in as is, and any
    // null value is written as the text null.
    String body = SoapRequestFactory.soapHeader +
    "<NetworkSignIn xmlns=\"http://scores.example/live/\">" +
    "<NetworkId>" + networkId + "</NetworkId>" +
    "<NetworkUserId>" + escapeXml(networkUserId) + "</NetworkUserId>" +
    "<NetworkUsername>" + escapeXml(userName) + "</NetworkUsername>" +
    "<ExistingOsaoId>" + existingAccountId + "</ExistingOsaoId>" +
    "</NetworkSignIn>" +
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
      XmlParser.find(document, "NetworkSignInResult");
    // The element's content is stored as is, so an empty result still marks the task succeeded.
    task.setText(root.getContent());
    task.markSucceeded();
  }

  // escapes text placed inside the request XML
  private static String escapeXml(String value)
  {
    if (value == null)
    {
      return null;
    }
    // Ampersands go first so the entities added by later replacements are not escaped again: a<b
    // becomes a&lt;b, not a&amp;lt;b.
    return value.replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&apos;");
  }
}
