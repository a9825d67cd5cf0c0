/*
 * Three constant arrays describe twelve achievements. They are aligned by index, so entry i of
 * achievementIds pairs with threshold i and points i.
 */
package app.social;

public final class ShareImage
{	   
    public static final String[] achievementIds = {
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
            "com.osao.iphone.themarbians.achievement12"			};
	
	/**
	 * Rises from 87 in steps of 2 up to 107, then 110 for the last entry.
	 */
	public static final int[] achievementThresholds = {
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
			110        };
	
	/**
	 * Repeats 10, 20, 30 for each group of three achievements, 240 in total.
	 */
	public static final int[] achievementPoints = {
			10,
			20,
			30,
			10,
			20,
			30,
			10,
			20,
			30,
			10,
			20,
			30 };
}
