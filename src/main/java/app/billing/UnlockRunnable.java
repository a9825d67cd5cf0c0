/*
 * Runs on the GL thread after a PURCHASED state change. It applies the unlock only when the
 * product ID matches BillingFlow.getProductId(), and it ignores every other ID.
 */
package app.billing;

import app.ads.BannerAds;
import app.game.engine.BillingFlow;
import game.minesweeper.OptionFlags;

final class UnlockRunnable implements Runnable {
   private String productId;

   UnlockRunnable(String productId) {
      this.productId = productId;
   }

   @Override
   public final void run() {
      String id = this.productId;
      // Because equals is called on BillingFlow's ID, a null productId here does not match and
      // nothing changes.
      if (!BillingFlow.getProductId().equals(id)) {
         ;
      } else {
         OptionFlags.setFlag(1, true);
         OptionFlags.setFlag(4, false);
         BannerAds.hideBanner();
      }

   }
}
