/*
 * Runs one task's callback on a new thread when AsyncTask has no executor.
 */
package task;

final class TaskRunner
  implements Runnable
{
  private AsyncTask task;
  
  TaskRunner(AsyncTask task)
  {
    this.task = task;
  }
  
  @Override
  public final void run()
  {
    this.task.dispatchCallback();
  }
}
