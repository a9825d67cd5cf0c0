/*
 * Sends a blocking HTTP POST when its task runs and reports the outcome on a StringTask.
 * onTaskReady opens a connection to the stored URL and sets Content-Type and a Content-Length
 * equal to the body's byte count. It writes the body, then either reads the whole response as text
 * and succeeds, or fails with the HTTP status code and message. Any exception raised inside the
 * try fails the task with code -1.
 */
package app.net.soap;

import task.AsyncTask;
import task.StringTask;
import task.TaskHandler;
import app.engine.FrameLimiter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpPostTask implements TaskHandler
{
    private String url;
    private byte[] body;
    private String contentType;
    private FrameLimiter[] extraHeaders;

    HttpPostTask(String url, byte[] body, String contentType, FrameLimiter[] extraHeaders)
    {
        this.url = url;
        this.body = body;
        this.contentType = contentType;
        this.extraHeaders = null;
    }

    @Override
    public final void onTaskReady(AsyncTask task)
    {
        // This cast is outside the try, so a task of another type throws ClassCastException to the
        // caller instead of failing the task.
        StringTask asyncTask = (StringTask)task;
        try
        {
            String urlString = this.url;
            byte[] data = this.body;
            String contentType = this.contentType;
            FrameLimiter[] headers = this.extraHeaders;

            URL soapURL = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection)soapURL.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Content-Length", "" + data.length);

            if (headers != null) {
                for (int i = 0; i < headers.length; i++) {
                    conn.setRequestProperty(null, null);
                }
            }

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            OutputStream output = new BufferedOutputStream(conn.getOutputStream());

            output.write(data);
            output.flush();
            output.close();

            // Only status 200 counts as success; other 2xx codes such as 204 also fail the task.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                asyncTask.fail(conn.getResponseCode(), conn.getResponseMessage());
            } else {
                StringBuffer contents = new StringBuffer();

                BufferedReader buffrdr = new BufferedReader(new InputStreamReader(conn.getInputStream()), 1000);
                String line = buffrdr.readLine();

                // Every line gets a '\n' appended, so CR LF endings become LF and non-empty text
                // always ends with '\n'.
                while (line != null) {
                    contents.append(line);
                    contents.append('\n');
                    line = buffrdr.readLine();
                }

                buffrdr.close();
                asyncTask.setText(contents.toString());
                asyncTask.succeed();
            }

            conn.disconnect();
        }
        catch (Exception ex)
        {
            // This covers a malformed URL and connection or I/O failures; getMessage can be null.
            asyncTask.fail(-1, ex.getMessage());
        }
    }
}
