/*
 * Saves and loads all profiles as one binary file, pmprofiles.bin, written and read field by field
 * in the same order. The layout is a short profile count, then for each profile its name, a short
 * achievement count followed by id and short-percent pairs, and a short count of changed scores
 * followed by id and long-value pairs. Both methods are synchronized on the store, so a save and a
 * load through one instance don't interleave.
 */
package app.achievement;

import app.storage.DataWriter;
import app.storage.SaveFileReader;

public final class ProfileStore {
  public final synchronized void saveProfiles(Profile[] profiles) {
    DataWriter rs = DataWriter.open("pmprofiles.bin");

    // If the file can't be opened, nothing is written and no error is reported.
    if (rs != null) {
        rs.writeShort((short)profiles.length);

      for (int i = 0; i < profiles.length; i++) {
    	rs.writeString(profiles[i].getName());

        Achievement[] achievements = profiles[i].getAchievements();

        rs.writeShort((short)achievements.length);

        for (int j = 0; j < achievements.length; j++) {
        	rs.writeString(achievements[j].getIdentifier());
        	rs.writeShort((short)achievements[j].getPercentComplete());
        }

        Score[] scores = profiles[i].getScores();

        // Changed scores are counted first because the count must come before their entries. With
        // 3 of 72 scores changed, it writes 3 and then only those three.
        short count = 0;

        for (int j = 0; j < scores.length; j++) {
          if (scores[j].isChanged()) {
        	  count = (short)(count + 1);
          }
        }
        rs.writeShort(count);

        for (int j = 0; j < scores.length; j++) {
          if (scores[j].isChanged()) {
        	  rs.writeString(scores[j].getIdentifier());
        	  rs.writeLong(scores[j].getValue());
          }
        }
      }

      rs.close();
    }
  }

  public final synchronized Profile[] loadProfiles() {
    SaveFileReader rs = SaveFileReader.open("pmprofiles.bin");

    Profile[] profiles = null;

    // A missing file gives an empty array rather than null.
    if (rs == null)
      profiles = new Profile[0];
    else {
      profiles = new Profile[rs.readShort()];

      for (int i = 0; i < profiles.length; i++) {
        String name = rs.readString();

        // Each profile starts from defaults for every current id, so any entry absent from the
        // file keeps its default.
        profiles[i] = new Profile(name);
        short achievementCount = rs.readShort();

        for (int j = 0; j < achievementCount; j++) {          
          String identifier = rs.readString();
          short percentComplete = rs.readShort();

          // An id that is no longer configured returns null, and its saved value is read past and
          // dropped.
          Achievement achievement = profiles[i].getAchievement(identifier);

          if (achievement != null) {
            achievement.setPercentComplete(percentComplete);
          }
        }

        short scoreCount = rs.readShort();

        for (int j = 0; j < scoreCount; j++) {
          String identifier = rs.readString();
          long value = rs.readLong();

          Score score = profiles[i].getScore(identifier);

          if (score != null) {
            score.setValue(value);
          }
        }
      }

      rs.close();
    }

    return profiles;
  }
}
