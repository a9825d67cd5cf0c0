package social.achievements;

/**
 * Represents a single achievement and the user's progress towards it. The data tracked is:
 * 
 * 1. The ID of the achievment (Can be platform specific)
 * 2. The users current progress towards the achievement
 */
public final class Achievement {
	/**
	 * Constrcuts and returns an achievement object.
	 * @param id The ID of the achivement
	 */
	public Achievement(String id) {		
		this.id = id;
	}
	
	/**
	 * Gets the id of the achievement.
	 * @return The id of the achievement.
	 */
	public final String getId() {
		return this.id;
	}
	
	/**
	 * Sets the progress on the achievement.
	 * @param progress The progress, 100 means complete.
	 */
	public final void setProgress(int progress) {
		this.progress = progress;
	}
	
	/**
	 * Gets the current progress of the achivement.
	 * @return The progress towards this achievement.
	 */
	public final int getProgress() {
		return this.progress;
	}
	
	/**
	 * A utility method to determine is the achivemnet is unlocked.
	 * @return True if the progress is 100, false otherwise.
	 */
	public final boolean isUnlocked() {
		// Unlocked only at exactly 100. Progress above 100 does not count, and unlockAchievement
		// sets exactly 100.
		return this.progress == 1f * 100f;
	}
	
	/** The key representing this achievement */
	private String id;
	
	/**
	 * Starts at 0 for a new achievement, and no range is enforced.
	 */
	private int progress;
}
