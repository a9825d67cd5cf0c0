/*
 * Builds a POST request around a StringTask. create encodes the body with the platform default
 * charset and registers the request as the task's completion listener. When the task calls
 * onComplete, the request is sent synchronously on the calling thread. A 200 response stores the
 * body text and marks success; any other status calls fail with the code and message, and any
 * exception calls fail with -1.
 */
package app.net;

import app.audio.MediaPlayerPool;
import app.task.StringTask;
import app.task.Task;
import app.task.TaskCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Task-driven HTTP POST request helper. */
public final class HttpPostRequest implements TaskCallback
{
	private String url;
	private byte[] body;
	private String contentType;
	private MediaPlayerPool[] headers;
	
	public HttpPostRequest()
	{
	}
	
	private HttpPostRequest(String url, byte[] body, String contentType, MediaPlayerPool[] headers)
	{
		this.url = url;
		this.body = body;
		this.contentType = contentType;
		this.headers = null;
	}
	
	public static StringTask create(String url, String xmlInfo, String contentType)
	{
		byte[] body = xmlInfo.getBytes();
		StringTask task = new StringTask();
		HttpPostRequest req = new HttpPostRequest(url, body, contentType, null);
		task.setCompletionListener(req);
		return task;
	}
	
	private static String readResponse(HttpURLConnection connection)
		throws IOException
	{
		// Appends a newline after every line, so a non-empty body ends in one and an empty body
		// gives an empty string.
		StringBuffer sb = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()), 1000);
		String line = in.readLine();
		
		while (line != null)
		{
			sb.append(line);
			sb.append('\n');
			line = in.readLine();
		}
		
		in.close();
		return sb.toString();
	}
	
	@Override
	public final void onComplete(Task task)
	{
		StringTask req = (StringTask)task;
		
		try
		{
			String url = this.url;
			byte[] body = this.body;
			String contentType = this.contentType;
			MediaPlayerPool[] headers = this.headers;
			HttpURLConnection connection;
			URL requestURL = new URL(url);
			connection = (HttpURLConnection)requestURL.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType);
			// This is the byte count of the encoded body, not the character count of the text.
			connection.setRequestProperty("Content-Length", "" + body.length);
			if (headers != null)
			{
				for (int i = 0; i < headers.length; ++i)
				{
					connection.setRequestProperty(null, null);
				}
			}
			
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.connect();
			
			BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
			out.write(body);
			out.flush();
			out.close();
			if (connection.getResponseCode() != 200)
			{
				req.fail(connection.getResponseCode(), connection.getResponseMessage());
			}
			else
			{
				req.setText(readResponse(connection));
				req.markSucceeded();
			}
			
			connection.disconnect();
		}
		catch (Exception e)
		{
			req.fail(-1, e.getMessage());
		}
		
	}
}
