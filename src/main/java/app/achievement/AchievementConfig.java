/*
 * Static tables for a fixed set of achievements: identifiers, target values and point values. All
 * three arrays hold twelve entries; keep their lengths equal if they are indexed together.
 */
package app.achievement;

public final class AchievementConfig
{
    public static final String[] ACHIEVEMENT_IDS = new String[]
    {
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
        "com.osao.iphone.themarbians.achievement12"
    };
    
    /**
     * Targets rise by 2 from 87 to 107, then the last one is 110.
     */
    public static final int[] ACHIEVEMENT_TARGETS = new int[]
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
    	110
    };
    
    /**
     * Points repeat the cycle 10, 20, 30 four times, summing to 240.
     */
    public static final int[] ACHIEVEMENT_POINTS = new int[]
	{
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
	   	30
    };
}
