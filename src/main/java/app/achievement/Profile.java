/*
 * Holds one player's named profile: one achievement per configured achievement id and one score
 * per leaderboard id. The named constructor creates them all fresh, and they are looked up by
 * identifier string. ProfileStore builds profiles this way on load and then overwrites them with
 * the stored values.
 */
package app.achievement;

public final class Profile {
  private String name;
  private Achievement[] achievements;
  private Score[] scores;

  /**
   * Leaves name and both arrays null, so the lookups and getters need the named constructor.
   */
  public Profile()
  {
  }

  public Profile(String name)
  {
    this.name = name;

    this.achievements = new Achievement[AchievementConfig.ACHIEVEMENT_IDS.length];

    for (int i = 0; i < this.achievements.length; i++) {
      this.achievements[i] = new Achievement(AchievementConfig.ACHIEVEMENT_IDS[i]);
    }
    this.scores = new Score[LeaderboardIds.leaderboardIds.length];

    for (int i = 0; i < this.scores.length; i++)
      this.scores[i] = new Score(LeaderboardIds.leaderboardIds[i], LeaderboardIds.leaderboardEnabled[i]);
  }

  /**
   * Searches linearly by identifier. An unknown id returns null, which ProfileStore relies on to
   * skip stale saved entries.
   */
  public final Score getScore(String identifier) {
    for (int i = 0; i < this.scores.length; i++) {
      if (this.scores[i].getIdentifier().equals(identifier)) {
        return this.scores[i];
      }
    }
    String error = "PMProfile.getScore: Attempt to get non-existing score id: " + identifier;
    return null;
  }

  public final String getName() {
    return this.name;
  }

  public final Achievement getAchievement(String identifier) {
    for (int i = 0; i < this.achievements.length; i++) {
      if (this.achievements[i].getIdentifier().equals(identifier)) {
        return this.achievements[i];
      }
    }
    String error = "PMProfile.getAchievement: Attempt to get non-existing achievement id: " + identifier;
    return null;
  }

  /**
   * Returns the internal array itself rather than a copy.
   */
  public final Score[] getScores() {
    return this.scores;
  }

  public final Achievement[] getAchievements() {
    return this.achievements;
  }
}
