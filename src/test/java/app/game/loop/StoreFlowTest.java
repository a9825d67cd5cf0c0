package app.game.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.b.flags.Flags;
import a.a.a.b.flags.ResearchState;
import a.a.a.b.flags.Unlocks;
import android.app.Application;
import android.content.ComponentName;
import app.render.StoreLoader;
import app.screen.DialogWindow;
import com.market.billing.service.MarketBillingService;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import start.GameHost;

/**
 * The full game as play offers it: the locked game (flag 4) offers it after every 16th level, on
 * the way to the next one, and buys it from the Market stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class StoreFlowTest {
    private GameHost game;

    /** Runs frames, leaving the billing threads time, until done; false after maxFrames. */
    private boolean runUntil(BooleanSupplier done, int maxFrames) throws InterruptedException {
        // Billing answers on other threads. The 5 ms sleep after each frame gives them time, which
        // game.runUntil does not.
        for (int i = 0; i < maxFrames && !done.getAsBoolean(); i++) {
            game.frame();
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    private static DialogWindow dialog() {
        // The dialog is a private static field of MapScene, read by reflection; it is null while
        // no dialog is open.
        return ReflectionHelpers.getStaticField(MapScene.class, "dialog");
    }

    /** From the main menu: wins world 0's 16th level, takes Next and buys the offered full game. */
    private void buyAfterThe16thLevel() throws Exception {
        assertTrue(game.tapWidget(8192));
        assertTrue(game.runUntil("menus: scene 4", 100));
        game.frames(60);
        // 4096 + 15 is the 16th level's button.
        assertTrue(game.tapWidget(4096 + 15));
        assertTrue(game.runUntil("in-game: level 15", 300));
        game.frames(120);
        game.shootBall(-150, 0);
        assertTrue(game.runUntil("in-game: results", 600));
        game.frames(60);
        // Widget 1 on the results panel is Next, which brings up the offer.
        assertTrue(game.tapWidget(1));
        // Waits for a dialog of type 5 to reach state 2 before the demo runs.
        assertTrue(runUntil(() -> dialog() != null && dialog().getType() == 5 && dialog().getState() == 2, 300));
        // the demo behind the offer wins its second level in one shot and earns nothing
        int unlocked = Unlocks.unlocked;
        assertTrue(runUntil(() -> game.state().equals("in-game: level 1") && MapScene.getScreen().getFocus() != null, 1000));
        assertEquals(unlocked, Unlocks.unlocked);
        assertTrue(game.tapWidget(1));
        // After the offer closes, play goes on to level index 16, the level after the one won.
        assertTrue(runUntil(() -> game.state().equals("in-game: level 16"), 600));
        // One more frame lets the new level draw after its state is reached.
        game.frame();
    }

    @Test
    public void theOfferAfterThe16thLevelBuysNothingUnpaidAndUnlocksTheGameWhenPaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MarketBillingService market = new MarketBillingService(app);
        // Binding the service under the Market component name lets the store's bindService reach
        // this object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "MarketBillingService"), market);
        game = GameHost.launch(800, 480, null);
        assertTrue(game.toMainMenu());
        assertTrue(Flags.hasFlag(4));
        // saved progress: world 0 played up to its 16th level
        ResearchState.select(0);
        ResearchState.markKnown(15);
        // The flush writes the progress, so the level grid offers level index 15.
        ResearchState.flush();
        game.frames(60);

        buyAfterThe16thLevel();
        // Unpaid: the purchase ends as cancelled, flag 4 stays set and the banner stays attached.
        assertTrue(StoreLoader.hasError());
        assertEquals("Purchase cancelled.", StoreLoader.getErrorMessage());
        assertTrue(Flags.hasFlag(4));
        assertNotNull(game.activity.mBanner.getParent());

        game = GameHost.launch(800, 480, null);
        assertTrue(game.toMainMenu());
        assertTrue(Flags.hasFlag(4));
        game.frames(60);
        // Only the second pass pays, so the same flow now unlocks the game.
        market.setPaying(true);
        buyAfterThe16thLevel();
        assertFalse(StoreLoader.hasError());
        // Paid: flag 4 is cleared and the banner is taken off its parent.
        assertFalse(Flags.hasFlag(4));
        assertNull(game.activity.mBanner.getParent());

        // a new start of the game reads the unlocked game back
        game = GameHost.launch(800, 480, null);
        assertTrue(game.runUntil("title", 10));
        assertFalse(Flags.hasFlag(4));
    }
}
