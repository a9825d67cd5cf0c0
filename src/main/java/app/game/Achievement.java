package app.game;

/**
 * This class holds progress of a single achievement.
 */
public final class Achievement
{
    /** Achievement identifier */
    private String   miId;
    
    /** Achievement percentage value */
    private int      meAchievementPercent;
    
    /** Default constructor */
    public Achievement()
    {
        
    }
    
    /** Initialize achievement with given identifier.
     * 
     * @param i achievement identifier
     */
    public Achievement(String i)
    {
        this.miId = i;
    }

    /** Get achievement identifier.
     * 
     * @return achievement identifier
     */
    public final String getId()
    {
        return miId;
    }
    
    /** Set achievement percent complete.
     * 
     * @param mAchievementPercent percent complete
     */
    public final void setPercent(int mAchievementPercent)
    {
        // No range check is made: negative values and values above 100 are stored as given.
        this.meAchievementPercent = mAchievementPercent;
    }

    /** Get achievement percent complete.
     * @return percent complete
     */
    public final int getPercent()
    {
        return meAchievementPercent;
    }
    
    /** Get true if the achievement is 100 percent complete.
     *  @return true if the achievement is 100 percent complete
     */
    public final boolean isComplete()
    {
        // Only exactly 100 counts as complete; 101 or more is not complete, because the int is
        // compared for equality.
        return meAchievementPercent == 100.f;
    }
}
