package app.social2;

/**
 * Represents the state of an achievement.
 */
public final class Achievement
{
    /**
     * Create an achievement with the specified ID.
     * @param id
     */
    public Achievement(String id)
    {
        this.achievementId = id;
    }

    /**
     * Get the ID of the achievement.
     * @return
     */
    public final String getId()
    {
        return achievementId;
    }

    private String achievementId;

    /**
     * Update the progress of the achievement.
     * @param newPercent  0 to 100
     */
    public final void setPercent(int newPercent)
    {
        // No clamping here; callers keep the value within 0 to 100.
        this.percent = newPercent;
    }
    
    /**
     * Return the last recorded progress, 0 to 100.
     * @return
     */
    public final int getPercent()
    {
        return this.percent;
    }
    
    /**
     * Returns true if the achievement is unlocked.
     * @return
     */
    public final boolean isComplete()
    {
        // Complete only at exactly 100; setPercent stores any int as given, so 99 or 150 both read
        // as not complete.
        return this.percent == 100.0f;
    }

    private int percent;
}
