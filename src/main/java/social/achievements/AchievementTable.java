package social.achievements;

/**
 * Three index-aligned arrays: entry i of each belongs to the same achievement, so all must keep 12
 * entries in the same order. Targets rise by 2 from 87, with a final step of 3 to 110. Rewards
 * cycle 10, 20, 30.
 */
public final class AchievementTable {
	/** The keys of the achievements */
	public static final String[] achievementIds = new String[] {
		"com.osao.iphone.themarbians.achievement1",
		"com.osao.iphone.themarbians.achievement2",
		"com.osao.iphone.themarbians.achievement3",
		"com.osao.iphone.themarbians.achievement4",
		"com.osao.iphone.themarbians.achievement5",
		"com.osao.iphone.themarbians.achievement6",
		"com.osao.iphone.themarbians.achievement7",
		"com.osao.iphone.themarbians.achievement8",
		"com.osao.iphone.themarbians.achievement9",
		"com.osao.iphone.themarbians.achievement10",
		"com.osao.iphone.themarbians.achievement11",
		"com.osao.iphone.themarbians.achievement12",
	};

	/** The targets for the each achievement above */
	public static final int[] achievementTargets =
	{
		87,
		89,
		91,
		93,
		95,
		97,
		99,
		101,
		103,
		105,
		107,
		110,
	};

	/** The rewards for the each achievement above */
	public static final int[] achievementRewards =
	{
		10, // For achievement 1
		20, // For achievement 2
		30, // For achievement 3
		10, // For achievement 4
		20, // For achievement 5
		30, // For achievement 6
		10, // For achievement 7
		20, // For achievement 8
		30, // For achievement 9
		10, // For achievement 10
		20, // For achievement 11
		30, // For achievement 12
	};
}
