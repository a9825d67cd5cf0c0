package app.game;

/**
 * Growable array that collects leaderboard entries across several addAll calls before handing out
 * a right-sized copy.
 */
public final class ItemList{

    /** Dynamic array of LeaderboardInfo objects being collected */
    private LeaderboardInfo[] items;

    /** Total count of LeaderboardInfo objects in array */
    private int count = 0;

    public ItemList() {
        // Starts with room for 10; capacity only grows, by doubling.
        items = new LeaderboardInfo[10];
    }

    /**
     * Adds all LeaderboardInfo objects from supplied array
     *
     * @param objects LeaderboardInfo objects to add
     */
    public final void addAll(LeaderboardInfo[] objects) {
        // A null argument throws here, before any state changes.
        int len = objects.length;
        int total = items.length;
        // Doubles until everything fits, e.g. 10 slots, 8 held, 5 added gives 20. This relies on
        // capacity staying above zero.
        while (total < (count + len)) {
            total *= 2;
        }
        if (total != items.length) {
            LeaderboardInfo[] newItems = new LeaderboardInfo[total];
            for (int i = 0; i < count; i++) {
                newItems[i] = items[i];
            }
            items = newItems;
        }
        for (int i = 0; i < objects.length; i++) {
            items[count + i] = objects[i];
        }
        count = count + objects.length;
    }

    /**
     * Copies the collected objects into a new array
     *
     * @return LeaderboardInfo objects as a plain array
     */
    public final LeaderboardInfo[] toArray() {
        // The returned array holds exactly count items, so later adds never show through it.
        LeaderboardInfo[] leaderboards = new LeaderboardInfo[count];
        for (int i = 0; i < count; i++) {
            leaderboards[i] = items[i];
        }
        return leaderboards;
    }
}
