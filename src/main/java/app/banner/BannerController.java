package app.banner;

import dk.torlatro.android.PMActivity;

public final class BannerController
{
    // Whether the banner view is currently pushed onto the screen
    static boolean bannerShown = false;

    public static void showBanner()
    {
        // The task is built with zero offsets, so only the TouchInput offset positions the banner.
        PMActivity.instance.runOnUiThread(new ShowBannerTask(0, 0));
    }

    public static void hideBanner()
    {
        PMActivity.instance.runOnUiThread(new HideBannerTask());
    }
}
