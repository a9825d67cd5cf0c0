/*
 * Holds one achievement's identifier and completion percentage, and offers a static parser that
 * turns a sequence of XML elements into leaderboard entries. The parser walks each top-level
 * element, fills a new entry from that element's children by child name, and collects the entries
 * in a growable array that is trimmed to the exact count before it is returned.
 */
package app.achievement;

import app.live.service.LeaderboardEntry;
import app.xml3.XmlParser;

public final class Achievement
{
    private String identifier;
    private int percentComplete;
    
    public Achievement()
    {
    }
    
    public Achievement(String identifier)
    {
        this.identifier = identifier;
    }
    
    /**
     * Returns an empty array for a null parser. The buffer starts at 10 slots and doubles when
     * full, so an 11th element grows it to 20; the result is then copied into an array of exactly
     * count entries.
     */
    public static LeaderboardEntry[] parseEntries(XmlParser parser)
    {
        if(null == parser)
        {
            return new LeaderboardEntry[0];
        }
        int count = 0;
        LeaderboardEntry[] entries = new LeaderboardEntry[10];
        while(parser.nextElement())
        {
            if(count == entries.length)
            {
                LeaderboardEntry[] newEntries =
                    new LeaderboardEntry[entries.length *2];
                for(int i =0; i < entries.length; i++)
                {
                    newEntries[i] = entries[i];
                }
                entries = newEntries;
            }
            XmlParser element = parser.getChild();
            LeaderboardEntry newEntry = null;
            // An element with no child parser still takes a slot, stored as null.
            if(null != element)
            {
                newEntry = new LeaderboardEntry();
                while(element.nextElement())
                {
                    String name = element.getName();
                    // Child names that match no branch are skipped; Rank and Score go through
                    // Integer.parseInt, which throws NumberFormatException on non-numeric content
                    // and ends the whole parse.
                    if(name.equals("OsaoId"))
                    {
                        newEntry.userId = element.getContent();
                    }
                    else if(name.equals("Rank"))
                    {
                        newEntry.rank = Integer.parseInt(element.getContent());
                    }
                    else if(name.equals("UserName"))
                    {
                        newEntry.userName = element.getContent();
                    }
                    else if(name.equals("Score"))
                    {
                        newEntry.score = Integer.parseInt(element.getContent());
                    }
                }
            }
            entries[count++] = newEntry;
        }
        if(count < entries.length)
        {
            LeaderboardEntry[] newEntries = new LeaderboardEntry[count];
            for(int i =0; i < count; i++)
            {
                newEntries[i] = entries[i];
            }
            entries = newEntries;
        }
        return entries;
    }
    public final String getIdentifier()
    {
        return identifier;
    }
    
    public final void setPercentComplete(int percentComplete)
    {
        this.percentComplete = percentComplete;
    }
    
    public final int getPercentComplete()
    {
        return percentComplete;
    }
    
    /**
     * Unlocked only at exactly 100; the int is widened to float for the comparison, so 99 and 101
     * both report false.
     */
    public final boolean isUnlocked()
    {
        return percentComplete == 100.0f;
    }
}
