/*
 * Reports a score to a named leaderboard for the signed-in player. It resolves the name through
 * Leaderboards.ids, takes the numeric id at the same index in GameService.soapIds, sends it
 * through GameApi.soap.reportScore and copies that request's outcome. Not being signed in fails
 * with code 1, and an unknown or null name fails with code 5.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.GameApi;
import com.game.live.sdk.gameservice.Leaderboards;
import com.game.live.sdk.task.CompletionListener;
import async.task.NullTask;
import async.task.Task;

public final class SubmitScoreTask implements CompletionListener {

    private GameService owner;
    private String leaderboardName;
    private long score;
     
    public SubmitScoreTask(GameService owner, String leaderboard, long score) {
        this.owner = owner;
        this.leaderboardName = leaderboard;
        this.score = score;
    }
    
    @Override
    public final void onFinished(Task task) {
        if (!owner.authenticator.isAuthenticated()) {
            task.fail(1, "Could not report score.");
        } else {
            int leaderboardIndex = -1;

            if (leaderboardName != null) {
                int index;
                // The search stops at the first match, so a name listed twice in Leaderboards.ids
                // resolves to its lowest index.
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
                // The long score is narrowed to int; values above Integer.MAX_VALUE wrap.
                NullTask report = GameApi.soap.reportScore(owner.authenticator.getToken(), (int) score, leaderboardId);
                // Success is read right after submit, so this relies on submit finishing the
                // report before it returns.
                report.submit();
                if (report.isSucceeded()) {
                    task.succeed();
                } else {
                    // Passes the service's failure code and message through unchanged.
                    task.fail(report.getResultCode(), report.getMessage());
                }
            }
        }
    }
}
