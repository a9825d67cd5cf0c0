package app.game;

import app.task.ArrayTask;

/**
 * Source of the request task used for a session.
 */
public interface SessionProvider {

    /**
     * Provides a request task
     *
     * @return Request task
     */
    public ArrayTask getRequest();
}
