package app.store.billing;

import app.banner.BannerController;
import a.a.a.b.flags.Flags;
import app.render.StoreLoader;

/**
 * Let user have what is owed after a purchase.
 */
final class GrantPurchaseTask implements Runnable {

	private String productId;

	GrantPurchaseTask(String productId) {
		this.productId = productId;
	}

	/**
	 * Unlock the full game when the purchased product is the full game product.
	 */
	@Override
	public final void run() {
		final String productId = this.productId;

		// The purchased id must equal the app's package name to unlock anything. Any other id
		// grants nothing.
		final String fullGameProductId = StoreLoader.getPackageName();

		if (fullGameProductId.equals(productId)) {
			Flags.setFlag(1, true);
			Flags.setFlag(4, false);
			BannerController.hideBanner();
		}
	}
}
