/*
 * Exposes HTTP posting of text bodies through StringTask objects and implements the Transport
 * interface on top of a Session. postRequest encodes the body with the platform default charset
 * and attaches a SoapPostTask callback. That callback performs the POST later and calls
 * readResponse to collect the reply. newRequest and isAvailable read the session held in request,
 * so they need the Session constructor.
 */
package app.soap3;

import app.achievement.ServiceGroup;
import app.achievement.ServiceRegistry;
import app.achievement.Transport;
import app.leaderboard.service.FacebookPostCallback;
import app.leaderboard.service.Session;
import d.a.a.a.events.StringTask;
import app.jobs.Job;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public final class SoapTransport implements Transport {

    public Session request;

    public SoapTransport() {
    }

    public SoapTransport(Session session) {
        request = session;
    }

    public static StringTask postRequest(String url, String body, String contentType) {
        byte[] bytes = body.getBytes();
        StringTask task = new StringTask();
        task.setCallback(new SoapPostTask(url, bytes, contentType, null));
        return task;
    }

    static String readResponse(HttpURLConnection connection) throws IOException {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 1000);
        // Each line, the last one included, gets a '\n', so CR LF endings become LF; an empty body
        // gives an empty string.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            buffer.append(line);
            buffer.append('\n');
        }
        reader.close();
        return buffer.toString();
    }

    @Override
    public final Job newRequest(String first, String second, String third, String fourth) {
        Job job = new Job();
        job.setDispatcher(request.dispatcher);
        job.setListener(new FacebookPostCallback(this, first, second, third, fourth));
        return job;
    }

    @Override
    public final boolean isAvailable() {
        ServiceGroup group = ServiceRegistry.getServiceGroup();
        // The null check on group must stay before publishingService is read.
        return request.isConnected() && group != null && group.publishingService.isEnabled();
    }
}
