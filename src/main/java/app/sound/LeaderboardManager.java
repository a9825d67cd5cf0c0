/*
 * Drives leaderboard and achievement traffic with a score service through static state and a
 * Sequencer. Public entry points load a command script, and update, called each frame, runs the
 * script's opcodes in order, starting fetch or report Tasks and waiting on them. Fetched boards
 * land in a global ScoreList and a friend ScoreList, which the reader methods index by position.
 * One request field tracks the Task in flight, and isRequestPending both polls it and settles it
 * once it is done. init creates the sequencer, so it must run before any script is started.
 */
package app.sound;

import d.a.a.a.events.ObjectTask;
import d.a.a.a.events.Task;
import app.social.AchievementInfo;
import app.social.LeaderboardIds;
import app.social.ScoreRecord;
import app.social.ScoreService;
import game.progress.Achievements;

public final class LeaderboardManager {

	// Command scripts run by the sequencer, one opcode followed by four
	// zero words per entry.
	private static final int[] mainCommands = { 512, 0, 0, 0, 0, 513, 0, 0, 0,
			0, 514, 0, 0, 0, 0, 513, 0, 0, 0, 0, 515, 0, 0, 0, 0, 513, 0, 0, 0,
			0, 517, 0, 0, 0, 0, 516, 0, 0, 0, 0, 513, 0, 0, 0, 0, 517, 0, 0, 0,
			0 };

	/**
	 * Waits for any request in flight, then fetches the player record.
	 */
	private static final int[] friendCommands = { 513, 0, 0, 0, 0, 519, 0, 0,
			0, 0 };

	/**
	 * Waits, fetches the player, waits, fetches friend scores, waits, then runs opcodes 521 and
	 * 522, the latter syncing achievements.
	 */
	private static final int[] globalCommands = { 513, 0, 0, 0, 0, 519, 0, 0,
			0, 0, 513, 0, 0, 0, 0, 518, 0, 0, 0, 0, 513, 0, 0, 0, 0, 521, 0, 0,
			0, 0, 522, 0, 0, 0, 0 };

	/**
	 * Started once by init: waits, fetches global scores, waits, then runs 521 and 522.
	 */
	private static final int[] initCommands = { 513, 0, 0, 0, 0, 520, 0, 0, 0,
			0, 513, 0, 0, 0, 0, 521, 0, 0, 0, 0, 522, 0, 0, 0, 0 };

	/**
	 * Zero-based coordinates set by open; the board name appends them one-based, so boardX 0 and
	 * boardY 2 give the suffix 1_3.
	 */
	private static int boardX;
	private static int boardY;
	private static boolean initialized;
	private static Sequencer commandQueue;
	private static Task request;
	private static String leaderboardId;
	/**
	 * True from submitScore until finishRequest runs on the finished share request.
	 */
	private static boolean submitPending;
	/**
	 * Handed unchanged to reportScore by opcode 514.
	 */
	private static int scope;
	/**
	 * Set to 0 when the sign-in check passes, 1 when opcode 512 finds no signed-in player, and 2
	 * when opcode 513 sees a failed request; the script stops in both failure cases.
	 */
	private static int status;
	/**
	 * Message of the last finished request that failed, or null after a success; it is only set
	 * inside isRequestPending.
	 */
	private static String errorMessage;
	private static ScoreList globalScores;
	private static ScoreList friendScores;
	/**
	 * The board fetch read by opcode 517; loadBoard also stores it in request so that opcode 513
	 * waits for it.
	 */
	private static ObjectTask fetchRequest;
	/**
	 * Selects the list that opcode 517 fills: true for the local board started by 516, false for
	 * the global board started by 515.
	 */
	private static boolean friendScope;

	/**
	 * Returns 0 until the chosen list has been loaded at least once.
	 */
	public static int getCount(boolean isFriends) {
		if (isFriends) {
			if (friendScores != null) {
				return friendScores.getCount();
			}
		} else if (globalScores != null) {
			return globalScores.getCount();
		}

		return 0;
	}

	public static String getRank(int pos, boolean isFriends) {
		if (isFriends) {
			if (friendScores != null) {
				return friendScores.getRank(pos);
			}
		} else if (globalScores != null) {
			return globalScores.getRank(pos);
		}

		return "";
	}

	public static void reset() {
		initialized = false;
	}

	/**
	 * Runs as many script entries as the sequencer reports due in one call. Each handled opcode
	 * calls next, and the loop ends through clampIndex once next returns false or the current
	 * entry is not yet due.
	 */
	public static void update(int elapsed) {
		if (commandQueue != null) {
			Sequencer cq = commandQueue;

			if (cq != null) {
				cq.tick(elapsed);

				loop: while (true) {
					if (cq.isExpired()) {
						switch (cq.getCurrent()) {
						// Wait opcode: it holds the script while a request is in flight. Once the
						// request is done, a recorded error ends the script with status 2;
						// otherwise the hold is released.
						case 513:
							if (isRequestPending()) {
								cq.setHolding(true);

								break;
							}

							if (errorMessage != null) {
								status = 2;
								cq.stop();
								cq.reset();

								break loop;
							}

							cq.setHolding(false);

							break;
						case 515:
							loadBoard(boardX, boardY, false);

							break;
						case 516:
							loadBoard(boardX, boardY, true);

							break;
						case 517:
							// Only a successful fetch replaces the list, so after a failure the
							// previous list stays readable.
							if (fetchRequest.isSucceeded()) {
								if (friendScope) {
									friendScores = new ScoreList();
									friendScores
											.load((ScoreRecord[]) fetchRequest
													.getData());
								} else {
									globalScores = new ScoreList();
									globalScores
											.load((ScoreRecord[]) fetchRequest
													.getData());
								}
							}

							break;
						case 518:
							request = ScoreService.fetchFriendScores();
							request.start();

							break;
						case 519:
							request = ScoreService.fetchPlayer();
							request.start();

							break;
						case 520:
							request = ScoreService.fetchGlobalScores();
							request.start();

							break;
						case 512:
							if (!ScoreService.isSignedIn()) {
								status = 1;
								cq.stop();
								cq.reset();

								break loop;
							}

							status = 0;

							break;
						// Two-way sync by index. An achievement the service marks achieved is
						// unlocked locally, and one unlocked only locally is reported to the
						// service; this relies on the service's order matching the local
						// achievement indices.
						case 522:
							if (ScoreService.isSignedIn()) {
								AchievementInfo[] achievements = ScoreService
										.getAchievements();

								for (int i = 0; i < achievements.length; i++) {
									if (achievements[i].isAchieved()) {
										Achievements.unlock(i);
									} else if (Achievements.isUnlocked(i)) {
										ScoreService
												.reportId(achievements[i]
														.getId());
									}
								}
							}

							break;
						case 521:
							new StoreException(
									ScoreService.getPlatformError());

							break;
						case 514:
							// Reports to the board named by the prefix plus the one-based
							// coordinates, using the scope given to open.
							request = ScoreService.reportScore(leaderboardId
									+ (boardX + 1)
									+ "_"
									+ (boardY + 1), scope);
							request.start();
						}

						if (cq.next()) {
							continue;
						}
					}

					cq.clampIndex();

					break;
				}
			}
		}

		// Completes a share submission even when no script is waiting on it, so the snapshot is
		// still saved on success.
		if ((submitPending) && (request != null) && (request.isDone())) {
			finishRequest();
		}
	}

	/**
	 * Starts the main script: check sign-in, wait, report the score, wait, fetch the global board,
	 * wait, store it, fetch the local board, wait, then store it as the friend list. The sequencer
	 * is used without a check, so init must have run.
	 */
	public static void open(int scope, int boardX, int boardY) {
		LeaderboardManager.scope = scope;
		LeaderboardManager.boardX = boardX;
		LeaderboardManager.boardY = boardY;
		commandQueue.load(mainCommands);
		commandQueue.start();
	}

	private static void loadBoard(int x, int y, boolean isLocal) {
		fetchRequest = ScoreService.fetchBoard(leaderboardId + (x + 1) + "_"
				+ (y + 1), isLocal);
		fetchRequest.start();
		request = fetchRequest;
		friendScope = isLocal;
	}

	/**
	 * Returns false while another request is in flight. Otherwise the share Task replaces request,
	 * and submitPending makes its completion call finishRequest.
	 */
	public static boolean submitScore(String score) {
		if (isRequestPending()) {
			return false;
		}

		request = ScoreService.postShare("http://www.game.example",
				"The Marbians", score, "http://www.game.example/facebookIcon.png");

		request.start();
		submitPending = true;

		return true;
	}

	public static String getScore(int pos, boolean isFriends) {
		if (isFriends) {
			if (friendScores != null) {
				return friendScores.getScore(pos);
			}
		} else if (globalScores != null) {
			return globalScores.getScore(pos);
		}

		return "";
	}

	/**
	 * Runs once until reset clears initialized; it sets the board name prefix and starts the init
	 * script.
	 */
	public static void init() {
		if (!initialized) {
			initialized = true;
			status = 0;
			leaderboardId = "com.osao.iphone.themarbians.leaderboard";
			commandQueue = new Sequencer();
			commandQueue.load(initCommands);

			commandQueue.start();
		}
	}

	/**
	 * Reports the id stored at this index of LeaderboardIds.ids; an index outside the table
	 * throws.
	 */
	public static void showOverlay(int id) {
		ScoreService.reportId(LeaderboardIds.ids[id]);
	}

	/**
	 * Returns false before init or while a request is in flight; otherwise it starts the global
	 * script.
	 */
	public static boolean refreshGlobal() {
		if ((!initialized) || (isRequestPending())) {
			return false;
		}

		commandQueue.load(globalCommands);

		commandQueue.start();

		return true;
	}

	public static boolean refreshFriends() {
		if ((!initialized) || (isRequestPending())) {
			return false;
		}

		commandQueue.load(friendCommands);

		commandQueue.start();

		return true;
	}

	public static int getStatus() {
		return status;
	}

	/**
	 * Polling also settles a finished request: it completes a pending share, stores or clears the
	 * failure message, and drops the reference, so later calls return false without reading that
	 * Task again.
	 */
	public static boolean isRequestPending() {
		if (request != null) {
			if (!Task.isDoneOrNull(request)) {
				return true;
			}

			if (submitPending) {
				finishRequest();
			}

			if (!request.isSucceeded()) {
				errorMessage = request.getMessage();
			} else {
				errorMessage = null;
			}

			request = null;
		}

		return false;
	}

	public static boolean isQueueRunning() {
		return commandQueue != null ? commandQueue.isActive() : false;
	}

	/**
	 * Hands out the pending error once and clears it; with none pending it returns the fixed text
	 * No error.
	 */
	public static String takeError() {
		String in;

		if (errorMessage != null) {
			in = errorMessage;
			errorMessage = null;
		} else {
			in = "No error";
		}

		return in;
	}

	public static void clearError() {
		errorMessage = null;
	}

	public static boolean isSupported() {
		return ScoreService.isReady();
	}

	/**
	 * Saves the achievement snapshot only when the share succeeded; submitPending is cleared
	 * either way.
	 */
	private static void finishRequest() {
		if (request != null) {
			if (request.isSucceeded()) {
				Achievements.saveSnapshot();
			}

			submitPending = false;
		}
	}

	/**
	 * Unlike the other readers, this returns the text Error rather than an empty string when the
	 * list is absent.
	 */
	public static String getPlayerName(int pos, boolean isFriends) {
		if (isFriends) {
			if (friendScores != null) {
				return friendScores.getPlayerName(pos);
			}
		} else if (globalScores != null) {
			return globalScores.getPlayerName(pos);
		}

		return "Error";
	}
}
