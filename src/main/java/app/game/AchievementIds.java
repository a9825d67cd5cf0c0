package app.game;

/** Holds achievement data 
 * 
 * */
public final class AchievementIds
{
    /** Achievement Ids */
    public static final String[] achievementIds = new String[]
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

    /** Achievement thresholds */
    public static final int[] achievementThresholds = new int[] { 87, 89, 91, 93, 95, 97, 99, 101, 103, 105, 107, 110 };

    /** Achievement points */
    public static final int[] achievementPoints = new int[] { 10, 20, 30, 10, 20, 30, 10, 20, 30, 10, 20, 30 };
}
