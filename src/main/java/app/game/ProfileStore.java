/*
 * Saves and loads an array of player profiles in a single binary file through DataWriter and
 * DataReader. Each profile is written as its player id, then a short count of achievements with id
 * and percent pairs, then a short count of submitted scores with id and long score pairs. Loading
 * reads the same layout in the same order. It rebuilds each profile from the current id tables and
 * applies only the stored values whose ids still exist. Both methods are synchronized on the
 * instance.
 */
package app.game;

import app.bundle.DataReader;
import app.bundle.DataWriter;
import lib.util.Codec;

public class ProfileStore{

    /** Name of a file storing all profiles */
    private static final String profilesFile = "pmprofiles.bin";

    public ProfileStore() {}

    public ProfileStore(String name) {
        new Codec();
        if (name != null) {
            name.length();
        }
    }

    /**
     * Stores the profiles into the file
     *
     * @param profiles Profiles to store
     */
    public final synchronized void saveProfiles(PlayerProfile[] profiles) {
        DataWriter writer = DataWriter.openWrite(profilesFile);
        // If openWrite returns null, nothing is written and no error is reported.
        if (writer != null) {
            // Counts and percents are cast to short, so values above 32767 wrap.
            writer.writeShort((short) profiles.length);
            for (int i = 0; i < profiles.length; i++) {
                writer.writeString(profiles[i].getPlayerId());
                Achievement[] achievements = profiles[i].getAchievements();
                writer.writeShort((short) achievements.length);
                for (int j = 0; j < achievements.length; j++) {
                    writer.writeString(achievements[j].getId());
                    writer.writeShort((short) achievements[j].getPercent());
                }
                // Submitted scores are counted first because the count must come before the
                // entries. Unsubmitted scores are not written, so after a load they stay
                // unsubmitted at zero.
                short submitted = 0;
                ScoreEntry[] scores = profiles[i].getScores();
                for (int j = 0; j < scores.length; j++) {
                    if (scores[j].isSubmitted()) {
                        submitted++;
                    }
                }
                writer.writeShort(submitted);
                for (int j = 0; j < scores.length; j++) {
                    if (scores[j].isSubmitted()) {
                        writer.writeString(scores[j].getId());
                        writer.writeLong(scores[j].getScore());
                    }
                }
            }
            writer.close();
        }
    }

    /**
     * Reads the profiles from the file
     *
     * @return Stored profiles
     */
    public final synchronized PlayerProfile[] loadProfiles() {
        PlayerProfile[] profiles;
        DataReader reader = DataReader.openRead(profilesFile);
        if (reader == null) {
            profiles = new PlayerProfile[0];
        } else {
            // The leading short gives the number of profiles. A missing file gives an empty array.
            profiles = new PlayerProfile[reader.readShort()];
            for (int i = 0; i < profiles.length; i++) {
                profiles[i] = new PlayerProfile(reader.readString());
                short achievementCount = reader.readShort();
                for (int j = 0; j < achievementCount; j++) {
                    String achievementId = reader.readString();
                    short progress = reader.readShort();
                    // An id that is no longer in the tables is still read, which keeps the reader
                    // aligned with the file, but its value is dropped.
                    Achievement achievement = profiles[i].getAchievement(achievementId);
                    if (achievement != null) {
                        achievement.setPercent(progress);
                    }
                }
                short submitted = reader.readShort();
                for (int j = 0; j < submitted; j++) {
                    String leaderboardId = reader.readString();
                    long score = reader.readLong();
                    // A stored score that is set here becomes submitted, so it will be written
                    // again on the next save.
                    ScoreEntry scoreEntry = profiles[i].getScore(leaderboardId);
                    if (scoreEntry != null) {
                        scoreEntry.setScore(score);
                    }
                }
            }
            reader.close();
        }
        return profiles;
    }
}
