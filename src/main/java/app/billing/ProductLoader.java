/*
 * Runs when a product query completes. It builds one ProductInfo for each entry in
 * BillingManager.productIds, attaches the array to the query and marks it successful, so an empty
 * productIds array gives an empty result.
 */
package app.billing;

import app.jobs.CompletionListener;
import app.jobs.Job;
import app.jobs.ObjectJob;

final class ProductLoader implements CompletionListener {
   @Override
   public final void onComplete(Job job) {
      ObjectJob query = (ObjectJob)job;
      ProductInfo[] products = new ProductInfo[BillingManager.productIds.length];

      for(int index = 0; index < BillingManager.productIds.length; ++index) {
         String price = BillingManager.prices[index] + "";
         ProductInfo product = new ProductInfo();
         products[index] = product;
      }

      query.setData(products);
      query.succeed();
   }
}
