/*
 * Drives LeaderboardManager's online jobs through the calls the game's screens make, then
 * completes them with run, which calls processCommands once per pass as a frame would and idles
 * the main looper until the manager is neither busy nor pending. The sign-in session, the server
 * and the manager are static and outlive a test, so setUp restarts the manager and each test signs
 * in or out before it acts. Outcomes are read through getResult (0 on success and 2 on the
 * failures checked here), takeError and the entry getters.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import a.a.a.b.flags.Unlocks;
import app.game.AchievementIds;
import app.game.AchievementManager;
import app.game.PlayerProfile;
import app.game.ProfileStore;
import app.game.facebook.FacebookSession;
import dk.torlatro.android.PMActivity;
import standin.LeaderboardServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The online jobs as the game's screens start them through LeaderboardManager, against the sign-in
 * SDK's stand-in and the leaderboard server's stand-in. The services are static, so a test begins
 * by signing in or out as it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardManagerTest {

    private LeaderboardServer server;

    @Before
    public void setUp() throws Exception {
        server = LeaderboardServer.shared();
        // A test below sets a 503 failure on the shared server, so setUp calls failWith(0) first
        // to keep that failure from carrying into the next test.
        server.failWith(0);
        // savedSession reads the session preferences through this activity, so it is set before
        // the manager starts.
        PMActivity.instance = Robolectric.buildActivity(PMActivity.class).get();
        // the title menu's start: resumes a saved session, if there is one
        LeaderboardManager.reset();
        LeaderboardManager.init();
        run();
        // A start with no saved session leaves an error behind; clearing it means each test's
        // takeError sees only errors from its own jobs.
        LeaderboardManager.clearError();
    }

    /** Frames of the game loop, with the UI thread's work, until the script and its task end. */
    private static void run() throws InterruptedException {
        waitFor(() -> {
            LeaderboardManager.processCommands(16);
            return !LeaderboardManager.isBusy() && !LeaderboardManager.checkPending();
        });
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 20-second limit keeps a stuck job from hanging the run; when it passes, the loop
        // just stops and the caller's assertions show what went wrong.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Idling runs the work posted to the UI thread, and the sleep gives the background
            // work time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // One more idle runs the UI work posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs out first: the sign-in SDK's own logout runs on after a sign-out, and the player's
     *  next tap comes after it. */
    private static void signIn(String user) throws InterruptedException {
        signOut();
        FacebookSession.dialogUser = user;
        assertTrue(LeaderboardManager.loadRemoteScores());
        run();
        assertEquals("No error", LeaderboardManager.takeError());
    }

    private static SharedPreferences savedSession() {
        return PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
    }

    private static void signOut() throws InterruptedException {
        assertTrue(LeaderboardManager.loadLocalScores());
        run();
        // Logout ends only after this job, so the wait lasts until the saved session is empty; a
        // later sign-in is then not undone by a clear that comes late.
        waitFor(() -> savedSession().getAll().isEmpty());
    }

    private static List<String> players(boolean friends) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < LeaderboardManager.getEntryCount(friends); i++) {
            names.add(LeaderboardManager.getEntryPlayer(i, friends));
        }
        return names;
    }

    @Test
    public void submittedScoreIsReadBackInTheRangeAndAmongFriends() throws Exception {
        FacebookSession.addUser("u1", "Ann", "u2");
        FacebookSession.addUser("u2", "Bob", "u1");
        FacebookSession.addUser("u3", "Cid");
        // Ann (u1) and Bob (u2) are friends of each other, Cid (u3) has no friends, and the last
        // run leaves u1 signed in.
        String[][] runs = {{"u2", "987654"}, {"u3", "2000"}, {"u1", "2500"}};
        for (String[] run : runs) {
            signIn(run[0]);
            LeaderboardManager.selectLevel(Integer.parseInt(run[1]), 1, 2);
            run();
            assertEquals(0, LeaderboardManager.getResult());
        }

        // The range is ordered by rising score, 2000, 2500 then 987654, so a lower score ranks
        // higher.
        assertEquals(List.of("Cid", "Ann", "Bob"), players(false));
        // The friends board for u1 holds u1 and u2 only, since u1 lists just u2 as a friend.
        assertEquals(List.of("Ann", "Bob"), players(true));
        // Scores are shown with a dot between groups of thousands: 2500 gives "2.500" and 987654
        // gives "987.654".
        assertEquals("2.500", LeaderboardManager.getEntryScore(0, true));
        assertEquals("987.654", LeaderboardManager.getEntryScore(1, true));

        // a worse score later leaves the player's best on the board
        signIn("u3");
        LeaderboardManager.selectLevel(3000, 1, 2);
        run();
        // 3000 is worse than u3's 2000, since lower ranks higher, so 2.000 stays at the top.
        assertEquals("2.000", LeaderboardManager.getEntryScore(0, false));
    }

    @Test
    public void signInSignOutAndResume() throws Exception {
        FacebookSession.addUser("u4", "Dee");
        signIn("u4");
        assertTrue(LeaderboardManager.isSupported());
        String account = AchievementManager.getCurrentUserId();
        // The account and token are kept so the saved session can be written back by hand further
        // down.
        String token = savedSession().getString("access_token", null);

        signOut();
        assertFalse(LeaderboardManager.isSupported());
        LeaderboardManager.reset();
        LeaderboardManager.init();
        run();
        assertEquals(2, LeaderboardManager.getResult());
        assertEquals("Unable to authenticate.", LeaderboardManager.takeError());

        // a later start finds the session that a sign-in saved
        savedSession().edit().putString("access_token", token).putLong("expires_in", 0).commit();
        LeaderboardManager.reset();
        LeaderboardManager.init();
        run();
        assertEquals(0, LeaderboardManager.getResult());
        assertTrue(LeaderboardManager.isSupported());
        assertEquals(account, AchievementManager.getCurrentUserId());
    }

    @Test
    public void achievementsAreSyncedBothWaysAtSignIn() throws Exception {
        FacebookSession.addUser("u5", "Eve");
        signOut();
        Unlocks.reset();
        Unlocks.markUnlocked(3);
        // Index 3 is unlocked while nobody is signed in, so it reaches the account only through
        // the sync at sign-in.
        LeaderboardManager.openUrl(3);

        signIn("u5");
        assertTrue(AchievementManager.getAchievements()[3].isComplete());
        LeaderboardManager.openUrl(6);
        PlayerProfile saved = null;
        // The profiles are loaded from storage, so the check covers what the sign-in saved and not
        // only what is held in memory.
        for (PlayerProfile profile : new ProfileStore().loadProfiles()) {
            if (profile.getPlayerId().equals(AchievementManager.getCurrentUserId())) saved = profile;
        }
        assertTrue(saved.getAchievement(AchievementIds.achievementIds[3]).isComplete());
        assertTrue(saved.getAchievement(AchievementIds.achievementIds[6]).isComplete());
        assertFalse(saved.getAchievement(AchievementIds.achievementIds[4]).isComplete());

        // With the local unlocks cleared, a second sign-in must bring 3 and 6 back from the
        // account, while 4, which was never unlocked, stays locked.
        Unlocks.reset();
        signIn("u5");
        assertTrue(Unlocks.isUnlocked(3));
        assertTrue(Unlocks.isUnlocked(6));
        assertFalse(Unlocks.isUnlocked(4));
    }

    @Test
    public void scoreIsPostedToTheFeedOnlyWhenSignedInAndNotCancelled() throws Exception {
        FacebookSession.addUser("u6", "Fay");
        signOut();
        // Signed out, the post is still taken as a job but ends with the error that no signed-in
        // service can publish.
        assertTrue(LeaderboardManager.postScore("1:02.50"));
        run();
        assertEquals("No authenticated services support publishing.", LeaderboardManager.takeError());

        signIn("u6");
        // posts is shared by all tests, so its size before posting gives the index of the post
        // this test makes.
        int posts = FacebookSession.posts.size();
        assertTrue(LeaderboardManager.postScore("1:02.50"));
        run();
        assertEquals("No error", LeaderboardManager.takeError());
        Bundle post = FacebookSession.posts.get(posts);
        assertEquals("1:02.50", post.getString("caption"));
        assertEquals("http://www.game.example", post.getString("link"));

        // A null dialogUser makes the feed dialog cancel, while the session stays signed in.
        FacebookSession.dialogUser = null;
        assertTrue(LeaderboardManager.postScore("1:02.50"));
        run();
        assertEquals("User Cancelled!", LeaderboardManager.takeError());
    }

    @Test
    public void serverErrorIsReported() throws Exception {
        FacebookSession.addUser("u7", "Gus");
        signIn("u7");
        // The failure is set only after sign-in, so only the score submission fails, and its error
        // is the HTTP reason phrase for 503.
        server.failWith(503);
        LeaderboardManager.selectLevel(4000, 2, 5);
        run();
        assertEquals(2, LeaderboardManager.getResult());
        assertEquals("Service Unavailable", LeaderboardManager.takeError());
    }
}
