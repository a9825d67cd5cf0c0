/*
 * Drives the online leaderboard and achievement session through a queue of integer event codes
 * that update() executes each frame. initialize() loads the login script, and selectBoard(),
 * refreshBoards() and openBoards() push further scripts. In the shown scripts each network step is
 * followed by a 513 code, which pauses the queue until isBusy() sees the task finish. Fetched
 * score lists are copied into a friends or a world ScoreList cache, and the get methods read those
 * caches by row. shareScore() runs outside the queue, and its completion commits achievement
 * unlocks; status and errorMessage report how the last script ended.
 */
package app.leaderboard;

import app.game.progress.Achievements;
import app.social.FriendEntry;
import app.social.FriendScore;
import app.social.ShareImage;
import app.social.SocialService;
import async.task.ResultTask;
import async.task.Task;

public final class LeaderboardManager {
   /** Set once initialize() has run. */
   private static boolean initialized;
   /** Prefix of the leaderboard names. */
   private static String leaderboardId;
   /** Result of the event sequence: 0 ok, 1 not connected, 2 a request failed. */
   private static int status;
   /** Script which manages the event queue to call each process. */
   private static EventTrack requestQueue;
   /** Task currently in progress. */
   private static Task currentRequest;
   /** Pending leaderboard call */
   private static ResultTask pendingRequest;
   /** Fetch data of the whole world (Friends list otherwise) */
   private static boolean globalMode;
   /** Friend's score cache */
   private static ScoreList friendScores;
   /** World's score cache */
   private static ScoreList globalScores;
   /** Set while a share request is pending. */
   private static boolean iconPending;
   /**
    * Message of the last failed task, recorded by isBusy(); it is null after a success,
    * takeError() or clearError().
    */
   private static String errorMessage;
   /**
    * Page number sent with the ranked-score request of event 514.
    */
   private static int page;
   /**
    * Zero-based board row; board names use row + 1, so row 0 with column 2 gives the prefix
    * followed by "1_3".
    */
   private static int rowIndex;
   private static int columnIndex;
   // Event scripts run by requestQueue.
   private static final int[] BOARD_EVENTS = {512, 0, 0, 0, 0, 513, 0, 0, 0, 0, 514, 0, 0, 0, 0, 513, 0, 0, 0, 0, 515, 0, 0, 0, 0, 513, 0, 0, 0, 0, 517, 0, 0, 0, 0, 516, 0, 0, 0, 0, 513, 0, 0, 0, 0, 517, 0, 0, 0, 0};
   /**
    * Waits for any running task, then starts a sync task.
    */
   private static final int[] OPEN_EVENTS = {513, 0, 0, 0, 0, 519, 0, 0, 0, 0};
   /**
    * Waits, syncs, waits, refreshes, waits, builds a StoreRequest from the session info, then
    * merges achievements (522).
    */
   private static final int[] REFRESH_EVENTS = {513, 0, 0, 0, 0, 519, 0, 0, 0, 0, 513, 0, 0, 0, 0, 518, 0, 0, 0, 0, 513, 0, 0, 0, 0, 521, 0, 0, 0, 0, 522, 0, 0, 0, 0};
   /**
    * Run by initialize(): waits, logs in, waits, builds a StoreRequest from the session info, then
    * merges achievements.
    */
   private static final int[] INIT_EVENTS = {513, 0, 0, 0, 0, 520, 0, 0, 0, 0, 513, 0, 0, 0, 0, 521, 0, 0, 0, 0, 522, 0, 0, 0, 0};

   /**
    * Returns 0 until a list of that kind has been fetched; rows 0 to count-1 are valid for
    * getRank, getScore and getPlayerName.
    */
   public static int getEntryCount(boolean global) {
      if (global) {
         if (globalScores != null) {
            return globalScores.getCount();
         }
      } else if (friendScores != null) {
         return friendScores.getCount();
      }

      return 0;
   }

   /**
    * The rank text is blank for a row that ties the previous row's score; the method returns ""
    * when that cache does not exist.
    */
   public static String getRank(int row, boolean global) {
      if (global) {
         if (globalScores != null) {
            return globalScores.getRank(row);
         }
      } else if (friendScores != null) {
         return friendScores.getRank(row);
      }

      return "";
   }

   /**
    * Only the flag is cleared, so the next initialize() builds a fresh queue and reruns the login
    * script, while caches, status and any running task are kept.
    */
   public static void resetState() {
      initialized = false;
   }

   public static void update(int dt) {
      if (requestQueue != null) {
         if (requestQueue != null) {
            requestQueue.tick(dt);

            events:
            while (true) {
               // Each advance() yields one code; dispatch repeats while hasNext() reports more,
               // otherwise the read index is clamped and the loop waits for the next update.
               if (requestQueue.advance()) {
                  switch (requestQueue.currentValue()) {
                     case 512:
                        // Without a connection the script ends at once with status 1, so no later
                        // step calls the service.
                        if (!SocialService.isConnected()) {
                           status = 1;
                           requestQueue.stop();
                           requestQueue.reset();
                           break events;
                        }

                        status = 0;
                        break;
                     case 513:
                        // Barrier step: isBusy() both tests the task and, once it has finished,
                        // records its error, so errorMessage must be read after that call. A
                        // running task pauses the queue; a failed one ends the script with status
                        // 2.
                        if (isBusy()) {
                           requestQueue.setPaused(true);
                        } else if (errorMessage != null) {
                           status = 2;
                           requestQueue.stop();
                           requestQueue.reset();
                           break events;
                        } else {
                           requestQueue.setPaused(false);
                        }
                        break;
                     case 514:
                        // Board name is prefix + (row + 1) + "_" + (column + 1); the task is
                        // stored in currentRequest so the following 513 waits for it.
                        currentRequest = SocialService.requestScores(leaderboardId + (rowIndex + 1) + "_" + (columnIndex + 1), page);
                        currentRequest.start();
                        break;
                     case 515:
                        // 515 asks for the friends list and 516 for the world list; requestBoard()
                        // records which one, and 517 uses that record to pick the cache.
                        requestBoard(rowIndex, columnIndex, false);
                        break;
                     case 516:
                        requestBoard(rowIndex, columnIndex, true);
                        break;
                     case 517:
                        // Must come after a 513 so pendingRequest has finished; on failure the old
                        // cache stays, on success a new ScoreList replaces it.
                        if (pendingRequest.isSucceeded()) {
                           if (globalMode) {
                              globalScores = new ScoreList();
                              globalScores.setEntries((FriendScore[])pendingRequest.getResults());
                           } else {
                              friendScores = new ScoreList();
                              friendScores.setEntries((FriendScore[])pendingRequest.getResults());
                           }
                        }
                        break;
                     case 518:
                        currentRequest = SocialService.createRefreshTask();
                        currentRequest.start();
                        break;
                     case 519:
                        currentRequest = SocialService.createSyncTask();
                        currentRequest.start();
                        break;
                     case 520:
                        currentRequest = SocialService.createLoginTask();
                        currentRequest.start();
                        break;
                     case 521:
                        new StoreRequest(SocialService.getSessionInfo());
                        break;
                     case 522:
                        // Two-way merge by index: an entry unlocked on the service unlocks the
                        // local achievement at the same index, and a locally unlocked one missing
                        // on the service is sent by its id, so both lists must share one order.
                        if (SocialService.isConnected()) {
                           FriendEntry[] friends = SocialService.getAchievements();

                           for (int index = 0; index < friends.length; index++) {
                              if (friends[index].isUnlocked()) {
                                 Achievements.unlock(index);
                              } else if (Achievements.isUnlocked(index)) {
                                 SocialService.unlockAchievement(friends[index].getId());
                              }
                           }
                        }
                        break;
                     default:
                        break;
                  }

                  if (requestQueue.hasNext()) {
                     continue;
                  }
               }

               requestQueue.clampReadIndex();
               break;
            }
         }
      }

      // A share task started by shareScore() is finalized here even when no script runs;
      // finishRequest() clears iconPending so this happens once.
      if (iconPending && currentRequest != null && currentRequest.isDone()) {
         finishRequest();
      }
   }

   /**
    * Has no initialized check, so initialize() must already have created requestQueue.
    * BOARD_EVENTS checks the connection, fetches the ranked page, stores the friends list, then
    * the world list, with a 513 wait after each network step.
    */
   public static void selectBoard(int pageIndex, int row, int col) {
      page = pageIndex;
      rowIndex = row;
      columnIndex = col;
      requestQueue.pushEvents(BOARD_EVENTS);
      requestQueue.start();
   }

   /**
    * The request becomes currentRequest so that isBusy() and the 513 barrier track it, and
    * globalMode selects the cache that 517 fills.
    */
   private static void requestBoard(int row, int col, boolean global) {
      pendingRequest = SocialService.requestScoreList(leaderboardId + (row + 1) + "_" + (col + 1), global);
      pendingRequest.start();
      currentRequest = pendingRequest;
      globalMode = global;
   }

   /**
    * Returns false while another task runs, because currentRequest holds only one task. Setting
    * iconPending makes its completion, seen by update() or isBusy(), commit achievement unlocks
    * when it succeeds.
    */
   public static boolean shareScore(String message) {
      boolean result;
      if (!isBusy()) {
         currentRequest = SocialService.createShareTask("http://www.game.example", "Orb Quest", message, "http://www.game.example/facebookIcon.png");
         currentRequest.start();
         iconPending = true;
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static String getScore(int index, boolean global) {
      if (global) {
         if (globalScores != null) {
            return globalScores.getScore(index);
         }
      } else if (friendScores != null) {
         return friendScores.getScore(index);
      }

      return "";
   }

   /**
    * Runs once until resetState() is called: it sets status 0 and the board-name prefix, and
    * starts a new queue loaded with INIT_EVENTS.
    */
   public static void initialize() {
      if (!initialized) {
         initialized = true;
         status = 0;
         leaderboardId = "com.osao.iphone.themarbians.leaderboard";
         requestQueue = new EventTrack();
         requestQueue.pushEvents(INIT_EVENTS);
         requestQueue.start();
      }
   }

   /**
    * Passes the id at this index of ShareImage.ids to SocialService.unlockAchievement, so the
    * index must lie within that array.
    */
   public static void performAction(int index) {
      SocialService.unlockAchievement(ShareImage.ids[index]);
   }

   /**
    * Returns "Error" rather than "" when the cache is missing.
    */
   public static String getPlayerName(int index, boolean global) {
      if (global) {
         if (globalScores != null) {
            return globalScores.getPlayerName(index);
         }
      } else if (friendScores != null) {
         return friendScores.getPlayerName(index);
      }

      return "Error";
   }

   /**
    * Queues nothing and returns false before initialize() or while a task runs.
    */
   public static boolean refreshBoards() {
      boolean result;
      if (initialized && !isBusy()) {
         requestQueue.pushEvents(REFRESH_EVENTS);
         requestQueue.start();
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static boolean openBoards() {
      boolean result;
      if (initialized && !isBusy()) {
         requestQueue.pushEvents(OPEN_EVENTS);
         requestQueue.start();
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static int getState() {
      return status;
   }

   /**
    * Returns true only while currentRequest is unfinished. The first call after it finishes does
    * the bookkeeping: it finalizes a pending share, stores or clears the error message and drops
    * the task, so later calls return false.
    */
   public static boolean isBusy() {
      if (currentRequest != null) {
         if (!Task.isDoneOf(currentRequest)) {
            return true;
         }

         if (iconPending) {
            finishRequest();
         }

         if (!currentRequest.isSucceeded()) {
            errorMessage = currentRequest.getMessage();
         } else {
            errorMessage = null;
         }

         currentRequest = null;
      }

      return false;
   }

   /**
    * Returns false before initialize(), because no queue exists yet.
    */
   public static boolean isRunning() {
      return requestQueue != null ? requestQueue.isRunning() : false;
   }

   /**
    * Reads and clears the stored error, and returns "No error" when none is stored.
    */
   public static String takeError() {
      String message;
      if (errorMessage != null) {
         message = errorMessage;
         errorMessage = null;
      } else {
         message = "No error";
      }

      return message;
   }

   public static void clearError() {
      errorMessage = null;
   }

   public static boolean isLoggedIn() {
      return SocialService.isLoggedIn();
   }

   /**
    * Unlocks are committed only when the task succeeded; iconPending is cleared either way, so the
    * task is not finalized twice.
    */
   private static void finishRequest() {
      if (currentRequest != null) {
         if (currentRequest.isSucceeded()) {
            Achievements.commitUnlocks();
         }

         iconPending = false;
      }
   }
}
