/*
 * Runs a two-step store flow as a polled state machine. beginCheck starts a catalog request (state
 * 1), and poll moves to 2 when product data arrives. queryFullGame then starts a purchase request
 * for the single product id (state 3), and poll moves to 4 when it succeeds. Any failure stores
 * the task's message and sets state -1. Each step starts only from the state before it, and poll
 * must be called regularly for the flow to advance.
 */
package app.sound;

import d.a.a.a.events.ObjectTask;
import d.a.a.a.events.Task;
import app.billing2.ProductItem;
import app.billing2.PurchaseCallback;
import app.billing2.StoreManager;

public final class PurchaseFlow
{
	static private int state = 0;

  static private String errorMessage;
  static private Task pendingCheck;
  static private ObjectTask pendingRequest;
  static private String[] productIds = { "com.example.game.fullgame" };





  public static void init()
  {
    state = 0;
    errorMessage = null;
    StoreManager.init(new PurchaseCallback(), "");
  }

  public static void reset()
  {
    errorMessage = null;
    // Returning to idle lets beginCheck start a new flow.
    state = 0;
  }

  public static boolean hasError()
  {
    return state == -1;
  }

  public static String getErrorMessage()
  {
    return errorMessage;
  }

  public static boolean isDone()
  {
    // Done covers catalog loaded (2), purchase succeeded (4) and error (-1), so one check serves a
    // caller waiting on either step.
    return (state == 2) || (state == 4) || (state == -1);
  }

  public static void poll()
  {
    if (state == 0)
      return;
    switch (state)
    {
    case 1:
      if (Task.isDoneOrNull(pendingRequest)) {
        if (pendingRequest.isSucceeded())
        {
          ProductItem[] arrayOfProductItem = (ProductItem[])pendingRequest.getData();
          if (arrayOfProductItem != null)
            state = 2;
        }
        else {
          errorMessage = pendingRequest.getMessage();
          state = -1;
        }
        pendingRequest = null;
      }
      break;
    case 3:
      if (Task.isDoneOrNull(pendingCheck)) {
        if (pendingCheck.isSucceeded())
          state = 4;
        else {
          errorMessage = pendingCheck.getMessage();
          state = -1;
        }
        pendingCheck = null;
      }
      break;
    }
  }

  public static boolean beginCheck()
  {
    if (state == 0) {
      pendingRequest = StoreManager.newCatalogRequest();
      pendingRequest.start5();
      state = 1;
      return true;
    }
    return false;
  }

  public static String getProductId()
  {
    return productIds[0];
  }

  public static boolean queryFullGame()
  {
    if (state == 2) {
      pendingCheck = StoreManager.newPurchaseRequest(productIds[0]);
      pendingCheck.start5();
      state = 3;
      return true;
    }
    return false;
  }


}
