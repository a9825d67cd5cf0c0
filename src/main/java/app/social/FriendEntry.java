/*
 * Tracks one achievement's completion as an integer percent, keyed by its id.
 */
package app.social;

public final class FriendEntry
{
    private int percent;
    private String achievementId;
    
    public FriendEntry(String id)
    {
        achievementId = id;
    }
    
    public final String getAchievementId()
    {
        return achievementId;
    }
    
    public final void setPercent(int percent)
    {
        this.percent = percent;
    }
    
    public final int getPercent()
    {
        return percent;
    }
    
    /**
     * Only exactly 100 counts; setPercent does not clamp, so both 99 and 101 report incomplete.
     */
    public final boolean isComplete()
    {
        return percent == 100;
    }
}
