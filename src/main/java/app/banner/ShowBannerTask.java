package app.banner;

import android.widget.RelativeLayout;

import com.rentavik.lib.ui.RentavikView;

import dk.torlatro.android.PMActivity;

import app.input.TouchInput;

final class ShowBannerTask implements Runnable
{
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * The arguments are ignored; offsetX and offsetY always stay 0.
     */
    ShowBannerTask(int x, int y) {}

    @Override
    public final void run()
    {
        // Position the banner relative to the current screen offset
        RelativeLayout.LayoutParams rulesLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Margins are in pixels from the parent's top-left corner.
        rulesLayout.leftMargin = offsetX + TouchInput.offsetX;
        rulesLayout.topMargin = offsetY + TouchInput.offsetY;

        // Create banner if it doesn't exist (first use)
        boolean created = PMActivity.instance.mBanner == null;
        if (created)
        {
            // The banner is created once and reused, so the setup below runs on the first show
            // only.
            RentavikView mBanner = new RentavikView(PMActivity.instance);

            // Set banner parameters
            mBanner.setPublisherId("YOUR_PUBLISHER_ID");
            mBanner.setZoneId("YOUR_ZONE_ID");
            mBanner.setRentavikViewId("glbannerview");
            mBanner.setDefaultSessionLife(30);

            // Ask Rentavik for an ad
            mBanner.sendRequestForAd();
            mBanner.onShowActivity();
            RentavikView.setLogLevel(7);

            // Stored on the activity so later show and hide tasks reuse this same view.
            PMActivity.instance.mBanner = mBanner;
        }

        // Set layout
        PMActivity.instance.mBanner.setLayoutParams(rulesLayout);

        // Add view if not shown already
        if (BannerController.bannerShown == false)
        {
            // The bannerShown flag stops the same view being pushed twice; it is only touched on
            // the UI thread. A banner hidden before was paused by HideBannerTask and is unpaused.
            if (!created)
            {
                PMActivity.instance.mBanner.setPaused(false);
            }
            PMActivity.pushView(PMActivity.instance.mBanner);
            BannerController.bannerShown = true;
        }
    }

}
