/*
 * Stands for one store product; it declares no fields, so no constructor keeps its argument.
 */
package app.store.billing;

import app.sku.SKUDetails;

/**
 * Placeholder item for a store product.
 */
public class ProductItem {

	public ProductItem() {
	}

	public ProductItem(byte unused) {
	}

	public ProductItem(String productId) {

		final SKUDetails s = new SKUDetails();

		if (productId != null) {
			final int i = productId.length();
		}
	}
}
