/*
 * Runs on the UI thread to place the ad banner at the touch-input screen offsets, building the
 * view and requesting an ad only on first use. It pushes the view and sets the shared shown flag
 * only when the banner is hidden, so repeated shows just move it. A view that HideBannerTask
 * paused is unpaused before it is pushed again.
 */
package ads;

import android.widget.RelativeLayout;

import com.rentavik.lib.ui.RentavikView;

import dk.torlatro.android.PMActivity;

import input2.TouchInput;

final class ShowBannerTask
  implements Runnable
{
  private int leftOffset = 0;
  private int topOffset = 0;
  
  // The constructor arguments are not used.
  ShowBannerTask(int x, int y) {}
  
  @Override
  public final void run()
  {
    // -2 is WRAP_CONTENT, so the view keeps its own width and height.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
    params.leftMargin = (TouchInput.offsetX + this.leftOffset);
    params.topMargin = (this.topOffset + TouchInput.offsetY);
    // The banner view is built once and reused; later calls move it and unpause it after a hide.
    boolean created = PMActivity.instance.mBanner == null;
    if (created)
    {
      RentavikView view = new RentavikView(PMActivity.instance);
      view.setPublisherId("YOUR_PUBLISHER_ID");
      view.setZoneId("YOUR_ZONE_ID");
      view.setRentavikViewId("glbannerview");
      view.setDefaultSessionLife(30);
      view.sendRequestForAd();
      view.onShowActivity();
      RentavikView.setLogLevel(7);
      PMActivity.instance.mBanner = view;
    }
    PMActivity.instance.mBanner.setLayoutParams(params);
    if (!BannerController.shown)
    {
      // A newly built view was never paused, so only a reused one needs unpausing.
      if (!created)
        PMActivity.instance.mBanner.setPaused(false);
      PMActivity.pushView(PMActivity.instance.mBanner);
      BannerController.shown = true;
    }
  }
}
