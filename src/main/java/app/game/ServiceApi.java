package app.game;

import app.task.ArrayTask;
import app.task.Task;

/**
 * Server operations for scores, leaderboard pages and profiles, each running as a task.
 */
public interface ServiceApi{

    /**
     * Asks service to submit a score on given leaderboard for current user
     *
     * @param leaderboardId Leaderboard custom ID
     * @param score         Score value
     * @return Task object
     */
    public Task submitScore(String leaderboardId, long score);

    /**
     * Requests a page of the leaderboard
     *
     * @param leaderboardId Leaderboard custom ID
     * @param pageIndex     Page start
     * @param pageSize      Number of entries to take
     * @param social        Social flag
     * @return Task object
     */
    public ArrayTask requestLeaderboard(String leaderboardId, int pageIndex, int pageSize, boolean social);

    /**
     * Synchronizes the given profile with the service
     *
     * @param profile Profile to sync
     * @return Task object
     */
    public Task syncProfile(PlayerProfile profile);
}
