/*
 * Tracks one unit of work through a state code, a result and a message. execute runs the handler's
 * callback on the caller thread when finishOnStart is set, otherwise through the TaskExecutor if
 * one is set, otherwise on a new thread. The work reports back through succeed or fail, which wake
 * threads blocked in awaitCompletion.
 */
package task;

public class AsyncTask
{
  private TaskHandler callback;
  private String message = "";
  private TaskExecutor listener;
  private boolean finishOnStart = false;
  private int result = 0;
  // 0 = new, 1 = running, 2 = succeeded, 3 = failed, 4 = completed
  private int state = 0;
  
  public static boolean isTaskFinished(AsyncTask task)
  {
    if ((task != null) && (task.isFinished())) {
      return true;
    }
    return false;
  }
  
  /**
   * The state 4 that complete sets counts as not finished.
   */
  public final boolean isFinished()
  {
    if ((this.state == 2) || (this.state == 3)) {
      return true;
    }
    return false;
  }
  
  public final boolean isSucceeded()
  {
    return this.state == 2;
  }
  
  public final void markFinishOnStart()
  {
    this.finishOnStart = true;
  }
  
  public final int getResult()
  {
    return this.result;
  }
  
  public final String getMessage()
  {
    return this.message;
  }
  
  public final void dispatchCallback()
  {
    this.callback.onTaskReady(this);
  }
  
  /**
   * Runs the callback again, through the executor's executeNow once its queue is empty, or
   * directly when there is no executor.
   */
  public final synchronized void complete()
  {
    this.state = 4;
    if (this.listener != null)
    {
      this.listener.executeNow(this);
      return;
    }
    dispatchCallback();
  }
  
  /**
   * Routing is decided here, so setCallback, and setListener if a queue is wanted, must be called
   * before execute.
   */
  public final synchronized void execute()
  {
    this.state = 1;
    if (this.finishOnStart) {
      dispatchCallback();
    } else if (this.listener != null) {
      this.listener.enqueue(this);
    } else {
      new Thread(new TaskRunner(this)).start();
    }
  }
  
  public final synchronized void fail(int result, String message)
  {
    this.message = message;
    this.result = result;
    this.state = 3;
    notifyAll();
  }
  
  public final synchronized void setCallback(TaskHandler callback)
  {
    this.callback = callback;
  }
  
  public final synchronized void setListener(TaskExecutor listener)
  {
    this.listener = listener;
  }
  
  public final synchronized void succeed()
  {
    this.state = 2;
    notifyAll();
  }
  
  public final synchronized void awaitCompletion()
  {
    // An interrupt ends the wait early, so callers should check isFinished afterwards.
    while ((this.state != 2) && (this.state != 3))
    {
      try
      {
        wait();
      }
      catch (Exception e)
      {
        break;
      }
    }
  }
}
