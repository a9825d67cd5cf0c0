/*
 * Runs online leaderboard and achievement work as scripts of action codes played by a shared
 * Timeline. init queues PH_STARTUP, and select, openGlobal and openFriends append further scripts.
 * advance executes each expired entry through one switch. All network work shares the single
 * request field: AC_OPEN_GLOBAL entries act as gates that pause the timeline while
 * isRequestPending reports an unfinished task, and end the script in ST_ERROR when the finished
 * task left lastError set. Score loads go through loadBoard into loader, and AC_APPLY_RESULTS
 * copies them into ownScores or friendScores, which the row accessors read. select uses flow
 * without a null check, so init must run first.
 */
package app.effects;

import app.online.AchievementEntry;
import app.online.BoardIds;
import app.online.LeaderboardService;
import app.online.ScoreEntry;
import task.ArrayTask;
import task.AsyncTask;
import game.progress2.AchievementSet;

public final class Leaderboard
{
	private static final int ST_IDLE = 0;
	private static final int ST_SIGNED_OUT = 1;
	private static final int ST_ERROR = 2;
	/**
	 * Action codes start at 512, so the zero entries that follow each code in the scripts match no
	 * case in advance's switch and trigger no work.
	 */
	private static final int AC_LOGIN_START = 512;
	private static final int AC_OPEN_GLOBAL = 513;
	private static final int AC_CHOOSE_DIFFICULTY = 514;
	private static final int AC_LOAD_SCORES = 515;
	private static final int AC_LOAD_FRIEND_SCORES = 516;
	private static final int AC_APPLY_RESULTS = 517;
	private static final int AC_QUERY_FRIENDS = 518;
	private static final int AC_FETCH_OWN = 519;
	private static final int AC_FETCH_GLOBAL = 520;
	private static final int AC_SHOW_FRIENDS = 521;
	private static final int AC_SYNC_ACHIEVEMENTS = 522;
	/**
	 * Each script lists an action code followed by four zeros. This one checks sign-in, requests
	 * the chosen board page, then loads global and then friend scores for the selection, with a
	 * gate before each step and an apply step after each load.
	 */
	private static final int[] PH_CHOOSE_DIFFICULTY = {
		AC_LOGIN_START, 0, 0, 0, 0, AC_OPEN_GLOBAL, 0, 0, 0, 0, AC_CHOOSE_DIFFICULTY, 0, 0, 0, 0,
		AC_OPEN_GLOBAL, 0, 0, 0, 0, AC_LOAD_SCORES, 0, 0, 0, 0, AC_OPEN_GLOBAL, 0, 0, 0, 0,
		AC_APPLY_RESULTS, 0, 0, 0, 0, AC_LOAD_FRIEND_SCORES, 0, 0, 0, 0, AC_OPEN_GLOBAL, 0, 0, 0, 0,
		AC_APPLY_RESULTS, 0, 0, 0, 0
	};
	private static final int[] PH_FETCH_ALL = { AC_OPEN_GLOBAL, 0, 0, 0, 0, AC_FETCH_OWN, 0, 0, 0, 0 };
	/**
	 * Fetches own scores, then friend scores, then hands on the friends payload and syncs
	 * achievements, with a gate between the fetches.
	 */
	private static final int[] PH_OPEN_FRIENDS = {
		AC_OPEN_GLOBAL, 0, 0, 0, 0, AC_FETCH_OWN, 0, 0, 0, 0, AC_OPEN_GLOBAL, 0, 0, 0, 0,
		AC_QUERY_FRIENDS, 0, 0, 0, 0, AC_OPEN_GLOBAL, 0, 0, 0, 0, AC_SHOW_FRIENDS, 0, 0, 0, 0,
		AC_SYNC_ACHIEVEMENTS, 0, 0, 0, 0
	};
	private static final int[] PH_STARTUP = {
		AC_OPEN_GLOBAL, 0, 0, 0, 0, AC_FETCH_GLOBAL, 0, 0, 0, 0, AC_OPEN_GLOBAL, 0, 0, 0, 0,
		AC_SHOW_FRIENDS, 0, 0, 0, 0, AC_SYNC_ACHIEVEMENTS, 0, 0, 0, 0
	};

	private static boolean     initialized;
	private static String  boardId;
	private static Timeline       flow;

	private static int state;

	/**
	 * The single in-flight async task; each new fetch overwrites it, and isRequestPending sets it
	 * back to null once it finishes.
	 */
	private static AsyncTask request;
	/**
	 * Last score fetch started by loadBoard; AC_APPLY_RESULTS reads its values, so an apply step
	 * must follow a load step.
	 */
	private static ArrayTask loader;
	private static boolean useFriends;
	private static ScoreList  ownScores;
	private static ScoreList  friendScores;
	private static boolean pendingShow;
	private static String  lastError;
	private static int line, column, level;

	public static void init()
	{
		if (initialized)
		{
			return;
		}

		initialized = true;
		state = ST_IDLE;
		// Board ids are this prefix plus "<column+1>_<level+1>"; column 0 and level 2 append
		// "1_3".
		boardId = "YOUR_LEADERBOARD_PREFIX";

		flow = new Timeline();
		flow.append(PH_STARTUP);
		flow.begin();
	}

	public static void reset()
	{
		initialized = false;
	}

	/**
	 * Moves the timeline on and then runs every entry that is already expired, so one call can
	 * execute several actions. The loop ends when an entry is not expired or flow.advance()
	 * returns false, then clampHead runs. The sign-in and error exits clear the flow and skip
	 * clampHead.
	 */
	public static void advance(int seconds)
	{
		if ((flow == null || flow == null) == false)
		{
			flow.advanceTime(seconds);
			steps:
			while (true)
			{
				if (flow.isExpired())
				{
					switch (flow.getCurrent())
					{
						case AC_LOGIN_START:
							// Without sign-in the whole queued script is dropped and state becomes
							// ST_SIGNED_OUT; later scripts must be appended again.
							if (!LeaderboardService.isSignedIn())
							{
								state = ST_SIGNED_OUT;
								flow.clear();
								flow.reset();
								break steps;
							}

							state = ST_IDLE;
							break;
						case AC_OPEN_GLOBAL:
							if (isRequestPending())
							{
								flow.setPaused(true);
								break;
							}

							if (lastError != null)
							{
								state = ST_ERROR;
								flow.clear();
								flow.reset();
								break steps;
							}

							flow.setPaused(false);
							break;
						case AC_CHOOSE_DIFFICULTY:
							int difficulty = level;
							int column1 = column;
							int line = Leaderboard.line;
							request = LeaderboardService.fetchPage(boardId + (column1 + 1) + "_" + (difficulty + 1), line);
							request.execute();
							break;
						case AC_LOAD_SCORES:
							loadBoard(column, level, false);
							break;
						case AC_LOAD_FRIEND_SCORES:
							loadBoard(column, level, true);
							break;
						case AC_APPLY_RESULTS:
							// A failed load leaves the previous list in place; a successful one
							// replaces it with a new ScoreList.
							if (loader.isSucceeded())
							{
								if (useFriends)
								{
									friendScores = new ScoreList();
									friendScores.populate((ScoreEntry[]) loader.getValues());
								}
								else
								{
									ownScores = new ScoreList();
									ownScores.populate((ScoreEntry[]) loader.getValues());
								}
							}
							break;
						case AC_QUERY_FRIENDS:
							request = LeaderboardService.fetchFriendScores();
							request.execute();
							break;
						case AC_FETCH_OWN:
							request = LeaderboardService.fetchOwnScores();
							request.execute();
							break;
						case AC_FETCH_GLOBAL:
							request = LeaderboardService.fetchGlobalScores();
							request.execute();
							break;
						case AC_SHOW_FRIENDS:
							String friendsPayload = LeaderboardService.takeFriendsPayload();
							new BillingError(friendsPayload);
							break;
						case AC_SYNC_ACHIEVEMENTS:
							// Remote index i maps to local achievement i: ones earned online are
							// marked locally, and ones earned only locally are reported back.
							if (LeaderboardService.isSignedIn())
							{
								AchievementEntry[] achievements = LeaderboardService.getAchievements();

								for (int i = 0; i < achievements.length; i++)
								{
									if (achievements[i].isEarnedRemotely())
									{
										AchievementSet.setEarned(i);
									}
									else
									{
										if (AchievementSet.isEarned(i))
										{
											LeaderboardService.reportAchievement(achievements[i].getId());
										}
									}
								}
							}
							break;
					}

					if (flow.advance())
					{
						continue;
					}
				}

				flow.clampHead();
				break;
			}
		}

		// Finishes a share here too, so it completes even when nothing polls isRequestPending.
		if (pendingShow && (request != null) == true && request.isFinished())
		{
			finishRequest();
		}
	}

	public static void select(int column, int line, int level)
	{
		Leaderboard.line = column;
		Leaderboard.column = line;
		Leaderboard.level = level;
		flow.append(PH_CHOOSE_DIFFICULTY);
		flow.begin();
	}

	/**
	 * Also stores the task in request, so the next AC_OPEN_GLOBAL gate waits on it and a failure
	 * lands in lastError.
	 */
	private static void loadBoard(int column, int level, boolean friends)
	{
		loader = LeaderboardService.fetchScores(boardId + (column + 1) + "_" + (level + 1), friends);
		loader.execute();
		request = loader;
		useFriends = friends;
	}

	public static boolean openGlobal()
	{
		if (!initialized || isRequestPending())
		{
			return false;
		}

		flow.append(PH_FETCH_ALL);
		flow.begin();
		return true;
	}

	public static boolean openFriends()
	{
		if (!initialized || isRequestPending())
		{
			return false;
		}

		flow.append(PH_OPEN_FRIENDS);
		flow.begin();
		return true;
	}

	public static void submit(int sn)
	{
		LeaderboardService.reportAchievement(BoardIds.ids[sn]);
	}

	/**
	 * Refused while another request runs, since request holds one task; pendingShow makes
	 * finishRequest run once it completes.
	 */
	public static boolean shareScore(String info)
	{
		if (isRequestPending())
		{
			return false;
		}

		request = LeaderboardService.share("http://www.sample-game.example",
				"Sample Game",
				info,
				"http://www.sample-game.example/facebookIcon.png");
		request.execute();
		pendingShow = true;
		return true;
	}

	public static int getState()
	{
		return state;
	}

	/**
	 * Polls and consumes: once the task has finished, it runs finishRequest for a pending share,
	 * records success or failure in lastError and clears request. A false result means either no
	 * task or one just consumed.
	 */
	public static boolean isRequestPending()
	{
		if (request != null)
		{
			if (AsyncTask.isTaskFinished(request) == false)
			{
				return true;
			}

			if (pendingShow)
			{
				finishRequest();
			}
			if (request.isSucceeded() == false)
			{
				lastError = request.getMessage();
			}
			else
			{
				lastError = null;
			}
			request = null;
		}

		return false;
	}

	public static boolean isFlowActive()
	{
		if (flow != null)
		{
			return flow.isActive();
		}
		return false;
	}

	public static String takeError()
	{
		String error;
		if (lastError != null)
		{
			error = lastError;
			lastError = null;
		}
		else
		{
			error = "No error";
		}

		return error;
	}

	public static void clearError()
	{
		lastError = null;
	}

	public static boolean isAvailable()
	{
		return LeaderboardService.isPlatformReady();
	}

	public static int getCount(boolean hasFriends)
	{
		if (hasFriends)
		{
			if (friendScores != null)
			{
				return friendScores.getCount();
			}
		}
		else if (ownScores != null)
		{
			return ownScores.getCount();
		}
		return 0;
	}

	/**
	 * Row must be below getCount; tied scores give an empty string, as does an unloaded list.
	 */
	public static String getTitle(int line, boolean hasFriends)
	{
		if (hasFriends)
		{
			if (friendScores != null)
			{
				return friendScores.getRankText(line);
			}
		}
		else if (ownScores != null)
		{
			String rankText = ownScores.getRankText(line);
			return rankText;
		}
		return "";
	}

	public static String getName(int row, boolean hasFriends)
	{
		if (hasFriends)
		{
			if (friendScores != null)
			{
				return friendScores.getPlayerName(row);
			}
		}
		else if (ownScores != null)
		{
			return ownScores.getPlayerName(row);
		}
		return "Error";
	}

	public static String getScore(int line, boolean hasFriends)
	{
		if (hasFriends)
		{
			if (friendScores != null)
			{
				return friendScores.getScoreText(line);
			}
		}
		else if (ownScores != null)
		{
			return ownScores.getScoreText(line);
		}

		return "";
	}

	/**
	 * Marks achievements reported only when the finished request succeeded; pendingShow is cleared
	 * either way.
	 */
	private static void finishRequest()
	{
		if (request != null && (request != null) == true)
		{
			if ((request != null) == true && request.isSucceeded())
			{
				AchievementSet.markReported();
			}

			pendingShow = false;
		}
	}
}
