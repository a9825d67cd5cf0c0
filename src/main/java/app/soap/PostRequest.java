package app.soap;

import app.graphics.BitmapFont;
import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.StringJob;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one POST and stores the response text or error on the finishing StringJob.
 */
final class PostRequest implements CompletionListener {
    private String url;
    private byte[] body;
    private String contentType;
    private BitmapFont[] headers;
    
    /**
     * The headers argument is not kept, so the header loop below never runs.
     */
    PostRequest(String url, byte[] body, String contentType, BitmapFont[] headers) {
        this.url = url;
        this.body = body;
        this.contentType =contentType;
        // the given headers are ignored
        this.headers = null;
    }
    
    @Override
    public final void onComplete(Job job) {
        StringJob result = (StringJob) job;
        HttpURLConnection conn = null;
        
        try {
            
            // create the connection
            String urlString = url;
            URL url = new URL(urlString);
            // establish an HTTP connection - prepare the request line
            conn = (HttpURLConnection) url.openConnection();
            // set the method to POST
            String soapMethod = "POST";
            conn.setRequestMethod(soapMethod);
            // set the content type
            
            conn.setRequestProperty("Content-Type", contentType);
            // Length is counted in bytes of the encoded body, not characters.
            conn.setRequestProperty("Content-Length", body.length + "");
            if (headers != null) {
                for (int jx = 0; jx < headers.length; ++jx) {
                    String nam = null;
                    String val = null;
                    
                    // Unreachable because headers is always null.
                    conn.setRequestProperty(nam, val);
                }
            }
            // enable output to connection
            conn.setDoOutput(true);
            // enable input from connection
            conn.setDoInput(true);
            
            // confirm to the previous settings and open the connection
            conn.connect();
            // open an output stream to write the SOAP envelope
            OutputStream outStream = new BufferedOutputStream(conn.getOutputStream());
            
            // write SOAP envelope
            outStream.write(body);
            
            // flush
            outStream.flush();
            // close the stream
            outStream.close();
            
            // get the response status code
            int responseCode = conn.getResponseCode();
            
            // check the response status
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails with that status code, and the body is not read.
                result.fail(conn.getResponseCode(), conn.getResponseMessage());
            }
            else {
                // read the response body; closing the reader closes the input stream
                StringBuffer text = new StringBuffer();
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(conn.getInputStream()), 1000);
                // Line breaks become single newlines and a newline follows the last line, so CRLF
                // is not preserved.
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    text.append(line);
                    text.append('\n');
                }
                in.close();
                result.setText(text.toString());
                result.succeed();
            }
            // Skipped when an exception occurs, leaving the connection open.
            conn.disconnect();
        }
        catch (Exception e) {
            // Every exception fails the job with code -1; the message may be null.
            result.fail(-1, e.getMessage());
        }
    }
}
