package app.banner;

import dk.torlatro.android.PMActivity;

final class HideBannerTask implements Runnable
{
    @Override
    public final void run()
    {
        // Remove banner view if shown already
        if (BannerController.bannerShown == true)
        {
            // Remove the view
            PMActivity.popView(PMActivity.instance.mBanner);

            // Pause the banner
            PMActivity.instance.mBanner.setPaused(true);

            // Cleared only after the pop, so a later show pushes the view again.
            BannerController.bannerShown = false;
        }
    }

}
