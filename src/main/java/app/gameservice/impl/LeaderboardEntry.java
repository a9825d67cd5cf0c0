/*
 * Holds one row of a leaderboard reply and parses a list of such rows from XML, filling each field
 * by its child element's name.
 */
package app.gameservice.impl;

import app.xml2.XmlNode;

public final class LeaderboardEntry {
    
    public String id;
    public String name;
    public int rank;
    public int score;

    /**
     * Walks the children of root with parseNext, storing rows in an array that starts at 10 slots
     * and doubles when full, then trims it to the count. For example, 12 rows grow the array to 20
     * and return a copy of length 12. A row without children is stored as null, unknown element
     * names are ignored, and a non-integer Rank or Score throws NumberFormatException.
     */
    public static LeaderboardEntry[] readRanks(XmlNode root) {
        if (root == null) return new LeaderboardEntry[0];
        LeaderboardEntry[] entries = new LeaderboardEntry[10];
        int count = 0;
        while (root.parseNext()) {
            if (count == entries.length) {
                LeaderboardEntry[] grown = new LeaderboardEntry[entries.length * 2];
                for (int i = 0; i < entries.length; i++) grown[i] = entries[i];
                entries = grown;
            }
            count++;
            XmlNode child = root.getChild();
            LeaderboardEntry entry = null;
            if (child != null) {
                entry = new LeaderboardEntry();
                while (child.parseNext()) {
                    String name = child.getName();
                    if (name.equals("OsaoId")) entry.id = child.getText();
                    else if (name.equals("Rank")) entry.rank = Integer.parseInt(child.getText());
                    else if (name.equals("UserName")) entry.name = child.getText();
                    else if (name.equals("Score")) entry.score = Integer.parseInt(child.getText());
                }
            }
            entries[count - 1] = entry;
        }
        // When count equals the length, for example exactly 10 or 20 rows, the array is returned
        // as it is, without a copy.
        if (count < entries.length) {
            LeaderboardEntry[] trimmed = new LeaderboardEntry[count];
            for (int i = 0; i < count; i++) trimmed[i] = entries[i];
            return trimmed;
        }
        return entries;
    }
}
