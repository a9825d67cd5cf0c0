/*
 * Connects the game to an in-app billing service and turns its callbacks into completed or failed
 * jobs. The static initializer registers the single instance as the service listener and starts
 * the service. init then queues a restore job, and purchase jobs run PurchaseCallback through
 * purchaseHandler. Either kind of job becomes pendingRequest, which the service callbacks below
 * succeed or fail before clearing it. A purchased item is unlocked on the GL thread through
 * UnlockRunnable.
 */
package app.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;

import app.jobs.AsyncDispatcher;
import app.jobs.Job;
import app.jobs.ObjectJob;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.store.BillingListener;
import dk.torlatro.android.store.BillingRequest;
import dk.torlatro.android.store.BillingService;
import dk.torlatro.android.store.PurchaseState;
import dk.torlatro.android.store.ResponseCode;

import java.lang.reflect.Method;

public final class BillingManager implements BillingListener {
   private static StoreListener listener;
   private static BillingManager instance;
   static String publicKey;
   private static AsyncDispatcher purchaseHandler = new AsyncDispatcher();
   /**
    * The one in-flight request that service callbacks resolve; each path that succeeds or fails it
    * also sets it to null, and PurchaseCallback overwrites it when a new purchase starts.
    */
   static PurchaseRequest pendingRequest = null;
   static BillingService billingService;
   /**
    * Parallel to prices: ProductLoader reads both arrays by the same index, so prices must be at
    * least as long as productIds.
    */
   static String[] productIds;
   static float[] prices;
   /**
    * Reused argument array for the reflective startIntentSender call, refilled on each purchase.
    */
   private static Object[] invokeArgs;
   private static final Class[] startSenderParams;
   private static Method startSenderMethod;

   public static ObjectJob createProductQuery() {
      ObjectJob query = new ObjectJob();
      query.cancel();
      query.setListener(new ProductLoader());
      return query;
   }

   /**
    * The returned job does not contact the service itself; when purchaseHandler dispatches it,
    * PurchaseCallback makes it pendingRequest and sends the purchase.
    */
   public static Job createPurchaseRequest(String productId) {
      Job request = new PurchaseRequest();
      request.setDispatcher(purchaseHandler);
      request.setListener(new PurchaseCallback(productId));
      return request;
   }

   /**
    * The restore job started here resolves through onRestoreTransactionsResponse, and
    * RestoreCallback asks for a restore only if none has been recorded in preferences.
    */
   public static void init(StoreListener storeListener, String key) {
      listener = storeListener;
      publicKey = key;
      pendingRequest = new PurchaseRequest();
      pendingRequest.setDispatcher(purchaseHandler);
      pendingRequest.setListener(new RestoreCallback());
      pendingRequest.start();
   }

   public static void restore() {
      billingService.restoreTransactions();
   }

   @Override
   public final void startPurchaseActivity(PendingIntent pendingIntent, Intent intent) {
      // Uses startIntentSender when the activity offers it, otherwise sends the pending intent directly.
      if (startSenderMethod != null) {
         try {
            // startIntentSender takes the sender and a fill-in intent, then flagsMask, flagsValues
            // and extraFlags, which are all passed as zero.
            invokeArgs[0] = pendingIntent.getIntentSender();
            invokeArgs[1] = intent;
            invokeArgs[2] = 0;
            invokeArgs[3] = 0;
            invokeArgs[4] = 0;
            startSenderMethod.invoke(PMActivity.instance, invokeArgs);
         } catch (Exception e) {
            StringBuilder message = (new StringBuilder(String.valueOf("error starting activity: "))).append(e);
         }
      } else {
         try {
            pendingIntent.send(PMActivity.instance, 0, intent);
         } catch (PendingIntent.CanceledException e) {
            StringBuilder message = (new StringBuilder(String.valueOf("error starting activity:"))).append(e);
         }
      }

   }

   @Override
   public final void onPurchaseStateChange(PurchaseState state, String productId) {
      // Recording this lets a later RESULT_OK in onResponseCodeReceived succeed the request at
      // once instead of asking for a restore.
      if (pendingRequest != null) {
         pendingRequest.purchaseStateReceived = true;
      }

      switch(state) {
      case PURCHASED:
         if (listener != null) {
            // The unlock is queued for the GL thread rather than run on the billing callback's
            // thread, and it is skipped until init has set a listener.
            PMActivity.instance.queueEventOnGL(new UnlockRunnable(productId));
         }
         break;
      default:
         break;
      }
   }

   @Override
   public final void onRestoreTransactionsResponse(ResponseCode code) {
      if (code == ResponseCode.RESULT_OK) {
         SharedPreferences.Editor editor = PMActivity.instance.getPreferences(0).edit();
         // Once committed, this flag makes RestoreCallback skip the restore on later launches.
         editor.putBoolean("PMInAppStore.transActionsRestored", true);
         editor.commit();
         if (pendingRequest != null) {
            pendingRequest.succeed();
            pendingRequest = null;
         }
      } else if (pendingRequest != null) {
         pendingRequest.fail(3, "RestoreTransactions failed: " + code);
         pendingRequest = null;
      }

   }

   @Override
   public final void onResponseCodeReceived(BillingRequest request, ResponseCode code) {
      // Failure codes passed to fail are 1 for an unknown item, 2 for a user cancel and 3 for
      // service, billing, developer and generic errors.
      switch(code) {
      case RESULT_ITEM_UNAVAILABLE:
         if (pendingRequest != null) {
            pendingRequest.fail(1, "Item ID did not exist on market.");
            pendingRequest = null;
         }
         break;
      case RESULT_USER_CANCELED:
         if (pendingRequest != null) {
            pendingRequest.fail(2, "Purchase cancelled.");
            pendingRequest = null;
         }
         break;
      case RESULT_SERVICE_UNAVAILABLE:
      case RESULT_BILLING_UNAVAILABLE:
      case RESULT_DEVELOPER_ERROR:
      case RESULT_ERROR:
         if (pendingRequest != null) {
            pendingRequest.fail(3, code + ": " + request.description);
            pendingRequest = null;
         }
         break;
      case RESULT_OK:
         if (pendingRequest != null) {
            // If RESULT_OK arrives before onPurchaseStateChange, the flag is still false, so the
            // request stays pending and the restore response later succeeds or fails it.
            if (pendingRequest.purchaseStateReceived) {
               pendingRequest.succeed();
               pendingRequest = null;
               break;
            }
            // No purchase state arrived yet, so ask the service to restore transactions.
            billingService.restoreTransactions();
         }
         break;
      default:
         StringBuilder message = new StringBuilder(String.valueOf("responseCodeReceived: "));
         message.append(code);
         message.append(": ");
         message.append(request.description);
      }

   }

   static {
      // This runs when the class is first used and dereferences PMActivity.instance, so the
      // activity must exist by then; if startIntentSender cannot be found, startPurchaseActivity
      // falls back to PendingIntent.send.
      startSenderParams = new Class[]{IntentSender.class, Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE};
      try {
         startSenderMethod = PMActivity.instance.getClass().getMethod("startIntentSender", startSenderParams);
      } catch (SecurityException e) {
         startSenderMethod = null;
      } catch (NoSuchMethodException e) {
         startSenderMethod = null;
      }

      instance = new BillingManager();
      BillingService.setListener(instance);
      billingService = new BillingService();
      billingService.setContext(PMActivity.instance);
      billingService.start();
      invokeArgs = new Object[5];
      String[] ids = new String[]{"com.osao.themarbians.fullgame"};
      productIds = ids;
      int[] priceValues = new int[1];
      priceValues[0] = 79;
      float[] productPrices = new float[]{10.0F};
      prices = productPrices;
   }
}
