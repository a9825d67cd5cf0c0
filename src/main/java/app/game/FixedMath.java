package app.game;

import app.task.ArrayTask;
import app.task.Task;
import app.task.TaskCallback;

/**
 * Leaderboard fetch callback that also holds static 16.16 fixed-point helpers.
 */
public final class FixedMath implements TaskCallback
{
    /** Leaderboard name */
    private String boardId;
    
    /** Available services */
    private GameSession[] services;
    
    /** Starting index */
    private int offset;
    
    /** Maximum items to retrieve */
    private int limit;
    
    /** Friends only */
    private boolean friendsOnly;
    
	/* 
	 * fixed point 16.16 multiplication on two 32 bit words;
	 * the product is computed as long to avoid overflow
	 */
    public static int multiplyFixed(int n1, int n2)
    {
         // Example: 1.5 (98304) times 2.0 (131072) is 12884901888 as a long; shifted right by 16
         // that gives 196608, which is 3.0.
         return (int) ((long) n1 * n2 >> 16);
    }
    
    /* 
     * Digit-by-digit integer square root. Note: the result is shifted << 8.
    */
    public static long sqrtFixed(long n)
    {
       // For n <= 0 the search loop never runs, i stays 0 and the result is 0. Example: n = 1234
       // gives the digits 3 and then 35, and 35 << 8 = 8960 is returned.
       long i = 0, j = 1, k = n;
       // Find the largest power of 100 that is not above n
       while (k > 0)
       {
          // i ends as the largest power of 100 not above n, and each power yields one decimal
          // digit of the root.
          long next = 100 * j;
          k = n / next;
          i = j;
          j = next;
       }
       long result = 0;
       for (; i > 0; i /= 100)
       {
          long testDiv = n / i;
          long testDsr = result * 10;
          // Keeps the largest next digit whose square still fits within the leading digits of n.
          for (long digit = testDsr; digit < testDsr + 10 && digit * digit <= testDiv; digit++)
             result = digit;
       }
       // Taking n as 16.16, the integer root is 8.8, and the shift makes it 16.16. Example: 4.0
       // (262144) has root 512, and 512 << 8 = 131072, which is 2.0.
       return result << 8;
    }

    /*
    * fixed point 16.16 division on two 32 bit words
    */
    public static int divideFixed(int n1, int n2)
    {
        /* Divide by 0 results in MAX_VALUE */
        if (n2 == 0)
              return (int) 0x7FFFFFFF;
       
       // n1 is widened before the shift so that the 16 fraction bits cannot overflow. Example: 1.0
       // (65536) / 2.0 (131072) gives 32768, which is 0.5.
       return (int) (((long) n1 << 16) / n2);
    }
    public static int hypotFixed(int x, int y)
    {
       long nx = x;
       long ny = y;
       // Each square is brought back to 16.16 before the sum. Example: 3.0 and 4.0 give 25.0
       // (1638400), and the root is 327680, which is 5.0.
       int result = (int) sqrtFixed( (nx * x >> 16) + (ny * y >> 16) );
       return result;
    }
    
    /** Constructor */
    public FixedMath(GameSession[] aServices, String leaderboardName, int aOffset, int aLimit, boolean aFriendsOnly)
    {
        this.boardId = leaderboardName;
        this.services = aServices;
        this.offset = aOffset;
        this.limit = aLimit;
        this.friendsOnly = aFriendsOnly;
    }
    
    /** Public constructor */
    public FixedMath()
    {
        
    }
    
    /**
     * t must be an ArrayTask, because the success path casts it.
     */
    public final void onComplete(Task t)
    {
        // Check to see if have any leaderboard services
        GameSession l = null;
        for (int cc=0; cc<services.length; cc++)
        {
            // DOES THIS SERVICE DEFINE A LEADERBOARD?
            if (services[cc].leaderboards != null)
            {
                // No break, so the last session with leaderboards is used, not the first.
                l = services[cc];
            }            
        }

        // Check if we have leader boards available
        if (l == null)
        {
            // Code 5 means no session has leaderboards; code 1 means that session is logged out.
            t.fail(5, "Cannot get leaderboard because no leaderboard service exists.");
        }
        else if (!l.social.isLoggedIn())
        {
            t.fail(1, "Cannot get leaderboard because no leaderboard service is not authenticated.");
        }
        else    // We have leader boards, onwards to requesting leaderboard
        {
            // MAKE LEADERBOARD REQUEST
            ArrayTask arrayTask = l.leaderboards.requestLeaderboard(boardId, offset, limit, friendsOnly);
            arrayTask.dispatch();
            if (!arrayTask.isSucceeded())
            {
                // The request's own code and message are passed through unchanged.
                t.fail(arrayTask.getResultCode(), arrayTask.getMessage());
                return;
            }

            // GET ITEMS
            ((ArrayTask) t).setItems(arrayTask.getItems());
            
            // TELL SELF WE SUCCEEDED
            t.markSucceeded();
        }
    }
}
