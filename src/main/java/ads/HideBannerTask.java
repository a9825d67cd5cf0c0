/*
 * On the UI thread, removes and pauses the banner only if it is shown, then clears the flag so a
 * later show adds it again.
 */
package ads;

import dk.torlatro.android.PMActivity;

final class HideBannerTask
  implements Runnable
{
  @Override
  public final void run()
  {
    if (BannerController.shown)
    {
      PMActivity.popView(PMActivity.instance.mBanner);
      PMActivity.instance.mBanner.setPaused(true);
      BannerController.shown = false;
    }
  }
}
