/*
 * Holds a leaderboard's id, title and entry count, and parses ranked score entries from an XML
 * tree. parseEntries builds one RankedScore per child of the root from its OsaoId, Rank, UserName
 * and Score elements. It collects them in a buffer that doubles when full and is trimmed to the
 * exact count at the end.
 */
package app.game;

import app.leaderboard.soap.RankedScore;
import a.a.a.a.xml.XmlParser;

public final class LeaderboardInfo{

    /** Leaderboard identifier */
    private String id;

    /** Leaderboard title */
    private String title;

    /** Entry count */
    private int count;

    public LeaderboardInfo() {}

    public LeaderboardInfo(String key, String name, int items) {
        id = key;
        title = name;
        count = items;
    }

    /**
     * Parses entry structures from XML tree
     *
     * @param root XML tree
     * @return Parsed array
     */
    public static RankedScore[] parseEntries(XmlParser root) {
        RankedScore[] items;
        // A null tree yields an empty array rather than null.
        if (root == null) {
            items = new RankedScore[0];
        } else {
            RankedScore[] array = new RankedScore[10];
            int count = 0;
            while (root.next()) {
                // The buffer grows just before a write would overflow it, so the 11th entry copies
                // 10 items into a 20-slot array.
                if (count == array.length) {
                    RankedScore[] newArray = new RankedScore[array.length * 2];
                    for (int i = 0; i < array.length; i++) {
                        newArray[i] = array[i];
                    }
                    array = newArray;
                }
                XmlParser node = root.child();
                RankedScore entry;
                // When child() returns null, the slot is filled with null, so the result array can
                // hold null elements.
                if (node == null) {
                    entry = null;
                } else {
                    entry = new RankedScore();
                    // Element names other than the four listed are ignored. Rank and Score go
                    // through Integer.parseInt, so non-numeric content throws
                    // NumberFormatException.
                    while (node.next()) {
                        String name = node.getName();
                        if (name.equals("OsaoId")) {
                            entry.playerId = node.getContent();
                        } else if (name.equals("Rank")) {
                            entry.rank = Integer.parseInt(node.getContent());
                        } else if (name.equals("UserName")) {
                            entry.userName = node.getContent();
                        } else if (name.equals("Score")) {
                            entry.score = Integer.parseInt(node.getContent());
                        }
                    }
                }
                array[count++] = entry;
            }
            // Trims to count. When the buffer is exactly full, for example at 10 or 20 entries,
            // the buffer itself is returned.
            if (count < array.length) {
                items = new RankedScore[count];
                for (int i = 0; i < count; i++) {
                    items[i] = array[i];
                }
            } else {
                items = array;
            }
        }
        return items;
    }

    public final String getId() {
        return id;
    }

    public final String getTitle() {
        return title;
    }

    public final int getCount() {
        return count;
    }
}
