/*
 * Drives a two-step store flow as a state machine. startLoad requests the product list and poll
 * waits for it; startVerify then requests a purchase for the single package name, and poll waits
 * again. state is 0 idle, 1 loading, 2 loaded, 3 purchasing, 4 purchased and -1 failed. isDone is
 * true in states 2, 4 and -1, and the message of a failed task is kept for getErrorMessage.
 * Nothing but poll moves a running request forward, so it must be called repeatedly.
 */
package app.render;

import app.store.billing.BillingManager;
import app.store.billing.ProductItem;
import app.store.billing.StoreListener;
import app.task.ArrayTask;
import app.task.Task;

public final class StoreLoader
{
  private static String[] packageNames = { "com.osao.themarbians.fullgame" };
  
  private static ArrayTask loadingTask;
  
  private static Task pendingTask;
  
  private static int state;
  
  private static String errorMessage;
  
  public static void init()
  {
    state = 0;
    errorMessage = null;
    BillingManager.initialize(new StoreListener(), "");
  }
  
  public static void clearState()
  {
    // Returns to idle so that startLoad can run again; any task still in flight is left as it is.
    errorMessage = null;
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
    return (state == 2) || (state == 4) || (state == -1);
  }
  
  public static void poll()
  {
    if (state != 0) {
      switch (state)
      {
      case 1: 
        if (Task.isTaskFinished(loadingTask))
        {
          if (loadingTask.isSucceeded())
          {
            ProductItem[] items = (ProductItem[])loadingTask.getItems();
            // Only a non-null item array moves the state to 2.
            if (items != null) {
              state = 2;
            }
          }
          else
          {
            errorMessage = loadingTask.getMessage();
            state = -1;
          }
          // The task is dropped once its result has been read, so each result is handled only
          // once.
          loadingTask = null;
        }
        break;
      case 3: 
        if (Task.isTaskFinished(pendingTask))
        {
          if (pendingTask.isSucceeded()) {
            state = 4;
          } else {
            errorMessage = pendingTask.getMessage();
            state = -1;
          }
          pendingTask = null;
        }
        break;
      }
    }
  }
  
  public static boolean startLoad()
  {
    // A load can start only from idle, and the return value tells whether it did.
    if (state == 0)
    {
      loadingTask = BillingManager.createProductsRequest();
      loadingTask.start();
      state = 1;
      return true;
    }
    return false;
  }
  
  public static String getPackageName()
  {
    return packageNames[0];
  }
  
  public static boolean startVerify()
  {
    // Verification can start only after a successful load.
    if (state == 2)
    {
      pendingTask = BillingManager.createPurchaseRequest(packageNames[0]);
      pendingTask.start();
      state = 3;
      return true;
    }
    return false;
  }
}
