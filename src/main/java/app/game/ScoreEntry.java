package app.game;

/**
 * A player's score on one leaderboard and the direction in which scores improve.
 */
public final class ScoreEntry{
    /** Custom short key of the leaderboard */
    private String id;

    /** The actual score */
    private long score;

    /** True once a score has been set */
    private boolean submitted;

    /** Order of sorting (1 if better when bigger, else 0) */
    private int order;

    public ScoreEntry() {}

    public ScoreEntry(String lb, boolean descending) {
        this.id = lb;
        // true is stored as order 1, where higher is better; false as 0, where lower is better.
        if (descending) {
            this.order = 1;
        } else {
            this.order = 0;
        }
    }

    public final String getId() {
        return id;
    }

    /**
     * Any set marks the entry submitted, including a score of zero.
     */
    public final void setScore(long newScore) {
        this.score = newScore;
        this.submitted = true;
    }

    public final long getScore() {
        return score;
    }

    /**
     * An entry that was never submitted is never better, so a first score always counts. Ties are
     * not better.
     */
    public final boolean isBetterThan(long sample) {
        if(!submitted) return false;
        return (order == 0 && score < sample)
                || (order == 1 && score > sample);
    }

    public final boolean isSubmitted() {
        return submitted;
    }
}
