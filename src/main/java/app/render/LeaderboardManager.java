/*
 * Drives leaderboard and achievement work against AchievementManager through a static script
 * queue. Public calls load one of the int command scripts into commandQueue and start it.
 * processCommands, called each frame with the elapsed time, then runs the commands the queue
 * reaches. Task-returning service calls are kept in pendingTask, and the 513 command pauses the
 * script until checkPending sees that task end; a failure becomes errorMessage and a lastResult of
 * 2. Fetched entries land in localScores or remoteScores, which the getEntry methods read by
 * index, and init must run before anything that touches commandQueue.
 */
package app.render;

import a.a.a.b.flags.Unlocks;
import app.game.Achievement;
import app.game.AchievementIds;
import app.game.AchievementManager;
import app.game.ScoreWithInfo;
import app.task.ArrayTask;
import app.task.Task;

public final class LeaderboardManager {

    /**
     * Set once init has built the queue. reset clears it, which makes the load methods refuse to
     * start and lets the next init build a fresh queue and rerun initCommands.
     */
    private static boolean ready;
    private static String boardId;
    /**
     * Outcome code read by getResult. It is 0 after init or after a 512 check that passed, 1 when
     * the 512 check finds AchievementManager not ready, and 2 when a waited-on task failed.
     */
    private static int lastResult;
    private static Timeline commandQueue;
    /**
     * The one service task in flight. 513 waits on it, and postScore and the load methods refuse
     * to start while it is unfinished. checkPending clears it once it ends.
     */
    private static Task pendingTask;
    /**
     * The last leaderboard fetch. loadEntries also stores it in pendingTask so that 513 waits for
     * it, and 517 reads its items.
     */
    private static ArrayTask pendingRequest;
    /**
     * Tells 517 whether pendingRequest came from a remote fetch, so the items go to remoteScores
     * rather than localScores.
     */
    private static boolean fetchingRemote;

    private static ScoreTable localScores;
    private static ScoreTable remoteScores;
    /**
     * True while a published feed post is outstanding. closeOverlay clears it and commits Unlocks
     * when the task succeeded.
     */
    private static boolean overlayOpen;

    /**
     * Message of the last failed task, set by checkPending. It stops any script at its next 513,
     * and it stays until takeError or clearError runs or a later task succeeds.
     */
    private static String errorMessage;
    /**
     * Level, row and column from selectLevel. Commands 514, 515 and 516 read these fields when the
     * queue reaches them, not when selectLevel was called.
     */
    private static int level;
    private static int row;
    private static int column;

    // command scripts for the queue: each command code is followed by four zero slots
    private static final int[] levelSelectCommands = {512, 0, 0, 0, 0, 513, 0, 0, 0, 0, 514, 0, 0, 0, 0, 513, 0, 0, 0, 0, 515, 0, 0, 0, 0, 513, 0, 0, 0, 0, 517, 0, 0, 0, 0, 516, 0, 0, 0, 0, 513, 0, 0, 0, 0, 517, 0, 0, 0, 0};
    /**
     * Waits for any pending task, then runs the 519 service reset.
     */
    private static final int[] localOnlyCommands = {513, 0, 0, 0, 0, 519, 0, 0, 0, 0};
    /**
     * Waits, resets services (519), waits, syncs services (518), waits, then runs 521 and the
     * two-way achievement sync 522.
     */
    private static final int[] remoteCommands = {513, 0, 0, 0, 0, 519, 0, 0, 0, 0, 513, 0, 0, 0, 0, 518, 0, 0, 0, 0, 513, 0, 0, 0, 0, 521, 0, 0, 0, 0, 522, 0, 0, 0, 0};
    /**
     * Run by init: waits, loads achievements (520), waits, then runs 521 and 522 so local unlock
     * flags and service achievements agree from the start.
     */
    private static final int[] initCommands = {513, 0, 0, 0, 0, 520, 0, 0, 0, 0, 513, 0, 0, 0, 0, 521, 0, 0, 0, 0, 522, 0, 0, 0, 0};

    /**
     * Returns how many submitted entries the chosen table holds, or 0 before any fetch has filled
     * it.
     */
    public static int getEntryCount(boolean remote) {
        if (remote) {
            if (remoteScores != null) {
                return remoteScores.getCount();
            }
        } else if (localScores != null) {
            return localScores.getCount();
        }
        return 0;
    }

    /**
     * Returns the rank text at index, which is a number or blank when tied with the entry above.
     * Returns an empty string when the table has not been loaded, and index must be below
     * getEntryCount.
     */
    public static String getEntryName(int index, boolean remote) {
        if (remote) {
            if (remoteScores != null) {
                return remoteScores.getRankText(index);
            }
        } else if (localScores != null) {
            return localScores.getRankText(index);
        }
        return "";
    }

    /**
     * Only clears ready. The queue and tables stay, but loadRemoteScores and loadLocalScores
     * refuse to run, and the next init builds a fresh queue.
     */
    public static void reset() {
        ready = false;
    }

    /**
     * Ticks the queue by dt, then handles commands one after another in the same call for as long
     * as the queue reports the current one finished and advance() moves on. Several instant
     * commands can therefore run in one frame, while 513 holds the script by pausing it.
     */
    public static void processCommands(int dt) {
        if (commandQueue != null && commandQueue != null) {
            Timeline stream = commandQueue;
            stream.tick(dt);
            commands:
            do {
                if (stream.isFinished()) {
                    switch (stream.currentValue()) {
                        case 512:
                            // Readiness gate at the head of the level script. If the service is
                            // not ready, the script is abandoned with result 1 and nothing is
                            // submitted.
                            if (!AchievementManager.isReady()) {
                                lastResult = 1;
                                stream.stop();
                                stream.reset();
                                break commands;
                            } else {
                                lastResult = 0;
                            }
                            break;
                        case 513:
                            // wait until the pending task has finished
                            if (checkPending()) {
                                // Pausing keeps the queue on this 513, so it is checked again on
                                // later calls until the task ends.
                                stream.setPaused(true);
                            } else if (errorMessage != null) {
                                lastResult = 2;
                                stream.stop();
                                stream.reset();
                                break commands;
                            } else {
                                stream.setPaused(false);
                            }
                            break;
                        case 514:
                            int r = row;
                            int c = column;
                            int lvl = level;
                            // The board key appends the 1-based row and column. For example, row 0
                            // and column 2 give boardId followed by "1_3"; loadEntries builds the
                            // same key.
                            String key = boardId + (r + 1) + "_" + (c + 1);
                            pendingTask = AchievementManager.submitScore(key, lvl);
                            pendingTask.start();
                            break;
                        case 515:
                            // Starts a local fetch. The following 513 waits for it, and 517 then
                            // copies the items.
                            loadEntries(row, column, false);
                            break;
                        case 516:
                            loadEntries(row, column, true);
                            break;
                        case 517:
                            // A fresh ScoreTable replaces the old one only when the fetch
                            // succeeded; otherwise the previous table stays readable.
                            if (pendingRequest.isSucceeded()) {
                                if (fetchingRemote) {
                                    remoteScores = new ScoreTable();
                                    remoteScores.load((ScoreWithInfo[]) pendingRequest.getItems());
                                } else {
                                    localScores = new ScoreTable();
                                    localScores.load((ScoreWithInfo[]) pendingRequest.getItems());
                                }
                            }
                            break;
                        case 518:
                            pendingTask = AchievementManager.syncServices();
                            pendingTask.start();
                            break;
                        case 519:
                            pendingTask = AchievementManager.resetServices();
                            pendingTask.start();
                            break;
                        case 520:
                            pendingTask = AchievementManager.loadAchievements();
                            pendingTask.start();
                            break;
                        case 521:
                            new LoadError(AchievementManager.getCurrentUserId());
                            break;
                        case 522:
                            // sync achievements in both directions
                            if (AchievementManager.isReady()) {
                                Achievement[] achievements = AchievementManager.getAchievements();
                                for (int i = 0; i < achievements.length; i++) {
                                    if (achievements[i].isComplete()) {
                                        Unlocks.markUnlocked(i);
                                    } else if (Unlocks.isUnlocked(i)) {
                                        AchievementManager.unlockAchievement(achievements[i].getId());
                                    }
                                }
                            }
                            break;
                    }
                    // advance() returning true means another command is ready, so the loop handles
                    // it in this same call. Otherwise the position is clamped and the loop ends.
                    if (stream.advance()) {
                        continue;
                    }
                }
                stream.clampPosition();
                break;
            } while (true);
        }
        // Closes the post overlay here as well as in checkPending, so it shuts even when no script
        // is running to call checkPending.
        if (overlayOpen && pendingTask != null && pendingTask.isFinished()) {
            closeOverlay();
        }
    }

    /**
     * Stores the level and cell, then runs the level script: 512 readiness check, 514 score
     * submit, local fetch and store, then remote fetch and store, with a 513 wait after each
     * service call. commandQueue exists only after init, so init must come first.
     */
    public static void selectLevel(int lvl, int r, int c) {
        level = lvl;
        row = r;
        column = c;
        commandQueue.load(levelSelectCommands);
        commandQueue.start();
    }

    private static void loadEntries(int r, int c, boolean remote) {
        // pendingTask is set to the same request so that 513 waits on it, and fetchingRemote tells
        // 517 which table to fill.
        String key = boardId + (r + 1) + "_" + (c + 1);
        pendingRequest = AchievementManager.fetchLeaderboard(key, remote);
        pendingRequest.start();
        pendingTask = pendingRequest;
        fetchingRemote = remote;
    }

    /**
     * Starts a feed post with the given text only when no task is pending, and returns whether it
     * started. overlayOpen stays set until the task finishes and closeOverlay runs.
     */
    public static boolean postScore(String text) {
        boolean result = false;
        if (!checkPending()) {
            pendingTask = AchievementManager.publishFeed("http://www.game.example", "The Marbians", text, "http://www.game.example/facebookIcon.png");
            pendingTask.start();
            overlayOpen = true;
            result = true;
        }
        return result;
    }

    /**
     * Returns the formatted score text at index, or an empty string before the table is loaded.
     */
    public static String getEntryScore(int index, boolean remote) {
        if (remote) {
            if (remoteScores != null) {
                return remoteScores.getScoreText(index);
            }
        } else if (localScores != null) {
            return localScores.getScoreText(index);
        }
        return "";
    }

    /**
     * Does nothing while ready is set, so repeated calls keep the running queue. After reset, it
     * builds a new queue, sets lastResult to 0 and reruns initCommands.
     */
    public static void init() {
        if (!ready) {
            ready = true;
            lastResult = 0;
            boardId = "com.osao.iphone.themarbians.leaderboard";
            commandQueue = new Timeline();
            commandQueue.load(initCommands);
            commandQueue.start();
        }
    }

    /**
     * Unlocks on the service the achievement whose id sits at that position in
     * AchievementIds.achievementIds. It bypasses the queue and pendingTask.
     */
    public static void openUrl(int achievement) {
        AchievementManager.unlockAchievement(AchievementIds.achievementIds[achievement]);
    }

    /**
     * Returns the player name at index, or "Error" rather than an empty string when the table has
     * not been loaded.
     */
    public static String getEntryPlayer(int index, boolean remote) {
        if (remote) {
            if (remoteScores != null) {
                return remoteScores.getPlayerName(index);
            }
        } else if (localScores != null) {
            return localScores.getPlayerName(index);
        }
        return "Error";
    }

    /**
     * Loads and starts remoteCommands. Returns false without touching the queue before init or
     * while a task is pending.
     */
    public static boolean loadRemoteScores() {
        boolean result = false;
        if (ready && !checkPending()) {
            commandQueue.load(remoteCommands);
            commandQueue.start();
            result = true;
        }
        return result;
    }

    /**
     * Same gate as loadRemoteScores, but runs only the wait-and-reset script.
     */
    public static boolean loadLocalScores() {
        boolean result = false;
        if (ready && !checkPending()) {
            commandQueue.load(localOnlyCommands);
            commandQueue.start();
            result = true;
        }
        return result;
    }

    public static int getResult() {
        return lastResult;
    }

    /**
     * Returns true only while pendingTask is still running. Once the task has ended, this call
     * consumes it: the overlay is closed, errorMessage takes the task's message on failure or is
     * cleared on success, and pendingTask becomes null. Later calls then return false until a new
     * task starts.
     */
    public static boolean checkPending() {
        if (pendingTask != null) {
            if (!Task.isTaskFinished(pendingTask)) {
                return true;
            }
            // Must run before pendingTask is cleared below, because closeOverlay reads it to
            // decide whether to commit and does nothing when it is null.
            if (overlayOpen) {
                closeOverlay();
            }
            if (!pendingTask.isSucceeded()) {
                errorMessage = pendingTask.getMessage();
            } else {
                errorMessage = null;
            }
            pendingTask = null;
        }
        return false;
    }

    /**
     * False before init; otherwise whatever the queue reports as running.
     */
    public static boolean isBusy() {
        return commandQueue != null ? commandQueue.isRunning() : false;
    }

    /**
     * Returns the stored error and clears it, so a second call returns "No error".
     */
    public static String takeError() {
        String err;
        if (errorMessage != null) {
            err = errorMessage;
            errorMessage = null;
        } else {
            err = "No error";
        }
        return err;
    }

    public static void clearError() {
        errorMessage = null;
    }

    public static boolean isSupported() {
        return AchievementManager.hasPublishingService();
    }

    /**
     * Commits the Unlocks flags only when the post succeeded. With no pendingTask, it leaves
     * overlayOpen as it is.
     */
    private static void closeOverlay() {
        if (pendingTask != null) {
            if (pendingTask.isSucceeded()) {
                Unlocks.commit();
            }
            overlayOpen = false;
        }
    }
}
