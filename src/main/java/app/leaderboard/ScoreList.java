/*
 * Turns a fetched FriendScore array into parallel rank, name and formatted-score strings, which
 * the leaderboard getters read by row. setEntries() keeps only entries whose Score is valid, packs
 * them at the front and counts them, so rows at or beyond getCount() must not be read.
 */
package app.leaderboard;

import app.social.Friend;
import app.social.FriendScore;
import app.social.Score;

public final class ScoreList {
   private int count;
   private String[] ranks;
   private String[] names;
   private String[] scores;

   public final int getCount() {
      return this.count;
   }

   public final String getRank(int row) {
      return this.ranks[row];
   }

   /**
    * Rank text is the position in results plus one, so skipped invalid entries still use up
    * numbers; values 500, 500, 300 give "1", "", "3". An empty array leaves the old arrays with
    * count 0.
    */
   public final void setEntries(FriendScore[] results) {
      this.count = 0;
      if (results.length > 0) {
         this.ranks = new String[results.length];
         this.names = new String[results.length];
         this.scores = new String[results.length];
         int prevRank = -1;

         for (int index = 0; index < results.length; index++) {
            Friend friend = results[index].getFriend();
            Score score = results[index].getScore();
            if (score.isValid()) {
               // A value equal to the previous one leaves the rank blank.
               if (prevRank != score.getValue()) {
                  prevRank = (int)score.getValue();
                  this.ranks[this.count] = "" + (index + 1);
               } else {
                  this.ranks[this.count] = "";
               }

               this.scores[this.count] = PageLayout.formatThousands((int)score.getValue());
               this.names[this.count] = friend.getName();
               this.count++;
            }
         }
      }
   }

   public final String getScore(int index) {
      return this.scores[index];
   }

   public final String getPlayerName(int row) {
      return this.names[row];
   }
}
