package app.store.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.b.flags.Flags;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import app.bundle.DataWriter;
import app.render.StoreLoader;
import com.market.billing.service.MarketBillingService;
import dk.torlatro.android.PMActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.GameHost;

/**
 * A fresh install asks the Market, on its first start, to restore what the account bought.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchaseTest {

    @Test
    public void aFreshInstallGetsTheFullGameBoughtEarlierBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MarketBillingService market = new MarketBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "MarketBillingService"), market);
        // The account bought the full game on another device.
        Bundle purchase = new Bundle();
        purchase.putString("BILLING_REQUEST", "REQUEST_PURCHASE");
        purchase.putString("ITEM_ID", StoreLoader.getPackageName());
        // Paying is on only for this one request, which records the purchase before the game
        // exists.
        market.setPaying(true);
        market.sendRequest(purchase);
        market.setPaying(false);

        GameHost game = GameHost.launch(800, 480, null);
        // The game sets itself up on its second frame; with no saved game it starts locked.
        game.frames(2);
        // Flag 4 stays set until the restore arrives, which takes real time. The loop runs up to
        // 500 frames, each with a 10 ms sleep.
        for (int i = 0; i < 500 && Flags.hasFlag(4); i++) {
            game.frame();
            Thread.sleep(10);
        }
        assertFalse(Flags.hasFlag(4));
        // This preference key records that the restore ran.
        assertTrue(PMActivity.instance.getPreferences(0).getBoolean("PMInAppStore.transActionsRestored", false));
        // Reloading the saved game must keep flag 4 clear, which shows that the restore was saved
        // and not only held in memory.
        assertTrue(DataWriter.loadGameData());
        assertFalse(Flags.hasFlag(4));
    }
}
