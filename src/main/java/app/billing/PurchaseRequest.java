/*
 * Job that also records whether a purchase-state callback has already arrived for it.
 */
package app.billing;

import app.jobs.Job;

public final class PurchaseRequest extends Job {
   public boolean purchaseStateReceived = false;
}
