/*
 * Creates the score service's SOAP calls: each method returns a new task whose handler builds an
 * envelope between soapPrefix and soapSuffix and posts it to endpoint. No queue is set on these
 * tasks here. Handlers read endpoint from this client when they run, so a change to it affects
 * every request whose handler has not run yet.
 */
package app.leaderboard.remote;

import app.leaderboard.Player;
import task.ArrayTask;
import task.LoadTask;
import task.SaveTask;
import task.StringTask;

public final class SoapClient {
   /**
    * Opens a SOAP 1.2 envelope and body; each request body puts its operation element between this
    * prefix and soapSuffix.
    */
   public static String soapPrefix = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>";
   public static String soapSuffix = "</soap12:Body></soap12:Envelope>";
   public String endpoint;

   public SoapClient(String endpoint) {
      this.endpoint = endpoint;
   }

   // Escapes markup characters so a value cannot break out of its XML element.
   static String escapeXml(Object value) {
      // Ampersands are replaced first so the entities added for angle brackets are not escaped a
      // second time: "a<b" becomes "a&lt;b". Quotes are left unchanged.
      return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   public final LoadTask reportScore(String userId, int score, int leaderboardId) {
      LoadTask task;
      (task = new LoadTask()).setCallback(new ReportScoreTask(this, userId, score, leaderboardId));
      return task;
   }

   public final ArrayTask getLeaderboardInRange(String userId, int leaderboardId, int start, int end, int friendsOnly) {
      ArrayTask task;
      (task = new ArrayTask()).setCallback(new LeaderboardRangeTask(this, userId, leaderboardId, 0, start, end, friendsOnly));
      return task;
   }

   public final SaveTask updateNetworkFriends(String userId, Player[] friends) {
      SaveTask task;
      (task = new SaveTask()).setCallback(new UpdateNetworkFriendsTask(this, userId, friends));
      return task;
   }

   // The network id argument is ignored; the request always uses network 1.
   public final StringTask networkSignIn(int networkId, String networkUserId, String networkUsername, String existingOsaoId) {
      StringTask task;
      (task = new StringTask()).setCallback(new NetworkSignInTask(this, 1, networkUserId, networkUsername, existingOsaoId));
      return task;
   }
}
