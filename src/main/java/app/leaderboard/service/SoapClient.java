package app.leaderboard.service;

import app.achievement.FixedMath;
import app.jobs.ImageJob;
import app.jobs.ObjectJob;
import app.jobs.SoundJob;
import app.jobs.StringJob;
import app.soap.NetworkFriendsUpdateCommand;
import app.soap2.NetworkSignInRequest;

/**
 * Creates the jobs for the SOAP requests to the leaderboard server.
 *
 */
public final class SoapClient {
    /**
     * Every request body is placed between this header and the footer to form a SOAP 1.2 envelope.
     */
    public static String envelopeHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>";
    public static String envelopeFooter = "</soap12:Body></soap12:Envelope>";
    public String endpoint;

    /**
     * Constructs a client connecting to the specified entry URL.
     */
    public SoapClient(String s)
    {
        endpoint = s;
    }

    /**
     * Creates a request that submits a score to a leaderboard.
     *
     * @param userId server ID of the player
     * @param score the score to submit
     * @param leaderboardId the leaderboard receiving the score
     *
     * @return the created job
     */
    public final ImageJob createRangeQuery(String userId, int score,
        int leaderboardId)
    {
        ImageJob imagejob = new ImageJob();
        // Despite the name, this job submits a score: the request object takes the user, score and
        // leaderboard.
        imagejob.setRequest(new app.net.soap.ScoreReporter(this, userId,
            score, leaderboardId));
        return imagejob;
    }

    /**
     * Creates a request to send the given list of friends up to the server.
     *
     * @param userId server ID of the user sending up the friends list
     * @param users the users to send up, list of the friends
     * @return the created job
     */
    public final SoundJob createSendPlayersRequest(String userId, FixedMath[] users)
    {
        SoundJob soundjob = new SoundJob();
        // The request keeps the array as given; the caller should not change it until the job
        // finishes.
        soundjob.setRequest(new NetworkFriendsUpdateCommand(this, userId, users));
        return soundjob;
    }

    /**
     * Creates a request for the part of a leaderboard between two ranks.
     *
     * @param userId server ID of the player the request is made for
     * @param leaderboardId ID of the leaderboard to fetch
     * @param start first entry to return by rank
     * @param end last entry to return by rank
     * @param friendsOnly nonzero to request only the player's friends
     * @return the created job
     */
    public final ObjectJob createLeaderboardRangeRequest(String userId, int leaderboardId,
        int start, int end, int friendsOnly)
    {
        ObjectJob job = new ObjectJob();
        // No dispatcher is set here, so the job runs wherever its caller runs it; the range
        // argument is always 0.
        job.setListener(new LeaderboardRangeCallback(this, userId,
            leaderboardId, 0, start, end, friendsOnly));
        return job;
    }

    /**
     * Creates a request to sign in to the server with a social network account.
     *
     * @param snType ignored; the social network type 1 is always sent
     * @param userId String ID of the user, as owned by the social network
     * @param userAuthorizationKey Authorization string or field for the user account to login with
     * @param sessionKey Any session key, token, or other descriptor returned on login
     *
     * @return the created job
     */
    public final StringJob createFacebookPostRequest(int snType, String userId, String userAuthorizationKey,
        String sessionKey)
    {
        StringJob stringjob = new StringJob();
        // Always sends type 1 and ignores snType; the session key is null on a first sign-in.
        stringjob.setRequest(new NetworkSignInRequest(this, 1, userId,
            userAuthorizationKey, sessionKey));
        return stringjob;
    }

}
