/*
 * Contract for a game service that can authenticate, sign in and out, and report its status.
 */
package app.achievement;

import app.jobs.Job;

public interface GameService
{
    Job authenticate();
    Job signOff();
    Job signIn();
    boolean isAuthenticated();
    String getErrorTitle();
    String getErrorMessage();
}
