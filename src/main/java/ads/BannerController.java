/*
 * Moves the banner in or out by posting ShowBannerTask or HideBannerTask to the activity's UI
 * thread, where the shared shown flag is read and set.
 */
package ads;

import dk.torlatro.android.PMActivity;

public final class BannerController
{
  static boolean shown = false;
  
  public static void hide()
  {
    PMActivity.instance.runOnUiThread(new HideBannerTask());
  }
  
  public static void show()
  {
    PMActivity.instance.runOnUiThread(new ShowBannerTask(0, 0));
  }
}
