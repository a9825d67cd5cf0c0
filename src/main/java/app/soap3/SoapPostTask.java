/*
 * Sends one HTTP POST for a StringTask and stores the outcome back in that task. The constructor
 * only captures the target URL, the encoded body and its content type. The network work happens in
 * onDone, which opens the connection and writes the body. It then either reads the reply through
 * SoapTransport.readResponse into the task's text and completes the task, or finishes the task
 * with an error code and message.
 */
package app.soap3;

import d.a.a.a.events.StringTask;
import d.a.a.a.events.Task;
import d.a.a.a.events.TaskCallback;
import core.http.Header;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class SoapPostTask implements TaskCallback {

    private String url;
    private byte[] body;
    private String contentType;
    private Header[] headers;

    SoapPostTask(String url, byte[] body, String contentType, Header[] headers) {
        this.url = url;
        this.body = body;
        this.contentType = contentType;
        this.headers = null;
    }

    @Override
    public final void onDone(Task task) {
        StringTask stringTask = (StringTask) task;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Content-Length", "" + body.length);

            if (headers != null) {
                for (int i = 0; i < headers.length; i++) {
                    connection.setRequestProperty(null, null);
                }
            }

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();

            BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
            bos.write(body);
            bos.flush();
            bos.close();

            // Only status 200 counts as success; any other code, 201 included, ends the task with
            // that code and the server's reason text.
            if (connection.getResponseCode() != 200) {
                stringTask.finishWithError(connection.getResponseCode(), connection.getResponseMessage());
            } else {
                stringTask.setText(SoapTransport.readResponse(connection));
                stringTask.complete();
            }

            connection.disconnect();
        } catch (Exception e) {
            stringTask.finishWithError(-1, e.getMessage());
        }
    }
}
