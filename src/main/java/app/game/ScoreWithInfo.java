/*
 * Pairs a leaderboard's overall info with the user's score entry. A static helper also parses the
 * content of each child of an XML tree into an int array.
 */
package app.game;

import a.a.a.a.xml.XmlParser;

public final class ScoreWithInfo {

    /** Overall information for leaderboard */
    private LeaderboardInfo info;

    /** User's score */
    private ScoreEntry score;

    public ScoreWithInfo() {}

    public ScoreWithInfo(LeaderboardInfo info, ScoreEntry score) {
        this.info = info;
        this.score = score;
    }

    /**
     * Parses int array structure from XML tree
     *
     * @param root XML tree
     * @return Parsed array
     */
    public static int[] readIntArray(XmlParser root) {
        int[] items;
        // A null tree yields an empty array.
        if (root == null) {
            items = new int[0];
        } else {
            int[] array = new int[10];
            int count = 0;
            while (root.next()) {
                // The buffer starts at 10 slots and doubles when full, so 25 values pass through
                // buffers of 10, 20 and 40 slots.
                if (count == array.length) {
                    int[] newArray = new int[array.length * 2];
                    for (int i = 0; i < array.length; i++) {
                        newArray[i] = array[i];
                    }
                    array = newArray;
                }
                // Integer.parseInt throws NumberFormatException on blank or non-numeric content,
                // and nothing is returned.
                array[count++] = Integer.parseInt(root.getContent());
            }
            // Trims to the exact count, or returns the buffer unchanged when it is exactly full.
            if (count < array.length) {
                items = new int[count];
                for (int i = 0; i < count; i++) {
                    items[i] = array[i];
                }
            } else {
                items = array;
            }
        }
        return items;
    }

    public final LeaderboardInfo getInfo() {
        return info;
    }

    public final ScoreEntry getScore() {
        return score;
    }
}
