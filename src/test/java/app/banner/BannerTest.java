/*
 * Uses the launched game host to check that two show calls attach the banner to the surface's
 * parent layout once, that a hide detaches it, and that it can be shown again; the test runs a
 * frame before each check.
 */
package app.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.GameHost;

/**
 * The banner of the ad-supported game, shown over the game and hidden again as the scenes ask.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    public void theBannerIsShownOnceAndHidden() throws Exception {
        GameHost game = GameHost.launch(800, 480, null);
        game.frames(2);
        ViewGroup layout = (ViewGroup) game.surface.getParent();

        BannerController.showBanner();
        BannerController.showBanner();
        game.frame();
        assertSame(layout, game.activity.mBanner.getParent());
        // Two children are the surface and one banner, so the repeated show did not add the banner
        // twice.
        assertEquals(2, layout.getChildCount());

        BannerController.hideBanner();
        game.frame();
        assertNull(game.activity.mBanner.getParent());

        BannerController.showBanner();
        game.frame();
        assertSame(layout, game.activity.mBanner.getParent());
    }
}
