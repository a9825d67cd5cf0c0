package e.a.a.a.purchase;

import ads.BannerController;
import app.effects.FullGameBilling;
import game.progress2.FlagBits;

/** Runnable executed on the GL thread to apply post-purchase state changes. */
final class PurchaseUnlocker implements Runnable {
    /** SKU of the purchased item. */
    private String sku;

    PurchaseUnlocker(String sku) {
        this.sku = sku;
    }

    /**
     * If the purchased SKU is the full-game product, updates the shared flags
     * and hides the banner.
     */
    @Override
    public final void run() {
        String purchased = sku;
        // Other SKUs are ignored; the product id is compared as an exact string.
        if (FullGameBilling.getProductId().equals(purchased)) {
            // Flag 1 is set and flag 4 cleared, the reverse of what FrameController sets for an
            // unpurchased game.
            FlagBits.setSharedFlag(1, true);
            FlagBits.setSharedFlag(4, false);
            BannerController.hide();
        }
    }
}
