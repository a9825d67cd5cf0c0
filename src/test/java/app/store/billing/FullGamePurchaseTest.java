package app.store.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.b.flags.Flags;
import android.app.Application;
import android.content.ComponentName;
import app.banner.BannerController;
import app.bundle.DataWriter;
import app.render.StoreLoader;
import com.market.billing.service.MarketBillingService;
import dk.torlatro.android.PMActivity;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.GameHost;

/**
 * The full-game purchase as the in-game store runs it (StoreLoader, polled every frame), against
 * the Market stand-in. Flag 4 is the locked, ad-supported game; buying the full game clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class FullGamePurchaseTest {

    private MarketBillingService market;
    private GameHost game;

    @Before
    public void startGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        market = new MarketBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "MarketBillingService"), market);
        game = GameHost.launch(800, 480, null);
        // The game sets itself up on its second frame, and first restores what the account owns.
        game.frames(2);
        runUntil(() -> PMActivity.instance.getPreferences(0).getBoolean("PMInAppStore.transActionsRestored", false));
    }

    /** Runs frames, polling the store as the level scene does, until done or five seconds pass. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            StoreLoader.poll();
            game.frame();
            Thread.sleep(10);
        }
    }

    private void buyFullGame() throws InterruptedException {
        assertTrue(StoreLoader.startLoad());
        runUntil(StoreLoader::isDone);
        assertTrue(StoreLoader.startVerify());
        runUntil(StoreLoader::isDone);
    }

    @Test
    public void anUnpaidPurchaseIsReportedAndLeavesTheGameLocked_aPaidOneUnlocksItForGood() throws Exception {
        assertTrue(Flags.hasFlag(4));
        BannerController.showBanner();
        game.frame();

        buyFullGame();
        assertTrue(StoreLoader.hasError());
        assertEquals("Purchase cancelled.", StoreLoader.getErrorMessage());
        game.frames(20);
        assertTrue(Flags.hasFlag(4));

        StoreLoader.clearState();
        market.setPaying(true);
        buyFullGame();
        assertFalse(StoreLoader.hasError());
        runUntil(() -> !Flags.hasFlag(4));
        assertFalse(Flags.hasFlag(4));
        game.frame();
        assertNull(game.activity.mBanner.getParent());

        // Saved: the game's own loader reads the unlocked game back.
        assertTrue(DataWriter.loadGameData());
        assertFalse(Flags.hasFlag(4));
    }
}
