package app.game;

import app.task.Task;

/**
 * Sends raw requests to the server for a session.
 */
public interface RequestSender {

    /**
     * Submits a request to the server
     *
     * @param url       Target url
     * @param action    Service endpoint
     * @param content   Request body
     * @param sessionId Session token
     * @return Task object
     */
    public Task submitRequest(String url, String action, String content, String sessionId);

    /**
     * Tells whether the sender is ready to send requests
     *
     * @return True iff it is ready
     */
    public boolean isReady();
}
