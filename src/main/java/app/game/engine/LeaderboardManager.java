/*
 * Drives leaderboard and achievement work from static state by running scripted task sequences on
 * one EventTrack. init builds the track and starts the start-up sequence. pump(dt) then runs each
 * due task code, starting Achievements jobs into pendingRequest and pausing on task 513 until
 * checkRequest sees the job finish; if the job failed, it stops with status 2. Board loads go
 * through activeRequest and land in primaryRows or secondaryRows, which the getters read with
 * empty fallbacks. init must come before selectBoard, which uses the track unchecked, and pump
 * must run regularly so that finished jobs are collected.
 */
package app.game.engine;

import app.achievement.Achievement;
import app.achievement.AchievementConfig;
import app.achievement.Achievements;
import app.achievement.LeaderboardEntry;
import app.jobs.Job;
import app.jobs.ObjectJob;
import game.minesweeper.AchievementTable;

public final class LeaderboardManager {
    /**
     * Set by init and cleared by reset; loadBoards and loadFriends refuse to start while it is
     * false.
     */
    private static boolean initialized;
    /**
     * Prefix for board ids; the row and column, each plus one, are appended as prefix, row, "_",
     * column.
     */
    private static String boardId;
    /**
     * Result read by getState: 0 after init or a passed authentication check, 1 when the open
     * sequence found no authenticated player, 2 when a wait step saw a failed request.
     */
    private static int status;
    private static EventTrack session;
    /**
     * The one job checkRequest watches; every request start overwrites it, so only the latest
     * outcome reaches lastError.
     */
    private static Job pendingRequest;
    /**
     * Last board load started by openBoard; task 517 reads its data, and useSecondaryBoard says
     * which row set receives it.
     */
    private static ObjectJob activeRequest;
    private static boolean useSecondaryBoard;
    private static LeaderboardRows primaryRows;
    private static LeaderboardRows secondaryRows;
    /**
     * True while a score publish is outstanding, so that its completion triggers finishRequest.
     */
    private static boolean facebookPending;
    private static String lastError;
    /**
     * Board, row and column chosen by selectBoard and read later by the load and show tasks, so
     * changing them mid-sequence alters what later steps request.
     */
    private static int boardSlot;
    private static int rowIndex;
    private static int columnIndex;

    /**
     * Task codes stored in the sequences below, on which pump switches; 513 is the wait step that
     * holds a sequence until the previous request has finished.
     */
    private static final int TASK_OPEN_LEADERBOARD = 512;
    private static final int TASK_CHECK_ONLY       = 513;
    private static final int TASK_LOAD_DATA        = 514;
    private static final int TASK_SHOW_UI          = 515;
    private static final int TASK_SHOW_UI_ALT      = 516;
    private static final int TASK_PROCESS_RESULT   = 517;
    private static final int TASK_AUTHENTICATE     = 518;
    private static final int TASK_SIGN_IN          = 519;
    private static final int TASK_SIGN_OUT         = 520;
    private static final int TASK_ERROR_CALLBACK   = 521;
    private static final int TASK_SYNC_ACHIEVEMENTS= 522;

    /**
     * Each sequence is a run of five-int records, a task code followed by four zeros. Opening a
     * board checks authentication, loads data, opens the primary view and stores its rows, then
     * opens the alternate view and stores those, with a wait after each request.
     */
    private static final int[] SEQ_OPEN = {
        512, 0, 0, 0, 0,
        513, 0, 0, 0, 0,
        514, 0, 0, 0, 0,
        513, 0, 0, 0, 0,
        515, 0, 0, 0, 0,
        513, 0, 0, 0, 0,
        517, 0, 0, 0, 0,
        516, 0, 0, 0, 0,
        513, 0, 0, 0, 0,
        517, 0, 0, 0, 0
    };

    /**
     * Sign-in only: wait for any running request, then start signIn.
     */
    private static final int[] SEQ_AUTH = {
        513, 0, 0, 0, 0,
        519, 0, 0, 0, 0
    };

    /**
     * Sign in, then authenticate, then run task 521, and finally merge achievement unlock states
     * both ways.
     */
    private static final int[] SEQ_REFRESH = {
        513, 0, 0, 0, 0,
        519, 0, 0, 0, 0,
        513, 0, 0, 0, 0,
        518, 0, 0, 0, 0,
        513, 0, 0, 0, 0,
        521, 0, 0, 0, 0,
        522, 0, 0, 0, 0
    };

    /**
     * Start-up: sign out, then tasks 521 and 522, with a wait after the sign-out request.
     */
    private static final int[] SEQ_INIT = {
        513, 0, 0, 0, 0,
        520, 0, 0, 0, 0,
        513, 0, 0, 0, 0,
        521, 0, 0, 0, 0,
        522, 0, 0, 0, 0
    };

    /**
     * Returns 0 until that view's first successful load, because its row set is null until then.
     */
    public static int getCount(boolean showAlt) {
        if (showAlt) {
            if (secondaryRows != null) {
                return secondaryRows.getCount();
            }
        } else if (primaryRows != null) {
            return primaryRows.getCount();
        }
        return 0;
    }

    /**
     * Rank is a position in the loaded rows, from 0 to getCount(showAlt) - 1; an empty string
     * comes back when that view has not loaded.
     */
    public static String getRankLabel(int rank, boolean showAlt) {
        if (showAlt) {
            if (secondaryRows != null) {
                return secondaryRows.getRankLabel(rank);
            }
        } else if (primaryRows != null) {
            return primaryRows.getRankLabel(rank);
        }
        return "";
    }

    /**
     * Clears only the flag, so the next init creates a fresh track and reruns the start-up
     * sequence; rows, errors and any pending job are kept.
     */
    public static void reset() {
        initialized = false;
    }

    public static void pump(int dt) {
        if (session != null) {
            EventTrack track = session;
            if (track != null) {
                track.advanceTime(dt);
                // Each pass runs the task at the cursor if it is due. When step() reports another
                // task, the loop tests it at once, so several due tasks can run in one pump; the
                // loop ends through clampCursor once nothing more is due.
                taskLoop:
                while (true) {
                    if (track.isDue()) {
                        switch (track.currentValue()) {
                            case TASK_OPEN_LEADERBOARD:
                                // Aborting here stops and rewinds the track with status 1, so no
                                // load is attempted without an authenticated player.
                                if (!Achievements.isAuthenticated()) {
                                    status = 1;
                                    track.stop();
                                    track.reset();
                                    break taskLoop;
                                }
                                status = 0;
                                break;

                            case TASK_CHECK_ONLY:
                                // While checkRequest reports a running job, the track is set
                                // paused so the sequence waits on this step. A finished job with
                                // an error aborts with status 2, and a clean finish unpauses it.
                                if (checkRequest()) {
                                    track.setPaused(true);
                                } else if (lastError != null) {
                                    status = 2;
                                    track.stop();
                                    track.reset();
                                    break taskLoop;
                                } else {
                                    track.setPaused(false);
                                }
                                break;

                            case TASK_LOAD_DATA: {
                                // Example: rowIndex 2 and columnIndex 0 give the prefix followed
                                // by "3_1".
                                int snapRow = rowIndex;
                                int snapCol = columnIndex;
                                int snapBrd = boardSlot;
                                String fullId = boardId + (snapRow + 1) + "_" + (snapCol + 1);
                                pendingRequest = Achievements.loadLeaderboard(fullId, snapBrd);
                                pendingRequest.start3();
                                break;
                            }

                            case TASK_SHOW_UI:
                                openBoard(rowIndex, columnIndex, false);
                                break;

                            case TASK_SHOW_UI_ALT:
                                openBoard(rowIndex, columnIndex, true);
                                break;

                            case TASK_PROCESS_RESULT:
                                // A failed job leaves the earlier row set in place; on success, a
                                // new LeaderboardRows is built for the view chosen by the last
                                // openBoard call.
                                if (activeRequest.isSucceeded()) {
                                    if (useSecondaryBoard) {
                                        secondaryRows = new LeaderboardRows();
                                        secondaryRows.load((LeaderboardEntry[]) activeRequest.getData());
                                    } else {
                                        primaryRows = new LeaderboardRows();
                                        primaryRows.load((LeaderboardEntry[]) activeRequest.getData());
                                    }
                                }
                                break;

                            case TASK_AUTHENTICATE:
                                pendingRequest = Achievements.authenticate();
                                pendingRequest.start3();
                                break;

                            case TASK_SIGN_IN:
                                pendingRequest = Achievements.signIn();
                                pendingRequest.start3();
                                break;

                            case TASK_SIGN_OUT:
                                pendingRequest = Achievements.signOut();
                                pendingRequest.start3();
                                break;

                            case TASK_ERROR_CALLBACK:
                                new BillingException(Achievements.getCurrentPlayerId());
                                break;

                            case TASK_SYNC_ACHIEVEMENTS: {
                                // Unlock states are merged by index, so remote achievement i must
                                // match entry i of AchievementTable. Remote unlocks are copied
                                // locally, and local-only unlocks are pushed to the service.
                                if (!Achievements.isAuthenticated()) {
                                    break;
                                }
                                Achievement[] achievements = Achievements.getAchievements();
                                for (int ai = 0; ai < achievements.length; ai++) {
                                    if (achievements[ai].isUnlocked()) {
                                        AchievementTable.unlock(ai);
                                    } else if (AchievementTable.isUnlocked(ai)) {
                                        Achievements.unlockAchievement(achievements[ai].getIdentifier());
                                    }
                                }
                                break;
                            }
                        }
                        if (track.step()) {
                            continue;
                        }
                    }
                    track.clampCursor();
                    break;
                }
            }
        }
        // Checked outside the track, so a publish job is finished even when no sequence is
        // running.
        if (facebookPending && pendingRequest != null && pendingRequest.isCompleted()) {
            finishRequest();
        }
    }

    /**
     * Stores the target and restarts the track with the open sequence; session is used without a
     * null check, so init must have run.
     */
    public static void selectBoard(int boardId, int rowId, int columnId) {
        boardSlot = boardId;
        rowIndex = rowId;
        columnIndex = columnId;
        session.load(SEQ_OPEN);
        session.start();
    }

    /**
     * Also makes the load pendingRequest, so the following wait step tracks it, while task 517
     * later reads it through activeRequest.
     */
    private static void openBoard(int row, int column, boolean showAlt) {
        String fullId = boardId + (row + 1) + "_" + (column + 1);
        activeRequest = Achievements.loadLeaderboard(fullId, showAlt);
        activeRequest.start3();
        pendingRequest = activeRequest;
        useSecondaryBoard = showAlt;
    }

    /**
     * Starts a publish only when checkRequest finds no job running, and returns false otherwise.
     * The flag makes pump or checkRequest call finishRequest once the job completes.
     */
    public static boolean postToFacebook(String message) {
        if (!checkRequest()) {
            pendingRequest = Achievements.publishScore("http://www.game.example", "The Marbians", message, "http://www.game.example/facebookIcon.png");
            pendingRequest.start3();
            facebookPending = true;
            return true;
        }
        return false;
    }

    public static String getScoreText(int rank, boolean showAlt) {
        if (showAlt) {
            if (secondaryRows != null) {
                return secondaryRows.getScoreText(rank);
            }
        } else if (primaryRows != null) {
            return primaryRows.getScoreText(rank);
        }
        return "";
    }

    /**
     * Runs once until reset is called; status starts at 0 and the track begins the start-up
     * sequence.
     */
    public static void init() {
        if (!initialized) {
            initialized = true;
            status = 0;
            boardId = "com.osao.iphone.themarbians.leaderboard";
            session = new EventTrack();
            session.load(SEQ_INIT);
            session.start();
        }
    }

    /**
     * Maps a local index through AchievementConfig.ACHIEVEMENT_IDS and unlocks that id remotely;
     * an index outside the table throws.
     */
    public static void showAchievement(int alertId) {
        Achievements.unlockAchievement(AchievementConfig.ACHIEVEMENT_IDS[alertId]);
    }

    /**
     * Unlike the other getters, falls back to "Error" when the view has no rows.
     */
    public static String getPlayerName(int rank, boolean showAlt) {
        if (showAlt) {
            if (secondaryRows != null) {
                return secondaryRows.getPlayerName(rank);
            }
        } else if (primaryRows != null) {
            return primaryRows.getPlayerName(rank);
        }
        return "Error";
    }

    /**
     * Starts the refresh sequence only when initialized and no job is running; the checkRequest
     * call also collects a finished job's error.
     */
    public static boolean loadBoards() {
        if (initialized && !checkRequest()) {
            session.load(SEQ_REFRESH);
            session.start();
            return true;
        }
        return false;
    }

    public static boolean loadFriends() {
        if (initialized && !checkRequest()) {
            session.load(SEQ_AUTH);
            session.start();
            return true;
        }
        return false;
    }

    public static int getState() {
        return status;
    }

    /**
     * Returns true only while a job is still running. Once the job has completed, its error
     * message is recorded (or null on success) and the job is dropped, so later calls return
     * false. With no job, it returns false and leaves lastError alone.
     */
    public static boolean checkRequest() {
        if (pendingRequest != null) {
            if (!Job.isNullOrCompleted(pendingRequest)) {
                return true;
            }
            // finishRequest reads pendingRequest, so it must run before the field is cleared
            // below.
            if (facebookPending) {
                finishRequest();
            }
            if (!pendingRequest.isSucceeded()) {
                lastError = pendingRequest.getErrorMessage();
            } else {
                lastError = null;
            }
            pendingRequest = null;
        }
        return false;
    }

    public static boolean isBusy() {
        if (session != null) {
            return session.isActive();
        }
        return false;
    }

    /**
     * Hands out the last error once and clears it; returns "No error" when none is stored.
     */
    public static String consumeError() {
        String error;
        if (lastError != null) {
            error = lastError;
            lastError = null;
        } else {
            error = "No error";
        }
        return error;
    }

    public static void clearError() {
        lastError = null;
    }

    /**
     * Reports whether publishing is supported, not whether a player is signed in.
     */
    public static boolean isLoggedIn() {
        return Achievements.isPublishingSupported();
    }

    /**
     * Commits the pending AchievementTable changes only if the job succeeded; the publish flag is
     * cleared either way, but only while a job is still held.
     */
    private static void finishRequest() {
        if (pendingRequest != null) {
            if (pendingRequest.isSucceeded()) {
                AchievementTable.commitPending();
            }
            facebookPending = false;
        }
    }
}
