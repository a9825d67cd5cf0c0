package app.leaderboard.service;

import app.achievement.FixedMath;
import app.achievement.FriendList;
import app.achievement.RemoteApi;
import app.achievement.ServiceGroup;
import app.achievement.ServiceRegistry;
import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.ObjectJob;
import app.jobs.SoundJob;

/**
 * A job completion listener which collects the player's friends from the game
 * service, sends them to the remote server and returns them.
 *
 */
public final class FriendsCallback implements CompletionListener {
    private SessionProvider session;

    public FriendsCallback()
    {
    }

    /**
     * Construct a FriendsCallback which executes in the specified session.
     */
    public FriendsCallback(SessionProvider session)
    {
        this.session = session;
    }

    /**
     * Multiply one fixed precision number with another.
     */
    public static int fixedMultiply(int i, int j)
    {
        // Numbers are 16.16 fixed point; the long product avoids overflow, so 0x18000 times
        // 0x20000 (1.5 times 2) gives 0x30000 (3).
        return (int)(((long)i * (long)j) >> 16);
    }

    /**
     * Computes a square root digit by digit in integer arithmetic and returns
     * it shifted left by 8 bits.
     */
    public static long fixedSqrt(long value)
    {
        long place = 0L;
        long temp = 1L;
        long quotient;
        long digit;
        // Finds the largest power of 100 not above the value, e.g. 1234 gives 100, working on
        // base-100 digit pairs.
        for (quotient = value; quotient > 0L;)
        {
            place = temp;
            temp *= 100L;
            quotient = value / temp;
        }

        long root;
        for (root = 0L; place > 0L; place /= 100L)
        {
            // Each pass adds one decimal digit to the root, the largest whose square fits the
            // prefix; for 1234 the root ends at 35.
            temp = value / place;
            quotient = 10L * root;
            for (digit = quotient; digit < quotient + 10L && digit * digit <= temp; digit++)
                root = digit;
        }

        // The shift by 8 turns the root of a 16.16 argument back into 16.16, since the root halves
        // the 16 fraction bits.
        return root << 8;
    }

    /**
     * Divides one fixed point number by another, returning a new, fixed point
     * value.
     */
    public static int fixedDivide(int i, int j)
    {
        // Division by zero returns the largest int instead of throwing.
        if (j == 0)
            return 0x7fffffff;
        else
            return (int)(((long)i << 16) / (long)j);
    }

    /**
     * Calculates the magnitude of the fixed point value (x,y).
     */
    public static int fixedMagnitude(int i, int j)
    {
        long x = i;
        long y = j;
        // Each square is shifted back by 16 so the sum stays 16.16 before the root.
        return (int)fixedSqrt((x * x >> 16) + (y * y >> 16));
    }

    @Override
    public final void onComplete(Job job)
    {
        ServiceGroup header = ServiceRegistry.getServiceGroup();
        // Checks the leaderboard session, not the game service; without a user ID nothing is sent.
        if (!session.session.isAuthenticated())
        {
            job.fail(1, "Could not get friends, not authenticated.");
        } else
        {
            FriendList friendsList = new FriendList();
            // If the friends cannot be loaded, an empty list is still sent and the job still
            // succeeds.
            if (header != null && header.gameService.isAuthenticated())
            {
                ObjectJob objectJob = header.achievementService.createJob();
                objectJob.finish();
                if (objectJob.isSucceeded())
                    friendsList.addAll((FixedMath[])objectJob.getData());
            }
            FixedMath players[] = friendsList.toArray();
            SoundJob sendJob = RemoteApi.client.createSendPlayersRequest(
                session.session.getErrorTitle(), players);
            // The outcome of the send is not checked; the job returns the players either way.
            sendJob.finish();
            ((ObjectJob)job).setData(players);
            job.succeed();
        }
    }
}
