/*
 * Sends a byte payload to a URL by HTTP POST and reports the outcome on the task that runs it.
 * NetworkSignInRequest.post creates it with a URL, body and content type and installs it as a
 * TextTask's completion. onFinished then connects, writes the body, and either stores the response
 * text and marks success or records a failure.
 */
package app.soap2;

import app.game.GameClient;

import async.task.CompletionListener;
import async.task.Task;
import async.task.TextTask;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpPostTask implements CompletionListener {

    private String url;
    private byte[] body;
    private String contentType;
    private GameClient[] headers;

    HttpPostTask(String url, byte[] body, String contentType, GameClient[] headers) {
        this.url = url;
        this.body = body;
        this.contentType = contentType;
        this.headers = null;
    }

	@Override
	public final void onFinished(Task object) {
        // The cast sits outside the try, so a task that is not a TextTask throws instead of being
        // failed.
        TextTask task = (TextTask)object;
        try {
            String address = url;
            byte[] payload = body;
            String type = contentType;
            GameClient[] extraHeaders = headers;
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", type);
            connection.setRequestProperty("Content-Length", "" + payload.length);
            if (extraHeaders != null) {
                for (int i = 0; i < extraHeaders.length; i++) {
                    connection.setRequestProperty(null, null);
                }
            }
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            BufferedOutputStream stream = new BufferedOutputStream(connection.getOutputStream());
            stream.write(payload);
            stream.flush();
            stream.close();
            // Only status 200 succeeds; any other code, even another 2xx, fails the task with the
            // server's code and message.
            if (connection.getResponseCode() != 200) {
                task.fail(connection.getResponseCode(), connection.getResponseMessage());
            } else {
                task.setText(NetworkSignInRequest.readResponse(connection));
                task.succeed();
            }
            connection.disconnect();
        } catch (Exception exception) {
            // Any exception, such as a malformed URL or an I/O error, fails the task with code -1,
            // which no HTTP status uses.
            task.fail(-1, exception.getMessage());
        }
    }

}
