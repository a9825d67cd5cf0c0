/*
 * Pairs a friend record with a score; both are set at construction and only read afterwards.
 */
package app.achievement;

public final class ScoreEntry
{
  private FixedMath friend;
  private Score score;

  public ScoreEntry()
  {
  }

  public ScoreEntry(FixedMath friend, Score score)
  {
    this.friend = friend;
    this.score = score;
  }

  public final FixedMath getFriend() {
    return this.friend;
  }

  public final Score getScore() {
    return this.score;
  }
}
