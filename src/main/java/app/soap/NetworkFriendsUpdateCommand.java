/*
 * Builds a SOAP NetworkFriendsUpdate request from a user id and a friends array, posts it through
 * a StringJob whose listener is a PostRequest, and reports the outcome on the SoundJob that
 * completed. The three-argument constructor must be used before onComplete runs, because
 * onComplete reads session, userId and friends; the no-argument constructor leaves them null. On
 * success the response text is parsed with XmlElement, the NetworkFriendsUpdateResult element is
 * located with findElement, and its children go through parseIntArray, which gathers the integer
 * text of each element into an array.
 */
package app.soap;

import app.achievement.FixedMath;
import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.SoundJob;
import app.jobs.StringJob;
import app.leaderboard.service.SoapClient;
import app.xml.XmlElement;

public final class NetworkFriendsUpdateCommand implements CompletionListener {
    private SoapClient session;
    private String userId;
    private FixedMath[] friends;
    
    public NetworkFriendsUpdateCommand(SoapClient session, String userId, FixedMath[] friends) {
        this.session = session;
        this.userId = userId;
        this.friends = friends;
    }
    
    public NetworkFriendsUpdateCommand() {
        
    }
    
    
    /**
     * Encodes the envelope with the platform default charset and attaches a PostRequest holding
     * the url, those bytes and the content type, with no extra headers; sendRequest sends nothing
     * itself, and onComplete calls finish() on the returned job before reading it.
     */
    public static StringJob sendRequest(String url, String soapRequest, String contentType) {
        byte[] pdata = soapRequest.getBytes();
        final StringJob job = new StringJob();
        job.setListener(new PostRequest(url, pdata, contentType, null));
        return job;
    }
    
    // escapes XML special characters so values cannot break the request markup
    private static String escapeXml(Object value) {
        // The ampersand is replaced first so the ampersands added by later entities are not
        // escaped again: "<" becomes "&lt;", not "&amp;lt;". String.valueOf turns a null value
        // into the text "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    @Override
    public final void onComplete(Job job) {
        // The completing job must be a SoundJob, or this cast throws ClassCastException before any
        // request is built.
        SoundJob fixedMath = (SoundJob) job;
        // build the request
        String request = SoapClient.envelopeHeader +
                "<NetworkFriendsUpdate xmlns=\"http://mcms.provider.example/live/\">";
        
        request += "<OsaoUserId>" + escapeXml(userId) + "</OsaoUserId>";
        // iterate through the friendsList and add them to the request
        request += "<friends>";
        // friends must be non-null; an empty array gives an empty friends element, and each friend
        // adds one NetworkFriends block of three escaped fields.
        for (int i = 0;i < friends.length;i++){
            request += "<NetworkFriends>";
            request += "<UserName>" + escapeXml(friends[i].getUserName()) + "</UserName>";
            request += "<NetworkId>" + escapeXml(friends[i].getNetworkId()) + "</NetworkId>";
            request += "<NetworkIdType>" + escapeXml(friends[i].getNetworkIdType()) + "</NetworkIdType>";
            request += "</NetworkFriends>";
        }
        
        request += "</friends>";
        
        request += "</NetworkFriendsUpdate>"
                + SoapClient.envelopeFooter;
        // do the request
        
        final StringJob result = sendRequest(this.session.endpoint,
                request,
                SoapConstants.SOAP_CONTENT_TYPE);
        
        // The result is checked immediately after finish(), with no waiting in between.
        result.finish();
        
        // return the result
        if (!result.isSucceeded()){
            // The error code and message come straight from the string job, e.g. the HTTP status
            // and message, or -1 with the exception text.
            fixedMath.fail(result.getErrorCode(),
                    result.getErrorMessage());
        } else {
            String resultString = result.getText();
            XmlElement tablesXml = new XmlElement(resultString);
            XmlElement resultsElement = XmlElement.findElement(tablesXml, "NetworkFriendsUpdateResult");
            // parse the content of the result element
            NetworkFriendsUpdateCommand.parseIntArray(resultsElement.getChild());
            fixedMath.succeed();
        }
    }

  /**
   * Returns an empty array for null; otherwise each element that parseNext finds contributes
   * Integer.parseInt of its text, so any non-numeric text, including surrounding whitespace,
   * throws NumberFormatException. Capacity starts at 10 and doubles when full: 23 values grow it
   * 10 to 20 to 40 and the result is trimmed to 23.
   */
  public static int[] parseIntArray(XmlElement array)
  {
    int[] result;
    int[] buffer;
    int count;

    if (array == null)
    {
      return new int[0];
    }

    count = 0;
    result = new int[10];
    while (array.parseNext())
    {
      if (count == result.length)
      {
        buffer = new int[2 * result.length];
        for (int i = 0; i < result.length; i++)
        {
          buffer[i] = result[i];
        }
        result = buffer;
      }

      result[count++] = Integer.parseInt(array.getText());
    }

    // An exact fit, such as 10 values, returns the working array without a copy.
    if (count < result.length)
    {
      buffer = new int[count];
      for (int i = 0; i < count; i++)
      {
        buffer[i] = result[i];
      }
      result = buffer;
    }

    return result;
  }
}
