/*
 * Holds the fixed table of leaderboard identifiers and a parallel table of per-board enabled
 * flags. Profile reads both tables by index to build one score per board. The identifiers form
 * three groups of 24, numbered 1 to 24 within each group, for 72 in all.
 */
package app.achievement;

public final class LeaderboardIds {
  /**
   * Order and spelling both matter. Profile pairs entry i here with leaderboardEnabled[i], and
   * ProfileStore matches saved scores back by these strings, so renaming an entry causes
   * previously saved values for it to be skipped on load. To add a board, append one string here
   * and one flag at the same position in leaderboardEnabled.
   */
  public static final String[] leaderboardIds = {
		  "com.osao.iphone.themarbians.leaderboard1_1",
		  "com.osao.iphone.themarbians.leaderboard1_2",
		  "com.osao.iphone.themarbians.leaderboard1_3",
		  "com.osao.iphone.themarbians.leaderboard1_4",
		  "com.osao.iphone.themarbians.leaderboard1_5",
		  "com.osao.iphone.themarbians.leaderboard1_6",
		  "com.osao.iphone.themarbians.leaderboard1_7",
		  "com.osao.iphone.themarbians.leaderboard1_8",
		  "com.osao.iphone.themarbians.leaderboard1_9",
		  "com.osao.iphone.themarbians.leaderboard1_10",
		  "com.osao.iphone.themarbians.leaderboard1_11",
		  "com.osao.iphone.themarbians.leaderboard1_12",
		  "com.osao.iphone.themarbians.leaderboard1_13",
		  "com.osao.iphone.themarbians.leaderboard1_14",
		  "com.osao.iphone.themarbians.leaderboard1_15",
		  "com.osao.iphone.themarbians.leaderboard1_16",
		  "com.osao.iphone.themarbians.leaderboard1_17",
		  "com.osao.iphone.themarbians.leaderboard1_18",
		  "com.osao.iphone.themarbians.leaderboard1_19",
		  "com.osao.iphone.themarbians.leaderboard1_20",
		  "com.osao.iphone.themarbians.leaderboard1_21",
		  "com.osao.iphone.themarbians.leaderboard1_22",
		  "com.osao.iphone.themarbians.leaderboard1_23",
		  "com.osao.iphone.themarbians.leaderboard1_24",
		  
		  "com.osao.iphone.themarbians.leaderboard2_1",
		  "com.osao.iphone.themarbians.leaderboard2_2",
		  "com.osao.iphone.themarbians.leaderboard2_3",
		  "com.osao.iphone.themarbians.leaderboard2_4",
		  "com.osao.iphone.themarbians.leaderboard2_5",
		  "com.osao.iphone.themarbians.leaderboard2_6",
		  "com.osao.iphone.themarbians.leaderboard2_7",
		  "com.osao.iphone.themarbians.leaderboard2_8",
		  "com.osao.iphone.themarbians.leaderboard2_9",
		  "com.osao.iphone.themarbians.leaderboard2_10",
		  "com.osao.iphone.themarbians.leaderboard2_11",
		  "com.osao.iphone.themarbians.leaderboard2_12",
		  "com.osao.iphone.themarbians.leaderboard2_13",
		  "com.osao.iphone.themarbians.leaderboard2_14",
		  "com.osao.iphone.themarbians.leaderboard2_15",
		  "com.osao.iphone.themarbians.leaderboard2_16",
		  "com.osao.iphone.themarbians.leaderboard2_17",
		  "com.osao.iphone.themarbians.leaderboard2_18",
		  "com.osao.iphone.themarbians.leaderboard2_19",
		  "com.osao.iphone.themarbians.leaderboard2_20",
		  "com.osao.iphone.themarbians.leaderboard2_21",
		  "com.osao.iphone.themarbians.leaderboard2_22",
		  "com.osao.iphone.themarbians.leaderboard2_23",
		  "com.osao.iphone.themarbians.leaderboard2_24",
		  
		  "com.osao.iphone.themarbians.leaderboard3_1",
		  "com.osao.iphone.themarbians.leaderboard3_2",
		  "com.osao.iphone.themarbians.leaderboard3_3",
		  "com.osao.iphone.themarbians.leaderboard3_4",
		  "com.osao.iphone.themarbians.leaderboard3_5",
		  "com.osao.iphone.themarbians.leaderboard3_6",
		  "com.osao.iphone.themarbians.leaderboard3_7",
		  "com.osao.iphone.themarbians.leaderboard3_8",
		  "com.osao.iphone.themarbians.leaderboard3_9",
		  "com.osao.iphone.themarbians.leaderboard3_10",
		  "com.osao.iphone.themarbians.leaderboard3_11",
		  "com.osao.iphone.themarbians.leaderboard3_12",
		  "com.osao.iphone.themarbians.leaderboard3_13",
		  "com.osao.iphone.themarbians.leaderboard3_14",
		  "com.osao.iphone.themarbians.leaderboard3_15",
		  "com.osao.iphone.themarbians.leaderboard3_16",
		  "com.osao.iphone.themarbians.leaderboard3_17",
		  "com.osao.iphone.themarbians.leaderboard3_18",
		  "com.osao.iphone.themarbians.leaderboard3_19",
		  "com.osao.iphone.themarbians.leaderboard3_20",
		  "com.osao.iphone.themarbians.leaderboard3_21",
		  "com.osao.iphone.themarbians.leaderboard3_22",
		  "com.osao.iphone.themarbians.leaderboard3_23",
		  "com.osao.iphone.themarbians.leaderboard3_24"
		  };
  /**
   * This array must hold exactly as many entries as leaderboardIds, because Profile indexes both
   * with the same i. If this array is shorter, building a Profile throws
   * ArrayIndexOutOfBoundsException. It holds 72 entries, all false, so every Score is created with
   * false.
   */
  public static final boolean[] leaderboardEnabled = {
	  false, false, false, false, false, false, false, false, false, false, false, false,
	  false, false, false, false, false, false, false, false, false, false, false, false,
	  false, false, false, false, false, false, false, false, false, false, false, false,
	  false, false, false, false, false, false, false, false, false, false, false, false,
	  false, false, false, false, false, false, false, false, false, false, false, false,
	  false, false, false, false, false, false, false, false, false, false, false, false
  };
}
