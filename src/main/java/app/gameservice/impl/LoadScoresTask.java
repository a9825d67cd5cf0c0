/*
 * Loads one page of a named leaderboard's scores for the signed-in player and returns them as
 * FriendScore results. The leaderboard name maps to an index in Leaderboards.ids, and that index
 * picks the numeric id from GameService.soapIds. The range request then goes through GameApi.soap,
 * and each entry returned is wrapped in a Friend and a Score.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.Friend;
import com.game.live.sdk.gameservice.FriendScore;
import com.game.live.sdk.gameservice.GameApi;
import com.game.live.sdk.gameservice.Leaderboards;
import com.game.live.sdk.gameservice.Score;
import com.game.live.sdk.task.CompletionListener;
import async.task.ResultTask;
import async.task.Task;

public final class LoadScoresTask implements CompletionListener {

    private GameService owner;
    private String leaderboardName;
    private int offset;
    private int limit;
    private boolean friendsOnly;
     
    /**
     * start and end are kept as offset and limit; onFinished turns them into the request range.
     */
    public LoadScoresTask(GameService owner, String leaderboard, int start, int end, boolean friendsOnly) {
        this.leaderboardName = leaderboard;
        this.owner = owner;
        this.offset = start;
        this.limit = end;
        this.friendsOnly = friendsOnly; 
    }
    
    @Override
    public final void onFinished(Task task) {
        if (!owner.authenticator.isAuthenticated()) {
            task.fail(1, "Could not report score, the player was not authenticated.");
        } else {
            // -1 means not found. A null name also stays at -1 and so fails with code 5.
            int leaderboardIndex = -1;

            if (leaderboardName != null) {
                int index;
                // Each index must name the same leaderboard in GameService.soapIds,
                // Leaderboards.ids and Leaderboards.names, since one index is used for all three.
                // The first match wins.
                for (index = 0; index < GameService.soapIds.length; index++) {
                    if (leaderboardName.equals(Leaderboards.ids[index])) {
                        leaderboardIndex = index;
                        break;
                    }
                }
            }

            if (leaderboardIndex < 0) {
                task.fail(5, "Invalid leaderboard ID.");
            } else {
                int leaderboardId = GameService.soapIds[leaderboardIndex];
                int friendsOnlyValue = friendsOnly ? 1 : 0;

                // The zero-based offset becomes a one-based start, and the end is offset + limit +
                // 1. For offset 0 and limit 10 the request asks for rows 1 to 11.
                ResultTask request = GameApi.soap.getLeaderboardInRange(owner.authenticator.getToken(), leaderboardId, offset + 1, offset + limit + 1, friendsOnlyValue);
                request.submit();

                if (request.isSucceeded()) {
                    LeaderboardEntry[] entries = (LeaderboardEntry[]) request.getResults();
                    
                    FriendScore[] friendScores = new FriendScore[entries.length];

                    for (int i = 0; i < entries.length; i++) {
                        // Only each entry's id, name and score are carried over; the rank is not.
                        Friend friend = new Friend(entries[i].id, entries[i].name, 0);
                        Score score = new Score(leaderboardName, Leaderboards.names[leaderboardIndex]);
                        score.setScore(entries[i].score);
                        friendScores[i] = new FriendScore(friend, score);
                    }

                    ((ResultTask) task).setResults(friendScores);

                    task.succeed();
                } else {
                    // Passes the service's failure code and message through unchanged.
                    task.fail(request.getResultCode(), request.getMessage());
                }
            }
        }
    }
}
