/*
 * Fetches a page of scores from the signed-in service's leaderboard and copies them into the
 * ResultTask being finished. onFinished picks one holder, checks that it has a leaderboard and is
 * authenticated, runs its fetchScores task, and passes on either the results or the failure code
 * and message. The class also carries static fixed-point helpers with 16 fractional bits (square
 * root, multiply, divide, vector length) that onFinished does not call.
 */
package app.social;

import async.task.CompletionListener;
import async.task.ResultTask;
import async.task.Task;

public final class LeaderboardFetchTask implements CompletionListener
{
    private ActivityHolder[] services;
    private String leaderboardId;
    private int start;
    private int count;
    private boolean includeFriends;
    
    /**
     * Finds floor(sqrt(value)) one decimal digit at a time, starting from the largest power of 100
     * not above value, then shifts left by 8 so a 16.16 input gives a 16.16 root: 262144 (4.0) has
     * root 512, returned as 131072 (2.0). Values of zero or below return 0.
     */
    public static long integerSqrt(long value) {
        long step = 1L;
        long remainder = value;
        long iterations = 0L;
        while (remainder > 0L) {
            iterations = step;
            step *= 100L;
            remainder = value / step;
        }
        long result = 0L;
        while (iterations > 0L) {
            long rem = value / iterations;
            long base = 10L * result;
            for (long candidate = base; candidate < base + 10L
                                        && candidate * candidate <= rem; candidate++) {
                result = candidate;
            }
            iterations /= 100L;
        }
        return result << 8;
    }

    public static int multiplyFixed(int a, int b) {
        // The multiply is done in long before the shift: 98304 (1.5) times 131072 (2.0) gives
        // 196608 (3.0).
        return (int)((long)a * b >> 16);
    }

    public static int divideFixed(int a, int b) {
        int result;
        // Division by zero yields Integer.MAX_VALUE whatever the sign of a; otherwise 196608 (3.0)
        // divided by 131072 (2.0) gives 98304 (1.5).
        if (b == 0) {
            result = Integer.MAX_VALUE;
        } else {
            result = (int)(((long)a << 16) / b);
        }
        return result;
    }

    /**
     * Each square is shifted back to 16.16 before summing: x 3.0 and y 4.0 give 9.0 plus 16.0, raw
     * 1638400, whose root 1280 is returned as 327680 (5.0).
     */
    public static int lengthFixed(int x, int y) {
        long x2 = (long)x * x >> 16;
        return (int)integerSqrt(x2 + ((long)y * y >> 16));
    }

    public LeaderboardFetchTask(
        ActivityHolder[] services,
        String leaderboardId,
        int start,
        int count,
        boolean includeFriends
    ) {
        this.leaderboardId = leaderboardId;
        this.services = services;
        this.start = start;
        this.count = count;
        this.includeFriends = includeFriends;
    }
    
    public final void onFinished(Task task)
    {
        ActivityHolder service = null;
        
        for (int ii = 0; ii < services.length; ++ii) {
            if (services[ii].leaderboard != null) {
                // the last holder with a leaderboard is used
                service = services[ii];
            }
        }
        
        if (service == null) {
            task.fail(5, "Cannot get leaderboard because no leaderboard service exists.");
            return;
        }
        
        // Code 1 signals that the user is not signed in; the leaderboard is then not consulted.
        if (!service.service.isAuthenticated()) {
            task.fail(1, "Cannot get leaderboard because no leaderboard service is not authenticated.");
            return;
        }
        
        // Results are read right after submit, the same pattern the other listeners here use for
        // their subtasks.
        ResultTask subtask = service.leaderboard.fetchScores(leaderboardId, start, count, includeFriends);
        subtask.submit();
        
        if (subtask.isSucceeded()) {
            ((ResultTask)task).setResults(subtask.getResults());
            task.succeed();
        } else {
            task.fail(subtask.getResultCode(), subtask.getMessage());
        }
    }
}
