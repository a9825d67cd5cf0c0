/*
 * Entry point for the game's SOAP calls to one service URL. Each method wraps a listener in a new
 * task and returns it without setting an executor. The listener builds its request body between
 * envelopeStart and envelopeEnd when the caller submits the task. escape is shared by those
 * listeners for values written as element text.
 */
package app.gameservice.impl;

import com.game.live.sdk.gameservice.Friend;
import async.task.EmptyTask;
import async.task.NullTask;
import async.task.ResultTask;
import async.task.TextTask;

public final class SoapService {

    /**
     * Every request body starts with this SOAP 1.2 prefix and ends with envelopeEnd. Both fields
     * are static and not final, so changing either one changes every request.
     */
    public static String envelopeStart = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
            + "<soap12:Body>";

    public static String envelopeEnd = "</soap12:Body>"
            + "</soap12:Envelope>";

    public String url;

    public SoapService(String url) {
        this.url = url;
    }

    // Escapes a value placed as text inside an element of the request body.
    static String escape(Object value) {
        // & is replaced first so the entities added by the later replacements are not escaped
        // again. For example, "a<b&c" becomes "a&lt;b&amp;c", and null becomes "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public final NullTask reportScore(String userId, int score, int leaderboardId) {
        NullTask task = new NullTask();
        task.setCompletion(new ReportScoreTask(this, userId, score, leaderboardId));
        return task;
    }

    public final EmptyTask updateFriends(String userId, Friend[] friends) {
        EmptyTask task = new EmptyTask();
        task.setCompletion(new UpdateNetworkFriendsTask(this, userId, friends));
        return task;
    }

    public final ResultTask getLeaderboardInRange(String userId, int leaderboardId, int start, int end, int friendsOnly) {
        ResultTask task = new ResultTask();
        task.setCompletion(new FetchLeaderboardRangeTask(this, userId, leaderboardId, 0, start, end, friendsOnly));
        return task;
    }

    public final TextTask networkSignIn(int networkId, String networkUserId, String networkUsername, String existingUserId) {
        TextTask task = new TextTask();
        task.setCompletion(new NetworkSignInTask(this, 1, networkUserId, networkUsername, existingUserId));
        return task;
    }
}
