/*
 * Lets AsyncTask hand work to a queue: execute calls enqueue and complete calls executeNow.
 */
package task;

public abstract interface TaskExecutor
{
  public abstract void executeNow(AsyncTask task);
  
  public abstract void enqueue(AsyncTask task);
}
