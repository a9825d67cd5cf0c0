/*
 * Performs a network sign-in over SOAP and provides the HTTP POST helpers used for it. onComplete
 * wraps the fields from the five-argument constructor in a NetworkSignIn envelope and posts it
 * through NetworkFriendsUpdateCommand.post. It calls finish on the returned job, then copies
 * either that job's error or the text of the NetworkSignInResult element into the job it was
 * given. The static post wraps an HttpPostTask in a new TextTask, and readResponse reads the
 * response body for that task.
 */
package app.soap2;

import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.StringJob;
import app.leaderboard.service.SoapClient;
import app.soap.NetworkFriendsUpdateCommand;
import app.soap.SoapConstants;
import app.xml.XmlElement;

import async.task.TextTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public final class NetworkSignInRequest implements CompletionListener {

    private SoapClient session;
    private int networkId;
    private String networkUserId;
    private String networkUsername;
    private String existingAccountId;

    /**
     * Leaves session null, and onComplete dereferences session, so only the five-argument
     * constructor prepares an instance for it.
     */
    public NetworkSignInRequest() {
        // empty
    }

    public NetworkSignInRequest(SoapClient session, int networkId, String networkUserId, String networkUsername, String existingAccountId) {
        this.session = session;
        this.networkId = networkId;
        this.networkUserId = networkUserId;
        this.networkUsername = networkUsername;
        this.existingAccountId = existingAccountId;
    }

    @Override
    public final void onComplete(Job object) {
        StringJob task = (StringJob)object;
        // Strings pass through escapeXml, so a username "A&B" is sent as "A&amp;B"; a null one
        // becomes the text "null" through concatenation.
        String networkSignInRequest =
            SoapClient.envelopeHeader
            + "<NetworkSignIn xmlns=\"http://mcms.vendor.example/live/\">"
            + "<NetworkId>" + networkId + "</NetworkId>"
            + "<NetworkUserId>" + escapeXml(networkUserId) + "</NetworkUserId>"
            + "<NetworkUsername>" + escapeXml(networkUsername) + "</NetworkUsername>"
            + "<ExistingOsaoId>" + escapeXml(existingAccountId) + "</ExistingOsaoId>"
            + "</NetworkSignIn>"
            + SoapClient.envelopeFooter;
        StringJob signInTask = NetworkFriendsUpdateCommand.post(session.endpoint, networkSignInRequest, SoapConstants.SOAP_CONTENT_TYPE);
        signInTask.finish();
        if (!signInTask.isSucceeded()) {
            task.fail(signInTask.getErrorCode(), signInTask.getErrorMessage());
        } else {
            String text = signInTask.getText();
            XmlElement result = new XmlElement(text);
            XmlElement element = XmlElement.findElement(result, "NetworkSignInResult");
            task.setText(element.getText());
            task.succeed();
        }
    }

    // Escapes XML special characters so that values cannot change the request document.
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // '&' is replaced first so the ampersands added by the later replacements are not escaped
        // again; "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static TextTask post(String url, String xml, String contentType) {
        byte[] data = xml.getBytes();
        TextTask task = new TextTask();
        // No request is made here; HttpPostTask sends it only when its onFinished is called with
        // this task.
        task.setCompletion(new HttpPostTask(url, data, contentType, null));
        return task;
    }

    static String readResponse(HttpURLConnection connection) throws IOException {
        StringBuffer content = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 1000);
        String line;
        for (line = reader.readLine(); line != null; line = reader.readLine()) {
            content.append(line);
            // A '\n' follows each line, so "\r\n" endings become "\n" and a final line without one
            // gains it.
            content.append('\n');
        }
        reader.close();
        return content.toString();
    }

}
