/*
 * The callback that AsyncTask.dispatchCallback invokes, on whichever thread runs the task.
 */
package task;

public abstract interface TaskHandler
{
  public abstract void onTaskReady(AsyncTask task);
}
